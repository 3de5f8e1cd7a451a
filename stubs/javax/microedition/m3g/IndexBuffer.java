// Stand-in for JSR-184 (Mobile 3D Graphics): the base of the triangle strips, handed from mesh to mesh.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
