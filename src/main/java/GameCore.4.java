/*
 * Drives several full-screen displays on a 240 by 320 canvas as static routines that share every
 * value through static fields. advanceStage and runTransition each do one numbered resource step
 * per call, using lastPlayer as the step counter, and finally hand control back to previousScreen.
 * renderDialogue, updateMenu and updateSelection run once per frame. They count frames in
 * frameTick, where 1 means the first frame after entry, and play a seven-frame choice animation
 * tracked by subTimer, fadeTimer and blinkState before they act. Static layout goes into
 * backBuffer only when it changes, while animated actors and labels are drawn on screenGraphics
 * every frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas subclass that also implements Runnable; every routine shown is static, so all screens
 * read and write the same fields below.
 */
public final class GameCore extends Canvas implements Runnable {

    /**
     * Frames since the current screen was entered; routines reset it to 0 on a switch so the next
     * update sees 1 and does its one-time drawing.
     */
    public static int frameTick = 0;
    public static int keyInput;
    /**
     * Frame count of the current seven-frame choice animation; 0 means none is running and input
     * is handled normally.
     */
    public static int subTimer = 0;
    /**
     * Holds the marker of the animated branch in progress (0x10000, 32768 or 1), and is set to -1
     * once that branch completes.
     */
    public static int fadeTimer = 0;
    /**
     * Indexed by panelIndex in renderDialogue, which passes the negated entry to drawMapTiles.
     */
    public static int[] menuTextIds;
    public static int[] fadeLevels;
    /**
     * Per-panel display thresholds compared with displayTimer in renderDialogue.
     */
    public static int panelDelays[];
    public static int baseSpeed;
    public static int dropCount;

    public static boolean soundEnabled;

    /**
     * Current screen id; drawBackdrop picks its icon frames from it, and both loaders set it back
     * to previousScreen on their last step.
     */
    public static int screenState;
    public static int nextScreen;
    public static int previousScreen;
    /**
     * Nonzero requests a redraw: updateMenu and updateSelection rerun setupLevel, and
     * runTransition clears the screen and skips its step for that call.
     */
    public static int clearFlag;
    public static Graphics screenGraphics;
    /**
     * Step counter shared by advanceStage and runTransition; each call runs the case for the
     * current value and then adds one.
     */
    public static int lastPlayer;
    /**
     * The animated branches call popScreen repeatedly until this value drops below 0.
     */
    public static int pendingCount;
    /**
     * The low 16 bits of codes[0] select the layout in renderDialogue; the last two entries are
     * the text ids for the right and left choice labels.
     */
    public static int[] codes;
    
    public static int holdCount;
    public static boolean hudVisible;
    /**
     * Which of the three dialogue panels is shown, cycling 0, 1, 2.
     */
    public static int panelIndex;
    /**
     * Which choice label flashes during the animation: 1 the left, 2 the right; 3, set by
     * updateSelection, matches neither label.
     */
    public static int blinkState = 0;

    public static int stateValue;

    public static boolean hidden = false;
    public static volatile boolean running = false;

    public static Sprite titleSprite;
    public static Sprite fontSprite;
    public static Sprite bannerSprite;
    public static Sprite bannerSprite2;
    /**
     * 56 slots filled by advanceStage in batches of 14; runTransition draws slots 0 and 20 once
     * they exist.
     */
    public static Sprite sprites[];
    public static boolean spriteLoaded[];
    public static Sprite bgSprite3;
    public static Sprite menuSprite;
    public static Sprite iconSprite;
    public static Sprite buttonSprite;

    public static int levelCount;
    public static int difficulty;
    public static int levelIndex;
    /**
     * Frames since the dialogue panels last wrapped back to panel 0; compared with panelDelays.
     */
    public static int displayTimer = 0;
    public static int bannerY = -53;
    public static Sprite[] bgSpriteList;
    public static Actor cloudLayer;
    public static Actor bannerSprite3;
    public static Actor actorCache;
    public static Actor actorPool;
    public static Actor bridgeLayer;
    public static Actor coinSprite;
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
    public static Actor bossSprite;
    public static Actor enemyActor;
    public static Actor bodyText;
    public static Actor footerText;
    public static Actor downMarker;
    public static Actor bossActor;
    /**
     * Set from columnIndexes for the selected levelIndex whenever the selection changes.
     */
    public static int bossY;
    public static boolean bossAlive;
    public static Actor doorLayer;
    public static Actor boxLayer;
    public static Actor barrelLayer;
    public static Actor crateLayer;
    public static Actor extraTextJ;
    public static Actor extraTextK;
    public static Actor[] effectQueue;
    public static Actor camera;
    public static Actor player;
    public static Actor effectN;
    public static int[] columnIndexes;
    /**
     * Per-entry gate: updateMenu ignores the 0x14020 keys on a disabled entry, and updateSelection
     * moves forward past disabled ones.
     */
    public static boolean[] itemEnabled;
    public static int elapsedTime;

