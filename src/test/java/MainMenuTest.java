import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void cursorOpenBackAndExit() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        assertEquals(0, GameCanvas.selectedRow);
        Phone.press(Phone.UP);
        assertEquals(4, GameCanvas.selectedRow);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.selectedRow);
        Phone.press('8');
        assertEquals(1, GameCanvas.selectedRow);
        // a disabled row is stepped over
        GameCanvas.menuItems[GameCanvas.visibleItems[2] * 3 + 1] = 1;
        Phone.press(Phone.DOWN);
        assertEquals(3, GameCanvas.selectedRow);
        GameCanvas.menuItems[GameCanvas.visibleItems[2] * 3 + 1] = 0;
        Phone.press(Phone.UP);
        assertEquals(2, GameCanvas.selectedRow);

        // the left soft key, select and 5 open the row; the right soft key goes back to it
        int[] openKeys = {Phone.SOFT_LEFT, Phone.SELECT, Phone.KEY5};
        for (int key : openKeys) {
            Phone.press(key);
            assertEquals(32, GameCanvas.menuTitle);
            assertEquals(1, GameCanvas.menuDepth);
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(7, GameCanvas.menuTitle);
            assertEquals(2, GameCanvas.selectedRow);
        }

        // at the top the right soft key asks whether to exit: No stays, Yes ends the MIDlet
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue((Boolean) Phone.get("dialogOpen"));
        assertEquals(GameCanvas.strings[8] + "?", GameCanvas.dialogText);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.get("dialogOpen"));
        assertEquals(7, GameCanvas.menuTitle);
        assertNotNull(MainMidlet.mainScreen);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.down(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet to end", () -> MainMidlet.mainScreen == null && GameCanvas.gameThread == null);
    }
}
