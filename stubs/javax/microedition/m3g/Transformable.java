// Stand-in for JSR-184 (Mobile 3D Graphics): keeps translation, orientation, scale and the general transform.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private final float[] translation = new float[3];
    private final float[] orientation = new float[4];
    private final float[] scale = {1, 1, 1};
    private final Transform transform = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    /**
     * Any axis is stored; JSR-184 throws IllegalArgumentException for a zero axis with nonzero
     * angle.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation[0] = angle;
        orientation[1] = ax;
        orientation[2] = ay;
        orientation[3] = az;
    }

    public void getOrientation(float[] angleAxis) {
        System.arraycopy(orientation, 0, angleAxis, 0, 4);
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void getScale(float[] xyz) {
        System.arraycopy(scale, 0, xyz, 0, 3);
    }

    public void setTransform(Transform t) {
        transform.set(t);
    }

    // T * R * S * M, as JSR-184 composes a node's transform
    Transform getCompositeTransform() {
        Transform t = new Transform();
        t.postTranslate(translation[0], translation[1], translation[2]);
        t.postRotate(orientation[0], orientation[1], orientation[2], orientation[3]);
        t.postScale(scale[0], scale[1], scale[2]);
        t.postMultiply(transform);
        return t;
    }
}
