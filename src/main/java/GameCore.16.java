/*
 * Runs the per-frame game logic of a canvas-based game: it rates a finished level and stores
 * per-level bests, updates and compacts the actor lists in a fixed order, steers the camera, and
 * keeps a wrapped 264x352 tile back buffer in step with scrolling. All state is static and shared.
 * updateCamera writes cameraStartX/cameraStartY, and snapCamera and the respawn methods copy those
 * values into camera.posX/posY. drawBackground and repaintMovedRegion then turn positions into
 * buffer offsets and tile strips. Positions carry eight fractional bits, so a value such as 22528
 * is 88 whole units (22528 >> 8).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Game canvas: level results, camera control, actor updates and tile repainting.
public final class GameCore extends Canvas implements Runnable {

    public static String version = "x.x.x";
    public static int cameraOffsetX;

    /** Vertical offset added to the camera when scrolling the background. */
    public static int cameraOffsetY;
    /**
     * When true, nextLevel rates the level by time rather than by score, and updateCamera only
     * auto-scrolls, during screenState 16.
     */
    public static boolean soundEnabled;

    /** Current screen/state id. */
    public static int screenState;
    public static String[] labels;
    public static int frameTick;
    public static int fadeTimer;
    public static int blinkState;
    /**
     * Subtracted from camera.posX on each updateCamera call during the screenState 16 auto-scroll,
     * so it acts as the scroll step in fixed-point units.
     */
    public static int introFlags;
    public static boolean[] spriteLoaded;
    public static Animation bgSprite3;
    public static int scrollY;
    public static int baseSpeed = 1298;
    public static int gameTime = 1690;

    /** Camera actor; its position drives the background scroll. */
    public static Actor camera;

    /** The controllable player character. */
    public static Actor player;

    /** Actor the camera centres on while it is set. */
    public static Actor effectN;
    public static int currentPlayer;

    /**
     * nextLevel raises it to currentLevel + 2 when needed and caps it at 14.
     */
    public static int levelCount;
    /**
     * Selects one of four per-level slots in flagBits and doorBytes (index currentLevel * 4 +
     * difficulty), so it must stay in 0..3 for neighbouring levels not to share slots; ratings and
     * scores are scaled by difficulty + 1.
     */
    public static int difficulty;
    public static int currentLevel;
    public static int enemyY;
    public static int bestScore;
    public static int enemiesTotal;
    public static int bonusBase;
    public static int fadeAlpha;
    public static int fadeTarget;
    public static int ammoCount;
    public static int ammoSlot;

    /** Per-level best results. */
    public static int[] animTimes;
    /**
     * nextLevel writes this and the arrays below together, and only when it stores a new best in
     * animFrames.
     */
    public static int[] animStarts;
    public static int[] animEnds;
    public static int[] animSpeeds;
    public static int[] animLoops;
    /**
     * Best scaled score per level; nextLevel replaces it only when the new score is strictly
     * greater.
     */
    public static int[] animFrames;
    public static byte[] animStates;
    public static int[] animHits;
    public static int hudScrollY;
    public static int animTick;
    /**
     * One byte per level and difficulty; nextLevel sets it to 1 for the pair just finished.
     */
    public static byte[] flagBits;
    public static int bonusCoins;
    /**
     * Same indexing as flagBits; nextLevel adds bonusCoins to it at the end of each level.
     */
    public static byte[] doorBytes;
    public static int maxEnergy;
    /**
     * Read into enemyY by nextLevel for the level being entered; only indices below 14 are read.
     */
    public static int[] columnIndexes;
    /**
     * The respawn methods change it from 0 or 3 to 1, and restartLevel does so only when its
     * argument allows it.
     */
    public static int dragStartX2;
    public static int pendingAction2;
    public static int idleTicks;
    public static int menuOpen;
    public static int itemCounter;
    public static int hoverIndex;
    /**
     * The camera follows effectN only while this is negative.
     */
    public static int bossTimer;
    /**
     * Level time in ticks; nextLevel divides it by 12 before comparing with difficultyThresholds
     * and copies it into bonusTime.
     */
    public static int elapsedTicks;
    public static int bonusTime;
    public static int bonusLimit;
    public static int cameraLockFlag;
    /**
     * When 1 on levels 8 or 13, updateCamera uses fixed vertical framing and clamps the camera
     * horizontally.
     */
    public static int bonusStage;
    /**
     * Fixed 48-slot array walked by updateSprites2; its slots may be null.
     */
    public static Actor[] actors2;
    /**
     * Every slot below spriteCount must hold an actor, because the update loops dereference them
     * without null checks; compaction keeps the survivors in their original order.
     */
    public static Actor[] sprites2;
    public static int spriteCount;
    /**
     * Compacted together with sprites2, using the same 0x80000 removal flag.
     */
    public static Actor[] actorList;
    public static int actorCount;

    /** Set when an update pass flagged actors that must be removed from the lists. */
    public static boolean hasRemovals;

    /** Map lookup tables: tile ids to type entries. */
    public static byte[] imageCacheData;
    /**
     * Width of the primary map in tiles: the row stride of byteTableA and its horizontal bound.
     * imageCacheTimerB bounds its height.
     */
    public static int imageCacheTimerA;
    public static int imageCacheTimerB;
    public static int imageCacheTimerC;
    /**
     * Row stride and width bound of the secondary layer byteTableB; altTileRows bounds its height.
     */
    public static int altTileCols;
    public static int altTileRows;
    public static int altTileCount;
    /**
     * Maps an unsigned tile byte (0..255) to an index into imageCacheData, or to a negative value
     * for tile ids without an entry.
     */
    public static short[] imageCacheWidths;
    /**
     * Primary map: one tile id per cell, row-major with stride imageCacheTimerA.
     */
    public static byte[] byteTableA;

    /** Secondary tile layer; drawn before the primary layer when present. */
    public static byte[] byteTableB;

    /**
     * Time limits for the time-based rating in nextLevel: row 0 gives the top rating and row 1 the
     * middle one; column 0 applies to level 3 and column 1 to all other levels.
     */
    public static final int[][] difficultyThresholds;
    /**
     * When set, updateActors first calls updateScene, an unlocked camera stays where it is, and
     * every sprite passes the activity test in updateSprites2.
     */
    public static boolean gameOverFlag;
    /**
     * While gameOverFlag is set, updateActors updates actors of type 0x4A0A only if this is true.
     */
    public static boolean allowPaused;
    /**
     * Written by computeCameraTarget and snapCamera with the same value as cameraStartX.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;

    /**
     * With effectY and effectZ, one of three flags that each pin the camera at its own horizontal
     * offset from the player; they are tested in the order effectY, leftHeld, effectZ, so the
     * first one set wins.
     */
    public static int leftHeld;
    public static int effectY;
    public static int effectZ;
    /**
     * When true, updateCamera only eases toward -cameraOffsetX2/-cameraOffsetY2 and then returns;
     * the respawn methods set it.
     */
    public static boolean cameraLocked;
    /**
     * Stored negated, so the locked target -cameraOffsetX2 is the camera position at the moment of
     * locking.
     */
    public static int cameraOffsetX2;
    public static int cameraOffsetY2;
    /**
     * True while a bonus-stage clamp is in force; it also holds the player within 16..160 whole
     * units of the camera's left edge.
     */
    public static boolean busy;
    /**
     * Target of repaintTiles: a wrapped 264x352 buffer, which is 12 x 16 tiles of 22 pixels.
     */
    public static Graphics backBuffer;
    /**
     * Tile row of the view origin at the last repaint, with cursorTime as its column; -1 in both
     * means nothing has been drawn yet and forces a full redraw.
     */
    public static int cursorFrame;
    public static int cursorTime;

    /** Camera/bounds state used by the tile renderer to know which region currently needs repainting. */
    public static int cameraBoundY;
    /**
     * Holds the raw position last passed to repaintMovedRegion; shifting it right by 4 gives its
     * tile.
     */
    public static int cameraBoundX;
    /**
     * Pending dirty tile rectangle, where dirtyMinX == -1 means none; the max values are exclusive
     * bounds passed on to repaintTiles.
     */
    private static int dirtyMinX;
    private static int dirtyMinY;
    private static int dirtyMaxX;
    private static int dirtyMaxY;

    /** Camera position computed by the camera controller. */
    public static int cameraStartX;
    public static int cameraStartY;
    /**
     * While paused, several actor types advance only on calls where abs(imageCacheStep2) % 3 == 0.
     */
    public static int imageCacheStep2;
    /**
     * Must run before currentLevel is incremented, since every per-level write uses the finished
     * level's index; it ends by calling refreshLevelState(true) for the new level and switching to
     * screenState 45 with frameTick reset.
     */
    private static void nextLevel() {
        // Computes the rating and score of the finished level, records best results and advances to the next one.
        int bonusLevel = 0;
        bonusLimit = 0;
        int comparisonRank;

        if (soundEnabled) {
            // Example: ammo 30 of maxEnergy 100 gives (100 - 30) / 10 = 7; this penalty is added
            // to elapsedTicks / 12 in the time checks below.
            bonusLimit = (100 - player.ammo * 100 / maxEnergy) / 10;
            comparisonRank = 3 * (difficulty + 1) * 10;

            // Level 3 compares against column 0 of difficultyThresholds and every other level
            // against column 1; a lower time-plus-penalty gives a higher rating (2 best, 0 worst).
            if (currentLevel == 3) {
                if (elapsedTicks / 12 + bonusLimit < difficultyThresholds[0][0]) {
                    animTick = 2;
                    hudScrollY = 3;
                } else if (elapsedTicks / 12 + bonusLimit < difficultyThresholds[1][0]) {
                    animTick = 1;
                    hudScrollY = 2;
                } else {
                    animTick = 0;
                    hudScrollY = 1;
                }
            } else {
                if (elapsedTicks / 12 + bonusLimit < difficultyThresholds[0][1]) {
                    animTick = 2;
                    hudScrollY = 3;
                } else if (elapsedTicks / 12 + bonusLimit < difficultyThresholds[1][1]) {
                    animTick = 1;
                    hudScrollY = 2;
                } else {
                    animTick = 0;
                    hudScrollY = 1;
                }
            }

            // Example: rating 3 on difficulty 1 gives 3 * 2 * 10 = 60 here, and then 60 * 2 *
            // 10000 = 1200000 after the common scaling below.
            hudScrollY = hudScrollY * (difficulty + 1) * 10;
        } else {
            int hitPercent = 0;
            // The assignment sits inside the condition, so the division only happens when the
            // total is positive; a hit rate above 100 is capped at 100.
            if (enemiesTotal + bonusBase > 0 && (hitPercent = 100 * bestScore / (enemiesTotal + bonusBase)) > 100) {
                hitPercent = 100;
            }

            if (enemiesTotal + bonusBase > 0) {
                // Worked example: 10 targets, bestScore 8, ammoCount 5, ammoSlot 1 and difficulty
                // 0 give hitPercent 80, a score of 80 + 15 - 20 = 75 and comparisonRank (100 + 15)
                // * 10000 = 1150000.
                comparisonRank = (100 + 3 * ((enemiesTotal + bonusBase) / 2)) * ((difficulty + 1) * 10000);
                hudScrollY = hitPercent + 3 * ammoCount - 20 * ammoSlot;
            } else {
                comparisonRank = 100 * ((difficulty + 1) * 10000);
                hudScrollY = 3 * ammoCount - 20 * ammoSlot;
            }
        }

        doorBytes[currentLevel * 4 + difficulty] += bonusCoins;

        // ammoSlot penalties can push the score below zero, so it is clamped to zero before
        // scaling.
        if (hudScrollY < 0) {
            hudScrollY = 0;
        }

        hudScrollY = hudScrollY * (difficulty + 1) * 10000;

        // Score-based rating only; the time-based rating was already set above. Continuing the
        // example, the scaled score 750000 gives 750000 * 100 / 60 = 1250000, which is not below
        // 1150000, while 750000 * 100 / 80 = 937500 is below it, so animTick becomes 1.
        if (!soundEnabled) {
            if (hudScrollY * 100 / 60 < comparisonRank) {
                animTick = 0;
            } else if (hudScrollY * 100 / 80 < comparisonRank) {
                animTick = 1;
            } else {
                animTick = 2;
            }
        }

        animTick += difficulty * 3; // Three ratings per difficulty.
        flagBits[currentLevel * 4 + difficulty] = 1; // Mark level/difficulty cleared.

        if (hudScrollY > animFrames[currentLevel]) { // Record a new best result for this level.
            animFrames[currentLevel] = hudScrollY;
            animStates[currentLevel] = (byte)animTick;

            if (bestScore != 0) {
                animTimes[currentLevel] = 100 * bestScore / (enemiesTotal + bonusBase);
            } else {
                animTimes[currentLevel] = 0;
            }

            if (fadeAlpha != 0) {
                // Stored as a percentage; a zero fadeAlpha stores 0 instead of dividing.
                animStarts[currentLevel] = 100 * fadeTarget / fadeAlpha;
            } else {
                animStarts[currentLevel] = 0;
            }

            animEnds[currentLevel] = ammoCount;
            animSpeeds[currentLevel] = ammoSlot;
            animLoops[currentLevel] = difficulty;
            // bonusLimit * 12 turns the penalty back into ticks, matching the elapsedTicks / 12
            // scale used in the rating.
            animHits[currentLevel] = elapsedTicks + bonusLimit * 12;
        }

        bonusTime = elapsedTicks;

        // Example: finishing level 3 with levelCount 4 raises it to 5; the cap below keeps it at
        // 14 even after level 13.
        if (levelCount <= currentLevel + 1) {
            levelCount = currentLevel + 2; // Unlock next stage.
        }

        if (levelCount > 14) {
            levelCount = 14;
        }

        currentLevel++;

        // After the last level currentLevel becomes 14 and enemyY is left unchanged.
        if (currentLevel < 14) {
            enemyY = columnIndexes[currentLevel];
        }

        refreshLevelState(true);
        screenState = 45;
        frameTick = 0;
    }

    /**
     * Does nothing unless Actor.paused is set; the player's state is set to 1 only after the three
     * Actor calls.
     */
    private static void resumeGame() {
        // Leaves the paused state and puts the player back into state 1.
        if (Actor.paused) {
            Actor.resetPending();
            player.snapToFloor2();
            Actor.initCache();
            player.state = 1;
        }
    }

    /**
     * Locks the camera at its present position, so later updateCamera calls hold it there, or ease
     * back to it when cameraStartX/Y differ by more than 1024.
     */
    private static void prepareRespawn() {
        // Resets the player's action and starts moving the camera back to its current position.
        if (player.action == 26 || player.action == 25 || player.action == 150 || player.action == 20) {
            player.state = 4;
            if (Actor.isInHouse()) {
                player.setAnimation(148);
            } else {
                player.setAnimation(39);
            }
            player.attributes[4] = 0;
        }

        // Clears only bit 29 (0x20000000) of player.flags.
        player.flags &= 0xdfffffff;

        if (dragStartX2 == 0 || dragStartX2 == 3) {
            dragStartX2 = 1;
        }

        // With effectN cleared, updateCamera runs once and its result is copied into camera, so
        // the lock below captures that position rather than the tracked actor's.
        if (effectN != null) {
            effectN = null;
            updateCamera();
            camera.posX = cameraStartX;
            camera.posY = cameraStartY;
        }

        // Stored negated; updateCamera eases toward -cameraOffsetX2, which is camera.posX as it
        // stands now.
        cameraOffsetX2 = -camera.posX;
        cameraOffsetY2 = -camera.posY;
        camera.posY = -cameraOffsetY2;
        cameraLocked = true;
    }

    public static void restartLevel(boolean dragAllowed) {
        // Same as prepareRespawn, but only changes dragStartX2 when dragAllowed is set.
        if (player.action == 26 || player.action == 25 || player.action == 150 || player.action == 20) {
            player.state = 4;
            if (Actor.isInHouse()) {
                player.setAnimation(148);
            } else {
                player.setAnimation(39);
            }
            player.attributes[4] = 0;
        }

        player.flags &= 0xdfffffff;

        // The only behavioural difference from prepareRespawn apart from the camera.posY write:
        // dragStartX2 changes only when dragAllowed is true.
        if ((dragStartX2 == 0 || dragStartX2 == 3) && dragAllowed) {
            dragStartX2 = 1;
        }

        if (effectN != null) {
            effectN = null;
            updateCamera();
            camera.posX = cameraStartX;
            camera.posY = cameraStartY;
        }

        cameraOffsetX2 = -camera.posX;
        cameraOffsetY2 = -camera.posY;
        cameraLocked = true;
    }
    /**
     * Types 7 and 28 are updated in the first pass, before any other actor moves, and flagged
     * actors are then removed in a single compaction pass.
     */
    private static void updateActors() {
        // Advances the active actors and compacts the actor arrays when some were flagged for removal.
        hasRemovals = false;
        if (!Actor.paused) {
            // Counts update passes made while not paused.
            currentPlayer++;
        }

        if (gameOverFlag) {
            updateScene();
        }

        // Actors of type 7 and 28 are updated before all others.
        for (int i = 0; i < spriteCount; ++i) {
            Actor actor;
            // An actor is active when bit 0x40000000 is set or hasHitFlag(1) is true; actors
            // carrying 0x80000 count as removed and are skipped.
            if (((actor = sprites2[i]).typeId == 7 || actor.typeId == 28)
                    && (actor.flags & 0x80000) == 0
                    && ((actor.flags & 0x40000000) != 0 || actor.hasHitFlag(1))) {
                actor.update2();
            }
        }

        for (int i = 0; i < spriteCount; ++i) {
            Actor actor;
            if ((actor = sprites2[i]).typeId != 7 && actor.typeId != 28) {
                // Flagged actors of other types stay in the arrays until a flagged 0x4B0B or
                // 0x440C actor triggers compaction, which then removes every flagged actor.
                if ((actor.flags & 0x80000) != 0) {
                    if (actor.typeId == 0x4B0B || actor.typeId == 0x440C) {
                        hasRemovals = true; // These types request a compaction pass once flagged.
                    }
                } else if ((!Actor.paused || abs(imageCacheStep2) % 3 == 0 || actor.typeId == 0x4A0A
                        || actor.typeId == 8 || actor.typeId == 0x417
                        || actor.typeId == 0x412 && player.typeId == 0x4A0A && player.attributes[25] == 1
                        || actor.typeId == 0x41A || actor.typeId == 0x416 || actor.typeId == 0x43C
                        || actor.typeId == 0x415 || actor.typeId == 0x19
                        || actor.typeId == 0x4B18 && actor.state == 7
                        || actor.typeId == 0x4B0B && (actor.state == 3 || actor.state == 2 || actor.state == 0))
                        && (!gameOverFlag || allowPaused || actor.typeId != 0x4A0A)
                        && ((actor.flags & 0x40000000) != 0 || actor.hasHitFlag(1))) {
                    // Reached when unpaused; while paused, only on every third step or for the
                    // listed types and states. During game over, type 0x4A0A also needs
                    // allowPaused.
                    actor.update2();
                }
            }
        }

        if (hasRemovals) {
            // Stable in-place compaction: [A, B*, C] with B flagged becomes [A, C, null] and
            // spriteCount 2, and vacated slots are nulled.
            int kept = 0;
            for (int i = 0; i < spriteCount; ++i) {
                if ((sprites2[i].flags & 0x80000) != 0) {
                    sprites2[i] = null;
                } else {
                    if (kept != i) {
                        sprites2[kept] = sprites2[i];
                        sprites2[i] = null;
                    }
                    ++kept;
                }
            }
            spriteCount = kept;

            // actorList is compacted by the same rule, so a flagged actor leaves both lists in the
            // same pass.
            int keptActors = 0;
            for (int i = 0; i < actorCount; ++i) {
                if ((actorList[i].flags & 0x80000) != 0) {
                    actorList[i] = null;
                } else {
                    if (keptActors != i) {
                        actorList[keptActors] = actorList[i];
                        actorList[i] = null;
                    }
                    ++keptActors;
                }
            }
            actorCount = keptActors;
        }
    }

    /**
     * Places the player 72 whole units from the left edge when flags bit 0 is clear, or 110 when
     * it is set (18432 >> 8 and 28160 >> 8); it also resets attributes[36], which updateCamera
     * uses during action 4 and states 6 and 9.
     */
    private static void computeCameraTarget() {
        // Computes default camera X/Y from facing and level-specific vertical offsets.
        cameraStartX = -player.posX + ((player.flags & 1) == 0 ? 18432 : 28160);
        player.attributes[36] = 0;

        // Vertical rule shared with snapCamera and updateCamera: on level 1 a left edge beyond 895
        // whole units uses the smaller offset 29696, and an edge of exactly 895 matches neither
        // level-1 test and falls through to 39424.
        if (currentLevel == 0 || currentLevel == 1 && -cameraStartX >> 8 < 895) {
            cameraStartY = -player.posY + 39424;
        } else if (-cameraStartX >> 8 > 895 && currentLevel == 1) {
            cameraStartY = -player.posY + 29696;
        } else {
            cameraStartY = -player.posY + 39424;
        }

        // Only the targets are set here; camera.posX/posY stay as they were, unlike in snapCamera.
        cameraTargetX = cameraStartX;
        cameraTargetY = cameraStartY;
    }

    public static void snapCamera() {
        // Uses the same camera targets as computeCameraTarget, then commits them directly.
        cameraStartX = -player.posX + ((player.flags & 1) == 0 ? 18432 : 28160);
        player.attributes[36] = 0;

        if (currentLevel == 0 || currentLevel == 1 && -cameraStartX >> 8 < 895) {
            cameraStartY = -player.posY + 39424;
        } else if (-cameraStartX >> 8 > 895 && currentLevel == 1) {
            cameraStartY = -player.posY + 29696;
        } else {
            cameraStartY = -player.posY + 39424;
        }

        // Writing camera.pos directly moves the camera in one step, with no easing.
        camera.posX = cameraTargetX = cameraStartX;
        camera.posY = cameraTargetY = cameraStartY;
    }
    /**
     * updateCamera calls this before each shifted offset it applies outside bonus stages.
     */
    private static void clearSpecialInput() {
        // Returns the player to state 1 when one of the camera shift flags is set during actions 26, 150 or 20.
        if (effectY == 1 || leftHeld == 1 || effectZ == 1) {
            if (player.action == 26 || player.action == 150 || player.action == 20) {
                player.flags &= 0xdfffffff;
                player.state = 1;
                player.setAnimation(0);
            }
        }
    }

    /**
     * Apart from the screenState 16 scroll, which moves camera.posX itself, it only writes
     * cameraStartX/cameraStartY, the player's attributes[36] and posX, and busy.
     */
    private static void updateCamera() {
        // Camera controller: moves cameraStartX/cameraStartY toward the locked offset, the tracked actor
        // or the player, then applies the level-specific clamps.
        if (cameraLocked) {
            // Locked mode eases by at most 1024 (4 whole units) per call and then snaps: from
            // -10000 toward -5000 it goes -8976, -7952 and so on, and is set to -5000 exactly once
            // within 1024.
            if (abs(cameraStartX + cameraOffsetX2) > 1024) {
                if (cameraStartX < -cameraOffsetX2) {
                    cameraStartX += 1024;
                } else {
                    cameraStartX -= 1024;
                }
            } else {
                cameraStartX = -cameraOffsetX2;
            }

            if (abs(cameraStartY + cameraOffsetY2) > 1024) {
                if (cameraStartY < -cameraOffsetY2) {
                    cameraStartY += 1024;
                } else {
                    cameraStartY -= 1024;
                }
            } else {
                cameraStartY = -cameraOffsetY2;
            }

            // Shift flags override only X in locked mode; on level 2, effectY leaves X alone only
            // when effectN is null and Y is above -87040.
            if (effectY == 1) {
                clearSpecialInput();

                if (currentLevel == 2 && effectN != null && cameraStartY > -87040) {
                    cameraStartX = -player.posX + 18432;
                } else if (currentLevel == 2 && cameraStartY <= -87040) {
                    cameraStartX = -player.posX + 18432;
                } else if (currentLevel != 2) {
                    cameraStartX = -player.posX + 18432;
                }
            } else if (leftHeld == 1) {
                clearSpecialInput();
                // 26624 + 1536 = 28160, the same offset used for a player whose flags bit 0 is
                // set.
                cameraStartX = -player.posX + 26624 + 1536;
            } else if (effectZ == 1) {
                clearSpecialInput();
                cameraStartX = -player.posX + 22528;
            }

            // Locked mode returns before the bonus-stage clamps and the player bounds below.
            return;
        }

        // An unlocked camera stays put during game over.
        if (gameOverFlag) {
            return;
        }

        // With soundEnabled set and the player not in state 2, only screenState 16 moves the
        // camera; any other screen state ends the method with nothing changed.
        if (soundEnabled && player.state != 2) {
            if (screenState == 16) {
                // Auto-scroll: camera.posX drops by introFlags on each call, and both start values
                // follow the camera.
                camera.posX -= introFlags;
                cameraStartX = camera.posX;
                cameraStartY = camera.posY;
                return;
            }
        } else if (!cameraLocked && effectN != null && bossTimer < 0) {
            // Centre the camera on the tracked actor.
            if (abs(effectN.posX - (-cameraStartX + 22528)) > 0) {
                if (effectN.posX < -cameraStartX + 22528) {
                    cameraStartX = -(effectN.posX - 22528);
                } else {
                    cameraStartX = -(effectN.posX + 22528 - 45056);
                }
            }

            if (abs(effectN.posY - (-cameraStartY + 29696)) > 0) {
                cameraStartY = -(effectN.posY - 29696);
                return;
            }
        } else {
            boolean handled = false;
            Actor focus = player;

            // Bonus stages on levels 8 and 13 use a fixed Y offset of 49408 (193 whole units),
            // skip the vertical rules below and do not call clearSpecialInput.
            if ((currentLevel == 8 || currentLevel == 13) && bonusStage == 1) {
                handled = true;

                if (effectY == 1) {
                    cameraStartX = -focus.posX + 9216;
                    cameraStartY = -player.posY + 49408;
                } else if (leftHeld == 1) {
                    cameraStartX = -focus.posX + 35840 + 1536;
                    cameraStartY = -player.posY + 49408;
                } else if (effectZ == 1) {
                    cameraStartX = -focus.posX + 22528;
                    cameraStartY = -player.posY + 49408;
                } else if (effectY == 0 && leftHeld == 0 && effectZ == 0) {
                    // With no shift flag set, facing picks 36864 or 9728 (144 or 38 whole units).
                    cameraStartX = -focus.posX + ((focus.flags & 1) != 0 ? 36864 : 9728);
                    cameraStartY = -player.posY + 49408;
                }
            } else {
                if (effectY == 1) {
                    clearSpecialInput();
                    cameraStartX = -focus.posX + 9216;
                } else if (leftHeld == 1) {
                    clearSpecialInput();
                    cameraStartX = -focus.posX + 35840 + 1536;
                } else if (effectZ == 1) {
                    clearSpecialInput();
                    cameraStartX = -focus.posX + 22528;
                } else if (player.action == 150) {
                    cameraStartX = -focus.posX + ((focus.flags & 1) == 0 ? 18432 : 28160);
                } else if (player.action == 4) {
                    // During action 4 the camera first centres the player at 88 units until
                    // hasArrived() sets attributes[36], after which the facing offset applies;
                    // computeCameraTarget and snapCamera reset it to 0.
                    if (player.attributes[36] == 0) {
                        cameraStartX = -focus.posX + 22528;
                        if (player.hasArrived()) {
                            player.attributes[36] = 1;
                        }
                    } else {
                        cameraStartX = -focus.posX + ((focus.flags & 1) == 0 ? 18432 : 28160);
                    }
                } else if (focus.state == 11) {
                    cameraStartX = -focus.posX + ((focus.flags & 1) == 0 ? 18432 : 28160);
                } else if (focus.state == 6 && focus.action != 90) {
                    if (player.attributes[36] == 0) {
                        player.attributes[36] = 1;
                    }
                    cameraStartX = -focus.posX + ((focus.flags & 1) == 0 ? 6144 : 40704);
                } else if (focus.state == 9) {
                    player.attributes[36] = 1;
                    cameraStartX = -focus.posX + ((focus.flags & 1) == 0 ? 9984 : 36864);
                } else {
                    // Actions 0, 2, 118, 140 and 142 leave cameraStartX unchanged, so the camera
                    // holds its horizontal position during them.
                    if (player.action != 0 && player.action != 2 && player.action != 118
                            && player.action != 140 && player.action != 142) {
                        cameraStartX = -focus.posX + ((focus.flags & 1) == 0 ? 18432 : 28160);
                    }
                    // The listed actions centre the player at 88 units, overriding the facing
                    // offset set just above.
                    if (player.action == 59 || player.action == 60 || player.action == 61 || player.action == 119
                            || player.action == 106 || player.action == 120 || player.action == 109
                            || player.action == 112 || player.action == 80 || player.action == 70
                            || player.action == 69 || player.action == 81 || player.action == 82
                            || player.action == 78 || player.action == 79 || player.action == 80
                            || player.action == 96 || player.action == 195) {
                        cameraStartX = -focus.posX + 22528;
                    }
                }
            }

            if (!handled && player.action != 16 && player.action != 17 && player.action != 18
                    && player.action != 127 && player.action != 128 && player.action != 129) {
                // Y is recomputed when bounds[1] lies above 58 units from the top (14848 >> 8),
                // when posY lies below 198 units (50688 >> 8), or during the listed actions.
                if (focus.bounds[1] < -cameraStartY + 14848 || focus.posY > -cameraStartY + 50688
                        || player.action == 26 || player.action == 20 || player.action == 25
                        || player.action == 21) {
                    if (currentLevel == 0 || currentLevel == 1 && -cameraStartX >> 8 < 895) {
                        cameraStartY = -focus.posY + 39424;
                    } else if (-cameraStartX >> 8 > 895 && currentLevel == 1) {
                        cameraStartY = -focus.posY + 29696;
                    } else {
                        cameraStartY = -player.posY + 39424;
                    }
                }
            }

            // Every non-bonus frame ends with the player-based vertical rule, so cameraStartY
            // follows the player's posY before any partner adjustment.
            if (!handled) {
                if (currentLevel == 0 || currentLevel == 1 && -cameraStartX >> 8 < 895) {
                    cameraStartY = -player.posY + 39424;
                } else if (-cameraStartX >> 8 > 895 && currentLevel == 1) {
                    cameraStartY = -player.posY + 29696;
                } else {
                    cameraStartY = -player.posY + 39424;
                }
            }

            // When attributes[41] is 1 the partner becomes the focus, and X centres its posX plus
            // half its orientation value plus a signed offset from attributes[17] in whole units;
            // for example, offset 5 adds 5 << 8 = 1280.
            if (player.attributes[41] == 1) {
                focus = player.partner;
                int zeroOffset = 0;
                int offset;

                // The offset keeps its sign when attributes[2] equals attributes[3]; otherwise
                // attributes[22] == 0 keeps it and any other value negates it.
                if (focus.attributes[2] == focus.attributes[3]) {
                    offset = focus.attributes[17];
                } else {
                    offset = focus.attributes[22] == zeroOffset ? focus.attributes[17] : -focus.attributes[17];
                }

                cameraStartX = -(focus.posX + (focus.getOrientation() >> 1) + (offset << 8)) + 22528;

                if (focus.attributes[18] != 0) {
                    // attributes[18] is in whole units and is shifted into fixed point before
                    // being added to Y.
                    cameraStartY += focus.attributes[18] << 8;
                }
            }

            // With no ammo left, the focus (the partner, if one was chosen above) is centred at 88
            // units.
            if (!cameraLocked && player.ammo <= 0) {
                cameraStartX = -focus.posX + 22528;
            }

            // The level 8 bonus keeps cameraStartX within -455680..-401920, a left edge between
            // 1570 and 1780 whole units; the level 13 bonus keeps the left edge at or below 248
            // units (63488 >> 8).
            if (currentLevel == 8 && bonusStage == 1) {
                busy = true;
                if (cameraStartX > -401920) {
                    cameraStartX = -401920;
                }
                if (cameraStartX < -455680) {
                    cameraStartX = -455680;
                }
            } else if (currentLevel == 13 && bonusStage == 1) {
                busy = true;
                if (cameraStartX < -63488) {
                    cameraStartX = -63488;
                }
            } else if (busy) {
                busy = false;
            }

            // While busy, the player is held between 16 and 160 whole units from the camera's left
            // edge (4096 >> 8 and 40960 >> 8).
            if (busy && player.posX < 4096 - cameraStartX) {
                player.posX = 4096 - cameraStartX;
            }

            if (busy && player.posX > -cameraStartX + 40960) {
                player.posX = -cameraStartX + 40960;
            }
        }
    }

    /**
     * Unlike updateActors, this pass calls tick rather than update2 and does not skip sprites
     * carrying 0x80000.
     */
    private static void updateSprites2() {
        // Ticks the extra actor slots, then the normal actor list, skipping some types on most paused frames.
        for (int i = 0; i < 48; ++i) {
            Actor actor;
            // actors2 slots may be null; a slot ticks only when hasHitFlag(1) is true.
            if ((actor = actors2[i]) != null && actor.hasHitFlag(1)) {
                actor.tick();
            }
        }

        for (int i = 0; i < spriteCount; ++i) {
            Actor actor;
            // gameOverFlag makes every sprite pass this activity test.
            if (((actor = sprites2[i]).flags & 0x40000000) != 0 || actor.hasHitFlag(1) || gameOverFlag) {
                // While paused, 0x4B0B ticks only if it has not arrived or is not in state 0, and
                // then only on every third step or in states 0, 2 or 3. 0x412 and 0x413 tick only
                // before arriving and on every third step, 0x4B18 ticks in states 0 or 7 or on
                // every third step, and other types tick as usual. Type 0x5F never ticks in state
                // 4.
                if ((!Actor.paused || (actor.typeId != 0x4B0B
                        || (!actor.hasArrived() || sprites2[i].state != 0)
                        && (abs(imageCacheStep2) % 3 == 0
                        || actor.state == 3 || actor.state == 2 || actor.state == 0))
                        && (actor.typeId != 0x412 || !actor.hasArrived()
                        && abs(imageCacheStep2) % 3 == 0)
                        && (actor.typeId != 0x413 || !actor.hasArrived()
                        && abs(imageCacheStep2) % 3 == 0)
                        && (actor.typeId != 0x4B18 || actor.state == 0
                        || actor.state == 7 || abs(imageCacheStep2) % 3 == 0))
                        && (actor.typeId != 0x5F || actor.state != 4)) {
                    actor.tick();
                }
            }
        }
    }

    // ===== Tile/map query and repaint buffer management =====
    public static int getTileType(int x, int y) {
        // Returns the type byte of the tile at (x, y): 0 for tiles without an entry, -1 outside the map.
        if (x >= 0 && x < imageCacheTimerA && y >= 0 && y < imageCacheTimerB) {
            // Two-step lookup: the cell byte read as unsigned (-1 becomes 255) indexes
            // imageCacheWidths, whose entry indexes imageCacheData; with imageCacheTimerA 20, cell
            // (3, 2) is byteTableA[43].
            short tile;
            if ((tile = imageCacheWidths[byteTableA[x + y * imageCacheTimerA] & 255]) < 0) {
                return 0;
            }
            return imageCacheData[tile];
        }
        return -1;
    }

    /**
     * Cells with the same tile id share one imageCacheData entry, so a write changes the type of
     * every such cell, not just (x, y).
     */
    public static boolean setTileType(int x, int y, byte type) {
        // Writes a new type byte for the tile at (x, y); returns false outside the map or for tiles without an entry.
        if (x >= 0 && x < imageCacheTimerA && y >= 0 && y < imageCacheTimerB) {
            short tile;
            if ((tile = imageCacheWidths[byteTableA[x + y * imageCacheTimerA] & 255]) < 0) {
                return false;
            }
            imageCacheData[tile] = type;
            return true;
        }
        return false;
    }
    /**
     * newX/newY use 16 units per tile (>> 4) and the view is 12 columns by 16 rows; cameraBoundX/Y
     * and cursorTime/cursorFrame hold the previous position, so only the difference is redrawn.
     */
    private static void repaintMovedRegion(int newX, int newY) {
        // Incremental tile repaint when the map scroll moves.
        // Repaints the exposed edge rows/columns instead of redrawing the full 12x16 tile grid every time.
        int newTileX = newX >> 4;
        int newTileY = newY >> 4;
        int oldTileX = cameraBoundX >> 4;
        int oldTileY = cameraBoundY >> 4;

        if (dirtyMinX != -1) { // A pending dirty rectangle is repainted where it overlaps the new view.
            if (Actor.overlaps(dirtyMinX, dirtyMaxX, dirtyMinY, dirtyMaxY,
                    newTileX, newTileX + 12, newTileY, newTileY + 16)) {
                // The dirty rectangle is clipped to the view and stored back, and it is repainted
                // on every call until it no longer overlaps the view, when it is dropped.
                if (dirtyMinX < newTileX) {
                    dirtyMinX = newTileX;
                }
                if (dirtyMinY < newTileY) {
                    dirtyMinY = newTileY;
                }
                if (dirtyMaxX > newTileX + 12) {
                    dirtyMaxX = newTileX + 12;
                }
                if (dirtyMaxY > newTileY + 16) {
                    dirtyMaxY = newTileY + 16;
                }
                repaintTiles(dirtyMinX, dirtyMinY, dirtyMaxX, dirtyMaxY);
            } else {
                dirtyMinX = -1;
            }
        }

        if (dirtyMinX == -1 && newTileX == cursorTime && newTileY == cursorFrame) { // No movement to another tile.
            cameraBoundX = newX;
            cameraBoundY = newY;
            return;
        }

        // A full redraw happens on the first call (both cursors -1) or when the move spans a whole
        // view of 12 columns or 16 rows.
        if (cursorTime != -1 || cursorFrame != -1) {
            if (abs(newTileX - oldTileX) < 12 && abs(newTileY - oldTileY) < 16) { // Small scrolls can repaint only the appeared edge strips.
                int sx, sy, ex, ey;
                // sx/sy take the smaller of the old and new tile origins and ex/ey the larger,
                // since ex = new + old - sx.
                if (newX >= cameraBoundX) {
                    sx = oldTileX;
                } else {
                    sx = newTileX;
                }
                if (newY >= cameraBoundY) {
                    sy = oldTileY;
                } else {
                    sy = newTileY;
                }

                ex = newTileX + oldTileX - sx;
                ey = newTileY + oldTileY - sy;

                // Column strip: moving right from tile 10 to 12 gives x1 = 22 and x2 = 24, the two
                // new right-hand columns across all 16 rows of the new view; moving left from 12
                // to 10 gives columns 10..11.
                int x1;
                int x2 = (x1 = cameraBoundX < newX ? sx + 12 : sx) - sx + ex;
                // When the position changed within the same tile column, one edge column is still
                // repainted; moving right within tile 10 gives x1 = 21 and x2 = 22.
                if (x1 == x2) {
                    if (newX > cameraBoundX) {
                        x1--;
                    } else if (newX < cameraBoundX) {
                        x2++;
                    }
                }

                int y1;
                // y1 is the new view's top row in both directions, so the column strip spans rows
                // y1 to y1 + 16.
                int y2 = (y1 = cameraBoundY <= newY ? ey : sy);
                repaintTiles(x1, y1, x2, y2 + 16);

                // The row strip covers only columns ex to sx + 12, the ones both views share,
                // because the column strip already drew the rest; moving down from row 5 to 6
                // repaints row 21.
                int x3 = ex;
                int x4 = sx + 12;
                int y3;
                int y4;
                y3 = cameraBoundY < newY ? sy + 16 : sy;
                y4 = cameraBoundY < newY ? ey + 16 : ey;
                if (y3 == y4) {
                    if (newY > cameraBoundY) {
                        y3--;
                    } else if (newY < cameraBoundY) {
                        y4++;
                    }
                }

                repaintTiles(x3, y3, x4, y4);
            } else {
                repaintTiles(newTileX, newTileY, newTileX + 12, newTileY + 16);
            }
        } else {
            repaintTiles(newTileX, newTileY, newTileX + 12, newTileY + 16);
        }

        // The new origin is stored so that the next call can diff against it.
        cursorTime = newTileX;
        cursorFrame = newTileY;
        cameraBoundX = newX;
        cameraBoundY = newY;
    }
    /**
     * End bounds are exclusive and each layer clamps them to its own size; the raw values are kept
     * so the secondary clamp does not shrink the primary range.
     */
    private static void repaintTiles(int startX, int startY, int endX, int endY) {
        // Repaints a rectangular tile range from byteTableA/B into the back buffer.
        // First blits the secondary map layer when present, then blits the primary background tiles.
        int rawEndX = endX;
        int rawEndY = endY;

        if (byteTableB != null) { // Optional secondary layer repaint.
            if (rawEndX > altTileCols) {
                endX = altTileCols;
            }
            if (rawEndY > altTileRows) {
                endY = altTileRows;
            }

            if (startX != endX && startY != endY) {
                // The clip is reset to the whole buffer before each layer is drawn.
                backBuffer.setClip(0, 0, 264, 352);
                for (int tx = startX; tx < endX; tx++) {
                    for (int ty = startY; ty < endY; ty++) {
                        int index = tx + ty * altTileCols;
                        // Tiles wrap in the 264x352 ring buffer: column 13 lands at 13 * 22 % 264
                        // = 22, the same spot as column 1.
                        int px = tx * 22 % 264;
                        int py = ty * 22 % 352;
                        drawTileEntry(backBuffer, index, px, py, byteTableB, altTileCount);
                    }
                }
            }
        }

        // The primary layer is drawn second, so it covers the secondary one.
        int clippedX = rawEndX; // Primary map layer clip and repaint.
        int clippedY = rawEndY;
        if (clippedX > imageCacheTimerA) {
            clippedX = imageCacheTimerA;
        }
        if (clippedY > imageCacheTimerB) {
            clippedY = imageCacheTimerB;
        }

        if (startX != clippedX && startY != clippedY) {
            backBuffer.setClip(0, 0, 264, 352);
            for (int tx = startX; tx < clippedX; tx++) {
                for (int ty = startY; ty < clippedY; ty++) {
                    int index = tx + ty * imageCacheTimerA;
                    int px = tx * 22 % 264;
                    int py = ty * 22 % 352;
                    drawTileEntry(backBuffer, index, px, py, byteTableA, imageCacheTimerC);
                }
            }
        }
    }

    /**
     * Converts the fixed-point camera position to buffer pixels (>> 8 to whole units, then * 22 >>
     * 4 for 22-pixel tiles of 16 units) and splits the wrapped buffer at that point into four
     * rectangles whose widths sum to 264 and heights to 352.
     */
    private static void drawBackground() {
        // Draws the wrapped background in four rectangles, offset by the camera position.
        int shiftX = -(camera.posX * 22 >> 4 >> 8) % 264;
        // Only the vertical position includes cameraOffsetY.
        int shiftY = -((camera.posY + cameraOffsetY) * 22 >> 4 >> 8) % 352;
        int leftW = 264 - shiftX;
        int rightW = 264 - leftW;
        int topH = 352 - shiftY;
        int bottomH = 352 - topH;

        // Every rectangle is shifted two pixels left by the -2 terms.
        drawClipped(-2, 0, leftW, topH, -2 - shiftX, 0 - shiftY);
        drawClipped(-2 + leftW, 0, rightW, topH, -2 + leftW, 0 - shiftY);
        drawClipped(-2, 0 + topH, leftW, bottomH, -2 - shiftX, 0 + topH);
        drawClipped(-2 + leftW, 0 + topH, rightW, bottomH, -2 + leftW, 0 + topH);
    }
}
