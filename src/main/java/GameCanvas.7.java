import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    
    public static int[] fireKeyCodes = {21, 20, 53};
    public static int[] backKeyCodes = {54, 5};
    public static int[] keysPrev = {52, 2};
    public static int[] keysUp = {50, 1};
    public static int[] navKeys = {56, 6};
    public static int[] confirmKeys = {21, 53};
    public static DataInputStream resourceStream;
    public static int brightness = 255;
    private static Font smallFont = Font.getFont(0, 0, 8);
    public static int[] crcTable;
    public static int crcValue;
    public static int frameCounter;
    public static final byte[] IHDR_CHUNK = "IHDR".getBytes();
    public static final byte[] paletteChunkType = "PLTE".getBytes();
    public static byte[] imageBuffer = new byte[9078];
    private static int clipX = 0;
    public static int currentTime;
    public static int elapsedMs2;
    public static int frameDelta;
    public static boolean blinkOn;
    private static int[] dirtyRects = new int[4];
    public static int[] highScoreData;
    public static int selectedIndex = -1;
    private static int activeSound;
    public static String[] strings = new String[75];
    public static Graphics graphics;
    public static boolean needsRepaint;
    public static boolean exitRequested2;
    public static GameCanvas instance;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int[] angleOffsets;
    private static boolean exitRequested;
    private static boolean exitFlag;
    public static int[] levelSizes;
    public static final byte[][] coinPatterns;
    public static final byte[] edgeBytes;
    public static ScoreSlot[] entries;
    public static int entryCount;
    public static int currentEntry;
    public static byte phase;
    public static byte raceState;
    public static byte gameMode;
    public static byte[] mapBytes;
    public static byte choiceIndex;
    public static int deathCount;
    public static int hitCount;
    public static int colorGreen;
    public static boolean levelFinished;
    public static String timeText;
    public static byte formatExtra;
    public static int animTick;
    public static int stageStartTime;
    public static boolean timerOn;
    public static int bonusPoints;
    public static int cycleOrigin;
    public static int threshold;
    public static int heading;
    public static int markedHeading;
    public static int gameState;
    public static int animFrame;
    public static int moveTicks;
    public static byte activeLevel;
    public static String playerName;
    public static int hintIndex;
    public static int highlightY;
    public static int lastMenuId;
    public static String[] buttonLabels;
    public static int animCount;
    public static int jumpHeight;
    public static byte charCode;
    public static final char[][] charTable;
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
    public static byte legFrame;
    public static byte poseFrame;
    public static int finishTime;
    public static byte runnerState;
    public static int goDelayStart;
    public static byte pendingStep;
    public static int[] xCoords;
    public static int minAngle;
    public static int maxAngle;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean fireHeld;
    public static int lockedAngle;
    public static boolean mHeld;
    public static int lastEventTime;
    public static int lastTapTime;
    
    public static void drawNameEntry() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        graphics.setColor(4608172);
        graphics.fillRect(137, 0, 13, 182);
        int lineH = fontHeight(256);
        if (gameMode == 1) {
            drawImageAt(graphics, 46, 88, lineH, 17, 0);
        } else {
            drawImageAt(graphics, 42 + hintIndex, 88, lineH, 17, 0);
        }
        int sheetX = lineH;
        int sheetY = 37 + lineH * 2;
        fillBox(sheetX, sheetY, 176 - lineH * 2, fontHeight(256) * 12, 5315840, 13145600, 1);
        if (animCount == -2) {
            if (blinkOn) {
                drawCursor(stringWidth2(256, strings[15]), 37 + fontHeight(256) * 5);
            }
        } else if (animCount == -1) {
            if (blinkOn) {
                int centerX = 88;
                int labelWidth = stringWidth2(256, new StringBuffer("< ").append(strings[16]).append(": ").append(entryCount).append(" >").toString());
                fillBox(centerX - labelWidth / 2 - fontHeight(256), 37 + fontHeight(256) * 5 + (fontHeight(256) + 2), labelWidth + fontHeight(256) * 2, fontHeight(256), 6946816, 16746496, 1);
            }
        } else {
            // Slots alternate between two columns: even indexes on the left, odd ones at x 88, two
            // per row, matching the name loop below.
            int boxX = ((animCount & 0x1) == 0x0) ? (fontHeight(256) * 2) : 88;
            int boxY = 37 + fontHeight(256) * 5 + (fontHeight(256) + 2) + (fontHeight(256) + 2) + animCount / 2 * (fontHeight(256) + 2);
            if (blinkOn || jumpHeight == 2) {
                fillBox(boxX - 1, boxY, 88 - fontHeight(256) * 2 - 1, fontHeight(256), 6946816, 16746496, 1);
            }
        }
        graphics.setColor(16748288);
        drawTextWithFont(graphics, 256, strings[14], 88, fontHeight(256) * 3 + 37, 17);
        for (int i = fontHeight(256) * 2 + 5; i < 176 - fontHeight(256) * 2 - 5; i += stringWidth2(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", i, fontHeight(256) * 3 + 37 + fontHeight(256) - 1, 20);
        }
        drawTextWithFont(graphics, 256, strings[15], 88, 37 + fontHeight(256) * 5, 17);
        drawTextWithFont(graphics, 256, new StringBuffer("< ").append(strings[16]).append(": ").append(entryCount).append(" >").toString(), 88, 37 + fontHeight(256) * 5 + (fontHeight(256) + 2), 17);
        int rowY = 37 + fontHeight(256) * 5 + (fontHeight(256) + 2) + (fontHeight(256) + 2);
        for (int i = 0; i < 10; ++i) {
            String name = (i < entryCount) ? buttonLabels[i] : null;
            // In edit mode the edited slot shows its text even when empty, with a blinking
            // underscore as cursor.
            if (jumpHeight == 2 && i == animCount) {
                if (blinkOn) {
                    name = new StringBuffer().append(name).append('_').toString();
                }
            }
            else if (name == null) {
                name = "--------";
            }
            final int columnX = ((i & 0x1) == 0x0) ? (fontHeight(256) * 2) : 88;
            drawTextWithFont(graphics, 256, name, columnX, rowY, 20);
            // The row advances only after an odd slot, so each pair shares one line.
            if ((i & 0x1) == 0x1) {
                rowY += fontHeight(256) + 2;
            }
        }
        // These values differ between navigation mode (jumpHeight 1) and edit mode.
        if (jumpHeight == 1) {
            highlightY = 25;
            lastMenuId = 26;
        }
        else {
            highlightY = 17;
            lastMenuId = 18;
        }
    }
    
    public static void handleNameKey(final int keyCode) {
        if (jumpHeight == 1) {
            if (equalInts(keyCode, 22)) {
                phase = 3;
                activateItem(12, 1);
            }
            else if (containsInt(keyCode, keysUp) || (animCount != -1 && containsInt(keyCode, keysPrev))) {
                if (--animCount < -2) {
                    animCount = entryCount - 1;
                }
                blinkOn = true;
            }
            else if (containsInt(keyCode, navKeys) || (animCount != -1 && containsInt(keyCode, backKeyCodes))) {
                // Moving down past the last slot wraps back to the confirm line.
                if (++animCount == entryCount) {
                    animCount = -2;
                }
                blinkOn = true;
            }
            else if (animCount == -1) {
                if (containsInt(keyCode, keysPrev)) {
                    if (--entryCount == 0) {
                        entryCount = 10;
                    }
                    blinkOn = true;
                }
                else if (containsInt(keyCode, backKeyCodes) || containsInt(keyCode, confirmKeys)) {
                    if (++entryCount > 10) {
                        entryCount = 1;
                    }
                    blinkOn = true;
                }
            }
            else if (containsInt(keyCode, confirmKeys)) {
                if (animCount == -2) {
                    entries = new ScoreSlot[entryCount];
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    try {
                        // The record is a count byte followed by that many UTF names. Blank names
                        // are saved as "playman" plus the 1-based slot number. Whatever was
                        // written before an exception is still saved.
                        dataOutputStream.writeByte(entryCount);
                        for (int i = 0; i < entryCount; ++i) {
                            String name = buttonLabels[i];
                            if ("".equals(name)) {
                                name = new StringBuffer("playman").append(i + 1).toString();
                            }
                            entries[i] = new ScoreSlot(name);
                            dataOutputStream.writeUTF(name);
                        }
                    }
                    catch (Exception ex) {}
                    saveRecord("ppgdefnames", byteArrayOutputStream.toByteArray());
                    buttonLabels = null;
                    phase = 6;
                    if (gameMode == 1) {
                        mapBytes = new byte[] { 1, 2, 3, 4 };
                    }
                    discardSavedData();
                    resumeGame2();
                    exitRequested = true;
                }
                else if (animCount >= 0) {
                    // Default names are blanked on entering edit mode so typing starts from empty;
                    // leaving edit mode restores the default if nothing was typed.
                    if (buttonLabels[animCount].startsWith("playman")) {
                        buttonLabels[animCount] = "";
                    }
                    jumpHeight = 2;
                    // -1 is never a digit, so the first key pressed after entering edit mode
                    // always starts a new character.
                    deathCount = -1;
                    charCode = 0;
                }
            }
        }
        else if (equalInts(keyCode, 21)) {
            if ("".equals(buttonLabels[animCount])) {
                buttonLabels[animCount] = new StringBuffer("playman").append(animCount + 1).toString();
            }
            jumpHeight = 1;
            blinkOn = true;
        }
        else if (equalInts(keyCode, 22)) {
            if (buttonLabels[animCount].length() > 0) {
                buttonLabels[animCount] = buttonLabels[animCount].substring(0, buttonLabels[animCount].length() - 1);
            }
            hitCount = currentTime;
        }
        else {
            int digit;
            if ((digit = digitValue(keyCode)) != -1) {
                String name = buttonLabels[animCount];
                // multi-tap: same key within a second cycles the last character
                if (deathCount == digit && currentTime - hitCount < 1000) {
                    if (++charCode >= charTable[digit].length) {
                        charCode = 0;
                    }
                    if (name.length() > 0) {
                        name = name.substring(0, name.length() - 1);
                    }
                    buttonLabels[animCount] = new StringBuffer().append(name).append(charTable[digit][charCode]).toString();
                }
                else if (deathCount != digit || currentTime - hitCount >= 1000) {
                    charCode = 0;
                    // A new character on a full 8-character name replaces the last one, so names
                    // never grow past 8.
                    if (name.length() == 8) {
                        name = name.substring(0, name.length() - 1);
                    }
                    buttonLabels[animCount] = new StringBuffer().append(name).append(charTable[digit][charCode]).toString();
                }
                hitCount = currentTime;
                deathCount = digit;
            }
        }
    }
    
    public static void showBriefing() {
        raceState = 1;
        triggerSound(12, 128, 1);
        final StringBuffer sb = new StringBuffer();
        // mapBytes holds 1-based level numbers; the index picks the name and text strings at 50+
        // and 54+.
        final byte levelIndex = (byte) (mapBytes[choiceIndex] - 1);
        loadHighScores(1 + levelIndex);
        threshold = highScoreData[0];
        sb.append(strings[50 + levelIndex]);
        sb.append("\n");
        sb.append(strings[54 + levelIndex]);
        sb.append("\n");
        sb.append("\n");
        sb.append("* ");
        sb.append(formatValue(1 + levelIndex, threshold));
        // The wrap width leaves a margin of one font height inside the box drawn in
        // drawLevelIntro, and the height 67 matches that box.
        wrapText(256, sb.toString(), 176 - (fontHeight(256) << 1) - fontHeight(256) * 2, 67 - fontHeight(256) * 2);
        resetKeys();
        animTick = elapsedMs2;
        needsRepaint = true;
    }
    
    public static void drawLevelIntro() {
        final byte levelIndex = (byte) (mapBytes[choiceIndex] - 1);
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        graphics.setColor(4608172);
        graphics.fillRect(137, 0, 13, 182);
        drawImageAt(graphics, 42 + levelIndex, 88, 55, 33, 0);
        final int boxX = fontHeight(256);
        final int boxY = 62;
        final int boxWidth = 176 - (fontHeight(256) << 1);
        final int boxHeight = 67;
        fillBox(boxX, boxY, boxWidth, boxHeight, 5315840, 10521672, 1);
        graphics.setColor(16748288);
        drawTextLines(graphics, 256, 88 - ((176 - (fontHeight(256) << 1)) / 2 - fontHeight(256)), 62 + fontHeight(256), 0);
        drawTextWithFont(graphics, 256, strings[70], 88, 124 - fontHeight(256), 17);
        drawCursor(stringWidth2(256, strings[70]), 124 - fontHeight(256));
        highlightY = 38;
        lastMenuId = 41;
    }
    
    public static void startGame() {
        formatExtra = -1;
        // Forty evenly spaced markers plus two just before the finish. It must be allocated before
        // resetState, which writes into it.
        xCoords = new int[42];
        resetState();
        loadFrameGroup(1);
    }
    
    public static void clearTrack() {
        // Once cleared, drawScene and advanceTrack cannot run until startGame allocates it again.
        xCoords = null;
        skipFrame(1);
    }
    
    public static void resetState() {
        timeText = "00:00.00";
        gravity = -10;
        bossPhase = -10;
        kills = 0;
        bulletCount = 0;
        // The finish line starts at 16000 << 8, the same scale as the track markers.
        bombCount = 4096000;
        lastFrame = 0;
        typeByte = 0;
        gameOver = false;
        rowEnd = (rowStart = 15);
        runnerState = 1;
        legFrame = 0;
        animFrame = 0;
        poseFrame = 0;
        pendingStep = 0;
        scrollX = 256;
        // 46080 is 180 << 8, so heading uses the same 8-bit fixed point as positions.
        heading = 46080;
        gameState = 15;
        leftPressed = false;
        timerOn = false;
        upPressed = false;
        downPressed = false;
        rightPressed = true;
        markedHeading = -1;
        minAngle = 135;
        maxAngle = 180;
        fireHeld = false;
        lockedAngle = -1;
        mHeld = true;
        for (int i = 0; i < 40; ++i) {
            // Positions are fixed point with 8 fractional bits, and the shift binds after the
            // subtraction, so marker i sits at (i*400 - rowStart) << 8; with rowStart 15, marker 1
            // is 385 << 8 = 98560.
            xCoords[i] = i * 16000 / 40 - rowStart << 8;
        }
        for (int j = 0; j < 2; ++j) {
            xCoords[40 + j] = 16000 - rowStart * (j + 1) << 8;
        }
        needsRepaint = true;
        goDelayStart = elapsedMs2;
        animTick = elapsedMs2;
        moveTicks = elapsedMs2;
    }
    
    public static void updateState() {
        if (raceState == 3) {
            if (elapsedMs2 - animTick >= 3000) {
                raceState = 4;
                animTick = elapsedMs2;
                stageStartTime = elapsedMs2;
                runnerState = 2;
                goDelayStart = elapsedMs2;
                levelFinished = true;
            }
            needsRepaint = true;
        }
        if (raceState == 4) {
            if (runnerState != 4) {
                updateTimeText();
            }
            advanceTrack();
            // For the first 500 ms after the start the runner is held in state 2 with no speed
            // update.
            if (runnerState != 2) {
                updateSpeed();
            }
            else if (elapsedMs2 - goDelayStart > 500) {
                runnerState = 3;
            }
            animTick = elapsedMs2;
        }
        if (raceState == 5) {
            // After the finish, gameState counts down; each time it falls below 14, typeByte drops
            // by one and gameState refills to 30. At typeByte 0 it drops to 0, which stops the
            // track.
            if (--gameState < 14) {
                if (typeByte > 0) {
                    --typeByte;
                    gameState = 30;
                }
                else {
                    gameState = 0;
                }
            }
            if (gameState >= 14) {
                advanceTrack();
            }
            animTick = elapsedMs2;
            // The finish scene lasts 3000 ms unless a key skips it.
            if (elapsedMs2 - finishTime >= 3000) {
                poseFrame = 0;
                raceState = 11;
                needsRepaint = true;
            }
        }
    }
    
    public static void drawScene() {
        // This lower-background fill happens once, then the flag is cleared.
        if (levelFinished) {
            graphics.setColor(7708876);
            graphics.fillRect(0, 91, 176, 182);
            levelFinished = false;
        }
        if (exitRequested2) {
            graphics.setColor(3758695);
            graphics.fillRect(0, 0, 176, 113);
        }
        int groundY = 113;
        // Offsets only decrease, so the modulo start is zero or negative, and the tiles always
        // cover from the left edge.
        for (int x = (gravity >> 8) % 208; x < 176; x += 208) {
            drawImageAt(graphics, 57, x, groundY, 36, 0);
        }
        final int hillsY = groundY - 61;
        int hillsImage = (gameMode == 3) ? 65 : 52;
        // Outside game mode 3, the hills image alternates every 500 ms.
        if (gameMode != 3 && (elapsedMs2 - cycleOrigin) % 1000 >= 500) {
            hillsImage = 53;
        }
        for (int x = (bossPhase >> 8) % 104; x < 176; x += 104) {
            drawImageAt(graphics, hillsImage, x, hillsY, 20, 0);
        }
        for (int x = (kills >> 8) % 104; x < 176; x += 104) {
            drawImageAt(graphics, hillsImage, x, hillsY, 36, 0);
        }
        final int skyY = hillsY - 33;
        final int headerY = skyY - 32;
        drawHeaderBar((kills >> 8) % 104, headerY);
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
            final int topX = xCoords[k] >> 8;
            // Perspective: the bottom end leans away from x 91 by a quarter of the distance; topX
            // 171 gives bottomX 191.
            final int bottomX = topX + ((topX - 91 >> 2));
            // A line is drawn if either end is on screen, because the slanted line can cross the
            // view with only one end visible.
            if ((topX >= 0 && topX < 176) || (bottomX >= 0 && bottomX < 176)) {
                if (k >= 36) {
                    graphics.setColor(16711680);
                }
                else {
                    graphics.setColor(4608172);
                }
                graphics.drawLine(topX, 124, bottomX, 167);
                graphics.drawLine(topX + 1, 124, bottomX + 1, 167);
                // Posts mark the first marker, every tenth, and the two before the finish.
                if (k == 1 || k % 10 == 0 || k >= 40) {
                    drawImageAt(graphics, 39, topX, 122, 33, 0);
                    drawImageAt(graphics, 40, bottomX, 175, 33, 0);
                }
            }
        }
        if (bombCount >> 8 < 176 && bombCount >> 8 >= 0) {
            final int finishBottomX = (bombCount >> 8) + ((bombCount >> 8) - 91 >> 2);
            graphics.setColor(16711680);
            graphics.drawLine(bombCount >> 8, 124, finishBottomX, 167);
            graphics.drawLine((bombCount >> 8) + 1, 124, finishBottomX + 1, 167);
            drawImageAt(graphics, 39, bombCount >> 8, 122, 33, 0);
            drawImageAt(graphics, 40, finishBottomX, 175, 33, 0);
        }
        if (raceState == 3) {
            // During the 3000 ms countdown this gives 0, 1 or 2, which select strings 65 to 67.
            final int countdown = (elapsedMs2 - animTick) / 1000;
            if (countdown != activeLevel) {
                activeLevel = (byte)countdown;
            }
            drawMessageBox(0, strings[65 + countdown]);
        }
        else if (raceState >= 4) {
            drawImageAt(graphics, 58, 88, 182, 33, 0);
            drawTextWithFont(graphics, 256, timeText, 88, 177, 33);
            drawImageAt(graphics, 54, 88, 45, 3, 0);
            drawImageAt(graphics, 20, 69, 25, 20, 0);
            drawImageAt(graphics, 21, 68, 46, 20, 0);
            if ((heading >> 8) % 360 > 180) {
                drawImageAt(graphics, 19, 113, 45, 6, 0);
            }
            if ((heading >> 8) % 360 < 180) {
                drawImageAt(graphics, 56, 44, 45, 6, 0);
            }
            int gaugeX = 80;
            for (int step = 0; step < 3; ++step) {
                int gaugeImage = 37;
                // Three pips: those up to typeByte are lit, and the next one is lit while a step
                // is pending and mHeld is set.
                if (step <= typeByte) {
                    gaugeImage = 38;
                }
                else if (step == typeByte + 1 && pendingStep == 1 && mHeld) {
                    gaugeImage = 38;
                }
                drawImageAt(graphics, gaugeImage, gaugeX, 51, 20, 0);
                gaugeX += 6;
            }
            graphics.setColor(16777215);
            // The >>16 treats the table entries as scaled by 65536; the needle is 22 px long, and
            // the index wraps at 360 degrees.
            graphics.drawLine(88, 45, 88 + (cosTable[(heading >> 8) % 360] * 22 >> 16), 45 + (sinTable[(heading >> 8) % 360] * 22 >> 16));
            drawImageAt(graphics, 55, 88, 45, 3, 0);
            if (markedHeading != -1) {
                final int markerX = 88 + (cosTable[(markedHeading >> 8) % 360] * 18 >> 16);
                final int markerY = 45 + (sinTable[(markedHeading >> 8) % 360] * 18 >> 16);
                if (timerOn) {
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
        // After the finish the pose index is used directly at a fixed height; otherwise edgeBytes
        // maps it to an offset pair in coinPatterns.
        if (runnerState == 4) {
            poseImage = poseFrame;
            bodyX = rowStart;
            bodyY = 92;
        }
        else {
            poseImage = edgeBytes[poseFrame];
            bodyX = rowStart + coinPatterns[poseImage][0];
            bodyY = 117 + coinPatterns[poseImage][1];
            if (animFrame == 0) {
                ++bodyX;
            }
        }
        drawImageAt(graphics, 27 + poseImage, bodyX, bodyY, 20, 0);
        int runnerX = rowStart;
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
    
    public static void accelerate() {
        markedHeading = heading;
        timerOn = true;
        // typeByte steps down one level, and gameState restarts at 22 for that level, or at 14
        // once typeByte is 0.
        if (typeByte == 0) {
            gameState = 14;
            scrollX = 256;
        }
        else {
            --typeByte;
            gameState = 22;
            scrollX = gameState << 7;
        }
    }
    
    public static void decelerate() {
        // Each call drops gameState by 8; falling below 14 moves down one typeByte level.
        if ((gameState -= 8) < 14) {
            if (typeByte > 0) {
                --typeByte;
                gameState = 22;
                scrollX = gameState << 7;
            }
            else {
                gameState = 14;
                scrollX = 256;
            }
        }
    }
    
    public static void handleTrackKey(final int keyCode) {
        // Any key during the finish scene skips straight to state 11.
        if (raceState == 5) {
            playerName = timeText;
            raceState = 11;
            return;
        }
        if (raceState != 4) {
            return;
        }
        // Keys are ignored here while rightPressed is false. The first key of the expected pair
        // marks the heading; the other steps the speed level.
        if (rightPressed) {
            final boolean prevPressed = containsInt(keyCode, keysPrev);
            final boolean backPressed = containsInt(keyCode, backKeyCodes);
            if ((prevPressed && !leftPressed) || (backPressed && leftPressed)) {
                timerOn = false;
                markedHeading = heading;
                upPressed = true;
                downPressed = false;
                rightPressed = false;
            }
            else if (prevPressed || backPressed) {
                accelerate();
            }
        }
    }
    
    public static void advanceTrack() {
        // Speed grows with typeByte and with how far gameState is above 14; for example typeByte
        // 0, gameState 14 and frameDelta 50 give (0+1+0)*50*2 = 100. Any scrollX set elsewhere is
        // overwritten here on every advance.
        scrollX = (typeByte * 8 + 1 + (gameState - 14 >> 1)) * frameDelta << 1;
        moveTicks += frameDelta * (1 + typeByte);
        // The multipliers give parallax at 1x, 2x, 3x and 4x scrollX: with scrollX 10, kills drops
        // by 10, bossPhase by 20, gravity by 30, and the finish and markers by 40.
        kills -= scrollX * 256 >> 8;
        bossPhase -= scrollX * 512 >> 8;
        gravity -= scrollX * 768 >> 8;
        bombCount -= scrollX * 1024 >> 8;
        // The runner's target x moves 45 px per typeByte level, and rowStart approaches it 1 px
        // per advance.
        rowEnd = 15 + typeByte * 45;
        if (rowStart < rowEnd) {
            ++rowStart;
        }
        else if (rowStart > rowEnd) {
            --rowStart;
        }
        for (int i = 0; i < 42; ++i) {
            xCoords[i] -= scrollX * 1024 >> 8;
        }
        // Legs change every 128 ticks and the pose every 512. moveTicks grows faster at higher
        // typeByte.
        legFrame = (byte)((moveTicks >> 7) % 3);
        if (runnerState == 4) {
            animFrame = 6;
        }
        else {
            animFrame = (byte)((moveTicks >> 7) % 6);
        }
        if (runnerState == 4) {
            poseFrame = 0;
        }
        else {
            poseFrame = (byte)((moveTicks >> 9) % 3);
        }
        lastFrame += scrollX * 1024 >> 8;
        // runner reached the finish line
        if (raceState != 5 && rowStart >= bombCount - 33) {
            stopCurrentSound();
            raceState = 5;
            final int raceTime = elapsedMs2 - stageStartTime;
            final int timeLeft = 90000 - raceTime;
            if (timeLeft <= 0) {
                bonusPoints = 0;
            }
            else {
                // The bonus is one point per 228 ms left of the 90-second limit; finishing at
                // 45000 ms gives 45000/228 = 197.
                bonusPoints = timeLeft / 228;
            }
            playerName = timeText;
            // Under a minute the leading "MM:" is dropped, so "00:45.12" is stored as "45.12".
            entries[currentEntry].record(raceTime, bonusPoints, (raceTime < 60000) ? timeText.substring(3) : timeText);
            poseFrame = 0;
            finishTime = elapsedMs2;
            runnerState = 4;
        }
    }
}
