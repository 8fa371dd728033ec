/*
 * Plays a one-player tournament through all four events in order. After each event it checks that
 * the player's score equals a running total built with that event's own points formula. Between
 * events, KEY5 passes the results, the table when the result placed, and the standings. After the
 * last event, the final results lead to the overall table, which holds the new total.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TournamentTest {
    /** From the results list of an event, past the table (if the result placed) to the next screen. */
    static void pastResults() throws Exception {
        assertEquals(6, GameCanvas.eventState);
        Phone.leave(Phone.KEY5);
        if (GameCanvas.eventState == 7) {
            Phone.leave(Phone.KEY5);
        }
    }

    @Test
    public void fourEventsStandingsFinalResultsAndOverallTable() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.play(11, 0);
        Phone.startPlay();
        ScoreSlot player = GameCanvas.entries[0];
        // The running total that the game's score must match; each term truncates by integer
        // division.
        int total = 0;

        assertEquals(1, GameCanvas.eventList[GameCanvas.eventIndex]);
        Phone.leave(Phone.KEY5);
        Phone.leave(Phone.KEY5);
        Phone.sprint(11);
        Phone.leave(Phone.KEY5);
        // Sprint points, e.g. a 45000 ms race gives 45000 / 228 = 197.
        total += (90000 - player.time) / 228;
        assertEquals(total, player.score);
        pastResults();
        // the standings, then the next event
        assertEquals(8, GameCanvas.eventState);
        Phone.leave(Phone.KEY5);

        assertEquals(2, GameCanvas.eventList[GameCanvas.eventIndex]);
        Phone.leave(Phone.KEY5);
        for (int attempt = 0; attempt < 3; attempt++) {
            Phone.leave(Phone.KEY5);
            Phone.hammerThrow(45);
            Phone.leave(Phone.KEY5);
        }
        // Throw points use the distance left after three attempts, e.g. 4534 gives 4534 * 250 /
        // 2267 = 500.
        total += player.time * 250 / 2267;
        assertEquals(total, player.score);
        pastResults();
        assertEquals(8, GameCanvas.eventState);
        Phone.leave(Phone.KEY5);

        assertEquals(3, GameCanvas.eventList[GameCanvas.eventIndex]);
        Phone.leave(Phone.KEY5);
        Phone.leave(Phone.KEY5);
        Phone.lift(20000);
        Phone.leave(Phone.KEY5);
        Phone.leave(Phone.KEY5);
        Phone.lift(0);
        Phone.leave(Phone.KEY5);
        // Lifting points, e.g. 12600 gives 9600 / 96 = 100.
        total += (player.time - 3000) / 96;
        assertEquals(total, player.score);
        pastResults();
        Phone.leave(Phone.KEY5);

        assertEquals(4, GameCanvas.eventList[GameCanvas.eventIndex]);
        Phone.leave(Phone.KEY5);
        Phone.leave(Phone.KEY5);
        Phone.slalom();
        Phone.leave(Phone.KEY5);
        total += (80000 - player.time) / 192;
        assertEquals(total, player.score);
        pastResults();

        // one player: no podium; the final results, then the overall table with the new entry
        assertEquals(8, GameCanvas.sessionPhase);
        // Beating defaultScore(0, 9) is what makes the total place in the overall table checked
        // below.
        assertTrue(total > GameCanvas.defaultScore(0, 9));
        Phone.leave(Phone.KEY5);
        assertEquals(9, GameCanvas.sessionPhase);
        assertEquals(total, GameCanvas.highScoreData[GameCanvas.newOverallRank]);
        assertEquals(player.name, GameCanvas.highScoreNames[GameCanvas.newOverallRank]);
        Phone.press(Phone.KEY5, "the main menu", () -> GameCanvas.menuTitle == 7 && !(Boolean) Phone.get("inGame"));
        // No record under "ppgcontinue" remains once the tournament is finished.
        assertEquals(null, GameCanvas.loadRecord("ppgcontinue"));
    }
}
