import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    private static short[][] shortTables;

    private static boolean initialized = false;

    private static int startArg;

    private static int[] cells;

    private static int frameNo = 0;

    private static Player musicPlayer;

    private static int delay = 100;

    private static Object[] pool;

    private static int screenWidth;

    private static int screenHeight;

    /**
     * These are the MIDP constants for a proportional face, bold style and small size.
     */
    private static Font font = Font.getFont(64, 1, 8);

    private static int lineHeight;

    private static int selectedIndex = -1;

    private static int cursor = -1;

    private static int anim = 0;

    private static int state2 = 0;

    /**
     * screenWidth and screenHeight are still 0 when these run, so both start at 0.
     */
    private static int offX = screenWidth;
    private static int offY = screenHeight;

    private static int frameCount;

    private static int clock;

    private static int elapsedTime;

    private static int frameDelta;

    private static boolean blinkOn;

    private static int blinkStamp;

    private static boolean idleFlag;

    private static int frameTime;

    private static int lastTickMs;

    private static int sampleCount;

    private static int avgStep;

    private static int startTime;

    private static int[] frameTimes = new int[4];

    private static byte[] optionsData;

    private static short[] highScores;

    private static int[] offsets;

    private static boolean loaded;

    private static boolean playAudio;

    private static DataInputStream dataStream;

    private static String[] strings = new String[2803];

    /**
     * indexes into keyHeld
     * @see #keyDown
     */
    private static int[] keyQueue = new int[20];

    /**
     * There is one flag per shifted key code, covering raw codes -50..59.
     */
    private static boolean[] keyHeld = new boolean[110];

    private static boolean[] keyDown = new boolean[20];

    private static int keyCount = 0;

    private static boolean gameOver;

    private static Graphics graphics2;

    private static boolean forcedRepaint = false;

    private static boolean repaintQueued;

    private static boolean active;

    public static boolean hidden;

    private static boolean pendingFlag;

    private static boolean dirtyScreen;

    private static GameScreen instance;

    private static int lastKeyMs;

    private static Object keyLock = new Object();

    private static boolean finished;

    private static boolean inPreview;

    private static int menuIndex;

    private static int menuOffset;

    private static int menuCount;

    private static int subCount;

    private static String resultText;

    private static boolean textMode;

    private static int fadeSpeed;

    private static int lastChar;

    private static int lastCharMs;

    private static int charStep;

    private static byte[] charStart;

    private static byte[] charTable;

    private static boolean confirmed;

    private static int goalMs;

    private static boolean autoScroll;

    private static int projX;
    private static int projY;

    private static int cursorCol;

    private static int cursorRow2;

    private static int[] levelStates;

    private static int optionCount;

    private static Options[] players;

    private static int[] scoreTable;

    private static int listLen;

    private static int bestMove;

    private static int[] listOrder;

    private static int savedState;

    private static int baseScore;

    private static int state;

    private static int subIdx;

    private static int currentLevel;

    private static boolean flagOwned;

    private static boolean bonusFlag;

    private static int balance;

    private static int phase;

    private static int coins;

    private static int curItem;

    private static int playerCount;

    private static int idleTimer;

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // sort the corners by y
        if (y2 < y1) {
            int tmp = y2;
            y2 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = x1;
            x1 = tmp;
        }
        if (y3 < y2) {
            int tmp = y3;
            y3 = y2;
            y2 = tmp;
            tmp = x3;
            x3 = x2;
            x2 = tmp;
        }
        if (y2 < y1) {
            int tmp = y2;
            y2 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = x1;
            x1 = tmp;
        }
        // Triangles wholly above or below the screen are skipped.
        if (y3 >= 0 && y1 <= screenHeight) {
            int height12 = y2 - y1;
            int height13 = y3 - y1;
            int height23 = y3 - y2;
            int step12 = 0;
            int step13 = 0;
            int step23 = 0;
            // edge slopes in 8-bit fixed point
            if (height12 != 0) {
                // For example, x moving 10 pixels over 4 rows gives 2560 / 4 = 640, which is 2.5
                // pixels per row. Zero-height edges keep a step of 0, so there is no division by
                // zero.
                step12 = (x2 - x1 << 8) / height12;
            }
            if (height13 != 0) {
                step13 = (x3 - x1 << 8) / height13;
            }
            if (height23 != 0) {
                step23 = (x3 - x2 << 8) / height23;
            }
            int edge12 = 0;
            int edge13 = 0;
            // The upper part runs from y1 to just before y2, between edges 1-2 and 1-3. The lower
            // part carries on with edge 1-3 from where it stopped.
            for (int y = y1; y < y2; y++) {
                drawHLine(x1 + (edge12 >> 8), y, x1 + (edge13 >> 8));
                edge12 += step12;
                edge13 += step13;
            }
            int edge23 = 0;
            for (int y = y2; y < y3; y++) {
                drawHLine(x2 + (edge23 >> 8), y, x1 + (edge13 >> 8));
                edge23 += step23;
                edge13 += step13;
            }
        }
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        int dy = y2 - y1;
        int dx = x2 - x1;
        // Both deltas must be non-zero, otherwise nothing is drawn.
        if (dx != 0 && dy != 0) {
            int stepX = 1;
            int stepY = 1;
            int absDx = dx;
            int absDy = dy;
            if (dx < 0) {
                stepX = -1;
                absDx = -dx;
            }
            if (dy < 0) {
                stepY = -1;
                absDy = -dy;
            }
            if (absDy < absDx) {
                // For mostly horizontal lines, slope is the x advance per row in 8-bit fixed
                // point. dx 10 over 4 rows gives 640.
                int slope = (dx << 8) / absDy;
                int width = slope;
                int pos = x1 << 8;
                if (slope < 0) {
                    width = -slope;
                    pos -= width;
                }
                for (int rest = dy; rest != 0; rest -= stepY) {
                    int y = y1;
                    int h = rest;
                    if (rest < 0) {
                        h = -rest;
                        y -= h;
                    }
                    // + binds before >>, so the width is (width + fraction of pos) >> 8.
                    graphics2.fillRect(pos >> 8, y, width + (pos & 0xff) >> 8, h);
                    pos += slope;
                }
                return;
            }
            int slope = (dy << 8) / absDx;
            int height = slope;
            int pos = y1 << 8;
            if (slope < 0) {
                height = -slope;
                pos -= height;
            }
            for (int rest = dx; rest != 0; rest -= stepX) {
                int x = x1;
                int w = rest;
                if (rest < 0) {
                    w = -rest;
                    x -= w;
                }
                graphics2.fillRect(x, pos >> 8, w, height + (pos & 0xff) >> 8);
                pos += slope;
            }
        }
    }

    private static void resetClock() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        elapsedTime = 0;
        idleFlag = false;
        // clock counts milliseconds since startTime, truncated to int.
        clock = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blinkOn = true;
        blinkStamp = 0;
    }

    private static void updateClock() {
        frameCount++;
        lastTickMs = clock;
        frameTime = (int) System.currentTimeMillis() - startTime;
        int jump = frameTime - lastTickMs;
        // frameTimes keeps the last four frame stamps, oldest first.
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = frameTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // avgStep is the mean interval over the stored stamps. With stamps 0, 30, 70 and 100
            // and four samples, it is (100 - 0) / 3 = 33.
            avgStep = (frameTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            avgStep = 0;
        }
        // advance by the average step, then pull a quarter of the way toward real time
        frameDelta = clock;
        clock += avgStep;
        // The shift binds after the subtraction, so a quarter of the gap to real time is added. A
        // clock 40 ms behind gains 10.
        clock += frameTime - clock >> 2;
        frameDelta = clock - frameDelta;
        // A gap of more than a second either way, such as after a suspend, counts as a single 10
        // ms step.
        if (jump < -1000 || jump > 1000) {
            frameDelta = 10;
        }
        // frameDelta is never negative, so elapsedTime never runs backwards.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (active) {
            elapsedTime += frameDelta;
        }
        // Blink toggles every 300 ms of clock.
        if (clock - blinkStamp > 300) {
            blinkOn = !blinkOn;
            blinkStamp = clock;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", optionsData);
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        dirtyScreen = true;
    }

    private static void updateGame(final int n, final int n2) {
        if (!loaded) {
            return;
        }
        updateClock();
        // A clock behind idleTimer means the clock was reset. Moving idleTimer 1000 ms back makes
        // syncFrame run on this call.
        if (idleTimer > clock) {
            idleTimer = clock - 1000;
        }
        // syncFrame runs at most once per 100 ms of clock.
        if (clock - idleTimer > 100) {
            syncFrame();
            idleTimer = clock;
        }
        dirtyScreen = true;
    }

    public final void hideNotify() {
        if (finished && !inPreview) {
            // keyPressed adds 50 back, so this injects the key highScores[16]. That is the first
            // code of the confirm group 262160.
            instance.keyPressed(highScores[16] - 50);
        }
        dirtyScreen = true;
        suspendGame();
        if (active) {
            // Hiding during play opens the menu.
            openMenu();
        }
        hidden = true;
    }

    public final void showNotify() {
        // Releases that arrive while hidden may be lost, so held keys are cleared.
        resetKeys();
        dirtyScreen = true;
        pendingFlag = true;
        if (finished && !inPreview) {
            instance.keyPressed(highScores[16] - 50);
        }
        hidden = false;
    }

    private static byte[] readRecord(final String s) {
        RecordStore recordStore = null;
        byte[] record = null;
        try {
            // openRecordStore with false throws when the store does not exist, so the result is
            // then null. A missing record 1 also gives null.
            record = (recordStore = RecordStore.openRecordStore(s, false)).getRecord(1);
        }
        catch (Exception ex) {}
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex5) {}
        return record;
    }

    /**
     * Stores the bytes as the first record of the named record store.
     * @return true if successful
     */
    private static boolean writeRecord(final String s, final byte[] array) {
        boolean b = true;

        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(s, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(array, 0, array.length);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // A new store gives its first added record ID 1, so later calls overwrite that same
            // record.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        } catch (Exception ex) {
            b = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex6) {}
        return b;
    }

    private static void deleteRecord(final String s) {
        try {
            RecordStore.deleteRecordStore(s);
        }
        catch (Exception ex) {}
    }

    private static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            }
            catch (Exception ex) {
            } finally {
                dataStream = null;
            }
        }
    }

    private static void openResource(final String s, final long n) {
        try {
            // This ticks the clock, and at most every 100 ms syncFrame, before each resource is
            // opened.
            updateGame(4, (int)n);
            closeStream();
            DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream("/"+s));
            long n2 = n;
            // skip may return fewer bytes than asked, so it is repeated until the offset is
            // reached.
            while (n2 > 0L) {
                n2 -= dataInputStream.skip(n2);
            }
            dataStream = dataInputStream;
        } catch (Exception ex) {
        }
    }

    private static void readFully(int off, int len, final byte[] byteArray) throws IOException {
        int read;
        // read may return fewer bytes than asked, so it is repeated until len bytes are in.
        for (; len > 0; len -= read) {
            read = dataStream.read(byteArray, off, len);
            off += read;
        }
    }

    private static byte[] readBlock(final int n, final int n2, final int n3, byte[] array) {
        // On an IOException the part not yet read stays zero.
        byte[] array2 = new byte[n3];
        try {
            openResource("b" + n, n2);
            readFully(0, n3, array2);
            closeStream();
        } catch (IOException ex) {}
        return array2;
    }

    private static int[] readIntBlock(final int n, final int n2, final int n3, final int[] array) {
        int[] array2 = new int[n3 >> 2];
        byte[] readBlock = readBlock(0, n2, n3, null);
        for (int i = 0; i < n3; i += 4) {
            // Each int is four bytes, big-endian, so 00 00 01 02 gives 258. n3 must be a multiple
            // of 4, or the last group reads past the block.
            array2[i >> 2] = ((readBlock[i] & 0xFF) << 24) + ((readBlock[i + 1] & 0xFF) << 16) + ((readBlock[i + 2] & 0xFF) << 8) + (readBlock[i + 3] & 0xFF);
        }
        return array2;
    }

    private static void clearStrings(int offset) {
        // highScores[offset + 33] and highScores[offset + 34] bound the string slots of one group:
        // start inclusive, end exclusive.
        for (int i = highScores[offset + 33]; i < highScores[offset + 33 + 1]; i++) {
            strings[i] = null;
        }
    }

    private static void loadStrings(final int n) {
        // A group counts as loaded once its first slot is set. offsets[n] is the byte position of
        // the group in resource "l".
        if (strings[highScores[n + 33]] != null) {
            return;
        }
        try {
            openResource("l", offsets[n + 0]);
            for (int i = highScores[n + 33]; i < highScores[n + 33 + 1]; i++) {
                strings[i] = dataStream.readUTF();
            }
            closeStream();
        } catch (Exception ex) {
        }
    }

    private static String replacePlaceholder(String s, final String s2, final int n) {
        final int indexOf;
        // Only the first "%n" is replaced, and two characters are cut, so n must be 0..9. "%1 pts"
        // with "5" gives "5 pts".
        if ((indexOf = s.indexOf("%" + n)) == -1) {
            return s;
        }
        return s = s.substring(0, indexOf) + s2 + s.substring(indexOf + 2, s.length());
    }

    private static void resetKeys() {
        GameScreen.keyCount = 0;
        for (int i = 0; i < 110; ++i) {
            GameScreen.keyHeld[i] = false;
        }
    }

    public final void keyPressed(int n) {
        GameScreen.lastKeyMs = (int)System.currentTimeMillis();
        synchronized (GameScreen.keyLock) {
            GameScreen.keyLock.notifyAll();
            // Codes from -50 to 59 are kept and shifted by 50 into the 0..109 range of keyHeld.
            // The time stamp and the notifyAll on keyLock happen even for codes that are then
            // dropped.
            if (n + 50 >= 110 | n < -50) {
                return;
            }
        }
        instance.gameOver = true;
        // The queue holds 20 entries, so once 19 are waiting the whole backlog is dropped rather
        // than written past the end. keyHeld is cleared along with it.
        if (GameScreen.keyCount >= 19) {
            resetKeys();
        }
        n += 50;
        GameScreen.keyQueue[GameScreen.keyCount] = n;
        GameScreen.keyDown[GameScreen.keyCount] = true;
        ++GameScreen.keyCount;
    }

    public final void keyReleased(int n) {
        if (n + 50 >= 110 | n < -50) {
            return;
        }
        instance.gameOver = true;
        if (GameScreen.keyCount >= 19) {
            resetKeys();
        }
        n += 50;
        GameScreen.keyQueue[GameScreen.keyCount] = n;
        GameScreen.keyDown[GameScreen.keyCount] = false;
        ++GameScreen.keyCount;
    }

    private static void processKeys() {
        for (int i = 0; i < GameScreen.keyCount; ++i) {
            final int n2 = GameScreen.keyQueue[i];
            if (GameScreen.keyDown[i]) {
                GameScreen.keyHeld[n2] = true;
                if (instance.textMode) {
                    if (matchesKey(n2, 46)) {
                        instance.lastChar = -1;
                    } else {
                        // digit keys cycle through the characters assigned to them
                        int charAt = n2 - 98;
                        charAt = (charAt < 0 || charAt > 9) ? -1 : charAt;
                        if (charAt != -1) {
                            // Pressing the same digit again within 1000 ms replaces the last
                            // character with the next one in that digit's cycle. The cycle runs
                            // from charTable[charStart[d]] up to just before charTable[charStart[d
                            // + 1]] and then wraps. With charStart[2] = 3 and charStart[3] = 6,
                            // key 2 cycles through entries 3, 4 and 5.
                            if (instance.lastChar == charAt && GameScreen.clock - instance.lastCharMs < 1000) {
                                ++instance.charStep;
                                if (instance.charStep == charStart[charAt + 1] - charStart[charAt]) {
                                    instance.charStep = 0;
                                }
                                if (resultText.length() > 0) {
                                    resultText = resultText.substring(0, resultText.length() - 1);
                                }
                                resultText = resultText + (char) charTable[charStart[charAt] + instance.charStep];
                            } else if (instance.lastChar != charAt || GameScreen.clock - instance.lastCharMs >= 1000) {
                                instance.charStep = 0;
                                if (resultText.length() == fadeSpeed) {
                                    resultText = resultText.substring(0, resultText.length() - 1);
                                }
                                resultText = resultText + (char) charTable[charStart[charAt] + instance.charStep];
                            }
                            instance.lastCharMs = GameScreen.clock;
                            instance.lastChar = charAt;
                        } else if (matchesKey(n2, 262160)) {
                            instance.confirmed = true;
                        } else if (matchesKey(n2, 131103)) {
                            if (resultText.length() > 0) {
                                resultText = resultText.substring(0, resultText.length() - 1);
                                instance.charStep = 0;
                                instance.blinkOn = true;
                            }
                            instance.lastCharMs = GameScreen.clock;
                            instance.lastChar = -1;
                        }
                    }
                } else if (!active) {
                    instance.handleKey(n2);
                } else {
                    // Each flag tests a group of key codes. 262152 covers highScores[8..11],
                    // 131072 covers [0..1], 131074 [2..3], 131076 [4..5] and 131078 [6..7]. 43 is
                    // compared directly.
                    final boolean b = matchesKey(n2, 262152);
                    final boolean b2 = matchesKey(n2, 43);
                    final boolean b3 = matchesKey(n2, 131072);
                    final boolean b4 = matchesKey(n2, 131074);
                    final boolean b5 = matchesKey(n2, 131076);
                    final boolean b6 = matchesKey(n2, 131078);

                    // While bit 0x80 of phase is set, the up and down groups scroll, whatever the
                    // rest of phase holds.
                    if ((phase & 0x80) != 0) {
                        if (b3) {
                            instance.scrollBy(-1);
                        }
                        if (b4) {
                            instance.scrollBy(1);
                        }
                    }

                    switch (phase) {
                        case 21:
                            if (b) {
                                instance.advancePhase();
                            }
                            if (b3) {
                                instance.moveSelectionUp();
                            }
                            if (b4) {
                                instance.moveSelectionDown();
                            }
                            if (b2) {
                                if (instance.playerCount > 1) {
                                    instance.setPhase(142);
                                    // continue moves to the next queued key, so the openMenu check
                                    // after the switch is skipped for this key.
                                    continue;
                                } else {
                                    instance.setPhase(141);
                                    continue;
                                }
                            }
                            break;
                        case 141:
                            if (b2) {
                                instance.setPhase(140);
                                continue;
                            } else if (b) {
                                instance.advancePhase();
                            }
                            break;
                        default:
                            if (b) {
                                instance.advancePhase();
                            }
                            break;
                        case 2:
                            if (b4 || b5) {
                                instance.autoScroll = false;
                                // The list wraps both ways. Adding listLen - 1 instead of
                                // subtracting 1 keeps the left operand of % non-negative. listLen
                                // must be above zero.
                                instance.bestMove = (instance.bestMove + 1) % instance.listLen;
                            }
                            if (b3 || b6) {
                                instance.autoScroll = false;
                                instance.bestMove = (instance.bestMove + instance.listLen - 1) % instance.listLen;
                            }
                            if (b) {
                                // scoreTable holds a pair per entry, chosen through listOrder. The
                                // even slot is the count and the odd slot is the bottom margin.
                                final int n12 = instance.scoreTable[(GameScreen.listOrder[instance.bestMove] << 1) + 1];
                                final int n13 = instance.scoreTable[GameScreen.listOrder[instance.bestMove] << 1];
                                if (players[curItem].bottomMargin != n12 || players[curItem].count != n13) {
                                    players[curItem].locked = false;
                                }
                                instance.cursorCol = players[curItem].count;
                                instance.cursorRow2 = players[curItem].bottomMargin;
                                players[curItem].bottomMargin = n12;
                                players[curItem].count = n13;
                                // computeWobbleOffset leaves its result in projX and projY, so
                                // each result must be read before the next call. Both points are
                                // turned into percent of the screen size.
                                instance.computeWobbleOffset(instance.cursorCol, instance.cursorRow2);
                                final int fromX = projX * 100 / screenWidth;
                                final int fromY = projY * 100 / screenHeight;
                                instance.computeWobbleOffset(n13, n12);
                                final int projX2 = projX * 100 / screenWidth;
                                final int projY2 = projY * 100 / screenHeight;
                                // travel time grows with the distance in screen percent
                                goalMs = sqrtFixed((projX2 - fromX) * (projX2 - fromX) + (projY2 - fromY) * (projY2 - fromY)) / 3 + 350;
                                instance.reloadPalette();
                                instance.advancePhase();
                            }
                            break;
                        case 3:
                            if (b) {
                                instance.advancePhase();
                            }
                            break;
                        case 4:
                            final int n14 = matchesKey(n2, 262152) ? 1 : 0;
                            final int n15 = matchesKey(n2, 43) ? 1 : 0;
                            final int n16 = matchesKey(n2, 131072) ? 1 : 0;
                            final int n17 = matchesKey(n2, 131074) ? 1 : 0;
                            // In phase 4 the menu key is handled here, because the check after the
                            // switch excludes phase 4. In state 4 that key selects state 5 instead
                            // of opening the menu.
                            if (n15 != 0 && instance.state != 4) {
                                instance.openMenu();
                            }

                            switch (instance.state) {
                                case 3:
                                    if (n14 != 0) {
                                        instance.setState(4);
                                    }
                                    break;
                                case 8:
                                case 9:
                                    if (n14 != 0) {
                                        instance.setState(13);
                                        break;
                                    }
                                    break;
                                case 4:
                                    if (n14 != 0) {
                                        // elapsedTime only grows while active, so this adds 7000
                                        // minus the active time. For example, 2500 ms adds 4500,
                                        // and anything past 7 s subtracts.
                                        instance.balance = instance.balance + 7000 - instance.elapsedTime;
                                        flagOwned = (instance.levelStates[currentLevel] == 0);
                                        instance.setState(6);
                                    }
                                    if (n15 != 0) {
                                        instance.setState(5);
                                    }
                                    if (n16 != 0) {
                                        // currentLevel wraps both ways over 0..optionCount - 1.
                                        if (instance.currentLevel > 0) {
                                            instance.currentLevel--;
                                        } else {
                                            instance.currentLevel = instance.optionCount - 1;
                                        }
                                    }
                                    if (n17 != 0) {
                                        if (instance.currentLevel < instance.optionCount - 1) {
                                            instance.currentLevel++;
                                        } else {
                                            instance.currentLevel = 0;
                                        }
                                    }
                                    if (n16 != 0 || n17 != 0) {
                                        instance.updateSelection();
                                        break;
                                    }
                                    break;
                                case 5:
                                    if (n14 != 0) {
                                        instance.setState(2);
                                    }
                                    break;
                                case 2:
                                    if (n14 != 0) {
                                        instance.setState(3);
                                    }
                                    if (n16 != 0 && subIdx > 0) {
                                        --subIdx;
                                    }
                                    if (n17 != 0 && subIdx < subCount - 1) {
                                        ++subIdx;
                                    }
                                    break;
                                case 1:
                                    if (n14 != 0) {
                                        instance.setState(2);
                                    }
                                    break;
                                case 10:
                                    if (n14 != 0) {
                                        if (instance.coins != 0) {
                                            instance.setState(11);
                                        } else {
                                            instance.setState(12);
                                        }
                                    }
                                    break;
                                case 11:
                                    if (n14 != 0) {
                                        instance.setState(12);
                                    }
                                    break;
                                case 13:
                                    if (n14 != 0) {
                                        instance.advancePhase();
                                        break;
                                    }
                                    break;
                                case 7:
                                    // This state acts on any key, not only the confirm key.
                                    instance.savedState = instance.baseScore;
                                    if (instance.players[instance.curItem].enabled) {
                                        instance.setState(10);
                                        break;
                                    }

                                    if (instance.bonusFlag) {
                                        instance.setState(9);
                                        break;
                                    }

                                    instance.setState(13);
                                    break;
                                case 12:
                                    if (n14 != 0) {
                                        instance.setState(13);
                                        break;
                                    }
                                    break;
                            }
                            break;
                    }
                    if (b2 && phase != 4) {
                        instance.openMenu();
                    }
                }
            } else if (GameScreen.keyHeld[n2]) {
                // A release only clears the held flag and triggers nothing else.
                GameScreen.keyHeld[n2] = false;
            }
        }

        // Every queued event is consumed on each call.
        GameScreen.keyCount = 0;
    }

    // codes of 65536 and above hold a key count in the high half and an index into highScores in the low half
    private static boolean isKeyHeld(final int n) {
        if (n < 65536) {
            return keyHeld[n];
        }
        for (int i = 0; i < n >> 16; ++i) {
            if (keyHeld[highScores[(n & 0xFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * This uses the same encoding as isKeyHeld. 131074 is 2 << 16 | 2, so it matches when n equals
     * highScores[2] or highScores[3]. Codes below 65536 are compared directly.
     */
    private static boolean matchesKey(final int n, final int n2) {
        if (n2 < 65536) {
            return n == n2;
        }
        for (int i = 0; i < n2 >> 16; ++i) {
            if (highScores[(n2 & 0xFFFF) + i] == n) {
                return true;
            }
        }
        return false;
    }

    private void repaintNow() {
        repaintQueued = false;
        forcedRepaint = true;
        repaint();
        // serviceRepaints blocks until the queued paint has run.
        serviceRepaints();
    }
}
