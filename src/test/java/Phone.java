import java.lang.reflect.Field;

import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Test helper: starts MainMidlet once per test class in MicroEmulator, headless and in-process,
 * and drives it with the key codes that the game reads.
 */
public class Phone {
    public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, SELECT = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with an empty record store and waits for the title's sound question. */
    public static void start() throws Exception {
        // as the start (host/Play.java) does
        EventDispatcher.maxFps = 20;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        waitFor("the sound question", () -> GameCanvas.instance != null && (Boolean) get("dialogOpen"));
    }

    /** From the start: answers the sound question and leaves the title for the main menu. */
    public static void toMainMenu(boolean sound) throws Exception {
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the title", () -> !(Boolean) get("dialogOpen"));
        press(SELECT);
        waitFor("the main menu", () -> !(Boolean) get("bonusFlag") && GameCanvas.menuDepth == 0);
    }

    /** A press and its release, as the phone sends them. */
    public static void press(int key) throws Exception {
        down(key);
        up(key);
    }

    public static void down(int key) throws Exception {
        GameCanvas.instance.keyPressed(key);
        waitFor("the key to be read", () -> GameCanvas.keyBufferCount == 0);
        Thread.sleep(20);
    }

    public static void up(int key) throws Exception {
        GameCanvas.instance.keyReleased(key);
        waitFor("the key to be read", () -> GameCanvas.keyBufferCount == 0);
        Thread.sleep(20);
    }

    /** Presses the digit key 0 to 9. */
    public static void digit(int digit) throws Exception {
        press('0' + digit);
    }

    /** Moves the main menu's cursor to the row whose label is strings[text] and opens it. */
    public static void choose(int text) throws Exception {
        for (int i = 0; i < GameCanvas.itemCount && label(GameCanvas.bonusCount) != text; i++) {
            press(DOWN);
        }
        if (label(GameCanvas.bonusCount) != text) {
            throw new AssertionError("no row " + GameCanvas.strings[text] + " in menu " + GameCanvas.menuRows);
        }
        press(SELECT);
    }

    /** The string index of the label of visible menu row. */
    public static int label(int row) {
        return GameCanvas.menuItems[GameCanvas.visibleItems[row] * 3 + 2];
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, condition, 20000);
    }

    public static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                for (int rep = 0; rep < 3; rep++) { Thread.sleep(700); System.out.println("DUMP " + rep + " frame=" + GameCanvas.frameCount);
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + e.getKey()); for (StackTraceElement x : e.getValue()) System.out.println("   " + x); } }
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    /** A private static field of GameCanvas. */
    public static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
