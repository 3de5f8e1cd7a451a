package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest extends GameTest {

    @Test
    public void eventInfoShowsTheEventAndStartingItRacesAndReturnsToTheMap() {
        toMainMenu();
        choose(0);
        waitState(16);
        choose(1);
        waitState(34);
        press(FIRE);
        waitState(28);
        press(FIRE);
        waitState(29);
        assertEquals("Harbour Loop", text(130));
        assertEquals("Circuit", text(71));
        assertEquals("Forward", text(131));
        assertEquals("2 mi", text(176));
        assertEquals("$4,000", text(139));
        assertEquals("--", text(133));
        press(FIRE);
        waitFor("the race screen", new Check() {
            boolean ok() {
                return game.getCurrentScreen() instanceof ResultsScreen;
            }
        });
        waitState(36);
        assertTrue(game.isCareerMode());
        assertEquals("Finish 1st", text(74));
        press(FIRE);
        waitFor("the map screen", new Check() {
            boolean ok() {
                return game.getCurrentScreen() instanceof MapScreen;
            }
        });
        waitState(28);
    }
}
