import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
    // input
    public static int[] backKeyCodes = {KEY_NUM6, 5};
    public static int[] keysPrev = {KEY_NUM4, 2};
    public static int[] altKeys = {KEY_NUM8, 6};
    public static int[] actionKeys = {KEY_NUM5, 21};
    public static int[] confirmKeys = {21, KEY_NUM5};
    public static int[] keysSoft = {KEY_NUM5, KEY_NUM4, KEY_NUM6};

    public static DataInputStream resourceStream;
    public static byte[] resourceData;
    public static int initialValue = 9;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font largeFont = Font.getFont(64, 1, 16);
    public static int[] dirtyRects;
    public static int viewState;
    public static final byte[] paletteChunkType = "PLTE".getBytes();
    public static Image[] images = new Image[104];
    private static int screenHeight = 182;
    public static int elapsedMs2;
    public static int frameDelta;
    private static int[] rectValues = new int[4];
    public static int selectionIndex = -1;
    public static String[] strings = new String[75];
    public static boolean[] flagTable = new boolean[60];
    public static Graphics graphics;
    public static MainMidlet currentScreen;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static int[] sinTable;
    public static int[] cosTable;
    private static boolean exitRequested;
    public static final byte[] frameIndexTable;
    public static final int[] animSteps;
    public static final int[] animStepsB;

    // entries table
    public static ScoreSlot[] entries;
    public static int currentEntry;

    public static byte stage;
    public static int auxValue;
    public static byte backgroundType;
    public static boolean levelFinished;
    public static String timeText;
    public static byte formatExtra;
    public static int animTick;
    public static int stageStartTime;
    public static boolean timerOn;
    public static int bonusPoints;
    public static int elapsedTime;
    public static int cycleOrigin;
    public static int heading;
    public static int markedHeading;
    public static int animFrame;
    public static byte activeLevel;
    public static String playerName;
    public static int idleTime;
    public static int bandPosition;
    public static byte jumpPhase;
    public static short[] markerOffsets;
    public static int runOffset;
    public static int jumpPower;
    public static int pressedKey;
    public static int phaseStartTime;
    public static int jumpStartTime;
    public static byte flightTick;
    public static int flightTime;
    public static int jumpResult;
    public static int launchHeight;
    public static int velocityX;
    public static int velocityY;
    public static int gateIndex;
    public static int snowScroll;
    public static int bannerScroll;
    public static int speed;
    public static byte skierState;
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

    public static void jumpKeyPressed(int keyCode) {
        if (jumpPhase == 1) {
            jumpPhase = 2;
            phaseStartTime = elapsedMs2;
            jumpStartTime = elapsedMs2;
        } else if (jumpPhase == 3) {
            // markedHeading == -1 means no heading has been marked yet, so only the first press of
            // these keys records one.
            if (isKeyIn(keyCode, keysPrev) && markedHeading == -1) {
                pressedKey = keyCode;
                markedHeading = heading;
            } else if (isKeyIn(keyCode, backKeyCodes) && runOffset >= 24) {
                // heading keeps 8 fractional bits, so heading >> 8 is whole degrees and is used as
                // the sin/cos table index.
                if (heading >> 8 > 180) {
                    heading = 2;
                } else if (heading >> 8 > 88) {
                    heading = 88;
                } else {
                    // Addition binds tighter than shift, so this is (heading + 11520) >> 1: the
                    // heading averaged with 45 degrees (11520 = 45 << 8). For example, 30 degrees
                    // (7680) gives 9600, which is 37 degrees after >> 8.
                    heading = heading + 11520 >> 1;
                }
                if (jumpPower < 108) {
                    jumpPower = 108;
                }
                if (jumpPower > 145) {
                    jumpPower = 145;
                }
                // The trig tables are scaled by 65536, so >> 16 leaves a component of jumpPower,
                // which is clamped to 108..145 just above.
                velocityX = cosTable[(heading >> 8) % 360] * jumpPower >> 16;
                velocityY = sinTable[(heading >> 8) % 360] * jumpPower >> 16;
                // discriminant of the flight parabola
                int discriminant = velocityY * velocityY - -40 * launchHeight;
                flightTime = 0;
                if (discriminant >= 0) {
                    // This works out to (velocityY + sqrt(discriminant)) / 10. When the
                    // discriminant is negative, flightTime stays 0.
                    flightTime = (-velocityY - isqrt(discriminant)) / -10;
                }
                // This rescales the time, so 987 raw units become 100 flight ticks.
                flightTime = flightTime * 100 / 987;
                jumpPhase = 4;
                phaseStartTime = elapsedMs2;
                flightTick = 0;
            }
        } else if (jumpPhase == 6 || jumpPhase == 9) {
            playerName = timeText;
            stage = 11;
        }
    }

    public static void drawFrame() {
        if (jumpPhase >= 7) {
            // flightTick * 180 / flightTime sweeps 0..180 degrees over the flight. halfH goes 123
            // -> 78 at mid-flight -> 123, and the band stays centred on row 91.
            int halfH = 123 - (sinTable[(flightTick * 180) / flightTime] * 45 >> 16);
            graphics.setColor(0xFFDF00);

            graphics.fillRect(0, 91 - (halfH >> 1), 176, halfH);
            graphics.setColor(0x4650AC);
            graphics.fillRect(0, (91 - (halfH >> 1)) - 2, 176, 2);
            graphics.fillRect(0, 91 + (halfH >> 1), 176, 2);

            for(int i16 = 0; i16 < 27; i16++){
                // The divisor is 201 - halfH: 78 at the ends of the flight and 123 at mid-flight,
                // so the distance markers spread or bunch together with the band.
                int i17 = 88 + (((44 * markerOffsets[i16]) / (123 - (halfH - 78))));
                if (i17 >= 0 && i17 < 176)
                {
                    graphics.setColor(0x4650AC);

                    graphics.drawArc(i17 - (22 + halfH / 13), 91 - (halfH >> 1) - halfH / 13, 22 + halfH / 13, (halfH * 165) / 137, 270, 180);
                    drawTextWithFont(graphics, 0, (new StringBuffer()).append(2 + i16).append(strings[47]).toString(), i17, (91 - (halfH >> 1)) + 5, 17);
                    drawTextWithFont(graphics, 0, (new StringBuffer()).append(2 + i16).append(strings[47]).toString(), i17, (91 + (halfH >> 1)) - 5, 33);
                }
            }

            graphics.setColor(0x75A0CC);

            graphics.fillRect(0, 0, 176, (91 - (halfH >> 1)) - 2);

            graphics.fillRect(0, 91 + (halfH >> 1) + 2, 176, (91 - (halfH >> 1)) - 2);
            if (jumpPhase >= 8)
            {
                if (jumpPhase == 8)
                {
                    // Five particles spaced 72 degrees apart, rotating 5 degrees and moving 4 px
                    // further out per animFrame.
                    for (int i = 0; i < 360; i += 72){
                        int xPos = 88 + animFrame * 2 + ((cosTable[(i + animFrame * 5) % 360] * (animFrame * 4)) >> 16);
                        int yPos = 91 - animFrame * 2 + ((sinTable[(i + animFrame * 5) % 360] * (animFrame * 4)) >> 16);
                        drawImageAt(graphics, 79 + frameIndexTable[animFrame], xPos, yPos, 3, 0);
                    }
                }
                drawImageAt(graphics, 83, 88, 91, 3, 0);

                int animNum = animFrame >= 1 && animFrame <= 3 ? 1 : 0;

                int bitType = 77 + animNum;
                graphics.setColor(0x8B6300);
                graphics.fillArc(88 + animFrame * 29 - (17 * 3) / 4, 91 + 17 / 2, 17, (17 * 4) / 5, 0, 360);
                drawImageAt(graphics, bitType, 88 + animFrame * 29, 91, 3, 0);
            } else if (jumpPhase >= 7)
            {
                // At halfH 78, r = 139 + 116 = 255 and g = 99 + 124 = 223. The clamps cap any
                // overshoot from integer rounding.
                int r = 139 + ((116 * (123 - halfH)) / 45);
                int g = 99 + ((124 * (123 - halfH)) / 45);
                if(r > 255) r = 255;
                if(g > 223) g = 223;
                graphics.setColor((r << 16) | (g << 8));

                // This gives 8 at halfH 123 (9 clamped down) and 4 near mid-flight (9 - 11 clamped
                // up).
                int i20 = 9 - (123 - halfH) / 4;
                if(i20 < 4) i20 = 4;
                if(i20 > 8) i20 = 8;
                graphics.fillArc((bandPosition >= 88 ? 88 : bandPosition) - (9 - i20) * 3 - i20 / 2, 91 + (i20 >> 1) + (9 - i20) * 2 - i20 / 2, i20, (i20 * 4) / 5, 0, 360);

                int idx = (((sinTable[(flightTick * 180) / flightTime] * 4) >> 16));
                if(idx < 0) idx = 0;
                if(idx > 3) idx = 3;
                drawImageAt(graphics, 75 + idx, bandPosition >= 88 ? 88 : bandPosition, 91, 3, 0);
            }
            drawImageAt(graphics, 58, 88, 182, 33, 0);
            drawTextWithFont(graphics, 256, timeText, 88, 177, 33);
        } else
        {
            drawRoad();
            if (stage == 4)
            {
                drawImageAt(graphics, 54, 88, 53, 3, 0);
                drawImageAt(graphics, 74, 88, 32, 17, 0);
                if (runOffset >= 24) drawImageAt(graphics, 73, 89, 53, 36, 0);
                if (jumpPhase == 3 || jumpPhase == 2)
                {
                    drawImageAt(graphics, 56, 63, 53, 10, 0);

                    graphics.setColor(0xffffff);
                    // The y offset is subtracted when drawn because screen y grows downward.
                    int dx = (cosTable[(heading >> 8) % 360] * 19) >> 16;
                    int dy = (sinTable[(heading >> 8) % 360] * 19) >> 16;
                    graphics.drawLine(88, 53, 88 + dx,  53 - dy);
                    drawImageAt(graphics, 55, 88, 53, 3, 0);
                    if (markedHeading != -1) {
                        int bx = 88 + ((cosTable[(markedHeading >> 8) % 360] * 19) >> 16);
                        int by = 53 - ((sinTable[(markedHeading >> 8) % 360] * 19) >> 16);
                        if (timerOn) drawImageAt(graphics, 51, bx, by, 3, 0);
                        else drawImageAt(graphics, 50, bx, by, 3, 0);
                    }
                }
                if (jumpPhase == 4) {
                    int bx = 88 + ((cosTable[(heading >> 8) % 360] * 25) >> 16);
                    int by = 53 - ((sinTable[(heading >> 8) % 360] * 25) >> 16);
                    drawImageAt(graphics, 50, bx, by, 3, 0);
                }
                if (jumpPhase == 6) drawMessageBox(0, strings[74]);
            }
            drawImageAt(graphics, 84 + animFrame, 88, 136, 33, 0);
        }
    }

    public static void drawRoad()
    {
        int i = 91;
        // Java % keeps the dividend's sign, so for runOffset >= 0 the start x is at most -10 and
        // above -208. The tiles then cover the left edge.
        for (int j = (-10 - runOffset) % 208; j < 176; j += 208) drawImageAt(graphics, 57, j, i, 36, 0);

        i -= 61;
        int i2 = backgroundType == 3 ? 65 : 52;
        // Image 52/53 alternates every 500 ms counted from cycleOrigin. backgroundType 3 always
        // shows 65.
        if (backgroundType != 3) if ((((elapsedMs2 - cycleOrigin) % 1000) >= 500)) i2 = 53;

        for (int j = (-10 - runOffset) % 104; j < 176; j += 104) {
            drawImageAt(graphics, i2, j, i, 20, 0);
            drawImageAt(graphics, i2, j, i, 36, 0);
        }

        int i3 = i - 33;
        i3 -= 32;
        drawHeaderBar(-10 - runOffset, i3);

        // This is a one-shot fill: the flag is cleared after the first frame that draws it.
        if (levelFinished && i3 > 0)
        {
            graphics.setColor(0x395A67);
            graphics.fillRect(0, 0, 176, i3);
            levelFinished = false;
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

    public static void initTrack() {
        gateX = new short[48];
        gateY = new int[48];
        gatePassed = new boolean[48];
        formatExtra = -1;
        resetTrack();
        loadFrameGroup(7);
    }

    public static void releaseTrack() {
        gateX = null;
        gateY = null;
        gatePassed = null;
        skipFrame(7);
    }

    public static void resetTrack() {
        timeText = "00:00.00";
        // Track positions carry 9 fractional bits (512 = 1 px). skierX 45056 is x 88, and
        // bannerScroll -180224 is -352 px.
        snowScroll = -512;
        bannerScroll = -180224;
        gateIndex = 0;
        skierState = 1;
        speed = 4;
        skierX = 45056;
        steering = 0;
        int l = 0;
        int i = 88;
        int k = 91;
        // Gate l starts at y 91 - 69*l, so gate 47 begins at -3152 px. j is a random step from -67
        // to 68 px.
        while (l < 48) {
            gatePassed[l] = false;
            gateX[l] = (short) i;
            gateY[l] = k << 9;
            int j = 68 - randomAbs() % 136;
            // i is set to the wall before the reflection term is computed, so that term is 0 and
            // the step is just reversed. For example, i 30 and j -25 lands at 20 + 25 = 45.
            if (j < 0 && i + j < 20) {
                i = 20;
                j = -(j + (i - 20));
            } else if (j > 0 && i + j > 156) {
                i = 156;
                j = -(j - (156 - i));
            }
            i += j;
            l++;
            k -= 69;
        }
        animStep = 0;
        timerOn = false;
        finished = false;
        raceStartTime = elapsedMs2;
        stateTime = elapsedMs2;
        animTick = elapsedMs2;
    }

    public static void updateRace() {
        // This is a 3000 ms countdown. drawScene shows strings[65 + whole seconds] while stage
        // stays 3.
        if(stage == 3 && elapsedMs2 - animTick >= 3000){
            stage = 4; animTick = elapsedMs2; stageStartTime = elapsedMs2;
        }
        if (stage == 4) {
            // skierState 64 means finished. It is held for 1000 ms, then the time becomes
            // playerName and the game moves to stage 11.
            if (skierState == 64) {
                if (elapsedMs2 - animTick >= 1000) {
                    playerName = timeText;
                    stage = 11;
                }
                return;
            }
            if (!finished)
                updateTimeText();
            if (skierState == 2) {
                // States 2, 4 and 6 glide from gate gateIndex-1 to gateIndex over 381 ms. For
                // example, from x 60 to 100 at 190 ms gives 60 + 190*40/381 = 79.
                int limit = 381;
                if (elapsedMs2 - stateTime > limit) {
                    if (finished) skierState = 64;
                    else {
                        skierState = 3;
                        animStep = 0;
                        stateTime = elapsedMs2;
                    }
                } else {
                    skierDrawX = gateX[gateIndex - 1] + (((elapsedMs2 - stateTime) * (gateX[gateIndex] - gateX[gateIndex - 1])) / limit);
                    skierDrawY = (gateY[gateIndex - 1] >> 9) - (((elapsedMs2 - stateTime) * ((gateY[gateIndex - 1] >> 9) - (gateY[gateIndex] >> 9))) / limit);
                }
            }
            if (skierState == 4) {
                int limit = 381;
                if (elapsedMs2 - stateTime > limit) {
                    if (finished) skierState = 64;
                    else {
                        skierState = 5;
                        animStep = 0;
                        stateTime = elapsedMs2;
                    }
                } else {
                    skierDrawX = gateX[gateIndex - 1] + (((elapsedMs2 - stateTime) * (gateX[gateIndex] - gateX[gateIndex - 1])) / limit);
                    skierDrawY = (gateY[gateIndex - 1] >> 9) - (((elapsedMs2 - stateTime) * ((gateY[gateIndex - 1] >> 9) - (gateY[gateIndex] >> 9))) / limit);
                }
            }
            if (skierState == 6) {
                int limit = 381;
                if (elapsedMs2 - stateTime > limit) {
                    if (finished) skierState = 64;
                    else {
                        animStep = 0;
                        skierState = 1;
                    }
                } else skierDrawY = (gateY[gateIndex - 1] >> 9) - (((elapsedMs2 - stateTime) * ((gateY[gateIndex - 1] >> 9) - (gateY[gateIndex] >> 9))) / limit);
            }
            // animSteps and animStepsB hold 5-int records: image, dx, dy, anchor, duration. Their
            // lengths must be multiples of 5 so that the == check ends the sequence.
            if (skierState == 3 && elapsedMs2 - stateTime >= animSteps[animStep + 4]) {
                if ((animStep += 5) == animSteps.length) skierState = 1;
                stateTime = elapsedMs2;
            } else if (skierState == 5 && elapsedMs2 - stateTime >= animStepsB[animStep + 4]) {
                if ((animStep += 5) == animStepsB.length) skierState = 1;
                stateTime = elapsedMs2;
            }
            // Pressing against the current drift resets steering to 3 in the new direction.
            // Holding the same key keeps adding 3 per frame with no cap.
            if (anyKeyDown(keysPrev)) {
                if (steering > 0) steering = -3;
                else steering -= 3;
            }
            if (anyKeyDown(backKeyCodes)) {
                if (steering < 0) steering = 3;
                else steering += 3;
            }
            // This is (steering * frameDelta) << 2 in 1/512 px. The clamps below keep x in 10..166
            // px (5120 and 84992).
            skierX += steering * frameDelta << 2;
            if (skierX >> 9 < 10) {
                skierX = 5120;
            }
            if (skierX >> 9 > 166) {
                skierX = 84992;
            }
            // At speed 4 and frameDelta 32 this is 512, i.e. 1 px per frame.
            snowScroll += speed * frameDelta << 2;
            bannerScroll += speed * frameDelta << 2;
            if (snowScroll >> 9 > 0) {
                snowScroll -= 45056;
            }
            if (bannerScroll >> 9 >= 270) {
                bannerScroll -= 180224;
            }
            for (int i = 0; i < 48; i++) {
                gateY[i] += speed * frameDelta << 2;
            }
            // gateIndex < 47 keeps gateIndex + 1 inside the 48-entry gate arrays.
            if (gateIndex < 47 && (skierState == 1 || skierState == 3 || skierState == 5)) {
                gateReached = false;
                timerOn = false;
                int i2 = gateY[gateIndex + 1] >> 9;
                // The skier rides row 91, so a gate below 104 (91 + 13) has been missed: speed
                // drops by 2 to at least 1, and timerOn is set.
                if (i2 > 104) {
                    speed -= 2;
                    if (speed < 1) {
                        speed = 1;
                    }
                    gateReached = true;
                    timerOn = true;
                } else if (absValue(i2 - 91) < 13 && absValue((skierX >> 9) - gateX[gateIndex + 1]) < 9) {
                    gatePassed[gateIndex + 1] = true;
                    gateHitTime = elapsedMs2;
                    speed += 2;
                    if (speed > 15) {
                        speed = 15;
                    }
                    gateReached = true;
                }
                if (gateReached) {
                    short cur = gateX[gateIndex];
                    short next = gateX[gateIndex + 1];
                    // The glide state follows the direction to the next gate: 6 straight, 2 left,
                    // 4 right.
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
                        // The bonus is remaining / 192; for example, elapsedTime 41600 gives 38400
                        // / 192 = 200. Under 60000, substring(3) drops the "mm:" part of
                        // "mm:ss.hh".
                        int remaining = 80000 - elapsedTime;
                        if (remaining <= 0) {
                            bonusPoints = 0;
                        } else {
                            bonusPoints = remaining / 192;
                        }
                        entries[currentEntry].set(elapsedTime, bonusPoints, elapsedTime < 60000 ? timeText.substring(3) : timeText);
                        finished = true;
                    }
                    animStep = 0;
                    stateTime = elapsedMs2;
                }
            }
            animTick = elapsedMs2;
            return;
        }
    }

    public static void drawScene() {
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
        // This walks back from the current gate. The k < 48 test never stops it; the breaks at k <
        // 0 or at the bottom edge (182) do.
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
                if (elapsedMs2 - gateHitTime < 100) {
                    drawImageAt(graphics, 97, gateX[k], y - 2, 3, 0);
                } else {
                    drawImageAt(graphics, 96, gateX[k], y - 2, 3, 0);
                }
            }
        }

        // Upcoming gates are drawn until one is 13 px or more above the top edge.
        for (int k = gateIndex + 1; k < 48; k++) {
            if ((y = gateY[k] >> 9) <= -13) {
                break;
            }
            drawSegmentMarker(k, y);
            drawImageAt(graphics, 94, gateX[k], y, 3, 0);
        }
        if (stage == 3) {
            int i = (elapsedMs2 - animTick) / 1000;
            if (i != activeLevel) activeLevel = (byte) i;
            drawMessageBox(0, strings[65 + i]);
        }
        if (skierState == 1 || skierState == 64) {
            drawImageAt(graphics, 103, gateX[gateIndex], (gateY[gateIndex] >> 9) - 10, 17, 0);
        } else if (skierState == 2) {
            drawImageAt(graphics, 98, skierDrawX, skierDrawY, 17, 0);
        } else if (skierState == 4) {
            drawImageAt(graphics, 100, skierDrawX, skierDrawY, 17, 0);
        } else if (skierState == 3) {
            drawImageAt(graphics, animSteps[animStep], skierDrawX + animSteps[animStep + 1], (gateY[gateIndex] >> 9) + animSteps[animStep + 2], animSteps[animStep + 3], 0);
        } else if (skierState == 5) {
            drawImageAt(graphics, animStepsB[animStep], skierDrawX + animStepsB[animStep + 1], (gateY[gateIndex] >> 9) + animStepsB[animStep + 2], animStepsB[animStep + 3], 0);
        } else if (skierState == 6) {
            drawImageAt(graphics, 102, gateX[gateIndex - 1], skierDrawY, 17, 0);
        }

        if (stage == 3 || stage == 4) {
            drawImageAt(graphics, 95, skierX >> 9, 91, 3, 0);
        }
        if (stage == 4 && elapsedMs2 - stageStartTime < 3000) {
            drawImageAt(graphics, 59, 17, 91, 6, 0);
            drawImageAt(graphics, 61, 159, 91, 10, 0);
        }
        drawImageAt(graphics, 58, 130, 163, 20, 0);
        drawTextWithFont(graphics, 256, timeText, 136, 167, 20);
    }

    /**
     * The argument is not used. Only the finished state (64) triggers the switch to stage 11.
     */
    public static void checkExpiry(int i) {
        if (skierState == 64) {
            playerName = timeText;
            stage = 11;
            return;
        }
    }

    public static void drawSegmentMarker(int i, int j) {
        // Every 16th gate gets a full-width stripe. Gate 47 is the finish line: 6 yellow, 4 blue
        // and 6 yellow rows.
        if (i % 16 == 0) {
            graphics.setColor(0x4650AC);
            graphics.fillRect(0, j, 176, 4);
        }
        if (i == 47) {
            graphics.setColor(0xFFDF00);
            graphics.fillRect(0, j, 176, 6);
            graphics.fillRect(0, j + 10, 176, 6);
            graphics.setColor(0x4650AC);
            graphics.fillRect(0, j + 6, 176, 4);
        }
    }

    public GameCanvas(MainMidlet mainMidlet) {
        currentScreen = mainMidlet;
        instance = this;
        // The thread is only created here. Nothing in the constructor starts it.
        gameThread = new Thread(this);
    }
}
