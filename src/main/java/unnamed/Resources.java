/*
 * Holds static tables that other classes read directly: colours from resource 1, four system
 * fonts, icons from resources 13, 16 and 17, and raw byte packs cached by id. Each loader must run
 * before its table is read; colors starts empty and fonts starts null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// colour table (resource 1), fonts, icon sets (resource 10 + set) and the packs in RaceScreen.packTable
public final class Resources {

    static int[] colors = new int[0];
    static Font[] fonts;
    static final Image[] icons = new Image[8];
    private static final Hashtable packs = new Hashtable();

    public static void loadColors(NodeFactory factory) {
        try {
            DataInputStream in = new DataInputStream(factory.openStream(1));
            // Format: an unsigned byte count, then one big-endian int per colour; the table is
            // published only after every colour is read, so a failed read keeps the previous
            // table.
            int[] table = new int[in.readUnsignedByte()];
            for (int i = 0; i < table.length; i++)
                table[i] = in.readInt();
            in.close();
            colors = table;
        } catch (IOException e) {
        }
    }

    public static void loadFonts(NodeFactory factory) {
        // Four entries, so the state machine's two-bit font index (FONT & 3) can reach each one.
        fonts = new Font[]{Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)};
    }

    // the lock icon (set 3) and the achievement icons, large (6) and small (7)
    public static void loadImages(NodeFactory factory) {
        int[] sets = {3, 6, 7};
        for (int i = 0; i < sets.length; i++)
            icons[sets[i]] = NodeFactory.loadImage(10 + sets[i]);
    }

    public static void setColor(Graphics g, int id) {
        g.setColor(colors[id]);
    }

    // true once the pack is in memory
    public static boolean loadPack(NodeFactory factory, int id) {
        Integer key = new Integer(id);
        // A pack already held returns true without reading again; a failed read stores nothing and
        // returns false, so a later call retries.
        if (packs.containsKey(key))
            return true;
        try {
            packs.put(key, readAll(factory, id));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // the whole of resource id
    static byte[] readAll(NodeFactory factory, int id) throws IOException {
        InputStream in = factory.openStream(id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        // The stream for a missing resource throws from read, so that IOException reaches
        // loadPack.
        for (int n; (n = in.read(chunk)) > 0;)
            out.write(chunk, 0, n);
        in.close();
        return out.toByteArray();
    }

    public static void releasePack(int id, int unused) {
        packs.remove(new Integer(id));
    }

    static byte[] getPack(int id) {
        return (byte[]) packs.get(new Integer(id));
    }
}
