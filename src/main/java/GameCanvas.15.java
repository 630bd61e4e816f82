/*
 * Runs the game's screen state machine: updateScreen is called once per frame and, according to
 * the static state value, runs the boot, loading, splash, dialog, menu, race, crash, countdown,
 * tutorial and exit screens. Nearly all data passes through static fields. state, subStep and
 * stateInit record where the machine is, keyStates and keysHeld carry input, and frameStep carries
 * the fixed-point time step that every timer uses. counters, goals, objectives, records and medals
 * carry race progress. Screens change through setState, transitionTo, advanceState and forceState,
 * and many wait for sound channel 0 to fall silent before they switch. Resources are read from
 * numbered packs that are opened and closed around each load.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] menuOrder;
    /**
     * Text ids for six tutorial pages. tutorialTextIdsAlt differs only in its first entry (131
     * instead of 123), so the two lists choose between two opening pages and share the other five.
     */
    private static int[] tutorialTextIds = {123, 124, 125, 130, 147, 126};
    private static int[] tutorialTextIdsAlt = {131, 124, 125, 130, 147, 126};
    private static int[] optionLabels;
    private static int[] pageTitleIds;
    private static int[] menuTextIds;
    private static int[] helpPageIds;
    private static int[] tipPageIds;
    private static int[][] stageGoals;
    private static int[] carStats;
    /**
     * Four goal values per game mode; case 45 copies them into goals[0..3] when a challenge race
     * starts.
     */
    private static int[][] modeThresholds;
    private static int selectedCar;
    /**
     * Indexed by world and stage, taken from stateBytes[1] and stateBytes[2]. Each entry holds two
     * counter indexes in [0] and [1] and their targets in [2] and [3], and the race screen checks
     * them on every frame.
     */
    private static int[][][] objectives;
    static final int trackCount;
    static final int[][] levelInfo;
    static final int stageCount;
    private static byte[][] stageData;
    private static int[] scoreValues;
    private static boolean soundLoaded;
    private static int pendingLoad;
    private static boolean newUnlock;
    /**
     * Current drawing target. Case 46 points it at bufferGraphics and keeps the previous target in
     * screenGraphics.
     */
    static Graphics graphics;
    private static long lastFrameTime;
    /**
     * Per-key input indexed by key number. The screens treat a negative entry as a press on this
     * frame, and clearKeyStates is called on switches where a press must not carry over into the
     * next screen.
     */
    static byte[] keyStates;
    /**
     * Held-key input, read where holding matters. For example, the credits scroll faster while
     * entry 12, 9 or 6 is positive.
     */
    private static byte[] keysHeld;
    /**
     * Exists only while a dialog screen is running. It maps key indexes to the codes
     * Dialog.handleKey expects and is dropped when the dialog reports that it is done.
     */
    private static byte[] dialogKeyMap;
    static boolean running;
    private static long frameStart;
    private static boolean isPaused;
    static int frameCounter;
    /**
     * Length of the last frame. raceTime adds it directly, and frameStep is derived from it by
     * scaling 1000 to 4096.
     */
    static int frameDelta;
    private static long lastTickTime;
    static long elapsedTime;
    /**
     * Selects the branch of updateScreen. previousState tells a screen where it was entered from
     * (47 in case 14, 40 in case 22). nextState is the screen a loading screen hands over to, and
     * resumeState is where case 48 returns after a pause.
     */
    static int state;
    private static int previousState;
    private static int nextState;
    private static int resumeState;
    /**
     * Step counter for screens that must spread work over several frames in a fixed order, such as
     * exit (0), boot (1), unloading (15) and race loading (46).
     */
    private static byte subStep;
    /**
     * Set when a screen should draw its static parts again. Screens redraw and then clear it. The
     * race screen also sets it when slow motion ends or when a mode 5 period rolls over.
     */
    static boolean stateInit;
    private static boolean wasHidden;
    private static boolean interrupted;
    /**
     * Read together with stateInit so that cursors are reset only on the first entry to a screen
     * and not on every redraw.
     */
    private static boolean firstFrame;
    /**
     * Time step of the current frame in fixed point, where 4096 equals 1000 units of frameDelta.
     * For example, a 50 unit frame gives (50 << 12) / 1000 = 204. Every timer in the race and
     * intro screens adds or subtracts this value.
     */
    private static int frameStep;
    private static Graphics bufferGraphics;
    /**
     * Offscreen image shared by the credits scroller and the race loading screen. Both screens
     * drop it when they end, and it is created again lazily.
     */
    private static Image bufferImage;
    private static boolean menuChanged;
    /**
     * Set from dirtyFlags[1] after the options rows run and handled at the top of the following
     * frame.
     */
    private static boolean menuNeedsRepaint;
    private static Graphics screenGraphics;
    /**
     * Offset added to text id 0 when the base text block is fetched after the splash.
     */
    private static int textBank;
    private static int languageIndex;
    /**
     * Sum of frameStep during the splash. The phases switch at 12288, 24576, 36864 and 49152,
     * which are 3, 6, 9 and 12 times 4096.
     */
    private static int splashTime;
    private static Image splashImage;
    private static Image logoImage;
    private static Sprite loadingSprite;
    private static byte[] textData;
    private static boolean promoPending;
    /**
     * Selected row for each menu level. During the race confirm flow, cursorPos[0] holds the
     * pending action (2, 5 or 6) and cursorPos[1] holds the yes/no row.
     */
    private static int[] cursorPos;
    private static boolean helpClosed;
    private static boolean playSelectSound;
    /**
     * Redraw flags that pair with cursorPos by level. A screen draws that level's content while
     * its flag is set and then clears it.
     */
    private static boolean[] dirtyFlags;
    private static int[] menuHistory;
    private static int menuDepth;
    private static int menuMaxDepth;
    /**
     * Small selection record. [0] indexes levelInfo. [1] and [2] are the world and stage used for
     * objectives, records and medals. [3] indexes Levels.rewards. [4] decides when applyHandicap
     * runs (2 after a crash, 3 after the intro zoom). [5] cycles through 0, 1, 2 with every race
     * start.
     */
    static byte[] stateBytes;
    /**
     * Race rule set, from 0 to 7. Each value chooses its own end condition, timer, win test, medal
     * rule and record rule in case 53.
     */
    static int gameMode;
    /**
     * Per-race thresholds whose meaning depends on gameMode. goals[4] is a running tally in modes
     * 2 and 5.
     */
    private static int[] goals;
    private static boolean raceWon;
    static boolean raceFinished;
    static int[] stats;
    private static String creditsText;
    private static String versionText;
    private static int creditsPos;
    private static int creditsLine;
    private static int creditsScroll;
    private static int creditsRow;
    private static boolean quickRace;
    private static int trackIndex;
    private static int[] lapTimes;
    private static int[] bestLaps;
    private static byte[] trackFlags;
    private static int[] rivalIds;
    private static int[] rivalCars;
    private static byte[] carFlags;
    private static byte itemCount;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int[] menuItems;
    private static boolean metricUnits;
    private static boolean settingsChosen;
    static boolean sfxEnabled;
    static boolean musicEnabled;
    private static int idleTimer;
    private static int winAnimStart;
    private static int lapCount;
    private static int stagesCleared;
    private static int[] carUpgrades;
    /**
     * Best rank per world and stage, -1 until the stage is first won. A lower rank replaces a
     * higher one.
     */
    private static byte[][] medals;
    /**
     * Two entries, one for each stage objective. Each stays -1 until its objective is met and then
     * becomes 1.
     */
    private static byte[] objectiveDone;
    /**
     * Best result per world and stage, -1 while empty. Depending on the mode it holds a time or a
     * collected count.
     */
    private static int[][] records;
    private static int highScore;
    private static int combo;
    static int score;
    static int gaugeValue;
    private static int flashTimer;
    private static long finishTimer;
    static int eventFlags;
    /**
     * Three views of gaugeValue. gaugeCurrent follows it, gaugeShown is the value drawn and eases
     * upward in slow motion, and gaugeTrail stays above after a loss and drains down to
     * gaugeCurrent.
     */
    private static int gaugeCurrent;
    private static int gaugeShown;
    private static int gaugeTrail;
    /**
     * Engine rev on the start line. The easing in case 56 keeps it between 1024 and 1792.
     * revTarget sets the window that triggers the start boost.
     */
    private static int revLevel;
    private static int revTarget;
    static Sprite[] sprites;
    private static int[] popupIds;
    private static int[] popupTimes;
    /**
     * Points gathered during a drift. They are paid out against driftThresholds when driftTimer
     * runs out.
     */
    private static int driftPoints;
    private static int driftTimer;
    private static int driftCombo;
    static int respawnTimer;
    private static Sprite[] uiSprites;
    static Sprite hudLayer;
    private static int collected;
    /**
     * Counts down in frameStep units. While it runs and the race is not over, slowMotion is true
     * and the race step is cut to a third.
     */
    private static int slowMotionTimer;
    private static boolean slowMotion;
    private static Sprite menuBackground;
    private static int loadProgress;
    private static int loadDelay;
    static int cameraHeight;
    private static int cameraDistance;
    static int shakeAmount;
    private static int respawnSpeed;
    /**
     * Counts down from 6144 while cameraDistance, cameraHeight and cameraPitch ease toward the
     * per-cameraMode targets in cameraDistances, cameraHeights and cameraPitches.
     */
    static int cameraBlend;
    private static int mapWorld;
    private static int mapStage;
    private static int cameraPitch;
    static int lapsRemaining;
    /**
     * Flag word per track segment. A respawn moves the player past any segment whose top four bits
     * (mask 0xf000) equal 0x8000.
     */
    static short[] trackSegments;
    private static int[] cameraDistances;
    private static int[] cameraHeights;
    private static int[] cameraPitches;
    static Hero player;
    static Hero rivalCar;
    static int cameraZoom;
    static Hero bonusCar;
    static Hero chaseCar;
    static Hero crashCar;
    static int rank;
    static int raceTime;
    static long bonusSeconds;
    /**
     * Race statistics indexed by objective type. They are zeroed on every race start and restart.
     */
    static int[] counters;
    private static boolean challengeWon;
    static int targetsHit;
    private static int introTimer;
    private static int introStep;
    private static boolean introSoundPlayed;
    private static int gaugeFillTimer;
    private static int startBoostTimer;
    static boolean crashActive;
    private static int crashTimer;
    private static int extraTime;
    static int totalLaps;
    /**
     * When set, the race ends as soon as slowMotionTimer has run out.
     */
    private static boolean slowMotionFinish;
    private static boolean cheatEnabled;
    private static int cheatTrack;
    static int tickCount;
    private static boolean resultsSaved;
    private static boolean introSeen;
    static boolean tutorialMode;
    /**
     * Indexes the scripted tutorial in case 58. tutorialStepStart asks the current page to draw
     * once, and tutorialStepTime is the wall-clock start of a timed driving step.
     */
    static int tutorialStep;
    private static boolean tutorialStepStart;
    private static long tutorialStepTime;
    private static boolean hasPlayed;
    private static int crashCount;
    /**
     * Payout levels for a drift, scanned in order. The first entry not below driftPoints, or the
     * last entry, sets the level that is paid.
     */
    static final int[] driftThresholds;
    public static int gameVariant;
    private static String leftSoftLabel;
    private static String rightSoftLabel;
    private static boolean returnToList;
    private static boolean challengeMode;
    private static int challengeGameMode;
    private static int challengeTrack;
    private static boolean carSelectDirty;
    private static int creditsPalette;
    /**
     * For each row, one state per stage. A nonzero entry at index 0 makes the row eligible for a
     * random quick race, and the map script screen marks the current stage with 2.
     */
    private static byte[][] availability;
    /**
     * Reward tally table. In mode 4 a win writes the doubled reward into rewardLog[9][1].
     */
    private static int[][] rewardLog;
    private static int pressedButton;
    private static int buttonFrame;
    /**
     * Map script stored as length-prefixed records. script[scriptPos] holds the number of entries
     * that follow it, so finishing a step moves scriptPos by that count plus one.
     */
    private static int scriptPos;
    private static short[] script;
    private static boolean scriptAlt;

    // Runs one frame of the current screen state.
    private void updateScreen() {
        // Any Throwable raised in the frame is rethrown unchecked at the end, so pack loading,
        // image creation and Thread.sleep need no checked-exception handling here.
        try {
            int step = 0;
            // After an interruption the constant 273 replaces the measured step, so the first
            // frame back does not depend on how long the game was away.
            if (interrupted) {
                frameStep = 273;
            } else {
                frameStep = (frameDelta << 12) / 1000;
            }
            updateTouchInput();
            // Leaving a race screen through the back key or an interruption opens the pause menu.
            if (state >= 53 && state < 59 && (interrupted || keyStates[18] < 0)) {
                // Channel 0 is stopped and reset before the pause sound plays. The pause menu is
                // skipped after a win, but the keys are cleared in every case so the same press
                // does not also act on the next screen.
                Lib.stopSound(0);
                Lib.resetSound(0);
                if (state != 60 && !raceWon) {
                    if (sfxEnabled) {
                        Lib.stopSound(0);
                        Lib.playSound(8, 0, 1);
                    }
                    resumeState = state;
                    setState(49);
                }
                clearKeyStates();
            }
            switch (state) {
                // Exit sequence spread over frames: blank the screen, save, wait until channel 0
                // is quiet, then set state -1. Sound is initialised first only when the id on
                // channel 0 is below 8.
                case 0:
                    if (subStep == 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 400, 240);
                        if (Lib.currentSound[0] < 8) {
                            Lib.initSound();
                        }
                        subStep++;
                        break;
                    }
                    if (subStep == 1) {
                        saveState();
                        subStep++;
                        break;
                    }
                    if (subStep == 2) {
                        if (!Lib.isPlaying(0)) {
                            subStep++;
                        }
                        break;
                    }
                    // No case handles -1, so from here on updateScreen only counts ticks.
                    setState(-1);
                    break;
                // Boot. The first frame only clears the screen. On the frame with subStep 1,
                // resources are initialised, the splash image, logo and loading sprite are read
                // from pack /4, and the loader (state 2) takes over.
                case 1:
                    graphics.setColor(0);
                    Sprite.fillRect(graphics, 0, 0, 400, 240);
                    if (subStep == 1) {
                        initResources();
                        Lib.openPack("/4");
                        splashImage = Lib.loadImage(0);
                        logoImage = Lib.loadImage(1);
                        loadingSprite = new Sprite();
                        loadingSprite = createSprite(23, false, 0, -1);
                        Lib.closePack();
                        splashTime = 0;
                        setState(2);
                    }
                    subStep++;
                    break;
                case 2:
                    // Loading steps, then the splash screens
                    switch (loadProgress) {
                        // One load step runs per frame so the screen keeps updating. Steps 7, 10
                        // and 11 have no work but still count. Pack /1 stays open from step 2 to
                        // step 4 and pack /3 from step 5 to step 6, so any step that reads from a
                        // pack must stay between its open and close.
                        case 1:
                            {
                                Dialog.init(GloftFAF6.instance, GloftFAF6.display, 400, 240);
                                loadState();
                                break;
                            }
                        case 2:
                            {
                                Lib.openPack("/1");
                                break;
                            }
                        case 3:
                            Lib.loadStrings(0, -1, -1);
                            break;
                        case 4:
                            loadGameData();
                            Lib.closePack();
                            break;
                        case 5:
                            {
                                Lib.openPack("/3");
                                break;
                            }
                        case 6:
                            Lib.loadTextChunk(2);
                            // The language comes from string 1 of the text chunk loaded on the
                            // line above, so this must follow loadTextChunk.
                            languageIndex = indexOfLanguage(Lib.getString(1));
                            Lib.closePack();
                            break;
                        case 8:
                            {
                                Lib.openPack("/5");
                                break;
                            }
                        case 9:
                            createLayer(0, 0);
                            // The UI layer and the menu background are drawn into their caches and
                            // their source data is then cleared, so only the cached form is kept.
                            uiSprites[0].buildCache(0, 0, -1, -1);
                            uiSprites[0].clearData();
                            break;
                        case 12:
                            (menuBackground = createSprite(44, false, 0, -1)).buildCache(0, 0, -1, -1);
                            menuBackground.clearData();
                            break;
                        default:
                            break;
                    }
                    // After step 12 has run, loadProgress reads 13 and the splash phase starts on
                    // the next frame.
                    if (loadProgress <= 12) {
                        loadProgress++;
                        break;
                    }
                    // Four splash phases chosen by splashTime: the splash image, the logo, a text
                    // built from three strings, and text 5. For example, at 204 per frame the
                    // first phase ends after 61 frames, because 61 × 204 = 12444 passes 12288.
                    if (loadProgress == 13) {
                        drawViewport(0, 0, 400, 240);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 400);
                        if (splashTime > 36864) {
                            graphics.setColor(0);
                            byte[] text;
                            drawParagraph(wrapText(text = Lib.getText(5), 0, 390), 0, 200, 105, 3);
                        } else if (splashTime > 24576) {
                            graphics.setColor(0);
                            String text;
                            // Strings 2, 3 and 4 are joined and wrapped to 390 pixels before
                            // drawing.
                            drawParagraphString(wrapString(text = new StringBuffer().append(Lib.getString(2)).append(Lib.getString(3)).append(Lib.getString(4)).toString(),
                                    0, 390), 0, 200, 105, 3);
                        } else if (splashTime > 12288) {
                            Sprite.drawImage(graphics, logoImage, 400 - logoImage.getWidth() >> 1, 240 - logoImage.getHeight() >> 1, 20, 1);
                        } else {
                            Sprite.drawImage(graphics, splashImage, 400 - splashImage.getWidth() >> 1, 240 - splashImage.getHeight() >> 1, 20, 1);
                        }
                        // Once splashTime passes 49152, loadProgress becomes 14 and the block
                        // below runs on the next frame.
                        if ((splashTime += frameStep) > 49152) {
                            loadProgress++;
                        }
                        break;
                    }
                    // Leaves the splash. Text block 0 is loaded, the loading screen is set to hand
                    // over to state 17, both sound switches start on, and the two splash images
                    // are released.
                    if (splashTime > 49152) {
                        textBank = 0;
                        textData = Lib.getText(0 + textBank);
                        transitionTo(14, 17);
                        sfxEnabled = true;
                        musicEnabled = true;
                        settingsChosen = true;
                        splashImage = null;
                        logoImage = null;
                    }
                    break;
                // Dialog entry. The map turns game key indexes into the codes Dialog.handleKey
                // understands; unset entries stay 0, the same value that is passed when nothing is
                // pressed. State 4 opens a named dialog (string 136) and moves to 6, and state 10
                // opens the default dialog and moves to 11.
                case 4:
                case 10:
                    {
                        (dialogKeyMap = new byte[20])[0] = 0;
                        dialogKeyMap[11] = 21;
                        dialogKeyMap[12] = 32;
                        dialogKeyMap[13] = 23;
                        dialogKeyMap[14] = 24;
                        dialogKeyMap[15] = 25;
                        dialogKeyMap[3] = 21;
                        dialogKeyMap[5] = 23;
                        dialogKeyMap[6] = 25;
                        dialogKeyMap[7] = 24;
                        dialogKeyMap[9] = 32;
                        dialogKeyMap[16] = 0;
                        dialogKeyMap[18] = 25;
                        dialogKeyMap[19] = 26;
                        String name = Lib.getString(136);
                        // Game resources are released before the dialog opens and are not reloaded
                        // here. The loading screen reached through transitionTo restores what the
                        // next screen needs.
                        releaseResources();
                        int target = 0;
                        if (state == 4) {
                            Dialog.open(name, 0);
                            target = 6;
                        } else if (state == 10) {
                            Dialog.openDefault();
                            target = 11;
                        }
                        setState(target);
                        break;
                    }
                // Dialog screens. On each frame the pressed key with the highest index decides the
                // code passed on, and the dialog paints itself. Once handleKey reports done, the
                // map is dropped and the loading screen leads to the main menu (18).
                case 6:
                case 11:
                    {
                        if (state == 6) {
                            promoPending = false;
                        }
                        byte key = 0;
                        for (int index = 0; index != dialogKeyMap.length; index++) {
                            if (keyStates[index] < 0) {
                                key = dialogKeyMap[index];
                            }
                        }
                        Dialog.paint(graphics);
                        boolean done;
                        if (done = Dialog.handleKey(key)) {
                            dialogKeyMap = null;
                            transitionTo(14, 18);
                        }
                        break;
                    }
                case 9:
                    updatePromoScreen();
                    break;
                // Loading screen between screens. When coming back from the race exit (47), sprite
                // 27 and the current level's sprite are reloaded if they were released. A failure
                // there is ignored so the screen still moves on.
                case 14:
                    {
                        byte level = stateBytes[0];
                        int spriteIndex = levelInfo[level][2];
                        if (previousState == 47 && (sprites[spriteIndex] == null || sprites[27] == null)) {
                            try {
                                Lib.openPack("/5");
                                setSprite(27, false);
                                setSprite(spriteIndex, false);
                                Lib.closePack();
                            } catch (Exception e) {}
                        }
                        // The title is redrawn after an interruption or a requested redraw,
                        // because anything drawn over it would otherwise stay.
                        if (interrupted || stateInit) {
                            drawTitle();
                        }
                        if (subStep == 0) {
                            drawTitle();
                            subStep = 2;
                            break;
                        }
                        // subStep 2 shows the bar and waits on isLoadingDone. Music restarts only
                        // for targets 18 and 17 (never 37), and the select sound is armed for
                        // every target except 16.
                        if (subStep == 2) {
                            drawProgressBar(200, 195, loadProgress, 39);
                            if (isLoadingDone()) {
                                if (nextState != 37 && (nextState == 18 || nextState == 17) && musicEnabled) {
                                    Lib.playSound(0, 0, 1);
                                }
                                if (nextState != 16) {
                                    playSelectSound = true;
                                }
                                clearKeyStates();
                                advanceState();
                            }
                        }
                        break;
                    }
                // Unloading screen. It first waits until channel 0 is silent, stopping it if sound
                // 0 is current, then releases resources and moves on to the recorded next state.
                case 15:
                    if (subStep == 1) {
                        releaseResources();
                        advanceState();
                        break;
                    }
                    if (Lib.currentSound[0] == 0 && Lib.isPlaying(0)) {
                        Lib.stopSound(0);
                    }
                    if (!Lib.isPlaying(0)) {
                        subStep++;
                    }
                    break;
                // Sound prompt with two rows. Because y is 157 - 30 × row, row 1 is drawn 30
                // pixels above row 0. The cursor starts on row 1 on entry or after an
                // interruption.
                case 16:
                    {
                        if (firstFrame || interrupted) {
                            cursorPos[0] = 1;
                        }
                        applyVariable(0);
                        graphics.setClip(0, 0, 400, 240);
                        drawScreen(false);
                        uiSprites[1].setPalette(0);
                        drawParagraph(wrapText(Lib.getText(13), 1, 400), 1, 200, 75, 3);
                        addSimpleButton(1, 1, 0, 7, 53, 10);
                        for (int row = 0; row < 2; row++) {
                            addChildItem(1, buttonFrame, 200, 157 + row * -30, 184, 32, 40, 0, 0);
                            drawSprite(sprites[46], 8, 200, 157 + row * -30, 0, row == cursorPos[0]);
                        }
                        for (int row = 0; row < 2; row++) {
                            int y = 157 + row * -30;
                            uiSprites[1].setPalette(0);
                            drawMenuLabel(row + 14, 1, 200, y, 3, false);
                        }
                        // Choosing row 1 turns both sound effects and music on, and row 0 turns
                        // both off. The choice is then applied and the press-start screen follows.
                        if (processKey(0, 2, 11, 12, true)) {
                            sfxEnabled = cursorPos[0] == 1;
                            musicEnabled = cursorPos[0] == 1;
                            settingsChosen = true;
                            applyVolume();
                            if (musicEnabled) {
                                Lib.playSound(0, 0, 1);
                            }
                            playSelectSound = true;
                            setState(17);
                            // The confirm sound plays only when the choice came from key 15, 18 or
                            // 6, row 1 was chosen, channel 0 is quiet and effects are on.
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0 || cursorPos[0] != 1 || Lib.isPlaying(0) || !sfxEnabled) {
                                break;
                            }
                            Lib.playSound(8, 0, 1);
                        }
                        break;
                    }
                // Press-start screen. Text 514 and the hint are drawn while the low nine bits of
                // elapsedTime are below 460, which is 460 of every 512 units, so the text blinks.
                case 17:
                    if (stateInit) {
                        stateInit = false;
                    }
                    drawViewport(0, 0, 400, 240);
                    drawScreen(true);
                    if ((elapsedTime & 0x1ffL) < 460L) {
                        loadingSprite = new Sprite();
                        Lib.openPack("/4");
                        loadingSprite = createSprite(23, false, 0, -1);
                        System.gc();
                        uiSprites[0].setPalette(0);
                        drawParagraph(wrapText(Lib.getText(514), 0, 390), 0, 200, 120, 33);
                        drawHint();
                    }
                    // Key 6 or 15 moves to the main menu, with a confirm sound when channel 0 is
                    // free and effects are on.
                    if (keyStates[6] >= 0 && keyStates[15] >= 0) {
                        break;
                    }
                    if (!Lib.isPlaying(0) && sfxEnabled) {
                        Lib.playSound(8, 0, 1);
                    }
                    setState(18);
                    break;
                case 18:
                    updateMainMenu();
                    break;
                case 19:
                    // Once the menu reports a choice, selectOption acts on the row in
                    // cursorPos[1].
                    if (showSelectionMenu(1)) {
                        selectOption(cursorPos[1]);
                    }
                    break;
                case 20:
                    {
                        // Options menu
                        uiSprites[0].setPalette(0);
                        applyVariable(1);
                        // On entry the list has one row per optionLabels entry, minus the last one
                        // until a race has been played (hasPlayed). The static frame and heading
                        // are drawn once here, while the rows are drawn on every frame.
                        if (firstFrame) {
                            cursorPos[1] = 0;
                            itemCount = (byte) optionLabels.length;
                            if (!hasPlayed) {
                                itemCount--;
                            }
                            drawViewport(0, 0, 400, 240);
                            drawScreen(false);
                            sprites[27].paintFrame(graphics, 53, 0, 0, 0);
                            uiSprites[1].setPalette(1);
                            drawTextId(126, 1, 7, 10, 6);
                            drawListFrame(0, 33, 400, 187, 0);
                            stateInit = false;
                            dirtyFlags[1] = true;
                            menuChanged = true;
                        }
                        if (menuNeedsRepaint) {
                            drawViewport(0, 0, 400, 240);
                            graphics.setColor(0);
                            uiSprites[2].setPalette(0);
                            menuNeedsRepaint = false;
                        }
                        addSimpleButton(1, 1, 0, 10, 53, 10);
                        // Rows are 30 pixels apart starting at y 50 (120 - 70). For example, row 3
                        // sits at y 140 and its label at y 144.
                        for (int row = 0; row < itemCount; row++) {
                            int frame = buttonFrame;
                            int slot = row % 6;
                            addChildItem(1, frame, 200, 120 + row * 30 - 70, 144, 25, 40, 0, 0);
                            Sprite buttonSprite = sprites[46];
                            int iconSlot = row % 6;
                            drawSprite(buttonSprite, 11, 200, 120 + row * 30 - 70, 0, row == cursorPos[1]);
                            uiSprites[0].setPalette(0);
                            // Rows 0 to 2 append a state string: 19 or 20 for the two sound
                            // switches, and 21 or 22 for the unit setting. Other rows show only
                            // their label.
                            int suffix = -1;
                            if (row == 0) {
                                suffix = sfxEnabled ? 19 : 20;
                            } else if (row == 1) {
                                suffix = musicEnabled ? 19 : 20;
                            } else if (row == 2) {
                                suffix = metricUnits ? 21 : 22;
                            }
                            if (suffix != -1) {
                                String label = new StringBuffer().append(Lib.getString(optionLabels[row])).append(Lib.getString(suffix)).toString();
                                int textSlot = row % 6;
                                drawString(label, 0, 200, 120 + row * 30 - 70 + 4, 3);
                            } else {
                                String label = Lib.getString(optionLabels[row]);
                                int textSlot = row % 6;
                                drawString(label, 0, 200, 120 + row * 30 - 70 + 4, 3);
                            }
                        }
                        showInfoPair(Lib.getString(2), null);
                        // The result of isOptionChanged for the highlighted row goes into both
                        // menuChanged and dirtyFlags[1]. The check below turns it into a repaint
                        // on the next frame.
                        menuChanged = dirtyFlags[1] = isOptionChanged(cursorPos[1]);
                        // Confirming row 3 opens help (21), row 4 opens credits (22) and row 5
                        // opens the reset prompt (36). This switch does nothing for rows 0 to 2.
                        if (processKey(1, itemCount, 11, 12, true)) {
                            if (cursorPos[1] == 5) {
                                setState(36);
                            }
                            switch (cursorPos[1]) {
                                case 3:
                                    setState(21);
                                    break;
                                case 4:
                                    setState(22);
                                    break;
                                case 5:
                                    setState(36);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (dirtyFlags[1]) {
                            menuNeedsRepaint = true;
                        }
                        // The back key returns to the main menu and restarts the music if it is on
                        // but silent.
                        if (keyStates[19] < 0) {
                            if (musicEnabled && !Lib.isPlaying(0)) {
                                Lib.playSound(0, 0, 1);
                            }
                            setState(18);
                        }
                        break;
                    }
                case 21:
                    {
                        // Help pages
                        if (stateInit) {
                            // The page is reset to 0 only on first entry, so a redraw keeps the
                            // page the reader was on.
                            if (firstFrame) {
                                cursorPos[0] = 0;
                            }
                            dirtyFlags[0] = true;
                            stateInit = false;
                            drawViewport(0, 0, 400, 240);
                            helpClosed = false;
                        }
                        // The whole page is drawn only while dirtyFlags[0] is set, for example
                        // after processKey changes the page. Pages past index 6 also draw a
                        // subtitle from the text id one above the page's own id.
                        if (dirtyFlags[0]) {
                            drawViewport(0, 0, 400, 240);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 400, 240);
                            drawTitleBar(null, Lib.getString(2), null, false);
                            drawListFrame(0, 26, 400, 188, 1);
                            uiSprites[1].setPalette(0);
                            drawTextId(127, 1, 200, 10, 17);
                            if (cursorPos[0] > 6) {
                                uiSprites[0].setPalette(0);
                                drawTextLine(Lib.getText(helpPageIds[cursorPos[0]] + 1), 0, 200, 45, 17);
                            }
                            uiSprites[0].setPalette(0);
                            drawParagraph(wrapText(Lib.getText(helpPageIds[cursorPos[0]]), 0, 210), 0, 200, 120, 3);
                            uiSprites[0].setPalette(0);
                            String page;
                            // One-based page counter. For example, cursor 2 out of 8 pages shows
                            // 3/8.
                            drawString(page = new StringBuffer().append("").append(cursorPos[0] + 1).append("/").append(helpPageIds.length)
                                    .toString(), 0, 200, 188, 17);
                            dirtyFlags[0] = false;
                        }
                        showInfoPair(leftSoftLabel, rightSoftLabel);
                        // Each arrow is drawn only when there is a page in its direction.
                        if (cursorPos[0] != 0) {
                            drawArrowButton(false, 22, 120);
                        }
                        if (cursorPos[0] != helpPageIds.length - 1) {
                            drawArrowButton(true, 378, 120);
                        }
                        processKey(0, helpPageIds.length, 13, 14, false);
                        // Leaving help sets helpClosed, plays sound 9 if channel 0 is free and
                        // returns to the options menu.
                        if (keyStates[19] < 0) {
                            helpClosed = true;
                            if (sfxEnabled && !Lib.isPlaying(0)) {
                                Lib.playSound(9, 0, 1);
                            }
                            setState(20);
                        }
                        break;
                    }
                case 22:
                    {
                        // Scrolling credits, drawn line by line into an offscreen buffer
                        if (!Lib.isPlaying(0) && musicEnabled) {
                            Lib.playSound(0, 0, 1);
                        }
                        // The buffer is created the first time it is needed and kept until the
                        // credits close.
                        if (bufferGraphics == null) {
                            bufferGraphics = (bufferImage = Image.createImage(240, 400)).getGraphics();
                        }
                        // On entry the static frame and heading are drawn. On the first entry
                        // only, the buffer is also blanked and reading starts at string 28 with
                        // creditsScroll -1, so the first computed scroll is 0.
                        if (stateInit) {
                            addButton(0, 9, 0, 0, 0, 400, 180, -1, 56, 0, 0, 0, 0);
                            drawViewport(0, 0, 400, 240);
                            graphics.setColor(0);
                            Sprite.fillRect(graphics, 0, 0, 200, 240);
                            Sprite.fillRect(graphics, 200, 0, 200, 80);
                            Sprite.fillRect(graphics, 200, 80, 200, 80);
                            Sprite.fillRect(graphics, 200, 160, 200, 80);
                            uiSprites[1].setPalette(0);
                            drawTextId(128, 1, 200, 10, 17);
                            stateInit = false;
                            if (firstFrame) {
                                beginOffscreen();
                                drawViewport(0, 0, 400, 240);
                                graphics.setColor(0);
                                Sprite.fillRect(graphics, 0, 0, 200, 240);
                                Sprite.fillRect(graphics, 200, 0, 200, 80);
                                Sprite.fillRect(graphics, 200, 80, 200, 80);
                                Sprite.fillRect(graphics, 200, 160, 200, 80);
                                endOffscreen();
                                creditsScroll = -1;
                                creditsLine = 28;
                                creditsPos = 0;
                                creditsText = Lib.getString(creditsLine);
                                creditsRow = 0;
                                // The version comes from the MIDlet-Version application property,
                                // with "0.0.0" when it is missing or empty. It is appended to
                                // string 29.
                                if ((versionText = ((MIDlet) GloftFAF6.instance).getAppProperty("MIDlet-Version")) == null
                                        || versionText.length() == 0) {
                                    versionText = "0.0.0";
                                }
                            }
                        }
                        int scroll;
                        // creditsScroll is saved as scroll + 1, so the view moves 2 pixels a
                        // frame, or 6 while key 12, 9 or 6 is held, wrapping at 240. For example,
                        // scroll 236 stores 237, and a held key then gives (237 + 5) % 240 = 2.
                        if (keysHeld[12] <= 0 && keysHeld[9] <= 0 && keysHeld[6] <= 0) {
                            scroll = (creditsScroll + 1) % 240;
                        } else {
                            scroll = (creditsScroll + 5) % 240;
                        }
                        // A 16-pixel text row is rendered only when the scroll crosses into a new
                        // row. Steps of at most 6 pixels never jump a whole row, so each row is
                        // rendered once per pass.
                        int row = scroll / 16;
                        if (creditsScroll / 16 != row) {
                            // The next string is loaded only when the current one is used up.
                            // Strings 28 to 121 are text. From 122 to 136 the counter rises once
                            // per row and nothing is drawn, which gives 15 blank rows. Past 136
                            // the list starts again at 28.
                            if (creditsPos >= creditsText.length()) {
                                if (++creditsLine <= 121) {
                                    creditsText = null;
                                    String line = Lib.getString(creditsLine);
                                    if (creditsLine == 29) {
                                        line = new StringBuffer().append(line).append(versionText).toString();
                                    }
                                    creditsText = line;
                                    creditsPos = 0;
                                } else if (creditsLine > 136) {
                                    creditsScroll = -1;
                                    creditsLine = 28;
                                    creditsPos = 0;
                                    creditsText = Lib.getString(creditsLine);
                                }
                            }
                            beginOffscreen();
                            // rowY is the row's top in the buffer. The row is cleared before its
                            // text is drawn, so text from the previous pass does not show through.
                            int rowY = row << 4;
                            Sprite.fillRect(graphics, 0, rowY, 400, 16);
                            if (creditsText.length() != 0 && creditsLine <= 121) {
                                int start;
                                // Leading spaces are skipped, and findLineBreak gives the end of
                                // the part that fits in 400 pixels. Sprite.textStart and
                                // Sprite.textEnd limit drawString to that slice and are reset to
                                // -1 afterwards.
                                for (start = creditsPos; start < creditsText.length() && creditsText.charAt(start) == ' '; start++) {}
                                creditsPos = findLineBreak(creditsText, 0, start, 400);
                                Sprite.textStart = start;
                                Sprite.textEnd = creditsPos;
                                if (creditsLine >= 110 && creditsLine != 120) {
                                    if (creditsPos < creditsText.length()) {
                                        if (creditsText.length() != 0 && creditsText.charAt(start) == '\u00a5') {
                                            uiSprites[0].setPalette(1);
                                            creditsPalette = 1;
                                            Sprite.textStart++;
                                        } else if (creditsText.length() != 0 && creditsText.charAt(start) == '\u00a3') {
                                            uiSprites[0].setPalette(0);
                                            creditsPalette = 0;
                                            Sprite.textStart++;
                                        } else {
                                            uiSprites[0].setPalette(creditsPalette);
                                        }
                                    }
                                } else if (creditsText.charAt(0) == '\u00a5') {
                                    uiSprites[0].setPalette(1);
                                    uiSprites[0].setPalette(1);
                                    if (Sprite.textStart == 0) {
                                        Sprite.textStart++;
                                    }
                                } else {
                                    uiSprites[0].setPalette(0);
                                }
                                drawString(creditsText, 0, 200, rowY + uiSprites[0].metrics[1], 17);
                                Sprite.textStart = -1;
                                Sprite.textEnd = -1;
                                // Moves past the break character so the next row starts after it.
                                creditsPos++;
                            }
                            endOffscreen();
                        }
                        creditsScroll = scroll + 1;
                        // The 160-pixel window starting at y 37 is filled by two clipped blits.
                        // The first covers the upper part while scroll is under 160, and the
                        // second covers the lower min(scroll, 160) pixels ending at y 197.
                        if (scroll < 160) {
                            drawViewport(0, 37, 400, 160 - scroll);
                            Sprite.drawImage(graphics, bufferImage, 0, 197 - scroll, 0, 0);
                        }
                        int visible = Math.min(scroll, 160);
                        drawViewport(0, 197 - visible, 400, visible);
                        graphics.drawImage(bufferImage, scroll - 197, 0, 0);
                        drawViewport(360, 200, 40, 40);
                        showInfoPair(Lib.getString(2), null);
                        // Closing the credits frees the version string and the buffer. When
                        // entered from extras (40), it goes to state 9 if Dialog is available or
                        // enabled and to the main menu otherwise. From anywhere else it returns to
                        // options.
                        if (keyStates[19] < 0) {
                            versionText = null;
                            if (sfxEnabled && !Lib.isPlaying(0)) {
                                Lib.playSound(9, 0, 1);
                            }
                            bufferImage = null;
                            bufferGraphics = null;
                            resetQueues();
                            if (previousState == 40) {
                                if (!Dialog.isAvailable() && !Dialog.isEnabled()) {
                                    setState(18);
                                    break;
                                }
                                setState(9);
                                break;
                            }
                            setState(20);
                        }
                        break;
                    }
                case 24:
                    updateRecordsScreen();
                    break;
                case 25:
                    updateRecordDetails();
                    break;
                case 27:
                    updateModeSelect();
                    break;
                case 28:
                    updateStageList();
                    break;
                case 29:
                    carSelectDirty = false;
                    updateCarSelect();
                    break;
                case 30:
                    drawStageSelect();
                    break;
                case 31:
                    updateUpgradeScreen();
                    break;
                case 32:
                    updateShopScreen();
                    break;
                // Reset prompt. Row 1 wipes progress, records and unlocks, saves, reapplies the
                // volume and shows confirmation screen 63. Any other choice returns to options.
                case 36:
                    if (showSelectionMenu(2)) {
                        if (cursorPos[2] == 1) {
                            resetProgress();
                            resetRecords();
                            resetUnlocks();
                            saveState();
                            applyVolume();
                            setState(63);
                            break;
                        }
                        setState(20);
                    }
                    break;
                case 37:
                    updateUnlockScreen();
                    break;
                case 39:
                    updateRewardScreen();
                    break;
                case 40:
                    updateExtrasScreen();
                    break;
                case 41:
                    // A returning player outside a challenge goes to the stage list (28), with
                    // cursors restored from stateBytes[1] and [2], two menu levels open and
                    // returnToList set. A first-time player goes to the intro script (43). All
                    // other cases build a quick race.
                    if (hasPlayed && !challengeMode) {
                        cursorPos[0] = 1;
                        cursorPos[1] = stateBytes[1];
                        cursorPos[2] = stateBytes[2];
                        menuHistory[1] = 3;
                        introSeen = true;
                        menuDepth = 2;
                        menuMaxDepth = 4;
                        initRaceParams();
                        returnToList = true;
                        setState(28);
                        break;
                    }
                    if (!hasPlayed && !challengeMode) {
                        setState(43);
                        break;
                    }
                    quickRace = true;
                    hasPlayed = true;
                    itemCount = 0;
                    if (!challengeMode) {
                        // Picks a random unlocked track
                        for (int index = 0; index < availability.length; index++) {
                            if (availability[index][0] != 0) {
                                itemCount++;
                            }
                        }
                        // Counts available rows again until the chosen number has been passed. For
                        // example, with rows [1,0,1,1] itemCount is 3. If remaining starts at 2,
                        // the loop counts rows 0 and 2 and stops with track 3, so trackIndex is 2.
                        int remaining = Lib.random(0, itemCount) + 1;
                        int track = 0;
                        while (remaining > 0) {
                            if (availability[track][0] != 0) {
                                remaining--;
                            }
                            track++;
                        }
                        // With cheatEnabled, cheatTrack replaces the random pick.
                        if (!cheatEnabled) {
                            trackIndex = (byte) (track - 1);
                        } else {
                            trackIndex = cheatTrack;
                        }
                        gameMode = 0;
                    } else {
                        gameMode = challengeGameMode;
                        trackIndex = challengeTrack;
                    }
                    // Every quick race uses lapsRemaining 7 and 3 laps and then passes through
                    // race start (45).
                    lapsRemaining = 7;
                    totalLaps = 3;
                    setState(45);
                    break;
                case 42:
                    // With no unlocked items yet, the mode comes from the lowest set bit of map
                    // parameter 7 for world 0, stage 0 is chosen, and the alternate script set is
                    // armed. forceState(43) switches at once and the method returns, which skips
                    // tickCount and the debug overlay for this frame.
                    if (!hasUnlockedItems()) {
                        gameMode = lowestSetBit(getMapParam(0, 0, 7, false));
                        stateBytes[2] = 0;
                        selectStage(0, 0, true);
                        newUnlock = false;
                        mapWorld = 0;
                        scriptAlt = true;
                        navigate(0, false);
                        navigate(0, true);
                        forceState(43);
                        return;
                    }
                    navigate(0, false);
                    break;
                case 43:
                    // The script is loaded on entry only when none is under way (scriptPos 0).
                    if (stateInit) {
                        if (scriptPos == 0) {
                            loadMapScript(mapWorld, 0, scriptAlt);
                        }
                        Lib.isPlaying(0);
                        stateInit = false;
                    }
                    if (hasPlayed) {
                        runScript();
                    }
                    // Each time the current record finishes, sound 8 plays if the back key was
                    // pressed and sound 21 otherwise, and a failure to play is ignored so the
                    // script still advances.
                    if (isScriptStepDone()) {
                        try {
                            if (sfxEnabled && !Lib.isPlaying(0)) {
                                if (keyStates[19] < 0) {
                                    Lib.playSound(8, 0, 1);
                                } else {
                                    Lib.playSound(21, 0, 1);
                                }
                            }
                        } catch (Exception e) {}
                        // Length-prefixed step. For example, if script[scriptPos] is 3, the next
                        // record starts 4 entries later.
                        scriptPos += script[scriptPos] + 1;
                    }
                    // When the script ends, or at once for a player who has not played yet, the
                    // screen goes through unloading to race start (45) and loads script part 2.
                    if (isScriptFinished() || !hasPlayed) {
                        introSeen = true;
                        transitionTo(15, 45);
                        loadMapScript(mapWorld, 2, scriptAlt);
                    }
                    // The current map stage is set to 2 on every frame this screen runs.
                    availability[mapWorld][mapStage] = 2;
                    break;
                case 44:
                    if (musicEnabled) {
                        Lib.playSound(0, 0, 1);
                    }
                    runScript();
                    if (isScriptStepDone()) {
                        try {
                            if (sfxEnabled && !Lib.isPlaying(0)) {
                                if (keyStates[19] < 0) {
                                    Lib.playSound(8, 0, 1);
                                } else {
                                    Lib.playSound(21, 0, 1);
                                }
                            }
                        } catch (Exception e) {}
                        scriptPos += script[scriptPos] + 1;
                    }
                    // When the closing script ends, the stage list opens at depth 2 with the
                    // cursors taken from stateBytes and scriptPos cleared for the next script.
                    if (isScriptFinished()) {
                        menuDepth = 2;
                        menuMaxDepth = 4;
                        cursorPos[menuDepth] = stateBytes[2];
                        cursorPos[menuDepth - 1] = stateBytes[1];
                        scriptPos = 0;
                        returnToList = true;
                        setState(28);
                    }
                    break;
                case 45:
                    crashCount = 0;
                    hasPlayed = true;
                    if (Lib.currentSound[0] != 0) {
                        Lib.isPlaying(0);
                    }
                    // Cycles through 0, 1, 2, 0 with each race start.
                    stateBytes[5] = (byte) ((stateBytes[5] + 1) % 3);
                    // A challenge copies the mode's four thresholds into goals. Mode 7 then gets
                    // 99 laps, so its race ends through its timer or target count instead of the
                    // lap limit.
                    if (challengeMode) {
                        goals[0] = modeThresholds[gameMode][0];
                        goals[1] = modeThresholds[gameMode][1];
                        goals[2] = modeThresholds[gameMode][2];
                        goals[3] = modeThresholds[gameMode][3];
                        if (gameMode == 7) {
                            totalLaps = 99;
                        }
                    }
                    initRaceParams();
                    initRaceObjects();
                    loadDelay = 0;
                    transitionTo(15, 46);
                    break;
                case 46:
                    // On the first frame of loading, the title is drawn into the offscreen buffer
                    // and further drawing goes to that buffer. The screen Graphics is kept in
                    // screenGraphics.
                    if (subStep == 0) {
                        if (loadDelay == 0) {
                            if (bufferImage == null) {
                                bufferGraphics = (bufferImage = Image.createImage(240, 400)).getGraphics();
                            }
                            screenGraphics = graphics;
                            graphics = bufferGraphics;
                            drawTitle();
                            graphics.drawImage(bufferImage, 0, 0, 0);
                            subStep++;
                            loadDelay = 0;
                        }
                        break;
                    }
                    graphics.drawImage(bufferImage, 0, 0, 0);
                    drawProgressBar(200, 195, loadProgress, 28);
                    // Once the level is loaded, the loading images are freed, the counters are
                    // zeroed and sprite 45 is read from pack /5 and cached. The tutorial then
                    // starts at 58 with its music, and a normal race at the countdown (56).
                    if (isLevelLoaded()) {
                        loadingSprite = null;
                        bufferImage = null;
                        bufferGraphics = null;
                        for (int index = 0; index < counters.length; index++) {
                            counters[index] = 0;
                        }
                        Lib.openPack("/5");
                        setSprite(45, true);
                        Lib.closePack();
                        sprites[45].buildCache(0, 0, -1, -1);
                        if (tutorialMode) {
                            if (!Lib.isPlaying(0) && musicEnabled) {
                                Lib.playSound(3, 0, 1);
                            }
                            setState(58);
                            break;
                        }
                        setState(56);
                    }
                    break;
                case 47:
                    if (Lib.currentSound[0] == 1 || Lib.currentSound[0] == 1) {
                        Lib.stopSound(0);
                    }
                    // The loading sprite is reloaded if race loading released it, because the next
                    // screens draw it.
                    if (loadingSprite == null) {
                        Lib.openPack("/4");
                        loadingSprite = new Sprite();
                        (loadingSprite = createSprite(23, false, 0, -1)).buildCache(0, 0, -1, -1);
                        loadingSprite.clearData();
                        Lib.closePack();
                    }
                    // subStep 1 runs after channel 0 is silent. It updates progress and picks the
                    // next screen: after a finished non-quick race that unlocked something, a
                    // tutorial goes to mode select (27) and anything else to the unlock screen
                    // (37). Otherwise the main menu (18) opens with the menu history cleared.
                    if (subStep == 1) {
                        updateProgress();
                        if (raceFinished && !quickRace && newUnlock) {
                            if (tutorialMode) {
                                tutorialMode = false;
                                clearSelection(0);
                                menuDepth = 1;
                                menuMaxDepth = 3;
                                transitionTo(14, 27);
                                break;
                            }
                            transitionTo(14, 37);
                            break;
                        }
                        transitionTo(14, 18);
                        menuDepth = 0;
                        menuMaxDepth = 0;
                        menuHistory[0] = 0;
                        break;
                    }
                    if (!Lib.isPlaying(0)) {
                        subStep++;
                    }
                    break;
                case 48:
                    {
                        // An interruption during an unwon race goes back to the pause menu instead
                        // of resuming.
                        if (interrupted && !raceWon) {
                            setState(49);
                            clearKeyStates();
                            break;
                        }
                        // A finishTimer between 0 and 1000 means the result music had only just
                        // started. It is preloaded and restarted, and the race screen resumes only
                        // when playSound reports true or no restart was needed.
                        if (finishTimer > 0L && finishTimer < 1000L) {
                            Lib.preloadSound(raceWon ? 1 : 2, 0);
                        }
                        boolean resume = true;
                        if (!Lib.isPlaying(0) && finishTimer > 0L && finishTimer < 1000L && musicEnabled) {
                            resume = Lib.playSound(raceWon ? 1 : 2, 0, 1);
                        }
                        if (resume) {
                            setState(resumeState);
                            clearKeyStates();
                        }
                        break;
                    }
                case 49:
                    updatePauseMenu();
                    break;
                // Confirm screen for a pause action held in cursorPos[0]: 5 leaves the race, 6
                // goes to exit state 0, and 2 restarts. Titles are drawn only for these three.
                case 50:
                    {
                        applyVariable(1);
                        if (stateInit) {
                            renderWorld();
                            renderHud();
                            drawViewport(0, 0, 400, 240);
                            cursorPos[1] = 0;
                            dirtyFlags[1] = true;
                            stateInit = false;
                        }
                        drawViewport(0, 0, 400, 240);
                        drawPauseBackground(0, 2, -1);
                        if (cursorPos[0] == 5 || cursorPos[0] == 6 || cursorPos[0] == 2) {
                            uiSprites[1].setPalette(0);
                            drawTextId(pageTitleIds[cursorPos[0]], 1, 200, 48, 3);
                        }
                        uiSprites[1].setPalette(0);
                        drawTextId(21, 1, 200, 75, 3);
                        addSimpleButton(1, 2, 0, 10, 53, 10);
                        // The two rows sit at y 115 and 155. Text 23 labels row 0 and text 22
                        // labels row 1.
                        for (int row = 0; row < 2; row++) {
                            addChildItem(1, buttonFrame, 200, 115 + row * 40, 184, 32, 40, 0, 0);
                            drawSprite(sprites[46], 11, 200, 115 + row * 40, 0, cursorPos[1] == row);
                            int item = row;
                            int selected = cursorPos[1];
                            uiSprites[1].setPalette(0);
                            drawTextId(row == 0 ? 23 : 22, 2, 205, 118 + row * 40, 3);
                        }
                        dirtyFlags[1] = false;
                        // While restart is pending and row 1 is highlighted, the select sound is
                        // off; it is turned back on once a choice is made.
                        if (cursorPos[0] == 2 && cursorPos[1] != 0) {
                            playSelectSound = false;
                        } else {
                            playSelectSound = true;
                        }
                        if (processKey(1, 2, 11, 12, true)) {
                            playSelectSound = true;
                            // Row 1 returns to the pause menu unless the race was won. Any other
                            // confirmation clears both result flags before the action runs.
                            if (cursorPos[1] == 1 && !raceWon) {
                                setState(49);
                                break;
                            }
                            raceWon = false;
                            raceFinished = false;
                            if (cursorPos[0] == 5) {
                                setState(47);
                                break;
                            }
                            if (cursorPos[0] == 6) {
                                setState(0);
                                break;
                            }
                            if (cursorPos[0] == 2) {
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(8, 0, 1);
                                }
                                // A restart zeroes the counters, reloads the mode 5 period count
                                // from map parameter 10, resets the level and re-enters the
                                // tutorial or the countdown. goals[3] is cleared for mode 5 after
                                // that.
                                for (int index = 0; index < counters.length; index++) {
                                    counters[index] = 0;
                                }
                                if (gameMode == 5) {
                                    lapsRemaining = getMapParam(mapWorld, mapStage, 10, scriptAlt);
                                }
                                resetLevel();
                                if (tutorialMode) {
                                    if (musicEnabled) {
                                        Lib.playSound(3, 0, 1);
                                    }
                                    setState(58);
                                } else {
                                    crashCount = 0;
                                    setState(56);
                                }
                                if (gameMode == 5) {
                                    goals[3] = 0;
                                }
                            }
                        }
                        break;
                    }
                // Lost-race screen. Row 0 (text 22) leaves the race through 47 with sound 9, and
                // row 1 (text 23) retries. The cursor starts on retry, and key 18 also confirms
                // the highlighted row.
                case 51:
                    {
                        applyVariable(1);
                        if (stateInit) {
                            renderWorld();
                            renderHud();
                            cursorPos[1] = 1;
                            dirtyFlags[1] = true;
                            stateInit = false;
                        }
                        drawViewport(0, 0, 400, 240);
                        drawPauseBackground(0, -1, 1);
                        uiSprites[1].setPalette(1);
                        drawParagraph(wrapText(Lib.getText(51), 2, 400), 2, 200, 78, 17);
                        addSimpleButton(1, 1, 0, 10, 53, 10);
                        for (int row = 0; row < 2; row++) {
                            addChildItem(1, buttonFrame, 200, 130 + row * 27, 184, 32, 40, 0, 0);
                            drawSprite(sprites[46], 11, 200, 130 + row * 27, 0, row == cursorPos[1]);
                            int item = row;
                            int selected = cursorPos[1];
                            uiSprites[1].setPalette(0);
                            drawTextId(row == 0 ? 22 : 23, 2, 196, 130 + row * 27 + 5, 36);
                        }
                        dirtyFlags[1] = false;
                        playSelectSound = cursorPos[1] == 0;
                        if (!processKey(1, 2, 11, 12, true) && keyStates[18] >= 0) {
                            break;
                        }
                        playSelectSound = true;
                        if (cursorPos[1] == 0) {
                            // Result music on channel 0 (id 2) is stopped before the menu sound,
                            // but only when effects are on.
                            if (Lib.currentSound[0] == 2 && sfxEnabled) {
                                Lib.stopSound(0);
                            }
                            if (sfxEnabled) {
                                Lib.playSound(9, 0, 1);
                            }
                            setState(47);
                            break;
                        }
                        if (Lib.currentSound[0] == 2 && sfxEnabled) {
                            Lib.stopSound(0);
                        }
                        if (sfxEnabled) {
                            Lib.playSound(8, 0, 1);
                        }
                        // A retry restores the mode 5 period count, clears the crash count and
                        // counters, resets the level and restarts the countdown. goals[3] is
                        // cleared for mode 5.
                        if (gameMode == 5) {
                            lapsRemaining = getMapParam(mapWorld, mapStage, 10, scriptAlt);
                        }
                        if (gameMode == 6) {
                            crashCount = 0;
                        }
                        for (int index = 0; index < counters.length; index++) {
                            counters[index] = 0;
                        }
                        crashCount = 0;
                        resetLevel();
                        setState(56);
                        if (gameMode == 5) {
                            goals[3] = 0;
                        }
                        break;
                    }
                case 52:
                    {
                        if (stateInit) {
                            if (firstFrame) {
                                cursorPos[1] = 0;
                            }
                            renderWorld();
                            renderHud();
                            dirtyFlags[1] = true;
                            stateInit = false;
                        }
                        drawPauseBackground(0, 2, -1);
                        if (crashActive) {
                            fillBar(0, 217, 400, 23);
                        }
                        uiSprites[1].setPalette(0);
                        drawTextId(pageTitleIds[cursorPos[0]], 1, 200, 37, 3);
                        // Pages past index 6 also draw a subtitle from the text id one above the
                        // page's own id.
                        if (cursorPos[1] > 6) {
                            uiSprites[0].setPalette(0);
                            drawTextLine(Lib.getText(tipPageIds[cursorPos[1]] + 1), 0, 200, 67, 17);
                        }
                        uiSprites[0].setPalette(0);
                        byte[] text;
                        drawParagraph(text = wrapText(Lib.getText(tipPageIds[cursorPos[1]]), 2, 340), 2, 200, 123, 3);
                        uiSprites[2].setPalette(0);
                        String page;
                        drawString(page = new StringBuffer().append("").append(cursorPos[1] + 1).append("/").append(tipPageIds.length).toString(),
                                2, 200, 188, 17);
                        dirtyFlags[1] = false;
                        drawArrowButton(false, 22, 120);
                        drawArrowButton(true, 378, 120);
                        showInfoPair(leftSoftLabel, rightSoftLabel);
                        // Key 13 or 5 moves back a page and key 14 or 7 moves forward. Both wrap:
                        // back from page 0 goes to the last page, and forward from the last goes
                        // to page 0.
                        if (keyStates[13] < 0 || keyStates[5] < 0) {
                            if (sfxEnabled && !Lib.isPlaying(0)) {
                                Lib.playSound(21, 0, 1);
                            }
                            cursorPos[1]--;
                            if (cursorPos[1] < 0) {
                                cursorPos[1] = tipPageIds.length - 1;
                            }
                            dirtyFlags[1] = true;
                            resetScroll(1);
                        }
                        if (keyStates[14] < 0 || keyStates[7] < 0) {
                            if (sfxEnabled && !Lib.isPlaying(0)) {
                                Lib.playSound(21, 0, 1);
                            }
                            cursorPos[1]++;
                            if (cursorPos[1] > tipPageIds.length - 1) {
                                cursorPos[1] = 0;
                            }
                            dirtyFlags[1] = true;
                            resetScroll(1);
                        }
                        // The back key plays sound 9 if channel 0 is free, and leaveInfoScreen
                        // decides where to return.
                        if (keyStates[19] < 0) {
                            if (sfxEnabled && !Lib.isPlaying(0)) {
                                Lib.playSound(9, 0, 1);
                            }
                            leaveInfoScreen();
                        }
                        break;
                    }
                case 53:
                    {
                        // Race in progress
                        if (cheatEnabled) {
                            addButton(2, 13, 0, 180, 0, 40, 40, -1, 55, 0, 0, 0, 0);
                            addButton(2, 14, 0, 360, 0, 40, 40, -1, 57, 0, 0, 0, 0);
                            if (keyStates[10] < 0) {
                                player.lap = totalLaps + 1;
                                if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                                    if (gameMode == 4) {
                                        rank = 0;
                                    } else if (gameMode == 1) {
                                        rank = 0;
                                        collected = goals[Lib.random(0, 3)];
                                    } else if (gameMode == 5) {
                                        rank = 0;
                                    } else if (gameMode == 6) {
                                        challengeWon = false;
                                    } else if (gameMode == 7) {
                                        rank = (byte) Lib.random(0, 3);
                                    }
                                } else {
                                    rank = (byte) Lib.random(0, 3);
                                }
                                resetQueues();
                            }
                            if (keyStates[8] < 0) {
                                player.lap = totalLaps + 1;
                                if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                                    if (gameMode == 4) {
                                        rank = 1;
                                    } else if (gameMode == 1) {
                                        collected = 0;
                                    } else if (gameMode == 5) {
                                        rank = lapsRemaining - player.lap + 3;
                                    } else if (gameMode == 6) {
                                        player.lap = totalLaps;
                                        challengeWon = true;
                                    } else if (gameMode == 7) {
                                        rank = 4;
                                    }
                                } else {
                                    rank = 4;
                                }
                                resetQueues();
                            }
                        }
                        // The race ends when the lap count passes totalLaps or slow-motion
                        // finishing has run out. Mode-specific endings: mode 1 on the top collect
                        // goal or time over goals[3] seconds; mode 5 when a period ends with the
                        // rank too low; mode 6 after more than 5 crashes; mode 7 on time or
                        // targets; mode 2 when its tally or time reaches the limit. updateRace
                        // runs only while the race has not ended.
                        if (!(raceFinished = player.lap > totalLaps || slowMotionTimer <= 0 && slowMotionFinish || gameMode == 1 && (collected >= goals[2] || raceTime / 1000 > goals[3])
                                || gameMode == 5 && raceTime > goals[0] && (rank > lapsRemaining - 1 || rank == 0 && lapsRemaining == 1)
                                || gameMode == 6 && crashCount > 5 || gameMode == 7 && raceTime > goals[3] || gameMode == 7 && targetsHit >= goals[0]
                                || gameMode == 2 && goals[4] >= goals[3] || gameMode == 2 && raceTime >= goals[2])) {
                            updateRace();
                        }
                        // Modes 3, 4, 1 and 7 accumulate raceTime. Mode 2 adds to goals[4]
                        // instead. Mode 5 restarts raceTime each period. Modes 0 and 6 add nothing
                        // here. Nothing accumulates while cameraMode is -1.
                        if (!raceFinished && player.cameraMode != -1) {
                            if (gameMode != 3 && gameMode != 4 && gameMode != 1 && gameMode != 7) {
                                if (gameMode == 5) {
                                    // Mode 5 periods. When raceTime passes goals[0], the period
                                    // count goals[4] rises, raceTime restarts and lapsRemaining
                                    // drops. For example, with goals[0] 30000, the first rollover
                                    // comes after 30000 units of frameDelta.
                                    if (raceTime > goals[0]) {
                                        goals[4]++;
                                        raceTime = 0;
                                        lapsRemaining--;
                                        stateInit = true;
                                    }
                                    raceTime += frameDelta;
                                } else if (gameMode == 2) {
                                    goals[4] += frameDelta;
                                }
                            } else {
                                raceTime += frameDelta;
                            }
                        }
                        if (startBoostTimer >= 0) {
                            startBoostTimer -= frameStep;
                        }
                        // While slow motion runs, frameStep is cut to a third for every later
                        // update this frame. For example, 204 becomes 68. When it ends, the screen
                        // is flagged for a full redraw.
                        if (slowMotionTimer > 0) {
                            if ((slowMotionTimer -= frameStep) > 0 && !raceFinished) {
                                frameStep /= 3;
                                slowMotion = true;
                            } else {
                                slowMotionTimer = 0;
                                stateInit = true;
                                slowMotion = false;
                            }
                        }
                        if (driftTimer > 0 && (driftTimer -= frameStep) <= 0) {
                            int level = 0;
                            boolean doubled;
                            // The payout is doubled only for variants 0, 1 and 5, outside modes 2
                            // and 3, while bonusCar is active.
                            if (gameVariant != 1 && gameVariant != 0 && gameVariant != 5 || gameMode == 2 || gameMode == 3) {
                                doubled = false;
                            } else {
                                doubled = bonusCar.active;
                            }
                            // Finds the first threshold not below driftPoints, then adds the
                            // difference to score. For example, with thresholds {100, 300} and 250
                            // points, level 1 is chosen and 50 is added, or 350 when doubled.
                            // stats[13] mirrors the score change.
                            for (; driftPoints > driftThresholds[level] && level < driftThresholds.length - 1; level++) {}
                            score += driftThresholds[level] - driftPoints;
                            stats[13] += driftThresholds[level] - driftPoints;
                            if (doubled) {
                                score += driftThresholds[level];
                                stats[13] += driftThresholds[level];
                            }
                            // Sets bit 0x40 in eventFlags and queues the level message. The combo
                            // and points then start again from zero.
                            eventFlags |= 0x40;
                            queueMessage(level, doubled);
                            driftCombo = 0;
                            driftPoints = 0;
                        }
                        // When the flash timer expires outside slow motion, bit 0x80 is set and
                        // bit 1 cleared in eventFlags.
                        if (!slowMotion && flashTimer > 0 && (flashTimer -= frameStep) <= 0) {
                            eventFlags = (eventFlags |= 0x80) & ~1;
                        }
                        // Shake decays by 200 per 4096 of frameStep and is clamped at 0. For
                        // example, a step of 2048 removes 100.
                        if (shakeAmount > 0 && (shakeAmount -= 200 * frameStep >> 12) < 0) {
                            shakeAmount = 0;
                        }
                        // Objective checks; type 8 is kept in thousandths, type 5 may need a unit conversion
                        byte world = stateBytes[1];
                        byte stage = stateBytes[2];
                        // Each objective reads the counter named by its type. Type 8 is divided by
                        // 1000. Type 5 is scaled by 1609/1000 when metricUnits is off, so 10
                        // becomes 16.
                        int firstValue = counters[objectives[world][stage][0]];
                        if (objectives[world][stage][0] == 8) {
                            firstValue /= 1000;
                        }
                        if (objectives[world][stage][0] == 5 && !metricUnits) {
                            firstValue = firstValue * 1609 / 1000;
                        }
                        // Type 6 is an upper limit and counts only once the race has ended. Every
                        // other type is a lower limit that counts as soon as it is reached.
                        // objectiveDone stays at 1 once set.
                        if (objectives[world][stage][0] != 6) {
                            if (firstValue >= objectives[world][stage][2] && objectiveDone[0] == -1) {
                                objectiveDone[0] = 1;
                            }
                        } else if (firstValue <= objectives[world][stage][2] && raceFinished && objectiveDone[0] == -1) {
                            objectiveDone[0] = 1;
                        }
                        int secondValue = counters[objectives[world][stage][1]];
                        if (objectives[world][stage][1] == 8) {
                            secondValue /= 1000;
                        }
                        if (objectives[world][stage][1] == 5 && !metricUnits) {
                            secondValue = secondValue * 1609 / 1000;
                        }
                        if (objectives[world][stage][1] != 6) {
                            if (secondValue >= objectives[world][stage][3] && objectiveDone[1] == -1) {
                                objectiveDone[1] = 1;
                            }
                        } else if (secondValue <= objectives[world][stage][3] && raceFinished && objectiveDone[1] == -1) {
                            objectiveDone[1] = 1;
                        }
                        // Race time, player and camera target are all updated before anything is
                        // drawn, so the frame shows the state after this step.
                        updateRaceTime(frameStep);
                        updatePlayer(frameStep);
                        updateCameraTarget();
                        // After the finish, all three gauge views snap to gaugeValue. Otherwise
                        // gaugeCurrent follows gaugeValue, and gaugeShown catches up a frame later
                        // when no recovery or slow motion is running.
                        if (raceFinished) {
                            gaugeCurrent = gaugeValue;
                            gaugeShown = gaugeValue;
                            gaugeTrail = gaugeValue;
                        } else if (!slowMotion && Hero.recoverTime <= 0) {
                            if (gaugeCurrent != gaugeValue) {
                                gaugeCurrent = gaugeValue;
                            } else {
                                gaugeShown = gaugeCurrent;
                            }
                            // Without a recovery time, the trail drains faster as frames pass. It
                            // drops by 10 times the frames since Hero.recoverFrame, so 3 frames
                            // remove 30, and it snaps to gaugeCurrent once it no longer lies above
                            // it.
                            if (gaugeTrail > gaugeCurrent) {
                                int elapsed = frameCounter - Hero.recoverFrame;
                                gaugeTrail -= elapsed * 10;
                            } else {
                                Hero.recoverFrame = -1;
                                gaugeTrail = gaugeCurrent;
                            }
                        } else {
                            gaugeCurrent = gaugeValue;
                            // In slow motion the shown value closes the gap in proportion to the
                            // step over the time left. For example, a gap of 1000, a step of 100
                            // and 2000 left add 50. It never passes gaugeCurrent.
                            if (slowMotion) {
                                int gap;
                                if ((gap = gaugeCurrent - gaugeShown) > 0) {
                                    gaugeShown += frameStep * gap / slowMotionTimer;
                                }
                                if (gaugeShown > gaugeCurrent) {
                                    gaugeShown = gaugeCurrent;
                                }
                            } else {
                                gaugeShown = gaugeCurrent;
                            }
                            // During recovery the trail drains so it would meet gaugeCurrent when
                            // recoverTime ends. For example, a gap of 800, recoverTime 4096 and a
                            // step of 512 remove 100.
                            if (Hero.recoverTime > 0) {
                                int gap;
                                if ((gap = gaugeTrail - gaugeCurrent) > 0) {
                                    int rate = (gap << 12) / Hero.recoverTime;
                                    gaugeTrail -= rate * frameStep >> 12;
                                }
                                if (gaugeTrail < gaugeCurrent) {
                                    gaugeTrail = gaugeCurrent;
                                }
                            } else if (gaugeTrail > gaugeCurrent) {
                                int elapsed = frameCounter - Hero.recoverFrame;
                                gaugeTrail -= elapsed * 10;
                            } else {
                                Hero.recoverFrame = -1;
                                gaugeTrail = gaugeCurrent;
                            }
                        }
                        renderWorld();
                        renderHud();
                        // Touch buttons for pause, steering and the two actions are added only
                        // while the race is not won. pressedButton selects the highlighted frames.
                        if (!raceWon) {
                            addButton(2, 18, 0, 10, 10, 60, 30, 9, 6, 0, 0, 10, 10);
                            drawSpriteAlt(sprites[46], 3, 5, 10, 0, pressedButton == 9);
                            addButton(2, 7, 0, 10, 105, 55, 60, -1, 3, 0, 0, 10, 10);
                            addButton(2, 8, 0, 340, 105, 60, 60, -1, 4, 0, 0, 10, 10);
                            addButton(2, 9, 0, 340, 190, 80, 80, 17, 53, 0, 0, 10, 10);
                            drawSprite(sprites[46], 16, 350, 190, 0, pressedButton == 17);
                            addButton(2, 10, 0, 0, 190, 80, 80, 21, 56, 0, 0, 10, 10);
                            drawSprite(sprites[46], 20, 5, 190, 0, pressedButton == 21);
                        }
                        // Each axis moves to target + (current - target) × blend / 6144. For
                        // example, a distance of 400 with target 280 and blend 3072 gives 340. At
                        // blend 0 it equals the target.
                        if (cameraBlend > 0) {
                            if ((cameraBlend -= frameStep) < 0) {
                                cameraBlend = 0;
                            }
                            int distanceTarget;
                            cameraDistance = (distanceTarget = cameraDistances[player.cameraMode]) + (cameraDistance - distanceTarget) * cameraBlend / 6144;
                            int heightTarget;
                            cameraHeight = (heightTarget = cameraHeights[player.cameraMode]) + (cameraHeight - heightTarget) * cameraBlend / 6144;
                            int pitchTarget;
                            cameraPitch = (pitchTarget = cameraPitches[player.cameraMode]) + (cameraPitch - pitchTarget) * cameraBlend / 6144;
                        }
                        if (raceFinished) {
                            resetQueues();
                            raceWon = false;
                            // Win tests per mode: mode 4 needs rank 0; mode 1 needs collected ≥
                            // goals[0]; mode 0 needs rank ≤ 2; modes 3, 2 and 5 need rank < 3;
                            // mode 6 needs fewer than 6 crashes; mode 7 needs targetsHit ≥
                            // goals[2].
                            if (gameMode == 4) {
                                raceWon = rank == 0;
                            } else if (gameMode == 1) {
                                raceWon = collected >= goals[0];
                            } else if (gameMode == 0) {
                                raceWon = rank <= 2;
                            } else if (gameMode == 3) {
                                // Bonus seconds are added to raceTime as thousands and then
                                // cleared, so they count once.
                                raceTime = (int) (raceTime + bonusSeconds * 1000L);
                                bonusSeconds = 0L;
                                raceWon = rank < 3;
                            } else if (gameMode == 2) {
                                raceWon = rank < 3;
                            } else if (gameMode == 5) {
                                raceWon = rank < 3;
                            } else if (gameMode == 6) {
                                raceWon = crashCount < 6;
                            } else if (gameMode == 7) {
                                raceWon = targetsHit >= goals[2];
                            }
                            drawRaceOverlay();
                            if (raceWon) {
                                // The medal is the rank by default. Mode 1 grades collected
                                // against goals[2], [1] and [0], mode 7 grades targetsHit against
                                // goals[0], [1] and [2], and mode 6 gives 0 for fewer than 2
                                // crashes, 1 for 2 or 3, and 2 otherwise.
                                int medal = rank;
                                if (gameMode == 1) {
                                    if (collected >= goals[2]) {
                                        medal = 0;
                                    } else if (collected >= goals[1]) {
                                        medal = 1;
                                    } else if (collected >= goals[0]) {
                                        medal = 2;
                                    }
                                } else if (gameMode == 7) {
                                    if (targetsHit >= goals[0]) {
                                        medal = 0;
                                    } else if (targetsHit >= goals[1]) {
                                        medal = 1;
                                    } else if (targetsHit >= goals[2]) {
                                        medal = 2;
                                    }
                                } else if (gameMode == 6 && (medal = crashCount < 2 ? 0 : crashCount < 4 ? 1 : 2) > 2) {
                                    medal = 2;
                                }
                                // Frame 10 + (2 - medal) is drawn for every win. Frame medal + 90
                                // is drawn only in modes 4, 2, 3, 7, 1 and 6.
                                hudLayer.paintFrame(graphics, 10 + (2 - medal), 200, 123, 0);
                                if (gameMode == 4 || gameMode == 2 || gameMode == 3 || gameMode == 7 || gameMode == 1 || gameMode == 6) {
                                    hudLayer.paintFrame(graphics, medal + 90, 200, 198, 0);
                                }
                                if ((keysHeld[6] < 0 || keysHeld[15] < 0) && !Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(8, 0, 1);
                                }
                            }
                            if (raceWon) {
                                uiSprites[0].setPalette(0);
                                drawTextId(64, 0, 200, 50, 3);
                                // Two sprites slide in from the left and right edges at 15 pixels
                                // per frame, counted from the first winning frame.
                                if (winAnimStart < 0) {
                                    winAnimStart = frameCounter;
                                }
                                sprites[41].paintFrame(graphics, 8, (frameCounter - winAnimStart) * 15, 100, 0);
                                sprites[41].paintFrame(graphics, 10, 400 - (frameCounter - winAnimStart) * 15, 100, 0);
                            }
                            // The result music starts on the first result frame, while finishTimer
                            // is still 0.
                            if (finishTimer == 0L && musicEnabled) {
                                Lib.playSound(raceWon ? 1 : 2, 0, 1);
                            }
                            if (finishTimer > 1000L) {
                                if (raceWon) {
                                    drawHint();
                                    if (frameCounter % 16 < 8) {
                                        uiSprites[0].setPalette(0);
                                        drawParagraphString(Lib.getString(101), 2, 200, 160, 17);
                                    }
                                    // Results are stored once per race (resultsSaved), and never
                                    // for a quick race.
                                    if (!quickRace && !resultsSaved) {
                                        byte recordWorld = stateBytes[1];
                                        byte recordStage = stateBytes[2];
                                        // Modes 2 and 1 keep the higher value, time or collected
                                        // count. All other modes keep the lower time. -1 always
                                        // counts as empty.
                                        if (gameMode != 0 && gameMode != 3 && gameMode != 5 && gameMode != 7 && gameMode != 4) {
                                            if (gameMode == 2) {
                                                if (records[recordWorld][recordStage] == -1 || raceTime > records[recordWorld][recordStage]) {
                                                    records[recordWorld][recordStage] = raceTime;
                                                }
                                            } else if (gameMode == 1 && (records[recordWorld][recordStage] == -1 || collected > records[recordWorld][recordStage])) {
                                                records[recordWorld][recordStage] = collected;
                                            }
                                        } else if (records[recordWorld][recordStage] == -1 || raceTime < records[recordWorld][recordStage]) {
                                            records[recordWorld][recordStage] = raceTime;
                                        }
                                        // Mode 4 adds the doubled reward for stateBytes[3] to the
                                        // score and to rewardLog. Modes 1 and 7 turn their grade
                                        // into rank before it is stored as a medal.
                                        if (gameMode == 4) {
                                            score += Levels.rewards[stateBytes[3]] << 1;
                                            rewardLog[9][1] = Levels.rewards[stateBytes[3]] << 1;
                                        } else if (gameMode == 1) {
                                            if (collected >= goals[2]) {
                                                rank = 0;
                                            } else if (collected >= goals[1]) {
                                                rank = 1;
                                            } else if (collected >= goals[0]) {
                                                rank = 2;
                                            }
                                        } else if (gameMode == 0) {
                                            if (rank < 3) {}
                                        } else if (gameMode == 7) {
                                            if (targetsHit >= goals[0]) {
                                                rank = 0;
                                            } else if (targetsHit >= goals[1]) {
                                                rank = 1;
                                            } else if (targetsHit >= goals[2]) {
                                                rank = 2;
                                            }
                                        }
                                        stats[16] = score;
                                        // The first win on a stage raises stagesCleared and
                                        // records the rank. Later wins only replace it with a
                                        // lower rank.
                                        if (medals[recordWorld][recordStage] == -1) {
                                            stagesCleared++;
                                            medals[recordWorld][recordStage] = (byte) rank;
                                        } else if (medals[recordWorld][recordStage] > (byte) rank) {
                                            medals[recordWorld][recordStage] = (byte) rank;
                                        }
                                        if (highScore > 99999999) {
                                            highScore = 99999999;
                                        }
                                        // Progress and state are saved before resultsSaved is set,
                                        // and the frame then sleeps for one second.
                                        saveProgress();
                                        saveState();
                                        resultsSaved = true;
                                        Thread.sleep(1000L);
                                    }
                                    // The win screen stays until key 15 or 6 is pressed. The
                                    // result music is then stopped and the race is left through
                                    // 47.
                                    if (keyStates[15] >= 0 && keyStates[6] >= 0) {
                                        break;
                                    }
                                    if (Lib.currentSound[0] == 1) {
                                        Lib.stopSound(0);
                                    }
                                    winAnimStart = -1;
                                    setState(47);
                                    break;
                                }
                                // A lost race goes to the retry screen (51) once finishTimer has
                                // passed 1000.
                                setState(51);
                                break;
                            }
                            // finishTimer grows only until the branch above takes over, so 1000 is
                            // the delay before the prompt or the retry screen appears.
                            finishTimer += (long) frameStep;
                        }
                        stateInit = false;
                        if ((frameCounter & 7) == 0) {}
                        break;
                    }
                case 54:
                    // Crash: half of the cash is lost unless the handicap applies
                    updateCrash();
                    renderWorld();
                    renderHud();
                    // When the crash timer runs out, the cars are reset, along with the rivals for
                    // variants 0, 1 and 5 outside modes 2 and 3. The crash count rises and the
                    // respawn screen leads back to the race. A respawnTimer of 819 lasts 5 frames
                    // at a step of 204.
                    if ((crashTimer -= frameStep) <= 0) {
                        keyStates[15] = 0;
                        combo = 0;
                        Hero.resetAll();
                        if ((gameVariant == 1 || gameVariant == 0 || gameVariant == 5) && gameMode != 2 && gameMode != 3) {
                            Hero.resetRivals();
                        }
                        crashCar.active = false;
                        crashActive = false;
                        crashCount++;
                        respawnTimer = 819;
                        transitionTo(57, 53);
                        // With stateBytes[4] equal to 2, applyHandicap runs instead of the score
                        // loss. Otherwise half the score is lost, rounded down in the loss, so 301
                        // loses 150 and keeps 151.
                        if (stateBytes[4] == 2) {
                            applyHandicap();
                            break;
                        }
                        int lost = score / 2;
                        score -= lost;
                        stats[14] -= lost;
                        stats[15]++;
                    }
                    break;
                case 56:
                    {
                        // Race intro and countdown
                        if (introStep >= 3) {
                            introTimer += frameStep;
                        }
                        // The world keeps updating during the intro while the player's speed is
                        // held at 200 and the boost timer stays at 0 until step 19.
                        Hero.updateAll(frameStep);
                        int frame = -1;
                        int sound = -1;
                        startBoostTimer = 0;
                        player.speed = 200;
                        switch (introStep) {
                            case 0:
                                startBoostTimer = 0;
                                introStep++;
                                revLevel = 1024;
                                break;
                            case 1:
                                if (!sfxEnabled && musicEnabled) {
                                    Lib.stopSound(0);
                                }
                                introStep++;
                                break;
                            case 2:
                                introStep++;
                                introTimer = 0;
                                break;
                            case 3:
                                {
                                    cameraDistance = 280;
                                    int progress;
                                    if ((progress = (introTimer << 12) / 6144) > 4096) {
                                        progress = 4096;
                                    }
                                    int remaining;
                                    int eased = (remaining = 4096 - progress) * remaining >> 12;
                                    if ((cameraDistance += eased * 800 >> 12) < 280) {
                                        cameraDistance = 280;
                                    }
                                    if (player.cameraMode != -1) {
                                        player.cameraMode = 0;
                                    }
                                    // When the zoom ends, handicap option 3 is applied.
                                    if (introTimer > 6144) {
                                        if (stateBytes[4] == 3) {
                                            applyHandicap();
                                        }
                                        introTimer = 0;
                                        introStep++;
                                    }
                                    break;
                                }
                            // The gauge fills by half the step per frame until gaugeFillTimer
                            // reaches 3276. introTimer is held at 0 while filling, so the 2867
                            // wait starts after the fill.
                            case 4:
                                cameraDistance = 280;
                                if (gaugeFillTimer < 3276) {
                                    if (gaugeCurrent < gaugeShown) {
                                        introTimer = 0;
                                        if ((gaugeCurrent += frameStep >> 1) > gaugeShown) {
                                            gaugeCurrent = gaugeShown;
                                        }
                                        gaugeTrail = gaugeCurrent;
                                    }
                                    gaugeFillTimer += frameStep >> 1;
                                    break;
                                }
                                if (introTimer > 2867) {
                                    introTimer = 0;
                                    // Modes 2, 3, 1 and 7 jump to step 15, so they show only the
                                    // last countdown frame. The other modes show frames 10 and 11
                                    // first.
                                    if (gameMode != 2 && gameMode != 3 && gameMode != 1 && gameMode != 7) {
                                        introStep++;
                                    } else {
                                        introStep = 15;
                                    }
                                }
                                break;
                            case 5:
                                introStep++;
                                break;
                            case 6:
                                // Each countdown frame (10, 11, 12) plays sound 10 once and stays
                                // for 2867 units. The double increment here moves straight to step
                                // 8.
                                if (!introSoundPlayed) {
                                    sound = 10;
                                    introSoundPlayed = true;
                                }
                                cameraDistance = 280;
                                frame = 10;
                                if (introTimer > 2867) {
                                    introTimer = 0;
                                    introStep++;
                                    introSoundPlayed = false;
                                    frame = 10;
                                    introStep++;
                                }
                                break;
                            case 7:
                                frame = 10;
                                introStep++;
                                break;
                            case 8:
                                frame = 10;
                                introStep++;
                                break;
                            case 9:
                                introStep++;
                                break;
                            case 10:
                                cameraDistance = 280;
                                if (!introSoundPlayed) {
                                    sound = 10;
                                    introSoundPlayed = true;
                                }
                                frame = 11;
                                if (introTimer > 2867) {
                                    introTimer = 0;
                                    introStep++;
                                    introSoundPlayed = false;
                                    frame = 11;
                                    introStep++;
                                }
                                break;
                            case 11:
                                frame = 11;
                                introStep++;
                                break;
                            case 12:
                                frame = 11;
                                introStep++;
                                break;
                            case 13:
                                introStep++;
                                break;
                            case 14:
                                if (player.cameraMode != -1) {
                                    player.cameraMode = 1;
                                }
                                if (!introSoundPlayed) {
                                    sound = 10;
                                    introSoundPlayed = true;
                                }
                                frame = 12;
                                if (introTimer > 2867) {
                                    introSoundPlayed = false;
                                    introTimer = 0;
                                    introStep++;
                                    frame = -1;
                                }
                                break;
                            case 15:
                                frame = 12;
                                introStep++;
                                break;
                            case 16:
                                frame = 12;
                                introStep++;
                                break;
                            case 17:
                                introStep++;
                                break;
                            case 18:
                                // The final step plays sound 11 once and waits 2867 before the
                                // start.
                                if (!introSoundPlayed) {
                                    sound = 11;
                                    introSoundPlayed = true;
                                }
                                if (introTimer > 2867) {
                                    introSoundPlayed = false;
                                    introTimer = 0;
                                    introStep++;
                                    frame = -1;
                                }
                                break;
                            case 19:
                                {
                                    // At the start, modes 4, 0 and 5 set the player's driveState
                                    // to 0. The boost timer starts at 3000, and eventFlags gets
                                    // bit 0x40000.
                                    if (gameMode == 4 || gameMode == 0 || gameMode == 5) {
                                        player.driveState = 0;
                                    }
                                    startBoostTimer = 3000;
                                    // A well-timed rev at the start triggers the boost animation
                                    int revOver;
                                    // The boost animation triggers when revLevel exceeds revTarget
                                    // by more than a third and at most two thirds of revTarget.
                                    // For example, with revTarget 1200 the window is 400 to 800,
                                    // so a revLevel of 1700 qualifies.
                                    if ((revOver = revLevel - revTarget) > revTarget / 3 && revOver <= (revTarget << 1) / 3) {
                                        player.cameraMode = 7;
                                        player.setAnimation(7);
                                    }
                                    frame = -1;
                                    setState(53);
                                    eventFlags |= 0x40000;
                                    introStep++;
                                    break;
                                }
                            default:
                                break;
                        }
                        if (gameMode == 2 || gameMode == 3 || gameMode == 1 || gameMode == 7) {
                            updateRaceTime(frameStep);
                        }
                        renderWorld();
                        renderHud();
                        if (!raceWon) {
                            addButton(2, 18, 0, 10, 10, 60, 30, 9, 6, 0, 0, 10, 10);
                            drawSpriteAlt(sprites[46], 3, 5, 10, 0, pressedButton == 9);
                        }
                        drawRaceOverlay();
                        // The countdown frame is hidden while cameraMode is -1.
                        if (frame != -1 && player.cameraMode != -1) {
                            hudLayer.paintFrame(graphics, frame, 200, 120, 0);
                        }
                        // Channel 0 is stopped before each countdown sound so the new sound always
                        // starts.
                        if (sound != -1) {
                            Lib.stopSound(0);
                            if (sfxEnabled && !Lib.isPlaying(0)) {
                                Lib.playSound(sound, 0, 1);
                            }
                        }
                        // With no accelerate key (15, 11, 6 or 3), revLevel eases down toward
                        // 1024. With one held it eases up toward 1792, by min(3 × step, 4096)/4096
                        // of the gap. For example, from 1024 with a step of 200, it gains 600 ×
                        // 768 >> 12 = 112.
                        if (keyStates[15] <= 0 && keyStates[11] <= 0 && keyStates[6] <= 0 && keyStates[3] <= 0) {
                            revLevel += Math.min(Math.max(frameStep * 3, 0), 4096) * (1024 - revLevel) >> 12;
                            break;
                        }
                        // When any of these keys reads exactly 1, effect 18 is spawned.
                        if (keyStates[15] == 1 || keyStates[11] == 1 || keyStates[6] == 1 || keyStates[3] == 1) {
                            Hero.spawnEffect(18, 4096, false, 10);
                        }
                        player.rev(frameStep);
                        revLevel += Math.min(Math.max(frameStep * 3, 0), 4096) * (1792 - revLevel) >> 12;
                        break;
                    }
                case 57:
                    // Respawn after a crash
                    graphics.setColor(0);
                    drawViewport(0, 0, 400, 240);
                    graphics.fillRect(0, 0, 240, 400);
                    // Once the timer drops below 0, the player is placed back, moved past any
                    // segment whose flag bits equal 0x8000, and cleared of crash, spin, damage and
                    // effects.
                    if ((respawnTimer -= frameStep) < 0) {
                        player.place(player.lap, player.segment, player.lane, 0);
                        while ((trackSegments[player.segment] & 0xf000) == 32768) {
                            player.advance(1024);
                        }
                        respawnSpeed = player.speed;
                        player.crashed = false;
                        player.spinning = false;
                        player.damage = 0;
                        Hero.recoverTime = 0;
                        Hero.lastObstacle = -1;
                        Hero.resetEffects();
                        // Outside modes 2, 3 and 7, an active chase car is placed at offset 5120
                        // from the player with its motion cleared.
                        if (gameMode != 2 && gameMode != 3 && gameMode != 7 && chaseCar.active) {
                            chaseCar.place(player.lap, player.segment, player.lane, 5120);
                            chaseCar.driveState = 0;
                            chaseCar.speed = 0;
                            chaseCar.acceleration = 0;
                            chaseCar.resetMotion();
                        }
                        // In mode 4, a crash on the first lap adds 30 to extraTime and triggers
                        // event 15.
                        if (gameMode == 4 && player.lap < 2) {
                            extraTime += 30;
                            triggerEvent(15);
                        }
                        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                            rivalCar.active = false;
                        }
                        cameraZoom = 16384;
                        clearKeyStates();
                        if (tutorialMode) {
                            if (!Lib.isPlaying(0) && musicEnabled) {
                                Lib.playSound(3, 0, 1);
                            }
                            setState(58);
                            break;
                        }
                        advanceState();
                    }
                    break;
                case 58:
                    {
                        // Tutorial: alternates between dialog pages and timed driving steps
                        if (tutorialStep < 8 || firstFrame || tutorialStep == 11 || tutorialStep == 25) {
                            cameraDistance = 280;
                        }
                        if (firstFrame || interrupted) {
                            tutorialStepStart = true;
                        }
                        // Dialog pages draw once, then wait for key 15, 18 or 6. Timed steps run
                        // updateTutorialPlay against the wall clock. A retry page (11, 17, 25, 29,
                        // 33) steps back to its drive step, and meeting the goal in time skips the
                        // retry page by adding 2.
                        switch (tutorialStep) {
                            case 0:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    drawDialog(124, true);
                                    tutorialStepStart = false;
                                }
                                renderHud();
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepStart = true;
                                break;
                            case 1:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    drawDialog(125, true);
                                    tutorialStepStart = false;
                                }
                                renderHud();
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                break;
                            case 2:
                                updateTutorialPlay();
                                if (System.currentTimeMillis() - tutorialStepTime > 8000L) {
                                    tutorialStep++;
                                    tutorialStepStart = true;
                                }
                                break;
                            case 3:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    drawDialog(126, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                break;
                            case 4:
                                updateTutorialPlay();
                                if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                                    tutorialStep++;
                                    tutorialStepStart = true;
                                }
                                break;
                            case 5:
                                tutorialStep++;
                                tutorialStepStart = true;
                                break;
                            case 6:
                                tutorialStep++;
                                tutorialStepStart = true;
                                break;
                            case 7:
                                tutorialStep++;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                break;
                            case 8:
                                updateTutorialPlay();
                                if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                                    tutorialStep++;
                                }
                                break;
                            case 9:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(132, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 10:
                                updateTutorialPlay();
                                // For example, if driveState reaches 0 within 5 seconds, the
                                // tutorial jumps to page 12. Otherwise, after 5 seconds, page 11
                                // explains and sends the player back to step 10.
                                if (player.driveState == 0 && System.currentTimeMillis() - tutorialStepTime < 5000L) {
                                    tutorialStep += 2;
                                    break;
                                }
                                if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                                    tutorialStep++;
                                }
                                break;
                            case 11:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    drawDialog(133, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep--;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 12:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(134, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 13:
                                updateTutorialPlay();
                                if (System.currentTimeMillis() - tutorialStepTime > 7000L) {
                                    tutorialStep++;
                                }
                                break;
                            case 14:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(135, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 15:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(136, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 16:
                                updateTutorialPlay();
                                // The goal is met when counters[8] reaches 5000 within 8 seconds.
                                if (counters[8] >= 5000 && System.currentTimeMillis() - tutorialStepTime < 8000L) {
                                    tutorialStep += 2;
                                    break;
                                }
                                if (System.currentTimeMillis() - tutorialStepTime > 8000L) {
                                    tutorialStep++;
                                }
                                break;
                            case 17:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(146, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep--;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 18:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(137, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 19:
                                tutorialStep++;
                                break;
                            case 20:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                }
                                tutorialStep++;
                                break;
                            case 21:
                                updateTutorialPlay();
                                if (System.currentTimeMillis() - tutorialStepTime > 7000L) {
                                    tutorialStep++;
                                }
                                break;
                            case 22:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(140, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 23:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    drawDialog(141, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 24:
                                updateTutorialPlay();
                                // A confirm press within 5 seconds skips ahead by 2 and restarts
                                // the clock. Without one, the retry page follows after 5 seconds.
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0
                                        || System.currentTimeMillis() - tutorialStepTime >= 5000L) {
                                    if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                                        tutorialStep++;
                                    }
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep += 2;
                                tutorialStepTime = System.currentTimeMillis();
                                break;
                            case 25:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    drawDialog(147, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep--;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 26:
                                updateTutorialPlay();
                                if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                                    tutorialStep++;
                                }
                                break;
                            case 27:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(142, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 28:
                                updateTutorialPlay();
                                // The goal is met when gaugeValue reaches 4096 within 6 seconds.
                                if (gaugeValue == 4096 && System.currentTimeMillis() - tutorialStepTime < 6000L) {
                                    tutorialStep += 2;
                                    break;
                                }
                                if (System.currentTimeMillis() - tutorialStepTime > 6000L) {
                                    tutorialStep++;
                                }
                                break;
                            case 29:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(142, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep--;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 30:
                                tutorialStep++;
                                tutorialStepStart = true;
                                break;
                            case 31:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(143, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 32:
                                updateTutorialPlay();
                                // A confirm press within 6 seconds skips the retry page. After 6
                                // seconds, step 33 follows.
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0
                                        || System.currentTimeMillis() - tutorialStepTime >= 6000L) {
                                    if (System.currentTimeMillis() - tutorialStepTime > 6000L) {
                                        tutorialStep++;
                                    }
                                    break;
                                }
                                tutorialStep += 2;
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 33:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(143, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep--;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 34:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(144, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                resumeTutorial();
                                break;
                            case 35:
                                updateTutorialPlay();
                                // The step ends once the recovery time has run out.
                                if (Hero.recoverTime <= 0) {
                                    tutorialStep++;
                                    tutorialStepStart = true;
                                }
                                break;
                            case 36:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(145, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                // The final pages mark the race as finished so the exit screen
                                // (47) treats the tutorial as completed. Page 36 returns to the
                                // stage list through the exit screen.
                                raceFinished = true;
                                returnToList = true;
                                transitionTo(47, 28);
                                resumeTutorial();
                                break;
                            case 37:
                                if (tutorialStepStart) {
                                    renderWorld();
                                    renderHud();
                                    drawDialog(148, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!Lib.isPlaying(0) && sfxEnabled) {
                                    Lib.playSound(21, 0, 1);
                                }
                                raceFinished = true;
                                setState(47);
                                resumeTutorial();
                                break;
                            default:
                                break;
                        }
                        // The pause button is always shown. The steering and action buttons are
                        // added only on frames where a page is about to draw.
                        addButton(2, 18, 0, 10, 10, 60, 30, 9, 6, 0, 0, 10, 10);
                        drawSpriteAlt(sprites[46], 3, 5, 10, 0, pressedButton == 9);
                        if (tutorialStepStart) {
                            addButton(2, 7, 0, 10, 105, 55, 60, -1, 3, 0, 0, 10, 10);
                            addButton(2, 8, 0, 340, 105, 60, 60, -1, 4, 0, 0, 10, 10);
                            addButton(2, 9, 0, 320, 190, 80, 80, 17, 53, 0, 0, 10, 10);
                            drawSprite(sprites[46], 16, 350, 190, 0, pressedButton == 17);
                            addButton(2, 10, 0, 0, 190, 80, 80, 21, 56, 0, 0, 10, 10);
                            drawSprite(sprites[46], 20, 5, 190, 0, pressedButton == 21);
                        }
                        break;
                    }
                case 59:
                    updateTutorialMenu();
                    break;
                case 60:
                    updateResumeScreen();
                    break;
                case 61:
                    if (showSelectionMenu(1)) {
                        if (cursorPos[1] == 1) {
                            tutorialMode = true;
                            introSeen = true;
                            setState(41);
                            break;
                        }
                        introSeen = true;
                        saveState();
                        hasPlayed = true;
                        setState(27);
                    }
                    break;
                case 62:
                    updateConfirmScreen();
                    break;
                case 63:
                    applyVariable(1);
                    if (firstFrame || stateInit) {
                        drawViewport(0, 0, 400, 240);
                        drawScreen(false);
                        sprites[27].paintFrame(graphics, 53, 0, 0, 0);
                        uiSprites[1].setPalette(1);
                        drawTextId(126, 1, 7, 10, 6);
                        drawListFrame(0, 33, 400, 187, 0);
                        uiSprites[1].setPalette(0);
                        drawTextId(206, 1, 200, 120, 3);
                        stateInit = false;
                    }
                    if (menuNeedsRepaint) {
                        drawViewport(0, 0, 400, 240);
                        graphics.setColor(0);
                        uiSprites[2].setPalette(0);
                        menuNeedsRepaint = false;
                    }
                    showInfoPair(null, Lib.getString(1));
                    if (dirtyFlags[1]) {
                        menuNeedsRepaint = true;
                    }
                    if (keyStates[18] < 0) {
                        if (sfxEnabled && !Lib.isPlaying(0)) {
                            Lib.playSound(8, 0, 1);
                        }
                        setState(18);
                    }
                    break;
                default:
                    break;
            }
            tickCount++;
            // A debug overlay with Lib.debugText is drawn over the main menu or pause menu when
            // both Lib.showDebug and cheatEnabled are set.
            if (Lib.showDebug && (state == 18 || state == 49) && cheatEnabled) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 133, 20);
                graphics.setColor(255, 255, 255);
                graphics.setColor(0, 0, 0);
                graphics.drawString(Lib.debugText, 3, 0, 0);
            }
        } catch (Throwable error) {
            // The caught Throwable is passed to rethrowUnchecked, and its result is thrown.
            throw rethrowUnchecked(error);
        }
    }
}
