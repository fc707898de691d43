/*
 * Runs the per-frame logic of a 240x320 canvas game as static screen handlers that share state
 * through static fields, mainly screenState, frameTick, subTimer, clearFlag and the held-key
 * bitmasks. Each handler counts its frames in frameTick and does one-time setup when the count
 * reaches 1. It reads heldKeys2 to change screenState, then sets frameTick back to 0 so the next
 * handler runs its own setup. Play runs through updateGame and checkEndOfLevel. wrapText splits a
 * text resource into pages that drawTextScroll, drawTextPanel and drawLevelInfo then show one at a
 * time, and the result and help screens draw fixed content into backBuffer and blit
 * backgroundImage onto screenGraphics every frame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {

    public static int lastLine;
    public static int introFlags;
    public static boolean paused;
    /**
     * Id of the current screen; updateGame only draws the play view while it is 16, and the
     * handlers here move it to 12, 17 or 19.
     */
    public static int screenState;
    public static int dropCount;
    public static int previousScreen;
    /**
     * Frames spent on the current screen or text page; handlers treat 1 as their setup frame, so
     * code that changes screens sets it back to 0.
     */
    public static int frameTick = 0;
    /**
     * While above zero a transition is running: drawTextScroll stops counting frames and
     * drawIntroScreen skips handleInput; drawTextScroll counts it up to 7 before finishing.
     */
    public static int subTimer = 0;
    /**
     * drawTextScroll sets it to 32768 so the skip path keeps going on later frames without the key
     * held, and sets it to -1 when the text ends.
     */
    public static int fadeTimer = 0;
    public static int blinkState = 0;
    public static int dropTimer;
    public static int hoverIndex;
    public static boolean initialized = false;
    public static Animation fontSprite2;
    public static Animation fontSprite;
    public static Animation bannerSprite;
    public static Animation backLayer;
    public static Animation bgSprite2;
    public static Animation[] sprites;
    public static Animation bgSprite3;
    public static Animation iconSprite;
    public static Animation buttonSprite;
    public static int scrollY = 0;
    public static int[] menuTextIds = new int[] { -344, 0, -695 };
    public static int baseSpeed = 1298;
    public static int bannerY = -53;
    public static Actor actorCache;
    public static Actor actorPool;
    public static Actor enemyActor;
    public static Actor firstResultFx;
    public static Actor secondResultFx;
    public static Actor thirdResultFx;
    public static Actor fourthResultFx;
    public static Actor fifthResultFx;
    public static Actor leftSprite;
    public static Actor rightSprite;
    public static Actor ballSprite;
    public static Actor bossActor;
    public static Actor extraTextK;
    public static Actor camera;
    public static Actor player;
    public static boolean cheatEnabled;
    public static int gameMode2;
    public static boolean[] itemEnabled;
    public static int pendingAction;
    /**
     * A nonzero value asks a screen to redraw its fixed parts on its next frame, as drawTextScroll
     * does with its choices; screens set it to -1 to ask for this and to 0 once done.
     */
    public static int clearFlag;
    public static InputStream resourceStream;
    public static boolean tutorialDone;
    public static int introStep;
    public static Graphics screenGraphics;
    public static int pendingCount;
    public static int currentSlot;
    public static int[] codes;
    public static int bonusPoints;
    public static int cameraZoom;
    public static int maxCombo;
    public static int bonusCoins;
    public static int clipHeight;
    public static int stageCounter;
    public static int spawnTimer;
    public static int menuIndex;
    public static int difficulty;
    public static int currentLevel;
    public static int enemyY;
    public static int levelIndex;
    public static int bossY;
    public static boolean bossAlive;
    public static int bestScore;
    public static int enemiesTotal;
    public static int comboCount;
    public static int pauseTimer;
    /**
     * Value of elapsedTicks when bonusStage became 1, or 0 before that; the difficulty 3 bonus
     * limit counts time from it.
     */
    public static int hudLeft;
    public static int bonusBase;
    public static int ammoCount;
    public static int ammoSlot;
    public static int[] animTimes;
    public static int[] animEnds;
    public static int[] animSpeeds;
    public static int[] animLoops;
    public static int[] animHits;
    public static int shakeTimer;
    public static byte[] unlockFlags;
    public static final int[] costs;
    public static int maxEnergy;
    /**
     * Retry limit: once ammoSlot reaches it, the retry key on the level-end menu leaves with
     * resetState(255) instead of restarting.
     */
    public static int elapsedTime;
    public static int[] columnIndexes;
    public static boolean firstRun;
    /**
     * Index of the page in labelStrings being shown; it is -1 before the first page loads.
     */
    public static int textIndex;
    /**
     * Index of the last page, or -1 when no paged dialog is active.
     */
    public static int fadeLimit;
    /**
     * Number of characters of currentText revealed so far.
     */
    public static int charPosition;
    /**
     * Reveal time of the current page in frames; a confirm before it shows the page at once, and
     * the page ends once frameTick passes dataOffsetB + 60000.
     */
    public static int dataOffsetB;
    public static String currentText;
    /**
     * Pages produced by wrapText, shown in order.
     */
    public static String[] labelStrings;
    public static byte byteFlagA;
    public static int activeSpriteIndex;
    public static int lastScore;
    public static int scoreTarget;
    public static int stepCounter;
    public static int soundState;
    public static boolean hasPlayed;
    /**
     * Play ticks; divided by 12 they give the seconds that are compared with per-level limits and
     * shown as minutes:seconds.
     */
    public static int elapsedTicks;
    public static int bonusTime;
    public static int bonusLimit;
    public static int bonusStage;
    public static Actor[] actorList;
    public static int actorCount;
    public static Actor[] activeActors;
    public static int chunkIndexB;
    public static int chunkCursor2;
    public static final int[] hpBarWidth;
    public static final int[] hpBarFrames;
    public static final int[] imageCacheRowsC;
    public static boolean gameOverFlag;
    public static boolean allowPaused;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static int cursorFrame;
    public static int cursorTime;
    public static int heldKeys;
    public static int heldKeys2;

    /**
     * One in-game frame, in this order: pending sound, clocks, cheat and pause keys, actors, then
     * drawing only if the screen is still 16, time limits, the level-end check and the level-end
     * overlay.
     */
    private static void updateGame() {
        if (pendingAction != -1) {
            switch (pendingAction) {
                case 1:
                    // Sound 1 is requested each frame: the action stays pending only while nothing
                    // is playing and tutorialDone is set, and it is cleared after this call
                    // otherwise.
                    playSound(1);
                    if (getCurrentSound() == -1 && tutorialDone) {
                        break;
                    }
                    pendingAction = -1;
                    break;
                default:
                    break;
            }
        }

        // The clock stops once the game is over, when the player has no ammo, before anything has
        // been played, or while the first active actor is in state 7.
        if (!gameOverFlag && player.ammo > 0 && hasPlayed && (activeActors[0] == null || activeActors[0].state != 7)) {
            elapsedTicks++;
        }

        // Records the tick at which the bonus stage starts, once, so the difficulty 3 bonus limit
        // below can measure from it.
        if (hudLeft == 0 && bonusStage == 1) {
            hudLeft = elapsedTicks;
        }

        if (player.attributes[57] > 0) {
            player.attributes[57]--;
        }

        if (cheatEnabled && gameMode2 == 0 && (heldKeys2 & 131072) != 0) {
            restartGame();
            return;
        }

        // Pause: the current screen is pushed and remembered in previousScreen, and the sound
        // being played is saved in pendingAction so it can be resumed. The method returns before
        // the actors update.
        if (gameMode2 == 0 && (heldKeys2 & 65536) != 0) {
            pushScreen();
            previousScreen = screenState;
            screenState = 17;

            if (isPlayingCurrent()) {
                pendingAction = getCurrentSoundPrivate();
            }

            stopAllAudio();
            loadRow(3, 1);
            stopAllAudio();

            clearFlag = -1;
            return;
        }

        updateActors();
        checkBonusUnlock();

        // updateActors or checkBonusUnlock may switch screens; drawing the play view after that
        // would paint over the new screen.
        if (screenState != 16) {
            return;
        }

        updateCamera();
        drawWorld();
        if (gameOverFlag && !allowPaused) {
            paintHud();
        } else {
            drawFrame();
        }

        updateSprites2();

        // The first play frame blanks the whole screen once and resets activeSpriteIndex.
        if (firstRun) {
            firstRun = false;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            activeSpriteIndex = -1;
        }

        // Limits count in units of 12 ticks. Before the bonus phase, a hpBarFrames limit of 30 is
        // passed at tick 372, since 372 / 12 = 31, and the player is put in state 2. In the bonus
        // phase the imageCacheRowsC limit counts from hudLeft, and passing it deals maxEnergy + 1
        // damage. The hpBarWidth limit applies on any difficulty.
        if (difficulty == 3 && hpBarFrames[currentLevel] != 0 && hudLeft <= 0 && hpBarFrames[currentLevel] < elapsedTicks / 12 && (activeActors[0] == null || activeActors[0].state != 7)) {
            player.state = 2;
        } else if (difficulty == 3 && hudLeft > 0 && imageCacheRowsC[currentLevel] < (elapsedTicks - hudLeft) / 12) {
            player.takeDamage(maxEnergy + 1, 0, 6);
        } else if (hpBarWidth[currentLevel] != 0 && hpBarWidth[currentLevel] <= elapsedTicks / 12) {
            if (player.ammo >= 0) {
                setPointer(16, 16);
            }

            // On the general time limit, every actor with hit flag 1 that is not already in state
            // 2 or 3 is sent to action 59, then the player takes damage above maxEnergy.
            for (int j = 0; j < actorCount; j++) {
                Actor spriteK8;
                if ((spriteK8 = actorList[j]).hasHitFlag(1) && spriteK8.state != 2 && spriteK8.state != 3) {
                    spriteK8.setActionState(59, 2, true);
                }
            }

            if (player.ammo >= 0) {
                player.spawnParticles();
                player.takeDamage(maxEnergy + 1, 0, 6);
            }
        }

        checkEndOfLevel();

        // Level-end overlay: while gameMode2 is 1, the bottom strip from y 258 shows the end
        // choices, and the second choice id depends on whether retries remain.
        if (gameMode2 == 1) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 258, 240, 62);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 259, 240, 259);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 258, 240, 258);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 260, 240, 260);
            iconSprite.paintFrame(screenGraphics, 51, 120, 126, 0, 0, 0);
            if (subTimer > 0) {
                updateEffects();
                executeCommand(fadeTimer);
            }

            drawChoices(screenGraphics, 33, ammoSlot >= elapsedTime ? 32 : 96);
            // The key in 32768 blinks the choice, adds an effect and runs command 33.
            if ((heldKeys2 & 32768) != 0) {
                blinkState = 2;
                addEffect(120, 257, 5);
                executeCommand(33);
                return;
            }

            if ((heldKeys2 & 65536) != 0) {
                // The other key retries. When ammoSlot has reached elapsedTime, or on difficulty
                // 3, it leaves with resetState(255) and clears the count. Otherwise it counts the
                // retry, clears the run counters and sprites, re-enters the stage and restores
                // elapsedTicks from chunkCursor2.
                if (ammoSlot >= elapsedTime || difficulty == 3) {
                    resetState(255);
                    ammoSlot = 0;
                    return;
                }

                ammoSlot++;
                enemiesTotal = 0;
                comboCount = 0;
                clearSpriteArrays();
                enterStage();
                resetState(4);
                snapCamera();

                activeSpriteIndex = -1;
                elapsedTicks = chunkCursor2;
            }
            return;
        }
    }

    /**
     * Moves play into the level-end overlay when the player has arrived in state 2, or when the
     * player's action is 51 or 152. Because it needs gameMode2 to be 0 and sets it to 1, it
     * returns true and plays sound 2 only once per level.
     */
    public static boolean checkEndOfLevel() {
        if (gameMode2 == 0 && player.state == 2 && player.hasArrived() || gameMode2 == 0 && (player.action == 51 || player.action == 152)) {
            gameMode2 = 1;
            playSound(2);
            return true;
        }
        return false;
    }

    /**
     * Menu drawn over the live world: every frame it clears the screen, paints the world and
     * actors, and covers the top 56 and bottom 44 rows with lined bars. It then draws the icon,
     * the menu, and the choice ids from the last two entries of codes.
     */
    private static void drawIntroScreen() {
        frameTick++;

        // On the first frame after returning from play, it updates unlocks and asks for a full
        // redraw.
        if (frameTick == 1 && previousScreen == 16) {
            updateUnlocks();
            int j = currentSlot;
            currentSlot = -1;
            currentSlot = j;
            clearFlag = 0;
        }

        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        renderWorld(screenGraphics);
        paintActors(screenGraphics);

        screenGraphics.setColor(0);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 56);
        screenGraphics.fillRect(0, 276, 240, 44);
        screenGraphics.setColor(10039808);
        screenGraphics.drawLine(0, 55, 240, 55);
        screenGraphics.drawLine(0, 277, 240, 277);
        screenGraphics.setColor(10039808);
        screenGraphics.drawLine(0, 54, 240, 54);
        screenGraphics.drawLine(0, 278, 240, 278);
        screenGraphics.setColor(10039808);
        screenGraphics.drawLine(0, 56, 240, 56);
        screenGraphics.drawLine(0, 276, 240, 276);
        iconSprite.paintFrame(screenGraphics, 42, 120, 126, 0, 0, 0);
        drawMenu(screenGraphics, 98);
        drawChoices(screenGraphics, codes[codes.length - 2], codes[codes.length - 1]);
        introStep++;
        bannerSprite.bannerSprite2 = 2;

        // During a transition, input is locked and the choices are redrawn each frame; handleInput
        // only runs when no transition is active.
        if (subTimer > 0) {
            lockInput(1);
            updateEffects();
            drawChoices(screenGraphics, codes[codes.length - 2], codes[codes.length - 1]);
            executeCommand(fadeTimer);
        }

        if (subTimer <= 0) {
            handleInput();
        }

        if (extraTextK != null) {
            extraTextK.drawAt(screenGraphics, true);
            extraTextK.tick();
        }

        // If the input started play, cursor and sprite selection are reset and a redraw is
        // requested so the play screen starts clean.
        if (screenState == 16) {
            cursorTime = -1;
            cursorFrame = -1;
            activeSpriteIndex = -1;
            clearFlag = -1;
        }
    }

    /**
     * Typewriter display of the pages in labelStrings. Each page loads on its frame 1, reveals
     * characters over the following frames, and ends once frameTick passes dataOffsetB + 60000,
     * which in practice takes a key press.
     */
    private static void drawTextScroll() {
        if (subTimer == 0) {
            frameTick++;
        }

        screenGraphics.setClip(0, 0, 240, 320);

        if (frameTick == 1 || clearFlag != 0) {
            // For the page "Go now" the word loop below runs twice, so dataOffsetB ends at 6.
            if (frameTick == 1) {
                textIndex++;
                currentText = labelStrings[textIndex];
                charPosition = (dataOffsetB = 0);
                int pos = charPosition;

                // Each word adds three frames to the time needed to reveal the whole text
                while (pos < currentText.length()) {
                    while (pos < currentText.length() && (currentText.charAt(pos) == ' ' || currentText.charAt(pos) == '.' || currentText.charAt(pos) == ',')) {
                        pos++;
                    }

                    while (pos < currentText.length() && currentText.charAt(pos) != ' ' && currentText.charAt(pos) != '.' && currentText.charAt(pos) != ',') {
                        pos++;
                    }

                    dataOffsetB += 3;
                }
            }

            drawChoices(screenGraphics, 94, 97);
        }

        clearFlag = 0;
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        drawTextPanel();

        // Confirm keys: the first press shows the whole page at once, and a later press pushes
        // frameTick past the end threshold.
        if ((heldKeys2 & 16416) != 0) {
            if (frameTick < dataOffsetB) {
                frameTick = dataOffsetB;
                charPosition = currentText.length();
                return;
            }

            frameTick = dataOffsetB + 60000 + 1;
        } else if (fadeTimer == 32768 || (heldKeys2 & 32768) != 0) {
            if (subTimer == 0) {
                blinkState = 2;
                addEffect(120, 257, 5);
            }

            if (subTimer < 7) {
                subTimer++;
                fadeTimer = 32768;
            } else {
                subTimer = 0;
                frameTick = dataOffsetB + 60000 + 1;
                textIndex = fadeLimit;
            }
        }

        // Once a page has ended, setting frameTick to 0 makes the next frame load the following
        // page. On the last page the screen waits for a key in 49184 or a finished skip before
        // calling resetState(4).
        if (subTimer == 0 && frameTick > dataOffsetB + 60000) {
            if (textIndex < fadeLimit) {
                frameTick = 0;
            } else if (fadeTimer == 32768 || (heldKeys2 & 49184) != 0) {
                fadeTimer = -1;
                currentText = null;
                resetState(4);
            }
        } else if (subTimer == 0) {
            // Reveal step: a run of spaces, dots and commas is passed in one frame, otherwise up
            // to 4 word characters. "Hello world" reveals "Hell", then "o", then the space, then
            // "worl", then "d".
            int j = charPosition;

            while (j < currentText.length() && (currentText.charAt(j) == ' ' || currentText.charAt(j) == '.' || currentText.charAt(j) == ',')) {
                j++;
            }

            if (j == charPosition) {
                while (j < currentText.length() && j < charPosition + 4 && currentText.charAt(j) != ' ' && currentText.charAt(j) != '.' && currentText.charAt(j) != ',') {
                    j++;
                }
            }

            charPosition = j;
        }

        if (subTimer > 0) {
            updateEffects();
            drawChoices(screenGraphics, 94, 97);
        }
    }

    /**
     * Screen 29 draws only the characters below charPosition by setting Animation.visibleTo, then
     * restores both bounds to -1 so later text draws in full; other screens draw the whole page.
     */
    private static void drawTextPanel() {
        screenGraphics.setClip(0, 0, 240, 320);
        fontSprite.bannerSprite2 = 5;

        if (screenState == 29) {
            Animation.visibleFrom = 0;
            Animation.visibleTo = charPosition;
            fontSprite.drawWrapped(screenGraphics, currentText, 27, 82, 185, 20);
            Animation.visibleFrom = -1;
            Animation.visibleTo = -1;
            // The caret blinks on even frames at Animation.caretX and caretY, three pixels lower.
            if ((frameTick & 1) == 0) {
                fontSprite.drawString(screenGraphics, "_", Animation.caretX, Animation.caretY + 3, 20);
            }

            fontSprite.bannerSprite2 = 1;
            // Bottom prompt, anchored with Graphics.BOTTOM|HCENTER: text 345 while more pages
            // follow, and on the last page text 346 once frameTick reaches half the page length.
            if (textIndex < fadeLimit) {
                fontSprite.drawString(screenGraphics, getText(2, 345), 120, 280, 33);
                return;
            }

            if (frameTick >= currentText.length() >> 1) {
                fontSprite.drawString(screenGraphics, getText(2, 346), 120, 280, 33);
                return;
            }
        } else {
            fontSprite.drawWrapped(screenGraphics, currentText, 27, 82, 185, 20);
        }
    }

    /**
     * Splits a text resource into pages. Width is measured at each space, dash and the last
     * character. When the running width passes maxWidth a line is counted, and when the line count
     * reaches maxLines a page break is stored at the last break character.
     */
    private static void wrapText(int menuId, int itemId, int maxWidth, int maxHeight) {
        String text = getText(menuId, itemId);
        int lineCount = 0;
        int segmentCount = 1;
        // Page start positions; slot 0 stays 0 as the start of the first page, and the array has
        // 20 slots in all.
        int[] breaks = new int[20];
        int length = text.length();
        int lastSpace = 0;
        int lineWidth = 0;
        // Lines per page are maxHeight divided by line spacing plus the low byte of
        // fontMetrics[0]; a height of 70 with a 14-pixel line gives 5.
        int maxLines = maxHeight / (fontSprite.lineSpacing + (fontSprite.fontMetrics[0] & 0xff));

        for (int pos = 0; pos < length; pos++) {
            if (text.charAt(pos) == ' ' || text.charAt(pos) == '-' || pos == length - 1) {
                Animation.alignX = lastSpace;
                if (pos == length - 1) {
                    Animation.alignY = pos + 1;
                } else {
                    Animation.alignY = pos;
                }

                fontSprite.measure(text.substring(breaks[segmentCount]));
                if ((lineWidth += Animation.measuredWidth) > maxWidth) {
                    lineCount++;
                    lineWidth = Animation.measuredWidth;
                    if (lineCount >= maxLines) {
                        breaks[segmentCount] = lastSpace;
                        segmentCount++;
                        lineCount = 0;
                    }
                }

                lastSpace = pos;
            }

            // A newline counts one line on top of any overflow, and the next line starts at width
            // 0.
            if (text.charAt(pos) == '\n') {
                Animation.alignX = lastSpace;
                Animation.alignY = pos + 1;
                fontSprite.measure(text.substring(breaks[segmentCount]));
                int widthWithChar = lineWidth + Animation.measuredWidth;

                if (widthWithChar > maxWidth) {
                    lineCount++;

                    if (lineCount >= maxLines) {
                        breaks[segmentCount] = lastSpace;
                        segmentCount++;
                        lineCount = 0;
                    }
                }

                lineCount++;
                if (lineCount >= maxLines) {
                    breaks[segmentCount] = lastSpace;
                    segmentCount++;
                    lineCount = 0;
                }

                lastSpace = pos;
                lineWidth = 0;
            }

            // '#' forces a new page
            if (text.charAt(pos) == '#') {
                breaks[segmentCount] = pos;
                segmentCount++;
                lastSpace = pos;
                lineWidth = 0;
                lineCount = 0;
            }
        }

        // The text length closes the last page. For "Hi#There", breaks becomes 0, 2, 8 and the
        // loop below yields "Hi" and "There", trimming '#' and spaces at each edge.
        breaks[segmentCount++] = length;
        labelStrings = new String[segmentCount - 1];

        for (int pos = 1; pos < segmentCount; pos++) {
            int start = breaks[pos - 1];
            int end = breaks[pos];

            while (text.charAt(start) == '#' || text.charAt(start) == ' ') {
                start++;
            }

            while (text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' ') {
                end--;
            }

            labelStrings[pos - 1] = text.substring(start, end);
        }

        // The align bounds go back to -1, and textIndex -1 makes the first increment in
        // drawTextScroll show page 0.
        Animation.alignX = -1;
        Animation.alignY = -1;
        fadeLimit = labelStrings.length - 1;
        textIndex = -1;
        frameTick = 0;
    }

    /**
     * Draws a label left-aligned at x 18 and its value right-aligned at x 222 on the same row;
     * anchors 20 and 24 are TOP|LEFT and TOP|RIGHT.
     */
    private static void drawLabeledText(Graphics graphics, int y, String label, String value) {
        drawTwoLabels(graphics, 18, 222, y, label, value);
    }

    private static void drawTwoLabels(Graphics graphics, int x1, int x2, int y, String label1, String label2) {
        fontSprite.drawString(graphics, label1, x1, y, 20);
        fontSprite.drawString(graphics, label2, x2, y, 24);
    }

    /**
     * Draws the prompt once on frame 1, centred on its anchor. A key in 16416 switches to screen
     * 19, draws the title and header, and stops audio.
     */
    private static void drawPressStart() {
        frameTick++;
        if (frameTick == 1) {
            fontSprite.bannerSprite2 = 1;
            fontSprite.drawString(screenGraphics, getText(1, 87), 120, 310, 3);
        }

        if ((heldKeys2 & 16416) != 0) {
            screenState = 19;
            frameTick = 0;
            drawTitleScreen();
            drawHeader(0);
            stopAllAudio();
        }
    }

    /**
     * Shows statistics for the current level's record, whose entries are indexed from 0.
     */
    private static void handleMenuSelect() {
        unlockAchievement();
        drawLevelInfo(currentLevel - 1);
    }

    /**
     * Statistics screen for one record entry. Frame 1 draws all text into backBuffer; later frames
     * blit backgroundImage, handle keys and play the result effects. On screen 40 the backdrop and
     * exit keys are skipped, and screen 41 can only be closed.
     */
    private static void drawLevelInfo(int entry) {
        frameTick++;

        if (frameTick == 1) {
            fadeLimit = -1;
            // handleMissingSave may take over on frame 1, and then nothing else is drawn.
            if (screenState != 40 && handleMissingSave()) {
                return;
            }

            if (screenState != 40) {
                drawBackdrop(screenState == 41 ? 90 : 68, screenState == 41 ? 97 : 93);
            }

            fontSprite.bannerSprite2 = 5;

            int percent = animTimes[entry];
            int ammoValue = animEnds[entry];
            int slotValue = animSpeeds[entry];
            int timeValue = animHits[entry] / 12;
            int difficultyIndex = animLoops[entry];

            // On screen 19 the figures come from the run just played, not from the stored record.
            // If the score has reached the first unlock and that unlock is still locked, a dialog
            // is wrapped into pages and the footer is redrawn.
            if (screenState == 19) {

                if (computeScore() >= costs[0] && unlockFlags[0] == 0) {
                    wrapText(2, 243 + byteFlagA, 160, 70);
                    textIndex = 0;
                    frameTick = 1;
                    backBuffer.setColor(0);
                    backBuffer.fillRect(0, 290, 240, 30);
                    drawChoicesAlt(backBuffer, 97, 93);
                }

                if (bestScore != 0) {
                    // For example, a bestScore of 45 against 40 enemies plus a bonusBase of 10
                    // gives 90 percent.
                    percent = 100 * bestScore / (enemiesTotal + bonusBase);
                } else {
                    percent = 0;
                }

                ammoValue = ammoCount;
                slotValue = ammoSlot;
                timeValue = (bonusTime / 12);
                difficultyIndex = difficulty;
            }

            // timeValue is in seconds: 125 shows as 2:05, with a leading zero added to
            // single-digit seconds.
            int seconds = timeValue % 60;
            int minutes = timeValue / 60;
            String secondsText;

            if (seconds < 10) {
                secondsText = (new StringBuffer()).append("0").append(seconds).toString();
            } else {
                secondsText = (new StringBuffer()).append(seconds).append("").toString();
            }

            // Entries 3 and 7 use a shorter, time-based layout. On screen 19 it adds bonusLimit
            // and a total of time plus bonus, so 125 plus 40 shows as 2:45.
            if (entry != 3 && entry != 7) {
                try {
                    drawLabeledText(backBuffer, 58, getText(2, 172), (new StringBuffer()).append(percent).append("%").toString());
                } catch (Exception exception) {
                }

                drawLabeledText(backBuffer, 70, getText(2, 174), (new StringBuffer()).append(ammoValue).append("").toString());
                drawLabeledText(backBuffer, 82, getText(2, 169), (new StringBuffer()).append(slotValue).append("").toString());
                drawLabeledText(backBuffer, 94, getText(2, 176), (new StringBuffer()).append(minutes).append(":").append(secondsText).toString());
                drawLabeledText(backBuffer, 106, getText(2, 214), getText(2, 38 + difficultyIndex));
            } else if (screenState == 19) {
                drawLabeledText(backBuffer, 82, getText(2, 216), (new StringBuffer()).append(minutes).append(":").append(secondsText).toString());
                drawLabeledText(backBuffer, 94, getText(2, 214), getText(2, 38 + difficultyIndex));
                fontSprite.bannerSprite2 = 4;
                drawLabeledText(backBuffer, 106, getText(2, 215), (new StringBuffer()).append("").append(bonusLimit).toString());
                fontSprite.bannerSprite2 = 5;
                int bonusSeconds = (timeValue + bonusLimit) % 60;
                int bonusMinutes = (timeValue + bonusLimit) / 60;
                String bonusSecondsText;

                if (bonusSeconds < 10) {
                    bonusSecondsText = (new StringBuffer()).append("0").append(bonusSeconds).toString();
                } else {
                    bonusSecondsText = (new StringBuffer()).append(bonusSeconds).append("").toString();
                }

                drawLabeledText(backBuffer, 118, getText(2, 176), (new StringBuffer()).append(bonusMinutes).append(":").append(bonusSecondsText).toString());
            } else {
                drawLabeledText(backBuffer, 82, getText(2, 176), (new StringBuffer()).append(minutes).append(":").append(secondsText).toString());
                drawLabeledText(backBuffer, 94, getText(2, 214), getText(2, 38 + difficultyIndex));
            }

            if (screenState != 40) {
                clearFlag = -1;
            }
        }

        // On frame 2, after the text is drawn, the player and camera references here and in Actor
        // are cleared and a collection is requested, so code running later must not expect them.
        if (screenState != 40 && frameTick == 2) {
            player = null;
            Actor.player = null;
            Actor.camera = null;
            camera = null;
            System.gc();
        }

        if (screenState != 40) {
            clearFlag = 0;
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        }

        if (screenState != 40 && screenState != 41) {
            // Advance keys step through dialog pages, never past fadeLimit, and redraw the footer
            // on the last page; when there are no pages, they leave the screen.
            if ((heldKeys2 & 82976) != 0) {
                if (fadeLimit > -1) {
                    textIndex++;

                    if (textIndex > fadeLimit) {
                        textIndex = fadeLimit;
                    }

                    if (textIndex == fadeLimit) {
                        backBuffer.setColor(0);
                        backBuffer.fillRect(0, 290, 240, 30);
                        drawChoices(backBuffer, 68, 97);
                    }
                } else {
                    if (screenState == 19) {
                        // Entry 13 empties the screen stack and starts a timed screen; any other
                        // entry moves levelIndex to the next level.
                        if (entry == 13) {
                            while (pendingCount >= 0) {
                                popScreen();
                            }

                            beginTimedScreen(getText(2, 235), -2L, 48);
                        } else {
                            levelIndex = entry + 1;
                            bossY = enemyY;
                            popScreen();
                            // With bossAlive set, levelIndex skips forward to the first level
                            // whose itemEnabled entry is true, so such a level must exist at or
                            // after it. The level select then starts from that level's column.
                            if (bossAlive) {
                                backBuffer.setColor(0);
                                backBuffer.fillRect(0, 0, 240, 320);
                                if (currentLevel >= 14) {
                                    currentLevel = 0;
                                }

                                while (!itemEnabled[levelIndex]) {
                                    levelIndex++;
                                }

                                bossY = columnIndexes[levelIndex];
                                subTimer = 0;
                                pushScreen();
                                chunkIndexB = -1;
                                drawFooter(backBuffer);
                                startLevelSelect();
                                return;
                            }

                            screenState = 12;
                            frameTick = 0;
                        }
                    } else {
                        popScreen();
                        clearFlag = -1;
                    }

                    firstResultFx = (secondResultFx = (thirdResultFx = (fourthResultFx = (fifthResultFx = null))));
                }
            }

            // The key in 32768 opens the result screen only when no dialog is showing or its last
            // page has been reached.
            if ((heldKeys2 & 32768) != 0 && (fadeLimit <= -1 || textIndex >= fadeLimit)) {
                enterResultScreen();
            }

            // The footer blinks with a 6-frame period: frames 3, 9 and 15 draw the highlighted
            // choices with blinkState and subTimer raised briefly, and frames 6, 12 and 18 draw
            // them plain.
            if (frameTick % 6 == 3) {
                blinkState = 2;
                subTimer = 1;
                if (fadeLimit > -1 && textIndex == fadeLimit) {
                    drawChoicesAlt(backBuffer, 68, 97);
                } else if (fadeLimit <= -1) {
                    drawChoicesAlt(backBuffer, 68, 93);
                }

                blinkState = 0;
                subTimer = 0;
            } else if (frameTick % 6 == 0) {
                blinkState = 0;
                subTimer = 0;
                if (fadeLimit > -1 && textIndex == fadeLimit) {
                    drawChoicesAlt(backBuffer, 68, 97);
                } else if (fadeLimit <= -1) {
                    drawChoicesAlt(backBuffer, 68, 93);
                }
            }
        } else if (screenState == 41 && (heldKeys2 & 49184) != 0) {
            firstResultFx = (secondResultFx = (thirdResultFx = (fourthResultFx = (fifthResultFx = null))));
            popScreen();
            clearFlag = -1;
        } else if ((heldKeys2 & 1) != 0) {
            if (entry == levelIndex && screenState == 41) {
                firstResultFx = (secondResultFx = (thirdResultFx = (fourthResultFx = (fifthResultFx = null))));
                popScreen();
                clearFlag = -1;
            }
        }

        // Up to five result effects are drawn and advanced every frame until their fields are set
        // to null on exit.
        if (firstResultFx != null) {
            firstResultFx.drawAt(screenGraphics, true);
            firstResultFx.tick();
        }

        if (secondResultFx != null) {
            secondResultFx.drawAt(screenGraphics, true);
            secondResultFx.tick();
        }

        if (thirdResultFx != null) {
            thirdResultFx.drawAt(screenGraphics, true);
            thirdResultFx.tick();
        }

        if (fourthResultFx != null) {
            fourthResultFx.drawAt(screenGraphics, true);
            fourthResultFx.tick();
        }

        if (fifthResultFx != null) {
            fifthResultFx.drawAt(screenGraphics, true);
            fifthResultFx.tick();
        }

        // The current dialog page is drawn last, so it stays on top of everything else.
        if (fadeLimit > -1) {
            drawDialog(168, labelStrings[textIndex]);
        }
    }

    /**
     * Help screen: backdrop on frame 1, then a blit every frame. The exit test reads heldKeys
     * rather than heldKeys2, then clears backBuffer, locks input and returns to screen 19.
     */
    private static void drawHelpScreen() {
        frameTick++;
        if (frameTick == 1) {
            drawBackdrop(97, 93);
        }

        if ((heldKeys & 82976) != 0) {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 240, 320);
            lockInput(2);
            screenState = 19;
            frameTick = 0;
        }

        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
    }

}
