// Stand-in for JSR-184 (Mobile 3D Graphics): binds and releases a target and draws nothing (no renderer).
package javax.microedition.m3g;

public class Graphics3D {

    private static Graphics3D instance;

    private Object target;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    public static synchronized Graphics3D getInstance() {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    /**
     * Any non-null object binds here; JSR-184 accepts only Graphics or Image2D, else
     * IllegalArgumentException.
     */
    public void bindTarget(Object target) {
        if (target == null)
            throw new NullPointerException();
        if (this.target != null)
            throw new IllegalStateException("target already bound");
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("viewport");
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform.set(transform);
    }

    public void render(World world) {
        if (target == null)
            throw new IllegalStateException("no target bound");
        if (world.getActiveCamera() == null)
            throw new IllegalStateException("world has no active camera");
    }
}
