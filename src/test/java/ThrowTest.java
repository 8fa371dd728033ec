import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThrowTest {
    @Test
    public void threeAttemptsTheBestCountsAndTimeRunsOut() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.play(12, 2);
        Phone.startPlay();
        Phone.leave(Phone.KEY5);
        Phone.leave(Phone.KEY5);
        Phone.hammerThrow(45);
        ScoreSlot player = GameCanvas.entries[0];
        int distance = player.time;
        assertTrue(distance > 1000);
        assertEquals(distance * 250 / 2267, player.extra);
        assertEquals(distance / 100 + "," + (distance % 100 < 10 ? "0" : "") + distance % 100 + GameCanvas.strings[47], player.note);

        // the second attempt: no release within 9 s is a no-throw, and the first throw stands
        Phone.leave(Phone.KEY5);
        assertEquals(2, GameCanvas.attemptNumber);
        long start = System.currentTimeMillis();
        Phone.leave(Phone.KEY5);
        Phone.hammerThrow(0);
        assertTrue(System.currentTimeMillis() - start >= 9000);
        assertEquals(6, GameCanvas.throwPhase);
        assertEquals(distance, player.time);

        Phone.leave(Phone.KEY5);
        Phone.leave(Phone.KEY5);
        // a release past 88 degrees throws at 88, too steep to go far: the first throw stands
        Phone.hammerThrow(120);
        assertEquals(88, GameCanvas.needleAngle >> 8);
        assertEquals(-32, GameCanvas.flightHeight);
        assertEquals(distance, player.time);
        Phone.leave(Phone.KEY5);
        assertEquals(6, GameCanvas.eventState);
        // short of the table's last row: no new entry, and the results lead back to the menu
        assertEquals(-1, GameCanvas.newEventRank);
        Phone.press(Phone.KEY5, "the main menu", () -> !(Boolean) Phone.get("inGame") && GameCanvas.menuTitle == 7);
    }
}
