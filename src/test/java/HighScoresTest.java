/*
 * Walks the five high-score tables: left and right and the keys 4 and 6 switch tables with
 * wrapping, up and down move tableScroll, and formatValue shows each table's default best as
 * points, a time, or a distance with its unit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void fiveTablesSwitchScrollAndFormat() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.choose(10);
        assertEquals(9, GameCanvas.menuStack[GameCanvas.menuDepth]);
        assertEquals(0, GameCanvas.tableCategory);
        Phone.press(Phone.LEFT);
        assertEquals(4, GameCanvas.tableCategory);
        // scoreTableId follows tableCategory later than the key does, so the test waits for it.
        Phone.waitFor("the slalom table", () -> GameCanvas.scoreTableId == 4);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameCanvas.tableCategory);
        Phone.press(Phone.KEY6);
        assertEquals(1, GameCanvas.tableCategory);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        // Five presses down stop at 3, the furthest this table scrolls.
        assertEquals(3, GameCanvas.tableScroll);
        Phone.press(Phone.UP);
        assertEquals(2, GameCanvas.tableScroll);
        // switching tables starts at the top again
        Phone.press(Phone.KEY4);
        assertEquals(0, GameCanvas.tableScroll);

        // points, times, distances with their unit
        String[] best = {"940", "33.00", "22.67" + GameCanvas.strings[47], "26.00", "32.00"};
        for (int table = 0; table < 5; table++) {
            assertEquals(best[table], GameCanvas.formatValue(table, GameCanvas.defaultScore(table, 0)));
        }
        // 75430 milliseconds is 75.43 seconds, shown as one minute and 15.43.
        assertEquals("1:15.43", GameCanvas.formatValue(3, 75430));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, GameCanvas.menuTitle);
    }
}
