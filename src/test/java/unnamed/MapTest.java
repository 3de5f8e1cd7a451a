/*
 * Drives the game from the main menu to the event map. It checks that RIGHT moves the cursor to
 * the event east of event 0, and that a locked event cannot be entered. It then completes event 0
 * and checks that its two messages are shown one after the other before the map returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest extends GameTest {

    @Test
    public void cursorMovesToTheNearestEventAndMessagesAndHelpAreShown() {
        toMainMenu();
        choose(0);
        waitState(16);
        choose(1);
        waitState(34);
        assertTrue(text(98).startsWith("Welcome"));
        assertTrue(RaceScreen.isPageSeen(4));
        press(FIRE);
        waitState(28);
        assertEquals("Harbour Loop", text(130));
        assertEquals(game.getEastOf(0), 1);
        press(RIGHT);
        assertEquals(1, game.getCurrentEvent());
        assertEquals("Locked", text(11));
        assertFalse(game.isEventOpen(1));
        // Event 1 is still locked, so FIRE must leave the state at 28.
        press(FIRE);
        assertEquals(28, state());

        game.addBonus(2000);
        game.completeEvent(0);
        press(FIRE);
        waitState(29);
        press(SOFT_RIGHT);
        waitState(33);
        assertEquals("Golf GTI unlocked!", text(98));
        press(FIRE);
        waitState(33);
        assertEquals("New events are open!", text(98));
        press(FIRE);
        waitState(28);
        assertEquals("Sprint", text(11));
        assertTrue(game.isEventCompleted(0));
        // Once both messages have been shown, getNewEvents has nothing left and returns null.
        assertEquals(null, game.getNewEvents());
    }
}
