import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static int[] upKeys = {1, 50};
    public static int[] downKeys = {6, 56};
    public static int[] actionKeys = {53, 21, 20, 22};
    public static int[] backKeyCodes = {54, 5};
    public static int[] keysPrev = {52, 2};
    public static int[] upKeyCodes = {50, 1};
    public static int[] selectKeys = {21, 53};
    public static int[] keysSoft = {53, 52, 54};
    public static DataInputStream dataStream;
    private static Font smallFont = Font.getFont(0, 0, 8);
    public static int[] layoutTable;
    public static int storedValue;
    public static int storedCount;
    public static Image[] images = new Image[104];
    private static int loadCursor = 0;
    public static int elapsedMs2;
    public static int frameDelta;
    private static int resourceIndex;
    private static int[] groupSlots = new int[4];
    public static int[] indexTable;
    public static int selectedIndex = -1;
    private static byte[][] chunkData;
    private static boolean loaded = false;
    public static String[] languageNames = {"English", "German", "Spanish", "French", "Italian", "Dutch", "Portuguese"};
    public static String[] strings = new String[75];
    public static Graphics paintGraphics;
    private static boolean paused;
    public static boolean repaintFlag;
    public static boolean exitRequested2;
    public static int[] sinTable;
    public static int[] valueTable;
    public static final byte[] frameIndexTable;
    public static ScoreEntry[] entries;
    public static int currentEntry;
    public static byte phase;
    public static byte courseType;
    public static int attemptCount;
    public static int totalScore;
    public static boolean isLand;
    public static String resultText;
    public static byte formatExtra;
    public static int stateTime;
    public static int startTime;
    public static boolean timerOn;
    public static int bonusPoints;
    public static int elapsedTime;
    // Heading in 1/256 degree units; 92160 is one full turn.
    public static int heading;
    public static int markedHeading;
    public static int gameState;
    public static int frameOffset;
    public static int frameTime;
    public static String finalResultText;
    public static boolean dataLoaded;
    public static byte speedLevel;
    public static byte speedWarning;
    public static int windowStart;
    public static int windowEnd;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean turnDone;
    public static boolean fireHeld;
    public static int blinkTime;
    public static boolean blinkOn;
    public static int stage;
    // Horizontal balance position in 1/512 pixel units.
    public static int balanceX;
    public static int offBalanceTime;
    public static boolean offBalance;
    public static int flashTime;
    public static boolean flashOn;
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
    public static byte[] poseData;
    public static short[] poseTimes;
    public static final int[] spread;
    public static int lastDistance;
    public static int heightFixed;
    public static byte throwPhase;
    public static short[] markerPositions;
    public static int progress;
    public static int power;
    public static int pressedKey;
    public static boolean pressHandled;
    public static int phaseTime;
    public static int roundStartTime;
    public static byte flightTicks;
    public static int distance;
    public static int height;
    public static int velocityX;
    public static int velocityY;

    public static void updateHeading() {
        boolean leftBefore = leftPressed;
        if (upPressed && !downPressed) {
            int windowLimit = windowStart + 45;
            if (markedHeading >> 8 >= windowStart && markedHeading >> 8 < windowEnd) {
                // The window is 45 degrees wide, so a mark at windowStart gives 0/12 + 1 = 1 and a
                // mark at windowEnd - 1 gives 44/12 + 1 = 4. Later presses inside the window earn
                // more.
                int boost = (45 - (windowEnd - (markedHeading >> 8))) / 12;
                boost++;
                timerOn = false;
                gameState += boost;
                // gameState tops out at 30. While speedLevel is below 2, reaching the cap raises
                // the level and drops gameState back to 14, so speedLevel never exceeds 2 here.
                if (gameState > 30) {
                    gameState = 30;
                    if (speedLevel < 2) {
                        speedLevel++;
                        gameState = 14;
                    }
                }
            } else {
                penalize();
            }
            fireHeld = true;
            downPressed = true;
            leftPressed = !leftPressed;
        }
        // The advance is frameDelta * gameState * 2 in 1/256 degrees. At gameState 14 and
        // frameDelta 50 that is 1400 units, about 5.5 degrees per update.
        int nextHeading = heading + (frameDelta * gameState << 1);
        if (nextHeading >> 8 >= windowEnd) {
            if (!upPressed && !fireHeld) {
                resolveTurn();
            }
            if (!fireHeld && leftPressed == leftBefore) {
                leftPressed = !leftPressed;
            }
            turnDone = true;
            upPressed = false;
            downPressed = false;
            if (!fireHeld) {
                markedHeading = -1;
            }
            fireHeld = false;
            // The scoring window is 135 to 180 degrees or 315 to 360 degrees, alternating with
            // leftPressed.
            windowEnd = leftPressed ? 360 : 180;
            windowStart = windowEnd - 45;
        }
        heading = nextHeading;
        // The else branch relies on the arithmetic shift keeping a negative heading negative. The
        // heading is wrapped back into 0 to 92159.
        if (heading >= 92160) {
            heading -= 92160;
        } else if (heading >> 8 < 0) {
            heading += 92160;
        }
        // blinkTime of -1 means the blink clock is not running. The warning blinks every 400 ms
        // while gameState is 26 or more below the top speed level.
        if (gameState >= 26 && speedLevel < 2) {
            speedWarning = 1;
            if (blinkTime == -1) {
                blinkTime = elapsedMs2;
            }
            if (elapsedMs2 - blinkTime >= 400) {
                blinkOn = !blinkOn;
                blinkTime = elapsedMs2;
            }
        } else {
            speedWarning = 0;
            blinkTime = -1;
        }
    }

    public static void setupStage() {
        // 767 bytes hold 59 poses of 13 bytes each. frameOffset is always a multiple of 13, and
        // frameOffset / 13 is the pose index.
        poseData = readByteTable(0, 0, 767, (byte[]) null);
        poseTimes = readShortTable(0, 767, 120, (short[]) null);
        resetStage(true);
        loadFrameGroup(0);
    }

    public static void resetStage(boolean resetFormat) {
        resultText = "00:00.00";
        if (resetFormat) {
            formatExtra = 1;
        }
        forceRedraw = false;
        stepCount = 8;
        // 45056 is 88 * 512, the horizontal centre of the 176-pixel screen.
        balanceX = 45056;
        offBalance = false;
        stage = 2;
        drift = 3;
        push = 3;
        driftTime = elapsedMs2;
        lastKey = 52;
        frameOffset = 0;
        barOffset = -32;
        poseToggle = false;
        stateTime = elapsedMs2;
        repaintFlag = true;
        showHints = false;
    }

    /**
     * Releases what setupStage loaded, and group 0 matches its loadFrameGroup(0).
     */
    public static void releaseBuffers() {
        releaseFrameGroup(0);
        poseData = null;
        poseTimes = null;
    }

    public static void updateRace() {
        int poseIndex = frameOffset / 13;
        if (phase == 3) {
            phase = 4;
            stateTime = elapsedMs2;
            startTime = elapsedMs2;
            frameTime = elapsedMs2;
            stage = 2;
            repaintFlag = true;
        }
        if (stage == 3) {
            // The table index advances one entry per 4 ms and cycles through 180 entries, so the
            // range oscillates with a 720 ms period. The gauge half-width starts at 35 less the
            // scaled table value.
            balanceRange = 35 - (sinTable[(elapsedMs2 >> 2) % 180] * 70 / 2 >> 16);
            return;
        }
        if (phase == 4) {
            stateTime = elapsedMs2;
            if (stage != 2 && stage != 4) {
                if (stage == 5) {
                    if (anyKeyDown(keysPrev)) {
                        // Pressing against the current push restarts it near zero in the new
                        // direction instead of decelerating. Holding the same direction adds 3 per
                        // update.
                        if (push > 0) {
                            push = -(randomAbs() % 3);
                        } else {
                            push -= 3;
                        }
                        drift = 0;
                    } else if (anyKeyDown(backKeyCodes)) {
                        if (push < 0) {
                            push = randomAbs() % 3;
                        } else {
                            push += 3;
                        }
                        drift = 0;
                    }
                    if (!anyKeyDown(keysPrev) && !anyKeyDown(backKeyCodes)) {
                        // Movement per update is speed * frameDelta * 4 in 1/512 pixel units. A
                        // push of 3 at frameDelta 50 moves 600 units, about 1.2 pixels.
                        balanceX += drift * frameDelta << 2;
                    } else {
                        balanceX += push * frameDelta << 2;
                    }
                    // Clamps the balance to 53..123 pixels, 35 either side of the centre. 27136 is
                    // 53 * 512 and 62976 is 123 * 512.
                    if (balanceX >> 9 < 53) {
                        balanceX = 27136;
                    }
                    if (balanceX >> 9 > 123) {
                        balanceX = 62976;
                    }
                    if (!anyKeyDown(keysPrev) && !anyKeyDown(backKeyCodes) && elapsedMs2 - driftTime >= 100) {
                        if (anyKeyDown(keysPrev)) {
                            drift += 3;
                        } else if (anyKeyDown(backKeyCodes)) {
                            drift -= 3;
                        } else if (containsInt(lastKey, keysPrev)) {
                            drift += 3;
                        } else if (containsInt(lastKey, backKeyCodes)) {
                            drift -= 3;
                        }
                        driftTime = elapsedMs2;
                    }
                    // Off balance, the range shrinks by 3 every 300 ms. Otherwise it shrinks once
                    // a second, by 3 when more than 17 pixels from centre and by 1 otherwise.
                    // Reaching 0 ends the run.
                    if (offBalance && elapsedMs2 - decayTime >= 300) {
                        balanceRange -= 3;
                        decayTime = elapsedMs2;
                    } else if (elapsedMs2 - decayTime >= 1000) {
                        if (Math.abs(88 - (balanceX >> 9)) > 17) {
                            balanceRange -= 3;
                        } else {
                            balanceRange--;
                        }
                        decayTime = elapsedMs2;
                    }
                    if (balanceRange <= 0) {
                        recordResult();
                    }
                    if (balanceX >> 9 <= 88 + balanceRange && balanceX >> 9 >= 88 - balanceRange) {
                        offBalance = false;
                    } else {
                        if (!offBalance) {
                            offBalance = true;
                            offBalanceTime = elapsedMs2;
                            flashOn = true;
                            flashTime = elapsedMs2;
                        }
                        // Staying outside the band for 1.5 s ends the run. offBalanceTime is set
                        // only on the transition, so a re-entry restarts the clock.
                        if (elapsedMs2 - offBalanceTime >= 1500) {
                            recordResult();
                        }
                        if (elapsedMs2 - flashTime >= 300) {
                            flashOn = !flashOn;
                            flashTime = elapsedMs2;
                        }
                    }
                    if (elapsedMs2 - frameTime >= 300) {
                        poseToggle = !poseToggle;
                        frameTime = elapsedMs2;
                    }
                    // recordResult switches stage to 7 or 8, so updateCar is skipped on the update
                    // that ends the run.
                    if (stage != 7 && stage != 8) {
                        updateCar();
                    }
                } else if (stage == 7 || stage == 8) {
                    if (barY < 147) {
                        barY += 10;
                        if (barY == 147) {
                            barY++;
                        }
                    }
                    if (barY > 147) {
                        barY = 147;
                    }
                    if (elapsedMs2 - frameTime >= poseTimes[poseIndex]) {
                        frameOffset += 13;
                        ++poseIndex;
                        // Stage 7 starts at offset 338 (pose 26) and ends at pose 42. Stage 8
                        // starts at 559 (pose 43) and ends at pose 58, the last pose.
                        if (stage == 7 && poseIndex == 42 || stage == 8 && poseIndex == 58) {
                            stage = 10;
                            phase = 5;
                        }
                        frameTime = elapsedMs2;
                    }
                }
            } else {
                if (stage == 4) {
                    // Shifts the bar by 8 pixels per pose, from -32 at pose 4 to 0 at pose 8.
                    barOffset = -32 + (poseIndex - 4 << 3);
                }
                // Short.MAX_VALUE marks a pose that waits for input.
                if (poseTimes[poseIndex] == Short.MAX_VALUE || elapsedMs2 - frameTime >= poseTimes[poseIndex]) {
                    frameOffset += 13;
                    if (++poseIndex == 16) {
                        showHints = true;
                    }
                    // Pose 25 is the balancing pose. Every clock restarts here so decay and
                    // off-balance timing begin at stage 5.
                    if (poseIndex == 25) {
                        stage = 5;
                        barOffset = 0;
                        stateTime = elapsedMs2;
                        decayTime = elapsedMs2;
                        frameTime = elapsedMs2;
                        startTime = elapsedMs2;
                    } else if (poseTimes[poseIndex] == Short.MAX_VALUE) {
                        ++stage;
                        forceRedraw = true;
                    }
                    frameTime = elapsedMs2;
                }
            }
        }
        if (phase == 5 && elapsedMs2 - stateTime >= 1000) {
            finalResultText = resultText;
            phase = 11;
            repaintFlag = true;
        }
    }

    public static void drawRace() {
        int poseIndex = frameOffset / 13;
        // In stage 3 only the gauge area is redrawn each frame. A full redraw happens only when
        // exitRequested2 or forceRedraw is set, and the clip is then reset to the whole screen.
        if (stage == 3) {
            setClipRect(paintGraphics, 0, 0, 176, 182);
            drawImageAt(paintGraphics, 3, 88, 37, 17, 0);
            drawImageAt(paintGraphics, 64 - (balanceRange > 17 ? 1 : 0), 46, 53, 40, 0);
            drawImageAt(paintGraphics, 64 - (balanceRange > 17 ? 1 : 0), 130, 53, 36, 0);
            setClipRect(paintGraphics, 88 - balanceRange, 37, balanceRange << 1, 13);
            drawImageAt(paintGraphics, 4, 88, 38, 17, 0);
            if (!exitRequested2 && !forceRedraw) {
                return;
            }
            if (forceRedraw) {
                forceRedraw = false;
            }
            setClipRect(paintGraphics, 0, 0, 176, 182);
        }
        int groundY = interpolate(150, 152);
        if (stage < 7) {
            barY = groundY - poseData[frameOffset + 12];
            if (stage == 10) {
                barY = groundY;
            }
        }
        int h = interpolate(-9, 0);
        paintGraphics.setColor(0);
        paintGraphics.fillRect(0, 0, 176, h);
        drawHeaderBar(0, h);
        h += 65;
        int sprite = courseType == 3 ? 65 : 52;
        for (int tile = 0; tile < 176; tile += 104) {
            drawImageAt(paintGraphics, sprite, tile, h, 36, 0);
            drawImageAt(paintGraphics, sprite, tile, h, 20, 0);
        }
        h += 33;
        // With a step of 208 only the tile at -15 is drawn across the 176-pixel width.
        for (int tile2 = -15; tile2 < 176; tile2 += 208) {
            drawImageAt(paintGraphics, 57, tile2, h, 20, 0);
        }
        h += 28;
        paintGraphics.setColor(16768768);
        paintGraphics.fillRect(0, h, 176, 182 - h);
        drawImageAt(paintGraphics, 18, 73, groundY - 7, 20, 0);
        drawImageAt(paintGraphics, 11 + poseData[frameOffset + 9], 88 - poseData[frameOffset + 10], groundY - poseData[frameOffset + 11], 20, 0);
        drawImageAt(paintGraphics, 13 + poseData[frameOffset + 3], 88 - poseData[frameOffset + 4], groundY - poseData[frameOffset + 5], 20, 0);
        // The bar tilts by one pixel per 7 pixels of balance offset, so at 123 pixels the offset
        // is 35 / 7 = 5.
        int roadOffset = stage == 5 ? ((balanceX >> 9) - 88) / 7 : 0;
        int roadLeftTop = 74 + roadOffset;
        int roadRight = 102 + roadOffset;
        paintGraphics.setColor(9134848);
        int w = getImageWidth(0);
        paintGraphics.fillRect(roadLeftTop - (w >> 1), groundY - 1, roadRight - roadLeftTop + w, 3);
        paintGraphics.setColor(8355711);
        // The three lines draw a 3-pixel bar, dark, light, dark. One end rises and the other falls
        // by roadOffset.
        paintGraphics.drawLine(71 + roadOffset, barY - roadOffset - 1, 104 + roadOffset, barY + roadOffset - 1);
        paintGraphics.setColor(13421772);
        paintGraphics.drawLine(71 + roadOffset, barY - roadOffset, 104 + roadOffset, barY + roadOffset);
        paintGraphics.setColor(8355711);
        paintGraphics.drawLine(71 + roadOffset, barY - roadOffset + 1, 104 + roadOffset, barY + roadOffset + 1);
        paintGraphics.setColor(9134848);
        for (int plate = 1; plate <= 3; ++plate) {
            roadLeftTop -= spread[plate - 1];
            roadRight += spread[plate - 1];
            int plateWidth = getImageWidth(plate - 1);
            int plateHeight = getImageHeight(plate - 1) >> 1;
            paintGraphics.fillRect(roadLeftTop - (plateWidth >> 1), groundY - (plateHeight >> 1), plateWidth, plateHeight);
            paintGraphics.fillRect(roadRight - (plateWidth >> 1), groundY - (plateHeight >> 1), plateWidth, plateHeight);
            // Each plate moves further out by spread and follows the tilt in proportion to its
            // position: plate * roadOffset / 2.
            drawImageAt(paintGraphics, plate - 1, roadLeftTop, barY + -roadOffset * plate / 2, 3, 0);
            drawImageAt(paintGraphics, plate - 1, roadRight, barY + roadOffset * plate / 2, 3, 0);
        }
        sprite = poseData[frameOffset] + 15;
        if (stage == 5 && poseIndex == 25) {
            int tilt = (balanceX >> 9) - 88;
            if (tilt < -15 || tilt > 15) {
                sprite = 17;
            }
            // Checked after the tilt test, so poseToggle overrides the tilted image.
            if (poseToggle) {
                sprite = 16;
            }
        }
        drawImageAt(paintGraphics, sprite, 88 - poseData[frameOffset + 1], groundY - poseData[frameOffset + 2], 20, 0);
        int bodyX = 88 - poseData[frameOffset + 7];
        int bodyY = groundY - poseData[frameOffset + 8];
        sprite = poseData[frameOffset + 6] + 6;
        if (stage == 5 && poseIndex == 25) {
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
        drawImageAt(paintGraphics, sprite, bodyX, bodyY, 20, 0);
        if (phase == 4) {
            // A 4-pixel red border around the 176x182 screen flashes while off balance.
            if (offBalance && flashOn) {
                paintGraphics.setColor(16711680);
                paintGraphics.fillRect(0, 0, 176, 4);
                paintGraphics.fillRect(0, 4, 4, 182);
                paintGraphics.fillRect(172, 0, 4, 182);
                paintGraphics.fillRect(0, 178, 176, 4);
            }
            drawImageAt(paintGraphics, 3, 88, 37, 17, 0);
            if (stage >= 3) {
                setClipRect(paintGraphics, 88 - balanceRange, 37, balanceRange * 2, 13);
                drawImageAt(paintGraphics, 4, 88, 38, 17, 0);
                setClipRect(paintGraphics, 0, 0, 176, 182);
                if (showHints) {
                    drawImageAt(paintGraphics, 59, 46, 53, 40, 0);
                    drawImageAt(paintGraphics, 61, 130, 53, 36, 0);
                }
            }
            if (stage >= 5) {
                // The marker sits 1 to 4 pixels lower as the distance from centre grows.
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
                drawImageAt(paintGraphics, 5, balanceX >> 9, markerY, 17, 0);
            }
            drawImageAt(paintGraphics, 58, 88, 182, 33, 0);
            drawTextWithFont(paintGraphics, 256, resultText, 88, 177, 33);
        }
    }

    public static void handleKey(int keyCode) {
        if (stage == 3 && containsInt(keyCode, keysSoft)) {
            // Keeps the starting range at least 2 so stage 5 does not end on its first update with
            // a range of 0 or less.
            if (balanceRange < 2) {
                balanceRange = 2;
            }
            stage = 4;
            frameTime = elapsedMs2;
            balanceX = 45056;
            // Steps past the pose that was waiting for this key.
            frameOffset += 13;
            return;
        }
        if (phase == 5) {
            finalResultText = resultText;
            phase = 11;
            return;
        }
        if (phase != 4) {
            return;
        }
        if (stage == 10 && keyCode == 53) {
            finalResultText = resultText;
            phase = 11;
        }
    }

    /**
     * Pressing a direction carries the current push over as drift. lastKey remembers the
     * direction.
     */
    public static void setLane(int keyCode) {
        if (containsInt(keyCode, keysPrev)) {
            drift = push;
            lastKey = keyCode;
        } else if (containsInt(keyCode, backKeyCodes)) {
            drift = push;
            lastKey = keyCode;
        }
    }

    public static void recordResult() {
        // A non-positive time is replaced by 10 ms so the stored result is never zero.
        if (elapsedTime <= 0) {
            elapsedTime = 10;
            resultText = "00.01";
        }
        if (elapsedTime <= 3000) {
            bonusPoints = 0;
        } else {
            // One point per 96 ms beyond 3 s. For 12600 ms, (12600 - 3000) / 96 = 100.
            bonusPoints = (elapsedTime - 3000) / 96;
        }
        // Under a minute the "00:" prefix of "MM:SS.hh" is dropped, for example "00:12.34" becomes
        // "12.34".
        entries[currentEntry].setResult(elapsedTime, bonusPoints, elapsedTime < 60000 ? resultText.substring(3) : resultText);
        // Runs of 15 s or more play the poses from 26; shorter runs play the poses from 43.
        if (elapsedTime >= 15000) {
            stage = 7;
            frameOffset = 338;
        } else {
            stage = 8;
            frameOffset = 559;
        }
    }

    /**
     * Returns from until pose 15 of stages 4 to 6, then moves by (to - from) / 20 per pose. With
     * -9 and 0, pose 15 gives -3 and pose 20 gives 0. Stage 7 and above always gets to.
     */
    public static int interpolate(int from, int to) {
        if (stage >= 7) {
            return to;
        }
        if (stage >= 4 && stage < 7 && frameOffset / 13 >= 15) {
            return from + frameOffset / 13 * (to - from) / 20;
        }
        return from;
    }

    public static void initRace() {
        loadFrameGroup(6);
        loadStrings(5);
        if (!dataLoaded) {
            for (int i = 0; i < entries.length; ++i) {
                entries[i].bestText = "0.00m";
            }
        }
        markerPositions = new short[27];
        int resumed = 0;
        if (dataLoaded && formatExtra != -1) {
            resumed = 1;
        }
        // formatExtra is reset only when no loaded data with formatExtra other than -1 is being
        // resumed.
        resetRace(1 - resumed != 0);
    }

    public static void resetRace(boolean resetFormat) {
        for (int i = 0; i < 27; ++i) {
            // Markers start at 200 and step by 100, ending at 2800 for the 27th.
            markerPositions[i] = (short) (200 + i * 100);
        }
        if (resetFormat) {
            formatExtra = 1;
        }
        distance = 0;
        height = 70;
        lastDistance = 0;
        throwPhase = 2;
        power = 1;
        gameState = 14;
        heading = 0;
        progress = 0;
        pressedKey = 0;
        markedHeading = -1;
        pressHandled = false;
        timerOn = false;
        frameOffset = 0;
        resultText = "0.00m";
        phaseTime = elapsedMs2;
    }

    /**
     * Undoes initRace, releasing frame group 6 and string set 5.
     */
    public static void releaseRace() {
        markerPositions = null;
        releaseFrameGroup(6);
        releaseStrings(5);
    }

    public static void updateRound() {
        if (phase == 3) {
            phase = 4;
            roundStartTime = elapsedMs2;
            phaseTime = elapsedMs2;
            isLand = true;
        }
        if (phase != 4) {
            return;
        }
        // throwPhase 6 and 9 are end states. One second later the result is handed over as phase
        // 11.
        if ((throwPhase == 6 || throwPhase == 9) && elapsedMs2 - phaseTime >= 1000) {
            finalResultText = resultText;
            phase = 11;
        }
        if (throwPhase == 2 && elapsedMs2 - phaseTime > 500) {
            throwPhase = 3;
            phaseTime = elapsedMs2;
        }
        if (throwPhase == 3) {
            if (containsInt(pressedKey, keysPrev) && !pressHandled) {
                pressHandled = true;
                // The press is judged by how many degrees before 180 it was marked. A gap of 0 to
                // 47 gives bonus = 70 - gap (23 to 70), so gameState gains 3 to 10 and power 12 to
                // 36. A gap of 48 to 70 costs one power. Anything else halves both, with gameState
                // never below 14.
                int gap = 180 - (markedHeading >> 8);
                if (gap >= 0 && gap <= 70) {
                    if (gap > 47) {
                        if (power > 1) {
                            --power;
                        }
                    } else {
                        int bonus = 70 - gap;
                        gameState += bonus / 7;
                        power += 1 + bonus / 2;
                        if (power > 145) {
                            power = 145;
                        }
                    }
                } else {
                    timerOn = true;
                    if (power > 1) {
                        power /= 2;
                    }
                    gameState /= 2;
                    if (gameState < 14) {
                        gameState = 14;
                    }
                }
            }
            // The frame interval is 500 - 4 * power ms, so 496 ms at power 1. From power 125 up
            // the threshold is 0 or less and the frame advances every update. Frames cycle 0 to 6.
            if (elapsedMs2 - phaseTime >= 500 - power * 4) {
                if (++frameOffset == 7) {
                    frameOffset = 0;
                }
                phaseTime = elapsedMs2;
            }
            // progress reaches 47 at 9000 ms, and the attempt ends once it exceeds 47.
            progress = (elapsedMs2 - roundStartTime) * 47 / 9000;
            if (progress > 47) {
                throwPhase = 6;
                phaseTime = elapsedMs2;
                finishAttempt();
                return;
            }
            int previousHeading = heading >> 8;
            heading += gameState * frameDelta << 1;
            // Passing 180 degrees without any press counts as a miss and takes the same halving
            // penalty.
            if (pressedKey == 0 && previousHeading < 180 && heading >> 8 > 180) {
                timerOn = true;
                if (power > 1) {
                    power /= 2;
                }
                gameState /= 2;
                if (gameState < 14) {
                    gameState = 14;
                }
            }
            // Wrapping to a new lap clears the per-lap press state so the next lap can be judged.
            if (heading >> 8 >= 360) {
                heading -= 92160;
                markedHeading = -1;
                timerOn = false;
                pressHandled = false;
                pressedKey = 0;
            }
        } else if (throwPhase == 4) {
            // The wind-up frames advance every 125 ms. Reaching frame 8 starts the flight.
            if (elapsedMs2 - phaseTime >= 125) {
                if (++frameOffset == 8) {
                    throwPhase = 7;
                }
                phaseTime = elapsedMs2;
            }
        } else if (throwPhase == 5 && elapsedMs2 - phaseTime >= 1000) {
            throwPhase = 7;
        } else if (throwPhase == 7 && elapsedMs2 - phaseTime >= 66) {
            int tick = 1;
            distance += velocityX;
            height += velocityY;
            velocityY -= 10;
            heightFixed = height << 16;
            // distance is in hundredths. 4507 shows as "45,07" followed by strings[47].
            int whole = distance / 100;
            int fraction = distance % 100;
            resultText = new StringBuffer().append(whole).append(',').append((fraction < 10 ? new StringBuffer("0").append(fraction).toString() : new StringBuffer().append(fraction).toString())).append(strings[47]).toString();
            // Landing happens once height falls to -32. The random adjustment is added to distance
            // and subtracted from every marker, so the markers move with the new distance.
            if (height <= -32) {
                int jitter = 10 - randomAbs() % 20;
                for (int i = 0; i < 27; ++i) {
                    markerPositions[i] -= jitter;
                }
                distance += jitter;
                int finalWhole = distance / 100;
                int finalFraction = distance % 100;
                resultText = new StringBuffer().append(finalWhole).append(',').append((finalFraction < 10 ? new StringBuffer("0").append(finalFraction).toString() : new StringBuffer().append(finalFraction).toString())).append(strings[47]).toString();
                // 2267 hundredths earns 250 points, and points scale linearly with distance.
                bonusPoints = distance * 250 / 2267;
                entries[currentEntry].setResult(distance, bonusPoints, resultText);
                height = -32;
                throwPhase = 8;
                frameOffset = 0;
                phaseTime = elapsedMs2;
            }
            // Markers scroll by the distance covered since the previous tick.
            for (int i = 0; i < 27; ++i) {
                markerPositions[i] -= distance - lastDistance;
            }
            lastDistance = distance;
            phaseTime = elapsedMs2;
            ++flightTicks;
        } else if (throwPhase == 8 && elapsedMs2 - phaseTime >= 66) {
            // After the last landing frame, throwPhase 9 starts the one-second wait before the
            // result.
            if (++frameOffset == frameIndexTable.length) {
                throwPhase = 9;
            }
            phaseTime = elapsedMs2;
        }
    }
}
