/*
 * Runs the game's menu and result screens as per-frame update methods that all share the static
 * state below. Each screen method increments frameCount, draws its fixed content through
 * bufferGraphics only on the first frame, then copies backgroundImage to screenGraphics every
 * frame and reads inputMask or heldKeys. A method switches screens by writing screen, resetting
 * frameCount to 0 so the target rebuilds, and setting redrawFlag. The message screens and the
 * loading screen use timer to hold the screen to return to. Unlocking a level spends flags counted
 * across parallel per-level byte arrays, and spentFlags records how many have already been spent.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas: draws the game's screens and handles their input.
 */
public final class ResourceLoader extends Canvas implements Runnable {
    /**
     * Name of the standard MIDlet version attribute.
     */
    public static String versionKey = "MIDlet-Version";
    /**
     * Id of the active screen: screen methods compare it to fixed ids such as 19, 30 to 32, 40, 41
     * and 46, and assign it to switch screens.
     */
    public static int screen;
    /**
     * Holds a screen id, not a time: the screen to return to after a message screen or after
     * resources have loaded.
     */
    public static int timer;
    public static String[] messages;
    /**
     * Per-screen frame counter. 0 means the screen is not built yet, and each screen method
     * increments it first, so its setup runs when it reads 1.
     */
    public static int frameCount = 0;
    /**
     * Counts exit-blink frames on level select, from 0 to 2, before the chosen exit takes effect.
     */
    public static int blinkTick = 0;
    /**
     * On level select, latches the exit mask 32768 or 65536 while blinkTick counts, so the exit
     * completes after the key is released; it is set to -1 once done.
     */
    public static int fadeLevel = 0;
    /**
     * Level select sets this to 2 when left by the 32768 key and to 1 by the 65536 key, on the
     * first blink frame only.
     */
    public static int exitCode = 0;
    public static boolean paused = false;
    public static volatile boolean running = false;
    public static Sprite textRenderer;
    public static Sprite smallFont;
    public static Sprite backSprite;
    public static Sprite fontSmall;
    public static Sprite[] sprites;
    public static Sprite backgroundSheet;
    public static Sprite fontHeader;
    public static Sprite buttonRenderer;
    public static int delayOffset;
    public static int delayTarget;
    public static Sprite2 actorA;
    public static Sprite2 cursorSprite;
    public static Sprite2 cursorSprite2;
    public static Sprite2 bottomOverlay;
    public static Sprite2 dialogC;
    public static Sprite2 dialogD;
    public static Sprite2 bottomSprite;
    public static Sprite2 actorJ;
    public static Sprite2 actorK;
    public static Sprite2 helpPanel;
    public static Sprite2 arrowLeft;
    public static Sprite2 arrowRight;
    public static Sprite2 camera;
    public static Sprite2 titleActor;
    /**
     * Key masks (keys *, 1, 3, 7, 9) that must arrive in this order for the cheat; codeIndex is the position of the
     * next expected mask.
     */
    private static int[] codeSequence = {262144, 2, 8, 128, 512};
    private static int codeIndex;
    /**
     * The cheat sequence advances only while this is true.
     */
    public static boolean cheatArmed;
    /**
     * Redraw request: screens set -1 for a full redraw, and updateMessageTimer tests the bit of
     * value 1 (redraw every frame) and of value 2 (redraw once, then cleared).
     */
    public static int redrawFlag;
    public static int[][] menuRows;
    public static Graphics screenGraphics;
    public static int loadStage;
    /**
     * drawStageResults keeps calling popState until this drops below 0.
     */
    public static int queueLength;
    /**
     * 1-based index of the highlighted level on level select. Row i of currentLine and entry i-1
     * of flagBytes, levelCosts and levelGroups belong to the same level.
     */
    public static int selectedEntry;
    /**
     * Level-select rows: entries 1 to length-3 are levels, and bits 65536 and 131072 mark rows
     * that navigation skips. Entry length-2 is passed to drawStatus.
     */
    public static int[] currentLine;
    /**
     * Navigation on level select is ignored unless this is positive.
     */
    public static int commandCount;
    public static int cursorY;
    /**
     * Position, from 1 to 4, of the highlighted row within the three-row level-select window.
     */
    public static int pageIndex;
    public static int iconX;
    public static int iconY;
    /**
     * Levels below this index show a score in drawLevelList; the rest show placeholder string 152.
     */
    public static int stageCount;
    public static int difficulty;
    public static int currentLevel;
    public static int tileSet;
    public static int cursorPos;
    public static int cursorValue;
    public static int clearedCount;
    public static int killCount;
    public static int deathCount;
    public static int pointsTotal;
    public static int animStep;
    public static int scrollCountB;
    public static int animOffset;
    /**
     * enemyX, enemyY, enemyVx, enemyVy and bestDifficulties are per-slot stored results.
     * drawStageResults shows them as two percentages, two counts and a difficulty string.
     */
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyVx;
    public static int[] enemyVy;
    public static int[] bestDifficulties;
    /**
     * Per-level scores for drawLevelList. Entry 9 is overwritten with the page total, so the array
     * needs at least 10 entries.
     */
    public static int[] bestScores;
    /**
     * drawLevelList writes the minimum of the page's entries into entry 9, starting from 4.
     */
    public static byte[] bestRanks;
    /**
     * bonusFound, enemyFrameC, clearedLevels and enemyFrameE hold one flag per level, and a value
     * of exactly 1 counts toward the unlock total.
     */
    public static byte[] bonusFound;
    public static byte[] enemyFrameC;
    public static byte[] clearedLevels;
    public static byte[] enemyFrameE;
    /**
     * Per-level rows of flags, parallel to bonusFlags. Both are read with the same column index,
     * so each bonusFlags row must be at least as long as its bonusGrid row.
     */
    public static byte[][] bonusGrid;
    public static byte[][] bonusFlags;
    /**
     * Flags already spent on unlocking levels; the available flags are countAllFlags() minus this.
     */
    public static int spentFlags;
    /**
     * Set to 1 once a level is unlocked on level select, indexed by level minus one.
     */
    public static byte[] flagBytes;
    /**
     * Flags needed to unlock each level, indexed by level minus one.
     */
    public static final int[] levelCosts;
    /**
     * For each level, the index of the level that must be unlocked first, or a negative value for
     * none.
     */
    public static final int[] levelGroups;
    /**
     * 1-based page shown by drawLevelList.
     */
    public static byte listPage;
    private static String messageBody;
    /**
     * Display time in milliseconds for the timed message. The values -2 and -3, and any other
     * negative value, select other message screens instead.
     */
    private static long displayDuration;
    /**
     * Stays -1 until the first updateMessageTimer frame records the start time.
     */
    private static long displayStart;
    public static int flashFlags;
    public static int messageId;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    public static int heldKeys;
    /**
     * Bit set of keys tested by most screens. Masks recur: 81952 is 65536 + 16384 + 32, and 16416
     * is 16384 + 32.
     */
    public static int inputMask;

