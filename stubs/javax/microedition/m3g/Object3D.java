// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the game calls.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {

    private int userID;
    private Vector tracks = new Vector();

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getUserID() {
        return userID;
    }

    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    /**
     * A shallow Java clone: a Group copy shares its children, unlike JSR-184, which duplicates
     * descendants.
     */
    public Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.tracks = new Vector();
            for (int i = 0; i < tracks.size(); i++)
                copy.tracks.addElement(tracks.elementAt(i));
            return copy;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public void addAnimationTrack(AnimationTrack track) {
        tracks.addElement(track);
    }

    public AnimationTrack getAnimationTrack(int index) {
        return (AnimationTrack) tracks.elementAt(index);
    }

    public int getAnimationTrackCount() {
        return tracks.size();
    }
}
