// Stand-in for JSR-184 (Mobile 3D Graphics): keeps the positions, texture coordinates and default colour.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    private int defaultColor = 0xffffffff;
    private VertexArray positions;
    private final VertexArray[] texCoords = new VertexArray[2];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        // Scale and bias are ignored; JSR-184 applies them.
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
