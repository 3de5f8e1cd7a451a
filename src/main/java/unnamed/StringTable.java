/*
 * Holds up to 400 texts by id, shared text buffers for the screens, and one wrapped text that can
 * be scrolled and drawn. getText reloads the language table whenever MessageFactory's language
 * differs from the last one loaded. parse overwrites only the ids a pack names, so base-pack texts
 * stay unless the language table redefines them. layoutText fills the line list that drawText
 * paints from firstLine on, so it must run first.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// texts by id: the base pack 50 (names), then the chosen language's table (resource 20 + language)
public final class StringTable implements TextSource {

    private static final TextBuffer EMPTY = new TextBuffer(0);
    private final TextBuffer[] texts = new TextBuffer[400];
    private final TextBuffer buffer = new TextBuffer(256);
    private final TextBuffer scratch = new TextBuffer(32);
    private int loadedLanguage = -2;
    private final Vector lines = new Vector();
    private int lineFont;
    private int firstLine;

    public TextBuffer getText(int id) {
        if (loadedLanguage != MessageFactory.getLanguage())
            reload();
        // Ids outside 0 to 399, and ids no pack has defined, give the shared empty text, so
        // callers never get null.
        TextBuffer t = id >= 0 && id < texts.length ? texts[id] : null;
        return t != null ? t : EMPTY;
    }

    public TextBuffer getBuffer() {
        // Emptied here so that loadText and showText, which both append, build a new text after
        // each call.
        buffer.setLength(0);
        return buffer;
    }

    public TextBuffer getScratch() {
        return scratch;
    }

    public void loadText(int id) {
        showText(getText(id));
    }

    public void showText(TextBuffer t) {
        buffer.append(t);
    }

    public TextBuffer appendStatus(TextBuffer t) {
        String version = MessageFactory.app.getAppProperty("MIDlet-Version");
        return version == null ? t : t.append(version);
    }

    public void format(TextBuffer result, TextBuffer format, int[] params) {
        result.setLength(0);
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            // %d inserts params[d] as a decimal number, and a % at the end or before a non-digit
            // is copied as is: "Score %0" with {42} gives "Score 42".
            if (c == '%' && i + 1 < format.length() && Character.isDigit(format.charAt(i + 1))) {
                result.append(params[format.charAt(++i) - '0']);
            } else {
                result.setCharAt(result.length(), c);
                result.setLength(result.length() + 1);
            }
        }
    }

    public void loadDefaults() {
        parse(Resources.getPack(50));
    }

    public void reload() {
        // Recorded before the read, so a failed read is not retried until the language changes,
        // and the texts loaded before stay in use.
        loadedLanguage = MessageFactory.getLanguage();
        try {
            // Language 2 reads table 22, and a negative language reads table 20.
            parse(Resources.readAll(new NodeFactory(), 20 + Math.max(loadedLanguage, 0)));
        } catch (IOException e) {
        }
    }

    // lines of "id<tab>text"; \n in a text stands for a line break
    private void parse(byte[] data) {
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (IOException e) {
            return;
        }
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0)
                end = all.length();
            String line = all.substring(start, end);
            int tab = line.indexOf('\t');
            // Lines with no tab, or with a tab first, are skipped, and spaces around the id are
            // trimmed.
            if (tab > 0) {
                int id = Integer.parseInt(line.substring(0, tab).trim());
                String text = line.substring(tab + 1);
                for (int k; (k = text.indexOf("\\n")) >= 0;)
                    text = text.substring(0, k) + '\n' + text.substring(k + 2);
                texts[id] = new TextBuffer(text);
            }
            start = end + 1;
        }
    }

    public Object[] getFonts() {
        return Resources.fonts;
    }

    public void layoutText(TextBuffer t, int font, int width) {
        Font f = Resources.fonts[font];
        lines.removeAllElements();
        lineFont = font;
        String s = t.toString();
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int lastBreak = -1;
            while (end < s.length() && s.charAt(end) != '\n' && f.substringWidth(s, start, end - start + 1) <= width) {
                if (s.charAt(end) == ' ')
                    lastBreak = end;
                end++;
            }
            // A line cut by the width ends at its last space after its first character: with one
            // unit per character and width 4, "ab cde" becomes "ab" and "cde".
            if (end < s.length() && s.charAt(end) != '\n' && lastBreak > start)
                end = lastBreak;
            // A single character wider than width still gets a line of its own, so the outer loop
            // always moves forward.
            if (end == start && s.charAt(end) != '\n')
                end++;
            lines.addElement(s.substring(start, end));
            start = end < s.length() && (s.charAt(end) == '\n' || s.charAt(end) == ' ') ? end + 1 : end;
        }
        if (firstLine >= lines.size())
            firstLine = 0;
    }

    public void drawText(int font, int x, int y, int anchor) {
        Graphics g = MessageFactory.graphics;
        Font f = Resources.fonts[lineFont];
        // Vertical centring counts only the lines drawn from firstLine on: three lines of height
        // 10 centred on y 50 start at y 35.
        int count = lines.size() - firstLine;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= count * f.getHeight() / 2;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= count * f.getHeight();
        g.setFont(f);
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        for (int i = firstLine; i < lines.size(); i++, y += f.getHeight())
            g.drawString((String) lines.elementAt(i), x, y, (h == 0 ? Graphics.LEFT : h) | Graphics.TOP);
    }

    public boolean canScroll(int dir) {
        return dir < 0 ? firstLine > 0 : firstLine < lines.size() - 1;
    }

    public void scroll(int dir) {
        if (canScroll(dir))
            firstLine += dir;
    }

    public void stop() {
        firstLine = 0;
    }

    public void drawFrame(int x1, int y1, int x2, int y2, int style) {
        Graphics g = MessageFactory.graphics;
        Resources.setColor(g, style);
        // Fills with colour style and outlines with style + 1, one pixel narrower and shorter,
        // because drawRect covers width + 1 pixels, so the outline stays inside the fill.
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        Resources.setColor(g, style + 1);
        g.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
    }
}
