/*
 * A final MIDP Canvas that also implements Runnable, so one object can be shown on the display and
 * can also serve as a thread body. All of its state lives in static fields, so every instance and
 * every thread that touches the class share one copy. The tables and constants get values where
 * they are declared. Every other field starts at the Java default of 0, false or null until
 * something assigns it.
 */
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Being final, the class cannot be subclassed. Because its fields are static rather than
 * per-instance, a second GameCanvas created alongside the first would read and overwrite the same
 * values instead of getting its own.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Points at defaultItems or altItems, chosen again on every updateMainMenu call from hasPlayed, or at pageTitleIds after prepareMenu;
	 * the array is shared, not copied.
	 *
	 * Text ids of the menu entry labels; its length is also the cursor range given to
	 * processKey.
	 */
	private static int[] menuLabelIds;
	/**
	 * Neither this array nor altItems is final, so any code in the class can replace the
	 * reference or change an element. Every reader then sees the change, since the arrays are
	 * shared statics.
	 *
	 * Main menu label text ids used until hasPlayed is set; altItems is used after that.
	 *
	 * altItems differs only in its first entry (131
	 * instead of 123); the other five labels are shared.
	 */
	private static int[] defaultItems = {123, 124, 125, 130, 147, 126};
	/**
	 * Has the same length, six, as defaultItems and differs from it only at index 0 (131 here, 123
	 * there). Picking one array or the other for the same index therefore changes only the first
	 * entry, and any index from 0 to 5 is valid in both.
	 */
	private static int[] altItems = {131, 124, 125, 130, 147, 126};
	private static int[] optionLabels = {9, 10, 11, 127, 128, 203};
	private static int[] pageTitleIds = {135, 207, 208, 126, 127, 209, 210};
	/**
	 * In the options screen each element is the text id of a row label, and the array length is
	 * the cursor range.
	 */
	private static int[] menuTextIds = {9, 10, 11};
	private static int[] helpPageIds = {268, 269, 270, 271, 272, 273, 274, 275, 277, 279, 281, 283, 285, 287, 289};
	private static int[] tipPageIds = {268, 269, 270, 271, 272, 273, 274, 275, 277, 279, 281, 283, 285, 287, 289};
	/**
	 * A Java two-dimensional array is an array of separately allocated row arrays, so rows may
	 * differ in length or be null. Code that walks this table, or the other multi-level tables
	 * below, must check each row's own length.
	 */
	private static int[][] menuTree = {
		{18, 0, 0, 1, 3, 2, 5, 6, 7, 8},       // 0  main menu: items 123/131, 124, 125, 130, 147, 126; [6] = RSK
		{41, 0, 0},                            // 1  career start / continue (race dispatcher)
		{29, 0, 0, 11, 13, 10},                // 2  cars: [0] '0' upgrades, [1] go (from 28), [2] confirm (from 18)
		{27, 0, 0, 4},                         // 3  world select
		{28, 0, 0, 9, 14},                     // 4  stage list: [0] navigate (race path), [1] rival profile
		{59, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1},    // 5  quick race: one child per game mode, all to 41
		{25, 0, 0},                            // 6  statistics (drawStatsScreen)
		{20, 0, 0},                            // 7  options
		{19, 0, 0},                            // 8  quit prompt (text 6)
		{42, 0, 0, 2},                         // 9  pre-race entry: replaced by the car select
		{24, 0, 0, -1, 11, 13},                // 10 garage hub (drawGarageHub): cars = back, upgrades, race
		{31, 0, 0, 12, -1},                    // 11 upgrades: [0] parts; [1] is never reachable
		{32, 0, 0},                            // 12 parts / paint
		{43, 0, 0},                            // 13 pre-race story, then the race
		{62, 0, 0}                             // 14 rival profile
	};
	private static int[] carStats;
	private static byte[][] iconMap = {
			{0, 1, 2, 3, 4},
		{1, 2, 3, 4, 5},
		{2, 3, 4, 5, 0},
		{3, 4, 5, 0, 1},
		{4, 5, 0, 1, 2},
		{5, 0, 1, 2, 3},
		{0, 1, 2, 3, 4}
	};
	private static int[][] dayIcons = {
			{276, 5}, {278, 6}, {280, 7}, {282, 8}, {284, 9}, {286, 10}, {288, 11}, {290, 12}
	};
	private static int[][] statTypes = {
			{0, 151}, {0, 152}, {0, 153}, {0, 154}, {0, 155}, {0, 156}, {0, 157}, {0, 158}, {0, 159}
	};
	/**
	 * Four goal values per game mode; case 45 copies them into goals[0..3] when a challenge race
	 * starts.
	 */
	private static int[][] modeThresholds = {
			{0, 0, 0, 0},
		{5, 10, 15, 120},
		{30000, 60000, 90000, 120000},
		{60000, 90000, 120000, 0},
		{0, 0, 0, 0},
		{30000, 0, 0, 0},
		{0, 0, 0, 0},
		{15, 10, 5, 120000}
	};
	private static int selectedCar;
	/**
	 * Indexed by world and stage, taken from raceSelection[1] and raceSelection[2]. Each entry holds two
	 * counter indexes in [0] and [1] and their targets in [2] and [3], and the race screen checks
	 * them on every frame.
	 */
	private static int[][][] objectives = {
		{{5, 6, 100, 3}, {6, 7, 3, 1}, {7, 8, 1, 5}, {8, 5, 5, 100}, {5, 6, 100, 3}},
		{{6, 7, 3, 1}, {7, 8, 1, 5}, {8, 5, 5, 100}, {5, 6, 100, 3}, {6, 7, 3, 1}},
		{{7, 8, 1, 5}, {8, 5, 5, 100}, {5, 6, 100, 3}, {6, 7, 3, 1}, {7, 8, 1, 5}},
		{{8, 5, 5, 100}, {5, 6, 100, 3}, {6, 7, 3, 1}, {7, 8, 1, 5}, {8, 5, 5, 100}},
		{{5, 6, 100, 3}, {6, 7, 3, 1}, {7, 8, 1, 5}, {8, 5, 5, 100}, {5, 6, 100, 3}},
		{{6, 7, 3, 1}, {7, 8, 1, 5}, {8, 5, 5, 100}, {5, 6, 100, 3}, {6, 7, 3, 1}},
		{{7, 8, 1, 5}, {8, 5, 5, 100}, {5, 6, 100, 3}, {6, 7, 3, 1}, {7, 8, 1, 5}}
	};
	private static int[][] worldInfo = {
			{0, 0, 0, 523, 4},
		{1, 0, 0, 524, 5},
		{2, 0, 0, 525, 4},
		{3, 0, 0, 526, 5},
		{4, 0, 0, 527, 4},
		{5, 0, 0, 528, 5},
		{6, 0, 0, 529, 4}
	};
	/**
	 * trackCount, carInfo and carModelCount are finals initialized where they are declared. The
	 * rows and elements inside carInfo can still be written, because final fixes only the reference.
	 */
	static final int trackCount = 7;
	/**
	 * resetState reads column 5 of each row into flagArray, so there must be at least
	 * flagArray.length rows.
	 *
	 * Per-car table: [0] data offset in "/6", [2] sprite id, [3] name text id, [5] starting flagArray value, [6] price in coins.
	 */
	static final int[][] carInfo = {
			{0, 0, 9, 336, 0, 2, 0},
		{1, 0, 10, 337, 0, 1, 5000},
		{2, 0, 11, 338, 0, 0, 10000},
		{3, 0, 12, 339, 0, 0, 15000},
		{4, 0, 13, 340, 0, 0, 20000},
		{5, 0, 14, 341, 0, 0, 25000},
		{6, 0, 15, 342, 0, 0, 30000},
		{7, 0, 16, 343, 0, 0, 35000},
		{8, 0, 17, 344, 0, 0, 40000},
		{9, 0, 18, 345, 0, 0, 45000},
		{10, 0, 19, 346, 0, 0, 50000}
	};
	/**
	 * Number of chosenOptions and achievedFlags rows that are saved and loaded.
	 *
	 * Bounds every per-entry array allocated in step 3 and the per-entry loops of steps 4, 16 and
	 * 21.
	 */
	static final int carModelCount = 11;
	private static int[][] cellTable;
	private static byte[][] stageCars = {
			{0, 0, 0, 0, 0},
		{2, 2, 2, 2, 2},
		{4, 4, 4, 4, 4},
		{6, 6, 6, 6, 6},
		{6, 6, 6, 6, 6},
		{7, 7, 7, 7, 7},
		{8, 8, 8, 8, 8}
	};
	/**
	 * Colour table; the entry selected by raceSelection[1] fills the whole background before anything
	 * else is drawn.
	 */
	private static int[] worldBackgroundColors = {0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000};
	/**
	 * True while the purchase prompt is open: drawPartsScreen and drawCarSelect show showConfirmPopup instead of their list, and drawSoftKeyButtons draws
	 * no corner buttons.
	 */
	private static boolean purchasePromptOpen;
	/**
	 * Choice in the two-button popup: 1 or 2. Confirm returns it and left or right swaps it with 3
	 * - popupChoice.
	 */
	private static int popupChoice;
	private static boolean newUnlock;
	/**
	 * A Graphics handed to Canvas.paint is valid only during that call, while one obtained from
	 * Image.getGraphics stays usable for as long as its image exists. Which kind is stored in this
	 * package-visible field decides how long it may be drawn with.
	 *
	 * Target of every draw helper here; it must be set before any of them runs, since they
	 * dereference it directly.
	 *
	 * Every drawing method dereferences this, so it must be non-null before drawOverlay,
	 * drawLoadingScreen or drawSpeedReadout runs.
	 *
	 * Current drawing target. Case 46 points it at bufferGraphics and keeps the previous target in
	 * screenGraphics.
	 */
	static Graphics graphics;
	/**
	 * If these long fields hold millisecond counts, keeping them as long matters. An int
	 * millisecond count passes Integer.MAX_VALUE (2147483647) after about 24.8 days and wraps
	 * negative, which would make elapsed-time differences go wrong.
	 */
	private static long lastFrameTime;
	/**
	 * Java bytes are signed, so a stored 200 reads back as -56 (200 - 256). Code that treats bytes
	 * in this array or the other byte arrays as 0 to 255 has to mask them with & 0xFF.
	 *
	 * Indexed by key code; every check in this code treats a negative entry as a pressed key.
	 *
	 * Indexed by key id. A negative entry counts as a press this frame. Here 19 is back, 15/18/6
	 * confirm, and 11/12, 3/9, 13/14 and 5/7 move.
	 *
	 * Key state array read by index; a negative entry is what triggers each key branch below.
	 *
	 * A negative entry counts as a pressed key everywhere in the shown code, so checks are written
	 * as keyStates[k] < 0.
	 *
	 * Key state by key index; every test in this code treats a negative value as pressed.
	 *
	 * Per-key input indexed by key number. The screens treat a negative entry as a press on this
	 * frame, and clearKeyStates is called on switches where a press must not carry over into the
	 * next screen.
	 *
	 * A negative entry counts as a pressed key in the script checks below.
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
	/**
	 * This and the other flags are plain statics, not volatile. Under the Java memory model, a
	 * write made on one thread, such as the one executing run, is only guaranteed to be seen by
	 * another thread after both synchronize on a shared lock.
	 */
	static boolean running;
	private static long frameStart;
	private static boolean isPaused;
	/**
	 * Stays 0 until assigned. Integer division by this value or by frameDelta before then throws
	 * ArithmeticException, and sizes computed from it come out as 0.
	 *
	 * Drives the HUD blink mask: drawOverlay turns frameCounter % 6 into a single bit from 1 to
	 * 32.
	 */
	static int frameCounter;
	/**
	 * Length of the last frame. raceTime adds it directly, and frameStep is derived from it by
	 * scaling 1000 to 4096.
	 */
	static int frameDelta;
	private static long lastTickTime;
	static long elapsedTime;
	/**
	 * Screens 49 to 52 always force the full HUD layout; 50, 51 and 60 change what drawLoadingScreen
	 * prints; 53, 54, 55 and 57 allow the full-meter flash.
	 *
	 * Screen id. Shared helpers such as drawMenuFrame and drawSoftKeyButtons branch on it, so a new screen
	 * id must be checked against those branches.
	 *
	 * Selects the branch of updateScreen. previousState tells a screen where it was entered from
	 * (47 in case 14, 40 in case 22). nextState is the screen a loading screen hands over to, and
	 * resumeState is where case 48 returns after a pause.
	 */
	static int state;
	/**
	 * Holds the screen id that the last enterState switched away from; reenterPrevious returns to
	 * it.
	 */
	private static int previousState;
	/**
	 * Screen id queued by requestState and entered later by reenterPending.
	 */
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
	 * True on the first frame of a state. Screens use it to reset their highlight and to draw
	 * static artwork only once.
	 *
	 * Read together with stateInit so that cursors are reset only on the first entry to a screen
	 * and not on every redraw.
	 */
	private static boolean firstFrame;
	private static boolean shown;
	/**
	 * Subtracted from each popup timer every time drawPopups runs.
	 *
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
	private static boolean raceMusicStarted;
	private static boolean redrawNeeded;
	/**
	 * Set from dirtyFlags[1] after the options rows run and handled at the top of the following
	 * frame.
	 */
	private static boolean refreshMenu;
	private static Graphics screenGraphics;
	/**
	 * The 240x400 picture the screens draw into; it keeps what was drawn from one frame to the
	 * next, and paint copies it to the display.
	 */
	private static Image screenImage;
	/**
	 * Offset added to text id 0 when the base text block is fetched after the splash.
	 */
	private static int textBank;
	/**
	 * Added to 42 to pick the hudLayer frame for the lap panel background.
	 */
	private static int languageIndex;
	/**
	 * Sum of frameStep during the splash. The phases switch at 12288, 24576, 36864 and 49152,
	 * which are 3, 6, 9 and 12 times 4096.
	 */
	private static int splashTime;
	private static Image splashImage;
	private static Image logoImage;
	/**
	 * SpriteSheet, Car and MenuButton are not imported. With no package declaration, they resolve to
	 * types in the same, unnamed package as this class.
	 */
	private static SpriteSheet backgroundSprite;
	private static SpriteSheet titleSprite;
	private static SpriteSheet[] worldSprites;
	private static byte[] textData;
	private static boolean promoPending;
	/**
	 * Cursor index for each of ten menu slots; processKey keeps it within 0..count-1 for the slot
	 * it handles.
	 *
	 * Per-slot cursor positions; drawStageList reads the slot before menuDepth as the row, so
	 * menuDepth must be at least 1 there.
	 *
	 * Slots 1 to 3 hold the three row selections in drawQuickRaceSetup. drawCarSelect uses slot menuDepth
	 * for the entry and menuDepth + 1 for its variant.
	 *
	 * Cursor position per slot, indexed by menuDepth; drawMenuBackground also reads the two slots before
	 * the active one.
	 *
	 * Selected row for each menu level. During the race confirm flow, cursorPos[0] holds the
	 * pending action (2, 5 or 6) and cursorPos[1] holds the yes/no row.
	 *
	 * Index 0 holds the current selection and index 1 the selection seen on the previous frame.
	 */
	private static int[] cursorPos;
	private static boolean helpClosed;
	private static boolean playSelectSound;
	/**
	 * Per-slot redraw flag, raised whenever processKey moves a cursor and cleared by
	 * showSelectionMenu once it has redrawn.
	 *
	 * One flag per menu depth. Setting it makes the screen at that depth repaint its static part
	 * on the next frame.
	 *
	 * Per-slot flag that forces the results panel to redraw; drawUpgradesPanel clears it only on screen
	 * 31.
	 *
	 * Per-slot redraw request; a screen clears its own flag once it has repainted.
	 *
	 * Redraw flags that pair with cursorPos by level. A screen draws that level's content while
	 * its flag is set and then clears it.
	 *
	 * Index 0 forces the menu body to be redrawn; index 1 is set when an options row is confirmed.
	 */
	private static boolean[] dirtyFlags;
	/**
	 * Stack of menuTree node indices for back navigation; menuDepth is its depth and the next
	 * free entry.
	 */
	private static int[] menuHistory;
	private static int menuDepth;
	/**
	 * Row of menuTree whose screen is showing; 0 is the root that clearSelections returns to.
	 */
	private static int menuNode;
	/**
	 * Six entries; resetProfile sets entry 4 to -1 and all others to 0.
	 *
	 * Six bytes persisted together. On load, element 1 becomes currentStage; loadCar calls
	 * applyPowerUp for the player's car when element 4 is zero.
	 *
	 * Element 1 is compared with 6 while quickRace is false; when quickRace is true,
	 * trackIndex is compared with 6 instead. A match replaces some layout values that loadLevel
	 * reads.
	 *
	 * Element 0 is the car index used by all screens here. Elements 1 and 2 index objectives in
	 * buildOptionLabels.
	 *
	 * Small selection record. [0] indexes carInfo. [1] and [2] are the world and stage used for
	 * objectives, records and medals. [3] indexes Levels.rewards. [4] picks the applyPowerUp effect and when it
	 * runs (2 after a crash, 3 after the intro zoom). [5] cycles through 0, 1, 2 with every race
	 * start.
	 */
	static byte[] raceSelection;
	/**
	 * Chooses the HUD variant; the code here handles values 0 to 7, with 1, 2, 3, 6 and 7 sharing
	 * one flag set and the rest another.
	 *
	 * Race rule set, from 0 to 7. Each value chooses its own end condition, timer, win test, medal
	 * rule and record rule in case 53.
	 */
	static int gameMode;
	/**
	 * Per-mode target values: indices 0 to 2 are the three tier values shown beside frames 90 to
	 * 92, and 3 and 4 feed the countdowns of modes 1, 2, 5 and 7.
	 *
	 * Per-race thresholds whose meaning depends on gameMode. goals[4] is a running tally in modes
	 * 2 and 5.
	 */
	private static int[] goals;
	private static boolean raceWon;
	/**
	 * While true, the mode-specific tier, timer and target block is skipped for the frame.
	 */
	static boolean raceFinished;
	/**
	 * Indexed by the statIndex and countIndex passed to addReward; slot 13 also receives the
	 * doubled partner payout.
	 */
	static int[] stats;
	private static String creditsText;
	private static String versionText;
	private static int creditsPos;
	private static int creditsLine;
	private static int creditsScroll;
	private static int creditsRow;
	private static boolean quickRace;
	private static int trackIndex;
	private static int[] categoryNameIds;
	private static int[] categoryIcons;
	private static byte[] optionCounts;
	private static int[][] optionNameIds;
	private static byte[][] optionParams;
	/**
	 * Indexed [category][option][0..4]; computeWeights sums 8 categories and 5 entries from it.
	 *
	 * Element 0 is the price and elements 1 to 4 are signed stat
	 * offsets in -15..15. Option 0 is never written, so it stays all zero.
	 *
	 * The price is in thousands of coins, so a stored 3 costs 3000.
	 */
	private static byte[][][] costTable;
	/**
	 * Per-stat percentages that computeWeights multiplies into its sums before dividing by 100.
	 */
	private static byte[] statPercents;
	private static int[] installedWeights;
	private static int[] previewWeights;
	/**
	 * Indexed [car][category]. Category 0 holds the colour index, which is also used as the frame
	 * of the car icon sprite.
	 */
	private static byte[][] chosenOptions;
	/**
	 * Working copy of eight option bytes shown by the results screen; entries are restored from
	 * chosenOptions around the cursor when scrolling.
	 */
	private static byte[] previewOptions;
	/**
	 * Eight masks per entry. After step 4, every slot has bit 0 set, and slot 0 has one bit set
	 * for each palette color.
	 */
	private static int[][] colorMasks;
	private static int[][] paintColors;
	private static byte[] extraSpriteIds;
	/**
	 * Values in short arrays are limited to -32768 to 32767. Storing a larger int needs a cast and
	 * wraps, for example 40000 becomes -25536 (40000 - 65536). Indices held this way can therefore
	 * address at most 32768 entries.
	 */
	private static short[][] statTable;
	private static byte itemCount;
	/**
	 * Index of the first menu item in the visible window; it moves by one when the cursor leaves
	 * the window.
	 */
	private static int scrollOffset;
	/**
	 * Number of menu items drawn at once, capped at 6 in updateMainMenu.
	 */
	private static int visibleItemCount;
	private static boolean yesSelected;
	private static boolean noSelected;
	/**
	 * Yes/no focus step kept in 0..2: 0 is neither, 1 lights "no" on a cancel dialog, 2 lights
	 * "yes" on a confirm dialog.
	 */
	private static byte choiceIndex;
	private static int[] menuItems;
	/**
	 * Selects frame 87 instead of 86 for the icon drawn after the three-digit counter.
	 */
	private static boolean metricUnits;
	/**
	 * Turns channel 0 to full volume in applyVolume; set once a version-1 record is decoded or a sound choice is made, and never cleared.
	 */
	private static boolean settingsChosen;
	static boolean sfxEnabled;
	static boolean musicEnabled;
	private static int playerLevel;
	private static int winAnimStart;
	private static int lapCount;
	private static int stagesCleared;
	private static int[] progressCounts;
	/**
	 * Rows of 5 bytes, stored at offset 7 + row * 5. resetState also walks records and
	 * objectiveTicks with these row lengths, so all three arrays must have the same shape.
	 *
	 * Best rank per world and stage, -1 until the stage is first won. A lower rank replaces a
	 * higher one.
	 */
	private static byte[][] medals;
	/**
	 * Each [k][l] cell holds a pair of bytes; resetState sets both bytes to -1.
	 */
	private static byte[][][] objectiveTicks;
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
	private static int coins;
	private static int coinsSpent;
	/**
	 * Read as a percentage: scaled to the meter fill height, and at exactly 100 it enables the
	 * flashing full-meter frames.
	 */
	private static int rating;
	/**
	 * Printed as the digit-grouped number when eventFlags bit 0x40 is set.
	 */
	static int score;
	/**
	 * Capped at 4096 in addReward and onEvent.
	 *
	 * Scaled by 70/4096 to set the clip width for the frame 19 bar.
	 */
	static int gaugeValue;
	static int boostRate;
	/**
	 * Set to 16384 when onEvent accepts a new message.
	 *
	 * Any positive value sets eventFlags bit 0x1 outside modes 2, 3 and 7.
	 */
	private static int messageTimer;
	/**
	 * Text id passed to SoundPlayer.textBytes for the message shown while slowMotion is set.
	 */
	private static int messageTextId;
	private static int distanceBonus;
	private static long finishTimer;
	/**
	 * Bit field: 1 for a new message, 4 for a reward outside modes 2, 3 and 7 and outside the
	 * tutorial, 0x40 for a non-combo reward, 0x80 when a live message is replaced, and 0x80000 for
	 * any reward.
	 *
	 * HUD visibility bits; drawOverlay only ORs bits in and clears only 0x200, so bits set in one
	 * frame remain set on later frames.
	 */
	static int eventFlags;
	/**
	 * Three views of gaugeValue. gaugeCurrent follows it, gaugeShown is the value drawn and eases
	 * upward in slow motion, and gaugeTrail stays above after a loss and drains down to
	 * gaugeCurrent.
	 */
	private static int gaugeCurrent;
	private static int gaugeShown;
	/**
	 * Scaled by 70/4096 to set the clip width for the frame 18 bar and the marker position.
	 */
	private static int gaugeTrail;
	/**
	 * Written by updateEngineRev: 1024 plus the speed's progress through the current gear, then eased from revTarget while
	 * the player's speed changes.
	 *
	 * Engine rev on the start line. The easing in case 56 keeps it between 1024 and 1792.
	 * revTarget sets the window that triggers the start boost.
	 */
	private static int engineRev;
	private static int previousRank;
	private static int revTarget;
	static boolean isWaiting;
	static SpriteSheet[] sprites;
	/**
	 * One shared 57600-int array, also published as SpriteSheet.pixelBuffer; buildSprite reads it back as
	 * rows of width pixels, so a rendered frame's width times height must not exceed its length.
	 */
	private static int[] pixelScratch;
	/**
	 * For each built sprite, one x,y byte pair per scale step, giving the draw offset of that
	 * scaled copy.
	 */
	private static byte[][] scaledOffsets;
	/**
	 * For each built sprite, its scaled copies in ascending size; drawScaledSprite chooses among them.
	 *
	 * Both scaledImages and scaledOffsets are sized to the enemy count plus 11: slots 0 to 10 come first,
	 * and enemy record n uses slot n + 11.
	 */
	private static Image[][] scaledImages;
	/**
	 * Wraps back to 0 after a single increment, so only slot 0 of the popup arrays is ever used.
	 */
	private static int popupSlot;
	private static int[] popupIds;
	private static int[] popupTimes;
	private static boolean[] messageSticky;
	/**
	 * Points gathered during a drift. They are paid out against rewardAmounts when driftTimer
	 * runs out.
	 */
	static int driftPoints;
	private static int driftTimer;
	private static int driftCombo;
	static int respawnTimer;
	static SpriteSheet[] uiSprites;
	/**
	 * Sheet whose frames 54 to 63 and 76 to 85 are indexed by digit value and 90 to 92 by tier.
	 */
	static SpriteSheet hudLayer;
	private static int collected;
	/**
	 * Counts down in frameStep units. While it runs and the race is not over, slowMotion is true
	 * and the race step is cut to a third.
	 */
	private static int slowMotionTimer;
	/**
	 * When crashActive is false, selects the message layout instead of the HUD.
	 */
	private static boolean slowMotion;
	private static short[] charMap;
	private static short[][] fontMetricsTable;
	private static byte[] tipText;
	private static String[] objectiveLabels;
	private static SpriteSheet menuBackground;
	/**
	 * Current loader step. loadMenuStep adds one after every case except 39, so numbers with no case,
	 * such as 2, 7 or 11, pass in one call and do nothing.
	 *
	 * Current step of loadRaceStep. It is incremented after every step except the last, and step 14
	 * repeats itself by decrementing it first.
	 */
	private static int loadProgress;
	/**
	 * Position of the per-entry loops in steps 4, 16 and 21. It is reset in step 3, in step 14 and
	 * when step 16 or step 21 finishes.
	 *
	 * Cursor used by step 14 to scan spriteLoaded; it is reset to 0 before and after that scan.
	 */
	private static int loadEntry;
	/**
	 * Projection factor: a point at depth z gets scale (focalLength << 12) / z, so 4096 means one world
	 * unit per pixel.
	 */
	static int focalLength;
	/**
	 * Negated to give the starting height of the first slice.
	 */
	private static int cameraHeight;
	static int boostCameraLag;
	/**
	 * Heading the first slice starts from; each later slice adds the segmentDeltaAngle of the
	 * segment it enters.
	 */
	private static int cameraHeading;
	/**
	 * Reference pitch subtracted from every segmentAngle, so pitches are relative to this value.
	 */
	private static int baseAngle;
	private static int cameraSegment;
	/**
	 * Negated to give the starting depth of the first slice.
	 */
	static int cameraOffset;
	/**
	 * Negated to give the starting lateral position of the first slice; it also biases where
	 * over-wide road slices are shifted.
	 */
	private static int cameraLateralPos;
	private static int cameraSpeedX;
	private static int cameraSpeedY;
	static int headingTotal;
	static int pitchTotal;
	/**
	 * Counts down from 6144 while cameraHeight, focalLength and cameraPitch ease toward the
	 * per-cameraMode targets in cameraHeightTargets, focalLengthTargets and cameraPitchTargets.
	 */
	static int cameraEaseTimer;
	/**
	 * Screen row where a point at world height 100 lands, whatever its depth.
	 */
	static int horizonRow;
	private static int currentStage;
	private static int lastSelection;
	private static int[] layoutParams;
	/**
	 * Scratch copy of the 64x16 source image. It exists only between steps 5 and 8.
	 */
	private static int[] pixelBuffer;
	private static Image roadTextureSource;
	/**
	 * Frame 1 is tiled across the top as background; frame 0 is the horizon strip drawn in two
	 * copies.
	 */
	private static SpriteSheet horizonSheet;
	private static int horizonBaseX;
	private static int horizonX;
	/**
	 * Horizontal scroll position of the horizon strip; one copy is drawn from this x and another
	 * 400 pixels to its left.
	 */
	private static int horizonScroll;
	private static int horizonBaseY;
	/**
	 * Top screen row of the horizon strip; the clip reaches 65 rows above it.
	 */
	private static int horizonTop;
	private static int horizonDivX;
	/**
	 * Moves the centre of the speed lines down and shortens them as it grows.
	 */
	private static int cameraPitch;
	private static int colorPrimary;
	private static int colorSecondary;
	private static int farGroundColor;
	private static int fogColor;
	/**
	 * Depth at which fog starts; fog grows linearly to a weight of 256 at depth 6144.
	 */
	private static int fogStart;
	private static int shapeCount;
	/**
	 * The 70 two-pixel-high strips built in step 7, one for each width from 22 to 574 in steps of 8.
	 *
	 * Road texture strips, chosen by (projected width - 22) >> 3, i.e. one image per 8 pixels of
	 * road width.
	 */
	private static Image[] roadStrips;
	private static int groundColorEven;
	private static int groundColorOdd;
	/**
	 * Half the road width in world units: the left road edge is posX - roadHalfWidth and the full width
	 * is roadHalfWidth << 1.
	 */
	static int roadHalfWidth;
	static int goalX;
	private static int bgColor;
	private static int clearColor;
	private static int speedLineColorLeft;
	private static int speedLineColor;
	/**
	 * Number of lanes a road width is divided into when lanes are cut away.
	 */
	static byte roadLaneCount;
	/**
	 * Width of one lane in pixels inside each texture image, used to crop cut lanes from the
	 * strip.
	 */
	private static short[] stripLaneWidths;
	static int pavedLaneMask;
	static int laneWidth;
	static int firstLaneX;
	static int roadEdgeMargin;
	/**
	 * segmentCount holds the number of track segments, and every per-segment array has this length.
	 *
	 * Number of segments in the track; segment indices wrap to 0 when they reach it.
	 */
	static int segmentCount;
	/**
	 * Heading change added when the walk enters a segment.
	 */
	static int[] segmentDeltaAngle;
	/**
	 * Absolute pitch of each segment, used relative to baseAngle.
	 */
	static int[] segmentAngle;
	/**
	 * Bits 2-3 hold the number of lanes cut from the left side, bits 4-5 the number cut from the
	 * right.
	 */
	static byte[] segmentFlags;
	static int opponentSlots;
	static boolean modeAllowsRival;
	static int setBitCount;
	private static int horizonDiv;
	/**
	 * Number of drawing commands in each vector shape of shapeCommands.
	 */
	private static byte[] shapeCommandCounts;
	/**
	 * Vector shapes as lists of commands; element 0 of each command selects colour (0), rectangle
	 * (1), triangle (2) or line (3).
	 */
	private static short[][][] shapeCommands;
	static short[][] shapeSpans;
	private static int entityCount;
	/**
	 * Lateral reach of each side entity in world units, scaled per slice to find its outer edge.
	 */
	private static int[] sideEntityReach;
	/**
	 * Two colours per side entity, picked by segment parity.
	 */
	private static int[][] entityColors;
	/**
	 * Bit 1 puts the entity on the left of the road, bit 2 on the right.
	 */
	private static byte[] entityFlags;
	static short[][] objectSprites;
	static short[][] objectHitSprites;
	/**
	 * Height offset added to a scaled sprite, indexed by object kind.
	 */
	static int[] objectHeights;
	static int[] objectWidths;
	private static int placedObjectCount;
	/**
	 * Object kind of each placed decoration; drawScaledSprite draws image slot kind + 11.
	 */
	static byte[] placedObjectKinds;
	/**
	 * Lateral offset of each sprite decoration from its slice.
	 */
	static short[] placedObjectX;
	/**
	 * Per-segment decoration code: top four bits give the type, bit 0x800 mirrors, the low 11 bits
	 * index the shape.
	 *
	 * Flag word per track segment. A respawn moves the player past any segment whose top four bits
	 * (mask 0xf000) equal 0x8000.
	 */
	static short[] segmentDecor;
	/**
	 * Per-segment style: the top two bits choose wall (0x80), side entity (0x40) or overhead
	 * structure (0xC0); bit 0x20 ends a run; the low bits give wall sides or entity index.
	 */
	static byte[] segmentStyle;
	/**
	 * Segment index of each slice, so the layer pass can read that segment's decoration and style.
	 *
	 * Element 0 is the row that insertSortedActor measures row offsets from.
	 */
	static int[] drawSegmentIndex;
	/**
	 * Per-edge lateral world position, depth and height, written by the projection loop and reused
	 * by the stripe and vector passes.
	 */
	static int[] segmentX;
	static int[] segmentZ;
	static int[] segmentY;
	/**
	 * Per-slice direction vector as computed from heading and pitch.
	 */
	static int[] segmentDirX;
	static int[] segmentDirZ;
	static int[] segmentDirY;
	/**
	 * Per-edge projection scale; 0 means the edge was not projected because it lies nearer than
	 * depth 500.
	 */
	private static int[] projectScale;
	/**
	 * Per-row clip saved by the road pass: bottom row, left x and width of the area scenery may
	 * use.
	 */
	private static int[] clipBottom;
	private static int[] clipLeft;
	private static int[] clipWidth;
	/**
	 * Number of actors queued for each slice in sortedActors; reset to 0 at the start of every
	 * frame.
	 *
	 * Number of filled entries in each sortedActors row, indexed by row offset.
	 */
	private static short[] sortedActorCounts;
	private static Car[][] sortedActors;
	/**
	 * Number of actors in each shadowActors list, whose shadows are drawn before the actors.
	 *
	 * Number of filled entries in each shadowActors row.
	 */
	private static short[] actorListLens;
	private static Car[][] shadowActors;
	/**
	 * Lowest screen row not yet covered by nearer road; later rows and the horizon fill stop at
	 * it.
	 */
	private static int screenBottom;
	/**
	 * Per-edge projected screen x, even-rounded screen y and width; a width of 0 marks an edge not
	 * projected.
	 */
	static int[] projectX;
	private static int[] projectBottomY;
	static int[] projectWidth;
	private static int sideSpread;
	private static int buildingFrontShade;
	private static int buildingLeftShade;
	private static int buildingRightTint;
	private static int buildingCount;
	private static int[] buildingColors;
	private static short[] decorWidth;
	private static short[] decorHeight;
	private static int structureColorEven;
	private static int paletteColor2;
	private static int structureColorOdd;
	private static int paletteColor4;
	private static int structureColor;
	private static int wallSpread;
	private static int wallRise;
	private static int wallHeight;
	private static int wallColorEven;
	private static int wallColorOdd;
	private static int[] cameraHeightTargets;
	private static int[] focalLengthTargets;
	private static int[] cameraPitchTargets;
	private static int rivalSpriteSlot;
	private static int playerSpriteSlot;
	/**
	 * The player's car (kind 0); the camera, the HUD and the race rules follow it.
	 */
	static Car player;
	static Car trafficCar;
	static boolean aiEnabled;
	static int cameraZ;
	static Car pitCar;
	static int pitTimer;
	static Car partnerCar;
	static Car raceRival;
	static Car markerCar;
	private static Car variantMarkerCar;
	static Car[] pickupCars;
	/**
	 * The opponents that Car moves and ranks: the rival of the race, when it has one.
	 */
	static Car[] opponents;
	/**
	 * Mode 6 writes its computed tier back into this field.
	 */
	static int rank;
	/**
	 * Compared against goals[3] * 1000 and the other limits, and printed through formatTime.
	 */
	static int raceTime;
	private static int textCursor;
	private static int textLength;
	private static String inputText;
	/**
	 * Counts down by one on each frame that inputText is drawn, so it acts as a display duration
	 * in frames.
	 */
	private static int inputCaret;
	/**
	 * Multiplied by 1000 and added to raceTime for the mode 3 timer.
	 */
	static long bonusSeconds;
	/**
	 * Race statistics indexed by objective type. They are zeroed on every race start and restart.
	 */
	static int[] counters;
	private static boolean challengeWon;
	/**
	 * Compared with goals[1] and goals[2] to pick the mode 7 tier.
	 */
	static int targetsHit;
	private static int introTimer;
	/**
	 * Above 4, the meter shows even when player.aiPhase is -1.
	 */
	private static int introStep;
	private static boolean introSoundPlayed;
	private static int gaugeFillTimer;
	private static int startBoostTimer;
	static boolean crashActive;
	/**
	 * drawOverlay subtracts this from 14336; results below 2048 mean the letterbox bars are still
	 * sliding in.
	 */
	private static int crashTimer;
	private static int extraTime;
	/**
	 * Caps the lap digit and selects the total-laps frame 54 + totalLaps.
	 */
	static int totalLaps;
	/**
	 * When set, the race ends as soon as slowMotionTimer has run out.
	 */
	private static boolean slowMotionFinish;
	/**
	 * Five speed lines, each with an angle in element 0 and a length adjustment in element 1.
	 */
	private static int[][] speedLines;
	/**
	 * One tenth of the lateral drift over the first three slices; shifts the outer end of the
	 * speed lines.
	 */
	private static int speedLineShift;
	/**
	 * Counts consecutive updates with key 16 held; reset to 0 when any other key in 1..19 is down.
	 */
	private static int cheatKeyCount;
	private static boolean cheatEnabled;
	/**
	 * Cycles 0..9, one step per key 2 press while the cheat is on.
	 */
	private static int cheatTrack;
	/**
	 * Bit 3 switches the full-meter flash every 8 ticks; bit 4 adds 0 or 16 to engineRev.
	 */
	static int tickCount;
	static boolean onPeak;
	private static boolean hideCursor;
	private static int[] iconIndex = {24, 25, 26, 27, 28, 29};
	private static int trafficSpawnTimer;
	private static boolean justPurchased;
	private static boolean inMenu;
	private static boolean tutorialAsked;
	static boolean tutorialMode;
	/**
	 * Indexes the scripted tutorial in case 58. tutorialStepStart asks the current page to draw
	 * once, and tutorialStepTime is the wall-clock start of a timed driving step.
	 */
	static int tutorialStep;
	private static boolean tutorialStepStart;
	private static long tutorialStepTime;
	private static boolean hasPlayed;
	/**
	 * 0 selects the fixed result message; otherwise the count is shown, and in mode 6 it sets the
	 * tier.
	 */
	private static int crashCount;
	/**
	 * Keeps the last result message built by drawOverlay.
	 */
	private static String messageText;
	private static boolean dirtyFlag;
	private static int[] dialogLines;
	/**
	 * Flat list of six ints (three x,y pairs) per clipped triangle; triangleCount says how many
	 * entries are in use.
	 */
	private static int[] triangleBuffer;
	private static int triangleCount;
	/**
	 * Scroll position of the text in drawScrollingText; it is negative while the text re-enters from
	 * below.
	 */
	private static int scrollPos;
	/**
	 * Counts drawScrollingText calls before scrolling starts, giving a short pause.
	 */
	private static int scrollPause;
	/**
	 * Number of lines produced by the most recent wrapText call.
	 */
	private static int lineCount;
	private static boolean cameFromMainMenu;
	/**
	 * final fixes only the array reference. Its elements can still be overwritten by this class
	 * or, since the field is package-visible, by any class in the same package.
	 *
	 * Cash amount for each reward index. drawPopups shows the amount for the stored popup id.
	 *
	 * Payout levels for a drift, scanned in order. The first entry not below driftPoints, or the
	 * last entry, sets the level that is paid.
	 */
	static final int[] rewardAmounts = {50, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600, 650, 700, 750, 800};
	private static int prevRating;
	private static int partnerCallCount;
	private static int keyReleased;
	static int lastKey;
	/**
	 * initCharMap writes each element's position into charMap at that element's value, so every
	 * value must be below the length of charMap.
	 */
	private static int[] keyOrder = {
			32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
		48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63,
		64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79,
		80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95,
		96, 123, 124, 125, 126, 164, 1025,
		1040, 1041, 1042, 1043, 1044, 1045, 1046, 1047, 1048, 1049, 1050, 1051, 1052, 1053, 1054, 1055,
		1056, 1057, 1058, 1059, 1060, 1061, 1062, 1063, 1064, 1065, 1066, 1067, 1068, 1069, 1070, 1071,
		8364
	};
	/**
	 * The only public field in the class, so code in any package can read or change it. Every
	 * other field is private or package-visible.
	 */
	public static int gameVariant;
	/**
	 * Flags for which of the 47 sprite slots step 14 must load. They are set in steps 1, 11, 12 and
	 * 13 and dropped in step 27.
	 */
	private static boolean[] spriteLoaded;
	private static int moveStart;
	/**
	 * Frames left in the effect started by startShake; zero or below means no effect is active.
	 */
	private static int fxTimer;
	private static int fxX;
	private static int fxY;
	private static int fxSign;
	private static int fxRate;
	/**
	 * Offsets currently applied to graphics through translate; moveCamera keeps them in step with
	 * it.
	 *
	 * Horizontal and vertical screen shift subtracted from screen-space positions.
	 */
	static int screenShiftX;
	private static int screenShiftY;
	/**
	 * Index 0 is never filled; only axes 1 to 4 are summed.
	 */
	private static int[] maxOffsetSums;
	private static int[][] buttonAreas;
	private static boolean keyMode;
	private static boolean tapPending;
	/**
	 * Horizontal shift of the preview sprite. drawCarSelect moves it 20 toward zero on each call and
	 * only accepts variant input and draws the bottom panel once it reaches 0.
	 */
	private static int slideOffset;
	private static String leftSoftLabel;
	private static String rightSoftLabel;
	/**
	 * Once set, most text, sprite and swatch drawing is skipped on later calls. The slide
	 * animation, the top-right tap and the child switch in drawCarSelect clear it again.
	 */
	private static boolean screenDrawn;
	private static boolean hasPendingUnlock;
	/**
	 * One entry per grid item: -1 means no badge, 0 means a badge is pending, and a positive value
	 * is the x position of the blinking badge.
	 */
	private static int[] newMarkers;
	private static int currentItem;
	private static boolean forceRedraw;
	private static boolean colorPickerOpen;
	/**
	 * Cycles within -2..5: decrementing below -2 wraps to 5 and incrementing above 5 wraps to -2.
	 */
	private static int blinkPhase;
	/**
	 * Horizontal slide offset set to plus or minus 50 on a scroll key and eased back to zero by 15
	 * per updateUpgradesMenu call.
	 */
	private static int carouselOffset;
	private static boolean cursorMoved;
	private static boolean challengeMode;
	static int stallTimer;
	private static int challengeGameMode;
	private static int challengeTrack;
	private static boolean carSelectDirty;
	/**
	 * Horizontal slide of the item row; updateMainMenu moves it 15 toward zero per frame, e.g. 40,
	 * 25, 10, then 0 instead of -5.
	 */
	private static int scrollX0;
	/**
	 * Vertical slide, eased toward zero by 7 per frame in the same way as scrollX0.
	 */
	private static int slideY;
	private static int styleRowSlide;
	private static int creditsPalette;
	static int wheelPhase;
	/**
	 * findLevel compares against indices 1 to 29, and index 29 is also the cap for frameIndex.
	 */
	private static int[] levelThresholds = {
			0, 100, 200, 300, 400, 500, 600, 700, 800, 900,
		1000, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900,
		2000, 2100, 2200, 2300, 2400, 2500, 2600, 2700, 2800, 2900
	};
	private static int[][] costs = {
			{0, 100, 200, 300, 400},
		{500, 600, 700, 800, 900},
		{1000, 1100, 1200, 1300, 1400},
		{1500, 1600, 1700, 1800, 1900},
		{2000, 2100, 2200, 2300, 2400},
		{2500, 2600, 2700, 2800, 2900},
		{3000, 3100, 3200, 3300, 3400}
	};
	private static int[][] scoreTable = {
			{100, 50, 25}, {100, 50, 25}, {100, 50, 25}, {100, 50, 25},
		{100, 50, 25}, {100, 50, 25}, {100, 50, 25}, {100, 50, 25}
	};
	private static int[][] energyTable = {
			{1000, 500, 250}, {1000, 500, 250}, {1000, 500, 250}, {1000, 500, 250},
		{1000, 500, 250}, {1000, 500, 250}, {1000, 500, 250}, {1000, 500, 250}
	};
	private static int[][] bonusTable = {
			{100, 1000}, {200, 2000}, {300, 3000}, {400, 4000}, {500, 5000}, {600, 6000}, {700, 7000}
	};
	private static int[] unitCosts = {0, 0, 1, 1, 2, 2, 3, 5, 6, 6, 6};
	/**
	 * resetState clears this array and then sets [0][0] to 1.
	 *
	 * Column 0 of a row at or below zero marks that row as unavailable. In drawQuickRaceSetup the first
	 * row equal to zero also ends the range used for the pick.
	 *
	 * Per-item unlock data; updateWorldSelect treats a zero in column 0 as locked and then hides the
	 * select button and preview.
	 *
	 * For each row, one state per stage. A nonzero entry at index 0 makes the row eligible for a
	 * random quick race, and the map checkpoints screen marks the current stage with 2.
	 */
	private static byte[][] availability;
	/**
	 * Per-entry state as drawCarSelect reads it. 0 shows a cost line, 1 shows a price and opens the
	 * purchase prompt, and 2 is set by a purchase and enables the colour swatches.
	 */
	private static byte[] flagArray;
	/**
	 * Shaped [carModelCount][8][4]. Each entry takes 32 bytes in the record.
	 *
	 * Indexed [car][category][option]. 0 blocks installing, 1 offers a purchase and blinks a
	 * marker, and 2 is written once bought.
	 *
	 * Indexed [entry][j][k], with 0 meaning not reached and 1 reached; index 0 of j and k is never
	 * tested.
	 */
	private static byte[][][] achievedFlags;
	/**
	 * Five lists of ten values each, where -1 marks a free slot; recordEvent creates them lazily
	 * and unlockListedWorlds can drop them all.
	 */
	private static int[][] eventLog;
	private static int listPage;
	private static int idleTicks;
	private static int frameIndex;
	private static int loadStep;
	/**
	 * Reward tally table. In mode 4 a win writes the doubled reward into rewardTally[9][1].
	 */
	private static int[][] rewardTally;
	private static boolean releaseActive;
	private static short[] currentUnlockList;
	private static boolean pressActive;
	private static boolean cleanStart;
	/**
	 * Each Vector synchronizes its own methods, so a single addElement or removeElementAt is
	 * atomic across threads. A check-then-act sequence such as size followed by elementAt still
	 * needs an outer lock to stay consistent. The raw Vector type returns elements as Object, so
	 * readers must cast them.
	 *
	 * Three button lists, and updateTouchInput checks the higher index first.
	 */
	private static Vector[] actionQueues;
	private static int buttonCount;
	/**
	 * Indexed by button id, so each id can be registered once until initButtonQueues clears it.
	 */
	private static byte[] buttonUsed;
	/**
	 * Press or drag point, already converted to rotated coordinates.
	 */
	private static int pointerX;
	private static int pointerY;
	/**
	 * Release point; it is kept apart so that release matching never uses the press point.
	 */
	private static int pointerX2;
	private static int pointerY2;
	private static boolean pointerDown;
	private static boolean firePressed;
	/**
	 * 1 means press, 2 release and 4 drag; the mask 5 in updateTouchInput matches press or drag.
	 */
	private static int pendingAction;
	/**
	 * Frames remaining before a delayed keyReleased is sent.
	 *
	 * Together with pressedButton this drives blinking: for ticks 0 to 4 of every 10, the
	 * alternate frame or colour scheme is shown.
	 */
	private static int releaseDelay;
	private static int holdTicks;
	/**
	 * Id of the touch button being held. Drawing calls compare it with their own id (1, 4, 6, 17,
	 * 1000) to show the pressed look.
	 */
	private static int pressedButton;
	/**
	 * Queue index of the last button added by addParentButton, or -1; it serves as the parent for
	 * addChildItem.
	 */
	private static int buttonFrame;
	private static MenuButton activeButton;
	private static int pendingButton;
	private static int tapCount;
	private static long lastInputTime;
	private static boolean updatePending;
	/**
	 * Like the other short arrays, these coordinates hold at most 32767. Products or sums of two
	 * entries should be computed in int, which Java does automatically for short arithmetic, and
	 * cast back only after checking the range.
	 */
	private static short[] fourFieldRecords;
	private static short[] sixFieldRecords;
	private static short[] threeFieldRecords;
	/**
	 * Holds 22 shorts per record; the record count is recovered by dividing the length by 22.
	 */
	private static short[] frameTable;
	private static short[][] polyIndex;
	private static short[][][] mapCommands;
	private static short[] secondFrameTable;
	private static short[][] secondPolyIndex;
	private static short[][][] secondMapCommands;
	private static int commandSet;
	private static int mapIndex;
	private static int cameraX2;
	private static int cameraY;
	private static int commandOp;
	static int endDelay;
	/**
	 * Map checkpoints stored as length-prefixed records. checkpoints[checkpointIndex] holds the number of entries
	 * that follow it, so finishing a step moves checkpointIndex by that count plus one.
	 */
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
	 * waitTicks and waitStart are long, matching the other time fields. Subtracting two of them
	 * gives an elapsed span without the wrap that int arithmetic would hit on large counts.
	 *
	 * A value of -1 means no cue is active, and the cue panel in runScript is not drawn.
	 */
	private static long waitTicks;
	private static long waitStart;
	private static boolean waiting;
	private static boolean scriptAlt;

    GameCanvas() {
        setFullScreenMode(true);
        keyStates = new byte[20];
        keysHeld = new byte[20];
        screenImage = Image.createImage(240, 400);
        state = 1;
        subStep = 0;
    }

    /**
     * The frame loop: about 15 frames a second, each one a call of updateScreen on the screen
     * picture, then the keys age by a frame and the picture is shown. It ends when the exit
     * sequence reaches state -1, which destroys the MIDlet, or when stop is called.
     */
    public void run() {
        running = true;
        lastTickTime = System.currentTimeMillis();
        while (running) {
            frameStart = System.currentTimeMillis();
            frameDelta = (int) (frameStart - lastTickTime);
            lastTickTime = frameStart;
            elapsedTime += frameDelta;
            if (!isPaused) {
                graphics = screenImage.getGraphics();
                graphics.translate(screenShiftX, screenShiftY);
                int entered = state;
                // Key and touch events wait for the frame to end, so each one is seen by a whole
                // frame.
                synchronized (this) {
                    try {
                        updateScreen();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    for (int i = 0; i < 20; i++) {
                        if (keysHeld[i] == 0) {
                            keyStates[i] = 0;
                        } else {
                            keyStates[i] = keysHeld[i] = (byte) (keysHeld[i] < 0 ? 1 : Math.min(keysHeld[i] + 1, 100));
                        }
                    }
                    pendingAction = 0;
                    firePressed = false;
                }
                if (state == entered) {
                    firstFrame = false;
                }
                interrupted = false;
                wasHidden = false;
                frameCounter++;
                lastFrameTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();
            }
            if (state == -1) {
                running = false;
                GloftFAF6.instance.destroyApp(true);
                break;
            }
            try {
                Thread.sleep(Math.max(1, 67 - (System.currentTimeMillis() - frameStart)));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Key index of a key code: 1-10 for '0'-'9', 16 '*', 17 '#', and for the codes that the
     * phone's arrows and soft keys send (negative) and the touch buttons send (positive) 11 up,
     * 12 down, 13 left, 14 right, 15 fire, 18 left soft key, 19 right soft key. 0 for other keys.
     */
    private int keyIndex(int code) {
        if (code >= 48 && code <= 57) {
            return code - 47;
        }
        if (code == 42) {
            return 16;
        }
        if (code == 35) {
            return 17;
        }
        int absCode = Math.abs(code);
        if (absCode >= 1 && absCode <= 5) {
            return absCode + 10;
        }
        if (absCode == 6 || absCode == 7) {
            return absCode + 12;
        }
        try {
            switch (getGameAction(code)) {
                case UP:
                    return 11;
                case DOWN:
                    return 12;
                case LEFT:
                    return 13;
                case RIGHT:
                    return 14;
                case FIRE:
                    return 15;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    // The car drives on the digit keys; the arrows and fire also press '2', '8', '4', '6' and '5'.
    private static final byte[] arrowDigits = {3, 9, 5, 7, 6};

    /**
     * A key reads -1 on the frame it goes down, then 1, 2, ... while it is held, and 0 when it is
     * up. A press that is sent again while the key is held (touch buttons do) changes nothing.
     */
    protected synchronized void keyPressed(int code) {
        lastKey = code;
        int i = keyIndex(code);
        press(i);
        if (i >= 11 && i <= 15) {
            press(arrowDigits[i - 11]);
        }
    }

    private static void press(int i) {
        if (i > 0 && keysHeld[i] <= 0) {
            keyStates[i] = keysHeld[i] = -1;
        }
    }

    /**
     * A key released on the frame it went down still reads as pressed for that frame.
     */
    protected synchronized void keyReleased(int code) {
        int i = keyIndex(code);
        release(i);
        if (i >= 11 && i <= 15) {
            release(arrowDigits[i - 11]);
        }
    }

    private static void release(int i) {
        keysHeld[i] = 0;
        if (keyStates[i] > 0) {
            keyStates[i] = 0;
        }
    }

    private static void clearKeyStates() {
        for (int i = 0; i < 20; i++) {
            keyStates[i] = keysHeld[i] = 0;
        }
    }

    protected void hideNotify() {
        isPaused = true;
        wasHidden = true;
        SoundPlayer.stopPlayer(0);
    }

    protected void showNotify() {
        isPaused = false;
        interrupted = true;
        stateInit = true;
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Ends the frame loop; called when the MIDlet is destroyed.
     */
    static void stop() {
        running = false;
        SoundPlayer.stopAll();
    }

    /**
     * Boot: the touch-button queues, the progress tables that the record holds (7 worlds of 5
     * events, 11 cars with 8 part categories of 4 options), then the shared arrays.
     */
    private static void initResources() {
        initButtonQueues();
        availability = new byte[trackCount][5];
        flagArray = new byte[RecordLayout.flagsLength];
        achievedFlags = new byte[carModelCount][8][4];
        allocateSharedState();
    }

    /**
     * Car: a skid starts in mode 2, and the engine on channel 1 stops for the skid sound.
     */
    static void pauseEngine() {
        SoundPlayer.stopPlayer(1);
    }

    /**
     * Car: the running score of a skid in mode 2, which grows with the time skidded.
     */
    static int nextBonus() {
        return stats[19] + frameDelta;
    }

    // Callers: drawStageList (28), drawQuickRaceSetup (59), updateWorldSelect (27).
    // World row -> slot in worldSprites[] (sprites 24..30, loaded in world order) and in Palette.colors.
    // There is one button per world, so the slot is the row; a row past the last button wraps.
    private static int mapSpriteIndex(int row) {
        return row % worldSprites.length;
    }

    // Callers: drawQuickRaceSetup (59, quick race), from a tap on the top-right strip or key '0'.
    // Picks a random mode (row 1, 8 modes), track (row 2, an unlocked carousel position, never
    // position 4, as on entry) and rival (row 3, 6 portraits), then has the header drawn again.
    private static void pickRandomSlots() {
        cursorPos[1] = SoundPlayer.randomRange(0, 8);
        cursorPos[3] = SoundPlayer.randomRange(0, 6);
        int open = 0;
        for (int row = 0; row < worldInfo.length - 1; row++) {
            if (row != 4 && availability[row][0] > 0) {
                open++;
            }
        }
        int pick = SoundPlayer.randomRange(0, open);
        for (int row = 0; row < worldInfo.length - 1; row++) {
            if (row != 4 && availability[row][0] > 0 && pick-- == 0) {
                cursorPos[2] = row;
                break;
            }
        }
        screenDrawn = false;
    }

    // Callers: updateScreen 58 (tutorial pages 124..148, drawn once over the rendered world).
    // Draws a black band with orange rules, like the race's pause panels (sprites[27] is not loaded
    // in a race), then the page text, then a tap-anywhere button that sends '5' (confirm).
    // framed: draw the band (every caller passes true).
    private static void drawDialog(int textId, boolean framed) {
        setClipArea(0, 0, 400, 240);
        if (framed) {
            graphics.setColor(0);
            SpriteSheet.fillRect(graphics, 0, 60, 400, 120);
            graphics.setColor(16009481);
            SpriteSheet.fillRect(graphics, 0, 60, 400, 1);
            SpriteSheet.fillRect(graphics, 0, 179, 400, 1);
        }
        uiSprites[0].setCurrentLayer(0);
        drawUtf8TextLines(wrapUtf8Text(SoundPlayer.textBytes(textId), 0, 380), 0, 200, 120, 3);
        addTapAnywhereButton();
    }

    // Callers: updateScreen 58, right after a tutorial page (132 or later) is accepted.
    // Removes drawDialog's tap-anywhere button (the only button in queue 0) and releases the keys,
    // so the accepting press ('5' is also a car key) does not act on the drive that follows.
    private static void resumeTutorial() {
        removeTapAnywhereButton();
        clearKeyStates();
    }

    // Callers: updateScreen 58, timed steps 2, 4, 8, 10, 13, 16, 21, 24, 26, 28, 32, 35.
    // One frame of live driving with the parts of the race frame (53) the tutorial needs: slow
    // motion runs out, the cars move, the gauge shows gaugeValue, and the world and HUD are drawn.
    private static void updateTutorialPlay() {
        if (slowMotionTimer > 0) {
            if ((slowMotionTimer -= frameStep) > 0) {
                frameStep /= 3;
                slowMotion = true;
            } else {
                slowMotionTimer = 0;
                slowMotion = false;
            }
        }
        stepRace(frameStep);
        updateRace();
        gaugeCurrent = gaugeShown = gaugeTrail = gaugeValue;
        drawRoadScene();
        drawOverlay();
    }

    // Callers: updateScreen 53 while the race runs, and the tutorial's driving steps.
    // Starts the race music once the countdown is over, and keeps the tallies the events'
    // objectives read: 5 top speed (in the units shown), 6 crashes, 7 takedowns, 8 time spent
    // skidding in ms.
    private static void updateRace() {
        playBackgroundMusic();
        counters[5] = Math.max(counters[5], toDisplaySpeed(player.speed));
        counters[6] = crashCount;
        counters[7] = stats[2];
        if (player.driftDir != 0) {
            counters[8] += frameDelta;
        }
    }

    // Callers: updateScreen 53, after stepRace(frameStep).
    // Starts the camera move that 53 runs while cameraEaseTimer > 0 (easing cameraHeight, focalLength
    // and cameraPitch into their targets[player.cameraMode]) when the camera is off that target and no
    // move is running.
    private static void updateCameraTarget() {
        int mode = player.cameraMode;
        if (cameraEaseTimer == 0 && mode >= 0
                && (cameraHeight != cameraHeightTargets[mode] || focalLength != focalLengthTargets[mode]
                        || cameraPitch != cameraPitchTargets[mode])) {
            cameraEaseTimer = 6144;
        }
    }

    // Callers: updateScreen 45 (race start) and 41 (returning player, on the way to 28).
    // installedWeights gets the weights of the parts installed on the selected car (loadRaceStep step 25 and
    // resetLevel scale the car by them), the win slide-in is reset (53 needs winAnimStart < 0),
    // and the event's objective labels are built (28 draws them before it rebuilds them).
    private static void initRaceParams() {
        computeWeights(installedWeights, chosenOptions[raceSelection[0]]);
        winAnimStart = -1;
        buildOptionLabels();
    }

    // Callers: updateScreen 45, after initRaceParams.
    // Allocates the race-only tallies that no code allocates: one objective counter per objective
    // type (statTypes row) and the two objective flags that resetLevel sets to -1.
    private static void initRaceObjects() {
        counters = new int[statTypes.length];
        objectiveDone = new byte[2];
    }

    // Callers: updateScreen 19 (yes/no prompt, text 6; main-menu back key opens root child 6).
    // Row 1 (Yes) starts the exit sequence (state 0); row 0 (No) returns to the menu.
    private static void answerExitPrompt(int row) {
        if (row == 1) {
            enterState(0);
        } else if (menuDepth > 0) {
            goBack();
        } else {
            enterState(18);
        }
    }

    // Callers: updateScreen 53, once on the result screen of a won career race, before
    // saveState.
    // Copies the objectives met in this race (objectiveDone == 1) into the stage's ticks in
    // objectiveTicks, which the stage list (28) shows and saveState writes. Earlier ticks stay.
    private static void saveProgress() {
        byte[] ticks = objectiveTicks[raceSelection[1]][raceSelection[2]];
        for (int i = 0; i < ticks.length; i++) {
            if (objectiveDone[i] == 1) {
                ticks[i] = 1;
            }
        }
    }

    // Callers: updatePauseMenu (49) and updatePauseOptions (60), after resetQueues.
    // On entry from a race or after an interruption. The pause menu draws 7 entries from
    // menuLabelIds, which the main menu left on its 6 labels. The pause labels are pageTitleIds
    // (50 and 52 take their titles from pageTitleIds[entry]).
    private static void prepareMenu() {
        menuLabelIds = pageTitleIds;
    }

    // Callers: updateScreen 9 (credits entered from extras 40 lead here when Dialog has content).
    // Hands over to the promotion dialog (10 opens the default page, 11 runs it, then the main
    // menu); with nothing to show, it goes to the main menu.
    private static void updatePromoScreen() {
        enterState(Dialog.isAvailable() || Dialog.isEnabled() ? 10 : 18);
    }

    // Callers: updateScreen 37 (47 sends every finished career race here).
    // Shows one page per unlock that recordEvent logged in the race (eventLog type 0 world,
    // 1 event, 2 car, 3 part), each with the "new" badge and its name; a confirm shows the next
    // page. After the last page, or at once if nothing was unlocked, it goes to 44, which runs the
    // post-race script (part 2, loaded by 43) and then opens the stage list.
    private static void updateUnlockScreen() {
        int type = 0;
        int value = -1;
        // subStep counts the pages already shown
        for (int skip = subStep; eventLog != null && type < eventLog.length; type++) {
            int[] log = eventLog[type];
            for (int i = 0; log != null && i < log.length && log[i] != -1; i++) {
                if (skip-- == 0) {
                    value = log[i];
                    break;
                }
            }
            if (value != -1) {
                break;
            }
        }
        if (value == -1) {
            enterState(44);
            return;
        }
        if (stateInit) {
            int high = value >> 16;
            int low = value & 0xFFFF;
            String name;
            if (type == 0) {
                name = SoundPlayer.entryText(355 + value);
            } else if (type == 1) {
                name = SoundPlayer.entryText(355 + high) + " "
                        + (low < dayIcons.length ? SoundPlayer.entryText(dayIcons[low][0]) : "");
            } else if (type == 2) {
                name = SoundPlayer.entryText(carInfo[value][3]);
            } else {
                name = SoundPlayer.entryText(optionNameIds[high][low] + low);
            }
            setClipArea(0, 0, 400, 240);
            drawMenuBackground(false);
            drawMenuFrame(null, null, SoundPlayer.entryText(1), false);
            sprites[27].drawSequence(graphics, 41 + languageIndex, 200, 50, 0);
            uiSprites[0].setCurrentLayer(0);
            drawTextLines(wrapText(name, 0, 380), 0, 200, 105, 3);
            stateInit = false;
        }
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            if (sfxEnabled && !SoundPlayer.isPlaying(0)) {
                SoundPlayer.playSound(8, 0, 1);
            }
            subStep++;
            stateInit = true;
        }
    }

    // Callers: updateScreen 39. No screen of this version enters 39; after a race the stage list
    // (28) follows.
    private static void updateRewardScreen() {
        enterState(28);
    }

    // Callers: updateScreen 40.
    // The extras are the credits (22); closed after an entry from 40, they go on to 9 or to the
    // main menu.
    private static void updateExtrasScreen() {
        enterState(22);
    }

    /*
     * Holds the game's shared static state, its screen switching and its low-level drawing helpers.
     * enterState records the screen being left, so later calls can return to it or to a queued screen.
     * allocateSharedState allocates the shared arrays and then resetProfile resets coins, selections and installed parts. buildSprite
     * pre-renders scaled copies of a sprite frame that drawScaledSprite later picks by scale. drawPolygon
     * flips triangles and clips them through clipTriangle into triangleBuffer. The text helpers wrap,
     * measure and draw strings with the fonts in uiSprites, and wrapText leaves its line count in
     * lineCount for drawScrollingText.
     */

    /*
     * Keeps all state in static fields, so the helpers are called without an instance and all drawing
     * goes through the shared graphics field.
     */

    private static void enterState(int screen) {
        // The old screen is saved before state is overwritten; this is what lets
        // reenterPrevious go back one step.
        previousState = state;
        state = screen;
        subStep = 0;
        stateInit = true;
        firstFrame = true;
        inMenu = true;
        screenDrawn = false;
        // Screens 14 and 46 also restart loadEntry and loadProgress; every other screen keeps them.
        if (state == 14 || state == 46) {
            loadEntry = 0;
            loadProgress = 0;
        }
        if (state > 1) {
            resetQueues();
        }
    }

    /**
     * Switches screens without recording the old one and without touching inMenu, screenDrawn or
     * the queues, so reenterPrevious still returns to whatever screen was stored before.
     */
    private static void forceState(int screen) {
        state = screen;
        subStep = 0;
        stateInit = true;
        firstFrame = true;
    }

    static void requestState(int screen, int step) {
        enterState(screen);
        // Set after enterState, so the queued screen is not lost; reenterPending enters it later.
        nextState = step;
    }

    private static void reenterPending() {
        enterState(nextState);
    }

    private static void reenterPrevious() {
        // Since enterState stores the screen being left, two calls toggle: on A, entering B stores
        // A; reenterPrevious enters A and stores B.
        enterState(previousState);
    }

    /**
     * Allocates the shared arrays; resetProfile must come last, because it writes into raceSelection
     * and chosenOptions, which would still be null if it ran earlier.
     */
    private static void allocateSharedState() {
        cheatTrack = -1;
        Car.carSprite = null;
        slowMotionTimer = 0;
        slowMotion = false;
        raceWon = false;
        raceFinished = true;
        sprites = new SpriteSheet[47];
        uiSprites = new SpriteSheet[3];
        SpriteSheet.pixelBuffer = pixelScratch = new int[57600];
        raceSelection = new byte[6];
        chosenOptions = new byte[carModelCount][8];
        stats = new int[22];
        cursorPos = new int[10];
        goals = new int[5];
        objectiveDone = new byte[2];
        objectiveLabels = new String[2];
        counters = new int[9];
        speedLines = new int[5][2];
        triangleBuffer = new int[12 * 6];
        newMarkers = new int[3];
        dirtyFlags = new boolean[10];
        menuHistory = new int[10];
        helpClosed = true;
        progressCounts = new int[3];
        installedWeights = new int[5];
        textBank = -1;
        SoundPlayer.initPlayers(24);
        playSelectSound = false;
        sfxEnabled = false;
        musicEnabled = false;
        medals = new byte[trackCount][5];
        objectiveTicks = new byte[trackCount][5][2];
        records = new int[trackCount][5];
        resetProfile();
        promoPending = true;
    }

    private static void resetProfile() {
        coins = 0;
        frameIndex = 0;
        coinsSpent = 0;
        stagesCleared = 0;
        updateLevel();
        raceSelection[4] = -1;
        raceSelection[1] = 0;
        raceSelection[2] = 0;
        raceSelection[0] = 0;
        raceSelection[3] = 0;
        raceSelection[5] = 0;
        hasPlayed = false;
        for (int row = 0; row < carModelCount; row++) {
            for (int col = 0; col < 8; col++) {
                chosenOptions[row][col] = 0;
            }
        }
        metricUnits = false;
        cheatKeyCount = 0;
        cheatEnabled = false;
    }

    /**
     * Sums, for each of 5 stats, the costTable entry of every one of 8 part categories at the option that levels gives
     * for that category, then scales each sum by its statPercents percentage into 12-bit fixed point.
     */
    private static void computeWeights(int[] weights, byte[] partOptions) {
        for (int i = 0; i < 5; i++) {
            weights[i] = 0;
        }
        for (int category = 0; category < 8; category++) {
            for (int i = 0; i < 5; i++) {
                weights[i] += costTable[category][partOptions[category]][i];
            }
        }
        for (int i = 0; i < 5; i++) {
            // Multiplication binds before the shift, so this is sum*percent*4096/100; a sum of 10
            // at 50 gives 20480, or 5.0. The product must stay within int range.
            weights[i] = (weights[i] * statPercents[i] << 12) / 100;
        }
    }

    /**
     * Returns value*(1 + scale/4096) for the chosen entry of scales; entry 3 is negated, so there
     * it lowers the value.
     */
    private static int scaleValue(int value, int index, int[] scales) {
        int scale = scales[index];
        if (index == 3) {
            scale = -scale;
        }
        // With value 100 and scale 2048 this gives 100 + 50 = 150; at index 3 it gives 100 - 50 =
        // 50.
        return value + (value * scale >> 12);
    }

    // Pre-renders a sprite frame at count scales; pixels of the key colour become transparent.
    private static void buildSprite(int index, int spriteId, int frame, int extraX, int extraY, int count) {
        // The code reads bounds[0] and bounds[1] as offsets and takes the image height from
        // bounds[2] - bounds[0] and its width from bounds[3] - bounds[1].
        int[] bounds = new int[4];
        sprites[spriteId].getSequenceBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int height = bounds[2] - left;
        int width;
        Image image;
        Graphics g;
        // The key colour as the picture stores it. On a 24-bit picture, as the emulator's are, that
        // is the colour itself; its Graphics does not implement getDisplayColor.
        g = (image = Image.createImage(width = bounds[3] - top, height)).getGraphics();
        int keyColor = 16711935;
        g.setColor(keyColor);
        g.fillRect(0, 0, width, height);
        // Paints the frame shifted so that its bounds start inside the blank image.
        sprites[spriteId].drawSequence(g, frame, -left, 240 - bounds[3], 0);
        readImagePixels(image, pixelScratch, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        System.gc();
        int[] pixels = new int[height * width];
        byte[] offsets = new byte[count << 1];
        Image[] frames = new Image[count];
        for (int f = 0; f < count; f++) {
            // Step f gets scale (f+1)/count in 12-bit fixed point; with count 4 that is 1024,
            // 2048, 3072 and 4096, so the last copy is full size.
            int scale = (f + 1 << 12) / count;
            int frameWidth = width * scale >> 12;
            int frameHeight = height * scale >> 12;
            // Each copy is at least 1 by 1 pixel, even when the scaled size would round down to
            // zero.
            if (frameWidth < 1) {
                frameWidth = 1;
            }
            if (frameHeight < 1) {
                frameHeight = 1;
            }
            // The offsets are scaled with the frame and kept as bytes, so the scaled offsets must
            // fit from -128 to 127.
            offsets[f << 1] = (byte) (bounds[0] * scale >> 12);
            // Negating before and after the shift rounds up, not down: bounds[3] of 10 at scale
            // 1024 gives -10240 >> 12 = -3, stored as 3.
            offsets[(f << 1) + 1] = (byte) -(-bounds[3] * scale >> 12);
            for (int row = 0; row < frameHeight; row++) {
                for (int col = 0; col < frameWidth; col++) {
                    // Nearest-neighbour sampling: each target pixel takes the source pixel at the
                    // same relative position.
                    int srcX = col * width / frameWidth;
                    int srcY = row * height / frameHeight;
                    int pixel;
                    // Only the RGB bits are compared; the alpha byte is ignored on both sides.
                    if (((pixel = pixelScratch[srcX + srcY * width]) & 0xffffff) == keyColor) {
                        pixel = keyColor;
                    }
                    pixels[col + row * frameWidth] = pixel;
                }
            }
            frames[f] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
        }
        // Results are stored under index, so scaledOffsets and scaledImages must already be long enough for
        // it.
        scaledOffsets[index] = offsets;
        scaledImages[index] = frames;
        System.gc();
    }

    /**
     * Draws the pre-scaled copy that covers scale, a 12-bit fixed-point factor, at x,y plus that
     * copy's offset, with SpriteSheet.transformMap[transformId], and returns the copy's index.
     */
    static int drawScaledSprite(int index, int scale, int x, int y, int transformId) {
        Image[] frames;
        int length = (frames = scaledImages[index]).length;
        // Clamped so a scale above 1.0 still picks the largest copy and not an index past the end.
        if (scale > 4096) {
            scale = 4096;
        }
        int frame;
        // With 4 copies, scale 4096 gives (16384-1) >> 12 = 3, 1024 gives 0, and 1025 gives 1.
        int pos = (frame = length * scale - 1 >> 12) << 1;
        byte[] offsets = scaledOffsets[index];
        int drawX = x + offsets[pos];
        int drawY = y + offsets[pos + 1];
        Image image = frames[frame];
        if (index == 4) {
            // For slot 4 on every fourth frame, while gameVariant is 5 and the player has
            // lives left, three copies are drawn side by side, 35*(frame+1) pixels apart.
            if (frameCounter % 4 == 0 && gameVariant == 5 && player.lives > 0) {
                for (int i = 0; i < 3; i++) {
                    SpriteSheet.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), SpriteSheet.transformMap[transformId], drawX + i * 35 * (frame + 1), drawY, 0);
                }
            } else {
                SpriteSheet.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), SpriteSheet.transformMap[transformId], drawX, drawY, 0);
            }
        } else {
            SpriteSheet.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), SpriteSheet.transformMap[transformId], drawX, drawY, 0);
        }
        return frame;
    }

    /**
     * Fills the part of the rectangle that overlaps the bounds computed from the current clip,
     * trimming w and h so the fill starts and stops at those bounds; a rectangle with no overlap
     * draws nothing.
     */
    private static void drawClipped(int x, int y, int w, int h) {
        int clipX = graphics.getClipX();
        int clipY;
        int yEnd = (clipY = graphics.getClipY()) + graphics.getClipWidth();
        int xEnd = clipX + graphics.getClipHeight();
        if (x < xEnd && x + w >= clipY && y < yEnd && y + h >= clipX) {
            if (x < clipY) {
                int shift = clipY - x;
                x += shift;
                w -= shift;
            }
            if (x + w >= xEnd) {
                w -= x + w - xEnd;
            }
            if (y < clipX) {
                int shift = clipX - y;
                y += shift;
                h -= shift;
            }
            if (y + h >= yEnd) {
                h -= y + h - yEnd;
            }
            SpriteSheet.fillRect(graphics, x, y, w, h);
            return;
        }
    }

    // The screen is drawn rotated: the flipped y becomes the screen x and x the screen y.
    static void drawPolygon(int x0, int y0, int x1, int y1, int x2, int y2) {
        // Each y is flipped within 240 rows, so y 0 becomes 239 and y 239 becomes 0.
        int py0 = 240 - y0 - 1;
        int qx0 = x0;
        int py1 = 240 - y1 - 1;
        int rx1 = x1;
        int py2 = 240 - y2 - 1;
        int qx2 = x2;
        // Nothing is drawn unless some original x lies strictly between 0 and 400 or some flipped
        // y lies strictly between 0 and 240.
        if (qx0 > 0 && qx0 < 400 || rx1 > 0 && rx1 < 400 || qx2 > 0 && qx2 < 400 || py0 > 0 && py0 < 240
                || py1 > 0 && py1 < 240 || py2 > 0 && py2 < 240) {
            // Triangles with all three vertices on one screen row or one column have no area and
            // are skipped.
            if (py0 == py1 && py1 == py2 || qx0 == rx1 && rx1 == qx2) {
                return;
            }
            // When two vertices are within 2 pixels of each other on both axes, the sliver is
            // drawn as three lines to the third vertex instead of a filled triangle.
            if (py0 - py1 <= 2 && py1 - py0 <= 2 && qx0 - rx1 <= 2 && rx1 - qx0 <= 2) {
                graphics.drawLine(py0, qx0, py2, qx2);
                graphics.drawLine(py1, rx1, py2, qx2);
                graphics.drawLine(py0 + py1 >> 1, qx0 + rx1 >> 1, py2, qx2);
                return;
            }
            if (py2 - py1 <= 2 && py1 - py2 <= 2 && qx2 - rx1 <= 2 && rx1 - qx2 <= 2) {
                graphics.drawLine(py2, qx2, py0, qx0);
                graphics.drawLine(py1, rx1, py0, qx0);
                graphics.drawLine(py1 + py2 >> 1, rx1 + qx2 >> 1, py0, qx0);
                return;
            }
            if (py2 - py0 <= 2 && py0 - py2 <= 2 && qx2 - qx0 <= 2 && qx0 - qx2 <= 2) {
                graphics.drawLine(py2, qx2, py1, rx1);
                graphics.drawLine(py0, qx0, py1, rx1);
                graphics.drawLine(py0 + py2 >> 1, qx0 + qx2 >> 1, py1, rx1);
                return;
            }
            int screenY2 = qx2;
            int screenX2 = py2;
            int screenY1 = rx1;
            int screenX1 = py1;
            int screenY0 = qx0;
            int screenX0 = py0;
            int clipped = 0;
            int index = 0;
            triangleCount = 0;
            // First clips along the screen x axis against [0, 240); the second call passes the
            // coordinates swapped, so the same routine clips along screen y against [0, 400), and
            // swapXY restores their order in any stored pieces.
            if (clipTriangle(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2, 0, 240, false)) {
                if (clipTriangle(screenY0, screenX0, screenY1, screenX1, screenY2, screenX2, 0, 400, true)) {
                    graphics.fillTriangle(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
                }
            } else {
                // Pieces from the first pass occupy the first entries; clipping them again may
                // append more pieces after them, and pieces that already fit are filled at once.
                clipped = triangleCount;
                for (int t = 0; t < clipped; t++) {
                    int a0 = triangleBuffer[index];
                    int a1 = triangleBuffer[index + 1];
                    int a2 = triangleBuffer[index + 2];
                    int a3 = triangleBuffer[index + 3];
                    int a4 = triangleBuffer[index + 4];
                    int a5 = triangleBuffer[index + 5];
                    index += 6;
                    boolean ok2;
                    if (ok2 = clipTriangle(a1, a0, a3, a2, a5, a4, 0, 400, true)) {
                        graphics.fillTriangle(a0, a1, a2, a3, a4, a5);
                    }
                }
            }
            // Draws only the pieces added by the second pass, which begin right after the
            // first-pass entries.
            int k2 = clipped * 6;
            for (int t = clipped; t < triangleCount; t++) {
                int b0 = triangleBuffer[k2];
                int b1 = triangleBuffer[k2 + 1];
                int b2 = triangleBuffer[k2 + 2];
                int b3 = triangleBuffer[k2 + 3];
                int b4 = triangleBuffer[k2 + 4];
                int b5 = triangleBuffer[k2 + 5];
                k2 += 6;
                graphics.fillTriangle(b0, b1, b2, b3, b4, b5);
            }
            return;
        }
    }

    /**
     * Appends one triangle at entry triangleCount; with swap set, each pair is stored y first,
     * undoing the swapped argument order used by the caller. triangleBuffer must have room, since
     * no capacity check is made here.
     */
    private static void addTriangle(int x0, int y0, int x1, int y1, int x2, int y2, boolean swap) {
        int base = triangleCount * 6;
        if (swap) {
            triangleBuffer[base] = y0;
            triangleBuffer[base + 1] = x0;
            triangleBuffer[base + 2] = y1;
            triangleBuffer[base + 3] = x1;
            triangleBuffer[base + 4] = y2;
            triangleBuffer[base + 5] = x2;
        } else {
            triangleBuffer[base] = x0;
            triangleBuffer[base + 1] = y0;
            triangleBuffer[base + 2] = x1;
            triangleBuffer[base + 3] = y1;
            triangleBuffer[base + 4] = x2;
            triangleBuffer[base + 5] = y2;
        }
        triangleCount++;
    }

    // Returns true when the triangle lies within [0, hi); otherwise queues its clipped pieces in triangleBuffer.
    private static boolean clipTriangle(int xa, int ya, int xb, int yb, int xc, int yc, int lo, int hi, boolean swapXY) {
        // The fast path: every vertex already has its first coordinate in [0, hi).
        if (xa >= 0 && xb >= 0 && xc >= 0 && xa < hi && xb < hi && xc < hi) {
            return true;
        }
        // Three compare-and-swap steps sort the vertices so that xa >= xb >= xc, each y moving
        // with its x.
        if (xc > xb) {
            int t = xc;
            xc = xb;
            xb = t;
            int u = yc;
            yc = yb;
            yb = u;
        }
        if (xb > xa) {
            int t = xb;
            xb = xa;
            xa = t;
            int u = yb;
            yb = ya;
            ya = u;
        }
        if (xc > xb) {
            int t = xc;
            xc = xb;
            xb = t;
            int u = yc;
            yc = yb;
            yb = u;
        }
        // A triangle whose vertices all share one x, or that lies wholly below 0 or wholly at or
        // above hi, adds no pieces and is dropped.
        if (xa != xc && xa >= 0 && xc < hi) {
            int e0 = -1;
            int e1 = -1;
            int e2 = -1;
            // The e values are the y where edges cross x = 0: e1 on the long edge a-c, and e0 on
            // a-b when b is also below 0, otherwise e2 on b-c. For a = (10, 0), c = (-10, 20), e1
            // = 20 * -10 / -20 = 10.
            if (xc < 0) {
                e1 = ya + (yc - ya) * (0 - xa) / (xc - xa);
                if (xb < 0) {
                    e0 = ya + (yb - ya) * (0 - xa) / (xb - xa);
                } else {
                    e2 = yb + (yc - yb) * (0 - xb) / (xc - xb);
                }
            }
            int f0 = -1;
            int f1 = -1;
            int f2 = -1;
            // The f values are the matching crossings at x = hi - 1: f1 on a-c, f2 on b-c when b
            // is also past the edge, otherwise f0 on a-b.
            if (xa >= hi) {
                f1 = ya + (yc - ya) * (hi - xa - 1) / (xc - xa);
                if (xb >= hi) {
                    f2 = yb + (yc - yb) * (hi - 1 - xb) / (xc - xb);
                } else {
                    f0 = ya + (yb - ya) * (hi - 1 - xa) / (xb - xa);
                }
            }
            // The part inside the band is a polygon of three to five corners, split here into one
            // to three triangles according to which vertices lie past which edge.
            if (xc < 0) {
                if (xa >= hi) {
                    if (xb < 0) {
                        addTriangle(0, e0, 0, e1, hi, f0, swapXY);
                        addTriangle(hi, f1, 0, e1, hi, f0, swapXY);
                    } else if (xb >= hi) {
                        addTriangle(0, e2, 0, e1, hi, f2, swapXY);
                        addTriangle(0, e1, hi, f1, hi, f2, swapXY);
                    } else {
                        addTriangle(xb, yb, 0, e2, hi, f0, swapXY);
                        addTriangle(0, e2, 0, e1, hi, f0, swapXY);
                        addTriangle(0, e1, hi, f1, hi, f0, swapXY);
                    }
                } else if (xb < 0) {
                    addTriangle(0, e0, 0, e1, xa, ya, swapXY);
                } else {
                    addTriangle(0, e2, 0, e1, xa, ya, swapXY);
                    addTriangle(0, e2, xb, yb, xa, ya, swapXY);
                }
            } else if (xa >= hi) {
                if (xb >= hi) {
                    addTriangle(hi, f2, hi, f1, xc, yc, swapXY);
                } else {
                    addTriangle(hi, f1, hi, f0, xc, yc, swapXY);
                    addTriangle(hi, f0, xb, yb, xc, yc, swapXY);
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Walks from start, adding word widths and space widths (fontMetrics[3]) until maxWidth is
     * reached, and returns the position where the line should end. That is the last space that
     * fit, or the space right after an overlong first word, or the end of the text or a newline.
     */
    private static int findLineBreak(String text, int fontIndex, int start, int maxWidth) {
        int pos = start;
        int length = text.length();
        boolean inWord = true;
        int width = 0;
        int result = start;
        int wordStart = start;
        while (width < maxWidth) {
            if (pos != length && text.charAt(pos) != '\n') {
                if (inWord) {
                    if (text.charAt(pos) == ' ') {
                        uiSprites[fontIndex].measureText(text, wordStart, pos);
                        // Each word's width is read from SpriteSheet.textWidth right after measureText
                        // measures the word.
                        if ((width += SpriteSheet.textWidth) >= maxWidth) {
                            if (result == start) {
                                result = pos;
                            }
                            return result;
                        }
                        result = pos;
                        inWord = false;
                        // pos stays on the space; the next pass counts its width and moves on, so
                        // a space that overflows the line still ends it there.
                        continue;
                    }
                    pos++;
                    continue;
                }
                if (text.charAt(pos) == ' ') {
                    width += uiSprites[fontIndex].fontMetrics[3];
                    pos++;
                    continue;
                }
                wordStart = pos;
                inWord = true;
                continue;
            }
            if (inWord) {
                uiSprites[fontIndex].measureText(text, wordStart, pos);
                width += SpriteSheet.textWidth;
            }
            // At the end of the text or at a newline, the line ends there if it fits, or if no
            // earlier break was found.
            if (width < maxWidth || result == start) {
                result = pos;
            }
            return result;
        }
        return result;
    }

    /**
     * Decodes as UTF-8, wraps and re-encodes; any exception, including an unsupported encoding,
     * gives null.
     */
    private static byte[] wrapUtf8Text(byte[] data, int fontIndex, int maxWidth) {
        try {
            return wrapText(new String(data, "UTF-8"), fontIndex, maxWidth).getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Upper-cases the text and replaces each break character with a newline. The length never
     * changes, so positions found in upper stay valid in result. "AB CD" with room for one word
     * becomes "AB\nCD" with lineCount 2; empty text gives lineCount 0.
     */
    private static String wrapText(String text, int fontIndex, int maxWidth) {
        String upper = text.toUpperCase();
        int pos = 0;
        int length = upper.length();
        lineCount = 0;
        String result = new String(upper);
        while (pos < length) {
            int brk;
            // If no progress was made and the break is not a newline, the rest becomes one line;
            // otherwise the loop would never advance.
            if ((brk = findLineBreak(upper, fontIndex, pos, maxWidth)) == pos && upper.charAt(brk) != '\n') {
                brk = length;
            }
            if (brk < length) {
                result = new StringBuffer().append(result.substring(0, brk)).append('\n').append(result.substring(brk + 1)).toString();
            }
            pos = brk + 1;
            lineCount++;
        }
        return result;
    }

    private static void drawEntryText(int id, int fontIndex, int x, int y, int alignment) {
        uiSprites[fontIndex].drawText(graphics, SoundPlayer.entryText(id), x, y, alignment);
    }

    /**
     * Always uses font 1, whatever index is passed; flag is not read.
     */
    private static void drawDefaultEntryText(int id, int fontIndex, int x, int y, int alignment, boolean flag) {
        uiSprites[1].drawText(graphics, SoundPlayer.entryText(id), x, y, alignment);
    }

    private static void drawText(String text, int fontIndex, int x, int y, int alignment) {
        uiSprites[fontIndex].drawText(graphics, text, x, y, alignment);
    }

    /**
     * Always uses font 0; index and flag are not read.
     */
    private static void drawDefaultText(String text, int fontIndex, int x, int y, int alignment, boolean flag) {
        uiSprites[0].drawText(graphics, text, x, y, alignment);
    }

    /**
     * When decoding fails, nothing is drawn and no error is reported.
     */
    private static void drawUtf8Text(byte[] data, int fontIndex, int x, int y, int alignment) {
        try {
            uiSprites[fontIndex].drawText(graphics, new String(data, "UTF-8"), x, y, alignment);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws nothing when decoding fails.
     */
    private static void drawUtf8TextLines(byte[] data, int fontIndex, int x, int y, int alignment) {
        try {
            uiSprites[fontIndex].drawMultilineText(graphics, new String(data, "UTF-8"), x, y, alignment);
        } catch (Exception e) {
        }
    }

    private static void drawTextLines(String text, int fontIndex, int x, int y, int alignment) {
        uiSprites[fontIndex].drawMultilineText(graphics, text, x, y, alignment);
    }

    /**
     * Draws a frame, then shows the text wrapped at width 314 with font 0. When the lines do not
     * fit in h, the text scrolls upward one pixel per call after a pause and restarts from below.
     */
    private static void drawScrollingText(String text, int x, int y, int h, int w) {
        SpriteSheet.outlineRect(graphics, x, y, w + 5, h);
        // y is shifted by scrollPos, so the text moves as scrollPos grows.
        drawTextLines(wrapText(text, 0, 314), 0, 200, y + 1 - scrollPos, 17);
        int lines = lineCount;
        short step = uiSprites[0].fontMetrics[2];
        // Everything fits when h covers each line's height plus its metrics[1] spacing; the scroll
        // then stays at zero.
        if (h >= lines * (step + uiSprites[0].fontMetrics[1])) {
            scrollPos = 0;
            return;
        }
        // scrollPause is not reset in this method, so the pause happens before the first scroll only.
        if (scrollPause <= 20) {
            scrollPause++;
            return;
        }
        if (scrollPause > 20 && scrollPos <= lines * step + (h >> 1)) {
            scrollPos++;
            return;
        }
        // The limit counts metrics[2] per line plus half of h; with 5 lines, step 10 and h 40, the
        // text scrolls to 70 and then restarts at -40.
        if (scrollPos > lines * step + (h >> 1)) {
            scrollPos = -h;
        }
    }

    /*
     * Keeps the game's global state in static fields and runs the shared routines that work on it.
     * Persistence goes through loadState, which decodes record 1 of the "F5" store or, if there is no
     * usable record, calls resetState and saveState to write default values. During play, onCollision
     * turns a contact into an event id, and onEvent passes it to addReward, which updates cash,
     * stats, rating, gaugeValue and eventFlags; the popup and message timers set there are
     * counted down by drawPopups. The arrays that are saved must be allocated before any load or
     * reset, and initCharMap must run before loadFont, which reads charMap and fontMetricsTable.
     */

    // Writes all progress into record 1 of the "F5" store; multi-byte ints are stored big-endian.
    private static boolean saveState() {
        // A store that cannot be opened or written leaves the state as it is.
        try {
            // The buffer length must equal what loadState expects, because loadState rejects a record
            // of any other length.
            byte[] recordBytes = new byte[RecordLayout.recordLength];
            RecordStore recordstore = RecordStore.openRecordStore("F5", true);
            // Version marker. loadState decodes fields only when this byte is 1.
            recordBytes[0] = 1;
            recordBytes[1] = (byte)textBank;
            recordBytes[2] = (byte)(metricUnits ? 1 : 0);
            recordBytes[5] = (byte)playerLevel;
            recordBytes[3] = (byte)(sfxEnabled ? 1 : 0);
            recordBytes[4] = (byte)(musicEnabled ? 1 : 0);
            recordBytes[RecordLayout.tutorialAskedOffset] = (byte)(tutorialAsked ? 1 : 0);
            recordBytes[RecordLayout.hasPlayedOffset] = (byte)(hasPlayed ? 1 : 0);
            recordBytes[6] = (byte)(promoPending ? 1 : 0);
            for (int j = 0; j < medals.length; j++)
                System.arraycopy(medals[j], 0, recordBytes, 7 + j * 5, 5);

            // Byte offset is k * (row length * 2) + l * pair length. With rows of 5 pairs, k=1 and l=2
            // give 10 + 4 = 14.
            for (int k = 0; k < objectiveTicks.length; k++)
                for (int l = 0; l < objectiveTicks[k].length; l++)
                    System.arraycopy(objectiveTicks[k][l], 0, recordBytes, RecordLayout.objectiveTicksOffset + (
                            k * (objectiveTicks[k].length << 1) + l * objectiveTicks[k][l].length), 2);

            for (int i1 = 0; i1 < records.length; i1++) {
                for (int j1 = 0; j1 < records[i1].length; j1++) {
                    // The addition binds before << 2, so each score takes 4 bytes at (row * rowLength
                    // + col) * 4. For example, row 1, length 5, col 2 gives 28..31. The cast keeps
                    // only the low byte, so the arithmetic >> 24 gives the same result as >>> 24.
                    recordBytes[RecordLayout.recordsOffset + (
                            i1 * records[i1].length + j1 << 2)] = (byte)(records[i1][j1] >> 24);
                    recordBytes[RecordLayout.recordsOffset + (
                            i1 * records[i1].length + j1 << 2) + 1] = (byte)(records[i1][j1] >>> 16);
                    recordBytes[RecordLayout.recordsOffset + (
                            i1 * records[i1].length + j1 << 2) + 2] = (byte)(records[i1][j1] >>> 8);
                    recordBytes[RecordLayout.recordsOffset + (
                            i1 * records[i1].length + j1 << 2) + 3] = (byte)records[i1][j1];
                }

            }

            for (int j1 = 0; j1 < carModelCount; j1++)
                System.arraycopy(chosenOptions[j1], 0, recordBytes, RecordLayout.optionsOffset + (j1 << 3), 8);

            // Offset is l1 * 4 + k1 * 32. For example, k1=2 and l1=3 give 12 + 64 = 76.
            for (int k1 = 0; k1 < carModelCount; k1++) {
                for (int l1 = 0; l1 < 8; l1++)
                    System.arraycopy(achievedFlags[k1][l1], 0, recordBytes,
                            RecordLayout.achievedOffset + (l1 << 2) + (k1 << 3 << 2), 4);

            }

            for (int i2 = 0; i2 < availability.length; i2++)
                System.arraycopy(availability[i2], 0, recordBytes, RecordLayout.availabilityOffset + i2 * availability[i2].length, availability[i2].length);

            System.arraycopy(flagArray, 0, recordBytes, RecordLayout.flagsOffset, RecordLayout.flagsLength);
            recordBytes[RecordLayout.frameIndexOffset] = (byte)(frameIndex >> 24);
            recordBytes[RecordLayout.frameIndexOffset + 1] = (byte)(frameIndex >>> 16);
            recordBytes[RecordLayout.frameIndexOffset + 2] = (byte)(frameIndex >>> 8);
            recordBytes[RecordLayout.frameIndexOffset + 3] = (byte)frameIndex;
            recordBytes[RecordLayout.coinsOffset] = (byte)(coins >> 24);
            recordBytes[RecordLayout.coinsOffset + 1] = (byte)(coins >>> 16);
            recordBytes[RecordLayout.coinsOffset + 2] = (byte)(coins >>> 8);
            recordBytes[RecordLayout.coinsOffset + 3] = (byte)coins;
            recordBytes[RecordLayout.coinsSpentOffset] = (byte)(coinsSpent >> 24);
            recordBytes[RecordLayout.coinsSpentOffset + 1] = (byte)(coinsSpent >>> 16);
            recordBytes[RecordLayout.coinsSpentOffset + 2] = (byte)(coinsSpent >>> 8);
            recordBytes[RecordLayout.coinsSpentOffset + 3] = (byte)coinsSpent;
            recordBytes[RecordLayout.stagesClearedOffset] = (byte)(stagesCleared >> 24);
            recordBytes[RecordLayout.stagesClearedOffset + 1] = (byte)(stagesCleared >>> 16);
            recordBytes[RecordLayout.stagesClearedOffset + 2] = (byte)(stagesCleared >>> 8);
            recordBytes[RecordLayout.stagesClearedOffset + 3] = (byte)stagesCleared;
            System.arraycopy(raceSelection, 0, recordBytes, RecordLayout.raceSelectionOffset, 6);
            recordBytes[RecordLayout.cheatTrackOffset] = (byte)cheatTrack;
            // Returns true when an existing record is overwritten. For an empty store, resetState runs
            // and the record is added from the buffer already filled, so it holds the values read
            // before that reset. When called from loadState, those values are already defaults.
            if (recordstore.getNumRecords() > 0) {
                recordstore.setRecord(1, recordBytes, 0, recordBytes.length);
                return true;
            } else {
                resetState();
                recordstore.addRecord(recordBytes, 0, recordBytes.length);
                return false;
            }
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Returns true for any stored record of the right length, but fields are decoded only when its
     * first byte is 1; otherwise the in-memory state is left untouched. A missing record or a
     * wrong length resets the state and writes a fresh record, then returns false.
     */
    private static boolean loadState() {
        // A store that cannot be opened or written leaves the state as it is.
        try {
            RecordStore recordstore;
            byte recordBytes[];
            recordstore = RecordStore.openRecordStore("F5", true);
            recordBytes = null;
            if (recordstore.getNumRecords() > 0)
                recordBytes = recordstore.getRecord(1);
            if (recordBytes != null && recordBytes.length == RecordLayout.recordLength) {
                if (recordBytes[0] == 1) {
                    // A plain signed-byte read, so stored values above 127 come back negative.
                    // cheatTrack relies on this: -1 is saved as 0xFF and read back as -1.
                    textBank = recordBytes[1];
                    metricUnits = recordBytes[2] != 0;
                    sfxEnabled = recordBytes[3] != 0;
                    musicEnabled = recordBytes[4] != 0;
                    tutorialAsked = recordBytes[RecordLayout.tutorialAskedOffset] != 0;
                    hasPlayed = recordBytes[RecordLayout.hasPlayedOffset] != 0;
                    if (!sfxEnabled && !musicEnabled) {
                        if (!sfxEnabled && !musicEnabled)
                            settingsChosen = true;
                    } else {
                        settingsChosen = true;
                    }
                    playerLevel = recordBytes[5];
                    promoPending = recordBytes[6] != 0;
                    for (int i1 = 0; i1 < medals.length; i1++) {
                        System.arraycopy(recordBytes, 7 + i1 * 5, medals[i1], 0, 5);
                    }

                    for (int j1 = 0; j1 < objectiveTicks.length; j1++) {
                        for (int k1 = 0; k1 < objectiveTicks[j1].length; k1++) {
                            System.arraycopy(recordBytes, RecordLayout.objectiveTicksOffset + (j1 * (objectiveTicks[j1].length << 1) + k1 * objectiveTicks[j1][k1].length), objectiveTicks[j1][k1], 0, 2);
                        }

                    }

                    for (int l1 = 0; l1 < records.length; l1++) {
                        for (int i2 = 0; i2 < records[l1].length; i2++) {
                            // The 0xff masks stop sign extension of each byte. For example, bytes 00
                            // 00 01 F4 rebuild 500.
                            records[l1][i2] = ((0xff & (recordBytes[RecordLayout.recordsOffset + (l1 * records[l1].length + i2 << 2)])) << 24) |
                                    ((0xff & recordBytes[RecordLayout.recordsOffset + (l1 * records[l1].length + i2 << 2) + 1]) << 16) |
                                    ((0xff & recordBytes[RecordLayout.recordsOffset + (l1 * records[l1].length + i2 << 2) + 2]) << 8) |
                                    ((0xff & recordBytes[RecordLayout.recordsOffset + (l1 * records[l1].length + i2 << 2) + 3]));
                        }

                    }

                    for (int j2 = 0; j2 < carModelCount; j2++)
                        System.arraycopy(recordBytes, RecordLayout.optionsOffset + (j2 << 3), chosenOptions[j2], 0, 8);

                    for (int k2 = 0; k2 < carModelCount; k2++) {
                        for (int l2 = 0; l2 < 8; l2++)
                            System.arraycopy(recordBytes, RecordLayout.achievedOffset + (l2 << 2) + (k2 << 3 << 2), achievedFlags[k2][l2], 0, 4);

                    }

                    for (int i3 = 0; i3 < availability.length; i3++)
                        System.arraycopy(recordBytes, RecordLayout.availabilityOffset + i3 * availability[i3].length, availability[i3], 0, availability[i3].length);

                    System.arraycopy(recordBytes, RecordLayout.flagsOffset, flagArray, 0, RecordLayout.flagsLength);
                    frameIndex = ((0xff & recordBytes[RecordLayout.frameIndexOffset]) << 24) | ((0xff & recordBytes[RecordLayout.frameIndexOffset + 1]) << 16) | ((0xff & recordBytes[RecordLayout.frameIndexOffset + 2]) << 8) | (0xff & recordBytes[RecordLayout.frameIndexOffset + 3]);
                    coins = ((0xff & recordBytes[RecordLayout.coinsOffset]) << 24) | ((0xff & recordBytes[RecordLayout.coinsOffset + 1]) << 16) | ((0xff & recordBytes[RecordLayout.coinsOffset + 2]) << 8) | (0xff & recordBytes[RecordLayout.coinsOffset + 3]);
                    coinsSpent = ((0xff & recordBytes[RecordLayout.coinsSpentOffset]) << 24) | ((0xff & recordBytes[RecordLayout.coinsSpentOffset + 1]) << 16) | ((0xff & recordBytes[RecordLayout.coinsSpentOffset + 2]) << 8) | (0xff & recordBytes[RecordLayout.coinsSpentOffset + 3]);
                    stagesCleared = ((0xff & recordBytes[RecordLayout.stagesClearedOffset]) << 24) | ((0xff & recordBytes[RecordLayout.stagesClearedOffset + 1]) << 16) | ((0xff & recordBytes[RecordLayout.stagesClearedOffset + 2]) << 8) | (0xff & recordBytes[RecordLayout.stagesClearedOffset + 3]);
                    System.arraycopy(recordBytes, RecordLayout.raceSelectionOffset, raceSelection, 0, 6);

                    cheatTrack = recordBytes[RecordLayout.cheatTrackOffset];
                    // currentStage is not stored on its own; it is restored from raceSelection[1].
                    currentStage = raceSelection[1];
                }
                return true;
            }

            resetState();
            saveState();
            return false;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Sets progress to defaults. The setting flags, textBank, playerLevel, promoPending, raceSelection
     * and chosenOptions keep their current values.
     */
    private static void resetState() {
        cheatTrack = -1;
        frameIndex = 0;
        stagesCleared = 0;
        lapCount = 1;
        coins = 0;
        coinsSpent = 0;
        lastSelection = 0;
        currentStage = 0;
        scriptAlt = true;
        tutorialAsked = false;
        hasPlayed = false;
        for (int i = 0; i < medals.length; i++) {
            for (int j = 0; j < medals[i].length; j++) {
                medals[i][j] = -1;
                records[i][j] = -1;
                objectiveTicks[i][j][0] = -1;
                objectiveTicks[i][j][1] = -1;
            }
        }

        for (int k = 0; k < flagArray.length; k++) {
            // Column 5 of carInfo supplies each flag's starting value.
            flagArray[k] = (byte)carInfo[k][5];
        }

        for (int l = 0; l < availability.length; l++)
            for (int i1 = 0; i1 < availability[l].length; i1++)
                availability[l][i1] = 0;

        for (int j1 = 0; j1 < carModelCount; j1++) {
            for (int k1 = 0; k1 < achievedFlags[j1].length; k1++) {
                // A flag becomes 2 when its group or position index is 0, and 0 otherwise. Row
                // k1=0 is all 2s, and row k1=1 becomes {2,0,0,0}.
                for (int l1 = 0; l1 < achievedFlags[j1][k1].length; l1++)
                    if (k1 != 0 && l1 != 0)
                        achievedFlags[j1][k1][l1] = 0;
                    else
                        achievedFlags[j1][k1][l1] = 2;

            }

        }

        // The first availability slot is the only one open after a reset.
        availability[0][0] = 1;
    }

    static void startBust() {
        // The guard stops a second call from restarting crashTimer and overwriting cameraSpeedX while
        // already busted.
        if (!crashActive) {
            cameraSpeedX = player.posY;
            crashActive = true;
            crashTimer = 14336;
            SoundPlayer.stopAll();
            player.gear = 1;
            enterState(54);
        }
    }

    /**
     * ratingGain is
     * skipped during the tutorial. Boost is added only outside the tutorial or from tutorialStep
     * 27 on. A negative countIndex skips the counter.
     */
    private static void addReward(int rewardIndex, int ratingGain, int boostGain, int statIndex, int countIndex, boolean addsToCombo) {
        int amount = rewardAmounts[rewardIndex];
        if (!tutorialMode) {
            rating += ratingGain;
        }
        if (!tutorialMode || tutorialStep >= 27) {
            // Multiplication binds before the shift. For example, boostGain 256 with boostRate
            // 4096 adds 256.
            gaugeValue += boostGain * boostRate >> 12;
        }
        if (gaugeValue > 4096) {
            gaugeValue = 4096;
        }
        eventFlags |= 0x80000;
        if (gameMode != 3 && gameMode != 2 && gameMode != 7 && !tutorialMode) {
            eventFlags |= 4;
        }
        boolean doubled;
        // The partner bonus applies only when gameVariant is 0, 1 or 5 outside modes 2 and 3, and then
        // only while partnerCar is active.
        if (gameVariant != 1 && gameVariant != 0 && gameVariant != 5 || gameMode == 2 || gameMode == 3) {
            doubled = false;
        } else {
            doubled = partnerCar.active;
        }
        // A combo reward builds up driftPoints and restarts driftTimer at 8192. A non-combo reward
        // may be paid twice when doubled is set. Both paths still add the base amount below.
        if (addsToCombo) {
            driftPoints += amount;
            driftCombo++;
            driftTimer = 8192;
        } else {
            if (doubled) {
                score += amount;
                stats[13] += amount;
            }
            eventFlags |= 0x40;
        }
        score += amount;
        stats[statIndex] += amount;
        if (countIndex >= 0) {
            stats[countIndex]++;
        }
    }

    /**
     * Each call overwrites the single slot 0, restarting its 4096 countdown.
     */
    static void showPopup(int id, boolean sticky) {
        popupIds[popupSlot] = id;
        popupTimes[popupSlot] = 4096;
        messageSticky[popupSlot] = sticky;
        if (++popupSlot == 1) {
            popupSlot = 0;
        }
    }

    static void drawPopups(int x, int y) {
        for (int i = 0; i < 1; i++) {
            // While busted this branch also runs after the timer is spent, so the timer keeps
            // going negative and the rise keeps growing.
            if (popupTimes[0] > 0 || crashActive) {
                // text rises up to 30 pixels while the timer runs out
                int rise = (4096 - popupTimes[0]) * 30 / 4096;
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
                uiSprites[2].setCurrentLayer(0);
                if (!crashActive && popupIds[0] != 16) {
                    drawText(new StringBuffer().append("+$").append(rewardAmounts[popupIds[0]]).toString(), 2, x, y - rise, 17);
                } else if (!crashActive && popupIds[0] == 16) {
                    drawText("+Boost", 2, x, y - rise, 17);
                } else {
                    // While busted, the popup shows a loss of half the current cash instead of a
                    // reward.
                    drawText(new StringBuffer().append("-$").append(score / 2).toString(), 2, x, y - rise, 17);
                }
                popupTimes[0] -= frameStep;
            }
        }
    }

    /**
     * Turns an event id into reward arguments: reward index, rating, boost, stat slot, count slot
     * and combo. Unlisted ids, such as 9 from onCollision, give no reward but can still raise a
     * message.
     */
    static void onEvent(int event) {
        switch (event) {
            case 0:
                addReward(2, 2, 10, 5, 6, false);
                break;
            case 1:
                addReward(3, 3, 20, 7, 8, false);
                break;
            case 2:
                addReward(1, 2, 25, 13, -1, false);
                break;
            case 3:
                // Below this speed, event 3 pays nothing but can still raise the message.
                if (player.speed > 227555) {
                    addReward(3, 3, 512, 11, 12, false);
                }
                break;
            case 4:
                addReward(3, 1, 16, 9, 10, false);
                break;
            case 6:
                addReward(4, 2, 85, 3, 4, false);
                break;
            case 7:
            case 12:
                addReward(3, 5, 51, 3, 4, false);
                break;
            case 8:
            case 10:
            case 14:
                addReward(5, 5, 256, 3, 4, true);
                break;
            case 11:
                addReward(5, 5, 256, 3, 4, true);
                break;
            case 13:
                addReward(5, 5, 256, 3, 4, true);
                break;
            case 15:
                if (player.aiPhase >= 2) {
                    // Returning here also skips the message logic at the end.
                    return;
                }
                // Shifted by 10 and then divided by 100. For example, a remaining distance plus
                // offset of 500 gives 512000 / 100 = 5120.
                distanceBonus = ((goalX - player.posX + extraTime) << 10) / 100;
                break;
            case 20:
                slowMotionFinish = true;
                // falls through
            case 16:
                addReward(8, 15, 1536, 1, 2, true);
                break;
            case 17:
                addReward(9, 20, 2048, 1, 2, true);
                break;
            case 18:
                addReward(9, 20, 1536, 1, 2, true);
                break;
            case 19:
                addReward(8, 15, 768, 1, 2, true);
                break;
            default:
                break;
        }
        if (rating > 100) {
            rating = 100;
        }
        if (gaugeValue > 4096) {
            gaugeValue = 4096;
        }
        // A new message is accepted when none is showing or when its id is not lower than the
        // current one. Modes 2, 3 and 7 never show messages.
        if ((messageTimer <= 0 || event + 72 >= messageTextId) && gameMode != 3 && gameMode != 2 && gameMode != 7) {
            if (messageTimer > 0) {
                eventFlags |= 0x80;
            }
            eventFlags |= 1;
            if (event == 17) {
                // Event 17 uses message 88 rather than 17 + 72 = 89.
                messageTextId = 88;
            } else {
                messageTextId = event + 72;
            }
            messageTimer = 16384;
        }
    }

    static void startSlowMotion() {
        slowMotionTimer = 12288;
        slowMotion = true;
    }

    /**
     * Side 0 maps kind 3 to event 17 and kind 1 to event 16, and counts hits for both kinds in
     * mode 1. Other sides map kind 2 to event 7 and kind 3 to event 11. Kind 1 gives event 8 or 9
     * on side 3 depending on gear, and event 10 on any other side. Any other kind on side 0 does
     * nothing.
     */
    static void onCollision(Car other, int side) {
        if (side == 0) {
            if (gameMode == 1) {
                if (other.kind == 3) {
                    collected++;
                } else if (other.kind == 1) {
                    collected++;
                }
            }
            if (other.kind == 3) {
                onEvent(17);
                return;
            }
            if (other.kind == 1) {
                onEvent(16);
                return;
            }
        } else {
            if (other.kind == 2) {
                onEvent(7);
                return;
            }
            if (other.kind == 1) {
                if (side == 3) {
                    if (player.gear > 1) {
                        onEvent(9);
                        return;
                    }
                    onEvent(8);
                    return;
                }
                onEvent(10);
                return;
            }
            if (other.kind == 3) {
                onEvent(11);
            }
        }
    }

    /**
     * Fields must be read in the exact order they are stored in resource "/6". Returns the entry's
     * first byte, or -1 if reading fails. A failure is swallowed and can leave the car partly
     * filled.
     */
    private static int loadCar(int entry, Car car) {
        int result = -1;
        try {
            SoundPlayer.open("/6");
            SoundPlayer.seekTo(entry);
            car.placeAt(0, 0, 0, 0);
            result = SoundPlayer.readByte();
            SoundPlayer.readByte();
            // Whole units become 20.12 fixed point.
            car.accelRate = SoundPlayer.readUnsignedShort() << 12;
            car.steer = SoundPlayer.toFixedPoint(SoundPlayer.readUnsignedShort());
            // speeds are stored scaled by 10/36 in 20.12 fixed point
            for (int i = 0; i < 4; i++) {
                int value = SoundPlayer.readUnsignedShort();
                car.throttleTable[i] = (value << 12) * 10 / 36;
            }
            int shiftCount = SoundPlayer.readByte();
            // Slot 0 is fixed at 0, so the array has one more element than the stored count.
            car.gearLimits = new int[shiftCount + 1];
            car.gearLimits[0] = 0;
            for (int i = 0; i < shiftCount; i++) {
                int value = SoundPlayer.readUnsignedShort();
                car.gearLimits[i + 1] = (value << 12) * 10 / 36;
            }
            car.stats = new short[12];
            // (byte * 10) is shifted before the division. For example, 50 gives (500 << 12) / 1000
            // = 2048.
            car.stats[0] = (short) ((SoundPlayer.readByte() * 10 << 12) / 1000);
            car.stats[1] = (short) ((SoundPlayer.readByte() * 10 << 12) / 1000);
            // stats[3] is never set here.
            car.stats[2] = (short) (SoundPlayer.readByte() * 100);
            car.durability = car.stats[2];
            car.stats[4] = (short) SoundPlayer.readByte();
            car.stats[5] = (short) SoundPlayer.readByte();
            car.stats[6] = (short) SoundPlayer.readByte();
            car.stats[7] = (short) SoundPlayer.readByte();
            car.stats[8] = (short) SoundPlayer.readByte();
            car.stats[9] = (short) (SoundPlayer.readByte() * 10);
            car.stats[10] = (short) SoundPlayer.readByte();
            car.stats[11] = (short) SoundPlayer.readByte();
            if (car.kind == 0) {
                Car.pathData = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    int count = SoundPlayer.readByte();
                    Car.pathData[i] = new byte[count * 3];
                    if (count > 0) {
                        SoundPlayer.readBytes(Car.pathData[i], 0, count * 3);
                    }
                }
            } else {
                // Cars other than the player skip the same six path lists, so the reader stays
                // aligned for paletteId.
                for (int i = 0; i < 6; i++) {
                    SoundPlayer.skipBytes(SoundPlayer.readByte() * 3);
                }
            }
            if (car.kind == 0 && raceSelection[4] == 0) {
                applyPowerUp();
            }
            car.paintCount = (byte) SoundPlayer.readByte();
        } catch (Exception e) {}
        return result;
    }

    /**
     * charMap gets 8365 entries. Each keyOrder value maps to its position, cast through byte, and
     * 187 is forced to 25. fontMetricsTable gets three rows of four shorts from entries 1 to 3 of the
     * file SoundPlayer already has open, so a file must be opened before this is called. Read
     * errors are swallowed and can leave fontMetricsTable rows at zero.
     */
    private static void initCharMap() {
        charMap = new short[64 + 8301];
        fontMetricsTable = new short[3][4];
        try {
            for (int l1 = 0; l1 < charMap.length; l1++)
                charMap[l1] = 0;

            for (int l = 0; l < keyOrder.length; l++) {
                charMap[keyOrder[l]] = (byte)l;
            }

            charMap[187] = 25;
            for (int i1 = 0; i1 < 3; i1++) {
                SoundPlayer.seekTo(i1 + 1);
                for (int j1 = 0; j1 < 4; j1++) {
                    fontMetricsTable[i1][j1] = (short)SoundPlayer.readUnsignedShort();
                }

            }

            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * clipId selects the image and fontIndex the uiSprites slot. fontIndex also indexes
     * fontMetricsTable, which has three rows, so it must be 0 to 2. The sprite holds a reference to the shared charMap array
     * and does not get its own copy.
     */
    private static void loadFont(int clipId, int fontIndex) {
        uiSprites[fontIndex] = new SpriteSheet();
        uiSprites[fontIndex].loadSheet(SoundPlayer.readClip(clipId), 0);
        uiSprites[fontIndex].charMap = charMap;
        uiSprites[fontIndex].buildLayer(0, 0, -1, -1);
        uiSprites[fontIndex].buildLayer(1, 0, -1, -1);
        uiSprites[fontIndex].buildLayer(0, 0, -1, -1);
        uiSprites[fontIndex].fontMetrics = fontMetricsTable[fontIndex];
    }

    /*
     * Loads one level's data from the "/2" resource into static fields and manages the sprites that
     * level refers to. loadLevel reads the level record strictly in order: colours, layout values,
     * path points, enemy and item pairs, layer frames, entities, animations and per-segment track
     * data. Everything else reads the static arrays it leaves behind. prepareEnemySprites walks objectSprites
     * and objectHitSprites, so loadLevel must run first, and the sprites and spriteLoaded arrays must already
     * be allocated. blendColor mixes two colours, and createSprite and setSprite build SpriteSheet objects
     * from resource data by id.
     */

	private static void loadLevel(int worldId, int levelIndex)
	{
		try
		{
			int cnt, i, j;
			// SoundPlayer is used as one sequential stream, so every read below must match the file
			// layout byte for byte. On any exception the load stops at that point, and the fields
			// already assigned keep their new values.
			SoundPlayer.open("/2");
			SoundPlayer.seekTo(worldId);
			cnt = SoundPlayer.readByte();
			for(i=0;i<cnt;i++)
			{
				// Each level entry is a count byte, count five-byte records, a short j and j
				// shorts. Only the entry at levelIndex keeps its shorts; the others are skipped as
				// 2*j bytes.
				SoundPlayer.skipBytes(SoundPlayer.readByte() * 5);
				j = SoundPlayer.readUnsignedShort();
				if (i != levelIndex) SoundPlayer.skipBytes(j << 1);
				else
				{
					segmentDecor = new short[j];
					for(int k=0;k<j;k++)
						segmentDecor[k] = (short) SoundPlayer.readUnsignedShort();
				}
			}

			layoutParams = new int[7];
			layoutParams[0] = SoundPlayer.readByte();
			// This override replaces the stored first layout byte with 12 under the condition
			// described at raceSelection.
			if ((!quickRace && raceSelection[1] == 6) || (quickRace && trackIndex == 6))
				layoutParams[0] = 12;
			layoutParams[1] = SoundPlayer.readByte();
			
			horizonBaseX = SoundPlayer.readByte();
			horizonBaseY = SoundPlayer.readByte();
			horizonDivX = SoundPlayer.readByte();
			horizonDiv = SoundPlayer.readByte();
			// A colour is built from three bytes, red then green then blue, with alpha forced to
			// opaque. For example, bytes 0x12, 0x34, 0x56 give 0xFF123456. The same pattern
			// repeats for every colour below.
			colorPrimary = SoundPlayer.readByte();
			colorPrimary <<= 8;
			colorPrimary |= SoundPlayer.readByte() & 0xFF;
			colorPrimary <<= 8;
			colorPrimary |= SoundPlayer.readByte() & 0xFF;
			colorPrimary |= 0xFF000000;
			// These three bytes are read only to move the stream past them.
			SoundPlayer.readByte();
			SoundPlayer.readByte();
			SoundPlayer.readByte();
			colorSecondary = SoundPlayer.readByte();
			colorSecondary <<= 8;
			colorSecondary |= SoundPlayer.readByte() & 0xFF;
			colorSecondary <<= 8;
			colorSecondary |= SoundPlayer.readByte() & 0xFF;
			colorSecondary |= 0xFF000000;
			farGroundColor = SoundPlayer.readByte();
			farGroundColor <<= 8;
			farGroundColor |= SoundPlayer.readByte() & 0xFF;
			farGroundColor <<= 8;
			farGroundColor |= SoundPlayer.readByte() & 0xFF;
			farGroundColor |= 0xFF000000;
			fogColor = SoundPlayer.readByte();
			fogColor <<= 8;
			fogColor |= SoundPlayer.readByte() & 0xFF;
			fogColor <<= 8;
			fogColor |= SoundPlayer.readByte() & 0xFF;
			fogColor |= 0xFF000000;
			fogStart = SoundPlayer.readUnsignedShort();
			layoutParams[2] = SoundPlayer.readByte();
			layoutParams[3] = SoundPlayer.readByte();			
			if ((!quickRace && raceSelection[1] == 6) || (quickRace && trackIndex == 6))
			{
				layoutParams[2] = 22;
				layoutParams[3] = 22;
			}			
			
			layoutParams[4] = SoundPlayer.readUnsignedShort();
			layoutParams[5] = SoundPlayer.readUnsignedShort();
			layoutParams[6] = SoundPlayer.readUnsignedShort();
			groundColorEven = SoundPlayer.readByte();
			groundColorEven <<= 8;
			groundColorEven |= SoundPlayer.readByte() & 0xFF;
			groundColorEven <<= 8;
			groundColorEven |= SoundPlayer.readByte() & 0xFF;
			groundColorEven |= 0xFF000000;
			groundColorOdd = SoundPlayer.readByte();
			groundColorOdd <<= 8;
			groundColorOdd |= SoundPlayer.readByte() & 0xFF;
			groundColorOdd <<= 8;
			groundColorOdd |= SoundPlayer.readByte() & 0xFF;
			groundColorOdd |= 0xFF000000;

			SoundPlayer.readByte();
			SoundPlayer.readByte();
			SoundPlayer.readByte();
			roadHalfWidth = SoundPlayer.readUnsignedShort();
			roadEdgeMargin = SoundPlayer.readUnsignedShort();
			speedLineColorLeft = SoundPlayer.readByte();
			speedLineColorLeft <<= 8;
			speedLineColorLeft |= SoundPlayer.readByte() & 0xFF;
			speedLineColorLeft <<= 8;
			speedLineColorLeft |= SoundPlayer.readByte() & 0xFF;
			speedLineColorLeft |= 0xFF000000;
			speedLineColor = SoundPlayer.readByte();
			speedLineColor <<= 8;
			speedLineColor |= SoundPlayer.readByte() & 0xFF;
			speedLineColor <<= 8;
			speedLineColor |= SoundPlayer.readByte() & 0xFF;
			speedLineColor |= 0xFF000000;
			
			// bits 4-6 hold the scale, bits 0-3 the flag bits
			byte packed = (byte) SoundPlayer.readByte();
			// For example, packed 0x35 gives roadLaneCount 3 and pavedLaneMask 5. A scale of 0 makes the
			// division below throw, which ends the load.
			roadLaneCount = (byte) ((packed & 0x70) >> 4);
			pavedLaneMask = 0xf & packed;
			// With roadHalfWidth 120 and roadLaneCount 3, stride is 80 and firstLaneX is -(240)/2 + 40 =
			// -80.
			laneWidth = (roadHalfWidth << 1) / roadLaneCount;
			firstLaneX = -(laneWidth * roadLaneCount) / 2 + laneWidth / 2;
			setBitCount = 0;
			// Only the low roadLaneCount bits of pavedLaneMask are counted. With pavedLaneMask 5 (binary 101)
			// and scale 3, setBitCount is 2.
			for(i=0;i<roadLaneCount;i++)
			{
				if(((pavedLaneMask>>i) & 1) == 1) setBitCount++;
			}
			
			bgColor = SoundPlayer.readByte();
			bgColor <<= 8;
			bgColor |= SoundPlayer.readByte() & 0xFF;
			bgColor <<= 8;
			bgColor |= SoundPlayer.readByte() & 0xFF;
			bgColor |= 0xFF000000;
			clearColor = SoundPlayer.readByte();
			clearColor <<= 8;
			clearColor |= SoundPlayer.readByte() & 0xFF;
			clearColor <<= 8;
			clearColor |= SoundPlayer.readByte() & 0xFF;
			clearColor |= 0xFF000000;

			SoundPlayer.readByte();
			structureColorEven = SoundPlayer.readByte();
			structureColorEven <<= 8;
			structureColorEven |= SoundPlayer.readByte() & 0xFF;
			structureColorEven <<= 8;
			structureColorEven |= SoundPlayer.readByte() & 0xFF;
			structureColorEven  |= 0xFF000000;
			paletteColor2 = SoundPlayer.readByte();
			paletteColor2 <<= 8;
			paletteColor2 |= SoundPlayer.readByte() & 0xFF;
			paletteColor2 <<= 8;
			paletteColor2 |= SoundPlayer.readByte() & 0xFF;
			paletteColor2  |= 0xFF000000;
			structureColorOdd = SoundPlayer.readByte();
			structureColorOdd <<= 8;
			structureColorOdd |= SoundPlayer.readByte() & 0xFF;
			structureColorOdd <<= 8;
			structureColorOdd |= SoundPlayer.readByte() & 0xFF;
			structureColorOdd  |= 0xFF000000;
			paletteColor4 = SoundPlayer.readByte();
			paletteColor4 <<= 8;
			paletteColor4 |= SoundPlayer.readByte() & 0xFF;
			paletteColor4 <<= 8;
			paletteColor4 |= SoundPlayer.readByte() & 0xFF;
			paletteColor4  |= 0xFF000000;
			structureColor = SoundPlayer.readByte();
			structureColor <<= 8;
			structureColor |= SoundPlayer.readByte() & 0xFF;
			structureColor <<= 8;
			structureColor |= SoundPlayer.readByte() & 0xFF;
			structureColor  |= 0xFF000000;
			
			wallSpread = SoundPlayer.readUnsignedShort();
			wallRise = SoundPlayer.readUnsignedShort();
			wallHeight = SoundPlayer.readUnsignedShort();
			
			wallColorEven = SoundPlayer.readByte();
			wallColorEven <<= 8;
			wallColorEven |= SoundPlayer.readByte() & 0xFF;
			wallColorEven <<= 8;
			wallColorEven |= SoundPlayer.readByte() & 0xFF;
			wallColorEven  |= 0xFF000000;
			wallColorOdd = SoundPlayer.readByte();
			wallColorOdd <<= 8;
			wallColorOdd |= SoundPlayer.readByte() & 0xFF;
			wallColorOdd <<= 8;
			wallColorOdd |= SoundPlayer.readByte() & 0xFF;
			wallColorOdd  |= 0xFF000000;
			
			sideSpread = SoundPlayer.readUnsignedShort();
			buildingFrontShade = SoundPlayer.readByte();
			buildingLeftShade = SoundPlayer.readByte();
			buildingRightTint = SoundPlayer.readByte();
			buildingCount = SoundPlayer.readByte();
			// Each point is an opaque colour followed by two shorts. A count of zero nulls all
			// three arrays so that nothing from the previous level remains.
			if (buildingCount != 0)
			{
				buildingColors = new int[buildingCount];
				decorWidth = new short[buildingCount];
				decorHeight = new short[buildingCount];
				for (i = 0; i < buildingCount; i++)
				{
					buildingColors[i] = SoundPlayer.readByte();
					buildingColors[i] <<= 8;
					buildingColors[i] |= SoundPlayer.readByte() & 0xFF;
					buildingColors[i] <<= 8;
					buildingColors[i] |= SoundPlayer.readByte() & 0xFF;
					buildingColors[i] |= 0xFF000000;
					decorWidth[i] = (short)SoundPlayer.readUnsignedShort();
					decorHeight[i] = (short)SoundPlayer.readUnsignedShort();
				}
			} else
			{
				buildingColors = null;
				decorWidth = null;
				decorHeight = null;
			}
			// When count is 0 or less, the four enemy arrays are not reassigned.
			int count = SoundPlayer.readUnsignedShort();
			if (count > 0)
			{
				objectHeights = new int[count];
				objectWidths = new int[count];
				objectSprites = new short[count][];
				objectHitSprites = new short[count][];
				for (i = 0; i < count; i++)
				{
					int b1 = SoundPlayer.readByte();
					int b2 = SoundPlayer.readByte();
					int b3 = SoundPlayer.readByte();
					int b4 = SoundPlayer.readByte();
					// A byte of 255 marks an absent value. A pair is stored only when both of its
					// values are present, so objectSprites[i] or objectHitSprites[i] may be null.
					if (b1 == 255) b1 = -1;
					if (b2 == 255) b2 = -1;
					if (b3 == 255) b3 = -1;
					if (b4 == 255) b4 = -1;
					if (b1 >= 0 && b2 >= 0)
					{
						objectSprites[i] = new short[2];
						objectSprites[i][0] = (short)b1;
						objectSprites[i][1] = (short)b2;
					}
					if (b3 >= 0 && b4 >= 0)
					{
						objectHitSprites[i] = new short[3];
						objectHitSprites[i][0] = (short)b3;
						objectHitSprites[i][1] = (short)b4;
						// The third item value always starts at 0.
						objectHitSprites[i][2] = 0;
					}
					objectHeights[i] = SoundPlayer.readUnsignedShort();
					objectWidths[i] = SoundPlayer.readUnsignedShort();
				}
			}
			shapeCount = SoundPlayer.readUnsignedShort();
			if (shapeCount > 0)
			{
				shapeCommandCounts = new byte[shapeCount];
				shapeCommands = new short[shapeCount][][];
				shapeSpans = new short[shapeCount][];
				for (int n = 0; n < shapeCount; n++)
				{
					int pairCount = SoundPlayer.readByte();
					if (pairCount > 0)
					{
						// pairCount counts pairs, so 2*pairCount shorts are read.
						shapeSpans[n] = new short[pairCount << 1];
						for (int k = 0; k < shapeSpans[n].length; k++)
							shapeSpans[n][k] = (short)SoundPlayer.readUnsignedShort();
					}
					shapeCommandCounts[n] = (byte)SoundPlayer.readByte();
					// The byte stored in shapeCommandCounts[n] is the number of frame records that follow.
					// Each frame record starts with a type byte.
					shapeCommands[n] = new short[shapeCommandCounts[n]][];
					for (i = 0; i < shapeCommandCounts[n]; i++)
					{
						byte type;
						// Type 0 is stored as four entries holding three bytes; types 1 and 3 hold
						// four shorts; type 2 holds six shorts. For any other type the entry stays
						// null and no further bytes are read for it.
						if ((type = (byte)SoundPlayer.readByte()) == 0)
						{
							shapeCommands[n][i] = new short[4];
							shapeCommands[n][i][0] = (short)type;
							shapeCommands[n][i][1] = (short)SoundPlayer.readByte();
							shapeCommands[n][i][2] = (short)SoundPlayer.readByte();
							shapeCommands[n][i][3] = (short)SoundPlayer.readByte();
						} else {
							if (type == 1)
							{
								shapeCommands[n][i] = new short[5];
								shapeCommands[n][i][0] = (short)type;
								shapeCommands[n][i][1] = (short)SoundPlayer.readUnsignedShort();
								shapeCommands[n][i][2] = (short)SoundPlayer.readUnsignedShort();
								shapeCommands[n][i][3] = (short)SoundPlayer.readUnsignedShort();
								shapeCommands[n][i][4] = (short)SoundPlayer.readUnsignedShort();
							} else {
								if (type == 2)
								{
									shapeCommands[n][i] = new short[7];
									shapeCommands[n][i][0] = (short)type;
									shapeCommands[n][i][1] = (short)SoundPlayer.readUnsignedShort();
									shapeCommands[n][i][2] = (short)SoundPlayer.readUnsignedShort();
									shapeCommands[n][i][3] = (short)SoundPlayer.readUnsignedShort();
									shapeCommands[n][i][4] = (short)SoundPlayer.readUnsignedShort();
									shapeCommands[n][i][5] = (short)SoundPlayer.readUnsignedShort();
									shapeCommands[n][i][6] = (short)SoundPlayer.readUnsignedShort();
								} else {
									if (type == 3)
									{
										shapeCommands[n][i] = new short[5];
										shapeCommands[n][i][0] = (short)type;
										shapeCommands[n][i][1] = (short)SoundPlayer.readUnsignedShort();
										shapeCommands[n][i][2] = (short)SoundPlayer.readUnsignedShort();
										shapeCommands[n][i][3] = (short)SoundPlayer.readUnsignedShort();
										shapeCommands[n][i][4] = (short)SoundPlayer.readUnsignedShort();
									}
								}
							}
						}
					}
				}
			}
			entityCount = SoundPlayer.readUnsignedShort();
			if (entityCount > 0)
			{
				sideEntityReach = new int[entityCount];
				entityFlags = new byte[entityCount];
				entityColors = new int[entityCount][2];
				for (int n = 0; n < entityCount; n++)
				{
					sideEntityReach[n] = SoundPlayer.readUnsignedShort();
					entityFlags[n] = (byte)SoundPlayer.readByte();
					// Each entity carries two opaque colours built the same way as the level
					// colours.
					for (int k = 0; k < 2; k++)
					{
						entityColors[n][k] = SoundPlayer.readByte();
						entityColors[n][k] <<= 8;
						entityColors[n][k] |= SoundPlayer.readByte() & 0xFF;
						entityColors[n][k] <<= 8;
						entityColors[n][k] |= SoundPlayer.readByte() & 0xFF;
						entityColors[n][k] |= 0xFF000000;
					}
				}
			}
			placedObjectCount = SoundPlayer.readUnsignedShort();
			if (placedObjectCount > 0)
			{
				placedObjectKinds = new byte[placedObjectCount];
				placedObjectX = new short[placedObjectCount];
				for (int n = 0; n < placedObjectCount; n++)
				{
					placedObjectKinds[n] = (byte)SoundPlayer.readByte();
					placedObjectX[n] = (short)SoundPlayer.readUnsignedShort();
				}
			}
			// This replaces the eight coordinate pairs with zeroed ones for the new level.
			Globals.slotCoords = new int[8][];
			for (i = 0; i < 8; i++)
				Globals.slotCoords[i] = new int[2];
			SoundPlayer.readByte();
			// The segment count sets the length of all the per-segment arrays, and segmentDecor must be
			// at least this long for the loop below.
			segmentDeltaAngle = new int[segmentCount = SoundPlayer.readUnsignedShort()];
			segmentAngle = new int[segmentCount];
			segmentFlags = new byte[segmentCount];
			// each segment packs two signed 5-bit angles and 6 flag bits
			for (i = 0; i < segmentCount; i++)
			{
				int segment = SoundPlayer.readUnsignedShort();
				// Bits 11 to 15 and bits 6 to 10 are 5-bit two's-complement values, and bits 0 to
				// 5 are flags. Each value is scaled by 2048/360. For example, a field of 20
				// becomes -12, and (-12 << 11) / 360 truncates to -68.
				int angle = (segment >> 11) & 31;
				if (angle > 15)angle -= 32;
				segmentDeltaAngle[i] = (angle << 11) / 360;
				angle = (segment >> 6) & 31;
				if (angle > 15)angle -= 32;
				segmentAngle[i] = (angle << 11) / 360;
				segmentFlags[i] = (byte)(segment & 63);
			}
			for (i = 0; i < segmentCount; i++)
			{
				short segmentCode = (short) SoundPlayer.readUnsignedShort();
				// A stored value from the level entry takes priority, and the per-segment short
				// fills only its zero entries.
				if (segmentDecor[i] == 0) segmentDecor[i] = segmentCode;
				// entries tagged 0x4000 refer to an animation entry
				if ((segmentDecor[i] & 61440) == 16384)
				{
					int enemyIndex = placedObjectKinds[segmentDecor[i] & 2047] & 0xff;
					if (gameMode == 4 && objectSprites[enemyIndex][1] != 1) segmentDecor[i] = 0;
				}
			}
			segmentStyle = new byte[segmentCount];
			for(i=0;i<segmentCount;i++)
				segmentStyle[i] = (byte) SoundPlayer.readByte();
			scaledImages = new Image[count+11][];
			scaledOffsets = new byte[count+11][];
			// Modes 2, 3, 4 and 7 clear modeAllowsRival, and every other mode sets it.
			if (gameMode == 4 || gameMode == 2 || gameMode == 3 || gameMode == 7) modeAllowsRival = false;
			else modeAllowsRival = true;
			tickCount = 0;
			
			// These are fixed eight-entry tables, the same for every level, in which entry 4 is
			// zero in all three.
			cameraHeightTargets = new int[8];
			cameraHeightTargets[0] = 280; cameraHeightTargets[1] = 280; cameraHeightTargets[2] = 260; cameraHeightTargets[3] = 250;
			cameraHeightTargets[4] = 0;
			cameraHeightTargets[5] = 240; cameraHeightTargets[6] = 230; cameraHeightTargets[7] = 250;
			focalLengthTargets = new int[8];
			focalLengthTargets[0] = 128; focalLengthTargets[1] = 128; focalLengthTargets[2] = 120; focalLengthTargets[3] = 115;
			focalLengthTargets[4] = 0;
			focalLengthTargets[5] = 110; focalLengthTargets[6] = 105; focalLengthTargets[7] = 115;
			cameraPitchTargets = new int[8];
			cameraPitchTargets[0] = 0; cameraPitchTargets[1] = 0; cameraPitchTargets[2] = 10; cameraPitchTargets[3] = 20;	
			cameraPitchTargets[4] = 0;
			cameraPitchTargets[5] = 30; cameraPitchTargets[6] = 40; cameraPitchTargets[7] = 20;
			
			SoundPlayer.closePack();
			
		} catch(Exception e)
		{
		}
	}

	/**
	 * With all false, the method only marks in spriteLoaded the sprite ids used by each enemy
	 * record and its item. With all true, it calls buildSprite for each enemy into slot n + 11 and
	 * then drops the shared sprites. Each enemy's sprite is dropped except id 25 when gameVariant is 5,
	 * and each item sprite still holding source data has frame 0 prepared before that data is
	 * released. System.gc runs in both cases.
	 */
	private static void prepareEnemySprites(boolean buildCopies)
	{
		for (int n = 0; n < objectSprites.length; n++)
		{
			if (objectSprites[n] != null)
			{
				short enemySprite = objectSprites[n][0];
				short enemyFrame = objectSprites[n][1];
				if (buildCopies)
				{
					buildSprite(n + 11, enemySprite, enemyFrame, -1, -1, 4);
				} else spriteLoaded[enemySprite] = true;
				// Only items of enemy records that are present are marked, because this check sits
				// inside the objectSprites[n] != null branch.
				if (objectHitSprites[n] != null && objectHitSprites[n][0] >= 0 && !buildCopies)
					spriteLoaded[objectHitSprites[n][0]] = true;
			}
		}
		if (buildCopies)
		{
			for (int n = 0; n < objectSprites.length; n++)
			{
				if (objectSprites[n] != null && (gameVariant != 5 || objectSprites[n][0] != 25))
					sprites[objectSprites[n][0]] = null;
				if (objectHitSprites[n] != null)
				{
					// This assumes that sprites holds an object at every item id.
					SpriteSheet sprite = sprites[objectHitSprites[n][0]];
					if (sprite.pixelStream != null)
					{
						sprite.buildLayer(0, 0, -1, -1);
						sprite.releaseData();
					}
				}
			}
		}
		System.gc();
	}

	/**
	 * Blends fromColor toward toColor one channel at a time, with a fade of 256 or more returning
	 * toColor, 0 or less returning fromColor, and the input alpha ignored. For example, a toColor
	 * red of 0xFF, a fromColor red of 0 and fade 128 give (0xFF0000*128) >> 8 masked to 0x7F0000.
	 */
	private static int blendColor(int toColor, int fromColor, int fade)
	{
		int channelMask = 0xff0000;
		int blended = 0xff << 24;
		
		if (fade <= 0)
			return fromColor;
		if (fade >= 256)
			return toColor;
		
		do
		{
			// The red products can exceed the int range and wrap negative, and the arithmetic
			// shift then sign-extends. Masking with channelMask keeps only this channel's bits, which are
			// still correct because the true sum stays below 2^32.
			int val = ((((toColor & channelMask) * fade) + ((fromColor & channelMask) * (256 - fade))) >> 8) & channelMask;
			blended |= val;
			// The mask steps from red to green to blue, and the loop ends once it shifts to 0.
			channelMask >>= 8;
		} while (channelMask > 0);
		
		return blended;
	}

	/**
	 * The sprite is built from the resource data for id, using colour col. When load is true,
	 * every frame is prepared and the source data is released, so no later frame preparation from
	 * source is possible.
	 */
	private static SpriteSheet createSprite(int id, boolean prebuildFrames, int type, int col)
	{
		SpriteSheet s = new SpriteSheet();
		s.loadSheet(SoundPlayer.readClip(id), 0);
		if (prebuildFrames)
		{
			for (int i = 0; i < s.layerCount; i++)
				s.buildLayer(i, 0, col, -1);
			s.releaseData();
		}
		
		return s;
	}
	/**
	 * setSprite stores the new sprite in the shared table under its own id, using colour -1.
	 */
	private static void setSprite(int id, boolean prebuildFrames)
	{
		sprites[id] = createSprite(id, prebuildFrames, 0, -1);
	}

    /*
     * Runs the staged menu loader and its matching unloader. loadMenuStep does one numbered step per call:
     * it opens data sources "/3" to "/9" in a fixed order, reads tables into the static fields and
     * builds sprites and layers. It returns true once step 39 is reached. A long step repeats itself
     * by decrementing loadProgress before the shared increment, so a per-entry loop spreads over many
     * calls while loadEntry keeps the position between them. releaseMenuResources drops most of what
     * the loader filled, but keeps the selected entry's sprite and sprite 27.
     */

	/**
	 * Returns false after running one step and advancing loadProgress. It returns true only at step
	 * 39, which leaves loadProgress unchanged, so later calls keep returning true. An IOException
	 * propagates before the increment, so the next call retries the same step.
	 */
	private static boolean loadMenuStep() throws IOException {
		// Trigger garbage collection
		System.gc();

		switch (loadProgress) {
			// ============================================
			// Step 1: Load section data from "/3"
			// ============================================
			case 1:
				SoundPlayer.resetTrack();
				SoundPlayer.open("/3");
				SoundPlayer.loadTextEntries(0, textBank);
				SoundPlayer.closePack();
				break;

				// ============================================
				// Step 3: Allocate per-entry arrays
				// ============================================
			case 3:
				// saveState runs before the per-entry arrays are replaced.
				saveState();
				colorMasks = new int[carModelCount][8];
				paintColors = new int[carModelCount][];
				extraSpriteIds = new byte[carModelCount];
				statTable = new short[carModelCount][6];
				previewOptions = new byte[8];
				previewWeights = new int[5];
				menuItems = new int[carModelCount];
				// "/6" stays open across every pass of step 4 and is closed only by its final
				// pass.
				SoundPlayer.open("/6");
				loadEntry = 0;
				break;
				
				// ============================================
				// Step 4: Read one entry per pass
				// ============================================
			case 4:
				if (loadEntry < carModelCount) {
					int cur = loadEntry;
					// Each entry is found through its own offset, so records need not be stored in
					// entry order.
					SoundPlayer.seekTo(carInfo[cur][0]);
					menuItems[cur] = SoundPlayer.readByte();
					SoundPlayer.skipBytes(13);
					SoundPlayer.skipBytes(SoundPlayer.readByte() * 2 + 11);

					int index = 0;
					while (index < 6) {
						// Each of the six groups is a count byte followed by three bytes per item.
						// The items are skipped, not stored.
						SoundPlayer.skipBytes(3 * SoundPlayer.readByte());
						index++;
					}

					int colorCount = SoundPlayer.readByte();
					paintColors[cur] = new int[colorCount];

					for (index = 0; index < colorCount; index++) {
						// Reads three bytes as R, G and B with alpha forced opaque, e.g. 0x12,
						// 0x34, 0x56 gives 0xFF123456.
						paintColors[cur][index] = 0xff000000 | (SoundPlayer.readByte() << 16)
								| ((SoundPlayer.readByte() & 255) << 8)
								| (SoundPlayer.readByte() & 255);
					}

					extraSpriteIds[cur] = (byte) SoundPlayer.readByte();
					statTable[cur][0] = (short) SoundPlayer.readUnsignedShort();
					statTable[cur][1] = (short) SoundPlayer.readUnsignedShort();
					statTable[cur][2] = (short) SoundPlayer.readByte();
					statTable[cur][3] = (short) SoundPlayer.readByte();
					int maskCount = SoundPlayer.readByte();

					for (index = 0; index < maskCount; index++) {
						int slot = SoundPlayer.readByte();
						// The slot byte from the data picks one of the eight masks, so it must be
						// in 0..7.
						colorMasks[cur][slot] = SoundPlayer.readUnsignedShort();
					}

					for (index = 0; index < 8; index++) {
						// Forces bit 0 on in every slot. Slot 0 is then overwritten by the
						// full-palette mask below.
						colorMasks[cur][index] |= 1;
					}

					// Slot 0 enables every color of the palette
					colorMasks[cur][0] = (1 << paintColors[cur].length) - 1;
					// Cancels the increment below, so the next call reruns step 4 for the next
					// entry. Once all entries are read, the else branch closes "/6" and the step
					// advances to 5.
					loadProgress--;
					loadEntry++;
				} else {
					SoundPlayer.closePack();
				}
				break;
				
				// ============================================
				// Step 5: Load title sprite
				// ============================================
			case 5:
				SoundPlayer.open("/9");
				if (titleSprite == null) {
					// The null check means the title sprite is built only once across loads; screen 17
					// also sets its frame.
					titleSprite = createSprite(0, false, 0, -1);
					if (nextState == 17) {
						titleSprite.buildLayer(0, 0, -1, -1);
					}
				}
				SoundPlayer.closePack();
				// "/4" stays open through steps 6 and 8 and is closed at the end of step 8.
				SoundPlayer.open("/4");
				break;
				
				// ============================================
				// Step 6: Load background sprite
				// ============================================
			case 6:
				if (backgroundSprite == null) {
					backgroundSprite = createSprite(23, false, 0, -1);
				}

				// releaseData runs on every load, including when the background sprite already
				// existed.
				backgroundSprite.releaseData();
				System.gc();
				break;

				// ============================================
				// Step 8: Load world sprites
				// ============================================
			case 8:
				// Uses sprite ids 24 to 30.
				worldSprites = new SpriteSheet[trackCount];
				for (int o = 0; o < trackCount; o++) {
					worldSprites[o] = createSprite(o + 24, false, 0, -1);
				}
				SoundPlayer.closePack();
				break;

				// ============================================
				// Step 9: Open "/5"
				// ============================================
			case 9:
				// "/5" stays open until step 25 closes it.
				SoundPlayer.open("/5");
				break;
				
				// ============================================
				// Step 10: Rebuild layer 0
				// ============================================
			case 10:
				// Drops the old layer and collects garbage before building its replacement, so
				// both never stay referenced together.
				uiSprites[0] = null;
				System.gc();
				loadFont(0, 0);
				break;
				
				// ============================================
				// Step 12: Rebuild layer 1
				// ============================================
			case 12:
				uiSprites[1] = null;
				System.gc();
				loadFont(1, 1);
				uiSprites[1].buildLayer(1, 0, -1, -1);
				break;

				// ============================================
				// Step 13: Build layer 2
				// ============================================
			case 13:
				// Unlike layers 0 and 1, layer 2 is not cleared first.
				loadFont(2, 2);
				break;
				
				// ============================================
				// Step 14: Reset the entry index
				// ============================================
			case 14:
				loadEntry = 0;
				break;

				// ============================================
				// Step 15: Load sprite 43
				// ============================================
			case 15:
				setSprite(43, false);
				break;
				
				// ============================================
				// Step 16: Load the extra sprite of each entry
				// ============================================
			case 16:
				if (loadEntry < carModelCount) {
					// -1 marks an entry with no extra sprite.
					if (extraSpriteIds[loadEntry] != -1) {
						setSprite(extraSpriteIds[loadEntry], false);
					}
					loadProgress--;
					loadEntry++;
				} else {
					// Finishing the loop resets loadEntry and lets the step advance to 17.
					loadEntry = 0;
				}
				break;

				// ============================================
				// Step 18: Load sprite 28
				// ============================================
			case 18:
				setSprite(28, false);
				break;

				// ============================================
				// Step 19: Load sprites 27, 46 and 45
				// ============================================
			case 19:
				// SpriteSheet 27 is also the one releaseMenuResources keeps.
				sprites[27] = createSprite(27, true, 0, 57);
				sprites[46] = createSprite(46, true, 0, 18);
				sprites[45] = createSprite(45, true, 0, 16);
				break;

				// ============================================
				// Step 21: Load the sprite of each entry
				// ============================================
			case 21:
				if (loadEntry < carModelCount) {
					setSprite(carInfo[loadEntry][2], false);
					loadEntry++;
					loadProgress--;
				} else {
					// raceSelection[0] is used both as the entry index and as the row of
					// chosenOptions whose first value is passed along.
					byte selected = raceSelection[0];
					ensureSpriteLoaded(selected, chosenOptions[selected][0]);
					loadEntry = 0;
				}
				break;

				// ============================================
				// Steps 23 and 25: Load sprites 41 and 42
				// ============================================
			case 23:
				setSprite(41, true);
				break;
			case 25:
				setSprite(42, true);
				SoundPlayer.closePack();
				break;
				
				// ============================================
				// Step 31: Read the part tables from "/1"
				// ============================================
			case 31:
				// The null check makes the upgrade tables load once per run; later loads skip
				// this step's work.
				if (statPercents == null) {
					SoundPlayer.open("/1");
					SoundPlayer.seekTo(4);
					statPercents = new byte[5];

					for (int i = 1; i < 5; i++) {
						// statPercents[0] is never written and stays 0.
						statPercents[i] = (byte) SoundPlayer.readByte();
					}

					categoryNameIds = new int[8];
					categoryIcons = new int[8];
					optionCounts = new byte[8];
					optionNameIds = new int[8][];
					optionParams = new byte[8][];
					costTable = new byte[8][][];

					for (int i = 0; i < 8; i++) {
						categoryNameIds[i] = SoundPlayer.readUnsignedShort();
						categoryIcons[i] = SoundPlayer.readByte();
						optionCounts[i] = (byte) SoundPlayer.readByte();

						optionNameIds[i] = new int[optionCounts[i]];
						costTable[i] = new byte[optionCounts[i]][5];
						optionParams[i] = new byte[optionCounts[i]];
						// Option 0 gets only a value. Its params and offsets stay zero, and
						// optionCounts must be at least 1 for this index to exist.
						optionNameIds[i][0] = SoundPlayer.readUnsignedShort();

						for (int optionIndex = 1; optionIndex < optionCounts[i]; optionIndex++) {
							int packed = SoundPlayer.readUnsignedShort();
							// The low 12 bits are the value and the bits above them are sign
							// flags. For example, packed 0x5123 gives value 0x123 and signBits 5
							// (binary 0101).
							optionNameIds[i][optionIndex] = packed & 4095;
							optionParams[i][optionIndex] = (byte) SoundPlayer.readByte();
							costTable[i][optionIndex][0] = (byte) SoundPlayer.readByte();
							// Upper four bits of the packed value hold the signs of the four offsets
							int signBits = packed >> 12;
							int magnitudes = SoundPlayer.readUnsignedShort();

							for (int stat = 1; stat < 5; stat++) {
								// Each stat takes one nibble, lowest first. For example,
								// magnitudes 0x4321 with signBits 5 gives -1, 2, -3, 4 for axes 1
								// to 4.
								costTable[i][optionIndex][stat] = (byte) (magnitudes >> ((stat - 1) << 2) & 15);

								if (((signBits >> (stat - 1)) & 1) != 0) {
									costTable[i][optionIndex][stat] = (byte) -costTable[i][optionIndex][stat];
								}
							}
						}
					}

					// Sum of the largest offset of every part category, per stat
					maxOffsetSums = new int[5];

					for (int stat = 1; stat < 5; stat++) {
						for (int category = 0; category < 8; category++) {
							// Starting from option 0, whose offsets are zero, each per-category
							// maximum is at least 0, so every sum is non-negative.
							byte max = costTable[category][0][stat];

							for (int optionIndex = 1; optionIndex < optionCounts[category]; optionIndex++) {
								if (max < costTable[category][optionIndex][stat]) {
									max = costTable[category][optionIndex][stat];
								}
							}

							maxOffsetSums[stat] += max;
						}
					}

					itemCount = 0;
					SoundPlayer.closePack();
				}
				break;
				
				// ============================================
				// Step 32: Read the record tables from "/8"
				// ============================================
			case 32:
				openPack("/8");
				seekFirstEntry(0);
				// Each record is one short followed by signed bytes. For example, a count of 3
				// gives 12 slots, with shorts at indices 0, 4 and 8. The six- and three-field
				// tables follow the same pattern.
				fourFieldRecords = new short[readCount() << 2];

				for (int i = 0; i < fourFieldRecords.length; i++) {
					if (i % 4 == 0) {
						fourFieldRecords[i] = (short) readShort();
					} else {
						fourFieldRecords[i] = (short) readSignedByte();
					}
				}

				sixFieldRecords = new short[readCount() * 6];

				for (int i = 0; i < sixFieldRecords.length; i++) {
					if (i % 6 == 0) {
						sixFieldRecords[i] = (short) readShort();
					} else {
						sixFieldRecords[i] = (short) readSignedByte();
					}
				}

				threeFieldRecords = new short[readCount() * 3];

				for (int i = 0; i < threeFieldRecords.length; i++) {
					if (i % 3 == 0) {
						threeFieldRecords[i] = (short) readShort();
					} else {
						threeFieldRecords[i] = (short) readSignedByte();
					}
				}

				// Frame tables take 22 shorts per record. loadMapData receives the record count
				// and fills the index and command arrays sized from it.
				frameTable = new short[readCount() * 22];
				polyIndex = new short[frameTable.length / 22][];
				mapCommands = new short[frameTable.length / 22][5][];
				loadMapData(frameTable.length / 22, frameTable, polyIndex, mapCommands);
				secondFrameTable = new short[readCount() * 22];
				secondPolyIndex = new short[secondFrameTable.length / 22][];
				secondMapCommands = new short[secondFrameTable.length / 22][5][];
				loadMapData(secondFrameTable.length / 22, secondFrameTable, secondPolyIndex, secondMapCommands);

				// A failure to close is ignored, so the step still advances.
				try {
					SoundPlayer.closePack();
				} catch (Exception ignored) {
				}
				break;

				// ============================================
				// Step 33: Load images from "/7"
				// ============================================
			case 33:
				// Loads the same seven image ids that releaseMenuResources unloads.
				SoundPlayer.open("/7");
				SoundPlayer.loadClip(0);
				SoundPlayer.loadClip(22);
				SoundPlayer.loadClip(23);
				SoundPlayer.loadClip(21);
				SoundPlayer.loadClip(20);
				SoundPlayer.loadClip(8);
				SoundPlayer.loadClip(9);
				SoundPlayer.closePack();
				break;

				// ============================================
				// Step 34: Apply settings
				// ============================================
			case 34:
				SoundPlayer.setVolume(0, 0);
				applyVolume();
				break;

				// ============================================
				// Step 37: Update the level
				// ============================================
			case 37:
				updateLevel();
				break;
				
				// ============================================
				// Step 39: All steps done
				// ============================================
			case 39:
				// Returns without the increment, so loadProgress stays at 39.
				return true;

			default:
				break;
		}

		// Advance to next step for all other steps
		loadProgress++;
		return false;
	}

	// ============================================
	// UNLOAD - Release menu resources
	// ============================================

	private static void releaseMenuResources() {
		bufferImage = null;
		bufferGraphics = null;

		byte carEntry = raceSelection[0];
		int keptSpriteId = carInfo[carEntry][2];
		// Clears sprite ids 0 to 46, keeping the selected entry's sprite and sprite 27.
		for (int index = 0; index < 47; index++) {
			if (index != keptSpriteId && index != 27) {
				sprites[index] = null;
			}
		}

		SoundPlayer.releaseClip(0);
		SoundPlayer.releasePlayer(0);
		// Mirrors the image list loaded in step 33.
		SoundPlayer.releaseClip(0);
		SoundPlayer.releaseClip(22);
		SoundPlayer.releaseClip(23);
		SoundPlayer.releaseClip(21);
		SoundPlayer.releaseClip(20);
		SoundPlayer.releaseClip(8);
		SoundPlayer.releaseClip(9);

		previewWeights = null;
		colorMasks = null;
		previewOptions = null;
		menuItems = null;

		if (worldSprites != null) {
			for (int index = 0; index < worldSprites.length; index++) {
				// Each button's data is freed before its reference is dropped.
				worldSprites[index].releaseData();
				worldSprites[index] = null;
			}
			worldSprites = null;
		}

		versionText = null;
	}

    /*
     * Holds the game's state in static fields and builds a level's resources step by step. loadRaceStep
     * runs one loading step per call, chosen by loadProgress. It returns false until the final step
     * returns true, so the caller must keep calling it, starting with loadProgress at 1. releaseRaceResources
     * undoes that work. It releases the same frame ids through SoundPlayer, nulls the per-level arrays
     * and actors, and keeps only sprite slot 27 and the slot named by carInfo. startShake,
     * moveCamera and setClipArea share the fx and camera fields. The camera fields must always match
     * the total translation applied to graphics.
     */

  /**
   * Runs the step chosen by loadProgress and advances it. Values with no case, such as 19, only
   * advance. Only step 28 returns true, and it leaves loadProgress unchanged, so further calls keep
   * returning true.
   */
  private static boolean loadRaceStep()
  {
    // The slot 23 sprite is dropped before each step so that the System.gc hint below can reclaim
    // it.
    if (backgroundSprite != null) {
      sprites[23] = null;
      backgroundSprite = null;
    }
    System.gc();
    switch (loadProgress) {
    case 1:
      saveState();
      spriteLoaded = new boolean[47];

      SoundPlayer.open("/3");
      SoundPlayer.loadTextEntries(1, textBank);

      rewardTally = new int[10][3];
      spriteLoaded[45] = true;
      spriteLoaded[46] = true;

      break;
    case 2:
      SoundPlayer.open("/7");
      SoundPlayer.loadClip(1);
      SoundPlayer.loadClip(2);
      // The item row comes from trackIndex when quickRace is set, otherwise from raceSelection[1].
      // releaseRaceResources makes the same choice, so the frame that is loaded is also the one
      // released.
      if (quickRace)
        SoundPlayer.loadClip(worldInfo[trackIndex][4]);
      else
        SoundPlayer.loadClip(worldInfo[raceSelection[1]][4]);
      for (int i = 8; i < 24; i++) {
        SoundPlayer.loadClip(i);
      }
      SoundPlayer.loadClip(9);

      // Per-segment work arrays. releaseRaceResources nulls exactly this set, so any array added here
      // must be added there too.
      drawSegmentIndex = new int[6];
      segmentX = new int[7];
      segmentZ = new int[7];
      segmentY = new int[7];
      segmentDirX = new int[6];
      segmentDirZ = new int[6];
      segmentDirY = new int[6];
      projectScale = new int[7];
      clipBottom = new int[6];
      clipLeft = new int[7];
      clipWidth = new int[7];
      sortedActorCounts = new short[6];
      sortedActors = new Car[6][10];
      actorListLens = new short[6];
      shadowActors = new Car[6][10];
      projectX = new int[7];
      projectBottomY = new int[7];
      projectWidth = new int[7];

      break;
    case 3:
      // The second loadLevel argument is chosen by priority: tutorialMode gives 4, then
      // quickRace gives 0, then raceSelection[1]==6 with raceSelection[2]==4 gives 5, otherwise
      // raceSelection[2]. For example, raceSelection {x,6,4} with both flags clear calls
      // loadLevel(worldInfo[6][0], 5).
      if (tutorialMode)
        loadLevel(worldInfo[trackIndex][0], 4);
      else if (quickRace)
        loadLevel(worldInfo[trackIndex][0], 0);
      else if ((raceSelection[1] == 6) && (raceSelection[2] == 4))
        loadLevel(worldInfo[raceSelection[1]][0], 5);
      else {
        loadLevel(worldInfo[raceSelection[1]][0], raceSelection[2]);
      }
      // gameVariant is always read from the raceSelection[1] row, even when trackIndex chose the level.
      // Steps 13, 16 and 24 test it for 0, 1 and 5.
      gameVariant = worldInfo[raceSelection[1]][0];
      break;
    case 4:
    {
      if (sprites[27] != null) {
        sprites[27] = null;
      }

      int slot = carInfo[raceSelection[0]][2];
      if (sprites[slot] != null) {
        sprites[slot] = null;
      }

      break;
    }
    case 5:
      SoundPlayer.open("/4");
      horizonSheet = new SpriteSheet();
      horizonSheet.loadSheet(SoundPlayer.readClip(layoutParams[1]), 0);
      horizonSheet.setCurrentLayer(0);
      horizonSheet.buildLayer(0, 0, -1, -1);
      horizonSheet.releaseData();

      // 1024 ints is 64x16 pixels, matching the readImagePixels size and the srcRow*64 indexing
      // below. Widths 22, 30, ... 574 give exactly 70 strips.
      pixelBuffer = new int[1024];
      roadStrips = new Image[70];
      loadEntry = 0;
      break;
    case 6:
      roadTextureSource = SoundPlayer.loadImage(layoutParams[2]);
      break;
    case 7:
    {
      // roadTextureSource is only needed to fill pixelBuffer, so it is released right after the copy.
      readImagePixels(roadTextureSource, pixelBuffer, 0, 64, 0, 0, 64, 16);
      roadTextureSource = null;
      System.gc();

      int[] source = pixelBuffer;
      Image[] strips = roadStrips;
      int farColor = colorSecondary;
      int nearColor = farGroundColor;
      int nearLimit = layoutParams[5];
      int farLimit = layoutParams[6];
      int rowDivisor = layoutParams[4];
      int maxWidth = 580;
      int minWidth = 22;
      int stripIndex = 0;
      // one mirrored strip, two pixels high, per width; strips beyond the limits fade towards a colour
      for (int width = minWidth; width <= maxWidth; width += 8)
      {
        int fade = 0;
        int fadeColor = 0;

        if (width >= farLimit) {
          // The subtraction binds before the shift, so this is (width-farLimit)*256 spread over
          // the far range. For example, farLimit 400 and width 490 give (90<<8)/180 = 128, a
          // half-strength fade that reaches 256 at width 580.
          fade = (width - farLimit << 8) / (maxWidth - farLimit);
          fadeColor = farColor;
        } else if (width <= nearLimit) {
          // Both differences are negative here, so fade is positive and grows to 256 as width
          // falls to 22.
          fade = (width - nearLimit << 8) / (minWidth - nearLimit);
          fadeColor = nearColor;
        }

        // The source row comes from 256000/width scaled by 15/rowDivisor and wrapped to 0..15. For
        // example, width 100 and rowDivisor 2560 give distance 2560 and row 15.
        int distance = 256000 / width;

        int row = distance * 15 / rowDivisor;
        row %= 16;

        // pixelScratch is reused as an RGB scratch buffer. It must hold at least 2*width ints, which
        // is 1160 for the widest strip.
        int[] dest = pixelScratch;

        // Step in 8-bit fixed point, chosen so that width/2 output pixels cover all 64 source
        // pixels. For example, width 64 gives step 512, which is two source pixels per output
        // pixel.
        int step = 32768 / width;

        for (int line = 0; line < 2; line++) {
          int srcRow = row + line;
          // The second line of a strip can run past row 15, so it wraps back into the 16-row
          // image.
          while (srcRow >= 16) {
            srcRow -= 16;
          }
          int pos = srcRow * 64 << 8;
          int offset = line * width;
          for (int x = 0; x < width >> 1; x++)
          {
            int color = source[(pos >> 8)];
            // The next pixel is mixed in only when it is in the same row, so the last column never
            // reads the start of the next row. The fraction pos & 0xFF is passed as the weight.
            if (((pos >> 8) + 1) % 64 != 0) {
              color = blendColor(source[((pos >> 8) + 1)], color, pos & 0xFF);
            }
            color = blendColor(fadeColor, color, fade);

            dest[(offset + x)] = color;
            // Each computed pixel is written at both ends, so the strip is symmetric and only half
            // the width is computed.
            dest[(offset + (width - x - 1))] = color;
            pos += step;
          }
        }

        // Only the first width*2 entries of pixelScratch are read. With processAlpha false the strip
        // is opaque.
        strips[(stripIndex++)] = Image.createRGBImage(pixelScratch, width, 2, false);
      }

      break;
    }
    case 8:
      stripLaneWidths = new short[70];
      for (int i = 0; i < 70; i++) {
        if (roadStrips[i] != null) {
          // The scale divides by roadLaneCount, which must be non-zero by this step.
          stripLaneWidths[i] = ((short) (roadStrips[i].getWidth() / roadLaneCount));
        }
      }
      // Steps 5 to 7 were the only users of layoutParams and pixelBuffer in this sequence, so they
      // are dropped once the strips exist.
      layoutParams = null;
      pixelBuffer = null;
      System.gc();
      break;
    case 9:
      SoundPlayer.closePack();
      break;
    case 10:
      prepareEnemySprites(false);
      break;
    case 11:
      spriteLoaded[3] = true;
      spriteLoaded[5] = true;
      spriteLoaded[4] = true;
      break;
    case 12:
      spriteLoaded[24] = true;
      spriteLoaded[41] = true;
      spriteLoaded[29] = true;
      spriteLoaded[26] = true;
      break;
    case 13:
    {
      player = new Car(0);
      // loadCar returns the sprite slot for the player's layout row. playerSpriteSlot keeps it for
      // steps 17 and 20.
      int heroIndex = playerSpriteSlot = loadCar(carInfo[raceSelection[0]][0], player);
      spriteLoaded[heroIndex] = true;

      pickupCars = new Car[2];
      for (int j = 0; j < 2; j++) {
        pickupCars[j] = new Car(4);
      }

      // The traffic, rival, pit and marker cars exist only outside game modes 2, 3 and 7. Later
      // steps test the same condition before touching their sprites.
      if ((gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        spriteLoaded[7] = true;
        trafficCar = new Car(2);
        trafficCar.stats = new short[12];
        trafficCar.stats[6] = 120;
        trafficCar.stats[9] = 200;
      }

      if ((gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        raceRival = new Car(1);
        // For player slots 18 and 19, raceRival gets its own layout row from
        // SoundPlayer.randomRange(0, 8). Otherwise it shares the player's slot and is attached to the
        // player.
        if ((playerSpriteSlot == 18) || (playerSpriteSlot == 19)) {
          rivalSpriteSlot = loadCar(carInfo[SoundPlayer.randomRange(0, 8)][0], raceRival);
        } else {
          rivalSpriteSlot = playerSpriteSlot;
          raceRival.copyFrom(player);
        }
        raceRival.stats[9] /= 2;
        spriteLoaded[rivalSpriteSlot] = true;
      }
      opponents = (gameMode != 2) && (gameMode != 3) && (gameMode != 7) ? new Car[] {raceRival} : new Car[0];

      if ((gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        pitCar = new Car(3);
        loadCar(11, pitCar);
        pitCar.stats[9] /= 2;
        spriteLoaded[6] = true;
      }

      // Unlike the other units, this one is also created in mode 7. Step 16 repeats this exact
      // condition before using sprites[8], so the two tests must stay identical.
      if (((gameVariant == 1) || (gameVariant == 0) || (gameVariant == 5)) && (gameMode != 2) && (gameMode != 3)) {
        partnerCar = new Car(5);
        spriteLoaded[8] = true;
      }

      if ((gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        markerCar = new Car(6);
        markerCar.stats = new short[12];
        markerCar.stats[6] = 200;
        markerCar.stats[9] = 200;
        spriteLoaded[21] = true;
        if (gameVariant == 5) {
          variantMarkerCar = new Car(6);
          variantMarkerCar.stats = new short[12];
          variantMarkerCar.stats[6] = 200;
          variantMarkerCar.stats[9] = 200;
          spriteLoaded[25] = true;
        }

      }

      System.gc();
      if ((gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        spriteLoaded[21] = true;
        if (gameVariant == 5) {
          spriteLoaded[25] = true;
        }
      }

      spriteLoaded[2] = true;

      loadEntry = 0;
      // Chunk /5 stays open while step 14 loads sprites, and step 14 closes it.
      SoundPlayer.open("/5");

      break;
    }
    case 14:
      // One flagged sprite is loaded per call. Decrementing loadProgress cancels the increment at the
      // end, so step 14 repeats until no flag remains. For example, flags at 2 and 45 only take
      // three calls: load 2, load 45, then close.
      while ((loadEntry < 47) && (!spriteLoaded[loadEntry])) {
        loadEntry += 1;
      }
      if (loadEntry < 47) {
        setSprite(loadEntry, false);
        loadEntry += 1;

        loadProgress -= 1;
      } else {
        loadEntry = 0;
        SoundPlayer.closePack();
      }
      break;
    case 15:
      for (int i = 0; i < sprites[4].palettes[0].length; i++) {
        // Every pixel of frame 0 with a non-zero top byte is replaced by clearColor.
        if ((sprites[4].palettes[0][i] & 0xFF000000) != 0) {
          sprites[4].palettes[0][i] = clearColor;
        }
      }

      if (!(tutorialMode) && (gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        sprites[6].buildLayer(0, 0, -1, -1);
        sprites[6].releaseData();
      }
      sprites[3].buildLayer(0, 0, -1, -1);
      sprites[3].releaseData();

      sprites[5].buildLayer(0, 0, -1, -1);
      sprites[5].releaseData();

      sprites[4].buildLayer(0, 0, -1, -1);
      sprites[4].releaseData();

      break;
    case 16:
      if (((gameVariant == 1) || (gameVariant == 0) || (gameVariant == 5)) && (gameMode != 2) && (gameMode != 3)) {
        sprites[8].buildLayer(0, 0, -1, -1);
        sprites[8].releaseData();
      }
      sprites[24].buildLayer(0, 0, -1, -1);
      sprites[24].releaseData();

      sprites[29].buildLayer(0, 0, -1, -1);
      sprites[29].releaseData();

      sprites[41].buildLayer(0, 0, -1, -1);
      sprites[41].releaseData();

      sprites[45].buildLayer(0, 0, 3, -1);
      sprites[45].releaseData();

      sprites[46].buildLayer(0, 1, -1, -1);
      sprites[46].releaseData();

      break;
    case 17:
      // uiSprites[2] becomes the same object as sprites[2], so the text mapping set here also
      // applies through sprites[2].
      uiSprites[2] = sprites[2];
      uiSprites[2].charMap = charMap;
      uiSprites[2].fontMetrics = fontMetricsTable[2];
      uiSprites[2].buildLayer(0, 0, -1, -1);
      uiSprites[2].buildLayer(1, 0, -1, -1);
      uiSprites[2].releaseData();

      hudLayer = sprites[24];

      // These shared Car sprite references are cleared again in releaseRaceResources.
      Car.carSprite = sprites[playerSpriteSlot];
      Car.pitCarSprite = sprites[6];
      Car.effectSprite = sprites[3];
      Car.markerSprite = sprites[5];

      break;
    case 18:
      if ((gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        // The index is moved to the next frame, modulo count, when it equals the player's chosen
        // option. For example, count 4, option 3 and a read of 3 give 0. raceRival.paintCount must be
        // positive.
        int index = SoundPlayer.randomRange(0, raceRival.paintCount);
        if (index == chosenOptions[raceSelection[0]][0]) {
          index = (index + 1) % raceRival.paintCount;
        }
        sprites[rivalSpriteSlot].setCurrentLayer(index);

        // index is reused for a value read from the sprite's table entry; it no longer holds the
        // frame index.
        index = sprites[rivalSpriteSlot].getPieceX(2, 0);
        if (!(tutorialMode)) {
          buildSprite(0, rivalSpriteSlot, index, -1, -1, 4);
        }
        index = sprites[rivalSpriteSlot].getPieceX(1, 0);
        buildSprite(1, rivalSpriteSlot, index, -1, -1, 1);
      }
      loadEntry = 0;

      break;
    case 20:
    {
      SpriteSheet heroSprite = sprites[playerSpriteSlot];
      byte option = chosenOptions[raceSelection[0]][0];
      heroSprite.currentLayer = option;
      heroSprite.buildLayer(option, 0, -1, -1);
      for (int i = 0; i < heroSprite.frameCount; i++) {
        // Only frames 1 wide and 1 high are marked -1 in frameWidths.
        if ((heroSprite.frameWidths[i] != 1) || (heroSprite.frameHeights[i] != 1)) {
          continue;
        }
        heroSprite.frameWidths[i] = -1;
      }

      heroSprite.releaseData();

      break;
    }
    case 21:
      uiSprites[0].buildLayer(1, 1, -1, -1);
      uiSprites[0].buildLayer(0, 1, -1, -1);
      uiSprites[0].buildLayer(0, 1, -1, -1);
      // From here on, slot 0 refers to the same sprite as slot 1.
      uiSprites[0] = uiSprites[1];

      break;
    case 22:
      if ((!(tutorialMode)) && (gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        buildSprite(3, 7, 2, -1, -1, 3);
        buildSprite(2, 7, 1, -1, -1, 3);
        // SpriteSheet 7 is only a source for the two built sprites, so it is dropped once they are
        // made.
        sprites[7] = null;
      }
      System.gc();
      break;
    case 23:
      buildSprite(5, 4, 1, -1, -1, 4);
      prepareEnemySprites(true);
      break;
    case 24:
      if ((!(tutorialMode)) && (gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        SpriteSheet signSprite = sprites[21];
        signSprite.buildLayer(0, 0, -1, -1);
        signSprite.releaseData();
        if (gameVariant == 5) {
          SpriteSheet exitSprite = sprites[25];
          exitSprite.buildLayer(0, 0, -1, -1);
          exitSprite.releaseData();
        }

        buildSprite(4, 21, 0, -1, -1, 3);
        if (gameVariant == 5) {
          buildSprite(10, 25, 0, -1, -1, 3);
        }

        // Of the sign's current frame, only slots 3 and 4 are kept; all the others are nulled.
        for (int i = 0; i < signSprite.frameCount; i++)
          if ((i < 3) || (i > 4))
            signSprite.frameImages[signSprite.currentLayer][i] = null;
      }
      break;
    case 25:
    {
      for (int i = 0; i < 4; i++)
      {
        // The four throttle speeds are scaled by installedWeights weight 1, and steer by weight 3.
        // The steer is shared with all Car code through Car.playerSteer.
        player.throttleTable[i] = scaleValue(player.throttleTable[i], 1, installedWeights);
      }
      player.steer = scaleValue(player.steer, 3, installedWeights);

      Car.playerSteer = player.steer;

      break;
    }
    case 26:
      // One-element arrays are allocated before resetLevel runs.
      popupIds = new int[1];
      popupTimes = new int[1];
      messageSticky = new boolean[1];
      resetLevel();
      break;
    case 27:
      spriteLoaded = null;
      break;
    case 28:
      return true;
    }

    loadProgress += 1;
    return false;
  }

  /**
   * Reverses the work of loadRaceStep. The frames released match the ids step 2 loaded: 1, 2, the item
   * frame, 8 to 23 and 9. Arrays of arrays have each row nulled before the outer reference.
   */
  private static void releaseRaceResources() {
    layoutParams = null;
    if ((!(sfxEnabled)) && musicEnabled) {
      SoundPlayer.stopPlayer(0);
    }
    SoundPlayer.releaseClip(0);
    SoundPlayer.releaseClip(1);
    SoundPlayer.releaseClip(2);
    if (quickRace) {
      SoundPlayer.releaseClip(worldInfo[trackIndex][4]);
    } else {
      SoundPlayer.releaseClip(worldInfo[raceSelection[1]][4]);
    }
    for (int i = 8; i < 24; i++) {
      SoundPlayer.releaseClip(i);
    }
    SoundPlayer.releaseClip(9);
    drawSegmentIndex = null;
    segmentX = null;
    segmentZ = null;
    segmentY = null;
    segmentDirX = null;
    segmentDirZ = null;
    segmentDirY = null;
    projectScale = null;
    clipBottom = null;
    clipLeft = null;
    clipWidth = null;
    sortedActorCounts = null;
    actorListLens = null;
    int i;

    if (sortedActors != null) {
      for (i = 0; i < sortedActors.length; i++) {
        sortedActors[i] = null;
      }
      sortedActors = null;
    }
    if (shadowActors != null) {
      for (i = 0; i < shadowActors.length; i++) {
        shadowActors[i] = null;
      }
      shadowActors = null;
    }
    projectX = null;
    projectBottomY = null;
    projectWidth = null;
    horizonSheet = null;
    segmentDeltaAngle = null;
    segmentAngle = null;
    segmentFlags = null;
    buildingColors = null;
    decorWidth = null;
    decorHeight = null;
    objectHeights = null;
    objectWidths = null;
    stripLaneWidths = null;
    if (objectSprites != null) {
      for (i = 0; i < objectSprites.length; i++) {
        objectSprites[i] = null;
      }
      objectSprites = null;
    }
    if (objectHitSprites != null) {
      for (i = 0; i < objectHitSprites.length; i++) {
        objectHitSprites[i] = null;
      }
      objectHitSprites = null;
    }
    placedObjectKinds = null;
    placedObjectX = null;
    segmentDecor = null;
    segmentStyle = null;
    if (roadStrips != null) {
      for (i = 0; i < roadStrips.length; i++) {
        roadStrips[i] = null;
      }
      roadStrips = null;
    }
    shapeCommandCounts = null;
    shapeSpans = null;
    if (shapeCommands != null) {
      for (i = 0; i < shapeCommands.length; i++) {
        if (shapeCommands[i] != null) {
          for (int j = 0; j < shapeCommands[i].length; j++) {
            shapeCommands[i][j] = null;
          }
          shapeCommands[i] = null;
        }
      }
      shapeCommands = null;
    }
    cameraHeightTargets = null;
    focalLengthTargets = null;
    cameraPitchTargets = null;
    Car.carSprite = null;
    Car.pitCarSprite = null;
    Car.effectSprite = null;
    Car.markerSprite = null;
    hudLayer = null;
    if (player != null) {
      player.releaseArrays();
      player = null;
    }
    if (markerCar != null) {
      markerCar.releaseArrays();
      markerCar = null;
    }
    if (variantMarkerCar != null) {
      variantMarkerCar.releaseArrays();
      variantMarkerCar = null;
    }
    if (partnerCar != null) {
      partnerCar.releaseArrays();
      partnerCar = null;
    }
    if (pitCar != null) {
      pitCar.releaseArrays();
      pitCar = null;
    }
    if (trafficCar != null) {
      trafficCar.releaseArrays();
      trafficCar = null;
    }
    if (raceRival != null) {
      raceRival.releaseArrays();
      raceRival = null;
    }
    if (pickupCars != null) {
      for (i = 0; i < pickupCars.length; i++) {
        if (pickupCars[i] != null) {
          pickupCars[i].releaseArrays();
          pickupCars[i] = null;
        }
      }
      pickupCars = null;
    }
    popupIds = null;
    popupTimes = null;
    messageSticky = null;
    if (scaledOffsets != null) {
      for (i = 0; i < scaledOffsets.length; i++) {
        scaledOffsets[i] = null;
      }
      scaledOffsets = null;
    }
    if (scaledImages != null) {
      for (i = 0; i < scaledImages.length; i++) {
        scaledImages[i] = null;
      }
      scaledImages = null;
    }
    // SoundPlayer is reset only after every sprite it handed out has been released above.
    SoundPlayer.resetTrack();
    byte carEntry = raceSelection[0];
    int keptSprite = carInfo[carEntry][2];
    // Every sprite slot is cleared except 27 and the carInfo[raceSelection[0]][2] slot. These are
    // the two slots that step 4 cleared during loading.
    for (int j = 0; j < 47; j++) {
      if ((j == keptSprite) || (j == 27)) {
        continue;
      }
      sprites[j] = null;
    }

    sideEntityReach = null;
    entityFlags = null;
    entityColors = null;
    System.gc();
  }

  /**
   * Returns the position of the lowest set bit among bits 0 to 7, or -1 when none of them is set.
   * For example, 0x0C gives 2 and 0x100 gives -1.
   */
  private static int lowestSetBit(int mask) {
    for (int i = 0; i < 8; i++) {
      if ((1 << i & mask) != 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A new effect replaces the current one only when that one has ended or the new rate is at least
   * its rate. For example, during a rate-3 effect a rate-2 request is ignored, while a rate-3
   * request restarts it. The timer and moveStart both begin at duration.
   */
  static void startShake(int duration, int x, int y, int strength)
  {
    if ((fxTimer <= 0) || (fxRate <= strength)) {
      moveStart = duration;
      fxX = x;
      fxY = y;
      fxRate = strength;
      fxSign = 1;
      fxTimer = duration;
    }
  }

  /**
   * The timer is cleared first so that no running effect moves the camera again, then graphics is
   * translated back to the origin.
   */
  private static void resetCamera() {
    fxTimer = 0;
    moveCamera(0, 0);
  }

  private static void moveCamera(int x, int y) {
    // translate is cumulative, so only the difference from the last position is applied. For
    // example, going from (5,3) to (2,3) translates by (-3,0).
    graphics.translate(x - screenShiftX, y - screenShiftY);

    screenShiftX = x;
    screenShiftY = y;
  }

  static void clipFullScreen() {
    setClipArea(0, 0, 400, 240);
  }

  private static void setClipArea(int x, int y, int width, int height) {
    // The camera offset is subtracted so the area stays fixed on screen despite the translation.
    // For example, with screenShiftX 5 it draws at -5, which lands at 0. The width passed on is 70
    // pixels wider than the area.
    SpriteSheet.setClip(graphics, x - screenShiftX, y - screenShiftY, width + 70, height);
  }

    /*
     * Draws the in-game overlay for a 400 by 240 MIDP canvas from shared static state. drawOverlay
     * runs exactly one of three layouts: a letterboxed result banner when finished is set, a message
     * screen while slowMotion is set, or the full HUD. It then adds a target table whenever the player
     * has no target. Every layout paints through graphics and the hudLayer and uiSprites sheets; in
     * the HUD path, gameMode decides which bits go into eventFlags, and those bits plus a per-frame
     * blink mask gate each element. updateEngineRev derives engineRev from checkpoint progress, drawPauseBackground
     * paints a framed panel with two text lines, and drawSpeedReadout paints a zero-padded three-digit
     * readout.
     */

    /**
     * Paints one overlay frame. Screens 49 to 52 skip both the banner and message layouts and
     * always get the full HUD; the target table at the end is drawn on top of whichever layout
     * ran.
     */
    private static void drawOverlay() {
        int height = 240;
        int width = 400;

        moveCamera(0, 0);

        int scratchValue;

        if (crashActive
                && state != 49
                && state != 50
                && state != 51
                && state != 52) {
            scratchValue = 14336 - crashTimer;
            setClipArea(0, 0, width, height);

            int offsetH;
            int offsetW;

            // letterbox bars slide in during the first 2048 ticks
            if (scratchValue < 2048) {
                // Linear slide: scratchValue 1024 gives offsetH 23 * 1024 / 2048 = 11 and offsetW
                // 20.
                offsetH = 23 * scratchValue / 2048;
                offsetW = 40 * scratchValue / 2048;
            } else {
                offsetW = 40;
                offsetH = 23;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, offsetW, width);
            graphics.fillRect(height - offsetH, 0, height, width);

            if (state != 49) {
                // offsetW - 40 is 0 once the bars are fully in and negative before that, so the
                // banner and text slide with them; offsetW 20 puts the text at y -20 + 27 - 10 =
                // -3.
                scratchValue = offsetW - 40;
                sprites[26].drawSequence(graphics, 0, 10, scratchValue + 27 - 20, 0);
                uiSprites[0].setCurrentLayer(0);

                String message;
                // Count 0 uses fixed string 71; otherwise string 70 is formatted with
                // crashCount + 1, so a count of 3 inserts "4".
                if (crashCount == 0) {
                    message = SoundPlayer.entryText(71);
                    messageText = message;
                    drawText(wrapText(message, 2, 350), 2, 220, scratchValue + 27 - 10, 3);
                } else {
                    message = SpriteSheet.concat(SoundPlayer.entryText(70), Integer.toString(crashCount + 1));
                    messageText = message;
                    drawText(wrapText(message, 0, 350), 0, 220, scratchValue + 27 - 10, 3);
                }
            }

        } else if (slowMotion
                && state != 49
                && state != 50
                && state != 51
                && state != 52) {
            setClipArea(0, 0, width, height);

            // A null result skips the text, but the bars are still drawn.
            byte[] message = SoundPlayer.textBytes(messageTextId);
            int anchor = 0x11;
            int textY = 0xF;

            graphics.setColor(0);
            drawClipped(0, 0, 400, 0);
            drawClipped(0, height, 400, 0);

            if (message != null && state != 49) {
                uiSprites[0].setCurrentLayer(0);
                drawUtf8Text(wrapUtf8Text(message, 2, width - 10), 2, 200, textY, anchor);
            }

            graphics.setClip(0, 0, 240, 400);

        } else {
            // Exactly one bit per frame, cycling 1, 2, 4, 8, 16, 32 over six frames; each element
            // tests its own bit, so they blink in turn.
            int blinkBit = 1 << (frameCounter % 6);
            setClipArea(0, 0, width, height);

            // blink mask; bit 0x40 keeps the HUD elements always visible
            int blinkMask = blinkBit;
            blinkMask |= 64;

            graphics.setColor(bgColor);
            drawClipped(0, height, width, 0);

            // The meter frame needs mode 0, 1, 4, 5 or 6, a target or introStep above 4, and
            // no tutorialMode.
            if ((gameMode == 0
                    || gameMode == 1
                    || gameMode == 5
                    || gameMode == 6
                    || gameMode == 4)
                    && (player.aiPhase != -1 || introStep > 4)
                    && !tutorialMode) {
                hudLayer.drawSequence(graphics, 16, 190, 5, 0);
            }

            if (gameMode == 3
                    || gameMode == 2
                    || gameMode == 6
                    || gameMode == 7
                    || gameMode == 1) {
                // The first group adds the timer bits 0x800, 0x1000 and 0x2000; the other adds
                // 0x10 and 0x20, plus 0x1000 for mode 5. Both add 0x8, 0x40, 0x80 and 0x10000.
                eventFlags |= 0x138C8;

            } else {
                eventFlags |= 0x100F8;

                if (gameMode == 5) {
                    eventFlags |= 0x1000;
                }
            }

            if (gameMode != 3
                    && gameMode != 2
                    && gameMode != 7
                    && !tutorialMode) {
                // Bit 0x4 enables the meter fill drawn further down.
                eventFlags |= 0x4;
            }

            if (messageTimer > 0
                    && gameMode != 3
                    && gameMode != 2
                    && gameMode != 7) {
                eventFlags |= 0x1;
            }

            if ((eventFlags & 0x10) != 0
                    && gameMode != 6
                    && !tutorialMode) {
                hudLayer.drawSequence(graphics, 21, 90, 3, 0);
            }

            uiSprites[2].setCurrentLayer(0);

            // Frame index for the lap panel; scratchNumber is reused as a scratch value by later
            // elements.
            int scratchNumber = 42 + languageIndex;
            int offsetX;

            if (gameMode == 1
                    || gameMode == 2
                    || gameMode == 5
                    || gameMode == 7
                    || tutorialMode) {
                if (gameMode != 5 && !tutorialMode) {
                    uiSprites[2].setCurrentLayer(0);
                    hudLayer.drawSequence(graphics, 89, 76, 3, 0);
                }
            } else {
                // Lap readout: panel, fixed frame 53, then the total-laps digit placed immediately
                // after frame 53's width.
                hudLayer.drawSequence(graphics, scratchNumber, 336, 81, 0);

                hudLayer.drawSequence(graphics, 53, 374, 78, 0);
                hudLayer.drawSequence(graphics, 54 + totalLaps,
                        374 + hudLayer.getSequenceWidth(53), 78, 0);
            }

            if (eventFlags != 0) {
                graphics.setColor(colorPrimary);

                // blinkMask always contains 0x40, so this mask test always passes and the fill does
                // not blink.
                if ((blinkMask & 0x42) != 0
                        && !tutorialMode
                        && (player.aiPhase != -1 || introStep > 4)
                        && (eventFlags & 0x4) != 0) {
                    // Fill height in pixels: rating 50 gives 15 * 50 / 100 = 7, doubled to 14;
                    // rating 100 gives 30.
                    scratchValue = 15 * rating / 100;
                    scratchValue <<= 1;

                    if (scratchValue > 0) {
                        // The clip is a strip of that height ending at the meter's bottom edge, so
                        // frame 14 shows only the filled part; the full-screen viewport is
                        // restored right after.
                        setClipArea(
                                190,
                                hudLayer.getSequenceHeight(16) + 5 - scratchValue,
                                width,
                                scratchValue);

                        hudLayer.drawSequence(graphics, 14, 190, 5, 0);
                        setClipArea(0, 0, width, height);
                    }
                }

                if ((eventFlags & 0x8) != 0
                        && (blinkMask & 0x44) != 0
                        && gameMode != 1
                        && gameMode != 2
                        && !tutorialMode) {
                    // Current lap clamped into 1..totalLaps, right-aligned to end at x 374 next
                    // to the total.
                    scratchValue = Math.max(player.lap, 1);
                    scratchValue = Math.min(scratchValue, totalLaps);
                    uiSprites[2].setCurrentLayer(0);

                    if (gameMode != 5 && gameMode != 7) {
                        hudLayer.drawSequence(
                                graphics,
                                scratchValue + 54,
                                374 - hudLayer.getSequenceWidth(scratchValue + 54),
                                78, 0);
                    }
                }

                if (gameMode != 6
                        && gameMode != 3
                        && gameMode != 2
                        && gameMode != 1
                        && !tutorialMode
                        && gameMode != 7) {
                    if ((eventFlags & 0x10) != 0
                            && (blinkMask & 0x48) != 0) {
                        if (gameMode == 1) {
                            scratchNumber = collected;
                            uiSprites[2].setCurrentLayer(0);

                        } else {
                            // Digit frame 22 + rank + 1, so rank 0 shows frame 23.
                            scratchNumber = rank + 1;
                            uiSprites[2].setCurrentLayer(0);
                        }

                        hudLayer.drawSequence(graphics, scratchNumber + 22, 70, 3, 0);
                    }
                }

                if (gameMode != 3
                        && gameMode != 2
                        && gameMode != 1
                        && !tutorialMode
                        && gameMode != 7
                        && (eventFlags & 0x20) != 0
                        && (blinkMask & 0x48) != 0) {
                    if (gameMode == 1) {
                        scratchNumber = goals[0] - 1;
                    } else {
                        // opponentSlots 2 selects frame 2 + 32 + 1 = 35.
                        scratchNumber = opponentSlots;
                    }

                    hudLayer.drawSequence(graphics, scratchNumber + 32 + 1, 104, 3, 0);
                }

                if ((eventFlags & 0x40) != 0
                        && (blinkMask & 0x50) != 0) {
                    scratchNumber = score;
                    String scoreDigits = new StringBuffer().append("").append(scratchNumber).toString();
                    offsetX = 0;

                    // digits are drawn right to left with a separator every three digits
                    for (int i = scoreDigits.length() - 1; i >= 0; i--) {
                        // charAt(i) - 48 turns an ASCII digit into 0 to 9; offsetX accumulates
                        // glyph widths, so each glyph lands left of the previous one, counted back
                        // from x 396.
                        offsetX += hudLayer.getSequenceWidth(76 + (scoreDigits.charAt(i) - 48));
                        hudLayer.drawSequence(
                                graphics,
                                76 + (scoreDigits.charAt(i) - 48),
                                396 - offsetX, 55, 0);

                        // length - i counts the digits already drawn, so for 1234567 separators
                        // follow the 3rd and 6th digits from the right, and never precede the
                        // leading digit.
                        if (i != 0 && (scoreDigits.length() - i) % 3 == 0) {
                            offsetX += hudLayer.getSequenceWidth(75);
                            hudLayer.drawSequence(graphics, 75, 396 - offsetX, 55, 0);
                        }
                    }

                    // Frame 74 goes left of the whole number as a prefix.
                    offsetX += hudLayer.getSequenceWidth(74);
                    hudLayer.drawSequence(graphics, 74, 396 - offsetX, 55, 0);
                    uiSprites[2].setCurrentLayer(0);
                }

                if ((eventFlags & 0x200) != 0) {
                    eventFlags &= ~0x200;
                }

                // Tiers and timers need an active target and are skipped while raceFinished is true.
                if (player.aiPhase != -1 && !raceFinished) {
                    if ((eventFlags & 0x800) != 0) {
                        if (gameMode == 3) {
                            // Mode 3 tier is rank capped at 2, shown as icon 90 + tier with
                            // goals[tier] as its time.
                            if ((scratchValue = rank) > 2) {
                                scratchValue = 2;
                            }

                            uiSprites[2].setCurrentLayer(0);
                            hudLayer.drawSequence(graphics, 90 + scratchValue, 200, 27, 0);

                            drawText(formatTime(goals[0 + scratchValue],
                                    11), 2, 203, 73, 17);

                        } else if (gameMode == 2) {
                            // Mode 2 lowers rank by one, but not below 0, before capping, and
                            // reads goals in reverse: tier 0 shows goals[2].
                            if ((scratchValue = (rank > 0)
                                    ? rank - 1 : rank) > 2) {
                                scratchValue = 2;
                            }

                            uiSprites[2].setCurrentLayer(0);
                            hudLayer.drawSequence(graphics, 90 + scratchValue, 200, 48, 0);

                            drawText(
                                    formatTime(goals[2 - scratchValue], 11), 2, 203, 73, 17);

                        } else if (gameMode == 7) {
                            // Tier 0 once targetsHit reaches goals[1], 1 once it reaches
                            // goals[2], otherwise 2.
                            if ((scratchValue = (targetsHit >= goals[1]) ? 0
                                    : (targetsHit >= goals[2]) ? 1 : 2) > 2) {
                                scratchValue = 2;
                            }

                            uiSprites[2].setCurrentLayer(0);
                            hudLayer.drawSequence(graphics, 90 + scratchValue, 200, 48, 0);

                        } else if (gameMode == 1) {
                            uiSprites[2].setCurrentLayer(0);

                            // Remaining time floored at 0: goals[3] of 60 with raceTime
                            // 45000 gives 60000 - 45000 = 15000.
                            scratchValue = (goals[3] * 1000 - raceTime > 0)
                                    ? goals[3] * 1000 - raceTime : 0;


                            uiSprites[2].drawText(
                                    graphics,
                                    formatTime(scratchValue, 10),
                                    110, 15, 0);

                        } else if (gameMode == 6) {
                            // crashCount 0 to 1 gives tier 0, 2 to 3 gives 1, and 4 or more
                            // gives 2; the tier is stored in rank.
                            if ((scratchValue = (crashCount < 2) ? 0
                                    : (crashCount < 4) ? 1 : 2) > 2) {
                                scratchValue = 2;
                            }

                            rank = scratchValue;
                            sprites[26].drawSequence(graphics, 0, 54, 0, 0);

                            drawText(
                                    new StringBuffer().append(
                                            String.valueOf(crashCount)).append(
                                            "/ ").append(
                                            String.valueOf(6)).toString(),
                                    2, 120, 15, 17);

                            hudLayer.drawSequence(graphics, 90 + scratchValue, 350, 100, 0);
                        }
                    }

                    if ((eventFlags & 0x1000) != 0) {
                        uiSprites[2].setCurrentLayer(0);

                        if (gameMode == 3) {
                            uiSprites[2].setCurrentLayer(1);
                        }

                        uiSprites[2].setCurrentLayer(1);

                        if (gameMode == 7) {
                            if ((scratchValue = (targetsHit >= goals[1]) ? 0
                                    : (targetsHit >= goals[2]) ? 1 : 2) > 2) {
                                scratchValue = 2;
                            }

                            drawText(new StringBuffer().append(
                                    String.valueOf(targetsHit)).append(" / ").append(
                                    String.valueOf(goals[0 + scratchValue])).toString(),
                                    2, 203, 73, 17);

                        } else if (gameMode == 1) {
                            // Below goals[0] the tier is 2, at or above goals[1] it is
                            // 0, and in between it is 1; the text pairs collected with
                            // goals[2 - tier].
                            if (collected >= goals[0]) {
                                scratchValue = 2;

                                if (collected >= goals[1]) {
                                    scratchValue = 0;
                                } else {
                                    scratchValue = 1;
                                }
                            } else {
                                scratchValue = 2;
                            }

                            uiSprites[2].setCurrentLayer(0);
                            hudLayer.drawSequence(graphics, 90 + scratchValue, 350, 80, 0);

                            drawText(
                                    new StringBuffer().append(collected).append(" / ").append(
                                            goals[2 - scratchValue]).toString(),
                                    2, 350, 100, 17);

                            uiSprites[2].setCurrentLayer(1);

                        } else if (gameMode != 6) {
                            if (gameMode == 5) {
                                // goals[3] is used as an index into goals to pick the
                                // time limit, so it must be a valid index; the remainder is
                                // floored at 0.
                                scratchValue = (goals[goals[3]]
                                        - raceTime > 0)
                                        ? goals[goals[3]] - raceTime : 0;

                                drawText(
                                        formatTime(scratchValue, 11),
                                        2, 203, 90, 17);

                            } else if (gameMode == 3) {
                                // bonusSeconds is scaled by 1000 to raceTime's units before adding.
                                drawText(
                                        formatTime(raceTime + bonusSeconds * 1000L, 11),
                                        2, 203, 48, 17);

                            } else {
                                drawText(
                                        formatTime(raceTime, 11),
                                        2, 203, 90, 17);
                            }
                        }
                    }

                    if ((eventFlags & 0x2000) != 0) {
                        if (gameMode == 2) {
                            // Splits the difference by 1000: 12345 gives 12 and 345, built as
                            // "12.345" and trimmed of its last character to "12.34".
                            scratchValue = (goals[3] - goals[4]) / 1000;
                            int millisPart = (goals[3]
                                    - goals[4]) % 1000;

                            String timeText = new StringBuffer().append(scratchValue).append(".").append(
                                    millisPart).toString();

                            timeText = timeText.substring(0, timeText.length() - 1);

                            // Shows the fixed "0.0" unless both parts are positive.
                            if (scratchValue > 0 && millisPart > 0) {
                                drawText(timeText, 2, 110, 15, 20);
                            } else {
                                drawText("0.0", 2, 110, 15, 20);
                            }

                            // Drawn only while inputCaret is positive; each drawn frame spends one
                            // count.
                            if (inputText != null && inputCaret > 0) {
                                uiSprites[2].setCurrentLayer(1);
                                drawText(inputText, 2, 200, 120, 17);
                                inputCaret--;
                            }

                        } else if (gameMode == 7) {
                            // Same split as mode 2, but both parts are reset to 0 once the whole
                            // part is 0 or below.
                            scratchValue = (goals[3] - raceTime) / 1000;
                            int millisPart = (goals[3]
                                    - raceTime) % 1000;

                            if (scratchValue <= 0) {
                                scratchValue = 0;
                                millisPart = 0;
                            }

                            String timeText = new StringBuffer().append(
                                    scratchValue).append(".").append(
                                    millisPart).toString();

                            timeText = timeText.substring(0, timeText.length() - 1);
                            drawText(timeText, 2, 110, 15, 20);
                        }
                    }
                }

                // Speed is scaled by toDisplaySpeed and then drawn as the three-digit counter.
                scratchValue = toDisplaySpeed(player.speed);

                drawSpeedReadout(scratchValue);
                setClipArea(0, 0, width, height);
            }

            // Bar gauge: frame 17 is the background, and frames 18 and 19 are painted through
            // clips whose widths come from gaugeTrail and gaugeValue.
            hudLayer.drawSequence(graphics, 17, 320, 45, 0);

            // gaugeTrail 2048 gives 2048 * 70 / 4096 + 320 = 355.
            scratchNumber = gaugeTrail * 70 / 4096 + 320;
            offsetX = gaugeValue * 70 / 4096 + 320;

            setClipArea(320, 11, scratchNumber - 320 - 70, 34);
            hudLayer.drawSequence(graphics, 18, 320, 45, 0);

            setClipArea(320, 11, offsetX - 320 - 70, 34);
            hudLayer.drawSequence(graphics, 19, 320, 45, 0);

            if (scratchNumber < 555) {
                scratchNumber = 555;
            } else if (scratchNumber > 155) {
                scratchNumber = 155;
            }

            setClipArea(scratchNumber - 10 + 20, 206, -40, 34);
            hudLayer.drawSequence(graphics, 20, scratchNumber, 0, 0);

            setClipArea(0, 0, width, height);

            // The full-meter flash needs a meter mode, rating exactly 100 and screen 53, 54,
            // 55 or 57; it swaps frames 14 and 15 every 8 ticks.
            if ((gameMode == 0
                    || gameMode == 1
                    || gameMode == 5
                    || gameMode == 4
                    || gameMode == 6)
                    && rating == 100
                    && (state == 53
                    || state == 54
                    || state == 55
                    || state == 57)) {
                if ((tickCount >> 3 & 0x1) == 0) {
                    hudLayer.drawSequence(graphics, 14, 190, 5, 0);
                } else {
                    hudLayer.drawSequence(graphics, 15, 190, 5, 0);
                }
            }

            uiSprites[2].setCurrentLayer(0);
        }

        // With no target, three rows of tier icon and value are drawn 33 pixels apart from y 75;
        // modes other than 1, 2, 3 and 7 leave the value text empty.
        if (player.aiPhase == -1) {
            uiSprites[2].setCurrentLayer(0);
            drawEntryText(57, 2, 200, 50, 17);
            scratchValue = 75;

            String goalText = "";

            for (int i = 0; i < 3; i++) {
                uiSprites[2].setCurrentLayer(1);
                hudLayer.drawSequence(graphics, 90 + i, 197, scratchValue, 0);

                if (gameMode == 1) {
                    // Modes 1 and 2 list goals from index 2 down; modes 3 and 7 list them
                    // from index 0 up.
                    goalText = new StringBuffer().append("").append(goals[2 - i]).append(" ").toString();
                } else if (gameMode == 2) {
                    goalText = formatTime(goals[2 - i], 11);
                } else if (gameMode == 3) {
                    goalText = formatTime(goals[0 + i], 11);
                } else if (gameMode == 7) {
                    goalText = String.valueOf(goals[0 + i]);
                }

                drawText(goalText, 2, 217, scratchValue, 20);

                scratchValue += 33;
            }
        }
    }

    /**
     * Car.gear must be at least 1, and the two gear limits must differ, since their difference
     * is the divisor.
     */
    private static void updateEngineRev(int dt) {
        engineRev = 1024;
        int start = player.gearLimits[Car.gear - 1];
        int end = player.gearLimits[Car.gear];
        // progress of the speed through the current gear, scaled to 512 per gear
        int gearProgress = player.speed - start << 9;
        // With start 1000, end 2000 and speed 1500: (500 << 9) / 1000 = 256.
        gearProgress /= end - start;

        // Clamping to 0..768 keeps engineRev within 1024..1792 before easing, so the 0x7FF mask
        // below leaves it unchanged.
        if (gearProgress > 768) {
            gearProgress = 768;
        } else if (gearProgress < 0) {
            gearProgress = 0;
        }

        engineRev += gearProgress;

        if (player.speedDelta != 0) {
            // dt * 5 becomes a 12-bit blend weight in 0..4096: revTarget 1000, target 1280 and
            // weight 2048 give 1000 + (2048 * 280 >> 12) = 1140.
            dt = Math.min(Math.max(dt * 5, 0), 4096);
            engineRev = revTarget + (dt * ((engineRev & 0x7FF) - revTarget) >> 12);
            // Adds 0 or 16 from tickCount bit 4, only while the player is moving.
            engineRev += (tickCount & 0x10);
        }
    }

    /**
     * Fills the screen, blacks the band from y 17 to 222 and rules its edges, then passes the
     * looked-up strings to drawInfoIcons. Screen 51 adds icon 63 and returns before any corner button,
     * screen 50 drops the back button, and every path returns 27.
     */
    private static int drawPauseBackground(int code, int backTextId, int confirmTextId) {
        String backText = null;
        String confirmText = null;

        if (state != 51) {
            graphics.setColor(7500402);
            SpriteSheet.fillRect(graphics, 0, 0, 400, 240);
        }

        if (state == 51) {
            graphics.setColor(7500402);
            SpriteSheet.fillRect(graphics, 0, 0, 400, 240);
        }

        graphics.setColor(0);
        SpriteSheet.fillRect(graphics, 0, 17, 400, 205);

        if (state != 51) {
            graphics.setColor(16009481);
            SpriteSheet.fillRect(graphics, 0, 17, 400, 1);
            SpriteSheet.fillRect(graphics, 0, 222, 400, 1);
        }

        if (state == 51) {
            graphics.setColor(16009481);
            SpriteSheet.fillRect(graphics, 0, 17, 400, 1);
            SpriteSheet.fillRect(graphics, 0, 222, 400, 1);
            uiSprites[1].setCurrentLayer(1);
            drawEntryText(63, 1, 200, 35, 17);
        }

        // Read failures are ignored and leave the text null; since the bottom string is read
        // first, a failure there also skips the top read.
        try {
            // A negative key means no text for that line.
            if (confirmTextId >= 0) {
                confirmText = SoundPlayer.entryText(confirmTextId);
            }

            if (backTextId >= 0) {
                backText = SoundPlayer.entryText(backTextId);
            }

        } catch (Exception e) {
        }

        if (state != 60) {
            if (state == 51) {
                return 27;
            }

            if (state == 50) {
                drawInfoIcons(null, confirmText);
                return 27;
            }
        }

        drawInfoIcons(backText, confirmText);
        return 27;
    }

    /**
     * Draws frame 88, then the digits from x 312 with a one-pixel gap, then frame 86 or 87 at x
     * 358.
     */
    private static void drawSpeedReadout(int value) {
        String current = new StringBuffer().append("").append(value).toString();
        int x = 0;

        // pad to three digits
        while (current.length() < 3) {
            // Values above 999 keep every digit, so the digits extend past the 312 to 358 span.
            current = new StringBuffer().append("0").append(current).toString();
        }

        int y = 10;

        hudLayer.drawSequence(graphics, 88, 296, 3, 0);

        for (int i = 0; i < current.length(); i++) {
            // charAt(i) - 48 maps each digit to a frame, so value 7 becomes "007" and frames 54,
            // 54, 61.
            hudLayer.drawSequence(graphics, 54 + (current.charAt(i) - 48), 312 + x, y, 0);
            x += hudLayer.getSequenceWidth(54 + (current.charAt(i) - 48)) + 1;
        }

        int sprite = 86;

        if (metricUnits) {
            sprite = 87;
        }

        hudLayer.drawSequence(graphics, sprite, 358, 15, 0);
    }

    /*
     * Runs one frame of race logic in stepRace(elapsed), with all state held in static fields. It first
     * flags whether the player is on a long steady bend, then advances and limits the player and the
     * other Car objects, skipping several of them in modes 2, 3 and 7. Units settle only while the
     * player has not crashed. It then recomputes rank for the current gameMode and eases camera
     * values toward their targets through fixed-point sine lookups. Last, it applies a decaying shake
     * and runs timers that fire the Car effect calls.
     */

	/**
	 * Every blend factor below is clamped to 0..4096, so a zero or negative elapsed moves nothing.
	 * The order matters: advance and applyLimits run before step, and step runs before settle.
	 */
	private static void stepRace(int elapsed) {
        onPeak = false;
        // the current segment bends and the next 8 segments keep the same direction
        if (segmentDeltaAngle[player.segment] != 0) {
            boolean bendChanges = false;

            for (int step = 1; step <= 8; step++) {
                // A product of zero or less catches both a straight segment and a change of bend
                // direction. The index wraps modulo segmentCount, so segmentCount must be nonzero; with
                // trackPos 98, segmentCount 100 and step 3, segment 1 is read.
                if (segmentDeltaAngle[(player.segment + step) % segmentCount] * segmentDeltaAngle[player.segment] <= 0) {
                    bendChanges = true;
                    break;
                }
            }

            if (!bendChanges) {
                onPeak = true;
            }
        }

        player.updatePlayer(elapsed);
        player.updateCrash(elapsed);

		if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
			trafficCar.updateTraffic(elapsed);
			trafficCar.updateCrash(elapsed);
		}

		if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
			raceRival.updateOpponent(elapsed);
			raceRival.updateCrash(elapsed);
		}

		if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
			pitCar.updatePitCar(elapsed);
			pitCar.updateCrash(elapsed);
		}

		// Mode 7 is not excluded here, so the music unit still updates in mode 7 for difficulties
		// 0, 1 and 5.
		if ((gameVariant == 1 || gameVariant == 0 || gameVariant == 5) && gameMode != 2 && gameMode != 3) {
			partnerCar.updatePartner(elapsed);
		}

		for (int idx = 0; idx < pickupCars.length; ++idx) {
			pickupCars[idx].updatePickup(elapsed);
		}

		player.checkTrackEvents();

		// Parts still animate above while the player is crashed, but nothing settles.
		if (!player.crashed) {
			for (int idx = 0; idx < pickupCars.length; ++idx) {
				if (pickupCars[idx].active) {
					pickupCars[idx].checkCollision();
				}
			}

			if (gameMode != 2 && gameMode != 3 && gameMode != 7 && raceRival.active) {
				raceRival.checkTrackEvents();
				raceRival.checkCollision();
			}

			if (gameMode != 2 && gameMode != 3 && gameMode != 7 && trafficCar.active) {
				trafficCar.checkCollision();
			}
		}

		if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
			markerCar.updatePickup(elapsed);
		}

		if (gameMode != 2 && gameMode != 3 && gameMode != 7 && !player.crashed && pitCar.active) {
			pitCar.checkTrackEvents();
			pitCar.checkCollision();
		}

        if (!raceFinished) {
            // The result is always 0 or 1: with the rival active it is 1 when the rival is more
            // than 100 behind; otherwise it is 1 only while getDurability is positive.
            if (gameMode == 4 && !tutorialMode) {
                if (raceRival.active) {
                    rank = 0;

                    if (raceRival.distanceTo(player) > -100) {
                        ++rank;
                    }
                } else if (raceRival.getDurability() <= 0) {
                    rank = 0;
                } else {
                    rank = 1;
                }
            } else if (gameMode == 2) {
                // This drops at most one step per frame. At rank 3 it tests goals[0], at
                // 2 goals[1], and at 1 goals[2].
                if (rank > 0 && raceTime >= goals[3 - rank]) {
                    --rank;

                    if (previousRank != rank) {
                        stateInit = true;
                    }

                    if (rank < 0) {
                        rank = 0;
                    }
                }
            } else if (gameMode == 3) {
                // The score is compared as a long. Below goals[2] the loop always matches by
                // idx 2 at the latest; with goals {100,200,300} a score of 150 fails idx 0
                // and gives rank 1.
                if (raceTime + bonusSeconds * 1000L < goals[2]) {
                    for (int idx = 0; idx < 3; ++idx) {
                        int threshold = goals[idx + 0];

                        if (raceTime + bonusSeconds * 1000L <= threshold) {
                            rank = idx;
                            break;
                        }
                    }
                } else {
                    rank = 3;
                }

                if (previousRank != rank) {
                    stateInit = true;
                }
            } else if (gameMode == 7) {
                // Same stepping as mode 2, but it counts targetsHit instead of raceTime.
                if (rank > 0 && targetsHit >= goals[3 - rank]) {
                    --rank;

                    if (previousRank != rank) {
                        stateInit = true;
                    }

                    if (rank < 0) {
                        rank = 0;
                    }
                }
            } else {
                rank = raceRival.slot;

                if (raceRival.active && raceRival.distanceTo(player) > -100) {
                    ++rank;
                }
            }
        }

		// previousRank holds the rank of the previous frame, so the change test must come before
		// the assignment below.
		if (previousRank != rank) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2 && gameMode != 7) {
                eventFlags |= 16;
            }

            previousRank = rank;
        }

        horizonRow = 150 + (cameraPitch >> 1);
        cameraSpeedX = 0;
        // The factor is elapsed*5 out of 4096. At elapsed 100 the heading closes 500/4096 of the
        // gap, about 12 percent, and from elapsed 820 on it snaps to the target.
        cameraSpeedY += (Math.min(Math.max(elapsed * 5, 0), 4096) * (player.lateralSpeed - cameraSpeedY)) >> 12;
        cameraSegment = player.segment;
        // A negative offset means the camera point lies in the previous segment. The code adds one
        // segment length of 1024 and steps index back, wrapping to segmentCount-1.
        cameraOffset = player.segPos - (640 + boostCameraLag);

        if (cameraOffset < 0) {
            cameraOffset += 1024;

            if (--cameraSegment < 0) {
                cameraSegment += segmentCount;
            }

            cameraHeading = -(segmentDeltaAngle[player.segment] * player.segPos) >> 10;
            cameraLateralPos = player.lateralPos;
            // The 0x7ff mask wraps every table index into 0..2047, negative angles included, and
            // the products are shifted back by 12 bits.
            cameraLateralPos -= SoundPlayer.cosineTable[512 - cameraHeading & 0x7ff] << 10 >> 12;
            cameraLateralPos -= (SoundPlayer.cosineTable[512 - (cameraHeading + segmentDeltaAngle[player.segment]) & 0x7ff] * player.segPos) >> 12;
        } else {
            cameraHeading = (segmentDeltaAngle[player.segment] * (1024 - player.segPos)) >> 10;
            cameraLateralPos = player.lateralPos - ((SoundPlayer.cosineTable[512 - cameraHeading & 0x7ff] * player.segPos) >> 12);
        }

        // The angle blends at elapsed*3 out of 4096 and snaps fully once elapsed reaches 1366.
        baseAngle += (Math.min(Math.max(elapsed * 3, 0), 4096) * (segmentAngle[cameraSegment] - baseAngle)) >> 12;
        // The angle is masked to 0..2047 and scaled by 400>>11, so horizonScroll stays in 0..399; for
        // example, 1024 gives 200. horizonDiv must be nonzero.
        horizonScroll = 400 * (((headingTotal + ((segmentDeltaAngle[player.segment] * player.segPos) >> 10)) << 7) / horizonDiv & 0x7ff) >> 11;
        int ox = pitchTotal + ((segmentAngle[player.segment] * player.segPos) >> 10);
        int dx = ((SoundPlayer.cosineTable[512 - baseAngle & 0x7ff] << 13) / horizonDivX >> 12) + cameraPitch;
        int dy = ((SoundPlayer.cosineTable[512 - baseAngle & 0x7ff] << 13) / horizonDiv >> 12) + cameraPitch;
        // Both screen coordinates divide by horizonDivX or horizonDiv for perspective, and horizonTop is shifted
        // down a further 15.
        horizonX = horizonBaseX + ((ox << 2) / horizonDivX) + dx;
        horizonTop = horizonBaseY + ((ox << 2) / horizonDiv) + dy + 15;

        // decaying shake, its sign flips every frame
        if (!slowMotion && !crashActive && fxTimer > 0) {
            // fxScale is the remaining fraction of fxTimer*fxRate over moveStart in 12-bit fixed
            // point. With fxTimer 200, fxRate 1 and moveStart 400 it is 2048, which gives half
            // amplitude.
            int fxScale = (fxTimer * fxRate << 12) / moveStart;
            moveCamera((fxX * fxScale >> 12) * fxSign, (fxY * fxScale >> 12) * fxSign);
            fxSign = -fxSign;

            // The camera returns to 0,0 when the timer runs out. While slowMotion or finished is
            // set, the timer does not count down at all.
            if ((fxTimer -= elapsed) <= 0) {
                moveCamera(0, 0);
            }
        }


        if (gameMode == 4 && !tutorialMode) {
            // trafficSpawnTimer grows rewardTier+1 times faster than elapsed.
            byte rewardTier = raceSelection[3];

            if (!pitCar.active) {
                revTarget += elapsed;

                // revTarget grows only while the pit car is inactive. Once it reaches 20480 it keeps
                // growing until rating is also at least 70.
                if (revTarget >= 0x5000 && rating >= 70) {
                    Car.spawnPitCar();
                    revTarget = 0;
                }
            }

            if (rating >= 100) {
                trafficSpawnTimer += elapsed * (rewardTier + 1);

                // The effect is held back on the final stretch, once lap reaches totalLaps and
                // the player is within 20 segments of the end.
                if (trafficSpawnTimer >= 0xa000 && (player.lap < totalLaps || player.segment <= segmentCount - 20)) {
                    Car.spawnTraffic();
                    trafficSpawnTimer = 0;
                }
            }

            if (player.lap >= 2 && !raceRival.active && !tutorialMode) {
                aiEnabled = modeAllowsRival;
            }
        } else if (gameMode == 0 || gameMode == 1 || gameMode == 5 || gameMode == 6) {
            // prevRating is lowered to a dropped combo, so every upward crossing of 70 or 100 is
            // detected again.
            if (prevRating > rating) {
                prevRating = rating;
            }

            if (rating >= 70 && prevRating < 70) {
                Car.spawnPitCar();
            }

            if (rating >= 100 && prevRating < 100 && (gameVariant == 1 || gameVariant == 0 || gameVariant == 5) && gameMode != 2 && gameMode != 3) {
                ++partnerCallCount;

                // For gameVariant 5 in mode 0, the partner car comes only on every second crossing.
                if (gameVariant != 5 || gameMode != 0 || partnerCallCount % 2 == 0) {
                    Car.spawnPartner();
                }
            }

            if (rating >= 100) {
                // The check comes before the add, so the traffic car spawns one frame after the counter
                // passes 20480.
                if (trafficSpawnTimer >= 20480) {
                    if (player.lap < totalLaps || player.segment <= segmentCount - 20) {
                        Car.spawnTraffic();
                        trafficSpawnTimer = 0;
                    }
                } else {
                    trafficSpawnTimer += elapsed;
                }
            }

            if (rating >= 100 && gameMode != 2 && gameMode != 3 && gameMode != 7) {
                if (pitCar.active) {
                    revTarget = 0;
                } else if (revTarget >= 40960) {
                    Car.spawnPitCar();
                    revTarget = 0;
                } else {
                    revTarget += elapsed;
                }
            }

            prevRating = rating;
        }

        if (gameMode == 4 && !tutorialMode) {
            // On the frame lap first becomes 2, the rival launches from the player with
            // extraTime<<10, takes the player's lane, and AI is switched off.
            if (player.lap == 2 && player.lap != player.prevLap) {
                raceRival.active = true;
                raceRival.attachTo(player, extraTime << 10);
                raceRival.gridIndex = 2;
                raceRival.lateralPos = player.lateralPos;
                aiEnabled = false;
            }

            // While the rival is inactive and getDurability is positive, event 15 fires on every
            // fiftieth segment.
            if (!raceRival.active && raceRival.getDurability() > 0 && player.segment % 50 == 0) {
                onEvent(15);
            }
        }

        // Mode 5 sets bit 32 on each lap change and clears goals[3] on every frame.
        if (gameMode == 5) {
            if (player.lap != player.prevLap) {
                eventFlags |= 32;
            }

            goals[3] = 0;
        }
    }

    /*
     * Renders one frame of a pseudo-3D road built from six consecutive track segments ahead of the
     * camera. The first loop turns each segment's heading and pitch into camera-relative edge points
     * and projects them onto the 400 by 240 screen, storing the results in shared per-slice arrays
     * with seven edges (0 to 6). A near-to-far pass then paints road texture, walls and side entities
     * while narrowing a horizontal clip window and recording per-row clip limits, and a further pass
     * adds centre dashes and edge stripes. The horizon is drawn inside whatever window is left, actors
     * are queued, and a far-to-near pass draws scenery, shadows and actors under the recorded clips,
     * ending with speed lines.
     */

    /**
     * Runs its passes in a fixed order: projection fills the per-edge arrays and clears the actor
     * counts, the road pass reads them and writes clipLeft, clipWidth, clipBottom and
     * screenBottom, and the layer pass draws under those clips. Reordering the passes would draw
     * with stale or zero values. All angles index SoundPlayer.cosineTable masked with 0x7ff, a 2048-step
     * circle, so cosineTable[512 - a] is the sine of a; products with table entries are shifted right by
     * 12, treating them as 12-bit fixed point.
     */
    private static void drawRoadScene() {
        int endX = 0;
        int endZ = 0;
        int endY = 0;
        int segment = cameraSegment;
        int heading = cameraHeading;
        int pitch = segmentAngle[segment] - baseAngle;
        int posX = -cameraLateralPos;
        int posZ = -cameraOffset;
        // Lifts the camera by the player's height times the sine of the pitch of the player's
        // segment.
        int lift = player.lateralPos * SoundPlayer.cosineTable[512 - (segmentAngle[player.segment] - baseAngle) & 0x7ff] >> 12;
        if (player.segment != cameraSegment) {
            // When the player is on a different segment, a further quarter of the sine of the
            // camera segment's pitch is added (<< 10 >> 12 divides by 4; a table value of 4096
            // adds 1024).
            lift += SoundPlayer.cosineTable[512 - (segmentAngle[cameraSegment] - baseAngle) & 0x7ff] << 10 >> 12;
        }
        int posY = -cameraHeight - (lift + cameraSpeedY);
        int roadWidth = roadHalfWidth << 1;
        int stepZ = 0;
        int slice;
        // project the near edge of each of the six road slices
        for (slice = 0; slice < 6; slice++) {
            // Clearing both counts here is what empties the per-slice actor lists each frame
            // before they are queued again.
            sortedActorCounts[slice] = 0;
            actorListLens[slice] = 0;
            // Direction of the slice: lateral step is minus the sine of heading, depth step is
            // cos(heading) times cos(pitch) >> 12, height step is the sine of pitch.
            int stepX = -SoundPlayer.cosineTable[512 - heading & 0x7ff];
            stepZ = SoundPlayer.cosineTable[heading & 0x7ff] * SoundPlayer.cosineTable[pitch & 0x7ff] >> 12;
            short stepY = SoundPlayer.cosineTable[512 - pitch & 0x7ff];
            // The start of the slice and its direction are stored before the position advances, so
            // edge i holds the near end of slice i.
            drawSegmentIndex[slice] = segment;
            segmentX[slice] = posX;
            segmentZ[slice] = posZ;
            segmentY[slice] = posY;
            segmentDirX[slice] = stepX;
            segmentDirZ[slice] = stepZ;
            segmentDirY[slice] = stepY;
            int nearX = posX - roadHalfWidth;
            int nearZ = posZ;
            int nearY = posY;
            // Each slice spans a quarter of the direction vector; its end becomes the start of the
            // next slice.
            posX += stepX >> 2;
            posZ += stepZ >> 2;
            posY += stepY >> 2;
            endX = posX - roadHalfWidth;
            endZ = posZ;
            endY = posY;
            // Cleared first so a slice that fails the near-plane test keeps width 0 and is skipped
            // by every later pass.
            projectWidth[slice] = 0;
            projectScale[slice] = 0;
            // Depth 500 is the near plane; a slice is dropped only when its far end is also nearer
            // than that.
            if (endZ >= 500) {
                // clip the slice against the near plane
                if (nearZ < 500) {
                    // Moves the near point along the slice to depth 500 by linear interpolation;
                    // with nearZ 300 and endZ 700 the factor is 200 / 400, so nearX moves halfway
                    // toward endX.
                    nearX = (endX - nearX) * (500 - nearZ) / (endZ - nearZ) + nearX;
                    nearY = (endY - nearY) * (500 - nearZ) / (endZ - nearZ) + nearY;
                    nearZ = 500;
                }
                // Example: if focalLength were 1000 and nearZ 2000, scale = 4096000 / 2000 = 2048, so
                // world sizes appear at half size.
                int scale = (focalLength << 12) / nearZ;
                int screenY = horizonRow - ((nearY - 100) * scale >> 12);
                // Column 200 is the centre of the 400-pixel-wide screen.
                int screenX = 200 + (nearX * scale >> 12);
                int screenW = roadWidth * scale >> 12;
                // Rounds the row up to an even number (57 becomes 58, 58 stays), matching the
                // two-line steps of the texture loop.
                int evenY = screenY + 1 & ~1;
                // Enforces a minimum width of 22 while keeping the slice centred: width 10 gives
                // screenX += -6. The minimum also keeps the texture frame index (width - 22) >> 3
                // from going negative.
                if (screenW < 22) {
                    screenX += screenW - 22 >> 1;
                    screenW = 22;
                } else if (screenW > 580) {
                    int excess = screenW - 580;
                    screenX += (excess >> 1) + excess * cameraLateralPos / (roadHalfWidth << 1);
                    screenW = 580;
                }
                projectX[slice] = screenX;
                projectBottomY[slice] = evenY;
                projectWidth[slice] = screenW;
                projectScale[slice] = scale;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            // Heading accumulates across segments while pitch is recomputed absolutely from the
            // next segment.
            heading += segmentDeltaAngle[segment];
            pitch = segmentAngle[segment] - baseAngle;
        }
        // The loop leaves slice at 6, so this is the far edge of the last slice, cleared unless
        // the test below succeeds.
        projectWidth[slice] = 0;
        projectScale[slice] = 0;
        // The seventh edge is projected only when it lies in front and the depth step is positive;
        // otherwise width 0 makes the road pass skip row 5. No upper width cap applies here.
        if (endZ >= 500 && stepZ > 0) {
            int scale = (focalLength << 12) / endZ;
            int screenY = horizonRow - ((endY - 100) * scale >> 12);
            int screenX = 200 + (endX * scale >> 12);
            int screenW = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            // Slice 6 is never stored by the loop, so its world position is written here for the
            // stripe and vector passes.
            segmentX[slice] = posX;
            segmentZ[slice] = posZ;
            segmentY[slice] = posY;
            if (screenW < 22) {
                screenX += screenW - 22 >> 1;
                screenW = 22;
            }
            projectX[slice] = screenX;
            projectBottomY[slice] = evenY;
            projectWidth[slice] = screenW;
            projectScale[slice] = scale;
        }
        clipFullScreen();
        setClipArea(0, 0, 400, 240);
        int bgWidth = horizonSheet.getSequenceWidth(1);
        horizonSheet.getSequenceHeight(1);
        int bgX = 0;
        // Fills the screen with the background colour, then tiles frame 1 of horizonSheet from x 0 in
        // steps of its frame width.
        graphics.setColor(worldBackgroundColors[raceSelection[1]]);
        SpriteSheet.fillRect(graphics, 0, 0, 400, 240);
        for (; bgX < 400; bgX += bgWidth) {
            horizonSheet.drawSequence(graphics, 1, bgX, 0, 0);
        }
        setClipArea(0, 0, 400, 240);
        // State carried between rows: previous lane counts detect layout changes, leftEdge and
        // rightEdge keep a side entity's outer edge, inRun marks an ongoing wall or entity run,
        // and leftWall/rightWall hold its sides.
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int inRun = 0;
        int leftWall = 0;
        int rightWall = 0;
        int seg = cameraSegment;
        // Nothing is covered yet, so the open area is the whole screen height.
        screenBottom = 240;
        int topY = 240;
        // Open column window clipX to clipEnd, starting as the full screen shifted by screenShiftX;
        // walls narrow it for all farther rows.
        int clipX = 0 - screenShiftX;
        int clipW = 400;
        int clipEnd = clipX + 400;
        graphics.setColor(16711680);
        clipFullScreen();
        // draw the road surface and walls from near to far
        for (int row = 0; row < 6; row++) {
            int leftDone = 0;
            int rightDone = 0;
            // A row needs both its edges projected; otherwise only the segment index advances.
            if (projectWidth[row] != 0 && projectWidth[row + 1] != 0) {
                // The window as it stands entering this row is saved; walls below may narrow it
                // further.
                clipBottom[row] = topY;
                clipLeft[row] = clipX;
                clipWidth[row] = clipW;
                int nearX = projectX[row];
                int nearY = projectBottomY[row];
                int nearW = projectWidth[row];
                int farX = projectX[row + 1];
                int farY = projectBottomY[row + 1];
                int farW = projectWidth[row + 1];
                int leftLanes = segmentFlags[seg] >> 2 & 3;
                int rightLanes = segmentFlags[seg] >> 4 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearW;
                int roadFarW;
                // Without cut lanes the road keeps its full width; if the cut lanes reach
                // roadLaneCount, the road collapses to a zero-width line at its centre.
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearW = nearW;
                    roadFarW = farW;
                } else if (leftLanes + rightLanes >= roadLaneCount) {
                    roadNearX = nearX + (nearW >> 1);
                    roadFarX = farX + (farW >> 1);
                    roadNearW = 0;
                    roadFarW = 0;
                } else {
                    // Each lane is width / roadLaneCount; e.g. roadLaneCount 4, nearW 200, one left lane
                    // and none on the right give lanes of 50, so roadNearX moves right by 50 and
                    // roadNearW becomes 150.
                    int laneNearW = nearW / roadLaneCount;
                    int laneFarW = farW / roadLaneCount;
                    int cutNear = laneNearW * leftLanes;
                    int cutFar = laneFarW * leftLanes;
                    roadNearX = nearX + cutNear;
                    roadNearW = nearW - (cutNear + laneNearW * rightLanes);
                    roadFarX = farX + cutFar;
                    roadFarW = farW - (cutFar + laneFarW * rightLanes);
                }
                // A change in lane layout ends the current run so walls and entities re-read their
                // sides from this segment.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    inRun = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = segmentStyle[seg];
                // Rows are painted only when the near edge is not above the screen top and the far
                // edge not below the screen bottom.
                if (nearY >= 0 && farY <= 240) {
                    int depth;
                    int fog;
                    // Fog weight from 0 to 256: with fogStart 2048 and depth 4096, fog = (2048 <<
                    // 8) / 4096 = 128.
                    if ((depth = segmentZ[row]) > fogStart) {
                        fog = (depth - fogStart << 8) / (6144 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // Wall style; sides are read from bits 1 and 2 only at the start of a run, so
                    // later rows of the run keep them.
                    if ((flags & 0xc0) == 128) {
                        if (inRun == 0) {
                            leftWall = (flags & 1) != 0 ? 1 : 0;
                            rightWall = (flags & 2) != 0 ? 1 : 0;
                        }
                        // Wall colour alternates with segment parity before fog is blended in.
                        int wallBase = (seg & 1) == 0 ? wallColorEven : wallColorOdd;
                        int wallColor = blendColor(fogColor, wallBase, fog);
                        graphics.setColor(wallColor);
                        int wallBottom = screenBottom;
                        if (leftWall != 0) {
                            int from;
                            int to;
                            // When the road edge slants outward, so the near end lies right of the
                            // far end, the row's saved clip is moved to start at the near road x.
                            if (roadNearX < roadFarX) {
                                from = roadNearX;
                                to = roadFarX;
                            } else {
                                from = roadFarX;
                                to = roadNearX;
                                if (roadNearX > clipX) {
                                    clipWidth[row] += clipLeft[row] - to;
                                    clipLeft[row] = to;
                                }
                            }
                            if (to > clipEnd) {
                                to = clipEnd;
                            }
                            // The wall is drawn only if it reaches past the open window; the first
                            // row of a run, or row 0, starts it at the screen's left edge.
                            if (to > clipX) {
                                if (inRun == 0 || row == 0) {
                                    from = 0 - screenShiftX;
                                }
                                if (from < clipX) {
                                    from = clipX;
                                }
                                graphics.fillRect(from, 0, to - from, wallBottom);
                                // Advancing clipX to the wall's inner edge stops every farther row
                                // from drawing over the wall.
                                clipW += clipX - to;
                                clipX = to;
                            }
                            leftDone = 1;
                        }
                        if (rightWall != 0) {
                            int to = roadNearX + roadNearW;
                            int from;
                            // Mirror of the left wall: endpoints are swapped when the far edge
                            // lies further right, and the row clip is then ended at the near road
                            // edge.
                            if ((from = roadFarX + roadFarW) > to) {
                                int swap = to;
                                to = from;
                                from = swap;
                                if (swap < clipEnd) {
                                    clipWidth[row] = from - clipLeft[row];
                                }
                            }
                            if (from < clipX) {
                                from = clipX;
                            }
                            if (from < clipEnd) {
                                if (inRun == 0 || row == 0) {
                                    to = 400 - screenShiftX;
                                }
                                if (to > clipEnd) {
                                    to = clipEnd;
                                }
                                graphics.fillRect(from, 0, to - from, wallBottom);
                                // The window now ends at the right wall's inner edge.
                                clipW = from - clipX;
                            }
                            rightDone = 1;
                        }
                        inRun = 1;
                    }
                    clipEnd = clipX + clipW;
                    // When the far edge projects lower than the near edge, the slice faces away;
                    // topY is raised to just below its near edge and saved as the row's bottom
                    // clip.
                    if (nearY < farY) {
                        if (nearY < topY) {
                            topY = nearY + 1;
                        }
                        clipBottom[row] = topY;
                    } else if (nearY >= farY) {
                        // Texture starts at the near edge but two lines above screenBottom, so
                        // rows already painted nearer the camera are not drawn over; a near edge
                        // below the screen starts at 238.
                        int lineY = nearY;
                        if (nearY >= screenBottom) {
                            lineY = screenBottom - 2;
                        } else if (lineY >= 240) {
                            lineY = 238;
                        }
                        if (farY < 0) {
                            farY = 0;
                        }
                        // Needs at least one line to paint and an open clip width.
                        if (lineY >= farY && clipWidth[row] > 0) {
                            int groundBase = (seg & 1) == 0 ? groundColorEven : groundColorOdd;
                            int groundColor = blendColor(farGroundColor, groundBase, fog);
                            // Side entity style: the low four bits select the entity, whose colour
                            // alternates with segment parity.
                            if ((flags & 0xc0) == 64) {
                                int entity = flags & 0xf;
                                int entityBase = entityColors[entity][seg & 1];
                                int entityColor = blendColor(fogColor, entityBase, fog);
                                int entityReach = sideEntityReach[entity];
                                int farScale = projectScale[row + 1];
                                // At the start of a run the entity's sides come from entityFlags,
                                // and its outer edges start from the near road edges pushed out by
                                // its scaled reach.
                                if (inRun == 0) {
                                    leftWall = 0;
                                    rightWall = 0;
                                    byte entityFlag = entityFlags[entity];
                                    int nearReach = entityReach * projectScale[row] >> 12;
                                    if ((entityFlag & 1) != 0) {
                                        leftEdge = roadNearX - nearReach;
                                        leftWall = 1;
                                    }
                                    if ((entityFlag & 2) != 0) {
                                        rightEdge = roadNearX + roadNearW + nearReach;
                                        rightWall = 1;
                                    }
                                    inRun = 1;
                                }
                                int farReach = entityReach * farScale >> 12;
                                int leftLimit = 0;
                                if (leftWall != 0) {
                                    int oldEdge = leftEdge;
                                    int newEdge;
                                    // Each row moves the left edge from its value at the near line
                                    // to its new value at the far line, so the entity outline is
                                    // continuous across rows.
                                    leftEdge = newEdge = roadFarX - farReach;
                                    int fillColor = entityColor;
                                    int baseColor = groundColor;
                                    int limit = clipX;
                                    int top = farY;
                                    int bottom = nearY;
                                    int farRoadX = roadFarX + 4;
                                    int nearRoadX = roadNearX + 4;
                                    int edgeFar = newEdge;
                                    int edgeNear = oldEdge;
                                    int edgeBottom = bottom;
                                    int blockX;
                                    int blockY;
                                    int edgeMax;
                                    // If the edge crosses the clip limit, the row at which it
                                    // meets the limit is interpolated so the polygon stops there;
                                    // blockX is the inner x of the slanted part.
                                    if (edgeFar > edgeNear) {
                                        if (edgeNear < limit) {
                                            edgeBottom = top + (bottom - top) * (limit - edgeFar) / (edgeNear - edgeFar) + 1;
                                            edgeNear = limit;
                                        }
                                        blockX = edgeNear;
                                        blockY = top;
                                        edgeMax = edgeFar;
                                    } else {
                                        if (edgeFar < limit) {
                                            edgeFar = limit;
                                        }
                                        blockX = edgeFar;
                                        blockY = bottom;
                                        edgeMax = edgeNear;
                                    }
                                    int max;
                                    // Ground colour fills between the entity edge and 4 pixels
                                    // inside the road, the slanted part is one triangle, and the
                                    // area from the clip limit to blockX is filled solid in entity
                                    // colour.
                                    if ((max = Math.max(nearRoadX, farRoadX)) > limit) {
                                        if (max > edgeMax) {
                                            graphics.setColor(baseColor);
                                            SpriteSheet.fillRect(graphics, blockX, top, max - blockX, bottom - top);
                                        }
                                        graphics.setColor(fillColor);
                                        if (edgeMax > limit) {
                                            drawPolygon(edgeNear, edgeBottom, edgeFar, top, blockX, blockY);
                                        }
                                        if (blockX > limit) {
                                            SpriteSheet.fillRect(graphics, limit, top, blockX - limit, bottom - top);
                                        }
                                    }
                                    leftDone = 1;
                                    // Stops the right-side ground fill from reaching past the left
                                    // road edge.
                                    leftLimit = Math.max(roadNearX, roadFarX);
                                }
                                if (rightWall != 0) {
                                    int oldEdge = rightEdge;
                                    int newEdge;
                                    // Mirror of the left side, pushing the edge out to the right
                                    // of the road by the scaled reach.
                                    rightEdge = newEdge = roadFarX + roadFarW + farReach;
                                    int fillColor = entityColor;
                                    int baseColor = groundColor;
                                    int limit = clipEnd;
                                    int minX = leftLimit;
                                    int top = farY;
                                    int bottom = nearY;
                                    int farRoadX = roadFarX + roadFarW - 4;
                                    int nearRoadX = roadNearX + roadNearW - 4;
                                    int edgeFar = newEdge;
                                    int edgeNear = oldEdge;
                                    int edgeBottom = bottom;
                                    int blockX;
                                    int edgeMin;
                                    int blockY;
                                    if (edgeFar < edgeNear) {
                                        if (edgeNear > limit) {
                                            edgeBottom = top + (bottom - top) * (limit - edgeFar) / (edgeNear - edgeFar) + 1;
                                            edgeNear = limit;
                                        }
                                        blockX = edgeNear;
                                        edgeMin = edgeFar;
                                        blockY = top;
                                    } else {
                                        if (edgeFar > limit) {
                                            edgeFar = limit;
                                        }
                                        blockX = edgeFar;
                                        edgeMin = edgeNear;
                                        blockY = bottom;
                                    }
                                    int min;
                                    if ((min = Math.min(nearRoadX, farRoadX)) < limit) {
                                        if (min < edgeMin) {
                                            graphics.setColor(baseColor);
                                            if (min < minX) {
                                                min = minX;
                                            }
                                            SpriteSheet.fillRect(graphics, min, top, blockX - min, bottom - top);
                                        }
                                        graphics.setColor(fillColor);
                                        if (edgeMin < limit) {
                                            drawPolygon(edgeNear, edgeBottom, edgeFar, top, blockX, blockY);
                                        }
                                        if (blockX < limit) {
                                            SpriteSheet.fillRect(graphics, blockX, top, limit - blockX, bottom - top);
                                        }
                                    }
                                    rightDone = 1;
                                }
                            }
                            // A side with no wall or entity gets plain ground from the clip edge
                            // to 4 pixels inside the road edge, so no gap opens next to the
                            // texture.
                            if (leftDone == 0) {
                                int min = Math.min(Math.max(roadNearX, roadFarX) + 4, clipEnd);
                                if (clipX < min) {
                                    graphics.setColor(groundColor);
                                    SpriteSheet.fillRect(graphics, clipX, farY, min - clipX, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int max = Math.max(Math.min(roadNearX + roadNearW, roadFarX + roadFarW) - 4, clipX);
                                if (clipEnd > max) {
                                    graphics.setColor(groundColor);
                                    SpriteSheet.fillRect(graphics, max, farY, clipEnd - max, nearY - farY);
                                }
                            }
                            // step the road texture two screen lines at a time in 16.16 fixed point
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int wStep = (farW - nearW << 16) / (farY - nearY - 1);
                            // Advances the start values from nearY to the capped first line.
                            int lineX = (nearX << 16) + (lineY - nearY) * xStep;
                            int lineW = (nearW << 16) + (lineY - nearY) * wStep;
                            // Steps are doubled because each drawn strip is two lines tall.
                            int xStep2 = xStep << 1;
                            int wStep2 = wStep << 1;
                            // Texture is drawn only when cut lanes leave part of the road.
                            if (leftLanes + rightLanes < roadLaneCount) {
                                Image[] images = roadStrips;
                                while (lineY >= farY) {
                                    int rowWidth = lineW >> 16;
                                    // Picks the image for this width: 102 pixels gives (102 - 22)
                                    // >> 3 = 10.
                                    int frame = rowWidth - 22 >> 3;
                                    int width = images[frame].getWidth();
                                    // Centres the image, whose width may differ from the row
                                    // width, on the row.
                                    int drawX = (lineX >> 16) - (width - rowWidth >> 1);
                                    // Crops the cut lanes using the per-image lane width.
                                    int srcX = stripLaneWidths[frame] * leftLanes;
                                    int destX = drawX + srcX;
                                    int srcW = width - (srcX + stripLaneWidths[frame] * rightLanes);
                                    int overLeft;
                                    // Clips the strip to this row's saved window on both sides.
                                    if ((overLeft = destX - clipLeft[row]) < 0) {
                                        srcW += overLeft;
                                        srcX -= overLeft;
                                        destX = clipLeft[row];
                                    }
                                    int overRight;
                                    if ((overRight = clipLeft[row] + clipWidth[row] - (destX + srcW)) < 0) {
                                        srcW += overRight;
                                    }
                                    if (srcW > 0) {
                                        SpriteSheet.drawRegion(graphics, images[frame], srcX, 0, srcW, 2, 0, destX, lineY, 20);
                                    }
                                    lineY -= 2;
                                    lineX -= xStep2;
                                    lineW -= wStep2;
                                }
                                // screenBottom becomes the last line painted, so the next row
                                // starts above it.
                                screenBottom = lineY + 2;
                            } else {
                                // A fully cut road paints nothing in texture, so the covered area
                                // reaches up to the far edge.
                                screenBottom = farY;
                            }
                        }
                    }
                }
                seg++;
                if (seg >= segmentCount) {
                    seg = 0;
                }
                // Bit 0x20 ends the run after this row, so the next row re-reads its sides.
                if ((flags & 0x20) != 0) {
                    inRun = 0;
                }
            } else {
                seg++;
                if (seg >= segmentCount) {
                    seg = 0;
                }
            }
        }
        // lane markings and side lines
        for (int row = 0; row < 6; row++) {
            // seg continues from where the road pass stopped, so dashes follow (index + 7
            // + row) parity and shift as the camera segment advances.
            seg++;
            if (seg >= segmentCount) {
                seg = 0;
            }
            // Left and right values are the same here; each y is the projected row plus 1.
            int nearScaleL = projectScale[row];
            int nearScaleR = projectScale[row];
            int farScaleL = projectScale[row + 1];
            int farScaleR = projectScale[row + 1];
            int nearHeightL = segmentY[row];
            int nearHeightR = segmentY[row];
            int farHeightL = segmentY[row + 1];
            int farHeightR = segmentY[row + 1];
            int nearYL = horizonRow - ((nearHeightL - 100) * nearScaleL >> 12) + 1;
            int nearYR = horizonRow - ((nearHeightR - 100) * nearScaleR >> 12) + 1;
            int farYL = horizonRow - ((farHeightL - 100) * farScaleL >> 12) + 1;
            int farYR = horizonRow - ((farHeightR - 100) * farScaleR >> 12) + 1;
            if (seg % 2 == 0) {
                // Centre dash 100 world units wide around the slice's lateral position, drawn as
                // two triangles.
                int centerNearL = -50 + segmentX[row];
                int centerNearR = 50 + segmentX[row];
                int centerFarL = -50 + segmentX[row + 1];
                int centerFarR = 50 + segmentX[row + 1];
                int centerX1 = 200 + (centerNearL * nearScaleL >> 12);
                int centerX2 = 200 + (centerNearR * nearScaleR >> 12);
                int centerX3 = 200 + (centerFarL * farScaleL >> 12);
                int centerX4 = 200 + (centerFarR * farScaleR >> 12);
                graphics.setColor(16777215);
                // Quads are drawn only when the far edge is above the near one; unprojected edges
                // have scale 0, collapse to one point and are skipped.
                if (farYL < nearYL && farYR < nearYR) {
                    drawPolygon(centerX1, nearYL, centerX2, nearYR, centerX3, farYL);
                    drawPolygon(centerX2, nearYR, centerX3, farYL, centerX4, farYR);
                }
            }
            // Left stripe spans world x from -680 - roadHalfWidth/2 to -560 - roadHalfWidth/2 relative to the
            // slice.
            int leftNearL = -580 - (roadHalfWidth >> 1) - 160 + segmentX[row] + 60;
            int leftNearR = -580 - (roadHalfWidth >> 1) - 40 + segmentX[row] + 60;
            int leftFarL = -580 - (roadHalfWidth >> 1) - 160 + segmentX[row + 1] + 60;
            int leftFarR = -580 - (roadHalfWidth >> 1) - 40 + segmentX[row + 1] + 60;
            int leftX1 = 200 + (leftNearL * nearScaleL >> 12);
            int leftX2 = 200 + (leftNearR * nearScaleR >> 12);
            int leftX3 = 200 + (leftFarL * farScaleL >> 12);
            int leftX4 = 200 + (leftFarR * farScaleR >> 12);
            graphics.setColor(16777215);
            if (farYL < nearYL && farYR < nearYR) {
                drawPolygon(leftX1, nearYL, leftX2, nearYR, leftX3, farYL);
                drawPolygon(leftX2, nearYR, leftX3, farYL, leftX4, farYR);
            }
            // Right stripe mirrors the left, from 560 + roadHalfWidth/2 to 680 + roadHalfWidth/2.
            int rightNearL = 580 + (roadHalfWidth >> 1) + 40 + segmentX[row] - 60;
            int rightNearR = 580 + (roadHalfWidth >> 1) + 160 + segmentX[row] - 60;
            int rightFarL = 580 + (roadHalfWidth >> 1) + 40 + segmentX[row + 1] - 60;
            int rightFarR = 580 + (roadHalfWidth >> 1) + 160 + segmentX[row + 1] - 60;
            int rightX1 = 200 + (rightNearL * nearScaleL >> 12);
            int rightX2 = 200 + (rightNearR * nearScaleR >> 12);
            int rightX3 = 200 + (rightFarL * farScaleL >> 12);
            int rightX4 = 200 + (rightFarR * farScaleR >> 12);
            if (farYL < nearYL && farYR < nearYR) {
                drawPolygon(rightX1, nearYL, rightX2, nearYR, rightX3, farYL);
                drawPolygon(rightX2, nearYR, rightX3, farYL, rightX4, farYR);
            }
        }
        // The window left over after all walls is kept in index 6 for the horizon.
        clipLeft[6] = clipX;
        clipWidth[6] = clipW;
        clipFullScreen();
        // horizon layer, drawn twice so that it wraps around
        int horizonH = horizonSheet.getSequenceHeight(0);
        int horizonBottom;
        // A horizon ending at row 200 is extended to 275; either way it is then cut at
        // screenBottom so it never covers painted road.
        if ((horizonBottom = horizonTop + horizonH) == 200) {
            horizonBottom = 275;
        }
        if (horizonBottom > screenBottom) {
            horizonH = screenBottom - horizonTop;
            horizonBottom = screenBottom;
        }
        if (clipWidth[6] > 0) {
            if (horizonH > 0) {
                int spanX;
                int spanW;
                // First copy starts at horizonScroll - screenShiftX; its clip runs from there (or the
                // window's left) to the window's or screen's right end, and is empty when the
                // screen ends left of the window.
                if (400 - screenShiftX < clipLeft[6]) {
                    spanX = clipLeft[6];
                    spanW = 0;
                } else {
                    spanX = Math.max(clipLeft[6], horizonScroll - screenShiftX);
                    spanW = Math.min(clipLeft[6] + clipWidth[6], 400 - screenShiftX) - spanX;
                }
                // The clip reaches 65 rows above horizonTop and 127 pixels wider, matching the 127
                // offset in the draw position.
                SpriteSheet.setClip(graphics, spanX, horizonTop - 65, spanW + 127, horizonH + 65);
                if (spanW > 0) {
                    horizonSheet.drawSequence(graphics, 0, horizonScroll - screenShiftX + 127, horizonTop, 0);
                }
                int wrapX;
                int wrapW;
                // Second copy sits 400 pixels to the left and covers from the screen's left edge
                // up to horizonScroll, so the two copies span the width whatever horizonScroll is.
                if (horizonScroll - screenShiftX < clipLeft[6]) {
                    wrapX = clipLeft[6];
                    wrapW = 0;
                } else {
                    wrapX = Math.max(clipLeft[6], -screenShiftX);
                    wrapW = Math.min(clipLeft[6] + clipWidth[6], horizonScroll - screenShiftX) - wrapX;
                }
                SpriteSheet.setClip(graphics, wrapX, horizonTop - 65, wrapW + 127, horizonH + 65);
                if (wrapW > 0) {
                    horizonSheet.drawSequence(graphics, 0, -400 + horizonScroll - screenShiftX + 127, horizonTop, 0);
                }
                // Restores the window so the fill below stays inside it.
                SpriteSheet.setClip(graphics, clipLeft[6], 0, clipWidth[6], 240);
            }
            // Ground colour fills between the horizon's bottom and the first painted road row.
            if (horizonBottom < screenBottom) {
                graphics.setColor(farGroundColor);
                SpriteSheet.fillRect(graphics, 0 - screenShiftX, horizonBottom, 400, screenBottom - horizonBottom);
            }
        }
        // Actors are queued only after the road pass; the layer pass reads sortedActors and
        // shadowActors with the counts cleared in the projection loop.
        if (!crashActive) {
            for (int i = 0; i < pickupCars.length; i++) {
                insertSortedActor(pickupCars[i]);
            }
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            insertSortedActor(markerCar);
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            insertSortedActor(trafficCar);
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            insertSortedActor(raceRival);
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            insertSortedActor(pitCar);
        }
        insertSortedActor(player);
        int cellW = 0;
        int cellH = 0;
        int cellStepX = 0;
        int cellStepY = 0;
        // Example: segmentX[0] 0 and segmentX[3] 300 give 30 pixels of shift for the speed lines.
        speedLineShift = (segmentX[3] - segmentX[0]) / 10;
        // scenery and actors, from far to near
        for (int layer = 5; layer >= 0; layer--) {
            clipFullScreen();
            SpriteSheet.clipRect(graphics, clipLeft[layer], 0, clipWidth[layer], clipBottom[layer]);
            int segIndex = drawSegmentIndex[layer];
            int worldX = segmentX[layer];
            int depth = segmentZ[layer];
            int worldY = segmentY[layer];
            int scale = projectScale[layer];
            int fog;
            if (depth > fogStart) {
                fog = (depth - fogStart << 8) / (6144 - fogStart);
            } else {
                fog = 0;
            }
            // In difficulties 0, 1 and 5 outside modes 2 and 3, the music player is drawn behind
            // at layer 4 and ahead after layer 0.
            if ((gameVariant == 1 || gameVariant == 0 || gameVariant == 5) && gameMode != 2 && gameMode != 3
                    && partnerCar.active && layer == 4) {
                partnerCar.drawBehind();
            }
            byte flags;
            // Overhead structure: two side posts and a top band, all extending up to roofY.
            if ((flags = segmentStyle[segIndex]) != 0 && (flags & 0xc0) == 192) {
                int left;
                int right;
                int top;
                // At the nearest slice the structure spans the whole screen and its band starts at
                // row 0.
                if (layer == 0) {
                    left = 0 - screenShiftX;
                    right = 400 - screenShiftX;
                    top = 0;
                } else {
                    right = (left = projectX[layer]) + projectWidth[layer];
                    top = horizonRow - ((worldY + wallHeight) * scale >> 12);
                }
                // Inside a run of structures the colour alternates with segment parity; an
                // isolated one uses structureColor with fog.
                if ((segmentStyle[(segIndex + segmentCount - 1) % segmentCount] & 0xc0) == 192
                        && (segmentStyle[(segIndex + 1) % segmentCount] & 0xc0) == 192) {
                    // Side width is span * wallSpread / 1024: span 200 with wallSpread 256 gives
                    // 50. roofY lies above top by (bottom - top) * wallRise / wallHeight.
                    int side = (right - left) * wallSpread >> 10;
                    int bottom = projectBottomY[layer];
                    int roofY = top - (bottom - top) * wallRise / wallHeight;
                    int color;
                    if ((segIndex & 1) == 0) {
                        color = structureColorEven;
                    } else {
                        color = structureColorOdd;
                    }
                    graphics.setColor(color);
                    drawClipped(left - side, roofY, side, bottom - roofY);
                    drawClipped(right, roofY, side, bottom - roofY);
                    drawClipped(left, roofY, right - left, top - roofY);
                } else {
                    int side = (right - left) * wallSpread >> 10;
                    int bottom = projectBottomY[layer];
                    int roofY = top - (bottom - top) * wallRise / wallHeight;
                    int color = structureColor;
                    if (fog > 0) {
                        color = blendColor(fogColor, color, fog);
                    }
                    graphics.setColor(color);
                    drawClipped(left - side, roofY, side, bottom - roofY);
                    drawClipped(right, roofY, side, bottom - roofY);
                    drawClipped(left, roofY, right - left, top - roofY);
                }
            }
            short decor;
            // Decorations are drawn only for slices farther than depth 500.
            if ((decor = segmentDecor[segIndex]) != 0 && depth > 500) {
                // vector shapes: color, rectangle, triangle and line commands
                if ((decor & 0xf000) == 12288 && layer != 0 && layer < 15) {
                    int mirrored = (decor & 0x800) != 0 ? 1 : 0;
                    int shape = decor & 0x7ff;
                    int color = 0;
                    for (int partIndex = 0; partIndex < shapeCommandCounts[shape]; partIndex++) {
                        short[] cmd;
                        if ((cmd = shapeCommands[shape][partIndex])[0] == 0) {
                            // Packs the three components as (cmd[1] << 16) + (cmd[2] << 8) +
                            // cmd[3].
                            color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
                            if (fog != 0) {
                                color = blendColor(fogColor, color, fog);
                            }
                        } else if (cmd[0] == 1) {
                            int x2;
                            int x1;
                            // Mirroring negates the offset and keeps the rectangle's width.
                            if (mirrored != 0) {
                                x1 = (x2 = -cmd[1] + worldX) - cmd[3];
                            } else {
                                x2 = (x1 = cmd[1] + worldX) + cmd[3];
                            }
                            int y1;
                            int y2 = (y1 = cmd[2] + worldY) + cmd[4];
                            int left = 200 + (x1 * scale >> 12);
                            int right = 200 + (x2 * scale >> 12);
                            int top = horizonRow - ((y2 - 100) * scale >> 12);
                            int bottom = horizonRow - ((y1 - 100) * scale >> 12);
                            graphics.setColor(color);
                            drawClipped(left, top, right - left, bottom - top);
                        } else if (cmd[0] == 2) {
                            // Bits 14 and up of a vertex's y word pick a slice offset from this
                            // layer, the low 13 bits its height: 16400 (0x4010) gives the next
                            // slice at height 16.
                            int rowA = layer + (cmd[2] >> 14);
                            int rowB = layer + (cmd[4] >> 14);
                            int rowC = layer + (cmd[6] >> 14);
                            if (rowA < 6 && rowB < 6 && rowC < 6) {
                                int scaleA = projectScale[rowA];
                                int scaleB = projectScale[rowB];
                                int scaleC = projectScale[rowC];
                                // A zero scale marks an unprojected edge, so the triangle is
                                // skipped.
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int yA = (cmd[2] & 0x1fff) + segmentY[rowA];
                                    int yB = (cmd[4] & 0x1fff) + segmentY[rowB];
                                    int yC = (cmd[6] & 0x1fff) + segmentY[rowC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored != 0) {
                                        xA = -cmd[1] + segmentX[rowA];
                                        xB = -cmd[3] + segmentX[rowB];
                                        xC = -cmd[5] + segmentX[rowC];
                                    } else {
                                        xA = cmd[1] + segmentX[rowA];
                                        xB = cmd[3] + segmentX[rowB];
                                        xC = cmd[5] + segmentX[rowC];
                                    }
                                    int screenXA = 200 + (xA * scaleA >> 12);
                                    int screenXB = 200 + (xB * scaleB >> 12);
                                    int screenXC = 200 + (xC * scaleC >> 12);
                                    int screenYA = horizonRow - ((yA - 100) * scaleA >> 12);
                                    int screenYB = horizonRow - ((yB - 100) * scaleB >> 12);
                                    int screenYC = horizonRow - ((yC - 100) * scaleC >> 12);
                                    graphics.setColor(color);
                                    drawPolygon(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                }
                            }
                        } else if (cmd[0] == 3) {
                            int rowA = layer + (cmd[2] >> 14);
                            int rowB = layer + (cmd[4] >> 14);
                            // Lines may use edge 6, which holds the far end of slice 5.
                            if (rowA <= 6 && rowB <= 6) {
                                int scaleA = projectScale[rowA];
                                int scaleB = projectScale[rowB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int yA = (cmd[2] & 0x1fff) + segmentY[rowA];
                                    int yB = (cmd[4] & 0x1fff) + segmentY[rowB];
                                    int xA;
                                    int xB;
                                    if (mirrored != 0) {
                                        xA = -cmd[1] + segmentX[rowA];
                                        xB = -cmd[3] + segmentX[rowB];
                                    } else {
                                        xA = cmd[1] + segmentX[rowA];
                                        xB = cmd[3] + segmentX[rowB];
                                    }
                                    int screenXA = 200 + (xA * scaleA >> 12);
                                    int screenXB = 200 + (xB * scaleB >> 12);
                                    int screenYA = horizonRow - ((yA - 100) * scaleA >> 12);
                                    int screenYB = horizonRow - ((yB - 100) * scaleB >> 12);
                                    graphics.setColor(color);
                                    SpriteSheet.drawLine(graphics, screenXA, screenYA, screenXB, screenYB);
                                }
                            }
                        }
                    }
                }
                // roadside building with a grid of windows
                if ((decor & 0xf000) == 8192 && layer < 5) {
                    int mirrored = (decor & 0x800) != 0 ? 1 : 0;
                    int shape = decor & 0x7ff;
                    // Building placed sideSpread outside the road edge; mirroring moves it to the
                    // same distance on the left.
                    int offsetX = roadHalfWidth + sideSpread;
                    short width = decorWidth[shape];
                    if (mirrored != 0) {
                        offsetX = -offsetX - width;
                    }
                    int offsetEnd = offsetX + width;
                    int left = 200 + ((worldX + offsetX) * scale >> 12);
                    int right = 200 + ((worldX + offsetEnd) * scale >> 12);
                    int top = horizonRow - ((worldY + decorHeight[shape] - 100) * scale >> 12);
                    int bottom = horizonRow - ((worldY - 100) * scale >> 12);
                    int nextScale = projectScale[layer + 1];
                    int nextY = segmentY[layer + 1];
                    int nextTop = horizonRow - ((nextY + decorHeight[shape] - 100) * nextScale >> 12);
                    int nextBottom = horizonRow - ((nextY - 100) * nextScale >> 12);
                    // Front face colour is blended toward 0 with buildingFrontShade as the weight, then fogged.
                    int frontColor = blendColor(buildingColors[shape], 0, buildingFrontShade);
                    if (fog != 0) {
                        frontColor = blendColor(fogColor, frontColor, fog);
                    }
                    graphics.setColor(frontColor);
                    drawClipped(left, top, right - left, bottom - top);
                    // One window column per 400 units of width and one row per 600 of height;
                    // width 1200 gives 3 columns, so a 90-pixel face has 30-pixel cells with
                    // 15-pixel windows set 7 pixels in.
                    int columns = decorWidth[shape] / 400;
                    int rows = decorHeight[shape] / 600;
                    if (columns != 0) {
                        cellW = (cellStepX = (right - left) / columns) >> 1;
                    }
                    if (rows != 0) {
                        cellH = (cellStepY = (bottom - top) / rows) >> 1;
                    }
                    int windowColor = blendColor(3782655, 0, buildingFrontShade);
                    if (fog != 0) {
                        windowColor = blendColor(fogColor, windowColor, fog);
                    }
                    graphics.setColor(windowColor);
                    if (columns != 0 && rows != 0) {
                        for (int column = 0; column < columns; column++) {
                            for (int line = 0; line < rows; line++) {
                                drawClipped(left + cellStepX * column + (cellStepX >> 2),
                                        top + cellStepY * line + (cellStepY >> 2), cellW, cellH);
                            }
                        }
                    }
                    int nextRight = 200 + ((segmentX[layer + 1] + offsetEnd) * nextScale >> 12);
                    int nextLeft = 200 + ((segmentX[layer + 1] + offsetX) * nextScale >> 12);
                    // If the building's right end moves right at the next slice, its right side
                    // face shows; otherwise the left face is drawn, each as two triangles between
                    // the two slices.
                    if (nextRight > right) {
                        int sideColor = blendColor(buildingColors[shape], 16777215, buildingRightTint);
                        if (fog != 0) {
                            sideColor = blendColor(fogColor, sideColor, fog);
                        }
                        graphics.setColor(sideColor);
                        drawPolygon(right, top, nextRight, nextTop, right, bottom);
                        drawPolygon(nextRight, nextTop, right, bottom, nextRight, nextBottom);
                    } else {
                        int sideColor = blendColor(buildingColors[shape], 0, buildingLeftShade);
                        if (fog != 0) {
                            sideColor = blendColor(fogColor, sideColor, fog);
                        }
                        graphics.setColor(sideColor);
                        drawPolygon(nextLeft, nextTop, left, top, nextLeft, nextBottom);
                        drawPolygon(left, top, nextLeft, nextBottom, left, bottom);
                    }
                }
                // scaled sprite
                if ((decor & 0xf000) == 4096) {
                    int mirrored = (decor & 0x800) != 0 ? 1 : 0;
                    int shape = decor & 0x7ff;
                    // SpriteSheet scale is (640 + boostCameraLag << 12) / depth capped at 4096:
                    // boostCameraLag 0 and depth 1280 give 2048.
                    short spriteOffsetX = placedObjectX[shape];
                    int spriteId = placedObjectKinds[shape] & 0xff;
                    int spriteWorldX = spriteOffsetX + worldX;
                    int spriteWorldY = objectHeights[spriteId] + worldY;
                    drawScaledSprite(spriteId + 11, Math.min(4096, (640 + boostCameraLag << 12) / depth),
                            200 + (spriteWorldX * scale >> 12), horizonRow - (spriteWorldY * scale >> 12),
                            mirrored != 0 ? 3 : 2);
                }
            }
            // Shadows are drawn before actors so actors cover them.
            if (layer <= 12) {
                Car[] shadows = shadowActors[layer];
                short shadowCount = actorListLens[layer];
                for (int n = 0; n < shadowCount; n++) {
                    shadows[n].drawShadow();
                }
                Car[] actors = sortedActors[layer];
                short actorCount = sortedActorCounts[layer];
                for (int n = 0; n < actorCount; n++) {
                    actors[n].draw();
                }
            }
            if ((gameVariant == 1 || gameVariant == 0 || gameVariant == 5) && gameMode != 2 && gameMode != 3
                    && partnerCar.active && layer == 0) {
                partnerCar.drawAhead();
            }
        }
        clipFullScreen();
        // speed lines
        if (!crashActive && player.mode > 1) {
            clipFullScreen();
            int areaH = 238;
            int areaW = 398;
            int areaX = 1;
            int areaY = 1;
            SpriteSheet.clipRect(graphics, areaX - screenShiftX, areaY - screenShiftY, areaW, areaH);
            for (int line = 0; line < 5; line++) {
                // Direction is the line's angle scaled by 16; with a table value of 4096, the
                // start point lies 320 pixels out from the centre (200, 130 + cameraPitch).
                int dirX = SoundPlayer.cosineTable[512 - speedLines[line][0] & 0x7ff] << 4;
                int dirY = SoundPlayer.cosineTable[speedLines[line][0] & 0x7ff] << 4;
                // Length shrinks with cameraPitch: cameraPitch 0 and adjustment 40 give 10, so the end
                // lies 160 pixels out (at a table value of 4096), shifted by speedLineShift.
                int length = (60 - cameraPitch + speedLines[line][1]) / 10;
                // Angles from 624 to 1416 of the 2048-step circle use the first colour, all others
                // the second.
                if (speedLines[line][0] >= 624 && speedLines[line][0] <= 1416) {
                    graphics.setColor(speedLineColorLeft);
                } else {
                    graphics.setColor(speedLineColor);
                }
                SpriteSheet.drawLine(graphics, 200 + (dirX * 20 >> 12), 130 + cameraPitch + (dirY * 20 >> 12),
                        200 + speedLineShift + (dirX * length >> 12), 130 + cameraPitch + (dirY * length >> 12));
            }
            if (player.mode > 2) {
                int frame = tickCount >> 1 & 7;
                int[] colors = rewardTally[frame];
                for (int n = 0; n < colors.length; n++) {
                    graphics.setColor(14600869);
                }
            }
        }
    }

    /*
     * Runs the game's menus and resets a race or level, with all state kept in static fields shared by
     * every method. Menu navigation walks the menuTree node table: enterChild and navigate push the
     * current node onto menuHistory at menuDepth and open the child's screen, and goBack pops it.
     * processKey reads keyStates, moves the per-slot cursorPos, raises dirtyFlags and menuChanged for redraws,
     * plays sounds through SoundPlayer, and returns true on a confirm key. The drawing helpers paint
     * through the shared graphics field, which swapScreenIn and swapScreenOut redirect to
     * bufferGraphics in matched pairs. resetLevel sets up the player, camera and counters for the
     * current gameMode, and insertSortedActor fills per-row, depth-ordered actor lists.
     */


    // 奥行き順に並んだ行ごとのアクターリストへアクターを挿入

    private static void insertSortedActor(Car actor) {
        if (!actor.active) {
            return;
        }
        int rowOffset;
        // The row offset wraps by segmentCount, so rows form a loop: with base row 98, actor row 2 and
        // segmentCount 100, the offset is -96 + 100 = 4.
        if ((rowOffset = actor.segment - drawSegmentIndex[0]) < 0) {
            rowOffset += segmentCount;
        }
        // Only offsets 0 to 4 are taken, plus offset 5 for actors whose depth is below
        // cameraOffset; projectToScreen can still reject the actor.
        if ((rowOffset < 5 || rowOffset == 5 && actor.segPos < cameraOffset) && actor.projectToScreen(rowOffset)) {
            short count = sortedActorCounts[rowOffset];
            Car[] list = sortedActors[rowOffset];
            int pos = 0;
            // When the row list is full, the actor is left out of sortedActors but can still be
            // added to shadowActors below.
            if (count < list.length) {
                // Finds the first entry with a smaller depth, so each list stays in descending
                // depth order and equal depths keep arrival order: depths 900, 500, 200 plus a new
                // 500 give 900, 500, new 500, 200.
                for (; pos < count && list[pos].segPos >= actor.segPos; pos++) {
                }
                // Shifts the tail one place right to open the slot at pos.
                for (int j = count; j > pos; j--) {
                    list[j] = list[j - 1];
                }
                list[pos] = actor;
                sortedActorCounts[rowOffset]++;
            }
            // Kinds 0 and 4 are also appended, unsorted, to the shadow list for the same row.
            if (actor.kind == 0 || actor.kind == 4) {
                shadowActors[rowOffset][actorListLens[rowOffset]] = actor;
                actorListLens[rowOffset]++;
            }
        }
    }

    // ゲームモードに応じてレベル・カメラの状態を初期化

    private static void resetLevel() {
        objectiveDone[0] = -1;
        objectiveDone[1] = -1;
        focalLength = 128;
        cameraHeight = 1080;
        cameraPitch = 0;
        raceWon = false;
        raceFinished = false;
        raceMusicStarted = false;
        hideCursor = false;
        loadStep = 0;
        for (int i = 0; i < 2; i++) {
            pickupCars[i].active = false;
        }
        // trafficCar, raceRival, pitCar and markerCar exist only outside modes 2, 3 and 7; there they
        // are switched off and the player's speed is zeroed.
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            trafficCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            raceRival.active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            pitCar.active = false;
        }
        // partnerCar is switched off only at difficulties 0, 1 and 5, and never in modes 2 or 3.
        if ((gameVariant == 1 || gameVariant == 0 || gameVariant == 5) && gameMode != 2 && gameMode != 3) {
            partnerCar.active = false;
        }
        partnerCallCount = 0;
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            markerCar.active = false;
            player.speed = 0;
        }
        player.placeAt(0, 1, -3072, 0);
        player.col = 0;
        player.lateralPos = 0;
        player.active = true;
        Car.playerLane = 0;
        player.aiPhase = -1;
        cameraHeading = 0;
        baseAngle = 0;
        cameraSegment = player.segment;
        // The camera sits 640 depth units behind the player; 1024 units make one row.
        cameraOffset = player.segPos - 640;
        cameraLateralPos = player.lateralPos;
        cameraSpeedX = 0;
        headingTotal = 0;
        pitchTotal = 0;
        // A negative offset borrows one row: depth 300 gives -340, which becomes 684 on the
        // previous row, and row 0 wraps to row segmentCount - 1.
        if (cameraOffset < 0) {
            cameraOffset += 1024;
            if (--cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        horizonScroll = 0;
        horizonRow = 150;
        rating = 0;
        Car.scaleX = 4096;
        Car.scaleY = 4096;
        short baseStat;
        // Fixed point with 12 fraction bits: total = baseStat * (1 + installedWeights[4]/4096), so
        // intensity = 4096 * baseStat / total. Example: baseStat 100 and installedWeights[4] 2048 give
        // total 150 and intensity 2730.
        int total = (baseStat = statTable[raceSelection[0]][3]) + (baseStat * installedWeights[4] >> 12);
        boostRate = (baseStat << 12) / total;
        gaugeValue = 1024;
        score = 0;
        introTimer = 0;
        introStep = 0;
        // The tutorial restarts tutorialStep and always runs with aiEnabled off; otherwise
        // aiEnabled is copied from modeAllowsRival.
        if (tutorialMode) {
            tutorialStep = 0;
        }
        gaugeFillTimer = 0;
        crashActive = false;
        cameraLateralPos = player.lateralPos;
        collected = 0;
        messageTextId = -1;
        messageTimer = 0;
        if (!tutorialMode) {
            aiEnabled = modeAllowsRival;
        } else {
            aiEnabled = false;
        }
        cameraZ = 16384;
        // Both timers of all seven state slots start at 20.
        for (int i = 0; i < 7; i++) {
            Car.slotStats[i][1] = 20;
            Car.slotStats[i][0] = Car.slotStats[i][1];
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            Car.clearRearEffect();
        }
        // rank is 1 in mode 4, 0 in mode 3, 3 in modes 2 and 7, and opponentSlots otherwise;
        // previousRank copies it further down.
        if (gameMode == 4) {
            rank = 1;
        } else if (gameMode == 3) {
            rank = 0;
        } else if (gameMode != 2 && gameMode != 7) {
            rank = opponentSlots;
        } else {
            rank = 3;
        }
        initRandomPool();
        finishTimer = 0L;
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        player.speedY = 0;
        Car.facing = 1;
        // Modes 1, 2, 3 and 7 move the player to the last row (segmentCount - 1) at depth -7168 with
        // rate 68266 and speedY -1. index and cameraOffset above were worked out from the first
        // pose, and only resetCamera runs after this move.
        if (gameMode == 4 && !tutorialMode) {
            extraTime = 20;
        } else if (gameMode == 3) {
            player.placeAt(0, segmentCount - 1, -7168, 0);
            player.speed = 68266;
            bonusSeconds = 0L;
            player.speedY = -1;
        } else if (gameMode == 2) {
            player.placeAt(0, segmentCount - 1, -7168, 0);
            player.speed = 68266;
            textCursor = 0;
            textLength = 0;
            inputText = "";
            inputCaret = 0;
            player.speedY = -1;
        } else if (gameMode == 1) {
            player.placeAt(0, segmentCount - 1, -7168, 0);
            player.speed = 68266;
            player.speedY = -1;
        } else if (gameMode == 6) {
            // Mode 6 starts rating at 100 instead of the 0 set earlier, and clears challengeWon.
            rating = 100;
            challengeWon = false;
        } else if (gameMode == 7) {
            targetsHit = 0;
            player.placeAt(0, segmentCount - 1, -7168, 0);
            player.speed = 68266;
            player.speedY = -1;
        }
        raceTime = 0;
        goals[4] = 0;
        isWaiting = false;
        popupSlot = 0;
        for (int i = 0; i < 1; i++) {
            popupTimes[i] = 0;
        }
        driftPoints = 0;
        driftTimer = 0;
        driftCombo = 0;
        // The horizon strip position derives from horizonBaseX and horizonBaseY, so those must be set before a
        // reset.
        horizonX = horizonBaseX;
        horizonTop = horizonBaseY + 15;
        horizonScroll = 0;
        Car.setupOpponents();
        slowMotionTimer = 0;
        slowMotion = false;
        eventFlags = 0;
        // The anchors and lag position all start from gaugeValue, which was set to 1024 above.
        gaugeCurrent = gaugeValue;
        gaugeTrail = gaugeValue;
        gaugeShown = gaugeValue;
        previousRank = rank;
        revTarget = 1024;
        boostCameraLag = 0;
        // resetCamera runs after the camera and player fields above have been reset.
        resetCamera();
        tickCount = 0;
        cameraEaseTimer = 0;
        cameraSpeedY = 0;
        Car.hold = 0;
        Car.drift = 0;
        slowMotionFinish = false;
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
        // All ten slots are cleared and the history is emptied back to the root node. helpClosed
        // is raised because processKey honours a confirm key only while it is set.
        for (int i = 0; i < 10; i++) {
            cursorPos[i] = 0;
            dirtyFlags[i] = false;
        }
        menuDepth = 0;
        menuNode = 0;
        helpClosed = true;
    }

    // 指定した子ノードのメニュー画面へ進む (子がなければ戻る)
    private static void enterChild(int childIndex) {
        int next;
        // Child i is stored in column i + 3; -1 means no child, which falls back to goBack.
        if ((next = menuTree[menuNode][childIndex + 3]) == -1) {
            goBack();
        } else {
            int screen = menuTree[next][0];
            // The current node is pushed before it is replaced, so goBack can return to it.
            menuHistory[menuDepth] = menuNode;
            enterState(screen);
            menuNode = next;
            menuDepth++;
        }
        redrawNeeded = true;
    }

    // 最初の子ノードへ進む (push が真なら履歴に積む)
    private static void enterFirstChild(int slot, boolean push) {
        int next;
        if ((next = menuTree[menuNode][3]) == -1) {
            goBack();
        } else {
            int screen = menuTree[next][0];
            // With push false the screen is replaced without raising menuDepth. The write to
            // menuHistory[menuDepth] is then overwritten by the next push, and goBack skips past the
            // replaced node.
            if (push) {
                menuHistory[menuDepth] = menuNode;
                enterState(screen);
                menuNode = next;
                menuDepth++;
            } else {
                menuHistory[menuDepth] = menuNode;
                forceState(screen);
                menuNode = next;
            }
        }
        redrawNeeded = true;
    }

    // 履歴から一つ前のメニュー画面へ戻る

    private static void goBack() {
        // At the root (menuDepth 0) nothing changes and no redraw is requested.
        if (menuDepth > 0) {
            menuDepth--;
            menuNode = menuHistory[menuDepth];
            helpClosed = true;
            enterState(menuTree[menuNode][0]);
            redrawNeeded = true;
            refreshMenu = true;
        }
    }

    // メニューのカーソル移動と効果音を処理し、決定キーなら真を返す

    private static boolean processKey(int slot, int count, int prevKey, int nextKey, boolean wrap) {
        // Keys 15, 18 and 6 confirm. The sound choice below runs only while playSelectSound is set, but
        // the method returns true either way without moving the cursor.
        if (helpClosed && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            if (playSelectSound) {
                try {
                    // On screens 20 and 60 with entry 1 selected and musicEnabled on, start sound 0 or
                    // 1 instead of the usual confirm sounds.
                    if (cursorPos[slot] == 1 && musicEnabled && (state == 20 || state == 60)) {
                        if (state == 20) {
                            SoundPlayer.playSound(0, 0, 1);
                        } else if (state == 60) {
                            SoundPlayer.playSound(1, 0, 1);
                        }
                    } else if (state != 20 && state != 60 || cursorPos[slot] != 0 || !sfxEnabled) {
                        if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                            // Screens 19, 36 and 50 play sound 9 when entry 0 is confirmed.
                            if (state != 19 && state != 36 && state != 50 || cursorPos[slot] != 0) {
                                if (state != 27 && state != 29 && state != 32 && state != 20 && state != 60 && state != 62 && state != 51) {
                                    SoundPlayer.playSound(8, 0, 1);
                                } else if (state != 20 && state != 60 || cursorPos[slot] == 1) {
                                    // On item screens, the sound depends on the entry under
                                    // cursorPos[menuDepth]: a zero in flagArray or in the
                                    // availability column gives sound 21, and a nonzero value
                                    // gives sound 8.
                                    if (flagArray[cursorPos[menuDepth]] == 0 && state == 29) {
                                        SoundPlayer.playSound(21, 0, 1);
                                    } else if (flagArray[cursorPos[menuDepth]] != 0 && state == 29) {
                                        SoundPlayer.playSound(8, 0, 1);
                                    } else if (state == 32 && currentItem == 0) {
                                        SoundPlayer.playSound(21, 0, 1);
                                    } else if (availability[cursorPos[menuDepth]][0] != 0 && state != 20 && state != 60 && state != 62 && state != 51) {
                                        SoundPlayer.playSound(8, 0, 1);
                                    } else if (availability[cursorPos[menuDepth]][0] == 0 && state != 20 && state != 60 && state != 62 && state != 51) {
                                        SoundPlayer.playSound(21, 0, 1);
                                    }
                                } else {
                                    SoundPlayer.playSound(8, 0, 1);
                                }
                            } else {
                                SoundPlayer.playSound(9, 0, 1);
                            }
                        }
                    } else {
                        SoundPlayer.playSound(8, 0, 1);
                    }
                } catch (Exception e) {
                }
            }
            return true;
        }
        // Key 19 only plays sound 9 on most screens; it neither moves the cursor nor returns true.
        if (keyStates[19] < 0) {
            try {
                if (!SoundPlayer.isPlaying(0) && sfxEnabled && (state != 50 && state != 19 && state != 36 && state != 60 && state != 61 && state != 51 || state == 20 && !musicEnabled)) {
                    SoundPlayer.playSound(9, 0, 1);
                }
            } catch (Exception e) {
            }
        }
        // prevKey picks which key pair moves the cursor back: 11/3 here, 13/5 below. Exceptions
        // from sound calls are swallowed so the cursor still moves.
        if ((prevKey == 11 || prevKey == 3) && (keyStates[11] < 0 || keyStates[3] < 0)) {
            try {
                if (sfxEnabled && !SoundPlayer.isPlaying(0) && (state != 29 && state != 32 || state == 29 && paintColors[cursorPos[menuDepth]].length > 1 || state == 32 && currentItem != 0 || state == 32 && currentItem == 0 && paintColors[raceSelection[0]].length > 1)) {
                    SoundPlayer.playSound(21, 0, 1);
                }
            } catch (Exception e) {
            }
            // At entry 0 the cursor wraps to count - 1 only when wrap is true. With two entries it
            // goes from 0 to 1, and without wrap it stays at 0 but dirtyFlags[slot] is still raised.
            if (cursorPos[slot] == 0) {
                if (wrap) {
                    cursorPos[slot] = count - 1;
                }
            } else {
                cursorPos[slot] = cursorPos[slot] - 1;
            }
            menuChanged = true;
            dirtyFlags[slot] = true;
        }
        // This pair raises dirtyFlags[slot] only when the cursor really moved, unless wrap is on. The sound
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
                dirtyFlags[slot] = true;
            } else if (wrap) {
                dirtyFlags[slot] = true;
            }
            try {
                if (sfxEnabled && !SoundPlayer.isPlaying(0) && (previous > cursorPos[slot] || state == 28 && availability[raceSelection[1]][1] != 0 || state == 31)) {
                    SoundPlayer.playSound(21, 0, 1);
                }
            } catch (Exception e) {
            }
        }
        // nextKey 12/9 moves the cursor forward; at count - 1 it wraps to 0 only when wrap is
        // true.
        if ((nextKey == 12 || nextKey == 9) && (keyStates[12] < 0 || keyStates[9] < 0)) {
            try {
                if (sfxEnabled && !SoundPlayer.isPlaying(0) && (state != 29 && state != 32 || state == 29 && paintColors[cursorPos[menuDepth]].length > 1 || state == 32 && currentItem != 0 || state == 32 && currentItem == 0 && paintColors[raceSelection[0]].length > 1)) {
                    SoundPlayer.playSound(21, 0, 1);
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
            menuChanged = true;
            dirtyFlags[slot] = true;
        }
        // Same forward step for keys 14/7, raising dirtyFlags[slot] only when the cursor moved unless wrap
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
                dirtyFlags[slot] = true;
            } else if (wrap) {
                dirtyFlags[slot] = true;
            }
            try {
                if (sfxEnabled && !SoundPlayer.isPlaying(0) && (previous < cursorPos[slot] || state == 28 && availability[raceSelection[1]][1] != 0 || state == 31)) {
                    SoundPlayer.playSound(21, 0, 1);
                }
            } catch (Exception e) {
            }
        }
        // On screen 27, the highlighted entry is copied into currentStage and commandSet on every
        // call, not only on confirm.
        if (state == 27) {
            commandSet = currentStage = cursorPos[menuDepth];
        }
        return false;
    }

    // メニュー画面の背景を描画

    private static void drawMenuBackground(boolean full) {
        // A full draw first gives titleSprite the background's current layer. Screen 17 shows
        // titleSprite, screen 18 adds the selected car's sprite at 320, 202, and other screens paint
        // the background at the origin.
        if (full) {
            titleSprite.setCurrentLayer(backgroundSprite.currentLayer);
            if (state == 17) {
                titleSprite.drawSequence(graphics, 0, 120, 120, 0);
                return;
            }
            if (state == 18) {
                backgroundSprite.drawSequence(graphics, 1, 120, 120, 0);
                byte selected = raceSelection[0];
                int spriteIndex = carInfo[selected][2];
                sprites[spriteIndex].setCurrentLayer(chosenOptions[selected][0]);
                sprites[spriteIndex].drawSequence(graphics, 0, 320, 202, 0);
                return;
            }
            backgroundSprite.drawSequence(graphics, 0, 0, 0, 0);
            return;
        }
        // Screen 16 clears a 400 by 240 area to black and draws two one-pixel lines at y 105 and
        // 180.
        if (state == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 400, 240);
            graphics.setColor(16009481);
            graphics.fillRect(0, 105, 400, 1);
            graphics.fillRect(0, 180, 400, 1);
            return;
        }
        // While screenDrawn is set, a partial draw paints no background.
        if (!screenDrawn) {
            backgroundSprite.drawSequence(graphics, 0, 120, 120, 0);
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
                musicEnabled = !musicEnabled;
                applyVolume();
                // Turning musicEnabled off also stops sound channel 0.
                if (!musicEnabled) {
                    SoundPlayer.stopPlayer(0);
                }
            }
        } else if (option == 2 && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            metricUnits = !metricUnits;
            saveState();
        }
        return true;
    }

    // 現在のGraphicsを退避してダブルバッファに切り替える

    private static void swapScreenIn() {
        // Must be paired with swapScreenOut; a second call before that would overwrite the saved
        // Graphics with the buffer's.
        screenGraphics = graphics;
        graphics = bufferGraphics;
    }

    // 退避したGraphicsに戻す

    private static void swapScreenOut() {
        // Restores the saved Graphics and clears the saved reference, so a call without a prior
        // swapScreenIn leaves graphics null.
        graphics = screenGraphics;
        screenGraphics = null;
    }

    // 未読み込みならスプライトのフレームを読み込み、読み込んだ場合は真を返す

    private static boolean ensureSpriteLoaded(int item, int frame) {
        boolean reloaded = false;
        SpriteSheet sprite;
        // The checks run in order so that each index is read only after the level above it is
        // known to exist. The sprite is chosen through column 2 of carInfo.
        if ((sprite = sprites[carInfo[item][2]]).frameImages == null || sprite.frameImages[frame] == null || sprite.frameImages[frame][0] == null) {
            sprite.buildLayer(frame, 0, 0, -1);
            reloaded = true;
        }
        return reloaded;
    }

    // 指定されたリソースのフレームデータを全て破棄する

    private static void clearSpriteFrames(int item) {
        SpriteSheet sprite;
        if ((sprite = sprites[carInfo[item][2]]).frameImages == null) {
            return;
        }
        // Visits indices 0 through paintColors[item].length inclusive, dropping element 0 of each
        // loaded frame but keeping the frame arrays.
        for (int i = 0; i <= paintColors[item].length; i++) {
            if (sprite.frameImages[i] != null) {
                sprite.frameImages[i][0] = null;
            }
        }
    }

    // 二択の選択メニューを描画して入力を処理する

    private static boolean showSelectionMenu(int slot) {
        applyTouchSelection(slot);
        // Text is redrawn only after a cursor move or an outside request; stateInit also resets
        // the cursor to the first entry.
        if (dirtyFlags[slot] || stateInit) {
            if (stateInit) {
                cursorPos[slot] = 0;
            }
            stateInit = false;
            dirtyFlags[slot] = false;
            setClipArea(0, 0, 400, 240);
            drawMenuBackground(false);
            String text;
            // The text resource is 202 on screen 36, 3 on screen 61 and 6 otherwise, wrapped to a
            // width of 380.
            if (state == 36) {
                text = wrapText(SoundPlayer.entryText(202), 1, 380);
            } else if (state == 61) {
                text = wrapText(SoundPlayer.entryText(3), 1, 380);
            } else {
                text = wrapText(SoundPlayer.entryText(6), 1, 380);
            }
            uiSprites[1].setCurrentLayer(1);
            drawTextLines(text, 1, 200, 28, 17);
            setClipArea(0, 0, 400, 240);
            dirtyFlags[slot] = false;
        }
        addParentButton(1, 2, 0, 7, 53, 10);
        // Entry 0 is drawn at y 128 and entry 1 27 pixels above it, with the panel highlighted
        // where the cursor is; entries use icons 14 and 15.
        for (int i = 0; i < 2; i++) {
            addChildItem(1, buttonFrame, 200, 128 + 27 * -i, 184, 32, 40, 0, 0);
            drawSprite(sprites[46], 8, 200, 128 + 27 * -i, 0, cursorPos[slot] == i);
            uiSprites[1].setCurrentLayer(0);
            drawEntryText(i == 1 ? 15 : 14, 1, 196, 130 + 27 * -i, 3);
        }
        // Two entries move with keys 11 and 12 and wrap, so either key toggles the cursor between
        // 0 and 1.
        return processKey(slot, 2, 11, 12, true);
    }

    // 説明画面を描画

    private static void drawLoadingScreen() {
        setClipArea(0, 0, 400, 240);
        graphics.setColor(16777215);
        if (backgroundSprite != null) {
            drawMenuBackground(false);
        }
        // The frame box appears on screens 46, 15 and 45, and on screen 14 only while previousState is
        // 47.
        if (state == 46 || state == 15 || state == 14 && previousState == 47 || state == 45) {
            drawListFrame(0, 15, 400, 135, 1);
        }
        // Other screens show the preloaded tip text if loadTipText has filled it. Screens 46, 15
        // and 45 show a title and description picked by gameMode instead.
        if (state != 46 && state != 15 && state != 45) {
            uiSprites[0].setCurrentLayer(0);
            if (tipText != null) {
                drawUtf8TextLines(tipText, 2, 200, 68, 3);
            }
        } else {
            uiSprites[0].setCurrentLayer(0);
            if (!tutorialMode) {
                // Texts come in pairs per mode: the icon is 276 + 2 * gameMode and the text
                // 275 + 2 * gameMode, so mode 3 uses 282 and 281. The tutorial uses 292 and
                // 291.
                drawEntryText(276 + (gameMode << 1), 0, 200, 22, 17);
            } else {
                drawEntryText(292, 0, 200, 22, 17);
            }
            uiSprites[0].setCurrentLayer(0);
            uiSprites[0].setCurrentLayer(0);
            byte[] text;
            if (!tutorialMode) {
                text = wrapUtf8Text(SoundPlayer.textBytes(275 + (gameMode << 1)), 0, 385);
            } else {
                text = wrapUtf8Text(SoundPlayer.textBytes(291), 0, 385);
            }
            drawUtf8TextLines(text, 0, 200, 68, 3);
            byte selected = raceSelection[0];
            int spriteIndex = carInfo[selected][2];
            sprites[spriteIndex].setCurrentLayer(chosenOptions[selected][0]);
            sprites[spriteIndex].drawSequence(graphics, 0, 320, 202, 0);
        }
        drawFooterText(200, 195);
        byte selected = raceSelection[0];
        int spriteIndex = carInfo[selected][2];
        // At previousState 47 the selected item's sprite is painted at 320, 202 on top of whatever
        // screen is showing.
        if (previousState == 47) {
            sprites[spriteIndex].setCurrentLayer(chosenOptions[selected][0]);
            sprites[spriteIndex].drawSequence(graphics, 0, 320, 202, 0);
        }
        drawFooterText(200, 195);
    }

    // 画面下部のテキストを描画

    private static void drawFooterText(int x, int y) {
        drawUtf8Text(textData, 2, 120, 223, 40);
    }

    // 画面下部に進捗バーを描画

    private static void drawProgressBar(int x, int y, int value, int max) {
        // Nothing is drawn for zero or negative values. The bar width is value * 400 / max, so 30
        // of 120 fills 100 pixels.
        if (value > 0) {
            graphics.setColor(16744192);
            drawClipped(0, 227, value * 400 / max, 8);
        }
    }

    // ヒント文を読み込む

    private static void loadTipText() {
        tipText = null;
        // The resource number comes from SoundPlayer.randomRange(249, 255); the text is wrapped to a
        // width of 385.
        tipText = wrapUtf8Text(SoundPlayer.textBytes(SoundPlayer.randomRange(249, 255)), 0, 385);
        // The tutorial replaces the tip with resource 291, the same text drawLoadingScreen shows for the
        // tutorial.
        if (tutorialMode) {
            tipText = wrapUtf8Text(SoundPlayer.textBytes(291), 0, 385);
        }
    }

    /*
     * Draws and drives the menu screens of a Canvas-based game: a two-entry stage menu, a grid menu
     * with blinking "new" badges, a stats summary, a part or colour picker with a purchase popup, and
     * the shared header, panel and corner-button chrome. Every screen method is called once per frame
     * and shares static state: state picks the screen, menuDepth indexes cursorPos and
     * dirtyFlags, and firstFrame marks the first frame. On that first frame, or when dirtyFlags is
     * set, a screen draws its static parts once. On every frame it registers touch buttons, reads
     * keyStates and hands control to processKey, enterChild, goBack or enterState.
     */

	/**
	 * Fills the two labels from objectives[raceSelection[1]][selection]. Entries 0 and 1 are
	 * statTypes rows whose element 1 is a string id, and entries 2 and 3 are the numbers appended
	 * to them.
	 */
	private static void buildOptionLabels() {
		objectiveLabels[0] = null;
		objectiveLabels[1] = null;
		byte worldIndex = raceSelection[1];
		int stageIndex = raceSelection[2];

		// In state 28 the highlighted row is previewed instead of the committed raceSelection[2].
		if (state == 28) {
			stageIndex = cursorPos[menuDepth];
		}
		objectiveLabels[0] = SoundPlayer
				.entryText(statTypes[objectives[worldIndex][stageIndex][0]][1]);
		objectiveLabels[1] = SoundPlayer
				.entryText(statTypes[objectives[worldIndex][stageIndex][1]][1]);
		// Stat type 5 carries a unit, string 21 when metric and 22 otherwise, added before the
		// number is joined.
		if (objectives[worldIndex][stageIndex][0] == 5) {
			int unit = metricUnits ? 21 : 22;
			objectiveLabels[0] = objectiveLabels[0] + " " + SoundPlayer.entryText(unit);
		}
		if (objectives[worldIndex][stageIndex][1] == 5) {
			int unit = metricUnits ? 21 : 22;
			objectiveLabels[1] = objectiveLabels[1] + " " + SoundPlayer.entryText(unit);
		}

		// Label i takes its number from element i + 2, so label 0 uses element 2 and label 1 uses
		// element 3.
		for (int i = 0; i < 2; i++) {
			objectiveLabels[i] = SpriteSheet.concat(objectiveLabels[i],
					Integer.toString(objectives[worldIndex][stageIndex][i + 2]));
		}
	}

	private static void enableMetric() {
		metricUnits = true;
	}

	/**
	 * Keeps title and subtitle in leftSoftLabel and rightSoftLabel so later frames can call
	 * drawSoftKeyButtons(leftSoftLabel, rightSoftLabel) without the strings. It then draws the header, corner
	 * buttons, coin count and list panels, choosing each by state.
	 */
	private static void drawMenuFrame(String headerText, String backLabel,
			String confirmLabel, boolean drawPanels) {
		leftSoftLabel = backLabel;
		rightSoftLabel = confirmLabel;

		// The full screen is repainted underneath only once the background is ready and no overlay
		// is showing.
		if (!screenDrawn && hasPendingUnlock) {
			drawMenuBackground(false);
		}
		// For string 140 the header artwork is drawn with no caption.
		if (headerText != null
				&& headerText.equals(SoundPlayer.entryText(140))) {
			sprites[27].drawSequence(graphics, 53, 0, 0, 0);
		} else {
			if (headerText != null && (!screenDrawn || menuDepth == 1)) {
				sprites[27].drawSequence(graphics, 53, 0, 0, 0);
				uiSprites[1].setCurrentLayer(1);
				drawText(headerText, 1, 5, 8, 6);
			}
		}

		// Corner buttons: none in 59 or 31, only the right one (backLabel) in 27 and 29, and both
		// elsewhere when confirmLabel is non-null.
		if (state != 59) {
			if (state == 27 || state == 29) {
				drawSoftKeyButtons(backLabel, null);
			} else {
				if (state != 31) {
					drawSoftKeyButtons(backLabel, confirmLabel);
				}
			}
		}

		// States 59, 62, 28 and 27 show no coin count. State 28 shows string 559 instead.
		if (drawPanels) {
			if (state == 59 || state == 62 || state == 28 || state == 27) {
				if (state == 28) {
					drawText(SoundPlayer.entryText(559), 2, 162, 224, 17);
				}
			} else {
				if (state == 29) {
					drawText(formatNumber(coins), 0, 62, 197, 17);
				} else {
					drawText(formatNumber(coins), 0, 162, 217, 17);
				}
			}
			if (state == 31) {
				if (!screenDrawn) {
					sprites[27].drawSequence(graphics, 47, 140, 45, 0);
				}
				if (!screenDrawn) {
					drawListFrame(0, 114, 400, 87, 1);
				}
			} else {
				if (state == 29) {
					if (!screenDrawn) {
						drawListFrame(0, 30, 400, 105, 1);
					}
				} else {
					if (state == 32) {
						if (!screenDrawn) {
							// The upper panel of state 32 appears only while a valid row (>= 0) is
							// selected.
							int buyTarget = cursorPos[menuDepth];
							if (buyTarget >= 0) {
								drawListFrame(0, 26, 400, 82, 1);
							}
							drawListFrame(0, 114, 400, 82, 1);
						}
					} else if (state == 27) {
						drawListFrame(0, 30, 400, 190, 0);
					} else if (state == 62) {
						drawListFrame(0, 144, 400, 70, 0);
					} else if (state != 59) {
						drawListFrame(0, 166, 400, 52, 0);
					}
				}
			}
		}
		// States 39 and 37 get their panel even when drawPanels is false.
		if (state == 39) {
			drawListFrame(0, 95, 400, 127, 0);
		} else {
			if (state == 37) {
				drawListFrame(0, 30, 400, 135, 0);
			}
		}
	}

	/**
	 * Always spans the full 400-pixel width. A panelTransparency of 0 first lays a solid fill,
	 * then frame 65 of sprite 27 is tiled and 2-pixel borders are drawn at the top and bottom
	 * rows. For example, panelY 114 and height 87 put borders on rows 114-115 and 199-200.
	 */
	private static void drawListFrame(int panelX, int panelY, int panelWidth,
			int panelHeight, int panelTransparency) {
		if (panelTransparency == 0) {
			graphics.setColor(0x727272);
			SpriteSheet.fillRect(graphics, 0, panelY, 400, panelHeight);
		}
		// Clipping to the panel cuts off the last row and column of tiles, which may overhang its
		// edges.
		setClipArea(0, panelY, 400, panelHeight);
		int tileWidth = sprites[27].getSequenceWidth(65);
		int tileHeight = sprites[27].getSequenceHeight(65);

		// tile the panel background
		for (int tileY = panelY; tileY < panelY + panelHeight; tileY += tileHeight) {
			for (int tileX = 0; tileX < 400; tileX += tileWidth) {
				sprites[27].drawSequence(graphics, 65, tileX, tileY, 0);
			}
		}

		// Restores the whole 400x240 clip so that later drawing is not confined to the panel.
		setClipArea(0, 0, 400, 240);
		graphics.setColor(0xF44909); // borda
		SpriteSheet.fillRect(graphics, 0, panelY, 400, 2);
		SpriteSheet.fillRect(graphics, 0, panelY + panelHeight - 2, 400, 2);
	}

	/**
	 * Modal popup drawn every frame while open. It returns 0 while still open, 2 on back, and
	 * popupChoice (1 or 2) on confirm. The one-button form always confirms as 2. popupKind 0
	 * gives two choices (buttons 1 and 2), and 1 gives a single button with id 1000.
	 */
	private static int showConfirmPopup(String prompt, int popupKind,
			int bottomMargin, int topMargin) {
		setClipArea(0, 0, 400, 240);
		if (state == 32) {
			drawListFrame(0, 0, 400, 240, 0);
		} else if (state == 29) {
			drawListFrame(0, 0, 400, 240, 0);
		}

		uiSprites[0].setCurrentLayer(0);
		drawTextLines(prompt, 0, 200, 14, 17);
		uiSprites[0].setCurrentLayer(0);

		// The bars are highlighted only while MenuButton reports a selected index, and that index
		// plus one becomes popupChoice.
		if (popupKind == 0) {
			byte hasSelection = 0;
			if (activeButton != null && MenuButton.selectedIndex >= 0) {
				popupChoice = MenuButton.selectedIndex + 1;
				hasSelection = 1;
			}

			addParentButton(1, 1, 0, 1001, 53, 10);
			addChildItem(1, buttonFrame, 200, 100, 100, 33, 24, 0, 0);
			drawBar(0x561C08, 0xE06D3C, 125, 155, 25, 90, 24,
					hasSelection != 0 && popupChoice == 1);
			drawEntryText(15, 0, 200, 110, 17);

			addChildItem(1, buttonFrame, 200, 138, 100, 38, 24, 0, 0);
			drawBar(0x561C08, 0xE06D3C, 78, 155, 25, 90, 24,
					hasSelection != 0 && popupChoice == 2);
			drawEntryText(14, 0, 200, 158, 17);
		} else {
			if (popupKind == 1) {
				addButton(0, 9, 0, 200, 80, 100, 28, 1000, 53, 10, 40, 0, 0);
				drawBar(0x561C08, 0xE06D3C, 160, 155, 25, 90, 24,
						pressedButton == 1000);
				drawEntryText(0, 0, 200, 75, 17);
			}
		}
		// key 19: back
		if (keyStates[19] < 0 && state != 32) {
			try {
				if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
					SoundPlayer.playSound(9, 0, 1);
				}
			} catch (Exception exx) {
			}
			purchasePromptOpen = false;
			resetQueues();
			menuChanged = true;
			return 2;
		}
		// Confirm closes the popup and dirties the current depth so the screen under it repaints.
		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
			purchasePromptOpen = false;
			resetQueues();
			menuChanged = true;
			try {
				// The single-button notice answers 2, which callers such as drawPartsScreen treat
				// as "no".
				if (popupKind == 1) {
					dirtyFlags[menuDepth] = true;
					if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
						SoundPlayer.playSound(8, 0, 1);
					}
					return 2;
				}
				dirtyFlags[menuDepth] = true;
				if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
					if (state == 32) {
						// Choice 1 plays sound 23 in state 32 and 8 elsewhere. Choice 2 plays 9.
						SoundPlayer.playSound(
								popupChoice == 1 ? 23 : 9, 0, 1);
					} else {
						SoundPlayer.playSound(
								popupChoice == 1 ? 8 : 9, 0, 1);
					}
				}
				return popupChoice;
			} catch (Exception ex) {
			}
		}
		// Keys 11 and 3 toggle only in the two-button form, while 12 and 9 toggle in both. 3 -
		// popupChoice maps 1 to 2 and 2 to 1.
		if ((popupKind == 0 && (keyStates[11] < 0 || keyStates[3] < 0))
				|| keyStates[12] < 0 || keyStates[9] < 0) {
			try {
				if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
					SoundPlayer.playSound(21, 0, 1);
				}
			} catch (Exception exx) {
			}
			popupChoice = 3 - popupChoice;
		}

		return 0;
	}

	private static void drawInfoIcons(String backLabel, String confirmLabel) {
		drawSoftKeyButtons(backLabel, confirmLabel);
	}

	/**
	 * Only the nullness of the strings matters. A non-null confirmLabel adds the left corner button
	 * (id 1, frame 12), and a non-null backLabel adds the right one (id 4, frame 15). Both are
	 * hidden while a popup is open, and the left one is also hidden in states 31, 32, 28 and 52.
	 */
	private static void drawSoftKeyButtons(String backLabel, String confirmLabel) {
		if (state != 31
				&& state != 32
				&& state != 28
				&& state != 52
				&& confirmLabel != null && !purchasePromptOpen) {
			addButton(2, 15, 0, -20, 223, 60, 60, 1, 6, 10, 0, 10, 10);
			drawSpriteAlt(sprites[45], 12, 2, 223, 0, pressedButton == 1);
		}

		if (backLabel != null && !purchasePromptOpen) {
			addButton(2, 16, 0, 378, 223, 60, 60, 4, 7, 10, 0, 10, 10);
			drawSpriteAlt(sprites[45], 15, 399, 223, 1, pressedButton == 4);
		}
	}

	/**
	 * The touch box is 12x30 and placed 52 pixels above y. The right arrow (id 6) starts its
	 * box at x - 1, the left one (id 17) at x - 26. For example, x 370 gives 369 and x 30 gives 4.
	 */
	private static void drawArrowButton(boolean rightArrow, int x, int y) {
		if (rightArrow) {
			addButton(1, 8, 0, x - 6 + 5,
					 y - 52, 12, 30, 6, 4, 0, 0, 10, 10);
			drawSprite(sprites[45], 5, x, y - 52, 0, pressedButton == 6);
		} else {
			addButton(1, 7,
					0, x - 6 - 20, y - 52, 12, 30, 17, 3, 0, 0, 10, 10);
			drawSprite(sprites[45], 16, x, y - 52, 0, pressedButton == 17);
		}

	}

	/**
	 * Two-row menu over Levels.hubLabels[0] and [1]. The header, picture and car icon are drawn once on
	 * entry. On each frame it registers the rows, then confirm calls enterChild with the row and
	 * back calls goBack.
	 */
	private static void drawGarageMenu() {
		applyTouchSelection(menuDepth);
		if (firstFrame)
			cursorPos[menuDepth] = 0;
		if (firstFrame || dirtyFlags[menuDepth]) {
			if (firstFrame) {
				drawMenuFrame(SoundPlayer.entryText(139),
						SoundPlayer.entryText(2), null, false);
				sprites[28].drawSequence(graphics, 0, 80, 37, 0);
				byte car = raceSelection[0];
				int icon = carInfo[car][2];
				// The car icon frame is the installed colour index, so it shows the chosen paint.
				sprites[icon].setCurrentLayer(chosenOptions[car][0]);
				sprites[icon].drawSequence(graphics, 0, 195, 97, 0);
			}
			dirtyFlags[menuDepth] = false;
		}
		// Labels sit at y 172 and 203, and their highlight boxes sit 70 pixels higher, at 102 and
		// 133.
		int padV = 172;
		addParentButton(1, 2, 0, 7, 53, 10);
		for (int i = 0; i < 2; i++) {
			addChildItem(1, buttonFrame, 165, padV - 70, 184, 32, 40, 0, 0);
			drawSprite(sprites[46], 8, 165, padV - 70, 0, cursorPos[menuDepth] == i);
			uiSprites[1].setCurrentLayer(0);
			drawEntryText(Levels.hubLabels[i], 1, 90, padV, 6);
			padV += 31;
		}

		drawSoftKeyButtons(leftSoftLabel, rightSoftLabel);
		if (processKey(menuDepth, 2, 11, 12,
				true)) {
			enterChild(cursorPos[menuDepth]);
		}
		if (keyStates[19] < 0) {
			goBack();
		}

	}

	/**
	 * Grid menu over Levels.hubLabels. Entries 0 and 1 sit at x 217 and later ones at x 377. Even
	 * entries use y 138 and odd entries y 188, so four entries form a 2x2 grid.
	 */
	private static void drawGarageHub() {
		applyTouchSelection(menuDepth);
		byte carIndex = raceSelection[0];
		if (firstFrame) {
			// Returning from state 28 highlights the last entry; any other arrival starts at 0.
			if (previousState == 28) {
				cursorPos[menuDepth] = Levels.hubLabels.length - 1;
			}
			else {
				cursorPos[menuDepth] = 0;
			}
		}
		if (firstFrame || dirtyFlags[menuDepth]) {
			if (firstFrame) {
				for (int k = 0; k < 3; k++) {
					newMarkers[k] = -1;
				}
				// mark entries that have something new to show
				for (int j = 1; j < flagArray.length; j++) {
					if (flagArray[j] == 1) {
						newMarkers[0] = 0;
						break;
					}
				}
				// Option 0 of each category is skipped. Any purchasable option of this car marks
				// entry 1.
				for (int k = 0; k < achievedFlags[carIndex].length; k++) {
					for (int l = 1; l < achievedFlags[carIndex][k].length; l++) {
						if (achievedFlags[carIndex][k][l] == 1) {
							newMarkers[1] = 0;
							break;
						}
					}
				}

				drawMenuFrame(SoundPlayer.entryText(137),
						SoundPlayer.entryText(2),
						null, true);
				sprites[28].drawSequence(graphics, 0, 80, 30, 0);
				int icon = carInfo[carIndex][2];
				sprites[icon].setCurrentLayer(chosenOptions[carIndex][0]);
				sprites[icon].drawSequence(graphics, 0, 195, 97, 0);
			}
			dirtyFlags[menuDepth] = false;
		}
		addParentButton(1, 2, 0, 7, 53, 10);
		for (int i = 0; i < Levels.hubLabels.length; i++) {
			int x = (i < 2 ? 217 : 377);
			int padV = (i % 2 == 0 ? 138 : 188);
			addChildItem(1, buttonFrame, x, padV, 184, 32, 40, 0, 0);
			drawSprite(sprites[46], 8, x, padV, 0, cursorPos[menuDepth] == i);
			int value = 1;
			if (cursorPos[menuDepth] == i) {
				value = 0;
			}
			uiSprites[1].setCurrentLayer(value);
			drawEntryText(Levels.hubLabels[i], 1, x,
					(i % 2 == 0 ? 133 : 183), 3);
			// On the first draw a pending marker becomes the badge x, 60 pixels right of the
			// entry. The badge then shows for 5 of every 10 frames.
			if (newMarkers[i] == 0) {
				newMarkers[i] = x + 60;
			}
			if (newMarkers[i] > 0 && (frameCounter % 10) < 5) {
				sprites[27].drawSequence(
						graphics, 41 + languageIndex, newMarkers[i], padV - 5, 0);
			}
		}

		drawSoftKeyButtons(leftSoftLabel, rightSoftLabel);
		if (processKey(menuDepth, Levels.hubLabels.length,
				11, 12, true)) {
			// If the chosen entry's child menu (menuTree[menuNode][row + 3]) has 43 as its
			// first element, state 43 opens directly at depth 1 with menuNode 3 and skips
			// enterChild.
			if (menuTree[menuTree[menuNode][cursorPos[menuDepth] + 3]][0] == 43) {
				menuDepth = 1;
				enterState(43);
				menuNode = 3;
			}
			else {
				enterChild(cursorPos[menuDepth]);
			}
		}
		if (keyStates[19] < 0) {
			goBack();
		}
	}

	/**
	 * Counts are rebuilt and drawn only on entry. Later frames only redraw corner buttons and wait
	 * for back, which goes to state 18.
	 */
	private static void drawStatsScreen() {
		if (firstFrame) {
			for (int i = 0; i < progressCounts.length; i++) {
				progressCounts[i] = 0;
			}
			// progressCounts[0] counts tracks with a slot-0 record, [1] counts records in the other
			// slots, and [2] counts tracks in state 2.
			for (int i = 0; i < medals.length; i++) {
				if (medals[i][0] != -1) {
					progressCounts[0]++;
				}
				for (int j = 1; j < medals[i].length; j++) {
					if (medals[i][j] != -1) {
						progressCounts[1]++;
					}
				}
			}
			for (int i = 0; i < flagArray.length; i++) {
				if (flagArray[i] == 2) {
					progressCounts[2]++;
				}
			}
			drawMenuFrame(SoundPlayer.entryText(147),
					SoundPlayer.entryText(2), null, false);
			drawListFrame(0, 60, 400, 120, 1);
			uiSprites[0].setCurrentLayer(0);
			int padV = 120;
			for (int i = 0; i < 3; i++) {
				drawText(SoundPlayer.entryText(LabelIds.statsRowLabels[i]), 0,
						187, padV - 30, 24);
				String text = String.valueOf(progressCounts[i]);
				if (i == 1) {
					// The middle row adds both record counts: 3 slot-0 records and 5 others show
					// "8/35".
					text = String.valueOf(progressCounts[0] + progressCounts[1]);
				}
				String amount;
				if (i == 2) {
					amount = text + "/11";
				} else if (i == 0) {
					amount = text + "/7";
				} else {
					amount = text + "/35";
				}
				drawText(amount, 0, 194, padV - 30, 20);
				padV += 22;
			}
		}
		drawSoftKeyButtons(leftSoftLabel, rightSoftLabel);
		if (keyStates[19] < 0) {
			if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
				SoundPlayer.playSound(9, 0, 1);
			}
			enterState(18);
		}
	}

	/**
	 * Picker for category currentItem of car raceSelection[0]. When redraw is set and no popup is
	 * open, it paints colour swatches (category 0) or the option name, price and arrows, then four
	 * stat rows comparing installed and previewed parts. Input either opens a purchase popup or
	 * installs the highlighted option and saves.
	 */
	private static void drawPartsScreen() {

		byte carIndex = raceSelection[0];
		int swatchLeft = 141;
		byte slots = optionCounts[currentItem];
		if (menuChanged && !purchasePromptOpen) {
			applyTouchSelection(currentItem);
			if (firstFrame && !purchasePromptOpen) {
				// The highlight starts on the installed option.
				cursorPos[menuDepth] = chosenOptions[carIndex][currentItem];
			}
			graphics.setColor(0xffffff);
			if (currentItem == 0) {
				// colour swatches
				colorPickerOpen = true;
				addParentButton(2, 1, 0, -1, 53, 0);
				int boxX = 124;
				// Swatches are 30-pixel squares 45 pixels apart from x 141, and the highlighted
				// one gets a 2-pixel border. Touch boxes start at x 136 with the same spacing, so
				// swatch 1 is at 186 with its box at 181.
				for (int i = 0; i < paintColors[carIndex].length; i += 1) {

					addChildItem(2, buttonFrame, boxX + 12, 51, 40, 40, 0, 0, 0);
					boxX += 45;

					if (i == cursorPos[menuDepth]) {
						graphics.setColor(0x54D7FF);
						SpriteSheet.fillRect(graphics, swatchLeft - 2, 49, 34, 34);
					}
					graphics.setColor(paintColors[carIndex][i]);
					SpriteSheet.fillRect(graphics, swatchLeft, 51, 30, 30);
					swatchLeft += 45;

				}
			} else {
				for (int i = 0; i < slots; i++) {
					if (chosenOptions[carIndex][currentItem] == i) {
						uiSprites[0].setCurrentLayer(1);
					} else {
						uiSprites[0].setCurrentLayer(0);
					}
					int highlightedOption = cursorPos[menuDepth];
					if (chosenOptions[carIndex][currentItem] == highlightedOption) {
						uiSprites[0].setCurrentLayer(1);
					} else {
						uiSprites[0].setCurrentLayer(0);
					}

					if (i == highlightedOption) {
						// Only the highlighted option shows its price, stored thousands times
						// 1000.
						String priceText = formatNumber(costTable[currentItem][highlightedOption][0]
								* 1000);
						drawText(priceText, 0, 207, 76, 17);
					}

				}
				int highlightedOption = cursorPos[menuDepth];
				// The pressed look uses the same 132..272 x 45..65 rectangle as the button
				// registered just below.
				if (achievedFlags[carIndex][currentItem][highlightedOption] != 0) {
					drawSprite(sprites[46], 11, 203, 51, 0, pointerDown
							&& pointerX >= 132 && pointerX <= 272
							&& pointerY >= 45 && pointerY <= 65);
				}
				String optionName;
				// Option 0 shows string 238 and only a right arrow. Option 3 shows only a left
				// arrow, and the others show both.
				if (highlightedOption == 0) {
					addButton(2, 9, 0, 132, 45, 140, 20, 10, 53, 0, 0, 0, 0);
					optionName = SoundPlayer.entryText(238);
					drawArrowButton(true, 370,
							98);
				} else {
					addButton(2, 9, 0, 132, 45, 140, 20, 10, 53, 0, 0, 0, 0);
					if (currentItem > 0) {
						byte purchaseState = achievedFlags[carIndex][currentItem][highlightedOption];

						// State 0 draws frame 15 of sprite 27. State 1 blinks frame 33 +
						// languageIndex for 5 of every 10 frames.
						if (purchaseState == 0) {
							sprites[27]
									.drawSequence(graphics, 15, 199, 73, 0);

						} else if (purchaseState == 1 &&
								(frameCounter % 10) < 5) {
							sprites[27].drawSequence(graphics,
									33 + languageIndex, 199, 32, 0);
						}
					}
					new StringBuffer()
							.append(SoundPlayer
									.entryText(optionNameIds[currentItem][highlightedOption]))
							.append(" ").append(highlightedOption);
					// The string id is optionNameIds[category][sel] plus sel: a stored 300 at sel 2
					// reads string 302.
					optionName = SoundPlayer
							.entryText(optionNameIds[currentItem][highlightedOption]
									+ highlightedOption);
					if (highlightedOption == 3) {
						drawArrowButton(false, 30,
								98);
					} else {
						drawArrowButton(false, 30,
								98);
						drawArrowButton(true, 370,
								98);
					}
				}
				drawText(optionName, 0, 207, 51, 17);
			}
			dirtyFlags[menuDepth] = false;
			// previewWeights comes from buffer and installedWeights from the installed parts.
			// scaleValue combines each with base stat i, and the four rows are 21 pixels apart from
			// y 120.
			short[] base = statTable[raceSelection[0]];
			computeWeights(previewWeights, previewOptions);
			computeWeights(installedWeights, chosenOptions[raceSelection[0]]);
			int statY = 120;
			for (int i = 0; i < 4; i++) {
				uiSprites[0].setCurrentLayer(0);
				int installed = scaleValue(base[i], i + 1, installedWeights);
				int preview = scaleValue(base[i], i + 1, previewWeights);
				if (!colorPickerOpen && !screenDrawn) {
					drawGauge(installed, preview, i, 182, statY);
				}
				if (i == 0) {
					int unit = metricUnits ? 21 : 22;
					int shownSpeed;
					if (!metricUnits) {
						// metres to miles
						shownSpeed = preview * 1000 / 1609;
					} else {
						shownSpeed = preview;
					}
					if (!colorPickerOpen) {
						drawDefaultText(shownSpeed + " " + SoundPlayer.entryText(unit), 0, 247, statY, 20, false);
					}
					if (installed != preview) {
						uiSprites[0].setCurrentLayer(0);
						drawDefaultText(shownSpeed + "", 0, 247, statY, 20, false);
					}
				} else if (i == 2) {
					// Read as tenths: 57 shows "5.7" followed by string 24.
					String text = preview / 10 + "." + preview % 10;
					if (!colorPickerOpen) {
						drawDefaultText(text + " " + SoundPlayer.entryText(i + 22), 0, 247, statY, 20,
								false);
					}
					if (installed != preview) {
						uiSprites[0].setCurrentLayer(0);
						drawDefaultText(text, 0, 247, statY, 20, false);
					}
				} else {
					// Read as hundredths with a zero pad: 305 shows "3.05" and 7 shows "0.07".
					String text = preview / 100 + "." + (preview % 100 < 10 ? "0" : "") + preview % 100;
					if (!colorPickerOpen) {
						drawDefaultText(text + " " + SoundPlayer.entryText(i + 22), 0, 247, statY, 20,
								false);
					}
					if (installed != preview) {
						uiSprites[0].setCurrentLayer(0);
						drawDefaultText(text + "", 0, 247, statY, 20, false);
					}
				}
				statY += 21;
			}
		}

		if (purchasePromptOpen) {
			// Only a state-1 option gets text. Too few coins gives string 12 with a single button,
			// and enough coins gives string 7 plus the cost with yes/no buttons.
			String popupText = "";
			int popupKind = 1;
			int optionIndex = cursorPos[menuDepth];
			int cost = costTable[currentItem][optionIndex][0] * 1000;
			if (achievedFlags[carIndex][currentItem][optionIndex] == 1) {
				if (coins < cost) {
					popupText = SoundPlayer.entryText(12);
				} else {
					popupText = SpriteSheet.concat(
							SoundPlayer.entryText(7), Integer.toString(cost));
					popupKind = 0;
				}
			}
			resetQueues();
			int result = showConfirmPopup(wrapText(popupText, 0, 225), popupKind,
					138, 99);

			// On "yes" the option is marked bought, its cost moves from coins to combo, it is
			// installed, and progress is saved.
			if (result == 1) {
				try {
					achievedFlags[carIndex][currentItem][optionIndex] = 2;
					coins -= cost;
					coinsSpent += cost;
					dirtyFlags[menuDepth] = true;
					forceRedraw = true;
					chosenOptions[carIndex][currentItem] = (byte) cursorPos[menuDepth];
					saveState();
					return;
				} catch (Exception exx) {
					return;
				}
			}
		} else {
			drawSoftKeyButtons(leftSoftLabel, null);
			if (menuChanged) {
				for (int i = 0; i < slots; i++) {
					if (achievedFlags[carIndex][currentItem][cursorPos[menuDepth]] == 0) {
						setClipArea(0, 0, 400, 240);
					}
				}
			}
			// The count is the colour list or the slot count. Confirm on a buyable option opens
			// the popup with popupChoice 2, so "no" starts selected. Any other option in a non-zero
			// state is installed and saved.
			if (processKey(menuDepth, currentItem == 0 ? paintColors[carIndex].length : slots,
						13, 14, false)) {
				if (currentItem != 0 && cursorPos[menuDepth] > 0
						&& achievedFlags[carIndex][currentItem][cursorPos[menuDepth]] == 1) {
					if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
						SoundPlayer.playSound(8, 0, 1);
					}
					purchasePromptOpen = true;
					popupChoice = 2;
				} else if (achievedFlags[carIndex][currentItem][cursorPos[menuDepth]] != 0) {
					chosenOptions[carIndex][currentItem] = (byte) cursorPos[menuDepth];
					menuHistory[menuDepth] = menuNode;
					previewOptions[currentItem] = (byte) cursorPos[menuDepth];
					menuChanged = true;
					saveState();
				}
				menuChanged = true;
			}
			// Moving the highlight updates buffer, so the stat rows preview an option before
			// it is confirmed.
			if (keyStates[13] < 0 || keyStates[5] < 0
					|| keyStates[14] < 0 || keyStates[7] < 0) {
				previewOptions[currentItem] = (byte) cursorPos[menuDepth];
				menuChanged = true;
			}
			// Back puts the highlight on the installed option again before leaving, and clears
			// colorPickerOpen for the next entry.
			if (keyStates[19] < 0) {
				cursorPos[menuDepth] = chosenOptions[carIndex][currentItem];
				goBack();
				colorPickerOpen = false;
			}
		}
	}

    /*
     * Draws and drives two screens of a canvas game through static state. The first compares a working
     * copy of eight option bytes (buffer) against the committed set in chosenOptions, using labelled
     * gauges and a five-entry wrapping carousel. The second lays out five availability-gated slots for
     * the current stage with icons, blinking markers and rating marks. updateUpgradesMenu runs one pass of the
     * first screen: it reseeds buffer on first entry, redraws through drawUpgradesPanel while redrawNeeded
     * is set, then reads keyStates to confirm, scroll or go back. drawStageList draws the second
     * screen and handles its input in a single call. The two share cursorPos (indexed by menuDepth),
     * raceSelection, keyStates and the pointer fields.
     */

    /**
     * Called repeatedly; redrawNeeded is never cleared here, so once set the panel is redrawn on
     * every later call.
     */
    private static void updateUpgradesMenu() {
        if ( redrawNeeded ) {
            // On first entry the cursor starts at 0 when previousState is 24, otherwise at the
            // remembered currentItem, and all eight buffer entries are copied from the set chosen
            // by raceSelection[0].
            if ( firstFrame ) {
                if ( previousState == 24 ) {
                    cursorPos[menuDepth] = 0;
                } else {
                    cursorPos[menuDepth] = currentItem;
                }
                byte carIndex = raceSelection[0];
                for ( int i = 0; i < 8; i++ ) {
                    previewOptions[i] = chosenOptions[carIndex][i];
                }
            }
            drawUpgradesPanel( cursorPos[menuDepth] );
        }
        // Read before processKey runs so both scroll branches restore from the set in effect at
        // the start of this call.
        byte carAtStart = raceSelection[0];
        if ( processKey( menuDepth, categoryIcons.length, 13, 14, true ) ) {
            // A cursor equal to categoryIcons.length is the extra entry one past the list; it resets
            // currentItem and enters child 1 instead of child 0.
            if ( cursorPos[menuDepth] == categoryIcons.length ) {
                currentItem = 0;
                enterChild( 1 );
            } else {
                // colorPickerOpen is true only when entry 0 is confirmed; drawUpgradesPanel then hides the
                // stat labels and draws the large sprite instead.
                if ( ( currentItem = cursorPos[menuDepth] ) == 0 ) {
                    colorPickerOpen = true;
                } else {
                    colorPickerOpen = false;
                }
                enterChild( 0 );
            }
            redrawNeeded = true;
        }
        if ( keyStates[13] < 0 || keyStates[5] < 0 ) {
            carouselOffset = -50;
            // Restores the current entry and the one after it (wrapping 7 to 0) so both neighbours
            // show committed values while sliding.
            if ( cursorPos[menuDepth] != categoryIcons.length ) {
                int s = cursorPos[menuDepth];
                int next = ( s + 1 ) % 8;
                previewOptions[s] = chosenOptions[carAtStart][s];
                previewOptions[next] = chosenOptions[carAtStart][next];
            }
            if ( --blinkPhase < -2 ) {
                blinkPhase = 5;
            }
            screenDrawn = false;
            redrawNeeded = true;
        } else if ( keyStates[14] < 0 || keyStates[7] < 0 ) {
            carouselOffset = 50;
            if ( cursorPos[menuDepth] != categoryIcons.length ) {
                int s = cursorPos[menuDepth];
                // Adding 7 modulo 8 is the wrap-around previous index, so cursor 0 restores entry
                // 7.
                int prev = ( s + 7 ) % 8;
                previewOptions[s] = chosenOptions[carAtStart][s];
                previewOptions[prev] = chosenOptions[carAtStart][prev];
            }
            if ( ++blinkPhase > 5 ) {
                blinkPhase = -2;
            }
            screenDrawn = false;
            redrawNeeded = true;
        }
        // Eases the slide back to zero in steps of 15, clamped so it never overshoots: 50 becomes
        // 35, 20, 5, then 0.
        if ( carouselOffset > 0 ) {
            if ( ( carouselOffset -= 15 ) < 0 ) {
                carouselOffset = 0;
            }
        } else if ( carouselOffset < 0 ) {
            if ( ( carouselOffset += 15 ) > 0 ) {
                carouselOffset = 0;
            }
        }
        if ( keyStates[19] < 0 ) {
            goBack();
            // cameFromMainMenu is read only after goBack returns, and it picks previousState 18 or 28.
            if ( cameFromMainMenu ) {
                previousState = 18;
            } else {
                previousState = 28;
            }
        }
    }

    /**
     * Redraws the stat panel only when the slot is marked changed or on first entry; the sprite,
     * carousel and info icons are drawn on every call.
     */
    private static void drawUpgradesPanel( int centreEntry ) {
        applyTouchSelection( menuDepth );
        int i;
        byte carIndex = raceSelection[0];
        if ( dirtyFlags[menuDepth] || firstFrame ) {
            carouselOffset = 0;
            drawMenuFrame( SoundPlayer.entryText( 142 ), SoundPlayer.entryText( 2 ), SoundPlayer.entryText( 1 ), true );
            short[] baseStats = statTable[raceSelection[0]];
            // previewWeights come from the working buffer and installedWeights from the committed
            // options, giving per-row values previewValue and installedValue for each gauge.
            computeWeights( previewWeights, previewOptions );
            computeWeights( installedWeights, chosenOptions[raceSelection[0]] );
            int y = 120;
            for ( i = 0; i < 4; i++ ) {
                uiSprites[0].setCurrentLayer( 0 );
                int labelId = LabelIds.gaugeLabels[i];
                // With colorPickerOpen set, both the label and its row sprite are skipped, leaving only
                // the gauges.
                if( !colorPickerOpen ) {
                    // Row 2 swaps its label to string 186 when metricUnits is off; languageIndex 1 puts
                    // a space before the colon.
                    if ( i == 2 && !metricUnits ) {
                        labelId = 186;
                    }
                    if( languageIndex == 1 ) {
                        drawDefaultText( SoundPlayer.entryText( labelId ) + " :", 0, 180, y, 24, false );
                    } else {
                        drawDefaultText( SoundPlayer.entryText( labelId ) + ":", 0, 180, y, 24, false );
                    }
                }
                if( !colorPickerOpen ) {
                    sprites[27].drawSequence( graphics, 16, 182, y, 0 );
                }
                if ( state == 31 ) {
                    int installedValue = scaleValue( baseStats[i], i + 1, installedWeights );
                    int previewValue = scaleValue( baseStats[i], i + 1, previewWeights );
                    drawGauge( installedValue, previewValue, i, 182, y );
                    if ( i == 0 ) {
                        int unitId = metricUnits ? 21 : 22;
                        int shown;
                        if ( !metricUnits ) {
                            // Without metricUnits, row 0 shows previewValue times 1000 divided by 1609,
                            // truncated: 200 shows as 124.
                            shown = previewValue * 1000 / 1609;
                        } else {
                            shown = previewValue;
                        }
                        drawDefaultText( shown + " " + SoundPlayer.entryText( unitId ), 0, 247, y, 20, false );
                        if ( installedValue != previewValue ) {
                            uiSprites[0].setCurrentLayer( 0 );
                            drawDefaultText( previewValue + "", 0, 247, y, 20, false );
                        }
                    } else if ( i == 2 ) {
                        // Row 2 shows one decimal place, so previewValue of 57 prints as 5.7; the unit
                        // string id is i + 22, here 24.
                        String text1 = previewValue / 10 + "." + previewValue % 10;
                        drawDefaultText( text1 + " " + SoundPlayer.entryText( i + 22 ), 0, 247, y, 20, false );
                        if ( installedValue != previewValue ) {
                            uiSprites[0].setCurrentLayer( 0 );
                            drawDefaultText( text1, 0, 247, y, 20, false );
                        }
                    } else {
                        // Other rows show two decimal places by integer split, so 250 prints as
                        // 2.50.
                        String text1 = previewValue / 100 + "." + previewValue % 100;
                        drawDefaultText( text1 + " " + SoundPlayer.entryText( i + 22 ), 0, 247, y, 20, false );
                        if ( installedValue != previewValue ) {
                            uiSprites[0].setCurrentLayer( 0 );
                            drawDefaultText( previewValue + "", 0, 247, y, 20, false );
                        }
                    }
                }
                y += 21;
            }
        }
        int carSpriteIndex = carInfo[carIndex][2];

        sprites[carSpriteIndex].setCurrentLayer( previewOptions[0] );
        if ( colorPickerOpen ) {
            sprites[carSpriteIndex].drawSequence( graphics, 0, 260, 160, 0 );
        }
        // Five carousel entries start two before centreEntry, 50 px apart from y 30, so the
        // cursor entry sits at the centre (the third).
        if ( state == 31 || forceRedraw ) {
            int count = categoryIcons.length;
            int entryX = 30;
            int start = centreEntry - 2;
            addParentButton( 2, 1, 0, -1, 53, 0 );
            for ( i = start; i < start + 5; i++ ) {
                if ( i == start + 2 ) {
                    addChildItem( 2, buttonFrame, entryX - -51, 41, 40, 40, 0, 0, 0 );
                }
                // When a button press is pending, the cursor is set to the centre entry wrapped
                // into 0..7; centreEntry 0 gives start -2, then 2 + 6 = 8, which becomes 0.
                if ( MenuButton.selectedIndex != -1 ) {
                    if ( start >= 0 ) {
                        cursorPos[menuDepth] = start + 2;
                        if ( cursorPos[menuDepth] > 7 ) {
                            cursorPos[menuDepth] = cursorPos[menuDepth] % 8;
                        }
                    }
                    if ( start < 0 ) {
                        cursorPos[menuDepth] = 2 + ( start + 8 );
                        if ( cursorPos[menuDepth] > 7 ) {
                            cursorPos[menuDepth] = cursorPos[menuDepth] % 8;
                        }
                    }
                }
                // Adding count before the modulo makes negative positions wrap: with 8 entries,
                // position -2 maps to entry 6.
                int idx = ( count + i ) % count;
                if ( state == 31 ) {
                    int spriteIdx = categoryIcons[idx];
                    // The centre entry uses the next sprite frame, but the base frame is drawn
                    // over it while the pointer is held inside its 40x40 box.
                    if ( i == start + 2 ) {
                        sprites[27].drawSequence( graphics, spriteIdx + 1, entryX + 60, 34, 0 );
                        if ( pointerX >= entryX - -51 && pointerX <= entryX - -51 + 40 && pointerY >= 34 && pointerY <= 74 && pointerDown ) {
                            sprites[27].drawSequence( graphics, spriteIdx, entryX + 60, 34, 0 );
                        }
                    } else {
                        sprites[27].drawSequence( graphics, spriteIdx, entryX + 60, 34, 0 );
                    }

                    // Entry 0 never shows the marker; other entries show it on 5 of every 10
                    // frames if any flag from index 1 on equals 1.
                    if ( idx >= 1 ) {
                        for ( int n = 1; n < achievedFlags[carIndex][idx].length; n++ ) {
                            if ( achievedFlags[carIndex][idx][n] == 1 && frameCounter % 10 < 5 && state == 31 ) {
                                sprites[27].drawSequence( graphics, 33 + languageIndex, entryX + 52, 46, 0 );
                                break;
                            }
                        }
                    }
                }
                entryX += 50;
            }
            uiSprites[2].setCurrentLayer( 0 );
            if ( state == 31 ) {
                drawText( SoundPlayer.entryText( categoryNameIds[centreEntry] ), 0, 198, 97, 17 );
                screenDrawn = true;
                drawArrowButton( false, 30, 105 );
                drawArrowButton( true, 370, 105 );
            }
        }
        drawInfoIcons( leftSoftLabel, null );
        forceRedraw = false;
        // On other screens dirtyFlags[menuDepth] stays set, so the stat panel keeps redrawing on each call.
        if ( state == 31 ) {
            dirtyFlags[menuDepth] = false;
        }
    }

    // Draws the comparison bar between two values; index 2 counts down instead of up.
    private static void drawGauge( int installedValue, int previewValue, int statRow, int x, int y ) {
        // total scales the base stat by a percentage: base 200 with a delta sum of 3 and header
        // byte 5 gives 200 * 115 / 100 = 230. total must be nonzero, since every width divides by
        // it.
        short[] baseStats = statTable[raceSelection[0]];
        int total =
                baseStats[statRow]
                        * ( 100 + maxOffsetSums[statRow + 1] * statPercents[statRow + 1] ) / 100;

        int leftW, rightW, leftX, rightX, leftColor;
        // Widths scale to at most 56 px from x 182. For index 2 a width is measured from total
        // minus the value, so a smaller value draws a longer bar. The colour is red (0xff0000) or
        // green (0xc800) in setColor's RGB format, and the two swap with the comparison direction
        // and with index 2.
        if ( installedValue < previewValue ) {
            leftW = 56 * ( statRow == 2 ? total - installedValue : installedValue ) / total;
            rightW = 56 * ( statRow == 2 ? total - previewValue : previewValue ) / total;
            leftColor = statRow == 2 ? 0xff0000 : 0xc800;
        } else {
            leftW = 56 * ( statRow == 2 ? total - previewValue : previewValue ) / total;
            rightW = 56 * ( statRow == 2 ? total - installedValue : installedValue ) / total;
            leftColor = statRow == 2 ? 0xc800 : 0xff0000;
        }
        // Worked case, index 0 with total 200, value 100 and max 150: widths 28 and 42 put leftX
        // at 210 and rightX at 224, and a green segment joins them.
        leftX = leftW + 182;
        rightX = rightW + 182;

        // Draws three rows at y+2..y+4, shifting each row one pixel left of the one above to form
        // a slanted bar.
        for ( int i = 2; i < 5; i++ ) {
            int offset = 4 - i;
            // Unfilled track from rightX to the 238 limit (182 + 56) is drawn only while the bar
            // is shorter than full width.
            if ( rightX < 238 ) {
                graphics.setColor( 0xf0f0f0 );
                SpriteSheet.drawLine( graphics, rightX + offset, y + i, offset + 238, y + i );

            }
            // The coloured difference segment is drawn only on a strict difference, so equal
            // values show no segment.
            if ( statRow == 2 ? rightW < leftW : leftW < rightW ) {
                graphics.setColor( leftColor );
                SpriteSheet.drawLine( graphics, leftX + offset, y + i, rightX + offset, y + i );
            }
        }
    }

    private static void drawStageList() {
        newUnlock = false;
        cameFromMainMenu = false;
        // Keeps raceSelection[2] in step with the cursor of slot 2 before anything is drawn.
        if ( raceSelection[2] != cursorPos[2] ) {
            raceSelection[2] = ( byte ) cursorPos[2];
        }
        dirtyFlag = true;
        if ( firstFrame ) {
            // For these previousState values, scans availability row by row for the first zero cell.
            // The row goes to cursorPos[1], or the previous row if the zero is in column 0; with
            // no zero at all it is the last row. Rows [1,1,1,1,1] then [0,...] give row 0.
            if ( previousState == 37 || previousState == 39 || previousState == 44 || previousState == 43 || previousState == 41 ) {
                int i, j;
                cursorPos[1] = 0;
                for ( i = 0; i < availability.length; i++ ) {
                    for ( j = 0; j < availability[i].length; j++ ) {
                        if ( availability[i][j] == 0 ) {
                            cursorPos[1] = j == 0 ? i - 1 : i;
                            break;
                        }
                        if ( availability.length - 1 == i && availability[i].length - 1 == j ) {
                            cursorPos[1] = i;
                            break;
                        }
                    }
                    // The inner loop ended early only if it found its cell, which stops the outer
                    // scan too.
                    if ( j != availability[i].length ) {
                        break;
                    }
                }
                cursorPos[2] = 0;
                // Column pick: 4 when column 4 is nonzero and column 0 is checked first and
                // nonzero, otherwise the column before the first zero. Row [1,1,0,0,0] gives 1.
                for ( int slotCol = 0; slotCol < availability[cursorPos[1]].length; slotCol++ ) {
                    if ( availability[cursorPos[1]][slotCol] == 0 ) {
                        cursorPos[2] = slotCol - 1;
                        break;
                    }
                    if ( availability[cursorPos[1]][4] != 0 ) {
                        cursorPos[2] = 4;
                        break;
                    }
                }
                raceSelection[1] = ( byte ) cursorPos[1];
                currentStage = cursorPos[1];
            } else {
                cursorPos[menuDepth] = 0;
            }
        }
        if ( cursorMoved ) {
            // The loop does not break, so the cursor lands on the last column whose availability
            // is exactly 1.
            for ( int i = 0; i < 5; i++ ) {
                byte worldIndex = raceSelection[1];
                if ( availability[worldIndex][i] == 1 ) {
                    cursorPos[menuDepth] = i;
                }
            }
            cursorMoved = false;
        }
        // Captured before any later change to the cursor in this call, so icons, highlight and
        // rating marks use the cursor as it stood at entry.
        int selected = cursorPos[menuDepth];
        applyTouchSelection( menuDepth );
        byte worldIndex = raceSelection[1];
        drawMenuFrame( SoundPlayer.entryText( 140 ), SoundPlayer.entryText( 2 ), SoundPlayer.entryText( 1 ), true );
        uiSprites[0].setCurrentLayer( 1 );
        drawEntryText( 355 + cursorPos[menuDepth - 1], 0, 7, 9, 6 );
        graphics.setColor( Palette.colors[mapSpriteIndex( cursorPos[menuDepth - 1] )] );
        worldSprites[mapSpriteIndex( cursorPos[menuDepth - 1] )].drawSequence(
                graphics, 0, 145, 102, 0 );
        addButton( 2, 10, 0, 0, 86, 70, 79, -1, 48, 0, 0, 10, 10 );
        // Pressing inside the 70x79 hotspot area at the left triggers drawRivalProfile in the same call.
        if ( pointerX >= 0 && pointerY >= 86 && pointerX <= 70 && pointerY <= 165 && pointerDown ) {
            drawRivalProfile();
        }
        uiSprites[0].setCurrentLayer( 0 );
        drawText(
                wrapText(
                        SoundPlayer.entryText( worldInfo[cursorPos[menuDepth - 1]][3] ),
                        0,
                        400 ),
                0,
                200,
                157,
                3 );
        setClipArea( 0, 0, 400, 240 );
        dirtyFlags[menuDepth] = false;
        // The pressed area here ends at y 151, and a press shifts the icon 3 px right for a pushed
        // look.
        if ( pointerDown && pointerX >= 0 && pointerY >= 86 && pointerX <= 70 && pointerY <= 151 ) {
            sprites[43].drawSequence(
                    graphics,
                    iconIndex[iconMap[cursorPos[menuDepth - 1]][cursorPos[menuDepth]]],
                    3,
                    60,
                    0 );
        } else {
            sprites[43].drawSequence(
                    graphics,
                    iconIndex[iconMap[cursorPos[menuDepth - 1]][cursorPos[menuDepth]]],
                    0,
                    60,
                    0 );
        }
        int slotX = 50;
        addParentButton( 2, 1, 0, -1, 53, 0 );
        sprites[27].drawSequence( graphics, 47, 140, 37, 0 );
        // Lays out five slots starting at x 50, each a step of twice frame 4's size minus 7. Only
        // available slots get a touch child item, and slot 0's is 65 px wide instead of 55.
        for ( int i = 0; i < 5; i++ ) {
            if ( availability[worldIndex][i] != 0 ) {
                addChildItem(
                        2,
                        buttonFrame,
                        slotX + 30,
                        38,
                        i == 0 ? 65 : 55,
                        40,
                        0,
                        0,
                        0 );
            }
            int mapped = lowestSetBit( getMapParam( currentStage, i, 7, i != 4 ) );
            int slotIcon = dayIcons[mapped][1];
            if ( selected == i && availability[worldIndex][i] != 0 ) {
                // Selected and available slot alternates frames 4 and 54 every 6 frames.
                if ( frameCounter % 12 < 6 ) {
                    sprites[27].drawSequence( graphics, 4, slotX + 52, 30, 0 );
                } else {
                    sprites[27].drawSequence( graphics, 54, slotX + 52, 30, 0 );
                }
            }
            graphics.setColor( 0 );
            // Three overlapping black rectangles (38x34, 36x36, 34x38) form a box with stepped
            // corners behind the slot icon.
            SpriteSheet.fillRect( graphics, slotX + 52 - 14, 39, 38, 34 );
            SpriteSheet.fillRect( graphics, slotX + 52 - 13, 38, 36, 36 );
            SpriteSheet.fillRect( graphics, slotX + 52 - 12, 37, 34, 38 );
            sprites[27].drawSequence( graphics, slotIcon, slotX + 52, 30, 0 );
            if ( availability[worldIndex][i] == 0 ) {
                sprites[27].drawSequence( graphics, 64, slotX + 18, 35, 0 );
            }
            slotX += ( sprites[27].getSequenceWidth( 4 ) << 1 ) - 7;
        }
        int colX = 50;
        for ( int i = 0; i < 5; i++ ) {
            if ( availability[worldIndex][i] == 1 && frameCounter % 10 < 5 ) {
                int shift = 0;
                int over;
                // Shifts the marker left by however much it would pass x 400: colX 350 with a 20
                // px frame gives over 15, so it draws at 380.
                if ( ( over =
                        colX
                                + 45
                                + sprites[27].getSequenceWidth(
                                        33 + languageIndex )
                                - 400 )
                        > 0 ) {
                    shift = over;
                }
                sprites[27].drawSequence( graphics, 33 + languageIndex, colX + 45 - shift, 28, 0 );
            }
            colX += ( sprites[27].getSequenceWidth( 4 ) << 1 ) - 7;
        }
        int mappedSel = lowestSetBit( getMapParam( currentStage, selected, 7, selected != 4 ) );
        // Locked slots show icon 201 in place of the slot's large icon.
        int selIcon = availability[worldIndex][selected] == 0 ? 201 : dayIcons[mappedSel][0];
        uiSprites[0].setCurrentLayer( 0 );
        drawEntryText( selIcon, 0, 200, 89, 17 );
        int textY = 187;
        for ( int i = 0; i < 2; i++ ) {
            drawText( wrapText( objectiveLabels[i], 0, 400 ), 0, 200, textY, 3 );
            // Each of the two labels gets frame 0 when its objectiveTicks entry is 1 and frame 1
            // otherwise, 15 px apart from y 187.
            if ( objectiveTicks[worldIndex][cursorPos[menuDepth]][i] == 1 ) {
                sprites[42].drawSequence( graphics, 0, 314, textY + 6, 0 );
            } else {
                sprites[42].drawSequence( graphics, 1, 314, textY + 6, 0 );
            }
            textY += 15;
        }
        if ( availability[worldIndex][selected] == 0 || state == 35 ) {
            new StringBuffer().append( SoundPlayer.entryText( 255 ) ).append( findLevel( costs[worldIndex][selected] ) );
            uiSprites[0].setCurrentLayer( 0 );
            uiSprites[0].setCurrentLayer( 0 );
        }
        int stepX = 178;
        // Draws three marks 22 px apart from x 178: kind 0 fills all three with frame 0, kind 1
        // fills two, kind 2 fills one, and -1 or any other kind leaves all as frame 1.
        if ( medals[worldIndex][selected] != -1 ) {
            byte kind = medals[worldIndex][selected];
            for ( int i = 0; i < 3; i++ ) {
                if ( kind == 0 ) {
                    sprites[42].drawSequence( graphics, 0, stepX, 144, 0 );
                } else if ( kind == 1 && i < 2 ) {
                    sprites[42].drawSequence( graphics, 0, stepX, 144, 0 );
                } else if ( kind == 2 && i < 1 ) {
                    sprites[42].drawSequence( graphics, 0, stepX, 144, 0 );
                } else {
                    sprites[42].drawSequence( graphics, 1, stepX, 144, 0 );
                }
                stepX += 22;
            }
        } else {
            for ( int i = 0; i < 3; i++ ) {
                sprites[42].drawSequence( graphics, 1, stepX, 144, 0 );
                stepX += 22;
            }
        }
        screenDrawn = true;
        buildOptionLabels();
        drawInfoIcons( leftSoftLabel, rightSoftLabel );
        int unlockedCount = countUnlocked( currentStage );
        // Confirmation counts only when processKey returns true and the cursor's slot is available
        // in the currentStage row.
        if ( processKey( menuDepth, unlockedCount, 13, 14, true )
                && availability[currentStage][cursorPos[menuDepth]] != 0 ) {
            lastSelection = cursorPos[menuDepth];
            // scriptAlt is true for slots 0..3 and false for slot 4; it is passed with the
            // selection to setCommandSet after navigate.
            if ( lastSelection < 4 ) {
                scriptAlt = true;
            } else {
                scriptAlt = false;
            }
            raceSelection[2] = ( byte ) lastSelection;
            raceSelection[4] =
                    iconMap[cursorPos[menuDepth - 1]][cursorPos[menuDepth]];
            enterFirstChild( 0, true );
            setCommandSet( currentStage, lastSelection, scriptAlt );
        }
        if ( keyStates[1] < 0 ) {
            // The sound plays only when SoundPlayer.isPlaying(0) is false and sfxEnabled is on;
            // enterChild(1) happens either way.
            if ( !SoundPlayer.isPlaying( 0 ) ) {
                if ( sfxEnabled ) {
                    SoundPlayer.playSound( 8, 0, 1 );
                }
            }
            enterChild( 1 );
        }
        if ( keyStates[19] < 0 ) {
            goBack();
        }
        // Overrides the screenDrawn set above whenever pendingAction is 1.
        if ( pendingAction == 1 ) {
            screenDrawn = false;
        }
    }

    /*
     * A MIDP canvas whose shown methods each draw one screen and handle its input in the same call.
     * They share static state: cursorPos holds selections, keyStates and the pointer fields hold
     * input, and flags such as screenDrawn, dirtyFlags and slideOffset carry over from one call to the
     * next. drawQuickRaceSetup draws three rows that wrap around, picks from them with arrow taps or keys, and
     * passes the first row's pick to enterChild. drawCarSelect shows one entry with its variant, stats,
     * price or colour swatches. It slides the preview into place over several calls and runs a
     * purchase prompt that takes the price from coins and saves.
     */

    /**
     * Draws the three wrapping rows for selections cursorPos[1], [2] and [3] and applies arrow
     * taps to them. It also handles back, random pick and confirm keys, and finally records the
     * picks in challengeGameMode, challengeTrack and raceSelection[4].
     */
    private static void drawQuickRaceSetup() {
        int selectedTrack = 0;

        newUnlock = false;
        challengeMode = true;

        int modeIcon = 0;
        int trackRow = 0;
        int randomRival = 0;
        int randomTrack = 0;
        int randomMode = 0;
        int lastAvailable = 0;

        if (firstFrame) {
            randomRival = SoundPlayer.randomRange(0, 6);
            randomMode = SoundPlayer.randomRange(0, 8);
            // lastAvailable becomes the row just before the first row whose column 0 is zero. For
            // column-0 values 3, 2, 5, 0 that gives 2. If no row is zero it stays 0.
            for (int n = 0; n < availability.length; n++) {
                if (availability[n][0] == 0) {
                    lastAvailable = n - 1;
                    break;
                }
            }
            // entry 4 is never picked at random
            while ((randomTrack = SoundPlayer.randomRange(0, lastAvailable)) == 4) ;
        }

        // At most six menu entries count as visible.
        if (menuLabelIds.length > 6) {
            visibleItemCount = 6;
        } else {
            visibleItemCount = menuLabelIds.length;
        }

        subStep = 0;
        if (!screenDrawn) {
            drawMenuFrame(SoundPlayer.entryText(130), SoundPlayer.entryText(2), SoundPlayer.entryText(1), true);
        }

        setClipArea(0, 0, 400, 240);

        uiSprites[1].setCurrentLayer(0);
        dirtyFlags[menuDepth] = false;
        menuChanged = true;

        setClipArea(0, 0, 400, 240);

        // The picks overwrite the three selections on every call made while firstFrame is set.
        if (firstFrame) {
            cursorPos[1] = randomMode;
            cursorPos[2] = randomTrack;
            cursorPos[3] = randomRival;
        }

        scrollX0 = 0;
        menuChanged = true;
        scrollX0 = 0;
        menuChanged = true;
        slideY = 0;
        menuChanged = true;
        slideY = 0;
        menuChanged = true;
        styleRowSlide = 0;
        menuChanged = true;
        styleRowSlide = 0;
        menuChanged = true;

        menuChanged = true;
        if (true != false) {
            int x = 142 + scrollX0;
            // The loop draws five slots 45 pixels apart, starting at x = 142. The third slot, at n
            // = cursorPos[1] + 1, lands at x - 34 = 198 and shows dayIcons[cursorPos[1]]. At the
            // low end the index wraps: with cursorPos[1] = 0 and eight rows, n = -1 uses row 6 and
            // n = 0 uses row 7.
            int firstMode = cursorPos[1] - 1;

            sprites[27].drawSequence(graphics, 47, 140, 36, 0);

            // five entries around the selection, wrapping at both ends of the list
            for (int n = firstMode; n < firstMode + 5; n++) {
                if (n - 1 < 0) {
                    modeIcon = dayIcons[dayIcons.length + (n - 1)][1];
                } else if (n + 1 > dayIcons.length + 1) {
                    modeIcon = dayIcons[n - (dayIcons.length - 1)][1];
                } else {
                    modeIcon = dayIcons[n - 1][1];
                }

                // Three overlapping black rectangles, each wider but shorter than the last, form a
                // backing with stepped corners behind each icon.
                graphics.setColor(0);
                SpriteSheet.fillRect(graphics, x - 34 - 14, 29 + 9, 26 + 12, 26 + 8);
                SpriteSheet.fillRect(graphics, x - 34 - 14 + 1, 29 + 8, 26 + 10, 26 + 10);
                SpriteSheet.fillRect(graphics, x - 34 - 14 + 2, 29 + 7, 26 + 8, 26 + 12);
                sprites[27].drawSequence(graphics, modeIcon, x - 34, 29, 0);

                x += 45;
            }

            drawSprite(sprites[45], 16, 70, 45, 0, pressedButton == 17);
            drawSprite(sprites[45], 5, 350, 45, 0, pressedButton == 6);
            // The vertical offset is measured from modeIcon, which after the loop holds the fifth
            // slot's icon rather than the selected one.
            drawEntryText(dayIcons[cursorPos[1]][0], 0, 200, 5 + sprites[27].getSequenceHeight(modeIcon) + 37 - 4, 17);

            // After the loop x is 142 + 5 * 45 = 367, so x - 135 - 34 puts frame 4 on the centre
            // slot at 198. The two later overlays reuse the same x.
            if (scrollX0 == 0) {
                sprites[27].drawSequence(graphics, 4, x - 135 - 34, 29, 0);
            }

            int trackX = 142 + slideY;
            int firstTrack = cursorPos[2] - 1;

            sprites[27].drawSequence(graphics, 47, 140, 104, 0);

            for (int n = firstTrack; n < firstTrack + 5; n++) {
                if (n - 1 < 0) {
                    trackRow = worldInfo.length + (n - 1);
                } else if (n + 1 > worldInfo.length) {
                    trackRow = n - worldInfo.length;
                } else {
                    trackRow = n - 1;
                }

                // From n = 5 upward the index moves up by one, so row 4 is never shown. With
                // cursorPos[2] = 5, n runs 4 to 8 and shows rows 3, 5, 6, 7 and 8.
                if (n >= 5 && n < worldInfo.length) {
                    trackRow++;
                }

                worldSprites[mapSpriteIndex(trackRow)].drawSequence(graphics, 2, trackX - 34, 99, 0);
                // Rows that are unavailable get frame 64 drawn over their button.
                if (availability[trackRow][0] <= 0) {
                    sprites[27].drawSequence(graphics, 64, trackX - 34, 102, 0);
                }

                trackX += 45;
            }

            drawSprite(sprites[45], 16, 70, 110, 0, pressedButton == 17);
            drawSprite(sprites[45], 5, 350, 110, 0, pressedButton == 6);

            if (slideY == 0) {
                sprites[27].drawSequence(graphics, 4, x - 135 - 34, 99, 0);
            }

            // When the entry at the cursor is unavailable, only the left soft key gets a label and
            // caption 201 is shown.
            if (availability[cursorPos[2]][0] <= 0) {
                drawEntryText(201, 0, 200, 102 + worldSprites[mapSpriteIndex(trackRow)].getSequenceHeight(2) + 7, 17);
                String leftLabel = SoundPlayer.entryText(2);
                String rightLabel = null;
                drawSoftKeyButtons(leftLabel, rightLabel);
            } else {
                // The same skip over row 4 applies to the selection. With cursorPos[2] = 4,
                // firstTrack goes from 3 to 4 and selectedTrack becomes 5, whose caption is then
                // drawn.
                if (firstTrack >= 3) {
                    firstTrack++;
                }
                if (firstTrack >= worldInfo.length - 1) {
                    firstTrack = worldInfo.length - firstTrack - 1;
                }
                selectedTrack = firstTrack + 1;

                String leftLabel = SoundPlayer.entryText(2);
                String rightLabel = SoundPlayer.entryText(1);
                drawSoftKeyButtons(leftLabel, rightLabel);

                drawEntryText(worldInfo[firstTrack + 1][3], 0, 200, 102 + worldSprites[mapSpriteIndex(trackRow)].getSequenceHeight(2) + 7, 17);
            }

            int rivalX = 142 + styleRowSlide;
            int firstRival = cursorPos[3] - 1;

            sprites[27].drawSequence(graphics, 47, 140, 173, 0);

            for (int n = firstRival; n < firstRival + 5; n++) {
                // Frame is n + 23, so the centre slot shows frame cursorPos[3] + 24. Past n = 6
                // the frame wraps through (n + 7) % 7. With cursorPos[3] = 5 the slots show 27,
                // 28, 29, 24 and 25.
                int wrapped = (n + 7) % 7;
                int frame;
                if ((frame = n + 23) - 23 > 6) {
                    frame = wrapped + 24;
                } else if (frame < 0) {
                    frame = 28;
                }

                sprites[43].drawSequence(graphics, frame, rivalX - 34, 166, 0);

                rivalX += 45;
            }

            drawSprite(sprites[45], 16, 70, 180, 0, pressedButton == 17);
            drawSprite(sprites[45], 5, 350, 180, 0, pressedButton == 6);

            if (styleRowSlide == 0) {
                sprites[27].drawSequence(graphics, 4, x - 135 - 34, 166, 0);
            }
            drawEntryText(325 + cursorPos[3], 0, 200, 199 + worldSprites[mapSpriteIndex(trackRow)].getSequenceHeight(2) + 7 - 27, 17);

            drawSprite(sprites[46], 28, 300, 1, 0, pressedButton == 29);
            // A press in the top-right strip, x 270 to 400 and y 0 to 25, draws the pressed frame
            // and makes a random pick, the same as key 1.
            if (pointerX >= 270) {
                if (pointerY >= 0) {
                    if (pointerX <= 400 && pointerY <= 25 && pointerDown) {
                        screenDrawn = false;
                        drawSprite(sprites[46], 29, 300, 1, 0, pressedButton == 28);
                        pickRandomSlots();
                    }
                }
            }

            drawEntryText(560, 0, 352, 16, 3);

            // Each arrow is a 40 by 40 box hit-tested against either pointer position. A held
            // pointer plays the click when sound is on and draws the pressed frame. firePressed
            // then moves the selection.
            if (pointerX >= 35 && pointerY >= 30 && pointerX <= 75 && pointerY <= 70 ||
                pointerX2 >= 35 && pointerY2 >= 30 && pointerX2 <= 75 && pointerY2 <= 70) {
                if (pointerDown) {
                    if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                        SoundPlayer.playSound(21, 0, 1);
                    }
                    drawSprite(sprites[45], 17, 70, 45, 0, pressedButton == 16);
                }
                if (firePressed) {
                    scrollX0 = -50;
                    // The first row runs from 0 to 7. Left from 0 wraps to 7, and a value of 8 or
                    // more is left unchanged.
                    if (cursorPos[1] >= 8 || cursorPos[1] <= 0) {
                        if (cursorPos[1] == 0) {
                            cursorPos[1] = 7;
                        }
                    } else {
                        cursorPos[1]--;
                    }
                }
            } else if (pointerX >= 345 && pointerY >= 30 && pointerX <= 385 && pointerY <= 70 ||
                     pointerX2 >= 345 && pointerY2 >= 30 && pointerX2 <= 385 && pointerY2 <= 70) {
                if (pointerDown) {
                    if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                        SoundPlayer.playSound(21, 0, 1);
                    }
                    drawSprite(sprites[45], 6, 350, 45, 0, pressedButton == 5);
                }
                if (firePressed) {
                    scrollX0 = 50;
                    if (cursorPos[1] < 7) {
                        cursorPos[1]++;
                    } else {
                        cursorPos[1] = 0;
                    }
                }
            }

            if (pointerX >= 35 && pointerY >= 100 && pointerX <= 75 && pointerY <= 140 ||
                pointerX2 >= 35 && pointerY2 >= 100 && pointerX2 <= 75 && pointerY2 <= 140) {
                if (pointerDown) {
                    if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                        SoundPlayer.playSound(21, 0, 1);
                    }
                    drawSprite(sprites[45], 17, 70, 110, 0, pressedButton == 16);
                }
                if (firePressed) {
                    slideY = -50;
                    // The second row runs from 0 to worldInfo.length - 2 and wraps at both ends.
                    if (cursorPos[2] > worldInfo.length - 2 || cursorPos[2] <= 0) {
                        if (cursorPos[2] == 0) {
                            cursorPos[2] = worldInfo.length - 2;
                        }
                    } else {
                        cursorPos[2]--;
                    }
                }
            } else if (pointerX >= 345 && pointerY >= 100 && pointerX <= 385 && pointerY <= 140 ||
                     pointerX2 >= 345 && pointerY2 >= 100 && pointerX2 <= 385 && pointerY2 <= 140) {
                if (pointerDown) {
                    if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                        SoundPlayer.playSound(21, 0, 1);
                    }
                    drawSprite(sprites[45], 6, 350, 110, 0, pressedButton == 5);
                }
                if (firePressed) {
                    slideY = 50;
                    if (cursorPos[2] >= worldInfo.length - 2) {
                        cursorPos[2] = 0;
                    } else {
                        cursorPos[2]++;
                    }
                }
            }

            if (pointerX >= 35 && pointerY >= 175 && pointerX <= 75 && pointerY <= 215 ||
                pointerX2 >= 35 && pointerY2 >= 175 && pointerX2 <= 75 && pointerY2 <= 215) {
                if (pointerDown) {
                    if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                        SoundPlayer.playSound(21, 0, 1);
                    }
                    drawSprite(sprites[45], 17, 70, 180, 0, pressedButton == 16);
                }
                if (firePressed) {
                    styleRowSlide = -50;
                    // The third row runs from 0 to 5. Left from 0 wraps to 5 and right from 5
                    // wraps to 0.
                    if (cursorPos[3] <= 6 && cursorPos[3] > 0) {
                        cursorPos[3]--;
                    } else if (cursorPos[3] == 0) {
                        cursorPos[3] = 5;
                    }
                }
            } else if (pointerX >= 345 && pointerY >= 175 && pointerX <= 385 && pointerY <= 215 ||
                     pointerX2 >= 345 && pointerY2 >= 175 && pointerX2 <= 385 && pointerY2 <= 215) {
                if (pointerDown) {
                    if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                        SoundPlayer.playSound(21, 0, 1);
                    }
                    drawSprite(sprites[45], 6, 350, 180, 0, pressedButton == 5);
                }
                if (firePressed) {
                    styleRowSlide = 50;
                    if (cursorPos[3] < 5) {
                        cursorPos[3]++;
                    } else {
                        cursorPos[3] = 0;
                    }
                }
            }

            menuChanged = true;

            // On back, menuDepth is capped at 1 before goBack, keeping menuDepth + 1 within the
            // two slots drawCarSelect uses.
            if (keyStates[19] >= 0) {
               // nothing
            } else {
                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                    SoundPlayer.playSound(9, 0, 1);
                }
                if (menuDepth > 1) {
                    menuDepth = 1;
                }
                challengeMode = false;
                goBack();
            }

            // The confirm sound plays only when the selected second-row entry is available, the
            // same test used below to enter.
            if ((keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) &&
                !SoundPlayer.isPlaying(0) && sfxEnabled && availability[cursorPos[2]][0] > 0) {
                SoundPlayer.playSound(8, 0, 1);
            }

            if (keyStates[1] < 0) {
                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                    SoundPlayer.playSound(8, 0, 1);
                }
                pickRandomSlots();
            }
        }

        // challengeTrack stays 0 when the selected entry was unavailable, because selectedTrack is
        // only set in the available branch.
        challengeGameMode = cursorPos[1];
        challengeTrack = selectedTrack;
        raceSelection[4] = (byte) cursorPos[3];

        // On confirm the first row's selection, not the second's, is passed to enterChild.
        if (keyStates[6] < 0 || keyStates[15] < 0 || keyStates[18] < 0) {
            if (availability[cursorPos[2]][0] > 0) {
                enterChild(cursorPos[1]);
            }
        }
    }

    /**
     * Shows the entry at cursorPos[menuDepth] with variant cursorPos[menuDepth + 1]. It handles
     * the purchase prompt while purchasePromptOpen is set and otherwise processes entry and variant keys.
     * Caption, title and stat drawing run only outside the prompt.
     */
    private static void drawCarSelect() {
        // A pending dirtyFlag restores the entry from stageCars through raceSelection[1] and
        // raceSelection[2], and the variant from the saved choice. Priced entries, state 1, are not
        // recorded as current in raceSelection[0].
        if (dirtyFlag) {
            cursorPos[menuDepth] = stageCars[raceSelection[1]][raceSelection[2]];
            cursorPos[menuDepth + 1] = chosenOptions[cursorPos[menuDepth]][0];

            if (flagArray[cursorPos[menuDepth]] != 1) {
                raceSelection[0] = (byte) cursorPos[menuDepth];
            }
        }

        // item keeps the entry shown at the start of this call, so the sprite clearing further
        // down acts on it even after the cursor moves.
        int item = cursorPos[menuDepth];

        if (!purchasePromptOpen && slideOffset == 0 && flagArray[cursorPos[menuDepth]] == 2) {
            applyTouchSelection(menuDepth + 1);
        }

        // tapPending is set by a swatch hit on an earlier call and is spent here once. This sound
        // has no mute check.
        if (tapPending) {
            SoundPlayer.playSound(21, 0, 1);
            tapPending = false;
        }

        if (!purchasePromptOpen) {
            if (justPurchased) {
                justPurchased = false;
            }

            if (firstFrame) {
                if (!dirtyFlag) {
                    cursorPos[menuDepth] = raceSelection[0];
                    cursorPos[menuDepth + 1] = chosenOptions[cursorPos[menuDepth]][0];
                    slideOffset = 0;
                    item = cursorPos[menuDepth];
                }
            }

            if (flagArray[cursorPos[menuDepth]] != 0) {
                if (menuDepth != 1) {
                    addButton(2, 9, 0, 240, 170, 115, 70, -1, 53, 10, 0, 10, 10);
                    drawEntryText(561, 2, 120, 225, 3);
                }
            }

            // Cleared here, so the restore above runs only once for each time dirtyFlag is set.
            dirtyFlag = false;

            int variant = 0;

            // Entries in state 0 always load variant 0.
            if (flagArray[cursorPos[menuDepth]] != 0) {
                variant = cursorPos[menuDepth + 1];
            }

            ensureSpriteLoaded(item, variant);

            String title = SoundPlayer.entryText(139);
            String leftKey = SoundPlayer.entryText(2);
            String rightKey = null;

            if (flagArray[item] != 0) {
                rightKey = SoundPlayer.entryText(1);
            }

            drawMenuFrame(title, leftKey, rightKey, true);

            short[] baseStats = statTable[cursorPos[menuDepth]];
            uiSprites[1].setCurrentLayer(0);

            if (!screenDrawn) {
                uiSprites[0].setCurrentLayer(0);
            }

            String name = SoundPlayer.entryText(carInfo[cursorPos[menuDepth]][3]);
            name = wrapText(name, 0, 270);
            drawTextLines(name, 0, 200, 47, 3);
            uiSprites[0].setCurrentLayer(0);

            // State 0 shows string 8 joined with the cost string at 516 + unitCosts[item].
            if (flagArray[item] == 0) {
                int costIndex = 516 + unitCosts[item];
                uiSprites[0].setCurrentLayer(0);
                String costText = SpriteSheet.concat(SoundPlayer.entryText(8), SoundPlayer.entryText(costIndex));

                if (!screenDrawn) {
                    costText = wrapText(costText, 0, 180);
                    drawTextLines(costText, 0, 205, 63, 17);
                }
            } else {
                computeWeights(previewWeights, chosenOptions[cursorPos[menuDepth]]);
                computeWeights(installedWeights, chosenOptions[cursorPos[menuDepth]]);
                int rowY = 85;

                if (!screenDrawn) {
                    // Four stat rows go 13 pixels apart, with labels at y 70, 83, 96 and 109. When
                    // metricUnits is off, row 2 takes label 186 instead of its usual one. With
                    // languageIndex 1 a space goes before the colon.
                    for (int i = 0; i < 4; i++) {
                        int labelId = LabelIds.gaugeLabels[i];

                        if (i == 2 && !metricUnits) {
                            labelId = 186;
                        }

                        if (languageIndex == 1) {
                            drawDefaultText(SoundPlayer.entryText(labelId) + " :", 0, 200, rowY - 15, 24, false);
                        } else {
                            drawDefaultText(SoundPlayer.entryText(labelId) + ":", 0, 200, rowY - 15, 24, false);
                        }

                        int value = scaleValue(baseStats[i], i + 1, previewWeights);

                        if (i == 0) {
                            int unitId = 21;
                            if (!metricUnits) {
                                unitId = 22;
                            }

                            int scaleNumerator = 153;

                            // Without metricUnits, row 0 is scaled by 153 / 250 using integer
                            // division. For example 250 becomes 153 and 100 becomes 61.
                            if (!metricUnits) {
                                value = value * scaleNumerator / 250;
                            }

                            String valueText = value + " " + SoundPlayer.entryText(unitId);
                            drawDefaultText(valueText, 0, 215, rowY - 15, 20, false);

                        } else if (i == 2) {
                            // Row 2 is printed in tenths, so 57 prints as 5.7. Rows 1 and 3 are
                            // printed in hundredths, so 1234 prints as 12.34.
                            String valueText = value / 10 + "." + value % 10;
                            drawDefaultText(valueText + " " + SoundPlayer.entryText(i + 22), 0, 215, rowY - 15, 20, false);

                        } else {
                            String valueText = value / 100 + "." + value % 100;
                            drawDefaultText(valueText + " " + SoundPlayer.entryText(i + 22), 0, 215, rowY - 15, 20, false);
                        }

                        rowY += 13;
                    }
                }

                // State 2 entries get an extra button. While the pointer is held inside x 10 to
                // 160 and y 140 to 162 it shows its pressed frame.
                if (flagArray[cursorPos[menuDepth]] != 1) {
                    addButton(2, 10, 0, 15, 147, 133, 5, 25, 48, 10, 0, 10, 10);

                    if (!screenDrawn) {
                        drawSpriteAlt(sprites[46], 24, 15, 141, 0, pressedButton == 25);

                        if (pointerX >= 10 && pointerY >= 140 && pointerX <= 160 && pointerY <= 162 && pointerDown) {
                            drawSprite(sprites[46], 25, 15, 141, 0, pressedButton == 24);
                        }

                        drawEntryText(544, 2, 100, 153, 3);
                    }
                }
            }

            // Changed flags are cleared here, so any flag the later checks see was set after this
            // point in the same call.
            dirtyFlags[menuDepth] = false;
        }

        dirtyFlags[menuDepth + 1] = false;

        // Entry 0 gets only the right arrow and entry 10 only the left one. Every other entry gets
        // both.
        if (item == 0) {
            drawArrowButton(true, 370, 120);
        } else if (item == 10) {
            drawArrowButton(false, 30, 120);
        } else {
            drawArrowButton(false, 30, 120);
            drawArrowButton(true, 370, 120);
        }

        int spriteX = 320 + slideOffset;
        int current = cursorPos[menuDepth];
        int spriteIndex = carInfo[current][2];
        int shownVariant = 0;

        if (flagArray[current] != 0) {
            shownVariant = cursorPos[menuDepth + 1];
        }

        sprites[spriteIndex].setCurrentLayer(shownVariant);

        if (!screenDrawn) {
            // While the pointer is held on the buy button area, x 240 to 355 and y 170 to 240, the
            // preview is drawn 5 pixels lower, at 207, as pressed feedback.
            if (!purchasePromptOpen && pointerDown && flagArray[cursorPos[menuDepth]] != 0 && menuDepth != 1) {
                if (pointerX >= 240 && pointerY >= 170 && pointerX <= 355 && pointerY <= 240) {
                    sprites[spriteIndex].drawSequence(graphics, 0, spriteX, 207, 0);
                } else {
                    sprites[spriteIndex].drawSequence(graphics, 0, spriteX, 202, 0);
                }
            } else {
                sprites[spriteIndex].drawSequence(graphics, 0, spriteX, 202, 0);
            }
        }

        // slide the preview back to its rest position
        if (slideOffset < 0) {
            screenDrawn = false;
            slideOffset += 20;
            if (slideOffset > 0) {
                slideOffset = 0;
            }
        } else if (slideOffset > 0) {
            screenDrawn = false;
            slideOffset -= 20;
            if (slideOffset < 0) {
                if (carSelectDirty) {
                    slideOffset = 0;
                }
                carSelectDirty = true;
            } else {
                carSelectDirty = true;
            }
        }

        // The bottom panel is drawn only once the preview is at rest.
        if (slideOffset == 0) {
            if (flagArray[cursorPos[menuDepth]] == 0) {
                uiSprites[2].setCurrentLayer(0);

                if (!screenDrawn) {
                    drawText(SoundPlayer.entryText(201), 2, 200, 202, 17);
                }

                // After the state-0 caption is drawn, screenDrawn stops further redrawing until
                // something clears it.
                screenDrawn = true;

            } else if (flagArray[cursorPos[menuDepth]] == 1) {
                // The hint text is visible for 10 of every 15 frames, which makes it blink.
                if (frameCounter % 15 < 10 && !purchasePromptOpen) {
                    uiSprites[0].setCurrentLayer(0);
                    drawTextLines(wrapText(SoundPlayer.entryText(306), 0, 400), 0, 200, 300, 17);
                }

                uiSprites[0].setCurrentLayer(0);
                drawText("$ " + carInfo[cursorPos[menuDepth]][6], 0, 200, 202, 17);

                if (!purchasePromptOpen) {
                    addButton(2, 9, 0, 240, 140, 115, 69, -1, 53, 10, 0, 10, 10);
                    drawText(wrapText(SoundPlayer.entryText(306), 2, 125), 2, 10, 145, 20);
                }

                if (frameCounter % 10 < 5) {}

            } else {
                graphics.setColor(4605510);
                int swatchX = 12;

                addParentButton(2, 1, 0, -1, 1, 0);

                // One swatch is drawn for each colour of the entry, 36 pixels apart starting at x
                // 12. The chosen variant gets a 28-pixel highlight behind its 24-pixel square. A
                // pointer over a square sets tapPending for the next call.
                for (int i = 0; i < paintColors[cursorPos[menuDepth]].length; i++) {
                    addChildItem(2, buttonFrame, swatchX - 2, 164, 28, 28, 0, 0, 0);

                    if (i == cursorPos[menuDepth + 1]) {
                        graphics.setColor(5560319);
                        if (!screenDrawn) {
                            SpriteSheet.fillRect(graphics, swatchX - 2, 164, 28, 28);
                        }
                    }

                    graphics.setColor(paintColors[cursorPos[menuDepth]][i]);

                    if (!screenDrawn) {
                        SpriteSheet.fillRect(graphics, swatchX, 166, 24, 24);
                        SpriteSheet.fillRect(graphics, swatchX, 166, 24, 24);

                        if (pointerX >= swatchX && pointerX <= swatchX + 24 && pointerY >= 166 && pointerY <= 190) {
                            tapPending = true;
                        }

                        swatchX += 36;
                    }
                }

                if (!screenDrawn) {
                    screenDrawn = true;
                }
            }
        }

        // purchasePromptOpen marks the purchase prompt. If coins are below the price, string 12 replaces the
        // price message and menu type 1 is used.
        if (purchasePromptOpen) {
            int carToBuy = cursorPos[menuDepth];
            int price = carInfo[carToBuy][6];
            String message = SpriteSheet.concat(SoundPlayer.entryText(7), Integer.toString(price));

            int menuType = 0;

            if (coins < price) {
                message = SoundPlayer.entryText(12);
                message = wrapText(message, 0, 225);
                menuType = 1;
            }

            resetQueues();

            int choice = showConfirmPopup(message, menuType, 138, 99);

            // Choice 1 buys the entry: it moves to state 2, the price moves from coins into combo
            // and the state is saved. With 500 coins and a price of 300, 200 remain. If saveState
            // throws, the in-memory changes stay and justPurchased is not set.
            if (choice == 1) {
                try {
                    flagArray[carToBuy] = 2;
                    coins -= price;
                    coinsSpent += price;
                    saveState();
                    justPurchased = true;
                } catch (Exception e) {
                    // ignore
                }

                raceSelection[0] = (byte) cursorPos[menuDepth];
                return;
            }
        } else {
            // When processKey returns true for the entry cursor, a priced entry opens the purchase
            // prompt. A state-2 entry becomes current, its variant is saved, and it may switch to
            // child 1 or 2 depending on previousState. State 0 does nothing.
            if (processKey(menuDepth, carInfo.length, 13, 14, false)) {
                if (flagArray[cursorPos[menuDepth]] != 0) {
                    if (flagArray[cursorPos[menuDepth]] == 1) {
                        if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                            SoundPlayer.playSound(8, 0, 1);
                        }
                        purchasePromptOpen = true;
                        popupChoice = 2;
                        resetQueues();
                    } else {
                        raceSelection[0] = (byte) cursorPos[menuDepth];
                        chosenOptions[cursorPos[menuDepth]][0] = (byte) cursorPos[menuDepth + 1];
                        saveState();

                        if (previousState == 18) {
                            enterChild(2);
                        } else if (previousState == 28) {
                            enterChild(1);
                            // The background sprite is created only once, on the first switch to
                            // child 1.
                            if (backgroundSprite == null) {
                                backgroundSprite = createSprite(23, false, 0, -1);
                            }
                            screenDrawn = false;
                        }
                    }
                }
            } else {
                // Variant keys are only read when the preview is at rest and the entry has
                // swatches. Each accepted change is saved at once.
                if (slideOffset == 0 && flagArray[cursorPos[menuDepth]] == 2) {
                    if (processKey(menuDepth + 1, paintColors[cursorPos[menuDepth]].length, 12, 12, true)) {
                        chosenOptions[cursorPos[menuDepth]][0] = (byte) cursorPos[menuDepth + 1];
                        saveState();
                    }
                }
            }

            // Moving to another entry starts the slide from 119 and reloads that entry's saved
            // variant.
            if (dirtyFlags[menuDepth]) {
                slideOffset = 119;
                cursorPos[menuDepth + 1] = chosenOptions[cursorPos[menuDepth]][0];
                resetQueues();
            }

            // item is still the entry shown before the move. When only the variant changed, it is
            // the current entry, and it is reloaded with the new variant.
            if (dirtyFlags[menuDepth] || dirtyFlags[menuDepth + 1]) {
                clearSpriteFrames(item);
                if (dirtyFlags[menuDepth + 1]) {
                    ensureSpriteLoaded(item, cursorPos[menuDepth + 1]);
                }
                if (flagArray[cursorPos[menuDepth]] == 2) {
                    raceSelection[0] = (byte) cursorPos[menuDepth];
                }
            }

            // Back saves the frame drawn this call as the variant of the entry recorded in
            // raceSelection[0], then leaves.
            if (keyStates[19] < 0) {
                chosenOptions[raceSelection[0]][0] = (byte) shownVariant;
                sprites[spriteIndex].setCurrentLayer(shownVariant);
                goBack();
            }

            if (keyStates[1] < 0) {
                // Key 1 only acts on state-2 entries. It stores the current variant and switches
                // to child 0.
                if (flagArray[cursorPos[menuDepth]] == 2) {
                    if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                        SoundPlayer.playSound(8, 0, 1);
                    }
                    chosenOptions[item][0] = (byte) cursorPos[menuDepth + 1];
                    enterChild(0);
                }
            }
        }
    }

    /*
     * Drives three menu screens of a game canvas and formats times and money for display. Each screen
     * method is called once per frame. It redraws only when a first-run flag or the changed flag of
     * its slot asks for it, then reads keyStates (a negative entry means the key is pressed) and the
     * pointer fields, and leaves through enterState, enterChild or goBack. All state is static and
     * shared between screens. cursorPos and dirtyFlags are indexed by menuDepth, so a screen keeps its
     * cursor while another screen is shown. updateMainMenu also animates the main menu, eases its scroll
     * offsets back to zero and runs a hidden cheat toggle that rewrites the unlock tables.
     */

    /**
     * Detail screen for the entry under the cursor. On first run the cursor comes from iconMap,
     * using the two previous slots' cursors as row and column, so menuDepth must be at least 2.
     */
    private static void drawRivalProfile() {
        int cur;
        if (firstFrame) {
            // E.g. with slot cursors 1 and 3 before it, the active cursor becomes
            // iconMap[1][3].
            cursorPos[menuDepth] = iconMap[cursorPos[menuDepth - 2]][cursorPos[menuDepth - 1]];
        }
        applyTouchSelection(menuDepth);
        if (firstFrame || dirtyFlags[menuDepth]) {
            // Any exception from drawMenuFrame is dropped so that the icon and texts below are still
            // drawn this frame.
            try {
                drawMenuFrame(SoundPlayer.entryText(552), SoundPlayer.entryText(2), null, true);
            } catch (Exception e) {
            }
            uiSprites[0].setCurrentLayer(1);
            sprites[43].drawSequence(graphics, iconIndex[cursorPos[menuDepth]], 167, 38, 0);
            uiSprites[0].setCurrentLayer(0);
            // Both texts are picked by offset from the cursor, so the string tables must hold one
            // entry per cursor value starting at 325 and 553.
            drawText(wrapText(SoundPlayer.entryText(325 + cursorPos[menuDepth]), 0, 400), 0, 200, 160, 3);
            drawTextLines(wrapText(SoundPlayer.entryText(553 + cursorPos[menuDepth]), 0, 400), 0, 200, 194, 3);
            setClipArea(0, 0, 400, 240);
            dirtyFlags[menuDepth] = false;
        }
        cur = cursorPos[menuDepth];
        // On screen 62 the arrows mark where the cursor can still go: at 0 only the right arrow at
        // x 370, at 5 only the left at x 30, otherwise both.
        if (state == 62) {
            if (cur == 0) {
                drawArrowButton(true, 370, 98);
            } else if (cur == 5) {
                drawArrowButton(false, 30, 98);
            } else {
                drawArrowButton(false, 30, 98);
                drawArrowButton(true, 370, 98);
            }
        }
        drawInfoIcons(leftSoftLabel, rightSoftLabel);
        // A true result from processKey stores the cursor in lastSelection, which other screens
        // can read.
        if (processKey(menuDepth, 6, 13, 14, false)) {
            lastSelection = cursorPos[menuDepth];
        }
        if (keyStates[19] < 0) {
            goBack();
        }
        
    }
  
    /**
     * World selection screen. It only runs while tutorialAsked is set; otherwise it switches to
     * state 61 at once and skips all drawing.
     */
    private static void updateWorldSelect() {
        int worldCursor = 0;
        if (tutorialAsked) {
            cameFromMainMenu = false;
            buildOptionLabels();
            // On first entry the cursor is restored from raceSelection[1], the last committed choice,
            // and a redraw is forced.
            if (firstFrame) {
                dirtyFlags[menuDepth] = true;
                worldCursor = raceSelection[1];
                cursorPos[menuDepth] = worldCursor;
            }
            // The third dialog argument is null for a locked item (column 0 of availability is
            // zero).
            drawMenuFrame(SoundPlayer.entryText(516 + cursorPos[menuDepth]), SoundPlayer.entryText(2), availability[cursorPos[menuDepth]][0] == 0 ? null : SoundPlayer.entryText(1), true);
            uiSprites[0].setCurrentLayer(0);
            drawText(wrapText(SoundPlayer.entryText(worldInfo[cursorPos[menuDepth]][3]), 0, 400), 0, 200, 125, 3);
            uiSprites[0].setCurrentLayer(0);
        } else {
            enterState(61);
            return;
        }
        // The next slot's flag is cleared on every frame and set again only when a navigation key
        // is down.
        dirtyFlags[menuDepth + 1] = false;
        if (dirtyFlags[menuDepth]) {
            // A changed item restarts its scroll offsets at zero.
            scrollPos = 0;
            scrollPause = 0;
        }
        dirtyFlags[menuDepth] = false;
        sprites[27].drawSequence(graphics, 47, 140, 37, 0);
        worldSprites[mapSpriteIndex(cursorPos[menuDepth])].drawSequence(graphics, 1, 142, 33, 0);
        if (availability[cursorPos[menuDepth]][0] != 0) {
            // Blinks with a 12-frame period: frame 78 for counter values 0..5, frame 54 for 6..11.
            if (frameCounter % 12 < 6) {
                sprites[27].drawSequence(graphics, 78, 200, 30, 0);
            } else {
                sprites[27].drawSequence(graphics, 54, 200, 30, 0);
            }
        }
        if (availability[cursorPos[menuDepth]][0] == 0) {
            uiSprites[1].setCurrentLayer(0);
            drawEntryText(201, 0, 200, 52, 3);
            uiSprites[0].setCurrentLayer(0);
            uiSprites[0].setCurrentLayer(0);
        }
        worldCursor = cursorPos[menuDepth];
        // The cursor runs 0..6 here: at 0 only the right arrow is shown, at 6 only the left.
        if (worldCursor == 0) {
            drawArrowButton(true, 370, 98);
        } else if (worldCursor == 6) {
            drawArrowButton(false, 30, 98);
        } else {
            drawArrowButton(false, 30, 98);
            drawArrowButton(true, 370, 98);
        }
        uiSprites[0].setCurrentLayer(0);
        drawUtf8TextLines(wrapUtf8Text(SoundPlayer.textBytes(355 + cursorPos[menuDepth]), 0, 375), 0, 200, 97, 3);
        // Set on every frame this screen draws; hasPendingUnlock starts false and turns true only
        // on a path that leaves the screen.
        screenDrawn = true;
        hasPendingUnlock = false;
        if (availability[cursorPos[menuDepth]][0] != 0) {
            drawScrollingText(SoundPlayer.entryText(545 + cursorPos[menuDepth]), 0, 138, 85, 420);
        }
        if (availability[cursorPos[menuDepth]][0] != 0) {
            // Registers the select button with its box at x 75 width 240 and y 30 height 50, which
            // is the same area the pointer test below checks (75..315, 30..80).
            addButton(2, 15, 0, 75, 30, 240, 50, -1, 6, 10, 0, 10, 10);
            if (pointerX >= 75 && pointerY >= 30 && pointerX <= 315 && pointerY <= 80) {
                if (pointerDown) {
                    // Pressing inside the box already commits the item to raceSelection[1]; the fire
                    // release then opens child 0.
                    raceSelection[1] = (byte) cursorPos[menuDepth];
                }
                if (firePressed) {
                    enterChild(0);
                    hasPendingUnlock = true;
                }
            }
        }
        // A key selection only counts for unlocked items; a locked item keeps raceSelection[1]
        // unchanged.
        if (processKey(menuDepth, worldInfo.length, 13, 14, false) && availability[cursorPos[menuDepth]][0] != 0) {
            raceSelection[1] = (byte) cursorPos[menuDepth];
            enterChild(0);
            hasPendingUnlock = true;
        }
        // Keys 13, 5, 14 and 7 are the navigation keys; a move flags the next slot for redraw and
        // asks the VM to collect freed display objects.
        if (keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
            dirtyFlags[menuDepth + 1] = true;
            System.gc();
        }
        if (keyStates[19] < 0) {
            goBack();
            hasPendingUnlock = true;
        }
    }

    /**
     * Main menu frame. It resets the per-frame flags, handles the cheat keys, picks the item list
     * for the mode, eases the slide offsets, redraws when menuChanged is set, and then turns keys into
     * menu moves, yes/no focus or state changes.
     */
    private static void updateMainMenu() {
        int row;
        dirtyFlag = false;
        cameFromMainMenu = true;
        challengeMode = false;

        tutorialMode = false;
        if (!hasPlayed) {
            scriptAlt = true;
        }
        applyTouchSelection(0);
        // The hidden cheat taps and the cheat check run only while SoundPlayer.cheatsAllowed (always true) is set.
        if (SoundPlayer.cheatsAllowed) {

            addButton(2, 12, 0, 0, 0, 40, 40, -1, 42, 0, 0, 0, 0);

            addButton(2, 13, 0, 180, 0, 40, 40, -1, 51, 0, 0, 0, 0);

            addButton(2, 14, 0, 360, 0, 40, 40, -1, 49, 0, 0, 0, 0);
            // holding key 16 for five updates toggles the cheat mode; any other key resets the count
            if (keyStates[16] >= 0) {
                boolean anyKey = false;
                // Index 0 is not checked, so key 0 never resets the counter.
                for (int i = 1; i < 20; i++) {
                    if (keyStates[i] < 0) {
                        anyKey = true;
                        break;
                    }
                }
                if (anyKey) {
                    cheatKeyCount = 0;
                }
            } else {
                cheatKeyCount++;
            }
            if (cheatKeyCount == 5) {
                cheatKeyCount = 0;
                cheatEnabled = !cheatEnabled;
                SoundPlayer.cheatText = cheatEnabled ? "CHEAT ACTIVE" : "";
            }
            // With the cheat on, key 4 sets coins to 99999999 and marks every locked flag as 2
            // across flagArray, availability and achievedFlags.
            if (cheatEnabled) {
                if (keyStates[2] < 0) {
                    cheatTrack++;
                    cheatTrack %= 10;
                    SoundPlayer.cheatText = "CHEAT TRACK";
                }
                if (keyStates[4] < 0) {
                    coins = 99999999;
                    stateInit = true;
                    // The first entry and the last two of flagArray are left unchanged.
                    for (int j = 1; j < flagArray.length - 2; j++) {
                        if (flagArray[j] == 0) {
                            flagArray[j] = 2;
                        }
                    }
                    for (row = 0; row < availability.length; row++) {
                        for (int eventCol = 0; eventCol < availability[row].length; eventCol++) {
                            // Every cell outside the last column is set to 2 whatever its value.
                            // In the last column only zero cells of rows other than the last are
                            // set.
                            if ((availability[row][eventCol] == 0 && row != availability.length - 1) || eventCol != availability[row].length - 1) {
                                availability[row][eventCol] = 2;
                            }
                        }
                    }
                    for (row = 0; row < carModelCount; row++) {
                        for (int partCategory = 0; partCategory < achievedFlags[row].length; partCategory++) {
                            // Index 0 of each achievedFlags list is skipped.
                            for (int partOption = 1; partOption < achievedFlags[row][partCategory].length; partOption++) {
                                if (achievedFlags[row][partCategory][partOption] == 0) {
                                    achievedFlags[row][partCategory][partOption] = 2;
                                }
                            }
                        }
                    }
                    SoundPlayer.cheatText = "UNLOCK ALL";
                }
            }
        }
        // While an action is pending, the background and a preview are drawn. raceSelection[0]
        // selects the carInfo row whose column 2 gives the sprite, and chosenOptions gives
        // that sprite's colour layer.
        if (pendingAction != 0) {
         
            backgroundSprite.buildLayer(0, 0, -1, -1);
            backgroundSprite.releaseData();
            titleSprite.buildLayer(0, 0, -1, -1);
            backgroundSprite.drawSequence(graphics, 1, 120, 120, 0);
            byte previewCar = raceSelection[0];
            int spriteNo = carInfo[previewCar][2];
            sprites[spriteNo].setCurrentLayer(chosenOptions[previewCar][0]);
            sprites[spriteNo].drawSequence(graphics, 0, 320, 202, 0);
        }
        if (!hasPlayed) {
            menuLabelIds = defaultItems;
        } else {
            menuLabelIds = altItems;
        }
        // First run resets the window to the top with up to six items, clears selections and
        // forces a full redraw.
        if (firstFrame) {
            quickRace = false;
            scrollOffset = 0;
            if (menuLabelIds.length > 6) {
                visibleItemCount = 6;
            } else {
                visibleItemCount = menuLabelIds.length;
            }
            clearSelections(0);
            subStep = 0;
            setClipArea(0, 0, 400, 240);
            drawMenuBackground(true);
            uiSprites[1].setCurrentLayer(0);
            dirtyFlags[menuDepth] = false;
            menuChanged = true;
            setClipArea(0, 0, 400, 240);
        } else if (inMenu) {
            setClipArea(0, 0, 400, 240);
        } else {
            setClipArea(33, 55, 168, 135);
        }
        if (scrollX0 > 0) {
            scrollX0 -= 15;
            if (scrollX0 < 0) {
                scrollX0 = 0;
                menuChanged = true;
            }
            menuChanged = true;
        } else if (scrollX0 < 0) {
            scrollX0 += 15;
            if (scrollX0 > 0) {
                scrollX0 = 0;
                menuChanged = true;
            }
            menuChanged = true;
        }
        if (slideY > 0) {
            slideY -= 7;
            if (slideY < 0) {
                slideY = 0;
                menuChanged = true;
            }
            menuChanged = true;
        } else if (slideY < 0) {
            slideY += 7;
            if (slideY > 0) {
                slideY = 0;
                menuChanged = true;
            }
            menuChanged = true;
        }
        if (menuChanged) {
            // Start position of the item row: e.g. with no slide the first item is drawn at (47,
            // 117), the next at (99, 104).
            int x = 47 + scrollX0;
            int y = 102 - slideY;
            addParentButton(2, 1, 0, -1, 53, 0);
            if (!screenDrawn || pendingAction == 2) {
                for (int item = 1; item < 7; item++) {
                    addChildItem(2, buttonFrame, x, y + 15, 50, 50, 0, 0, 0);
                    sprites[27].drawSequence(graphics, item + 67, x, y + 15, 0);
                    // Each step moves 52 right and 13 up, so the row climbs diagonally across the
                    // screen.
                    x += 50 + 2;
                    y -= 13;
                    if (cursorPos[menuDepth] == item - 1 && MenuButton.selectedIndex != -1) {
                        // x and y have already advanced, so the highlight is drawn back at x - 52
                        // and y + 13 over the item just placed.
                        sprites[27].drawSequence(graphics, 75, x - 52, y + 13 + 15, 0);
                    }
                }
                // Once the row has been drawn it is not drawn again until screenDrawn is cleared
                // or pendingAction is 2.
                screenDrawn = true;
            }
            // The button is only added when the row has stopped sliding and neither yes nor no is
            // focused.
            if (scrollX0 == 0 && !yesSelected && !noSelected) {
                addButton(2, 16, 0, 110 + 268, 80 + 25 + 118, 100, 60, 3, 7, 10, 0, 10, 10);
            }
            drawSpriteAlt(sprites[45], 14, 110 + 272, 80 + 25 + 118, 0, pressedButton == 3);
            // Each visible item takes frame 2 of uiSprites[1] when it is 134, 135 or 335, and
            // frame 0 otherwise.
            for (int listPos = scrollOffset; listPos < scrollOffset + visibleItemCount; listPos++) {
                uiSprites[1].setCurrentLayer(0);
                if (menuLabelIds[listPos] == 134 || menuLabelIds[listPos] == 135 || menuLabelIds[listPos] == 335) {
                    uiSprites[1].setCurrentLayer(2);
                }
                if (pointerX2 >= 125 && pointerY2 >= 216 && pointerX2 <= 240 && pointerY2 <= 240) {
                    // A fire release inside x 125..240, y 216..240 on a confirm dialog enters
                    // state 4.
                    if (firePressed && Dialog.isConfirm()) {
                        uiSprites[0].setCurrentLayer(0);
                        enterState(4);
                    }
                } else if (pointerX >= 125 && pointerY >= 216 && pointerX <= 240 && pointerY <= 240) {
                    uiSprites[0].setCurrentLayer(0);
                } else if (pointerX2 >= 125 && pointerY2 >= 216 && pointerX2 <= 240 && pointerY2 <= 240) {
                    if (firePressed && Dialog.isCancel()) {
                        enterState(10);
                    }
                } else {
                    uiSprites[0].setCurrentLayer(1);
                }
            }
            if (MenuButton.selectedIndex != -1) {
                // The selected item's icon is drawn 165 below the row's final y, so it follows the
                // vertical slide.
                drawDefaultEntryText(menuLabelIds[cursorPos[0]], 1, 15, y + 165, 4, false);
            }
            // Scroll arrows only appear when the list is longer than the window: no up arrow at
            // cursor 0 and no down arrow at cursor 5.
            if (visibleItemCount < menuLabelIds.length) {
                if (cursorPos[menuDepth] != 0) {
                    sprites[41].drawSequence(graphics, 14 + 4, 67, (24 + 57) + 58, 0);
                }
                if (cursorPos[menuDepth] != 5) {
                    sprites[41].drawSequence(graphics, 17 + 2, 240, 82, 0);
                }
            }
            if (Dialog.isConfirm()) {
                if (yesSelected) {
                    graphics.setColor(16009481);
                }
                if (pointerX >= 0 && pointerY < 216 && pointerX > 160 && pointerY > 240) {
                    uiSprites[0].setCurrentLayer(0);
                }
                
                drawEntryText(134, 0, 128, 216 + 20, 36);
            }
            if (Dialog.isCancel()) {
                if (noSelected) {
                    graphics.setColor(16009481);
                    graphics.fillRect(0, 224, 65, 13);
                }
                // On a cancel dialog a fire release inside x 30..100, y 220..240 enters state 10.
                if (pointerY2 >= 220 && pointerY2 <= 240 && pointerX2 >= 30 && pointerX2 <= 100) {
                    uiSprites[0].setCurrentLayer(0);
                    if (firePressed) {
                        enterState(10);
                    }
                } else {
                    uiSprites[0].setCurrentLayer(1);
                }
                
                drawEntryText(335, 0, 30, 235, 36);
            }
        }
        // Menu entry by key only works while neither yes nor no is focused.
        if (!yesSelected && !noSelected && processKey(0, menuLabelIds.length, 13, 14, true)) {
            enterChild(cursorPos[0]);
        }
        // Keys 6, 15 and 18 commit the focused answer: yes goes to state 4, no to state 10.
        if (yesSelected && (keyStates[6] < 0 || keyStates[15] < 0 || keyStates[18] < 0)) {
            enterState(4);
        }
        if (noSelected && (keyStates[6] < 0 || keyStates[15] < 0 || keyStates[18] < 0)) {
            enterState(10);
        }
        if (keyStates[18] < 0) {
            enterState(21);
        } else if (keyStates[19] < 0) {
            enterState(20);
        }
        // Up move: resets both slides, pulls the window up when the cursor is above it, and sends
        // the cursor from the last index back to 0.
        if ((keyStates[13] < 0 || keyStates[5] < 0) && !yesSelected && !noSelected) {
            scrollX0 = 0;
            slideY = 0;
            if (cursorPos[0] < scrollOffset && scrollOffset > 0) {
                scrollOffset--;
            }
            if (cursorPos[0] == menuLabelIds.length - 1) {
                cursorPos[0] = 0;
            }
            menuChanged = true;
        } else {
            if ((keyStates[14] < 0 || keyStates[7] < 0) && !yesSelected && !noSelected) {
                scrollX0 = 0;
                slideY = 0;
                // Down move: pushes the window down when the cursor is below it, as long as items
                // remain, and sends the cursor from 0 to the last index.
                if (cursorPos[0] >= scrollOffset + visibleItemCount && scrollOffset + visibleItemCount < menuLabelIds.length) {
                    scrollOffset++;
                }
                if (cursorPos[0] == 0) {
                    cursorPos[0] = menuLabelIds.length - 1;
                }
                menuChanged = true;
                return;
            }
            if (keyStates[19] < 0) {
                enterChild(6);
                return;
            }
            // With none of keys 11, 3, 12 or 9 down there is nothing more to do this frame.
            if (keyStates[11] >= 0 && keyStates[3] >= 0) {
                if (keyStates[12] >= 0 && keyStates[9] >= 0) {
                    return;
                }
                if (Dialog.isCancel()) {
                    // Keys 12 or 9 step choiceIndex up, capped at 2: 0 becomes 1, 1 becomes 2, and
                    // 2 stays 2.
                    choiceIndex = (byte) (choiceIndex > 1 ? 2 : choiceIndex + 1);
                    if (Dialog.isCancel() && choiceIndex == 1) {
                        noSelected = true;
                        menuChanged = true;
                    }
                    if (Dialog.isConfirm() && choiceIndex == 2) {
                        yesSelected = true;
                        menuChanged = true;
                        noSelected = false;
                        return;
                    }
                } else if (Dialog.isConfirm()) {
                    yesSelected = true;
                    menuChanged = true;
                }
            } else if (Dialog.isCancel()) {
                // Keys 11 or 3 step choiceIndex down, floored at 0; reaching 0 clears both yes and
                // no focus.
                choiceIndex = (byte) (choiceIndex < 1 ? 0 : choiceIndex - 1);
                if (choiceIndex == 0) {
                    noSelected = false;
                    yesSelected = false;
                    menuChanged = true;
                }
                if (Dialog.isCancel() && choiceIndex == 1) {
                    noSelected = true;
                    menuChanged = true;
                    yesSelected = false;
                }
                if (Dialog.isConfirm() && choiceIndex == 2) {
                    yesSelected = false;
                    menuChanged = true;
                    return;
                }
            } else if (Dialog.isConfirm()) {
                yesSelected = false;
                menuChanged = true;
            }
        }
    }

    // format bits: 1 minutes, 2 seconds, 4 milliseconds, 8 hundredths, 16 tenths
    private static String formatTime(long time, int format) {
        // Worked example for time 83456: mins 1, secs 23, totalSecs 83, msPart 456, v 45, tenths 4,
        // totalHundredths 8345, millis 834.
        int mins = (int) (time / 60000);
        int secs = (int) ((time % 60000) / 1000);
        int totalSecs = (int) (time / 1000);
        // The cast applies to time before the division, unlike totalSecs above.
        int totalHundredths = (int) time / 10;
        int totalTenths = (int) time / 100;
        int msPart = (int) (time % 1000);
        int hundredths = msPart / 10;
        int tenths = msPart / 100;
        String result = "";
        // Format 0 prints the raw millisecond count, e.g. "83456".
        if (format == 0) {
            result = new StringBuffer().append(result).append(time).toString();
        } else {
            if ((format & 0x1) != 0) {
                // Minutes are padded to two digits: format 7 (1|2|4) gives "01", then "01:23",
                // then "01:23.456".
                result = new StringBuffer().append(result).append(mins < 10 ? "0" : "").append(mins).toString();
            }
            if ((format & 0x2) != 0) {
                if ((format & 0x1) != 0) {
                    result = new StringBuffer().append(result).append(":").append(secs < 10 ? "0" : "").append(secs).toString();
                } else {
                    // Without the minutes bit the result is replaced by whole seconds, e.g. format
                    // 10 (2|8) gives "83" and then "83.45".
                    result = new StringBuffer().append("").append(totalSecs).toString();
                }
            }
            // Only one fraction bit is used, in the priority 4, then 8, then 16. Without the
            // seconds bit the result is replaced by the total in that unit, e.g. format 8 alone
            // gives "8345".
            if ((format & 0x4) != 0) {
                if ((format & 0x2) != 0) {
                    result = new StringBuffer().append(result).append(".").append(msPart < 10 ? "00" : (msPart < 100) ? "0" : "").append(msPart).toString();
                } else {
                    result = new StringBuffer().append("").append(time).toString();
                }
            } else if ((format & 0x8) != 0) {
                if ((format & 0x2) != 0) {
                    result = new StringBuffer().append(result).append(".").append(hundredths < 10 ? "0" : "").append(hundredths).toString();
                } else {
                    result = new StringBuffer().append("").append(totalHundredths).toString();
                }
            } else if ((format & 0x10) != 0) {
                if ((format & 0x2) != 0) {
                    result = new StringBuffer().append(result).append(".").append(tenths).toString();
                } else {
                    result = new StringBuffer().append("").append(totalTenths).toString();
                }
            }
        }
        return result;
    }

    // money text with a sign and thousands separators, e.g. "$ 1,234"
    private static String formatNumber(final int n) {
        // The sign text goes after the dollar sign, e.g. -1234 gives "$ -1,234" and 0 gives "$ 0".
        final String prefix = n < 0 ? " -" : " ";
        // Math.abs leaves Integer.MIN_VALUE negative, so for that input the loop is skipped and
        // the number is printed with its own minus sign.
        int absValue = Math.abs(n);
        String groupedDigits = "";
        int upperPart = absValue;
        int counter = 0;
        // Digits are taken from the right. Before every third digit after the lowest one, a comma
        // is put in front of the digits built so far: 1234567 builds "7", "67", "567", then
        // "4,567", up to "234,567".
        while (upperPart >= 10) {
            int digit = upperPart % 10;
            groupedDigits = new StringBuffer().append(digit).append((counter % 3 == 0 && upperPart != absValue) ? "," : "").append(groupedDigits).toString();
            upperPart /= 10;
            counter++;
        }
        // The last, highest digit gets the same comma test, so 1234 ends as "$ 1,234" while a
        // single digit such as 5 stays "$ 5".
        return new StringBuffer().append("$").append(prefix).append(upperPart).append((counter % 3 == 0 && upperPart != absValue) ? "," : "").append(groupedDigits).toString();
    }

    /*
     * Runs the game's screen state machine: updateScreen is called once per frame and, according to
     * the static state value, runs the boot, loading, splash, dialog, menu, race, crash, countdown,
     * tutorial and exit screens. Nearly all data passes through static fields. state, subStep and
     * stateInit record where the machine is, keyStates and keysHeld carry input, and frameStep carries
     * the fixed-point time step that every timer uses. counters, goals, objectives, records and medals
     * carry race progress. Screens change through enterState, requestState, reenterPending and forceState,
     * and many wait for sound channel 0 to fall silent before they switch. Resources are read through SoundPlayer from
     * numbered packs that are opened and closed around each load.
     */

    // Runs one frame of the current screen state.
    private void updateScreen() {
        // Any Throwable raised in the frame is rethrown unchecked at the end, so pack loading,
        // image creation and Thread.sleep need no checked-exception handling here.
        try {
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
                SoundPlayer.stopPlayer(0);
                SoundPlayer.releasePlayer(0);
                if (state != 60 && !raceWon) {
                    if (sfxEnabled) {
                        SoundPlayer.stopPlayer(0);
                        SoundPlayer.playSound(8, 0, 1);
                    }
                    resumeState = state;
                    enterState(49);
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
                        if (SoundPlayer.playerCurrentTrack[0] < 8) {
                            SoundPlayer.stopAll();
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
                        if (!SoundPlayer.isPlaying(0)) {
                            subStep++;
                        }
                        break;
                    }
                    // No case handles -1, so from here on updateScreen only counts ticks.
                    enterState(-1);
                    break;
                // Boot. The first frame only clears the screen. On the frame with subStep 1,
                // resources are initialised, the splash image, logo and loading sprite are read
                // from pack /4, and the loader (state 2) takes over.
                case 1:
                    graphics.setColor(0);
                    SpriteSheet.fillRect(graphics, 0, 0, 400, 240);
                    if (subStep == 1) {
                        initResources();
                        SoundPlayer.open("/4");
                        splashImage = SoundPlayer.loadImage(0);
                        logoImage = SoundPlayer.loadImage(1);
                        backgroundSprite = new SpriteSheet();
                        backgroundSprite = createSprite(23, false, 0, -1);
                        SoundPlayer.closePack();
                        splashTime = 0;
                        enterState(2);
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
                                SoundPlayer.open("/1");
                                break;
                            }
                        case 3:
                            SoundPlayer.loadTextEntries(0, -1);
                            break;
                        case 4:
                            initCharMap();
                            SoundPlayer.closePack();
                            break;
                        case 5:
                            {
                                SoundPlayer.open("/3");
                                break;
                            }
                        case 6:
                            SoundPlayer.loadCosineTable(2);
                            // The language comes from text entry 1 that loadTextEntries read from "/1" in case 3, so this
                            // must follow that step.
                            languageIndex = languageIndex(SoundPlayer.entryText(1));
                            SoundPlayer.closePack();
                            break;
                        case 8:
                            {
                                SoundPlayer.open("/5");
                                break;
                            }
                        case 9:
                            loadFont(0, 0);
                            // The UI layer and the menu background are drawn into their caches and
                            // their source data is then cleared, so only the cached form is kept.
                            uiSprites[0].buildLayer(0, 0, -1, -1);
                            uiSprites[0].releaseData();
                            break;
                        case 12:
                            (menuBackground = createSprite(44, false, 0, -1)).buildLayer(0, 0, -1, -1);
                            menuBackground.releaseData();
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
                        setClipArea(0, 0, 400, 240);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 400);
                        if (splashTime > 36864) {
                            graphics.setColor(0);
                            drawUtf8TextLines(wrapUtf8Text(SoundPlayer.textBytes(5), 0, 390), 0, 200, 105, 3);
                        } else if (splashTime > 24576) {
                            graphics.setColor(0);
                            // Strings 2, 3 and 4 are joined and wrapped to 390 pixels before
                            // drawing.
                            drawTextLines(wrapText(new StringBuffer().append(SoundPlayer.entryText(2)).append(SoundPlayer.entryText(3)).append(SoundPlayer.entryText(4)).toString(),
                                    0, 390), 0, 200, 105, 3);
                        } else if (splashTime > 12288) {
                            SpriteSheet.drawImage(graphics, logoImage, 400 - logoImage.getWidth() >> 1, 240 - logoImage.getHeight() >> 1, 20, 1);
                        } else {
                            SpriteSheet.drawImage(graphics, splashImage, 400 - splashImage.getWidth() >> 1, 240 - splashImage.getHeight() >> 1, 20, 1);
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
                        textData = SoundPlayer.textBytes(0 + textBank);
                        requestState(14, 17);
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
                        String name = SoundPlayer.entryText(136);
                        // Game resources are released before the dialog opens and are not reloaded
                        // here. The loading screen reached through requestState restores what the
                        // next screen needs.
                        releaseMenuResources();
                        int target = 0;
                        if (state == 4) {
                            Dialog.open(name, 0);
                            target = 6;
                        } else if (state == 10) {
                            Dialog.openDefault();
                            target = 11;
                        }
                        enterState(target);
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
                        if (Dialog.handleKey(key)) {
                            dialogKeyMap = null;
                            requestState(14, 18);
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
                        byte carIndex = raceSelection[0];
                        int spriteIndex = carInfo[carIndex][2];
                        if (previousState == 47 && (sprites[spriteIndex] == null || sprites[27] == null)) {
                            try {
                                SoundPlayer.open("/5");
                                setSprite(27, false);
                                setSprite(spriteIndex, false);
                                SoundPlayer.closePack();
                            } catch (Exception e) {}
                        }
                        // The title is redrawn after an interruption or a requested redraw,
                        // because anything drawn over it would otherwise stay.
                        if (interrupted || stateInit) {
                            drawLoadingScreen();
                        }
                        if (subStep == 0) {
                            drawLoadingScreen();
                            subStep = 2;
                            break;
                        }
                        // subStep 2 shows the bar and waits on loadMenuStep. Music restarts only
                        // for targets 18 and 17 (never 37), and the select sound is armed for
                        // every target except 16.
                        if (subStep == 2) {
                            drawProgressBar(200, 195, loadProgress, 39);
                            if (loadMenuStep()) {
                                if (nextState != 37 && (nextState == 18 || nextState == 17) && musicEnabled) {
                                    SoundPlayer.playSound(0, 0, 1);
                                }
                                if (nextState != 16) {
                                    playSelectSound = true;
                                }
                                clearKeyStates();
                                reenterPending();
                            }
                        }
                        break;
                    }
                // Unloading screen. It first waits until channel 0 is silent, stopping it if sound
                // 0 is current, then releases resources and moves on to the recorded next state.
                case 15:
                    if (subStep == 1) {
                        releaseMenuResources();
                        reenterPending();
                        break;
                    }
                    if (SoundPlayer.playerCurrentTrack[0] == 0 && SoundPlayer.isPlaying(0)) {
                        SoundPlayer.stopPlayer(0);
                    }
                    if (!SoundPlayer.isPlaying(0)) {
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
                        applyTouchSelection(0);
                        graphics.setClip(0, 0, 400, 240);
                        drawMenuBackground(false);
                        uiSprites[1].setCurrentLayer(0);
                        drawUtf8TextLines(wrapUtf8Text(SoundPlayer.textBytes(13), 1, 400), 1, 200, 75, 3);
                        addParentButton(1, 1, 0, 7, 53, 10);
                        for (int row = 0; row < 2; row++) {
                            addChildItem(1, buttonFrame, 200, 157 + row * -30, 184, 32, 40, 0, 0);
                            drawSprite(sprites[46], 8, 200, 157 + row * -30, 0, row == cursorPos[0]);
                        }
                        for (int row = 0; row < 2; row++) {
                            int y = 157 + row * -30;
                            uiSprites[1].setCurrentLayer(0);
                            drawDefaultEntryText(row + 14, 1, 200, y, 3, false);
                        }
                        // Choosing row 1 turns both sound effects and music on, and row 0 turns
                        // both off. The choice is then applied and the press-start screen follows.
                        if (processKey(0, 2, 11, 12, true)) {
                            sfxEnabled = cursorPos[0] == 1;
                            musicEnabled = cursorPos[0] == 1;
                            settingsChosen = true;
                            applyVolume();
                            if (musicEnabled) {
                                SoundPlayer.playSound(0, 0, 1);
                            }
                            playSelectSound = true;
                            enterState(17);
                            // The confirm sound plays only when the choice came from key 15, 18 or
                            // 6, row 1 was chosen, channel 0 is quiet and effects are on.
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0 || cursorPos[0] != 1 || SoundPlayer.isPlaying(0) || !sfxEnabled) {
                                break;
                            }
                            SoundPlayer.playSound(8, 0, 1);
                        }
                        break;
                    }
                // Press-start screen. Text 514 and the hint are drawn while the low nine bits of
                // elapsedTime are below 460, which is 460 of every 512 units, so the text blinks.
                case 17:
                    if (stateInit) {
                        stateInit = false;
                    }
                    setClipArea(0, 0, 400, 240);
                    drawMenuBackground(true);
                    if ((elapsedTime & 0x1ffL) < 460L) {
                        backgroundSprite = new SpriteSheet();
                        SoundPlayer.open("/4");
                        backgroundSprite = createSprite(23, false, 0, -1);
                        SoundPlayer.closePack();
                        System.gc();
                        uiSprites[0].setCurrentLayer(0);
                        drawUtf8TextLines(wrapUtf8Text(SoundPlayer.textBytes(514), 0, 390), 0, 200, 120, 33);
                        addTapAnywhereButton();
                    }
                    // Key 6 or 15 moves to the main menu, with a confirm sound when channel 0 is
                    // free and effects are on.
                    if (keyStates[6] >= 0 && keyStates[15] >= 0) {
                        break;
                    }
                    if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                        SoundPlayer.playSound(8, 0, 1);
                    }
                    enterState(18);
                    break;
                case 18:
                    updateMainMenu();
                    break;
                case 19:
                    // Once the menu reports a choice, answerExitPrompt acts on the row in
                    // cursorPos[1].
                    if (showSelectionMenu(1)) {
                        answerExitPrompt(cursorPos[1]);
                    }
                    break;
                case 20:
                    {
                        // Options menu
                        uiSprites[0].setCurrentLayer(0);
                        applyTouchSelection(1);
                        // On entry the list has one row per optionLabels entry, minus the last one
                        // until a race has been played (hasPlayed). The static frame and heading
                        // are drawn once here, while the rows are drawn on every frame.
                        if (firstFrame) {
                            cursorPos[1] = 0;
                            itemCount = (byte) optionLabels.length;
                            if (!hasPlayed) {
                                itemCount--;
                            }
                            setClipArea(0, 0, 400, 240);
                            drawMenuBackground(false);
                            sprites[27].drawSequence(graphics, 53, 0, 0, 0);
                            uiSprites[1].setCurrentLayer(1);
                            drawEntryText(126, 1, 7, 10, 6);
                            drawListFrame(0, 33, 400, 187, 0);
                            stateInit = false;
                            dirtyFlags[1] = true;
                            menuChanged = true;
                        }
                        if (refreshMenu) {
                            setClipArea(0, 0, 400, 240);
                            graphics.setColor(0);
                            uiSprites[2].setCurrentLayer(0);
                            refreshMenu = false;
                        }
                        addParentButton(1, 1, 0, 10, 53, 10);
                        // Rows are 30 pixels apart starting at y 50 (120 - 70). For example, row 3
                        // sits at y 140 and its label at y 144.
                        for (int row = 0; row < itemCount; row++) {
                            addChildItem(1, buttonFrame, 200, 120 + row * 30 - 70, 144, 25, 40, 0, 0);
                            drawSprite(sprites[46], 11, 200, 120 + row * 30 - 70, 0, row == cursorPos[1]);
                            uiSprites[0].setCurrentLayer(0);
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
                                String label = new StringBuffer().append(SoundPlayer.entryText(optionLabels[row])).append(SoundPlayer.entryText(suffix)).toString();
                                drawText(label, 0, 200, 120 + row * 30 - 70 + 4, 3);
                            } else {
                                String label = SoundPlayer.entryText(optionLabels[row]);
                                drawText(label, 0, 200, 120 + row * 30 - 70 + 4, 3);
                            }
                        }
                        drawSoftKeyButtons(SoundPlayer.entryText(2), null);
                        // The result of toggleOption for the highlighted row goes into both
                        // menuChanged and dirtyFlags[1]. The check below turns it into a repaint
                        // on the next frame.
                        menuChanged = dirtyFlags[1] = toggleOption(cursorPos[1]);
                        // Confirming row 3 opens help (21), row 4 opens credits (22) and row 5
                        // opens the reset prompt (36). This switch does nothing for rows 0 to 2.
                        if (processKey(1, itemCount, 11, 12, true)) {
                            if (cursorPos[1] == 5) {
                                enterState(36);
                            }
                            switch (cursorPos[1]) {
                                case 3:
                                    enterState(21);
                                    break;
                                case 4:
                                    enterState(22);
                                    break;
                                case 5:
                                    enterState(36);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (dirtyFlags[1]) {
                            refreshMenu = true;
                        }
                        // The back key returns to the main menu and restarts the music if it is on
                        // but silent.
                        if (keyStates[19] < 0) {
                            if (musicEnabled && !SoundPlayer.isPlaying(0)) {
                                SoundPlayer.playSound(0, 0, 1);
                            }
                            enterState(18);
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
                            setClipArea(0, 0, 400, 240);
                            helpClosed = false;
                        }
                        // The whole page is drawn only while dirtyFlags[0] is set, for example
                        // after processKey changes the page. Pages past index 6 also draw a
                        // subtitle from the text id one above the page's own id.
                        if (dirtyFlags[0]) {
                            setClipArea(0, 0, 400, 240);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 400, 240);
                            drawMenuFrame(null, SoundPlayer.entryText(2), null, false);
                            drawListFrame(0, 26, 400, 188, 1);
                            uiSprites[1].setCurrentLayer(0);
                            drawEntryText(127, 1, 200, 10, 17);
                            if (cursorPos[0] > 6) {
                                uiSprites[0].setCurrentLayer(0);
                                drawUtf8Text(SoundPlayer.textBytes(helpPageIds[cursorPos[0]] + 1), 0, 200, 45, 17);
                            }
                            uiSprites[0].setCurrentLayer(0);
                            drawUtf8TextLines(wrapUtf8Text(SoundPlayer.textBytes(helpPageIds[cursorPos[0]]), 0, 210), 0, 200, 120, 3);
                            uiSprites[0].setCurrentLayer(0);
                            // One-based page counter. For example, cursor 2 out of 8 pages shows
                            // 3/8.
                            drawText(new StringBuffer().append("").append(cursorPos[0] + 1).append("/").append(helpPageIds.length)
                                    .toString(), 0, 200, 188, 17);
                            dirtyFlags[0] = false;
                        }
                        drawSoftKeyButtons(leftSoftLabel, rightSoftLabel);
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
                            if (sfxEnabled && !SoundPlayer.isPlaying(0)) {
                                SoundPlayer.playSound(9, 0, 1);
                            }
                            enterState(20);
                        }
                        break;
                    }
                case 22:
                    {
                        // Scrolling credits, drawn line by line into an offscreen buffer
                        if (!SoundPlayer.isPlaying(0) && musicEnabled) {
                            SoundPlayer.playSound(0, 0, 1);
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
                            setClipArea(0, 0, 400, 240);
                            graphics.setColor(0);
                            SpriteSheet.fillRect(graphics, 0, 0, 200, 240);
                            SpriteSheet.fillRect(graphics, 200, 0, 200, 80);
                            SpriteSheet.fillRect(graphics, 200, 80, 200, 80);
                            SpriteSheet.fillRect(graphics, 200, 160, 200, 80);
                            uiSprites[1].setCurrentLayer(0);
                            drawEntryText(128, 1, 200, 10, 17);
                            stateInit = false;
                            if (firstFrame) {
                                swapScreenIn();
                                setClipArea(0, 0, 400, 240);
                                graphics.setColor(0);
                                SpriteSheet.fillRect(graphics, 0, 0, 200, 240);
                                SpriteSheet.fillRect(graphics, 200, 0, 200, 80);
                                SpriteSheet.fillRect(graphics, 200, 80, 200, 80);
                                SpriteSheet.fillRect(graphics, 200, 160, 200, 80);
                                swapScreenOut();
                                creditsScroll = -1;
                                creditsLine = 28;
                                creditsPos = 0;
                                creditsText = SoundPlayer.entryText(creditsLine);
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
                                    String line = SoundPlayer.entryText(creditsLine);
                                    if (creditsLine == 29) {
                                        line = new StringBuffer().append(line).append(versionText).toString();
                                    }
                                    creditsText = line;
                                    creditsPos = 0;
                                } else if (creditsLine > 136) {
                                    creditsScroll = -1;
                                    creditsLine = 28;
                                    creditsPos = 0;
                                    creditsText = SoundPlayer.entryText(creditsLine);
                                }
                            }
                            swapScreenIn();
                            // rowY is the row's top in the buffer. The row is cleared before its
                            // text is drawn, so text from the previous pass does not show through.
                            int rowY = row << 4;
                            SpriteSheet.fillRect(graphics, 0, rowY, 400, 16);
                            if (creditsText.length() != 0 && creditsLine <= 121) {
                                int start;
                                // Leading spaces are skipped, and findLineBreak gives the end of
                                // the part that fits in 400 pixels. SpriteSheet.lineStart and
                                // SpriteSheet.lineEnd limit drawText to that slice and are reset to
                                // -1 afterwards.
                                for (start = creditsPos; start < creditsText.length() && creditsText.charAt(start) == ' '; start++) {}
                                creditsPos = findLineBreak(creditsText, 0, start, 400);
                                SpriteSheet.lineStart = start;
                                SpriteSheet.lineEnd = creditsPos;
                                if (creditsLine >= 110 && creditsLine != 120) {
                                    if (creditsPos < creditsText.length()) {
                                        if (creditsText.length() != 0 && creditsText.charAt(start) == '\u00a5') {
                                            uiSprites[0].setCurrentLayer(1);
                                            creditsPalette = 1;
                                            SpriteSheet.lineStart++;
                                        } else if (creditsText.length() != 0 && creditsText.charAt(start) == '\u00a3') {
                                            uiSprites[0].setCurrentLayer(0);
                                            creditsPalette = 0;
                                            SpriteSheet.lineStart++;
                                        } else {
                                            uiSprites[0].setCurrentLayer(creditsPalette);
                                        }
                                    }
                                } else if (creditsText.charAt(0) == '\u00a5') {
                                    uiSprites[0].setCurrentLayer(1);
                                    uiSprites[0].setCurrentLayer(1);
                                    if (SpriteSheet.lineStart == 0) {
                                        SpriteSheet.lineStart++;
                                    }
                                } else {
                                    uiSprites[0].setCurrentLayer(0);
                                }
                                drawText(creditsText, 0, 200, rowY + uiSprites[0].fontMetrics[1], 17);
                                SpriteSheet.lineStart = -1;
                                SpriteSheet.lineEnd = -1;
                                // Moves past the break character so the next row starts after it.
                                creditsPos++;
                            }
                            swapScreenOut();
                        }
                        creditsScroll = scroll + 1;
                        // The 160-pixel window starting at y 37 is filled by two clipped blits.
                        // The first covers the upper part while scroll is under 160 with the
                        // buffer's rows from scroll + 80 to its end, wrapped round from 240 above
                        // the second, which covers the lower min(scroll, 160) pixels ending at
                        // y 197.
                        if (scroll < 160) {
                            setClipArea(0, 37, 400, 160 - scroll);
                            SpriteSheet.drawImage(graphics, bufferImage, 0, 197 - scroll - 240, 0, 0);
                        }
                        int visible = Math.min(scroll, 160);
                        setClipArea(0, 197 - visible, 400, visible);
                        graphics.drawImage(bufferImage, scroll - 197, 0, 0);
                        setClipArea(360, 200, 40, 40);
                        drawSoftKeyButtons(SoundPlayer.entryText(2), null);
                        // Closing the credits frees the version string and the buffer. When
                        // entered from extras (40), it goes to state 9 if Dialog is available or
                        // enabled and to the main menu otherwise. From anywhere else it returns to
                        // options.
                        if (keyStates[19] < 0) {
                            versionText = null;
                            if (sfxEnabled && !SoundPlayer.isPlaying(0)) {
                                SoundPlayer.playSound(9, 0, 1);
                            }
                            bufferImage = null;
                            bufferGraphics = null;
                            resetQueues();
                            if (previousState == 40) {
                                if (!Dialog.isAvailable() && !Dialog.isEnabled()) {
                                    enterState(18);
                                    break;
                                }
                                enterState(9);
                                break;
                            }
                            enterState(20);
                        }
                        break;
                    }
                case 24:
                    drawGarageHub();
                    break;
                case 25:
                    drawStatsScreen();
                    break;
                case 27:
                    updateWorldSelect();
                    break;
                case 28:
                    drawStageList();
                    break;
                case 29:
                    carSelectDirty = false;
                    drawCarSelect();
                    break;
                case 30:
                    drawGarageMenu();
                    break;
                case 31:
                    updateUpgradesMenu();
                    break;
                case 32:
                    drawPartsScreen();
                    break;
                // Reset prompt. Row 1 wipes progress, records and unlocks, saves, reapplies the
                // volume and shows confirmation screen 63. Any other choice returns to options.
                case 36:
                    if (showSelectionMenu(2)) {
                        if (cursorPos[2] == 1) {
                            resetProfile();
                            resetState();
                            saveState();
                            applyVolume();
                            enterState(63);
                            break;
                        }
                        enterState(20);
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
                    // cursors restored from raceSelection[1] and [2], two menu levels open and
                    // cursorMoved set. A first-time player goes to the intro script (43). All
                    // other cases build a quick race.
                    if (hasPlayed && !challengeMode) {
                        cursorPos[0] = 1;
                        cursorPos[1] = raceSelection[1];
                        cursorPos[2] = raceSelection[2];
                        menuHistory[1] = 3;
                        tutorialAsked = true;
                        menuDepth = 2;
                        menuNode = 4;
                        initRaceParams();
                        cursorMoved = true;
                        enterState(28);
                        break;
                    }
                    if (!hasPlayed && !challengeMode) {
                        enterState(43);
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
                        int remaining = SoundPlayer.randomRange(0, itemCount) + 1;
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
                    // Every quick race uses opponentSlots 7 and 3 laps and then passes through
                    // race start (45).
                    opponentSlots = 7;
                    totalLaps = 3;
                    enterState(45);
                    break;
                case 42:
                    // With no unlocked items yet, the mode comes from the lowest set bit of map
                    // parameter 7 for world 0, stage 0 is chosen, and the alternate script set is
                    // armed. forceState(43) switches at once and the method returns, which skips
                    // tickCount and the debug overlay for this frame.
                    if (!hasUnlockedItems()) {
                        gameMode = lowestSetBit(getMapParam(0, 0, 7, false));
                        raceSelection[2] = 0;
                        setCommandSet(0, 0, true);
                        newUnlock = false;
                        currentStage = 0;
                        scriptAlt = true;
                        enterFirstChild(0, false);
                        enterFirstChild(0, true);
                        forceState(43);
                        return;
                    }
                    enterFirstChild(0, false);
                    break;
                case 43:
                    // The script is loaded on entry only when none is under way (checkpointIndex 0).
                    if (stateInit) {
                        if (checkpointIndex == 0) {
                            loadMapScript(currentStage, 0, scriptAlt);
                        }
                        SoundPlayer.isPlaying(0);
                        stateInit = false;
                    }
                    if (hasPlayed) {
                        runScript();
                    }
                    // Each time the current record finishes, sound 8 plays if the back key was
                    // pressed and sound 21 otherwise, and a failure to play is ignored so the
                    // script still advances.
                    if (checkWait()) {
                        try {
                            if (sfxEnabled && !SoundPlayer.isPlaying(0)) {
                                if (keyStates[19] < 0) {
                                    SoundPlayer.playSound(8, 0, 1);
                                } else {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                            }
                        } catch (Exception e) {}
                        // Length-prefixed step. For example, if script[checkpointIndex] is 3, the next
                        // record starts 4 entries later.
                        checkpointIndex += checkpoints[checkpointIndex] + 1;
                    }
                    // When the script ends, or at once for a player who has not played yet, the
                    // screen goes through unloading to race start (45) and loads script part 2.
                    if (isScriptFinished() || !hasPlayed) {
                        tutorialAsked = true;
                        requestState(15, 45);
                        loadMapScript(currentStage, 2, scriptAlt);
                    }
                    // The current map stage is set to 2 on every frame this screen runs.
                    availability[currentStage][lastSelection] = 2;
                    break;
                case 44:
                    if (musicEnabled) {
                        SoundPlayer.playSound(0, 0, 1);
                    }
                    runScript();
                    if (checkWait()) {
                        try {
                            if (sfxEnabled && !SoundPlayer.isPlaying(0)) {
                                if (keyStates[19] < 0) {
                                    SoundPlayer.playSound(8, 0, 1);
                                } else {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                            }
                        } catch (Exception e) {}
                        checkpointIndex += checkpoints[checkpointIndex] + 1;
                    }
                    // When the closing script ends, the stage list opens at depth 2, under the world
                    // select as from 41, with the cursors taken from raceSelection and checkpointIndex
                    // cleared for the next script.
                    if (isScriptFinished()) {
                        menuHistory[1] = 3;
                        menuDepth = 2;
                        menuNode = 4;
                        cursorPos[menuDepth] = raceSelection[2];
                        cursorPos[menuDepth - 1] = raceSelection[1];
                        checkpointIndex = 0;
                        cursorMoved = true;
                        enterState(28);
                    }
                    break;
                case 45:
                    crashCount = 0;
                    hasPlayed = true;
                    if (SoundPlayer.playerCurrentTrack[0] != 0) {
                        SoundPlayer.isPlaying(0);
                    }
                    // Cycles through 0, 1, 2, 0 with each race start.
                    raceSelection[5] = (byte) ((raceSelection[5] + 1) % 3);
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
                    loadEntry = 0;
                    requestState(15, 46);
                    break;
                case 46:
                    // On the first frame of loading, the title is drawn into the offscreen buffer
                    // and further drawing goes to that buffer. The screen Graphics is kept in
                    // screenGraphics.
                    if (subStep == 0) {
                        if (loadEntry == 0) {
                            if (bufferImage == null) {
                                bufferGraphics = (bufferImage = Image.createImage(240, 400)).getGraphics();
                            }
                            screenGraphics = graphics;
                            graphics = bufferGraphics;
                            drawLoadingScreen();
                            graphics.drawImage(bufferImage, 0, 0, 0);
                            subStep++;
                            loadEntry = 0;
                        }
                        break;
                    }
                    graphics.drawImage(bufferImage, 0, 0, 0);
                    drawProgressBar(200, 195, loadProgress, 28);
                    // Once the level is loaded, the loading images are freed, the counters are
                    // zeroed and sprite 45 is read from pack /5 and cached. The tutorial then
                    // starts at 58 with its music, and a normal race at the countdown (56).
                    if (loadRaceStep()) {
                        backgroundSprite = null;
                        bufferImage = null;
                        bufferGraphics = null;
                        for (int index = 0; index < counters.length; index++) {
                            counters[index] = 0;
                        }
                        SoundPlayer.open("/5");
                        setSprite(45, true);
                        SoundPlayer.closePack();
                        sprites[45].buildLayer(0, 0, -1, -1);
                        if (tutorialMode) {
                            if (!SoundPlayer.isPlaying(0) && musicEnabled) {
                                SoundPlayer.playSound(3, 0, 1);
                            }
                            enterState(58);
                            break;
                        }
                        enterState(56);
                    }
                    break;
                case 47:
                    if (SoundPlayer.playerCurrentTrack[0] == 1 || SoundPlayer.playerCurrentTrack[0] == 2) {
                        SoundPlayer.stopPlayer(0);
                    }
                    // The loading sprite is reloaded if race loading released it, because the next
                    // screens draw it.
                    if (backgroundSprite == null) {
                        SoundPlayer.open("/4");
                        backgroundSprite = new SpriteSheet();
                        (backgroundSprite = createSprite(23, false, 0, -1)).buildLayer(0, 0, -1, -1);
                        backgroundSprite.releaseData();
                        SoundPlayer.closePack();
                    }
                    // subStep 1 runs after channel 0 is silent. It updates progress and picks the
                    // next screen: after a finished non-quick race that unlocked something, a
                    // tutorial goes to world select (27) and anything else to the unlock screen
                    // (37). Otherwise the main menu (18) opens with the menu history cleared.
                    if (subStep == 1) {
                        awardRaceResults();
                        if (raceFinished && !quickRace && newUnlock) {
                            if (tutorialMode) {
                                tutorialMode = false;
                                clearSelections(0);
                                menuDepth = 1;
                                menuNode = 3;
                                requestState(14, 27);
                                break;
                            }
                            requestState(14, 37);
                            break;
                        }
                        requestState(14, 18);
                        menuDepth = 0;
                        menuNode = 0;
                        menuHistory[0] = 0;
                        break;
                    }
                    if (!SoundPlayer.isPlaying(0)) {
                        subStep++;
                    }
                    break;
                case 48:
                    {
                        // An interruption during an unwon race goes back to the pause menu instead
                        // of resuming.
                        if (interrupted && !raceWon) {
                            enterState(49);
                            clearKeyStates();
                            break;
                        }
                        // A finishTimer between 0 and 1000 means the result music had only just
                        // started. It is preloaded and restarted, and the race screen resumes only
                        // when playSound reports true or no restart was needed.
                        if (finishTimer > 0L && finishTimer < 1000L) {
                            SoundPlayer.loadClip(raceWon ? 1 : 2);
                        }
                        boolean resume = true;
                        if (!SoundPlayer.isPlaying(0) && finishTimer > 0L && finishTimer < 1000L && musicEnabled) {
                            resume = SoundPlayer.playSound(raceWon ? 1 : 2, 0, 1);
                        }
                        if (resume) {
                            enterState(resumeState);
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
                        applyTouchSelection(1);
                        if (stateInit) {
                            drawRoadScene();
                            drawOverlay();
                            setClipArea(0, 0, 400, 240);
                            cursorPos[1] = 0;
                            dirtyFlags[1] = true;
                            stateInit = false;
                        }
                        setClipArea(0, 0, 400, 240);
                        drawPauseBackground(0, 2, -1);
                        if (cursorPos[0] == 5 || cursorPos[0] == 6 || cursorPos[0] == 2) {
                            uiSprites[1].setCurrentLayer(0);
                            drawEntryText(pageTitleIds[cursorPos[0]], 1, 200, 48, 3);
                        }
                        uiSprites[1].setCurrentLayer(0);
                        drawEntryText(21, 1, 200, 75, 3);
                        addParentButton(1, 2, 0, 10, 53, 10);
                        // The two rows sit at y 115 and 155. Text 23 labels row 0 and text 22
                        // labels row 1.
                        for (int row = 0; row < 2; row++) {
                            addChildItem(1, buttonFrame, 200, 115 + row * 40, 184, 32, 40, 0, 0);
                            drawSprite(sprites[46], 11, 200, 115 + row * 40, 0, cursorPos[1] == row);
                            uiSprites[1].setCurrentLayer(0);
                            drawEntryText(row == 0 ? 23 : 22, 2, 205, 118 + row * 40, 3);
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
                                enterState(49);
                                break;
                            }
                            raceWon = false;
                            raceFinished = false;
                            if (cursorPos[0] == 5) {
                                enterState(47);
                                break;
                            }
                            if (cursorPos[0] == 6) {
                                enterState(0);
                                break;
                            }
                            if (cursorPos[0] == 2) {
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(8, 0, 1);
                                }
                                // A restart zeroes the counters, reloads the mode 5 period count
                                // from map parameter 10, resets the level and re-enters the
                                // tutorial or the countdown. goals[3] is cleared for mode 5 after
                                // that.
                                for (int index = 0; index < counters.length; index++) {
                                    counters[index] = 0;
                                }
                                if (gameMode == 5) {
                                    opponentSlots = getMapParam(currentStage, lastSelection, 10, scriptAlt);
                                }
                                resetLevel();
                                if (tutorialMode) {
                                    if (musicEnabled) {
                                        SoundPlayer.playSound(3, 0, 1);
                                    }
                                    enterState(58);
                                } else {
                                    crashCount = 0;
                                    enterState(56);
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
                        applyTouchSelection(1);
                        if (stateInit) {
                            drawRoadScene();
                            drawOverlay();
                            cursorPos[1] = 1;
                            dirtyFlags[1] = true;
                            stateInit = false;
                        }
                        setClipArea(0, 0, 400, 240);
                        drawPauseBackground(0, -1, 1);
                        uiSprites[1].setCurrentLayer(1);
                        drawUtf8TextLines(wrapUtf8Text(SoundPlayer.textBytes(51), 2, 400), 2, 200, 78, 17);
                        addParentButton(1, 1, 0, 10, 53, 10);
                        for (int row = 0; row < 2; row++) {
                            addChildItem(1, buttonFrame, 200, 130 + row * 27, 184, 32, 40, 0, 0);
                            drawSprite(sprites[46], 11, 200, 130 + row * 27, 0, row == cursorPos[1]);
                            uiSprites[1].setCurrentLayer(0);
                            drawEntryText(row == 0 ? 22 : 23, 2, 196, 130 + row * 27 + 5, 36);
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
                            if (SoundPlayer.playerCurrentTrack[0] == 2 && sfxEnabled) {
                                SoundPlayer.stopPlayer(0);
                            }
                            if (sfxEnabled) {
                                SoundPlayer.playSound(9, 0, 1);
                            }
                            enterState(47);
                            break;
                        }
                        if (SoundPlayer.playerCurrentTrack[0] == 2 && sfxEnabled) {
                            SoundPlayer.stopPlayer(0);
                        }
                        if (sfxEnabled) {
                            SoundPlayer.playSound(8, 0, 1);
                        }
                        // A retry restores the mode 5 period count, clears the crash count and
                        // counters, resets the level and restarts the countdown. goals[3] is
                        // cleared for mode 5.
                        if (gameMode == 5) {
                            opponentSlots = getMapParam(currentStage, lastSelection, 10, scriptAlt);
                        }
                        if (gameMode == 6) {
                            crashCount = 0;
                        }
                        for (int index = 0; index < counters.length; index++) {
                            counters[index] = 0;
                        }
                        crashCount = 0;
                        resetLevel();
                        enterState(56);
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
                            drawRoadScene();
                            drawOverlay();
                            dirtyFlags[1] = true;
                            stateInit = false;
                        }
                        drawPauseBackground(0, 2, -1);
                        if (crashActive) {
                            drawClipped(0, 217, 400, 23);
                        }
                        uiSprites[1].setCurrentLayer(0);
                        drawEntryText(pageTitleIds[cursorPos[0]], 1, 200, 37, 3);
                        // Pages past index 6 also draw a subtitle from the text id one above the
                        // page's own id.
                        if (cursorPos[1] > 6) {
                            uiSprites[0].setCurrentLayer(0);
                            drawUtf8Text(SoundPlayer.textBytes(tipPageIds[cursorPos[1]] + 1), 0, 200, 67, 17);
                        }
                        uiSprites[0].setCurrentLayer(0);
                        drawUtf8TextLines(wrapUtf8Text(SoundPlayer.textBytes(tipPageIds[cursorPos[1]]), 2, 340), 2, 200, 123, 3);
                        uiSprites[2].setCurrentLayer(0);
                        drawText(new StringBuffer().append("").append(cursorPos[1] + 1).append("/").append(tipPageIds.length).toString(),
                                2, 200, 188, 17);
                        dirtyFlags[1] = false;
                        drawArrowButton(false, 22, 120);
                        drawArrowButton(true, 378, 120);
                        drawSoftKeyButtons(leftSoftLabel, rightSoftLabel);
                        // Key 13 or 5 moves back a page and key 14 or 7 moves forward. Both wrap:
                        // back from page 0 goes to the last page, and forward from the last goes
                        // to page 0.
                        if (keyStates[13] < 0 || keyStates[5] < 0) {
                            if (sfxEnabled && !SoundPlayer.isPlaying(0)) {
                                SoundPlayer.playSound(21, 0, 1);
                            }
                            cursorPos[1]--;
                            if (cursorPos[1] < 0) {
                                cursorPos[1] = tipPageIds.length - 1;
                            }
                            dirtyFlags[1] = true;
                            clearActionQueue(1);
                        }
                        if (keyStates[14] < 0 || keyStates[7] < 0) {
                            if (sfxEnabled && !SoundPlayer.isPlaying(0)) {
                                SoundPlayer.playSound(21, 0, 1);
                            }
                            cursorPos[1]++;
                            if (cursorPos[1] > tipPageIds.length - 1) {
                                cursorPos[1] = 0;
                            }
                            dirtyFlags[1] = true;
                            clearActionQueue(1);
                        }
                        // The back key plays sound 9 if channel 0 is free, and reenterPrevious
                        // decides where to return.
                        if (keyStates[19] < 0) {
                            if (sfxEnabled && !SoundPlayer.isPlaying(0)) {
                                SoundPlayer.playSound(9, 0, 1);
                            }
                            reenterPrevious();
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
                                        collected = goals[SoundPlayer.randomRange(0, 3)];
                                    } else if (gameMode == 5) {
                                        rank = 0;
                                    } else if (gameMode == 6) {
                                        challengeWon = false;
                                    } else if (gameMode == 7) {
                                        rank = SoundPlayer.randomRange(0, 3);
                                    }
                                } else {
                                    rank = SoundPlayer.randomRange(0, 3);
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
                                        rank = opponentSlots - player.lap + 3;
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
                                || gameMode == 5 && raceTime > goals[0] && (rank > opponentSlots - 1 || rank == 0 && opponentSlots == 1)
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
                                    // count goals[4] rises, raceTime restarts and opponentSlots
                                    // drops. For example, with goals[0] 30000, the first rollover
                                    // comes after 30000 units of frameDelta.
                                    if (raceTime > goals[0]) {
                                        goals[4]++;
                                        raceTime = 0;
                                        opponentSlots--;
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
                            int carIndex = 0;
                            boolean doubled;
                            // The payout is doubled only for variants 0, 1 and 5, outside modes 2
                            // and 3, while partnerCar is active.
                            if (gameVariant != 1 && gameVariant != 0 && gameVariant != 5 || gameMode == 2 || gameMode == 3) {
                                doubled = false;
                            } else {
                                doubled = partnerCar.active;
                            }
                            // Finds the first threshold not below driftPoints, then adds the
                            // difference to score. For example, with thresholds {100, 300} and 250
                            // points, level 1 is chosen and 50 is added, or 350 when doubled.
                            // stats[13] mirrors the score change.
                            for (; driftPoints > rewardAmounts[carIndex] && carIndex < rewardAmounts.length - 1; carIndex++) {}
                            score += rewardAmounts[carIndex] - driftPoints;
                            stats[13] += rewardAmounts[carIndex] - driftPoints;
                            if (doubled) {
                                score += rewardAmounts[carIndex];
                                stats[13] += rewardAmounts[carIndex];
                            }
                            // Sets bit 0x40 in eventFlags and queues the level message. The combo
                            // and points then start again from zero.
                            eventFlags |= 0x40;
                            showPopup(carIndex, doubled);
                            driftCombo = 0;
                            driftPoints = 0;
                        }
                        // When the flash timer expires outside slow motion, bit 0x80 is set and
                        // bit 1 cleared in eventFlags.
                        if (!slowMotion && messageTimer > 0 && (messageTimer -= frameStep) <= 0) {
                            eventFlags = (eventFlags |= 0x80) & ~1;
                        }
                        // The boost camera lag decays by 200 per 4096 of frameStep and is clamped at 0. For
                        // example, a step of 2048 removes 100.
                        if (boostCameraLag > 0 && (boostCameraLag -= 200 * frameStep >> 12) < 0) {
                            boostCameraLag = 0;
                        }
                        // Objective checks; type 8 is kept in thousandths, type 5 may need a unit conversion
                        byte world = raceSelection[1];
                        byte stage = raceSelection[2];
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
                        updateEngineRev(frameStep);
                        stepRace(frameStep);
                        updateCameraTarget();
                        // After the finish, all three gauge views snap to gaugeValue. Otherwise
                        // gaugeCurrent follows gaugeValue, and gaugeShown catches up a frame later
                        // when neither nitro nor slow motion is running.
                        if (raceFinished) {
                            gaugeCurrent = gaugeValue;
                            gaugeShown = gaugeValue;
                            gaugeTrail = gaugeValue;
                        } else if (!slowMotion && Car.nitroTimer <= 0) {
                            if (gaugeCurrent != gaugeValue) {
                                gaugeCurrent = gaugeValue;
                            } else {
                                gaugeShown = gaugeCurrent;
                            }
                            // With no nitro running, the trail drains faster as frames pass. It
                            // drops by 10 times the frames since Car.recoverFrame, so 3 frames
                            // remove 30, and it snaps to gaugeCurrent once it no longer lies above
                            // it.
                            if (gaugeTrail > gaugeCurrent) {
                                int elapsed = frameCounter - Car.recoverFrame;
                                gaugeTrail -= elapsed * 10;
                            } else {
                                Car.recoverFrame = -1;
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
                            // While nitro runs, the trail drains so it would meet gaugeCurrent when
                            // Car.nitroTimer ends. For example, a gap of 800, nitroTimer 4096 and a
                            // step of 512 remove 100.
                            if (Car.nitroTimer > 0) {
                                int gap;
                                if ((gap = gaugeTrail - gaugeCurrent) > 0) {
                                    int rate = (gap << 12) / Car.nitroTimer;
                                    gaugeTrail -= rate * frameStep >> 12;
                                }
                                if (gaugeTrail < gaugeCurrent) {
                                    gaugeTrail = gaugeCurrent;
                                }
                            } else if (gaugeTrail > gaugeCurrent) {
                                int elapsed = frameCounter - Car.recoverFrame;
                                gaugeTrail -= elapsed * 10;
                            } else {
                                Car.recoverFrame = -1;
                                gaugeTrail = gaugeCurrent;
                            }
                        }
                        drawRoadScene();
                        drawOverlay();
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
                        if (cameraEaseTimer > 0) {
                            if ((cameraEaseTimer -= frameStep) < 0) {
                                cameraEaseTimer = 0;
                            }
                            int distanceTarget;
                            cameraHeight = (distanceTarget = cameraHeightTargets[player.cameraMode]) + (cameraHeight - distanceTarget) * cameraEaseTimer / 6144;
                            int heightTarget;
                            focalLength = (heightTarget = focalLengthTargets[player.cameraMode]) + (focalLength - heightTarget) * cameraEaseTimer / 6144;
                            int pitchTarget;
                            cameraPitch = (pitchTarget = cameraPitchTargets[player.cameraMode]) + (cameraPitch - pitchTarget) * cameraEaseTimer / 6144;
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
                            drawPopups(350, 90);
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
                                hudLayer.drawSequence(graphics, 10 + (2 - medal), 200, 123, 0);
                                if (gameMode == 4 || gameMode == 2 || gameMode == 3 || gameMode == 7 || gameMode == 1 || gameMode == 6) {
                                    hudLayer.drawSequence(graphics, medal + 90, 200, 198, 0);
                                }
                                if ((keysHeld[6] < 0 || keysHeld[15] < 0) && !SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(8, 0, 1);
                                }
                            }
                            if (raceWon) {
                                uiSprites[0].setCurrentLayer(0);
                                drawEntryText(64, 0, 200, 50, 3);
                                // Two sprites slide in from the left and right edges at 15 pixels
                                // per frame, counted from the first winning frame.
                                if (winAnimStart < 0) {
                                    winAnimStart = frameCounter;
                                }
                                sprites[41].drawSequence(graphics, 8, (frameCounter - winAnimStart) * 15, 100, 0);
                                sprites[41].drawSequence(graphics, 10, 400 - (frameCounter - winAnimStart) * 15, 100, 0);
                            }
                            // The result music starts on the first result frame, while finishTimer
                            // is still 0.
                            if (finishTimer == 0L && musicEnabled) {
                                SoundPlayer.playSound(raceWon ? 1 : 2, 0, 1);
                            }
                            if (finishTimer > 1000L) {
                                if (raceWon) {
                                    addTapAnywhereButton();
                                    if (frameCounter % 16 < 8) {
                                        uiSprites[0].setCurrentLayer(0);
                                        drawTextLines(SoundPlayer.entryText(101), 2, 200, 160, 17);
                                    }
                                    // Results are stored once per race (hideCursor), and never
                                    // for a quick race.
                                    if (!quickRace && !hideCursor) {
                                        byte recordWorld = raceSelection[1];
                                        byte recordStage = raceSelection[2];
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
                                        // Mode 4 adds the doubled reward for raceSelection[3] to the
                                        // score and to rewardTally. Modes 1 and 7 turn their grade
                                        // into rank before it is stored as a medal.
                                        if (gameMode == 4) {
                                            score += Levels.rewards[raceSelection[3]] << 1;
                                            rewardTally[9][1] = Levels.rewards[raceSelection[3]] << 1;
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
                                        if (coins > 99999999) {
                                            coins = 99999999;
                                        }
                                        // Progress and state are saved before hideCursor is set,
                                        // and the frame then sleeps for one second.
                                        saveProgress();
                                        saveState();
                                        hideCursor = true;
                                        Thread.sleep(1000L);
                                    }
                                    // The win screen stays until key 15 or 6 is pressed. The
                                    // result music is then stopped and the race is left through
                                    // 47.
                                    if (keyStates[15] >= 0 && keyStates[6] >= 0) {
                                        break;
                                    }
                                    if (SoundPlayer.playerCurrentTrack[0] == 1) {
                                        SoundPlayer.stopPlayer(0);
                                    }
                                    winAnimStart = -1;
                                    enterState(47);
                                    break;
                                }
                                // A lost race goes to the retry screen (51) once finishTimer has
                                // passed 1000.
                                enterState(51);
                                break;
                            }
                            // finishTimer grows only until the branch above takes over, so 1000 is
                            // the delay before the prompt or the retry screen appears.
                            finishTimer += frameStep;
                        }
                        stateInit = false;
                        if ((frameCounter & 7) == 0) {}
                        break;
                    }
                case 54:
                    // Crash: half of the cash is lost unless power-up 2 applies
                    Car.updateRearEffect(frameStep);
                    drawRoadScene();
                    drawOverlay();
                    // When the crash timer runs out, the cars are reset, along with the rivals for
                    // variants 0, 1 and 5 outside modes 2 and 3. The crash count rises and the
                    // respawn screen leads back to the race. A respawnTimer of 819 lasts 5 frames
                    // at a step of 204.
                    if ((crashTimer -= frameStep) <= 0) {
                        keyStates[15] = 0;
                        rating = 0;
                        Car.setupOpponents();
                        if ((gameVariant == 1 || gameVariant == 0 || gameVariant == 5) && gameMode != 2 && gameMode != 3) {
                            Car.removePartner();
                        }
                        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                            markerCar.active = false;
                        }
                        crashActive = false;
                        crashCount++;
                        respawnTimer = 819;
                        requestState(57, 53);
                        // With raceSelection[4] equal to 2, applyPowerUp runs instead of the score
                        // loss. Otherwise half the score is lost, rounded down in the loss, so 301
                        // loses 150 and keeps 151.
                        if (raceSelection[4] == 2) {
                            applyPowerUp();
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
                        Car.updateRearEffect(frameStep);
                        int frame = -1;
                        int sound = -1;
                        startBoostTimer = 0;
                        player.speed = 200;
                        switch (introStep) {
                            case 0:
                                startBoostTimer = 0;
                                introStep++;
                                engineRev = 1024;
                                break;
                            case 1:
                                if (!sfxEnabled && musicEnabled) {
                                    SoundPlayer.stopPlayer(0);
                                }
                                introStep++;
                                break;
                            case 2:
                                introStep++;
                                introTimer = 0;
                                break;
                            case 3:
                                {
                                    cameraHeight = 280;
                                    int progress;
                                    if ((progress = (introTimer << 12) / 6144) > 4096) {
                                        progress = 4096;
                                    }
                                    int remaining;
                                    int eased = (remaining = 4096 - progress) * remaining >> 12;
                                    if ((cameraHeight += eased * 800 >> 12) < 280) {
                                        cameraHeight = 280;
                                    }
                                    if (player.cameraMode != -1) {
                                        player.cameraMode = 0;
                                    }
                                    // When the zoom ends, power-up 3 is applied.
                                    if (introTimer > 6144) {
                                        if (raceSelection[4] == 3) {
                                            applyPowerUp();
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
                                cameraHeight = 280;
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
                                cameraHeight = 280;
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
                                cameraHeight = 280;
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
                                    // At the start, modes 4, 0 and 5 set the player's drive mode
                                    // to 0. The boost timer starts at 3000, and eventFlags gets
                                    // bit 0x40000.
                                    if (gameMode == 4 || gameMode == 0 || gameMode == 5) {
                                        player.mode = 0;
                                    }
                                    startBoostTimer = 3000;
                                    // A well-timed rev at the start triggers the boost animation
                                    int revOver;
                                    // The boost animation triggers when engineRev exceeds revTarget
                                    // by more than a third and at most two thirds of revTarget.
                                    // For example, with revTarget 1200 the window is 400 to 800,
                                    // so a engineRev of 1700 qualifies.
                                    if ((revOver = engineRev - revTarget) > revTarget / 3 && revOver <= (revTarget << 1) / 3) {
                                        player.cameraMode = 7;
                                        player.setAnimation(7);
                                    }
                                    frame = -1;
                                    enterState(53);
                                    eventFlags |= 0x40000;
                                    introStep++;
                                    break;
                                }
                            default:
                                break;
                        }
                        if (gameMode == 2 || gameMode == 3 || gameMode == 1 || gameMode == 7) {
                            updateEngineRev(frameStep);
                        }
                        drawRoadScene();
                        drawOverlay();
                        if (!raceWon) {
                            addButton(2, 18, 0, 10, 10, 60, 30, 9, 6, 0, 0, 10, 10);
                            drawSpriteAlt(sprites[46], 3, 5, 10, 0, pressedButton == 9);
                        }
                        drawPopups(350, 90);
                        // The countdown frame is hidden while cameraMode is -1.
                        if (frame != -1 && player.cameraMode != -1) {
                            hudLayer.drawSequence(graphics, frame, 200, 120, 0);
                        }
                        // Channel 0 is stopped before each countdown sound so the new sound always
                        // starts.
                        if (sound != -1) {
                            SoundPlayer.stopPlayer(0);
                            if (sfxEnabled && !SoundPlayer.isPlaying(0)) {
                                SoundPlayer.playSound(sound, 0, 1);
                            }
                        }
                        // With no accelerate key (15, 11, 6 or 3), engineRev eases down toward
                        // 1024. With one held it eases up toward 1792, by min(3 × step, 4096)/4096
                        // of the gap. For example, from 1024 with a step of 200, it gains 600 ×
                        // 768 >> 12 = 112.
                        if (keyStates[15] <= 0 && keyStates[11] <= 0 && keyStates[6] <= 0 && keyStates[3] <= 0) {
                            engineRev += Math.min(Math.max(frameStep * 3, 0), 4096) * (1024 - engineRev) >> 12;
                            break;
                        }
                        // When any of these keys reads exactly 1, effect 18 is spawned.
                        if (keyStates[15] == 1 || keyStates[11] == 1 || keyStates[6] == 1 || keyStates[3] == 1) {
                            Car.spawnEffect(18, 4096, false, 10);
                        }
                        player.updateShake(frameStep);
                        engineRev += Math.min(Math.max(frameStep * 3, 0), 4096) * (1792 - engineRev) >> 12;
                        break;
                    }
                case 57:
                    // Respawn after a crash
                    graphics.setColor(0);
                    setClipArea(0, 0, 400, 240);
                    graphics.fillRect(0, 0, 240, 400);
                    // Once the timer drops below 0, the player is placed back, moved past any
                    // segment whose flag bits equal 0x8000, and cleared of crash, spin, damage and
                    // effects.
                    if ((respawnTimer -= frameStep) < 0) {
                        player.placeAt(player.lap, player.segment, player.segPos, 0);
                        while ((segmentDecor[player.segment] & 0xf000) == 32768) {
                            player.moveAlong(1024);
                        }
                        cameraSpeedX = player.speed;
                        player.crashed = false;
                        player.spinning = false;
                        player.damage = 0;
                        Car.nitroTimer = 0;
                        Car.lastObstacle = -1;
                        Car.clearRearEffect();
                        // Outside modes 2, 3 and 7, an active chase car is placed at offset 5120
                        // from the player with its motion cleared.
                        if (gameMode != 2 && gameMode != 3 && gameMode != 7 && raceRival.active) {
                            raceRival.placeAt(player.lap, player.segment, player.segPos, 5120);
                            raceRival.aiPhase = 0;
                            raceRival.speed = 0;
                            raceRival.steer = 0;
                            raceRival.resetMotion();
                        }
                        // In mode 4, a crash on the first lap adds 30 to extraTime and triggers
                        // event 15.
                        if (gameMode == 4 && player.lap < 2) {
                            extraTime += 30;
                            onEvent(15);
                        }
                        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                            trafficCar.active = false;
                        }
                        cameraZ = 16384;
                        clearKeyStates();
                        if (tutorialMode) {
                            if (!SoundPlayer.isPlaying(0) && musicEnabled) {
                                SoundPlayer.playSound(3, 0, 1);
                            }
                            enterState(58);
                            break;
                        }
                        reenterPending();
                    }
                    break;
                case 58:
                    {
                        // Tutorial: alternates between dialog pages and timed driving steps
                        if (tutorialStep < 8 || firstFrame || tutorialStep == 11 || tutorialStep == 25) {
                            cameraHeight = 280;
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
                                    drawRoadScene();
                                    drawDialog(124, true);
                                    tutorialStepStart = false;
                                }
                                drawOverlay();
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepStart = true;
                                break;
                            case 1:
                                if (tutorialStepStart) {
                                    drawRoadScene();
                                    drawDialog(125, true);
                                    tutorialStepStart = false;
                                }
                                drawOverlay();
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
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
                                    drawRoadScene();
                                    drawDialog(126, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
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
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(132, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 10:
                                updateTutorialPlay();
                                // For example, if the drive mode reaches 0 (braking) within 5 seconds, the
                                // tutorial jumps to page 12. Otherwise, after 5 seconds, page 11
                                // explains and sends the player back to step 10.
                                if (player.mode == 0 && System.currentTimeMillis() - tutorialStepTime < 5000L) {
                                    tutorialStep += 2;
                                    break;
                                }
                                if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                                    tutorialStep++;
                                }
                                break;
                            case 11:
                                if (tutorialStepStart) {
                                    drawRoadScene();
                                    drawDialog(133, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                                tutorialStep--;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 12:
                                if (tutorialStepStart) {
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(134, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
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
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(135, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 15:
                                if (tutorialStepStart) {
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(136, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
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
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(146, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                                tutorialStep--;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 18:
                                if (tutorialStepStart) {
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(137, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 19:
                                tutorialStep++;
                                break;
                            case 20:
                                if (tutorialStepStart) {
                                    drawRoadScene();
                                    drawOverlay();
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
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(140, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 23:
                                if (tutorialStepStart) {
                                    drawRoadScene();
                                    drawDialog(141, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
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
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                                tutorialStep += 2;
                                tutorialStepTime = System.currentTimeMillis();
                                break;
                            case 25:
                                if (tutorialStepStart) {
                                    drawRoadScene();
                                    drawDialog(147, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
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
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(142, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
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
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(142, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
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
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(143, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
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
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(143, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                                tutorialStep--;
                                tutorialStepTime = System.currentTimeMillis();
                                tutorialStepStart = true;
                                resumeTutorial();
                                break;
                            case 34:
                                if (tutorialStepStart) {
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(144, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                                tutorialStep++;
                                resumeTutorial();
                                break;
                            case 35:
                                updateTutorialPlay();
                                // The step ends once the nitro stint (Car.nitroTimer) has run out.
                                if (Car.nitroTimer <= 0) {
                                    tutorialStep++;
                                    tutorialStepStart = true;
                                }
                                break;
                            case 36:
                                if (tutorialStepStart) {
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(145, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                                // The final pages mark the race as finished so the exit screen
                                // (47) treats the tutorial as completed. Page 36 returns to the
                                // stage list through the exit screen.
                                raceFinished = true;
                                cursorMoved = true;
                                requestState(47, 28);
                                resumeTutorial();
                                break;
                            case 37:
                                if (tutorialStepStart) {
                                    drawRoadScene();
                                    drawOverlay();
                                    drawDialog(148, true);
                                    tutorialStepStart = false;
                                }
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (!SoundPlayer.isPlaying(0) && sfxEnabled) {
                                    SoundPlayer.playSound(21, 0, 1);
                                }
                                raceFinished = true;
                                enterState(47);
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
                    drawQuickRaceSetup();
                    break;
                case 60:
                    updatePauseOptions();
                    break;
                case 61:
                    if (showSelectionMenu(1)) {
                        if (cursorPos[1] == 1) {
                            tutorialMode = true;
                            tutorialAsked = true;
                            enterState(41);
                            break;
                        }
                        tutorialAsked = true;
                        saveState();
                        hasPlayed = true;
                        enterState(27);
                    }
                    break;
                case 62:
                    drawRivalProfile();
                    break;
                case 63:
                    applyTouchSelection(1);
                    if (firstFrame || stateInit) {
                        setClipArea(0, 0, 400, 240);
                        drawMenuBackground(false);
                        sprites[27].drawSequence(graphics, 53, 0, 0, 0);
                        uiSprites[1].setCurrentLayer(1);
                        drawEntryText(126, 1, 7, 10, 6);
                        drawListFrame(0, 33, 400, 187, 0);
                        uiSprites[1].setCurrentLayer(0);
                        drawEntryText(206, 1, 200, 120, 3);
                        stateInit = false;
                    }
                    if (refreshMenu) {
                        setClipArea(0, 0, 400, 240);
                        graphics.setColor(0);
                        uiSprites[2].setCurrentLayer(0);
                        refreshMenu = false;
                    }
                    drawSoftKeyButtons(null, SoundPlayer.entryText(1));
                    if (dirtyFlags[1]) {
                        refreshMenu = true;
                    }
                    if (keyStates[18] < 0) {
                        if (sfxEnabled && !SoundPlayer.isPlaying(0)) {
                            SoundPlayer.playSound(8, 0, 1);
                        }
                        enterState(18);
                    }
                    break;
                default:
                    break;
            }
            tickCount++;
            // The cheat text SoundPlayer.cheatText is drawn over the main menu or pause menu when
            // both SoundPlayer.cheatsAllowed and cheatEnabled are set.
            if (SoundPlayer.cheatsAllowed && (state == 18 || state == 49) && cheatEnabled) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 133, 20);
                graphics.setColor(255, 255, 255);
                graphics.setColor(0, 0, 0);
                graphics.drawString(SoundPlayer.cheatText, 3, 0, 0);
            }
        } catch (Throwable error) {
            // The caught Throwable is thrown on unchecked.
            throw SoundPlayer.sneakyThrow(error);
        }
    }

    /*
     * Drives the game's screens on a rotated 400x240 display. Each menu screen rebuilds its layout and
     * touch buttons when a redraw is flagged, then reads the cursor through processKey and moves on
     * with enterState. Touch events are stored in static pointer fields and later matched against
     * buttons held in three priority queues, which turns taps into keyPressed/keyReleased calls.
     * Progress code adds race rewards to score, coins and frameIndex, sets flags in the
     * availability, flagArray and achievedFlags tables, and logs each new flag in eventLog. All state
     * is static, so initButtonQueues must run before any button is added or touch input is handled.
     */

	/**
	 * Returns the position of code in codes, so "FR" gives 1; a code not in the list gives 0, the
	 * same result as "EN".
	 */
	private static int languageIndex(String code)
	{
		String[] codes = {"EN", "FR", "GE", "SP", "IT", "BR", "PT", "TR", "RU", "PL", "SC"};
		
		if (code.equals("ES"))
		{
			code = "SP";
		}
		
		for (int i = 0; i < codes.length; i++)
		{
			if (code.equals(codes[i]))
			{
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * On a redraw it lays out seven entries, each as a hit area under one parent button, and
	 * highlights the entry under the cursor; a confirmed selection then picks the next state.
	 */
	private static void updatePauseMenu()
	{
		applyTouchSelection(0);
		
		if (stateInit)
		{
			if (wasHidden || firstFrame || interrupted)
			{
				// Both slots are reset together, so the first frame sees no change of selection
				// and highlights entry 0.
				cursorPos[1] = cursorPos[0] = 0;
				firstFrame = true;
			}
		
			dirtyFlags[0] = true;
		}
		
		if (stateInit || dirtyFlags[0])
		{
			// resetQueues must run before prepareMenu; this only happens after the screen was hidden or on
			// a first frame entered from state 52 or above.
			if (wasHidden || firstFrame && previousState >= 52)
			{
				resetQueues();
				prepareMenu();
			}
			
			setClipArea(0, 0, 400, 240);
			
				uiSprites[0].setCurrentLayer(0);
				drawPauseBackground(0, 2, -1);

			uiSprites[0].setCurrentLayer(0);
			
				drawEntryText(3, 1, 200, 37, 3);
			
				uiSprites[0].setCurrentLayer(0);
				addParentButton(1, 1, 0, 10, 53, 10);

			// two columns of three entries, the seventh centred below them
			for (int i = 0; i < 7; i++)
			{
				int x, y;
				
				if (i < 3)
				{
					x = 120;
					y = i;
				}
				
				else if (i > 2 && i < 6)
				{
					x = 287;
					y = i - 3;
				}
				
				else 
				{
					x = 200;
					y = 3;
				}
				
				// Children attach to the button whose index addParentButton left in buttonFrame; for
				// example i = 4 gives x 287 and y 1, so the area starts at (282, 126).
				addChildItem(1, buttonFrame, x - 5, 90 + (y * 36), 144, 32, 40, 0, 0);
				
				drawSprite(sprites[46], 11, x - 5, 90 + (y * 36), 0, cursorPos[0] == i);
		
				uiSprites[2].setCurrentLayer(0);
				drawEntryText(menuLabelIds[i], 2, x, 85 + (y * 36) + 10, 3);
			}
		}
		
		screenDrawn = cursorPos[0] != 1;
		// Saved so that the next frame can compare against this frame's selection.
		cursorPos[1] = cursorPos[0];
		
		if (processKey(0, menuLabelIds.length, 11, 12, true))
		{
			switch (cursorPos[0]) 
			{
				case 0:
					
					// Entry 0 starts a GameThread and then holds the calling thread for one
					// second; an interrupt only cuts that wait short.
					Thread thread = new Thread(new GameThread());
					thread.start();
					
					try 
					{
					    Thread.sleep(1000L);
					} 
					
					catch (InterruptedException ex) {}
					
				break;
				
				case 1:
					
					// The confirm sound 8 plays only when channel 0 is idle and sfxEnabled is set;
					// with musicEnabled on and sfx off, the track comes from column 4 of the worldInfo
					// row chosen by raceSelection[1].
					if (!SoundPlayer.isPlaying(0) && sfxEnabled)
					{
						SoundPlayer.playSound(8, 0, 1);
					}
					
					if(musicEnabled && !sfxEnabled)
					{
						SoundPlayer.playSound(worldInfo[raceSelection[1]][4], 0, 1);
					}
					
					enterState(48);
				break;
				
				case 2:
					
					enterState(50);
					
				break;
				
				case 3:
		
					enterState(60);
					
				break;
				
				case 4:
		
					enterState(52);
					
				break;
				
				case 5:
		
					enterState(50);
					
				break;
				
				case 6:
					
					enterState(50);
				
				break;
				
				default:
				
				break;
			}
		}
		
		// A negative keyStates[19] sends the screen to state 48 whatever the input was.
		if (keyStates[19] < 0)
		{
			if(musicEnabled && !sfxEnabled)
			{
				SoundPlayer.playSound(worldInfo[raceSelection[1]][4], 0, 1);
			}
			
			enterState(48);
		}
	}

	/**
	 * Same redraw-then-input pattern as the main menu, but with three rows that each show a label
	 * followed by the on/off text of their setting.
	 */
	private static void updatePauseOptions()
	{
		applyTouchSelection(0);
		
		if (stateInit)
		{
			if (wasHidden || firstFrame || interrupted)
			{
				cursorPos[1] = cursorPos[0] = 0;
				firstFrame = true;
			}
		
			dirtyFlags[0] = true;
		}
		
		if (stateInit || dirtyFlags[0])
		{
			if (wasHidden || firstFrame && previousState >= 52)
			{
				resetQueues();
				prepareMenu();
			}
			
			setClipArea(0, 0, 400, 240);
			
				uiSprites[0].setCurrentLayer(0);
		
				drawPauseBackground(0, 2, -1);

				uiSprites[1].setCurrentLayer(0);
			
				drawEntryText(7, 1, 200, 37, 3);
			
				uiSprites[2].setCurrentLayer(0);
				addParentButton(1, 1, 0, 10, 53, 10);
				
			for (int i = 0; i < 3; i++)
			{
				int y;
				
				if (i < 3)
				{
					y = i;
				}
				
				else if (i > 2 && i < 6)
				{
					y = i - 3;
				}
				
				else 
				{
					y = 3;
				}
				
				addChildItem(1, buttonFrame, 200, 90 + (y * 36), 184, 32, 40, 0, 0);
				
				drawSprite(sprites[46], 11, 200, 90 + (y * 36), 0, cursorPos[0] == i);
		
				int strID = -1;
				
				// text id of the current on/off state of the option
				if(i == 0)
				{
					// A true setting selects text 17 and a false one selects text 16.
					strID = sfxEnabled ? 17 : 16;
				}
				
				else if(i == 1)
				{
					strID = musicEnabled ? 17 : 16;
				}
				
				else if(i == 2)
				{
					strID = metricUnits ? 52 : 53;
				}
			
				uiSprites[2].setCurrentLayer(0);
				
				if(strID == -1)
				{
					drawEntryText(menuTextIds[i], 2, 205, 95 + (y * 36), 3);
				}
				
				else
				{
					drawText(SoundPlayer.entryText(menuTextIds[i]) + " " + SoundPlayer.entryText(strID), 2, 205, 95 + (y * 36), 3);
				}
			}
		}
		
		if(cursorPos[0] == 0)
		{
			// The highlighted row is passed to toggleOption on every frame, and its result feeds
			// dirtyFlags[0] so that a toggle redraws the screen.
			dirtyFlags[0] = toggleOption(0);
			
			if(sfxEnabled || musicEnabled)
			{
				settingsChosen = true;
			}
			
			else if(!sfxEnabled && !musicEnabled)
			{
				settingsChosen = true;
			}
		}
		
		else if(cursorPos[0] == 1)
		{
			dirtyFlags[0] = toggleOption(1);
			
			if(sfxEnabled || musicEnabled)
			{
				settingsChosen = true;
			}
			
			else if(!sfxEnabled && !musicEnabled)
			{
				settingsChosen = true;
			}
		}
		
		else if(cursorPos[0] == 2)
		{
			dirtyFlags[0] = toggleOption(2);
		}
		
		cursorPos[1] = cursorPos[0];
		
		if (processKey(0, menuTextIds.length, 11, 12, true))
		{
			switch (cursorPos[0]) 
			{
				case 0:
				case 1:
				case 2:
		
					dirtyFlags[1] = true;
		
				break;
				
				default:
				
				break;
			}
		}
		
		// When leaving to state 49, channel 0 is stopped first so that track 9 can restart from
		// the beginning if sound is enabled.
		if (keyStates[19] < 0 && !raceWon)
		{
			enterState(49);
			
			if(SoundPlayer.isPlaying(0))
			{
				SoundPlayer.stopPlayer(0);
			}
			
			if(!SoundPlayer.isPlaying(0) && sfxEnabled)
			{
				SoundPlayer.playSound(9, 0, 1);
			}
		}
	}
	
	private static void applyVolume()
	{
		// Channel 0 is set either to full volume or to silence, with nothing in between.
		SoundPlayer.setVolume(0, settingsChosen ? 100 : 0);
		// The sound switches of the options decide what SoundPlayer plays.
		SoundPlayer.sfxEnabled = sfxEnabled;
		SoundPlayer.musicAllowed = musicEnabled;
	}
	
	/**
	 * Reads rowCount tightly packed rows of width pixels into scanlineBuffer, then moves each row
	 * to a stride of targetStride and zeroes the old cells; the buffer must hold targetStride * rowCount
	 * ints.
	 */
	private static void readImagePixels(Image image, int[] scanlineBuffer, int srcRow, int targetStride, int sourceRowOffset, int destRowOffset, int width, int rowCount)
	{
		image.getRGB(scanlineBuffer, 0, width, 0, 0, width, rowCount);

		int shift = targetStride - width;
		int totalShift = shift * rowCount;
		
		if (totalShift == 0)
		{
			return;
		}

		// spread the tightly packed rows out to a stride of targetStride, last row first
		for (int row = rowCount - 1; row >= 0; row--)
		{
			// Working from the last row first stops a moved row from overwriting rows not yet
			// read; for example width 4, targetStride 6, rowCount 3 moves row 2 from 8 to 12 and row 1
			// from 4 to 6. Within a row the last pixel moves first, for the same reason, and only
			// the cells that the row leaves behind are zeroed, so row 0 stays.
			totalShift -= shift;
			
			int from = row * width;
			for (int i = width - 1; i >= 0; i--)
			{
				scanlineBuffer[from + totalShift + i] = scanlineBuffer[from + i];
				
				if (i < totalShift)
				{
					scanlineBuffer[from + i] = 0;
				}
			}
		}
	}

	/**
	 * raceMusicStarted latches, so the track is started at most once; any exception from playback is
	 * swallowed.
	 */
	private static void playBackgroundMusic()
	{
		try
		{
			if (raceMusicStarted || SoundPlayer.isPlaying(0) || raceFinished)
			{
				return;
			}

			raceMusicStarted = true;
			
			if(!quickRace)
			{
				if(musicEnabled)
				{
					SoundPlayer.playSound(worldInfo[raceSelection[1]][4], 0, 1);
				}
			}
			
			else
			{
				if(!musicEnabled)
				{
					return;
				}
				
				SoundPlayer.playSound(worldInfo[trackIndex][4], 0, 1);
			}
		}
		
		catch(Exception ex) {}
	}
	
	/**
	 * Runs once when a race is left. Picks the prize from gameMode and rank, adds it to score, and score to
	 * coins; the total then sets achievement flags, raises frameIndex and
	 * runs the unlock step.
	 */
	private static void awardRaceResults()
	{
		if(gameMode == 4 && rank == 0)
		{
			rewardTally[0][1] = bonusTable[raceSelection[1]][1];
		}
		
		else if(gameMode == 2 && rank < 3)
		{
			if(rank >= 0)
			{
				rewardTally[0][1] = energyTable[gameMode][rank];
			}
		}
		
		else
		{
			if(rank < 3)
			{
				rewardTally[0][1] = energyTable[gameMode][rank];
			}
		}
		
		score += rewardTally[0][1];

		long xp;
		
		xp = (coins += score) + coinsSpent;
		
		for (int i = 0; i < carModelCount; i++)
		{
			for (int j = 1; j < achievedFlags[i].length; j++)
			{
				for (int k = 1; k < achievedFlags[i][j].length; k++)
				{
					// A flag is set only while it is 0, so each threshold fires once; a costTable
					// value of 3 fires when xp reaches 30000.
					if (xp >= costTable[j][k][0] * 10000 && achievedFlags[i][j][k] == 0)
					{
						achievedFlags[i][j][k] = 1;
						
						if (i == 0)
						{
							// j goes in the high 16 bits and k in the low bits, so j 2 and k 3
							// give 131075.
							recordEvent(3, (j << 16) + k);
							
							stagesCleared++;
						}
					}
				}
			}
		}
		
		int prevFrame = frameIndex;
		
		loadStep = 0;
		
		// frameIndex grows only while it is below the cap, and is clamped to levelThresholds[29]
		// when an increase passes it.
		if (raceWon && menuChanged && prevFrame < levelThresholds[29])
		{
			if(gameMode == 4)
			{
				if(rank == 0)
				{
					loadStep = bonusTable[raceSelection[1]][0];
				}
			}
			
			else if(gameMode == 2)
			{
				loadStep = scoreTable[gameMode][rank];
			}
			
			else
			{
				if(rank < 3)
				{
					loadStep = scoreTable[gameMode][rank];
				}
			}
			
			frameIndex += loadStep;
			
			if (frameIndex >= levelThresholds[29])
			{
				stagesCleared += + 0;
				
				frameIndex = levelThresholds[29];
			}
		}
		
		if (raceWon)
		{
			idleTicks = 0;
			
			// On a first run the stage unlock list is used, and otherwise the command-set unlock
			// is used.
			if (scriptAlt)
			{
				listPage = 1;
				
				unlockListedEvents();
				
				return;
			}
			
			listPage = 0;
			
			unlockListedWorlds();
		}
	}
	
	/**
	 * The effect is chosen by raceSelection[4]: for example 5 cuts weight by a quarter (100 becomes
	 * 75), and 0 raises baseStat and four stats by a tenth in integer steps (25 becomes 27).
	 */
	static void applyPowerUp()
	{
		if(raceSelection[4] == 3)
		{
			gaugeShown = 1 << 12;
			
			gaugeValue = 1 << 12;
		}
		
		else if(raceSelection[4] == 2)
		{
			score--;

			stats[14]--;

			stats[15]++;
		}
		
		else if (raceSelection[4] == 4)
		{
			// The boost applies only while tier is below 2, so it cannot stack.
			if(player.mode < 2)
			{
				player.mode = 2;
				
				boostCameraLag = 100;

				startShake((3 << 11), 0, 1, 2);
			}
		}
		
		else if (raceSelection[4] == 5)
		{
			player.drag -= player.drag >> 2;
		}
		
		else if (raceSelection[4] == 0)
		{
			player.accelRate += player.accelRate / 10;
			
			for(int i = 0; i < 4; i++)
			{
				player.stats[i] += player.stats[i] / 10;
			}
		}
	}
	
	/**
	 * True when any group has a nonzero second flag.
	 */
	private static boolean hasUnlockedItems()
	{
		for (int i = 0; i < availability.length; i++)
		{
			if (availability[i][1] != 0)
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Unlocks every not-yet-unlocked item in the current command set's list and logs it; items
	 * other than 4 also claim the next free flag slot or slots. Returns the last item unlocked, or
	 * -1 if none was.
	 */
	private static int unlockListedWorlds()
	{
		short lastUnlocked = -1;
		
		int slot = 0;
		
		short[] items;
		
		if ((items = polyIndex[commandSet]) != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				short item = items[i];
				
				if (availability[item][0] == 0)
				{
					availability[item][0] = 1;

					recordEvent(0, item);

					lastUnlocked = item;
					
					if (item != 4)
					{
						// continue after the last flag already set
						for (int j = 0; j < flagArray.length; j++)
						{
							if (flagArray[j] == 0)
							{
								slot = j - 1;
								
								break;
							}
						}
						
						slot++;

						flagArray[slot] = 1;

						recordEvent(2, slot);

						stagesCleared += 4;

						// Items below 3 take two consecutive slots, and each slot adds 4 to
						// stagesCleared.
						if (item < 3)
						{
							slot++;

							flagArray[slot] = 1;

							recordEvent(2, slot);
							
							stagesCleared += 4;
						}
					}
				}
			}
		}
		
		else if (commandSet == 6 && flagArray[flagArray.length - 2] == 0 && flagArray[flagArray.length - 1] == 0)
		{
			// The event log is dropped before the two final flags are recorded.
			eventLog = null;
			
			int first = flagArray.length - 2;
			
			flagArray[first] = 1;

			recordEvent(2, first);

			stagesCleared += 4;

			int last = flagArray.length - 1;
			
			flagArray[last] = 1;
			
			recordEvent(2, last);
			
			stagesCleared += 4;
		}
		
		// Runs on every call, whatever the list held.
		availability[0][0] = 2;
		
		if (availability[0][1] == 0)
		{
			availability[0][1] = 1;
		}
		
		return lastUnlocked;
	}

	/**
	 * Counts the nonzero entries in one availability row.
	 */
	private static int countUnlocked(int group)
	{
		int unlocked = 0;
		
		for (int i = 0; i < availability[group].length; i++)
		{
			if (availability[group][i] != 0)
			{
				unlocked++;
			}
		}
		
		return unlocked;
	}

	/**
	 * When raceSelection[2] is 3 it uses the stage list and always column 4; otherwise it uses the
	 * command-set list with column id - 4 * currentStage, so id 9 at stage 2 maps to column 1.
	 * Each newly set cell is logged as row<<16 plus a bit index.
	 */
	private static void unlockListedEvents()
	{
		if (raceSelection[2] == 3)
		{
			currentUnlockList = polyIndex[currentStage];
		}
		
		else
		{
			currentUnlockList = secondPolyIndex[commandSet];
		}

		int eventColumn, eventMode, row = (currentStage);
		
		if (currentUnlockList != null)
		{
			for (int i = 0; i < currentUnlockList.length; i++)
			{
				if (raceSelection[2] != 3)
				{
					eventColumn = currentUnlockList[i] - 4 * currentStage;
				}
				
				else 
				{
					eventColumn = 4;
				}
				
				if (availability[row][eventColumn] == 0)
				{
					availability[row][eventColumn] = 1;
					
					if (raceSelection[2] == 3)
					{
						eventMode = lowestSetBit(getMainMapParam(currentUnlockList[i] - 1, 7));
					}
					
					else
					{
						eventMode = lowestSetBit(getAltMapParam(currentUnlockList[i], 7));
					}
					
					recordEvent(1, (row << 16) + eventMode);
				}
			}
		}
		
		else if (currentStage == 6 && availability[row][4] == 0)
		{
			availability[row][4] = 1;
			
			recordEvent(1, (row << 16) + 5);
		}
	}
	
	private static void updateLevel()
	{
		playerLevel = findLevel(frameIndex);
	}
	
	/**
	 * Returns the first i from 1 to 29 whose threshold exceeds value, or 30 when none does; with
	 * levelThresholds[1] at 100, a value of 50 gives 1.
	 */
	private static int findLevel(int value)
	{
		int level = 30;
		
		for (int i = 1; i < 30; i++)
		{
			if (value < levelThresholds[i])
			{
				level = i;
				
				break;
			}
		}
		
		return level;
	}
	
	/**
	 * type must be 0 to 4; an event is dropped once its ten slots are all used.
	 */
	private static void recordEvent(int type, int value)
	{
		if (eventLog == null)
		{
			eventLog = new int[5][];
		}
		
		if (eventLog[type] == null)
		{
			eventLog[type] = new int[10];
			
			for (int i = 0; i < eventLog[type].length; i++)
			{
				eventLog[type][i] = -1;
			}
		}
		
		// store in the first free slot, drop the event when the list is full
		for (int i = 0; i < eventLog[type].length; i++)
		{
			if (eventLog[type][i] == -1)
			{
				eventLog[type][i] = value;
				
				return;
			}
		}
	}
	
	// the display is rotated, so the pointer axes are swapped
	protected final synchronized void pointerPressed(int x, int y)
	{
		// Screen 6 also gets the raw, unrotated coordinates.
		if (state == 6)
		{
			TouchHandler.pointerPressed(x, y);
		}
		
		pointerX = y;
		// For example x 40 and y 300 store pointerX 300 and pointerY 200.
		pointerY = 240 - x;
		pointerX2 = 0;
		pointerY2 = 0;
		firePressed = false;
		pointerDown = true;
		// The action is consumed on the next updateTouchInput call.
		pendingAction = 1;
		keyMode = false;
	}
	
	protected final synchronized void pointerReleased(int x, int y)
	{
		if (state == 6)
		{
			TouchHandler.pointerReleased(x, y);
		}
		
		pointerX = 0;
		pointerY = 0;
		pointerX2 = y;
		pointerY2 = 240 - x;
		firePressed = true;
		pointerDown = false;
		pendingAction = 2;
		lastInputTime = System.currentTimeMillis();
		keyMode = false;
	}
	
	protected final synchronized void pointerDragged(int x, int y)
	{
		if (state == 6)
		{
			TouchHandler.pointerDragged(x, y);
		}
		
		pointerDown = true;
		pointerX = y;
		pointerY = 240 - x;
		pendingAction = 4;
		keyMode = false;
	}

	/**
	 * Must run before any add call, because those calls index actionQueues and buttonUsed
	 * directly.
	 */
	private static void initButtonQueues()
	{
		actionQueues = new Vector[3];
		
		for (int i = 0; i < 3; i++)
		{
			actionQueues[i] = new Vector();
		}
		
		buttonUsed = new byte[50];
		
		for (int i = 0; i < 50; i++)
		{
			buttonUsed[i] = 0;
		}
		
		buttonFrame = -1;
		
		buttonCount = -1;
		
		pressedButton = -1;
	}
	
	/**
	 * Runs once per frame. A pending delayed release is finished first; otherwise queues are
	 * scanned from priority 2 down to 0, and each one from its newest button back, so later
	 * buttons win overlaps. An action that hits no button clears every key state.
	 */
	private void updateTouchInput()
	{
		// a released button stays shown as pressed for a couple of frames
		if (releaseDelay > 0)
		{
			releaseDelay--;
			
			holdTicks = 0;
			
			if (releaseDelay == 0)
			{
				releaseActive = true;
				
				keyReleased(activeButton.keyCode);
				
				holdTicks = 0;
				
				MenuButton.selectedIndex = -1;
				
				pressedButton = -1;
				
				pendingButton = 0;
			}
			
			return;
		}
		
		if (pendingAction != 0)
		{
			keyMode = false;
			
			for (int prio = 2; prio >= 0; prio--)
			{
				Vector queue = actionQueues[prio];
				
				for (int i = queue.size() - 1; i >= 0; i--)
				{
					MenuButton btn = getButton(prio, i);
					
					if (btn == null)
					{
						continue;
					}

					if ((pendingAction & 5) != 0 && btn.contains(pointerX, pointerY))
					{
						// Moving onto a different held button clears the old key states before the
						// new press.
						if (pendingButton != 0 && pendingButton != btn.keyCode)
						{
							clearKeyStates();
							
							pendingButton = 0;
						}
						
						// Only buttons above priority 0 are remembered as held.
						if (prio > 0)
						{
							pendingButton = btn.keyCode;
						}
						
						activeButton = btn;
						
						pressedButton = btn.highlightId;
						
						pressActive = true;
						
						keyPressed(btn.keyCode);
						
						tapCount++;
						
						return;
					}

					if (pendingAction == 2 && btn.contains(pointerX2, pointerY2))
					{
						if (pendingButton != 0 && pendingButton != btn.keyCode)
						{
							clearKeyStates();
							
							pendingButton = 0;
						}
						
						if (prio == 1)
						{
							pendingButton = btn.keyCode;
						}
						
						activeButton = btn;
						
						// With 2, the next two calls count down, and the second one sends
						// keyReleased.
						releaseDelay = 2;
						
						// Buttons without a sprite (spriteIndex below 0) release at once, since
						// nothing needs to show the pressed state.
						if (btn.highlightId < 0 || releaseDelay <= 0)
						{
							pressedButton = -1;
							
							MenuButton.selectedIndex = -1;
							
							pendingButton = 0;
							
							releaseActive = true;
							
							keyReleased(btn.keyCode);
							
							releaseDelay = 0;
							
							return;
						}
						
						pressedButton = btn.highlightId;
						
						return;
					}
				}
			}
			
			pressedButton = -1;
			
			MenuButton.selectedIndex = -1;
			
			pendingButton = 0;
			
			clearKeyStates();
		}
	}
	
	/**
	 * Anchor bit 8 shifts left by half the width and bit 4 by the full width; bits 32 and 64 do
	 * the same vertically. Padding then grows the rectangle on every side, so x 100, w 40, bit 8
	 * and padX 5 give x 75 and width 50. Returns the queue index, or -1 for a reused id or a
	 * priority of 3 or more.
	 */
	private static int addButton(int prio, int id, int kind, int x, int y, int w, int h, int highlightId, int keyCode, int style, int anchor, int padX, int padY)
	{
		if (buttonUsed[id] > 0)
		{
			return -1;
		}
		
		// The id is marked used before the priority check, so a rejected priority still uses up
		// the id.
		buttonUsed[id] = 1;
		
		if (prio >= 3)
		{
			return -1;
		}
		
		if ((anchor & 8) != 0)
		{
			x -= w >> 1;
		}
		
		else if ((anchor & 4) != 0)
		{
			x -= w;
		}
		
		if ((anchor & 32) != 0)
		{
			y -= h >> 1;
		}
		
		else if ((anchor & 64) != 0)
		{
			y -= h;
		}
		
		MenuButton btn = new MenuButton(0, 0, id, x - padX, y - padY, w + (padX << 1), h + (padY << 1), highlightId, keyCode, style);
		
		actionQueues[prio].addElement(btn);
		
		actionQueues[prio].size();
		
		buttonCount++;
		
		return actionQueues[prio].size() - 1;
	}
	
	private static int addParentButton(int prio, int id, int unusedKey, int highlightId, int keyCode, int style)
	{
		// A repeated id leaves buttonFrame unchanged, so menus drawn again attach their children to
		// the existing button.
		if (buttonUsed[id] > 0)
		{
			buttonCount = -1;
			
			return -1;
		}
		
		buttonUsed[id] = 1;
		
		if (prio >= 3)
		{
			return -1;
		}
		
		MenuButton b = new MenuButton(0, id, highlightId, keyCode, style);
		
		actionQueues[prio].addElement(b);
		
		buttonFrame = actionQueues[prio].size() - 1;
		
		buttonCount++;
		
		return actionQueues[prio].size() - 1;
	}
	
	/**
	 * Finds the parent by its queue index, widens the parent's bounds (-1 means unset) to cover
	 * the anchored rectangle, and adds a child that copies the parent's id, sprite, key and style.
	 * Returns the child's index.
	 */
	private static int addChildItem(int prio, int parentIndex, int x, int y, int width, int height, int anchor, int pressRow, int pressCol)
	{
		if (parentIndex < 0)
		{
			return -1;
		}
		
		MenuButton parent = getButton(prio, parentIndex);
		
		int w = width;
		
		int h = height;
		
		if ((anchor & 8) != 0)
		{
			x -= w >> 1;
		}
		
		else if ((anchor & 4) != 0)
		{
			x -= w;
		}
		
		if ((anchor & 32) != 0)
		{
			y -= h >> 1;
		}
		
		else if ((anchor & 64) != 0)
		{
			y -= h;
		}
		
		// grow the parent's bounding box to enclose the child
		if (x < parent.bounds[0] || parent.bounds[0] == -1)
		{
			parent.bounds[0] = x;
		}
		
		if (y < parent.bounds[1] || parent.bounds[1] == -1)
		{
			parent.bounds[1] = y;
		}
		
		if (x + w > parent.bounds[2] || parent.bounds[2] == -1)
		{
			parent.bounds[2] = x + w;
		}
		
		if (y + h > parent.bounds[3] || parent.bounds[3] == -1)
		{
			parent.bounds[3] = y + h;
		}
		
		MenuButton child = new MenuButton(0, 0, parent.id, x, y, w, h, parent.highlightId, parent.keyCode, parent.style);
		
		parent.children.addElement(child);
		
		return parent.children.size() - 1;
	}
	
	/**
	 * Returns null for a priority of 3 or more, or for an index past the end of the queue.
	 */
	private static MenuButton getButton(int prio, int index)
	{
		if (prio >= 3)
		{
			return null;
		}
		
		if (index >= actionQueues[prio].size())
		{
			return null;
		}
		
		return (MenuButton) actionQueues[prio].elementAt(index);
	}

    /*
     * Holds all of the game canvas's state in static fields and supplies helpers that load map tables
     * from SoundPlayer, run a map's checkpoint script and draw highlighted menu buttons. loadMapData fills
     * flat tables with 22 parameters per map plus five command lists per map. loadMapScript then picks
     * one list into checkpoints, resets the script cursor and derives the mode, thresholds, laps and
     * finish line. runScript, checkWait and isScriptFinished move that cursor forward using key input
     * and a countdown measured in frameDelta units. Menu buttons sit in three Vector queues, and a
     * 50-entry usage array is kept in step as buttons are removed.
     */


    /**
     * Drains queue 2, then 1, then 0, so every removal also clears that button's slot and its
     * buttonFrame count. It then wipes all 50 slots and sets both counters to the -1 sentinel.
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

        buttonFrame = -1;
        buttonCount = -1;
    }

    /**
     * Removes the element at index 0. A type 1 button also lowers buttonFrame, and the button's id
     * is used as its slot in buttonUsed, which is freed.
     */
    private static void dequeueAction(int queue, int position) {
        if (actionQueues[queue].size() > 0) {
            MenuButton button;
            if ((button = getButton(queue, 0)).type == 1) {
                --buttonFrame;
            }

            buttonUsed[button.id] = 0;
            actionQueues[queue].removeElementAt(0);
        }
    }

    /**
     * Drains queue 1 from the front, counting down from its starting size, with the same slot and
     * buttonFrame bookkeeping as dequeueAction.
     */
    private static void clearActionQueue(int queue) {
        for (int remaining = actionQueues[1].size(); remaining > 0; --remaining) {
            MenuButton button;
            if ((button = getButton(1, 0)).type == 1) {
                --buttonFrame;
            }

            buttonUsed[button.id] = 0;
            actionQueues[1].removeElementAt(0);
        }

    }

    /**
     * Highlighting is ignored while the active button's id is 15 or higher. Otherwise a
     * highlighted button shows the pressed frame (pressedButton) while one is pressed.
     */
    private static void drawSprite(SpriteSheet sprite, int frame, int x, int y, int bank, boolean highlighted) {
        if (activeButton != null && activeButton.id >= 15) {
            highlighted = false;
        }

        // highlighted: the pressed frame is drawn while a button is pressed
        if (highlighted && releaseDelay % 10 < 5 && pressedButton >= 0) {
            if (highlighted && pressedButton >= 0) {
                sprite.drawSequence(graphics, pressedButton, x, y, 0);
            }
        } else {
            sprite.drawSequence(graphics, frame, x, y, 0);
        }

    }

    /**
     * This variant ignores highlighting for ids below 15, and it passes bank through as the draw
     * transform.
     */
    private static void drawSpriteAlt(SpriteSheet sprite, int frame, int x, int y, int drawTransform, boolean highlighted) {
        if (activeButton != null && activeButton.id < 15) {
            highlighted = false;
        }

        if (highlighted && releaseDelay % 10 < 5 && pressedButton >= 0) {
            if (highlighted && pressedButton >= 0) {
                sprite.drawSequence(graphics, pressedButton, x, y, drawTransform);
            }
        } else {
            sprite.drawSequence(graphics, frame, x, y, drawTransform);
        }

    }

    /**
     * Draws a 29x94 rectangle at (x-14, 153) and a 25x90 rectangle inside it at (x-12, 155), which
     * leaves a 2-pixel border. The two colours swap while highlighted and a button is pressed. For example, x = 100
     * puts the outer edge at 86.
     */
    private static void drawBar(int color1, int color2, int x, int y, int h, int w, int anchor, boolean highlighted) {
        int left = x - 12;
        if (activeButton != null && activeButton.id >= 15) {
            highlighted = false;
        }

        if (highlighted && releaseDelay % 10 < 5 && pressedButton >= 0) {
            if (highlighted && pressedButton >= 0) {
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
    private static int addTapAnywhereButton() {
        return addButton(0, 0, 0, 1, 1, 398, 238, -1, 53, 0, 0, 0, 0);
    }

    private static void removeTapAnywhereButton() {
        dequeueAction(0, 0);
    }

    /**
     * On screen 32 the selection is copied only when colorPickerOpen is set or the current item is 0.
     * The dirty and changed flags are raised only if the stored value actually changes.
     */
    private static void applyTouchSelection(int menuSlot) {
        if (activeButton != null && MenuButton.selectedIndex >= 0) {
            int previous = cursorPos[menuSlot];
            if (state != 32 || colorPickerOpen || currentItem == 0) {
                cursorPos[menuSlot] = MenuButton.selectedIndex;
            }

            if (previous != cursorPos[menuSlot]) {
                menuChanged = true;
                dirtyFlags[menuSlot] = true;
            }
        }

    }

    /**
     * Reads count maps in stream order. Each map has 22 parameters, then an optional extras list,
     * then five command lists. The parameters are stored at map*22 + field, so map 2, field 7
     * lands at index 51.
     */
    private static void loadMapData(int count, short[] params, short[][] unlockLists, short[][][] commands) {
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
                unlockLists[map] = new short[length];

                for (field = 0; field < length; ++field) {
                    unlockLists[map][field] = (short)readShort();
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
     * sixFieldRecords has 6 columns per row.
     */
    private static int getSixFieldValue(int row, int column) {
        return sixFieldRecords[row * 6 + column];
    }

    /**
     * frameTable has 22 columns per map, the same layout that loadMapData writes.
     */
    private static int getMainMapParam(int row, int column) {
        return frameTable[row * 22 + column];
    }

    private static int getAltMapParam(int row, int column) {
        return secondFrameTable[row * 22 + column];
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
                    short scanOp = checkpoints[scan + 1];
                    scan += checkpoints[scan] + 1;
                    if (scanOp == 9) {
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
                        cameraY = getSixFieldValue(checkpoints[checkpointIndex + 2], 1);
                        cameraX2 = getSixFieldValue(checkpoints[checkpointIndex + 2], 2);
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
                        // the cue entry from fourFieldRecords at index cue*4 and pauses the script.
                        waitTicks = waitStart;
                        cueId = checkpoints[checkpointIndex + 4];
                        short cue = scriptArgs[checkpoints[checkpointIndex + 2]];
                        cueSfx = fourFieldRecords[cue << 2];
                        scriptRunning = false;
                        break;
                    case 8:
                        waitTicks = checkpoints[checkpointIndex + 2];
                        waitStart = checkpoints[checkpointIndex + 2];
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
            sprites[43].setCurrentLayer(10);
            drawMenuBackground(false);
            // Each portrait is bottom-aligned so its lower edge sits at y = 113 (120 - height -
            // 7).
            int height = sprites[43].getSequenceHeight(scriptArgs[0]);
            sprites[43].drawSequence(graphics, scriptArgs[0], 15, 120 - height - 7, 0);
            // A second portrait is drawn at the right with transform 1, but only when it differs
            // from the first.
            if (scriptArgs[0] != scriptArgs[1]) {
                height = sprites[43].getSequenceHeight(scriptArgs[1]);
                sprites[43].drawSequence(graphics, scriptArgs[1], 385, 120 - height - 7, 1);
            }

            drawListFrame(0, 98, 400, 120, 0);
            uiSprites[0].setCurrentLayer(0);
            drawEntryText(cueSfx, 0, 170, 107, 6);
            uiSprites[0].setCurrentLayer(0);
            addButton(2, 17, 0, 378, 223, 60, 60, 0, 7, 10, 0, 10, 10);
            drawSpriteAlt(sprites[45], 11, 369, 223, 0, pressedButton == 0);
            drawScrollingText(SoundPlayer.entryText(cueId), 10, 127, 90, 380);
            addTapAnywhereButton();
            // The prompt switches between frames 32 and 33 every 6 frames.
            if (frameCounter % 12 < 6) {
                sprites[46].drawSequence(graphics, 32, 15, 196, 0);
            } else {
                sprites[46].drawSequence(graphics, 33, 15, 196, 0);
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
            commands = secondMapCommands[row][set];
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
            newUnlock = true;
        } else {
            newUnlock = false;
        }

        // The mode is the lowest set bit of parameter 7.
        gameMode = lowestSetBit(getMapParam(map, lastSelection, 7, alt));
        goals[0] = getMapParam(map, lastSelection, 12, alt);
        goals[1] = getMapParam(map, lastSelection, 13, alt);
        goals[2] = getMapParam(map, lastSelection, 14, alt);
        goals[3] = getMapParam(map, lastSelection, 15, alt);
        // In modes 2, 3 and 5, thresholds 0 to 2 are scaled by 1000. For example, a stored 45
        // becomes 45000. Threshold 3 is also scaled in mode 7.
        if (gameMode == 2 || gameMode == 3 || gameMode == 5) {
            goals[0] *= 1000;
            goals[1] *= 1000;
            goals[2] *= 1000;
        }

        if (gameMode == 3 || gameMode == 2 || gameMode == 5 || gameMode == 7) {
            goals[3] *= 1000;
        }

        opponentSlots = getMapParam(map, lastSelection, 10, alt);
        getMapParam(map, lastSelection, 8, alt);
        totalLaps = getMapParam(map, lastSelection, 4, alt);
        // The tutorial, or mode 5, sets totalLaps to 100.
        if (tutorialMode || gameMode == 5) {
            totalLaps = 100;
        }

    }

    private static void setCommandSet(int map, int teamId, boolean useAltSet) {
        if (!useAltSet) {
            commandSet = map;
        } else {
            commandSet = (map << 2) + teamId;
        }

    }

    /**
     * Only the non-alternate path updates commandSet as a side effect. The alternate path reads
     * secondFrameTable at row map*4 + stageSlot.
     */
    private static int getMapParam(int map, int stageSlot, int param, boolean useAltSet) {
        if (!useAltSet) {
            commandSet = map;
            return getMainMapParam(map, param);
        }
        return getAltMapParam((map << 2) + stageSlot, param);
    }

    private static boolean isScriptFinished() {
        if (checkpoints == null) {
            return true;
        } else if (keyStates[19] < 0) {
            waitTicks = -1L;
            scriptDone = true;
            stateInit = true;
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
                    waitTicks -= frameDelta;
                }

                return false;
            }
        }
    }

    /**
     * Any exception is swallowed, so a missing resource leaves the reader in whatever state it
     * had.
     */
    private static void openPack(String name) {
        try {
            SoundPlayer.open(name);
        } catch (Exception e) {
        }
    }

    private static void seekFirstEntry(int id) {
        try {
            SoundPlayer.seekTo(0);
        } catch (Exception e) {
        }
    }

    /**
     * On a read failure this and the next two readers return -1 instead of throwing, and the
     * caller must handle that value.
     */
    private static int readUnsignedByte() {
        try {
            return SoundPlayer.readByte();
        } catch (Exception e) {
            return -1;
        }
    }

    private static int readCount() {
        try {
            return SoundPlayer.readUnsignedByte();
        } catch (Exception e) {
            return -1;
        }
    }

    private static int readShort() {
        try {
            return SoundPlayer.readUnsignedShort();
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
            speedLines[i][0] = SoundPlayer.randomRange(0, 2048);
            speedLines[i][1] = SoundPlayer.randomRange(0, 50);
        }

    }

    /**
     * Multiplies, then shifts right by 12 (a divide by 4096). With value 4096, metric (km/h, x3.6) gives
     * 14745 >> 12 = 3, and imperial (mph, x2.237) gives 9162 >> 12 = 2.
     */
    static final int toDisplaySpeed(int value) {
        if (value == 0) {
            return 0;
        } else {
            return metricUnits ? value * 36 / 10 >> 12 : value * 2237 / 1000 >> 12;
        }
    }
}
