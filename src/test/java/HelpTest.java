/*
 * Opens three help pages from the main menu and checks them against GameCanvas's wrapping: every
 * line fits, the long first page scrolls down to its end and back up, an event's page begins with
 * its string, and About ends with strings[2] as a line of its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    static void assertWrapped() {
        for (int line = 0; line < GameCanvas.lineCount; line++) {
            // A wrapped line may be at most 176 pixels less four times fontHeight(256) wide.
            assertTrue(GameCanvas.fontTextWidth(256, GameCanvas.textLines[line]) <= 176 - GameCanvas.fontHeight(256) * 4);
        }
    }

    @Test
    public void pagesAreWrappedAndScroll() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.choose(19);
        Phone.choose(20);
        assertEquals(1, GameCanvas.menuMode);
        assertWrapped();
        int lines = GameCanvas.lineCount;
        assertTrue(lines > GameCanvas.linesPerPage);
        for (int i = 0; i < lines; i++) {
            Phone.press(Phone.DOWN);
        }
        // As many presses down as there are lines overshoot, so the scroll stops where the last
        // page shows: lineCount minus linesPerPage.
        assertEquals(lines - GameCanvas.linesPerPage, GameCanvas.textScroll);
        Phone.press(Phone.UP);
        assertEquals(lines - GameCanvas.linesPerPage - 1, GameCanvas.textScroll);

        // an event's page
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(53);
        assertEquals(1, GameCanvas.menuMode);
        assertWrapped();
        assertTrue(GameCanvas.strings[46].startsWith(GameCanvas.textLines[0]));

        // About, with the line under it
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(5);
        assertWrapped();
        assertEquals(GameCanvas.strings[2], GameCanvas.textLines[GameCanvas.lineCount - 1]);
    }
}
