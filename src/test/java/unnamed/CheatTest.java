/*
 * Types a code on the map, then checks that it adds exactly 1,000,000 credits and owns cars 1 to
 * 4. It then leaves the map and starts a new career, after which only car 0 is owned and no
 * notification waits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest extends GameTest {

    @Test
    public void secondCodeOnTheMapAddsCreditsAndUnlocksCars() {
        toMap();
        int credits = RaceScreen.getCredits();
        // press spends 120 ms on each of the ten keys, so the game sees each key down and up on
        // its own.
        press('*', '*', '2', '6', '8', '6', '8', '9', '#', '#');
        assertEquals(credits + 1000000, RaceScreen.getCredits());
        for (int car = 1; car < 5; car++)
            assertTrue(game.isVehicleOwned((byte) car));

        // back to Harbour Loop and out without the career menu announcing the cars, then a new career
        press(UP, UP, LEFT, LEFT);
        press(FIRE);
        waitState(29);
        press(SOFT_LEFT);
        waitState(10);
        press(SOFT_RIGHT);
        waitState(8);
        choose(3);
        waitState(16);
        assertTrue(game.isVehicleOwned((byte) 0));
        for (int car = 1; car < 5; car++)
            assertFalse(game.isVehicleOwned((byte) car));
        assertNull(game.nextNotification());
    }
}
