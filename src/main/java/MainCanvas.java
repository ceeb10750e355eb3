import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable
{

    /**
     * Static state. Everything below is shared by all code that draws or reads input.
     */
    private static short[][] tileMap;
    private static boolean paused = false;
    private static int[] values;
    private static int mode = 0;
    private static int percent = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font font2 = Font.getFont(0, 0, 8);
    private static int secondaryColor;
    private static int hoverIndex = -1;
    private static int selectedIndex = -1;
    private static int drawState = 0;
    private static int timeMillis;
    private static int counter;
    private static boolean hasFocus;
    private static int idleTick;
    private static boolean toggled;
    private static int tick;
    private static byte[] optionFlags;
    private static short[] textStarts;
    private static boolean loaded;
    private static byte flagByte;
    private static boolean turbo;
    private static DataInputStream dataStream;
    private static String[] strings = new String[2803];
    private static boolean[] keyDown = new boolean[20];
    private static boolean repaintPending;
    private static Graphics graphics2;
    private static boolean drawing;
    private static boolean active;
    public static boolean hidden;
    private static boolean pendingFlag;
    private static boolean dirtyScreen;
    public static Thread gameThread;
    private static MainCanvas instance;
    private static int[] levelScores;
    private static String[] labels;
    private static String textBlob;
    /**
     * 600 shorts hold 100 text entries of six shorts each. drawOps holds 30 entries of four shorts
     * each.
     */
    private static short[] drawCommands = new short[600];
    private static short[] lineBreaks = new short[100];
    private static short[] drawOps = new short[120];
    private static int commandCount;
    private static int drawCount;
    private static int maxWidth;
    private static int itemType;
    private static int lastLineIndex;
    private static boolean drawEnabled;
    private static String resultText;
    private static boolean active2;
    private static int fadeSpeed;
    private static int lastChar;
    private static int lastCharMs;
    private static int charStep;
    private static byte[] charStart;
    private static byte[] charTable;
    private static boolean confirmed;
    private static Random random;
    private static int[] effectActive;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectLife;
    private static int effectIndex;
    private static int offsetX;
    private static int offsetY;
    private static int cameraTimer;
    private static int cameraX;
    private static int cameraY;
    private static int prevCameraX;
    private static int prevCameraY;
    private static int centerX;
    private static int centerY;
    private static int animTime;
    private static int projX;
    private static int projY;
    private static int[] order;
    private static Player[] players;
    private static int sceneTime;
    private static int highlightedRow;
    private static int pickBase;
    private static int playerCount;
    private static int menuCursor;
    private static int editIndex;
    private static boolean greyedOut;
    private static int[] colorIndices;
    private static short[] sineTable;
    private static int[] barColors;
    private static byte[] badgeOffsets;

    private static void drawList(int font, int x, int y, int line)
    {
        if (!drawEnabled)
        {
            return;
        }

        // Save original color
        int savedColor = graphics2.getColor();
        int baseFont = font;
        int index = 0;
        short top = lineBreaks[line];
        // Without a last line, the window extends to maxWidth + 1.
        int bottom = lastLineIndex >= 0 ? (int) lineBreaks[lastLineIndex] : maxWidth + 1;

        // Draw text entries; negative entries switch the font (below 16383) or the colour
        while (index < commandCount)
        {
            if (drawCommands[index] < 0)
            {
                // A marker short holds -(code + 1), so code 0 is stored as -1.
                int code = -drawCommands[index] - 1;

                if (code < 16383)
                {
                    font = code == 0 ? baseFont : fontFor(itemType, code);
                }
                else
                {
                    code -= 16383;
                    int color;

                    if (code == 0)
                    {
                        color = savedColor;
                    }
                    else if (itemType == 1)
                    {
                        color = 0;
                    }
                    else if (itemType == 2)
                    {
                        color = code - 1 == highlightedRow ? 16777215 : 0;
                    }
                    else if (itemType == 3)
                    {
                        if (code == 1)
                        {
                            color = 16777215;
                        }
                        else if (code == 2)
                        {
                            // Switches between two colours every 100 of sceneTime.
                            color = sceneTime % 200 < 100 ? 16773275 : 11187917;
                        }
                        else if (code == 3)
                        {
                            // fade ramps from 0 at sceneTime 2000 to 256 at 3000. At 2500 it is
                            // 128, the midpoint of the blend. Code 4 resets secondaryColor.
                            int fade = sceneTime < 2000 ? 0 : (sceneTime - 2000 << 8) / 1000;
                            int target = -5960946;
                            secondaryColor = (0 * (256 - fade) + (target & 0xff00ff) * fade & ~0xff00ff
                                    | 0 * (256 - fade) + fade * 2816 & 0xff0000) >> 8;
                            color = (11141325 * (256 - fade) + (target & 0xff00ff) * fade & ~0xff00ff
                                    | 46592 * (256 - fade) + fade * 2816 & 0xff0000) >> 8;
                        }
                        else if (code != 4)
                        {
                            color = 11187917;
                        }
                        else
                        {
                            secondaryColor = 0;
                            color = 11187917;
                        }
                    }
                    else if (itemType == 10)
                    {
                        // (timeMillis << 8) / 1000 advances 256 table entries per second, one full
                        // turn of the 512-entry table every two seconds.
                        color = menuCursor == code - 1
                                ? blendColor(4983040, 16777215, sineTable[(timeMillis << 8) / 1000 & 0x1ff] + 1024 >> 3)
                                : 11187917;
                    }
                    else if (itemType == 11)
                    {
                        color = code == 1 ? 16777215 : 65535;
                    }
                    else if (itemType == 12)
                    {
                        color = code == 1 ? 16777215 : code >= 10 && code < 19 ? barColors[code - 10] : 11187917;
                    }
                    else if (code == 1)
                    {
                        color = 16777215;
                    }
                    else if (code == 20)
                    {
                        color = 16715035;
                    }
                    else if (code == 21)
                    {
                        color = 16715035;
                    }
                    else if (code == 22)
                    {
                        color = 16715035;
                    }
                    else
                    {
                        color = 11187917;
                    }

                    graphics2.setColor(color);
                }

                index++;
                continue;
            }

            // A text entry is six shorts: start and length in textBlob, x, y, and at +5 its
            // height. Entries must be ordered by y, because the loop stops at the first row at or
            // past bottom.
            int rowY = drawCommands[index + 3] - top;

            // Below draw window
            if (rowY >= bottom)
            {
                break;
            }

            // Rows above the window are skipped. The first row that does not fit fully within
            // maxWidth ends the text pass.
            if (rowY >= 0 && rowY <= maxWidth - drawCommands[index + 5])
            {
                int textY = rowY + y;
                int textX = x + drawCommands[index + 2];
                short start = drawCommands[index];
                drawText(font, textBlob.substring(start, start + drawCommands[index + 1]), textX, textY, 20);
            }
            else if (rowY >= 0)
            {
                break;
            }

            index += 6;
        }

        // Draw non-text symbols and sprites
        int rowY;
        // Each op is four shorts: item, x, y and height. An op partly above the top is still drawn
        // if any of its height is in view.
        for (int i = 0; i < drawCount && (rowY = drawOps[i + 2] - top) < bottom; i += 4)
        {
            if (rowY >= -drawOps[i + 3] && rowY < maxWidth)
            {
                int itemX = x + drawOps[i + 1];
                short item = drawOps[i];
                int itemY = rowY + y;

                if (itemType == 10)
                {
                    // Only draws inside the list area below the header. With fontHeight(0) at 16
                    // the top is 28, and the bottom test reduces to itemY + fontHeight(1024) <=
                    // screenHeight - 17.
                    if (itemY >= 3 * (fontHeight(0) >> 2) + fontHeight(0) && itemY + fontHeight(1024)
                            <= 3 * (fontHeight(0) >> 2) + fontHeight(0)
                            + (screenHeight - 1 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0))))
                    {
                        // item >> 2 is the row and the low two bits are the kind. Row 0 holds the
                        // count (item 1) and its arrows (items 2 and 3). Row r >= 1 belongs to
                        // player r - 1. menuCursor 1 is the count row, and player p's row is p +
                        // 2.
                        if ((item & 3) == 2)
                        {
                            boolean show = false;
                            // The arrow at item 2 shows only while the count can still drop. The
                            // arrow at item 3 shows only while the count is below six.
                            if (item == 2 && menuCursor == 1 && playerCount > 1)
                            {
                                show = true;
                            }
                            if (menuCursor > 1 && menuCursor == 1 + (item >> 2) && editIndex < 0
                                    && ((optionFlags[4] & 7) != 0 || playerCount < 6))
                            {
                                show = true;
                            }
                            if (show)
                            {
                                drawSprite(2, itemX, itemY, 20, 2);
                            }
                        }
                        else if ((item & 3) == 3)
                        {
                            boolean show = false;
                            if (item == 3 && menuCursor == 1 && playerCount < 6)
                            {
                                show = true;
                            }
                            if (menuCursor > 1 && menuCursor == 1 + (item >> 2) && editIndex < 0
                                    && ((optionFlags[4] & 7) != 0 || playerCount < 6))
                            {
                                show = true;
                            }
                            if (show)
                            {
                                drawSprite(2, itemX, itemY, 20, 0);
                            }
                        }
                        else if (item == 1)
                        {
                            graphics2.setColor(menuCursor == 1
                                    ? blendColor(4983040, 16777215, sineTable[(timeMillis << 8) / 1000 & 0x1ff] + 1024 >> 3)
                                    : 11187917);
                            drawText(1024, "" + playerCount, itemX, itemY, 20);
                        }
                        else
                        {
                            int player = (item >> 2) - 1;

                            if ((item & 3) == 1)
                            {
                                if (player < playerCount)
                                {
                                    drawSprite(3 + players[player].colorIndex, itemX + 2, itemY, 20, 0);
                                }
                            }
                            else if (editIndex == player)
                            {
                                // Name being edited, with a cursor
                                graphics2.setColor(blendColor(4983040, 16777215,
                                        sineTable[(timeMillis << 8) / 1000 & 0x1ff] + 1024 >> 3));
                                // resultText is the live prompt text, with "_" as the cursor.
                                drawText(1024, resultText + "_", itemX, itemY, 20);
                            }
                            else if (player < playerCount)
                            {
                                if (menuCursor == player + 2)
                                {
                                    graphics2.setColor(blendColor(4983040, 16777215,
                                            sineTable[(timeMillis << 8) / 1000 & 0x1ff] + 1024 >> 3));
                                }
                                else
                                {
                                    graphics2.setColor(barColors[players[player].colorIndex]);
                                }
                                drawText(1024, "" + players[player].label, itemX, itemY, 20);
                            }
                        }
                    }
                }
                else if (itemType == 11)
                {
                    if (itemY >= 4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024)
                            && itemY + fontHeight(1024) <= 4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024)
                            + (screenHeight - 1 - fontHeight(0) - (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024))))
                    {
                        // Even items are the label and odd items the score of row (item - 2) >> 1,
                        // so items 2 and 3 both belong to row 0.
                        int row = item - 2 >> 1;

                        if ((item & 1) == 0)
                        {
                            // When greyedOut is set or the colour index is negative, the plain
                            // colour is used.
                            if (!greyedOut && colorIndices[row] >= 0)
                            {
                                graphics2.setColor(barColors[colorIndices[row]]);
                            }
                            else
                            {
                                graphics2.setColor(11187917);
                            }
                            drawText(1024, formatArg(formatArg(strings[40], "" + (row + 1), 1), labels[row], 2),
                                    itemX, itemY, 20);
                        }
                        else
                        {
                            if (!greyedOut && colorIndices[row] >= 0)
                            {
                                graphics2.setColor(barColors[colorIndices[row]]);
                            }
                            else
                            {
                                graphics2.setColor(11187917);
                            }
                            drawText(1024, "" + levelScores[row], itemX + 59, itemY, 24);
                        }
                    }
                }
                else if (itemType == 12)
                {
                    drawOptionEntry(item, itemX, itemY);
                }
                else if (itemType == 3)
                {
                    drawSceneEntry(item, itemX, itemY);
                }
            }
            else if (rowY >= 0)
            {
                break;
            }
        }

        // Restore original color
        graphics2.setColor(savedColor);
    }

    private static String runPrompt(String prompt, String initial, int maxLength, int flags)
    {
        // The character tables are held only while the prompt runs and are released before
        // returning.
        charTable = readBlock(0, 0, 51, (byte[]) null);
        charStart = readBlock(0, 51, 11, (byte[]) null);

        fadeSpeed = 8;

        if (initial == null)
        {
            resultText = "";
        }
        else
        {
            resultText = initial;
        }

        charStep = 0;
        active2 = true;
        confirmed = false;
        lastChar = -1;
        lastCharMs = timeMillis;

        // active is restored afterwards. Keys are cleared so that a key still held from before
        // does not enter text.
        boolean savedActive = active;
        active = false;
        resetKeys();

        pendingFlag = true;
        dirtyScreen = true;

        // The loop also ends when gameThread is cleared, and then returns the text typed so far.
        while (!confirmed && gameThread != null)
        {
            // While hidden, it polls every 100 ms instead of processing input.
            while (hidden)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception e)
                {
                }

                if (gameThread == null)
                {
                    break;
                }
            }

            advanceTiming();

            processKeys();

            if (gameThread == null)
            {
                break;
            }
            instance.refreshScreen();

            // Waits until drawing is set and no new repaint was requested, so each input step is
            // shown before the next.
            do
            {
                repaintPending = false;

                try
                {
                    Thread.yield();
                }
                catch (Exception e)
                {
                }
            }
            while (!drawing || repaintPending);

            // pendingFlag stays set only for the first pass.
            pendingFlag = false;
        }

        charTable = null;
        charStart = null;
        active2 = false;
        active = savedActive;

        return resultText;
    }

    private static int absValue(int value)
    {
        if (value < 0)
        {
            return -value;
        }
        return value;
    }

    private static int nextRandom()
    {
        if (random == null)
        {
            random = new Random();
        }

        return absValue(random.nextInt());
    }

    /**
     * The result depends only on the input, and the mask keeps it non-negative.
     */
    private static int hashInt(int value)
    {
        int m = (value << 13) ^ value;
        return ((m * ((m * m * 15731) + 789221)) + 1376312589) & 0x7fffffff;
    }

    /**
     * Newton's method for the square root of value << 8, so an input in 8.8 fixed point comes back
     * in 8.8. For example, 4.0 (1024) converges to 524, near 2.0 (512). value must stay below 2^23
     * or the shift overflows.
     */
    private static int sqrtFixed(int value)
    {
        int lastX = value;
        int nextX;

        while (true)
        {
            // A zero estimate, which value 0 produces, would divide by zero. 1 keeps the iteration
            // going.
            if (lastX == 0)
            {
                lastX = 1;
            }

            nextX = (lastX + ((value << 8) / lastX)) >> 1;

            // Stops once successive estimates differ by less than one whole unit (256), so the
            // result is only about that accurate.
            if (lastX - nextX < 256 && nextX - lastX < 256)
            {
                break;
            }

            lastX = nextX;
        }

        return nextX;
    }

    private static void fillGradientRect(int x, int y, int w, int h, int colorFrom, int colorTo,
                                  int steps)
    {
        // Nothing is drawn for a negative size or a rectangle that lies fully off screen.
        if (x >= screenWidth || x + w < 0 || y >= screenHeight || y + h < 0 || w < 0 || h < 0)
        {
            return;
        }

        // Position and colour both run in 8.8 fixed point. For example, h 10 with 4 steps gives
        // stepSize 640 (2.5 rows) and rowH 3, so bands overlap by a row instead of leaving gaps.
        // steps must be positive.
        int stepSize = (h << 8) / steps;
        int rowH = (stepSize >> 8) + 1;

        int fromR = (colorFrom >> 16) & 0xff;
        int fromG = (colorFrom >> 8) & 0xff;
        int fromB = colorFrom & 0xff;

        int dR = (((colorTo >> 16) & 0xff) - fromR << 8) / steps;
        int dG = (((colorTo >> 8) & 0xff) - fromG << 8) / steps;
        int dB = ((colorTo & 0xff) - fromB << 8) / steps;

        int curR = fromR << 8;
        int curG = fromG << 8;
        int curB = fromB << 8;

        int py = y << 8;

        while (py < (y + h << 8))
        {
            // Bands past the bottom edge are not drawn at all.
            if (py >> 8 >= screenHeight)
            {
                return;
            }

            graphics2.setColor(((curR << 8) & 0xff0000) | (curG & 0xff00) | ((curB >> 8) & 0xff));

            graphics2.fillRect(x, py >> 8, w, rowH);

            curR += dR;
            curG += dG;
            curB += dB;
            py += stepSize;
        }
    }

    // Blends c1 towards c2 by c2Factor/256
    private static int blendColor(int c1, int c2, int c2Factor)
    {
        // Red and blue are blended in one multiply. Each 8-bit channel times at most 256 stays
        // below the next channel, so c2Factor must stay within 0..256.
        return ((c1 & 0xff00ff) * (256 - c2Factor) + (c2 & 0xff00ff) * c2Factor & ~0xff00ff
                | 2304 * (256 - c2Factor) + (c2 & 0xff00) * c2Factor & 0xff0000) >> 8;
    }

    private static void clearEffects()
    {
        for (int i = 0; i < 20; i++)
        {
            effectActive[i] = 0;
        }

        effectIndex = 0;
    }

    private static void addEffect(int kind, int x, int y)
    {
        // Twenty slots used as a ring. Once all are in use, the oldest effect is overwritten.
        int i = effectIndex++;

        if (effectIndex >= 20)
        {
            effectIndex = 0;
        }

        effectActive[i] = 1;
        effectX[i] = x;
        effectY[i] = y;
        effectLife[i] = 3400;
    }

    private static void updateEffects(int dt)
    {
        for (int i = 0; i < 20; i++)
        {
            if (effectActive[i] == 0)
            {
                continue;
            }

            effectLife[i] -= dt;

            if (effectLife[i] < 0)
            {
                effectActive[i] = 0;
            }
        }
    }

    private static void drawEffects()
    {
        for (int i = 0; i < 20; i++)
        {
            int type = effectActive[i];
            int baseX = effectX[i];
            int baseY = effectY[i];
            int life = effectLife[i];

            switch (type & 0xff)
            {
                case 1:
                    {
                        int t2 = 3400 - life;

                        // Burst of 25 particles, each with its own hashed direction and speed
                        for (int j = 0; j < 25; j++)
                        {
                            // Each particle vanishes at its own time between 2550 and 3399 of the
                            // 3400 life, so the burst thins out instead of ending at once.
                            if (t2 <= 2550 + (hashInt(j * 3787 + 671) >> 1) % 850)
                            {
                                // Direction and speed come from hashes of baseX and j, not the
                                // clock, so each particle keeps the same path on every frame.
                                int p = hashInt(baseX + j * 2342 + 241) >> 1 & 0x1ff;
                                int r1 = (hashInt(baseX + j * 6543 + 645) >> 1 & 0x3fff) >> 1;
                                int x1 = sineTable[p] * r1 >> 10;
                                int y1 = -4000 + (sineTable[p + 128 & 0x1ff] * r1 >> 10);
                                int p2 = hashInt(baseX + j * 7653 + 4654) >> 1 & 0x1ff;
                                int r2 = (hashInt(baseX + j * 2343 + 8753) >> 1 & 0x3fff) >> 1;
                                int x2 = sineTable[p2] * r2 >> 10;
                                int y2 = sineTable[p2 + 128 & 0x1ff] * r2 >> 10;
                                int speedX = x1 + (x2 * sineTable[(t2 >> 4) + 127 & 0x1ff] >> 12);
                                int speedY = y1 + (y2 * sineTable[(t2 >> 4) + 127 & 0x1ff] >> 12);
                                int px = baseX + ((speedX * t2 >> 15) * screenWidth >> 10);
                                // The t2 squared term pulls particles downward over time.
                                // Distances scale with screenWidth, so the burst covers the same
                                // share of any screen.
                                int py = baseY + ((speedY * t2 + (t2 * 293 >> 8) * t2 >> 15) * screenWidth >> 10);

                                int size = 2 - (t2 - (hashInt(baseX + j) & 0x3ff) << 2) / 3400;
                                if (size > 2)
                                {
                                    size = 2;
                                }
                                if (size < 0)
                                {
                                    size = 0;
                                }

                                // Maps size 2, 1 and 0 to frame offsets 1, 0 and 2, which are
                                // sprites 13, 12 and 14.
                                int frame = 2 - size;
                                if (frame < 2)
                                {
                                    frame = 1 - frame;
                                }

                                drawSprite(frame + 12, px, py, 3, 0);
                            }
                        }

                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Indices outside 0..5 return -1.
     */
    private static int paletteColor(int index)
    {
        switch (index)
        {
            case 0:
                return 361948;
            case 1:
                return 9917502;
            case 2:
                return 1873703;
            case 3:
                return 14102682;
            case 4:
                return 16547115;
            case 5:
                return 16509962;
            default:
                return -1;
        }
    }

    private static int lerpInt(int a, int b, int t, int span)
    {
        // span must be nonzero. t = 0 gives a, and t = span gives b.
        return (((span - t) * a) + (t * b)) / span;
    }

    private static int blendWeighted(int a, int b, int t, int span)
    {
        // t in 0..span reads the first quarter of the table, so the weight is eased instead of
        // linear.
        int w = sineTable[((t << 7) / span) & 511] >> 2;
        return ((256 - w) * a + w * b) >> 8;
    }

    private static void computeWobbleOffset(int step, int level)
    {
        int phase = 0;
        // amp is 50 at level 1 and grows by 27 per level: level 3 gives 104 and level 5 gives 158.
        // Above level 5 it is fixed at 197 and phase shifts instead.
        int amp = (level > 1 ? 1 : level) * 50 + (level - 1 < 0 ? 0 : level - 1) * 27;

        if (level > 5)
        {
            amp = 197;
            phase = (level > 6 ? 1 : 0) * 17 + (level > 7 ? level - 7 : 0) * 13;
        }

        // (step << 9) / 6 spaces steps a sixth of the 512-entry table apart, so six steps make one
        // turn. Adding 128 is a quarter turn.
        int cos = sineTable[(step << 9) / 6 + phase & 0x1ff] * amp >> 10;
        int sin = sineTable[(step << 9) / 6 + phase + 128 & 0x1ff] * amp >> 10;
        // x is scaled by 1270..1543 per 1024 and y by 737..888 per 1024, both more as sin grows,
        // then everything is lifted by 43.
        int px = cos * lerpInt(1270, 1543, sin + 98, 197) / 1024;
        int py = sin * lerpInt(737, 888, sin + 98, 197) / 1024;
        py -= 43;

        projX = px;
        projY = py;
    }

    /**
     * Applies the same scaling as computeWobbleOffset to a given point.
     */
    private static void computeOffset(int value, int t)
    {
        int px = value * lerpInt(1270, 1543, t + 98, 197) / 1024;
        int py = t * lerpInt(737, 888, t + 98, 197) / 1024;

        py -= 43;

        projX = px;
        projY = py;
    }

    private static void centerCameraOn(int step, int level, boolean ignored)
    {
        computeWobbleOffset(step, level);
        moveCamera(projX, projY, false);
    }

    private static int clampCameraX(int x, int shift)
    {
        int minX;
        int maxX;

        // The limit is 338 minus half the screen width, never below 0, and x is kept within
        // -limit..limit. With screenWidth 240 the limit is 218.
        minX = 338 - (screenWidth >> 1) << shift;
        maxX = 338 - (screenWidth >> 1) << shift;

        minX = (minX < 0) ? 0 : minX;
        maxX = (maxX < 0) ? 0 : maxX;

        if (x < -minX)
        {
            x = -maxX;
        }

        if (x > (maxX - 1))
        {
            x = maxX;
        }

        return x;
    }

    private static int clampCameraY(int y, int shift)
    {
        // The upper bound is max(0, 195 - screenHeight / 2). The lower bound leaves room for four
        // more rows of fontHeight(1024). With screenHeight 320 and font height 16, y stays within
        // -99..35.
        int yUpper = 195 - (screenHeight >> 1) << shift;

        yUpper = (yUpper < 0) ? 0 : yUpper;

        if (y > yUpper)
        {
            y = yUpper;
        }

        int yLower = -195 + (screenHeight >> 1) - 4 * fontHeight(1024) << shift;

        yLower = (yLower > 0) ? 0 : yLower;

        if (y < yLower)
        {
            y = yLower;
        }

        return y;
    }

    private static void moveCamera(int x, int y, boolean instant)
    {
        // Targets are stored negated. offsetX and offsetY jump only when instant is set.
        // cameraTimer restarts only when the target actually changes.
        x = clampCameraX(x, 0);
        y = clampCameraY(y, 0);

        prevCameraX = offsetX;
        prevCameraY = offsetY;

        if (instant)
        {
            offsetX = -x;
            offsetY = -y;
        }

        if (cameraX != -x || cameraY != -y)
        {
            cameraTimer = 1000;
        }

        cameraX = -x;
        cameraY = -y;
    }

    private static void sortPlayerOrder()
    {
        sortOrder(order, playerCount, 1);
    }

    private static void drawBadge(int x, int y, int team, int slot, int mask, int raiseOffset, boolean shadow)
    {
        if (shadow)
        {
            // The shadow shifts 56 pixels left and up per 256 of raise. With no raise it sits 7
            // left and 3 down.
            drawSprite(128, x + (raiseOffset * -56 / 256 - 7), y + (raiseOffset * -56 / 256 + 3), 3, 0);

            return;
        }

        // Each team has nine sprites starting at 71 and six mark sprites starting at 98.
        // badgeOffsets holds an x,y pair per mark.
        drawSprite(71 + (team * 9) + slot, x, y - raiseOffset, 10, 0);
        drawSprite(71 + (team * 9) + slot, x, y - raiseOffset, 6, 4);

        int width = spriteWidth(71 + (team * 9));
        int height = spriteHeight(71 + (team * 9));

        for (int j = 0; j < 6; j++)
        {
            // Bit j of mask, for j in 0..5, shows mark j.
            if ((mask & 1 << j) != 0)
            {
                drawSprite(
                    98 + (team * 6) + j,
                    x - width + badgeOffsets[((team * 6) + j) << 1],
                    y - raiseOffset - (height >> 1) + badgeOffsets[(((team * 6) + j) << 1) + 1],
                    20,
                    0);
            }
        }
    }

    private static void drawTitleScene(boolean pieceShadow)
    {
        int frame;
        int craneOpen;
        int flip;
        int pieceLift = 0;

        // Falls from 131072 to exactly 0 at animTime 32768, since 32768 squared >> 13 is 131072.
        if (animTime < 32768)
        {
            pieceLift = 131072 - ((animTime * animTime) >> 13);
        }
        else if (animTime < 56768)
        {
            // A second, smaller hop. It peaks at 32000 when animTime is 44768 and lands again at
            // 56768, where d is 12000.
            int d = animTime - 32768 - 12000;
            pieceLift = 32000 - (d * d << 1) / 9000;
        }

        // As the lift grows, the shadow moves up and left, by up to 21 pixels at 131072.
        if (pieceShadow)
        {
            drawSprite(
                21,
                centerX - ((pieceLift * 43) >> 18) + offsetX + (screenWidth >> 1) - 10,
                centerY - ((pieceLift * 43) >> 18) + offsetY + (screenHeight >> 1),
                3,
                0);

            return;
        }

        // Until 60768 the variant is re-picked every 1500 from a hash of the time slot, so it
        // holds steady within a slot. After that it settles on pickBase - 1, which must fall in
        // 0..5.
        if (animTime < 60768)
        {
            frame = animTime / 3000 & 1;
            craneOpen = hashInt(animTime / 1500) / 2 % 6;
            flip = animTime / 1500 & 1;
        }
        else
        {
            frame = 0;
            craneOpen = pickBase - 1;
            flip = 0;
        }

        drawSprite(
            22 + (frame * 6) + craneOpen,
            centerX + offsetX + (screenWidth >> 1),
            centerY + offsetY + (screenHeight >> 1) + 10 - ((pieceLift * 120) >> 16),
            33,
            flip);
    }

}
