/*
 * Holds the game's shared state in static fields and manages it between stages. It saves and
 * restores progress in a record store, files each new sprite into typed lists, and empties those
 * lists and the level data when a stage resets. Each list is paired with a count field that marks
 * its filled prefix: registerSprite fills that prefix and clearSpriteLists empties it.
 * markSpriteDirty records removals by the index that registerSprite gave a sprite while objects
 * were loading. resetState and resetLevel chain these steps with calls into other classes, and
 * findLevelSegment with loadSection maps a global chunk number onto one level data file.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all callers and any instances share one copy of this state.
 */
public final class ResourceLoader extends Canvas implements Runnable {
    /**
     * Name of the record store that saveRecords opens, creating it when absent; a different name
     * would not find saves made under this one.
     */
    public static String saveName = "XIII2";
    public static int viewWidth;
    public static int viewHeight;
    public static int screen;
    public static String[] stringTable;
    public static int fadeLevel = 0;
    public static boolean paused = false;
    public static int menuIndex = 0;

    public static Sprite2 cursorSprite;
    public static Sprite2 cursorSprite2;
    public static Sprite2 camera;
    public static Sprite2 player;

    public static Sprite2 focusTarget;

    public static int levelEndState;
    public static int speedLevel2;
    public static boolean musicOn;
    public static boolean unlockedThird;
    public static boolean levelDone;
    public static boolean gameOver;
    public static int[] chunkOffsets;
    public static boolean soundOn;
    public static boolean blinking;
    public static int stageRank;
    public static int ammo;
    public static int difficulty;
    public static int currentLevel;
    public static int tileSet;
    public static int clearedCount;
    public static int killCount;
    public static int deathCount;
    public static int pointsTotal;
    public static int animStep;
    public static int scrollCountB;
    public static int animOffset;
    /**
     * saveRecords writes and reads indices 0..8 of these arrays, so each must hold at least nine
     * entries before a save or a load.
     */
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
    /**
     * Each row's length decides how many bytes saveRecords writes and reads for it, so row lengths
     * must match between save and load or every later field is read from the wrong offset.
     */
    public static byte[][] bonusGrid;
    public static byte[][] bonusFlags;
    /**
     * Stored as the last used byte of the save record; saveRecords copies it in and out and does
     * not compute or compare it.
     */
    public static byte checksum;
    public static int spentFlags;
    /**
     * Its full length goes into the save record, so its size must not change between a save and
     * the matching load.
     */
    public static byte[] flagBytes;
    public static int stageTimer;
    /**
     * Indexed by currentLevel right after a load, where currentLevel is clamped to 0..8, so it needs
     * at least nine entries.
     */
    public static int[] levelTileSets;

    public static boolean needsClear;

    public static int lastMessagePage;
    public static int charIndex;
    public static int scrollSpeed;
    public static int flashFlags;
    public static int fadeStep;
    public static int animFrame2;

    public static int loadStageSprites;
    public static int applyLevelSprites;
    public static int targetIndex;
    public static int messageId;
    public static int delayTicks;
    public static int introTicks;

