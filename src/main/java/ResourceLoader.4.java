/*
 * Draws menu and map screens for a MIDP Canvas into Graphics targets, with every sprite, renderer
 * and index held in static fields shared by all methods. drawBackdrop and drawMapLayout clear a
 * 240x300 area and lay out fixed frames. drawMapLayout also rebuilds or clears the cursor, overlay
 * and arrow sprites, which later drawMenuItem calls move or recreate. drawMenuItem takes one
 * layout element's kind, id and position. It either draws text, chosen from the string tables by
 * menuSelection, cursorPos, selectedEntry or the packed currentLine entries, or stores that
 * position into a sprite or field. Renderer mode and spacing are static and persist, so each
 * branch sets them before drawing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Everything is static, so all methods read and write the same sprites, indices and buffer no
 * matter which instance makes the call.
 */
public final class ResourceLoader extends Canvas implements Runnable {
    public static String version = "x.x.x";
    /**
     * Holds the standard MIDP application-descriptor attribute name that carries the MIDlet
     * version.
     */
    public static String versionKey = "MIDlet-Version";
    /**
     * drawMenuItem compares this with 19, 40 and 50 to choose which index (currentLevel,
     * menuSelection or cursorPos) or which string a shared layout item shows.
     */
    public static int screen = 0;

    /**
     * Declared volatile so that a write from one thread is seen by another thread without locking;
     * the class implements Runnable.
     */
    public static volatile boolean running = false;
    /**
     * textRenderer and smallFont carry a mutable mode, and smallFont also a spacing, that persist
     * between calls, which is why every text branch assigns mode first.
     */
    public static Sprite hudSprites, textRenderer, smallFont, backSprite;

    /**
     * buttonRenderer supplies the backdrop, map and panel frames and the arrow sprites.
     * backgroundSheet supplies the cursor, actor and bottom sprites. cursorSprite3 supplies
     * dialogC and the per-scene icon frames.
     */
    public static Sprite backgroundSheet, buttonRenderer, cursorSprite3;
    public static int delayOffset = 0;
    /**
     * Several of these are created by drawMapLayout or drawMenuItem, then placed by later layout
     * items that write posX/posY as the pixel value shifted left by 8.
     */
    public static Sprite2 actorA, cursorSprite2, bottomOverlay, dialogC, dialogD,
            bottomSprite, actorG, actorK, arrowLeft, arrowRight, buttonPanel;
    /**
     * Marks which of the hint indices 0..11 (kind 67, id 1) have already been shown. It stays null
     * until that item is first drawn and is kept across calls, so a hint doesn't repeat until all
     * 12 have appeared.
     */
    public static boolean[] collisionFlags = null;
    public static int[][] menuRows;
    /**
     * One-based position of the current level in currentLine. levelCosts, levelGroups, flagBytes
     * and level strings are read at selectedEntry - 1.
     */
    public static int selectedEntry;
    /**
     * Packed entries: the low 16 bits go to getMessageText, and drawMapLayout tests bit
     * 0x00020000. Entry 0 is also compared whole with 52 and 81. Entries 1..length-3 become map
     * rows.
     */
    public static int[] currentLine;
    /**
     * Set by drawMapLayout to the row counter at the last entry it visited. Kinds 89 and 91 use it
     * as a currentLine index, and kind 96 uses it, minus one, as a levelCosts index.
     */
    public static int cursorY;
    public static int cursorX;
    /**
     * iconX and iconY receive the x and y of the id 3 item in kinds 91 and 92; the level-select
     * screen draws the lock and cost icons there.
     */
    public static int iconX;
    public static int iconY;
    /**
     * Values 0..2 pick strings 127..129 in kind 82; 3 or more draws nothing.
     */
    public static int maxDifficulty;
    /**
     * In kind 13, a menuSelection below, equal to or above this value picks one of three titles.
     */
    public static int sceneCount;
    /**
     * Under screen 19 it is shown as a one-based number and passed to countFlagsAt as currentLevel -
     * 1.
     */
    public static int currentLevel;
    /**
     * Zero-based; it is displayed as cursorPos + 1 and passed unchanged to countFlagsAt and the 17
     * + cursorPos string.
     */
    public static int cursorPos;

