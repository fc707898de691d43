/*
 * Runs the game's menu screens. loadRow copies one row of levelData into the shared static fields:
 * codes, the selected slot and the item counts. drawMenu paints that row each frame, and
 * handleInput or handleNavigation move the selection according to the key bits in heldKeys2. A
 * confirmed entry goes to executeCommand, which holds the action back for several calls through
 * subTimer, then clears many sprite references and changes screenState. updateUnlocks sets flag
 * bits inside levelData that decide which entries the next loadRow hides or disables, so loadRow
 * must run before any drawing or input code reads codes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas; also serves as the game's Runnable.
 */
public final class GameCore extends Canvas implements Runnable {

    public static boolean gameActive;
    /**
     * Id of the screen being shown; commands set it and drawMenu, handleInput and
     * isResourceMissing branch on it.
     */
    public static int screenState;
    public static int nextScreen;
    public static int returnScreen;
    public static int previousScreen;
    public static String[] textLines;
    public static int frameTick = 0;
    /**
     * Counts deferred executeCommand calls up to 7; while it is above zero drawMenu blinks or
     * hides the selected label.
     */
    public static int subTimer = 0;
    /**
     * Holds the low 16 bits of the command waiting out the subTimer delay.
     */
    public static int pendingCommand = 0;
    /**
     * Set to 2 by the 0x8000 soft key and to 1 by the 0x10000 soft key or a confirm; drawMenu
     * keeps showing the selected label during the delay only when the value is neither 0 nor 1.
     */
    public static int pressedSoftKey = 0;
    public static int frameCount;
    public static boolean paused = false;
    public static volatile boolean running = false;
    public static Animation titleFont;
    public static Animation fontSprite;
    public static Animation bannerSprite;
    public static Animation smallFont;
    public static Animation menuSheet;
    public static Animation hudSheet;
    public static Animation iconSprite;
    public static int[] scrollOffsets = {-344, 0, -695};
    public static int scrollBase = -53;
    public static Actor bgSprite;
    public static Actor centerSprite;
    public static Actor effectLayer;
    public static Actor cloudLayer;
    public static Actor bannerActor;
    public static Actor actorCache;
    public static Actor actorPool;
    public static Actor bridgeLayer;
    public static Actor coinSprite;
    public static Actor bottomLabel;
    public static Actor effectSprite;
    public static Actor doorSprite;
    public static Actor barrierLayer;
    public static Actor arrowSprite;
    public static Actor leftSprite;
    public static Actor rightSprite;
    public static Actor ballSprite;
    public static Actor buttonFour;
    public static Actor bottomSprite;
    public static Actor arrowLayer;
    public static Actor bonusSprite;
    public static Actor brickSprite;
    public static Actor curFrame;
    public static Actor bossSprite;
    public static Actor bossActor;
    public static Actor extraText;
    public static Actor extraLabel;
    public static Actor markerSprite;
    public static Actor shadowSprite;
    public static Actor flashSprite;
    public static Actor playerActor;
    public static Actor enemyActor;
    public static Actor doorLayer;
    public static Actor barrelLayer;
    public static Actor crateLayer;
    public static Actor cursorA;
    public static Actor cursorB;
    public static int selectionY;
    public static Actor overlayActor;
    /**
     * Sequence of key masks checked one per key press on the header-0 row; codeIndex is the
     * position reached so far.
     */
    private static int[] secretCode;
    private static int codeIndex;
    public static boolean cheatEnabled;
    public static boolean canUseItem;
    public static boolean largeText;
    public static boolean[] itemEnabled;
    public static int clearFlag;
    /**
     * Menu rows: index 0 is the header (title text id), indexes 1 to length-3 are entries, and the
     * last two are the soft-key commands. In an entry, bit 0x20000 hides it and bit 0x10000
     * disables it.
     */
    public static int[][] levelData;
    public static boolean altLabels;
    public static boolean blinkNew;
    public static int currentPlayer;
    public static Graphics screenGraphics;
    public static int loadMode;
    public static int pendingCount;
    public static int lastLevelState;
    public static int currentSlot;
    /**
     * The row loaded by loadRow, which drawMenu and the input handlers read; updateUnlocks may
     * change it in place, since it points into levelData.
     */
    public static int[] codes;
    /**
     * Number of entries without the hidden bit; drawMenu uses it to centre the list.
     */
    public static int itemTotal;
    /**
     * Number of entries with neither flag bit, meaning entries that can be selected; zero turns
     * off cursor movement and confirm.
     */
    public static int holdCount;
    public static boolean timedScreenActive;
    public static int scrollY;
    public static int dragX;
    public static int bonusPoints;
    public static int bonusCount2;
    public static int levelCount;
    public static int difficulty;
    public static int currentLevel;
    public static int bossY;
    public static int levelIndex;
    public static int enemyY;
    public static boolean bossAlive;
    public static int ammoSlot;
    /**
     * Per-level, per-difficulty bytes read at index level*4 + column.
     */
    public static byte[] flagBits;
    public static int bonusCount;
    public static byte[] unlockFlags;
    public static final int[] costs;
    public static int[] columnIndexes;
    public static int activeSpriteIndex;
    public static int sceneStep;
    public static int chunkIndex;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    /**
     * Keys pressed in the current frame as a bitmask, tested against fixed masks by the input
     * handlers.
     */
    public static int heldKeys2;

