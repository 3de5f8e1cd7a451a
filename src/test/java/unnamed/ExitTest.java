/*
 * Exits through main-menu button 6 after a bonus. It waits until the progress record's byte at
 * offset 10 (the 4-byte header int plus 6 skipped) reads 1, then checks that the game is no longer
 * active.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.Test;

public class ExitTest extends GameTest {

    @Test
    public void exitSavesAndEndsTheGame() throws Exception {
        toMainMenu();
        game.addBonus(2000);
        choose(6);
        waitFor("the saved progress", new Check() {
            boolean ok() {
                try {
                    DataInputStream progress = record("nfs10dat");
                    progress.skipBytes(6);
                    return progress.readByte() == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        assertFalse(RaceScreen.isActive(game));
    }
}
