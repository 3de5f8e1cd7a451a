/*
 * Checks RaceScreen's number, money, time and lap formatting in English and in language 2, then
 * TextBuffer's edge cases and both of StringTable's format methods.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormattingTest extends GameTest {

    String number(int value, boolean grouped) {
        // Capacity 4 is smaller than most results, so formatting has to grow the buffer.
        TextBuffer out = new TextBuffer(4);
        game.formatNumber(value, grouped, out);
        return out.toString();
    }

    String time(int millis, int decimals) {
        // Starting from "old" shows that formatTime replaces the buffer's content rather than
        // appending to it.
        TextBuffer out = new TextBuffer("old");
        game.formatTime(millis, decimals, out);
        return out.toString();
    }

    @Test
    public void numbersMoneyAndTimesAreWrittenInTheChosenLanguage() {
        assertEquals("1,234,567", number(1234567, true));
        assertEquals("1234567", number(1234567, false));
        assertEquals("-5", number(-5, true));
        assertEquals("0", number(0, true));
        TextBuffer money = new TextBuffer(0);
        game.formatMoney(-1500, money);
        assertEquals("-$1,500", money.toString());
        // 3,723,456 ms is 1 h 2 min 3.456 s; two decimals give .45, so the fraction is cut, not
        // rounded.
        assertEquals("01:02:03.45", time(3723456, 2));
        assertEquals("01:05.0", time(65000, 1));
        assertEquals("-00:07.005", time(-7005, 3));
        TextBuffer lap = game.getCurrentScreen().strings.getBuffer();
        game.formatLapTime(-1, lap);
        assertEquals("--", lap.toString());
        assertEquals("||||||||{{{{{{{{{", RaceScreen.buildPercentBar(50, new TextBuffer(0)).toString());

        // Language 2 groups digits with dots, uses a decimal comma and puts the money sign after
        // the number.
        MessageFactory.chooseLanguage(2);
        assertEquals("1.234.567", number(1234567, true));
        game.formatMoney(20000, money);
        assertEquals("20.000 $", money.toString());
        assertEquals("01:05,0", time(65000, 1));
    }

    @Test
    public void textsKeepTheirCharactersAndFormatsLeaveTheirTemplate() {
        TextBuffer t = new TextBuffer("ab");
        t.setCharAt(5, 'x');
        assertEquals(2, t.length());
        // Growing the length exposes the x written past the old end.
        t.setLength(6);
        assertEquals('x', t.charAt(5));
        TextBuffer template = game.getCurrentScreen().strings.getText(212);
        assertEquals("Golf GTI unlocked!", template.formatWith(new TextBuffer("Golf GTI")).toString());
        assertEquals("%0 unlocked!", template.toString());
        TextBuffer score = new TextBuffer(0);
        game.getCurrentScreen().strings.format(score, game.getCurrentScreen().strings.getText(182), new int[]{42});
        assertEquals("Score 42", score.toString());
    }
}
