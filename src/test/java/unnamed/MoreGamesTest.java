/*
 * With isMenuActive false, opening the menu and pressing DOWN must keep state 8 and leave column 3
 * of that state's machine entry at 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MoreGamesTest extends GameTest {

    @Test
    public void withoutACatalogueOpeningTheMenuLeavesTheGameAsItIs() {
        toMainMenu();
        assertFalse(game.isMenuActive());
        game.setMenuOpen(true);
        press(DOWN);
        assertEquals(8, state());
        assertEquals(1, machine().entries[machine().indexOf(8)][3]);
    }
}
