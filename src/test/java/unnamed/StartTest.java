/*
 * Checks fixed counts and prices. It then walks the first start: a choice in state 0, another in
 * state 1, the loading state 4 with a 17-character text 67, and finally state 8.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void firstStartAsksTheLanguageThenLoadsToTheMenu() {
        assertEquals(7, game.getVehicleCount());
        assertEquals(5, game.countSpecialVehicles());
        assertEquals(2000, game.upgradeCost(0, 1, 1));
        assertEquals(0, game.getEventType(24));
        waitState(0);
        choose(0);
        waitState(1);
        choose(0);
        waitFor("loading", new Check() {
            boolean ok() {
                return state() == 4;
            }
        });
        assertTrue(text(67).length() == 17);
        waitState(8);
    }
}
