/*
 * Runs a game of four event modes (codes 1 to 4) on a 176 by 182 canvas from a single game thread.
 * The thread loads packed resources and turns indexed image data into PNG bytes for
 * Image.createImage. It then loops through a clock update, key dispatch, a menu or game update and
 * a repaint. Key events are queued by keyPressed and keyReleased and replayed on the game thread.
 * Menus are table-driven through menuItems and menuTables. A session walks eventList, and each
 * event code has init, update, draw, key and release methods sharing static state through
 * eventState. Options, scores, names and progress persist in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and game loop in one class. Nearly all state and methods are static. The single instance
 * is needed for repaint requests, as the lock that keyPressed, keyReleased and dispatchKeys share,
 * and for the getClass resource lookup in openResource.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Key code sets tested with containsInt or anyKeyDown. Codes 48 to 57 are the Canvas KEY_NUM
     * codes, so 50 and 56 are keypad 2 and 8, 52 and 54 are 4 and 6, and 53 is 5. Each set pairs
     * such a keypad code with another code that the other handlers also check.
     */
    public static int[] menuUpKeys = {1, 50};
    public static int[] menuDownKeys = {6, 56};
    /**
     * Keys that activate the selected menu item with action 1 and confirm an open dialog.
     */
    public static int[] selectKeys = {21, 20, 53};
    public static int[] softKeys = {21, 22};
    /**
     * Any of these leaves the title screen once no dialog is open.
     */
    public static int[] skipTitleKeys = {53, 21, 20, 22};
    public static int[] rightKeys = {54, 5};
    public static int[] leftKeys = {52, 2};
    public static int[] keysUp = {50, 1};
    public static int[] keysDown = {56, 6};
    public static int[] actionKeys = {53, 21};
    public static int[] confirmKeys = {21, 53};
    /**
     * In liftStage 3 any of these starts the lift; keypad 4, 5 and 6 all count.
     */
    public static int[] liftStartKeys = {53, 52, 54};

    /**
     * Two option bytes kept in record store "ropt": index 0 is the sound switch, where 0 mutes
     * triggerSound, and index 1 is the language index into languageCodes, which also picks the set
     * of string blocks.
     */
    private static byte[] optionBytes;

    /**
     * The single open resource stream. openResource closes the previous one first, so only one
     * resource can be read at a time and every loader reads it in sequence.
     */
    public static DataInputStream resourceStream;

    /**
     * Bitmap font table from resource b0: byte 0 is the glyph count and byte 1 the line height.
     * Symbol codes follow, searched from index 38, and each glyph's width is stored from index 2 +
     * glyphCount.
     */
    public static byte[] glyphData;

    // font glyph tables
    public static int glyphCount = 255;
    /**
     * Line height of the bitmap font (id 256). It is replaced by glyphData[1] when the glyph table
     * loads, and it is the unit for most layout margins in the menus and screens.
     */
    public static int fontHeight = 9;
    /**
     * Sized once from the initial glyphCount of 255, giving 256 slots. Later changes to glyphCount
     * do not resize it.
     */
    public static int[] glyphOffsets = new int[glyphCount + 1];

    /**
     * Fonts for ids 0, 1, 2 and 16. In getFont, 0 is FACE_SYSTEM with STYLE_PLAIN, and 64 with 1
     * is FACE_PROPORTIONAL with STYLE_BOLD. The fonts for ids 0 and 16 use identical parameters.
     */
    private static Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    private static Font boldFont = Font.getFont(64, 1, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(64, 1, Font.SIZE_LARGE);
    private static Font textFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    /**
     * selectFont compares these three cache fields and skips setFont when the Graphics, the frame
     * number and the font id all match the last call.
     */
    private static int cachedFontId = -1;

    private static int cachedFontFrame = -1;
    private static Graphics cachedGraphics = null;

    /**
     * CRC-32 lookup table for PNG chunk checksums, built on first use by updateCrc.
     */
    public static int[] crcTable;
    /**
     * Running CRC of the chunk being written. writeChunk resets it to -1 and appends its
     * complement after the chunk data.
     */
    public static int crcValue;
    public static int pngWritePos;
    /**
     * Byte length of the PNG last built by encodePng; decodeImage passes it to createImage.
     */
    public static int pngLength;

    /**
     * PNG chunk type names, written by writeChunk and included in each chunk's CRC.
     */
    public static final byte[] IHDR_CHUNK = "IHDR".getBytes();
    public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();

    /**
     * Palettes from resource "p", one short per colour in RGB565. Entry 0 of each palette is never
     * read and stays 0; encodePng makes palette index 0 transparent.
     */
    public static short[][] palettes;
    private static boolean palettesLoaded = false;
    /**
     * Scratch data for one PNG chunk. Its 4096-byte size sets the 4087-byte cap on stored deflate
     * blocks in encodePng.
     */
    public static byte[] chunkData = new byte[4096];
    /**
     * Holds both the packed image read by decodeImage, placed at the tail, and the PNG that
     * encodePng writes from index 0.
     */
    public static byte[] imageBuffer = new byte[9078];
    /**
     * Decoded image slots. A frame group occupies the consecutive slots given by shortTables[2]
     * and shortTables[1]; an empty slot is null.
     */
    public static Image[] images = new Image[104];

    /**
     * The stored clip rectangle that applyClip restores. It starts as the whole 176 by 182 screen.
     */
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipW = 176;
    private static int clipH = 182;

    /**
     * Incremented on every updateFrameTimer call. It is also part of the selectFont cache key, so
     * fonts are set at least once per frame.
     */
    public static int frameCount;
    /**
     * Smoothed milliseconds since resetTimer. Menus, blinking, the title and text entry run on
     * this clock.
     */
    public static int currentTime;
    /**
     * Play clock. It advances by frameDelta only while inGame is set and the game is not paused,
     * and every event's timing is measured on it.
     */
    public static int gameTime;
    /**
     * Milliseconds currentTime moved in the last update; movement and scrolling scale by it.
     */
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    /**
     * When set, gameTime stops and updateGame returns before running any event.
     */
    public static boolean paused;

    /**
     * Raw milliseconds since clockBase, sampled once per update.
     */
    private static int elapsedMs;
    private static int prevTime;
    private static int timeSampleCount;
    private static int frameTimeAvg;
    /**
     * System time that elapsedMs counts from. It is moved when the clock jumps so that elapsed
     * time stays continuous.
     */
    private static int clockBase;

    private static int[] timeSamples = new int[4];

    /**
     * High-score table of 50 ints in five columns of ten rows: score at 0, rank at 10, points at
     * 20, time in seconds at 30 and entry id at 40, each plus the row number.
     */
    public static int[] highScoreData;

    /**
     * Two string columns of ten rows: the name at the row number and a text at the row number plus
     * 10.
     */
    public static String[] highScoreNames;

    /**
     * Table index cached in highScoreData, or -1 when no table is loaded.
     */
    public static int scoreTableId = -1;

    /**
     * Resource tables from "i". byteTables[0] holds sound entry types. shortTables hold string
     * block starts (0), group image counts (1), group first slots (2), bank counts (3), bank
     * starts (4) and MIDI slots (5).
     */
    public static byte[][] byteTables = new byte[1][];

    public static short[][] shortTables = new short[6][];

    /**
     * intTables hold string block offsets (0), packed image sizes (1), sound bank offsets in "s"
     * (2) and sound entry lengths (3).
     */
    public static int[][] intTables = new int[4][];

    private static boolean[] flags;

    private static int activeSound;
    /**
     * Sound entry index now playing, or -1. stopSoundIfActive matches it against bank ranges.
     */
    private static int playingSound;
    /**
     * MIDI data by slot, filled by loadSoundBank from shortTables[5].
     */
    private static byte[][] midiData;
    /**
     * Listener attached to every player; it ignores all events.
     */
    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String eventType, Object eventData) {
        }
    };

    private static Player currentPlayer;
    /**
     * False until resetSound has allocated the bank flags. stopSoundAt returns early while it is
     * false.
     */
    private static boolean soundReady = false;

    /**
     * Matched against the start of microedition.locale. The matching index goes to optionBytes[1]
     * and chooses which group of six string block offsets loadStrings reads.
     */
    public static String[] languageCodes = new String[]{"EN", "DE", "ES", "FR", "IT", "NL", "PT"};
    public static String[] langNames = new String[]{"English", "German", "Spanish", "French", "Italian", "Dutch", "Portuguese"};
    /**
     * All UI text by id. It is filled block by block by loadStrings and nulled again by
     * releaseStrings.
     */
    public static String[] strings = new String[75];

    /**
     * Queued key codes, with keyIsPress telling a press from a release at the same index. The UI
     * thread fills them and dispatchKeys drains them on the game thread.
     */
    private static int[] keyBuffer = new int[GameCanvas.MAX_KEYS];
    /**
     * Held state per key code 0 to 59, set and cleared by dispatchKeys. Lift and slalom read it
     * each update to steer.
     */
    public static boolean[] keyHeld = new boolean[GameCanvas.MAX_FLAGS];
    public static boolean[] keyIsPress = new boolean[GameCanvas.MAX_KEYS];
    public static int keyBufferCount = 0;
    /**
     * Set by every key event. run's repaint wait keeps yielding until a whole wait passes with no
     * new event.
     */
    public static boolean inputPending;

    /**
     * The Graphics handed to the current paint. Every drawing helper that reads this field is only
     * meaningful while paint runs.
     */
    public static Graphics graphics;

    /**
     * Set by requestRedraw and consumed by paint, so only requested repaints draw anything.
     */
    private static boolean isDirty = false;
    /**
     * True when no frame is being drawn. run and paintSpinnerFrame spin on it after asking for a
     * repaint.
     */
    private static boolean frameDone;

    /**
     * Set once play has been entered and cleared when it ends. While it is set the menus open as
     * the pause menu, and run skips enterGame on resume.
     */
    private static boolean gameInProgress;
    /**
     * Chooses the target of keys, updates and painting: the menu handlers when false, the game
     * handlers when true.
     */
    private static boolean inGame;
    private static boolean drawingSpinner;
    /**
     * Set by update code to ask run for a repaint on this turn; run clears it after the frame is
     * drawn.
     */
    public static boolean needsRepaint;
    /**
     * Set when the whole screen must be repainted, for example after showNotify or a load. Some
     * draw methods fill extra background only when it is set.
     */
    public static boolean fullRedraw;
    public static MainMidlet ownerMidlet;
    public static Thread gameThread;
    public static GameCanvas instance;
    /**
     * Created lazily by randomAbs.
     */
    public static Random random;

    /**
     * Sine and cosine for whole degrees 0 to 359, scaled so 65536 is 1.0. Callers multiply by a
     * radius and shift right 16.
     */
    public static int[] sinTable;
    public static int[] cosTable;

    /**
     * Menu item rows of four: item id, type word, state and text id. The type sits in the low 16
     * bits and a menu, option or confirm id in the high 16. State 0 is selectable, 1 disabled and
     * 2 hidden. For example 65537 is (1 << 16) | 1, a submenu item opening menu 1. buildMenus
     * clears the array after use.
     */
    public static int[] itemTableData = new int[]{
            0, 3, 2, 38, 1, 3, 0, 3, 2, 65537, 0, 32, 3, 327681, 0, 10,
            4, 65538, 0, 33, 5, 196609, 0, 5, 6, 262145, 0, 19, 7, 4, 0, 39,
            8, 65538, 0, 72, 9, 65542, 0, 40, 10, 2, 0, 35, 11, 65539, 0, 36,
            12, 2, 0, 26, 15, 65538, 0, 8, 13, 2, 0, -1, 14, 2, 0, -1};
    /**
     * Menu definitions parsed by loadMenuTable. The six entries define menus 0 to 5 and use 11, 8,
     * 8, 4, 4 and 4 ints, which is exactly the array's 39.
     */
    public static int[] menuTableData = new int[]{
            0, 0, 7, 6, 2, 0, 1, 3, 2, 6, 5, 1, 0, 32, 3, 2, 7, 9, 4, 2,
            0, 37, 3, 2, 10, 2, 11, 3, 1, 5, 1, 4, 1, 19, 65537, 5, 1, 10, 2};

    private static boolean leaveMenu;
    private static boolean onTitleScreen;
    private static boolean dialogOpen;
    private static boolean titleStarted = false;
    private static boolean menusSetUp = false;
    public static int dialogItem;
    public static String dialogText;
    /**
     * Three ints per item (type word, state, text id) for up to 29 items. Item i starts at index i
     * * 3, so menuItems[1] is item 0's state.
     */
    public static int[] menuItems = new int[87];
    /**
     * Parsed menus: [type, title, items or data...]. Type 0 menus pad their item list with -1
     * spare slots.
     */
    public static int[][] menuTables = new int[26][];
    /**
     * Stack of open menu ids for depths 0 to 4, with savedCursors holding the selected row of each
     * deeper level.
     */
    public static int[] menuStack = new int[5];
    public static int[] savedCursors = new int[5];
    public static int menuDepth;
    public static int selectedRow;
    public static int itemCount;
    /**
     * Mode of the top menu: 0 is a selectable list, 1 is scrolling text and 2 is a custom screen
     * chosen by menu id.
     */
    public static int menuMode;
    public static int menuTitle;
    public static int scrollOffset;
    public static String currentText;
    /**
     * Item ids of the rows that the current list menu shows, after hidden items and empty slots
     * are skipped.
     */
    public static int[] visibleItems = new int[8];
    public static int score;
    public static int liftStage;
    public static int lives;
    public static int bonus;
    public static int timer;
    public static int round;
    public static int bestScore;
    public static int totalScore;
    public static int textLineCount;
    /**
     * Anchor of each wrapped line. -65535 marks a two-column line whose right part is in
     * rightColumnTexts.
     */
    public static int[] lineAnchors = new int[100];
    public static String[] textLines = new String[100];
    public static String[] rightColumnTexts = new String[100];
    private static int tickCount;

    /**
     * [x, y] offsets of the three sprint body frames from the runner position. drawSprint reaches
     * them through bodyFrameMap.
     */
    public static final byte[][] bodyOffsets = new byte[][]{{4, -25}, {4, -25}, {5, -24}};
    /**
     * Maps poseFrame to a body frame. advanceTrack only produces poseFrame 0 to 2, which map to
     * frames 0, 1 and 2.
     */
    public static final byte[] bodyFrameMap = new byte[]{0, 1, 2, 1};
    public static final byte[] dirBytes = new byte[]{0, -2, 0, -5, 0, -2, 0, 0, 0};
    /**
     * Frame values for throwPhase 8. animFrame walks this array and each value selects image 79
     * plus the value; the phase ends when animFrame reaches the length 5.
     */
    public static final byte[] landingFrames = new byte[]{2, 1, 0, 1, 2};
    /**
     * Three five-int turn records each (image, dx, dy, anchor, duration ms). Anchors 20 and 24 are
     * TOP|LEFT and TOP|RIGHT.
     */
    public static final int[] leftTurnSteps = new int[]{102, -11, -6, 20, 100, 99, 3, -4, 24, 200, 102, -11, -6, 20, 100};
    public static final int[] rightTurnSteps = new int[]{102, -11, -6, 20, 100, 101, -1, -3, 20, 200, 102, -11, -6, 20, 100};
    public static final int[] shapeTable = new int[]{102, 103, 102, 103, 102};

    /**
     * One result slot per player in the session. entryCount is how many, and it is also written as
     * a byte in the saved progress.
     */
    public static ScoreSlot[] entries;
    public static int entryCount = 1;
    /**
     * Index of the entry whose turn it is. It reaches entryCount when every entry has played the
     * current event.
     */
    public static int currentEntry;
    /**
     * Phase of the whole session. Values used: 2 menus set up, 3 left, 5 name entry, 6 playing, 7
     * event choice, 8 standings, 9 overall table and 10 podium.
     */
    public static byte sessionPhase;
    /**
     * Step within the current event. For example 1 is the briefing, 3 the countdown, 4 play, 11
     * the result confirmation and 6 to 8 the result screens.
     */
    public static byte eventState;
    public static int frameStartTime;
    /**
     * 1 plays all four events with saved progress, 2 plays a single event with names, and 3 plays
     * a single event with one placeholder entry.
     */
    public static byte sessionMode;
    /**
     * Event codes to play in order, with eventIndex pointing at the current one. eventIndex is -1
     * before the first.
     */
    public static byte[] eventList;
    public static byte eventIndex = -1;
    /**
     * Multi-tap state for name entry: the digit key last tapped and when. A second tap of that key
     * within a second cycles the last character.
     */
    public static int lastTapKey;
    public static int lastTapTime;
    /**
     * Category of the score list: 0 is the overall table and 1 to 4 are the event tables.
     * tableScroll is the first of the seven rows shown and stays within 0 to 3.
     */
    public static byte tableCategory = 0;
    public static byte tableScroll = 0;
    public static byte titleState = 1;
    public static int lastKeyMask = 0x0;
    /**
     * 176 << 16, the right screen edge in 16.16 fixed point; title state 1 slides image 67 in from
     * here.
     */
    public static int titleX = 11534336;
    public static int titleY;
    /**
     * 182 << 16 in 16.16 fixed point; title state 10 overwrites it with a caption x.
     */
    public static int captionX = 11927552;
    public static int captionY;
    /**
     * 9 << 16, a first speed of 9 pixels per frame for the title slide.
     */
    public static int titleSpeed = 589824;
    public static int titleStateTime;
    /**
     * Set when play starts so that the next draw fills the backdrop once; the draw method then
     * clears it.
     */
    public static boolean backdropPending;
    /**
     * Clock or distance text shown in the event display. It becomes the entry's note or resultText
     * when an attempt ends.
     */
    public static String timeText;
    /**
     * Attempt counter for the multi-attempt events: 1 to 3 for the throw and 1 to 2 for the lift.
     * Sprint and slalom set it to -1.
     */
    public static byte attemptNumber;
    public static int eventStateTime;
    public static int clockStartTime;
    public static boolean pressMissed;
    /**
     * Points for the attempt just finished, stored through setResult.
     */
    public static int attemptPoints;
    public static int posX;
    public static int posY;
    public static byte direction;
    public static int speed;
    public static byte moveState;
    public static int moveFrame;
    public static int targetX;
    public static int targetY;
    public static int distance;
    public static int lapCount;
    public static int raceTime;
    public static byte countdownStep;
    public static String resultText;

    /**
     * Items added by setUpGameMenus, for example 393217, which is (6 << 16) | 1 and opens menu 6.
     * Item 22's 589825 is (9 << 16) | 1 and opens screen 9, and items 24 to 28 open help menus 11
     * to 15.
     */
    public static int[] playItemTable = new int[]{
            16, 393217, 0, 9, 17, 3, 0, 11, 18, 3, 0, 12, 19, 3, 0, 13,
            20, 1, 0, -1, 21, 1, 0, -1, 22, 589825, 0, 10, 23, 655361, 0, 19,
            24, 720897, 0, 20, 25, 786433, 0, 50, 26, 851969, 0, 51, 27, 917505, 0, 52,
            28, 983041, 0, 53};

    /**
     * Menu 6 of type 0 with title 7 and three items, 17, 18 and 19, with no spare slots.
     */
    public static int[] playMenuTable = new int[]{6, 0, 7, 3, 0, 17, 18, 19};

    /**
     * A type 2 menu keeps only type and title. menuMode 2 then makes drawScreen and
     * screenKeyPressed dispatch on the menu id: 7 name entry, 8 event choice and 9 score list.
     */
    public static int[] nameMenuTable = new int[]{7, 2, 14, 0, 0};

    public static int[] eventMenuTable = new int[]{8, 2, 14, 0, 0};

    public static int[] highScoreMenuTable = new int[]{9, 2, 10, 0, 0};

    /**
     * Help menu 10: five items, 24 to 28, each opening one of the text menus below.
     */
    public static int[] helpMenuTable = new int[]{10, 0, 19, 5, 0, 24, 25, 26, 27, 28};

    /**
     * Type 1 text menus. The last word holds the string id in its high half and source 1 in its
     * low half; 2818049 is (43 << 16) | 1, which shows strings[43].
     */
    public static int[] generalHelpTable = new int[]{11, 1, 20, 65537};

    public static int[] sprintHelpTable = new int[]{12, 1, 50, 2818049};

    public static int[] throwHelpTable = new int[]{13, 1, 51, 2883585};

    public static int[] liftHelpTable = new int[]{14, 1, 52, 2949121};

    public static int[] slalomHelpTable = new int[]{15, 1, 53, 3014657};

    /**
     * currentTime of the last loading spinner frame. It limits maybeDrawSpinner to one frame every
     * 200 ms.
     */
    public static int lastRefreshTime = 0;

    /**
     * One colour per spinner dot, from the leading dot to the trailing one.
     */
    public static final int[] spinnerColors = new int[]{4608172, 7303055, 9408351, 12558143, 14663455};
    /**
     * Event picked on screen 8, 0 to 3. It selects event code eventChoice + 1 and the images and
     * strings shown for it.
     */
    public static int eventChoice;
    /**
     * When set, updateGame returns false on its next call, which stops play and returns to the
     * menus.
     */
    public static boolean quitRequested;
    /**
     * True while a saved or already running session is resumed. Per-entry results and the current
     * entry are kept instead of reset; finishTurn clears it after the first turn.
     */
    public static boolean continuingSession;
    /**
     * Bytes of record "ppgcontinue", or null when there is no saved progress. Its presence makes
     * menu item 0 visible.
     */
    public static byte[] savedSessionBytes;
    public static String saveName;
    /**
     * String ids for the soft key labels on custom screens, or -1 for none. The screen draw
     * methods set them and drawScreen or drawGame draws them.
     */
    public static int leftSoftKey = -1;
    public static int rightSoftKey = -1;
    /**
     * Ten editable names shown during name entry. The default-name loop in loadPlayerNames fills
     * the slots the saved record does not cover.
     */
    public static String[] playerNames;
    /**
     * Name entry cursor: -2 is the OK row, -1 the player count row, and 0 to entryCount - 1 a name
     * cell.
     */
    public static int nameCursor;
    /**
     * 1 moves the name cursor and 2 edits the name under it.
     */
    public static int nameEditMode;
    public static byte tapCharIndex;
    /**
     * Characters per keypad digit for multi-tap, indexed by digit value. A tap appends the first
     * character and repeated taps cycle through the row.
     */
    public static final char[][] keypadChars = new char[][]{{' ', '0'},
            {'.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>'},
            {'a', 'b', 'c', '2', '\u0084'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'},
            {'m', 'n', 'o', '6', '\u0094'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'},
            {'w', 'x', 'y', 'z', '9'}};
    /**
     * Scroll positions of the three sprint background layers in 8-bit fixed point; advanceTrack
     * moves each at its own rate.
     */
    public static int nearLayerX;
    public static int farLayerX;
    public static int midLayerX;
    public static int bulletCount;
    /**
     * Finish line x in 8-bit fixed point, starting at 16000 << 8 and scrolled left by
     * advanceTrack.
     */
    public static int finishLineX;
    public static int scrollStep;
    public static int trackScrolled;
    /**
     * Sprint speed level 0 to 2. It raises the scroll speed and the runner's target position, and
     * each level up takes a full needle speed.
     */
    public static byte speedLevel;
    public static boolean gameOver;
    public static int runnerScreenX;
    public static int runnerTargetX;
    public static byte legFrame;
    public static byte poseFrame;
    public static int finishTime;
    /**
     * Sprint runner state: 1 before the start, 2 for the first 500 ms after it, 3 running and 4
     * finished.
     */
    public static byte runnerState;
    public static int goDelayStart;
    public static byte levelUpNear;
    /**
     * Screen x of the track markers in 8-bit fixed point; allocated by initSprint.
     */
    public static int[] trackMarkerX;
    /**
     * Current sprint scoring window in whole degrees, 135 to 180 or 315 to 360.
     */
    public static int minAngle;
    public static int maxAngle;
    public static boolean pressMarked;
    public static boolean pressJudged;
    public static boolean rightKeyNext;
    public static boolean pressAllowed;
    public static boolean sweepJudged;
    public static int pipBlinkTime;
    public static boolean pipBlinkOn;
    public static int aaCounter;

    /**
     * Lift balance position in 9-bit fixed point; 45056 is 88 << 9, the screen centre.
     */
    public static int balanceX;
    public static int offBalanceTime;
    public static boolean offBalance;
    public static int flashTime;
    public static boolean flashOn;
    /**
     * Half-width in pixels of the lift's allowed balance zone around x 88. The attempt ends when
     * it reaches 0.
     */
    public static int balanceRange;
    public static int decayTime;

    public static int stepCount;
    public static int drift;
    public static int push;
    public static int driftTime;
    public static int lastKey;

    public static int barOffset;
    public static boolean poseToggle;

    public static boolean showHints;
    public static int barY;
    public static boolean forceRedraw;
    /**
     * Lift pose table of 13 bytes per pose. poseTimes gives each pose's duration in ms, or
     * Short.MAX_VALUE for a pose that waits.
     */
    public static byte[] poseData;
    public static short[] poseTimes;
    /**
     * Outward step in pixels of each of the three lift plates from the previous one.
     */
    public static final int[] plateGaps = new int[]{6, 5, 4};
    public static int flightHeightFixed;
    public static int aeCounter;
    public static byte throwPhase;
    /**
     * Throw distance markers in hundredths relative to the thrower. Marker i starts at (2 + i) *
     * 100 and carries the label 2 + i.
     */
    public static short[] markerOffsets;
    public static int runOffset;

    public static int throwPower;
    public static int pressedKey;
    public static boolean pressHandled;
    public static int phaseStartTime;
    public static int throwStartTime;
    public static byte flightTick;
    public static int flightTime;
    public static int agCounter;
    public static int flightHeight;
    public static int velocityX;
    public static int velocityY;
    public static int gateIndex;
    public static int snowScroll;
    public static int bannerScroll;
    public static int gCounter;

    public static byte skierState;
    /**
     * Slalom gate x in pixels and y in 9-bit fixed point for 48 gates. gatePassed marks gates that
     * were hit.
     */
    public static short[] gateX;

    public static int[] gateY;

    public static boolean[] gatePassed;

    public static int raceStartTime;
    public static int stateTime;
    public static byte animStep;
    public static int skierDrawX;

    public static int skierDrawY;
    public static int gateHitTime;
    public static int skierX;
    public static int steering;

    public static boolean gateReached;
    public static boolean finished;

    /**
     * Reads record 1 of the named store, whose first int is the payload length as written by
     * saveRecord, and returns that many bytes. Returns null when the store does not exist or the
     * record cannot be read. The store is closed either way.
     */
    public static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            data = new byte[stream.readInt()];
            stream.read(data, 0, data.length);
        } catch (Exception e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Writes the data as record 1: a 4-byte length, the data, then zeros up to 2044 data bytes,
     * for 2048 bytes in all. Data longer than 2044 bytes makes the padding size negative; the
     * exception is caught and false returned.
     */
    public static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;

        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(buffer);
            dataOut.writeInt(data.length);
            dataOut.write(data, 0, data.length);
            // pad the record to a fixed size
            dataOut.write(new byte[2044 - data.length], 0, 2044 - data.length);
            byte[] record = buffer.toByteArray();

            // Record ids start at 1, so the first addRecord creates the record that setRecord(1)
            // overwrites on later saves.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
            ok = false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return ok;
    }

    /**
     * Errors such as a missing store are ignored.
     */
    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * On a first run with no stored options, sound starts on and the language comes from the
     * phone's locale. Nothing is written until saveOptions runs.
     */
    public static void loadOptions() {
        optionBytes = loadRecord("ropt");
        if (optionBytes == null) {
            optionBytes = new byte[2];

            for (int i = 0; i < 2; i++) {
                optionBytes[i] = 0;
            }

            optionBytes[0] = 1;
            detectLocale();
        }
    }

    public static void saveOptions() {
        saveRecord("ropt", optionBytes);
    }

    public static void closeResourceStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }

            resourceStream = null;
        }
    }

    /**
     * Opens jar resource "/name" and skips offset bytes, looping because skip may skip fewer than
     * asked. It first gives the loading spinner a chance to draw. Exceptions are swallowed,
     * leaving the previous stream closed.
     */
    public static void openResource(String name, long offset) {
        try {
            updateLoadingScreen(4, (int) offset);
            closeResourceStream();
            DataInputStream stream =
                    new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));

            for (; offset > 0L; offset -= stream.skip(offset)) {
                ;
            }

            resourceStream = stream;
        } catch (Exception e) {
        }
    }

    /**
     * Reads exactly length bytes into buf from offset, looping because read may return fewer.
     */
    public static void readBytesFromStream(int offset, int length, byte[] buf) throws IOException {
        int count;
        for (; length > 0; length -= count) {
            count = resourceStream.read(buf, offset, length);
            offset += count;
        }
    }

    /**
     * Skips exactly count bytes of resourceStream, looping for the same reason.
     */
    public static void skipStream(long count) throws IOException {
        for (; count > 0L; count -= resourceStream.skip(count)) {
        }
    }

    /**
     * Reads size bytes at offset from resource "b<chunkId>", reusing buf when it is large enough.
     * On an IOException the partly filled buffer is still returned.
     */
    private static final byte[] loadByteChunk(int chunkId, int offset, int size, byte[] buf) {
        if (buf == null || buf.length < size) {
            buf = new byte[size];
        }

        try {
            openResource(new StringBuffer("b").append(chunkId).toString(), offset);
            readBytesFromStream(0, size, buf);
            closeResourceStream();
        } catch (IOException e) {
        }

        return buf;
    }

    /**
     * Reads size bytes at offset from resource "b<chunkId>" as size / 2 big-endian shorts, reusing
     * buf when large enough. On failure the partly filled buffer is returned.
     */
    public static short[] loadShortChunk(int chunkId, int offset, int size, short[] buf) {
        if (buf == null || buf.length < size >> 1) {
            buf = new short[size >> 1];
        }

        try {
            openResource(new StringBuffer("b").append(chunkId).toString(), offset);

            for (int i = 0; i < size >> 1; i++) {
                buf[i] = resourceStream.readShort();
            }

            closeResourceStream();
            return buf;
        } catch (Exception e) {
        }

        return buf;
    }

    /**
     * Turns Graphics anchor bits into the shift from the anchor point to the left edge: HCENTER
     * (1) gives half the width, RIGHT (8) the whole width, and anything else 0. For example anchor
     * 17 (TOP|HCENTER) with width 40 gives 20.
     */
    public static int anchorOffsetX(int flags, int value) {
        if ((flags & 1) != 0) {
            return value >> 1;
        } else if ((flags & 8) != 0) {
            return value;
        } else {
            return 0;
        }
    }

    /**
     * Same for the top edge: VCENTER (2) gives half the height and BOTTOM (32) the whole height.
     * For example anchor 33 (BOTTOM|HCENTER) with height 10 gives 10.
     */
    public static int anchorOffsetY(int flags, int value) {
        if ((flags & 2) != 0) {
            return value >> 1;
        } else if ((flags & 32) != 0) {
            return value;
        } else {
            return 0;
        }
    }

    /**
     * Reads 160 bytes at offset 887 of resource b0. That is just past the 767 pose bytes and 120
     * pose-time bytes that initLift reads from the same resource. The index argument is not read.
     */
    public static void loadGlyphTable(int index) {
        try {
            glyphData = loadByteChunk(0, 887, 160, null);
            // Count and height are signed bytes from the table; glyphOffsets keeps its 256 slots
            // whatever the count.
            glyphCount = glyphData[0];
            fontHeight = glyphData[1];
        } catch (Exception e) {
        }

        int offset = 0;

        // running offsets of each glyph, built from the per-glyph widths
        for (int i = 0; i < glyphCount; i++) {
            glyphOffsets[i] = offset;

            // The bound check stops the width lookup at the end of the 160 bytes; later glyphs
            // then share the last offset.
            if (2 + glyphCount + i < glyphData.length) {
                offset += glyphData[2 + glyphCount + i];
            }
        }
    }

    // letters map to 0-25, digits to 26-35, other symbols are looked up in the font table
    public static int glyphIndex(char ch) {
        char lower = Character.toLowerCase(ch);
        if (lower >= 'a' && lower <= 'z') {
            return lower - 'a';
        } else if (lower >= '0' && lower <= '9') {
            return lower - '0' + 26;
        } else {
            // Symbol codes start at glyphData index 38, which is glyph 36, right after the 26
            // letters and 10 digits. Subtracting 2 turns a glyphData index back into a glyph index.
            for (int i = 38; i < glyphData.length - glyphCount; i++) {
                // The cast compares only the low 8 bits of the lower-cased character with the
                // stored code.
                if ((byte) lower == glyphData[i]) {
                    return i - 2;
                }
            }

            // An unknown symbol is drawn as glyph 0, the glyph used for 'a'.
            return 0;
        }
    }

    /**
     * Adds each glyph's width plus a 1-pixel gap, then removes the trailing gap. Characters below
     * 16 add their own value, a space adds 3 and characters 16 to 31 add nothing. For example "ab"
     * with widths 4 and 5 gives 4+1+5+1-1 = 10. fontId is not read.
     */
    public static int bitmapTextWidth(int fontId, String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // characters below 16 add their own value as spacing
            if (ch < 16) {
                width += ch;
            } else if (ch >= ' ') {
                if (ch == ' ') {
                    width += 3;
                } else {
                    width += glyphData[2 + glyphCount + glyphIndex(ch)] + 1;
                }
            }
        }

        return width - 1;
    }



	/**
Draws a text with the bitmap font, glyph by glyph. Characters below 16 move the pen by their value,
a space moves it by 3 pixels and any other character is cut out of image 41 using its width and offset.
@param graphics Graphics object used onto which to draw the text
@param fontid id of the font to be drawn
@param text Text to draw
@param posx position on the X axis used to draw the text
@param posy position on the Y axis used to draw the text
@param anchor Flags used to position the coordinates relative to the text
*/
    public static void drawBitmapText(Graphics graphics, int fontid, String text, int posx, int posy, int anchor)
    {
        // LEFT keeps x, while RIGHT and HCENTER shift x left by the measured width or half of it.
        // Anchor 17 (TOP|HCENTER) takes the HCENTER branch because its LEFT bit is clear.
        if((anchor & Graphics.LEFT) != 0)
            posx = posx;
        else
        if((anchor & Graphics.RIGHT) != 0)
            posx -= bitmapTextWidth(fontid, text);
        else if((anchor & Graphics.HCENTER) != 0)
            posx -= bitmapTextWidth(fontid, text) >> 1;
        // BOTTOM and VCENTER move y up by the bitmap line height or half of it, so glyphs are
        // always drawn from their top-left corner.
        if((anchor & Graphics.TOP) != 0)
            posy = posy;
        else if((anchor & Graphics.BOTTOM) != 0)
            posy -= fontHeight;
        else if((anchor & Graphics.VCENTER) != 0)
            posy -= fontHeight >> 1;
        for(int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if(ch < '\020')
            {
                posx += ch;
            } else
            if(ch >= ' ')
            {
                if(ch == ' ') {
                    posx += 3;
                } else {
                    int k = glyphIndex(ch);
                    // Glyph widths sit in glyphData from index 2 + glyphCount (257 while glyphCount
                    // is 255), and each glyph's x offset in image 41 is in glyphOffsets; anchor 20
                    // is TOP | LEFT.
                    drawSprite(graphics, 41, posx, posy, 20, glyphData[2 + glyphCount + k], fontHeight, glyphOffsets[k], 0);
                    posx += glyphData[2 + glyphCount + k] + 1;
                }
            }
        }

    }

    /**
     * Font id 256 is the bitmap font drawn from image 41, so the Graphics colour does not change
     * its glyphs. Any other id sets a system font and draws with drawString.
     */
    public static void drawTextWithFont(Graphics graphics, int fontid, String text, int posx, int posy, int anchor)
    {
        if(fontid == 256)
            drawBitmapText(graphics, fontid, text, posx, posy, anchor);
        else
        {
            selectFont(graphics, fontid);
            graphics.drawString(text, posx, posy, anchor);
        }
    }

    /**
     * Width of text in the given font: the bitmap measure for id 256, otherwise the system font's
     * stringWidth.
     */
    public static int fontTextWidth(int id, String text)
    {
        if(id == 256)
            return bitmapTextWidth(256, text);
        return fontFor(id).stringWidth(text);
    }

    /**
     * Ids 0, 1, 2 and 16 map to the four system fonts; any other id gives null.
     */
    private static final Font fontFor(int id)
    {
        switch(id)
        {
        case 16: // '\020'
            return textFont;

        case 1: // '\001'
            return boldFont;

        case 2: // '\002'
            return largeFont;

        case 0: // '\0'
            return smallFont;
        }
        return null;
    }

    /**
     * Calls setFont only when the Graphics, the frame number or the font id differs from the
     * previous call.
     */
    private static final void selectFont(Graphics graphics, int id)
    {
        if(cachedGraphics != graphics || cachedFontFrame != frameCount || cachedFontId != id)
        {
            cachedGraphics = graphics;
            cachedFontFrame = frameCount;
            cachedFontId = id;
            graphics.setFont(fontFor(id));
        }
    }

    /**
     * Line height per font id, with 256 giving the bitmap height. Unknown ids give -1.
     */
    public static int fontHeight(int id)
    {
        switch(id)
        {
        case 16: // '\020'
            return textFont.getHeight();

        case 1: // '\001'
            return boldFont.getHeight();

        case 2: // '\002'
            return largeFont.getHeight();

        case 0: // '\0'
            return smallFont.getHeight();
        case 256:
            return fontHeight;
        }
        return -1;
    }

    /**
     * Builds the 256-entry CRC-32 table for the reflected polynomial 0xedb88320, the checksum PNG
     * chunks use.
     */
    public static void buildCrcTable()
    {
        crcTable = new int[256];
        for(int n = 0; n < 256; n++)
        {
            int c = n;
            for(int k = 0; k < 8; k++)
                if((c & 1) != 0)
                    c = 0xedb88320 ^ c >>> 1;
                else
                    c >>>= 1;

            crcTable[n] = c;
        }
    }

    /**
     * Folds len bytes into crcValue with the table. writeChunk starts the value at -1 and writes
     * its complement, as the PNG CRC requires.
     */
    public static void updateCrc(byte buffer[], int len)
    {
        if(crcTable == null)
            buildCrcTable();
        for(int n = 0; n < len; n++)
            crcValue = crcTable[(crcValue ^ buffer[n]) & 0xff] ^ crcValue >>> 8;
    }

    /**
     * Stores value big-endian in chunkData at offset, used for chunk data fields such as the IHDR
     * size and the Adler-32.
     */
    public static void putIntAt(int offset, int value)
    {
        chunkData[offset] = (byte)(value >>> 24);
        chunkData[offset + 1] = (byte)(value >>> 16 & 0xff);
        chunkData[offset + 2] = (byte)(value >>> 8 & 0xff);
        chunkData[offset + 3] = (byte)(value & 0xff);
    }

    /**
     * Appends len bytes to the PNG in imageBuffer at pngWritePos.
     */
    public static void writeBytes(byte buffer[], int len)
    {
        for(int n = 0; n < len; n++)
            imageBuffer[pngWritePos++] = buffer[n];

    }

    /**
     * Appends value big-endian to the PNG, used for chunk lengths and CRCs.
     */
    public static void appendInt(int value)
    {
        imageBuffer[pngWritePos++] = (byte)(value >>> 24);
        imageBuffer[pngWritePos++] = (byte)(value >>> 16);
        imageBuffer[pngWritePos++] = (byte)(value >>> 8);
        imageBuffer[pngWritePos++] = (byte)value;
    }

    /**
     * Emits one PNG chunk from chunkData: length, type, data and a CRC over type plus data. For
     * example IHDR with dataLen 13 appends 4+4+13+4 = 25 bytes.
     */
    public static void writeChunk(byte type[], int dataLen)
    {
        crcValue = -1;
        appendInt(dataLen);
        writeBytes(type, 4);
        writeBytes(chunkData, dataLen);
        updateCrc(type, 4);
        updateCrc(chunkData, dataLen);
        appendInt(~crcValue);
    }

    // Builds a PNG at the start of imageBuffer from the packed image data at the given index.
    public static int encodePng(int index)
        throws Exception
    {
        // pngWritePos is the write cursor into imageBuffer for the whole PNG.
        pngWritePos = 0;
        // The fixed 8-byte PNG signature that starts every file.
        byte header[] = {
            -119, 80, 78, 71, 13, 10, 26, 10
        };
        writeBytes(header, 8);
        // Packed image layout: a 2-byte width, a 2-byte height, one palette index byte, then width
        // × height pixel bytes of palette indexes.
        int width = readUnsignedShort(index);
        index += 2;
        int height = readUnsignedShort(index);
        index += 2;
        putIntAt(0, width);
        putIntAt(4, height);
        // IHDR data after width and height: bit depth 8, colour type 3 (indexed), then
        // compression, filter and interlace all 0.
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(IHDR_CHUNK, 13);
        // The palette byte is signed, so values from 128 up are corrected to 128 to 255.
        int palIdx = imageBuffer[index];
        index++;
        if(palIdx < 0)
            palIdx += 256;
        // Expands RGB565 to 8-bit channels: 5-bit red and blue are shifted left 3 and 6-bit green
        // left 2. For example 0xF800 gives red 248. Entry 0 is skipped, so its three bytes keep
        // what chunkData already held.
        for(int i = 1; i < palettes[palIdx].length; i++)
        {
            short color = palettes[palIdx][i];
            chunkData[i * 3] = (byte)((color >> 11 & 0x1f) << 3);
            chunkData[i * 3 + 1] = (byte)((color >> 5 & 0x3f) << 2);
            chunkData[i * 3 + 2] = (byte)((color & 0x1f) << 3);
        }

        // PLTE holds three bytes per palette entry, entry 0 included.
        writeChunk(PLTE_CHUNK, palettes[palIdx].length * 3);
        // The single tRNS byte is chunkData[0], still the top byte of the width from IHDR, so
        // it is 0 for any width under 2^24 and palette index 0 is fully transparent.
        writeChunk(TRNS_CHUNK, 1);
        // 120 and -38 (0x78 0xDA) are the zlib stream header, written as its own IDAT chunk; PNG
        // decoders join the data of all IDAT chunks.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(IDAT_CHUNK, 2);
        // Adler-32 sums of the uncompressed stream, starting at 1 and 0 as zlib requires.
        int s1 = 1;
        int s2 = 0;
        // Each scanline is a filter-type byte followed by width pixels. For example a 10 by 4
        // image gives 44 bytes, which fit one stored block.
        int len = (width + 1) * height;
        int rawPos = 0;
        do
        {
            int chunkLen = len;
            // Each stored block is capped at 4087 bytes so the 5-byte block header plus data (4092
            // bytes) fits in the 4096-byte chunkData.
            if(chunkLen > 4087)
                chunkLen = 4087;
            len -= chunkLen;
            for(int i = 0; i < chunkLen; i++)
            {
                int value = 0;
                // Position 0 of each scanline is the filter byte, left 0 (no filter), and consumes
                // no pixel from the input.
                if(rawPos % (width + 1) != 0)
                {
                    value = imageBuffer[index];
                    index++;
                }
                rawPos++;
                chunkData[i + 5] = (byte)value;
                if(value < 0)
                    value += 256;
                s1 += value;
                s2 += s1;
                s1 %= 65521;
                s2 %= 65521;
            }

            // Block header byte: 1 sets BFINAL on the last block only. The block type bits stay
            // 00, which means stored, uncompressed.
            if(len == 0)
                chunkData[0] = 1;
            else
                chunkData[0] = 0;
            // LEN little-endian, then NLEN, its ones' complement. For 4087 (0x0FF7) the bytes are
            // F7 0F, then 08 F0.
            chunkData[1] = (byte)(chunkLen & 0xff);
            chunkData[2] = (byte)(chunkLen >>> 8 & 0xff);
            chunkData[3] = (byte)('\uFFFF' - chunkLen & 0xff);
            chunkData[4] = (byte)('\uFFFF' - chunkLen >>> 8 & 0xff);
            writeChunk(IDAT_CHUNK, 5 + chunkLen);
        } while(len > 0);
        // The Adler-32 value is s2 << 16 plus s1, written big-endian as the last IDAT chunk before
        // IEND.
        putIntAt(0, (s2 << 16) + s1);
        writeChunk(IDAT_CHUNK, 4);
        writeChunk(IEND_CHUNK, 0);
        // pngLength receives the PNG length in bytes; the return value is the input position just
        // past the pixels.
        pngLength = pngWritePos;
        return index;
    }

    /**
     * Reads a big-endian unsigned 16-bit value from imageBuffer at pos, correcting each signed
     * byte.
     */
    public static int readUnsignedShort(int pos)
    {
        int bHigh = imageBuffer[pos++];
        int bLow = imageBuffer[pos];
        if(bHigh < 0)
            bHigh += 256;
        if(bLow < 0)
            bLow += 256;
        return (bHigh << 8) + bLow;
    }

    /**
     * Resource "p" holds a palette count byte and, for each palette, a size byte followed by size
     * - 1 shorts. Slot 0 of each palette is not stored.
     */
    public static void loadPalettes()
    {
        // A failed load leaves palettesLoaded false, so the next call tries again.
        if(palettesLoaded)
            return;
        try
        {
            openResource("p", 0L);
            int count = resourceStream.readByte();
            if(count < 0)
                count += 256;
            palettes = new short[count][];
            for(int c = 0; c < count; c++)
            {
                int size = resourceStream.readByte();
                if(size < 0)
                    size += 256;
                palettes[c] = new short[size];
                for(int i = 1; i < size; i++)
                    palettes[c][i] = resourceStream.readShort();

            }

            palettesLoaded = true;
        }
        catch(Exception exception) { }
    }

    public static int getImageHeight(int id)
    {
        return images[id].getHeight();
    }

    public static int getImageWidth(int id)
    {
        return images[id].getWidth();
    }

    /**
     * Decodes every image of the group in order from resource "g<groupId>", which holds the packed
     * images back to back with sizes from intTables[1]. The group counts as loaded when its first
     * slot is filled.
     */
    public static void loadFrameGroup(int groupId)
    {
        // shortTables[1] gives the number of images in the group and shortTables[2] its first image
        // slot.
        short imageCount = shortTables[1][groupId];
        int imageId = shortTables[2][groupId];
        loadPalettes();
        if(images[imageId] != null)
            return;
        try
        {
            openResource(new StringBuffer("g").append(groupId).toString(), 0L);
            for(int i = 0; i < imageCount; i++)
            {
                // Lets the loading spinner draw between images of a long group.
                updateLoadingScreen(2, imageId);
                decodeImage(imageId);
                imageId++;
            }

            closeResourceStream();
        }
        catch(Exception exception) { }
    }

    // Empties the group's image slots, so that loadFrameGroup reads the group again.
    public static void releaseFrameGroup(int groupId)
    {
        // Nulls every slot of the group, so its images can be garbage collected and loadFrameGroup
        // reads them again next time.
        for(int i = 0; i < shortTables[1][groupId]; i++)
            images[shortTables[2][groupId] + i] = null;
    }

    /**
     * Reads intTables[1][imageId] packed bytes into imageBuffer so they end one byte before the
     * end, then builds the PNG from index 0 and decodes it. For example size 1000 starts at 8077.
     * On an exception the slot stays null.
     */
    public static void decodeImage(int imageId)
    {
        try
        {
            int size = intTables[1][imageId];
            int offset = 9078 - size - 1;
            readBytesFromStream(offset, size, imageBuffer);
            encodePng(offset);

            images[imageId] = createImage(imageBuffer, 0, pngLength);
        }
        catch(Exception ex)
        {}
    }

    /**
     * Draws a width by height frame cut from a larger image, whose top-left sits at (frameX,
     * frameY) inside the image. Frames wholly outside the 176 by 182 screen are skipped without
     * touching the clip.
     */
    public static void drawSprite(Graphics graphic, int imageId, int posx, int posy, int anchor, int width, int height, int frameX, int frameY)
    {
        int originX = posx - anchorOffsetX(anchor, width);
        int originY = posy - anchorOffsetY(anchor, height);
        if(originX >= 176 || originY >= 182 || originX + width < 0 || originY + height < 0)
            return;
        // The whole image is drawn shifted by frameX and frameY through a clip the size of
        // the frame, so only that frame shows; the stored clip is restored after.
        intersectClip(graphic, originX, originY, width, height);
        drawImageAt(graphic, imageId, originX - frameX, originY - frameY,0,0);
        applyClip(graphic);
    }

    /**
     * Shifts the position by the image's own size according to the anchor. drawImage then gets
     * anchor 0, which MIDP treats as TOP|LEFT. augment is not read.
     */
    public static void drawImageAt(Graphics graphic, int imageId, int posx, int posy, int anchor, int augment)
    {
        int imgW = getImageWidth(imageId);
        int imgH = getImageHeight(imageId);
        posx -= anchorOffsetX(anchor, imgW);
        posy -= anchorOffsetY(anchor, imgH);
        graphic.drawImage(images[imageId], posx, posy, 0);
    }

    public static Image createImage(byte imgData[], int offset, int length)
    {
        return Image.createImage(imgData, offset, length);
    }

    /**
     * Records the clip so that applyClip can restore it after drawSprite narrows the clip for one
     * frame.
     */
    public static void setClipRect(Graphics graphic, int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        applyClip(graphic);
    }

    private static final void applyClip(Graphics graphic)
    {
        graphic.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Sets the clip to the overlap of the given rectangle and the stored clip, so frames never
     * draw outside the stored clip.
     */
    private static final void intersectClip(Graphics graphic, int x, int y, int width, int height)
    {
        int ax2 = x + width;
        int ay2 = y + height;
        int bx2 = clipX + clipW;
        int by2 = clipY + clipH;

        if(x < clipX) x = clipX;
        if(y < clipY) y = clipY;
        if(ax2 > bx2) ax2 = bx2;
        if(ay2 > by2) ay2 = by2;
        graphic.setClip(x, y, ax2 - x, ay2 - y);
    }

    /**
     * Fills a 1-pixel-high row from the smaller x to the larger, excluding the larger. For example
     * x 10 and x2 4 give fillRect(4, y, 6, 1).
     */
    public static void drawHLine(Graphics g, int x, int y, int x2)
    {
        if(x2 < x)
        {
            int tmp = x;
            x = x2;
            x2 = tmp;
        }
        g.fillRect(x, y, x2 - x, 1);
    }

    /**
     * Sorts the corners by y with three compare-and-swaps, then fills scanlines. One side follows
     * the long edge from corner 1 to corner 3, the other follows 1 to 2 and then 2 to 3. Triangles
     * wholly above 0 or below 182 are skipped.
     */
    public static void fillTriangle(Graphics graphic, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        if(y2 < y1)
        {
            int yTemp = y2;
            y2 = y1;
            y1 = yTemp;
            int xTemp = x2;
            x2 = x1;
            x1 = xTemp;
        }
        if(y3 < y2)
        {
            int yTemp = y3;
            y3 = y2;
            y2 = yTemp;
            int xTemp = x3;
            x3 = x2;
            x2 = xTemp;
        }
        if(y2 < y1)
        {
            int yTemp = y2;
            y2 = y1;
            y1 = yTemp;
            int xTemp = x2;
            x2 = x1;
            x1 = xTemp;
        }
        if(y3 < 0 || y1 > 182)
            return;
        int h1 = y2 - y1;
        int h2 = y3 - y1;
        int h3 = y3 - y2;
        int deltaX1 = 0;
        int deltaX2 = 0;
        int deltaX3 = 0;
        // Edge slopes in 1/256 pixel per row. A zero-height edge keeps slope 0, which avoids
        // dividing by zero.
        if(h1 != 0)
            deltaX1 = (x2 - x1 << 8) / h1;
        if(h2 != 0)
            deltaX2 = (x3 - x1 << 8) / h2;
        if(h3 != 0)
            deltaX3 = (x3 - x2 << 8) / h3;
        int x1d = 0;
        int x2d = 0;
        for(int y = y1; y < y2; y++)
        {
            drawHLine(graphic, x1 + (x1d >> 8), y, x1 + (x2d >> 8));
            x1d += deltaX1;
            x2d += deltaX2;
        }

        // Only the short-edge accumulator restarts; x2d carries on along the long edge from the
        // middle row.
        x1d = 0;
        for(int y = y2; y < y3; y++)
        {
            drawHLine(graphic, x2 + (x1d >> 8), y, x1 + (x2d >> 8));
            x1d += deltaX3;
            x2d += deltaX2;
        }

    }
    /**
     * Restarts every clock at 0 from the current system time and turns the blink on. run calls it
     * when play starts or ends.
     */
    public static void resetTimer()
    {
		frameCount = 0;
		elapsedMs = 0;
		prevTime = 0;
		timeSampleCount = 0;
		clockBase = (int)System.currentTimeMillis();
		frameDelta = 0;
		gameTime = 0;
		currentTime = 0;
		paused = false;

        for(int i = 0; i < 4; i++)
            timeSamples[i] = 0;

        blinkOn = true;
        lastBlinkTime = 0;
    }

    // Smooths the frame time over the last four frames and toggles blinkOn every 300 ms.
    private static final void updateFrameTimer()
    {
		frameCount++;
		prevTime = currentTime;
		elapsedMs = (int)System.currentTimeMillis() - clockBase;
		int drift = elapsedMs - prevTime;
		// A jump of over a second, such as a clock change or a pause, moves clockBase so that
		// elapsedMs comes back to prevTime instead of jumping.
		if(drift < -1000 || drift > 1000)
		{
			clockBase += drift;
			elapsedMs = (int)System.currentTimeMillis() - clockBase;
		}
		for(int i = 0; i < 3; i++)
			timeSamples[i] = timeSamples[i + 1];

		// timeSamples is a four-entry history of elapsed times, newest last.
		timeSamples[3] = elapsedMs;
		if(timeSampleCount < 4)
			timeSampleCount++;
		// For example with four samples 1000, 1050, 1100 and 1160 the average step is (1160 -
		// 1000) / 4 = 40. The first update uses one sample and gets 0.
		frameTimeAvg = (elapsedMs - timeSamples[4 - timeSampleCount]) / timeSampleCount;
		currentTime += frameTimeAvg;
		// Pulls the smoothed time a quarter of the way to the real elapsed time. For example 1040
		// against 1160 becomes 1070.
		currentTime += (elapsedMs - currentTime) >> 2;
		frameDelta = currentTime - prevTime;
		// gameTime grows only while inGame is set and the game is not paused.
		if(inGame && !paused)
			gameTime += frameDelta;
		// Toggles blinkOn every 300 ms of smoothed time.
		if(currentTime - lastBlinkTime > 300)
		{
			blinkOn = !blinkOn;
			lastBlinkTime = currentTime;
		}
    }

    /**
     * Inserts a score into table tabIdx, loading it first if another table is cached, at the first
     * row it strictly beats. Lower rows shift down and row 9 drops out, then ranks are recomputed
     * and the table is saved. Returns the 0-based row, or -1 when no row is beaten.
     */
    public static int addHighScore(int tabIdx, String name, int score, int points, int entryId, String text) {
        if(scoreTableId != tabIdx || highScoreData == null)
            loadHighScores(tabIdx);
        int insertIdx = -1;
        int[] scoreStorage = highScoreData;
        String[] nameStorage = highScoreNames;
        int j = 0;
        while(j < 10) {
            if(score <= scoreStorage[j]) {
                j++;
                continue;
            }
            if(entryId == 0) {
                // Moves all five int columns and both string columns down one row, from row 8 up
                // to j, freeing row j.
                for(int p = 8; p >= j; p--) {
                    for(int i = 0; i < 5; i++)
                        scoreStorage[p + 1 + 10 * i] = scoreStorage[p + 10 * i];

                    for(int i = 0; i < 2; i++)
                        nameStorage[p + 1 + 10 * i] = nameStorage[p + 10 * i];

                }

            } else {
                // A nonzero entryId may hold only one row; rows before j all score at least as high
                // as the new one.
                int oldIdx = -1;
                for(int i = 0; i < 10; i++)
                    if(scoreStorage[i + 40] == entryId)
                        oldIdx = i;

                if(oldIdx == -1) {
                    for(int p = 8; p >= j; p--) {
                        for(int i = 0; i < 5; i++)
                            scoreStorage[p + 1 + 10 * i] = scoreStorage[p + 10 * i];

                        for(int i = 0; i < 2; i++)
                            nameStorage[p + 1 + 10 * i] = nameStorage[p + 10 * i];

                    }
                } else {
                    // the same note already has a better entry
                    if(oldIdx < j)
                        break;
                    // Shifts rows j to oldIdx - 1 down over the old row, so the table keeps ten
                    // rows and one row per entry id. For example oldIdx 5 and j 2 move rows 2, 3
                    // and 4 to 3, 4 and 5.
                    if(oldIdx > j) {
                        for(int p = oldIdx - 1; p >= j; p--) {
                            for(int i = 0; i < 5; i++)
                                scoreStorage[p + 1 + 10 * i] = scoreStorage[p + 10 * i];

                            for(int i = 0; i < 2; i++)
                                nameStorage[p + 1 + 10 * i] = nameStorage[p + 10 * i];

                        }

                    }
                }
            }
            // A null name becomes day/month/two-digit year from the device clock.
            if(name == null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                int year = cal.get(Calendar.YEAR) - 2000;
                name = new StringBuffer().append(cal.get(Calendar.DAY_OF_MONTH)).append('/').append(cal.get(Calendar.MONTH) + 1).append('/').append(year < 10 ? new StringBuffer("0").append(year).toString() : new StringBuffer().append(year).toString()).toString();
            }
            scoreStorage[j] = score;
            // Provisional rank, replaced by the rank pass below.
            scoreStorage[j + 10] = j;
            scoreStorage[j + 20] = points;
            // Seconds since the epoch, cast to int.
            scoreStorage[j + 30] = (int)(System.currentTimeMillis() / 1000L);
            scoreStorage[j + 40] = entryId;
            nameStorage[j] = name;
            nameStorage[j + 10] = text != null?text:"";
            insertIdx = j;
            break;
        }
        if(insertIdx < 0) return -1;
        int previous = -1;
        int rank = 1;
        // Equal scores share the rank of the first of them. For example 900, 900, 800 get ranks 1,
        // 1 and 3.
        for(int i = 0; i < 10; i++)
            if(scoreStorage[i] == previous) {
                scoreStorage[i + 10] = rank;
            } else {
                scoreStorage[i + 10] = i + 1;
                rank = i + 1;
                previous = scoreStorage[i];
            }

        saveHighScores();
        return insertIdx;
    }

    /**
     * Loads table tabIdx from store "420<tabIdx>" into the shared arrays, allocating them on first
     * use. A missing store is filled with defaults and saved, and false is returned. A read error
     * keeps what was read so far and still returns true.
     */
    public static boolean loadHighScores(int tabIdx)
    {
        if(highScoreData == null)
        {
            highScoreData = new int[50];
            highScoreNames = new String[20];
        }
        scoreTableId = tabIdx;

        byte data[] = loadRecord(new StringBuffer("420").append(scoreTableId).toString());
        if(data == null)
        {
            initDefaultScores(tabIdx);
            return false;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for(int i = 0; i < highScoreData.length; i++)
                highScoreData[i] = in.readInt();

            for(int i = 0; i < highScoreNames.length; i++)
                highScoreNames[i] = in.readUTF();

        }
        catch(Exception e) { }
        return true;
    }

    /**
     * Writes the 50 ints and then the 20 strings, the order loadHighScores reads back. Returns
     * false when no table is loaded or writing fails.
     */
    public static boolean saveHighScores()
    {
        if(scoreTableId < 0)
            return false;
        java.io.ByteArrayOutputStream bytes;
        try
        {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < highScoreData.length; i++)
                out.writeInt(highScoreData[i]);

            for(int i = 0; i < highScoreNames.length; i++)
                out.writeUTF(highScoreNames[i]);

        }
        catch(Exception e)
        {
            return false;
        }
        return saveRecord(new StringBuffer("420").append(scoreTableId).toString(), bytes.toByteArray());
    }

    public static void resetAllTables()
    {
        // initDefaultScores changes scoreTableId, so it is restored after all five tables are
        // rewritten.
        int tmp = scoreTableId;
        for(int i = 0; i < 5; i++)
            initDefaultScores(i);

        scoreTableId = tmp;
    }

    /**
     * Fills every row from defaultScore, defaultPoints and defaultScoreName, with ranks 1 to 10
     * and entry id 0, makes tabIdx the cached table and saves it.
     */
    public static void initDefaultScores(int tabIdx) {
        if(highScoreData == null) {
            highScoreData = new int[50];
            highScoreNames = new String[20];
        }
        scoreTableId = tabIdx;
        for(int i = 0; i < 10; i++) {
            highScoreData[i + 10] = i + 1;
            highScoreData[i] = defaultScore(tabIdx, i);
            highScoreData[i + 20] = defaultPoints(tabIdx, i);
            highScoreNames[i] = defaultScoreName(tabIdx, i);
            highScoreData[i + 40] = 0;
            highScoreData[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            highScoreNames[i + 10] = "";
        }

        saveHighScores();
    }

    /**
     * Drops the cached arrays. addHighScore, loadHighScores and initDefaultScores allocate fresh
     * ones when these are null.
     */
    public static void clearScores() {
        highScoreData = null;
        highScoreNames = null;
    }


    // Colors
    static final int C_BLACK = 0x000000;

    // Text
    static final int T_QUESTION = 24;

    /**
     * Builds ten lines for wrapText. Character 20 starts a left-aligned line with rank and name,
     * and character 21 splits it so the score shows right-aligned in a second column. For example
     * the default row 0 of table 0 is char 20, "1 Ace", char 21, "940".
     */
    public static String formatScores(int scoreType) {
        if (scoreTableId != scoreType)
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

    /**
     * Resource "i" holds one byte table, six short tables and four int tables in that order, each
     * preceded by a short element count. Every other loader indexes these tables, so this must run
     * first.
     */
    public static void loadResources() {
        try {
            openResource("i", 0);
            for (int i = 0; i < 1; i++) {
                int size = resourceStream.readShort();
                byteTables[i] = new byte[size];
                readBytesFromStream(0, size, byteTables[i]);
            }

            for (int i = 0; i < 6; i++) {
                int size = resourceStream.readShort();
                shortTables[i] = new short[size];
                for (int j = 0; j < size; j++) {
                    shortTables[i][j] = resourceStream.readShort();
                }
            }

            for (int i = 0; i < 4; i++) {
                int size = resourceStream.readShort();
                intTables[i] = new int[size];
                for (int j = 0; j < size; j++) {
                    intTables[i][j] = resourceStream.readInt();
                }
            }

            closeResourceStream();

        } catch (IOException e) {
        }
    }

    /**
     * Whether each of the three sound banks has been read.
     */
    private static boolean[] bankLoaded;

    /**
     * Clears all bank flags and MIDI slots and marks sound ready. loadSoundBank calls it on first
     * use.
     */
    public static void resetSound() {
        currentPlayer = null; // the current sound player
        activeSound = 0;
        playingSound = -1; // Index to sound being played

        bankLoaded = new boolean[3];
        midiData = new byte[4][];
        for (int i = 0; i < bankLoaded.length; i++)
            bankLoaded[i] = false;

        soundReady = true;
    }

    /**
     * A bank is read only once. Its entries start at shortTables[4][index] and number
     * shortTables[3][index]. The bank starts at byte offset intTables[2][startIndex] in
     * resource "s".
     */
    public static void loadSoundBank(int index) {
        if (!soundReady)
            resetSound();

        if (bankLoaded[index])
            return;

        // Otherwise, read the bank's sounds from the resource
        short startIndex = shortTables[4][index];
        short count = shortTables[3][index];
        int offs = intTables[2][startIndex];

        try {
            openResource("s", offs);

            // Keep MIDI entries (type 1), skip the others
            for (int i = startIndex; i < startIndex + count; i++) {
                // Lets the loading spinner draw between sounds.
                updateLoadingScreen(3, i);

                byte type = byteTables[0][i];
                int len = intTables[3][i];

                // Only type 1 (MIDI) entries are kept, in slot shortTables[5][i]. Other entries
                // are skipped so the stream stays aligned with the next entry.
                if (type == 1) {
                    short dataIndex = shortTables[5][i];
                    midiData[dataIndex] = new byte[len];
                    readBytesFromStream(0, len, midiData[dataIndex]);
                } else {
                    skipStream(len);
                }
            }

            // Reached only when every entry was read, so a failed bank is tried again on its next
            // request.
            bankLoaded[index] = true;
        } catch (Exception e) {
        }
    }

    /**
     * Stops playback if the playing sound belongs to bank index. Before resetSound has run there
     * is nothing to stop.
     */
    public static void stopSoundAt(int index) {
        if (!soundReady)
            return;
        stopSoundIfActive(index);
    }

    /**
     * Creates a MIDI player over midiData[i], prefetches and starts it, after stopping any current
     * sound. loop is not read, so each sound plays once. Failures are swallowed.
     */
    public static void startPlayback(int i, int loop) {
        stopCurrentSound();
        try {
            currentPlayer = Manager.createPlayer(new ByteArrayInputStream(
                    midiData[i]), "audio/midi");
            currentPlayer.prefetch();
            currentPlayer.addPlayerListener(playerListener);
            currentPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Plays sound entry index when sound is on and the entry is MIDI, recording index so bank
     * releases can stop it. soundId and loop are not read.
     */
    public static void triggerSound(int index, int soundId, int loop) {
        if (optionBytes[0] == 0)
            return;
        stopCurrentSound();

        byte type = byteTables[0][index];
        if (type == 1) {
            startPlayback(shortTables[5][index], loop);
            playingSound = index;
        }
    }

    /**
     * Stops the current sound when its index lies in bank index's range, from shortTables[4] for
     * shortTables[3] entries. Callers reach it through stopSoundAt, whose soundReady check
     * guarantees bankLoaded exists.
     */
    public static void stopSoundIfActive(int index) {
        if (bankLoaded[index]) {
            short startIndex = shortTables[4][index];
            short count = shortTables[3][index];
            if (startIndex <= playingSound && startIndex + count > playingSound) {
                stopCurrentSound();
            }
        }
    }

    /**
     * Stops and closes the player, ignoring errors, and marks nothing playing.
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
    /**
     * Key codes 0 to 59 fit keyHeld. The queue holds MAX_KEYS events, but it is reset once 19 are
     * queued.
     */
    public static final int MAX_FLAGS = 60;
    public static final int MAX_KEYS = 20;

    /**
     * Stores the language and reloads each string block that is loaded now, so text on screen
     * changes at once. Unloaded blocks pick up the language when next loaded.
     */
    public static void setLanguage(byte lang) {
        optionBytes[1] = lang;
        for (int i = 0; i < 6; i++)
            if (strings[shortTables[0][i]] != null) {
                // Nulling the first string marks the block unloaded, so loadStrings reads it
                // again.
                strings[shortTables[0][i]] = null;
                loadStrings(i);
            }
    }

    // Picks the first language from the phone's locale
    public static void detectLocale() {
        // Note that we will adopt the locale of the phone as the default
        // locale for the game
        String locale = System.getProperty("microedition.locale");

        // Traverse all languages and compare initial two letters of locale
        if (locale != null)
            for (byte i = 0; i < languageCodes.length; i++)
                if (locale.toUpperCase().startsWith(languageCodes[i])) {
                    // A locale such as "de-DE", upper-cased, starts with "DE" and gives index 1.
                    optionBytes[1] = i;
                    return;
                }

        // If no match found for current locale, we fall back to english as the
        // default language
        optionBytes[1] = 0;
    }

    /**
     * Empties the given string block, so that loadStrings reads it again.
     */
    public static void releaseStrings(int block) {
        // Nulls every string of the block so loadStrings reads it again.
        for (int i = shortTables[0][block]; i < shortTables[0][block + 1]; i++)
            strings[i] = null;
    }

    /**
     * Block i holds strings shortTables[0][i] up to shortTables[0][i + 1] − 1. Its offset is entry
     * i + language·6, so block 1 in language 2 uses entry 13. A block counts as loaded when its
     * first string is non-null.
     */
    public static void loadStrings(int blockIndex) {
        // Needs shortTables[0] to hold a boundary after the block, so block i reads strings up to
        // shortTables[0][i + 1] - 1.
        if (strings[shortTables[0][blockIndex]] != null)
            return;

        try {
            // The offset table holds 6 string blocks per language
            openResource("l", intTables[0][blockIndex
                    + optionBytes[1] * 6]);

            // Read all strings for current block
            for (int i = shortTables[0][blockIndex]; i < shortTables[0][blockIndex + 1]; i++)
                strings[i] = resourceStream.readUTF();

            closeResourceStream();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the first "%n" with value. It skips exactly two characters, so only single-digit
     * indexes work. For example ("Quit %1?", "game", 1) gives "Quit game?". Without the marker the
     * string is returned unchanged.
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

    /**
     * Empties the queue and clears every held flag, so keys held across a screen change must be
     * pressed again.
     */
    public static void resetKeys() {
        keyBufferCount = 0;
        for (int i = 0; i < MAX_FLAGS; i++)
            keyHeld[i] = false;
    }

    /*
     * Key events are not processed here; the key is only buffered and handled
     * later by dispatchKeys in the game thread.
     */
    public synchronized void keyPressed(int keyCode) {
        // Only codes 0..59 fit keyHeld. Negative codes are dropped without being buffered.
        if (keyCode >= MAX_FLAGS || keyCode < 0)
            return;

        // Marks that input arrived, which extends run's repaint wait.
        inputPending = true;

        // Buffering key
        if (keyBufferCount >= MAX_KEYS - 1)
            resetKeys();

        // Presses and releases share the queue in arrival order, so dispatchKeys sees them in the
        // order typed.
        keyBuffer[keyBufferCount] = keyCode;
        keyIsPress[keyBufferCount] = true;
        keyBufferCount++;
    }

    public synchronized void keyReleased(int keyCode) {
        if (keyCode >= MAX_FLAGS || keyCode < 0)
            return;

        inputPending = true;

        // Buffering key
        if (keyBufferCount >= MAX_KEYS - 1)
            resetKeys();

        keyBuffer[keyBufferCount] = keyCode;
        keyIsPress[keyBufferCount] = false;
        keyBufferCount++;
    }

    /*
     * Process all key events collected by keyPressed and keyReleased. Presses
     * and releases are forwarded to the menu or to the game handlers,
     * depending on which one is active.
     */
    public void dispatchKeys() {
        // This runs on the game thread. keyPressed and keyReleased may append while this loop
        // reads; each check of the count holds their lock, and the last one zeroes it, so an event
        // comes in before the last check and is read, or after it and waits for the next turn.
        for (int i = 0; ; i++) {
            synchronized (this) {
                if (i >= keyBufferCount) {
                    // Reset buffer
                    keyBufferCount = 0;
                    break;
                }
            }
            int k = keyBuffer[i];

            // A press marks the key held and is handled. A release counts only when the key is
            // held, so releases whose press was cleared by resetKeys are dropped.
            if (keyIsPress[i]) // key pressed
            {
                keyHeld[k] = true;
                if (!inGame) {
                    menuKeyPressed(k);
                } else {
                    gameKeyPressed(k);
                }
            } else if (keyHeld[k]) // key released
            {
                keyHeld[k] = false;
                if (!inGame) {
                    menuKeyReleased(k);
                } else {
                    gameKeyReleased(k);
                }
            }
        }
    }

    /*
     * Whether the two values are equal.
     */
    public static boolean equalInts(int n1, int n2) {
        // Compares two ints for equality.
        return (n1 == n2);
    }

    /*
     * Whether any of the given keys is held down.
     */
    public static boolean anyKeyDown(int keys[]) {
        for (int i = 0; i < keys.length; i++)
            if (keyHeld[keys[i]])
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
     * Key codes 48 to 57 ('0' to '9') give 0 to 9; any other code gives -1.
     */
    public static int digitValue(int digit) {
        digit -= '0';
        if (digit < 0 || digit > 9)
            return -1;
        return digit;
    }

    /**
     * Marks a frame as pending and asks the platform to paint now. serviceRepaints blocks until
     * pending paints are done.
     */
    public void requestRedraw() {
        frameDone = false;
        isDirty = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws only frames requested through requestRedraw; a platform-initiated paint draws nothing.
     */
    public void paint(Graphics g) {
        if (!isDirty)
            return;
        isDirty = false;
        graphics = g;
        if (drawingSpinner)
            drawSpinner();
        else if (!inGame)
            drawMenu();
        else
            drawGame();
        // Setting frameDone here tells the spinning loops in run and paintSpinnerFrame that the
        // frame is finished.
        frameDone = true;
    }

    /**
     * This does nothing unless a frame has been completed. Otherwise it paints once with
     * drawingSpinner set and spins until paint sets frameDone again.
     */
    public static void paintSpinnerFrame() {
        if (!frameDone)
            return;
        needsRepaint = false;
        drawingSpinner = true;
        instance.requestRedraw();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!frameDone);
        drawingSpinner = false;
    }

    /**
     * Startup order matters: loadOptions sets the language before any loadStrings, and
     * loadResources fills the tables that the string, image and sound loaders index. The first
     * screen is the title, built by refreshMenuState.
     */
    public void run() {
        frameDone = true;
        loadOptions();
        loadResources();
        loadStrings(1);
        loadFrameGroup(2);
        loadSoundBank(1);
        initMenu();
        reloadTables();
        gameInProgress = false;
        inGame = false;
        drawingSpinner = false;
        needsRepaint = false;
        fullRedraw = true;
        refreshMenuState();
        resetKeys();
        // Each turn advances the clock, dispatches keys, updates the menu or game, and repaints if
        // asked. The loop ends when stopGameThread nulls gameThread.
        while (gameThread != null) {
            updateFrameTimer();
            dispatchKeys();
            // gameThread is set to null by stopGameThread, possibly from another thread. It is
            // checked again after each step that can take time so the loop ends promptly.
            if (gameThread == null)
                return;
            if (inGame) {
                // updateGame returning false ends play: the stage and strings are released, the
                // clock is reset, and the menus are rebuilt at the top level.
                if (!updateGame()) {
                    if (gameThread == null)
                        return;
                    stopGame();
                    resetTimer();
                    gameInProgress = false;
                    inGame = false;
                    fullRedraw = true;
                    needsRepaint = false;
                    refreshMenuState();
                    resetKeys();
                }
            } else if (!updateMenu()) {
                if (gameThread == null)
                    return;
                needsRepaint = false;
                fullRedraw = true;
                if (!gameInProgress) {
                    clearTexts();
                    resetTimer();
                    enterGame();
                }
                gameInProgress = true;
                inGame = true;
                resetKeys();
            }
            if (gameThread == null)
                return;
            // With no repaint asked for, the thread only yields before the next turn.
            if (!needsRepaint) {
                if (gameThread == null)
                    return;
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            } else {
                instance.requestRedraw();
                // Waits until paint has finished and no key event arrived during the wait.
                do {
                    inputPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!frameDone || inputPending);
                needsRepaint = false;
            }
        }
    }

    /**
     * Called during blocking loads so the clock keeps moving and the spinner can draw. The two
     * arguments are passed on but not read.
     */
    public static void updateLoadingScreen(int loadKind, int index) {
        updateFrameTimer();
        maybeDrawSpinner(loadKind, index);
        fullRedraw = true;
    }

    /**
     * If inGame is set, openPauseMenu clears it and rebuilds the menu.
     */
    public void hideNotify() {
        fullRedraw = true;
        if (inGame) {
            openPauseMenu();
        }
    }

    /**
     * Asks for a full repaint when the canvas is shown again.
     */
    public void showNotify() {
        fullRedraw = true;
        needsRepaint = true;
    }

    /**
     * Nulling gameThread ends run at its next check. Sound is stopped and options are saved right
     * away.
     */
    public static void stopGameThread() {
        gameThread = null;
        stopCurrentSound();
        saveOptions();
    }

    /**
     * Hands the exit to the midlet that owns this canvas.
     */
    public static void exitMidlet() {
        ownerMidlet.exitApp();
    }

    /**
     * Keeps gameInProgress set, so refreshMenuState opens the pause menu (menu 2) instead of the
     * main menu.
     */
    public static void openPauseMenu() {
        inGame = false;
        fullRedraw = true;
        refreshMenuState();
    }

    public static int absValue(int value) {
        return value >= 0 ? value : -value;
    }

    /**
     * Non-negative random int from a generator created on first use.
     */
    public static int randomAbs() {
        if (random == null)
            random = new Random();
        return absValue(random.nextInt());
    }

    public static void initTrig() {
        if (sinTable != null)
            return;
        sinTable = new int[360];
        cosTable = new int[360];
        // Cosine in 1 degree steps by recurrence, 2^30 fixed point
        long ak = 1073741824L;
        // ak1 is cos 1° × 2^30. The multiplier 2147156574 is 2 cos 1° × 2^30, so each step applies
        // cos((n+1)x) = 2 cos x cos(nx) − cos((n−1)x), and >> 14 rescales to 65536 = 1.0.
        long ak1 = 1073578287L;
        cosTable[0] = (int) (ak >> 14);
        cosTable[1] = (int) (ak1 >> 14);
        for (int i = 2; i < 90; i++) {
            long ak2 = ((ak1 * 2147156574L) >> 30) - ak;
            ak = ak1;
            ak1 = ak2;
            cosTable[i] = (int) (ak1 >> 14);
        }
        // Entry 90 is set exactly to 0 instead of using the recurrence's accumulated value.
        cosTable[90] = 0;

        // Entries 91 to 179 mirror 89 to 1 with the sign flipped, and 181 to 359 mirror 179 to 1.
        for (int i = 89; i > 0; i--)
            cosTable[i + 90] = -cosTable[90 - i];
        cosTable[180] = -65536;
        for (int i = 179; i > 0; i--)
            cosTable[i + 180] = cosTable[180 - i];
        // sin(i) = cos(i − 90), read as index (i + 270) mod 360.
        for (int i = 359; i >= 0; i--)
            sinTable[i] = cosTable[(i + 270) % 360];
    }

    /**
     * Newton iteration for the square root of value << 8, that is 16 × √value. It stops when
     * successive estimates differ by less than 256. For example value 100 gives 178 after one step
     * (the exact root is 160), and 0 gives 0.
     */
    public static int integerSqrt(int value) {
        int error = 256, ir = value, i;
        do {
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
     * Draws up and down arrows centred horizontally on the bottom text line: first in the first
     * colour, then again in 0xff0000 one pixel right and up. The up arrow points up from y, the
     * down arrow down.
     */
    public static void drawScrollArrows(boolean up, boolean down) {
        graphics.setColor(C_BLACK);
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
     * Draws the soft key labels on the bottom line: the left at x 2 with TOP|LEFT (20), the right
     * ending at x 174 with TOP|RIGHT (24). -1 leaves a side empty.
     */
    public static void drawSoftKeys(int leftKeyText, int rightKeyText) {
        if (leftKeyText != -1)
            drawOutlinedText(graphics, 0, strings[leftKeyText], C_BLACK,
                    0xFFFFFF, 2, 182 - fontHeight(0)
                            - 1, 20);
        if (rightKeyText != -1)
            drawOutlinedText(graphics, 0, strings[rightKeyText], C_BLACK,
                    0xFFFFFF, 176 - 2, 182 - fontHeight(0)
                            - 1, 24);
    }

    /**
     * Draws the text four times, offset one pixel in each direction in the outline colour, then
     * once in the text colour on top. The colours only take effect with system fonts.
     */
    public static void drawOutlinedText(Graphics g, int fontId,
            String text, int outlineColor, int textColor, int x, int y,
            int alignment) {
        g.setColor(outlineColor);
        drawTextWithFont(g, fontId, text, x + 1, y, alignment);
        drawTextWithFont(g, fontId, text, x - 1, y, alignment);
        drawTextWithFont(g, fontId, text, x, y + 1, alignment);
        drawTextWithFont(g, fontId, text, x, y - 1, alignment);
        g.setColor(textColor);
        drawTextWithFont(g, fontId, text, x, y, alignment);
    }
    /**
     * Menu to open on top of menu 0, or of the pause menu, the next time refreshMenuState builds
     * the menus; -1 for none. Each is cleared once used.
     */
    public static int pendingSubmenu;
    public static int pendingPauseMenu;
    public static int textScroll;
    /**
     * List rows that fit between the first row and the bottom margin, computed in
     * refreshMenuState.
     */
    public static int visibleRows;
    /**
     * y of the selected row for drawPanel's cursor, or -1 when there is no list cursor.
     */
    public static int selectedRowY;
    /**
     * Largest first line for scrolled text: lines minus lines per page, negative when everything
     * fits.
     */
    public static int maxTextScroll;
    public static int needleSpeed;
    public static int scoreValue;
    public static int clockTime;

    /**
     * Paints the menu layer: a confirmation dialog when one is open, the title screen on startup,
     * otherwise the panel with the current list, text or custom screen.
     */
    public static void drawMenu() {
        setClipRect(graphics, 0, 0, 176, 182);
        // selectedRowY takes the y of the selected row, the first row y plus (selectedRow −
        // scrollOffset) rows of fontHeight + 1.
        if (menuMode == 0) {
            selectedRowY = fontHeight(256) * 5 + 37 + (selectedRow - scrollOffset)
                    * (fontHeight(256) + 1);
        } else {
            selectedRowY = -1;
        }
        // An open dialog replaces the whole menu. Its soft keys are strings 22 and 23, the keys
        // that confirm or cancel.
        if (dialogOpen) {
            selectedRowY = -1;
            drawPanel();
            graphics.setColor(16748288);
            drawTextWithFont(graphics, 256, dialogText, 88, 91, 33);
            drawSoftKeys(22, 23);
            return;
        }
        if (onTitleScreen) {
            drawTitleScreen();
            drawSoftKeys(73, -1);
            return;
        }
        drawPanel();
        int y = fontHeight(256) * 5 + 37;
        graphics.setColor(16748288);
        drawTextWithFont(graphics, 256, strings[menuTitle], 88,
                fontHeight(256) * 3 + 37, 17);
        int leftKey = -1;
        boolean up = false;
        boolean down = false;
        int rightKey;
        // The right soft key label depends on context: 26 when a menu can be popped, else 29 in
        // the pause menu or 28 at the top of the main menu.
        if (menuDepth > 0) {
            rightKey = 26;
        } else if (gameInProgress) {
            rightKey = 29;
        } else {
            rightKey = 28;
        }
        switch (menuMode) {
        case 0:
            for (int row = scrollOffset; row < itemCount
                    && row - scrollOffset < visibleRows; row++) {
                // menuItems row of this visible item: type word, state and text id.
                int base = visibleItems[row] * 3;
                int info = menuItems[base];
                // High half: option slot, low half: item type
                int optionSlot = info >> 16;
                int itemType = info & 0xFFFF;
                int disabled = menuItems[base + 1];
                String text = strings[menuItems[base + 2]];
                int color = 16748288;
                // Toggle items show their label, " : " and strings[30] when the option byte is 1,
                // or strings[31] otherwise.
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
                            .append(getLanguageName(visibleItems[row],
                                    optionBytes[optionSlot])).toString();
                }
                // State 1 rows are drawn in the disabled colour and never get the cursor. The
                // selected row sets the left key label, 27 for toggles and 25 for other items.
                if (disabled == 1) {
                    color = 5592405;
                } else if (row == selectedRow) {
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
            // A down arrow shows while items remain below the visible rows.
            if (scrollOffset < itemCount - visibleRows) {
                down = true;
            }
            drawScrollArrows(up, down);
            drawSoftKeys(leftKey, rightKey);
            break;
        // Text menus draw the wrapped lines from textScroll, two font heights in from the left,
        // with arrows while more lines lie above or below.
        case 1: {
            String text = currentText;
            graphics.setColor(16748288);
            drawTextLines(graphics, 256, fontHeight(256) * 2,
                    fontHeight(256) * 5 + 37, textScroll);
            if (textScroll > 0) {
                up = true;
            }
            if (textScroll < maxTextScroll) {
                down = true;
            }
            drawScrollArrows(up, down);
            drawSoftKeys(leftKey, rightKey);
            break;
        }
        case 2:
            drawScreen(menuStack[menuDepth]);
            break;
        default:
            break;
        }
    }

    /**
     * The glyph table loads first because every later layout measure with the bitmap font reads
     * it. The menus then start on the title screen with no dialog.
     */
    public static void initMenu() {
        loadGlyphTable(256);

        buildMenus();
        onTitleScreen = true;
        pendingSubmenu = -1;
        pendingPauseMenu = -1;
        selectedRowY = -1;
        dialogOpen = false;
    }

    public static void refreshMenuState() {
        if (onTitleScreen) {
            loadFrameGroup(5);
            loadStrings(4);
            // In the onTitleScreen branch, option byte 0 is always forced to 0.
            optionBytes[0] = 0; // sound off
            // Item 8 carries the confirm flag, so this opens the sound question. Confirming runs
            // command 8, which turns sound back on.
            checkDialogTrigger(8);
        } else {
            // For example with a font height of 9: (182 - 36 - 82) / 9 = 7 rows.
            visibleRows = (182 - fontHeight(256) * 4 - (fontHeight(256) * 5 + 37))
                    / fontHeight(256);
            leaveMenu = false;

            // Rebuilding starts from depth -1, so the first pushMenu becomes depth 0 without
            // saving a cursor.
            resetMenuDepth();
            if (gameInProgress) {
                if (pendingPauseMenu != -1) {
                    pushMenu(pendingPauseMenu);
                    pendingPauseMenu = -1;
                } else
                    pushMenu(2);
            } else {
                // Menu text block 0 loads before the game items are added, and setUpGameMenus runs
                // only the first time the main menu is built.
                loadStrings(0);
                if (!menusSetUp) {
                    setUpGameMenus();
                    menusSetUp = true;
                }

                pushMenu(0);
                if (pendingSubmenu != -1) {
                    pushMenu(pendingSubmenu);
                    pendingSubmenu = -1;
                }
            }
        }
    }

    /**
     * Releases string block 0 and drops the texts built from it.
     */
    public static void clearTexts() {
        releaseStrings(0);
        currentText = dialogText = null;
    }

    public static boolean updateMenu() {
        if (onTitleScreen) {
            // The title animation and its music start only once the sound question is answered, so
            // the answer applies to the music.
            if (!titleStarted && !dialogOpen) {
                startTitle();
                titleStarted = true;
            }

            needsRepaint = true;
            return true;
        }

        // Returning false makes run switch over: it clears texts and calls enterGame when
        // gameInProgress is clear.
        if (leaveMenu)
            return false;

        // Keep the selected row inside the visible rows
        while (scrollOffset > selectedRow)
            scrollOffset--;
        // The two loops shift scrollOffset just enough that the selected row lies inside the
        // visible rows.
        while (scrollOffset + visibleRows <= selectedRow)
            scrollOffset++;

        needsRepaint = true;
        return true;
    }

    /**
     * The dialog opens only for items whose high half is 1. Returning false means the action waits
     * for confirmation, and dialogItem keeps the item index for it.
     */
    public static boolean checkDialogTrigger(int itemIndex) {
        int type = menuItems[itemIndex * 3] >> 16;
        if (!dialogOpen && type == 1) {
            dialogOpen = true;
            dialogItem = itemIndex;
            dialogText = replaceFormatArg(strings[T_QUESTION],
                    strings[menuItems[itemIndex * 3 + 2]], 1);
            return false;
        }
        return true;
    }

    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    private static int columnWidth;
    public static int gameStartTime;
    /**
     * Performs action 1 (select), 2 (next) or 3 (previous) on an item according to its type: 1
     * submenu, 2 command, 3 game action, 4 toggle, 6 choice.
     */
    public static void activateItem(int itemId, int action) {
		// low 16 bits hold the item type, high 16 bits the menu or option id
		int type = menuItems[itemId * 3];
		int id = type >> 16;
		type &= 65535;
		// Type 1 items open the menu whose id is in the high half.
		if (type == 1 && action == 1) {
		    pushMenu(id);
		}
		// Toggles flip the option byte between 0 and 1 and save at once. Option 0 is the sound
		// switch, so turning it off stops the current sound.
		if (type == 4 && action == 1) {
		    optionBytes[id] = (byte) (1 - optionBytes[id]);
		    saveOptions();
		    if (id == 0) {
		    	stopCurrentSound();
		    }
		}
		// Choice items cycle with next and previous. Select sends 65536, which applies the shown
		// choice.
		if (type == 6) {
		    byte currentVal = optionBytes[id];
		    if (action == 1) {
		    	applySetting(itemId, 65536);
		    }
		    if (action == 2) {
		    	applySetting(itemId, currentVal + 1);
		    }
		    if (action == 3) {
		    	applySetting(itemId, currentVal - 1);
		    }
		    saveOptions();
		}
		// Confirm-flagged commands and actions first open a dialog and return. The command runs
		// when command 13 activates it again.
		if (type == 2 && action == 1 && checkDialogTrigger(itemId)) {
		    runCommand(itemId);
		}
		if (type == 3 && action == 1 && checkDialogTrigger(itemId)) {
		    runGameAction(itemId);
		}
    }

    /**
     * Command ids are item ids: 10 leaves the menus, 15 exits, 12 goes back, 13 confirms a dialog,
     * 14 cancels it, 4 resets all score tables and 8 turns sound on.
     */
    public static void runCommand(int command) {
		if (command == 10) {
		    leaveMenu = true;
		}
		if (command == 15) {
		    exitMidlet();
		}
		if (command == 12) {
		    popMenu();
		}
		if (command == 13) {
		    // Confirming a dialog activates the item stored in dialogItem.
		    activateItem(dialogItem, 1);
		    // dialogOpen is cleared only after the stored item has run, because checkDialogTrigger
		    // lets a confirm-flagged item through only while a dialog is open.
		    dialogOpen = false;
		}
		if (command == 14) {
		    dialogOpen = false;
		}
		if (command == 4) {
		    resetAllTables();
		}
		if (command == 8) {
		    optionBytes[0] = 1;
		}
    }

    /**
     * Routes a menu key press: an open dialog takes it first, then the title screen, then the
     * current menu mode. Key 22 finally acts as back.
     */
    public static void menuKeyPressed(int keyCode) {
		int value;
		if (dialogOpen) {
		    // Select keys confirm through item 13, and key 22 cancels through item 14.
		    if (containsInt(keyCode, selectKeys)) {
		    	activateItem(13, 1);
		    }
	
		    if (equalInts(keyCode, 22)) {
		    	activateItem(14, 1);
		    }
	
		    return;
		}
		if (onTitleScreen) {
		    // Leaving the title frees its images (group 5) and strings (block 4) before the menus
		    // are built.
		    if (containsInt(keyCode, skipTitleKeys)) {
				onTitleScreen = false;
				releaseFrameGroup(5);
				releaseStrings(4);
				refreshMenuState();
		    }
		    return;
		}
		switch (menuMode) {
		    case 0 :
				value = 0;
				if (containsInt(keyCode, menuUpKeys)) {
				    value = -1;
				}
				if (containsInt(keyCode, menuDownKeys)) {
				    value = 1;
				}
				// skip entries that cannot be selected
				while (value != 0) {
				    // Restarting the blink makes the cursor visible at once after each move.
				    blinkOn = true;
				    lastBlinkTime = currentTime;
				    // Moves the selection with wraparound, repeating until it lands on a state 0
				    // row.
				    selectedRow += value;
				    if (selectedRow < 0) {
				    	selectedRow = itemCount - 1;
				    }
				    if (selectedRow >= itemCount) {
				    	selectedRow = 0;
				    }
				    if (menuItems[visibleItems[selectedRow] * 3 + 1] == 0) {
				    	value = 0;
				    }
				}
				// From here value is the item id of the selected row.
				value = visibleItems[selectedRow];
				// Key 5 counts as next (action 2) and key 2 as previous (action 3). These are the
				// second codes of rightKeys and leftKeys.
				if (containsInt(keyCode, selectKeys) || equalInts(keyCode, 5) || equalInts(keyCode, 2)) {
				    int action = 1;
				    if (containsInt(keyCode, selectKeys)) {
				    	action = 1;
				    } else if (equalInts(keyCode, 5)) {
				    	action = 2;
				    } else if (equalInts(keyCode, 2)) {
				    	action = 3;
				    }
		
				    activateItem(value, action);
				}
				break;
		    // Text menus only scroll, clamped to 0 to maxTextScroll; a negative maxTextScroll
		    // holds it at 0.
		    case 1 :
				if (containsInt(keyCode, menuDownKeys)) {
				    textScroll++;
				}
				if (containsInt(keyCode, menuUpKeys)) {
				    textScroll--;
				}
		
				if (textScroll > maxTextScroll) {
				    textScroll = maxTextScroll;
				}
				if (textScroll < 0) {
				    textScroll = 0;
				}
				break;
		    case 2:
				screenKeyPressed(keyCode, menuStack[menuDepth]);
				
				if ( containsInt(keyCode, menuUpKeys) || containsInt( keyCode, menuDownKeys ) ) {
					blinkOn = true;
					lastBlinkTime = currentTime;
				}
		        // Returns early so that key 22 goes to screenKeyPressed instead of the back
		        // handling below.
		        return;
		    default :
				break;
		}
		if (equalInts(keyCode, 22)) {
		    // Back at the top level exits when gameInProgress is set; otherwise it runs command 15.
		    // Deeper levels pop, so popMenu is never reached at depth 0.
		    if (menuDepth == 0) {
				if (gameInProgress) {
				    activateItem(10, 1);
				} else {
				    activateItem(15, 1);
				}
		    } else {
		    	// Item 12 is the back command, so deeper levels pop one level.
		    	activateItem(12, 1);
		    }
		}
    }

    /**
     * Passes releases to custom screens, except key 22, which the press handler already used.
     */
    public static void menuKeyReleased(int keyCode) {
		if (menuMode == 2) {
		    if (equalInts(keyCode, 22)) {
		    	return;
		    }
	
		    screenKeyReleased(keyCode, menuStack[menuDepth]);
		}
    }




    /**
     * Parses the built-in item and menu tables once and drops them afterwards.
     */
    public static void buildMenus() {
		loadItemTable(itemTableData);
		itemTableData = null;
		loadMenuTable(menuTableData);
		menuTableData = null;
    }

    public static void resetMenuDepth() {
    	menuDepth = -1;
    }

    /**
     * Rebuilds the current menu from its table. A list keeps the items that are set and not
     * hidden. A text menu takes a string (source 1) or a score table (source 2) and wraps it. A
     * custom screen is opened by id.
     */
    public static void loadCurrentMenu() {
		int menuId = menuStack[menuDepth];
		menuMode = menuTables[menuId][0];
		menuTitle = menuTables[menuId][1];
		itemCount = 0;
		scrollOffset = 0;
		if (menuMode == 0) {
		    for (int i = 2; i < menuTables[menuId].length; i++) {
				int item = menuTables[menuId][i];
				if (item != -1 && menuItems[item * 3 + 1] != 2) {
				    visibleItems[itemCount] = item;
				    itemCount++;
			    }
		    }
		}
		else if (menuMode == 1) {
		    // The data word holds the text id in the high half and the source in the low half. For
		    // menu 3 strings[2] follows after a blank line.
		    int source = menuTables[menuId][2];
		    int textId = source >> 16;
		    source &= 65535;
		    switch (source) {
				case 1 :
					currentText =  strings[textId];
					if(menuId == 3){
						currentText= currentText + "\n\n" + strings[2];
					}
					break;
				case 2 :
				    if (textId < 256) {
				    	currentText = formatScores(textId);
				    }
				    break;
				default :
					break;
		    }
		    // Wraps to the panel width minus four font heights, over the height that the list rows
		    // use.
		    wrapText(256, currentText, 176 - fontHeight(256) * 2 - fontHeight(256) * 2,
			    182 - fontHeight(256) * 4 - (fontHeight(256) * 5 + 37));
		    textScroll = 0;
		    // A text menu counts as one item, so itemCount is 1.
		    itemCount++;
		}
		else if (menuMode == 2) {
			openScreen(menuId);
		}
    }

    /**
     * Saves the current level's cursor, then opens menuId one level deeper with the first row
     * selected. menuStack holds five levels, 0 to 4.
     */
    public static void pushMenu(int menuId) {
		if (menuDepth >= 0) {
		    savedCursors[menuDepth] = selectedRow;
		}
		menuDepth++;
		menuStack[menuDepth] = menuId;
		selectedRow = 0;
		loadCurrentMenu();
    }

    /**
     * Returns to the previous level and restores its cursor. updateMenu then scrolls it into view.
     */
    public static void popMenu() {
		menuDepth--;
		selectedRow = savedCursors[menuDepth];
		loadCurrentMenu();
    }
    /**
     * Position of item in the menu's item list, counted from 0, or -1.
     */
    public static int findItemIndex(int menuId, int item) {
		int[] table = menuTables[menuId];
	
		for (int i = 2; i < table.length; i++) {
		    if (table[i] == item) {
		    	return i - 2;
		    }
		}
	
		return -1;
    }
    /**
     * Inserts item before the existing item before, shifting later slots right and dropping the
     * last slot. The menu must end with a spare -1 for nothing to be lost.
     */
    public static void insertItem(int menuId, int item, int before) {
		int index = findItemIndex(menuId, before);
		int[] table = menuTables[menuId];
		for (int i = table.length - 2; i >= index + 2; i--) {
		    table[i + 1] = table[i];
		}
		table[index + 2] = item;
    }
    /**
     * For example menu 0 [0, 1, 3, 2, 6, 5, -1, -1] with item 16 replacing 1 becomes [0, 16, 3, 2,
     * 6, 5, -1, -1].
     */
    public static void replaceItem(int menuId, int item, int replaced) {
		insertItem(menuId, item, replaced);
		removeItem(menuId, replaced);
    }
    /**
     * Removes item by shifting later slots left and filling the last slot with -1.
     */
    public static void removeItem(int menuId, int item) {
		int index = findItemIndex(menuId, item);
		int[] table = menuTables[menuId];
	
		for (int i = 2 + index; i < table.length - 1; i++) {
		    table[i] = table[i + 1];
		}
		table[table.length - 1] = -1;
    }

    /**
     * Sets the three words of item itemId.
     */
    public static void setItem(int itemId, int typeAndId, int state, int textId) {
		menuItems[itemId * 3] = typeAndId;
		menuItems[itemId * 3 + 1] = state;
		menuItems[itemId * 3 + 2] = textId;
    }
    public static void setMenuTable(int menuId, int[] items) {
    	menuTables[menuId] = items;
    }

    /**
     * Source layout: menuId, type, title, then for type 0 a count, a number of spare slots and the
     * count items. The result is [type, title, items..., -1 per spare slot]. Type 1 keeps one extra
     * word. For example, type 0 with count 3 and 2 spares gives a 7-int array and advances the
     * reader by 8.
     */
    public static int readTableEntry(int[] table, int offset) {
		int menuId = table[offset];
		int type = table[offset + 1];
		int len = 2;
		int count = 0;
		if (type == 0) {
		    count = table[offset + 3];
		    len += count + table[offset + 4];
		} else if (type == 1) {
		    len++;
		}
	
		int[] data = new int[len];
		data[0] = type;
		data[1] = table[offset + 2];
		if (type == 0) {
		    for (int i = 2; i < len; i++) {
				if (i - 2 < count) {
				    data[i] = table[offset + 3 + i];
				}
				else{
					data[i] = -1;
				}
		    }
		}
		else if (type == 1) {
		    data[2] = table[offset + 3];
		}
	
		setMenuTable(menuId, data);
		if (type == 0) {
		    // A type 0 source entry spans five header words plus its items. A type 1 entry takes
		    // four words and any other type three.
		    return count + 5;
		}
		return len + 1;
    }
    /**
     * Reads consecutive menu entries until the array ends, each call reporting how many ints it
     * used.
     */
    public static void loadMenuTable(int[] table) {
		int index = 0;
		while (index < table.length) {
		    index += readTableEntry(table, index);
		}
    }

    /**
     * Applies each four-int row as one item.
     */
    public static void loadItemTable(int[] table) {
		for (int i = 0; i < table.length; i += 4) {
		    setItem(table[i], table[i + 1], table[i + 2], table[i + 3]);
		}
    }

    /**
     * Builds the same label drawMenu draws for the selected row, including the option suffix, and
     * returns its width so the cursor bars frame it exactly.
     */
    public static int measureItemLabel(int fontId) {
		int width = 0;
		int base = visibleItems[selectedRow] * 3;
		StringBuffer label = new StringBuffer(strings[menuItems[base + 2]]);
		if ((menuItems[base] & 65535) == 4) {
		    label.append(" : ");
		    label.append((optionBytes[menuItems[base] >> 16] != 0) ? strings[30] : strings[31]);
		    width = fontTextWidth(fontId, label.toString());
		} else if ((menuItems[base] & 65535) == 6) {
		    label.append(" : ");
		    label.append(getLanguageName(visibleItems[selectedRow], optionBytes[menuItems[base] >> 16]));
		    width = fontTextWidth(fontId, label.toString());
		} else {
		    width = fontTextWidth(fontId, label.toString());
		}
	
		return width;
    }

    /**
     * Only item 9 shows a choice value, the language name; any other item gets "".
     */
    public static String getLanguageName(int itemId, int language) {
		String name = "";
		if (itemId == 9) {
		    name = langNames[language];
		}
		return name;
    }

    /**
     * For item 9, next and previous wrap the stored index through 0 to 6, so -1 becomes 6 and 7
     * becomes 0. Select (65536) reloads the loaded strings in that language.
     */
    public static void applySetting(int itemId, int value) {
		if (itemId == 9) {
		    // 65536 confirms the current choice instead of changing it
		    if (value == 65536) {
		    	setLanguage(optionBytes[1]);
		    }
		    else {
				if (value < 0) {
				    value = 6;
				}
			
				if (value >= 7) {
				    value = 0;
				}
			
				optionBytes[1] = (byte) value;
		    }
		}
    }

    /**
     * Breaks text into lines of at most width pixels for drawTextLines, honouring newlines and
     * control characters 20, 21 and 22. It records each line's anchor and counts lines and pages
     * of height / line height lines.
     */
    public static void wrapText(int fontId, String text, int width, int height) {
	    int pos = 0;
		int lastSpace = -1;
		int prevBreak = -1;
		int lineMode = 17;
		boolean columnBreak = false;
		boolean lineHasText = false;
		String columnLabel = null;
		int columnPos = -1;
	
		for (int i = 0; i < 100; i++) {
		    textLines[i] = null;
		    rightColumnTexts[i] = null;
		}
	
		System.gc();
		columnWidth = width;
		// At least one line per page, even for very small heights.
		linesPerPage = height / fontHeight(fontId);
		if (linesPerPage < 1) {
		    linesPerPage = 1;
		}
	
		lineCount = 0;
		// characters 20 and 22 switch the line alignment, 21 splits a line into two columns
		for (pos = 0; pos < text.length(); pos++) {
		    char ch = text.charAt(pos);
		    boolean lineBreak = false;
		    boolean splitWord = false;
		    int breakPos = pos;
		    int nextMode = -1;
		    if (ch == '\n') {
		    	lineBreak = true;
		    } else if (ch == 20) {
				lineBreak = true;
				nextMode = 20;
		    } else if (ch == 22) {
				lineBreak = true;
				nextMode = 17;
		    } else if (ch == (byte) 21) {
				if (lineMode == 20) {
				    columnBreak = true;
				    // prevBreak always holds the index just before the start of the current line.
				    columnLabel = text.substring(prevBreak + 1, pos);
				    columnPos = pos;
				    ch = (char) 32;
				} else {
			    	lineBreak = true;
			    	nextMode = 24;
				}
		    } else {
		    	lineHasText = true;
		    }
	
		    // A mode character before any text on a line only switches the mode; prevBreak++ steps
		    // over it so it is not part of the next line.
		    if (!lineHasText && nextMode != -1) {
		    	lineMode = nextMode;
				lineBreak = false;
				nextMode = -1;
				prevBreak++;
		    } else if (!lineBreak) {
			    // Measures the line so far, from just after the last break up to but not including
			    // pos.
			    if (fontTextWidth(fontId, text.substring(prevBreak + 1, pos)) >= columnWidth) {
			        lineBreak = true;
			        // On a two-column line an overflow breaks at the column split, and the rest
			        // continues as a right-aligned line.
			        if (columnBreak) {
			        	columnBreak = false;
						breakPos = columnPos;
			    	    nextMode = 24;
			        } else if (lastSpace != -1) {
			        	breakPos = lastSpace;
			        } else {
			        	// No space on this line, so the word is cut one character early. splitWord
			        	// then backs prevBreak up so that character starts the next line.
			        	breakPos = pos - 1;
			    	    splitWord = true;
			        }
			    }
		    }
	
			if (ch == 32) {
		    	lastSpace = pos;
			}
		    // The last character always ends the final line.
		    if (!lineBreak && pos == text.length() - 1) {
		    	lineBreak = true;
				breakPos = text.length();
		    }
		    if (lineBreak) {
				// A two-column line stores the label before character 21 on the left and the text
				// after it, up to the break, on the right.
				if (columnBreak) {
		    	    textLines[lineCount] = columnLabel;
		    	    rightColumnTexts[lineCount] = text.substring(columnPos + 1, breakPos);
				    lineAnchors[lineCount] = -65535;
				    columnBreak = false;
				} else {
					textLines[lineCount] = text.substring(prevBreak + 1, breakPos);
				    lineAnchors[lineCount] = lineMode;
				}
			
				prevBreak = breakPos;
				// pos jumps to the break so the loop's pos++ resumes just after it.
				pos = breakPos;
				if (splitWord) {
		    	    prevBreak--;
				}
			
				lineCount++;
				lastSpace = -1;
				lineHasText = false;
				if (nextMode != -1) {
				    lineMode = nextMode;
				}
		    }
		}
	
		pageCount = 0;
	
		// Rounds up. For example 17 lines at 7 per page give 3 pages.
		while (pageCount * linesPerPage < lineCount) {
			pageCount++;
		}
	
		// Negative when the text fits on one page. Scrolling clamps textScroll back to 0 in that
		// case.
		maxTextScroll = lineCount - linesPerPage;
		System.gc();
    }

    /**
     * Draws up to one page of wrapped lines from firstLine, one line height apart, each placed by
     * its stored anchor within columnWidth.
     */
    public static void drawTextLines(Graphics g, int fontId, int x, int y, int firstLine) {
		for (int line = firstLine; line < firstLine + linesPerPage && line < lineCount; line++) {
		    if (line >= 0 && line < textLines.length) {
				int anchor = lineAnchors[line];
				int lineX = x;
			    boolean twoColumns = false;
			    // A two-column line draws its left part TOP|LEFT at x and its right part TOP|RIGHT
			    // at x + columnWidth.
			    if (anchor == -65535) {
			    	twoColumns = true;
			    	anchor = 20;
			    }
	
		    	// HCENTER and RIGHT anchors move the x to the middle or the right end of the
		    	// column, to match the anchor passed on.
		    	if ((anchor & 1) != 0) {
		    		lineX = x + (columnWidth >> 1);
				}
	
			    if ((anchor & 8) != 0) {
			    	lineX = x + columnWidth;
			    }
			
			    drawTextWithFont(g, fontId, textLines[line], lineX, y, anchor);
	
	    		if (twoColumns) {
	    		    drawTextWithFont(g, fontId, rightColumnTexts[line], lineX + columnWidth, y, 24);
	    		}
	    		y += fontHeight(fontId);
			}
	    }
    }

    /**
     * Writes the session as entryCount, eventIndex, currentEntry and attemptNumber as bytes, then
     * each entry's name, score, extra, time and note. Returns null if writing fails.
     */
    public static byte[] serializeSession() {
		byte[] data = null;
	
		try {
		    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
			DataOutputStream out = new DataOutputStream(byteStream);
			// Counts are written as single bytes. loadSavedSession reads them signed, so entryCount
			// must stay within 0..127 to round-trip.
			out.writeByte(entryCount);
			out.writeByte(eventIndex);
			out.writeByte(currentEntry);
			out.writeByte(attemptNumber);
			// The field order per entry must match loadSavedSession exactly.
			for (int i = 0; i < entryCount; i++) {
			    ScoreSlot slot = entries[i];
			    out.writeUTF(slot.name);
			    out.writeInt(slot.score);
			    out.writeInt(slot.extra);
			    out.writeInt(slot.time);
				out.writeUTF(slot.note);
			}
	
			data = byteStream.toByteArray();
			byteStream = null;
			out = null;
		}
	
		catch (Exception ex) {
			return data;
		}
	
		return data;
    }

    /**
     * Loads saved progress when record "ppgcontinue" exists. It makes menu item 0 selectable and
     * rebuilds the entries from the record. A read error leaves what was read so far.
     */
    public static void loadSavedSession() {
		savedSessionBytes = loadRecord("ppgcontinue");
		if (savedSessionBytes == null) {
		    return;
		}
	
		// menuItems[1] is item 0's state; 0 shows it in the menu.
		menuItems[1] = 0;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedSessionBytes));
		
		try {
			entryCount = in.readByte();
			eventIndex = in.readByte();
			currentEntry = in.readByte();
			attemptNumber = in.readByte();
			entries = new ScoreSlot[entryCount];

			for (int i = 0; i < entryCount; i++) {
			    String name = in.readUTF();
			    int score = in.readInt();
			    int extra = in.readInt();
			    int time = in.readInt();
			    String note = in.readUTF();
			    entries[i] = new ScoreSlot(name, score, extra, time, note);
			}
		}
	
		catch (Exception ex) {
		}
    }

    /**
     * Deletes saved progress and hides menu item 0 again (state 2). Without saved progress it does
     * nothing.
     */
    public static void discardSavedData() {
	if (savedSessionBytes != null) {
	    menuItems[1] = 2;
	    deleteRecord("ppgcontinue");
	    savedSessionBytes = null;
	    continuingSession = false;
	}
    }

    /**
     * Fills the box, then draws borderWidth rectangle outlines just outside it, one pixel further
     * out each time.
     */
    public static void fillBox(int x, int y, int width, int height, int fillColor, int borderColor, int borderWidth) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		for (int i = 1; i <= borderWidth; i++) {
		    graphics.drawRect(x - i, y - i, width + i * 2 - 1, height + i
			    * 2 - 1);
		}
    }

    /**
     * Returns sorted copies of the entries, highest key first. The key is the score, or the time
     * with its sign flipped for sortMode 1 and 4, so lower times rank first there. For example
     * times 40000 and 35000 become -40000 and -35000, putting 35000 first.
     */
    public static ScoreSlot[] sortEntries(int sortMode) {
		ScoreSlot[] records = new ScoreSlot[entryCount];
		for (int i = 0; i < entryCount; i++) {
		    records[i] = new ScoreSlot(entries[i]);
		}
		for (int j = 0; j < entryCount; j++) {
		    for (int i = 0; i < entryCount - 1; i++) {
				int first;
				int second;
				if (sortMode == 0 || eventState == 8 || sessionPhase == 8) {
				    first = records[i].score;
				    second = records[i + 1].score;}
				else {
				first = records[i].time;
				second = records[i + 1].time;
				if (sortMode == 1 || sortMode == 4) {first = -first;
				second = -second;}}
				if (first < second) {
				ScoreSlot tmp = records[i];
				records[i] = records[i + 1];
				records[i + 1] = tmp;}}}
		return records;
    }

    /**
     * Formats the play clock since clockStartTime. Minutes are not padded and under a minute the
     * text starts with "00:". For example 65430 ms gives "1:05.43" and 9050 gives "00:09.05".
     */
    public static void updateTimeText() {
		StringBuffer text = new StringBuffer(8);
		int seconds = 0;
		int hundredths = 0;
		clockTime = gameTime - clockStartTime;
		seconds = clockTime / 1000;
		hundredths = clockTime % 1000 / 10;
		if (seconds >= 60) {
		    text.append(seconds / 60);
		    text.append(":");
		    seconds %= 60;
		}
		else {
			text.append("00:");
		}
		if (seconds < 10) {
			text.append("0");
		}
			text.append(seconds);
			text.append(".");
		if (hundredths < 10) {
			text.append("0");
		}
			text.append(hundredths);
			timeText = text.toString();
    }

    /**
     * Draws the 32-pixel striped header band with a vertical line every 33 pixels from offsetX. A
     * band at y -32 or above it is wholly off screen and skipped.
     */
    public static void drawHeaderBar(int offsetX, int y) {
		if (y <= -32) {
		    return;
		}
	
		graphics.setColor(3758695);
		graphics.fillRect(0, y, 176, 32);
		
		graphics.setColor( 440573 );
		graphics.fillRect(0, y + 6, 176, 8);
		graphics.setColor( 11462399 );
		graphics.fillRect(0, y + 6 + 1 + 8, 176, 8);
		graphics.setColor(3758695);
		for (int x = offsetX; x < 176; x += 33) {
		    if (x > 0){
		    	graphics.drawLine(x, y + 6, x, y + 6 + 1 + 16);}
		}
    }

    /**
     * Splits message at newlines and draws a full-width box at y sized to the line count, with
     * each line centred.
     */
    public static void drawMessageBox(int y, String message) {
	if (message == null) {
	    return;
	}
	int index = 0;
	int start = 0;
	Vector lines = new Vector();
	while (start < message.length()
		&& (index = message.indexOf("\n", start)) != -1) {
	    lines.addElement(message
		    .substring(start, index));
	    start = index + 1;
	}
	
	lines.addElement(message.substring(start));
	int boxHeight = 4 + lines.size() * (fontHeight(256) + 1);
	graphics.setColor(16768768);
	graphics.fillRect(0, y, 176, 16 + boxHeight);
	graphics.setColor(4608172);
	graphics.fillRect(137, y, 13, 16 + boxHeight);
	graphics.setColor(4461056);
	graphics.fillRect(8, y + 8, 176 - 16, boxHeight);
	graphics.setColor(5460819);
	graphics.fillRect(0, y + 16 + boxHeight, 176, 1);
	index = 0;
	int lineY = y + 10;
	while (index < lines.size()) {
	    drawTextWithFont(graphics, 256,
			(String) lines.elementAt(index), 176 / 2, lineY, 17);
	    index++;
	    lineY += fontHeight(256) + 1;
	}
	lines = null;
    }

    public static byte newEventRank;
    public static int eventRecord;
    public static byte newOverallRank;
    
    /**
     * Formats milliseconds as [m:]ss.hh with no minutes under one minute. For example 75430 gives
     * "1:15.43" and 9050 gives "09.05".
     */
    public static String formatTime(final int timeMs) {
        final StringBuffer buffer = new StringBuffer(8);
        int timeSec = timeMs / 1000;
        final int timeMsRemainder = timeMs % 1000 / 10;
        if (timeSec >= 60) {
            buffer.append(timeSec / 60);
            buffer.append(":");
            timeSec %= 60;
        }
        if (timeSec < 10) {
            buffer.append("0");
        }
        buffer.append(timeSec);
        buffer.append(".");
        if (timeMsRemainder < 10) {
            buffer.append("0");
        }
        buffer.append(timeMsRemainder);
        return buffer.toString();
    }
    
    /**
     * Formats a stored table value by category: 0 as a plain number, 1 and 4 as a time with the
     * sign flipped back, 3 as a time, and others as whole.hundredths plus the unit in strings[47].
     */
    public static String formatValue(final int valueType, final int value) {
        if (valueType == 0) {
            return new StringBuffer().append(value).toString();
        }
        if (valueType == 1 || valueType == 4) {
            return formatTime(-value);
        }
        if (valueType == 3) {
            return formatTime(value);
        }
        final int whole = value / 100;
        final int frac = value % 100;
        return new StringBuffer().append(whole).append('.').append((frac < 10) ? new StringBuffer("0").append(frac).toString() : new StringBuffer().append(frac).toString()).append(strings[47]).toString();
    }
    
    /**
     * Draws either the sorted session list (eventState 6 or 8, or sessionPhase 8) or a stored
     * 10-row high-score table for category tableCategory, showing 7 rows at a time starting from
     * row tableScroll.
     */
    public static void drawScoreList() {
        ScoreSlot[] sortedList = null;
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        graphics.setColor(4608172);
        graphics.fillRect(137, 0, 13, 182);
        // Result screens force the category: the current event for eventState 6 and 8, and the
        // overall table for sessionPhase 8.
        if (eventState == 6 || eventState == 8) {
            tableCategory = eventList[eventIndex];
        }
        else if (sessionPhase == 8) {
            tableCategory = 0;
        }
        if (tableCategory == 0) {
            // Category 0 uses image 46 as the header; events use images 42 to 45.
            drawImageAt(graphics, 46, 91, 46, 33, 0);
        }
        else {
            drawImageAt(graphics, 42 + (tableCategory - 1), 88, 45, 33, 0);
        }
        fillBox(fontHeight(256), 62, 176 - (fontHeight(256) << 1), (fontHeight(256) + 1) * 10, 5315840, 10521672, 1);
        // Session lists come from this session's entries. The stored table is loaded here only
        // when it is not already cached for this category.
        if (eventState == 6 || eventState == 8 || sessionPhase == 8) {
            sortedList = sortEntries(tableCategory);
            if (entryCount > 7) {
                boolean scrollUp = false;
                if (tableScroll > 0) {
                    scrollUp = true;
                }
                boolean scrollDown = false;
                if (tableScroll < 3) {
                    scrollDown = true;
                }
                drawScrollArrows(scrollUp, scrollDown);
            }
        }
        else if (eventState == 7 || scoreTableId == tableCategory) {
            boolean scrollUp = false;
            if (tableScroll > 0) {
                scrollUp = true;
            }
            boolean scrollDown = false;
            if (tableScroll < 3) {
                scrollDown = true;
            }
            drawScrollArrows(scrollUp, scrollDown);
        }
        else {
            loadHighScores(tableCategory);
        }
        if (eventState == 7 || eventState == 6 || eventState == 8 || sessionPhase == 8 || sessionPhase == 9) {
            leftSoftKey = 38;
        }
        else {
            leftSoftKey = -1;
        }
        String title;
        if (!gameInProgress) {
            rightSoftKey = 26;
        }
        else {
            rightSoftKey = 41;
        }
        if (sessionPhase == 8) {
            title = strings[71];
        }
        else if (eventState == 8) {
            title = strings[68];
        }
        else if (eventState == 6) {
            title = strings[49 + tableCategory];
        }
        else {
            title = strings[49 + tableCategory];
        }
        drawTextWithFont(graphics, 256, title, 88, 65, 17);
        for (int i = fontHeight(256) * 2 + 5; i < 176 - fontHeight(256) * 2 - 5; i += fontTextWidth(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", i, 65 + fontHeight(256) - 1, 20);
        }
        int y = 65 + 2 * fontHeight(256);
        int count = 0;
        // Seven rows from tableScroll. With tableScroll at most 3 the last row shown is row 9.
        for (int i = tableScroll; count < 7; ++count, ++i, y += fontHeight(256) + 1) {
            String playerName;
            int place;
            String valueStr;
            if (eventState != 6 && eventState != 8 && sessionPhase != 8) {
                int scoreValue = highScoreData[i];
                playerName = highScoreNames[i];
                place = highScoreData[i + 10];
                if (blinkOn && (eventState == 7 || sessionPhase == 9)) {
                    // time-based categories are stored negated in the high-score tables
                    if (tableCategory == 1 || tableCategory == 4) {
                        scoreValue = -scoreValue;
                    }
                    // Marks a stored row that matches one of this session's results by name and
                    // value (eventState 7) or by name and score (sessionPhase 9).
                    boolean highlight = false;
                    for (int j = 0; j < entryCount; ++j) {
                        if (playerName.equals(entries[j].name) && ((eventState == 7 && scoreValue == entries[j].time) || (sessionPhase == 9 && scoreValue == entries[j].score))) {
                            highlight = true;
                            break;
                        }
                    }
                    if (highlight) {
                        graphics.setColor(9371648);
                        graphics.fillRect(fontHeight(256), y, 176 - (fontHeight(256) << 1), fontHeight(256));
                    }
                    if (tableCategory == 1 || tableCategory == 4) {
                        scoreValue = -scoreValue;
                    }
                }
                valueStr = formatValue(tableCategory, scoreValue);
            }
            else {
                // Session lists stop early when there are fewer than seven entries left.
                if (i >= entryCount) {
                    return;
                }
                playerName = sortedList[i].name;
                place = i + 1;
                if (eventState == 8 || sessionPhase == 8) {
                    final int scoreValue = sortedList[i].score;
                    // The leader is marked with "* " when the score beats bestScore, the top
                    // overall score at the session's start.
                    if (i == 0 && scoreValue > bestScore) {
                        valueStr = new StringBuffer("* ").append(scoreValue).toString();
                    }
                    else {
                        valueStr = new StringBuffer().append(scoreValue).toString();
                    }
                }
                else {
                    if (tableCategory == 1 || tableCategory == 4) {
                        // Flips the sign of the field on the record itself, before it is compared
                        // with eventRecord.
                        sortedList[i].time = -sortedList[i].time;
                    }
                    if ((eventState == 6 || sessionPhase == 8) && i == 0 && sortedList[i].time > eventRecord) {
                        valueStr = new StringBuffer("* ").append(sortedList[i].note).toString();
                    }
                    else {
                        valueStr = sortedList[i].note;
                    }
                }
            }
            drawTextWithFont(graphics, 256, new StringBuffer().append((place < 10) ? " " : "").append(place).append(".  ").append(playerName).toString(), fontHeight(256) + 3, y, 20);
            drawTextWithFont(graphics, 256, valueStr, fontHeight(256) + (176 - (fontHeight(256) << 1)) - 3, y, 24);
        }
        // The < and > hints blink only while browsing the tables from the menu, where left and
        // right change category.
        if (eventState != 7 && sessionPhase != 8 && eventState != 6 && eventState != 8 && sessionPhase != 9 && blinkOn) {
            drawTextWithFont(graphics, 256, "<", fontHeight(256) + 3, 65, 20);
            drawTextWithFont(graphics, 256, ">", fontHeight(256) + (176 - (fontHeight(256) << 1)) - 3, 65, 24);
        }
        if (eventState == 6 || eventState == 8 || sessionPhase == 8) {
            sortedList = null;
            System.gc();
        }
    }
    
    /**
     * Action keys step forward through the result states. Other keys change the category
     * (tableCategory wraps within 0 to 4) or scroll (tableScroll stays within 0 to 3).
     */
    public static void scoreListKeyPressed(final int keyCode) {
        // Handles keys on the result and score screens. Action keys step through the result flow,
        // other keys change category or scroll.
        if (containsInt(keyCode, actionKeys)) {
            if (eventState == 6) {
                if (newEventRank != -1) {
                    // Opens the high-score table for this stage's category, scrolled so that row
                    // newEventRank is among the 7 rows shown. For example, row 5 gives tableScroll
                    // 3, which shows rows 3 to 9.
                    final int eventCategory = eventList[eventIndex];
                    tableCategory = (byte)eventCategory;
                    loadHighScores((byte)eventCategory);
                    needsRepaint = true;
                    eventState = 7;
                    if (newEventRank < 3) {
                        tableScroll = newEventRank;
                    }
                    else {
                        tableScroll = 3;
                    }
                }
                else if (sessionMode == 2) {
                    // In sessionMode 2 a result with no new event record moves straight to the
                    // next stage.
                    nextStage();
                }
                else {
                    eventState = 8;
                    tableScroll = 0;
                    needsRepaint = true;
                }
            }
            else if (eventState == 7) {
                // The stored table is dropped so later loads reload it.
                clearScores();
                tableCategory = 0;
                // At the last stage, nextStage runs past the end of eventList and calls endSession.
                if (eventIndex == eventList.length - 1) {
                    nextStage();
                }
                else {
                    eventState = 8;
                    tableScroll = 0;
                    needsRepaint = true;
                }
            }
            else if (eventState == 8) {
                nextStage();
            }
            else if (sessionPhase == 10) {
                sessionPhase = 8;
            }
            else if (sessionPhase == 8 || sessionPhase == 9) {
                // newOverallRank -1 means there is no new overall entry, so sessionPhase 9 is
                // skipped and the screen is left for sessionPhase 3.
                if (sessionPhase == 8 && newOverallRank != -1) {
                    sessionPhase = 9;
                    tableCategory = 0;
                    if (newOverallRank < 3) {
                        tableScroll = newOverallRank;
                    }
                    else {
                        tableScroll = 3;
                    }
                }
                else {
                    stopCurrentSound();
                    System.gc();
                    stopSoundAt(0);
                    sessionPhase = 3;
                    quitRequested = true;
                    System.gc();
                }
            }
        }
        else {
            // Changing category is allowed only when browsing outside a session.
            if (!gameInProgress) {
                if (containsInt(keyCode, leftKeys)) {
                    if (--tableCategory < 0) {
                        tableCategory = 4;
                    }
                    tableScroll = 0;
                    blinkOn = true;
                }
                if (containsInt(keyCode, rightKeys)) {
                    if (++tableCategory > 4) {
                        tableCategory = 0;
                    }
                    tableScroll = 0;
                    blinkOn = true;
                }
            }
            // Scrolling works when browsing, on new high-score views, and on session lists longer
            // than seven rows.
            if (!gameInProgress || eventState == 7 || sessionPhase == 9 || ((eventState == 6 || eventState == 8 || sessionPhase == 8) && entryCount > 7)) {
                if (containsInt(keyCode, keysUp) && tableScroll > 0) {
                    --tableScroll;
                    needsRepaint = true;
                }
                if (containsInt(keyCode, keysDown) && tableScroll < 3) {
                    ++tableScroll;
                    needsRepaint = true;
                }
            }
        }
    }
    
    /**
     * Default score of each row of each table. Tables 1 and 4 are negative, matching the sign
     * formatValue expects: table 1 at row 2 gives -39274, shown as "39.27".
     */
    public static int defaultScore(final int tableIndex, final int rowIndex) {
        // Default rows step down from the top score: table 0 from 940 by 20, table 2 from 2267 by
        // 43, and table 3 from 26000 by 1000.
        if (tableIndex == 0) {
            return 940 - rowIndex * 20;
        }
        if (tableIndex == 1) {
            return -(33000 + rowIndex * 3137);
        }
        if (tableIndex == 2) {
            return 2267 - rowIndex * 43;
        }
        if (tableIndex == 3) {
            return 27000 - (rowIndex + 1) * 1000;
        }
        return -(32000 + rowIndex * 1573);
    }
    
    /**
     * Repeats the score formulas from defaultScore, so a change there must be made here too.
     * At row 0, table 2 gives 250, table 3 gives 240 and table 1 gives -250. Table 0 and tables above
     * 4 give -1.
     */
    public static int defaultPoints(final int tableIndex, final int rowIndex) {
        if (tableIndex == 1) {
            return (-90000 - -(33000 + rowIndex * 3137)) / 228;
        }
        if (tableIndex == 2) {
            return 250 * (2267 - rowIndex * 43) / 2267;
        }
        if (tableIndex == 3) {
            return 250 * (27000 - (rowIndex + 1) * 1000) / 27000;
        }
        if (tableIndex == 4) {
            return (-80000 - -(32000 + rowIndex * 1573)) / 192;
        }
        return -1;
    }
    
    /**
     * Returns the same name for every table and row; neither argument is read.
     */
    public static String defaultScoreName(final int tableIndex, final int rowIndex) {
        return "Ace";
    }
    
    /**
     * eventState steps from 1 to 7. States 1, 3 and 5 each slide one image in from above and reveal
     * one more row of the list; states 2, 4 and 6 pause for 1 s.
     */
    public static void drawPodium() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        // Milliseconds spent in the current podium state.
        int animOffset = gameTime - eventStateTime;
        if ((eventState == 2 || eventState == 4 || eventState == 6) && animOffset >= 1000) {
            ++eventState;
            eventStateTime = gameTime;
            animOffset = 0;
        }
        int slideY = 0;
        if (eventState >= 1) {
            slideY = 0;
            if (eventState == 1) {
                if (animOffset >= 1000) {
                    ++eventState;
                    eventStateTime = gameTime;
                }
                else {
                    // State 1 slides image 49 from y -71 down to 0 over 1000 ms. For example at
                    // 500 ms it sits at -36.
                    slideY = -71 + animOffset * 71 / 1000;
                }
            }
            drawImageAt(graphics, 49, 88, slideY, 17, 0);
        }
        if (eventState >= 3) {
            slideY = 0;
            if (eventState == 3) {
                if (animOffset >= 1500) {
                    ++eventState;
                    eventStateTime = gameTime;
                }
                else {
                    // State 3 slides image 48 from y -93 to 0 over 1500 ms.
                    slideY = -93 + animOffset * 93 / 1500;
                }
            }
            drawImageAt(graphics, 48, 37, slideY, 17, 0);
        }
        if (eventState >= 5) {
            slideY = 0;
            if (eventState == 5) {
                if (animOffset >= 1500) {
                    ++eventState;
                    eventStateTime = gameTime;
                }
                else {
                    // State 5 slides image 47 from y -90 to 0 over 1500 ms.
                    slideY = -90 + animOffset * 90 / 1500;
                }
            }
            drawImageAt(graphics, 47, 137, slideY, 17, 0);
        }
        // The list box sits nine lines up from the bottom, with a title line, a dashed rule and
        // one line per revealed place.
        int y = 182 - (fontHeight(256) + 1) * 9;
        fillBox(fontHeight(256) * 2, y, 176 - fontHeight(256) * 2 - fontHeight(256) * 2, (fontHeight(256) + 1) * 7, 5315840, 10521672, 1);
        y += fontHeight(256) + 1;
        drawTextWithFont(graphics, 256, strings[58], 88, y, 17);
        for (int i = fontHeight(256) * 2 + 5; i < 176 - fontHeight(256) * 2 - 5; i += fontTextWidth(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", i, y + fontHeight(256) - 1, 20);
        }
        y += (fontHeight(256) + 1) * 2;
        int count = 0;
        // Reads one record per slide state reached, up to 3, so sortEntries(0) must return at
        // least that many.
        ScoreSlot[] sortedList = sortEntries(0);
        if (eventState >= 1) {
            ++count;
        }
        if (eventState >= 3) {
            ++count;
        }
        if (eventState >= 5) {
            ++count;
        }
        for (int i = 1; i <= count; ++i, y += fontHeight(256) + 1) {
            drawTextWithFont(graphics, 256, new StringBuffer().append(i).append(".  ").append(sortedList[i - 1].name).toString(), fontHeight(256) * 2 + 5, y, 20);
            drawTextWithFont(graphics, 256, new StringBuffer().append(sortedList[i - 1].score).toString(), 176 - fontHeight(256) * 2 - 5, y, 24);
        }
        sortedList = null;
    }
    
    /**
     * Starts the title timers and plays sound entry 10.
     */
    public static void startTitle() {
        frameStartTime = currentTime;
        titleStateTime = currentTime;
        triggerSound(10, 128, 1);
    }
    
    /**
     * Title animation driven by titleState, which moves through 1 and then 3 to 10. titleX,
     * titleSpeed, captionX, titleY and captionY are reused as positions, speeds and timers, so
     * what each one means depends on the current state.
     */
    public static void drawTitleScreen() {
        if (titleState == 1) {
            // In state 1, titleX is a 16.16 fixed-point position and titleSpeed is its speed per
            // frame: 45056 is 0.6875 px and 22528 is 0.34375 px. The image slows while the speed
            // is above 45056 and stops once the whole part reaches 88.
            titleX -= titleSpeed;
            if (titleSpeed > 45056) {
                titleSpeed -= 22528;
            }
            if (titleX >> 16 <= 88) {
                titleState = 3;
                titleStateTime = currentTime;
                titleY = 0;
                titleSpeed = 45056;
                titleX = 5767168;
            }
        }
        else if (titleState == 3) {
            // State 3 grows titleY from 0 to 93 over 750 ms. It is the top of a 16-pixel clip
            // band, so image 68 shows only as a strip sweeping down.
            titleY = (currentTime - titleStateTime) * 93 / 750;
            if (currentTime - titleStateTime >= 750) {
                titleState = 4;
                titleStateTime = currentTime;
            }
        }
        else if (titleState == 4) {
            // State 4 moves the image left, faster every frame, until its x reaches -38.
            titleX -= titleSpeed;
            titleSpeed += 22528;
            if (titleX >> 16 <= -38) {
                titleState = 5;
                titleStateTime = currentTime;
            }
        }
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        if (titleState <= 4) {
            drawImageAt(graphics, 67, titleX >> 16, 42, 17, 0);
            if (titleState == 3) {
                setClipRect(graphics, 0, titleY, 176, 16);
                drawImageAt(graphics, 68, 88, 53, 17, 0);
                setClipRect(graphics, 0, 0, 176, 182);
            }
        }
        if (titleState >= 6 && titleState < 10) {
            graphics.setColor(4608172);
            graphics.fillRect(137, 0, 13, 182);
        }
        if (titleState == 5) {
            // State 5 raises the side bar from the bottom over 500 ms.
            titleY = (currentTime - titleStateTime) * 182 / 500;
            graphics.setColor(4608172);
            graphics.fillRect(137, 182 - titleY, 13, titleY);
            if (currentTime - titleStateTime >= 500) {
                titleState = 6;
                titleStateTime = currentTime;
            }
        }
        if (titleState == 10) {
            final int cycle = (currentTime - titleStateTime) / 3500;
            if (currentTime - titleStateTime > 3500) {
                // Later cycles restart with the bar rising from the bottom during each cycle's
                // first 500 ms. In the first cycle titleY is negative and the bar covers the
                // column.
                titleY = 182 - (currentTime - titleStateTime - cycle * 3500) * 182 / 500;
            }
            else {
                titleY = -(currentTime - titleStateTime - cycle * 3500) * 182 / 500;
            }
            graphics.setColor(4608172);
            graphics.fillRect(137, titleY, 13, 182);
        }
        if (titleState == 6) {
            // State 6 slides images 71 and 72 in from opposite sides over 500 ms, ending at x 40
            // (−78 + 118) and x 46 (176 − 130).
            titleX = (currentTime - titleStateTime) * 118 / 500;
            drawImageAt(graphics, 71, -78 + titleX, 73, 20, 0);
            titleX = (currentTime - titleStateTime) * 130 / 500;
            drawImageAt(graphics, 72, 176 - titleX, 94, 20, 0);
            if (currentTime - titleStateTime >= 500) {
                titleState = 7;
                titleStateTime = currentTime;
            }
        }
        if (titleState == 7) {
            // State 7 raises image 69 by 22 pixels over 250 ms.
            titleY = (currentTime - titleStateTime) * 22 / 250;
            drawImageAt(graphics, 69, 59, 81 - titleY, 20, 0);
            drawImageAt(graphics, 71, 40, 73, 20, 0);
            drawImageAt(graphics, 72, 46, 94, 20, 0);
            if (currentTime - titleStateTime >= 250) {
                titleState = 8;
                titleStateTime = currentTime;
            }
        }
        if (titleState == 8) {
            // State 8 moves image 70 from the right edge to x 86 and y 123 over 500 ms, the
            // position state 9 holds.
            titleX = (currentTime - titleStateTime) * 90 / 500;
            titleY = (currentTime - titleStateTime) * 95 / 500;
            drawImageAt(graphics, 69, 59, 81, 36, 0);
            drawImageAt(graphics, 70, 176 - titleX, 28 + titleY, 36, 0);
            drawImageAt(graphics, 71, 40, 73, 20, 0);
            drawImageAt(graphics, 72, 46, 94, 20, 0);
            if (currentTime - titleStateTime >= 500) {
                titleState = 9;
                titleStateTime = currentTime;
            }
        }
        if (titleState == 9) {
            // State 9 holds the picture for 2000 ms, then parts it over the next 1500 ms.
            if (currentTime - titleStateTime < 2000) {
                drawImageAt(graphics, 69, 59, 81, 36, 0);
                drawImageAt(graphics, 70, 86, 123, 36, 0);
                drawImageAt(graphics, 71, 40, 73, 20, 0);
                drawImageAt(graphics, 72, 46, 94, 20, 0);
            }
            else {
                titleX = (currentTime - titleStateTime - 2000) * 90 / 500;
                titleY = (currentTime - titleStateTime - 2000) * 95 / 500;
                if (titleY < 22) {
                    drawImageAt(graphics, 69, 59, 81 + titleY, 36, 0);
                }
                drawImageAt(graphics, 70, 86 - titleX, 123 + titleY, 36, 0);
                // Images 71 and 72 only start to part once titleX passes 40, about 222 ms into
                // the exit.
                if (titleX > 40) {
                    drawImageAt(graphics, 71, 40 + (titleX - 40), 73, 20, 0);
                    drawImageAt(graphics, 72, 46 - (titleX - 40), 94, 20, 0);
                }
                else {
                    drawImageAt(graphics, 71, 40, 73, 20, 0);
                    drawImageAt(graphics, 72, 46, 94, 20, 0);
                }
                if (currentTime - titleStateTime >= 3500) {
                    titleState = 10;
                    titleStateTime = currentTime;
                }
            }
        }
        if (titleState == 10) {
            int cycle = (currentTime - titleStateTime) / 3500;
            if (cycle < 0) {
                cycle = 0;
            }
            titleX = 88;
            titleY = 91;
            captionX = 88;
            captionY = 91;
            // Each 3500 ms cycle: for 800 ms the event image drops to y 91 while its caption
            // slides in from x 352 to 88. Both hold until 2300 ms, then the image leaves left and
            // the caption down. cycle % 4 picks the event.
            if (currentTime - titleStateTime - cycle * 3500 < 800) {
                titleX = 88;
                titleY = (currentTime - titleStateTime - cycle * 3500) * 91 / 800;
                captionX = 352 - (currentTime - titleStateTime - cycle * 3500) * 264 / 800;
                captionY = 91;
            }
            if (currentTime - titleStateTime - cycle * 3500 > 2300) {
                titleX = 88 - (currentTime - titleStateTime - cycle * 3500 - 800 - 1500) * 88 / 800;
                titleY = 91;
                captionX = 88;
                captionY = 91 + (currentTime - titleStateTime - cycle * 3500 - 800 - 1500) * 91 / 800;
            }
            graphics.setColor(4608172);
            drawImageAt(graphics, 42 + cycle % 4, titleX, titleY - 5, 3, 0);
            drawTextWithFont(graphics, 0, strings[50 + cycle % 4], captionX, captionY + (getImageHeight(42 + cycle % 4) >> 1), 17);
            if (currentTime - titleStateTime >= 41500) {
                // After 41500 ms the title posts a select key itself. skipTitleKeys includes it,
                // so the title closes as if pressed.
                instance.keyPressed(GameCanvas.selectKeys[0]);
            }
        }
    }
    
    /**
     * Advances to the next stage in eventList. Past the last stage it calls endSession and does
     * nothing else.
     */
    public static void nextStage() {
        newEventRank = -1;
        backdropPending = false;
        ++eventIndex;
        if (eventIndex >= eventList.length) {
            endSession();
            return;
        }
        // Per-stage results are cleared only on a fresh run; with continuingSession the saved
        // values are kept.
        if (!continuingSession) {
            for (byte i = 0; i < entryCount; ++i) {
                // Clears each entry's stage results so the new stage starts empty.
                entries[i].extra = 0;
                entries[i].time = 0;
                entries[i].note = "";
            }
        }
        currentEntry = 0;
        pressMissed = false;
        countdownStep = -1;
        // Shows the stage briefing (eventState 1) before the stage's own init.
        showBriefing();
        System.gc();
        final byte eventType = eventList[eventIndex];
        // Event code 1 sets up initSprint, 2 initThrow, 3 initLift and 4 initSlalom.
        if (eventType == 1) {
            initSprint();
        }
        if (eventType == 3) {
            initLift();
        }
        if (eventType == 2) {
            initThrow();
        }
        if (eventType == 4) {
            initSlalom();
        }
        System.gc();
        resetKeys();
        // Saved after the stage is set up, so the save holds the new eventIndex.
        if (sessionMode == 1) {
            saveRecord("ppgcontinue", serializeSession());
        }
    }
    
    public static void releaseStage() {
        // After the last stage eventIndex equals eventList.length, and this guard stops it
        // indexing past the end.
        if (eventList == null || eventIndex >= eventList.length) {
            return;
        }
        final byte eventType = eventList[eventIndex];
        System.gc();
        if (eventType == 1) {
            releaseSprint();
        }
        if (eventType == 3) {
            releaseLift();
        }
        if (eventType == 2) {
            releaseThrow();
        }
        if (eventType == 4) {
            releaseSlalom();
        }
        System.gc();
    }
    
    /**
     * Loads the shared session images, sounds, strings and the overall table, then resumes the
     * saved stage or starts from the first.
     */
    public static void beginSession() {
        loadFrameGroup(3);
        loadSoundBank(2);
        loadStrings(2);
        loadHighScores(0);
        // The top overall score, used for the "*" mark in drawScoreList.
        bestScore = highScoreData[0];
        newOverallRank = -1;
        // Frees the cached table; each stage loads its own later.
        clearScores();
        if (continuingSession) {
            pressMissed = false;
            // A saved run whose currentEntry has reached entryCount moves on to the next stage,
            // which sets it up, or past the last one ends the session.
            if (currentEntry >= entryCount) {
                nextStage();
                return;
            }
            showBriefing();
            System.gc();
            final byte eventType = eventList[eventIndex];
            if (eventType == 1) {
                initSprint();
            }
            if (eventType == 3) {
                initLift();
            }
            if (eventType == 2) {
                initThrow();
            }
            if (eventType == 4) {
                initSlalom();
            }
            System.gc();
            resetKeys();
        }
        else {
            // A fresh run forgets saved progress and starts one before the first stage, so
            // nextStage moves to index 0.
            discardSavedData();
            eventIndex = -1;
            nextStage();
        }
    }

    public static int[] keyStates;

    /**
     * Ends the session: frees its assets, deletes saved progress and hides item 0. In sessionMode
     * 1 the totals go into the overall table and the result screens follow; other modes return to
     * the menu.
     */
    public static void endSession() {
        System.gc();
        releaseFrameGroup(3);
        stopSoundAt(2);
        releaseStrings(2);
        System.gc();
        deleteRecord("ppgcontinue");
        menuItems[1] = 2;
        if (sessionMode == 1) {
            for (int index = 0; index < entryCount; ++index) {
                // The int cast keeps only the low 32 bits of the millisecond clock. Adding the index
                // keeps the entries' notes apart within one millisecond, as a note holds one row.
                byte rank = (byte) addHighScore(0, entries[index].name, entries[index].score, 0, (int) System.currentTimeMillis() + index, null);
                // Keeps the best (smallest) row any entry reached, for the overall table that
                // follows.
                if (rank != -1 && (rank < newOverallRank || newOverallRank == -1)) {
                    newOverallRank = rank;
                }
            }

            eventState = 0;
            loadSoundBank(0);
            // With three or more entries the result screen (sessionPhase 10) comes first. Otherwise
            // play goes straight to sessionPhase 8.
            if (entries.length >= 3) {
                eventStateTime = gameTime;
                eventState = 1;
                sessionPhase = 10;
            } else {
                sessionPhase = 8;
            }

            // Result music, sound entry 5.
            triggerSound(5, 128, 1);
            tableScroll = 0;
        } else {
            quitRequested = true;
        }

        needsRepaint = true;
    }

    /**
     * Records the finished attempt and moves on. sessionMode 3 goes to the retry prompt
     * (eventState 10) instead. The throw and lift repeat the entry until its attempts are used,
     * and the other events record at once.
     */
    public static void finishTurn() {
        if (sessionMode == 3) {
            eventState = 10;
            return;
        }
        byte mode = eventList[eventIndex];
        if (mode == 2) {
            // Mode 2 repeats the same entry until attemptNumber passes 3, and mode 3 until it
            // passes 2. Only then is the score submitted and the next entry started.
            if (++attemptNumber > 3) {
                byte rank;
                // A rank of -1 is never recorded. Smaller ranks replace newEventRank, and
                // newEventRank -1 means no rank has been kept yet.
                if ((rank = (byte) addHighScore(2, entries[currentEntry].name, entries[currentEntry].time, entries[currentEntry].extra, (int) System.currentTimeMillis(), null)) != -1 && (rank < newEventRank || newEventRank == -1)) {
                    newEventRank = rank;
                }

                // Clears the entry's attempt fields for its next use.
                entries[currentEntry].clear();
                ++currentEntry;
                if (currentEntry < entryCount) {
                    // The next entry starts again at attempt 1.
                    resetThrow(true);
                    eventState = 2;
                } else {
                    eventState = 6;
                }
            } else {
                // Another attempt for the same entry; attemptNumber keeps counting.
                resetThrow(false);
                throwStartTime = gameTime;
                phaseStartTime = gameTime;
                eventState = 2;
            }
        } else if (mode == 3) {
            if (++attemptNumber > 2) {
                byte rank;
                if ((rank = (byte) addHighScore(3, entries[currentEntry].name, entries[currentEntry].time, entries[currentEntry].extra, (int) System.currentTimeMillis(), null)) != -1 && (rank < newEventRank || newEventRank == -1)) {
                    newEventRank = rank;
                }

                entries[currentEntry].clear();
                ++currentEntry;
                if (currentEntry < entryCount) {
                    resetLift(true);
                    eventState = 2;
                } else {
                    eventState = 6;
                }
            } else {
                resetLift(false);
                eventState = 2;
            }
        } else {
            byte rank;
            // modes 1 and 4 store the key negated
            if ((rank = (byte) addHighScore(mode, entries[currentEntry].name, entries[currentEntry].time * (mode != 1 && mode != 4 ? 1 : -1), entries[currentEntry].extra, (int) System.currentTimeMillis(), null)) != -1 && (rank < newEventRank || newEventRank == -1)) {
                newEventRank = rank;
            }

            entries[currentEntry].clear();
            ++currentEntry;
            if (currentEntry < entryCount) {
                if (mode == 1) {
                    resetSprint();
                } else if (mode == 4) {
                    resetSlalom();
                }

                eventState = 2;
            } else {
                eventState = 6;
            }
        }

        // eventState 6 means every entry has finished, so scores are saved and keys reset once,
        // here.
        if (eventState == 6) {
            saveHighScores();
            releaseStage();
            tableScroll = 0;
            needsRepaint = true;
            resetKeys();
        }

        // In sessionMode 1 the progress record is rewritten after every step, so the session can be
        // picked up again from the stored records.
        if (sessionMode == 1) {
            saveRecord("ppgcontinue", serializeSession());
        }

        continuingSession = false;
    }

    /**
     * Draws the menu background. With a dialog open it is one large box; otherwise it is the
     * header image and content box, with a dashed rule under the title and the cursor bars for
     * list menus.
     */
    public static void drawPanel() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        graphics.setColor(4608172);
        graphics.fillRect(137, 0, 13, 182);
        if (dialogOpen) {
            int margin = fontHeight(256);
            // The dialog box fills the screen inside a one-font-height margin.
            fillBox(margin, margin, 176 - margin * 2, 182 - margin * 3 - 1, 5315840, 13145600, 1);
            return;
        }
        int margin = fontHeight(256);
        drawImageAt(graphics, 46, 88, margin, 17, 0);
        fillBox(margin, margin * 2 + 37, 176 - margin * 2, 145 - margin * 4 - 1, 5315840, 13145600, 1);

        if (!dialogOpen) {
            if (menuMode == 1 || menuMode == 0) {
                // dashed separator line
                for (int lineX = fontHeight(256) * 2 + 5; lineX < 176 - fontHeight(256) * 2 - 5; lineX += fontTextWidth(256, "-") + 1) {
                    drawTextWithFont(graphics, 256, "-", lineX, fontHeight(256) * 3 + 37 + fontHeight(256) - 1, 20);
                }
            }

            if (menuMode == 0) {
                drawCursor(measureItemLabel(256), selectedRowY);
            }
        }
    }

    /**
     * Adds the game items and menus once: loads saved progress, parses menus 6 to 15, and swaps
     * items 1, 3 and 6 of the main menu for the play (16), high score (22) and help (23) entries.
     */
    public static void setUpGameMenus() {
        sessionPhase = 2;
        loadSavedSession();
        loadItemTable(playItemTable);
        readTableEntry(playMenuTable, 0);
        readTableEntry(nameMenuTable, 0);
        readTableEntry(eventMenuTable, 0);
        readTableEntry(highScoreMenuTable, 0);
        readTableEntry(helpMenuTable, 0);
        readTableEntry(generalHelpTable, 0);
        readTableEntry(sprintHelpTable, 0);
        readTableEntry(throwHelpTable, 0);
        readTableEntry(liftHelpTable, 0);
        readTableEntry(slalomHelpTable, 0);
        // For example menu 0 [0, 1, 3, 2, 6, 5, -1, -1] becomes [0, 16, 22, 2, 23, 5, -1, -1]
        // after the three swaps.
        replaceItem(0, 16, 1);
        replaceItem(0, 22, 3);
        replaceItem(0, 23, 6);
    }

    /**
     * Runs a game item: 11 quits the session, 0 resumes saved progress, and 17, 18 and 19 start
     * new sessions of modes 1, 2 and 3.
     */
    public static void runGameAction(int itemId) {
        if (itemId == 11) {
            leaveMenu = true;
            requestQuit();
        }

        // Screen 0 runs all four modes in order, 1 to 4, under sessionMode 1, so results are saved
        // as progress after each step.
        if (itemId == 0) {
            eventList = new byte[]{1, 2, 3, 4};
            sessionMode = 1;
            sessionPhase = 6;
            continuingSession = true;
            leaveMenu = true;
            beginSession();
        }

        // Any new session discards saved progress and starts with one player.
        if (itemId == 17 || itemId == 18 || itemId == 19) {
            discardSavedData();
            entryCount = 1;
        }

        // Item 17 plays all four events after name entry (screen 7).
        if (itemId == 17) {
            loadPlayerNames();
            sessionPhase = 5;
            sessionMode = 1;
            pushMenu(7);
        }

        // Item 18 plays one chosen event with names: screen 8 picks the event, then name entry
        // follows.
        if (itemId == 18) {
            loadPlayerNames();
            sessionPhase = 5;
            sessionMode = 2;
            eventChoice = 0;
            pushMenu(8);
        }

        // Item 19 goes straight to event choice, without names.
        if (itemId == 19) {
            sessionPhase = 7;
            sessionMode = 3;
            eventChoice = 0;
            pushMenu(8);
        }

    }

    /**
     * Prepares a custom screen when it opens: name entry loads the names, and the score list
     * starts on the overall table with nothing cached.
     */
    public static void openScreen(int screenId) {
        if (screenId == 7) {
            loadPlayerNames();
        }

        if (screenId == 8 || screenId == 9) {
            if (screenId == 9) {
                tableCategory = 0;
                tableScroll = 0;
                scoreTableId = -1;
            }

            System.gc();
        }

    }

    /**
     * Draws the custom screen for the menu id, then its soft keys.
     */
    public static void drawScreen(int screenId) {
        if (screenId == 7) {
            drawNameEntry();
        }

        if (screenId == 8) {
            drawEventMenu();
        }

        if (screenId == 9) {
            drawScoreList();
        }

        drawSoftKeys(leftSoftKey, rightSoftKey);
    }

    public static void screenKeyPressed(int keyCode, int screenId) {
        if (screenId == 7) {
            handleNameKey(keyCode);
        } else if (equalInts(keyCode, 22)) {
            activateItem(12, 1);
        } else if (screenId == 8) {
            eventMenuKeyPressed(keyCode);
        } else if (screenId == 9) {
            scoreListKeyPressed(keyCode);
        }

    }

    /**
     * Custom screens ignore key releases.
     */
    public static void screenKeyReleased(int keyCode, int screenId) {
    }

    /**
     * Draws striped bars on both sides of a label centred at x 88, starting 5 pixels outside the
     * label and ending 5 pixels inside the panel margins. Nothing is drawn while the blink is off.
     */
    public static void drawCursor(int labelWidth, int y) {
        if (blinkOn) {
            int halfWidth = labelWidth >> 1;
            // striped bars on both sides of the label
            for (int lineY = y + 1; lineY < y + fontHeight(256); lineY += 2) {
                graphics.setColor(16748288);
                graphics.drawLine(88 + halfWidth + 5, lineY, 176 - fontHeight(256) * 2 - 5, lineY);
                graphics.drawLine(fontHeight(256) * 2 + 5, lineY, 88 - halfWidth - 5, lineY);
                graphics.setColor(8323072);
                graphics.drawLine(88 + halfWidth + 5, lineY + 1, 176 - fontHeight(256) * 2 - 5, lineY + 1);
                graphics.drawLine(fontHeight(256) * 2 + 5, lineY + 1, 88 - halfWidth - 5, lineY + 1);
            }

        }
    }

    /**
     * Draws a spinner frame at most every 200 ms of currentTime during loading.
     */
    public static void maybeDrawSpinner(int loadKind, int index) {
        if (currentTime - lastRefreshTime > 200) {
            paintSpinnerFrame();
            lastRefreshTime = currentTime;
        }

    }

    /**
     * Loading screen: five dots on a circle of radius 27 around (88, 91), rotating one degree
     * every 4 ms.
     */
    public static void drawSpinner() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        if (cosTable == null || sinTable == null) {
            initTrig();
        }
        if (cosTable.length == 360 && sinTable.length == 360) {
            int phaseTicks = currentTime >> 2;
            if (phaseTicks < 0) {
                phaseTicks = -phaseTicks;
            }
            int angle = phaseTicks % 360;
            int dot = 0;

            // five dots on a circle of radius 27, each 20 degrees behind the previous
            while (dot < 5) {
                if (angle < 0) {
                    angle += 360;
                }

                graphics.setColor(spinnerColors[dot]);
                // Trig values are scaled by 65536, so × 27 >> 16 gives a 27-pixel radius.
                graphics.fillArc(88 + (cosTable[angle] * 27 >> 16), 91 + (sinTable[angle] * 27 >> 16), 6, 6, 0, 360);
                ++dot;
                angle -= 20;
            }
        }
    }

    /**
     * Event choice screen: the chosen event's image, a box with title strings[48], and the four
     * event names with the cursor on eventChoice.
     */
    public static void drawEventMenu() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        graphics.setColor(4608172);
        graphics.fillRect(137, 0, 13, 182);
        drawImageAt(graphics, 42 + eventChoice, 88, 55, 33, 0);
        fillBox(fontHeight(256), 62, 176 - (fontHeight(256) << 1), 67, 5315840, 10521672, 1);
        drawTextWithFont(graphics, 256, strings[48], 88, 74, 33);

        for (int lineX = fontHeight(256) * 2 + 5; lineX < 176 - fontHeight(256) * 2 - 5; lineX += fontTextWidth(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", lineX, 73, 20);
        }

        int item = 0;

        for (int itemY = 90; item < 4; ++item) {
            if (eventChoice == item) {
                drawCursor(fontTextWidth(256, strings[50 + item]), itemY - fontHeight(256));
            }

            drawTextWithFont(graphics, 256, strings[50 + item], 88, itemY, 33);
            itemY += 11;
        }

        leftSoftKey = 25;
        rightSoftKey = 26;
    }

    /**
     * Up and down move the choice and confirm starts it. Mode 3 starts at once with one player;
     * the other modes go to name entry.
     */
    public static void eventMenuKeyPressed(int keyCode) {
        if (containsInt(keyCode, keysUp)) {
            // eventChoice wraps within 0..3. It picks both the menu line (strings 50..53) and the
            // single mode 1..4 played on confirm.
            if (--eventChoice < 0) {
                eventChoice = 3;
            }
        } else if (containsInt(keyCode, keysDown)) {
            if (++eventChoice > 3) {
                eventChoice = 0;
            }
        } else if (containsInt(keyCode, confirmKeys)) {
            if (eventChoice == 0) {
                eventList = new byte[]{1};
            }

            if (eventChoice == 1) {
                eventList = new byte[]{2};
            }

            if (eventChoice == 2) {
                eventList = new byte[]{3};
            }

            if (eventChoice == 3) {
                eventList = new byte[]{4};
            }

            // sessionMode 3 skips name entry and plays at once with one placeholder entry.
            if (sessionMode == 3) {
                loadFrameGroup(4);
                entryCount = 1;
                entries = new ScoreSlot[entryCount];
                entries[0] = new ScoreSlot("playman1", 0, 0, 0, "");
                sessionPhase = 6;
                beginSession();
                leaveMenu = true;
            } else {
                loadPlayerNames();
                sessionPhase = 5;
                pushMenu(7);
            }
        }

    }

    /**
     * Builds the trig tables if they are missing.
     */
    public static void reloadTables() {
        initTrig();
    }

    /**
     * Loads the play strings (block 3). gameStartTime is the base for the backdrop animation in
     * drawSprint and drawRunUp.
     */
    public static void enterGame() {
        System.gc();
        loadStrings(3);
        System.gc();
        quitRequested = false;
        gameStartTime = gameTime;
    }

    public static void requestQuit() {
        quitRequested = true;
    }

    /**
     * Stops sound and frees the current stage, the play strings and, for sessionMode 3, frame
     * group 4, which only that mode loads.
     */
    public static void stopGame() {
        stopCurrentSound();
        // eventState -1 matches none of the states handled in gameKeyPressed or drawGame.
        eventState = -1;
        releaseStage();
        releaseStrings(3);
        if (sessionMode == 3) {
            releaseFrameGroup(4);
        }

        System.gc();
    }

    /**
     * Routes key presses during play by sessionPhase and eventState.
     */
    public static void gameKeyPressed(int keyCode) {
        boolean isAction = containsInt(keyCode, actionKeys);
        boolean isSoftKey = containsInt(keyCode, softKeys);
        // Phases 8, 9 and 10 are handled below. A left key without an action key pauses there;
        // otherwise sessionPhase 10 advances to 8 and the others go to scoreListKeyPressed.
        if (sessionPhase != 9 && sessionPhase != 10 && sessionPhase != 8) {
            byte mode = eventList[eventIndex];
            // eventState steps through this order: 1 start screen, 9 scrollable instructions
            // (sessionMode 3 only), 2 entry prompt, 3 and 4 play, 10 retry prompt, 11 step
            // confirmation, and 6/7/8 results.
            if (sessionPhase == 6) {
                if (eventState == 1 && (!isSoftKey || isAction)) {
                    stopCurrentSound();
                    if (sessionMode == 3) {
                        int margin = fontHeight(256);
                        // The instructions for event code mode are strings[43 + mode - 1]; for
                        // example code 2 shows strings[44].
                        wrapText(256, strings[43 + mode - 1], 176 - margin * 4, 182 - margin * 4);
                        textScroll = 0;
                        eventState = 9;
                    } else {
                        eventState = 2;
                        // currentEntry is reset only when the round was not started by
                        // runGameAction(0), which sets continuingSession.
                        if (!continuingSession) {
                            currentEntry = 0;
                        }
                    }
                } else if (eventState == 9) {
                    if (isAction) {
                        eventState = 2;
                        currentEntry = 0;
                    } else if (containsInt(keyCode, keysUp) && textScroll > 0) {
                        --textScroll;
                    } else if (containsInt(keyCode, keysDown) && textScroll < maxTextScroll) {
                        ++textScroll;
                    } else if (isSoftKey) {
                        openPauseMenu();
                    }
                } else if (eventState == 2) {
                    // Any key on the entry prompt starts the 3-second countdown (eventState 3).
                    eventState = 3;
                    eventStateTime = gameTime;
                    lastTapKey = 0;
                } else if (eventState == 4 && !isSoftKey) {
                    if (mode == 1) {
                        sprintKeyPressed(keyCode);
                    } else if (mode == 3) {
                        liftKeyPressed(keyCode);
                    } else if (mode == 2) {
                        throwKeyPressed(keyCode);
                    } else if (mode == 4) {
                        slalomKeyPressed(keyCode);
                    }
                } else if (eventState == 11) {
                    finishTurn();
                } else if (eventState == 10) {
                    // The retry prompt resets the event for another try on an action key, or quits
                    // on key 22.
                    if (containsInt(keyCode, actionKeys)) {
                        if (mode == 1) {
                            resetSprint();
                        } else if (mode == 3) {
                            resetLift(true);
                        } else if (mode == 2) {
                            resetThrow(true);
                        } else if (mode == 4) {
                            resetSlalom();
                        }

                        eventState = 2;
                    } else if (equalInts(keyCode, 22)) {
                        quitRequested = true;
                    }
                } else if (!isAction && isSoftKey || eventState != 6 && eventState != 8 && eventState != 7) {
                    if (isSoftKey) {
                        openPauseMenu();
                    }
                } else {
                    scoreListKeyPressed(keyCode);
                }
            }
        } else if (!isAction && isSoftKey) {
            openPauseMenu();
        } else if (sessionPhase == 10) {
            sessionPhase = 8;
            eventState = 0;
            triggerSound(5, 128, 1);
        } else {
            scoreListKeyPressed(keyCode);
        }
    }

    public static void gameKeyReleased(int keyCode) {
        // Raw keys reach the game only for mode 3 and only while eventState is at most 5.
        if (sessionPhase == 6 && eventState <= 5) {
            if (eventList[eventIndex] == 3) {
                liftKeyReleased(keyCode);
            }
        }
    }

    /**
     * One play step. Returns false to leave play: quitRequested, or any sessionPhase other than 6,
     * 8, 9 and 10.
     */
    public static boolean updateGame() {
        if (fullRedraw) {
            needsRepaint = true;
        }
        // quitRequested is the exit flag set by requestQuit and others. With several entries
        // outside sessionMode 3, records are reloaded before leaving.
        if (quitRequested) {
            if (sessionMode != 3 && entryCount > 1) {
                loadSavedSession();
            }

            lastRefreshTime = 0;
            return false;
        } else if (paused) {
            return true;
        } else if (sessionPhase == 8 || sessionPhase == 10 || sessionPhase == 9 || eventState == 7) {
            needsRepaint = true;
            return true;
        } else if (sessionPhase == 6) {
            // The mode tick runs before the repaint check because it can move sessionPhase or
            // eventState into a state that must not be redrawn.
            byte mode = eventList[eventIndex];
            if (mode == 1) {
                updateSprint();
            } else if (mode == 3) {
                updateLift();
            } else if (mode == 2) {
                updateThrow();
            } else if (mode == 4) {
                updateSlalom();
            }
            if (sessionPhase != 8 && sessionPhase != 9 && eventState != 6 && eventState != 8) {
                needsRepaint = true;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws play: the podium, the score lists, or the current event with any prompt or result box
     * on top. Soft keys default to none and are set by the state drawn.
     */
    public static void drawGame() {
        leftSoftKey = -1;
        rightSoftKey = -1;

        if (sessionPhase == 10) {
            drawPodium();
            drawSoftKeys(leftSoftKey, rightSoftKey);
        } else if (sessionPhase == 8 || sessionPhase == 9) {
            drawScoreList();
            drawSoftKeys(leftSoftKey, rightSoftKey);
        } else {
            byte mode = eventList[eventIndex];

            // The event scene is drawn in states 2 to 5, 10 and 11, so the prompts there appear
            // over it.
            if (eventState >= 2 && eventState <= 5 || eventState == 10 || eventState == 11) {
                if (mode == 1) {
                    drawSprint();
                } else if (mode == 3) {
                    drawLift();
                } else if (mode == 2) {
                    drawThrow();
                } else if (mode == 4) {
                    drawSlalom();
                }

                if (sessionMode == 3 && eventState == 10) {
                    drawMessageBox(0, strings[69]);
                    leftSoftKey = 22;
                    rightSoftKey = 23;
                }

                if (eventState == 11) {
                    // Result confirmation: entry name, resultText and strings[70], with the cursor
                    // bars under the last line.
                    drawMessageBox(0, new StringBuffer().append(entries[currentEntry].name).append('\n').append(resultText).append('\n').append(strings[70]).toString());
                    drawCursor(fontTextWidth(256, strings[70]), 10 + (fontHeight(256) + 1) * 2);
                }
            }

            if (eventState == 2) {
                StringBuffer message = new StringBuffer();
                message.append(entries[currentEntry].name);
                message.append("\n");
                // attemptNumber 1..4 picks strings 60..63. -1 picks strings[59].
                if (attemptNumber != -1) {
                    message.append(strings[60 + attemptNumber - 1]);
                } else {
                    message.append(strings[59]);
                }

                message.append("\n");
                message.append(strings[70]);
                drawMessageBox(0, message.toString());
                drawCursor(fontTextWidth(256, strings[70]), 10 + (fontHeight(256) + 1) * 2);
                needsRepaint = true;
            } else if (eventState == 9) {
                graphics.setColor(16768768);
                graphics.fillRect(0, 0, 176, 182);
                graphics.setColor(4608172);
                graphics.fillRect(137, 0, 13, 182);
                int margin = fontHeight(256);
                fillBox(margin, margin, 176 - margin * 2, 182 - margin * 2 - 2, 5315840, 13145600, 1);
                drawTextLines(graphics, 256, margin * 2, margin * 2, textScroll);
                boolean canScrollUp = false;
                if (textScroll > 0) {
                    canScrollUp = true;
                }

                boolean canScrollDown = false;
                if (textScroll < maxTextScroll) {
                    canScrollDown = true;
                }

                drawScrollArrows(canScrollUp, canScrollDown);
                leftSoftKey = 38;
                rightSoftKey = 41;
            } else if (eventState == 1) {
                drawBriefing();
                needsRepaint = true;
            } else if (eventState == 6) {
                graphics.setColor(16768768);
                graphics.fillRect(0, 0, 176, 182);
                graphics.setColor(4608172);
                graphics.fillRect(137, 0, 13, 182);
                drawScoreList();
                // The results table is drawn once; no repaint is asked for until a key changes
                // something.
                needsRepaint = false;
                leftSoftKey = 38;
                rightSoftKey = -1;
            } else if (eventState == 8 || eventState == 7) {
                drawScoreList();
                if (eventState == 8) {
                    needsRepaint = false;
                }
            }

            drawSoftKeys(leftSoftKey, rightSoftKey);
            fullRedraw = false;
        }
    }

    /**
     * Loads the saved names from "ppgdefnames" into ten slots, with the cursor on the OK row in
     * navigation mode. Up to the saved count are kept and the rest get default names.
     */
    public static void loadPlayerNames() {
        playerNames = new String[10];
        nameCursor = -2;
        nameEditMode = 1;
        lastTapKey = -1;
        lastTapTime = currentTime;
        byte count = 0;

        try {
            byte[] data;
            if ((data = loadRecord("ppgdefnames")) != null) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                count = input.readByte();

                for (int index = 0; index < count; ++index) {
                    playerNames[index] = input.readUTF();
                }
            }
        } catch (Exception e) {
            count = 0;
        }

        // fill the remaining slots with default names
        for (int index = count; index < 10; ++index) {
            // Defaults are "playman1" to "playman10". The single entry created in
            // eventMenuKeyPressed uses "playman1".
            playerNames[index] = new StringBuffer("playman").append(index + 1).toString();
        }

        resetKeys();
    }

    public static int needleAngle;
    public static int markedAngle;
    public static int animFrame;
    public static int strideClock;
    
    /**
     * Name entry screen: title, OK row, player count row, then the names in two columns of five
     * rows with a highlight on the cursor.
     */
    public static void drawNameEntry() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        graphics.setColor(4608172);
        graphics.fillRect(137, 0, 13, 182);
        int lineH = fontHeight(256);
        if (sessionMode == 1) {
            drawImageAt(graphics, 46, 88, lineH, 17, 0);
        } else {
            drawImageAt(graphics, 42 + eventChoice, 88, lineH, 17, 0);
        }
        int sheetX = lineH;
        int sheetY = 37 + lineH * 2;
        fillBox(sheetX, sheetY, 176 - lineH * 2, fontHeight(256) * 12, 5315840, 13145600, 1);
        if (nameCursor == -2) {
            if (blinkOn) {
                drawCursor(fontTextWidth(256, strings[15]), 37 + fontHeight(256) * 5);
            }
        } else if (nameCursor == -1) {
            if (blinkOn) {
                int centerX = 88;
                int labelWidth = fontTextWidth(256, new StringBuffer("< ").append(strings[16]).append(": ").append(entryCount).append(" >").toString());
                fillBox(centerX - labelWidth / 2 - fontHeight(256), 37 + fontHeight(256) * 5 + (fontHeight(256) + 2), labelWidth + fontHeight(256) * 2, fontHeight(256), 6946816, 16746496, 1);
            }
        } else {
            // Even indexes sit in the left column at x = 2 font heights and odd indexes at x 88,
            // with row nameCursor / 2.
            int boxX = ((nameCursor & 0x1) == 0x0) ? (fontHeight(256) * 2) : 88;
            int boxY = 37 + fontHeight(256) * 5 + (fontHeight(256) + 2) + (fontHeight(256) + 2) + nameCursor / 2 * (fontHeight(256) + 2);
            if (blinkOn || nameEditMode == 2) {
                fillBox(boxX - 1, boxY, 88 - fontHeight(256) * 2 - 1, fontHeight(256), 6946816, 16746496, 1);
            }
        }
        graphics.setColor(16748288);
        drawTextWithFont(graphics, 256, strings[14], 88, fontHeight(256) * 3 + 37, 17);
        for (int i = fontHeight(256) * 2 + 5; i < 176 - fontHeight(256) * 2 - 5; i += fontTextWidth(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", i, fontHeight(256) * 3 + 37 + fontHeight(256) - 1, 20);
        }
        drawTextWithFont(graphics, 256, strings[15], 88, 37 + fontHeight(256) * 5, 17);
        drawTextWithFont(graphics, 256, new StringBuffer("< ").append(strings[16]).append(": ").append(entryCount).append(" >").toString(), 88, 37 + fontHeight(256) * 5 + (fontHeight(256) + 2), 17);
        int rowY = 37 + fontHeight(256) * 5 + (fontHeight(256) + 2) + (fontHeight(256) + 2);
        for (int i = 0; i < 10; ++i) {
            String name = (i < entryCount) ? playerNames[i] : null;
            // The name being edited shows a blinking underscore; unused slots show dashes.
            if (nameEditMode == 2 && i == nameCursor) {
                if (blinkOn) {
                    name = new StringBuffer().append(name).append('_').toString();
                }
            }
            else if (name == null) {
                name = "--------";
            }
            final int columnX = ((i & 0x1) == 0x0) ? (fontHeight(256) * 2) : 88;
            drawTextWithFont(graphics, 256, name, columnX, rowY, 20);
            if ((i & 0x1) == 0x1) {
                rowY += fontHeight(256) + 2;
            }
        }
        // These values differ between navigation mode (nameEditMode 1) and edit mode.
        if (nameEditMode == 1) {
            leftSoftKey = 25;
            rightSoftKey = 26;
        }
        else {
            leftSoftKey = 17;
            rightSoftKey = 18;
        }
    }
    
    /**
     * Navigation mode moves the cursor, changes the player count and starts editing or the
     * session. Edit mode types with multi-tap: key 21 ends the edit and key 22 deletes a
     * character.
     */
    public static void handleNameKey(final int keyCode) {
        if (nameEditMode == 1) {
            if (equalInts(keyCode, 22)) {
                sessionPhase = 3;
                activateItem(12, 1);
            }
            else if (containsInt(keyCode, keysUp) || (nameCursor != -1 && containsInt(keyCode, leftKeys))) {
                if (--nameCursor < -2) {
                    nameCursor = entryCount - 1;
                }
                blinkOn = true;
            }
            else if (containsInt(keyCode, keysDown) || (nameCursor != -1 && containsInt(keyCode, rightKeys))) {
                // Moving down wraps from the last name to OK.
                if (++nameCursor == entryCount) {
                    nameCursor = -2;
                }
                blinkOn = true;
            }
            else if (nameCursor == -1) {
                if (containsInt(keyCode, leftKeys)) {
                    // The player count wraps within 1 to 10.
                    if (--entryCount == 0) {
                        entryCount = 10;
                    }
                    blinkOn = true;
                }
                else if (containsInt(keyCode, rightKeys) || containsInt(keyCode, confirmKeys)) {
                    if (++entryCount > 10) {
                        entryCount = 1;
                    }
                    blinkOn = true;
                }
            }
            else if (containsInt(keyCode, confirmKeys)) {
                if (nameCursor == -2) {
                    // OK builds the entries from the first entryCount names, saves those names to
                    // "ppgdefnames" and starts the session. An empty name becomes the default for
                    // its slot.
                    entries = new ScoreSlot[entryCount];
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    try {
                        dataOutputStream.writeByte(entryCount);
                        for (int i = 0; i < entryCount; ++i) {
                            String name = playerNames[i];
                            if ("".equals(name)) {
                                name = new StringBuffer("playman").append(i + 1).toString();
                            }
                            entries[i] = new ScoreSlot(name);
                            dataOutputStream.writeUTF(name);
                        }
                    }
                    catch (Exception ex) {}
                    saveRecord("ppgdefnames", byteArrayOutputStream.toByteArray());
                    playerNames = null;
                    sessionPhase = 6;
                    if (sessionMode == 1) {
                        eventList = new byte[] { 1, 2, 3, 4 };
                    }
                    discardSavedData();
                    beginSession();
                    leaveMenu = true;
                }
                else if (nameCursor >= 0) {
                    // A default name is cleared when editing starts, so typing replaces it.
                    if (playerNames[nameCursor].startsWith("playman")) {
                        playerNames[nameCursor] = "";
                    }
                    nameEditMode = 2;
                    lastTapKey = -1;
                    tapCharIndex = 0;
                }
            }
        }
        else if (equalInts(keyCode, 21)) {
            // Ending an edit with an empty name restores the default name.
            if ("".equals(playerNames[nameCursor])) {
                playerNames[nameCursor] = new StringBuffer("playman").append(nameCursor + 1).toString();
            }
            nameEditMode = 1;
            blinkOn = true;
        }
        else if (equalInts(keyCode, 22)) {
            if (playerNames[nameCursor].length() > 0) {
                // Deletes the last character if there is one.
                playerNames[nameCursor] = playerNames[nameCursor].substring(0, playerNames[nameCursor].length() - 1);
            }
            lastTapTime = currentTime;
        }
        else {
            int digit;
            if ((digit = digitValue(keyCode)) != -1) {
                String name = playerNames[nameCursor];
                // multi-tap: same key within a second cycles the last character
                if (lastTapKey == digit && currentTime - lastTapTime < 1000) {
                    if (++tapCharIndex >= keypadChars[digit].length) {
                        tapCharIndex = 0;
                    }
                    if (name.length() > 0) {
                        name = name.substring(0, name.length() - 1);
                    }
                    playerNames[nameCursor] = new StringBuffer().append(name).append(keypadChars[digit][tapCharIndex]).toString();
                }
                else if (lastTapKey != digit || currentTime - lastTapTime >= 1000) {
                    tapCharIndex = 0;
                    // A new key appends its first character. At 8 characters the last one is
                    // replaced instead, so names never grow past 8.
                    if (name.length() == 8) {
                        name = name.substring(0, name.length() - 1);
                    }
                    playerNames[nameCursor] = new StringBuffer().append(name).append(keypadChars[digit][tapCharIndex]).toString();
                }
                lastTapTime = currentTime;
                lastTapKey = digit;
            }
        }
    }
    
    /**
     * Builds the briefing for the current stage: its name and text strings followed by the stored
     * record, marked with "* ", then shows it as eventState 1.
     */
    public static void showBriefing() {
        eventState = 1;
        triggerSound(12, 128, 1);
        final StringBuffer sb = new StringBuffer();
        // eventList holds 1-based level numbers; the index picks the name and text strings at 50+
        // and 54+.
        final byte typeIndex = (byte) (eventList[eventIndex] - 1);
        loadHighScores(1 + typeIndex);
        // Row 0 of the stage's table is the record that drawScoreList marks a result against.
        eventRecord = highScoreData[0];
        sb.append(strings[50 + typeIndex]);
        sb.append("\n");
        sb.append(strings[54 + typeIndex]);
        sb.append("\n");
        sb.append("\n");
        sb.append("* ");
        sb.append(formatValue(1 + typeIndex, eventRecord));
        // The wrap width leaves a margin of one font height inside the box drawn in
        // drawBriefing, and the height 67 matches that box.
        wrapText(256, sb.toString(), 176 - (fontHeight(256) << 1) - fontHeight(256) * 2, 67 - fontHeight(256) * 2);
        resetKeys();
        eventStateTime = gameTime;
        needsRepaint = true;
    }
    
    /**
     * Draws the briefing box with the wrapped text, the prompt strings[70] and the cursor bars.
     */
    public static void drawBriefing() {
        final byte typeIndex = (byte) (eventList[eventIndex] - 1);
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        graphics.setColor(4608172);
        graphics.fillRect(137, 0, 13, 182);
        drawImageAt(graphics, 42 + typeIndex, 88, 55, 33, 0);
        fillBox(fontHeight(256), 62, 176 - (fontHeight(256) << 1), 67, 5315840, 10521672, 1);
        graphics.setColor(16748288);
        drawTextLines(graphics, 256, 88 - ((176 - (fontHeight(256) << 1)) / 2 - fontHeight(256)), 62 + fontHeight(256), 0);
        drawTextWithFont(graphics, 256, strings[70], 88, 124 - fontHeight(256), 17);
        drawCursor(fontTextWidth(256, strings[70]), 124 - fontHeight(256));
        leftSoftKey = 38;
        rightSoftKey = 41;
    }
    
    public static void initSprint() {
        attemptNumber = -1;
        // Forty evenly spaced markers plus two just before the finish. It must be allocated before
        // resetSprint, which writes into it.
        trackMarkerX = new int[42];
        resetSprint();
        loadFrameGroup(1);
    }
    
    /**
     * Frees the sprint markers and images loaded by initSprint.
     */
    public static void releaseSprint() {
        // Once cleared, drawSprint and advanceTrack cannot run until initSprint allocates it again.
        trackMarkerX = null;
        releaseFrameGroup(1);
    }
    
    /**
     * Resets the sprint for a new attempt: clock text, layers, runner, needle and markers. The
     * race is 16000 pixels long (finishLineX 16000 << 8).
     */
    public static void resetSprint() {
        timeText = "00:00.00";
        nearLayerX = -10;
        midLayerX = -10;
        farLayerX = 0;
        bulletCount = 0;
        finishLineX = 4096000;
        trackScrolled = 0;
        speedLevel = 0;
        gameOver = false;
        runnerTargetX = (runnerScreenX = 15);
        runnerState = 1;
        legFrame = 0;
        animFrame = 0;
        poseFrame = 0;
        levelUpNear = 0;
        scrollStep = 256;
        // 46080 is 180 << 8, so needleAngle uses the same 8-bit fixed point as positions.
        needleAngle = 46080;
        needleSpeed = 15;
        rightKeyNext = false;
        pressMissed = false;
        pressMarked = false;
        pressJudged = false;
        pressAllowed = true;
        markedAngle = -1;
        // The first scoring window is 135 to 180 degrees, on the left key.
        minAngle = 135;
        maxAngle = 180;
        sweepJudged = false;
        pipBlinkTime = -1;
        pipBlinkOn = true;
        for (int i = 0; i < 40; ++i) {
            // Positions are fixed point with 8 fractional bits, and the shift binds after the
            // subtraction, so marker i sits at (i*400 - runnerScreenX) << 8; with runnerScreenX 15,
            // marker 1 is 385 << 8 = 98560.
            trackMarkerX[i] = i * 16000 / 40 - runnerScreenX << 8;
        }
        for (int j = 0; j < 2; ++j) {
            // Markers 40 and 41 sit 15 and 30 pixels before the finish at 16000.
            trackMarkerX[40 + j] = 16000 - runnerScreenX * (j + 1) << 8;
        }
        needsRepaint = true;
        goDelayStart = gameTime;
        eventStateTime = gameTime;
        strideClock = gameTime;
    }
    
    /**
     * Sprint step: a 3 s countdown, then running with the needle gauge, then a 3 s run-out after
     * the finish before the result confirmation.
     */
    public static void updateSprint() {
        if (eventState == 3) {
            if (gameTime - eventStateTime >= 3000) {
                eventState = 4;
                eventStateTime = gameTime;
                clockStartTime = gameTime;
                // runnerState 2 gives 500 ms before the gauge starts.
                runnerState = 2;
                goDelayStart = gameTime;
                backdropPending = true;
            }
            needsRepaint = true;
        }
        if (eventState == 4) {
            // The clock text stops once the runner has finished (runnerState 4).
            if (runnerState != 4) {
                updateTimeText();
            }
            advanceTrack();
            if (runnerState != 2) {
                updateSpeedGauge();
            }
            else if (gameTime - goDelayStart > 500) {
                runnerState = 3;
            }
            eventStateTime = gameTime;
        }
        if (eventState == 5) {
            // After the finish, needleSpeed counts down; each time it falls below 14, speedLevel
            // drops by one and needleSpeed refills to 30. At speedLevel 0 it drops to 0, which
            // stops the track.
            if (--needleSpeed < 14) {
                if (speedLevel > 0) {
                    --speedLevel;
                    needleSpeed = 30;
                }
                else {
                    needleSpeed = 0;
                }
            }
            if (needleSpeed >= 14) {
                advanceTrack();
            }
            eventStateTime = gameTime;
            // Three seconds after the finish the result confirmation opens.
            if (gameTime - finishTime >= 3000) {
                poseFrame = 0;
                eventState = 11;
                needsRepaint = true;
            }
        }
    }
    
    /**
     * Draws the sprint: parallax layers, header, track with perspective markers and finish line,
     * the countdown or speed gauge, then the runner.
     */
    public static void drawSprint() {
        if (backdropPending) {
            graphics.setColor(7708876);
            graphics.fillRect(0, 91, 176, 182);
            backdropPending = false;
        }
        if (fullRedraw) {
            graphics.setColor(3758695);
            graphics.fillRect(0, 0, 176, 113);
        }
        int groundY = 113;
        for (int x = (nearLayerX >> 8) % 208; x < 176; x += 208) {
            drawImageAt(graphics, 57, x, groundY, 36, 0);
        }
        final int hillsY = groundY - 61;
        int hillsImage = (sessionMode == 3) ? 65 : 52;
        // Outside sessionMode 3 the hills image alternates between 52 and 53 every 500 ms of play.
        if (sessionMode != 3 && (gameTime - gameStartTime) % 1000 >= 500) {
            hillsImage = 53;
        }
        for (int x = (midLayerX >> 8) % 104; x < 176; x += 104) {
            drawImageAt(graphics, hillsImage, x, hillsY, 20, 0);
        }
        for (int x = (farLayerX >> 8) % 104; x < 176; x += 104) {
            drawImageAt(graphics, hillsImage, x, hillsY, 36, 0);
        }
        final int skyY = hillsY - 33;
        final int headerY = skyY - 32;
        drawHeaderBar((farLayerX >> 8) % 104, headerY);
        if (headerY > 0) {
            graphics.setColor(3758695);
            graphics.fillRect(0, 0, 176, headerY);
        }
        graphics.setColor(7708876);
        graphics.fillRect(0, 113, 176, 69);
        graphics.setColor(16768768);
        graphics.fillRect(0, 124, 176, 43);
        graphics.setColor(4608172);
        graphics.fillRect(0, 122, 176, 2);
        graphics.fillRect(0, 167, 176, 3);
        graphics.fillRect(0, 136, 176, 1);
        graphics.fillRect(0, 152, 176, 1);
        for (int k = 0; k < 42; ++k) {
            final int topX = trackMarkerX[k] >> 8;
            // Markers lean with distance from x 91: the bottom end moves a quarter of the offset
            // further. For example top 131 gives bottom 141.
            final int bottomX = topX + ((topX - 91 >> 2));
            if ((topX >= 0 && topX < 176) || (bottomX >= 0 && bottomX < 176)) {
                if (k >= 36) {
                    graphics.setColor(16711680);
                }
                else {
                    graphics.setColor(4608172);
                }
                graphics.drawLine(topX, 124, bottomX, 167);
                graphics.drawLine(topX + 1, 124, bottomX + 1, 167);
                // Labelled markers: 1, every tenth, and the last two.
                if (k == 1 || k % 10 == 0 || k >= 40) {
                    drawImageAt(graphics, 39, topX, 122, 33, 0);
                    drawImageAt(graphics, 40, bottomX, 175, 33, 0);
                }
            }
        }
        if (finishLineX >> 8 < 176 && finishLineX >> 8 >= 0) {
            final int finishBottomX = (finishLineX >> 8) + ((finishLineX >> 8) - 91 >> 2);
            graphics.setColor(16711680);
            graphics.drawLine(finishLineX >> 8, 124, finishBottomX, 167);
            graphics.drawLine((finishLineX >> 8) + 1, 124, finishBottomX + 1, 167);
            drawImageAt(graphics, 39, finishLineX >> 8, 122, 33, 0);
            drawImageAt(graphics, 40, finishBottomX, 175, 33, 0);
        }
        if (eventState == 3) {
            final int countdown = (gameTime - eventStateTime) / 1000;
            if (countdown != countdownStep) {
                countdownStep = (byte)countdown;
            }
            // Countdown text strings[65 + whole seconds], 0 to 2.
            drawMessageBox(0, strings[65 + countdown]);
        }
        else if (eventState >= 4) {
            drawImageAt(graphics, 58, 88, 182, 33, 0);
            drawTextWithFont(graphics, 256, timeText, 88, 177, 33);
            drawImageAt(graphics, 54, 88, 45, 3, 0);
            drawImageAt(graphics, 20, 69, 25, 20, 0);
            drawImageAt(graphics, 21, 68, 46, 20, 0);
            // Each half of the needle's turn shows its own hint image.
            if ((needleAngle >> 8) % 360 > 180) {
                drawImageAt(graphics, 19, 113, 45, 6, 0);
            }
            if ((needleAngle >> 8) % 360 < 180) {
                drawImageAt(graphics, 56, 44, 45, 6, 0);
            }
            int gaugeX = 80;
            for (int step = 0; step < 3; ++step) {
                int gaugeImage = 37;
                // Three pips: those up to speedLevel are lit, and the next one is lit while a step
                // is pending and pipBlinkOn is set.
                if (step <= speedLevel) {
                    gaugeImage = 38;
                }
                else if (step == speedLevel + 1 && levelUpNear == 1 && pipBlinkOn) {
                    gaugeImage = 38;
                }
                drawImageAt(graphics, gaugeImage, gaugeX, 51, 20, 0);
                gaugeX += 6;
            }
            graphics.setColor(16777215);
            // The needle is 22 pixels long, from the gauge centre at (88, 45).
            graphics.drawLine(88, 45, 88 + (cosTable[(needleAngle >> 8) % 360] * 22 >> 16), 45 + (sinTable[(needleAngle >> 8) % 360] * 22 >> 16));
            drawImageAt(graphics, 55, 88, 45, 3, 0);
            if (markedAngle != -1) {
                final int markerX = 88 + (cosTable[(markedAngle >> 8) % 360] * 18 >> 16);
                final int markerY = 45 + (sinTable[(markedAngle >> 8) % 360] * 18 >> 16);
                if (pressMissed) {
                    drawImageAt(graphics, 51, markerX, markerY, 3, 0);
                }
                else {
                    drawImageAt(graphics, 50, markerX, markerY, 3, 0);
                }
            }
        }
        byte poseImage;
        int bodyX;
        int bodyY;
        // After the finish the pose index is used directly at a fixed height; otherwise
        // bodyFrameMap maps it to an offset pair in bodyOffsets.
        if (runnerState == 4) {
            poseImage = poseFrame;
            bodyX = runnerScreenX;
            bodyY = 92;
        }
        else {
            poseImage = bodyFrameMap[poseFrame];
            bodyX = runnerScreenX + bodyOffsets[poseImage][0];
            bodyY = 117 + bodyOffsets[poseImage][1];
            if (animFrame == 0) {
                ++bodyX;
            }
        }
        // Body image 27 plus the frame, then the legs, the runner and the top image 30 plus
        // animFrame, which is 6 after the finish.
        drawImageAt(graphics, 27 + poseImage, bodyX, bodyY, 20, 0);
        int runnerX = runnerScreenX;
        if (animFrame == 0) {
            ++runnerX;
        }
        int runnerY = 117;
        drawImageAt(graphics, 23, runnerX - 8 + 12, runnerY + 29, 6, 0);
        drawImageAt(graphics, 24 + legFrame, runnerX - 8, runnerY + 11, 20, 0);
        drawImageAt(graphics, 24 + (legFrame + 2) % 3, runnerX + 33 + 8, runnerY + 11, 24, 0);
        drawImageAt(graphics, 22, runnerX, runnerY, 20, 0);
        if (animFrame == 6) {
            runnerX += 1;
            runnerY -= 23;
        }
        else {
            runnerX += 1;
            runnerY -= 9;
        }
        drawImageAt(graphics, 30 + animFrame, runnerX, runnerY, 20, 0);
    }
    
    /**
     * A bad press marks the needle and costs speed.
     */
    public static void penalizeMiss() {
        markedAngle = needleAngle;
        pressMissed = true;
        // speedLevel steps down one level, and needleSpeed restarts at 22 for that level, or at 14
        // once speedLevel is 0.
        if (speedLevel == 0) {
            needleSpeed = 14;
            scrollStep = 256;
        }
        else {
            --speedLevel;
            needleSpeed = 22;
            scrollStep = needleSpeed << 7;
        }
    }
    
    /**
     * Called when a whole sweep passes with no press.
     */
    public static void decelerate() {
        // Each call drops needleSpeed by 8; falling below 14 moves down one speed level.
        if ((needleSpeed -= 8) < 14) {
            if (speedLevel > 0) {
                --speedLevel;
                needleSpeed = 22;
                scrollStep = needleSpeed << 7;
            }
            else {
                needleSpeed = 14;
                scrollStep = 256;
            }
        }
    }
    
    /**
     * After the finish any key opens the result confirmation. During the race only left and right
     * keys count, one per sweep.
     */
    public static void sprintKeyPressed(final int keyCode) {
        if (eventState == 5) {
            resultText = timeText;
            eventState = 11;
            return;
        }
        if (eventState != 4) {
            return;
        }
        // Keys are ignored here while pressAllowed is false. The first key of the expected pair
        // marks the needle's angle; the other steps the speed level.
        if (pressAllowed) {
            final boolean leftPressed = containsInt(keyCode, leftKeys);
            final boolean rightPressed = containsInt(keyCode, rightKeys);
            if ((leftPressed && !rightKeyNext) || (rightPressed && rightKeyNext)) {
                pressMissed = false;
                markedAngle = needleAngle;
                pressMarked = true;
                pressJudged = false;
                pressAllowed = false;
            }
            else if (leftPressed || rightPressed) {
                penalizeMiss();
            }
        }
    }
    
    /**
     * One track step. It moves the layers and markers by the current speed, animates the runner,
     * and records the result when the runner reaches the finish line.
     */
    public static void advanceTrack() {
        // Speed grows with speedLevel and with how far needleSpeed is above 14; for example
        // speedLevel 0, needleSpeed 14 and frameDelta 50 give (0+1+0)*50*2 = 100. Any scrollStep
        // set elsewhere is overwritten here on every advance.
        scrollStep = (speedLevel * 8 + 1 + (needleSpeed - 14 >> 1)) * frameDelta << 1;
        strideClock += frameDelta * (1 + speedLevel);
        // The multipliers give parallax at 1x, 2x, 3x and 4x scrollStep: with scrollStep 10,
        // farLayerX drops by 10, midLayerX by 20, nearLayerX by 30, and the finish and markers by
        // 40.
        farLayerX -= scrollStep * 256 >> 8;
        midLayerX -= scrollStep * 512 >> 8;
        nearLayerX -= scrollStep * 768 >> 8;
        finishLineX -= scrollStep * 1024 >> 8;
        // The runner's target x moves 45 px per speed level, and runnerScreenX approaches it 1 px
        // per advance.
        runnerTargetX = 15 + speedLevel * 45;
        if (runnerScreenX < runnerTargetX) {
            ++runnerScreenX;
        }
        else if (runnerScreenX > runnerTargetX) {
            --runnerScreenX;
        }
        for (int i = 0; i < 42; ++i) {
            trackMarkerX[i] -= scrollStep * 1024 >> 8;
        }
        // Legs change every 128 ticks and the pose every 512. strideClock grows faster at higher
        // speedLevel.
        legFrame = (byte)((strideClock >> 7) % 3);
        if (runnerState == 4) {
            animFrame = 6;
        }
        else {
            animFrame = (byte)((strideClock >> 7) % 6);
        }
        if (runnerState == 4) {
            poseFrame = 0;
        }
        else {
            poseFrame = (byte)((strideClock >> 9) % 3);
        }
        trackScrolled += scrollStep * 1024 >> 8;
        // runner reached the finish line: its front, 33 px right of runnerScreenX, meets the line
        if (eventState != 5 && runnerScreenX >= (finishLineX >> 8) - 33) {
            stopCurrentSound();
            eventState = 5;
            final int raceTime = gameTime - clockStartTime;
            // Points are what is left of 90 s, divided by 228. For example a 33000 ms race gives
            // 57000 / 228 = 250.
            final int timeLeft = 90000 - raceTime;
            if (timeLeft <= 0) {
                attemptPoints = 0;
            }
            else {
                attemptPoints = timeLeft / 228;
            }
            resultText = timeText;
            // The note drops "mm:" for races under a minute, matching formatTime.
            entries[currentEntry].setResult(raceTime, attemptPoints, (raceTime < 60000) ? timeText.substring(3) : timeText);
            poseFrame = 0;
            finishTime = gameTime;
            runnerState = 4;
        }
    }

    public static int poseStartTime;
    public static int lastDistance;

    /**
     * Judges a marked press against the scoring window, moves the needle, handles the end of a
     * sweep, and drives the blink that warns of a coming level change.
     */
    public static void updateSpeedGauge() {
        boolean wasRightNext = rightKeyNext;
        if (pressMarked && !pressJudged) {
            if (markedAngle >> 8 >= minAngle && markedAngle >> 8 < maxAngle) {
                // The window is 45 degrees wide, so a mark at minAngle gives 0/12 + 1 = 1 and a
                // mark at maxAngle - 1 gives 44/12 + 1 = 4. Later presses inside the window earn
                // more.
                int boost = (45 - (maxAngle - (markedAngle >> 8))) / 12;
                boost++;
                pressMissed = false;
                needleSpeed += boost;
                // needleSpeed tops out at 30. While speedLevel is below 2, reaching the cap raises
                // the level and drops needleSpeed back to 14, so speedLevel never exceeds 2 here.
                if (needleSpeed > 30) {
                    needleSpeed = 30;
                    if (speedLevel < 2) {
                        speedLevel++;
                        needleSpeed = 14;
                    }
                }
            } else {
                penalizeMiss();
            }
            sweepJudged = true;
            pressJudged = true;
            rightKeyNext = !rightKeyNext;
        }
        // The advance is frameDelta * needleSpeed * 2 in 1/256 degrees. At needleSpeed 14 and
        // frameDelta 50 that is 1400 units, about 5.5 degrees per update.
        int nextAngle = needleAngle + (frameDelta * needleSpeed << 1);
        // Passing maxAngle ends the sweep. With no press it slows, the expected key still switches
        // sides, and a new press is allowed.
        if (nextAngle >> 8 >= maxAngle) {
            if (!pressMarked && !sweepJudged) {
                decelerate();
            }
            if (!sweepJudged && rightKeyNext == wasRightNext) {
                rightKeyNext = !rightKeyNext;
            }
            pressAllowed = true;
            pressMarked = false;
            pressJudged = false;
            if (!sweepJudged) {
                markedAngle = -1;
            }
            sweepJudged = false;
            // The scoring window is 135 to 180 degrees or 315 to 360 degrees, alternating with
            // rightKeyNext.
            maxAngle = rightKeyNext ? 360 : 180;
            minAngle = maxAngle - 45;
        }
        needleAngle = nextAngle;
        // The else branch relies on the arithmetic shift keeping a negative needleAngle negative.
        // The needleAngle is wrapped back into 0 to 92159.
        if (needleAngle >= 92160) {
            needleAngle -= 92160;
        } else if (needleAngle >> 8 < 0) {
            needleAngle += 92160;
        }
        // pipBlinkTime of -1 means the blink clock is not running. The warning blinks every 400 ms
        // while needleSpeed is 26 or more below the top speed level.
        if (needleSpeed >= 26 && speedLevel < 2) {
            levelUpNear = 1;
            if (pipBlinkTime == -1) {
                pipBlinkTime = gameTime;
            }
            if (gameTime - pipBlinkTime >= 400) {
                pipBlinkOn = !pipBlinkOn;
                pipBlinkTime = gameTime;
            }
        } else {
            levelUpNear = 0;
            pipBlinkTime = -1;
        }
    }

    /**
     * Loads the pose table and pose timings from resource b0, resets the lift and loads its images
     * (group 0).
     */
    public static void initLift() {
        // 767 bytes hold 59 poses of 13 bytes each. animFrame is always a multiple of 13, and
        // animFrame / 13 is the pose index.
        poseData = loadByteChunk(0, 0, 767, null);
        poseTimes = loadShortChunk(0, 767, 120, null);
        resetLift(true);
        loadFrameGroup(0);
    }

    /**
     * Resets the lift for an attempt. firstAttempt restarts the attempt count at 1. The bar starts
     * centred (balanceX = 88 << 9) and lastKey is 52, keypad 4, a left key.
     */
    public static void resetLift(boolean firstAttempt) {
        timeText = "00:00.00";
        if (firstAttempt) {
            attemptNumber = 1;
        }
        forceRedraw = false;
        stepCount = 8;
        balanceX = 45056;
        offBalance = false;
        liftStage = 2;
        drift = 3;
        push = 3;
        driftTime = gameTime;
        lastKey = 52;
        animFrame = 0;
        barOffset = -32;
        poseToggle = false;
        stateTime = gameTime;
        needsRepaint = true;
        showHints = false;
    }

    /**
     * Releases what initLift loaded, and group 0 matches its loadFrameGroup(0).
     */
    public static void releaseLift() {
        releaseFrameGroup(0);
        poseData = null;
        poseTimes = null;
    }

    /**
     * Lift step. Intro poses play in liftStage 2, the start waits in stage 3, poses advance in
     * stage 4, balancing happens in stage 5, and the ending plays in stage 7 or 8 until stage 10.
     */
    public static void updateLift() {
        int poseIndex = animFrame / 13;
        if (eventState == 3) {
            eventState = 4;
            stateTime = gameTime;
            clockStartTime = gameTime;
            poseStartTime = gameTime;
            liftStage = 2;
            needsRepaint = true;
        }
        if (liftStage == 3) {
            // While waiting to start, the allowed range swings between 35 and 0 with a 720 ms
            // period. For example at sin 90 it is 35 − 35 = 0.
            balanceRange = 35 - (sinTable[(gameTime >> 2) % 180] * 70 / 2 >> 16);
            return;
        }
        if (eventState == 4) {
            stateTime = gameTime;
            if (liftStage != 2 && liftStage != 4) {
                if (liftStage == 5) {
                    // A held direction grows push by 3 per update. Reversing starts it again from
                    // a random 0 to 2 in the new direction.
                    if (anyKeyDown(leftKeys)) {
                        if (push > 0) {
                            push = -(randomAbs() % 3);
                        } else {
                            push -= 3;
                        }
                        drift = 0;
                    } else if (anyKeyDown(rightKeys)) {
                        if (push < 0) {
                            push = randomAbs() % 3;
                        } else {
                            push += 3;
                        }
                        drift = 0;
                    }
                    if (!anyKeyDown(leftKeys) && !anyKeyDown(rightKeys)) {
                        // balanceX moves by speed × frameDelta × 4 in 1/512 pixels, from drift
                        // while no direction is held or from push while one is.
                        balanceX += drift * frameDelta << 2;
                    } else {
                        balanceX += push * frameDelta << 2;
                    }
                    // Keeps the balance between x 53 and 123 (27136 = 53 << 9, 62976 = 123 << 9).
                    if (balanceX >> 9 < 53) {
                        balanceX = 27136;
                    }
                    if (balanceX >> 9 > 123) {
                        balanceX = 62976;
                    }
                    if (!anyKeyDown(leftKeys) && !anyKeyDown(rightKeys) && gameTime - driftTime >= 100) {
                        if (anyKeyDown(leftKeys)) {
                            drift += 3;
                        } else if (anyKeyDown(rightKeys)) {
                            drift -= 3;
                        } else if (containsInt(lastKey, leftKeys)) {
                            drift += 3;
                        } else if (containsInt(lastKey, rightKeys)) {
                            drift -= 3;
                        }
                        driftTime = gameTime;
                    }
                    // The range shrinks: by 3 every 300 ms while off balance, otherwise every
                    // second by 3 when over 17 pixels from centre or by 1 when closer.
                    if (offBalance && gameTime - decayTime >= 300) {
                        balanceRange -= 3;
                        decayTime = gameTime;
                    } else if (gameTime - decayTime >= 1000) {
                        if (Math.abs(88 - (balanceX >> 9)) > 17) {
                            balanceRange -= 3;
                        } else {
                            balanceRange--;
                        }
                        decayTime = gameTime;
                    }
                    if (balanceRange <= 0) {
                        recordResult();
                    }
                    // Inside 88 ± balanceRange the lift is balanced. Outside it the edges flash
                    // every 300 ms, and 1.5 s outside ends the attempt.
                    if (balanceX >> 9 <= 88 + balanceRange && balanceX >> 9 >= 88 - balanceRange) {
                        offBalance = false;
                    } else {
                        if (!offBalance) {
                            offBalance = true;
                            offBalanceTime = gameTime;
                            flashOn = true;
                            flashTime = gameTime;
                        }
                        if (gameTime - offBalanceTime >= 1500) {
                            recordResult();
                        }
                        if (gameTime - flashTime >= 300) {
                            flashOn = !flashOn;
                            flashTime = gameTime;
                        }
                    }
                    if (gameTime - poseStartTime >= 300) {
                        poseToggle = !poseToggle;
                        poseStartTime = gameTime;
                    }
                    // recordResult switches liftStage to 7 or 8, so updateTimeText is skipped on
                    // the update that ends the run.
                    if (liftStage != 7 && liftStage != 8) {
                        updateTimeText();
                    }
                } else if (liftStage == 7 || liftStage == 8) {
                    // The bar drops toward y 147 by 10 pixels per update.
                    if (barY < 147) {
                        barY += 10;
                        if (barY == 147) {
                            barY++;
                        }
                    }
                    if (barY > 147) {
                        barY = 147;
                    }
                    if (gameTime - poseStartTime >= poseTimes[poseIndex]) {
                        animFrame += 13;
                        ++poseIndex;
                        // The long ending stops at pose 42 and the short one at pose 58, then
                        // eventState 5 waits a second for the result.
                        if (liftStage == 7 && poseIndex == 42 || liftStage == 8 && poseIndex == 58) {
                            liftStage = 10;
                            eventState = 5;
                        }
                        poseStartTime = gameTime;
                    }
                }
            } else {
                if (liftStage == 4) {
                    // Stage 4 raises the bar offset 8 pixels per pose from pose 4.
                    barOffset = -32 + (poseIndex - 4 << 3);
                }
                // Short.MAX_VALUE marks a pose that waits for input.
                if (poseTimes[poseIndex] == Short.MAX_VALUE || gameTime - poseStartTime >= poseTimes[poseIndex]) {
                    animFrame += 13;
                    if (++poseIndex == 16) {
                        showHints = true;
                    }
                    // Pose 25 is the balancing pose. Every clock restarts here so decay and
                    // off-balance timing begin at liftStage 5.
                    if (poseIndex == 25) {
                        liftStage = 5;
                        barOffset = 0;
                        stateTime = gameTime;
                        decayTime = gameTime;
                        poseStartTime = gameTime;
                        clockStartTime = gameTime;
                    } else if (poseTimes[poseIndex] == Short.MAX_VALUE) {
                        ++liftStage;
                        forceRedraw = true;
                    }
                    poseStartTime = gameTime;
                }
            }
        }
        if (eventState == 5 && gameTime - stateTime >= 1000) {
            resultText = timeText;
            eventState = 11;
            needsRepaint = true;
        }
    }

    /**
     * Draws the lift: backdrop, plates on the ground, the tilting bar with plates, the figure, and
     * in play the balance gauge and marker.
     */
    public static void drawLift() {
        int poseIndex = animFrame / 13;
        // In liftStage 3 only the gauge area is redrawn each frame. A full redraw happens only when
        // fullRedraw or forceRedraw is set, and the clip is then reset to the whole screen.
        if (liftStage == 3) {
            setClipRect(graphics, 0, 0, 176, 182);
            drawImageAt(graphics, 3, 88, 37, 17, 0);
            drawImageAt(graphics, 64 - (balanceRange > 17 ? 1 : 0), 46, 53, 40, 0);
            drawImageAt(graphics, 64 - (balanceRange > 17 ? 1 : 0), 130, 53, 36, 0);
            setClipRect(graphics, 88 - balanceRange, 37, balanceRange << 1, 13);
            drawImageAt(graphics, 4, 88, 38, 17, 0);
            if (!fullRedraw && !forceRedraw) {
                return;
            }
            if (forceRedraw) {
                forceRedraw = false;
            }
            setClipRect(graphics, 0, 0, 176, 182);
        }
        // The ground line moves from 150 to 152 as the lift poses advance.
        int groundY = interpolate(150, 152);
        if (liftStage < 7) {
            barY = groundY - poseData[animFrame + 12];
            if (liftStage == 10) {
                barY = groundY;
            }
        }
        int h = interpolate(-9, 0);
        graphics.setColor(C_BLACK);
        graphics.fillRect(0, 0, 176, h);
        drawHeaderBar(0, h);
        h += 65;
        int sprite = sessionMode == 3 ? 65 : 52;
        for (int hillsX = 0; hillsX < 176; hillsX += 104) {
            drawImageAt(graphics, sprite, hillsX, h, 36, 0);
            drawImageAt(graphics, sprite, hillsX, h, 20, 0);
        }
        h += 33;
        for (int nearX = -15; nearX < 176; nearX += 208) {
            drawImageAt(graphics, 57, nearX, h, 20, 0);
        }
        h += 28;
        graphics.setColor(16768768);
        graphics.fillRect(0, h, 176, 182 - h);
        drawImageAt(graphics, 18, 73, groundY - 7, 20, 0);
        drawImageAt(graphics, 11 + poseData[animFrame + 9], 88 - poseData[animFrame + 10], groundY - poseData[animFrame + 11], 20, 0);
        drawImageAt(graphics, 13 + poseData[animFrame + 3], 88 - poseData[animFrame + 4], groundY - poseData[animFrame + 5], 20, 0);
        // The bar tilts 1 pixel per 7 pixels of balance offset. For example balanceX at x 109
        // gives 3.
        int barTilt = liftStage == 5 ? ((balanceX >> 9) - 88) / 7 : 0;
        int leftX = 74 + barTilt;
        int rightX = 102 + barTilt;
        graphics.setColor(9134848);
        int w = getImageWidth(0);
        graphics.fillRect(leftX - (w >> 1), groundY - 1, rightX - leftX + w, 3);
        graphics.setColor(8355711);
        // The three lines draw a 3-pixel bar, dark, light, dark. One end rises and the other falls
        // by barTilt.
        graphics.drawLine(71 + barTilt, barY - barTilt - 1, 104 + barTilt, barY + barTilt - 1);
        graphics.setColor(13421772);
        graphics.drawLine(71 + barTilt, barY - barTilt, 104 + barTilt, barY + barTilt);
        graphics.setColor(8355711);
        graphics.drawLine(71 + barTilt, barY - barTilt + 1, 104 + barTilt, barY + barTilt + 1);
        graphics.setColor(9134848);
        for (int plate = 1; plate <= 3; ++plate) {
            leftX -= plateGaps[plate - 1];
            rightX += plateGaps[plate - 1];
            int plateWidth = getImageWidth(plate - 1);
            int plateHeight = getImageHeight(plate - 1) >> 1;
            graphics.fillRect(leftX - (plateWidth >> 1), groundY - (plateHeight >> 1), plateWidth, plateHeight);
            graphics.fillRect(rightX - (plateWidth >> 1), groundY - (plateHeight >> 1), plateWidth, plateHeight);
            // Each plate moves further out by plateGaps and follows the tilt in proportion to its
            // position: plate * barTilt / 2.
            drawImageAt(graphics, plate - 1, leftX, barY + -barTilt * plate / 2, 3, 0);
            drawImageAt(graphics, plate - 1, rightX, barY + barTilt * plate / 2, 3, 0);
        }
        sprite = poseData[animFrame] + 15;
        if (liftStage == 5 && poseIndex == 25) {
            int tilt = (balanceX >> 9) - 88;
            if (tilt < -15 || tilt > 15) {
                sprite = 17;
            }
            if (poseToggle) {
                sprite = 16;
            }
        }
        drawImageAt(graphics, sprite, 88 - poseData[animFrame + 1], groundY - poseData[animFrame + 2], 20, 0);
        int bodyX = 88 - poseData[animFrame + 7];
        int bodyY = groundY - poseData[animFrame + 8];
        sprite = poseData[animFrame + 6] + 6;
        if (liftStage == 5 && poseIndex == 25) {
            int tilt = (balanceX >> 9) - 88;
            if (tilt < -15) {
                sprite = 9;
                bodyX = 69;
                bodyY = 105;
            }
            if (tilt > 15) {
                sprite = 10;
                bodyX = 74;
                bodyY = 106;
            }
        }
        drawImageAt(graphics, sprite, bodyX, bodyY, 20, 0);
        if (eventState == 4) {
            if (offBalance && flashOn) {
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, 176, 4);
                graphics.fillRect(0, 4, 4, 182);
                graphics.fillRect(172, 0, 4, 182);
                graphics.fillRect(0, 178, 176, 4);
            }
            drawImageAt(graphics, 3, 88, 37, 17, 0);
            if (liftStage >= 3) {
                setClipRect(graphics, 88 - balanceRange, 37, balanceRange * 2, 13);
                drawImageAt(graphics, 4, 88, 38, 17, 0);
                setClipRect(graphics, 0, 0, 176, 182);
                if (showHints) {
                    drawImageAt(graphics, 59, 46, 53, 40, 0);
                    drawImageAt(graphics, 61, 130, 53, 36, 0);
                }
            }
            if (liftStage >= 5) {
                // The balance marker sits lower the further it is from centre, 0 to 4 pixels below
                // y 42.
                int deviation = Math.abs(88 - (balanceX >> 9));
                int markerY = 42;
                if (deviation > 0) {
                    if (deviation < 4) {
                        ++markerY;
                    } else if (deviation < 20) {
                        markerY += 2;
                    } else if (deviation < 30) {
                        markerY += 3;
                    } else {
                        markerY += 4;
                    }
                }
                drawImageAt(graphics, 5, balanceX >> 9, markerY, 17, 0);
            }
            drawImageAt(graphics, 58, 88, 182, 33, 0);
            drawTextWithFont(graphics, 256, timeText, 88, 177, 33);
        }
    }

    public static void liftKeyPressed(int keyCode) {
        if (liftStage == 3 && containsInt(keyCode, liftStartKeys)) {
            // Keeps the starting range at least 2 so liftStage 5 does not end on its first update
            // with a range of 0 or less.
            if (balanceRange < 2) {
                balanceRange = 2;
            }
            liftStage = 4;
            poseStartTime = gameTime;
            balanceX = 45056;
            animFrame += 13;
            return;
        }
        if (eventState == 5) {
            resultText = timeText;
            eventState = 11;
            return;
        }
        if (eventState != 4) {
            return;
        }
        // Once the ending has played, keypad 5 (53) opens the result confirmation.
        if (liftStage == 10 && keyCode == 53) {
            resultText = timeText;
            eventState = 11;
        }
    }

    /**
     * Releasing a direction carries the current push over as drift. lastKey remembers the
     * direction.
     */
    public static void liftKeyReleased(int keyCode) {
        if (containsInt(keyCode, leftKeys)) {
            drift = push;
            lastKey = keyCode;
        } else if (containsInt(keyCode, rightKeys)) {
            drift = push;
            lastKey = keyCode;
        }
    }

    /**
     * Stores the attempt result from the balance time and starts the ending animation. Times of 15
     * s or more play the long ending from pose 26 (338 / 13). Shorter ones play the short ending
     * from pose 43 (559 / 13).
     */
    public static void recordResult() {
        if (clockTime <= 0) {
            clockTime = 10;
            timeText = "00.01";
        }
        if (clockTime <= 3000) {
            attemptPoints = 0;
        } else {
            // Points per 96 ms past 3 s. For example 27000 ms gives 24000 / 96 = 250.
            attemptPoints = (clockTime - 3000) / 96;
        }
        entries[currentEntry].setResult(clockTime, attemptPoints, clockTime < 60000 ? timeText.substring(3) : timeText);
        if (clockTime >= 15000) {
            liftStage = 7;
            animFrame = 338;
        } else {
            liftStage = 8;
            animFrame = 559;
        }
    }

    /**
     * Returns from until pose 15 in stages 4 to 6, then moves by (to − from) / 20 per pose index,
     * and returns to from stage 7 on. For example (150, 152) at pose 15 gives 151 and at pose 20
     * gives 152.
     */
    public static int interpolate(int from, int to) {
        if (liftStage >= 7) {
            return to;
        }
        if (liftStage >= 4 && liftStage < 7 && animFrame / 13 >= 15) {
            return from + animFrame / 13 * (to - from) / 20;
        }
        return from;
    }

    /**
     * Loads the throw images and strings. A fresh run gives every entry a "0.00m" note, then the
     * first throw is reset.
     */
    public static void initThrow() {
        loadFrameGroup(6);
        loadStrings(5);
        if (!continuingSession) {
            for (int i = 0; i < entries.length; ++i) {
                entries[i].note = "0.00m";
            }
        }
        markerOffsets = new short[27];
        int resumed = 0;
        if (continuingSession && attemptNumber != -1) {
            resumed = 1;
        }
        // attemptNumber is reset only when no loaded data with attemptNumber other than -1 is being
        // resumed.
        resetThrow(1 - resumed != 0);
    }

    public static void resetThrow(boolean firstAttempt) {
        for (int i = 0; i < 27; ++i) {
            // Marker i starts at (2 + i) × 100 hundredths, so markers run from 2 to 28 units,
            // matching their labels.
            markerOffsets[i] = (short) (200 + i * 100);
        }
        if (firstAttempt) {
            attemptNumber = 1;
        }
        distance = 0;
        flightHeight = 70;
        lastDistance = 0;
        throwPhase = 2;
        throwPower = 1;
        needleSpeed = 14;
        needleAngle = 0;
        runOffset = 0;
        pressedKey = 0;
        markedAngle = -1;
        pressHandled = false;
        pressMissed = false;
        animFrame = 0;
        timeText = "0.00m";
        phaseStartTime = gameTime;
    }

    /**
     * Undoes initThrow, releasing frame group 6 and string set 5.
     */
    public static void releaseThrow() {
        markerOffsets = null;
        releaseFrameGroup(6);
        releaseStrings(5);
    }

    /**
     * The throw ran out of time: the attempt counts as a no-throw, and a better earlier attempt
     * stays.
     */
    public static void finishAttempt() {
        entries[currentEntry].setResult(0, 0, timeText);
    }

    /**
     * Throw step. The run-up gauge runs in phase 3, the release animation in 4, the flight in 7,
     * the landing in 8, and phases 6 and 9 end the attempt.
     */
    public static void updateThrow() {
        if (eventState == 3) {
            eventState = 4;
            throwStartTime = gameTime;
            phaseStartTime = gameTime;
            backdropPending = true;
        }
        if (eventState != 4) {
            return;
        }
        // throwPhase 6 and 9 are end states. One second later the result is handed over as
        // eventState 11.
        if ((throwPhase == 6 || throwPhase == 9) && gameTime - phaseStartTime >= 1000) {
            resultText = timeText;
            eventState = 11;
        }
        if (throwPhase == 2 && gameTime - phaseStartTime > 500) {
            throwPhase = 3;
            phaseStartTime = gameTime;
        }
        if (throwPhase == 3) {
            if (containsInt(pressedKey, leftKeys) && !pressHandled) {
                pressHandled = true;
                // The press is judged by how many degrees before 180 it was marked. A gap of 0 to
                // 47 gives bonus = 70 - gap (23 to 70), so needleSpeed gains 3 to 10 and throwPower
                // 12 to 36. A gap of 48 to 70 costs one throwPower. Anything else halves both, with
                // needleSpeed never below 14.
                int gap = 180 - (markedAngle >> 8);
                if (gap >= 0 && gap <= 70) {
                    if (gap > 47) {
                        if (throwPower > 1) {
                            --throwPower;
                        }
                    } else {
                        int bonus = 70 - gap;
                        needleSpeed += bonus / 7;
                        throwPower += 1 + bonus / 2;
                        if (throwPower > 145) {
                            throwPower = 145;
                        }
                    }
                } else {
                    pressMissed = true;
                    if (throwPower > 1) {
                        throwPower /= 2;
                    }
                    needleSpeed /= 2;
                    if (needleSpeed < 14) {
                        needleSpeed = 14;
                    }
                }
            }
            // The frame interval is 500 - 4 * throwPower ms, so 496 ms at throwPower 1. From
            // throwPower 125 up the threshold is 0 or less and the frame advances every update.
            // Frames cycle 0 to 6.
            if (gameTime - phaseStartTime >= 500 - throwPower * 4) {
                if (++animFrame == 7) {
                    animFrame = 0;
                }
                phaseStartTime = gameTime;
            }
            // runOffset reaches 47 at 9000 ms, and the attempt ends once it exceeds 47.
            runOffset = (gameTime - throwStartTime) * 47 / 9000;
            if (runOffset > 47) {
                throwPhase = 6;
                phaseStartTime = gameTime;
                finishAttempt();
                return;
            }
            int previousAngle = needleAngle >> 8;
            needleAngle += needleSpeed * frameDelta << 1;
            if (pressedKey == 0 && previousAngle < 180 && needleAngle >> 8 > 180) {
                pressMissed = true;
                if (throwPower > 1) {
                    throwPower /= 2;
                }
                needleSpeed /= 2;
                if (needleSpeed < 14) {
                    needleSpeed = 14;
                }
            }
            if (needleAngle >> 8 >= 360) {
                needleAngle -= 92160;
                markedAngle = -1;
                pressMissed = false;
                pressHandled = false;
                pressedKey = 0;
            }
        } else if (throwPhase == 4) {
            // Phase 4 shows a release frame every 125 ms until animFrame 8 starts the flight.
            if (gameTime - phaseStartTime >= 125) {
                if (++animFrame == 8) {
                    throwPhase = 7;
                }
                phaseStartTime = gameTime;
            }
        } else if (throwPhase == 5 && gameTime - phaseStartTime >= 1000) {
            throwPhase = 7;
        } else if (throwPhase == 7 && gameTime - phaseStartTime >= 66) {
            distance += velocityX;
            flightHeight += velocityY;
            velocityY -= 10;
            flightHeightFixed = flightHeight << 16;
            int whole = distance / 100;
            int fraction = distance % 100;
            timeText = new StringBuffer().append(whole).append(',').append((fraction < 10 ? new StringBuffer("0").append(fraction).toString() : new StringBuffer().append(fraction).toString())).append(strings[47]).toString();
            // Landing happens once flightHeight falls to -32. The random adjustment is added to
            // distance and subtracted from every marker, so the markers move with the new distance.
            if (flightHeight <= -32) {
                int jitter = 10 - randomAbs() % 20;
                for (int i = 0; i < 27; ++i) {
                    markerOffsets[i] -= jitter;
                }
                distance += jitter;
                int finalWhole = distance / 100;
                int finalFraction = distance % 100;
                timeText = new StringBuffer().append(finalWhole).append(',').append((finalFraction < 10 ? new StringBuffer("0").append(finalFraction).toString() : new StringBuffer().append(finalFraction).toString())).append(strings[47]).toString();
                // Points scale distance so that 2267 hundredths give 250.
                attemptPoints = distance * 250 / 2267;
                entries[currentEntry].setResult(distance, attemptPoints, timeText);
                flightHeight = -32;
                throwPhase = 8;
                animFrame = 0;
                phaseStartTime = gameTime;
            }
            for (int i = 0; i < 27; ++i) {
                // Markers move back by the distance gained this step, so they scroll past the
                // thrown object.
                markerOffsets[i] -= distance - lastDistance;
            }
            lastDistance = distance;
            phaseStartTime = gameTime;
            ++flightTick;
        } else if (throwPhase == 8 && gameTime - phaseStartTime >= 66) {
            if (++animFrame == landingFrames.length) {
                throwPhase = 9;
            }
            phaseStartTime = gameTime;
        }
    }


    public static void throwKeyPressed(int keyCode) {
        if (throwPhase == 1) {
            throwPhase = 2;
            phaseStartTime = gameTime;
            throwStartTime = gameTime;
        } else if (throwPhase == 3) {
            // markedAngle == -1 means no needleAngle has been marked yet, so only the first press
            // of these keys records one.
            if (containsInt(keyCode, leftKeys) && markedAngle == -1) {
                pressedKey = keyCode;
                markedAngle = needleAngle;
            } else if (containsInt(keyCode, rightKeys) && runOffset >= 24) {
                // needleAngle keeps 8 fractional bits, so needleAngle >> 8 is whole degrees and is
                // used as the sin/cos table index.
                if (needleAngle >> 8 > 180) {
                    needleAngle = 2 << 8;
                } else if (needleAngle >> 8 > 88) {
                    needleAngle = 88 << 8;
                } else {
                    // Addition binds tighter than shift, so this is (needleAngle + 11520) >> 1: the
                    // needleAngle averaged with 45 degrees (11520 = 45 << 8). For example, 30
                    // degrees (7680) gives 9600, which is 37 degrees after >> 8.
                    needleAngle = needleAngle + 11520 >> 1;
                }
                if (throwPower < 108) {
                    throwPower = 108;
                }
                if (throwPower > 145) {
                    throwPower = 145;
                }
                // The trig tables are scaled by 65536, so >> 16 leaves a component of throwPower,
                // which is clamped to 108..145 just above.
                velocityX = cosTable[(needleAngle >> 8) % 360] * throwPower >> 16;
                velocityY = sinTable[(needleAngle >> 8) % 360] * throwPower >> 16;
                // discriminant of the flight parabola
                int discriminant = velocityY * velocityY - -40 * flightHeight;
                flightTime = 0;
                if (discriminant >= 0) {
                    flightTime = (-velocityY - integerSqrt(discriminant)) / -10;
                }
                flightTime = flightTime * 100 / 987;
                throwPhase = 4;
                phaseStartTime = gameTime;
                flightTick = 0;
            }
        } else if (throwPhase == 6 || throwPhase == 9) {
            resultText = timeText;
            eventState = 11;
        }
    }

    /**
     * Draws the throw: during flight and landing, a band whose height follows the flight arc with
     * distance markers; before that, the run-up with the angle gauge and thrower.
     */
    public static void drawThrow() {
        if (throwPhase >= 7) {
            // flightTick * 180 / flightTime sweeps 0..180 degrees over the flight. bandH goes 123
            // -> 78 at mid-flight -> 123, and the band stays centred on row 91.
            int bandH = 123 - (sinTable[(flightTick * 180) / flightTime] * 45 >> 16);
            graphics.setColor(0xFFDF00);

            graphics.fillRect(0, 91 - (bandH >> 1), 176, bandH);
            graphics.setColor(0x4650AC);
            graphics.fillRect(0, (91 - (bandH >> 1)) - 2, 176, 2);
            graphics.fillRect(0, 91 + (bandH >> 1), 176, 2);

            for(int marker = 0; marker < 27; marker++){
                // The divisor is 201 - bandH: 78 at the ends of the flight and 123 at mid-flight,
                // so the distance markers spread or bunch together with the band.
                int markerX = 88 + (((44 * markerOffsets[marker]) / (123 - (bandH - 78))));
                if (markerX >= 0 && markerX < 176)
                {
                    graphics.setColor(0x4650AC);

                    graphics.drawArc(markerX - (22 + bandH / 13), 91 - (bandH >> 1) - bandH / 13, 22 + bandH / 13, (bandH * 165) / 137, 270, 180);
                    drawTextWithFont(graphics, 0, (new StringBuffer()).append(2 + marker).append(strings[47]).toString(), markerX, (91 - (bandH >> 1)) + 5, 17);
                    drawTextWithFont(graphics, 0, (new StringBuffer()).append(2 + marker).append(strings[47]).toString(), markerX, (91 + (bandH >> 1)) - 5, 33);
                }
            }

            graphics.setColor(0x75A0CC);

            graphics.fillRect(0, 0, 176, (91 - (bandH >> 1)) - 2);

            graphics.fillRect(0, 91 + (bandH >> 1) + 2, 176, (91 - (bandH >> 1)) - 2);
            if (throwPhase >= 8)
            {
                if (throwPhase == 8)
                {
                    for (int i = 0; i < 360; i += 72){
                        int xPos = 88 + animFrame * 2 + ((cosTable[(i + animFrame * 5) % 360] * (animFrame * 4)) >> 16);
                        int yPos = 91 - animFrame * 2 + ((sinTable[(i + animFrame * 5) % 360] * (animFrame * 4)) >> 16);
                        drawImageAt(graphics, 79 + landingFrames[animFrame], xPos, yPos, 3, 0);
                    }
                }
                // After landing the landing image stays at the centre, with a bouncing object
                // moving right 29 pixels per frame.
                drawImageAt(graphics, 83, 88, 91, 3, 0);

                int image = 77 + (animFrame >= 1 && animFrame <= 3 ? 1 : 0);
                graphics.setColor(0x8B6300);
                graphics.fillArc(88 + animFrame * 29 - (17 * 3) / 4, 91 + 17 / 2, 17, (17 * 4) / 5, 0, 360);
                drawImageAt(graphics, image, 88 + animFrame * 29, 91, 3, 0);
            } else if (throwPhase >= 7)
            {
                // At bandH 78, r = 139 + 116 = 255 and g = 99 + 124 = 223. The clamps cap any
                // overshoot from integer rounding.
                int r = 139 + ((116 * (123 - bandH)) / 45);
                int g = 99 + ((124 * (123 - bandH)) / 45);
                if(r > 255) r = 255;
                if(g > 223) g = 223;
                graphics.setColor((r << 16) | (g << 8));

                // This gives 8 at bandH 123 (9 clamped down) and 4 near mid-flight (9 - 11 clamped
                // up).
                int shadowSize = 9 - (123 - bandH) / 4;
                if(shadowSize < 4) shadowSize = 4;
                if(shadowSize > 8) shadowSize = 8;
                graphics.fillArc((flightHeightFixed >= 88 ? 88 : flightHeightFixed) - (9 - shadowSize) * 3 - shadowSize / 2, 91 + (shadowSize >> 1) + (9 - shadowSize) * 2 - shadowSize / 2, shadowSize, (shadowSize * 4) / 5, 0, 360);

                int idx = (((sinTable[(flightTick * 180) / flightTime] * 4) >> 16));
                if(idx < 0) idx = 0;
                if(idx > 3) idx = 3;
                drawImageAt(graphics, 75 + idx, flightHeightFixed >= 88 ? 88 : flightHeightFixed, 91, 3, 0);
            }
            drawImageAt(graphics, 58, 88, 182, 33, 0);
            drawTextWithFont(graphics, 256, timeText, 88, 177, 33);
        } else
        {
            drawRunUp();
            if (eventState == 4)
            {
                drawImageAt(graphics, 54, 88, 53, 3, 0);
                drawImageAt(graphics, 74, 88, 32, 17, 0);
                if (runOffset >= 24) drawImageAt(graphics, 73, 89, 53, 36, 0);
                if (throwPhase == 3 || throwPhase == 2)
                {
                    drawImageAt(graphics, 56, 63, 53, 10, 0);

                    graphics.setColor(0xffffff);
                    int dx = (cosTable[(needleAngle >> 8) % 360] * 19) >> 16;
                    int dy = (sinTable[(needleAngle >> 8) % 360] * 19) >> 16;
                    graphics.drawLine(88, 53, 88 + dx,  53 - dy);
                    drawImageAt(graphics, 55, 88, 53, 3, 0);
                    if (markedAngle != -1) {
                        int bx = 88 + ((cosTable[(markedAngle >> 8) % 360] * 19) >> 16);
                        int by = 53 - ((sinTable[(markedAngle >> 8) % 360] * 19) >> 16);
                        if (pressMissed) drawImageAt(graphics, 51, bx, by, 3, 0);
                        else drawImageAt(graphics, 50, bx, by, 3, 0);
                    }
                }
                if (throwPhase == 4) {
                    int bx = 88 + ((cosTable[(needleAngle >> 8) % 360] * 25) >> 16);
                    int by = 53 - ((sinTable[(needleAngle >> 8) % 360] * 25) >> 16);
                    drawImageAt(graphics, 50, bx, by, 3, 0);
                }
                if (throwPhase == 6) drawMessageBox(0, strings[74]);
            }
            // Thrower image 84 plus animFrame, anchored bottom centre at y 136.
            drawImageAt(graphics, 84 + animFrame, 88, 136, 33, 0);
        }
    }

    /**
     * Draws the run-up scene, scrolled left by runOffset: ground, hills, header band and the
     * throwing lane that lengthens as runOffset grows.
     */
    public static void drawRunUp()
    {
        int y = 91;
        for (int layerX = (-10 - runOffset) % 208; layerX < 176; layerX += 208) drawImageAt(graphics, 57, layerX, y, 36, 0);

        y -= 61;
        int hillsImage = sessionMode == 3 ? 65 : 52;
        // Image 52/53 alternates every 500 ms counted from gameStartTime. sessionMode 3 always
        // shows 65.
        if (sessionMode != 3) if ((((gameTime - gameStartTime) % 1000) >= 500)) hillsImage = 53;

        for (int layerX = (-10 - runOffset) % 104; layerX < 176; layerX += 104) {
            drawImageAt(graphics, hillsImage, layerX, y, 20, 0);
            drawImageAt(graphics, hillsImage, layerX, y, 36, 0);
        }

        int headerY = y - 33;
        headerY -= 32;
        drawHeaderBar(-10 - runOffset, headerY);

        if (backdropPending && headerY > 0)
        {
            graphics.setColor(0x395A67);
            graphics.fillRect(0, 0, 176, headerY);
            backdropPending = false;
        }

        graphics.setColor(0x75A0CC);
        graphics.fillRect(0, 91, 176, 91);
        graphics.setColor(0xFFDF00);
        graphics.fillRect(92 - runOffset, 125, 84 + runOffset, 22);
        graphics.setColor(0x4650AC);
        graphics.fillRect(92 - runOffset, 123, 84 + runOffset, 2);
        graphics.fillRect(92 - runOffset, 147, 84 + runOffset, 2);

        drawImageAt(graphics, 82, 108 - runOffset, 122, 17, 0);
        drawImageAt(graphics, 75, 27 - runOffset, 165, 20, 0);
        drawImageAt(graphics, 75, 22 - runOffset, 168, 20, 0);
        drawImageAt(graphics, 75, 32 - runOffset, 168, 20, 0);
    }

    /**
     * Allocates the 48 gates, lays them out, marks sprint-style attempts (-1) and loads images
     * (group 7).
     */
    public static void initSlalom() {
        gateX = new short[48];
        gateY = new int[48];
        gatePassed = new boolean[48];
        attemptNumber = -1;
        resetSlalom();
        loadFrameGroup(7);
    }

    /**
     * Frees the gate arrays and images loaded by initSlalom.
     */
    public static void releaseSlalom() {
        gateX = null;
        gateY = null;
        gatePassed = null;
        releaseFrameGroup(7);
    }

    /**
     * Resets the run: the skier at x 88 (45056 = 88 << 9), speed 4, and 48 gates placed 69 pixels
     * apart upward with random sideways steps kept within x 20 to 156.
     */
    public static void resetSlalom() {
        timeText = "00:00.00";
        snowScroll = -512;
        bannerScroll = -180224;
        gateIndex = 0;
        skierState = 1;
        speed = 4;
        skierX = 45056;
        steering = 0;
        int gateNum = 0;
        int xPos = 88;
        int yPos = 91;
        // Gate gateNum starts at y 91 - 69*gateNum, so gate 47 begins at -3152 px. delta is a
        // random step from -67 to 68 px.
        while (gateNum < 48) {
            gatePassed[gateNum] = false;
            gateX[gateNum] = (short) xPos;
            gateY[gateNum] = yPos << 9;
            int delta = 68 - randomAbs() % 136;
            // xPos is set to the wall before the reflection term is computed, so that term is 0 and
            // the step is just reversed. For example, xPos 30 and delta -25 lands at 20 + 25 = 45.
            if (delta < 0 && xPos + delta < 20) {
                xPos = 20;
                delta = -(delta + (xPos - 20));
            } else if (delta > 0 && xPos + delta > 156) {
                xPos = 156;
                delta = -(delta - (156 - xPos));
            }
            xPos += delta;
            gateNum++;
            yPos -= 69;
        }
        animStep = 0;
        pressMissed = false;
        finished = false;
        raceStartTime = gameTime;
        stateTime = gameTime;
        eventStateTime = gameTime;
    }

    public static void updateSlalom() {
        // This is a 3000 ms countdown. drawSlalom shows strings[65 + whole seconds] while
        // eventState stays 3.
        if(eventState == 3 && gameTime - eventStateTime >= 3000){
            eventState = 4; eventStateTime = gameTime; clockStartTime = gameTime;
        }
        if (eventState == 4) {
            // skierState 64 means finished. It is held for 1000 ms, then the time becomes
            // resultText and the game moves to eventState 11.
            if (skierState == 64) {
                if (gameTime - eventStateTime >= 1000) {
                    resultText = timeText;
                    eventState = 11;
                }
                return;
            }
            if (!finished)
                updateTimeText();
            if (skierState == 2) {
                int limit = 381;
                if (gameTime - stateTime > limit) {
                    if (finished) skierState = 64;
                    else {
                        skierState = 3;
                        animStep = 0;
                        stateTime = gameTime;
                    }
                } else {
                    // Moves the skier image from the previous gate to the current one over 381 ms.
                    skierDrawX = gateX[gateIndex - 1] + (((gameTime - stateTime) * (gateX[gateIndex] - gateX[gateIndex - 1])) / limit);
                    skierDrawY = (gateY[gateIndex - 1] >> 9) - (((gameTime - stateTime) * ((gateY[gateIndex - 1] >> 9) - (gateY[gateIndex] >> 9))) / limit);
                }
            }
            if (skierState == 4) {
                int limit = 381;
                if (gameTime - stateTime > limit) {
                    if (finished) skierState = 64;
                    else {
                        skierState = 5;
                        animStep = 0;
                        stateTime = gameTime;
                    }
                } else {
                    skierDrawX = gateX[gateIndex - 1] + (((gameTime - stateTime) * (gateX[gateIndex] - gateX[gateIndex - 1])) / limit);
                    skierDrawY = (gateY[gateIndex - 1] >> 9) - (((gameTime - stateTime) * ((gateY[gateIndex - 1] >> 9) - (gateY[gateIndex] >> 9))) / limit);
                }
            }
            if (skierState == 6) {
                int limit = 381;
                if (gameTime - stateTime > limit) {
                    if (finished) skierState = 64;
                    else {
                        animStep = 0;
                        skierState = 1;
                    }
                } else skierDrawY = (gateY[gateIndex - 1] >> 9) - (((gameTime - stateTime) * ((gateY[gateIndex - 1] >> 9) - (gateY[gateIndex] >> 9))) / limit);
            }
            // leftTurnSteps and rightTurnSteps hold 5-int records: image, dx, dy, anchor, duration.
            // Their lengths must be multiples of 5 so that the == check ends the sequence.
            if (skierState == 3 && gameTime - stateTime >= leftTurnSteps[animStep + 4]) {
                if ((animStep += 5) == leftTurnSteps.length) skierState = 1;
                stateTime = gameTime;
            } else if (skierState == 5 && gameTime - stateTime >= rightTurnSteps[animStep + 4]) {
                if ((animStep += 5) == rightTurnSteps.length) skierState = 1;
                stateTime = gameTime;
            }
            // Each held direction changes steering by 3, resetting it first when it points the
            // other way.
            if (anyKeyDown(leftKeys)) {
                if (steering > 0) steering = -3;
                else steering -= 3;
            }
            if (anyKeyDown(rightKeys)) {
                if (steering < 0) steering = 3;
                else steering += 3;
            }
            // skierX moves in 1/512 pixels and stays within x 10 to 166.
            skierX += steering * frameDelta << 2;
            if (skierX >> 9 < 10) {
                skierX = 5120;
            }
            if (skierX >> 9 > 166) {
                skierX = 84992;
            }
            snowScroll += speed * frameDelta << 2;
            bannerScroll += speed * frameDelta << 2;
            // The snow wraps every 88 pixels and the banner every 352.
            if (snowScroll >> 9 > 0) {
                snowScroll -= 45056;
            }
            if (bannerScroll >> 9 >= 270) {
                bannerScroll -= 180224;
            }
            for (int i = 0; i < 48; i++) {
                // Every gate scrolls down by the speed.
                gateY[i] += speed * frameDelta << 2;
            }
            if (gateIndex < 47 && (skierState == 1 || skierState == 3 || skierState == 5)) {
                gateReached = false;
                pressMissed = false;
                int nextGateY = gateY[gateIndex + 1] >> 9;
                // The skier rides row 91, so a gate below 104 (91 + 13) has been missed: speed
                // drops by 2 to at least 1, and pressMissed is set.
                if (nextGateY > 104) {
                    speed -= 2;
                    if (speed < 1) {
                        speed = 1;
                    }
                    gateReached = true;
                    pressMissed = true;
                } else if (absValue(nextGateY - 91) < 13 && absValue((skierX >> 9) - gateX[gateIndex + 1]) < 9) {
                    gatePassed[gateIndex + 1] = true;
                    gateHitTime = gameTime;
                    speed += 2;
                    if (speed > 15) {
                        speed = 15;
                    }
                    gateReached = true;
                }
                if (gateReached) {
                    short cur = gateX[gateIndex];
                    short next = gateX[gateIndex + 1];
                    // Passing to the next gate picks the move animation from its side: state 2 for
                    // left, 4 for right and 6 for straight.
                    if (cur == next) {
                        skierState = 6;
                    } else if (next < cur) {
                        skierState = 2;
                    } else {
                        skierState = 4;
                    }
                    skierDrawX = cur;
                    skierDrawY = gateY[gateIndex] >> 9;
                    gateIndex++;
                    if (gateIndex == 47) {
                        // The bonus is remaining / 192; for example, clockTime 41600 gives 38400
                        // / 192 = 200. Under 60000, substring(3) drops the "mm:" part of
                        // "mm:ss.hh".
                        int remaining = 80000 - clockTime;
                        if (remaining <= 0) {
                            attemptPoints = 0;
                        } else {
                            attemptPoints = remaining / 192;
                        }
                        entries[currentEntry].setResult(clockTime, attemptPoints, clockTime < 60000 ? timeText.substring(3) : timeText);
                        finished = true;
                    }
                    animStep = 0;
                    stateTime = gameTime;
                }
            }
            eventStateTime = gameTime;
            return;
        }
    }

    /**
     * Draws the slalom: two offset snow tile grids, the banner, passed and upcoming gates, the
     * countdown, the skier and the clock.
     */
    public static void drawSlalom() {
        for (int l = snowScroll >> 9; l < 182; l += 88) {
            for (int k = 88; k >= 0; k -= 88) {
                drawImageAt(graphics, 92, k, l, 24, 0);
            }
        }

        for (int l = (snowScroll >> 9) - 44; l < 182; l += 88) {
            for (int k = 88; k < 176; k += 88) {
                drawImageAt(graphics, 92, k, l, 20, 0);
            }
        }

        int bannerY = (bannerScroll >> 9) - 44;
        if (bannerY > -88 && bannerY < 182) {
            drawImageAt(graphics, 93, 88, bannerY, 20, 0);
        }

        int y;
        // Walks down from the current gate to gate 0, stopping at the first one below the screen.
        for (int k = gateIndex; k < 48; k--) {
            if (k < 0) {
                break;
            }
            if ((y = gateY[k] >> 9) >= 182) {
                break;
            }
            drawSegmentMarker(k, y);
            drawImageAt(graphics, 94, gateX[k], y, 3, 0);
            if (gatePassed[k]) {
                if (gameTime - gateHitTime < 100) {
                    drawImageAt(graphics, 97, gateX[k], y - 2, 3, 0);
                } else {
                    drawImageAt(graphics, 96, gateX[k], y - 2, 3, 0);
                }
            }
        }

        // Walks up from the next gate, stopping at the first one above y -13.
        for (int k = gateIndex + 1; k < 48; k++) {
            if ((y = gateY[k] >> 9) <= -13) {
                break;
            }
            drawSegmentMarker(k, y);
            drawImageAt(graphics, 94, gateX[k], y, 3, 0);
        }
        if (eventState == 3) {
            int i = (gameTime - eventStateTime) / 1000;
            if (i != countdownStep) countdownStep = (byte) i;
            drawMessageBox(0, strings[65 + i]);
        }
        if (skierState == 1 || skierState == 64) {
            drawImageAt(graphics, 103, gateX[gateIndex], (gateY[gateIndex] >> 9) - 10, 17, 0);
        } else if (skierState == 2) {
            drawImageAt(graphics, 98, skierDrawX, skierDrawY, 17, 0);
        } else if (skierState == 4) {
            drawImageAt(graphics, 100, skierDrawX, skierDrawY, 17, 0);
        } else if (skierState == 3) {
            drawImageAt(graphics, leftTurnSteps[animStep], skierDrawX + leftTurnSteps[animStep + 1], (gateY[gateIndex] >> 9) + leftTurnSteps[animStep + 2], leftTurnSteps[animStep + 3], 0);
        } else if (skierState == 5) {
            drawImageAt(graphics, rightTurnSteps[animStep], skierDrawX + rightTurnSteps[animStep + 1], (gateY[gateIndex] >> 9) + rightTurnSteps[animStep + 2], rightTurnSteps[animStep + 3], 0);
        } else if (skierState == 6) {
            drawImageAt(graphics, 102, gateX[gateIndex - 1], skierDrawY, 17, 0);
        }

        if (eventState == 3 || eventState == 4) {
            drawImageAt(graphics, 95, skierX >> 9, 91, 3, 0);
        }
        // Steering hints show for the first 3 s of the run.
        if (eventState == 4 && gameTime - clockStartTime < 3000) {
            drawImageAt(graphics, 59, 17, 91, 6, 0);
            drawImageAt(graphics, 61, 159, 91, 10, 0);
        }
        drawImageAt(graphics, 58, 130, 163, 20, 0);
        drawTextWithFont(graphics, 256, timeText, 136, 167, 20);
    }

    /**
     * The argument is not used. Only the finished state (64) triggers the switch to eventState 11.
     */
    public static void slalomKeyPressed(int keyCode) {
        if (skierState == 64) {
            resultText = timeText;
            eventState = 11;
            return;
        }
    }

    /**
     * Every 16th gate gets a band across the slope, and gate 47, the last, gets finish stripes.
     */
    public static void drawSegmentMarker(int gateNum, int y) {
        if (gateNum % 16 == 0) {
            graphics.setColor(0x4650AC);
            graphics.fillRect(0, y, 176, 4);
        }
        if (gateNum == 47) {
            graphics.setColor(0xFFDF00);
            graphics.fillRect(0, y, 176, 6);
            graphics.fillRect(0, y + 10, 176, 6);
            graphics.setColor(0x4650AC);
            graphics.fillRect(0, y + 6, 176, 4);
        }
    }

    /**
     * Keeps the midlet and this instance for the static code. The game thread is created here but
     * not started.
     */
    public GameCanvas(MainMidlet mainMidlet) {
        ownerMidlet = mainMidlet;
        instance = this;
        gameThread = new Thread(this);
    }
}
