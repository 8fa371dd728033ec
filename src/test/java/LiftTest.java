import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LiftTest {
    @Test
    public void theHoldIsTimedAndTheBetterOfTwoCounts() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.play(12, 3);
        Phone.startPlay();
        Phone.leave(Phone.KEY5);
        Phone.leave(Phone.KEY5);
        // the gauge waits for the start key, then the bar goes up
        Phone.waitFor("the gauge", () -> GameCanvas.liftStage == 3);
        for (int frame = 0; frame < 10; frame++) {
            Phone.turn();
        }
        assertEquals(3, GameCanvas.liftStage);
        Phone.lift(7000);
        ScoreSlot player = GameCanvas.entries[0];
        int held = player.time;
        assertTrue(held > 7000);
        assertEquals((held - 3000) / 96, player.extra);
        assertEquals(GameCanvas.formatTime(held), player.note);

        Phone.leave(Phone.KEY5);
        assertEquals(2, GameCanvas.attemptNumber);
        Phone.leave(Phone.KEY5);
        Phone.lift(0);
        assertTrue(GameCanvas.clockTime < held);
        assertEquals(held, player.time);
        Phone.leave(Phone.KEY5);
        assertEquals(6, GameCanvas.eventState);
        // short of the table's last row: no new entry, and the results lead back to the menu
        assertEquals(-1, GameCanvas.newEventRank);
        Phone.press(Phone.KEY5, "the main menu", () -> !(Boolean) Phone.get("inGame") && GameCanvas.menuTitle == 7);
    }
}
