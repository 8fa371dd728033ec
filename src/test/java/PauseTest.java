/*
 * Pauses the practice of event 1 with the right soft key and through pauseApp, checks that
 * gameTime stands still while paused, that Options opens from the pause menu and returns to it,
 * and that quitting after a confirmation ends at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    static boolean playing() throws Exception {
        return (Boolean) Phone.get("inGame");
    }

    @Test
    public void pauseResumeOptionsAndQuit() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.play(13, 1);
        Phone.leave(Phone.KEY5);
        Phone.leave(Phone.KEY5);
        Phone.leave(Phone.KEY5);
        Phone.waitFor("the race", () -> GameCanvas.eventState == 4);

        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(playing());
        assertEquals(37, GameCanvas.menuTitle);
        // Over six turns of the loop in the pause menu gameTime must not move.
        int clock = GameCanvas.gameTime;
        for (int frame = 0; frame < 6; frame++) {
            Phone.turn();
        }
        assertEquals(clock, GameCanvas.gameTime);
        Phone.choose(35);
        Phone.waitFor("the race again", () -> playing());
        assertEquals(4, GameCanvas.eventState);

        // the phone pausing the MIDlet
        GameCanvas.ownerMidlet.pauseApp();
        assertFalse(playing());
        assertEquals(37, GameCanvas.menuTitle);
        Phone.choose(32);
        assertEquals(32, GameCanvas.menuTitle);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(37, GameCanvas.menuTitle);

        Phone.choose(36);
        assertTrue((Boolean) Phone.get("dialogOpen"));
        Phone.press(Phone.SOFT_LEFT, "the main menu", () -> !playing() && GameCanvas.menuTitle == 7 && !(Boolean) Phone.get("gameInProgress"));
    }
}