    // 载入菜单行并统计可见项与可选项
    private static void loadRow(int row, int slot) {
        // Both values stay in static fields so the rest of the menu code works on this row until
        // loadRow is called again.
        lastLevelState = row;
        currentSlot = slot;
        codes = levelData[row];

        itemTotal = 0;
        holdCount = 0;
        // Only the entries are counted: index 0 is the header and the last two slots are soft
        // keys. A row of length 7 gives entries 1 to 4.
        for (int i = 1; i <= codes.length - 3; i++) {
            if ((codes[i] & 0x20000) == 0) {
                itemTotal++;
                if ((codes[i] & 0x10000) == 0) {
                    holdCount++;
                }
            }
        }
        // The guard prevents an endless loop: with no selectable entry the search below would
        // never stop.
        if (holdCount > 0) {
            // Moves the starting slot forward, wrapping to 1, until it lands on an entry with
            // neither flag. Example: slots 1 to 4, slot 2 hidden, start 2 gives 3.
            while ((codes[currentSlot] & 0x30000) != 0) {
                currentSlot++;
                if (currentSlot > codes.length - 3) currentSlot = 1;
            }
        }
    }

    private static String getMenuText(int id) {
        // For toggle ids the text shown is id when the option is on and id+1 when it is off; for
        // example, id 12 with altLabels false reads text 13. Ids 18 and 22 shift by the
        // difficulty.
        if(id == 12) return getText(1, altLabels ? id : id+1);
        else if(id == 14) return getText(1, canUseItem? id : id+1);
        else if(id == 16) return getText(1, largeText ? id : id+1);
        else if(id == 22) return getText(1, id+difficulty);
        else if(id == 18) return getText(1, id+difficulty);
        else return getText(1, id);
    }

    // 绘制背景渐变
    private static void drawGradient(Graphics g, int sy) {
        // Every pass draws on the same row sy, each one narrower and brighter, so the row ends up
        // brightest at the centre. At i=0 the colour is 15 and the line spans 0 to 239; at i=15
        // the colour is 255, half is 8 and the line spans 112 to 127.
        for (int i = 0; i < 16; i++) {
            int c = (i << 4) + 15;
            g.setColor(c, c, c);
            int half = 120 - ((i * 120) >> 4);
            g.drawLine(120 - half, sy, (120 + half) - 1, sy);
        }
    }

