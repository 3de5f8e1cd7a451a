package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// draws the sprites of the sprite table (resource 53) and keeps the images they use
public final class InputListener {

    /**
     * Element types: an image, a filled rectangle, a string from the table, or text from the
     * screen's buildText.
     */
    private static final int IMAGE = 0, FILL = 1, TEXT = 2, CODE = 3;
    // element columns
    private static final int TYPE = 0, ANCHOR = 1, FONT = 2, ARG = 3, X = 4, Y = 5, W = 6, H = 7, COLOR_HI = 8, COLOR_LO = 9;

    final TextSource strings;
    private int[] ids;
    private int[] durations;
    private short[][][] elements;
    /**
     * Indexed by image id, so ids must be 0..127.
     */
    private final Image[] images = new Image[128];
    private BaseScreen screen;
    boolean enabled = true;

    // sprite: s16 id; s16 duration in ms (0 = always); u8 count; count x element:
    // u8 type; u8 anchor; u8 font; s16 arg; s16 x, y, w, h (percent of the box); s32 colour
    public InputListener(DataInputStream in, TextSource strings) {
        this.strings = strings;
        try {
            int count = in.readUnsignedByte();
            ids = new int[count];
            durations = new int[count];
            elements = new short[count][][];
            for (int s = 0; s < count; s++) {
                ids[s] = in.readShort();
                durations[s] = in.readShort();
                // Each element is a row of ten columns, indexed TYPE..COLOR_LO.
                elements[s] = new short[in.readUnsignedByte()][10];
                for (int e = 0; e < elements[s].length; e++) {
                    short[] el = elements[s][e];
                    for (int c = TYPE; c <= FONT; c++)
                        el[c] = (short) in.readUnsignedByte();
                    for (int c = ARG; c <= COLOR_LO; c++)
                        el[c] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            // After a read failure no sprite id can match, so drawSprite draws nothing.
            ids = new int[0];
        }
    }

    public void setScreen(BaseScreen screen) {
        this.screen = screen;
    }

    // greys the select key's label while the selection cannot be taken
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void clear() {
        enabled = true;
    }

    public void loadSprite(int imageId) {
        images[imageId] = NodeFactory.loadImage(imageId);
    }

    public void unloadSprite(int imageId) {
        images[imageId] = null;
    }

    // sprite id in the box (x, y, w, h) at time ms of its animation; nothing once its duration is over
    public void drawSprite(Graphics g, int id, int x, int y, int w, int h, int time) {
        int s = 0;
        while (s < ids.length && ids[s] != id)
            s++;
        // An unknown id draws nothing, and a duration of 0 never expires.
        if (s == ids.length || durations[s] > 0 && time > durations[s])
            return;
        for (int e = 0; e < elements[s].length; e++) {
            short[] el = elements[s][e];
            // Positions are in percent of the box: x 10 in a box 240 wide gives an offset of 24.
            int ex = x + el[X] * w / 100, ey = y + el[Y] * h / 100;
            // The low half is masked so that its sign does not spill into the high bits. For
            // example, hi 0x00ff and lo -32768 give 0xff8000.
            g.setColor(el[COLOR_HI] << 16 | el[COLOR_LO] & 0xffff);
            switch (el[TYPE]) {
                case IMAGE:
                    // An image that is not loaded is skipped without error.
                    if (images[el[ARG]] != null)
                        g.drawImage(images[el[ARG]], ex, ey, el[ANCHOR]);
                    break;
                case FILL:
                    g.fillRect(ex, ey, el[W] * w / 100, el[H] * h / 100);
                    break;
                case TEXT:
                case CODE:
                    // CODE text needs a screen; without one, nothing is drawn.
                    TextBuffer text = el[TYPE] == TEXT ? strings.getText(el[ARG]) : screen != null ? screen.buildText(el[ARG]) : null;
                    if (text != null) {
                        g.setFont(Resources.fonts[el[FONT]]);
                        g.drawString(text.toString(), ex, ey, el[ANCHOR]);
                    }
                    break;
            }
        }
    }
}