    /**
     * Receives sprites of kind -1, at most 20 of them; buttonPanelCount is its fill count.
     */
    public static Sprite2[] buttonPanels;
    public static int buttonPanelCount;
    /**
     * Ring of 20 slots for kind-0 sprites, indexed by effectBufferCount modulo 20.
     */
    public static Sprite2[] effectBuffer;
    public static int effectBufferCount;
    /**
     * Every sprite of another kind, capped at 232 by registerSprite; actorCount is its fill count.
     */
    public static Sprite2[] activeSprites;
    public static int actorCount;
    /**
     * Gets the sprites whose typeId has bit 256 set; enemyCount is its fill count and
     * registerSprite does not bound it.
     */
    public static Sprite2[] bulletSlots;
    public static int enemyCount;
    public static Sprite2[] bonusPanels;
    public static int bonusPanelCount;
    public static Sprite2[] enemyPanels;
    public static int enemyPanelCount;
    public static Sprite2[] bulletSprites;
    public static int bulletSpriteCount;
    public static Sprite2[] effectSlots;
    public static int effectSlotCount;
    public static Sprite2[] npcPanels;
    public static int npcPanelCount;
    public static Sprite2[] coinSprites;
    public static int coinSpriteCount;
    public static Sprite2[] crateSprites;
    public static int crateSpriteCount;
    public static Sprite2[] coinPanels;
    public static int coinPanelCount;
    public static Sprite2[] doorPanels;
    public static int doorPanelCount;
    public static Sprite2[] keySlots;
    public static int keySlotCount;
    public static Sprite2[] bossSprites;
    public static int bossSpriteCount;
    public static Sprite2[] portalSlots;
    public static int portalCount;
    public static Sprite2[] blockSlots;
    public static int blockCount;
    public static Sprite2[] bridgePanels;
    public static int bridgeCount;
    public static Sprite2[] beamSprites;
    public static int beamCount;
    public static Sprite2[] gatePanels;
    public static int gateCount;
    public static Sprite2[] effectObjects;
    public static int effectCount;
    public static Sprite2[] coinSlots;
    public static int coinSlotCount;
    /**
     * Ring of 16 slots for typeId 87 that is filled only outside object loading; gemCount wraps
     * back to 0 before it would pass 16.
     */
    public static Sprite2[] gemSlots;
    public static int gemCount;
    public static Sprite2[] chestPanels;
    public static int chestCount;
    public static Sprite2[] rockSprites;
    public static int rockCount;
    public static Sprite2[] bookPanels;
    public static int bookCount;
    public static Sprite2[] cratePanels;
    public static int cratePanelCount;
    public static Sprite2[] barrelPanels;
    public static int barrelCount;
    public static Sprite2[] fanSlots;
    public static int fanCount;
    public static Sprite2[] robotSprites;
    public static int robotCount;
    public static Sprite2[] droneSprites;
    public static int droneCount;
    public static Sprite2[] fireSlots;
    public static int fireCount;
    public static Sprite2[] crateSlots;
    public static int crateSlotCount;
    public static Sprite2[] exitSlots;
    public static int exitCount;
    public static Sprite2[] beltSlots;
    public static int beltCount;
    public static Sprite2[] bellPanels;
    public static int bellCount;
    /**
     * Set by markSpriteDirty whenever any sprite gets the removal flag.
     */
    public static boolean actorsDirty;
    public static int[] layerPitch;
    public static int[] mapHeights;
    public static int[] layerWidth;
    public static short[][] layerTileMaps;
    public static byte[][] layerTileData;

    public static short[] foregroundTileMap;
    public static byte[] foregroundTiles;
    public static short[] altTileMap;
    public static byte[] altTileData;
    public static Image[] imageSheets;
    public static Image[] imageFrames;
    public static int loadedLevel;
    /**
     * Ascending first global chunk number of each levelNames entry; findLevelSegment reads the
     * first levelTotal entries.
     */
    public static int[] levelStartOffsets;

    public static String[] levelNames;
    public static int levelTotal;
    public static int lastLevel;
    public static int[] checkpointFlags;

    /**
     * While true, registerSprite gives sprites sequential indices and files them by the loading
     * set of typeIds; otherwise the index is -1 and the other set applies.
     */
    public static boolean objectsLoading;
    public static int objectIndex;
    public static int removedCount;
    /**
     * spriteIndex values of loaded sprites passed to markSpriteDirty, in call order; removedCount
     * is its fill count.
     */
    public static int[] removedIds;
    public static int excludedCount;
    /**
     * spriteIndex values that registerSprite skips during loading; only the first excludedCount
     * entries are checked.
     */
    public static int[] excludedIds;
    public static byte[] objectData;
    public static byte[] objectTable;

    public static boolean cinematicMode;
    public static boolean transitioning;
    public static Sprite2 dialogPanel;
    public static Sprite2 focusSprite;
    public static int captionId;
    public static int lockedRight;
    public static int lockedLeft;
    public static int freezeActive;
    public static boolean bossActive;

    public static int cameraX3;
    public static int cameraLockY;
    public static int lastPixelY;
    public static int lastPixelX;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int hitCount;
    public static int missCount;
    public static int comboCount;

