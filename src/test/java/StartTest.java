/*
 * Checks the first screens: the title asks the sound question, and the main menu then lists five
 * rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleSoundQuestionThenMainMenu() throws Exception {
        Phone.start();
        assertEquals(GameCanvas.strings[72] + "?", GameCanvas.dialogText);
        assertTrue((Boolean) Phone.get("onTitleScreen"));
        Phone.toMainMenu(false);
        assertEquals(7, GameCanvas.menuTitle);
        assertEquals(5, GameCanvas.itemCount);
        // String indexes for the five menu rows, in order, compared by text with the rows that
        // Phone.label reports.
        int[] labels = {9, 10, 32, 19, 5};
        for (int row = 0; row < 5; row++) {
            assertEquals(GameCanvas.strings[labels[row]], GameCanvas.strings[Phone.label(row)]);
        }
    }
}
