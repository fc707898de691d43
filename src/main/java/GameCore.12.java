/*
 * GameCore keeps the game's shared state in static fields: counters, flags, single actor
 * references and many fixed-capacity Actor arrays, each paired with an int count. Its methods
 * reset that state at three depths. resetState always clears the per-round counters and target
 * references, then acts on bit 1 (scene and actor arrays), bit 2 (stage counters, then enterStage)
 * and bit 4 (input, cursor, screen state and audio) in that order. clearResources drops the loaded
 * tables and images and then empties the actor arrays. Both paths end in resetDefaults through
 * clearSpriteArrays, so any array clear also restores the camera and view defaults. Because every
 * field is static, each reset is seen by every reader of these fields at once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * GameCore - Engine Principal do Jogo
 */
public final class GameCore extends Canvas implements Runnable {
    /**
     * Zeroed by resetDefaults together with viewOffsetY.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static boolean initialized;
    public static int screenState;
    public static int tickCount;
    /**
     * Declared volatile so that a write made on one thread is seen by a thread that reads it, as
     * the language guarantees.
     */
    public static volatile boolean isPaused = false;
    public static Resource resourceMain;
    public static Resource resourceAlt;
    public static Resource resourceExtra;
    public static int loadStep = 0;
    /**
     * clearResources zeroes this actor's posX and posY only when it is non-null, so the camera may
     * be absent during a clear.
     */
    public static Actor camera;
    /**
     * resetState dereferences this reference on every call, so it must be set before any reset
     * runs.
     */
    public static Actor player;
    /**
     * Both transition flags are cleared at the end of every resetState call; resetDefaults also
     * clears transitionActive.
     */
    public static boolean transitionPending;
    public static boolean transitionActive;
    public static int currentLevel;
    public static int stageProgress;
    public static int enemiesTotal;
    public static int comboCount;
    public static boolean bossDefeated;
    public static boolean lifeLost;
    public static boolean pauseRequested;
    /**
     * Set to 100000 when resetState runs with bit 2.
     */
    public static int healthPct;
    public static int hudLeft;
    public static int bonusBase;
    public static int fadeAlpha;
    public static int fadeTarget;
    public static int ammoCount;
    public static int bonusCount;
    public static int comboCount2;
    /**
     * Cleared by bit 2 of resetState except on a full reset with flags 255, which keeps its value.
     */
    public static int firstStagePlayed;
    public static int stageTimer;
    public static int bonusCoins;
    public static int bonusTimer;
    /** Indica estado de inicialização da primeira execução. */
    public static boolean isFirstRun;
    public static int activeSpriteIndex;
    public static int cameraY;
    public static int damageTaken;
    public static int hitCount;
    public static int missCount;
    public static int killCount;
    public static int itemsCollected;
    public static int roundTime;
    public static int roundBonus;
    public static int roundPenalty;
    public static boolean hasPlayed;
    public static int elapsedTicks;
    /**
     * Set to -1 at the end of every resetState call.
     */
    public static int cameraLockFlag;
    public static int hoverItem;
    public static Actor progressSprite;
    public static int shotsFired;
    public static Actor lockedTarget;
    public static Actor pendingTarget;
    public static Actor hitTarget;
    public static Actor grabTarget;
    /**
     * clearSpriteArrays nulls 48 slots of this array. The length must be at least 48, or the clear
     * throws ArrayIndexOutOfBoundsException. The same holds for every bank and its own loop bound.
     */
    public static Actor[] actorsFirstLayer;
    public static int firstLayerCount;
    /**
     * Cleared over 48 slots, with slotCount02 as its count.
     */
    public static Actor[] actors2;
    public static int slotCount02;
    /**
     * The largest bank that is cleared: 500 slots, counted by spriteCount.
     */
    public static Actor[] sprites2;
    public static int spriteCount;
    /**
     * Cleared over 192 slots, and actorCount is zeroed with it.
     */
    public static Actor[] actorList;
    public static int actorCount;
    public static Actor[] objectBank8;
    public static int slotCount05;
    public static Actor[] objectBank7;
    public static int slotCount06;
    public static Actor[] objectBank16b;
    public static int slotCount07;
    public static Actor[] objectBank7b;
    public static int slotCount08;
    public static Actor[] objectBank7c;
    public static int slotCount47;
    public static Actor[] objectBank6;
    public static int slotCount10;
    public static Actor[] objectBank5;
    public static int slotCount11;
    public static Actor[] slotBank12;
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
    /**
     * Holds Actor references despite the name. It is cleared over 16 slots and paired with
     * slotCount32.
     */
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
     * Cleared over 32 slots, with effectCount as its count.
     */
    public static Actor[] effectActors;
    public static int effectCount;
    public static Actor[] objectBank8c;
    public static int slotCount42;
    public static Actor[] objectBank16c;
    public static int slotCount43;
    public static Actor[] objectBank8d;
    public static int slotCount44;
    public static Actor[] objectBank8e;
    public static int slotCount45;
    public static Actor[] objectBank8f;
    public static int slotCount46;
    /**
     * Cleared over 8 slots, and itemCount is zeroed with it.
     */
    public static Actor[] items;
    public static int itemCount;
    public static Actor[] objectBank8h;
    public static int slotCount09;
    public static Actor[] objectBank32e;
    public static int slotCount49;
    public static Actor[] objectBank4d;
    public static int slotCount50;
    public static Actor[] objectBank8i;
    /**
     * Zeroed in clearSpriteArrays right after objectBank8i is nulled, in the spot where the other
     * banks reset their counts.
     */
    public static int bgIndex;
    public static Actor[] objectBank2;
    /**
     * Zeroed right after objectBank2 is nulled, in the same way as bgIndex.
     */
    public static int cursorIndex;
    public static Actor[] objectBank8j;
    public static int slotCount53;
    public static Actor[] objectBank64b;
    public static int slotCount55;
    public static Actor[] objectBank64d;
    public static int slotCount54;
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
    public static Actor[] objectBank64c;
    public static int slotCount69;
    public static Actor[] objectBank16k;
    /**
     * clearResources nulls this table along with the other cached tables and image arrays, so they
     * must be loaded again before use.
     */
    public static short[] imageCacheWidths;
    public static byte[] byteTableA;
    public static short[] imageCacheOffsets;
    public static byte[] byteTableB;
    public static Image[] frameImages;
    public static Image[] imageCacheSprites;
    /**
     * Set to -1 by clearResources.
     */
    public static int chunkIndexA;
    /**
     * clearResources compares this with currentLevel and calls resetSceneState only when the two
     * differ.
     */
    public static int chunkIndexB;
    /**
     * resetState reads element 0 whenever currentLevel is 0, so this array must be allocated with
     * at least one element by then.
     */
    public static int[] chunkSizes;
    public static byte[] byteTableC;
    public static byte[] byteTableD;
    /**
     * Zeroed on every resetState call, together with effectY and effectZ.
     */
    public static int leftHeld;
    public static int effectY;
    public static int effectZ;
    /**
     * Cleared by both resetState and resetDefaults.
     */
    public static boolean busy;
    /**
     * cursorFrame and cursorTime use -1 as their reset value, set by bit 4 of resetState and by
     * resetDefaults.
     */
    public static int cursorFrame;
    public static int cursorTime;
    /**
     * Zeroed by clearResources.
     */
    public static int cameraStartX;
    public static int cameraStartY;
    /**
     * Both counters are zeroed at the start of every resetState call.
     */
    public static int imageCacheCount3;
    public static int imageCacheIndex3;