    // save == true writes the game state to the record store, otherwise it is read back
    private static void saveRecords(boolean save) {
        // Starts as null so the closing block below can tell whether the open succeeded.
        RecordStore store = null;
        try {
            // Passing true creates the store when it is missing. Only the first record the
            // enumeration yields is used, and the save branch updates that record in place, so the
            // store holds one record.
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore(saveName, true)).enumerateRecords(null, null, false);
            int index;
            if (save) {
                // The whole 1000-byte buffer is stored, whatever length is used. The fixed fields
                // take 278 bytes, leaving 722 for bonusGrid, bonusFlags and flagBytes. Any
                // overflow throws inside the try, so nothing is written.
                byte[] buffer = new byte[1000];
                index = 0;

                // Booleans are stored as one byte each, 1 or 0.
                buffer[index++] = (byte) (soundOn ? 1 : 0);
                buffer[index++] = (byte) (musicOn ? 1 : 0);
                buffer[index++] = (byte) (unlockedThird ? 1 : 0);
                buffer[index++] = (byte) (blinking ? 1 : 0);
                // writeIntLE returns the index after the bytes it wrote, while the reader below
                // advances by 4 per readIntLE, so each int must take exactly four bytes.
                index = writeIntLE(buffer, index, (short) Sprite2.playerRecordValue);
                // One byte each; the reader masks with 0xFF, so 0..255 round-trip: 200 is stored
                // as -56 and read back as 200, while 300 keeps its low byte and comes back as 44.
                buffer[index++] = (byte) stageRank;
                buffer[index++] = (byte) currentLevel;
                buffer[index++] = (byte) ammo;
                buffer[index++] = (byte) difficulty;
                // Six int arrays of nine entries follow, 216 bytes in all, in the same order the
                // load branch reads them.
                for (int i = 0; i < 9; ++i) {
                    index = writeIntLE(buffer, index, enemyX[i]);
                }
                for (int i = 0; i < 9; ++i) {
                    index = writeIntLE(buffer, index, enemyY[i]);
                }
                for (int i = 0; i < 9; ++i) {
                    index = writeIntLE(buffer, index, enemyVx[i]);
                }

                for (int i = 0; i < 9; ++i) {
                    index = writeIntLE(buffer, index, enemyVy[i]);
                }

                for (int i = 0; i < 9; ++i) {
                    index = writeIntLE(buffer, index, bestDifficulties[i]);
                }
                for (int i = 0; i < 9; ++i) {
                    index = writeIntLE(buffer, index, bestScores[i]);
                }
                // Five byte arrays of nine entries follow, 45 bytes.
                for (int i = 0; i < 9; ++i) {
                    buffer[index++] = bestRanks[i];
                }
                for (int i = 0; i < 9; ++i) {
                    buffer[index++] = bonusFound[i];
                }
                for (int i = 0; i < 9; ++i) {
                    buffer[index++] = enemyFrameC[i];
                }
                for (int i = 0; i < 9; ++i) {
                    buffer[index++] = clearedLevels[i];
                }
                for (int i = 0; i < 9; ++i) {
                    buffer[index++] = enemyFrameE[i];
                }
                // Rows are written one after another with no length prefix, so the load side
                // relies on the current row lengths.
                for (int i = 0; i < 9; ++i) {
                    for (int ii = 0; ii < bonusGrid[i].length; ii++) {
                        buffer[index++] = bonusGrid[i][ii];
                    }
                }
                for (int i = 0; i < 9; ++i) {
                    for (int ii = 0; ii < bonusFlags[i].length; ii++) {
                        buffer[index++] = bonusFlags[i][ii];
                    }
                }


                for (int i = 0; i < flagBytes.length; i++) {
                    buffer[index++] = flagBytes[i];
                }

                index = writeIntLE(buffer, index, spentFlags);


                // The index is not advanced because nothing follows the checksum.
                buffer[index] = checksum;

                // Overwriting the existing record rather than adding another keeps the
                // first-record rule of the load branch true.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), buffer, 0, buffer.length);
                } else {
                    store.addRecord(buffer, 0, buffer.length);
                }
            } else if (enumeration.hasNextElement()) {
                // The load branch reads fields in exactly the write order; a field added to one
                // branch must go at the same position in the other. When no record exists, every
                // field keeps its current value.
                byte[] record = store.getRecord(enumeration.nextRecordId());
                index = 0;
                // Any nonzero byte counts as true.
                soundOn = record[index++] != 0;
                musicOn = record[index++] != 0;
                unlockedThird = record[index++] != 0;
                blinking = record[index++] != 0;
                // readIntLE does not move the index, so each call is followed by an explicit
                // advance of 4.
                Sprite2.playerRecordValue = readIntLE(record, index);
                index+=4;
                stageRank=record[index++]&0xFF;
                currentLevel=record[index++]&0xFF;
                ammo=record[index++]&0xFF;
                difficulty=record[index++]&0xFF;
                // After the 0xFF mask currentLevel is never negative, so clamping the top end keeps
                // the levelTileSets index within 0..8; a stored 12 becomes 8.
                if (currentLevel >= 9) {
                    currentLevel = 8;
                }
                tileSet = levelTileSets[currentLevel];
                for (int i = 0; i < 9; ++i) {
                    enemyX[i] = readIntLE(record, index);
                    index+=4;
                }
                for (int i = 0; i < 9; ++i) {
                    enemyY[i] = readIntLE(record, index);index+=4;
                }
                for (int i = 0; i < 9; ++i) {
                    enemyVx[i] = readIntLE(record, index);index+=4;
                }
                for (int i = 0; i < 9; ++i) {
                    enemyVy[i] = readIntLE(record, index);index+=4;
                }
                for (int i = 0; i < 9; ++i) {
                    bestDifficulties[i] = readIntLE(record, index);index+=4;
                }
                for (int i = 0; i < 9; ++i) {
                    bestScores[i] = readIntLE(record, index);index+=4;
                }
                for (int i = 0; i < 9; ++i) {
                    bestRanks[i] = record[index++];
                }
                for (int i = 0; i < 9; ++i) {
                    bonusFound[i] = record[index++];
                }
                for (int i = 0; i < 9; ++i) {
                    enemyFrameC[i] = record[index++];
                }
                for (int i = 0; i < 9; ++i) {
                    clearedLevels[i] = record[index++];
                }
                for (int i = 0; i < 9; ++i) {
                    enemyFrameE[i] = record[index++];
                }
                for (int i = 0; i < 9; ++i) {
                    for (int ii = 0; ii < bonusGrid[i].length; ii++) {
                        bonusGrid[i][ii] = record[index++];
                    }
                }
                for (int i = 0; i < 9; ++i) {
                    for (int ii = 0; ii < bonusFlags[i].length; ii++) {
                        bonusFlags[i][ii] = record[index++];
                    }
                }

                for (int i = 0; i < flagBytes.length; ++i) {
                    flagBytes[i] = record[index++];
                }
                spentFlags= readIntLE(record, index);index+=4;
                // Read back as stored; no comparison against the loaded data is made here.
                checksum = record[index];
            }
            // Skipped when an exception is thrown earlier in the try.
            enumeration.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing sits in its own try so that it runs even when the body above failed.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Requests collection after the 1000-byte buffer or the read record goes out of use.
        System.gc();
    }

    // Files the sprite into the lists that match its kind and type
    public static void registerSprite(Sprite2 sprite) {
        // The index is taken before the exclusion check, so a skipped sprite still uses up its
        // number; with excludedIds {3}, the fourth sprite is dropped and the fifth still gets 4.
        if (objectsLoading) {
            sprite.spriteIndex = objectIndex++;
            // A match returns before the sprite reaches any list, including activeSprites.
            for (int i = 0; i < excludedCount; ++i) {
                if (sprite.spriteIndex == excludedIds[i]) {
                    return;
                }
            }
        } else {
            // -1 marks sprites made outside object loading; markSpriteDirty does not record them
            // in removedIds.
            sprite.spriteIndex = -1;
        }
        if (sprite.kind == -1) {
            // Past 20 entries the sprite is dropped from this list without notice.
            if (buttonPanelCount < 20) {
                buttonPanels[buttonPanelCount] = sprite;
                ++buttonPanelCount;
            }
        } else {
            if (sprite.kind == 0) {
                // Once 20 are stored, the oldest slot is overwritten; with effectBufferCount at 23
                // the sprite lands in slot 3.
                effectBuffer[effectBufferCount % 20] = sprite;
                ++effectBufferCount;
            } else {
                // Past 232 actors a sprite joins none of the lists below either.
                if (actorCount < 232) {
                    activeSprites[actorCount] = sprite;
                    ++actorCount;
                    // A bit test, so typeId 300 (256 + 44) qualifies; bulletSlots must be large
                    // enough for every such sprite, since no cap is checked.
                    if ((sprite.typeId & 256) != 0) {
                        bulletSlots[enemyCount] = sprite;
                        ++enemyCount;
                    }
                    // The two branches file disjoint typeId sets. A typeId from one set registered
                    // in the other mode lands only in activeSprites, plus bulletSlots when bit 256
                    // is set.
                    if (objectsLoading) {
                        // The tests are independent ifs, but the typeIds are distinct, so a sprite
                        // enters at most one typed list here.
                        if(sprite.typeId == 25){bonusPanels[bonusPanelCount] = sprite;++bonusPanelCount;}
                        if (sprite.typeId == 65) {
                            coinSprites[coinSpriteCount] = sprite;
                            ++coinSpriteCount;
                        }
                        if (sprite.typeId == 1093) {
                            coinPanels[coinPanelCount] = sprite;
                            ++coinPanelCount;
                        }
                        if (sprite.typeId == 73) {
                            doorPanels[doorPanelCount] = sprite;
                            ++doorPanelCount;
                        }
                        if (sprite.typeId == 74) {
                            keySlots[keySlotCount] = sprite;
                            ++keySlotCount;
                        }
                        if (sprite.typeId == 77) {
                            bossSprites[bossSpriteCount] = sprite;
                            ++bossSpriteCount;
                        }
                        if (sprite.typeId == 78) {
                            portalSlots[portalCount] = sprite;
                            ++portalCount;
                        }
                        if (sprite.typeId == 79) {
                            blockSlots[blockCount] = sprite;
                            ++blockCount;
                        }
                        if (sprite.typeId == 88) {
                            bridgePanels[bridgeCount] = sprite;
                            ++bridgeCount;
                        }
                        if (sprite.typeId == 109) {
                            fireSlots[fireCount] = sprite;
                            ++fireCount;
                        }
                        if (sprite.typeId == 81) {
                            beamSprites[beamCount] = sprite;
                            ++beamCount;
                        }
                        if (sprite.typeId == 104) {
                            gatePanels[gateCount] = sprite;
                            ++gateCount;
                        }
                        if (sprite.typeId == 86) {
                            effectObjects[effectCount] = sprite;
                            ++effectCount;
                        }
                        if (sprite.typeId == 89) {
                            coinSlots[coinSlotCount] = sprite;
                            ++coinSlotCount;
                        }
                        if (sprite.typeId == 91) {
                            chestPanels[chestCount] = sprite;
                            ++chestCount;
                        }
                        if (sprite.typeId == 93) {
                            rockSprites[rockCount] = sprite;
                            ++rockCount;
                        }
                        if (sprite.typeId == 94) {
                            bookPanels[bookCount] = sprite;
                            ++bookCount;
                        }
                        if (sprite.typeId == 97) {
                            fanSlots[fanCount] = sprite;
                            ++fanCount;
                        }
                        if (sprite.typeId == 106) {
                            robotSprites[robotCount] = sprite;
                            ++robotCount;
                        }
                        if (sprite.typeId == 107) {
                            droneSprites[droneCount] = sprite;
                            ++droneCount;
                        }
                        if (sprite.typeId == 112) {
                            crateSlots[crateSlotCount] = sprite;
                            ++crateSlotCount;
                        }
                        if (sprite.typeId == 113) {
                            exitSlots[exitCount] = sprite;
                            ++exitCount;
                        }
                        if (sprite.typeId == 114) {
                            beltSlots[beltCount] = sprite;
                            ++beltCount;
                        }
                        if (sprite.typeId == 117) {
                            bellPanels[bellCount] = sprite;
                            ++bellCount;
                        }
                    } else {
                        if (sprite.typeId == 64) {
                            effectSlots[effectSlotCount] = sprite;
                            ++effectSlotCount;
                        }
                        if (sprite.typeId == 121) {
                            npcPanels[npcPanelCount] = sprite;
                            ++npcPanelCount;
                        }
                        if (sprite.typeId == 96) {
                            cratePanels[cratePanelCount] = sprite;
                            ++cratePanelCount;
                        }
                        if (sprite.typeId == 101) {
                            barrelPanels[barrelCount] = sprite;
                            ++barrelCount;
                        }
                        if (sprite.typeId == 87) {
                            // Wrapping before the store keeps gemCount within 1..16, so the 17th
                            // gem overwrites slot 0 and clearSpriteLists stays in bounds.
                            if (gemCount >= 16) {gemCount = 0;}
                            gemSlots[gemCount] = sprite;
                            ++gemCount;
                        }
                    }
                }
            }
        }
    }

    // Remembers the sprite as removed and flags it for cleanup
    public static void markSpriteDirty(Sprite2 sprite) {
        // A null sprite is ignored, so callers need not check.
        if (sprite == null) {return;}
        // Only sprites numbered during loading are recorded; once removedIds is full, later ones
        // are not recorded, but they still get the flag below.
        if (sprite.spriteIndex != -1 && removedCount < removedIds.length) {
            removedIds[removedCount++] = sprite.spriteIndex;
        }
        // Sets bit 19 (524288) of the sprite's flags and raises actorsDirty for whatever later
        // pass reads them.
        sprite.flags |= 524288;
        actorsDirty = true;
    }

    /**
     * Bit 1 resets save state and empties the sprite lists, bit 2 zeroes the run counters and
     * calls loadObjects, and bit 4 runs the input, sound and screen steps. 255 sets all bits and
     * also keeps animOffset and clears the player. Exactly 4 refreshes the player, so
     * resetState(5) does neither. player must be non-null.
     */
    private static void resetState(int flags) {
        hitCount = 0;
        missCount = 0;
        loadStageSprites = 0;
        applyLevelSprites = 0;

        introTicks = 0;
        lockedLeft = 0;
        lockedRight = 0;
        freezeActive = 0;
        // Running before bit 2 means the lists are already empty when loadObjects runs in a call
        // with both bits set; clearSpriteLists also ends in resetCounters.
        if ((flags & 1) != 0) {
            resetSaveState();
            clearSpriteLists();
        }
        if ((flags & 2) != 0) {
            killCount = 0;
            deathCount = 0;
            clearedCount = 0;
            animStep = 0;
            pointsTotal = 0;
            scrollCountB = 0;
            // With bit 2 set, every value except 255 zeroes animOffset; 2 and 3 do, 255 keeps it.
            if (flags != 255) {
                animOffset = 0;
            }
            loadObjects();
        }
        if ((flags & 4) != 0) {
            lockInput(2);
            // resetCounters already sets these to -1 when bit 1 ran; setting them here covers
            // calls with bit 4 alone.
            cameraLockY = -1;
            cameraX3 = -1;
            needsClear = true;
            screen = 16;
            stopSounds();
            playSoundEffect(1);
        }

        // checkpointFlags must have at least one entry, since it is read on every call.
        if (currentLevel == 0 && checkpointFlags[0] == 0) {
            playScene(1, 0);
        }
        player.attributes[41] = 0;
        if (player.overlay != null) {
            player.overlay = null;
        }
        // Exact comparisons, not bit tests: only 255 clears the player and only 4 refreshes it.
        if (flags == 255) {
            player.clear();
        }
        if (flags == 4) {
            player.refresh();
        }
        levelDone = false;
        gameOver = false;
        // Runs last, after the player and the levelDone and gameOver flags are reset.
        updateCamera();
        wakeNearbyEnemies();
    }

    /**
     * Drops the references to the current level's tile maps, images, object data and one string
     * group so collection can reclaim them, then empties the sprite lists.
     */
    private static void resetLevel() {
        // camera may be null here, so only an existing one is reset.
        if (camera != null) {
            camera.state = 0;
            camera.versionKey = 0;
        }
        savedCameraX = 0;
        savedCameraY = 0;
        foregroundTileMap = null;
        foregroundTiles = null;
        imageSheets = null;
        altTileMap = null;
        altTileData = null;
        imageFrames = null;
        objectTable = null;
        objectData = null;
        unloadStrings(3);
        loadedLevel = -1;
        // Save state is kept when lastLevel equals currentLevel; with both at 2, resetSaveState is
        // skipped.
        if (lastLevel != currentLevel) {
            resetSaveState();
        }
        // Collection runs once the level references are gone; clearSpriteLists runs another
        // through resetCounters.
        System.gc();
        clearSpriteLists();
    }

    /**
     * Each list is nulled up to its count, then the count is zeroed, so no stale sprite stays
     * reachable. The null checks allow a call before the arrays exist.
     */
    private static void clearSpriteLists() {
        if (buttonPanels != null) {
            for (int i = 0; i < buttonPanelCount; ++i) {
                buttonPanels[i] = null;
            }
        }
        buttonPanelCount = 0;
        // Clears min(effectBufferCount, 20) slots; after 25 registrations all 20 slots are
        // cleared.
        if (effectBuffer != null) {
            // effectBufferCount keeps counting past the 20-slot ring
            for (int i = 0; i < effectBufferCount && i < 20; ++i) {
                effectBuffer[i] = null;
            }
        }
        effectBufferCount = 0;
        if (activeSprites != null) {
            for (int i = 0; i < actorCount; ++i) {
                activeSprites[i] = null;
            }
        }
        actorCount = 0;
        if (effectSlots != null) {
            for (int i = 0; i < effectSlotCount; ++i) {
                effectSlots[i] = null;
            }
        }
        effectSlotCount = 0;
        if (npcPanels != null) {
            for (int i = 0; i < npcPanelCount; ++i) {
                npcPanels[i] = null;
            }
        }
        npcPanelCount = 0;
        if (coinSprites != null) {
            for (int i = 0; i < coinSpriteCount; ++i) {
                coinSprites[i] = null;
            }
        }
        coinSpriteCount = 0;
        if (coinPanels != null) {
            for (int i = 0; i < coinPanelCount; ++i) {
                coinPanels[i] = null;
            }
        }
        coinPanelCount = 0;
        if (doorPanels != null) {
            // Clears a fixed 32 slots rather than a counted prefix, so doorPanels must have at
            // least 32 entries.
            for (int i = 0; i < 32; ++i) {
                doorPanels[i] = null;
            }
        }
        doorPanelCount = 0;
        if (keySlots != null) {
            for (int i = 0; i < keySlotCount; ++i) {
                keySlots[i] = null;
            }
        }
        keySlotCount = 0;
        if (bossSprites != null) {
            for (int i = 0; i < bossSpriteCount; ++i) {
                bossSprites[i] = null;
            }
        }
        bossSpriteCount = 0;
        if (portalSlots != null) {
            for (int i = 0; i < portalCount; ++i) {
                portalSlots[i] = null;
            }
        }
        portalCount = 0;
        if (blockSlots != null) {
            for (int i = 0; i < blockCount; ++i) {
                blockSlots[i] = null;
            }
        }
        blockCount = 0;
        if (bridgePanels != null) {
            for (int i = 0; i < bridgeCount; ++i) {
                bridgePanels[i] = null;
            }
        }
        bridgeCount = 0;
        if (beamSprites != null) {
            for (int i = 0; i < beamCount; ++i) {
                beamSprites[i] = null;
            }
        }
        beamCount = 0;
        if (gatePanels != null) {
            for (int i = 0; i < gateCount; ++i) {
                gatePanels[i] = null;
            }
        }
        gateCount = 0;
        if (effectObjects != null) {
            for (int i = 0; i < effectCount; ++i) {
                effectObjects[i] = null;
            }
        }
        effectCount = 0;
        if (gemSlots != null) {
            for (int i = 0; i < gemCount; ++i) {
                gemSlots[i] = null;
            }
        }
        gemCount = 0;
        if (bonusPanels != null) {
            for (int i = 0; i < bonusPanelCount; ++i) {
                bonusPanels[i] = null;
            }
        }
        bonusPanelCount = 0;
        if (coinSlots != null) {
            for (int i = 0; i < coinSlotCount; ++i) {
                coinSlots[i] = null;
            }
        }
        coinSlotCount = 0;
        if (chestPanels != null) {
            for (int i = 0; i < chestCount; ++i) {
                chestPanels[i] = null;
            }
        }
        chestCount = 0;
        if (rockSprites != null) {
            for (int i = 0; i < rockCount; ++i) {
                rockSprites[i] = null;
            }
        }
        rockCount = 0;
        if (bookPanels != null) {
            for (int i = 0; i < bookCount; ++i) {
                bookPanels[i] = null;
            }
        }
        bookCount = 0;
        if (cratePanels != null) {
            for (int i = 0; i < cratePanelCount; ++i) {
                cratePanels[i] = null;
            }
        }
        cratePanelCount = 0;
        if (barrelPanels != null) {
            for (int i = 0; i < barrelCount; ++i) {
                barrelPanels[i] = null;
            }
        }
        barrelCount = 0;
        if (fanSlots != null) {
            for (int i = 0; i < fanCount; ++i) {
                fanSlots[i] = null;
            }
        }
        fanCount = 0;
        if (robotSprites != null) {
            for (int i = 0; i < robotCount; ++i) {
                robotSprites[i] = null;
            }
        }
        robotCount = 0;
        if (droneSprites != null) {
            for (int i = 0; i < droneCount; ++i) {
                droneSprites[i] = null;
            }
        }
        droneCount = 0;
        if (fireSlots != null) {
            for (int i = 0; i < fireCount; ++i) {
                fireSlots[i] = null;
            }
        }
        fireCount = 0;
        if (crateSlots != null) {
            for (int i = 0; i < crateSlotCount; ++i) {
                crateSlots[i] = null;
            }
        }
        crateSlotCount = 0;
        if (exitSlots != null) {
            for (int i = 0; i < exitCount; ++i) {
                exitSlots[i] = null;
            }
        }
        exitCount = 0;
        if (beltSlots != null) {
            for (int i = 0; i < beltCount; ++i) {
                beltSlots[i] = null;
            }
        }
        beltCount = 0;
        if (bellPanels != null) {
            for (int i = 0; i < bellCount; ++i) {
                bellPanels[i] = null;
            }
        }
        bellCount = 0;
        if (bulletSlots != null) {
            for (int i = 0; i < enemyCount; ++i) {
                bulletSlots[i] = null;
            }
        }
        enemyCount = 0;
        if (enemyPanels != null) {
            for (int i = 0; i < enemyPanelCount; ++i) {
                enemyPanels[i] = null;
            }
        }
        enemyPanelCount = 0;
        if (crateSprites != null) {
            for (int i = 0; i < crateSpriteCount; ++i) {
                crateSprites[i] = null;
            }
        }
        crateSpriteCount = 0;
        if (bulletSprites != null) {
            for (int i = 0; i < bulletSpriteCount; ++i) {
                bulletSprites[i] = null;
            }
        }
        bulletSpriteCount = 0;
        // Called last, so every list clear also resets the per-stage counters.
        resetCounters();
    }

    /**
     * Restores per-stage transient values; several camera and pixel fields go to -1 rather than 0.
     */
    private static void resetCounters() {
        levelEndState = 0;
        delayTicks = -1;
        speedLevel2 = 1;
        fadeStep = 0;
        animFrame2 = 0;
        flashFlags = -1;
        cameraLockY = -1;
        cameraX3 = -1;
        lastPixelX = -1;
        lastPixelY = -1;
        cinematicMode = false;
        gameOver = false;
        transitioning = false;
        dialogPanel = null;
        focusSprite = null;
        captionId = -1;
        messageId = -1;
        bossActive = false;
        comboCount = 0;
        focusTarget = null;
        System.gc();
    }

    /**
     * Returns the last segment whose start offset is not above value. With offsets {0, 10, 25} and
     * levelTotal 3, value 12 gives 1 and value 30 gives 2. Any value below offsets[1] gives 0, and
     * levelTotal 0 gives -1.
     */
    private static int findLevelSegment(int value) {
        for (int i = 1; i < levelTotal; ++i) {
            if (levelStartOffsets[i] > value) {
                return i - 1;
            }
        }
        return levelTotal - 1;
    }

    /**
     * Converts a global chunk number into a file and a local chunk: with offsets {0, 10, 25},
     * value 12 loads levelNames[1] and chunk 2.
     */
    private static void loadSection(SpriteSheet target, int value) {
        int segment = findLevelSegment(value);
        loadDataFile(levelNames[segment], true);
        // The chunk is released only after loadData has taken its bytes, so this order must stay.
        target.loadData(getChunkData(value - levelStartOffsets[segment]), 0);
        releaseChunk(value - levelStartOffsets[segment]);
    }

    /**
     * layerTileData and layerTileMaps must be non-null, since their lengths are read; rows are
     * nulled before the outer arrays are dropped.
     */
    private static void releaseMapData() {
        for (int i = 0; i < layerTileData.length; ++i) {
            layerTileData[i] = null;
        }
        layerTileData = null;
        layerPitch = null;
        mapHeights = null;
        layerWidth = null;
        for (int i = 0; i < layerTileMaps.length; ++i) {
            layerTileMaps[i] = null;
        }
        layerTileMaps = null;
    }
}
