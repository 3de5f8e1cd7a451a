package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;

// the resource loader: resource id n is the jar entry /n; models are art that is not shipped
public final class NodeFactory {

    private final Hashtable textures = new Hashtable();
    /**
     * Eight cache categories, each with its own limit, so category ids must be 0..7.
     */
    private final Hashtable[] groups = new Hashtable[8];
    private final int[] limits = new int[8];

    public NodeFactory() {
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new Hashtable();
            limits[i] = -1;
        }
    }

    // a fresh stream; reading a resource that does not exist fails with an IOException
    public InputStream openStream(final int id) {
        // Resource id n is the jar entry "/n".
        InputStream in = NodeFactory.class.getResourceAsStream("/" + id);
        if (in != null)
            return in;
        // A missing resource gives a stream whose reads throw. This method never returns null, and
        // callers handle the failure on their IOException path.
        return new InputStream() {
            public int read() throws IOException {
                throw new IOException("no resource " + id);
            }
        };
    }

    public static Image loadImage(int id) {
        // A throwaway factory, used only for openStream; nothing is cached here.
        InputStream in = new NodeFactory().openStream(id);
        try {
            return Image.createImage(in);
        } catch (IOException e) {
            // Callers must check for null when the image is missing or unreadable.
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public Image2D loadTexture(int id) {
        // Textures are cached by id without limit, and emptied only by unloadGroup(1).
        Integer key = new Integer(id);
        Image2D texture = (Image2D) textures.get(key);
        if (texture == null) {
            Image image = loadImage(id);
            if (image == null)
                return null;
            texture = new Image2D(Image2D.RGB, image);
            textures.put(key, texture);
        }
        return texture;
    }

    // a blank node carrying the requested id; the rig (3) holds the mount (12) and anchor (13) groups
    public Node loadNode(int id) {
        Group node = new Group();
        node.setUserID(id);
        // Only the rig gets child groups, with user ids 12 and 13.
        if (id == 3) {
            for (int part = 12; part <= 13; part++) {
                Group child = new Group();
                child.setUserID(part);
                node.addChild(child);
            }
        }
        return node;
    }

    // keeps model file id in cache category; a full category is emptied first
    public Group loadGroup(int id, int category) {
        Hashtable cache = groups[category];
        Integer key = new Integer(id);
        Group file = (Group) cache.get(key);
        if (file == null) {
            // When a category is full, all of its files are dropped, not just one.
            if (limits[category] >= 0 && cache.size() >= limits[category])
                cache.clear();
            file = new Group();
            file.setUserID(id);
            cache.put(key, file);
        }
        return file;
    }

    public void unloadGroup(int category) {
        groups[category].clear();
        // Category 1 also owns the texture cache.
        if (category == 1)
            textures.clear();
    }

    // how many files a category keeps, -1 for no limit
    public void configure(int category, int limit) {
        limits[category] = limit;
    }
}
