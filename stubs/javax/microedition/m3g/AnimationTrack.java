// Stand-in for JSR-184 (Mobile 3D Graphics): a track is only carried from node to node by the game.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
}
