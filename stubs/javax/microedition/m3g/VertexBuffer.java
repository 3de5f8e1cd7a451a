// Stand-in for JSR-184 (Mobile 3D Graphics): only the default colour is kept.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    private int defaultColor = 0xffffffff;

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
