package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.ea.nfs10.MonkeyApp;

// starts the game in MicroEmulator as its start does (memory record stores), and plays it through the keys
public abstract class GameTest {

    /**
     * Negative codes are the device keys; positive ones, such as '*', are the characters
     * themselves.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    RaceScreen game;

    @Before
    public void startGame() {
        // Runs the MIDlet in a headless emulator in this JVM.
        Headless.main(new String[]{"--usesystemclassloader", "com.ea.nfs10.MonkeyApp"});
        waitFor("the game to start", new Check() {
            boolean ok() {
                return RaceScreen.getInstance() != null && RaceScreen.getInstance().getCurrentScreen() != null;
            }
        });
        game = RaceScreen.getInstance();
    }

    abstract static class Check {
        abstract boolean ok();
    }

    static void waitFor(String what, Check check) {
        // Polls every 20 ms and fails after 15 s.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; )
            if (check.ok())
                return;
            else
                sleep(20);
        fail("timed out waiting for " + what);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    StateMachine machine() {
        return game.getCurrentScreen().stateMachine;
    }

    int state() {
        BaseScreen screen = game.getCurrentScreen();
        return screen == null ? -1 : screen.stateMachine.currentState;
    }

    void waitState(final int state) {
        waitFor("state " + state + " (now " + state() + ")", new Check() {
            boolean ok() {
                // Also waits out any transition, since a state can be current while its transition
                // still plays.
                return state() == state && !machine().isBusy();
            }
        });
        // Extra time for the state's first frames before keys are sent.
        sleep(100);
    }

    // a key goes down and up again, as the event thread reports it
    void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            game.keyPressed(keys[i]);
            // 60 ms on each edge, so frames see the press and the release separately.
            sleep(60);
            game.keyReleased(keys[i]);
            sleep(60);
        }
    }

    // moves the focus of the current state to button n and fires it
    void choose(int n) {
        StateMachine sm = machine();
        // entries[i][3] is compared with the button number, one step at a time.
        short[] entry = sm.entries[sm.indexOf(sm.currentState)];
        while (entry[3] != n)
            press(entry[3] < n ? DOWN : UP);
        // Fires only once the focus is on button n.
        press(FIRE);
    }

    // under the paint lock: texts are built in the display buffer that the painted frame uses too
    String text(int code) {
        synchronized (game) {
            return game.getCurrentScreen().buildText(code).toString();
        }
    }

    // first start: English, music on, through the loading states to the main menu
    void toMainMenu() {
        // State 0 is the language choice, and state 1 the music choice.
        waitState(0);
        choose(0);
        waitState(1);
        choose(0);
        waitState(8);
    }

    // career from the main menu: no introduction race, and the map's help page closed
    void toMap() {
        toMainMenu();
        choose(0);
        waitState(16);
        choose(1);
        // State 34 is the help page that FIRE closes.
        waitState(34);
        press(FIRE);
        waitState(28);
    }

    void waitScreen(final Class screen) {
        waitFor(screen.getName(), new Check() {
            boolean ok() {
                return screen.isInstance(game.getCurrentScreen());
            }
        });
    }

    // what the MIDlet's next start finds: a new RaceScreen reading the same record stores
    void restart() {
        // Both records are written before the new instance reads them.
        game.saveSettings();
        game.saveProgress();
        relaunch();
    }

    void relaunch() {
        MonkeyApp midlet = (MonkeyApp) MIDletBridge.getCurrentMIDlet();
        // Builds a new instance on the same MIDlet, which keeps the record stores.
        RaceScreen.create(midlet);
        game = RaceScreen.getInstance();
        // the new timer first: the old game's frames must not take the new game's first screen
        game.startTimer();
        sleep(100);
        Display.getDisplay(midlet).setCurrent(game);
        game.startGame();
        waitFor("the new screen", new Check() {
            boolean ok() {
                return game.getCurrentScreen() != null;
            }
        });
    }

    static int savedCredits() throws Exception {
        DataInputStream in = record("nfs10dat");
        // Credits: the int at offset 16, after the 4-byte header.
        in.skipBytes(12);
        return in.readInt();
    }

    static DataInputStream record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // All the game's data is in record 1.
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Every record starts with 173; a mismatch stops the test before any offsets are read.
        assertEquals(173, in.readInt());
        return in;
    }
}
