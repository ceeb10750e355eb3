import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable {
    private static short[][] table;
    private static boolean notComplete = false;
    private static Image[] loadedImages = new Image[222];
    private static int[] images = new int[220];
    private static int[] scoreItem;
    private static int missionFrameNo = 0;
    private static int viewLevelPack = 0;
    private static boolean isShake = false;
    private static int w;
    private static int h;
    /**
     * MIDP font constants: ft is proportional bold small, ft2 proportional bold medium and ft3
     * system plain small.
     */
    private static Font ft = Font.getFont(64, 1, 8);
    private static Font ft2 = Font.getFont(64, 1, 0);
    private static Font ft3 = Font.getFont(0, 0, 8);
    private static int counter;
    private static int explodeCount = -1;
    private static int musicCounter = -1;
    private static int state2 = 0;
    /**
     * Reading a static field through a null cast never dereferences anything. h is still 0 at this
     * point of static setup, so offY starts at 0.
     */
    private static int offY = ((GameScreen)null).h;
    private static int frameNo;
    private static int time;
    private static int angle;
    private static int effectStep;
    private static boolean cursorMoved;
    private static int cursorMoveTime;
    private static byte[] settings;
    private static short[] menuData;
    private static boolean clipI;
    private static byte sound;
    private static boolean hidden;
    private static String[] texts = new String[2803];
    private static Graphics g2;
    private static boolean inGame;
    private static boolean menuDrawn;
    private static boolean inputLocked;
    private static boolean endingMode;
    private static boolean pagedTextMode;
    private static boolean endingSkippable;
    private static int[] menuStack = new int[5];
    private static int[] cursorStack = new int[5];
    private static int[] menuItems = new int[8];
    private static int menuDepth;
    private static int cursor;
    private static int itemCount;
    private static int menuType;
    private static int menuParam;
    private static int firstVisible;
    private static int topItem;
    private static int topY;
    private static int textScroll;
    private static int visibleLines;
    private static int pageIndex;
    private static short[] lineY = new short[100];
    private static short[] entryLayout = new short[100];
    private static int pageStep;
    private static int pageLines;
    private static int pageCount;
    private static int maxScroll;
    private static Player[] players;
    private static int playerCount;
    private static int currentIndex;
    private static int editedPlayer;
    private static int listTop;
    private static int[] slotFlags;
    private static int helpPage;
    private static boolean optionsReady;
    private static int helpScroll;
    private static short[] sineTable;
    private static int endingStart;
    private static int nextBurstTime;
    private static int flashStart;

    private static void handleKey(int key) {
        if (inputLocked) {
            return;
        }
        if (pagedTextMode) {
            // Paged text has its own keys and ignores everything else.
            if (isKey(key, 262160)) {
                handleCommand(13, 1);
            }
            if (isKey(key, 43)) {
                handleCommand(14, 1);
            }
            if (isKey(key, 131084) && --pageIndex < 0) {
                pageIndex = 0;
            }
            // Clamps to the last page, pageCount − 1.
            if (isKey(key, 131086) && ++pageIndex >= pageCount - 1) {
                pageIndex = pageCount - 1;
            }
            return;
        }
        if (endingMode) {
            if (endingSkippable && isKey(key, 327702)) {
                endingMode = false;
                startSession(1);
                setState(1);
                resetState();
                releaseKeys();
            }
            return;
        }
        switch (menuType) {
            case 0: {
                int step = 0;
                if (isKey(key, 131084)) {
                    step = -1;
                }
                if (isKey(key, 131086)) {
                    step = 1;
                }
                // move the cursor, skipping items that are not selectable
                while (step != 0) {
                    cursorMoved = true;
                    cursorMoveTime = time;
                    if ((cursor += step) < 0) {
                        cursor = itemCount - 1;
                    }
                    if (cursor >= itemCount) {
                        cursor = 0;
                    }
                    // Item records start at 382, four shorts each: type, value index, state, text
                    // id. Only state 0 ends this walk, so a list menu needs at least one such item
                    // or the loop never exits.
                    if (menuData[382 + ((menuItems[cursor] << 2) + 2)] == 0) {
                        step = 0;
                    }
                }
                int item = menuItems[cursor];
                // Mode 1 is for 262160, 2 for 131099 and 3 for 131101; other keys only move the
                // cursor.
                if (!isKey(key, 262160) && !isKey(key, 131099) && !isKey(key, 131101)) {
                    break;
                }
                int mode = 1;
                if (!isKey(key, 262160)) {
                    if (isKey(key, 131099)) {
                        mode = 2;
                    } else if (isKey(key, 131101)) {
                        mode = 3;
                    }
                }
                handleCommand(item, mode);
                break;
            }
            case 1: {
                if (isKey(key, 131086)) {
                    ++textScroll;
                }
                if (isKey(key, 131084)) {
                    --textScroll;
                }
                if (textScroll > maxScroll) {
                    textScroll = maxScroll;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            }
            case 2: {
                int menuId = menuStack[menuDepth];
                if (menuId == 7) {
                    boolean fire = isKey(key, 262152);
                    boolean back = isKey(key, 43);
                    boolean up = isKey(key, 131072);
                    boolean down = isKey(key, 131074);
                    boolean left = isKey(key, 131076);
                    boolean right = isKey(key, 131078);
                    if (fire) {
                        // Row 0 saves and row 1 sets the player count. Rows 2 and up edit player
                        // currentIndex − 2, and the cursor wraps over 0 … 1 + playerCount.
                        if (currentIndex == 0) {
                            saveProgress();
                        }
                        if (currentIndex > 1) {
                            editedPlayer = currentIndex - 2;
                            String name;
                            // An empty result keeps the current name.
                            if ((name = runPrompt(texts[39], players[editedPlayer].name, 24, 8)).length() > 0) {
                                players[editedPlayer].name = name;
                            }
                            editedPlayer = -1;
                        }
                    }
                    if (back) {
                        popMenu();
                    }
                    if (up && --currentIndex < 0) {
                        currentIndex = 1 + playerCount;
                    }
                    if (down && ++currentIndex > 1 + playerCount) {
                        currentIndex = 0;
                    }
                    if (up || down) {
                        // entryLayout holds three shorts per row, the first a line index and the
                        // second a y position. Moving above the top line snaps listTop to the
                        // row's first line.
                        if (entryLayout[currentIndex * 3 + 1] - lineY[listTop] < 0) {
                            listTop = entryLayout[currentIndex * 3];
                        }
                        // Scrolls until the entry after the selection starts inside the area above
                        // the bottom bar. With fontHeight(0) = 16 on a 320 px screen, the limit is
                        // 320 − 1 − 16 − 28 = 275 px below lineY[listTop].
                        while (entryLayout[(currentIndex + 1) * 3 + 1] - lineY[listTop] >= h - 1 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0))) {
                            ++listTop;
                        }
                    }
                    if (left) {
                        if (currentIndex == 1) {
                            // At least two players always remain. Removing the last one frees its
                            // pattern, then pulls listTop back while the shorter list still fits.
                            if (playerCount >= 2) {
                                setSlot(players[playerCount - 1].pattern, false);
                                --playerCount;
                                while (listTop > 0 && entryLayout[(2 + playerCount) * 3 + 1] - lineY[listTop - 1]
                                        <= h - 1 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0))) {
                                    --listTop;
                                }
                            }
                        } else if (currentIndex > 1) {
                            int index = currentIndex - 2;
                            int oldPattern = players[index].pattern;
                            // Changing a pattern is blocked only when all six players are in and
                            // the low three bits of settings[4] are zero.
                            if ((settings[4] & 7) != 0 || playerCount < 6) {
                                int pattern;
                                // The current pattern is still marked taken during the search, so
                                // the result always differs from it. Patterns wrap over 0 … 8, and
                                // the search ends only if some pattern is free.
                                if ((pattern = oldPattern - 1) < 0) {
                                    pattern = 8;
                                }
                                // skip patterns already taken
                                while ((slotFlags[pattern] & 1) != 0) {
                                    if (--pattern < 0) {
                                        pattern = 8;
                                    }
                                }
                                players[index].pattern = pattern;
                                setSlot(oldPattern, false);
                                setSlot(pattern, true);
                            }
                        }
                    }
                    if (right) {
                        if (currentIndex == 1) {
                            // At most six players are allowed. The added player keeps its stored
                            // pattern unless another player holds it; otherwise it takes the
                            // lowest free one of the nine patterns.
                            if (playerCount < 6) {
                                if ((slotFlags[players[playerCount].pattern] & 1) != 0) {
                                    for (int slot = 0; slot < 9; ++slot) {
                                        if ((slotFlags[slot] & 1) == 0) {
                                            players[playerCount].pattern = slot;
                                            break;
                                        }
                                    }
                                }
                                setSlot(players[playerCount].pattern, true);
                                ++playerCount;
                            }
                        } else if (currentIndex > 1) {
                            int index = currentIndex - 2;
                            int oldPattern = players[index].pattern;
                            if ((settings[4] & 7) != 0 || playerCount < 6) {
                                int pattern;
                                // Same search as for left, walking upward.
                                if ((pattern = oldPattern + 1) > 8) {
                                    pattern = 0;
                                }
                                // skip patterns already taken
                                while ((slotFlags[pattern] & 1) != 0) {
                                    if (++pattern > 8) {
                                        pattern = 0;
                                    }
                                }
                                players[index].pattern = pattern;
                                setSlot(oldPattern, false);
                                setSlot(pattern, true);
                            }
                        }
                    }
                } else if (menuId == 5) {
                    boolean back = isKey(key, 43);
                    boolean up = isKey(key, 131072);
                    boolean down = isKey(key, 131074);
                    boolean left = isKey(key, 131076);
                    boolean right = isKey(key, 131078);
                    if (optionsReady) {
                        if (back) {
                            popMenu();
                        }
                        if (left) {
                            // There are three help pages, 0 to 2, and they wrap. Each change
                            // resets the scroll and reloads the scores for the new page.
                            if (--helpPage < 0) {
                                helpPage = 2;
                            }
                            helpScroll = 0;
                            loadScores(helpPage);
                        }
                        if (right) {
                            if (++helpPage > 2) {
                                helpPage = 0;
                            }
                            helpScroll = 0;
                            loadScores(helpPage);
                        }
                        if (up) {
                            moveSelectionUp();
                        }
                        if (down) {
                            moveSelectionDown();
                        }
                    }
                }
                if (isKey(key, 131084) || isKey(key, 131086)) {
                    cursorMoved = true;
                    cursorMoveTime = time;
                }
                // This screen returns here, so the back handling below runs only for list and text
                // screens.
                return;
            }
            default:
                break;
        }
        if (isKey(key, 43)) {
            // At the root, back means command 10 in a game and 5 otherwise; deeper menus use 12.
            if (menuDepth == 0) {
                if (inGame) {
                    handleCommand(10, 1);
                    return;
                }
                handleCommand(5, 1);
                return;
            }
            handleCommand(12, 1);
        }
    }

    private static void loadScene() {
        int menuId = menuStack[menuDepth];
        // Each menu id maps through menuData[367 + id] to a scene record at 292 + entry: type,
        // parameter, item count, then the items.
        short entry = menuData[menuId + 367];
        menuType = menuData[292 + entry];
        menuParam = menuData[292 + (entry + 1)];
        itemCount = 0;
        firstVisible = 0;
        // Counts the lines that fit below the header. The root menu outside paged text reserves 77
        // + half a line at the top; every other screen reserves two lines. With h = 320,
        // fontHeight(0) = 16 and fontHeight(1024) = 20, the root gives (320 − 1 − 16 − 85) / 20 =
        // 10 lines.
        visibleLines = (h - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !pagedTextMode ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) / fontHeight(1024);
        if (menuType == 0) {
            int firstEnabled = -1;
            for (int k = 3; k < menuData[292 + (entry + 2)] + 3; ++k) {
                short item;
                // State 2 hides an item and -1 marks an empty entry; neither gets a slot in
                // menuItems. State 1 items are listed, drawn greyed and skipped by the cursor.
                if ((item = menuData[292 + (entry + k)]) != -1 && menuData[382 + ((item << 2) + 2)] != 2) {
                    menuItems[itemCount] = item;
                    if (firstEnabled == -1 && menuData[382 + ((item << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    ++itemCount;
                }
            }
            // A restored cursor is kept unless it lands on an item that is not selectable; then
            // the first selectable one is used.
            if (menuData[382 + ((menuItems[cursor] << 2) + 2)] != 0 && firstEnabled > -1) {
                cursor = firstEnabled;
            }
            return;
        }
        if (menuType == 1) {
            String string = "";
            short source = menuData[292 + (entry + 2)];
            short textId = menuData[292 + (entry + 3)];
            switch (source) {
                case 1: {
                    string = texts[textId];
                    if (menuId == 3) {
                        string = new StringBuffer().append(string).append("\n\n").append(texts[54]).toString();
                    }
                    break;
                }
                case 2: {
                    // Scores text is built only for ids below 256; otherwise the screen stays
                    // empty.
                    if (textId < 256) {
                        string = encodeScores(textId);
                    }
                    break;
                }
                default:
                    break;
            }
            layoutText(1024, string, w - (w >> 5) - (w >> 5),
                    h - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !pagedTextMode ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1), false);
            textScroll = 0;
            // A text screen counts as one item.
            ++itemCount;
            return;
        }
        if (menuType == 2) {
            if (menuId == 7) {
                showUnitInfo();
                return;
            }
            if (menuId == 5) {
                showHelpPage(0, false, true);
            }
        }
    }

    private static void pushMenu(int menuId) {
        // A depth of −1 means an empty stack with no cursor to save. menuStack holds five entries,
        // so depth may reach 4.
        if (menuDepth >= 0) {
            cursorStack[menuDepth] = cursor;
        }
        ++menuDepth;
        menuStack[menuDepth] = menuId;
        cursor = 0;
        loadScene();
    }

    private static void popMenu() {
        --menuDepth;
        // Valid only above the root; at depth 0 this would read cursorStack[−1].
        cursor = cursorStack[menuDepth];
        loadScene();
    }

    private static void drawArrows(boolean up, boolean down) {
        if (hidden) {
            return;
        }
        // Shift binds looser than minus, so this is (fontHeight(1024) + 1) >> 1. A 20 px font
        // gives size 10, and cy = h − 10 puts the arrows on the bottom line.
        int size = h - (h - 1 - fontHeight(1024)) >> 1;
        int cy = h - size;
        int cx = w >> 1;
        int halfWidth = size;
        // shadow first, then the arrows one pixel up and right
        g2.setColor(0);
        if (up) {
            fillTriangle(cx - halfWidth, cy - 1, cx, cy - size - 1, cx + halfWidth, cy - 1);
        }
        if (down) {
            fillTriangle(cx - halfWidth, cy + 1, cx, cy + size + 1, cx + halfWidth, cy + 1);
        }
        ++cx;
        --cy;
        g2.setColor(11187917);
        if (up) {
            fillTriangle(cx - halfWidth, cy - 1, cx, cy - size - 1, cx + halfWidth, cy - 1);
        }
        if (down) {
            fillTriangle(cx - halfWidth, cy + 1, cx, cy + size + 1, cx + halfWidth, cy + 1);
        }
    }

    private static void drawTitles(int leftText, int rightText) {
        if (hidden) {
            return;
        }
        counter = 0;
        g2.setColor(12833001);
        if (leftText != -1) {
            // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT. Landscape puts the right label at the
            // top-right corner; portrait puts both labels on the bottom line.
            if (w > h) {
                drawLabel(1024, texts[leftText], w - (w >> 6), h - 1 - fontHeight(1024), 24);
            } else {
                drawLabel(1024, texts[leftText], w >> 6, h - 1 - fontHeight(1024), 20);
            }
        }
        if (rightText != -1) {
            if (w > h) {
                drawLabel(1024, texts[rightText], w - (w >> 6), h >> 6, 24);
                return;
            }
            drawLabel(1024, texts[rightText], w - (w >> 6), h - 1 - fontHeight(1024), 24);
        }
    }

    private static void drawFrame() {
        clearArea(0, 0, w, h);
        if (pagedTextMode) {
            drawHeader(true);
            int textHeight = pageLines * fontHeight(1024);
            int y = menuStack[menuDepth] == 0 && !pagedTextMode ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1;
            // Text shorter than the area is centred vertically in it.
            if (textHeight < h - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !pagedTextMode ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) {
                y = (menuStack[menuDepth] == 0 && !pagedTextMode ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)
                        + (h - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !pagedTextMode ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) >> 1) - (textHeight >> 1);
            }
            g2.setColor(11184810);
            drawText(1024, w >> 5, y, pageIndex * pageStep);
            drawArrows(pageIndex > 0, pageIndex < pageCount - 1);
            drawTitles(1, 2);
            return;
        }
        if (endingMode) {
            int elapsed = time - endingStart;
            // bursts of effects between 6.0 and 6.7 seconds
            while (elapsed >= 6000 && elapsed < 6700 && nextBurstTime <= elapsed) {
                for (int k = 0; k < 4; ++k) {
                    // Two draws are discarded; only the third and fourth pick the position.
                    nextRandom();
                    nextRandom();
                    addEffect(1, nextRandom() % w, nextRandom() % h);
                }
                // The gap to the next burst is 100 ms plus a hashed amount. The loop catches up if
                // frames fall behind.
                nextBurstTime += 100 + (hashInt(nextBurstTime) >> 1) % 200;
                flashStart = elapsed;
            }
            int color = 16715036;
            // A flash lasts one second; flashStart = −1 marks none.
            if (elapsed - flashStart >= 1000) {
                flashStart = -1;
            }
            if (flashStart >= 0) {
                // Fades the flash into the base colour over one second. With t = (elapsed −
                // flashStart)·256/1000, red and blue are blended in one multiply and green in
                // another, each as flash×(256−t) + base×t, then shifted down by 8. Every channel
                // product fits in 16 bits, so packed channels never mix. At 500 ms t is 128,
                // halfway.
                color = (16711935 * (256 - (elapsed - flashStart << 8) / 1000) + (color & 0xff00ff) * ((elapsed - flashStart << 8) / 1000) & ~0xff00ff
                        | 65280 * (256 - (elapsed - flashStart << 8) / 1000) + 3328 * ((elapsed - flashStart << 8) / 1000) & 0xff0000) >> 8;
            }
            fillGradientRect(0, 0, w, h, color, 4917504, 256);
            // Icons 15 to 18 each show for 1.5 s, and 19 shows until 9 s.
            if (elapsed < 1500) {
                drawIcon(15, w >> 1, h >> 1, 3, 0);
            } else if (elapsed < 3000) {
                drawIcon(16, w >> 1, h >> 1, 3, 0);
            } else if (elapsed < 4500) {
                drawIcon(17, w >> 1, h >> 1, 3, 0);
            } else if (elapsed < 6000) {
                drawIcon(18, w >> 1, h >> 1, 3, 0);
            } else if (elapsed < 9000) {
                drawIcon(19, w >> 1, h >> 1, 3, 0);
            } else {
                int iconY;
                // After 9 s the icon drops on a parabola from 116 px above centre for 3 s. At
                // 12000 ms it has moved 3000·3000·233/500000 = 4194 px and is off screen. That
                // product, 2,097,000,000, is just under Integer.MAX_VALUE, so a longer drop would
                // overflow. Past 12 s iconY is h and nothing is drawn.
                if ((iconY = elapsed < 12000 ? (h >> 1) - 116 + (elapsed - 9000) * (elapsed - 9000) * 233 / 500000 : h) < h) {
                    drawIcon(19, w >> 1, iconY, 17, 0);
                }
            }
            updateEffects(effectStep);
            drawEffects();
            drawTitles(51, -1);
            return;
        }
        menuDrawn = true;
        drawHeader(true);
        int y = menuStack[menuDepth] == 0 && !pagedTextMode ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1;
        int hint = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightLabel;
        if (menuDepth > 0) {
            rightLabel = 5;
        } else if (inGame) {
            rightLabel = 8;
        } else {
            rightLabel = 7;
        }
        switch (menuType) {
            case 0: {
                int listHeight;
                // A list shorter than the area is centred in it.
                if ((listHeight = itemCount * fontHeight(1024)) < h - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !pagedTextMode ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) {
                    y = (menuStack[menuDepth] == 0 && !pagedTextMode ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)
                            + (h - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !pagedTextMode ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) >> 1)
                            - (listHeight >> 1);
                }
                for (int k = firstVisible; k < itemCount && k - firstVisible < visibleLines; ++k) {
                    int offset = menuItems[k] << 2;
                    short type = menuData[offset + 382];
                    short valueIndex = menuData[382 + (offset + 1)];
                    short state = menuData[382 + (offset + 2)];
                    short textId = menuData[382 + (offset + 3)];
                    String string = texts[textId];
                    int color = 11187917;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(string).append(" : ").toString();
                        if (settings[valueIndex] == 1) {
                            string = new StringBuffer().append(prefix).append(texts[9]).toString();
                        } else {
                            string = new StringBuffer().append(prefix).append(texts[10]).toString();
                        }
                    }
                    int textX = w >> 1;
                    if (type == 5) {
                        string = new StringBuffer().append(string).append(" : ").toString();
                        int labelWidth;
                        int totalWidth = (labelWidth = textWidth(1024, string)) + (w >> 2);
                        int barX;
                        // The label and a quarter-width bar are centred together, and textX is the
                        // label's centre for anchor 17. With w = 240 and an 80 px label, total is
                        // 140, barX = 120 − 70 + 80 = 130 and textX = 90.
                        textX = (barX = (w >> 1) - (totalWidth >> 1) + labelWidth) - (labelWidth >> 1);
                        // Value index 0 reads the level from settings[1].
                        if (valueIndex == 0) {
                            drawVolumeBar(barX, y, w >> 2, fontHeight(1024), settings[1]);
                        } else {
                            drawVolumeBar(barX, y, w >> 2, fontHeight(1024), settings[valueIndex]);
                        }
                    }
                    if (state == 1) {
                        color = 5592405;
                    } else if (k == cursor) {
                        // The sineTable index advances 256 steps per second and wraps at 512, one
                        // pulse every 2 s. (value + 1024) >> 3 sets the blend weight.
                        color = blendColor(4983040, 16777215, sineTable[(time << 8) / 1000 & 0x1ff] + 1024 >> 3);
                        if (type == 4) {
                            hint = 6;
                        } else if (type == 5) {
                            if (valueIndex == 0) {
                                hint = settings[1] != 0 ? 10 : 9;
                            } else {
                                hint = settings[valueIndex] != 0 ? 10 : 9;
                            }
                        } else {
                            hint = 4;
                        }
                    }
                    counter = 0;
                    g2.setColor(color);
                    drawLabel(1024, string, textX, y, 17);
                    if ((type == 5 || type == 6) && k == cursor) {
                        int width = textWidth(1024,
                                new StringBuffer().append(texts[menuData[382 + ((offset >> 2 << 2) + 3)]])
                                .append(type == 5 ? " : " : "").toString()) + (type == 5 ? w >> 2 : 1) + 2 + (w >> 6);
                        if (!hidden) {
                            int centerY = y + (fontHeight(1024) >> 1);
                            int halfHeight = fontHeight(1024) >> 1;
                            int halfWidth = width >> 1;
                            int leftX = (w >> 1) - halfWidth;
                            int rightX = (w >> 1) + halfWidth;
                            // Arrow width is always odd: 5 stays 5, 6 becomes 7.
                            int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                            boolean clipped = false;
                            if (leftX - arrowWidth < 0) {
                                leftX = arrowWidth;
                                clipped = true;
                            }
                            if (rightX + arrowWidth >= w) {
                                rightX = w - arrowWidth;
                                clipped = true;
                            }
                            // arrows that would cross the screen edge only show right after a move
                            if (!clipped || cursorMoved) {
                                g2.setColor(11187917);
                                fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY, leftX - 1, centerY + halfHeight);
                                fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY, rightX + 1, centerY + halfHeight);
                            }
                        }
                    }
                    y += fontHeight(1024);
                }
                if (firstVisible > 0) {
                    canScrollUp = true;
                }
                // Set when items remain below the last visible line.
                if (firstVisible < itemCount - visibleLines) {
                    canScrollDown = true;
                }
                drawArrows(canScrollUp, canScrollDown);
                drawTitles(hint, rightLabel);
                return;
            }
            case 1: {
                g2.setColor(11187917);
                drawText(1024, w >> 5, menuStack[menuDepth] == 0 && !pagedTextMode ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1, textScroll);
                if (textScroll > 0) {
                    canScrollUp = true;
                }
                if (textScroll < maxScroll) {
                    canScrollDown = true;
                }
                drawArrows(canScrollUp, canScrollDown);
                drawTitles(-1, rightLabel);
                return;
            }
            case 2: {
                int menuId;
                if ((menuId = menuStack[menuDepth]) == 7) {
                    drawLevelInfo();
                    return;
                }
                if (menuId == 5) {
                    drawMenuHints();
                }
                break;
            }
            default:
                break;
        }
    }

    private static void adjustVolume(int control, int direction) {
        if (control == 0) {
            // 100 toggles between mute and full volume, 64. Other directions step by 8 and wrap,
            // so the level stays in 0 … 64 over nine steps.
            if (direction == 100) {
                if (settings[1] > 0) {
                    settings[1] = 0;
                } else {
                    settings[1] = 64;
                }
            } else if (direction > 0) {
                if ((settings[1] += 8) > 64) {
                    settings[1] = 0;
                }
            } else if ((settings[1] -= 8) < 0) {
                settings[1] = 64;
            }
            // settings[0] follows whether the level is non-zero, and music restarts whenever it
            // is.
            if (settings[1] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
                playMusic();
            }
            applyVolume(settings[1]);
        }
    }

    private static void drawVolumeBar(int x, int y, int width, int height, int volume) {
        // Segment width is in 8.8 fixed point, and each segment leaves a 1 px gap.
        int step = (width << 8) / 8;
        for (int k = 0; k < 8; ++k) {
            // volume / 8 segments are lit: 64 lights all 8, 24 lights 3.
            if (volume << 3 >> 6 > k) {
                // setColor keeps only the low 24 bits, so −1 draws white.
                g2.setColor(-1);
            } else {
                g2.setColor(-12303292);
            }
            g2.fillRect(x + k * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
        }
    }
}
