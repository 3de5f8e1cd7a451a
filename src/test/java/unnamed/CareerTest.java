/*
 * Checks three menu paths that reset the career: button 3 straight to state 16, button 3 then
 * choice 0 through state 15, and the path through states 11 and 22. Each path first buys an
 * upgrade so the reset shows. Each then checks that the credits in memory, and for the first and
 * third path in the progress record, are back to the start value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest extends GameTest {

    @Test
    public void newCareerAndResetGoBackToTheStartValues() throws Exception {
        toMainMenu();
        int start = RaceScreen.getCredits();
        game.buyUpgrade(0, 0);
        game.addBonus(2000);
        choose(3);
        waitState(16);
        assertEquals(start, RaceScreen.getCredits());
        assertEquals(0, RaceScreen.getUpgradeLevel(0, 0));
        assertTrue(!game.isVehicleOwned((byte) 1));
        assertEquals(start, savedCredits());
        press(SOFT_RIGHT);
        waitState(8);

        game.buyUpgrade(0, 0);
        choose(3);
        waitState(15);
        choose(0);
        waitState(16);
        assertEquals(start, RaceScreen.getCredits());
        press(SOFT_RIGHT);
        waitState(8);

        game.buyUpgrade(0, 0);
        choose(5);
        waitState(11);
        choose(5);
        waitState(22);
        choose(0);
        waitState(8);
        assertEquals(start, RaceScreen.getCredits());
        assertEquals(start, savedCredits());
    }
}
