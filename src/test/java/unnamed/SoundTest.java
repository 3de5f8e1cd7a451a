package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundTest extends GameTest {

    @Test
    public void musicAndClickPlayOnlyWhileTheirOptionIsOn() {
        toMainMenu();
        Audio audio = Audio.getInstance();
        assertNotNull(audio.players[1]);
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
        choose(2);
        game.playEffect(6);
        assertNotNull(audio.players[6]);
    }
}
