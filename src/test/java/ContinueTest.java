import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContinueTest {
    static void quit() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(36);
        Phone.press(Phone.SOFT_LEFT, "the main menu", () -> GameCanvas.menuTitle == 7 && !(Boolean) Phone.get("inGame"));
    }

    @Test
    public void aTournamentLeftPartWayGoesOnAndEnds() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.play(11, 0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.startPlay();
        quit();

        // Continue is offered, and resumes at that event and player
        assertNotNull(GameCanvas.loadRecord("ppgcontinue"));
        assertEquals(6, GameCanvas.itemCount);
        assertEquals(38, Phone.label(0));
        Phone.choose(38);
        Phone.waitFor("the briefing", Phone::briefing);
        assertEquals(0, GameCanvas.eventIndex);
        assertEquals(0, GameCanvas.currentEntry);
        assertEquals(3, GameCanvas.entryCount);

        // progress as the game saves it after a step: all four events played, with the scores so far
        String[] names = {"ann", "bob", "cy"};
        int[] scores = {500, 900, 850};
        for (int i = 0; i < 3; i++) {
            GameCanvas.entries[i] = new ScoreSlot(names[i], scores[i], 0, 30000, "30.00");
        }
        GameCanvas.eventIndex = 3;
        GameCanvas.currentEntry = 3;
        GameCanvas.saveRecord("ppgcontinue", GameCanvas.serializeSession());
        quit();
        Phone.choose(38);

        // finishing: the podium, the final results, the overall table, and the record is gone
        Phone.waitFor("the podium", () -> GameCanvas.sessionPhase == 10);
        Phone.waitFor("the podium's three places", () -> GameCanvas.eventState == 7);
        assertEquals("bob", GameCanvas.sortEntries(0)[0].name);
        Phone.leave(Phone.KEY5);
        assertEquals(8, GameCanvas.sessionPhase);
        Phone.leave(Phone.KEY5);
        assertEquals(9, GameCanvas.sessionPhase);
        assertEquals(900, GameCanvas.highScoreData[GameCanvas.newOverallRank]);
        // both players who place have rows, though entered within one millisecond: cy's 850 below 860
        assertEquals("cy", GameCanvas.highScoreNames[6]);
        Phone.press(Phone.KEY5, "the main menu", () -> GameCanvas.menuTitle == 7 && !(Boolean) Phone.get("inGame"));
        assertNull(GameCanvas.loadRecord("ppgcontinue"));
        assertEquals(5, GameCanvas.itemCount);
    }
}
