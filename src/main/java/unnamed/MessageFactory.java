package unnamed;

import com.ea.nfs10.MonkeyApp;

import javax.microedition.lcdui.Graphics;

// the language manager: the chosen language, its name, and the Graphics that texts are drawn on
public final class MessageFactory {

    static MonkeyApp app;
    static Graphics graphics;
    /**
     * Stays -1 until chooseLanguage accepts a language.
     */
    private static int language = -1;
    private static final TextBuffer[] names = {new TextBuffer("English"), new TextBuffer("Fran\u00e7ais"),
            new TextBuffer("Deutsch"), new TextBuffer("Italiano"), new TextBuffer("Espa\u00f1ol")};

    public static void init(MonkeyApp midlet) {
        app = midlet;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    // the language if it is one of ours (and chooses it), else -1
    public static int chooseLanguage(int lang) {
        // An out-of-range language leaves the current choice unchanged.
        if (lang < 0 || lang >= names.length)
            return -1;
        language = lang;
        return lang;
    }

    static int getLanguage() {
        return language;
    }

    // the name of language i, in that language
    public static TextBuffer getLanguageName(int i) {
        // i must be 0..4; there is no range check.
        return names[i];
    }
}
