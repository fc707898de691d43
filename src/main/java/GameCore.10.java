/*
 * Draws one frame of the play screen and its HUD onto the shared Graphics `g`. drawScene eases the
 * camera toward its target, snaps it to whole screen pixels, clamps it to the map and refreshes
 * on-screen positions. It then paints back objects, effects, actors by layer and depth, and
 * projectiles, followed by any cutscene or scanline overlay. The HUD helpers draw boss health,
 * timers and item counts, and create their panel objects on first use. Everything is kept in
 * static fields, so callers must set `g`, `camera`, `hero` and the object arrays before drawing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main game class and control flow
 */
final public class GameCore extends Canvas implements Runnable {

    public static int screenShakeMode;
    public static int cameraOffsetY;
    public static boolean bonusMode;
    public static int status;
    public static int tick = 0;
    public static Animation titleFont;
    public static Animation numberFont;
    public static Animation backTiles;
    public static Animation frontTiles;
    public static Animation[] hudSprites;
    public static int[] baseOffsets = {-344, 0, -695};
    public static Animation[] layerTiles;
    /**
     * Its x and y hold the negated scroll offset in 8.8 fixed point, so they always end each
     * drawScene between the map minimum and 0.
     */
    public static GameObject camera;
    public static GameObject hero;
    public static GameObject companion;
    public static int flashFrames;
    public static Graphics g;
    public static int stage;
    public static int level;
    public static int bonusStartFrame;
    public static int statusCounter;
    public static int progressCounter;
    public static int eventCounter;
    public static int stepCounter;
    public static int phaseCounter;
    public static int cycleCounter;
    public static int collectedItems;
    public static int roundCounter;
    public static int extraItems;
    public static byte[] itemQuota;
    public static int totalItems;
    public static int pendingEvent;
    public static int borderSize;
    public static int timerPanelFlag;
    public static int hudPanelFlag;
    public static int cutsceneFrame;
    public static int messageIndex;
    public static int cameraTargetIndex;
    /**
     * Frames since the timer started; the timer helpers divide it by 12, so 12 frames count as one
     * second.
     */
    public static int frameCount;
    public static int mapRefreshCount;
    public static int bossPhase;
    public static int bossHealth;
    /**
     * While above zero, each drawBossHealth call advances it and hides the bar on even counts.
     */
    public static int bossHitBlink;
    public static Animation hudIcon;
    public static GameObject levelPanel;
    public static GameObject timerPanel;
    public static GameObject itemPanel;
    public static GameObject itemIcon;
    public static GameObject[] backObjects;
    public static int backObjectCount;
    public static GameObject[] effects;
    public static GameObject[] actors;
    public static int actorCount;
    public static GameObject[] primaryBosses;
    public static GameObject[] projectiles;
    public static int projectileCount;
    public static GameObject[] secondaryBosses;
    public static GameObject[] tertiaryBosses;
    public static GameObject[] worldMarkers;
    public static int[] layerWidths;
    public static int[] layerSizes;
    public static short[][] layerTileMaps;
    public static byte[][] layerData;
    public static int mapCols;
    public static int mapRows;
    public static short[] frontTileMap;
    public static byte[] frontLayer;
    public static short[] backTileMap;
    public static byte[] backLayer;
    /**
     * Indexed by level and read as whole seconds before subtracting elapsed time.
     */
    public static final int[] levelTimeLimits;
    public static final int[] bonusTimeLimits;
    public static final int[] extraTimeLimits;
    public static boolean cutsceneActive;
    public static boolean cutsceneShowsEffects;
    public static int cutscenePhase;
    public static int cutsceneCameraX;
    public static int cutsceneCameraY;
    public static int bossCameraMode;
    public static int eventCameraMode;
    public static int scriptCameraMode;
    public static int lastViewY;
    public static int lastViewX;

    // visible area of the play field
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;

    /**
     * Where the camera eases toward, in the same negated 8.8 units as camera.x and camera.y;
     * drawScene clamps it to the map range outside panning and cutscenes.
     */
    public static int targetCameraX;
    public static int targetCameraY;
    /**
     * Decreases by 2 per frame while positive, and each unit moves the camera half a pixel with
     * alternating sign.
     */
    public static int shakeX;
    public static int shakeY;
    public static boolean viewMoved;
    public static boolean cameraPanning;
    /**
     * Negative values count up to zero, and reaching zero clears pendingEvent; positive values
     * keep growing and use the densest pattern.
     */
    public static int scanlineTimer;