    /**
     * In the kind 74 totals, only entries equal to exactly 1 count. bestRanks values are instead
     * subtracted from 32 to choose an icon frame.
     */
    public static byte[] bestRanks, bonusFound, enemyFrameC, clearedLevels, enemyFrameE;
    /**
     * Both have nine rows. bonusGrid columns 0..3 pair with bonusFound, enemyFrameC, clearedLevels
     * and enemyFrameE in kind 74, and bonusFlags columns 2 and 3 add further counts.
     */
    public static byte[][] bonusGrid, bonusFlags;
    /**
     * Subtracted from countAllFlags() wherever a remaining total is shown (kind 94) or compared
     * with a level cost (kind 99).
     */
    public static int spentFlags = 0;
    /**
     * Read at selectedEntry - 1; a value of 1 makes kind 99 show string 192, ahead of the cost
     * check.
     */
    public static byte[] flagBytes;
    /**
     * Indexed by a one-based level minus one and compared with countAllFlags() - spentFlags.
     */
    public static final int[] levelCosts;
    /**
     * Maps a one-based level minus one to an offset from string 69 of table 1, used in the
     * blocked-level text.
     */
    public static final int[] levelGroups;
    /**
     * drawBackdrop and drawMapLayout paint here; drawMenuItem draws into the Graphics it is handed
     * instead.
     */
    public static Graphics bufferGraphics;
    /**
     * Selects per-option strings in several kinds, usually as a plain offset and, in kinds 38/39,
     * as a doubled offset.
     */
    public static int menuSelection;

