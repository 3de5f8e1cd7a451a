/*
 * Checks that starting music 2 frees player 1, that turning the first option off stops the music,
 * and that effect 6 only gets a player while the third option is on.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundTest extends GameTest {

    @Test
    public void musicAndClickPlayOnlyWhileTheirOptionIsOn() {
        toMainMenu();
        final Audio audio = Audio.getInstance();
        // the state is entered before its music starts
        waitFor("the menu music", new Check() {
            boolean ok() {
                return audio.players[1] != null;
            }
        });
        game.playMusic(2);
        assertNotNull(audio.players[2]);
        assertNull(audio.players[1]);
        choose(5);
        waitState(11);
        choose(0);
        assertNull(audio.players[1]);
        choose(2);
        game.playEffect(6);
        assertNull(audio.players[6]);
        // Choosing item 2 a second time switches the effects back on.
        choose(2);
        game.playEffect(6);
        assertNotNull(audio.players[6]);
    }
}
