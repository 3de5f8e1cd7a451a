package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest extends GameTest {

    @Test
    public void secondCodeOnTheMapAddsCreditsAndUnlocksCars() {
        toMap();
        int credits = RaceScreen.getCredits();
        press('*', '*', '2', '6', '8', '6', '8', '9', '#', '#');
        assertEquals(credits + 1000000, RaceScreen.getCredits());
        for (int car = 1; car < 5; car++)
            assertTrue(game.isVehicleOwned((byte) car));
    }
}
