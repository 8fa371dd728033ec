import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SprintTest {
    @Test
    public void theRaceIsTimedScoredAndEntered() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.play(12, 1);
        Phone.startPlay();
        // the briefing shows the record to beat, the sprint table's best time
        assertEquals(GameCanvas.defaultScore(1, 0), GameCanvas.eventRecord);
        Phone.leave(Phone.KEY5);
        assertEquals(2, GameCanvas.eventState);
        long countdown = System.currentTimeMillis();
        Phone.leave(Phone.KEY5);
        assertEquals(3, GameCanvas.eventState);
        Phone.waitFor("the start", () -> GameCanvas.eventState == 4);
        assertTrue(System.currentTimeMillis() - countdown >= 2900);
        // a wrong key first: the runner stays at the lowest speed
        Phone.waitFor("the gauge", () -> GameCanvas.pressAllowed && !GameCanvas.rightKeyNext);
        Phone.press(Phone.KEY6);
        assertEquals(14, GameCanvas.needleSpeed);
        // the race ends as the finish line meets the runner's front, while the line is on the screen
        Phone.sprint(5);
        assertTrue(GameCanvas.finishLineX >> 8 > 0);
        Phone.waitFor("the finish scene's end", () -> GameCanvas.eventState == 11);

        ScoreSlot player = GameCanvas.entries[0];
        assertTrue(player.time > 20000 && player.time < 60000);
        assertEquals((90000 - player.time) / 228, player.extra);
        assertEquals(GameCanvas.formatTime(player.time), player.note);
        assertEquals(player.note, GameCanvas.resultText.substring(3));
        // the step screen, then the results list, then the sprint table with the new entry
        Phone.leave(Phone.KEY5);
        assertEquals(6, GameCanvas.eventState);
        int row = GameCanvas.newEventRank;
        assertTrue(row >= 0);
        Phone.leave(Phone.KEY5);
        assertEquals(7, GameCanvas.eventState);
        assertEquals(1, GameCanvas.tableCategory);
        assertEquals("playman1", GameCanvas.highScoreNames[row]);
        assertEquals(-player.time, GameCanvas.highScoreData[row]);
        Phone.press(Phone.KEY5, "the main menu", () -> !(Boolean) Phone.get("inGame") && GameCanvas.menuTitle == 7);
    }
}
