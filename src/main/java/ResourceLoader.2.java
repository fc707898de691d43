/*
 * Holds, in static fields, the shared state of a screen-driven menu and loading flow drawn on a
 * 240x300 canvas. handleCommand takes menu command codes, lets each play out a short delay counted
 * in blinkTick, and then runs the action. refreshMenuFlags sets or clears flag bits on entries in
 * menuRows. checkResources sends the flow to screen 36, where stepLoad or drawLoad runs one
 * numbered stage per call until the saved screen comes back. renderFrame, updateMenu and
 * updateTitle run once per frame: they count frames in frameCount, draw through bufferGraphics and
 * screenGraphics, read inputMask and use the same blinkTick delay before they act.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas implements Runnable {
    public static int bannerWidth;

    public static int bannerHeight;

    /**
     * Current screen id. checkResources saves it in timer before switching to 36, and the last
     * loading stage puts it back.
     */
    public static int screen;

    /**
     * Set to 4 by updateMenu's confirm path. Command 67 reaches its shared tail only when this is
     * still 4; other paths reset it to -1.
     */
    public static int pendingScreen;

    /**
     * Screen to return to once loading ends; checkResources fills it and the final stage of
     * stepLoad or drawLoad restores it.
     */
    public static int timer;

    public static int previousScreen;

    public static String[] messages;

    /**
     * Frames since the current screen was entered. Each frame routine increments it first, so 1
     * marks the first frame; resetting it to 0 makes the next frame rebuild the screen.
     */
    public static int frameCount = 0;

    /**
     * Delay counter for a chosen action. 0 means idle; each call or frame raises it, and the
     * action runs once it has reached 2.
     */
    public static int blinkTick = 0;

    /**
     * Code of the action waiting while blinkTick counts up: a command code in handleCommand, or
     * 65536, 32768 or 1 in the menu routines. Reset to -1 after an action runs.
     */
    public static int fadeLevel = 0;

    /**
     * Records which menu action started its delay: 1 confirm, 2 back, 3 forward. It is set only on
     * the first tick.
     */
    public static int exitCode = 0;

    public static int bannerY;

    public static boolean paused = false;

    public static Sprite textRenderer;

    public static Sprite backSprite;

    public static Sprite fontSmall;

    public static Sprite[] sprites;

    public static Sprite fontLarge;

    public static Sprite backgroundSheet;

    public static Sprite hudSprite;

    public static Sprite fontHeader;

    public static Sprite buttonRenderer;

    public static Sprite bgSprite;

    public static Sprite cursorSprite3;

    public static int hintCount = 0;

    public static int enemyCount;

    public static int iconX;

    public static SpriteAnimation titleEffect;

    public static SpriteAnimation cursorSprite2;

    public static SpriteAnimation bottomOverlay;

    public static SpriteAnimation dialogEffect;

    public static SpriteAnimation popupEffect;

    public static SpriteAnimation footerEffect;

    public static SpriteAnimation headerEffect;

    public static SpriteAnimation itemEffect;

    public static SpriteAnimation helpPanel;

    public static SpriteAnimation scoreEffect;

    public static SpriteAnimation levelEffect;

    public static SpriteAnimation bonusEffect;

    public static SpriteAnimation starEffect;

    public static SpriteAnimation flashEffect;

    public static SpriteAnimation sparkEffect;

    public static SpriteAnimation glowEffect;

    public static SpriteAnimation badgeEffect;

    public static SpriteAnimation focusTarget;

    public static SpriteAnimation arrowLeft;

    public static SpriteAnimation arrowRight;

    public static SpriteAnimation colorBlue;

    public static SpriteAnimation colorYellow;

    public static SpriteAnimation buttonPanel;

    public static SpriteAnimation shadowEffect;

    public static SpriteAnimation fadeEffect;

    public static SpriteAnimation backEffect;

    /**
     * Empty loops call popState until this falls below zero.
     */
    private static int[] codeSequence;

    public static boolean musicOn;

    public static boolean unlockedThird;

    /**
     * A nonzero value forces a redraw on the next frame; -1 and 0xFFFFFF are both used. drawLoad
     * uses a nonzero value to spend a call on the title bar only.
     */
    public static int redrawFlag;

    /**
     * Menu entry tables indexed [menu][entry]. Bit 0x10000 marks an entry that handleCommand
     * ignores; refreshMenuFlags also toggles bit 0x20000.
     */
    public static int[][] menuRows;

    public static boolean soundOn;

    public static boolean blinking;

    /**
     * Parallel to spriteIds. Id 1 marks the slot that stage 8 reloads, and id 2 marks the slot
     * drawn as the progress marker.
     */
    public static Sprite[] cachedSprites;

    public static int[] spriteIds;

    public static Graphics screenGraphics;

    /**
     * Stage index of the loading sequence. stepLoad and drawLoad raise it by one per completed
     * call; checkResources restarts it at 0 unless it is 5 or 6.
     */
    public static int loadStage;

    public static int queueLength;

    public static int selectedEntry;

    /**
     * Entries of the current menu. The low 16 bits of element 0 give the menu kind, the last two
     * elements are soft-key ids for drawStatus, and currentLine[selectedEntry] is the entry that
     * commands 66 and 85 run.
     */
    public static int[] currentLine;

    public static int scrollSpeed;

    public static int commandCount;

    public static boolean needsReload;

    public static int cursorY;

    public static int animSpeed;

    public static int visibleCount;

    /**
     * Reset when the clock runs backwards or jumps more than 5000 ms ahead while isSoundEnabled is
     * false.
     */
    public static long lastTickTime;

    public static int lastHelpPage;

    public static int helpPage;

    public static int lastLevel;

    public static int maxDifficulty;

    public static int maxPages;

    /**
     * Chosen difficulty, from 0 to maxDifficulty. It reaches loadMenuRow as 1 + difficulty.
     */
    public static int difficulty;

    public static int currentLevel;

    public static int tileSet;

    /**
     * Index into levelTileSets, clamped to 0..maxPages-1 on a menu's first frame; cursorValue mirrors
     * levelTileSets[cursorPos].
     */
    public static int cursorPos;

    public static int cursorValue;

    public static int animOffset;

    /**
     * Indices 7 and 6 decide maxDifficulty: 3 if [7] is 1, otherwise 2 if [6] is 1, otherwise 1.
     */
    public static byte[] flagBytes;

    public static int[] levelTileSets;

    public static int flashFlags;

    public static int delayOffset;

    public static int delayTarget;

    public static int frameTicks;

    public static int scrollY;

    public static int scrollLimit;

    public static int highlightIndex;

    public static Image backgroundImage;

    public static Graphics bufferGraphics;

    /**
     * Key bits read by the frame routines; 0x14020, 0x8000, 0x1010, 0x2040 and 1 each pick a
     * different menu action.
     */
    public static int inputMask;

    public static boolean hasExtraLevels;

    /**
     * Runs a menu command after a two-step delay. With blinkTick at 0 or 1 the call only raises
     * blinkTick and stores the code in fadeLevel. renderFrame then calls again with fadeLevel
     * every frame, so the code runs on the third call, two frames after it was chosen. Callers
     * that preset blinkTick to 2 skip the delay.
     */
    private static void handleCommand(int i) {
        int cmd;

        // Disabled entries carry this flag and are ignored
        if((i&0x10000)!=0)
            return;
        // Only bit 0x10000 blocks an entry. Other high bits, such as the 0x20000 that
        // refreshMenuFlags sets, are masked off here, so 0x20035 still runs command 53.
        cmd=(i&0xFFFF);
        if (blinkTick < 2) {
            blinkTick = blinkTick + 1;
            fadeLevel = cmd;
            return;
        }
        // Every overlay animation that renderFrame paints is dropped before the action runs, so a
        // new screen starts without leftover effects. Case 57 rebuilds four of them.
        cursorSprite2 = null;
        bottomOverlay = null;
        dialogEffect = null;
        popupEffect = null;
        footerEffect = null;
        headerEffect = null;
        itemEffect = null;
        helpPanel = null;
        focusTarget = null;
        arrowLeft = null;
        arrowRight = null;
        colorBlue = null;
        colorYellow = null;
        buttonPanel = null;
        scoreEffect = null;
        levelEffect = null;
        bonusEffect = null;
        starEffect = null;
        flashEffect = null;
        sparkEffect = null;
        glowEffect = null;
        badgeEffect = null;
        // Set back to 0 before dispatch, so any recursive call below starts a new delay rather
        // than running at once.
        blinkTick = 0;
        switch (cmd) {
            case 0:
            case 89:
                enterLevel(0);
                return;
            case 1:
                pushState();
                // Keeps cursorPos in 0..8, the range of levelTileSets that updateMenu's modulo-9
                // stepping uses.
                if (currentLevel >= 9) {
                    currentLevel = 0;
                }
                cursorPos = currentLevel;
                cursorValue = levelTileSets[cursorPos];
                blinkTick = 0;
                pushState();
                highlightIndex = -1;
                drawMenuBackground(bufferGraphics);
                resetTextState();
                return;
            case 2:
                // With a single page the page menu is skipped. Because blinkTick is 0 here, the
                // recursive call only queues command 53 through another full delay.
                if (maxPages < 2) {
                    pushState();
                    handleCommand(53);
                    return;
                }
                enterLevel(9);
                return;
            case 3:
                enterLevel(8);
                return;
            case 4:
                break;
            case 6:
                enterLevel(2);
                return;
            case 7:
                pushState();
                screen = 7;
                return;
            case 8:
                pushState();
                screen = 9;
                lastHelpPage = 0;
                helpPage = 0;
                return;
            case 9:
                pushState();
                // Only with cheats on: the string at (2, 197) is parsed as a number, and a
                // negative result skips showText. Integer.parseInt throws NumberFormatException
                // for text that is not a number, and nothing here catches it.
                if (GameState.cheatsEnabled) {
                    screen = 47;
                    blinking = false;
                    String txt;
                    txt = getString(2, 197);
                    int parseInt = Integer.parseInt(txt);
                    stopSounds();
                    if (parseInt >= 0) {
                        GameState.showText(" ", parseInt);
                        return;
                    }
                }
                return;
            case 10:
                pushState();
                initScrollText();
                return;
            case 11:
                enterLevel(5);
                selectedEntry = 2;
                return;
            case 12:
                // Turning this on plays sound effect 1 on screen 17 and effect 0 elsewhere;
                // turning it off stops sounds. frameCount 0 makes the menu redraw.
                soundOn = !soundOn;
                if (!soundOn) {
                    stopSounds();
                } else if (screen == 17) {
                    playSoundEffect(1);
                } else {
                    playSoundEffect(0);
                }
                frameCount = 0;
                return;
            case 14:
                musicOn = !musicOn;
                frameCount = 0;
                if (!musicOn) {
                    clearPendingKey();
                    return;
                }
                return;
            case 16:
                // A plain toggle; frameCount 0 makes the menu redraw with the new state.
                unlockedThird = !unlockedThird;
                frameCount = 0;
                return;
            case 18:
                // The selection is left alone on screen 17. Otherwise difficulty cycles through
                // 0..maxDifficulty; with maxDifficulty 2 it goes 0, 1, 2, 0.
                if (screen != 17) {
                    if (flagBytes[7] == 1) {
                        maxDifficulty = 3;
                    } else if (flagBytes[6] == 1) {
                        maxDifficulty = 2;
                    } else {
                        maxDifficulty = 1;
                    }
                    difficulty++;
                    difficulty %= maxDifficulty + 1;
                }
                frameCount = 0;
                return;
            case 26:
                enterLevel(14);
                return;
            case 31:
                // Locks input, forces a full redraw through both flags and returns to the previous
                // state.
                lockInput(2);
                redrawFlag = -1;
                flashFlags = -1;
                popState();
                return;
            case 32:
                enterLevel(16);
                selectedEntry = 2;
                return;
            case 33:
                // From screen 16 the screen is remembered in previousScreen and menu row 4 loads
                // on screen 17 with entry 2; from other screens enterLevel(4) is used.
                if (screen == 16) {
                    pushState();
                    previousScreen = screen;
                    screen = 17;
                    loadMenuRow(4, 2);
                    redrawFlag = -1;
                    return;
                }
                enterLevel(4);
                selectedEntry = 2;
                return;
            case 35:
                // Drops two states. With extra levels pending, screen 100 is shown; otherwise
                // resetState(255) runs and animOffset is cleared.
                lockInput(2);
                popState();
                popState();
                if (hasExtraLevels) {
                    screen = 100;
                    frameCount = 0;
                    return;
                }
                resetState(255);
                animOffset = 0;
                return;
            case 36:
            case 39:
            case 42:
            case 84:
                popState();
                return;
            case 38:
                screen = 0;
                return;
            case 41:
                endScene();
                // Empties the state stack before showing message (2, 206). needsReload makes
                // loading stage 7 in stepLoad call releaseLevel(true).
                while (queueLength >= 0) {
                    popState();
                }
                lockInput(2);
                showMessage(getString(2, 206), 0L, screen);
                needsReload = true;
                return;
            case 44:
            case 45:
                // 44 and 45 share one path; only 44 leaves soundOn true.
                soundOn = cmd == 44;
                playSoundEffect(0);
                screen = 6;
                refreshMenuFlags();
                loadMenuRow(13, 1);
                frameCount = 0;
                redrawFlag = -1;
                lockInput(2);
                return;
            case 47:
                pushState();
                initMenu(0, maxPages, 47);
                return;
            case 48:
                pushState();
                initMenu(1, 2, 48);
                return;
            case 49:
                initDialogSprites();
                return;
            case 50:
                pushState();
                initMenu(4, 1, 50);
                return;
            case 51:
                pushState();
                initMenu(3, 3, 51);
                return;
            case 53:
                // refreshMenuFlags runs first so that menu row 12's entries are enabled to
                // match maxDifficulty before the row loads with entry 1 + difficulty.
                resetLevelState();
                cursorPos = currentLevel;
                cursorValue = levelTileSets[cursorPos];
                screen = 6;
                refreshMenuFlags();
                loadMenuRow(12, 1 + difficulty);
                frameCount = 0;
                blinkTick = 0;
                redrawFlag = -1;
                lockInput(2);
                pendingScreen = -1;
                return;
            case 54:
                popState();
                return;
            case 57:
                // The four animations get identical arguments from buttonRenderer and differ only
                // in frames 10 to 13. renderFrame paints and advances each one while it is
                // non-null.
                arrowLeft = new SpriteAnimation(-256000, 118, buttonRenderer);
                arrowLeft.setFrame(10);
                arrowRight = new SpriteAnimation(-256000, 118, buttonRenderer);
                arrowRight.setFrame(11);
                colorBlue = new SpriteAnimation(-256000, 118, buttonRenderer);
                colorBlue.setFrame(12);
                colorYellow = new SpriteAnimation(-256000, 118, buttonRenderer);
                colorYellow.setFrame(13);
                popState();
                return;
            case 59:
                // Resets the game, empties the state stack and loads menu row 0 with entry 1 on
                // the next frames.
                resetGameState();
                frameCount = 0;
                while (queueLength >= 0) {
                    popState();
                }
                loadMenuRow(0, 1);
                redrawFlag = -1;
                return;
            case 60:
                while (queueLength >= 0) {
                    popState();
                }
                frameCount = 0;
                // Menu row 0 loads with entry 1 when there is a single page and with 2 otherwise.
                if (maxPages < 2) {
                    loadMenuRow(0, 1);
                    return;
                }
                loadMenuRow(0, 2);
                return;
            case 62:
                // Cases 62 to 65 fall through to one shared tail, and the cmd guards stop later
                // cases from overwriting the value. 63 enters at its label and sets 1; the 64 and
                // 65 guards fail, so it reaches the tail with 1. In short, difficulty = cmd - 62.
                difficulty = 0;
            case 63:
                if (cmd == 63)
                    difficulty = 1;
            case 64:
                if (cmd == 64)
                    difficulty = 2;
            case 65:
                if (cmd == 65)
                    difficulty = 3;
                fadeLevel = -1;
                blinkTick = 0;
                pushState();
                highlightIndex = -1;
                drawMenuBackground(bufferGraphics);
                resetTextState();
                return;
            case 66:
            case 85:
                // Runs the current entry at once by presetting blinkTick to 2, which skips the
                // delay. An entry carrying 0x10000 still does nothing, and with no commands
                // nothing happens.
                if (commandCount > 0) {
                    blinkTick = 2;
                    handleCommand(currentLine[selectedEntry]);
                    return;
                }
                return;
            case 67:
                popState();
                // Continues to the shared tail only after updateMenu's confirm path set
                // pendingScreen to 4; otherwise the marker is cleared.
                if (pendingScreen != 4) {
                    pendingScreen = -1;
                    return;
                }
                break;
            default:
                return;
        }
        // Shared tail for cases 4 and 67. A single page goes to screen 33 with a fresh redraw, and
        // more pages go to screen 12. cursorValue takes tileSet here, not levelTileSets.
        pushState();
        if (maxPages < 2) {
            highlightIndex = -1;
            screen = 33;
            frameCount = 0;
        } else {
            screen = 12;
        }
        cursorPos = currentLevel;
        cursorValue = tileSet;
    }

    /**
     * Derives maxDifficulty as case 18 does, then sets bit 0x10000 on menu row 12's entries 2 to
     * 4 when they are above maxDifficulty. With maxDifficulty 2, entry 4 is disabled and entries 2
     * and 3 are enabled. Entry 2 is never disabled, because maxDifficulty is at least 1. Bit
     * 0x20000 is set on menu row 0's entries 2 and 3 for a single page, on entry 5 when
     * GameState.remaining is 0 or less, and on menu row 2's entry 3 on screen 17. handleCommand
     * masks 0x20000 off and still runs those entries.
     */
    private static void refreshMenuFlags() {
        if (flagBytes[7] == 1) {
            maxDifficulty = 3;
        } else if (flagBytes[6] == 1) {
            maxDifficulty = 2;
        } else {
            maxDifficulty = 1;
        }
        if (maxDifficulty < 3) {
            menuRows[12][4] |= 0x10000;
        } else {
            menuRows[12][4] &= ~0x10000;
        }
        if (maxDifficulty < 2) {
            menuRows[12][3] |= 0x10000;
        } else {
            menuRows[12][3] &= ~0x10000;
        }
        if (maxDifficulty < 1) {
            menuRows[12][2] |= 0x10000;
        } else {
            menuRows[12][2] &= ~0x10000;
        }
        if (maxPages < 2) {
            menuRows[0][2] |= 0x20000;
            menuRows[0][3] |= 0x20000;
        } else {
            menuRows[0][2] &= ~0x20000;
            menuRows[0][3] &= ~0x20000;
        }
        if (GameState.remaining <= 0) {
            menuRows[0][5] |= 0x20000;
        } else {
            menuRows[0][5] &= ~0x20000;
        }
        if (screen == 17) {
            menuRows[2][2] |= 0x10000;
            menuRows[2][3] |= 0x20000;
        } else {
            menuRows[2][2] &= ~0x10000;
            menuRows[2][3] &= ~0x20000;
        }
    }

    // Switches to the loading screen when the menu sprites are missing
    private static boolean checkResources() {
        // Returns true so the calling frame routine stops drawing for this frame.
        if (fontHeader == null || buttonRenderer == null) {
            timer = screen;
            if (loadStage != 6 && loadStage != 5) {
                loadStage = 0;
            }
            screen = 36;
            return true;
        }
        return false;
    }

    /**
     * Runs one loading stage per call. Stage 7 releases sprites, stage 8 reloads one cached sprite
     * and opens "/s5", stages 12 and 13 build sprites from chunks 3, 6 and 4, stages 15 to 17 load
     * three parts, stage 19 loads sections 34 and 59, and stage 28 restores timer. Unlisted stage
     * numbers do no work but still advance.
     */
    private static void stepLoad() {
        releaseScreenResources();
        try {
            switch (loadStage) {
                case 7:
                    if (needsReload) {
                        releaseLevel(true);
                        needsReload = false;
                    }
                    if (sprites != null) {
                        // The loop starts at slot 1 and runs System.gc after every slot; the whole
                        // array is dropped after the loop.
                        for (int slot = 1; slot < 69; slot++) {
                            if (sprites[slot] != null) {
                                sprites[slot] = null;
                            }
                            System.gc();
                        }
                    }
                    sprites = null;
                    backSprite = null;
                    fontSmall = null;
                    System.gc();
                    break;
                case 8:
                    if (hasExtraLevels) {
                        // Only the first slot with id 1 is rebuilt, and clearing hasExtraLevels
                        // keeps this from repeating on a later load.
                        for (int slot = 0; slot < spriteIds.length; slot++) {
                            if (spriteIds[slot] == 1) {
                                cachedSprites[slot] = null;
                                cachedSprites[slot] = new Sprite();
                                loadSection(cachedSprites[slot], 1);
                                cachedSprites[slot].setClipRect(
                                        0,
                                        0,
                                        -1,
                                        -1);
                                cachedSprites[slot].update();
                                closeDataFile();
                                System.gc();
                                break;
                            }
                        }
                        hasExtraLevels = false;
                    }
                    loadDataFile("/s5", true);
                    break;
                case 12:
                    fontHeader = new Sprite();
                    break;
                case 13:
                    buttonRenderer = new Sprite();
                    buttonRenderer.load(getChunkData(3), 0);
                    bgSprite = new Sprite();
                    bgSprite.load(getChunkData(6), 0);
                    cursorSprite3 = new Sprite();
                    cursorSprite3.load(getChunkData(4), 0);
                    break;
                case 14:
                    closeDataFile();
                    break;
                case 15:
                    loadPartA();
                    System.gc();
                    break;
                case 16:
                    loadPartB();
                    System.gc();
                    break;
                case 17:
                    loadPartC();
                    break;
                case 19:
                    hudSprite = new Sprite();
                    loadSection(hudSprite, 34);
                    backgroundSheet = new Sprite();
                    loadSection(backgroundSheet, 59);
                    break;
                case 20:
                    closeDataFile();
                    startSound(true);
                    break;
                case 21:
                    bufferGraphics.setClip(0, 0, 240, 300);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 240, 300);
                    break;
                case 22:
                    System.gc();
                    break;
                case 26:
                    backgroundSheet.setClipRect(0, 0, -1, -1);
                    backgroundSheet.update();
                    System.gc();
                    break;
                case 28:
                    // Final stage: return to the saved screen, restart its frame count and lock
                    // input for 5.
                    screen = timer;
                    frameCount = 0;
                    lockInput(5);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Advances even after an exception, so a failed stage is printed and skipped, not retried.
        loadStage += 1;
        // Lets other threads run between stages.
        Thread.yield();
    }

    /**
     * An alternative loading sequence that also paints the loading screen and a progress bar. Its
     * stages are numbered differently from stepLoad: release at 7, section loads at 12, return at
     * 22. A call made while redrawFlag is nonzero paints the title bar, clears the flag and
     * returns without running or advancing the stage, so that stage runs on the next call.
     */
    private static void drawLoad() {
        int progress;

        screenGraphics.setClip(0, 0, 240, 300);
        if (redrawFlag != 0) {
            paintTitleBar();
        }
        textRenderer.frameSkip = 1;
        drawLoadingScreen(loadStage);
        progress = 10;
        if (loadStage <= 20) {
            // Integer scaling capped at 10. For example, stage 7 gives 70/20 = 3, stage 20 gives
            // 10, and later stages stay at 10. Stage 0 or 1 gives 0, which hides the markers
            // below.
            progress = (10 * loadStage) / 20;
        }
        drawProgressBar(progress);
        if (progress >= 1) {
            int slot;

            for (slot = 0; slot < spriteIds.length; slot++) {
                if (spriteIds[slot] == 2) {
                    // Position argument is progress * 16 - 2, so progress 3 gives 46, two less
                    // than the 48 used for the background sheet's frame 19 below.
                    cachedSprites[slot].draw(
                            screenGraphics,
                            163,
                            progress * 16 - 2,
                            271,
                            0,
                            0,
                            0);
                    break;
                }
            }
        }
        if (backgroundSheet != null) {
            if (progress >= 1) {
                backgroundSheet.draw(
                        screenGraphics,
                        19,
                        progress * 16,
                        272,
                        0,
                        0,
                        0);
            }
            // Frame 12 is drawn at a fixed 5 on every call once the sheet exists.
            backgroundSheet.draw(screenGraphics, 12, 5, 272, 0, 0, 0);
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            return;
        }
        try {
            switch (loadStage) {
                case 7:
                    releaseLevel(false);
                    backSprite = null;
                    fontSmall = null;
                    System.gc();
                    break;
                case 8:
                    loadDataFile("/s5", true);
                    break;
                case 9:
                    fontHeader = new Sprite();
                    cursorSprite3 = new Sprite();
                    break;
                case 10:
                    buttonRenderer = new Sprite();
                    buttonRenderer.load(
                            getChunkData(3),
                            0);
                    bgSprite = new Sprite();
                    bgSprite.load(
                            getChunkData(6),
                            0);
                    cursorSprite3 = new Sprite();
                    cursorSprite3.load(
                            getChunkData(4),
                            0);
                    closeDataFile();
                    break;
                case 12:
                    hudSprite = new Sprite();
                    loadSection(
                            hudSprite,
                            34);
                    backgroundSheet = new Sprite();
                    loadSection(
                            backgroundSheet,
                            59);
                    break;
                case 13:
                    // Close current data file
                    closeDataFile();
                    break;
                case 14:
                    loadPartA();
                    System.gc();
                    break;
                case 15:
                    loadPartB();
                    System.gc();
                    break;
                case 16:
                    loadPartC();
                    break;
                case 17:
                    backgroundSheet.setClipRect(
                            0,
                            0,
                            -1,
                            -1);
                    backgroundSheet.update();
                    System.gc();
                    break;
                // Last stage of this sequence: return to the saved screen.
                case 22:
                    // Finalize loading, restore screen state and reset input
                    screen = timer;
                    frameCount = 0;
                    lockInput(5);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loadStage += 1;
        Thread.yield();
    }

    /**
     * Per-frame routine for a menu whose kind is the low 16 bits of currentLine[0]. The first
     * frame of kinds 43, 46, 55, 61 and 82 paints a special background; kind 81 paints none. Any
     * kind's first frame, and every frame of kinds 0, 6, 37 and 52, paints the standard
     * background. Overlays are painted last, in a fixed order.
     */
    private static void renderFrame() {
        int offset = 0;
        long now;

        if ((currentLine[0] & 0xFFFF) == 0 || (currentLine[0] & 0xFFFF) == 6 || (currentLine[0] & 0xFFFF) == 37) {
            offset = 43;
        }
        // Raised before checkResources so the first real frame sees 1, even if an earlier frame
        // was spent on the loading switch.
        frameCount++;
        if (checkResources()) {
            return;
        }
        now = System.currentTimeMillis();
        if ((now - lastTickTime < 0L || now - lastTickTime > 5000L) && !isSoundEnabled()) {
            lastTickTime = System.currentTimeMillis();
        }
        bufferGraphics.setClip(0, 0, 240, 300);
        screenGraphics.setClip(0, 0, 240, 300);
        if (frameCount == 1 && (currentLine[0] & 0xFFFF) == 43) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 300);
            fontLarge.draw(bufferGraphics, 0, 120, 150, 0, 0, 0);
        } else if (frameCount == 1 && (currentLine[0] & 0xFFFF) == 46) {
            drawMapLayout();
            drawStatus(bufferGraphics, currentLine[currentLine.length - 2], currentLine[currentLine.length - 1]);
        } else if (frameCount == 1 && (currentLine[0] & 0xFFFF) == 55) {
            drawBackdrop();
            drawStatus(bufferGraphics, currentLine[currentLine.length - 2], currentLine[currentLine.length - 1]);
        } else if (frameCount == 1 && (currentLine[0] & 0xFFFF) == 81) {
            // no-op
        } else if (frameCount == 1 && (currentLine[0] & 0xFFFF) == 61) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 300);
            buttonRenderer.draw(bufferGraphics, 82, 120, 118, 0, 0, 0);
            drawStatus(bufferGraphics, currentLine[currentLine.length - 2], currentLine[currentLine.length - 1]);
        } else if (frameCount == 1 && (currentLine[0] & 0xFFFF) == 82) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 300);
            fontLarge.draw(bufferGraphics, 0, 120, 150, 0, 0, 0);
        } else if (frameCount == 1 || (currentLine[0] & 0xFFFF) == 0 || (currentLine[0] & 0xFFFF) == 6 || (currentLine[0] & 0xFFFF) == 52 || (currentLine[0] & 0xFFFF) == 37) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 300);
            offset = 0;
            bgSprite.draw(bufferGraphics, 0, 120, 191, 0, 0, 0);
            buttonRenderer.draw(bufferGraphics, 57, 120, 98, 0, 0, 0);
            drawStatus(bufferGraphics, currentLine[currentLine.length - 2], currentLine[currentLine.length - 1]);
        }
        // Copies the buffer to the screen.
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Compares the full value, not the masked one, so these prompts appear only when element 0
        // has no flag bits. The blinking line is skipped on every third frame, such as frames 3, 6
        // and 9.
        if (currentLine[0] == 81) {
            textRenderer.frameSkip = 1;
            if (frameCount % 3 != 0) {
                textRenderer.drawText(screenGraphics, getString(1, 81), 120, 291, 3);
            }
        }
        if (currentLine[0] == 82) {
            textRenderer.frameSkip = 1;
            textRenderer.drawText(screenGraphics, getString(2, 209), 120, 291, 3);
            if (frameCount % 3 != 0) {
                textRenderer.drawText(screenGraphics, getString(1, 82), 120, 254, 3);
            }
        }
        // New input is handled only while no delay is running.
        if ((currentLine[0] & 0xFFFF) == 46) {
            if (blinkTick == 0) {
                processNavigation();
            }
        } else if ((currentLine[0] & 0xFFFF) == 81 || (currentLine[0] & 0xFFFF) == 82) {
            if (blinkTick == 0) {
                handleConfirm();
            }
        } else if ((currentLine[0] & 0xFFFF) == 55) {
            if (blinkTick == 0) {
                processInput();
            }
        } else {
            int x;

            if (blinkTick == 0) {
                processInput();
            }
            // Column passed to drawMenuLines for each kind: 107 by default, 97 for 37 and 34, 88
            // for 6, 93 for 61 and 240 for 43.
            x = 107;
            if ((currentLine[0] & 0xFFFF) == 37 || (currentLine[0] & 0xFFFF) == 34) {
                x = 97;
            } else if ((currentLine[0] & 0xFFFF) == 6) {
                x = 88;
            } else if ((currentLine[0] & 0xFFFF) == 61) {
                x = 93;
            } else if ((currentLine[0] & 0xFFFF) == 43) {
                x = 240;
            }
            drawMenuLines(screenGraphics, x + offset);
        }
        // While a delay runs, input stays locked, the soft keys are redrawn (except for kind 43)
        // and handleCommand advances the delay. The third such call runs the command.
        if (blinkTick > 0) {
            lockInput(2);
            if ((currentLine[0] & 0xFFFF) != 43) {
                drawStatus(screenGraphics, currentLine[currentLine.length - 2], currentLine[currentLine.length - 1]);
            }
            handleCommand(fadeLevel);
        }
        // Drawn in this order, so later overlays cover earlier ones. Each is advanced once per
        // frame after painting.
        if (focusTarget != null) {
            focusTarget.paint(screenGraphics, true);
            focusTarget.advance();
        }
        if (cursorSprite2 != null) {
            cursorSprite2.paint(screenGraphics, true);
            cursorSprite2.advance();
        }
        if (bottomOverlay != null) {
            bottomOverlay.paint(screenGraphics, true);
            bottomOverlay.advance();
        }
        if (arrowLeft != null) {
            arrowLeft.paint(screenGraphics, true);
            arrowLeft.advance();
        }
        if (arrowRight != null) {
            arrowRight.paint(screenGraphics, true);
            arrowRight.advance();
        }
        if (colorBlue != null) {
            colorBlue.paint(screenGraphics, true);
            colorBlue.advance();
        }
        if (colorYellow != null) {
            colorYellow.paint(screenGraphics, true);
            colorYellow.advance();
        }
        if (buttonPanel != null) {
            buttonPanel.paint(screenGraphics, true);
            buttonPanel.advance();
        }
    }

    /**
     * Per-frame routine for the paged menu, with soft keys 84 and 85. handleCommand treats these
     * as the commands to go back and to run the current entry. Confirm and back each wait out the
     * same two-frame blinkTick delay before acting. Confirm loads menu row 12 and sets
     * pendingScreen to 4; back empties the state stack and shows message (2, 206).
     */
    private static void updateMenu() {
        long now;

        now = System.currentTimeMillis();
        if ((now - lastTickTime < 0L || now - lastTickTime > 5000L) && !isSoundEnabled()) {
            lastTickTime = System.currentTimeMillis();
        }
        frameCount++;
        // First frame only: clamp cursorPos to 0..maxPages-1, switch to loading if sprites are
        // missing, then prepare the soft keys.
        if (frameCount == 1) {
            if (cursorPos < 0) {
                cursorPos = 0;
            }
            if (cursorPos > maxPages - 1) {
                cursorPos = maxPages - 1;
            }
            if (checkResources()) {
                return;
            }
            prepareSoftKeys(84, 85);
        }
        if (frameCount == 1 || redrawFlag != 0) {
            drawPageMarker();
            redrawFlag = 0;
        }
        renderScene();
        // Checking fadeLevel keeps the chosen branch running on delay frames after the key is
        // released. Confirm is tested before back, so confirm wins if both bits are set.
        if (fadeLevel == 65536 || (inputMask & 0x14020) != 0) {
            if (blinkTick == 0) {
                exitCode = 1;
            }
            if (blinkTick < 2) {
                blinkTick++;
                fadeLevel = 65536;
            } else {
                screen = 6;
                refreshMenuFlags();
                loadMenuRow(12, 1 + difficulty);
                frameCount = 0;
                blinkTick = 0;
                redrawFlag = -1;
                lockInput(2);
                pendingScreen = 4;
            }
        } else if (fadeLevel == 32768 || (inputMask & 0x8000) != 0) {
            if (blinkTick == 0) {
                exitCode = 2;
            }
            if (blinkTick < 2) {
                blinkTick++;
                fadeLevel = 32768;
            } else {
                fadeLevel = -1;
                blinkTick = 0;
                while (queueLength >= 0) {
                    popState();
                }
                showMessage(getString(2, 206), 0L, screen);
                lockInput(2);
                redrawFlag = -1;
            }
        } else if ((inputMask & 0x1010) != 0 && cursorPos > 0) {
            // Moves back one page. The cursorPos > 0 guard means the modulo-9 wrap never happens;
            // 0 would otherwise become (0 - 1 + 9) % 9 = 8.
            cursorPos = (cursorPos + -1 + 9) % 9;
            cursorValue = levelTileSets[cursorPos];
            // Any nonzero value makes the next frame call drawPageMarker.
            redrawFlag = 0xFFFFFF;
        } else if ((inputMask & 0x2040) != 0 && cursorPos < maxPages - 1) {
            cursorPos = (cursorPos + 1) % 9;
            cursorValue = levelTileSets[cursorPos];
            redrawFlag = 0xFFFFFF;
        } else if (cursorPos < maxPages - 1 && (fadeLevel == 1 || (inputMask & 1) != 0)) {
            if (blinkTick == 0) {
                exitCode = 3;
            }
            if (blinkTick < 2) {
                blinkTick++;
                fadeLevel = 1;
            } else {
                fadeLevel = -1;
                blinkTick = 0;
                pushState();
                frameCount = 0;
                redrawFlag = -1;
                screen = 41;
            }
        }
        if (blinkTick > 0) {
            drawStatus(screenGraphics, 84, 85);
        }
    }

    /**
     * The same frame logic as updateMenu but with soft keys 89 and 85, no resource check, no clock
     * reset and no cursor stepping. After the delay, confirm opens the menu background as commands
     * 1 and 62 to 65 do, not a menu row load. cursorValue is refreshed from levelTileSets on every
     * frame.
     */
    private static void updateTitle() {
        cursorValue = levelTileSets[cursorPos];
        frameCount++;
        if (frameCount == 1) {
            if (cursorPos < 0) {
                cursorPos = 0;
            }
            if (cursorPos > maxPages - 1) {
                cursorPos = maxPages - 1;
            }
            prepareSoftKeys(89, 85);
        }
        if (frameCount == 1 || redrawFlag != 0) {
            drawPageMarker();
            redrawFlag = 0;
        }
        renderScene();
        if (fadeLevel == 65536 || (inputMask & 0x14020) != 0) {
            if (blinkTick == 0) {
                exitCode = 1;
            }
            if (blinkTick < 2) {
                blinkTick++;
                fadeLevel = 65536;
            } else {
                fadeLevel = -1;
                blinkTick = 0;
                pushState();
                highlightIndex = -1;
                drawMenuBackground(bufferGraphics);
                resetTextState();
            }
        } else if (fadeLevel == 32768 || (inputMask & 0x8000) != 0) {
            if (blinkTick == 0) {
                exitCode = 2;
            }
            if (blinkTick < 2) {
                blinkTick++;
                fadeLevel = 32768;
            } else {
                fadeLevel = -1;
                blinkTick = 0;
                while (queueLength >= 0) {
                    popState();
                }
                showMessage(getString(2, 206), 0L, screen);
                lockInput(2);
                redrawFlag = -1;
            }
        } else if (cursorPos < maxPages - 1 && (fadeLevel == 1 || (inputMask & 1) != 0)) {
            if (blinkTick == 0) {
                exitCode = 3;
            }
            if (blinkTick < 2) {
                blinkTick++;
                fadeLevel = 1;
            } else {
                fadeLevel = -1;
                blinkTick = 0;
                pushState();
                frameCount = 0;
                redrawFlag = -1;
                screen = 41;
            }
        }
        if (blinkTick > 0) {
            drawStatus(screenGraphics, 89, 85);
        }
    }

    /**
     * Draws the two soft-key ids with the constant 49. Callers usually pass the last two entries
     * of currentLine.
     */
    private static void drawStatus(Graphics g, int leftKey, int rightKey) {
        drawSoftkeyLabels(g, leftKey, rightKey, 49);
    }

}
