/*
 * Holds all of the game canvas's state in static fields and supplies helpers that load map tables
 * from DataReader, run a map's checkpoint script and draw blinking menu buttons. loadMapData fills
 * flat tables with 22 parameters per map plus five command lists per map. loadMapScript then picks
 * one list into checkpoints, resets the script cursor and derives the mode, thresholds, laps and
 * finish line. runScript, checkWait and isScriptFinished move that cursor forward using key input
 * and a countdown measured in frameDelta units. Menu buttons sit in three Vector queues, and a
 * 50-entry usage array is kept in step as buttons are removed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so all instances read and write the same state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[][][] frameData;
    private static byte[][] dataChunks;
    private static boolean loaded;
    private static boolean dirty;
    static Graphics graphics;
    /**
     * A negative entry counts as a pressed key in the script checks below.
     */
    static byte[] keyStates;
    private static byte[] bufferA;
    private static byte[] bufferB2;
    static int frameCounter;
    static int frameDelta;
    static int screenId;
    static boolean needsRedraw2;
    private static Graphics bufferGraphics;
    private static boolean dirty3;
    private static Graphics bufferGraphics2;
    private static Image bgImage;
    private static int[] cursorPos;
    private static boolean[] changed;
    private static int activeSlot;
    static int gameMode;
    private static int[] thresholds;
    private static String languageCode;
    private static byte[][][] costTable;
    private static byte[][] chosenOptions;
    private static byte[] buffer;
    private static int visibleCount;
    private static boolean fineScale;

    static boolean autoFire;
    private static int bonusA;
    private static int ghostStartTick;
    private static int bonusB;

    static Sprite[] sprites;
    private static Image[][] images;
    private static Sprite[] uiSprites;
    private static int lastSelection;
    static int lapsLeft;
    static Hero player;
    static int finishLine;
    private static int[][] randomPool;

    private static boolean inMenu;
    static boolean continueFlag;
    private static int currentItem;
    private static boolean autoRepeat;
    private static boolean cleanStart;

    private static Vector[] actionQueues;
    private static int buttonCount;
    private static byte[] buttonUsed;

    /**
     * Together with altSpriteIndex this drives blinking: for ticks 0 to 4 of every 10, the
     * alternate frame or colour scheme is shown.
     */
    private static int frameTick2;
    private static int altSpriteIndex;

    private static int animPhase;
    private static MenuButton activeButton;

    private static short[] frameTable;
    private static short[] stepTable;
    private static short[] partTable;
    private static short[][][] mapCommands;
    private static short[] partFlags;
    private static short[][][] altMapCommands;
    private static int commandSet;
    private static int mapIndex;
    private static int cameraX2;
    private static int cameraY;
    private static int commandOp;
    private static int checkpointIndex;
    private static short[] scriptArgs;
    private static int cueId;
    private static int cueSfx;
    private static boolean scriptDone;
    /**
     * A flat list of records. Each record starts with a length L, has its opcode at +1 and its
     * arguments after that, so the next record begins at index + L + 1.
     */
    private static short[] checkpoints;
    private static boolean scriptRunning;
    /**
     * A value of -1 means no cue is active, and the cue panel in runScript is not drawn.
     */
    private static long waitTicks;
    private static long waitStart;
    private static boolean waiting;

    /**
     * Drains queue 2, then 1, then 0, so every removal also clears that button's slot and its
     * animPhase count. It then wipes all 50 slots and sets both counters to the -1 sentinel.
     */
    private static void resetQueues() {
        for (int queue = 2; queue >= 0; --queue) {
            while(actionQueues[queue].size() > 0) {
                dequeueAction(queue, 0);
            }
        }

        for (int i = 0; i < 50; ++i) {
            buttonUsed[i] = 0;
        }

        animPhase = -1;
        buttonCount = -1;
    }

    /**
     * Removes the element at index 0. A type 1 button also lowers animPhase, and the button's id
     * is used as its slot in buttonUsed, which is freed.
     */
    private static void dequeueAction(int queue, int position) {
        int size;
        if ((size = actionQueues[queue].size()) > 0 && size > 0) {
            MenuButton button;
            if ((button = getButton(queue, 0)).type == 1) {
                --animPhase;
            }

            int slot = button.id;
            buttonUsed[slot] = 0;
            actionQueues[queue].removeElementAt(0);
        }
    }

    /**
     * Drains queue 1 from the front, counting down from its starting size, with the same slot and
     * animPhase bookkeeping as dequeueAction.
     */
    private static void clearActionQueue(int queue) {
        for (int remaining = actionQueues[1].size(); remaining > 0; --remaining) {
            MenuButton button;
            if ((button = getButton(1, 0)).type == 1) {
                --animPhase;
            }

            int slot = button.id;
            buttonUsed[slot] = 0;
            actionQueues[1].removeElementAt(0);
        }

    }

    /**
     * Blinking is turned off while the active button's id is 15 or higher. Otherwise, with
     * frameTick2 = 13, 13 % 10 = 3, so the alternate frame is drawn.
     */
    private static void drawSprite(Sprite sprite, int frame, int x, int y, int bank, boolean debugFlag) {
        if (activeButton != null && activeButton.id >= 15) {
            debugFlag = false;
        }

        // blinking: every other 5 ticks the alternate frame is drawn instead
        if (debugFlag && frameTick2 % 10 < 5 && altSpriteIndex >= 0) {
            if (debugFlag && altSpriteIndex >= 0) {
                sprite.drawFrame(graphics, altSpriteIndex, x, y, 0);
            }
        } else {
            sprite.drawFrame(graphics, frame, x, y, 0);
        }

    }

    /**
     * This variant turns blinking off for ids below 15, and it passes bank through as the draw
     * transform.
     */
    private static void drawSpriteAlt(Sprite sprite, int frame, int x, int y, int bank, boolean bit) {
        if (activeButton != null && activeButton.id < 15) {
            bit = false;
        }

        if (bit && frameTick2 % 10 < 5 && altSpriteIndex >= 0) {
            if (bit && altSpriteIndex >= 0) {
                sprite.drawFrame(graphics, altSpriteIndex, x, y, bank);
            }
        } else {
            sprite.drawFrame(graphics, frame, x, y, bank);
        }

    }

    /**
     * Draws a 29x94 rectangle at (x-14, 153) and a 25x90 rectangle inside it at (x-12, 155), which
     * leaves a 2-pixel border. The two colours swap during the blink phase. For example, x = 100
     * puts the outer edge at 86.
     */
    private static void addTriangle(int color1, int color2, int x, int y, int h, int w, int anchor, boolean bit) {
        int left = x - 12;
        if (activeButton != null && activeButton.id >= 15) {
            bit = false;
        }

        if (bit && frameTick2 % 10 < 5 && altSpriteIndex >= 0) {
            if (bit && altSpriteIndex >= 0) {
                graphics.setColor(color1);
                graphics.fillRect(left - 2, 153, 29, 94);
                graphics.setColor(color2);
                graphics.fillRect(left, 155, 25, 90);
            }
        } else {
            graphics.setColor(color2);
            graphics.fillRect(left - 2, 153, 29, 94);
            graphics.setColor(color1);
            graphics.fillRect(left, 155, 25, 90);
        }

    }

    /**
     * Delegates to addButton with fixed arguments and returns its result unchanged.
     */
    private static int drawStatusPanel() {
        return addButton(0, 0, 0, 1, 1, 398, 238, -1, 53, 0, 0, 0, 0);
    }

    private static void clearFirstQueue() {
        dequeueAction(0, 0);
    }

    /**
     * On screen 32 the selection is copied only when autoRepeat is set or the current item is 0.
     * The dirty and changed flags are raised only if the stored value actually changes.
     */
    private static void applyVariable(int index) {
        if (activeButton != null && MenuButton.selectedIndex >= 0) {
            int previous = cursorPos[index];
            if (screenId != 32 || autoRepeat || currentItem == 0) {
                cursorPos[index] = MenuButton.selectedIndex;
            }

            if (previous != cursorPos[index]) {
                dirty3 = true;
                changed[index] = true;
            }
        }

    }

    /**
     * Reads count maps in stream order. Each map has 22 parameters, then an optional extras list,
     * then five command lists. The parameters are stored at map*22 + field, so map 2, field 7
     * lands at index 51.
     */
    private static void loadMapData(int count, short[] params, short[][] extras, short[][][] commands) {
        int field;
        for (int map = 0; map < count; ++map) {
            for (field = 0; field < 22; ++field) {
                // Fields 0, 7, 9, 11 and 12 to 21 are read as 16-bit words, and the rest as signed
                // bytes. The stream must follow this exact layout, or every later read is shifted.
                if (field % 22 == 0 || field % 22 == 7 || field % 22 == 9 || field % 22 == 11 || field % 22 >= 12) {
                    params[field + map * 22] = (short)readShort();
                } else {
                    params[field + map * 22] = (short)readSignedByte();
                }
            }

            int length;
            // readCount returns -1 on a read failure, so a failed or zero count allocates nothing
            // and reads no entries.
            if ((length = readCount()) > 0) {
                extras[map] = new short[length];

                for (field = 0; field < length; ++field) {
                    extras[map][field] = (short)readShort();
                }
            }

            for (int set = 0; set < 5; ++set) {
                if ((length = readCount()) > 0) {
                    commands[map][set] = new short[length];
                }

                for (int i = 0; i < length; ++i) {
                    short[] row = commands[map][set];
                    int value = readShort();
                    // sign-extend the 16-bit two's-complement value
                    if ((value & 0x8000) >> 15 == 1) {
                        // For example, 0xFFFE gives (~0xFFFE & 0x7fff) + 1 = 2, so the stored
                        // value is -2.
                        value = -((~value & 0x7fff) + 1);
                    } else {
                        value = value & 0x7fff;
                    }

                    row[i] = (short)value;
                }
            }
        }

    }

    /**
     * stepTable has 6 columns per row.
     */
    private static int getSheetValue(int row, int column) {
        return stepTable[row * 6 + column];
    }

    /**
     * partTable has 22 columns per map, the same layout that loadMapData writes.
     */
    private static int getPartPose(int row, int column) {
        return partTable[row * 22 + column];
    }

    private static int getPartFlag(int row, int column) {
        return partFlags[row * 22 + column];
    }

    /**
     * Runs records from checkpointIndex until it reaches opcode 9 or a record pauses the script.
     * It then draws the cue panel while a cue is active and inMenu is set.
     */
    private static void runScript() {
        if (checkpoints == null) {
            scriptDone = true;
        } else {
            int scan = checkpointIndex;
            int found = -1;
            // For command set 2 only, scans ahead for an opcode 9 record. If the player's mapX and
            // mapY equal the two values at checkpointIndex+2 and +3, the cursor may jump forward
            // to just past that record.
            if (mapIndex == 2) {
                while (scan < checkpoints.length) {
                    commandOp = checkpoints[scan + 1];
                    scan += checkpoints[scan] + 1;
                    if (commandOp == 9) {
                        short argX = checkpoints[checkpointIndex + 2];
                        short argY = checkpoints[checkpointIndex + 3];
                        if (player.mapX == argX && player.mapY == argY) {
                            found = scan;
                            break;
                        }
                    }
                }

                if (found > checkpointIndex) {
                    checkpointIndex = found;
                }
            }

            while(checkpointIndex < checkpoints.length) {
                if (!scriptRunning || (commandOp = checkpoints[checkpointIndex + 1]) == 9) {
                    break;
                }

                switch(commandOp) {
                    case 0:
                        cameraY = getSheetValue(checkpoints[checkpointIndex + 2], 1);
                        cameraX2 = getSheetValue(checkpoints[checkpointIndex + 2], 2);
                        break;
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    default:
                        break;
                    case 2:
                        // Copies the record's L-1 argument values. Later opcode 3 records and the
                        // portrait drawing index into scriptArgs.
                        scriptArgs = new short[checkpoints[checkpointIndex] - 1];
                        System.arraycopy(checkpoints, checkpointIndex + 2, scriptArgs, 0, checkpoints[checkpointIndex] - 1);
                        break;
                    case 3:
                        // Starts the cue countdown from the last opcode 8 duration. It looks up
                        // the cue entry from frameTable at index cue*4 and pauses the script.
                        waitTicks = waitStart;
                        cueId = checkpoints[checkpointIndex + 4];
                        short cue = scriptArgs[checkpoints[checkpointIndex + 2]];
                        cueSfx = frameTable[cue << 2];
                        scriptRunning = false;
                        break;
                    case 8:
                        waitTicks = (long)checkpoints[checkpointIndex + 2];
                        waitStart = (long)checkpoints[checkpointIndex + 2];
                        // A zero duration leaves waiting false, so the cue can only be dismissed
                        // by a key press in checkWait.
                        if (waitTicks == 0L) {
                            waiting = false;
                        } else {
                            waiting = true;
                        }
                }

                // The cursor does not advance once the script is paused, so it stays on the opcode
                // 3 record until checkWait resumes the script.
                if (scriptRunning) {
                    checkpointIndex += checkpoints[checkpointIndex] + 1;
                }
            }
        }

        if (waitTicks >= 0L && inMenu) {
            sprites[43].setPalette(10);
            drawScreen(false);
            // Each portrait is bottom-aligned so its lower edge sits at y = 113 (120 - height -
            // 7).
            int height = sprites[43].getFrameHeight(scriptArgs[0]);
            sprites[43].drawFrame(graphics, scriptArgs[0], 15, 120 - height - 7, 0);
            // A second portrait is drawn at the right with transform 1, but only when it differs
            // from the first.
            if (scriptArgs[0] != scriptArgs[1]) {
                height = sprites[43].getFrameHeight(scriptArgs[1]);
                sprites[43].drawFrame(graphics, scriptArgs[1], 385, 120 - height - 7, 1);
            }

            drawListFrame(0, 98, 400, 120, 0);
            uiSprites[0].setMode(0);
            drawIcon(cueSfx, 0, 170, 107, 6);
            uiSprites[0].setMode(0);
            addButton(2, 17, 0, 378, 223, 60, 60, 0, 7, 10, 0, 10, 10);
            drawSpriteAlt(sprites[45], 11, 369, 223, 0, altSpriteIndex == 0);
            drawScrollbar(DataReader.getString(cueId), 10, 127, 90, 380);
            drawStatusPanel();
            // The prompt switches between frames 32 and 33 every 6 frames.
            if (frameCounter % 12 < 6) {
                sprites[46].drawFrame(graphics, 32, 15, 196, 0);
            } else {
                sprites[46].drawFrame(graphics, 33, 15, 196, 0);
            }
        }

    }

    private static void loadMapScript(int map, int set, boolean alt) {
        short[] commands;
        if (!alt) {
            commands = mapCommands[map][set];
        } else {
            // Alternate scripts are stored four per map, at row map*4 + lastSelection.
            int row = (map << 2) + lastSelection;
            commands = altMapCommands[row][set];
        }

        checkpoints = commands;
        mapIndex = set;
        checkpointIndex = 0;
        commandOp = 0;
        scriptDone = false;
        scriptRunning = true;
        waitTicks = -1L;
        waitStart = 0L;
        waiting = false;
        if (!cleanStart) {
            dirty = true;
        } else {
            dirty = false;
        }

        // The mode is the lowest set bit of parameter 7.
        gameMode = lowestSetBit(getMapParam(map, lastSelection, 7, alt));
        thresholds[0] = getMapParam(map, lastSelection, 12, alt);
        thresholds[1] = getMapParam(map, lastSelection, 13, alt);
        thresholds[2] = getMapParam(map, lastSelection, 14, alt);
        thresholds[3] = getMapParam(map, lastSelection, 15, alt);
        // In modes 2, 3 and 5, thresholds 0 to 2 are scaled by 1000. For example, a stored 45
        // becomes 45000. Threshold 3 is also scaled in mode 7.
        if (gameMode == 2 || gameMode == 3 || gameMode == 5) {
            thresholds[0] *= 1000;
            thresholds[1] *= 1000;
            thresholds[2] *= 1000;
        }

        if (gameMode == 3 || gameMode == 2 || gameMode == 5 || gameMode == 7) {
            thresholds[3] *= 1000;
        }

        lapsLeft = getMapParam(map, lastSelection, 10, alt);
        getMapParam(map, lastSelection, 8, alt);
        finishLine = getMapParam(map, lastSelection, 4, alt);
        // A continue, or mode 5, overrides the finish line with 100.
        if (continueFlag || gameMode == 5) {
            finishLine = 100;
        }

    }

    private static void setCommandSet(int map, int teamId, boolean debug) {
        if (!debug) {
            commandSet = map;
        } else {
            commandSet = (map << 2) + teamId;
        }

    }

    /**
     * Only the non-alternate path updates commandSet as a side effect. The alternate path reads
     * partFlags at row map*4 + teamId.
     */
    private static int getMapParam(int map, int teamId, int param, boolean debug) {
        if (!debug) {
            commandSet = map;
            return getPartPose(map, param);
        }
        return getPartFlag((map << 2) + teamId, param);
    }

    private static boolean isScriptFinished() {
        if (checkpoints == null) {
            return true;
        } else if (keyStates[19] < 0) {
            waitTicks = -1L;
            scriptDone = true;
            needsRedraw2 = true;
            return true;
        } else {
            return scriptDone;
        }
    }

    /**
     * Returns true when the script should resume.
     */
    private static boolean checkWait() {
        if (checkpoints == null) {
            return false;
        } else {
            // A key press counts only when no timed wait is active. If the current record is the
            // last one, the script ends. If the script is paused on a cue, the cue is cleared.
            if ((keyStates[19] < 0 || keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0 || keyStates[18] < 0) && !waiting) {
                inMenu = true;
                if (checkpointIndex + checkpoints[checkpointIndex] + 1 > checkpoints.length - 1) {
                    scriptDone = true;
                    scriptRunning = true;
                    waitTicks = -1L;
                } else if (commandOp == 3) {
                    waitTicks = -1L;
                    scriptRunning = true;
                    return true;
                }
            }

            if (waiting && waitTicks < 0L) {
                scriptRunning = true;
                waitTicks = -1L;
                inMenu = true;
                return true;
            } else {
                // The countdown runs only while paused on a cue. With waitStart = 30 and
                // frameDelta = 16, it goes 30, 14, -2, and the script resumes on the next check
                // after it drops below 0.
                if (waiting && commandOp == 3) {
                    waitTicks -= (long)frameDelta;
                }

                return false;
            }
        }
    }

    /**
     * Any exception is swallowed, so a missing resource leaves the reader in whatever state it
     * had.
     */
    private static void playMusic(String name) {
        try {
            DataReader.open(name);
        } catch (Exception e) {
        }
    }

    private static void stopMusic(int id) {
        try {
            DataReader.close(0);
        } catch (Exception e) {
        }
    }

    /**
     * On a read failure this and the next two readers return -1 instead of throwing, and the
     * caller must handle that value.
     */
    private static int readUnsignedByte() {
        try {
            return DataReader.readByte();
        } catch (Exception e) {
            return -1;
        }
    }

    private static int readCount() {
        try {
            return DataReader.readLength();
        } catch (Exception e) {
            return -1;
        }
    }

    private static int readShort() {
        try {
            return DataReader.readWord();
        } catch (Exception e) {
            return -1;
        }
    }

    private static int readSignedByte() {
        int value;
        // sign-extend the 8-bit two's-complement value
        if (((value = readUnsignedByte()) & 128) >> 7 == 1) {
            value = -((~value & 127) + 1);
        } else {
            value &= 127;
        }

        return value;
    }

    private static void initRandomPool() {
        for (int i = 0; i < 5; ++i) {
            // Five rows are filled, each with one value drawn with bounds 0 and 2048 and one with
            // bounds 0 and 50.
            randomPool[i][0] = DataReader.randomInt(0, 2048);
            randomPool[i][1] = DataReader.randomInt(0, 50);
        }

    }

    /**
     * Multiplies, then shifts right by 12 (a divide by 4096). With value 4096, fine scaling gives
     * 14745 >> 12 = 3, and coarse scaling gives 9162 >> 12 = 2.
     */
    static final int scaleCoord(int value) {
        if (value == 0) {
            return 0;
        } else {
            return fineScale ? value * 36 / 10 >> 12 : value * 2237 / 1000 >> 12;
        }
    }

}
