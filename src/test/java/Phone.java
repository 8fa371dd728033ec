import java.lang.reflect.Field;

import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Test helper: starts MainMidlet in MicroEmulator, headless and in-process (once per test class,
 * each in a JVM of its own), and plays it with the key codes that the game reads.
 */
public class Phone {
    public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, SELECT = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22;
    public static final int KEY4 = 52, KEY5 = 53, KEY6 = 54;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with an empty record store and waits for the title's sound question. */
    public static void start() throws Exception {
        // as the start, host/Play.java, does
        EventDispatcher.maxFps = 20;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        waitFor("the sound question", () -> GameCanvas.instance != null && (Boolean) get("dialogOpen"));
        // the game clears the keys once more before its loop begins
        Thread.sleep(300);
    }

    /** From the start: answers the sound question and leaves the title for the main menu. */
    public static void toMainMenu(boolean sound) throws Exception {
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the title", () -> !(Boolean) get("dialogOpen"));
        press(SELECT);
        waitFor("the main menu", () -> !(Boolean) get("bonusFlag") && GameCanvas.menuDepth == 0);
    }

    /**
     * From the main menu: Play, then item (strings[11] tournament, [12] single event, [13]
     * practice), then for the last two the event (1 to 4); practice starts at once.
     */
    public static void play(int item, int event) throws Exception {
        choose(9);
        choose(item);
        if (item != 11) {
            for (int i = 1; i < event; i++) {
                press(DOWN);
            }
            press(KEY5);
        }
        if (item == 13) {
            waitFor("the briefing", () -> GameCanvas.phase == 6 && GameCanvas.bitB == 1);
        }
    }

    /** On the name entry's start line: begins play and waits for the first event's briefing. */
    public static void startPlay() throws Exception {
        press(KEY5);
        waitFor("the briefing", () -> GameCanvas.phase == 6 && GameCanvas.bitB == 1);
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

    /** Moves the menu's cursor to the row whose label is strings[text] and opens it. */
    public static void choose(int text) throws Exception {
        for (int i = 0; i < GameCanvas.itemCount && label(GameCanvas.bonusCount) != text; i++) {
            press(DOWN);
        }
        if (label(GameCanvas.bonusCount) != text) {
            throw new AssertionError("no row " + GameCanvas.strings[text] + " in menu " + GameCanvas.menuRows);
        }
        press(SELECT);
    }

    /** The string index of the label of a visible menu row. */
    public static int label(int row) {
        return GameCanvas.menuItems[GameCanvas.visibleItems[row] * 3 + 2];
    }

    /** Plays the race to its end: 4 and 6 in turn inside the gauge's window. */
    public static void sprint() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (GameCanvas.bitB != 11) {
            int degrees = GameCanvas.heading >> 8;
            if (GameCanvas.bitB == 4 && GameCanvas.rightPressed && degrees >= GameCanvas.minAngle + 10 && degrees < GameCanvas.maxAngle - 2) {
                press(GameCanvas.leftPressed ? KEY6 : KEY4);
            }
            Thread.sleep(2);
            check(end);
        }
    }

    /**
     * Plays one throw to its end, with 4 pressed shortly before each top of the gauge,
     * and 6 at about 45 degrees once the run-up allows; without a release it runs out of time.
     */
    public static void hammerThrow(boolean release) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.bitB != 11) {
            int degrees = GameCanvas.heading >> 8;
            if (GameCanvas.jumpPhase == 3 && GameCanvas.markedHeading == -1 && degrees >= 155 && degrees < 178) {
                press(KEY4);
            }
            if (release && GameCanvas.jumpPhase == 3 && GameCanvas.runOffset >= 34 && degrees >= 40 && degrees <= 50) {
                press(KEY6);
            }
            Thread.sleep(2);
            check(end);
        }
    }

    /**
     * Plays one lift to its end: 5 stops the gauge at a wide range; then 4 and 6 keep
     * the balance for about holdMillis, after which the keys are let go.
     */
    public static void lift(int holdMillis) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        boolean held4 = false;
        boolean held6 = false;
        long balanceStart = 0;
        while (GameCanvas.bitB != 11) {
            if (GameCanvas.stage == 3 && GameCanvas.balanceRange > 30) {
                press(KEY5);
            }
            if (GameCanvas.stage == 5 && balanceStart == 0) {
                balanceStart = System.currentTimeMillis();
            }
            boolean balancing = GameCanvas.stage == 5 && System.currentTimeMillis() - balanceStart < holdMillis;
            int x = GameCanvas.balanceX >> 9;
            held4 = hold(KEY4, held4, balancing && x > 88);
            held6 = hold(KEY6, held6, balancing && x < 88);
            Thread.sleep(2);
            check(end);
        }
    }

    /** Plays the slalom to its end: 4 and 6 steer to each next gate. */
    public static void slalom() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        boolean held4 = false;
        boolean held6 = false;
        while (GameCanvas.bitB != 11) {
            boolean steering = GameCanvas.bitB == 4 && GameCanvas.gateIndex < 47;
            int x = GameCanvas.skierX >> 9;
            int gate = steering ? GameCanvas.gateX[GameCanvas.gateIndex + 1] : x;
            held4 = hold(KEY4, held4, x > gate + 2);
            held6 = hold(KEY6, held6, x < gate - 2);
            Thread.sleep(2);
            check(end);
        }
        hold(KEY4, held4, false);
        hold(KEY6, held6, false);
    }

    private static boolean hold(int key, boolean held, boolean want) throws Exception {
        if (want && !held) {
            down(key);
        }
        if (!want && held) {
            up(key);
        }
        return want;
    }

    private static void check(long end) {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("the event did not end");
        }
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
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