    /**
    * Draws the statistics screen of the given level slot and handles its keys.
    *
    */
    private static void drawStageResults(int slot) {
        ++frameCount;
        if (frameCount == 1) {
            // Screen 40 skips both the resource check and the frame. Any other screen gives up
            // this frame and goes to the loading screen when resources are missing.
            if (screen != 40 && checkResourcesLoaded()) {
                return;
            }

            if (screen != 40) {
                // Screen 41 uses the frame pair 84 and 91, the other screens 68 and 87.
                drawFrame(screen == 41 ? 84 : 68, screen == 41 ? 91 : 87);
            }
            textRenderer.colorIndex = 5;
            // Starts from the slot's stored results; on screen 19 the live counters replace them
            // below.
            int firstPercent = enemyX[slot];
            int secondPercent = enemyY[slot];
            int firstCount = enemyVx[slot];
            int secondCount = enemyVy[slot];
            int runDifficulty = bestDifficulties[slot];
            if (screen == 19) {
                if (clearedCount != 0) {
                    // Percentage by integer division: clearedCount 3 over killCount + deathCount 4
                    // gives 75.
                    firstPercent = 100 * clearedCount / (killCount + deathCount);
                } else {
                    firstPercent = 0;
                }
                if (pointsTotal != 0) {
                    // Example: animStep 7 of pointsTotal 20 gives 35.
                    secondPercent = 100 * animStep / pointsTotal;
                } else {
                    secondPercent = 0;
                }
                firstCount = scrollCountB;
                secondCount = animOffset;
                runDifficulty = difficulty;
            }

            try {
                drawLabelPair(bufferGraphics, 60, getString(2, 144), firstPercent + "%");
            } catch (Exception e) {
            }

            drawLabelPair(bufferGraphics, 71, getString(2, 145), secondPercent + "%");
            drawLabelPair(bufferGraphics, 81, getString(2, 146), firstCount + "");
            drawLabelPair(bufferGraphics, 92, getString(2, 141), secondCount + "");
            // runDifficulty picks a difficulty string from offset 33 on, so 0 shows string 33 and 2
            // shows string 35.
            drawLabelPair(bufferGraphics, 103, getString(2, 186), getString(2, 33 + runDifficulty));
            if (screen != 40) {
                redrawFlag = -1;
            }
        }

        // On the second frame, after the results are already in the buffer, the title-screen
        // sprites are dropped and a collection is requested so their memory can be reclaimed.
        if (screen != 40 && frameCount == 2) {
            sprites = null;
            titleActor = null;
            Sprite2.overlay = null;
            Sprite2.cursor = null;
            camera = null;
            System.gc();
        }

        if (screen != 40) {
            redrawFlag = 0;
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (screen != 40 && screen != 41) {
            // Any of the bits 32, 16384 or 65536 leaves the results screen.
            if ((inputMask & 81952) != 0) {
                if (screen == 19) {
                    if (slot == 8) {
                        // Unwinds the whole state stack before the final message, which uses
                        // duration -2 and returns to screen 48.
                        while(queueLength >= 0) {
                            popState();
                        }

                        showMessage(getString(2, 205), -2L, 48);
                    } else {
                        // Records the next slot and the current tile set, then goes to screen 33
                        // with a fresh frame counter.
                        cursorPos = slot + 1;
                        cursorValue = tileSet;
                        popState();
                        screen = 33;
                        frameCount = 0;
                    }
                } else {
                    popState();
                    redrawFlag = -1;
                }

                // The dialog sprites are dropped on leaving, so the paint calls below already skip
                // them in this same call.
                cursorSprite2 = null;
                bottomOverlay = null;
                dialogC = null;
                dialogD = null;
                bottomSprite = null;
            }

            // The 32768 bit opens the level-select screen instead.
            if ((inputMask & 32768) != 0) {
                initDialogSprites();
            } else if ((inputMask & 1) != 0 && slot == cursorPos && screen == 40) {
                cursorSprite2 = null;
                bottomOverlay = null;
                dialogC = null;
                dialogD = null;
                bottomSprite = null;
                popState();
                redrawFlag = -1;
            }
        } else if (screen == 41 && (inputMask & 49184) != 0) {
            cursorSprite2 = null;
            bottomOverlay = null;
            dialogC = null;
            dialogD = null;
            bottomSprite = null;
            popState();
            redrawFlag = -1;
        }

        // Each dialog sprite is painted and then advanced; null ones are skipped.
        if (cursorSprite2 != null) {
            cursorSprite2.paint(screenGraphics, true);
            cursorSprite2.update();
        }

        if (bottomOverlay != null) {
            bottomOverlay.paint(screenGraphics, true);
            bottomOverlay.update();
        }

        if (dialogC != null) {
            dialogC.paint(screenGraphics, true);
            dialogC.update();
        }

        if (dialogD != null) {
            dialogD.paint(screenGraphics, true);
            dialogD.update();
        }

        if (bottomSprite != null) {
            bottomSprite.paint(screenGraphics, true);
            bottomSprite.update();
        }

    }

    /**
    * Draws the screen chosen by currentLevel (a picture, a text or an animated actor)
    * and moves on when a confirm key is held.
    *
    */
    private static void drawSelectionScreen() {
        ++frameCount;
        if (frameCount == 1) {
            if (checkResourcesLoaded()) {
                return;
            }

            // -1 marks an unset choice, and currentLevel values outside the cases below leave it at
            // -1.
            int string = -1;
            int animationId = -1;
            int stringIndex = -1;
            // Screen 30: levels 1, 2 and 3 pick header frames 0, 1 and 2 and title strings 45, 46
            // and 48.
            if (screen == 30) {
                switch(currentLevel) {
                    case 1:
                        string = 0;
                        stringIndex = 0;
                        break;
                    case 2:
                        string = 1;
                        stringIndex = 1;
                        break;
                    case 3:
                        string = 2;
                        stringIndex = 3;
                    default:
                        break;
                }

                drawTitleLine(45 + stringIndex);
                // The shift applies to 184 - lineHeight - 10, so lineHeight 14 gives y = 68 + 80 =
                // 148.
                fontHeader.paintFrame(bufferGraphics, string, 120, 68 + (184 - Sprite.lineHeight - 10 >> 1), 0, 0, 0);
            } else if (screen == 32) {
                // Screen 32: level 0 shows string 132 and level 1 shows string 131.
                switch(currentLevel) {
                    case 0:
                        stringIndex = 132;
                        break;
                    case 1:
                        stringIndex = 131;
                    default:
                        break;
                }

                drawFrame(91, 87);
                smallFont.colorIndex = 2;
                smallFont.drawText(bufferGraphics, getString(2, stringIndex), 120, 160, 220, 3);
            } else {
                // Remaining case (screen 31): the actor restarts at the origin with flag bits 1,
                // 32768 and 65536 cleared. The level then picks its animation and camera position.
                titleActor.x = 0;
                titleActor.y = 0;
                titleActor.flags &= ~98305;
                camera.y = 0;
                switch(currentLevel) {
                    case 1:
                        animationId = 101;
                        camera.x = 5120;
                        camera.y = 25600;
                        break;
                    case 4:
                        animationId = 150;
                        camera.x = 22528;
                        camera.y = 25600;
                        break;
                    case 5:
                        animationId = 50;
                        camera.x = 28160;
                        camera.y = 25600;
                }

                titleActor.setAnim(animationId);
            }
        }

        // The full clip is restored first, because screen 31 narrows it every frame.
        screenGraphics.setClip(0, 0, 240, 300);
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (screen == 31) {
            screenGraphics.setClip(10, 70, 220, 84);
        }

        if (screen == 31) {
            // An actor that has stopped moving snaps back to the origin.
            if (titleActor.velocityX == 0 && titleActor.velocityY == 0) {
                titleActor.x = 0;
                titleActor.y = 0;
            }

            titleActor.sprite.frameIndex = -1;
            titleActor.paint(screenGraphics);
            titleActor.update();
        }

        // This screen reads heldKeys, not inputMask, and calls lockInput(2) before switching.
        if ((heldKeys & 81952) != 0) {
            lockInput(2);
            // Level 1 chains screen 31 to 30, then 32, then 19; every other case goes straight to
            // screen 19.
            if (screen == 31 && currentLevel == 1) {
                screen = 30;
            } else if (screen == 30 && currentLevel == 1) {
                screen = 32;
            } else {
                screen = 19;
            }

            frameCount = 0;
        }

    }

    /**
    * Draws a page of per-level scores and their total.
    *
    */
    private static void drawLevelList() {
        ++frameCount;
        int indexBase;
        int indexEnd;
        int i;
        // The 32768 bit leaves the list and clears the buffer to colour 0 for the next screen.
        if ((inputMask & 32768) != 0) {
            popState();
            redrawFlag = -1;
            bufferGraphics.setClip(0, 0, 240, 300);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 300);
        } else {
            // Paging keys step listPage toward 1 and set frameCount to 1, so the page is rebuilt
            // in this same call.
            if (((inputMask & 8192) != 0 || (inputMask & 64) != 0) && listPage < 1) {
                ++listPage;
                frameCount = 1;
            }

            if (((inputMask & 4096) != 0 || (inputMask & 16) != 0) && listPage > 1) {
                --listPage;
                frameCount = 1;
            }

            if (frameCount == 1) {
                drawFrame(84, 91);
                // Entry 9 is reused as the page's running total, so it is zeroed before summing.
                bestScores[9] = 0;
                textRenderer.colorIndex = 0;
                textRenderer.drawText(bufferGraphics, getString(2, 30), 17, 73, 20);
                textRenderer.drawText(bufferGraphics, getString(2, 31), 150, 73, 24);
                textRenderer.drawText(bufferGraphics, getString(2, 32), 223, 73, 24);
                int row = 0;
                // Page 1 covers levels 0 to 8, and the end is capped at 9, so no page reads past
                // entry 8.
                indexBase = (listPage - 1) * 9;
                if ((indexEnd = indexBase + 9) > 9) {
                    indexEnd = 9;
                }

                for(int level = indexBase; level < indexEnd; ++level) {
                    if (level < stageCount) {
                        bestScores[9] += bestScores[level];
                        textRenderer.colorIndex = 0;
                        // Rows are 13 units apart, scaled by 300/320: row 2 sits at 92 + 7800/320
                        // = 116.
                        textRenderer.drawText(bufferGraphics, getString(2, 3 + level), 17, 92 + row * 13 * 300 / 320, 20);
                        textRenderer.drawText(bufferGraphics, "" + bestScores[level], 150, 92 + row * 13 * 300 / 320, 24);
                    } else {
                        // Levels at or beyond stageCount are drawn in colour 4 with placeholder
                        // string 152.
                        textRenderer.colorIndex = 4;
                        textRenderer.drawText(bufferGraphics, getString(2, 3 + level), 17, 92 + row * 13 * 300 / 320, 20);
                        textRenderer.drawText(bufferGraphics, getString(2, 152), 150, 92 + row * 13 * 300 / 320, 17);
                    }

                    ++row;
                }

                // Entry 9 ends as the smallest value among the page's entries, or stays 4 if all
                // are larger.
                bestRanks[9] = 4;

                for(i = indexBase; i < indexEnd; ++i) {
                    if (bestRanks[i] < bestRanks[9]) {
                        bestRanks[9] = bestRanks[i];
                    }
                }

                textRenderer.colorIndex = 0;
                textRenderer.drawText(bufferGraphics, getString(2, 157), 17, 217, 20);
                textRenderer.drawText(bufferGraphics, "" + bestScores[9], 150, 217, 24);
                bufferGraphics.setColor(6000848);
                bufferGraphics.drawLine(13, 84, 226, 84);
                bufferGraphics.drawLine(13, 214, 226, 214);
            }

            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * When fontHeader is missing, returns true and diverts to loading screen 37, saving the
     * current screen in timer to come back to. loadStage restarts at 0 unless it is already 5 or
     * 6. A caller must stop drawing for the frame when this returns true.
     */
    private static boolean checkResourcesLoaded() {
        if (fontHeader == null) {
            timer = screen;
            if (loadStage != 6 && loadStage != 5) {
                loadStage = 0;
            }

            screen = 37;
            return true;
        } else {
            return false;
        }
    }

    private static void drawTitleLine(int string) {
        textRenderer.colorIndex = 0;
        textRenderer.drawText(bufferGraphics, getString(2, string), 13, 247, 220, 36);
        bufferGraphics.setColor(6000848);
        // The rule sits at y = 252 - lineHeight - 10, so it is 228 for lineHeight 14, just above
        // the text placed near y 247.
        bufferGraphics.drawLine(13, 252 - Sprite.lineHeight - 10, 227, 252 - Sprite.lineHeight - 10);
    }

    /**
    * Cheat: sets every unlock flag to 1.
    *
    */
    private static void resetUnlockFlags() {
        int i;
        // The per-level arrays enemyFrameC and clearedLevels are set for the 9 fixed levels.
        for(i = 0; i < 9; ++i) {
            enemyFrameC[i] = 1;
            clearedLevels[i] = 1;
        }

        for(i = 0; i < bonusFound.length; ++i) {
            bonusFound[i] = 1;
        }

        for(i = 0; i < enemyFrameE.length; ++i) {
            enemyFrameE[i] = 1;
        }

        for(i = 0; i < bonusGrid.length; ++i) {
            for(int j = 0; j < bonusGrid[i].length; ++j) {
                bonusGrid[i][j] = 1;
                // Only columns 2 and up of bonusFlags are set here; columns 0 and 1 keep their
                // values.
                if (j >= 2) {
                    bonusFlags[i][j] = 1;
                }
            }
        }

    }

    /**
    * Number of unlock flags set for the given level.
    *
    */
    private static int countFlagsAt(int levelIndex) {
        // Adds one for each of the four per-level flags equal to 1, plus each matching bonusGrid
        // and bonusFlags cell. A level with 3-cell rows therefore counts at most 4 + 6 = 10.
        int count = 0;
        if (enemyFrameC[levelIndex] == 1) {
            ++count;
        }

        if (clearedLevels[levelIndex] == 1) {
            ++count;
        }

        if (enemyFrameE[levelIndex] == 1) {
            ++count;
        }

        if (bonusFound[levelIndex] == 1) {
            ++count;
        }

        for(int k = 0; k < bonusGrid[levelIndex].length; ++k) {
            if (bonusGrid[levelIndex][k] == 1) {
                ++count;
            }

            if (bonusFlags[levelIndex][k] == 1) {
                ++count;
            }
        }

        return count;
    }

    /**
    * Total count of unlock flags across the whole game.
    *
    */
    private static int countAllFlags() {
        // Same tally as countFlagsAt, summed over levels 0 to 8; values other than 1 never count.
        int count = 0;

        for(int index = 0; index < 9; ++index) {
            if (enemyFrameC[index] == 1) {
                ++count;
            }

            if (clearedLevels[index] == 1) {
                ++count;
            }

            if (enemyFrameE[index] == 1) {
                ++count;
            }

            if (bonusFound[index] == 1) {
                ++count;
            }

            for(int k = 0; k < bonusGrid[index].length; ++k) {
                if (bonusGrid[index][k] == 1) {
                    ++count;
                }

                if (bonusFlags[index][k] == 1) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
    * Switches to the level-select screen and creates its cursor and arrow sprites.
    *
    */
    private static void initDialogSprites() {
        // enterLevel runs before the screen id becomes 46. The cursor starts at x 10000, and the
        // two arrows start at (-10000, 118) with animations 10 and 11.
        enterLevel(15);
        screen = 46;
        cursorSprite2 = new Sprite2(10000, 0, backgroundSheet);
        cursorSprite2.setAnim(2);
        arrowLeft = new Sprite2(-10000, 118, buttonRenderer);
        arrowLeft.setAnim(10);
        arrowRight = new Sprite2(-10000, 118, buttonRenderer);
        arrowRight.setAnim(11);
    }

    /**
    * Draws and updates the level-select screen: navigation, unlocking levels,
    * the cheat key sequence and leaving the screen.
    *
    */
    private static void updateLevelSelect() {
        ++frameCount;
        // Level before navigation; a change here later triggers a rebuild and sound 53.
        int level = selectedEntry;
        if (frameCount == 1) {
            redrawFlag = -1;
            bufferGraphics.setClip(0, 0, 240, 300);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 240, 300);
            // pageIndex is forced to 1 on the first level, since no rows exist above it.
            if (selectedEntry == 1) {
                pageIndex = 1;
            }

            buttonRenderer.paintFrame(bufferGraphics, 93, 120, 118, 0, 0, 0);
            buttonRenderer.paintFrame(bufferGraphics, 94, 120, 238, 0, 0, 0);
            drawStatus(bufferGraphics, currentLine[currentLine.length - 2], 91);
            int row = 1;

            // Only three rows are drawn around the highlight: pageIndex 1 shows it with the next
            // two, 2 shows one on each side, and 3 or 4 show the two before it. Rows with bit
            // 131072 are left out.
            for(int i = 1; i <= currentLine.length - 3; ++i) {
                cursorY = i;
                if (i == selectedEntry) {
                    // Row y is 12 + row * 6000 / 220 + 15, so row 1 is at 54 and row 2 at 81.
                    buttonRenderer.paintFrame(bufferGraphics, 92, 120, 12 + row * 20 * 300 / 220 + 15, 0, 0, 0);
                    // An unlocked or blocked level gets icon 95 and then 97 (unlocked) or 98
                    // (blocked). Any other level gets icon 96 and cost frame 27.
                    if (flagBytes[selectedEntry - 1] != 0 || isLevelBlocked(selectedEntry - 1)) {
                        buttonRenderer.paintFrame(bufferGraphics, 95, iconX, iconY, 0, 0, 0);
                    } else {
                        buttonRenderer.paintFrame(bufferGraphics, 96, iconX, iconY, 0, 0, 0);
                    }

                    if (flagBytes[selectedEntry - 1] != 0 || isLevelBlocked(selectedEntry - 1)) {
                        if (!isLevelBlocked(selectedEntry - 1)) {
                            buttonRenderer.paintFrame(bufferGraphics, 97, iconX, iconY, 0, 0, 0);
                        } else {
                            buttonRenderer.paintFrame(bufferGraphics, 98, iconX, iconY, 0, 0, 0);
                        }
                    } else {
                        backgroundSheet.paintFrame(bufferGraphics, 27, 7 + iconX, iconY, 0, 0, 0);
                    }
                    ++row;
                } else if ((i == selectedEntry - 1 && pageIndex >= 2 || i == selectedEntry - 2 && pageIndex >= 3 || i == selectedEntry + 1 && pageIndex < 3 || i == selectedEntry + 2 && pageIndex < 2) && (currentLine[i] & 131072) == 0) {
                    buttonRenderer.paintFrame(bufferGraphics, 91, 120, 12 + row * 20 * 300 / 220 + 15, 0, 0, 0);
                    buttonRenderer.paintFrame(bufferGraphics, 95, iconX, iconY, 0, 0, 0);
                    if (flagBytes[i - 1] == 0) {
                        buttonRenderer.paintFrame(bufferGraphics, 98, iconX, iconY, 0, 0, 0);
                    } else {
                        buttonRenderer.paintFrame(bufferGraphics, 97, iconX, iconY, 0, 0, 0);
                    }
                    ++row;
                }
            }
        }

        // Moving skips rows with bit 65536 or 131072 set, wrapping past either end, and pageIndex
        // follows within 1 to 4.
        if (commandCount > 0) {
            if ((inputMask & 1028) != 0 && selectedEntry > 1) {
                do {
                    --selectedEntry;
                    if (selectedEntry <= 0) {
                        selectedEntry = currentLine.length - 3;
                    }
                } while((currentLine[selectedEntry] & 196608) != 0);

                --pageIndex;
                if (pageIndex < 1) {
                    pageIndex = 1;
                }
            } else if ((inputMask & 2304) != 0 && selectedEntry < currentLine.length - 3) {
                do {
                    ++selectedEntry;
                    if (selectedEntry > currentLine.length - 3) {
                        selectedEntry = 1;
                    }
                } while((currentLine[selectedEntry] & 196608) != 0);

                ++pageIndex;
                if (pageIndex > 4) {
                    pageIndex = 4;
                }
            }
        }

        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (cursorSprite2 != null) {
            cursorSprite2.paint(screenGraphics, true);
            cursorSprite2.update();
        }

        if (bottomOverlay != null) {
            bottomOverlay.paint(screenGraphics, true);
            bottomOverlay.update();
        }

        // The three dialog sprites are clipped to a 149 by 75 box at (14, 124).
        screenGraphics.setClip(14, 124, 149, 75);
        if (dialogC != null) {
            dialogC.paint(screenGraphics, true);
            dialogC.update();
        }

        if (dialogD != null) {
            dialogD.paint(screenGraphics, true);
            dialogD.update();
        }

        if (bottomSprite != null) {
            bottomSprite.paint(screenGraphics, true);
            bottomSprite.update();
        }

        screenGraphics.setClip(0, 0, 240, 300);
        // The arrows keep animating even while hidden at the ends of the list.
        if (arrowLeft != null) {
            if (selectedEntry > 1) {
                arrowLeft.paint(screenGraphics, true);
            }

            arrowLeft.update();
        }

        if (arrowRight != null) {
            if (selectedEntry < currentLine.length - 3) {
                arrowRight.paint(screenGraphics, true);
            }

            arrowRight.update();
        }

        if (!isLevelBlocked(selectedEntry - 1)) {
            buttonRenderer.paintFrame(screenGraphics, 99, 120, 238, 0, 0, 0);
        }

        // cheat key sequence: any wrong key starts it over
        if ((inputMask & codeSequence[codeIndex]) != 0 && cheatArmed) {
            // Completing the sequence sets every unlock flag and rebuilds the screen.
            ++codeIndex;
            if (codeIndex == codeSequence.length) {
                resetUnlockFlags();
                frameCount = 0;
                codeIndex = 0;
            }
        } else if (inputMask != 0) {
            codeIndex = 0;
        }

        // The first frame records exitCode, two frames blink with the status redrawn, and the
        // third acts. fadeLevel keeps the choice after the key is released.
        if (fadeLevel == 32768 || (inputMask & 32768) != 0) {
            if (blinkTick == 0) {
                exitCode = 2;
            }

            if (blinkTick < 2) {
                ++blinkTick;
                fadeLevel = 32768;
            } else {
                // Leaving by 32768 drops the arrows and pops back to the previous state.
                arrowLeft = null;
                arrowRight = null;
                blinkTick = 0;
                popState();
                redrawFlag = -1;
                fadeLevel = -1;
                return;
            }
        } else if (fadeLevel == 65536 || (inputMask & 65536) != 0) {
            if (blinkTick == 0) {
                exitCode = 1;
            }

            if (blinkTick < 2) {
                ++blinkTick;
                fadeLevel = 65536;
            } else {
                // Finishing with 65536 stays on this screen and rebuilds it.
                fadeLevel = -1;
                blinkTick = 0;
                frameCount = 0;
            }
        } else if ((inputMask & 16416) != 0 && flagBytes[selectedEntry - 1] == 0 && countAllFlags() - spentFlags >= levelCosts[selectedEntry - 1] && !isLevelBlocked(selectedEntry - 1)) {
            // Reached with a 16416 key on a level not yet unlocked when unspent flags cover the
            // cost and no prerequisite blocks. Example: 12 flags, spentFlags 5 and cost 6 give
            // 7 >= 6, and spentFlags becomes 11.
            frameCount = 0;
            flagBytes[selectedEntry - 1] = 1;
            spentFlags += levelCosts[selectedEntry - 1];
        } else if (level != selectedEntry) {
            // The highlight moved, so the screen is rebuilt on the next call and sound 53 plays.
            frameCount = 0;
            playSoundEffect(53);
        }

        if (blinkTick > 0) {
            drawStatus(screenGraphics, currentLine[currentLine.length - 2], 91);
        }

    }

    /**
    * Returns true if the level depends on another level that is not yet unlocked.
    *
    */
    private static boolean isLevelBlocked(int levelIndex) {
        int groupIndex;
        // Example: levelGroups[3] = 2 with flagBytes[2] = 0 blocks level index 3. A negative group
        // never blocks.
        return (groupIndex = levelGroups[levelIndex]) < 0 ? false : flagBytes[groupIndex] != 1;
    }

    /**
    * Stores the message, its display time and the screen to return to, then
    * switches to the message screen that fits the display time.
    *
    */
    private static void showMessage(String text, long duration, int nextScreen) {
        messageBody = text;
        displayDuration = duration;
        displayStart = -1L;
        // timer keeps nextScreen so the message screen can return to it.
        timer = nextScreen;
        frameCount = 0;
        // -2 and -3 select screens 49 and 50, and other negatives screen 21. Any non-negative
        // duration selects the timed screen 20 with redrawFlag 1.
        if (duration == -2L) {
            screen = 49;
            redrawFlag = -1;
        } else if (duration == -3L) {
            screen = 50;
            redrawFlag = -1;
        } else if (duration < 0L) {
            screen = 21;
            redrawFlag = -1;
        } else {
            screen = 20;
            redrawFlag = 1;
        }

    }

    /**
    * Draws the timed message and returns to the next screen when its time is up
    * or a key is pressed after one second.
    *
    */
    private static void updateMessageTimer() {
        // The bit of value 2 asks for a single scene redraw and is cleared here.
        if ((redrawFlag & 2) != 0) {
            redrawFlag &= -3;
            drawScene(true, frameCount);
        }

        // On the first frame only, lines every 2 pixels from x = -300 each run 300 right and 300
        // down, covering the 240 by 300 screen.
        if (displayStart < 0L) {
            screenGraphics.setColor(11154227);

            for(int x = -300; x < 240; x += 2) {
                screenGraphics.drawLine(x, 0, x + 300, 300);
            }
        }

        if ((redrawFlag & 1) != 0) {
            drawScene(true, frameCount);
        }

        long now = System.currentTimeMillis();
        if (displayStart < 0L) {
            displayStart = now;
        }

        // && binds before ||, so leaving needs a key after 1000 ms or the full duration elapsed.
        // With duration 3000 it exits at 3 s, or at 1.2 s if a key is pressed then.
        if (inputMask != 0 && now - displayStart >= 1000L || now - displayStart >= displayDuration) {
            screen = timer;
            redrawFlag = -1;
        }

    }

    /**
    * Shows the stored message until a confirm key is pressed.
    *
    */
    private static void showMessageScreen() {
        ++frameCount;
        if (frameCount == 1) {
            bufferGraphics.setClip(0, 0, 240, 300);
            drawFrame(91, 87);
            smallFont.colorIndex = 3;
            // The text is centred in a 220-wide area at (120, 150), drawn on the first frame only.
            smallFont.drawText(bufferGraphics, messageBody, 120, 150, 220, 3);
            drawStatus(bufferGraphics, 91, 87);
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (redrawFlag != 0) {
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            redrawFlag = 0;
        }

        // Returns to the screen saved in timer, with a fresh frame counter.
        if ((inputMask & 81952) != 0) {
            screen = timer;
            redrawFlag = -1;
            frameCount = 0;
        }

    }

    /**
    * Shows a framed screen, redrawn when the frame counter reaches the target,
    * until a confirm key is pressed.
    *
    */
    private static void showTransition() {
        ++frameCount;
        if (frameCount == 1) {
            bufferGraphics.setClip(0, 0, 240, 300);
            drawFrame(91, 87);
            drawStatus(bufferGraphics, 91, 87);
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            playSoundEffect(0);
        } else if (frameCount + delayOffset == delayTarget) {
            bufferGraphics.setClip(0, 0, 240, 300);
            drawFrame(91, 87);
            bufferGraphics.setClip(0, 0, 240, 300);
            drawStatus(bufferGraphics, 91, 87);
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (frameCount + delayOffset < delayTarget) {
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (frameCount + delayOffset > delayTarget) {
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (redrawFlag != 0) {
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            redrawFlag = 0;
        }

        if ((inputMask & 81952) != 0) {
            screen = timer;
            redrawFlag = -1;
            frameCount = 0;
        }

    }

    /**
    * Shows a framed screen; on a confirm key goes to screen 6 and, once the game
    * is completed, hands over to the text shown by GameState.
    *
    */
    private static void handleStageEnd() {
        ++frameCount;
        if (frameCount == 1) {
            bufferGraphics.setClip(0, 0, 240, 300);
            drawFrame(91, 87);
            bufferGraphics.setClip(0, 0, 240, 300);
            drawStatus(bufferGraphics, 91, 87);
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (redrawFlag != 0) {
            redrawFlag = 0;
        }

        if ((inputMask & 81952) != 0) {
            screen = timer;
            redrawFlag = -1;
            frameCount = 0;
            // The later assignment replaces timer, so the screen pushed by pushState is 6.
            screen = 6;
            pushState();
            // Once GameState.completed is set, screen 47 shows and string 197 is parsed as a
            // number; Integer.parseInt throws NumberFormatException for non-numeric text. Sounds
            // stop, and a non-negative value releases resources before GameState.showText.
            if (GameState.completed) {
                screen = 47;
                fadeLevel = 0;
                final String text = getString(2, 197);
                final int n = Integer.parseInt(text);
                stopSounds();
                if (n >= 0) {
                    releaseResources(true);
                    GameState.showText(" ", n);
                }
            }
        }

    }

    public static void setPendingKey(int flags) {
        // OR with -1 sets every bit, so flashFlags becomes -1 whatever it held before.
        messageId = flags;
        flashFlags |= -1;
    }

    public static void clearPendingKey() {
        // OR with 0xffff sets the low 16 bits of flashFlags and leaves the high 16 unchanged.
        messageId = -1;
        flashFlags |= 0xffff;
    }
}
