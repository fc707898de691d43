/*
 * Runs the game on a MIDP Canvas. The constructor makes the canvas the current screen of
 * Gloft13_2.instance and starts a thread that runs this same object as its Runnable. Nearly all
 * game data lives in public static fields, so any class can read or write it, and a second
 * GameCore would share every field with the first. The declaration initializers run first at class
 * load, then the static block fills the fixed tables and start values. The platform's hideNotify
 * and showNotify callbacks, together with pause, resume and release, stop audio, save the playing
 * sound in resumeSound and lock input while the game is off screen.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCore extends Canvas
        implements Runnable {
    /**
     * The current time in milliseconds is cast to int, which keeps only its low 32 bits. The start
     * value therefore differs between runs and can be negative.
     */
    public static int seed = (int) System.currentTimeMillis();
    public static String version = "x.x.x";
    /**
     * This is the standard MIDlet attribute name under which the application descriptor or
     * manifest stores the suite's version string.
     */
    public static String midletVersionKey = "MIDlet-Version";
    public static String gameTag = "XIII2";

    public static int cameraOffsetX;
    public static int cameraOffsetY;

    public static boolean autoScrollLevel;

    public static int screenState;
    public static int nextScreen;
    public static int previousScreen;
    public static int pausedScreen;
    public static String[] loadingLabels;
    public static int frameTick = 0;
    public static int confirmTimer = 0;
    public static int pendingCommand = 0;
    public static int chosenChoice = 0;
    public static int scrollStep;
    public static int scrollSpeed;
    /**
     * Set by pause and cleared only in resume. Resume makes the canvas current again only while
     * this is true.
     */
    public static boolean paused = false;
    /**
     * True from hideNotify until the next showNotify.
     */
    public static boolean hidden = false;
    /**
     * Volatile because the constructor starts a second thread. A write from one thread becomes
     * visible to the other without locking.
     */
    public static volatile boolean inPaint = false;

    public static Animation splashSprite;
    public static Animation loadingBarSprite;
    public static Animation fontSprite;
    public static Animation bannerSprite;
    public static Animation secondTilesetSprite;
    public static Animation tilesetSprite;

    public static Animation[] sprites;
    public static boolean[] spriteLoaded;

    public static Animation backdropSprite;
    public static Animation menuSprite;
    public static Animation iconSprite;
    public static Animation ratingSprite;

    public static int viewX = 0;
    public static int viewY = 0;
    public static int panelFrames = 0;
    public static int[] panelScrollX = {-344, 0, -695};
    /**
     * panelScrollY has seven entries and panelDurations only six, so an index that is valid for the
     * first is not always valid for the second.
     */
    public static int[] panelScrollY = {-12, -12, -12, 0, 0, 0, 0};
    public static int panelIndex = 0;
    public static int[] panelDurations = {57, 72, 109, 0, 0, 0};
    public static int bandScrollStartX = 1298;
    public static int bandScrollEndX = 1690;
    public static int bandScrollY = -53;

    public static Animation[] bandTilesets;
    public static Actor previewBack;
    public static Actor previewMiddle;
    public static Actor previewFront;
    public static Actor firstPanelHero;
    public static Actor secondPanelHero;
    public static Actor thirdPanelHero;
    public static Actor thirdPanelFigure;
    public static Actor secondPanelFigure1;
    public static Actor secondPanelFigure2;
    public static Actor secondPanelFigure3;
    public static Actor secondPanelFigure4;
    public static Actor secondPanelFigure5;
    public static Actor secondPanelFigure6;
    public static Actor firstPanelFigure;
    public static Actor leftSprite;
    public static Actor rightSprite;
    public static Actor ballSprite;
    public static Actor buttonFour;
    public static Actor bottomSprite;
    public static Actor arrowLayer;
    public static Actor bonusSprite;
    public static Actor brickSprite;
    public static Actor firstGoalCheck;
    public static Actor secondGoalCheck;
    public static Actor thirdGoalCheck;
    public static Actor fourthGoalCheck;
    public static Actor firstGoalMarker;
    public static Actor secondGoalMarker;
    public static Actor thirdGoalMarker;
    public static Actor fourthGoalMarker;
    public static Actor dialogRowActor;
    public static Actor doorLayer;
    public static Actor leftArrow;
    public static Actor rightArrow;
    public static Actor crateLayer;
    public static Actor extraTextJ;
    public static Actor centerIcon;
    public static Actor[] menuEffects;
    public static int nextMenuEffect;
    public static int selectedLineY;

    public static Actor camera;
    public static Actor player;
    public static Actor trackedActor;
    public static int whiteFlashFrames;
    private static int[] cheatKeys;
    private static int cheatIndex;
    public static boolean cheatsEnabled;
    public static int retryOverlay;
    public static int gameSubMode;
    public static int frameTwelfths;
    public static boolean hintsOn;
    public static boolean effectsOn;
    public static int paintCount;
    public static boolean menuOpen;
    public static boolean menuChanged;
    /**
     * Not allocated at class load, so it stays null until some code stores an array in it.
     * levelAvailable below is allocated.
     */
    public static boolean[] loadingHintsShown;
    public static boolean[] levelAvailable;
    public static int resumeSound;
    public static boolean actionPending;
    public static int redrawFlags;
    public static int[][] menuItems;
    public static int chunkCount;
    public static int chunkCursor;
    public static int[] chunkOffsets;
    public static byte[][] chunkData;
    public static InputStream chunkStream;
    public static boolean soundOn;
    public static int currentSound;
    public static int loadStep;
    public static int lastSound;
    public static boolean moreGamesNew;
    /**
     * Only the array is created in the static block. Each of its 31 Player slots starts out null.
     */
    public static Player[] players;
    public static String[] mimeTypes;
    public static int tickCount;
    public static Graphics graphics;
    public static int heldSound;
    public static boolean redrawNeeded;
    /**
     * All three slot arrays get 15 entries in the static block, so an index from 0 to 14 is valid
     * for each of them.
     */
    public static int[] screenStack;
    public static int[] menuRowStack;
    public static int[] menuCursorStack;
    public static int screenStackTop;
    public static int currentMenuRow;
    /**
     * hideNotify sets this to 1 or 2 when the canvas is hidden while on screen 6 or 17.
     */
    public static int menuCursor;
    /**
     * hideNotify reads menuEntries[1] when it is hidden on screen 6 or 17 and currentMenuRow is neither 4
     * nor 5. In that case the array must exist and hold at least two entries, or hiding throws.
     */
    public static int[] menuEntries;
    public static int visibleEntryCount;
    public static int selectableEntryCount;
    public static boolean quitToMenu;
    public static int playerX;
    public static int playerY;
    public static int playerDx;
    public static int playerDy;
    public static int playerState;
    public static int playerFrame;
    public static int playerDir;
    public static boolean playerHit;
    public static int lives;
    public static int score;
    public static int[] scoreTable;
    public static int ammo;
    public static int health;
    public static int armor;
    public static int drawnEntry;
    public static int weaponTimer;
    public static int firstCounterX;
    public static int counterY;
    public static int lastHelpPage;
    public static int helpPage;
    public static int creditsHeight;
    public static int creditsScrollY;
    public static int creditsLastRow;
    public static int creditsBand;
    public static boolean targetLocked;
    public static int creditsSpeed;
    public static int maxDifficulty;
    public static int unlockedLevels;
    public static int aimDy;
    public static boolean zoomed;
    public static boolean shooting;
    public static boolean reloading;
    public static int currentDifficulty;
    public static int currentLevel;
    public static int currentTileset;
    public static int selectedLevel;
    public static int selectedTileset;
    public static int enemiesDefeated;
    public static int enemiesSpawned;
    public static int swayDir;
    public static int retriesUsed;
    public static int[] bestKillPercents;
    public static int[] enemyY;
    public static int[] enemyState;
    public static int[] bestRetries;
    public static int[] bestDifficulties;
    public static int[] bestScores;
    public static byte[] bestRatings;
    public static int[] bestTimes;
    public static int resultScore;
    public static int resultRating;
    /**
     * levelClearFlags, levelItemCounts and spriteLevelMasks all have 56 entries, so one index from 0
     * to 55 is valid for all three.
     */
    public static byte[] levelClearFlags;
    /**
     * The five per-level byte arrays each get 14 entries, the same length as levelAvailable,
     * levelTilesets and levelTimeLimits.
     */
    public static byte[] levelScores;
    public static byte[] levelTimes;
    public static byte[] levelKills;
    public static byte[] levelShots;
    public static byte[] levelHits;
    public static byte savedLevel;
    public static int saveIndex;
    public static byte[] levelItemCounts;
    public static byte[] collectedItemMarks;
    public static byte extrasUnlocked;
    public static int pointsSpent;
    public static int itemsConverted;
    public static byte[] unlockFlags;
    /**
     * These blank finals must be assigned exactly once, which the static block does. Final fixes
     * only the array reference, so their elements can still be overwritten.
     */
    public static final int[] unlockCosts;
    public static final int[] extrasThresholds;
    public static final int[] unlockPrerequisites;
    public static final boolean[] oddLevels;
    public static final boolean[] evenLevels;
    public static int maxHealth;
    public static int maxRetries;
    public static int[] mapTilesets;
    public static int[] levelTilesets;
    public static int[] levelSecondTilesets;
    /**
     * Every value in this table is at most 32767, so each fits in the low 15 bits of an int.
     */
    public static int[] spriteLevelMasks;
    public static int[] objectKindCodes;
    public static boolean[] objectiveDone;
    public static boolean blankFirstPlayFrame;
    public static int textPage;
    public static int textLength;
    public static int lastTextPage;
    public static int revealedChars;
    public static String currentText;
    public static String[] textPages;
    public static byte language;
    public static byte textColor;
    public static byte textStyle;
    private static String pendingText;
    private static long timedScreenDuration;
    private static long timedScreenStart;
    public static int hudDirtyBits;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudState;
    public static int hudTimer;
    public static int hudValue;
    public static int hudTarget;
    public static int hudBlink;
    public static int curtainStep;
    public static int curtainState;
    public static int sideBarsMode;
    public static int sideBarsStep;
    public static int screenRain;
    public static int topRain;
    public static boolean clockEnabled;
    public static int popupX;
    public static int popupY;
    public static int popupTimer;
    public static int hudMessageId;
    public static int shownEquipment;
    public static Actor hudRightIcon;
    public static Actor progressSprite;
    public static Actor helpSprite;
    public static int marginLeft;
    public static int marginTop;
    public static int marginRight;
    public static int marginBottom;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int bossEnergy;
    public static int bossBarBlink;
    public static Animation panelAnimation;
    public static Actor levelHudPanel;
    public static Actor timerPanel;
    public static Actor itemCounterIcon;
    public static Actor itemCounterPanel;

    /**
     * The static block allocates none of the Actor arrays from here on. Each is null, and each int
     * counter 0, until code assigns them. hasRemovals likewise starts false.
     */
    public static Actor[] actorsFirstLayer;
    public static int firstLayerCount;
    public static Actor[] ringActors;
    public static int ringCount;
    public static Actor[] levelActors;
    public static int levelActorCount;
    public static Actor[] hostiles;
    public static int hostileCount;
    public static Actor[] objectBank8;
    public static int slotCount05;
    public static Actor[] objectBank7;
    public static int slotCount06;
    public static Actor[] objectBank16b;
    public static int slotCount07;
    public static Actor[] objectBank7b;
    public static int slotCount08;
    public static Actor[] objectBank7c;
    public static int slotCount09;
    public static Actor[] objectBank6;
    public static int slotCount10;
    public static Actor[] objectBank5;
    public static int slotCount11;
    public static Actor[] slotBank12;
    public static Actor[] objectBank5b;
    public static int slotCount13;
    public static Actor[] objectBank5c;
    public static int slotCount14;
    public static Actor[] objectBank5d;
    public static int slotCount15;
    public static Actor[] objectBank5e;
    public static int slotCount16;
    public static Actor[] objectBank64;
    public static int slotCount17;
    public static Actor[] objectBank75;
    public static int slotCount18;
    public static Actor[] objectBank5f;
    public static int slotCount19;
    public static Actor[] objectBank8b;
    public static int slotCount20;
    public static Actor[] objectBank4;
    public static int slotCount21;
    public static Actor[] objectBank4b;
    public static int slotCount22;
    public static Actor[] objectBank4c;
    public static int slotCount23;
    public static Actor[] objectBank3;
    public static int slotCount24;
    public static Actor[] objectBank32;
    public static int slotCount25;
    public static Actor[] objectBank3b;
    public static int slotCount26;
    public static Actor[] objectBank3c;
    public static int slotCount27;
    public static Actor[] objectBank3d;
    public static int slotCount28;
    public static Actor[] objectBank32b;
    public static int slotCount29;
    public static Actor[] objectBank200;
    public static int slotCount30;
    public static Actor[] objectBank3e;
    public static int slotCount31;
    public static Actor[] levelTimeTable;
    public static int slotCount32;
    public static Actor[] objectBank160;
    public static int slotCount33;
    public static Actor[] objectBank100;
    public static int slotCount34;
    public static Actor[] objectBank40;
    public static int slotCount35;
    public static Actor[] objectBank1;
    public static int slotCount36;
    public static Actor[] slotBank37;
    public static int slotCount37;
    public static Actor[] objectBank3g;
    public static int slotCount38;
    public static Actor[] objectBank3h;
    public static int slotCount39;
    public static Actor[] objectBank32c;
    public static int slotCount40;
    public static Actor[] effectActors;
    public static int effectCount;
    public static Actor[] objectBank8c;
    public static int slotCount42;
    public static Actor[] particles;
    public static int particleCount;
    public static Actor[] objectBank8d;
    public static int slotCount44;
    public static Actor[] objectBank8e;
    public static int slotCount45;
    public static Actor[] objectBank8f;
    public static int slotCount46;
    public static Actor[] items;
    public static int itemCount;
    public static Actor[] objectBank8h;
    public static int slotCount48;
    public static Actor[] objectBank32e;
    public static int slotCount49;
    public static Actor[] hudPieces;
    public static int hudPieceCount;
    public static Actor[] portraits;
    public static int portraitCount;
    public static Actor[] portraitIcons;
    public static int portraitIconCount;
    public static Actor[] objectBank8j;
    public static int slotCount53;
    public static Actor[] objectBank64b;
    public static int slotCount54;
    public static Actor[] objectBank64c;
    public static int slotCount55;
    public static Actor[] objectBank16d;
    public static int slotCount56;
    public static Actor[] objectBank16e;
    public static int slotCount57;
    public static Actor[] objectBank16f;
    public static int slotCount58;
    public static Actor[] objectBank32f;
    public static int slotCount59;
    public static Actor[] objectBank40b;
    public static int slotCount60;
    public static Actor[] objectBank20;
    public static int slotCount61;
    public static Actor[] objectBank8k;
    public static int slotCount62;
    public static Actor[] objectBank16g;
    public static int slotCount63;
    public static Actor[] objectBank16h;
    public static int slotCount64;
    public static Actor[] objectBank16i;
    public static int slotCount65;
    public static Actor[] objectBank4e;
    public static int slotCount66;
    public static Actor[] activeActors;
    public static int slotCount67;
    public static Actor[] objectBank16j;
    public static int slotCount68;
    public static Actor[] objectBank64d;
    public static int slotCount69;
    public static Actor[] objectBank16k;
    public static int slotCount70;
    public static Actor[] levelTimerSprites;
    public static int slotCount71;
    public static Actor[] objectBank32g;
    public static int slotCount72;
    public static Actor[] objectBank16l;
    public static int slotCount73;
    public static Actor[] objectBank16m;
    public static int slotCount74;
    public static Actor[] objectBank16n;
    public static int slotCount75;
    public static Actor[] objectBank16o;
    public static int slotCount76;
    public static Actor[] objectBank16p;
    public static int slotCount77;
    public static Actor[] objectBank160b;
    public static int slotCount78;
    public static Actor[] objectBank8l;
    public static int slotCount79;
    public static Actor[] objectBank16q;
    public static int slotCount80;
    public static Actor[] objectBank20b;
    public static int slotCount81;
    public static Actor[] objectBank20c;
    public static int slotCount82;
    public static Actor[] firstBosses;
    public static int firstBossCount;
    public static Actor[] objectBank10b;
    public static int slotCount84;
    public static Actor[] secondBosses;
    public static int secondBossCount;
    public static Actor[] arenaBosses;
    public static int arenaBossCount;
    public static Actor[] stageLabels;
    public static int stageLabelCount;
    public static boolean hasRemovals;
    public static int[] bgLayerWidths;
    public static int[] bgLayerHeights;
    public static int[] bgLayerSizes;
    public static short[][] bgLayerTileIds;
    public static byte[][] bgLayerCells;
    public static byte[] tileTypes;
    /**
     * The static block creates 8 row references here but no rows. Each tileTypeTables[i] is null until
     * a byte array is stored in it.
     */
    public static byte[][] tileTypeTables;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static int altMapWidth;
    public static int altMapHeight;
    public static int altMapSize;
    public static short[] tileIds;
    public static byte[] mapCells;
    public static short[] altTileIds;
    public static byte[] altMapCells;
    public static Image[] tileImages;
    public static Image[] objectImages;
    public static int loadedLevel;
    public static int[][] actorBackups;
    public static int actorBackupCount;
    public static int backupLevel;
    public static int backupTickCount;
    public static int playerStartX;
    public static int playerStartY;
    public static int entryTicks;
    public static boolean playerStartFacingLeft;
    public static int entryCommand;
    public static int[] entryStats;
    public static boolean spawningLevel;
    public static int nextSpawnId;
    public static int removedIdCount;
    /**
     * removedIds and backupRemovedIds are each allocated with 500 entries, so removedIdCount and
     * backupRemovedCount index values from 0 to 499.
     */
    public static int[] removedIds;
    public static int backupRemovedCount;
    public static int[] backupRemovedIds;
    public static int playerStartFound;
    public static byte[] objectList;
    /**
     * Only index 10 holds a nonzero value, 300. Every other level gets 0.
     */
    public static final int[] levelCountdowns;
    /**
     * Read one index across both tables. For index 0 the limit is 120 and the par is 60; for index
     * 8 they are 400 and 180.
     */
    public static final int[] levelTimeLimits;
    public static final int[] bossTimeLimits;
    /**
     * Two pairs, each in ascending order: 35 then 50, and 50 then 60.
     */
    public static final int[][] rankThresholds;
    public static byte[] scriptData;
    public static boolean cutsceneRunning;
    public static boolean scriptInPlay;
    public static int cutsceneStep;
    public static int scriptNumber;
    public static int scriptStart;
    public static int scriptEnd;
    public static int scriptPos;
    public static int scriptOpCount;
    public static int scriptWait;
    public static boolean scriptHalted;
    /**
     * iconSpriteTypes and iconAnimations both have six entries, so index i in one matches index i in
     * the other. For example, index 0 pairs 4 with 18.
     */
    public static final int[] iconSpriteTypes;
    public static final int[] iconAnimations;
    public static int iconIndex;
    public static int sceneCameraX;
    public static int sceneCameraY;
    public static int sceneCameraGoalX;
    public static int sceneCameraGoalY;
    public static int sceneEaseSteps;
    public static int sceneEaseLength;
    public static Actor[] sceneActors;
    public static Actor topPortrait;
    public static Actor bottomPortrait;
    public static Actor topIcon;
    public static Actor bottomIcon;
    public static int[] sceneAnimBases;
    public static int captionTimer;
    public static int captionId;
    public static int cameraLookLeft;
    public static int cameraLookRight;
    public static int cameraCentred;
    public static boolean cameraLocked;
    public static int lockedCameraX;
    public static int lockedCameraY;
    public static boolean arenaActive;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int lastTileY;
    public static int lastTileX;
    public static int lastViewY;
    public static int lastViewX;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    private static int dirtyStartX;
    private static int dirtyStartY;
    private static int dirtyEndX;
    private static int dirtyEndY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int horizontalShake;
    public static int verticalShake;
    public static boolean viewMoved;
    public static boolean cameraPanning;
    public static int scanlineTimer;
    public static int lastHeldKeys;
    public static int pressedKeys;
    public static int heldKeys;
    public static int releasedKeys;
    public static int inputLockFrames;
    /**
     * The static block gives both tables 5 row references with no rows. textBlocks[i] and
     * textBlockEnds[i] are null until loaded.
     */
    public static byte[][] textBlocks;
    public static short[][] textBlockEnds;
    public static int pageIndex;
    public static int pageCount;
    public static int pageScreenType;


    // Fields that only the other parts of the class use.
    public static int hoverIndex;
    public static boolean linksStarted;
    public static int entryMarkX;
    public static int entryMarkY;
    public static boolean bossAlive;
    public static int bonusCount3;
    public static int comboCount;
    public static boolean bossDefeated;
    public static boolean lifeLost;
    public static boolean pauseRequested;
    public static int healthPct;
    public static int bossStartTick;
    public static int bonusBase;
    public static int fadeAlpha;
    public static int fadeTarget;
    public static byte flagByte;
    public static int levelItemsCollected;
    public static int comboCount2;
    public static boolean[] hitMap;
    public static int revealFrames;
    public static byte transferSteps;
    public static byte transferLimit;
    public static int[] scrollLineY;
    public static int slantRainRight;
    public static int slantRainLeft;
    public static int hudCountdown;
    public static int overlayState;
    public static int shotsFired;
    public static Actor lockedTarget;
    public static Actor pendingTarget;
    public static Actor hitTarget;
    public static Actor grabTarget;
    public static int pendingEvent;
    public static int progressTicks;
    public static int blinkTicks;
    public static int barLeftTicks;
    public static int barRightTicks;
    public static int elapsedTicks;
    public static int timePenalty;
    public static int barRightWidth;
    public static int dropCount;
    public static int secondCounterX;
    public static int finishTicks;
    public static int bossStage;
    public static int gaugeAnimOffset;
    public static int barLeftWidth;
    public static int collectedItems;
    public static int extraItems;
    public static int totalItems;
    public static int firstStagePlayed;
    public static boolean scriptStarted;

    static {
        nextMenuEffect = 0;
        selectedLineY = 0;
        // Each of the five masks has exactly one bit set: 262144 is bit 18, and the rest are bits
        // 1, 3, 7 and 9. Each can therefore be tested against a key bit field with a single AND.
        cheatKeys = new int[]{262144, 2, 8, 128, 512};
        cheatIndex = 0;
        cheatsEnabled = true;
        retryOverlay = 0;
        gameSubMode = 0;
        // frameTwelfths starts at 1, and hints and effects start switched on.
        frameTwelfths = 1;
        hintsOn = true;
        effectsOn = true;
        paintCount = 0;
        menuOpen = false;
        menuChanged = false;
        // 14 entries, all true, so every level index from 0 to 13 starts out available.
        levelAvailable = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true};
        resumeSound = -1;
        actionPending = false;
        // -1 is outside every array index. hideNotify resets redrawFlags and hudDirtyBits to
        // this same start value.
        redrawFlags = -1;
        // The table is ragged: 17 rows of 3 to 18 entries each. Code that walks a row must use
        // that row's own length, never a fixed width.
        menuItems = new int[][]{{0, 2, 1, 4, 3, 9, 6, 8, 10, 11, 97, 91}, {5, 6, 8, 7, 10, 90, 91}, {6, 12, 26, 90, 91},
                {29, 31, 12, 8, 32, 33, 11, 90, 91}, {40, 41, 42, 90, 91}, {37, 38, 39, 90, 91}, {43, 44, 45, 97, 91},
                {97, 31, 12, 14, 33, 11, 90, 91}, {46, 51, 49, 47, 48, 50, 90, 91}, {52, 54, 53}, {87, 97, 97},
                {55, 57, 56}, {61, 62, 63, 64, 65, 67, 66}, {88, 97, 97}, {58, 60, 59},
                {68, 69, 80, 78, 79, 81, 82, 83, 70, 74, 72, 75, 76, 73, 71, 77, 90, 86}, {34, 35, 36, 90, 91}};
        soundOn = false;
        currentSound = -1;
        loadStep = -1;
        lastSound = -1;
        moreGamesNew = true;
        players = new Player[31];
        // Indexes 1 and 2 hold the AMR and MIDI content types. Index 0 holds no type name.
        mimeTypes = new String[]{"", "audio/amr", "audio/midi"};
        heldSound = -1;
        redrawNeeded = true;
        screenStack = new int[15];
        menuRowStack = new int[15];
        menuCursorStack = new int[15];
        screenStackTop = -1;
        quitToMenu = false;
        // lives starts at 2, the same value given to maxRetries below.
        lives = 2;
        firstCounterX = 0;
        counterY = 1;
        lastHelpPage = 56;
        bestKillPercents = new int[15];
        enemyY = new int[15];
        enemyState = new int[15];
        bestRetries = new int[15];
        bestDifficulties = new int[15];
        bestScores = new int[15];
        bestRatings = new byte[15];
        bestTimes = new int[15];
        levelClearFlags = new byte[56];
        levelScores = new byte[14];
        levelTimes = new byte[14];
        levelKills = new byte[14];
        levelShots = new byte[14];
        levelHits = new byte[14];
        savedLevel = 0;
        saveIndex = 0;
        levelItemCounts = new byte[56];
        extrasUnlocked = 0;
        pointsSpent = 0;
        itemsConverted = 0;
        unlockCosts = new int[]{1, 2, 3, 3, 3, 5, 5, 5, 5, 8, 8, 10, 15, 25, 29};
        extrasThresholds = new int[]{1, 5, 10, 15, 20, 25, 30, 35, 40, 50, 100, 200};
        unlockPrerequisites = new int[]{0, 0, 0, 0, 1, 4, 5, 0, 0, 0, 0, 0, 9, 7, 11};
        oddLevels = new boolean[]{false, true, false, true, false, true, false, true, false, true, false, true, false, true};
        // Each index is true in exactly one of the two tables. oddLevels is true at 1, 3, and so
        // on up to 13, and evenLevels at 0, 2, and so on up to 12.
        evenLevels = new boolean[]{true, false, true, false, true, false, true, false, true, false, true, false, true, false};
        maxHealth = 100;
        maxRetries = 2;
        mapTilesets = new int[]{6, 5, 3, 7, 4};
        levelTilesets = new int[]{3, 3, 4, 3, 7, 3, 4, 3, 5, 5, 7, 4, 5, 5};
        levelSecondTilesets = new int[]{6, 6, 6, 6, -1, 6, 6, 6, 6, 6, 6, 6, 6, 6};
        spriteLevelMasks = new int[]{32767, 32767, 32767, 16383, 32767, 32767, 32767, 32631, 32767, 32767, 2116, 16144, 8448, 15700,
                16247, 16383, 16383, 7, 4, 16247, 32767, 16247, 3908, 13106, 2151, 202, 1843, 32766, 16208, 8448, 29493,
                18470, 20532, 16402, 24868, 16915, 17135, 1040, 16520, 17424, 544, 16520, 24832, 8196, 2116, 20292,
                18432, 17152, 2116, 16244, 4, 28379, 16383, 24420, 16394, 32628};
        objectKindCodes = new int[]{0, 4918068, 4921395, 4459564, 4459774, 4459774, 4460031, 3636, 266239, 266244, 263935, 262655,
                262911, 263167, 267291, 267774, 6449, 0, 269054, 268029, 268033, 267263, 0, 269823, 267007, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 13852, 0, 0, 14611, 14869, 15358, 277757, 0, 0, 0, 16384, 16667, 4473345, 17175,
                279805, 279857, 18174, 280345, 280603, 18714, 18968, 19224, 19473, 19748, 19988, 20260, 20534, 20736,
                21042, 21293, 21547, 22022, 22572, 22797, 22279, 23070, 23551, 23607, 24063, 24104, 24324, 24581, 24845,
                25125, 25381, 25638, 26110, 26366, 26415, 26879, 26911, 27391, 27647, 27658, 27950, 28415, 28446, 28684,
                28970, 29185, 29479, 29707, 30207, 30222, 30509, 30740, 31025, 31281, 31518, 31792, 32027, 32297, 32548,
                32776, 33025, 33296, 33551, 33839, 34095, 34559, 34814, 35071, 35101, 35582};
        objectiveDone = null;
        blankFirstPlayFrame = false;
        // This overrides the 56 assigned earlier in this block, so lastHelpPage holds 1 once class
        // loading ends.
        lastHelpPage = 1;
        creditsHeight = 0;
        // This line must come after creditsHeight is set and after levelTilesets is allocated above.
        // Otherwise it would read a null array. With creditsHeight 0 it gives creditsScrollY 3.
        creditsScrollY = levelTilesets[creditsHeight];
        textPage = 0;
        textLength = 0;
        lastTextPage = 0;
        revealedChars = 0;
        currentText = null;
        textPages = null;
        language = 0;
        textColor = 0;
        textStyle = 0;
        hudDirtyBits = -1;
        hudX = 0;
        hudY = 0;
        hudWidth = 0;
        hudHeight = 0;
        hudState = 0;
        hudTimer = 0;
        hudValue = 0;
        hudTarget = 0;
        hudBlink = 0;
        curtainStep = 0;
        curtainState = 0;
        sideBarsMode = 0;
        sideBarsStep = 0;
        screenRain = -1;
        clockEnabled = true;
        hudMessageId = -1;
        shownEquipment = -1;
        marginLeft = 6;
        marginTop = 12;
        marginRight = 12;
        marginBottom = 12;
        panelX = 0;
        panelY = 0;
        panelWidth = 0;
        panelHeight = 0;
        bossBarBlink = 0;
        // Only the 8 outer references are created here, so each layer row is null.
        tileTypeTables = new byte[8][];
        loadedLevel = -1;
        backupLevel = -1;
        playerStartX = -1;
        playerStartY = -1;
        entryTicks = 0;
        playerStartFacingLeft = false;
        entryCommand = 0;
        entryStats = new int[15];
        // Both removed-id arrays get the same 500-entry size, so one count value addresses
        // matching entries in each.
        removedIds = new int[500];
        backupRemovedIds = new int[500];
        playerStartFound = 0;
        objectList = null;
        levelCountdowns = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 300, 0, 0, 0};
        levelTimeLimits = new int[]{120, 160, 240, 45, 300, 250, 230, 85, 400, 240, 250, 260, 300, 400};
        bossTimeLimits = new int[]{60, 90, 120, 60, 60, 120, 60, 60, 180, 60, 60, 60, 150, 180};
        rankThresholds = new int[][]{{35, 50}, {50, 60}};
        scriptHalted = false;
        iconSpriteTypes = new int[]{4, 35, 4, 33, 34, 32};
        iconAnimations = new int[]{18, 1, 31, 1, 1, 1};
        iconIndex = 1;
        sceneEaseLength = 0;
        cameraLookLeft = 0;
        cameraLookRight = 0;
        cameraCentred = 0;
        horizontalShake = 0;
        verticalShake = 0;
        viewMoved = true;
        cameraPanning = false;
        scanlineTimer = 0;
        // The outer arrays of 5 are created, but no rows are, so textBlocks[i] and textBlockEnds[i]
        // start out null.
        textBlocks = new byte[5][];
        textBlockEnds = new short[5][];
    }

    /**
     * Gloft13_2.instance must already be set, or getDisplay has no MIDlet to work with. The canvas
     * is made current before the thread starts, so it is already on screen when run begins.
     */
    public GameCore() {
    	super();
    	Display.getDisplay(Gloft13_2.instance).setCurrent(this);
        // The thread runs this object's run method. The Thread reference is kept only in this
        // local, so nothing here can later join or interrupt it.
        Thread th = new Thread(this);
        th.start();
    }

    /**
     * Undoes pause. Only a paused game is made current again, but a repaint is requested on every
     * call, so calling resume while not paused just redraws.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            Display.getDisplay(Gloft13_2.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Static, so it works without a canvas reference. It sets the flag and silences audio but
     * leaves the display alone, unlike release. The playing sound is read before stopAllAudio
     * runs, so resumeSound records what was actually playing.
     */
    public static void pause() {
        paused = true;

        if (isPlayingCurrent()) {
            resumeSound = getCurrentSoundPrivate();
        }
        stopAllAudio();
    }

    /**
     * Stops audio and then passes null to setCurrent, which in MIDP asks for the application to be
     * moved to the background. paused and resumeSound are left unchanged.
     */
    public static void release() {
        stopAllAudio();
        Display.getDisplay(Gloft13_2.instance).setCurrent(null);
    }

    // Remembers the playing sound, stops audio and moves an active game into its paused state.
    public final void hideNotify() {
        // The yield lets other threads run before shutdown. hidden is set before any audio work.
        Thread.yield();
        hidden = true;

        // Done before stopAllAudio for the same reason as in pause: the check must see the sound
        // that was playing when the canvas left the screen.
        if (isPlayingCurrent()) {
            resumeSound = getCurrentSoundPrivate();
        }
        stopAllAudio();

        redrawFlags = -1;
        hudDirtyBits = -1;
        // Input is locked with argument 1 here; showNotify calls lockInput with 5 when the canvas
        // returns.
        lockInput(1);
        // Only screens 6, 16 and 17 get extra handling. Every other screen keeps its state and
        // takes the empty default branch.
        switch (screenState) {
        case 6:
        case 17:
          // When currentMenuRow is 4 or 5, the slot is always 2. Otherwise the mask 0x30000 keeps
          // only bits 16 and 17 of menuEntries[1]. Trace: menuEntries[1] = 0x10000 gives a nonzero result and
          // slot 2, while menuEntries[1] = 0x0FFFF gives 0 and slot 1.
          if (currentMenuRow != 5 && currentMenuRow != 4) {
            if ((menuEntries[1] & 0x30000) != 0) {
              menuCursor = 2;
            } else {
              menuCursor = 1;
            }
          } else {
            menuCursor = 2;
          }
          // This runs after the slot choice and does not depend on it. When currentMenuRow is 8,
          // frameTick restarts from 0.
          if (currentMenuRow == 8) {
            frameTick = 0;
          }
          break;
        case 16: 
          // With retryOverlay nonzero, the method returns here. Audio has already been stopped and
          // input locked, but screenState stays at 16.
          if (retryOverlay != 0) {
            return;
          }
          // Otherwise the state moves from screen 16 to 17, and pausedScreen records the value 16. A
          // later hide while on 17 then takes the slot-choice branch above instead of this one.
          pushPlayScreen();
          pausedScreen = screenState;
          screenState = 17;
          stopAllAudio();
          loadRow(3, 1);
          return;
        default:
          break;
        }
    }

    /**
     * The platform calls this when the canvas is shown again. It clears hidden and locks input
     * with argument 5. It neither restarts audio nor touches paused, so the sound saved in
     * resumeSound stays pending.
     */
    public final void showNotify() {
        Thread.yield();
        hidden = false;
        lockInput(5);
    }

    /*
     * Drives a MIDP game canvas: run() loads the startup resources through initGame, then loops
     * repainting once per frame until screenState becomes 0 or Links reports a pending exit, after
     * which it releases resources and destroys the MIDlet. Each repaint lands in paint(), which
     * derives newly pressed keys, dispatches on screenState to the handler for the current screen and
     * then services a pending sound request. Resources come from packed files read by loadChunks and
     * readChunk, which share the open stream, offset table and cursor kept in static fields, so a pack
     * must be opened before its chunks are read and closed with closeChunks afterwards. Sounds are
     * MMAPI players created from a pack into a 31-slot array and started by playSound, which keeps at
     * most one of them running under a priority rule. Screen changes go through screenState directly
     * or through a small stack saved by pushScreen and restored by popScreen.
     */

    // Repaints the given number of frames, waiting delayMs between them.
    private void pace(int frames, int delayMs) {
        // Because n starts at -1, the loop repaints frames + 1 times, e.g. pace(40, 100) draws 41
        // frames spaced at least 100 ms apart, about 4.1 s. While hidden is set it spins without
        // repainting or counting, so the wait is stretched rather than shortened.
        long t = System.currentTimeMillis();
        long n = -1L;
        while (n < frames) {
            Thread.yield();
            if (hidden) {
                continue;
            }
            refreshScreen();
            n++;
            long elapsed;
            do {
                Thread.yield();
                elapsed = System.currentTimeMillis() - t;
            } while (elapsed < delayMs && elapsed >= 0L);
            t = System.currentTimeMillis();
        }
    }

    public final void run() {
        // Links.init runs only while linksStarted is false, and setting the flag afterwards keeps
        // a second call of run() from initialising it again.
        if (!linksStarted) {
            Links.init(Gloft13_2.instance);
            linksStarted = true;
        }
        Thread.yield();
        initGame();
        tickCount = 0;
        // One iteration per frame; the loop ends when screenState is set to 0 or Links.pendingExit
        // becomes non-null, and only then are resources released and the MIDlet destroyed. While
        // hidden it yields without drawing and without decrementing inputLockFrames.
        while (screenState != 0) {
            Thread.yield();
            if (hidden) {
                continue;
            }
            if (inputLockFrames > 0) {
                inputLockFrames--;
            }
            long t = System.currentTimeMillis();
            refreshScreen();
            // States 15, 36 and 37 repaint as fast as the thread allows; all others are held to
            // frameTwelfths * 1000 / 12 ms per frame, e.g. frameTwelfths 1 gives 83 ms, about 12
            // frames a second, and frameTwelfths 0 gives no wait.
            if (screenState != 15 && screenState != 36 && screenState != 37) {
                long frameTime;
                do {
                    frameTime = System.currentTimeMillis() - t;
                    Thread.yield();
                } while (frameTime >= 0L && frameTime < frameTwelfths * 1000 / 12);
            }
            if (Links.pendingExit != null) {
                screenState = 0;
                break;
            }
        }
        syncRecordStore(true);
        Gloft13_2.instance.destroyApp(true);
    }

    private void refreshScreen() {
        // serviceRepaints blocks until the pending paint() has run, so each call draws exactly one
        // frame before the caller continues.
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        if (inPaint) {
            return;
        }
        inPaint = true;
        // Keys down now but not in the previous frame, e.g. previous 0x20 and current 0x24 give
        // pressedKeys = 0x04.
        pressedKeys = ~lastHeldKeys & heldKeys;
        lastHeldKeys = heldKeys;
        if (hidden) {
            inPaint = false;
            return;
        }
        graphics = g;
        // The clip is reset each frame to the 240 x 320 area that every handler draws in.
        graphics.setClip(0, 0, 240, 320);
        System.currentTimeMillis();
        switch (screenState) {
            default: break;
            case 1:                    drawSplashScreen();         break;
            case 4:                    drawBootLoadingScreen();    break;
            case 16:                   updateGame();    break;
            case 42:         updateLevelStartPrompt();          break;
            case 15:         loadLevelStep();           break;
            case 44:                   updateProgressPage();       break;
            case 45:                      drawPressStart();       break;
            case 41:                 drawLevelInfo(selectedLevel); break;
            case 36:                 runFullLoadStep();         break;
            case 17:                 updatePauseMenu(); break;
            case 38:                  finishStage();           break;
            case 46:               updateUnlockShop();      break;
            case 29:                 updateLevelIntroText();        break;
            case 37:                runReloadStep();      break;
            case 7:                     updateStatisticsScreen();           break;
            case 2:                    drawBootTitleScreen();      break;
            case 48:                   startEndingMessage();       break;
            case 10:                  updateScrollText();           break;
            case 33:                updateSelection(); break;
            case 49:              updateEndingScroll();   break;
            case 50:              updateEndingMessage();   break;
            case 47:                 updateLinksScreen();       break;
            case 30:
            case 31:
            case 32:       runMenuScreen();        break;
            case 43:                   updateObjectivesPage();      break;
            case 40:         updateExtrasPages();          break;
            case 12:                    updateLevelSelect();       break;
            case 9:                    updateTextPages();     break;
            case 21:                   updateTextScreen();       break;
            case 20:                  updateTimedScreen();     break;
            case 19:                updateResultsScreen();   break;
            case 6:             updateMenuRowScreen();           break;
        }
        // Clearing the bits keyReleased put in releasedKeys after dispatch makes those keys read
        // as released in the next frame, so a held key is consumed once.
        if (releasedKeys != 0) {
            heldKeys &= ~releasedKeys;
        }
        releasedKeys = 0;
        graphics = null;
        inPaint = false;
        paintCount++;
        // resumeSound 0 asks for sound 0 once per frame until either a sound is current or
        // soundOn is false; any other value is left as it is.
        if (resumeSound != -1) {
            switch (resumeSound) {
                case 0:
                    playSound(0);
                    // Keep retrying while sound is on and nothing started playing.
                    if (getCurrentSound() == -1 && soundOn) {
                        break;
                    }
                    resumeSound = -1;
                    break;
            }
        }
    }

    // Linear congruential generator; returns the upper 16 bits.
    public static int nextRandom() {
        // Both steps wrap modulo 2^32 through int overflow, and the unsigned shift returns the
        // high 16 bits as a value from 0 to 65535; e.g. seed 0 becomes 0x3c6ef35f and the call
        // returns 0x3c6e, which is 15470.
        seed = 0x19660d * seed + 0x3c6ef35f;
        return seed >>> 16;
    }

    public static int abs(int i) {
        return i <= 0 ? -i : i;
    }

    // Resource pack layout: 16-bit little-endian count, then that many 32-bit offsets, then the data.
    public static void loadChunks(String path, boolean preloadAll) {
        // Any pack still open is closed first, so only one pack's table and stream exist at a
        // time. Offsets are little-endian, e.g. bytes 0x10, 0, 0, 0 give 16. The last offset marks
        // the end of the data, so a table of count entries describes count - 1 chunks: offsets {0,
        // 10, 25} give chunk 0 of 10 bytes and chunk 1 of 15. An exception while reading is
        // swallowed, leaving whatever fields were set so far.
        closeChunks();
        try {
            chunkStream = "".getClass().getResourceAsStream(path);
            chunkCount = chunkStream.read() & 0xff;
            chunkCount = chunkCount + ((chunkStream.read() & 0xff) << 8);
            chunkOffsets = new int[chunkCount];
            for (int i = 0; i < chunkCount; i++) {
                chunkOffsets[i] = chunkStream.read() & 0xff;
                chunkOffsets[i] = chunkOffsets[i] + ((chunkStream.read() & 0xff) << 8);
                chunkOffsets[i] = chunkOffsets[i] + ((chunkStream.read() & 0xff) << 16);
                chunkOffsets[i] = chunkOffsets[i] + ((chunkStream.read() & 0xff) << 24);
            }
            // Preloading reads the chunks back to back from the end of the offset table, skips
            // zero-size entries and closes the stream; otherwise the stream stays open with
            // chunkCursor at 0 so readChunk can read forward.
            if (preloadAll) {
                chunkData = new byte[chunkCount][];
                for (int i = 0; i < chunkCount - 1; i++) {
                    int size = chunkOffsets[i + 1] - chunkOffsets[i];
                    if (size > 0) {
                        chunkData[i] = new byte[size];
                        chunkStream.read(chunkData[i]);
                    }
                }
                chunkStream.close();
                chunkStream = null;
                System.gc();
            } else {
                chunkCursor = 0;
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    public static void closeChunks() {
        if (chunkStream != null) {
            try {
                chunkStream.close();
                chunkStream = null;
            } catch (Exception ex) {
            }
        }
        // With chunkCount at 0 every index fails the bounds tests in readChunk and unloadChunk, so
        // both then do nothing.
        chunkOffsets = null;
        chunkData = null;
        chunkCount = 0;
        System.gc();
    }

    private static void unloadChunk(int index) {
        // Only frees preloaded data; in streaming mode chunkData is null and there is nothing
        // cached to drop.
        if (index < 0 || index >= chunkCount - 1 || chunkData == null) {
            return;
        }
        chunkData[index] = null;
        System.gc();
    }

    // Without preloading, chunks can only be read in increasing order from the open stream.
    public static byte[] readChunk(int index, boolean decrypt) {
        // In streaming mode a chunk is reached by skipping from the start of the cursor's chunk,
        // e.g. with the cursor at 2 and index 5 it skips chunkOffsets[5] - chunkOffsets[2] bytes;
        // an index below the cursor returns null because the stream cannot go back. Out-of-range
        // and zero-size chunks also return null.
        byte[] data = null;
        if (index < 0 || index >= chunkCount - 1) {
            return null;
        }
        int size = chunkOffsets[index + 1] - chunkOffsets[index];
        if (size == 0) {
            return null;
        }
        if (chunkData == null) {
            try {
                if (index < chunkCursor) {
                    return null;
                }
                int skip = chunkOffsets[index] - chunkOffsets[chunkCursor];
                if (skip > 0) {
                    chunkStream.skip(skip);
                }
                data = new byte[size];
                chunkStream.read(data);
                // The cursor moves past the chunk just read, so the next read skips from index +
                // 1.
                chunkCursor = index + 1;
            } catch (Exception ex) {
            }
            System.gc();
        } else {
            data = chunkData[index];
        }
        // When the pack is preloaded, the decoded bytes replace the cached ones, so later reads of
        // that index return the decoded form.
        if (decrypt) {
            data = Animation.decode(data);
            if (chunkData != null) {
                chunkData[index] = data;
            }
        }
        return data;
    }

    private static void stopAllPlayers() {
        // Walks all 31 slots, stopping and deallocating each player and nulling the slot even when
        // stop or deallocate throws.
        for (int i = 0; i < 31; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                    players[i].deallocate();
                } catch (Exception ex) {
                }
            }
            players[i] = null;
        }
        System.gc();
    }

    private static void createPlayers(boolean forceMaximum) {
        // The pack at /s is opened in streaming mode, so each branch must read its chunk indices
        // in increasing order; an index read after a higher one would come back null.
        loadChunks("/s", false);
        try {
            // forceMaximum creates only players 0, 6, 16 and 26; otherwise players 1 to 30 are
            // created from every non-empty chunk. Ids below 8 use mimeTypes[2] and the rest
            // mimeTypes[1], e.g. chunk 6 gets mimeTypes[2] and chunk 16 gets mimeTypes[1].
            if (forceMaximum) {
                ByteArrayInputStream is = new ByteArrayInputStream(readChunk(0, false));
                players[0] = Manager.createPlayer(is, mimeTypes[2]);
                is = new ByteArrayInputStream(readChunk(6, false));
                players[6] = Manager.createPlayer(is, mimeTypes[2]);
                is = new ByteArrayInputStream(readChunk(16, false));
                players[16] = Manager.createPlayer(is, mimeTypes[1]);
                is = new ByteArrayInputStream(readChunk(26, false));
                players[26] = Manager.createPlayer(is, mimeTypes[1]);
            } else {
                int type = 0;
                ByteArrayInputStream is = new ByteArrayInputStream(readChunk(1, false));
                players[1] = Manager.createPlayer(is, mimeTypes[2]);
                for (int i = 2; i < 31; i++) {
                    byte[] data;
                    if ((data = readChunk(i, false)) != null) {
                        is = new ByteArrayInputStream(data);
                        type = i < 8 ? 2 : 1;
                        players[i] = Manager.createPlayer(is, mimeTypes[type]);
                    }
                }
            }
        } catch (Exception ex) {
        }
        // The stream is closed once all players exist; each player reads from its own
        // ByteArrayInputStream over the chunk bytes.
        closeChunks();
    }

    private static boolean isPlayingCurrent() {
        if (currentSound < 0 || players == null || players[currentSound] == null) {
            return false;
        }
        try {
            // A prefetched or stopped player counts as not playing.
            if (players[currentSound].getState() != Player.STARTED) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static void playSound(int type) {
        // Nothing plays unless soundOn is set, and ids outside 0 to 30 are ignored.
        if (!soundOn || type < 0 || type >= 31) {
            return;
        }
        int priority = SoundPlayer.soundPriorities[type];
        // A lower soundPriorities value wins: a request is dropped when its value is above that of the
        // sound now playing, and 666 is the level used when nothing is playing.
        int curPriority = 666;
        int playing = currentSound;
        if (playing >= 0 && players[playing] != null && players[playing].getState() == Player.STARTED) {
            curPriority = SoundPlayer.soundPriorities[lastSound];
        }
        // While something is playing, requests for id 8 are counted; every sixth one has its
        // priority forced to 0 and the counter restarts, so it passes the priority test whenever
        // the playing sound's value is 0 or more.
        if (type == 8 && curPriority != 666) {
            if (SoundPlayer.sound8Requests < 6) {
                SoundPlayer.sound8Requests++;
            }
            if (SoundPlayer.sound8Requests == 6) {
                priority = 0;
                SoundPlayer.sound8Requests = 0;
            }
        }
        if (priority > curPriority) {
            return;
        }
        // Asking again for the id that is already playing does not restart it.
        if (isPlayingCurrent() && lastSound == type) {
            return;
        }
        // Some sound ids share the player of another slot.
        int slot = type;
        switch (type) {
            default: break;
            case 9:  slot = 15; break;
            case 10: slot = 16; break;
            case 11: slot = 17; break;
            case 18: slot = 17; break;
        }
        // lastSound holds the requested id, not the shared slot, and is updated even when that
        // slot has no player.
        lastSound = type;
        if (players[slot] == null) {
            return;
        }
        try {
            // Stopping the current and held players first keeps at most one of them started, and
            // the media time is rewound so the sound replays from its start. If any step throws,
            // currentSound becomes -1 and isPlayingCurrent reports false.
            stopAllAudio();
            players[slot].prefetch();
            players[slot].setMediaTime(0L);
            players[slot].start();
            currentSound = slot;
        } catch (Exception ex) {
            currentSound = -1;
        }
    }

    public static int getCurrentSound() {
        return currentSound;
    }

    private static int getCurrentSoundPrivate() {
        return currentSound;
    }

    private static void stopCurrentPlayer() {
        // currentSound is cleared before stopping, so it reads -1 even if stop throws. The player
        // is only stopped, not deallocated, so playSound can prefetch and start it again.
        int index = currentSound;
        currentSound = -1;
        if (index >= 0 && players != null && players[index] != null) {
            try {
                players[index].stop();
                System.gc();
            } catch (Exception ex) {
            }
        }
    }

    private static void stopHeldPlayer() {
        int index = heldSound;
        heldSound = -1;
        if (index >= 0 && players != null && players[index] != null) {
            try {
                players[index].stop();
                System.gc();
            } catch (Exception ex) {
            }
        }
    }

    public static void stopAllAudio() {
        stopHeldPlayer();
        stopCurrentPlayer();
    }

    private static void loadMenuImages() {
        Actor.player = null;
        Animation.imageCount[0] = 0;
        System.gc();
        // The back buffer is 264 x 352, larger than the 240 x 320 screen; drawLoading clears and
        // blits only its top-left 240 x 320 part.
        bufferImage = Image.createImage(264, 352);
        bufferGraphics    = bufferImage.getGraphics();
        // The pack is preloaded, so chunks can be read in any order here, such as 3 after 5;
        // Animation.sharedData is set from chunk 0 before any Animation is loaded from this pack.
        loadChunks("/d1", true);
        Animation.sharedData   = readChunk(0, false);
        splashSprite  = new Animation();
        splashSprite.load(readChunk(1, false), 0);
        backdropSprite  = new Animation();
        backdropSprite.load(readChunk(2, false), 0);
        fontSprite       = new Animation();
        fontSprite.load(readChunk(4, false), 0);
        fontSprite.prepare();
        bannerSprite   = new Animation();
        bannerSprite.load(readChunk(5, false), 0);
        bannerSprite.prepare();
        loadingBarSprite      = new Animation();
        loadingBarSprite.load(readChunk(3, false), 0);
        loadTextBlock(0, readChunk(6, false), readChunk(7, false));
        closeChunks();
    }

    private void initGame() {
        setFullScreenMode(true);
        loadMenuImages();
        // The splash in state 1 is shown for pace(40, 100), 41 frames at least 100 ms apart;
        // splashSprite is then dropped, after which drawSplashScreen returns at once.
        screenState = 1;
        System.currentTimeMillis();
        refreshScreen();
        pace(40, 100);
        splashSprite = null;
        System.gc();
        // In state 2 drawBootTitleScreen draws only while creditsHeight is 0, which is set just
        // before the repaints that follow.
        screenState = 2;
        loadChunks("/d2", true);
        loadTextBlock(1, readChunk(1, false), readChunk(2, false));
        // Each pair of chunks is freed as soon as its text block is loaded, so only chunks still
        // needed stay in memory.
        unloadChunk(1);
        unloadChunk(2);
        tickLoadProgress();
        loadTextBlock(2, readChunk(3, false), readChunk(4, false));
        unloadChunk(3);
        unloadChunk(4);
        closeChunks();
        creditsHeight = 0;
        System.currentTimeMillis();
        refreshScreen();
        pace(24, 100);
        System.gc();
        System.currentTimeMillis();
        // State 4 shows drawBootLoadingScreen, whose progress comes from loadStep as loadResources
        // advances it.
        screenState = 4;
        loadResources();
        screenState = 6;
        // The current soundOn value chooses the mode passed to loadRow, 1 if set and 2 if
        // not; the flag is then cleared, which also keeps playSound silent until it is set again.
        int mode = soundOn ? 1 : 2;
        soundOn = false;
        loadRow(6, mode);
        lockInput(2);
    }

    private void loadResources() {
        clearProgressData();
        syncRecordStore(false);
        version = Gloft13_2.instance.getAppProperty(midletVersionKey);
        // loadStep serves as the load progress counter: it starts at 0 here and the five
        // tickLoadProgress calls raise it to 5, each repainting the loading screen.
        loadStep = 0;
        loadChunks("/d2", true);
        tickLoadProgress();
        for (int i = 0; i < 8; i++) {
            // tileTypeTables keeps chunks 5 to 12 of /d2 as raw bytes; its entries still point to
            // them after closeChunks drops chunkData.
            tileTypeTables[i] = readChunk(5 + i, false);
        }
        tickLoadProgress();
        // Entries 0 to 3 hold zero to three dots and entry 4 a string from text block 2.
        loadingLabels = new String[5];
        loadingLabels[0] = "";
        loadingLabels[1] = ".";
        loadingLabels[2] = "..";
        loadingLabels[3] = "...";
        loadingLabels[4] = getText(2, 234);
        tickLoadProgress();
        closeChunks();
        tickLoadProgress();
        tickLoadProgress();
        System.currentTimeMillis();
        System.gc();
        pace(4, 100);
    }

    private void tickLoadProgress() {
        // A negative loadStep turns progress ticks off; otherwise each tick advances it by one and
        // draws a frame.
        if (loadStep < 0) {
            return;
        }
        loadStep++;
        refreshScreen();
    }

    private static void drawLoading(boolean clear, int step) {
        // clear redraws the whole back buffer before blitting it; otherwise the buffer from an
        // earlier call is blitted again, so the background is not rebuilt every frame.
        if (clear) {
            bufferGraphics.setClip(0, 0, 240, 320);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            if (backdropSprite != null) {
                // readFlag() chooses the backdropSprite frame, the same way drawBootTitleScreen picks its frame.
                backdropSprite.drawFrame(bufferGraphics, readFlag(), 120, 160, 0, 0, 0);
                fontSprite.palette = 1;
                fontSprite.drawText(bufferGraphics, getText(2, 238), 120, 249, Graphics.HCENTER | Graphics.VCENTER);
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        fontSprite.palette = 1;
        drawHeader(step);
    }

    private static void drawBootLoadingScreen() {
        drawLoadingScreen();
    }

    private static void drawLoadingScreen() {
        // Only loadStep 0 or 1 rebuilds the back buffer; later progress frames reuse it.
        if (loadStep <= 1) {
            drawLoading(true, loadStep);
        } else {
            drawLoading(false, loadStep);
        }
        // redrawNeeded is decided only while loadStep is at most 6; after that it keeps its last
        // value.
        if (loadStep <= 6 && sprites != null && sprites[20] != null) {
            redrawNeeded = true;
        } else if (loadStep <= 6 && (sprites == null || sprites[20] == null)) {
            redrawNeeded = false;
        }
        int x = 10;
        // x goes in the argument slot where other calls in this file pass a frame, and grows with
        // progress until loadStep 20: e.g. loadStep 5 gives 10 * 5 / 20 = 2 by integer division,
        // and from 20 on it stays 10.
        if (loadStep <= 20) {
            x = 10 * loadStep / 20;
        }
        loadingBarSprite.drawFrame(graphics, x, 120, 290, 0, 0, 0);
        if (redrawNeeded) {
            sprites[20].drawFrame(graphics, x + 25, 120, 290, 0, 0, 0);
        }
        if (redrawNeeded) {
            sprites[0].drawFrame(graphics, x + 169, 120, 290, 0, 0, 0);
        }
    }

    private static void updateLevelStartPrompt() {
        // frameTick counts frames in this state; the prompt is drawn into the bottom band only on
        // the first frame and later frames do not redraw it.
        frameTick++;
        if (frameTick == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 270, 240, 320);
            fontSprite.palette = 1;
            fontSprite.drawText(graphics, getText(1, 87), 120, 310, Graphics.HCENTER | Graphics.VCENTER);
        }
        // A fresh press, not a hold, of any key in the 0x4020 mask moves to state 29: the backdrop
        // and icons are drawn into the back buffer, the sprite list and button sprite are
        // released, text is wrapped from index 0, audio stops and input is locked.
        if ((pressedKeys & 0x4020) != 0) {
            screenState = 29;
            drawBackdrop(94, 97);
            iconSprite.drawFrame(bufferGraphics, 6, 120, 126, 0, 0, 0);
            iconSprite.drawFrame(bufferGraphics, 7, 120, 257, 0, 0, 0);
            if (bandTilesets != null) {
                for (int i = 0; i < bandTilesets.length; i++) {
                    bandTilesets[i] = null;
                }
            }
            bandTilesets = null;
            ratingSprite = null;
            textPage = 0;
            wrapText(3, 0, 185, 173);
            Thread.yield();
            stopAllAudio();
            lockInput(5);
            System.gc();
        }
    }

    private static void startLevelLoad() {
        // Copies the selected level and selectedTileset into the current level fields, empties the
        // text so revealedChars is 0, and switches to state 15, which the run loop does not
        // throttle.
        currentLevel = selectedLevel;
        currentTileset = selectedTileset;
        currentText = "";
        revealedChars = currentText.length();
        screenState = 15;
        // autoScrollLevel is true only for levels 3 and 7.
        if (currentLevel == 3 || currentLevel == 7) {
            autoScrollLevel = true;
        } else {
            autoScrollLevel = false;
        }
        drawBackdrop(97, 97);
        frameTick = 0;
    }

    private static void resetForNewGame() {
        // Resets the run to level 0 with both counters at 1 but clears only levelClearFlags,
        // whereas eraseProgress does the same with a full clearProgressData.
        Actor.head      = 0;
        unlockedLevels  = 0 + 1;
        aimDy    = 0 + 1;
        currentLevel     = 0;
        currentTileset         = levelTilesets[currentLevel];
        currentDifficulty      = 0;
        int k = 0;
        while (k < levelClearFlags.length) {
            levelClearFlags[k] = 0;
            k++;
        }
        syncRecordStore(true);
    }

    private static void eraseProgress() {
        Actor.head      = 0;
        unlockedLevels  = 0 + 1;
        aimDy    = 0 + 1;
        currentLevel     = 0;
        currentTileset         = levelTilesets[currentLevel];
        currentDifficulty      = 0;
        clearProgressData();
        syncRecordStore(true);
    }

    private static void clearProgressData() {
        // The eight per-slot arrays are cleared only in their first 14 entries, so each must hold
        // at least 14; the other byte arrays are cleared across their full length.
        int i = 0;

        i = 0;
        while (i < 14) {
            bestKillPercents[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            enemyY[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            enemyState[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            bestRetries[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            bestDifficulties[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            bestScores[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            bestRatings[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            bestTimes[i] = 0;
            i++;
        }
        i = 0;
        while (i < levelClearFlags.length) {
            levelClearFlags[i] = 0;
            i++;
        }
        i = 0;
        while (i < levelScores.length) {
            levelScores[i] = 0;
            i++;
        }
        i = 0;
        while (i < levelTimes.length) {
            levelTimes[i] = 0;
            i++;
        }
        i = 0;
        while (i < levelKills.length) {
            levelKills[i] = 0;
            i++;
        }
        i = 0;
        while (i < levelShots.length) {
            levelShots[i] = 0;
            i++;
        }
        i = 0;
        while (i < levelHits.length) {
            levelHits[i] = 0;
            i++;
        }
        i = 0;
        while (i < levelItemCounts.length) {
            levelItemCounts[i] = 0;
            i++;
        }
        // collectedItemMarks (320 bytes) and unlockFlags (15) are replaced by new arrays rather than
        // cleared in place, so any other reference to the old arrays keeps the old bytes.
        collectedItemMarks = new byte[320];
        i = 0;
        while (i < collectedItemMarks.length) {
            collectedItemMarks[i] = 0;
            i++;
        }
        flagByte    = 0;
        extrasUnlocked     = 0;
        pointsSpent    = 0;
        itemsConverted = 0;
        unlockFlags    = new byte[15];
        i = 0;
        while (i < unlockFlags.length) {
            unlockFlags[i] = 0;
            i++;
        }
    }

    private static void drawSplashScreen() {
        // Draws nothing once initGame has nulled splashSprite after the splash.
        if (splashSprite == null) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        splashSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
    }

    private static void drawBootTitleScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // The background and both strings are drawn only while creditsHeight is 0; otherwise the
        // frame is left black.
        if (creditsHeight == 0) {
            backdropSprite.drawFrame(graphics, readFlag(), 120, 160, 0, 0, 0);
            fontSprite.palette = 1;
            fontSprite.drawText(graphics, getText(0, 1), 120, 310, Graphics.HCENTER | Graphics.VCENTER);
            fontSprite.drawText(graphics, getText(2, 238), 120, 249, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void pushScreen() {
        // The current screen, currentMenuRow and menuCursor are saved at the new top, then
        // menuCursor is reset to 1 and frameTick to 0 for the screen that follows; leaving screen
        // 6 or 17 also calls updateUnlocks.
        screenStackTop++;
        screenStack[screenStackTop] = screenState;
        menuRowStack[screenStackTop] = currentMenuRow;
        menuCursorStack[screenStackTop] = menuCursor;
        menuCursor = 1;
        frameTick = 0;
        if (screenState == 6 || screenState == 17) {
            updateUnlocks();
        }
    }

    private static void popScreen() {
        screenState = screenStack[screenStackTop];
        // loadRow runs with the saved layer and mode before screenStackTop is decremented, because
        // both are read from the top entry; popping first would restore the entry below.
        loadRow(menuRowStack[screenStackTop], menuCursorStack[screenStackTop]);
        screenStackTop--;
        frameTick = 0;
        // Only a return to screen 6 calls updateUnlocks, while pushScreen calls it when leaving 6
        // or 17.
        if (screenState == 6) {
            updateUnlocks();
        }
    }

    private static void pushAndLoadRow(int screen) {
        // Saves the current screen before loadRow switches to the given one in mode 1, then sets
        // redrawFlags to -1.
        pushScreen();
        loadRow(screen, 1);
        redrawFlags = -1;
    }

    /*
     * Runs the game's menu screens. loadRow copies one row of menuItems into the shared static
     * fields: menuEntries, the selected slot and the item counts. drawMenu paints that row each
     * frame, and handleMenuInput or handleNavigation move the selection according to the key bits
     * in pressedKeys. A confirmed entry goes to executeCommand, which holds the action back for
     * several calls through confirmTimer, then clears many sprite references and changes
     * screenState. updateUnlocks sets flag bits inside menuItems that decide which entries the
     * next loadRow hides or disables, so loadRow must run before any drawing or input code reads
     * menuEntries.
     */

    // Loads a menu row and counts its visible and selectable entries.
    private static void loadRow(int row, int slot) {
        // Both values stay in static fields so the rest of the menu code works on this row until
        // loadRow is called again.
        currentMenuRow = row;
        menuCursor = slot;
        menuEntries = menuItems[row];

        visibleEntryCount = 0;
        selectableEntryCount = 0;
        // Only the entries are counted: index 0 is the header and the last two slots are soft
        // keys. A row of length 7 gives entries 1 to 4.
        for (int i = 1; i <= menuEntries.length - 3; i++) {
            if ((menuEntries[i] & 0x20000) == 0) {
                visibleEntryCount++;
                if ((menuEntries[i] & 0x10000) == 0) {
                    selectableEntryCount++;
                }
            }
        }
        // The guard prevents an endless loop: with no selectable entry the search below would
        // never stop.
        if (selectableEntryCount > 0) {
            // Moves the starting slot forward, wrapping to 1, until it lands on an entry with
            // neither flag. Example: slots 1 to 4, slot 2 hidden, start 2 gives 3.
            while ((menuEntries[menuCursor] & 0x30000) != 0) {
                menuCursor++;
                if (menuCursor > menuEntries.length - 3) menuCursor = 1;
            }
        }
    }

    private static String getMenuText(int id) {
        // For toggle ids the text shown is id when the option is on and id+1 when it is off; for
        // example, id 12 with soundOn false reads text 13. Ids 18 and 22 shift by the
        // difficulty.
        if(id == 12) return getText(1, soundOn ? id : id+1);
        else if(id == 14) return getText(1, hintsOn? id : id+1);
        else if(id == 16) return getText(1, effectsOn ? id : id+1);
        else if(id == 22) return getText(1, id+currentDifficulty);
        else if(id == 18) return getText(1, id+currentDifficulty);
        else return getText(1, id);
    }

    // Draws a gradient line across row sy.
    private static void drawGradient(Graphics g, int sy) {
        // Every pass draws on the same row sy, each one narrower and brighter, so the row ends up
        // brightest at the centre. At i=0 the colour is 15 and the line spans 0 to 239; at i=15
        // the colour is 255, half is 8 and the line spans 112 to 127.
        for (int i = 0; i < 16; i++) {
            int c = (i << 4) + 15;
            g.setColor(c, c, c);
            int half = 120 - ((i * 120) >> 4);
            g.drawLine(120 - half, sy, (120 + half) - 1, sy);
        }
    }

    // Draws the menu.
    private static void drawMenu(Graphics g, int sy) {
        // Resets the clip to the whole 240x320 screen before drawing.
        g.setClip(0, 0, 240, 320);
        // Line spacing is 15 px, widened to 17 for header 61 and to 21 for header 43.
        int lineStep = 0xf;
        if (menuEntries[0] == 61) lineStep = 0x11;
        else if (menuEntries[0] == 43) lineStep = 0x15;

        // Centres the list on y=160. With 4 items and step 15, st = 160 - 30 - 7 = 123, and the
        // first entry is drawn at 138.
        int st = (160 - ((visibleEntryCount * lineStep) / 2)) - (lineStep / 2);
        // Header 0 centres on sy instead, and other headers start directly at sy unless the screen
        // is 17.
        if (menuEntries[0] == 0) {
            st = (sy - ((visibleEntryCount * lineStep) / 2)) - (lineStep / 2);
        } else if (screenState != 17) {
            st = sy;
        }

        // The title is skipped when the header's low bits are 0x61 and on screen 17; on screens
        // other than 6 it sits 20 px above st.
        if (((menuEntries[0] & 0xffff) != 0x61) && screenState != 17) {
            bannerSprite.palette = 1;
            if (screenState != 6) {
                bannerSprite.drawText(g, getMenuText(menuEntries[0] & 0xffff), 120, st - 0x14, Graphics.HCENTER | Graphics.TOP);
            } else if (menuEntries[0] == 43) {
                fontSprite.palette = 1;
                fontSprite.drawText(graphics, getMenuText(menuEntries[0] & 0xffff), 0x78, 250, Graphics.HCENTER | Graphics.VCENTER);
            } else if (menuEntries[0] == 52 || menuEntries[0] == 58) {
                fontSprite.palette = 3;
                fontSprite.drawText(g, getMenuText(menuEntries[0] & 0xffff), 120, sy, 180, Graphics.HCENTER | Graphics.VCENTER);
            } else if (menuEntries[0] != 0x61 && menuEntries[0] != 0x3d) {
                iconSprite.drawFrame(g, 52, 120, 126, 0, 0, 0);
            }
        }

        // Starts at 1 so the first visible entry sits one step below st; it only advances for
        // drawn entries, so hidden ones take no space.
        int line = 1;
        for (int i = 1; i <= menuEntries.length - 3; i++) {
            if (i == menuCursor) {
                tickCount++;
                if ((menuEntries[i] & 0xffff) == 9) bannerSprite.palette = 4;
                else bannerSprite.palette = 1;

                if (menuEntries[menuCursor] == 18) menuEntries[menuCursor] = 22;

                if (menuEntries[0] == 43) {
                    bannerSprite.palette = 0;
                    // On header 43 icon frame 105 is drawn behind the selection on even
                    // confirmTimer values, so it flashes while a command is pending.
                    if (confirmTimer % 2 == 0) {
                        iconSprite.drawFrame(g, 105, 0x78, st + (line * lineStep), 0, 0, 0);
                    }
                }

                // With no command pending the label is always drawn. During the delay it stays
                // visible only on header 43 or after the 0x8000 soft key, so a confirm hides it.
                if (confirmTimer <= 0) {
                    bannerSprite.drawText(g, getMenuText(menuEntries[menuCursor] & 0xffff), 120, st + (line * lineStep), Graphics.HCENTER | Graphics.VCENTER);
                } else if (menuEntries[0] == 43 || chosenChoice != 0 && chosenChoice != 1) {
                    bannerSprite.drawText(g, getMenuText(menuEntries[menuCursor] & 0xffff), 120, st + (line * lineStep), Graphics.HCENTER | Graphics.VCENTER);
                }

                // On header 0x3d, entry i uses column i-1 of levelClearFlags for the current
                // selectedLevel. A set byte puts icon 111 8 px left of the label, using the width
                // that measureText produces.
                if (menuEntries[0] == 0x3d) {
                    bannerSprite.measureText(getMenuText(menuEntries[i] & 0xffff));
                    if (levelClearFlags[selectedLevel * 4 + i - 1] == 1) {
                        iconSprite.drawFrame(g, 111, (120 - (Animation.textWidth >> 1)) - 8, (st + (line * lineStep)) + 4, 0, 0, 0);
                    }
                }

                // Entry id 9 with moreGamesNew shows an icon and a "NEW" tag to the right of the
                // label for 4 of every 8 frames.
                if (((menuEntries[i] & 0xffff) == 9) && moreGamesNew && ((frameTick & 7) < 4)) {
                    iconSprite.drawFrame(g, 100, (240 + Animation.textWidth) >> 1, st + (line * lineStep), 0, 0, 0);
                    fontSprite.palette = 0;
                    fontSprite.drawText(g, "NEW", ((240 + Animation.textWidth) >> 1) + 5, st + (line * lineStep), Graphics.LEFT | Graphics.VCENTER);
                }

                // Stored so handleMenuInput can place its confirm effect on the selected line.
                selectedLineY = st + (line * lineStep);
                if (menuEntries[menuCursor] == 22) menuEntries[menuCursor] = 18;
                line++;
            } else {
                // For entries that are not selected, the palette is 1 on header 43, 5 if disabled
                // and 3 otherwise. Screen 17 forces 3, and id 9 always gets 4.
                int v = menuEntries[i];
                if ((v & 0x20000) == 0) {
                    if (menuEntries[0] == 43) fontSprite.palette = 1;
                    else if ((v & 0x10000) != 0) fontSprite.palette = 5;
                    else fontSprite.palette = 3;

                    if (screenState == 17) fontSprite.palette = 3;
                    if ((v & 0xffff) == 9) fontSprite.palette = 4;

                    fontSprite.drawText(g, getMenuText(v & 0xffff), 120, st + (line * lineStep), Graphics.HCENTER | Graphics.VCENTER);

                    if (menuEntries[0] == 0x3d) {
                        fontSprite.measureText(getMenuText(v & 0xffff));
                        // Disabled entries whose levelClearFlags byte is 0 get icon 79, and
                        // enabled entries whose byte is 1 get icon 111.
                        if (levelClearFlags[selectedLevel * 4 + i - 1] == 0 && ((v & 0x10000) != 0)) {
                            iconSprite.drawFrame(g, 79, (120 - (Animation.textWidth >> 1)) - 8, (st + (line * lineStep)) + 4, 0, 0, 0);
                        } else if (((v & 0x10000) == 0) && levelClearFlags[selectedLevel * 4 + i - 1] == 1) {
                            iconSprite.drawFrame(g, 111, (120 - (Animation.textWidth >> 1)) - 8, (st + (line * lineStep)) + 4, 0, 0, 0);
                        }
                    }

                    if (((v & 0xffff) == 9) && moreGamesNew && ((frameTick & 7) < 4)) {
                        iconSprite.drawFrame(g, 100, (240 + Animation.textWidth) >> 1, st + (line * lineStep), 0, 0, 0);
                        fontSprite.palette = 0;
                        fontSprite.drawText(g, "NEW", ((240 + Animation.textWidth) >> 1) + 5, st + (line * lineStep), Graphics.LEFT | Graphics.VCENTER);
                    }
                    line++;
                }
            }
        }
    }

    // Reads text 227 as a number and returns 1 when it is 1 or 3.
    private static int readFlag() {
        // Integer.parseInt throws NumberFormatException if text 0xe3 of table 2 is not a plain
        // integer.
        String s = getText(2, 0xe3);
        int ret = 0;
        int v = Integer.parseInt(s);
        if (v == 1 || v == 3) ret = 1;
        return ret;
    }

    // Handles menu input: cursor moves, the key sequence and soft keys.
    private static void handleMenuInput() {
        // A nonzero redrawFlags, set to -1 by commands, repaints the background once. It is skipped
        // only when an overlay is shown on screen 16, 17 or 20.
        if (redrawFlags != 0) {
            if (camera == null || (screenState != 16 && screenState != 17 && screenState != 20)) {
                graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            redrawFlags = 0;
        }

        // Only on the header-0 row with cheatsEnabled: a press matching the next mask in cheatKeys
        // advances cheatIndex, and any other press resets it. The full sequence sets
        // unlockedLevels to 14, refreshes unlocks and reloads row 0.
        if ((menuEntries[0] & 0xffff) == 0 && (pressedKeys & cheatKeys[cheatIndex]) != 0 && cheatsEnabled) {
            cheatIndex++;
            if (cheatIndex == cheatKeys.length) {
                unlockedLevels = 14;
                syncRecordStore(true);
                updateUnlocks();
                if (unlockedLevels < 2) {
                    loadRow(0, 1);
                } else {
                    loadRow(0, 2);
                }
                frameTick = 0;
                cheatIndex = 0;
            }
        } else if (pressedKeys != 0) {
            cheatIndex = 0;
        }

        // Keys in 0x404 step the slot backward and keys in 0x900 step it forward, wrapping at both
        // ends and skipping hidden or disabled entries. The loop always ends because
        // selectableEntryCount > 0 guarantees at least one target.
        if (selectableEntryCount > 0) {
            int keepCurrentSlot = menuCursor;
            if ((pressedKeys & 0x404) != 0) {
                do {
                    menuCursor--;
                    if (menuCursor <= 0) menuCursor = menuEntries.length - 3;
                } while ((menuEntries[menuCursor] & 0x30000) != 0);
            } else if ((pressedKeys & 0x900) != 0) {
                do {
                    menuCursor++;
                    if (menuCursor > menuEntries.length - 3) menuCursor = 1;
                } while ((menuEntries[menuCursor] & 0x30000) != 0);
            }
            // The move sound plays only if the slot really changed; with a single selectable entry
            // pressing a direction is silent.
            if (keepCurrentSlot != menuCursor) {
                playSound(26);
            }
        }

        // Soft keys run the row's last two commands unless they hold 0x61. The early return skips
        // the confirm branch in the same frame.
        if ((pressedKeys & 0x8000) != 0) {
            if (menuEntries[menuEntries.length - 2] != 0x61) {
                chosenChoice = 2;
                addEffect(0x78, 257, 5);
                executeCommand(menuEntries[menuEntries.length - 2]);
                playSound(16);
                return;
            }
        } else if ((pressedKeys & 0x10000) != 0) {
            if (menuEntries[menuEntries.length - 1] != 0x61) {
                chosenChoice = 1;
                addEffect(0x78, 257, 4);
                // A second effect marks the selected line, except on headers 43, 52 and 0x37.
                if (!(menuEntries[0] == 43 || menuEntries[0] == 52 || menuEntries[0] == 0x37)) {
                    addEffect(0x78, selectedLineY, 7);
                }
                executeCommand(menuEntries[menuEntries.length - 1]);
                playSound(16);
                return;
            }
        } else if ((pressedKeys & 0x4020) != 0 && selectableEntryCount > 0) {
            chosenChoice = 1;
            addEffect(0x78, 257, 4);
            if (!(menuEntries[0] == 43 || menuEntries[0] == 52)) {
                addEffect(0x78, selectedLineY, 7);
            }
            executeCommand(menuEntries[menuCursor]);
            playSound(16);
        }
    }

    // Returns to the menu once a confirm key is pressed.
    private static void handlePressKeyPrompt() {
        // Only a key in 0x4020 acts. It returns to screen 6 with row 0, or with row 10 and
        // backdropSprite released, depending on the header.
        if ((pressedKeys & 0x4020) != 0) {
            screenState = 6;
            updateUnlocks();
            if ((menuEntries[0] & 0xffff) == 0x57) {
                // Fewer than two levels starts row 0 at slot 1, because updateUnlocks hides
                // entries 2 and 3 in that case.
                if (unlockedLevels < 2) {
                    loadRow(0, 1);
                } else {
                    loadRow(0, 2);
                }
            } else {
                loadRow(10, 1);
                backdropSprite = null;
            }
            frameTick = 0;
            // Setting redrawFlags forces a background repaint, and lockInput(2) is called so this
            // same key press is not taken again on the new screen.
            redrawFlags = -1;
            lockInput(2);
        }
    }

    // Handles navigation and confirmation.
    private static void handleNavigation() {
        // Does the same work as handleMenuInput without the key sequence, the background repaint or
        // the selection effect. Here the move sound and the frameTick reset only happen when no
        // action key was pressed in the same frame.
        int keepCurrentSlot = menuCursor;

        if (selectableEntryCount > 0) {
            if ((pressedKeys & 0x404) != 0) {
                do {
                    menuCursor--;
                    if (menuCursor <= 0) menuCursor = menuEntries.length - 3;
                } while ((menuEntries[menuCursor] & 0x30000) != 0);
            } else if ((pressedKeys & 0x900) != 0) {
                do {
                    menuCursor++;
                    if (menuCursor > menuEntries.length - 3) menuCursor = 1;
                } while ((menuEntries[menuCursor] & 0x30000) != 0);
            }
        }

        if ((pressedKeys & 0x8000) != 0) {
            if (menuEntries[menuEntries.length - 2] != 0x61) {
                chosenChoice = 2;
                addEffect(0x78, 257, 5);
                executeCommand(menuEntries[menuEntries.length - 2]);
                playSound(16);
                return;
            }
        } else if ((pressedKeys & 0x10000) != 0) {
            if (menuEntries[menuEntries.length - 1] != 0x61) {
                chosenChoice = 1;
                addEffect(0x78, 257, 4);
                executeCommand(menuEntries[menuEntries.length - 1]);
                playSound(16);
                return;
            }
        } else if ((pressedKeys & 0x4020) != 0) {
            if (selectableEntryCount > 0) {
                chosenChoice = 1;
                addEffect(0x78, 257, 4);
                executeCommand(menuEntries[menuCursor]);
                playSound(16);
                return;
            }
        } else if (keepCurrentSlot != menuCursor) {
            frameTick = 0;
            playSound(26);
        }
    }

    // Runs a menu command.
    private static void executeCommand(int command) {
        // Disabled entries carry 0x10000 and are ignored; only the low 16 bits select the action.
        if ((command & 0x10000) != 0) return;
        int val = command & 0xffff;

        // The first seven calls only count and store the command; the action runs on the next
        // call, once confirmTimer is 7. Callers that set confirmTimer to 7 first, as in cases
        // 0x0002 and 0x0042, run it at once.
        if (confirmTimer < 7) {
            confirmTimer++;
            pendingCommand = val;
            return;
        }

        // Clean-up.
        firstPanelHero = null; secondPanelHero = null;
        // Drops scene sprite references before the screen changes; player and camera are kept.
        thirdPanelHero = null; thirdPanelFigure = null; previewBack = null;
        previewMiddle = null; previewFront = null; secondPanelFigure1 = null;
        secondPanelFigure2 = null; secondPanelFigure3 = null; secondPanelFigure4 = null;
        secondPanelFigure5 = null; secondPanelFigure6 = null; firstPanelFigure = null;
        leftSprite = null; rightSprite = null; ballSprite = null;
        buttonFour = null; bottomSprite = null; arrowLayer = null;
        bonusSprite = null; brickSprite = null; doorLayer = null;
        leftArrow = null; rightArrow = null; crateLayer = null;
        extraTextJ = null; centerIcon = null; firstGoalCheck = null;
        secondGoalCheck = null; thirdGoalCheck = null;
        fourthGoalCheck = null; firstGoalMarker = null;
        secondGoalMarker = null; thirdGoalMarker = null; fourthGoalMarker = null;

        // Resets the counter so the next command is delayed again.
        confirmTimer = 0;
        switch (val) {
            case 0x0000:
            case 0x005F:
                pushAndLoadRow(0);
                return;

            case 0x0001:
                // Continues from the first unfinished level. It skips levels whose levelClearFlags
                // byte for the difficulty is 1; past level 13 it moves on to the next difficulty if
                // that one is unlocked, otherwise it stays on 13.
                bossAlive = true;
                pushScreen();

                // Skips completed levels.
                boolean unlocked = true;
                if (currentLevel < 14) {
                } else {
                    if (isDifficultyUnlocked(currentDifficulty + 1)) {
                        currentDifficulty++;
                        currentLevel = 0;
                    } else {
                        currentLevel = 13;
                        unlocked = false;
                    }
                }

                while (unlocked) {
                    // Example: levels 0 and 1 done at difficulty 0 means the loop stops with
                    // currentLevel 2.
                    unlocked = levelClearFlags[currentLevel * 4 + currentDifficulty] == 1;
                    if (unlocked) currentLevel++;
                    if (currentLevel < 14) {
                    } else {
                        if (isDifficultyUnlocked(currentDifficulty + 1)) {
                            currentDifficulty++;
                            currentLevel = 0;
                        } else {
                            currentLevel = 13;
                            unlocked = false;
                        }
                    }
                }

                if (currentLevel >= 14) currentLevel = 0;
                selectedLevel = currentLevel;

                // Moves selectedLevel forward from currentLevel to the first index whose
                // levelAvailable is true.
                while (!levelAvailable[selectedLevel]) {
                    selectedLevel++;
                }

                selectedTileset = levelTilesets[selectedLevel];
                confirmTimer = 0;
                pushScreen();
                backupLevel = -1;
                drawFooter(bufferGraphics);
                startLevelLoad();
                return;

            case 0x0002:
                // With fewer than two levels the level-select screen is skipped and command 0x35
                // runs at once, with confirmTimer already 7.
                if (unlockedLevels < 2) {
                    confirmTimer = 7;
                    pushScreen();
                    executeCommand(0x35);
                    return;
                } else {
                    pushAndLoadRow(9);
                    return;
                }

            case 0x0003:
                pushAndLoadRow(8);
                return;

            case 0x0004:
                break;

            case 0x0005:
                pushAndLoadRow(1);
                return;

            case 0x0006:
                pushAndLoadRow(2);
                return;

            case 0x0007:
                pushScreen();
                screenState = 7;
                return;

            case 0x0008:
                pushScreen();
                screenState = 9;
                lastHelpPage = 1;
                helpPage = 0;
                return;

            case 0x0009:
                pushScreen();
                // Acts only when Links.available. Text 0xe3 is parsed as a number, and a
                // nonnegative value releases resources and audio before Links.open.
                if (Links.available) {
                    screenState = 47;
                    moreGamesNew = false;
                    int res = Integer.parseInt(getText(2, 0xe3));
                    stopAllAudio();

                    if (res >= 0) {
                        syncRecordStore(true);
                        Links.open(" ", res);
                        return;
                    }
                }
                return;

            case 0x000A:
                pushScreen();
                initScrollText();
                return;

            case 0x000B:
                pushAndLoadRow(5);
                menuCursor = 2;
                return;

            case 0x000C:
                // The toggle also switches this entry's label between text 12 and 13. Turning it
                // off stops audio; turning it on plays sound 16 on screen 17 and sound 0
                // elsewhere.
                soundOn = !soundOn;
                if (!soundOn) {
                    stopAllAudio();
                } else if (screenState == 17) {
                    playSound(16);
                } else {
                    playSound(0);
                }
                frameTick = 0;
                return;
                
            case 0x000E:
                // Turning the option off also clears any HUD message through hideHudMessage.
                hintsOn = !hintsOn;
                frameTick = 0;
                if (!hintsOn) {
                    hideHudMessage();
                    return;
                }
                return;
                
            case 0x0010:
                effectsOn = !effectsOn;
                frameTick = 0;
                return;
                
            case 0x0012:
                // Cycles difficulty through 0..maxDifficulty while not on screen 17. With
                // maxDifficulty = 2 it goes 0, 1, 2, 0.
                if (screenState != 17) {
                    if (unlockFlags[13] == 1) maxDifficulty = 3;
                    else if (unlockFlags[7] == 1) maxDifficulty = 2;
                    else maxDifficulty = 1;
                    currentDifficulty++;
                    currentDifficulty %= maxDifficulty + 1;
                }
                frameTick = 0;
                return;
                
            case 0x001A:
                pushAndLoadRow(14);
                return;
                
            case 0x001F:
                lockInput(2);
                redrawFlags = -1;
                hudDirtyBits = -1;
                popScreen();
                return;
                
            case 0x0020:
                pushAndLoadRow(16);
                menuCursor = 2;
                return;
                
            case 0x0021:
                // From screen 16 it opens screen 17 on row 4 at slot 2 and stores the screen it
                // came from in pausedScreen; elsewhere it opens screen 4.
                if (screenState == 16) {
                    pushScreen();
                    pausedScreen = screenState;
                    screenState = 17;
                    loadRow(4, 2);
                    redrawFlags = -1;
                } else {
                    pushAndLoadRow(4);
                    menuCursor = 2;
                }
                return;
                
            // Goes back two saved screens, then calls resetState(255) and clears retriesUsed.
            case 0x0023:
                lockInput(2);
                popScreen();
                popScreen();
                resetState(255);
                retriesUsed = 0;
                return;
                
            case 0x0024:
            case 0x0027: 
            case 0x002A: 
            case 0x005A: 
                popScreen();
                return;
                
            case 0x0026:
                screenState = 0;
                return;
                
            case 0x0029:
                endCutscene();
                // popScreen must lower screenStackTop, otherwise this loop never ends; it empties
                // the whole screen stack before the timed text screen.
                while (screenStackTop >= 0) {
                    popScreen();
                }
                lockInput(2);
                beginTimedScreen(getText(2, 0xec), 0L, screenState);
                quitToMenu = true;
                return;
                
            case 0x002C:
            case 0x002D:
                // 0x2C turns soundOn on and 0x2D turns it off, then both load row 10 on screen
                // 6.
                soundOn = val == 0x2c;
                playSound(0);
                screenState = 6;
                updateUnlocks();
                loadRow(10, 1);
                frameTick = 0;
                redrawFlags = -1;
                lockInput(2);
                backdropSprite = null;
                return;
                
            case 0x002F:
                pushScreen();
                openExtrasPages(0, unlockedLevels, 0x2f);
                return;
                
            case 0x0030:
                pushScreen();
                openExtrasPages(1, 3, 0x30);
                return;
                
            case 0x0031:
                enterUnlockShop();
                return;
                
            case 0x0032:
                pushScreen();
                openExtrasPages(4, 1, 0x32);
                return;
                
            case 0x0033:
                pushScreen();
                openExtrasPages(3, 6, 0x33);
                return;
                
            case 0x0035:
                bossAlive = true;
                resetForNewGame();
                selectedLevel = currentLevel;
                while (!levelAvailable[selectedLevel]) {
                    selectedLevel++;
                }
                selectedTileset = levelTilesets[selectedLevel];
                screenState = 6;
                updateUnlocks();
                // Slot 1+currentDifficulty puts the cursor on the entry for the current difficulty.
                loadRow(12, 1 + currentDifficulty);
                frameTick = 0;
                confirmTimer = 0;
                redrawFlags = -1;
                lockInput(2);
                nextScreen = -1;
                return;
                
            case 0x0036: 
                popScreen();
                return;
                
            case 0x0039: 
                // Builds four actors from iconSprite with animations 10 to 13, then returns to the
                // previous screen.
                leftArrow = new Actor(-256000, 0x7e, iconSprite);
                leftArrow.setAnimation(10);
                rightArrow = new Actor(-256000, 0x7e, iconSprite);
                rightArrow.setAnimation(11);
                crateLayer = new Actor(-256000, 0x7e, iconSprite);
                crateLayer.setAnimation(12);
                extraTextJ = new Actor(-256000, 0x7e, iconSprite);
                extraTextJ.setAnimation(13);
                popScreen();
                return;
                
            case 0x003B:
                eraseProgress();
                frameTick = 0;
                // Same stack-emptying loop as case 0x0029, followed by a fresh row 0 at slot 1.
                while (screenStackTop >= 0) {
                    popScreen();
                }
                loadRow(0, 1);
                redrawFlags = -1;
                return;
                
            case 0x003C:
                while (screenStackTop >= 0) {
                    popScreen();
                }
                frameTick = 0;
                if (unlockedLevels < 2) loadRow(0, 1);
                else loadRow(0, 2);
                return;
                
            // Falls through on purpose. Only the check matching val sets difficulty, so entering
            // at 0x40 sets 2 and the 0x41 check does nothing. Entering at 0x3E sets 0 without a
            // check.
            case 0x003E:
                currentDifficulty = 0;
            case 0x003F: 
                if (val == 0x3f) currentDifficulty = 1;
            case 0x0040: 
                if (val == 0x40) currentDifficulty = 2;
            case 0x0041: 
                if (val == 0x41) currentDifficulty = 3;
                
                pendingCommand = -1;
                confirmTimer = 0;
                pushScreen();
                backupLevel = -1;
                drawFooter(bufferGraphics);
                startLevelLoad();
                return;
                
            case 0x0042:
            case 0x005B: 
                // Runs the selected entry straight away by presetting confirmTimer to 7, which
                // skips the delay.
                if (selectableEntryCount > 0) {
                    confirmTimer = 7;
                    executeCommand(menuEntries[menuCursor]);
                    return;
                }
                return;
                
            case 0x0043: 
                popScreen();
                // After going back, only nextScreen 4 continues to the shared level-start code
                // below; any other value is cleared to -1.
                if (nextScreen != 4) {
                    nextScreen = -1;
                    return;
                }
                break;
                
            // Unknown commands do nothing, although the sprites above have already been cleared.
            default:
                return;
        }

        // Shared by commands 0x0004 and 0x0043: push the screen and switch to 12. Fewer than two
        // levels also resets backupLevel and frameTick.
        pushScreen();
        if (unlockedLevels < 2) {
            backupLevel = -1;
            screenState = 12;
            frameTick = 0;
        } else {
            screenState = 12;
        }
        selectedLevel = currentLevel;
        currentTileset = selectedTileset;
    }

    private static void updateUnlocks() {
        // maxDifficulty is 1, 2 or 3 depending on unlockFlags 13 and 7.
        if (unlockFlags[13] == 1) maxDifficulty = 3;
        else if (unlockFlags[7] == 1) maxDifficulty = 2;
        else maxDifficulty = 1;

        // Row 12 entries 2 to 4 are disabled once their index passes maxDifficulty+1. With
        // maxDifficulty = 2, entry 4 is disabled and entries 2 and 3 are enabled. maxDifficulty is
        // never below 1, so entry 2 always ends up enabled.
        if (maxDifficulty < 3) menuItems[12][4] |= 0x10000; else menuItems[12][4] &= ~0x10000;
        if (maxDifficulty < 2) menuItems[12][3] |= 0x10000; else menuItems[12][3] &= ~0x10000;
        if (maxDifficulty < 1) menuItems[12][2] |= 0x10000; else menuItems[12][2] &= ~0x10000;

        // Row 0 entries 2 and 3 are hidden with fewer than two levels, which is why callers load
        // row 0 at slot 1 in that case.
        if (unlockedLevels < 2) {
            menuItems[0][2] |= 0x20000;
            menuItems[0][3] |= 0x20000;
        } else {
            menuItems[0][2] &= ~0x20000;
            menuItems[0][3] &= ~0x20000;
        }

        // Row 0 entry 5 is hidden when Links.count is zero or less.
        if (Links.count <= 0) menuItems[0][5] |= 0x20000; else menuItems[0][5] &= ~0x20000;

        // One-time award: unlockFlags[0] is set to 1 the first time the score reaches
        // unlockCosts[0], so pointsSpent grows only once.
        if (computeScore() >= unlockCosts[0] && unlockFlags[0] == 0 && unlockedLevels > 1) {
            unlockFlags[0] = 1;
            pointsSpent += unlockCosts[0];
        }
    }

    // Checks whether the menu sprites are loaded.
    private static boolean isResourceMissing() {
        // If either sheet is not loaded, the current screen is saved in previousScreen for the
        // return trip and the loading screen 36 is shown. Its step counter loadStep is reset
        // unless it is 5 or 6 (where the boot's loadResources leaves it).
        // Returning true tells the caller to stop drawing.
        if (menuSprite == null || iconSprite == null) {
            previousScreen = screenState;
            if (loadStep != 6 && loadStep != 5) loadStep = 0;
            screenState = 36;
            return true;
        }
        return false;
    }

    /*
     * Drives several full-screen displays on a 240 by 320 canvas as static routines that share
     * every value through static fields. runFullLoadStep and runReloadStep each do one numbered
     * resource step per call, using loadStep as the step counter, and finally hand control back to
     * previousScreen. updateMenuRowScreen, updateLevelSelect and updateSelection run once per
     * frame. They count frames in frameTick, where 1 means the first frame after entry, and play a
     * seven-frame choice animation tracked by confirmTimer, pendingCommand and chosenChoice before
     * they act. Static layout goes into bufferImage only when it changes, while animated actors and
     * labels are drawn on graphics every frame.
     */

    // Loads one resource step per call; loadStep tracks the current step.
    private static void runFullLoadStep() {
        // Redraws through drawLoadingScreen before the step runs. Values 0 to 6 and values above 27
        // match no case and only advance the counter.
        drawLoadingScreen();
        switch(loadStep) {
        // Step 7 releases resources once, when quitToMenu is set, and allocates the 56 sprite
        // slots only if they do not exist yet, so a repeated load reuses the arrays.
        case 7:
            if(quitToMenu) {
                releaseResources(true);
                quitToMenu = false;
            }
            fontSprite.configure(-1, 0, -1);
            if(sprites == null) {
                sprites = new Animation[56];
                spriteLoaded = new boolean[56];
            }
            loadAllSprites();
            break;

        case 8:
            // Steps 8 to 11 fill the sprite slots in four batches of 14 (0-13, 14-27, 28-41,
            // 42-55), spreading the work over four calls.
            buildSpriteImages(0, 14);
            break;

        case 9:
            buildSpriteImages(14, 28);
            break;

        case 10:
            buildSpriteImages(28, 42);
            break;

        case 11:
            buildSpriteImages(42, 56);
            // Opens /s7 here so that step 12 can read chunks 1 and 2 from it; closeChunks at the
            // end of step 12 ends that use.
            loadChunks("/s7", true);
            break;

        case 12:
            menuSprite = new Animation();
            iconSprite = new Animation();
            iconSprite.load(readChunk(1, true), 0);
            menuEffects = new Actor[5];
            ratingSprite = new Animation();
            ratingSprite.load(readChunk(2, true), 0);
            closeChunks();
            break;

        case 13:
            loadTileMaps();
            break;

        case 14:
            // The five-entry list must exist before steps 14 to 18 load one tile range each,
            // filling indexes 0 to 4 in turn.
            bandTilesets = new Animation[5];
            loadTileSetRange(0, 1);
            break;

        case 15:
            loadTileSetRange(1, 2);
            break;

        case 16:
            loadTileSetRange(2, 3);
            break;

        case 17:
            loadTileSetRange(3, 4);
            break;

        case 18:
            loadTileSetRange(4, 5);
            break;

        case 19:
            // Step 19 drops the shared Animation buffers and requests collection. It comes after
            // all five tile loads and before the five build steps 20 to 24.
            Animation.sharedBuffer = null;
            Animation.sharedData = null;
            System.gc();
            break;

        case 20:
            buildTileSetRange(0, 1);
            break;

        case 21:
            buildTileSetRange(1, 2);
            break;

        case 22:
            buildTileSetRange(2, 3);
            break;

        case 23:
            buildTileSetRange(3, 4);
            break;

        case 24:
            buildTileSetRange(4, 5);
            break;

        case 25:
            createPlayers(true);
            break;

        case 26:
            // Step 26 frees the button and icon sprites, which no remaining step here uses.
            ratingSprite.freeImages(0, 0, -1, -1);
            ratingSprite.dispose();
            iconSprite.freeImages(0, 0, -1, -1);
            iconSprite.dispose();
            System.gc();
            break;

        case 27:
            // The last step returns to previousScreen and zeroes frameTick so that screen sees
            // frameTick 1 on its next update.
            screenState = previousScreen;
            frameTick = 0;
            lockInput(5);
            break;
        }
        // The counter advances on every call, whether or not a case matched, and the yield lets
        // other threads run between steps.
        loadStep++;
        Thread.yield();
    }

    // Draws the loading bar and performs one resource step per call.
    private static void runReloadStep() {
        // Unlike runFullLoadStep, this redraws its own progress display on every call, with three
        // frames that slide right as loadStep rises.
        graphics.setClip(0, 0, 240, 320);
        if(redrawFlags != 0) {
            clearScreen();
        }
        fontSprite.palette = 1;
        drawHeader(loadStep);
        // The slide offset grows with the step and stops at 10. Step 7 gives 70/20 = 3, step 14
        // gives 7, and step 20 and later give 10.
        int offset = 10;
        if(loadStep <= 20) {
            offset = (10 * loadStep) / 20;
        }
        loadingBarSprite.drawFrame(graphics, offset, 120, 290, 0, 0, 0);
        if(sprites != null && sprites[20] != null) {
            sprites[20].drawFrame(graphics, offset + 25, 120, 290, 0, 0, 0);
        }
        if(sprites != null && sprites[0] != null) {
            sprites[0].drawFrame(graphics, offset + 169, 120, 290, 0, 0, 0);
        }
        // A pending clear uses up this call: the flag is reset and the method returns before the
        // switch and before loadStep++, so the same step runs on the next call.
        if(redrawFlags != 0) {
            redrawFlags = 0;
            return;
        }
        switch(loadStep) {
        // Steps that have no case (11 to 13, 17, and 19 to 21) only advance the counter and add
        // frames to the progress display.
        case 7:
            releaseResources(false);
            break;

        case 8:
            loadChunks("/s7", true);
            break;

        case 9:
            menuSprite = new Animation();
            break;

        case 10:
            ratingSprite = new Animation();
            ratingSprite.load(readChunk(2, true), 0);
            closeChunks();
            break;

        case 14:
            loadTileMaps();
            break;

        case 15:
            // Here the shared Animation data is dropped before loadTileSets runs in the same step,
            // whereas runFullLoadStep drops it only after all its tile loads.
            Animation.sharedBuffer = null;
            Animation.sharedData = null;
            bandTilesets = new Animation[5];
            loadTileSets();
            break;

        case 16:
            buildTileSets();
            break;

        case 18:
            ratingSprite.freeImages(0, 0, -1, -1);
            ratingSprite.dispose();
            System.gc();
            break;

        case 22:
            // Step 22 is the final step; as in runFullLoadStep, it restores previousScreen and zeroes
            // frameTick.
            screenState = previousScreen;
            frameTick = 0;
            lockInput(5);
            break;
        }
        loadStep++;
        Thread.yield();
    }

    private static void updateMenuRowScreen() {
        // Runs once per frame. The masked menuEntries[0] picks the layout, and most layouts build
        // bufferImage only on frameTick 1. The panel layouts rebuild a strip of it when the panel
        // changes. After that, bufferImage is copied to the screen on every frame, and the
        // actors and labels are drawn over it.
        frameTick++;
        panelFrames++;
        if(isResourceMissing()) {
            return;
        }
        bufferGraphics.setClip(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        if(frameTick == 1 && (menuEntries[0] & 0xffff) == 43) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            int backdropId = readFlag();
            backdropSprite.drawFrame(bufferGraphics, backdropId, 120, 160, 0, 0, 0);
            iconSprite.drawFrame(bufferGraphics, 107, 120, 320, 0, 0, 0);
        } else
        if(frameTick == 1 && (menuEntries[0] & 0xffff) == 46) {
            initExtrasMenu();
            drawChoices(bufferGraphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
        } else
        if(frameTick == 1 && (menuEntries[0] & 0xffff) == 55) {
            drawStatisticsBackdrop();
            drawChoices(bufferGraphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
        } else
        if(frameTick == 1 && (menuEntries[0] & 0xffff) == 87) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            drawLayers(bufferGraphics, 0, 0, 0, 0);
            iconSprite.drawFrame(bufferGraphics, 61, 120, 126, 0, 0, 0);
            iconSprite.drawFrame(bufferGraphics, 62, 120, 257, 0, 0, 0);
            iconSprite.drawFrame(graphics, 57, 120, 126, 0, 0, 0);
        } else
        if(frameTick == 1 && (menuEntries[0] & 0xffff) == 61) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            iconSprite.drawFrame(bufferGraphics, 82, 120, 126, 0, 0, 0);
            drawChoices(bufferGraphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
        } else
        if(frameTick == 1 || panelDurations[panelIndex] < panelFrames && ((menuEntries[0] & 0xffff) == 0 || (menuEntries[0] & 0xffff) == 6 || (menuEntries[0] & 0xffff) == 58 || (menuEntries[0] & 0xffff) == 52 || (menuEntries[0] & 0xffff) == 37 || (menuEntries[0] & 0xffff) == 34)) {
            if(frameTick == 1) {
                panelIndex = 0;
            }
            if(panelDurations[panelIndex] < panelFrames) {
                panelIndex++;
            }
            if(panelIndex >= 3) {
                panelIndex = 0;
                panelFrames = 0;
            }
            if(frameTick == 1) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 240, 320);
            }
            // Only the strip from y 210 to 300 is redrawn on a panel change. The panel's negated
            // panelScrollX and panelScrollY entries are passed to drawLayers; for panel 0 these are
            // 344 and 12.
            bufferGraphics.setClip(0, 210, 240, 90);
            drawLayers(bufferGraphics, 0, 0, -panelScrollX[panelIndex], -panelScrollY[panelIndex]);
            iconSprite.drawFrame(bufferGraphics, 61, 120, 126, 0, 0, 0);
            if((menuEntries[0] & 0xffff) == 87) {
                iconSprite.drawFrame(bufferGraphics, 62, 120, 257, 0, 0, 0);
            } else {
                iconSprite.drawFrame(bufferGraphics, 86, 120, 257, 0, 0, 0);
            }
            bufferGraphics.setClip(0, 0, 240, 320);
            if(frameTick == 1) {
                if((menuEntries[0] & 0xffff) != 29) {
                    iconSprite.drawFrame(bufferGraphics, 57, 120, 126, 0, 0, 0);
                } else {
                    iconSprite.drawFrame(bufferGraphics, 57, 120, 126, 0, 0, 0);
                }
            }
            drawChoices(bufferGraphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
        }
        // The buffered image is placed from the screen's corner; everything below this line draws
        // over it each frame.
        graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // Each actor group gets its own clip rectangle. Under layout 87 all groups are drawn at
        // once in stacked regions, instead of one group per panel.
        graphics.setClip(8, 220, 224, 72);
        if((menuEntries[0] & 0xffff) == 87) {
            graphics.setClip(8, 40, 223, 77);
        }
        // Actors are updated every frame even while their panel is hidden, so their animation
        // keeps running. Panel 0 shows firstPanelHero and firstPanelFigure, panel 2 shows thirdPanelFigure and
        // thirdPanelHero, and panel 1 shows the seven actors further down.
        if(firstPanelHero != null) {
            if((menuEntries[0] & 0xffff) == 87 || panelIndex == 0) {
                firstPanelHero.drawAt(graphics, true);
            }
            firstPanelHero.tick();
        }
        if(firstPanelFigure != null) {
            if((menuEntries[0] & 0xffff) == 87 || panelIndex == 0) {
                firstPanelFigure.drawAt(graphics, true);
            }
            firstPanelFigure.tick();
        }
        if((menuEntries[0] & 0xffff) == 87) {
            graphics.setClip(8, 133, 224, 71);
        }
        if(thirdPanelFigure != null) {
            if((menuEntries[0] & 0xffff) == 87 || panelIndex == 2) {
                thirdPanelFigure.drawAt(graphics, true);
            }
            thirdPanelFigure.tick();
        }
        if(thirdPanelHero != null) {
            if((menuEntries[0] & 0xffff) == 87 || panelIndex == 2) {
                thirdPanelHero.drawAt(graphics, true);
            }
            thirdPanelHero.tick();
        }
        if((menuEntries[0] & 0xffff) == 87) {
            graphics.setClip(8, 220, 224, 72);
        } else {
            graphics.setClip(8, 215, 224, 77);
        }
        if(secondPanelHero != null) {
            if((menuEntries[0] & 0xffff) == 87 || panelIndex == 1) {
                secondPanelHero.drawAt(graphics, true);
            }
            secondPanelHero.tick();
        }
        if(secondPanelFigure4 != null) {
            if((menuEntries[0] & 0xffff) == 87 || panelIndex == 1) {
                secondPanelFigure4.drawAt(graphics, true);
            }
            secondPanelFigure4.tick();
        }
        if(secondPanelFigure5 != null) {
            if((menuEntries[0] & 0xffff) == 87 || panelIndex == 1) {
                secondPanelFigure5.drawAt(graphics, true);
            }
            secondPanelFigure5.tick();
        }
        if(secondPanelFigure6 != null) {
            if((menuEntries[0] & 0xffff) == 87 || panelIndex == 1) {
                secondPanelFigure6.drawAt(graphics, true);
            }
            secondPanelFigure6.tick();
        }
        if(secondPanelFigure1 != null) {
            if((menuEntries[0] & 0xffff) == 87 || panelIndex == 1) {
                secondPanelFigure1.drawAt(graphics, true);
            }
            secondPanelFigure1.tick();
        }
        if(secondPanelFigure2 != null) {
            if((menuEntries[0] & 0xffff) == 87 || panelIndex == 1) {
                secondPanelFigure2.drawAt(graphics, true);
            }
            secondPanelFigure2.tick();
        }
        if(secondPanelFigure3 != null) {
            if((menuEntries[0] & 0xffff) == 87 || panelIndex == 1) {
                secondPanelFigure3.drawAt(graphics, true);
            }
            secondPanelFigure3.tick();
        }
        graphics.setClip(0, 0, 240, 320);
        // The frameTick % 3 test skips the text one frame in three, so it blinks.
        if(menuEntries[0] != 97 && menuEntries[0] != 58 && menuEntries[0] != 6 && menuEntries[0] != 37 && menuEntries[0] != 52 && menuEntries[0] != 34) {
            if(menuEntries[0] == 87) {
                fontSprite.palette = 1;
                if(frameTick % 3 != 0) {
                    fontSprite.drawText(graphics, getText(1, 87), 120, 310, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        } else {
            iconSprite.drawFrame(graphics, 66, 120, 126, 0, 0, 0);
        }
        if(menuEntries[0] == 88) {
            fontSprite.palette = 1;
            fontSprite.drawText(graphics, getText(1, 89), 120, 310, Graphics.HCENTER | Graphics.VCENTER);
            if(frameTick % 3 != 0) {
                fontSprite.drawText(graphics, getText(1, 88), 120, 270, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // Input is handled only while no animation runs (confirmTimer 0). Layout 46 goes to
        // handleNavigation, 87 and 88 go to handlePressKeyPrompt, and the rest go to
        // handleMenuInput. The last group also draws the menu at a height set by the layout, 123 by
        // default.
        if((menuEntries[0] & 0xffff) == 46) {
            if(confirmTimer == 0) {
                handleNavigation();
            }
        } else
        if((menuEntries[0] & 0xffff) == 87 || (menuEntries[0] & 0xffff) == 88) {
            if(confirmTimer == 0) {
                handlePressKeyPrompt();
            }
        } else
        if((menuEntries[0] & 0xffff) == 55) {
            if(confirmTimer == 0) {
                handleMenuInput();
            }
        } else {
            if(confirmTimer == 0) {
                handleMenuInput();
            }
            int yPos = 123;
            if((menuEntries[0] & 0xffff) == 37 || (menuEntries[0] & 0xffff) == 34) {
                yPos = 104;
            } else
            if((menuEntries[0] & 0xffff) == 6) {
                yPos = 94;
            } else
            if((menuEntries[0] & 0xffff) == 61) {
                yPos = 90;
            } else
            if((menuEntries[0] & 0xffff) == 43) {
                yPos = 256;
            }
            drawMenu(graphics, yPos);
        }
        // While the animation counts, input is locked each frame and the choice labels are redrawn
        // directly on screen so the chosen one flashes. Layout 43 skips that redraw, and
        // executeCommand receives the current pendingCommand.
        if(confirmTimer > 0) {
            lockInput(2);
            if((menuEntries[0] & 0xffff) != 43) {
                updateEffects();
                drawChoices(graphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
            }
            executeCommand(pendingCommand);
        }
        // These actors are drawn last, with no panel test and the full-screen clip, so they appear
        // above everything else.
        if(doorLayer != null) {
            doorLayer.drawAt(graphics, true);
            doorLayer.tick();
        }
        if(leftSprite != null) {
            leftSprite.drawAt(graphics, true);
            leftSprite.tick();
        }
        if(rightSprite != null) {
            rightSprite.drawAt(graphics, true);
            rightSprite.tick();
        }
        if(ballSprite != null) {
            ballSprite.drawAt(graphics, true);
            ballSprite.tick();
        }
        if(buttonFour != null) {
            buttonFour.drawAt(graphics, true);
            buttonFour.tick();
        }
        if(bottomSprite != null) {
            bottomSprite.drawAt(graphics, true);
            bottomSprite.tick();
        }
        if(leftArrow != null) {
            leftArrow.drawAt(graphics, true);
            leftArrow.tick();
        }
        if(rightArrow != null) {
            rightArrow.drawAt(graphics, true);
            rightArrow.tick();
        }
        if(crateLayer != null) {
            crateLayer.drawAt(graphics, true);
            crateLayer.tick();
        }
        if(extraTextJ != null) {
            extraTextJ.drawAt(graphics, true);
            extraTextJ.tick();
        }
        if(centerIcon != null) {
            centerIcon.drawAt(graphics, true);
            centerIcon.tick();
        }
    }

    private static void updateLevelSelect() {
        // Runs once per frame on a selectable list. selectedLevel is clamped to
        // 0..unlockedLevels-1 only on the first frame, which is also the only frame that draws the
        // backdrop into bufferImage. Later changes set redrawFlags so setupLevel runs again on the
        // next frame.
        frameTick++;
        if(frameTick == 1) {
            if(selectedLevel < 0) {
                selectedLevel = 0;
            }
            if(selectedLevel > unlockedLevels - 1) {
                selectedLevel = unlockedLevels - 1;
            }
            if(isResourceMissing()) {
                return;
            }
            drawBackdrop(95, 91);
        }
        if(frameTick == 1 || redrawFlags != 0) {
            setupLevel();
            redrawFlags = 0;
        }
        paintFrame();
        // pendingCommand locks the animated branch in progress: 0x10000 keeps the outer else
        // branch and 32768 keeps the inner else branch on every frame of the animation, even after
        // the key is released. The 0x14020 keys are ignored while the current entry is disabled
        // in levelAvailable.
        if(pendingCommand != 0x10000 && ((pressedKeys & 0x14020) == 0 || !levelAvailable[selectedLevel])) {
            if(pendingCommand != 32768 && (pressedKeys & 0x8000) == 0) {
                // Both moves are bounds-guarded, so the index stays within 0..unlockedLevels-1.
                // Each move resets selectedTileset from levelTilesets, forces a redraw and plays
                // sound 26.
                if((pressedKeys & 0x1010) != 0 && selectedLevel > 0) {
                    // step back by one, wrapping over 14 entries
                    selectedLevel += 13;
                    selectedLevel %= 14;
                    selectedTileset = levelTilesets[selectedLevel];
                    redrawFlags = 0xffffff;
                    playSound(26);
                } else
                if((pressedKeys & 0x2040) != 0 && selectedLevel < unlockedLevels - 1) {
                    selectedLevel++;
                    selectedLevel %= 14;
                    selectedTileset = levelTilesets[selectedLevel];
                    redrawFlags = 0xffffff;
                    playSound(26);
                } else
                if(selectedLevel < unlockedLevels - 1 || selectedLevel == 13) {
                    if(pendingCommand == 1 || (pressedKeys & 1) != 0) {
                        pendingCommand = -1;
                        confirmTimer = 0;
                        pushScreen();
                        frameTick = 0;
                        redrawFlags = -1;
                        screenState = 41;
                    }
                }
            } else {
                // The first frame sets chosenChoice 2 and starts effect 5 at the lower position
                // (120, 257). The next seven calls raise confirmTimer to 7, and on the eighth call
                // the screen stack is popped until screenStackTop is below 0 and beginTimedScreen
                // starts with the current screenState.
                if(confirmTimer == 0) {
                    chosenChoice = 2;
                    addEffect(120, 257, 5);
                }
                if(confirmTimer < 7) {
                    confirmTimer++;
                    pendingCommand = 32768;
                } else {
                    pendingCommand = -1;
                    confirmTimer = 0;
                    while(screenStackTop >= 0) {
                        popScreen();
                    }
                    beginTimedScreen(getText(2, 236), 0L, screenState);
                    lockInput(2);
                    redrawFlags = -1;
                    playSound(16);
                }
            }
        } else {
            if(confirmTimer == 0) {
                chosenChoice = 1;
                addEffect(120, 257, 4);
            }
            if(confirmTimer < 7) {
                confirmTimer++;
                pendingCommand = 0x10000;
            } else {
                // After the same seven-frame count, this switches to state 6, calls updateUnlocks
                // and loadRow(12, 1 + currentDifficulty), sets nextScreen to 4 and clears
                // bossAlive.
                screenState = 6;
                updateUnlocks();
                loadRow(12, 1 + currentDifficulty);
                frameTick = 0;
                confirmTimer = 0;
                redrawFlags = -1;
                lockInput(2);
                nextScreen = 4;
                bossAlive = false;
                playSound(16);
            }
        }
        // During the animation, input stays locked and both choice labels are redrawn on screen
        // each frame, so drawChoiceIcons can flash the chosen one.
        if(confirmTimer > 0) {
            lockInput(1);
            updateEffects();
            drawChoices(graphics, 95, 91);
        }
    }

    private static void updateSelection() {
        // skip to the first enabled entry
        while(!levelAvailable[selectedLevel]) {
            selectedLevel++;
        }
        // selectedTileset is refreshed every frame from the first enabled entry at or after
        // selectedLevel.
        selectedTileset = levelTilesets[selectedLevel];
        frameTick++;
        if(frameTick == 1) {
            if(selectedLevel < 0) {
                selectedLevel = 0;
            }
            if(selectedLevel > unlockedLevels - 1) {
                selectedLevel = unlockedLevels - 1;
            }
            drawBackdrop(95, 91);
        }
        if(frameTick == 1 || redrawFlags != 0) {
            setupLevel();
            redrawFlags = 0;
        }
        paintFrame();
        // Uses the same pendingCommand locking as updateLevelSelect, but entering an entry is
        // animated too. pendingCommand 1 keeps it running and chosenChoice 3 with effect 6 marks
        // the upper position (120, 126). After seven counted frames, the screen is pushed and state
        // 41 starts.
        if(pendingCommand != 0x10000 && (pressedKeys & 0x14020) == 0) {
            if(pendingCommand != 32768 && (pressedKeys & 0x8000) == 0) {
                if(selectedLevel < unlockedLevels - 1 && (pendingCommand == 1 || (pressedKeys & 1) != 0)) {
                    if(confirmTimer == 0) {
                        chosenChoice = 3;
                        addEffect(120, 126, 6);
                    }
                    if(confirmTimer < 7) {
                        confirmTimer++;
                        pendingCommand = 1;
                    } else {
                        pendingCommand = -1;
                        confirmTimer = 0;
                        pushScreen();
                        frameTick = 0;
                        redrawFlags = -1;
                        screenState = 41;
                    }
                }
            } else {
                if(confirmTimer == 0) {
                    chosenChoice = 2;
                    addEffect(120, 257, 5);
                }
                if(confirmTimer < 7) {
                    confirmTimer++;
                    pendingCommand = 32768;
                } else {
                    pendingCommand = -1;
                    confirmTimer = 0;
                    while(screenStackTop >= 0) {
                        popScreen();
                    }
                    beginTimedScreen(getText(2, 236), 0L, screenState);
                    lockInput(2);
                    redrawFlags = -1;
                }
            }
        } else {
            if(confirmTimer == 0) {
                chosenChoice = 1;
                addEffect(120, 257, 4);
            }
            if(confirmTimer < 7) {
                confirmTimer++;
                pendingCommand = 0x10000;
            } else {
                // Unlike updateLevelSelect, this branch sets dropCount to -1, draws the footer into
                // bufferImage and calls startLevelLoad instead of going to state 6.
                pendingCommand = -1;
                confirmTimer = 0;
                pushScreen();
                dropCount = -1;
                drawFooter(bufferGraphics);
                startLevelLoad();
                bossAlive = false;
            }
        }
        if(confirmTimer > 0) {
            lockInput(1);
            updateEffects();
            drawChoices(graphics, 95, 91);
        }
    }

    private static void drawChoices(Graphics graphics, int firstId, int secondId) {
        // Both wrappers fix the label inset at 49, so the left label is centred at x 49 and the
        // right one at 240 - 49 = 191, with a bottom-centre anchor placing the bottom edge at
        // y 308.
        drawChoiceIcons(graphics, firstId, secondId, 49);
    }

    private static void drawChoicesHighlighted(Graphics graphics, int firstId, int secondId) {
        drawChoiceIconsHighlighted(graphics, firstId, secondId, 49);
    }

    // Text id 97 means no label on that side.
    private static void drawChoiceIcons(Graphics graphics, int firstId, int secondId, int xOffset) {
        // secondId is the left choice (x = xOffset), tied to chosenChoice 1 and icon frame 1;
        // firstId is the right choice (x = 240 - xOffset), tied to chosenChoice 2 and frame 2.
        if(secondId != 97) {
            // With no animation running, the icon always draws. During an animation, the chosen
            // side's icon is left out, and its label uses style 3 on odd confirmTimer values and
            // style 0 on even ones, so it flashes.
            if(confirmTimer <= 0) {
                iconSprite.drawFrame(graphics, 1, 120, 257, 0, 0, 0);
            } else if(chosenChoice != 1) {
                iconSprite.drawFrame(graphics, 1, 120, 257, 0, 0, 0);
            }
            if(confirmTimer % 2 == 1 && chosenChoice == 1) {
                bannerSprite.palette = 3;
            } else {
                bannerSprite.palette = 0;
            }
            bannerSprite.drawText(graphics, getText(1, secondId), xOffset, 308, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if(firstId != 97) {
            if(confirmTimer <= 0) {
                iconSprite.drawFrame(graphics, 2, 120, 257, 0, 0, 0);
            } else if(chosenChoice != 2) {
                iconSprite.drawFrame(graphics, 2, 120, 257, 0, 0, 0);
            }
            if(confirmTimer % 2 == 1 && chosenChoice == 2) {
                bannerSprite.palette = 3;
            } else {
                bannerSprite.palette = 0;
            }
            bannerSprite.drawText(graphics, getText(1, firstId), 240 - xOffset, 308, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private static void drawChoiceIconsHighlighted(Graphics graphics, int firstId, int secondId, int xOffset) {
        // In this variant, during the animation only the chosen side's icon is drawn, as frame 101
        // or 102 instead of 1 or 2. The other side's icon is left out, and the flashing label uses
        // style 1.
        if(secondId != 97) {
            if(confirmTimer <= 0) {
                iconSprite.drawFrame(graphics, 1, 120, 257, 0, 0, 0);
            } else if(chosenChoice == 1) {
                iconSprite.drawFrame(graphics, 101, 120, 257, 0, 0, 0);
            }
            if(confirmTimer % 2 == 1 && chosenChoice == 1) {
                bannerSprite.palette = 1;
            } else {
                bannerSprite.palette = 0;
            }
            bannerSprite.drawText(graphics, getText(1, secondId), xOffset, 308, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if(firstId != 97) {
            if(confirmTimer <= 0) {
                iconSprite.drawFrame(graphics, 2, 120, 257, 0, 0, 0);
            } else if(chosenChoice == 2) {
                iconSprite.drawFrame(graphics, 102, 120, 257, 0, 0, 0);
            }
            if(confirmTimer % 2 == 1 && chosenChoice == 2) {
                bannerSprite.palette = 1;
            } else {
                bannerSprite.palette = 0;
            }
            bannerSprite.drawText(graphics, getText(1, firstId), 240 - xOffset, 308, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private static void drawBackdrop(int firstId, int secondId) {
        // Clears bufferImage to black and picks two icon frames from screenState. A state not
        // listed leaves both at 0, so only the drawChoices output is added.
        bufferGraphics.setClip(0, 0, 240, 320);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 320);
        int iconA = 0;
        int iconB = 0;
        switch(screenState) {
        case 15:
            iconA = 67;
            iconB = -1;
            break;

        case 19:
        case 41:
            iconA = 26;
            iconB = 27;
            break;

        case 43:
            iconA = 69;
            iconB = 70;
            break;

        case 44:
            iconA = 76;
            iconB = 77;
            break;

        case 49:
        case 50:
            iconA = 103;
            iconB = 104;
            break;
        }
        switch(screenState) {
        // State 15 has no second icon (-1 fails the > 0 test), so only iconA at y 126 is drawn.
        // The other listed states draw iconA at y 126 and iconB at y 257.
        case 15:
            if(iconB > 0) {
                iconSprite.drawFrame(bufferGraphics, iconB, 120, 257, 0, 0, 0);
            }
            if(iconA > 0) {
                iconSprite.drawFrame(bufferGraphics, iconA, 120, 126, 0, 0, 0);
            }
            break;

        case 19:
        case 41:
        case 43:
        case 44:
        case 49:
        case 50:
            if(iconA > 0) {
                iconSprite.drawFrame(bufferGraphics, iconA, 120, 126, 0, 0, 0);
            }
            if(iconB > 0) {
                iconSprite.drawFrame(bufferGraphics, iconB, 120, 257, 0, 0, 0);
            }
            break;
        }
        drawChoices(bufferGraphics, firstId, secondId);
    }

    /*
     * Implements a level-selection screen on a 240x320 canvas. setupLevel renders the selected
     * level's map region and frame icons into bufferImage and builds up to three preview actors.
     * paintFrame then runs each frame: it copies bufferImage to the screen, paints and advances
     * those actors inside the preview window, draws the cursor and text actors, the blinking
     * arrows, the lock overlay and the footer. All state is shared through static fields, so
     * setupLevel must run again whenever selectedLevel changes, because paintFrame never redraws
     * the map itself.
     */

    	// Renders the map background for the selected level into the back buffer
	// and creates the actors shown in its preview window.
	private static void setupLevel()
	{
		bufferGraphics.setClip(0, 0, 240, 320);
		iconSprite.drawFrame(bufferGraphics, 12, 120, 126, 0, 0, 0);
		iconSprite.drawFrame(bufferGraphics, 13, 120, 257, 0, 0, 0);
		// Levels lie 132 pixels apart along the map, so level 2 gives -342, which is negated to an
		// offset of 342 for drawLayers.
		viewX=-78 - selectedLevel * 132;
		viewY=-289;
		// Limits the map tiles to rows from y=100 downward.
		bufferGraphics.setClip(0, 100, 240, 320);
		drawLayers(bufferGraphics, 0, 0, -viewX, -viewY);
		// Every case assigns all three preview actors, so none from the previous level survives.
		// Indices above 13 leave the preview empty.
		switch (selectedLevel)
		{
			case 0:
				previewBack=new Actor(60, 250, sprites[36]);
				previewBack.setAnimation(1);
				previewMiddle=null;
				previewFront=null;
				break;
			case 1:
				previewBack=new Actor(130, 154, sprites[54]);
				previewBack.setAnimation(19);
				previewMiddle=null;
				previewFront=null;
				break;
			case 2:
				previewFront=new Actor(124, 206, sprites[31]);
				previewFront.setAnimation(8);
				previewBack=null;
				previewMiddle=new Actor(120, 200, sprites[53]);
				previewMiddle.setAnimation(153);
				break;
			case 3:
				previewBack=new Actor(120, 160, sprites[38]);
				previewBack.setAnimation(15);
				previewMiddle=new Actor(120, 160, sprites[51]);
				previewMiddle.setAnimation(198);
				previewFront=new Actor(120, 160, sprites[41]);
				previewFront.setAnimation(6);
				break;
			case 4:
				previewBack=new Actor(131, 159, sprites[39]);
				previewBack.setAnimation(6);
				previewMiddle=new Actor(120, 160, sprites[55]);
				previewMiddle.setAnimation(142);
				previewFront=new Actor(120, 160, sprites[51]);
				previewFront.setAnimation(201);
				break;
			case 5:
				previewMiddle=new Actor(120, 225, sprites[30]);
				previewMiddle.setAnimation(15);
				previewBack=new Actor(120, 225, sprites[1]);
				previewBack.setAnimation(50);
				previewFront=new Actor(120, 225, sprites[1]);
				previewFront.setAnimation(51);
				break;
			case 6:
				previewBack=new Actor(120, 196, sprites[45]);
				previewBack.setAnimation(5);
				previewMiddle=new Actor(120, 196, sprites[51]);
				previewMiddle.setAnimation(173);
				previewFront=null;
				break;
			case 7:
				previewBack=new Actor(120, 160, sprites[38]);
				previewBack.setAnimation(15);
				previewMiddle=new Actor(120, 160, sprites[51]);
				previewMiddle.setAnimation(198);
				previewFront=new Actor(120, 160, sprites[41]);
				previewFront.setAnimation(6);
				break;
			case 8:
				previewBack=new Actor(120, 160, sprites[53]);
				previewBack.setAnimation(184);
				previewMiddle=null;
				previewFront=null;
				break;
			case 9:
				previewBack=new Actor(120, 160, sprites[51]);
				previewBack.setAnimation(185);
				previewMiddle=null;
				previewFront=null;
				break;
			case 10:
				previewBack=new Actor(120, 239, sprites[51]);
				previewBack.setAnimation(118);
				previewMiddle=null;
				previewFront=null;
				break;
			case 11:
				previewMiddle=new Actor(120, 160, sprites[51]);
				previewMiddle.setAnimation(174);
				previewFront=new Actor(120, 160, sprites[46]);
				previewFront.setAnimation(5);
				previewBack=new Actor(120, 160, sprites[46]);
				previewBack.setAnimation(4);
				break;
			case 12:
				previewBack=new Actor(85, 235, sprites[55]);
				previewBack.setAnimation(131);
				previewMiddle=null;
				previewFront=null;
				break;
			case 13:
				previewBack=new Actor(120, 167, sprites[42]);
				previewBack.setAnimation(0);
				previewMiddle=null;
				previewFront=null;
				break;
			default:
				previewBack=null;
				previewMiddle=null;
				previewFront=null;
		}
		// The full clip is restored so that frame 63 is laid over the map instead of being cut at
		// y=100.
		bufferGraphics.setClip(0, 0, 240, 320);
		iconSprite.drawFrame(bufferGraphics, 63, 120, 126, 0, 0, 0);
		// Only the first level and level 13 get an extra marker frame on top of frame 63.
		if (selectedLevel == 0)
		{
			iconSprite.drawFrame(bufferGraphics, 64, 120, 126, 0, 0, 0);
		}
		else
		 if (selectedLevel == 13) iconSprite.drawFrame(bufferGraphics, 65, 120, 126, 0, 0, 0);
	}

    	private static void paintFrame()
	{
		// If frameTick is negative, the modulo is negative and falls to default, so addY stays 0.
		int addY=0;
		graphics.setClip(0, 0, 240, 320);
		// The cached image covers the screen from its corner.
		graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);

		// Frame of the blinking navigation arrows
		switch (frameTick % 3)
		{
			case 0:
				addY=14;
				break;
			case 1:
				addY=16;
				break;
			case 2:
				addY=18;
				break;
			default:
				break;
		}
		// The preview actors are cut to this 116x94 window.
		graphics.setClip(62, 143, 116, 94);
		if (previewBack != null)
		{
			// Each actor is painted in its current state and then advanced, so its new frame shows
			// only on the next call.
			previewBack.drawAt(graphics, true);
			previewBack.tick();
		}
		if (previewMiddle != null)
		{
			previewMiddle.drawAt(graphics, true);
			previewMiddle.tick();
		}
		if (previewFront != null)
		{
			previewFront.drawAt(graphics, true);
			previewFront.tick();
		}

		// The cursor, marker and text actors may extend beyond the preview window, so clipping is
		// reset first.
		graphics.setClip(0, 0, 240, 320);
		if (firstGoalCheck != null)
		{
			firstGoalCheck.drawAt(graphics, true);
			firstGoalCheck.tick();
		}
		if (secondGoalCheck != null)
		{
			secondGoalCheck.drawAt(graphics, true);
			secondGoalCheck.tick();
		}
		if (thirdGoalCheck != null)
		{
			thirdGoalCheck.drawAt(graphics, true);
			thirdGoalCheck.tick();
		}
		if (fourthGoalCheck != null)
		{
			fourthGoalCheck.drawAt(graphics, true);
			fourthGoalCheck.tick();
		}
		if (firstGoalMarker != null)
		{
			firstGoalMarker.drawAt(graphics, true);
			firstGoalMarker.tick();
		}
		if (secondGoalMarker != null)
		{
			secondGoalMarker.drawAt(graphics, true);
			secondGoalMarker.tick();
		}
		if (thirdGoalMarker != null)
		{
			thirdGoalMarker.drawAt(graphics, true);
			thirdGoalMarker.tick();
		}
		if (fourthGoalMarker != null)
		{
			fourthGoalMarker.drawAt(graphics, true);
			fourthGoalMarker.tick();
		}
		// State 33 hides the arrows. The first level shows only the arrow at x=172, the last only
		// the one at x=68, and the rest show both. With unlockedLevels of 1, the first branch wins.
		if (screenState != 33)
		{
			if (selectedLevel == 0)
			{
				iconSprite.drawFrame(graphics, addY, 172, 174, 0, 0, 0);
			}
			else
			 if (selectedLevel == unlockedLevels - 1)
			{
				iconSprite.drawFrame(graphics, addY + 1, 68, 174, 0, 0, 0);
			}
			else
			{
				iconSprite.drawFrame(graphics, addY, 172, 174, 0, 0, 0);
				iconSprite.drawFrame(graphics, addY + 1, 68, 174, 0, 0, 0);
			}
		}
		// A level whose flag is false gets frame 68 drawn over the preview center.
		if (!levelAvailable[selectedLevel]) iconSprite.drawFrame(graphics, 68, 120, 126, 0, 0, 0);
		drawFooter(graphics);
	}

    	private static void drawFooter(Graphics graphics)
	{
		graphics.setClip(0, 0, 240, 320);
		// The footer shows on every level except the last one. Level 13 always shows it, even when
		// it is the last.
		if ((selectedLevel < unlockedLevels - 1) || (selectedLevel == 13))
		{
			fontSprite.palette = 1;
			fontSprite.drawText(graphics, getText(2, 189), 120, 266, 240, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

    	private static void drawHeader(int iHeader)
	{
		// With no labels loaded, nothing is drawn.
		if (loadingLabels != null)
		{
			Animation.textFrom = -1;
			Animation.textTo = -1;

			// The alignment fields are set just before this call, which leaves the drawn width in
			// Animation.textWidth for the next line.
			fontSprite.drawText(graphics, loadingLabels[4], 120, 285, Graphics.HCENTER | Graphics.BOTTOM);

			// The second label starts half the first label's width right of 120. For a width of 60
			// it starts at x=150, the first label's right edge when that label is centered.
			// iHeader%4 chooses among labels 0 to 3.
			fontSprite.drawText(graphics, loadingLabels[iHeader % 4], 120 + (Animation.textWidth >> 1), 285, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

    /*
     * Lays out the dynamic parts of the game's menu and info screens from shared static state. A
     * layout pass (an iconSprite frame being drawn) calls drawScreenItems once per element, with
     * the frame number, the element id and the element's pixel position. Each call does one of
     * three things: it draws text or a sprite frame at that spot, it creates an Actor there and
     * stores it in a static field, or it moves an Actor that an earlier element created. Later ids
     * and later screens read the Actor fields set by earlier calls, so the order in which a layout
     * visits its ids matters. The per-level progress arrays, together with selectedLevel,
     * currentLevel and pageIndex, decide which level's data each element shows.
     */

    /**
     * Draws, creates or positions the layout element with the given id in the given layout frame.
     */
    public static void drawScreenItems(Graphics graphics, int id, int state, int px, int py) {
        // The outer switch is the layout frame and each inner switch is the element id. Ids that a
        // frame does not list fall to default and do nothing, so a new element needs its own case
        // under its frame.
        switch (state) {
            case 6:
                switch (id) {
                    case 21:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 191), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 22:
                        bannerSprite.palette = 0;
                        // selectedLevel is zero-based, so the heading adds one: selectedLevel 0 is
                        // shown as level 1.
                        bannerSprite.drawText(graphics, getText(2, 193) + " " + (selectedLevel + 1), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    default:
                        break;
                }
                break;

    		case 12:
                switch (id) {
                    case 17:
                        bannerSprite.palette = 0;
                        // Screen 12 shows per-level text from fixed bases: the heading uses 3 +
                        // selectedLevel and the description uses 17 + selectedLevel. Level 2
                        // therefore reads entries 5 and 19.
                        bannerSprite.drawText(graphics, getText(2, 3 + selectedLevel), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;

                    case 18:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 17 + selectedLevel), px, py, 240, Graphics.HCENTER | Graphics.VCENTER);
                        break;

                    case 19:
                        fontSprite.palette = 0;
                        fontSprite.drawText(graphics, getText(2, 202), px, py, 240, Graphics.LEFT | Graphics.VCENTER);
                        break;

                    case 20:
                        fontSprite.palette = 0;
                        // Shows countLevelObjectives for the level over a fixed total of 4, e.g. 2/4.
                        fontSprite.drawText(graphics, countLevelObjectives(selectedLevel) + "/" + 4, px, py, 240, Graphics.RIGHT | Graphics.VCENTER);
                        break;

                    case 21:
                        // Ids 21 to 24 follow one pattern, each reading its own progress array.
                        // The level's tick actor uses animation 2 when the flag is 1 and 3
                        // otherwise, and an iconSprite marker with animation 20 is added only when
                        // the flag is not set. The marker field is set to null in the done case,
                        // so no marker from a previously viewed level is left behind.
                        if (levelScores[selectedLevel] == 1) {
                            firstGoalCheck = new Actor(px, py, sprites[9]);
                            firstGoalCheck.setAnimation(2);
                            firstGoalMarker = null;
                            break;
                        } else {
                            firstGoalCheck = new Actor(px, py, sprites[9]);
                            firstGoalCheck.setAnimation(3);
                            firstGoalMarker = new Actor(px, py, iconSprite);
                            firstGoalMarker.setAnimation(20);
                            break;
                        }
                    case 22:
                        // Same pattern as id 21, reading levelTimes and filling secondGoalCheck and
                        // secondGoalMarker.
                        if (levelTimes[selectedLevel] == 1) {
                            secondGoalCheck = new Actor(px, py, sprites[9]);
                            secondGoalCheck.setAnimation(2);
                            secondGoalMarker = null;
                            break;
                        } else {
                            secondGoalCheck = new Actor(px, py, sprites[9]);
                            secondGoalCheck.setAnimation(3);
                            secondGoalMarker = new Actor(px, py, iconSprite);
                            secondGoalMarker.setAnimation(20);
                            break;
                        }
                    case 23:
                        // Same pattern, reading levelShots and filling thirdGoalCheck and
                        // thirdGoalMarker.
                        if (levelShots[selectedLevel] == 1) {
                            thirdGoalCheck = new Actor(px, py, sprites[9]);
                            thirdGoalCheck.setAnimation(2);
                            thirdGoalMarker = null;
                            break;
                        } else {
                            thirdGoalCheck = new Actor(px, py, sprites[9]);
                            thirdGoalCheck.setAnimation(3);
                            thirdGoalMarker = new Actor(px, py, iconSprite);
                            thirdGoalMarker.setAnimation(20);
                            break;
                        }
                    case 24:
                        // Same pattern, reading levelHits and filling fourthGoalCheck and
                        // fourthGoalMarker.
                        if (levelHits[selectedLevel] == 1) {
                            fourthGoalCheck = new Actor(px, py, sprites[9]);
                            fourthGoalCheck.setAnimation(2);
                            fourthGoalMarker = null;
                            break;
                        } else {
                            fourthGoalCheck = new Actor(px, py, sprites[9]);
                            fourthGoalCheck.setAnimation(3);
                            fourthGoalMarker = new Actor(px, py, iconSprite);
                            fourthGoalMarker.setAnimation(20);
                            break;
                        }
                }
                break;

            case 13:
                switch (id) {
                    case 6:
                        // Text 194 is for an enabled level below unlockedLevels, and text 195 for
                        // the enabled level exactly at unlockedLevels. Every other case ends at
                        // text 2: when levelAvailable[selectedLevel] is false, or when
                        // selectedLevel is beyond unlockedLevels (for example unlockedLevels 3 and
                        // selectedLevel 5). levelAvailable must have an entry at selectedLevel.
                        if (selectedLevel < unlockedLevels && levelAvailable[selectedLevel]) {
                            fontSprite.palette = 5;
                            fontSprite.drawText(graphics, getText(2, 194), px, py, Graphics.LEFT | Graphics.VCENTER);
                            break;
                        }
                        if (selectedLevel == unlockedLevels && levelAvailable[selectedLevel]) {
                            fontSprite.palette = 5;
                            fontSprite.drawText(graphics, getText(2, 195), px, py, Graphics.LEFT | Graphics.VCENTER);
                            break;
                        }
                        if (selectedLevel <= unlockedLevels && levelAvailable[selectedLevel]) {
                            break;
                        }
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 2), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                    case 7:
                        if (selectedLevel < unlockedLevels) {
                            // Only levels below unlockedLevels get a button. Its frame is 28 offset
                            // by bestRatings, so a state of 2 draws frame 30.
                            ratingSprite.drawFrame(graphics, 28 + bestRatings[selectedLevel], px, py, 0, 0, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 26:
                switch (id) {
                    case 15:
                        bannerSprite.palette = 0;
                        // The level number depends on the screen. On screen 40 it is pageIndex + 1.
                        // On screen 19 it is currentLevel unchanged, because currentLevel is
                        // already one-based (other cases index with currentLevel - 1). Otherwise
                        // it is selectedLevel + 1.
                        if (screenState == 40) {
                            bannerSprite.drawText(graphics,
                                    getText(2, 193) + " " + (pageIndex + 1) + ": " + getText(2, 36), px, py, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        if (screenState == 19) {
                            bannerSprite.drawText(graphics,
                                    getText(2, 193) + " " + currentLevel + ": " + getText(2, 36), px, py, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        bannerSprite.drawText(graphics,
                                getText(2, 193) + " " + (selectedLevel + 1) + ": " + getText(2, 36), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    default:
                        break;
                }
                break;

            case 27:
                switch (id) {
                    case 18:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 217), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                    case 19: {
                        // ballSprite is created on every call with this id. Its iconSprite marker
                        // is created only when the chosen level's levelHits entry is not 1, and
                        // is set to null otherwise.
                        ballSprite = new Actor(px, py, sprites[9]);
                        ballSprite.setAnimation(8);
                        boolean showMarker = true;
                        if (screenState == 40 && levelHits[pageIndex] == 1) {
                            showMarker = false;
                        } else if (screenState == 19 && levelHits[currentLevel - 1] == 1) {
                            showMarker = false;
                        } else if (levelHits[selectedLevel] == 1) {
                            showMarker = false;
                        }
                        if (showMarker) {
                            buttonFour = new Actor(px, py, iconSprite);
                            buttonFour.setAnimation(20);
                            break;
                        }
                        buttonFour = null;
                        break;
                    }
                    case 20:
                        fontSprite.palette = 5;
                        if (screenState == 40) {
                            fontSprite.drawText(graphics, countLevelObjectives(pageIndex) + "X", px, py, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        if (screenState == 19) {
                            fontSprite.drawText(graphics, countLevelObjectives(currentLevel - 1) + "X", px, py, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        fontSprite.drawText(graphics, countLevelObjectives(selectedLevel) + "X", px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 21:
                        leftSprite = new Actor(px, py, sprites[9]);
                        leftSprite.setAnimation(2);
                        break;
                    case 22:
                        fontSprite.palette = 5;
                        if (screenState == 40) {
                            // levelItemCounts holds four entries per level, addressed as level * 4
                            // + column. For example, pageIndex 2 with bestDifficulties[2] equal to
                            // 1 prints levelItemCounts[9]. A column of 3 skips the lookup and
                            // prints 0X.
                            if (bestDifficulties[pageIndex] != 3) {
                                fontSprite.drawText(graphics, levelItemCounts[pageIndex * 4 + bestDifficulties[pageIndex]] + "X",
                                        px, py, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            }
                            fontSprite.drawText(graphics, "0X", px, py, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        if (screenState == 19) {
                            // On screen 19 the column comes from currentDifficulty rather than
                            // bestDifficulties, with 3 again printed as 0X.
                            if (currentDifficulty != 3) {
                                fontSprite.drawText(graphics, levelItemCounts[(currentLevel - 1) * 4 + currentDifficulty] + "X",
                                        px, py, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            }
                            fontSprite.drawText(graphics, "0X", px, py, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        if (bestDifficulties[selectedLevel] != 3) {
                            fontSprite.drawText(graphics, levelItemCounts[selectedLevel * 4 + bestDifficulties[selectedLevel]] + "X",
                                    px, py, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        fontSprite.drawText(graphics, "0X", px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 23:
                        rightSprite = new Actor(px, py, sprites[9]);
                        rightSprite.setAnimation(5);
                        break;
                    case 24:
                        fontSprite.palette = 5;
                        if (screenState == 40) {
                            // Level descriptions start at text 125 and are wrapped to width 200,
                            // so level index 6 shows entry 131.
                            fontSprite.drawText(graphics, getText(2, 125 + pageIndex), px, py, 200, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        if (screenState == 19) {
                            fontSprite.drawText(graphics, getText(2, 125 + currentLevel - 1), px, py, 200, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        fontSprite.drawText(graphics, getText(2, 125 + selectedLevel), px, py, 200, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 25:
                        // On screen 19 the animation comes from resultRating rather than from
                        // bestRatings, because that screen is not tied to a stored per-level entry.
                        bottomSprite = new Actor(px, py, ratingSprite);
                        if (screenState == 40) {
                            bottomSprite.setAnimation(bestRatings[pageIndex]);
                            break;
                        }
                        if (screenState == 19) {
                            bottomSprite.setAnimation(resultRating);
                            break;
                        }
                        bottomSprite.setAnimation(bestRatings[selectedLevel]);
                        break;
                    case 26:
                        // Frame 113 is drawn only for a level whose bonus flag is 1. When none of
                        // the tests hold, nothing is drawn.
                        if (screenState == 40 && levelHits[pageIndex] == 1) {
                            iconSprite.drawFrame(graphics, 113, px, py, 0, 0, 0);
                            break;
                        }
                        if (screenState == 19 && levelHits[currentLevel - 1] == 1) {
                            iconSprite.drawFrame(graphics, 113, px, py, 0, 0, 0);
                            break;
                        }
                        if (levelHits[selectedLevel] == 1) {
                            iconSprite.drawFrame(graphics, 113, px, py, 0, 0, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 28:
                switch (id) {
                    case 33:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(2, 228), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 34:
                        fontSprite.palette = 0;
                        fontSprite.drawText(graphics, getText(1, 51), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 35:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(1, 49), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
    				case 36:
                        // Screen 28 creates rightSprite, leftArrow and rightArrow at their element
                        // positions. Screens 29 to 33 then move rightSprite and leftSprite, or
                        // recreate leftArrow and rightArrow, without creating those two
                        // themselves.
                        rightSprite = new Actor(px, py, iconSprite);
                        rightSprite.setAnimation(20);
                        break;
                    case 37:
                        leftArrow = new Actor(px, py, iconSprite);
                        leftArrow.setAnimation(13);
                        break;
                    case 38:
                        rightArrow = new Actor(px, py, iconSprite);
                        rightArrow.setAnimation(11);
                        break;
                    case 39:
                        leftSprite = new Actor(px, py, sprites[35]);
                        leftArrow.setAnimation(2);
                        break;
                    default:
                        break;
                }
                break;

            case 29:
                switch (id) {
                    case 18:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(2, 228), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
    				case 19:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 232), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 20:
                        fontSprite.palette = 0;
                        fontSprite.drawText(graphics, getText(2, 231), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 21:
                        if (rightSprite != null) {
                            // Actor positions are stored as pixel values shifted left by 8, so px
                            // 120 becomes 30720. The null check leaves the element silent if no
                            // earlier screen created rightSprite.
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        break;
                    case 22:
                        leftArrow = new Actor(px, py, iconSprite);
                        // leftArrow animation 12 here, against 13 on screen 28, changes its look
                        // from one step to the next.
                        leftArrow.setAnimation(12);
                        break;
                    case 23:
                        rightArrow = new Actor(px, py, iconSprite);
                        rightArrow.setAnimation(11);
                        break;
                    case 24:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 30:
                switch (id) {
                    case 16:
                        // Screens 30 and 31 lay out the same elements. They differ only in which
                        // of texts 229 and 233 is drawn in colour 5 rather than 0, and in
                        // leftArrow animation 13 versus 12.
                        fontSprite.palette = 0;
                        fontSprite.drawText(graphics, getText(2, 229), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
    				case 17:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 233), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 18:
                        leftArrow = new Actor(px, py, iconSprite);
                        leftArrow.setAnimation(13);
                        break;
                    case 19:
                        rightArrow = new Actor(px, py, iconSprite);
                        rightArrow.setAnimation(10);
                        break;
                    case 20:
                        doorLayer = new Actor(px, py, sprites[9]);
                        doorLayer.setAnimation(4);
                        break;
                    case 21:
                        // Frame 32 of ratingSprite is drawn at a fixed frame, independent of any
                        // level state.
                        ratingSprite.drawFrame(graphics, 32, px, py, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                break;

            case 31:
                switch (id) {
                    case 16:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 229), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
    				case 17:
                        fontSprite.palette = 0;
                        fontSprite.drawText(graphics, getText(2, 233), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 18:
                        leftArrow = new Actor(px, py, iconSprite);
                        leftArrow.setAnimation(12);
                        break;
                    case 19:
                        rightArrow = new Actor(px, py, iconSprite);
                        rightArrow.setAnimation(10);
                        break;
                    case 20:
                        doorLayer = new Actor(px, py, sprites[9]);
                        doorLayer.setAnimation(4);
                        break;
                    case 21:
                        ratingSprite.drawFrame(graphics, 32, px, py, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                break;

            case 32:
                switch (id) {
                    case 18:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(2, 228), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
    				case 19:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 232), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 20:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 231), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 21:
                        if (rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        break;
                    case 22:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 33:
                switch (id) {
                    case 16:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 229), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
    				case 17:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 233), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 18:
                        doorLayer = new Actor(px, py, sprites[9]);
                        doorLayer.setAnimation(4);
                        break;
                    case 19:
                        ratingSprite.drawFrame(graphics, 32, px, py, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                break;

            case 34:
                switch (id) {
                    case 6:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(2, 230), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    default:
                        break;
                }
                break;

            case 36:
                switch (id) {
                    case 13:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(2, 231), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
    				case 14:
                        bannerSprite.palette = 2;
                        bannerSprite.drawText(graphics, getText(2, 74+pageIndex), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 15:
                        // textFrom and textTo are static fields of Animation, so setting them to -1
                        // here affects every sprite sheet, not only fontSprite.
                        Animation.textFrom = -1;
                        Animation.textTo = -1;
                        fontSprite.palette = 5;
                        // pageIndex offsets both the heading (74 + pageIndex) and this body text
                        // (68 + pageIndex), wrapped to width 120, so each item has one heading and
                        // one description.
                        fontSprite.drawText(graphics, getText(2, 68+pageIndex), px, py, 120, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 16:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;


            case 37:
                switch (id) {
                    case 8:
                        bannerSprite.palette = 2;
                        bannerSprite.drawText(graphics, getText(2, 196), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
    				case 9:
                        fontSprite.palette = 5;
                        // Text 62 + pageIndex is wrapped to width 200 under the fixed heading 196.
                        fontSprite.drawText(graphics, getText(2, 62+pageIndex), px, py, 200, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    default:
                        break;
                }
                break;

            case 38:
                switch (id) {
                    case 6:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(2, 232), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
    				case 7:
                        bannerSprite.palette = 2;
                        // Screens 38 and 39 show a pair of entries per item. Doubling pageIndex
                        // gives the first entry and screen 39 adds one, so pageIndex 3 shows
                        // heading 62 here and 63 on screen 39.
                        bannerSprite.drawText(graphics, getText(2, 56+(pageIndex<<1)), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 8:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                    case 9:
                        fontSprite.palette = 5;
                        // Body text pairs with the heading: 50 + 2·pageIndex here, and the next
                        // entry on screen 39, both wrapped to width 140.
                        fontSprite.drawText(graphics, getText(2, 50+(pageIndex<<1)), px, py, 140, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    default:
                        break;
                }
                break;

            case 39:
                switch (id) {
                    case 4:
                        bannerSprite.palette = 2;
                        bannerSprite.drawText(graphics, getText(2, 56+(pageIndex<<1)+1), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
    				case 5:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 50+(pageIndex<<1)+1), px, py, 140, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 6:
                        if (rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py  << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 40:
                switch (id) {
                    case 37:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(2, 233), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
    				case 38:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 208), px, py, Graphics.RIGHT | Graphics.VCENTER);
                        break;
                    case 39:
                        if (ballSprite != null) {
                            ballSprite.posX = px << 8;
                            ballSprite.posY = py << 8;
                        }
                        break;
                    case 40:
                        fontSprite.palette = 5;
                        // countAllObjectives() is printed over a fixed total of 56.
                        fontSprite.drawText(graphics, countAllObjectives() + "/" + 56, px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                    case 41:
                        fontSprite.palette = 5;
                        // Screen 40 shows the even entry of a pair (index pageIndex<<1), and screen
                        // 41 shows the odd entry. pageIndex 2 therefore uses text 102 and
                        // extrasThresholds[4] here.
                        fontSprite.drawText(graphics, getText(2, 98+(pageIndex<<1)), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
    				case 42:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, extrasThresholds[(pageIndex<<1)]+"", px, py, Graphics.RIGHT | Graphics.VCENTER);
                        break;
                    case 43:
                        if (buttonFour != null) {
                            buttonFour.posX = px << 8;
                            buttonFour.posY = py << 8;
                        }
                        break;
    				case 44:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 209), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                    case 45:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        if (bonusSprite != null) {
                            bonusSprite.posX = px << 8;
                            bonusSprite.posY = py << 8;
                        }
                        if (brickSprite != null) {
                            brickSprite.posX = px << 8;
                            brickSprite.posY = py << 8;
                        }
                        // Hint text 139 + 2·pageIndex appears only while extrasUnlocked has not
                        // passed this entry and unlockFlags[15] is 1. With extrasUnlocked 3 and
                        // pageIndex 1 the step is already past index 2, so no hint is drawn.
                        if (extrasUnlocked <= (pageIndex<<1) && unlockFlags[(15)] == 1) {
                            fontSprite.palette = 5;
                            fontSprite.drawText(graphics, getText(2, 139+(pageIndex<<1)), px, py, 205, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
    				case 46:
                        // A step already passed (extrasUnlocked above the entry index) shows tick
                        // frame 72. Otherwise leftSprite is moved here, but only when
                        // unlockFlags[15] is 1.
                        if (extrasUnlocked > (pageIndex<<1)) {
                            iconSprite.drawFrame(graphics, 72, px, py, 0, 0, 0);
                        } else if (unlockFlags[15] == 1 && leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 41:
                switch (id) {
                    case 28:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 98+(pageIndex<<1)+1), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 29:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, extrasThresholds[(pageIndex<<1)+1]+"", px, py, Graphics.RIGHT | Graphics.VCENTER);
                        break;
    				case 30:
                        if (bottomSprite != null) {
                            bottomSprite.posX = px << 8;
                            bottomSprite.posY = py << 8;
                        }
                        break;
                    case 31:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 209), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                    case 32:
                        if (rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        if (arrowLayer != null) {
                            arrowLayer.posX = px << 8;
                            arrowLayer.posY = py << 8;
                        }
                        // Same test as screen 40, against the odd index. pageIndex 1 gives index
                        // 3, so the hint shows only while extrasUnlocked is 3 or less.
                        if (extrasUnlocked <= (pageIndex<<1)+1 && unlockFlags[15] == 1) {
                            fontSprite.palette = 5;
                            fontSprite.drawText(graphics, getText(2, 139+(pageIndex<<1)+1), px, py, 205, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    case 33:
                        if (extrasUnlocked > (pageIndex<<1)+1) {
                            iconSprite.drawFrame(graphics, 72, px, py, 0, 0, 0);
                        } else if (unlockFlags[15] == 1 && rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;

    		case 42:
                switch (id) {
                    case 20:
                        bannerSprite.palette = 0;

                        // Only the low 16 bits of menuEntries[0] select the menu text, so any bits
                        // above them do not change the heading.
                        bannerSprite.drawText(graphics, getMenuText(menuEntries[0] & 65535), px, py, Graphics.HCENTER | Graphics.VCENTER);

                        break;
    				case 21:
                        if (centerIcon == null) {
                            // Created only when the field is empty and at the fixed point (120,
                            // 126), not at the element position. Laying out the screen again keeps
                            // the existing actor.
                            centerIcon = new Actor(120, 126, iconSprite);
                            centerIcon.setAnimation(14);
                            break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 51:
                switch (id) {
                    case 10:
                        bannerSprite.palette = 2;
                        // When maxRetries does not exceed retriesUsed, text 239 is shown. For
                        // example, 30 against 30 gives 0, which selects 239, and 31 selects 237.
                        if (maxRetries - retriesUsed <= 0) {
                            bannerSprite.drawText(graphics, getText(2, 239), px, py, Graphics.HCENTER | Graphics.VCENTER);

                            break;
                        }
                            bannerSprite.drawText(graphics, getText(2, 237), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        default:
                        break;
                }
                break;

            case 52:
                switch (id) {
                    case 2:
                        bannerSprite.palette = 0;

                        bannerSprite.drawText(graphics, getMenuText(menuEntries[0] & 65535), px, py, Graphics.HCENTER | Graphics.VCENTER);

                        break;
                        default:
                        break;
                }
                break;

            case 57:
                switch (id) {
                    case 10:
                        // This test compares the whole value of menuEntries[0] with 52, 87 and 58,
                        // while ids 11 to 13 compare only its low 16 bits. A code in that set
                        // creates no centerIcon here.
                        if (menuEntries[0] != 52 && menuEntries[0] != 87 && menuEntries[0] != 58) {
                            centerIcon = new Actor(px, py, iconSprite);
                            centerIcon.setAnimation(19);
                        }
                        panelFrames = 0;
                        break;
                    case 11:
                        // For code 87, ids 11 and 12 place the first and third panel actors at
                        // the element's own position. Id 13 places them 55 pixels lower for every
                        // other code, so exactly one of the two paths fills them.
                        if ((menuEntries[0] & 65535) == 87) {
                            firstPanelHero = new Actor(px, py - 10, sprites[51]);
                            firstPanelHero.setAnimation(153);
                            firstPanelFigure = new Actor(px - 111, py + 10, sprites[36]);
                            firstPanelFigure.setAnimation(1);
                            break;
                        }
                        break;
                    case 12:
                        if ((menuEntries[0] & 65535) == 87) {
                            thirdPanelHero = new Actor(px, py, sprites[53]);
                            thirdPanelHero.setAnimation(154);
                            thirdPanelFigure = new Actor(px, py, sprites[55]);
                            thirdPanelFigure.setAnimation(132);
                            break;
                        }
                        break;
    				case 13:
                        if ((menuEntries[0] & 65535) != 87) {
                            // firstPanelHero sits 10 pixels above the shifted base and
                            // firstPanelFigure 111 pixels left of it. With py 100 firstPanelHero
                            // is at 145 and firstPanelFigure at 165.
                            firstPanelHero = new Actor(px, py - 10 + 55, sprites[51]);
                            firstPanelHero.setAnimation(153);
                            firstPanelFigure = new Actor(px - 111, py + 10 + 55, sprites[36]);
                            firstPanelFigure.setAnimation(1);
                        }
                        if ((menuEntries[0] & 65535) != 87) {
                            thirdPanelHero = new Actor(px, py + 55, sprites[53]);
                            thirdPanelHero.setAnimation(154);
                            thirdPanelFigure = new Actor(px, py + 55, sprites[55]);
                            thirdPanelFigure.setAnimation(132);
                        }
                        // These seven actors are recreated on every call with id 13, whatever the
                        // code, all at the same shifted point py + 55.
                        secondPanelHero = new Actor(px, py + 55,  sprites[51]);
                        secondPanelHero.setAnimation(171);
                        secondPanelFigure1 = new Actor(px, py + 55,  sprites[1]);
                        secondPanelFigure1.setAnimation(43);
                        secondPanelFigure2 = new Actor(px, py + 55,  sprites[1]);
                        secondPanelFigure2.setAnimation(44);
                        secondPanelFigure3 = new Actor(px, py + 55, sprites[1]);
                        secondPanelFigure3.setAnimation(45);
                        secondPanelFigure4 = new Actor(px, py + 55,  sprites[27]);
                        secondPanelFigure4.setAnimation(19);
                        secondPanelFigure5 = new Actor(px, py + 55, sprites[27]);
                        secondPanelFigure5.setAnimation(20);
                        secondPanelFigure6 = new Actor(px, py + 55, sprites[27]);
                        secondPanelFigure6.setAnimation(21);
                        break;
                        default:
                        break;
                }
                break;

            case 67:
                switch (id) {
                    case 0:
                        fontSprite.palette = 6;
                        fontSprite.drawText(graphics, getText(2, 200), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        case 1:
                        // pick a random hint not shown since the last full round
                        boolean allShown = true;
                        if (loadingHintsShown == null) {
                            loadingHintsShown = new boolean[14];
                            for (int j = 0; j < 14; j++)
                                loadingHintsShown[j] = false;
                            allShown = false;
                        } else {
                            for (int k = 0; k < 14; k++)
                                if (!loadingHintsShown[k])
                                    allShown = false;
                        }
                        if (allShown)
                            for (int l = 0; l < 14; l++)
                                loadingHintsShown[l] = false;
                        int index = 0;
                        boolean notFound = true;
                        // The loop draws indices until it finds one that is not yet marked. It
                        // marks each index it draws, which leaves an already-marked entry
                        // unchanged. With 13 hints shown it keeps drawing until it hits the single
                        // remaining index. The hint text is 84 + index, which lies in 84 to 97.
                        while (notFound) {
                            index = nextRandom() % 14;
                            notFound = loadingHintsShown[index];
                            loadingHintsShown[index] = true;
                        }
                        Animation.textFrom = -1;
                        Animation.textTo = -1;
                        fontSprite.palette = 1;
                        fontSprite.drawText(graphics, getText(2, 84+index), px, py, 200, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        case 2:
                        // Ids 2 and 3 both call drawGradient at the element's y position, so
                        // either id draws the same band.
                        drawGradient(graphics, py);
                        break;
                        case 3:
                        drawGradient(graphics, py);
                        break;
                        default:
                        break;
                }
                break;
                case 68:
                switch (id) {
                    case 4:
                        bannerSprite.palette = 1;
                        bannerSprite.drawText(graphics, getText(2, 2), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        default:
                        break;
                }
                break;
            case 69:
                switch (id) {
                    case 58:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(2, 202),
                                px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        case 59:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics,
                                (getText(2, 193) + " " + currentLevel),
                                px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        case 60:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 204), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 61:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 205), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 62:
                        // Both checks can succeed, in which case frames 72 and 73 are drawn at the
                        // same point, one over the other.
                        if (levelScores[currentLevel - 1] == 1)
                            iconSprite.drawFrame(graphics, 72, px, py, 0, 0, 0);
                        if (levelTimes[currentLevel - 1] == 1)
                            iconSprite.drawFrame(graphics, 73, px, py, 0, 0, 0);
                        break;
                        default:
                        break;
                }
                break;
                case 70:
                switch (id) {
                    case 63:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics,
                                getText(2, 125 + (currentLevel - 1)),
                                px, py, 160, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        case 64:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 207), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 65:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 206), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 66:
                        // Same double check as screen 69, using levelShots for frame 72 and
                        // levelHits for frame 73.
                        if (levelShots[currentLevel - 1] == 1)
                            iconSprite.drawFrame(graphics, 72, px, py, 0, 0, 0);
                        if (levelHits[currentLevel - 1] == 1)
                            iconSprite.drawFrame(graphics, 73, px, py, 0, 0, 0);
                        break;
                        default:
                        break;
                }
                break;
                case 74:
                // count is declared once for the whole inner switch and reset by each counting
                // case before use.
                int count = 0;
                switch (id) {
                    case 21:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(2, 219),
                                px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        case 22:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 201), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 23:
                        if (ballSprite != null) {
                            ballSprite.posX = px << 8;
                            ballSprite.posY = py << 8;
                        }
                        break;
                        case 24:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 181), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 25:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 182), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 26:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 183), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 27:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 197), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 28:
                        count = 0;
                        // Counts the levels whose levelScores entry is exactly 1 and prints that
                        // count over a fixed total of 14.
                        for (int ind = 0; ind < levelScores.length; ind++) {
                            if (levelScores[ind] == 1)
                                count++;
                        }
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, (count + "/" + 14), px, py, Graphics.RIGHT | Graphics.VCENTER);
                        break;
                        case 29:
                        count = 0;
                        for (int ind = 0; ind < levelTimes.length; ind++) {
                            // Only entries that evenLevels flags are counted, which is why the
                            // total shown is 7 rather than the array length. With three flagged
                            // levels cleared the text reads 3/7.
                            if (evenLevels[ind] && levelTimes[ind] == 1)
                                count++;
                        }
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, (count + "/7"), px, py, Graphics.RIGHT | Graphics.VCENTER);
                        break;
                        case 30:
                        count = 0;
                        for (int ind = 0; ind < levelKills.length; ind++) {
                            if (oddLevels[ind] &&
                                levelKills[ind] == 1)
                                count++;
                        }
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, (count + "/7"), px, py, Graphics.RIGHT | Graphics.VCENTER);
                        break;
                        case 31:
                        count = 0;
                        for (int ind = 0; ind < levelShots.length; ind++) {
                            if (levelShots[ind] == 1)
                                count++;
                        }
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, (count + "/" + 14), px, py, Graphics.RIGHT | Graphics.VCENTER);
                        break;
                        case 32:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 218), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 33:
                        if (bottomSprite != null) {
                            bottomSprite.posX = px << 8;
                            bottomSprite.posY = py << 8;
                        }
                        break;
                        case 34:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics,
                                (countAllObjectives() + "/" + 56), px, py, Graphics.RIGHT | Graphics.VCENTER);
                        break;
                        default:
                        break;
                }
                break;
                case 75:
                // count here is the local declared under screen 74. Java keeps it in scope across
                // the whole outer switch block, but its initializer is skipped when control jumps
                // straight to this case, so this assignment is what makes it usable.
                count = 0;
                switch (id) {
                    case 19:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 198),
                                px, py, 160, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 20:
                        if (buttonFour != null) {
                            buttonFour.posX = px << 8;
                            buttonFour.posY = py << 8;
                        }
                        break;
                        case 21:
                        count = 0;
                        // Counts bonus flags set to 1 across every level and prints the count over
                        // a fixed 14.
                        for (int i = 0; i < levelHits.length; i++) {
                            if (levelHits[i] == 1)
                                count++;
                        }
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, (count + "/" + 14),
                                px, py, Graphics.RIGHT | Graphics.VCENTER);
                        break;
                        case 22:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 225), px, py, 160, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 23:
                        if (rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        break;
                        case 24:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, (pointsSpent + ""), px, py, Graphics.RIGHT | Graphics.VCENTER);
                        break;
                        default:
                        break;
                }
                break;
                case 76:
                switch (id) {
                    case 40:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(2, 210),
                                px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        case 41:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 208),
                                px, py, Graphics.RIGHT | Graphics.VCENTER);
                        break;
                        case 42:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                        case 43:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics,
                                (countAllObjectives() + "/" + 56),
                                px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 44:
                        fontSprite.palette = 5;
                        // Progress text is indexed directly by extrasUnlocked from base 98, the
                        // same base that screens 40 and 41 index with 2·pageIndex.
                        fontSprite.drawText(graphics,
                                getText(2, 98+extrasUnlocked),
                                px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        case 45:
                        if (rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        if (buttonFour != null) {
                            buttonFour.posX = px << 8;
                            buttonFour.posY = py << 8;
                        }
                        if (arrowLayer != null) {
                            arrowLayer.posX = px << 8;
                            arrowLayer.posY = py << 8;
                        }
                        if (bottomSprite != null) {
                            bottomSprite.posX = px << 8;
                            bottomSprite.posY = py << 8;
                        }
                        break;
                        case 46:
                        if (ballSprite != null) {
                            ballSprite.posX = px << 8;
                            ballSprite.posY = py << 8;
                        }
                        break;
                        default:
                        break;
                }
                break;
                case 77:
                switch (id) {
                    case 6:
                        fontSprite.palette = 5;
                        // Hint text uses base 139 plus extrasUnlocked, the same base that screens
                        // 40, 41 and 94 use.
                        fontSprite.drawText(graphics,
                                getText(2, 139+extrasUnlocked),
                                px, py, 200, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        default:
                        break;
                }
                break;
                case 80:
                switch (id) {
                    case 28:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(2, 203), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 29:
                        fontSprite.palette = 5;
                        // Subtraction binds tighter than the shift, so pageIndex - 1<<1 means
                        // (pageIndex - 1) * 2. pageIndex 3 gives 4: the label shows level 5 and the
                        // description is text 129.
                        fontSprite.drawText(graphics, (getText(2, 193) + " " + ((pageIndex - 1<<1)+1)),px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 30:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 125 + (pageIndex - 1<<1)),px, py, 200, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 31:
                        // Reads the even level of the pair. Screen 81 reads the odd one, so
                        // pageIndex 3 checks levelHits[4] here and levelHits[5] there.
                        if (levelHits[pageIndex - 1<<1] == 1) {
                            iconSprite.drawFrame(graphics, 72, px, py, 0, 0, 0);
                            break;
                        }
                        break;
                        default:
                        break;
                }
                break;
                case 81:
                switch (id) {
                    case 26:
                        fontSprite.palette = 5;
                        // Odd member of the pair: the level shown is 2 + (pageIndex - 1) * 2,
                        // so pageIndex 3 shows level 6 and text 130.
                        fontSprite.drawText(graphics, (getText(2, 193) + " " + (2 + (pageIndex - 1<<1))),px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 27:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, getText(2, 125 + (pageIndex - 1<<1) + 1),px, py, 200, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 28:
                        if (levelHits[(pageIndex - 1<<1) + 1] == 1) {
                            iconSprite.drawFrame(graphics, 72, px, py, 0, 0, 0);
                            break;
                        }
                        break;
                        default:
                        break;
                }
                break;
                case 82:
                switch (id) {
                    case 20:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(1, 61),
                                px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        case 21:
                        // Texts 155 to 157 cover maxDifficulty values 0 to 2. At 3 or more nothing
                        // is drawn.
                        if (maxDifficulty < 3) {
                            fontSprite.palette = 1;
                            fontSprite.drawText(graphics,
                                    getText(2, 155+maxDifficulty), px, py, 220, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                        case 22:
                        // x is fixed at 120 and only y comes from the layout. A new actor replaces
                        // any centerIcon on every call.
                        centerIcon = new Actor(120, py, iconSprite);
                        centerIcon.setAnimation(14);
                        break;
                        default:
                        break;
                }
                break;
                case 87:
                switch (id) {
                    case 6:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(2, 228), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        default:
                        break;
                }
                break;
                case 88:
                switch (id) {
                    case 16:
                        fontSprite.palette = 0;
                        // The label is the menu text for the low 16 bits of
                        // menuEntries[menuCursor].
                        fontSprite.drawText(graphics, (getMenuText(menuEntries[menuCursor] & 65535)), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 17:
                        // drawnEntry 1 to 5 picks which actor to move; any other value moves none.
                        // Unlike most cases, these writes have no null check, so the selected
                        // actor must already exist when this screen is laid out.
                        if (drawnEntry == 1) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        } else if (drawnEntry == 2) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        } else if (drawnEntry == 3) {
                            ballSprite.posX = px << 8;
                            ballSprite.posY = py << 8;
                        } else if (drawnEntry == 4) {
                            buttonFour.posX = px << 8;
                            buttonFour.posY = py << 8;
                        } else if (drawnEntry == 5) {
                            bottomSprite.posX = px << 8;
                            bottomSprite.posY = py << 8;
                        }
                        break;
                        case 18:
                        // leftArrow and rightArrow are also moved without a null check, so an
                        // earlier screen must have created them.
                        leftArrow.posX = px << 8;
                        leftArrow.posY = py << 8;
                        break;
                        case 19:
                        rightArrow.posX = px << 8;
                        rightArrow.posY = py << 8;
                        break;
                        default:
                        break;
                }
                break;
                case 89:
                switch (id) {
                    case 12:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, (getMenuText(menuEntries[drawnEntry] & 65535)), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 13:
                        if (drawnEntry == 1) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        } else if (drawnEntry == 2) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        } else if (drawnEntry == 3) {
                            ballSprite.posX = px << 8;
                            ballSprite.posY = py << 8;
                        } else if (drawnEntry == 4) {
                            buttonFour.posX = px << 8;
                            buttonFour.posY = py << 8;
                        } else if (drawnEntry == 5) {
                            bottomSprite.posX = px << 8;
                            bottomSprite.posY = py << 8;
                        }
                        break;
                        default:
                        break;
                }
                break;
                case 91:
                switch (id) {
                    case 2:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics, (getMenuText(menuEntries[drawnEntry] & 65535)), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 3:
                        // Only records the element position in entryMarkX and entryMarkY; nothing is
                        // drawn.
                        entryMarkX = px;
                        entryMarkY = py;
                        break;
                        default:
                        break;
                }
                break;
                case 92:
                switch (id) {
                    case 2:
                        fontSprite.palette = 3;
                        fontSprite.drawText(graphics, (getMenuText(menuEntries[menuCursor] & 65535)), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 3:
                        entryMarkX = px;
                        entryMarkY = py;
                        break;
                        default:
                        break;
                }
                break;
                case 93:
                switch (id) {
                    case 6:
                        bannerSprite.palette = 0;
                        bannerSprite.drawText(graphics, getText(1, 68),
                                px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        case 7:
                        if (leftArrow != null) {
                            leftArrow.posX = px << 8;
                            leftArrow.posY = py << 8;
                        }
                        break;
                        case 8:
                        if (rightArrow != null) {
                            rightArrow.posX = px << 8;
                            rightArrow.posY = py << 8;
                        }
                        break;
                }
                break;
                case 94:
                switch (id) {
                    case 8:
                        fontSprite.palette = 0;
                        fontSprite.drawText(graphics, getText(2, 219), px, py, Graphics.LEFT | Graphics.VCENTER);
                        break;
                        case 9:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                        case 10:
                        // Ids 10 and 12 record positions rather than drawing: firstCounterX and
                        // counterY here, and only the x of id 12 in secondCounterX.
                        firstCounterX = px;
                        counterY = py;
                        break;
                        case 11:
                        if (rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        break;
                        case 12:
                        secondCounterX = px;
                        break;
                        case 13:
                        // menuCursor is one-based for isUnlockEntryLocked and unlockPrerequisites. A locked slot
                        // shows its reason, with unlockPrerequisites value 3 giving text 113 and a value of
                        // zero or less giving 224. It then sets the three markers to null so they
                        // are not placed. An unlocked slot with the panel hidden moves the markers
                        // here instead.
                        if (targetLocked || isUnlockEntryLocked(menuCursor - 1)) {
                            if (isUnlockEntryLocked(menuCursor - 1)) {
                                fontSprite.palette = 5;
                                if (unlockPrerequisites[menuCursor - 1] > 0) {
                                    fontSprite.drawText(graphics,
                                            getText(2, 110 + unlockPrerequisites[menuCursor - 1]),
                                            px, py, 200, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    fontSprite.drawText(graphics, getText(2, 224), px, py, 200, Graphics.HCENTER | Graphics.VCENTER);
                                }
                                ballSprite = null;
                                buttonFour = null;
                                bottomSprite = null;
                            }
                            break;
                        }
                        if (ballSprite != null) {
                            ballSprite.posX = px << 8;
                            ballSprite.posY = py << 8;
                        }
                        if (buttonFour != null) {
                            buttonFour.posX =
                                px << 8;
                            buttonFour.posY =
                                py << 8;
                        }
                        if (bottomSprite != null) {
                            bottomSprite.posX =
                                px << 8;
                            bottomSprite.posY =
                                py << 8;
                        }
                        break;
                        case 14:
                        // When the panel is shown for an unlocked slot, hint text 139 +
                        // (menuCursor - 1) replaces the markers, which are set to null.
                        if (targetLocked && !isUnlockEntryLocked(menuCursor - 1)) {
                            fontSprite.palette = 5;
                            fontSprite.drawText(graphics, getText(2, 139 + (menuCursor - 1)), px, py, 200, Graphics.HCENTER | Graphics.VCENTER);
                            ballSprite = null;
                            buttonFour = null;
                            bottomSprite = null;
                        }
                        break;
                        case 15:
                        bannerSprite.palette = 2;
                        // Codes 80 to 83 map to the labels X3 to X6, shown only for an unlocked
                        // slot while the panel is hidden. Any other case ends without drawing.
                        if (menuEntries[menuCursor] == 80 && !targetLocked && !isUnlockEntryLocked(menuCursor - 1)) {
                            bannerSprite.drawText(graphics, "X3", px, py, Graphics.LEFT | Graphics.VCENTER);
                            break;
                        }
                        if (menuEntries[menuCursor] == 81 && !targetLocked && !isUnlockEntryLocked(menuCursor - 1)) {
                            bannerSprite.drawText(graphics, "X4", px, py, Graphics.LEFT | Graphics.VCENTER);
                            break;
                        }
                        if (menuEntries[menuCursor] == 82 && !targetLocked && !isUnlockEntryLocked(menuCursor - 1)) {
                            bannerSprite.drawText(graphics, "X5", px, py, Graphics.LEFT | Graphics.VCENTER);
                            break;
                        }
                        if (menuEntries[menuCursor] == 83 && !targetLocked && !isUnlockEntryLocked(menuCursor - 1)) {
                            bannerSprite.drawText(graphics, "X6", px, py, Graphics.LEFT | Graphics.VCENTER);
                            break;
                        }
                        default:
                        break;
                }
                break;
                case 96:
                switch (id) {
                    case 40:
                        fontSprite.palette = 5;
                        fontSprite.drawText(graphics,
                                (unlockCosts[drawnEntry - 1] + "X"),
                                px, py, Graphics.RIGHT | Graphics.VCENTER);
                        break;
                        default:
                        break;
                }
                break;
                case 99:
                switch (id) {
                    case 3:
                        fontSprite.palette = 3;
                        // An unlocked slot shows text 222. Otherwise the choice depends on
                        // computeScore(): at or above the cost it shows 220, and below it shows
                        // 221. For example, a cost of 500 with a score of 600 shows 220.
                        if (unlockFlags[menuCursor - 1] == 1) {
                            fontSprite.drawText(graphics, getText(2, 222), px, py, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        if (computeScore() >= unlockCosts[menuCursor - 1]) {
                            fontSprite.drawText(graphics, getText(2, 220), px, py, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        fontSprite.drawText(graphics, getText(2, 221), px, py, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        default:
                        break;
                }
                break;
                case 103:
                switch (id) {
                    case 8:
                        bannerSprite.palette = 0;
                        if (screenState == 50) {
                            // Screen 50 uses text 226 and any other screen uses 235. Each time,
                            // the string is first passed to fontSprite.measureText, then drawn
                            // with bannerSprite at lineSpacing 9 with width 220.
                            fontSprite.measureText(getText(2, 226));
                            bannerSprite.lineSpacing = 9;
                            bannerSprite.drawText(graphics, getText(2, 226), px, py, 220, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        fontSprite.measureText(getText(2, 235));
                        bannerSprite.lineSpacing = 9;
                        bannerSprite.drawText(graphics, getText(2, 235), px, py, 220, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                        default:
                        break;
                }
                break;
                case 104:
                switch (id) {
                    case 2:
                        // Both actors are created at the same element position with different
                        // sprite sheets and animations, replacing any leftSprite and rightSprite
                        // left by earlier screens.
                        leftSprite = new Actor(px, py, sprites[51]);
                        leftSprite.setAnimation(202);
                        rightSprite = new Actor(px, py, sprites[53]);
                        rightSprite.setAnimation(196);
                        break;
                        default:
                        break;
                }
                break;
        }
    }

    /*
     * Holds the game's shared state in static fields and runs several screens on a 240x320 canvas:
     * a title frame, a slot menu, a paged text viewer, a scrolling text roll and a small effect
     * queue. It also handles sprite loading and release. Screen methods read key bits from
     * lastHeldKeys and pressedKeys and draw either straight to graphics or into bufferImage, whose
     * content reaches the screen by drawing bufferImage. Sprites must be loaded into the sprites
     * array by loadAllSprites before buildSpriteImages can render them. releaseResources drops the
     * scene's actors and object arrays before collecting garbage. Several int fields are reused by
     * the text screens as counters and positions, so initScrollText must run before
     * updateScrollText.
     */

    /**
     * Clears the back buffer to black, then draws frames 75 and 74 of iconSprite at x 120, at y
     * 257 and y 126.
     */
    private static void drawStatisticsBackdrop() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 320);

        iconSprite.drawFrame(bufferGraphics, 75, 120, 257, 0, 0, 0);
        iconSprite.drawFrame(bufferGraphics, 74, 120, 126, 0, 0, 0);
    }

    /**
     * Prepares the slot menu in bufferImage: creates decoration actors placed far off screen at x
     * 10000 or x -256000, then draws one row per visible slot.
     */
    private static void initExtrasMenu() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 320);

        leftSprite = new Actor(10000, 0, sprites[35]);
        leftSprite.setAnimation(2);
        rightSprite = new Actor(10000, 0, sprites[9]);
        rightSprite.setAnimation(9);
        ballSprite = new Actor(10000, 0, ratingSprite);
        ballSprite.setAnimation(0);
        buttonFour = new Actor(10000, 0, sprites[4]);
        buttonFour.setAnimation(66);
        bottomSprite = new Actor(10000, 0, sprites[9]);
        bottomSprite.setAnimation(4);

        leftArrow = new Actor(-256000, 126, iconSprite);
        leftArrow.setAnimation(2);
        rightArrow = new Actor(-256000, 126, iconSprite);
        rightArrow.setAnimation(3);
        iconSprite.drawFrame(bufferGraphics, 87, 120, 126, 0, 0, 0);

        // Rows start at 1 and step 40 pixels down from y 85. A row advances only when a line is
        // drawn, so hidden slots leave no gap: with menuEntries of length 6, slots 1 to 3 are
        // checked, and if slot 2 is hidden and not current, the rows land at y 85 and y 125.
        int row = 1;
        for (int i = 1; i <= menuEntries.length - 3; i++) {
            // Set before the row is drawn, so after the loop it holds the row value from the start
            // of the last iteration, not the count of rows drawn.
            drawnEntry = row;
            // The current slot is always listed with frame 88, even when its hidden bit is set;
            // other visible slots use frame 89.
            if (i == menuCursor) {
                iconSprite.drawFrame(bufferGraphics, 88, 120, 45 + row * 40, 0, 0, 0);
                row++;
            } else {
                if ((menuEntries[i] & 0x20000) == 0) {
                    iconSprite.drawFrame(bufferGraphics, 89, 120, 45 + row * 40, 0, 0, 0);
                    row++;
                }
            }
        }
    }

    /**
     * Adds a one-shot effect actor, built from iconSprite with animation type, to the five-slot
     * ring.
     */
    private static void addEffect(int x, int y, int type) {
        // Wrapping before the write keeps the index in 0..4; menuEffects must have at least five
        // elements.
        if (nextMenuEffect >= 5) nextMenuEffect = 0;
        menuEffects[nextMenuEffect] = new Actor(x, y, iconSprite);
        menuEffects[nextMenuEffect].setAnimation(type);
        nextMenuEffect++;
    }

    /**
     * Walks the ring from slot 4 down to 0 and draws each live effect before testing
     * isAnimationFinished, so an effect is drawn once more on the call that removes it.
     */
    private static void updateEffects() {
        for (int i = 4; i >= 0; i--) {
            if (menuEffects[i] != null) {
                menuEffects[i].drawAt(graphics, true);
                // After the slot is cleared, the null re-check skips tick, so an arrived actor is
                // dropped without advancing.
                if (menuEffects[i].isAnimationFinished()) menuEffects[i] = null;
                if (menuEffects[i] != null) menuEffects[i].tick();
            }
        }
    }

    /**
     * Starts a timed screen with text 226 of group 2 and the fixed arguments -3L and 47.
     */
    private static void startEndingMessage() {
        beginTimedScreen(getText(2, 226), -3L, 47);
    }

    /**
     * Maps the key bits in pressedKeys to an action code. When Links.isLevelUnlocked accepts that
     * code, it leaves the screen and calls isResourceMissing; Links.drawLinks runs on every call.
     */
    private static void updateLinksScreen() {
        int action = 0;

        // This first chain only gives 21 or 32, and any bit matched by the second chain overrides
        // it: 0x400 alone yields 21, but 0x400 together with 0x1 yields 1.
        if ((pressedKeys & 0x400) != 0) action = 21;
        else if ((pressedKeys & 0x800) != 0) action = 32;

        // Within this chain the earlier tests win, so a mask that overlaps later single bits takes
        // precedence over them; with no bit set the action stays 0.
        if ((pressedKeys & 0x1000) != 0) action = 23;
        else if ((pressedKeys & 0x2000) != 0) action = 24;
        else if ((pressedKeys & 0x8000) != 0) action = 26;
        else if ((pressedKeys & 0x14020) != 0) action = 25;
        else if ((pressedKeys & 0x80000) != 0) action = 11;
        else if ((pressedKeys & 0x1) != 0) action = 1;
        else if ((pressedKeys & 0x2) != 0) action = 2;
        else if ((pressedKeys & 0x4) != 0) action = 3;
        else if ((pressedKeys & 0x8) != 0) action = 4;
        else if ((pressedKeys & 0x10) != 0) action = 5;
        else if ((pressedKeys & 0x20) != 0) action = 6;
        else if ((pressedKeys & 0x40) != 0) action = 7;
        else if ((pressedKeys & 0x80) != 0) action = 8;
        else if ((pressedKeys & 0x100) != 0) action = 9;
        else if ((pressedKeys & 0x200) != 0) action = 10;

        boolean unlocked;
        if (unlocked = Links.isLevelUnlocked(action)) {
            popScreen();
            isResourceMissing();
        }
        Links.drawLinks(graphics);
    }

    /**
     * Loads sprite slots 0 to 55 from archives /s1 to /s6, which hold slots 0-9, 10-29, 30-35,
     * 36-41, 42-50 and 51-55. Each archive is opened at its first slot after the previous one is
     * closed, and chunk numbers count from the start of the open archive.
     */
    private static void loadAllSprites() {
        int slot = 0;

        for (int i = 0; i < 56; i++) {
            spriteLoaded[i] = false;
            if (i == 0) loadChunks("/s1", false);
            else if (i == 10) { closeChunks(); loadChunks("/s2", false); }
            else if (i == 30) { closeChunks(); loadChunks("/s3", false); }
            else if (i == 36) { closeChunks(); loadChunks("/s4", false); }
            else if (i == 42) { closeChunks(); loadChunks("/s5", false); }
            else if (i == 51) { closeChunks(); loadChunks("/s6", false); }

            // Only flagged slots are loaded; an unflagged slot is set to null even if it held
            // data.
            if ((spriteLevelMasks[i] & 0x4000) != 0) {
                // Runs the collector for every flagged slot, whether or not the slot is then
                // rebuilt.
                System.gc();
                // A slot that already holds a sprite is kept, except slots 51 and up, which are
                // rebuilt on every call. spriteLoaded stays false for kept slots, so buildSpriteImages
                // skips them.
                if (sprites[i] == null || i >= 51) {
                    spriteLoaded[i] = true;
                    int chunk;
                    // Example: slot 33 falls in /s3, which starts at slot 30, so it reads chunk 3.
                    if (i < 10) chunk = i;
                    else if (i < 30) chunk = i - 10;
                    else if (i < 36) chunk = i - 30;
                    else if (i < 42) chunk = i - 36;
                    else if (i < 51) chunk = i - 42;
                    else chunk = i - 51;
                    sprites[i] = new Animation();
                    sprites[i].load(readChunk(chunk, true), 0);
                    unloadChunk(chunk);
                }
            } else {
                sprites[i] = null;
            }
        }
        // /s6 is still open here, so chunks 11, 17 and 23 come from it. Sprites 51 and 53 must
        // have their 0x4000 flags set, or these calls throw NullPointerException.
        sprites[51].setPart(0, readChunk(11, false));
        unloadChunk(11);
        sprites[51].setPart(1, readChunk(17, false));
        unloadChunk(17);
        sprites[53].setPart(0, readChunk(23, false));
        unloadChunk(23);
        // Only now is the last archive closed, followed by one more collection.
        closeChunks();
        System.gc();
    }

    /**
     * Renders slots from up to to-1, with special handling for slots 4, 51 and 53; every other
     * slot needs both a sprite and a set spriteLoaded flag.
     */
    private static void buildSpriteImages(int from, int to) {
        for (int i = from; i < to; i++) {
            // Slot 4 is matched here but does nothing, so this method never renders it.
            if ((i == 51 || i == 4) && sprites[i] != null) {
                if (i != 4) {
                    // Slot 51 resets both slot 0 and slot 1, matching the two frame data sets that
                    // loadAllSprites attached to it.
                    sprites[i].prepareImage(0, 0, -1, -1);
                    sprites[i].prepareImage(1, 0, -1, -1);
                    sprites[i].createImages();
                }
            } else if (i == 53 && sprites[i] != null) {
                // Slot 53 instead fills its slot 0 through markUsedModules with remap table 0.
                markUsedModules(53, 0, 0);
                sprites[i].createImages();
            } else if (i < sprites.length && sprites[i] != null && spriteLoaded[i]) {
                sprites[i].prepareImage(0, 0, -1, -1);
                sprites[i].createImages();
            }
        }
    }

    /**
     * Levels 0 and 1 are always open, level 2 needs unlockFlags[7] equal to 1, level 3 needs
     * unlockFlags[13] equal to 1, and any other id is closed.
     */
    private static boolean isDifficultyUnlocked(int levelId) {
        if (levelId == 0) return true;
        if (levelId == 1) return true;
        if (levelId == 2 && unlockFlags[7] == 1) return true;
        if (levelId == 3 && unlockFlags[13] == 1) return true;
        return false;
    }

    /**
     * Finds the tiles that sprite spriteIndex uses and passes each to prepareImage for slot target.
     * A mapIndex of 0 or more first routes each tile through moduleMaps[mapIndex]; a negative
     * mapIndex uses the tile as is.
     */
    private static void markUsedModules(int spriteIndex, int mapIndex, int target) {
        int[] usedEntries = new int[sprites[spriteIndex].framePartCounts.length];
        int[] usedSprites = new int[sprites[spriteIndex].moduleCount];

        // First pass: each range from animStarts[k] to animStarts[k]+animLengths[k] lists 5-byte
        // records in animData, and each record names one entry of framePartCounts.
        for (int k = 0; k < sprites[spriteIndex].animStarts.length; k++) {
            int start, end = (start = sprites[spriteIndex].animStarts[k]) + sprites[spriteIndex].animLengths[k];
            for (int t = start; t < end; t++) {
                int tileId;
                // The entry index joins the record's first byte with the top two bits of its fifth
                // byte as bits 8 and 9, giving 0 to 1023: a first byte of 0x12 with a fifth byte
                // of 0x80 gives 0x200 + 0x12 = 530.
                usedEntries[(tileId = sprites[spriteIndex].animData[t * 5] & 0xFF) | ((sprites[spriteIndex].animData[t * 5 + 4] & 0xC0) << 2)] = 1;
            }
        }
        // Second pass: each used entry k owns framePartCounts[k] 4-byte items in frameData,
        // starting at item frameOffsets[k]; the first byte of each item is a tile id.
        for (int k = 0; k < usedEntries.length; k++) {
            if (usedEntries[k] == 1) {
                int count = sprites[spriteIndex].framePartCounts[k] & 0xFF;
                for (int m = 0; m < count; m++) {
                    // The shift binds after the addition, so this is (frameOffsets[k] + m) * 4:
                    // frameOffsets[k] of 10 and m of 2 give byte 48.
                    int idx = sprites[spriteIndex].frameOffsets[k] + m << 2;
                    int tile = sprites[spriteIndex].frameData[idx] & 0xFF;
                    // The remapped id must be below moduleCount, the length of usedSprites.
                    if (mapIndex >= 0) usedSprites[sprites[spriteIndex].moduleMaps[mapIndex][tile]] = 1;
                    else usedSprites[tile] = 1;
                }
            }
        }

        // Only tiles marked in the second pass reach prepareImage; all other tiles are left
        // untouched.
        for (int k = 0; k < usedSprites.length; k++) {
            if (usedSprites[k] == 1) sprites[spriteIndex].prepareImage(target, k, k, -1);
        }
    }

    /**
     * Paged text viewer: helpPage is the current page, from 0 to lastHelpPage, and lastHelpPage + 1
     * is the page count. A page is drawn in full whenever frameTick equals 1.
     */
    private static void updateTextPages() {
        // frameTick counts calls and reaches 1 on the first call when it starts at 0; a page
        // change forces it back to 1 to trigger a redraw.
        frameTick++;

        // Bit 0x8000 leaves the viewer before anything is drawn, sets redrawFlags to -1 and drops
        // leftArrow and rightArrow.
        if ((pressedKeys & 0x8000) != 0) {
            popScreen();
            redrawFlags = -1;
            leftArrow = null;
            rightArrow = null;
            return;
        }

        // Next page, with wrap: with lastHelpPage 4 there are five pages, and page 4 goes to 0.
        if ((pressedKeys & 0x2040) != 0) {
            helpPage++;
            helpPage %= lastHelpPage + 1;
            frameTick = 1;
        } else if ((pressedKeys & 0x1010) != 0) {
            // Adding lastHelpPage modulo lastHelpPage + 1 steps back one page: with lastHelpPage 4,
            // page 0 becomes 4 and page 2 becomes 1.
            helpPage += lastHelpPage;
            helpPage %= lastHelpPage + 1;
            frameTick = 1;
        }

        // Without a player the page is drawn once into bufferImage; with a player the same drawing
        // is repeated on graphics every frame below.
        if (frameTick == 1) {
            if (player == null) {
                bufferGraphics.setClip(0, 0, 240, 320);
                bufferGraphics.setColor(0xFF000000);
                bufferGraphics.fillRect(0, 0, 240, 320);
                drawGradient(bufferGraphics, 60);
                drawGradient(bufferGraphics, 289);
                fontSprite.palette = 6;
                fontSprite.drawText(bufferGraphics, getText(1, 8), 120, 45, Graphics.HCENTER | Graphics.TOP);
                Animation.textFrom = -1;
                Animation.textTo = -1;
                fontSprite.palette = 1;
                // The page text is entry 240 + helpPage of group 2, so pages map to consecutive
                // text ids.
                fontSprite.drawText(bufferGraphics, getText(2, 240 + helpPage), 120, 160, 230, Graphics.HCENTER | Graphics.VCENTER);
                bufferGraphics.setColor(0xFF000000);
                bufferGraphics.fillRect(100, 310, 41, 10);
                fontSprite.palette = 1;
                // Shows the page one-based, so page 0 with lastHelpPage 4 reads "1 / 5"; the
                // fillRect above first clears the previous number.
                fontSprite.drawText(bufferGraphics, "" + (helpPage + 1) + " / " + (lastHelpPage + 1), 42, 308, Graphics.HCENTER | Graphics.BOTTOM);
                drawChoices(bufferGraphics, 90, 97);
            }
            // Rebuilt with animation 23 on every redraw, which restarts its animation.
            leftArrow = new Actor(120, 126, iconSprite);
            leftArrow.setAnimation(23);
        }

        if (player != null) {
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, 240, 320);
            drawGradient(graphics, 60);
            drawGradient(graphics, 289);
            fontSprite.palette = 6;
            fontSprite.drawText(graphics, getText(1, 8), 120, 45, Graphics.HCENTER | Graphics.TOP);
            Animation.textFrom = -1;
            Animation.textTo = -1;
            fontSprite.palette = 1;
            fontSprite.drawText(graphics, getText(2, 240 + helpPage), 120, 160, 230, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(0xFF000000);
            graphics.fillRect(100, 310, 41, 10);
            fontSprite.palette = 1;
            fontSprite.drawText(graphics, "" + (helpPage + 1) + " / " + (lastHelpPage + 1), 42, 308, Graphics.HCENTER | Graphics.BOTTOM);
            drawChoices(graphics, 90, 97);
        } else {
            // Without a player, each frame only draws bufferImage at the origin.
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        // leftArrow and rightArrow are drawn and advanced only when there is more than one page.
        if (lastHelpPage + 1 > 1) {
            if (leftArrow != null) {
                leftArrow.drawAt(graphics, true);
                leftArrow.tick();
            }
            if (rightArrow != null) {
                rightArrow.drawAt(graphics, true);
                rightArrow.tick();
            }
        }
    }

    /**
     * Lays out the 98 lines of the scrolling text (group 2, ids 246 to 343) and resets the scroll
     * state.
     */
    private static void initScrollText() {
        scrollLineY = new int[98];
        int height = 0;

        for (int i = 0; i < 98; i++) {
            scrollLineY[i] = -1;
            String text;
            // Empty lines take 12 pixels, lines starting with '*' take 48 and lines starting with
            // '-' take 4, and none of these gets a position; every other line is placed at the
            // running height and takes 12 pixels.
            if ((text = getText(2, 246 + i)).length() == 0) {
                height += 12;
            } else if (text.charAt(0) == '*') {
                height += 48;
            } else if (text.charAt(0) == '-') {
                height += 4;
            } else {
                scrollLineY[i] = height;
                height += 12;
            }
        }

        // Addition binds before the mask, so the total plus 100 is rounded down to a multiple of
        // 16: a height of 1000 gives 1088. The scroll wraps after this many pixels.
        creditsHeight = height + 100 & ~0xF;
        // Here creditsScrollY is the scroll position in pixels, creditsLastRow the last row
        // rendered, creditsBand the band index from 0 to 23, and creditsSpeed the speed in 1/256
        // pixel, starting at 2 pixels per frame.
        creditsScrollY = 0;
        creditsLastRow = -1;
        creditsBand = 0;
        creditsSpeed = 512;
        frameTick = 0;
        // A nonzero redrawFlags makes the first updateScrollText call redraw the frame around the
        // text window.
        redrawFlags = -1;
        screenState = 10;
        // The back buffer serves as a 288-pixel band of 24 rows of 12 pixels each; it is cleared
        // in full here.
        bufferGraphics.setClip(0, 0, 264, 352);
        bufferGraphics.setColor(0xFF000000);
        bufferGraphics.fillRect(0, 0, 264, 352);
    }

    /**
     * Scrolls the laid-out text through the screen window from y 61 to y 289. Each new text row is
     * rendered into the next 12-pixel band of bufferImage, and the band is copied to the screen
     * from bufferImage in up to two pieces.
     */
    private static void updateScrollText() {
        frameTick++;
        int visibleHeight;

        // Leaving frees the layout and clears the back buffer, so initScrollText must run again
        // before the next use.
        if ((pressedKeys & 0x8000) != 0) {
            scrollLineY = null;
            popScreen();
            bufferGraphics.setClip(0, 0, 240, 320);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            return;
        }

        if (redrawFlags != 0) {
            redrawFlags = 0;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, 240, 320);
            drawGradient(graphics, 60);
            drawGradient(graphics, 289);
            drawChoices(graphics, 90, 97);
        }

        int targetSpeed;
        // The speed moves a quarter of the way toward its target each frame: going from 512 toward
        // 2048 it becomes (1536 + 2048) / 4 = 896. With no key pressed the target is the current
        // speed, so the speed holds steady.
        if ((lastHeldKeys & 0x900) != 0) targetSpeed = 2048;
        else if ((lastHeldKeys & 0x404) != 0) targetSpeed = 0;
        else targetSpeed = creditsSpeed;

        creditsSpeed = (3 * creditsSpeed + targetSpeed) / 4;
        // Only whole pixels advance the position: creditsSpeed >> 8 drops the fraction, so a speed
        // below 256 does not move the text.
        creditsScrollY += creditsSpeed >> 8;

        // Past the end the scroll restarts at 0, and creditsLastRow of -1 forces row 0 to be
        // rendered.
        if (creditsScrollY >= creditsHeight) { creditsLastRow = -1; creditsScrollY = 0; }

        // Example: position 150 is row 12, with 6 pixels of it already scrolled off.
        int line = creditsScrollY / 12;
        int offset = creditsScrollY % 12;

        // A row is rendered only when the position enters a new 12-pixel row.
        if (line != creditsLastRow) {
            creditsLastRow = line;
            creditsBand++;
            int clipY;
            // The band index cycles from 0 to 23, and the new row goes into the band before it;
            // for index 0 that wraps to y 276.
            if (creditsBand == 24) creditsBand = 0;
            if ((clipY = (creditsBand - 1) * 12) < 0) clipY += 288;
            bufferGraphics.setClip(0, clipY, 240, 12);
            bufferGraphics.setColor(0xFF000000);
            bufferGraphics.fillRect(0, clipY, 240, 12);
            int lineTop = line * 12;
            // Draws every positioned line that overlaps the row from lineTop to lineTop + 12,
            // shifted by its distance from lineTop; since positions rise, the loop stops at the
            // first line below that row.
            for (int t = 0; t < 98; t++) {
                int entryY;
                if ((entryY = scrollLineY[t]) >= 0 && entryY + 12 >= lineTop) {
                    if (entryY > lineTop + 12) break;
                    String text = getText(2, 246 + t);
                    if (t == 1) text = text + " " + version;
                    fontSprite.palette = 1;
                    fontSprite.drawText(bufferGraphics, text, 120, clipY + entryY - lineTop, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

        // The window starts showing the band at scrollY + offset. The first piece runs from there
        // to the band end at 288, capped at the 228-pixel window: band index 20 with offset 5
        // gives scrollY 240 and 43 pixels, drawn at y 61 to 104.
        int scrollY = creditsBand * 12;
        int rest;
        if ((visibleHeight = (rest = 288 - scrollY) - offset) > 0) {
            if (visibleHeight > 228) visibleHeight = 228;
            graphics.setClip(0, 61, 240, visibleHeight);
            graphics.drawImage(bufferImage, 0, 61 - offset - scrollY, Graphics.LEFT | Graphics.TOP);
        }
        // The rest of the window wraps to the top of the band: in the same example, band pixels
        // from 0 onward fill y 104 to 289.
        if (visibleHeight < 228) {
            graphics.setClip(0, 61 + visibleHeight, 240, 228 - visibleHeight);
            graphics.drawImage(bufferImage, 0, 61 + visibleHeight, Graphics.LEFT | Graphics.TOP);
        }
        // Resets the clip so the heading can be drawn above the window.
        graphics.setClip(0, 0, 240, 320);
        fontSprite.palette = 6;
        fontSprite.drawText(graphics, getText(1, 10), 120, 45, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Drops references to the scene's sprites, actors and object arrays, then collects garbage.
     * fullReset also stops audio and players and clears the player and camera on both GameCore and
     * Actor.
     */
    private static void releaseResources(boolean fullReset) {
        sprites[4] = null;
        sprites[42] = null;
        menuSprite = null;
        bottomIcon = null;
        progressSprite = null;
        hudRightIcon = null;
        levelHudPanel = null;
        timerPanel = null;
        firstPanelHero = null;
        secondPanelHero = null;
        thirdPanelHero = null;
        thirdPanelFigure = null;
        previewBack = null;
        previewMiddle = null;
        previewFront = null;
        secondPanelFigure1 = null;
        secondPanelFigure2 = null;
        secondPanelFigure3 = null;
        secondPanelFigure4 = null;
        secondPanelFigure5 = null;
        secondPanelFigure6 = null;
        firstPanelFigure = null;
        if (bandTilesets != null) {
            for (int i = 0; i < bandTilesets.length; i++) bandTilesets[i] = null;
        }
        bandTilesets = null;
        firstGoalCheck = null;
        secondGoalCheck = null;
        thirdGoalCheck = null;
        fourthGoalCheck = null;
        firstGoalMarker = null;
        secondGoalMarker = null;
        thirdGoalMarker = null;
        fourthGoalMarker = null;
        ratingSprite = null;
        if (fullReset) {
            // Audio and players are stopped before the first collection, and clearResources and
            // resetSceneState run between the two collections.
            stopAllAudio();
            stopAllPlayers();
        }
        System.gc();
        clearResources();
        resetSceneState();
        actorsFirstLayer = null;
        ringActors = null;
        levelActors = null;
        objectBank7b = null;
        objectBank8 = null;
        objectBank7 = null;
        objectBank5b = null;
        objectBank5c = null;
        objectBank5d = null;
        objectBank75 = null;
        objectBank5f = null;
        objectBank5e = null;
        objectBank64 = null;
        hostiles = null;
        objectBank16b = null;
        objectBank7c = null;
        objectBank8b = null;
        objectBank6 = null;
        objectBank5 = null;
        objectBank4 = null;
        objectBank4b = null;
        objectBank4c = null;
        objectBank3 = null;
        objectBank32 = null;
        objectBank3b = null;
        objectBank3c = null;
        objectBank3c = null;
        objectBank32b = null;
        objectBank200 = null;
        objectBank3e = null;
        objectBank160 = null;
        objectBank100 = null;
        levelTimeTable = null;
        objectBank40 = null;
        objectBank3g = null;
        objectBank3h = null;
        objectBank32c = null;
        effectActors = null;
        particles = null;
        objectBank8c = null;
        objectBank8d = null;
        objectBank8e = null;
        objectBank8f = null;
        items = null;
        objectBank8h = null;
        objectBank32e = null;
        hudPieces = null;
        portraits = null;
        portraitIcons = null;
        objectBank8j = null;
        objectBank64b = null;
        objectBank16d = null;
        objectBank32f = null;
        objectBank40b = null;
        objectBank1 = null;
        slotBank37 = null;
        objectBank8k = null;
        objectBank16g = null;
        objectBank16h = null;
        objectBank16i = null;
        objectBank4e = null;
        activeActors = null;
        objectBank16j = null;
        objectBank64d = null;
        objectBank16k = null;
        levelTimerSprites = null;
        objectBank32g = null;
        objectBank16l = null;
        objectBank16m = null;
        objectBank16n = null;
        objectBank16o = null;
        objectBank16p = null;
        objectBank160b = null;
        objectBank8l = null;
        objectBank16q = null;
        objectBank20b = null;
        objectBank20c = null;
        firstBosses = null;
        objectBank10b = null;
        secondBosses = null;
        arenaBosses = null;
        stageLabels = null;
        topPortrait = null;
        bottomPortrait = null;
        bottomIcon = null;
        progressSprite = null;
        hudRightIcon = null;
        levelHudPanel = null;
        timerPanel = null;
        itemCounterIcon = null;
        itemCounterPanel = null;
        slotBank12 = null;
        Actor.baseB = null;
        Actor.backTarget = null;
        tilesetSprite = null;
        secondTilesetSprite = null;
        trackedActor = null;
        // Without fullReset, the player and camera references on both classes are left as they
        // were.
        if (fullReset) {
            player = null;
            Actor.player = null;
            Actor.camera = null;
            camera = null;
        }
        System.gc();
    }

    /*
     * Runs the per-frame logic of a 240x320 canvas game as static screen handlers that share state
     * through static fields, mainly screenState, frameTick, confirmTimer, redrawFlags and the
     * held-key bitmasks. Each handler counts its frames in frameTick and does one-time setup when
     * the count reaches 1. It reads pressedKeys to change screenState, then sets frameTick back to
     * 0 so the next handler runs its own setup. Play runs through updateGame and checkLevelFailed.
     * wrapText splits a text resource into pages that updateLevelIntroText, drawTextPanel and
     * drawLevelInfo then show one at a time, and the result and help screens draw fixed content
     * into bufferImage and blit bufferImage onto graphics every frame.
     */

    /**
     * One in-game frame, in this order: pending sound, clocks, cheat and pause keys, actors, then
     * drawing only if the screen is still 16, time limits, the level-end check and the level-end
     * overlay.
     */
    private static void updateGame() {
        if (resumeSound != -1) {
            switch (resumeSound) {
                case 1:
                    // Sound 1 is requested each frame: the action stays pending only while nothing
                    // is playing and soundOn is set, and it is cleared after this call
                    // otherwise.
                    playSound(1);
                    if (getCurrentSound() == -1 && soundOn) {
                        break;
                    }
                    resumeSound = -1;
                    break;
                default:
                    break;
            }
        }

        // The clock stops during a cutscene, when the player has no health, before anything has
        // been played, or while the first active actor is in state 7.
        if (!cutsceneRunning && player.health > 0 && clockEnabled && (activeActors[0] == null || activeActors[0].state != 7)) {
            elapsedTicks++;
        }

        // Records the tick at which the bonus stage starts, once, so the difficulty 3 bonus limit
        // below can measure from it.
        if (bossStartTick == 0 && bossStage == 1) {
            bossStartTick = elapsedTicks;
        }

        if (player.attributes[57] > 0) {
            player.attributes[57]--;
        }

        if (cheatsEnabled && retryOverlay == 0 && (pressedKeys & 131072) != 0) {
            beginStageEnd();
            return;
        }

        // Pause: the current screen is pushed and remembered in previousScreen, and the sound
        // being played is saved in resumeSound so it can be resumed. The method returns before
        // the actors update.
        if (retryOverlay == 0 && (pressedKeys & 65536) != 0) {
            pushScreen();
            pausedScreen = screenState;
            screenState = 17;

            if (isPlayingCurrent()) {
                resumeSound = getCurrentSoundPrivate();
            }

            stopAllAudio();
            loadRow(3, 1);
            stopAllAudio();

            redrawFlags = -1;
            return;
        }

        updateActors();
        checkBossStageStart();

        // updateActors or checkBossStageStart may switch screens; drawing the play view after that
        // would paint over the new screen.
        if (screenState != 16) {
            return;
        }

        updateCamera();
        drawWorld();
        if (cutsceneRunning && !scriptInPlay) {
            drawCutsceneBars();
        } else {
            drawPlayOverlays();
        }

        tickActors();

        // The first play frame blanks the whole screen once and resets hudDirtyBits.
        if (blankFirstPlayFrame) {
            blankFirstPlayFrame = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            hudDirtyBits = -1;
        }

        // Limits count in units of 12 ticks. Before the bonus phase, a levelTimeLimits limit of 30
        // is passed at tick 372, since 372 / 12 = 31, and the player is put in state 2. In the
        // bonus phase the bossTimeLimits limit counts from bossStartTick, and passing it deals
        // maxHealth + 1 damage. The levelCountdowns limit applies on any difficulty.
        if (currentDifficulty == 3 && levelTimeLimits[currentLevel] != 0 && bossStartTick <= 0 && levelTimeLimits[currentLevel] < elapsedTicks / 12 && (activeActors[0] == null || activeActors[0].state != 7)) {
            player.state = 2;
        } else if (currentDifficulty == 3 && bossStartTick > 0 && bossTimeLimits[currentLevel] < (elapsedTicks - bossStartTick) / 12) {
            player.takeDamage(maxHealth + 1, 0, 6);
        } else if (levelCountdowns[currentLevel] != 0 && levelCountdowns[currentLevel] <= elapsedTicks / 12) {
            if (player.health >= 0) {
                startCameraShake(16, 16);
            }

            // On the general time limit, every actor with hit flag 1 that is not already in state
            // 2 or 3 is sent to action 59, then the player takes damage above maxHealth.
            for (int j = 0; j < hostileCount; j++) {
                Actor spriteK8;
                if ((spriteK8 = hostiles[j]).isVisible(1) && spriteK8.state != 2 && spriteK8.state != 3) {
                    spriteK8.playAction(59, 2, true);
                }
            }

            if (player.health >= 0) {
                player.spawnParticles();
                player.takeDamage(maxHealth + 1, 0, 6);
            }
        }

        checkLevelFailed();

        // Level-end overlay: while retryOverlay is 1, the bottom strip from y 258 shows the end
        // choices, and the second choice id depends on whether retries remain.
        if (retryOverlay == 1) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 258, 240, 62);
            graphics.setColor(10039808);
            graphics.drawLine(0, 259, 240, 259);
            graphics.setColor(10039808);
            graphics.drawLine(0, 258, 240, 258);
            graphics.setColor(10039808);
            graphics.drawLine(0, 260, 240, 260);
            iconSprite.drawFrame(graphics, 51, 120, 126, 0, 0, 0);
            if (confirmTimer > 0) {
                updateEffects();
                executeCommand(pendingCommand);
            }

            drawChoices(graphics, 33, retriesUsed >= maxRetries ? 32 : 96);
            // The key in 32768 blinks the choice, adds an effect and runs command 33.
            if ((pressedKeys & 32768) != 0) {
                chosenChoice = 2;
                addEffect(120, 257, 5);
                executeCommand(33);
                return;
            }

            if ((pressedKeys & 65536) != 0) {
                // The other key retries. When retriesUsed has reached maxRetries, or on difficulty
                // 3, it leaves with resetState(255) and clears the count. Otherwise it counts the
                // retry, clears the run counters and sprites, re-enters the stage and restores
                // elapsedTicks from entryTicks.
                if (retriesUsed >= maxRetries || currentDifficulty == 3) {
                    resetState(255);
                    retriesUsed = 0;
                    return;
                }

                retriesUsed++;
                enemiesSpawned = 0;
                comboCount = 0;
                clearActorArrays();
                enterStage();
                resetState(4);
                snapCamera();

                hudDirtyBits = -1;
                elapsedTicks = entryTicks;
            }
            return;
        }
    }

    /**
     * Moves play into the level-end overlay when the player has arrived in state 2, or when the
     * player's action is 51 or 152. Because it needs retryOverlay to be 0 and sets it to 1, it
     * returns true and plays sound 2 only once per level.
     */
    public static boolean checkLevelFailed() {
        if (retryOverlay == 0 && player.state == 2 && player.isAnimationFinished() || retryOverlay == 0 && (player.action == 51 || player.action == 152)) {
            retryOverlay = 1;
            playSound(2);
            return true;
        }
        return false;
    }

    /**
     * Menu drawn over the live world: every frame it clears the screen, paints the world and
     * actors, and covers the top 56 and bottom 44 rows with lined bars. It then draws the icon,
     * the menu, and the choice ids from the last two entries of menuEntries.
     */
    private static void updatePauseMenu() {
        frameTick++;

        // On the first frame after returning from play, it updates unlocks and asks for a full
        // redraw.
        if (frameTick == 1 && pausedScreen == 16) {
            updateUnlocks();
            int j = menuCursor;
            menuCursor = -1;
            menuCursor = j;
            redrawFlags = 0;
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawScene(graphics);
        paintCutsceneActors(graphics);

        graphics.setColor(0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 56);
        graphics.fillRect(0, 276, 240, 44);
        graphics.setColor(10039808);
        graphics.drawLine(0, 55, 240, 55);
        graphics.drawLine(0, 277, 240, 277);
        graphics.setColor(10039808);
        graphics.drawLine(0, 54, 240, 54);
        graphics.drawLine(0, 278, 240, 278);
        graphics.setColor(10039808);
        graphics.drawLine(0, 56, 240, 56);
        graphics.drawLine(0, 276, 240, 276);
        iconSprite.drawFrame(graphics, 42, 120, 126, 0, 0, 0);
        drawMenu(graphics, 98);
        drawChoices(graphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
        tickCount++;
        bannerSprite.palette = 2;

        // During a transition, input is locked and the choices are redrawn each frame; handleMenuInput
        // only runs when no transition is active.
        if (confirmTimer > 0) {
            lockInput(1);
            updateEffects();
            drawChoices(graphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
            executeCommand(pendingCommand);
        }

        if (confirmTimer <= 0) {
            handleMenuInput();
        }

        if (centerIcon != null) {
            centerIcon.drawAt(graphics, true);
            centerIcon.tick();
        }

        // If the input started play, cursor and sprite selection are reset and a redraw is
        // requested so the play screen starts clean.
        if (screenState == 16) {
            lastTileX = -1;
            lastTileY = -1;
            hudDirtyBits = -1;
            redrawFlags = -1;
        }
    }

    /**
     * Typewriter display of the pages in textPages. Each page loads on its frame 1, reveals
     * characters over the following frames, and ends once frameTick passes revealFrames + 60000,
     * which in practice takes a key press.
     */
    private static void updateLevelIntroText() {
        if (confirmTimer == 0) {
            frameTick++;
        }

        graphics.setClip(0, 0, 240, 320);

        if (frameTick == 1 || redrawFlags != 0) {
            // For the page "Go now" the word loop below runs twice, so revealFrames ends at 6.
            if (frameTick == 1) {
                textPage++;
                currentText = textPages[textPage];
                revealedChars = (revealFrames = 0);
                int pos = revealedChars;

                // Each word adds three frames to the time needed to reveal the whole text
                while (pos < currentText.length()) {
                    while (pos < currentText.length() && (currentText.charAt(pos) == ' ' || currentText.charAt(pos) == '.' || currentText.charAt(pos) == ',')) {
                        pos++;
                    }

                    while (pos < currentText.length() && currentText.charAt(pos) != ' ' && currentText.charAt(pos) != '.' && currentText.charAt(pos) != ',') {
                        pos++;
                    }

                    revealFrames += 3;
                }
            }

            drawChoices(graphics, 94, 97);
        }

        redrawFlags = 0;
        graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawTextPanel();

        // Confirm keys: the first press shows the whole page at once, and a later press pushes
        // frameTick past the end threshold.
        if ((pressedKeys & 16416) != 0) {
            if (frameTick < revealFrames) {
                frameTick = revealFrames;
                revealedChars = currentText.length();
                return;
            }

            frameTick = revealFrames + 60000 + 1;
        } else if (pendingCommand == 32768 || (pressedKeys & 32768) != 0) {
            if (confirmTimer == 0) {
                chosenChoice = 2;
                addEffect(120, 257, 5);
            }

            if (confirmTimer < 7) {
                confirmTimer++;
                pendingCommand = 32768;
            } else {
                confirmTimer = 0;
                frameTick = revealFrames + 60000 + 1;
                textPage = lastTextPage;
            }
        }

        // Once a page has ended, setting frameTick to 0 makes the next frame load the following
        // page. On the last page the screen waits for a key in 49184 or a finished skip before
        // calling resetState(4).
        if (confirmTimer == 0 && frameTick > revealFrames + 60000) {
            if (textPage < lastTextPage) {
                frameTick = 0;
            } else if (pendingCommand == 32768 || (pressedKeys & 49184) != 0) {
                pendingCommand = -1;
                currentText = null;
                resetState(4);
            }
        } else if (confirmTimer == 0) {
            // Reveal step: a run of spaces, dots and commas is passed in one frame, otherwise up
            // to 4 word characters. "Hello world" reveals "Hell", then "o", then the space, then
            // "worl", then "d".
            int j = revealedChars;

            while (j < currentText.length() && (currentText.charAt(j) == ' ' || currentText.charAt(j) == '.' || currentText.charAt(j) == ',')) {
                j++;
            }

            if (j == revealedChars) {
                while (j < currentText.length() && j < revealedChars + 4 && currentText.charAt(j) != ' ' && currentText.charAt(j) != '.' && currentText.charAt(j) != ',') {
                    j++;
                }
            }

            revealedChars = j;
        }

        if (confirmTimer > 0) {
            updateEffects();
            drawChoices(graphics, 94, 97);
        }
    }

    /**
     * Screen 29 draws only the characters below revealedChars by setting Animation.visibleTo, then
     * restores both bounds to -1 so later text draws in full; other screens draw the whole page.
     */
    private static void drawTextPanel() {
        graphics.setClip(0, 0, 240, 320);
        fontSprite.palette = 5;

        if (screenState == 29) {
            Animation.visibleFrom = 0;
            Animation.visibleTo = revealedChars;
            fontSprite.drawText(graphics, currentText, 27, 82, 185, Graphics.LEFT | Graphics.TOP);
            Animation.visibleFrom = -1;
            Animation.visibleTo = -1;
            // The caret blinks on even frames at Animation.caretX and caretY, three pixels lower.
            if ((frameTick & 1) == 0) {
                fontSprite.drawText(graphics, "_", Animation.caretX, Animation.caretY + 3, Graphics.LEFT | Graphics.TOP);
            }

            fontSprite.palette = 1;
            // Bottom prompt, anchored at its bottom centre: text 345 while more pages
            // follow, and on the last page text 346 once frameTick reaches half the page length.
            if (textPage < lastTextPage) {
                fontSprite.drawText(graphics, getText(2, 345), 120, 280, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }

            if (frameTick >= currentText.length() >> 1) {
                fontSprite.drawText(graphics, getText(2, 346), 120, 280, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
        } else {
            fontSprite.drawText(graphics, currentText, 27, 82, 185, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Splits a text resource into pages. Width is measured at each space, dash and the last
     * character. When the running width passes maxWidth a line is counted, and when the line count
     * reaches maxLines a page break is stored at the last break character.
     */
    private static void wrapText(int menuId, int itemId, int maxWidth, int maxHeight) {
        String text = getText(menuId, itemId);
        int lineCount = 0;
        int segmentCount = 1;
        // Page start positions; slot 0 stays 0 as the start of the first page, and the array has
        // 20 slots in all.
        int[] breaks = new int[20];
        int length = text.length();
        int lastSpace = 0;
        int lineWidth = 0;
        // Lines per page are maxHeight divided by line spacing plus the low byte of
        // fontMetrics[0]; a height of 70 with a 14-pixel line gives 5.
        int maxLines = maxHeight / (fontSprite.lineSpacing + (fontSprite.fontMetrics[0] & 0xff));

        for (int pos = 0; pos < length; pos++) {
            if (text.charAt(pos) == ' ' || text.charAt(pos) == '-' || pos == length - 1) {
                Animation.textFrom = lastSpace;
                if (pos == length - 1) {
                    Animation.textTo = pos + 1;
                } else {
                    Animation.textTo = pos;
                }

                fontSprite.measureText(text.substring(breaks[segmentCount]));
                if ((lineWidth += Animation.textWidth) > maxWidth) {
                    lineCount++;
                    lineWidth = Animation.textWidth;
                    if (lineCount >= maxLines) {
                        breaks[segmentCount] = lastSpace;
                        segmentCount++;
                        lineCount = 0;
                    }
                }

                lastSpace = pos;
            }

            // A newline counts one line on top of any overflow, and the next line starts at width
            // 0.
            if (text.charAt(pos) == '\n') {
                Animation.textFrom = lastSpace;
                Animation.textTo = pos + 1;
                fontSprite.measureText(text.substring(breaks[segmentCount]));
                int widthWithChar = lineWidth + Animation.textWidth;

                if (widthWithChar > maxWidth) {
                    lineCount++;

                    if (lineCount >= maxLines) {
                        breaks[segmentCount] = lastSpace;
                        segmentCount++;
                        lineCount = 0;
                    }
                }

                lineCount++;
                if (lineCount >= maxLines) {
                    breaks[segmentCount] = lastSpace;
                    segmentCount++;
                    lineCount = 0;
                }

                lastSpace = pos;
                lineWidth = 0;
            }

            // '#' forces a new page
            if (text.charAt(pos) == '#') {
                breaks[segmentCount] = pos;
                segmentCount++;
                lastSpace = pos;
                lineWidth = 0;
                lineCount = 0;
            }
        }

        // The text length closes the last page. For "Hi#There", breaks becomes 0, 2, 8 and the
        // loop below yields "Hi" and "There", trimming '#' and spaces at each edge.
        breaks[segmentCount++] = length;
        textPages = new String[segmentCount - 1];

        for (int pos = 1; pos < segmentCount; pos++) {
            int start = breaks[pos - 1];
            int end = breaks[pos];

            while (text.charAt(start) == '#' || text.charAt(start) == ' ') {
                start++;
            }

            while (text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' ') {
                end--;
            }

            textPages[pos - 1] = text.substring(start, end);
        }

        // The align bounds go back to -1, and textPage -1 makes the first increment in
        // updateLevelIntroText show page 0.
        Animation.textFrom = -1;
        Animation.textTo = -1;
        lastTextPage = textPages.length - 1;
        textPage = -1;
        frameTick = 0;
    }

    /**
     * Draws a label left-aligned at x 18 and its value right-aligned at x 222 on the same row.
     */
    private static void drawLabeledText(Graphics graphics, int y, String label, String value) {
        drawTwoLabels(graphics, 18, 222, y, label, value);
    }

    private static void drawTwoLabels(Graphics graphics, int x1, int x2, int y, String label1, String label2) {
        fontSprite.drawText(graphics, label1, x1, y, Graphics.LEFT | Graphics.TOP);
        fontSprite.drawText(graphics, label2, x2, y, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Draws the prompt once on frame 1, centred on its anchor. A key in 16416 switches to screen
     * 19, draws the title and header, and stops audio.
     */
    private static void drawPressStart() {
        frameTick++;
        if (frameTick == 1) {
            fontSprite.palette = 1;
            fontSprite.drawText(graphics, getText(1, 87), 120, 310, Graphics.HCENTER | Graphics.VCENTER);
        }

        if ((pressedKeys & 16416) != 0) {
            screenState = 19;
            frameTick = 0;
            drawStageEndBand();
            drawHeader(0);
            stopAllAudio();
        }
    }

    /**
     * Shows statistics for the current level's record, whose entries are indexed from 0.
     */
    private static void updateResultsScreen() {
        unlockAchievement();
        drawLevelInfo(currentLevel - 1);
    }

    /**
     * Statistics screen for one record entry. Frame 1 draws all text into bufferImage; later frames
     * blit bufferImage, handle keys and play the result effects. On screen 40 the backdrop and
     * exit keys are skipped, and screen 41 can only be closed.
     */
    private static void drawLevelInfo(int entry) {
        frameTick++;

        if (frameTick == 1) {
            lastTextPage = -1;
            // isResourceMissing may take over on frame 1, and then nothing else is drawn.
            if (screenState != 40 && isResourceMissing()) {
                return;
            }

            if (screenState != 40) {
                drawBackdrop(screenState == 41 ? 90 : 68, screenState == 41 ? 97 : 93);
            }

            fontSprite.palette = 5;

            int percent = bestKillPercents[entry];
            int ammoValue = enemyState[entry];
            int slotValue = bestRetries[entry];
            int timeValue = bestTimes[entry] / 12;
            int difficultyIndex = bestDifficulties[entry];

            // On screen 19 the figures come from the run just played, not from the stored record.
            // If the score has reached the first unlock and that unlock is still locked, a dialog
            // is wrapped into pages and the footer is redrawn.
            if (screenState == 19) {

                if (computeScore() >= unlockCosts[0] && unlockFlags[0] == 0) {
                    wrapText(2, 243 + textStyle, 160, 70);
                    textPage = 0;
                    frameTick = 1;
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 290, 240, 30);
                    drawChoicesHighlighted(bufferGraphics, 97, 93);
                }

                if (enemiesDefeated != 0) {
                    // For example, an enemiesDefeated of 45 against 40 enemies plus a bonusBase of
                    // 10 gives 90 percent.
                    percent = 100 * enemiesDefeated / (enemiesSpawned + bonusBase);
                } else {
                    percent = 0;
                }

                ammoValue = swayDir;
                slotValue = retriesUsed;
                timeValue = (finishTicks / 12);
                difficultyIndex = currentDifficulty;
            }

            // timeValue is in seconds: 125 shows as 2:05, with a leading zero added to
            // single-digit seconds.
            int seconds = timeValue % 60;
            int minutes = timeValue / 60;
            String secondsText;

            if (seconds < 10) {
                secondsText = (new StringBuffer()).append("0").append(seconds).toString();
            } else {
                secondsText = (new StringBuffer()).append(seconds).append("").toString();
            }

            // Entries 3 and 7 use a shorter, time-based layout. On screen 19 it adds timePenalty
            // and a total of time plus bonus, so 125 plus 40 shows as 2:45.
            if (entry != 3 && entry != 7) {
                try {
                    drawLabeledText(bufferGraphics, 58, getText(2, 172), (new StringBuffer()).append(percent).append("%").toString());
                } catch (Exception exception) {
                }

                drawLabeledText(bufferGraphics, 70, getText(2, 174), (new StringBuffer()).append(ammoValue).append("").toString());
                drawLabeledText(bufferGraphics, 82, getText(2, 169), (new StringBuffer()).append(slotValue).append("").toString());
                drawLabeledText(bufferGraphics, 94, getText(2, 176), (new StringBuffer()).append(minutes).append(":").append(secondsText).toString());
                drawLabeledText(bufferGraphics, 106, getText(2, 214), getText(2, 38 + difficultyIndex));
            } else if (screenState == 19) {
                drawLabeledText(bufferGraphics, 82, getText(2, 216), (new StringBuffer()).append(minutes).append(":").append(secondsText).toString());
                drawLabeledText(bufferGraphics, 94, getText(2, 214), getText(2, 38 + difficultyIndex));
                fontSprite.palette = 4;
                drawLabeledText(bufferGraphics, 106, getText(2, 215), (new StringBuffer()).append("").append(timePenalty).toString());
                fontSprite.palette = 5;
                int bonusSeconds = (timeValue + timePenalty) % 60;
                int bonusMinutes = (timeValue + timePenalty) / 60;
                String bonusSecondsText;

                if (bonusSeconds < 10) {
                    bonusSecondsText = (new StringBuffer()).append("0").append(bonusSeconds).toString();
                } else {
                    bonusSecondsText = (new StringBuffer()).append(bonusSeconds).append("").toString();
                }

                drawLabeledText(bufferGraphics, 118, getText(2, 176), (new StringBuffer()).append(bonusMinutes).append(":").append(bonusSecondsText).toString());
            } else {
                drawLabeledText(bufferGraphics, 82, getText(2, 176), (new StringBuffer()).append(minutes).append(":").append(secondsText).toString());
                drawLabeledText(bufferGraphics, 94, getText(2, 214), getText(2, 38 + difficultyIndex));
            }

            if (screenState != 40) {
                redrawFlags = -1;
            }
        }

        // On frame 2, after the text is drawn, the player and camera references here and in Actor
        // are cleared and a collection is requested, so code running later must not expect them.
        if (screenState != 40 && frameTick == 2) {
            player = null;
            Actor.player = null;
            Actor.camera = null;
            camera = null;
            System.gc();
        }

        if (screenState != 40) {
            redrawFlags = 0;
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        if (screenState != 40 && screenState != 41) {
            // Advance keys step through dialog pages, never past lastTextPage, and redraw the
            // footer on the last page; when there are no pages, they leave the screen.
            if ((pressedKeys & 82976) != 0) {
                if (lastTextPage > -1) {
                    textPage++;

                    if (textPage > lastTextPage) {
                        textPage = lastTextPage;
                    }

                    if (textPage == lastTextPage) {
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 290, 240, 30);
                        drawChoices(bufferGraphics, 68, 97);
                    }
                } else {
                    if (screenState == 19) {
                        // Entry 13 empties the screen stack and starts a timed screen; any other
                        // entry moves selectedLevel to the next level.
                        if (entry == 13) {
                            while (screenStackTop >= 0) {
                                popScreen();
                            }

                            beginTimedScreen(getText(2, 235), -2L, 48);
                        } else {
                            selectedLevel = entry + 1;
                            selectedTileset = currentTileset;
                            popScreen();
                            // With bossAlive set, selectedLevel skips forward to the first level
                            // whose levelAvailable entry is true, so such a level must exist at or
                            // after it. The level select then starts from that level's column.
                            if (bossAlive) {
                                bufferGraphics.setColor(0);
                                bufferGraphics.fillRect(0, 0, 240, 320);
                                if (currentLevel >= 14) {
                                    currentLevel = 0;
                                }

                                while (!levelAvailable[selectedLevel]) {
                                    selectedLevel++;
                                }

                                selectedTileset = levelTilesets[selectedLevel];
                                confirmTimer = 0;
                                pushScreen();
                                backupLevel = -1;
                                drawFooter(bufferGraphics);
                                startLevelLoad();
                                return;
                            }

                            screenState = 12;
                            frameTick = 0;
                        }
                    } else {
                        popScreen();
                        redrawFlags = -1;
                    }

                    leftArrow = (rightArrow = (crateLayer = (extraTextJ = (trackedActor = null))));
                }
            }

            // The key in 32768 opens the unlock shop only when no dialog is showing or its last
            // page has been reached.
            if ((pressedKeys & 32768) != 0 && (lastTextPage <= -1 || textPage >= lastTextPage)) {
                enterUnlockShop();
            }

            // The footer blinks with a 6-frame period: frames 3, 9 and 15 draw the highlighted
            // choices with chosenChoice and confirmTimer raised briefly, and frames 6, 12 and 18
            // draw them plain.
            if (frameTick % 6 == 3) {
                chosenChoice = 2;
                confirmTimer = 1;
                if (lastTextPage > -1 && textPage == lastTextPage) {
                    drawChoicesHighlighted(bufferGraphics, 68, 97);
                } else if (lastTextPage <= -1) {
                    drawChoicesHighlighted(bufferGraphics, 68, 93);
                }

                chosenChoice = 0;
                confirmTimer = 0;
            } else if (frameTick % 6 == 0) {
                chosenChoice = 0;
                confirmTimer = 0;
                if (lastTextPage > -1 && textPage == lastTextPage) {
                    drawChoicesHighlighted(bufferGraphics, 68, 97);
                } else if (lastTextPage <= -1) {
                    drawChoicesHighlighted(bufferGraphics, 68, 93);
                }
            }
        } else if (screenState == 41 && (pressedKeys & 49184) != 0) {
            leftArrow = (rightArrow = (crateLayer = (extraTextJ = (trackedActor = null))));
            popScreen();
            redrawFlags = -1;
        } else if ((pressedKeys & 1) != 0) {
            if (entry == selectedLevel && screenState == 41) {
                leftArrow = (rightArrow = (crateLayer = (extraTextJ = (trackedActor = null))));
                popScreen();
                redrawFlags = -1;
            }
        }

        // Up to five result effects are drawn and advanced every frame until their fields are set
        // to null on exit.
        if (leftArrow != null) {
            leftArrow.drawAt(graphics, true);
            leftArrow.tick();
        }

        if (rightArrow != null) {
            rightArrow.drawAt(graphics, true);
            rightArrow.tick();
        }

        if (crateLayer != null) {
            crateLayer.drawAt(graphics, true);
            crateLayer.tick();
        }

        if (extraTextJ != null) {
            extraTextJ.drawAt(graphics, true);
            extraTextJ.tick();
        }

        if (trackedActor != null) {
            trackedActor.drawAt(graphics, true);
            trackedActor.tick();
        }

        // The current dialog page is drawn last, so it stays on top of everything else.
        if (lastTextPage > -1) {
            drawDialog(168, textPages[textPage]);
        }
    }

    /**
     * Help screen: backdrop on frame 1, then a blit every frame. The exit test reads lastHeldKeys
     * rather than pressedKeys, then clears bufferImage, locks input and returns to screen 19.
     */
    private static void updateObjectivesPage() {
        frameTick++;
        if (frameTick == 1) {
            drawBackdrop(97, 93);
        }

        if ((lastHeldKeys & 82976) != 0) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            lockInput(2);
            screenState = 19;
            frameTick = 0;
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /*
     * Drives a 240x320 MIDP canvas through screen states held in static fields. beginTimedScreen
     * and the update*Screen methods switch screenState and previousScreen. They use frameTick and
     * redrawFlags to compose a backdrop once into bufferImage and then blit bufferImage on every
     * frame. drawPlayOverlays paints the in-game overlay on graphics: sliding black curtains and
     * side bars, random rain streaks, an aim line and, for one player type, the HUD with energy
     * bar, equipment counter and message panel. updateHealthGauge picks the gauge animation from
     * the energy ratio, and pulseHealthGauge switches to a pulse animation and restarts the blink
     * timers that drawPlayOverlays counts down. All state is static, so graphics, bufferGraphics,
     * sprites, fontSprite and player must be set before these methods run.
     */

    /**
     * Clears the three stage actors, then builds those needed for stage code i from sprites[51],
     * sprites[55] or sprites[4] with fixed animation ids.
     */
    private static void createUnlockPreview(int i) {
        ballSprite = null;
        buttonFour = null;
        bottomSprite = null;
        // Palettes are reset first so that a recolour left by an earlier stage does not carry into
        // this one.
        sprites[51].palette = 0;
        sprites[4].palette = 0;
        switch (i) {
            case 69:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.setAnimation(175);
                return;
            case 70:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.setAnimation(180);
                buttonFour = new Actor(0, 0, sprites[55]);
                buttonFour.setAnimation(137);
                bottomSprite = new Actor(0, 0, sprites[55]);
                bottomSprite.setAnimation(138);
                return;
            case 71:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.setAnimation(197);
                buttonFour = new Actor(0, 0, sprites[55]);
                buttonFour.setAnimation(139);
                bottomSprite = new Actor(0, 0, sprites[55]);
                bottomSprite.setAnimation(140);
                return;
            case 72:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.sprite.palette = 0;
                ballSprite.setAnimation(175);
                return;
            case 73:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.sprite.palette = 1;
                ballSprite.sprite.palette = 1;
                ballSprite.setAnimation(175);
                return;
            case 74:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.setAnimation(183);
                return;
            case 75:
                ballSprite = new Actor(0, 0, sprites[4]);
                ballSprite.setAnimation(71);
                return;
            case 76:
                ballSprite = new Actor(0, 0, sprites[4]);
                ballSprite.setAnimation(57);
                return;
            case 77:
                ballSprite = new Actor(0, 0, sprites[4]);
                ballSprite.setAnimation(57);
                // The palette is set on the shared sprites[4], so every actor drawn from it
                // changes colour until the next call resets it.
                sprites[4].palette = 1;
                return;
            case 78:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.setAnimation(199);
                buttonFour = new Actor(0, 0, sprites[4]);
                buttonFour.setAnimation(67);
                return;
            case 79:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.setAnimation(199);
                buttonFour = new Actor(0, 0, sprites[4]);
                buttonFour.setAnimation(68);
                return;
            // Codes 80 to 83 share one setup; any code outside 69..83 leaves all three actors
            // null.
            case 80:
            case 81:
            case 82:
            case 83:
                ballSprite = new Actor(0, 0, sprites[4]);
                ballSprite.setAnimation(69);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a dialog row at y: two fixed frames, then a lazily created actor that renders the
     * text. The actor is built once at x 162, and later calls only move it vertically.
     */
    private static void drawDialog(int y, String text) {
        if (dialogRowActor == null) {
            dialogRowActor = new Actor(162, y, sprites[5]);
            dialogRowActor.setAnimation(2);
        }

        // Actor positions are 8.8 fixed point, so y = 100 is stored as 25600.
        dialogRowActor.posY = y << 8;

        iconSprite.drawFrame(graphics, 112, 120, y, 0, 0, 0);
        sprites[35].drawFrame(graphics, 4, 165, y, 0, 0, 0);

        // Drawn last so that the actor and its text sit above the two frames.
        dialogRowActor.drawWithText(graphics, text);
    }

    /**
     * Draws two counters that a per-frame transfer moves from b into a, while transferSteps advances
     * toward transferLimit.
     */
    private static void drawCounters() {

        // Both values are taken before this frame's increment, so the display lags itemsConverted
        // by one frame.
        int a = countAllObjectives() + itemsConverted / 20 - pointsSpent;
        int b = sumItemCounts() - itemsConverted;
        // Each frame b drops by one, and on every 20th frame a rises by one, transferSteps advances
        // and sound 6 plays. For example, after 40 frames b is 40 lower and a is 2 higher. The
        // transfer stops once transferSteps reaches transferLimit or textStyle turns positive.
        if (transferSteps < transferLimit && textStyle <= 0) {
            itemsConverted++;
            if (itemsConverted % 20 == 0) {
                transferSteps = (byte) (transferSteps + 1);
                playSound(6);
            }
        }
        fontSprite.palette = 0;
        fontSprite.drawText(graphics, new StringBuffer().append("X").append(a).toString(), firstCounterX, counterY, Graphics.LEFT | Graphics.VCENTER);
        fontSprite.palette = 0;
        fontSprite.drawText(graphics, new StringBuffer().append("X").append(b).toString(), secondCounterX, counterY, Graphics.LEFT | Graphics.VCENTER);
    }

    // Special durations: -2 and -3 select their own screens, other negatives wait without a timeout
    private static void beginTimedScreen(String text, long duration, int returnScreen) {
        // A timedScreenStart of -1 makes the first update record the start time and clear the
        // screen.
        pendingText = text;
        timedScreenDuration = duration;
        timedScreenStart = -1L;
        previousScreen = returnScreen;
        frameTick = 0;
        if (duration == -2L) {
            screenState = 49;
            redrawFlags = -1;
        } else if (duration == -3L) {
            screenState = 50;
            redrawFlags = -1;
        } else if (duration < 0L) {
            screenState = 21;
            redrawFlags = -1;
        } else {
            screenState = 20;
            redrawFlags = 1;
        }
    }

    /**
     * Runs the timed screen: optional loading view, then an exit to previousScreen on time or on a
     * held key.
     */
    private static void updateTimedScreen() {
        // Bit 2 draws the loading view once and clears itself; bit 1 stays set, so the view is
        // redrawn on every frame.
        if ((redrawFlags & 2) != 0) {
            redrawFlags &= ~2;
            drawLoading(true, frameTick);
        }
        // The black fill happens only on the first frame, before the start time is recorded below.
        if (timedScreenStart < 0L) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if ((redrawFlags & 1) != 0) {
            drawLoading(true, frameTick);
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (timedScreenStart < 0L) {
            timedScreenStart = currentTimeMillis;
        }
        // A pressed key ends the screen after one second, otherwise it ends after its duration
        if ((pressedKeys != 0 && currentTimeMillis - timedScreenStart >= 1000L) || currentTimeMillis - timedScreenStart >= timedScreenDuration) {
            // redrawFlags -1 makes the return screen redraw everything. A duration under 1000 ms
            // ends before a held key can matter.
            screenState = previousScreen;
            redrawFlags = -1;
            return;
        }
    }

    /**
     * Shows pendingText over the backdrop until a key is pressed.
     */
    private static void updateTextScreen() {
        frameTick++;
        // The backdrop, wrapped message and choices are composed into bufferImage once, then
        // blitted.
        if (frameTick == 1) {
            bufferGraphics.setClip(0, 0, 240, 320);
            drawBackdrop(97, 93);
            bannerSprite.palette = 3;
            bannerSprite.drawText(bufferGraphics, pendingText, 120, 160, 220, Graphics.HCENTER | Graphics.VCENTER);

            drawChoices(bufferGraphics, 97, 93);
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (redrawFlags != 0) {
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            redrawFlags = 0;
        }
        // Any key in mask 0x14020 returns; resetting frameTick lets this screen rebuild on its
        // next use.
        if ((pressedKeys & 0x14020) != 0) {
            screenState = previousScreen;
            redrawFlags = -1;
            frameTick = 0;
            return;
        }

    }

    /**
     * Scrolls the map band from bandScrollStartX toward bandScrollEndX while sliding the two side
     * sprites back into place, then holds.
     */
    private static void updateEndingScroll() {
        frameTick++;
        if (frameTick == 1) {
            bufferGraphics.setClip(0, 0, 240, 320);
            drawBackdrop(97, 93);
            // The subtraction binds before the shift, so the sprites jump right by
            // (bandScrollEndX - bandScrollStartX) pixels in 8.8 form: with 1690 and 1298 that is
            // 392 pixels, stored as 100352.
            leftSprite.posX += (bandScrollEndX - bandScrollStartX << 8);
            rightSprite.posX += (bandScrollEndX - bandScrollStartX << 8);
            drawChoices(bufferGraphics, 97, 93);
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            playSound(0);

        } else if (frameTick + bandScrollStartX == bandScrollEndX) {
            bufferGraphics.setClip(0, 0, 240, 320);
            drawBackdrop(97, 93);
            bufferGraphics.setClip(0, 110, 240, 120);
            drawLayers(bufferGraphics, 0, 0, bandScrollEndX, bandScrollY);
            bufferGraphics.setClip(0, 0, 240, 320);
            drawChoices(bufferGraphics, 97, 93);
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else if ((frameTick + bandScrollStartX) < bandScrollEndX) {
            frameTick++;
            leftSprite.posX -= 512;
            rightSprite.posX -= 512;
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 110, 240, 120);
            drawLayers(graphics, 0, 0, frameTick + bandScrollStartX, bandScrollY);
            graphics.setClip(0, 0, 240, 320);
        } else if ((frameTick + bandScrollStartX) > bandScrollEndX) {
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else if (redrawFlags != 0) {
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            redrawFlags = 0;
        }
        // The exit does not return here, so the sprites are still drawn and ticked this frame.
        if ((pressedKeys & 0x14020) != 0) {
            screenState = previousScreen;
            redrawFlags = -1;
            frameTick = 0;
        }
        if (leftSprite != null) {
            leftSprite.drawAt(graphics, true);
            leftSprite.tick();
        }
        if (rightSprite != null) {
            rightSprite.drawAt(graphics, true);
            rightSprite.tick();
        }
    }

    /**
     * Shows the map menu; a key leaves it through a pushed screen and may start the exit action.
     */
    private static void updateEndingMessage() {
        frameTick++;
        if (frameTick == 1) {
            bufferGraphics.setClip(0, 0, 240, 320);
            drawBackdrop(97, 93);
            bufferGraphics.setClip(0, 110, 240, 120);
            drawLayers(bufferGraphics, 0, 0, bandScrollEndX, bandScrollY);
            bufferGraphics.setClip(0, 0, 240, 320);
            drawChoices(bufferGraphics, 97, 93);
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (redrawFlags != 0) {
            redrawFlags = 0;
        }
        // On a key the sprites are dropped, so the draws below are skipped, and screen 6 is
        // pushed.
        if ((pressedKeys & 0x14020) != 0) {
            screenState = previousScreen;
            redrawFlags = -1;
            frameTick = 0;
            leftSprite = null;
            rightSprite = null;
            screenState = 6;
            pushScreen();
            if (Links.available) {
                screenState = 47;
                // The text must hold an integer or Integer.parseInt throws NumberFormatException;
                // a negative id only stops audio and leaves screenState at 47.
                int actionId = Integer.parseInt(getText(2, 227));
                stopAllAudio();

                if (actionId >= 0) {
                    syncRecordStore(true);
                    Links.open(" ", actionId);
                }
            }
        }

        if (leftSprite != null) {
            leftSprite.drawAt(graphics, true);
            leftSprite.tick();
        }
        if (rightSprite != null) {
            rightSprite.drawAt(graphics, true);
            rightSprite.tick();
        }
    }

    // Non-negative ids come from text table 3, negative ids from table 2
    public static void showHudMessage(int messageId) {
        // Setting every dirty bit includes bit 0, so drawPlayOverlays repaints the message panel on its
        // next HUD frame.
        hudMessageId = messageId;
        hudDirtyBits |= 0xffffffff;
    }

    /**
     * Marks the low 16 dirty bits; with the id at -1 the panel is no longer drawn and the
     * curtain's top bar regains its 56 rows.
     */
    public static void hideHudMessage() {
        hudMessageId = -1;
        hudDirtyBits |= 0xffff;
    }

    /**
     * Paints the overlays on top of the game frame each tick and advances their step counters.
     */
    private static void drawPlayOverlays() {
        graphics.setClip(0, 0, 240, 320);

        // Black bars that slide in and out
        if (curtainState != 0) {
            // Closing adds a step per frame up to 4 (32 pixels), then holds in state 2.
            if (curtainState == 1) {
                curtainStep++;
                if (curtainStep >= 4) {
                    curtainState = 2;
                }
            }
            // Opening removes a step per frame and marks the high dirty bits; at 0 the curtain
            // turns off and the panel offsets and selection reset.
            if (curtainState == 3) {
                curtainStep--;
                if (curtainStep <= 0) {
                    curtainState = 0;
                    cameraLookRight = 0;
                    cameraLookLeft = 0;
                    cameraCentred = 0;
                }
                hudDirtyBits |= 0xffff0000;
            }
            // The bottom bar is 8 pixels per step. The top bar starts below the 56-row message
            // panel when one is shown, so at 4 steps (32 - 56 < 0) it is not drawn at all.
            if (curtainStep > 0) {
                int height = 0;
                height = curtainStep * 8;
                int top = 0;
                graphics.setColor(0);
                graphics.fillRect(-2, 320 - height, 242, height);
                if (hudMessageId != -1) {
                    height -= 56;
                    top = 56;
                }
                if (height > 0) {
                    graphics.fillRect(-2, top, 242, height);
                }
            }
        }
        if (sideBarsMode != 0) {
            // Each step adds 40 pixels per side, and the right bar is 2 wider to reach the edge: 2
            // steps paint x -2..77 and 158..239.
            int barWidth = 40 * sideBarsStep;

            graphics.setColor(-16777216);
            graphics.fillRect(-2, 0, barWidth, 320);
            graphics.fillRect((-2 + (242 - barWidth)) - 2, 0, barWidth + 2, 320);
            // The step changes after drawing, so the new width shows on the next frame.
            if (sideBarsMode == 1) {
                sideBarsStep++;
            } else if (sideBarsMode == 2) {
                if (sideBarsStep > 0) {
                    sideBarsStep--;
                }
                if (sideBarsStep <= 0) {
                    sideBarsMode = 0;
                    sideBarsStep = 0;
                }
            }
        }
        // Each rain mode draws 10 random streaks per frame, each followed by a second line one
        // pixel lower in another colour.
        if (screenRain > 0) {
            for (int n = 0; n < 10; n++) {
                graphics.setColor(-1);
                int x = nextRandom() % 242;

                int y = nextRandom() % 320;

                int length = nextRandom() % 40;

                graphics.fillRect(x, y, length, 1);
                graphics.setColor(-1907998);
                graphics.fillRect(x + 1, y + 1, length, 1);
            }
        }
        // The same streaks, kept to the top 15 rows.
        if (topRain > 0) {
            for (int n = 0; n < 10; n++) {
                graphics.setColor(-1);
                int x = nextRandom() % 242;
                int y = nextRandom() % 15;
                int length = nextRandom() % 40;
                graphics.fillRect(x, y, length, 1);
                graphics.setColor(-1907998);
                graphics.fillRect(x + 1, y + 1, length, 1);
            }
        }
        // Short diagonal streaks up to 9 pixels each way, falling to the right; slantRainLeft
        // mirrors them to the left.
        if (slantRainRight > 0) {
            for (int n = 0; n < 10; n++) {
                graphics.setColor(-1);
                int x = nextRandom() % 242;
                int y = nextRandom() % 320;
                int length = nextRandom() % 10;
                int endX = x + length;
                int endY = y + length;
                graphics.drawLine(x, y, endX, endY);
                graphics.setColor(-1907998);
                graphics.drawLine(x, y + 1, endX, endY + 1);
            }
        }
        if (slantRainLeft > 0) {
            for (int n = 0; n < 10; n++) {
                graphics.setColor(-1);
                int x = nextRandom() % 242;
                int y = nextRandom() % 320;
                int length = nextRandom() % 10;
                int endX = x - length;
                int endY = y + length;
                graphics.drawLine(x, y, endX, endY);
                graphics.setColor(-1907998);
                graphics.drawLine(x, y + 1, endX, endY + 1);
            }
        }
        // The length is doubled and the line always rises: popupX 5 ends at (x+10, y-10), and
        // popupX -5 ends at (x-10, y-10).
        if (popupX != 0) {
            graphics.setColor(-65536);
            int startX = popupY;
            int startY = popupTimer;
            int endX = startX + (popupX << 1);
            int endY = 0;
            if (popupX > 0) {
                endY = startY - (popupX << 1);
            } else {
                endY = startY + (popupX << 1);
            }
            graphics.drawLine(startX, startY, endX, endY);
        }
        // The HUD below is drawn only while player.typeId equals 18954.
        if (player.typeId == 18954) {
            hudCountdown--;

            fontSprite.palette = 1;

            // Created lazily once; 12 + gaugeAnimOffset is the base that updateHealthGauge offsets
            // from.
            if (progressSprite == null) {
                int[] empty = new int[0];
                progressSprite = new Actor(95, 4, 2, 315, empty);
                progressSprite.state = 1;
                progressSprite.setAnimation(12 + gaugeAnimOffset);
            }
            int counterValue = 0;
            if (autoScrollLevel) {
                if (hudRightIcon == null) {
                    int[] empty = new int[0];
                    hudRightIcon = new Actor(95, 4, 176, 315, empty);
                    hudRightIcon.state = 1;
                    hudRightIcon.setAnimation(70);
                }

                // The frame tracks scrollSpeed over 1280..6400. For example, scrollSpeed 3840 with
                // 10 frames gives 2560*10/5120 = 5; values outside the range clamp to the first or
                // last frame.
                int frameCount = hudRightIcon.sprite.getFrameCount(70);

                int scaled = 0;
                int frame = 0;
                scaled = ((scrollSpeed - 1280) * frameCount) / 5120;
                frame = scaled;
                if (frame < 0) {
                    frame = 0;
                } else if (frame >= frameCount) {
                    frame = frameCount - 1;
                }
                hudRightIcon.frame = frame;

                // The same range is mapped to 20..120, so 3840 gives 70, and healthPct is capped
                // at that value.
                counterValue = 20 + (((scrollSpeed - 1280) * 100) / 5120);
                if (healthPct > counterValue) {
                    healthPct = counterValue;
                }

            } else {
                // When attributes[5] changes, the overlay restarts its two-step transition with
                // the old type's animation ids, then follows the new type.
                if (shownEquipment < 0) {
                    shownEquipment = player.attributes[5];
                    updateEquipmentIcon(shownEquipment);
                } else if (shownEquipment != player.attributes[5]) {
                    overlayState = 0;
                    updateEquipmentIcon(shownEquipment);
                    shownEquipment = player.attributes[5];
                }
                // Each equipment type reads its counter from a different attribute slot; type 1
                // has none and leaves counterValue at 0.
                if (player.attributes[5] == 1) {
                    updateEquipmentIcon(player.attributes[5]);
                } else if (player.attributes[5] == 2) {
                    updateEquipmentIcon(player.attributes[5]);
                    counterValue = player.attributes[43];
                } else if (player.attributes[5] == 4) {
                    updateEquipmentIcon(player.attributes[5]);
                    counterValue = player.attributes[13];
                } else if (player.attributes[5] == 32) {
                    updateEquipmentIcon(player.attributes[5]);
                    counterValue = player.attributes[14];
                } else if (player.attributes[5] == 8) {
                    updateEquipmentIcon(player.attributes[5]);
                    counterValue = player.attributes[35];
                } else if (player.attributes[5] == 16) {
                    updateEquipmentIcon(player.attributes[5]);
                    counterValue = player.attributes[35];
                }
            }

            if (currentDifficulty != 3) {
                drawLevelHud();
            }
            progressSprite.drawAt(graphics, true);
            hudRightIcon.drawAt(graphics, true);
            if (autoScrollLevel) {
                fontSprite.drawText(graphics, new StringBuffer().append("").append(counterValue).toString(), 181, 292, Graphics.LEFT | Graphics.TOP);

            } else if (hudRightIcon.state == 4) {
                if (player.attributes[5] != 1 && unlockFlags[14] != 1) {
                    if (counterValue < 0) {
                        counterValue = 0;
                    }
                    fontSprite.drawText(graphics, new StringBuffer().append("").append(counterValue).toString(), 216, 308, Graphics.LEFT | Graphics.BOTTOM);

                } else {
                    fontSprite.drawText(graphics, "\u00fb", 216, 308, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
            if (autoScrollLevel && currentDifficulty != 3) {
                drawElapsedTime();

            } else {
                if (currentLevel == 10) {
                    drawItemCounter();
                }
                if (currentDifficulty == 3) {
                    drawBonusTimer();
                }
            }
            sprites[4].drawFrame(graphics, 34, 10, 320, 1, 0, 0);

            int barWidth = 0;
            int unit = 0;

            // The clip is saved because the bar is drawn through narrowed clips and must be
            // restored before the rest of the HUD.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();

            int percent = 0;

            // Bar width in 8.8 fixed point, 80 pixels when full
            unit = 20480 / maxHealth;
            // Example: maxHealth 100 and health 50 give unit 204, barWidth 10200 (39 pixels) and
            // percent 50.
            barWidth = unit * player.health;
            percent = (player.health * 100) / maxHealth;

            if (barRightTicks >= 12) {
                barRightWidth = player.health;

            } else if (barRightTicks == 0) {
                barRightWidth = (20480 / maxHealth) * (player.health - barRightWidth);
            }
            // Nonzero health whose width rounds to zero still shows 5 pixels (1280).
            if (barWidth == 0 && player.health != 0) {
                barWidth = 1280;
            }
            // barLeftWidth keeps the old width for 12 ticks after a pulse, so the lost segment can
            // be drawn.
            if (barLeftTicks >= 12) {
                barLeftWidth = barWidth;
            }
            // The fill frame is clipped to the current width, starting at x 56.
            graphics.setClip(0, 0, 56 + (barWidth >> 8), 320);

            // With a side bar active the bar is always drawn; otherwise it shows only on even
            // blinkTicks, which makes it blink.
            if ((curtainState == 0 && sideBarsMode == 0 && blinkTicks % 2 == 0)
                    || (curtainState != 0 && blinkTicks % 2 == 0) || sideBarsMode != 0) {
                sprites[4].drawFrame(graphics, 33, 56, 315, 0, 0, 0);
                if (barLeftTicks < 12) {
                    // Frame 243 fills the span between the new and old widths while barLeftTicks
                    // is under 12.
                    graphics.setClip(56 + (barWidth >> 8), 0, (barLeftWidth - barWidth) >> 8, 320);
                    sprites[4].drawFrame(graphics, 243, 56, 315, 0, 0, 0);
                }
                // Frame 244 flashes every other tick over the last barRightWidth of the bar.
                if (barRightTicks < 12 && barRightTicks % 2 == 0) {
                    graphics.setClip(56 + ((barWidth - barRightWidth) >> 8), 0, barRightWidth >> 8, 320);
                    sprites[4].drawFrame(graphics, 244, 56, 315, 0, 0, 0);
                }
            }
            if (blinkTicks < 12) {
                barLeftTicks++;
                blinkTicks++;
            }
            if (barRightTicks < 12) {
                barRightTicks++;

            }
            // Keep blinking while at 30 percent or less
            if (percent <= 30 && blinkTicks >= 2) {
                blinkTicks = 0;
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // The gauge animation follows the new health once the bar is drawn.
            updateHealthGauge();
            progressTicks++;
            if (bossStage == 1) {
                drawBossHealth();
            }

            // The panel repaints only when bit 0 is dirty, and the flags clear just below.
            if (hudMessageId != -1 && (hudDirtyBits & 0x1) != 0) {
                graphics.setColor(2826511);
                graphics.fillRect(0, 0, 240, 56);
                graphics.setColor(6112796);
                graphics.drawLine(0, 54, 240, 54);
                graphics.setColor(0);
                graphics.drawLine(0, 55, 240, 55);
                fontSprite.palette = 3;

                if (hudMessageId >= 0) {
                    fontSprite.drawText(graphics, getText(3, hudMessageId), 48, 28, 188, Graphics.LEFT | Graphics.VCENTER);

                } else {
                    fontSprite.drawText(graphics, getText(2, -hudMessageId), 48, 28, 188, Graphics.LEFT | Graphics.VCENTER);
                }
            }

            hudDirtyBits = 0;
        }

    }

    /**
     * Moves hudRightIcon through two animations for equipment type i. From -1 it builds a new
     * actor that shows the second animation at once. From 0 and from 1 it waits for the actor's
     * state to be 4 before starting the first and then the second animation. State 2 leaves the
     * actor alone.
     */
    private static void updateEquipmentIcon(int i) {
        if (overlayState == -1) {
            int[] empty = new int[0];
            hudRightIcon = new Actor(95, 4, 176, 315, empty);
            hudRightIcon.state = 1;
            hudRightIcon.setAnimation(equipmentIconAnimation(i) + 1);
            overlayState = 2;
        } else if (overlayState == 0 && hudRightIcon.state == 4) {
            hudRightIcon.state = 1;
            hudRightIcon.setAnimation(equipmentIconAnimation(i));
            overlayState = 1;
        } else if (overlayState == 1 && hudRightIcon.state == 4) {
            hudRightIcon.state = 1;
            hudRightIcon.setAnimation(equipmentIconAnimation(i) + 1);
            overlayState = 2;
        }
    }

    /**
     * Maps an equipment bit to a base animation id whose next id is the overlay's second step.
     * Type 32 uses 62 instead of 60 when unlockFlags[10] is 1, and any other type gives 0.
     */
    private static int equipmentIconAnimation(int i) {
        if (i == 1) {
            return 6;
        } else if (i == 2) {
            return 8;
        } else if (i == 4) {
            return 10;
        } else if (i == 32) {
            if (unlockFlags[10] != 1) {
                return 60;
            } else {
                return 62;
            }
        } else if (i == 8) {
            return 2;
        } else if (i == 16) {
            return 4;
        }
        return 0;
    }

    /**
     * Picks the gauge animation from the energy ratio, except while a pulse (state 5) plays.
     */
    private static void updateHealthGauge() {
        if (progressSprite.state != 5) {
            int i = 0;
            // The divisor is maxHealth/4 in 8.8, so the quotient shifted right 8 is
            // health*4/maxHealth; minus 4 and clamped to -4..0, it selects animations 12..16 plus
            // gaugeAnimOffset. Example: maxHealth 100 and health 50 give 12800/25 = 512, shifted
            // 2, minus 4 is -2, so animation 14.
            i = (player.health << 8) / ((maxHealth << 8) / 1024);
            i >>= 8;
            i -= 4;
            if (i > 0) {
                i = 0;
            }
            if (i < -4) {
                i = -4;
            }

            progressSprite.setAnimation(12 - i + gaugeAnimOffset);
        }
    }

    /**
     * Starts a pulse only when none is running and at least 6 HUD frames have passed. It uses the
     * same ratio index on base 19 (19..23 plus gaugeAnimOffset), plays sound 30 on every third
     * frameTick, and resets the blink and left-bar timers so drawPlayOverlays flashes the bar and the
     * lost segment.
     */
    public static void pulseHealthGauge() {
        if (progressSprite.state != 5 && progressTicks >= 6) {
            if (frameTick % 3 == 0) {
                playSound(30);
            }
            int i = 0;
            progressSprite.state = 5;

            i = (player.health << 8) / ((maxHealth << 8) / 1024);
            i >>= 8;
            i -= 4;
            if (i > 0) {
                i = 0;
            }
            if (i < -4) {
                i = -4;
            }

            progressSprite.setAnimation(19 - i + gaugeAnimOffset);
            progressTicks = 0;

            blinkTicks = 0;
            barLeftTicks = 0;
        }
    }

    /*
     * Draws one frame of the play screen and its HUD onto the shared Graphics `graphics`. drawScene
     * eases the camera toward its target, snaps it to whole screen pixels, clamps it to the map and
     * refreshes on-screen positions. It then paints back objects, effects, actors by layer and
     * depth, and projectiles, followed by any cutscene or scanline overlay. The HUD helpers draw
     * boss health, timers and item counts, and create their panel objects on first use. Everything
     * is kept in static fields, so callers must set `graphics`, `camera`, `player` and the object
     * arrays before drawing.
     */

    // boss name and health bar
    private static void drawBossHealth() {
        switch (currentLevel) {
            case 1:
                {
                    // Health is read every frame, so the bar follows damage with no extra
                    // bookkeeping.
                    bossEnergy = firstBosses[0].attributes[14];
                    // blink after a hit
                    if (bossBarBlink > 0) {
                        // Starting from 1, counts 2, 4, 6 and 8 skip drawing and 8 resets the
                        // counter, so the bar flickers four times and then stays.
                        bossBarBlink++;
                        if (bossBarBlink % 2 == 0) {
                            if (bossBarBlink >= 7) {
                                bossBarBlink = 0;
                            }
                            return;
                        }
                    }
                    sprites[4].drawFrame(graphics, 201, 156, 5, 0, 0, 0);
                    sprites[4].drawFrame(graphics, 201, 156, 18, 0, 0, 0);
                    fontSprite.palette = 6;
                    // measureText leaves the width in Animation.textWidth, which centres the name
                    // in an 81 pixel span starting at x 156.
                    fontSprite.measureText(getText(2, 211));
                    fontSprite.drawText(graphics, getText(2, 211), 156 + (81 - Animation.textWidth >> 1), 29, Graphics.LEFT | Graphics.BOTTOM);
                    // The current clip is saved because the bar is cut off by a narrower clip and
                    // the rest of the frame needs the old one back.
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    // bar width in 8.8 fixed point, kept visible while the boss is alive
                    int barWidth;
                    // 20480 is 80 pixels in 8.8, and the divide happens before the multiply; with
                    // a maximum of 40 and health 10 that gives 512 * 10 = 5120, so 20 pixels,
                    // while health 1 gives 2 pixels, which is raised to 1792 (7 pixels).
                    if ((barWidth = 20480 / firstBosses[0].attributes[13] * bossEnergy) >> 8 < 10 && bossEnergy > 0) {
                        barWidth = 1792;
                    }
                    // The clip's left edge moves right as health drops; 20 pixels gives x 218, so
                    // less of the fill sprite shows.
                    graphics.setClip(240 - (barWidth >> 8) - 2, 0, 76, 320);
                    sprites[4].drawFrame(graphics, 144, 153, 17, 0, 0, 0);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 2:
            case 5:
            case 12:
                {
                    // Same layout as the first boss, but health and maximum come from attributes
                    // 24 and 32 of this boss group.
                    bossEnergy = secondBosses[0].attributes[24];
                    sprites[4].drawFrame(graphics, 201, 156, 5, 0, 0, 0);
                    sprites[4].drawFrame(graphics, 201, 156, 18, 0, 0, 0);
                    fontSprite.palette = 6;
                    fontSprite.measureText(getText(2, 213));
                    fontSprite.drawText(graphics, getText(2, 213), 156 + (81 - Animation.textWidth >> 1), 29, Graphics.LEFT | Graphics.BOTTOM);
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    int barWidth;
                    if ((barWidth = 20480 / secondBosses[0].attributes[32] * bossEnergy) >> 8 < 10 && bossEnergy > 0) {
                        barWidth = 1792;
                    }
                    graphics.setClip(240 - (barWidth >> 8) - 2, 0, 76, 320);
                    sprites[4].drawFrame(graphics, 144, 153, 17, 0, 0, 0);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 8:
            case 13:
                {
                    // Uses the same attribute slots as the secondary bosses, with its own name
                    // text.
                    bossEnergy = arenaBosses[0].attributes[24];
                    sprites[4].drawFrame(graphics, 201, 156, 5, 0, 0, 0);
                    sprites[4].drawFrame(graphics, 201, 156, 18, 0, 0, 0);
                    fontSprite.palette = 6;
                    fontSprite.measureText(getText(2, 212));
                    fontSprite.drawText(graphics, getText(2, 212), 156 + (81 - Animation.textWidth >> 1), 29, Graphics.LEFT | Graphics.BOTTOM);
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    int barWidth;
                    if ((barWidth = 20480 / arenaBosses[0].attributes[32] * bossEnergy) >> 8 < 10 && bossEnergy > 0) {
                        barWidth = 1792;
                    }
                    graphics.setClip(240 - (barWidth >> 8) - 2, 0, 76, 320);
                    sprites[4].drawFrame(graphics, 144, 153, 17, 0, 0, 0);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
            default:
                break;
        }
    }

    // level number and remaining time
    private static void drawLevelHud() {
        // Created once and then reused on every later call.
        if (levelHudPanel == null) {
            int[] noParams = new int[0];
            levelHudPanel = new Actor(95, 4, 120, 0, noParams);
            levelHudPanel.state = 1;
            levelHudPanel.setAnimation(51);
        }
        if (levelHudPanel != null) {
            levelHudPanel.drawAt(graphics, true);
        }
        panelAnimation = sprites[20];
        panelAnimation.drawFrame(graphics, 24, 235, 5, 0, 0, 0);
        bannerSprite.palette = 5;
        bannerSprite.drawText(graphics, new StringBuffer().append("").append(stageLabels[0].attributes[2]).append("-3").toString(), 199, 23, Graphics.LEFT | Graphics.BOTTOM);
        int secondsLeft;
        // With a limit of 150 and elapsedTicks 360, 30 seconds have passed, so 120 are left and the
        // text reads 2:00.
        int seconds = (secondsLeft = levelCountdowns[currentLevel] - elapsedTicks / 12) % 60;
        int minutes = secondsLeft / 60;
        String secondsText;
        if (seconds < 10) {
            secondsText = new StringBuffer().append("0").append(seconds).toString();
        } else {
            secondsText = new StringBuffer().append(seconds).append("").toString();
        }
        // Non-positive time shows 0:00 rather than a negative count.
        if (secondsLeft <= 0) {
            secondsText = "00";
            minutes = 0;
        }
        // Nothing is drawn for stage 3 or once the time has gone negative; exactly zero still
        // shows 0:00.
        if (currentDifficulty != 3 && secondsLeft >= 0) {
            drawTimer(new StringBuffer().append(minutes).append(":").append(secondsText).toString());
        }
    }

    private static void drawBonusTimer() {
        int secondsLeft = levelTimeLimits[currentLevel] - elapsedTicks / 12;
        // Once bossStartTick is set, the countdown switches to bossTimeLimits measured from that
        // frame instead of from frame zero.
        if (bossStartTick > 0) {
            secondsLeft = bossTimeLimits[currentLevel] - (elapsedTicks - bossStartTick) / 12;
        }
        int seconds = secondsLeft % 60;
        int minutes = secondsLeft / 60;
        String secondsText;
        if (seconds < 10) {
            secondsText = new StringBuffer().append("0").append(seconds).toString();
        } else {
            secondsText = new StringBuffer().append(seconds).append("").toString();
        }
        if (secondsLeft <= 0) {
            secondsText = "00";
            minutes = 0;
        }
        drawTimer(new StringBuffer().append(minutes).append(":").append(secondsText).toString());
    }

    private static void drawElapsedTime() {
        int elapsed;
        // Counts up instead of down, using the same 12 frames per second and m:ss format.
        int seconds = (elapsed = elapsedTicks / 12) % 60;
        int minutes = elapsed / 60;
        String secondsText;
        if (seconds < 10) {
            secondsText = new StringBuffer().append("0").append(seconds).toString();
        } else {
            secondsText = new StringBuffer().append(seconds).append("").toString();
        }
        if (elapsed <= 0) {
            secondsText = "00";
            minutes = 0;
        }
        drawTimer(new StringBuffer().append(minutes).append(":").append(secondsText).toString());
    }

    private static void drawTimer(String text) {
        // The panel is built only when marginTop or marginRight is zero; otherwise only the text
        // is drawn.
        if (timerPanel == null && (marginTop == 0 || marginRight == 0)) {
            int[] noParams = new int[0];
            timerPanel = new Actor(95, 4, 120, 0, noParams);
            timerPanel.state = 1;
            timerPanel.setAnimation(59);
        }
        if (timerPanel != null) {
            timerPanel.drawAt(graphics, true);
        }
        bannerSprite.palette = 5;
        bannerSprite.drawText(graphics, text, 35, 23, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private static void drawItemCounter() {
        // Panel and icon are created together on first use, and their position and icon action
        // depend on autoScrollLevel at that moment.
        if (itemCounterIcon == null) {
            int[] noParams = new int[0];
            if (!autoScrollLevel) {
                itemCounterIcon = new Actor(95, 9, 92, 298, noParams);
            } else {
                itemCounterIcon = new Actor(95, 9, 65, 298, noParams);
            }
            itemCounterIcon.state = 1;
            itemCounterIcon.setAnimation(7);
            itemCounterPanel = new Actor(95, 4, 2, 315, noParams);
            itemCounterPanel.state = 1;
            if (!autoScrollLevel) {
                itemCounterPanel.setAnimation(72);
            } else {
                itemCounterPanel.setAnimation(73);
            }
        }
        if (itemCounterPanel != null) {
            itemCounterPanel.drawAt(graphics, true);
        }
        if (itemCounterIcon != null) {
            itemCounterIcon.drawAt(graphics, true);
        }
        bannerSprite.palette = 5;
        fontSprite.palette = 1;
        if (!autoScrollLevel) {
            fontSprite.drawText(graphics, "X", 65, 292, Graphics.RIGHT | Graphics.VCENTER);
            // Shows how many items are still left to collect.
            bannerSprite.drawText(graphics, new StringBuffer().append("").append(totalItems - collectedItems).toString(), 65, 292, Graphics.LEFT | Graphics.VCENTER);
            fontSprite.drawText(graphics, "X", 110, 292, Graphics.RIGHT | Graphics.VCENTER);
            // The quota table holds four entries per level, picked by stage, plus any extra items
            // granted.
            bannerSprite.drawText(graphics, new StringBuffer().append("").append(levelItemCounts[currentLevel * 4 + currentDifficulty] + extraItems).toString(), 110, 292, Graphics.LEFT | Graphics.VCENTER);
            return;
        }
        fontSprite.drawText(graphics, "X", 84, 292, Graphics.RIGHT | Graphics.VCENTER);
        bannerSprite.drawText(graphics, new StringBuffer().append("").append(levelItemCounts[currentLevel * 4 + currentDifficulty] + extraItems).toString(), 84, 292, Graphics.LEFT | Graphics.VCENTER);
    }

    private static void drawTile(Graphics graphics, int index, int x, int y, byte[] layer, int maxIndex) {
        if (index >= 0 && index <= maxIndex) {
            short tile;
            // The layer array is compared by reference, so only mapCells itself reads tileIds and
            // every other array reads altTileIds.
            if (layer == mapCells) {
                // Layer bytes are masked to 0..255 so that values above 127 still index the tile
                // map instead of going negative.
                tile = tileIds[mapCells[index] & 0xff];
            } else {
                tile = altTileIds[altMapCells[index] & 0xff];
            }
            // Negative map entries mark empty cells and are skipped.
            if (tile >= 0 && tile != 65535) {
                if (layer == mapCells) {
                    tilesetSprite.drawFrame(graphics, tile, x, y, 0, 0, 0);
                    return;
                }
                if (layer == altMapCells) {
                    secondTilesetSprite.drawFrame(graphics, tile, x, y, 0, 0, 0);
                }
            }
        }
    }

    private static void drawLayerTile(Graphics graphics, int index, int x, int y, byte[] layer, int size, short[] tileMap, Animation tiles) {
        // Checks the index against this layer's own size, since each layer can have a different
        // width and length.
        if (index >= 0 && index < size) {
            short tile;
            if ((tile = tileMap[layer[index] & 0xff]) >= 0 && tile != 65535) {
                tiles.drawFrame(graphics, tile, x, y, 0, 0, 0);
            }
        }
    }

    // draws the five tile layers with 22 pixel tiles
    private static void drawLayers(Graphics graphics, int originX, int originY, int scrollX, int scrollY) {
        // The remainder moves the grid left by the partial tile; scrollX 50 gives firstCol 2 and
        // starts drawing 6 pixels left of originX.
        int startX = originX - scrollX % 22;
        int startY = originY - scrollY % 22;
        int firstCol = scrollX / 22;
        int firstRow = scrollY / 22;
        // With scrollX 0 this is 175 / 16 = 10, so columns 0 to 10 are drawn.
        int lastCol = (scrollX + 176 - 1) / 16 - firstCol;
        int lastRow = (scrollY + 232 - 1) / 16 - firstRow;
        for (int layer = 0; layer < 5; layer++) {
            for (int row = 0; row <= lastRow; row++) {
                // Layers are stored row by row, so each row starts bgLayerWidths[layer] cells
                // after the one before.
                int index = firstCol + (firstRow + row) * bgLayerWidths[layer];
                int y = startY + row * 22;
                for (int col = 0; col <= lastCol; col++) {
                    drawLayerTile(graphics, index, startX + col * 22, y, bgLayerCells[layer], bgLayerSizes[layer], bgLayerTileIds[layer], bandTilesets[layer]);
                    index++;
                }
            }
        }
    }

    private static void updateViewport() {
        int top = 0;
        int height = 320;
        // letterbox during cutscenes
        if (cutsceneRunning && cutsceneStep == 0) {
            top = 52;
            height = 216;
        }
        // A shown message pushes the top down to 56 and shortens the height to match: 320 becomes
        // 264, and the letterboxed 216 becomes 212.
        if (hudMessageId != -1 && top < 56) {
            height = height + top - 56;
            top = 56;
        }
        // The view runs from x -2 and is 242 wide, so it covers the 240 pixel screen plus a
        // two-pixel margin.
        viewLeft = -2;
        viewTop = top;
        viewWidth = 242;
        viewHeight = height;
        // The black bars that drawPlayOverlays slides in (curtainStep steps of 8 pixels) trim the view.
        if (curtainStep > 0) {
            if (viewTop < 0 + curtainStep * 8) {
                viewTop = 0 + curtainStep * 8;
            }
            if (viewTop + viewHeight > 320 - curtainStep * 8) {
                viewHeight = 320 - curtainStep * 8 - viewTop;
            }
        }
    }

    private static void drawWorld() {
        drawScene(graphics);
    }

    private static void drawScene(Graphics graphics) {
        // The camera may move from 0 down to minus the map size less the 176 by 232 view, in 8.8;
        // 40 columns give -(464 << 8) = -118784.
        int minCameraX = -(mapWidth * 16 - 176 << 8);
        int minCameraY = -(mapHeight * 16 - 232 << 8);
        if (!autoScrollLevel) {
            if (cutsceneRunning) {
                camera.posX = sceneCameraX;
                camera.posY = sceneCameraY;
            } else if (cameraPanning) {
                computeCameraTarget();
                // Each frame halves the remaining distance to the target.
                camera.posX = camera.posX + cameraTargetX >> 1;
                camera.posY = camera.posY + cameraTargetY >> 1;
                // Within 5 pixels the camera jumps to the target on that axis, so panning ends
                // instead of halving forever.
                if (camera.posX >> 8 >= (cameraTargetX >> 8) - 5 && camera.posX >> 8 <= (cameraTargetX >> 8) + 5) {
                    camera.posX = cameraTargetX;
                }
                if (camera.posY >> 8 >= (cameraTargetY >> 8) - 5 && camera.posY >> 8 <= (cameraTargetY >> 8) + 5) {
                    camera.posY = cameraTargetY;
                }
                // Panning ends only once both axes match at whole-pixel level.
                if (camera.posX >> 8 == cameraTargetX >> 8 && camera.posY >> 8 == cameraTargetY >> 8) {
                    cameraPanning = false;
                }
            } else {
                // The target is clamped only on this path; pans and cutscenes use their own
                // positions unchanged.
                if (cameraTargetX > 0) {
                    cameraTargetX = 0;
                }
                if (cameraTargetX < minCameraX) {
                    cameraTargetX = minCameraX;
                }
                if (cameraTargetY > 0) {
                    cameraTargetY = 0;
                }
                if (cameraTargetY < minCameraY) {
                    cameraTargetY = minCameraY;
                }
                // ease the camera towards its target, speed depends on the hero's action
                if (currentLevel != 8 && currentLevel != 13 || panelHeight != 1) {
                    if (cameraLookRight != 1 && cameraLookLeft != 1 && cameraCentred != 1) {
                        if (player.state == 6) {
                            // Moves a sixth of the way each frame: from 0 toward -600 the camera
                            // reaches -100.
                            camera.posX = (5 * camera.posX + cameraTargetX) / 6;
                            camera.posY = (5 * camera.posY + cameraTargetY) / 6;
                        } else if (player.action != 32 && player.action != 33 && player.action != 34 && player.action != 27 && player.action != 35 && player.action != 36
                                && player.action != 37 && player.action != 143 && player.action != 145 && player.action != 146 && player.action != 0 && player.action != 142
                                && player.action != 16 && player.action != 17 && player.action != 18 && player.action != 127 && player.action != 128 && player.action != 129
                                && player.action != 118 && player.action != 2 && player.action != 140) {
                            camera.posX = (3 * camera.posX + cameraTargetX) / 4;
                            camera.posY = (3 * camera.posY + cameraTargetY) / 4;
                        } else if (player.action != 0 && player.action != 118 && player.action != 2 && player.action != 140 && player.action != 142) {
                            // Once action 18 or 129 has finished animating, the camera stops
                            // following for that frame.
                            if (player.action != 18 && player.action != 129 || !player.isAnimationFinished()) {
                                if (player.action != 16 && player.action != 17 && player.action != 18 && player.action != 127 && player.action != 128 && player.action != 129) {
                                    // Shifting rounds toward minus infinity whereas the divide
                                    // above rounds toward zero, which changes negative camera
                                    // values by one unit.
                                    camera.posX = 3 * camera.posX + cameraTargetX >> 2;
                                    camera.posY = 3 * camera.posY + cameraTargetY >> 2;
                                } else if (player.action == 16 || player.action == 17 || player.action == 18 || player.action == 127 || player.action == 128 || player.action == 129) {
                                    // These actions follow horizontally only, so vertical height
                                    // changes do not move the view.
                                    camera.posX = 3 * camera.posX + cameraTargetX >> 2;
                                }
                            }
                        } else if (trackedActor != null) {
                            camera.posX = camera.posX + cameraTargetX >> 1;
                            camera.posY = camera.posY + cameraTargetY >> 1;
                        }
                    } else if (currentLevel == 2 && trackedActor != null && cameraTargetY > -87040) {
                        camera.posX = (5 * camera.posX + cameraTargetX) / 6;
                        camera.posY = (5 * camera.posY + cameraTargetY) / 6;
                    } else if (currentLevel == 2 && cameraTargetY <= -87040) {
                        camera.posX = (5 * camera.posX + cameraTargetX) / 6;
                        camera.posY = (5 * camera.posY + cameraTargetY) / 6;
                    } else if (currentLevel != 2) {
                        camera.posX = (5 * camera.posX + cameraTargetX) / 6;
                        camera.posY = (5 * camera.posY + cameraTargetY) / 6;
                    }
                } else {
                    camera.posX = (8 * camera.posX + cameraTargetX) / 9;
                    camera.posY = (8 * camera.posY + cameraTargetY) / 9;
                }
                // Adds a further quarter step on top of the easing already applied this frame.
                if (player.attributes[41] == 1) {
                    camera.posX = 3 * camera.posX + cameraTargetX >> 2;
                    camera.posY = 3 * camera.posY + cameraTargetY >> 2;
                }
                if (horizontalShake > 0) {
                    if (player.action == 0 || player.action == 118 || player.action == 2 || player.action == 140 || player.action == 142) {
                        if (panelHeight != 1) {
                            camera.posX = camera.posX + cameraTargetX >> 1;
                            camera.posY = camera.posY + cameraTargetY >> 1;
                        } else {
                            camera.posX = (9 * camera.posX + cameraTargetX) / 10;
                            camera.posY = (9 * camera.posY + cameraTargetY) / 10;
                        }
                    }
                    // Starting from horizontalShake 8, the offsets are +4, -3, +2 and -1 pixels,
                    // and the shake stops at 0.
                    camera.posX += horizontalShake % 4 == 0 ? horizontalShake << 7 : -(horizontalShake << 7);
                    horizontalShake -= 2;
                }
                // Vertical shake runs only when cameraOffsetX is 0.
                if (cameraOffsetX == 0 && verticalShake > 0) {
                    camera.posY += verticalShake % 4 == 0 ? verticalShake << 7 : -(verticalShake << 7);
                    verticalShake -= 2;
                }
            }
        }
        // snap the camera to whole pixels of the scaled tile grid
        camera.posX = camera.posX * 22 >> 4;
        camera.posX &= ~0xff;
        camera.posX = (camera.posX << 4) / 22;
        camera.posY = camera.posY * 22 >> 4;
        camera.posY &= ~0xff;
        camera.posY = (camera.posY << 4) / 22;
        // The second pass returns the same value; -1117 again becomes -1536 and -1117.
        camera.posX = camera.posX * 22 >> 4;
        camera.posX &= ~0xff;
        camera.posX = (camera.posX << 4) / 22;
        camera.posY = camera.posY * 22 >> 4;
        camera.posY &= ~0xff;
        camera.posY = (camera.posY << 4) / 22;
        int scaledMinX;
        int snappedMinX;
        // The minimum is snapped the same way so the clamp lands on the same pixel grid as the
        // camera.
        int minX = ((snappedMinX = (scaledMinX = minCameraX * 22 >> 4) & ~0xff) << 4) / 22;
        int scaledMinY;
        int snappedMinY;
        int minY = ((snappedMinY = (scaledMinY = minCameraY * 22 >> 4) & ~0xff) << 4) / 22;
        if (camera.posX > 0) {
            camera.posX = 0;
        }
        if (camera.posX < minX) {
            camera.posX = minX;
        }
        if (camera.posY > 0) {
            camera.posY = 0;
        }
        if (camera.posY < minY) {
            camera.posY = minY;
        }
        updateViewport();
        // The view rectangle in world 8.8 units: 45056 and 59392 are 176 and 232 pixels.
        camera.bounds[0] = -camera.posX;
        camera.bounds[1] = -camera.posY;
        camera.bounds[2] = -camera.posX + 45056;
        camera.bounds[3] = -camera.posY + 59392;
        // A box of 176 pixels to each side of the hero and 116 above and below, in 8.8 units.
        camera.attributes[0] = player.posX - 45056;
        camera.attributes[1] = player.posY - 29696;
        camera.attributes[2] = player.posX + 45056;
        camera.attributes[3] = player.posY + 29696;
        // lastViewX and lastViewY hold positive pixel values while the camera is negated, hence
        // the minus signs.
        viewMoved = camera.posX >> 8 != -lastViewX || camera.posY >> 8 != -lastViewY;
        if (viewMoved) {
            // Back objects and effects are moved only when the view moves, whereas actors are
            // updated every frame because they move themselves.
            for (int index = 0; index < firstLayerCount; index++) {
                Actor obj;
                if (index <= actorsFirstLayer.length) {
                    obj = actorsFirstLayer[index];
                } else {
                    obj = null;
                }
                if (obj != null) {
                    obj.updateScreenPosition();
                }
            }
        }
        if (viewMoved) {
            for (int index = 0; index < 48; index++) {
                Actor obj;
                if (index <= ringActors.length) {
                    obj = ringActors[index];
                } else {
                    obj = null;
                }
                if (obj != null) {
                    obj.updateScreenPosition();
                }
            }
        }
        for (int index = 0; index < levelActorCount; index++) {
            Actor obj;
            if (index <= levelActors.length) {
                obj = levelActors[index];
            } else {
                obj = null;
            }
            if (obj != null) {
                obj.updateScreenPosition();
            }
        }
        // cameraOffsetY lowers the drawn view without changing the camera that the clamps act on.
        repaintMovedRegion(-(camera.posX >> 8), -(camera.posY >> 8) - (cameraOffsetY >> 8));
        drawBackground();
        graphics.setClip(viewLeft, viewTop, viewWidth, viewHeight);
        // white screen flash
        if (whiteFlashFrames > 0) {
            whiteFlashFrames--;
            graphics.setColor(16777215);
            graphics.fillRect(viewLeft, viewTop, viewWidth, viewHeight);
            return;
        }
        for (int index = 0; index < firstLayerCount; index++) {
            Actor obj;
            if ((obj = actorsFirstLayer[index]).isVisible(4)) {
                obj.paint(graphics);
            }
        }
        for (int index = 0; index < 48; index++) {
            Actor obj;
            // Flag 0x80000000 forces painting even off screen, and during a cutscene effects
            // appear only if scriptInPlay is set.
            if ((obj = ringActors[index]) != null && ((obj.flags & 0x80000000) != 0 || obj.isVisible(4)) && (!cutsceneRunning || scriptInPlay)) {
                obj.paint(graphics);
            }
        }
        // Layer 1 is painted before layer 2, and within each layer actors without a depth come
        // before depths 0, 1 and 2.
        for (int layer = 1; layer <= 2; layer++) {
            for (int index = 0; index < levelActorCount; index++) {
                Actor obj;
                // In highlight mode the highlighted types are left out here because drawScanlines
                // paints them above the overlay.
                if ((obj = levelActors[index]).layer == layer && ((obj.flags & 0x80000000) != 0 || obj.isVisible(1))
                        && (!Actor.highlightMode || obj.typeId != 18954 && obj.typeId != 19211 && obj.typeId != 7 && obj.typeId != 8 && obj.typeId != 19224)
                        && obj.typeId != 86 && obj.depth == -1) {
                    obj.paint(graphics);
                }
            }
            for (int depth = 0; depth <= 2; depth++) {
                for (int index = 0; index < levelActorCount; index++) {
                    if (levelActors[index].depth == depth && levelActors[index].layer == layer && ((levelActors[index].flags & 0x80000000) != 0 || levelActors[index].isVisible(1))) {
                        levelActors[index].paint(graphics);
                    }
                }
            }
        }
        for (int index = 0; index < slotCount84; index++) {
            Actor obj;
            if ((obj = objectBank10b[index]) != null) {
                // A slot flagged FLAG_REMOVED is cleared but still painted this frame through the
                // local reference.
                if ((obj.flags & Actor.FLAG_REMOVED) != 0) {
                    objectBank10b[index] = null;
                }
                if ((obj.flags & 0x80000000) != 0 || obj.isVisible(4)) {
                    obj.paint(graphics);
                }
            }
        }
        if (cutsceneRunning) {
            drawCutsceneActors();
        }
        if (scanlineTimer != 0) {
            drawScanlines();
        }
    }

    // horizontal line overlay, denser as the timer goes on
    private static void drawScanlines() {
        // camera.posY is never above 0, so this start is zero or negative and the first line may
        // lie above the screen, which keeps the pattern fixed to the scrolling view.
        int lineY = (camera.posY >> 8) % 8;
        // The clip is reset to the full screen because drawScene left it at the letterboxed view.
        graphics.setClip(-2, 0, 242, 320);
        // Spacing goes from 8 pixels to 4 and then 2 as abs(scanlineTimer) rises from 1 toward 4,
        // and values above 4 use 2 pixels in a further colour.
        if (abs(scanlineTimer) == 1) {
            for (; lineY < 320; lineY += 8) {
                graphics.setColor(9252911);
                graphics.drawLine(-2, lineY, 240, lineY);
            }
        } else if (abs(scanlineTimer) == 2) {
            for (; lineY < 320; lineY += 4) {
                graphics.setColor(7675227);
                graphics.drawLine(-2, lineY, 240, lineY);
            }
        } else if (abs(scanlineTimer) == 3) {
            for (; lineY < 320; lineY += 2) {
                graphics.setColor(7675227);
                graphics.drawLine(-2, lineY, 240, lineY);
            }
        } else if (abs(scanlineTimer) == 4) {
            for (; lineY < 320; lineY += 2) {
                graphics.setColor(9448516);
                graphics.drawLine(-2, lineY, 240, lineY);
            }
        } else if (scanlineTimer > 4) {
            for (; lineY < 320; lineY += 2) {
                graphics.setColor(13717251);
                graphics.drawLine(-2, lineY, 240, lineY);
            }
        }
        // highlighted actors are drawn above the overlay
        if (Actor.highlightMode) {
            for (int layer = 1; layer <= 2; layer++) {
                for (int index = 0; index < levelActorCount; index++) {
                    Actor obj;
                    if ((obj = levelActors[index]).layer == layer && ((obj.flags & 0x80000000) != 0 || obj.isVisible(4)) && (obj.typeId == 18954
                            || obj.typeId == 19211 || obj.typeId == 19224 || obj.typeId == 1042 || obj.typeId == 1043 || obj.typeId == 7 || obj.typeId == 8)) {
                        obj.paint(graphics);
                    }
                }
            }
        }
        // Counting from a negative value reaches zero, which ends the overlay and resets
        // pendingEvent so drawScene stops calling this.
        scanlineTimer++;
        if (scanlineTimer == 0) {
            pendingEvent = -1;
        }
    }

    /*
     * Holds the game's shared state in static fields and works on it in two ways: it saves and loads
     * progress through one MIDP record store record, and it files each new actor into a layer list and
     * into typed lists. syncRecordStore(true) packs flags, counters, 14-entry per-level arrays and
     * whole byte arrays into a 2107-byte buffer in a fixed order, and syncRecordStore(false) reads
     * them back in the same order, so both halves must always change together. registerActor and
     * markForRemoval share an id scheme: while spawningLevel is set, each actor gets an id in
     * spawnId, markForRemoval records removed ids in removedIds, and registerActor refuses an
     * actor whose id is found in the maps. Every list is a plain array with a separate static counter,
     * and all arrays must be allocated before these methods run.
     */

    // Writes the progress record when save is true, otherwise reads it back.
    private static void syncRecordStore(boolean save) {
        // Start as null so the close step below runs only for what was opened.
        RecordStore store = null;
        RecordEnumeration records = null;

        try {
            // Passing true creates the store when it is missing, so a first load finds no record
            // and leaves every field unchanged.
            store = RecordStore.openRecordStore(gameTag, true);
            // The enumeration has no filter or order. Only its first record is ever read or
            // overwritten, so the game keeps a single progress record.
            records = store.enumerateRecords(null, null, false);
            byte[] data;
            int index;
            int offset;
            int currentRecordId;
            if (save) {
                // Fixed size. The fixed fields take 497 bytes (12 header, 406 for the animation
                // arrays, 70 for the five level arrays, 9 for the trailing ints and step). That
                // leaves 1610 bytes for levelItemCounts, unlockFlags, collectedItemMarks and
                // levelClearFlags together; past that the write throws and the catch below skips
                // saving.
                data = new byte[2107];
                index = 0;
                offset = 1;
                // Byte 0 is written directly, which is why offset starts at 1.
                data[0] = (byte) (soundOn ? 1 : 0);
                data[offset++] = (byte) (hintsOn ? 1 : 0);
                data[offset++] = (byte) (effectsOn ? 1 : 0);
                data[offset++] = (byte) (moreGamesNew ? 1 : 0);
                // The cast keeps only 16 bits. For example, a counter of 70000 is saved as 4464,
                // and loading reads back 4464.
                offset = writeInt(data, offset, (short) Actor.globalCounter);
                // The cast keeps the low 8 bits. For example, 300 is stored as 44.
                data[offset++] = (byte) unlockedLevels;
                data[offset++] = (byte) currentLevel;
                data[offset++] = (byte) aimDy;
                data[offset++] = (byte) currentDifficulty;

                // The order of these blocks is the record layout, and the load branch reads them
                // in exactly this sequence.
                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, bestKillPercents[index]);
                }

                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, enemyY[index]);
                }

                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, enemyState[index]);
                }

                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, bestRetries[index]);
                }

                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, bestDifficulties[index]);
                }

                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, bestScores[index]);
                }

                // Unlike its neighbours, bestRatings takes one byte per entry.
                for (index = 0; index < 14; ++index) {
                    data[offset++] = bestRatings[index];
                }

                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, bestTimes[index]);
                }

                for (index = 0; index < 14; ++index) {
                    data[offset++] = levelScores[index];
                }

                for (index = 0; index < 14; ++index) {
                    data[offset++] = levelTimes[index];
                }

                for (index = 0; index < 14; ++index) {
                    data[offset++] = levelKills[index];
                }

                for (index = 0; index < 14; ++index) {
                    data[offset++] = levelShots[index];
                }

                for (index = 0; index < 14; ++index) {
                    data[offset++] = levelHits[index];
                }

                // The arrays from here on are variable-length, so their placement depends on the
                // lengths at save time.
                for (index = 0; index < levelItemCounts.length; ++index) {
                    data[offset++] = levelItemCounts[index];
                }

                for (index = 0; index < unlockFlags.length; ++index) {
                    data[offset++] = unlockFlags[index];
                }

                // These two ints take 4 bytes each, matching the offset += 4 steps in the load
                // branch.
                offset = writeInt(data, offset, pointsSpent);
                offset = writeInt(data, offset, itemsConverted);
                data[offset++] = extrasUnlocked;

                for (index = 0; index < collectedItemMarks.length; ++index) {
                    // This rewrites the live array before copying, so a value of 2 does not
                    // persist even in memory after a save.
                    if (collectedItemMarks[index] == 2) {
                        collectedItemMarks[index] = 1;
                    }
                    data[offset++] = collectedItemMarks[index];
                }

                for (index = 0; index < levelClearFlags.length; ++index) {
                    data[offset++] = levelClearFlags[index];
                }

                // Overwrites the existing first record when one exists and otherwise adds one, so
                // repeated saves never pile up records.
                if (records.hasNextElement()) {
                    currentRecordId = records.nextRecordId();
                    store.setRecord(currentRecordId, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (records.hasNextElement()) {
                currentRecordId = records.nextRecordId();
                data = store.getRecord(currentRecordId);
                offset = 0;
                // Takes the current offset as the read position and then advances it, reading
                // bytes 0 to 3 in turn.
                index = offset++;
                soundOn = data[index] != 0;
                index = offset++;
                hintsOn = data[index] != 0;
                index = offset++;
                effectsOn = data[index] != 0;
                index = offset++;
                moreGamesNew = data[index] != 0;
                // Each readInt is followed by offset += 4. The layout stays aligned only while
                // writeInt advances by 4 as well.
                Actor.globalCounter = readInt(data, offset);
                offset += 4;

                // Masking turns the signed byte back into 0..255, so a stored -1 reads as 255.
                unlockedLevels = data[offset++] & 255;
                currentLevel = data[offset++] & 255;
                aimDy = data[offset++] & 255;
                currentDifficulty = data[offset++] & 255;
                // Clamps to the last of the 14 level slots. For example, a saved 20 becomes 13,
                // which keeps the levelTilesets lookup in range.
                if (currentLevel >= 14) {
                    currentLevel = 13;
                }

                // Done before the arrays are read, so a record that proves too short still leaves
                // currentTileset consistent with currentLevel.
                currentTileset = levelTilesets[currentLevel];

                for (index = 0; index < 14; ++index) {
                    bestKillPercents[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    enemyY[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    enemyState[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    bestRetries[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    bestDifficulties[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    bestScores[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    bestRatings[index] = data[offset++];
                }

                for (index = 0; index < 14; ++index) {
                    bestTimes[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    levelScores[index] = data[offset++];
                }

                for (index = 0; index < 14; ++index) {
                    levelTimes[index] = data[offset++];
                }

                for (index = 0; index < 14; ++index) {
                    levelKills[index] = data[offset++];
                }

                for (index = 0; index < 14; ++index) {
                    levelShots[index] = data[offset++];
                }

                for (index = 0; index < 14; ++index) {
                    levelHits[index] = data[offset++];
                }

                // Reads as many bytes as the current arrays hold. If the record is shorter, the
                // read throws midway and leaves earlier fields already replaced.
                for (index = 0; index < levelItemCounts.length; ++index) {
                    levelItemCounts[index] = data[offset++];
                }

                for (index = 0; index < unlockFlags.length; ++index) {
                    unlockFlags[index] = data[offset++];
                }

                pointsSpent = readInt(data, offset);
                offset += 4;
                itemsConverted = readInt(data, offset);
                offset += 4;
                // extrasUnlocked is a single byte, stored without masking.
                extrasUnlocked = data[offset++];

                for (index = 0; index < collectedItemMarks.length; ++index) {
                    collectedItemMarks[index] = data[offset++];
                }

                for (index = 0; index < levelClearFlags.length; ++index) {
                    levelClearFlags[index] = data[offset++];
                }
            }
        } catch (Exception e) {
        }

        // Kept in its own try so the enumeration is destroyed and the store closed even after a
        // failed read or write, and a failure to close is ignored.
        try {
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // Requests a collection after the buffer and record data become garbage.
        System.gc();
    }

    // Adds the actor to its layer list and, by type, to the matching type list.
    public static void registerActor(Actor actor) {
        // While a level is spawned, every actor gets the next id from nextSpawnId. The id is
        // consumed even when the actor is then refused.
        if (spawningLevel) {
            actor.spawnId = nextSpawnId++;

            // Scans only the first backupRemovedCount entries of both maps. Ids appended by
            // markForRemoval past that count are not checked.
            for (int loopCount = 0; loopCount < backupRemovedCount; ++loopCount) {
                if (actor.spawnId == backupRemovedIds[loopCount] || actor.spawnId == removedIds[loopCount]) {
                    // A matching id means the actor is not placed in any list at all.
                    return;
                }
            }
        } else {
            // -1 means the actor has no id, so markForRemoval will not record it.
            actor.spawnId = -1;
        }

        // listKind alone picks the layer: -1 goes to the first layer, 0 to the ring, and anything
        // else to levelActors.
        if (actor.listKind == -1) {
            // Past 48, first-layer actors are silently dropped.
            if (firstLayerCount < 48) {
                actorsFirstLayer[firstLayerCount] = actor;
                firstLayerCount++;
            }
        } else if (actor.listKind == 0) {
            // The modulo makes this a ring. With ringCount at 49, the actor lands in slot 1 and
            // replaces the one stored there.
            ringActors[ringCount % 48] = actor;
            ringCount++;
        } else if (levelActorCount < 500) {
            levelActors[levelActorCount] = actor;
            levelActorCount++;
            // For example, typeId 260 (0x104) has the bit and is added, while 1044 (0x414) does
            // not have it.
            if ((actor.typeId & 0x100) != 0) {
                hostiles[hostileCount] = actor;
                hostileCount++;
            }

            if (spawningLevel) {
                // These are independent tests on distinct values, so in this branch an actor
                // enters at most one typed bank. The banks here grow without wrapping.
                if (actor.typeId == 1044) {
                    objectBank16b[slotCount07] = actor;
                    slotCount07++;
                }
                if (actor.typeId == 1045) {
                    objectBank7c[slotCount09] = actor;
                    slotCount09++;
                }
                if (actor.typeId == 1092) {
                    objectBank8b[slotCount20] = actor;
                    slotCount20++;
                }
                if (actor.typeId == 1046) {
                    objectBank6[slotCount10] = actor;
                    slotCount10++;
                }
                if (actor.typeId == 1084) {
                    objectBank5[slotCount11] = actor;
                    slotCount11++;
                }
                if (actor.typeId == 25) {
                    objectBank7b[slotCount08] = actor;
                    slotCount08++;
                }
                if (actor.typeId == 1050) {
                    objectBank8[slotCount05] = actor;
                    slotCount05++;
                }
                if (actor.typeId == 54) {
                    objectBank7[slotCount06] = actor;
                    slotCount06++;
                }
                if (actor.typeId == 57) {
                    objectBank5b[slotCount13] = actor;
                    slotCount13++;
                }
                if (actor.typeId == 58) {
                    objectBank5c[slotCount14] = actor;
                    slotCount14++;
                }
                if (actor.typeId == 59) {
                    objectBank5d[slotCount15] = actor;
                    slotCount15++;
                }
                if (actor.typeId == 67) {
                    objectBank5f[slotCount19] = actor;
                    slotCount19++;
                }
                if (actor.typeId == 65) {
                    objectBank75[slotCount18] = actor;
                    slotCount18++;
                }
                if (actor.typeId == 1093) {
                    objectBank4[slotCount21] = actor;
                    slotCount21++;
                }
                if (actor.typeId == 70) {
                    objectBank4b[slotCount22] = actor;
                    slotCount22++;
                }
                if (actor.typeId == 90) {
                    objectBank8d[slotCount44] = actor;
                    slotCount44++;
                }
                if (actor.typeId == 111) {
                    objectBank8e[slotCount45] = actor;
                    slotCount45++;
                }
                if (actor.typeId == 1095) {
                    objectBank4c[slotCount23] = actor;
                    slotCount23++;
                }
                if (actor.typeId == 73) {
                    objectBank32[slotCount25] = actor;
                    slotCount25++;
                }
                if (actor.typeId == 74) {
                    objectBank3b[slotCount26] = actor;
                    slotCount26++;
                }
                if (actor.typeId == 75) {
                    objectBank3c[slotCount27] = actor;
                    slotCount27++;
                }
                if (actor.typeId == 76) {
                    objectBank3d[slotCount28] = actor;
                    slotCount28++;
                }
                if (actor.typeId == 77) {
                    objectBank32b[slotCount29] = actor;
                    slotCount29++;
                }
                if (actor.typeId == 127) {
                    objectBank200[slotCount30] = actor;
                    slotCount30++;
                }
                if (actor.typeId == 78) {
                    objectBank3e[slotCount31] = actor;
                    slotCount31++;
                }
                if (actor.typeId == 79) {
                    objectBank160[slotCount33] = actor;
                    slotCount33++;
                }
                if (actor.typeId == 88) {
                    objectBank100[slotCount34] = actor;
                    slotCount34++;
                }
                if (actor.typeId == 109) {
                    objectBank16h[slotCount64] = actor;
                    slotCount64++;
                }
                if (actor.typeId == 119) {
                    objectBank32g[slotCount72] = actor;
                    slotCount72++;
                }
                if (actor.typeId == 122) {
                    objectBank16m[slotCount74] = actor;
                    slotCount74++;
                }
                if (actor.typeId == 123) {
                    objectBank16n[slotCount75] = actor;
                    slotCount75++;
                }
                if (actor.typeId == 124) {
                    objectBank16o[slotCount76] = actor;
                    slotCount76++;
                }
                if (actor.typeId == 125) {
                    objectBank16p[slotCount77] = actor;
                    slotCount77++;
                }
                if (actor.typeId == 80) {
                    levelTimeTable[slotCount32] = actor;
                    slotCount32++;
                }
                if (actor.typeId == 81) {
                    objectBank40[slotCount35] = actor;
                    slotCount35++;
                }
                if (actor.typeId == 104) {
                    objectBank1[slotCount36] = actor;
                    slotCount36++;
                }
                if (actor.typeId == 82) {
                    objectBank3g[slotCount38] = actor;
                    slotCount38++;
                }
                if (actor.typeId == 83) {
                    objectBank3h[slotCount39] = actor;
                    slotCount39++;
                }
                if (actor.typeId == 84) {
                    objectBank32c[slotCount40] = actor;
                    slotCount40++;
                }
                if (actor.typeId == 86) {
                    effectActors[effectCount] = actor;
                    effectCount++;
                }
                if (actor.typeId == 89) {
                    objectBank8c[slotCount42] = actor;
                    slotCount42++;
                }
                if (actor.typeId == 91) {
                    objectBank8f[slotCount46] = actor;
                    slotCount46++;
                }
                if (actor.typeId == 92) {
                    items[itemCount] = actor;
                    itemCount++;
                }
                if (actor.typeId == 93) {
                    objectBank8h[slotCount48] = actor;
                    slotCount48++;
                }
                if (actor.typeId == 94) {
                    objectBank32e[slotCount49] = actor;
                    slotCount49++;
                }
                if (actor.typeId == 97) {
                    objectBank8j[slotCount53] = actor;
                    slotCount53++;
                }
                if (actor.typeId == 98) {
                    objectBank64c[slotCount55] = actor;
                    slotCount55++;
                }
                if (actor.typeId == 118) {
                    objectBank64b[slotCount54] = actor;
                    slotCount54++;
                }
                if (actor.typeId == 99) {
                    objectBank16d[slotCount56] = actor;
                    slotCount56++;
                }
                if (actor.typeId == 100) {
                    objectBank16e[slotCount57] = actor;
                    slotCount57++;
                }
                if (actor.typeId == 102) {
                    objectBank16f[slotCount58] = actor;
                    slotCount58++;
                }
                if (actor.typeId == 103) {
                    objectBank32f[slotCount59] = actor;
                    slotCount59++;
                }
                if (actor.typeId == 105) {
                    objectBank40b[slotCount60] = actor;
                    slotCount60++;
                }
                if (actor.typeId == 106) {
                    objectBank20[slotCount61] = actor;
                    slotCount61++;
                }
                if (actor.typeId == 107) {
                    objectBank8k[slotCount62] = actor;
                    slotCount62++;
                }
                if (actor.typeId == 108) {
                    objectBank16g[slotCount63] = actor;
                    slotCount63++;
                }
                if (actor.typeId == 112) {
                    objectBank16i[slotCount65] = actor;
                    slotCount65++;
                }
                if (actor.typeId == 113) {
                    activeActors[slotCount67] = actor;
                    slotCount67++;
                }
                if (actor.typeId == 114) {
                    objectBank16j[slotCount68] = actor;
                    slotCount68++;
                }
                if (actor.typeId == 115) {
                    objectBank64d[slotCount69] = actor;
                    slotCount69++;
                }
                if (actor.typeId == 116) {
                    objectBank16k[slotCount70] = actor;
                    slotCount70++;
                }
                if (actor.typeId == 117) {
                    levelTimerSprites[slotCount71] = actor;
                    slotCount71++;
                }
                if (actor.typeId == 120) {
                    objectBank16l[slotCount73] = actor;
                    slotCount73++;
                }
                if (actor.typeId == 126) {
                    objectBank160b[slotCount78] = actor;
                    slotCount78++;
                }
                if (actor.typeId == 130) {
                    objectBank20b[slotCount81] = actor;
                    slotCount81++;
                }
                if (actor.typeId == 131) {
                    objectBank20c[slotCount82] = actor;
                    slotCount82++;
                }
                if (actor.typeId == 132) {
                    firstBosses[firstBossCount] = actor;
                    firstBossCount++;
                }
                if (actor.typeId == 133) {
                    objectBank10b[slotCount84] = actor;
                    slotCount84++;
                }
                if (actor.typeId == 135) {
                    secondBosses[secondBossCount] = actor;
                    secondBossCount++;
                }
                if (actor.typeId == 136) {
                    arenaBosses[arenaBossCount] = actor;
                    arenaBossCount++;
                }
                if (actor.typeId == 138) {
                    stageLabels[stageLabelCount] = actor;
                    stageLabelCount++;
                }

            } else {
                // The unlocked branch also handles 86, 119 and 122 to 125, which share banks with
                // the locked branch. Types 137, 64, 121, 95, 96, 101, 110, 1096, 87, 128 and 129
                // are handled only here.
                if (actor.typeId == 137) {
                    objectBank4e[slotCount66] = actor;
                    slotCount66++;
                }
                if (actor.typeId == 86) {
                    effectActors[effectCount] = actor;
                    effectCount++;
                }
                if (actor.typeId == 119) {
                    objectBank32g[slotCount72] = actor;
                    slotCount72++;
                }
                if (actor.typeId == 122) {
                    objectBank16m[slotCount74] = actor;
                    slotCount74++;
                }
                if (actor.typeId == 123) {
                    objectBank16n[slotCount75] = actor;
                    slotCount75++;
                }
                if (actor.typeId == 124) {
                    objectBank16o[slotCount76] = actor;
                    slotCount76++;
                }
                if (actor.typeId == 125) {
                    objectBank16p[slotCount77] = actor;
                    slotCount77++;
                }
                if (actor.typeId == 64) {
                    objectBank5e[slotCount16] = actor;
                    slotCount16++;
                }
                if (actor.typeId == 121) {
                    objectBank64[slotCount17] = actor;
                    slotCount17++;
                }
                if (actor.typeId == 95) {
                    hudPieces[hudPieceCount] = actor;
                    hudPieceCount++;
                    // Wraps after storing, so hudPieceCount always stays within 0..3. The fifth
                    // type-95 actor replaces the first.
                    if (hudPieceCount >= 4) {
                        hudPieceCount = 0;
                    }
                }
                if (actor.typeId == 96) {
                    // No wrap here, so the bank's length bounds how many type-96 actors can be
                    // stored.
                    portraits[portraitCount] = actor;
                    portraitCount++;
                }
                if (actor.typeId == 101) {
                    portraitIcons[portraitIconCount] = actor;
                    portraitIconCount++;
                }
                if (actor.typeId == 110) {
                    slotBank37[slotCount37] = actor;
                    slotCount37++;
                }
                if (actor.typeId == 1096) {
                    objectBank3[slotCount24] = actor;
                    slotCount24++;
                }
                if (actor.typeId == 87) {
                    // Wraps before storing. With particleCount at 15, the actor goes to slot 15 and
                    // the count becomes 16; the next one resets it and goes to slot 0.
                    if (particleCount >= 16) {
                        particleCount = 0;
                    }
                    particles[particleCount] = actor;
                    particleCount++;
                }
                if (actor.typeId == 128) {
                    // Same wrap-before-store scheme as type 87, but with 8 slots.
                    if (slotCount79 >= 8) {
                        slotCount79 = 0;
                    }
                    objectBank8l[slotCount79] = actor;
                    slotCount79++;
                }
                if (actor.typeId == 129) {
                    // Same wrap-before-store scheme with 16 slots.
                    if (slotCount80 >= 16) {
                        slotCount80 = 0;
                    }
                    objectBank16q[slotCount80] = actor;
                    slotCount80++;
                }
            }
        }
    }

    // Flags the actor as removed and remembers its id.
    public static void markForRemoval(Actor actor) {
        // A null actor is ignored and does not set hasRemovals.
        if (actor == null) {
            return;
        }
        // Records the id only for actors that got one in locked mode, and only while
        // removedIds has room. Once the array is full, further ids are dropped but the actor
        // is still flagged.
        if (actor.spawnId != -1 && removedIdCount < removedIds.length) {
            // Calling this twice for one actor records its id twice, because nothing checks for
            // duplicates.
            removedIds[removedIdCount++] = actor.spawnId;
        }
        // FLAG_REMOVED only marks the actor; it stays in every list it was registered in.
        actor.flags |= Actor.FLAG_REMOVED;
        // Tells code that checks hasRemovals that at least one actor has been flagged since the
        // flag was last cleared.
        hasRemovals = true;
    }

    /*
     * GameCore keeps the game's shared state in static fields: counters, flags, single actor
     * references and many fixed-capacity Actor arrays, each paired with an int count. Its methods
     * reset that state at three depths. resetState always clears the per-round counters and target
     * references, then acts on bit 1 (scene and actor arrays), bit 2 (stage counters, then enterStage)
     * and bit 4 (input, cursor, screen state and audio) in that order. clearResources drops the loaded
     * tables and images and then empties the actor arrays. Both paths end in resetDefaults through
     * clearActorArrays, so any array clear also restores the camera and view defaults. Because every
     * field is static, each reset is seen by every reader of these fields at once.
     */

    /**
     * Resets the game state according to flag bits 1, 2 and 4; 255 means a full reset.
     */
    private static void resetState(int flags) {
        // These per-round counters are cleared on every call, whatever the flags are.
        horizontalShake = 0;
        verticalShake = 0;
        curtainState = 0;
        sideBarsMode = 0;
        sideBarsStep = 0;
        screenRain = 0;
        curtainStep = 0;
        shotsFired = 0;
        slantRainRight = 0;
        slantRainLeft = 0;
        topRain = 0;
        cameraLookRight = 0;
        cameraLookLeft = 0;
        cameraCentred = 0;
        arenaActive = false;
        // All four target references are dropped so that none can point into state that has just
        // been reset.
        lockedTarget = null;
        pendingTarget = null;
        hitTarget = null;
        grabTarget = null;
        // Bit 1 resets the scene and then empties every actor bank. clearActorArrays ends in
        // resetDefaults, so the view offsets, cursor values and camera bounds are restored here as
        // well.
        if ((flags & 1) != 0) {
            resetSceneState();
            clearActorArrays();
            elapsedTicks = 0;
        }
        // Bit 2 zeroes the stage counters and then sets the values that start a stage.
        if ((flags & 2) != 0) {
            enemiesSpawned = 0;
            comboCount = 0;
            bonusBase = 0;
            enemiesDefeated = 0;
            bossStartTick = 0;
            bossStage = 0;
            // Unlike the counters above, these three flags are set to true, not cleared.
            bossDefeated = true;
            lifeLost = true;
            healthPct = 100000;
            pauseRequested = true;
            comboCount2 = 0;
            fadeTarget = 0;
            fadeAlpha = 0;
            swayDir = 0;
            levelItemsCollected = 0;
            pointsSpent = 0;
            // A full reset (255) keeps firstStagePlayed. A reset with flags 2 or 3 clears it.
            if (flags != 255) {
                firstStagePlayed = 0;
            }
            // Called only after every stage counter above has been set, so it runs on the fresh
            // values.
            enterStage();
        }
        // Bit 4 locks input, clears the cursor, marks first run and moves screenState to 16.
        if ((flags & 4) != 0) {
            lockInput(2);
            lastTileX = -1;
            lastTileY = -1;
            blankFirstPlayFrame = true;
            screenState = 16;
            // All audio stops first, so sound 1 starts with nothing else still playing.
            stopAllAudio();
            playSound(1);
        }
        // This check ignores the flags and runs on every call; entryStats[0] is read only when
        // currentLevel is 0.
        if (currentLevel == 0 && entryStats[0] == 0) {
            startScript(1, 0);
        }
        // Attribute slot 41 of the player is zeroed and any partner link is dropped on every call.
        player.attributes[41] = 0;
        if (player.partner != null) {
            player.partner = null;
        }
        // Only an exact full reset (255) calls resetDisplay.
        if (flags == 255) {
            player.resetDisplay();
        }
        // Only a call with exactly 4 reaches applyFlags. Flags 5 or 6 do not.
        if (flags == 4) {
            player.applyFlags();
        }
        // These closing steps run on every call, after the flag blocks.
        shooting = false;
        reloading = false;
        clockEnabled = true;
        hudMessageId = -1;
        shownEquipment = -1;
        progressSprite = null;
        // The camera snaps only after hudMessageId, shownEquipment and progressSprite have been
        // reset, so it works from the cleared values.
        snapCamera();
        // A second exact-4 check: for flags 4 the sprites are updated after the camera snap.
        if (flags == 4) {
            settleActorsInView();
        }
    }

    /** Releases the loaded tables and images and clears the actor arrays. */
    private static void clearResources() {
        // The camera is guarded because this may run before a camera actor exists.
        if (camera != null) {
            camera.posX = 0;
            camera.posY = 0;
        }
        cameraTargetX = 0;
        cameraTargetY = 0;
        // Dropping these references leaves the image and table data unreachable, so the garbage
        // collector can reclaim it before the gc request below.
        tileIds = null;
        mapCells = null;
        tileImages = null;
        altTileIds = null;
        altMapCells = null;
        objectImages = null;
        scriptData = null;
        objectList = null;
        unloadTextBlock(3);
        loadedLevel = -1;
        // The scene state is kept when backupLevel still equals currentLevel. For example,
        // backupLevel 2 and currentLevel 2 keep it, while backupLevel 1 and currentLevel 2 reset
        // it.
        if (backupLevel != currentLevel) {
            resetSceneState();
        }
        // System.gc is only a request to the VM. It is made after the large references above have
        // been dropped.
        System.gc();
        clearActorArrays();
        // elapsedTicks survives a clear only while screenState is 37. In every other state it
        // restarts at 0.
        if (screenState != 37) {
            elapsedTicks = 0;
        }
    }

    /**
     * Each bank is nulled slot by slot up to a fixed bound, then its count is zeroed. The arrays
     * stay allocated and can be refilled without new allocation. A null bank is skipped, but its
     * count is still zeroed. The method ends with resetDefaults, so every caller also gets the
     * default camera and view values.
     */
    private static void clearActorArrays() {
        if (actorsFirstLayer != null) {
            for (int i1 = 0; i1 < 48; i1++) {
                actorsFirstLayer[i1] = null;
            }
        }
        firstLayerCount = 0;
        if (ringActors != null) {
            for (int i1 = 0; i1 < 48; i1++) {
                ringActors[i1] = null;
            }
        }
        ringCount = 0;
        if (levelActors != null) {
            // 500 iterations, the largest fixed bound in this method.
            for (int i1 = 0; i1 < 500; i1++) {
                levelActors[i1] = null;
            }
        }
        levelActorCount = 0;
        if (objectBank8 != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8[i1] = null;
            }
        }
        slotCount05 = 0;
        if (objectBank7 != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank7[i1] = null;
            }
        }
        slotCount06 = 0;
        if (objectBank5b != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank5b[i1] = null;
            }
        }
        slotCount13 = 0;
        if (objectBank5c != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank5c[i1] = null;
            }
        }
        slotCount14 = 0;
        if (objectBank5d != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank5d[i1] = null;
            }
        }
        slotCount15 = 0;
        if (objectBank5e != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank5e[i1] = null;
            }
        }
        slotCount16 = 0;
        if (objectBank64 != null) {
            for (int i1 = 0; i1 < 64; i1++) {
                objectBank64[i1] = null;
            }
        }
        slotCount17 = 0;
        // Bound 75, matching the size in the bank's name.
        if (objectBank75 != null) {
            for (int i1 = 0; i1 < 75; i1++) {
                objectBank75[i1] = null;
            }
        }
        slotCount18 = 0;
        if (objectBank32g != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32g[i1] = null;
            }
        }
        slotCount72 = 0;
        if (objectBank5f != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank5f[i1] = null;
            }
        }
        slotCount19 = 0;
        if (objectBank4 != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank4[i1] = null;
            }
        }
        slotCount21 = 0;
        if (objectBank4b != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank4b[i1] = null;
            }
        }
        slotCount22 = 0;
        if (objectBank4c != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank4c[i1] = null;
            }
        }
        slotCount23 = 0;
        if (objectBank3 != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3[i1] = null;
            }
        }
        slotCount24 = 0;
        if (objectBank32 != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32[i1] = null;
            }
        }
        slotCount25 = 0;
        if (objectBank3b != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3b[i1] = null;
            }
        }
        slotCount26 = 0;
        if (objectBank3c != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3c[i1] = null;
            }
        }
        slotCount27 = 0;
        if (objectBank3d != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3d[i1] = null;
            }
        }
        slotCount28 = 0;
        if (objectBank32b != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32b[i1] = null;
            }
        }
        slotCount29 = 0;
        // Bound 200, counted by slotCount30.
        if (objectBank200 != null) {
            for (int i1 = 0; i1 < 200; i1++) {
                objectBank200[i1] = null;
            }
        }
        slotCount30 = 0;
        if (objectBank3e != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3e[i1] = null;
            }
        }
        slotCount31 = 0;
        // Bound 160, counted by slotCount33.
        if (objectBank160 != null) {
            for (int i1 = 0; i1 < 160; i1++) {
                objectBank160[i1] = null;
            }
        }
        slotCount33 = 0;
        if (objectBank100 != null) {
            for (int i1 = 0; i1 < 100; i1++) {
                objectBank100[i1] = null;
            }
        }
        slotCount34 = 0;
        if (levelTimeTable != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                levelTimeTable[i1] = null;
            }
        }
        slotCount32 = 0;
        if (objectBank40 != null) {
            for (int i1 = 0; i1 < 40; i1++) {
                objectBank40[i1] = null;
            }
        }
        slotCount35 = 0;
        if (objectBank1 != null) {
            for (int i1 = 0; i1 < 1; i1++) {
                objectBank1[i1] = null;
            }
        }
        slotCount36 = 0;
        if (slotBank37 != null) {
            for (int i1 = 0; i1 < 5; i1++) {
                slotBank37[i1] = null;
            }
        }
        slotCount37 = 0;
        if (objectBank3g != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3g[i1] = null;
            }
        }
        slotCount38 = 0;
        if (objectBank3h != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3h[i1] = null;
            }
        }
        slotCount39 = 0;
        if (objectBank32c != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32c[i1] = null;
            }
        }
        slotCount40 = 0;
        if (effectActors != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                effectActors[i1] = null;
            }
        }
        effectCount = 0;
        if (particles != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                particles[i1] = null;
            }
        }
        particleCount = 0;
        if (objectBank8d != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8d[i1] = null;
            }
        }
        slotCount44 = 0;
        if (objectBank8e != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8e[i1] = null;
            }
        }
        slotCount45 = 0;
        if (objectBank7b != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank7b[i1] = null;
            }
        }
        slotCount08 = 0;
        if (objectBank8c != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8c[i1] = null;
            }
        }
        slotCount42 = 0;
        if (objectBank8f != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8f[i1] = null;
            }
        }
        slotCount46 = 0;
        if (items != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                items[i1] = null;
            }
        }
        itemCount = 0;
        if (objectBank8h != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8h[i1] = null;
            }
        }
        slotCount48 = 0;
        if (objectBank32e != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32e[i1] = null;
            }
        }
        slotCount49 = 0;
        if (hudPieces != null) {
            for (int i1 = 0; i1 < 4; i1++) {
                hudPieces[i1] = null;
            }
        }
        hudPieceCount = 0;
        if (portraits != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                portraits[i1] = null;
            }
        }
        // portraitCount serves as the count for portraits in this sequence.
        portraitCount = 0;
        if (portraitIcons != null) {
            for (int i1 = 0; i1 < 2; i1++) {
                portraitIcons[i1] = null;
            }
        }
        // portraitIconCount serves as the count for portraitIcons in this sequence.
        portraitIconCount = 0;
        if (objectBank8j != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8j[i1] = null;
            }
        }
        slotCount53 = 0;
        if (objectBank64c != null) {
            for (int i1 = 0; i1 < 64; i1++) {
                objectBank64c[i1] = null;
            }
        }
        slotCount55 = 0;
        if (objectBank64b != null) {
            for (int i1 = 0; i1 < 64; i1++) {
                objectBank64b[i1] = null;
            }
        }
        slotCount54 = 0;
        if (objectBank16d != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16d[i1] = null;
            }
        }
        slotCount56 = 0;
        if (objectBank16e != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16e[i1] = null;
            }
        }
        slotCount57 = 0;
        if (objectBank16f != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16f[i1] = null;
            }
        }
        slotCount58 = 0;
        if (objectBank32f != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32f[i1] = null;
            }
        }
        slotCount59 = 0;
        if (objectBank40b != null) {
            for (int i1 = 0; i1 < 40; i1++) {
                objectBank40b[i1] = null;
            }
        }
        slotCount60 = 0;
        if (objectBank20 != null) {
            for (int i1 = 0; i1 < 20; i1++) {
                objectBank20[i1] = null;
            }
        }
        slotCount61 = 0;
        if (objectBank8k != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8k[i1] = null;
            }
        }
        slotCount62 = 0;
        if (objectBank16g != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16g[i1] = null;
            }
        }
        slotCount63 = 0;
        if (objectBank16h != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16h[i1] = null;
            }
        }
        slotCount64 = 0;
        if (objectBank16i != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16i[i1] = null;
            }
        }
        slotCount65 = 0;
        if (objectBank4e != null) {
            for (int i1 = 0; i1 < 4; i1++) {
                objectBank4e[i1] = null;
            }
        }
        slotCount66 = 0;
        if (activeActors != null) {
            for (int i1 = 0; i1 < 3; i1++) {
                activeActors[i1] = null;
            }
        }
        slotCount67 = 0;
        if (objectBank16j != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16j[i1] = null;
            }
        }
        slotCount68 = 0;
        if (objectBank64d != null) {
            for (int i1 = 0; i1 < 64; i1++) {
                objectBank64d[i1] = null;
            }
        }
        slotCount69 = 0;
        if (objectBank16k != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16k[i1] = null;
            }
        }
        slotCount70 = 0;
        if (levelTimerSprites != null) {
            for (int i1 = 0; i1 < 1; i1++) {
                levelTimerSprites[i1] = null;
            }
        }
        slotCount71 = 0;
        if (stageLabels != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                stageLabels[i1] = null;
            }
        }
        stageLabelCount = 0;
        if (objectBank16l != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16l[i1] = null;
            }
        }
        slotCount73 = 0;
        if (objectBank16m != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16m[i1] = null;
            }
        }
        slotCount74 = 0;
        if (objectBank16n != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16n[i1] = null;
            }
        }
        slotCount75 = 0;
        if (objectBank16o != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16o[i1] = null;
            }
        }
        slotCount76 = 0;
        if (objectBank16p != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16p[i1] = null;
            }
        }
        slotCount77 = 0;
        if (objectBank160b != null) {
            for (int i1 = 0; i1 < 160; i1++) {
                objectBank160b[i1] = null;
            }
        }
        slotCount78 = 0;
        if (objectBank8l != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8l[i1] = null;
            }
        }
        slotCount79 = 0;
        if (objectBank16q != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16q[i1] = null;
            }
        }
        slotCount80 = 0;
        if (objectBank20b != null) {
            for (int i1 = 0; i1 < 20; i1++) {
                objectBank20b[i1] = null;
            }
        }
        slotCount81 = 0;
        if (objectBank20c != null) {
            for (int i1 = 0; i1 < 20; i1++) {
                objectBank20c[i1] = null;
            }
        }
        slotCount82 = 0;
        if (firstBosses != null) {
            for (int i1 = 0; i1 < 10; i1++) {
                firstBosses[i1] = null;
            }
        }
        firstBossCount = 0;
        if (objectBank10b != null) {
            for (int i1 = 0; i1 < 10; i1++) {
                objectBank10b[i1] = null;
            }
        }
        slotCount84 = 0;
        if (secondBosses != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                secondBosses[i1] = null;
            }
        }
        secondBossCount = 0;
        if (arenaBosses != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                arenaBosses[i1] = null;
            }
        }
        arenaBossCount = 0;
        if (hostiles != null) {
            // hostiles is cleared over 192 slots near the end of the sequence, and hostileCount is
            // zeroed right after.
            for (int i1 = 0; i1 < 192; i1++) {
                hostiles[i1] = null;
            }
        }
        hostileCount = 0;
        if (objectBank16b != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16b[i1] = null;
            }
        }
        slotCount07 = 0;
        if (objectBank7c != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank7c[i1] = null;
            }
        }
        slotCount09 = 0;
        if (objectBank8b != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8b[i1] = null;
            }
        }
        slotCount20 = 0;
        if (objectBank6 != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank6[i1] = null;
            }
        }
        slotCount10 = 0;
        if (objectBank5 != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank5[i1] = null;
            }
        }
        slotCount11 = 0;
        if (slotBank12 != null) {
            for (int i1 = 0; i1 < 20; i1++) {
                slotBank12[i1] = null;
            }
        }
        // Called last, after every bank and count has been emptied.
        resetDefaults();
    }

    /**
     * Restores the camera, cursor, intro and view defaults and clears the portrait references and
     * trackedActor. It runs at the end of every clearActorArrays call, which is reached from both
     * resetState bit 1 and clearResources.
     */
    private static void resetDefaults() {
        scrollSpeed = 0;
        // popupTimer restarts at -1 and frameTwelfths at 1, not 0.
        popupTimer = -1;
        frameTwelfths = 1;
        curtainStep = 0;
        curtainState = 0;
        // -1 is used as the empty value for hudDirtyBits, lastTileY and lastTileX, lastViewY and
        // lastViewX, captionId, hoverIndex and dirtyStartX.
        hudDirtyBits = -1;
        lastTileX = -1;
        lastTileY = -1;
        lastViewX = -1;
        lastViewY = -1;
        cutsceneRunning = false;
        reloading = false;
        scriptHalted = false;
        // All four portrait references are dropped together.
        topPortrait = null;
        bottomPortrait = null;
        topIcon = null;
        bottomIcon = null;
        captionId = -1;
        hoverIndex = -1;
        cameraLocked = false;
        arenaActive = false;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        // effectNValue depends on the level. For example, currentLevel 3 gives 1280, and any other
        // level gives 5120, four times larger.
        if (currentLevel == 3) {
            effectNValue = 1280;
        } else {
            effectNValue = 5120;
        }
        scanlineTimer = 0;
        dirtyStartX = -1;
        clockEnabled = true;
        trackedActor = null;
        // A second gc request, made after trackedActor and the portrait references have been
        // released.
        System.gc();
    }

    /*
     * Loads a level in many small steps, one per call, so the loading screen can be redrawn between
     * steps. frameTick is the step counter: each call draws the loading graphics, advances the
     * counter, and runs the work for the new value. That work opens the sprite archives "/s1"–"/s6" in
     * turn and fills the 56 sprite slots that spriteLevelMasks marks for currentLevel, attaches
     * parts and prepares images, allocates the actor banks, creates the camera and player, and
     * finally switches screenState. The helper methods fill hitMap from "/l0b", the five map tables
     * from "/l0c", and bandTilesets from the "/t" archives. Every step uses the archive as
     * loadChunks, readChunk, unloadChunk and then closeChunks.
     */

    	
	/**
	 * Advances level loading by one step; frameTick holds the step.
	 * Data: "/s1"–"/s6"
	 */
	private void loadLevelStep() {
		// Step 1 resets the level state and saves the counter before any archive work starts.
		if (frameTick == 1) {
			releaseLevelSprites();
			Actor.savedCounter = Actor.globalCounter;
		}
		// The loading screen is redrawn on every call, including calls where redrawFlags stops the
		// step from advancing.
		drawLoading(false, frameTick);

		refreshScreen();

		// Gives the slide-in position for the three banners. Steps 0–64 give 9*t/256, for example
		// t=32 gives 1 and t=64 gives 2. Steps 65–128 give 9*(2t-128)/128+2, for example t=96
		// gives 6 and t=128 gives 11. Any other t gives 9.
		int offsetX = 9;
		if (frameTick <= 64) {
			offsetX = (9 * frameTick) / 256;
		} else if (frameTick <= 128) {
			offsetX = (9 * ((frameTick << 1) - 128)) / 128;
			offsetX += 2;
		}

		loadingBarSprite.drawFrame(graphics, offsetX, 120, 290, 0, 0, 0);

		// Slots are null until step 3 allocates the array and until their sprite is loaded, so
		// each draw is guarded.
		if ((sprites != null) && (sprites[20] != null)) {
			sprites[20].drawFrame(graphics, offsetX + 25, 120, 290, 0, 0, 0);
		}

		if ((sprites != null) && (sprites[0] != null)) {
			sprites[0].drawFrame(graphics, offsetX + 169, 120, 290, 0, 0, 0);
		}
		// Returning here keeps frameTick unchanged, so the same step runs on a later call.
		if (redrawFlags != 0) {
			redrawFlags = 0;
			return;
		}
		// The counter is incremented before the dispatch, so the call that enters with frameTick 1
		// runs the step-2 branch. The branches then run in counter order: 65, 66 through 70, 71
		// through 126, 127, then 128.
		frameTick++;
		if (frameTick == 2) {
			releaseResources(true);
		} else if (frameTick == 127) {
			System.gc();
			createPlayers(false);
		} else if (frameTick == 3) {
			System.gc();
			if (sprites == null) {
				sprites = new Animation[56];
				spriteLoaded = new boolean[56];
			}
			// The archive stays open through steps 4–13, which read its entries one per call.
			loadChunks("/s1", false);
		} else if ((frameTick >= 4) && (frameTick <= 13)) {
			// Steps 4–13 map to slots 0–9 and entries 0–9. A slot is skipped when bit 14 and the
			// level's bit are both set, which keeps the sprite already loaded; slot 4 is never
			// skipped. Otherwise the slot is loaded if the level bit is set and set to null if it
			// is not.
			int item = frameTick - 4;
			int entry = frameTick - 4;
			if ((item == 4) || ((spriteLevelMasks[item] & 0x4000) == 0) || ((spriteLevelMasks[item] & 1 << currentLevel) == 0)) {
				if ((spriteLevelMasks[item] & 1 << currentLevel) != 0) {
					System.gc();
					sprites[item] = new Animation();
					sprites[item].load(readChunk(entry, true), 0);
					unloadChunk(entry);
				} else {
					sprites[item] = null;
				}
			}
		} else if (frameTick == 14) {
			closeChunks();
			System.gc();
			loadChunks("/s2", false);
		} else if ((frameTick >= 15) && (frameTick <= 34)) {
			// Steps 15–34 map to slots 10–29 and entries 0–19; for example, step 15 gives slot 10
			// and entry 0. Here a slot is loaded only if it is empty and the level bit is set;
			// otherwise it is set to null.
			int item = frameTick - 4 - 1;
			int entry = frameTick - 15;
			if (((spriteLevelMasks[item] & 0x4000) == 0) || ((spriteLevelMasks[item] & 1 << currentLevel) == 0)) {
				if ((sprites[item] == null) && ((spriteLevelMasks[item] & 1 << currentLevel) != 0)) {
					System.gc();
					sprites[item] = new Animation();
					sprites[item].load(readChunk(entry, true), 0);
					unloadChunk(entry);
				} else {
					sprites[item] = null;
				}
			}
		} else if (frameTick == 35) {
			closeChunks();
			System.gc();
			loadChunks("/s3", false);
		} else if ((frameTick >= 36) && (frameTick <= 41)) {
			// Steps 36–41 map to slots 30–35 and entries 0–5.
			int item = frameTick - 4 - 2;
			int entry = frameTick - 36;
			if (((spriteLevelMasks[item] & 0x4000) == 0) || ((spriteLevelMasks[item] & 1 << currentLevel) == 0)) {
				if ((sprites[item] == null) && ((spriteLevelMasks[item] & 1 << currentLevel) != 0)) {
					System.gc();
					sprites[item] = new Animation();
					sprites[item].load(readChunk(entry, true), 0);
					unloadChunk(entry);
				} else {
					sprites[item] = null;
				}
			}
		} else if (frameTick == 42) {
			closeChunks();
			System.gc();
			loadChunks("/s4", false);
		} else if ((frameTick >= 43) && (frameTick <= 48)) {
			// Steps 43–48 map to slots 36–41 and entries 0–5.
			int item = frameTick - 4 - 3;
			int entry = frameTick - 43;
			if (((spriteLevelMasks[item] & 0x4000) == 0) || ((spriteLevelMasks[item] & 1 << currentLevel) == 0)) {
				if ((sprites[item] == null) && ((spriteLevelMasks[item] & 1 << currentLevel) != 0)) {
					System.gc();
					sprites[item] = new Animation();
					sprites[item].load(readChunk(entry, true), 0);
					unloadChunk(entry);
				} else {
					sprites[item] = null;
				}
			}
		} else if (frameTick == 49) {
			closeChunks();
			System.gc();
			loadChunks("/s5", false);
		} else if ((frameTick >= 50) && (frameTick <= 58)) {
			// Steps 50–58 map to slots 42–50 and entries 0–8. Slot 42 always passes the first
			// test, like slot 4 does in "/s1".
			int item = frameTick - 4 - 4;
			int entry = frameTick - 50;
			if ((item == 42) || ((spriteLevelMasks[item] & 0x4000) == 0) || ((spriteLevelMasks[item] & 1 << currentLevel) == 0)) {
				if ((sprites[item] == null) && ((spriteLevelMasks[item] & 1 << currentLevel) != 0)) {
					System.gc();
					sprites[item] = new Animation();
					sprites[item].load(readChunk(entry, true), 0);
					unloadChunk(entry);
				} else {
					sprites[item] = null;
				}
			}
		} else if (frameTick == 59) {
			closeChunks();
			System.gc();
			loadChunks("/s6", false);
		} else if ((frameTick >= 60) && (frameTick <= 64)) {
			// Steps 60–64 map to slots 51–55. These slots ignore bit 14: each is loaded whenever
			// the level bit is set, and set to null otherwise.
			int item = frameTick - 4 - 5;
			int entry = frameTick - 60;
			if ((spriteLevelMasks[item] & 1 << currentLevel) != 0) {
				System.gc();
				sprites[item] = new Animation();
				sprites[item].load(readChunk(entry, true), 0);
				unloadChunk(entry);
			} else {
				sprites[item] = null;
			}
		} else if (frameTick == 65) {
			// "/s6" is still open here, so the part entries come from it. partOffset is 12 and
			// maxHealth 150 when unlockFlags[12] is 1. Otherwise it is 6 and maxHealth 125 when
			// unlockFlags[9] is 1, or 0 with maxHealth unchanged. With offset 6, slot 51 reads
			// entries 11–16.
			if (sprites[51] != null) {
				int partOffset = 0;
				if (unlockFlags[12] == 1) {
					partOffset += 12;
					maxHealth = 150;
				} else {
					if (unlockFlags[9] == 1) {
						partOffset += 6;
						maxHealth = 125;
					}
				}
				for (int j = 0; j < 6; j++) {
					sprites[51].setPart(j, readChunk(5 + partOffset + j, false));
					unloadChunk(5 + partOffset + j);
					System.gc();
				}
			}
			// Slot 53 uses the same offset rule but from base 23, so offset 12 reads entries
			// 35–40.
			if (sprites[53] != null) {
				int partOffset = 0;
				if (unlockFlags[12] == 1) {
					partOffset += 12;
					maxHealth = 150;
				} else {
					if (unlockFlags[9] == 1) {
						partOffset += 6;
						maxHealth = 125;
					}
				}
				for (int j = 0; j < 6; j++) {
					sprites[53].setPart(j, readChunk(23 + partOffset + j, false));
					unloadChunk(23 + partOffset + j);
					System.gc();
				}
			}
			// Slots 52, 54 and 55 have fixed parts: entries 41–50, 51–56 and 57.
			if (sprites[52] != null) {
				for (int j = 0; j < 10; j++) {
					sprites[52].setPart(j, readChunk(41 + j, false));
					unloadChunk(41 + j);
					System.gc();
				}
			}
			if (sprites[54] != null) {
				for (int j = 0; j < 6; j++) {
					sprites[54].setPart(j, readChunk(51 + j, false));
					unloadChunk(51 + j);
					System.gc();
				}
			}
			if (sprites[55] != null) {
				for (int j = 0; j < 1; j++) {
					sprites[55].setPart(j, readChunk(57 + j, false));
					unloadChunk(57 + j);
					System.gc();
				}
			}
			closeChunks();
			// Called only after closeChunks, because scanLevelObjects opens "/l0b" itself.
			scanLevelObjects();
			Animation.sharedBuffer = null;
			Animation.sharedPalettes = null;
		} else if ((frameTick >= 71) && (frameTick <= 126)) {
			int num = frameTick - 71;
			if (sprites[num] != null) {
				// Both forms of the player sprite get six frame sets. Set variant 1 is used only
				// when unlockFlags[12] is 1.
				if ((num == 51) || (num == 53)) {
					if (unlockFlags[12] == 1) {
						markUsedModules(num, 0, 1);
						markUsedModules(num, 1, 1);
						markUsedModules(num, 2, 1);
						markUsedModules(num, 3, 1);
						markUsedModules(num, 4, 1);
						markUsedModules(num, 5, 1);
					} else {
						markUsedModules(num, 0, 0);
						markUsedModules(num, 1, 0);
						markUsedModules(num, 2, 0);
						markUsedModules(num, 3, 0);
						markUsedModules(num, 4, 0);
						markUsedModules(num, 5, 0);
					}
					sprites[num].createImages();
					System.gc();
				} else if (num == 52) {
					// Difficulty 3 always uses image 4. Otherwise the image follows currentLevel,
					// and a level outside 0–13 prepares nothing before createImages.
					if (currentDifficulty == 3) {
						sprites[num].prepareImage(4, 0, -1, -1);
					} else {
						switch (currentLevel) {
						case 0:
							markUsedModules(num, -1, 0);
							markUsedModules(num, 0, 0);
							markUsedModules(num, 1, 0);
							markUsedModules(num, 3, 0);
							break;
						case 1:
						case 2:
						case 3:
						case 9:
						case 10:
						case 11:
							sprites[num].prepareImage(0, 0, -1, -1);
							break;
						case 4:
						case 5:
							sprites[num].prepareImage(2, 0, -1, -1);
							break;
						case 6:
						case 7:
						case 8:
							sprites[num].prepareImage(3, 0, -1, -1);
							break;
						case 12:
						case 13:
							sprites[num].prepareImage(1, 0, -1, -1);
							break;
						}
					}
					sprites[num].createImages();
					System.gc();
				} else if ((num == 3) && (unlockFlags[10] == 1)) {
					sprites[num].prepareImage(1, 0, -1, -1);
					sprites[num].prepareImage(0, 0, -1, -1);
					sprites[num].createImages();
				} else if (num == 42) {
					sprites[num].prepareImage(0, 0, -1, -1);
					sprites[num].prepareImage(1, 0, -1, -1);
					sprites[num].prepareImage(2, 0, -1, -1);
					sprites[num].createImages();
				} else {
					if (num == 55) {
						if (currentDifficulty == 3) {
							sprites[num].prepareImage(2, 0, -1, -1);
						} else {
							switch (currentLevel) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 12:
								sprites[num].prepareImage(0, 0, -1, -1);
								break;
							case 10:
							case 11:
							case 13:
								sprites[num].prepareImage(1, 0, -1, -1);
								break;
							}
						}
						sprites[num].createImages();
					} else if (num == 4) {
						if (unlockFlags[14] == 1) {
							sprites[num].prepareImage(1, 0, -1, -1);
							sprites[num].palette = 1;
						} else {
							sprites[num].prepareImage(0, 0, -1, -1);
							sprites[num].palette = 0;
						}
						sprites[num].createImages();
					} else if ((spriteLevelMasks[num] & 0x4000) == 0) {
						if (num < sprites.length) {
							sprites[num].prepareImage(0, 0, -1, -1);
							sprites[num].createImages();
						}
						System.gc();
					}
				}
			}
		} else if (frameTick == 66) {
			// Allocates fresh banks for every load. Actors from the previous level are dropped,
			// and -1 in overlayState and shownEquipment means nothing is chosen.
			tileTypes = tileTypeTables[currentTileset - 0];
			actorsFirstLayer = new Actor[48];
			ringActors = new Actor[48];
			levelActors = new Actor[500];
			objectBank7b = new Actor[8];
			objectBank8 = new Actor[8];
			objectBank7 = new Actor[16];
			objectBank5b = new Actor[16];
			objectBank5c = new Actor[16];
			objectBank5d = new Actor[8];
			objectBank5e = new Actor[32];
			objectBank64 = new Actor[64];
			objectBank75 = new Actor[75];
			objectBank5f = new Actor[16];
			hostiles = new Actor[192];
			objectBank16b = new Actor[16];
			objectBank7c = new Actor[8];
			objectBank8b = new Actor[8];
			objectBank6 = new Actor[16];
			objectBank5 = new Actor[16];
			objectBank4 = new Actor[16];
			objectBank4b = new Actor[16];
			objectBank4c = new Actor[16];
			objectBank3 = new Actor[16];
			objectBank32 = new Actor[32];
			objectBank3b = new Actor[16];
			objectBank3c = new Actor[16];
			objectBank3d = new Actor[16];
			objectBank32b = new Actor[32];
			objectBank200 = new Actor[200];
			objectBank3e = new Actor[16];
			objectBank160 = new Actor[160];
			objectBank100 = new Actor[100];
			levelTimeTable = new Actor[16];
			objectBank3g = new Actor[16];
			objectBank3h = new Actor[16];
			objectBank32c = new Actor[32];
			objectBank40 = new Actor[40];
			effectActors = new Actor[32];
			particles = new Actor[16];
			objectBank8c = new Actor[8];
			objectBank8d = new Actor[8];
			objectBank8e = new Actor[8];
			objectBank8f = new Actor[8];
			items = new Actor[8];
			objectBank8h = new Actor[8];
			objectBank32e = new Actor[32];
			objectBank8j = new Actor[8];
			objectBank64c = new Actor[64];
			objectBank64b = new Actor[64];
			objectBank16d = new Actor[16];
			hudPieces = new Actor[4];
			overlayState = -1;
			shownEquipment = -1;
			portraits = new Actor[8];
			portraitIcons = new Actor[2];
			objectBank16e = new Actor[16];
			objectBank16f = new Actor[16];
			objectBank32f = new Actor[32];
			objectBank40b = new Actor[40];
			objectBank1 = new Actor[1];
			objectBank20 = new Actor[20];
			objectBank8k = new Actor[8];
			objectBank16g = new Actor[16];
			objectBank16h = new Actor[16];
			objectBank16i = new Actor[16];
			objectBank4e = new Actor[4];
			activeActors = new Actor[3];
			objectBank16j = new Actor[16];
			objectBank64d = new Actor[64];
			objectBank16k = new Actor[16];
			levelTimerSprites = new Actor[1];
			objectBank32g = new Actor[32];
			objectBank16l = new Actor[16];
			objectBank16m = new Actor[16];
			objectBank16n = new Actor[16];
			objectBank16o = new Actor[16];
			objectBank16p = new Actor[16];
			objectBank160b = new Actor[160];
			objectBank8l = new Actor[8];
			objectBank16q = new Actor[16];
			objectBank20b = new Actor[20];
			objectBank20c = new Actor[20];
			firstBosses = new Actor[10];
			objectBank10b = new Actor[10];
			secondBosses = new Actor[16];
			arenaBosses = new Actor[16];
			stageLabels = new Actor[32];
			camera = new Actor();
			Actor.camera = camera;
			// Levels 2, 5, 8 and 12 use sprite slot 53 for the player and a gaugeAnimOffset of 13. All
			// other levels use slot 51 and a gaugeAnimOffset of 0. attributes[59] records the chosen
			// slot.
			if ((currentLevel == 2) || (currentLevel == 5) || (currentLevel == 8) || (currentLevel == 12)) {
				player = new Actor(18954, 53, 0, 0, null);
				player.attributes[59] = 53;
				gaugeAnimOffset = 13;
			} else {
				player = new Actor(18954, 51, 0, 0, null);
				player.attributes[59] = 51;
				gaugeAnimOffset = 0;
			}
			Actor.player = player;
			System.gc();
		} else if (frameTick == 67) {
			// Step 67 loads the stage for currentLevel.
			loadLevel(currentLevel);
			System.gc();
		} else if (frameTick == 68) {
			// The shared Animation buffers are cleared again before loadTileset.
			Animation.sharedBuffer = null;
			Animation.sharedPalettes = null;
			loadTileset();
			if ((currentTileset == 1) && (currentLevel != 2)) {
				tilesetSprite.palette = 1;
			}
			System.gc();
		} else if (frameTick == 70) {
			// Step 70 starts the stage. It is checked before step 69 in this chain, but the two
			// never overlap, so 69 still runs first.
			buildLevelTileImages();
		} else if (frameTick == 69) {
			// Step 69 sets mode 3 and sets up the view.
			resetState(3);
			syncRecordStore(true);
			System.gc();
		} else if (frameTick == 128) {
			// Step 128 ends loading and hands control to screenState 42.
			frameTick = 0;
			screenState = 42;
		}
		// Every step, including skipped ones, yields and then waits five frames.
		Thread.yield();
		sleepMillis(5);
	}

    	
	/**
	 * Scans the level data in "/l0b" and sets hitMap.
	 */
	private static void scanLevelObjects() {
		System.gc();
		int pos = 0;
		// values holds up to 23 16-bit fields per record, so a record's size byte must not exceed
		// 23. params is a view of values[3..22].
		int[] values = new int[23];
		int[] params = new int[20];
		loadChunks("/l0b", false);
		byte[] dataBuffer = readChunk(currentLevel, false);
		hitMap = new boolean[10];
		while (pos < dataBuffer.length) {
			// Fields the record does not supply stay 0, so short records read 0 in params.
			for (int j = 0; j < 23; j++) {
				values[j] = 0;
			}
			// The first byte is the number of values; each value is 16-bit little-endian.
			int size = dataBuffer[pos++] & 255;
			short value = 0;
			for (int i = 0; i < size; i++) {
				// The cast sign-extends each value. For example, the bytes FF FF give -1.
				value = (short) ((dataBuffer[pos++] & 255) + ((dataBuffer[pos++] & 255) << 8));
				values[i] = value;
			}
			int type = values[0];
			for (int j = 0; j < 20; j++) {
				params[j] = values[j + 3];
			}
			// Type-0 records are skipped only after their bytes are read, so pos still advances
			// past them.
			if (type == 0) {
				continue;
			}
			// Only type 1 changes hitMap, and the index it sets depends on params[5], which is
			// values[8].
			switch (type) {
			case 1: {
				if (params[5] == 1) {
					switch (currentLevel) {
					case 0:
					case 1:
					case 4:
					case 5:
					case 8:
					case 9:
						hitMap[0] = true;
						break;
					case 2:
					case 6:
					case 10:
					case 11:
					case 12:
					case 13:
						hitMap[2] = true;
						break;
					}
				} else if (params[5] == 2) {
					hitMap[1] = true;
				} else if (params[5] == 3) {
					hitMap[4] = true;
				} else if (params[5] == 4) {
					switch (currentLevel) {
					case 0:
					case 1:
					case 4:
					case 5:
					case 6:
					case 8:
					case 9:
						hitMap[4] = true;
						break;
					case 2:
					case 10:
					case 11:
					case 12:
					case 13:
						hitMap[3] = true;
						break;
					}
				} else if (params[5] == 0) {
					switch (currentLevel) {
					case 2:
					case 10:
					case 11:
					case 12:
					case 13:
						hitMap[7] = true;
						break;
					}
				} else {
					switch (currentLevel) {
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						hitMap[6] = true;
						break;
					}
				}
				break;
			}
			}
		}
		closeChunks();
	}

    	
	/**
	 * Reads the map data in "/l0c".
	 */
	private static void loadTileMaps() {
		// Each map i uses two entries: 2i is a header and 2i+1 is the chunk table.
		loadChunks("/l0c", false);

		// Reads the data of each map.
		int i = 0;
		bgLayerCells = new byte[5][];
		bgLayerWidths = new int[5];
		bgLayerHeights = new int[5];
		bgLayerSizes = new int[5];
		bgLayerTileIds = new short[5][];

		for(i = 0; i < 5; i++) {
			byte[] header = readChunk(i << 1, false);
			bgLayerCells[i] = readChunk((i << 1) + 1, false);
			// Width and height are signed little-endian 16-bit values. For example, the header
			// bytes 20 00 10 00 give width 32, height 16 and area 512.
			bgLayerWidths[i] = (short)((header[0] & 255) | ((header[1] & 255) << 8));
			bgLayerHeights[i] = (short)((header[2] & 255) | ((header[3] & 255) << 8));
			bgLayerSizes[i] = bgLayerWidths[i] * bgLayerHeights[i];
			// Byte 4 gives how many 16-bit values follow from offset 5. The cast makes values of
			// 0x8000 or more negative.
			int count = header[4] & 255;
			bgLayerTileIds[i] = new short[count];
			int j = 0;
			for(int offset = 5; j < count; offset += 2) {
				int k = (header[offset] & 255) | ((header[offset + 1] & 255) << 8);
				bgLayerTileIds[i][j] = (short)k;
				j++;
			}
			System.gc();
		}
		closeChunks();
	}

    	/**
	 * Loads tile sets for all five maps, matching the five tables from loadTileMaps.
	 */
	private static void loadTileSets() {
		loadTileSetRange(0, 5);
	}

    	
	/**
	 * For each map i with from <= i < to, reads its tile set from the archive "/t" + mapTilesets[i].
	 */
	private static void loadTileSetRange(int from, int to) {
		for (int i = from; i < to; i++) {
			// Each map has its own archive, opened and closed within the loop. For example,
			// mapTilesets[2] = 7 opens "/t7".
			loadChunks(new StringBuffer().append("/t").append(mapTilesets[i]).toString(), false);
			bandTilesets[i] = new Animation();
			bandTilesets[i].load(readChunk(0, true), 0);
			unloadChunk(0);
			closeChunks();
		}
	}

    	private static void buildTileSets() {
		buildTileSetRange(0, 5);
	}

    	/**
	 * Needs loadTileMaps and loadTileSetRange to have run first for the same indices, because it
	 * reads bgLayerSizes, bgLayerCells, bgLayerTileIds and bandTilesets.
	 */
	private static void buildTileSetRange(int from, int to) {
		for (int i = from; i < to; i++) {
			markUsedTiles(bandTilesets[i], bgLayerSizes[i], bgLayerCells[i], bgLayerTileIds[i]);
			bandTilesets[i].createImages();
		}
		System.gc();
	}

    /*
     * Loads a level's map layers, object list and scripts from chunked resource files, builds tile
     * sprite sheets holding only the modules the map uses, and spawns the level's actors. It also
     * moves actors between scenes and runs cutscene scripts. All of this goes through static fields,
     * so order matters. loadLevel must run before loadTileset, and both before
     * buildLevelTileImages; enterStage then reads the object list in objectList. saveRespawnPoint
     * records a target position and player stats and snapshots actors through saveActorStates. The
     * next enterStage uses that target and calls restoreActorStates, which only acts when the level
     * is unchanged. startScript walks the scripts in scriptData and endCutscene undoes its player
     * and camera changes.
     */

    /**
     * chunkBase picks one entry from groups spaced 14 chunks apart. In /l0b, offsets 0, 14, 28 and
     * 42 give the object list, the scripts and the two text inputs. In /l0a they give the main
     * layer's header and cells, then the alternate layer's header and cells. Each file is closed
     * before the next one is opened.
     */
    private static void loadLevel(int chunkBase) {
        loadedLevel = chunkBase;
        System.gc();
        loadChunks("/l0b", false);
        objectList = readChunk(0 + chunkBase, false);
        scriptData = readChunk(14 + chunkBase, false);
        loadTextBlock(3, readChunk(28 + chunkBase, false), readChunk(42 + chunkBase, false));
        closeChunks();
        loadChunks("/l0a", false);
        byte[] header = readChunk(0 + chunkBase, false);
        mapCells = readChunk(14 + chunkBase, false);
        // header holds little-endian 16-bit values: columns, rows, then a tile index table
        mapWidth = (short)(header[0] & 255 | (header[1] & 255) << 8);
        mapHeight = (short)(header[2] & 255 | (header[3] & 255) << 8);
        mapSize = mapWidth * mapHeight;
        // The header's fifth byte counts the 16-bit entries that start at byte 5. With a count of
        // 3, bytes 5 to 10 are read as three little-endian shorts.
        tileIds = new short[header[4] & 255];
        int i = 0;
        int k    = 5;
        do {
            if(i >= tileIds.length) {
                break;
            }
            tileIds[i] = (short)((header[k] & 255) + ((header[k + 1] & 255) << 8));
            i++;
            k += 2;
        } while(true);
        System.gc();
        header = readChunk(28 + chunkBase, false);
        altMapCells = readChunk(42 + chunkBase, false);
        // The alternate layer is optional: its fields are assigned only when both its header chunk
        // and its cell chunk exist.
        if(header != null && altMapCells != null) {
            altMapWidth = (short)(header[0] & 255 | (header[1] & 255) << 8);
            altMapHeight = (short)(header[2] & 255 | (header[3] & 255) << 8);
            altMapSize = altMapWidth * altMapHeight;
            altTileIds = new short[header[4] & 255];
            i = 0;
            int j = 5;
            do {
                if(i >= altTileIds.length) {
                    break;
                }
                altTileIds[i] = (short)((header[j] & 255) + ((header[j + 1] & 255) << 8));
                i++;
                j += 2;
            } while(true);
            System.gc();
        }
        closeChunks();
        // The camera is put back at the origin so that no position from the previous level carries
        // over.
        camera.posX = 0;
        camera.posY = 0;
    }

    private static void loadTileset() {
        // The tileset file name comes from currentTileset, so a value of 3 opens "/t3". Chunk 0 is
        // unloaded once the sheet has parsed it, before the file is closed.
        loadChunks((new StringBuffer()).append("/t").append(currentTileset).toString(), false);
        tilesetSprite = new Animation();
        tilesetSprite.load(readChunk(0, true), 0);
        unloadChunk(0);
        closeChunks();
        // An entry of -1 in levelSecondTilesets for this level means the level has no second
        // tileset.
        int altTileset = levelSecondTilesets[currentLevel];
        if(altTileset != -1) {
            loadChunks((new StringBuffer()).append("/t").append(altTileset).toString(), false);
            secondTilesetSprite = new Animation();
            secondTilesetSprite.load(readChunk(0, true), 0);
            unloadChunk(0);
            closeChunks();
        }
    }

    /**
     * This needs tilesetSprite and the main map from the two loaders above. A non-null
     * altTileIds also needs secondTilesetSprite from loadTileset.
     */
    private static void buildLevelTileImages() {
        markUsedTiles(tilesetSprite, mapSize, mapCells, tileIds);
        tilesetSprite.createImages();
        if(altTileIds != null) {
            markUsedTiles(secondTilesetSprite, altMapSize, altMapCells, altTileIds);
            secondTilesetSprite.createImages();
        }
        System.gc();
    }

    // Loads only the modules used by the tiles that appear in the map data.
    private static void markUsedTiles(Animation anim, int count, byte[] data, short[] indexMap) {
        int[] used = new int[anim.framePartCounts.length];
        int[] usedIndices = new int[anim.moduleCount];
        for(int i = 0; i < anim.framePartCounts.length; i++) {
            used[i] = 0;
        }
        // Each map cell byte indexes indexMap, and the entry it finds is an animation index;
        // negative entries are skipped. A cell byte of 5 with indexMap[5] equal to 12 marks
        // animation 12 as used.
        for(int i = 0; i < count; i++) {
            short mapped;
            if((mapped = indexMap[data[i] & 255]) >= 0 && mapped != 0xffff) {
                used[mapped] = 1;
            }
        }
        for(int i = 0; i < used.length; i++) {
            if(used[i] == 1) {
                int frames = anim.framePartCounts[i] & 255;
                for(int j = 0; j < frames; j++) {
                    // Addition binds tighter than the shift, so the slot is (offset + j) * 4,
                    // since each frame record is four bytes whose first byte is a module index.
                    // With offset 10 and j 2, the slot is 48.
                    int slot = anim.frameOffsets[i] + j << 2;
                    usedIndices[anim.frameData[slot] & 255] = 1;
                }
            }
        }
        for(int i = 0; i < usedIndices.length; i++) {
            if(usedIndices[i] == 1) {
                // Only modules reached through some used frame are loaded, one module per call.
                anim.prepareImage(0, i, i, -1);
            }
        }
    }

    private static void enterStage() {
        int k;
        // The save bookkeeping runs only while autoScrollLevel is set. It reads a 40-byte block,
        // based at 0 for level 3 and at 160 otherwise, plus difficulty times 40. At level 1 and
        // difficulty 2 that is bytes 240 to 279. Bytes equal to 2 are cleared first, then all
        // forty are summed into levelItemCounts.
        if(autoScrollLevel) {
            flagByte = 0;
            int l = (currentLevel == 3 ? 0 : 160) + currentDifficulty * 40;
            int i = 0;
            for(k = l; k < l + 40; k++) {
                if(collectedItemMarks[k] == 2) {
                    collectedItemMarks[k] = 0;
                }
                i += collectedItemMarks[k];
            }

            levelItemCounts[(currentLevel * 4) + currentDifficulty] = (byte)i;
        }
        nextSpawnId = 0;
        spawningLevel = true;
        int height = 0;
        k = 0;
        enemiesSpawned = 0;
        comboCount = 0;
        int[] fields = new int[23];
        int[] values = new int[20];
        byte[] data = objectList;
        playerStartFound = 0;
        // Each record is a count byte followed by that many little-endian shorts: type, x, y, then
        // up to 20 values. fields is cleared for every record, so a short record leaves its
        // missing values at zero.
        while(height < data.length) {
            for(int i = 0; i < 23; i++) {
                fields[i] = 0;
            }

            int kind = data[height++] & 255;
            for(int j = 0; j < kind; j++) {
                fields[j] = (short)((data[height++] & 255) + ((data[height++] & 255) << 8));
            }

            kind = fields[0];
            int x = fields[1];
            int y = fields[2];
            // Map units are scaled by 16/22 with truncation, so an x of 44 gives 32 and an x of 45
            // also gives 32.
            int gridX = ((x * 16) / 22);
            int gridY = ((y * 16) / 22);
            for(int i = 0; i < 20; i++) {
                values[i] = fields[i + 3];
            }
            int actorIndex = -1;
            int actorType = -1;
            if(kind == 0) {
                playerStartFound = 1;
                // saveRespawnPoint leaves a target in playerStartX and playerStartY, and that
                // target wins. Only when both are -1, as after resetSceneState, is the map's start
                // used. Positions keep 8 fractional bits, so grid 32 becomes 8192.
                if(playerStartX == -1 && playerStartY == -1) {
                    playerStartX = gridX << 8;
                    playerStartY = gridY << 8;
                    playerStartFacingLeft = values[0] != 0;
                }
                registerActor(player);
                player.reset(18954, playerStartX, playerStartY, playerStartFacingLeft, values[1], values[4]);
                updateCamera();
                // The camera jumps to the start point that updateCamera worked out, so it does not
                // scroll in from its old place.
                camera.posX = cameraTargetX;
                camera.posY = cameraTargetY;
                lastTileX = lastTileY = -1;
            } else {
                // An objectKindCodes entry keeps the actor index in bits 8 to 23 and the type in
                // the low byte. Type 255 means none, 253 means the world's sprite type, and 254
                // means defaultTarget, which also yields -1.
                actorIndex = objectKindCodes[kind] >> 8 & 65535;
                actorType = objectKindCodes[kind] & 255;
                if(actorType == 254) {
                    actorType = defaultTarget();
                } else
                if(actorType == 255) {
                    actorType = -1;
                } else
                if(actorType == 253) {
                    actorType = spriteTypeForWorld();
                }
            }
            if(actorIndex >= 0) {
                // The reference is not kept here. Records whose objectKindCodes give a negative
                // index make no actor.
                new Actor(actorIndex, actorType, gridX, gridY, values);
            }
        }
        // spawningLevel stays set for the whole spawn loop. restoreActorStates runs only after
        // every actor exists, so saved states can find their actors.
        spawningLevel = false;
        restoreActorStates();
        if(entryCommand != 0) {
            // A nonzero offset recorded by saveRespawnPoint is replayed as a command once the stage is
            // built.
            handleCommand(entryCommand, 1);
        }
        elapsedTicks = entryTicks;
        System.gc();
    }

    private static int defaultTarget() {
        return -1;
    }

    private static int spriteTypeForWorld() {
        // Levels 2, 6 and 11 use type 44, levels 4 and 10 use type 37, and every other level uses
        // 49.
        if(currentLevel == 2 || currentLevel == 6 || currentLevel == 11) {
            return 44;
        }
        if(currentLevel == 4 || currentLevel == 10) {
            return 37;
        }
        return 49;
    }

    private static void resetSceneState() {
        // Setting both values to -1 makes the next enterStage use the map's own player start.
        // Clearing entryStats[0] drops the pending marker that saveRespawnPoint sets to 1.
        playerStartX = playerStartY = -1;
        entryTicks = 0;
        playerStartFacingLeft = false;
        entryCommand = 0;
        actorBackups = null;
        removedIdCount = 0;
        actorBackupCount = 0;
        backupRemovedCount = 0;
        entryStats[0] = 0;
    }

    private static void saveActorStates() {
        backupLevel = currentLevel;
        actorBackupCount = 0;
        // At most 500 actor states fit in the buffer.
        actorBackups = new int[500][];
        System.gc();
        for(int i = 0; i < levelActorCount; i++) {
            // Taken together, the two tests keep type 19211 only in state 2 or 3 and keep every
            // other type. Types 18954, 1042, 1043, 136 and 1053 are then left out.
            if(levelActors[i].typeId == 19211 && (levelActors[i].state == 3 || levelActors[i].state == 2) || levelActors[i].typeId == 92 && levelActors[i].state == 7 || levelActors[i].typeId != 19211) {
                    if(levelActors[i].typeId != 18954 && levelActors[i].typeId != 1042 && levelActors[i].typeId != 1043 && levelActors[i].typeId != 136 && levelActors[i].typeId != 1053) {
                        actorBackups[actorBackupCount] = levelActors[i].saveState();
                        actorBackupCount++;
                    }
            }
        }

        for(int i = 0; i < removedIdCount; i++) {
            backupRemovedIds[i] = removedIds[i];
        }

        // The removedIds entries and tickCount are saved next to the actor states so
        // restoreActorStates can put them back.
        backupRemovedCount = removedIdCount;
        backupTickCount = tickCount;
    }

    private static void restoreActorStates() {
        // Saved state is applied only to the level it was taken from; on any other level nothing
        // is restored.
        if(backupLevel != currentLevel) {
            return;
        }
        for(int i = 0; i < backupRemovedCount; i++) {
            removedIds[i] = backupRemovedIds[i];
        }

        removedIdCount = backupRemovedCount;
        for(int i = 0; i < levelActorCount; i++) {
            for(int j = 0; j < actorBackupCount; j++) {
                // A saved record is matched to an actor by comparing its first element with the
                // actor's spawnId. If several records match, the last one wins.
                if(actorBackups[j][0] == levelActors[i].spawnId) {
                    levelActors[i].restoreState(actorBackups[j]);
                }
            }
        }

        tickCount = backupTickCount;
    }

    private static void settleActorsInView() {
        for(int i = 0; i < hostileCount; i++) {
            Actor unit;
            (unit = hostiles[i]).updateScreenPosition();
            // When hit flag 1 is set, an actor already in state or phase 2 is destroyed and has
            // bit 30 of its flags cleared; any other actor is clamped to its range instead.
            if(unit.isVisible(1)) {
                if(unit.state == 2 || unit.phase == 2) {
                    unit.state = unit.phase = 2;
                    unit.attributes[29] = unit.attributes[14] = -1;
                    unit.destroy(true);
                    unit.flags &= 0xbfffffff;
                } else {
                    clampToRange(unit);
                }
            }
        }

        for(int i = 0; i < itemCount; i++) {
            Actor unit;
            (unit = items[i]).updateScreenPosition();
            if(unit.isVisible(1)) {
                if(unit.state == 2 || unit.phase == 2) {
                    // Items only set state to 2 and clear attribute 17, unlike actors, which also
                    // set phase and clear attributes 14 and 29.
                    unit.state = 2;
                    unit.attributes[17] = -1;
                    unit.destroy(true);
                    unit.flags &= 0xbfffffff;
                } else {
                    clampToRange(unit);
                }
            }
        }
    }

    private static void clampToRange(Actor unit) {
        if(unit.typeId != 19211 && unit.typeId != 17420 && unit.typeId != 92) {
            return;
        }
        // Only types 19211 and 17420 are moved, and only when posX lies outside the range from
        // attributes[5] to attributes[6].
        if(unit.typeId == 92 || unit.posX >= unit.attributes[5] && unit.posX <= unit.attributes[6]) {
            return;
        }
        // The actor goes to the bound farther from the player. With the player at 100 and a range
        // of 0 to 80, the distances are 100 and 20, so posX becomes 0.
        if(abs(player.posX - unit.attributes[5]) > abs(player.posX - unit.attributes[6])) {
            unit.posX = unit.attributes[5];
        } else {
            unit.posX = unit.attributes[6];
        }
    }

    public static void saveRespawnPoint(int tileX, int tileY, boolean done, int offset) {
        // The tile is stored with 8 fractional bits, as enterStage expects when it places the
        // player.
        playerStartX = tileX << 8;
        playerStartY = tileY << 8;
        entryTicks = elapsedTicks;
        playerStartFacingLeft = done;
        entryCommand = offset;
        // Slot 0 marks a pending transfer, and slots 1 to 14 carry the player's stats and
        // counters; slot 6 is not written.
        entryStats[0] = 1;
        entryStats[1] = player.attributes[5];
        entryStats[2] = player.attributes[6];
        entryStats[3] = player.attributes[13];
        entryStats[4] = player.attributes[14];
        entryStats[5] = player.attributes[35];
        entryStats[7] = player.health;
        entryStats[8] = player.attributes[23];
        entryStats[9] = bonusBase;
        entryStats[10] = enemiesDefeated;
        entryStats[11] = player.attributes[43];
        entryStats[12] = bonusCount3;
        entryStats[13] = saveIndex;
        entryStats[14] = levelItemsCollected;
        saveActorStates();
    }

    /**
     * Builds the scene again around the target that saveRespawnPoint kept, as the retry from the last
     * scene does in updateGame (clearActorArrays, enterStage, resetState(4), snapCamera): no other
     * code path rebuilds a scene after saveRespawnPoint (a level load resets the scene state). Added
     * for the door objects (Actor), which call it right after saveRespawnPoint.
     */
    public static void respawnAtSavedPoint() {
        clearActorArrays();
        enterStage();
        resetState(4);
        snapCamera();
        hudDirtyBits = -1;
    }

    public static void startScript(int scriptIndex, int mode) {
        scriptHalted = false;
        if(!cutsceneRunning) {
            scriptStarted = cutsceneRunning = true;
            cutsceneStep = 19;
        }
        if(scriptIndex < 0) {
            scriptNumber = -1;
            player.flags |= 0x20000000;
            // Clearing the low 8 bits drops the fractional part of the camera position.
            sceneCameraX = camera.posX & 0xffffff00;
            sceneCameraY = camera.posY & 0xffffff00;
            sceneCameraGoalX = sceneCameraGoalY = sceneEaseSteps = 0;
            return;
        }
        scriptNumber = 0;
        // Entries start at offset 1 of scriptData. With a first length of 5, script 1 starts at
        // offset 1 + 2 + 5 = 8.
        scriptStart = 1;
        // Each script is stored as a little-endian length followed by its bytes
        scriptEnd = (short)((scriptData[scriptStart] & 255) + ((scriptData[scriptStart + 1] & 255) << 8));
        while(scriptNumber < scriptIndex)  {
            scriptNumber++;
            scriptStart = scriptStart + 2 + scriptEnd;
            scriptEnd = (short)((scriptData[scriptStart] & 255) + ((scriptData[scriptStart + 1] & 255) << 8));
        }
        // After this step scriptStart points at the script's first byte and scriptEnd holds the
        // offset just past its end.
        scriptStart += 2;
        scriptEnd = scriptStart + scriptEnd;
        scriptPos = scriptStart;
        scriptOpCount = scriptWait = 0;
        player.flags |= 0x20000000;
        sceneCameraX = camera.posX & 0xffffff00;
        sceneCameraY = camera.posY & 0xffffff00;
        sceneCameraGoalX = sceneCameraGoalY = sceneEaseSteps = 0;
        sceneActors = new Actor[16];
        sceneAnimBases = new int[32];
        hudDirtyBits = -1;
        scriptInPlay = mode != 1 ? false : true;
        // In mode 1 the scene is stepped once at step 3, and the camera's position then becomes
        // both the target and the start before moving on to step 2.
        if(scriptInPlay) {
            cutsceneStep = 3;
            runScript();
            sceneCameraX = sceneCameraGoalX = camera.posX;
            sceneCameraY = sceneCameraGoalY = camera.posY;
            sceneEaseSteps = 0;
            cutsceneStep = 2;
        }
        // Script 1 of chunk base 0 is stepped through steps 3 and 2 at once.
        if(scriptIndex == 1 && loadedLevel == 0) {
            cutsceneStep = 3;
            runScript();
            cutsceneStep = 2;
            runScript();
        }
    }

    private static void endCutscene() {
        if(!cutsceneRunning) {
            return;
        } else {
            scriptStarted = false;
            cutsceneRunning = false;
            scriptInPlay = false;
            captionId = -1;
            // This sets bit 31 on the player and clears bits 29 and 23. Bit 29 was set by
            // startScript, and bit 23 is also cleared on every actor below.
            player.flags |= 0x80000000;
            player.flags &= 0xdfffffff;
            player.flags &= 0xff7fffff;
            player.state = 1;
            Actor.clearTargets();
            Actor.clearTargets();
            for(int i = 0; i < hostileCount; i++) {
                hostiles[i].flags &= 0xff7fffff;
            }

            // If the script placed sceneActors[0], the player takes its facing bit and its
            // position, 1792 (7 whole units) above it.
            if(sceneActors != null && sceneActors[0] != null) {
                if((sceneActors[0].flags & Actor.FLAG_MIRROR) != 0) {
                    player.flags |= Actor.FLAG_MIRROR;
                } else {
                    player.flags &= ~Actor.FLAG_MIRROR;
                }
                player.posX = sceneActors[0].posX;
                player.posY = sceneActors[0].posY - 1792;
            }
            sceneActors = null;
            sceneAnimBases = null;
            lockInput(2);
            return;
        }
    }

    /*
     * Plays scripted cutscenes on a 240 by 320 canvas, with all state held in shared static fields.
     * Each frame, runScript reads opcodes from scriptData, starting at the cursor scriptPos and
     * stopping at the end offset scriptEnd. The opcodes fill and change up to 16 actor slots and
     * move an eased camera target. Opcode 43 passes numbered commands to handleCommand, which shows
     * text, plays sounds, hurts the player, starts scripts and creates portrait actors.
     * drawCutsceneBars and paintCutsceneActors draw the letterbox bars, text, portraits and actors
     * from that same state, and redrawFlags bits 1 and 2 ask for the top and bottom bars to be
     * repainted.
     */

    // Steps the cutscene script held in scriptData until it waits or ends.
    private static void runScript() {
        // At the first bar step, when not paused, this clears the top bit of player.flags and sets
        // bit 0x800000, whether or not the script moves on this frame.
        int i;
        if (cutsceneStep == 0 && !scriptInPlay) {
            player.flags &= 0x7FFFFFFF;
            player.flags |= 0x800000;
        }
        // A value of -1 here ends the cutscene at once. The title band is drawn and the game
        // restarts, but only while cutsceneStep is 3 or less, and the script never runs.
        if (scriptNumber == -1) {
            if (cutsceneStep <= 3) {
                drawStageEndBand();
                beginStageEnd();
            }
            return;
        }
        // Once cutsceneStep is 3 or more, the script pauses and the actors are not updated.
        if (cutsceneStep >= 3) {
            return;
        }
        // Counts down the text timer that command 2 sets. On reaching zero it drops the shown text
        // (-1) and marks the top bar for repaint so the text is erased.
        if (cutsceneStep == 0 && captionTimer > 0) {
            captionTimer--;
            if (captionTimer == 0) {
                captionId = -1;
                redrawFlags |= 1;
            }
        }
        // The cursor is at the end and no wait is pending, so the scene closes and the view and
        // camera jump to the final target instead of easing there.
        if (scriptPos == scriptEnd && scriptWait == 0) {
            endCutscene();
            cameraTargetX = sceneCameraX;
            cameraTargetY = sceneCameraY;
            camera.posX = sceneCameraX;
            camera.posY = sceneCameraY;
            return;
        }
        // The skip key (bit 0x8000) clears the text, the halt and all four portrait slots, then
        // calls runScript over and over until the script ends. It clears airborne on every pass,
        // so command 210 cannot stop the skip, and it snaps the camera each time.
        if ((pressedKeys & 0x8000) != 0 && !scriptInPlay) {
            captionId = -1;
            scriptHalted = false;
            topPortrait = null;
            bottomPortrait = null;
            topIcon = null;
            bottomIcon = null;
            lockInput(2);
            while (scriptPos != scriptEnd || scriptWait != 0) {
                runScript();
                scriptHalted = false;
                cameraTargetX = sceneCameraX;
                cameraTargetY = sceneCameraY;
                camera.posX = sceneCameraX;
                camera.posY = sceneCameraY;
            }
            return;
        }
        // The advance keys (mask 16416) first resume a halted script. If nothing is halted, they
        // clear the text and run the script fast until it ends, shows new text (captionId
        // is no longer -1) or halts again.
        if ((pressedKeys & 16416) != 0 && !scriptInPlay) {
            if (scriptHalted) {
                scriptHalted = false;
                return;
            } else {
                captionId = -1;
                lockInput(2);
                while ((scriptPos != scriptEnd || scriptWait != 0) && captionId == -1 && !scriptHalted) {
                    runScript();
                    cameraTargetX = sceneCameraX;
                    cameraTargetY = sceneCameraY;
                    camera.posX = sceneCameraX;
                    camera.posY = sceneCameraY;
                }
                return;
            }
        }
        // Each step moves the target 1/n of the way to the goal, where n is the steps left, so it
        // lands on the goal exactly. Easing from 0 toward 1000 with n=4 gives 250, 500, 750 and
        // then 1000.
        if (sceneEaseSteps > 0) {
            sceneCameraX = ((sceneEaseSteps - 1) * sceneCameraX + sceneCameraGoalX) / sceneEaseSteps;
            sceneCameraY = ((sceneEaseSteps - 1) * sceneCameraY + sceneCameraGoalY) / sceneEaseSteps;
            sceneEaseSteps--;
        }
        // Actors with bit 0x20000000 set are frozen. Actors with bit 0x8000000 set are reset and
        // stopped once their animation finishes, before update runs.
        for (i = 0; i < 16; i++) {
            Actor actor;
            if ((actor = sceneActors[i]) != null && (actor.flags & 0x20000000) == 0) {
                if ((actor.flags & 0x8000000) != 0 && actor.isAnimationFinished()) {
                    actor.resetAnimation();
                    actor.moveX = 0;
                    actor.moveY = 0;
                }
                actor.tick();
            }
        }
        // Runs opcodes in one frame until a halt, a wait, the end of the script or a blocking
        // opcode 41 returns early.
        do {
            if (scriptHalted) {
                return;
            }
            if (scriptWait > 0) {
                scriptWait--;
                return;
            }
            if (scriptPos >= scriptEnd) {
                return;
            }
            // savedPos lets opcode 41 set the cursor back, so the same opcode is tried again next
            // frame.
            int savedPos = scriptPos;
            byte opcode = scriptData[scriptPos++];
            scriptOpCount++;
            switch (opcode) {
                case 11:
                    // Script coordinates are scaled into fixed-point world coordinates
                    int rawX = scriptData[scriptPos] & 0xFF | (scriptData[scriptPos + 1] & 0xFF) << 8;
                    // Raw 22 gives 22<<8 = 5632, then /22 = 256, then *16 = 4096. The (short) cast
                    // makes 0xFFFF equal -1 before scaling, and the goal is the negated point.
                    int xOff = ((short) rawX << 8) / 22 * 16;
                    scriptPos += 2;
                    int rawY = scriptData[scriptPos] & 0xFF | (scriptData[scriptPos + 1] & 0xFF) << 8;
                    int yOff = ((short) rawY << 8) / 22 * 16;
                    scriptPos += 2;
                    // The fifth operand byte is the easing step count. Zero sets the target at
                    // once, and any other value eases over that many frames through sceneEaseSteps.
                    i = scriptData[scriptPos++] & 0xFF;
                    sceneCameraGoalX = -xOff;
                    sceneCameraGoalY = -yOff;
                    if (i == 0) {
                        sceneCameraX = sceneCameraGoalX;
                        sceneCameraY = sceneCameraGoalY;
                    }
                    sceneEaseSteps = i;
                    break;
                case 21:
                    // Operands are the slot, one byte that is skipped, the sprite type, x, y (both
                    // scaled like opcode 11) and an extra byte given to the constructor.
                    int slot = scriptData[scriptPos++] & 0xFF;
                    scriptPos++;
                    int spriteType = scriptData[scriptPos++] & 0xFF;
                    int px = scriptData[scriptPos] & 0xFF | (scriptData[scriptPos + 1] & 0xFF) << 8;
                    px = ((short) px << 8) / 22 * 16;
                    scriptPos += 2;
                    int py = scriptData[scriptPos] & 0xFF | (scriptData[scriptPos + 1] & 0xFF) << 8;
                    py = ((short) py << 8) / 22 * 16;
                    scriptPos += 2;
                    int extra = scriptData[scriptPos++] & 0xFF;
                    // Some sprite types in the script are remapped to other indices before lookup.
                    // For example, 17 becomes 20, and a type not listed is kept as it is.
                    switch (spriteType) {
                        case 17:
                            spriteType = 20;
                            break;

                        case 30:
                            spriteType = 31;
                            break;

                        case 29:
                            spriteType = 55;
                            break;

                        case 35:
                            spriteType = 36;
                            break;

                        case 40:
                            spriteType = 42;
                            break;

                        case 42:
                            spriteType = 44;
                            break;

                        case 49:
                            spriteType = 51;
                            break;

                        case 50:
                            spriteType = 52;
                            break;

                        case 51:
                            spriteType = 53;
                            break;

                        default:
                            break;
                    }
                    // If the sprite for that type is not loaded, no actor is made and the slot
                    // keeps its old contents, but all operands have already been read.
                    if (sprites[spriteType] == null) {

                    } else {
                        sceneActors[slot] = new Actor(spriteType, 0, 0, extra);
                        sceneActors[slot].posX = px;
                        sceneActors[slot].posY = py;
                        if (spriteType == 51 || spriteType == 53) {
                            sceneActors[slot].flags |= 0x4000000;
                            // player.attributes[5] picks the variant: 8 gives 2, 2 gives 3, 16
                            // gives 5, 4 gives 4 and 32 gives 6. Any other value gives 1. Command
                            // 214 uses the same mapping.
                            if (player.attributes[5] == 8) {
                                sceneActors[slot].variant = 2;
                            } else if (player.attributes[5] == 2) {
                                sceneActors[slot].variant = 3;
                            } else if (player.attributes[5] == 16) {
                                sceneActors[slot].variant = 5;
                            } else if (player.attributes[5] == 4) {
                                sceneActors[slot].variant = 4;
                            } else if (player.attributes[5] == 32) {
                                sceneActors[slot].variant = 6;
                            } else {
                                sceneActors[slot].variant = 1;
                            }
                            if (unlockFlags[12] == 1) {
                                sceneActors[slot].sprite.palette = 1;
                            }
                        } else if (spriteType == 52) {
                            if (currentDifficulty == 3) {
                                sceneActors[slot].sprite.palette = 4;
                            }
                        } else if (spriteType == 55 && currentDifficulty == 3) {
                            sceneActors[slot].sprite.palette = 2;
                        }
                    }
                    break;

                case 22:
                    // Empties the slot, so the actor is no longer updated or drawn.
                    i = scriptData[scriptPos++] & 0xFF;
                    sceneActors[i] = null;
                    break;

                case 23:
                    i = scriptData[scriptPos++] & 0xFF;
                    // readInt reads the 4-byte mask at the cursor, and the cursor is then moved
                    // past those 4 bytes. Opcode 24 reads its mask the same way.
                    int k = readInt(scriptData, scriptPos);
                    scriptPos += 4;
                    sceneActors[i].flags |= k;
                    break;

                case 24:
                    i = scriptData[scriptPos++] & 0xFF;
                    int bk = readInt(scriptData, scriptPos);
                    scriptPos += 4;
                    sceneActors[i].flags &= ~bk;
                    break;

                case 25:
                    int slot2 = scriptData[scriptPos++] & 0xFF;
                    // A byte of 255 stands for -1. Only when both values are -1 is targetMode
                    // reset to 0; if just one is -1, the target is still set with mode -1.
                    int f = scriptData[scriptPos++] & 0xFF;
                    if (f == 255) {
                        f = -1;
                    }
                    int g = scriptData[scriptPos++] & 0xFF;
                    if (g == 255) {
                        g = -1;
                    }
                    if (f < 0 && g < 0) {
                        sceneActors[slot2].targetMode = 0;
                    } else {
                        sceneActors[slot2].targetX = f;
                        sceneActors[slot2].targetY = g;
                        sceneActors[slot2].targetMode = -1;
                    }
                    break;

                case 26:
                    int i2 = scriptData[scriptPos++] & 0xFF;
                    i = scriptData[scriptPos++] & 0xFF;
                    sceneActors[i2].setAnimation(i);
                    break;

                case 27:
                    int i3 = scriptData[scriptPos++] & 0xFF;
                    i = scriptData[scriptPos++] & 0xFF;
                    // The third byte picks a sceneAnimBases entry, set by opcode 46, that is added
                    // to the animation index.
                    int i4 = scriptData[scriptPos++] & 0xFF;
                    sceneActors[i3].setAnimation(i + sceneAnimBases[i4]);
                    break;

                case 29:
                    i = scriptData[scriptPos++] & 0xFF;
                    sceneActors[i].resetAnimation();
                    break;

                case 30:
                    i = scriptData[scriptPos++] & 0xFF;
                    // Signed 16-bit coordinates, shifted left by 8 only. There is no /22*16
                    // scaling as in opcodes 11 and 21, so a raw 10 gives 2560.
                    int i5 = (short) (scriptData[scriptPos] & 0xFF | (scriptData[scriptPos + 1] & 0xFF) << 8);
                    scriptPos += 2;
                    int i6 = (short) (scriptData[scriptPos] & 0xFF | (scriptData[scriptPos + 1] & 0xFF) << 8);
                    scriptPos += 2;
                    sceneActors[i].posX = i5 << 8;
                    sceneActors[i].posY = i6 << 8;
                    break;

                case 33:
                    i = scriptData[scriptPos++] & 0xFF;
                    int i7 = scriptData[scriptPos++] & 0xFF;
                    sceneActors[i].sprite.palette = i7;
                    break;

                case 41:
                    // Waits on this opcode until the actor's animation has finished
                    i = scriptData[scriptPos++] & 0xFF;
                    if (!sceneActors[i].isAnimationFinished()) {
                        // The opcode counter is also set back, so a blocked opcode is not counted
                        // twice.
                        scriptPos = savedPos;
                        scriptOpCount--;
                        return;
                    }
                    break;

                case 42:
                    // A wait of 3 takes the count to 2 in this same call. The next two calls take
                    // it to 1 and then 0, and the call after those runs opcodes again.
                    scriptWait = scriptData[scriptPos++] & 0xFF;
                    break;

                case 43:
                    i = scriptData[scriptPos++] & 0xFF;
                    int i8 = scriptData[scriptPos++] & 0xFF;
                    handleCommand(i, i8);
                    break;

                case 46:
                    int i9 = scriptData[scriptPos++] & 0xFF;
                    int i10 = scriptData[scriptPos++] & 0xFF;
                    sceneAnimBases[i9] = i10;
                    break;

                // An unknown opcode uses only its own byte, so any operands it has would be read
                // as opcodes.
                default:
                    break;
            }
        } while (scriptPos != scriptEnd);
    }

    private static void drawCutsceneActors() {
        // Draws the actors onto the screen Graphics that drawCutsceneBars and drawStageEndBand also
        // use.
        paintCutsceneActors(graphics);
    }

    private static void paintCutsceneActors(Graphics g) {
        if (cutsceneStep >= 3) {
            return;
        }
        if (sceneActors == null) {
            return;
        }
        // Slots are drawn from 15 down to 0, so lower-numbered slots land on top. Each actor is
        // moved down 0x700 fixed-point units (7 whole units) just for the draw and then moved
        // back, so its logical position is not changed.
        for (int i = 15; i >= 0; i--) {
            if (sceneActors[i] != null) {
                sceneActors[i].posY += 0x700;
                sceneActors[i].paint(g);
                sceneActors[i].posY -= 0x700;
            }
        }
    }

    private static void drawCutsceneBars() {
        Animation sprite = sprites[4];
        graphics.setClip(0, 0, 240, 320);
        int width = 52;
        int bottomHeight = 52;
        // Each call lowers cutsceneStep by 8, never below 0. A resulting step of 9 or more sets
        // both bar heights to 160*(20-step)/100, so step 9 gives 17. Smaller steps use
        // 160*(step+2)/100, which replaces the default 52 only if it is larger, so step 2 gives 6
        // and the bars stay 52. Either way, both bars are marked for repaint.
        if (cutsceneStep > 0) {
            cutsceneStep -= 8;
            if (cutsceneStep < 0) {
                cutsceneStep = 0;
            }
            int barHeight = 160 * (cutsceneStep >= 9 ? 20 - cutsceneStep : cutsceneStep + 2) / 100;
            if (cutsceneStep >= 9) {
                bottomHeight = width = barHeight;
            } else {
                if (barHeight > width) {
                    bottomHeight = width = barHeight;
                }
            }
            redrawFlags |= 3;
        }
        // Bit 0 is cleared before the top bar is repainted, so the bar is drawn only on frames
        // that ask for it. Setting the bit again, as commands 3, 211 and 212 do, requests another
        // repaint.
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= -2;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 0 + width);
            graphics.setColor(10039808);
            graphics.drawLine(0, width - 1, 240, width - 1);
            graphics.setColor(10039808);
            graphics.fillRect(0, width - 3, 240, 2);
            // Text id -1 means no caption. Any other value is looked up in text group 3 and
            // wrapped into a box inside the top bar.
            if (captionId != -1) {
                graphics.setColor(4883629);
                fontSprite.palette = 3;
                fontSprite.drawText(graphics, getText(3, captionId), 38, 24, 202, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        // Bit 1 is the bottom bar's repaint request. It is cleared the same way as bit 0 and set
        // by commands 215 and 216.
        if ((redrawFlags & 2) != 0) {
            redrawFlags &= -3;
            graphics.setColor(0);
            graphics.fillRect(0, 320 - bottomHeight, 240, bottomHeight + 0);
            graphics.setColor(10039808);
            graphics.drawLine(0, 320 - bottomHeight, 240, 320 - bottomHeight);
            graphics.setColor(10039808);
            graphics.fillRect(0, 321 - bottomHeight, 240, 2);
        }
        // When the actor slots exist, the label, the choice list and frame 34 of sprites[4] are
        // drawn on every call, not only when a bar is repainted.
        if (sceneActors != null) {
            fontSprite.palette = 1;
            fontSprite.drawText(graphics, getText(2, 345), 120, 285, Graphics.HCENTER | Graphics.BOTTOM);
            drawChoices(graphics, 94, 97);
            sprite.drawFrame(graphics, 34, 10, 320, 1, 0, 0);
        }
        // Icons are drawn before portraits in each pair. The top portrait passes true and the
        // bottom portrait passes false.
        if (topIcon != null) {
            topIcon.drawIcon(graphics, true);
        }
        if (topPortrait != null) {
            topPortrait.drawPortrait(graphics, true);
        }
        if (bottomIcon != null) {
            bottomIcon.drawIcon(graphics, true);
        }
        if (bottomPortrait != null) {
            bottomPortrait.drawPortrait(graphics, false);
        }
    }

    private static void drawStageEndBand() {
        // Clears the whole screen, then draws a filled band at rows 150 to 172 with double lines
        // at 148-149 and 173-174. The title string is centred near row 160.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(10039808);
        graphics.drawLine(0, 149, 240, 149);
        graphics.drawLine(0, 148, 240, 148);
        graphics.drawLine(0, 173, 240, 173);
        graphics.drawLine(0, 174, 240, 174);
        graphics.setColor(15502080);
        graphics.fillRect(0, 150, 240, 23);
        bannerSprite.palette = 0;
        bannerSprite.drawText(graphics, getText(2, 163), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        // The font palette is put back to 1 because callers draw text with that palette after
        // this.
        fontSprite.palette = 1;
    }

    private static void setAutoScrollSpeed(int level) {
        // Turns the step into fixed point (512 per step), scales it by 22/16, rounds down to a
        // multiple of 256 and scales it back. Step 1 gives 704, then 512, then 8192/22 = 372. Step
        // 3 gives 2112, then 2048, then 1489.
        scrollStep = level;
        scrollSpeed = 512 * scrollStep;
        scrollSpeed = scrollSpeed * 22 >> 4;
        scrollSpeed &= -256;
        scrollSpeed = (scrollSpeed << 4) / 22;
    }

    public static void handleCommand(int cmd, int arg) {
        int i;
        // Command 2 sets the frame countdown after which runScript clears the caption.
        if (cmd == 2) {
            captionTimer = arg;
        } else if (cmd == 3) {
            captionId = arg;
            redrawFlags |= 1;
        } else if (cmd >= 100 && cmd <= 199) {
            // Commands 100 to 199 are group ids. Every entry in levelActors whose groupId matches is
            // triggered with arg.
            for (i = 0; i < levelActorCount; i++) {
                if (levelActors[i].groupId == cmd) {
                    levelActors[i].trigger(arg);
                }
            }
        } else if (cmd == 241) {
            // Damage other than 100 can never kill, because health is clamped to 1 and a hit
            // action is played. Damage of exactly 100 may bring health to 0 and plays no action.
            // Both set bit 0x20000 of hudDirtyBits and reset comboCount2.
            if (arg != 100) {
                player.health -= arg;
                if (player.health <= 0) {
                    player.health = 1;
                }
                player.playAction(55, 1, false);
            } else {
                player.health -= arg;
                if (player.health <= 0) {
                    player.health = 0;
                }
            }
            hudDirtyBits |= 0x20000;
            comboCount2 = 0;
        } else if (cmd == 250) {
            // Script sound ids are mapped to playSound ids. For example, 1 becomes 29 and 55
            // becomes 4, and ids not listed are played unchanged.
            switch (arg) {
                case 1:
                    arg = 29;
                    break;

                case 40:
                    arg = 14;
                    break;

                case 41:
                    arg = 6;
                    break;

                case 42:
                    arg = 15;
                    break;

                case 43:
                    arg = 16;
                    break;

                case 44:
                    arg = 17;
                    break;

                case 45:
                    arg = 18;
                    break;

                case 46:
                    arg = 19;
                    break;

                case 47:
                    arg = 20;
                    break;

                case 48:
                    arg = 21;
                    break;

                case 49:
                    arg = 22;
                    break;

                case 50:
                    arg = 23;
                    break;

                case 51:
                    arg = 24;
                    break;

                case 52:
                    arg = 25;
                    break;

                case 53:
                    arg = 26;
                    break;

                case 54:
                    arg = 27;
                    break;

                case 55:
                    arg = 4;
                    break;

                case 56:
                    arg = 28;
                    break;

                default:
                    break;
            }
            playSound(arg);
        } else if (cmd == 251) {
            // With arg -1, the script starts only if no actor lock, camera lock or either target
            // in state 4 blocks it. Any other arg skips this check. Command 239 does the same but
            // only at difficulty 0.
            if (arg != -1 || (!Actor.locked && !cameraLocked && (Actor.primaryTarget == null || !Actor.primaryTarget.hasState(4)) && (Actor.secondaryTarget == null || !Actor.secondaryTarget.hasState(4)))) {
                resumeGame();
                startScript(arg, 0);
            }
        } else if (cmd == 239 && currentDifficulty == 0) {
            if (arg != -1 || (!Actor.locked && !cameraLocked && (Actor.primaryTarget == null || !Actor.primaryTarget.hasState(4)) && (Actor.secondaryTarget == null || !Actor.secondaryTarget.hasState(4)))) {
                resumeGame();
                startScript(arg, 0);
            }
        } else if (cmd == 246) {
            // Command 246 starts the script only when music is on.
            if (hintsOn) {
                resumeGame();
                startScript(arg, 0);
            }
        } else if (cmd == 255) {
            if (!Actor.locked && !cameraLocked && (Actor.primaryTarget == null || !Actor.primaryTarget.hasState(4)) && (Actor.secondaryTarget == null || !Actor.secondaryTarget.hasState(4))) {
                startScript(-1, 0);
            }
        } else if (cmd == 254) {
            // Both branches prepare a respawn. A nonzero arg also sets popupTimer to 30.
            if (arg == 0) {
                lockCamera();
            } else {
                lockCamera();
                popupTimer = 30;
            }


        } else if (cmd == 253) {
            setAutoScrollSpeed(arg);
        } else if (cmd == 247) {
            // Skipped when player.attributes[16] is 1. Otherwise popupTimer is set to 80, and arg
            // is run again as a command id with argument 1, so arg must itself be a valid command.
            if (player.attributes[16] != 1) {
                resumeGame();
                lockCamera();
                popupTimer = 80;
                handleCommand(arg, 1);
            }
        } else if (cmd == 248) {
            if (player.attributes[16] != 1) {
                resumeGame();
                // An arg of 1 or more is used as the popupTimer value. An arg of 0 or less unlocks
                // the camera instead of preparing a respawn.
                if (arg >= 1) {
                    lockCamera();
                    popupTimer = arg;
                } else {
                    cameraLocked = false;
                }
            }
        } else if (cmd == 249) {
            Actor.globalFlags |= arg;
        } else if (cmd == 210) {
            scriptHalted = true;
        } else if (cmd == 211) {
            int[] emptyStats = new int[0];
            // portraitCount is wrapped to 0 when it reaches 8, and portraitIconCount when it
            // reaches 2, before the portrait actors are made. Commands 215, 217 and 218 do the
            // same.
            if (portraitCount == 8) {
                portraitCount = 0;
            }
            // Makes the top portrait and its icon. The icon's second constructor argument and its
            // animation come from the tables at index iconIndex, which command 219 sets. The
            // portrait gets arg in attributes[0] and animation 2, and the top bar is marked for
            // repaint so both are drawn.
            topPortrait = new Actor(96, 5, 162, 75, emptyStats);
            if (portraitIconCount == 2) {
                portraitIconCount = 0;
            }
            topIcon = new Actor(101, iconSpriteTypes[iconIndex], 165, 30, emptyStats);
            topIcon.setAnimation(iconAnimations[iconIndex]);
            topPortrait.state = 6;
            topPortrait.attributes[0] = arg;
            topPortrait.attributes[2] = 0;
            topPortrait.attributes[3] = 0;
            topPortrait.attributes[1] = 2;
            topPortrait.attributes[4] = 0;
            topPortrait.setAnimation(2);
            Actor.prepare(topPortrait, 352);
            redrawFlags |= 1;
        } else if (cmd == 212) {
            // Removing the top portrait and icon also asks for a top bar repaint, which erases
            // them.
            topPortrait = null;
            redrawFlags |= 1;
            topIcon = null;
        } else if (cmd == 215) {
            int[] emptyStats = new int[0];
            if (portraitCount == 8) {
                portraitCount = 0;
            }
            // Does the same as command 211 for the bottom bar, with different constructor
            // coordinates and animation 3. It also sets bit 0 on the icon's flags and marks the
            // bottom bar for repaint.
            bottomPortrait = new Actor(96, 5, 78, 230, emptyStats);
            if (portraitIconCount == 2) {
                portraitIconCount = 0;
            }
            bottomIcon = new Actor(101, iconSpriteTypes[iconIndex], 71, 206, emptyStats);
            bottomIcon.setAnimation(iconAnimations[iconIndex]);
            bottomIcon.flags |= Actor.FLAG_MIRROR;
            bottomPortrait.state = 6;
            bottomPortrait.attributes[0] = arg;
            bottomPortrait.attributes[2] = 0;
            bottomPortrait.attributes[3] = 0;
            bottomPortrait.attributes[1] = 2;
            bottomPortrait.attributes[4] = 0;
            bottomPortrait.setAnimation(3);
            Actor.prepare(bottomPortrait, 352);
            redrawFlags |= 2;
        } else if (cmd == 216) {
            bottomPortrait = null;
            redrawFlags |= 2;
            bottomIcon = null;
        } else if (cmd == 217) {
            int[] emptyStats = new int[0];
            if (portraitIconCount == 2) {
                portraitIconCount = 0;
            }
            // Swaps in only the top icon, one animation before the one command 211 uses, and
            // leaves the portrait as it is. No bar repaint is asked for.
            topIcon = new Actor(101, iconSpriteTypes[iconIndex], 165, 30, emptyStats);
            topIcon.setAnimation(iconAnimations[iconIndex] - 1);
        } else if (cmd == 218) {
            int[] emptyStats = new int[0];

            if (portraitIconCount == 2) {
                portraitIconCount = 0;
            }

            // Swaps in only the bottom icon, with fixed constructor values and animation 18.
            bottomIcon = new Actor(101, 4, 71, 206, emptyStats);
            bottomIcon.setAnimation(18);
        } else if (cmd == 213) {
            player.applyCommand(arg);
        } else if (cmd == 219) {
            iconIndex = arg;
        } else if (cmd == 214) {
            int zeroA = 0;
            int zeroB = 0;
            int actorType;
            // Makes type 53 only when player.attributes[59] is 53, and type 51 otherwise. The new
            // actor goes in slot 0, replacing any actor already there.
            if (player.attributes[59] == 53) {
                actorType = 53;
            } else {
                actorType = 51;
            }
            player.snapPosition();
            // The player's position is snapped, then shifted right by 8 to get whole units for the
            // constructor.
            int startX = player.posX >> 8;
            int startY = player.posY >> 8;
            sceneActors[0] = new Actor(actorType, startX, startY, 0);
            if (actorType == 51 || actorType == 53) {
                sceneActors[0].flags |= 0x4000000;
            }
            sceneActors[0].setAnimation(zeroA + sceneAnimBases[zeroB]);
            if (player.attributes[5] == 8) {
                sceneActors[0].variant = 2;
            } else if (player.attributes[5] == 2) {
                sceneActors[0].variant = 3;
            } else if (player.attributes[5] == 16) {
                sceneActors[0].variant = 5;
            } else if (player.attributes[5] == 4) {
                sceneActors[0].variant = 4;
            } else if (player.attributes[5] == 32) {
                sceneActors[0].variant = 6;
            } else {
                sceneActors[0].variant = 1;
            }
        } else if (cmd == 220) {
            // Sets a horizontal camera goal, arg script units left of the camera, scaled like
            // opcode 11 (arg 22 gives 4096). The goal is moved by just 1 on the other axis, and
            // the easing runs over sceneEaseLength steps. Setting sceneEaseSteps to 0 snaps
            // nothing, it only stops the easing.
            sceneCameraGoalX = camera.posX - (arg << 8) / 22 * 16;
            sceneCameraGoalY = camera.posY - 1;
            sceneEaseSteps = sceneEaseLength;
        } else if (cmd == 221) {
            sceneCameraGoalX = camera.posX - 1;
            sceneCameraGoalY = camera.posY - (arg << 8) / 22 * 16;
            sceneEaseSteps = sceneEaseLength;
        } else if (cmd == 222) {
            // Command 222 has to come before 220 or 221 for them to ease over the chosen number of
            // steps.
            sceneEaseLength = arg;
        }
    }

    private static void beginStageEnd() {
        // An unfinished scene is closed first when cutsceneRunning is set.
        if (cutsceneRunning) {
            endCutscene();
        }

        stopAllAudio();

        playSound(3);

        // Waits 50 ms after starting the sound. Any interruption is ignored.
        try {
            Thread.sleep(50L);
        } catch (Exception e) {

        }

        // Moves to screen state 38 with the frame counter starting again from 0.
        screenState = 38;
        frameTick = 0;
    }

    /*
     * Runs the per-frame game logic of a canvas-based game: it rates a finished level and stores
     * per-level bests, updates and compacts the actor lists in a fixed order, steers the camera, and
     * keeps a wrapped 264x352 tile back buffer in step with scrolling. All state is static and
     * shared. updateCamera writes cameraTargetX/cameraTargetY, and snapCamera and the respawn
     * methods copy those values into camera.posX/posY. drawBackground and repaintMovedRegion then
     * turn positions into buffer offsets and tile strips. Positions carry eight fractional bits, so
     * a value such as 22528 is 88 whole units (22528 >> 8).
     */

    /**
     * Must run before currentLevel is incremented, since every per-level write uses the finished
     * level's index; it ends by calling syncRecordStore(true) for the new level and switching to
     * screenState 45 with frameTick reset.
     */
    private static void nextLevel() {
        // Computes the rating and score of the finished level, records best results and advances to the next one.
        timePenalty = 0;
        int comparisonRank;

        if (autoScrollLevel) {
            // Example: health 30 of maxHealth 100 gives (100 - 30) / 10 = 7; this penalty is added
            // to elapsedTicks / 12 in the time checks below.
            timePenalty = (100 - player.health * 100 / maxHealth) / 10;
            comparisonRank = 3 * (currentDifficulty + 1) * 10;

            // Level 3 compares against column 0 of rankThresholds and every other level
            // against column 1; a lower time-plus-penalty gives a higher rating (2 best, 0 worst).
            if (currentLevel == 3) {
                if (elapsedTicks / 12 + timePenalty < rankThresholds[0][0]) {
                    resultRating = 2;
                    resultScore = 3;
                } else if (elapsedTicks / 12 + timePenalty < rankThresholds[1][0]) {
                    resultRating = 1;
                    resultScore = 2;
                } else {
                    resultRating = 0;
                    resultScore = 1;
                }
            } else {
                if (elapsedTicks / 12 + timePenalty < rankThresholds[0][1]) {
                    resultRating = 2;
                    resultScore = 3;
                } else if (elapsedTicks / 12 + timePenalty < rankThresholds[1][1]) {
                    resultRating = 1;
                    resultScore = 2;
                } else {
                    resultRating = 0;
                    resultScore = 1;
                }
            }

            // Example: rating 3 on difficulty 1 gives 3 * 2 * 10 = 60 here, and then 60 * 2 *
            // 10000 = 1200000 after the common scaling below.
            resultScore = resultScore * (currentDifficulty + 1) * 10;
        } else {
            int hitPercent = 0;
            // The assignment sits inside the condition, so the division only happens when the
            // total is positive; a hit rate above 100 is capped at 100.
            if (enemiesSpawned + bonusBase > 0 && (hitPercent = 100 * enemiesDefeated / (enemiesSpawned + bonusBase)) > 100) {
                hitPercent = 100;
            }

            if (enemiesSpawned + bonusBase > 0) {
                // Worked example: 10 targets, enemiesDefeated 8, swayDir 5, retriesUsed 1 and
                // difficulty 0 give hitPercent 80, a score of 80 + 15 - 20 = 75 and comparisonRank
                // (100 + 15) * 10000 = 1150000.
                comparisonRank = (100 + 3 * ((enemiesSpawned + bonusBase) / 2)) * ((currentDifficulty + 1) * 10000);
                resultScore = hitPercent + 3 * swayDir - 20 * retriesUsed;
            } else {
                comparisonRank = 100 * ((currentDifficulty + 1) * 10000);
                resultScore = 3 * swayDir - 20 * retriesUsed;
            }
        }

        levelItemCounts[currentLevel * 4 + currentDifficulty] += levelItemsCollected;

        // retriesUsed penalties can push the score below zero, so it is clamped to zero before
        // scaling.
        if (resultScore < 0) {
            resultScore = 0;
        }

        resultScore = resultScore * (currentDifficulty + 1) * 10000;

        // Score-based rating only; the time-based rating was already set above. Continuing the
        // example, the scaled score 750000 gives 750000 * 100 / 60 = 1250000, which is not below
        // 1150000, while 750000 * 100 / 80 = 937500 is below it, so resultRating becomes 1.
        if (!autoScrollLevel) {
            if (resultScore * 100 / 60 < comparisonRank) {
                resultRating = 0;
            } else if (resultScore * 100 / 80 < comparisonRank) {
                resultRating = 1;
            } else {
                resultRating = 2;
            }
        }

        resultRating += currentDifficulty * 3; // Three ratings per difficulty.
        levelClearFlags[currentLevel * 4 + currentDifficulty] = 1; // Mark level/difficulty cleared.

        if (resultScore > bestScores[currentLevel]) { // Record a new best result for this level.
            bestScores[currentLevel] = resultScore;
            bestRatings[currentLevel] = (byte)resultRating;

            if (enemiesDefeated != 0) {
                bestKillPercents[currentLevel] = 100 * enemiesDefeated / (enemiesSpawned + bonusBase);
            } else {
                bestKillPercents[currentLevel] = 0;
            }

            if (fadeAlpha != 0) {
                // Stored as a percentage; a zero fadeAlpha stores 0 instead of dividing.
                enemyY[currentLevel] = 100 * fadeTarget / fadeAlpha;
            } else {
                enemyY[currentLevel] = 0;
            }

            enemyState[currentLevel] = swayDir;
            bestRetries[currentLevel] = retriesUsed;
            bestDifficulties[currentLevel] = currentDifficulty;
            // timePenalty * 12 turns the penalty back into ticks, matching the elapsedTicks / 12
            // scale used in the rating.
            bestTimes[currentLevel] = elapsedTicks + timePenalty * 12;
        }

        finishTicks = elapsedTicks;

        // Example: finishing level 3 with unlockedLevels 4 raises it to 5; the cap below keeps it
        // at 14 even after level 13.
        if (unlockedLevels <= currentLevel + 1) {
            unlockedLevels = currentLevel + 2; // Unlock next stage.
        }

        if (unlockedLevels > 14) {
            unlockedLevels = 14;
        }

        currentLevel++;

        // After the last level currentLevel becomes 14 and currentTileset is left unchanged.
        if (currentLevel < 14) {
            currentTileset = levelTilesets[currentLevel];
        }

        syncRecordStore(true);
        screenState = 45;
        frameTick = 0;
    }

    /**
     * Does nothing unless Actor.paused is set; the player's state is set to 1 only after the three
     * Actor calls.
     */
    private static void resumeGame() {
        // Leaves the paused state and puts the player back into state 1.
        if (Actor.paused) {
            Actor.endPause();
            player.snapToFloor();
            Actor.clearTargets();
            player.state = 1;
        }
    }

    /**
     * Locks the camera at its present position, so later updateCamera calls hold it there, or ease
     * back to it when cameraTargetX/Y differ by more than 1024.
     */
    private static void lockCamera() {
        // Resets the player's action and starts moving the camera back to its current position.
        if (player.action == 26 || player.action == 25 || player.action == 150 || player.action == 20) {
            player.state = 4;
            if (Actor.isInHouse()) {
                player.setAnimation(148);
            } else {
                player.setAnimation(39);
            }
            player.attributes[4] = 0;
        }

        // Clears only bit 29 (0x20000000) of player.flags.
        player.flags &= 0xdfffffff;

        if (curtainState == 0 || curtainState == 3) {
            curtainState = 1;
        }

        // With trackedActor cleared, updateCamera runs once and its result is copied into camera, so
        // the lock below captures that position rather than the tracked actor's.
        if (trackedActor != null) {
            trackedActor = null;
            updateCamera();
            camera.posX = cameraTargetX;
            camera.posY = cameraTargetY;
        }

        // Stored negated; updateCamera eases toward -lockedCameraX, which is camera.posX as it
        // stands now.
        lockedCameraX = -camera.posX;
        lockedCameraY = -camera.posY;
        camera.posY = -lockedCameraY;
        cameraLocked = true;
    }

    public static void lockCameraOptionalBars(boolean dragAllowed) {
        // Same as lockCamera, but only changes curtainState when dragAllowed is set.
        if (player.action == 26 || player.action == 25 || player.action == 150 || player.action == 20) {
            player.state = 4;
            if (Actor.isInHouse()) {
                player.setAnimation(148);
            } else {
                player.setAnimation(39);
            }
            player.attributes[4] = 0;
        }

        player.flags &= 0xdfffffff;

        // The only behavioural difference from lockCamera apart from the camera.posY write:
        // curtainState changes only when dragAllowed is true.
        if ((curtainState == 0 || curtainState == 3) && dragAllowed) {
            curtainState = 1;
        }

        if (trackedActor != null) {
            trackedActor = null;
            updateCamera();
            camera.posX = cameraTargetX;
            camera.posY = cameraTargetY;
        }

        lockedCameraX = -camera.posX;
        lockedCameraY = -camera.posY;
        cameraLocked = true;
    }

    /**
     * Types 7 and 28 are updated in the first pass, before any other actor moves, and flagged
     * actors are then removed in a single compaction pass.
     */
    private static void updateActors() {
        // Advances the active actors and compacts the actor arrays when some were flagged for removal.
        hasRemovals = false;
        if (!Actor.paused) {
            // Counts update passes made while not paused.
            tickCount++;
        }

        if (cutsceneRunning) {
            runScript();
        }

        // Actors of type 7 and 28 are updated before all others.
        for (int i = 0; i < levelActorCount; ++i) {
            Actor actor;
            // An actor is active when bit 0x40000000 is set or isVisible(1) is true; actors
            // carrying FLAG_REMOVED count as removed and are skipped.
            if (((actor = levelActors[i]).typeId == 7 || actor.typeId == 28)
                    && (actor.flags & Actor.FLAG_REMOVED) == 0
                    && ((actor.flags & 0x40000000) != 0 || actor.isVisible(1))) {
                actor.update();
            }
        }

        for (int i = 0; i < levelActorCount; ++i) {
            Actor actor;
            if ((actor = levelActors[i]).typeId != 7 && actor.typeId != 28) {
                // Flagged actors of other types stay in the arrays until a flagged 0x4B0B or
                // 0x440C actor triggers compaction, which then removes every flagged actor.
                if ((actor.flags & Actor.FLAG_REMOVED) != 0) {
                    if (actor.typeId == 0x4B0B || actor.typeId == 0x440C) {
                        hasRemovals = true; // These types request a compaction pass once flagged.
                    }
                } else if ((!Actor.paused || abs(scanlineTimer) % 3 == 0 || actor.typeId == 0x4A0A
                        || actor.typeId == 8 || actor.typeId == 0x417
                        || actor.typeId == 0x412 && player.typeId == 0x4A0A && player.attributes[25] == 1
                        || actor.typeId == 0x41A || actor.typeId == 0x416 || actor.typeId == 0x43C
                        || actor.typeId == 0x415 || actor.typeId == 0x19
                        || actor.typeId == 0x4B18 && actor.state == 7
                        || actor.typeId == 0x4B0B && (actor.state == 3 || actor.state == 2 || actor.state == 0))
                        && (!cutsceneRunning || scriptInPlay || actor.typeId != 0x4A0A)
                        && ((actor.flags & 0x40000000) != 0 || actor.isVisible(1))) {
                    // Reached when unpaused; while paused, only on every third step or for the
                    // listed types and states. During a cutscene, type 0x4A0A also needs
                    // scriptInPlay.
                    actor.update();
                }
            }
        }

        if (hasRemovals) {
            // Stable in-place compaction: [A, B*, C] with B flagged becomes [A, C, null] and
            // levelActorCount 2, and vacated slots are nulled.
            int kept = 0;
            for (int i = 0; i < levelActorCount; ++i) {
                if ((levelActors[i].flags & Actor.FLAG_REMOVED) != 0) {
                    levelActors[i] = null;
                } else {
                    if (kept != i) {
                        levelActors[kept] = levelActors[i];
                        levelActors[i] = null;
                    }
                    ++kept;
                }
            }
            levelActorCount = kept;

            // hostiles is compacted by the same rule, so a flagged actor leaves both lists in the
            // same pass.
            int keptActors = 0;
            for (int i = 0; i < hostileCount; ++i) {
                if ((hostiles[i].flags & Actor.FLAG_REMOVED) != 0) {
                    hostiles[i] = null;
                } else {
                    if (keptActors != i) {
                        hostiles[keptActors] = hostiles[i];
                        hostiles[i] = null;
                    }
                    ++keptActors;
                }
            }
            hostileCount = keptActors;
        }
    }

    /**
     * Places the player 72 whole units from the left edge when flags bit 0 is clear, or 110 when
     * it is set (18432 >> 8 and 28160 >> 8); it also resets attributes[36], which updateCamera
     * uses during action 4 and states 6 and 9.
     */
    private static void computeCameraTarget() {
        // Computes default camera X/Y from facing and level-specific vertical offsets.
        cameraTargetX = -player.posX + ((player.flags & Actor.FLAG_MIRROR) == 0 ? 18432 : 28160);
        player.attributes[36] = 0;

        // Vertical rule shared with snapCamera and updateCamera: on level 1 a left edge beyond 895
        // whole units uses the smaller offset 29696, and an edge of exactly 895 matches neither
        // level-1 test and falls through to 39424.
        if (currentLevel == 0 || currentLevel == 1 && -cameraTargetX >> 8 < 895) {
            cameraTargetY = -player.posY + 39424;
        } else if (-cameraTargetX >> 8 > 895 && currentLevel == 1) {
            cameraTargetY = -player.posY + 29696;
        } else {
            cameraTargetY = -player.posY + 39424;
        }

        // Only the targets are set here; camera.posX/posY stay as they were, unlike in snapCamera.
        sceneCameraX = cameraTargetX;
        sceneCameraY = cameraTargetY;
    }

    public static void snapCamera() {
        // Uses the same camera targets as computeCameraTarget, then commits them directly.
        cameraTargetX = -player.posX + ((player.flags & Actor.FLAG_MIRROR) == 0 ? 18432 : 28160);
        player.attributes[36] = 0;

        if (currentLevel == 0 || currentLevel == 1 && -cameraTargetX >> 8 < 895) {
            cameraTargetY = -player.posY + 39424;
        } else if (-cameraTargetX >> 8 > 895 && currentLevel == 1) {
            cameraTargetY = -player.posY + 29696;
        } else {
            cameraTargetY = -player.posY + 39424;
        }

        // Writing camera.pos directly moves the camera in one step, with no easing.
        camera.posX = sceneCameraX = cameraTargetX;
        camera.posY = sceneCameraY = cameraTargetY;
    }

    /**
     * updateCamera calls this before each shifted offset it applies outside bonus stages.
     */
    private static void returnPlayerToStand() {
        // Returns the player to state 1 when one of the camera shift flags is set during actions 26, 150 or 20.
        if (cameraLookRight == 1 || cameraLookLeft == 1 || cameraCentred == 1) {
            if (player.action == 26 || player.action == 150 || player.action == 20) {
                player.flags &= 0xdfffffff;
                player.state = 1;
                player.setAnimation(0);
            }
        }
    }

    /**
     * Apart from the screenState 16 scroll, which moves camera.posX itself, it only writes
     * cameraTargetX/cameraTargetY, the player's attributes[36] and posX, and arenaActive.
     */
    private static void updateCamera() {
        // Camera controller: moves cameraTargetX/cameraTargetY toward the locked offset, the
        // tracked actor or the player, then applies the level-specific clamps.
        if (cameraLocked) {
            // Locked mode eases by at most 1024 (4 whole units) per call and then snaps: from
            // -10000 toward -5000 it goes -8976, -7952 and so on, and is set to -5000 exactly once
            // within 1024.
            if (abs(cameraTargetX + lockedCameraX) > 1024) {
                if (cameraTargetX < -lockedCameraX) {
                    cameraTargetX += 1024;
                } else {
                    cameraTargetX -= 1024;
                }
            } else {
                cameraTargetX = -lockedCameraX;
            }

            if (abs(cameraTargetY + lockedCameraY) > 1024) {
                if (cameraTargetY < -lockedCameraY) {
                    cameraTargetY += 1024;
                } else {
                    cameraTargetY -= 1024;
                }
            } else {
                cameraTargetY = -lockedCameraY;
            }

            // Shift flags override only X in locked mode; on level 2, cameraLookRight leaves X
            // alone only when trackedActor is null and Y is above -87040.
            if (cameraLookRight == 1) {
                returnPlayerToStand();

                if (currentLevel == 2 && trackedActor != null && cameraTargetY > -87040) {
                    cameraTargetX = -player.posX + 18432;
                } else if (currentLevel == 2 && cameraTargetY <= -87040) {
                    cameraTargetX = -player.posX + 18432;
                } else if (currentLevel != 2) {
                    cameraTargetX = -player.posX + 18432;
                }
            } else if (cameraLookLeft == 1) {
                returnPlayerToStand();
                // 26624 + 1536 = 28160, the same offset used for a player whose flags bit 0 is
                // set.
                cameraTargetX = -player.posX + 26624 + 1536;
            } else if (cameraCentred == 1) {
                returnPlayerToStand();
                cameraTargetX = -player.posX + 22528;
            }

            // Locked mode returns before the bonus-stage clamps and the player bounds below.
            return;
        }

        // An unlocked camera stays put during a cutscene.
        if (cutsceneRunning) {
            return;
        }

        // With autoScrollLevel set and the player not in state 2, only screenState 16 moves the
        // camera; any other screen state ends the method with nothing changed.
        if (autoScrollLevel && player.state != 2) {
            if (screenState == 16) {
                // Auto-scroll: camera.posX drops by scrollSpeed on each call, and both target
                // values follow the camera.
                camera.posX -= scrollSpeed;
                cameraTargetX = camera.posX;
                cameraTargetY = camera.posY;
                return;
            }
        } else if (!cameraLocked && trackedActor != null && popupTimer < 0) {
            // Centre the camera on the tracked actor.
            if (abs(trackedActor.posX - (-cameraTargetX + 22528)) > 0) {
                if (trackedActor.posX < -cameraTargetX + 22528) {
                    cameraTargetX = -(trackedActor.posX - 22528);
                } else {
                    cameraTargetX = -(trackedActor.posX + 22528 - 45056);
                }
            }

            if (abs(trackedActor.posY - (-cameraTargetY + 29696)) > 0) {
                cameraTargetY = -(trackedActor.posY - 29696);
                return;
            }
        } else {
            boolean handled = false;
            Actor focus = player;

            // Bonus stages on levels 8 and 13 use a fixed Y offset of 49408 (193 whole units),
            // skip the vertical rules below and do not call returnPlayerToStand.
            if ((currentLevel == 8 || currentLevel == 13) && bossStage == 1) {
                handled = true;

                if (cameraLookRight == 1) {
                    cameraTargetX = -focus.posX + 9216;
                    cameraTargetY = -player.posY + 49408;
                } else if (cameraLookLeft == 1) {
                    cameraTargetX = -focus.posX + 35840 + 1536;
                    cameraTargetY = -player.posY + 49408;
                } else if (cameraCentred == 1) {
                    cameraTargetX = -focus.posX + 22528;
                    cameraTargetY = -player.posY + 49408;
                } else if (cameraLookRight == 0 && cameraLookLeft == 0 && cameraCentred == 0) {
                    // With no shift flag set, facing picks 36864 or 9728 (144 or 38 whole units).
                    cameraTargetX = -focus.posX + ((focus.flags & Actor.FLAG_MIRROR) != 0 ? 36864 : 9728);
                    cameraTargetY = -player.posY + 49408;
                }
            } else {
                if (cameraLookRight == 1) {
                    returnPlayerToStand();
                    cameraTargetX = -focus.posX + 9216;
                } else if (cameraLookLeft == 1) {
                    returnPlayerToStand();
                    cameraTargetX = -focus.posX + 35840 + 1536;
                } else if (cameraCentred == 1) {
                    returnPlayerToStand();
                    cameraTargetX = -focus.posX + 22528;
                } else if (player.action == 150) {
                    cameraTargetX = -focus.posX + ((focus.flags & Actor.FLAG_MIRROR) == 0 ? 18432 : 28160);
                } else if (player.action == 4) {
                    // During action 4 the camera first centres the player at 88 units until
                    // isAnimationFinished() is true and attributes[36] is set, after which the
                    // facing offset applies; computeCameraTarget and snapCamera reset it to 0.
                    if (player.attributes[36] == 0) {
                        cameraTargetX = -focus.posX + 22528;
                        if (player.isAnimationFinished()) {
                            player.attributes[36] = 1;
                        }
                    } else {
                        cameraTargetX = -focus.posX + ((focus.flags & Actor.FLAG_MIRROR) == 0 ? 18432 : 28160);
                    }
                } else if (focus.state == 11) {
                    cameraTargetX = -focus.posX + ((focus.flags & Actor.FLAG_MIRROR) == 0 ? 18432 : 28160);
                } else if (focus.state == 6 && focus.action != 90) {
                    if (player.attributes[36] == 0) {
                        player.attributes[36] = 1;
                    }
                    cameraTargetX = -focus.posX + ((focus.flags & Actor.FLAG_MIRROR) == 0 ? 6144 : 40704);
                } else if (focus.state == 9) {
                    player.attributes[36] = 1;
                    cameraTargetX = -focus.posX + ((focus.flags & Actor.FLAG_MIRROR) == 0 ? 9984 : 36864);
                } else {
                    // Actions 0, 2, 118, 140 and 142 leave cameraTargetX unchanged, so the camera
                    // holds its horizontal position during them.
                    if (player.action != 0 && player.action != 2 && player.action != 118
                            && player.action != 140 && player.action != 142) {
                        cameraTargetX = -focus.posX + ((focus.flags & Actor.FLAG_MIRROR) == 0 ? 18432 : 28160);
                    }
                    // The listed actions centre the player at 88 units, overriding the facing
                    // offset set just above.
                    if (player.action == 59 || player.action == 60 || player.action == 61 || player.action == 119
                            || player.action == 106 || player.action == 120 || player.action == 109
                            || player.action == 112 || player.action == 80 || player.action == 70
                            || player.action == 69 || player.action == 81 || player.action == 82
                            || player.action == 78 || player.action == 79 || player.action == 80
                            || player.action == 96 || player.action == 195) {
                        cameraTargetX = -focus.posX + 22528;
                    }
                }
            }

            if (!handled && player.action != 16 && player.action != 17 && player.action != 18
                    && player.action != 127 && player.action != 128 && player.action != 129) {
                // Y is recomputed when bounds[1] lies above 58 units from the top (14848 >> 8),
                // when posY lies below 198 units (50688 >> 8), or during the listed actions.
                if (focus.bounds[1] < -cameraTargetY + 14848 || focus.posY > -cameraTargetY + 50688
                        || player.action == 26 || player.action == 20 || player.action == 25
                        || player.action == 21) {
                    if (currentLevel == 0 || currentLevel == 1 && -cameraTargetX >> 8 < 895) {
                        cameraTargetY = -focus.posY + 39424;
                    } else if (-cameraTargetX >> 8 > 895 && currentLevel == 1) {
                        cameraTargetY = -focus.posY + 29696;
                    } else {
                        cameraTargetY = -player.posY + 39424;
                    }
                }
            }

            // Every non-bonus frame ends with the player-based vertical rule, so cameraTargetY
            // follows the player's posY before any partner adjustment.
            if (!handled) {
                if (currentLevel == 0 || currentLevel == 1 && -cameraTargetX >> 8 < 895) {
                    cameraTargetY = -player.posY + 39424;
                } else if (-cameraTargetX >> 8 > 895 && currentLevel == 1) {
                    cameraTargetY = -player.posY + 29696;
                } else {
                    cameraTargetY = -player.posY + 39424;
                }
            }

            // When attributes[41] is 1 the partner becomes the focus, and X centres its posX plus
            // half its orientation value plus a signed offset from attributes[17] in whole units;
            // for example, offset 5 adds 5 << 8 = 1280.
            if (player.attributes[41] == 1) {
                focus = player.partner;
                int zeroOffset = 0;
                int offset;

                // The offset keeps its sign when attributes[2] equals attributes[3]; otherwise
                // attributes[22] == 0 keeps it and any other value negates it.
                if (focus.attributes[2] == focus.attributes[3]) {
                    offset = focus.attributes[17];
                } else {
                    offset = focus.attributes[22] == zeroOffset ? focus.attributes[17] : -focus.attributes[17];
                }

                cameraTargetX = -(focus.posX + (focus.getWidth() >> 1) + (offset << 8)) + 22528;

                if (focus.attributes[18] != 0) {
                    // attributes[18] is in whole units and is shifted into fixed point before
                    // being added to Y.
                    cameraTargetY += focus.attributes[18] << 8;
                }
            }

            // With no health left, the focus (the partner, if one was chosen above) is centred at
            // 88 units.
            if (!cameraLocked && player.health <= 0) {
                cameraTargetX = -focus.posX + 22528;
            }

            // The level 8 bonus keeps cameraTargetX within -455680..-401920, a left edge between
            // 1570 and 1780 whole units; the level 13 bonus keeps the left edge at or below 248
            // units (63488 >> 8).
            if (currentLevel == 8 && bossStage == 1) {
                arenaActive = true;
                if (cameraTargetX > -401920) {
                    cameraTargetX = -401920;
                }
                if (cameraTargetX < -455680) {
                    cameraTargetX = -455680;
                }
            } else if (currentLevel == 13 && bossStage == 1) {
                arenaActive = true;
                if (cameraTargetX < -63488) {
                    cameraTargetX = -63488;
                }
            } else if (arenaActive) {
                arenaActive = false;
            }

            // While arenaActive is set, the player is held between 16 and 160 whole units from the
            // camera's left edge (4096 >> 8 and 40960 >> 8).
            if (arenaActive && player.posX < 4096 - cameraTargetX) {
                player.posX = 4096 - cameraTargetX;
            }

            if (arenaActive && player.posX > -cameraTargetX + 40960) {
                player.posX = -cameraTargetX + 40960;
            }
        }
    }

    /**
     * Unlike updateActors, this pass calls tick rather than update and does not skip sprites
     * carrying FLAG_REMOVED.
     */
    private static void tickActors() {
        // Ticks the extra actor slots, then the normal actor list, skipping some types on most paused frames.
        for (int i = 0; i < 48; ++i) {
            Actor actor;
            // ringActors slots may be null; a slot ticks only when isVisible(1) is true.
            if ((actor = ringActors[i]) != null && actor.isVisible(1)) {
                actor.tick();
            }
        }

        for (int i = 0; i < levelActorCount; ++i) {
            Actor actor;
            // cutsceneRunning makes every sprite pass this activity test.
            if (((actor = levelActors[i]).flags & 0x40000000) != 0 || actor.isVisible(1) || cutsceneRunning) {
                // While paused, 0x4B0B ticks only if it has not arrived or is not in state 0, and
                // then only on every third step or in states 0, 2 or 3. 0x412 and 0x413 tick only
                // before arriving and on every third step, 0x4B18 ticks in states 0 or 7 or on
                // every third step, and other types tick as usual. Type 0x5F never ticks in state
                // 4.
                if ((!Actor.paused || (actor.typeId != 0x4B0B
                        || (!actor.isAnimationFinished() || levelActors[i].state != 0)
                        && (abs(scanlineTimer) % 3 == 0
                        || actor.state == 3 || actor.state == 2 || actor.state == 0))
                        && (actor.typeId != 0x412 || !actor.isAnimationFinished()
                        && abs(scanlineTimer) % 3 == 0)
                        && (actor.typeId != 0x413 || !actor.isAnimationFinished()
                        && abs(scanlineTimer) % 3 == 0)
                        && (actor.typeId != 0x4B18 || actor.state == 0
                        || actor.state == 7 || abs(scanlineTimer) % 3 == 0))
                        && (actor.typeId != 0x5F || actor.state != 4)) {
                    actor.tick();
                }
            }
        }
    }

    // ===== Tile/map query and repaint buffer management =====
    public static int getTileType(int x, int y) {
        // Returns the type byte of the tile at (x, y): 0 for tiles without an entry, -1 outside the map.
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            // Two-step lookup: the cell byte read as unsigned (-1 becomes 255) indexes tileIds,
            // whose entry indexes tileTypes; with mapWidth 20, cell (3, 2) is mapCells[43].
            short tile;
            if ((tile = tileIds[mapCells[x + y * mapWidth] & 255]) < 0) {
                return 0;
            }
            return tileTypes[tile];
        }
        return -1;
    }

    /**
     * Cells with the same tile id share one tileTypes entry, so a write changes the type of
     * every such cell, not just (x, y).
     */
    public static boolean setTileType(int x, int y, byte type) {
        // Writes a new type byte for the tile at (x, y); returns false outside the map or for tiles without an entry.
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            short tile;
            if ((tile = tileIds[mapCells[x + y * mapWidth] & 255]) < 0) {
                return false;
            }
            tileTypes[tile] = type;
            return true;
        }
        return false;
    }

    /**
     * newX/newY use 16 units per tile (>> 4) and the view is 12 columns by 16 rows; lastViewX/Y
     * and lastTileX/lastTileY hold the previous position, so only the difference is redrawn.
     */
    private static void repaintMovedRegion(int newX, int newY) {
        // Incremental tile repaint when the map scroll moves.
        // Repaints the exposed edge rows/columns instead of redrawing the full 12x16 tile grid every time.
        int newTileX = newX >> 4;
        int newTileY = newY >> 4;
        int oldTileX = lastViewX >> 4;
        int oldTileY = lastViewY >> 4;

        if (dirtyStartX != -1) { // A pending dirty rectangle is repainted where it overlaps the new view.
            if (Actor.overlaps(dirtyStartX, dirtyEndX, dirtyStartY, dirtyEndY,
                    newTileX, newTileX + 12, newTileY, newTileY + 16)) {
                // The dirty rectangle is clipped to the view and stored back, and it is repainted
                // on every call until it no longer overlaps the view, when it is dropped.
                if (dirtyStartX < newTileX) {
                    dirtyStartX = newTileX;
                }
                if (dirtyStartY < newTileY) {
                    dirtyStartY = newTileY;
                }
                if (dirtyEndX > newTileX + 12) {
                    dirtyEndX = newTileX + 12;
                }
                if (dirtyEndY > newTileY + 16) {
                    dirtyEndY = newTileY + 16;
                }
                repaintTiles(dirtyStartX, dirtyStartY, dirtyEndX, dirtyEndY);
            } else {
                dirtyStartX = -1;
            }
        }

        if (dirtyStartX == -1 && newTileX == lastTileX && newTileY == lastTileY) { // No movement to another tile.
            lastViewX = newX;
            lastViewY = newY;
            return;
        }

        // A full redraw happens on the first call (both cursors -1) or when the move spans a whole
        // view of 12 columns or 16 rows.
        if (lastTileX != -1 || lastTileY != -1) {
            if (abs(newTileX - oldTileX) < 12 && abs(newTileY - oldTileY) < 16) { // Small scrolls can repaint only the appeared edge strips.
                int sx, sy, ex, ey;
                // sx/sy take the smaller of the old and new tile origins and ex/ey the larger,
                // since ex = new + old - sx.
                if (newX >= lastViewX) {
                    sx = oldTileX;
                } else {
                    sx = newTileX;
                }
                if (newY >= lastViewY) {
                    sy = oldTileY;
                } else {
                    sy = newTileY;
                }

                ex = newTileX + oldTileX - sx;
                ey = newTileY + oldTileY - sy;

                // Column strip: moving right from tile 10 to 12 gives x1 = 22 and x2 = 24, the two
                // new right-hand columns across all 16 rows of the new view; moving left from 12
                // to 10 gives columns 10..11.
                int x1;
                int x2 = (x1 = lastViewX < newX ? sx + 12 : sx) - sx + ex;
                // When the position changed within the same tile column, one edge column is still
                // repainted; moving right within tile 10 gives x1 = 21 and x2 = 22.
                if (x1 == x2) {
                    if (newX > lastViewX) {
                        x1--;
                    } else if (newX < lastViewX) {
                        x2++;
                    }
                }

                int y1;
                // y1 is the new view's top row in both directions, so the column strip spans rows
                // y1 to y1 + 16.
                int y2 = (y1 = lastViewY <= newY ? ey : sy);
                repaintTiles(x1, y1, x2, y2 + 16);

                // The row strip covers only columns ex to sx + 12, the ones both views share,
                // because the column strip already drew the rest; moving down from row 5 to 6
                // repaints row 21.
                int x3 = ex;
                int x4 = sx + 12;
                int y3;
                int y4;
                y3 = lastViewY < newY ? sy + 16 : sy;
                y4 = lastViewY < newY ? ey + 16 : ey;
                if (y3 == y4) {
                    if (newY > lastViewY) {
                        y3--;
                    } else if (newY < lastViewY) {
                        y4++;
                    }
                }

                repaintTiles(x3, y3, x4, y4);
            } else {
                repaintTiles(newTileX, newTileY, newTileX + 12, newTileY + 16);
            }
        } else {
            repaintTiles(newTileX, newTileY, newTileX + 12, newTileY + 16);
        }

        // The new origin is stored so that the next call can diff against it.
        lastTileX = newTileX;
        lastTileY = newTileY;
        lastViewX = newX;
        lastViewY = newY;
    }

    /**
     * End bounds are exclusive and each layer clamps them to its own size; the raw values are kept
     * so the secondary clamp does not shrink the primary range.
     */
    private static void repaintTiles(int startX, int startY, int endX, int endY) {
        // Repaints a rectangular tile range from mapCells/altMapCells into the back buffer.
        // First blits the secondary map layer when present, then blits the primary background tiles.
        int rawEndX = endX;
        int rawEndY = endY;

        if (altMapCells != null) { // Optional secondary layer repaint.
            if (rawEndX > altMapWidth) {
                endX = altMapWidth;
            }
            if (rawEndY > altMapHeight) {
                endY = altMapHeight;
            }

            if (startX != endX && startY != endY) {
                // The clip is reset to the whole buffer before each layer is drawn.
                bufferGraphics.setClip(0, 0, 264, 352);
                for (int tx = startX; tx < endX; tx++) {
                    for (int ty = startY; ty < endY; ty++) {
                        int index = tx + ty * altMapWidth;
                        // Tiles wrap in the 264x352 ring buffer: column 13 lands at 13 * 22 % 264
                        // = 22, the same spot as column 1.
                        int px = tx * 22 % 264;
                        int py = ty * 22 % 352;
                        drawTile(bufferGraphics, index, px, py, altMapCells, altMapSize);
                    }
                }
            }
        }

        // The primary layer is drawn second, so it covers the secondary one.
        int clippedX = rawEndX; // Primary map layer clip and repaint.
        int clippedY = rawEndY;
        if (clippedX > mapWidth) {
            clippedX = mapWidth;
        }
        if (clippedY > mapHeight) {
            clippedY = mapHeight;
        }

        if (startX != clippedX && startY != clippedY) {
            bufferGraphics.setClip(0, 0, 264, 352);
            for (int tx = startX; tx < clippedX; tx++) {
                for (int ty = startY; ty < clippedY; ty++) {
                    int index = tx + ty * mapWidth;
                    int px = tx * 22 % 264;
                    int py = ty * 22 % 352;
                    drawTile(bufferGraphics, index, px, py, mapCells, mapSize);
                }
            }
        }
    }

    /**
     * Converts the fixed-point camera position to buffer pixels (>> 8 to whole units, then * 22 >>
     * 4 for 22-pixel tiles of 16 units) and splits the wrapped buffer at that point into four
     * rectangles whose widths sum to 264 and heights to 352.
     */
    private static void drawBackground() {
        // Draws the wrapped background in four rectangles, offset by the camera position.
        int shiftX = -(camera.posX * 22 >> 4 >> 8) % 264;
        // Only the vertical position includes cameraOffsetY.
        int shiftY = -((camera.posY + cameraOffsetY) * 22 >> 4 >> 8) % 352;
        int leftW = 264 - shiftX;
        int rightW = 264 - leftW;
        int topH = 352 - shiftY;
        int bottomH = 352 - topH;

        // Every rectangle is shifted two pixels left by the -2 terms.
        drawClipped(-2, 0, leftW, topH, -2 - shiftX, 0 - shiftY);
        drawClipped(-2 + leftW, 0, rightW, topH, -2 + leftW, 0 - shiftY);
        drawClipped(-2, 0 + topH, leftW, bottomH, -2 - shiftX, 0 + topH);
        drawClipped(-2 + leftW, 0 + topH, rightW, bottomH, -2 + leftW, 0 + topH);
    }

    /*
     * Runs a paged information screen on a MIDP Canvas and holds the game's shared static state:
     * sprite sheets, animated sprites, key bit masks and string tables. Key events are turned into bit
     * masks by keyToMask and stored in heldKeys, while updateExtrasPages reads the per-frame pressedKeys
     * mask to change page, enter a key sequence or leave the screen. openExtrasPages must run
     * first: it sets the page counters pageIndex and pageCount and the type pageScreenType and
     * zeroes frameTick. On the first frame of each page, renderExtrasPage then rebuilds the back
     * buffer. Every frame it blits bufferImage and draws the live sprites over it. String tables
     * are decoded from little-endian offset blocks by loadTextBlock and read back through getText.
     */

    // Draws the back-buffer image at (tX, tY), clipped to the given rectangle
    // intersected with the view rectangle that updateViewport stores.
    private static void drawClipped(int clipX, int clipY, int clipWidth, int clipHeight, int tX, int tY) {
        // Clamp the rectangle to the stored clip bounds
        if (clipX < viewLeft) {
            // The rectangle starts left of the bound, so its width shrinks by the overshoot.
            // Example: bound x 10, call x 4 width 20 gives width 20-10+4 = 14 at x 10.
            clipWidth  = clipWidth  - viewLeft + clipX;
            clipX      = viewLeft;
        }
        if (clipY < viewTop) {
            clipHeight = clipHeight - viewTop + clipY;
            clipY      = viewTop;
        }
        // Trims the right edge. Example: bound x 10 width 100 ends at 110, so a call at x 90 width
        // 40 is cut to width 20.
        if (clipX + clipWidth > viewLeft + viewWidth) {
            clipWidth = viewLeft + viewWidth - clipX;
        }
        if (clipY + clipHeight > viewTop + viewHeight) {
            clipHeight = viewTop + viewHeight - clipY;
        }
        // A rectangle wholly outside the bounds ends up with width or height at or below 0. It
        // returns before setClip, so the existing clip is left as it was.
        if (clipWidth <= 0 || clipHeight <= 0) return;
        // setClip replaces the clip rather than intersecting it, and the clip stays set on
        // graphics after this method returns.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(bufferImage, tX, tY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Stores both arguments unchanged.
     */
    public static void startCameraShake(int n, int n2) {
        horizontalShake = n;
        verticalShake = n2;
    }

    /**
     * Clearing the masks keeps a key held across the lock from acting afterwards. Because
     * lastHeldKeys is zeroed, later releases go to releasedKeys.
     */
    public static void lockInput(int n) {
        inputLockFrames = n;
        lastHeldKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Replaces heldKeys instead of ORing into it, so only the most recent key counts as held. An
     * unmapped code gives 0 and clears the mask.
     */
    public final void keyPressed(int n) {
        if (inputLockFrames > 0) return;
        heldKeys = keyToMask(n);
    }

    /**
     * Handles auto-repeat events the same way as keyPressed.
     */
    public final void keyRepeated(int n) {
        if (inputLockFrames > 0) return;
        heldKeys = keyToMask(n);
    }

    /**
     * A release whose bit is in lastHeldKeys clears that bit from heldKeys. Any other release is
     * recorded in releasedKeys. Unmapped keys give 0 and change nothing.
     */
    public final void keyReleased(int n) {
        int n2 = keyToMask(n);
        if ((lastHeldKeys & n2) != 0)
            heldKeys &= ~n2;
        else
            releasedKeys |= n2;
    }

    /**
     * Gives each key code one distinct bit so masks combine with |. Digit codes 48 to 57
     * (Canvas.KEY_NUM0 to KEY_NUM9) map to bits 0 to 9, and 42 (KEY_STAR) and 35 (KEY_POUND) map
     * to bits 18 and 19. The negative codes map to bits 10 to 16, 20 and 21.
     */
    private static int keyToMask(int n) {
        switch (n) {
            case -8:
                return 2097152;
            case Canvas.KEY_POUND:
                return 524288;
            case Canvas.KEY_STAR:
                return 262144;
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            case -11:
                return 1048576;
            default:
                return 0;
        }
    }

    /**
     * array2 starts with a little-endian 16-bit count, followed by that many little-endian 16-bit
     * end offsets from byte 2. Entry i is read from bytes 2i+2 and 2i+3. Example: bytes 02 00 04
     * 00 09 00 give two ends, 4 and 9.
     */
    private static void loadTextBlock(int n, byte[] array, byte[] array2) {
        textBlocks[n] = array;
        short n2 = (short) ( (array2[0] & 0xFF) | ((array2[1] & 0xFF) << 8) );
        textBlockEnds[n] = new short[n2];
        for (int i = 0; i < n2; i++) {
            textBlockEnds[n][i] = (short) ( (array2[(i + 1 << 1)] & 0xFF) | ((array2[(i + 1 << 1) + 1] & 0xFF) << 8) );
        }
    }

    /**
     * Drops both references so getText returns "" for this block until it is loaded again.
     */
    private static void unloadTextBlock(int n) {
        textBlockEnds[n] = null;
        textBlocks[n] = null;
        System.gc();
    }

    /**
     * Blocks outside 0..4, unloaded blocks and out-of-range string indexes all return "" rather
     * than throwing.
     */
    public static String getText(int n, int n2) {
        if (n < 0 || n >= 5 || textBlocks[n] == null) return "";
        if (n2 < 0 || n2 >= textBlockEnds[n].length) return "";
        // A string starts where the previous one ended, or at 0 for the first. The 0xFFFF mask
        // lets offsets reach 65535.
        int n3 = (n2 == 0) ? 0 : (textBlockEnds[n][n2 - 1] & 0xFFFF);
        // The -1 leaves out one separator byte after each string. Example: with ends 4 and 9,
        // string 0 is bytes 0 to 2 (length 3) and string 1 is bytes 4 to 7 (length 4).
        int n4 = (textBlockEnds[n][n2] & 0xFFFF) - n3 - 1;
        if (n4 == 0) return "";
        // Decodes with the platform's default character encoding.
        return new String(textBlocks[n], n3, n4);
    }

    /**
     * Writes n2 in little-endian order and returns the offset after the four bytes, so calls can
     * be chained. Example: 0x01020304 is written as 04 03 02 01.
     */
    private static int writeInt(byte[] array, int n, int n2) {
        array[n++] = (byte)(n2 & 0xFF);
        array[n++] = (byte)(n2 >>> 8  & 0xFF);
        array[n++] = (byte)(n2 >>> 16 & 0xFF);
        array[n++] = (byte)(n2 >>> 24 & 0xFF);
        return n;
    }

    /**
     * Inverse of writeInt. The top byte shifted by 24 restores the sign bit, so negative values
     * round-trip.
     */
    public static int readInt(byte[] array, int n) {
        return (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | (array[n] & 0xFF) << 24;
    }

    // openExtrasPages — prepare and enter a paged screen
    // n = screen type, n2 = page count; the third argument is not used here.
    // Resets the page and frame counters, clears the back buffer, sets state=40
    // and creates the page arrows.
    private static void openExtrasPages(int n, int n2, int n3) {
        pageIndex = 0;
        // A paged screen has one page at least: type 0 gets one page per level reached (unlockedLevels),
        // which is 0 before the first game, and paging back from page 0 goes to pageCount - 1.
        pageCount   = n2 < 1 ? 1 : n2;
        pageScreenType  = n;
        // Zeroing frameTick makes the first updateExtrasPages raise it to 1, which triggers the first
        // page rebuild in renderExtrasPage.
        frameTick     = 0;
        redrawFlags   = -1;
        screenState  = 40;
        bufferGraphics.setClip(0, 0, 264, 352);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 264, 352);
        // All screen types share the box and barrel layers (animations 8 and 9 at 120,126).
        // renderExtrasPage draws them only when there is more than one page.
        leftArrow = new Actor( 120, 126, iconSprite);
        leftArrow.setAnimation( 8);
        rightArrow = new Actor( 120, 126, iconSprite);
        rightArrow.setAnimation( 9);
        // Type 0 returns at once. Type 1 creates left and right sprites from sheet 4 at x -256000,
        // which renderExtrasPage replaces on the first frame. Other types keep whatever sprites exist.
        switch (n) {
            case 0:
                return;
            case 1:
                leftSprite = new Actor( -256000, 0, sprites[4]);
                rightSprite = new Actor( -256000, 0, sprites[4]);
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame step, checked in this order: previous page, key sequence, next page, exit, then
     * render.
     */
    private static void updateExtrasPages() {
        frameTick++;
        // 0x1010 is the keyToMask bits for code -3 and '4'. Example: with pageCount 3 and pageIndex
        // 0, the page wraps to 2.
        if ((pressedKeys & 0x1010) != 0) {
            frameTick = 1;
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = pageCount - 1;
            }
        }
        // On type 2 with cheatsEnabled, each press that matches the next cheatKeys mask advances
        // cheatIndex. The full sequence bumps extrasUnlocked, saves, forces a rebuild and restarts
        // the sequence. cheatKeys[cheatIndex] is read before cheatsEnabled is checked, so
        // cheatKeys must be set whenever type 2 is shown.
        if (pageScreenType == 2 && (pressedKeys & cheatKeys[cheatIndex]) != 0 && cheatsEnabled) {
            cheatIndex++;
            if (cheatIndex == cheatKeys.length) {
                extrasUnlocked++;
                syncRecordStore(true);
                frameTick = 1;
                cheatIndex = 0;
            }
        } else if (pressedKeys != 0) {
            // Any other press, including a matching one while cheatsEnabled is false, restarts the
            // sequence.
            cheatIndex = 0;
        }
        // 0x2040 is the bits for code -4 and '6'. Example: with pageCount 3 and pageIndex 2, the
        // page wraps to 0.
        if ((pressedKeys & 0x2040) != 0) {
            frameTick = 1;
            pageIndex++;
            if (pageIndex >= pageCount) {
                pageIndex = 0;
            }
        }
        // 0x8000 is code -7. This branch releases the page sprites, recreates the four icon layers
        // with animations 10 to 13 and resets the sheet-4 variant that type 2 page 2 sets. It
        // returns before rendering, so no frame is drawn with the cleared sprites.
        if ((pressedKeys & 0x8000) != 0) {
            leftSprite = null;
            rightSprite = null;
            ballSprite = null;
            buttonFour = null;
            bottomSprite = null;
            arrowLayer = null;
            bonusSprite = null;
            brickSprite = null;
            leftArrow = null;
            rightArrow = null;
            crateLayer = null;
            extraTextJ = null;
            leftArrow = new Actor( -256000, 126, iconSprite);
            leftArrow.setAnimation( 10);
            rightArrow = new Actor( -256000, 126, iconSprite);
            rightArrow.setAnimation( 11);
            crateLayer = new Actor( -256000, 126, iconSprite);
            crateLayer.setAnimation( 12);
            extraTextJ = new Actor( -256000, 126, iconSprite);
            extraTextJ.setAnimation( 13);
            sprites[4].palette = 0;
            popScreen();
            redrawFlags = -1;
            return;
        }
        renderExtrasPage(bufferGraphics);
    }

    // renderExtrasPage — on the first frame of a page, rebuild the back buffer (title and
    // hint frames, page sprites, page counter); then every frame blit the back buffer
    // and draw the animated sprites on top.
    private static void renderExtrasPage(Graphics graphics) {
        // The back buffer is rebuilt only when frameTick is 1, which happens on entry and after
        // any page change or completed sequence.
        if (frameTick == 1) {
            bufferGraphics.setClip(0, 0, 264, 352);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 264, 352);

            // Resolve top / bottom frame indices
            int topFrame = 0;
            int bottomFrame = 0;
            switch (pageScreenType) {
                case 0:
                    topFrame = 26;
                    bottomFrame = 27;
                break;
                case 1:
                    topFrame = 38;
                    bottomFrame = 39;
                    // Only pages 0 to 2 create sprites. Any later page keeps the previous sprites.
                    switch (pageIndex) {
                        case 0:
                            leftSprite = new Actor( 0, 0, sprites[4]);
                            rightSprite = new Actor( 0, 0, sprites[4]);
                            leftSprite.setAnimation( 46);
                            rightSprite.setAnimation( 47);
                        break;
                        case 1:
                        {
                            leftSprite = new Actor(0, 0, sprites[4]);
                            rightSprite = new Actor( 0, 0, sprites[4]);
                            leftSprite.setAnimation(48);
                            rightSprite.setAnimation( 66);
                            break;
                        }
                        case 2:
                        {
                            leftSprite = new Actor(0, 0, sprites[4]);
                            rightSprite = new Actor( 0, 0, sprites[45]);
                            leftSprite.setAnimation(52);
                            rightSprite.setAnimation( 8);
                            break;
                        }
                    }
                break;
                case 2:
                    topFrame = 40;
                    bottomFrame = 41;
                    arrowLayer = null;
                    bonusSprite = null;
                    brickSprite   = null;
                    // Clears the optional overlays first so sprites from the previous page do not
                    // carry over.
                    switch (pageIndex) {
                        case 0: {
                            // Example: with extrasUnlocked 3 on page 1, the left check 3 > 2
                            // passes, and the right check 3 > 3 fails, so the right slot gets
                            // iconSprite animation 18 instead.
                            if (extrasUnlocked > pageIndex << 1) {
                                leftSprite   = new Actor( 0, 0, sprites[51]);
                                leftSprite.setAnimation( 175);
                            } else {
                                leftSprite   = new Actor( 0, 0, iconSprite);
                                leftSprite.setAnimation( 18);
                            }
                            if (extrasUnlocked > (pageIndex << 1) + 1) {
                                rightSprite  = new Actor( 0, 0, sprites[51]);
                                rightSprite.setAnimation( 178);
                                arrowLayer = new Actor( 0, 0, sprites[55]);
                                arrowLayer.setAnimation( 135);
                            } else {
                                rightSprite  = new Actor( 0, 0, iconSprite);
                                rightSprite.setAnimation( 18);
                            }
                            break;
                        }
                        case 1: {
                            if (extrasUnlocked > pageIndex << 1) {
                                leftSprite   = new Actor( 0, 0, sprites[51]);
                                leftSprite.sprite.palette  = 0;
                                leftSprite.setAnimation( 175);
                            } else {
                                leftSprite   = new Actor( 0, 0, iconSprite);
                                leftSprite.setAnimation( 18);
                            }
                            if (extrasUnlocked > (pageIndex << 1) + 1) {
                                rightSprite  = new Actor( 0, 0, sprites[4]);
                                rightSprite.setAnimation( 71);
                            } else {
                                rightSprite  = new Actor( 0, 0, iconSprite);
                                rightSprite.setAnimation( 18);
                            }
                            break;
                        }
                        case 2: {
                            if (extrasUnlocked > pageIndex << 1) {
                                leftSprite   = new Actor( 0, 0, sprites[51]);
                                leftSprite.setAnimation( 180);
                                bonusSprite  = new Actor( 0, 0, sprites[55]);
                                bonusSprite.setAnimation( 137);
                                brickSprite    = new Actor( 0, 0, sprites[55]);
                                brickSprite.setAnimation( 138);
                            } else {
                                leftSprite   = new Actor( 0, 0, iconSprite);
                                leftSprite.setAnimation( 18);
                            }
                            if (extrasUnlocked > (pageIndex << 1) + 1) {
                                rightSprite  = new Actor( 0, 0, sprites[4]);
                                rightSprite.setAnimation( 57);
                                // This variant stays 1 until the exit branch of updateExtrasPages
                                // resets it to 0.
                                sprites[4].palette = 1;
                            } else {
                                rightSprite  = new Actor( 0, 0, iconSprite);
                                rightSprite.setAnimation( 18);
                            }
                            break;
                        }
                        case 3: {
                            if (extrasUnlocked > pageIndex << 1) {
                                leftSprite   = new Actor( 0, 0, sprites[51]);
                                leftSprite.setAnimation( 183);
                            } else {
                                leftSprite   = new Actor( 0, 0, iconSprite);
                                leftSprite.setAnimation( 18);
                            }
                            if (extrasUnlocked > (pageIndex << 1) + 1) {
                                rightSprite  = new Actor( 0, 0, sprites[51]);
                                rightSprite.sprite.palette = 1;
                                rightSprite.setAnimation( 175);
                            } else {
                                rightSprite  = new Actor( 0, 0, iconSprite);
                                rightSprite.setAnimation( 18);
                            }
                            break;
                        }
                        case 4: {
                            if (extrasUnlocked > pageIndex << 1) {
                                leftSprite   = new Actor( 0, 0, sprites[51]);
                                leftSprite.setAnimation( 197);
                                bonusSprite  = new Actor( 0, 0, sprites[55]);
                                bonusSprite.setAnimation( 139);
                                brickSprite    = new Actor( 0, 0, sprites[55]);
                                brickSprite.setAnimation( 140);
                            } else {
                                leftSprite   = new Actor( 0, 0, iconSprite);
                                leftSprite.setAnimation( 18);
                            }
                            // The right slot on page 4 always uses iconSprite animation 18,
                            // whatever extrasUnlocked is.
                            rightSprite  = new Actor( 0, 0, iconSprite);
                            rightSprite.setAnimation( 18);
                            break;
                        }
                    }
                    // Every type-2 page gets these three sheet-9 sprites, all on animation 2.
                    ballSprite   = new Actor( 0, 0, sprites[9]);
                    ballSprite.setAnimation( 2);
                    buttonFour = new Actor( 0, 0, sprites[9]);
                    buttonFour.setAnimation( 2);
                    bottomSprite = new Actor( 0, 0, sprites[9]);
                    bottomSprite.setAnimation( 2);
                    break;
                case 3: {
                    topFrame = 36;
                    bottomFrame = 37;
                    // Type 3 uses only the left slot, across pages 0 to 5.
                    rightSprite = null;
                    switch (pageIndex) {
                        case 0:
                            leftSprite = new Actor( 0, 0, sprites[4]);
                            leftSprite.setAnimation( 64);
                        break;
                        case 1:
                            leftSprite = new Actor( 0, 0, sprites[35]);
                            leftSprite.setAnimation( 0);
                        break;
                        case 2:
                            leftSprite = new Actor( 0, 0, sprites[4]);
                            leftSprite.setAnimation( 65);
                        break;
                        case 3:
                            leftSprite = new Actor( 0, 0, sprites[33]);
                            leftSprite.setAnimation( 0);
                        break;
                        case 4:
                            leftSprite = new Actor( 0, 0, sprites[34]);
                            leftSprite.setAnimation( 0);
                        break;
                        case 5:
                            leftSprite = new Actor( 0, 0, sprites[32]);
                            leftSprite.setAnimation( 0);
                        break;
                    }
                    break;
                }
                case 4: {
                    // Only page 0 of type 4 creates sprites and frames 74 and 75.
                    ballSprite = null;
                    buttonFour = null;
                    bottomSprite = null;
                    if (pageIndex == 0) {
                        ballSprite = new Actor( -256000, 0, sprites[9]);
                        ballSprite.setAnimation( 2);
                        buttonFour = new Actor( -256000, 0, sprites[9]);
                        buttonFour.setAnimation( 2);
                        bottomSprite = new Actor( -256000, 0, sprites[9]);
                        bottomSprite.setAnimation( 2);
                        rightSprite = new Actor( -256000, 0, sprites[9]);
                        rightSprite.setAnimation( 2);
                        topFrame = 74;
                        bottomFrame = 75;
                    }
                    break;
                }
            }
            // Draw bottom frame
            iconSprite.drawFrame(bufferGraphics, bottomFrame, 120, 257, 0, 0, 0); // bottom
            // Draw top frame
            iconSprite.drawFrame(bufferGraphics, topFrame, 120, 126, 0, 0, 0); // top
            switch (pageScreenType) {
                case 0:
                    // Dropping frameTick back to 0 makes the next updateExtrasPages set it to 1 again,
                    // so type 0 rebuilds its page and level info on every frame.
                    frameTick--;
                    drawLevelInfo(pageIndex);
                    break;
                default:
                    break;
            }
            // Example: page index 1 of 5 pages shows "< 2 / 5 >".
            if (pageCount > 1) {
                // Draw counter text  e.g. "< 2 / 5 >"
                fontSprite.palette = 1;
                Animation.textFrom = -1;
                Animation.textTo = -1;
                fontSprite.measureText(new StringBuffer().append("< ").append(pageIndex + 1).append(" / ").append(pageCount).append(" >").toString());
                fontSprite.drawText(graphics, new StringBuffer().append("< ").append(pageIndex + 1).append(" / ").append(pageCount).append(" >").toString(), 42, 308, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // The panel is drawn last, over the frames and counter, before the image is blitted.
            drawChoices(bufferGraphics, 90, 97);
        }
        // Blit composed frame then draw animated sprites on top
        GameCore.graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // On type 2 the left group is clipped to the first slot only when that item is unlocked.
        // Otherwise it uses the clip currently set on graphics.
        if (pageScreenType == 2) {
            if (extrasUnlocked > pageIndex << 1) {
                GameCore.graphics.setClip(20, 68, 204, 92); // first slot
            }
        }

        if (leftSprite != null) {
            leftSprite.drawAt(GameCore.graphics, true);
            leftSprite.tick();
        }
        if (bonusSprite != null) {
            bonusSprite.drawAt(GameCore.graphics, true);
            bonusSprite.tick();
        }
        if (brickSprite != null) {
            brickSprite.drawAt(GameCore.graphics, true);
            brickSprite.tick();
        }
        // Resets the clip so the second slot is not limited by the first.
        GameCore.graphics.setClip(0, 0, 240, 320);
        if (pageScreenType == 2) {
            if (extrasUnlocked > (pageIndex << 1) + 1) {
                GameCore.graphics.setClip(20, 184, 204, 102); // second slot
            }
        }

        if (rightSprite != null) {
            rightSprite.drawAt(GameCore.graphics, true);
            rightSprite.tick();
        }
        if (arrowLayer != null) {
            arrowLayer.drawAt(GameCore.graphics, true);
            arrowLayer.tick();
        }
        // Resets the clip again so the remaining sprites draw unclipped within 240 by 320.
        GameCore.graphics.setClip(0, 0, 240, 320);

        if (ballSprite != null) {
            ballSprite.drawAt(GameCore.graphics, true);
            ballSprite.tick();
        }
        if (buttonFour != null) {
            buttonFour.drawAt(GameCore.graphics, true);
            buttonFour.tick();
        }
        if (bottomSprite != null) {
            bottomSprite.drawAt(GameCore.graphics, true);
            bottomSprite.tick();
        }

        // The box and barrel layers appear only on screens with more than one page.
        if (pageCount > 1) {
            if (leftArrow != null) {
                leftArrow.drawAt(GameCore.graphics, true);
                leftArrow.tick();
            }
            if (rightArrow != null) {
                rightArrow.drawAt(GameCore.graphics, true);
                rightArrow.tick();
            }
        }
    }

    /**
     * Saves the running screen on the screen stack before hideNotify swaps play (screen 16) for
     * the pause menu (screen 17), as the pause key in updateGame does. Called by hideNotify.
     */
    private static void pushPlayScreen() {
        pushScreen();
    }

    /**
     * Blanks the whole screen to black. runReloadStep calls it when redrawFlags asks for a full
     * redraw, before it draws the progress display again.
     */
    private static void clearScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Screen 38 handler. beginStageEnd enters it when a stage ends, after it starts jingle 3. The
     * first frame draws the end-of-stage band (drawStageEndBand). The band stays up for at least 24
     * frames and while the jingle plays. Then nextLevel rates the stage and moves to screen 45.
     */
    private static void finishStage() {
        frameTick++;
        if (frameTick == 1) {
            drawStageEndBand();
            return;
        }
        if (frameTick >= 24 && !isPlayingCurrent()) {
            nextLevel();
        }
    }

    /**
     * Counts the objectives met on one level: each of levelScores, levelTimes, levelShots and
     * levelHits that holds 1 adds one, so the result is 0 to 4. drawScreenItems shows it as "n/4"
     * and "nX".
     */
    private static int countLevelObjectives(int level) {
        int count = 0;
        if (levelScores[level] == 1) {
            count++;
        }
        if (levelTimes[level] == 1) {
            count++;
        }
        if (levelShots[level] == 1) {
            count++;
        }
        if (levelHits[level] == 1) {
            count++;
        }
        return count;
    }

    /**
     * Adds up countLevelObjectives over all 14 levels, giving 0 to 56. drawScreenItems shows it as
     * "n/56". drawCounters and computeScore use it as the base of the point total.
     */
    private static int countAllObjectives() {
        int count = 0;
        for (int level = 0; level < levelScores.length; level++) {
            count += countLevelObjectives(level);
        }
        return count;
    }

    /**
     * Points free to spend on unlocks. There is one per objective met (countAllObjectives) and one per
     * 20 items already counted into itemsConverted, less the points spent so far (pointsSpent). This
     * is the figure drawCounters shows. updateUnlocks, drawScreenItems and drawLevelInfo compare
     * it with the slot costs.
     */
    private static int computeScore() {
        return countAllObjectives() + itemsConverted / 20 - pointsSpent;
    }

    /**
     * Tells whether an unlock slot (zero-based) is still barred. The slot's entry in unlockPrerequisites
     * names the unlock flag it needs. The slot is barred while that unlockFlags entry is not 1. A
     * negative entry never bars it. drawScreenItems uses this on the unlock screens.
     */
    private static boolean isUnlockEntryLocked(int slot) {
        int needed = unlockPrerequisites[slot];
        if (needed < 0) {
            return false;
        }
        return unlockFlags[needed] != 1;
    }

    /**
     * Opens the unlock screen (screen 46) on menu row 15, which holds the unlock entries, with the
     * current screen saved on the stack. It creates the cursor actor (sprites[9], animation 2,
     * parked off screen at x 10000). It also creates the two arrows (iconSprite, animations 10
     * and 11, parked at x -10000) that the screen's layout then moves into place. Called by
     * executeCommand (command 0x31) and by drawLevelInfo (key 0x8000).
     */
    private static void enterUnlockShop() {
        pushAndLoadRow(15);
        screenState = 46;
        leftSprite = new Actor(10000, 0, sprites[9]);
        leftSprite.setAnimation(2);
        leftArrow = new Actor(-10000, 126, iconSprite);
        leftArrow.setAnimation(10);
        rightArrow = new Actor(-10000, 126, iconSprite);
        rightArrow.setAnimation(11);
    }

    /**
     * Pauses the loading thread for about the given number of milliseconds, so each load step
     * leaves time to the rest of the system. loadLevelStep calls it at the end of every step; the
     * run loop does not pace state 15 itself.
     */
    private static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns the number of collectibles taken over all levels and difficulties: the sum of the
     * per level and difficulty counts in levelItemCounts. drawCounters shows it, less the part
     * already turned into progress.
     */
    private static int sumItemCounts() {
        int sum = 0;
        for (int i = 0; i < levelItemCounts.length; i++) {
            sum += levelItemCounts[i];
        }
        return sum;
    }

    /**
     * Unlocks the next extras entries: while the count of cleared level and difficulty pairs
     * (countAllObjectives, shown as n/56 next to each entry) has reached the entry's threshold in
     * extrasThresholds, extrasUnlocked moves on by one. The new state is saved. updateResultsScreen calls it on
     * every frame of the results screen (19), before drawLevelInfo.
     */
    private static void unlockAchievement() {
        boolean changed = false;
        while (extrasUnlocked < extrasThresholds.length && countAllObjectives() >= extrasThresholds[extrasUnlocked]) {
            extrasUnlocked++;
            changed = true;
        }
        if (changed) {
            syncRecordStore(true);
        }
    }

    /**
     * Statistics screen, screenState 7: on the first frame drawStatisticsBackdrop lays out frames 74 and
     * 75 (level, difficulty and extras counts) in bufferImage; every frame blits it. The 0x8000 key
     * goes back to the pushed screen. paint() calls it once per frame.
     */
    private static void updateStatisticsScreen() {
        frameTick++;
        if ((pressedKeys & 0x8000) != 0) {
            popScreen();
            redrawFlags = -1;
            return;
        }
        if (frameTick == 1) {
            bufferGraphics.setClip(0, 0, 240, 320);
            drawStatisticsBackdrop();
            drawChoices(bufferGraphics, 90, 97);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Progress page, screenState 44: on the first frame drawBackdrop lays out frames 76 and 77
     * (extras count and the next extras entry with its hint); every frame blits it. As on the
     * objectives page (43), the confirm or soft keys return to the results screen 19. paint()
     * calls it once per frame.
     */
    private static void updateProgressPage() {
        frameTick++;
        if (frameTick == 1) {
            drawBackdrop(97, 93);
        }
        if ((pressedKeys & 0x14420) != 0) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            lockInput(2);
            screenState = 19;
            frameTick = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Pages shown between a finished level and its results, screenState 30, 31 and 32: the first
     * frame clears bufferImage and adds the soft-key labels, every frame blits it, and the confirm
     * keys go on to the results screen 19. paint() calls it once per frame.
     */
    private static void runMenuScreen() {
        frameTick++;
        if (frameTick == 1) {
            drawBackdrop(97, 93);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if ((pressedKeys & 0x14020) != 0) {
            lockInput(2);
            screenState = 19;
            frameTick = 0;
        }
    }

    /**
     * Unlock shop, screenState 46, on the current menu row (row 15: entries 69 to 83, one per
     * entry of unlockFlags and unlockCosts). The first frame lays out bufferImage: panels 93 and
     * 94, the chosen entry (frame 92) between its visible neighbours (frame 91), each with its
     * owned, locked or cost mark, and the preview actors of the chosen entry (createUnlockPreview).
     * Up and down move over visible, enabled entries. The confirm or left soft key buys the chosen
     * entry when it is neither owned nor locked and computeScore() covers its cost: unlockFlags is
     * set, the cost is added to pointsSpent and the progress is saved. The right soft key runs the
     * row's back command through executeCommand. paint() calls it once per frame.
     */
    private static void updateUnlockShop() {
        frameTick++;
        int slot = menuCursor;
        int last = menuEntries.length - 3;
        if (frameTick == 1) {
            redrawFlags = -1;
            createUnlockPreview(menuEntries[menuCursor] & 0xffff);
            bufferGraphics.setClip(0, 0, 240, 320);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            iconSprite.drawFrame(bufferGraphics, 93, 120, 126, 0, 0, 0);
            iconSprite.drawFrame(bufferGraphics, 94, 120, 257, 0, 0, 0);
            drawChoices(bufferGraphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
            // The nearest visible entry above and below the chosen one share the list with it.
            int above = menuCursor - 1;
            while (above >= 1 && (menuEntries[above] & 0x20000) != 0) {
                above--;
            }
            int below = menuCursor + 1;
            while (below <= last && (menuEntries[below] & 0x20000) != 0) {
                below++;
            }
            int row = 1;
            for (int i = 1; i <= last; i++) {
                if (i != menuCursor && i != above && i != below) {
                    continue;
                }
                // The row layouts read the entry from drawnEntry (frame 91) or menuCursor (frame 92)
                // and leave the mark position in entryMarkX and entryMarkY.
                drawnEntry = i;
                int y = 12 + row * 20 * 320 / 220 + 16;
                iconSprite.drawFrame(bufferGraphics, i == menuCursor ? 92 : 91, 120, y, 0, 0, 0);
                boolean owned = unlockFlags[i - 1] == 1;
                boolean locked = isUnlockEntryLocked(i - 1);
                if (i == menuCursor && !owned && !locked) {
                    // Frame 96 shows the entry's cost.
                    iconSprite.drawFrame(bufferGraphics, 96, entryMarkX, entryMarkY, 0, 0, 0);
                } else {
                    iconSprite.drawFrame(bufferGraphics, 95, entryMarkX, entryMarkY, 0, 0, 0);
                    iconSprite.drawFrame(bufferGraphics, owned ? 97 : 98, entryMarkX, entryMarkY, 0, 0, 0);
                }
                row++;
            }
        }

        // Moves skip hidden (0x20000) and disabled (0x10000) entries and stop at both ends.
        if (confirmTimer == 0) {
            if ((pressedKeys & 0x404) != 0) {
                int i = menuCursor - 1;
                while (i >= 1 && (menuEntries[i] & 0x30000) != 0) {
                    i--;
                }
                if (i >= 1) {
                    menuCursor = i;
                }
            } else if ((pressedKeys & 0x900) != 0) {
                int i = menuCursor + 1;
                while (i <= last && (menuEntries[i] & 0x30000) != 0) {
                    i++;
                }
                if (i <= last) {
                    menuCursor = i;
                }
            }
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (ballSprite != null) {
            ballSprite.drawAt(graphics, true);
            ballSprite.tick();
        }
        if (buttonFour != null) {
            buttonFour.drawAt(graphics, true);
            buttonFour.tick();
        }
        if (bottomSprite != null) {
            bottomSprite.drawAt(graphics, true);
            bottomSprite.tick();
        }
        graphics.setClip(0, 0, 240, 320);
        // Frame 99 states whether the chosen entry is owned, affordable or too dear.
        if (!isUnlockEntryLocked(menuCursor - 1)) {
            iconSprite.drawFrame(graphics, 99, 120, 257, 0, 0, 0);
        }

        if (confirmTimer > 0) {
            // The back command is running its seven-frame delay.
            lockInput(1);
            updateEffects();
            drawChoices(graphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
            executeCommand(pendingCommand);
            return;
        }
        if ((pressedKeys & 0x8000) != 0) {
            chosenChoice = 2;
            addEffect(120, 257, 5);
            executeCommand(menuEntries[menuEntries.length - 2]);
            playSound(16);
        } else if ((pressedKeys & 0x14020) != 0 && unlockFlags[menuCursor - 1] == 0
                && !isUnlockEntryLocked(menuCursor - 1) && computeScore() >= unlockCosts[menuCursor - 1]) {
            unlockFlags[menuCursor - 1] = 1;
            pointsSpent += unlockCosts[menuCursor - 1];
            syncRecordStore(true);
            playSound(16);
            frameTick = 0;
        } else if (slot != menuCursor) {
            // The chosen entry changed, so the list is laid out again on the next call.
            playSound(26);
            frameTick = 0;
        }
    }

    /**
     * Set by resetDefaults from the level: 1280 on level 3 and 5120 on every other level.
     */
    public static int effectNValue;

    /**
     * Called by updateGame after the actors have moved: starts the boss part of the level
     * (bossStage 1) once the level's boss, the one drawBossHealth shows, is in view. From then on
     * the HUD draws the boss bar, the camera keeps to the arena on levels 8 and 13, and the
     * highest difficulty counts the boss time limit from bossStartTick.
     */
    private static void checkBossStageStart() {
        if (bossStage == 1) {
            return;
        }
        Actor boss = null;
        switch (currentLevel) {
            case 1:
                boss = firstBosses[0];
                break;
            case 2:
            case 5:
            case 12:
                boss = secondBosses[0];
                break;
            case 8:
            case 13:
                boss = arenaBosses[0];
                break;
            default:
                break;
        }
        if (boss != null && boss.isVisible(4)) {
            bossStage = 1;
        }
    }

    /**
     * First step of loadLevelStep: stops the sound and drops the sprite slots that the boot does
     * not keep (no 0x4000 bit in spriteLevelMasks), so the steps that follow load afresh what the
     * level needs, as they expect an empty slot for every sprite the level uses.
     */
    private static void releaseLevelSprites() {
        stopAllAudio();
        if (sprites == null) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if ((spriteLevelMasks[i] & 0x4000) == 0) {
                sprites[i] = null;
            }
        }
    }
}
