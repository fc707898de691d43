/*
 * Draws the screens of a 240 by 300 canvas from static fields that all methods share: menu
 * backgrounds, a paged map, a page screen with animations and arrows, softkey labels and a loading
 * line. The menu and map screens draw into bufferGraphics. The page screen and the loading text
 * draw into screenGraphics. Every draw method reads screen, pageIndex, pageCount, blinkTick or
 * frameCount, and it uses uiSprites and the fonts, so these must be set before it runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas implements Runnable {
    /**
     * Picks the frames drawMenuBackground uses, and in drawPageScreen the value 33 hides the page
     * arrows.
     */
    public static int screen;
    public static int pendingScreen;
    public static int previousScreen;
    public static String[] messages;
    public static int frameCount = 0;
    public static int blinkTick = 0;
    /**
     * Names the softkey (1 or 2) that blinks while blinkTick is positive.
     */
    public static int exitCode = 0;
    public static SpriteBank textFont;
    public static SpriteBank softkeyFont;
    public static SpriteBank uiSprites;
    public static int mapOffsetX = 0;
    public static int mapOffsetY = 0;
    public static Animation previewAnim1;
    public static Animation previewAnim2;
    public static Animation previewAnim3;
    public static Animation overlayAnim1;
    public static Animation overlayAnim2;
    public static Animation overlayAnim3;
    public static Animation overlayAnim4;
    public static Animation overlayAnim5;
    public static Animation overlayAnim6;
    public static Animation overlayAnim7;
    public static Animation overlayAnim8;
    public static int[][] gridData;
    public static Graphics screenGraphics;
    public static int auxCounter;
    public static int auxLimit;
    public static int pageCount;
    public static int pageIndex;
    /**
     * Copied whole at the origin of screenGraphics before each page screen, so earlier drawing is
     * covered.
     */
    public static Image backgroundImage;
    public static Graphics bufferGraphics;

    // Draws the left (key 1) and right (key 2) softkey labels; 91 means no label.
    private static void drawSoftkeyLabels(Graphics graphics, int rightLabel, int leftLabel, int inset) {
        graphics.setClip(0, 0, 240, 300);
        int right = rightLabel;
        int left = leftLabel;
        // A key's frame is skipped while blinkTick is positive and that key is the blinked one.
        // Its text turns colour 3 on odd timer values, so with blinkTick 3 then 2 the label
        // alternates colours 3 and 0.
        if (left != 91) {
            if (blinkTick <= 0) {
                uiSprites.drawFrame(graphics, 1, 120, 238, 0, 0, 0);
            } else if (exitCode != 1) {
                uiSprites.drawFrame(graphics, 1, 120, 238, 0, 0, 0);
            }
            if (blinkTick % 2 == 1 && exitCode == 1) {
                // colorIndex stays set on the shared font, so each branch sets it before drawing.
                softkeyFont.colorIndex = 3;
            } else {
                softkeyFont.colorIndex = 0;
            }
            softkeyFont.drawString(graphics, getString(1, left), inset, 284, 3);
        }
        if (right != 91) {
            if (blinkTick <= 0) {
                uiSprites.drawFrame(graphics, 2, 120, 238, 0, 0, 0);
            } else if (exitCode != 2) {
                uiSprites.drawFrame(graphics, 2, 120, 238, 0, 0, 0);
            }
            if (blinkTick % 2 == 1 && exitCode == 2) {
                softkeyFont.colorIndex = 3;
            } else {
                softkeyFont.colorIndex = 0;
            }
            // The right label mirrors the left one: with inset 30 the two are drawn at x 30 and x
            // 210.
            softkeyFont.drawString(graphics, getString(1, right), 240 - inset, 284, 3);
        }
    }

    private static void drawMenuBackground(int rightLabel, int leftLabel) {
        bufferGraphics.setClip(0, 0, 240, 300);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 300);
        // Zero or negative frame numbers mean nothing is drawn, so screens not listed get only the
        // black fill and the softkey bar.
        int topFrame = 0;
        int bottomFrame = 0;
        switch (screen) {
            case 15:
                topFrame = 67;
                // Screen 15 has no bottom frame, so only its top frame at y 118 is drawn.
                bottomFrame = -1;
                break;
            case 19:
            case 41:
                topFrame = 26;
                bottomFrame = 27;
                break;
            case 49:
            case 50:
                topFrame = 105;
                bottomFrame = 106;
                break;
            default:
                break;
        }
        switch (screen) {
            case 15:
                if (bottomFrame > 0) {
                    uiSprites.drawFrame(bufferGraphics, bottomFrame, 120, 238, 0, 0, 0);
                }
                if (topFrame > 0) {
                    uiSprites.drawFrame(bufferGraphics, topFrame, 120, 118, 0, 0, 0);
                }
                break;
            case 19:
            case 41:
            case 49:
            case 50:
                if (topFrame > 0) {
                    uiSprites.drawFrame(bufferGraphics, topFrame, 120, 118, 0, 0, 0);
                }
                if (bottomFrame > 0) {
                    uiSprites.drawFrame(bufferGraphics, bottomFrame, 120, 238, 0, 0, 0);
                }
                break;
            default:
                break;
        }
        // Drawn last so the bar sits above both frames.
        drawStatus(bufferGraphics, rightLabel, leftLabel);
    }

    private static void drawMapScreen() {
        bufferGraphics.setClip(0, 0, 240, 300);
        uiSprites.drawFrame(bufferGraphics, 12, 120, 118, 0, 0, 0);
        // Each page moves the map 96 pixels left. For pageIndex 2 the offset is -252, so the layer
        // is drawn with 252 and 211.
        mapOffsetX = -60 - pageIndex * 96;
        mapOffsetY = -221;
        // The clip starts at y 93, so the map layer cannot cover the top 93 rows of frame 12.
        bufferGraphics.setClip(0, 93, 240, 300);
        drawExtraLayers(bufferGraphics, 0, 0, -mapOffsetX, -mapOffsetY - 10);
        bufferGraphics.setClip(0, 0, 240, 300);
        // Frame 63 is drawn after the full clip is restored, so it covers the map. Pages 0 and 8
        // then add their own edge frame.
        uiSprites.drawFrame(bufferGraphics, 63, 120, 118, 0, 0, 0);
        if (pageIndex == 0) {
            uiSprites.drawFrame(bufferGraphics, 64, 120, 118, 0, 0, 0);
            return;
        }
        if (pageIndex == 8) {
            uiSprites.drawFrame(bufferGraphics, 65, 120, 118, 0, 0, 0);
        }
    }

    private static void drawPageScreen() {
        screenGraphics.setClip(0, 0, 240, 300);
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int arrowFrame = 0;
        // The frame cycles through 14, 16 and 18 as frameCount advances. Adding 1 gives the
        // frame drawn on the left at x 68.
        switch (frameCount % 3) {
            case 0:
                arrowFrame = 14;
                break;
            case 1:
                arrowFrame = 16;
                break;
            case 2:
                arrowFrame = 18;
                break;
            default:
                break;
        }
        // The preview animations are cut to a 116 by 94 box at (62, 133). Each one is drawn and
        // then updated, so it moves one step per call.
        screenGraphics.setClip(62, 133, 116, 94);
        if (previewAnim1 != null) {
            previewAnim1.draw(screenGraphics, true);
            previewAnim1.update();
        }
        if (previewAnim2 != null) {
            previewAnim2.draw(screenGraphics, true);
            previewAnim2.update();
        }
        if (previewAnim3 != null) {
            previewAnim3.draw(screenGraphics, true);
            previewAnim3.update();
        }
        // The overlays get the full clip and are drawn after the previews, so they lie on top of
        // them.
        screenGraphics.setClip(0, 0, 240, 300);
        if (overlayAnim1 != null) {
            overlayAnim1.draw(screenGraphics, true);
            overlayAnim1.update();
        }
        if (overlayAnim2 != null) {
            overlayAnim2.draw(screenGraphics, true);
            overlayAnim2.update();
        }
        if (overlayAnim3 != null) {
            overlayAnim3.draw(screenGraphics, true);
            overlayAnim3.update();
        }
        if (overlayAnim4 != null) {
            overlayAnim4.draw(screenGraphics, true);
            overlayAnim4.update();
        }
        if (overlayAnim5 != null) {
            overlayAnim5.draw(screenGraphics, true);
            overlayAnim5.update();
        }
        if (overlayAnim6 != null) {
            overlayAnim6.draw(screenGraphics, true);
            overlayAnim6.update();
        }
        if (overlayAnim7 != null) {
            overlayAnim7.draw(screenGraphics, true);
            overlayAnim7.update();
        }
        if (overlayAnim8 != null) {
            overlayAnim8.draw(screenGraphics, true);
            overlayAnim8.update();
        }
        if (screen != 33) {
            // Page arrows: only the one pointing to an existing neighbour page is shown
            if (pageIndex == 0) {
                if (pageIndex < pageCount - 1) {
                    uiSprites.drawFrame(screenGraphics, arrowFrame, 172, 163, 0, 0, 0);
                }
            } else if (pageIndex == pageCount - 1) {
                uiSprites.drawFrame(screenGraphics, arrowFrame + 1, 68, 163, 0, 0, 0);
            } else {
                uiSprites.drawFrame(screenGraphics, arrowFrame, 172, 163, 0, 0, 0);
                uiSprites.drawFrame(screenGraphics, arrowFrame + 1, 68, 163, 0, 0, 0);
            }
        }
        drawPageHint(screenGraphics);
    }

    private static void drawPageHint(Graphics graphics) {
        graphics.setClip(0, 0, 240, 300);
        // Text 161 of group 2 is hidden on the last page and wraps within the full 240 width,
        // centred at x 120.
        if (pageIndex < pageCount - 1) {
            textFont.colorIndex = 1;
            textFont.drawWrappedString(graphics, getString(2, 161), 120, 249, 240, 3);
        }
    }

    private static void drawLoadingText(int frame) {
        if (messages != null) {
            // Entry 4 is drawn first. The drawString call presumably leaves its width in
            // SpriteBank.lastTextWidth for the next line to read.
            textFont.drawString(screenGraphics, messages[4], 120, 267, 33);
            // Entries 0 to 3 cycle with frame and start half a measured width right of centre.
            // With a width of 80 they start at x 160. The array needs at least five entries, and
            // frame must not be negative.
            textFont.drawString(screenGraphics, messages[frame % 4], 120 + (SpriteBank.lastTextWidth >> 1), 267, 36);
        }
    }
}
