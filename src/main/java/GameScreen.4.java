import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable{

	private static short[][] shortTables;
	private static boolean paused = false;
	
	private static byte[] resourceData = new byte[700422];
	
	private static int[] intData;
	private static Image[] images = new Image[222];
	private static int[] imageParams = new int[220];
	private static int resourceIndex;
	private static int[] intBuffer;
	private static int stateValue = 0;
	private static int stepValue = 0;
	private static int maxValue = 100;
	private static Object[] objects;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * MIDP constants for a proportional, bold, large font. The next line is a system, plain, small
	 * font.
	 */
	private static Font largeFont = Font.getFont(64, 1, 16);
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int fontHeight;
	private static int selectedIndex = -1;
	private static int lastIndex = -1;
	private static Graphics graphics = null;
	private static int tickCount = 0;
	
	/**
	 * Runs at class load while screenWidth and screenHeight are still 0, so both start at 0.
	 */
	private static int offX = screenWidth, offY = screenHeight;

	private static int currentTime;
	private static int frameTime;
	private static int timeOffset;
	private static int pausedTime;
	private static int lastTime;
	private static int startTime;
	
	private static byte[] buffer;
	private static byte[] headerBytes;
	private static short[] highScores;
	private static int[] offsets;
	private static boolean loaded;
	
	private static byte colorIndex;
	
	private static boolean hasFocus;
	private static DataInputStream dataStream;
	
	private static String[] strings = new String[2803];
	private static boolean[] keyDown = new boolean[20];
	
	private static boolean gameOver;
	
	private static Graphics graphics2;
	
	private static boolean drawing;
	
	private static ByteArrayInputStream byteInput;
	private static DataInputStream recordStream;
	
	private static boolean busy2;
	
	private static boolean active;
	
	private static boolean showLoading;
	
	public static boolean hidden;
	
	private static boolean pendingFlag;
	
	private static boolean dirtyScreen;
	
	private static Midlet midlet;
	
	public static Thread gameThread;

	private static GameScreen instance;
	
	private static int lastKeyMs;
	
	private static Object keyLock = new Object();
	
	private static boolean inGame;
	private static boolean inMenu;
	private static boolean finished;
	private static boolean inPreview;
	private static boolean canExit;
	
	private static boolean initDone;
	
	private static int savedMode;
	
	private static String message;

	private static int[] menuIds = new int[5];
	private static int cursorRow;
	private static int cursor;
	private static int count;
	private static int mode;
	private static int pendingSlot;
	private static int totalActions;
	private static int pendingMenu;
	private static int returnMenu;
	private static int rightOffset;
	private static int menuState;
	private static int bottomOffset;
	private static int savedSelection;
	private static int menuScroll;
	private static int savedWidth;
	private static int savedHeight;
	private static int savedMaxWidth;
	private static int savedMaxHeight;
	private static String savedText;
	private static boolean savedJustify;
	private static boolean active2;
	
	private static int[] effectActive;
	private static int[] effectX;
	private static int[] effectY;
	private static int[] effectLife;
	
	private static int offsetX,offsetY;
	private static int cameraTimer;
	private static int prevCameraX,prevCameraY;
	private static int cameraX,cameraY; 
	
	private static int[] layoutData;
	private static int targetX, targetY;
	private static int panelX, panelY;
	
	private static int centerX, centerY;
	private static int animTime;
	private static int goalMs;
	private static boolean idleStep;
	private static int posX, posY;
	private static int projX, projY;
	
	private static int[] order;
	private static boolean[] cells;
	private static int[] choice;
	private static boolean[] usedFlags;
	private static int[] routeData;
	private static int[] tileData;
	private static Options[] players;
	
	private static int[] itemCodes;
	private static int bestMove;
	private static int[] listOrder;
	private static int pendingTrack;
	private static int state;
	private static int startTick;
	
	private static int[] sourcePoints,screenPoints;

	private static int eventCount;

	private static int acceleration;
	private static int horizon;

	private static int[] obstacles;
	
	private static int phase;
	private static int animTick;

	private static int coins;
	private static int curItem;
	private static int playerCount;
	private static int[] rowSpacing;
	private static int[] colorIndices;
	private static int tallyScore;
	private static int tallyRounds;
	private static short[] sineTable;
	private static boolean exiting;
	private static int[] barColors;
	private static byte[] badgeOffsets;
	
	private static byte[] saveData;
	
	private static int tallyBonus;
	private static int splashStart;
	
	private static int effectTime2, effectEnd;
	
	public final void run()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        loaded = false;
        savedSelection = -1;
        drawing = true;
        try
        {
            // The header of resource "i" is read in order: 9 bytes, 482 shorts, 139 ints. An
            // IOException is swallowed, so anything not yet read stays 0 or null.
            openResource("i", 0L);
            headerBytes = new byte[9];
            readFully(0, 9, headerBytes);
            highScores = new short[482];
            for(int i = 0; i < 482; i++)
                highScores[i] = dataStream.readShort();

            offsets = new int[139];
            for(int i = 0; i < 139; i++)
                offsets[i] = dataStream.readInt();

            closeStream();
        }
        catch(IOException ignored) { }
       
        if(!loaded)
        {
            startTime = (int)System.currentTimeMillis();
            currentTime = 0;
            timeOffset = 0;           
            pausedTime = 0;
            resetTiming();
            // The option record "ropt" must be exactly 5 bytes. A missing or wrong-sized record is
            // replaced by defaults.
            if((buffer = readRecord("ropt")) == null || buffer.length != 5)
            {
                buffer = new byte[5];
                for(int i = 0; i < 5; i++)
                    buffer[i] = 0;

                buffer[0] = 1;
                buffer[1] = 0;
            }
            // buffer[0] is forced to 0 at every start, and the stored buffer[1] is parked in
            // colorIndex. Choosing item 9 in handleCommand puts it back.
            buffer[0] = 0;
            colorIndex = buffer[1];
            buffer[1] = 0;
            
            setTrack(0);
           
            finished = true;
            pendingMenu = -1;
            canExit = false;
            initDone = false;
            pendingSlot = -1;
            returnMenu = -1;
            menuState = -1;
            inPreview = false;
            tallyScore = 0;
            tallyRounds = 0;
            tallyBonus = 0;
            players = new Options[6];
            for(int slot = 0; slot < 6; slot++)
            {
                players[slot] = new Options();
                players[slot].values = new int[6];
                players[slot].weights = new int[6];
                // With 6 slots, slot % 9 is just the slot number 0..5.
                players[slot].rightMargin = slot % 9;
                players[slot].label = null;
            }
		
            itemCodes = new int[24];
            listOrder = new int[24];
            int seedStep = 1;
            int seedLimit = 10;
            // 512-entry sine table with amplitude 1024, built by a fixed-point recurrence
            short[] table = new short[512];
            // Seeds the recurrence in 2^30 fixed point. previous is cos 0 and current is the
            // cosine of one step, where one step is 2π/512 (1073660973 / 2^30 ≈ 0.999925).
            long previous = 1073741824L;
            long current = 1073660973L;
            // Index 128 holds the peak, so entry i approximates 1024·sin(2π·i/512). A quarter turn
            // spans 128 entries, and indices 0 and 256 end up 0.
            table[128] = 1024;
            table[129] = 1023;
            
            for(int step = 2; step < 128; step++)
            {
                // Chebyshev step cos((k+1)θ) = 2cosθ·cos kθ − cos((k−1)θ). The multiplier
                // 2147321946 is exactly twice the seed 1073660973, so it is 2cosθ in the same 2^30
                // scale. The product stays under 2^62, so it fits in a long, and >> 20 brings the
                // result down to amplitude 1024.
                long next = (current * 2147321946L >> 30) - previous;
                table[step + 128 & 0x1ff] = (short)(int)(next >> 20);
                previous = current;
                current = next;
            }

            // Copies 128..255 into 257..384 with the sign flipped, so entry 384 becomes -1024. It
            // must run before the next loop, which reads these entries.
            for(int step = 127; step >= 0; step--)
                table[384 - step & 0x1ff] = (short)-table[step + 128 & 0x1ff];

            // Fills 0..127 and 385..511 by negating the entry half a turn away. & 0x1ff wraps
            // indices past 511, e.g. step 128 writes table[0] from table[256].
            for(int step = 255; step > 0; step--)
               table[step + 384 & 0x1ff] = (short)-table[step + 128 & 0x1ff];

            sineTable = table;
            playerCount = 1;
            rowSpacing = new int[9];
            barColors = readIntBlock(0, 1214, 36, null);
            colorIndices = new int[10];
            badgeOffsets = readBlock(0, 1250, 36, null);
            effectActive = new int[20];
            effectX = new int[20];
            effectY = new int[20];
            effectLife = new int[20];
            clearEffects();
            loadStrings(0);
            try
            {
                byte[] nameRecord;
                // Without record "n", each of the 6 slots is labelled strings[38] followed by its
                // number 1..6. A read failure midway is swallowed, so the later slots keep a null
                // label.
                if((nameRecord = readRecord("n")) == null)
                {
                    for(int slot = 0; slot < 6; slot++)
                        players[slot].label = new StringBuffer().append(strings[38]).append(slot + 1).toString();
                } else
                {
                    byteInput = new ByteArrayInputStream(nameRecord);
                    recordStream = new DataInputStream(byteInput);
                    for(int slot = 0; slot < 6; slot++)
                    {
                        players[slot].label = recordStream.readUTF();
                        players[slot].rightMargin = recordStream.readByte();
                    }
                    byteInput = null;
                    recordStream = null;
                }
            }
            catch(Exception ignored) { }
            saveData = readRecord("s");
            // Entry 384 is the third field of item 0's record (382 + 0*4 + 2). It is 2 when record
            // "s" is absent and 0 when it is present.
            highScores[384] = (short)(saveData == null ? 2 : 0);
            tileData = readIntBlock(0, 350, 864, null);
            layoutData = readIntBlock(0, 62, 288, null);
            loadStrings(0);
            loaded = true;
            loadResources(0);
        }
        busy2 = false;
        active = false;
        showLoading = false;
        pendingFlag = false;
        dirtyScreen = true;
        active2 = false;
        hasFocus = false;
        hidden = false;
        resetState();
        resetKeys();
        // The steps below re-check gameThread after anything that can block or take long, because
        // stopGame clears it to end this loop.
        while(gameThread != null) 
        {
            inGame = false;
            // While hidden, polls every 100 ms and returns from run once gameThread is cleared.
            while(hidden) 
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception ignored) { }
                if(gameThread == null)
                    return;
            }
            advanceTiming();
            processKeys();
            if(gameThread == null)
                return;
            if(active2)
            {
                dirtyScreen = false;
                pendingFlag = true;
            }
            else
            if(active)
            {
                boolean stillPlaying = true;
                if(exiting)
                {
                	stillPlaying = false;                    
                }
                else
                {
                    int delta = frameTime;
                    animTick += delta;
                    switch(phase)
                    {
                    case 1: 
                    {
                        // (animTick << 16) / 1400 maps the 1400 ms animation onto 0..65536, e.g.
                        // 700 ms gives 32768.
                        int progress = blendWeighted(0, 65536, (animTick << 16) / 1400, 65536);
                        // The start point is the target reflected through the panel position, e.g.
                        // panelX 100 and targetX 160 start at 40 and end at 160.
                        computeOffset(lerpInt(2 * panelX - targetX, targetX, progress, 65536), lerpInt(2 * panelY - targetY, targetY, progress, 65536));
                        centerX = projX;
                        centerY = projY;
                        animTime = progress;
                        if(animTick > 1400)
                            advancePhase();
                        break;                    
                    }

                    case 3: // '\003'
                    {
                        if(animTick > goalMs)
                            advancePhase();
                        break;
                    }

                    case 4: // '\004'
                    {
                        advanceAnim(delta);
                        break;
                    }

                    default:
                        break;
                    }
                    // The weight 1000 - cameraTimer grows as the timer counts down. The timer is
                    // clamped at 0, so the weight never passes 1000.
                    offsetX = blendWeighted(cameraX, prevCameraX, 1000 - cameraTimer, 1000);
                    offsetY = blendWeighted(cameraY, prevCameraY, 1000 - cameraTimer, 1000);
                    if((cameraTimer -= frameTime) < 0)
                        cameraTimer = 0;
                    pendingFlag = true;
                    switch(phase)
                    {
                    case 2: // '\002'
                    {
                        boolean upLeft = isAnyHeld(99);
                        boolean upRight = isAnyHeld(101);
                        boolean downLeft = isAnyHeld(105);
                        boolean downRight = isAnyHeld(107);
                        // Free scrolling starts on the first diagonal key press. Nothing in this
                        // case clears idleStep, so it stays on afterward.
                        if(!idleStep && (upLeft || upRight || downLeft || downRight))
                        {
                            idleStep = true;
                            computeWobbleOffset(itemCodes[listOrder[bestMove] << 1], itemCodes[(listOrder[bestMove] << 1) + 1]);
                            // posX and posY are 8.8 fixed point. They are shifted back to pixels
                            // when handed to moveCamera.
                            posX = projX << 8;
                            posY = projY << 8;
                        }
                        if(idleStep)
                        {
                            if(upLeft || downLeft)
                                posX -= 1270 * frameTime >> 3;
                            if(upRight || downRight)
                                posX += 1270 * frameTime >> 3;
                            if(upLeft || upRight)
                                posY -= 1270 * frameTime >> 4;
                            if(downLeft || downRight)
                                posY += 1270 * frameTime >> 4;
                        }
                        if(idleStep)
                        {
                            posX = clampCameraX(posX, 8);
                            posY = clampCameraY(posY, 8);
                            moveCamera(posX >> 8, posY >> 8, true);
                        } else
                        {
                            drawAtAngle(itemCodes[listOrder[bestMove] << 1], itemCodes[(listOrder[bestMove] << 1) + 1], false);
                        }
                        break;
                    }

                    case 3: // '\003'
                    	break;

                    case 4: // '\004'
                    {
                        drawAtAngle(players[curItem].count, players[curItem].bottomMargin, false);
                        int fade = 256;
                        // fade is out of 256. State 1 raises it over the first 1000 ms of
                        // startTick (500 ms gives 128), and state 13 lowers it the same way.
                        if(state == 1 && startTick < 1000)
                            fade = (startTick << 8) / 1000;
                        else
                        if(state == 13)
                            fade = 256 - (startTick << 8) / 1000;
                        int top = horizon + offsetY - 195 - 48;
                        int bottom = screenHeight + 1;
                        int shift = blendWeighted(0, bottom - top, fade, 256);
                        offsetY += shift;
                        // In the two fade states, eventCount keeps the current shift and
                        // acceleration keeps the full travel bottom - top.
                        if(state == 13 || state == 1)
                        {
                            eventCount = shift;
                            acceleration = bottom - top;
                        }
                        break;
                    }
                    
                    default:
                        drawAtAngle(players[curItem].count, players[curItem].bottomMargin, false);
                        break;
                    }                   
                }
                // Leaving a game drops the game-only arrays and the two offscreen images before
                // System.gc(), so their memory can be reclaimed before the menu reloads.
                if(stillPlaying == false)
                    if(gameThread == null)
                        return;
                    else
                    {
                        clearStrings(3);
                        unloadResources(2);
                        enterState(1);
                        cells = null;
                        choice = null;
                        usedFlags = null;
                        routeData = null;
                        images[220] = null;
                        images[221] = null;
                        sourcePoints = null;
                        screenPoints = null;
                        obstacles = null;
                        order = null;
                        System.gc();
                        resetTiming();
                        busy2 = false;
                        active = false;
                        dirtyScreen = true;
                        pendingFlag = false;
                        resetState();
                        resetKeys();
                    }
            } else
            if(!updateMenuState())
            {
                if(gameThread == null)
                    return;
                pendingFlag = false;
                dirtyScreen = true;
                active = true;
                // busy2 marks a game already set up. Only the first pass after the menu builds a
                // fresh board; later passes just redraw any saved text.
                if(!busy2)
                {
                    clearStrings(2);
                    message = null;
                    resetTiming();
                    busy2 = true;
                    exiting = false;
                    dirtyScreen = true;
                    loadStrings(3);
                    loadResources(2);
                    setTrack(1);
                    resetPlayerSlots();
                    resetTiles(playerCount);
                    order = new int[playerCount];
                    prevCameraX = 0;
                    cameraX = 0;
                    offsetX = 0;
                    prevCameraY = 0;
                    cameraX = 0;
                    offsetY = 0;
                   	goalMs = 1;
                    initBoard();
                    reloadPalette();
                    // The offscreen images use the last two of the 222 image slots and are cleared
                    // when the game is left.
                    createImage(220, 147, 112);
                    createImage(221, 147, 112);
                    // Centers the leftover height below row 49, e.g. screenHeight 208 and
                    // layoutSize(1024) 20 give 49 + (207 - 20 - 14 - 38 - 11) / 2 = 111.
                    horizon = 49 + (screenHeight - 1 - layoutSize(1024) - 14 - 38 - 11) / 2;
                    obstacles = new int[60];
                    sourcePoints = new int[52];
                    screenPoints = new int[52];
                    // 26 (x, y) pairs. The first four are corners of a 4480 by 2560 rectangle
                    // centered on the origin, and the next four are corners of an inset 4180 by
                    // 2304 one.
                    sourcePoints[0] = -2240;
                    sourcePoints[1] = -1280;
                    sourcePoints[2] = 2240;
                    sourcePoints[3] = -1280;
                    sourcePoints[4] = 2240;
                    sourcePoints[5] = 1280;
                    sourcePoints[6] = -2240;
                    sourcePoints[7] = 1280;
                    sourcePoints[8] = -2090;
                    sourcePoints[9] = -1152;
                    sourcePoints[10] = 2090;
                    sourcePoints[11] = -1152;
                    sourcePoints[12] = 2090;
                    sourcePoints[13] = 1152;
                    sourcePoints[14] = -2090;
                    sourcePoints[15] = 1152;
                    sourcePoints[16] = -1344;
                    sourcePoints[17] = -1152;
                    sourcePoints[18] = -1344;
                    sourcePoints[19] = 1152;
                    sourcePoints[20] = -2090;
                    sourcePoints[21] = -1280;
                    sourcePoints[22] = -2240;
                    sourcePoints[23] = -1152;
                    sourcePoints[24] = 2090;
                    sourcePoints[25] = -1280;
                    sourcePoints[26] = 2240;
                    sourcePoints[27] = -1152;
                    sourcePoints[28] = 2090;
                    sourcePoints[29] = 1280;
                    sourcePoints[30] = 2240;
                    sourcePoints[31] = 1152;
                    sourcePoints[32] = -2090;
                    sourcePoints[33] = 1280;
                    sourcePoints[34] = -2240;
                    sourcePoints[35] = 1152;
                    sourcePoints[36] = -2026;
                    sourcePoints[37] = -1005;
                    sourcePoints[38] = -1429;
                    sourcePoints[39] = -1005;
                    sourcePoints[40] = -1429;
                    sourcePoints[41] = 987;
                    sourcePoints[42] = -2026;
                    sourcePoints[43] = 987;
                    sourcePoints[44] = -1194;
                    sourcePoints[45] = -1024;
                    sourcePoints[46] = 1941;
                    sourcePoints[47] = -1152;
                    sourcePoints[48] = 1941;
                    sourcePoints[49] = 1152;
                    sourcePoints[50] = -1194;
                    sourcePoints[51] = 1024;
                    pendingTrack = -1;
                    clearEffects();
                    // Stored progress is applied only when record "s" was found.
                    if(saveData != null)
                        loadProgress();
                    setPhase(128);
                    saveState();
                    System.gc();
                } else
                if(savedText != null)
                    drawText(savedWidth, savedHeight, savedText, savedMaxWidth, savedMaxHeight, false, savedJustify);
                resetKeys();
            }
            if(gameThread == null)
                return;
            if(pendingFlag)
            {
                instance.refreshScreen();
                // Hands the frame to the painter, then yields until drawing is true and gameOver
                // stays false for a whole pass. gameOver is cleared on each pass, so only a set
                // made during the yield keeps the loop waiting.
                do
                {
                    gameOver = false;
                    try
                    {
                        Thread.yield();
                    }
                    catch(Exception ignored) { }
                } while(!drawing || gameOver);
                pendingFlag = false;
            } else
            {
                if(gameThread == null)
                    return;
                try
                {
                    Thread.yield();
                }
                catch(Exception ignored) { }
            }
            // inGame is cleared at the top of every pass, so this idle wait needs something to set
            // it again during the pass. After 10 s without keys the thread blocks up to 10 s on
            // keyLock, and an interrupt resets lastKeyMs.
            if(!active & inGame & lastKeyMs + 10000 < (int)System.currentTimeMillis())
            {
                synchronized(keyLock)
                {
                    try
                    {
                        keyLock.wait(10000L);
                    }
                    catch(Exception ignored)
                    {
                        lastKeyMs = (int)System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void stopGame()
    {
        // Clearing gameThread makes run return at its next check. Options are saved after
        // resources are released.
        gameThread = null;
        releaseResources();
        saveOptions();
    }

    private static void reloadGame()
    {
        releaseResources();
        active = false;
        dirtyScreen = true;
        resetState();
    }

    private static void resetState()
    {
        // While finished, the splash path is kept: options are reloaded and item 9 goes through
        // confirmItem, which prompts first if its record asks for it.
        if(finished)
        {
            loadResources(1);
            loadStrings(1);
            buffer[0] = 0;
            confirmItem(9);
            return;
        }
        inMenu = false;
        cursorRow = -1;
        // A game in progress returns to returnMenu if one was queued, else to menu 2. With no
        // game, menu 0 is pushed first so that a pendingMenu lands on top of it.
        if(busy2)
        {
            if(returnMenu != -1)
            {
                pushMenu(returnMenu);
                returnMenu = -1;
            } else
            {
                pushMenu(2);
            }
            releaseResources();
        } else
        {
            loadStrings(2);
            if(!initDone)
                initDone = true;
            pushMenu(0);
            if(pendingMenu != -1)
            {
                pushMenu(pendingMenu);
                pendingMenu = -1;
            }
        }
    }

    private static boolean updateMenuState()
    {
        if(finished)
        {
            if(!inPreview)
            {
                if(!canExit)
                {
                    prepareScreen(0, 128, 1);
                    int textWidth = 221;
                    // Text width is 221, capped at screenWidth minus a sixteenth, e.g. a 176-pixel
                    // width gives 165.
                    textWidth = textWidth <= screenWidth - (screenWidth >> 4) ? textWidth : screenWidth - (screenWidth >> 4);
                    drawText(-1, 1024, strings[49], textWidth, screenHeight, true, false);
                    splashStart = currentTime;
                    effectTime2 = 6000;
                    effectEnd = -1;
                    canExit = true;
                }
                // After 10 s on the splash, a key press is simulated with code highScores[16] -
                // 50.
                if(currentTime - splashStart >= 10000)
                    instance.keyPressed(highScores[16] - 50);
            }
            pendingFlag = true;
            return true;
        }
        if(inMenu)
            return false;
        // Scrolls so that cursor stays within [totalActions, totalActions + rightOffset). E.g.
        // cursor 7 and rightOffset 5, starting from 0, give totalActions 3.
        for(; totalActions > cursor; totalActions--);
        for(; totalActions + rightOffset <= cursor; totalActions++);
        if(mode == 0)
        {
            int rowHeight = layoutSize(1024);
            // menuState is the cursor row's y position. It is the header height (77 plus half a
            // small line for menu 0 outside preview, else two small lines) plus one rowHeight per
            // visible row above the cursor.
            menuState = (menuIds[cursorRow] == 0 && !inPreview ? 77 + (layoutSize(0) >> 1) : layoutSize(0) << 1) + (cursor - totalActions) * rowHeight;
            int listHeight;
            // A list shorter than the space left is centered by adding half of the spare height.
            // The subtraction binds tighter than >> 1, so the whole difference is halved.
            if((listHeight = count * rowHeight) < screenHeight - 1 - layoutSize(0) - (menuIds[cursorRow] == 0 && !inPreview ? 77 + (layoutSize(0) >> 1) : layoutSize(0) << 1))
                menuState += screenHeight - 1 - layoutSize(0) - (menuIds[cursorRow] == 0 && !inPreview ? 77 + (layoutSize(0) >> 1) : layoutSize(0) << 1) - listHeight >> 1;
        } else
        {
            menuState = -1;
        }
        if(inPreview)
            menuState = -1;
        pendingFlag = true;
        return true;
    }

    private static boolean confirmItem(int id)
    {
        // Item records are 4 shorts starting at 382: type, argument, a third field, and a message
        // string index. The argument doubles as the confirmation flag here.
        int needsConfirm = highScores[382 + ((id << 2) + 1)];
        // The first call opens a prompt and returns false. Item 13 later replays savedMode while
        // inPreview is still true, so that second call goes through.
        if(!inPreview && needsConfirm == 1)
        {
            inPreview = true;
            savedMode = id;
            message = replacePlaceholder(strings[3], strings[highScores[382 + ((id << 2) + 3)]], 1);
            layoutText(1024, message, screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 1 - layoutSize(0) - (menuIds[cursorRow] == 0 && !inPreview ? 77 + (layoutSize(0) >> 1) : layoutSize(0) << 1), false);
            bottomOffset = 0;
            return false;
        }
        return true;
    }

    private static void handleCommand(int id, int command)
    {
        int type = highScores[382 + (id << 2)];
        int arg = highScores[382 + ((id << 2) + 1)];
        if(type == 1 && command == 1)
            pushMenu(arg);
        if(type == 4 && (command == 1))
        {
            // Flips between 0 and 1. Option 0 releases resources on every flip.
            buffer[arg] = (byte)(1 - buffer[arg]);
            saveOptions();
            if(arg == 0)
                releaseResources();
        }
        if(type == 5)
        {
            // Command 1 passes 100, command 2 passes +1 and command 3 passes -1. Option 0 reaching
            // 0 releases resources.
            if(command == 1)
                adjustVolume(arg, 100);
            if(command == 2)
                adjustVolume(arg, 1);
            if(command == 3)
                adjustVolume(arg, -1);
            
            if(arg == 0 && buffer[arg] == 0)
                releaseResources();
            saveOptions();
        }
        if(type == 2 && command == 1 && confirmItem(id))
        {
            if(id == 10)
                inMenu = true;
            if(id == 5)
            {
                midlet.destroyApp(false);
            }
            if (id == 12)
				 popMenu();
            // inPreview must still be true during the replay so confirmItem does not prompt again.
            // It is cleared only afterward.
            if(id == 13)
            {
                handleCommand(savedMode, 1);
                inPreview = false;
            }
            if(id == 14)
                inPreview = false;
            if(id == 7)
            {
                // savedSelection is kept across the three resetScores calls.
                int selection = savedSelection;
                for(int slot = 0; slot < 3; slot++)
                    resetScores(slot);

                savedSelection = selection;
            }
            if(id == 9)
            {
            	// Restores the color index parked at startup, using 32 in place of 0, and sets
            	// option 0.
            	buffer[1] = colorIndex;
                if(buffer[1] == 0)
                    buffer[1] = 32;
                buffer[0] = 1;
                applyPalette(buffer[1]);
                applyOptions();
            }
        }
        if(type == 3 && command == 1 && confirmItem(id))
        {
            if(id == 11)
            {
                inMenu = true;
                exiting = true;
            }
            if(id == 0)
            {
                // Coins and player count come from the first two bytes of record "s".
                coins = saveData[0];
                playerCount = saveData[1];
                releaseResources();
                inMenu = true;
            }
            if(id == 15)
            {
                coins = 0;
                pushMenu(7);
            }
            if(id == 16)
            {
                coins = 1;
                pushMenu(7);
            }
            if(id == 17)
            {
                coins = 2;
                pushMenu(7);
            }
        }
    }
}