    // 绘制菜单内容
    private static void drawMenu(Graphics g, int sy) {
        // Resets the clip to the whole 240x320 screen before drawing.
        g.setClip(0, 0, 240, 320);
        // Line spacing is 15 px, widened to 17 for header 61 and to 21 for header 43.
        int lineStep = 0xf;
        if (codes[0] == 61) lineStep = 0x11;
        else if (codes[0] == 43) lineStep = 0x15;

        // Centres the list on y=160. With 4 items and step 15, st = 160 - 30 - 7 = 123, and the
        // first entry is drawn at 138.
        int st = (160 - ((itemTotal * lineStep) / 2)) - (lineStep / 2);
        // Header 0 centres on sy instead, and other headers start directly at sy unless the screen
        // is 17.
        if (codes[0] == 0) {
            st = (sy - ((itemTotal * lineStep) / 2)) - (lineStep / 2);
        } else if (screenState != 17) {
            st = sy;
        }

        // The title is skipped when the header's low bits are 0x61 and on screen 17; on screens
        // other than 6 it sits 20 px above st.
        if (((codes[0] & 0xffff) != 0x61) && screenState != 17) {
            bannerSprite.palette = 1;
            if (screenState != 6) {
                bannerSprite.drawString(g, getMenuText(codes[0] & 0xffff), 120, st - 0x14, 17);
            } else if (codes[0] == 43) {
                fontSprite.palette = 1;
                fontSprite.drawString(screenGraphics, getMenuText(codes[0] & 0xffff), 0x78, 250, 3);
            } else if (codes[0] == 52 || codes[0] == 58) {
                fontSprite.palette = 3;
                fontSprite.drawWrapped(g, getMenuText(codes[0] & 0xffff), 120, sy, 180, 3);
            } else if (codes[0] != 0x61 && codes[0] != 0x3d) {
                iconSprite.drawFrame(g, 52, 120, 126, 0, 0, 0);
            }
        }

        // Starts at 1 so the first visible entry sits one step below st; it only advances for
        // drawn entries, so hidden ones take no space.
        int line = 1;
        for (int i = 1; i <= codes.length - 3; i++) {
            if (i == currentSlot) {
                currentPlayer++;
                if ((codes[i] & 0xffff) == 9) bannerSprite.palette = 4;
                else bannerSprite.palette = 1;

                if (codes[currentSlot] == 18) codes[currentSlot] = 22;

                if (codes[0] == 43) {
                    bannerSprite.palette = 0;
                    // On header 43 icon frame 105 is drawn behind the selection on even subTimer
                    // values, so it flashes while a command is pending.
                    if (subTimer % 2 == 0) {
                        iconSprite.drawFrame(g, 105, 0x78, st + (line * lineStep), 0, 0, 0);
                    }
                }

                // With no command pending the label is always drawn. During the delay it stays
                // visible only on header 43 or after the 0x8000 soft key, so a confirm hides it.
                if (subTimer <= 0) {
                    bannerSprite.drawString(g, getMenuText(codes[currentSlot] & 0xffff), 120, st + (line * lineStep), 3);
                } else if (codes[0] == 43 || pressedSoftKey != 0 && pressedSoftKey != 1) {
                    bannerSprite.drawString(g, getMenuText(codes[currentSlot] & 0xffff), 120, st + (line * lineStep), 3);
                }

                // On header 0x3d, entry i uses column i-1 of flagBits for the current levelIndex.
                // A set byte puts icon 111 8 px left of the label, using the width that
                // measureText produces.
                if (codes[0] == 0x3d) {
                    bannerSprite.measureText(getMenuText(codes[i] & 0xffff));
                    if (flagBits[levelIndex * 4 + i - 1] == 1) {
                        iconSprite.drawFrame(g, 111, (120 - (Animation.textWidth >> 1)) - 8, (st + (line * lineStep)) + 4, 0, 0, 0);
                    }
                }

                // Entry id 9 with blinkNew shows an icon and a "NEW" tag to the right of the label
                // for 4 of every 8 frames.
                if (((codes[i] & 0xffff) == 9) && blinkNew && ((frameTick & 7) < 4)) {
                    iconSprite.drawFrame(g, 100, (240 + Animation.textWidth) >> 1, st + (line * lineStep), 0, 0, 0);
                    fontSprite.palette = 0;
                    fontSprite.drawString(g, "NEW", ((240 + Animation.textWidth) >> 1) + 5, st + (line * lineStep), 6);
                }

                // Stored so handleInput can place its confirm effect on the selected line.
                selectionY = st + (line * lineStep);
                if (codes[currentSlot] == 22) codes[currentSlot] = 18;
                line++;
            } else {
                // For entries that are not selected, the palette is 1 on header 43, 5 if disabled
                // and 3 otherwise. Screen 17 forces 3, and id 9 always gets 4.
                int v = codes[i];
                if ((v & 0x20000) == 0) {
                    if (codes[0] == 43) fontSprite.palette = 1;
                    else if ((v & 0x10000) != 0) fontSprite.palette = 5;
                    else fontSprite.palette = 3;

                    if (screenState == 17) fontSprite.palette = 3;
                    if ((v & 0xffff) == 9) fontSprite.palette = 4;

                    fontSprite.drawString(g, getMenuText(v & 0xffff), 120, st + (line * lineStep), 3);

                    if (codes[0] == 0x3d) {
                        fontSprite.measureText(getMenuText(v & 0xffff));
                        // Disabled entries whose flagBits byte is 0 get icon 79, and enabled
                        // entries whose byte is 1 get icon 111.
                        if (flagBits[levelIndex * 4 + i - 1] == 0 && ((v & 0x10000) != 0)) {
                            iconSprite.drawFrame(g, 79, (120 - (Animation.textWidth >> 1)) - 8, (st + (line * lineStep)) + 4, 0, 0, 0);
                        } else if (((v & 0x10000) == 0) && flagBits[levelIndex * 4 + i - 1] == 1) {
                            iconSprite.drawFrame(g, 111, (120 - (Animation.textWidth >> 1)) - 8, (st + (line * lineStep)) + 4, 0, 0, 0);
                        }
                    }

                    if (((v & 0xffff) == 9) && blinkNew && ((frameTick & 7) < 4)) {
                        iconSprite.drawFrame(g, 100, (240 + Animation.textWidth) >> 1, st + (line * lineStep), 0, 0, 0);
                        fontSprite.palette = 0;
                        fontSprite.drawString(g, "NEW", ((240 + Animation.textWidth) >> 1) + 5, st + (line * lineStep), 6);
                    }
                    line++;
                }
            }
        }
    }

