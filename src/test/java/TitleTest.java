/*
 * Answers yes to the sound question, then waits for the title tune and for the caption stage of
 * the title animation, and presses SELECT to reach the top-level main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void yesTurnsSoundOnAndTheTitleTunePlays() throws Exception {
        Phone.start();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, ((byte[]) Phone.get("optionBytes"))[0]);
        Phone.waitFor("the title tune", () -> (Integer) Phone.get("playingSound") == 10);
        // the animation runs on to the captions, the event names
        Phone.waitFor("the captions", () -> GameCanvas.titleState == 10);
        Phone.press(Phone.SELECT, "the main menu", () -> GameCanvas.menuTitle == 7 && GameCanvas.menuDepth == 0);
    }
}
