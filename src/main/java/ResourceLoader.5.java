/*
 * Runs the per-frame logic and drawing for several game screens: text entry, paged help, scrolling
 * credits, the in-game frame with its level-end panel, the pause menu, paged story messages and a
 * press-key prompt. All state is held in static fields, so each screen method reads inputMask and
 * heldKeys, draws to screenGraphics, and hands control on by changing screen and calling pushState
 * or popState. Most screens set frameCount back to 0 when they are entered, so the first frame
 * they run (frameCount == 1) does the one-time drawing. A non-zero redrawFlag forces a full
 * repaint. Off-screen work is drawn through bufferGraphics and shown by copying backgroundImage to
 * the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class ResourceLoader extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static int frameTicks;
    public static int screen;
    public static int timer;
    public static int previousScreen;
    /**
     * Frame counter of the current screen. Screens set it to 0 on entry, and the value 1 marks the
     * first frame they run, which does the one-time drawing.
     */
    public static int frameCount = 0;
    /**
     * Counts the frames since a confirm or cancel action was armed in the message and level-end
     * screens. While it is above 0, frameCount stops advancing and handleCommand(fadeLevel) may
     * run.
     */
    public static int blinkTick = 0;
    /**
     * Holds the input bit that armed the pending action (32768 or 65536 in updateMessageScroll),
     * or -1 once that action is done.
     */
    public static int fadeLevel = 0;
    public static int exitCode = 0;
    public static int frameTick;
    public static boolean paused = false;
    public static Sprite textRenderer;
    public static Sprite smallFont;
    public static Sprite backSprite;
    public static Sprite[] sprites;
    public static Sprite fontLarge;
    public static Sprite backgroundSheet;
    public static Sprite fontHeader;
    public static Sprite buttonRenderer;
    public static Sprite bgSprite;
    public static Sprite cursorSprite3;
    public static int menuIndex = 0;
    public static int hintCount = 0;
    public static Sprite[] fontCache;
    public static Sprite2 cursorSprite;
    public static Sprite2 helpPanel;
    public static Sprite2 arrowLeft;
    public static Sprite2 arrowRight;
    public static Sprite2 buttonPanel;
    public static Sprite2 camera;
    public static Sprite2 player;
    public static Sprite2 focusTarget;
    public static boolean cheatArmed;
    public static int levelEndState;
    /**
     * Any non-zero value makes the next frame of a screen repaint its static parts; the screens
     * store 0 after repainting and -1 to ask for another repaint.
     */
    public static int redrawFlag;
    public static int[][] menuRows;
    public static int drawnCount;
    public static Graphics screenGraphics;
    public static int queueLength;
    public static int selectedEntry;
    public static int[] currentLine;
    public static int lastHelpPage;
    public static int helpPage;
    /**
     * Y offset of each credits line within the whole scroll, or -1 for lines that only add
     * spacing. Offsets rise with the index, which lets the drawing loop stop early.
     */
    public static int[] lineOffsets;
    /**
     * Total length of the credits scroll in pixels, set by initScrollText; scrollPosition wraps to
     * 0 when it reaches this value.
     */
    public static int scrollLength;
    public static int scrollPosition;
    public static int lastLine;
    /**
     * Ring slot (0..21) of the most recently drawn 12-pixel text row in the credits back buffer.
     */
    public static int lineCounter;
    /**
     * Credits scroll speed in 8.8 fixed point: 512 moves 2 pixels per frame and 2048 moves 8.
     */
    public static int scrollSpeed;
    public static int maxDifficulty;
    public static int stageCounter;
    public static int ammo;
    public static int difficulty;
    public static int currentLevel;
    public static int killCount;
    public static int animStep;
    public static int animOffset;
    public static int spentFlags;
    public static int speedLevel;
    public static boolean needsClear;
    /**
     * Index of the message page now shown. It starts at -1 so that the first increment selects
     * page 0.
     */
    public static int messagePage;
    /**
     * Index of the last message page (page count minus one), not the number of pages.
     */
    public static int lastMessagePage;
    /**
     * Number of characters of currentText revealed so far by the typewriter effect.
     */
    public static int charIndex;
    /**
     * Number of frames the reveal of the current page should take: 3 per word-and-separator group.
     */
    public static int revealFrames;
    public static String currentText;
    public static String[] textLines;
    public static int flashFlags;
    public static int buildRoundState;
    public static int messageId;
    public static int bannerHeight;
    public static Sprite2[] buttonPanels;
    public static Sprite2[] effectBuffer;
    public static Sprite2[] activeSprites;
    public static int actorCount;
    public static Sprite2[] bulletSlots;
    public static int enemyCount;
    public static Sprite2[] bonusPanels;
    public static int bonusPanelCount;
    public static Sprite2[] enemyPanels;
    public static Sprite2[] bulletSprites;
    public static Sprite2[] effectSlots;
    public static Sprite2[] npcPanels;
    public static int npcPanelCount;
    public static Sprite2[] coinSprites;
    public static Sprite2[] crateSprites;
    public static int crateSpriteCount;
    public static Sprite2[] coinPanels;
    public static int coinPanelCount;
    public static Sprite2[] doorPanels;
    public static Sprite2[] keySlots;
    public static Sprite2[] bossSprites;
    public static Sprite2[] portalSlots;
    public static Sprite2[] blockSlots;
    public static Sprite2[] bridgePanels;
    public static Sprite2[] beamSprites;
    public static Sprite2[] gatePanels;
    public static Sprite2[] effectObjects;
    public static Sprite2[] coinSlots;
    public static Sprite2[] gemSlots;
    public static Sprite2[] chestPanels;
    public static Sprite2[] rockSprites;
    public static Sprite2[] bookPanels;
    public static Sprite2[] propSprites;
    public static Sprite2[] decorSprites;
    public static Sprite2[] fanSlots;
    public static Sprite2[] droneSprites;
    public static Sprite2[] fireSlots;
    public static Sprite2[] crateSlots;
    public static Sprite2[] exitSlots;
    public static Sprite2[] beltSlots;
    public static Sprite2[] bellPanels;
    public static boolean cinematicMode;
    public static boolean cinematicSkip;
    public static Sprite2 dialogPanel;
    public static Sprite2 focusSprite;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    public static int cameraX3;
    public static int cameraLockY;
    public static int heldKeys;
    /**
     * Bits tested for one-shot actions in every screen; heldKeys is tested instead where the
     * action lasts while a key is held, such as the credits scroll speed.
     */
    public static int inputMask;
    public static boolean hasExtraLevels;

    /**
     * Converts the input bits into one code for GameState.handleKey. A key from the second chain
     * replaces any code set by the first chain (21 or 32), and 0 is passed when no bit matches.
     * The state is popped once handleKey reports true, but GameState still paints that last frame.
     */
    private static void updateTextEntry() {
        int keyCode = 0;
        if ((inputMask & 1024) != 0) {
            keyCode = 21;
        } else if ((inputMask & 2048) != 0) {
            keyCode = 32;
        }
        if ((inputMask & 4096) != 0) {
            keyCode = 23;
        } else if ((inputMask & 8192) != 0) {
            keyCode = 24;
        } else if ((inputMask & 32768) != 0) {
            keyCode = 26;
        } else if ((inputMask & 81952) != 0) {
            keyCode = 25;
        } else if ((inputMask & 524288) != 0) {
            keyCode = 11;
        } else if ((inputMask & 1) != 0) {
            keyCode = 1;
        } else if ((inputMask & 2) != 0) {
            keyCode = 2;
        } else if ((inputMask & 4) != 0) {
            keyCode = 3;
        } else if ((inputMask & 8) != 0) {
            keyCode = 4;
        } else if ((inputMask & 16) != 0) {
            keyCode = 5;
        } else if ((inputMask & 32) != 0) {
            keyCode = 6;
        } else if ((inputMask & 64) != 0) {
            keyCode = 7;
        } else if ((inputMask & 128) != 0) {
            keyCode = 8;
        } else if ((inputMask & 256) != 0) {
            keyCode = 9;
        } else if ((inputMask & 512) != 0) {
            keyCode = 10;
        }
        if (GameState.handleKey(keyCode)) {
            popState();
        }
        GameState.paint(screenGraphics);
    }

    /**
     * Shows one page of help text, chosen by helpPage, and lets the user cycle through the pages
     * with wraparound. The page is composed into the buffer only when frameCount is 1, and the
     * buffer is copied to the screen on every frame.
     */
    private static void updateHelpScreen() {
        ++frameCount;
        if ((inputMask & 32768) != 0) {
            popState();
            redrawFlag = -1;
            return;
        }
        if ((inputMask & 65536) != 0) {
            // helpPage runs over 0..lastHelpPage. The modulo wraps it back to 0 after the last
            // page, and setting frameCount to 1 forces the new page to be redrawn this frame.
            ++helpPage;
            helpPage %= lastHelpPage + 1;
            frameCount = 1;
        } else if ((inputMask & 8256) != 0) {
            ++helpPage;
            helpPage %= lastHelpPage + 1;
            frameCount = 1;
        } else if ((inputMask & 4112) != 0) {
            // Adding lastHelpPage and taking the modulo steps back one page without going
            // negative. For example, with lastHelpPage 3 and helpPage 0, 0+3 gives 3, and 3 % 4 is
            // 3, the last page.
            helpPage += lastHelpPage;
            helpPage %= lastHelpPage + 1;
            frameCount = 1;
        }
        if (frameCount == 1) {
            bufferGraphics.setClip(0, 0, 240, 300);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 240, 300);
            drawGradient(bufferGraphics, 52);
            drawGradient(bufferGraphics, 257);
            textRenderer.fontStyle = 6;
            textRenderer.drawString(bufferGraphics, getString(1, 8), 120, 32, 17);
            textRenderer.fontStyle = 1;
            textRenderer.drawWrapped(bufferGraphics, getString(2, 210 + helpPage), 120, 140, 240, 3);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(100, 290, 41, 10);
            drawStatus(bufferGraphics, 84, 91);
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lays out the 137 credits strings once and resets the scroll state before switching to screen
     * 10.
     */
    private static void initScrollText() {
        lineOffsets = new int[137];
        int y = 0;
        for (int line = 0; line < 137; ++line) {
            lineOffsets[line] = -1;
            String string;
            // An empty string adds a 12-pixel gap, a leading '*' adds 48 pixels and a leading '-'
            // adds 4 pixels. None of these is drawn, so each keeps the offset -1.
            if ((string = getString(2, 212 + line)).length() == 0) {
                y += 12;
                continue;
            }
            if (string.charAt(0) == '*') {
                y += 48;
                continue;
            }
            if (string.charAt(0) == '-') {
                y += 4;
                continue;
            }
            lineOffsets[line] = y;
            y += 12;
        }
        // The total height plus 100 pixels of trailing space, rounded down to a multiple of 16.
        // For example, a height of 1000 gives 1100 & -16 = 1088.
        scrollLength = y + 100 & -16;
        scrollPosition = 0;
        lastLine = -1;
        lineCounter = 0;
        scrollSpeed = 512;
        frameCount = 0;
        redrawFlag = -1;
        screen = 10;
        bufferGraphics.setClip(0, 0, 264, 330);
        bufferGraphics.setColor(-16777216);
        bufferGraphics.fillRect(0, 0, 264, 330);
    }

    /**
     * Draws one frame of the looping credits. Text rows are rendered into the back buffer only
     * when the scroll crosses into a new 12-pixel row, and the screen is then filled from the
     * buffer in up to two pieces.
     */
    private static void drawScrollingCredits() {
        ++frameCount;
        if ((inputMask & 32768) != 0) {
            // Dropping the offsets means initScrollText must run again before the credits are
            // shown next time.
            lineOffsets = null;
            popState();
            bufferGraphics.setClip(0, 0, 240, 300);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 300);
            return;
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            screenGraphics.setClip(0, 0, 240, 300);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 240, 300);
            drawGradient(screenGraphics, 52);
            drawGradient(screenGraphics, 257);
            drawStatus(screenGraphics, 84, 91);
        }
        int targetSpeed;
        if ((heldKeys & 2304) != 0) {
            targetSpeed = 2048;
        } else if ((heldKeys & 1028) != 0) {
            targetSpeed = 0;
        } else {
            targetSpeed = scrollSpeed;
        }
        // Eases the speed a quarter of the way toward the target each frame. For example, from 512
        // with the fast key held, (1536+2048)/4 gives 896, which moves 3 pixels this frame.
        scrollSpeed = (3 * scrollSpeed + targetSpeed) / 4;
        scrollPosition += scrollSpeed >> 8;
        if (scrollPosition >= scrollLength) {
            lastLine = -1;
            scrollPosition = 0;
        }
        // topRow is the index of the 12-pixel row at the top of the view, and rowOffset is the
        // pixel offset within that row.
        int topRow = scrollPosition / 12;
        int rowOffset = scrollPosition % 12;
        // The back buffer is used as a ring of 22 text rows (264 px high).
        if (topRow != lastLine) {
            lastLine = topRow;
            ++lineCounter;
            if (lineCounter == 22) {
                lineCounter = 0;
            }
            int slotY;
            // The new row goes into the slot just before lineCounter, wrapping from -12 to 252 for
            // slot 0.
            if ((slotY = (lineCounter - 1) * 12) < 0) {
                slotY += 264;
            }
            bufferGraphics.setClip(0, slotY, 240, 12);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, slotY, 240, 12);
            int rowY = topRow * 12;
            // Draws every laid-out line whose offset lies within 12 pixels of this row's start,
            // clipped to the row's slot. Because offsets rise with the index, the loop can stop at
            // the first line that lies below the row.
            for (int line = 0; line < 137; ++line) {
                int lineY;
                if ((lineY = lineOffsets[line]) >= 0 && lineY + 12 >= rowY) {
                    if (lineY > rowY + 12) {
                        break;
                    }
                    String string = getString(2, 212 + line);
                    if (line == 1) {
                        string = new StringBuffer().append(string).append(version).toString();
                    }
                    textRenderer.fontStyle = 1;
                    textRenderer.drawString(bufferGraphics, string, 120, slotY + lineY - rowY, 17);
                }
            }
        }
        // The view is 204 pixels tall, starting at screen y 53. The first piece shows buffer rows
        // from slot lineCounter plus rowOffset down to the end of the ring, and the second piece
        // fills the remaining height from buffer row 0, which closes the ring.
        int slotTop = lineCounter * 12;
        int height;
        if ((height = 264 - slotTop - rowOffset) > 0) {
            if (height > 204) {
                height = 204;
            }
            screenGraphics.setClip(0, 53, 240, height);
            screenGraphics.drawImage(backgroundImage, 0, (53 - rowOffset) - slotTop, Graphics.TOP | Graphics.LEFT);
        }
        if (height < 204) {
            screenGraphics.setClip(0, 53 + height, 240, 204 - height);
            screenGraphics.drawImage(backgroundImage, 0, 53 + height, Graphics.TOP | Graphics.LEFT);
        }
        screenGraphics.setClip(0, 0, 240, 300);
        textRenderer.fontStyle = 6;
        textRenderer.drawString(screenGraphics, getString(1, 10), 120, 32, 17);
    }

    /**
     * Drops the references to loaded fonts, sprites and object lists so the garbage collector can
     * free them, and resets the level and save state. When releaseAll is true, it also releases
     * the whole sprites array, the sound, the player and the camera. When releaseAll is false,
     * sprites[0] and any entries from index 69 up are kept, as are the player and camera.
     */
    private static void releaseResources(boolean releaseAll) {
        fontHeader = null;
        bgSprite = null;
        backgroundSheet = null;
        fontLarge = null;
        if (fontCache != null) {
            for (int i = 0; i < fontCache.length; ++i) {
                fontCache[i] = null;
            }
        }
        fontCache = null;
        cursorSprite3 = null;
        if (releaseAll) {
            sprites = null;
            stopSounds();
            pauseSound();
        } else {
            for (int i = 1; i < 69; ++i) {
                sprites[i] = null;
            }
        }
        // This first collection runs before resetLevel and resetSaveState, so the memory of the
        // released sprites is freed before those calls run.
        System.gc();
        resetLevel();
        resetSaveState();
        buttonPanels = null;
        effectBuffer = null;
        activeSprites = null;
        bonusPanels = null;
        coinSprites = null;
        effectSlots = null;
        npcPanels = null;
        bulletSlots = null;
        enemyPanels = null;
        crateSprites = null;
        coinPanels = null;
        doorPanels = null;
        keySlots = null;
        bossSprites = null;
        portalSlots = null;
        blockSlots = null;
        bridgePanels = null;
        beamSprites = null;
        effectObjects = null;
        gemSlots = null;
        coinSlots = null;
        chestPanels = null;
        rockSprites = null;
        bookPanels = null;
        propSprites = null;
        decorSprites = null;
        fanSlots = null;
        gatePanels = null;
        droneSprites = null;
        fireSlots = null;
        crateSlots = null;
        exitSlots = null;
        beltSlots = null;
        bellPanels = null;
        dialogPanel = null;
        focusSprite = null;
        bulletSprites = null;
        Sprite2.frameCache = null;
        Sprite2.imageCache = null;
        focusTarget = null;
        if (releaseAll) {
            player = null;
            Sprite2.playerFrames = null;
            Sprite2.playerImages = null;
            camera = null;
        }
        System.gc();
    }

    /**
     * Runs one gameplay frame: the timers and cheat check, the pause request, actor updates,
     * drawing and effects. Once the level has ended (levelEndState 1), it also draws the results
     * panel at the bottom and handles its keys. Any exception is printed and the rest of that
     * frame is skipped.
     */
    private static void updateGameFrame() {
        try {
            if (player.timers[57] > 0) {
                --player.timers[57];
            }
            // The cheat and pause keys are only honoured while play is active (levelEndState 0).
            if (cheatArmed && levelEndState == 0 && (inputMask & 131072) != 0) {
                applyCheat();
                return;
            }
            if (levelEndState == 0 && (inputMask & 65536) != 0) {
                // Pausing saves the current state and remembers screen 16 in previousScreen. That
                // lets drawMenuScreen capture the game scene behind the pause menu.
                pushState();
                previousScreen = screen;
                screen = 17;
                openMenu(3, 1);
                stopSounds();
                redrawFlag = -1;
                return;
            }
            updateActors();
            // updateActors may have moved to another screen, and in that case nothing is drawn
            // this frame.
            if (screen != 16) {
                return;
            }
            followPlayer();
            paintWorld();
            if (cinematicMode && !cinematicSkip) {
                paintFrame();
            } else {
                paintEffects();
            }
            updateEffects();
            if (needsClear) {
                needsClear = false;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 300);
                flashFlags = -1;
            }
            // The level-end panel appears once the player is in state 2 and its animation has
            // finished. The sound is switched only on that first change.
            if (levelEndState == 0 && player.state == 2 && player.isAnimationFinished()) {
                levelEndState = 1;
                stopSounds();
                playSoundEffect(2);
            }
            if (levelEndState != 1) {
                return;
            }
            screenGraphics.setClip(0, 0, 240, 300);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 242, 240, 59);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 243, 240, 243);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 242, 240, 242);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 244, 240, 244);
            buttonRenderer.drawFrame(screenGraphics, 51, 120, 118, 0, 0, 0);
            drawStatus(screenGraphics, 33, 90);
            if (blinkTick > 0) {
                drawStatus(screenGraphics, 33, 90);
                handleCommand(fadeLevel);
            }
            // The status label uses the second id 32 once animOffset has reached speedLevel, and
            // 90 before that.
            drawStatus(screenGraphics, 33, animOffset >= speedLevel ? 32 : 90);
            if ((inputMask & 32768) != 0) {
                exitCode = 2;
                handleCommand(33);
                return;
            }
            if ((inputMask & 65536) != 0) {
                // Confirming after the last step (animOffset at speedLevel) or with difficulty 3
                // either goes to screen 100 or calls resetState(255). Otherwise it advances
                // animOffset and reloads the objects for the next run.
                if (animOffset >= speedLevel || difficulty == 3) {
                    if (hasExtraLevels) {
                        screen = 100;
                        frameCount = 0;
                        return;
                    }
                    resetState(255);
                    animOffset = 0;
                    return;
                }
                ++animOffset;
                killCount = 0;
                clearSpriteLists();
                loadObjects();
                resetState(4);
                refreshMenuFlags();
                flashFlags = -1;
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Enters the level-end state and returns true in one of two cases: the player has finished its
     * state-2 animation while play is active, or the player's action is 51 or 152, whatever the
     * levelEndState. The sound is restarted only on the change from 0, so calling this again does
     * not replay it.
     */
    public static boolean tryStartLevel() {
        if (levelEndState == 0 && player.state == 2 && player.isAnimationFinished() || player.action == 51 || player.action == 152) {
            if (levelEndState == 0) {
                stopSounds();
                playSoundEffect(2);
            }
            levelEndState = 1;
            return true;
        }
        return false;
    }

    /**
     * Draws the pause menu over the game. On its first frame after gameplay (previousScreen 16),
     * the current scene is rendered into the buffer once, with framed bars at the top and bottom,
     * and that image serves as the menu backdrop.
     */
    private static void drawMenuScreen() {
        ++frameCount;
        if (frameCount == 1 && previousScreen == 16) {
            pauseGame();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 300);
            followPlayer();
            paintScene(bufferGraphics);
            paintActors(bufferGraphics);
            System.gc();
            bufferGraphics.setClip(0, 0, 240, 300);
            bufferGraphics.setColor(0);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 56);
            bufferGraphics.fillRect(0, 256, 240, 44);
            bufferGraphics.setColor(10039808);
            bufferGraphics.drawLine(0, 55, 240, 55);
            bufferGraphics.drawLine(0, 257, 240, 257);
            bufferGraphics.setColor(10039808);
            bufferGraphics.drawLine(0, 54, 240, 54);
            bufferGraphics.drawLine(0, 258, 240, 258);
            bufferGraphics.setColor(10039808);
            bufferGraphics.drawLine(0, 56, 240, 56);
            bufferGraphics.drawLine(0, 256, 240, 256);
            // selectedEntry is held at -1 only for this drawFrame call and then put back, so that
            // gameplay sees its value unchanged.
            int savedEntry = selectedEntry;
            selectedEntry = -1;
            buttonRenderer.drawFrame(bufferGraphics, 42, 120, 118, 0, 0, 0);
            selectedEntry = savedEntry;
            redrawFlag = 0;
        }
        // Screens 23, 24 and 25 skip copying the captured backdrop and only redraw the status and
        // menu lines.
        if (previousScreen != 23 && previousScreen != 25 && previousScreen != 24) {
            screenGraphics.setClip(0, 0, 240, 300);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            drawMenuLines(screenGraphics, 91);
            // The last two entries of currentLine are the two ids passed to drawStatus for the
            // active menu.
            drawStatus(screenGraphics, currentLine[currentLine.length - 2], currentLine[currentLine.length - 1]);
            ++drawnCount;
            smallFont.fontStyle = 2;
        } else {
            screenGraphics.setClip(0, 0, 240, 300);
            screenGraphics.setColor(0);
            drawStatus(screenGraphics, currentLine[currentLine.length - 2], currentLine[currentLine.length - 1]);
            drawMenuLines(screenGraphics, 91);
        }
        if (blinkTick <= 0) {
            // Menu input is ignored while a confirm countdown (blinkTick) is running.
            processInput();
        }
        if (blinkTick > 0) {
            drawStatus(screenGraphics, currentLine[currentLine.length - 2], currentLine[currentLine.length - 1]);
            handleCommand(fadeLevel);
        }
        if (buttonPanel != null) {
            buttonPanel.draw(screenGraphics, true);
            buttonPanel.update();
        }
        // When the menu has resumed gameplay, the camera locks are cleared and a full redraw is
        // forced for the next game frame.
        if (screen == 16) {
            cameraLockY = -1;
            cameraX3 = -1;
            flashFlags = -1;
            redrawFlag = -1;
        }
    }

    /**
     * Shows the pages of textLines one after another with a typewriter reveal. On each page the
     * text is revealed, then held for 30 frames, then the next page follows. Confirm keys finish
     * the reveal or skip to the next page; the two other keys start a two-frame countdown, ending
     * either with a full return to a message screen or by skipping straight to the end.
     */
    private static void updateMessageScroll() {
        if (blinkTick == 0) {
            ++frameCount;
        }
        screenGraphics.setClip(0, 0, 240, 300);
        if (frameCount == 1 || redrawFlag != 0) {
            if (frameCount == 1) {
                ++messagePage;
                currentText = textLines[messagePage];
                charIndex = 0;
                revealFrames = 0;
                // Works out the reveal time by counting groups, where a group is a run of
                // separators followed by a word, at 3 frames each. For example, "Hi there." forms
                // three groups ("Hi", " there", ".") and gives 9 frames.
                int pos = charIndex;
                while (pos < currentText.length()) {
                    while (pos < currentText.length() && (currentText.charAt(pos) == ' ' || currentText.charAt(pos) == '.' || currentText.charAt(pos) == ',')) {
                        ++pos;
                    }
                    while (pos < currentText.length() && currentText.charAt(pos) != ' ' && currentText.charAt(pos) != '.' && currentText.charAt(pos) != ',') {
                        ++pos;
                    }
                    revealFrames += 3;
                }
            }
            drawStatus(screenGraphics, 88, 89);
        }
        redrawFlag = 0;
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawMessageText();
        if ((inputMask & 16416) != 0) {
            // A first press reveals the whole page at once; a press after the reveal jumps past
            // the 30-frame hold so the next page follows.
            if (frameCount < revealFrames) {
                frameCount = revealFrames;
                charIndex = currentText.length();
                return;
            }
            frameCount = revealFrames + 30 + 1;
        } else if (fadeLevel != 32768 && (inputMask & 32768) == 0) {
            if (fadeLevel == 65536 || (inputMask & 65536) != 0) {
                if (blinkTick == 0) {
                    exitCode = 1;
                }
                // The teardown runs on the third frame after arming, once blinkTick has reached 2.
                // It releases all resources, pops every saved state, and shows message 206.
                if (blinkTick >= 2) {
                    fadeLevel = -1;
                    blinkTick = 0;
                    currentText = null;
                    endScene();
                    releaseResources(true);
                    while (queueLength >= 0) {
                        popState();
                    }
                    lockInput(2);
                    showMessage(getString(2, 206), 0L, screen);
                    redrawFlag = -1;
                    return;
                }
                ++blinkTick;
                fadeLevel = 65536;
            }
        } else {
            if (blinkTick == 0) {
                exitCode = 2;
            }
            if (blinkTick < 2) {
                ++blinkTick;
                fadeLevel = 32768;
            } else {
                // After the countdown, messagePage is moved to the last page and the hold is
                // passed. That way the check below calls resetState(4) in this same frame.
                blinkTick = 0;
                frameCount = revealFrames + 30 + 1;
                messagePage = lastMessagePage;
            }
        }
        if (blinkTick == 0 && frameCount > revealFrames + 30) {
            if (messagePage < lastMessagePage) {
                // Setting frameCount to 0 means the next frame's increment gives 1, which loads
                // the next page.
                frameCount = 0;
            } else if (fadeLevel == 32768 || (inputMask & 49184) != 0) {
                fadeLevel = -1;
                currentText = null;
                resetState(4);
            }
        } else if (blinkTick == 0) {
            int pos;
            // Each frame reveals either a whole run of separators or up to 4 characters of the
            // next word.
            for (pos = charIndex; pos < currentText.length() && (currentText.charAt(pos) == ' ' || currentText.charAt(pos) == '.' || currentText.charAt(pos) == ','); ++pos) {
            }
            if (pos == charIndex) {
                while (pos < currentText.length() && pos < charIndex + 4 && currentText.charAt(pos) != ' ' && currentText.charAt(pos) != '.' && currentText.charAt(pos) != ',') {
                    ++pos;
                }
            }
            charIndex = pos;
        }
        if (blinkTick > 0) {
            drawStatus(screenGraphics, 88, 89);
        }
    }

    /**
     * On screen 29 only the first charIndex characters are drawn, followed by a cursor that blinks
     * every other frame. A prompt is drawn at the bottom: string 350 while more pages follow, or
     * string 351 on the last page once frameCount reaches half the text length. Other screens draw
     * the whole text.
     */
    private static void drawMessageText() {
        screenGraphics.setClip(0, 0, 240, 300);
        textRenderer.fontStyle = 5;
        if (screen == 29) {
            // visibleStart and visibleEnd limit the drawing to the revealed part of the text. They
            // are reset to -1 right after, so later text is drawn in full.
            Sprite.visibleStart = 0;
            Sprite.visibleEnd = charIndex;
            textRenderer.drawWrapped(screenGraphics, currentText, 27, 81, 190, 20);
            Sprite.visibleStart = -1;
            Sprite.visibleEnd = -1;
            if ((frameCount & 1) == 0) {
                textRenderer.drawString(screenGraphics, "_", Sprite.cursorX, Sprite.cursorY + 3, 20);
            }
            textRenderer.fontStyle = 1;
            if (messagePage < lastMessagePage) {
                textRenderer.drawString(screenGraphics, getString(2, 350), 120, 262, 33);
                return;
            }
            if (frameCount >= currentText.length() >> 1) {
                textRenderer.drawString(screenGraphics, getString(2, 351), 120, 262, 33);
                return;
            }
        } else {
            textRenderer.drawWrapped(screenGraphics, currentText, 27, 81, 190, 20);
        }
    }

    // Splits a text resource into pages that fit the given box; '#' forces a new page.
    private static void wrapText(int table, int index, int maxWidth, int boxHeight) {
        // table and index select the text resource, maxWidth is the line width in pixels and
        // boxHeight is the box height. pageStarts keeps page start offsets with pageStarts[0] left
        // at 0, and boundary is the next free slot in it. Its 20 entries allow at most 19 pages.
        String string = getString(table, index);
        int lineCount = 0;
        int boundary = 1;
        int[] pageStarts = new int[20];
        int length = string.length();
        int wordStart = 0;
        int lineWidth = 0;
        // The number of lines that fit on one page. For example, a height of 200 with a
        // lineSpacing of 2 and a font height byte of 18 gives 200/20 = 10 lines.
        int linesPerPage = boxHeight / (textRenderer.lineSpacing + (textRenderer.fontData[0] & 0xFF));
        for (int i = 0; i < length; ++i) {
            // At each space, hyphen or the last character, the word since wordStart is measured.
            // When it no longer fits on the current line, a new line is started; when the page is
            // full, a new page begins at that word.
            if (string.charAt(i) == ' ' || string.charAt(i) == '-' || i == length - 1) {
                Sprite.measureStart = wordStart;
                if (i == length - 1) {
                    Sprite.measureEnd = i + 1;
                } else {
                    Sprite.measureEnd = i;
                }
                textRenderer.measure(string.substring(pageStarts[boundary]));
                if ((lineWidth += Sprite.measuredWidth) > maxWidth) {
                    ++lineCount;
                    lineWidth = Sprite.measuredWidth;
                    if (lineCount >= linesPerPage) {
                        pageStarts[boundary] = wordStart;
                        ++boundary;
                        lineCount = 0;
                    }
                }
                wordStart = i;
            }
            // A newline always ends the current line and may also end the page; width counting
            // then starts again from zero.
            if (string.charAt(i) == '\n') {
                Sprite.measureStart = wordStart;
                Sprite.measureEnd = i + 1;
                textRenderer.measure(string.substring(pageStarts[boundary]));
                if (lineWidth + Sprite.measuredWidth > maxWidth && ++lineCount >= linesPerPage) {
                    pageStarts[boundary] = wordStart;
                    ++boundary;
                    lineCount = 0;
                }
                if (++lineCount >= linesPerPage) {
                    pageStarts[boundary] = wordStart;
                    ++boundary;
                    lineCount = 0;
                }
                wordStart = i;
                lineWidth = 0;
            }
            if (string.charAt(i) == '#') {
                pageStarts[boundary] = i;
                ++boundary;
                wordStart = i;
                lineWidth = 0;
                lineCount = 0;
            }
        }
        pageStarts[boundary++] = length;
        textLines = new String[boundary - 1];
        for (int page = 1; page < boundary; ++page) {
            int start = pageStarts[page - 1];
            int end = pageStarts[page];
            // Leading and trailing '#' and spaces are trimmed from each page, so the page markers
            // never appear in the text.
            while (string.charAt(start) == '#' || string.charAt(start) == ' ') {
                ++start;
            }
            while (string.charAt(end - 1) == '#' || string.charAt(end - 1) == ' ') {
                --end;
            }
            textLines[page - 1] = string.substring(start, end);
        }
        Sprite.measureStart = -1;
        Sprite.measureEnd = -1;
        // The reset here prepares updateMessageScroll, whose first frame then selects page 0.
        lastMessagePage = textLines.length - 1;
        messagePage = -1;
        frameCount = 0;
    }

    /**
     * Draws two labels on row y, one at x 18 and the other at x 222.
     */
    private static void drawLabelPair(Graphics graphics, int y, String left, String right) {
        drawTwoLabels(graphics, 18, 222, y, left, right);
    }

    /**
     * Both strings use the same y; the first is drawn at x leftX with anchor 20, and the second at
     * x rightX with anchor 24.
     */
    private static void drawTwoLabels(Graphics graphics, int leftX, int rightX, int y, String left, String right) {
        textRenderer.drawString(graphics, left, leftX, y, 20);
        textRenderer.drawString(graphics, right, rightX, y, 24);
    }

    /**
     * Draws the background and prompt string 81 once. Then it waits for a key in mask 16416, which
     * opens the menu on screen 19 and stops the sound.
     */
    private static void updatePressKeyScreen() {
        ++frameCount;
        if (frameCount == 1) {
            redrawBackground();
            textRenderer.fontStyle = 1;
            textRenderer.drawString(screenGraphics, getString(1, 81), 120, 291, 3);
        }
        if ((inputMask & 16416) != 0) {
            screen = 19;
            frameCount = 0;
            redrawBackground();
            enterMenu(0);
            stopSounds();
        }
    }

    /**
     * Passes currentLevel minus one to drawStageResults.
     */
    private static void selectPreviousItem() {
        drawStageResults(currentLevel - 1);
    }
}
