import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable {

    // Colors
    static final int C_BLACK = 0x000000;

    // Text
    static final int T_QUESTION = 24;

    public static int[] keysHelp = { 6, 56 };
    public static int[] fireKeyCodes = { 21, 20, 53 };
    public static int[] leftKeyCodes = { 21, 22 };
    public static int[] anyKeys = { 53, 21, 20, 22 };
    public static int[] backKeyCodes = { 54, 5 };
    public static int[] confirmKeys = { 21, 53 };

    // [0] sound enabled, [1] language index
    private static byte[] optionBytes;

    public static DataInputStream resourceStream;
    public static int lineHeight = 9;

    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font largeFont = Font.getFont(64, 1, 16);

    private static int selectedIndex2 = -1;

    public static int crcValue;
    public static int frameCounter;

    // PNG/image constants
    public static final byte[] IHDR_CHUNK = "IHDR".getBytes();
    public static final byte[] paletteChunkType = "PLTE".getBytes();
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();

    public static short[][] palettes;

    private static boolean loaded = false;

    public static byte[] decodeBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[9078];
    public static Image[] images = new Image[104];

    private static int clipY = 0;
    private static int screenHeight = 182;

    public static int frameCount;
    public static int[] highScoreData;
    public static String[] highScoreNames;
    public static int selectedIndex = -1;

    /**
     * The table is reloaded only when a different scoreType is asked for. Each of the 10 rows is
     * written as char 20, highScoreData[i + 10], a space, the name, char 21, highScoreData[i].
     */
    public static String formatScores(int scoreType) {
        if (selectedIndex != scoreType)
            loadHighScores(scoreType);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            buf.append('\24');
            buf.append(highScoreData[i + 10]);
            buf.append(' ');
            buf.append(highScoreNames[i]);
            buf.append('\25');
            buf.append(highScoreData[i]);
        }
        return buf.toString();
    }

    public static byte[][] soundData = new byte[1][];
    public static short[][] tileData = new short[6][];
    public static int[][] animationFrames = new int[4][];

    /**
     * Resource "i" is read strictly in this order: 1 byte array, then 6 short arrays, then 4 int
     * arrays. Each array is prefixed by a short length. On an IOException the remaining arrays
     * stay null.
     */
    public static void loadResources() {
        try {
            openResource("i", 0);
            for (int i = 0; i < 1; i++) {
                int size = resourceStream.readShort();
                soundData[i] = new byte[size];
                readBytesFromStream(0, size, soundData[i]);
            }

            for (int i = 0; i < 6; i++) {
                int size = resourceStream.readShort();
                tileData[i] = new short[size];
                for (int j = 0; j < size; j++) {
                    tileData[i][j] = resourceStream.readShort();
                }
            }

            for (int i = 0; i < 4; i++) {
                int size = resourceStream.readShort();
                animationFrames[i] = new int[size];
                for (int j = 0; j < size; j++) {
                    animationFrames[i][j] = resourceStream.readInt();
                }
            }

            closeResourceStream();

        } catch (IOException e) {
        }
    }

    private static boolean[] loadedSounds; // Flags for loaded sound banks
    private static int activeSound; // Active sound index
    private static int playingSound; // Index to sound being played
    private static byte[][] levelData; // MIDI data of the loaded sounds

    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event,
                Object eventData) {
        }
    };

    private static Player currentPlayer;
    private static boolean initialized = false;

    public static void resetSound() {
        currentPlayer = null; // the current sound player
        activeSound = 0;
        playingSound = -1; // Index to sound being played

        loadedSounds = new boolean[3];
        levelData = new byte[4][];
        for (int i = 0; i < loadedSounds.length; i++)
            loadedSounds[i] = false;

        initialized = true;
    }

    /**
     * A bank is read only once. Its entries start at tileData[4][index] and number
     * tileData[3][index]. The bank starts at byte offset animationFrames[2][startIndex] in
     * resource "s".
     */
    public static void playSound(int index) {
        if (!initialized)
            resetSound();

        if (loadedSounds[index])
            return;

        // Otherwise, read the bank's sounds from the resource
        short startIndex = tileData[4][index];
        short count = tileData[3][index];
        int offs = animationFrames[2][startIndex];

        try {
            openResource("s", offs);

            // Keep MIDI entries (type 1), skip the others
            for (int i = startIndex; i < startIndex + count; i++) {
                refreshScreen(3, i);

                byte type = soundData[0][i];
                int len = animationFrames[3][i];

                // Entries are stored back to back, so every non-MIDI entry must still be skipped
                // by its length to reach the next one.
                if (type == 1) {
                    short dataIndex = tileData[5][i];
                    levelData[dataIndex] = new byte[len];
                    readBytesFromStream(0, len, levelData[dataIndex]);
                } else {
                    skipStream(len);
                }
            }

            // This is set only after the whole bank is read, so a failed load is retried on the
            // next call.
            loadedSounds[index] = true;
        } catch (Exception e) {
        }
    }

    public static void stopSoundAt(int index) {
        if (!initialized)
            return;
        stopSoundIfActive(index);
    }

    public static void startPlayback(int i, int loop) {
        stopCurrentSound();
        try {
            currentPlayer = Manager.createPlayer(new ByteArrayInputStream(
                    levelData[i]), "audio/midi");
            currentPlayer.prefetch();
            currentPlayer.addPlayerListener(playerListener);
            currentPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Nothing plays while option byte 0 is 0. Only type 1 entries are started, and any earlier
     * sound is stopped either way.
     */
    public static void triggerSound(int index, int soundId, int volume) {
        if (optionBytes[0] == 0)
            return;
        stopCurrentSound();

        byte type = soundData[0][index];
        if (type == 1) {
            startPlayback(tileData[5][index], volume);
            playingSound = index;
        }
    }

    /**
     * The current sound is stopped only if playingSound lies within this bank, for example start
     * 4, count 3 covers 4..6.
     */
    public static void stopSoundIfActive(int index) {
        if (loadedSounds[index]) {
            short startIndex = tileData[4][index];
            short count = tileData[3][index];
            if (startIndex <= playingSound && startIndex + count > playingSound) {
                stopCurrentSound();
            }
        }
    }

    /**
     * playingSound is −1 when nothing plays. Errors from stop or close are ignored, so the state
     * is always cleared.
     */
    public static void stopCurrentSound() {
        if (playingSound != -1) {
            try {
                currentPlayer.stop();
                currentPlayer.close();
            } catch (Exception e) {
            }
            currentPlayer = null;
            playingSound = -1;
        }
    }

    // Constants
    public static final int MAX_STRINGS = 75;
    public static final int MAX_FLAGS = 60;
    public static final int MAX_KEYS = 20;

    public static String[] languageCodes = { "EN", "DE", "ES", "FR", "IT", "NL",
            "PT" };

    public static String[] strings = new String[MAX_STRINGS]; // Loaded strings

    // Fields
    private static int[] keyBuffer = new int[MAX_KEYS]; // Buffered keys
    public static boolean[] flagTable = new boolean[MAX_FLAGS]; // Flag for pressed keys
    public static boolean[] collectedItems = new boolean[MAX_KEYS]; // True for a press, false for a release
    public static int keyBufferCount = 0; // Number of buffered key events
    public static boolean inputPending; // Set on every key event

    /**
     * Only blocks already loaded, meaning their first string is non-null, are cleared and read
     * again in the new language.
     */
    public static void setLanguage(byte lang) {
        optionBytes[1] = lang;
        for (int i = 0; i < 6; i++)
            if (strings[tileData[0][i]] != null) {
                strings[tileData[0][i]] = null;
                loadStrings(i);
            }
    }

    // Auxiliar method to perform an initial locale detection
    public static void detectLocale() {
        // Note that we will adopt the locale of the phone as the default
        // locale for the game
        String locale = System.getProperty("microedition.locale");

        // Traverse all languages and compare initial two letters of locale
        if (locale != null)
            for (byte i = 0; i < languageCodes.length; i++)
                if (locale.toUpperCase().startsWith(languageCodes[i])) {
                    // Matching is on the upper-cased prefix, so "de-DE" selects index 1.
                    optionBytes[1] = i;
                    return;
                }

        // If no match found for current locale, we fall back to english as the
        // default language
        optionBytes[1] = 0;
    }

    public static void resetHint(int hintType) {
    }

    /**
     * Block i holds strings tileData[0][i] up to tileData[0][i + 1] − 1. Its offset is entry i +
     * language·6, so block 1 in language 2 uses entry 13. A block counts as loaded when its first
     * string is non-null.
     */
    public static void loadStrings(int stringIndex) {
        if (strings[tileData[0][stringIndex]] != null)
            return;

        try {
            // The offset table holds 6 string blocks per language
            openResource("l", animationFrames[0][stringIndex
                    + optionBytes[1] * 6]);

            // Read all strings for current block
            for (int i = tileData[0][stringIndex]; i < tileData[0][stringIndex + 1]; i++)
                strings[i] = resourceStream.readUTF();

            closeResourceStream();
        } catch (Exception e) {
        }
    }

    /**
     * Only the first "%n" is replaced, and exactly two characters are removed. argIndex must
     * therefore be one digit, for example ("A%1B", "x", 1) gives "AxB".
     */
    public static String replaceFormatArg(String formatStr, String value,
            int argIndex) {
        int i = formatStr.indexOf(new StringBuffer("%").append(argIndex)
                .toString());
        if (i == -1)
            return formatStr;
        return new StringBuffer().append(formatStr.substring(0, i)).append(value)
                .append(formatStr.substring(i + 2, formatStr.length()))
                .toString();
    }

    public static void resetKeys() {
        keyBufferCount = 0;
        for (int i = 0; i < MAX_FLAGS; i++)
            flagTable[i] = false;
    }

    /*
     * Key events are not processed here; the key is only buffered and handled
     * later by dispatchKeys in the game thread.
     */
    public void keyPressed(int keyCode) {
        // Only codes 0..59 fit flagTable. Negative codes are dropped without being buffered.
        if (keyCode >= MAX_FLAGS || keyCode < 0)
            return;

        inputPending = true;

        // Buffering key
        if (keyBufferCount >= MAX_KEYS - 1)
            resetKeys();

        keyBuffer[keyBufferCount] = keyCode;
        collectedItems[keyBufferCount] = true;
        keyBufferCount++;
    }

    public void keyReleased(int keyCode) {
        if (keyCode >= MAX_FLAGS || keyCode < 0)
            return;

        inputPending = true;

        // Buffering key
        if (keyBufferCount >= MAX_KEYS - 1)
            resetKeys();

        keyBuffer[keyBufferCount] = keyCode;
        collectedItems[keyBufferCount] = false;
        keyBufferCount++;
    }

    /*
     * Process all key events collected by keyPressed and keyReleased. Presses
     * and releases are forwarded to the menu or to the game handlers,
     * depending on which one is active.
     */
    public void dispatchKeys() {
        // This runs on the game thread. keyPressed and keyReleased may append while this loop
        // reads, and events added after the loop ends are lost when the count is zeroed.
        for (int i = 0; i < keyBufferCount; i++) {
            int k = keyBuffer[i];

            // The release check below passes a release on only when its press was recorded. A
            // release that follows resetKeys is therefore ignored.
            if (collectedItems[i]) // key pressed
            {
                flagTable[k] = true;
                if (!isOver) {
                    handleInput2(k);
                } else {
                    handleKey2(k);
                }
            } else if (flagTable[k]) // key released
            {
                flagTable[k] = false;
                if (!isOver) {
                    processHold(k);
                } else {
                    forwardKey(k);
                }
            }
        }

        // Reset buffer
        keyBufferCount = 0;
    }

    /*
     * Auxiliar method to compare two values.
     */
    public static boolean equalInts(int n1, int n2) {
        return (n1 == n2);
    }

    /*
     * Auxiliar method to check if any of the interested keys was pressed.
     */
    public static boolean anyKeyDown(int keys[]) {
        for (int i = 0; i < keys.length; i++)
            if (flagTable[keys[i]])
                return true;
        return false;
    }

    public static boolean containsInt(int value, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (value == array[i])
                return true;
        }
        return false;
    }

    /**
     * Takes a character code. '7' gives 7, and any non-digit gives −1.
     */
    public static int digitValue(int digit) {
        digit -= '0';
        if (digit < 0 || digit > 9)
            return -1;
        return digit;
    }

    // Graphics object used for painting
    public static Graphics graphics;

    public static MainMidlet mainScreen;
    public static Thread gameThread;
    public static GameCanvas instance;

    // Thread state flags
    private static boolean isDirty = false;
    private static boolean busy;
    private static boolean hasFocus;
    private static boolean isOver;
    private static boolean isWon;
    public static boolean needsRepaint;
    public static boolean exitRequested2;

    public void requestRedraw() {
        busy = false;
        isDirty = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Only a redraw started by requestRedraw draws anything. System repaints that arrive while
     * isDirty is clear draw nothing.
     */
    public void paint(Graphics g) {
        if (!isDirty)
            return;
        isDirty = false;
        graphics = g;
        if (isWon)
            drawSpinner();
        else if (!isOver)
            drawMenu();
        else
            drawCurrentScreen();
        // Setting busy here tells the spinning loops in run and waitForFrame that the frame is
        // finished.
        busy = true;
    }

    /**
     * This does nothing unless a frame has been completed. Otherwise it paints once with isWon set
     * and spins until paint sets busy again.
     */
    public static void waitForFrame() {
        if (!busy)
            return;
        needsRepaint = false;
        isWon = true;
        instance.requestRedraw();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!busy);
        isWon = false;
    }

    public void run() {
        busy = true;
        loadOptions();
        loadResources();
        loadStrings(1);
        loadFrameGroup(2);
        playSound(1);
        initMenu();
        reloadTables();
        hasFocus = false;
        isOver = false;
        isWon = false;
        needsRepaint = false;
        exitRequested2 = true;
        refreshMenuState();
        resetKeys();
        while (gameThread != null) {
            updateFrameTimer();
            dispatchKeys();
            // gameThread is set to null by stopGame2, possibly from another thread. It is checked
            // again after each step that can take time so the loop ends promptly.
            if (gameThread == null)
                return;
            if (isOver) {
                if (!shouldSkipFrame()) {
                    if (gameThread == null)
                        return;
                    stopGame();
                    resetTimer();
                    hasFocus = false;
                    isOver = false;
                    exitRequested2 = true;
                    needsRepaint = false;
                    refreshMenuState();
                    resetKeys();
                }
            } else if (!updateScroll()) {
                if (gameThread == null)
                    return;
                needsRepaint = false;
                exitRequested2 = true;
                if (!hasFocus) {
                    clearTexts();
                    resetTimer();
                    pauseGame();
                }
                hasFocus = true;
                isOver = true;
                resetKeys();
            }
            if (gameThread == null)
                return;
            if (!needsRepaint) {
                if (gameThread == null)
                    return;
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            } else {
                instance.requestRedraw();
                do {
                    inputPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!busy || inputPending);
                needsRepaint = false;
            }
        }
    }

    public static void refreshScreen(int hintType, int index) {
        updateFrameTimer();
        maybeRefresh(hintType, index);
        exitRequested2 = true;
    }

    /**
     * If isOver is set, pauseGame2 clears it and rebuilds the menu.
     */
    public void hideNotify() {
        exitRequested2 = true;
        if (isOver) {
            pauseGame2();
        }
    }

    public void showNotify() {
        exitRequested2 = true;
        needsRepaint = true;
    }

    /**
     * Setting gameThread to null ends the run loop at its next check. The sound is stopped and the
     * options saved.
     */
    public static void stopGame2() {
        gameThread = null;
        stopCurrentSound();
        saveOptions();
    }

    public static void updateCurrentScreen() {
        mainScreen.exitApp();
    }

    public static void pauseGame2() {
        isOver = false;
        exitRequested2 = true;
        refreshMenuState();
    }

    public static int absValue(int value) {
        return value >= 0 ? value : -value;
    }

    public static Random random;

    public static int randomAbs() {
        if (random == null)
            random = new Random();
        return absValue(random.nextInt());
    }

    public static int[] sinTable;
    public static int[] cosTable;
    public static int[] angleOffsets;

    public static void initTrig() {
        // The tables are built only once; later calls return at once.
        if (sinTable != null)
            return;
        sinTable = new int[360];
        cosTable = new int[360];
        // Cosine in 1 degree steps by recurrence, 2^30 fixed point
        long ak = 1073741824L;
        // ak and ak1 hold cos 0 and cos 1 degree scaled by 2^30, and the multiplier is 2·cos(1°)
        // at the same scale. Each step computes cos((n+1)°) = 2·cos(1°)·cos(n°) − cos((n−1)°).
        long ak1 = 1073578287L;
        // Shifting right by 14 turns 2^30 scaling into 16.16 fixed point, so cosTable[0] = 2^30 >>
        // 14 = 65536, which is 1.0.
        cosTable[0] = (int) (ak >> 14);
        cosTable[1] = (int) (ak1 >> 14);
        for (int i = 2; i < 90; i++) {
            long ak2 = ((ak1 * 2147156574L) >> 30) - ak;
            ak = ak1;
            ak1 = ak2;
            cosTable[i] = (int) (ak1 >> 14);
        }
        cosTable[90] = 0;

        // The quadrant 91..179 mirrors the first one, using cos(90+i) = −cos(90−i).
        for (int i = 89; i > 0; i--)
            cosTable[i + 90] = -cosTable[90 - i];
        cosTable[180] = -65536;
        // The lower half uses cos(180+i) = cos(180−i), so entries 181..359 copy entries 179..1.
        for (int i = 179; i > 0; i--)
            cosTable[i + 180] = cosTable[180 - i];
        // The entry for angle i is cos(i − 90), which is sin(i), so sinTable[90] = 65536.
        for (int i = 359; i >= 0; i--)
            sinTable[i] = cosTable[(i + 270) % 360];
    }

    /**
     * Newton iteration toward the square root of value·256, which is 16·sqrt(value). The loop
     * stops once two successive estimates differ by less than 256. value << 8 overflows for inputs
     * of 2^23 and up.
     */
    public static int integerSqrt(int value) {
        int error = 256, ir = value, i;
        do {
            // This guard keeps the next division from dividing by zero when an estimate reaches 0.
            if (ir == 0)
                ir = 1;
            i = (ir + ((value << 8) / ir)) >> 1;
            if ((ir - i < error) && (i - ir < error))
                break;
            ir = i;
        } while (true);

        return i;
    }

    /**
     * A black triangle is drawn first, then a red one shifted 1 right and 1 up, so the black shows
     * as a shadow.
     */
    public static void drawScrollArrows(boolean up, boolean down) {
        graphics.setColor(0);
        int y = 182 - fontHeight(0) - 1
                + (fontHeight(256) >> 1);
        int h = fontHeight(256) >> 1;
        int x = 176 >> 1;
        int w = h;
        if (up)
            fillTriangle(graphics, x - w, y - 1, x, y - h - 1, x + w, y - 1);
        if (down)
            fillTriangle(graphics, x - w, y + 1, x, y + h + 1, x + w, y + 1);
        graphics.setColor(0xff0000);
        x++;
        y--;
        if (up)
            fillTriangle(graphics, x - w, y - 1, x, y - h - 1, x + w, y - 1);
        if (down)
            fillTriangle(graphics, x - w, y + 1, x, y + h + 1, x + w, y + 1);
    }

    /**
     * Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT. The labels sit in the bottom corners of the
     * 176×182 area. −1 leaves a side empty.
     */
    public static void drawSoftKeys(int leftKeyText, int rightKeyText) {
        if (leftKeyText != -1)
            drawOutlinedText(graphics, 0, strings[leftKeyText], C_BLACK,
                    0xFFFFFF, 0 + 2, 182 - fontHeight(0)
                            - 1, 20);
        if (rightKeyText != -1)
            drawOutlinedText(graphics, 0, strings[rightKeyText], C_BLACK,
                    0xFFFFFF, 176 - 2, 182 - fontHeight(0)
                            - 1, 24);
    }

    /**
     * The outline colour is drawn at the four one-pixel offsets before the text colour goes on
     * top. Reversing the order would cover the text.
     */
    public static void drawOutlinedText(Graphics g, int textIndex,
            String text, int outlineColor, int textColor, int x, int y,
            int alignment) {
        g.setColor(outlineColor);
        drawTextWithFont(g, textIndex, text, x + 1, y, alignment);
        drawTextWithFont(g, textIndex, text, x - 1, y, alignment);
        drawTextWithFont(g, textIndex, text, x, y + 1, alignment);
        drawTextWithFont(g, textIndex, text, x, y - 1, alignment);
        g.setColor(textColor);
        drawTextWithFont(g, textIndex, text, x, y, alignment);
    }

    private static boolean exitRequested;
    private static boolean bonusFlag;
    private static boolean dialogOpen;
    private static boolean quitFlag;
    private static boolean exitFlag;
    public static int animTimer;
    public static String dialogText;

    public static int[] menuItems;
    public static int[] lifeCounts;
    public static int[] ammoCounts;

    public static int menuDepth;
    public static int bonusCount;
    public static int itemCount;
    public static int menuMode;
    public static int menuRows;
    public static int scrollOffset;
    public static String currentText;
    public static int[] visibleItems;
    public static int pendingFocus;
    public static int pendingSelect;
    public static int optionIndex;
    public static int visibleRows;
    public static int cursorX;
    public static int maxOption;
    public static int[] levelSizes;
    public static String[] labelTexts;

    private static int layoutOffset;
    public static final int[] menuLayout;
    public static int gameState;
    public static int levelNumber;
    public static int scoreValue;
    public static int livesLeft;
    public static int gameTimer;
    public static int[] levelTable;
    public static int stageNumber;
    public static int stageTimer;
    public static int posX;
    public static int posY;
    public static int targetPos;
    public static final int[] stepTable;
    public static int stepIndex;
    public static int elapsedTime;
    public static int frameDelay;

    public static void drawMenu() {
        setClipRect(graphics, 0, 0, 176, 182);
        // cursorX takes the y of the selected row, the first row y plus (bonusCount −
        // scrollOffset) rows of fontHeight + 1.
        if (menuMode == 0) {
            cursorX = fontHeight(256) * 5 + 37 + (bonusCount - scrollOffset)
                    * (fontHeight(256) + 1);
        } else {
            cursorX = -1;
        }
        if (dialogOpen) {
            cursorX = -1;
            drawMenuBackground();
            graphics.setColor(16748288);
            drawTextWithFont(graphics, 256, dialogText, 88, 91, 33);
            drawSoftKeys(22, 23);
            return;
        }
        if (bonusFlag) {
            drawTitleScreen();
            drawSoftKeys(73, -1);
            return;
        }
        drawMenuBackground();
        int y = fontHeight(256) * 5 + 37;
        graphics.setColor(16748288);
        drawTextWithFont(graphics, 256, strings[menuRows], 88,
                fontHeight(256) * 3 + 37, 17);
        int leftKey = -1;
        int spareKey = -1;
        boolean up = false;
        boolean down = false;
        int rightKey;
        if (menuDepth > 0) {
            rightKey = 26;
        } else if (hasFocus) {
            rightKey = 29;
        } else {
            rightKey = 28;
        }
        switch (menuMode) {
        case 0:
            for (int row = scrollOffset; row < itemCount
                    && row - scrollOffset < visibleRows; row++) {
                // Each menu item takes 3 ints: the packed info, a disabled flag and a string
                // index.
                int base = visibleItems[row] * 3;
                int info = menuItems[base];
                // High half: option slot, low half: item type
                int optionSlot = info >> 16;
                int itemType = info & 0xFFFF;
                int disabled = menuItems[base + 1];
                int textIndex = menuItems[base + 2];
                String text = strings[textIndex];
                int color = 16748288;
                // Type 4 items show strings[30] when their option byte is 1 and strings[31]
                // otherwise.
                if (itemType == 4) {
                    String prefix = new StringBuffer().append(text)
                            .append(" : ").toString();
                    if (optionBytes[optionSlot] == 1) {
                        text = new StringBuffer().append(prefix)
                                .append(strings[30]).toString();
                    } else {
                        text = new StringBuffer().append(prefix)
                                .append(strings[31]).toString();
                    }
                }
                if (itemType == 6) {
                    String prefix = new StringBuffer().append(text)
                            .append(" : ").toString();
                    text = new StringBuffer()
                            .append(prefix)
                            .append(formatOptionValue(visibleItems[row],
                                    optionBytes[optionSlot])).toString();
                }
                // A disabled row keeps the grey colour even when selected, and it sets no left
                // soft key.
                if (disabled == 1) {
                    color = 5592405;
                } else if (row == bonusCount) {
                    color = 16768768;
                    if (itemType == 4) {
                        leftKey = 27;
                    } else {
                        leftKey = 25;
                    }
                }
                graphics.setColor(color);
                drawTextWithFont(graphics, 256, text, 88, y, 17);
                y += fontHeight(256) + 1;
            }
            if (scrollOffset > 0) {
                up = true;
            }
            if (scrollOffset < itemCount - visibleRows) {
                down = true;
            }
            drawScrollArrows(up, down);
            drawSoftKeys(leftKey, rightKey);
            break;
        case 1: {
            String text = currentText;
            graphics.setColor(16748288);
            drawTextLines(graphics, 256, fontHeight(256) * 2,
                    fontHeight(256) * 5 + 37, optionIndex);
            if (optionIndex > 0) {
                up = true;
            }
            if (optionIndex < maxOption) {
                down = true;
            }
            drawScrollArrows(up, down);
            drawSoftKeys(leftKey, rightKey);
            break;
        }
        case 2:
            drawPage(lifeCounts[menuDepth]);
            break;
        default:
            break;
        }
    }

    public static void initMenu() {
        loadGlyphTable(256);

        clearPending();
        bonusFlag = true;
        pendingFocus = -1;
        pendingSelect = -1;
        cursorX = -1;
        dialogOpen = false;
    }

    public static void refreshMenuState() {
        if (bonusFlag) {
            loadFrameGroup(5);
            loadStrings(4);
            // In the bonusFlag branch, option byte 0 is always forced to 0.
            optionBytes[0] = 0; // sound off
            checkDialogTrigger(8);
        } else {
            // This is the space left between the first row and the bottom margin of four font
            // heights. With a height of 10 it gives (182 − 40 − 87) / 10 = 5 rows.
            visibleRows = (182 - fontHeight(256) * 4 - (fontHeight(256) * 5 + 37))
                    / fontHeight(256);
            exitRequested = false;

            resetMenuDepth();
            if (hasFocus) {
                if (pendingSelect != -1) {
                    pushMenu(pendingSelect);
                    pendingSelect = -1;
                } else
                    pushMenu(2);
            } else {
                loadStrings(0);
                if (!exitFlag) {
                    resetState();
                    exitFlag = true;
                }

                pushMenu(0);
                if (pendingFocus != -1) {
                    pushMenu(pendingFocus);
                    pendingFocus = -1;
                }
            }
        }
    }

    public static void clearTexts() {
        resetHint(0);
        currentText = dialogText = null;
    }

    public static boolean updateScroll() {
        if (bonusFlag) {
            if (!quitFlag && !dialogOpen) {
                startSession();
                quitFlag = true;
            }

            needsRepaint = true;
            return true;
        }

        // Returning false makes run switch over: it clears texts and calls pauseGame when hasFocus
        // is clear.
        if (exitRequested)
            return false;

        // Keep the selected row inside the visible rows
        while (scrollOffset > bonusCount)
            scrollOffset--;
        // For example, with 5 visible rows, selection 7 and offset 0, the offset ends at 3.
        while (scrollOffset + visibleRows <= bonusCount)
            scrollOffset++;

        needsRepaint = true;
        return true;
    }

    /**
     * The dialog opens only for items whose high half is 1. Returning false means the action waits
     * for confirmation, and animTimer keeps the item index for it.
     */
    public static boolean checkDialogTrigger(int itemIndex) {
        int type = menuItems[itemIndex * 3] >> 16;
        if (!dialogOpen && type == 1) {
            dialogOpen = true;
            animTimer = itemIndex;
            dialogText = replaceFormatArg(strings[T_QUESTION],
                    strings[menuItems[itemIndex * 3 + 2]], 1);
            return false;
        }
        return true;
    }

}
