/*
 * Holds the game's shared state in static fields and runs several per-frame jobs on it. It updates
 * the actor lists and packs them after removals, and moves the camera after the player or a focus
 * target. It redraws only the newly exposed tiles of a wrapped 264x330 buffer through
 * bufferGraphics, then copies backgroundImage to the screen in four pieces keyed to the camera
 * sprite's position. It also maps key codes to action bits, serves strings from byte tables, and
 * runs a paged menu. Since every method reads and writes the same fields, call order matters:
 * updateCamera sets the camera sprite that drawBackground scrolls by. Likewise, initMenu must set
 * the selection and buffer before updatePagedMenu reads input and calls drawMenu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas implements Runnable {
    public static int cameraOffsetY;
    public static int screen;
    public static int cursorIndex;
    public static int lastCursorIndex;
    public static int menuFrame = 0;
    public static Sprite textRenderer;
    public static Sprite fontSmall;
    public static Sprite backSprite;
    public static Sprite backgroundSheet;
    public static Sprite buttonRenderer;
    public static int menuIndex = 0;
    public static Sprite2 menuSprite;
    public static Sprite2 cursorSprite;
    public static Sprite2 bottomOverlay;
    public static Sprite2 dialogC;
    public static Sprite2 dialogD;
    public static Sprite2 bottomSprite;
    public static Sprite2 footerSprite;
    public static Sprite2 headerSprite;
    public static Sprite2 itemButton8;
    public static Sprite2 arrowLeft;
    public static Sprite2 arrowRight;
    public static Sprite2 colorBlue;
    public static Sprite2 colorYellow;
    public static Sprite2 camera;
    public static Sprite2 player;
    public static Sprite2 focusTarget;
    /**
     * Action bits that must arrive in this order on the type-2 menu (keys *, 1, 3, 7, 9); codeIndex
     * is how far the sequence has got, and it goes back to 0 on a wrong key or on completion.
     */
    private static int[] codeSequence = {262144, 2, 8, 128, 512};
    private static int codeIndex;
    public static boolean cheatArmed;
    public static boolean[] collisionFlags;
    public static int redrawFlag;
    public static int[][] menuRows;
    public static int[] chunkOffsets;
    public static int drawnCount;
    public static Graphics screenGraphics;
    public static int currentLevel;
    public static byte checksum;
    public static int delayTicks;
    public static int eventTimer;
    /**
     * Read by updateEffects as exactly 20 slots; empty slots are null.
     */
    public static Sprite2[] effectBuffer;
    /**
     * Live actors fill indices 0..actorCount-1 with no null gaps, which updateActors keeps true by
     * compacting after removals.
     */
    public static Sprite2[] activeSprites;
    public static int actorCount;
    /**
     * Packed the same way as activeSprites, with enemyCount as its fill level.
     */
    public static Sprite2[] bulletSlots;
    public static int enemyCount;
    public static int npcPanelCount;
    public static int coinSpriteCount;
    public static int crateSpriteCount;
    public static int coinPanelCount;
    public static int doorPanelCount;
    public static int keySlotCount;
    public static boolean actorsDirty;
    public static byte[] tileData;
    public static int mapWidth;
    public static int mapHeight;
    public static int foregroundIndex;
    public static int altMapWidth;
    public static int altMapHeight;
    public static int altMapArea;
    /**
     * Maps a byte from foregroundTiles, masked to 0..255, to an index into tileData; a negative
     * entry reads as tile 0 in getTileAt.
     */
    public static short[] foregroundTileMap;
    public static byte[] foregroundTiles;
    public static byte[] altTileData;
    public static boolean cinematicMode;
    public static boolean cinematicSkip;
    public static int cursorX;
    public static int cursorY;
    public static int lockedRight;
    public static int lockedLeft;
    public static int freezeActive;
    public static boolean bossActive;
    public static int boundsX;
    public static int boundsY;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    /**
     * Tile and pixel origin the tile buffer was last drawn for; both tile values at -1 force a
     * full redraw on the next scrollTilesTo.
     */
    public static int lastTileY;
    public static int lastTileX;
    public static int lastPixelY;
    public static int lastPixelX;
    /**
     * Screen rectangle that drawClippedImage intersects every background piece with: the view
     * that updateViewClip sets each frame.
     */
    private static int viewClipX;
    private static int viewClipY;
    private static int viewClipW;
    private static int viewClipH;
    /**
     * Camera destination: the negated world position of the view's left and top edges, in units
     * where >>8 gives pixels; the camera is eased toward it.
     */
    public static int targetX;
    public static int targetY;
    public static int inputPosX;
    public static int inputPosY;
    public static int comboCount;
    /**
     * Bit masks built from keyToAction values; heldKeys decides in keyReleased whether a release
     * clears keyDownMask or is queued in keyReleasedMask.
     */
    public static int heldKeys;
    public static int inputMask;
    public static int keyDownMask;
    public static int keyReleasedMask;
    public static int inputLockFrames;
    /**
     * Indexed by table 0..4; stringOffsets[t][k] holds the end of string k plus one separator
     * byte, as filled by loadStrings.
     */
    public static byte[][] stringData;
    public static short[][] stringOffsets;
    public static int menuSelection;
    public static int itemCount;
    public static int menuType;
    
    /**
     * Updates actors in two passes, type 7 first and then all the others, so the rest see the
     * type-7 actors already moved this frame. Flag 0x80000 marks an actor as removed and skips it.
     * Flag 0x40000000 updates an actor even when isInView(1) fails. Any exception is printed and
     * the frame goes on.
     */
    private static void updateActors() {
        try {
            // Cleared before the passes, so only removals raised during this frame trigger the
            // compaction below.
            actorsDirty = false;
            // drawnCount stands still while slow motion is on.
            if (!Sprite2.slowMotion) {
                drawnCount++;
            }
            if (cinematicMode) {
                stepScene();
            }
            int idx = 0;
            Sprite2 s;
            for (idx = 0; idx < actorCount; ++idx) {
                if ((s = activeSprites[idx]).type == 7 && (s.flags & 0x80000) == 0x0) {
                    if ((s.flags & 0x40000000) != 0x0 || s.isInView(1)) {
                        s.update();
                    }
                }
            }
            for (idx = 0; idx < actorCount; ++idx) {
                if ((s = activeSprites[idx]).type != 7 && (s.flags & 0x80000) == 0x0) {
                    // while time is slowed only some actors keep updating every frame
                    if (!Sprite2.slowMotion || abs(comboCount) % 3 == 0 || s.type == 18954 || s.type == 8 || s.type == 1047 || (s.type == 1042 && player.type == 18954 && player.vars[25] == 1) || s.type == 1046 || s.type == 1084 || s.type == 25 || (s.type == 19224 && s.state == 7) || (s.type == 19211 && (s.state == 3 || s.state == 2 || s.state == 0))) {
                        // During a cinematic that is not being skipped, type-18954 actors are left
                        // out of this pass entirely.
                        if (cinematicMode && !cinematicSkip && s.type == 18954) {
                            continue;
                        }
                        if ((s.flags & 0x40000000) != 0x0 || s.isInView(1)) {
                            s.update();
                        }
                    }
                }
            }
            if (actorsDirty) {
                // compact the lists, dropping actors flagged as removed
                int kept = 0;
                // Stable compaction: survivors keep their order and slide down to the write index
                // kept. For example, with B removed from [A, B, C], C moves to index 1 and
                // slot 2 becomes null.
                for (int i = 0; i < actorCount; ++i) {
                    if ((activeSprites[i].flags & 0x80000) != 0x0) {
                        activeSprites[i] = null;
                    }
                    else {
                        if (kept != i) {
                            activeSprites[kept] = activeSprites[i];
                            activeSprites[i] = null;
                        }
                        ++kept;
                    }
                }
                actorCount = kept;
                // Reused as the write index for the second list, which is bounded by enemyCount.
                kept = 0;
                for (int i = 0; i < enemyCount; ++i) {
                    if ((bulletSlots[i].flags & 0x80000) != 0x0) {
                        bulletSlots[i] = null;
                    }
                    else {
                        if (kept != i) {
                            bulletSlots[kept] = bulletSlots[i];
                            bulletSlots[i] = null;
                        }
                        ++kept;
                    }
                }
                enemyCount = kept;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Places the camera straight on the player with no easing and copies the result into cursorX
     * and cursorY. Horizontally the player sits 72 px from the left edge (18432>>8) when flag 0x1
     * is clear and 110 px (28160>>8) when it is set.
     */
    private static void resetCamera() {
        targetX = -player.x + (((player.flags & 0x1) == 0x0) ? 18432 : 28160);
        player.vars[36] = 0;
        // Vertically the player sits 145 px down (37120>>8). On level 1, once the view's left edge
        // is past x 895 px, it sits 109 px down (27904>>8) instead; exactly 895 falls to the
        // last branch and gets 145 px.
        if (currentLevel == 0 || (currentLevel == 1 && -targetX >> 8 < 895)) {
            targetY = -player.y + 37120;
        }
        else if (-targetX >> 8 > 895 && currentLevel == 1) {
            targetY = -player.y + 27904;
        }
        else {
            targetY = -player.y + 37120;
        }
        cursorX = targetX;
        cursorY = targetY;
    }
    
    /**
     * Same placement as resetCamera, but it also writes the result to the camera sprite, whose x
     * and y drawBackground reads to scroll the tile buffer.
     */
    public static void updateCamera() {
        targetX = -player.x + (((player.flags & 0x1) == 0x0) ? 18432 : 28160);
        player.vars[36] = 0;
        if (currentLevel == 0 || (currentLevel == 1 && -targetX >> 8 < 895)) {
            targetY = -player.y + 37120;
        }
        else if (-targetX >> 8 > 895 && currentLevel == 1) {
            targetY = -player.y + 27904;
        }
        else {
            targetY = -player.y + 37120;
        }
        camera.x = (cursorX = targetX);
        camera.y = (cursorY = targetY);
    }
    
    /**
     * Recomputes targetX and targetY each frame in priority order: boss bounds first, then a
     * cinematic (which leaves the camera alone), then a focus target, then the player's state and
     * action. Within the player branch later blocks overwrite earlier ones, so the last matching
     * rule wins.
     */
    private static void followPlayer() {
        if (bossActive) {
            // move towards the locked bounds in steps of 1024
            if (abs(targetX + boundsX) > 1024) {
                // Example: targetX 0 and boundsX 3000 give 0, then -1024, then -2048; at that
                // point abs(-2048+3000) = 952 is at most 1024, so the camera snaps to -3000.
                if (targetX < -boundsX) {
                    targetX += 1024;
                }
                else {
                    targetX -= 1024;
                }
            }
            else {
                targetX = -boundsX;
            }
            if (abs(targetY + boundsY) > 1024) {
                if (targetY < -boundsY) {
                    targetY += 1024;
                }
                else {
                    targetY -= 1024;
                }
            }
            else {
                targetY = -boundsY;
            }
            // The lock and freeze flags still override the horizontal position while the bounds
            // hold the camera; the return keeps the normal follow rules out.
            if (lockedLeft == 1) {
                targetX = -player.x + 18432;
            }
            else if (lockedRight == 1) {
                targetX = -player.x + 26624 + 1536;
            }
            else if (freezeActive == 1) {
                targetX = -player.x + 22528;
            }
            return;
        }
        if (cinematicMode) {
            return;
        }
        // A focus target takes over only while delayTicks is negative. Both horizontal branches
        // work out to -(target.x - 22528), putting the target 88 px from the left edge, and
        // vertically it lands 109 px down.
        if (!bossActive && focusTarget != null && delayTicks < 0) {
            if (abs(focusTarget.x - (-targetX + 22528)) > 0) {
                if (focusTarget.x < -targetX + 22528) {
                    targetX = -(focusTarget.x - 22528);
                }
                else {
                    targetX = -(focusTarget.x + 22528 - 45056);
                }
            }
            if (abs(focusTarget.y - (-targetY + 27904)) > 0) {
                targetY = -(focusTarget.y - 27904);
            }
        }
        else {
            Sprite2 current = player;
            if (current.state == 29) {
                // In state 29 the player sits 144 px from the left edge (36864) when flag 0x1 is
                // set and 38 px (9728) when clear, and the vertical offset is fixed here too.
                targetX = -current.x + (((current.flags & 0x1) != 0x0) ? 36864 : 9728);
                targetY = -player.y + 37120;
            }
            else if (lockedLeft == 1) {
                targetX = -current.x + 9216;
            }
            else if (lockedRight == 1) {
                targetX = -current.x + 35840 + 1536;
            }
            else if (freezeActive == 1) {
                targetX = -current.x + 22528;
            }
            else if (player.action == 101) {
                targetX = -current.x + (((current.flags & 0x1) == 0x0) ? 18432 : 28160);
            }
            else if (player.action == 4) {
                // Action 4 centres the player at 88 px until its animation ends, then
                // player.vars[36] = 1 switches to the facing offset; resetCamera and updateCamera
                // set vars[36] back to 0.
                if (player.vars[36] == 0) {
                    targetX = -current.x + 22528;
                    if (player.isAnimationDone()) {
                        player.vars[36] = 1;
                    }
                }
                else {
                    targetX = -current.x + (((current.flags & 0x1) == 0x0) ? 18432 : 28160);
                }
            }
            else if (current.state == 11) {
                targetX = -current.x + (((current.flags & 0x1) == 0x0) ? 18432 : 28160);
            }
            else if (current.state == 6 && current.action != 90) {
                if (player.vars[36] == 0) {
                    player.vars[36] = 1;
                }
                // State 6 uses the widest offsets: 24 px (6144) when flag 0x1 is clear and 159 px
                // (40704) when it is set.
                targetX = -current.x + (((current.flags & 0x1) == 0x0) ? 6144 : 40704);
            }
            else if (current.state == 9) {
                player.vars[36] = 1;
                targetX = -current.x + (((current.flags & 0x1) == 0x0) ? 9984 : 36864);
            }
            else {
                // Actions 0, 2, 118, 140 and 142 leave targetX as it was last frame; the actions
                // listed after this recentre at 88 px.
                if (player.action != 0 && player.action != 2 && player.action != 118 && player.action != 140 && player.action != 142) {
                    targetX = -current.x + (((current.flags & 0x1) == 0x0) ? 18432 : 28160);
                }
                if (player.action == 59 || player.action == 60 || player.action == 61 || player.action == 119 || player.action == 106 || player.action == 120) {
                    targetX = -current.x + 22528;
                }
                else if (player.action == 112 || player.action == 80 || player.action == 70 || player.action == 69 || player.action == 81 || player.action == 82) {
                    targetX = -current.x + 22528;
                }
                else if (player.action == 78 || player.action == 79 || player.action == 80) {
                    targetX = -current.x + 22528;
                }
                else if (player.action == 96) {
                    targetX = -current.x + 22528;
                }
            }
            // Vertical follow here happens only when the player nears the top (bounds[1] less than
            // 54 px below the view top) or the bottom (y more than 186 px down), or during actions
            // 20, 21, 25 and 26. State 29 and actions 16-18 and 127-129 never trigger it.
            if (current.state != 29 && player.action != 16 && player.action != 17 && player.action != 18 && player.action != 127 && player.action != 128 && player.action != 129 && (current.bounds[1] < -targetY + 13824 || current.y > -targetY + 47616 || player.action == 26 || player.action == 20 || player.action == 25 || player.action == 21)) {
                if (currentLevel == 0 || (currentLevel == 1 && -targetX >> 8 < 895)) {
                    targetY = -current.y + 37120;
                }
                else if (-targetX >> 8 > 895 && currentLevel == 1) {
                    targetY = -current.y + 27904;
                }
                else {
                    targetY = -player.y + 37120;
                }
            }
            // With player.vars[41] at 1 the partner becomes current, and targetX centres on the
            // partner's middle shifted by vars[17] << 8. The sign flips only when vars[2] differs
            // from vars[3] and vars[21] is nonzero. Example: x 5120, width 16, vars[17] 10 gives
            // -(5120+8+2560)+22528 = 14840.
            if (player.vars[41] == 1) {
                current = player.partner;
                int n = 0;
                if (current.vars[2] == current.vars[3]) {
                    n = current.vars[17];
                }
                else if (current.vars[21] == 0) {
                    n = current.vars[17];
                }
                else {
                    n = -current.vars[17];
                }
                targetX = -(current.x + (current.getWidth() >> 1) + (n << 8)) + 22528;
            }
            // After the partner switch this tests the partner's state, while the vertical offset
            // still comes from player.y.
            if (current.state != 29) {
                if (currentLevel == 0 || (currentLevel == 1 && -targetX >> 8 < 895)) {
                    targetY = -player.y + 37120;
                }
                else if (-targetX >> 8 > 895 && currentLevel == 1) {
                    targetY = -player.y + 27904;
                }
                else {
                    targetY = -player.y + 37120;
                }
            }
            // A player with no health gets the centred offset on current, which is the partner
            // when vars[41] is 1.
            if (!bossActive && player.health <= 0) {
                targetX = -current.x + 22528;
            }
        }
    }
    
    /**
     * Advances animations: first every non-null effect slot in view, then each actor that is
     * forced, visible or in a cinematic. Under slow motion, types 1042 and 1043 animate only while
     * unfinished and on combo counts divisible by 3. Type 19224 also animates in states 0 and 7.
     * Type 19211 also animates in states 0, 2 and 3, unless its animation is done in state 0.
     * Every other type animates freely.
     */
    private static void updateEffects() {
        for (int i = 0; i < 20; ++i) {
            Sprite2 s;
            if ((s = effectBuffer[i]) != null && s.isInView(1)) {
                s.animate();
            }
        }
        for (int i = 0; i < actorCount; ++i) {
            Sprite2 s;
            if ((((s = activeSprites[i]).flags & 0x40000000) != 0x0 || s.isInView(1) || cinematicMode) && (!Sprite2.slowMotion || (s.type != 19211 || (!s.isAnimationDone() || activeSprites[i].state != 0) && (abs(comboCount) % 3 == 0 || s.state == 3 || s.state == 2 || s.state == 0)) && (s.type != 1042 || !s.isAnimationDone() && abs(comboCount) % 3 == 0) && (s.type != 1043 || !s.isAnimationDone() && abs(comboCount) % 3 == 0) && (s.type != 19224 || s.state == 0 || s.state == 7 || abs(comboCount) % 3 == 0))) {
                s.animate();
            }
        }
    }
    
    /**
     * Returns the tileData value at tile (x, y) of the foreground map: -1 outside the map, and 0
     * where foregroundTileMap holds a negative index.
     */
    public static int getTileAt(final int x, final int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            final short tileIndex;
            if ((tileIndex = foregroundTileMap[foregroundTiles[x + y * mapWidth] & 0xFF]) < 0) {
                return 0;
            }
            return tileData[tileIndex];
        }
        return -1;
    }
    
    // Redraws only the tile columns and rows that scrolled into the buffer since the last call.
    private static void scrollTilesTo(final int pixelX, final int pixelY) {
        // Map tiles are 16 pixels wide (>>4) but each is drawn 22 pixels wide in the 264x330
        // buffer, which therefore holds 12 columns by 15 rows.
        final int tileX = pixelX >> 4;
        final int tileY = pixelY >> 4;
        final int oldTileX = lastPixelX >> 4;
        final int oldTileY = lastPixelY >> 4;
        // Still on the same tile: only the pixel origin is stored, so the next call measures
        // movement from here.
        if (tileX == lastTileX && tileY == lastTileY) {
            lastPixelX = pixelX;
            lastPixelY = pixelY;
            return;
        }
        // The first call, or a jump of a full buffer width or height, redraws the whole 12x15
        // window.
        if (lastTileX == -1 && lastTileY == -1 || abs(tileX - oldTileX) >= 12 || abs(tileY - oldTileY) >= 15) {
            redrawTiles(tileX, tileY, tileX + 12, tileY + 15);
        }
        else {
            // Example, moving right from pixel 160 to 176: oldTileX 10, tileX 11, minX 10, maxX
            // 11, colStart 22, colEnd 23. Only column 22, the new right edge at tileX+11, is
            // redrawn.
            final int minX = (pixelX >= lastPixelX) ? oldTileX : tileX;
            final int minY = (pixelY >= lastPixelY) ? oldTileY : tileY;
            final int maxX = tileX + oldTileX - minX;
            final int maxY = tileY + oldTileY - minY;
            int colStart = (lastPixelX < pixelX) ? minX + 12 : minX;
            int colEnd = colStart - minX + maxX;
            // When the tile column did not change but the pixel position did, the empty range is
            // widened to one column on the side of the motion.
            if (colStart == colEnd) {
                if (pixelX > lastPixelX) {
                    colStart--;
                }
                else if (pixelX < lastPixelX) {
                    colEnd++;
                }
            }
            final int colTop = (lastPixelY <= pixelY) ? maxY : minY;
            redrawTiles(colStart, colTop, colEnd, colTop + 15);
            int rowStart = (lastPixelY < pixelY) ? minY + 15 : minY;
            int rowEnd = (lastPixelY < pixelY) ? maxY + 15 : maxY;
            if (rowStart == rowEnd) {
                if (pixelY > lastPixelY) {
                    rowStart--;
                }
                else if (pixelY < lastPixelY) {
                    rowEnd++;
                }
            }
            // Rows span columns maxX to minX+12, which leaves out the column just drawn; in the
            // example above that is columns 11..21.
            redrawTiles(maxX, rowStart, minX + 12, rowEnd);
        }
        // The tile origin is recorded only here, after a redraw, unlike the early return above.
        lastTileX = tileX;
        lastTileY = tileY;
        lastPixelX = pixelX;
        lastPixelY = pixelY;
    }
    
    /**
     * Draws tile columns startCol..endCol-1 and rows startRow..endRow-1 into the wrapped buffer.
     * Tile (c, r) lands at (c*22 % 264, r*22 % 330), so column 12 reuses column 0's slot. The alt
     * layer, when loaded, is drawn first and the foreground over it, each indexed with its own map
     * width.
     */
    private static void redrawTiles(int startCol, int startRow, int endCol, int endRow) {
        // An end past the map edge is cut to the larger of the two map sizes; an empty range then
        // draws nothing.
        if (endCol > mapWidth) {
            endCol = ((mapWidth > altMapWidth) ? mapWidth : altMapWidth);
        }
        if (endRow > mapHeight) {
            endRow = ((mapHeight > altMapHeight) ? mapHeight : altMapHeight);
        }
        if (startCol == endCol || startRow == endRow) {
            return;
        }
        bufferGraphics.setClip(0, 0, 264, 330);
        while (startCol < endCol) {
            for (int row = startRow; row < endRow; ++row) {
                final int index = startCol + row * mapWidth;
                final int altIndex = startCol + row * altMapWidth;
                final int x = startCol * 22 % 264;
                final int y = row * 22 % 330;
                if (altTileData != null) {
                    drawTile(bufferGraphics, altIndex, x, y, altTileData, altMapArea);
                }
                drawTile(bufferGraphics, index, x, y, foregroundTiles, foregroundIndex);
            }
            ++startCol;
        }
    }
    
    // Draws the wrapped tile buffer as four pieces so it scrolls seamlessly.
    private static void drawBackground() {
        // scrollX and scrollY are the camera's pixel position scaled by 22/16 into buffer pixels
        // and wrapped to the buffer size; Java's % keeps the sign of the left operand.
        final int scrollX = -(camera.x * 22 >> 4 >> 8) % 264;
        final int scrollY = -((camera.y + cameraOffsetY) * 22 >> 4 >> 8) % 330;
        final int firstWidth = 264 - scrollX;
        final int secondWidth = 264 - firstWidth;
        final int firstHeight = 330 - scrollY;
        final int secondHeight = 330 - firstHeight;
        // Example with scrollX = 100: the first piece is 164 px wide at x -2, with the image at
        // -102, showing buffer columns 100..263. The second piece starts at 162 with the image at
        // 162, showing columns 0..99. The lower pair repeats this for the rows split at
        // firstHeight.
        drawClippedImage(-2, 0, firstWidth, firstHeight, -2 - scrollX, 0 - scrollY);
        drawClippedImage(-2 + firstWidth, 0, secondWidth, firstHeight, -2 + firstWidth, 0 - scrollY);
        drawClippedImage(-2, 0 + firstHeight, firstWidth, secondHeight, -2 - scrollX, 0 + firstHeight);
        drawClippedImage(-2 + firstWidth, 0 + firstHeight, secondWidth, secondHeight, -2 + firstWidth, 0 + firstHeight);
    }
    
    /**
     * Intersects the target rectangle (x, y, width, height) with the view rectangle and skips an
     * empty result. It then draws backgroundImage at (imageX, imageY) so only that part shows.
     */
    private static void drawClippedImage(int x, int y, int width, int height, final int imageX, final int imageY) {
        if (x < viewClipX) {
            width = width - viewClipX + x;
            x = viewClipX;
        }
        if (y < viewClipY) {
            height = height - viewClipY + y;
            y = viewClipY;
        }
        if (x + width > viewClipX + viewClipW) {
            width = viewClipX + viewClipW - x;
        }
        if (y + height > viewClipY + viewClipH) {
            height = viewClipY + viewClipH - y;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.drawImage(backgroundImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void setInputPosition(final int inputPosX, final int inputPosY) {
        ResourceLoader.inputPosX = inputPosX;
        ResourceLoader.inputPosY = inputPosY;
    }
    
    /**
     * Starts an input lock of the given frame count and drops all held, current and pressed
     * actions. keyReleasedMask is left as it is, and keyReleased still runs during the lock.
     */
    public static void lockInput(final int frames) {
        inputLockFrames = frames;
        heldKeys = 0;
        inputMask = 0;
        keyDownMask = 0;
    }
    
    public final void keyPressed(final int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        // Assignment, not OR: a new press replaces whatever action was pending, so only the latest
        // key counts.
        keyDownMask = keyToAction(keyCode);
    }
    
    public final void keyRepeated(final int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        keyDownMask = keyToAction(keyCode);
    }
    
    /**
     * Releasing a held action clears it from keyDownMask. Any other release ORs its bit into
     * keyReleasedMask, which does nothing for unmapped keys.
     */
    public final void keyReleased(final int keyCode) {
        final int action;
        if ((heldKeys & (action = keyToAction(keyCode))) != 0x0) {
            keyDownMask &= ~action;
            return;
        }
        keyReleasedMask |= action;
    }
    
    /**
     * Maps each key code to a single action bit: KEY_NUM0..KEY_NUM9 (48..57) to bits 1..512, and
     * KEY_POUND and KEY_STAR to 524288 and 262144. The other listed codes get higher bits and
     * unknown keys give 0. The menu tests pairs, e.g. 0x1010 is key 52 or code -2, and 0x2040 is
     * key 54 or code -5.
     */
    private static int keyToAction(final int n) {
        switch (n) {
            case KEY_NUM0: { return 1; }
            case KEY_NUM1: { return 2; }
            case KEY_NUM2: { return 4; }
            case KEY_NUM3: { return 8; }
            case KEY_NUM4: { return 16; }
            case KEY_NUM5: { return 32; }
            case KEY_NUM6: { return 64; }
            case KEY_NUM7: { return 128; }
            case KEY_NUM8: { return 256; }
            case KEY_NUM9: { return 512; }
            case KEY_POUND: { return 524288; }
            case KEY_STAR: { return 262144; }
            case 10: { return 1048576; }
            case 11: { return 2097152; }
            case -1: { return 1024; }
            case -6: { return 2048; }
            case -2: { return 4096; }
            case -21: { return 65536; }
            case -22: { return 32768; }
            case -20: { return 16384; }
            case 23: { return 131072; }
            case -5: { return 8192; }
            default: { return 0; }
        }
    }
    
    /**
     * offsets starts with a little-endian count, followed by that many 16-bit end offsets at bytes
     * 2, 4, and so on; i + 1 << 1 parses as (i + 1) * 2. Example: count 2 with ends 4 and 9
     * describes strings of 3 and 4 bytes, each followed by one separator.
     */
    private static void loadStrings(final int table, final byte[] data, final byte[] offsets) {
        ResourceLoader.stringData[table] = data;
        final short count;
        ResourceLoader.stringOffsets[table] = new short[count = readShortLE(offsets, 0)];
        for (int i = 0; i < count; ++i) {
            ResourceLoader.stringOffsets[table][i] = readShortLE(offsets, i + 1 << 1);
        }
    }
    
    /**
     * Drops both arrays for the table, so getString returns empty for it, and asks for a garbage
     * collection to reclaim the memory.
     */
    private static void unloadStrings(final int table) {
        ResourceLoader.stringOffsets[table] = null;
        ResourceLoader.stringData[table] = null;
        System.gc();
    }
    
    /**
     * String index of the table starts at the previous end offset (0 for the first) and stops one
     * byte before its own end; with ends 4 and 9, string 1 is bytes 4..7. Offsets are masked to
     * 0..65535 because readShortLE is signed. A bad or unloaded table, a bad index or zero length
     * gives an empty string; bytes decode with the platform default encoding.
     */
    public static String getString(final int table, final int index) {
        if (table < 0 || table >= 5 || ResourceLoader.stringData[table] == null) {
            return "";
        }
        if (index < 0 || index >= ResourceLoader.stringOffsets[table].length) {
            return "";
        }
        int start;
        if (index == 0) {
            start = 0;
        }
        else {
            start = (ResourceLoader.stringOffsets[table][index - 1] & 0xFFFF);
        }
        final int length;
        if ((length = (ResourceLoader.stringOffsets[table][index] & 0xFFFF) - start - 1) == 0) {
            return "";
        }
        return new String(ResourceLoader.stringData[table], start, length);
    }
    
    /**
     * Writes value as four bytes, least significant first, starting at offset, and returns the
     * index after the last byte so writes can be chained.
     */
    private static int writeIntLE(final byte[] buffer, int offset, final int value) {
        buffer[offset++] = (byte)(value & 0xFF);
        buffer[offset++] = (byte)((value >>> 8) & 0xFF);
        buffer[offset++] = (byte)((value >>> 16) & 0xFF);
        buffer[offset++] = (byte)((value >>> 24) & 0xFF);
        return offset;
    }
    
    /**
     * Combines two bytes, low byte first; the cast makes values from 32768 upward negative, so
     * callers mask with 0xFFFF.
     */
    public static short readShortLE(final byte[] data, final int offset) {
        return (short)((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }
    
    /**
     * Four bytes, low byte first, combined into a signed int.
     */
    public static int readIntLE(final byte[] data, final int offset) {
        return (data[offset + 0] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }
    
    /**
     * Opens a menu of itemCount entries at entry 0, switches screen to 40, blacks out the 240x300
     * buffer area and creates the page arrows with animations 8 and 9. Setting menuFrame to 0 lets
     * the first updatePagedMenu tick raise it to 1, which makes drawMenu redraw the buffer.
     */
    private static void initMenu(final int menuType, final int itemCount, final int command) {
        menuSelection = 0;
        ResourceLoader.itemCount = itemCount;
        ResourceLoader.menuType = menuType;
        menuFrame = 0;
        redrawFlag = -1;
        screen = 40;
        bufferGraphics.setClip(0, 0, 240, 300);
        bufferGraphics.setColor(-16777216);
        bufferGraphics.fillRect(0, 0, 240, 300);
        (arrowLeft = new Sprite2(120, 118, buttonRenderer)).setAnimation(8);
        (arrowRight = new Sprite2(120, 118, buttonRenderer)).setAnimation(9);
    }
    
    private static void updatePagedMenu() {
        ++menuFrame;
        // Moving up from entry 0 wraps to the last one: with 3 items, 0 goes to 2. Setting
        // menuFrame to 1 asks drawMenu for a full redraw.
        if ((inputMask & 0x1010) != 0x0) {
            menuFrame = 1;
            --menuSelection;
            if (menuSelection < 0) {
                menuSelection = itemCount - 1;
            }
        }
        // entering the full key sequence unlocks one more entry
        if (menuType == 2 && (inputMask & codeSequence[codeIndex]) != 0x0 && cheatArmed) {
            ++codeIndex;
            if (codeIndex == codeSequence.length) {
                // Completion raises checksum, which drawMenu compares against the selection, calls
                // saveRecords(true) and restarts the sequence.
                ++checksum;
                saveRecords(true);
                menuFrame = 1;
                codeIndex = 0;
            }
        }
        else if (inputMask != 0) {
            codeIndex = 0;
        }
        if ((inputMask & 0x2040) != 0x0) {
            menuFrame = 1;
            ++menuSelection;
            if (menuSelection >= itemCount) {
                menuSelection = 0;
            }
        }
        // 0x8000 leaves the menu: all menu sprites are dropped, the four off-screen button sprites
        // with animations 10 to 13 are rebuilt, and popState runs. Nothing is drawn on this tick.
        if ((inputMask & 0x8000) != 0x0) {
            cursorSprite = (bottomOverlay = (dialogC = (dialogD = (bottomSprite = (footerSprite = (headerSprite = (itemButton8 = (arrowLeft = (arrowRight = (colorBlue = (colorYellow = null)))))))))));
            arrowLeft = new Sprite2(-256000, 118, buttonRenderer);
            arrowLeft.setAnimation(10);
            arrowRight = new Sprite2(-256000, 118, buttonRenderer);
            arrowRight.setAnimation(11);
            colorBlue = new Sprite2(-256000, 118, buttonRenderer);
            colorBlue.setAnimation(12);
            colorYellow = new Sprite2(-256000, 118, buttonRenderer);
            colorYellow.setAnimation(13);
            popState();
            redrawFlag = -1;
        }
        else {
            drawMenu(bufferGraphics);
        }
    }
    
    /**
     * When menuFrame is 1 the 264x330 buffer is cleared and refilled with this menu's two frames,
     * page counter and status. Every call then copies the buffer to the screen and draws and
     * animates the menu sprites on top of it.
     */
    private static void drawMenu(final Graphics graphics) {
        if (menuFrame == 1) {
            int topFrame = 0;
            int bottomFrame = 0;
            bufferGraphics.setClip(0, 0, 264, 330);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 264, 330);
            // Types 0, 1, 3 and 4 pick the frame pair; any other type draws frame 0 for both.
            switch (menuType) {
                case 0: {
                    topFrame = 26;
                    bottomFrame = 27;
                    break;
                }
                case 1: {
                    topFrame = 38;
                    bottomFrame = 39;
                    break;
                }
                case 3: {
                    topFrame = 36;
                    bottomFrame = 37;
                    bottomOverlay = null;
                    break;
                }
                case 4: {
                    dialogC = (dialogD = (bottomSprite = null));
                    (dialogC = new Sprite2(-256000, 0, backgroundSheet)).setAnimation(2);
                    (bottomSprite = new Sprite2(-256000, 0, backgroundSheet)).setAnimation(2);
                    topFrame = 74;
                    bottomFrame = 75;
                    break;
                }
                default: {
                    break;
                }
            }
            buttonRenderer.drawFrame(bufferGraphics, topFrame, 120, 118, 0, 0, 0);
            // Frame 39, the lower frame of type 1, appears only on the first entry.
            if (bottomFrame != 39 || menuSelection == 0) {
                buttonRenderer.drawFrame(bufferGraphics, bottomFrame, 120, 238, 0, 0, 0);
            }
            // Dropping menuFrame to 0 means the ++ at the start of the next updatePagedMenu brings it
            // back to 1, so the type-0 menu redraws its buffer on every tick.
            if (menuType == 0) {
                menuFrame--;
                drawStageResults(menuSelection);
            }
            // The counter reads, e.g., "< 2 / 5 >" for the second of five entries; single-entry
            // and type-4 menus show none.
            if (itemCount > 1 && menuType != 4) {
                textRenderer.style = 1;
                textRenderer.drawString(graphics, "< " + (menuSelection + 1) + " / " + itemCount + " >", 42, 288, 33);
            }
            drawStatus(bufferGraphics, 84, 91);
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // On the type-2 menu, checksum above 2*selection confines the next three sprites to the
        // upper panel, and checksum above 2*selection+1 confines the lower two to the lower panel.
        // For selection 1 that needs checksum 3 and 4.
        if (menuType == 2 && checksum > menuSelection << 1) {
            screenGraphics.setClip(20, 63, 204, 86);
        }
        if (cursorSprite != null) {
            cursorSprite.draw(screenGraphics, true);
            cursorSprite.animate();
        }
        if (headerSprite != null) {
            headerSprite.draw(screenGraphics, true);
            headerSprite.animate();
        }
        if (itemButton8 != null) {
            itemButton8.draw(screenGraphics, true);
            itemButton8.animate();
        }
        // Clip is reset to full screen so the upper panel's clip does not carry over.
        screenGraphics.setClip(0, 0, 240, 300);
        if (menuType == 2 && checksum > (menuSelection << 1) + 1) {
            screenGraphics.setClip(20, 172, 204, 95);
        }
        if (bottomOverlay != null) {
            bottomOverlay.draw(screenGraphics, true);
            bottomOverlay.animate();
        }
        if (footerSprite != null) {
            footerSprite.draw(screenGraphics, true);
            footerSprite.animate();
        }
        screenGraphics.setClip(0, 0, 240, 300);
        if (dialogC != null) {
            dialogC.draw(screenGraphics, true);
            dialogC.animate();
        }
        if (dialogD != null) {
            dialogD.draw(screenGraphics, true);
            dialogD.animate();
        }
        if (bottomSprite != null) {
            bottomSprite.draw(screenGraphics, true);
            bottomSprite.animate();
        }
        // Type-4 menus hide the arrows.
        if (menuType != 4) {
            if (arrowLeft != null) {
                arrowLeft.draw(screenGraphics, true);
                arrowLeft.animate();
            }
            if (arrowRight != null) {
                arrowRight.draw(screenGraphics, true);
                arrowRight.animate();
            }
        }
    }
}
