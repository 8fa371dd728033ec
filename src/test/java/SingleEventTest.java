/*
 * Runs one event for two players from the menus. After the event is picked and the players are set
 * up, each player makes two attempts in turn, and then the results list is checked for order
 * before KEY5 returns to the main menu. The loop asserts state 2, the right player and the right
 * attempt number before every attempt, and a filled note once each player is done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingleEventTest {
    @Test
    public void eachPlayerInTurnThenResultsThenMenu() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.choose(9);
        Phone.choose(12);
        assertEquals(8, GameCanvas.menuStack[GameCanvas.menuDepth]);
        Phone.press(Phone.UP);
        assertEquals(3, GameCanvas.eventChoice);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameCanvas.eventChoice);
        Phone.press(Phone.KEY5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.startPlay();
        assertEquals(3, GameCanvas.eventList[GameCanvas.eventIndex]);

        Phone.leave(Phone.KEY5);
        for (int player = 0; player < 2; player++) {
            for (int attempt = 1; attempt <= 2; attempt++) {
                assertEquals(2, GameCanvas.eventState);
                assertEquals(player, GameCanvas.currentEntry);
                assertEquals(attempt, GameCanvas.attemptNumber);
                Phone.leave(Phone.KEY5);
                // Only player 1's first lift is nonzero, which gives the two players different
                // inputs for the ordering check on the results.
                Phone.lift(attempt == 1 ? 1000 * player : 0);
                Phone.leave(Phone.KEY5);
            }
            assertTrue(GameCanvas.entries[player].note.length() > 0);
        }
        // the results list, best first
        assertEquals(6, GameCanvas.eventState);
        ScoreSlot[] list = GameCanvas.sortEntries(3);
        assertTrue(list[0].time >= list[1].time);
        Phone.press(Phone.KEY5, "the main menu", () -> GameCanvas.menuTitle == 7 && !(Boolean) Phone.get("inGame"));
    }
}
