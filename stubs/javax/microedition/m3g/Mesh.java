// Stand-in for JSR-184 (Mobile 3D Graphics): a mesh keeps its buffers and appearances, and draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {

    private final VertexBuffer vertices;
    private final IndexBuffer[] submeshes;
    private final Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        this.submeshes = (IndexBuffer[]) submeshes.clone();
        this.appearances = new Appearance[submeshes.length];
        // A short appearances array leaves null slots here; JSR-184 throws
        // IllegalArgumentException instead.
        if (appearances != null)
            System.arraycopy(appearances, 0, this.appearances, 0, Math.min(appearances.length, submeshes.length));
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return submeshes[index];
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
