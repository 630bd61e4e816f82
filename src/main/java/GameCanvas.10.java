/*
 * Runs the game's menus and resets a race or level, with all state kept in static fields shared by
 * every method. Menu navigation walks the gridData node table: enterChild and navigate push the
 * current node onto history at activeSlot and open the child's screen, and goBack pops it.
 * processKey reads keyStates, moves the per-slot cursorPos, raises changed and dirty3 for redraws,
 * plays sounds through DataReader, and returns true on a confirm key. The drawing helpers paint
 * through the shared graphics field, which swapScreenIn and swapScreenOut redirect to
 * bufferGraphics in matched pairs. resetLevel sets up the player, camera and counters for the
 * current gameMode, and insertSortedActor fills per-row, depth-ordered actor lists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// メインゲームキャンバス
public final class GameCanvas extends Canvas implements Runnable {

    private static int[] altItems = {131, 124, 125, 130, 147, 126};
    private static int[] enemyTypes;
    private static int[] colOffsets;
    private static int[] frameDelays2;
    private static int[] cursorPositions;
    private static int[] frameTimers;
    private static int[][] gridData;  // メニュー画面ノード表 (gridData[ノード][0]=画面ID, [3]以降=子ノード, -1=なし)
    private static int[][][] frameData;
    static final int frameCount;
    static final int[][] layoutTable;
    private static boolean loaded;
    static Graphics graphics;
    /**
     * Indexed by key code; every check in this code treats a negative entry as a pressed key.
     */
    static byte[] keyStates;
    static boolean paused;
    private static boolean running;
    static long elapsedTime;
    static int screenId;
    private static int animTick;
    private static byte currentMode;
    static boolean needsRedraw2;
    private static Graphics bufferGraphics;
    private static boolean dirty3;
    private static boolean moveFlag;
    private static boolean redrawNeeded;
    private static boolean refreshMenu;
    private static Graphics bufferGraphics2;
    private static Sprite backgroundSprite;
    private static Sprite hud;
    private static byte[] dataBuffer;
    /**
     * Cursor index for each of ten menu slots; processKey keeps it within 0..count-1 for the slot
     * it handles.
     */
    private static int[] cursorPos;
    private static boolean inputDirty;
    private static boolean gameOver;
    /**
     * Per-slot redraw flag, raised whenever processKey moves a cursor and cleared by
     * showSelectionMenu once it has redrawn.
     */
    private static boolean[] changed;
    /**
     * Stack of gridData node indices for back navigation; activeSlot is its depth and the next
     * free entry.
     */
    private static int[] history;
    private static int activeSlot;
    /**
     * Row of gridData whose screen is showing; 0 is the root that clearSelections returns to.
     */
    private static int currentNode;
    static byte[] colorIndex;
    static int gameMode;
    private static int[] colorTable;
    private static boolean shouldRefresh;
    static boolean resetPending;
    static int[] thresholds;
    private static byte[] tileBytes;
    private static int[] attackValues;
    private static byte[][] chosenOptions;
    private static byte[] buffer;
    private static int[][] itemColors;
    private static short[][] statTable;
    private static boolean fineScale;
    static boolean sfxEnabled;
    static boolean autoFire;
    private static int bonusB;
    private static byte[] laneOrder;
    private static int comboMeter;
    static int camX;
    static int camY;
    static int intensity;
    private static int boostTimer;
    private static int cooldownEnd;
    private static long elapsedTicks;
    static int eventFlags;
    private static int anchorX2;
    private static int anchorY2;
    private static int lagPos;
    private static int baseRow;
    private static int camBase;
    static boolean isWaiting;
    static Sprite[] sprites;
    private static int flashTimer;
    private static int[] buttonStates;
    private static int boostSum;
    private static int boostLevel;
    private static int boostCount;
    private static Sprite[] uiSprites;
    private static int bestCount;
    private static int brakeLeft;
    private static boolean buttonHeld;
    private static byte[] tipImage;
    static int camY2;
    private static int cameraTilt;
    static int boostTimer2;
    private static int phaseA;
    private static int baseAngle;
    private static int index;
    static int cameraOffset;
    private static int driftOffset;
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    static int baseA;
    static int baseB;
    static int pixelOffset;
    static int baseRow2;
    private static int currentStage;
    private static int centerX;
    private static int menuBottom;
    private static int menuIndex;
    private static int centerY;
    private static int hudTop;
    private static int gearAngle;
    static int cameraX3;
    static int lapsLeft;
    static boolean aiEnabled2;
    /**
     * Element 0 is the row that insertSortedActor measures row offsets from.
     */
    private static int[] drawSegmentIndex;
    /**
     * Number of filled entries in each sortedActors row, indexed by row offset.
     */
    private static short[] cooldowns;
    private static Hero[][] sortedActors;
    /**
     * Number of filled entries in each pathableActors row.
     */
    private static short[] actorListLens;
    private static Hero[][] pathableActors;
    static Hero player; // 主人公
    static Hero baseUnit;
    static boolean aiEnabled;
    static int cameraZ;
    static Hero boost;
    static Hero musicPlayer;
    static Hero accelButton;
    static Hero brakeButton;
    static Hero[] bodyParts;
    static int dialIndex;
    static int chainDepth;
    private static int textCursor;
    private static int textLength;
    private static String inputText;
    private static int inputCaret;
    static long bonusTime;
    private static boolean bonusGiven;
    static int bonusCount;
    private static int levelStep;
    private static int attemptCount;
    private static int stepCount;
    static boolean finished;
    private static int introTicks;
    private static boolean dialogOpen;
    static int blinkTick;
    static boolean onPeak;
    private static boolean hideCursor;
    static boolean continueFlag;
    static int demoStep;
    private static int counterC;
    public static int difficulty;
    private static boolean drawPending;
    private static int currentItem;
    private static byte[][] availability;
    private static byte[] flagArray;
    private static int[][] eventLog;
    private static int loadStep;
    private static int animPhase;
    private static int commandSet;

    // 奥行き順に並んだ行ごとのアクターリストへアクターを挿入

    private static void insertSortedActor(Hero actor) {
        if (!actor.active) {
            return;
        }
        int rowOffset;
        // The row offset wraps by cameraX3, so rows form a loop: with base row 98, actor row 2 and
        // cameraX3 100, the offset is -96 + 100 = 4.
        if ((rowOffset = actor.row - drawSegmentIndex[0]) < 0) {
            rowOffset += cameraX3;
        }
        // Only offsets 0 to 4 are taken, plus offset 5 for actors whose depth is below
        // cameraOffset; isFree can still reject the actor.
        if ((rowOffset < 5 || rowOffset == 5 && actor.depth < cameraOffset) && actor.isFree(rowOffset)) {
            short count = cooldowns[rowOffset];
            Hero[] list = sortedActors[rowOffset];
            int pos = 0;
            // When the row list is full, the actor is left out of sortedActors but can still be
            // added to pathableActors below.
            if (count < list.length) {
                // Finds the first entry with a smaller depth, so each list stays in descending
                // depth order and equal depths keep arrival order: depths 900, 500, 200 plus a new
                // 500 give 900, 500, new 500, 200.
                for (; pos < count && list[pos].depth >= actor.depth; pos++) {
                }
                // Shifts the tail one place right to open the slot at pos.
                for (int j = count; j > pos; j--) {
                    list[j] = list[j - 1];
                }
                list[pos] = actor;
                cooldowns[rowOffset]++;
            }
            // Kinds 0 and 4 are also appended, unsorted, to the pathable list for the same row.
            if (actor.kind == 0 || actor.kind == 4) {
                pathableActors[rowOffset][actorListLens[rowOffset]] = actor;
                actorListLens[rowOffset]++;
            }
        }
    }

    // ゲームモードに応じてレベル・カメラの状態を初期化

    private static void resetLevel() {
        laneOrder[0] = -1;
        laneOrder[1] = -1;
        camY2 = 128;
        cameraTilt = 1080;
        gearAngle = 0;
        shouldRefresh = false;
        resetPending = false;
        moveFlag = false;
        hideCursor = false;
        loadStep = 0;
        for (int i = 0; i < 2; i++) {
            bodyParts[i].active = false;
        }
        // Modes 2, 3 and 7 keep baseUnit, accelButton, boost and brakeButton active, along with
        // Hero.speed and the animation state; every other mode switches them off.
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            baseUnit.active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            accelButton.active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            boost.active = false;
        }
        // musicPlayer is switched off only at difficulties 0, 1 and 5, and never in modes 2 or 3.
        if ((difficulty == 1 || difficulty == 0 || difficulty == 5) && gameMode != 2 && gameMode != 3) {
            musicPlayer.active = false;
        }
        counterC = 0;
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            brakeButton.active = false;
            Hero.speed = 0;
        }
        player.setPose(0, 1, -3072, 0);
        player.col = 0;
        player.lane = 0;
        player.active = true;
        Hero.globalLane = 0;
        Hero.target = -1;
        phaseA = 0;
        baseAngle = 0;
        index = player.row;
        // The camera sits 640 depth units behind the player; 1024 units make one row.
        cameraOffset = player.depth - 640;
        driftOffset = player.height;
        cameraSpeedX = 0;
        baseA = 0;
        baseB = 0;
        // A negative offset borrows one row: depth 300 gives -340, which becomes 684 on the
        // previous row, and row 0 wraps to row cameraX3 - 1.
        if (cameraOffset < 0) {
            cameraOffset += 1024;
            if (--index < 0) {
                index += cameraX3;
            }
        }
        menuIndex = 0;
        baseRow2 = 150;
        comboMeter = 0;
        Hero.scaleX = 4096;
        Hero.scaleY = 4096;
        short baseStat;
        // Fixed point with 12 fraction bits: total = baseStat * (1 + attackValues[4]/4096), so
        // intensity = 4096 * baseStat / total. Example: baseStat 100 and attackValues[4] 2048 give
        // total 150 and intensity 2730.
        int total = (baseStat = statTable[colorIndex[0]][3]) + (baseStat * attackValues[4] >> 12);
        intensity = (baseStat << 12) / total;
        camY = 1024;
        camX = 0;
        levelStep = 0;
        attemptCount = 0;
        // A continued run restarts demoStep and always runs with aiEnabled off; otherwise
        // aiEnabled is copied from aiEnabled2.
        if (continueFlag) {
            demoStep = 0;
        }
        stepCount = 0;
        finished = false;
        driftOffset = player.height;
        bestCount = 0;
        cooldownEnd = -1;
        boostTimer = 0;
        if (!continueFlag) {
            aiEnabled = aiEnabled2;
        } else {
            aiEnabled = false;
        }
        cameraZ = 16384;
        // Both timers of all seven state slots start at 20.
        for (int i = 0; i < 7; i++) {
            Hero.stateTimers[i][1] = 20;
            Hero.stateTimers[i][0] = Hero.stateTimers[i][1];
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            Hero.clearAnim();
        }
        // dialIndex is 1 in mode 4, 0 in mode 3, 3 in modes 2 and 7, and lapsLeft otherwise;
        // baseRow copies it further down.
        if (gameMode == 4) {
            dialIndex = 1;
        } else if (gameMode == 3) {
            dialIndex = 0;
        } else if (gameMode != 2 && gameMode != 7) {
            dialIndex = lapsLeft;
        } else {
            dialIndex = 3;
        }
        initRandomPool();
        elapsedTicks = 0L;
        for (int i = 0; i < thresholds.length; i++) {
            thresholds[i] = 0;
        }
        player.speedY = 0;
        Hero.facing = 1;
        // Modes 1, 2, 3 and 7 move the player to the last row (cameraX3 - 1) at depth -7168 with
        // rate 68266 and speedY -1. index and cameraOffset above were worked out from the first
        // pose, and only resetCamera runs after this move.
        if (gameMode == 4 && !continueFlag) {
            introTicks = 20;
        } else if (gameMode == 3) {
            player.setPose(0, cameraX3 - 1, -7168, 0);
            player.rate = 68266;
            bonusTime = 0L;
            player.speedY = -1;
        } else if (gameMode == 2) {
            player.setPose(0, cameraX3 - 1, -7168, 0);
            player.rate = 68266;
            textCursor = 0;
            textLength = 0;
            inputText = "";
            inputCaret = 0;
            player.speedY = -1;
        } else if (gameMode == 1) {
            player.setPose(0, cameraX3 - 1, -7168, 0);
            player.rate = 68266;
            player.speedY = -1;
        } else if (gameMode == 6) {
            // Mode 6 starts comboMeter at 100 instead of the 0 set earlier, and clears bonusGiven.
            comboMeter = 100;
            bonusGiven = false;
        } else if (gameMode == 7) {
            bonusCount = 0;
            player.setPose(0, cameraX3 - 1, -7168, 0);
            player.rate = 68266;
            player.speedY = -1;
        }
        chainDepth = 0;
        colorTable[4] = 0;
        isWaiting = false;
        flashTimer = 0;
        for (int i = 0; i < 1; i++) {
            buttonStates[i] = 0;
        }
        boostSum = 0;
        boostLevel = 0;
        boostCount = 0;
        // The menu and HUD anchors derive from centerX and centerY, so those must be set before a
        // reset.
        menuBottom = centerX;
        hudTop = centerY + 15;
        menuIndex = 0;
        Hero.reset();
        brakeLeft = 0;
        buttonHeld = false;
        eventFlags = 0;
        // The anchors and lag position all start from camY, which was set to 1024 above.
        anchorX2 = camY;
        lagPos = camY;
        anchorY2 = camY;
        baseRow = dialIndex;
        camBase = 1024;
        boostTimer2 = 0;
        // resetCamera runs after the camera and player fields above have been reset.
        resetCamera();
        blinkTick = 0;
        pixelOffset = 0;
        cameraSpeedY = 0;
        Hero.hold = 0;
        Hero.spin = 0;
        dialogOpen = false;
        onPeak = false;
        // The log rows are nulled one by one, then the array itself is dropped.
        if (eventLog != null) {
            for (int i = 0; i < eventLog.length; i++) {
                eventLog[i] = null;
            }
            eventLog = null;
        }
    }

    // メニューの選択状態をクリアしてルートノードに戻す
    private static void clearSelections(int slot) {
        // All ten slots are cleared and the history is emptied back to the root node. inputDirty
        // is raised because processKey honours a confirm key only while it is set.
        for (int i = 0; i < 10; i++) {
            cursorPos[i] = 0;
            changed[i] = false;
        }
        activeSlot = 0;
        currentNode = 0;
        inputDirty = true;
    }

    // 指定した子ノードのメニュー画面へ進む (子がなければ戻る)
    private static void enterChild(int childIndex) {
        int next;
        // Child i is stored in column i + 3; -1 means no child, which falls back to goBack.
        if ((next = gridData[currentNode][childIndex + 3]) == -1) {
            goBack();
        } else {
            int screen = gridData[next][0];
            // The current node is pushed before it is replaced, so goBack can return to it.
            history[activeSlot] = currentNode;
            openScreen(screen);
            currentNode = next;
            activeSlot++;
        }
        redrawNeeded = true;
    }

    // 最初の子ノードへ進む (push が真なら履歴に積む)
    private static void navigate(int slot, boolean push) {
        int next;
        if ((next = gridData[currentNode][3]) == -1) {
            goBack();
        } else {
            int screen = gridData[next][0];
            // With push false the screen is replaced without raising activeSlot. The write to
            // history[activeSlot] is then overwritten by the next push, and goBack skips past the
            // replaced node.
            if (push) {
                history[activeSlot] = currentNode;
                openScreen(screen);
                currentNode = next;
                activeSlot++;
            } else {
                history[activeSlot] = currentNode;
                replaceScreen(screen);
                currentNode = next;
            }
        }
        redrawNeeded = true;
    }

    // 履歴から一つ前のメニュー画面へ戻る

    private static void goBack() {
        // At the root (activeSlot 0) nothing changes and no redraw is requested.
        if (activeSlot > 0) {
            activeSlot--;
            currentNode = history[activeSlot];
            inputDirty = true;
            openScreen(gridData[currentNode][0]);
            redrawNeeded = true;
            refreshMenu = true;
        }
    }

    // メニューのカーソル移動と効果音を処理し、決定キーなら真を返す

    private static boolean processKey(int slot, int count, int prevKey, int nextKey, boolean wrap) {
        // Keys 15, 18 and 6 confirm. The sound choice below runs only while gameOver is set, but
        // the method returns true either way without moving the cursor.
        if (inputDirty && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            if (gameOver) {
                try {
                    // On screens 20 and 60 with entry 1 selected and autoFire on, start sound 0 or
                    // 1 instead of the usual confirm sounds.
                    if (cursorPos[slot] == 1 && autoFire && (screenId == 20 || screenId == 60)) {
                        if (screenId == 20) {
                            DataReader.playSound(0, 0, 1);
                        } else if (screenId == 60) {
                            DataReader.playSound(1, 0, 1);
                        }
                    } else if (screenId != 20 && screenId != 60 || cursorPos[slot] != 0 || !sfxEnabled) {
                        if (!DataReader.isPlaying(0) && sfxEnabled) {
                            // Screens 19, 36 and 50 play sound 9 when entry 0 is confirmed.
                            if (screenId != 19 && screenId != 36 && screenId != 50 || cursorPos[slot] != 0) {
                                if (screenId != 27 && screenId != 29 && screenId != 32 && screenId != 20 && screenId != 60 && screenId != 62 && screenId != 51) {
                                    DataReader.playSound(8, 0, 1);
                                } else if (screenId != 20 && screenId != 60 || cursorPos[slot] == 1) {
                                    // On item screens, the sound depends on the entry under
                                    // cursorPos[activeSlot]: a zero in flagArray or in the
                                    // availability column gives sound 21, and a nonzero value
                                    // gives sound 8.
                                    if (flagArray[cursorPos[activeSlot]] == 0 && screenId == 29) {
                                        DataReader.playSound(21, 0, 1);
                                    } else if (flagArray[cursorPos[activeSlot]] != 0 && screenId == 29) {
                                        DataReader.playSound(8, 0, 1);
                                    } else if (screenId == 32 && currentItem == 0) {
                                        DataReader.playSound(21, 0, 1);
                                    } else if (availability[cursorPos[activeSlot]][0] != 0 && screenId != 20 && screenId != 60 && screenId != 62 && screenId != 51) {
                                        DataReader.playSound(8, 0, 1);
                                    } else if (availability[cursorPos[activeSlot]][0] == 0 && screenId != 20 && screenId != 60 && screenId != 62 && screenId != 51) {
                                        DataReader.playSound(21, 0, 1);
                                    }
                                } else {
                                    DataReader.playSound(8, 0, 1);
                                }
                            } else {
                                DataReader.playSound(9, 0, 1);
                            }
                        }
                    } else {
                        DataReader.playSound(8, 0, 1);
                    }
                } catch (Exception e) {
                }
            }
            return true;
        }
        // Key 19 only plays sound 9 on most screens; it neither moves the cursor nor returns true.
        if (keyStates[19] < 0) {
            try {
                if (!DataReader.isPlaying(0) && sfxEnabled && (screenId != 50 && screenId != 19 && screenId != 36 && screenId != 60 && screenId != 61 && screenId != 51 || screenId == 20 && !autoFire)) {
                    DataReader.playSound(9, 0, 1);
                }
            } catch (Exception e) {
            }
        }
        // prevKey picks which key pair moves the cursor back: 11/3 here, 13/5 below. Exceptions
        // from sound calls are swallowed so the cursor still moves.
        if ((prevKey == 11 || prevKey == 3) && (keyStates[11] < 0 || keyStates[3] < 0)) {
            try {
                if (sfxEnabled && !DataReader.isPlaying(0) && (screenId != 29 && screenId != 32 || screenId == 29 && itemColors[cursorPos[activeSlot]].length > 1 || screenId == 32 && currentItem != 0 || screenId == 32 && currentItem == 0 && itemColors[colorIndex[0]].length > 1)) {
                    DataReader.playSound(21, 0, 1);
                }
            } catch (Exception e) {
            }
            // At entry 0 the cursor wraps to count - 1 only when wrap is true. With two entries it
            // goes from 0 to 1, and without wrap it stays at 0 but changed is still raised.
            if (cursorPos[slot] == 0) {
                if (wrap) {
                    cursorPos[slot] = count - 1;
                }
            } else {
                cursorPos[slot] = cursorPos[slot] - 1;
            }
            dirty3 = true;
            changed[slot] = true;
        }
        // This pair raises changed only when the cursor really moved, unless wrap is on. The sound
        // plays after the move, when it went backward or on screens 28 and 31.
        if ((prevKey == 13 || prevKey == 5) && (keyStates[13] < 0 || keyStates[5] < 0)) {
            int previous = cursorPos[slot];
            if (cursorPos[slot] == 0) {
                if (wrap) {
                    cursorPos[slot] = count - 1;
                }
            } else {
                cursorPos[slot] = cursorPos[slot] - 1;
            }
            if (!wrap && previous != cursorPos[slot]) {
                changed[slot] = true;
            } else if (wrap) {
                changed[slot] = true;
            }
            try {
                if (sfxEnabled && !DataReader.isPlaying(0) && (previous > cursorPos[slot] || screenId == 28 && availability[colorIndex[1]][1] != 0 || screenId == 31)) {
                    DataReader.playSound(21, 0, 1);
                }
            } catch (Exception e) {
            }
        }
        // nextKey 12/9 moves the cursor forward; at count - 1 it wraps to 0 only when wrap is
        // true.
        if ((nextKey == 12 || nextKey == 9) && (keyStates[12] < 0 || keyStates[9] < 0)) {
            try {
                if (sfxEnabled && !DataReader.isPlaying(0) && (screenId != 29 && screenId != 32 || screenId == 29 && itemColors[cursorPos[activeSlot]].length > 1 || screenId == 32 && currentItem != 0 || screenId == 32 && currentItem == 0 && itemColors[colorIndex[0]].length > 1)) {
                    DataReader.playSound(21, 0, 1);
                }
            } catch (Exception e) {
            }
            if (cursorPos[slot] == count - 1) {
                if (wrap) {
                    cursorPos[slot] = 0;
                }
            } else {
                cursorPos[slot] = cursorPos[slot] + 1;
            }
            dirty3 = true;
            changed[slot] = true;
        }
        // Same forward step for keys 14/7, raising changed only when the cursor moved unless wrap
        // is on.
        if ((nextKey == 14 || nextKey == 7) && (keyStates[14] < 0 || keyStates[7] < 0)) {
            int previous = cursorPos[slot];
            if (cursorPos[slot] == count - 1) {
                if (wrap) {
                    cursorPos[slot] = 0;
                }
            } else {
                cursorPos[slot] = cursorPos[slot] + 1;
            }
            if (!wrap && previous != cursorPos[slot]) {
                changed[slot] = true;
            } else if (wrap) {
                changed[slot] = true;
            }
            try {
                if (sfxEnabled && !DataReader.isPlaying(0) && (previous < cursorPos[slot] || screenId == 28 && availability[colorIndex[1]][1] != 0 || screenId == 31)) {
                    DataReader.playSound(21, 0, 1);
                }
            } catch (Exception e) {
            }
        }
        // On screen 27, the highlighted entry is copied into currentStage and commandSet on every
        // call, not only on confirm.
        if (screenId == 27) {
            commandSet = currentStage = cursorPos[activeSlot];
        }
        return false;
    }

    // メニュー画面の背景を描画

    private static void drawScreen(boolean full) {
        // A full draw first copies the background frame into hud. Screen 17 shows hud, screen 18
        // adds the selected item's sprite at 320, 202, and other screens paint the background at
        // the origin.
        if (full) {
            hud.setFrame(backgroundSprite.getFrame());
            if (screenId == 17) {
                hud.paint(graphics, 0, 120, 120, 0);
                return;
            }
            if (screenId == 18) {
                backgroundSprite.paint(graphics, 1, 120, 120, 0);
                byte selected = colorIndex[0];
                int spriteIndex = layoutTable[selected][2];
                sprites[spriteIndex].setFrame(chosenOptions[selected][0]);
                sprites[spriteIndex].paint(graphics, 0, 320, 202, 0);
                return;
            }
            backgroundSprite.paint(graphics, 0, 0, 0, 0);
            return;
        }
        // Screen 16 clears a 400 by 240 area to black and draws two one-pixel lines at y 105 and
        // 180.
        if (screenId == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 400, 240);
            graphics.setColor(16009481);
            graphics.fillRect(0, 105, 400, 1);
            graphics.fillRect(0, 180, 400, 1);
            return;
        }
        // While drawPending is set, a partial draw paints no background.
        if (!drawPending) {
            backgroundSprite.paint(graphics, 0, 120, 120, 0);
        }
    }

    // 決定キーで設定項目を切り替える

    private static boolean toggleOption(int option) {
        // Each option flips only while a confirm key (15, 18 or 6) is pressed. The method always
        // returns true. Options 0 and 1 reapply the volume; option 2 is saved through saveState.
        if (option == 0) {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                sfxEnabled = !sfxEnabled;
                applyVolume();
            }
        } else if (option == 1) {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                autoFire = !autoFire;
                applyVolume();
                // Turning autoFire off also stops sound channel 0.
                if (!autoFire) {
                    DataReader.stopSound(0);
                }
            }
        } else if (option == 2 && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            fineScale = !fineScale;
            saveState();
        }
        return true;
    }

    // 現在のGraphicsを退避してダブルバッファに切り替える

    private static void swapScreenIn() {
        // Must be paired with swapScreenOut; a second call before that would overwrite the saved
        // Graphics with the buffer's.
        bufferGraphics2 = graphics;
        graphics = bufferGraphics;
    }

    // 退避したGraphicsに戻す

    private static void swapScreenOut() {
        // Restores the saved Graphics and clears the saved reference, so a call without a prior
        // swapScreenIn leaves graphics null.
        graphics = bufferGraphics2;
        bufferGraphics2 = null;
    }

    // 未読み込みならスプライトのフレームを読み込み、読み込んだ場合は真を返す

    private static boolean ensureSpriteLoaded(int item, int frame) {
        boolean reloaded = false;
        Sprite sprite;
        // The checks run in order so that each index is read only after the level above it is
        // known to exist. The sprite is chosen through column 2 of layoutTable.
        if ((sprite = sprites[layoutTable[item][2]]).frames == null || sprite.frames[frame] == null || sprite.frames[frame][0] == null) {
            sprite.load(frame, 0, 0, -1);
            reloaded = true;
        }
        return reloaded;
    }

    // 指定されたリソースのフレームデータを全て破棄する

    private static void clearSpriteFrames(int item) {
        Sprite sprite;
        if ((sprite = sprites[layoutTable[item][2]]).frames == null) {
            return;
        }
        // Visits indices 0 through itemColors[item].length inclusive, dropping element 0 of each
        // loaded frame but keeping the frame arrays.
        for (int i = 0; i <= itemColors[item].length; i++) {
            if (sprite.frames[i] != null) {
                sprite.frames[i][0] = null;
            }
        }
    }

    // 二択の選択メニューを描画して入力を処理する

    private static boolean showSelectionMenu(int slot) {
        prepareMenu(slot);
        // Text is redrawn only after a cursor move or an outside request; needsRedraw2 also resets
        // the cursor to the first entry.
        if (changed[slot] || needsRedraw2) {
            if (needsRedraw2) {
                cursorPos[slot] = 0;
            }
            needsRedraw2 = false;
            changed[slot] = false;
            drawViewport(0, 0, 400, 240);
            drawScreen(false);
            String text;
            // The text resource is 202 on screen 36, 3 on screen 61 and 6 otherwise, wrapped to a
            // width of 380.
            if (screenId == 36) {
                text = wrapText(DataReader.readText(202), 1, 380);
            } else if (screenId == 61) {
                text = wrapText(DataReader.readText(3), 1, 380);
            } else {
                text = wrapText(DataReader.readText(6), 1, 380);
            }
            uiSprites[1].setFrame(1);
            measureText(text, 1, 200, 28, 17);
            drawViewport(0, 0, 400, 240);
            changed[slot] = false;
        }
        addSimpleButton(1, 2, 0, 7, 53, 10);
        // Entry 0 is drawn at y 128 and entry 1 27 pixels above it, with the panel highlighted
        // where the cursor is; entries use icons 14 and 15.
        for (int i = 0; i < 2; i++) {
            drawPanel(1, animPhase, 200, 128 + 27 * -i, 184, 32, 40, 0, 0);
            drawSprite(sprites[46], 8, 200, 128 + 27 * -i, 0, cursorPos[slot] == i);
            int selected = cursorPos[slot];
            int row = i;
            uiSprites[1].setFrame(0);
            drawIcon(i == 1 ? 15 : 14, 1, 196, 130 + 27 * -i, 3);
        }
        // Two entries move with keys 11 and 12 and wrap, so either key toggles the cursor between
        // 0 and 1.
        return processKey(slot, 2, 11, 12, true);
    }

    // 説明画面を描画

    private static void drawTitle() {
        drawViewport(0, 0, 400, 240);
        graphics.setColor(16777215);
        if (backgroundSprite != null) {
            drawScreen(false);
        }
        // The frame box appears on screens 46, 15 and 45, and on screen 14 only while animTick is
        // 47.
        if (screenId == 46 || screenId == 15 || screenId == 14 && animTick == 47 || screenId == 45) {
            drawFrameBox(0, 15, 400, 135, 1);
        }
        // Other screens show the preloaded tip text if loadTipImage has filled it. Screens 46, 15
        // and 45 show a title and description picked by gameMode instead.
        if (screenId != 46 && screenId != 15 && screenId != 45) {
            uiSprites[0].setFrame(0);
            if (tipImage != null) {
                measureUtf8Text(tipImage, 2, 200, 68, 3);
            }
        } else {
            uiSprites[0].setFrame(0);
            if (!continueFlag) {
                // Resources come in pairs per mode: the icon is 276 + 2 * gameMode and the text
                // 275 + 2 * gameMode, so mode 3 uses 282 and 281. A continued run uses 292 and
                // 291.
                drawIcon(276 + (gameMode << 1), 0, 200, 22, 17);
            } else {
                drawIcon(292, 0, 200, 22, 17);
            }
            uiSprites[0].setFrame(0);
            uiSprites[0].setFrame(0);
            byte[] text;
            if (!continueFlag) {
                text = wrapUtf8Text(DataReader.readBytes(275 + (gameMode << 1)), 0, 385);
            } else {
                text = wrapUtf8Text(DataReader.readBytes(291), 0, 385);
            }
            measureUtf8Text(text, 0, 200, 68, 3);
            byte selected = colorIndex[0];
            int spriteIndex = layoutTable[selected][2];
            sprites[spriteIndex].setFrame(chosenOptions[selected][0]);
            sprites[spriteIndex].paint(graphics, 0, 320, 202, 0);
        }
        drawLogo(200, 195);
        byte selected = colorIndex[0];
        int spriteIndex = layoutTable[selected][2];
        // At animTick 47 the selected item's sprite is painted at 320, 202 on top of whatever
        // screen is showing.
        if (animTick == 47) {
            sprites[spriteIndex].setFrame(chosenOptions[selected][0]);
            sprites[spriteIndex].paint(graphics, 0, 320, 202, 0);
        }
        drawLogo(200, 195);
    }

    // 画面下部のテキストを描画

    private static void drawLogo(int x, int y) {
        drawUtf8Text(dataBuffer, 2, 120, 223, 40);
    }

    // 画面下部に進捗バーを描画

    private static void drawProgressBar(int x, int y, int value, int max) {
        // Nothing is drawn for zero or negative values. The bar width is value * 400 / max, so 30
        // of 120 fills 100 pixels.
        if (value > 0) {
            graphics.setColor(16744192);
            fillArea(0, 227, value * 400 / max, 8);
        }
    }

    // ヒント文を読み込む

    private static void loadTipImage() {
        tipImage = null;
        // The resource number comes from DataReader.readIndex(249, 255); the text is wrapped to a
        // width of 385.
        tipImage = wrapUtf8Text(DataReader.readBytes(DataReader.readIndex(249, 255)), 0, 385);
        // A continued run replaces the tip with resource 291, the same text drawTitle shows for a
        // continued run.
        if (continueFlag) {
            tipImage = wrapUtf8Text(DataReader.readBytes(291), 0, 385);
        }
    }
}
