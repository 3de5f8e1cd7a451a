// Stand-in for JSR-184 (Mobile 3D Graphics): children, parent links and find by user id.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private final Vector children = new Vector();

    /**
     * Unlike JSR-184, adding this group itself, a World or an ancestor is not rejected.
     */
    public void addChild(Node child) {
        if (child.parent != null && child.parent != this)
            throw new IllegalArgumentException("node already has a parent");
        if (child.parent == null) {
            children.addElement(child);
            child.parent = this;
        }
    }

    public void removeChild(Node child) {
        if (child != null && children.removeElement(child))
            child.parent = null;
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++)
            found = getChild(i).find(userID);
        return found;
    }
}
