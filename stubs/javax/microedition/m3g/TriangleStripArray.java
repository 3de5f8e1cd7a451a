// Stand-in for JSR-184 (Mobile 3D Graphics): triangle strips over consecutive vertices, keeping their lengths.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    private final int firstIndex;
    private final int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        // Lengths are unchecked; JSR-184 requires each to be at least 3.
        this.firstIndex = firstIndex;
        this.stripLengths = (int[]) stripLengths.clone();
    }
}
