/*
 * Picks the second language on the first screen and checks the career text and the settings byte
 * at offset 9 (the header int plus 5). It checks that both survive a restart, then switches
 * language through the menus from state 8 and checks the new career text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class LanguageTest extends GameTest {

    String career() {
        return game.getCurrentScreen().strings.getText(25).toString();
    }

    @Test
    public void chosenLanguageSwitchesTheTextsAndIsKept() throws Exception {
        waitState(0);
        assertEquals("Fran\u00e7ais", text(118));
        choose(1);
        waitState(1);
        assertEquals("Carri\u00e8re", career());
        DataInputStream settings = record("nfs10set");
        settings.skipBytes(5);
        assertEquals(1, settings.readByte());

        restart();
        waitState(1);
        assertEquals("Carri\u00e8re", career());
        choose(0);
        waitState(8);
        choose(5);
        waitState(11);
        choose(4);
        waitState(12);
        choose(2);
        waitState(11);
        assertEquals("Karriere", career());
    }
}
