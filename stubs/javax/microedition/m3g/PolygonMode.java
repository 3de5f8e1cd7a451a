// Stand-in for JSR-184 (Mobile 3D Graphics): keeps winding and perspective correction.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    private int winding = WINDING_CCW;
    private boolean perspectiveCorrection;

    public void setWinding(int mode) {
        // Any value is accepted; JSR-184 throws.
        winding = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
