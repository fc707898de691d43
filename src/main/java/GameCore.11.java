/*
 * Holds the game's shared state in static fields and works on it in two ways: it saves and loads
 * progress through one MIDP record store record, and it files each new actor into a layer list and
 * into typed lists. syncRecordStore(true) packs flags, counters, 14-entry per-level arrays and
 * whole byte arrays into a 2107-byte buffer in a fixed order, and syncRecordStore(false) reads
 * them back in the same order, so both halves must always change together. registerActor and
 * markForRemoval share an id scheme: while imageCacheLocked2 is set, each actor gets an id in
 * animFrame, markForRemoval records removed ids in imageCacheMapA, and registerActor refuses an
 * actor whose id is found in the maps. Every list is a plain array with a separate static counter,
 * and all arrays must be allocated before these methods run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every member shown is static, so all lists, counters and saved values are shared by the whole
 * program rather than owned by one canvas instance.
 */
public final class GameCore extends Canvas implements Runnable {

    /**
     * Used as the record store name, so changing it opens a different, empty store and earlier
     * progress is no longer loaded.
     */
    public static String gameTag = "XIII2";
    public static int screenState;
    public static Actor cursorB;
    /**
     * Each flag is saved as one byte, 1 or 0, and loading treats any nonzero byte as true.
     */
    public static boolean musicOn, sfxOn, tutorialDone, hintsOn;
    /**
     * levelCount, currentLevel, playerHealth and difficulty are saved as single bytes and loaded
     * with & 255, so only 0..255 survives a round trip. enemyY is never saved; loading recomputes
     * it from columnIndexes.
     */
    public static int levelCount, playerHealth, difficulty, currentLevel, enemyY;
    /**
     * This array and the five after it, plus animHits, are saved from their first 14 entries at 4
     * bytes each, so each needs at least 14 entries.
     */
    public static int[] animTimes;
    public static int[] animStarts;
    public static int[] animEnds;
    public static int[] animSpeeds;
    public static int[] animLoops;
    public static int[] animFrames;
    /**
     * Saved and loaded one byte per entry for the first 14 entries, between animFrames and
     * animHits.
     */
    public static byte[] animStates;
    public static int[] animHits;
    public static byte[] flagBits;
    /**
     * levelDone, colBuffer, clearedFlags, enemyBytes and bonusFlags are each saved as exactly 14
     * bytes.
     */
    public static byte[] levelDone;
    public static byte[] colBuffer;
    public static byte[] clearedFlags;
    public static byte[] enemyBytes;
    public static byte[] bonusFlags;
    /**
     * doorBytes, unlockFlags, saveBuffer and flagBits are saved over their full current length.
     * Loading reads as many bytes as the arrays hold at that moment, so their lengths must match
     * those used when saving.
     */
    public static byte[] doorBytes;
    /**
     * Saving turns every entry equal to 2 into 1, both in this live array and in the record.
     */
    public static byte[] saveBuffer;
    public static byte currentStep;
    public static int bonusCount, optionB;
    public static byte[] unlockFlags;
    /**
     * Indexed by currentLevel after a load, so it needs at least 14 entries to cover the clamped
     * range 0..13.
     */
    public static int[] columnIndexes;
    /**
     * Receives actors whose moveSpeed is -1, at most 48 of them; later ones are dropped.
     */
    public static Actor[] actorsFirstLayer;
    public static int firstLayerCount;
    /**
     * Receives actors whose moveSpeed is 0 as a 48-slot ring, while slotCount02 keeps counting
     * past 48.
     */
    public static Actor[] actors2;
    public static int slotCount02;
    /**
     * Holds every actor with any other moveSpeed, up to 500. Only actors accepted here can reach
     * actorList or the typed banks below.
     */
    public static Actor[] sprites2;
    public static int spriteCount;
    /**
     * The subset of sprites2 whose typeId has bit 0x100 set.
     */
    public static Actor[] actorList;
    public static int actorCount;
    /**
     * Each bank from here on is paired with the counter declared on the next line, which is the
     * next free slot. registerActor fills a bank only for one specific typeId.
     */
    public static Actor[] objectBank8;
    public static int slotCount05;
    public static Actor[] objectBank7;
    public static int slotCount06;
    public static Actor[] objectBank16b;
    public static int slotCount07;
    public static Actor[] objectBank7b;
    public static int slotCount08;
    public static Actor[] objectBank7c;
    public static int slotCount09;
    public static Actor[] objectBank6;
    public static int slotCount10;
    public static Actor[] objectBank5;
    public static int slotCount11;
    public static Actor[] objectBank5b;
    public static int slotCount13;
    public static Actor[] objectBank5c;
    public static int slotCount14;
    public static Actor[] objectBank5d;
    public static int slotCount15;
    public static Actor[] objectBank5e;
    public static int slotCount16;
    public static Actor[] objectBank64;
    public static int slotCount17;
    public static Actor[] objectBank75;
    public static int slotCount18;
    public static Actor[] objectBank5f;
    public static int slotCount19;
    public static Actor[] objectBank8b;
    public static int slotCount20;
    public static Actor[] objectBank4;
    public static int slotCount21;
    public static Actor[] objectBank4b;
    public static int slotCount22;
    public static Actor[] objectBank4c;
    public static int slotCount23;
    public static Actor[] objectBank3;
    public static int slotCount24;
    public static Actor[] objectBank32;
    public static int slotCount25;
    public static Actor[] objectBank3b;
    public static int slotCount26;
    public static Actor[] objectBank3c;
    public static int slotCount27;
    public static Actor[] objectBank3d;
    public static int slotCount28;
    public static Actor[] objectBank32b;
    public static int slotCount29;
    public static Actor[] objectBank200;
    public static int slotCount30;
    public static Actor[] objectBank3e;
    public static int slotCount31;
    public static Actor[] levelTimeTable;
    public static int slotCount32;
    public static Actor[] objectBank160;
    public static int slotCount33;
    public static Actor[] objectBank100;
    public static int slotCount34;
    public static Actor[] objectBank40;
    public static int slotCount35;
    public static Actor[] objectBank1;
    public static int slotCount36;
    public static Actor[] slotBank37;
    public static int slotCount37;
    public static Actor[] objectBank3g;
    public static int slotCount38;
    public static Actor[] objectBank3h;
    public static int slotCount39;
    public static Actor[] objectBank32c;
    public static int slotCount40;
    /**
     * Filled for typeId 86 whether or not imageCacheLocked2 is set.
     */
    public static Actor[] effectActors;
    public static int effectCount;
    public static Actor[] objectBank8c;
    public static int slotCount42;
    /**
     * Used as a 16-slot ring for typeId 87; slotCount43 wraps to 0 before a store.
     */
    public static Actor[] objectBank16c;
    public static int slotCount43;
    public static Actor[] objectBank8d;
    public static int slotCount44;
    public static Actor[] objectBank8e;
    public static int slotCount45;
    public static Actor[] objectBank8f;
    public static int slotCount46;
    public static Actor[] items;
    public static int itemCount;
    public static Actor[] objectBank8h;
    public static int slotCount48;
    public static Actor[] objectBank32e;
    public static int slotCount49;
    /**
     * Used as a 4-slot ring for typeId 95; slotCount50 wraps right after a store.
     */
    public static Actor[] objectBank4d;
    public static int slotCount50;
    /**
     * bgIndex acts as the fill counter of objectBank8i and never wraps.
     */
    public static Actor[] objectBank8i;
    public static int bgIndex;
    /**
     * cursorIndex acts as the fill counter of objectBank2 and never wraps.
     */
    public static Actor[] objectBank2;
    public static int cursorIndex;
    public static Actor[] objectBank8j;
    public static int slotCount53;
    public static Actor[] objectBank64b;
    public static int slotCount54;
    public static Actor[] objectBank64c;
    public static int slotCount55;
    public static Actor[] objectBank16d;
    public static int slotCount56;
    public static Actor[] objectBank16e;
    public static int slotCount57;
    public static Actor[] objectBank16f;
    public static int slotCount58;
    public static Actor[] objectBank32f;
    public static int slotCount59;
    public static Actor[] objectBank40b;
    public static int slotCount60;
    public static Actor[] objectBank20;
    public static int slotCount61;
    public static Actor[] objectBank8k;
    public static int slotCount62;
    public static Actor[] objectBank16g;
    public static int slotCount63;
    public static Actor[] objectBank16h;
    public static int slotCount64;
    public static Actor[] objectBank16i;
    public static int slotCount65;
    public static Actor[] objectBank4e;
    public static int slotCount66;
    public static Actor[] activeActors;
    public static int slotCount67;
    public static Actor[] objectBank16j;
    public static int slotCount68;
    public static Actor[] objectBank64d;
    public static int slotCount69;
    public static Actor[] objectBank16k;
    public static int slotCount70;
    public static Actor[] levelTimerSprites;
    public static int slotCount71;
    public static Actor[] objectBank32g;
    public static int slotCount72;
    public static Actor[] objectBank16l;
    public static int slotCount73;
    public static Actor[] objectBank16m;
    public static int slotCount74;
    public static Actor[] objectBank16n;
    public static int slotCount75;
    public static Actor[] objectBank16o;
    public static int slotCount76;
    public static Actor[] objectBank16p;
    public static int slotCount77;
    public static Actor[] objectBank160b;
    public static int slotCount78;
    /**
     * An 8-slot ring for typeId 128.
     */
    public static Actor[] objectBank8l;
    public static int slotCount79;
    /**
     * A 16-slot ring for typeId 129.
     */
    public static Actor[] objectBank16q;
    public static int slotCount80;
    public static Actor[] objectBank20b;
    public static int slotCount81;
    public static Actor[] objectBank20c;
    public static int slotCount82;
    public static Actor[] objectBank10;
    public static int slotCount83;
    public static Actor[] objectBank10b;
    public static int slotCount84;
    public static Actor[] objectBank16r;
    public static int slotCount85;
    public static Actor[] objectBank16s;
    public static int slotCount86;