    public static int textIndex;
    public static int fadeLimit;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    /**
     * Held-key bits tested by the list routines against the masks 0x1010, 0x2040, 0x14020, 0x8000
     * and 0x1.
     */
    public static int heldKeys2;
    public static int chunkIndex;

    // Loads one resource step per call; lastPlayer tracks the current step.
    private static void advanceStage() {
        // Redraws through drawTitleScreen2 before the step runs. Values 0 to 6 and values above 27
        // match no case and only advance the counter.
        drawTitleScreen2();
        switch(lastPlayer) {
        // Step 7 releases resources once, when hudVisible is set, and allocates the 56 sprite
        // slots only if they do not exist yet, so a repeated load reuses the arrays.
        case 7:
            if(hudVisible) {
                releaseResources(true);
                hudVisible = false;
            }
            fontSprite.configure(-1, 0, -1);
            if(sprites == null) {
                sprites = new Sprite[56];
                spriteLoaded = new boolean[56];
            }
            clearState();
            break;

        case 8:
            // Steps 8 to 11 fill the sprite slots in four batches of 14 (0-13, 14-27, 28-41,
            // 42-55), spreading the work over four calls.
            paintSprites(0, 14);
            break;

        case 9:
            paintSprites(14, 28);
            break;

        case 10:
            paintSprites(28, 42);
            break;

        case 11:
            paintSprites(42, 56);
            // Opens /s7 here so that step 12 can read chunks 1 and 2 from it; closeChunks at the
            // end of step 12 ends that use.
            loadChunks("/s7", true);
            break;

        case 12:
            menuSprite = new Sprite();
            iconSprite = new Sprite();
            iconSprite.load(readChunk(1, true), 0);
            effectQueue = new Actor[5];
            buttonSprite = new Sprite();
            buttonSprite.load(readChunk(2, true), 0);
            closeChunks();
            break;

        case 13:
            loadLevelData();
            break;

        case 14:
            // The five-entry list must exist before steps 14 to 18 load one tile range each,
            // filling indexes 0 to 4 in turn.
            bgSpriteList = new Sprite[5];
            loadTileRange(0, 1);
            break;

        case 15:
            loadTileRange(1, 2);
            break;

        case 16:
            loadTileRange(2, 3);
            break;

        case 17:
            loadTileRange(3, 4);
            break;

        case 18:
            loadTileRange(4, 5);
            break;

        case 19:
            // Step 19 drops the shared Sprite buffers and requests collection. It comes after all
            // five tile loads and before the five build steps 20 to 24.
            Sprite.sharedBuffer = null;
            Sprite.sharedData = null;
            System.gc();
            break;

        case 20:
            buildTileRange(0, 1);
            break;

        case 21:
            buildTileRange(1, 2);
            break;

        case 22:
            buildTileRange(2, 3);
            break;

        case 23:
            buildTileRange(3, 4);
            break;

        case 24:
            buildTileRange(4, 5);
            break;

        case 25:
            createPlayers(true);
            break;

        case 26:
            // Step 26 frees the button and icon sprites, which no remaining step here uses.
            buttonSprite.freeFrames(0, 0, -1, -1);
            buttonSprite.dispose();
            iconSprite.freeFrames(0, 0, -1, -1);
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
        lastPlayer++;
        Thread.yield();
    }

    // Draws the loading bar and performs one resource step per call.
    private static void runTransition() {
        // Unlike advanceStage, this redraws its own progress display on every call, with three
        // frames that slide right as lastPlayer rises.
        screenGraphics.setClip(0, 0, 240, 320);
        if(clearFlag != 0) {
            clearScreen();
        }
        fontSprite.style = 1;
        paintProgress(lastPlayer);
        // The slide offset grows with the step and stops at 10. Step 7 gives 70/20 = 3, step 14
        // gives 7, and step 20 and later give 10.
        int offset = 10;
        if(lastPlayer <= 20) {
            offset = (10 * lastPlayer) / 20;
        }
        titleSprite.drawFrame(screenGraphics, offset, 120, 290, 0, 0, 0);
        if(sprites != null && sprites[20] != null) {
            sprites[20].drawFrame(screenGraphics, offset + 25, 120, 290, 0, 0, 0);
        }
        if(sprites != null && sprites[0] != null) {
            sprites[0].drawFrame(screenGraphics, offset + 169, 120, 290, 0, 0, 0);
        }
        // A pending clear uses up this call: the flag is reset and the method returns before the
        // switch and before lastPlayer++, so the same step runs on the next call.
        if(clearFlag != 0) {
            clearFlag = 0;
            return;
        }
        switch(lastPlayer) {
        // Steps that have no case (11 to 13, 17, and 19 to 21) only advance the counter and add
        // frames to the progress display.
        case 7:
            releaseResources(false);
            break;

        case 8:
            loadChunks("/s7", true);
            break;

        case 9:
            menuSprite = new Sprite();
            break;

        case 10:
            buttonSprite = new Sprite();
            buttonSprite.load(readChunk(2, true), 0);
            closeChunks();
            break;

        case 14:
            loadLevelData();
            break;

        case 15:
            // Here the shared Sprite data is dropped before loadTiles runs in the same step,
            // whereas advanceStage drops it only after all its tile loads.
            Sprite.sharedBuffer = null;
            Sprite.sharedData = null;
            bgSpriteList = new Sprite[5];
            loadTiles();
            break;

        case 16:
            initTiles();
            break;

        case 18:
            buttonSprite.freeFrames(0, 0, -1, -1);
            buttonSprite.dispose();
            System.gc();
            break;

        case 22:
            // Step 22 is the final step; as in advanceStage, it restores previousScreen and zeroes
            // frameTick.
            screenState = previousScreen;
            frameTick = 0;
            lockInput(5);
            break;
        }
        lastPlayer++;
        Thread.yield();
    }

    private static void renderDialogue() {
        // Runs once per frame. The masked codes[0] picks the layout, and most layouts build
        // backBuffer only on frameTick 1. The panel layouts rebuild a strip of it when the panel
        // changes. After that, backgroundImage is copied to the screen on every frame, and the
        // actors and labels are drawn over it.
        frameTick++;
        displayTimer++;
        if(isResourceMissing()) {
            return;
        }
        backBuffer.setClip(0, 0, 240, 320);
        screenGraphics.setClip(0, 0, 240, 320);
        if(frameTick == 1 && (codes[0] & 0xffff) == 43) {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 240, 320);
            int backdropId = readFlag();
            bgSprite3.drawFrame(backBuffer, backdropId, 120, 160, 0, 0, 0);
            iconSprite.drawFrame(backBuffer, 107, 120, 320, 0, 0, 0);
        } else
        if(frameTick == 1 && (codes[0] & 0xffff) == 46) {
            initMenu();
            drawChoices(backBuffer, codes[codes.length - 2], codes[codes.length - 1]);
        } else
        if(frameTick == 1 && (codes[0] & 0xffff) == 55) {
            drawSplash();
            drawChoices(backBuffer, codes[codes.length - 2], codes[codes.length - 1]);
        } else
        if(frameTick == 1 && (codes[0] & 0xffff) == 87) {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 240, 320);
            drawMapTiles(backBuffer, 0, 0, 0, 0);
            iconSprite.drawFrame(backBuffer, 61, 120, 126, 0, 0, 0);
            iconSprite.drawFrame(backBuffer, 62, 120, 257, 0, 0, 0);
            iconSprite.drawFrame(screenGraphics, 57, 120, 126, 0, 0, 0);
        } else
        if(frameTick == 1 && (codes[0] & 0xffff) == 61) {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 240, 320);
            iconSprite.drawFrame(backBuffer, 82, 120, 126, 0, 0, 0);
            drawChoices(backBuffer, codes[codes.length - 2], codes[codes.length - 1]);
        } else
        if(frameTick == 1 || panelDelays[panelIndex] < displayTimer && ((codes[0] & 0xffff) == 0 || (codes[0] & 0xffff) == 6 || (codes[0] & 0xffff) == 58 || (codes[0] & 0xffff) == 52 || (codes[0] & 0xffff) == 37 || (codes[0] & 0xffff) == 34)) {
            if(frameTick == 1) {
                panelIndex = 0;
            }
            if(panelDelays[panelIndex] < displayTimer) {
                panelIndex++;
            }
            if(panelIndex >= 3) {
                panelIndex = 0;
                displayTimer = 0;
            }
            if(frameTick == 1) {
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 240, 320);
            }
            // Only the strip from y 210 to 300 is redrawn on a panel change. The panel's negated
            // menuTextIds and fadeLevels entries are passed to drawMapTiles; for panel 0 these are
            // 344 and 12.
            backBuffer.setClip(0, 210, 240, 90);
            drawMapTiles(backBuffer, 0, 0, -menuTextIds[panelIndex], -fadeLevels[panelIndex]);
            iconSprite.drawFrame(backBuffer, 61, 120, 126, 0, 0, 0);
            if((codes[0] & 0xffff) == 87) {
                iconSprite.drawFrame(backBuffer, 62, 120, 257, 0, 0, 0);
            } else {
                iconSprite.drawFrame(backBuffer, 86, 120, 257, 0, 0, 0);
            }
            backBuffer.setClip(0, 0, 240, 320);
            if(frameTick == 1) {
                if((codes[0] & 0xffff) != 29) {
                    iconSprite.drawFrame(backBuffer, 57, 120, 126, 0, 0, 0);
                } else {
                    iconSprite.drawFrame(backBuffer, 57, 120, 126, 0, 0, 0);
                }
            }
            drawChoices(backBuffer, codes[codes.length - 2], codes[codes.length - 1]);
        }
        // Anchor 20 is TOP|LEFT, so the buffered image is placed from the screen's corner;
        // everything below this line draws over it each frame.
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        // Each actor group gets its own clip rectangle. Under layout 87 all groups are drawn at
        // once in stacked regions, instead of one group per panel.
        screenGraphics.setClip(8, 220, 224, 72);
        if((codes[0] & 0xffff) == 87) {
            screenGraphics.setClip(8, 40, 223, 77);
        }
        // Actors are updated every frame even while their panel is hidden, so their animation
        // keeps running. Panel 0 shows cloudLayer and arrowSprite, panel 2 shows actorPool and
        // actorCache, and panel 1 shows the seven actors further down.
        if(cloudLayer != null) {
            if((codes[0] & 0xffff) == 87 || panelIndex == 0) {
                cloudLayer.draw(screenGraphics, true);
            }
            cloudLayer.update();
        }
        if(arrowSprite != null) {
            if((codes[0] & 0xffff) == 87 || panelIndex == 0) {
                arrowSprite.draw(screenGraphics, true);
            }
            arrowSprite.update();
        }
        if((codes[0] & 0xffff) == 87) {
            screenGraphics.setClip(8, 133, 224, 71);
        }
        if(actorPool != null) {
            if((codes[0] & 0xffff) == 87 || panelIndex == 2) {
                actorPool.draw(screenGraphics, true);
            }
            actorPool.update();
        }
        if(actorCache != null) {
            if((codes[0] & 0xffff) == 87 || panelIndex == 2) {
                actorCache.draw(screenGraphics, true);
            }
            actorCache.update();
        }
        if((codes[0] & 0xffff) == 87) {
            screenGraphics.setClip(8, 220, 224, 72);
        } else {
            screenGraphics.setClip(8, 215, 224, 77);
        }
        if(bannerSprite3 != null) {
            if((codes[0] & 0xffff) == 87 || panelIndex == 1) {
                bannerSprite3.draw(screenGraphics, true);
            }
            bannerSprite3.update();
        }
        if(effectK != null) {
            if((codes[0] & 0xffff) == 87 || panelIndex == 1) {
                effectK.draw(screenGraphics, true);
            }
            effectK.update();
        }
        if(doorSprite != null) {
            if((codes[0] & 0xffff) == 87 || panelIndex == 1) {
                doorSprite.draw(screenGraphics, true);
            }
            doorSprite.update();
        }
        if(barrierLayer != null) {
            if((codes[0] & 0xffff) == 87 || panelIndex == 1) {
                barrierLayer.draw(screenGraphics, true);
            }
            barrierLayer.update();
        }
        if(bridgeLayer != null) {
            if((codes[0] & 0xffff) == 87 || panelIndex == 1) {
                bridgeLayer.draw(screenGraphics, true);
            }
            bridgeLayer.update();
        }
        if(coinSprite != null) {
            if((codes[0] & 0xffff) == 87 || panelIndex == 1) {
                coinSprite.draw(screenGraphics, true);
            }
            coinSprite.update();
        }
        if(bottomLabel != null) {
            if((codes[0] & 0xffff) == 87 || panelIndex == 1) {
                bottomLabel.draw(screenGraphics, true);
            }
            bottomLabel.update();
        }
        screenGraphics.setClip(0, 0, 240, 320);
        // Anchor 3 is HCENTER|VCENTER; the frameTick % 3 test skips the text one frame in three,
        // so it blinks.
        if(codes[0] != 97 && codes[0] != 58 && codes[0] != 6 && codes[0] != 37 && codes[0] != 52 && codes[0] != 34) {
            if(codes[0] == 87) {
                fontSprite.style = 1;
                if(frameTick % 3 != 0) {
                    fontSprite.drawString(screenGraphics, getText(1, 87), 120, 310, 3);
                }
            }
        } else {
            iconSprite.drawFrame(screenGraphics, 66, 120, 126, 0, 0, 0);
        }
        if(codes[0] == 88) {
            fontSprite.style = 1;
            fontSprite.drawString(screenGraphics, getText(1, 89), 120, 310, 3);
            if(frameTick % 3 != 0) {
                fontSprite.drawString(screenGraphics, getText(1, 88), 120, 270, 3);
            }
        }
        // Input is handled only while no animation runs (subTimer 0). Layout 46 goes to
        // handleNavigation, 87 and 88 go to resetGame, and the rest go to handleInput. The last
        // group also draws the menu at a height set by the layout, 123 by default.
        if((codes[0] & 0xffff) == 46) {
            if(subTimer == 0) {
                handleNavigation();
            }
        } else
        if((codes[0] & 0xffff) == 87 || (codes[0] & 0xffff) == 88) {
            if(subTimer == 0) {
                resetGame();
            }
        } else
        if((codes[0] & 0xffff) == 55) {
            if(subTimer == 0) {
                handleInput();
            }
        } else {
            if(subTimer == 0) {
                handleInput();
            }
            int yPos = 123;
            if((codes[0] & 0xffff) == 37 || (codes[0] & 0xffff) == 34) {
                yPos = 104;
            } else
            if((codes[0] & 0xffff) == 6) {
                yPos = 94;
            } else
            if((codes[0] & 0xffff) == 61) {
                yPos = 90;
            } else
            if((codes[0] & 0xffff) == 43) {
                yPos = 256;
            }
            drawMenu(screenGraphics, yPos);
        }
        // While the animation counts, input is locked each frame and the choice labels are redrawn
        // directly on screen so the chosen one flashes. Layout 43 skips that redraw, and
        // executeCommand receives the current fadeTimer.
        if(subTimer > 0) {
            lockInput(2);
            if((codes[0] & 0xffff) != 43) {
                updateEffects();
                drawChoices(screenGraphics, codes[codes.length - 2], codes[codes.length - 1]);
            }
            executeCommand(fadeTimer);
        }
        // These actors are drawn last, with no panel test and the full-screen clip, so they appear
        // above everything else.
        if(doorLayer != null) {
            doorLayer.draw(screenGraphics, true);
            doorLayer.update();
        }
        if(leftSprite != null) {
            leftSprite.draw(screenGraphics, true);
            leftSprite.update();
        }
        if(rightSprite != null) {
            rightSprite.draw(screenGraphics, true);
            rightSprite.update();
        }
        if(ballSprite != null) {
            ballSprite.draw(screenGraphics, true);
            ballSprite.update();
        }
        if(buttonFour != null) {
            buttonFour.draw(screenGraphics, true);
            buttonFour.update();
        }
        if(bottomSprite != null) {
            bottomSprite.draw(screenGraphics, true);
            bottomSprite.update();
        }
        if(boxLayer != null) {
            boxLayer.draw(screenGraphics, true);
            boxLayer.update();
        }
        if(barrelLayer != null) {
            barrelLayer.draw(screenGraphics, true);
            barrelLayer.update();
        }
        if(crateLayer != null) {
            crateLayer.draw(screenGraphics, true);
            crateLayer.update();
        }
        if(extraTextJ != null) {
            extraTextJ.draw(screenGraphics, true);
            extraTextJ.update();
        }
        if(extraTextK != null) {
            extraTextK.draw(screenGraphics, true);
            extraTextK.update();
        }
    }

    private static void updateMenu() {
        // Runs once per frame on a selectable list. levelIndex is clamped to 0..levelCount-1 only
        // on the first frame, which is also the only frame that draws the backdrop into
        // backBuffer. Later changes set clearFlag so setupLevel runs again on the next frame.
        frameTick++;
        if(frameTick == 1) {
            if(levelIndex < 0) {
                levelIndex = 0;
            }
            if(levelIndex > levelCount - 1) {
                levelIndex = levelCount - 1;
            }
            if(isResourceMissing()) {
                return;
            }
            drawBackdrop(95, 91);
        }
        if(frameTick == 1 || clearFlag != 0) {
            setupLevel();
            clearFlag = 0;
        }
        paintFrame();
        // fadeTimer locks the animated branch in progress: 0x10000 keeps the outer else branch and
        // 32768 keeps the inner else branch on every frame of the animation, even after the key is
        // released. The 0x14020 keys are ignored while the current entry is disabled in
        // itemEnabled.
        if(fadeTimer != 0x10000 && ((heldKeys2 & 0x14020) == 0 || !itemEnabled[levelIndex])) {
            if(fadeTimer != 32768 && (heldKeys2 & 0x8000) == 0) {
                // Both moves are bounds-guarded, so the index stays within 0..levelCount-1. Each
                // move resets bossY from columnIndexes, forces a redraw and plays sound 26.
                if((heldKeys2 & 0x1010) != 0 && levelIndex > 0) {
                    // step back by one, wrapping over 14 entries
                    levelIndex += 13;
                    levelIndex %= 14;
                    bossY = columnIndexes[levelIndex];
                    clearFlag = 0xffffff;
                    playSound(26);
                } else
                if((heldKeys2 & 0x2040) != 0 && levelIndex < levelCount - 1) {
                    levelIndex++;
                    levelIndex %= 14;
                    bossY = columnIndexes[levelIndex];
                    clearFlag = 0xffffff;
                    playSound(26);
                } else
                if(levelIndex < levelCount - 1 || levelIndex == 13) {
                    if(fadeTimer == 1 || (heldKeys2 & 1) != 0) {
                        fadeTimer = -1;
                        subTimer = 0;
                        pushScreen();
                        frameTick = 0;
                        clearFlag = -1;
                        screenState = 41;
                    }
                }
            } else {
                // The first frame sets blinkState 2 and starts effect 5 at the lower position
                // (120, 257). The next seven calls raise subTimer to 7, and on the eighth call the
                // screen stack is popped until pendingCount is below 0 and beginTimedScreen starts
                // with the current screenState.
                if(subTimer == 0) {
                    blinkState = 2;
                    addEffect(120, 257, 5);
                }
                if(subTimer < 7) {
                    subTimer++;
                    fadeTimer = 32768;
                } else {
                    fadeTimer = -1;
                    subTimer = 0;
                    while(pendingCount >= 0) {
                        popScreen();
                    }
                    beginTimedScreen(getText(2, 236), 0L, screenState);
                    lockInput(2);
                    clearFlag = -1;
                    playSound(16);
                }
            }
        } else {
            if(subTimer == 0) {
                blinkState = 1;
                addEffect(120, 257, 4);
            }
            if(subTimer < 7) {
                subTimer++;
                fadeTimer = 0x10000;
            } else {
                // After the same seven-frame count, this switches to state 6, calls prepareGame
                // and loadRow(12, 1 + difficulty), sets nextScreen to 4 and clears bossAlive.
                screenState = 6;
                prepareGame();
                loadRow(12, 1 + difficulty);
                frameTick = 0;
                subTimer = 0;
                clearFlag = -1;
                lockInput(2);
                nextScreen = 4;
                bossAlive = false;
                playSound(16);
            }
        }
        // During the animation, input stays locked and both choice labels are redrawn on screen
        // each frame, so drawChoiceIcons can flash the chosen one.
        if(subTimer > 0) {
            lockInput(1);
            updateEffects();
            drawChoices(screenGraphics, 95, 91);
        }
    }

    private static void updateSelection() {
        // skip to the first enabled entry
        while(!itemEnabled[levelIndex]) {
            levelIndex++;
        }
        // bossY is refreshed every frame from the first enabled entry at or after levelIndex.
        bossY = columnIndexes[levelIndex];
        frameTick++;
        if(frameTick == 1) {
            if(levelIndex < 0) {
                levelIndex = 0;
            }
            if(levelIndex > levelCount - 1) {
                levelIndex = levelCount - 1;
            }
            drawBackdrop(95, 91);
        }
        if(frameTick == 1 || clearFlag != 0) {
            setupLevel();
            clearFlag = 0;
        }
        paintFrame();
        // Uses the same fadeTimer locking as updateMenu, but entering an entry is animated too.
        // fadeTimer 1 keeps it running and blinkState 3 with effect 6 marks the upper position
        // (120, 126). After seven counted frames, the screen is pushed and state 41 starts.
        if(fadeTimer != 0x10000 && (heldKeys2 & 0x14020) == 0) {
            if(fadeTimer != 32768 && (heldKeys2 & 0x8000) == 0) {
                if(levelIndex < levelCount - 1 && (fadeTimer == 1 || (heldKeys2 & 1) != 0)) {
                    if(subTimer == 0) {
                        blinkState = 3;
                        addEffect(120, 126, 6);
                    }
                    if(subTimer < 7) {
                        subTimer++;
                        fadeTimer = 1;
                    } else {
                        fadeTimer = -1;
                        subTimer = 0;
                        pushScreen();
                        frameTick = 0;
                        clearFlag = -1;
                        screenState = 41;
                    }
                }
            } else {
                if(subTimer == 0) {
                    blinkState = 2;
                    addEffect(120, 257, 5);
                }
                if(subTimer < 7) {
                    subTimer++;
                    fadeTimer = 32768;
                } else {
                    fadeTimer = -1;
                    subTimer = 0;
                    while(pendingCount >= 0) {
                        popScreen();
                    }
                    beginTimedScreen(getText(2, 236), 0L, screenState);
                    lockInput(2);
                    clearFlag = -1;
                }
            }
        } else {
            if(subTimer == 0) {
                blinkState = 1;
                addEffect(120, 257, 4);
            }
            if(subTimer < 7) {
                subTimer++;
                fadeTimer = 0x10000;
            } else {
                // Unlike updateMenu, this branch sets dropCount to -1, draws the footer into
                // backBuffer and calls restoreScreen instead of starting a game.
                fadeTimer = -1;
                subTimer = 0;
                pushScreen();
                dropCount = -1;
                drawFooter(backBuffer);
                restoreScreen();
                bossAlive = false;
            }
        }
        if(subTimer > 0) {
            lockInput(1);
            updateEffects();
            drawChoices(screenGraphics, 95, 91);
        }
    }

    private static void drawChoices(Graphics graphics, int firstId, int secondId) {
        // Both wrappers fix the label inset at 49, so the left label is centred at x 49 and the
        // right one at 240 - 49 = 191, with anchor 33 (BOTTOM|HCENTER) placing the bottom edge at
        // y 308.
        drawChoiceIcons(graphics, firstId, secondId, 49);
    }

    private static void drawChoicesAlt(Graphics graphics, int firstId, int secondId) {
        drawChoiceIconsAlt(graphics, firstId, secondId, 49);
    }

    // Text id 97 means no label on that side.
    private static void drawChoiceIcons(Graphics graphics, int firstId, int secondId, int xOffset) {
        // secondId is the left choice (x = xOffset), tied to blinkState 1 and icon frame 1;
        // firstId is the right choice (x = 240 - xOffset), tied to blinkState 2 and frame 2.
        int secondText = secondId;
        int firstText = firstId;
        int secondTextCopy = secondText;
        if(secondText != 97) {
            // With no animation running, the icon always draws. During an animation, the chosen
            // side's icon is left out, and its label uses style 3 on odd subTimer values and style
            // 0 on even ones, so it flashes.
            if(subTimer <= 0) {
                iconSprite.drawFrame(graphics, 1, 120, 257, 0, 0, 0);
            } else if(blinkState != 1) {
                iconSprite.drawFrame(graphics, 1, 120, 257, 0, 0, 0);
            }
            if(subTimer % 2 == 1 && blinkState == 1) {
                bannerSprite.style = 3;
            } else {
                bannerSprite.style = 0;
            }
            bannerSprite.drawString(graphics, getText(1, secondTextCopy), xOffset, 308, 33);
        }
        if(firstText != 97) {
            if(subTimer <= 0) {
                iconSprite.drawFrame(graphics, 2, 120, 257, 0, 0, 0);
            } else if(blinkState != 2) {
                iconSprite.drawFrame(graphics, 2, 120, 257, 0, 0, 0);
            }
            if(subTimer % 2 == 1 && blinkState == 2) {
                bannerSprite.style = 3;
            } else {
                bannerSprite.style = 0;
            }
            bannerSprite.drawString(graphics, getText(1, firstText), 240 - xOffset, 308, 33);
        }
    }

    private static void drawChoiceIconsAlt(Graphics graphics, int firstId, int secondId, int xOffset) {
        int secondText = secondId;
        int firstText = firstId;
        int secondTextCopy = secondText;
        // In this variant, during the animation only the chosen side's icon is drawn, as frame 101
        // or 102 instead of 1 or 2. The other side's icon is left out, and the flashing label uses
        // style 1.
        if(secondText != 97) {
            if(subTimer <= 0) {
                iconSprite.drawFrame(graphics, 1, 120, 257, 0, 0, 0);
            } else if(blinkState == 1) {
                iconSprite.drawFrame(graphics, 101, 120, 257, 0, 0, 0);
            }
            if(subTimer % 2 == 1 && blinkState == 1) {
                bannerSprite.style = 1;
            } else {
                bannerSprite.style = 0;
            }
            bannerSprite.drawString(graphics, getText(1, secondTextCopy), xOffset, 308, 33);
        }
        if(firstText != 97) {
            if(subTimer <= 0) {
                iconSprite.drawFrame(graphics, 2, 120, 257, 0, 0, 0);
            } else if(blinkState == 2) {
                iconSprite.drawFrame(graphics, 102, 120, 257, 0, 0, 0);
            }
            if(subTimer % 2 == 1 && blinkState == 2) {
                bannerSprite.style = 1;
            } else {
                bannerSprite.style = 0;
            }
            bannerSprite.drawString(graphics, getText(1, firstText), 240 - xOffset, 308, 33);
        }
    }

    private static void drawBackdrop(int firstId, int secondId) {
        // Clears backBuffer to black and picks two icon frames from screenState. A state not
        // listed leaves both at 0, so only the drawChoices output is added.
        backBuffer.setClip(0, 0, 240, 320);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 240, 320);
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
                iconSprite.drawFrame(backBuffer, iconB, 120, 257, 0, 0, 0);
            }
            if(iconA > 0) {
                iconSprite.drawFrame(backBuffer, iconA, 120, 126, 0, 0, 0);
            }
            break;

        case 19:
        case 41:
        case 43:
        case 44:
        case 49:
        case 50:
            if(iconA > 0) {
                iconSprite.drawFrame(backBuffer, iconA, 120, 126, 0, 0, 0);
            }
            if(iconB > 0) {
                iconSprite.drawFrame(backBuffer, iconB, 120, 257, 0, 0, 0);
            }
            break;
        }
        drawChoices(backBuffer, firstId, secondId);
    }

    static {
        // renderDialogue reads these tables at panelIndex, which wraps at 3, so only the first
        // three entries of fadeLevels and panelDelays are ever reached.
        menuTextIds = (new int[] {
            -344, 0, -695
        });
        fadeLevels = (new int[] {
            -12, -12, -12, 0, 0, 0, 0
        });
        panelIndex = 0;
        panelDelays = (new int[] {
            57, 72, 109, 0, 0, 0
        });
        baseSpeed = 1298;
    }
}
