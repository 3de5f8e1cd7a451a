/*
 * Opens the options and toggles four options in turn, checking each label and, where the flag is
 * exposed, its RaceScreen value. It then restarts the game and checks that the values were
 * restored and that toggling still works.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends GameTest {

    @Test
    public void eachOptionTogglesShowsItsValueAndIsRestored() {
        toMainMenu();
        choose(5);
        waitState(11);
        assertEquals("On", text(1));
        assertEquals("mph", text(132));
        choose(0);
        assertEquals("Off", text(1));
        choose(1);
        assertFalse(RaceScreen.isVibrationEnabled());
        assertEquals("Off", text(2));
        choose(2);
        assertFalse(RaceScreen.isSfxEnabled());
        assertEquals("Off", text(3));
        choose(3);
        assertEquals("km/h", text(132));
        // Selecting a car leads to the results screen, where the distance must now show in km
        // after the units were switched.
        game.selectEventCar(0);
        waitScreen(ResultsScreen.class);
        waitState(36);
        assertEquals("4 km", text(136));

        restart();
        waitState(1);
        assertFalse(RaceScreen.isVibrationEnabled());
        assertFalse(RaceScreen.isSfxEnabled());
        assertFalse(RaceScreen.isImperialUnits());
        choose(1);
        waitState(8);
        choose(5);
        waitState(11);
        assertEquals("Off", text(1));
        choose(1);
        assertTrue(RaceScreen.isVibrationEnabled());
    }
}