    /**
     * Reinicia o estado do jogo conforme os bits de flags (1, 2 e 4);
     * 255 indica reinício completo.
     */
    private static void resetState(int flags) {
        // These per-round counters are cleared on every call, whatever the flags are.
        imageCacheCount3 = 0;
        imageCacheIndex3 = 0;
        hitCount = 0;
        missCount = 0;
        killCount = 0;
        itemsCollected = 0;
        damageTaken = 0;
        shotsFired = 0;
        roundTime = 0;
        roundBonus = 0;
        roundPenalty = 0;
        effectY = 0;
        leftHeld = 0;
        effectZ = 0;
        busy = false;
        // All four target references are dropped so that none can point into state that has just
        // been reset.
        lockedTarget = null;
        pendingTarget = null;
        hitTarget = null;
        grabTarget = null;
        // Bit 1 resets the scene and then empties every actor bank. clearSpriteArrays ends in
        // resetDefaults, so the view offsets, cursor values and camera bounds are restored here as
        // well.
        if ((flags & 1) != 0) {
            resetSceneState();
            clearSpriteArrays();
            elapsedTicks = 0;
        }
        // Bit 2 zeroes the stage counters and then sets the values that start a stage.
        if ((flags & 2) != 0) {
            enemiesTotal = 0;
            comboCount = 0;
            bonusBase = 0;
            stageProgress = 0;
            hudLeft = 0;
            // Unlike the counters above, these three flags are set to true, not cleared.
            bossDefeated = true;
            lifeLost = true;
            healthPct = 100000;
            pauseRequested = true;
            comboCount2 = 0;
            fadeTarget = 0;
            fadeAlpha = 0;
            ammoCount = 0;
            bonusCoins = 0;
            bonusCount = 0;
            // A full reset (255) keeps firstStagePlayed. A reset with flags 2 or 3 clears it.
            if (flags != 255) {
                firstStagePlayed = 0;
            }
            // Called only after every stage counter above has been set, so it runs on the fresh
            // values.
            enterStage();
        }
        // Bit 4 locks input, clears the cursor, marks first run and moves screenState to 16.
        if ((flags & 4) != 0) {
            lockInput(2);
            cursorTime = -1;
            cursorFrame = -1;
            isFirstRun = true;
            screenState = 16;
            // All audio stops first, so sound 1 starts with nothing else still playing.
            stopAllAudio();
            playSound(1);
        }
        // This check ignores the flags and runs on every call; chunkSizes[0] is read only when
        // currentLevel is 0.
        if (currentLevel == 0 && chunkSizes[0] == 0) {
            startScript(1, 0);
        }
        // Attribute slot 41 of the player is zeroed and any partner link is dropped on every call.
        player.attributes[41] = 0;
        if (player.partner != null) {
            player.partner = null;
        }
        // Only an exact full reset (255) calls resetDisplay.
        if (flags == 255) {
            player.resetDisplay();
        }
        // Only a call with exactly 4 reaches applyFlags. Flags 5 or 6 do not.
        if (flags == 4) {
            player.applyFlags();
        }
        // These closing steps run on every call, after the flag blocks.
        transitionPending = false;
        transitionActive = false;
        hasPlayed = true;
        cameraLockFlag = -1;
        hoverItem = -1;
        progressSprite = null;
        // The camera snaps only after cameraLockFlag, hoverItem and progressSprite have been
        // reset, so it works from the cleared values.
        snapCamera();
        // A second exact-4 check: for flags 4 the sprites are updated after the camera snap.
        if (flags == 4) {
            updateSprites();
        }
    }

