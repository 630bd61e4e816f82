/*
 * A final MIDP Canvas that also implements Runnable, so one object can be shown on the display and
 * can also serve as a thread body. All of its state lives in static fields, so every instance and
 * every thread that touches the class share one copy. Only menuIds and altMenuIds get values where
 * they are declared. Every other field starts at the Java default of 0, false or null until
 * something assigns it, and the blank finals get their single value during class initialization.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Being final, the class cannot be subclassed. Because its fields are static rather than
 * per-instance, a second GameCanvas created alongside the first would read and overwrite the same
 * values instead of getting its own.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private static int[] baseValues;
	/**
	 * Neither this array nor altMenuIds is final, so any code in the class can replace the
	 * reference or change an element. Every reader then sees the change, since the arrays are
	 * shared statics.
	 */
	private static int[] menuIds = {123, 124, 125, 130, 147, 126};
	/**
	 * Has the same length, six, as menuIds and differs from it only at index 0 (131 here, 123
	 * there). Picking one array or the other for the same index therefore changes only the first
	 * entry, and any index from 0 to 5 is valid in both.
	 */
	private static int[] altMenuIds = {131, 124, 125, 130, 147, 126};
	private static int[] offsetsX;
	private static int[] offsetsY;
	private static int[] widths;
	private static int[] heights;
	private static int[] colors;
	/**
	 * A Java two-dimensional array is an array of separately allocated row arrays, so rows may
	 * differ in length or be null. Code that walks this table, or the other multi-level tables
	 * below, must check each row's own length.
	 */
	private static int[][] colorTable;
	private static int[] palette;
	private static byte[][] byteRows;
	private static int[][] positionTable;
	private static int[][] sizeTable;
	private static int[][] offsetTable;
	private static int rowCount;
	private static int[][][] frameData;
	private static int[][] frameTable;
	/**
	 * BASE_VALUE, BASE_TABLE and STEP_VALUE are blank finals. The language requires each to be
	 * assigned exactly once while the class initializes, and the reference cannot change after
	 * that. The rows and elements inside BASE_TABLE can still be written, because final fixes only
	 * the reference.
	 */
	static final int BASE_VALUE;
	static final int[][] BASE_TABLE;
	static final int STEP_VALUE;
	private static int[][] cellTable;
	private static byte[][] byteTable;
	private static int[] indices;
	private static boolean initialized;
	private static int loadStep;
	private static boolean loading;
	/**
	 * A Graphics handed to Canvas.paint is valid only during that call, while one obtained from
	 * Image.getGraphics stays usable for as long as its image exists. Which kind is stored in this
	 * package-visible field decides how long it may be drawn with.
	 */
	static Graphics graphics;
	/**
	 * If these long fields hold millisecond counts, keeping them as long matters. An int
	 * millisecond count passes Integer.MAX_VALUE (2147483647) after about 24.8 days and wraps
	 * negative, which would make elapsed-time differences go wrong.
	 */
	private static long lastTime;
	/**
	 * Java bytes are signed, so a stored 200 reads back as -56 (200 - 256). Code that treats bytes
	 * in this array or the other byte arrays as 0 to 255 has to mask them with & 0xFF.
	 */
	static byte[] data;
	private static byte[] buffer;
	private static byte[] tempBuffer;
	/**
	 * This and the other flags are plain statics, not volatile. Under the Java memory model, a
	 * write made on one thread, such as the one executing run, is only guaranteed to be seen by
	 * another thread after both synchronize on a shared lock.
	 */
	static boolean running;
	private static long startTime;
	private static boolean paused;
	/**
	 * Stays 0 until assigned. Integer division by this value or by screenHeight before then throws
	 * ArithmeticException, and sizes computed from it come out as 0.
	 */
	static int screenWidth;
	static int screenHeight;
	private static long frameTime;
	static long elapsedTime;
	static int gameState;
	private static int previousState;
	private static int nextState;
	private static int stateTimer;
	private static byte stateFlag;
	static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static boolean repaintNeeded;
	private static boolean keyLocked;
	private static boolean shown;
	private static int frameCount;
	private static Graphics bufferGraphics;
	private static Image bufferImage;
	private static boolean bufferReady;
	private static boolean fullRedraw;
	private static boolean partialRedraw;
	private static boolean clipped;
	private static Graphics backgroundGraphics;
	private static int backgroundX;
	private static int backgroundY;
	private static int backgroundWidth;
	private static Image backgroundImage;
	private static Image overlayImage;
	/**
	 * Sprite, Actor and Controller are not imported. With no package declaration, they resolve to
	 * types in the same, unnamed package as this class.
	 */
	private static Sprite mainSprite;
	private static Sprite overlaySprite;
	private static Sprite[] sprites;
	private static byte[] spriteFlags;
	private static boolean spritesLoaded;
	private static int[] spriteOrder;
	private static boolean sortNeeded;
	private static boolean animating;
	private static boolean[] visibility;
	private static int[] animFrames;
	private static int animIndex;
	private static int animTimer;
	static byte[] levelData;
	static int level;
	private static int[] levelScores;
	private static boolean levelLoaded;
	static boolean levelComplete;
	static int[] scores;
	private static String title;
	private static String message;
	private static int messageX;
	private static int messageY;
	private static int messageWidth;
	private static int messageHeight;
	private static boolean messageVisible;
	private static int messageTimer;
	private static int[] lineStarts;
	private static int[] lineWidths;
	private static byte[] charWidths;
	private static int[][] glyphTable;
	private static byte[][] fontData;
	private static byte[][][] mapLayers;
	private static byte[] mapRow;
	private static int[] mapOffsets;
	private static int[] mapSizes;
	private static byte[][] mapCells;
	private static byte[] tileFlags;
	private static int[][] tileTable;
	private static int[][] tileColors;
	private static byte[] tileTypes;
	/**
	 * Values in short arrays are limited to -32768 to 32767. Storing a larger int needs a cast and
	 * wraps, for example 40000 becomes -25536 (40000 - 65536). Indices held this way can therefore
	 * address at most 32768 entries.
	 */
	private static short[][] tileIndices;
	private static byte tileMode;
	private static int mapWidth;
	private static int mapHeight;
	private static boolean mapDirty;
	private static boolean mapScrolling;
	private static byte scrollDirection;
	private static int[] scrollOffsets;
	private static boolean scrollLocked;
	private static boolean scrollWrapped;
	static boolean gamePaused;
	static boolean gameOver;
	private static int cameraX;
	private static int cameraY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int[] cameraBounds;
	private static byte[][] objectData;
	private static byte[][][] objectGroups;
	private static byte[] objectTypes;
	private static int[][] objectPositions;
	private static int objectCount;
	private static int activeObjectCount;
	private static int objectIndex;
	static int playerX;
	static int playerY;
	static int playerDirection;
	private static int playerSpeedX;
	private static int playerSpeedY;
	private static int playerFrame;
	private static long playerTime;
	static int playerState;
	private static int playerWidth;
	private static int playerHeight;
	private static int playerLives;
	private static int playerEnergy;
	private static int playerScore;
	private static int playerBonus;
	static boolean playerAlive;
	static Sprite[] enemySprites;
	private static int[] enemyStates;
	private static byte[][] enemyData;
	private static Image[][] imageSets;
	private static int imageSetIndex;
	private static int[] enemyX;
	private static int[] enemyY;
	private static boolean[] enemyActive;
	private static int enemyCount;
	private static int enemyTimer;
	private static int enemyIndex;
	static int enemyLimit;
	private static Sprite[] effectSprites;
	static Sprite playerSprite;
	private static int effectX;
	private static int effectY;
	private static boolean effectActive;
	private static short[] effectFrames;
	private static short[][] effectTable;
	private static byte[] effectTypes;
	private static String[] texts;
	private static Sprite cursorSprite;
	private static int cursorX;
	private static int cursorY;
	static int selectedIndex;
	private static int firstVisibleIndex;
	static int itemCount;
	private static int itemHeight;
	private static int itemWidth;
	private static int listX;
	static int listY;
	private static int listWidth;
	private static int listHeight;
	private static int listScroll;
	static int menuX;
	static int menuY;
	static int menuWidth;
	static int menuHeight;
	private static int menuSelection;
	private static int menuState;
	private static int[] menuItems;
	private static int[] menuValues;
	private static Image menuImage;
	private static Sprite menuSprite;
	private static int hudX;
	private static int hudY;
	private static int hudWidth;
	private static int hudHeight;
	private static int hudValue;
	private static int hudMaxValue;
	private static int barX;
	private static int barY;
	private static int barWidth;
	private static int barHeight;
	private static int barValue;
	private static int barColor;
	private static int barTimer;
	private static Image[] images;
	private static int imageX;
	private static int imageY;
	static int viewX;
	static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int viewOffsetX;
	private static int viewOffsetY;
	static byte language;
	private static short[] textOffsets;
	static int soundId;
	static int soundVolume;
	static int musicId;
	static int musicVolume;
	static int soundTimer;
	static int[] soundQueue;
	static int[] soundLengths;
	static byte[] soundData;
	static int soundCount;
	static boolean musicPlaying;
	static int loopCount;
	private static int loopIndex;
	private static byte[] pathData;
	private static short[][][] pathTable;
	static short[][] pathPoints;
	private static int pathIndex;
	private static int[] pathLengths;
	private static int[][] pathNodes;
	private static byte[] pathFlags;
	static short[][] routePoints;
	static short[][] routeTargets;
	static int[] routeX;
	static int[] routeY;
	private static int routeIndex;
	static byte[] routeTypes;
	static short[] routeStarts;
	static short[] routeEnds;
	static byte[] routeFlags;
	private static int[] trackIds;
	static int[] trackX;
	static int[] trackY;
	static int[] trackZ;
	static int[] trackSpeeds;
	static int[] trackAngles;
	static int[] trackStates;
	private static int[] trackStarts;
	private static int[] trackEnds;
	private static int[] trackLengths;
	private static int[] trackCounts;
	private static short[] actorIds;
	private static Actor[][] actorGrid;
	private static short[] actorTypes;
	private static Actor[][] actorLayers;
	private static int actorCount;
	static int[] actorX;
	private static int[] actorZ;
	static int[] actorY;
	private static int actorIndex;
	private static int actorTimer;
	private static int actorState;
	private static int actorLimit;
	private static int actorSpacing;
	private static int[] actorOrder;
	private static short[] waveIds;
	private static short[] waveDelays;
	private static int waveIndex;
	private static int waveTimer;
	private static int waveCount;
	private static int waveLength;
	private static int spawnX;
	private static int spawnY;
	private static int spawnTimer;
	private static int spawnCount;
	private static int spawnLimit;
	private static int spawnDelay;
	private static int[] spawnPositions;
	private static int[] spawnTypes;
	private static int[] spawnTimes;
	private static int targetX;
	private static int targetY;
	static Actor player;
	static Actor target;
	static boolean targetLocked;
	static int targetIndex;
	static Actor leader;
	static int leaderIndex;
	static Actor boss;
	static Actor projectile;
	static Actor pickup;
	private static Actor tempActor;
	static Actor[] actors;
	static int stageIndex;
	static int stageCount;
	private static int stageTimer;
	private static int stageState;
	private static String stageName;
	private static int stageScore;
	static long totalTime;
	static int[] highScores;
	private static boolean highScoreReached;
	static int bonusScore;
	private static int bonusTimer;
	private static int bonusIndex;
	private static boolean bonusActive;
	private static int comboCount;
	private static int comboTimer;
	static boolean comboActive;
	private static int hitCount;
	private static int missCount;
	static int accuracy;
	private static boolean hitFlash;
	private static int[][] hitTable;
	private static int shakeX;
	private static int shakeY;
	private static boolean shaking;
	private static int shakeTimer;
	static int difficulty;
	static boolean tutorialMode;
	private static boolean tutorialShown;
	private static int[] tutorialSteps;
	private static int tutorialStep;
	private static boolean hintVisible;
	private static boolean hintPending;
	private static boolean hintDone;
	static boolean demoMode;
	static int demoStep;
	private static boolean demoFinished;
	private static long demoTime;
	private static boolean confirmVisible;
	private static int confirmSelection;
	private static String confirmText;
	private static boolean dialogVisible;
	private static int[] dialogLines;
	private static int[] dialogWidths;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static boolean dialogClosing;
	/**
	 * final fixes only the array reference. Its elements can still be overwritten by this class
	 * or, since the field is package-visible, by any class in the same package.
	 */
	static final int[] KEY_TABLE;
	private static int keyState;
	private static int keyPressed;
	private static int keyReleased;
	private static int lastKey;
	private static int[] keyBuffer;
	/**
	 * The only public field in the class, so code in any package can read or change it. Every
	 * other field is private or package-visible.
	 */
	public static int keyRepeat;
	private static boolean[] keyFlags;
	private static int pointerX;
	private static int pointerY;
	private static int pointerStartX;
	private static int pointerStartY;
	private static int dragX;
	private static int dragY;
	private static int touchTimer;
	private static int touchIndex;
	private static int[] touchAreas;
	private static int[][] buttonAreas;
	private static boolean pointerPressed;
	private static boolean dragging;
	private static int softKeyState;
	private static String leftSoftKeyText;
	private static String rightSoftKeyText;
	private static boolean leftSoftKeyVisible;
	private static boolean rightSoftKeyVisible;
	private static int[] optionValues;
	private static int optionIndex;
	private static boolean optionChanged;
	private static boolean optionsSaved;
	private static int progress;
	private static int progressMax;
	private static boolean loadingDone;
	private static boolean loadingFailed;
	private static int loadingStep;
	private static int loadingTimer;
	private static int loadingTotal;
	private static boolean transitionActive;
	private static int transitionTimer;
	private static int transitionType;
	private static int transitionX;
	private static int transitionY;
	private static int transitionSpeed;
	private static int[] particleStates;
	private static int[][] particlePositions;
	private static int[][] particleSpeeds;
	private static int[][] particleColors;
	private static int[][] particleLifetimes;
	private static int[] particleCounts;
	private static byte[][] patternData;
	private static byte[] patternRow;
	private static byte[][][] patternSets;
	private static int[][] patternOffsets;
	private static int patternIndex;
	private static int patternTimer;
	private static int patternX;
	private static int patternY;
	private static int[][] gridValues;
	private static boolean gridVisible;
	private static short[] gridCells;
	private static boolean gridChanged;
	private static boolean gridLocked;
	/**
	 * Each Vector synchronizes its own methods, so a single addElement or removeElementAt is
	 * atomic across threads. A check-then-act sequence such as size followed by elementAt still
	 * needs an outer lock to stay consistent. The raw Vector type returns elements as Object, so
	 * readers must cast them.
	 */
	private static Vector[] queues;
	private static int queueIndex;
	private static byte[] queueFlags;
	private static int fadeLevel;
	private static int fadeTarget;
	private static int fadeSpeed;
	private static int fadeColor;
	private static boolean fadingIn;
	private static boolean fadingOut;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int scrollLimit;
	private static int scrollStep;
	private static Controller controller;
	private static int controllerState;
	private static int controllerTimer;
	private static long lastUpdateTime;
	private static boolean updatePending;
	/**
	 * Like the other short arrays, these coordinates hold at most 32767. Products or sums of two
	 * entries should be computed in int, which Java does automatically for short arithmetic, and
	 * cast back only after checking the range.
	 */
	private static short[] curveX;
	private static short[] curveY;
	private static short[] curveZ;
	private static short[] curveAngles;
	private static short[][] curvePoints;
	private static short[][][] curveSegments;
	private static short[] shapeIndices;
	private static short[][] shapeVertices;
	private static short[][][] shapeFaces;
	private static int shapeCount;
	private static int vertexCount;
	private static int faceCount;
	private static int shapeIndex;
	private static int rotation;
	private static int rotationSpeed;
	private static int scale;
	private static short[] depthBuffer;
	private static int depthMin;
	private static int depthMax;
	private static boolean depthSorted;
	private static short[] sortOrder;
	private static boolean timerRunning;
	/**
	 * timerStart and timerPause are long, matching the other time fields. Subtracting two of them
	 * gives an elapsed span without the wrap that int arithmetic would hit on large counts.
	 */
	private static long timerStart;
	private static long timerPause;
	private static boolean exitRequested;
	private static boolean suspended;
}
