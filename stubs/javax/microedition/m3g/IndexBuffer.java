// Stand-in for JSR-184 (Mobile 3D Graphics): the game only hands index buffers from mesh to mesh.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