    // 读取文本 227 的数值，为 1 或 3 时返回 1
    private static int readFlag() {
        // Integer.parseInt throws NumberFormatException if text 0xe3 of table 2 is not a plain
        // integer.
        String s = getText(2, 0xe3);
        int ret = 0;
        int v = Integer.parseInt(s);
        if (v == 1 || v == 3) ret = 1;
        return ret;
    }

    // 处理菜单输入（移动光标、按键序列、软键等）
    private static void handleInput() {
        // A nonzero clearFlag, set to -1 by commands, repaints the background once. It is skipped
        // only when an overlay is shown on screen 16, 17 or 20.
        if (clearFlag != 0) {
            if (overlayActor == null || (screenState != 16 && screenState != 17 && screenState != 20)) {
                screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            }
            clearFlag = 0;
        }

        // Only on the header-0 row with cheatEnabled: a press matching the next mask in secretCode
        // advances codeIndex, and any other press resets it. The full sequence sets levelCount to
        // 14, refreshes unlocks and reloads row 0.
        if ((codes[0] & 0xffff) == 0 && (heldKeys2 & secretCode[codeIndex]) != 0 && cheatEnabled) {
            codeIndex++;
            if (codeIndex == secretCode.length) {
                levelCount = 14;
                clearSession(true);
                updateUnlocks();
                if (levelCount < 2) {
                    loadRow(0, 1);
                } else {
                    loadRow(0, 2);
                }
                frameTick = 0;
                codeIndex = 0;
            }
        } else if (heldKeys2 != 0) {
            codeIndex = 0;
        }

        // Keys in 0x404 step the slot backward and keys in 0x900 step it forward, wrapping at both
        // ends and skipping hidden or disabled entries. The loop always ends because holdCount > 0
        // guarantees at least one target.
        if (holdCount > 0) {
            int keepCurrentSlot = currentSlot;
            if ((heldKeys2 & 0x404) != 0) {
                do {
                    currentSlot--;
                    if (currentSlot <= 0) currentSlot = codes.length - 3;
                } while ((codes[currentSlot] & 0x30000) != 0);
            } else if ((heldKeys2 & 0x900) != 0) {
                do {
                    currentSlot++;
                    if (currentSlot > codes.length - 3) currentSlot = 1;
                } while ((codes[currentSlot] & 0x30000) != 0);
            }
            // The move sound plays only if the slot really changed; with a single selectable entry
            // pressing a direction is silent.
            if (keepCurrentSlot != currentSlot) {
                playSound(26);
            }
        }

        // Soft keys run the row's last two commands unless they hold 0x61. The early return skips
        // the confirm branch in the same frame.
        if ((heldKeys2 & 0x8000) != 0) {
            if (codes[codes.length - 2] != 0x61) {
                pressedSoftKey = 2;
                addEffect(0x78, 257, 5);
                executeCommand(codes[codes.length - 2]);
                playSound(16);
                return;
            }
        } else if ((heldKeys2 & 0x10000) != 0) {
            if (codes[codes.length - 1] != 0x61) {
                pressedSoftKey = 1;
                addEffect(0x78, 257, 4);
                // A second effect marks the selected line, except on headers 43, 52 and 0x37.
                if (!(codes[0] == 43 || codes[0] == 52 || codes[0] == 0x37)) {
                    addEffect(0x78, selectionY, 7);
                }
                executeCommand(codes[codes.length - 1]);
                playSound(16);
                return;
            }
        } else if ((heldKeys2 & 0x4020) != 0 && holdCount > 0) {
            pressedSoftKey = 1;
            addEffect(0x78, 257, 4);
            if (!(codes[0] == 43 || codes[0] == 52)) {
                addEffect(0x78, selectionY, 7);
            }
            executeCommand(codes[currentSlot]);
            playSound(16);
        }
    }

