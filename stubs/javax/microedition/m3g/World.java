// Stand-in for JSR-184 (Mobile 3D Graphics): the scene root with its active camera and background.
package javax.microedition.m3g;

public class World extends Group {

    private Camera activeCamera;
    private Background background;

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}
