/*
 * Plays scripted cutscenes on a 240 by 320 canvas, with all state held in shared static fields.
 * Each frame, runScript reads opcodes from byteTableD, starting at the cursor imageCacheShiftTime
 * and stopping at the end offset dashSpeed. The opcodes fill and change up to 16 actor slots and
 * move an eased camera target. Opcode 43 passes numbered commands to handleCommand, which shows
 * text, plays sounds, hurts the player, starts scripts and creates portrait actors.
 * drawCutsceneBars and paintActors draw the letterbox bars, text, portraits and actors from that
 * same state, and clearFlag bits 1 and 2 ask for the top and bottom bars to be repainted.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {
    public static boolean statusFlag;
    public static int screenState;
    public static int frameTick = 0;
    public static int introStep;
    public static int introFlags;
    public static Sprite fontSprite;
    public static Sprite bannerSprite;
    public static Sprite[] sprites;
    public static int stateCounter = 0;
    public static int[] offsetTable = {-344, 0, -695};
    public static Actor camera;
    public static Actor player;
    public static boolean musicOn;
    public static int clearFlag;
    public static Graphics screenGraphics;
    public static int difficulty;
    public static int comboCount2;
    public static byte[] unlockFlags;
    public static int activeSpriteIndex;
    public static int stageIndex;
    public static int checkpointIndex;
    public static int menuCursor;
    public static int menuTop;
    public static int itemCount;
    public static int score;
    public static int bonusScore;
    public static int waveCount;
    public static int bossTimer;
    public static Actor[] sprites2;
    public static int spriteCount;
    public static int animCycle;
    public static int blinkPhase;
    /**
     * Raw script bytes. Opcodes are one byte each, and their operands follow as little-endian
     * bytes.
     */
    public static byte[] byteTableD;
    public static boolean gameOverFlag;
    public static boolean allowPaused;
    public static int cutsceneStep;
    public static int imageCacheMaxTimer;
    public static int dashSpeed;
    /**
     * Read cursor into byteTableD. runScript stops when it reaches dashSpeed, and opcode 41 can
     * set it back to repeat itself.
     */
    public static int imageCacheShiftTime;
    public static int imageCacheShiftAmount;
    /**
     * Frames left to wait, set by opcode 42. While it is above zero, runScript counts it down
     * instead of running opcodes.
     */
    public static int fallTime;
    /**
     * When set, the script halts before its next opcode. Command 210 sets it, and the skip and
     * advance keys clear it.
     */
    public static boolean airborne;
    public static final int[] gravityTable;
    public static final int[] imageCacheTableB;
    public static int imageCacheTableCount;
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * ammoA and ammoB hold the camera goal, ammoC counts the easing steps left, and ammoD holds
     * the step count that commands 220 and 221 use.
     */
    public static int ammoA;
    public static int ammoB;
    public static int ammoC;
    public static int ammoD;
    /**
     * Sixteen actor slots, addressed by the slot bytes in the script. A null slot is skipped when
     * actors are updated and drawn.
     */
    public static Actor[] actors;
    public static Actor ammoSlotA;
    public static Actor ammoSlotB;
    public static Actor ammoSlotC;
    public static Actor ammoSlotD;
    /**
     * Per-index animation offsets, set by opcode 46 and added by opcode 27 and command 214.
     */
    public static int[] actorOffsets;
    public static int delayTimer;
    public static int imageCacheLoadMax;
    public static boolean cameraLocked;
    public static int viewX;
    public static int viewY;
    public static int heldKeys2;

    // Steps the cutscene script held in byteTableD until it waits or ends.
    private static void runScript() {
        // At the first bar step, when not paused, this clears the top bit of player.flags and sets
        // bit 0x800000, whether or not the script moves on this frame.
        int i;
        if (cutsceneStep == 0 && !allowPaused) {
            player.flags &= 0x7FFFFFFF;
            player.flags |= 0x800000;
        }
        // A value of -1 here ends the cutscene at once. The title band is drawn and the game
        // restarts, but only while cutsceneStep is 3 or less, and the script never runs.
        if (imageCacheMaxTimer == -1) {
            if (cutsceneStep <= 3) {
                drawTitleScreen();
                restartGame();
            }
            return;
        }
        // Once cutsceneStep is 3 or more, the script pauses and the actors are not updated.
        if (cutsceneStep >= 3) {
            return;
        }
        // Counts down the text timer that command 2 sets. On reaching zero it drops the shown text
        // (-1) and marks the top bar for repaint so the text is erased.
        if (cutsceneStep == 0 && delayTimer > 0) {
            delayTimer--;
            if (delayTimer == 0) {
                imageCacheLoadMax = -1;
                clearFlag |= 1;
            }
        }
        // The cursor is at the end and no wait is pending, so the scene closes and the view and
        // camera jump to the final target instead of easing there.
        if (imageCacheShiftTime == dashSpeed && fallTime == 0) {
            endScene();
            viewX = cameraTargetX;
            viewY = cameraTargetY;
            camera.posX = cameraTargetX;
            camera.posY = cameraTargetY;
            return;
        }
        // The skip key (bit 0x8000) clears the text, the halt and all four portrait slots, then
        // calls runScript over and over until the script ends. It clears airborne on every pass,
        // so command 210 cannot stop the skip, and it snaps the camera each time.
        if ((heldKeys2 & 0x8000) != 0 && !allowPaused) {
            imageCacheLoadMax = -1;
            airborne = false;
            ammoSlotA = null;
            ammoSlotB = null;
            ammoSlotC = null;
            ammoSlotD = null;
            lockInput(2);
            while (imageCacheShiftTime != dashSpeed || fallTime != 0) {
                runScript();
                airborne = false;
                viewX = cameraTargetX;
                viewY = cameraTargetY;
                camera.posX = cameraTargetX;
                camera.posY = cameraTargetY;
            }
            return;
        }
        // The advance keys (mask 16416) first resume a halted script. If nothing is halted, they
        // clear the text and run the script fast until it ends, shows new text (imageCacheLoadMax
        // is no longer -1) or halts again.
        if ((heldKeys2 & 16416) != 0 && !allowPaused) {
            if (airborne) {
                airborne = false;
                return;
            } else {
                imageCacheLoadMax = -1;
                lockInput(2);
                while ((imageCacheShiftTime != dashSpeed || fallTime != 0) && imageCacheLoadMax == -1 && !airborne) {
                    runScript();
                    viewX = cameraTargetX;
                    viewY = cameraTargetY;
                    camera.posX = cameraTargetX;
                    camera.posY = cameraTargetY;
                }
                return;
            }
        }
        // Each step moves the target 1/n of the way to the goal, where n is the steps left, so it
        // lands on the goal exactly. Easing from 0 toward 1000 with n=4 gives 250, 500, 750 and
        // then 1000.
        if (ammoC > 0) {
            cameraTargetX = ((ammoC - 1) * cameraTargetX + ammoA) / ammoC;
            cameraTargetY = ((ammoC - 1) * cameraTargetY + ammoB) / ammoC;
            ammoC--;
        }
        // Actors with bit 0x20000000 set are frozen. Actors with bit 0x8000000 set are reset and
        // stopped once their animation finishes, before update runs.
        for (i = 0; i < 16; i++) {
            Actor actor;
            if ((actor = actors[i]) != null && (actor.flags & 0x20000000) == 0) {
                if ((actor.flags & 0x8000000) != 0 && actor.isAnimationFinished()) {
                    actor.resetAnimation();
                    actor.moveX = 0;
                    actor.moveY = 0;
                }
                actor.update();
            }
        }
        // Runs opcodes in one frame until a halt, a wait, the end of the script or a blocking
        // opcode 41 returns early.
        do {
            if (airborne) {
                return;
            }
            if (fallTime > 0) {
                fallTime--;
                return;
            }
            if (imageCacheShiftTime >= dashSpeed) {
                return;
            }
            // savedPos lets opcode 41 set the cursor back, so the same opcode is tried again next
            // frame.
            int savedPos = imageCacheShiftTime;
            byte opcode = byteTableD[imageCacheShiftTime++];
            imageCacheShiftAmount++;
            switch (opcode) {
                case 11:
                    // Script coordinates are scaled into fixed-point world coordinates
                    int rawX = byteTableD[imageCacheShiftTime] & 0xFF | (byteTableD[imageCacheShiftTime + 1] & 0xFF) << 8;
                    // Raw 22 gives 22<<8 = 5632, then /22 = 256, then *16 = 4096. The (short) cast
                    // makes 0xFFFF equal -1 before scaling, and the goal is the negated point.
                    int xOff = ((short) rawX << 8) / 22 * 16;
                    imageCacheShiftTime += 2;
                    int rawY = byteTableD[imageCacheShiftTime] & 0xFF | (byteTableD[imageCacheShiftTime + 1] & 0xFF) << 8;
                    int yOff = ((short) rawY << 8) / 22 * 16;
                    imageCacheShiftTime += 2;
                    // The fifth operand byte is the easing step count. Zero sets the target at
                    // once, and any other value eases over that many frames through ammoC.
                    i = byteTableD[imageCacheShiftTime++] & 0xFF;
                    ammoA = -xOff;
                    ammoB = -yOff;
                    if (i == 0) {
                        cameraTargetX = ammoA;
                        cameraTargetY = ammoB;
                    }
                    ammoC = i;
                    break;
                case 21:
                    // Operands are the slot, one byte that is skipped, the sprite type, x, y (both
                    // scaled like opcode 11) and an extra byte given to the constructor.
                    int slot = byteTableD[imageCacheShiftTime++] & 0xFF;
                    imageCacheShiftTime++;
                    int spriteType = byteTableD[imageCacheShiftTime++] & 0xFF;
                    int px = byteTableD[imageCacheShiftTime] & 0xFF | (byteTableD[imageCacheShiftTime + 1] & 0xFF) << 8;
                    px = ((short) px << 8) / 22 * 16;
                    imageCacheShiftTime += 2;
                    int py = byteTableD[imageCacheShiftTime] & 0xFF | (byteTableD[imageCacheShiftTime + 1] & 0xFF) << 8;
                    py = ((short) py << 8) / 22 * 16;
                    imageCacheShiftTime += 2;
                    int extra = byteTableD[imageCacheShiftTime++] & 0xFF;
                    // Some sprite types in the script are remapped to other indices before lookup.
                    // For example, 17 becomes 20, and a type not listed is kept as it is.
                    switch (spriteType) {
                        case 17:
                            spriteType = 20;
                            break;

                        case 30:
                            spriteType = 31;
                            break;

                        case 29:
                            spriteType = 55;
                            break;

                        case 35:
                            spriteType = 36;
                            break;

                        case 40:
                            spriteType = 42;
                            break;

                        case 42:
                            spriteType = 44;
                            break;

                        case 49:
                            spriteType = 51;
                            break;

                        case 50:
                            spriteType = 52;
                            break;

                        case 51:
                            spriteType = 53;
                            break;

                        default:
                            break;
                    }
                    // If the sprite for that type is not loaded, no actor is made and the slot
                    // keeps its old contents, but all operands have already been read.
                    if (sprites[spriteType] == null) {

                    } else {
                        actors[slot] = new Actor(spriteType, 0, 0, extra);
                        actors[slot].posX = px;
                        actors[slot].posY = py;
                        if (spriteType == 51 || spriteType == 53) {
                            actors[slot].flags |= 0x4000000;
                            // player.stats[5] picks the variant: 8 gives 2, 2 gives 3, 16 gives 5,
                            // 4 gives 4 and 32 gives 6. Any other value gives 1. Command 214 uses
                            // the same mapping.
                            if (player.stats[5] == 8) {
                                actors[slot].variant = 2;
                            } else if (player.stats[5] == 2) {
                                actors[slot].variant = 3;
                            } else if (player.stats[5] == 16) {
                                actors[slot].variant = 5;
                            } else if (player.stats[5] == 4) {
                                actors[slot].variant = 4;
                            } else if (player.stats[5] == 32) {
                                actors[slot].variant = 6;
                            } else {
                                actors[slot].variant = 1;
                            }
                            if (unlockFlags[12] == 1) {
                                actors[slot].sprite.palette = 1;
                            }
                        } else if (spriteType == 52) {
                            if (difficulty == 3) {
                                actors[slot].sprite.palette = 4;
                            }
                        } else if (spriteType == 55 && difficulty == 3) {
                            actors[slot].sprite.palette = 2;
                        }
                    }
                    break;

                case 22:
                    // Empties the slot, so the actor is no longer updated or drawn.
                    i = byteTableD[imageCacheShiftTime++] & 0xFF;
                    actors[i] = null;
                    break;

                case 23:
                    i = byteTableD[imageCacheShiftTime++] & 0xFF;
                    // readInt reads the 4-byte mask at the cursor, and the cursor is then moved
                    // past those 4 bytes. Opcode 24 reads its mask the same way.
                    int k = readInt(byteTableD, imageCacheShiftTime);
                    imageCacheShiftTime += 4;
                    actors[i].flags |= k;
                    break;

                case 24:
                    i = byteTableD[imageCacheShiftTime++] & 0xFF;
                    int bk = readInt(byteTableD, imageCacheShiftTime);
                    imageCacheShiftTime += 4;
                    actors[i].flags &= ~bk;
                    break;

                case 25:
                    int slot2 = byteTableD[imageCacheShiftTime++] & 0xFF;
                    // A byte of 255 stands for -1. Only when both values are -1 is targetMode
                    // reset to 0; if just one is -1, the target is still set with mode -1.
                    int f = byteTableD[imageCacheShiftTime++] & 0xFF;
                    if (f == 255) {
                        f = -1;
                    }
                    int g = byteTableD[imageCacheShiftTime++] & 0xFF;
                    if (g == 255) {
                        g = -1;
                    }
                    if (f < 0 && g < 0) {
                        actors[slot2].targetMode = 0;
                    } else {
                        actors[slot2].targetX = f;
                        actors[slot2].targetY = g;
                        actors[slot2].targetMode = -1;
                    }
                    break;

                case 26:
                    int i2 = byteTableD[imageCacheShiftTime++] & 0xFF;
                    i = byteTableD[imageCacheShiftTime++] & 0xFF;
                    actors[i2].setAnimation(i);
                    break;

                case 27:
                    int i3 = byteTableD[imageCacheShiftTime++] & 0xFF;
                    i = byteTableD[imageCacheShiftTime++] & 0xFF;
                    // The third byte picks an actorOffsets entry, set by opcode 46, that is added
                    // to the animation index.
                    int i4 = byteTableD[imageCacheShiftTime++] & 0xFF;
                    actors[i3].setAnimation(i + actorOffsets[i4]);
                    break;

                case 29:
                    i = byteTableD[imageCacheShiftTime++] & 0xFF;
                    actors[i].resetAnimation();
                    break;

                case 30:
                    i = byteTableD[imageCacheShiftTime++] & 0xFF;
                    // Signed 16-bit coordinates, shifted left by 8 only. There is no /22*16
                    // scaling as in opcodes 11 and 21, so a raw 10 gives 2560.
                    int i5 = (short) (byteTableD[imageCacheShiftTime] & 0xFF | (byteTableD[imageCacheShiftTime + 1] & 0xFF) << 8);
                    imageCacheShiftTime += 2;
                    int i6 = (short) (byteTableD[imageCacheShiftTime] & 0xFF | (byteTableD[imageCacheShiftTime + 1] & 0xFF) << 8);
                    imageCacheShiftTime += 2;
                    actors[i].posX = i5 << 8;
                    actors[i].posY = i6 << 8;
                    break;

                case 33:
                    i = byteTableD[imageCacheShiftTime++] & 0xFF;
                    int i7 = byteTableD[imageCacheShiftTime++] & 0xFF;
                    actors[i].sprite.palette = i7;
                    break;

                case 41:
                    // Waits on this opcode until the actor's animation has finished
                    i = byteTableD[imageCacheShiftTime++] & 0xFF;
                    if (!actors[i].isAnimationFinished()) {
                        // The opcode counter is also set back, so a blocked opcode is not counted
                        // twice.
                        imageCacheShiftTime = savedPos;
                        imageCacheShiftAmount--;
                        return;
                    }
                    break;

                case 42:
                    // A wait of 3 takes the count to 2 in this same call. The next two calls take
                    // it to 1 and then 0, and the call after those runs opcodes again.
                    fallTime = byteTableD[imageCacheShiftTime++] & 0xFF;
                    break;

                case 43:
                    i = byteTableD[imageCacheShiftTime++] & 0xFF;
                    int i8 = byteTableD[imageCacheShiftTime++] & 0xFF;
                    handleCommand(i, i8);
                    break;

                case 46:
                    int i9 = byteTableD[imageCacheShiftTime++] & 0xFF;
                    int i10 = byteTableD[imageCacheShiftTime++] & 0xFF;
                    actorOffsets[i9] = i10;
                    break;

                // An unknown opcode uses only its own byte, so any operands it has would be read
                // as opcodes.
                default:
                    break;
            }
        } while (imageCacheShiftTime != dashSpeed);
    }

    private static void drawActors() {
        // Draws the actors onto the screen Graphics that drawCutsceneBars and drawTitleScreen also
        // use.
        paintActors(screenGraphics);
    }

    private static void paintActors(Graphics g) {
        if (cutsceneStep >= 3) {
            return;
        }
        if (actors == null) {
            return;
        }
        // Slots are drawn from 15 down to 0, so lower-numbered slots land on top. Each actor is
        // moved down 0x700 fixed-point units (7 whole units) just for the draw and then moved
        // back, so its logical position is not changed.
        for (int i = 15; i >= 0; i--) {
            if (actors[i] != null) {
                actors[i].posY += 0x700;
                actors[i].draw(g);
                actors[i].posY -= 0x700;
            }
        }
    }

    private static void drawCutsceneBars() {
        Sprite sprite = sprites[4];
        screenGraphics.setClip(0, 0, 240, 320);
        int width = 52;
        int bottomHeight = 52;
        // Each call lowers cutsceneStep by 8, never below 0. A resulting step of 9 or more sets
        // both bar heights to 160*(20-step)/100, so step 9 gives 17. Smaller steps use
        // 160*(step+2)/100, which replaces the default 52 only if it is larger, so step 2 gives 6
        // and the bars stay 52. Either way, both bars are marked for repaint.
        if (cutsceneStep > 0) {
            cutsceneStep -= 8;
            if (cutsceneStep < 0) {
                cutsceneStep = 0;
            }
            int barHeight = 160 * (cutsceneStep >= 9 ? 20 - cutsceneStep : cutsceneStep + 2) / 100;
            if (cutsceneStep >= 9) {
                bottomHeight = width = barHeight;
            } else {
                if (barHeight > width) {
                    bottomHeight = width = barHeight;
                }
            }
            clearFlag |= 3;
        }
        // Bit 0 is cleared before the top bar is repainted, so the bar is drawn only on frames
        // that ask for it. Setting the bit again, as commands 3, 211 and 212 do, requests another
        // repaint.
        if ((clearFlag & 1) != 0) {
            clearFlag &= -2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 0 + width);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, width - 1, 240, width - 1);
            screenGraphics.setColor(10039808);
            screenGraphics.fillRect(0, width - 3, 240, 2);
            // Text id -1 means no caption. Any other value is looked up in text group 3 and
            // wrapped into a box inside the top bar.
            if (imageCacheLoadMax != -1) {
                screenGraphics.setColor(4883629);
                fontSprite.palette = 3;
                fontSprite.drawTextBox(screenGraphics, getText(3, imageCacheLoadMax), 38, 24, 202, 6);
            }
        }
        // Bit 1 is the bottom bar's repaint request. It is cleared the same way as bit 0 and set
        // by commands 215 and 216.
        if ((clearFlag & 2) != 0) {
            clearFlag &= -3;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 320 - bottomHeight, 240, bottomHeight + 0);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 320 - bottomHeight, 240, 320 - bottomHeight);
            screenGraphics.setColor(10039808);
            screenGraphics.fillRect(0, 321 - bottomHeight, 240, 2);
        }
        // When the actor slots exist, the label, the choice list and frame 34 of sprites[4] are
        // drawn on every call, not only when a bar is repainted.
        if (actors != null) {
            fontSprite.palette = 1;
            String label = getText(2, 345);
            fontSprite.drawText(screenGraphics, label, 120, 285, 33);
            drawChoices(screenGraphics, 94, 97);
            sprite.drawFrame(screenGraphics, 34, 10, 320, 1, 0, 0);
        }
        // Icons are drawn before portraits in each pair. The top portrait passes true and the
        // bottom portrait passes false.
        if (ammoSlotC != null) {
            ammoSlotC.drawIcon(screenGraphics, true);
        }
        if (ammoSlotA != null) {
            ammoSlotA.drawPortrait(screenGraphics, true);
        }
        if (ammoSlotD != null) {
            ammoSlotD.drawIcon(screenGraphics, true);
        }
        if (ammoSlotB != null) {
            ammoSlotB.drawPortrait(screenGraphics, false);
        }
    }

    private static void drawTitleScreen() {
        // Clears the whole screen, then draws a filled band at rows 150 to 172 with double lines
        // at 148-149 and 173-174. The title string is centred near row 160.
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(10039808);
        screenGraphics.drawLine(0, 149, 240, 149);
        screenGraphics.drawLine(0, 148, 240, 148);
        screenGraphics.drawLine(0, 173, 240, 173);
        screenGraphics.drawLine(0, 174, 240, 174);
        screenGraphics.setColor(15502080);
        screenGraphics.fillRect(0, 150, 240, 23);
        bannerSprite.palette = 0;
        String title = getText(2, 163);
        bannerSprite.drawText(screenGraphics, title, 120, 160, 3);
        // The font palette is put back to 1 because callers draw text with that palette after
        // this.
        fontSprite.palette = 1;
    }

    private static void setIntroStep(int level) {
        // Turns the step into fixed point (512 per step), scales it by 22/16, rounds down to a
        // multiple of 256 and scales it back. Step 1 gives 704, then 512, then 8192/22 = 372. Step
        // 3 gives 2112, then 2048, then 1489.
        introStep = level;
        introFlags = 512 * introStep;
        introFlags = introFlags * 22 >> 4;
        introFlags &= -256;
        introFlags = (introFlags << 4) / 22;
    }

    public static void handleCommand(int cmd, int arg) {
        int i;
        // Command 2 sets the frame countdown after which runScript clears the caption.
        if (cmd == 2) {
            delayTimer = arg;
        } else if (cmd == 3) {
            imageCacheLoadMax = arg;
            clearFlag |= 1;
        } else if (cmd >= 100 && cmd <= 199) {
            // Commands 100 to 199 are group ids. Every entry in sprites2 whose groupId matches is
            // triggered with arg.
            for (i = 0; i < spriteCount; i++) {
                if (sprites2[i].groupId == cmd) {
                    sprites2[i].trigger(arg);
                }
            }
        } else if (cmd == 241) {
            // Damage other than 100 can never kill, because health is clamped to 1 and a hit
            // action is played. Damage of exactly 100 may bring health to 0 and plays no action.
            // Both set bit 0x20000 of activeSpriteIndex and reset comboCount2.
            if (arg != 100) {
                player.health -= arg;
                if (player.health <= 0) {
                    player.health = 1;
                }
                player.playAction(55, 1, false);
            } else {
                player.health -= arg;
                if (player.health <= 0) {
                    player.health = 0;
                }
            }
            activeSpriteIndex |= 0x20000;
            comboCount2 = 0;
        } else if (cmd == 250) {
            // Script sound ids are mapped to playSound ids. For example, 1 becomes 29 and 55
            // becomes 4, and ids not listed are played unchanged.
            switch (arg) {
                case 1:
                    arg = 29;
                    break;

                case 40:
                    arg = 14;
                    break;

                case 41:
                    arg = 6;
                    break;

                case 42:
                    arg = 15;
                    break;

                case 43:
                    arg = 16;
                    break;

                case 44:
                    arg = 17;
                    break;

                case 45:
                    arg = 18;
                    break;

                case 46:
                    arg = 19;
                    break;

                case 47:
                    arg = 20;
                    break;

                case 48:
                    arg = 21;
                    break;

                case 49:
                    arg = 22;
                    break;

                case 50:
                    arg = 23;
                    break;

                case 51:
                    arg = 24;
                    break;

                case 52:
                    arg = 25;
                    break;

                case 53:
                    arg = 26;
                    break;

                case 54:
                    arg = 27;
                    break;

                case 55:
                    arg = 4;
                    break;

                case 56:
                    arg = 28;
                    break;

                default:
                    break;
            }
            playSound(arg);
        } else if (cmd == 251) {
            // With arg -1, the script starts only if no actor lock, camera lock or either target
            // in state 4 blocks it. Any other arg skips this check. Command 239 does the same but
            // only at difficulty 0.
            if (arg != -1 || (!Actor.locked && !cameraLocked && (Actor.primaryTarget == null || !Actor.primaryTarget.hasState(4)) && (Actor.secondaryTarget == null || !Actor.secondaryTarget.hasState(4)))) {
                resumeGame();
                startScript(arg, 0);
            }
        } else if (cmd == 239 && difficulty == 0) {
            if (arg != -1 || (!Actor.locked && !cameraLocked && (Actor.primaryTarget == null || !Actor.primaryTarget.hasState(4)) && (Actor.secondaryTarget == null || !Actor.secondaryTarget.hasState(4)))) {
                resumeGame();
                startScript(arg, 0);
            }
        } else if (cmd == 246) {
            // Command 246 starts the script only when music is on.
            if (musicOn) {
                resumeGame();
                startScript(arg, 0);
            }
        } else if (cmd == 255) {
            if (!Actor.locked && !cameraLocked && (Actor.primaryTarget == null || !Actor.primaryTarget.hasState(4)) && (Actor.secondaryTarget == null || !Actor.secondaryTarget.hasState(4))) {
                startScript(-1, 0);
            }
        } else if (cmd == 254) {
            // Both branches prepare a respawn. A nonzero arg also sets bossTimer to 30.
            if (arg == 0) {
                prepareRespawn();
            } else {
                prepareRespawn();
                bossTimer = 30;
            }


        } else if (cmd == 253) {
            setIntroStep(arg);
        } else if (cmd == 247) {
            // Skipped when player.stats[16] is 1. Otherwise bossTimer is set to 80, and arg is run
            // again as a command id with argument 1, so arg must itself be a valid command.
            if (player.stats[16] != 1) {
                resumeGame();
                prepareRespawn();
                bossTimer = 80;
                handleCommand(arg, 1);
            }
        } else if (cmd == 248) {
            if (player.stats[16] != 1) {
                resumeGame();
                // An arg of 1 or more is used as the bossTimer value. An arg of 0 or less unlocks
                // the camera instead of preparing a respawn.
                if (arg >= 1) {
                    prepareRespawn();
                    bossTimer = arg;
                } else {
                    cameraLocked = false;
                }
            }
        } else if (cmd == 249) {
            Actor.globalFlags |= arg;
        } else if (cmd == 210) {
            airborne = true;
        } else if (cmd == 211) {
            int[] emptyStats = new int[0];
            // animCycle is wrapped to 0 when it reaches 8, and blinkPhase when it reaches 2,
            // before the portrait actors are made. Commands 215, 217 and 218 do the same.
            if (animCycle == 8) {
                animCycle = 0;
            }
            // Makes the top portrait and its icon. The icon's second constructor argument and its
            // animation come from the tables at index imageCacheTableCount, which command 219
            // sets. The portrait gets arg in stats[0] and animation 2, and the top bar is marked
            // for repaint so both are drawn.
            ammoSlotA = new Actor(96, 5, 162, 75, emptyStats);
            if (blinkPhase == 2) {
                blinkPhase = 0;
            }
            ammoSlotC = new Actor(101, gravityTable[imageCacheTableCount], 165, 30, emptyStats);
            ammoSlotC.setAnimation(imageCacheTableB[imageCacheTableCount]);
            ammoSlotA.displayMode = 6;
            ammoSlotA.stats[0] = arg;
            ammoSlotA.stats[2] = 0;
            ammoSlotA.stats[3] = 0;
            ammoSlotA.stats[1] = 2;
            ammoSlotA.stats[4] = 0;
            ammoSlotA.setAnimation(2);
            Actor.prepare(ammoSlotA, 352);
            clearFlag |= 1;
        } else if (cmd == 212) {
            // Removing the top portrait and icon also asks for a top bar repaint, which erases
            // them.
            ammoSlotA = null;
            clearFlag |= 1;
            ammoSlotC = null;
        } else if (cmd == 215) {
            int[] emptyStats = new int[0];
            if (animCycle == 8) {
                animCycle = 0;
            }
            // Does the same as command 211 for the bottom bar, with different constructor
            // coordinates and animation 3. It also sets bit 0 on the icon's flags and marks the
            // bottom bar for repaint.
            ammoSlotB = new Actor(96, 5, 78, 230, emptyStats);
            if (blinkPhase == 2) {
                blinkPhase = 0;
            }
            ammoSlotD = new Actor(101, gravityTable[imageCacheTableCount], 71, 206, emptyStats);
            ammoSlotD.setAnimation(imageCacheTableB[imageCacheTableCount]);
            ammoSlotD.flags |= 1;
            ammoSlotB.displayMode = 6;
            ammoSlotB.stats[0] = arg;
            ammoSlotB.stats[2] = 0;
            ammoSlotB.stats[3] = 0;
            ammoSlotB.stats[1] = 2;
            ammoSlotB.stats[4] = 0;
            ammoSlotB.setAnimation(3);
            Actor.prepare(ammoSlotB, 352);
            clearFlag |= 2;
        } else if (cmd == 216) {
            ammoSlotB = null;
            clearFlag |= 2;
            ammoSlotD = null;
        } else if (cmd == 217) {
            int[] emptyStats = new int[0];
            if (blinkPhase == 2) {
                blinkPhase = 0;
            }
            // Swaps in only the top icon, one animation before the one command 211 uses, and
            // leaves the portrait as it is. No bar repaint is asked for.
            ammoSlotC = new Actor(101, gravityTable[imageCacheTableCount], 165, 30, emptyStats);
            ammoSlotC.setAnimation(imageCacheTableB[imageCacheTableCount] - 1);
        } else if (cmd == 218) {
            int[] emptyStats = new int[0];

            if (blinkPhase == 2) {
                blinkPhase = 0;
            }

            // Swaps in only the bottom icon, with fixed constructor values and animation 18.
            ammoSlotD = new Actor(101, 4, 71, 206, emptyStats);
            ammoSlotD.setAnimation(18);
        } else if (cmd == 213) {
            player.applyCommand(arg);
        } else if (cmd == 219) {
            imageCacheTableCount = arg;
        } else if (cmd == 214) {
            int zeroA = 0;
            int zeroB = 0;
            int actorType;
            // Makes type 53 only when player.stats[59] is 53, and type 51 otherwise. The new actor
            // goes in slot 0, replacing any actor already there.
            if (player.stats[59] == 53) {
                actorType = 53;
            } else {
                actorType = 51;
            }
            player.snapPosition();
            // The player's position is snapped, then shifted right by 8 to get whole units for the
            // constructor.
            int startX = player.posX >> 8;
            int startY = player.posY >> 8;
            actors[0] = new Actor(actorType, startX, startY, 0);
            if (actorType == 51 || actorType == 53) {
                actors[0].flags |= 0x4000000;
            }
            actors[0].setAnimation(zeroA + actorOffsets[zeroB]);
            if (player.stats[5] == 8) {
                actors[0].variant = 2;
            } else if (player.stats[5] == 2) {
                actors[0].variant = 3;
            } else if (player.stats[5] == 16) {
                actors[0].variant = 5;
            } else if (player.stats[5] == 4) {
                actors[0].variant = 4;
            } else if (player.stats[5] == 32) {
                actors[0].variant = 6;
            } else {
                actors[0].variant = 1;
            }
        } else if (cmd == 220) {
            // Sets a horizontal camera goal, arg script units left of the camera, scaled like
            // opcode 11 (arg 22 gives 4096). The goal is moved by just 1 on the other axis, and
            // the easing runs over ammoD steps. Setting ammoC to 0 snaps nothing, it only stops
            // the easing.
            ammoA = camera.posX - (arg << 8) / 22 * 16;
            ammoB = camera.posY - 1;
            ammoC = ammoD;
        } else if (cmd == 221) {
            ammoA = camera.posX - 1;
            ammoB = camera.posY - (arg << 8) / 22 * 16;
            ammoC = ammoD;
        } else if (cmd == 222) {
            // Command 222 has to come before 220 or 221 for them to ease over the chosen number of
            // steps.
            ammoD = arg;
        }
    }

    private static void restartGame() {
        // An unfinished scene is closed first when gameOverFlag is set.
        if (gameOverFlag) {
            endScene();
        }

        stopAllAudio();

        playSound(3);

        // Waits 50 ms after starting the sound. Any interruption is ignored.
        try {
            Thread.sleep(50L);
        } catch (Exception e) {

        }

        // Moves to screen state 38 with the frame counter starting again from 0.
        screenState = 38;
        frameTick = 0;
    }

}
