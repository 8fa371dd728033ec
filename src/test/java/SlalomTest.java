/*
 * Runs the gate course once for one player, then checks the timing, the points, the note and the
 * table row that the time enters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlalomTest {
    @Test
    public void theRunThroughTheGatesIsTimedAndScored() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.play(12, 4);
        Phone.startPlay();
        Phone.leave(Phone.KEY5);
        Phone.leave(Phone.KEY5);
        assertEquals(3, GameCanvas.eventState);
        Phone.slalom();
        assertEquals(47, GameCanvas.gateIndex);
        assertTrue(GameCanvas.speed > 4);
        ScoreSlot player = GameCanvas.entries[0];
        assertTrue(player.time > 10000 && player.time < 80000);
        // Points fall by one for every 192 ms under 80000 ms, e.g. a 32000 ms run gives 48000 /
        // 192 = 250.
        assertEquals((80000 - player.time) / 192, player.extra);
        assertEquals(GameCanvas.formatTime(player.time), player.note);
        Phone.leave(Phone.KEY5);
        assertEquals(6, GameCanvas.eventState);
        Phone.leave(Phone.KEY5);
        assertEquals(7, GameCanvas.eventState);
        // The table keeps the time negated, so a faster run holds the larger value.
        assertEquals(-player.time, GameCanvas.highScoreData[GameCanvas.newEventRank]);
    }
}
