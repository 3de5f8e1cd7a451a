// Stand-in for JSR-184 (Mobile 3D Graphics): keeps its vertices' components.
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    private final int componentCount;
    private final byte[] components;

    /**
     * Ignores componentSize, which JSR-184 checks must be 1 or 2.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        componentCount = numComponents;
        components = new byte[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, components, firstVertex * componentCount, numVertices * componentCount);
    }
}
