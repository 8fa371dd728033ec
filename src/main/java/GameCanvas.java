import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    public static int[] keysBack = {1, 50};
    public static int[] keysHelp = {6, 56};
    public static int[] fireKeyCodes = {21, 20, 53};
    public static int[] leftKeyCodes = {21, 22};
    public static int[] anyKeys = {53, 21, 20, 22};
    public static int[] backKeyCodes = {54, 5};
    public static int[] keysPrev = {52, 2};
    public static int[] keysUp = {50, 1};
    public static int[] rightKeyCodes = {56, 6};
    public static int[] actionKeys = {53, 21};
    public static int[] confirmKeys = {21, 53};
    public static int[] keysSoft = {53, 52, 54};

    private static byte[] optionBytes;

    public static DataInputStream resourceStream;

    public static byte[] buffer;

    // font glyph tables
    public static int brightness = 255;
    public static int fontHeight = 9;
    /**
     * Sized once from the initial brightness of 255, giving 256 slots. Later changes to brightness
     * do not resize it.
     */
    public static int[] glyphColors = new int[brightness + 1];

    private static Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    private static Font boldFont = Font.getFont(64, 1, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(64, 1, Font.SIZE_LARGE);
    private static Font textFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    private static int cachedFontId = -1;

    private static int selectedIndex2 = -1;
    private static Graphics cachedGraphics = null;

    public static int[] crcTable;
    public static int crcValue;
    public static int frameCounter;
    public static int level;

    /**
     * PNG chunk type tags, kept as bytes so they can be compared directly with raw chunk headers.
     */
    public static final byte[] IHDR_CHUNK = "IHDR".getBytes();
    public static final byte[] paletteChunkType = "PLTE".getBytes();
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] iendType = "IEND".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();

    public static short[][] palettes;
    private static boolean loaded = false;
    public static byte[] decodeBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[9078];
    public static Image[] images = new Image[104];

    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipW = 176;
    private static int screenHeight = 182;

    public static int frameCount;
    public static int currentTime;
    public static int elapsedMs2;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean paused;

    private static int elapsedMs;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int frameTimeAvg;
    private static int mapHeight;

    private static int[] dirtyRects = new int[4];

    public static int[] highScoreData;

    public static String[] highScoreNames;

    public static int selectedIndex = -1;

    public static byte[][] soundData = new byte[1][];

    public static short[][] tileData = new short[6][];

    public static int[][] animationFrames = new int[4][];

    private static boolean[] flags;

    private static int activeSound;
    private static int playingSound;
    private static byte[][] levelData;
    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String eventType, Object eventData) {
        }
    };

    private static Player currentPlayer;
    private static boolean initialized = false;

    public static String[] languageCodes = new String[]{"EN", "DE", "ES", "FR", "IT", "NL", "PT"};
    /**
     * Display names follow the same index order as languageCodes.
     */
    public static String[] langNames = new String[]{"English", "German", "Spanish", "French", "Italian", "Dutch", "Portuguese"};
    public static String[] strings = new String[75];

    private static int[] keyBuffer = new int[20];
    public static boolean[] flagTable = new boolean[60];
    public static boolean[] collectedItems = new boolean[20];
    public static int keyBufferCount = 0;
    public static boolean inputPending;

    public static Graphics graphics;

    private static boolean isDirty = false;
    private static boolean busy;

    private static boolean hasFocus;
    private static boolean isOver;
    private static boolean isWon;
    public static boolean needsRepaint;
    public static boolean exitRequested2;
    public static MainMidlet currentScreen;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static Random random;

    public static int[] sinTable;
    public static int[] cosTable;

    public static int[] angleOffsets = new int[]{
            0, 3, 2, 38, 1, 3, 0, 3, 2, 65537, 0, 32, 3, 327681, 0, 10,
            4, 65538, 0, 33, 5, 196609, 0, 5, 6, 262145, 0, 19, 7, 4, 0, 39,
            8, 65538, 0, 72, 9, 65542, 0, 40, 10, 2, 0, 35, 11, 65539, 0, 36,
            12, 2, 0, 26, 15, 65538, 0, 8, 13, 2, 0, -1, 14, 2, 0, -1};
    public static int[] edgeFlags = new int[]{
            0, 0, 7, 6, 2, 0, 1, 3, 2, 6, 5, 1, 0, 32, 3, 2, 7, 9, 4, 2,
            0, 37, 3, 2, 10, 2, 11, 3, 1, 5, 1, 4, 1, 19, 65537, 5, 1, 10, 2};

    private static boolean exitRequested;
    private static boolean bonusFlag;
    private static boolean dialogOpen;
    private static boolean quitFlag = false;
    private static boolean exitFlag = false;
    public static int animTimer;
    public static String dialogText;
    public static int[] menuItems = new int[87];
    public static int[][] grid = new int[26][];
    public static int[] lifeCounts = new int[5];
    public static int[] ammoCounts = new int[5];
    public static int menuSelection;
    public static int menuItemCount;
    public static int menuOffset;
    public static int menuScroll;
    public static int menuX;
    public static int menuY;
    public static String menuTitle;
    public static int[] visibleItems = new int[8];
    public static int score;
    public static int stage;
    public static int lives;
    public static int bonus;
    public static int timer;
    public static int round;
    public static int bestScore;
    public static int totalScore;
    public static int textLineCount;
    public static int[] levelSizes = new int[100];
    public static String[] labelTexts = new String[100];
    public static String[] hintTexts = new String[100];
    private static int tickCount;

    public static final byte[][] coinPatterns = new byte[][]{{4, -25}, {4, -25}, {5, -24}};
    public static final byte[] edgeBytes = new byte[]{0, 1, 2, 1};
    public static final byte[] dirBytes = new byte[]{0, -2, 0, -5, 0, -2, 0, 0, 0};
    public static final byte[] frameIndexTable = new byte[]{2, 1, 0, 1, 2};
    public static final int[] animSteps = new int[]{102, -11, -6, 20, 100, 99, 3, -4, 24, 200, 102, -11, -6, 20, 100};
    public static final int[] animStepsB = new int[]{102, -11, -6, 20, 100, 101, -1, -3, 20, 200, 102, -11, -6, 20, 100};
    public static final int[] shapeTable = new int[]{102, 103, 102, 103, 102};

    public static ScoreSlot[] entries;
    public static int entryCount = 1;
    public static int currentEntry;
    public static byte phase;
    public static byte bitB;
    public static int frameStartTime;
    public static byte bitC;
    public static byte[] mapBytes;
    public static byte choiceIndex = -1;
    public static int deathCount;
    public static int hitCount;
    public static byte bitD = 0;
    public static byte bitE = 0;
    public static byte animState = 1;
    public static int lastKeyMask = 0x0;
    public static int colorRed = 11534336;
    public static int blendColor;
    public static int colorGreen = 11927552;
    public static int shadeColor;
    public static int colorBlue = 589824;
    public static int fadeStep;
    public static boolean fading;
    public static String messageText;
    public static byte messageType;
    public static int messageTimer;
    public static int messageY;
    public static boolean soundOn;
    public static int soundLevel;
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
    public static byte raceState;
    public static String inputText;

    public static int[] iconMap = new int[]{
            16, 393217, 0, 9, 17, 3, 0, 11, 18, 3, 0, 12, 19, 3, 0, 13,
            20, 1, 0, -1, 21, 1, 0, -1, 22, 589825, 0, 10, 23, 655361, 0, 19,
            24, 720897, 0, 20, 25, 786433, 0, 50, 26, 851969, 0, 51, 27, 917505, 0, 52,
            28, 983041, 0, 53};

    public static int[] enemyX = new int[]{6, 0, 7, 3, 0, 17, 18, 19};

    public static int[] enemyY = new int[]{7, 2, 14, 0, 0};

    public static int[] bulletX = new int[]{8, 2, 14, 0, 0};

    public static int[] bulletY = new int[]{9, 2, 10, 0, 0};

    public static int[] bonusRows = new int[]{10, 0, 19, 5, 0, 24, 25, 26, 27, 28};

    public static int[] itemA = new int[]{11, 1, 20, 65537};

    public static int[] itemB = new int[]{12, 1, 50, 2818049};

    public static int[] itemC = new int[]{13, 1, 51, 2883585};

    public static int[] doorX = new int[]{14, 1, 52, 2949121};

    public static int[] doorY = new int[]{15, 1, 53, 3014657};

    public static int lastDraw = 0;

    public static final int[] ballColors = new int[]{4608172, 7303055, 9408351, 12558143, 14663455};
    public static int hintIndex;
    public static boolean isFullscreen;
    public static boolean dataLoaded;
    public static byte[] saveBytes;
    public static String saveName;
    public static int highlightY = -1;
    public static int lastMenuId = -1;
    public static String[] buttonLabels;
    public static int animCount;
    public static int jumpHeight;
    public static byte charCode;
    /**
     * Each row lists the characters cycled by repeated presses of one keypad key; row n includes
     * the digit n.
     */
    public static final char[][] charTable = new char[][]{{' ', '0'},
            {'.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>'},
            {'a', 'b', 'c', '2', '\u0084'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'},
            {'m', 'n', 'o', '6', '\u0094'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'},
            {'w', 'x', 'y', 'z', '9'}};
    public static int gravity;
    public static int kills;
    public static int bossPhase;
    public static int bulletCount;
    public static int bombCount;
    public static int scrollX;
    public static int lastFrame;
    public static byte typeByte;
    public static boolean gameOver;
    public static int rowStart;
    public static int rowEnd;
    public static byte qByte;
    public static byte bByte;
    public static int aYCounter;
    public static byte eByte;
    public static int akCounter;
    public static byte gByte;
    public static int[] xCoords;
    public static int aMCounter;
    public static int bmCounter;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean fireHeld;
    public static int jCounter;
    public static boolean mHeld;
    public static int aaCounter;

    public static int aXCounter;
    public static int dCounter;
    public static boolean bHeld;
    public static int cycleStart;
    public static boolean nHeld;
    public static int abCounter;
    public static int cCounter;

    public static int alCounter;
    public static int aiCounter;
    public static int kCounter;
    public static int hCounter;
    public static int yCounter;

    public static int hCounter2;
    public static boolean aFlag;

    public static boolean yFlag;
    public static int nextScreenId;
    public static boolean tFlag;
    public static byte[] aBytes;
    public static short[] aShorts;
    public static final int[] pArr = new int[]{6, 5, 4};
    public static int bandPosition;
    public static int aeCounter;
    public static byte hByte;
    public static short[] cShorts;
    public static int adCounter;

    public static int aZCounter;
    public static int pCounter;
    public static boolean wFlag;
    public static int lastScore;
    public static int apCounter;
    public static byte sByte;
    public static int bCounter;
    public static int agCounter;
    public static int ajCounter;
    public static int carX;
    public static int atCounter;
    public static int apCounter2;
    public static int oCounter2;
    public static int awCounter;
    public static int gCounter;

    public static byte carMode;
    public static short[] bShorts;

    public static int[] qArr;

    public static boolean[] aFlags;

    public static int ahCounter;
    public static int akCounter2;
    public static byte kByte;
    public static int bjCounter;

    public static int bfCounter;
    public static int agCounter2;
    public static int cameraY;
    public static int axCounter;

    public static boolean gFlag;
    public static boolean finished;

    public static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            // Record layout is an int length followed by the payload. Trailing padding from
            // saveRecord is ignored. Any failure, including a missing store, leaves data null.
            data = new byte[stream.readInt()];
            stream.read(data, 0, data.length);
        } catch (Exception e) {
        }

        // Closing runs in its own try so the store is closed even when reading failed.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return data;
    }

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

            // The first save into an empty store adds a record. RMS numbers records from 1, so
            // this is the record that loadRecord and later saves address as record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
            ok = false;
        }

        // Closing is kept apart from the write so a failed write still releases the store, and a
        // failed close does not change the result.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return ok;
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public static void loadOptions() {
        optionBytes = loadRecord("ropt");
        if (optionBytes == null) {
            // With no saved options, both bytes start at 0 and then the first is set to 1.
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

    public static void openResource(String name, long offset) {
        try {
            refreshScreen(4, (int) offset);
            // Any earlier stream is closed first. If opening fails, the exception is swallowed and
            // resourceStream stays null.
            closeResourceStream();
            DataInputStream stream =
                    new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));

            // skip may skip fewer bytes than asked, so it repeats until the whole offset is
            // consumed.
            for (; offset > 0L; offset -= stream.skip(offset)) {
                ;
            }

            resourceStream = stream;
        } catch (Exception e) {
        }
    }

    public static void readBytesFromStream(int offset, int length, byte[] buf) throws IOException {
        int count;
        // read may return fewer bytes than requested. Both the remaining length and the write
        // position advance by what was actually read.
        for (; length > 0; length -= count) {
            count = resourceStream.read(buf, offset, length);
            offset += count;
        }
    }

    public static void skipStream(long count) throws IOException {
        for (; count > 0L; count -= resourceStream.skip(count)) {
        }
    }

    private static final byte[] loadByteChunk(int chunkId, int offset, int size, byte[] buf) {
        // The caller's buffer is reused when it is large enough; otherwise a new one of exactly
        // size bytes is returned. The caller must use the return value.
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

    public static short[] loadShortChunk(int chunkId, int offset, int size, short[] buf) {
        // size is in bytes, so it is halved for shorts: size 10 gives 5 shorts, each read
        // big-endian. An odd size drops the last byte.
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

    public static int scaleByFlags(int flags, int value) {
        // Bit 1 halves the value and wins over bit 8, which keeps it whole; with neither bit set
        // the result is 0. Flags 9 with value 100 gives 50.
        if ((flags & 1) != 0) {
            return value >> 1;
        } else if ((flags & 8) != 0) {
            return value;
        } else {
            return 0;
        }
    }

    public static int scaleByFlagsAlt(int flags, int value) {
        // Same rule on bits 2 and 32: flags 34 with value 100 gives 50, flags 32 gives 100, flags
        // 0 gives 0.
        if ((flags & 2) != 0) {
            return value >> 1;
        } else if ((flags & 32) != 0) {
            return value;
        } else {
            return 0;
        }
    }

    public static void loadGlyphTable(int index) {
        try {
            // Chunk layout: byte 0 is the glyph count, byte 1 the font height, then one character
            // code per glyph, then one width per glyph. The bytes are signed, so a count above 127
            // reads as negative and no offsets are built.
            buffer = loadByteChunk(0, 887, 160, (byte[]) null);
            brightness = buffer[0];
            fontHeight = buffer[1];
        } catch (Exception e) {
        }

        int offset = 0;

        // running offsets of each glyph, built from the per-glyph widths
        for (int i = 0; i < brightness; i++) {
            // Each entry is the sum of the widths before it: widths 5, 4, 6 give offsets 0, 5, 9.
            glyphColors[i] = offset;

            // The bounds check stops reads past the 160 loaded bytes; glyphs beyond it keep the
            // last running offset.
            if (2 + brightness + i < buffer.length) {
                offset += buffer[2 + brightness + i];
            }
        }
    }

    // letters map to 0-25, digits to 26-35, other symbols are looked up in the font table
    public static int charIndex(char ch) {
        char lower = Character.toLowerCase(ch);
        if (lower >= 'a' && lower <= 'z') {
            return lower - 'a';
        } else if (lower >= '0' && lower <= '9') {
            return lower - '0' + 26;
        } else {
            // Symbol codes start at buffer index 38, which is glyph 36, right after the 26 letters
            // and 10 digits. Subtracting 2 turns a buffer index back into a glyph index.
            for (int i = 38; i < buffer.length - brightness; i++) {
                // The char is narrowed to a byte, so only its low 8 bits are compared with the
                // stored codes.
                if ((byte) lower == buffer[i]) {
                    return i - 2;
                }
            }

            // An unknown character falls back to glyph 0, the same glyph as 'a'.
            return 0;
        }
    }

    public static int textWidth(int scale, String text) {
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
                    // Each glyph adds its width plus a 1-pixel gap.
                    width += buffer[2 + brightness + charIndex(ch)] + 1;
                }
            }
        }

        // Drops the gap after the last glyph. With widths 5 and 4, "ab" measures (5+1)+(4+1)-1 =
        // 10. An empty string gives -1.
        return width - 1;
    }
}
