/*
 * Drives a 240x320 MIDP canvas through screen states held in static fields. beginTimedScreen and
 * the update*Screen methods switch screenState and previousScreen. They use frameTick and
 * clearFlag to compose a backdrop once into backBuffer and then blit backgroundImage on every
 * frame. drawFrame paints the in-game overlay on screenGraphics: sliding black curtains and side
 * bars, random rain streaks, an aim line and, for one player type, the HUD with energy bar,
 * equipment counter and message panel. updateProgressBar picks the gauge animation from the energy
 * ratio, and pulseProgressBar switches to a pulse animation and restarts the blink timers that
 * drawFrame counts down. All state is static, so screenGraphics, backBuffer, sprites, fontSprite
 * and player must be set before these methods run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {

    public static String version = "x.x.x";
    public static boolean soundEnabled;
    /**
     * Current screen id read by the update methods; previousScreen is where a timed, text or
     * scroll screen returns on exit.
     */
    public static int screenState;
    public static int previousScreen;
    public static int gameMode;

    public static String[] labels;

    /**
     * Frames since the current screen started; screen exits reset it to 0, so the next screen's
     * first call sees 1 and rebuilds its backdrop.
     */
    public static int frameTick = 0;
    public static int fadeTimer = 0;
    public static int blinkState = 0;
    public static int introFlags;
    public static Animation fontSprite;
    public static Animation bannerSprite;
    public static Animation bannerSprite2;
    public static Animation backLayer;
    public static Animation[] sprites;
    public static Animation iconSprite;
    public static int[] menuTextIds = {
            -344, 0, -695
    };
    public static int[] fadeLevels = {
            -12, -12, -12, 0, 0, 0, 0
    };
    /**
     * updateScrollScreen scrolls the map from baseSpeed + frameTick up to gameTime; bannerY is
     * passed to drawMapTiles as its last argument.
     */
    public static int baseSpeed = 1298;
    public static int gameTime = 1690;
    public static int bannerY = -53;
    public static Actor leftSprite;
    public static Actor rightSprite;
    public static Actor ballSprite;
    public static Actor buttonFour;
    public static Actor bottomSprite;
    public static Actor bossSprite;
    public static Actor bossActor;
    public static Actor player;
    /**
     * Bit flags: bit 1 redraws the loading view on every timed-screen frame and bit 2 redraws it
     * once; any nonzero value makes text screens blit the background again. Exits store -1, so
     * every bit is set.
     */
    public static int clearFlag;
    public static Graphics screenGraphics;
    public static int dragX;
    public static int dragY;
    public static int dragStartX;
    public static int difficulty;
    public static int currentLevel;
    public static int bossY;
    public static int bestScore;
    public static int enemiesTotal;
    public static int bonusCount3;
    public static int comboCount;
    public static int healthPct;
    public static int hudLeft;
    public static int bonusBase;
    public static int fadeAlpha;
    public static int fadeTarget;
    public static int ammoCount;
    public static int bannerTime;
    public static int bonusCount;
    public static int optionB;
    public static byte[] unlockFlags;
    public static int maxEnergy;
    public static byte byteFlagA;
    public static byte byteFlagB;
    public static byte byteFlagC;
    private static String debugString;
    private static long messageDuration;
    private static long lastTimeMillis;
    /**
     * Bit 0 gates the repaint of the HUD message panel; drawFrame clears all bits after each HUD
     * frame.
     */
    public static int hudDirtyFlags;
    /**
     * curtainState is 0 off, 1 closing, 2 held and 3 opening; curtainSteps counts 0..4, with 8
     * pixels per step.
     */
    public static int curtainSteps;
    public static int curtainState;
    /**
     * sideBarState 1 widens and 2 narrows the side bars by 40 pixels per step; 0 hides them.
     */
    public static int sideBarState;
    public static int sideBarSteps;
    public static int rainEffect;
    public static int slantRainRight;
    public static int slantRainLeft;
    public static int topRainEffect;
    /**
     * Signed length of the aim line drawn from (lineStartX, lineStartY); 0 hides it.
     */
    public static int lineLength;
    public static int lineStartX;
    public static int lineStartY;
    public static int hudMessageId;
    public static int hudCountdown;
    /**
     * -1 forces a fresh optionSprite, 0 and 1 are the two steps of an equipment-change transition,
     * and 2 is settled.
     */
    public static int overlayState;
    /**
     * Last seen player.attributes[5]; negative until drawFrame first reads it.
     */
    public static int lastEquipType;
    public static Actor optionSprite;
    public static Actor progressSprite;
    /**
     * Frames since the last pulse; pulseProgressBar needs at least 6.
     */
    public static int progressTicks;
    /**
     * blinkTicks, barLeftTicks and barRightTicks count up to 12 frames; below 12 the bar blinks
     * and the changed segment is shown.
     */
    public static int blinkTicks;
    public static int barLeftTicks;
    public static int barRightTicks;
    public static int layerOffset;
    /**
     * barLeftWidth is an 8.8 fixed-point width. barRightWidth holds the raw ammo value once
     * barRightTicks reaches 12, and the 8.8 width of the change when barRightTicks is 0.
     */
    public static int barLeftWidth;
    public static int barRightWidth;
    public static int bonusStage;
    public static int panelOffsetX;
    public static int panelOffsetY;
    public static int panelSelection;
    /**
     * backBuffer receives the static backdrop once per screen; backgroundImage is what each frame
     * blits to screenGraphics.
     */
    public static Image backgroundImage;
    public static Graphics backBuffer;
    /**
     * Key bits read by the screen updates; masks such as 0x14020 test for any of several keys.
     */
    public static int heldKeys2;

    /**
     * Clears the three stage actors, then builds those needed for stage code i from sprites[51],
     * sprites[55] or sprites[4] with fixed animation ids.
     */
    private static void initStageSprites(int i) {
        ballSprite = null;
        buttonFour = null;
        bottomSprite = null;
        // Palettes are reset first so that a recolour left by an earlier stage does not carry into
        // this one.
        sprites[51].paletteIndex = 0;
        sprites[4].paletteIndex = 0;
        switch (i) {
            case 69:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.setAnimation(175);
                return;
            case 70:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.setAnimation(180);
                buttonFour = new Actor(0, 0, sprites[55]);
                buttonFour.setAnimation(137);
                bottomSprite = new Actor(0, 0, sprites[55]);
                bottomSprite.setAnimation(138);
                return;
            case 71:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.setAnimation(197);
                buttonFour = new Actor(0, 0, sprites[55]);
                buttonFour.setAnimation(139);
                bottomSprite = new Actor(0, 0, sprites[55]);
                bottomSprite.setAnimation(140);
                return;
            case 72:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.sprite.variant = 0;
                ballSprite.setAnimation(175);
                return;
            case 73:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.sprite.variant = 1;
                ballSprite.sprite.paletteIndex = 1;
                ballSprite.setAnimation(175);
                return;
            case 74:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.setAnimation(183);
                return;
            case 75:
                ballSprite = new Actor(0, 0, sprites[4]);
                ballSprite.setAnimation(71);
                return;
            case 76:
                ballSprite = new Actor(0, 0, sprites[4]);
                ballSprite.setAnimation(57);
                return;
            case 77:
                ballSprite = new Actor(0, 0, sprites[4]);
                ballSprite.setAnimation(57);
                // The palette is set on the shared sprites[4], so every actor drawn from it
                // changes colour until the next call resets it.
                sprites[4].paletteIndex = 1;
                return;
            case 78:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.setAnimation(199);
                buttonFour = new Actor(0, 0, sprites[4]);
                buttonFour.setAnimation(67);
                return;
            case 79:
                ballSprite = new Actor(0, 0, sprites[51]);
                ballSprite.setAnimation(199);
                buttonFour = new Actor(0, 0, sprites[4]);
                buttonFour.setAnimation(68);
                return;
            // Codes 80 to 83 share one setup; any code outside 69..83 leaves all three actors
            // null.
            case 80:
            case 81:
            case 82:
            case 83:
                ballSprite = new Actor(0, 0, sprites[4]);
                ballSprite.setAnimation(69);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a dialog row at y: two fixed frames, then a lazily created actor that renders the
     * text. The actor is built once at x 162, and later calls only move it vertically.
     */
    private static void drawDialog(int y, String text) {
        if (bossActor == null) {
            bossActor = new Actor(162, y, sprites[5]);
            bossActor.setAnimation(2);
        }

        // Actor positions are 8.8 fixed point, so y = 100 is stored as 25600.
        bossActor.posY = y << 8;

        iconSprite.paintFrame(screenGraphics, 112, 120, y, 0, 0, 0);
        sprites[35].paintFrame(screenGraphics, 4, 165, y, 0, 0, 0);

        // Drawn last so that the actor and its text sit above the two frames.
        bossActor.drawWithText(screenGraphics, text);
    }

    /**
     * Draws two counters that a per-frame transfer moves from b into a, while byteFlagB advances
     * toward byteFlagC.
     */
    private static void drawCounters() {

        // Both values are taken before this frame's increment, so the display lags optionB by one
        // frame.
        int a = countUnlocked() + optionB / 20 - bonusCount;
        int b = sumItemCounts() - optionB;
        // Each frame b drops by one, and on every 20th frame a rises by one, byteFlagB advances
        // and sound 6 plays. For example, after 40 frames b is 40 lower and a is 2 higher. The
        // transfer stops once byteFlagB reaches byteFlagC or byteFlagA turns positive.
        if (byteFlagB < byteFlagC && byteFlagA <= 0) {
            optionB++;
            if (optionB % 20 == 0) {
                byteFlagB = (byte) (byteFlagB + 1);
                playSound(6);
            }
        }
        fontSprite.paletteIndex = 0;
        fontSprite.drawString(screenGraphics, new StringBuffer().append("X").append(a).toString(), dragX, dragY, 6);
        fontSprite.paletteIndex = 0;
        fontSprite.drawString(screenGraphics, new StringBuffer().append("X").append(b).toString(), dragStartX, dragY, 6);
    }

    // Special durations: -2 and -3 select their own screens, other negatives wait without a timeout
    private static void beginTimedScreen(String text, long duration, int returnScreen) {
        // A lastTimeMillis of -1 makes the first update record the start time and clear the
        // screen.
        debugString = text;
        messageDuration = duration;
        lastTimeMillis = -1L;
        previousScreen = returnScreen;
        frameTick = 0;
        if (duration == -2L) {
            screenState = 49;
            clearFlag = -1;
        } else if (duration == -3L) {
            screenState = 50;
            clearFlag = -1;
        } else if (duration < 0L) {
            screenState = 21;
            clearFlag = -1;
        } else {
            screenState = 20;
            clearFlag = 1;
        }
    }

    /**
     * Runs the timed screen: optional loading view, then an exit to previousScreen on time or on a
     * held key.
     */
    private static void updateTimedScreen() {
        // Bit 2 draws the loading view once and clears itself; bit 1 stays set, so the view is
        // redrawn on every frame.
        if ((clearFlag & 2) != 0) {
            clearFlag &= ~2;
            drawLoading(true, frameTick);
        }
        // The black fill happens only on the first frame, before the start time is recorded below.
        if (lastTimeMillis < 0L) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
        }
        if ((clearFlag & 1) != 0) {
            drawLoading(true, frameTick);
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (lastTimeMillis < 0L) {
            lastTimeMillis = currentTimeMillis;
        }
        // A pressed key ends the screen after one second, otherwise it ends after its duration
        if ((heldKeys2 != 0 && currentTimeMillis - lastTimeMillis >= 1000L) || currentTimeMillis - lastTimeMillis >= messageDuration) {
            // clearFlag -1 makes the return screen redraw everything. A duration under 1000 ms
            // ends before a held key can matter.
            screenState = previousScreen;
            clearFlag = -1;
            return;
        }
    }

    /**
     * Shows debugString over the backdrop until a key is pressed.
     */
    private static void updateTextScreen() {
        frameTick++;
        // The backdrop, wrapped message and choices are composed into backBuffer once, then
        // blitted.
        if (frameTick == 1) {
            backBuffer.setClip(0, 0, 240, 320);
            drawBackdrop(97, 93);
            bannerSprite.paletteIndex = 3;
            bannerSprite.drawWrappedString(backBuffer, debugString, 120, 160, 220, 3);

            drawChoices(backBuffer, 97, 93);
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        }
        if (clearFlag != 0) {
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            clearFlag = 0;
        }
        // Any key in mask 0x14020 returns; resetting frameTick lets this screen rebuild on its
        // next use.
        if ((heldKeys2 & 0x14020) != 0) {
            screenState = previousScreen;
            clearFlag = -1;
            frameTick = 0;
            return;
        }

    }

    /**
     * Scrolls the map band from baseSpeed toward gameTime while sliding the two side sprites back
     * into place, then holds.
     */
    private static void updateScrollScreen() {
        frameTick++;
        if (frameTick == 1) {
            backBuffer.setClip(0, 0, 240, 320);
            drawBackdrop(97, 93);
            // The subtraction binds before the shift, so the sprites jump right by (gameTime -
            // baseSpeed) pixels in 8.8 form: with 1690 and 1298 that is 392 pixels, stored as
            // 100352.
            leftSprite.posX += (gameTime - baseSpeed << 8);
            rightSprite.posX += (gameTime - baseSpeed << 8);
            drawChoices(backBuffer, 97, 93);
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);

            playSound(0);

        } else if (frameTick + baseSpeed == gameTime) {
            backBuffer.setClip(0, 0, 240, 320);
            drawBackdrop(97, 93);
            backBuffer.setClip(0, 110, 240, 120);
            drawMapTiles(backBuffer, 0, 0, gameTime, bannerY);
            backBuffer.setClip(0, 0, 240, 320);
            drawChoices(backBuffer, 97, 93);
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        } else if ((frameTick + baseSpeed) < gameTime) {
            frameTick++;
            leftSprite.posX -= 512;
            rightSprite.posX -= 512;
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            screenGraphics.setClip(0, 110, 240, 120);
            drawMapTiles(screenGraphics, 0, 0, frameTick + baseSpeed, bannerY);
            screenGraphics.setClip(0, 0, 240, 320);
        } else if ((frameTick + baseSpeed) > gameTime) {
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        } else if (clearFlag != 0) {
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            clearFlag = 0;
        }
        // The exit does not return here, so the sprites are still drawn and ticked this frame.
        if ((heldKeys2 & 0x14020) != 0) {
            screenState = previousScreen;
            clearFlag = -1;
            frameTick = 0;
        }
        if (leftSprite != null) {
            leftSprite.drawAt(screenGraphics, true);
            leftSprite.tick();
        }
        if (rightSprite != null) {
            rightSprite.drawAt(screenGraphics, true);
            rightSprite.tick();
        }
    }

    /**
     * Shows the map menu; a key leaves it through a pushed screen and may start the exit action.
     */
    private static void updateMenuScreen() {
        frameTick++;
        if (frameTick == 1) {
            backBuffer.setClip(0, 0, 240, 320);
            drawBackdrop(97, 93);
            backBuffer.setClip(0, 110, 240, 120);
            drawMapTiles(backBuffer, 0, 0, gameTime, bannerY);
            backBuffer.setClip(0, 0, 240, 320);
            drawChoices(backBuffer, 97, 93);
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        if (clearFlag != 0) {
            clearFlag = 0;
        }
        // On a key the sprites are dropped, so the draws below are skipped, and screen 6 is
        // pushed.
        if ((heldKeys2 & 0x14020) != 0) {
            screenState = previousScreen;
            clearFlag = -1;
            frameTick = 0;
            leftSprite = null;
            rightSprite = null;
            screenState = 6;
            pushScreen();
            if (GameApp.exitActionEnabled) {
                screenState = 47;
                // The text must hold an integer or Integer.parseInt throws NumberFormatException;
                // a negative id only stops audio and leaves screenState at 47.
                String text = getText(2, 227);
                int actionId = Integer.parseInt(text);
                stopAllAudio();

                if (actionId >= 0) {
                    releaseResources(true);
                    GameApp.runExitAction(" ", actionId);
                }
            }
        }

        if (leftSprite != null) {
            leftSprite.drawAt(screenGraphics, true);
            leftSprite.tick();
        }
        if (rightSprite != null) {
            rightSprite.drawAt(screenGraphics, true);
            rightSprite.tick();
        }
    }

    // Non-negative ids come from text table 3, negative ids from table 2
    public static void showHudMessage(int messageId) {
        // Setting every dirty bit includes bit 0, so drawFrame repaints the message panel on its
        // next HUD frame.
        hudMessageId = messageId;
        hudDirtyFlags |= 0xffffffff;
    }

    /**
     * Marks the low 16 dirty bits; with the id at -1 the panel is no longer drawn and the
     * curtain's top bar regains its 56 rows.
     */
    public static void hideHudMessage() {
        hudMessageId = -1;
        hudDirtyFlags |= 0xffff;
    }

    /**
     * Paints the overlays on top of the game frame each tick and advances their step counters.
     */
    private static void drawFrame() {
        screenGraphics.setClip(0, 0, 240, 320);

        // Black bars that slide in and out
        if (curtainState != 0) {
            // Closing adds a step per frame up to 4 (32 pixels), then holds in state 2.
            if (curtainState == 1) {
                curtainSteps++;
                if (curtainSteps >= 4) {
                    curtainState = 2;
                }
            }
            // Opening removes a step per frame and marks the high dirty bits; at 0 the curtain
            // turns off and the panel offsets and selection reset.
            if (curtainState == 3) {
                curtainSteps--;
                if (curtainSteps <= 0) {
                    curtainState = 0;
                    panelOffsetY = 0;
                    panelOffsetX = 0;
                    panelSelection = 0;
                }
                hudDirtyFlags |= 0xffff0000;
            }
            // The bottom bar is 8 pixels per step. The top bar starts below the 56-row message
            // panel when one is shown, so at 4 steps (32 - 56 < 0) it is not drawn at all.
            if (curtainSteps > 0) {
                int height = 0;
                height = curtainSteps * 8;
                int top = 0;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(-2, 320 - height, 242, height);
                if (hudMessageId != -1) {
                    height -= 56;
                    top = 56;
                }
                if (height > 0) {
                    screenGraphics.fillRect(-2, top, 242, height);
                }
            }
        }
        if (sideBarState != 0) {
            // Each step adds 40 pixels per side, and the right bar is 2 wider to reach the edge: 2
            // steps paint x -2..77 and 158..239.
            int barWidth = 40 * sideBarSteps;

            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(-2, 0, barWidth, 320);
            screenGraphics.fillRect((-2 + (242 - barWidth)) - 2, 0, barWidth + 2, 320);
            // The step changes after drawing, so the new width shows on the next frame.
            if (sideBarState == 1) {
                sideBarSteps++;
            } else if (sideBarState == 2) {
                if (sideBarSteps > 0) {
                    sideBarSteps--;
                }
                if (sideBarSteps <= 0) {
                    sideBarState = 0;
                    sideBarSteps = 0;
                }
            }
        }
        // Each rain mode draws 10 random streaks per frame, each followed by a second line one
        // pixel lower in another colour.
        if (rainEffect > 0) {
            for (int n = 0; n < 10; n++) {
                screenGraphics.setColor(-1);
                int randX = nextRandom();
                int x = randX % 242;

                int randY = nextRandom();
                int y = randY % 320;

                int randLength = nextRandom();
                int length = randLength % 40;

                screenGraphics.fillRect(x, y, length, 1);
                screenGraphics.setColor(-1907998);
                screenGraphics.fillRect(x + 1, y + 1, length, 1);
            }
        }
        // The same streaks, kept to the top 15 rows.
        if (topRainEffect > 0) {
            for (int n = 0; n < 10; n++) {
                screenGraphics.setColor(-1);
                int randX = nextRandom();
                int x = randX % 242;
                int randY = nextRandom();
                int y = randY % 15;
                int randLength = nextRandom();
                int length = randLength % 40;
                screenGraphics.fillRect(x, y, length, 1);
                screenGraphics.setColor(-1907998);
                screenGraphics.fillRect(x + 1, y + 1, length, 1);
            }
        }
        // Short diagonal streaks up to 9 pixels each way, falling to the right; slantRainLeft
        // mirrors them to the left.
        if (slantRainRight > 0) {
            for (int n = 0; n < 10; n++) {
                screenGraphics.setColor(-1);
                int randX = nextRandom();
                int x = randX % 242;
                int randY = nextRandom();
                int y = randY % 320;
                int randLength = nextRandom();
                int length = randLength % 10;
                int endX = x + length;
                int endY = y + length;
                screenGraphics.drawLine(x, y, endX, endY);
                screenGraphics.setColor(-1907998);
                screenGraphics.drawLine(x, y + 1, endX, endY + 1);
            }
        }
        if (slantRainLeft > 0) {
            for (int n = 0; n < 10; n++) {
                screenGraphics.setColor(-1);
                int randX = nextRandom();
                int x = randX % 242;
                int randY = nextRandom();
                int y = randY % 320;
                int randLength = nextRandom();
                int length = randLength % 10;
                int endX = x - length;
                int endY = y + length;
                screenGraphics.drawLine(x, y, endX, endY);
                screenGraphics.setColor(-1907998);
                screenGraphics.drawLine(x, y + 1, endX, endY + 1);
            }
        }
        // The length is doubled and the line always rises: lineLength 5 ends at (x+10, y-10), and
        // lineLength -5 ends at (x-10, y-10).
        if (lineLength != 0) {
            screenGraphics.setColor(-65536);
            int startX = lineStartX;
            int startY = lineStartY;
            int endX = startX + (lineLength << 1);
            int endY = 0;
            if (lineLength > 0) {
                endY = startY - (lineLength << 1);
            } else {
                endY = startY + (lineLength << 1);
            }
            screenGraphics.drawLine(startX, startY, endX, endY);
        }
        // The HUD below is drawn only while player.typeId equals 18954.
        if (player.typeId == 18954) {
            hudCountdown--;

            fontSprite.paletteIndex = 1;

            // Created lazily once; 12 + layerOffset is the base that updateProgressBar offsets
            // from.
            if (progressSprite == null) {
                int[] empty = new int[0];
                progressSprite = new Actor(95, 4, 2, 315, empty);
                progressSprite.state = 1;
                int progressAnim = 12 + layerOffset;

                progressSprite.setAnimation(progressAnim);
            }
            int counterValue = 0;
            if (soundEnabled) {
                if (optionSprite == null) {
                    int[] empty = new int[0];
                    optionSprite = new Actor(95, 4, 176, 315, empty);
                    optionSprite.state = 1;
                    optionSprite.setAnimation(70);
                }

                // The frame tracks introFlags over 1280..6400. For example, introFlags 3840 with
                // 10 frames gives 2560*10/5120 = 5; values outside the range clamp to the first or
                // last frame.
                int frameCount = optionSprite.sprite.getFrameCount(70);

                int scaled = 0;
                int frame = 0;
                scaled = ((introFlags - 1280) * frameCount) / 5120;
                frame = scaled;
                if (frame < 0) {
                    frame = 0;
                } else if (frame >= frameCount) {
                    frame = frameCount - 1;
                }
                optionSprite.animFrame2 = frame;

                // The same range is mapped to 20..120, so 3840 gives 70, and healthPct is capped
                // at that value.
                counterValue = 20 + (((introFlags - 1280) * 100) / 5120);
                if (healthPct > counterValue) {
                    healthPct = counterValue;
                }

            } else {
                // When attributes[5] changes, the overlay restarts its two-step transition with
                // the old type's animation ids, then follows the new type.
                if (lastEquipType < 0) {
                    lastEquipType = player.attributes[5];
                    updateOverlayState(lastEquipType);
                } else if (lastEquipType != player.attributes[5]) {
                    overlayState = 0;
                    updateOverlayState(lastEquipType);
                    lastEquipType = player.attributes[5];
                }
                // Each equipment type reads its counter from a different attribute slot; type 1
                // has none and leaves counterValue at 0.
                if (player.attributes[5] == 1) {
                    updateOverlayState(player.attributes[5]);
                } else if (player.attributes[5] == 2) {
                    updateOverlayState(player.attributes[5]);
                    counterValue = player.attributes[43];
                } else if (player.attributes[5] == 4) {
                    updateOverlayState(player.attributes[5]);
                    counterValue = player.attributes[13];
                } else if (player.attributes[5] == 32) {
                    updateOverlayState(player.attributes[5]);
                    counterValue = player.attributes[14];
                } else if (player.attributes[5] == 8) {
                    updateOverlayState(player.attributes[5]);
                    counterValue = player.attributes[35];
                } else if (player.attributes[5] == 16) {
                    updateOverlayState(player.attributes[5]);
                    counterValue = player.attributes[35];
                }
            }

            if (difficulty != 3) {
                drawRemainingTime();
            }
            progressSprite.drawAt(screenGraphics, true);
            optionSprite.drawAt(screenGraphics, true);
            if (soundEnabled) {
                fontSprite.drawString(screenGraphics, new StringBuffer().append("").append(counterValue).toString(), 181, 292, 20);

            } else if (optionSprite.state == 4) {
                if (player.attributes[5] != 1 && unlockFlags[14] != 1) {
                    if (counterValue < 0) {
                        counterValue = 0;
                    }
                    fontSprite.drawString(screenGraphics, new StringBuffer().append("").append(counterValue).toString(), 216, 308, 36);

                } else {
                    fontSprite.drawString(screenGraphics, "\u00fb", 216, 308, 36);
                }
            }
            if (soundEnabled && difficulty != 3) {
                drawElapsedTime();

            } else {
                if (currentLevel == 10) {
                    drawCountdownPanel();
                }
                if (difficulty == 3) {
                    drawElapsedTime2();
                }
            }
            sprites[4].paintFrame(screenGraphics, 34, 10, 320, 1, 0, 0);

            int barWidth = 0;
            int unit = 0;

            // The clip is saved because the bar is drawn through narrowed clips and must be
            // restored before the rest of the HUD.
            int clipX = screenGraphics.getClipX();
            int clipY = screenGraphics.getClipY();
            int clipWidth = screenGraphics.getClipWidth();
            int clipHeight = screenGraphics.getClipHeight();

            int percent = 0;

            // Bar width in 8.8 fixed point, 80 pixels when full
            unit = 20480 / maxEnergy;
            // Example: maxEnergy 100 and ammo 50 give unit 204, barWidth 10200 (39 pixels) and
            // percent 50.
            barWidth = unit * player.ammo;
            percent = (player.ammo * 100) / maxEnergy;

            if (barRightTicks >= 12) {
                barRightWidth = player.ammo;

            } else if (barRightTicks == 0) {
                barRightWidth = (20480 / maxEnergy) * (player.ammo - barRightWidth);
            }
            // Nonzero ammo whose width rounds to zero still shows 5 pixels (1280).
            if (barWidth == 0 && player.ammo != 0) {
                barWidth = 1280;
            }
            // barLeftWidth keeps the old width for 12 ticks after a pulse, so the lost segment can
            // be drawn.
            if (barLeftTicks >= 12) {
                barLeftWidth = barWidth;
            }
            // The fill frame is clipped to the current width, starting at x 56.
            screenGraphics.setClip(0, 0, 56 + (barWidth >> 8), 320);

            // With a side bar active the bar is always drawn; otherwise it shows only on even
            // blinkTicks, which makes it blink.
            if ((curtainState == 0 && sideBarState == 0 && blinkTicks % 2 == 0)
                    || (curtainState != 0 && blinkTicks % 2 == 0) || sideBarState != 0) {
                sprites[4].paintFrame(screenGraphics, 33, 56, 315, 0, 0, 0);
                if (barLeftTicks < 12) {
                    // Frame 243 fills the span between the new and old widths while barLeftTicks
                    // is under 12.
                    screenGraphics.setClip(56 + (barWidth >> 8), 0, (barLeftWidth - barWidth) >> 8, 320);
                    sprites[4].paintFrame(screenGraphics, 243, 56, 315, 0, 0, 0);
                }
                // Frame 244 flashes every other tick over the last barRightWidth of the bar.
                if (barRightTicks < 12 && barRightTicks % 2 == 0) {
                    screenGraphics.setClip(56 + ((barWidth - barRightWidth) >> 8), 0, barRightWidth >> 8, 320);
                    sprites[4].paintFrame(screenGraphics, 244, 56, 315, 0, 0, 0);
                }
            }
            if (blinkTicks < 12) {
                barLeftTicks++;
                blinkTicks++;
            }
            if (barRightTicks < 12) {
                barRightTicks++;

            }
            // Keep blinking while at 30 percent or less
            if (percent <= 30 && blinkTicks >= 2) {
                blinkTicks = 0;
            }

            screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // The gauge animation follows the new ammo once the bar is drawn.
            updateProgressBar();
            progressTicks++;
            if (bonusStage == 1) {
                drawStatusPanel();
            }

            // The panel repaints only when bit 0 is dirty, and the flags clear just below.
            if (hudMessageId != -1 && (hudDirtyFlags & 0x1) != 0) {
                screenGraphics.setColor(2826511);
                screenGraphics.fillRect(0, 0, 240, 56);
                screenGraphics.setColor(6112796);
                screenGraphics.drawLine(0, 54, 240, 54);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 55, 240, 55);
                fontSprite.paletteIndex = 3;

                if (hudMessageId >= 0) {
                    fontSprite.drawWrappedString(screenGraphics, getText(3, hudMessageId), 48, 28, 188, 6);

                } else {
                    fontSprite.drawWrappedString(screenGraphics, getText(2, -hudMessageId), 48, 28, 188, 6);
                }
            }

            hudDirtyFlags = 0;
        }

    }

    /**
     * Moves optionSprite through two animations for equipment type i. From -1 it builds a new
     * actor that shows the second animation at once. From 0 and from 1 it waits for the actor's
     * state to be 4 before starting the first and then the second animation. State 2 leaves the
     * actor alone.
     */
    private static void updateOverlayState(int i) {
        if (overlayState == -1) {
            int[] empty = new int[0];
            optionSprite = new Actor(95, 4, 176, 315, empty);
            optionSprite.state = 1;
            optionSprite.setAnimation(mapResourceCode(i) + 1);
            overlayState = 2;
        } else if (overlayState == 0 && optionSprite.state == 4) {
            optionSprite.state = 1;
            optionSprite.setAnimation(mapResourceCode(i));
            overlayState = 1;
        } else if (overlayState == 1 && optionSprite.state == 4) {
            optionSprite.state = 1;
            optionSprite.setAnimation(mapResourceCode(i) + 1);
            overlayState = 2;
        }
    }

    /**
     * Maps an equipment bit to a base animation id whose next id is the overlay's second step.
     * Type 32 uses 62 instead of 60 when unlockFlags[10] is 1, and any other type gives 0.
     */
    private static int mapResourceCode(int i) {
        if (i == 1) {
            return 6;
        } else if (i == 2) {
            return 8;
        } else if (i == 4) {
            return 10;
        } else if (i == 32) {
            if (unlockFlags[10] != 1) {
                return 60;
            } else {
                return 62;
            }
        } else if (i == 8) {
            return 2;
        } else if (i == 16) {
            return 4;
        }
        return 0;
    }

    /**
     * Picks the gauge animation from the energy ratio, except while a pulse (state 5) plays.
     */
    private static void updateProgressBar() {
        if (progressSprite.state != 5) {
            int i = 0;
            // The divisor is maxEnergy/4 in 8.8, so the quotient shifted right 8 is
            // ammo*4/maxEnergy; minus 4 and clamped to -4..0, it selects animations 12..16 plus
            // layerOffset. Example: maxEnergy 100 and ammo 50 give 12800/25 = 512, shifted 2,
            // minus 4 is -2, so animation 14.
            i = (player.ammo << 8) / ((maxEnergy << 8) / 1024);
            i >>= 8;
            i -= 4;
            if (i > 0) {
                i = 0;
            }
            if (i < -4) {
                i = -4;
            }

            progressSprite.setAnimation(12 - i + layerOffset);
        }
    }

    /**
     * Starts a pulse only when none is running and at least 6 HUD frames have passed. It uses the
     * same ratio index on base 19 (19..23 plus layerOffset), plays sound 30 on every third
     * frameTick, and resets the blink and left-bar timers so drawFrame flashes the bar and the
     * lost segment.
     */
    public static void pulseProgressBar() {
        if (progressSprite.state != 5 && progressTicks >= 6) {
            if (frameTick % 3 == 0) {
                playSound(30);
            }
            int i = 0;
            progressSprite.state = 5;

            i = (player.ammo << 8) / ((maxEnergy << 8) / 1024);
            i >>= 8;
            i -= 4;
            if (i > 0) {
                i = 0;
            }
            if (i < -4) {
                i = -4;
            }

            progressSprite.setAnimation(19 - i + layerOffset);
            progressTicks = 0;

            blinkTicks = 0;
            barLeftTicks = 0;
        }
    }
}
