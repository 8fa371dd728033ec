import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * 53 is the key code of '5'. The same code appears in several groups, so one press can count
     * as fire, action and confirm.
     */
    public static int[] keysBack = new int[]{1, 50};
    public static int[] fireKeyCodes = new int[]{21, 20, 53};
    public static int[] leftKeyCodes = new int[]{21, 22};
    public static int[] anyKeys = new int[]{53, 21, 20, 22};
    /**
     * 50 is the key code of '2'. 1 equals the Canvas.UP game action.
     */
    public static int[] keysUp = new int[]{50, 1};
    /**
     * 56 is the key code of '8'. 6 equals the Canvas.DOWN game action.
     */
    public static int[] keysDown = new int[]{56, 6};
    public static int[] actionKeys = new int[]{53, 21};
    public static int[] confirmKeys = new int[]{21, 53};
    public static DataInputStream resourceStream;
    public static byte[] buffer;
    public static int brightness = 255;
    public static int lineHeight = 9;
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size. Below, 64, 1, 0 is
     * proportional, bold, medium.
     */
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font textFont = Font.getFont(0, 0, 8);
    private static int selectedIndex2 = -1;
    public static int crcValue;
    public static int frameCounter;
    public static int level;
    /**
     * These are the standard PNG chunk type tags.
     */
    public static final byte[] IHDR_CHUNK = "IHDR".getBytes();
    public static final byte[] paletteChunkType = "PLTE".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();
    public static byte[] decodeBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[9078];
    private static int clipX = 0;
    private static int clipY = 0;
    /**
     * The screen is taken as 176 by 182 pixels, the same numbers used by the fills throughout.
     */
    private static int screenHeight = 182;
    public static int currentTime;
    public static int elapsedMs2;
    public static boolean blinkOn;
    public static boolean paused;
    private static int[] dirtyRects = new int[4];
    public static int[] highScoreData;
    public static String[] highScoreNames;
    public static int selectedIndex = -1;
    public static short[][] tileData = new short[6][];
    private static int activeSound;
    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {
        }
    };
    private static boolean initialized = false;
    public static String[] languageCodes = new String[]{"EN", "DE", "ES", "FR", "IT", "NL", "PT"};
    /**
     * strings is indexed up to 70 in this class.
     */
    public static String[] strings = new String[75];
    private static int[] tempValues = new int[20];
    public static Graphics graphics;
    private static boolean pausedByLostFocus;
    public static boolean needsRepaint;
    public static boolean exitRequested2;
    public static Manager manager;
    public static GameCanvas instance;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int[] lookupTable;
    private static boolean exitRequested;
    private static boolean dialogOpen;
    private static boolean keysLocked;
    public static int[] menuItems;
    public static int[][] levelGrid;
    public static int[] scoreValues;
    public static int menuMode;
    public static int optionIndex;
    public static int cursorX;
    public static int maxOption;
    public static int[] keyStates;
    public static String[] textLines;
    public static ScoreSlot[] entries;
    public static int entryCount;
    public static int currentEntry;
    public static byte phase;
    public static byte bitB;
    public static byte bitC;
    public static byte[] mapBytes;
    public static byte choiceIndex;
    public static int deathCount;
    public static int hitCount;
    public static byte bitD;
    public static byte bitE;
    public static int roundTime;
    public static int roundScore;
    public static byte formatExtra;
    public static int animTick;
    public static int bonusTime;
    public static int cycleOrigin;
    public static byte bestResult;
    public static byte bestTime;
    public static String playerName;
    public static int[] iconMap;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bonusRows;
    public static int[] itemA;
    public static int[] itemB;
    public static int[] itemC;
    public static int[] doorX;
    public static int[] doorY;
    public static int lastDraw;
    public static final int[] ballColors;
    public static int hintIndex;
    public static boolean isFullscreen;
    public static boolean dataLoaded;
    public static int highlightY;
    public static int lastMenuId;
    public static String[] buttonLabels;
    public static int animCount;
    public static int jumpHeight;
    public static int scrollY;
    public static int trackPosition;
    public static int slotValue;
    public static int stageIndex;
    public static int speedValue;
    public static final int[] speedSteps;
    public static int stageTimer;
    public static int lastScore;
    public static int stepStartTime;
    public static int penaltyCount;
    public static int comboCount;

    public static void resumeGame() {
        System.gc();
        skipFrame(3);
        stopSoundAt(2);
        resetHint(2);
        System.gc();
        // The progress record is deleted before results are submitted, so the same session is not
        // offered again.
        deleteRecord("ppgcontinue");
        menuItems[1] = 2;
        if (bitC == 1) {
            for (int index = 0; index < entryCount; ++index) {
                // The int cast keeps only the low 32 bits of the millisecond clock.
                byte rank = (byte) addHighScore(0, entries[index].name, entries[index].score, 0, (int) System.currentTimeMillis(), null);
                if (rank < bestTime || bestTime == -1) {
                    bestTime = rank;
                }
            }

            bitB = 0;
            playSound(0);
            // With three or more entries the result screen (phase 10) comes first. Otherwise play
            // goes straight to phase 8.
            if (entries.length >= 3) {
                animTick = elapsedMs2;
                bitB = 1;
                phase = 10;
            } else {
                phase = 8;
            }

            triggerSound(5, 128, 1);
            bitE = 0;
        } else {
            isFullscreen = true;
        }

        needsRepaint = true;
    }

    public static void advanceStep() {
        if (bitC == 3) {
            bitB = 10;
            return;
        }
        byte mode = mapBytes[choiceIndex];
        if (mode == 2) {
            // Mode 2 repeats the same entry until formatExtra passes 3, and mode 3 until it passes
            // 2. Only then is the score submitted and the next entry started.
            if (++formatExtra > 3) {
                byte rank;
                // A rank of -1 is never recorded. Smaller ranks replace bestResult, and bestResult
                // -1 means no rank has been kept yet.
                if ((rank = (byte) addHighScore(2, entries[currentEntry].name, entries[currentEntry].sortKey, entries[currentEntry].extra, (int) System.currentTimeMillis(), null)) != -1 && (rank < bestResult || bestResult == -1)) {
                    bestResult = rank;
                }

                entries[currentEntry].clear();
                ++currentEntry;
                if (currentEntry < entryCount) {
                    applySlot2(true);
                    bitB = 2;
                } else {
                    bitB = 6;
                }
            } else {
                applySlot2(false);
                stepStartTime = elapsedMs2;
                lastScore = elapsedMs2;
                bitB = 2;
            }
        } else if (mode == 3) {
            if (++formatExtra > 2) {
                byte rank;
                if ((rank = (byte) addHighScore(3, entries[currentEntry].name, entries[currentEntry].sortKey, entries[currentEntry].extra, (int) System.currentTimeMillis(), null)) != -1 && (rank < bestResult || bestResult == -1)) {
                    bestResult = rank;
                }

                entries[currentEntry].clear();
                ++currentEntry;
                if (currentEntry < entryCount) {
                    applySlot3(true);
                    bitB = 2;
                } else {
                    bitB = 6;
                }
            } else {
                applySlot3(false);
                bitB = 2;
            }
        } else {
            byte rank;
            // modes 1 and 4 store the key negated
            if ((rank = (byte) addHighScore(mode, entries[currentEntry].name, entries[currentEntry].sortKey * (mode != 1 && mode != 4 ? 1 : -1), entries[currentEntry].extra, (int) System.currentTimeMillis(), null)) != -1 && (rank < bestResult || bestResult == -1)) {
                bestResult = rank;
            }

            entries[currentEntry].clear();
            ++currentEntry;
            if (currentEntry < entryCount) {
                if (mode == 1) {
                    resetSlot1();
                } else if (mode == 4) {
                    resetTrack();
                }

                bitB = 2;
            } else {
                bitB = 6;
            }
        }

        // bitB 6 means every entry has finished, so scores are saved and keys reset once, here.
        if (bitB == 6) {
            saveHighScores();
            updateStage();
            bitE = 0;
            needsRepaint = true;
            resetKeys();
        }

        // In bitC 1 the progress record is rewritten after every step, so the session can be
        // picked up again from the stored records.
        if (bitC == 1) {
            saveRecord("ppgcontinue", serializeRecords());
        }

        dataLoaded = false;
    }

    public static void drawPanel() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        graphics.setColor(4608172);
        graphics.fillRect(137, 0, 13, 182);
        // While a dialog is open only the framed box is drawn, with no header image, separator or
        // cursor.
        if (dialogOpen) {
            int margin = fontHeight(256);
            fillBox(margin, margin, 176 - margin * 2, 182 - margin * 3 - 1, 5315840, 13145600, 1);
            return;
        }
        int margin = fontHeight(256);
        drawImageAt(graphics, 46, 88, margin, 17, 0);
        fillBox(margin, margin * 2 + 37, 176 - margin * 2, 145 - margin * 4 - 1, 5315840, 13145600, 1);

        if (!dialogOpen) {
            // The dashed separator shows in menu modes 0 and 1. The cursor shows only in mode 0.
            if (menuMode == 1 || menuMode == 0) {
                // dashed separator line
                for (int lineX = fontHeight(256) * 2 + 5; lineX < 176 - fontHeight(256) * 2 - 5; lineX += stringWidth2(256, "-") + 1) {
                    drawTextWithFont(graphics, 256, "-", lineX, fontHeight(256) * 3 + 37 + fontHeight(256) - 1, 20);
                }
            }

            if (menuMode == 0) {
                drawCursor(measureItemLabel(256), cursorX);
            }
        }
    }

    public static void resetState() {
        phase = 2;
        loadRecords();
        loadItemTable(iconMap);
        readTableEntry(enemyX, 0);
        readTableEntry(enemyY, 0);
        readTableEntry(bulletX, 0);
        readTableEntry(bulletY, 0);
        readTableEntry(bonusRows, 0);
        readTableEntry(itemA, 0);
        readTableEntry(itemB, 0);
        readTableEntry(itemC, 0);
        readTableEntry(doorX, 0);
        readTableEntry(doorY, 0);
        addItem(0, 16, 1);
        addItem(0, 22, 3);
        addItem(0, 23, 6);
    }

    public static void enterScreen(int screenId) {
        if (screenId == 11) {
            exitRequested = true;
            requestQuit();
        }

        // Screen 0 runs all four modes in order, 1 to 4, under bitC 1, so results are saved as
        // progress after each step.
        if (screenId == 0) {
            mapBytes = new byte[]{1, 2, 3, 4};
            bitC = 1;
            phase = 6;
            dataLoaded = true;
            exitRequested = true;
            resumeGame2();
        }

        // All three of these screens drop saved progress and start with a single entry.
        if (screenId == 17 || screenId == 18 || screenId == 19) {
            discardSavedData();
            entryCount = 1;
        }

        if (screenId == 17) {
            loadPlayerNames();
            phase = 5;
            bitC = 1;
            pushMenu(7);
        }

        if (screenId == 18) {
            loadPlayerNames();
            phase = 5;
            bitC = 2;
            hintIndex = 0;
            pushMenu(8);
        }

        if (screenId == 19) {
            phase = 7;
            bitC = 3;
            hintIndex = 0;
            pushMenu(8);
        }

    }

    public static void leaveScreen(int screenId) {
        if (screenId == 7) {
            loadPlayerNames();
        }

        if (screenId == 8 || screenId == 9) {
            if (screenId == 9) {
                bitD = 0;
                bitE = 0;
                selectedIndex = -1;
            }

            System.gc();
        }

    }

    public static void updateScreen(int screenId) {
        if (screenId == 7) {
            resetBonus();
        }

        if (screenId == 8) {
            drawMainMenu();
        }

        if (screenId == 9) {
            drawLevelList();
        }

        drawSoftKeys(highlightY, lastMenuId);
    }

    public static void handleKeyAction(int keyCode, int screenId) {
        if (screenId == 7) {
            handleLevelKey(keyCode);
        } else if (equalInts(keyCode, 22)) {
            activateItem(12, 1);
        } else if (screenId == 8) {
            handleMenuKey(keyCode);
        } else if (screenId == 9) {
            handleInput(keyCode);
        }

    }

    public static void onTick(int keyCode, int screenId) {
    }

    public static void drawCursor(int labelWidth, int y) {
        // Drawn only on blink-on frames. It draws two-pixel stripes in alternating colours,
        // stopping 5 pixels either side of the label centred on x = 88.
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

    public static void maybeRefresh(int x, int y) {
        // Redraws at most once every 200 ms of currentTime.
        if (currentTime - lastDraw > 200) {
            waitForFrame();
            lastDraw = currentTime;
        }

    }

    public static void drawSpinner() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        if (cosTable == null || sinTable == null) {
            initTrig();
        }
        // Only draws when both tables have exactly 360 entries, so angle indexing can never run
        // past the end.
        if (cosTable.length == 360 && sinTable.length == 360) {
            // One spinner degree per 4 ms of currentTime. The value is made non-negative before
            // the modulo so the starting angle lands in 0..359.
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

                graphics.setColor(ballColors[dot]);
                // Table entries are treated as 16.16 fixed point, so a value of 65536 gives an
                // offset of 27 pixels. Centre (88, 91) is the middle of the 176 by 182 screen.
                graphics.fillArc(88 + (cosTable[angle] * 27 >> 16), 91 + (sinTable[angle] * 27 >> 16), 6, 6, 0, 360);
                ++dot;
                angle -= 20;
            }
        }
    }

    public static void drawMainMenu() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 182);
        graphics.setColor(4608172);
        graphics.fillRect(137, 0, 13, 182);
        drawImageAt(graphics, 42 + hintIndex, 88, 55, 33, 0);
        fillBox(fontHeight(256), 62, 176 - (fontHeight(256) << 1), 67, 5315840, 10521672, 1);
        drawTextWithFont(graphics, 256, strings[48], 88, 74, 33);

        for (int lineX = fontHeight(256) * 2 + 5; lineX < 176 - fontHeight(256) * 2 - 5; lineX += stringWidth2(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", lineX, 73, 20);
        }

        int item = 0;

        for (int itemY = 90; item < 4; ++item) {
            if (hintIndex == item) {
                drawCursor(stringWidth2(256, strings[50 + item]), itemY - fontHeight(256));
            }

            drawTextWithFont(graphics, 256, strings[50 + item], 88, itemY, 33);
            itemY += 11;
        }

        highlightY = 25;
        lastMenuId = 26;
    }

    public static void handleMenuKey(int keyCode) {
        if (containsInt(keyCode, keysUp)) {
            // hintIndex wraps within 0..3. It picks both the menu line (strings 50..53) and the
            // single mode 1..4 played on confirm.
            if (--hintIndex < 0) {
                hintIndex = 3;
            }
        } else if (containsInt(keyCode, keysDown)) {
            if (++hintIndex > 3) {
                hintIndex = 0;
            }
        } else if (containsInt(keyCode, confirmKeys)) {
            if (hintIndex == 0) {
                mapBytes = new byte[]{1};
            }

            if (hintIndex == 1) {
                mapBytes = new byte[]{2};
            }

            if (hintIndex == 2) {
                mapBytes = new byte[]{3};
            }

            if (hintIndex == 3) {
                mapBytes = new byte[]{4};
            }

            // bitC 3 skips name entry and plays at once with one placeholder entry.
            if (bitC == 3) {
                loadFrameGroup(4);
                entryCount = 1;
                entries = new ScoreSlot[entryCount];
                entries[0] = new ScoreSlot("playman1", 0, 0, 0, "");
                phase = 6;
                resumeGame2();
                exitRequested = true;
            } else {
                loadPlayerNames();
                phase = 5;
                pushMenu(7);
            }
        }

    }

    public static void reloadTables() {
        initTrig();
    }

    public static void pauseGame() {
        System.gc();
        loadStrings(3);
        System.gc();
        isFullscreen = false;
        cycleOrigin = elapsedMs2;
    }

    public static void requestQuit() {
        isFullscreen = true;
    }

    public static void stopGame() {
        stopCurrentSound();
        // bitB -1 matches none of the states handled in handleKey2 or drawCurrentScreen.
        bitB = -1;
        updateStage();
        resetHint(3);
        if (bitC == 3) {
            skipFrame(4);
        }

        System.gc();
    }

    public static void handleKey2(int keyCode) {
        boolean isAction = containsInt(keyCode, actionKeys);
        boolean isLeft = containsInt(keyCode, leftKeyCodes);
        // Phases 8, 9 and 10 are handled below. A left key without an action key pauses there;
        // otherwise phase 10 advances to 8 and the others go to handleInput.
        if (phase != 9 && phase != 10 && phase != 8) {
            byte mode = mapBytes[choiceIndex];
            // bitB steps through this order: 1 start screen, 9 scrollable instructions (bitC 3
            // only), 2 entry prompt, 3 and 4 play, 10 retry prompt, 11 step confirmation, and
            // 6/7/8 results.
            if (phase == 6) {
                if (bitB == 1 && (!isLeft || isAction)) {
                    stopCurrentSound();
                    if (bitC == 3) {
                        int margin = fontHeight(256);
                        // Instruction texts are strings 43..46, one per mode 1..4, and are wrapped
                        // to the panel inside two margins on each side.
                        wrapText(256, strings[43 + mode - 1], 176 - margin * 4, 182 - margin * 4);
                        optionIndex = 0;
                        bitB = 9;
                    } else {
                        bitB = 2;
                        // currentEntry is reset only when the round was not started by
                        // enterScreen(0), which sets dataLoaded.
                        if (!dataLoaded) {
                            currentEntry = 0;
                        }
                    }
                } else if (bitB == 9) {
                    if (isAction) {
                        bitB = 2;
                        currentEntry = 0;
                    } else if (containsInt(keyCode, keysUp) && optionIndex > 0) {
                        --optionIndex;
                    } else if (containsInt(keyCode, keysDown) && optionIndex < maxOption) {
                        ++optionIndex;
                    } else if (isLeft) {
                        pauseGame2();
                    }
                } else if (bitB == 2) {
                    bitB = 3;
                    animTick = elapsedMs2;
                    deathCount = 0;
                } else if (bitB == 4 && !isLeft) {
                    if (mode == 1) {
                        handleSlot1Key(keyCode);
                    } else if (mode == 3) {
                        handleSlot3Key(keyCode);
                    } else if (mode == 2) {
                        handleKey(keyCode);
                    } else if (mode == 4) {
                        checkExpiry(keyCode);
                    }
                } else if (bitB == 11) {
                    advanceStep();
                } else if (bitB == 10) {
                    if (containsInt(keyCode, actionKeys)) {
                        if (mode == 1) {
                            resetSlot1();
                        } else if (mode == 3) {
                            applySlot3(true);
                        } else if (mode == 2) {
                            applySlot2(true);
                        } else if (mode == 4) {
                            resetTrack();
                        }

                        bitB = 2;
                    } else if (equalInts(keyCode, 22)) {
                        isFullscreen = true;
                    }
                } else if (!isAction && isLeft || bitB != 6 && bitB != 8 && bitB != 7) {
                    if (isLeft) {
                        pauseGame2();
                    }
                } else {
                    handleInput(keyCode);
                }
            }
        } else if (!isAction && isLeft) {
            pauseGame2();
        } else if (phase == 10) {
            phase = 8;
            bitB = 0;
            triggerSound(5, 128, 1);
        } else {
            handleInput(keyCode);
        }
    }

    public static void forwardKey(int keyCode) {
        // Raw keys reach the game only for mode 3 and only while bitB is at most 5.
        if (phase == 6 && bitB <= 5) {
            if (mapBytes[choiceIndex] == 3) {
                handleGameKey(keyCode);
            }
        }
    }

    public static boolean shouldSkipFrame() {
        if (exitRequested2) {
            needsRepaint = true;
        }
        // isFullscreen is the exit flag set by requestQuit and others. With several entries
        // outside bitC 3, records are reloaded before leaving.
        if (isFullscreen) {
            if (bitC != 3 && entryCount > 1) {
                loadRecords();
            }

            lastDraw = 0;
            return false;
        } else if (paused) {
            return true;
        } else if (phase == 8 || phase == 10 || phase == 9 || bitB == 7) {
            needsRepaint = true;
            return true;
        } else if (phase == 6) {
            // The mode tick runs before the repaint check because it can move phase or bitB into a
            // state that must not be redrawn.
            byte mode = mapBytes[choiceIndex];
            if (mode == 1) {
                tickSlot1();
            } else if (mode == 3) {
                tickSlot3();
            } else if (mode == 2) {
                tickSlot2();
            } else if (mode == 4) {
                tickSlot4();
            }
            if (phase != 8 && phase != 9 && bitB != 6 && bitB != 8) {
                needsRepaint = true;
            }
            return true;
        } else {
            return false;
        }
    }

    public static void drawCurrentScreen() {
        // Soft-key ids are reset every frame, so only labels set by the branch drawn below appear.
        highlightY = -1;
        lastMenuId = -1;

        if (phase == 10) {
            drawResultScreen();
            drawSoftKeys(highlightY, lastMenuId);
        } else if (phase == 8 || phase == 9) {
            drawLevelList();
            drawSoftKeys(highlightY, lastMenuId);
        } else {
            byte mode = mapBytes[choiceIndex];

            // The mini-game is drawn under its overlays for states 2..5, 10 and 11.
            if (bitB >= 2 && bitB <= 5 || bitB == 10 || bitB == 11) {
                if (mode == 1) {
                    drawSlot1();
                } else if (mode == 3) {
                    drawSlot3();
                } else if (mode == 2) {
                    drawFrame();
                } else if (mode == 4) {
                    drawScene();
                }

                if (bitC == 3 && bitB == 10) {
                    drawMessageBox(0, strings[69]);
                    highlightY = 22;
                    lastMenuId = 23;
                }

                if (bitB == 11) {
                    drawMessageBox(0, new StringBuffer().append(entries[currentEntry].name).append('\n').append(playerName).append('\n').append(strings[70]).toString());
                    drawCursor(stringWidth2(256, strings[70]), 10 + (fontHeight(256) + 1) * 2);
                }
            }

            if (bitB == 2) {
                StringBuffer message = new StringBuffer();
                message.append(entries[currentEntry].name);
                message.append("\n");
                // formatExtra 1..4 picks strings 60..63. -1 picks strings[59].
                if (formatExtra != -1) {
                    message.append(strings[60 + formatExtra - 1]);
                } else {
                    message.append(strings[59]);
                }

                message.append("\n");
                message.append(strings[70]);
                drawMessageBox(0, message.toString());
                Object unused = null;
                drawCursor(stringWidth2(256, strings[70]), 10 + (fontHeight(256) + 1) * 2);
                needsRepaint = true;
            } else if (bitB == 9) {
                graphics.setColor(16768768);
                graphics.fillRect(0, 0, 176, 182);
                graphics.setColor(4608172);
                graphics.fillRect(137, 0, 13, 182);
                int margin = fontHeight(256);
                fillBox(margin, margin, 176 - margin * 2, 182 - margin * 2 - 2, 5315840, 13145600, 1);
                drawTextLines(graphics, 256, margin * 2, margin * 2, optionIndex);
                boolean canScrollUp = false;
                if (optionIndex > 0) {
                    canScrollUp = true;
                }

                boolean canScrollDown = false;
                if (optionIndex < maxOption) {
                    canScrollDown = true;
                }

                drawScrollArrows(canScrollUp, canScrollDown);
                highlightY = 38;
                lastMenuId = 41;
            } else if (bitB == 1) {
                drawStartScreen();
                needsRepaint = true;
            } else if (bitB == 6) {
                graphics.setColor(16768768);
                graphics.fillRect(0, 0, 176, 182);
                graphics.setColor(4608172);
                graphics.fillRect(137, 0, 13, 182);
                drawLevelList();
                needsRepaint = false;
                highlightY = 38;
                lastMenuId = -1;
            } else if (bitB == 8 || bitB == 7) {
                drawLevelList();
                if (bitB == 8) {
                    needsRepaint = false;
                }
            }

            drawSoftKeys(highlightY, lastMenuId);
            exitRequested2 = false;
        }
    }

    public static void loadPlayerNames() {
        buttonLabels = new String[10];
        animCount = -2;
        jumpHeight = 1;
        deathCount = -1;
        hitCount = currentTime;
        byte count = 0;

        try {
            byte[] data;
            if ((data = loadRecord("ppgdefnames")) != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(byteStream);
                count = input.readByte();

                for (int index = 0; index < count; ++index) {
                    buttonLabels[index] = input.readUTF();
                }
            }
        } catch (Exception e) {
            count = 0;
        }

        // fill the remaining slots with default names
        for (int index = count; index < 10; ++index) {
            // Defaults are "playman1" to "playman10". The single entry created in handleMenuKey
            // uses "playman1".
            buttonLabels[index] = new StringBuffer("playman").append(index + 1).toString();
        }

        resetKeys();
    }

}
