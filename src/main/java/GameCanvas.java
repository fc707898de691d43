/*
 * Draws one frame of the game view and its screen overlays, keeping all state in static fields
 * shared with the rest of the game. drawScene eases the shared camera toward targetX/targetY,
 * snaps it to whole screen pixels, clamps it to the map and refreshes actor screen positions. It
 * then draws the tile map and the actors in back, mid, layered and front order, and finishes with
 * the scanline overlay. drawEffectsAndHud separately paints letterbox bars, curtains, weather
 * streaks and the HUD with the clip reset to the full 240x300 screen. Map space uses 16 units per
 * tile drawn 22 pixels apart, so the 176x218-unit view fills 242x300 pixels, and gfx must be set
 * before either drawing path runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    /**
     * Names the standard MIDP application descriptor attribute that holds the MIDlet version.
     */
    public static String versionKey = "MIDlet-Version";
    public static int verticalShakeLock;
    public static int scrollOffsetY;
    public static int mapType;
    public static int tickCount;
    public static int subState;
    public static int menuIndex = 0;
    public static int menuScroll = 0;
    public static boolean paused = false;
    public static SpriteSheet mainSheet;
    public static SpriteSheet textFont;
    public static SpriteSheet numberFont;
    public static SpriteSheet backTiles;
    public static SpriteSheet frontTiles;
    public static SpriteSheet[] sheets;
    public static int sheetCount = 0;
    public static SpriteSheet[] layerSheets;
    public static Actor focusActor;
    /**
     * Its x and y hold the negated scroll position in 8.8 fixed point map units, so they run from
     * the snapped map minimum up to 0; bounds and values are rewritten on every drawScene.
     */
    public static Actor camera;
    public static Actor hero;
    public static Actor companion;
    public static int flashTicks;
    public static int[][] gridData;
    public static Graphics gfx;
    public static int gameState;
    public static int levelIndex;
    public static int areaIndex;
    public static int usedCount;
    public static int livesLeft;
    public static int scoreValue;
    public static int difficulty;
    public static byte[] settings;
    public static int maxHealth;
    public static int totalCount;
    /**
     * Bit 0 lets the HUD repaint the message box; the HUD clears the whole word after drawing, a
     * shrinking letterbox sets the high 16 bits, and drawScanlines sets every bit when
     * overlayTicks reaches zero.
     */
    public static int dirtyFlags;
    public static int letterboxStep;
    /**
     * 1 grows letterboxStep to 4 and then holds as 2; 3 shrinks it back to 0 and returns to 0.
     * Each step adds 8 pixels of bar.
     */
    public static int letterboxState;
    /**
     * 1 widens the side curtains by 40 pixels per frame; 2 narrows them and switches back to 0
     * when closed.
     */
    public static int curtainState;
    public static int curtainStep;
    public static int streakEffect;
    public static int rainRight;
    public static int rainLeft;
    /**
     * -1 means no message; non-negative ids index text table 3, other negatives table 2 by their
     * negated value, and any value other than -1 reserves the top 56 pixels.
     */
    public static int messageId;
    public static int hudTimer;
    public static int hudFrame;
    public static int bossBarVisible;
    public static SpriteSheet bossBarSheet;
    public static int bossHealth;
    public static SpriteSheet stageSheet;
    public static Actor[] backActors;
    public static int backActorCount;
    public static Actor[] midActors;
    public static int midActorCount;
    public static Actor[] actors;
    public static int actorCount;
    public static int panTimer;
    public static int mapTimer;
    public static Actor[] frontActors;
    public static int frontActorCount;
    public static Actor[] bosses;
    public static Actor[] stageInfo;
    public static int[] layerWidths;
    public static int[] layerSizes;
    public static short[][] layerFrames;
    public static byte[][] layerCells;
    public static int mapWidth;
    public static int mapHeight;
    public static int frontCellCount;
    public static int backWidth;
    public static int backCellCount;
    public static short[] frontFrames;
    public static byte[] frontCells;
    public static short[] backFrames;
    public static byte[] backCells;
    public static boolean cutsceneMode;
    public static boolean showMidInCutscene;
    public static int cutscenePhase;
    public static int cutsceneCamX;
    public static int cutsceneCamY;
    public static int eventPan;
    public static int bossPan;
    public static int doorPan;
    /**
     * Stored as positive whole-unit scroll values, the opposite sign of camera.x and camera.y.
     */
    public static int lastCamY;
    public static int lastCamX;
    /**
     * Rectangle that actors are clipped to, rebuilt by updateViewClip on every drawScene.
     */
    private static int viewClipX;
    private static int viewClipY;
    private static int viewClipW;
    private static int viewClipH;
    /**
     * Camera destination in the same negated 8.8 form as camera.x and camera.y; outside pans and
     * cutscenes it is clamped to the map each frame.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Remaining shake amplitude, reduced by 2 on each frame that applies it.
     */
    public static int shakeX;
    public static int shakeY;
    public static boolean cameraMoved;
    public static boolean panning;
    /**
     * Any nonzero value turns on the scanline overlay; it is incremented on every frame the
     * overlay draws.
     */
    public static int overlayTicks;

    // Letterbox bars, curtain, weather effects and the HUD
    private static void drawEffectsAndHud() {
        // Resets the clip to the whole screen so effects and HUD draw over whatever clip drawScene
        // left. Each block below advances its own animation once per call, so the effects move one
        // step per frame.
        gfx.setClip(0, 0, 240, 300);
        if (letterboxState != 0) {
            // Growing: four frames reach the 32-pixel bar height, after which state 2 holds it.
            if (letterboxState == 1) {
                letterboxStep++;
                if (letterboxStep >= 4) {
                    letterboxState = 2;
                }
            }
            // Shrinking: on reaching zero, any boss, event or door pan flag still at 1 is cleared,
            // so those pans end together with the bars.
            if (letterboxState == 3) {
                letterboxStep--;
                if (letterboxStep <= 0) {
                    letterboxState = 0;
                    if (bossPan == 1) {
                        bossPan = 0;
                    }
                    if (eventPan == 1) {
                        eventPan = 0;
                    }
                    if (doorPan == 1) {
                        doorPan = 0;
                    }
                }
                // Sets the high 16 dirty bits on every shrinking frame, not only on the last one.
                dirtyFlags |= 0xffff0000;
            }
            if (letterboxStep > 0) {
                int barHeight = letterboxStep * 8;
                int barY = 0;
                gfx.setColor(0);
                gfx.fillRect(-2, 300 - barHeight, 242, barHeight);
                // The message box owns the top 56 pixels, so the top bar starts below it and loses
                // 56 of its height. At the maximum step 4 that is 32 - 56 = -24, so no top bar is
                // drawn while a message shows.
                if (messageId != -1) {
                    barHeight -= 56;
                    barY = 56;
                }
                if (barHeight > 0) {
                    gfx.fillRect(-2, barY, 242, barHeight);
                }
            }
        }
        if (curtainState != 0) {
            // Bars close in from both sides by 40 pixels per step; the right bar starts at 238 -
            // width and is 2 pixels wider so it reaches the right edge. At step 3 each bar is 120
            // pixels and they meet in the middle.
            int width = 40 * curtainStep;
            gfx.setColor(-16777216);
            gfx.fillRect(-2, 0, width, 300);
            gfx.fillRect(-2 + (242 - width) - 2, 0, width + 2, 300);
            // State 1 keeps widening with no upper bound in this method; state 2 narrows to zero
            // and then switches the curtain off.
            if (curtainState == 1) {
                curtainStep++;
            } else if (curtainState == 2) {
                if (curtainStep > 0) {
                    curtainStep--;
                }
                if (curtainStep <= 0) {
                    curtainState = 0;
                    curtainStep = 0;
                }
            }
        }
        // Ten random streaks per frame, each a 1-pixel line repeated one pixel down and right.
        if (streakEffect > 0) {
            for (int n = 0; n < 10; n++) {
                gfx.setColor(-1);
                int x = nextRandom() % 242;
                int y = nextRandom() % 300;
                int length = nextRandom() % 40;
                gfx.fillRect(x, y, length, 1);
                gfx.fillRect(x + 1, y + 1, length, 1);
            }
        }
        // Ten short rain strokes per frame slanting down to the right, each with a second stroke
        // in another colour one pixel lower.
        if (rainRight > 0) {
            for (int n = 0; n < 10; n++) {
                gfx.setColor(-1);
                int x = nextRandom() % 242;
                int y = nextRandom() % 300;
                int length = nextRandom() % 10;
                int endX = x + length;
                int endY = y + length;
                gfx.drawLine(x, y, endX, endY);
                gfx.setColor(-1907998);
                gfx.drawLine(x, y + 1, endX, endY + 1);
            }
        }
        // Same as the block above, but the strokes slant down to the left.
        if (rainLeft > 0) {
            for (int n = 0; n < 10; n++) {
                gfx.setColor(-1);
                int x = nextRandom() % 242;
                int y = nextRandom() % 300;
                int length = nextRandom() % 10;
                int endX = x - length;
                int endY = y + length;
                gfx.drawLine(x, y, endX, endY);
                gfx.setColor(-1907998);
                gfx.drawLine(x, y + 1, endX, endY + 1);
            }
        }
        // The HUD is drawn only when the hero has this type, and dirtyFlags is cleared only inside
        // this branch.
        if (hero.type == 18954) {
            SpriteSheet hud = sheets[18];
            hudTimer--;
            textFont.style = 1;
            int ammo = 0;
            hud.drawFrame(gfx, 0, 12, 297, 0, 0, 0);
            // values[5] picks the weapon icon and the ammo source: 1 has no count, 4 reads
            // values[13] and 16 reads values[35]. Any other value draws no weapon icon and leaves
            // the count at 0.
            if (hero.values[5] == 1) {
                hud.drawFrame(gfx, 4, 176, 295, 0, 0, 0);
            } else if (hero.values[5] == 4) {
                hud.drawFrame(gfx, 6, 176, 295, 0, 0, 0);
                ammo = hero.values[13];
            } else if (hero.values[5] == 16) {
                hud.drawFrame(gfx, 3, 176, 295, 0, 0, 0);
                ammo = hero.values[35];
            }
            // Weapon 1, or settings[9] equal to 1, prints the fixed glyph string instead of a
            // number; a negative count prints as 0.
            if (hero.values[5] != 1 && settings[9] != 1) {
                if (ammo < 0) {
                    ammo = 0;
                }
                textFont.drawString(gfx, "" + ammo, 218, 289, 36);
            } else {
                textFont.drawString(gfx, "\u00fb", 218, 289, 36);
            }
            // The stage label appears only in game state 13, and only while neither the letterbox
            // nor the curtain is active.
            if (gameState == 13 && letterboxState == 0 && curtainState == 0) {
                drawStageLabel();
            }
            hud.drawFrame(gfx, 9, 15, 300, 1, 0, 0);
            drawCounter();
            // The bar is drawn by narrowing the clip, so the current clip is saved here and
            // restored afterwards.
            int clipX = gfx.getClipX();
            int clipY = gfx.getClipY();
            int clipWidth = gfx.getClipWidth();
            int clipHeight = gfx.getClipHeight();
            // health bar width in 8.8 fixed point
            int barWidth;
            // 25600 is 100 in 8.8 fixed point, so the bar is at most 100 pixels. The division
            // happens first: with maxHealth 30 that is 853 per point, and 15 health gives 12795,
            // which is 49 pixels. A living hero whose result is zero still gets 3 pixels (768).
            // maxHealth must be nonzero.
            if ((barWidth = 25600 / maxHealth * hero.health) == 0 && hero.health != 0) {
                barWidth = 768;
            }
            // The clip ends at 23 plus the bar length in pixels, so frame 8 drawn at x 23 is cut
            // to that length; zero or negative health draws nothing.
            gfx.setClip(0, 0, 23 + (barWidth >> 8), 300);
            if (barWidth > 0) {
                hud.drawFrame(gfx, 8, 23, 295, 0, 0, 0);
            }
            gfx.setClip(clipX, clipY, clipWidth, clipHeight);
            hudFrame++;
            if (bossBarVisible == 1) {
                drawBossBar();
            }
            // The message box is repainted only on frames that set bit 0 of dirtyFlags, because
            // the flags are cleared just below.
            if (messageId != -1 && (dirtyFlags & 1) != 0) {
                gfx.setColor(2826511);
                gfx.fillRect(0, 0, 240, 56);
                gfx.setColor(6112796);
                gfx.drawLine(0, 54, 240, 54);
                gfx.setColor(0);
                gfx.drawLine(0, 55, 240, 55);
                textFont.style = 3;
                // Non-negative ids read text table 3; negative ids read table 2 with the sign
                // removed.
                if (messageId >= 0) {
                    textFont.drawText(gfx, getString(3, messageId), 48, 28, 188, 6);
                } else {
                    textFont.drawText(gfx, getString(2, -messageId), 48, 28, 188, 6);
                }
            }
            dirtyFlags = 0;
        }
    }

    private static void drawBossBar() {
        // Only game states 8 and 12 show a boss bar. The boss is always bosses[0], with current
        // health in values[24] and maximum health in values[32].
        switch (gameState) {
            case 8:
            case 12:
                {
                    bossBarSheet = sheets[18];
                    bossHealth = bosses[0].values[24];
                    bossBarSheet.drawFrame(gfx, 65, 134, 13, 0, 0, 0);
                    int clipX = gfx.getClipX();
                    int clipY = gfx.getClipY();
                    int clipWidth = gfx.getClipWidth();
                    int clipHeight = gfx.getClipHeight();
                    int barWidth;
                    // Uses the same 8.8 scaling as the hero bar. A living boss below 10 pixels is
                    // shown as 5 pixels (1280). The clip's left edge is 232 minus the bar length,
                    // so full health gives a clip starting at 132, and as health falls the bar
                    // empties from its left end.
                    if ((barWidth = 25600 / bosses[0].values[32] * bossHealth) >> 8 < 10 && bossHealth > 0) {
                        barWidth = 1280;
                    }
                    gfx.setClip(240 - (barWidth >> 8) - 8, 0, 106, 300);
                    bossBarSheet.drawFrame(gfx, 8, 136, 14, 0, 0, 0);
                    gfx.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
            default:
                break;
        }
    }

    private static void drawStageLabel() {
        // Prints the stage number from stageInfo[0].values[2] followed by a fixed -3, so a value
        // of 2 shows as 2-3.
        stageSheet = sheets[59];
        stageSheet.drawFrame(gfx, 11, 92, 9, 0, 0, 0);
        numberFont.style = 1;
        numberFont.drawString(gfx, "" + stageInfo[0].values[2] + "-3", 128, 24, 36);
    }

    private static void drawCounter() {
        // Shows an X marker beside the remaining count, totalCount minus usedCount; for example,
        // 10 total with 3 used shows 7.
        textFont.style = 1;
        textFont.drawString(gfx, "X", 50, 272, 10);
        numberFont.style = 2;
        numberFont.drawString(gfx, "" + (totalCount - usedCount), 50, 272, 6);
    }

    private static void drawCell(Graphics graphics, int index, int x, int y, byte[] cells, int maxIndex) {
        // The upper bound includes maxIndex. Front or back tables are chosen by comparing the
        // array reference, so only frontCells itself selects the front sheet; any other array
        // reads backFrames and backCells, whatever its contents.
        if (index >= 0 && index <= maxIndex) {
            if (cells == frontCells) {
                short frame;
                // Cell bytes are read unsigned (0-255) as indexes into the frame table; a negative
                // frame marks an empty cell and draws nothing.
                if ((frame = frontFrames[frontCells[index] & 0xff]) >= 0 && frame != 65535) {
                    frontTiles.drawFrame(graphics, frame, x, y, 0, 0, 0);
                    return;
                }
            } else {
                short frame;
                if ((frame = backFrames[backCells[index] & 0xff]) >= 0 && frame != 65535) {
                    backTiles.drawFrame(graphics, frame, x, y, 0, 0, 0);
                }
            }
            return;
        }
    }

    // Draws the back and front tile layers for the view at (scrollX, scrollY)
    private static void drawTileLayers(Graphics graphics, int originX, int originY, int scrollX, int scrollY) {
        // Cells are 16 map units but are drawn 22 pixels apart, and the view spans 176x218 units.
        // Example: scrollX 40 gives firstCol 2 and cols (40+175)/16 - 2 = 11, so the inclusive
        // loop draws 12 columns starting 8 units, 11 pixels, left of originX.
        int startX = originX - scrollX % 16 * 22 / 16;
        int startY = originY - scrollY % 16 * 22 / 16;
        int firstCol = scrollX / 16;
        int firstRow = scrollY / 16;
        int cols = (scrollX + 176 - 1) / 16 - firstCol;
        int rows = (scrollY + 218 - 1) / 16 - firstRow;
        // The back layer is optional and is drawn first so front cells cover it. It uses backWidth
        // as its row stride, while the front layer uses mapWidth.
        if (backCells != null) {
            for (int row = 0; row <= rows; row++) {
                int index = firstCol + (firstRow + row) * backWidth;
                int y = startY + row * 22;
                for (int col = 0; col <= cols; col++) {
                    drawCell(graphics, index, startX + col * 22, y, backCells, backCellCount);
                    index++;
                }
            }
        }
        for (int row = 0; row <= rows; row++) {
            int index = firstCol + (firstRow + row) * mapWidth;
            int y = startY + row * 22;
            for (int col = 0; col <= cols; col++) {
                drawCell(graphics, index, startX + col * 22, y, frontCells, frontCellCount);
                index++;
            }
        }
    }

    private static void drawLayerCell(Graphics graphics, int index, int x, int y, byte[] cells, int cellCount, short[] frames, SpriteSheet sheet) {
        // Unlike drawCell, the upper bound here is exclusive.
        if (index >= 0 && index < cellCount) {
            short frame;
            if ((frame = frames[cells[index] & 0xff]) >= 0 && frame != 65535) {
                sheet.drawFrame(graphics, frame, x, y, 0, 0, 0);
            }
            return;
        }
    }

    private static void drawExtraLayers(Graphics graphics, int originX, int originY, int scrollX, int scrollY) {
        // Walks the same grid as drawTileLayers plus one extra row, over four layers that each
        // have their own width, cell array, frame table and sheet; later layers draw over earlier
        // ones.
        int startX = originX - scrollX % 16;
        int startY = originY - scrollY % 16;
        int firstCol = scrollX / 16;
        int firstRow = scrollY / 16;
        int cols = (scrollX + 176 - 1) / 16 - firstCol;
        int rows = (scrollY + 218 - 1) / 16 - firstRow + 1;
        for (int layer = 0; layer < 4; layer++) {
            for (int row = 0; row <= rows; row++) {
                int index = firstCol + (firstRow + row) * layerWidths[layer];
                int y = startY + row * 22;
                for (int col = 0; col <= cols; col++) {
                    drawLayerCell(graphics, index, startX + col * 22, y, layerCells[layer], layerSizes[layer], layerFrames[layer], layerSheets[layer]);
                    index++;
                }
            }
        }
    }

    private static void updateViewClip() {
        // Computes the rectangle that actors are clipped to. It is the full screen, or rows 60 to
        // 247 in cutscene phase 0, and starts at 56 when a message is up. Example: a message
        // outside a cutscene gives top 56 and height 244. Letterbox bars then trim it.
        int top = 0;
        int height = 300;
        if (cutsceneMode && cutscenePhase == 0) {
            top = 60;
            height = 188;
        }
        if (messageId != -1 && top < 56) {
            height = height + top - 56;
            top = 56;
        }
        viewClipX = -2;
        viewClipY = top;
        viewClipW = 242;
        viewClipH = height;
        if (letterboxStep > 0) {
            if (viewClipY < 0 + letterboxStep * 8) {
                viewClipY = 0 + letterboxStep * 8;
            }
            if (viewClipY + viewClipH > 300 - letterboxStep * 8) {
                viewClipH = 300 - letterboxStep * 8 - viewClipY;
            }
        }
    }

    private static void drawWorld() {
        // Draws the scene into the shared gfx context.
        drawScene(gfx);
    }

    // Moves the camera towards its target, then draws the map and all actors
    private static void drawScene(Graphics graphics) {
        // Camera coordinates are the negated scroll in 8.8 fixed point, so valid values run from
        // the minimum up to 0. Shift binds looser than minus: a 40-tile-wide map gives -((640 -
        // 176) << 8) = -118784.
        int minCamX = -(mapWidth * 16 - 176 << 8);
        int minCamY = -(mapHeight * 16 - 218 << 8);
        // Cutscenes place the camera directly and skip target clamping, easing and shake; only the
        // snap and the map clamp below still apply.
        if (cutsceneMode) {
            camera.x = cutsceneCamX;
            camera.y = cutsceneCamY;
        } else if (panning) {
            resetCamera();
            camera.x = camera.x + targetX >> 1;
            camera.y = camera.y + targetY >> 1;
            if (camera.x >> 8 >= (targetX >> 8) - 5 && camera.x >> 8 <= (targetX >> 8) + 5) {
                camera.x = targetX;
            }
            if (camera.y >> 8 >= (targetY >> 8) - 5 && camera.y >> 8 <= (targetY >> 8) + 5) {
                camera.y = targetY;
            }
            if (camera.x >> 8 == targetX >> 8 && camera.y >> 8 == targetY >> 8) {
                panning = false;
            }
        } else {
            // In normal play the target is kept inside the map before easing.
            if (targetX > 0) {
                targetX = 0;
            }
            if (targetX < minCamX) {
                targetX = minCamX;
            }
            if (targetY > 0) {
                targetY = 0;
            }
            if (targetY < minCamY) {
                targetY = minCamY;
            }
            // These cases move 1/6 of the way per frame, slower than the 1/4 used for most hero
            // states. The division rounds toward zero while the shifts below round down, which
            // differs slightly for negative coordinates.
            if (hero.action == 29) {
                camera.x = (5 * camera.x + targetX) / 6;
                camera.y = (5 * camera.y + targetY) / 6;
            } else if (bossPan == 1) {
                camera.x = (5 * camera.x + targetX) / 6;
                camera.y = (5 * camera.y + targetY) / 6;
            } else if (eventPan == 1) {
                camera.x = (5 * camera.x + targetX) / 6;
                camera.y = (5 * camera.y + targetY) / 6;
            } else if (doorPan == 1) {
                camera.x = (5 * camera.x + targetX) / 6;
                camera.y = (5 * camera.y + targetY) / 6;
            } else if (hero.action == 6) {
                camera.x = (5 * camera.x + targetX) / 6;
                camera.y = (5 * camera.y + targetY) / 6;
            } else if (hero.state != 32 && hero.state != 33 && hero.state != 34 && hero.state != 27 && hero.state != 35 && hero.state != 36 && hero.state != 37
                    && hero.state != 143 && hero.state != 145 && hero.state != 146 && hero.state != 0 && hero.state != 142 && hero.state != 16 && hero.state != 17
                    && hero.state != 18 && hero.state != 127 && hero.state != 128 && hero.state != 129 && hero.state != 118 && hero.state != 2 && hero.state != 140) {
                // Hero states outside the listed set follow at 1/4 per frame on both axes.
                camera.x = (3 * camera.x + targetX) / 4;
                camera.y = (3 * camera.y + targetY) / 4;
            } else if (hero.state != 0 && hero.state != 118 && hero.state != 2 && hero.state != 140 && hero.state != 142) {
                if (hero.state != 18 && hero.state != 129 || !hero.isGrounded()) {
                    if (hero.state != 16 && hero.state != 17 && hero.state != 18 && hero.state != 127 && hero.state != 128 && hero.state != 129) {
                        camera.x = 3 * camera.x + targetX >> 2;
                        camera.y = 3 * camera.y + targetY >> 2;
                    } else if (hero.state == 16 || hero.state == 17 || hero.state == 18 || hero.state == 127 || hero.state == 128 || hero.state == 129) {
                        camera.x = 3 * camera.x + targetX >> 2;
                    }
                }
            } else if (companion != null) {
                camera.x = camera.x + targetX >> 1;
                camera.y = camera.y + targetY >> 1;
            }
            // When values[41] is 1, another quarter step is added on top of whichever easing ran.
            if (hero.values[41] == 1) {
                camera.x = 3 * camera.x + targetX >> 2;
                camera.y = 3 * camera.y + targetY >> 2;
            }
            // The shake offset is shakeX << 7, half a unit per level, with the sign alternating as
            // shakeX drops by 2: 6 gives -768, 4 gives +512, 2 gives -256, and then the shake
            // stops. In the held-camera states the camera first moves halfway to the target.
            if (shakeX > 0) {
                if (hero.state == 0 || hero.state == 118 || hero.state == 2 || hero.state == 140 || hero.state == 142) {
                    camera.x = camera.x + targetX >> 1;
                    camera.y = camera.y + targetY >> 1;
                }
                camera.x += shakeX % 4 == 0 ? shakeX << 7 : -(shakeX << 7);
                shakeX -= 2;
            }
            // Vertical shake works the same way, but while verticalShakeLock is nonzero it is
            // skipped and shakeY is not decreased.
            if (verticalShakeLock == 0 && shakeY > 0) {
                camera.y += shakeY % 4 == 0 ? shakeY << 7 : -(shakeY << 7);
                shakeY -= 2;
            }
        }
        // snap the camera to whole screen pixels (tiles are 16 units drawn as 22 pixels)
        camera.x = camera.x * 22 >> 4;
        // Example: x -1000 scales to -1375 in screen 8.8, rounds down to -1536 (6 pixels), and
        // converts back to -1117.
        camera.x &= ~0xff;
        camera.x = (camera.x << 4) / 22;
        camera.y = camera.y * 22 >> 4;
        camera.y &= ~0xff;
        camera.y = (camera.y << 4) / 22;
        camera.x = camera.x * 22 >> 4;
        camera.x &= ~0xff;
        camera.x = (camera.x << 4) / 22;
        camera.y = camera.y * 22 >> 4;
        camera.y &= ~0xff;
        camera.y = (camera.y << 4) / 22;
        // The map limits get the same snap, so the clamped camera stays on a whole-pixel position
        // even at the far edges.
        int limitX = ((minCamX * 22 >> 4 & ~0xff) << 4) / 22;
        int limitY = ((minCamY * 22 >> 4 & ~0xff) << 4) / 22;
        // Clamping happens after snapping; 0 is the map's top-left edge.
        if (camera.x > 0) {
            camera.x = 0;
        }
        if (camera.x < limitX) {
            camera.x = limitX;
        }
        if (camera.y > 0) {
            camera.y = 0;
        }
        if (camera.y < limitY) {
            camera.y = limitY;
        }
        updateViewClip();
        // bounds is the visible area in positive map coordinates: 176 units (45056) wide and 218
        // units (55808) tall.
        camera.bounds[0] = -camera.x;
        camera.bounds[1] = -camera.y;
        camera.bounds[2] = -camera.x + 45056;
        camera.bounds[3] = -camera.y + 55808;
        // values holds a window centred on the hero, 176 units either side horizontally and 109
        // units (27904) above and below.
        camera.values[0] = hero.x - 45056;
        camera.values[1] = hero.y - 27904;
        camera.values[2] = hero.x + 45056;
        camera.values[3] = hero.y + 27904;
        // lastCamX and lastCamY hold whole-unit scroll as positive numbers, hence the negation;
        // the result decides whether back and mid actors need new screen positions.
        cameraMoved = camera.x >> 8 != -lastCamX || camera.y >> 8 != -lastCamY;
        try {
            // Back and mid actors are repositioned only when the camera moved, while the main
            // actors are repositioned every frame; midActors has 20 slots that may be null.
            if (cameraMoved) {
                for (int n = 0; n < backActorCount; n++) {
                    backActors[n].updateScreenPos();
                }
            }
            if (cameraMoved) {
                for (int n = 0; n < 20; n++) {
                    Actor actor;
                    if ((actor = midActors[n]) != null) {
                        actor.updateScreenPos();
                    }
                }
            }
            for (int n = 0; n < actorCount; n++) {
                actors[n].updateScreenPos();
            }
        } catch (Exception e) {
            // An exception while positioning actors is printed and the frame continues, so the map
            // still draws.
            e.printStackTrace();
        }
        try {
            // Passes the whole-unit scroll to the tile cache, with the vertical position moved up
            // by scrollOffsetY.
            scrollTilesTo(-(camera.x >> 8), -(camera.y >> 8) - (scrollOffsetY >> 8));
            // Map type 17 draws its tiles directly through drawTileLayers instead of drawBackground.
            if (mapType != 17) {
                drawBackground();
            } else {
                drawTileLayers(graphics, 0, 0, -(camera.x >> 8), -(camera.y >> 8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        graphics.setClip(viewClipX, viewClipY, viewClipW, viewClipH);
        // While flashTicks counts down, the view is filled white and actors and scanlines are
        // skipped for that frame.
        if (flashTicks > 0) {
            flashTicks--;
            graphics.setColor(16777215);
            graphics.fillRect(viewClipX, viewClipY, viewClipW, viewClipH);
            return;
        }
        try {
            // Draw order: back actors; mid actors, hidden in cutscenes unless showMidInCutscene is
            // set; then for layers 1 and 2 the depth -1 actors followed by depths 0 to 2; then
            // front actors and the cutscene. The 0x80000000 flag draws an actor even when
            // isVisible is false.
            for (int n = 0; n < backActorCount; n++) {
                Actor actor;
                if ((actor = backActors[n]).isVisible(4)) {
                    actor.draw(graphics);
                }
            }
            for (int n = 0; n < 20; n++) {
                Actor actor;
                if ((actor = midActors[n]) != null && ((actor.flags & 0x80000000) != 0 || actor.isVisible(4)) && (!cutsceneMode || showMidInCutscene)) {
                    actor.draw(graphics);
                }
            }
            for (int layer = 1; layer <= 2; layer++) {
                for (int n = 0; n < actorCount; n++) {
                    Actor actor;
                    // Depth -1 actors only. Type 86 never draws here, and in overlay mode the
                    // listed types are left for drawScanlines to draw above the lines.
                    if ((actor = actors[n]).layer == layer && ((actor.flags & 0x80000000) != 0 || actor.isVisible(4))
                            && (!Actor.overlayMode || actor.type != 18954 && actor.type != 19211 && actor.type != 7 && actor.type != 8 && actor.type != 19224)
                            && actor.type != 86 && actor.depth == -1) {
                        actor.draw(graphics);
                    }
                }
                for (int depth = 0; depth <= 2; depth++) {
                    for (int n = 0; n < actorCount; n++) {
                        // Depth-sorted actors use isVisible(1) rather than 4 and are not filtered
                        // by overlay mode.
                        if (actors[n].depth == depth && actors[n].layer == layer
                                && ((actors[n].flags & 0x80000000) != 0 || actors[n].isVisible(1))) {
                            actors[n].draw(graphics);
                        }
                    }
                }
            }
            for (int n = 0; n < frontActorCount; n++) {
                Actor actor;
                if (((actor = frontActors[n]).flags & 0x80000000) != 0 || actor.isVisible(4)) {
                    actor.draw(graphics);
                }
            }
            if (cutsceneMode) {
                paintScene();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Scanlines run while overlayTicks is nonzero; flash frames return before reaching this.
        if (overlayTicks != 0) {
            drawScanlines();
        }
    }

    // Scanline overlay; in overlay mode the listed actors are drawn above it
    private static void drawScanlines() {
        // Lines start at the camera's vertical position modulo 8, so they scroll with the map;
        // camera.y is never positive, so the start is between -7 and 0. stepLevel of the tick
        // count picks the spacing (8, 4, then 2 pixels) and colour, and ticks above 4 with no
        // matching level use the last colour.
        int y = (camera.y >> 8) % 8;
        gfx.setClip(-2, 0, 242, 300);
        if (stepLevel(overlayTicks) == 1) {
            for (; y < 300; y += 8) {
                gfx.setColor(9252911);
                gfx.drawLine(-2, y, 240, y);
            }
        } else if (stepLevel(overlayTicks) == 2) {
            for (; y < 300; y += 4) {
                gfx.setColor(7675227);
                gfx.drawLine(-2, y, 240, y);
            }
        } else if (stepLevel(overlayTicks) == 3) {
            for (; y < 300; y += 2) {
                gfx.setColor(7675227);
                gfx.drawLine(-2, y, 240, y);
            }
        } else if (stepLevel(overlayTicks) == 4) {
            for (; y < 300; y += 2) {
                gfx.setColor(9448516);
                gfx.drawLine(-2, y, 240, y);
            }
        } else if (overlayTicks > 4) {
            for (; y < 300; y += 2) {
                gfx.setColor(13717251);
                gfx.drawLine(-2, y, 240, y);
            }
        }
        // In overlay mode the types excluded in drawScene are drawn here on top of the lines,
        // together with types 1042 and 1043.
        if (Actor.overlayMode) {
            for (int layer = 1; layer <= 2; layer++) {
                for (int n = 0; n < actorCount; n++) {
                    Actor actor;
                    if ((actor = actors[n]).layer == layer && ((actor.flags & 0x80000000) != 0 || actor.isVisible(4)) && (actor.type == 18954
                            || actor.type == 19211 || actor.type == 19224 || actor.type == 1042 || actor.type == 1043 || actor.type == 7 || actor.type == 8)) {
                        actor.draw(gfx);
                    }
                }
            }
        }
        // A negative overlayTicks counts up toward zero; reaching 0 stops the overlay and sets
        // every dirty flag. Positive values keep counting.
        overlayTicks++;
        if (overlayTicks == 0) {
            dirtyFlags = -1;
        }
    }
}
