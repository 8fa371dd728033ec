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
    }

    /** From the start: answers the sound question and leaves the title for the main menu. */
    public static void toMainMenu(boolean sound) throws Exception {
        press(sound ? SOFT_LEFT : SOFT_RIGHT, "the title", () -> !(Boolean) get("dialogOpen"));
        press(SELECT, "the main menu", () -> !(Boolean) get("onTitleScreen") && GameCanvas.menuDepth == 0);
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
            if (item == 13) {
                press(KEY5, "the briefing", Phone::briefing);
            } else {
                press(KEY5);
            }
        }
    }

    /** The first event's briefing, once play has taken over from the menus. */
    public static boolean briefing() throws Exception {
        return GameCanvas.sessionPhase == 6 && GameCanvas.eventState == 1 && (Boolean) get("inGame");
    }

    /** On the name entry's start line: begins play and waits for the first event's briefing. */
    public static void startPlay() throws Exception {
        press(KEY5, "the briefing", Phone::briefing);
    }

    /**
     * Codes that the game reads nowhere: SETTLED is set by hand as a mark that resetKeys clears,
     * and a release of TURN, never pressed, is dropped by dispatchKeys without effect.
     */
    static final int SETTLED = 58, TURN = 59;

    /**
     * A press and its release, as the phone sends them, once the screen takes keys: the game
     * drops the keys that arrive while it changes screens (resetKeys). Returns whether the game
     * read the press with no resetKeys after it; if not, it may have been dropped.
     */
    public static boolean press(int key) throws Exception {
        settle();
        boolean read = down(key);
        turn();
        up(key);
        return read;
    }

    /**
     * A press that leads to a new state: where the game may have dropped it in a transition of
     * its own and the state did not follow, it is pressed again, as a player would.
     */
    public static void press(int key, String what, Condition next) throws Exception {
        boolean[] read = {press(key)};
        waitFor(what, () -> {
            if (!read[0] && !next.holds()) {
                settle();
                if (!next.holds()) {
                    read[0] = press(key);
                }
            }
            return next.holds();
        });
    }

    /**
     * A press that leaves a screen of play (sessionPhase, eventState, or play itself) for the
     * next, which the test then checks; pressed again where the game dropped it in a transition
     * of its own.
     */
    public static void leave(int key) throws Exception {
        String screen = screen();
        press(key, "the screen after " + screen, () -> !screen().equals(screen));
    }

    private static String screen() throws Exception {
        return GameCanvas.sessionPhase + " " + GameCanvas.eventState + " " + get("inGame");
    }

    /** Waits for a turn of the game's loop that resets no keys; after it the screen takes keys. */
    public static void settle() throws Exception {
        waitFor("the screen to take keys", () -> {
            GameCanvas.keyHeld[SETTLED] = true;
            turn();
            return GameCanvas.keyHeld[SETTLED];
        });
    }

    /** Waits until the game's loop reads (or drops) its keys once more. */
    public static void turn() throws Exception {
        up(TURN);
    }

    /**
     * Presses, and waits until the game's loop has read its keys. Returns whether the game holds
     * the key; false where keys were reset meanwhile, so that the press may have been dropped.
     */
    public static boolean down(int key) throws Exception {
        GameCanvas.instance.keyPressed(key);
        waitFor("the press to be read", () -> GameCanvas.keyBufferCount == 0);
        return GameCanvas.keyHeld[key];
    }

    /** Releases, and waits until the game's loop has read its keys. */
    public static void up(int key) throws Exception {
        GameCanvas.instance.keyReleased(key);
        waitFor("the release to be read", () -> GameCanvas.keyBufferCount == 0);
    }

    /** Moves the menu's cursor to the row whose label is strings[text] and opens it. */
    public static void choose(int text) throws Exception {
        for (int i = 0; i < GameCanvas.itemCount && label(GameCanvas.selectedRow) != text; i++) {
            press(DOWN);
        }
        if (label(GameCanvas.selectedRow) != text) {
            throw new AssertionError("no row " + GameCanvas.strings[text] + " in menu " + GameCanvas.menuTitle);
        }
        press(SELECT);
    }

    /** The string index of the label of a visible menu row. */
    public static int label(int row) {
        return GameCanvas.menuItems[GameCanvas.visibleItems[row] * 3 + 2];
    }

    /**
     * Plays the race up to eventState until (5 the finish, 11 the end): 4 and 6 in turn inside the
     * gauge's window.
     */
    public static void sprint(int until) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (GameCanvas.eventState < until) {
            int degrees = GameCanvas.needleAngle >> 8;
            if (GameCanvas.eventState == 4 && GameCanvas.pressAllowed && degrees >= GameCanvas.minAngle + 10 && degrees < GameCanvas.maxAngle - 2) {
                hit(GameCanvas.rightKeyNext ? KEY6 : KEY4);
            }
            Thread.sleep(2);
            check(end);
        }
    }

    /**
     * Plays one throw to its end, with 4 pressed shortly before each top of the gauge,
     * and 6 at about releaseAt degrees once the run-up allows; with releaseAt 0 it runs out of time.
     */
    public static void hammerThrow(int releaseAt) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.eventState != 11) {
            int degrees = GameCanvas.needleAngle >> 8;
            if (GameCanvas.throwPhase == 3 && GameCanvas.markedAngle == -1 && degrees >= 155 && degrees < 178) {
                hit(KEY4);
            }
            if (releaseAt > 0 && GameCanvas.throwPhase == 3 && GameCanvas.runOffset >= 34 && Math.abs(degrees - releaseAt) <= 5) {
                hit(KEY6);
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
        while (GameCanvas.eventState != 11) {
            if (GameCanvas.liftStage == 3 && GameCanvas.balanceRange > 30) {
                hit(KEY5);
            }
            if (GameCanvas.liftStage == 5 && balanceStart == 0) {
                balanceStart = System.currentTimeMillis();
            }
            boolean balancing = GameCanvas.liftStage == 5 && System.currentTimeMillis() - balanceStart < holdMillis;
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
        while (GameCanvas.eventState != 11) {
            boolean steering = GameCanvas.eventState == 4 && GameCanvas.gateIndex < 47;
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

    /** A press and its release at once, in play, where the game's timing leaves no turn to wait. */
    private static void hit(int key) throws Exception {
        down(key);
        up(key);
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
