import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable
{
    public static int[] keysBack = { 1, 50 };
    public static int[] keysHelp = { 6, 56 };
    public static int[] fireKeyCodes = { 21, 20, 53 };
    public static int[] anyKeys = { 53, 21, 20, 22 };
    public static int[] backKeyCodes = { 54, 5 };
    public static int[] keysPrev = { 52, 2 };
    public static int[] keysUp = { 50, 1 };
    public static int[] keysDown = { 56, 6 };
    public static int[] actionKeys = { 53, 21 };
    public static int[] confirmKeys = { 21, 53 };
    public static int[] keysSoft = { 53, 52, 54 };
    public static DataInputStream resourceStream;
    public static byte[] buffer;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font textFont = Font.getFont(0, 0, 8);
    public static int crcValue;
    public static int frameCounter;
    public static final byte[] idatTag = "IDAT".getBytes();
    private static int clipX = 0;

    public static int currentTime;
    public static int elapsedMs2;
    public static boolean blinkOn;
    public static boolean paused;
    private static int elapsedMs;
    public static int[] highScoreData;
    public static String[] highScoreNames;
    public static int selectedIndex = -1;
    private static boolean[] flags;
    private static byte[][] levelData;
    private static boolean initialized = false;
    public static String[] strings = new String[75];
    public static Graphics graphics;
    private static boolean hasFocus;
    public static boolean needsRepaint;
    public static MainMidlet currentScreen;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static Random random;
    public static int[] angleOffsets;
    public static int bonusCount;
    public static String currentText;
    public static int[] levelSizes;
    public static ScoreSlot[] scores;
    public static int entryCount;
    public static int currentScore;
    public static byte phase;
    public static byte bitB;
    public static int frameStartTime;
    public static byte bitC;
    public static byte[] mapBytes;
    public static byte choiceIndex;
    /**
     * Category shown, 0 to 4.
     */
    public static byte bitD;
    /**
     * First visible table row, 0 to 3, so that 7 of the 10 rows fit.
     */
    public static byte bitE;
    public static byte animState;
    public static int colorRed;
    public static int lastTick;
    public static int colorGreen;
    public static int lineY;
    public static int colorBlue;
    public static int stateStartTime;
    public static boolean levelFinished;
    public static int animTick;
    public static boolean timerOn;
    public static byte bestResult;
    public static int threshold;
    public static byte bestTime;
    public static int bestScore;
    public static byte activeLevel;
    public static int[] bonusRows;
    public static boolean isFullscreen;
    public static boolean dataLoaded;
    public static int highlightY;
    public static int lastMenuId;
    public static int lastFrame;
    public static int cycleStart;
    public static int auxCounter;
    public static int extraCounter;
    public static int stepCounter;
    public static int tickCounter;
    
    /**
     * Formats milliseconds as "[m:]ss.hh", with minutes unpadded and shown only from 60 s: 75430
     * gives "1:15.43" and 5230 gives "05.23".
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
     * Type 0 is a plain integer. Types 1 and 4 hold negated times and are negated back here; type
     * 3 is a plain time.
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
        // Any other type is in hundredths, followed by the suffix in strings[47]: 1205 gives
        // "12.05" plus the suffix.
        final int whole = value / 100;
        final int frac = value % 100;
        return new StringBuffer().append(whole).append('.').append((frac < 10) ? new StringBuffer("0").append(frac).toString() : new StringBuffer().append(frac).toString()).append(strings[47]).toString();
    }
    
    /**
     * Draws either the sorted session list (bitB 6 or 8, or phase 8) or a stored 10-row high-score
     * table for category bitD, showing 7 rows at a time starting from row bitE.
     */
    public static void drawLevelList() {
        ScoreSlot[] sortedList = null;
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        graphics.setColor(4608172);
        graphics.fillRect(137, 0, 13, 182);
        if (bitB == 6 || bitB == 8) {
            bitD = mapBytes[choiceIndex];
        }
        else if (phase == 8) {
            bitD = 0;
        }
        if (bitD == 0) {
            drawImageAt(graphics, 46, 91, 46, 33, 0);
        }
        else {
            // Categories 1 to 4 use images 42 to 45; category 0 uses 46.
            drawImageAt(graphics, 42 + (bitD - 1), 88, 45, 33, 0);
        }
        fillBox(fontHeight(256), 62, 176 - (fontHeight(256) << 1), (fontHeight(256) + 1) * 10, 5315840, 10521672, 1);
        if (bitB == 6 || bitB == 8 || phase == 8) {
            sortedList = sortRecords(bitD);
            if (entryCount > 7) {
                boolean scrollUp = false;
                if (bitE > 0) {
                    scrollUp = true;
                }
                boolean scrollDown = false;
                if (bitE < 3) {
                    scrollDown = true;
                }
                drawScrollArrows(scrollUp, scrollDown);
            }
        }
        else if (bitB == 7 || selectedIndex == bitD) {
            boolean scrollUp = false;
            if (bitE > 0) {
                scrollUp = true;
            }
            boolean scrollDown = false;
            if (bitE < 3) {
                scrollDown = true;
            }
            drawScrollArrows(scrollUp, scrollDown);
        }
        else {
            loadHighScores(bitD);
        }
        if (bitB == 7 || bitB == 6 || bitB == 8 || phase == 8 || phase == 9) {
            highlightY = 38;
        }
        else {
            highlightY = -1;
        }
        String title;
        if (!hasFocus) {
            lastMenuId = 26;
        }
        else {
            lastMenuId = 41;
        }
        if (phase == 8) {
            title = strings[71];
        }
        else if (bitB == 8) {
            title = strings[68];
        }
        else if (bitB == 6) {
            title = strings[49 + bitD];
        }
        else {
            title = strings[49 + bitD];
        }
        drawTextWithFont(graphics, 256, title, 88, 65, 17);
        for (int i = fontHeight(256) * 2 + 5; i < 176 - fontHeight(256) * 2 - 5; i += stringWidth2(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", i, 65 + fontHeight(256) - 1, 20);
        }
        int y = 65 + 2 * fontHeight(256);
        int count = 0;
        for (int i = bitE; count < 7; ++count, ++i, y += fontHeight(256) + 1) {
            String playerName;
            int place;
            String valueStr;
            if (bitB != 6 && bitB != 8 && phase != 8) {
                // highScoreData holds 10 values followed by their 10 places, so row i's place is
                // at i + 10.
                int scoreValue = highScoreData[i];
                playerName = highScoreNames[i];
                place = highScoreData[i + 10];
                if (blinkOn && (bitB == 7 || phase == 9)) {
                    // time-based categories are kept negated in the session results
                    if (bitD == 1 || bitD == 4) {
                        scoreValue = -scoreValue;
                    }
                    // Marks a stored row that matches one of this session's results by name and
                    // value (bitB 7) or by name and score (phase 9).
                    boolean highlight = false;
                    for (int j = 0; j < entryCount; ++j) {
                        if (playerName.equals(scores[j].name) && ((bitB == 7 && scoreValue == scores[j].value) || (phase == 9 && scoreValue == scores[j].score))) {
                            highlight = true;
                            break;
                        }
                    }
                    if (highlight) {
                        graphics.setColor(9371648);
                        graphics.fillRect(fontHeight(256), y, 176 - (fontHeight(256) << 1), fontHeight(256));
                    }
                    // The sign is restored because formatValue negates types 1 and 4 itself.
                    if (bitD == 1 || bitD == 4) {
                        scoreValue = -scoreValue;
                    }
                }
                valueStr = formatValue(bitD, scoreValue);
            }
            else {
                // Returns from the whole method, not just the loop, so nothing after the loop runs
                // once the list runs out of entries.
                if (i >= entryCount) {
                    return;
                }
                playerName = sortedList[i].name;
                place = i + 1;
                if (bitB == 8 || phase == 8) {
                    final int scoreValue = sortedList[i].score;
                    // "* " marks a session leader whose score is above bestScore.
                    if (i == 0 && scoreValue > bestScore) {
                        valueStr = new StringBuffer("* ").append(scoreValue).toString();
                    }
                    else {
                        valueStr = new StringBuffer().append(scoreValue).toString();
                    }
                }
                else {
                    if (bitD == 1 || bitD == 4) {
                        // Flips the sign of the field on the record itself, before it is compared
                        // with threshold.
                        sortedList[i].value = -sortedList[i].value;
                    }
                    if ((bitB == 6 || phase == 8) && i == 0 && sortedList[i].value > threshold) {
                        valueStr = new StringBuffer("* ").append(sortedList[i].label).toString();
                    }
                    else {
                        valueStr = sortedList[i].label;
                    }
                }
            }
            // Single-digit places get a leading space so that "9." and "10." line up.
            drawTextWithFont(graphics, 256, new StringBuffer().append((place < 10) ? " " : "").append(place).append(".  ").append(playerName).toString(), fontHeight(256) + 3, y, 20);
            // Anchor 24 is TOP | RIGHT, which right-aligns the value at the box's inner edge. 20
            // is TOP | LEFT and 17 is TOP | HCENTER.
            drawTextWithFont(graphics, 256, valueStr, fontHeight(256) + (176 - (fontHeight(256) << 1)) - 3, y, 24);
        }
        if (bitB != 7 && phase != 8 && bitB != 6 && bitB != 8 && phase != 9 && blinkOn) {
            drawTextWithFont(graphics, 256, "<", fontHeight(256) + 3, 65, 20);
            drawTextWithFont(graphics, 256, ">", fontHeight(256) + (176 - (fontHeight(256) << 1)) - 3, 65, 24);
        }
        if (bitB == 6 || bitB == 8 || phase == 8) {
            sortedList = null;
            System.gc();
        }
    }
    
    /**
     * Action keys step forward through the result states. Other keys change the category (bitD
     * wraps within 0 to 4) or scroll (bitE stays within 0 to 3).
     */
    public static void handleInput(final int keyStates) {
        if (containsInt(keyStates, actionKeys)) {
            if (bitB == 6) {
                if (bestResult != -1) {
                    // Opens the high-score table for this stage's category, scrolled so that row
                    // bestResult is among the 7 rows shown. For example, row 5 gives bitE 3, which
                    // shows rows 3 to 9.
                    final int nextMenuId = mapBytes[choiceIndex] + 1 - 1;
                    bitD = (byte)nextMenuId;
                    loadHighScores((byte)nextMenuId);
                    needsRepaint = true;
                    bitB = 7;
                    if (bestResult < 3) {
                        bitE = bestResult;
                    }
                    else {
                        bitE = 3;
                    }
                }
                else if (bitC == 2) {
                    nextStage();
                }
                else {
                    bitB = 8;
                    bitE = 0;
                    needsRepaint = true;
                }
            }
            else if (bitB == 7) {
                clearScores();
                bitD = 0;
                // At the last stage, nextStage runs past the end of mapBytes and calls resumeGame.
                if (choiceIndex == mapBytes.length - 1) {
                    nextStage();
                }
                else {
                    bitB = 8;
                    bitE = 0;
                    needsRepaint = true;
                }
            }
            else if (bitB == 8) {
                nextStage();
            }
            else if (phase == 10) {
                phase = 8;
            }
            else if (phase == 8 || phase == 9) {
                // bestTime -1 means there is no new overall entry, so phase 9 is skipped and the
                // screen is left for phase 3.
                if (phase == 8 && bestTime != -1) {
                    phase = 9;
                    bitD = 0;
                    if (bestTime < 3) {
                        bitE = bestTime;
                    }
                    else {
                        bitE = 3;
                    }
                }
                else {
                    stopCurrentSound();
                    System.gc();
                    stopSoundAt(0);
                    phase = 3;
                    isFullscreen = true;
                    System.gc();
                }
            }
        }
        else {
            if (!hasFocus) {
                if (containsInt(keyStates, keysPrev)) {
                    if (--bitD < 0) {
                        bitD = 4;
                    }
                    bitE = 0;
                    blinkOn = true;
                }
                if (containsInt(keyStates, backKeyCodes)) {
                    if (++bitD > 4) {
                        bitD = 0;
                    }
                    bitE = 0;
                    blinkOn = true;
                }
            }
            // Scrolling works while browsing, in the tables opened for a new entry, and in session
            // lists longer than the 7 visible rows.
            if (!hasFocus || bitB == 7 || phase == 9 || ((bitB == 6 || bitB == 8 || phase == 8) && entryCount > 7)) {
                if (containsInt(keyStates, keysUp) && bitE > 0) {
                    --bitE;
                    needsRepaint = true;
                }
                if (containsInt(keyStates, keysDown) && bitE < 3) {
                    ++bitE;
                    needsRepaint = true;
                }
            }
        }
    }
    
    /**
     * Threshold per result type and level. Types 1 and 4 are negative, matching the sign
     * formatValue expects: type 1 at level 2 gives -39274, shown as "39.27".
     */
    public static int scoreThreshold(final int resultType, final int levelNum) {
        if (resultType == 0) {
            return 940 - levelNum * 20;
        }
        if (resultType == 1) {
            return -(33000 + levelNum * 3137);
        }
        if (resultType == 2) {
            return 2267 - levelNum * 43;
        }
        if (resultType == 3) {
            return 27000 - (levelNum + 1) * 1000;
        }
        return -(32000 + levelNum * 1573);
    }
    
    /**
     * Repeats the threshold formulas from scoreThreshold, so a change there must be made here too.
     * At level 0, type 2 gives 250, type 3 gives 240 and type 1 gives -250. Type 0 and types above
     * 4 give -1.
     */
    public static int scorePercent(final int resultType, final int levelNum) {
        if (resultType == 1) {
            return (-90000 - -(33000 + levelNum * 3137)) / 228;
        }
        if (resultType == 2) {
            final int threshVal = 2267 - levelNum * 43;
            return 250 * threshVal / 2267;
        }
        if (resultType == 3) {
            final int threshVal = 27000 - (levelNum + 1) * 1000;
            return 250 * threshVal / 27000;
        }
        if (resultType == 4) {
            return (-80000 - -(32000 + levelNum * 1573)) / 192;
        }
        return -1;
    }
    
    /**
     * Returns the same tag for every type and level; neither argument is read.
     */
    public static String getAuthorTag(final int resultType, final int levelNum) {
        return "Ace";
    }
    
    /**
     * bitB steps from 1 to 7. States 1, 3 and 5 each slide one image in from above and reveal one
     * more row of the list; states 2, 4 and 6 pause for 1 s.
     */
    public static void drawIntroAnimation() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        int animOffset = elapsedMs2 - animTick;
        if ((bitB == 2 || bitB == 4 || bitB == 6) && animOffset >= 1000) {
            ++bitB;
            animTick = elapsedMs2;
            animOffset = 0;
        }
        int xOffset = 0;
        if (bitB >= 1) {
            xOffset = 0;
            if (bitB == 1) {
                if (animOffset >= 1000) {
                    ++bitB;
                    animTick = elapsedMs2;
                }
                else {
                    // Slides down 71 px in 1 s; at 500 ms the offset is -36.
                    xOffset = -71 + animOffset * 71 / 1000;
                }
            }
            drawImageAt(graphics, 49, 88, xOffset, 17, 0);
        }
        if (bitB >= 3) {
            xOffset = 0;
            if (bitB == 3) {
                if (animOffset >= 1500) {
                    ++bitB;
                    animTick = elapsedMs2;
                }
                else {
                    xOffset = -93 + animOffset * 93 / 1500;
                }
            }
            drawImageAt(graphics, 48, 37, xOffset, 17, 0);
        }
        if (bitB >= 5) {
            xOffset = 0;
            if (bitB == 5) {
                if (animOffset >= 1500) {
                    ++bitB;
                    animTick = elapsedMs2;
                }
                else {
                    xOffset = -90 + animOffset * 90 / 1500;
                }
            }
            drawImageAt(graphics, 47, 137, xOffset, 17, 0);
        }
        int y = 182 - (fontHeight(256) + 1) * 9;
        fillBox(fontHeight(256) * 2, y, 176 - fontHeight(256) * 2 - fontHeight(256) * 2, (fontHeight(256) + 1) * 7, 5315840, 10521672, 1);
        y += fontHeight(256) + 1;
        drawTextWithFont(graphics, 256, strings[58], 88, y, 17);
        for (int i = fontHeight(256) * 2 + 5; i < 176 - fontHeight(256) * 2 - 5; i += stringWidth2(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", i, y + fontHeight(256) - 1, 20);
        }
        y += (fontHeight(256) + 1) * 2;
        int count = 0;
        // Reads one record per slide state reached, up to 3, so sortRecords(0) must return at
        // least that many.
        ScoreSlot[] sortedList = sortRecords(0);
        if (bitB >= 1) {
            ++count;
        }
        if (bitB >= 3) {
            ++count;
        }
        if (bitB >= 5) {
            ++count;
        }
        for (int i = 1; i <= count; ++i, y += fontHeight(256) + 1) {
            drawTextWithFont(graphics, 256, new StringBuffer().append(i).append(".  ").append(sortedList[i - 1].name).toString(), fontHeight(256) * 2 + 5, y, 20);
            drawTextWithFont(graphics, 256, new StringBuffer().append(sortedList[i - 1].score).toString(), 176 - fontHeight(256) * 2 - 5, y, 24);
        }
        sortedList = null;
    }
    
    public static void startSession() {
        frameStartTime = currentTime;
        stateStartTime = currentTime;
        triggerSound(10, 128, 1);
    }
    
    /**
     * Result animation driven by animState, which moves through 1 and then 3 to 10. colorRed,
     * colorBlue, colorGreen, lastTick and lineY are reused as positions, speeds and timers, so
     * what each one means depends on the current state.
     */
    public static void drawResultScreen() {
        if (animState == 1) {
            // In state 1, colorRed is a 16.16 fixed-point position and colorBlue is its speed per
            // frame: 45056 is 0.6875 px and 22528 is 0.34375 px. The image slows while the speed
            // is above 45056 and stops once the whole part reaches 88.
            colorRed -= colorBlue;
            if (colorBlue > 45056) {
                colorBlue -= 22528;
            }
            if (colorRed >> 16 <= 88) {
                animState = 3;
                stateStartTime = currentTime;
                lastTick = 0;
                colorBlue = 45056;
                // 5767168 is 88 << 16, which puts the position exactly on 88 even if the last step
                // went past it.
                colorRed = 5767168;
            }
        }
        else if (animState == 3) {
            // The clip band's top slides from 0 to 93 over 750 ms (375 ms gives 46), sweeping a
            // 16-pixel window across image 68.
            lastTick = (currentTime - stateStartTime) * 93 / 750;
            if (currentTime - stateStartTime >= 750) {
                animState = 4;
                stateStartTime = currentTime;
            }
        }
        else if (animState == 4) {
            // Here the speed grows every frame, so the image accelerates until its whole part is
            // -38 or less.
            colorRed -= colorBlue;
            colorBlue += 22528;
            if (colorRed >> 16 <= -38) {
                animState = 5;
                stateStartTime = currentTime;
            }
        }
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        if (animState <= 4) {
            drawImageAt(graphics, 67, colorRed >> 16, 42, 17, 0);
            if (animState == 3) {
                setClipRect(graphics, 0, lastTick, 176, 16);
                drawImageAt(graphics, 68, 88, 53, 17, 0);
                setClipRect(graphics, 0, 0, 176, 182);
            }
        }
        if (animState >= 6 && animState < 10) {
            graphics.setColor(4608172);
            graphics.fillRect(137, 0, 13, 182);
        }
        if (animState == 5) {
            // The bar grows up from the bottom over 500 ms; 250 ms gives 91 of 182 rows.
            lastTick = (currentTime - stateStartTime) * 182 / 500;
            graphics.setColor(4608172);
            graphics.fillRect(137, 182 - lastTick, 13, lastTick);
            if (currentTime - stateStartTime >= 500) {
                animState = 6;
                stateStartTime = currentTime;
            }
        }
        if (animState == 10) {
            // In the first 3500 ms the bar slides up off the top. In later cycles it enters from
            // the bottom: 200 ms into a cycle gives 182 - 72 = 110.
            final int cycle = (currentTime - stateStartTime) / 3500;
            if (currentTime - stateStartTime > 3500) {
                lastTick = 182 - (currentTime - stateStartTime - cycle * 3500) * 182 / 500;
            }
            else {
                lastTick = -(currentTime - stateStartTime - cycle * 3500) * 182 / 500;
            }
            graphics.setColor(4608172);
            graphics.fillRect(137, lastTick, 13, 182);
        }
        if (animState == 6) {
            // Over 500 ms, image 71 travels 118 px to x 40 and image 72 travels 130 px to x 46.
            // These end points must match the fixed coordinates drawn in states 7 to 9.
            colorRed = (currentTime - stateStartTime) * 118 / 500;
            drawImageAt(graphics, 71, -78 + colorRed, 73, 20, 0);
            colorRed = (currentTime - stateStartTime) * 130 / 500;
            drawImageAt(graphics, 72, 176 - colorRed, 94, 20, 0);
            if (currentTime - stateStartTime >= 500) {
                animState = 7;
                stateStartTime = currentTime;
            }
        }
        if (animState == 7) {
            // 22 px over 250 ms.
            lastTick = (currentTime - stateStartTime) * 22 / 250;
            drawImageAt(graphics, 69, 59, 81 - lastTick, 20, 0);
            drawImageAt(graphics, 71, 40, 73, 20, 0);
            drawImageAt(graphics, 72, 46, 94, 20, 0);
            if (currentTime - stateStartTime >= 250) {
                animState = 8;
                stateStartTime = currentTime;
            }
        }
        if (animState == 8) {
            // Over 500 ms, image 70 moves 90 px to 86 and 95 px to 123, the position that state 9
            // holds.
            colorRed = (currentTime - stateStartTime) * 90 / 500;
            lastTick = (currentTime - stateStartTime) * 95 / 500;
            drawImageAt(graphics, 69, 59, 81, 36, 0);
            drawImageAt(graphics, 70, 176 - colorRed, 28 + lastTick, 36, 0);
            drawImageAt(graphics, 71, 40, 73, 20, 0);
            drawImageAt(graphics, 72, 46, 94, 20, 0);
            if (currentTime - stateStartTime >= 500) {
                animState = 9;
                stateStartTime = currentTime;
            }
        }
        if (animState == 9) {
            // Holds the full picture for 2 s, then runs the exit for the remaining 1.5 s before
            // state 10.
            if (currentTime - stateStartTime < 2000) {
                drawImageAt(graphics, 69, 59, 81, 36, 0);
                drawImageAt(graphics, 70, 86, 123, 36, 0);
                drawImageAt(graphics, 71, 40, 73, 20, 0);
                drawImageAt(graphics, 72, 46, 94, 20, 0);
            }
            else {
                colorRed = (currentTime - stateStartTime - 2000) * 90 / 500;
                lastTick = (currentTime - stateStartTime - 2000) * 95 / 500;
                if (lastTick < 22) {
                    drawImageAt(graphics, 69, 59, 81 + lastTick, 36, 0);
                }
                drawImageAt(graphics, 70, 86 - colorRed, 123 + lastTick, 36, 0);
                // Images 71 and 72 only start to part once colorRed passes 40, about 222 ms into
                // the exit.
                if (colorRed > 40) {
                    drawImageAt(graphics, 71, 40 + (colorRed - 40), 73, 20, 0);
                    drawImageAt(graphics, 72, 46 - (colorRed - 40), 94, 20, 0);
                }
                else {
                    drawImageAt(graphics, 71, 40, 73, 20, 0);
                    drawImageAt(graphics, 72, 46, 94, 20, 0);
                }
                if (currentTime - stateStartTime >= 3500) {
                    animState = 10;
                    stateStartTime = currentTime;
                }
            }
        }
        if (animState == 10) {
            // Every 3500 ms shows the next of four categories (image 42 + cycle % 4, name
            // strings[50 + cycle % 4]): 800 ms entry, 1500 ms hold, then an 800 ms exit.
            int cycle = (currentTime - stateStartTime) / 3500;
            if (cycle < 0) {
                cycle = 0;
            }
            colorRed = 88;
            lastTick = 91;
            colorGreen = 88;
            lineY = 91;
            if (currentTime - stateStartTime - cycle * 3500 < 800) {
                colorRed = 88;
                lastTick = (currentTime - stateStartTime - cycle * 3500) * 91 / 800;
                // The text runs from x 352 to 88 while the image drops to y 91. At 400 ms the text
                // is at 220 and the image at 45.
                colorGreen = 352 - (currentTime - stateStartTime - cycle * 3500) * 264 / 800;
                lineY = 91;
            }
            if (currentTime - stateStartTime - cycle * 3500 > 2300) {
                // The exit starts at 2300 ms. The image's x shrinks from 88 and the text's y grows
                // from 91 by the same fraction.
                colorRed = 88 - (currentTime - stateStartTime - cycle * 3500 - 800 - 1500) * 88 / 800;
                lastTick = 91;
                colorGreen = 88;
                lineY = 91 + (currentTime - stateStartTime - cycle * 3500 - 800 - 1500) * 91 / 800;
            }
            graphics.setColor(4608172);
            drawImageAt(graphics, 42 + cycle % 4, colorRed, lastTick - 5, 3, 0);
            drawTextWithFont(graphics, 0, strings[50 + cycle % 4], colorGreen, lineY + (getImageHeight(42 + cycle % 4) >> 1), 17);
            // After 41500 ms, just under 12 cycles, this sends the first fire key code so the
            // screen ends by itself.
            if (currentTime - stateStartTime >= 41500) {
                instance.keyPressed(GameCanvas.fireKeyCodes[0]);
            }
        }
    }
    
    /**
     * Advances to the next stage in mapBytes. Past the last stage it calls resumeGame and does
     * nothing else.
     */
    public static void nextStage() {
        bestResult = -1;
        levelFinished = false;
        ++choiceIndex;
        if (choiceIndex >= mapBytes.length) {
            resumeGame();
            return;
        }
        // Per-stage results are cleared only on a fresh run; with dataLoaded the saved values are
        // kept.
        if (!dataLoaded) {
            for (byte i = 0; i < entryCount; ++i) {
                scores[i].rank = 0;
                scores[i].value = 0;
                scores[i].label = "";
            }
        }
        currentScore = 0;
        timerOn = false;
        activeLevel = -1;
        resetLevel();
        System.gc();
        // Stage types 1 to 4 each start their own stage; any other byte starts none.
        final byte levelType = mapBytes[choiceIndex];
        if (levelType == 1) {
            runStageOne();
        }
        if (levelType == 3) {
            runStageThree();
        }
        if (levelType == 2) {
            runStageTwo();
        }
        if (levelType == 4) {
            initTrack();
        }
        System.gc();
        resetKeys();
        // Saved after the stage is set up, so the save holds the new choiceIndex.
        if (bitC == 1) {
            saveRecord("ppgcontinue", serializeRecords());
        }
    }
    
    public static void updateStage() {
        // After the last stage choiceIndex equals mapBytes.length, and this guard stops it
        // indexing past the end.
        if (mapBytes == null || choiceIndex >= mapBytes.length) {
            return;
        }
        final byte levelType = mapBytes[choiceIndex];
        System.gc();
        if (levelType == 1) {
            stopStageOne();
        }
        if (levelType == 3) {
            stopStageThree();
        }
        if (levelType == 2) {
            stopStageTwo();
        }
        if (levelType == 4) {
            releaseTrack();
        }
        System.gc();
    }
    
    public static void resumeGame2() {
        loadFrameGroup(3);
        playSound(2);
        loadStrings(2);
        loadHighScores(0);
        // The top overall score, used for the "*" mark in drawLevelList.
        bestScore = highScoreData[0];
        bestTime = -1;
        clearScores();
        if (dataLoaded) {
            timerOn = false;
            // A saved run whose currentScore has reached entryCount moves on to the next stage.
            if (currentScore >= entryCount) {
                nextStage();
            }
            resetLevel();
            System.gc();
            final byte levelType = mapBytes[choiceIndex];
            if (levelType == 1) {
                runStageOne();
            }
            if (levelType == 3) {
                runStageThree();
            }
            if (levelType == 2) {
                runStageTwo();
            }
            if (levelType == 4) {
                initTrack();
            }
            System.gc();
            resetKeys();
        }
        else {
            discardSavedData();
            // Set to -1 so that the increment in nextStage lands on the first stage.
            choiceIndex = -1;
            nextStage();
        }
    }
    
}
