/*
 * Drives a MIDP game canvas through startup, loading and menu screens, keeping nearly all of its
 * state in static fields that the draw, input and load methods share. startGame runs the boot
 * sequence: loadResources, then a splash wait, then loadMenus, which fills string tables and a
 * compact sprite cache while advanceStage repaints a progress bar. Menus are the rows of menuRows:
 * loadMenuRow selects a row and counts its visible and selectable entries, drawMenuLines lays them
 * out, and processInput or processNavigation move the selection with wraparound and dispatch
 * commands. pushState and popState keep a stack of screen, row and selection so that submenus can
 * return to where they were opened.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas implements Runnable {

    public static int randomSeed;

    public static String version;

    public static String versionKey;

    public static int screen;

    public static int timer;

    public static int previousScreen;

    public static String[] messages;

    public static int frameCount;

    public static int blinkTick;
    public static int fadeLevel;

    /**
     * Set to 2 when the left soft-key command of a row fires and to 1 for the right soft key or a
     * confirmed entry; drawMenuLines reads it to decide whether the selected row keeps being
     * drawn while blinkTick is positive.
     */
    public static int exitCode;

    public static int frameTick;
    public static boolean paused;

    public static Sprite hudSprites;

    public static Sprite textRenderer;

    public static Sprite smallFont;

    public static Sprite backSprite;

    public static Sprite fontLarge;

    public static Sprite hudSprite;

    public static Sprite buttonRenderer;

    public static Sprite cursorSprite3;

    public static int menuIndex;
    public static int hintCount;
    public static int delayOffset;
    public static int delayTarget;

    public static Sprite[] fontCache;

    public static Sprite2 cursorSprite;

    public static Sprite2 cursorPath;

    public static Sprite2 bannerSprite;

    public static Sprite2 logoSprite;

    public static Sprite2 iconSprite;

    public static Sprite2 helpPanel;

    public static Sprite2 arrowLeft;

    public static Sprite2 arrowRight;

    public static Sprite2 colorBlue;

    public static Sprite2 colorYellow;

    /**
     * Input masks (keys *, 1, 3, 7, 9) that must arrive one per input frame, in order, on the
     * main menu; codeIndex is the position reached so far.
     */
    private static int[] codeSequence = {262144, 2, 8, 128, 512};

    private static int codeIndex;

    public static boolean cheatArmed;

    public static boolean musicOn;

    public static boolean unlockedThird;

    public static int redrawFlag;

    /**
     * One int row per menu: index 0 holds the header text id, indices 1 to length-3 hold the
     * entries, and the last two hold the soft-key commands, where 91 means no command.
     */
    public static int[][] menuRows;

    public static boolean soundOn;

    public static boolean blinking;

    public static MidiPlayer soundPlayer;

    /**
     * Capacity of cachedSprites and spriteIds; at most this many flagTable entries other than
     * index 12 may equal 511, or loadMenus runs past the arrays.
     */
    public int maxSprites = 20;

    /**
     * Filled from slot 0 upward without gaps by loadMenus, so the first null slot marks the end of
     * the used part; spriteIds holds the flagTable index for each slot.
     */
    public static Sprite[] cachedSprites;

    public static int[] spriteIds;

    public static int drawnCount;

    public static Graphics screenGraphics;

    /**
     * Counts loading stages for drawLoadingScreen; advanceStage only increments it while it is
     * non-negative.
     */
    public static int loadStep;

    /**
     * Decided only while loadStep is at most 6, by whether hudSprite exists, and then kept for the
     * rest of the loading screen.
     */
    public static boolean showOverlay;

    /**
     * Parallel stacks for pushState and popState; queueLength is the top index, and because
     * pushState increments before storing, slot 0 is never written by a push.
     */
    public static int[] stateStack;

    public static int[] arg1Stack;

    public static int[] arg2Stack;

    public static int queueLength;

    /**
     * Index of the row of menuRows that currentLine points to; loadMenuRow is the only method here
     * that changes it.
     */
    public static int menuRow;

    /**
     * Index of the selected entry within currentLine, kept in 1 to length-3 and moved past entries
     * carrying either flag bit whenever the row has a selectable entry.
     */
    public static int selectedEntry;

    public static int[] currentLine;

    /**
     * Number of entries in the current row without the hidden bit, which sets how tall the list is
     * in drawMenuLines; commandCount counts those that are also selectable.
     */
    public static int visibleCount;

    public static int commandCount;
    public static int helpPage;

    public static int playerLevel;

    public static int ammo;

    public static int difficulty;

    public static int currentLevel;

    public static int tileSet;

    public static int cursorPos;

    public static int cursorValue;

    public static int[] enemyX;

    public static int[] enemyY;

    public static int[] enemyVx;

    public static int[] enemyVy;

    public static int[] bestDifficulties;

    public static int[] bestScores;

    public static byte[] bestRanks;

    public static byte[] bonusFound;

    public static byte[] enemyFrameC;

    public static byte[] clearedLevels;

    public static byte[] enemyFrameE;

    public static byte[][] bonusGrid;

    public static byte[][] bonusFlags;

    public static byte checksum;
    public static int spentFlags;

    public static byte[] flagBytes;

    public static int[] levelTileSets;

    public static int[] flagTable;

    public static int messagePage;

    public static int charIndex;

    public static String currentText;

    public static byte[][] resourceCache;

    /**
     * Creates the sound player and shared graphics, then loads the startup sprites, fonts and
     * first string table from /d1 and the large logo from /s5. The player thread runs at priority
     * 1, the lowest Java priority, so that it does not compete with loading and drawing. Any
     * exception is printed and swallowed, which can leave later sprites null; drawTitleScreen and
     * drawSplashScreen check their sprite for null for that reason.
     */
    private static void loadResources() {
        try {
            Sprite2.cached = null;
            Sprite.flags[0] = 0;
            MidiPlayer.pendingTrack = -1;
            soundPlayer = new MidiPlayer();
            Thread t;
            t = new Thread(soundPlayer);
            t.setPriority(1);
            t.start();
            System.gc();
            // The offscreen buffer is 264 by 330, while every draw here clips to 240 by 300 and
            // blits it at the origin.
            backgroundImage = Image.createImage(264, 330);
            bufferGraphics = backgroundImage.getGraphics();
            loadDataFile("/d1", true);
            // Chunk 0 goes into the shared Sprite.commonData before any sprite below calls load.
            Sprite.commonData = getChunkData(0);
            hudSprites = new Sprite();
            hudSprites.load(getChunkData(1),0);
            textRenderer = new Sprite();
            textRenderer.load(getChunkData(3),0);
            textRenderer.initFont();
            smallFont = new Sprite();
            smallFont.load(getChunkData(4),0);
            smallFont.initFont();
            // String table 0 is built from chunks 5 and 6; chunk 2 of this file is not read here.
            loadStrings(0, getChunkData(5), getChunkData(6));
            closeDataFile();

            loadDataFile("/s5", true);
            fontLarge = new Sprite();
            fontLarge.load(getChunkData(0),0);
            closeDataFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once to take the game from a blank canvas to the main menu. The screen field is set
     * before each phase so that paint shows the matching view: 1 while the startup image waits 40
     * frames, 4 while loadMenus draws progress, then 6 for the menu. hudSprites is dropped after
     * the wait, so drawTitleScreen stops drawing it from then on. The first menu row opened is row
     * 6, selecting entry 1 when the saved soundOn is set and entry 2 otherwise, and soundOn is
     * cleared until that choice is made.
     */
    private void startGame() {
        setFullScreenMode(true);
        loadResources();
        screen = 1;
        System.currentTimeMillis();
        repaintCanvas();
        waitFrames(40, 100);
        hudSprites = null;
        System.gc();
        helpPage = 0;
        System.gc();
        System.currentTimeMillis();
        screen = 4;
        loadMenus();
        screen = 6;
        int i = (soundOn) ? 1 : 2;
        soundOn = false;
        loadMenuRow(6, i);
        lockInput(2);
    }

    /**
     * Returns the cache slot holding the section loaded for sceneId, or -1. The scan stops at the
     * first null slot, which is correct only because loadMenus fills slots contiguously from 0.
     */
    private static int findSpriteSlot(int sceneId) {
        for (int n = 0; n < cachedSprites.length; n++) {
            if (cachedSprites[n] == null) {
                break;
            }
            if (spriteIds[n] == sceneId) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Loads the data in /d2 and builds the sprite cache, calling advanceStage between steps so the
     * loading bar moves. Starting from loadStep 0, the six advanceStage calls leave it at 6, which
     * drawLoadingScreen turns into progress 60 / 20 = 3. The version text is read from the
     * application property named by versionKey, replacing the placeholder set in the static block.
     * Records are saved after the buffers are cleared, before anything else is loaded.
     */
    private void loadMenus() {
        clearAllBuffers();
        saveRecords(false);
        version = Gloft13_2.instance.getAppProperty(versionKey);
        int n;
        loadStep = 0;
        loadDataFile("/d2", true);
        advanceStage();
        for (n = 0; n < 8; n++) {
            // Chunks 5 through 12 are kept in resourceCache slots 0 through 7; chunks 1 to 4 are
            // released once their string tables are built.
            resourceCache[n] = getChunkData(5 + n);
        }
        advanceStage();
        loadStrings(1, getChunkData(1), getChunkData(2));
        releaseChunk(1);
        releaseChunk(2);
        advanceStage();
        loadStrings(2, getChunkData(3), getChunkData(4));
        releaseChunk(3);
        releaseChunk(4);
        // Entries 0 to 3 are growing runs of dots and entry 4 is string 204 of table 2.
        messages = new String[5];
        messages[0] = "";
        messages[1] = ".";
        messages[2] = "..";
        messages[3] = "...";
        messages[4] = getString(2, 204);
        advanceStage();
        closeDataFile();
        advanceStage();
        advanceStage();
        System.currentTimeMillis();
        System.gc();
        waitFrames(4, 100);
        cachedSprites = new Sprite[maxSprites];
        spriteIds = new int[maxSprites];
        n = 0;
        // Each flagTable index that equals 511, except index 12, gets the next free cache slot, so
        // slot numbers differ from section indices; findSpriteSlot maps them back.
        for (int i = 0; i < flagTable.length; i++) {
            if (flagTable[i] == 511) {
                if (i != 12) {
                    cachedSprites[n] = new Sprite();
                    spriteIds[n] = i;
                    loadSection(cachedSprites[n], i);
                    // Section 0 is built in two buildImages calls with different ranges, every
                    // other section in one call; releaseData runs only after its images are built.
                    if (i == 0) {
                        cachedSprites[n].buildImages(0, 0, 150, -1);
                        cachedSprites[n].buildImages(0, 156, -1, -1);
                    } else {
                        cachedSprites[n].buildImages(0, 0, -1, -1);
                    }
                    cachedSprites[n].releaseData();
                    n++;
                }
            }
        }
        closeDataFile();
    }

    /**
     * Does nothing once loadStep is negative, so setting it below zero stops the loading screen
     * from counting and repainting.
     */
    private void advanceStage() {
        if (loadStep >= 0) {
            loadStep++;
            repaintCanvas();
        }
    }

    /**
     * With drawbars true the offscreen buffer is first cleared to black, so the blit shows a blank
     * frame; otherwise the existing buffer is copied as is. drawHints then draws over it for the
     * given stage.
     */
    private static void drawScene(boolean drawbars, int stage) {
        if (drawbars) {
            bufferGraphics.setClip(0, 0, 240, 300);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 300);
            screenGraphics.setClip(0, 0, 240, 300);
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            screenGraphics.setClip(0, 0, 240, 300);
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        textRenderer.palette = 1;
        drawHints(stage);
    }

    /**
     * Progress rises in steps of one tenth: for loadStep up to 20 it is 10 * loadStep / 20 in
     * integer division, so loadStep 7 gives 3, and past 20 it stays at 10. The cached sprite whose
     * section index is 2 is drawn at x = progress * 16 - 2, 46 for progress 3, and the hudSprite
     * frames mark the start at x 5 and the current end at progress * 16.
     */
    private static void drawLoadingScreen() {
        drawScene(true, loadStep);
        if (loadStep <= 6 && hudSprite != null) {
            showOverlay = true;
        } else if (loadStep <= 6 && hudSprite == null) {
            showOverlay = false;
        }
        int progress;
        progress = 10;
        if (loadStep <= 20) {
            progress = 10 * loadStep / 20;
        }
        drawProgressBar(progress);
        if ((showOverlay) && (progress >= 1)) {
            for (int n = 0; n < spriteIds.length; n++) {
                if (spriteIds[n] == 2) {
                    cachedSprites[n].paintFrame(screenGraphics, 163, progress * 16 - 2, 271, 0, 0, 0);
                    break;
                }
            }
        }
        if (showOverlay) {
            if (progress >= 2) {
                hudSprite.paintFrame(screenGraphics, 19, progress * 16, 272, 0, 0, 0);
            }
            hudSprite.paintFrame(screenGraphics, 12, 5, 272, 0, 0, 0);
        }
    }

    /**
     * frameCount is incremented first, so the background, black band and prompt are painted only
     * on the first call after frameCount was reset. On a confirm-mask input it switches to screen
     * 29, draws the new panel into the offscreen buffer, drops the font cache and cursor sprite so
     * they can be collected, and starts sound effect 11 after stopping the others.
     */
    private static void updateStoryPrompt() {
        frameCount++;
        if (frameCount == 1) {
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 254, 240, 300);
            textRenderer.palette = 1;
            textRenderer.drawString(screenGraphics, getString(1, 81), 120, 291, 3);
        }
        if ((inputMask & 16416) != 0) {
            screen = 29;
            drawFrame(88, 89);
            buttonRenderer.paintFrame(bufferGraphics, 6, 120, 118, 0, 0, 0);
            buttonRenderer.paintFrame(bufferGraphics, 7, 120, 238, 0, 0, 0);
            if (fontCache != null) {
                for (int n = 0; n < fontCache.length; n++) {
                    fontCache[n] = null;
                }
            }
            fontCache = null;
            cursorSprite3 = null;
            messagePage = 0;
            wrapText(3, 0, 190, 137);
            Thread.yield();
            stopSounds();
            playSoundEffect(11);
            lockInput(5);
            System.gc();
        }
    }

    /**
     * Copies the cursor values into currentLevel and tileSet and empties the text; charIndex
     * becomes 0 since it is the length of an empty string.
     */
    private static void resetTextState() {
        currentLevel = cursorPos;
        tileSet = cursorValue;
        currentText = "";
        charIndex = currentText.length();
        screen = 15;
        drawFrame(91, 91);
        frameCount = 0;
    }

    /**
     * Resets the player values and saves. It differs from resetGameState only in leaving the
     * enemy, bonus and flag buffers untouched.
     */
    private static void resetLevelState() {
        Sprite2.playerRecordValue = 0;
        playerLevel = 1;
        ammo = 1;
        currentLevel = 0;
        // tileSet follows the entry of levelTileSets for level 0, so levelTileSets must
        // be non-empty.
        tileSet = levelTileSets[currentLevel];
        difficulty = 0;
        saveRecords(true);
    }

    private static void resetGameState() {
        Sprite2.playerRecordValue = 0;
        playerLevel = 1;
        ammo = 1;
        currentLevel = 0;
        tileSet = levelTileSets[currentLevel];
        difficulty = 0;
        clearAllBuffers();
        saveRecords(true);
    }

    /**
     * Zeroes every per-game buffer. The first loop runs a fixed 9 times, so each enemy array needs
     * at least 9 elements; the other arrays are cleared at whatever length they have.
     */
    private static void clearAllBuffers() {
        int n;
        for (n = 0; n < 9; n++) {
            enemyX[n] = 0;
            enemyY[n] = 0;
            enemyVx[n] = 0;
            enemyVy[n] = 0;
            bestDifficulties[n] = 0;
            bestScores[n] = 0;
            bestRanks[n] = 0;
        }
        for (n = 0; n < bonusFound.length; n++) {
            bonusFound[n] = 0;
        }
        for (n = 0; n < enemyFrameC.length; n++) {
            enemyFrameC[n] = 0;
        }
        for (n = 0; n < clearedLevels.length; n++) {
            clearedLevels[n] = 0;
        }
        for (n = 0; n < enemyFrameE.length; n++) {
            enemyFrameE[n] = 0;
        }
        for (n = 0; n < bonusGrid.length; n++) {
            for (int m = 0; m < bonusGrid[n].length; m++) {
                bonusGrid[n][m] = 0;
            }
        }
        for (n = 0; n < bonusFlags.length; n++) {
            for (int m = 0; m < bonusFlags[n].length; m++) {
                bonusFlags[n][m] = 0;
            }
        }
        checksum = 0;
        spentFlags = 0;

        // flagBytes is replaced by a new 10-byte array rather than cleared in place, so any other
        // holder of the old array keeps its old contents.
        flagBytes = new byte[10];
        for (n = 0; n < flagBytes.length; n++) {
            flagBytes[n] = 0;
        }
    }

    private static void drawTitleScreen() {
        if (hudSprites == null) {
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 300);
        hudSprites.paintFrame(screenGraphics, 0, 120, 150, 0, 0, 0);
    }

    /**
     * On screen 4 the screen is cleared and a second line, string 209 of table 2, is shown at the
     * bottom; on other screens the logo is drawn over what is already there. String 208 of table 2
     * is drawn in both cases.
     */
    private static void drawSplashScreen() {
        if (fontLarge == null) {
            return;
        }
        screenGraphics.setColor(0);
        textRenderer.palette = 1;
        if (screen == 4) {
            screenGraphics.fillRect(0, 0, 240, 300);
            fontLarge.paintFrame(screenGraphics, 0, 120, 150, 0, 0, 0);
            textRenderer.drawString(screenGraphics, getString(2, 209), 120, 290, 3);
        } else {
            fontLarge.paintFrame(screenGraphics, 0, 120, 150, 0, 0, 0);
        }
        textRenderer.drawString(screenGraphics, getString(2, 208), 120, 234, 3);
    }

    /**
     * Saves the current screen, row and selection on top of the stacks and resets the selection to
     * entry 1 for the row the caller loads next. The caller must set screen and load the new row
     * after this, as enterLevel does.
     */
    private static void pushState() {
        queueLength++;
        stateStack[queueLength] = screen;
        arg1Stack[queueLength] = menuRow;
        arg2Stack[queueLength] = selectedEntry;
        selectedEntry = 1;
        frameCount = 0;
        if (screen == 6 || screen == 17) {
            refreshMenuFlags();
        }
    }

    /**
     * Restores screen and reloads the saved row with its saved selection before the top is
     * removed, so loadMenuRow sees the restored indices. Called with queueLength 0 it reads slot 0,
     * which pushState never fills.
     */
    private static void popState() {
        screen = stateStack[queueLength];
        loadMenuRow(arg1Stack[queueLength], arg2Stack[queueLength]);
        queueLength--;
        frameCount = 0;
        if (screen == 6) {
            refreshMenuFlags();
        }
    }

    private static void enterLevel(int n) {
        pushState();
        loadMenuRow(n, 1);
        redrawFlag = -1;
    }

    /**
     * Points currentLine at the given row and counts its entries, then moves the selection
     * forward with wraparound until it rests on an entry with neither flag bit. Example: with a
     * row of length 6, entries 1 to 3, entry = 3 and entry 3 flagged, the selection steps to 4,
     * wraps to 1, and stops there if entry 1 is clear. When no entry is selectable the loop is
     * skipped and entry is kept as given.
     */
    private static void loadMenuRow(int row, int entry) {
        menuRow = row;
        selectedEntry = entry;
        currentLine = menuRows[row];
        visibleCount = 0;
        commandCount = 0;
        // 0x20000 marks entries that are not shown, 0x10000 entries that cannot be selected
        for (int i = 1; i <= currentLine.length - 3; i++) {
            if ((currentLine[i] & 0x20000) == 0) {
                visibleCount++;
                if ((currentLine[i] & 0x10000) == 0) {
                    commandCount++;
                }
            }
        }
        if (commandCount > 0) {
            while ((currentLine[selectedEntry] & 0x30000) != 0) {
                selectedEntry++;
                if (selectedEntry > currentLine.length - 3) {
                    selectedEntry = 1;
                }
            }
        }
    }

    /**
     * Maps an entry id to its text. Ids 12, 14 and 16 choose string n when their flag is set and n
     * + 1 otherwise, so with musicOn false id 14 shows string 15. Ids 18 and 22 are offset by
     * difficulty, so id 18 with difficulty 2 shows string 20.
     */
    private static String getMessageText(int n) {
        if (n == 12) {
            return getString(1, soundOn ? n : n + 1);
        }
        if (n == 14) {
            return getString(1, musicOn ? n : n + 1);
        }
        if (n == 16) {
            return getString(1, unlockedThird ? n : n + 1);
        }
        if (n == 22) {
            return getString(1, n + difficulty);
        }
        if (n == 18) {
            return getString(1, n + difficulty);
        }
        return getString(1, n);
    }

    /**
     * Grey level c runs from 15 to 255 in steps of 16 while the half width shrinks by 120/16 each
     * step: i = 0 spans x 0 to 239, i = 8 gives half 60 and spans x 60 to 179. Every line uses the
     * same row y.
     */
    private static void drawGradient(Graphics g, int y) {
        for (int i = 0; i < 16; i++) {
            int c = 15 + (i << 4);
            g.setColor(c, c, c);
            int half = 120 - (i * 120 >> 4);
            g.drawLine(120 - half, y, 120 + half - 1, y);
        }
    }

    /**
     * Draws the current row as a centred list. Row spacing is 19 for header 43 and 15 otherwise.
     * The top of the list is centred on 150, or on centerY when the header is 0, and starts at
     * centerY itself when the header is otherwise and the screen is not 17. Example: 4 visible
     * entries, spacing 15, centerY 150 and header 0 give startY = 150 - 30 - 7 = 113, so the first
     * entry sits at 128. Hidden entries are skipped and do not take a line.
     */
    private static void drawMenuLines(Graphics g, int centerY) {
        g.setClip(0, 0, 240, 300);

        int lineH = 15;
        if (currentLine[0] == 61) {
            lineH = 15;
        } else if (currentLine[0] == 43) {
            lineH = 19;
        }

        int startY = 150 - visibleCount * lineH / 2 - lineH / 2;
        if (currentLine[0] == 0) {
            startY = centerY - visibleCount * lineH / 2 - lineH / 2;
        } else if (screen != 17) {
            startY = centerY;
        }

        // The header is drawn only when its id is not 91 and the screen is not 17; on screen 6 it
        // is placed by header id instead of above the list.
        if ((currentLine[0] & 0xFFFF) != 91 && screen != 17) {
            smallFont.palette = 1;

            if (screen != 6) {
                smallFont.drawString(g, getMessageText(currentLine[0] & 0xFFFF), 120, startY - 18, 17);
            } else if (currentLine[0] == 43) {
                textRenderer.palette = 1;
                textRenderer.drawString(screenGraphics, getMessageText(currentLine[0] & 0xFFFF), 120, 234, 3);
            } else if (currentLine[0] == 52 || currentLine[0] == 58) {
                textRenderer.palette = 3;
                textRenderer.drawWrappedString(g, getMessageText(currentLine[0] & 0xFFFF), 120, centerY, 180, 3);
            } else if (currentLine[0] != 91 && currentLine[0] != 61) {
                buttonRenderer.paintFrame(g, 52, 120, 118, 0, 0, 0);
            }
        }

        int lineIdx = 1;

        for (int i = 1; i <= currentLine.length - 3; i++) {
            // The selected entry is drawn with smallFont and always takes a line; the other
            // entries below use textRenderer with palettes picked by header, selectability, screen
            // and id.
            if (i == selectedEntry) {
                drawnCount++;
                final int cmdMask = 0xFFFF;
                if ((currentLine[i] & cmdMask) == 9) {
                    smallFont.palette = 1;
                } else {
                    smallFont.palette = 1;
                }

                // Id 18 is switched to 22 only while it is drawn as the selected entry and
                // switched back just below, so getMessageText uses 22 + difficulty for the
                // highlight.
                if (currentLine[selectedEntry] == 18) {
                    currentLine[selectedEntry] = 22;
                }

                if (currentLine[0] == 43) {
                    smallFont.palette = 0;
                    if (blinkTick % 2 == 0) {
                        buttonRenderer.paintFrame(g, 101, 120, startY + lineIdx * lineH, 0, 0, 0);
                    }
                }

                // While blinkTick is positive the selected text is drawn only for header 43, or
                // when exitCode is neither 0 nor 1.
                if (blinkTick <= 0) {
                    smallFont.drawString(g, getMessageText(currentLine[selectedEntry] & cmdMask), 120, startY + lineIdx * lineH, 0x3);
                } else if (currentLine[0] == 43 || exitCode != 0 && exitCode != 1) {
                    smallFont.drawString(g, getMessageText(currentLine[selectedEntry] & cmdMask), 120, startY + lineIdx * lineH, 0x3);
                }

                // The badge shows for 4 frames out of every 8; its x, (240 + textWidth) >> 1, is
                // 120 plus half the text width, since + binds tighter than >>, which is the right
                // edge of the centred text.
                if ((currentLine[i] & cmdMask) == 9 && blinking) {
                    if ((frameCount & 7) < 4) {
                        buttonRenderer.paintFrame(g, 100, 240 + Sprite.textWidth >> 1, startY + lineIdx * lineH, 0, 0, 0);
                        textRenderer.palette = 0;
                        textRenderer.drawString(g, "NEW", (240 + Sprite.textWidth >> 1) + 5, startY + lineIdx * lineH - 1, 0x6);
                    }
                }

                if (currentLine[selectedEntry] == 22) {
                    currentLine[selectedEntry] = 18;
                }

                lineIdx++;
            } else {
                int cmd;
                if (((cmd = currentLine[i]) & 0x20000) != 0) {
                } else {
                    if (currentLine[0] == 43) {
                        textRenderer.palette = 1;
                    } else {
                        if ((cmd & 0x10000) != 0) {
                            textRenderer.palette = 5;
                        } else {
                            textRenderer.palette = 3;
                        }
                    }

                    if (screen == 17) {
                        textRenderer.palette = 3;
                    }

                    if ((cmd & 0xFFFF) == 9) {
                        textRenderer.palette = 4;
                    }

                    textRenderer.drawString(g, getMessageText(cmd & 0xFFFF), 120, startY + lineIdx * lineH, 0x3);

                    // Under header 61 a non-selectable entry gets frame 79 placed 8 pixels left of
                    // its text, using the width that measureString leaves in Sprite.textWidth.
                    if ((cmd & 0x10000) != 0 && currentLine[0] == 61) {
                        textRenderer.measureString(getMessageText(cmd & 0xFFFF));
                        buttonRenderer.paintFrame(g, 79, 120 - (Sprite.textWidth >> 1) - 8, startY + lineIdx * lineH + 4, 0, 0, 0);
                    }

                    if ((cmd & 0xFFFF) == 9 && blinking) {
                        if ((frameCount & 7) < 4) {
                            buttonRenderer.paintFrame(g, 100, 240 + Sprite.textWidth >> 1, startY + lineIdx * lineH, 0, 0, 0);
                            textRenderer.palette = 0;
                            textRenderer.drawString(g, "NEW", (240 + Sprite.textWidth >> 1) + 5, startY + lineIdx * lineH - 1, 0x6);
                        }
                    }

                    lineIdx++;
                }
            }
        }
    }

    /**
     * Handles one frame of menu input: the key sequence first, then moving the selection, then at
     * most one command, with the left soft key taking priority over the right, and both over
     * confirm.
     */
    private static void processInput() {
        // key sequence entered on the main menu
        if ((currentLine[0] & 0xFFFF) == 0 && (inputMask & codeSequence[codeIndex]) != 0 && cheatArmed) {
            // Any nonzero input that does not match the expected mask resets progress, so the
            // sequence must be entered without other keys between; on completion playerLevel is 9,
            // so the menu reloads with entry 2 selected.
            codeIndex++;
            if (codeIndex == codeSequence.length) {
                playerLevel = 9;
                saveRecords(true);
                refreshMenuFlags();
                if (playerLevel < 2) {
                    loadMenuRow(0, 1);
                } else {
                    loadMenuRow(0, 2);
                }
                frameCount = 0;
                codeIndex = 0;
            }
        } else if (inputMask != 0) {
            codeIndex = 0;
        }

        // Movement wraps at both ends and skips entries with either flag bit. The loops end
        // because commandCount > 0 guarantees at least one clear entry. Example: with entries 1 to
        // 3, moving up from 1 goes to 3.
        if (commandCount > 0) {
            int prev = selectedEntry;
            if ((inputMask & 0x404) != 0) {
                do {
                    selectedEntry--;
                    if (selectedEntry <= 0) {
                        selectedEntry = currentLine.length - 3;
                    }
                } while ((currentLine[selectedEntry] & 0x30000) != 0);
            } else if ((inputMask & 0x900) != 0) {
                do {
                    selectedEntry++;
                    if (selectedEntry > currentLine.length - 3) {
                        selectedEntry = 1;
                    }
                } while ((currentLine[selectedEntry] & 0x30000) != 0);
            }
            if (prev != selectedEntry) {
                playSoundEffect(53);
            }
        }

        if ((inputMask & 0x8000) != 0) {
            // A soft-key slot holding 91 is ignored, so rows can leave either soft key without a
            // command.
            if (currentLine[currentLine.length - 2] != 91) {
                exitCode = 2;
                handleCommand(currentLine[currentLine.length - 2]);
            }
        } else if ((inputMask & 0x10000) != 0) {
            if (currentLine[currentLine.length - 1] != 91) {
                exitCode = 1;
                handleCommand(currentLine[currentLine.length - 1]);
            }
        } else if ((inputMask & 0x4020) != 0 && commandCount > 0) {
            exitCode = 1;
            handleCommand(currentLine[selectedEntry]);
        }
    }

    /**
     * On a confirm-mask input returns to the main menu, selecting entry 2 once playerLevel is at
     * least 2, and drops fontLarge, after which drawSplashScreen draws nothing.
     */
    private static void handleConfirm() {
        if ((inputMask & 0x4020) != 0) {
            screen = 6;
            refreshMenuFlags();
            if (playerLevel < 2) {
                loadMenuRow(0, 1);
            } else {
                loadMenuRow(0, 2);
            }
            fontLarge = null;
            frameCount = 0;
            redrawFlag = -1;
            lockInput(2);
        }
    }

    /**
     * Same movement and command rules as processInput, without the key sequence or the move sound;
     * when the selection moves and no command fires, frameCount restarts so the blink and badge
     * timing begin again.
     */
    private static void processNavigation() {
        int prev = selectedEntry;
        if (commandCount > 0) {
            if ((inputMask & 0x404) != 0) {
                do {
                    selectedEntry--;
                    if (selectedEntry <= 0) {
                        selectedEntry = currentLine.length - 3;
                    }
                } while ((currentLine[selectedEntry] & 0x30000) != 0);
            } else if ((inputMask & 0x900) != 0) {
                do {
                    selectedEntry++;
                    if (selectedEntry > currentLine.length - 3) {
                        selectedEntry = 1;
                    }
                } while ((currentLine[selectedEntry] & 0x30000) != 0);
            }
        }

        if ((inputMask & 0x8000) != 0) {
            if (currentLine[currentLine.length - 2] != 91) {
                exitCode = 2;
                handleCommand(currentLine[currentLine.length - 2]);
            }
        } else if ((inputMask & 0x10000) != 0) {
            if (currentLine[currentLine.length - 1] != 91) {
                exitCode = 1;
                handleCommand(currentLine[currentLine.length - 1]);
            }
        } else if ((inputMask & 0x4020) != 0) {
            if (commandCount > 0) {
                exitCode = 1;
                handleCommand(currentLine[selectedEntry]);
            }
        } else if (prev != selectedEntry) {
            frameCount = 0;
        }
    }

    static {
        // The time in milliseconds is cast to int, keeping only the low 32 bits, and version holds
        // placeholder text until loadMenus reads the application property.
        randomSeed = (int) System.currentTimeMillis();
        version = "x.x.x";
        versionKey = "MIDlet-Version";
        frameCount = 0;
        blinkTick = 0;
        fadeLevel = 0;
        exitCode = 0;
        paused = false;
        menuIndex = 0;
        hintCount = 0;
    }
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    /**
     * Bit mask of the inputs for the current frame, tested by the menu handlers against fixed
     * masks.
     */
    public static int inputMask;
}