    // Writes the progress record when save is true, otherwise reads it back.
    private static void syncRecordStore(boolean save) {
        // Starts as null so the close step below runs only if the open succeeded.
        RecordStore store = null;

        try {
            // Passing true creates the store when it is missing, so a first load finds no record
            // and leaves every field unchanged.
            store = RecordStore.openRecordStore(gameTag, true);
            // The enumeration has no filter or order. Only its first record is ever read or
            // overwritten, so the game keeps a single progress record.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            byte[] data;
            int index;
            int offset;
            int currentRecordId;
            if (save) {
                // Fixed size. The fixed fields take 497 bytes (12 header, 406 for the animation
                // arrays, 70 for the five level arrays, 9 for the trailing ints and step). That
                // leaves 1610 bytes for doorBytes, unlockFlags, saveBuffer and flagBits together;
                // past that the write throws and the catch below skips saving.
                data = new byte[2107];
                index = 0;
                offset = 1;
                // Byte 0 is written directly, which is why offset starts at 1.
                data[0] = (byte) (tutorialDone ? 1 : 0);
                data[offset++] = (byte) (musicOn ? 1 : 0);
                data[offset++] = (byte) (sfxOn ? 1 : 0);
                data[offset++] = (byte) (hintsOn ? 1 : 0);
                // The cast keeps only 16 bits. For example, a counter of 70000 is saved as 4464,
                // and loading reads back 4464.
                offset = writeInt(data, offset, (short) Actor.globalCounter);
                // The cast keeps the low 8 bits. For example, 300 is stored as 44.
                data[offset++] = (byte) levelCount;
                data[offset++] = (byte) currentLevel;
                data[offset++] = (byte) playerHealth;
                data[offset++] = (byte) difficulty;

                // The order of these blocks is the record layout, and the load branch reads them
                // in exactly this sequence.
                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, animTimes[index]);
                }

                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, animStarts[index]);
                }

                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, animEnds[index]);
                }

                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, animSpeeds[index]);
                }

                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, animLoops[index]);
                }

                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, animFrames[index]);
                }

                // Unlike its neighbours, animStates takes one byte per entry.
                for (index = 0; index < 14; ++index) {
                    data[offset++] = animStates[index];
                }

                for (index = 0; index < 14; ++index) {
                    offset = writeInt(data, offset, animHits[index]);
                }

                for (index = 0; index < 14; ++index) {
                    data[offset++] = levelDone[index];
                }

                for (index = 0; index < 14; ++index) {
                    data[offset++] = colBuffer[index];
                }

                for (index = 0; index < 14; ++index) {
                    data[offset++] = clearedFlags[index];
                }

                for (index = 0; index < 14; ++index) {
                    data[offset++] = enemyBytes[index];
                }

                for (index = 0; index < 14; ++index) {
                    data[offset++] = bonusFlags[index];
                }

                // The arrays from here on are variable-length, so their placement depends on the
                // lengths at save time.
                for (index = 0; index < doorBytes.length; ++index) {
                    data[offset++] = doorBytes[index];
                }

                for (index = 0; index < unlockFlags.length; ++index) {
                    data[offset++] = unlockFlags[index];
                }

                // These two ints take 4 bytes each, matching the offset += 4 steps in the load
                // branch.
                offset = writeInt(data, offset, bonusCount);
                offset = writeInt(data, offset, optionB);
                data[offset++] = currentStep;

                for (index = 0; index < saveBuffer.length; ++index) {
                    // This rewrites the live array before copying, so a value of 2 does not
                    // persist even in memory after a save.
                    if (saveBuffer[index] == 2) {
                        saveBuffer[index] = 1;
                    }
                    data[offset++] = saveBuffer[index];
                }

                for (index = 0; index < flagBits.length; ++index) {
                    data[offset++] = flagBits[index];
                }

                // Overwrites the existing first record when one exists and otherwise adds one, so
                // repeated saves never pile up records.
                if (records.hasNextElement()) {
                    currentRecordId = records.nextRecordId();
                    store.setRecord(currentRecordId, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (records.hasNextElement()) {
                currentRecordId = records.nextRecordId();
                data = store.getRecord(currentRecordId);
                offset = 0;
                // Takes the current offset as the read position and then advances it, reading
                // bytes 0 to 3 in turn.
                index = offset++;
                tutorialDone = data[index] != 0;
                index = offset++;
                musicOn = data[index] != 0;
                index = offset++;
                sfxOn = data[index] != 0;
                index = offset++;
                hintsOn = data[index] != 0;
                // Each readInt is followed by offset += 4. The layout stays aligned only while
                // writeInt advances by 4 as well.
                Actor.globalCounter = readInt(data, offset);
                offset += 4;

                // Masking turns the signed byte back into 0..255, so a stored -1 reads as 255.
                levelCount = data[offset++] & 255;
                currentLevel = data[offset++] & 255;
                playerHealth = data[offset++] & 255;
                difficulty = data[offset++] & 255;
                // Clamps to the last of the 14 level slots. For example, a saved 20 becomes 13,
                // which keeps the columnIndexes lookup in range.
                if (currentLevel >= 14) {
                    currentLevel = 13;
                }

                // Done before the arrays are read, so a record that proves too short still leaves
                // enemyY consistent with currentLevel.
                enemyY = columnIndexes[currentLevel];

                for (index = 0; index < 14; ++index) {
                    animTimes[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    animStarts[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    animEnds[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    animSpeeds[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    animLoops[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    animFrames[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    animStates[index] = data[offset++];
                }

                for (index = 0; index < 14; ++index) {
                    animHits[index] = readInt(data, offset);
                    offset += 4;
                }

                for (index = 0; index < 14; ++index) {
                    levelDone[index] = data[offset++];
                }

                for (index = 0; index < 14; ++index) {
                    colBuffer[index] = data[offset++];
                }

                for (index = 0; index < 14; ++index) {
                    clearedFlags[index] = data[offset++];
                }

                for (index = 0; index < 14; ++index) {
                    enemyBytes[index] = data[offset++];
                }

                for (index = 0; index < 14; ++index) {
                    bonusFlags[index] = data[offset++];
                }

                // Reads as many bytes as the current arrays hold. If the record is shorter, the
                // read throws midway and leaves earlier fields already replaced.
                for (index = 0; index < doorBytes.length; ++index) {
                    doorBytes[index] = data[offset++];
                }

                for (index = 0; index < unlockFlags.length; ++index) {
                    unlockFlags[index] = data[offset++];
                }

                bonusCount = readInt(data, offset);
                offset += 4;
                optionB = readInt(data, offset);
                offset += 4;
                // currentStep is a single byte, stored without masking.
                currentStep = data[offset++];

                for (index = 0; index < saveBuffer.length; ++index) {
                    saveBuffer[index] = data[offset++];
                }

                for (index = 0; index < flagBits.length; ++index) {
                    flagBits[index] = data[offset++];
                }
            }

            // Reached only when no exception occurred; a failure skips straight to the catch and
            // leaves the enumeration undestroyed.
            records.destroy();
        } catch (Exception e) {
        }

        // Kept in its own try so the store is closed even after a failed read or write, and a
        // failure to close is ignored.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // Requests a collection after the buffer and record data become garbage.
        System.gc();
    }

    // Adds the actor to its layer list and, by type, to the matching type list.
    public static void registerActor(Actor actor) {
        // In locked mode every actor gets the next id from frameDelay. The id is consumed even
        // when the actor is then refused.
        if (imageCacheLocked2) {
            actor.animFrame = frameDelay++;

            // Scans only the first imageCacheMapCount entries of both maps. Ids appended by
            // markForRemoval past that count are not checked.
            for (int loopCount = 0; loopCount < imageCacheMapCount; ++loopCount) {
                if (actor.animFrame == imageCacheMapB[loopCount] || actor.animFrame == imageCacheMapA[loopCount]) {
                    // A matching id means the actor is not placed in any list at all.
                    return;
                }
            }
        } else {
            // -1 means the actor has no id, so markForRemoval will not record it.
            actor.animFrame = -1;
        }

        // moveSpeed alone picks the layer: -1 goes to the first layer, 0 to the ring, and anything
        // else to sprites2.
        if (actor.moveSpeed == -1) {
            // Past 48, first-layer actors are silently dropped.
            if (firstLayerCount < 48) {
                actorsFirstLayer[firstLayerCount] = actor;
                firstLayerCount++;
            }
        } else if (actor.moveSpeed == 0) {
            // The modulo makes this a ring. With slotCount02 at 49, the actor lands in slot 1 and
            // replaces the one stored there.
            actors2[slotCount02 % 48] = actor;
            slotCount02++;
        } else if (spriteCount < 500) {
            sprites2[spriteCount] = actor;
            spriteCount++;
            // For example, typeId 260 (0x104) has the bit and is added, while 1044 (0x414) does
            // not have it.
            if ((actor.typeId & 0x100) != 0) {
                actorList[actorCount] = actor;
                actorCount++;
            }

            if (imageCacheLocked2) {
                // These are independent tests on distinct values, so in this branch an actor
                // enters at most one typed bank. The banks here grow without wrapping.
                if (actor.typeId == 1044) {
                    objectBank16b[slotCount07] = actor;
                    slotCount07++;
                }
                if (actor.typeId == 1045) {
                    objectBank7c[slotCount09] = actor;
                    slotCount09++;
                }
                if (actor.typeId == 1092) {
                    objectBank8b[slotCount20] = actor;
                    slotCount20++;
                }
                if (actor.typeId == 1046) {
                    objectBank6[slotCount10] = actor;
                    slotCount10++;
                }
                if (actor.typeId == 1084) {
                    objectBank5[slotCount11] = actor;
                    slotCount11++;
                }
                if (actor.typeId == 25) {
                    objectBank7b[slotCount08] = actor;
                    slotCount08++;
                }
                if (actor.typeId == 1050) {
                    objectBank8[slotCount05] = actor;
                    slotCount05++;
                }
                if (actor.typeId == 54) {
                    objectBank7[slotCount06] = actor;
                    slotCount06++;
                }
                if (actor.typeId == 57) {
                    objectBank5b[slotCount13] = actor;
                    slotCount13++;
                }
                if (actor.typeId == 58) {
                    objectBank5c[slotCount14] = actor;
                    slotCount14++;
                }
                if (actor.typeId == 59) {
                    objectBank5d[slotCount15] = actor;
                    slotCount15++;
                }
                if (actor.typeId == 67) {
                    objectBank5f[slotCount19] = actor;
                    slotCount19++;
                }
                if (actor.typeId == 65) {
                    objectBank75[slotCount18] = actor;
                    slotCount18++;
                }
                if (actor.typeId == 1093) {
                    objectBank4[slotCount21] = actor;
                    slotCount21++;
                }
                if (actor.typeId == 70) {
                    objectBank4b[slotCount22] = actor;
                    slotCount22++;
                }
                if (actor.typeId == 90) {
                    objectBank8d[slotCount44] = actor;
                    slotCount44++;
                }
                if (actor.typeId == 111) {
                    objectBank8e[slotCount45] = actor;
                    slotCount45++;
                }
                if (actor.typeId == 1095) {
                    objectBank4c[slotCount23] = actor;
                    slotCount23++;
                }
                if (actor.typeId == 73) {
                    objectBank32[slotCount25] = actor;
                    slotCount25++;
                }
                if (actor.typeId == 74) {
                    objectBank3b[slotCount26] = actor;
                    slotCount26++;
                }
                if (actor.typeId == 75) {
                    objectBank3c[slotCount27] = actor;
                    slotCount27++;
                }
                if (actor.typeId == 76) {
                    objectBank3d[slotCount28] = actor;
                    slotCount28++;
                }
                if (actor.typeId == 77) {
                    objectBank32b[slotCount29] = actor;
                    slotCount29++;
                }
                if (actor.typeId == 127) {
                    objectBank200[slotCount30] = actor;
                    slotCount30++;
                }
                if (actor.typeId == 78) {
                    objectBank3e[slotCount31] = actor;
                    slotCount31++;
                }
                if (actor.typeId == 79) {
                    objectBank160[slotCount33] = actor;
                    slotCount33++;
                }
                if (actor.typeId == 88) {
                    objectBank100[slotCount34] = actor;
                    slotCount34++;
                }
                if (actor.typeId == 109) {
                    objectBank16h[slotCount64] = actor;
                    slotCount64++;
                }
                if (actor.typeId == 119) {
                    objectBank32g[slotCount72] = actor;
                    slotCount72++;
                }
                if (actor.typeId == 122) {
                    objectBank16m[slotCount74] = actor;
                    slotCount74++;
                }
                if (actor.typeId == 123) {
                    objectBank16n[slotCount75] = actor;
                    slotCount75++;
                }
                if (actor.typeId == 124) {
                    objectBank16o[slotCount76] = actor;
                    slotCount76++;
                }
                if (actor.typeId == 125) {
                    objectBank16p[slotCount77] = actor;
                    slotCount77++;
                }
                if (actor.typeId == 80) {
                    levelTimeTable[slotCount32] = actor;
                    slotCount32++;
                }
                if (actor.typeId == 81) {
                    objectBank40[slotCount35] = actor;
                    slotCount35++;
                }
                if (actor.typeId == 104) {
                    objectBank1[slotCount36] = actor;
                    slotCount36++;
                }
                if (actor.typeId == 82) {
                    objectBank3g[slotCount38] = actor;
                    slotCount38++;
                }
                if (actor.typeId == 83) {
                    objectBank3h[slotCount39] = actor;
                    slotCount39++;
                }
                if (actor.typeId == 84) {
                    objectBank32c[slotCount40] = actor;
                    slotCount40++;
                }
                if (actor.typeId == 86) {
                    effectActors[effectCount] = actor;
                    effectCount++;
                }
                if (actor.typeId == 89) {
                    objectBank8c[slotCount42] = actor;
                    slotCount42++;
                }
                if (actor.typeId == 91) {
                    objectBank8f[slotCount46] = actor;
                    slotCount46++;
                }
                if (actor.typeId == 92) {
                    items[itemCount] = actor;
                    itemCount++;
                }
                if (actor.typeId == 93) {
                    objectBank8h[slotCount48] = actor;
                    slotCount48++;
                }
                if (actor.typeId == 94) {
                    objectBank32e[slotCount49] = actor;
                    slotCount49++;
                }
                if (actor.typeId == 97) {
                    objectBank8j[slotCount53] = actor;
                    slotCount53++;
                }
                if (actor.typeId == 98) {
                    objectBank64c[slotCount55] = actor;
                    slotCount55++;
                }
                if (actor.typeId == 118) {
                    objectBank64b[slotCount54] = actor;
                    slotCount54++;
                }
                if (actor.typeId == 99) {
                    objectBank16d[slotCount56] = actor;
                    slotCount56++;
                }
                if (actor.typeId == 100) {
                    objectBank16e[slotCount57] = actor;
                    slotCount57++;
                }
                if (actor.typeId == 102) {
                    objectBank16f[slotCount58] = actor;
                    slotCount58++;
                }
                if (actor.typeId == 103) {
                    objectBank32f[slotCount59] = actor;
                    slotCount59++;
                }
                if (actor.typeId == 105) {
                    objectBank40b[slotCount60] = actor;
                    slotCount60++;
                }
                if (actor.typeId == 106) {
                    objectBank20[slotCount61] = actor;
                    slotCount61++;
                }
                if (actor.typeId == 107) {
                    objectBank8k[slotCount62] = actor;
                    slotCount62++;
                }
                if (actor.typeId == 108) {
                    objectBank16g[slotCount63] = actor;
                    slotCount63++;
                }
                if (actor.typeId == 112) {
                    objectBank16i[slotCount65] = actor;
                    slotCount65++;
                }
                if (actor.typeId == 113) {
                    activeActors[slotCount67] = actor;
                    slotCount67++;
                }
                if (actor.typeId == 114) {
                    objectBank16j[slotCount68] = actor;
                    slotCount68++;
                }
                if (actor.typeId == 115) {
                    objectBank64d[slotCount69] = actor;
                    slotCount69++;
                }
                if (actor.typeId == 116) {
                    objectBank16k[slotCount70] = actor;
                    slotCount70++;
                }
                if (actor.typeId == 117) {
                    levelTimerSprites[slotCount71] = actor;
                    slotCount71++;
                }
                if (actor.typeId == 120) {
                    objectBank16l[slotCount73] = actor;
                    slotCount73++;
                }
                if (actor.typeId == 126) {
                    objectBank160b[slotCount78] = actor;
                    slotCount78++;
                }
                if (actor.typeId == 130) {
                    objectBank20b[slotCount81] = actor;
                    slotCount81++;
                }
                if (actor.typeId == 131) {
                    objectBank20c[slotCount82] = actor;
                    slotCount82++;
                }
                if (actor.typeId == 132) {
                    objectBank10[slotCount83] = actor;
                    slotCount83++;
                }
                if (actor.typeId == 133) {
                    objectBank10b[slotCount84] = actor;
                    slotCount84++;
                }
                if (actor.typeId == 135) {
                    objectBank16r[slotCount85] = actor;
                    slotCount85++;
                }
                if (actor.typeId == 136) {
                    objectBank16s[slotCount86] = actor;
                    slotCount86++;
                }
                if (actor.typeId == 138) {
                    objectBank32h[slotCount87] = actor;
                    slotCount87++;
                }

            } else {
                // The unlocked branch also handles 86, 119 and 122 to 125, which share banks with
                // the locked branch. Types 137, 64, 121, 95, 96, 101, 110, 1096, 87, 128 and 129
                // are handled only here.
                if (actor.typeId == 137) {
                    objectBank4e[slotCount66] = actor;
                    slotCount66++;
                }
                if (actor.typeId == 86) {
                    effectActors[effectCount] = actor;
                    effectCount++;
                }
                if (actor.typeId == 119) {
                    objectBank32g[slotCount72] = actor;
                    slotCount72++;
                }
                if (actor.typeId == 122) {
                    objectBank16m[slotCount74] = actor;
                    slotCount74++;
                }
                if (actor.typeId == 123) {
                    objectBank16n[slotCount75] = actor;
                    slotCount75++;
                }
                if (actor.typeId == 124) {
                    objectBank16o[slotCount76] = actor;
                    slotCount76++;
                }
                if (actor.typeId == 125) {
                    objectBank16p[slotCount77] = actor;
                    slotCount77++;
                }
                if (actor.typeId == 64) {
                    objectBank5e[slotCount16] = actor;
                    slotCount16++;
                }
                if (actor.typeId == 121) {
                    objectBank64[slotCount17] = actor;
                    slotCount17++;
                }
                if (actor.typeId == 95) {
                    objectBank4d[slotCount50] = actor;
                    slotCount50++;
                    // Wraps after storing, so slotCount50 always stays within 0..3. The fifth
                    // type-95 actor replaces the first.
                    if (slotCount50 >= 4) {
                        slotCount50 = 0;
                    }
                }
                if (actor.typeId == 96) {
                    // No wrap here, so the bank's length bounds how many type-96 actors can be
                    // stored.
                    objectBank8i[bgIndex] = actor;
                    bgIndex++;
                }
                if (actor.typeId == 101) {
                    objectBank2[cursorIndex] = actor;
                    cursorIndex++;
                }
                if (actor.typeId == 110) {
                    slotBank37[slotCount37] = actor;
                    slotCount37++;
                }
                if (actor.typeId == 1096) {
                    objectBank3[slotCount24] = actor;
                    slotCount24++;
                }
                if (actor.typeId == 87) {
                    // Wraps before storing. With slotCount43 at 15, the actor goes to slot 15 and
                    // the count becomes 16; the next one resets it and goes to slot 0.
                    if (slotCount43 >= 16) {
                        slotCount43 = 0;
                    }
                    objectBank16c[slotCount43] = actor;
                    slotCount43++;
                }
                if (actor.typeId == 128) {
                    // Same wrap-before-store scheme as type 87, but with 8 slots.
                    if (slotCount79 >= 8) {
                        slotCount79 = 0;
                    }
                    objectBank8l[slotCount79] = actor;
                    slotCount79++;
                }
                if (actor.typeId == 129) {
                    // Same wrap-before-store scheme with 16 slots.
                    if (slotCount80 >= 16) {
                        slotCount80 = 0;
                    }
                    objectBank16q[slotCount80] = actor;
                    slotCount80++;
                }
            }
        }
    }

    // Flags the actor as removed and remembers its id.
    public static void markForRemoval(Actor actor) {
        // A null actor is ignored and does not set hasRemovals.
        if (actor == null) {
            return;
        }
        // Records the id only for actors that got one in locked mode, and only while
        // imageCacheMapA has room. Once the array is full, further ids are dropped but the actor
        // is still flagged.
        if (actor.animFrame != -1 && imageCacheScaleY < imageCacheMapA.length) {
            // Calling this twice for one actor records its id twice, because nothing checks for
            // duplicates.
            imageCacheMapA[imageCacheScaleY++] = actor.animFrame;
        }
        // Bit 0x80000 only marks the actor; it stays in every list it was registered in.
        actor.flags |= 0x80000;
        // Tells code that checks hasRemovals that at least one actor has been flagged since the
        // flag was last cleared.
        hasRemovals = true;
    }
}
