/*
 * Loads and frees the program's sprites, maps and level objects step by step, drawing a progress
 * bar on each call while the work advances. The static frameCount is a shared step counter:
 * drawIntro, loadIntroSprites and runLoadStep each draw the screen, advance frameCount and do the
 * work for the new step, then move on by setting screen. runLoadStep drives a level load: it frees
 * the old level, reads map and object data through loadLevelData, loads the 69 sprites from
 * per-stage data files, allocates the actor arrays, and decodes only the tile images the map uses
 * through remapSpriteFrames. loadObjects then creates actors from packed object records, and
 * saveState/restoreState carry actor state across a reload of the same level.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ResourceLoader extends Canvas implements Runnable {
  public static int fadeStep;
  public static int screen;
  public static int delayTicks;
  public static String[] messages;
  /**
   * Step counter shared by the loading methods; each call does the work for one value, and a
   * method may reset it or set screen when it finishes.
   */
  public static int frameCount = 0;
  public static int previousScreen = 0;
  public static int exitFrame = 0;
  public static int messageId;
  public static Sprite textRenderer;
  public static Sprite smallFont;
  public static Sprite backSprite;
  public static Sprite fontSmall;
  public static Sprite[] sprites;
  public static Sprite hudSprite;
  public static Sprite bgSprite;
  public static Sprite[] fontCache;
  public static Sprite2 selectedSprite;
  public static Sprite2 targetSprite;
  public static Sprite2 linkedSprite;
  public static Sprite2 spareSprite;
  public static Sprite2 camera;
  public static Sprite2 player;
  public static boolean musicOn;
  /**
   * When nonzero, runLoadStep clears it and returns before advancing frameCount, so the same step
   * is drawn and run again on the next call.
   */
  public static int redrawFlag;
  /**
   * Parallel to spriteIds: cachedSprites[i] holds an already-loaded Sprite for sprite index
   * spriteIds[i], so runLoadStep can reuse it instead of reading it again.
   */
  public static Sprite[] cachedSprites;
  public static int[] spriteIds;
  public static int drawnCount;
  public static Graphics screenGraphics;
  public static int bannerY;
  public static int currentLevel;
  public static int tileSet;
  public static int killCount;
  public static int animOffset;
  public static byte[] flagBytes;
  public static int mapScale;
  public static int[] tileIds;
  public static int[] levelTileSets;
  public static int[] tileSubIds;
  /**
   * Per-sprite bitmask tested with bit currentLevel; a sprite index is loaded for a level only
   * when its bit for that level is set.
   */
  public static int[] flagTable;
  public static int[] objectTypes;
  public static boolean[] resultFlags;
  public static int animTick;
  public static int fadeFrame;
  public static int fadeLevel;
  public static int exitScreen;
  public static int scrollX;
  public static int scrollY;
  public static int scrollSpeed;
  public static int timerTicks;
  public static int bonusTicks;
  public static int comboCount;
  public static int hitCount;
  public static int shakeTicks;
  public static int flashTicks;
  public static int pauseTicks;
  public static Sprite2[] buttonPanels;
  public static Sprite2[] effectBuffer;
  public static Sprite2[] activeSprites;
  public static int actorCount;
  public static Sprite2[] bulletSlots;
  public static Sprite2[] bonusPanels;
  public static Sprite2[] enemyPanels;
  public static Sprite2[] effectSlots;
  public static Sprite2[] npcPanels;
  public static Sprite2[] coinSprites;
  public static Sprite2[] crateSprites;
  public static int keyRepeat;
  public static Sprite2[] coinPanels;
  public static Sprite2[] doorPanels;
  public static Sprite2[] keySlots;
  public static Sprite2[] bossSprites;
  public static Sprite2[] portalSlots;
  public static Sprite2[] blockSlots;
  public static Sprite2[] bridgePanels;
  public static Sprite2[] beamSprites;
  public static Sprite2[] gatePanels;
  public static Sprite2[] effectObjects;
  public static Sprite2[] coinSlots;
  public static Sprite2[] gemSlots;
  public static Sprite2[] chestPanels;
  public static Sprite2[] rockSprites;
  public static Sprite2[] bookPanels;
  public static Sprite2[] cratePanels;
  public static Sprite2[] fanSlots;
  public static Sprite2[] barrelPanels;
  public static Sprite2[] robotSprites;
  public static Sprite2[] droneSprites;
  public static Sprite2[] fireSlots;
  public static Sprite2[] crateSlots;
  public static Sprite2[] exitSlots;
  public static Sprite2[] beltSlots;
  public static Sprite2[] bellPanels;
  public static int[] layerPitch;
  public static int[] mapHeights;
  public static int[] layerWidth;
  public static short[][] layerTileMaps;
  public static byte[][] layerTileData;
  public static byte[] tileData;
  public static byte[][] resourceCache;
  public static int mapWidth;
  public static int mapHeight;
  public static int foregroundIndex;
  public static int altMapWidth;
  public static int altMapHeight;
  public static int altMapArea;
  public static short[] foregroundTileMap;
  public static byte[] foregroundTiles;
  public static short[] altTileMap;
  public static byte[] altTileData;
  public static int loadedLevel;
  /**
   * First sprite index held by each stage data file; chunk numbers inside a file are sprite index
   * minus this offset.
   */
  public static int[] levelStartOffsets;
  public static String[] levelNames;
  public static int levelTotal;
  public static int stageIndex;
  public static boolean stageLoaded;
  public static int spriteIndex;
  public static int[][] savedObjects;
  public static int savedCount;
  public static int lastLevel;
  public static int savedScrollY;
  /**
   * checkpointX and checkpointY hold the saved spawn position; -1 in both means no checkpoint,
   * and loadObjects then takes the position from the map.
   */
  public static int checkpointX;
  public static int checkpointY;
  public static boolean checkFacing;
  public static int backgroundMode;
  public static int[] checkpointFlags;
  public static boolean objectsLoading;
  public static int objectIndex;
  public static int removedCount;
  public static int[] removedIds;
  public static int excludedCount;
  public static int[] excludedIds;
  public static int loadedFlag;
  public static byte[] objectData;
  public static byte[] objectTable;
  public static int cameraX3;
  public static int cameraLockY;
  public static int savedCameraX;
  public static int savedCameraY;
  public static boolean hasExtraLevels;

  /**
   * Draws a framed bar at y 272: an outer 230x22 rectangle, a black 226x18 inside, and a fill 16
   * pixels wide per unit, so the usual range 0 to 10 fills at most 160 pixels.
   */
  private static void drawProgressBar(int filled) {
    screenGraphics.setColor(10039808);

    screenGraphics.fillRect(5, 272, 230, 22);

    screenGraphics.setColor(0);

    screenGraphics.fillRect(7, 274, 226, 18);

    if (filled > 0) {
      screenGraphics.setColor(15502080);

      screenGraphics.fillRect(7, 274, filled * 16, 18);
    }
  }

  private static void drawIntro() {
    // Sounds are stopped only on the first call, while frameCount is still zero.
    if (frameCount == 0) {
      stopSounds();
    }

    screenGraphics.setClip(0, 0, 240, 300);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 240, 300);
    textRenderer.renderMode = 1;

    drawHints(frameCount);

    int progress = 10;

    // Progress uses frameCount before it is incremented, so calls 0 to 4 show 0, 2, 5, 7 and 10 by
    // integer division.
    if (frameCount <= 4) {
      progress = 10 * frameCount / 4;
    }

    drawProgressBar(progress);

    frameCount++;

    // Each case runs on the call that brings frameCount to that value; case 4 ends the sequence by
    // switching to screen 16.
    switch (frameCount) {
      case 1:
        int[] ids = {
          1, 31, 39
        };

        for (int i = 0; i < ids.length; i++) {
          sprites[ids[i]].releaseImages();
        }

        break;

      case 2:
        loadSection(sprites[50], 50);
        break;

      case 3:
        sprites[50].decodeFrames(0, 0, -1, -1);
        sprites[50].decodeFrames(1, 0, -1, -1);
        break;

      case 4:
        sprites[50].finishLoad();
        closeDataFile();

        hasExtraLevels = true;

        fadeLevel = -65536;
        screen = 16;
    }
  }

  /**
   * Undoes drawIntro: it rebuilds sprites 1, 31 and 39 and sprite 50 in four steps, using the same
   * progress arithmetic.
   */
  private static void loadIntroSprites() {
    if (frameCount == 0) {
      stopSounds();
    }

    screenGraphics.setClip(0, 0, 240, 300);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 240, 300);
    textRenderer.renderMode = 1;

    drawHints(frameCount);

    int progress = 10;

    if (frameCount <= 4) {
      progress = 10 * frameCount / 4;
    }

    drawProgressBar(progress);

    frameCount++;

    switch (frameCount) {
      case 1:
        int[] ids = {
          1, 31, 39
        };

        for (int i = 0; i < ids.length; i++) {
          // Each sprite is replaced by a fresh Sprite before loading, so no images from the
          // previous object remain.
          sprites[ids[i]] = null;
          sprites[ids[i]] = new Sprite();

          loadSection(sprites[ids[i]], ids[i]);

          if (ids[i] == 1 && sprites[1] != null) {
            // Sprite 1 also needs its two palettes, read from chunks 39 and 40 (76 + j - 37) of
            // "/s12"; that file stays open until case 3 closes it.
            loadDataFile("/s12", true);

            for (int j = 0; j < 2; j++) {
              sprites[1].loadPalette(j, getChunkData(76 + j - 37));
              releaseChunk(76 + j - 37);

              System.gc();
            }

            sprites[1].decodeFrames(0, 0, -1, -1);

            sprites[1].decodeFrames(1, 0, -1, 0);

            // The rebuilt sprite 1 replaces the cached entry whose id is 1, so later level loads
            // reuse this copy.
            for (int j = 0; j < spriteIds.length; j++) {
              if (spriteIds[j] == 1) {
                cachedSprites[j] = sprites[1];

                break;
              }
            }
          } else {
            sprites[ids[i]].decodeFrames(0, 0, -1, -1);
          }

          sprites[ids[i]].finishLoad();
        }

        break;

      case 2:
        sprites[50] = null;
        sprites[50] = new Sprite();
        loadSection(sprites[50], 50);
        break;

      case 3:
        closeDataFile();

        hasExtraLevels = false;
        break;

      case 4:
        resetState(255);

        animOffset = 0;
        sprites[50].finishLoad();

        screen = 16;
    }
  }

  // Performs one loading step per call; frameCount selects the step.
  private static void runLoadStep() {
    // The first call of a load runs with frameCount equal to 1, so callers start the counter at 1
    // rather than 0.
    if (frameCount == 1) {
      stopSounds();

      Sprite2.current = Sprite2.initial;
      stageLoaded = false;
      bgSprite = null;
    }

    drawScene(false, frameCount);
    drawMessageText();

    int progress = 10;

    // Progress covers the 149 steps: for example frameCount 75 gives 750 / 149 = 5, and the marker
    // sprite is drawn at x = 5 * 16 - 2 = 78.
    if (frameCount <= 149) {
      progress = 10 * frameCount / 149;
    }

    drawProgressBar(progress);

    if (progress >= 1) {
      for (int i = 0; i < spriteIds.length; i++) {
        if (spriteIds[i] == 2) {
          cachedSprites[i].drawFrame(screenGraphics, 163, progress * 16 - 2, 271, 0, 0, 0);

          break;
        }
      }
    }

    if (hudSprite != null) {
      if (progress >= 2) {
        hudSprite.drawFrame(screenGraphics, 19, progress * 16, 272, 0, 0, 0);
      }

      hudSprite.drawFrame(screenGraphics, 12, 5, 272, 0, 0, 0);
    }

    if (redrawFlag != 0) {
      redrawFlag = 0;

      return;
    }

    frameCount++;

    // The branches below are not in step order; each frameCount value from 2 to 149 matches
    // exactly one branch, and the actual order is release (2), map and objects (3), tile sprites
    // (4), sprite array (5), sprite data (6 to 74), palettes (75), actor arrays (76), reset (77),
    // tile images (78), decoding (79 to 147), sound (148), finish (149).
    if (frameCount == 2) {
      releaseResources(true);
      releaseMapData();
    } else if (frameCount == 148) {
      System.gc();
      startSound(false);
    } else if (frameCount == 5) {
      System.gc();

      sprites = new Sprite[69];
    } else if (frameCount >= 6 && frameCount <= 74) {
      int index = frameCount - 6;

      if (stageIndex < levelTotal - 1 && index == levelStartOffsets[stageIndex + 1]) {
        stageIndex++;
        stageLoaded = false;
      }

      if ((flagTable[index] & 1 << currentLevel) != 0) {
        if (!stageLoaded) {
          loadDataFile(levelNames[stageIndex], false);
          stageLoaded = true;
        }

        // Cached sprites are matched in order through spriteIndex, so spriteIds must be ascending
        // for every cached index to be found; a match returns early, skipping Thread.yield.
        if (index == spriteIds[spriteIndex]) {
          sprites[index] = cachedSprites[spriteIndex];
          spriteIndex++;

          return;
        }

        System.gc();

        sprites[index] = new Sprite();
        sprites[index].load(getChunkData(index - levelStartOffsets[stageIndex]), 0);
        releaseChunk(index - levelStartOffsets[stageIndex]);
      }
    } else if (frameCount == 75) {
      if (sprites[0] != null) {
        // flagBytes[1] is checked second, so when both bytes are 1 mapScale ends as 150.
        if (flagBytes[0] == 1) {
          mapScale = 125;
        }

        if (flagBytes[1] == 1) {
          mapScale = 150;
        }

        for (int i = 0; i < 2; i++) {
          sprites[0].loadPalette(i, getChunkData(69 + i - levelStartOffsets[stageIndex]));
          releaseChunk(69 + i - levelStartOffsets[stageIndex]);

          System.gc();
        }
      }

      if (sprites[1] != null) {
        for (int i = 0; i < 2; i++) {
          sprites[1].loadPalette(i, getChunkData(76 + i - levelStartOffsets[stageIndex]));
          releaseChunk(76 + i - levelStartOffsets[stageIndex]);

          System.gc();
        }
      }

      if (sprites[24] != null) {
        for (int i = 0; i < 6; i++) {
          sprites[24].loadPalette(i, getChunkData(78 + i - levelStartOffsets[stageIndex]));
          releaseChunk(78 + i - levelStartOffsets[stageIndex]);

          System.gc();
        }
      }

      closeDataFile();

      readResultFlags();
    } else if (frameCount >= 79 && frameCount <= 147) {
      int index = frameCount - 79;

      if (sprites[index] != null) {
        if (index == 1) {
          // For sprite 1 the first decode argument depends on currentLevel (2, 3 or 1); other levels
          // decode nothing here before finishLoad.
          switch (currentLevel) {
            case 2:
            case 10:
              sprites[index].decodeFrames(2, 0, -1, 0);
              break;

            case 3:
            case 11:
            case 12:
              sprites[index].decodeFrames(3, 0, -1, 0);
              break;

            case 7:
            case 8:
              sprites[index].decodeFrames(1, 0, -1, 0);
              break;
          }

          sprites[index].finishLoad();

          System.gc();
        } else if (index == 50) {
          sprites[index].finishLoad();
        } else {
          // When findSpriteSlot returns a slot for this index, the step ends here without decoding
          // anything or yielding.
          if (findSpriteSlot(index) != -1) {
            return;
          }

          if (index == 31 && levelTileSets[currentLevel] != 4) {
            sprites[index].decodeFrames(0, 0, 8, -1);

            sprites[index].finishLoad();
          } else if (index == 12) {
            if (levelTileSets[currentLevel] != 3) {
              sprites[index].decodeFrames(0, 10, 11, -1);

              sprites[index].finishLoad();
            } else if (currentLevel == 1) {
              // The second and third arguments bound an image range (remapSpriteFrames passes the
              // same index twice for a single image), so these paired calls decode two ranges and
              // skip the images between them.
              sprites[index].decodeFrames(0, 4, 5, -1);
              sprites[index].decodeFrames(0, 10, -1, -1);

              sprites[index].finishLoad();
            } else if (currentLevel == 2) {
              sprites[index].decodeFrames(0, 0, 3, -1);
              sprites[index].decodeFrames(0, 6, -1, -1);

              sprites[index].finishLoad();
            } else {
              sprites[index].decodeFrames(0, 0, -1, -1);

              sprites[index].finishLoad();
            }
          } else if (index == 25 && currentLevel == 1) {
            sprites[index].decodeFrames(0, 0, 2, -1);
            sprites[index].decodeFrames(0, 9, -1, -1);

            sprites[index].finishLoad();
          } else {
            sprites[index].decodeFrames(0, 0, -1, -1);

            sprites[index].finishLoad();
          }

          System.gc();
        }
      }
    } else if (frameCount == 76) {
      // Only values of tileSet that index resourceCache are valid here.
      tileData = resourceCache[tileSet - 0];
      buttonPanels = new Sprite2[20];

      effectBuffer = new Sprite2[20];
      activeSprites = new Sprite2[232];

      bonusPanels = new Sprite2[8];
      effectSlots = new Sprite2[32];
      npcPanels = new Sprite2[16];
      coinSprites = new Sprite2[48];
      bulletSlots = new Sprite2[150];
      enemyPanels = new Sprite2[8];
      crateSprites = new Sprite2[8];
      coinPanels = new Sprite2[16];
      doorPanels = new Sprite2[32];
      keySlots = new Sprite2[16];
      bossSprites = new Sprite2[32];
      portalSlots = new Sprite2[16];
      blockSlots = new Sprite2[160];
      bridgePanels = new Sprite2[64];
      beamSprites = new Sprite2[32];
      effectObjects = new Sprite2[32];
      gemSlots = new Sprite2[16];
      coinSlots = new Sprite2[8];
      chestPanels = new Sprite2[8];
      rockSprites = new Sprite2[8];
      bookPanels = new Sprite2[32];
      barrelPanels = new Sprite2[8];
      cratePanels = new Sprite2[8];
      fanSlots = new Sprite2[2];
      gatePanels = new Sprite2[1];
      robotSprites = new Sprite2[20];
      droneSprites = new Sprite2[8];
      fireSlots = new Sprite2[16];
      crateSlots = new Sprite2[16];
      exitSlots = new Sprite2[3];
      beltSlots = new Sprite2[16];
      bellPanels = new Sprite2[1];
      // The player is built with type 18954, the same type saveState leaves out of its snapshot.
      player = new Sprite2(18954, 0, 0, 0, null);
      player.vars[59] = 0;
      Sprite2.player = player;

      System.gc();
    } else if (frameCount == 3) {
      // The camera must exist before loadLevelData, which ends by setting camera.x and camera.y.
      camera = new Sprite2();
      Sprite2.camera = camera;

      loadLevelData(currentLevel);
      System.gc();
    } else if (frameCount == 4) {
      loadStageSprites();

      if (tileSet == 1 && currentLevel != 2) {
        fontSmall.renderMode = 1;
      }

      System.gc();
    } else if (frameCount == 78) {
      applyLevelSprites();
    } else if (frameCount == 77) {
      resetState(3);
      saveRecords(true);
      System.gc();
    } else if (frameCount == 149) {
      frameCount = 0;
      screen = 42;

      stageIndex = 0;
      spriteIndex = 0;
    }

    Thread.yield();
  }

  /**
   * Scans the level's object records for type 1 to set resultFlags; it uses the same record layout
   * as loadObjects but creates no actors.
   */
  private static void readResultFlags() {
    System.gc();

    int offset = 0;
    int[] values = new int[23];
    int[] params = new int[20];

    loadDataFile("/l0b", false);

    byte[] data = getChunkData(0 + currentLevel);

    resultFlags = new boolean[2];

    for (int i = 0; i < 2; i++) {
      resultFlags[i] = false;
    }

    while (offset < data.length) {
      for (int i = 0; i < 23; i++) {
        values[i] = 0;
      }

      // Each record is a count byte followed by that many little-endian 16-bit values; the short
      // cast sign-extends, so bytes 0xFF 0xFF give -1 and 0x34 0x12 give 0x1234.
      int count = data[offset++] & 0xFF;

      for (int j = 0; j < count; j++) {
        values[j] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
      }

      int type = values[0];

      try {
        for (int k = 0; k < 20; k++) {
          // Record values 3 to 22 become params 0 to 19; values past count were zeroed above, so
          // short records read as zeros.
          params[k] = values[k + 3];
        }

        switch (type) {
          case 0:
            break;

          case 1:
            // For a type 1 record params[5] equal to 1 sets flag 0, 0 sets nothing, and any other
            // value sets flag 1.
            if (params[5] == 1) {
              resultFlags[0] = true;
              break;
            } else if (params[5] == 0) {
              break;
            }

            resultFlags[1] = true;
            break;

          default:
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    closeDataFile();
  }

  /**
   * Reads four layers from "/l0c"; layer i uses chunk 2i as header and chunk 2i + 1 as tile data,
   * so layer 2 reads chunks 4 and 5.
   */
  private static void loadLayers() {
    loadDataFile("/l0c", false);

    layerTileData = new byte[4][];
    layerPitch = new int[4];
    mapHeights = new int[4];
    layerWidth = new int[4];
    layerTileMaps = new short[4][];

    for (int i = 0; i < 4; i++) {
      byte[] header = getChunkData(i << 1);

      layerTileData[i] = getChunkData((i << 1) + 1);
      // Header layout: width at byte 0, height at byte 2, a count byte at 4, then count 16-bit
      // tile mappings from byte 5; layerWidth stores width times height.
      layerPitch[i] = readShortLE(header, 0);
      mapHeights[i] = readShortLE(header, 2);
      layerWidth[i] = layerPitch[i] * mapHeights[i];

      try {
        int count = header[4] & 0xFF;

        layerTileMaps[i] = new short[count];

        int j = 0;
        int offset = 5;

        while (j < count) {
          layerTileMaps[i][j] = readShortLE(header, offset);

          j++;
          offset += 2;
        }

        System.gc();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    closeDataFile();
  }

  private static void loadTileSprites() {
    // Five slots are made but only indexes 0 to 3 are filled, from files named "/t" plus
    // tileIds[i].
    fontCache = new Sprite[5];

    for (int i = 0; i < 4; i++) {
      loadDataFile(new StringBuffer().append("/t").append(tileIds[i]).toString(), false);

      fontCache[i] = new Sprite();
      fontCache[i].load(getChunkData(0), 0);

      releaseChunk(0);

      closeDataFile();
    }
  }

  /**
   * Sets persistent on the four loaded fonts; if an entry is missing, the exception is caught and
   * printed and later entries are not marked.
   */
  private static void markFontCache() {
    try {
      for (int i = 0; i < 4; i++) {
        fontCache[i].persistent = true;
      }

      System.gc();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The /l0b and /l0a files keep their chunks in groups of nine, one per level, so level 2 reads
   * chunks 2, 11, 20 and 29 from each.
   */
  private static void loadLevelData(int offset) {
    loadedLevel = offset;

    System.gc();
    loadDataFile("/l0b", false);

    objectData = getChunkData(0 + offset);
    objectTable = getChunkData(9 + offset);

    // Strings for the level are loaded before the file is closed, since their chunks live in /l0b.
    loadStrings(3, getChunkData(18 + offset), getChunkData(27 + offset));
    closeDataFile();
    loadDataFile("/l0a", false);

    byte[] header = getChunkData(0 + offset);
    byte[] data = getChunkData(9 + offset);

    // The foreground header has the same layout as a layer header, and foregroundIndex ends up as
    // the cell count, width times height.
    foregroundTiles = data;
    mapWidth = readShortLE(header, 0);
    mapHeight = readShortLE(header, 2);
    foregroundIndex = mapWidth * mapHeight;

    try {
      int count = header[4] & 0xFF;

      foregroundTileMap = new short[count];

      int i = 0;

      int offset1 = 5;

      while (i < count) {
        foregroundTileMap[i] = readShortLE(header, offset1);

        i++;
        offset1 += 2;
      }

      System.gc();
    } catch (Exception e) {
      e.printStackTrace();
    }

    byte[] altHeader = getChunkData(18 + offset);

    altTileData = getChunkData(27 + offset);

    // The alternate map is optional and is parsed only when both its header and its data chunk are
    // present; otherwise altTileMap keeps its earlier value.
    if (altHeader != null && altTileData != null) {
      altMapWidth = readShortLE(altHeader, 0);
      altMapHeight = readShortLE(altHeader, 2);
      altMapArea = altMapWidth * altMapHeight;

      try {
        int count = altHeader[4] & 0xFF;

        altTileMap = new short[count];

        int i = 0;

        int offset1 = 5;

        while (i < count) {
          altTileMap[i] = readShortLE(altHeader, offset1);

          i++;
          offset1 += 2;
        }

        System.gc();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    closeDataFile();

    camera.x = 0;
    camera.y = 0;
  }

  /**
   * Loads the foreground tile sprite from the file for tileSet and, when tileSubIds gives
   * a value other than -1 for this level, a background tile sprite.
   */
  private static void loadStageSprites() {
    loadDataFile(new StringBuffer().append("/t").append(tileSet).toString(), false);

    fontSmall = new Sprite();

    fontSmall.load(getChunkData(0), 0);
    releaseChunk(0);
    closeDataFile();

    int subId;

    if ((subId = tileSubIds[currentLevel]) != -1) {
      loadDataFile(new StringBuffer().append("/t").append(subId).toString(), false);

      backSprite = new Sprite();

      backSprite.load(getChunkData(0), 0);
      releaseChunk(0);
      closeDataFile();
    }
  }

  /**
   * Decodes only the tile images each map uses; the background sprite is processed only when an
   * alternate map was read.
   */
  private static void applyLevelSprites() {
    try {
      remapSpriteFrames(fontSmall, foregroundIndex, foregroundTiles, foregroundTileMap);

      fontSmall.finishLoad();

      if (altTileMap != null) {
        remapSpriteFrames(backSprite, altMapArea, altTileData, altTileMap);

        backSprite.finishLoad();
      }

      System.gc();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Decodes only the images referenced by the tiles used in the map.
  private static void remapSpriteFrames(
      Sprite sprite, int count, byte[] data, short[] map) {
    // Three passes: mark frames used by map cells, mark the images those frames' modules use, then
    // decode each marked image alone.
    int[] flags = new int[sprite.frameModuleCounts.length];
    int[] frames = new int[sprite.imageCount];

    for (int i = 0; i < sprite.frameModuleCounts.length; i++) {
      flags[i] = 0;
    }

    for (int i = 0; i < count; i++) {
      short mapped;

      // Each cell byte (0 to 255) selects a mapping entry, and negative entries are skipped.
      if ((mapped = map[data[i] & 0xFF]) >= 0 && mapped != 65535) {
        flags[mapped] = 1;
      }
    }

    for (int i = 0; i < flags.length; i++) {
      if (flags[i] == 1) {
        int n = sprite.frameModuleCounts[i] & 0xFF;

        for (int j = 0; j < n; j++) {
          // Module records are four bytes each and the first byte is the image index; a frame
          // starting at module 10 with two modules reads bytes 40 and 44.
          int k = (sprite.frameModuleStarts[i] + j) << 2;

          frames[sprite.moduleData[k] & 0xFF] = 1;
        }
      }
    }

    for (int i = 0; i < frames.length; i++) {
      if (frames[i] == 1) {
        sprite.decodeFrames(0, i, i, -1);
      }
    }
  }

  /**
   * Creates the level's actors from objectData, one per record, using the record layout of
   * readResultFlags, then reapplies saved state for the same level.
   */
  private static void loadObjects() {
    objectIndex = 0;
    objectsLoading = true;

    int pos = 0;

    killCount = 0;

    int[] values = new int[23];
    int[] params = new int[20];
    byte[] objects = objectData;

    loadedFlag = 0;

    while (pos < objects.length) {
      for (int i = 0; i < 23; i++) {
        values[i] = 0;
      }

      int count = objects[pos++] & 0xFF;

      for (int j = 0; j < count; j++) {
        values[j] = (short) ((objects[pos++] & 0xFF) + ((objects[pos++] & 0xFF) << 8));
      }

      int type = values[0];

      try {
        int x = values[1];
        int y = values[2];
        // Record coordinates are scaled by 16/22, so x = 11 gives 176 / 22 = 8.
        int tileX = x * 16 / 22;
        int tileY = y * 16 / 22;

        for (int k = 0; k < 20; k++) {
          params[k] = values[k + 3];
        }

        int spriteId = -1;
        int slot = -1;

        if (type == 0) {
          loadedFlag = 1;

          // The spawn point from the map is used only when no checkpoint is saved; it is stored
          // shifted left by 8, so tile 8 becomes 2048.
          if (checkpointX == -1 && checkpointY == -1) {
            checkpointX = tileX << 8;
            checkpointY = tileY << 8;
            checkFacing = params[0] != 0;
          }

          registerSprite(player);

          player.place(18954, checkpointX, checkpointY, checkFacing, params[1]);
          followPlayer();

          camera.x = savedCameraX;
          camera.y = savedCameraY;

          cameraLockY = -1;
          cameraX3 = -1;
        } else {
          // objectTypes packs the sprite id in bits 8 to 23 and a slot in the low byte; (7 << 8) |
          // 254 gives sprite 7 with a slot chosen by pickSpawnType, 255 means no slot, 253 means
          // pickStageType.
          spriteId = objectTypes[type] >> 8 & 0xFFFF;

          if ((slot = objectTypes[type] & 0xFF) == 254) {
            slot = pickSpawnType();
          } else if (slot == 255) {
            slot = -1;
          } else if (slot == 253) {
            slot = pickStageType();
          }
        }

        // Type 0 leaves spriteId at -1, so the player record never creates a second Sprite2.
        if (spriteId >= 0) {
          new Sprite2(spriteId, slot, tileX, tileY, params);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    objectsLoading = false;

    restoreState();

    // A saved background mode is replayed through handleEvent only after all actors exist and
    // saved state is restored.
    if (backgroundMode != 0) {
      handleEvent(backgroundMode, 1);
    }

    System.gc();
  }

  private static int pickSpawnType() {
    return tileSet == 0 ? 10 : 12;
  }

  /**
   * Levels 3, 4 and 5 give 31, levels 10 and 13 give 40, and all other levels give 22.
   */
  private static int pickStageType() {
    if (currentLevel != 5 && currentLevel != 3 && currentLevel != 4) {
      if (currentLevel == 10 || currentLevel == 13) {
        return 40;
      } else {
        return 22;
      }
    } else {
      return 31;
    }
  }

  /**
   * Clears the checkpoint; -1 coordinates make loadObjects take the spawn from the map, and
   * lastLevel is left unchanged.
   */
  private static void resetSaveState() {
    checkpointX = -1;
    checkpointY = -1;
    checkFacing = false;
    backgroundMode = 0;
    savedObjects = null;

    removedCount = 0;
    savedCount = 0;
    excludedCount = 0;

    checkpointFlags[0] = 0;
  }

  /**
   * Saves every active actor except types 18954, 1042, 1043 and 1053, and keeps type 19211 only in
   * state 2 or 3; the array size 232 matches activeSprites.
   */
  private static void saveState() {
    lastLevel = currentLevel;
    savedCount = 0;
    savedObjects = new int[232][];

    System.gc();

    for (int i = 0; i < actorCount; i++) {
      if (((activeSprites[i].type == 19211 &&
                  (activeSprites[i].state == 3 || activeSprites[i].state == 2)) ||
              activeSprites[i].type != 19211) &&
          activeSprites[i].type != 18954 &&
          activeSprites[i].type != 1042 &&
          activeSprites[i].type != 1043 &&
          activeSprites[i].type != 1053) {
        savedObjects[savedCount] = activeSprites[i].serialize();

        savedCount++;
      }
    }

    // The removed-id list is copied so it survives the reload that reset removedCount.
    for (int i = 0; i < removedCount; i++) {
      excludedIds[i] = removedIds[i];
    }

    excludedCount = removedCount;
    savedScrollY = drawnCount;
  }

  /**
   * Restores only when the reloaded level matches the saved one; each actor takes the saved record
   * whose first value equals its id.
   */
  private static void restoreState() {
    if (lastLevel != currentLevel) {
      return;
    }

    for (int i = 0; i < excludedCount; i++) {
      removedIds[i] = excludedIds[i];
    }

    removedCount = excludedCount;

    for (int i = 0; i < actorCount; i++) {
      for (int j = 0; j < savedCount; j++) {
        if (savedObjects[j][0] == activeSprites[i].id) {
          activeSprites[i].restore(savedObjects[j]);
        }
      }
    }

    drawnCount = savedScrollY;
  }
}
