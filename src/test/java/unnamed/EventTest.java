/*
 * Opens the event info from the map and checks the first event's texts. It then races with FIRE
 * until the results screen reaches state 36, and returns to the map in state 28.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest extends GameTest {

    @Test
    public void eventInfoShowsTheEventAndStartingItRacesAndReturnsToTheMap() {
        toMap();
        press(SOFT_LEFT);
        waitState(29);
        assertEquals("Harbour Loop", text(130));
        assertEquals("Circuit", text(71));
        assertEquals("Forward", text(131));
        assertEquals("2 mi", text(176));
        assertEquals("$4,000", text(139));
        assertEquals("--", text(133));
        press(FIRE);
        waitScreen(ResultsScreen.class);
        waitState(36);
        assertTrue(game.isCareerMode());
        assertEquals("Finish 1st", text(74));
        press(FIRE);
        waitScreen(MapScreen.class);
        waitState(28);
    }
}
