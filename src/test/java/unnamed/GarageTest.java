/*
 * Browses the cars from main-menu button 2. The first car shows its name, speed and price, and the
 * next is locked, so FIRE there stays in state 10. After a 2000 bonus that car is the Golf GTI,
 * and choosing it opens the results screen and stores the choice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class GarageTest extends GameTest {

    @Test
    public void browsesTheCarsAndChoosesAnOwnedOne() throws Exception {
        toMainMenu();
        choose(2);
        waitState(10);
        assertEquals("Civic Type R", text(114));
        assertEquals("130 mph", text(182));
        assertEquals("$20,000", text(95));
        press(RIGHT);
        waitState(10);
        assertEquals("Locked 2/5", text(114));
        assertEquals("Locked", text(170));
        press(FIRE);
        assertEquals(10, state());
        press(LEFT);
        waitState(10);
        assertEquals("Civic Type R", text(114));

        game.addBonus(2000);
        press(RIGHT);
        waitState(10);
        assertEquals("Golf GTI", text(114));
        press(FIRE);
        waitScreen(ResultsScreen.class);
        assertEquals(1, RaceScreen.getLastChoice());
        DataInputStream progress = record("nfs10dat");
        // Offset 8 of the record (the header int plus 4 skipped bytes) holds 1, the same as
        // getLastChoice.
        progress.skipBytes(4);
        assertEquals(1, progress.readByte());
    }
}