    // boss name and health bar
    private static void drawBossHealth() {
        switch (level) {
            case 1:
                {
                    // Health is read every frame, so the bar follows damage with no extra
                    // bookkeeping.
                    bossHealth = primaryBosses[0].attributes[14];
                    // blink after a hit
                    if (bossHitBlink > 0) {
                        // Starting from 1, counts 2, 4, 6 and 8 skip drawing and 8 resets the
                        // counter, so the bar flickers four times and then stays.
                        bossHitBlink++;
                        if (bossHitBlink % 2 == 0) {
                            if (bossHitBlink >= 7) {
                                bossHitBlink = 0;
                            }
                            return;
                        }
                    }
                    hudSprites[4].drawFrame(g, 201, 156, 5, 0, 0, 0);
                    hudSprites[4].drawFrame(g, 201, 156, 18, 0, 0, 0);
                    titleFont.palette = 6;
                    // measure leaves the width in Animation.textWidth, which centres the name in
                    // an 81 pixel span starting at x 156.
                    titleFont.measure(getText(2, 211));
                    titleFont.drawString(g, getText(2, 211), 156 + (81 - Animation.textWidth >> 1), 29, 36);
                    // The current clip is saved because the bar is cut off by a narrower clip and
                    // the rest of the frame needs the old one back.
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    // bar width in 8.8 fixed point, kept visible while the boss is alive
                    int barWidth;
                    // 20480 is 80 pixels in 8.8, and the divide happens before the multiply; with
                    // a maximum of 40 and health 10 that gives 512 * 10 = 5120, so 20 pixels,
                    // while health 1 gives 2 pixels, which is raised to 1792 (7 pixels).
                    if ((barWidth = 20480 / primaryBosses[0].attributes[13] * bossHealth) >> 8 < 10 && bossHealth > 0) {
                        barWidth = 1792;
                    }
                    // The clip's left edge moves right as health drops; 20 pixels gives x 218, so
                    // less of the fill sprite shows.
                    g.setClip(240 - (barWidth >> 8) - 2, 0, 76, 320);
                    hudSprites[4].drawFrame(g, 144, 153, 17, 0, 0, 0);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 2:
            case 5:
            case 12:
                {
                    // Same layout as the first boss, but health and maximum come from attributes
                    // 24 and 32 of this boss group.
                    bossHealth = secondaryBosses[0].attributes[24];
                    hudSprites[4].drawFrame(g, 201, 156, 5, 0, 0, 0);
                    hudSprites[4].drawFrame(g, 201, 156, 18, 0, 0, 0);
                    titleFont.palette = 6;
                    titleFont.measure(getText(2, 213));
                    titleFont.drawString(g, getText(2, 213), 156 + (81 - Animation.textWidth >> 1), 29, 36);
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    int barWidth;
                    if ((barWidth = 20480 / secondaryBosses[0].attributes[32] * bossHealth) >> 8 < 10 && bossHealth > 0) {
                        barWidth = 1792;
                    }
                    g.setClip(240 - (barWidth >> 8) - 2, 0, 76, 320);
                    hudSprites[4].drawFrame(g, 144, 153, 17, 0, 0, 0);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 8:
            case 13:
                {
                    // Uses the same attribute slots as the secondary bosses, with its own name
                    // text.
                    bossHealth = tertiaryBosses[0].attributes[24];
                    hudSprites[4].drawFrame(g, 201, 156, 5, 0, 0, 0);
                    hudSprites[4].drawFrame(g, 201, 156, 18, 0, 0, 0);
                    titleFont.palette = 6;
                    titleFont.measure(getText(2, 212));
                    titleFont.drawString(g, getText(2, 212), 156 + (81 - Animation.textWidth >> 1), 29, 36);
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    int barWidth;
                    if ((barWidth = 20480 / tertiaryBosses[0].attributes[32] * bossHealth) >> 8 < 10 && bossHealth > 0) {
                        barWidth = 1792;
                    }
                    g.setClip(240 - (barWidth >> 8) - 2, 0, 76, 320);
                    hudSprites[4].drawFrame(g, 144, 153, 17, 0, 0, 0);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
            default:
                break;
        }
    }

    // level number and remaining time
    private static void drawLevelHud() {
        // Created once and then reused on every later call.
        if (levelPanel == null) {
            int[] noParams = new int[0];
            levelPanel = new GameObject(95, 4, 120, 0, noParams);
            levelPanel.state = 1;
            levelPanel.setAction(51);
        }
        if (levelPanel != null) {
            levelPanel.draw(g, true);
        }
        hudIcon = hudSprites[20];
        hudIcon.drawFrame(g, 24, 235, 5, 0, 0, 0);
        int unusedIndex = 0;
        numberFont.palette = 5;
        numberFont.drawString(g, new StringBuffer().append("").append(worldMarkers[0].attributes[2]).append("-3").toString(), 199, 23, 36);
        int secondsLeft;
        // With a limit of 150 and frameCount 360, 30 seconds have passed, so 120 are left and the
        // text reads 2:00.
        int seconds = (secondsLeft = levelTimeLimits[level] - frameCount / 12) % 60;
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
        if (stage != 3 && secondsLeft >= 0) {
            drawTimer(new StringBuffer().append(minutes).append(":").append(secondsText).toString());
        }
    }

    private static void drawBonusTimer() {
        int secondsLeft = bonusTimeLimits[level] - frameCount / 12;
        // Once bonusStartFrame is set, the countdown switches to extraTimeLimits measured from
        // that frame instead of from frame zero.
        if (bonusStartFrame > 0) {
            secondsLeft = extraTimeLimits[level] - (frameCount - bonusStartFrame) / 12;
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
        int unusedIndex = 0;
        int elapsed;
        // Counts up instead of down, using the same 12 frames per second and m:ss format.
        int seconds = (elapsed = frameCount / 12) % 60;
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
        // The panel is built only when timerPanelFlag or hudPanelFlag is zero; otherwise only the
        // text is drawn.
        if (timerPanel == null && (timerPanelFlag == 0 || hudPanelFlag == 0)) {
            int[] noParams = new int[0];
            timerPanel = new GameObject(95, 4, 120, 0, noParams);
            timerPanel.state = 1;
            timerPanel.setAction(59);
        }
        if (timerPanel != null) {
            timerPanel.draw(g, true);
        }
        numberFont.palette = 5;
        numberFont.drawString(g, text, 35, 23, 33);
    }

    private static void drawItemCounter() {
        // Panel and icon are created together on first use, and their position and icon action
        // depend on bonusMode at that moment.
        if (itemPanel == null) {
            int[] noParams = new int[0];
            if (!bonusMode) {
                itemPanel = new GameObject(95, 9, 92, 298, noParams);
            } else {
                itemPanel = new GameObject(95, 9, 65, 298, noParams);
            }
            itemPanel.state = 1;
            itemPanel.setAction(7);
            itemIcon = new GameObject(95, 4, 2, 315, noParams);
            itemIcon.state = 1;
            if (!bonusMode) {
                itemIcon.setAction(72);
            } else {
                itemIcon.setAction(73);
            }
        }
        if (itemIcon != null) {
            itemIcon.draw(g, true);
        }
        if (itemPanel != null) {
            itemPanel.draw(g, true);
        }
        numberFont.palette = 5;
        titleFont.palette = 1;
        if (!bonusMode) {
            titleFont.drawString(g, "X", 65, 292, 10);
            // Shows how many items are still left to collect.
            numberFont.drawString(g, new StringBuffer().append("").append(totalItems - collectedItems).toString(), 65, 292, 6);
            titleFont.drawString(g, "X", 110, 292, 10);
            // The quota table holds four entries per level, picked by stage, plus any extra items
            // granted.
            numberFont.drawString(g, new StringBuffer().append("").append(itemQuota[level * 4 + stage] + extraItems).toString(), 110, 292, 6);
            return;
        }
        titleFont.drawString(g, "X", 84, 292, 10);
        numberFont.drawString(g, new StringBuffer().append("").append(itemQuota[level * 4 + stage] + extraItems).toString(), 84, 292, 6);
    }

    private static void drawTile(Graphics graphics, int index, int x, int y, byte[] layer, int maxIndex) {
        if (index >= 0 && index <= maxIndex) {
            short tile;
            // The layer array is compared by reference, so only frontLayer itself uses the front
            // tile set and every other array reads backLayer.
            if (layer == frontLayer) {
                // Layer bytes are masked to 0..255 so that values above 127 still index the tile
                // map instead of going negative.
                tile = frontTileMap[frontLayer[index] & 0xff];
            } else {
                tile = backTileMap[backLayer[index] & 0xff];
            }
            // Negative map entries mark empty cells and are skipped.
            if (tile >= 0 && tile != 65535) {
                if (layer == frontLayer) {
                    frontTiles.drawFrame(graphics, tile, x, y, 0, 0, 0);
                    return;
                }
                if (layer == backLayer) {
                    backTiles.drawFrame(graphics, tile, x, y, 0, 0, 0);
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
                // Layers are stored row by row, so each row starts layerWidths[layer] cells after
                // the one before.
                int index = firstCol + (firstRow + row) * layerWidths[layer];
                int y = startY + row * 22;
                for (int col = 0; col <= lastCol; col++) {
                    drawLayerTile(graphics, index, startX + col * 22, y, layerData[layer], layerSizes[layer], layerTileMaps[layer], layerTiles[layer]);
                    index++;
                }
            }
        }
    }

    private static void updateViewport() {
        int top = 0;
        int height = 320;
        // letterbox during cutscenes
        if (cutsceneActive && cutscenePhase == 0) {
            top = 52;
            height = 216;
        }
        // A shown message pushes the top down to 56 and shortens the height to match: 320 becomes
        // 264, and the letterboxed 216 becomes 212.
        if (messageIndex != -1 && top < 56) {
            height = height + top - 56;
            top = 56;
        }
        if (borderSize > 0) {
            if (viewY < 0 + borderSize * 8) {
                viewY = 0 + borderSize * 8;
            }
            if (viewY + viewHeight > 320 - borderSize * 8) {
                viewHeight = 320 - borderSize * 8 - viewY;
            }
        }
        // The view runs from x -2 and is 242 wide, so it covers the 240 pixel screen plus a
        // two-pixel margin.
        viewX = -2;
        viewY = top;
        viewWidth = 242;
        viewHeight = height;
    }

    private static void drawWorld() {
        drawScene(g);
    }

    private static void drawScene(Graphics graphics) {
        // The camera may move from 0 down to minus the map size less the 176 by 232 view, in 8.8;
        // 40 columns give -(464 << 8) = -118784.
        int minCameraX = -(mapCols * 16 - 176 << 8);
        int minCameraY = -(mapRows * 16 - 232 << 8);
        if (!bonusMode) {
            if (cutsceneActive) {
                camera.x = cutsceneCameraX;
                camera.y = cutsceneCameraY;
            } else if (cameraPanning) {
                updateCameraTarget();
                // Each frame halves the remaining distance to the target.
                camera.x = camera.x + targetCameraX >> 1;
                camera.y = camera.y + targetCameraY >> 1;
                // Within 5 pixels the camera jumps to the target on that axis, so panning ends
                // instead of halving forever.
                if (camera.x >> 8 >= (targetCameraX >> 8) - 5 && camera.x >> 8 <= (targetCameraX >> 8) + 5) {
                    camera.x = targetCameraX;
                }
                if (camera.y >> 8 >= (targetCameraY >> 8) - 5 && camera.y >> 8 <= (targetCameraY >> 8) + 5) {
                    camera.y = targetCameraY;
                }
                // Panning ends only once both axes match at whole-pixel level.
                if (camera.x >> 8 == targetCameraX >> 8 && camera.y >> 8 == targetCameraY >> 8) {
                    cameraPanning = false;
                }
            } else {
                // The target is clamped only on this path; pans and cutscenes use their own
                // positions unchanged.
                if (targetCameraX > 0) {
                    targetCameraX = 0;
                }
                if (targetCameraX < minCameraX) {
                    targetCameraX = minCameraX;
                }
                if (targetCameraY > 0) {
                    targetCameraY = 0;
                }
                if (targetCameraY < minCameraY) {
                    targetCameraY = minCameraY;
                }
                // ease the camera towards its target, speed depends on the hero's action
                if (level != 8 && level != 13 || bossPhase != 1) {
                    if (eventCameraMode != 1 && bossCameraMode != 1 && scriptCameraMode != 1) {
                        if (hero.state == 6) {
                            // Moves a sixth of the way each frame: from 0 toward -600 the camera
                            // reaches -100.
                            camera.x = (5 * camera.x + targetCameraX) / 6;
                            camera.y = (5 * camera.y + targetCameraY) / 6;
                        } else if (hero.action != 32 && hero.action != 33 && hero.action != 34 && hero.action != 27 && hero.action != 35 && hero.action != 36
                                && hero.action != 37 && hero.action != 143 && hero.action != 145 && hero.action != 146 && hero.action != 0 && hero.action != 142
                                && hero.action != 16 && hero.action != 17 && hero.action != 18 && hero.action != 127 && hero.action != 128 && hero.action != 129
                                && hero.action != 118 && hero.action != 2 && hero.action != 140) {
                            camera.x = (3 * camera.x + targetCameraX) / 4;
                            camera.y = (3 * camera.y + targetCameraY) / 4;
                        } else if (hero.action != 0 && hero.action != 118 && hero.action != 2 && hero.action != 140 && hero.action != 142) {
                            // Once action 18 or 129 has finished animating, the camera stops
                            // following for that frame.
                            if (hero.action != 18 && hero.action != 129 || !hero.isAnimationDone()) {
                                if (hero.action != 16 && hero.action != 17 && hero.action != 18 && hero.action != 127 && hero.action != 128 && hero.action != 129) {
                                    // Shifting rounds toward minus infinity whereas the divide
                                    // above rounds toward zero, which changes negative camera
                                    // values by one unit.
                                    camera.x = 3 * camera.x + targetCameraX >> 2;
                                    camera.y = 3 * camera.y + targetCameraY >> 2;
                                } else if (hero.action == 16 || hero.action == 17 || hero.action == 18 || hero.action == 127 || hero.action == 128 || hero.action == 129) {
                                    // These actions follow horizontally only, so vertical height
                                    // changes do not move the view.
                                    camera.x = 3 * camera.x + targetCameraX >> 2;
                                }
                            }
                        } else if (companion != null) {
                            camera.x = camera.x + targetCameraX >> 1;
                            camera.y = camera.y + targetCameraY >> 1;
                        }
                    } else if (level == 2 && companion != null && targetCameraY > -87040) {
                        camera.x = (5 * camera.x + targetCameraX) / 6;
                        camera.y = (5 * camera.y + targetCameraY) / 6;
                    } else if (level == 2 && targetCameraY <= -87040) {
                        camera.x = (5 * camera.x + targetCameraX) / 6;
                        camera.y = (5 * camera.y + targetCameraY) / 6;
                    } else if (level != 2) {
                        camera.x = (5 * camera.x + targetCameraX) / 6;
                        camera.y = (5 * camera.y + targetCameraY) / 6;
                    }
                } else {
                    camera.x = (8 * camera.x + targetCameraX) / 9;
                    camera.y = (8 * camera.y + targetCameraY) / 9;
                }
                // Adds a further quarter step on top of the easing already applied this frame.
                if (hero.attributes[41] == 1) {
                    camera.x = 3 * camera.x + targetCameraX >> 2;
                    camera.y = 3 * camera.y + targetCameraY >> 2;
                }
                if (shakeX > 0) {
                    if (hero.action == 0 || hero.action == 118 || hero.action == 2 || hero.action == 140 || hero.action == 142) {
                        if (bossPhase != 1) {
                            camera.x = camera.x + targetCameraX >> 1;
                            camera.y = camera.y + targetCameraY >> 1;
                        } else {
                            camera.x = (9 * camera.x + targetCameraX) / 10;
                            camera.y = (9 * camera.y + targetCameraY) / 10;
                        }
                    }
                    // Starting from shakeX 8, the offsets are +4, -3, +2 and -1 pixels, and the
                    // shake stops at 0.
                    camera.x += shakeX % 4 == 0 ? shakeX << 7 : -(shakeX << 7);
                    shakeX -= 2;
                }
                // Vertical shake runs only when screenShakeMode is 0.
                if (screenShakeMode == 0 && shakeY > 0) {
                    camera.y += shakeY % 4 == 0 ? shakeY << 7 : -(shakeY << 7);
                    shakeY -= 2;
                }
            }
        }
        // snap the camera to whole pixels of the scaled tile grid
        camera.x = camera.x * 22 >> 4;
        camera.x &= ~0xff;
        camera.x = (camera.x << 4) / 22;
        camera.y = camera.y * 22 >> 4;
        camera.y &= ~0xff;
        camera.y = (camera.y << 4) / 22;
        // The second pass returns the same value; -1117 again becomes -1536 and -1117.
        camera.x = camera.x * 22 >> 4;
        camera.x &= ~0xff;
        camera.x = (camera.x << 4) / 22;
        camera.y = camera.y * 22 >> 4;
        camera.y &= ~0xff;
        camera.y = (camera.y << 4) / 22;
        int scaledMinX;
        int snappedMinX;
        // The minimum is snapped the same way so the clamp lands on the same pixel grid as the
        // camera.
        int minX = ((snappedMinX = (scaledMinX = minCameraX * 22 >> 4) & ~0xff) << 4) / 22;
        int scaledMinY;
        int snappedMinY;
        int minY = ((snappedMinY = (scaledMinY = minCameraY * 22 >> 4) & ~0xff) << 4) / 22;
        if (camera.x > 0) {
            camera.x = 0;
        }
        if (camera.x < minX) {
            camera.x = minX;
        }
        if (camera.y > 0) {
            camera.y = 0;
        }
        if (camera.y < minY) {
            camera.y = minY;
        }
        updateViewport();
        // The view rectangle in world 8.8 units: 45056 and 59392 are 176 and 232 pixels.
        camera.bounds[0] = -camera.x;
        camera.bounds[1] = -camera.y;
        camera.bounds[2] = -camera.x + 45056;
        camera.bounds[3] = -camera.y + 59392;
        // A box of 176 pixels to each side of the hero and 116 above and below, in 8.8 units.
        camera.attributes[0] = hero.x - 45056;
        camera.attributes[1] = hero.y - 29696;
        camera.attributes[2] = hero.x + 45056;
        camera.attributes[3] = hero.y + 29696;
        // lastViewX and lastViewY hold positive pixel values while the camera is negated, hence
        // the minus signs.
        viewMoved = camera.x >> 8 != -lastViewX || camera.y >> 8 != -lastViewY;
        if (viewMoved) {
            // Back objects and effects are moved only when the view moves, whereas actors are
            // updated every frame because they move themselves.
            for (int index = 0; index < backObjectCount; index++) {
                GameObject obj;
                if (index <= backObjects.length) {
                    obj = backObjects[index];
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
                GameObject obj;
                if (index <= effects.length) {
                    obj = effects[index];
                } else {
                    obj = null;
                }
                if (obj != null) {
                    obj.updateScreenPosition();
                }
            }
        }
        for (int index = 0; index < actorCount; index++) {
            GameObject obj;
            if (index <= actors.length) {
                obj = actors[index];
            } else {
                obj = null;
            }
            if (obj != null) {
                obj.updateScreenPosition();
            }
        }
        // cameraOffsetY lowers the drawn view without changing the camera that the clamps act on.
        scrollTo(-(camera.x >> 8), -(camera.y >> 8) - (cameraOffsetY >> 8));
        refreshLayers();
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        // white screen flash
        if (flashFrames > 0) {
            flashFrames--;
            graphics.setColor(16777215);
            graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
            return;
        }
        for (int index = 0; index < backObjectCount; index++) {
            GameObject obj;
            if ((obj = backObjects[index]).isVisible(4)) {
                obj.paint(graphics);
            }
        }
        for (int index = 0; index < 48; index++) {
            GameObject obj;
            // Flag 0x80000000 forces painting even off screen, and during a cutscene effects
            // appear only if cutsceneShowsEffects is set.
            if ((obj = effects[index]) != null && ((obj.flags & 0x80000000) != 0 || obj.isVisible(4)) && (!cutsceneActive || cutsceneShowsEffects)) {
                obj.paint(graphics);
            }
        }
        // Layer 1 is painted before layer 2, and within each layer actors without a depth come
        // before depths 0, 1 and 2.
        for (int layer = 1; layer <= 2; layer++) {
            for (int index = 0; index < actorCount; index++) {
                GameObject obj;
                // In highlight mode the highlighted types are left out here because drawScanlines
                // paints them above the overlay.
                if ((obj = actors[index]).layer == layer && ((obj.flags & 0x80000000) != 0 || obj.isVisible(1))
                        && (!GameObject.highlightMode || obj.type != 18954 && obj.type != 19211 && obj.type != 7 && obj.type != 8 && obj.type != 19224)
                        && obj.type != 86 && obj.depth == -1) {
                    obj.paint(graphics);
                }
            }
            for (int depth = 0; depth <= 2; depth++) {
                for (int index = 0; index < actorCount; index++) {
                    if (actors[index].depth == depth && actors[index].layer == layer && ((actors[index].flags & 0x80000000) != 0 || actors[index].isVisible(1))) {
                        actors[index].paint(graphics);
                    }
                }
            }
        }
        for (int index = 0; index < projectileCount; index++) {
            GameObject obj;
            if ((obj = projectiles[index]) != null) {
                // A slot flagged 0x80000 is cleared but still painted this frame through the local
                // reference.
                if ((obj.flags & 0x80000) != 0) {
                    projectiles[index] = null;
                }
                if ((obj.flags & 0x80000000) != 0 || obj.isVisible(4)) {
                    obj.paint(graphics);
                }
            }
        }
        if (cutsceneActive) {
            drawCutscene();
        }
        if (scanlineTimer != 0) {
            drawScanlines();
        }
    }

    // horizontal line overlay, denser as the timer goes on
    private static void drawScanlines() {
        // camera.y is never above 0, so this start is zero or negative and the first line may lie
        // above the screen, which keeps the pattern fixed to the scrolling view.
        int lineY = (camera.y >> 8) % 8;
        // The clip is reset to the full screen because drawScene left it at the letterboxed view.
        g.setClip(-2, 0, 242, 320);
        // Spacing goes from 8 pixels to 4 and then 2 as abs(scanlineTimer) rises from 1 toward 4,
        // and values above 4 use 2 pixels in a further colour.
        if (abs(scanlineTimer) == 1) {
            for (; lineY < 320; lineY += 8) {
                g.setColor(9252911);
                g.drawLine(-2, lineY, 240, lineY);
            }
        } else if (abs(scanlineTimer) == 2) {
            for (; lineY < 320; lineY += 4) {
                g.setColor(7675227);
                g.drawLine(-2, lineY, 240, lineY);
            }
        } else if (abs(scanlineTimer) == 3) {
            for (; lineY < 320; lineY += 2) {
                g.setColor(7675227);
                g.drawLine(-2, lineY, 240, lineY);
            }
        } else if (abs(scanlineTimer) == 4) {
            for (; lineY < 320; lineY += 2) {
                g.setColor(9448516);
                g.drawLine(-2, lineY, 240, lineY);
            }
        } else if (scanlineTimer > 4) {
            for (; lineY < 320; lineY += 2) {
                g.setColor(13717251);
                g.drawLine(-2, lineY, 240, lineY);
            }
        }
        // highlighted actors are drawn above the overlay
        if (GameObject.highlightMode) {
            for (int layer = 1; layer <= 2; layer++) {
                for (int index = 0; index < actorCount; index++) {
                    GameObject obj;
                    if ((obj = actors[index]).layer == layer && ((obj.flags & 0x80000000) != 0 || obj.isVisible(4)) && (obj.type == 18954
                            || obj.type == 19211 || obj.type == 19224 || obj.type == 1042 || obj.type == 1043 || obj.type == 7 || obj.type == 8)) {
                        obj.paint(g);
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
}