    // 确认后返回菜单
    private static void resetGame() {
        // Only a key in 0x4020 acts. It returns to screen 6 with row 0, or with row 10 and
        // menuSheet released, depending on the header.
        if ((heldKeys2 & 0x4020) != 0) {
            screenState = 6;
            updateUnlocks();
            if ((codes[0] & 0xffff) == 0x57) {
                // Fewer than two levels starts row 0 at slot 1, because updateUnlocks hides
                // entries 2 and 3 in that case.
                if (levelCount < 2) {
                    loadRow(0, 1);
                } else {
                    loadRow(0, 2);
                }
            } else {
                loadRow(10, 1);
                menuSheet = null;
            }
            frameTick = 0;
            // Setting clearFlag forces a background repaint, and lockInput(2) is called so this
            // same key press is not taken again on the new screen.
            clearFlag = -1;
            lockInput(2);
        }
    }

    // 处理导航和确认
    private static void handleNavigation() {
        // Does the same work as handleInput without the key sequence, the background repaint or
        // the selection effect. Here the move sound and the frameTick reset only happen when no
        // action key was pressed in the same frame.
        int keepCurrentSlot = currentSlot;

        if (holdCount > 0) {
            if ((heldKeys2 & 0x404) != 0) {
                do {
                    currentSlot--;
                    if (currentSlot <= 0) currentSlot = codes.length - 3;
                } while ((codes[currentSlot] & 0x30000) != 0);
            } else if ((heldKeys2 & 0x900) != 0) {
                do {
                    currentSlot++;
                    if (currentSlot > codes.length - 3) currentSlot = 1;
                } while ((codes[currentSlot] & 0x30000) != 0);
            }
        }

        if ((heldKeys2 & 0x8000) != 0) {
            if (codes[codes.length - 2] != 0x61) {
                pressedSoftKey = 2;
                addEffect(0x78, 257, 5);
                executeCommand(codes[codes.length - 2]);
                playSound(16);
                return;
            }
        } else if ((heldKeys2 & 0x10000) != 0) {
            if (codes[codes.length - 1] != 0x61) {
                pressedSoftKey = 1;
                addEffect(0x78, 257, 4);
                executeCommand(codes[codes.length - 1]);
                playSound(16);
                return;
            }
        } else if ((heldKeys2 & 0x4020) != 0) {
            if (holdCount > 0) {
                pressedSoftKey = 1;
                addEffect(0x78, 257, 4);
                executeCommand(codes[currentSlot]);
                playSound(16);
                return;
            }
        } else if (keepCurrentSlot != currentSlot) {
            frameTick = 0;
            playSound(26);
        }
    }

