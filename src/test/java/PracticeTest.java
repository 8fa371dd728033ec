/*
 * Plays the throwing event without keeping scores, driving keys through Phone and checking
 * GameCanvas's static fields after each step. It reads the how-to page, throws twice with a yes to
 * try again, then answers no and checks that neither the entry's score nor the stored table
 * changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeTest {
    @Test
    public void howToPlayTryAgainAndNoScores() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.play(13, 2);
        assertEquals(1, GameCanvas.entryCount);
        assertEquals("playman1", GameCanvas.entries[0].name);
        // the how-to page scrolls
        Phone.leave(Phone.KEY5);
        assertEquals(9, GameCanvas.eventState);
        assertTrue(GameCanvas.maxTextScroll > 0);
        // One press more than maxTextScroll, e.g. 6 presses for a maximum of 5, still ends at 5,
        // so the scroll stops at its limit.
        for (int i = 0; i <= GameCanvas.maxTextScroll; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(GameCanvas.maxTextScroll, GameCanvas.textScroll);
        Phone.press(Phone.UP);
        assertEquals(GameCanvas.maxTextScroll - 1, GameCanvas.textScroll);
        // a throw, then try again? yes plays again
        for (int run = 0; run < 2; run++) {
            Phone.leave(Phone.KEY5);
            assertEquals(2, GameCanvas.eventState);
            Phone.leave(Phone.KEY5);
            Phone.hammerThrow(45);
            Phone.leave(Phone.KEY5);
            assertEquals(10, GameCanvas.eventState);
        }
        // no returns to the menu, and no score was kept
        Phone.press(Phone.SOFT_RIGHT, "the main menu", () -> GameCanvas.menuTitle == 7 && !(Boolean) Phone.get("inGame"));
        assertEquals(0, GameCanvas.entries[0].score);
        // Reloading table 2 from storage shows ten untouched "Ace" rows, so neither throw made an
        // entry.
        GameCanvas.loadHighScores(2);
        for (int row = 0; row < 10; row++) {
            assertEquals("Ace", GameCanvas.highScoreNames[row]);
        }
    }
}
