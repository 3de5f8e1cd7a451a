// Stand-in for JSR-184 (Mobile 3D Graphics): parent link, rendering enable and node-to-node transforms.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Node parent;
    private boolean renderingEnabled = true;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    /**
     * Always true, treating separate trees as one; JSR-184 returns false without a common
     * ancestor.
     */
    public boolean getTransformTo(Node target, Transform result) {
        Transform toTarget = target.toRoot();
        toTarget.invert();
        toTarget.postMultiply(toRoot());
        result.set(toTarget);
        return true;
    }

    private Transform toRoot() {
        Transform t = getCompositeTransform();
        for (Node n = parent; n != null; n = n.parent) {
            Transform p = n.getCompositeTransform();
            p.postMultiply(t);
            t = p;
        }
        return t;
    }
}
