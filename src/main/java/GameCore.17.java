/*
 * Runs a paged information screen on a MIDP Canvas and holds the game's shared static state:
 * sprite sheets, animated sprites, key bit masks and string tables. Key events are turned into bit
 * masks by keyToMask and stored in heldKeys, while updateScreen reads the per-frame pressedKeys
 * mask to change page, enter a key sequence or leave the screen. initScreen must run first: it
 * sets the page counters extraA, extraB and extraC and zeroes frameTick. On the first frame of
 * each page, renderScreen then rebuilds the back buffer. Every frame it blits backgroundImage and
 * draws the live sprites over it. String tables are decoded from little-endian offset blocks by
 * loadTextBlock and read back through getText.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
    public static boolean active;
    public static int screenState;
    public static int frameTick = 0;
    public static boolean ready = false;
    public static SpriteSheet fontSprite;
    public static SpriteSheet bannerSprite;
    public static SpriteSheet iconSpriteOutline;
    /**
     * Sheets are indexed by number. The paged screen reads entries 4, 9, 32 to 35, 45, 51 and 55,
     * so those slots must be loaded before the pages that use them are shown.
     */
    public static SpriteSheet[] sprites;
    public static SpriteSheet panelSprite;
    public static SpriteSheet iconSprite;
    public static int mode = 0;
    public static int[] offsets = {-344, 0, -695};
    public static AnimatedSprite mainSprite;
    public static AnimatedSprite leftSprite;
    public static AnimatedSprite rightSprite;
    public static AnimatedSprite ballSprite;
    public static AnimatedSprite buttonFour;
    public static AnimatedSprite bottomSprite;
    public static AnimatedSprite arrowLayer;
    public static AnimatedSprite bonusSprite;
    public static AnimatedSprite brickSprite;
    public static AnimatedSprite extraLayer;
    public static AnimatedSprite boxLayer;
    public static AnimatedSprite barrelLayer;
    public static AnimatedSprite crateLayer;
    public static AnimatedSprite extraTextJ;
    // Key masks that must be pressed in order on screen type 2 to unlock the next step
    private static int[] cheatKeys;
    private static int cheatIndex;
    public static boolean cheatsEnabled;
    /**
     * Set to -1 both when the paged screen is entered and when it is left.
     */
    public static int clearFlag;

    public static Graphics screenGraphics;
    /**
     * Progress counter. On screen type 2, page p shows its left item only when currentStep > 2p
     * and its right item only when currentStep > 2p+1. Finishing the key sequence increments it
     * and saves.
     */
    public static byte currentStep;
    public static int frameDelay;

    public static Image backgroundImage;
    public static Graphics backBuffer;

    public static int imageCacheCount2;
    public static int imageCacheIndex2;
    public static int heldKeys2;
    /**
     * Mask of keys newly pressed this frame. updateScreen reads it, and lockInput zeroes it.
     */
    public static int pressedKeys;
    public static int heldKeys;
    public static int releasedKeys;

    /**
     * While this is positive, keyPressed and keyRepeated drop events. keyReleased is not gated by
     * it.
     */
    public static int cooldown;

    /**
     * Current page index, kept in 0..extraB-1 by the wrap-around in updateScreen.
     */
    public static int extraA;
    /**
     * Page count for the current screen. The counter text and the box and barrel layers appear
     * only when it is above 1.
     */
    public static int extraB;
    /**
     * Screen type, which chooses the frames and sprites that renderScreen builds.
     */
    public static int extraC;

    // Bounds that drawClipped keeps its clip rectangle inside
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight2;

    // Draws the back-buffer image at (tX, tY), clipped to the given rectangle
    // intersected with the stored clip bounds.
    private static void drawClipped(int clipX, int clipY, int clipWidth, int clipHeight, int tX, int tY) {
        // Clamp the rectangle to the stored clip bounds
        if (clipX < GameCore.clipX) {
            // The rectangle starts left of the bound, so its width shrinks by the overshoot.
            // Example: bound x 10, call x 4 width 20 gives width 20-10+4 = 14 at x 10.
            clipWidth  = clipWidth  - GameCore.clipX + clipX;
            clipX      = GameCore.clipX;
        }
        if (clipY < GameCore.clipY) {
            clipHeight = clipHeight - GameCore.clipY + clipY;
            clipY      = GameCore.clipY;
        }
        // Trims the right edge. Example: bound x 10 width 100 ends at 110, so a call at x 90 width
        // 40 is cut to width 20.
        if (clipX + clipWidth > GameCore.clipX + GameCore.clipWidth) {
            clipWidth = GameCore.clipX + GameCore.clipWidth - clipX;
        }
        if (clipY + clipHeight > GameCore.clipY + clipHeight2) {
            clipHeight = GameCore.clipY + clipHeight2 - clipY;
        }
        // A rectangle wholly outside the bounds ends up with width or height at or below 0. It
        // returns before setClip, so the existing clip is left as it was.
        if (clipWidth <= 0 || clipHeight <= 0) return;
        // setClip replaces the clip rather than intersecting it, and the clip stays set on
        // screenGraphics after this method returns.
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        screenGraphics.drawImage(backgroundImage, tX, tY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Stores both arguments unchanged.
     */
    public static void setPointer(int n, int n2) {
        imageCacheCount2 = n;
        imageCacheIndex2 = n2;
    }

    /**
     * Clearing the masks keeps a key held across the lock from acting afterwards. Because
     * heldKeys2 is zeroed, later releases go to releasedKeys.
     */
    public static void lockInput(int n) {
        cooldown = n;
        heldKeys2 = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Replaces heldKeys instead of ORing into it, so only the most recent key counts as held. An
     * unmapped code gives 0 and clears the mask.
     */
    public final void keyPressed(int n) {
        if (cooldown > 0) return;
        heldKeys = keyToMask(n);
    }

    /**
     * Handles auto-repeat events the same way as keyPressed.
     */
    public final void keyRepeated(int n) {
        if (cooldown > 0) return;
        heldKeys = keyToMask(n);
    }

    /**
     * A release whose bit is in heldKeys2 clears that bit from heldKeys. Any other release is
     * recorded in releasedKeys. Unmapped keys give 0 and change nothing.
     */
    public final void keyReleased(int n) {
        int n2 = keyToMask(n);
        if ((heldKeys2 & n2) != 0)
            heldKeys &= ~n2;
        else
            releasedKeys |= n2;
    }

    /**
     * Gives each key code one distinct bit so masks combine with |. Digit codes 48 to 57
     * (Canvas.KEY_NUM0 to KEY_NUM9) map to bits 0 to 9, and 42 (KEY_STAR) and 35 (KEY_POUND) map
     * to bits 18 and 19. The negative codes map to bits 10 to 16, 20 and 21.
     */
    private static int keyToMask(int n) {
        switch (n) {
            case -8:
                return 2097152;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case -11:
                return 1048576;
            default:
                return 0;
        }
    }

    // Text tables: raw string bytes per block and the end offset of each string in it.
    public static byte[][] imageCacheBytes3;

    /**
     * End offset of each string in the matching imageCacheBytes3 block, read as unsigned 16-bit
     * values.
     */
    public static short[][] imageCacheShorts2;

    /**
     * array2 starts with a little-endian 16-bit count, followed by that many little-endian 16-bit
     * end offsets from byte 2. Entry i is read from bytes 2i+2 and 2i+3. Example: bytes 02 00 04
     * 00 09 00 give two ends, 4 and 9.
     */
    private static void loadTextBlock(int n, byte[] array, byte[] array2) {
        imageCacheBytes3[n] = array;
        short n2 = (short) ( (array2[0] & 0xFF) | ((array2[1] & 0xFF) << 8) );
        imageCacheShorts2[n] = new short[n2];
        for (int i = 0; i < n2; i++) {
            imageCacheShorts2[n][i] = (short) ( (array2[(i + 1 << 1)] & 0xFF) | ((array2[(i + 1 << 1) + 1] & 0xFF) << 8) );
        }
    }

    /**
     * Drops both references so getText returns "" for this block until it is loaded again.
     */
    private static void unloadTextBlock(int n) {
        imageCacheShorts2[n] = null;
        imageCacheBytes3[n] = null;
        System.gc();
    }

    /**
     * Blocks outside 0..4, unloaded blocks and out-of-range string indexes all return "" rather
     * than throwing.
     */
    public static String getText(int n, int n2) {
        if (n < 0 || n >= 5 || imageCacheBytes3[n] == null) return "";
        if (n2 < 0 || n2 >= imageCacheShorts2[n].length) return "";
        // A string starts where the previous one ended, or at 0 for the first. The 0xFFFF mask
        // lets offsets reach 65535.
        int n3 = (n2 == 0) ? 0 : ((int) imageCacheShorts2[n][n2 - 1] & 0xFFFF);
        // The -1 leaves out one separator byte after each string. Example: with ends 4 and 9,
        // string 0 is bytes 0 to 2 (length 3) and string 1 is bytes 4 to 7 (length 4).
        int n4 = ((int) imageCacheShorts2[n][n2] & 0xFFFF) - n3 - 1;
        if (n4 == 0) return "";
        // Decodes with the platform's default character encoding.
        return new String(imageCacheBytes3[n], n3, n4);
    }

    /**
     * Writes n2 in little-endian order and returns the offset after the four bytes, so calls can
     * be chained. Example: 0x01020304 is written as 04 03 02 01.
     */
    private static int writeInt(byte[] array, int n, int n2) {
        array[n++] = (byte)(n2 & 0xFF);
        array[n++] = (byte)(n2 >>> 8  & 0xFF);
        array[n++] = (byte)(n2 >>> 16 & 0xFF);
        array[n++] = (byte)(n2 >>> 24 & 0xFF);
        return n;
    }

    /**
     * Inverse of writeInt. The top byte shifted by 24 restores the sign bit, so negative values
     * round-trip.
     */
    public static int readInt(byte[] array, int n) {
        return (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | (array[n] & 0xFF) << 24;
    }

    // initScreen — prepare and enter a paged screen
    // n = screen type, n2 = page count; the third argument is not used here.
    // Resets the page and frame counters, clears the back buffer, sets state=40
    // and creates the page arrows.
    private static void initScreen(int n, int n2, int n3) {
        extraA = 0;
        extraB   = n2;
        extraC  = n;
        // Zeroing frameTick makes the first updateScreen raise it to 1, which triggers the first
        // page rebuild in renderScreen.
        frameTick     = 0;
        clearFlag   = -1;
        screenState  = 40;
        backBuffer.setClip(0, 0, 264, 352);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 264, 352);
        // All screen types share the box and barrel layers (animations 8 and 9 at 120,126).
        // renderScreen draws them only when there is more than one page.
        boxLayer = new AnimatedSprite( 120, 126, iconSprite);
        boxLayer.setAnimation( 8);
        barrelLayer = new AnimatedSprite( 120, 126, iconSprite);
        barrelLayer.setAnimation( 9);
        // Type 0 returns at once. Type 1 creates left and right sprites from sheet 4 at x -256000,
        // which renderScreen replaces on the first frame. Other types keep whatever sprites exist.
        switch (n) {
            case 0:
                return;
            case 1:
                leftSprite = new AnimatedSprite( -256000, 0, sprites[4]);
                rightSprite = new AnimatedSprite( -256000, 0, sprites[4]);
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame step, checked in this order: previous page, key sequence, next page, exit, then
     * render.
     */
    private static void updateScreen() {
        frameTick++;
        // 0x1010 is the keyToMask bits for code -3 and '4'. Example: with extraB 3 and extraA 0,
        // the page wraps to 2.
        if ((pressedKeys & 0x1010) != 0) {
            frameTick = 1;
            extraA--;
            if (extraA < 0) {
                extraA = extraB - 1;
            }
        }
        // On type 2 with cheatsEnabled, each press that matches the next cheatKeys mask advances
        // cheatIndex. The full sequence bumps currentStep, saves, forces a rebuild and restarts
        // the sequence. cheatKeys[cheatIndex] is read before cheatsEnabled is checked, so
        // cheatKeys must be set whenever type 2 is shown.
        if (extraC == 2 && (pressedKeys & cheatKeys[cheatIndex]) != 0 && cheatsEnabled) {
            cheatIndex++;
            if (cheatIndex == cheatKeys.length) {
                currentStep++;
                saveProgress(true);
                frameTick = 1;
                cheatIndex = 0;
            }
        } else if (pressedKeys != 0) {
            // Any other press, including a matching one while cheatsEnabled is false, restarts the
            // sequence.
            cheatIndex = 0;
        }
        // 0x2040 is the bits for code -4 and '6'. Example: with extraB 3 and extraA 2, the page
        // wraps to 0.
        if ((pressedKeys & 0x2040) != 0) {
            frameTick = 1;
            extraA++;
            if (extraA >= extraB) {
                extraA = 0;
            }
        }
        // 0x8000 is code -7. This branch releases the page sprites, recreates the four icon layers
        // with animations 10 to 13 and resets the sheet-4 variant that type 2 page 2 sets. It
        // returns before rendering, so no frame is drawn with the cleared sprites.
        if ((pressedKeys & 0x8000) != 0) {
            leftSprite = null;
            rightSprite = null;
            ballSprite = null;
            buttonFour = null;
            bottomSprite = null;
            arrowLayer = null;
            bonusSprite = null;
            brickSprite = null;
            boxLayer = null;
            barrelLayer = null;
            crateLayer = null;
            extraTextJ = null;
            boxLayer = new AnimatedSprite( -256000, 126, iconSprite);
            boxLayer.setAnimation( 10);
            barrelLayer = new AnimatedSprite( -256000, 126, iconSprite);
            barrelLayer.setAnimation( 11);
            crateLayer = new AnimatedSprite( -256000, 126, iconSprite);
            crateLayer.setAnimation( 12);
            extraTextJ = new AnimatedSprite( -256000, 126, iconSprite);
            extraTextJ.setAnimation( 13);
            sprites[4].variant = 0;
            popScreen();
            clearFlag = -1;
            return;
        }
        renderScreen(backBuffer);
    }

    // renderScreen — on the first frame of a page, rebuild the back buffer (title and
    // hint frames, page sprites, page counter); then every frame blit the back buffer
    // and draw the animated sprites on top.
    private static void renderScreen(Graphics graphics) {
        // The back buffer is rebuilt only when frameTick is 1, which happens on entry and after
        // any page change or completed sequence.
        if (frameTick == 1) {
            backBuffer.setClip(0, 0, 264, 352);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 264, 352);

            // Resolve top / bottom frame indices
            int topFrame = 0;
            int bottomFrame = 0;
            switch (extraC) {
                case 0:
                    topFrame = 26;
                    bottomFrame = 27;
                break;
                case 1:
                    topFrame = 38;
                    bottomFrame = 39;
                    // Only pages 0 to 2 create sprites. Any later page keeps the previous sprites.
                    switch (extraA) {
                        case 0:
                            leftSprite = new AnimatedSprite( 0, 0, sprites[4]);
                            rightSprite = new AnimatedSprite( 0, 0, sprites[4]);
                            leftSprite.setAnimation( 46);
                            rightSprite.setAnimation( 47);
                        break;
                        case 1:
                        {
                            leftSprite = new AnimatedSprite(0, 0, sprites[4]);
                            rightSprite = new AnimatedSprite( 0, 0, sprites[4]);
                            leftSprite.setAnimation(48);
                            rightSprite.setAnimation( 66);
                            break;
                        }
                        case 2:
                        {
                            leftSprite = new AnimatedSprite(0, 0, sprites[4]);
                            rightSprite = new AnimatedSprite( 0, 0, sprites[45]);
                            leftSprite.setAnimation(52);
                            rightSprite.setAnimation( 8);
                            break;
                        }
                    }
                break;
                case 2:
                    topFrame = 40;
                    bottomFrame = 41;
                    arrowLayer = null;
                    bonusSprite = null;
                    brickSprite   = null;
                    // Clears the optional overlays first so sprites from the previous page do not
                    // carry over.
                    switch (extraA) {
                        case 0: {
                            // Example: with currentStep 3 on page 1, the left check 3 > 2 passes,
                            // and the right check 3 > 3 fails, so the right slot gets iconSprite
                            // animation 18 instead.
                            if (currentStep > extraA << 1) {
                                leftSprite   = new AnimatedSprite( 0, 0, sprites[51]);
                                leftSprite.setAnimation( 175);
                            } else {
                                leftSprite   = new AnimatedSprite( 0, 0, iconSprite);
                                leftSprite.setAnimation( 18);
                            }
                            if (currentStep > (extraA << 1) + 1) {
                                rightSprite  = new AnimatedSprite( 0, 0, sprites[51]);
                                rightSprite.setAnimation( 178);
                                arrowLayer = new AnimatedSprite( 0, 0, sprites[55]);
                                arrowLayer.setAnimation( 135);
                            } else {
                                rightSprite  = new AnimatedSprite( 0, 0, iconSprite);
                                rightSprite.setAnimation( 18);
                            }
                            break;
                        }
                        case 1: {
                            if (currentStep > extraA << 1) {
                                leftSprite   = new AnimatedSprite( 0, 0, sprites[51]);
                                leftSprite.sprite.flag  = 0;
                                leftSprite.setAnimation( 175);
                            } else {
                                leftSprite   = new AnimatedSprite( 0, 0, iconSprite);
                                leftSprite.setAnimation( 18);
                            }
                            if (currentStep > (extraA << 1) + 1) {
                                rightSprite  = new AnimatedSprite( 0, 0, sprites[4]);
                                rightSprite.setAnimation( 71);
                            } else {
                                rightSprite  = new AnimatedSprite( 0, 0, iconSprite);
                                rightSprite.setAnimation( 18);
                            }
                            break;
                        }
                        case 2: {
                            if (currentStep > extraA << 1) {
                                leftSprite   = new AnimatedSprite( 0, 0, sprites[51]);
                                leftSprite.setAnimation( 180);
                                bonusSprite  = new AnimatedSprite( 0, 0, sprites[55]);
                                bonusSprite.setAnimation( 137);
                                brickSprite    = new AnimatedSprite( 0, 0, sprites[55]);
                                brickSprite.setAnimation( 138);
                            } else {
                                leftSprite   = new AnimatedSprite( 0, 0, iconSprite);
                                leftSprite.setAnimation( 18);
                            }
                            if (currentStep > (extraA << 1) + 1) {
                                rightSprite  = new AnimatedSprite( 0, 0, sprites[4]);
                                rightSprite.setAnimation( 57);
                                // This variant stays 1 until the exit branch of updateScreen
                                // resets it to 0.
                                sprites[4].variant = 1;
                            } else {
                                rightSprite  = new AnimatedSprite( 0, 0, iconSprite);
                                rightSprite.setAnimation( 18);
                            }
                            break;
                        }
                        case 3: {
                            if (currentStep > extraA << 1) {
                                leftSprite   = new AnimatedSprite( 0, 0, sprites[51]);
                                leftSprite.setAnimation( 183);
                            } else {
                                leftSprite   = new AnimatedSprite( 0, 0, iconSprite);
                                leftSprite.setAnimation( 18);
                            }
                            if (currentStep > (extraA << 1) + 1) {
                                rightSprite  = new AnimatedSprite( 0, 0, sprites[51]);
                                rightSprite.sprite.flag = 1;
                                rightSprite.setAnimation( 175);
                            } else {
                                rightSprite  = new AnimatedSprite( 0, 0, iconSprite);
                                rightSprite.setAnimation( 18);
                            }
                            break;
                        }
                        case 4: {
                            if (currentStep > extraA << 1) {
                                leftSprite   = new AnimatedSprite( 0, 0, sprites[51]);
                                leftSprite.setAnimation( 197);
                                bonusSprite  = new AnimatedSprite( 0, 0, sprites[55]);
                                bonusSprite.setAnimation( 139);
                                brickSprite    = new AnimatedSprite( 0, 0, sprites[55]);
                                brickSprite.setAnimation( 140);
                            } else {
                                leftSprite   = new AnimatedSprite( 0, 0, iconSprite);
                                leftSprite.setAnimation( 18);
                            }
                            // The right slot on page 4 always uses iconSprite animation 18,
                            // whatever currentStep is.
                            rightSprite  = new AnimatedSprite( 0, 0, iconSprite);
                            rightSprite.setAnimation( 18);
                            break;
                        }
                    }
                    // Every type-2 page gets these three sheet-9 sprites, all on animation 2.
                    ballSprite   = new AnimatedSprite( 0, 0, sprites[9]);
                    ballSprite.setAnimation( 2);
                    buttonFour = new AnimatedSprite( 0, 0, sprites[9]);
                    buttonFour.setAnimation( 2);
                    bottomSprite = new AnimatedSprite( 0, 0, sprites[9]);
                    bottomSprite.setAnimation( 2);
                    break;
                case 3: {
                    topFrame = 36;
                    bottomFrame = 37;
                    // Type 3 uses only the left slot, across pages 0 to 5.
                    rightSprite = null;
                    switch (extraA) {
                        case 0:
                            leftSprite = new AnimatedSprite( 0, 0, sprites[4]);
                            leftSprite.setAnimation( 64);
                        break;
                        case 1:
                            leftSprite = new AnimatedSprite( 0, 0, sprites[35]);
                            leftSprite.setAnimation( 0);
                        break;
                        case 2:
                            leftSprite = new AnimatedSprite( 0, 0, sprites[4]);
                            leftSprite.setAnimation( 65);
                        break;
                        case 3:
                            leftSprite = new AnimatedSprite( 0, 0, sprites[33]);
                            leftSprite.setAnimation( 0);
                        break;
                        case 4:
                            leftSprite = new AnimatedSprite( 0, 0, sprites[34]);
                            leftSprite.setAnimation( 0);
                        break;
                        case 5:
                            leftSprite = new AnimatedSprite( 0, 0, sprites[32]);
                            leftSprite.setAnimation( 0);
                        break;
                    }
                    break;
                }
                case 4: {
                    // Only page 0 of type 4 creates sprites and frames 74 and 75.
                    ballSprite = null;
                    buttonFour = null;
                    bottomSprite = null;
                    if (extraA == 0) {
                        ballSprite = new AnimatedSprite( -256000, 0, sprites[9]);
                        ballSprite.setAnimation( 2);
                        buttonFour = new AnimatedSprite( -256000, 0, sprites[9]);
                        buttonFour.setAnimation( 2);
                        bottomSprite = new AnimatedSprite( -256000, 0, sprites[9]);
                        bottomSprite.setAnimation( 2);
                        rightSprite = new AnimatedSprite( -256000, 0, sprites[9]);
                        rightSprite.setAnimation( 2);
                        topFrame = 74;
                        bottomFrame = 75;
                    }
                    break;
                }
            }
            // Draw bottom frame
            iconSprite.drawFrame(backBuffer, bottomFrame, 120, 257, 0, 0, 0); // bottom
            // Draw top frame
            iconSprite.drawFrame(backBuffer, topFrame, 120, 126, 0, 0, 0); // top
            switch (extraC) {
                case 0:
                    // Dropping frameTick back to 0 makes the next updateScreen set it to 1 again,
                    // so type 0 rebuilds its page and level info on every frame.
                    frameTick--;
                    drawLevelInfo(extraA);
                    break;
                default:
                    break;
            }
            // Example: page index 1 of 5 pages shows "< 2 / 5 >".
            if (extraB > 1) {
                // Draw counter text  e.g. "< 2 / 5 >"
                fontSprite.variant = 1;
                SpriteSheet.alignX = -1;
                SpriteSheet.alignY = -1;
                fontSprite.drawText(new StringBuffer().append("< ").append(extraA + 1).append(" / ").append(extraB).append(" >").toString());
                fontSprite.drawText(graphics, new StringBuffer().append("< ").append(extraA + 1).append(" / ").append(extraB).append(" >").toString(), 42, 308, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // The panel is drawn last, over the frames and counter, before the image is blitted.
            drawPanel(backBuffer, 90, 97);
        }
        // Blit composed frame then draw animated sprites on top
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // On type 2 the left group is clipped to the first slot only when that item is unlocked.
        // Otherwise it uses the clip currently set on screenGraphics.
        if (extraC == 2) {
            if (currentStep > extraA << 1) {
                screenGraphics.setClip(20, 68, 204, 92); // first slot
            }
        }

        if (leftSprite != null) {
            leftSprite.drawAt(screenGraphics, true);
            leftSprite.tick();
        }
        if (bonusSprite != null) {
            bonusSprite.drawAt(screenGraphics, true);
            bonusSprite.tick();
        }
        if (brickSprite != null) {
            brickSprite.drawAt(screenGraphics, true);
            brickSprite.tick();
        }
        // Resets the clip so the second slot is not limited by the first.
        screenGraphics.setClip(0, 0, 240, 320);
        if (extraC == 2) {
            if (currentStep > (extraA << 1) + 1) {
                screenGraphics.setClip(20, 184, 204, 102); // second slot
            }
        }

        if (rightSprite != null) {
            rightSprite.drawAt(screenGraphics, true);
            rightSprite.tick();
        }
        if (arrowLayer != null) {
            arrowLayer.drawAt(screenGraphics, true);
            arrowLayer.tick();
        }
        // Resets the clip again so the remaining sprites draw unclipped within 240 by 320.
        screenGraphics.setClip(0, 0, 240, 320);

        if (ballSprite != null) {
            ballSprite.drawAt(screenGraphics, true);
            ballSprite.tick();
        }
        if (buttonFour != null) {
            buttonFour.drawAt(screenGraphics, true);
            buttonFour.tick();
        }
        if (bottomSprite != null) {
            bottomSprite.drawAt(screenGraphics, true);
            bottomSprite.tick();
        }

        // The box and barrel layers appear only on screens with more than one page.
        if (extraB > 1) {
            if (boxLayer != null) {
                boxLayer.drawAt(screenGraphics, true);
                boxLayer.tick();
            }
            if (barrelLayer != null) {
                barrelLayer.drawAt(screenGraphics, true);
                barrelLayer.tick();
            }
        }
    }
}
