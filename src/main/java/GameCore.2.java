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
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCore extends Canvas implements Runnable {

    /**
     * Seeded from the clock and advanced only by nextRandom; the cast keeps the low 32 bits of the
     * millisecond time.
     */
    public static int seed              = (int) System.currentTimeMillis();
    public static String version            = "x.x.x";
    public static String midletVersionKey   = "MIDlet-Version";
    public static int cameraOffsetX, cameraOffsetY;
    public static boolean soundEnabled;
    public static int screenState, menuActiveIdx, menuMoveDir;
    public static String[] labels;
    public static int frameTick = 0, subTimer = 0, fadeTimer = 0, blinkState = 0;
    public static int introStep, introFlags;
    public static boolean paused = false, hidden = false;
    /**
     * Set while paint() is running, so a second paint call arriving before the first finishes
     * returns at once instead of drawing over shared state such as screenGraphics.
     */
    public static volatile boolean running = false;

    public static Animation bgSprite2, titleSprite, fontSprite, bannerSprite, bannerSprite2;
    public static Animation[] sprites;
    public static Animation bgSprite3, iconSprite, buttonSprite;
    public static int frameCount2 = 0, scrollY = 0, displayTimer = 0;
    public static int[] speedTierMs = {-344, 0, -695};
    public static int extraCounter = 0, referenceX = 1298, referenceY = 1690, referenceShift = -53;

    public static Animation[] bgSpriteList;
    public static Actor firstActor, secondActor, thirdActor, fourthActor, fifthActor, sixthActor, seventhActor;
    public static Actor eighthActor, ninthActor, tenthActor, eleventhActor, twelfthActor, thirteenthActor;
    public static int introDelay, frameCount, pendingAction;
    public static int clearFlag, chunkCount, chunkCursor;
    public static boolean exitRequested;
    public static int[] chunkOffsets;
    public static byte[][] chunkData;
    public static InputStream dataStream;
    public static boolean tutorialDone;
    /**
     * currentSound is the player slot started last, or -1 when none; lastSound is the requested
     * sound id, which can differ from the slot when ids share a player; heldSound is a second slot
     * that stopAllAudio also stops.
     */
    public static int currentSound, lastSound, heldSound;
    public static Player[] players;
    public static String[] mimeTypes;
    public static int currentPlayer;
    public static Graphics screenGraphics;
    public static int cameraX;
    public static boolean showTitle;
    /**
     * Parallel arrays forming the screen stack; pendingCount indexes the top, and pushScreen
     * pre-increments it, so entry 0 is never written by pushScreen.
     */
    public static int[] screenStack, lastStackLayer, lastStackMode;
    public static int pendingCount, lastLevelState, currentSlot, activeSlot, cursorRow;
    public static int hoverItem, dragY, cursorReleased, spareCounter;
    public static int glowCounter, hintTimer, lastLine, feedbackTimer, coinCount, gemCount, levelCount, playerHealth;
    public static int difficulty, currentLevel, enemyY, levelIndex, bossY, bestScore, enemiesTotal, gemsCollectedTotal;
    public static int comboCount;
    public static int[] animTimes, animStarts, animEnds, animSpeeds, animLoops, animFrames;
    public static byte[] animStates;
    public static int[] animHits;
    public static byte[] flagBits, levelDone, colBuffer, clearedFlags, enemyBytes, bonusFlags, doorBytes, saveBuffer;
    public static byte flagByte, currentStep;
    public static int bonusCount, optionB;
    public static byte[] unlockFlags;
    public static int[] columnIndexes;
    public static int textIndex, charPosition;
    public static String currentText;
    public static int idleTicks, screenCounter;
    public static byte[][] chunkTable;

    public static Image backgroundImage;
    public static Graphics backBuffer;

    /**
     * Key state for edge detection in paint(): imageCacheTime2 holds the keys currently down,
     * heldKeys is its copy from the previous frame, heldKeys2 the keys that went down since then,
     * and bits set in imageCacheReward are cleared from imageCacheTime2 after the frame is drawn.
     */
    public static int heldKeys, heldKeys2, imageCacheTime2, imageCacheReward, cooldown;

    // Repaints the given number of frames, waiting delayMs between them.
    private void pace(int frames, int delayMs) {
        // Because n starts at -1, the loop repaints frames + 1 times, e.g. pace(40, 100) draws 41
        // frames spaced at least 100 ms apart, about 4.1 s. While hidden is set it spins without
        // repainting or counting, so the wait is stretched rather than shortened.
        long t = System.currentTimeMillis();
        long n = -1L;
        while (n < (long) frames) {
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
            } while (elapsed < (long) delayMs && elapsed >= 0L);
            t = System.currentTimeMillis();
        }
    }

    public final void run() {
        // Links.init runs only while exitRequested is false, and setting the flag afterwards keeps
        // a second call of run() from initialising it again.
        if (!exitRequested) {
            Links.init(Gloft13_2.instance);
            exitRequested = true;
        }
        Thread.yield();
        initGame();
        long l1 = 0L;
        currentPlayer = 0;
        // One iteration per frame; the loop ends when screenState is set to 0 or Links.pendingExit
        // becomes non-null, and only then are resources released and the MIDlet destroyed. While
        // hidden it yields without drawing and without decrementing cooldown.
        while (screenState != 0) {
            Thread.yield();
            if (hidden) {
                continue;
            }
            if (cooldown > 0) {
                cooldown--;
            }
            long t = System.currentTimeMillis();
            refreshScreen();
            // States 15, 36 and 37 repaint as fast as the thread allows; all others are held to
            // introDelay * 1000 / 12 ms per frame, e.g. introDelay 1 gives 83 ms, about 12 frames
            // a second, and introDelay 0 gives no wait.
            if (screenState != 15 && screenState != 36 && screenState != 37) {
                long frameTime;
                do {
                    frameTime = System.currentTimeMillis() - t;
                    Thread.yield();
                } while (frameTime >= 0L && frameTime < (long) (introDelay * 1000 / 12));
            }
            if (Links.pendingExit != null) {
                screenState = 0;
                break;
            }
        }
        releaseResources(true);
        Gloft13_2.instance.destroyApp(true);
    }

    private void refreshScreen() {
        // serviceRepaints blocks until the pending paint() has run, so each call draws exactly one
        // frame before the caller continues.
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        if (running) {
            return;
        }
        running = true;
        // Keys down now but not in the previous frame, e.g. previous 0x20 and current 0x24 give
        // heldKeys2 = 0x04.
        heldKeys2 = ~heldKeys & imageCacheTime2;
        heldKeys = imageCacheTime2;
        if (hidden) {
            running = false;
            return;
        }
        screenGraphics = g;
        // The clip is reset each frame to the 240 x 320 area that every handler draws in.
        screenGraphics.setClip(0, 0, 240, 320);
        System.currentTimeMillis();
        switch (screenState) {
            default: break;
            case 1:                    drawSplash2();         break;
            case 4:                    drawIntroScreen2();    break;
            case 16:                   updateGame();    break;
            case 42:         updateDialog();          break;
            case 15:         runLoadStep();           break;
            case 44:                   runStartScreen();       break;
            case 45:                      drawPressStart();       break;
            case 41:                 drawLevelInfo(levelIndex); break;
            case 36:                 advanceStage();         break;
            case 17:                 drawIntroScreen(); break;
            case 38:                  finishStage();           break;
            case 46:               runLevelSelect();      break;
            case 29:                 drawTextScroll();        break;
            case 37:                runTransition();      break;
            case 7:                     runScoreScreen();           break;
            case 2:                    drawMenu();      break;
            case 48:                   showMessage();       break;
            case 10:                  updateScrollText();           break;
            case 33:                updateSelection(); break;
            case 49:              updateScrollScreen();   break;
            case 50:              updateMenuScreen();   break;
            case 47:                 handleInput2();       break;
            case 30:
            case 31:
            case 32:       runMenuScreen();        break;
            case 43:                   drawHelpScreen();      break;
            case 40:         updateScreen();          break;
            case 12:                    updateMenu();       break;
            case 9:                    updateCredits();     break;
            case 21:                   updateTextScreen();       break;
            case 20:                  updateTimedScreen();     break;
            case 19:                handleMenuSelect();   break;
            case 6:             renderDialogue();           break;
        }
        // Clearing the bits handlers put in imageCacheReward after dispatch makes those keys read
        // as released in the next frame, so a held key is consumed once.
        if (imageCacheReward != 0) {
            imageCacheTime2 &= ~imageCacheReward;
        }
        imageCacheReward = 0;
        screenGraphics = null;
        running = false;
        frameCount++;
        // pendingAction 0 asks for sound 0 once per frame until either a sound is current or
        // tutorialDone is false; any other value is left as it is.
        if (pendingAction != -1) {
            switch (pendingAction) {
                case 0:
                    playSound(0);
                    // Keep retrying while sound is on and nothing started playing.
                    if (getCurrentSound() == -1 && tutorialDone) {
                        break;
                    }
                    pendingAction = -1;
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
    private static void loadChunks(String path, boolean preloadAll) {
        // Any pack still open is closed first, so only one pack's table and stream exist at a
        // time. Offsets are little-endian, e.g. bytes 0x10, 0, 0, 0 give 16. The last offset marks
        // the end of the data, so a table of count entries describes count - 1 chunks: offsets {0,
        // 10, 25} give chunk 0 of 10 bytes and chunk 1 of 15. An exception while reading is
        // swallowed, leaving whatever fields were set so far.
        closeChunks();
        try {
            dataStream = "".getClass().getResourceAsStream(path);
            chunkCount = dataStream.read() & 0xff;
            chunkCount = chunkCount + ((dataStream.read() & 0xff) << 8);
            chunkOffsets = new int[chunkCount];
            for (int i = 0; i < chunkCount; i++) {
                chunkOffsets[i] = dataStream.read() & 0xff;
                chunkOffsets[i] = chunkOffsets[i] + ((dataStream.read() & 0xff) << 8);
                chunkOffsets[i] = chunkOffsets[i] + ((dataStream.read() & 0xff) << 16);
                chunkOffsets[i] = chunkOffsets[i] + ((dataStream.read() & 0xff) << 24);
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
                        dataStream.read(chunkData[i]);
                    }
                }
                dataStream.close();
                dataStream = null;
                System.gc();
            } else {
                chunkCursor = 0;
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    private static void closeChunks() {
        if (dataStream != null) {
            try {
                dataStream.close();
                dataStream = null;
            } catch (Exception ex) {
            }
        }
        // With chunkCount at 0 every index fails the bounds tests in readChunk and unloadChunk, so
        // both then do nothing.
        chunkOffsets = null;
        chunkData = (byte[][]) null;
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
    private static byte[] readChunk(int index, boolean decrypt) {
        // In streaming mode a chunk is reached by skipping from the start of the cursor's chunk,
        // e.g. with the cursor at 2 and index 5 it skips offsets[5] - offsets[2] bytes; an index
        // below the cursor returns null because the stream cannot go back. Out-of-range and
        // zero-size chunks also return null.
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
                    dataStream.skip(skip);
                }
                data = new byte[size];
                dataStream.read(data);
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
                int type = 0;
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
                type = 0;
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
            // 400 is Player.STARTED, so a prefetched or stopped player counts as not playing.
            if (players[currentSound].getState() != 400) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static void playSound(int type) {
        // Nothing plays unless tutorialDone is set, and ids outside 0 to 30 are ignored.
        if (!tutorialDone || type < 0 || type >= 31) {
            return;
        }
        int i = 0;
        int priority = SoundPlayer.indexTable[type];
        // A lower indexTable value wins: a request is dropped when its value is above that of the
        // sound now playing, and 666 is the level used when nothing is playing.
        int curPriority = 666;
        int playing = currentSound;
        if (playing >= 0 && players[playing] != null && players[playing].getState() == 400) {
            curPriority = SoundPlayer.indexTable[lastSound];
        }
        // While something is playing, requests for id 8 are counted; every sixth one has its
        // priority forced to 0 and the counter restarts, so it passes the priority test whenever
        // the playing sound's value is 0 or more.
        if (type == 8 && curPriority != 666) {
            if (SoundPlayer.counter < 6) {
                SoundPlayer.counter++;
            }
            if (SoundPlayer.counter == 6) {
                priority = 0;
                SoundPlayer.counter = 0;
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
        Animation.flags[0] = 0;
        System.gc();
        // The back buffer is 264 x 352, larger than the 240 x 320 screen; drawLoading clears and
        // blits only its top-left 240 x 320 part.
        backgroundImage = Image.createImage(264, 352);
        backBuffer    = backgroundImage.getGraphics();
        // The pack is preloaded, so chunks can be read in any order here, such as 3 after 5;
        // Animation.sharedData is set from chunk 0 before any Animation is loaded from this pack.
        loadChunks("/d1", true);
        Animation.sharedData   = readChunk(0, false);
        bgSprite2  = new Animation();
        bgSprite2.load(readChunk(1, false), 0);
        bgSprite3  = new Animation();
        bgSprite3.load(readChunk(2, false), 0);
        fontSprite       = new Animation();
        fontSprite.load(readChunk(4, false), 0);
        fontSprite.prepare();
        bannerSprite   = new Animation();
        bannerSprite.load(readChunk(5, false), 0);
        bannerSprite.prepare();
        titleSprite      = new Animation();
        titleSprite.load(readChunk(3, false), 0);
        loadTextBlock(0, readChunk(6, false), readChunk(7, false));
        closeChunks();
    }

    private void initGame() {
        setFullScreenMode(true);
        loadMenuImages();
        // The splash in state 1 is shown for pace(40, 100), 41 frames at least 100 ms apart;
        // bgSprite2 is then dropped, after which drawSplash2 returns at once.
        screenState = 1;
        System.currentTimeMillis();
        refreshScreen();
        pace(40, 100);
        bgSprite2 = null;
        System.gc();
        // In state 2 drawMenu draws only while glowCounter is 0, which is set just before the
        // repaints that follow.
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
        glowCounter = 0;
        System.currentTimeMillis();
        refreshScreen();
        pace(24, 100);
        System.gc();
        System.currentTimeMillis();
        // State 4 shows drawIntroScreen2, whose progress comes from cameraX as loadResources
        // advances it.
        screenState = 4;
        loadResources();
        screenState = 6;
        // The current tutorialDone value chooses the mode passed to loadRow, 1 if set and 2 if
        // not; the flag is then cleared, which also keeps playSound silent until it is set again.
        int mode = tutorialDone ? 1 : 2;
        tutorialDone = false;
        loadRow(6, mode);
        lockInput(2);
    }

    private void loadResources() {
        clearAllFlags();
        releaseResources(false);
        version = ((MIDlet) Gloft13_2.instance).getAppProperty(midletVersionKey);
        // cameraX serves as the load progress counter: it starts at 0 here and the five
        // tickLoadProgress calls raise it to 5, each repainting the loading screen.
        cameraX = 0;
        loadChunks("/d2", true);
        tickLoadProgress();
        for (int i = 0; i < 8; i++) {
            // chunkTable keeps chunks 5 to 12 of /d2 as raw bytes; its entries still point to them
            // after closeChunks drops chunkData.
            chunkTable[i] = readChunk(5 + i, false);
        }
        tickLoadProgress();
        // Entries 0 to 3 hold zero to three dots and entry 4 a string from text block 2.
        labels = new String[5];
        labels[0] = "";
        labels[1] = ".";
        labels[2] = "..";
        labels[3] = "...";
        labels[4] = getText(2, 234);
        tickLoadProgress();
        closeChunks();
        tickLoadProgress();
        tickLoadProgress();
        System.currentTimeMillis();
        System.gc();
        pace(4, 100);
    }

    private void tickLoadProgress() {
        // A negative cameraX turns progress ticks off; otherwise each tick advances it by one and
        // draws a frame.
        if (cameraX < 0) {
            return;
        }
        cameraX++;
        refreshScreen();
    }

    private static void drawLoading(boolean clear, int step) {
        // clear redraws the whole back buffer before blitting it; otherwise the buffer from an
        // earlier call is blitted again, so the background is not rebuilt every frame.
        if (clear) {
            backBuffer.setClip(0, 0, 240, 320);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 240, 320);
            if (bgSprite3 != null) {
                // readFlag() chooses the bgSprite3 frame, the same way drawMenu picks its frame.
                int rnd = readFlag();
                bgSprite3.drawFrame(backBuffer, rnd, 120, 160, 0, 0, 0);
                fontSprite.drawMode = 1;
                fontSprite.drawString(backBuffer, getText(2, 238), 120, 249, 3);
            }
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        } else {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        }
        fontSprite.drawMode = 1;
        drawHeader(step);
    }

    private static void drawIntroScreen2() {
        drawTitleScreen2();
    }

    private static void drawTitleScreen2() {
        // Only cameraX 0 or 1 rebuilds the back buffer; later progress frames reuse it.
        if (cameraX <= 1) {
            drawLoading(true, cameraX);
        } else {
            drawLoading(false, cameraX);
        }
        // showTitle is decided only while cameraX is at most 6; after that it keeps its last
        // value.
        if (cameraX <= 6 && sprites != null && sprites[20] != null) {
            showTitle = true;
        } else if (cameraX <= 6 && (sprites == null || sprites[20] == null)) {
            showTitle = false;
        }
        int x = 10;
        // x goes in the argument slot where other calls in this file pass a frame, and grows with
        // progress until cameraX 20: e.g. cameraX 5 gives 10 * 5 / 20 = 2 by integer division, and
        // from 20 on it stays 10.
        if (cameraX <= 20) {
            x = 10 * cameraX / 20;
        }
        titleSprite.drawFrame(screenGraphics, x, 120, 290, 0, 0, 0);
        if (showTitle) {
            sprites[20].drawFrame(screenGraphics, x + 25, 120, 290, 0, 0, 0);
        }
        if (showTitle) {
            sprites[0].drawFrame(screenGraphics, x + 169, 120, 290, 0, 0, 0);
        }
    }

    private static void updateDialog() {
        // frameTick counts frames in this state; the prompt is drawn into the bottom band only on
        // the first frame and later frames do not redraw it.
        frameTick++;
        if (frameTick == 1) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 270, 240, 320);
            fontSprite.drawMode = 1;
            fontSprite.drawString(screenGraphics, getText(1, 87), 120, 310, 3);
        }
        // A fresh press, not a hold, of any key in the 0x4020 mask moves to state 29: the backdrop
        // and icons are drawn into the back buffer, the sprite list and button sprite are
        // released, text is wrapped from index 0, audio stops and input is locked.
        if ((heldKeys2 & 0x4020) != 0) {
            screenState = 29;
            drawBackdrop(94, 97);
            iconSprite.drawFrame(backBuffer, 6, 120, 126, 0, 0, 0);
            iconSprite.drawFrame(backBuffer, 7, 120, 257, 0, 0, 0);
            if (bgSpriteList != null) {
                for (int i = 0; i < bgSpriteList.length; i++) {
                    bgSpriteList[i] = null;
                }
            }
            bgSpriteList = null;
            buttonSprite = null;
            textIndex = 0;
            wrapText(3, 0, 185, 173);
            Thread.yield();
            stopAllAudio();
            lockInput(5);
            System.gc();
        }
    }

    private static void startLevelSelect() {
        // Copies the selected level and bossY into the current level fields, empties the text so
        // charPosition is 0, and switches to state 15, which the run loop does not throttle.
        currentLevel = levelIndex;
        enemyY = bossY;
        currentText = "";
        charPosition = currentText.length();
        screenState = 15;
        // soundEnabled is true only for levels 3 and 7.
        if (currentLevel == 3 || currentLevel == 7) {
            soundEnabled = true;
        } else {
            soundEnabled = false;
        }
        drawBackdrop(97, 97);
        frameTick = 0;
    }

    private static void resetProgress2() {
        // Resets the run to level 0 with both counters at 1 but clears only flagBits, whereas
        // resetAndLoad does the same with a full clearAllFlags.
        Actor.head      = 0;
        levelCount  = 0 + 1;
        playerHealth    = 0 + 1;
        currentLevel     = 0;
        enemyY         = columnIndexes[currentLevel];
        difficulty      = 0;
        int k = 0;
        while (k < flagBits.length) {
            flagBits[k] = 0;
            k++;
        }
        releaseResources(true);
    }

    private static void resetAndLoad() {
        Actor.head      = 0;
        levelCount  = 0 + 1;
        playerHealth    = 0 + 1;
        currentLevel     = 0;
        enemyY         = columnIndexes[currentLevel];
        difficulty      = 0;
        clearAllFlags();
        releaseResources(true);
    }

    private static void clearAllFlags() {
        // The eight per-slot arrays are cleared only in their first 14 entries, so each must hold
        // at least 14; the other byte arrays are cleared across their full length.
        int i = 0;

        i = 0;
        while (i < 14) {
            animTimes[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            animStarts[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            animEnds[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            animSpeeds[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            animLoops[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            animFrames[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            animStates[i] = 0;
            i++;
        }
        i = 0;
        while (i < 14) {
            animHits[i] = 0;
            i++;
        }
        i = 0;
        while (i < flagBits.length) {
            flagBits[i] = 0;
            i++;
        }
        i = 0;
        while (i < levelDone.length) {
            levelDone[i] = 0;
            i++;
        }
        i = 0;
        while (i < colBuffer.length) {
            colBuffer[i] = 0;
            i++;
        }
        i = 0;
        while (i < clearedFlags.length) {
            clearedFlags[i] = 0;
            i++;
        }
        i = 0;
        while (i < enemyBytes.length) {
            enemyBytes[i] = 0;
            i++;
        }
        i = 0;
        while (i < bonusFlags.length) {
            bonusFlags[i] = 0;
            i++;
        }
        i = 0;
        while (i < doorBytes.length) {
            doorBytes[i] = 0;
            i++;
        }
        // saveBuffer (320 bytes) and unlockFlags (15) are replaced by new arrays rather than
        // cleared in place, so any other reference to the old arrays keeps the old bytes.
        saveBuffer = new byte[320];
        i = 0;
        while (i < saveBuffer.length) {
            saveBuffer[i] = 0;
            i++;
        }
        flagByte    = 0;
        currentStep     = 0;
        bonusCount    = 0;
        optionB = 0;
        unlockFlags    = new byte[15];
        i = 0;
        while (i < unlockFlags.length) {
            unlockFlags[i] = 0;
            i++;
        }
    }

    private static void drawSplash2() {
        // Draws nothing once initGame has nulled bgSprite2 after the splash.
        if (bgSprite2 == null) {
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        bgSprite2.drawFrame(screenGraphics, 0, 120, 160, 0, 0, 0);
    }

    private static void drawMenu() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        // The background and both strings are drawn only while glowCounter is 0; otherwise the
        // frame is left black.
        if (glowCounter == 0) {
            int rnd = readFlag();
            bgSprite3.drawFrame(screenGraphics, rnd, 120, 160, 0, 0, 0);
            fontSprite.drawMode = 1;
            fontSprite.drawString(screenGraphics, getText(0, 1), 120, 310, 3);
            fontSprite.drawString(screenGraphics, getText(2, 238), 120, 249, 3);
        }
    }

    private static void pushScreen() {
        // The current screen, lastLevelState and currentSlot are saved at the new top, then
        // currentSlot is reset to 1 and frameTick to 0 for the screen that follows; leaving screen
        // 6 or 17 also calls updateUnlocks.
        pendingCount++;
        screenStack[pendingCount] = screenState;
        lastStackLayer[pendingCount] = lastLevelState;
        lastStackMode[pendingCount] = currentSlot;
        currentSlot = 1;
        frameTick = 0;
        if (screenState == 6 || screenState == 17) {
            updateUnlocks();
        }
    }

    private static void popScreen() {
        screenState = screenStack[pendingCount];
        // loadRow runs with the saved layer and mode before pendingCount is decremented, because
        // both are read from the top entry; popping first would restore the entry below.
        loadRow(lastStackLayer[pendingCount], lastStackMode[pendingCount]);
        pendingCount--;
        frameTick = 0;
        // Only a return to screen 6 calls updateUnlocks, while pushScreen calls it when leaving 6
        // or 17.
        if (screenState == 6) {
            updateUnlocks();
        }
    }

    private static void pushAndSetScreen(int screen) {
        // Saves the current screen before loadRow switches to the given one in mode 1, then sets
        // clearFlag to -1.
        pushScreen();
        loadRow(screen, 1);
        clearFlag = -1;
    }

}
