/*
 * Lays out the dynamic parts of the game's menu and info screens from shared static state. A
 * layout pass calls drawScreenItems once per element, with the screen number, the element id and
 * the element's pixel position. Each call does one of three things: it draws text or a sprite
 * frame at that spot, it creates an Actor there and stores it in a static field, or it moves an
 * Actor that an earlier element created. Later ids and later screens read the Actor fields set by
 * earlier calls, so the order in which a layout visits its ids matters. The per-level progress
 * arrays, together with levelIndex, currentLevel and extraA, decide which level's data each
 * element shows.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {
    public static String version = "x.x.x";

    /**
     * Current screen number. drawScreenItems compares it with 40 and 19 so that shared layouts
     * (states 26 and 27) can show a level picked by extraA, by the one-based currentLevel, or else
     * by the zero-based levelIndex.
     */
    public static int screenState;
    public static int previousScreen;

    public static String[] labels;

    /**
     * Shared sprite sheets. fontSprite draws body text and bannerSprite draws headings. Each
     * element sets colorIndex on the shared object immediately before drawing, because the value
     * set by the previous element is still on it.
     */
    public static Animation titleSprite, fontSprite, bannerSprite,
                            bannerSprite2, backLayer;
    /**
     * Sprite sheets reached by number. drawScreenItems uses entries 1, 9, 27, 35, 36, 51, 53 and
     * 55, so the array must be filled at least that far before any element that uses them is laid
     * out.
     */
    public static Animation[] sprites;
    public static Animation bgSprite3;
    /**
     * iconSprite supplies marker animation 20, the tick frames 72 and 73 and frame 113.
     * buttonSprite supplies the per-level frames that start at 28, plus frame 32.
     */
    public static Animation iconSprite, buttonSprite;
    public static int frameCount2 = 0;
    /**
     * Set back to 0 whenever element 10 of screen 57 is laid out, whether or not that element
     * creates its actor.
     */
    public static int displayTimer = 0;
    public static int[] menuTextIds = {-344, 0, -695};

    /**
     * Actors created by one layout element and then moved or cleared by others. Null means the
     * marker is absent, which is why most of the repositioning cases check for null before writing
     * posX and posY.
     */
    public static Actor cloudLayer, bannerSprite3,
                        actorCache, actorPool,
                        bridgeLayer, coinSprite,
                        bottomLabel, effectK,
                        doorSprite, barrierLayer,
                        arrowSprite, leftSprite,
                        rightSprite, ballSprite,
                        buttonFour, bottomSprite,
                        arrowLayer, bonusSprite,
                        brickSprite, cursorA,
                        cursorB, curFrame,
                        bossSprite, enemyActor,
                        bodyText, footerText,
                        downMarker, doorLayer,
                        boxLayer, barrelLayer,
                        extraTextK;


    /**
     * keyHeld is reused by screen 67 as a 14-entry record of the hints already shown. It is
     * created there on first use. itemEnabled[levelIndex] decides which label screen 13 shows for
     * the selected level.
     */
    public static boolean[] keyHeld, itemEnabled;
    /**
     * currentSlot and activeSlot index into codes and pick the actor that screens 88 and 89 move.
     * pointerX, pointerY, dragX, dragY and dragStartX only store the element positions given by
     * screens 91, 92 and 94.
     */
    public static int currentSlot, activeSlot, pointerX, pointerY, dragX, dragY, dragStartX;
    /**
     * Menu codes. Their low 16 bits (code & 65535) are passed to getMenuText, and codes[0] also
     * decides which actors screen 57 builds.
     */
    public static int[] codes;
    /**
     * On screen 94 this chooses between showing the slot's hint text and positioning the slot's
     * markers.
     */
    public static boolean panelVisible;
    public static int bonusCount2, levelCount, difficulty, currentLevel, levelIndex, ammoSlot;
    /**
     * Per-level column inside doorBytes, which holds four entries per level. The value 3 is
     * handled apart and shown as 0X instead of indexing doorBytes.
     */
    public static int[] animLoops;
    /**
     * Per-level value. Screen 13 adds it to base frame 28, and screen 27 uses it as an animation
     * number for bottomSprite.
     */
    public static byte[] animStates;
    public static int animTick;


    /**
     * Per-level flags, indexed by a zero-based level. Only the value 1 counts as set: screens 12,
     * 27, 69, 70, 74 and 75 compare against 1 to pick frames, hide markers or count completions.
     */
    public static byte[] levelDone, colBuffer, clearedFlags,
                        enemyBytes, bonusFlags, doorBytes;
    /**
     * Progress step, compared with the even and odd entry indices (extraA<<1 and (extraA<<1)+1) on
     * screens 40 and 41, and used as a text offset on screens 76 and 77.
     */
    public static byte currentStep;

    /**
     * bonusCount is printed as a number on screen 75. extraA selects the item shown on screens 36
     * to 42, 80 and 81, and, when screenState is 40, on the shared level layouts.
     */
    public static int bonusCount, extraA;

    /**
     * Per-slot unlock flags, read as unlockFlags[currentSlot - 1] on screen 99. Entry 15 also
     * gates whether screens 40 and 41 show hint text for steps that are not yet done.
     */
    public static byte[] unlockFlags;

    /**
     * Price for each slot, indexed by slot minus one. Screen 99 compares it with computeScore(),
     * and screen 96 prints it followed by X.
     */
    public static final int[] costs;

    /**
     * Values printed in pairs. Screen 40 prints levelTimes[extraA<<1] and screen 41 prints the
     * next entry, so extraA 2 shows entries 4 and 5.
     */
    public static final int[] levelTimes;

    /**
     * Per-slot value read when a slot is locked. A positive value n selects text 110 + n; zero or
     * less selects the generic text 224.
     */
    public static final int[] bonusTable;

    /**
     * Filter for the clearedFlags count on screen 74. Only entries flagged true here count toward
     * the x/7 total, so it must be at least as long as clearedFlags.
     */
    public static final boolean[] evenFlags;

    /**
     * Filter for the colBuffer count on screen 74. Only entries flagged true here count toward the
     * x/7 total, so it must be at least as long as colBuffer.
     */
    public static final boolean[] activeMarks;

    /**
     * Compared with ammoSlot on screen 51. A difference of zero or less selects text 239, and
     * anything larger selects 237.
     */
    public static int elapsedTime;

    /**
     * Draws, creates or positions the layout element with the given id on the given screen.
     */
    public static void drawScreenItems(Graphics graphics, int id, int state, int px, int py) {
        // The outer switch is the screen state and each inner switch is the element id. Ids that a
        // screen does not list fall to default and do nothing, so a new element needs its own case
        // under its screen.
        switch (state) {
            case 6:
                switch (id) {
                    case 21:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 191), px, py, 3);
                        break;
                    case 22:
                        bannerSprite.colorIndex = 0;
                        // levelIndex is zero-based, so the heading adds one: levelIndex 0 is shown
                        // as level 1.
                        bannerSprite.drawText(graphics, getText(2, 193) + " " + (levelIndex + 1), px, py, 3);
                        break;
                    default:
                        break;
                }
                break;

    		case 12:
                switch (id) {
                    case 17:
                        bannerSprite.colorIndex = 0;
                        // Screen 12 shows per-level text from fixed bases: the heading uses 3 +
                        // levelIndex and the description uses 17 + levelIndex. Level 2 therefore
                        // reads entries 5 and 19.
                        bannerSprite.drawText(graphics, getText(2, 3 + levelIndex), px, py, 3);
                        break;

                    case 18:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 17 + levelIndex), px, py, 240, 3);
                        break;

                    case 19:
                        fontSprite.colorIndex = 0;
                        fontSprite.drawText(graphics, getText(2, 202), px, py, 240, 6);
                        break;

                    case 20:
                        fontSprite.colorIndex = 0;
                        // Shows countSlotBits for the level over a fixed total of 4, e.g. 2/4.
                        fontSprite.drawText(graphics, countSlotBits(levelIndex) + "/" + 4, px, py, 240, 10);
                        break;

                    case 21:
                        // Ids 21 to 24 follow one pattern, each reading its own progress array.
                        // The level's tick actor uses animation 2 when the flag is 1 and 3
                        // otherwise, and an iconSprite marker with animation 20 is added only when
                        // the flag is not set. The marker field is set to null in the done case,
                        // so no marker from a previously viewed level is left behind.
                        if (levelDone[levelIndex] == 1) {
                            cursorA = new Actor(px, py, sprites[9]);
                            cursorA.setAnimation(2);
                            enemyActor = null;
                            break;
                        } else {
                            cursorA = new Actor(px, py, sprites[9]);
                            cursorA.setAnimation(3);
                            enemyActor = new Actor(px, py, iconSprite);
                            enemyActor.setAnimation(20);
                            break;
                        }
                    case 22:
                        // Same pattern as id 21, reading colBuffer and filling cursorB and
                        // bodyText.
                        if (colBuffer[levelIndex] == 1) {
                            cursorB = new Actor(px, py, sprites[9]);
                            cursorB.setAnimation(2);
                            bodyText = null;
                            break;
                        } else {
                            cursorB = new Actor(px, py, sprites[9]);
                            cursorB.setAnimation(3);
                            bodyText = new Actor(px, py, iconSprite);
                            bodyText.setAnimation(20);
                            break;
                        }
                    case 23:
                        // Same pattern, reading enemyBytes and filling curFrame and footerText.
                        if (enemyBytes[levelIndex] == 1) {
                            curFrame = new Actor(px, py, sprites[9]);
                            curFrame.setAnimation(2);
                            footerText = null;
                            break;
                        } else {
                            curFrame = new Actor(px, py, sprites[9]);
                            curFrame.setAnimation(3);
                            footerText = new Actor(px, py, iconSprite);
                            footerText.setAnimation(20);
                            break;
                        }
                    case 24:
                        // Same pattern, reading bonusFlags and filling bossSprite and downMarker.
                        if (bonusFlags[levelIndex] == 1) {
                            bossSprite = new Actor(px, py, sprites[9]);
                            bossSprite.setAnimation(2);
                            downMarker = null;
                            break;
                        } else {
                            bossSprite = new Actor(px, py, sprites[9]);
                            bossSprite.setAnimation(3);
                            downMarker = new Actor(px, py, iconSprite);
                            downMarker.setAnimation(20);
                            break;
                        }
                }
                break;

            case 13:
                switch (id) {
                    case 6:
                        // Text 194 is for an enabled level below levelCount, and text 195 for the
                        // enabled level exactly at levelCount. Every other case ends at text 2:
                        // when itemEnabled[levelIndex] is false, or when levelIndex is beyond
                        // levelCount (for example levelCount 3 and levelIndex 5). itemEnabled must
                        // have an entry at levelIndex.
                        if (levelIndex < levelCount && itemEnabled[levelIndex]) {
                            fontSprite.colorIndex = 5;
                            fontSprite.drawText(graphics, getText(2, 194), px, py, 6);
                            break;
                        }
                        if (levelIndex == levelCount && itemEnabled[levelIndex]) {
                            fontSprite.colorIndex = 5;
                            fontSprite.drawText(graphics, getText(2, 195), px, py, 6);
                            break;
                        }
                        if (levelIndex <= levelCount && itemEnabled[levelIndex]) {
                            break;
                        }
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 2), px, py, 6);
                        break;
                    case 7:
                        if (levelIndex < levelCount) {
                            // Only levels below levelCount get a button. Its frame is 28 offset by
                            // animStates, so a state of 2 draws frame 30.
                            buttonSprite.drawFrame(graphics, 28 + animStates[levelIndex], px, py, 0, 0, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 26:
                switch (id) {
                    case 15:
                        bannerSprite.colorIndex = 0;
                        // The level number depends on the screen. On screen 40 it is extraA + 1.
                        // On screen 19 it is currentLevel unchanged, because currentLevel is
                        // already one-based (other cases index with currentLevel - 1). Otherwise
                        // it is levelIndex + 1.
                        if (screenState == 40) {
                            bannerSprite.drawText(graphics,
                                    getText(2, 193) + " " + (extraA + 1) + ": " + getText(2, 36), px, py, 3);
                            break;
                        }
                        if (screenState == 19) {
                            bannerSprite.drawText(graphics,
                                    getText(2, 193) + " " + currentLevel + ": " + getText(2, 36), px, py, 3);
                            break;
                        }
                        bannerSprite.drawText(graphics,
                                getText(2, 193) + " " + (levelIndex + 1) + ": " + getText(2, 36), px, py, 3);
                        break;
                    default:
                        break;
                }
                break;

            case 27:
                switch (id) {
                    case 18:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 217), px, py, 6);
                        break;
                    case 19: {
                        // ballSprite is created on every call with this id. Its iconSprite marker
                        // is created only when the chosen level's bonusFlags entry is not 1, and
                        // is set to null otherwise.
                        ballSprite = new Actor(px, py, sprites[9]);
                        ballSprite.setAnimation(8);
                        boolean showMarker = true;
                        if (screenState == 40 && bonusFlags[extraA] == 1) {
                            showMarker = false;
                        } else if (screenState == 19 && bonusFlags[currentLevel - 1] == 1) {
                            showMarker = false;
                        } else if (bonusFlags[levelIndex] == 1) {
                            showMarker = false;
                        }
                        if (showMarker) {
                            buttonFour = new Actor(px, py, iconSprite);
                            buttonFour.setAnimation(20);
                            break;
                        }
                        buttonFour = null;
                        break;
                    }
                    case 20:
                        fontSprite.colorIndex = 5;
                        if (screenState == 40) {
                            fontSprite.drawText(graphics, countSlotBits(extraA) + "X", px, py, 3);
                            break;
                        }
                        if (screenState == 19) {
                            fontSprite.drawText(graphics, countSlotBits(currentLevel - 1) + "X", px, py, 3);
                            break;
                        }
                        fontSprite.drawText(graphics, countSlotBits(levelIndex) + "X", px, py, 3);
                        break;
                    case 21:
                        leftSprite = new Actor(px, py, sprites[9]);
                        leftSprite.setAnimation(2);
                        break;
                    case 22:
                        fontSprite.colorIndex = 5;
                        if (screenState == 40) {
                            // doorBytes holds four entries per level, addressed as level * 4 +
                            // column. For example, extraA 2 with animLoops[2] equal to 1 prints
                            // doorBytes[9]. A column of 3 skips the lookup and prints 0X.
                            if (animLoops[extraA] != 3) {
                                fontSprite.drawText(graphics, doorBytes[extraA * 4 + animLoops[extraA]] + "X",
                                        px, py, 3);
                                break;
                            }
                            fontSprite.drawText(graphics, "0X", px, py, 3);
                            break;
                        }
                        if (screenState == 19) {
                            // On screen 19 the column comes from difficulty rather than animLoops,
                            // with 3 again printed as 0X.
                            if (difficulty != 3) {
                                fontSprite.drawText(graphics, doorBytes[(currentLevel - 1) * 4 + difficulty] + "X",
                                        px, py, 3);
                                break;
                            }
                            fontSprite.drawText(graphics, "0X", px, py, 3);
                            break;
                        }
                        if (animLoops[levelIndex] != 3) {
                            fontSprite.drawText(graphics, doorBytes[levelIndex * 4 + animLoops[levelIndex]] + "X",
                                    px, py, 3);
                            break;
                        }
                        fontSprite.drawText(graphics, "0X", px, py, 3);
                        break;
                    case 23:
                        rightSprite = new Actor(px, py, sprites[9]);
                        rightSprite.setAnimation(5);
                        break;
                    case 24:
                        fontSprite.colorIndex = 5;
                        if (screenState == 40) {
                            // Level descriptions start at text 125 and are wrapped to width 200,
                            // so level index 6 shows entry 131.
                            fontSprite.drawText(graphics, getText(2, 125 + extraA), px, py, 200, 3);
                            break;
                        }
                        if (screenState == 19) {
                            fontSprite.drawText(graphics, getText(2, 125 + currentLevel - 1), px, py, 200, 3);
                            break;
                        }
                        fontSprite.drawText(graphics, getText(2, 125 + levelIndex), px, py, 200, 3);
                        break;
                    case 25:
                        // On screen 19 the animation comes from animTick rather than from
                        // animStates, because that screen is not tied to a stored per-level entry.
                        bottomSprite = new Actor(px, py, buttonSprite);
                        if (screenState == 40) {
                            bottomSprite.setAnimation(animStates[extraA]);
                            break;
                        }
                        if (screenState == 19) {
                            bottomSprite.setAnimation(animTick);
                            break;
                        }
                        bottomSprite.setAnimation(animStates[levelIndex]);
                        break;
                    case 26:
                        // Frame 113 is drawn only for a level whose bonus flag is 1. When none of
                        // the tests hold, nothing is drawn.
                        if (screenState == 40 && bonusFlags[extraA] == 1) {
                            iconSprite.drawFrame(graphics, 113, px, py, 0, 0, 0);
                            break;
                        }
                        if (screenState == 19 && bonusFlags[currentLevel - 1] == 1) {
                            iconSprite.drawFrame(graphics, 113, px, py, 0, 0, 0);
                            break;
                        }
                        if (bonusFlags[levelIndex] == 1) {
                            iconSprite.drawFrame(graphics, 113, px, py, 0, 0, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 28:
                switch (id) {
                    case 33:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(2, 228), px, py, 3);
                        break;
                    case 34:
                        fontSprite.colorIndex = 0;
                        fontSprite.drawText(graphics, getText(1, 51), px, py, 3);
                        break;
                    case 35:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(1, 49), px, py, 3);
                        break;
    				case 36:
                        // Screen 28 creates rightSprite, boxLayer and barrelLayer at their element
                        // positions. Screens 29 to 33 then move rightSprite and leftSprite, or
                        // recreate the box and barrel actors, without creating those two
                        // themselves.
                        rightSprite = new Actor(px, py, iconSprite);
                        rightSprite.setAnimation(20);
                        break;
                    case 37:
                        boxLayer = new Actor(px, py, iconSprite);
                        boxLayer.setAnimation(13);
                        break;
                    case 38:
                        barrelLayer = new Actor(px, py, iconSprite);
                        barrelLayer.setAnimation(11);
                        break;
                    case 39:
                        leftSprite = new Actor(px, py, sprites[35]);
                        boxLayer.setAnimation(2);
                        break;
                    default:
                        break;
                }
                break;

            case 29:
                switch (id) {
                    case 18:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(2, 228), px, py, 3);
                        break;
    				case 19:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 232), px, py, 3);
                        break;
                    case 20:
                        fontSprite.colorIndex = 0;
                        fontSprite.drawText(graphics, getText(2, 231), px, py, 3);
                        break;
                    case 21:
                        if (rightSprite != null) {
                            // Actor positions are stored as pixel values shifted left by 8, so px
                            // 120 becomes 30720. The null check leaves the element silent if no
                            // earlier screen created rightSprite.
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        break;
                    case 22:
                        boxLayer = new Actor(px, py, iconSprite);
                        // Box animation 12 here, against 13 on screen 28, changes the box's look
                        // from one step to the next.
                        boxLayer.setAnimation(12);
                        break;
                    case 23:
                        barrelLayer = new Actor(px, py, iconSprite);
                        barrelLayer.setAnimation(11);
                        break;
                    case 24:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 30:
                switch (id) {
                    case 16:
                        // Screens 30 and 31 lay out the same elements. They differ only in which
                        // of texts 229 and 233 is drawn in colour 5 rather than 0, and in box
                        // animation 13 versus 12.
                        fontSprite.colorIndex = 0;
                        fontSprite.drawText(graphics, getText(2, 229), px, py, 3);
                        break;
    				case 17:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 233), px, py, 3);
                        break;
                    case 18:
                        boxLayer = new Actor(px, py, iconSprite);
                        boxLayer.setAnimation(13);
                        break;
                    case 19:
                        barrelLayer = new Actor(px, py, iconSprite);
                        barrelLayer.setAnimation(10);
                        break;
                    case 20:
                        doorLayer = new Actor(px, py, sprites[9]);
                        doorLayer.setAnimation(4);
                        break;
                    case 21:
                        // Frame 32 of buttonSprite is drawn at a fixed frame, independent of any
                        // level state.
                        buttonSprite.drawFrame(graphics, 32, px, py, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                break;

            case 31:
                switch (id) {
                    case 16:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 229), px, py, 3);
                        break;
    				case 17:
                        fontSprite.colorIndex = 0;
                        fontSprite.drawText(graphics, getText(2, 233), px, py, 3);
                        break;
                    case 18:
                        boxLayer = new Actor(px, py, iconSprite);
                        boxLayer.setAnimation(12);
                        break;
                    case 19:
                        barrelLayer = new Actor(px, py, iconSprite);
                        barrelLayer.setAnimation(10);
                        break;
                    case 20:
                        doorLayer = new Actor(px, py, sprites[9]);
                        doorLayer.setAnimation(4);
                        break;
                    case 21:
                        buttonSprite.drawFrame(graphics, 32, px, py, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                break;

            case 32:
                switch (id) {
                    case 18:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(2, 228), px, py, 3);
                        break;
    				case 19:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 232), px, py, 3);
                        break;
                    case 20:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 231), px, py, 3);
                        break;
                    case 21:
                        if (rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        break;
                    case 22:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 33:
                switch (id) {
                    case 16:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 229), px, py, 3);
                        break;
    				case 17:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 233), px, py, 3);
                        break;
                    case 18:
                        doorLayer = new Actor(px, py, sprites[9]);
                        doorLayer.setAnimation(4);
                        break;
                    case 19:
                        buttonSprite.drawFrame(graphics, 32, px, py, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                break;

            case 34:
                switch (id) {
                    case 6:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(2, 230), px, py, 3);
                        break;
                    default:
                        break;
                }
                break;

            case 36:
                switch (id) {
                    case 13:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(2, 231), px, py, 3);
                        break;
    				case 14:
                        bannerSprite.colorIndex = 2;
                        bannerSprite.drawText(graphics, getText(2, 74+extraA), px, py, 3);
                        break;
                    case 15:
                        // alignX and alignY are static fields of Animation, so setting them to -1
                        // here affects every sprite sheet, not only fontSprite.
                        Animation.alignX = -1;
                        Animation.alignY = -1;
                        fontSprite.colorIndex = 5;
                        // extraA offsets both the heading (74 + extraA) and this body text (68 +
                        // extraA), wrapped to width 120, so each item has one heading and one
                        // description.
                        fontSprite.drawText(graphics, getText(2, 68+extraA), px, py, 120, 3);
                        break;
                    case 16:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;


            case 37:
                switch (id) {
                    case 8:
                        bannerSprite.colorIndex = 2;
                        bannerSprite.drawText(graphics, getText(2, 196), px, py, 3);
                        break;
    				case 9:
                        fontSprite.colorIndex = 5;
                        // Text 62 + extraA is wrapped to width 200 under the fixed heading 196.
                        fontSprite.drawText(graphics, getText(2, 62+extraA), px, py, 200, 3);
                        break;
                    default:
                        break;
                }
                break;

            case 38:
                switch (id) {
                    case 6:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(2, 232), px, py, 3);
                        break;
    				case 7:
                        bannerSprite.colorIndex = 2;
                        // Screens 38 and 39 show a pair of entries per item. Doubling extraA gives
                        // the first entry and screen 39 adds one, so extraA 3 shows heading 62
                        // here and 63 on screen 39.
                        bannerSprite.drawText(graphics, getText(2, 56+(extraA<<1)), px, py, 3);
                        break;
                    case 8:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                    case 9:
                        fontSprite.colorIndex = 5;
                        // Body text pairs with the heading: 50 + 2·extraA here, and the next entry
                        // on screen 39, both wrapped to width 140.
                        fontSprite.drawText(graphics, getText(2, 50+(extraA<<1)), px, py, 140, 3);
                        break;
                    default:
                        break;
                }
                break;

            case 39:
                switch (id) {
                    case 4:
                        bannerSprite.colorIndex = 2;
                        bannerSprite.drawText(graphics, getText(2, 56+(extraA<<1)+1), px, py, 3);
                        break;
    				case 5:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 50+(extraA<<1)+1), px, py, 140, 3);
                        break;
                    case 6:
                        if (rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py  << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 40:
                switch (id) {
                    case 37:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(2, 233), px, py, 3);
                        break;
    				case 38:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 208), px, py, 10);
                        break;
                    case 39:
                        if (ballSprite != null) {
                            ballSprite.posX = px << 8;
                            ballSprite.posY = py << 8;
                        }
                        break;
                    case 40:
                        fontSprite.colorIndex = 5;
                        // countUnlocked() is printed over a fixed total of 56.
                        fontSprite.drawText(graphics, countUnlocked() + "/" + 56, px, py, 6);
                        break;
                    case 41:
                        fontSprite.colorIndex = 5;
                        // Screen 40 shows the even entry of a pair (index extraA<<1), and screen
                        // 41 shows the odd entry. extraA 2 therefore uses text 102 and
                        // levelTimes[4] here.
                        fontSprite.drawText(graphics, getText(2, 98+(extraA<<1)), px, py, 3);
                        break;
    				case 42:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, levelTimes[(extraA<<1)]+"", px, py, 10);
                        break;
                    case 43:
                        if (buttonFour != null) {
                            buttonFour.posX = px << 8;
                            buttonFour.posY = py << 8;
                        }
                        break;
    				case 44:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 209), px, py, 6);
                        break;
                    case 45:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        if (bonusSprite != null) {
                            bonusSprite.posX = px << 8;
                            bonusSprite.posY = py << 8;
                        }
                        if (brickSprite != null) {
                            brickSprite.posX = px << 8;
                            brickSprite.posY = py << 8;
                        }
                        // Hint text 139 + 2·extraA appears only while currentStep has not passed
                        // this entry and unlockFlags[15] is 1. With currentStep 3 and extraA 1 the
                        // step is already past index 2, so no hint is drawn.
                        if (currentStep <= (extraA<<1) && unlockFlags[(15)] == 1) {
                            fontSprite.colorIndex = 5;
                            fontSprite.drawText(graphics, getText(2, 139+(extraA<<1)), px, py, 205, 3);
                        }
                        break;
    				case 46:
                        // A step already passed (currentStep above the entry index) shows tick
                        // frame 72. Otherwise leftSprite is moved here, but only when
                        // unlockFlags[15] is 1.
                        if (currentStep > (extraA<<1)) {
                            iconSprite.drawFrame(graphics, 72, px, py, 0, 0, 0);
                        } else if (unlockFlags[15] == 1 && leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 41:
                switch (id) {
                    case 28:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 98+(extraA<<1)+1), px, py, 3);
                        break;
                    case 29:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, levelTimes[(extraA<<1)+1]+"", px, py, 10);
                        break;
    				case 30:
                        if (bottomSprite != null) {
                            bottomSprite.posX = px << 8;
                            bottomSprite.posY = py << 8;
                        }
                        break;
                    case 31:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 209), px, py, 6);
                        break;
                    case 32:
                        if (rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        if (arrowLayer != null) {
                            arrowLayer.posX = px << 8;
                            arrowLayer.posY = py << 8;
                        }
                        // Same test as screen 40, against the odd index. extraA 1 gives index 3,
                        // so the hint shows only while currentStep is 3 or less.
                        if (currentStep <= (extraA<<1)+1 && unlockFlags[15] == 1) {
                            fontSprite.colorIndex = 5;
                            fontSprite.drawText(graphics, getText(2, 139+(extraA<<1)+1), px, py, 205, 3);
                        }
                        break;
                    case 33:
                        if (currentStep > (extraA<<1)+1) {
                            iconSprite.drawFrame(graphics, 72, px, py, 0, 0, 0);
                        } else if (unlockFlags[15] == 1 && rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;

    		case 42:
                switch (id) {
                    case 20:
                        bannerSprite.colorIndex = 0;

                        // Only the low 16 bits of codes[0] select the menu text, so any bits above
                        // them do not change the heading.
                        bannerSprite.drawText(graphics, getMenuText(codes[0] & 65535), px, py, 3);

                        break;
    				case 21:
                        if (extraTextK == null) {
                            // Created only when the field is empty and at the fixed point (120,
                            // 126), not at the element position. Laying out the screen again keeps
                            // the existing actor.
                            extraTextK = new Actor(120, 126, iconSprite);
                            extraTextK.setAnimation(14);
                            break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 51:
                switch (id) {
                    case 10:
                        bannerSprite.colorIndex = 2;
                        // When elapsedTime does not exceed ammoSlot, text 239 is shown. For
                        // example, 30 against 30 gives 0, which selects 239, and 31 selects 237.
                        if (elapsedTime - ammoSlot <= 0) {
                            bannerSprite.drawText(graphics, getText(2, 239), px, py, 3);

                            break;
                        }
                            bannerSprite.drawText(graphics, getText(2, 237), px, py, 3);
                        break;
                        default:
                        break;
                }
                break;

            case 52:
                switch (id) {
                    case 2:
                        bannerSprite.colorIndex = 0;

                        bannerSprite.drawText(graphics, getMenuText(codes[0] & 65535), px, py, 3);

                        break;
                        default:
                        break;
                }
                break;

            case 57:
                switch (id) {
                    case 10:
                        // This test compares the whole value of codes[0] with 52, 87 and 58, while
                        // ids 11 to 13 compare only its low 16 bits. A code in that set creates no
                        // extraTextK here.
                        if (codes[0] != 52 && codes[0] != 87 && codes[0] != 58) {
                            extraTextK = new Actor(px, py, iconSprite);
                            extraTextK.setAnimation(19);
                        }
                        displayTimer = 0;
                        break;
                    case 11:
                        // For code 87, ids 11 and 12 place the cloud, arrow and cache actors at
                        // the element's own position. Id 13 places them 55 pixels lower for every
                        // other code, so exactly one of the two paths fills them.
                        if ((codes[0] & 65535) == 87) {
                            cloudLayer = new Actor(px, py - 10, sprites[51]);
                            cloudLayer.setAnimation(153);
                            arrowSprite = new Actor(px - 111, py + 10, sprites[36]);
                            arrowSprite.setAnimation(1);
                            break;
                        }
                        break;
                    case 12:
                        if ((codes[0] & 65535) == 87) {
                            actorCache = new Actor(px, py, sprites[53]);
                            actorCache.setAnimation(154);
                            actorPool = new Actor(px, py, sprites[55]);
                            actorPool.setAnimation(132);
                            break;
                        }
                        break;
    				case 13:
                        if ((codes[0] & 65535) != 87) {
                            // The cloud sits 10 pixels above the shifted base and the arrow 111
                            // pixels left of it. With py 100 the cloud is at 145 and the arrow at
                            // 165.
                            cloudLayer = new Actor(px, py - 10 + 55, sprites[51]);
                            cloudLayer.setAnimation(153);
                            arrowSprite = new Actor(px - 111, py + 10 + 55, sprites[36]);
                            arrowSprite.setAnimation(1);
                        }
                        if ((codes[0] & 65535) != 87) {
                            actorCache = new Actor(px, py + 55, sprites[53]);
                            actorCache.setAnimation(154);
                            actorPool = new Actor(px, py + 55, sprites[55]);
                            actorPool.setAnimation(132);
                        }
                        // These six actors are recreated on every call with id 13, whatever the
                        // code, all at the same shifted point py + 55.
                        bannerSprite3 = new Actor(px, py + 55,  sprites[51]);
                        bannerSprite3.setAnimation(171);
                        bridgeLayer = new Actor(px, py + 55,  sprites[1]);
                        bridgeLayer.setAnimation(43);
                        coinSprite = new Actor(px, py + 55,  sprites[1]);
                        coinSprite.setAnimation(44);
                        bottomLabel = new Actor(px, py + 55, sprites[1]);
                        bottomLabel.setAnimation(45);
                        effectK = new Actor(px, py + 55,  sprites[27]);
                        effectK.setAnimation(19);
                        doorSprite = new Actor(px, py + 55, sprites[27]);
                        doorSprite.setAnimation(20);
                        barrierLayer = new Actor(px, py + 55, sprites[27]);
                        barrierLayer.setAnimation(21);
                        break;
                        default:
                        break;
                }
                break;

            case 67:
                switch (id) {
                    case 0:
                        fontSprite.colorIndex = 6;
                        fontSprite.drawText(graphics, getText(2, 200), px, py, 3);
                        break;
                        case 1:
                        // pick a random hint not shown since the last full round
                        boolean allShown = true;
                        if (keyHeld == null) {
                            keyHeld = new boolean[14];
                            for (int j = 0; j < 14; j++)
                                keyHeld[j] = false;
                            allShown = false;
                        } else {
                            for (int k = 0; k < 14; k++)
                                if (!keyHeld[k])
                                    allShown = false;
                        }
                        if (allShown)
                            for (int l = 0; l < 14; l++)
                                keyHeld[l] = false;
                        int index = 0;
                        boolean notFound = true;
                        // The loop draws indices until it finds one that is not yet marked. It
                        // marks each index it draws, which leaves an already-marked entry
                        // unchanged. With 13 hints shown it keeps drawing until it hits the single
                        // remaining index. The hint text is 84 + index, which lies in 84 to 97.
                        while (notFound) {
                            index = nextRandom() % 14;
                            notFound = keyHeld[index];
                            keyHeld[index] = true;
                        }
                        Animation.alignX = -1;
                        Animation.alignY = -1;
                        fontSprite.colorIndex = 1;
                        fontSprite.drawText(graphics, getText(2, 84+index), px, py, 200, 3);
                        break;
                        case 2:
                        // Ids 2 and 3 both call drawGradient at the element's y position, so
                        // either id draws the same band.
                        drawGradient(graphics, py);
                        break;
                        case 3:
                        drawGradient(graphics, py);
                        break;
                        default:
                        break;
                }
                break;
                case 68:
                switch (id) {
                    case 4:
                        bannerSprite.colorIndex = 1;
                        bannerSprite.drawText(graphics, getText(2, 2), px, py, 3);
                        break;
                        default:
                        break;
                }
                break;
            case 69:
                switch (id) {
                    case 58:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(2, 202),
                                px, py, 3);
                        break;
                        case 59:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics,
                                (getText(2, 193) + " " + currentLevel),
                                px, py, 3);
                        break;
                        case 60:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 204), px, py, 6);
                        break;
                        case 61:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 205), px, py, 6);
                        break;
                        case 62:
                        // Both checks can succeed, in which case frames 72 and 73 are drawn at the
                        // same point, one over the other.
                        if (levelDone[currentLevel - 1] == 1)
                            iconSprite.drawFrame(graphics, 72, px, py, 0, 0, 0);
                        if (colBuffer[currentLevel - 1] == 1)
                            iconSprite.drawFrame(graphics, 73, px, py, 0, 0, 0);
                        break;
                        default:
                        break;
                }
                break;
                case 70:
                switch (id) {
                    case 63:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics,
                                getText(2, 125 + (currentLevel - 1)),
                                px, py, 160, 3);
                        break;
                        case 64:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 207), px, py, 6);
                        break;
                        case 65:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 206), px, py, 6);
                        break;
                        case 66:
                        // Same double check as screen 69, using enemyBytes for frame 72 and
                        // bonusFlags for frame 73.
                        if (enemyBytes[currentLevel - 1] == 1)
                            iconSprite.drawFrame(graphics, 72, px, py, 0, 0, 0);
                        if (bonusFlags[currentLevel - 1] == 1)
                            iconSprite.drawFrame(graphics, 73, px, py, 0, 0, 0);
                        break;
                        default:
                        break;
                }
                break;
                case 74:
                // count is declared once for the whole inner switch and reset by each counting
                // case before use.
                int count = 0;
                switch (id) {
                    case 21:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(2, 219),
                                px, py, 3);
                        break;
                        case 22:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 201), px, py, 6);
                        break;
                        case 23:
                        if (ballSprite != null) {
                            ballSprite.posX = px << 8;
                            ballSprite.posY = py << 8;
                        }
                        break;
                        case 24:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 181), px, py, 6);
                        break;
                        case 25:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 182), px, py, 6);
                        break;
                        case 26:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 183), px, py, 6);
                        break;
                        case 27:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 197), px, py, 6);
                        break;
                        case 28:
                        count = 0;
                        // Counts the levels whose levelDone entry is exactly 1 and prints that
                        // count over a fixed total of 14.
                        for (int ind = 0; ind < levelDone.length; ind++) {
                            if (levelDone[ind] == 1)
                                count++;
                        }
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, (count + "/" + 14), px, py, 10);
                        break;
                        case 29:
                        count = 0;
                        for (int ind = 0; ind < colBuffer.length; ind++) {
                            // Only entries that activeMarks flags are counted, which is why the
                            // total shown is 7 rather than the array length. With three flagged
                            // levels cleared the text reads 3/7.
                            if (activeMarks[ind] && colBuffer[ind] == 1)
                                count++;
                        }
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, (count + "/7"), px, py, 10);
                        break;
                        case 30:
                        count = 0;
                        for (int ind = 0; ind < clearedFlags.length; ind++) {
                            if (evenFlags[ind] &&
                                clearedFlags[ind] == 1)
                                count++;
                        }
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, (count + "/7"), px, py, 10);
                        break;
                        case 31:
                        count = 0;
                        for (int ind = 0; ind < enemyBytes.length; ind++) {
                            if (enemyBytes[ind] == 1)
                                count++;
                        }
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, (count + "/" + 14), px, py, 10);
                        break;
                        case 32:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 218), px, py, 6);
                        break;
                        case 33:
                        if (bottomSprite != null) {
                            bottomSprite.posX = px << 8;
                            bottomSprite.posY = py << 8;
                        }
                        break;
                        case 34:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics,
                                (countUnlocked() + "/" + 56), px, py, 10);
                        break;
                        default:
                        break;
                }
                break;
                case 75:
                // count here is the local declared under screen 74. Java keeps it in scope across
                // the whole outer switch block, but its initializer is skipped when control jumps
                // straight to this case, so this assignment is what makes it usable.
                count = 0;
                switch (id) {
                    case 19:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 198),
                                px, py, 160, 6);
                        break;
                        case 20:
                        if (buttonFour != null) {
                            buttonFour.posX = px << 8;
                            buttonFour.posY = py << 8;
                        }
                        break;
                        case 21:
                        count = 0;
                        // Counts bonus flags set to 1 across every level and prints the count over
                        // a fixed 14.
                        for (int i = 0; i < bonusFlags.length; i++) {
                            if (bonusFlags[i] == 1)
                                count++;
                        }
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, (count + "/" + 14),
                                px, py, 10);
                        break;
                        case 22:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 225), px, py, 160, 6);
                        break;
                        case 23:
                        if (rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        break;
                        case 24:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, (bonusCount + ""), px, py, 10);
                        break;
                        default:
                        break;
                }
                break;
                case 76:
                switch (id) {
                    case 40:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(2, 210),
                                px, py, 3);
                        break;
                        case 41:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 208),
                                px, py, 10);
                        break;
                        case 42:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                        case 43:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics,
                                (countUnlocked() + "/" + 56),
                                px, py, 6);
                        break;
                        case 44:
                        fontSprite.colorIndex = 5;
                        // Progress text is indexed directly by currentStep from base 98, the same
                        // base that screens 40 and 41 index with 2·extraA.
                        fontSprite.drawText(graphics,
                                getText(2, 98+currentStep),
                                px, py, 3);
                        break;
                        case 45:
                        if (rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        if (buttonFour != null) {
                            buttonFour.posX = px << 8;
                            buttonFour.posY = py << 8;
                        }
                        if (arrowLayer != null) {
                            arrowLayer.posX = px << 8;
                            arrowLayer.posY = py << 8;
                        }
                        if (bottomSprite != null) {
                            bottomSprite.posX = px << 8;
                            bottomSprite.posY = py << 8;
                        }
                        break;
                        case 46:
                        if (ballSprite != null) {
                            ballSprite.posX = px << 8;
                            ballSprite.posY = py << 8;
                        }
                        break;
                        default:
                        break;
                }
                break;
                case 77:
                switch (id) {
                    case 6:
                        fontSprite.colorIndex = 5;
                        // Hint text uses base 139 plus currentStep, the same base that screens 40,
                        // 41 and 94 use.
                        fontSprite.drawText(graphics,
                                getText(2, 139+currentStep),
                                px, py, 200, 3);
                        break;
                        default:
                        break;
                }
                break;
                case 80:
                switch (id) {
                    case 28:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(2, 203), px, py, 3);
                        break;
                    case 29:
                        fontSprite.colorIndex = 5;
                        // Subtraction binds tighter than the shift, so extraA - 1<<1 means (extraA
                        // - 1) * 2. extraA 3 gives 4: the label shows level 5 and the description
                        // is text 129.
                        fontSprite.drawText(graphics, (getText(2, 193) + " " + ((extraA - 1<<1)+1)),px, py, 3);
                        break;
                    case 30:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 125 + (extraA - 1<<1)),px, py, 200, 3);
                        break;
                    case 31:
                        // Reads the even level of the pair. Screen 81 reads the odd one, so extraA
                        // 3 checks bonusFlags[4] here and bonusFlags[5] there.
                        if (bonusFlags[extraA - 1<<1] == 1) {
                            iconSprite.drawFrame(graphics, 72, px, py, 0, 0, 0);
                            break;
                        }
                        break;
                        default:
                        break;
                }
                break;
                case 81:
                switch (id) {
                    case 26:
                        fontSprite.colorIndex = 5;
                        // Odd member of the pair: the level shown is 2 + (extraA - 1) * 2, so
                        // extraA 3 shows level 6 and text 130.
                        fontSprite.drawText(graphics, (getText(2, 193) + " " + (2 + (extraA - 1<<1))),px, py, 3);
                        break;
                    case 27:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, getText(2, 125 + (extraA - 1<<1) + 1),px, py, 200, 3);
                        break;
                    case 28:
                        if (bonusFlags[(extraA - 1<<1) + 1] == 1) {
                            iconSprite.drawFrame(graphics, 72, px, py, 0, 0, 0);
                            break;
                        }
                        break;
                        default:
                        break;
                }
                break;
                case 82:
                switch (id) {
                    case 20:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(1, 61),
                                px, py, 3);
                        break;
                        case 21:
                        // Texts 155 to 157 cover bonusCount2 values 0 to 2. At 3 or more nothing
                        // is drawn.
                        if (bonusCount2 < 3) {
                            fontSprite.colorIndex = 1;
                            fontSprite.drawText(graphics,
                                    getText(2, 155+bonusCount2), px, py, 220, 3);
                        }
                        break;
                        case 22:
                        // x is fixed at 120 and only y comes from the layout. A new actor replaces
                        // any extraTextK on every call.
                        extraTextK = new Actor(120, py, iconSprite);
                        extraTextK.setAnimation(14);
                        break;
                        default:
                        break;
                }
                break;
                case 87:
                switch (id) {
                    case 6:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(2, 228), px, py, 3);
                        break;
                        default:
                        break;
                }
                break;
                case 88:
                switch (id) {
                    case 16:
                        fontSprite.colorIndex = 0;
                        // The label is the menu text for the low 16 bits of codes[currentSlot].
                        fontSprite.drawText(graphics, (getMenuText(codes[currentSlot] & 65535)), px, py, 6);
                        break;
                        case 17:
                        // activeSlot 1 to 5 picks which actor to move; any other value moves none.
                        // Unlike most cases, these writes have no null check, so the selected
                        // actor must already exist when this screen is laid out.
                        if (activeSlot == 1) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        } else if (activeSlot == 2) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        } else if (activeSlot == 3) {
                            ballSprite.posX = px << 8;
                            ballSprite.posY = py << 8;
                        } else if (activeSlot == 4) {
                            buttonFour.posX = px << 8;
                            buttonFour.posY = py << 8;
                        } else if (activeSlot == 5) {
                            bottomSprite.posX = px << 8;
                            bottomSprite.posY = py << 8;
                        }
                        break;
                        case 18:
                        // boxLayer and barrelLayer are also moved without a null check, so an
                        // earlier screen must have created them.
                        boxLayer.posX = px << 8;
                        boxLayer.posY = py << 8;
                        break;
                        case 19:
                        barrelLayer.posX = px << 8;
                        barrelLayer.posY = py << 8;
                        break;
                        default:
                        break;
                }
                break;
                case 89:
                switch (id) {
                    case 12:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, (getMenuText(codes[activeSlot] & 65535)), px, py, 6);
                        break;
                        case 13:
                        if (activeSlot == 1) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        } else if (activeSlot == 2) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        } else if (activeSlot == 3) {
                            ballSprite.posX = px << 8;
                            ballSprite.posY = py << 8;
                        } else if (activeSlot == 4) {
                            buttonFour.posX = px << 8;
                            buttonFour.posY = py << 8;
                        } else if (activeSlot == 5) {
                            bottomSprite.posX = px << 8;
                            bottomSprite.posY = py << 8;
                        }
                        break;
                        default:
                        break;
                }
                break;
                case 91:
                switch (id) {
                    case 2:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics, (getMenuText(codes[activeSlot] & 65535)), px, py, 6);
                        break;
                        case 3:
                        // Only records the element position in pointerX and pointerY; nothing is
                        // drawn.
                        pointerX = px;
                        pointerY = py;
                        break;
                        default:
                        break;
                }
                break;
                case 92:
                switch (id) {
                    case 2:
                        fontSprite.colorIndex = 3;
                        fontSprite.drawText(graphics, (getMenuText(codes[currentSlot] & 65535)), px, py, 6);
                        break;
                        case 3:
                        pointerX = px;
                        pointerY = py;
                        break;
                        default:
                        break;
                }
                break;
                case 93:
                switch (id) {
                    case 6:
                        bannerSprite.colorIndex = 0;
                        bannerSprite.drawText(graphics, getText(1, 68),
                                px, py, 3);
                        break;
                        case 7:
                        if (boxLayer != null) {
                            boxLayer.posX = px << 8;
                            boxLayer.posY = py << 8;
                        }
                        break;
                        case 8:
                        if (barrelLayer != null) {
                            barrelLayer.posX = px << 8;
                            barrelLayer.posY = py << 8;
                        }
                        break;
                }
                break;
                case 94:
                switch (id) {
                    case 8:
                        fontSprite.colorIndex = 0;
                        fontSprite.drawText(graphics, getText(2, 219), px, py, 6);
                        break;
                        case 9:
                        if (leftSprite != null) {
                            leftSprite.posX = px << 8;
                            leftSprite.posY = py << 8;
                        }
                        break;
                        case 10:
                        // Ids 10 and 12 record positions rather than drawing: dragX and dragY
                        // here, and only the x of id 12 in dragStartX.
                        dragX = px;
                        dragY = py;
                        break;
                        case 11:
                        if (rightSprite != null) {
                            rightSprite.posX = px << 8;
                            rightSprite.posY = py << 8;
                        }
                        break;
                        case 12:
                        dragStartX = px;
                        break;
                        case 13:
                        // currentSlot is one-based for isLevelLocked and bonusTable. A locked slot
                        // shows its reason, with bonusTable value 3 giving text 113 and a value of
                        // zero or less giving 224. It then sets the three markers to null so they
                        // are not placed. An unlocked slot with the panel hidden moves the markers
                        // here instead.
                        if (panelVisible || isLevelLocked(currentSlot - 1)) {
                            if (isLevelLocked(currentSlot - 1)) {
                                fontSprite.colorIndex = 5;
                                if (bonusTable[currentSlot - 1] > 0) {
                                    fontSprite.drawText(graphics,
                                            getText(2, 110 + bonusTable[currentSlot - 1]),
                                            px, py, 200, 3);
                                } else {
                                    fontSprite.drawText(graphics, getText(2, 224), px, py, 200, 3);
                                }
                                ballSprite = null;
                                buttonFour = null;
                                bottomSprite = null;
                            }
                            break;
                        }
                        if (ballSprite != null) {
                            ballSprite.posX = px << 8;
                            ballSprite.posY = py << 8;
                        }
                        if (buttonFour != null) {
                            buttonFour.posX =
                                px << 8;
                            buttonFour.posY =
                                py << 8;
                        }
                        if (bottomSprite != null) {
                            bottomSprite.posX =
                                px << 8;
                            bottomSprite.posY =
                                py << 8;
                        }
                        break;
                        case 14:
                        // When the panel is shown for an unlocked slot, hint text 139 +
                        // (currentSlot - 1) replaces the markers, which are set to null.
                        if (panelVisible && !isLevelLocked(currentSlot - 1)) {
                            fontSprite.colorIndex = 5;
                            fontSprite.drawText(graphics, getText(2, 139 + (currentSlot - 1)), px, py, 200, 3);
                            ballSprite = null;
                            buttonFour = null;
                            bottomSprite = null;
                        }
                        break;
                        case 15:
                        bannerSprite.colorIndex = 2;
                        // Codes 80 to 83 map to the labels X3 to X6, shown only for an unlocked
                        // slot while the panel is hidden. Any other case ends without drawing.
                        if (codes[currentSlot] == 80 && !panelVisible && !isLevelLocked(currentSlot - 1)) {
                            bannerSprite.drawText(graphics, "X3", px, py, 6);
                            break;
                        }
                        if (codes[currentSlot] == 81 && !panelVisible && !isLevelLocked(currentSlot - 1)) {
                            bannerSprite.drawText(graphics, "X4", px, py, 6);
                            break;
                        }
                        if (codes[currentSlot] == 82 && !panelVisible && !isLevelLocked(currentSlot - 1)) {
                            bannerSprite.drawText(graphics, "X5", px, py, 6);
                            break;
                        }
                        if (codes[currentSlot] == 83 && !panelVisible && !isLevelLocked(currentSlot - 1)) {
                            bannerSprite.drawText(graphics, "X6", px, py, 6);
                            break;
                        }
                        default:
                        break;
                }
                break;
                case 96:
                switch (id) {
                    case 40:
                        fontSprite.colorIndex = 5;
                        fontSprite.drawText(graphics,
                                (costs[activeSlot - 1] + "X"),
                                px, py, 10);
                        break;
                        default:
                        break;
                }
                break;
                case 99:
                switch (id) {
                    case 3:
                        fontSprite.colorIndex = 3;
                        // An unlocked slot shows text 222. Otherwise the choice depends on
                        // computeScore(): at or above the cost it shows 220, and below it shows
                        // 221. For example, a cost of 500 with a score of 600 shows 220.
                        if (unlockFlags[currentSlot - 1] == 1) {
                            fontSprite.drawText(graphics, getText(2, 222), px, py, 3);
                            break;
                        }
                        if (computeScore() >= costs[currentSlot - 1]) {
                            fontSprite.drawText(graphics, getText(2, 220), px, py, 3);
                            break;
                        }
                        fontSprite.drawText(graphics, getText(2, 221), px, py, 3);
                        break;
                        default:
                        break;
                }
                break;
                case 103:
                switch (id) {
                    case 8:
                        bannerSprite.colorIndex = 0;
                        if (screenState == 50) {
                            // Screen 50 uses text 226 and any other screen uses 235. Each time,
                            // the string is first passed to fontSprite.prepareText, then drawn
                            // with bannerSprite at frameIndex 9 with width 220.
                            fontSprite.prepareText(getText(2, 226));
                            bannerSprite.frameIndex = 9;
                            bannerSprite.drawText(graphics, getText(2, 226), px, py, 220, 3);
                            break;
                        }
                        fontSprite.prepareText(getText(2, 235));
                        bannerSprite.frameIndex = 9;
                        bannerSprite.drawText(graphics, getText(2, 235), px, py, 220, 3);
                        break;
                        default:
                        break;
                }
                break;
                case 104:
                switch (id) {
                    case 2:
                        // Both actors are created at the same element position with different
                        // sprite sheets and animations, replacing any leftSprite and rightSprite
                        // left by earlier screens.
                        leftSprite = new Actor(px, py, sprites[51]);
                        leftSprite.setAnimation(202);
                        rightSprite = new Actor(px, py, sprites[53]);
                        rightSprite.setAnimation(196);
                        break;
                        default:
                        break;
                }
                break;
        }
    }
}
