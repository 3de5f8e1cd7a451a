// Stand-in for JSR-184 (Mobile 3D Graphics): keeps its image and blending; sizes must be powers of two.
package javax.microedition.m3g;

public class Texture2D extends Object3D {

    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;

    private Image2D image;
    private int blending = FUNC_MODULATE;

    public Texture2D(Image2D image) {
        setImage(image);
    }

    public void setImage(Image2D image) {
        int w = image.getWidth(), h = image.getHeight();
        if ((w & (w - 1)) != 0 || (h & (h - 1)) != 0)
            throw new IllegalArgumentException("texture size " + w + "x" + h);
        this.image = image;
    }

    public void setBlending(int func) {
        // Any function is accepted; JSR-184 throws IllegalArgumentException.
        blending = func;
    }
}
