/*
 * Drives the state machine and key handling by hand, with the game paused so frames run only
 * through update, and checks how the resource loaders fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

// the game is paused, so that only the test's own frames run
public class EngineTest extends GameTest {

    @Before
    public void atTheMainMenu() {
        game.pause();
        // setState replaces the whole stack, as the first test shows by losing state 8.
        machine().setState(8);
    }

    @Test
    public void dialogsStackOverTheirStateAndClose() {
        StateMachine sm = machine();
        sm.openDialog(15);
        assertTrue(sm.contains((short) 8) && sm.contains((short) 15));
        sm.replaceDialog(16);
        assertEquals(16, sm.currentState);
        assertFalse(sm.contains((short) 15));
        sm.closeMessage();
        sm.closeMessage();
        assertEquals(8, sm.currentState);
        sm.setState(11);
        assertFalse(sm.contains((short) 8));
        sm.setState(18);
        // State 18 is still current after 600 ms of frames and gives way to 28 after 30 ms more,
        // so its time ends between 600 and 630 ms.
        game.update(200);
        game.update(200);
        game.update(200);
        assertEquals(18, sm.currentState);
        game.update(30);
        assertTrue(sm.contains((short) 28) && !sm.contains((short) 18));
    }

    @Test
    public void aHeldKeyActsOnceAndABusyEngineDropsKeys() {
        StateMachine sm = machine();
        game.keyPressed(DOWN);
        for (int i = 0; i < 5; i++)
            game.update(20);
        game.keyReleased(DOWN);
        game.update(20);
        // entries[i][3] is the focused button, as GameTest.choose reads it; a key held over five
        // frames moves it just once.
        assertEquals(1, sm.entries[sm.indexOf(8)][3]);
        sm.playTransition(9);
        assertTrue(sm.isBusy());
        // The press comes during the transition and is dropped, so the focus stays at 1.
        game.keyPressed(DOWN);
        game.update(20);
        assertEquals(1, sm.entries[sm.indexOf(8)][3]);
        game.update(200);
        assertFalse(sm.isBusy());
    }

    @Test
    public void aMissingResourceFailsAsAnIOException() {
        NodeFactory factory = game.getNodeFactory();
        try {
            // A missing id may fail when opened or on the first read; either way it must be an
            // IOException.
            factory.openStream(999).read();
            throw new AssertionError("read a missing resource");
        } catch (IOException expected) {
        }
        assertNull(NodeFactory.loadImage(999));
        assertNull(factory.loadTexture(999));
        assertFalse(Resources.loadPack(factory, 999));
    }
}