    // 执行菜单命令
    private static void executeCommand(int command) {
        // Disabled entries carry 0x10000 and are ignored; only the low 16 bits select the action.
        if ((command & 0x10000) != 0) return;
        int val = command & 0xffff;

        // The first seven calls only count and store the command; the action runs on the next
        // call, once subTimer is 7. Callers that set subTimer to 7 first, as in cases 0x0002 and
        // 0x0042, run it at once.
        if (subTimer < 7) {
            subTimer++;
            pendingCommand = val;
            return;
        }

        // 清理
        cloudLayer = null; bannerActor = null;
        // Drops scene sprite references before the screen changes; playerActor and overlayActor
        // are kept.
        actorCache = null; actorPool = null; bgSprite = null;
        centerSprite = null; effectLayer = null; bridgeLayer = null;
        coinSprite = null; bottomLabel = null; effectSprite = null;
        doorSprite = null; barrierLayer = null; arrowSprite = null;
        leftSprite = null; rightSprite = null; ballSprite = null;
        buttonFour = null; bottomSprite = null; arrowLayer = null;
        bonusSprite = null; brickSprite = null; enemyActor = null;
        doorLayer = null; barrelLayer = null; crateLayer = null;
        cursorA = null; cursorB = null; curFrame = null;
        bossSprite = null; bossActor = null;
        extraText = null; extraLabel = null;
        markerSprite = null; shadowSprite = null; flashSprite = null;

        // Resets the counter so the next command is delayed again.
        subTimer = 0;
        switch (val) {
            case 0x0000:
            case 0x005F:
                pushAndSetScreen(0);
                return;

            case 0x0001:
                // Continues from the first unfinished level. It skips levels whose flagBits byte
                // for the difficulty is 1; past level 13 it moves on to the next difficulty if
                // that one is unlocked, otherwise it stays on 13.
                bossAlive = true;
                pushScreen();

                // 跳过已完成的关卡
                boolean unlocked = true;
                if (currentLevel < 14) {
                } else {
                    if (isLevelUnlocked(difficulty + 1)) {
                        difficulty++;
                        currentLevel = 0;
                    } else {
                        currentLevel = 13;
                        unlocked = false;
                    }
                }

                while (unlocked) {
                    // Example: levels 0 and 1 done at difficulty 0 means the loop stops with
                    // currentLevel 2.
                    unlocked = flagBits[currentLevel * 4 + difficulty] == 1;
                    if (unlocked) currentLevel++;
                    if (currentLevel < 14) {
                    } else {
                        if (isLevelUnlocked(difficulty + 1)) {
                            difficulty++;
                            currentLevel = 0;
                        } else {
                            currentLevel = 13;
                            unlocked = false;
                        }
                    }
                }

                if (currentLevel >= 14) currentLevel = 0;
                levelIndex = currentLevel;

                // Moves levelIndex forward from currentLevel to the first index whose itemEnabled
                // is true.
                while (!itemEnabled[levelIndex]) {
                    levelIndex++;
                }

                enemyY = columnIndexes[levelIndex];
                subTimer = 0;
                pushScreen();
                chunkIndex = -1;
                drawFooter(backBuffer);
                startLevelSelect();
                return;

            case 0x0002:
                // With fewer than two levels the level-select screen is skipped and command 0x35
                // runs at once, with subTimer already 7.
                if (levelCount < 2) {
                    subTimer = 7;
                    pushScreen();
                    executeCommand(0x35);
                    return;
                } else {
                    pushAndSetScreen(9);
                    return;
                }

            case 0x0003:
                pushAndSetScreen(8);
                return;

            case 0x0004:
                break;

            case 0x0005:
                pushAndSetScreen(1);
                return;

            case 0x0006:
                pushAndSetScreen(2);
                return;

            case 0x0007:
                pushScreen();
                screenState = 7;
                return;

            case 0x0008:
                pushScreen();
                screenState = 9;
                dragX = 1;
                bonusPoints = 0;
                return;

            case 0x0009:
                pushScreen();
                // Acts only when Links.available. Text 0xe3 is parsed as a number, and a
                // nonnegative value releases resources and audio before Links.open.
                if (Links.available) {
                    screenState = 47;
                    blinkNew = false;
                    String s = getText(2, 0xe3);
                    int slot = 0;
                    int res = Integer.parseInt(s);
                    stopAllAudio();

                    if (res >= 0) {
                        releaseResources(true);
                        Links.open(" ", res);
                        return;
                    }
                }
                return;

            case 0x000A:
                pushScreen();
                initScrollText();
                return;

            case 0x000B:
                pushAndSetScreen(5);
                currentSlot = 2;
                return;

            case 0x000C:
                // The toggle also switches this entry's label between text 12 and 13. Turning it
                // off stops audio; turning it on plays sound 16 on screen 17 and sound 0
                // elsewhere.
                altLabels = !altLabels;
                if (!altLabels) {
                    stopAllAudio();
                } else if (screenState == 17) {
                    playSound(16);
                } else {
                    playSound(0);
                }
                frameTick = 0;
                return;
                
            case 0x000E:
                // Turning the option off also clears any pending key through clearPendingKey.
                canUseItem = !canUseItem;
                frameTick = 0;
                if (!canUseItem) {
                    clearPendingKey();
                    return;
                }
                return;
                
            case 0x0010:
                largeText = !largeText;
                frameTick = 0;
                return;
                
            case 0x0012:
                // Cycles difficulty through 0..bonusCount2 while not on screen 17. With
                // bonusCount2 = 2 it goes 0, 1, 2, 0.
                if (screenState != 17) {
                    if (unlockFlags[13] == 1) bonusCount2 = 3;
                    else if (unlockFlags[7] == 1) bonusCount2 = 2;
                    else bonusCount2 = 1;
                    difficulty++;
                    difficulty %= bonusCount2 + 1;
                }
                frameTick = 0;
                return;
                
            case 0x001A:
                pushAndSetScreen(14);
                return;
                
            case 0x001F:
                lockInput(2);
                clearFlag = -1;
                activeSpriteIndex = -1;
                popScreen();
                return;
                
            case 0x0020:
                pushAndSetScreen(16);
                currentSlot = 2;
                return;
                
            case 0x0021:
                // From screen 16 it opens screen 17 on row 4 at slot 2 and stores the screen it
                // came from in previousScreen; elsewhere it opens screen 4.
                if (screenState == 16) {
                    pushScreen();
                    previousScreen = screenState;
                    screenState = 17;
                    loadRow(4, 2);
                    clearFlag = -1;
                } else {
                    pushAndSetScreen(4);
                    currentSlot = 2;
                }
                return;
                
            // Goes back two saved screens, then calls resetState(255) and clears ammoSlot.
            case 0x0023:
                lockInput(2);
                popScreen();
                popScreen();
                resetState(255);
                ammoSlot = 0;
                return;
                
            case 0x0024:
            case 0x0027: 
            case 0x002A: 
            case 0x005A: 
                popScreen();
                return;
                
            case 0x0026:
                screenState = 0;
                return;
                
            case 0x0029:
                endScene();
                // popScreen must lower pendingCount, otherwise this loop never ends; it empties
                // the whole screen stack before the timed text screen.
                while (pendingCount >= 0) {
                    popScreen();
                }
                lockInput(2);
                beginTimedScreen(getText(2, 0xec), 0L, screenState);
                timedScreenActive = true;
                return;
                
            case 0x002C:
            case 0x002D:
                // 0x2C turns altLabels on and 0x2D turns it off, then both load row 10 on screen
                // 6.
                altLabels = val == 0x2c;
                playSound(0);
                screenState = 6;
                updateUnlocks();
                loadRow(10, 1);
                frameTick = 0;
                clearFlag = -1;
                lockInput(2);
                menuSheet = null;
                return;
                
            case 0x002F:
                pushScreen();
                initScreen(0, levelCount, 0x2f);
                return;
                
            case 0x0030:
                pushScreen();
                initScreen(1, 3, 0x30);
                return;
                
            case 0x0031:
                enterResultScreen();
                return;
                
            case 0x0032:
                pushScreen();
                initScreen(4, 1, 0x32);
                return;
                
            case 0x0033:
                pushScreen();
                initScreen(3, 6, 0x33);
                return;
                
            case 0x0035:
                bossAlive = true;
                resetProgress2();
                levelIndex = currentLevel;
                while (!itemEnabled[levelIndex]) {
                    levelIndex++;
                }
                enemyY = columnIndexes[levelIndex];
                screenState = 6;
                updateUnlocks();
                // Slot 1+difficulty puts the cursor on the entry for the current difficulty.
                loadRow(12, 1 + difficulty);
                frameTick = 0;
                subTimer = 0;
                clearFlag = -1;
                lockInput(2);
                nextScreen = -1;
                return;
                
            case 0x0036: 
                popScreen();
                return;
                
            case 0x0039: 
                // Builds four actors from iconSprite with animations 10 to 13, then returns to the
                // previous screen.
                doorLayer = new Actor(-256000, 0x7e, iconSprite);
                doorLayer.setAnimation(10);
                barrelLayer = new Actor(-256000, 0x7e, iconSprite);
                barrelLayer.setAnimation(11);
                crateLayer = new Actor(-256000, 0x7e, iconSprite);
                crateLayer.setAnimation(12);
                cursorA = new Actor(-256000, 0x7e, iconSprite);
                cursorA.setAnimation(13);
                popScreen();
                return;
                
            case 0x003B:
                resetAndLoad();
                frameTick = 0;
                // Same stack-emptying loop as case 0x0029, followed by a fresh row 0 at slot 1.
                while (pendingCount >= 0) {
                    popScreen();
                }
                loadRow(0, 1);
                clearFlag = -1;
                return;
                
            case 0x003C:
                while (pendingCount >= 0) {
                    popScreen();
                }
                frameTick = 0;
                if (levelCount < 2) loadRow(0, 1);
                else loadRow(0, 2);
                return;
                
            // Falls through on purpose. Only the check matching val sets difficulty, so entering
            // at 0x40 sets 2 and the 0x41 check does nothing. Entering at 0x3E sets 0 without a
            // check.
            case 0x003E:
                difficulty = 0;
            case 0x003F: 
                if (val == 0x3f) difficulty = 1;
            case 0x0040: 
                if (val == 0x40) difficulty = 2;
            case 0x0041: 
                if (val == 0x41) difficulty = 3;
                
                pendingCommand = -1;
                subTimer = 0;
                pushScreen();
                chunkIndex = -1;
                drawFooter(backBuffer);
                startLevelSelect();
                return;
                
            case 0x0042:
            case 0x005B: 
                // Runs the selected entry straight away by presetting subTimer to 7, which skips
                // the delay.
                if (holdCount > 0) {
                    subTimer = 7;
                    executeCommand(codes[currentSlot]);
                    return;
                }
                return;
                
            case 0x0043: 
                popScreen();
                // After going back, only nextScreen 4 continues to the shared level-start code
                // below; any other value is cleared to -1.
                if (nextScreen != 4) {
                    nextScreen = -1;
                    return;
                }
                break;
                
            // Unknown commands do nothing, although the sprites above have already been cleared.
            default:
                return;
        }

        // Shared by commands 0x0004 and 0x0043: push the screen and switch to 12. Fewer than two
        // levels also resets chunkIndex and frameTick.
        pushScreen();
        if (levelCount < 2) {
            chunkIndex = -1;
            screenState = 12;
            frameTick = 0;
        } else {
            screenState = 12;
        }
        levelIndex = currentLevel;
        enemyY = bossY;
    }

