/*
 * Plays music and effects through MIDP Players, one per sound index, opening each lazily from the
 * resource that KeyMap.sounds names and keeping it for replay. play obeys the music switch and the
 * shared loop count. playEffect obeys RaceScreen's effects switch and always plays once. Both go
 * through start, which in mode 0 first closes every other player, music included.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// sounds through the MIDP media API: a sound index is looked up in KeyMap.sounds and opened through the NodeFactory
public final class Audio {

    private static Audio instance;
    private NodeFactory factory;
    /**
     * Indexed like KeyMap.sounds; a null slot has no open player, and stop closes and clears a
     * slot so the next start opens it afresh.
     */
    final Player[] players = new Player[KeyMap.sounds.length];
    private boolean enabled;
    private int mode;
    private int loopCount = 1;

    public static Audio getInstance() {
        if (instance == null)
            instance = new Audio();
        return instance;
    }

    public void setNodeFactory(NodeFactory factory) {
        this.factory = factory;
    }

    // music on or off
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled)
            stopAll();
    }

    // 0: the sound plays alone, 1: it plays over the others
    public void setMode(int mode) {
        this.mode = mode;
    }

    // -1 loops forever
    public void setLoopCount(int count) {
        loopCount = count;
    }

    public void play(int index) {
        if (enabled)
            start(index, loopCount);
    }

    public void playEffect(int index) {
        if (RaceScreen.isSfxEnabled())
            start(index, 1);
    }

    private void start(int index, int loops) {
        if (index < 0 || index >= players.length || KeyMap.sounds[index] < 0)
            return;
        if (mode == 0)
            for (int i = 0; i < players.length; i++)
                if (i != index)
                    stop(i);
        try {
            Player p = players[index];
            // The player is stored only after realize succeeds, so a failure here leaves the slot
            // null and the next call tries again; an open player is instead stopped and rewound to
            // the start.
            if (p == null) {
                p = Manager.createPlayer(factory.openStream(KeyMap.sounds[index]), "audio/midi");
                p.realize();
                players[index] = p;
            } else {
                p.stop();
                p.setMediaTime(0);
            }
            p.setLoopCount(loops);
            p.start();
        } catch (Exception e) {
            // no sound device, or no sound: the game goes on silently
        }
    }

    public void stop(int index) {
        if (index < 0 || index >= players.length || players[index] == null)
            return;
        try {
            players[index].close();
        } catch (Exception e) {
        }
        players[index] = null;
    }

    public void stopAll() {
        for (int i = 0; i < players.length; i++)
            stop(i);
    }

    public void vibrate() {
        Display.getDisplay(MessageFactory.app).vibrate(200);
    }
}
