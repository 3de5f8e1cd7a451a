/*
 * Browses the achievements from main-menu button 4, checks the shown names and goals with miles
 * and then kilometres, and checks that a 2000 bonus earns achievement 32 and shows its banner.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AchievementsTest extends GameTest {

    @Test
    public void achievementsAreBrowsedAndAnEarnedOneIsAnnounced() {
        toMainMenu();
        choose(4);
        waitState(21);
        assertEquals("Gold standard", text(160));
        press(LEFT);
        assertEquals("Spinner", text(165));
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals("Road trip", text(160));
        assertEquals("Drive 200 miles", text(161));
        game.setImperialUnits(false);
        // 200 miles times 1.609 is 321.9, shown rounded as 322.
        assertEquals("Drive 322 km", text(161));

        game.addBonus(2000);
        assertTrue(game.isAchievementEarned(32));
        waitFor("the banner", new Check() {
            boolean ok() {
                return "Collector".equals(text(162));
            }
        });
    }
}
