package unnamed;

// holds the resource loader that scenes are read through
public final class SceneLoader {

    /**
     * Null until setNodeFactory is called.
     */
    private NodeFactory factory;

    public void setNodeFactory(NodeFactory factory) {
        this.factory = factory;
    }
}
