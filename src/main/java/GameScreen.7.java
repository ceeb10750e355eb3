import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] tileMap;
    private static boolean paused = false;
    private static byte[] resourceData = new byte[700422];
    private static int[] indexTable;
    private static Image[] images = new Image[222];
    private static int[] colors = new int[220];
    private static int menuIndex;
    private static int frameCounter = 0;
    private static int frameCount = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static Font font2 = Font.getFont(0, 0, 8);
    private static int drawState;
    private static int selectedIndex = -1;
    private static int hoverIndex = -1;
    private static int anim = 0;
    /**
     * A static field read through a null reference does not dereference it. screenHeight still
     * holds its default 0 here, so offY starts at 0.
     */
    private static int offY = ((GameScreen) null).screenHeight;
    private static int frameNo;
    private static int elapsedTime;
    private static int cursorPos;
    private static int scrollLimit;
    private static byte[] buffer;
    private static short[] highScores;
    private static int dotCount;
    private static String[] strings = new String[2803];
    private static int stepCount = 0;
    private static boolean gameOver;
    private static Graphics graphics2;
    private static boolean initialized = false;
    private static boolean drawing;
    private static DataInputStream dataIn;
    private static int cursorRow;
    private static int cursor;
    private static int mode;
    private static int pageCount;
    private static int[] bonusTable;
    private static int animTime;
    private static int[] order;
    private static int[] choice;
    private static int[] indexTable2;
    private static int firstIndex;
    private static int[] scoreTable;
    private static int currentRow;
    private static int currentCol;
    private static int currentChoice;
    private static Options[] players;
    private static int[] itemCodes;
    private static int bestMove;
    private static int[] listOrder;
    private static int savedState;
    private static int baseScore;
    private static int scoreStartTime;
    private static int pendingTrack;
    private static int scoreSpeed;
    private static int currentPage;
    private static boolean centerList;
    private static int state;
    private static int effectTime;
    private static int subIdx;
    private static int currentLevel;
    private static boolean flagOwned;
    private static boolean failed;
    private static boolean bonusFlag;
    private static int effectOffset;
    private static int startMark;
    private static int balance;
    private static int gainValue;
    private static int lossValue;
    private static int bonusValue;
    private static int maxLevel;
    private static int savedLives;
    private static int eventCount;
    private static int acceleration;
    private static int horizon;
    private static int obstacleCount;
    private static int spawnTimer;
    private static int[] obstacles;
    private static int phase;
    private static int animTick;
    private static int coins;
    private static int curItem;
    private static int pickBase;
    private static int penalty;
    private static int playerCount;
    private static int achievementFlags;
    private static short[] sineTable;
    private static int[] barColors;
    private static int totalActions;

    /**
     * The target is savedState plus i, so savedState must be set first. The HUD then animates from
     * savedState to baseScore at j per 1000 elapsed units, starting now.
     */
    private static void startScoreAnim(int i, int j) {
        baseScore = savedState + i;
        scoreStartTime = elapsedTime;
        scoreSpeed = j;
    }

    private static void paintHud() {
        drawState = 0;
        String s = "";
        if (pendingTrack > 0) {
            s = replacePlaceholder(strings[102], new StringBuffer().append("").append(pendingTrack).toString(), 1);
        }
        switch (phase) {
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                if (coins != 2 && pendingTrack > 0) {
                    int k = measureText(1024, s);
                    int i1 = penalty != 0 ? penalty : 0;
                    int i = 50;
                    if (savedState != baseScore) {
                        int j1 = elapsedTime - scoreStartTime;
                        int j = scoreSpeed;
                        // j / pendingTrack divides first in integers, so a scoreSpeed below
                        // pendingTrack leaves the countdown at 50. With scoreSpeed 4000,
                        // pendingTrack 4 and 20 elapsed, it reads 50 - 20*1000/1000 = 30; results
                        // below 0 clamp to 0.
                        if ((i = 50 - (j1 * (j / pendingTrack) / 1000)) < 0)
                            i = 0;
                    }
                    String s2 = replacePlaceholder(strings[100],
                            new StringBuffer().append("").append(i).toString(), 1);
                    graphics2.setColor(colorOf(players[curItem].colors));
                    drawText(1024, s2, screenWidth - 6 - k, 6, 24);
                }
                int l;
                // The pair of item codes picks a row and column in bonusTable (row * 12 + column).
                // Values above 9 become 7; 8 and 9 pass through and get no label below, since idx
                // stays -1.
                if ((l = bonusTable[itemCodes[listOrder[bestMove] << 1] * 12 + itemCodes[(listOrder[bestMove] << 1) + 1]]) > 9)
                    l = 7;
                int k1 = 16 - (textHeight(1024) >> 1);
                if (phase != 4) {
                    // Fills the bottom strip with cell 40 every 32 pixels across the width.
                    for (int col = 0; col < screenWidth; col += 32)
                        drawCell(40, col, screenHeight, 36, 0);

                    int idx = -1;
                    if (l < 6) {
                        graphics2.setColor(paletteColor(l));
                        idx = 61 + l;
                    } else if (l == 6) {
                        graphics2.setColor(16777215);
                        idx = 76;
                    } else if (l == 7) {
                        graphics2.setColor(16777215);
                        idx = 75;
                    }
                    int l1 = 6;
                    // The label starts after icon l + 63, the same cell drawn below, with a
                    // 6-pixel gap on each side.
                    l1 += iconWidth(l + 63);
                    l1 += 6;
                    if (idx >= 0)
                        drawText(1024, strings[idx], l1, screenHeight - k1
                                - textHeight(1024), 20);

                    // This test and the one below are exact complements, so exactly one icon is
                    // drawn. The alternate l + 122 appears only for a row below 6 not yet in
                    // failedMask, when coins is 1 or the item code is 6.
                    if (coins != 1 && itemCodes[(listOrder[bestMove] << 1) + 1] != 6
                            || l >= 6 || (players[curItem].failedMask & (1 << l)) != 0)
                        drawCell(l + 63, 6, screenHeight - k1
                                - (textHeight(1024) >> 1), 6, 0);
                    if ((coins == 1 || itemCodes[(listOrder[bestMove] << 1) + 1] == 6)
                            && l < 6 && (players[curItem].failedMask & (1 << l)) == 0)
                        drawCell(l + 122, 18, screenHeight - k1
                                - (textHeight(1024) >> 1), 3, 0);
                }
                if (pendingTrack > 0) {
                    drawCell(34 + pickBase - 1, screenWidth - 6,
                            6 + textHeight(1024), 24, 0);
                }
            // Phases 2 to 4 fall through into this case, so they also draw the name and the
            // animated score below.
            case 1: // '\001'
                graphics2.setColor(colorOf(players[curItem].colors));
                drawText(1024, new StringBuffer()
                        .append("").append(players[curItem].label).toString(),
                        6, 6, 20);
                int j2 = savedState;
                if (savedState != baseScore) {
                    int l2 = elapsedTime - scoreStartTime;
                    int i2 = scoreSpeed;
                    // Counts up from savedState toward baseScore at scoreSpeed per 1000 elapsed
                    // units, capped at baseScore; speed 4000 after 500 units adds 2000.
                    if ((j2 = savedState + l2 * i2 / 1000) >= baseScore)
                        j2 = baseScore;
                }
                String s1 = replacePlaceholder(strings[101],
                        new StringBuffer().append("").append(j2).toString(), 1);
                if (coins == 2) {
                    drawText(1024, s1, screenWidth - 6, 6, 24);
                    graphics2.setColor(paletteColor(currentRow));
                    drawText(1024, strings[61 + currentRow], 6,
                            6 + textHeight(1024), 20);
                    // With coins 2 this break skips the track text and the failed-row icons.
                    break;
                }
                drawText(1024, s1, 6, 6 + textHeight(1024), 20);
                if (pendingTrack > 0) {
                    drawText(1024, s, screenWidth - 6, 6, 24);
                }
                int j3 = 0;
                // Draws one icon for each row already in failedMask, 12 pixels apart.
                for (int k3 = 0; k3 < 6; k3++)
                    if ((players[curItem].failedMask & (1 << k3)) != 0) {
                        drawCell(k3 + 116, 6 + j3, 6 + (textHeight(1024) << 1),
                                20, 0);
                        j3 += 12;
                    }

                break;
        }
    }

    private static void showDialog(String s) {
        // The side margin is twice a sixteenth of the width. The box sits a sixteenth plus half of
        // that plus one text line above the bottom; width 240 gives margin 30 and y = height - 15
        // - (7 + text height).
        int i = screenWidth >> 4 << 1;
        int y = screenHeight
                - (screenWidth >> 4)
                - ((screenWidth >> 4 >> 1) + textHeight(1024));
        layoutLines(12, 1024, s, screenWidth - i, y, true,
                false);
    }

    private static void showRanking() {
        currentPage = 0;
        centerList = true;
        sortMoves(order, playerCount, 2);
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append('\026');
        stringbuffer.append(strings[92]);
        stringbuffer.append("\n\n");
        for (int i = 0; i < playerCount; i++) {
            // order[i] indexes players for the line ranked i + 1.
            int idx = order[i];
            stringbuffer.append('\024');
            stringbuffer.append(i + 1);
            stringbuffer.append(". ");
            stringbuffer.append('\033');
            stringbuffer.append(10 + players[idx].colors);
            stringbuffer.append(":");
            stringbuffer.append(players[idx].label);
            stringbuffer.append('\025');
            stringbuffer.append('\033');
            stringbuffer.append("1:");
            stringbuffer.append(players[idx].limit);
            stringbuffer.append('\033');
            stringbuffer.append(":");
            stringbuffer.append("\n");
        }

        centerList = false;
        showDialog(stringbuffer.toString());
    }

    private static void showStats() {
        currentPage = 0;
        centerList = true;
        // Replaces the counts in values with percentages in place; the bar slots read values as
        // 0..100. Counts 3 and 1 give 75; both 0 give 0 instead of dividing by zero.
        for (int i = 0; i < 6; i++) {
            int correct = players[curItem].values[i];
            int total = players[curItem].weights[i];
            int pct;
            if (correct + total == 0) {
                pct = 0;
            } else {
                pct = correct * 100 / (correct + total);
            }
            players[curItem].values[i] = pct;
        }

        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append('\026');
        stringbuffer.append(strings[87]);
        stringbuffer.append("\n\n");
        stringbuffer.append('\024');
        for (int i = 0; i < 6; i++) {
            stringbuffer.append(strings[61 + i]);
            stringbuffer.append("\n");
            stringbuffer.append('\031');
            // Slot types 10 to 15 are the bars that getLayoutValue and paintSlot size from
            // values[type - 10].
            stringbuffer.append(10 + i);
            stringbuffer.append(":");
            stringbuffer.append('\033');
            stringbuffer.append("1:");
            stringbuffer
                    .append(replacePlaceholder(
                            strings[86],
                            new StringBuffer().append("")
                                    .append(players[curItem].values[i])
                                    .toString(), 1));
            stringbuffer.append('\033');
            stringbuffer.append(":");
            stringbuffer.append("\n");
        }

        centerList = false;
        showDialog(stringbuffer.toString());
    }

    // Width in the upper 16 bits, height in the lower 16 bits.
    private static int getLayoutValue(int i) {
        // Width is 6 plus 28 per circle, with one more while dirty, matching the spacing in
        // paintSlot; height is 25. Count 3 and dirty gives width 118.
        if (i == 2)
            return ((6 + 28
                    * (players[curItem].count + (players[curItem].dirty ? 1 : 0))) << 16)
                    | 0x19;
        // && binds tighter than ||, so type 1 always matches but type 5 matches only when coins !=
        // 2, the same test paintSlot uses.
        if (i == 1 || i == 5 && coins != 2) {
            // 3145764 is width 48, height 36.
            return 3145764;
        }
        if (i >= 10 && i <= 15) {
            int j = i - 10;
            int k = players[curItem].values[j];
            int l = screenWidth - 2 * (screenWidth >> 4) - (screenWidth >> 4)
                    / 2
                    - measureText(1024, replacePlaceholder(strings[86], "100",
                            1));
            // Width grows with the percentage k from 0 to 100; with l at 200 and k at 50 it is 4 +
            // 98 plus half the margin.
            return ((4 + ((l - 4) * k) / 100 + ((screenWidth >> 4) / 2)) << 16)
                    | (textHeight(1024));
        }
        if (i >= 16 && i < 19)
            return 3145776;
        return 0;
    }

    private static void paintSlot(int slotType, int x, int y) {
        if (slotType == 2) {
            int numCircles = players[curItem].count;
            if (phase == 4)
                numCircles = savedLives & 0xf;
            // During the first 1000 ticks an extra circle blinks, shown in the first 100 ticks of
            // every 200.
            if (players[curItem].dirty && animTick < 1000)
                if ((animTick % 200) < 100)
                    numCircles++;
            int offset = 0;
            // After 1000 ticks the row slides right from 0 to 14 pixels over 300 ticks, so 1150
            // gives 7. At exactly 1000 it neither blinks nor shifts.
            if (players[curItem].dirty && animTick > 1000) {
                offset = 14;
                if (animTick < 1300)
                    offset = (14 * (animTick - 1000)) / 300;
            }
            for (int i = 0; i < numCircles; i++)
                drawCell(3 + players[curItem].colors, x + offset + i * 28 + 3, y
                        + 3, 20, 0);

        }
        if (slotType == 1 || (slotType == 5 && coins != 2))
            drawBadge(x + 24, y + 18, 2, players[curItem].colors,
                    players[curItem].failedMask, 0, false);
        if (slotType >= 10 && slotType <= 15) {
            int i = slotType - 10;
            int value = players[curItem].values[i];
            int barWidth = screenWidth - 2 * (screenWidth >> 4)
                    - (screenWidth >> 4) / 2
                    - measureText(1024, replacePlaceholder(strings[86], "100", 1));
            int newColors[] = { 16252158, 16513785, 16252153, 15661051, 16710649,
                    16776952 };
            // Average of the two colours, channel by channel.
            int color = (((((newColors[i] & 0xFF00FF) << 7) + ((barColors[i] & 0xFF00FF) << 7)) & 0xFF00FF00) | ((((newColors[i] & 0xFF00) << 7) + ((barColors[i] & 0xFF00) << 7)) & 0xFF0000)) >> 8;
            // The fill is two pixels narrower than the outline below, so it sits inside it; a
            // value of 0 still leaves a 4-pixel-wide bar.
            fillVerticalGradient(x + 1, y + 2, 4 + ((barWidth - 4) * value)
                    / 100 - 2, textHeight(1024) - 4, barColors[i], color, 32);
            graphics2.setColor(0);
            graphics2.drawRect(x, y + 1, 4 + ((barWidth - 4) * value) / 100 - 1,
                    textHeight(1024) - 3);
        }
        if (slotType >= 16 && slotType < 19)
            drawBadge(x + 24, y + 18 + 6, 2, slotType - 10, 0, 0, false);
    }

    private static void scrollBy(int dx) {
        currentPage += dx;
        if (currentPage < 0)
            currentPage = 0;
        // This check runs after the lower bound, so with pageCount 0 the page ends at -1.
        if (currentPage > pageCount - 1)
            currentPage = pageCount - 1;
    }

    private static void setState(int newState) {
        state = newState;
        effectTime = 0;
        effectOffset = -100000;
        switch (newState) {
        case 1: // '\001'
            subIdx = 0;
            currentLevel = 0;
            failed = false;
            maxLevel = players[curItem].level + 1;
            bonusValue = -1;
            lossValue = -1;
            gainValue = -1;
            balance = -1;
            startMark = -1;
            resetBoard();
            paintGradientBuffer(221);
            showUnitInfo();
            paintGradientBuffer(220);
            spawnTimer = 0;
            obstacleCount = 0;
            // obstacleCount is zeroed first, so the 20 obstacles fill the first 60 entries.
            for (int i = 0; i < 20; i++) {
                // For a non-negative random value, x and y land on even numbers from -65536 to
                // 65534. Each obstacle takes three ints: x, y, then kind in bit 0, shape in bit 1
                // and radius from bit 2.
                obstacles[obstacleCount * 3] = -65536 + (nextRandom() << 1)
                        % 131072;
                obstacles[obstacleCount * 3 + 1] = -65536
                        + (nextRandom() << 1) % 131072;
                int kind = nextRandom() & 1;
                // state already equals newState (1) here, so shape is always 0 in this loop.
                int shape = state < 4 ? 0 : 2;
                // For a non-negative random value, kind 0 gives radius 5 to 9 and kind 1 gives 10
                // to 14.
                int radius = (kind == 0 ? 5 : 10) + (nextRandom() % 5);
                obstacles[obstacleCount * 3 + 2] = shape | kind
                        | (radius << 2);
                spawnTimer = 600 + nextRandom() % 400;
                obstacleCount++;
            }

            clearEffects();
            return;

        case 2: // '\002'
            animTime = -1;
            // State 1 resets startMark to -1, so only the first entry after it records the time.
            if (startMark < 0) {
                startMark = elapsedTime;
                return;
            }
            break;

        case 3: // '\003'
            paintGradientBuffer(220);
            subIdx = 0;
            currentLevel = 0;
            resetBoard();
            paintGradientBuffer(221);
            startTransition(5, 128, 1);
            return;

        case 4: // '\004'
            // Only the first entry records balance; with coins 1 that first entry also starts
            // transition 6.
            if (balance < 0) {
                balance = elapsedTime;
                if (coins == 1) {
                    startTransition(6, 128, 1);
                    return;
                }
            }
            break;

        case 5: // '\005'
            paintGradientBuffer(221);
            subIdx = 0;
            showUnitInfo();
            paintGradientBuffer(220);
            startTransition(5, 128, 1);
            return;

        case 6: // '\006'
            paintGradientBuffer(221);
            acceleration = 0;
            eventCount = 0;
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append('\026');
            if (coins != 1 || !failed) {
                stringbuffer.append('\030');
                stringbuffer.append('\033');
                stringbuffer.append("1:");
                // The << applies to the whole sum, so the pair index is (row*18 + col*6 + choice)
                // * 2 + 1; row 1, col 2, choice 3 gives 67.
                stringbuffer
                        .append(strings[scoreTable[(currentRow * 3 * 6
                                + currentCol * 6 + choice[currentRow * 3
                                + currentCol] << 1) + 1] + (5 * currentChoice)
                                + indexTable2[currentLevel] + 1]);
                stringbuffer.append('\033');
                stringbuffer.append(":");
                stringbuffer.append('\030');
                stringbuffer.append("\n");
            }
            if (flagOwned) {
                if (coins == 2) {
                    players[curItem].limit++;
                    gainValue = 1;
                    bonusFlag = false;
                    Options options = players[curItem];
                    options.level = 0;
                    players[curItem].visible = false;
                } else {
                    int modifier = currentCol != 0 ? currentCol : 1 - 1;
                    // The gain rises by 50 per level: level 2 gives 150.
                    gainValue = 50 * (players[curItem].level + 1);
                    players[curItem].limit += gainValue;
                    if (coins == 1) {
                        // balance 3500 gives 3500*200/7000 = 100; integer division drops the
                        // remainder.
                        bonusValue = (balance * 200) / 7000;
                        players[curItem].limit += bonusValue;
                    }
                    if (players[curItem].maxAllowed == 0
                            && (players[curItem].failedMask & 0x3f) == 63) {
                        for (int i = 0; i < playerCount; i++)
                            players[i].enabled = true;

                        if ((buffer[4] & 1) == 0) {
                            achievementFlags |= 1;
                            buffer[4] |= 1;
                            loadOptions();
                        }
                    }
                    bonusFlag = (coins == 1 || players[curItem].maxAllowed == 6)
                            && (players[curItem].failedMask & (1 << currentRow)) == 0;
                    if (bonusFlag) {
                        lossValue = 100;
                        players[curItem].limit += lossValue;
                    }
                    players[curItem].level++;
                    players[curItem].visible = true;
                }
                players[curItem].index++;
                players[curItem].values[currentRow]++;
                totalActions++;
                stringbuffer.append('\030');
                stringbuffer.append('\033');
                stringbuffer.append("2:");
                stringbuffer.append(strings[68]);
                stringbuffer.append('\033');
                stringbuffer.append(":");
                stringbuffer.append('\030');
                stringbuffer.append("\n");
                stringbuffer.append('\030');
                stringbuffer.append(replacePlaceholder(strings[73],
                        new StringBuffer().append("").append(gainValue)
                                .toString(), 1));
                stringbuffer.append('\030');
                stringbuffer.append("\n");
                if (coins == 1) {
                    stringbuffer
                            .append('\030')
                            .append(replacePlaceholder(
                                    strings[72],
                                    new StringBuffer().append("")
                                            .append(bonusValue).toString(), 1))
                            .append('\030').append("\n");
                }
            } else {
                players[curItem].level = 0;
                players[curItem].visible = false;
                players[curItem].total++;
                players[curItem].weights[currentRow]++;
                totalActions++;
                bonusFlag = false;
                // A failure costs a count only with coins 1 or 2; at 0 or below the player is
                // marked enabled.
                if (coins == 1 || coins == 2) {
                    players[curItem].count--;
                    if (playerCount == 1)
                        players[curItem].dirty = true;
                    if (players[curItem].count <= 0)
                        players[curItem].enabled = true;
                }
                stringbuffer.append('\030');
                stringbuffer.append('\033');
                stringbuffer.append("3:");
                if (coins == 1 && failed) {
                    stringbuffer.append(strings[74]);
                } else {
                    stringbuffer.append(strings[69]);
                }
                stringbuffer.append('\033');
                stringbuffer.append("4:");
                stringbuffer.append('\030');
                stringbuffer.append("\n");
                if (buffer[3] == 0) {
                    stringbuffer.append('\030').append(
                            replacePlaceholder(
                                    strings[70],
                                    strings[scoreTable[(currentRow * 3 * 6
                                            + currentCol * 6 + choice[currentRow
                                            * 3 + currentCol] << 1) + 1]
                                            + (5 * currentChoice)
                                            + indexTable2[firstIndex] + 1], 1));
                    stringbuffer.append('\030').append("\n");
                }
            }
            layoutLines(3, 1024, stringbuffer.toString(),
                    screenWidth - (screenWidth >> 2), horizon + 56, true, false);
            return;

        case 7: // '\007'
            startTransition(2, 128, 1);
            return;

        case 8: // '\b'
            pendingTrack = -1;
            for (int i = 0; i < obstacleCount; i++) {
                // Keeps the kind and shape bits and stores the negated radius shifted four more
                // bits; radius 10 becomes -640, which reads back through >> 2 as -160.
                obstacles[i * 3 + 2] = (obstacles[i * 3 + 2] & 3)
                        | (-(obstacles[i * 3 + 2] >> 2) << 4 << 2);
            }

            startTransition(3, 128, 1);
            return;

        case 9: // '\t'
            pendingTrack = -1;
            // Saved and target score are equal, so the HUD shows a fixed value: the limit less
            // lossValue.
            savedState = baseScore = players[curItem].limit - lossValue;
            players[curItem].failedMask = players[curItem].failedMask | (1 << currentRow);
            StringBuffer stringbuffer2 = new StringBuffer();
            stringbuffer2.append('\030');
            stringbuffer2.append('\026');
            stringbuffer2.append(replacePlaceholder(strings[71], strings[61
                    + currentRow], 1));
            stringbuffer2.append('\030');
            stringbuffer2.append("\n");
            stringbuffer2
                    .append('\030')
                    .append(replacePlaceholder(
                            strings[73],
                            new StringBuffer().append("").append(lossValue)
                                    .toString(), 1)).append('\030').append("\n");
            stringbuffer2.append('\030');
            stringbuffer2.append('\031');
            stringbuffer2.append(9);
            stringbuffer2.append(":");
            stringbuffer2.append('\030');
            stringbuffer2.append("\n");
            layoutLines(3, 1024, stringbuffer2.toString(),
                    screenWidth - (screenWidth >> 2), horizon + 56, true, false);
            startTransition(7, 128, 1);
            return;

        case 10: // '\n'
            pendingTrack = -1;
            savedState = baseScore = players[curItem].limit;
            // The bonus shrinks by 100 per unit of size and never goes negative: size 30 gives
            // 7000, size 100 or more gives 0.
            int diff = 10000 >= (100 * players[curItem].size) ? 10000 - 100
                    * players[curItem].size : 0;
            players[curItem].limit += diff;
            // Sets baseScore again to savedState + diff, which equals the raised limit, so the HUD
            // counts up to it.
            startScoreAnim(diff, 4000);
            String s2 = replacePlaceholder(strings[83],
                    new StringBuffer().append("").append(diff).toString(), 1);
            s2 = replacePlaceholder(s2, new StringBuffer().append("")
                    .append(players[curItem].size).toString(), 2);
            layoutLines(3, 1024, s2, screenWidth - (screenWidth >> 2),
                    horizon + 56, true, false);
            return;

        case 11: // '\013'
            savedLives = players[curItem].count;
            // Saved before the per-count bonus, so the HUD keeps showing the earlier limit. The
            // message always quotes 1000 per count; the limits rise only when coins is not 0.
            savedState = baseScore = players[curItem].limit;
            if (coins != 0) {
                for (int i = 0; i < playerCount; i++)
                    players[i].limit += 1000 * players[i].count;

            }
            int s4 = 1000 * players[curItem].count;
            String s3 = replacePlaceholder(strings[84],
                    new StringBuffer().append("").append(s4).toString(), 1);
            layoutLines(3, 1024, s3, screenWidth - (screenWidth >> 2),
                    horizon + 56, true, false);
            return;

        case 12: // '\f'
            savedState = baseScore = players[curItem].limit;
            String s5 = replacePlaceholder(
                    strings[85],
                    new StringBuffer().append("")
                            .append(players[curItem].limit).toString(), 1);
            layoutLines(3, 1024, s5, screenWidth - (screenWidth >> 2),
                    horizon + 56, true, false);
            clearEffects();
            for (int i = 0; i < 20; i++) {
                // The angle indexes 512 steps; adding 128, a quarter of them, reads the table a
                // quarter turn ahead for the y offset.
                int angle = nextRandom() & 0x1ff;
                // The radius stays below a third of the width rounded down to even: 240 gives 80.
                int radius = nextRandom() % (((screenWidth >> 1) << 1) / 3);
                addEffect(1, (screenWidth >> 1)
                        + ((sineTable[angle] * radius) >> 10), horizon
                        + ((sineTable[(angle + 128) & 0x1ff] * radius) >> 10));
                effectOffset = effectTime;
            }

            return;

        case 13: // '\r'
            pendingTrack = -1;
            savedState = baseScore = players[curItem].limit;
            // Stays in this phase while rows remain open and the player is visible but not
            // enabled, or, with coins 0, while the next active player is this one again; otherwise
            // it advances.
            if (players[curItem].failedMask != 63
                    && (players[curItem].visible && !players[curItem].enabled
                    || coins == 0 && findNextActivePlayer() == curItem))
                break;
            advancePhase();
            break;
        }
    }

}
