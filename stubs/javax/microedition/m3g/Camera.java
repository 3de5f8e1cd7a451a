// Stand-in for JSR-184 (Mobile 3D Graphics): keeps its perspective projection.
package javax.microedition.m3g;

public class Camera extends Node {

    private final Transform projection = new Transform();

    // fovy in degrees, as JSR-184 takes it
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        float h = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2));
        float[] p = new float[16];
        p[0] = h / aspectRatio;
        p[5] = h;
        p[10] = -(near + far) / (far - near);
        p[11] = -2 * near * far / (far - near);
        p[14] = -1;
        projection.set(p);
    }

    public int getProjection(Transform transform) {
        // Fixed at 1; JSR-184 returns PERSPECTIVE.
        transform.set(projection);
        return 1;
    }
}
