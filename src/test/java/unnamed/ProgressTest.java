/*
 * Buys an upgrade, earns a bonus, completes event 0 and marks page 4 seen, then restarts the game.
 * It checks that the credits, car 1, the upgrade level, the completed event, the seen page and the
 * opened event 1 all came back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest extends GameTest {

    @Test
    public void progressSurvivesARestart() throws Exception {
        toMainMenu();
        game.buyUpgrade(0, 2);
        game.addBonus(2000);
        game.completeEvent(0);
        game.markPageSeen(4);
        int credits = RaceScreen.getCredits();

        restart();
        waitState(1);
        assertEquals(credits, RaceScreen.getCredits());
        assertTrue(game.isVehicleOwned((byte) 1));
        assertEquals(1, RaceScreen.getUpgradeLevel(0, 2));
        assertTrue(game.isEventCompleted(0));
        assertTrue(RaceScreen.isPageSeen(4));
        assertTrue(game.isEventOpen(1));
    }
}
