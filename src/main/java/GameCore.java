/*
 * Runs the game on a MIDP Canvas. The constructor makes the canvas the current screen of
 * Gloft13_2.instance and starts a thread that runs this same object as its Runnable. Nearly all
 * game data lives in public static fields, so any class can read or write it, and a second
 * GameCore would share every field with the first. The declaration initializers run first at class
 * load, then the static block fills the fixed tables and start values. The platform's hideNotify
 * and showNotify callbacks, together with pause, resume and release, stop audio, save the playing
 * sound in pendingAction and lock input while the game is off screen.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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

    public static boolean soundEnabled;

    public static int screenState;
    public static int nextScreen;
    public static int previousScreen;
    public static int gameMode;
    public static String[] labels;
    public static int frameTick = 0;
    public static int subTick = 0;
    public static int animTick = 0;
    public static int timerTick = 0;
    public static int loopIndex;
    public static int loopLimit;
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
    public static volatile boolean loopActive = false;

    public static Animation bgSprite2;
    public static Animation titleSprite;
    public static Animation fontSprite;
    public static Animation bannerSprite;
    public static Animation bannerSprite2;
    public static Animation backLayer;

    public static Animation[] sprites;
    public static boolean[] spriteLoaded;

    public static Animation bgSprite3;
    public static Animation menuSprite;
    public static Animation iconSprite;
    public static Animation buttonSprite;

    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewZ = 0;
    public static int[] cameraPosition = {-344, 0, -695};
    /**
     * layerOffsets has seven entries and layerDepths only six, so an index that is valid for the
     * first is not always valid for the second.
     */
    public static int[] layerOffsets = {-12, -12, -12, 0, 0, 0, 0};
    public static int layerIndex = 0;
    public static int[] layerDepths = {57, 72, 109, 0, 0, 0};
    public static int worldWidth = 1298;
    public static int worldHeight = 1690;
    public static int worldOffset = -53;

    public static Animation[] bgSpriteList;
    public static Actor bgSprite;
    public static Actor centerSprite;
    public static Actor effectC;
    public static Actor cloudLayer;
    public static Actor bannerSprite3;
    public static Actor actorCache;
    public static Actor actorPool;
    public static Actor bridgeLayer;
    public static Actor bankActor;
    public static Actor bottomLabel;
    public static Actor effectK;
    public static Actor doorSprite;
    public static Actor barrierLayer;
    public static Actor arrowSprite;
    public static Actor leftSprite;
    public static Actor rightSprite;
    public static Actor ballSprite;
    public static Actor buttonFour;
    public static Actor bottomSprite;
    public static Actor arrowLayer;
    public static Actor bonusSprite;
    public static Actor brickSprite;
    public static Actor cursorA;
    public static Actor cursorB;
    public static Actor curFrame;
    public static Actor bossSprite;
    public static Actor enemyActor;
    public static Actor bodyText;
    public static Actor footerText;
    public static Actor downMarker;
    public static Actor bossActor;
    public static Actor doorLayer;
    public static Actor boxLayer;
    public static Actor barrelLayer;
    public static Actor crateLayer;
    public static Actor extraTextJ;
    public static Actor extraTextK;
    public static Actor[] actorArray;
    public static int actorIndex;
    public static int actorTotal;

    public static Actor camera;
    public static Actor player;
    public static Actor effectN;
    public static int keyState;
    private static int[] keyMasks;
    private static int keyMaskIndex;
    public static boolean firstFrame;
    public static int gameMode2;
    public static int gameSubMode;
    public static int difficulty;
    public static boolean musicOn;
    public static boolean effectsOn;
    public static int menuIndex;
    public static boolean menuOpen;
    public static boolean menuChanged;
    /**
     * Not allocated at class load, so it stays null until some code stores an array in it.
     * levelAvailable below is allocated.
     */
    public static boolean[] levelUnlocked;
    public static boolean[] levelAvailable;
    public static int pendingAction;
    public static boolean actionPending;
    public static int clearFlag;
    public static int[][] menuItems;
    public static int menuRow;
    public static int menuColumn;
    public static int[] menuPositions;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static boolean resourceOpen;
    public static int currentSound;
    public static int lastPlayer;
    public static int lastSound;
    public static boolean audioReady;
    /**
     * Only the array is created in the static block. Each of its 31 Player slots starts out null.
     */
    public static Player[] players;
    public static String[] mimeTypes;
    public static int soundVolume;
    public static Graphics graphics;
    public static int heldSound;
    public static boolean redrawNeeded;
    /**
     * All three slot arrays get 15 entries in the static block, so an index from 0 to 14 is valid
     * for each of them.
     */
    public static int[] slotX;
    public static int[] slotY;
    public static int[] slotType;
    public static int selectedSlot;
    public static int lastLevelState;
    /**
     * hideNotify sets this to 1 or 2 when the canvas is hidden while on screen 6 or 17.
     */
    public static int currentSlot;
    /**
     * hideNotify reads code[1] when it is hidden on screen 6 or 17 and lastLevelState is neither 4
     * nor 5. In that case the array must exist and hold at least two entries, or hiding throws.
     */
    public static int[] code;
    public static int levelIndex;
    public static int levelCount;
    public static boolean levelComplete;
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
    public static int weapon;
    public static int weaponTimer;
    public static int itemIndex;
    public static int itemStep;
    public static int itemLimit;
    public static int itemTotal;
    public static int levelSlot;
    public static int levelTarget;
    public static int targetX;
    public static int targetY;
    public static boolean targetLocked;
    public static int aimX;
    public static int aimY;
    public static int aimDx;
    public static int aimDy;
    public static boolean zoomed;
    public static boolean shooting;
    public static boolean reloading;
    public static int shotX;
    public static int shotY;
    public static int shotTimer;
    public static int reloadTimer;
    public static int zoomLevel;
    public static int recoil;
    public static int sway;
    public static int swayDir;
    public static int swayTimer;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyState;
    public static int[] enemyTimer;
    public static int[] enemyHealth;
    public static int[] enemyType;
    public static byte[] enemyFlags;
    public static int[] enemyFrame;
    public static int enemyCount;
    public static int enemiesKilled;
    /**
     * objectiveState, objectiveBackup and objectiveMasks all have 56 entries, so one index from 0
     * to 55 is valid for all three.
     */
    public static byte[] objectiveState;
    /**
     * The five per-level byte arrays each get 14 entries, the same length as levelAvailable,
     * levelTargets and levelTimeLimits.
     */
    public static byte[] levelScores;
    public static byte[] levelTimes;
    public static byte[] levelKills;
    public static byte[] levelShots;
    public static byte[] levelHits;
    public static byte savedLevel;
    public static int saveIndex;
    public static byte[] objectiveBackup;
    public static byte[] saveBuffer;
    public static byte saveVersion;
    public static int saveOffset;
    public static int saveLength;
    public static byte[] loadBuffer;
    /**
     * These blank finals must be assigned exactly once, which the static block does. Final fixes
     * only the array reference, so their elements can still be overwritten.
     */
    public static final int[] ammoTable;
    public static final int[] bonusTable;
    public static final int[] weaponByLevel;
    public static final boolean[] oddLevels;
    public static final boolean[] evenLevels;
    public static int maxHealth;
    public static int startLives;
    public static int[] weaponDamage;
    public static int[] levelTargets;
    public static int[] levelStartWeapon;
    /**
     * Every value in this table is at most 32767, so each fits in the low 15 bits of an int.
     */
    public static int[] objectiveMasks;
    public static int[] textOffsets;
    public static boolean[] objectiveDone;
    public static boolean objectivesChecked;
    public static int textIndex;
    public static int textLength;
    public static int textScroll;
    public static int textLines;
    public static String currentText;
    public static String[] wrappedLines;
    public static byte language;
    public static byte textColor;
    public static byte textStyle;
    private static String pendingText;
    private static long lastFrameTime;
    private static long frameStartTime;
    public static int activeSpriteIndex;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudState;
    public static int hudTimer;
    public static int hudValue;
    public static int hudTarget;
    public static int hudBlink;
    public static int messageX;
    public static int messageY;
    public static int messageTimer;
    public static int messageState;
    public static int messageId;
    public static int messageLength;
    public static boolean messageVisible;
    public static int popupX;
    public static int popupY;
    public static int popupTimer;
    public static int popupId;
    public static int popupNext;
    public static Actor optionSprite;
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
    public static int panelState;
    public static int panelTimer;
    public static Animation panelAnimation;
    public static Actor dialogA;
    public static Actor dialogB;
    public static Actor dialogC;
    public static Actor dialogD;

    /**
     * The static block allocates none of the Actor arrays from here on. Each is null, and each int
     * counter 0, until code assigns them. poolsReady likewise starts false.
     */
    public static Actor[] actorsFirstLayer;
    public static int firstLayerCount;
    public static Actor[] actors2;
    public static int slotCount02;
    public static Actor[] sprites2;
    public static int spriteCount;
    public static Actor[] actorList;
    public static int actorCount;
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
    public static Actor[] objectBank16c;
    public static int slotCount43;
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
    public static Actor[] objectBank4d;
    public static int slotCount50;
    public static Actor[] objectBank8i;
    public static int bgIndex;
    public static Actor[] objectBank2;
    public static int cursorIndex;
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
    public static Actor[] objectBank10;
    public static int slotCount83;
    public static Actor[] objectBank10b;
    public static int slotCount84;
    public static Actor[] objectBank16r;
    public static int slotCount85;
    public static Actor[] objectBank16s;
    public static int slotCount86;
    public static Actor[] objectBank32h;
    public static int slotCount87;
    public static boolean poolsReady;
    public static int[] tileX;
    public static int[] tileY;
    public static int[] tileType;
    public static short[][] mapTiles;
    public static byte[][] mapFlags;
    public static byte[] mapHeader;
    /**
     * The static block creates 8 row references here but no rows. Each mapLayers[i] is null until
     * a byte array is stored in it.
     */
    public static byte[][] mapLayers;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int mapCols;
    public static int mapRows;
    public static short[] tileIds;
    public static byte[] tileAttribs;
    public static short[] objectIds;
    public static byte[] objectAttribs;
    public static Image[] tileImages;
    public static Image[] objectImages;
    public static int loadedTileset;
    public static int[][] collisionRects;
    public static int collisionCount;
    public static int loadedMap;
    public static int mapState;
    public static int spawnId;
    public static int spawnNext;
    public static int spawnTimer;
    public static boolean spawnPaused;
    public static int spawnCount;
    public static int[] spawnSlots;
    public static boolean spawnReady;
    public static int pathIndex;
    public static int pathLength;
    /**
     * pathX and pathY are each allocated with 500 entries, so pathCursor and pathStep index values
     * from 0 to 499.
     */
    public static int[] pathX;
    public static int pathStep;
    public static int[] pathY;
    public static int pathCursor;
    public static byte[] pathData;
    /**
     * Only index 10 holds a nonzero value, 300. Every other level gets 0.
     */
    public static final int[] levelBonusTime;
    /**
     * Read one index across both tables. For index 0 the limit is 120 and the par is 60; for index
     * 8 they are 400 and 180.
     */
    public static final int[] levelTimeLimits;
    public static final int[] levelParTimes;
    /**
     * Two pairs, each in ascending order: 35 then 50, and 50 then 60.
     */
    public static final int[][] rankThresholds;
    public static byte[] rankData;
    public static boolean timerRunning;
    public static boolean timerExpired;
    public static int timerValue;
    public static int timerStart;
    public static int timerLimit;
    public static int timerPar;
    public static int timerBonus;
    public static int timerDisplay;
    public static int timerBlink;
    public static boolean bonusGiven;
    /**
     * specialFrames and specialCounts both have six entries, so index i in one matches index i in
     * the other. For example, index 0 pairs 4 with 18.
     */
    public static final int[] specialFrames;
    public static final int[] specialCounts;
    public static int zoomFactor;
    public static int scopeX;
    public static int scopeY;
    public static int scopeDx;
    public static int scopeDy;
    public static int scopeRadius;
    public static int scopeState;
    public static Actor[] scopeActors;
    public static Actor scopeTop;
    public static Actor scopeBottom;
    public static Actor scopeLeft;
    public static Actor scopeRight;
    public static int[] scopeOffsets;
    public static int fadeLevel;
    public static int fadeStep;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static boolean shaking;
    public static int flashColor;
    public static int flashTimer;
    public static boolean flashing;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int bufferX;
    public static int bufferY;
    public static int bufferWidth;
    public static int bufferHeight;
    private static int fpsFrames;
    private static int fpsValue;
    private static int fpsTimer;
    private static int sleepTime;
    private static int frameDelay;
    private static int frameBudget;
    private static int frameSkip;
    private static int frameCount;
    public static int keyPressed;
    public static int keyReleased;
    public static int keyHeld;
    public static int keyRepeat;
    public static boolean acceptInput;
    public static boolean inputLocked;
    public static int lastKey;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int softKeyFire;
    public static int softKeyBack;
    public static int softKeyState;
    /**
     * The static block gives both tables 5 row references with no rows. packData[i] and
     * packOffsets[i] are null until loaded.
     */
    public static byte[][] packData;
    public static short[][] packOffsets;
    public static int packIndex;
    public static int packSize;
    public static int packCount;

    static {
        int[] defaultOffsets = {0, -12, -12, 0, 0, 0, 0};
        actorIndex = 0;
        actorTotal = 0;
        // Each of the five masks has exactly one bit set: 262144 is bit 18, and the rest are bits
        // 1, 3, 7 and 9. Each can therefore be tested against a key bit field with a single AND.
        keyMasks = new int[]{262144, 2, 8, 128, 512};
        keyMaskIndex = 0;
        firstFrame = true;
        gameMode2 = 0;
        gameSubMode = 0;
        // difficulty starts at 1, and music and effects start switched on.
        difficulty = 1;
        musicOn = true;
        effectsOn = true;
        menuIndex = 0;
        menuOpen = false;
        menuChanged = false;
        // 14 entries, all true, so every level index from 0 to 13 starts out available.
        levelAvailable = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true};
        pendingAction = -1;
        actionPending = false;
        // -1 is outside every array index. hideNotify resets clearFlag and activeSpriteIndex to
        // this same start value.
        clearFlag = -1;
        // The table is ragged: 17 rows of 3 to 18 entries each. Code that walks a row must use
        // that row's own length, never a fixed width.
        menuItems = new int[][]{{0, 2, 1, 4, 3, 9, 6, 8, 10, 11, 97, 91}, {5, 6, 8, 7, 10, 90, 91}, {6, 12, 26, 90, 91},
                {29, 31, 12, 8, 32, 33, 11, 90, 91}, {40, 41, 42, 90, 91}, {37, 38, 39, 90, 91}, {43, 44, 45, 97, 91},
                {97, 31, 12, 14, 33, 11, 90, 91}, {46, 51, 49, 47, 48, 50, 90, 91}, {52, 54, 53}, {87, 97, 97},
                {55, 57, 56}, {61, 62, 63, 64, 65, 67, 66}, {88, 97, 97}, {58, 60, 59},
                {68, 69, 80, 78, 79, 81, 82, 83, 70, 74, 72, 75, 76, 73, 71, 77, 90, 86}, {34, 35, 36, 90, 91}};
        resourceOpen = false;
        currentSound = -1;
        lastPlayer = -1;
        lastSound = -1;
        audioReady = true;
        players = new Player[31];
        // Indexes 1 and 2 hold the AMR and MIDI content types. Index 0 holds no type name.
        mimeTypes = new String[]{"", "audio/amr", "audio/midi"};
        heldSound = -1;
        redrawNeeded = true;
        slotX = new int[15];
        slotY = new int[15];
        slotType = new int[15];
        selectedSlot = -1;
        levelComplete = false;
        // lives starts at 2, the same value given to startLives below.
        lives = 2;
        itemIndex = 0;
        itemStep = 1;
        itemLimit = 56;
        enemyX = new int[15];
        enemyY = new int[15];
        enemyState = new int[15];
        enemyTimer = new int[15];
        enemyHealth = new int[15];
        enemyType = new int[15];
        enemyFlags = new byte[15];
        enemyFrame = new int[15];
        objectiveState = new byte[56];
        levelScores = new byte[14];
        levelTimes = new byte[14];
        levelKills = new byte[14];
        levelShots = new byte[14];
        levelHits = new byte[14];
        savedLevel = 0;
        saveIndex = 0;
        objectiveBackup = new byte[56];
        saveVersion = 0;
        saveOffset = 0;
        saveLength = 0;
        ammoTable = new int[]{1, 2, 3, 3, 3, 5, 5, 5, 5, 8, 8, 10, 15, 25, 29};
        bonusTable = new int[]{1, 5, 10, 15, 20, 25, 30, 35, 40, 50, 100, 200};
        weaponByLevel = new int[]{0, 0, 0, 0, 1, 4, 5, 0, 0, 0, 0, 0, 9, 7, 11};
        oddLevels = new boolean[]{false, true, false, true, false, true, false, true, false, true, false, true, false, true};
        // Each index is true in exactly one of the two tables. oddLevels is true at 1, 3, and so
        // on up to 13, and evenLevels at 0, 2, and so on up to 12.
        evenLevels = new boolean[]{true, false, true, false, true, false, true, false, true, false, true, false, true, false};
        maxHealth = 100;
        startLives = 2;
        weaponDamage = new int[]{6, 5, 3, 7, 4};
        levelTargets = new int[]{3, 3, 4, 3, 7, 3, 4, 3, 5, 5, 7, 4, 5, 5};
        levelStartWeapon = new int[]{6, 6, 6, 6, -1, 6, 6, 6, 6, 6, 6, 6, 6, 6};
        objectiveMasks = new int[]{32767, 32767, 32767, 16383, 32767, 32767, 32767, 32631, 32767, 32767, 2116, 16144, 8448, 15700,
                16247, 16383, 16383, 7, 4, 16247, 32767, 16247, 3908, 13106, 2151, 202, 1843, 32766, 16208, 8448, 29493,
                18470, 20532, 16402, 24868, 16915, 17135, 1040, 16520, 17424, 544, 16520, 24832, 8196, 2116, 20292,
                18432, 17152, 2116, 16244, 4, 28379, 16383, 24420, 16394, 32628};
        textOffsets = new int[]{0, 4918068, 4921395, 4459564, 4459774, 4459774, 4460031, 3636, 266239, 266244, 263935, 262655,
                262911, 263167, 267291, 267774, 6449, 0, 269054, 268029, 268033, 267263, 0, 269823, 267007, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 13852, 0, 0, 14611, 14869, 15358, 277757, 0, 0, 0, 16384, 16667, 4473345, 17175,
                279805, 279857, 18174, 280345, 280603, 18714, 18968, 19224, 19473, 19748, 19988, 20260, 20534, 20736,
                21042, 21293, 21547, 22022, 22572, 22797, 22279, 23070, 23551, 23607, 24063, 24104, 24324, 24581, 24845,
                25125, 25381, 25638, 26110, 26366, 26415, 26879, 26911, 27391, 27647, 27658, 27950, 28415, 28446, 28684,
                28970, 29185, 29479, 29707, 30207, 30222, 30509, 30740, 31025, 31281, 31518, 31792, 32027, 32297, 32548,
                32776, 33025, 33296, 33551, 33839, 34095, 34559, 34814, 35071, 35101, 35582};
        objectiveDone = null;
        objectivesChecked = false;
        // This overrides the 56 assigned earlier in this block, so itemLimit holds 1 once class
        // loading ends.
        itemLimit = 1;
        levelSlot = 0;
        // This line must come after levelSlot is set and after levelTargets is allocated above.
        // Otherwise it would read a null array. With levelSlot 0 it gives levelTarget 3.
        levelTarget = levelTargets[levelSlot];
        textIndex = 0;
        textLength = 0;
        textScroll = 0;
        textLines = 0;
        currentText = null;
        wrappedLines = null;
        language = 0;
        textColor = 0;
        textStyle = 0;
        activeSpriteIndex = -1;
        hudX = 0;
        hudY = 0;
        hudWidth = 0;
        hudHeight = 0;
        hudState = 0;
        hudTimer = 0;
        hudValue = 0;
        hudTarget = 0;
        hudBlink = 0;
        messageX = 0;
        messageY = 0;
        messageTimer = 0;
        messageState = 0;
        messageId = -1;
        messageVisible = true;
        popupId = -1;
        popupNext = -1;
        marginLeft = 6;
        marginTop = 12;
        marginRight = 12;
        marginBottom = 12;
        panelX = 0;
        panelY = 0;
        panelWidth = 0;
        panelHeight = 0;
        panelTimer = 0;
        // Only the 8 outer references are created here, so each layer row is null.
        mapLayers = new byte[8][];
        loadedTileset = -1;
        loadedMap = -1;
        spawnId = -1;
        spawnNext = -1;
        spawnTimer = 0;
        spawnPaused = false;
        spawnCount = 0;
        spawnSlots = new int[15];
        // Both path arrays get the same 500-entry size, so one cursor value addresses matching x
        // and y entries.
        pathX = new int[500];
        pathY = new int[500];
        pathCursor = 0;
        pathData = null;
        levelBonusTime = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 300, 0, 0, 0};
        levelTimeLimits = new int[]{120, 160, 240, 45, 300, 250, 230, 85, 400, 240, 250, 260, 300, 400};
        levelParTimes = new int[]{60, 90, 120, 60, 60, 120, 60, 60, 180, 60, 60, 60, 150, 180};
        rankThresholds = new int[][]{{35, 50}, {50, 60}};
        bonusGiven = false;
        specialFrames = new int[]{4, 35, 4, 33, 34, 32};
        specialCounts = new int[]{18, 1, 31, 1, 1, 1};
        zoomFactor = 1;
        scopeState = 0;
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        keyHeld = 0;
        keyRepeat = 0;
        acceptInput = true;
        inputLocked = false;
        lastKey = 0;
        // The outer arrays of 5 are created, but no rows are, so packData[i] and packOffsets[i]
        // start out null.
        packData = new byte[5][];
        packOffsets = new short[5][];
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
     * runs, so pendingAction records what was actually playing.
     */
    public static void pause() {
        paused = true;

        if (isPlayingCurrent()) {
            pendingAction = getCurrentSoundPrivate();
        }
        stopAllAudio();
    }

    /**
     * Stops audio and then passes null to setCurrent, which in MIDP asks for the application to be
     * moved to the background. paused and pendingAction are left unchanged.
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
            pendingAction = getCurrentSoundPrivate();
        }
        stopAllAudio();

        clearFlag = -1;
        activeSpriteIndex = -1;
        // Input is locked with argument 1 here; showNotify calls lockInput with 5 when the canvas
        // returns.
        lockInput(1);
        // Only screens 6, 16 and 17 get extra handling. Every other screen keeps its state and
        // takes the empty default branch.
        switch (screenState) {
        case 6:
        case 17:
          // When lastLevelState is 4 or 5, the slot is always 2. Otherwise the mask 0x30000 keeps
          // only bits 16 and 17 of code[1]. Trace: code[1] = 0x10000 gives a nonzero result and
          // slot 2, while code[1] = 0x0FFFF gives 0 and slot 1.
          if (lastLevelState != 5 && lastLevelState != 4) {
            if ((code[1] & 0x30000) != 0) {
              currentSlot = 2;
            } else {
              currentSlot = 1;
            }
          } else {
            currentSlot = 2;
          }
          // This runs after the slot choice and does not depend on it. When lastLevelState is 8,
          // frameTick restarts from 0.
          if (lastLevelState == 8) {
            frameTick = 0;
          }
          break;
        case 16: 
          // With gameMode2 nonzero, the method returns here. Audio has already been stopped and
          // input locked, but screenState stays at 16.
          if (gameMode2 != 0) {
            return;
          }
          // Otherwise the state moves from screen 16 to 17, and gameMode records the value 16. A
          // later hide while on 17 then takes the slot-choice branch above instead of this one.
          clearTransient();
          gameMode = screenState;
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
     * pendingAction stays pending.
     */
    public final void showNotify() {
        Thread.yield();
        hidden = false;
        lockInput(5);
    }
}
