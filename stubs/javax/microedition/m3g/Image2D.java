// Stand-in for JSR-184 (Mobile 3D Graphics): an image made from an lcdui Image, keeping format and size.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width, height;

    public Image2D(int format, Object image) {
        Image img = (Image) image;
        // Keeps the size only; JSR-184 copies the pixels.
        this.format = format;
        this.width = img.getWidth();
        this.height = img.getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