    /** Libera tabelas e imagens carregadas e limpa os vetores de atores. */
    private static void clearResources() {
        // The camera is guarded because this may run before a camera actor exists.
        if (camera != null) {
            camera.posX = 0;
            camera.posY = 0;
        }
        cameraStartX = 0;
        cameraStartY = 0;
        // Dropping these references leaves the image and table data unreachable, so the garbage
        // collector can reclaim it before the gc request below.
        imageCacheWidths = null;
        byteTableA = null;
        frameImages = null;
        imageCacheOffsets = null;
        byteTableB = null;
        imageCacheSprites = null;
        byteTableD = null;
        byteTableC = null;
        unloadTextBlock(3);
        chunkIndexA = -1;
        // The scene state is kept when chunkIndexB still equals currentLevel. For example,
        // chunkIndexB 2 and currentLevel 2 keep it, while chunkIndexB 1 and currentLevel 2 reset
        // it.
        if (chunkIndexB != currentLevel) {
            resetSceneState();
        }
        // System.gc is only a request to the VM. It is made after the large references above have
        // been dropped.
        System.gc();
        clearSpriteArrays();
        // elapsedTicks survives a clear only while screenState is 37. In every other state it
        // restarts at 0.
        if (screenState != 37) {
            elapsedTicks = 0;
        }
    }