    /**
     * Paints a black screen with two fixed buttonRenderer frames and touches no sprite state.
     */
    private static void drawBackdrop() {
        // Clears the whole 240x300 area with color 0 first, so nothing drawn earlier shows around
        // the frames.
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 300);
        // Both frames share x 120: frame 75 at y 238, then frame 74 at y 118.
        buttonRenderer.drawFrame(bufferGraphics, 75, 120, 238, 0, 0, 0);
        buttonRenderer.drawFrame(bufferGraphics, 74, 120, 118, 0, 0, 0);
    }


    /**
     * Resets the map screen's sprites and draws one row per visible currentLine entry below a
     * frame-87 background.
     */
    private static void drawMapLayout() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 300);
        // Clears the cursor and overlay sprites. Kinds 36, 38, 39, 75 and 94 check these for null,
        // so their position items do nothing until kind 27 id 21 recreates cursorSprite2.
        cursorSprite2 = null;
        bottomOverlay = null;
        // dialogC and bottomSprite are created at x 10000 with fixed states.
        dialogC = new Sprite2(10000, 0, cursorSprite3);
        dialogC.setState(0);
        dialogD = null;
        bottomSprite = new Sprite2(10000, 0, backgroundSheet);
        bottomSprite.setState(4);
        // The arrows start at x -256000, far left of the 240-wide area, until a kind 88 or 93 item
        // writes their real position. Kind 88 writes without a null check, so this method must run
        // before such items are laid out.
        arrowLeft = new Sprite2(-256000, 118, buttonRenderer);
        arrowLeft.setState(2);
        arrowRight = new Sprite2(-256000, 118, buttonRenderer);
        arrowRight.setState(3);
        // Drawn before the loop so the rows are painted over it.
        buttonRenderer.drawFrame(bufferGraphics, 87, 120, 118, 0, 0, 0);
        // The row counter starts at 1 and advances only when a row is drawn, so skipped entries
        // leave no gap.
        int col = 1;
        // Visits entries 1 to length-3; entry 0 and the last two entries never become rows.
        for (int index = 1; index <= currentLine.length - 3; index++) {
            // Assigned before drawing, so after the loop cursorY holds the counter at the last
            // entry visited, even if that entry was skipped.
            cursorY = col;
            // The current level's entry always gets a row with frame 88, whatever its flag bits.
            if (index == selectedEntry) {
                // Row y = 21 + col*33*300/220, multiplying before the integer division to keep
                // precision. col 1 gives 21 + 9900/220 = 66; col 2 gives 21 + 19800/220 = 111.
                buttonRenderer.drawFrame(bufferGraphics, 88, 120,
                        21 + col * 33 * 300 / 220, 0, 0, 0);
                col++;
            } else {
                // Other entries get a frame-89 row only when bit 0x00020000 is clear; with it set,
                // the entry is skipped and col stays put.
                if ((currentLine[index] & 0x00020000) == 0) {
                    buttonRenderer.drawFrame(bufferGraphics, 89, 120,
                            21 + col * 33 * 300 / 220, 0, 0, 0);
                    col++;
                }
            }
        }
    }

    /**
     * Shows string 196 of table 2, the same string kind 105 uses on screen 50, through showMessage
     * with the fixed arguments -3 and 47.
     */
    private static void startLevel() {
        showMessage(getString(2, 196), -3L, 47);
    }

    /**
     * kind picks a group, and id minus a per-kind base picks the element: kind 6 with id 22 hits
     * case 1. Pairs that match no case do nothing. Positions stored into sprites are shifted left
     * by 8, so x 120 becomes 30720.
     */
    private static void drawMenuItem(Graphics graphics, int id, int kind, int x, int y) {
        switch (kind) {
            case 6:
                switch (id - 21) {
                    case 0:
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, getString(2, 163),
                                x, y, 3);
                        break;
                    case 1:
                        smallFont.mode = 0;
                        // Appends a one-based number: cursorPos 0 shows string 165 followed by "
                        // 1".
                        smallFont.drawText(graphics, new StringBuffer().append(getString(2,
                                        165)).append(" ").append(cursorPos +
                                        1).toString(),
                                x, y, 3);
                        break;
                }
                break;
            case 34:
                switch (id - 6) {
                    case 0:
                        smallFont.mode = 0;
                        smallFont.drawText(graphics, getString(2, 200),
                                x, y, 3);
                        break;
                }
                break;
            case 13:
                switch (id) {
                    case 0:
                        // With sceneCount 5, selections 0..4 show string 166, 5 shows string 167,
                        // and 6 or more show string 2.
                        if (menuSelection < sceneCount) {
                            textRenderer.mode = 5;
                            textRenderer.drawText(graphics, getString(2, 166),
                                    x,
                                    y, 6);
                        } else if (menuSelection == sceneCount) {
                            textRenderer.mode = 5;
                            textRenderer.drawText(graphics, getString(2, 167),
                                    x,
                                    y, 6);
                        } else if (menuSelection > sceneCount) {
                            textRenderer.mode = 5;
                            textRenderer.drawText(graphics, getString(2, 2),
                                    x, y,
                                    6);
                        }
                        break;
                    case 1:
                        if (menuSelection < sceneCount) {
                            // The icon frame counts down from 32, so an bestRanks value of 3
                            // gives frame 29. It is drawn only under the same menuSelection <
                            // sceneCount test as the title.
                            cursorSprite3.drawFrame(graphics,
                                    32 - bestRanks[menuSelection],
                                    x, y, 0, 0, 0);
                        }
                        break;
                }
                break;
            case 57:
                switch (id - 10) {
                    case 0:
                        // The panel is created only when entry 0 as a whole is neither 52 nor 81;
                        // otherwise buttonPanel keeps whatever it held before.
                        if (currentLine[0] != 52 && currentLine[0] != 81) {
                            buttonPanel = new Sprite2(120, 118,
                                    buttonRenderer);
                            buttonPanel.setState(15);
                        }
                        break;
                }
                break;
            case 37:
                switch (id - 7) {
                    case 0:
                        smallFont.mode = 2;
                        smallFont.drawText(graphics, getString(2, 168),
                                x, y, 3);
                        break;
                    case 1:
                        textRenderer.mode = 5;
                        // Per-option text at 51 + menuSelection.
                        textRenderer.drawText(graphics, getString(2, 51 + menuSelection),
                                x, y, 200, 3);
                        break;
                }


                break;
            case 12:
                switch (id - 17) {
                    case 0:
                        smallFont.mode = 0;
                        smallFont.drawText(graphics, getString(2, 0),
                                x, y, 3);
                        break;
                    case 1:
                        textRenderer.mode = 5;
                        // cursorPos 0 gives string 17, cursorPos 1 gives 18, and so on.
                        textRenderer.drawText(graphics, getString(2, 17 + cursorPos),
                                x, y, 210, 3);
                        break;
                    case 2:
                        textRenderer.mode = 0;
                        textRenderer.drawText(graphics, getString(2, 174),
                                x, y, 240, 6);
                        break;
                    case 3:
                        textRenderer.mode = 0;
                        // Shows the count at cursorPos over a fixed 10, such as "4/10".
                        textRenderer.drawText(graphics, new StringBuffer().append(countFlagsAt(cursorPos)).append("/").append(10).toString(),
                                x, y, 240, 10);
                        break;
                    case 7:
                        // actorG is replaced by a new sprite at this item's position, and actorK
                        // is cleared at the same time.
                        actorG = new Sprite2(x, y, backgroundSheet);
                        actorG.setState(2);
                        actorK = null;
                        break;
                }
                break;
            case 82:
                switch (id - 20) {
                    case 0:
                        smallFont.mode = 0;
                        smallFont.drawText(graphics, getString(1, 61),
                                x, y, 3);
                        break;
                    case 1:
                        // Only maxDifficulty values 0..2 have a string (127..129); higher values
                        // leave the slot empty.
                        if (maxDifficulty < 3) {
                            textRenderer.mode = 1;
                            textRenderer.drawText(graphics, getString(2, 127 + maxDifficulty),
                                    x, y, 220, 3);
                        }
                        break;
                    case 2:
                        // Unlike kinds 42 and 57, this panel takes the item's y instead of the
                        // fixed 118.
                        buttonPanel = new Sprite2(120, y,
                                buttonRenderer);
                        buttonPanel.setState(14);
                        break;
                }
                break;
            case 67:
                switch (id) {
                    case 0:
                        textRenderer.mode = 6;
                        textRenderer.drawText(graphics, getString(2, 172),
                                x, y, 3);
                        break;
                    case 1:
                        // Pick a random index not used yet; once all 12 are used, start over
                        int all = 1;
                        // The array is allocated on first use. all starts at 1 and drops to 0 once
                        // any unmarked slot is seen, so it stays 1 only when every slot is marked.
                        if (collisionFlags == null) {
                            collisionFlags = new boolean[12];
                            for (int i = 0; i < 12; i++) {
                                collisionFlags[i] = false;
                            }
                            all = 0;
                        } else {
                            for (int i = 0; i < 12; i++) {
                                if (!collisionFlags[i]) {
                                    all = 0;
                                }
                            }
                        }
                        // When all 12 have been shown, the markers are cleared to start a new
                        // round, which leaves unmarked indices for the loop below.
                        if (all != 0) {
                            for (int i = 0; i < 12; i++) {
                                collisionFlags[i] = false;
                            }
                        }
                        int pick = 0;
                        boolean taken = true;
                        // Keeps drawing until it lands on an unmarked index. Re-marking an already
                        // marked index changes nothing, and the chosen one gets marked. With 0..10
                        // used, only a pick of 11 ends the loop.
                        while (taken) {
                            pick = nextRandom() % 12;
                            taken = collisionFlags[pick];
                            collisionFlags[pick] = true;
                        }
                        textRenderer.mode = 1;
                        // Shows string 64 + pick.
                        textRenderer.drawText(graphics,
                                getString(2, 64 +
                                        pick),
                                x, y, 200, 3);
                        break;
                    case 2:
                        // ids 2 and 3 both draw the gradient at this item's y; x is not passed.
                        drawGradient(graphics, y);
                        break;
                    case 3:
                        drawGradient(graphics, y);
                        break;
                }
                break;
            case 87:
                switch (id - 6) {
                    case 0:
                        smallFont.mode = 0;
                        smallFont.drawText(graphics, getString(2, 198),
                                x, y, 3);
                        break;
                }
                break;
            case 68:
                switch (id - 4) {
                    case 0:
                        smallFont.mode = 1;
                        smallFont.drawText(graphics, getString(2, 2),
                                x, y, 3);
                        break;
                }
                break;
            case 42:
                switch (id - 20) {
                    case 0:
                        smallFont.mode = 0;
                        smallFont.drawText(graphics,
                                getMessageText(currentLine[0] &
                                        0xFFFF),
                                x, y, 3);
                        break;
                    case 1:
                        // The panel sits at the fixed position (120,118), whatever x and y the
                        // item carries.
                        buttonPanel = new Sprite2(120, 118, buttonRenderer);
                        buttonPanel.setState(14);
                        break;
                }
                break;
            case 52:
                switch (id - 2) {
                    case 0:
                        smallFont.mode = 0;
                        smallFont.drawText(graphics, getMessageText(
                                        currentLine[0] & 0xFFFF), x,
                                y, 3);
                        break;
                }
                break;
            case 39:
                switch (id - 4) {
                    case 0:
                        smallFont.mode = 2;
                        // Kinds 38 and 39 read interleaved string pairs. Kind 38 uses 48 +
                        // 2*menuSelection and 45 + 2*menuSelection; kind 39 uses the next string
                        // of each. menuSelection 1 gives 50 and 47 in kind 38, and 51 and 48 here.
                        smallFont.drawText(graphics,
                                getString(2, 48 +
                                        (menuSelection << 1) + 1),
                                x, y, 3);
                        break;
                    case 1:
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics,
                                getString(2, 45 + (menuSelection << 1) +
                                        1),
                                x, y, 150, 3);
                        break;
                    case 2:
                        if (bottomOverlay != null) {
                            // The overlay moves only if one exists; drawMapLayout sets it to null.
                            bottomOverlay.posX = x << 8;
                            bottomOverlay.posY = y << 8;
                        }
                        break;
                }
                break;
            case 38:
                switch (id - 6) {
                    case 0:
                        smallFont.mode = 0;
                        smallFont.drawText(graphics, getString(2, 202), x,
                                y, 3);
                        break;
                    case 1:
                        smallFont.mode = 2;
                        // The even member of the pair: menuSelection 2 gives string 52.
                        smallFont.drawText(graphics, getString(2, 48 +
                                        (menuSelection << 1)),
                                x, y, 3);
                        break;
                    case 2:
                        if (cursorSprite2 != null) {
                            // Places the cursor sprite created by kind 27 id 21; it is skipped
                            // while the sprite is null.
                            cursorSprite2.posX = x << 8;
                            cursorSprite2.posY = y << 8;
                        }
                        break;
                    case 3:
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics,
                                getString(2, 45 + (menuSelection << 1)),
                                x, y, 150, 3);
                        break;
                }
                break;
            case 92:
                switch (id - 2) {
                    case 0:
                        textRenderer.mode = 3;
                        // Text for the current level's entry. The next id records its own position
                        // in iconX and iconY instead of drawing.
                        textRenderer.drawText(graphics, getMessageText(currentLine[selectedEntry] & 0xFFFF), x, y, 6);
                        break;
                    case 1:
                        iconX = x;
                        iconY = y;
                        break;
                }
                break;
            case 89:
                switch (id - 12) {
                    case 0:
                        textRenderer.mode = 5;
                        // Uses cursorY, the row counter left by drawMapLayout, as the currentLine
                        // index.
                        textRenderer.drawText(graphics, getMessageText(currentLine[cursorY] & 0xFFFF), x, y, 6);
                        break;
                }
                break;
            case 75:
                switch (id - 7) {
                    case 3:
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, getString(2, 195), x, y, 160, 6);
                        break;
                    case 4:
                        if (bottomOverlay != null) {
                            bottomOverlay.posX = x << 8;
                            bottomOverlay.posY = y << 8;
                        }
                        break;
                    case 5:
                        textRenderer.mode = 5;
                        // Appending an empty string turns spentFlags into text.
                        textRenderer.drawText(graphics, new StringBuffer().append(spentFlags).append("").toString(), x, y, 10);
                        break;
                }
                break;
            case 88:
                switch (id - 16) {
                    case 0:
                        textRenderer.mode = 0;
                        textRenderer.drawText(graphics, getMessageText(currentLine[selectedEntry] & 0xFFFF), x, y, 6);
                        break;
                    case 2:
                        // Writes without a null check; the arrows must already exist from
                        // drawMapLayout.
                        arrowLeft.posX = x << 8;
                        arrowLeft.posY = y << 8;
                        break;
                    case 3:
                        arrowRight.posX = x << 8;
                        arrowRight.posY = y << 8;
                        break;
                }
                break;
            case 27:
                switch (id - 18) {
                    case 0:
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, getString(2, 174),
                                x, y, 3);
                        break;
                    case 2:
                        textRenderer.mode = 5;
                        // Which count to show depends on screen: 40 uses menuSelection, 19 uses
                        // currentLevel - 1, and others use cursorPos. Kind 26 labels the matching
                        // one-based number, so cursorPos 2 counts at 2 and is labelled 3.
                        if (screen == 40) {
                            textRenderer.drawText(graphics, new StringBuffer().append(countFlagsAt(menuSelection)).append("X").toString(),
                                    x, y, 3);
                        } else if (screen == 19) {
                            textRenderer.drawText(graphics, new StringBuffer().append(countFlagsAt(currentLevel - 1)).append("X").toString(),
                                    x, y, 3);
                        } else {
                            textRenderer.drawText(graphics, new StringBuffer().append(countFlagsAt(cursorPos)).append("X").toString(),
                                    x, y, 3);
                        }
                        break;
                    case 3:
                        // Recreates the cursor sprite that drawMapLayout cleared; kinds 36, 38 and
                        // 94 then move it.
                        cursorSprite2 = new Sprite2(x, y, backgroundSheet);
                        cursorSprite2.setState(2);
                        break;
                }
                break;
            case 26:
                switch (id - 13) {
                    case 0:
                        smallFont.mode = 0;
                        // Builds string 165, the one-based number and string 31, separated by
                        // spaces, with the same screen-based choice as kind 27.
                        if (screen == 40) {
                            smallFont.drawText(graphics,
                                    new StringBuffer().append(getString(2,
                                            165)).append(" ").append(menuSelection +
                                            1).append(" ").append(getString(2,
                                            31)).toString(),
                                    x, y, 3);
                        } else if (screen == 19) {
                            smallFont.drawText(graphics,
                                    new StringBuffer().append(getString(2,
                                            165)).append(" ").append(currentLevel).append(" ").append(getString(2,
                                            31)).toString(),
                                    x, y, 3);
                        } else {
                            smallFont.drawText(graphics,
                                    new StringBuffer().append(getString(2,
                                            165)).append(" ").append(cursorPos +
                                            1).append(" ").append(getString(2,
                                            31)).toString(),
                                    x, y, 3);
                        }
                        break;
                }
                break;
            case 93:
                switch (id - 2) {
                    case 0:
                        smallFont.mode = 0;
                        smallFont.drawText(graphics, getString(1, 68),
                                x, y, 3);
                        break;
                    case 1:
                        if (arrowLeft != null) {
                            arrowLeft.posX = x << 8;
                            arrowLeft.posY = y << 8;
                        }
                        break;
                    case 2:
                        if (arrowRight != null) {
                            arrowRight.posX = x << 8;
                            arrowRight.posY = y << 8;
                        }
                        break;
                }
                break;
            case 105:
                switch (id - 2) {
                    case 0:
                        smallFont.mode = 0;
                        if (screen == 50) {
                            // Screen 50 picks string 196, and other screens pick 205. The string
                            // goes to textRenderer.setText and is drawn with smallFont at spacing
                            // 9, which stays set for later smallFont calls.
                            textRenderer.setText(getString(2, 196));
                            smallFont.spacing = 9;
                            smallFont.drawText(graphics, getString(2, 196),
                                    x,
                                    y,
                                    220, 3);
                        } else {
                            textRenderer.setText(getString(2, 205));
                            smallFont.spacing = 9;
                            smallFont.drawText(graphics, getString(2, 205),
                                    x,
                                    y,
                                    220, 3);
                        }
                        break;
                }
                break;
            case 51:
                switch (id - 10) {
                    case 0:
                        smallFont.mode = 2;
                        smallFont.drawText(graphics,
                                getString(2, 207),
                                x,
                                y,
                                3);
                        break;
                }
                break;
            case 94:
                switch (id - 8) {
                    case 0:
                        textRenderer.mode = 0;
                        textRenderer.drawText(graphics,
                                getString(2, 189),
                                x,
                                y,
                                6);
                        break;
                    case 1:
                        if (cursorSprite2 != null) {
                            cursorSprite2.posX = x << 8;
                            cursorSprite2.posY = y << 8;
                        }
                        break;
                    case 2:
                        textRenderer.mode = 0;
                        // Shows countAllFlags() minus spentFlags: 40 and 10 give "X30". Kind 99
                        // compares this same difference with the level cost.
                        textRenderer.drawText(graphics, new StringBuffer().append("X").append(countAllFlags() - spentFlags).toString(),
                                x, y, 6);
                        break;
                    case 5:
                        // An unblocked level shows its own string, 117 + (selectedEntry - 1). A
                        // blocked one shows the table-1 group string at 69 +
                        // levelGroups[selectedEntry - 1], followed by string 193.
                        if (!isLevelBlocked(selectedEntry - 1)) {
                            textRenderer.mode = 5;
                            textRenderer.drawText(graphics, getString(2, 117 +
                                            (selectedEntry - 1)), x,
                                    y, 200, 3);
                        } else {
                            textRenderer.mode = 5;
                            textRenderer.drawText(graphics,
                                    new StringBuffer().append(getString(1, 69 + levelGroups[selectedEntry - 1])).append(" ").append(getString(2, 193)).toString(),
                                    x,
                                    y,
                                    200, 3);
                        }
                        break;
                    case 7:
                        // Only unblocked levels 12..15 get this label, numbered selectedEntry - 9,
                        // so level 14 shows "X5".
                        if (selectedEntry > 11 && selectedEntry < 16) {
                            if (!isLevelBlocked(selectedEntry - 1)) {
                                smallFont.mode = 2;
                                smallFont.drawText(graphics,
                                        new StringBuffer().append("X").append((selectedEntry - 12) + 3).toString(),
                                        x,
                                        y,
                                        6);
                            }
                        }
                        break;
                }
                break;
            case 74:
                // i and count are declared before the inner switch so the counting cases share
                // them; both start at 0 on every call.
                int i = 0;
                int count = 0;
                switch (id - 21) {
                    case 0:
                        smallFont.mode = 0;
                        smallFont.drawText(graphics, getString(2, 174),
                                x, y, 3);
                        break;
                    case 3:
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, getString(2, 153),
                                x, y, 6);
                        break;
                    case 4:
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, getString(2, 154),
                                x, y, 6);
                        break;
                    case 5:
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, getString(2, 155),
                                x, y, 6);
                        break;
                    case 6:
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, getString(2, 156),
                                x, y, 6);
                        break;
                    case 7:
                        // Adds the bonusFound entries equal to 1 and the nine bonusGrid column-0
                        // entries equal to 1, then shows the sum over a fixed 18.
                        for (i = 0; i < bonusFound.length; i++) {
                            if (bonusFound[i] == 1) {
                                ++count;
                            }
                        }
                        for (i = 0; i < 9; i++) {
                            if (bonusGrid[i][0] == 1) {
                                ++count;
                            }
                        }
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, new StringBuffer().append(count).append("/").append(18).toString(), x, y, 10);
                        break;
                    case 8:
                        // Same scheme with enemyFrameC and bonusGrid column 1, over 18.
                        for (i = 0; i < enemyFrameC.length; i++) {
                            if (enemyFrameC[i] == 1) {
                                ++count;
                            }
                        }
                        for (i = 0; i < 9; i++) {
                            if (bonusGrid[i][1] == 1) {
                                ++count;
                            }
                        }
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, new StringBuffer().append(count).append("/").append(18).toString(), x, y, 10);
                        break;
                    case 9:
                        // Column 2 of both bonusGrid and bonusFlags is added, so this total is
                        // shown over 27 instead of 18.
                        for (i = 0; i < clearedLevels.length; i++) {
                            if (clearedLevels[i] == 1) {
                                ++count;
                            }
                        }
                        for (i = 0; i < 9; i++) {
                            if (bonusGrid[i][2] == 1) {
                                ++count;
                            }
                            if (bonusFlags[i][2] == 1) {
                                ++count;
                            }
                        }
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, new StringBuffer().append(count).append("/").append(27).toString(), x, y, 10);
                        break;
                    case 10:
                        // Same scheme as the previous case, with enemyFrameE and column 3 of both
                        // grids.
                        for (i = 0; i < enemyFrameE.length; i++) {
                            if (enemyFrameE[i] == 1) {
                                ++count;
                            }
                        }
                        for (i = 0; i < 9; i++) {
                            if (bonusGrid[i][3] == 1) {
                                ++count;
                            }
                            if (bonusFlags[i][3] == 1) {
                                ++count;
                            }
                        }
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, new StringBuffer().append(count).append("/").append(27).toString(), x, y, 10);
                        break;
                    case 11:
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, getString(2, 188), x, y, 6);
                        break;
                    case 13:
                        textRenderer.mode = 5;
                        // Overall countAllFlags() over a fixed 90, without subtracting spentFlags.
                        textRenderer.drawText(graphics, new StringBuffer().append(countAllFlags()).append("/").append(90).toString(), x, y, 10);
                        break;
                }
                break;
            case 91:
                switch (id - 2) {
                    case 0:
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics, getMessageText(currentLine[cursorY] & 0xFFFF), x, y, 6);
                        break;
                    case 1:
                        iconX = x;
                        iconY = y;
                        break;
                }
                break;
            case 96:
                switch (id - 40) {
                    case 0:
                        textRenderer.mode = 5;
                        // Cost of the level at row cursorY, read with the one-based row minus one.
                        textRenderer.drawText(graphics, new StringBuffer().append(levelCosts[cursorY - 1]).append("X").toString(), x, y, 10);
                        break;
                }
                break;
            case 36:
                switch (id - 13) {
                    case 0:
                        smallFont.mode = 0;
                        smallFont.drawText(graphics, getString(2, 201), x, y, 3);
                        break;
                    case 1:
                        smallFont.mode = 2;
                        // Label at 57 + menuSelection; the body text below uses 54 +
                        // menuSelection.
                        smallFont.drawText(graphics, getString(2, 57 +
                                        menuSelection), x, y,
                                3);
                        break;
                    case 2:
                        textRenderer.mode = 5;
                        textRenderer.drawText(graphics,
                                getString(2, 54 + menuSelection), x,
                                y, 120, 3);
                        break;
                    case 3:
                        if (cursorSprite2 != null) {
                            // Moves the cursor sprite only when it exists; drawMapLayout leaves it
                            // null.
                            cursorSprite2.posX = x << 8;
                            cursorSprite2.posY = y << 8;
                        }
                        break;
                }
                break;
            case 99:
                switch (id - 4) {
                    case 0:
                        textRenderer.mode = 3;
                        // flagBytes equal to 1 wins and shows string 192. Otherwise string 190
                        // shows when countAllFlags() - spentFlags reaches the level cost (40 - 10 =
                        // 30 against a cost of 25), else string 191.
                        if (flagBytes[selectedEntry - 1] == 1) {
                            textRenderer.drawText(graphics,
                                    getString(2, 192), x, y, 3);
                        } else if ((countAllFlags() - spentFlags) >= levelCosts[selectedEntry - 1]) {
                            textRenderer.drawText(graphics,
                                    getString(2, 190), x, y, 3);
                        } else {
                            textRenderer.drawText(graphics,
                                    getString(2, 191), x, y, 3);
                        }
                        break;
                }
                break;
        }
    }
}
