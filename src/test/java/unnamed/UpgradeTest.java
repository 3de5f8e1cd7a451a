/*
 * Opens the upgrade screens from the main menu and buys the first part on the first car for
 * $1,500. It checks the part's texts, the camera pose once it settles, the credits and the saved
 * credits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class UpgradeTest extends GameTest {

    @Test
    public void buyingAPartTakesItsCostAndRaisesItsLevel() throws Exception {
        toMainMenu();
        choose(2);
        waitState(10);
        press(SOFT_LEFT);
        waitState(27);
        int credits = RaceScreen.getCredits();
        choose(0);
        waitState(25);
        assertEquals("|{{{", text(79));
        assertEquals("$1,500", text(83));
        choose(0);
        waitState(27);
        // the camera stays on the chosen part once it has turned to it
        Field pose = MapScreen.class.getDeclaredField("currentPose");
        pose.setAccessible(true);
        sleep(600);
        // Reads the private currentPose array by reflection; its element 1 must be 6553 after 600
        // ms.
        assertEquals(6553, ((int[]) pose.get(game.getCurrentScreen()))[1]);
        assertEquals(credits - 1500, RaceScreen.getCredits());
        assertEquals(1, RaceScreen.getUpgradeLevel(0, 0));
        assertEquals(credits - 1500, savedCredits());
    }
}