    /**
     * Each bank is nulled slot by slot up to a fixed bound, then its count is zeroed. The arrays
     * stay allocated and can be refilled without new allocation. A null bank is skipped, but its
     * count is still zeroed. The method ends with resetDefaults, so every caller also gets the
     * default camera and view values.
     */
    private static void clearSpriteArrays() {
        if (actorsFirstLayer != null) {
            for (int i1 = 0; i1 < 48; i1++) {
                actorsFirstLayer[i1] = null;
            }
        }
        firstLayerCount = 0;
        if (actors2 != null) {
            for (int i1 = 0; i1 < 48; i1++) {
                actors2[i1] = null;
            }
        }
        slotCount02 = 0;
        if (sprites2 != null) {
            // 500 iterations, the largest fixed bound in this method.
            for (int i1 = 0; i1 < 500; i1++) {
                sprites2[i1] = null;
            }
        }
        spriteCount = 0;
        if (objectBank8 != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8[i1] = null;
            }
        }
        slotCount05 = 0;
        if (objectBank7 != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank7[i1] = null;
            }
        }
        slotCount06 = 0;
        if (objectBank5b != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank5b[i1] = null;
            }
        }
        slotCount13 = 0;
        if (objectBank5c != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank5c[i1] = null;
            }
        }
        slotCount14 = 0;
        if (objectBank5d != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank5d[i1] = null;
            }
        }
        slotCount15 = 0;
        if (objectBank5e != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank5e[i1] = null;
            }
        }
        slotCount16 = 0;
        if (objectBank64 != null) {
            for (int i1 = 0; i1 < 64; i1++) {
                objectBank64[i1] = null;
            }
        }
        slotCount17 = 0;
        // Bound 75, matching the size in the bank's name.
        if (objectBank75 != null) {
            for (int i1 = 0; i1 < 75; i1++) {
                objectBank75[i1] = null;
            }
        }
        slotCount18 = 0;
        if (objectBank32g != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32g[i1] = null;
            }
        }
        slotCount72 = 0;
        if (objectBank5f != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank5f[i1] = null;
            }
        }
        slotCount19 = 0;
        if (objectBank4 != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank4[i1] = null;
            }
        }
        slotCount21 = 0;
        if (objectBank4b != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank4b[i1] = null;
            }
        }
        slotCount22 = 0;
        if (objectBank4c != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank4c[i1] = null;
            }
        }
        slotCount23 = 0;
        if (objectBank3 != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3[i1] = null;
            }
        }
        slotCount24 = 0;
        if (objectBank32 != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32[i1] = null;
            }
        }
        if (objectBank3b != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3b[i1] = null;
            }
        }
        slotCount26 = 0;
        if (objectBank3c != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3c[i1] = null;
            }
        }
        slotCount27 = 0;
        if (objectBank3d != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3d[i1] = null;
            }
        }
        slotCount28 = 0;
        if (objectBank32b != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32b[i1] = null;
            }
        }
        slotCount29 = 0;
        // Bound 200, counted by slotCount30.
        if (objectBank200 != null) {
            for (int i1 = 0; i1 < 200; i1++) {
                objectBank200[i1] = null;
            }
        }
        slotCount30 = 0;
        if (objectBank3e != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3e[i1] = null;
            }
        }
        slotCount31 = 0;
        // Bound 160, counted by slotCount33.
        if (objectBank160 != null) {
            for (int i1 = 0; i1 < 160; i1++) {
                objectBank160[i1] = null;
            }
        }
        slotCount33 = 0;
        if (objectBank100 != null) {
            for (int i1 = 0; i1 < 100; i1++) {
                objectBank100[i1] = null;
            }
        }
        slotCount34 = 0;
        if (levelTimeTable != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                levelTimeTable[i1] = null;
            }
        }
        slotCount32 = 0;
        if (objectBank40 != null) {
            for (int i1 = 0; i1 < 40; i1++) {
                objectBank40[i1] = null;
            }
        }
        slotCount35 = 0;
        if (objectBank1 != null) {
            for (int i1 = 0; i1 < 1; i1++) {
                objectBank1[i1] = null;
            }
        }
        slotCount36 = 0;
        if (slotBank37 != null) {
            for (int i1 = 0; i1 < 5; i1++) {
                slotBank37[i1] = null;
            }
        }
        slotCount37 = 0;
        if (objectBank3g != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3g[i1] = null;
            }
        }
        slotCount38 = 0;
        if (objectBank3h != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank3h[i1] = null;
            }
        }
        slotCount39 = 0;
        if (objectBank32c != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32c[i1] = null;
            }
        }
        slotCount40 = 0;
        if (effectActors != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                effectActors[i1] = null;
            }
        }
        effectCount = 0;
        if (objectBank16c != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16c[i1] = null;
            }
        }
        slotCount43 = 0;
        if (objectBank8d != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8d[i1] = null;
            }
        }
        slotCount44 = 0;
        if (objectBank8e != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8e[i1] = null;
            }
        }
        slotCount45 = 0;
        if (objectBank7b != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank7b[i1] = null;
            }
        }
        slotCount08 = 0;
        if (objectBank8c != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8c[i1] = null;
            }
        }
        slotCount42 = 0;
        if (objectBank8f != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8f[i1] = null;
            }
        }
        slotCount46 = 0;
        if (items != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                items[i1] = null;
            }
        }
        itemCount = 0;
        if (objectBank8h != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8h[i1] = null;
            }
        }
        slotCount09 = 0;
        if (objectBank32e != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32e[i1] = null;
            }
        }
        slotCount49 = 0;
        if (objectBank4d != null) {
            for (int i1 = 0; i1 < 4; i1++) {
                objectBank4d[i1] = null;
            }
        }
        slotCount50 = 0;
        if (objectBank8i != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8i[i1] = null;
            }
        }
        // bgIndex serves as the count for objectBank8i in this sequence.
        bgIndex = 0;
        if (objectBank2 != null) {
            for (int i1 = 0; i1 < 2; i1++) {
                objectBank2[i1] = null;
            }
        }
        // cursorIndex serves as the count for objectBank2 in this sequence.
        cursorIndex = 0;
        if (objectBank8j != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8j[i1] = null;
            }
        }
        slotCount53 = 0;
        if (objectBank64d != null) {
            for (int i1 = 0; i1 < 64; i1++) {
                objectBank64d[i1] = null;
            }
        }
        slotCount54 = 0;
        if (objectBank64b != null) {
            for (int i1 = 0; i1 < 64; i1++) {
                objectBank64b[i1] = null;
            }
        }
        slotCount55 = 0;
        if (objectBank16d != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16d[i1] = null;
            }
        }
        slotCount56 = 0;
        if (objectBank16e != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16e[i1] = null;
            }
        }
        slotCount57 = 0;
        if (objectBank16f != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16f[i1] = null;
            }
        }
        slotCount58 = 0;
        if (objectBank32f != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32f[i1] = null;
            }
        }
        slotCount59 = 0;
        if (objectBank40b != null) {
            for (int i1 = 0; i1 < 40; i1++) {
                objectBank40b[i1] = null;
            }
        }
        slotCount60 = 0;
        if (objectBank20 != null) {
            for (int i1 = 0; i1 < 20; i1++) {
                objectBank20[i1] = null;
            }
        }
        slotCount61 = 0;
        if (objectBank8k != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8k[i1] = null;
            }
        }
        slotCount62 = 0;
        if (objectBank16g != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16g[i1] = null;
            }
        }
        slotCount63 = 0;
        if (objectBank16h != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16h[i1] = null;
            }
        }
        slotCount64 = 0;
        if (objectBank16i != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16i[i1] = null;
            }
        }
        slotCount65 = 0;
        if (objectBank4e != null) {
            for (int i1 = 0; i1 < 4; i1++) {
                objectBank4e[i1] = null;
            }
        }
        slotCount66 = 0;
        if (activeActors != null) {
            for (int i1 = 0; i1 < 3; i1++) {
                activeActors[i1] = null;
            }
        }
        slotCount67 = 0;
        if (objectBank16j != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16j[i1] = null;
            }
        }
        slotCount68 = 0;
        if (objectBank64c != null) {
            for (int i1 = 0; i1 < 64; i1++) {
                objectBank64c[i1] = null;
            }
        }
        slotCount69 = 0;
        if (objectBank16k != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16k[i1] = null;
            }
        }
        slotCount70 = 0;
        if (objectBank1b != null) {
            for (int i1 = 0; i1 < 1; i1++) {
                objectBank1b[i1] = null;
            }
        }
        slotCount71 = 0;
        if (objectBank32h != null) {
            for (int i1 = 0; i1 < 32; i1++) {
                objectBank32h[i1] = null;
            }
        }
        slotCount87 = 0;
        if (objectBank16l != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16l[i1] = null;
            }
        }
        slotCount73 = 0;
        if (objectBank16m != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16m[i1] = null;
            }
        }
        slotCount74 = 0;
        if (objectBank16n != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16n[i1] = null;
            }
        }
        slotCount75 = 0;
        if (objectBank16o != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16o[i1] = null;
            }
        }
        slotCount76 = 0;
        if (objectBank16p != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16p[i1] = null;
            }
        }
        slotCount77 = 0;
        if (objectBank160b != null) {
            for (int i1 = 0; i1 < 160; i1++) {
                objectBank160b[i1] = null;
            }
        }
        slotCount78 = 0;
        if (objectBank8l != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8l[i1] = null;
            }
        }
        slotCount79 = 0;
        if (objectBank16q != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16q[i1] = null;
            }
        }
        slotCount80 = 0;
        if (objectBank20b != null) {
            for (int i1 = 0; i1 < 20; i1++) {
                objectBank20b[i1] = null;
            }
        }
        slotCount81 = 0;
        if (objectBank20c != null) {
            for (int i1 = 0; i1 < 20; i1++) {
                objectBank20c[i1] = null;
            }
        }
        slotCount82 = 0;
        if (objectBank10 != null) {
            for (int i1 = 0; i1 < 10; i1++) {
                objectBank10[i1] = null;
            }
        }
        slotCount83 = 0;
        if (objectBank10b != null) {
            for (int i1 = 0; i1 < 10; i1++) {
                objectBank10b[i1] = null;
            }
        }
        slotCount84 = 0;
        if (objectBank16r != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank16r[i1] = null;
            }
        }
        slotCount85 = 0;
        if (objectBank16s != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16s[i1] = null;
            }
        }
        slotCount86 = 0;
        if (actorList != null) {
            // actorList is cleared over 192 slots near the end of the sequence, and actorCount is
            // zeroed right after.
            for (int i1 = 0; i1 < 192; i1++) {
                actorList[i1] = null;
            }
        }
        actorCount = 0;
        if (objectBank16b != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank16b[i1] = null;
            }
        }
        slotCount07 = 0;
        if (objectBank7c != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank7c[i1] = null;
            }
        }
        slotCount47 = 0;
        if (objectBank8b != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                objectBank8b[i1] = null;
            }
        }
        slotCount20 = 0;
        if (objectBank6 != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank6[i1] = null;
            }
        }
        slotCount10 = 0;
        if (objectBank5 != null) {
            for (int i1 = 0; i1 < 16; i1++) {
                objectBank5[i1] = null;
            }
        }
        slotCount11 = 0;
        if (slotBank12 != null) {
            for (int i1 = 0; i1 < 20; i1++) {
                slotBank12[i1] = null;
            }
        }
        // Called last, after every bank and count has been emptied.
        resetDefaults();
    }

    /**
     * Restores the camera, cursor, intro and view defaults and clears the ammo slots and focus
     * actor. It runs at the end of every clearSpriteArrays call, which is reached from both
     * resetState bit 1 and clearResources.
     */
    private static void resetDefaults() {
        introFlags = 0;
        // bossTimer restarts at -1 and introDelay at 1, not 0.
        bossTimer = -1;
        introDelay = 1;
        cameraY = 0;
        dragStartX2 = 0;
        // -1 is used as the empty value for activeSpriteIndex, the cursor pair, the camera bounds,
        // imageCacheLoadMax, hoverIndex and dirtyMinX.
        activeSpriteIndex = -1;
        cursorTime = -1;
        cursorFrame = -1;
        cameraBoundX = -1;
        cameraBoundY = -1;
        gameOverFlag = false;
        transitionActive = false;
        airborne = false;
        // All four ammo slot references are dropped together.
        ammoSlotA = null;
        ammoSlotB = null;
        ammoSlotC = null;
        ammoSlotD = null;
        imageCacheLoadMax = -1;
        hoverIndex = -1;
        cameraLocked = false;
        busy = false;
        viewOffsetX = 0;
        viewOffsetY = 0;
        // effectN depends on the level. For example, currentLevel 3 gives 1280, and any other
        // level gives 5120, four times larger.
        if (currentLevel == 3) {
            effectN = 1280;
        } else {
            effectN = 5120;
        }
        imageCacheStep2 = 0;
        dirtyMinX = -1;
        hasPlayed = true;
        focusActor = null;
        // A second gc request, made after the focus actor and ammo slots have been released.
        System.gc();
    }

}
