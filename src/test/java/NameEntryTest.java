/*
 * Drives the name entry before a tournament: nameCursor -2 is the start line and -1 the player
 * count, which wraps within 1 to 10; multi-tap keys type into playerNames, an emptied name falls
 * back to its default, and the names come back next time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {
    static void tap(int digit) throws Exception {
        Phone.press('0' + digit);
    }

    @Test
    public void countSlotsMultiTapAndTheNamesNextTime() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.play(11, 0);
        assertEquals(7, GameCanvas.menuStack[GameCanvas.menuDepth]);
        assertEquals(-2, GameCanvas.nameCursor);

        // the player count: < n >, 1 to 10, wrapping
        Phone.press(Phone.DOWN);
        assertEquals(-1, GameCanvas.nameCursor);
        // The count starts at 1, so left wraps to 10, and two presses right go 10 to 1 to 2.
        Phone.press(Phone.LEFT);
        assertEquals(10, GameCanvas.entryCount);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameCanvas.entryCount);

        // slot 1: multi-tap, at most 8 characters, delete, done
        Phone.press(Phone.DOWN);
        Phone.press(Phone.KEY5);
        assertEquals("", GameCanvas.playerNames[0]);
        tap(2);
        tap(2);
        assertEquals("b", GameCanvas.playerNames[0]);
        tap(3);
        // A second after the last tap the multi-tap ends, so the next 3 adds a new d instead of
        // cycling the first.
        Phone.waitFor("the multi-tap to end", () -> GameCanvas.currentTime - GameCanvas.lastTapTime >= 1000);
        tap(3);
        assertEquals("bdd", GameCanvas.playerNames[0]);
        for (int digit = 4; digit <= 9; digit++) {
            tap(digit);
        }
        assertEquals("bddgjmpw", GameCanvas.playerNames[0]);
        // The right soft key deletes the last character and the left one ends the edit, leaving
        // nameEditMode at 1.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("bddgjmp", GameCanvas.playerNames[0]);
        assertEquals(1, GameCanvas.nameEditMode);

        // slot 2 emptied falls back to its default
        Phone.press(Phone.DOWN);
        // Opening slot 2 and ending it at once leaves it empty, so it takes playman2.
        Phone.press(Phone.KEY5);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("playman2", GameCanvas.playerNames[1]);

        // down past the last slot is the start line, which begins play
        Phone.press(Phone.DOWN);
        assertEquals(-2, GameCanvas.nameCursor);
        Phone.startPlay();
        assertEquals("bddgjmp", GameCanvas.entries[0].name);
        assertEquals("playman2", GameCanvas.entries[1].name);

        // the names are offered again next time
        Phone.press(Phone.SOFT_RIGHT);
        // Quits through the pause menu's strings[36] row and sets up a tournament again, which
        // must offer the kept names.
        Phone.choose(36);
        Phone.press(Phone.SOFT_LEFT, "the main menu", () -> GameCanvas.menuTitle == 7 && !(Boolean) Phone.get("inGame"));
        Phone.play(11, 0);
        assertEquals("bddgjmp", GameCanvas.playerNames[0]);
        assertEquals("playman2", GameCanvas.playerNames[1]);
    }
}
