package unnamed;

// the string table as the screens see it: texts by id, shared buffers, wrapped text and frames
public interface TextSource {

    TextBuffer getText(int id);

    // the shared display buffer, emptied on each call
    TextBuffer getBuffer();

    /**
     * Unlike getBuffer, the scratch buffer is not emptied.
     */
    TextBuffer getScratch();

    // appends text id to the display buffer
    void loadText(int id);

    /**
     * Appends to the display buffer without emptying it.
     */
    void showText(TextBuffer t);

    TextBuffer appendStatus(TextBuffer t);

    void format(TextBuffer result, TextBuffer format, int[] params);

    void loadDefaults();

    void reload();

    Object[] getFonts();

    /**
     * Replaces the laid-out lines that drawText, canScroll and scroll work on.
     */
    void layoutText(TextBuffer t, int font, int width);

    void drawText(int font, int x, int y, int anchor);

    boolean canScroll(int dir);

    void scroll(int dir);

    /**
     * Returns the scroll to the first line.
     */
    void stop();

    void drawFrame(int x1, int y1, int x2, int y2, int style);
}
