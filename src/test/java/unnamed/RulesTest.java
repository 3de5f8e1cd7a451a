/*
 * Checks the career rules on the game object with no menu navigation: upgrade prices and their
 * level cap, cars and achievements unlocked by score, events opened by completed events and score,
 * and map neighbours. Before each test the notification queue is drained and the career state is
 * reset, so each test starts from the same career.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RulesTest extends GameTest {

    @Before
    public void newCareer() {
        while (game.nextNotification() != null)
            ;
        game.initGameState();
    }

    @Test
    public void upgradesCostByTheCarsFactorAndStopAtTheLastLevel() {
        assertEquals(3750, game.upgradeCost(4, 0, 1));
        int credits = RaceScreen.getCredits();
        for (int i = 0; i < 5; i++)
            game.buyUpgrade(0, 1);
        assertEquals(4, RaceScreen.getUpgradeLevel(0, 1));
        // Five purchases of part 1 on car 0 charge 2000, 3500, 6500 and 10500, then stop at level
        // 4, so the fifth purchase costs nothing; the resale value is (20000 + 10500) / 2 = 15250.
        assertEquals(credits - 2000 - 3500 - 6500 - 10500, RaceScreen.getCredits());
        assertEquals((20000 + 10500) / 2, game.getResaleValue((byte) 0));
    }

    @Test
    public void carsUnlockByScoreAndEarnTheirAchievements() {
        // 1999 is one point short: car 1 and achievement 32 only come with the 2000th point.
        game.addBonus(1999);
        assertFalse(game.isVehicleOwned((byte) 1));
        assertFalse(game.isAchievementEarned(32));
        game.addBonus(1);
        assertTrue(game.isVehicleOwned((byte) 1));
        assertTrue(game.isAchievementEarned(32));
        assertFalse(game.isAchievementEarned(256));
        game.addBonus(50000);
        assertTrue(game.isVehicleOwned((byte) 4));
        assertFalse(game.isVehicleOwned((byte) 5));
        assertTrue(game.isAchievementEarned(256));
    }

    @Test
    public void eventsOpenByTheirRequiredEventsAndScore() {
        assertTrue(game.isEventOpen(0));
        assertFalse(game.isEventOpen(1));
        game.completeEvent(0);
        assertTrue(game.isEventOpen(1));
        assertTrue(game.isEventOpen(2));
        for (int e = 0; e < 20; e++)
            game.completeEvent(e);
        assertTrue(game.isEventOpen(19));
        // After all 20 events are completed, event 20 still needs score, which the 50000 bonus
        // supplies.
        assertFalse(game.isEventOpen(20));
        game.addBonus(50000);
        assertTrue(game.isEventOpen(20));
    }

    @Test
    public void mapNeighboursAreTheNearestEventThatWay() {
        assertEquals(1, game.getEastOf(0));
        assertEquals(0, game.getWestOf(0));
        assertEquals(0, game.getWestOf(1));
        assertEquals(0, game.getNorthOf(0));
        assertEquals(6, game.getSouthOf(0));
        assertEquals(0, game.getNorthOf(6));
    }
}
