// Stand-in for JSR-184 (Mobile 3D Graphics): keeps layer, textures and the rendering modes.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private int layer;
    private Texture2D[] textures = new Texture2D[2];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    /**
     * No range check here; JSR-184 throws IllegalArgumentException for a layer outside [-63, 63].
     */
    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public Object3D duplicate() {
        Appearance copy = (Appearance) super.duplicate();
        copy.textures = (Texture2D[]) textures.clone();
        return copy;
    }
}
