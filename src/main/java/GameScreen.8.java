import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static short[][] tileMap;
    private static boolean paused = false;
    private static int[] cells;
    private static int anim = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    private static int frameCount;
    private static int key = 0;
    private static int frameNo = 0;
    private static int mode;
    private static int angle;
    private static int elapsedTime;
    private static boolean blinkOn;
    private static int dayTime;
    private static short[] highScores;
    private static boolean loaded;
    private static Graphics graphics2;
    private static int blinkStamp;
    private static int lastKeyMs;
    private static int drawState;
    private static short[] lineBreaks = new short[100];
    private static short[] offsets2 = new short[100];
    private static int trackLength;
    private static int lastLineIndex;
    private static int offsetY;
    private static Options[] players;
    private static int savedState;
    private static int baseScore;
    private static int pendingTrack;
    private static int state;
    private static int effectTime;
    private static int subIdx;
    private static int currentLevel;
    private static boolean flagOwned;
    private static boolean failed;
    private static boolean bonusFlag;
    private static int leftColorA;
    private static int leftColorB;
    private static int fillColor;
    private static int rightColorA;
    private static int rightColorB;
    private static int effectOffset;
    private static int balance;
    private static int gainValue;
    private static int lossValue;
    private static int bonusValue;
    private static int maxLevel;
    private static int savedLives;
    private static int[] sourcePoints;
    private static int[] metrics;
    private static int eventCount;
    private static int acceleration;
    private static int horizon;
    private static int obstacleCount;
    private static int spawnTimer;
    private static int[] obstacles;
    private static int coins;
    private static int curItem;
    private static short[] sineTable;

    /**
     * Advances timers, the optional countdown, the state machine and the obstacle field. delta is
     * added to effectTime, so every threshold below is in the same units.
     */
    private static void update(int delta) 
    {
        effectTime += delta;

        updateEffects(delta);

        // The countdown is only active while balance is non-negative. balance marks its start on
        // the elapsedTime scale, and drawScene draws the matching bar under the same condition.
        if (coins == 1 && state < 6 && balance >= 0) 
        {
            if (elapsedTime - balance >= 7000) 
            {
                failed = true;
                flagOwned = false;
                setState(6);

            }
        }
        // State flow: 1→2, 3→4, 5→2, 6 falls until it lands in 7 or 8, 7→10, 9 or 13, 8, 9 and
        // 12→13, 10→11 or 12, 11→12, 13→advancePhase.
        switch (state) 
        {
            case 1:
            {
                if (effectTime >= 1500) 
                {
                    setState(2);
                }
                break;
            }
            case 3:
            {
                if (effectTime >= 400) 
                {
                    setState(4);
                }
                break;
            }
            case 5: 
            {
                if (effectTime >= 400) 
                {
                    setState(2);
                }
                break;
            }
            case 6: 
            {
                acceleration += (-delta) << 3;
                eventCount += acceleration;

                 // The floor scales with screen height. Example: screenHeight 320 gives 0x460000 /
                 // 160 = 28672, so the fall stops once eventCount drops below -(65536 - 28672) =
                 // -36864.
                 if (eventCount < -(0x10000 - (0x460000 / (screenHeight >> 1)))) 
                 {
                    if (flagOwned) 
                    {
                        // Unary minus binds before the shift, so this is (-acceleration) << 1: the
                        // fall is reversed at twice its speed. The other branch reverses at half
                        // speed, and the arithmetic shift rounds toward negative infinity.
                        acceleration = -acceleration << 1;
                        setState(7);
                    } else 
                    {
                        acceleration = -acceleration >> 1;
                        setState(8);
                    }
                }
                break;
            }
            case 7: 
            {
                eventCount += acceleration;

                if (effectTime >= 1800 && gainValue >= 0) 
                {
                    startScoreAnim(gainValue, 50 * maxLevel);
                    gainValue = -1;
                } 
                else if (effectTime >= 3250) 
                {
                    if (coins == 1 && bonusValue >= 0) 
                    {
                        savedState = baseScore;
                        startScoreAnim(bonusValue, 50);
                        bonusValue = -1;
                    }
                    pendingTrack = -1;
                }
                // This limit (5500 with coins == 1, else 4000) must stay in step with drawScene,
                // which hides the list during the last 1000 of it.
                if (effectTime >= (coins == 1 ? 5500 : 4000)) 
                {
                    if (players[curItem].enabled) 
                    {
                        setState(10);
                    } 
                    else if (bonusFlag) 
                    {
                        setState(9);
                    } 
                    else 
                    {
                        setState(13);
                    }
                }
                break;
            }
            case 8: 
            {
                acceleration += (-delta) << 3;
                eventCount += acceleration;

                if (effectTime >= 3000) 
                {
                    setState(13);
                }
                break;
            }
            case 9: 
            {
                if (effectTime >= 3300 && lossValue >= 0) 
                {
                    startScoreAnim(lossValue, 50);
                    lossValue = -1;
                }
                if (effectTime >= 6500) 
                {
                    setState(13);
                }
                break;
            }
            case 10: 
            {
                if (effectTime >= 7000) 
                {
                    if (coins != 0) 
                    {
                        setState(11);
                    } 
                    else 
                    {
                        setState(12);
                    }
                }
                break;
            }
            case 11: 
            {
                if ((savedLives & 15) > 0) 
                {
                    // One step is taken every 500 after an initial 500. A step happens while the
                    // steps taken exceed leftMargin minus the remaining count.
                    int k = (effectTime - 500) / 500;
                    
                    if (k > players[curItem].leftMargin - (savedLives & 15)) {
                        // The displayed score restarts at limit minus 1000 per remaining unit,
                        // then animates by one unit of 1000.
                        savedState = baseScore = players[curItem].limit - (savedLives & 15) * 1000;
                        // Precedence makes this (high bits) | (count - 1) | 16, so only the low
                        // four-bit counter drops by one and bit 4 is set. The guard at 207 keeps
                        // the count from going below zero. Example: 0x03 becomes 0x12.
                        savedLives = (savedLives & ~15) | (savedLives & 15) - 1 | 16;
                        startScoreAnim(1000, 4000);
                    }
                }
                if (effectTime >= 7000) 
                {
                    setState(12);
                }
                break;
            }
            case 12: 
            {
                if (effectTime >= 5000) 
                {
                    setState(13);
                }
                break;
            }
            case 13: 
            {
                if (effectTime >= 1000) 
                {
                    advancePhase();
                }
                break;
            }
        }
        if (state <= 6 || state == 8 || state == 7) 
        {
            // each obstacle takes three slots: x, depth, and packed kind/speed bits
            for (int i = 0; i < obstacleCount; i++) 
            {
                // Depth falls by the speed value (the packed bits above bit 1) each time unit.
                // Example: speed 10 crosses from +0x10000 to -0x10000 in 131072 / 10, about 13107
                // units.
                obstacles[i * 3 + 1] -= (obstacles[i * 3 + 2] >> 2) * delta;
                boolean remove = obstacles[i * 3 + 1] < -0x10000 || obstacles[i * 3 + 1] > 0x10000;
                // The burst time comes only from a hash of the obstacle's speed, so obstacles with
                // equal speed burst at the same moment.
                if (state == 7 && effectTime >= (350 + (hashInt(18247 + 827 * (obstacles[i * 3 + 2] >> 2)) / 7) % 1000)) 
                {
                    // The projection matches drawScene: x maps -1..1 (16.16) onto the screen
                    // width, and depth +1 maps to y = 2*horizon + 25 while depth -1 maps to y =
                    // -25.
                    addEffect(1, (screenWidth >> 1) + ((screenWidth >> 1) * obstacles[i * 3] >> 16), horizon + ((horizon + 25) * obstacles[i * 3 + 1] >> 16));
                    effectOffset = effectTime;
                    remove = true;
                }

                if (remove) {
                    for (int j = i * 3; j < (obstacleCount - 1) * 3; j++) {
                        obstacles[j] = obstacles[j + 3];
                    }
                    obstacleCount--;
                    // The remaining entries were shifted down into slot i, so the same index must
                    // be checked again.
                    i--;
                }
            }

            // Because of short-circuit order, the timer only runs while state < 6. It keeps
            // counting past zero while all 20 slots are full, so a new obstacle spawns as soon as
            // a slot frees up. The array needs at least 60 ints.
            if (state < 6 && (spawnTimer -= delta) <= 0 && obstacleCount < 20) 
            {
                // The masked value lies in 0..0x1FFFF, so x starts in -0x10000..0xFFFF, that is -1
                // up to just under +1 in 16.16.
                obstacles[obstacleCount * 3] = -0x10000 + (nextRandom() << 1 & 0x1ffff);
                obstacles[obstacleCount * 3 + 1] = 0x10000;

                int k = nextRandom() & 1;
                int kind = state < 4 ? 0 : 2;
                int size = ((k == 0 ? 5 : 10) + (nextRandom() % 5)) << 2;

                // Bit 0 is k, bit 1 is kind, and the bits above hold the speed (5..14 when
                // nextRandom is non-negative). drawScene uses the low two bits to pick the sprite
                // 43..46.
                obstacles[obstacleCount * 3 + 2] = kind | k | size;

                spawnTimer = 600 + (nextRandom() % 400);
                obstacleCount++;
            }
        }
    }

    /**
     * Keeps subIdx within the current level. It resets to the level's first line when scrolled
     * above it, then advances until the next level's start is less than 112 below the top line.
     * offsets2 holds three shorts per level, so currentLevel + 1 must also have an entry.
     */
    private static void clampSubIndex() 
    {

        if (offsets2[currentLevel * 3 + 1] - lineBreaks[subIdx] < 0) 
        {
            subIdx = offsets2[currentLevel * 3];
        }

        while (offsets2[(currentLevel + 1) * 3 + 1] - lineBreaks[subIdx] >= 112) 
        {
            subIdx++;
        }
    }

    private static void drawScene() 
    {
        // k2 indexes the 512-step sine table, where 0x100 is a half turn. k3 != 0 rotates about
        // the vertical axis, otherwise about the horizontal one.
        int k2 = state == 2 ? 0 : 0x100, k3 = 0;
        
        int k = 0;
        int top;
        
         // top is assigned only when the state test passes and is used only inside this block.
         if ((state <= 6 || state == 8 || state == 7) && (top = horizon + offsetY - 195) >= 0) 
         {
            if (coins != 2 && top < screenHeight) 
            {
                fillRegion(0, 0, screenWidth, top);
            }
            for( int i = 0; i < obstacleCount; i++)
            {
            	int x = (screenWidth >> 1) + ((screenWidth >> 1) * obstacles[i * 3] >> 16);
            	int y = (horizon + ((horizon + 25) * obstacles[i * 3 + 1] >> 16));
            	int size = 43 + (obstacles[i * 3 + 2] & 3);
            	
            	drawSprite(size, x, y, 3, 0);
            }
        	fillRegion(0, 0, screenWidth, screenHeight);
        }
        drawEffects();


        switch (state)
        {
            case 1:
            {
                k2 = -(effectTime / 2 + 128 + 0x100);
                if (effectTime < 400) 
                {
                    k = -(0x10000 + 0x460000 / (screenHeight >> 1));
                } 
                else if (effectTime < 1000) 
                {
                    k = -(0x10000 + 0x460000 / (screenHeight >> 1));
                    k += ((effectTime - 400) * (0x10000 + 0x460000 / (screenHeight >> 1)) / 600);
                } 
                else
                {
                    k2 += ((effectTime - 1000) * (effectTime - 1000)) / 2273;
                }
                break;
            }
            case 3: 
            {
                k2 = (effectTime << 8) / 400;
                k3 = 1;
                break;
            }
            case 5: 
            {
                k2 = 0x100 - ((effectTime << 8) / 400);
                k3 = 1;
                break;
            }
            case 6: 
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            {
                k = eventCount;

                if (state == 7)
                {
                    k2 = 0x100 - (effectTime << 1);
                }

                int jittery = 0,
                jitterx = 0;

                // Shake amplitude falls from screenWidth / 12 to zero over 200. Example: width 240
                // starts at size 21.
                if (state == 8 && effectTime < 200) 
                {
                    int size = 1 + ((200 - effectTime) * (screenWidth / 12) / 200);

                    jitterx = (hashInt(12481 + (elapsedTime / 33)) / 1462) % size - size / 2;
                    jittery = (hashInt(98358 + (elapsedTime / 33)) / 1462) % (size << 1) - size;
                } 
                else if (state == 13)
                {
                    jittery = ((eventCount - acceleration) * 3) / 4;
                }
                if (state == 9 || (state == 13 && bonusFlag)) 
                {
                	drawDayCycle(jitterx, -jittery *jittery, true);
                	drawDayCycle(jitterx, -jittery * jittery, false);
                }

                // The break leaves only the switch, so the model and overlays below are still
                // drawn.
                if (players[curItem].enabled && (
                        (state == 7 && effectTime >= (coins == 1 ? 5500 : 4000) - 1000) ||
                        (state == 10 && effectTime >= 6000) ||
                        (state == 11 && effectTime >= 6000))) 
                {
                    break;
                }

                graphics2.setColor(0xaab6cd);
                frameCount = 0;

                int listY = jittery + horizon - 56;

                lastLineIndex = -1;
                // These windows follow update's timeline: 350 and 1800 for the bursts and gain,
                // 3250 for the bonus, 3300 for the loss.
                if (state == 6 || ((state == 8 || state == 7) && effectTime < 350)) 
                {
                    lastLineIndex = offsets2[3];
                }
                else if ((state == 8 && effectTime < 1000) || (state == 7 && effectTime < 1800)) 
                {
                    lastLineIndex = offsets2[6];
                }
                else if (coins == 1 && state == 7 && effectTime < 3250) 
                {
                    lastLineIndex = offsets2[9];
                }
                else if (state == 9) 
                {
                    if (effectTime < 1800) 
                    {
                    	lastLineIndex = offsets2[0];
                    }
                    else if (effectTime < 3300) 
                    {
                    		lastLineIndex = offsets2[3];
                    }
                    else if (effectTime < 4800) 
                    {
                        lastLineIndex = offsets2[6];
                    }
                }
                else if (state == 13 && !flagOwned)
                {
                	lastLineIndex = offsets2[0];
                }

                drawList(1024, jitterx + (screenWidth >> 3), listY, 0);
            }
        }
        // k is a 16.16 vertical offset. Example: in state 1 with screenHeight 320, the start value
        // -94208 pushes the model about 1.44 * horizon down, and this shrinks linearly to zero
        // between 400 and 1000.
        int shy = -(k * horizon) >> 16;

        if (state < 9) 
        {
            // rotate the 26 model points around one axis and project them to the screen
            short sin = sineTable[k2 & 0x1ff];
            // Precedence gives (k2 + 128) & 0x1ff: a quarter-turn shift turns the sine table into
            // cosine.
            short cos = sineTable[k2 + 128 & 0x1ff];
            for (int i = 0; i < 26; i++) 
            {
                int px = sourcePoints[i << 1];
                int py = sourcePoints[(i << 1) + 1];
                int rx;
                int ry;
                int rz;
                if (k3 != 0) 
                {
                    rx = cos * px >> 10;
                    ry = py;
                    // The depth term is shifted two bits further than the on-screen term, which
                    // flattens the rotation in depth.
                    rz = sin * px >> 12;
                } 
                else 
                {
                    rx = px;
                    ry = cos * py >> 10;
                    rz = sin * py >> 12;
                }
                // Perspective divide with the eye 5120 units in front. rz must stay above -5120 or
                // the divide flips or fails.
                int sx = (rx << 16) / (rz + 5120);
                int sy = (ry << 16) / (rz + 5120);
                // Precedence gives ((sx * 210) << 3) / 7 = sx * 240. The y line scales by 280, so
                // the model is stretched vertically.
                metrics[i << 1] = ((sx * 210 << 3) / 7 >> 16) + (screenWidth >> 1);
                metrics[(i << 1) + 1] = (sy * 140 * 14 / 7 >> 16) + horizon;
            }
            for (int i = 0; i < 26; i++) 
            {
                metrics[(i << 1) + 1] += shy;
                if (state == 8 && effectTime < 200) 
                {
                    int size = 1 + (200 - effectTime) * (screenWidth / 12) / 200;
                    // The hash input changes every 33 units, so the shake jumps about 30 times per
                    // 1000 rather than every frame. Its amplitude shrinks to 1 by 200.
                    metrics[i << 1] += hashInt(elapsedTime / 33) / 1462 % size - size / 2;
                    metrics[(i << 1) + 1] += hashInt(elapsedTime / 33 + 82375) / 1462 % (size << 1) - size;
                }
            }

            // set when the back face of the model is turned towards the viewer
            int back = (k2 + 0x80 & 0x1FF) >= 0x100 ? 1 : 0;

            if (k3 != 0) 
            {
           
                if (back != 0) 
                {
                    graphics2.setColor(fillColor);
                    graphics2.fillRect(metrics[26], metrics[27], metrics[24] - metrics[26] + 1, metrics[31] - metrics[27] + 1);
                    graphics2.fillRect(metrics[20], metrics[23], metrics[22] - metrics[20] + 1, metrics[35] - metrics[23] + 1);
                    fillSlant(metrics[24], metrics[25], metrics[29], metrics[20], metrics[21], metrics[33], fillColor, fillColor);
                    
                    // Each corner is a full ellipse centred on the corner point, with its box
                    // doubled from there, so the part inside the filled rectangles shows as a
                    // rounded corner.
                    graphics2.fillArc(metrics[26], metrics[25], 2 * (metrics[24] - metrics[26]) + 1, 2 * (metrics[27] - metrics[25]) + 1, 0, 360);
                    graphics2.fillArc(2 * metrics[20] - metrics[22], metrics[21], 2 * (metrics[22] - metrics[20]) + 1, 2 * (metrics[23] - metrics[21]) + 1, 0, 360);
                    graphics2.fillArc(2 * metrics[32] - metrics[34], 2 * metrics[35] - metrics[33], 2 * (metrics[34] - metrics[32]) + 1, 2 * (metrics[33] - metrics[35]) + 1, 0, 360);
                    graphics2.fillArc(metrics[30], 2 * metrics[31] - metrics[29], 2 * (metrics[28] - metrics[30]) + 1, 2 * (metrics[29] - metrics[31]) + 1, 0, 360);

                    fillSlant(metrics[16], metrics[17], metrics[19], metrics[8], metrics[9], metrics[15], rightColorA, rightColorB);
                    fillSlant(metrics[10], metrics[11], metrics[13], metrics[16], metrics[17], metrics[19], leftColorA, leftColorB);

                    drawCapsule(42, metrics[38], metrics[37] >= metrics[39] ? metrics[37] : metrics[39], metrics[42], metrics[43] <= metrics[41] ? metrics[43] : metrics[41], true);
                    drawCapsule(221, metrics[46], metrics[45] >= metrics[47] ? metrics[45] : metrics[47], metrics[50], metrics[51] <= metrics[49] ? metrics[51] : metrics[49], false);

                } 
                else 
                {
                    graphics2.setColor(fillColor);
                    graphics2.fillRect(metrics[22], metrics[23], metrics[20] - metrics[22] + 1, metrics[35] - metrics[23] + 1);
                    graphics2.fillRect(metrics[24], metrics[27], metrics[26] - metrics[24] + 1, metrics[31] - metrics[27] + 1);
                    fillSlant(metrics[20], metrics[21], metrics[33], metrics[24], metrics[25], metrics[29], fillColor, fillColor);

                    graphics2.fillArc(metrics[22], metrics[21], 2 * (metrics[20] - metrics[22]) + 1, 2 * (metrics[23] - metrics[21]) + 1, 0, 360);
                    graphics2.fillArc(2 * metrics[24] - metrics[26], metrics[25], 2 * (metrics[26] - metrics[24]) + 1, 2 * (metrics[27] - metrics[25]) + 1, 0, 360);
                    graphics2.fillArc(2 * metrics[28] - metrics[30], 2 * metrics[31] - metrics[29], 2 * (metrics[30] - metrics[28]) + 1, 2 * (metrics[29] - metrics[31]) + 1, 0, 360);
                    graphics2.fillArc(metrics[34], 2 * metrics[35] - metrics[33], 2 * (metrics[32] - metrics[34]) + 1, 2 * (metrics[33] - metrics[35]) + 1, 0, 360);

                    fillSlant(metrics[8], metrics[9], metrics[15], metrics[16], metrics[17], metrics[19], rightColorA, rightColorB);
                    fillSlant(metrics[16], metrics[17], metrics[19], metrics[10], metrics[11], metrics[13], leftColorA, leftColorB);
                    drawCapsule(42, metrics[36], metrics[39] >= metrics[37] ? metrics[39] : metrics[37], metrics[40], metrics[41] <= metrics[43] ? metrics[41] : metrics[43], false);
                    drawCapsule(220, metrics[44], metrics[47] >= metrics[45] ? metrics[47] : metrics[45], metrics[48], metrics[49] <= metrics[51] ? metrics[49] : metrics[51], false);
                }
            } else 
            {
                if (back != 0) 
                {
                    // mirror horizontally
                    for (int i = 0; i < 26; i++) 
                    {
                        metrics[i * 2] = screenWidth - metrics[i * 2];
                    }

                    graphics2.setColor(fillColor);
                    graphics2.fillRect(metrics[28], metrics[29], metrics[32] - metrics[28] + 1, metrics[31] - metrics[29] + 1);
                    graphics2.fillRect(metrics[24], metrics[27], metrics[20] - metrics[24] + 1, metrics[25] - metrics[27] + 1);
                    fillVerticalGradient(metrics[31], metrics[30], metrics[34], metrics[27], metrics[26], metrics[22], fillColor, fillColor);

                    graphics2.fillArc(metrics[30], metrics[29], 2 * (metrics[28] - metrics[30]) + 1, 2 * (metrics[31] - metrics[29]) + 1, 0, 360);
                    graphics2.fillArc(2 * metrics[32] - metrics[34], metrics[33], 2 * (metrics[34] - metrics[32]) + 1, 2 * (metrics[35] - metrics[33]) + 1, 0, 360);
                    graphics2.fillArc(2 * metrics[20] - metrics[22], 2 * metrics[23] - metrics[21], 2 * (metrics[22] - metrics[20]) + 1, 2 * (metrics[21] - metrics[23]) + 1, 0, 360);
                    graphics2.fillArc(metrics[26], 2 * metrics[27] - metrics[25], 2 * (metrics[24] - metrics[26]) + 1, 2 * (metrics[25] - metrics[27]) + 1, 0, 360);

                    fillVerticalGradient(metrics[19], metrics[18], metrics[14], metrics[17], metrics[16], metrics[8], rightColorA, rightColorB);
                    fillVerticalGradient(metrics[13], metrics[12], metrics[18], metrics[11], metrics[10], metrics[16], leftColorA, leftColorB);
                } else 
                {
                    graphics2.setColor(fillColor);
                    graphics2.fillRect(metrics[20], metrics[21], metrics[24] - metrics[20] + 1, metrics[23] - metrics[21] + 1);
                    graphics2.fillRect(metrics[32], metrics[35], metrics[28] - metrics[32] + 1, metrics[33] - metrics[35] + 1);
                    fillVerticalGradient(metrics[23], metrics[22], metrics[26], metrics[35], metrics[34], metrics[30], fillColor, fillColor);

                    graphics2.fillArc(metrics[22], metrics[21], 2 * (metrics[20] - metrics[22]) + 1, 2 * (metrics[23] - metrics[21]) + 1, 0, 360);
                    graphics2.fillArc(2 * metrics[24] - metrics[26], metrics[25], 2 * (metrics[26] - metrics[24]) + 1, 2 * (metrics[27] - metrics[25]) + 1, 0, 360);
                    graphics2.fillArc(2 * metrics[28] - metrics[30], 2 * metrics[31] - metrics[29], 2 * (metrics[30] - metrics[28]) + 1, 2 * (metrics[29] - metrics[31]) + 1, 0, 360);
                    graphics2.fillArc(metrics[34], 2 * metrics[35] - metrics[33], 2 * (metrics[32] - metrics[34]) + 1, 2 * (metrics[33] - metrics[35]) + 1, 0, 360);

                    fillVerticalGradient(metrics[9], metrics[8], metrics[16], metrics[15], metrics[14], metrics[18], rightColorA, rightColorB);
                    fillVerticalGradient(metrics[17], metrics[16], metrics[10], metrics[19], metrics[18], metrics[12], leftColorA, leftColorB);
                }
                if (state == 2 || state == 4) 
                {

                    drawSprite(42, ((metrics[8] + metrics[16] + metrics[14] + metrics[18]) >> 2), (metrics[9] + metrics[15]) >> 1, 3, back != 0 ? 2 : 0);

                    int x = back != 0 ? metrics[46] : metrics[44],
                    y = back != 0 ? metrics[51] : metrics[45];

                    if (state == 4) 
                    {
                        int lineY1 = offsets2[currentLevel * 3 + 1], lineY2 = offsets2[(currentLevel + 1) * 3 + 1];
                        fillGradientRect(x - 3, y + lineY1 - lineBreaks[subIdx] - 1, 154, lineY2 - lineY1 + 1, 0xff0d1b, 0xa00b0d, 32);
                    }

                    graphics2.setColor(0x000000);
                    frameCount = 0;

                    drawList(0, x, y, subIdx);

                }
	
                else 
                {
                    drawPanel(42, back != 0 ? ((metrics[40] + metrics[42]) >> 1) : ((metrics[36] + metrics[38]) >> 1), back != 0 ? (metrics[43]) : (metrics[37]), back != 0 ? ((metrics[36] + metrics[38]) >> 1) : ((metrics[40] + metrics[42]) >> 1), back != 0 ? (metrics[37]) : (metrics[43]), back != 0);
                    drawPanel(back != 0 ? 221 : 220, back != 0 ? ((metrics[48] + metrics[50]) >> 1) : ((metrics[44] + metrics[46]) >> 1), back != 0 ? (metrics[51]) : (metrics[45]), back != 0 ? ((metrics[44] + metrics[46]) >> 1) : ((metrics[48] + metrics[50]) >> 1), back != 0 ? (metrics[45]) : (metrics[51]), false);

                }

            }
            graphics2.setColor(0);

            graphics2.drawLine(metrics[8], metrics[9], metrics[10], metrics[11]);
            graphics2.drawLine(metrics[10], metrics[11], metrics[12], metrics[13]);
            graphics2.drawLine(metrics[12], metrics[13], metrics[14], metrics[15]);
            graphics2.drawLine(metrics[14], metrics[15], metrics[8], metrics[9]);

            graphics2.drawLine(metrics[16], metrics[17], metrics[18], metrics[19]);

        }

        if (state != 4) 
        {
            drawSprite(20, screenWidth - 1 - 1, screenHeight - 1 - 1, 40, 0);
        }
        switch (state)
        {
            case 2:
            {
                // The arrows show only in the directions that can still scroll.
                if (trackLength > 1)
                {
                    if (blinkOn && subIdx > 0)
                    {
                        drawSprite(2,screenWidth >> 1, horizon - 70 - 4, 33, 3);
                    }
                    if (blinkOn && subIdx < trackLength - 1)
                    {
                        drawSprite(2, screenWidth >> 1, horizon + 70 + 4, 17, 1);
                    }
                }
                drawTitles(31, -1);
                break;
            }
            case 4:
            {
                if (blinkOn) 
                {
                    drawSprite(2, screenWidth >> 1, horizon - 70 - 4, 33, 3);
                    drawSprite(2, screenWidth >> 1, horizon + 70 + 4, 17, 1);
                }
                drawTitles(4, 5 );
                break;
            }
        }
        if (coins == 1 && state < 6 && balance >= 0) 
        {
            // remaining-time bar, fading from green to red
            int limit = (7000 - (elapsedTime - balance)) << 16;

            limit /= 7000;

            int cur = (208 * limit) >> 16;

            int ly = screenHeight - 1 - rowStep(1024) - 14;
            // The bar is 210 wide and centred.
            int lx = (screenWidth >> 1) - 105;

            graphics2.setColor(0);
            graphics2.fillRect(lx + 4, ly, 202, 8);
            graphics2.fillArc(lx, ly, 8, 8, 0, 360);
            graphics2.fillArc(lx + 210 - 8, ly, 8, 8, 0, 360);

            // Below half, green ramps up on full red (red to yellow); above half, red ramps down
            // under full green (yellow to green). The weights sum to 256, hence the final >> 8.
            // Example: a fraction of 0.75 gives 0x7FFF00.
            graphics2.setColor(limit < (1 << 15)
                    ? (
                    ((((0xFF0000 * (0x100 - (limit >> 7))) + (0xFF0000 * (limit >> 7))) & 0xFF00FF00)
                            | (((0x000000 * (0x100 - (limit >> 7))) + (0x00FF00 * (limit >> 7))) & 0x00FF0000)) >> 8
                            )
                    : (
                    ((((0xFF0000 * (0x100 - ((limit - (1 << 15)) >> 7))) + (0x000000 * ((limit - (1 << 15)) >> 7))) & 0xFF00FF00)
                            | (((0x00FF00 * (0x100 - ((limit - (1 << 15)) >> 7))) + (0x00FF00 * ((limit - (1 << 15)) >> 7))) & 0x00FF0000)) >> 8
                            )
                    );
            	
            fillRegion(lx + 1, ly + 1, cur, 6);
            graphics2.fillRect(lx + 1 + 3, ly + 1, 202, 6);
            graphics2.fillArc(lx + 1, ly + 1, 6, 6, 0, 360);
            graphics2.fillArc(lx + 1 + 210 - 8, ly + 1, 6, 6, 0, 360);
            fillRegion(0, 0, screenWidth, screenHeight);
        }
    }



}
