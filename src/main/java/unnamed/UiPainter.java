/*
 * Paints one quad that covers the whole viewport through M3G onto a 2D Graphics, plain or textured
 * with an image. The constructor builds a world with its own active camera and one mesh. That
 * mesh's appearance holds the compositing mode, so setBlending changes later draws. setColor sets
 * the quad's opaque default vertex colour, setSize the viewport, and draw binds, renders the world
 * and releases. The two static helpers draw with plain Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

// a full-screen m3g quad in its own world: a colour, or an image, blended over what is drawn
public final class UiPainter {

    public final World world = new World();
    private final VertexBuffer vertices = new VertexBuffer();
    private final CompositingMode compositing = new CompositingMode();
    /**
     * The viewport is 1 by 1 until setSize, so draw never passes an empty one.
     */
    private int width = 1, height = 1;

    public UiPainter() {
        this(null);
    }

    public UiPainter(Image2D image) {
        Appearance appearance = new Appearance();
        appearance.setCompositingMode(compositing);
        if (image != null)
            appearance.setTexture(0, new Texture2D(image));
        Camera camera = new Camera();
        world.addChild(camera);
        world.setActiveCamera(camera);
        // corners at the edges of the view, the image over all of it
        VertexArray positions = new VertexArray(4, 3, 1);
        // Strip order bottom-left, bottom-right, top-left, top-right gives two triangles over the
        // square from -1 to 1.
        positions.set(0, 4, new byte[]{-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0});
        VertexArray texCoords = new VertexArray(4, 2, 1);
        // v is 1 at the bottom and 0 at the top, so the image's first row is drawn at the top of
        // the quad.
        texCoords.set(0, 4, new byte[]{0, 1, 1, 1, 0, 0, 1, 0});
        vertices.setPositions(positions, 1, null);
        vertices.setTexCoords(0, texCoords, 1, null);
        world.addChild(new Mesh(vertices, new IndexBuffer[]{new TriangleStripArray(0, new int[]{4})},
                new Appearance[]{appearance}));
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setBlending(int mode) {
        compositing.setBlending(mode);
    }

    public void setColor(int rgb) {
        // Alpha is forced to full: 0x336699 becomes 0xff336699.
        vertices.setDefaultColor(0xff000000 | rgb);
    }

    public void draw(Graphics g) {
        Graphics3D g3d = Graphics3D.getInstance();
        g3d.bindTarget(g);
        try {
            g3d.setViewport(0, 0, width, height);
            g3d.render(world);
        } finally {
            // Released in finally, so a failed render does not leave Graphics3D bound to g.
            g3d.releaseTarget();
        }
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    // frame of an icon set: the set's image is a strip of square frames
    public static void drawIcon(Graphics g, int set, int frame, int x, int y) {
        Image strip = Resources.icons[set];
        if (strip != null) {
            // Frames are as wide as the strip is high: frame 3 of a 16-pixel strip starts at x 48.
            // A strip not loaded draws nothing.
            int size = strip.getHeight();
            g.drawRegion(strip, frame * size, 0, size, size, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