    private static void updateUnlocks() {
        // bonusCount2 is 1, 2 or 3 depending on unlockFlags 13 and 7.
        if (unlockFlags[13] == 1) bonusCount2 = 3;
        else if (unlockFlags[7] == 1) bonusCount2 = 2;
        else bonusCount2 = 1;

        // Row 12 entries 2 to 4 are disabled once their index passes bonusCount2+1. With
        // bonusCount2 = 2, entry 4 is disabled and entries 2 and 3 are enabled. bonusCount2 is
        // never below 1, so entry 2 always ends up enabled.
        if (bonusCount2 < 3) levelData[12][4] |= 0x10000; else levelData[12][4] &= ~0x10000;
        if (bonusCount2 < 2) levelData[12][3] |= 0x10000; else levelData[12][3] &= ~0x10000;
        if (bonusCount2 < 1) levelData[12][2] |= 0x10000; else levelData[12][2] &= ~0x10000;

        // Row 0 entries 2 and 3 are hidden with fewer than two levels, which is why callers load
        // row 0 at slot 1 in that case.
        if (levelCount < 2) {
            levelData[0][2] |= 0x20000;
            levelData[0][3] |= 0x20000;
        } else {
            levelData[0][2] &= ~0x20000;
            levelData[0][3] &= ~0x20000;
        }

        // Row 0 entry 5 is hidden when Links.count is zero or less.
        if (Links.count <= 0) levelData[0][5] |= 0x20000; else levelData[0][5] &= ~0x20000;

        // One-time award: unlockFlags[0] is set to 1 the first time the score reaches costs[0], so
        // bonusCount grows only once.
        if (computeScore() >= costs[0] && unlockFlags[0] == 0 && levelCount > 1) {
            unlockFlags[0] = 1;
            bonusCount += costs[0];
        }
    }

    // 检查资源是否已载入
    private static boolean isResourceMissing() {
        // If either sheet is not loaded, the current screen is saved in returnScreen for the
        // return trip and the loading screen 36 is shown. loadMode is reset unless it is 5 or 6.
        // Returning true tells the caller to stop drawing.
        if (hudSheet == null || iconSprite == null) {
            returnScreen = screenState;
            if (loadMode != 6 && loadMode != 5) loadMode = 0;
            screenState = 36;
            return true;
        }
        return false;
    }
}
