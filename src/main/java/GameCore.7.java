/*
 * Holds the game's shared state in static fields and runs several screens on a 240x320 canvas: a
 * title frame, a slot menu, a paged text viewer, a scrolling text roll and a small effect queue.
 * It also handles sprite loading and release. Screen methods read key bits from heldKeys and
 * heldKeys2 and draw either straight to screenGraphics or into backBuffer, whose content reaches
 * the screen by drawing backgroundImage. Sprites must be loaded into the sprites array by
 * loadAllSprites before paintSprites can render them. releaseResources drops the scene's actors
 * and object arrays before collecting garbage. Several int fields are reused by the text screens
 * as counters and positions, so initScrollText must run before updateScrollText.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static int screenState = 0;
    public static int gameMode = 0;
    public static int frameTick = 0;
    public static int subTimer = 0;

    public static int fadeTimer = 0;

    public static Animation bgSprite2;
    public static Animation fontSprite;
    public static Animation bannerSprite;

    public static Animation bannerSprite2;

    public static Animation backLayer;

    public static Animation[] sprites;
    /**
     * One flag per sprites slot, set by loadAllSprites only for slots it actually built in that
     * pass; paintSprites renders ordinary slots only when the flag is set.
     */
    public static boolean[] spriteLoaded;
    public static Animation menuSprite;
    public static Animation iconSprite;
    public static Animation buttonSprite;
    public static int[] menuTextIds = { -344, 0, -695 };
    public static Animation[] bgSpriteList;

    public static Actor bgSprite;
    public static Actor centerSprite;
    public static Actor effectC;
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
    public static Actor cursorA;
    public static Actor cursorB;
    public static Actor curFrame;
    public static Actor bossSprite;
    public static Actor enemyActor;
    public static Actor bodyText;
    public static Actor footerText;
    public static Actor downMarker;
    public static Actor boxLayer;
    public static Actor barrelLayer;

    public static Actor camera;
    public static Actor player;
    public static Actor effectN;

    /**
     * Ring of five effect actors filled by addEffect and drawn by updateEffects; a slot goes back
     * to null once its actor reports arrival.
     */
    public static Actor[] effectQueue;
    /**
     * Next ring slot to write; it wraps to 0 on reaching 5, so a sixth effect replaces the oldest
     * one.
     */
    public static int effectQueueIndex;

    public static int clearFlag;
    public static Graphics screenGraphics;
    public static int currentSlot;
    /**
     * Per-slot bit flags read by initMenu; entries 1 to length-3 are menu rows, and bit 0x20000
     * hides a row unless it is currentSlot.
     */
    public static int[] codes;
    public static int holdCount;
    public static int activeSlot;
    public static int cursorRow;
    public static int pendingRow;
    public static int menuCursor;
    public static int dragX;
    public static int dragY;

    public static int cameraX;
    public static int bonusPoints;
    public static int cameraZoom;
    public static int maxCombo;
    public static int lastLine;
    public static int playerSpeed;
    public static int coinCount;

    public static int animTick;

    /**
     * Read by isLevelUnlocked, where a value of exactly 1 at index 7 or 13 opens level 2 or level
     * 3.
     */
    public static byte[] unlockFlags;

    /**
     * Per-sprite flags; loadAllSprites loads slot i only when bit 0x4000 of spriteFlags[i] is set
     * and clears the slot otherwise.
     */
    public static int[] spriteFlags;

    public static int cameraY;

    /**
     * Built by initScrollText: the pixel y of each of the 98 scroll lines that holds text, or -1
     * for spacer lines, so the values that are not -1 rise in order.
     */
    public static int[] cameraTargets;

    public static Actor optionSprite;
    public static Actor progressSprite;
    public static Actor dialogA;
    public static Actor dialogB;
    public static Actor dialogC;
    public static Actor dialogD;

    public static Actor ammoSlotA;
    public static Actor ammoSlotB;

    public static Actor ammoSlotD;

    public static Image backgroundImage;
    public static Graphics backBuffer;
    /**
     * heldKeys sets the scroll speed in updateScrollText, while heldKeys2 is tested for the
     * actions of the menus and viewers.
     */
    public static int heldKeys;
    public static int heldKeys2;

    public static Actor[] actorsFirstLayer;
    public static Actor[] actors2;

    public static Actor[] sprites2;
    public static Actor[] actorList;
    public static Actor[] objectBank8;
    public static Actor[] objectBank7;
    public static Actor[] objectBank16b;
    public static Actor[] objectBank7b;
    public static Actor[] objectBank7c;
    public static Actor[] objectBank6;
    public static Actor[] objectBank5;
    public static Actor[] slotBank12;
    public static Actor[] objectBank5b;
    public static Actor[] objectBank5c;
    public static Actor[] objectBank5d;
    public static Actor[] objectBank5e;
    public static Actor[] objectBank64;
    public static Actor[] objectBank75;
    public static Actor[] objectBank5f;
    public static Actor[] objectBank8b;
    public static Actor[] objectBank4;
    public static Actor[] objectBank4b;
    public static Actor[] objectBank4c;
    public static Actor[] objectBank3;
    public static Actor[] objectBank32;
    public static Actor[] objectBank3b;
    public static Actor[] objectBank3c;
    public static Actor[] objectBank32b;
    public static Actor[] objectBank200;
    public static Actor[] objectBank3e;
    public static Actor[] levelTimeTable;
    public static Actor[] objectBank160;
    public static Actor[] objectBank100;
    public static Actor[] objectBank40;
    public static Actor[] objectBank1;
    public static Actor[] slotBank37;
    public static Actor[] objectBank3g;
    public static Actor[] objectBank3h;
    public static Actor[] objectBank32c;
    public static Actor[] effectActors;
    public static Actor[] objectBank8c;
    public static Actor[] objectBank16c;
    public static Actor[] objectBank8d;
    public static Actor[] objectBank8e;
    public static Actor[] objectBank8f;
    public static Actor[] items;
    public static Actor[] objectBank8h;
    public static Actor[] objectBank32e;
    public static Actor[] objectBank4d;
    public static Actor[] objectBank8i;
    public static Actor[] objectBank2;
    public static Actor[] objectBank8j;
    public static Actor[] objectBank64b;
    public static Actor[] objectBank16d;
    public static Actor[] objectBank32f;
    public static Actor[] objectBank40b;
    public static Actor[] objectBank8k;
    public static Actor[] objectBank16g;
    public static Actor[] objectBank16h;
    public static Actor[] objectBank16i;
    public static Actor[] objectBank4e;
    public static Actor[] activeActors;
    public static Actor[] objectBank16j;
    public static Actor[] objectBank64d;
    public static Actor[] objectBank16k;
    public static Actor[] levelTimerSprites;
    public static Actor[] objectBank32g;
    public static Actor[] objectBank16l;
    public static Actor[] objectBank16m;
    public static Actor[] objectBank16n;
    public static Actor[] objectBank16o;
    public static Actor[] objectBank16p;
    public static Actor[] objectBank160b;
    public static Actor[] objectBank8l;
    public static Actor[] objectBank16q;
    public static Actor[] objectBank20b;
    public static Actor[] objectBank20c;
    public static Actor[] objectBank10;
    public static Actor[] objectBank10b;
    public static Actor[] objectBank16r;
    public static Actor[] objectBank16s;
    public static Actor[] objectBank32h;
    /**
     * Clears the back buffer to black, then draws frames 75 and 74 of iconSprite at x 120, at y
     * 257 and y 126.
     */
    private static void drawTitleFrame() {
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 240, 320);

        iconSprite.fillRectColor(backBuffer, 75, 120, 257, 0, 0, 0);
        iconSprite.fillRectColor(backBuffer, 74, 120, 126, 0, 0, 0);
    }
    /**
     * Prepares the slot menu in backBuffer: creates decoration actors placed far off screen at x
     * 10000 or x -256000, then draws one row per visible slot.
     */
    private static void initMenu() {
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 240, 320);

        leftSprite = new Actor(10000, 0, sprites[35]);
        leftSprite.setAnimation(2);
        rightSprite = new Actor(10000, 0, sprites[9]);
        rightSprite.setAnimation(9);
        ballSprite = new Actor(10000, 0, buttonSprite);
        ballSprite.setAnimation(0);
        buttonFour = new Actor(10000, 0, sprites[4]);
        buttonFour.setAnimation(66);
        bottomSprite = new Actor(10000, 0, sprites[9]);
        bottomSprite.setAnimation(4);

        boxLayer = new Actor(-256000, 126, iconSprite);
        boxLayer.setAnimation(2);
        barrelLayer = new Actor(-256000, 126, iconSprite);
        barrelLayer.setAnimation(3);
        iconSprite.fillRectColor(backBuffer, 87, 120, 126, 0, 0, 0);

        // Rows start at 1 and step 40 pixels down from y 85. A row advances only when a line is
        // drawn, so hidden slots leave no gap: with codes of length 6, slots 1 to 3 are checked,
        // and if slot 2 is hidden and not current, the rows land at y 85 and y 125.
        int row = 1;
        for (int i = 1; i <= codes.length - 3; i++) {
            // Set before the row is drawn, so after the loop it holds the row value from the start
            // of the last iteration, not the count of rows drawn.
            activeSlot = row;
            // The current slot is always listed with frame 88, even when its hidden bit is set;
            // other visible slots use frame 89.
            if (i == currentSlot) {
                iconSprite.fillRectColor(backBuffer, 88, 120, 45 + row * 40, 0, 0, 0);
                row++;
            } else {
                if ((codes[i] & 0x20000) == 0) {
                    iconSprite.fillRectColor(backBuffer, 89, 120, 45 + row * 40, 0, 0, 0);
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
        // Wrapping before the write keeps the index in 0..4; effectQueue must have at least five
        // elements.
        if (effectQueueIndex >= 5) effectQueueIndex = 0;
        effectQueue[effectQueueIndex] = new Actor(x, y, iconSprite);
        effectQueue[effectQueueIndex].setAnimation(type);
        effectQueueIndex++;
    }
    /**
     * Walks the ring from slot 4 down to 0 and draws each live effect before testing hasArrived,
     * so an effect is drawn once more on the call that removes it.
     */
    private static void updateEffects() {
        for (int i = 4; i >= 0; i--) {
            if (effectQueue[i] != null) {
                effectQueue[i].drawAt(screenGraphics, true);
                // After the slot is cleared, the null re-check skips tick, so an arrived actor is
                // dropped without advancing.
                if (effectQueue[i].hasArrived()) effectQueue[i] = null;
                if (effectQueue[i] != null) effectQueue[i].tick();
            }
        }
    }
    /**
     * Starts a timed screen with text 226 of group 2 and the fixed arguments -3L and 47.
     */
    private static void showMessage() {
        beginTimedScreen(getText(2, 226), -3L, 47);
    }
    /**
     * Maps the key bits in heldKeys2 to an action code. When Links.isLevelUnlocked accepts that
     * code, it leaves the screen and calls handleMissingSave; Links.drawLinks runs on every call.
     */
    private static void handleInput2() {
        int action = 0;

        // This first chain only gives 21 or 32, and any bit matched by the second chain overrides
        // it: 0x400 alone yields 21, but 0x400 together with 0x1 yields 1.
        if ((heldKeys2 & 0x400) != 0) action = 21;
        else if ((heldKeys2 & 0x800) != 0) action = 32;

        // Within this chain the earlier tests win, so a mask that overlaps later single bits takes
        // precedence over them; with no bit set the action stays 0.
        if ((heldKeys2 & 0x1000) != 0) action = 23;
        else if ((heldKeys2 & 0x2000) != 0) action = 24;
        else if ((heldKeys2 & 0x8000) != 0) action = 26;
        else if ((heldKeys2 & 0x14020) != 0) action = 25;
        else if ((heldKeys2 & 0x80000) != 0) action = 11;
        else if ((heldKeys2 & 0x1) != 0) action = 1;
        else if ((heldKeys2 & 0x2) != 0) action = 2;
        else if ((heldKeys2 & 0x4) != 0) action = 3;
        else if ((heldKeys2 & 0x8) != 0) action = 4;
        else if ((heldKeys2 & 0x10) != 0) action = 5;
        else if ((heldKeys2 & 0x20) != 0) action = 6;
        else if ((heldKeys2 & 0x40) != 0) action = 7;
        else if ((heldKeys2 & 0x80) != 0) action = 8;
        else if ((heldKeys2 & 0x100) != 0) action = 9;
        else if ((heldKeys2 & 0x200) != 0) action = 10;

        boolean unlocked;
        if (unlocked = Links.isLevelUnlocked(action)) {
            popScreen();
            handleMissingSave();
        }
        Links.drawLinks(screenGraphics);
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
            if ((spriteFlags[i] & 0x4000) != 0) {
                // Runs the collector for every flagged slot, whether or not the slot is then
                // rebuilt.
                System.gc();
                // A slot that already holds a sprite is kept, except slots 51 and up, which are
                // rebuilt on every call. spriteLoaded stays false for kept slots, so paintSprites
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
                    sprites[i].loadFrames(readChunk(chunk, true), 0);
                    unloadChunk(chunk);
                }
            } else {
                sprites[i] = null;
            }
        }
        // /s6 is still open here, so chunks 11, 17 and 23 come from it. Sprites 51 and 53 must
        // have their 0x4000 flags set, or these calls throw NullPointerException.
        sprites[51].setFrameData(0, readChunk(11, false));
        unloadChunk(11);
        sprites[51].setFrameData(1, readChunk(17, false));
        unloadChunk(17);
        sprites[53].setFrameData(0, readChunk(23, false));
        unloadChunk(23);
        // Only now is the last archive closed, followed by one more collection.
        closeChunks();
        System.gc();
    }
    /**
     * Renders slots from up to to-1, with special handling for slots 4, 51 and 53; every other
     * slot needs both a sprite and a set spriteLoaded flag.
     */
    private static void paintSprites(int from, int to) {
        for (int i = from; i < to; i++) {
            // Slot 4 is matched here but does nothing, so this method never renders it.
            if ((i == 51 || i == 4) && sprites[i] != null) {
                if (i != 4) {
                    // Slot 51 resets both slot 0 and slot 1, matching the two frame data sets that
                    // loadAllSprites attached to it.
                    sprites[i].setSlot(0, 0, -1, -1);
                    sprites[i].setSlot(1, 0, -1, -1);
                    sprites[i].render();
                }
            } else if (i == 53 && sprites[i] != null) {
                // Slot 53 instead fills its slot 0 through remapSpriteColors with remap table 0.
                remapSpriteColors(53, 0, 0);
                sprites[i].render();
            } else if (i < sprites.length && sprites[i] != null && spriteLoaded[i]) {
                sprites[i].setSlot(0, 0, -1, -1);
                sprites[i].render();
            }
        }
    }
    /**
     * Levels 0 and 1 are always open, level 2 needs unlockFlags[7] equal to 1, level 3 needs
     * unlockFlags[13] equal to 1, and any other id is closed.
     */
    private static boolean isLevelUnlocked(int levelId) {
        if (levelId == 0) return true;
        if (levelId == 1) return true;
        if (levelId == 2 && unlockFlags[7] == 1) return true;
        if (levelId == 3 && unlockFlags[13] == 1) return true;
        return false;
    }
    /**
     * Finds the tiles that sprite spriteIndex uses and passes each to setSlot for slot target. A
     * mapIndex of 0 or more first routes each tile through remap[mapIndex]; a negative mapIndex
     * uses the tile as is.
     */
    private static void remapSpriteColors(int spriteIndex, int mapIndex, int target) {
        int[] usedEntries = new int[sprites[spriteIndex].counts.length];
        int[] usedSprites = new int[sprites[spriteIndex].tileCount];

        // First pass: each range from starts[k] to starts[k]+lengths[k] lists 5-byte records in
        // data, and each record names one entry of counts.
        for (int k = 0; k < sprites[spriteIndex].starts.length; k++) {
            int start, end = (start = sprites[spriteIndex].starts[k]) + sprites[spriteIndex].lengths[k];
            for (int t = start; t < end; t++) {
                int tileId;
                // The entry index joins the record's first byte with the top two bits of its fifth
                // byte as bits 8 and 9, giving 0 to 1023: a first byte of 0x12 with a fifth byte
                // of 0x80 gives 0x200 + 0x12 = 530.
                usedEntries[(tileId = sprites[spriteIndex].data[t * 5] & 0xFF) | ((sprites[spriteIndex].data[t * 5 + 4] & 0xC0) << 2)] = 1;
            }
        }
        // Second pass: each used entry k owns counts[k] 4-byte items in frames, starting at item
        // offsets[k]; the first byte of each item is a tile id.
        for (int k = 0; k < usedEntries.length; k++) {
            if (usedEntries[k] == 1) {
                int count = sprites[spriteIndex].counts[k] & 0xFF;
                for (int m = 0; m < count; m++) {
                    // The shift binds after the addition, so this is (offsets[k] + m) * 4:
                    // offsets[k] of 10 and m of 2 give byte 48.
                    int idx = sprites[spriteIndex].offsets[k] + m << 2;
                    int tile = sprites[spriteIndex].frames[idx] & 0xFF;
                    // The remapped id must be below tileCount, the length of usedSprites.
                    if (mapIndex >= 0) usedSprites[sprites[spriteIndex].remap[mapIndex][tile]] = 1;
                    else usedSprites[tile] = 1;
                }
            }
        }

        // Only tiles marked in the second pass reach setSlot; all other tiles are left untouched.
        for (int k = 0; k < usedSprites.length; k++) {
            if (usedSprites[k] == 1) sprites[spriteIndex].setSlot(target, k, k, -1);
        }
    }
    /**
     * Paged text viewer: bonusPoints is the current page, from 0 to cameraX, and cameraX + 1 is
     * the page count. A page is drawn in full whenever frameTick equals 1.
     */
    private static void updateCredits() {
        // frameTick counts calls and reaches 1 on the first call when it starts at 0; a page
        // change forces it back to 1 to trigger a redraw.
        frameTick++;

        // Bit 0x8000 leaves the viewer before anything is drawn, sets clearFlag to -1 and drops
        // boxLayer and barrelLayer.
        if ((heldKeys2 & 0x8000) != 0) {
            popScreen();
            clearFlag = -1;
            boxLayer = null;
            barrelLayer = null;
            return;
        }

        // Next page, with wrap: with cameraX 4 there are five pages, and page 4 goes to 0.
        if ((heldKeys2 & 0x2040) != 0) {
            bonusPoints++;
            bonusPoints %= cameraX + 1;
            frameTick = 1;
        } else if ((heldKeys2 & 0x1010) != 0) {
            // Adding cameraX modulo cameraX + 1 steps back one page: with cameraX 4, page 0
            // becomes 4 and page 2 becomes 1.
            bonusPoints += cameraX;
            bonusPoints %= cameraX + 1;
            frameTick = 1;
        }

        // Without a player the page is drawn once into backBuffer; with a player the same drawing
        // is repeated on screenGraphics every frame below.
        if (frameTick == 1) {
            if (player == null) {
                backBuffer.setClip(0, 0, 240, 320);
                backBuffer.setColor(0xFF000000);
                backBuffer.fillRect(0, 0, 240, 320);
                drawGradient(backBuffer, 60);
                drawGradient(backBuffer, 289);
                fontSprite.textStyle = 6;
                fontSprite.drawText(backBuffer, getText(1, 8), 120, 45, 17);
                Animation.alignX = -1;
                Animation.alignY = -1;
                fontSprite.textStyle = 1;
                // The page text is entry 240 + bonusPoints of group 2, so pages map to consecutive
                // text ids.
                fontSprite.drawText(backBuffer, getText(2, 240 + bonusPoints), 120, 160, 230, 3);
                backBuffer.setColor(0xFF000000);
                backBuffer.fillRect(100, 310, 41, 10);
                fontSprite.textStyle = 1;
                // Shows the page one-based, so page 0 with cameraX 4 reads "1 / 5"; the fillRect
                // above first clears the previous number.
                fontSprite.drawText(backBuffer, "" + (bonusPoints + 1) + " / " + (cameraX + 1), 42, 308, 33);
                drawChoices(backBuffer, 90, 97);
            }
            // Rebuilt with animation 23 on every redraw, which restarts its animation.
            boxLayer = new Actor(120, 126, iconSprite);
            boxLayer.setAnimation(23);
        }

        if (player != null) {
            screenGraphics.setColor(0xFF000000);
            screenGraphics.fillRect(0, 0, 240, 320);
            drawGradient(screenGraphics, 60);
            drawGradient(screenGraphics, 289);
            fontSprite.textStyle = 6;
            fontSprite.drawText(screenGraphics, getText(1, 8), 120, 45, 17);
            Animation.alignX = -1;
            Animation.alignY = -1;
            fontSprite.textStyle = 1;
            fontSprite.drawText(screenGraphics, getText(2, 240 + bonusPoints), 120, 160, 230, 3);
            screenGraphics.setColor(0xFF000000);
            screenGraphics.fillRect(100, 310, 41, 10);
            fontSprite.textStyle = 1;
            fontSprite.drawText(screenGraphics, "" + (bonusPoints + 1) + " / " + (cameraX + 1), 42, 308, 33);
            drawChoices(screenGraphics, 90, 97);
        } else {
            // Without a player, each frame only draws backgroundImage at the origin.
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        }

        // The box and barrel actors are drawn and advanced only when there is more than one page.
        if (cameraX + 1 > 1) {
            if (boxLayer != null) {
                boxLayer.drawAt(screenGraphics, true);
                boxLayer.tick();
            }
            if (barrelLayer != null) {
                barrelLayer.drawAt(screenGraphics, true);
                barrelLayer.tick();
            }
        }
    }
    /**
     * Lays out the 98 lines of the scrolling text (group 2, ids 246 to 343) and resets the scroll
     * state.
     */
    private static void initScrollText() {
        cameraTargets = new int[98];
        int height = 0;

        for (int i = 0; i < 98; i++) {
            cameraTargets[i] = -1;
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
                cameraTargets[i] = height;
                height += 12;
            }
        }

        // Addition binds before the mask, so the total plus 100 is rounded down to a multiple of
        // 16: a height of 1000 gives 1088. The scroll wraps after this many pixels.
        cameraZoom = height + 100 & ~0xF;
        // Here maxCombo is the scroll position in pixels, lastLine the last row rendered,
        // playerSpeed the band index from 0 to 23, and coinCount the speed in 1/256 pixel,
        // starting at 2 pixels per frame.
        maxCombo = 0;
        lastLine = -1;
        playerSpeed = 0;
        coinCount = 512;
        frameTick = 0;
        // A nonzero clearFlag makes the first updateScrollText call redraw the frame around the
        // text window.
        clearFlag = -1;
        screenState = 10;
        // The back buffer serves as a 288-pixel band of 24 rows of 12 pixels each; it is cleared
        // in full here.
        backBuffer.setClip(0, 0, 264, 352);
        backBuffer.setColor(0xFF000000);
        backBuffer.fillRect(0, 0, 264, 352);
    }
    /**
     * Scrolls the laid-out text through the screen window from y 61 to y 289. Each new text row is
     * rendered into the next 12-pixel band of backBuffer, and the band is copied to the screen
     * from backgroundImage in up to two pieces.
     */
    private static void updateScrollText() {
        frameTick++;
        int visibleHeight;

        // Leaving frees the layout and clears the back buffer, so initScrollText must run again
        // before the next use.
        if ((heldKeys2 & 0x8000) != 0) {
            cameraTargets = null;
            popScreen();
            backBuffer.setClip(0, 0, 240, 320);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 240, 320);
            return;
        }

        if (clearFlag != 0) {
            clearFlag = 0;
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0xFF000000);
            screenGraphics.fillRect(0, 0, 240, 320);
            drawGradient(screenGraphics, 60);
            drawGradient(screenGraphics, 289);
            drawChoices(screenGraphics, 90, 97);
        }

        int targetSpeed;
        // The speed moves a quarter of the way toward its target each frame: going from 512 toward
        // 2048 it becomes (1536 + 2048) / 4 = 896. With no key pressed the target is the current
        // speed, so the speed holds steady.
        if ((heldKeys & 0x900) != 0) targetSpeed = 2048;
        else if ((heldKeys & 0x404) != 0) targetSpeed = 0;
        else targetSpeed = coinCount;

        coinCount = (3 * coinCount + targetSpeed) / 4;
        // Only whole pixels advance the position: coinCount >> 8 drops the fraction, so a speed
        // below 256 does not move the text.
        maxCombo += coinCount >> 8;

        // Past the end the scroll restarts at 0, and lastLine of -1 forces row 0 to be rendered.
        if (maxCombo >= cameraZoom) { lastLine = -1; maxCombo = 0; }

        // Example: position 150 is row 12, with 6 pixels of it already scrolled off.
        int line = maxCombo / 12;
        int offset = maxCombo % 12;

        // A row is rendered only when the position enters a new 12-pixel row.
        if (line != lastLine) {
            lastLine = line;
            playerSpeed++;
            int clipY;
            // The band index cycles from 0 to 23, and the new row goes into the band before it;
            // for index 0 that wraps to y 276.
            if (playerSpeed == 24) playerSpeed = 0;
            if ((clipY = (playerSpeed - 1) * 12) < 0) clipY += 288;
            backBuffer.setClip(0, clipY, 240, 12);
            backBuffer.setColor(0xFF000000);
            backBuffer.fillRect(0, clipY, 240, 12);
            int lineTop = line * 12;
            int count = 0;
            // Draws every positioned line that overlaps the row from lineTop to lineTop + 12,
            // shifted by its distance from lineTop; since positions rise, the loop stops at the
            // first line below that row.
            for (int t = 0; t < 98; t++) {
                int entryY;
                if ((entryY = cameraTargets[t]) >= 0 && entryY + 12 >= lineTop) {
                    if (entryY > lineTop + 12) break;
                    String text = getText(2, 246 + t);
                    if (t == 1) text = text + " " + version;
                    fontSprite.textStyle = 1;
                    fontSprite.drawText(backBuffer, text, 120, clipY + entryY - lineTop, 17);
                }
            }
        }

        // The window starts showing the band at scrollY + offset. The first piece runs from there
        // to the band end at 288, capped at the 228-pixel window: band index 20 with offset 5
        // gives scrollY 240 and 43 pixels, drawn at y 61 to 104.
        int scrollY = playerSpeed * 12;
        int rest;
        if ((visibleHeight = (rest = 288 - scrollY) - offset) > 0) {
            if (visibleHeight > 228) visibleHeight = 228;
            screenGraphics.setClip(0, 61, 240, visibleHeight);
            screenGraphics.drawImage(backgroundImage, 0, 61 - offset - scrollY, 20);
        }
        // The rest of the window wraps to the top of the band: in the same example, band pixels
        // from 0 onward fill y 104 to 289.
        if (visibleHeight < 228) {
            screenGraphics.setClip(0, 61 + visibleHeight, 240, 228 - visibleHeight);
            screenGraphics.drawImage(backgroundImage, 0, 61 + visibleHeight, 20);
        }
        // Resets the clip so the heading can be drawn above the window.
        screenGraphics.setClip(0, 0, 240, 320);
        fontSprite.textStyle = 6;
        fontSprite.drawText(screenGraphics, getText(1, 10), 120, 45, 17);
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
        ammoSlotD = null;
        progressSprite = null;
        optionSprite = null;
        dialogA = null;
        dialogB = null;
        cloudLayer = null;
        bannerSprite3 = null;
        actorCache = null;
        actorPool = null;
        bgSprite = null;
        centerSprite = null;
        effectC = null;
        bridgeLayer = null;
        coinSprite = null;
        bottomLabel = null;
        effectK = null;
        doorSprite = null;
        barrierLayer = null;
        arrowSprite = null;
        if (bgSpriteList != null) {
            for (int i = 0; i < bgSpriteList.length; i++) bgSpriteList[i] = null;
        }
        bgSpriteList = null;
        cursorA = null;
        cursorB = null;
        curFrame = null;
        bossSprite = null;
        enemyActor = null;
        bodyText = null;
        footerText = null;
        downMarker = null;
        buttonSprite = null;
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
        actors2 = null;
        sprites2 = null;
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
        actorList = null;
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
        objectBank16c = null;
        objectBank8c = null;
        objectBank8d = null;
        objectBank8e = null;
        objectBank8f = null;
        items = null;
        objectBank8h = null;
        objectBank32e = null;
        objectBank4d = null;
        objectBank8i = null;
        objectBank2 = null;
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
        objectBank10 = null;
        objectBank10b = null;
        objectBank16r = null;
        objectBank16s = null;
        objectBank32h = null;
        ammoSlotA = null;
        ammoSlotB = null;
        ammoSlotD = null;
        progressSprite = null;
        optionSprite = null;
        dialogA = null;
        dialogB = null;
        dialogC = null;
        dialogD = null;
        slotBank12 = null;
        Actor.baseB = null;
        Actor.backTarget = null;
        backLayer = null;
        bannerSprite2 = null;
        effectN = null;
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
}
