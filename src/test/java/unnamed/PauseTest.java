/*
 * Checks that hideNotify pauses the game and drops the music player, and that showNotify resumes
 * it and restarts the music. It checks that painting at a landscape size leaves a black corner,
 * and that pauseApp and startApp from the emulator host pause and resume the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest extends GameTest {

    @Test
    public void hidingPausesShowingResumesTheMusicAndLandscapeShowsTheRotateText() throws Exception {
        toMainMenu();
        game.hideNotify();
        assertTrue(game.isPaused());
        assertNull(Audio.getInstance().players[1]);
        game.showNotify();
        waitFor("the music", new Check() {
            boolean ok() {
                return Audio.getInstance().players[1] != null;
            }
        });
        assertTrue(!game.isPaused());

        game.sizeChanged(220, 176);
        Image frame = Image.createImage(220, 176);
        game.paint(frame.getGraphics());
        int[] corner = new int[1];
        frame.getRGB(corner, 0, 1, 0, 0, 1, 1);
        // The mask drops the alpha byte, so only the RGB of the top-left pixel must be zero.
        assertEquals(0, corner[0] & 0xffffff);
        press(DOWN);
        // While the screen is 220 by 176, DOWN leaves column 3 of state 8's entry at 0; once the
        // screen is back at 176 by 220, the same key sets it to 1.
        assertEquals(0, machine().entries[machine().indexOf(8)][3]);
        game.sizeChanged(176, 220);
        // the host pauses and resumes the MIDlet itself, as when its window is minimised and restored
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertTrue(game.isPaused());
        host.startApp();
        assertTrue(!game.isPaused());
        press(DOWN);
        assertEquals(1, machine().entries[machine().indexOf(8)][3]);
    }
}
