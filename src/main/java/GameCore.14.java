/*
 * Loads a level's map layers, object list and scripts from chunked resource files, builds tile
 * sprite sheets holding only the modules the map uses, and spawns the level's actors. It also
 * moves actors between scenes and runs cutscene scripts. All of this goes through static fields,
 * so order matters. loadLevel must run before loadTileset, and both before loadLayers; enterStage
 * then reads the object list in byteTableC. startScene records a target position and player stats
 * and snapshots actors through backupSprites. The next enterStage uses that target and calls
 * restoreSprites, which only acts when the level is unchanged. startScript walks the scripts in
 * byteTableD and endScene undoes its player and camera changes.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCore extends Canvas implements Runnable {

    public static boolean soundEnabled;
    public static int screenState;
    public static int subTimer = 0;
    public static int introFlags;
    public static SpriteSheet fontSprite;
    public static SpriteSheet bannerSprite2;
    public static SpriteSheet backLayer;
    public static SpriteSheet frontLayer;
    public static SpriteSheet menuSprite;
    public static Actor camera;
    public static Actor player;
    public static boolean shakeCamera;
    public static int currentPlayer;
    public static int difficulty;
    public static int currentLevel;
    public static int enemyY;
    public static int bestScore;
    public static int enemiesTotal;
    public static int bonusCount3;
    public static int comboCount;
    public static int bonusBase;
    public static int bannerTime;
    public static byte flagByte;
    public static int bonusCoins;
    public static byte[] doorBytes;
    public static byte[] saveBuffer;
    public static int[] frameHits;
    public static int[] cellCodes;
    public static int charPosition;
    public static int dataOffsetB;
    public static int activeSpriteIndex;
    public static int cameraY;
    public static int dragStartX2;
    public static int dragStartY;
    public static int dragX2;
    public static int dragY2;
    public static int pendingAction2;
    public static int elapsedTicks;
    public static int bonusTime;
    public static Actor[] sprites2;
    public static int spriteCount;
    public static Actor[] actorList;
    public static int actorCount;
    public static Actor[] items;
    public static int itemCount;
    public static int imageCacheTimerA;
    public static int imageCacheTimerB;
    public static int imageCacheTimerC;
    public static int altTileCols;
    public static int altTileRows;
    public static int altTileCount;
    public static short[] imageCacheWidths;
    public static byte[] byteTableA;
    public static short[] imageCacheOffsets;
    public static byte[] byteTableB;
    public static int chunkIndexA;
    public static int[][] imageCacheCoords;
    public static int imageCacheWidth2;
    public static int chunkIndexB;
    public static int imageCacheFlags2;
    public static int chunkIndexC;
    public static int chunkIndexD;
    public static int chunkCursor2;
    public static boolean chunkDone;
    public static int chunkOffset;
    public static int[] chunkSizes;
    public static boolean imageCacheLocked2;
    public static int frameDelay;
    public static int imageCacheScaleY;
    public static int[] imageCacheMapA;
    public static int imageCacheMapCount;
    public static int[] imageCacheMapB;
    public static int imageCacheMapLength;
    public static byte[] byteTableC;
    public static byte[] byteTableD;
    public static boolean gameOverFlag;
    public static boolean allowPaused;
    public static int cutsceneStep;
    public static int imageCacheMaxTimer;
    public static int dashTime;
    public static int dashSpeed;
    public static int imageCacheShiftTime;
    public static int imageCacheShiftAmount;
    public static int fallTime;
    public static boolean airborne;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int ammoA;
    public static int ammoB;
    public static int ammoC;
    public static Actor[] actors;
    public static int[] actorOffsets;
    public static int imageCacheLoadMax;
    public static int cursorFrame;
    public static int cursorTime;
    public static int cameraStartX;
    public static int cameraStartY;
    /**
     * chunkBase picks one entry from groups spaced 14 chunks apart. In /l0b, offsets 0, 14, 28 and
     * 42 give the object list, the scripts and the two text inputs. In /l0a they give the main
     * layer's header and cells, then the alternate layer's header and cells. Each file is closed
     * before the next one is opened.
     */
    private static void loadLevel(int chunkBase) {
        chunkIndexA = chunkBase;
        System.gc();
        loadChunks("/l0b", false);
        byteTableC = readChunk(0 + chunkBase, false);
        byteTableD = readChunk(14 + chunkBase, false);
        loadTextBlock(3, readChunk(28 + chunkBase, false), readChunk(42 + chunkBase, false));
        closeChunks();
        loadChunks("/l0a", false);
        byte[] header = readChunk(0 + chunkBase, false);
        byteTableA = readChunk(14 + chunkBase, false);
        // header holds little-endian 16-bit values: columns, rows, then a tile index table
        imageCacheTimerA = (short)(header[0] & 255 | (header[1] & 255) << 8);
        imageCacheTimerB = (short)(header[2] & 255 | (header[3] & 255) << 8);
        imageCacheTimerC = imageCacheTimerA * imageCacheTimerB;
        // The header's fifth byte counts the 16-bit entries that start at byte 5. With a count of
        // 3, bytes 5 to 10 are read as three little-endian shorts.
        imageCacheWidths = new short[header[4] & 255];
        int i = 0;
        int k    = 5;
        do {
            if(i >= imageCacheWidths.length) {
                break;
            }
            imageCacheWidths[i] = (short)((header[k] & 255) + ((header[k + 1] & 255) << 8));
            i++;
            k += 2;
        } while(true);
        System.gc();
        header = readChunk(28 + chunkBase, false);
        byteTableB = readChunk(42 + chunkBase, false);
        // The alternate layer is optional: its fields are assigned only when both its header chunk
        // and its cell chunk exist.
        if(header != null && byteTableB != null) {
            altTileCols = (short)(header[0] & 255 | (header[1] & 255) << 8);
            altTileRows = (short)(header[2] & 255 | (header[3] & 255) << 8);
            altTileCount = altTileCols * altTileRows;
            imageCacheOffsets = new short[header[4] & 255];
            i = 0;
            int j = 5;
            do {
                if(i >= imageCacheOffsets.length) {
                    break;
                }
                imageCacheOffsets[i] = (short)((header[j] & 255) + ((header[j + 1] & 255) << 8));
                i++;
                j += 2;
            } while(true);
            System.gc();
        }
        closeChunks();
        // The camera is put back at the origin so that no position from the previous level carries
        // over.
        camera.posX = 0;
        camera.posY = 0;
    }

    private static void loadTileset() {
        // The tileset file name comes from enemyY, so a value of 3 opens "/t3". Chunk 0 is
        // unloaded once the sheet has parsed it, before the file is closed.
        loadChunks((new StringBuffer()).append("/t").append(enemyY).toString(), false);
        backLayer = new SpriteSheet();
        backLayer.load(readChunk(0, true), 0);
        unloadChunk(0);
        closeChunks();
        // An entry of -1 in frameHits for this level means the level has no second tileset.
        int altTileset = frameHits[currentLevel];
        if(altTileset != -1) {
            loadChunks((new StringBuffer()).append("/t").append(altTileset).toString(), false);
            bannerSprite2 = new SpriteSheet();
            bannerSprite2.load(readChunk(0, true), 0);
            unloadChunk(0);
            closeChunks();
        }
    }

    /**
     * This needs backLayer and the main map from the two loaders above. A non-null
     * imageCacheOffsets also needs bannerSprite2 from loadTileset.
     */
    private static void loadLayers() {
        markUsedTiles(backLayer, imageCacheTimerC, byteTableA, imageCacheWidths);
        backLayer.createImages();
        if(imageCacheOffsets != null) {
            markUsedTiles(bannerSprite2, altTileCount, byteTableB, imageCacheOffsets);
            bannerSprite2.createImages();
        }
        System.gc();
    }

    // Loads only the modules used by the tiles that appear in the map data.
    private static void markUsedTiles(SpriteSheet anim, int count, byte[] data, short[] indexMap) {
        int[] used = new int[anim.frameCounts.length];
        int[] usedIndices = new int[anim.moduleCount];
        for(int i = 0; i < anim.frameCounts.length; i++) {
            used[i] = 0;
        }
        // Each map cell byte indexes indexMap, and the entry it finds is an animation index;
        // negative entries are skipped. A cell byte of 5 with indexMap[5] equal to 12 marks
        // animation 12 as used.
        for(int i = 0; i < count; i++) {
            short mapped;
            if((mapped = indexMap[data[i] & 255]) >= 0 && mapped != 0xffff) {
                used[mapped] = 1;
            }
        }
        for(int i = 0; i < used.length; i++) {
            if(used[i] == 1) {
                int frames = anim.frameCounts[i] & 255;
                for(int j = 0; j < frames; j++) {
                    // Addition binds tighter than the shift, so the slot is (offset + j) * 4,
                    // since each frame record is four bytes whose first byte is a module index.
                    // With offset 10 and j 2, the slot is 48.
                    int slot = anim.frameOffsets[i] + j << 2;
                    usedIndices[anim.frameData[slot] & 255] = 1;
                }
            }
        }
        for(int i = 0; i < usedIndices.length; i++) {
            if(usedIndices[i] == 1) {
                // Only modules reached through some used frame are loaded, one module per call.
                anim.loadModules(0, i, i, -1);
            }
        }
    }

    private static void enterStage() {
        int k;
        // The save bookkeeping runs only while soundEnabled is set. It reads a 40-byte block,
        // based at 0 for level 3 and at 160 otherwise, plus difficulty times 40. At level 1 and
        // difficulty 2 that is bytes 240 to 279. Bytes equal to 2 are cleared first, then all
        // forty are summed into doorBytes.
        if(soundEnabled) {
            flagByte = 0;
            int l = (currentLevel == 3 ? 0 : 160) + difficulty * 40;
            int i = 0;
            for(k = l; k < l + 40; k++) {
                if(saveBuffer[k] == 2) {
                    saveBuffer[k] = 0;
                }
                i += saveBuffer[k];
            }

            doorBytes[(currentLevel * 4) + difficulty] = (byte)i;
        }
        frameDelay = 0;
        imageCacheLocked2 = true;
        int height = 0;
        k = 0;
        enemiesTotal = 0;
        comboCount = 0;
        int[] fields = new int[23];
        int[] values = new int[20];
        byte[] data = byteTableC;
        imageCacheMapLength = 0;
        // Each record is a count byte followed by that many little-endian shorts: type, x, y, then
        // up to 20 values. fields is cleared for every record, so a short record leaves its
        // missing values at zero.
        while(height < data.length) {
            for(int i = 0; i < 23; i++) {
                fields[i] = 0;
            }

            int kind = data[height++] & 255;
            for(int j = 0; j < kind; j++) {
                fields[j] = (short)((data[height++] & 255) + ((data[height++] & 255) << 8));
            }

            kind = fields[0];
            int x = fields[1];
            int y = fields[2];
            // Map units are scaled by 16/22 with truncation, so an x of 44 gives 32 and an x of 45
            // also gives 32.
            int gridX = ((x * 16) / 22);
            int gridY = ((y * 16) / 22);
            for(int i = 0; i < 20; i++) {
                values[i] = fields[i + 3];
            }
            int actorIndex = -1;
            int actorType = -1;
            if(kind == 0) {
                imageCacheMapLength = 1;
                // startScene leaves a target in chunkIndexC and chunkIndexD, and that target wins.
                // Only when both are -1, as after resetSceneState, is the map's start used.
                // Positions keep 8 fractional bits, so grid 32 becomes 8192.
                if(chunkIndexC == -1 && chunkIndexD == -1) {
                    chunkIndexC = gridX << 8;
                    chunkIndexD = gridY << 8;
                    chunkDone = values[0] != 0;
                }
                addActor(player);
                player.reset(18954, chunkIndexC, chunkIndexD, chunkDone, values[1], values[4]);
                updateCamera();
                // The camera jumps to the start point that updateCamera worked out, so it does not
                // scroll in from its old place.
                camera.posX = cameraStartX;
                camera.posY = cameraStartY;
                cursorTime = cursorFrame = -1;
            } else {
                // A cellCodes entry keeps the actor index in bits 8 to 23 and the type in the low
                // byte. Type 255 means none, 253 means the world's sprite type, and 254 means
                // defaultTarget, which also yields -1.
                actorIndex = cellCodes[kind] >> 8 & 65535;
                actorType = cellCodes[kind] & 255;
                if(actorType == 254) {
                    actorType = defaultTarget();
                } else
                if(actorType == 255) {
                    actorType = -1;
                } else
                if(actorType == 253) {
                    actorType = spriteTypeForWorld();
                }
            }
            if(actorIndex >= 0) {
                // The reference is not kept here. Records whose cellCodes give a negative index
                // make no actor.
                new Actor(actorIndex, actorType, gridX, gridY, values);
            }
        }
        // imageCacheLocked2 stays set for the whole spawn loop. restoreSprites runs only after
        // every actor exists, so saved states can find their actors.
        imageCacheLocked2 = false;
        restoreSprites();
        if(chunkOffset != 0) {
            // A nonzero offset recorded by startScene is replayed as a command once the stage is
            // built.
            handleCommand(chunkOffset, 1);
        }
        elapsedTicks = chunkCursor2;
        System.gc();
    }

    private static int defaultTarget() {
        return -1;
    }

    private static int spriteTypeForWorld() {
        // Levels 2, 6 and 11 use type 44, levels 4 and 10 use type 37, and every other level uses
        // 49.
        if(currentLevel == 2 || currentLevel == 6 || currentLevel == 11) {
            return 44;
        }
        if(currentLevel == 4 || currentLevel == 10) {
            return 37;
        }
        return 49;
    }

    private static void resetSceneState() {
        // Setting both values to -1 makes the next enterStage use the map's own player start.
        // Clearing chunkSizes[0] drops the pending marker that startScene sets to 1.
        chunkIndexC = chunkIndexD = -1;
        chunkCursor2 = 0;
        chunkDone = false;
        chunkOffset = 0;
        imageCacheCoords = null;
        imageCacheScaleY = 0;
        imageCacheWidth2 = 0;
        imageCacheMapCount = 0;
        chunkSizes[0] = 0;
    }

    private static void backupSprites() {
        chunkIndexB = currentLevel;
        imageCacheWidth2 = 0;
        // At most 500 actor states fit in the buffer.
        imageCacheCoords = new int[500][];
        System.gc();
        for(int i = 0; i < spriteCount; i++) {
            // Taken together, the two tests keep type 19211 only in state 2 or 3 and keep every
            // other type. Types 18954, 1042, 1043, 136 and 1053 are then left out.
            if(sprites2[i].typeId == 19211 && (sprites2[i].state == 3 || sprites2[i].state == 2) || sprites2[i].typeId == 92 && sprites2[i].state == 7 || sprites2[i].typeId != 19211) {
                    if(sprites2[i].typeId != 18954 && sprites2[i].typeId != 1042 && sprites2[i].typeId != 1043 && sprites2[i].typeId != 136 && sprites2[i].typeId != 1053) {
                        imageCacheCoords[imageCacheWidth2] = sprites2[i].saveState();
                        imageCacheWidth2++;
                    }
            }
        }

        for(int i = 0; i < imageCacheScaleY; i++) {
            imageCacheMapB[i] = imageCacheMapA[i];
        }

        // The imageCacheMapA entries and currentPlayer are saved next to the actor states so
        // restoreSprites can put them back.
        imageCacheMapCount = imageCacheScaleY;
        imageCacheFlags2 = currentPlayer;
    }

    private static void restoreSprites() {
        // Saved state is applied only to the level it was taken from; on any other level nothing
        // is restored.
        if(chunkIndexB != currentLevel) {
            return;
        }
        for(int i = 0; i < imageCacheMapCount; i++) {
            imageCacheMapA[i] = imageCacheMapB[i];
        }

        imageCacheScaleY = imageCacheMapCount;
        for(int i = 0; i < spriteCount; i++) {
            for(int j = 0; j < imageCacheWidth2; j++) {
                // A saved record is matched to an actor by comparing its first element with the
                // actor's animFrame. If several records match, the last one wins.
                if(imageCacheCoords[j][0] == sprites2[i].animFrame) {
                    sprites2[i].restoreState(imageCacheCoords[j]);
                }
            }
        }

        currentPlayer = imageCacheFlags2;
    }

    private static void updateSprites() {
        for(int i = 0; i < actorCount; i++) {
            Actor unit;
            (unit = actorList[i]).updateHitState();
            // When hit flag 1 is set, an actor already in state or phase 2 is destroyed and has
            // bit 30 of its flags cleared; any other actor is clamped to its range instead.
            if(unit.hasHitFlag(1)) {
                if(unit.state == 2 || unit.phase == 2) {
                    unit.state = unit.phase = 2;
                    unit.attributes[29] = unit.attributes[14] = -1;
                    unit.destroy(true);
                    unit.flags &= 0xbfffffff;
                } else {
                    snapToPlatform(unit);
                }
            }
        }

        for(int i = 0; i < itemCount; i++) {
            Actor unit;
            (unit = items[i]).updateHitState();
            if(unit.hasHitFlag(1)) {
                if(unit.state == 2 || unit.phase == 2) {
                    // Items only set state to 2 and clear attribute 17, unlike actors, which also
                    // set phase and clear attributes 14 and 29.
                    unit.state = 2;
                    unit.attributes[17] = -1;
                    unit.destroy(true);
                    unit.flags &= 0xbfffffff;
                } else {
                    snapToPlatform(unit);
                }
            }
        }
    }

    private static void snapToPlatform(Actor unit) {
        if(unit.typeId != 19211 && unit.typeId != 17420 && unit.typeId != 92) {
            return;
        }
        // Only types 19211 and 17420 are moved, and only when posX lies outside the range from
        // attributes[5] to attributes[6].
        if(unit.typeId == 92 || unit.posX >= unit.attributes[5] && unit.posX <= unit.attributes[6]) {
            return;
        }
        // The actor goes to the bound farther from the player. With the player at 100 and a range
        // of 0 to 80, the distances are 100 and 20, so posX becomes 0.
        if(abs(player.posX - unit.attributes[5]) > abs(player.posX - unit.attributes[6])) {
            unit.posX = unit.attributes[5];
        } else {
            unit.posX = unit.attributes[6];
        }
    }

    public static void startScene(int tileX, int tileY, boolean done, int offset) {
        // The tile is stored with 8 fractional bits, as enterStage expects when it places the
        // player.
        chunkIndexC = tileX << 8;
        chunkIndexD = tileY << 8;
        chunkCursor2 = elapsedTicks;
        chunkDone = done;
        chunkOffset = offset;
        // Slot 0 marks a pending transfer, and slots 1 to 14 carry the player's stats and
        // counters; slot 6 is not written.
        chunkSizes[0] = 1;
        chunkSizes[1] = player.attributes[5];
        chunkSizes[2] = player.attributes[6];
        chunkSizes[3] = player.attributes[13];
        chunkSizes[4] = player.attributes[14];
        chunkSizes[5] = player.attributes[35];
        chunkSizes[7] = player.ammo;
        chunkSizes[8] = player.attributes[23];
        chunkSizes[9] = bonusBase;
        chunkSizes[10] = bestScore;
        chunkSizes[11] = player.attributes[43];
        chunkSizes[12] = bonusCount3;
        chunkSizes[13] = bannerTime;
        chunkSizes[14] = bonusCoins;
        backupSprites();
    }

    public static void startScript(int scriptIndex, int mode) {
        airborne = false;
        if(!gameOverFlag) {
            shakeCamera = gameOverFlag = true;
            cutsceneStep = 19;
        }
        if(scriptIndex < 0) {
            imageCacheMaxTimer = -1;
            player.flags |= 0x20000000;
            // Clearing the low 8 bits drops the fractional part of the camera position.
            cameraTargetX = camera.posX & 0xffffff00;
            cameraTargetY = camera.posY & 0xffffff00;
            ammoA = ammoB = ammoC = 0;
            return;
        }
        imageCacheMaxTimer = 0;
        // Entries start at offset 1 of byteTableD. With a first length of 5, script 1 starts at
        // offset 1 + 2 + 5 = 8.
        dashTime = 1;
        // Each script is stored as a little-endian length followed by its bytes
        dashSpeed = (short)((byteTableD[dashTime] & 255) + ((byteTableD[dashTime + 1] & 255) << 8));
        while(imageCacheMaxTimer < scriptIndex)  {
            imageCacheMaxTimer++;
            dashTime = dashTime + 2 + dashSpeed;
            dashSpeed = (short)((byteTableD[dashTime] & 255) + ((byteTableD[dashTime + 1] & 255) << 8));
        }
        // After this step dashTime points at the script's first byte and dashSpeed holds the
        // offset just past its end.
        dashTime += 2;
        dashSpeed = dashTime + dashSpeed;
        imageCacheShiftTime = dashTime;
        imageCacheShiftAmount = fallTime = 0;
        player.flags |= 0x20000000;
        cameraTargetX = camera.posX & 0xffffff00;
        cameraTargetY = camera.posY & 0xffffff00;
        ammoA = ammoB = ammoC = 0;
        actors = new Actor[16];
        actorOffsets = new int[32];
        activeSpriteIndex = -1;
        allowPaused = mode != 1 ? false : true;
        // In mode 1 the scene is stepped once at step 3, and the camera's position then becomes
        // both the target and the start before moving on to step 2.
        if(allowPaused) {
            cutsceneStep = 3;
            updateScene();
            cameraTargetX = ammoA = camera.posX;
            cameraTargetY = ammoB = camera.posY;
            ammoC = 0;
            cutsceneStep = 2;
        }
        // Script 1 of chunk base 0 is stepped through steps 3 and 2 at once.
        if(scriptIndex == 1 && chunkIndexA == 0) {
            cutsceneStep = 3;
            updateScene();
            cutsceneStep = 2;
            updateScene();
        }
    }

    private static void endScene() {
        if(!gameOverFlag) {
            return;
        } else {
            shakeCamera = false;
            gameOverFlag = false;
            allowPaused = false;
            imageCacheLoadMax = -1;
            // This sets bit 31 on the player and clears bits 29 and 23. Bit 29 was set by
            // startScript, and bit 23 is also cleared on every actor below.
            player.flags |= 0x80000000;
            player.flags &= 0xdfffffff;
            player.flags &= 0xff7fffff;
            player.state = 1;
            Actor.initCache();
            Actor.initCache();
            for(int i = 0; i < actorCount; i++) {
                actorList[i].flags &= 0xff7fffff;
            }

            // If the script placed actors[0], the player takes its facing bit and its position,
            // 1792 (7 whole units) above it.
            if(actors != null && actors[0] != null) {
                if((actors[0].flags & 1) != 0) {
                    player.flags |= 1;
                } else {
                    player.flags &= 0xfffffffe;
                }
                player.posX = actors[0].posX;
                player.posY = actors[0].posY - 1792;
            }
            actors = null;
            actorOffsets = null;
            lockInput(2);
            return;
        }
    }

}
