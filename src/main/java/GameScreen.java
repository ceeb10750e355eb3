/*
 * Runs a full-screen quiz board game on a MIDP GameCanvas. One game thread runs the logic and
 * loading, the platform's event thread only queues keys, and paint draws from the shared static
 * state. run() first reads the resource index, options, player names and data blocks. It then
 * loops: it advances the smoothed clock, drains the key queue, and steps text entry, the menus, or
 * the current turn phase and card state. At the end of each pass it asks for a repaint and yields
 * until paint has drawn the frame. Images with their mirrored and rotated variants, palettes,
 * string groups, sound banks and data blocks come from packed jar resources located through
 * resourceTable and resourceInts, so those two must be loaded before anything indexes them. A
 * layout engine turns marked-up strings into draw commands that drawLayout replays for menus,
 * dialogs, question panels, player setup and score tables, while options, names, high scores and a
 * resumable game live in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * One RGB565 colour table per palette id, read once from resource "p" by loadImageGroup;
     * readImage maps each pixel byte through palettes[paletteId].
     */
    private static short[][] palettes;

    /**
     * Set after the palette tables are read, so later loadImageGroup calls skip resource "p"; if
     * reading fails it stays false and the next call tries again.
     */
    private static boolean palettesLoaded = false;

    /**
     * Scratch bytes for one image's pixel data: width times height bytes for palette images, four
     * times that for raw ARGB, so its size bounds the largest image that can be decoded.
     */
    private static byte[] readBuffer = new byte[700422];

    /**
     * ARGB pixels of the image readImage is decoding, read by mirrorPixels and transposePixels;
     * readImage sets it back to null when done.
     */
    private static int[] pixels;

    /**
     * Every decoded image by index: group ranges start at resourceTable[146 + group], each base
     * image is followed by its transformed variants, and slots 220 and 221 hold the two 147 by 112
     * offscreen panels made for each game.
     */
    private static Image[] images = new Image[222];

    // transform code of each stored image variant, 15 ends a variant list
    private static int[] imageTransforms = new int[220];

    /**
     * Width in pixels of the image readImage is decoding; the transform helpers walk the buffers
     * with it and pixelHeight.
     */
    private static int pixelWidth;

    private static int pixelHeight;

    /**
     * Destination buffer for the transform helpers; readImage allocates a fresh one for every
     * variant.
     */
    private static int[] transformedPixels;

    /**
     * currentTime at which the last sound started through playSound ends, for every type but 3,
     * taken from resourceInts[121 + id]; stopSoundBank moves it to the far past.
     */
    private static int soundEndTime = 0;

    /**
     * playSound stores 128 here for each sound other than type 3, alongside soundEndTime.
     */
    private static int soundPriority = 0;

    // per sound bank: 0 unloaded, 1 requested, 2 loaded
    private static byte[] soundBankStates;

    /**
     * Player for the raw-byte sound started last; playSound closes it before building the next
     * one, so at most one such sound plays at a time.
     */
    private static Player effectPlayer;

    /**
     * Volume level 0..100 applied to every player; setVolume derives it from the 0..64 option.
     */
    private static int volume = 100;

    /**
     * Nine sound slots indexed through resourceTable[283 + id]: a prefetched Player for type 3,
     * the encoded bytes for other types, or null.
     */
    private static Object[] soundData;

    /**
     * initSound runs lazily from the first sound call; releaseSoundBank and stopAllSounds do
     * nothing before that.
     */
    private static boolean soundInitialized = false;

    /**
     * Canvas size in pixels, set when the thread starts and by sizeChanged; most layout math
     * scales from these two values.
     */
    private static int screenWidth;

    private static int screenHeight;

    private static Font boldSmallFont = Font.getFont(64, 1, 8);

    /**
     * MIDP font constants: boldSmallFont is proportional bold small, boldMediumFont proportional bold medium and systemSmallFont
     * system plain small.
     */
    private static Font boldMediumFont = Font.getFont(64, 1, 0);

    private static Font boldLargeFont = Font.getFont(64, 1, 16);

    private static Font systemSmallFont = Font.getFont(0, 0, 8);

    /**
     * Colour of the four offset copies drawString draws when the font id has bit 0x400; most
     * callers set it to 0 right before drawing.
     */
    private static int outlineColor;

    /**
     * Font id last set on fontGraphics; paint resets it to -1 so the first drawString of each
     * frame sets the font again.
     */
    private static int currentFontId = -1;

    /**
     * graphicsGeneration at the time fontGraphics got its font; any later tick makes drawString
     * set the font again.
     */
    private static int fontGraphicsGeneration = -1;

    /**
     * Graphics object whose font drawString last set; switching between the screen and an
     * offscreen panel forces a new setFont.
     */
    private static Graphics fontGraphics = null;

    /**
     * Clip rectangle last passed to setClipArea.
     */
    private static int clipX = 0;

    private static int clipY = 0;

    private static int clipWidth = screenWidth;

    private static int clipHeight = screenHeight;

    /**
     * Counts clock ticks since resetClock; drawString compares it with fontGraphicsGeneration.
     */
    private static int graphicsGeneration;

    /**
     * Smoothed milliseconds since startMillis, advanced by updateClock; splash, menu and card
     * timers and the blink all read it.
     */
    private static int currentTime;

    /**
     * Milliseconds that passed while gameActive was set, since the last resetClock; score
     * animations and the answer countdown measure against it, so they pause while a menu is open.
     */
    private static int playTime;

    /**
     * How far the smoothed clock moved in the last tick, never negative, and replaced by 10 after
     * a jump of more than a second.
     */
    private static int frameDelta;

    /**
     * Toggled every 300 ms of currentTime; blinking arrows follow it, and several key handlers
     * force it on so arrows show right after a move.
     */
    private static boolean blinkOn;

    /**
     * currentTime of the last blinkOn toggle or forced reset.
     */
    private static int blinkStamp;

    private static boolean clockResetFlag;

    /**
     * Unsmoothed milliseconds since startMillis from the latest updateClock.
     */
    private static int rawClock;

    /**
     * currentTime before the latest updateClock.
     */
    private static int lastTickMs;

    /**
     * How many entries of frameStamps hold real stamps, 0..4.
     */
    private static int stampCount;

    /**
     * Mean milliseconds between the stored frame stamps, the step the smoothed clock takes each
     * tick.
     */
    private static int avgFrameStep;

    /**
     * System.currentTimeMillis truncated to int when the thread starts; all clock values count
     * from it.
     */
    private static int startMillis;

    /**
     * Last four raw clock stamps, oldest first.
     */
    private static int[] frameStamps = new int[4];

    // settings[0] != 0 means sound is on
    private static byte[] settings;

    /**
     * Type byte per sound id: 0 means no sound, 3 is kept as a prefetched player, and the other
     * types are kept as bytes played through effectPlayer; getMimeType maps each to a content
     * type.
     */
    private static byte[] soundTypes;

    /**
     * 482 shorts from resource "i". Regions used here: key code groups from 0, string group bounds
     * from 33, image group bounds from 146, image base indexes from 150, sound bank counts at 279
     * and first ids at 281, sound slots from 283, scene records from 292, menu-to-scene entries
     * from 367 and menu item records of four shorts from 382.
     */
    private static short[] resourceTable;

    /**
     * 139 ints from resource "i": byte offsets of the string groups in resource "l" from 0, sound
     * data offsets in "s" from 112, sound durations from 121 and sound sizes from 130.
     */
    private static int[] resourceInts;

    /**
     * False until run finishes its first loads; loadingTick does nothing before that, so those
     * loads draw no loading screen.
     */
    private static boolean resourcesLoaded;

    /**
     * Volume option as saved, held here while settings[1] is forced to 0 at start; handleCommand
     * item 9 writes it back.
     */
    private static byte storedVolume;

    /**
     * Makes the next loading-screen paint draw the text box instead of the spinner, once;
     * drawArrows and drawSoftKeys draw nothing while it is set.
     */
    private static boolean showLoadingText;

    /**
     * Counts loading text paints; modulo 3 it picks one to three dots.
     */
    private static int loadingDotCount;

    /**
     * The one open resource; every reader uses this stream, so only one resource can be read at a
     * time.
     */
    private static DataInputStream resourceStream;

    /**
     * All strings by index; groups are filled by loadStrings and emptied by clearStrings using the
     * bounds in resourceTable.
     */
    private static String[] texts = new String[2803];

    /**
     * indexes into keyHeld
     * @see #keyDown
     */
    private static int[] keyQueue = new int[20];

    /**
     * Held state per stored key code, which is the platform code plus 50, so 0..109.
     */
    private static boolean[] keyHeld = new boolean[110];

    /**
     * One flag per queued event: true for a press, false for a release.
     */
    private static boolean[] keyDown = new boolean[20];

    /**
     * Number of queued events; the platform's event thread appends and processKeys on the game
     * thread drains them.
     */
    private static int keyQueueSize = 0;

    /**
     * Set by key events; the repaint waits in run and runPrompt keep yielding until one whole pass
     * goes by without it being set.
     */
    private static boolean repaintNeeded;

    /**
     * Target of all drawing helpers: the screen during paint, or an offscreen panel's Graphics
     * while renderPanelImage runs.
     */
    private static Graphics graphics;

    /**
     * Screen Graphics from the latest paint; renderPanelImage points graphics back at it.
     */
    private static Graphics screenGraphics;

    /**
     * Set by repaintNow and cleared by paint, so paint calls the platform makes on its own draw
     * nothing.
     */
    private static boolean paintRequested = false;

    /**
     * False from repaintNow until paint finishes; the game thread spins on it to wait for the
     * frame.
     */
    private static boolean framePainted;

    /**
     * Scratch streams shared by every save and load; each user creates them and sets them back to
     * null when done.
     */
    private static ByteArrayOutputStream saveByteOutput;

    private static DataOutputStream saveDataOutput;

    private static ByteArrayInputStream saveByteInput;

    private static DataInputStream saveDataInput;

    /**
     * Set once a game's board, images and sounds are ready; it stays set while the in-game menu is
     * open and is cleared when the game is left.
     */
    private static boolean gameSetUp;

    /**
     * True while turns run; false in menus, so processKeys sends keys to handleKey and paint draws
     * drawFrame.
     */
    private static boolean gameActive;

    /**
     * Set only inside waitForFrame so paint draws the loading screen instead of the current scene.
     */
    private static boolean showLoadingScreen;

    /**
     * Set by hideNotify and cleared by showNotify; run and runPrompt sleep in 100 ms steps while
     * it is set.
     */
    public static boolean hidden;

    /**
     * Set during a loop pass when that pass wants its frame drawn; cleared once paint has done it.
     */
    private static boolean repaintRequested;

    /**
     * Makes paint reset the clip to the whole screen; set whenever the screen must be redrawn from
     * scratch.
     */
    private static boolean fullRedraw;

    private static GameMidlet midlet;

    /**
     * The thread running run; stopGame sets it to null, and every loop in run and runPrompt checks
     * for that and returns.
     */
    public static Thread gameThread;

    /**
     * The canvas; static code reaches keyPressed, repaintNow and the other instance methods
     * through it.
     */
    private static GameScreen instance;

    /**
     * Wall-clock milliseconds of the last key press, used for the idle wait in run.
     */
    private static int lastKeyTime;

    /**
     * keyPressed notifies it on every press, which ends run's idle wait at once.
     */
    private static Object keyLock = new Object();

    /**
     * Set by drawFrame when a menu frame is drawn and cleared at the top of each pass.
     */
    private static boolean menuDrawn;

    /**
     * Set by a menu command to leave the menus; updateMenuState then returns false and run starts
     * or resumes the game.
     */
    private static boolean leaveMenu;

    /**
     * True while the splash screen runs; handleKey ignores every key except the skip group there.
     */
    private static boolean introMode;

    /**
     * True while a confirmation prompt covers the menu; keys then go to its yes, no and paging
     * handling.
     */
    private static boolean confirmPromptOpen;

    /**
     * Set once the splash has laid out its text and noted its start time; only after that does the
     * skip key work.
     */
    private static boolean introSkippable;

    private static boolean menusStarted;

    /**
     * Menu item id whose command waits for the prompt's answer.
     */
    private static int promptItem;

    /**
     * Prompt text with the item's name filled in.
     */
    private static String promptText;

    /**
     * Menu ids of the open menus, root first; menuDepth indexes the top, so five levels at most.
     */
    private static int[] menuStack = new int[5];

    /**
     * Cursor saved for each level below the top, restored by popMenu.
     */
    private static int[] menuCursorStack = new int[5];

    /**
     * Ids of the listed items of the current list scene, at most eight.
     */
    private static int[] menuItemIds = new int[8];

    private static int menuDepth;

    private static int menuCursor;

    private static int menuItemCount;

    /**
     * Kind of the current scene from its record: 0 a list of items, 1 a scrolling text, 2 the
     * player setup or the score table.
     */
    private static int sceneType;

    /**
     * Text id of the current scene's title, shown by drawHeader.
     */
    private static int sceneTitle;

    private static int menuFirstVisible;

    /**
     * Menu pushed on top of the root when resetState rebuilds the menus; -1 for none.
     */
    private static int pendingMenu;

    /**
     * Menu opened instead of the default in-game menu 2 the next time the game menu opens; -1 for
     * none.
     */
    private static int returnMenu;

    /**
     * Top line of a text scene, kept within 0..maxScrollLine by handleKey.
     */
    private static int textScrollLine;

    /**
     * Number of list rows that fit below the header, set by loadScene.
     */
    private static int menuVisibleRows;

    /**
     * Top y of the highlighted list row, or -1 when no list cursor is shown.
     */
    private static int cursorY;

    /**
     * Current page of the confirmation prompt.
     */
    private static int promptPage;

    /**
     * Which of the three score tables scoreInts holds, or -1 before any is loaded.
     */
    private static int loadedScoreMode;

    // scoreInts holds five columns of ten entries: score, rank, stat, time, flag;
    private static int[] scoreInts;

    // scoreNames holds two columns of ten: name and an extra text.
    private static String[] scoreNames;

    /**
     * Text of the latest layout; the text entries in drawCommands point into it.
     */
    private static String layoutSource;

    /**
     * 600 shorts hold 100 text entries of six shorts each. imageOps holds 30 entries of four shorts
     * each.
     */
    private static short[] drawCommands = new short[600];

    /**
     * y of the start of each laid-out line, with lineBreaks[0] = 0; the last entry is the total
     * height.
     */
    private static short[] lineBreaks = new short[100];

    /**
     * Four shorts per inline or floating item: item value, x, y and height.
     */
    private static short[] imageOps = new short[120];

    /**
     * Three shorts per block marked with 0x18: the line index where it starts, its y and its
     * height. Lists end with an empty block so the entry after the last row exists.
     */
    private static short[] highlightBlocks = new short[100];

    private static int commandCount;

    private static int imageOpCount;

    private static int scrollLineCount;

    private static int highlightCount;

    private static int lineBreakCount;

    /**
     * Height of the visible window given to layoutLines; drawLayout draws only rows that fit
     * inside it.
     */
    private static int viewHeight;

    /**
     * y below the last laid-out line, the total text height.
     */
    private static int layoutHeight;

    /**
     * Mode given to layoutLines; drawLayout picks colours and inline item drawing from it: 1
     * question, 2 answers, 3 result, 10 player setup, 11 score table, 12 dialog.
     */
    private static int layoutMode;

    /**
     * Arguments of the last layoutLines call made with save set; run lays the same text out again
     * with them when a game resumes from the menu, since the menus reuse the layout arrays.
     */
    private static int savedLayoutMode;

    private static int viewEndLine;

    private static int linesPerPage;

    private static int layoutBreakCount;

    private static int pageCount;

    private static int maxScrollLine;

    private static int savedLayoutFont;

    private static int savedLayoutWidth;

    private static int savedLayoutHeight;

    private static String savedLayoutText;

    private static boolean savedLayoutCentered;

    /**
     * Widest line laid out, in pixels.
     */
    private static int layoutWidth;

    /**
     * First line of the current page while layoutText counts pages.
     */
    private static int pageStartLine;

    /**
     * False while layoutLines runs, so a loading-screen paint in the middle of a layout never
     * replays half-built commands.
     */
    private static boolean layoutReady;

    /**
     * Text being typed in runPrompt.
     */
    private static String inputText;

    /**
     * True while runPrompt runs; digit keys then edit inputText and paint draws the player setup.
     */
    private static boolean textEntryActive;

    /**
     * Most characters inputText may hold.
     */
    private static int inputMaxLength;

    /**
     * Digit of the last multi-tap press, or -1 after a confirm, delete or break key.
     */
    private static int lastTapDigit;

    private static int lastTapTime;

    private static int tapCycleIndex;

    /**
     * Per digit, where its characters start in multiTapChars, with an eleventh entry marking the
     * end of digit 9.
     */
    private static byte[] multiTapStarts;

    /**
     * Characters the digit keys cycle through, grouped by digit; both tables are held only while
     * runPrompt runs.
     */
    private static byte[] multiTapChars;

    /**
     * Set by the confirm key during text entry, which ends runPrompt.
     */
    private static boolean inputConfirmed;

    /**
     * Created on first use by nextRandom.
     */
    private static Random random;

    /**
     * Twenty effect slots: kind (0 free, 1 burst), position and remaining life in ms.
     * nextEffectSlot cycles through them, so a new effect can take the slot of one still running.
     */
    private static int[] effectActive;

    private static int[] effectX;

    private static int[] effectY;

    private static int[] effectLife;

    private static int nextEffectSlot;

    /**
     * Current board shift in pixels, added to every board drawing; it eases from cameraStart to
     * cameraTarget while cameraTimer runs.
     */
    private static int cameraOffsetX;

    private static int cameraOffsetY;

    /**
     * Remaining ms of the camera ease, set to 1000 by moveCamera when the target changes.
     */
    private static int cameraTimer;

    private static int cameraTargetX;

    private static int cameraTargetY;

    private static int cameraStartX;

    private static int cameraStartY;

    /**
     * 72 entries, 12 per spoke, giving the category of each square: 0..5 a category, 6 any
     * category, 10 and up a category plus 10.
     */
    private static int[] squareTypes;

    /**
     * Where the die lands, in unprojected board units; computeAimPoint picks it and setPhase 2
     * projects it.
     */
    private static int aimX;

    private static int aimY;

    /**
     * Midpoint of the throw, 40 units right of and 60 units above the landing point; the throw
     * starts at the landing point reflected through it.
     */
    private static int throwMidX;

    private static int throwMidY;

    /**
     * Projected die position in board pixels, before the camera and screen-centre offsets.
     */
    private static int dieX;

    private static int dieY;

    /**
     * Progress of the throw, 0..65536 in phase 1 and 65536 once landed; card state 2 sets -1,
     * which hides the die.
     */
    private static int dieAnimTime;

    /**
     * Duration of the piece hop in phase 3, in ms.
     */
    private static int moveDuration;

    /**
     * True once a diagonal key moved the view in phase 2; the camera then follows freeCamera
     * instead of the selected move.
     */
    private static boolean freeScroll;

    private static int freeCameraX;

    private static int freeCameraY;

    /**
     * Output of projectSquare and projectPoint in board pixels relative to the board centre; each
     * call overwrites both.
     */
    private static int projX;

    private static int projY;

    /**
     * Indexes into players, in drawing order back of the board first, or in ranking order right
     * after showRanking.
     */
    private static int[] playerOrder;

    /**
     * Square the moving piece started from, for the phase 3 hop.
     */
    private static int moveFromSpoke;

    private static int moveFromSquare;

    private static boolean[] cells;

    /**
     * For each category and level, slot category * 3 + level, which of the six question sets is in
     * use.
     */
    private static int[] questionSetChoice;

    /**
     * Sixteen flags per category and level slot, marking questions of the current set already
     * asked.
     */
    private static boolean[] usedFlags;

    /**
     * Maps each displayed answer position to an offset into the question's answers; offset 0 is
     * the right answer.
     */
    private static int[] answerOrder;

    /**
     * Answers shown per question, set to 4 by pickQuestion.
     */
    private static int answerCount;

    /**
     * Displayed position of the right answer.
     */
    private static int rightAnswerSlot;

    /**
     * 216 ints in pairs per category, level and set: a string group id, then the index of the
     * set's first string. Each question takes five strings, the question and then its four
     * answers.
     */
    private static int[] questionSets;

    private static int questionCategory;

    private static int questionLevel;

    private static int questionNumber;

    /**
     * Six player records; only the first playerCount take part in a game.
     */
    private static Options[] players;

    /**
     * Spoke and square pairs of the squares the current roll reaches, up to 12 pairs.
     */
    private static int[] moveList;

    /**
     * Number of pairs in moveList; it must be above zero while phase 2 runs, since selection wraps
     * with %.
     */
    private static int moveCount;

    /**
     * Position in moveOrder of the highlighted move.
     */
    private static int selectedMove;

    /**
     * Indexes into moveList ordered from right to left on the board.
     */
    private static int[] moveOrder;

    /**
     * Score the HUD counts from; equal to targetScore when nothing animates.
     */
    private static int shownScore;

    private static int targetScore;

    /**
     * playTime when the latest score animation started.
     */
    private static int hudScoreStartTime;

    /**
     * Streak multiplier shown in the HUD, or -1 to hide it.
     */
    private static int hudMultiplier;

    /**
     * Points per 1000 ms of playTime the HUD adds while animating.
     */
    private static int hudScoreSpeed;

    /**
     * First line shown of a dialog phase's text.
     */
    private static int dialogScrollLine;

    /**
     * Centres a dialog's text vertically when set; the dialog builders set and clear it again
     * before laying out.
     */
    private static boolean dialogCentered;

    private static int cardState;

    private static int cardStateTime;

    private static int textTopLine;

    private static int selectedAnswer;

    private static boolean answerCorrect;

    private static boolean timeUp;

    private static boolean wedgeWon;

    private static int categoryColorA;

    private static int categoryColorB;

    private static int cardBodyColor;

    private static int categoryDarkColor;

    private static int levelColorA;

    private static int levelColorB;

    private static int fadeTopColor;

    private static int fadeBottomColor;

    private static int flashStartTime;

    private static int questionShownTime;

    private static int countdownStart;

    private static int answerPoints;

    private static int wedgeBonus;

    private static int timeBonus;

    private static int answerMultiplier;

    private static int livesShown;

    private static int[] cardModel;

    private static int[] cardScreen;

    private static int cardDropY;

    private static int cardDropSpeed;

    private static int horizonY;

    private static int floaterCount;

    private static int floaterSpawnTimer;

    private static int[] floaters;

    private static int turnPhase;

    private static int phaseTime;

    private static int gameMode;

    private static int currentPlayer;

    private static int dieRoll;

    private static int rolledLevel;

    private static int playerCount;

    private static boolean newHighScore;

    private static int newAchievements;

    private static int setupCursor;

    private static int editedPlayer;

    private static int setupScrollLine;

    private static int[] patternSlots;

    private static int charWidthM;

    private static int scoreTableMode;

    private static boolean scoreTableInteractive;

    private static int scoreTableRow;

    private static int[] rankPatterns;

    private static int spinFrame;

    private static int lastLoadSyncTime;

    private static short[] sineTable;

    private static boolean leavingGame;

    private static int[] playerColors;

    private static byte[] badgeOffsets;

    private static byte[] savedGame;

    private static int questionsAnswered;

    private static int introStart;

    private static int nextBurstTime;

    private static int flashStart;

    // copies pixels into transformedPixels, mirrored along either axis
    private static void mirrorPixels(boolean mirrorX, boolean mirrorY) {
        int step = 1;
        int rowSkip = 0;
        int target = 0;
        int source = 0;
        if (mirrorX) {
            step = -1;
            target = 0 + (pixelWidth - 1);
            if (!mirrorY) {
                rowSkip = pixelWidth << 1;
            }
        }
        if (mirrorY) {
            target += pixelWidth * (pixelHeight - 1);
            if (!mirrorX) {
                rowSkip = -pixelWidth << 1;
            }
        }
        for (int row = 0; row < pixelHeight; row++) {
            for (int col = 0; col < pixelWidth; col++) {
                transformedPixels[target] = pixels[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    // copies pixels into transformedPixels with width and height swapped
    private static void transposePixels(boolean reverseX, boolean reverseY) {
        int step = pixelHeight;
        int rowSkip = -pixelWidth * pixelHeight + 1;
        int target = 0;
        int source = 0;
        if (reverseX && reverseY) {
            step = -pixelHeight;
            rowSkip = pixelHeight * pixelWidth - 1;
            target = 0 + (pixelWidth * pixelHeight - 1);
        } else if (reverseX) {
            rowSkip = -pixelHeight * pixelWidth - 1;
            target = 0 + (pixelHeight - 1);
        } else if (reverseY) {
            rowSkip = pixelHeight * pixelWidth + 1;
            step = -pixelHeight;
            target = 0 + pixelHeight * (pixelWidth - 1);
        }
        for (int row = 0; row < pixelHeight; row++) {
            for (int col = 0; col < pixelWidth; col++) {
                transformedPixels[target] = pixels[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    private static int imageIndex(int id, int transform) {
        if (id >= 129) {
            return id;
        }
        int index = resourceTable[id + 150];
        if (transform != 0) {
            int stored;
            while ((stored = imageTransforms[index]) != 15) {
                index++;
                if (stored == transform) {
                    return index;
                }
            }
        }
        return index;
    }

    private static int getImageHeight(int id) {
        int index = imageIndex(id, 0);
        if (images[index] == null) {
            return 0;
        }
        return images[index].getHeight();
    }

    private static int getImageWidth(int id) {
        int index = imageIndex(id, 0);
        if (images[index] == null) {
            return 0;
        }
        return images[index].getWidth();
    }

    private static void loadImageGroup(int group) {
        int index = resourceTable[group + 146];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int paletteCount;
                if ((paletteCount = resourceStream.readByte()) < 0) {
                    paletteCount += 256;
                }
                palettes = new short[paletteCount][];
                for (int palette = 0; palette < paletteCount; palette++) {
                    int colorCount;
                    if ((colorCount = resourceStream.readByte()) < 0) {
                        colorCount += 256;
                    }
                    palettes[palette] = new short[colorCount];
                    // color 0 stays transparent and is not stored
                    for (int color = 1; color < colorCount; color++) {
                        palettes[palette][color] = resourceStream.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {}
        }
        if (images[index] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            for (; index < resourceTable[146 + (group + 1)]; index = readImage(index)) {
                loadingTick(2, index);
            }
            closeStream();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void unloadImageGroup(int group) {
        for (int index = resourceTable[group + 146]; index < resourceTable[146 + (group + 1)]; index++) {
            images[index] = null;
        }
    }

    // reads one image and its transformed variants, returns the next free index
    private static int readImage(int index) {
        try {
            int width = resourceStream.readUnsignedShort();
            int height = resourceStream.readUnsignedShort();
            int paletteId;
            // palette id 255 marks raw ARGB data, four bytes a pixel
            readFully(0, ((paletteId = resourceStream.readUnsignedByte()) == 255 ? width << 2 : width) * height,
                    readBuffer);
            boolean hasAlpha = false;
            pixels = new int[width * height];
            pixelWidth = width;
            pixelHeight = height;
            transformedPixels = pixels;
            if (paletteId == 255) {
                hasAlpha = true;
                for (int i = 0; i < width * height; i++) {
                    pixels[i] = readBuffer[(i << 2) + 3] << 24 & ~0xffffff | readBuffer[(i << 2) + 2] << 16 & 0xff0000
                            | readBuffer[(i << 2) + 1] << 8 & 0xff00 | readBuffer[i << 2] & 0xff;
                }
            } else {
                for (int i = 0; i < width * height; i++) {
                    int colorIndex = readBuffer[i] & 0xff;
                    short color = palettes[paletteId][colorIndex];
                    int argb = 0;
                    if (colorIndex != 0) {
                        // RGB565 to opaque ARGB
                        argb = color << 3 & 0xf8 | color << 5 & 0xfc00 | color << 8 & 0xf80000 | 0xff000000;
                    } else {
                        hasAlpha = true;
                    }
                    pixels[i] = argb;
                }
            }
            images[index] = Image.createRGBImage(pixels, width, height, hasAlpha);
            byte flags;
            int variantCount;
            if ((variantCount = (flags = resourceStream.readByte()) & 0xf) > 0) {
                for (int variant = 0; variant < variantCount; variant++) {
                    transformedPixels = new int[width * height];
                    byte transform = resourceStream.readByte();
                    boolean swapped = false;
                    switch (transform) {
                        case 1:
                            transposePixels(true, false);
                            swapped = true;
                            break;
                        case 2:
                            mirrorPixels(true, true);
                            break;
                        case 3:
                            transposePixels(false, true);
                            swapped = true;
                            break;
                        case 4:
                            mirrorPixels(true, false);
                            break;
                        case 5:
                            mirrorPixels(false, true);
                            break;
                        case 6:
                            transposePixels(false, false);
                            swapped = true;
                            break;
                        case 7:
                            transposePixels(true, true);
                            swapped = true;
                            break;
                        default:
                            break;
                    }
                    if (!swapped) {
                        images[index + 1] = Image.createRGBImage(transformedPixels, width, height, hasAlpha);
                    } else {
                        images[index + 1] = Image.createRGBImage(transformedPixels, height, width, hasAlpha);
                    }
                    imageTransforms[index] = transform;
                    index++;
                    transformedPixels = null;
                }
                imageTransforms[index] = 15;
            }
        } catch (Exception e) {}
        pixels = null;
        return index + 1;
    }

    private static void drawImage(int id, int x, int y, int anchor, int transform) {
        int width = getImageWidth(id);
        int height = getImageHeight(id);
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int left = x - ((anchor & 1) != 0 ? width >> 1 : (anchor & 8) != 0 ? width : 0);
        int top = y - ((anchor & 2) != 0 ? height >> 1 : (anchor & 0x20) != 0 ? height : 0);
        int index = imageIndex(id, transform);
        graphics.drawImage(images[index], left, top, 0);
    }

    private static void createOffscreenImage(int index, int width, int height) {
        images[index] = Image.createImage(width, height);
    }

    private static String getMimeType(int type) {
        switch (type) {
            case 1:
                return "audio/midi";
            case 3:
                return "audio/x-wav";
            case 4:
                return "audio/amr";
            case 9:
                return "audio/mpeg";
            case 15:
                return "audio/aac";
            case 16:
                return "audio/mp4";
            default:
                return null;
        }
    }

    private static void setVolume(int value) {
        if (!soundInitialized) {
            initSound();
        }
        int level;
        if ((level = value * 100 >> 6 << 8 >> 8) > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }
        volume = level;
        for (int slot = 0; slot < 9; slot++) {
            if (soundData[slot] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) soundData[slot]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception e) {}
            }
        }
        if (effectPlayer != null) {
            try {
                ((VolumeControl) effectPlayer.getControl("VolumeControl")).setLevel(volume);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void initSound() {
        soundBankStates = new byte[2];
        soundData = new Object[9];
        for (int bank = 0; bank < 2; bank++) {
            soundBankStates[bank] = 0;
        }
        soundInitialized = true;
    }

    private static void loadSoundBanks() {
        if (!soundInitialized) {
            initSound();
        }
        for (int bank = 0; bank < 2; bank++) {
            if (soundBankStates[bank] == 1) {
                short first = resourceTable[bank + 281];
                short count = resourceTable[bank + 279];
                openResource("s", resourceInts[first + 112]);
                System.gc();
                for (int id = first; id < first + count; id++) {
                    loadingTick(3, id);
                    byte type = soundTypes[id + 0];
                    int size = resourceInts[id + 130];
                    short slot = resourceTable[id + 283];
                    try {
                        byte[] data = new byte[size];
                        readFully(0, size, data);
                        try {
                            if (type == 0) {
                                soundData[slot] = null;
                            } else if (type != 3) {
                                soundData[slot] = data;
                            } else {
                                soundData[slot] = Manager.createPlayer(new ByteArrayInputStream(data), getMimeType(type));
                                ((Player) soundData[slot]).prefetch();
                                try {
                                    ((VolumeControl) ((Player) soundData[slot]).getControl("VolumeControl"))
                                            .setLevel(volume);
                                } catch (Exception e) {}
                            }
                        } catch (Exception e) {}
                    } catch (Exception e) {}
                }
                soundBankStates[bank] = 2;
            }
        }
    }

    private static void requestSoundBank(int bank) {
        if (!soundInitialized) {
            initSound();
        }
        if (soundBankStates[bank] > 0) {
            return;
        }
        soundBankStates[bank] = 1;
        if (settings[0] != 0) {
            loadSoundBanks();
        }
    }

    private static void releaseSoundBank(int bank) {
        if (!soundInitialized) {
            return;
        }
        stopSoundBank(bank);
        if (soundBankStates[bank] == 2) {
            short first = resourceTable[bank + 281];
            short count = resourceTable[bank + 279];
            for (int id = first; id < first + count; id++) {
                byte type;
                if ((type = soundTypes[id + 0]) == 1 || type == 4 || type == 3 || type == 9 || type == 16
                        || type == 15) {
                    short slot = resourceTable[id + 283];
                    try {
                        if (soundData[slot] instanceof Player) {
                            ((Player) soundData[slot]).close();
                        }
                        soundData[slot] = null;
                    } catch (Exception e) {}
                }
            }
        }
        soundBankStates[bank] = 0;
    }

    private static void playSound(int id, int channel, int loops) {
        byte type = soundTypes[id + 0];
        if (settings[0] != 0 && type != 0) {
            if (type != 3 && 128 < soundPriority && currentTime < soundEndTime) {
                return;
            }
            if (type != 3) {
                soundEndTime = currentTime + resourceInts[id + 121];
                soundPriority = 128;
            }
            short slot = resourceTable[id + 283];
            if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                try {
                    if (soundData[slot] instanceof Player) {
                        ((Player) soundData[slot]).setMediaTime(0L);
                        ((Player) soundData[slot]).start();
                        return;
                    }
                    if (effectPlayer != null) {
                        effectPlayer.close();
                    }
                    (effectPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) soundData[slot]),
                            getMimeType(type))).realize();
                    try {
                        ((VolumeControl) effectPlayer.getControl("VolumeControl")).setLevel(volume);
                    } catch (Exception e) {}
                    effectPlayer.prefetch();
                    effectPlayer.setMediaTime(0L);
                    effectPlayer.start();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
    }

    private static void stopSoundBank(int bank) {
        if (soundBankStates[bank] == 2) {
            short first = resourceTable[bank + 281];
            short count = resourceTable[bank + 279];
            for (int id = first; id < first + count; id++) {
                short slot = resourceTable[id + 283];
                byte type = soundTypes[id + 0];
                if (settings[0] != 0 && (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15)) {
                    if (type != 3) {
                        soundEndTime = -2147483647;
                    }
                    try {
                        if (soundData[slot] instanceof Player) {
                            ((Player) soundData[slot]).stop();
                        } else if (effectPlayer != null) {
                            effectPlayer.close();
                        }
                    } catch (Exception e) {}
                }
            }
        }
    }

    private static void stopAllSounds() {
        if (soundInitialized) {
            for (int bank = 0; bank < 2; bank++) {
                stopSoundBank(bank);
            }
        }
    }

    private static void drawString(int font, String text, int x, int y, int anchor) {
        Graphics target = graphics;
        int fontId = font & 0x7f;
        if (fontGraphics != target || fontGraphicsGeneration != graphicsGeneration || currentFontId != fontId) {
            fontGraphics = target;
            fontGraphicsGeneration = graphicsGeneration;
            currentFontId = fontId;
            target.setFont(fontFor(fontId));
        }
        int color = graphics.getColor();
        graphics.setColor(outlineColor);
        // flag 0x400 draws a one-pixel outline around the text
        if ((font & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int stringWidth(int font, String text) {
        return fontFor(font).stringWidth(text);
    }

    private static Font fontFor(int font) {
        switch (font & 0x7f) {
            case 0:
                return boldSmallFont;
            case 1:
                return boldMediumFont;
            case 2:
                return boldLargeFont;
            case 16:
                return systemSmallFont;
            default:
                return null;
        }
    }

    private static int fontHeight(int font) {
        switch (font & 0x7f) {
            case 0:
                return boldSmallFont.getHeight();
            case 1:
                return boldMediumFont.getHeight();
            case 2:
                return boldLargeFont.getHeight();
            case 16:
                return systemSmallFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipArea(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHorizontalLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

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
        if (y3 >= 0 && y1 <= screenHeight) {
            int height12 = y2 - y1;
            int height13 = y3 - y1;
            int height23 = y3 - y2;
            int step12 = 0;
            int step13 = 0;
            int step23 = 0;
            // edge slopes in 8-bit fixed point
            if (height12 != 0) {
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
            for (int y = y1; y < y2; y++) {
                drawHorizontalLine(x1 + (edge12 >> 8), y, x1 + (edge13 >> 8));
                edge12 += step12;
                edge13 += step13;
            }
            int edge23 = 0;
            for (int y = y2; y < y3; y++) {
                drawHorizontalLine(x2 + (edge23 >> 8), y, x1 + (edge13 >> 8));
                edge23 += step23;
                edge13 += step13;
            }
        }
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        int dy = y2 - y1;
        int dx = x2 - x1;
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
                    graphics.fillRect(pos >> 8, y, width + (pos & 0xff) >> 8, h);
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
                graphics.fillRect(x, pos >> 8, w, height + (pos & 0xff) >> 8);
                pos += slope;
            }
        }
    }

    private static void resetClock() {
        graphicsGeneration = 0;
        stampCount = 0;
        frameDelta = 0;
        playTime = 0;
        clockResetFlag = false;
        // currentTime counts milliseconds since startMillis, truncated to int.
        currentTime = (int) System.currentTimeMillis() - startMillis;
        for (int i = 0; i < 4; i++) {
            frameStamps[i] = 0;
        }
        blinkOn = true;
        blinkStamp = 0;
    }

    private static void updateClock() {
        graphicsGeneration++;
        lastTickMs = currentTime;
        rawClock = (int) System.currentTimeMillis() - startMillis;
        int jump = rawClock - lastTickMs;
        // frameStamps keeps the last four frame stamps, oldest first.
        for (int i = 0; i < 3; i++) {
            frameStamps[i] = frameStamps[i + 1];
        }
        frameStamps[3] = rawClock;
        if (stampCount < 4) {
            stampCount++;
        }
        if (stampCount > 1) {
            // avgFrameStep is the mean interval over the stored stamps. With stamps 0, 30, 70 and 100
            // and four samples, it is (100 - 0) / 3 = 33.
            avgFrameStep = (rawClock - frameStamps[4 - stampCount]) / (stampCount - 1);
        } else {
            avgFrameStep = 0;
        }
        // advance by the average step, then pull a quarter of the way toward real time
        frameDelta = currentTime;
        currentTime += avgFrameStep;
        currentTime += rawClock - currentTime >> 2;
        frameDelta = currentTime - frameDelta;
        if (jump < -1000 || jump > 1000) {
            frameDelta = 10;
        }
        // frameDelta is never negative, so playTime never runs backwards.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (gameActive) {
            playTime += frameDelta;
        }
        if (currentTime - blinkStamp > 300) {
            blinkOn = !blinkOn;
            blinkStamp = currentTime;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", settings);
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        fullRedraw = true;
    }

    private static void loadingTick(final int loadKind, final int loadItem) {
        if (!resourcesLoaded) {
            return;
        }
        updateClock();
        // A clock behind lastLoadSyncTime means the clock was reset. Moving lastLoadSyncTime 1000 ms back makes
        // waitForFrame run on this call.
        if (lastLoadSyncTime > currentTime) {
            lastLoadSyncTime = currentTime - 1000;
        }
        // waitForFrame runs at most once per 100 ms of clock.
        if (currentTime - lastLoadSyncTime > 100) {
            waitForFrame();
            lastLoadSyncTime = currentTime;
        }
        fullRedraw = true;
    }

    public final void hideNotify() {
        if (introMode && !confirmPromptOpen) {
            // keyPressed adds 50 back, so this injects the key resourceTable[16]. That is the first
            // code of the confirm group 262160.
            instance.keyPressed(resourceTable[16] - 50);
        }
        fullRedraw = true;
        stopAllSounds();
        if (gameActive) {
            openGameMenu();
        }
        hidden = true;
    }

    public final void showNotify() {
        resetKeys();
        fullRedraw = true;
        repaintRequested = true;
        if (introMode && !confirmPromptOpen) {
            instance.keyPressed(resourceTable[16] - 50);
        }
        hidden = false;
    }

    private static byte[] readRecord(final String storeName) {
        RecordStore recordStore = null;
        byte[] record = null;
        try {
            record = (recordStore = RecordStore.openRecordStore(storeName, false)).getRecord(1);
        }
        catch (Exception ex) {}
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e) {}
        return record;
    }

    /**
     * Stores the bytes as the first record of the named record store.
     * @return true if successful
     */
    private static boolean writeRecord(final String storeName, final byte[] data) {
        boolean success = true;

        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(data, 0, data.length);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        } catch (Exception ex) {
            success = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e) {}
        return success;
    }

    private static void deleteRecord(final String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception ex) {}
    }

    private static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            }
            catch (Exception ex) {
            } finally {
                resourceStream = null;
            }
        }
    }

    private static void openResource(final String name, final long offset) {
        try {
            // This ticks the clock, and at most every 100 ms waitForFrame, before each resource is
            // opened.
            loadingTick(4, (int)offset);
            closeStream();
            DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream("/"+name));
            long remaining = offset;
            while (remaining > 0L) {
                remaining -= dataInputStream.skip(remaining);
            }
            resourceStream = dataInputStream;
        } catch (Exception ex) {
        }
    }

    private static void readFully(int off, int len, final byte[] buffer) throws IOException {
        int read;
        for (; len > 0; len -= read) {
            read = resourceStream.read(buffer, off, len);
            off += read;
        }
    }

    private static byte[] readBlock(final int block, final int offset, final int length, byte[] array) {
        byte[] bytes = new byte[length];
        try {
            openResource("b" + block, offset);
            readFully(0, length, bytes);
            closeStream();
        } catch (IOException ex) {}
        return bytes;
    }

    private static int[] readIntBlock(final int unusedBlock, final int offset, final int length, final int[] array) {
        int[] values = new int[length >> 2];
        byte[] bytes = readBlock(0, offset, length, null);
        for (int i = 0; i < length; i += 4) {
            // Each int is four bytes, big-endian, so 00 00 01 02 gives 258. length must be a multiple
            // of 4, or the last group reads past the block.
            values[i >> 2] = ((bytes[i] & 0xFF) << 24) + ((bytes[i + 1] & 0xFF) << 16) + ((bytes[i + 2] & 0xFF) << 8) + (bytes[i + 3] & 0xFF);
        }
        return values;
    }

    private static void clearStrings(int group) {
        // resourceTable[group + 33] and resourceTable[group + 34] bound the string slots of one group:
        // start inclusive, end exclusive.
        for (int i = resourceTable[group + 33]; i < resourceTable[group + 33 + 1]; i++) {
            texts[i] = null;
        }
    }

    private static void loadStrings(final int group) {
        // A group counts as loaded once its first slot is set. resourceInts[group] is the byte position of
        // the group in resource "l".
        if (texts[resourceTable[group + 33]] != null) {
            return;
        }
        try {
            openResource("l", resourceInts[group + 0]);
            for (int i = resourceTable[group + 33]; i < resourceTable[group + 33 + 1]; i++) {
                texts[i] = resourceStream.readUTF();
            }
            closeStream();
        } catch (Exception ex) {
        }
    }

    private static String replacePlaceholder(String text, final String value, final int number) {
        final int position;
        // Only the first "%number" is replaced, and two characters are cut, so number must be 0..9. "%1 pts"
        // with "5" gives "5 pts".
        if ((position = text.indexOf("%" + number)) == -1) {
            return text;
        }
        return text = text.substring(0, position) + value + text.substring(position + 2, text.length());
    }

    private static void resetKeys() {
        GameScreen.keyQueueSize = 0;
        for (int i = 0; i < 110; ++i) {
            GameScreen.keyHeld[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        GameScreen.lastKeyTime = (int)System.currentTimeMillis();
        synchronized (GameScreen.keyLock) {
            GameScreen.keyLock.notifyAll();
            if (keyCode + 50 >= 110 | keyCode < -50) {
                return;
            }
        }
        instance.repaintNeeded = true;
        if (GameScreen.keyQueueSize >= 19) {
            resetKeys();
        }
        keyCode += 50;
        GameScreen.keyQueue[GameScreen.keyQueueSize] = keyCode;
        GameScreen.keyDown[GameScreen.keyQueueSize] = true;
        ++GameScreen.keyQueueSize;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 | keyCode < -50) {
            return;
        }
        instance.repaintNeeded = true;
        if (GameScreen.keyQueueSize >= 19) {
            resetKeys();
        }
        keyCode += 50;
        GameScreen.keyQueue[GameScreen.keyQueueSize] = keyCode;
        GameScreen.keyDown[GameScreen.keyQueueSize] = false;
        ++GameScreen.keyQueueSize;
    }

    private static void processKeys() {
        for (int i = 0; i < GameScreen.keyQueueSize; ++i) {
            final int key = GameScreen.keyQueue[i];
            if (GameScreen.keyDown[i]) {
                GameScreen.keyHeld[key] = true;
                if (instance.textEntryActive) {
                    if (matchesKey(key, 46)) {
                        instance.lastTapDigit = -1;
                    } else {
                        // digit keys cycle through the characters assigned to them
                        int digit = key - 98;
                        digit = (digit < 0 || digit > 9) ? -1 : digit;
                        if (digit != -1) {
                            // Pressing the same digit again within 1000 ms replaces the last
                            // character with the next one in that digit's cycle. The cycle runs
                            // from multiTapChars[multiTapStarts[d]] up to just before multiTapChars[multiTapStarts[d
                            // + 1]] and then wraps. With multiTapStarts[2] = 3 and multiTapStarts[3] = 6,
                            // key 2 cycles through entries 3, 4 and 5.
                            if (instance.lastTapDigit == digit && GameScreen.currentTime - instance.lastTapTime < 1000) {
                                ++instance.tapCycleIndex;
                                if (instance.tapCycleIndex == multiTapStarts[digit + 1] - multiTapStarts[digit]) {
                                    instance.tapCycleIndex = 0;
                                }
                                if (inputText.length() > 0) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }
                                inputText = inputText + (char) multiTapChars[multiTapStarts[digit] + instance.tapCycleIndex];
                            } else if (instance.lastTapDigit != digit || GameScreen.currentTime - instance.lastTapTime >= 1000) {
                                instance.tapCycleIndex = 0;
                                if (inputText.length() == inputMaxLength) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }
                                inputText = inputText + (char) multiTapChars[multiTapStarts[digit] + instance.tapCycleIndex];
                            }
                            instance.lastTapTime = GameScreen.currentTime;
                            instance.lastTapDigit = digit;
                        } else if (matchesKey(key, 262160)) {
                            instance.inputConfirmed = true;
                        } else if (matchesKey(key, 131103)) {
                            if (inputText.length() > 0) {
                                inputText = inputText.substring(0, inputText.length() - 1);
                                instance.tapCycleIndex = 0;
                                instance.blinkOn = true;
                            }
                            instance.lastTapTime = GameScreen.currentTime;
                            instance.lastTapDigit = -1;
                        }
                    }
                } else if (!gameActive) {
                    instance.handleKey(key);
                } else {
                    // Each flag tests a group of key codes. 262152 covers resourceTable[8..11],
                    // 131072 covers [0..1], 131074 [2..3], 131076 [4..5] and 131078 [6..7]. 43 is
                    // compared directly.
                    final boolean selectPressed = matchesKey(key, 262152);
                    final boolean menuPressed = matchesKey(key, 43);
                    final boolean upPressed = matchesKey(key, 131072);
                    final boolean downPressed = matchesKey(key, 131074);
                    final boolean leftPressed = matchesKey(key, 131076);
                    final boolean rightPressed = matchesKey(key, 131078);

                    if ((turnPhase & 0x80) != 0) {
                        if (upPressed) {
                            instance.scrollBy(-1);
                        }
                        if (downPressed) {
                            instance.scrollBy(1);
                        }
                    }

                    switch (turnPhase) {
                        case 21:
                            if (selectPressed) {
                                instance.advancePhase();
                            }
                            if (upPressed) {
                                instance.scrollScoreTableUp();
                            }
                            if (downPressed) {
                                instance.scrollScoreTableDown();
                            }
                            if (menuPressed) {
                                if (instance.playerCount > 1) {
                                    instance.setPhase(142);
                                    // continue moves to the next queued key, so the openGameMenu check
                                    // after the switch is skipped for this key.
                                    continue;
                                } else {
                                    instance.setPhase(141);
                                    continue;
                                }
                            }
                            break;
                        case 141:
                            if (menuPressed) {
                                instance.setPhase(140);
                                continue;
                            } else if (selectPressed) {
                                instance.advancePhase();
                            }
                            break;
                        default:
                            if (selectPressed) {
                                instance.advancePhase();
                            }
                            break;
                        case 2:
                            if (downPressed || leftPressed) {
                                instance.freeScroll = false;
                                // The list wraps both ways. Adding moveCount - 1 instead of
                                // subtracting 1 keeps the left operand of % non-negative. moveCount
                                // must be above zero.
                                instance.selectedMove = (instance.selectedMove + 1) % instance.moveCount;
                            }
                            if (upPressed || rightPressed) {
                                instance.freeScroll = false;
                                instance.selectedMove = (instance.selectedMove + instance.moveCount - 1) % instance.moveCount;
                            }
                            if (selectPressed) {
                                // moveList holds a pair per entry, chosen through moveOrder. The
                                // even slot is the count and the odd slot is the bottom margin.
                                final int targetSquare = instance.moveList[(GameScreen.moveOrder[instance.selectedMove] << 1) + 1];
                                final int targetSpoke = instance.moveList[GameScreen.moveOrder[instance.selectedMove] << 1];
                                if (players[currentPlayer].square != targetSquare || players[currentPlayer].spoke != targetSpoke) {
                                    players[currentPlayer].locked = false;
                                }
                                instance.moveFromSpoke = players[currentPlayer].spoke;
                                instance.moveFromSquare = players[currentPlayer].square;
                                players[currentPlayer].square = targetSquare;
                                players[currentPlayer].spoke = targetSpoke;
                                // projectSquare leaves its result in projX and projY, so
                                // each result must be read before the next call. Both points are
                                // turned into percent of the screen size.
                                instance.projectSquare(instance.moveFromSpoke, instance.moveFromSquare);
                                final int fromX = projX * 100 / screenWidth;
                                final int fromY = projY * 100 / screenHeight;
                                instance.projectSquare(targetSpoke, targetSquare);
                                final int toX = projX * 100 / screenWidth;
                                final int toY = projY * 100 / screenHeight;
                                // travel time grows with the distance in screen percent
                                moveDuration = sqrtFixed((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY)) / 3 + 350;
                                instance.sortPlayerOrder();
                                instance.advancePhase();
                            }
                            break;
                        case 3:
                            if (selectPressed) {
                                instance.advancePhase();
                            }
                            break;
                        case 4:
                            final int selectHit = matchesKey(key, 262152) ? 1 : 0;
                            final int menuHit = matchesKey(key, 43) ? 1 : 0;
                            final int upHit = matchesKey(key, 131072) ? 1 : 0;
                            final int downHit = matchesKey(key, 131074) ? 1 : 0;
                            if (menuHit != 0 && instance.cardState != 4) {
                                instance.openGameMenu();
                            }

                            switch (instance.cardState) {
                                case 3:
                                    if (selectHit != 0) {
                                        instance.setCardState(4);
                                    }
                                    break;
                                case 8:
                                case 9:
                                    if (selectHit != 0) {
                                        instance.setCardState(13);
                                        break;
                                    }
                                    break;
                                case 4:
                                    if (selectHit != 0) {
                                        // playTime only grows while active, so this adds 7000
                                        // minus the active time. For example, 2500 ms adds 4500,
                                        // and anything past 7 s subtracts.
                                        instance.countdownStart = instance.countdownStart + 7000 - instance.playTime;
                                        answerCorrect = (instance.answerOrder[selectedAnswer] == 0);
                                        instance.setCardState(6);
                                    }
                                    if (menuHit != 0) {
                                        instance.setCardState(5);
                                    }
                                    if (upHit != 0) {
                                        // selectedAnswer wraps both ways over 0..answerCount - 1.
                                        if (instance.selectedAnswer > 0) {
                                            instance.selectedAnswer--;
                                        } else {
                                            instance.selectedAnswer = instance.answerCount - 1;
                                        }
                                    }
                                    if (downHit != 0) {
                                        if (instance.selectedAnswer < instance.answerCount - 1) {
                                            instance.selectedAnswer++;
                                        } else {
                                            instance.selectedAnswer = 0;
                                        }
                                    }
                                    if (upHit != 0 || downHit != 0) {
                                        instance.scrollToSelectedAnswer();
                                        break;
                                    }
                                    break;
                                case 5:
                                    if (selectHit != 0) {
                                        instance.setCardState(2);
                                    }
                                    break;
                                case 2:
                                    if (selectHit != 0) {
                                        instance.setCardState(3);
                                    }
                                    if (upHit != 0 && textTopLine > 0) {
                                        --textTopLine;
                                    }
                                    if (downHit != 0 && textTopLine < scrollLineCount - 1) {
                                        ++textTopLine;
                                    }
                                    break;
                                case 1:
                                    if (selectHit != 0) {
                                        instance.setCardState(2);
                                    }
                                    break;
                                case 10:
                                    if (selectHit != 0) {
                                        if (instance.gameMode != 0) {
                                            instance.setCardState(11);
                                        } else {
                                            instance.setCardState(12);
                                        }
                                    }
                                    break;
                                case 11:
                                    if (selectHit != 0) {
                                        instance.setCardState(12);
                                    }
                                    break;
                                case 13:
                                    if (selectHit != 0) {
                                        instance.advancePhase();
                                        break;
                                    }
                                    break;
                                case 7:
                                    instance.shownScore = instance.targetScore;
                                    if (instance.players[instance.currentPlayer].outOfGame) {
                                        instance.setCardState(10);
                                        break;
                                    }

                                    if (instance.wedgeWon) {
                                        instance.setCardState(9);
                                        break;
                                    }

                                    instance.setCardState(13);
                                    break;
                                case 12:
                                    if (selectHit != 0) {
                                        instance.setCardState(13);
                                        break;
                                    }
                                    break;
                            }
                            break;
                    }
                    if (menuPressed && turnPhase != 4) {
                        instance.openGameMenu();
                    }
                }
            } else if (GameScreen.keyHeld[key]) {
                GameScreen.keyHeld[key] = false;
            }
        }

        GameScreen.keyQueueSize = 0;
    }

    // codes of 65536 and above hold a key count in the high half and an index into resourceTable in the low half
    private static boolean isKeyHeld(final int keyOrGroup) {
        if (keyOrGroup < 65536) {
            return keyHeld[keyOrGroup];
        }
        for (int i = 0; i < keyOrGroup >> 16; ++i) {
            if (keyHeld[resourceTable[(keyOrGroup & 0xFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * This uses the same encoding as isKeyHeld. 131074 is 2 << 16 | 2, so it matches when key equals
     * resourceTable[2] or resourceTable[3]. Codes below 65536 are compared directly.
     */
    private static boolean matchesKey(final int key, final int keyOrGroup) {
        if (keyOrGroup < 65536) {
            return key == keyOrGroup;
        }
        for (int i = 0; i < keyOrGroup >> 16; ++i) {
            if (resourceTable[(keyOrGroup & 0xFFFF) + i] == key) {
                return true;
            }
        }
        return false;
    }

    private void repaintNow() {
        framePainted = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

	/**
	 * Each call draws at most one frame. It draws only after paintRequested has been set, and clears
	 * that flag so a repeated paint returns early.
	 */
	public final void paint(Graphics screen)
	{
		currentFontId = -1;
		if (!paintRequested)
			return;
		paintRequested = false;
		graphics = screen;
		screenGraphics = screen;
		if (fullRedraw)
			setClipArea(0, 0, screenWidth, screenHeight);
		if (showLoadingScreen)
		{
			if (showLoadingText)
			{
				// animated loading text with one to three trailing dots
				String loadingText = texts[18];
				for (int dot = 0; dot < 1 + loadingDotCount % 3; dot++)
					loadingText = loadingText + ".";
				loadingDotCount++;
				int boxWidth = stringWidth(0, texts[18] + "...");
				boxWidth += boxWidth >> 2;
				int height = boldSmallFont.getHeight();
				int boxTop = (screenHeight >> 1) - (height >> 1) - height;
				graphics.setColor(0);
				graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1) - 1, boxTop + 2, boxWidth, height << 1);
				graphics.setColor(0);
				graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1), boxTop, boxWidth, height << 1);
				graphics.setColor(11187917);
				graphics.drawRect((screenWidth >> 1) - (boxWidth >> 1), boxTop, boxWidth, height << 1);
				drawString(0, loadingText, (screenWidth >> 1) - (stringWidth(0, texts[18] + "...") >> 1), screenHeight >> 1, 36);
				showLoadingText = false;
			}
			else
				drawLoadingSpinner();
		}
		else
			if (textEntryActive)
			{
				drawHeader(true);
				drawPlayerSetup();
			}
			else
				if (!gameActive)
					drawFrame();
				else
				{
					int topColor = 16715036;
					int bottomColor = 4917504;
					if ((turnPhase & 128) != 0)
					{
						fillGradientRect(0, 0, screenWidth, screenHeight, 16715036, 4917504, 256);
						drawImage(1, screenWidth >> 1, (screenHeight - 1 - fontHeight(1024)) >> 1, 3, 0);
						int listHeight;
						// Clamps the list height so the list ends above the bottom band. That band
						// is half the margin plus fontHeight(1024), with the margin being
						// screenWidth/16 (15 px at 240 wide).
						if ((listHeight = layoutHeight) > screenHeight - (screenWidth >> 4) - ((screenWidth >> 4 >> 1) + fontHeight(1024)))
							listHeight = screenHeight - (screenWidth >> 4) - ((screenWidth >> 4 >> 1) + fontHeight(1024));
						graphics.setColor(16777215);
						graphics.drawLine(screenWidth >> 4 >> 1 << 1, screenWidth >> 4 >> 1, screenWidth - (screenWidth >> 4 >> 1 << 1) - 1, screenWidth >> 4 >> 1);
						graphics.drawLine(screenWidth >> 4 >> 1, screenWidth >> 4 >> 1 << 1, screenWidth >> 4 >> 1, screenHeight - ((screenWidth >> 4 >> 1) + fontHeight(1024)) - (screenWidth >> 4 >> 1));
						graphics.drawLine(screenWidth - (screenWidth >> 4 >> 1) - 1, screenWidth >> 4 >> 1 << 1, screenWidth - (screenWidth >> 4 >> 1) - 1, screenHeight - ((screenWidth >> 4 >> 1) + fontHeight(1024)) - (screenWidth >> 4 >> 1));
						graphics.drawLine(screenWidth >> 4 >> 1 << 1, screenHeight - ((screenWidth >> 4 >> 1) + fontHeight(1024)), screenWidth - (screenWidth >> 4 >> 1 << 1) - 1, screenHeight - ((screenWidth >> 4 >> 1) + fontHeight(1024)));
						setClipArea((screenWidth >> 4 >> 1) - 1, (screenWidth >> 4 >> 1) - 1, (screenWidth >> 4 >> 1) + 1, (screenWidth >> 4 >> 1) + 1);
						graphics.drawArc(screenWidth >> 4 >> 1, screenWidth >> 4 >> 1, screenWidth >> 4 >> 1 << 1, screenWidth >> 4 >> 1 << 1, 0, 360);
						setClipArea(screenWidth - (screenWidth >> 4 >> 1 << 1) - 1, (screenWidth >> 4 >> 1) - 1, (screenWidth >> 4 >> 1) + 1, (screenWidth >> 4 >> 1) + 1);
						graphics.drawArc(screenWidth - (screenWidth >> 4 >> 1 << 1) - (screenWidth >> 4 >> 1) - 1, screenWidth >> 4 >> 1, screenWidth >> 4 >> 1 << 1, screenWidth >> 4 >> 1 << 1, 0, 360);
						setClipArea((screenWidth >> 4 >> 1) - 1, screenHeight - ((screenWidth >> 4 >> 1) + fontHeight(1024)) - (screenWidth >> 4 >> 1), (screenWidth >> 4 >> 1) + 1, (screenWidth >> 4 >> 1) + 1);
						graphics.drawArc(screenWidth >> 4 >> 1, screenHeight - ((screenWidth >> 4 >> 1) + fontHeight(1024)) - (screenWidth >> 4 >> 1) - (screenWidth >> 4 >> 1), screenWidth >> 4 >> 1 << 1, screenWidth >> 4 >> 1 << 1, 0, 360);
						setClipArea(screenWidth - (screenWidth >> 4 >> 1 << 1) - 1, screenHeight - ((screenWidth >> 4 >> 1) + fontHeight(1024)) - (screenWidth >> 4 >> 1), (screenWidth >> 4 >> 1) + 1, (screenWidth >> 4 >> 1) + 1);
						graphics.drawArc(screenWidth - (screenWidth >> 4 >> 1 << 1) - (screenWidth >> 4 >> 1) - 1, screenHeight - ((screenWidth >> 4 >> 1) + fontHeight(1024)) - (screenWidth >> 4 >> 1) - (screenWidth >> 4 >> 1), screenWidth >> 4 >> 1 << 1, screenWidth >> 4 >> 1 << 1, 0, 360);
						setClipArea(0, 0, screenWidth, screenHeight);
						graphics.setColor(11187917);
						outlineColor = 0;
						// With dialogCentered the list is centred vertically above the bottom band.
						// Otherwise it starts one margin from the top.
						int listTop = (dialogCentered ? ((screenHeight - ((screenWidth >> 4 >> 1) + fontHeight(1024)) - listHeight) >> 1) : (screenWidth >> 4));
						setClipArea(screenWidth >> 4, listTop, screenWidth - (screenWidth >> 4 << 1), screenHeight - (screenWidth >> 4) - ((screenWidth >> 4 >> 1) + fontHeight(1024)));
						drawLayout(1024, screenWidth >> 4, listTop, dialogScrollLine);
						setClipArea(0, 0, screenWidth, screenHeight);
						if (scrollLineCount > 1)
						{
							if (dialogScrollLine > 0)
								drawImage(2, screenWidth >> 1, screenHeight - 9 - 1, 33, 3);
							if (dialogScrollLine < scrollLineCount - 1)
								drawImage(2, screenWidth >> 1, screenHeight - 9, 17, 1);
						}
						int leftLabel = 60;
						int rightLabel = 59;
						if (turnPhase == 138)
							leftLabel = 29;
						else
							if (turnPhase == 140)
								leftLabel = 29;
							else
								if (turnPhase == 141)
								{
									leftLabel = newHighScore ? 29 : 32;
									rightLabel = 5;
								}
								else
									if (turnPhase == 142)
										leftLabel = newHighScore ? 29 : 32;
						drawSoftKeys(leftLabel, rightLabel);
					}
					else
					{
						if (turnPhase == 4)
						{
							// blend the background colours towards the fade colours
							int fadeWeight = 256;
							// The weight fadeWeight runs 0..256 over 1000 ms of cardStateTime: 500 ms gives
							// 128. State 1 fades towards the fade colours, and states 8 and owned
							// 13 fade back, clamped at 0.
							if (cardState == 1)
								fadeWeight = (cardStateTime << 8) / 1000;
							else
								if ((cardState == 13 && answerCorrect) || cardState == 8)
								{
									if ((fadeWeight = 256 - (cardStateTime << 8) / 1000) < 0)
										fadeWeight = 0;
								}
								else
									if (cardState == 13)
										fadeWeight = 0;
							if (fadeWeight > 256)
							{
								topColor = fadeTopColor;
								bottomColor = fadeBottomColor;
							}
							else
							{
								topColor = ((0xff00ff & topColor) * (256 - fadeWeight) + (0xff00ff & fadeTopColor) * fadeWeight & (~0xff00ff) | ((0xff00 & topColor) * (256 - fadeWeight) + (0xff00 & fadeTopColor) * fadeWeight) & 0xff0000) >> 8;
								bottomColor = ((0xff00ff & bottomColor) * (256 - fadeWeight) + (0xff00ff & fadeBottomColor) * fadeWeight & (~0xff00ff) | ((0xff00 & bottomColor) * (256 - fadeWeight) + (0xff00 & fadeBottomColor) * fadeWeight) & 0xff0000) >> 8;
							}
							// For the first 1000 ms after flashStartTime the top colour rises from
							// white (all channels 0xff) to topColor.
							if (cardStateTime - flashStartTime < 1000)
								topColor = ((0xff00ff & topColor) * ((cardStateTime - flashStartTime << 8) / 1000) + 16711935 * (256 - (cardStateTime - flashStartTime << 8) / 1000) & (~0xff00ff) | ((0xff00 & topColor) * ((cardStateTime - flashStartTime << 8) / 1000) + 65280 * (256 - (cardStateTime - flashStartTime << 8) / 1000)) & 0xff0000) >> 8;
						}
						fillGradientRect(0, 0, screenWidth, screenHeight, topColor, bottomColor, 256);
						if (gameMode == 2)
							if (turnPhase == 4)
								drawQuestionScene();
							else;
						else
						{
							drawImage(61, (screenWidth >> 1) + cameraOffsetX, (screenHeight >> 1) + cameraOffsetY, 10, 0);
							drawImage(62, (screenWidth >> 1) + cameraOffsetX, (screenHeight >> 1) + cameraOffsetY, 6, 0);
							switch (turnPhase)
							{
								case 4:
									drawQuestionScene();
									break;
							}
							if (turnPhase == 2)
								drawMoves(true);
							// Pieces are drawn unanimated in phase 128 or while dieAnimTime is
							// negative.
							drawPieces(turnPhase == 128 || dieAnimTime < 0 ? false : true);
							if (turnPhase == 2)
								drawMoves(false);
						}
						if (turnPhase == 21)
							drawScoreTable();
						paintHud();
						if (turnPhase != 4 && turnPhase != 21)
							drawImage(20, screenWidth - 1 - 1, screenHeight - 1 - 1, 40, 0);
						fullRedraw = false;
					}
				}
		framePainted = true;
	}

	private static void waitForFrame()
	{
		if (!framePainted)
			return;
		repaintRequested = false;
		showLoadingScreen = true;
		instance.repaintNow();
		do
			try
			{
				Thread.yield();
			}
			catch (Exception e)
			{
			}
		while (!framePainted);
		showLoadingScreen = false;
		fullRedraw = true;
	}

	public GameScreen()
	{
		super(false);
	}

	public GameScreen(GameMidlet owner)
	{
		super(false);
		midlet = owner;
		instance = this;
		setFullScreenMode(true);
		gameThread = new Thread(this);
	}

	public final void run()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        resourcesLoaded = false;
        loadedScoreMode = -1;
        framePainted = true;
        try
        {
            openResource("i", 0L);
            soundTypes = new byte[9];
            readFully(0, 9, soundTypes);
            resourceTable = new short[482];
            for(int i = 0; i < 482; i++)
                resourceTable[i] = resourceStream.readShort();

            resourceInts = new int[139];
            for(int i = 0; i < 139; i++)
                resourceInts[i] = resourceStream.readInt();

            closeStream();
        }
        catch(IOException ignored) { }
       
        if(!resourcesLoaded)
        {
            startMillis = (int)System.currentTimeMillis();
            currentTime = 0;
            blinkStamp = 0;           
            rawClock = 0;
            resetClock();
            if((settings = readRecord("ropt")) == null || settings.length != 5)
            {
                settings = new byte[5];
                for(int i = 0; i < 5; i++)
                    settings[i] = 0;

                settings[0] = 1;
                settings[1] = 0;
            }
            // settings[0] is forced to 0 at every start, and the stored settings[1] is parked in
            // storedVolume. Choosing item 9 in handleCommand puts it back.
            settings[0] = 0;
            storedVolume = settings[1];
            settings[1] = 0;
            
            requestSoundBank(0);
           
            introMode = true;
            pendingMenu = -1;
            introSkippable = false;
            menusStarted = false;
            sceneTitle = -1;
            returnMenu = -1;
            cursorY = -1;
            confirmPromptOpen = false;
            spinFrame = 0;
            lastLoadSyncTime = 0;
            questionsAnswered = 0;
            players = new Options[6];
            for(int slot = 0; slot < 6; slot++)
            {
                players[slot] = new Options();
                players[slot].rightByCategory = new int[6];
                players[slot].wrongByCategory = new int[6];
                players[slot].colorPattern = slot % 9;
                players[slot].name = null;
            }
		
            moveList = new int[24];
            moveOrder = new int[24];
            // 512-entry sine table with amplitude 1024, built by a fixed-point recurrence
            short[] table = new short[512];
            long previous = 1073741824L;
            long current = 1073660973L;
            table[128] = 1024;
            table[129] = 1023;
            
            for(int step = 2; step < 128; step++)
            {
                long next = (current * 2147321946L >> 30) - previous;
                table[step + 128 & 0x1ff] = (short)(int)(next >> 20);
                previous = current;
                current = next;
            }

            for(int step = 127; step >= 0; step--)
                table[384 - step & 0x1ff] = (short)-table[step + 128 & 0x1ff];

            for(int step = 255; step > 0; step--)
               table[step + 384 & 0x1ff] = (short)-table[step + 128 & 0x1ff];

            sineTable = table;
            playerCount = 1;
            patternSlots = new int[9];
            playerColors = readIntBlock(0, 1214, 36, null);
            rankPatterns = new int[10];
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
                // Without record "n", each of the 6 slots is labelled texts[38] followed by its
                // number 1..6. A read failure midway is swallowed, so the later slots keep a null
                // label.
                if((nameRecord = readRecord("n")) == null)
                {
                    for(int slot = 0; slot < 6; slot++)
                        players[slot].name = new StringBuffer().append(texts[38]).append(slot + 1).toString();
                } else
                {
                    saveByteInput = new ByteArrayInputStream(nameRecord);
                    saveDataInput = new DataInputStream(saveByteInput);
                    for(int slot = 0; slot < 6; slot++)
                    {
                        players[slot].name = saveDataInput.readUTF();
                        players[slot].colorPattern = saveDataInput.readByte();
                    }
                    saveByteInput = null;
                    saveDataInput = null;
                }
            }
            catch(Exception ignored) { }
            savedGame = readRecord("s");
            resourceTable[384] = (short)(savedGame == null ? 2 : 0);
            questionSets = readIntBlock(0, 350, 864, null);
            squareTypes = readIntBlock(0, 62, 288, null);
            loadStrings(0);
            resourcesLoaded = true;
            loadImageGroup(0);
        }
        gameSetUp = false;
        gameActive = false;
        showLoadingScreen = false;
        repaintRequested = false;
        fullRedraw = true;
        textEntryActive = false;
        showLoadingText = false;
        hidden = false;
        resetState();
        resetKeys();
        while(gameThread != null) 
        {
            menuDrawn = false;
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
            updateClock();
            processKeys();
            if(gameThread == null)
                return;
            if(textEntryActive)
            {
                fullRedraw = false;
                repaintRequested = true;
            }
            else
            if(gameActive)
            {
                boolean stillPlaying = true;
                if(leavingGame)
                {
                	stillPlaying = false;                    
                }
                else
                {
                    int delta = frameDelta;
                    phaseTime += delta;
                    switch(turnPhase)
                    {
                    case 1: 
                    {
                        // (phaseTime << 16) / 1400 maps the 1400 ms animation onto 0..65536, e.g.
                        // 700 ms gives 32768.
                        int progress = blendWeighted(0, 65536, (phaseTime << 16) / 1400, 65536);
                        // The start point is the target reflected through the panel position, e.g.
                        // throwMidX 100 and aimX 160 start at 40 and end at 160.
                        projectPoint(lerpInt(2 * throwMidX - aimX, aimX, progress, 65536), lerpInt(2 * throwMidY - aimY, aimY, progress, 65536));
                        dieX = projX;
                        dieY = projY;
                        dieAnimTime = progress;
                        if(phaseTime > 1400)
                            advancePhase();
                        break;                    
                    }

                    case 3: // '\003'
                    {
                        if(phaseTime > moveDuration)
                            advancePhase();
                        break;
                    }

                    case 4: // '\004'
                    {
                        updateCard(delta);
                        break;
                    }

                    default:
                        break;
                    }
                    cameraOffsetX = blendWeighted(cameraStartX, cameraTargetX, 1000 - cameraTimer, 1000);
                    cameraOffsetY = blendWeighted(cameraStartY, cameraTargetY, 1000 - cameraTimer, 1000);
                    if((cameraTimer -= frameDelta) < 0)
                        cameraTimer = 0;
                    repaintRequested = true;
                    switch(turnPhase)
                    {
                    case 2: // '\002'
                    {
                        boolean upLeft = isKeyHeld(99);
                        boolean upRight = isKeyHeld(101);
                        boolean downLeft = isKeyHeld(105);
                        boolean downRight = isKeyHeld(107);
                        // Free scrolling starts on the first diagonal key press. Nothing in this
                        // case clears freeScroll, so it stays on afterward.
                        if(!freeScroll && (upLeft || upRight || downLeft || downRight))
                        {
                            freeScroll = true;
                            projectSquare(moveList[moveOrder[selectedMove] << 1], moveList[(moveOrder[selectedMove] << 1) + 1]);
                            // freeCameraX and freeCameraY are 8.8 fixed point. They are shifted back to pixels
                            // when handed to moveCamera.
                            freeCameraX = projX << 8;
                            freeCameraY = projY << 8;
                        }
                        if(freeScroll)
                        {
                            if(upLeft || downLeft)
                                freeCameraX -= 1270 * frameDelta >> 3;
                            if(upRight || downRight)
                                freeCameraX += 1270 * frameDelta >> 3;
                            if(upLeft || upRight)
                                freeCameraY -= 1270 * frameDelta >> 4;
                            if(downLeft || downRight)
                                freeCameraY += 1270 * frameDelta >> 4;
                        }
                        if(freeScroll)
                        {
                            freeCameraX = clampCameraX(freeCameraX, 8);
                            freeCameraY = clampCameraY(freeCameraY, 8);
                            moveCamera(freeCameraX >> 8, freeCameraY >> 8, true);
                        } else
                        {
                            centerCameraOn(moveList[moveOrder[selectedMove] << 1], moveList[(moveOrder[selectedMove] << 1) + 1], false);
                        }
                        break;
                    }

                    case 3: // '\003'
                    	break;

                    case 4: // '\004'
                    {
                        centerCameraOn(players[currentPlayer].spoke, players[currentPlayer].square, false);
                        int fade = 256;
                        // fade is out of 256. State 1 raises it over the first 1000 ms of
                        // cardStateTime (500 ms gives 128), and state 13 lowers it the same way.
                        if(cardState == 1 && cardStateTime < 1000)
                            fade = (cardStateTime << 8) / 1000;
                        else
                        if(cardState == 13)
                            fade = 256 - (cardStateTime << 8) / 1000;
                        int top = horizonY + cameraOffsetY - 195 - 48;
                        int bottom = screenHeight + 1;
                        int shift = blendWeighted(0, bottom - top, fade, 256);
                        cameraOffsetY += shift;
                        // In the two fade states, cardDropY keeps the current shift and
                        // cardDropSpeed keeps the full travel bottom - top.
                        if(cardState == 13 || cardState == 1)
                        {
                            cardDropY = shift;
                            cardDropSpeed = bottom - top;
                        }
                        break;
                    }
                    
                    default:
                        centerCameraOn(players[currentPlayer].spoke, players[currentPlayer].square, false);
                        break;
                    }                   
                }
                if(stillPlaying == false)
                    if(gameThread == null)
                        return;
                    else
                    {
                        clearStrings(3);
                        unloadImageGroup(2);
                        releaseSoundBank(1);
                        cells = null;
                        questionSetChoice = null;
                        usedFlags = null;
                        answerOrder = null;
                        images[220] = null;
                        images[221] = null;
                        cardModel = null;
                        cardScreen = null;
                        floaters = null;
                        playerOrder = null;
                        System.gc();
                        resetClock();
                        gameSetUp = false;
                        gameActive = false;
                        fullRedraw = true;
                        repaintRequested = false;
                        resetState();
                        resetKeys();
                    }
            } else
            if(!updateMenuState())
            {
                if(gameThread == null)
                    return;
                repaintRequested = false;
                fullRedraw = true;
                gameActive = true;
                // gameSetUp marks a game already set up. Only the first pass after the menu builds a
                // fresh board; later passes just redraw any saved text.
                if(!gameSetUp)
                {
                    clearStrings(2);
                    promptText = null;
                    resetClock();
                    gameSetUp = true;
                    leavingGame = false;
                    fullRedraw = true;
                    loadStrings(3);
                    loadImageGroup(2);
                    requestSoundBank(1);
                    resetPlayerSlots();
                    resetPlayers(playerCount);
                    playerOrder = new int[playerCount];
                    cameraTargetX = 0;
                    cameraStartX = 0;
                    cameraOffsetX = 0;
                    cameraTargetY = 0;
                    cameraStartX = 0;
                    cameraOffsetY = 0;
                   	moveDuration = 1;
                    initBoard();
                    sortPlayerOrder();
                    createOffscreenImage(220, 147, 112);
                    createOffscreenImage(221, 147, 112);
                    // Centers the leftover height below row 49, e.g. screenHeight 208 and
                    // fontHeight(1024) 20 give 49 + (207 - 20 - 14 - 38 - 11) / 2 = 111.
                    horizonY = 49 + (screenHeight - 1 - fontHeight(1024) - 14 - 38 - 11) / 2;
                    floaters = new int[60];
                    cardModel = new int[52];
                    cardScreen = new int[52];
                    cardModel[0] = -2240;
                    cardModel[1] = -1280;
                    cardModel[2] = 2240;
                    cardModel[3] = -1280;
                    cardModel[4] = 2240;
                    cardModel[5] = 1280;
                    cardModel[6] = -2240;
                    cardModel[7] = 1280;
                    cardModel[8] = -2090;
                    cardModel[9] = -1152;
                    cardModel[10] = 2090;
                    cardModel[11] = -1152;
                    cardModel[12] = 2090;
                    cardModel[13] = 1152;
                    cardModel[14] = -2090;
                    cardModel[15] = 1152;
                    cardModel[16] = -1344;
                    cardModel[17] = -1152;
                    cardModel[18] = -1344;
                    cardModel[19] = 1152;
                    cardModel[20] = -2090;
                    cardModel[21] = -1280;
                    cardModel[22] = -2240;
                    cardModel[23] = -1152;
                    cardModel[24] = 2090;
                    cardModel[25] = -1280;
                    cardModel[26] = 2240;
                    cardModel[27] = -1152;
                    cardModel[28] = 2090;
                    cardModel[29] = 1280;
                    cardModel[30] = 2240;
                    cardModel[31] = 1152;
                    cardModel[32] = -2090;
                    cardModel[33] = 1280;
                    cardModel[34] = -2240;
                    cardModel[35] = 1152;
                    cardModel[36] = -2026;
                    cardModel[37] = -1005;
                    cardModel[38] = -1429;
                    cardModel[39] = -1005;
                    cardModel[40] = -1429;
                    cardModel[41] = 987;
                    cardModel[42] = -2026;
                    cardModel[43] = 987;
                    cardModel[44] = -1194;
                    cardModel[45] = -1024;
                    cardModel[46] = 1941;
                    cardModel[47] = -1152;
                    cardModel[48] = 1941;
                    cardModel[49] = 1152;
                    cardModel[50] = -1194;
                    cardModel[51] = 1024;
                    hudMultiplier = -1;
                    clearEffects();
                    if(savedGame != null)
                        loadSavedGame();
                    setPhase(128);
                    saveGame();
                    System.gc();
                } else
                if(savedLayoutText != null)
                    layoutLines(savedLayoutMode, savedLayoutFont, savedLayoutText, savedLayoutWidth, savedLayoutHeight, false, savedLayoutCentered);
                resetKeys();
            }
            if(gameThread == null)
                return;
            if(repaintRequested)
            {
                instance.repaintNow();
                // Hands the frame to the painter, then yields until framePainted is true and repaintNeeded
                // stays false for a whole pass. repaintNeeded is cleared on each pass, so only a set
                // made during the yield keeps the loop waiting.
                do
                {
                    repaintNeeded = false;
                    try
                    {
                        Thread.yield();
                    }
                    catch(Exception ignored) { }
                } while(!framePainted || repaintNeeded);
                repaintRequested = false;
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
            // menuDrawn is cleared at the top of every pass, so this idle wait needs something to set
            // it again during the pass. After 10 s without keys the thread blocks up to 10 s on
            // keyLock, and an interrupt resets lastKeyTime.
            if(!gameActive & menuDrawn & lastKeyTime + 10000 < (int)System.currentTimeMillis())
            {
                synchronized(keyLock)
                {
                    try
                    {
                        keyLock.wait(10000L);
                    }
                    catch(Exception ignored)
                    {
                        lastKeyTime = (int)System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void stopGame()
    {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    // The per-game arrays: the question set in use per category and level, the questions of it
    // already asked, the answer order; and the draw order of the pieces.
    private static void initBoard()
    {
        questionSetChoice = new int[18];
        for (int slot = 0; slot < 18; slot++)
            questionSetChoice[slot] = nextRandom() % 6;
        usedFlags = new boolean[18 * 16];
        answerOrder = new int[4];
        for (int i = 0; i < playerCount; i++)
            playerOrder[i] = i;
    }

    // Each player starts on the hub with three lives (lost only in modes 1 and 2; a classic winner
    // keeps them), no wedges, no score and no streak.
    private static void resetPlayers(int count)
    {
        for (int i = 0; i < count; i++)
        {
            Options player = players[i];
            player.outOfGame = false;
            player.keepsTurn = false;
            player.locked = false;
            player.lifeLost = false;
            player.lives = 3;
            player.wedges = 0;
            player.square = 0;
            player.spoke = 0;
            player.score = 0;
            player.streak = 0;
            player.turnsPlayed = 0;
            player.rightAnswers = 0;
            player.wrongAnswers = 0;
            for (int category = 0; category < 6; category++)
            {
                player.rightByCategory[category] = 0;
                player.wrongByCategory[category] = 0;
            }
        }
    }

    private static void openGameMenu()
    {
        stopAllSounds();
        gameActive = false;
        fullRedraw = true;
        resetState();
    }

    private static void resetState()
    {
        // While introMode, the splash path is kept: options are reloaded and item 9 goes through
        // confirmItem, which prompts first if its record asks for it.
        if(introMode)
        {
            loadImageGroup(1);
            loadStrings(1);
            settings[0] = 0;
            confirmItem(9);
            return;
        }
        leaveMenu = false;
        menuDepth = -1;
        if(gameSetUp)
        {
            if(returnMenu != -1)
            {
                pushMenu(returnMenu);
                returnMenu = -1;
            } else
            {
                pushMenu(2);
            }
            stopAllSounds();
        } else
        {
            loadStrings(2);
            if(!menusStarted)
                menusStarted = true;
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
        if(introMode)
        {
            if(!confirmPromptOpen)
            {
                if(!introSkippable)
                {
                    playSound(0, 128, 1);
                    int textWidth = 221;
                    textWidth = textWidth <= screenWidth - (screenWidth >> 4) ? textWidth : screenWidth - (screenWidth >> 4);
                    layoutLines(-1, 1024, texts[49], textWidth, screenHeight, true, false);
                    introStart = currentTime;
                    nextBurstTime = 6000;
                    flashStart = -1;
                    introSkippable = true;
                }
                // After 10 s on the splash, a key press is simulated with code resourceTable[16] -
                // 50.
                if(currentTime - introStart >= 10000)
                    instance.keyPressed(resourceTable[16] - 50);
            }
            repaintRequested = true;
            return true;
        }
        if(leaveMenu)
            return false;
        // Scrolls so that cursor stays within [menuFirstVisible, menuFirstVisible + menuVisibleRows). E.g.
        // cursor 7 and menuVisibleRows 5, starting from 0, give menuFirstVisible 3.
        for(; menuFirstVisible > menuCursor; menuFirstVisible--);
        for(; menuFirstVisible + menuVisibleRows <= menuCursor; menuFirstVisible++);
        if(sceneType == 0)
        {
            int rowHeight = fontHeight(1024);
            // cursorY is the cursor row's y position. It is the header height (77 plus half a
            // small line for menu 0 with no prompt open, else two small lines) plus one rowHeight per
            // visible row above the cursor.
            cursorY = (menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) + (menuCursor - menuFirstVisible) * rowHeight;
            int listHeight;
            if((listHeight = menuItemCount * rowHeight) < screenHeight - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1))
                cursorY += screenHeight - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) - listHeight >> 1;
        } else
        {
            cursorY = -1;
        }
        if(confirmPromptOpen)
            cursorY = -1;
        repaintRequested = true;
        return true;
    }

    private static boolean confirmItem(int id)
    {
        int needsConfirm = resourceTable[382 + ((id << 2) + 1)];
        // The first call opens a prompt and returns false. Item 13 later replays promptItem while
        // confirmPromptOpen is still true, so that second call goes through.
        if(!confirmPromptOpen && needsConfirm == 1)
        {
            confirmPromptOpen = true;
            promptItem = id;
            promptText = replacePlaceholder(texts[3], texts[resourceTable[382 + ((id << 2) + 3)]], 1);
            layoutText(1024, promptText, screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1), false);
            promptPage = 0;
            return false;
        }
        return true;
    }

    private static void handleCommand(int id, int command)
    {
        int type = resourceTable[382 + (id << 2)];
        int arg = resourceTable[382 + ((id << 2) + 1)];
        if(type == 1 && command == 1)
            pushMenu(arg);
        if(type == 4 && (command == 1))
        {
            settings[arg] = (byte)(1 - settings[arg]);
            saveOptions();
            if(arg == 0)
                stopAllSounds();
        }
        if(type == 5)
        {
            if(command == 1)
                adjustVolume(arg, 100);
            if(command == 2)
                adjustVolume(arg, 1);
            if(command == 3)
                adjustVolume(arg, -1);
            
            if(arg == 0 && settings[arg] == 0)
                stopAllSounds();
            saveOptions();
        }
        if(type == 2 && command == 1 && confirmItem(id))
        {
            if(id == 10)
                leaveMenu = true;
            if(id == 5)
            {
                midlet.destroyApp(false);
            }
            if (id == 12)
				 popMenu();
            // confirmPromptOpen must still be true during the replay so confirmItem does not prompt again.
            // It is cleared only afterward.
            if(id == 13)
            {
                handleCommand(promptItem, 1);
                confirmPromptOpen = false;
            }
            if(id == 14)
                confirmPromptOpen = false;
            if(id == 7)
            {
                // loadedScoreMode is kept across the three resetScores calls.
                int savedScoreMode = loadedScoreMode;
                for(int slot = 0; slot < 3; slot++)
                    resetScores(slot);

                loadedScoreMode = savedScoreMode;
            }
            if(id == 9)
            {
            	// Restores the volume parked in storedVolume at startup, using 32 in place of 0, and sets
            	// option 0.
            	settings[1] = storedVolume;
                if(settings[1] == 0)
                    settings[1] = 32;
                settings[0] = 1;
                setVolume(settings[1]);
                loadSoundBanks();
            }
        }
        if(type == 3 && command == 1 && confirmItem(id))
        {
            if(id == 11)
            {
                leaveMenu = true;
                leavingGame = true;
            }
            if(id == 0)
            {
                gameMode = savedGame[0];
                playerCount = savedGame[1];
                stopAllSounds();
                leaveMenu = true;
            }
            if(id == 15)
            {
                gameMode = 0;
                pushMenu(7);
            }
            if(id == 16)
            {
                gameMode = 1;
                pushMenu(7);
            }
            if(id == 17)
            {
                gameMode = 2;
                pushMenu(7);
            }
        }
    }

    private static void handleKey(int key) {
        if (leaveMenu) {
            return;
        }
        if (confirmPromptOpen) {
            if (matchesKey(key, 262160)) {
                handleCommand(13, 1);
            }
            if (matchesKey(key, 43)) {
                handleCommand(14, 1);
            }
            if (matchesKey(key, 131084) && --promptPage < 0) {
                promptPage = 0;
            }
            if (matchesKey(key, 131086) && ++promptPage >= pageCount - 1) {
                promptPage = pageCount - 1;
            }
            return;
        }
        if (introMode) {
            if (introSkippable && matchesKey(key, 327702)) {
                introMode = false;
                unloadImageGroup(1);
                clearStrings(1);
                resetState();
                resetKeys();
            }
            return;
        }
        switch (sceneType) {
            case 0: {
                int step = 0;
                if (matchesKey(key, 131084)) {
                    step = -1;
                }
                if (matchesKey(key, 131086)) {
                    step = 1;
                }
                // move the cursor, skipping items that are not selectable
                while (step != 0) {
                    blinkOn = true;
                    blinkStamp = currentTime;
                    if ((menuCursor += step) < 0) {
                        menuCursor = menuItemCount - 1;
                    }
                    if (menuCursor >= menuItemCount) {
                        menuCursor = 0;
                    }
                    if (resourceTable[382 + ((menuItemIds[menuCursor] << 2) + 2)] == 0) {
                        step = 0;
                    }
                }
                int item = menuItemIds[menuCursor];
                if (!matchesKey(key, 262160) && !matchesKey(key, 131099) && !matchesKey(key, 131101)) {
                    break;
                }
                int command = 1;
                if (!matchesKey(key, 262160)) {
                    if (matchesKey(key, 131099)) {
                        command = 2;
                    } else if (matchesKey(key, 131101)) {
                        command = 3;
                    }
                }
                handleCommand(item, command);
                break;
            }
            case 1: {
                if (matchesKey(key, 131086)) {
                    ++textScrollLine;
                }
                if (matchesKey(key, 131084)) {
                    --textScrollLine;
                }
                if (textScrollLine > maxScrollLine) {
                    textScrollLine = maxScrollLine;
                }
                if (textScrollLine < 0) {
                    textScrollLine = 0;
                }
                break;
            }
            case 2: {
                int menuId = menuStack[menuDepth];
                if (menuId == 7) {
                    boolean fire = matchesKey(key, 262152);
                    boolean back = matchesKey(key, 43);
                    boolean up = matchesKey(key, 131072);
                    boolean down = matchesKey(key, 131074);
                    boolean left = matchesKey(key, 131076);
                    boolean right = matchesKey(key, 131078);
                    if (fire) {
                        // Row 0 saves and row 1 sets the player count. Rows 2 and up edit player
                        // setupCursor − 2, and the cursor wraps over 0 … 1 + playerCount.
                        if (setupCursor == 0) {
                            savePlayersAndStart();
                        }
                        if (setupCursor > 1) {
                            editedPlayer = setupCursor - 2;
                            String name;
                            if ((name = runPrompt(texts[39], players[editedPlayer].name, 24, 8)).length() > 0) {
                                players[editedPlayer].name = name;
                            }
                            editedPlayer = -1;
                        }
                    }
                    if (back) {
                        popMenu();
                    }
                    if (up && --setupCursor < 0) {
                        setupCursor = 1 + playerCount;
                    }
                    if (down && ++setupCursor > 1 + playerCount) {
                        setupCursor = 0;
                    }
                    if (up || down) {
                        // highlightBlocks holds three shorts per row, the first a line index and the
                        // second a y position. Moving above the top line snaps setupScrollLine to the
                        // row's first line.
                        if (highlightBlocks[setupCursor * 3 + 1] - lineBreaks[setupScrollLine] < 0) {
                            setupScrollLine = highlightBlocks[setupCursor * 3];
                        }
                        // Scrolls until the entry after the selection starts inside the area above
                        // the bottom bar. With fontHeight(0) = 16 on a 320 px screen, the limit is
                        // 320 − 1 − 16 − 28 = 275 px below lineBreaks[setupScrollLine].
                        while (highlightBlocks[(setupCursor + 1) * 3 + 1] - lineBreaks[setupScrollLine] >= screenHeight - 1 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0))) {
                            ++setupScrollLine;
                        }
                    }
                    if (left) {
                        if (setupCursor == 1) {
                            // At least two players always remain. Removing the last one frees its
                            // pattern, then pulls setupScrollLine back while the shorter list still fits.
                            if (playerCount >= 2) {
                                setPatternTaken(players[playerCount - 1].colorPattern, false);
                                --playerCount;
                                while (setupScrollLine > 0 && highlightBlocks[(2 + playerCount) * 3 + 1] - lineBreaks[setupScrollLine - 1]
                                        <= screenHeight - 1 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0))) {
                                    --setupScrollLine;
                                }
                            }
                        } else if (setupCursor > 1) {
                            int index = setupCursor - 2;
                            int oldPattern = players[index].colorPattern;
                            if ((settings[4] & 7) != 0 || playerCount < 6) {
                                int pattern;
                                if ((pattern = oldPattern - 1) < 0) {
                                    pattern = 8;
                                }
                                // skip patterns already taken
                                while ((patternSlots[pattern] & 1) != 0) {
                                    if (--pattern < 0) {
                                        pattern = 8;
                                    }
                                }
                                players[index].colorPattern = pattern;
                                setPatternTaken(oldPattern, false);
                                setPatternTaken(pattern, true);
                            }
                        }
                    }
                    if (right) {
                        if (setupCursor == 1) {
                            if (playerCount < 6) {
                                if ((patternSlots[players[playerCount].colorPattern] & 1) != 0) {
                                    for (int slot = 0; slot < 9; ++slot) {
                                        if ((patternSlots[slot] & 1) == 0) {
                                            players[playerCount].colorPattern = slot;
                                            break;
                                        }
                                    }
                                }
                                setPatternTaken(players[playerCount].colorPattern, true);
                                ++playerCount;
                            }
                        } else if (setupCursor > 1) {
                            int index = setupCursor - 2;
                            int oldPattern = players[index].colorPattern;
                            if ((settings[4] & 7) != 0 || playerCount < 6) {
                                int pattern;
                                if ((pattern = oldPattern + 1) > 8) {
                                    pattern = 0;
                                }
                                // skip patterns already taken
                                while ((patternSlots[pattern] & 1) != 0) {
                                    if (++pattern > 8) {
                                        pattern = 0;
                                    }
                                }
                                players[index].colorPattern = pattern;
                                setPatternTaken(oldPattern, false);
                                setPatternTaken(pattern, true);
                            }
                        }
                    }
                } else if (menuId == 5) {
                    boolean back = matchesKey(key, 43);
                    boolean up = matchesKey(key, 131072);
                    boolean down = matchesKey(key, 131074);
                    boolean left = matchesKey(key, 131076);
                    boolean right = matchesKey(key, 131078);
                    if (scoreTableInteractive) {
                        if (back) {
                            popMenu();
                        }
                        if (left) {
                            // There are three score tables, 0 to 2, and they wrap. Each change
                            // resets the scroll and reloads the scores for the new page.
                            if (--scoreTableMode < 0) {
                                scoreTableMode = 2;
                            }
                            scoreTableRow = 0;
                            loadScores(scoreTableMode);
                        }
                        if (right) {
                            if (++scoreTableMode > 2) {
                                scoreTableMode = 0;
                            }
                            scoreTableRow = 0;
                            loadScores(scoreTableMode);
                        }
                        if (up) {
                            scrollScoreTableUp();
                        }
                        if (down) {
                            scrollScoreTableDown();
                        }
                    }
                }
                if (matchesKey(key, 131084) || matchesKey(key, 131086)) {
                    blinkOn = true;
                    blinkStamp = currentTime;
                }
                return;
            }
            default:
                break;
        }
        if (matchesKey(key, 43)) {
            if (menuDepth == 0) {
                if (gameSetUp) {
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
        // Each menu id maps through resourceTable[367 + id] to a scene record at 292 + entry: type,
        // parameter, item count, then the items.
        short entry = resourceTable[menuId + 367];
        sceneType = resourceTable[292 + entry];
        sceneTitle = resourceTable[292 + (entry + 1)];
        menuItemCount = 0;
        menuFirstVisible = 0;
        // Counts the lines that fit below the header. The root menu with no prompt open reserves 77
        // + half a line at the top; every other screen reserves two lines. With screenHeight = 320,
        // fontHeight(0) = 16 and fontHeight(1024) = 20, the root gives (320 − 1 − 16 − 85) / 20 =
        // 10 lines.
        menuVisibleRows = (screenHeight - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) / fontHeight(1024);
        if (sceneType == 0) {
            int firstEnabled = -1;
            for (int k = 3; k < resourceTable[292 + (entry + 2)] + 3; ++k) {
                short item;
                // State 2 hides an item and -1 marks an empty entry; neither gets a slot in
                // menuItemIds. State 1 items are listed, drawn greyed and skipped by the cursor.
                if ((item = resourceTable[292 + (entry + k)]) != -1 && resourceTable[382 + ((item << 2) + 2)] != 2) {
                    menuItemIds[menuItemCount] = item;
                    if (firstEnabled == -1 && resourceTable[382 + ((item << 2) + 2)] == 0) {
                        firstEnabled = menuItemCount;
                    }
                    ++menuItemCount;
                }
            }
            if (resourceTable[382 + ((menuItemIds[menuCursor] << 2) + 2)] != 0 && firstEnabled > -1) {
                menuCursor = firstEnabled;
            }
            return;
        }
        if (sceneType == 1) {
            String screenText = "";
            short source = resourceTable[292 + (entry + 2)];
            short textId = resourceTable[292 + (entry + 3)];
            switch (source) {
                case 1: {
                    screenText = texts[textId];
                    if (menuId == 3) {
                        screenText = new StringBuffer().append(screenText).append("\n\n").append(texts[54]).toString();
                    }
                    break;
                }
                case 2: {
                    if (textId < 256) {
                        screenText = encodeScores(textId);
                    }
                    break;
                }
                default:
                    break;
            }
            layoutText(1024, screenText, screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
                    screenHeight - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1), false);
            textScrollLine = 0;
            ++menuItemCount;
            return;
        }
        if (sceneType == 2) {
            if (menuId == 7) {
                openPlayerSetup();
                return;
            }
            if (menuId == 5) {
                openScoreTable(0, false, true);
            }
        }
    }

    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            menuCursorStack[menuDepth] = menuCursor;
        }
        ++menuDepth;
        menuStack[menuDepth] = menuId;
        menuCursor = 0;
        loadScene();
    }

    private static void popMenu() {
        --menuDepth;
        // Valid only above the root; at depth 0 this would read menuCursorStack[−1].
        menuCursor = menuCursorStack[menuDepth];
        loadScene();
    }

    private static void drawArrows(boolean up, boolean down) {
        if (showLoadingText) {
            return;
        }
        // Shift binds looser than minus, so this is (fontHeight(1024) + 1) >> 1. A 20 px font
        // gives size 10, and cy = screenHeight − 10 puts the arrows on the bottom line.
        int size = screenHeight - (screenHeight - 1 - fontHeight(1024)) >> 1;
        int cy = screenHeight - size;
        int cx = screenWidth >> 1;
        int halfWidth = size;
        // shadow first, then the arrows one pixel up and right
        graphics.setColor(0);
        if (up) {
            fillTriangle(cx - halfWidth, cy - 1, cx, cy - size - 1, cx + halfWidth, cy - 1);
        }
        if (down) {
            fillTriangle(cx - halfWidth, cy + 1, cx, cy + size + 1, cx + halfWidth, cy + 1);
        }
        ++cx;
        --cy;
        graphics.setColor(11187917);
        if (up) {
            fillTriangle(cx - halfWidth, cy - 1, cx, cy - size - 1, cx + halfWidth, cy - 1);
        }
        if (down) {
            fillTriangle(cx - halfWidth, cy + 1, cx, cy + size + 1, cx + halfWidth, cy + 1);
        }
    }

    private static void drawSoftKeys(int leftText, int rightText) {
        if (showLoadingText) {
            return;
        }
        outlineColor = 0;
        graphics.setColor(12833001);
        if (leftText != -1) {
            if (screenWidth > screenHeight) {
                drawString(1024, texts[leftText], screenWidth - (screenWidth >> 6), screenHeight - 1 - fontHeight(1024), 24);
            } else {
                drawString(1024, texts[leftText], screenWidth >> 6, screenHeight - 1 - fontHeight(1024), 20);
            }
        }
        if (rightText != -1) {
            if (screenWidth > screenHeight) {
                drawString(1024, texts[rightText], screenWidth - (screenWidth >> 6), screenHeight >> 6, 24);
                return;
            }
            drawString(1024, texts[rightText], screenWidth - (screenWidth >> 6), screenHeight - 1 - fontHeight(1024), 24);
        }
    }

    private static void drawFrame() {
        setClipArea(0, 0, screenWidth, screenHeight);
        if (confirmPromptOpen) {
            drawHeader(true);
            int textHeight = layoutBreakCount * fontHeight(1024);
            int y = menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1;
            if (textHeight < screenHeight - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) {
                y = (menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)
                        + (screenHeight - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) >> 1) - (textHeight >> 1);
            }
            graphics.setColor(11184810);
            drawLayout(1024, screenWidth >> 5, y, promptPage * linesPerPage);
            drawArrows(promptPage > 0, promptPage < pageCount - 1);
            drawSoftKeys(1, 2);
            return;
        }
        if (introMode) {
            int elapsed = currentTime - introStart;
            // bursts of effects between 6.0 and 6.7 seconds
            while (elapsed >= 6000 && elapsed < 6700 && nextBurstTime <= elapsed) {
                for (int k = 0; k < 4; ++k) {
                    nextRandom();
                    nextRandom();
                    addEffect(1, nextRandom() % screenWidth, nextRandom() % screenHeight);
                }
                nextBurstTime += 100 + (hashInt(nextBurstTime) >> 1) % 200;
                flashStart = elapsed;
            }
            int color = 16715036;
            if (elapsed - flashStart >= 1000) {
                flashStart = -1;
            }
            if (flashStart >= 0) {
                color = (16711935 * (256 - (elapsed - flashStart << 8) / 1000) + (color & 0xff00ff) * ((elapsed - flashStart << 8) / 1000) & ~0xff00ff
                        | 65280 * (256 - (elapsed - flashStart << 8) / 1000) + 3328 * ((elapsed - flashStart << 8) / 1000) & 0xff0000) >> 8;
            }
            fillGradientRect(0, 0, screenWidth, screenHeight, color, 4917504, 256);
            if (elapsed < 1500) {
                drawImage(15, screenWidth >> 1, screenHeight >> 1, 3, 0);
            } else if (elapsed < 3000) {
                drawImage(16, screenWidth >> 1, screenHeight >> 1, 3, 0);
            } else if (elapsed < 4500) {
                drawImage(17, screenWidth >> 1, screenHeight >> 1, 3, 0);
            } else if (elapsed < 6000) {
                drawImage(18, screenWidth >> 1, screenHeight >> 1, 3, 0);
            } else if (elapsed < 9000) {
                drawImage(19, screenWidth >> 1, screenHeight >> 1, 3, 0);
            } else {
                int iconY;
                // After 9 s the icon drops on a parabola from 116 px above centre for 3 s. At
                // 12000 ms it has moved 3000·3000·233/500000 = 4194 px and is off screen. That
                // product, 2,097,000,000, is just under Integer.MAX_VALUE, so a longer drop would
                // overflow. Past 12 s iconY is screenHeight and nothing is drawn.
                if ((iconY = elapsed < 12000 ? (screenHeight >> 1) - 116 + (elapsed - 9000) * (elapsed - 9000) * 233 / 500000 : screenHeight) < screenHeight) {
                    drawImage(19, screenWidth >> 1, iconY, 17, 0);
                }
            }
            updateEffects(frameDelta);
            drawEffects();
            drawSoftKeys(51, -1);
            return;
        }
        menuDrawn = true;
        drawHeader(true);
        int y = menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1;
        int leftLabel = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightLabel;
        if (menuDepth > 0) {
            rightLabel = 5;
        } else if (gameSetUp) {
            rightLabel = 8;
        } else {
            rightLabel = 7;
        }
        switch (sceneType) {
            case 0: {
                int listHeight;
                if ((listHeight = menuItemCount * fontHeight(1024)) < screenHeight - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) {
                    y = (menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)
                            + (screenHeight - 1 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) >> 1)
                            - (listHeight >> 1);
                }
                for (int k = menuFirstVisible; k < menuItemCount && k - menuFirstVisible < menuVisibleRows; ++k) {
                    int offset = menuItemIds[k] << 2;
                    short type = resourceTable[offset + 382];
                    short valueIndex = resourceTable[382 + (offset + 1)];
                    short state = resourceTable[382 + (offset + 2)];
                    short textId = resourceTable[382 + (offset + 3)];
                    String itemText = texts[textId];
                    int color = 11187917;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(itemText).append(" : ").toString();
                        if (settings[valueIndex] == 1) {
                            itemText = new StringBuffer().append(prefix).append(texts[9]).toString();
                        } else {
                            itemText = new StringBuffer().append(prefix).append(texts[10]).toString();
                        }
                    }
                    int textX = screenWidth >> 1;
                    if (type == 5) {
                        itemText = new StringBuffer().append(itemText).append(" : ").toString();
                        int labelWidth;
                        int totalWidth = (labelWidth = stringWidth(1024, itemText)) + (screenWidth >> 2);
                        int barX;
                        // The label and a quarter-width bar are centred together, and textX is the
                        // label's centre for anchor 17. With screenWidth = 240 and an 80 px label, total is
                        // 140, barX = 120 − 70 + 80 = 130 and textX = 90.
                        textX = (barX = (screenWidth >> 1) - (totalWidth >> 1) + labelWidth) - (labelWidth >> 1);
                        if (valueIndex == 0) {
                            drawVolumeBar(barX, y, screenWidth >> 2, fontHeight(1024), settings[1]);
                        } else {
                            drawVolumeBar(barX, y, screenWidth >> 2, fontHeight(1024), settings[valueIndex]);
                        }
                    }
                    if (state == 1) {
                        color = 5592405;
                    } else if (k == menuCursor) {
                        color = blendColor(4983040, 16777215, sineTable[(currentTime << 8) / 1000 & 0x1ff] + 1024 >> 3);
                        if (type == 4) {
                            leftLabel = 6;
                        } else if (type == 5) {
                            if (valueIndex == 0) {
                                leftLabel = settings[1] != 0 ? 10 : 9;
                            } else {
                                leftLabel = settings[valueIndex] != 0 ? 10 : 9;
                            }
                        } else {
                            leftLabel = 4;
                        }
                    }
                    outlineColor = 0;
                    graphics.setColor(color);
                    drawString(1024, itemText, textX, y, 17);
                    if ((type == 5 || type == 6) && k == menuCursor) {
                        int width = stringWidth(1024,
                                new StringBuffer().append(texts[resourceTable[382 + ((offset >> 2 << 2) + 3)]])
                                .append(type == 5 ? " : " : "").toString()) + (type == 5 ? screenWidth >> 2 : 1) + 2 + (screenWidth >> 6);
                        if (!showLoadingText) {
                            int centerY = y + (fontHeight(1024) >> 1);
                            int halfHeight = fontHeight(1024) >> 1;
                            int halfWidth = width >> 1;
                            int leftX = (screenWidth >> 1) - halfWidth;
                            int rightX = (screenWidth >> 1) + halfWidth;
                            int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                            boolean clipped = false;
                            if (leftX - arrowWidth < 0) {
                                leftX = arrowWidth;
                                clipped = true;
                            }
                            if (rightX + arrowWidth >= screenWidth) {
                                rightX = screenWidth - arrowWidth;
                                clipped = true;
                            }
                            // arrows that would cross the screen edge only show right after a move
                            if (!clipped || blinkOn) {
                                graphics.setColor(11187917);
                                fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY, leftX - 1, centerY + halfHeight);
                                fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY, rightX + 1, centerY + halfHeight);
                            }
                        }
                    }
                    y += fontHeight(1024);
                }
                if (menuFirstVisible > 0) {
                    canScrollUp = true;
                }
                if (menuFirstVisible < menuItemCount - menuVisibleRows) {
                    canScrollDown = true;
                }
                drawArrows(canScrollUp, canScrollDown);
                drawSoftKeys(leftLabel, rightLabel);
                return;
            }
            case 1: {
                graphics.setColor(11187917);
                drawLayout(1024, screenWidth >> 5, menuStack[menuDepth] == 0 && !confirmPromptOpen ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1, textScrollLine);
                if (textScrollLine > 0) {
                    canScrollUp = true;
                }
                if (textScrollLine < maxScrollLine) {
                    canScrollDown = true;
                }
                drawArrows(canScrollUp, canScrollDown);
                drawSoftKeys(-1, rightLabel);
                return;
            }
            case 2: {
                int menuId;
                if ((menuId = menuStack[menuDepth]) == 7) {
                    drawPlayerSetup();
                    return;
                }
                if (menuId == 5) {
                    drawScoreTable();
                }
                break;
            }
            default:
                break;
        }
    }

    private static void adjustVolume(int control, int direction) {
        if (control == 0) {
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
            if (settings[1] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
                loadSoundBanks();
            }
            setVolume(settings[1]);
        }
    }

    private static void drawVolumeBar(int x, int y, int width, int height, int volume) {
        int step = (width << 8) / 8;
        for (int k = 0; k < 8; ++k) {
            if (volume << 3 >> 6 > k) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            graphics.fillRect(x + k * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
        }
    }

	private static int insertScore(int mode, String name, int score, int stat, int slot, String tag) {
		if(loadedScoreMode != mode || scoreInts == null) {
			loadScores(mode);
		}
		int inserted = -1;
		int rank = 0;
		while(rank < 10) {
			if(score <= scoreInts[rank]) {
				rank++;
				continue;
			}
			for(int shift = 8; shift >= rank; shift--) {
				for(int col = 0; col < 5; col++) {
					scoreInts[shift + 1 + col * 10] = scoreInts[shift + col * 10];
				}
				for(int col = 0; col < 2; col++) {
					scoreNames[shift + 1 + col * 10] = scoreNames[shift + col * 10];
				}
			}
			scoreInts[rank] = score;
			scoreInts[rank + 10] = rank;
			scoreInts[rank + 20] = stat;
			scoreInts[rank + 30] = (int)(System.currentTimeMillis() / 1000L);
			scoreInts[rank + 40] = 0;
			scoreNames[rank] = name;
			scoreNames[rank + 10] = "";
			inserted = rank;
			break;
		}
		if(inserted < 0) {
			return -1;
		}
		int tieRank = 1;
		int prevScore = -1;
		for(int idx = 0; idx < 10; idx++) {
			if(scoreInts[idx] == prevScore && scoreInts[idx + 40] != 0) {
				scoreInts[idx + 10] = tieRank;
			} else {
				scoreInts[idx + 10] = idx + 1;
				tieRank = idx + 1;
				prevScore = scoreInts[idx];
			}
		}
		saveScores();
		return inserted;
	}

	private static boolean loadScores(int mode) {
		if(scoreInts == null) {
			scoreInts = new int[50];
			scoreNames = new String[20];
		}
		loadedScoreMode = mode;
		byte[] record;
		if((record = readRecord(new StringBuffer().append("420").append(loadedScoreMode).toString())) != null) {
			try {
				saveByteInput = new ByteArrayInputStream(record);
				saveDataInput = new DataInputStream(saveByteInput);
				for(int idx = 0; idx < scoreInts.length; idx++) {
					scoreInts[idx] = saveDataInput.readInt();
				}
				for(int idx = 0; idx < scoreNames.length; idx++) {
					scoreNames[idx] = saveDataInput.readUTF();
				}
				saveByteInput = null;
				saveDataInput = null;
			} catch(Exception ignored) {
			}
			return true;
		}
		resetScores(mode);
		return false;
	}

	private static boolean saveScores() {
		if(loadedScoreMode < 0) {
			return false;
		}
		boolean saved = false;
		try {
			saveByteOutput = new ByteArrayOutputStream();
			saveDataOutput = new DataOutputStream(saveByteOutput);
			for(int idx = 0; idx < scoreInts.length; idx++) {
				saveDataOutput.writeInt(scoreInts[idx]);
			}
			for(int idx = 0; idx < scoreNames.length; idx++) {
				saveDataOutput.writeUTF(scoreNames[idx]);
			}
			byte[] data = saveByteOutput.toByteArray();
			saveByteOutput = null;
			saveDataOutput = null;
			saved = writeRecord(new StringBuffer().append("420").append(loadedScoreMode).toString(), data);
		} catch(Exception ignored) {
		}
		return saved;
	}

	private static void resetScores(int mode) {
		if(scoreInts == null) {
			scoreInts = new int[50];
			scoreNames = new String[20];
		}
		loadedScoreMode = mode;
		for(int idx = 0; idx < 10; idx++) {
			scoreInts[idx + 10] = idx + 1;
			int[] scores = scoreInts;
			int step = idx;
			int kind = mode;
			scores[idx] = mode == 0 ? (step < 7 ? 10000 - step * 500 : 13000 - step * 1000) : (kind == 1 ? 14000 - step * 1000 : (kind == 2 ? (step == 0 ? 15 : 14 - step) : 10 - step));
			scoreInts[idx + 20] = -1;
			scoreNames[idx] = "Ace";
			scoreInts[idx + 40] = 0;
			scoreInts[idx + 30] = (int)(System.currentTimeMillis() / 1000L);
			scoreNames[idx + 10] = "";
		}
		saveScores();
	}

	private static String encodeScores(int mode) {
		if(loadedScoreMode != mode) {
			loadScores(mode);
		}
		StringBuffer buffer = new StringBuffer();
		for(int idx = 0; idx < 10; idx++) {
			buffer.append('\u0014');
			buffer.append(scoreInts[idx + 10]);
			buffer.append(' ');
			buffer.append(scoreNames[idx]);
			buffer.append('\u0015');
			buffer.append(scoreInts[idx]);
		}
		return buffer.toString();
	}

	private static void layoutText(int mode, String text, int width, int pageHeight, boolean save) {
		layoutLines(-1, 1024, text, width - 2, pageHeight, false, true);
		// linesPerPage is the number of lines per page, never less than 1.
		if((linesPerPage = pageHeight / fontHeight(1024)) < 1) {
			linesPerPage = 1;
		}
		layoutBreakCount = lineBreakCount;
		pageCount = 1;
		for(int line = 1; line < lineBreakCount; line++) {
			if(lineBreaks[line] - lineBreaks[pageStartLine] >= viewHeight) {
				pageStartLine = line - 1;
				pageCount++;
			}
		}
		maxScrollLine = scrollLineCount - 1;
	}

	// Control codes in the text: 0x13 style change, 0x19 inline image, 0x1b marker,
	// 0x1c floating image (each followed by a number and ':'), 0x14..0x16 alignment,
	// 0x18 toggles a highlighted block.
	private static void layoutLines(int mode, int fontId, String text, int width, int maxHeight, boolean save, boolean centered) {
		pageStartLine = 0;
		lineBreakCount = 0;
		int lastSync = (int)System.currentTimeMillis();
		layoutReady = false;
		if(save) {
			savedLayoutMode = mode;
			savedLayoutFont = fontId;
			savedLayoutWidth = width;
			savedLayoutHeight = maxHeight;
			savedLayoutText = text;
			savedLayoutCentered = centered;
		}
		layoutMode = mode;
		layoutSource = null;
		layoutSource = text;
		viewHeight = maxHeight;
		commandCount = 0;
		scrollLineCount = 0;
		layoutWidth = 0;
		viewEndLine = -1;
		int cmdIndex = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int lineHeight = fontHeight(fontId);
		int spaceWidth = stringWidth(fontId, " ");
		int rowHeight = 0;
		int align = centered ? 2 : 0;
		lineBreaks[0] = 0;
		int breakIndex = 1;
		int x = 0;
		int right = width;
		int opIndex = 0;
		int leftMargin = 0;
		int rightMargin = right;
		int floatBottom = -1;
		int centerOp = 0;
		int alignOp = 0;
		int wordWidth = 0;
		int centerCmd = 0;
		boolean alignChanged = false;
		int alignCmd = 0;
		int segmentStart = 0;
		int segmentEnd = 0;
		int nextAlign = align;
		int length = text.length();
		highlightCount = 0;
		boolean inHighlight = false;
		short highlightLine = 0;
		short highlightY = 0;
		while(pos < length) {
			// During long layouts waitForFrame runs at most once every 250 ms, and not while gameSetUp
			// and gameActive are both set.
			if((!gameSetUp || !gameActive && gameSetUp) && (int)(System.currentTimeMillis() - lastSync) > 250) {
				showLoadingText = true;
				waitForFrame();
				lastSync = (int)System.currentTimeMillis();
			}
			char ch = text.charAt(pos);
			pos++;
			boolean lineEnd = false;
			switch(ch) {
			case '\n':
				if(lineY < floatBottom - rowHeight) {
					lineY = floatBottom - rowHeight;
				}
				floatBottom = -1;
				lineEnd = true;
				break;

			case '\u0013':
			case '\u0019':
			case '\u001b':
			case '\u001c':
				{
					int tagStart = pos - 1;
					int value = 0;
					for(; text.charAt(pos) != ':'; pos++) {
						value = value * 10 + (text.charAt(pos) - 48);
					}
					pos++;
					if(ch != '\u0019' && ch != '\u001c') {
						if(ch == '\u001b') {
							drawCommands[cmdIndex++] = (short)-(value + 1 + 16383);
							break;
						}
						drawCommands[cmdIndex++] = (short)-(value + 1);
						spaceWidth = stringWidth(fontId = styleFont(mode, value), " ");
						lineHeight = fontHeight(fontId);
						if(x == segmentStart) {
							rowHeight = lineHeight;
						}
						break;
					}
					// packed size: width in the high 16 bits, height in the low 16 bits
					int size;
					if(mode == 10) {
						size = (value & 3) > 1 ? 589841
								: value == 1 ? charWidthM << 16 | fontHeight(1024)
								: (value & 3) == 1 ? 1966099 : charWidthM << 3 << 16 | fontHeight(1024);
					} else if(mode == 11) {
						size = (value & 1) == 0 ? 0x540000 | fontHeight(1024) : 0x3b0000 | fontHeight(1024);
					} else {
						size = mode == 12 ? inlineItemSize(value) : mode == 3 ? value == 9 ? 3145764 : inlineItemSize(value) : 0;
					}
					int itemWidth = size >> 16 & 0xffff;
					int itemHeight = size & 0xffff;
					if(ch == '\u0019') {
						itemX = x;
						if((x += itemWidth) > right && width >= itemWidth) {
							pos = tagStart;
							lineEnd = true;
							break;
						}
						imageOps[opIndex++] = (short)value;
						imageOps[opIndex++] = (short)itemX;
						imageOps[opIndex++] = (short)lineY;
						imageOps[opIndex++] = (short)itemHeight;
						if(rowHeight < itemHeight) {
							rowHeight = itemHeight;
						}
						segmentEnd = x;
						if(pos == length) {
							lineEnd = true;
						}
						break;
					}
					// a floating image only starts at the beginning of a line
					if(x == 0) {
						switch(align) {
						case 0:
							itemX = 0;
							leftMargin = itemWidth;
							x = itemWidth;
							break;

						case 1:
							{
								int left = width - itemWidth;
								itemX = left;
								rightMargin = left;
								right = left;
								break;
							}

						case 2:
							itemX = (width - itemWidth) / 2;
							rowHeight = itemHeight;
							lineEnd = true;
							for(int offset = lineHeight; offset < itemHeight; offset += lineHeight) {
								lineBreaks[breakIndex] = (short)(lineY + offset);
								breakIndex++;
							}
							break;

						default:
							break;
						}
						segmentStart = x;
						floatBottom = lineY + itemHeight + 2;
						imageOps[opIndex++] = (short)value;
						imageOps[opIndex++] = (short)itemX;
						imageOps[opIndex++] = (short)lineY;
						imageOps[opIndex++] = (short)itemHeight;
						centerOp = opIndex;
						alignOp = opIndex;
						break;
					}
					lineEnd = true;
					pos = tagStart;
					break;
				}

			case '\u0014':
			case '\u0015':
			case '\u0016':
				alignChanged = true;
				nextAlign = ch - 20;
				if(centered && align == 1 && nextAlign == 0 && x > segmentStart) {
					lineEnd = true;
				}
				if(align == 2 && nextAlign != 2 && x > segmentStart) {
					lineEnd = true;
				}
				break;

			case '\u0018':
				if(inHighlight) {
					highlightBlocks[highlightCount++] = highlightLine;
					highlightBlocks[highlightCount++] = highlightY;
					highlightBlocks[highlightCount++] = (short)(lineY - highlightY + rowHeight + 2);
					inHighlight = false;
					break;
				}
				highlightLine = (short)(breakIndex - 1);
				highlightY = (short)lineY;
				inHighlight = true;
				break;

			case ' ':
				if(x > segmentStart) {
					x += spaceWidth;
				}
				for(; pos < length && text.charAt(pos) == ' '; pos++) {
				}
				break;

			default:
				{
					pos--;
					int wordStart = pos;
					int lastSpace = -1;
					int available = right - x;
					boolean breakAfter = false;
					int fullWidth = rightMargin - leftMargin;
					for(; pos <= length; pos++) {
						int next;
						if((next = pos == length ? -1 : (int)text.charAt(pos)) == 32 || next == 10 || next == 9
								|| next >= 19 && next <= 28 || next == -1) {
							int runWidth;
							if((runWidth = stringWidth(fontId, text.substring(wordStart, pos))) > available) {
								if(lastSpace >= 0) {
									pos = lastSpace;
									if(next == 32 && runWidth - wordWidth < fullWidth) {
										breakAfter = true;
									}
									break;
								}
								if(available < fullWidth && runWidth < fullWidth) {
									pos = wordStart;
									lineEnd = true;
									break;
								}
								// the word does not fit on any line: split it
								pos = wordStart + 1;
								int partWidth;
								int fitWidth = partWidth = stringWidth(fontId, text.substring(wordStart, pos));
								for(; partWidth < available; partWidth = stringWidth(fontId, text.substring(wordStart, pos))) {
									pos++;
									fitWidth = partWidth;
								}
								wordWidth = fitWidth;
								if(wordStart == --pos) {
									if(partWidth < fullWidth) {
										lineEnd = true;
										break;
									}
									pos++;
									wordWidth = stringWidth(fontId, text.substring(wordStart, pos));
								}
								break;
							}
							lastSpace = pos;
							wordWidth = runWidth;
							if(next != 32) {
								for(; text.charAt(pos - 1) == ' '; pos--) {
								}
								wordWidth = pos > wordStart ? stringWidth(fontId, text.substring(wordStart, pos)) : 0;
								break;
							}
						}
					}
					if(!lineEnd) {
						itemX = x;
						segmentEnd = x += wordWidth;
						drawCommands[cmdIndex++] = (short)wordStart;
						drawCommands[cmdIndex++] = (short)(pos - wordStart);
						drawCommands[cmdIndex++] = (short)itemX;
						drawCommands[cmdIndex++] = (short)lineY;
						drawCommands[cmdIndex++] = (short)wordWidth;
						drawCommands[cmdIndex++] = (short)lineHeight;
						if(breakAfter) {
							lineEnd = true;
						}
						if(rowHeight < lineHeight) {
							rowHeight = lineHeight;
						}
					}
					break;
				}
			}
			if(pos == length) {
				lineEnd = true;
			}
			if(alignChanged || lineEnd) {
				if(layoutWidth < x) {
					layoutWidth = x;
				}
				if(align != 0) {
					int shift = right - segmentEnd;
					if(align == 2) {
						shift = (shift + 1) / 2;
					}
					while(alignCmd < cmdIndex) {
						if(drawCommands[alignCmd] >= 0) {
							drawCommands[alignCmd + 2] += shift;
							alignCmd += 6;
							continue;
						}
						alignCmd++;
					}
					for(; alignOp < opIndex; alignOp += 4) {
						imageOps[alignOp + 1] += shift;
					}
					if(align == 1) {
						layoutWidth = right;
						x = segmentStart;
						right = segmentStart + shift;
					} else if(nextAlign == 1) {
						x = segmentEnd;
					} else {
						x = segmentStart;
						right -= segmentEnd;
					}
				} else {
					alignCmd = cmdIndex;
					alignOp = opIndex;
				}
				segmentStart = x;
				alignChanged = false;
				align = nextAlign;
			}
			if(lineEnd) {
				// center every item of the finished line vertically
				while(centerCmd < cmdIndex) {
					if(drawCommands[centerCmd] >= 0) {
						drawCommands[centerCmd + 3] += (rowHeight - drawCommands[centerCmd + 5]) / 2;
						centerCmd += 6;
						continue;
					}
					centerCmd++;
				}
				for(; centerOp < opIndex; centerOp += 4) {
					imageOps[centerOp + 2] += (rowHeight - imageOps[centerOp + 3]) / 2;
				}
				lineY += rowHeight;
				rowHeight = lineHeight;
				if(lineY > floatBottom) {
					x = 0;
					right = width;
					leftMargin = 0;
					rightMargin = width;
				} else {
					x = leftMargin;
					right = rightMargin;
				}
				segmentStart = x;
				segmentEnd = x;
				lineBreaks[breakIndex] = (short)lineY;
				breakIndex++;
			}
		}
		while(lineY <= floatBottom) {
			lineY += lineHeight;
			lineBreaks[breakIndex] = (short)lineY;
			breakIndex++;
		}
		layoutHeight = lineY;
		commandCount = cmdIndex;
		imageOpCount = opIndex;
		lineBreakCount = breakIndex;
		// This walks back from the last break. scrollLineCount - 1 ends as the first break from which
		// the rest fits in maxHeight. With breaks 0, 20, 40, 60 and maxHeight 45 it is 2, starting
		// at 20; it is 1 when everything fits.
		while(breakIndex > 1) {
			breakIndex--;
			if(lineBreaks[lineBreakCount - 1] - lineBreaks[breakIndex - 1] > maxHeight) {
				breakIndex++;
				break;
			}
		}
		scrollLineCount = breakIndex;
		layoutReady = true;
		showLoadingText = false;
	}

    /**
     * The target is shownScore plus points, so shownScore must be set first. The HUD then animates from
     * shownScore to targetScore at speed per 1000 elapsed units, starting now.
     */
    private static void startScoreAnim(int points, int speed) {
        targetScore = shownScore + points;
        hudScoreStartTime = playTime;
        hudScoreSpeed = speed;
    }

    private static void paintHud() {
        outlineColor = 0;
        String multiplierText = "";
        if (hudMultiplier > 0) {
            multiplierText = replacePlaceholder(texts[102], new StringBuffer().append("").append(hudMultiplier).toString(), 1);
        }
        switch (turnPhase) {
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                if (gameMode != 2 && hudMultiplier > 0) {
                    int multiplierWidth = stringWidth(1024, multiplierText);
                    int pointsLeft = 50;
                    if (shownScore != targetScore) {
                        int pointsElapsed = playTime - hudScoreStartTime;
                        int pointsSpeed = hudScoreSpeed;
                        // pointsSpeed / hudMultiplier divides first in integers, so a hudScoreSpeed below
                        // hudMultiplier leaves the countdown at 50. With hudScoreSpeed 4000,
                        // hudMultiplier 4 and 20 elapsed, it reads 50 - 20*1000/1000 = 30; results
                        // below 0 clamp to 0.
                        if ((pointsLeft = 50 - (pointsElapsed * (pointsSpeed / hudMultiplier) / 1000)) < 0)
                            pointsLeft = 0;
                    }
                    String pointsText = replacePlaceholder(texts[100],
                            new StringBuffer().append("").append(pointsLeft).toString(), 1);
                    graphics.setColor(colorOf(players[currentPlayer].colorPattern));
                    drawString(1024, pointsText, screenWidth - 6 - multiplierWidth, 6, 24);
                }
                int squareType;
                // The pair of item codes picks a row and column in squareTypes (row * 12 + column).
                // Values above 9 become 7; 8 and 9 pass through and get no label below, since labelTextId
                // stays -1.
                if ((squareType = squareTypes[moveList[moveOrder[selectedMove] << 1] * 12 + moveList[(moveOrder[selectedMove] << 1) + 1]]) > 9)
                    squareType = 7;
                int labelBottomGap = 16 - (fontHeight(1024) >> 1);
                if (turnPhase != 4) {
                    for (int col = 0; col < screenWidth; col += 32)
                        drawImage(40, col, screenHeight, 36, 0);

                    int labelTextId = -1;
                    if (squareType < 6) {
                        graphics.setColor(categoryColor(squareType));
                        labelTextId = 61 + squareType;
                    } else if (squareType == 6) {
                        graphics.setColor(16777215);
                        labelTextId = 76;
                    } else if (squareType == 7) {
                        graphics.setColor(16777215);
                        labelTextId = 75;
                    }
                    int labelX = 6;
                    // The label starts after icon squareType + 63, the same cell drawn below, with a
                    // 6-pixel gap on each side.
                    labelX += getImageWidth(squareType + 63);
                    labelX += 6;
                    if (labelTextId >= 0)
                        drawString(1024, texts[labelTextId], labelX, screenHeight - labelBottomGap
                                - fontHeight(1024), 20);

                    // This test and the one below are exact complements, so exactly one icon is
                    // drawn. The alternate squareType + 122 appears only for a row below 6 not yet in
                    // wedges, when gameMode is 1 or the item code is 6.
                    if (gameMode != 1 && moveList[(moveOrder[selectedMove] << 1) + 1] != 6
                            || squareType >= 6 || (players[currentPlayer].wedges & (1 << squareType)) != 0)
                        drawImage(squareType + 63, 6, screenHeight - labelBottomGap
                                - (fontHeight(1024) >> 1), 6, 0);
                    if ((gameMode == 1 || moveList[(moveOrder[selectedMove] << 1) + 1] == 6)
                            && squareType < 6 && (players[currentPlayer].wedges & (1 << squareType)) == 0)
                        drawImage(squareType + 122, 18, screenHeight - labelBottomGap
                                - (fontHeight(1024) >> 1), 3, 0);
                }
                if (hudMultiplier > 0) {
                    drawImage(34 + dieRoll - 1, screenWidth - 6,
                            6 + fontHeight(1024), 24, 0);
                }
            case 1: // '\001'
                graphics.setColor(colorOf(players[currentPlayer].colorPattern));
                drawString(1024, new StringBuffer()
                        .append("").append(players[currentPlayer].name).toString(),
                        6, 6, 20);
                int displayedScore = shownScore;
                if (shownScore != targetScore) {
                    int scoreElapsed = playTime - hudScoreStartTime;
                    int scoreRate = hudScoreSpeed;
                    // Counts up from shownScore toward targetScore at hudScoreSpeed per 1000 elapsed
                    // units, capped at targetScore; speed 4000 after 500 units adds 2000.
                    if ((displayedScore = shownScore + scoreElapsed * scoreRate / 1000) >= targetScore)
                        displayedScore = targetScore;
                }
                String scoreText = replacePlaceholder(texts[101],
                        new StringBuffer().append("").append(displayedScore).toString(), 1);
                if (gameMode == 2) {
                    drawString(1024, scoreText, screenWidth - 6, 6, 24);
                    graphics.setColor(categoryColor(questionCategory));
                    drawString(1024, texts[61 + questionCategory], 6,
                            6 + fontHeight(1024), 20);
                    // With gameMode 2 this break skips the track text and the failed-row icons.
                    break;
                }
                drawString(1024, scoreText, 6, 6 + fontHeight(1024), 20);
                if (hudMultiplier > 0) {
                    drawString(1024, multiplierText, screenWidth - 6, 6, 24);
                }
                int iconOffset = 0;
                // Draws one icon for each row already in wedges, 12 pixels apart.
                for (int category = 0; category < 6; category++)
                    if ((players[currentPlayer].wedges & (1 << category)) != 0) {
                        drawImage(category + 116, 6 + iconOffset, 6 + (fontHeight(1024) << 1),
                                20, 0);
                        iconOffset += 12;
                    }

                break;
        }
    }

    private static void showDialog(String text) {
        // The side margin is twice a sixteenth of the width. The box sits a sixteenth plus half of
        // that plus one text line above the bottom; width 240 gives margin 30 and maxHeight = height - 15
        // - (7 + text height).
        int margin = screenWidth >> 4 << 1;
        int maxHeight = screenHeight
                - (screenWidth >> 4)
                - ((screenWidth >> 4 >> 1) + fontHeight(1024));
        layoutLines(12, 1024, text, screenWidth - margin, maxHeight, true,
                false);
    }

    private static void showRanking() {
        dialogScrollLine = 0;
        dialogCentered = true;
        sortOrder(playerOrder, playerCount, 2);
        StringBuffer buffer = new StringBuffer();
        buffer.append('\026');
        buffer.append(texts[92]);
        buffer.append("\n\n");
        for (int i = 0; i < playerCount; i++) {
            // playerOrder[i] indexes players for the line ranked i + 1.
            int player = playerOrder[i];
            buffer.append('\024');
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append('\033');
            buffer.append(10 + players[player].colorPattern);
            buffer.append(":");
            buffer.append(players[player].name);
            buffer.append('\025');
            buffer.append('\033');
            buffer.append("1:");
            buffer.append(players[player].score);
            buffer.append('\033');
            buffer.append(":");
            buffer.append("\n");
        }

        dialogCentered = false;
        showDialog(buffer.toString());
    }

    private static void showStats() {
        dialogScrollLine = 0;
        dialogCentered = true;
        // Replaces the counts in rightByCategory with percentages in place; the bar slots read values as
        // 0..100. Counts 3 and 1 give 75; both 0 give 0 instead of dividing by zero. wrongByCategory
        // becomes the rest of 100, so showing the page again gives the same percentages.
        for (int i = 0; i < 6; i++) {
            int correct = players[currentPlayer].rightByCategory[i];
            int wrong = players[currentPlayer].wrongByCategory[i];
            int pct;
            if (correct + wrong == 0) {
                pct = 0;
            } else {
                pct = correct * 100 / (correct + wrong);
            }
            players[currentPlayer].rightByCategory[i] = pct;
            players[currentPlayer].wrongByCategory[i] = correct + wrong == 0 ? 0 : 100 - pct;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append('\026');
        buffer.append(texts[87]);
        buffer.append("\n\n");
        buffer.append('\024');
        for (int i = 0; i < 6; i++) {
            buffer.append(texts[61 + i]);
            buffer.append("\n");
            buffer.append('\031');
            // Slot types 10 to 15 are the bars that inlineItemSize and drawInlineItem size from
            // rightByCategory[type - 10].
            buffer.append(10 + i);
            buffer.append(":");
            buffer.append('\033');
            buffer.append("1:");
            buffer
                    .append(replacePlaceholder(
                            texts[86],
                            new StringBuffer().append("")
                                    .append(players[currentPlayer].rightByCategory[i])
                                    .toString(), 1));
            buffer.append('\033');
            buffer.append(":");
            buffer.append("\n");
        }

        dialogCentered = false;
        showDialog(buffer.toString());
    }

    // Width in the upper 16 bits, height in the lower 16 bits.
    private static int inlineItemSize(int slotType) {
        // Width is 6 plus 28 per circle, with one more while lifeLost, matching the spacing in
        // drawInlineItem; height is 25. 3 lives and lifeLost gives width 118.
        if (slotType == 2)
            return ((6 + 28
                    * (players[currentPlayer].lives + (players[currentPlayer].lifeLost ? 1 : 0))) << 16)
                    | 0x19;
        // && binds tighter than ||, so type 1 always matches but type 5 matches only when gameMode !=
        // 2, the same test drawInlineItem uses.
        if (slotType == 1 || slotType == 5 && gameMode != 2) {
            return 3145764;
        }
        if (slotType >= 10 && slotType <= 15) {
            int category = slotType - 10;
            int value = players[currentPlayer].rightByCategory[category];
            int barWidth = screenWidth - 2 * (screenWidth >> 4) - (screenWidth >> 4)
                    / 2
                    - stringWidth(1024, replacePlaceholder(texts[86], "100",
                            1));
            // Width grows with the percentage value from 0 to 100; with barWidth at 200 and value at 50 it is 4 +
            // 98 plus half the margin.
            return ((4 + ((barWidth - 4) * value) / 100 + ((screenWidth >> 4) / 2)) << 16)
                    | (fontHeight(1024));
        }
        if (slotType >= 16 && slotType < 19)
            return 3145776;
        return 0;
    }

    private static void drawInlineItem(int slotType, int x, int y) {
        if (slotType == 2) {
            int numCircles = players[currentPlayer].lives;
            if (turnPhase == 4)
                numCircles = livesShown & 0xf;
            if (players[currentPlayer].lifeLost && phaseTime < 1000)
                if ((phaseTime % 200) < 100)
                    numCircles++;
            int offset = 0;
            if (players[currentPlayer].lifeLost && phaseTime > 1000) {
                offset = 14;
                if (phaseTime < 1300)
                    offset = (14 * (phaseTime - 1000)) / 300;
            }
            for (int i = 0; i < numCircles; i++)
                drawImage(3 + players[currentPlayer].colorPattern, x + offset + i * 28 + 3, y
                        + 3, 20, 0);

        }
        if (slotType == 1 || (slotType == 5 && gameMode != 2))
            drawBadge(x + 24, y + 18, 2, players[currentPlayer].colorPattern,
                    players[currentPlayer].wedges, 0, false);
        if (slotType >= 10 && slotType <= 15) {
            int category = slotType - 10;
            int value = players[currentPlayer].rightByCategory[category];
            int barWidth = screenWidth - 2 * (screenWidth >> 4)
                    - (screenWidth >> 4) / 2
                    - stringWidth(1024, replacePlaceholder(texts[86], "100", 1));
            int paleColors[] = { 16252158, 16513785, 16252153, 15661051, 16710649,
                    16776952 };
            // Average of the two colours, channel by channel.
            int color = (((((paleColors[category] & 0xFF00FF) << 7) + ((playerColors[category] & 0xFF00FF) << 7)) & 0xFF00FF00) | ((((paleColors[category] & 0xFF00) << 7) + ((playerColors[category] & 0xFF00) << 7)) & 0xFF0000)) >> 8;
            fillGradientRect(x + 1, y + 2, 4 + ((barWidth - 4) * value)
                    / 100 - 2, fontHeight(1024) - 4, playerColors[category], color, 32);
            graphics.setColor(0);
            graphics.drawRect(x, y + 1, 4 + ((barWidth - 4) * value) / 100 - 1,
                    fontHeight(1024) - 3);
        }
        if (slotType >= 16 && slotType < 19)
            drawBadge(x + 24, y + 18 + 6, 2, slotType - 10, 0, 0, false);
    }

    private static void scrollBy(int lines) {
        dialogScrollLine += lines;
        if (dialogScrollLine < 0)
            dialogScrollLine = 0;
        // This check runs after the lower bound, so with scrollLineCount 0 the page ends at -1.
        if (dialogScrollLine > scrollLineCount - 1)
            dialogScrollLine = scrollLineCount - 1;
    }

    private static void setCardState(int newState) {
        cardState = newState;
        cardStateTime = 0;
        flashStartTime = -100000;
        switch (newState) {
        case 1: // '\001'
            textTopLine = 0;
            selectedAnswer = 0;
            timeUp = false;
            answerMultiplier = players[currentPlayer].streak + 1;
            timeBonus = -1;
            wedgeBonus = -1;
            answerPoints = -1;
            countdownStart = -1;
            questionShownTime = -1;
            layoutAnswerList();
            renderPanelImage(221);
            layoutQuestionText();
            renderPanelImage(220);
            floaterSpawnTimer = 0;
            floaterCount = 0;
            // floaterCount is zeroed first, so the 20 obstacles fill the first 60 entries.
            for (int i = 0; i < 20; i++) {
                // For a non-negative random value, x and y land on even numbers from -65536 to
                // 65534. Each obstacle takes three ints: x, y, then kind in bit 0, shape in bit 1
                // and speed from bit 2.
                floaters[floaterCount * 3] = -65536 + (nextRandom() << 1)
                        % 131072;
                floaters[floaterCount * 3 + 1] = -65536
                        + (nextRandom() << 1) % 131072;
                int kind = nextRandom() & 1;
                // cardState already equals newState (1) here, so shape is always 0 in this loop.
                int shape = cardState < 4 ? 0 : 2;
                // For a non-negative random value, kind 0 gives speed 5 to 9 and kind 1 gives 10
                // to 14.
                int speed = (kind == 0 ? 5 : 10) + (nextRandom() % 5);
                floaters[floaterCount * 3 + 2] = shape | kind
                        | (speed << 2);
                floaterSpawnTimer = 600 + nextRandom() % 400;
                floaterCount++;
            }

            clearEffects();
            return;

        case 2: // '\002'
            dieAnimTime = -1;
            // State 1 resets questionShownTime to -1, so only the first entry after it records the time.
            if (questionShownTime < 0) {
                questionShownTime = playTime;
                return;
            }
            break;

        case 3: // '\003'
            renderPanelImage(220);
            textTopLine = 0;
            selectedAnswer = 0;
            layoutAnswerList();
            renderPanelImage(221);
            playSound(5, 128, 1);
            return;

        case 4: // '\004'
            // Only the first entry records countdownStart; with gameMode 1 that first entry also starts
            // sound 6.
            if (countdownStart < 0) {
                countdownStart = playTime;
                if (gameMode == 1) {
                    playSound(6, 128, 1);
                    return;
                }
            }
            break;

        case 5: // '\005'
            renderPanelImage(221);
            textTopLine = 0;
            layoutQuestionText();
            renderPanelImage(220);
            playSound(5, 128, 1);
            return;

        case 6: // '\006'
            renderPanelImage(221);
            cardDropSpeed = 0;
            cardDropY = 0;
            StringBuffer resultText = new StringBuffer();
            resultText.append('\026');
            if (gameMode != 1 || !timeUp) {
                resultText.append('\030');
                resultText.append('\033');
                resultText.append("1:");
                // The << applies to the whole sum, so the pair index is (category*18 + level*6 + set)
                // * 2 + 1; category 1, level 2, set 3 gives 67.
                resultText
                        .append(texts[questionSets[(questionCategory * 3 * 6
                                + questionLevel * 6 + questionSetChoice[questionCategory * 3
                                + questionLevel] << 1) + 1] + (5 * questionNumber)
                                + answerOrder[selectedAnswer] + 1]);
                resultText.append('\033');
                resultText.append(":");
                resultText.append('\030');
                resultText.append("\n");
            }
            if (answerCorrect) {
                if (gameMode == 2) {
                    players[currentPlayer].score++;
                    answerPoints = 1;
                    wedgeWon = false;
                    Options player = players[currentPlayer];
                    player.streak = 0;
                    players[currentPlayer].keepsTurn = false;
                } else {
                    // The gain rises by 50 per streak: streak 2 gives 150.
                    answerPoints = 50 * (players[currentPlayer].streak + 1);
                    players[currentPlayer].score += answerPoints;
                    if (gameMode == 1) {
                        // countdownStart 3500 gives 3500*200/7000 = 100; integer division drops the
                        // remainder.
                        timeBonus = (countdownStart * 200) / 7000;
                        players[currentPlayer].score += timeBonus;
                    }
                    if (players[currentPlayer].square == 0
                            && (players[currentPlayer].wedges & 0x3f) == 63) {
                        for (int i = 0; i < playerCount; i++)
                            players[i].outOfGame = true;

                        if ((settings[4] & 1) == 0) {
                            newAchievements |= 1;
                            settings[4] |= 1;
                            saveOptions();
                        }
                    }
                    wedgeWon = (gameMode == 1 || players[currentPlayer].square == 6)
                            && (players[currentPlayer].wedges & (1 << questionCategory)) == 0;
                    if (wedgeWon) {
                        wedgeBonus = 100;
                        players[currentPlayer].score += wedgeBonus;
                    }
                    players[currentPlayer].streak++;
                    players[currentPlayer].keepsTurn = true;
                }
                players[currentPlayer].rightAnswers++;
                players[currentPlayer].rightByCategory[questionCategory]++;
                questionsAnswered++;
                resultText.append('\030');
                resultText.append('\033');
                resultText.append("2:");
                resultText.append(texts[68]);
                resultText.append('\033');
                resultText.append(":");
                resultText.append('\030');
                resultText.append("\n");
                resultText.append('\030');
                resultText.append(replacePlaceholder(texts[73],
                        new StringBuffer().append("").append(answerPoints)
                                .toString(), 1));
                resultText.append('\030');
                resultText.append("\n");
                if (gameMode == 1) {
                    resultText
                            .append('\030')
                            .append(replacePlaceholder(
                                    texts[72],
                                    new StringBuffer().append("")
                                            .append(timeBonus).toString(), 1))
                            .append('\030').append("\n");
                }
            } else {
                players[currentPlayer].streak = 0;
                players[currentPlayer].keepsTurn = false;
                players[currentPlayer].wrongAnswers++;
                players[currentPlayer].wrongByCategory[questionCategory]++;
                questionsAnswered++;
                wedgeWon = false;
                // A failure costs a life only with gameMode 1 or 2; at 0 or below the player is
                // marked outOfGame.
                if (gameMode == 1 || gameMode == 2) {
                    players[currentPlayer].lives--;
                    if (playerCount == 1)
                        players[currentPlayer].lifeLost = true;
                    if (players[currentPlayer].lives <= 0)
                        players[currentPlayer].outOfGame = true;
                }
                resultText.append('\030');
                resultText.append('\033');
                resultText.append("3:");
                if (gameMode == 1 && timeUp) {
                    resultText.append(texts[74]);
                } else {
                    resultText.append(texts[69]);
                }
                resultText.append('\033');
                resultText.append("4:");
                resultText.append('\030');
                resultText.append("\n");
                if (settings[3] == 0) {
                    resultText.append('\030').append(
                            replacePlaceholder(
                                    texts[70],
                                    texts[questionSets[(questionCategory * 3 * 6
                                            + questionLevel * 6 + questionSetChoice[questionCategory
                                            * 3 + questionLevel] << 1) + 1]
                                            + (5 * questionNumber)
                                            + answerOrder[rightAnswerSlot] + 1], 1));
                    resultText.append('\030').append("\n");
                }
            }
            layoutLines(3, 1024, resultText.toString(),
                    screenWidth - (screenWidth >> 2), horizonY + 56, true, false);
            return;

        case 7: // '\007'
            playSound(2, 128, 1);
            return;

        case 8: // '\b'
            hudMultiplier = -1;
            for (int i = 0; i < floaterCount; i++) {
                // Keeps the kind and shape bits and stores the negated speed shifted four more
                // bits; speed 10 becomes -640, which reads back through >> 2 as -160.
                floaters[i * 3 + 2] = (floaters[i * 3 + 2] & 3)
                        | (-(floaters[i * 3 + 2] >> 2) << 4 << 2);
            }

            playSound(3, 128, 1);
            return;

        case 9: // '\t'
            hudMultiplier = -1;
            // Shown and target score are equal, so the HUD shows a fixed value: the score less
            // wedgeBonus.
            shownScore = targetScore = players[currentPlayer].score - wedgeBonus;
            players[currentPlayer].wedges = players[currentPlayer].wedges | (1 << questionCategory);
            StringBuffer wedgeText = new StringBuffer();
            wedgeText.append('\030');
            wedgeText.append('\026');
            wedgeText.append(replacePlaceholder(texts[71], texts[61
                    + questionCategory], 1));
            wedgeText.append('\030');
            wedgeText.append("\n");
            wedgeText
                    .append('\030')
                    .append(replacePlaceholder(
                            texts[73],
                            new StringBuffer().append("").append(wedgeBonus)
                                    .toString(), 1)).append('\030').append("\n");
            wedgeText.append('\030');
            wedgeText.append('\031');
            wedgeText.append(9);
            wedgeText.append(":");
            wedgeText.append('\030');
            wedgeText.append("\n");
            layoutLines(3, 1024, wedgeText.toString(),
                    screenWidth - (screenWidth >> 2), horizonY + 56, true, false);
            playSound(7, 128, 1);
            return;

        case 10: // '\n'
            hudMultiplier = -1;
            shownScore = targetScore = players[currentPlayer].score;
            int turnBonus = 10000 >= (100 * players[currentPlayer].turnsPlayed) ? 10000 - 100
                    * players[currentPlayer].turnsPlayed : 0;
            players[currentPlayer].score += turnBonus;
            // Sets targetScore again to shownScore + turnBonus, which equals the raised score, so the HUD
            // counts up to it.
            startScoreAnim(turnBonus, 4000);
            String bonusText = replacePlaceholder(texts[83],
                    new StringBuffer().append("").append(turnBonus).toString(), 1);
            bonusText = replacePlaceholder(bonusText, new StringBuffer().append("")
                    .append(players[currentPlayer].turnsPlayed).toString(), 2);
            layoutLines(3, 1024, bonusText, screenWidth - (screenWidth >> 2),
                    horizonY + 56, true, false);
            return;

        case 11: // '\013'
            livesShown = players[currentPlayer].lives;
            // Saved before the per-life bonus, so the HUD keeps showing the earlier score. The
            // message always quotes 1000 per life; the scores rise only when gameMode is not 0.
            shownScore = targetScore = players[currentPlayer].score;
            if (gameMode != 0) {
                for (int i = 0; i < playerCount; i++)
                    players[i].score += 1000 * players[i].lives;

            }
            int livesBonus = 1000 * players[currentPlayer].lives;
            String livesText = replacePlaceholder(texts[84],
                    new StringBuffer().append("").append(livesBonus).toString(), 1);
            layoutLines(3, 1024, livesText, screenWidth - (screenWidth >> 2),
                    horizonY + 56, true, false);
            return;

        case 12: // '\f'
            shownScore = targetScore = players[currentPlayer].score;
            String scoreText = replacePlaceholder(
                    texts[85],
                    new StringBuffer().append("")
                            .append(players[currentPlayer].score).toString(), 1);
            layoutLines(3, 1024, scoreText, screenWidth - (screenWidth >> 2),
                    horizonY + 56, true, false);
            clearEffects();
            for (int i = 0; i < 20; i++) {
                int angle = nextRandom() & 0x1ff;
                int radius = nextRandom() % (((screenWidth >> 1) << 1) / 3);
                addEffect(1, (screenWidth >> 1)
                        + ((sineTable[angle] * radius) >> 10), horizonY
                        + ((sineTable[(angle + 128) & 0x1ff] * radius) >> 10));
                flashStartTime = cardStateTime;
            }

            return;

        case 13: // '\r'
            hudMultiplier = -1;
            shownScore = targetScore = players[currentPlayer].score;
            // Stays in this phase while categories remain open and the player keepsTurn but is not
            // outOfGame, or, with gameMode 0, while the next active player is this one again; otherwise
            // it advances.
            if (players[currentPlayer].wedges != 63
                    && (players[currentPlayer].keepsTurn && !players[currentPlayer].outOfGame
                    || gameMode == 0 && findNextActivePlayer() == currentPlayer))
                break;
            advancePhase();
            break;
        }
    }

    /**
     * Advances timers, the optional countdown, the state machine and the obstacle field. delta is
     * added to cardStateTime, so every threshold below is in the same units.
     */
    private static void updateCard(int delta) 
    {
        cardStateTime += delta;

        updateEffects(delta);

        // The countdown is only active while countdownStart is non-negative. countdownStart marks its start on
        // the playTime scale, and drawQuestionScene draws the matching bar under the same condition.
        if (gameMode == 1 && cardState < 6 && countdownStart >= 0) 
        {
            if (playTime - countdownStart >= 7000) 
            {
                timeUp = true;
                answerCorrect = false;
                setCardState(6);

            }
        }
        switch (cardState) 
        {
            case 1:
            {
                if (cardStateTime >= 1500) 
                {
                    setCardState(2);
                }
                break;
            }
            case 3:
            {
                if (cardStateTime >= 400) 
                {
                    setCardState(4);
                }
                break;
            }
            case 5: 
            {
                if (cardStateTime >= 400) 
                {
                    setCardState(2);
                }
                break;
            }
            case 6: 
            {
                cardDropSpeed += (-delta) << 3;
                cardDropY += cardDropSpeed;

                 // The floor scales with screen height. Example: screenHeight 320 gives 0x460000 /
                 // 160 = 28672, so the fall stops once cardDropY drops below -(65536 - 28672) =
                 // -36864.
                 if (cardDropY < -(0x10000 - (0x460000 / (screenHeight >> 1)))) 
                 {
                    if (answerCorrect) 
                    {
                        // Unary minus binds before the shift, so this is (-cardDropSpeed) << 1: the
                        // fall is reversed at twice its speed. The other branch reverses at half
                        // speed, and the arithmetic shift rounds toward negative infinity.
                        cardDropSpeed = -cardDropSpeed << 1;
                        setCardState(7);
                    } else 
                    {
                        cardDropSpeed = -cardDropSpeed >> 1;
                        setCardState(8);
                    }
                }
                break;
            }
            case 7: 
            {
                cardDropY += cardDropSpeed;

                if (cardStateTime >= 1800 && answerPoints >= 0) 
                {
                    startScoreAnim(answerPoints, 50 * answerMultiplier);
                    answerPoints = -1;
                } 
                else if (cardStateTime >= 3250) 
                {
                    if (gameMode == 1 && timeBonus >= 0) 
                    {
                        shownScore = targetScore;
                        startScoreAnim(timeBonus, 50);
                        timeBonus = -1;
                    }
                    hudMultiplier = -1;
                }
                // This limit (5500 with gameMode == 1, else 4000) must stay in step with drawQuestionScene,
                // which hides the list during the last 1000 of it.
                if (cardStateTime >= (gameMode == 1 ? 5500 : 4000)) 
                {
                    if (players[currentPlayer].outOfGame) 
                    {
                        setCardState(10);
                    } 
                    else if (wedgeWon) 
                    {
                        setCardState(9);
                    } 
                    else 
                    {
                        setCardState(13);
                    }
                }
                break;
            }
            case 8: 
            {
                cardDropSpeed += (-delta) << 3;
                cardDropY += cardDropSpeed;

                if (cardStateTime >= 3000) 
                {
                    setCardState(13);
                }
                break;
            }
            case 9: 
            {
                if (cardStateTime >= 3300 && wedgeBonus >= 0) 
                {
                    startScoreAnim(wedgeBonus, 50);
                    wedgeBonus = -1;
                }
                if (cardStateTime >= 6500) 
                {
                    setCardState(13);
                }
                break;
            }
            case 10: 
            {
                if (cardStateTime >= 7000) 
                {
                    if (gameMode != 0) 
                    {
                        setCardState(11);
                    } 
                    else 
                    {
                        setCardState(12);
                    }
                }
                break;
            }
            case 11: 
            {
                if ((livesShown & 15) > 0) 
                {
                    // One step is taken every 500 after an initial 500. A step happens while the
                    // steps taken exceed lives minus the remaining count.
                    int stepsTaken = (cardStateTime - 500) / 500;
                    
                    if (stepsTaken > players[currentPlayer].lives - (livesShown & 15)) {
                        // The displayed score restarts at score minus 1000 per remaining unit,
                        // then animates by one unit of 1000.
                        shownScore = targetScore = players[currentPlayer].score - (livesShown & 15) * 1000;
                        livesShown = (livesShown & ~15) | (livesShown & 15) - 1 | 16;
                        startScoreAnim(1000, 4000);
                    }
                }
                if (cardStateTime >= 7000) 
                {
                    setCardState(12);
                }
                break;
            }
            case 12: 
            {
                if (cardStateTime >= 5000) 
                {
                    setCardState(13);
                }
                break;
            }
            case 13: 
            {
                if (cardStateTime >= 1000) 
                {
                    advancePhase();
                }
                break;
            }
        }
        if (cardState <= 6 || cardState == 8 || cardState == 7) 
        {
            // each obstacle takes three slots: x, depth, and packed kind/speed bits
            for (int i = 0; i < floaterCount; i++) 
            {
                floaters[i * 3 + 1] -= (floaters[i * 3 + 2] >> 2) * delta;
                boolean remove = floaters[i * 3 + 1] < -0x10000 || floaters[i * 3 + 1] > 0x10000;
                if (cardState == 7 && cardStateTime >= (350 + (hashInt(18247 + 827 * (floaters[i * 3 + 2] >> 2)) / 7) % 1000)) 
                {
                    // The projection matches drawQuestionScene: x maps -1..1 (16.16) onto the screen
                    // width, and depth +1 maps to y = 2*horizon + 25 while depth -1 maps to y =
                    // -25.
                    addEffect(1, (screenWidth >> 1) + ((screenWidth >> 1) * floaters[i * 3] >> 16), horizonY + ((horizonY + 25) * floaters[i * 3 + 1] >> 16));
                    flashStartTime = cardStateTime;
                    remove = true;
                }

                if (remove) {
                    for (int j = i * 3; j < (floaterCount - 1) * 3; j++) {
                        floaters[j] = floaters[j + 3];
                    }
                    floaterCount--;
                    i--;
                }
            }

            // Because of short-circuit order, the timer only runs while cardState < 6. It keeps
            // counting past zero while all 20 slots are full, so a new obstacle spawns as soon as
            // a slot frees up. The array needs at least 60 ints.
            if (cardState < 6 && (floaterSpawnTimer -= delta) <= 0 && floaterCount < 20) 
            {
                floaters[floaterCount * 3] = -0x10000 + (nextRandom() << 1 & 0x1ffff);
                floaters[floaterCount * 3 + 1] = 0x10000;

                int kindBit = nextRandom() & 1;
                int shapeBit = cardState < 4 ? 0 : 2;
                int speedBits = ((kindBit == 0 ? 5 : 10) + (nextRandom() % 5)) << 2;

                // Bit 0 is kindBit, bit 1 is shapeBit, and the bits above hold the speed (5..14 when
                // nextRandom is non-negative). drawQuestionScene uses the low two bits to pick the sprite
                // 43..46.
                floaters[floaterCount * 3 + 2] = shapeBit | kindBit | speedBits;

                floaterSpawnTimer = 600 + (nextRandom() % 400);
                floaterCount++;
            }
        }
    }

    /**
     * Keeps textTopLine within the current answer. It resets to the answer's first line when scrolled
     * above it, then advances until the next answer's start is less than 112 below the top line.
     * highlightBlocks holds three shorts per answer, so selectedAnswer + 1 must also have an entry.
     */
    private static void scrollToSelectedAnswer() 
    {

        if (highlightBlocks[selectedAnswer * 3 + 1] - lineBreaks[textTopLine] < 0) 
        {
            textTopLine = highlightBlocks[selectedAnswer * 3];
        }

        while (highlightBlocks[(selectedAnswer + 1) * 3 + 1] - lineBreaks[textTopLine] >= 112) 
        {
            textTopLine++;
        }
    }

    private static void drawQuestionScene() 
    {
        // turnAngle indexes the 512-step sine table, where 0x100 is a half turn. aboutVerticalAxis != 0 rotates about
        // the vertical axis, otherwise about the horizontal one.
        int turnAngle = cardState == 2 ? 0 : 0x100, aboutVerticalAxis = 0;
        
        int verticalOffset = 0;
        int top;
        
         if ((cardState <= 6 || cardState == 8 || cardState == 7) && (top = horizonY + cameraOffsetY - 195) >= 0) 
         {
            if (gameMode != 2 && top < screenHeight) 
            {
                setClipArea(0, 0, screenWidth, top);
            }
            for( int i = 0; i < floaterCount; i++)
            {
            	int x = (screenWidth >> 1) + ((screenWidth >> 1) * floaters[i * 3] >> 16);
            	int y = (horizonY + ((horizonY + 25) * floaters[i * 3 + 1] >> 16));
            	int sprite = 43 + (floaters[i * 3 + 2] & 3);
            	
            	drawImage(sprite, x, y, 3, 0);
            }
        	setClipArea(0, 0, screenWidth, screenHeight);
        }
        drawEffects();

        switch (cardState)
        {
            case 1:
            {
                turnAngle = -(cardStateTime / 2 + 128 + 0x100);
                if (cardStateTime < 400) 
                {
                    verticalOffset = -(0x10000 + 0x460000 / (screenHeight >> 1));
                } 
                else if (cardStateTime < 1000) 
                {
                    verticalOffset = -(0x10000 + 0x460000 / (screenHeight >> 1));
                    verticalOffset += ((cardStateTime - 400) * (0x10000 + 0x460000 / (screenHeight >> 1)) / 600);
                } 
                else
                {
                    turnAngle += ((cardStateTime - 1000) * (cardStateTime - 1000)) / 2273;
                }
                break;
            }
            case 3: 
            {
                turnAngle = (cardStateTime << 8) / 400;
                aboutVerticalAxis = 1;
                break;
            }
            case 5: 
            {
                turnAngle = 0x100 - ((cardStateTime << 8) / 400);
                aboutVerticalAxis = 1;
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
                verticalOffset = cardDropY;

                if (cardState == 7)
                {
                    turnAngle = 0x100 - (cardStateTime << 1);
                }

                int jittery = 0,
                jitterx = 0;

                if (cardState == 8 && cardStateTime < 200) 
                {
                    int size = 1 + ((200 - cardStateTime) * (screenWidth / 12) / 200);

                    jitterx = (hashInt(12481 + (playTime / 33)) / 1462) % size - size / 2;
                    jittery = (hashInt(98358 + (playTime / 33)) / 1462) % (size << 1) - size;
                } 
                else if (cardState == 13)
                {
                    jittery = ((cardDropY - cardDropSpeed) * 3) / 4;
                }
                if (cardState == 9 || (cardState == 13 && wedgeWon)) 
                {
                	drawWonWedge(jitterx, -jittery *jittery, true);
                	drawWonWedge(jitterx, -jittery * jittery, false);
                }

                if (players[currentPlayer].outOfGame && (
                        (cardState == 7 && cardStateTime >= (gameMode == 1 ? 5500 : 4000) - 1000) ||
                        (cardState == 10 && cardStateTime >= 6000) ||
                        (cardState == 11 && cardStateTime >= 6000))) 
                {
                    break;
                }

                graphics.setColor(0xaab6cd);
                outlineColor = 0;

                int listY = jittery + horizonY - 56;

                viewEndLine = -1;
                // These windows follow updateCard's timeline: 350 and 1800 for the bursts and gain,
                // 3250 for the bonus, 3300 for the wedgeBonus.
                if (cardState == 6 || ((cardState == 8 || cardState == 7) && cardStateTime < 350)) 
                {
                    viewEndLine = highlightBlocks[3];
                }
                else if ((cardState == 8 && cardStateTime < 1000) || (cardState == 7 && cardStateTime < 1800)) 
                {
                    viewEndLine = highlightBlocks[6];
                }
                else if (gameMode == 1 && cardState == 7 && cardStateTime < 3250) 
                {
                    viewEndLine = highlightBlocks[9];
                }
                else if (cardState == 9) 
                {
                    if (cardStateTime < 1800) 
                    {
                    	viewEndLine = highlightBlocks[0];
                    }
                    else if (cardStateTime < 3300) 
                    {
                    		viewEndLine = highlightBlocks[3];
                    }
                    else if (cardStateTime < 4800) 
                    {
                        viewEndLine = highlightBlocks[6];
                    }
                }
                else if (cardState == 13 && !answerCorrect)
                {
                	viewEndLine = highlightBlocks[0];
                }

                drawLayout(1024, jitterx + (screenWidth >> 3), listY, 0);
            }
        }
        // verticalOffset is a 16.16 vertical offset. Example: in state 1 with screenHeight 320, the start value
        // -94208 pushes the model about 1.44 * horizon down, and this shrinks linearly to zero
        // between 400 and 1000.
        int shiftY = -(verticalOffset * horizonY) >> 16;

        if (cardState < 9) 
        {
            // rotate the 26 model points around one axis and project them to the screen
            short sin = sineTable[turnAngle & 0x1ff];
            // Precedence gives (turnAngle + 128) & 0x1ff: a quarter-turn shift turns the sine table into
            // cosine.
            short cos = sineTable[turnAngle + 128 & 0x1ff];
            for (int i = 0; i < 26; i++) 
            {
                int px = cardModel[i << 1];
                int py = cardModel[(i << 1) + 1];
                int rx;
                int ry;
                int rz;
                if (aboutVerticalAxis != 0) 
                {
                    rx = cos * px >> 10;
                    ry = py;
                    rz = sin * px >> 12;
                } 
                else 
                {
                    rx = px;
                    ry = cos * py >> 10;
                    rz = sin * py >> 12;
                }
                int sx = (rx << 16) / (rz + 5120);
                int sy = (ry << 16) / (rz + 5120);
                cardScreen[i << 1] = ((sx * 210 << 3) / 7 >> 16) + (screenWidth >> 1);
                cardScreen[(i << 1) + 1] = (sy * 140 * 14 / 7 >> 16) + horizonY;
            }
            for (int i = 0; i < 26; i++) 
            {
                cardScreen[(i << 1) + 1] += shiftY;
                if (cardState == 8 && cardStateTime < 200) 
                {
                    int size = 1 + (200 - cardStateTime) * (screenWidth / 12) / 200;
                    cardScreen[i << 1] += hashInt(playTime / 33) / 1462 % size - size / 2;
                    cardScreen[(i << 1) + 1] += hashInt(playTime / 33 + 82375) / 1462 % (size << 1) - size;
                }
            }

            // set when the back face of the model is turned towards the viewer
            int back = (turnAngle + 0x80 & 0x1FF) >= 0x100 ? 1 : 0;

            if (aboutVerticalAxis != 0) 
            {
           
                if (back != 0) 
                {
                    graphics.setColor(cardBodyColor);
                    graphics.fillRect(cardScreen[26], cardScreen[27], cardScreen[24] - cardScreen[26] + 1, cardScreen[31] - cardScreen[27] + 1);
                    graphics.fillRect(cardScreen[20], cardScreen[23], cardScreen[22] - cardScreen[20] + 1, cardScreen[35] - cardScreen[23] + 1);
                    fillSlantedQuad(cardScreen[24], cardScreen[25], cardScreen[29], cardScreen[20], cardScreen[21], cardScreen[33], cardBodyColor, cardBodyColor);
                    
                    graphics.fillArc(cardScreen[26], cardScreen[25], 2 * (cardScreen[24] - cardScreen[26]) + 1, 2 * (cardScreen[27] - cardScreen[25]) + 1, 0, 360);
                    graphics.fillArc(2 * cardScreen[20] - cardScreen[22], cardScreen[21], 2 * (cardScreen[22] - cardScreen[20]) + 1, 2 * (cardScreen[23] - cardScreen[21]) + 1, 0, 360);
                    graphics.fillArc(2 * cardScreen[32] - cardScreen[34], 2 * cardScreen[35] - cardScreen[33], 2 * (cardScreen[34] - cardScreen[32]) + 1, 2 * (cardScreen[33] - cardScreen[35]) + 1, 0, 360);
                    graphics.fillArc(cardScreen[30], 2 * cardScreen[31] - cardScreen[29], 2 * (cardScreen[28] - cardScreen[30]) + 1, 2 * (cardScreen[29] - cardScreen[31]) + 1, 0, 360);

                    fillSlantedQuad(cardScreen[16], cardScreen[17], cardScreen[19], cardScreen[8], cardScreen[9], cardScreen[15], levelColorA, levelColorB);
                    fillSlantedQuad(cardScreen[10], cardScreen[11], cardScreen[13], cardScreen[16], cardScreen[17], cardScreen[19], categoryColorA, categoryColorB);

                    drawImageSqueezedX(42, cardScreen[38], cardScreen[37] >= cardScreen[39] ? cardScreen[37] : cardScreen[39], cardScreen[42], cardScreen[43] <= cardScreen[41] ? cardScreen[43] : cardScreen[41], true);
                    drawImageSqueezedX(221, cardScreen[46], cardScreen[45] >= cardScreen[47] ? cardScreen[45] : cardScreen[47], cardScreen[50], cardScreen[51] <= cardScreen[49] ? cardScreen[51] : cardScreen[49], false);

                } 
                else 
                {
                    graphics.setColor(cardBodyColor);
                    graphics.fillRect(cardScreen[22], cardScreen[23], cardScreen[20] - cardScreen[22] + 1, cardScreen[35] - cardScreen[23] + 1);
                    graphics.fillRect(cardScreen[24], cardScreen[27], cardScreen[26] - cardScreen[24] + 1, cardScreen[31] - cardScreen[27] + 1);
                    fillSlantedQuad(cardScreen[20], cardScreen[21], cardScreen[33], cardScreen[24], cardScreen[25], cardScreen[29], cardBodyColor, cardBodyColor);

                    graphics.fillArc(cardScreen[22], cardScreen[21], 2 * (cardScreen[20] - cardScreen[22]) + 1, 2 * (cardScreen[23] - cardScreen[21]) + 1, 0, 360);
                    graphics.fillArc(2 * cardScreen[24] - cardScreen[26], cardScreen[25], 2 * (cardScreen[26] - cardScreen[24]) + 1, 2 * (cardScreen[27] - cardScreen[25]) + 1, 0, 360);
                    graphics.fillArc(2 * cardScreen[28] - cardScreen[30], 2 * cardScreen[31] - cardScreen[29], 2 * (cardScreen[30] - cardScreen[28]) + 1, 2 * (cardScreen[29] - cardScreen[31]) + 1, 0, 360);
                    graphics.fillArc(cardScreen[34], 2 * cardScreen[35] - cardScreen[33], 2 * (cardScreen[32] - cardScreen[34]) + 1, 2 * (cardScreen[33] - cardScreen[35]) + 1, 0, 360);

                    fillSlantedQuad(cardScreen[8], cardScreen[9], cardScreen[15], cardScreen[16], cardScreen[17], cardScreen[19], levelColorA, levelColorB);
                    fillSlantedQuad(cardScreen[16], cardScreen[17], cardScreen[19], cardScreen[10], cardScreen[11], cardScreen[13], categoryColorA, categoryColorB);
                    drawImageSqueezedX(42, cardScreen[36], cardScreen[39] >= cardScreen[37] ? cardScreen[39] : cardScreen[37], cardScreen[40], cardScreen[41] <= cardScreen[43] ? cardScreen[41] : cardScreen[43], false);
                    drawImageSqueezedX(220, cardScreen[44], cardScreen[47] >= cardScreen[45] ? cardScreen[47] : cardScreen[45], cardScreen[48], cardScreen[49] <= cardScreen[51] ? cardScreen[49] : cardScreen[51], false);
                }
            } else 
            {
                if (back != 0) 
                {
                    // mirror horizontally
                    for (int i = 0; i < 26; i++) 
                    {
                        cardScreen[i * 2] = screenWidth - cardScreen[i * 2];
                    }

                    graphics.setColor(cardBodyColor);
                    graphics.fillRect(cardScreen[28], cardScreen[29], cardScreen[32] - cardScreen[28] + 1, cardScreen[31] - cardScreen[29] + 1);
                    graphics.fillRect(cardScreen[24], cardScreen[27], cardScreen[20] - cardScreen[24] + 1, cardScreen[25] - cardScreen[27] + 1);
                    fillVerticalGradient(cardScreen[31], cardScreen[30], cardScreen[34], cardScreen[27], cardScreen[26], cardScreen[22], cardBodyColor, cardBodyColor);

                    graphics.fillArc(cardScreen[30], cardScreen[29], 2 * (cardScreen[28] - cardScreen[30]) + 1, 2 * (cardScreen[31] - cardScreen[29]) + 1, 0, 360);
                    graphics.fillArc(2 * cardScreen[32] - cardScreen[34], cardScreen[33], 2 * (cardScreen[34] - cardScreen[32]) + 1, 2 * (cardScreen[35] - cardScreen[33]) + 1, 0, 360);
                    graphics.fillArc(2 * cardScreen[20] - cardScreen[22], 2 * cardScreen[23] - cardScreen[21], 2 * (cardScreen[22] - cardScreen[20]) + 1, 2 * (cardScreen[21] - cardScreen[23]) + 1, 0, 360);
                    graphics.fillArc(cardScreen[26], 2 * cardScreen[27] - cardScreen[25], 2 * (cardScreen[24] - cardScreen[26]) + 1, 2 * (cardScreen[25] - cardScreen[27]) + 1, 0, 360);

                    fillVerticalGradient(cardScreen[19], cardScreen[18], cardScreen[14], cardScreen[17], cardScreen[16], cardScreen[8], levelColorA, levelColorB);
                    fillVerticalGradient(cardScreen[13], cardScreen[12], cardScreen[18], cardScreen[11], cardScreen[10], cardScreen[16], categoryColorA, categoryColorB);
                } else 
                {
                    graphics.setColor(cardBodyColor);
                    graphics.fillRect(cardScreen[20], cardScreen[21], cardScreen[24] - cardScreen[20] + 1, cardScreen[23] - cardScreen[21] + 1);
                    graphics.fillRect(cardScreen[32], cardScreen[35], cardScreen[28] - cardScreen[32] + 1, cardScreen[33] - cardScreen[35] + 1);
                    fillVerticalGradient(cardScreen[23], cardScreen[22], cardScreen[26], cardScreen[35], cardScreen[34], cardScreen[30], cardBodyColor, cardBodyColor);

                    graphics.fillArc(cardScreen[22], cardScreen[21], 2 * (cardScreen[20] - cardScreen[22]) + 1, 2 * (cardScreen[23] - cardScreen[21]) + 1, 0, 360);
                    graphics.fillArc(2 * cardScreen[24] - cardScreen[26], cardScreen[25], 2 * (cardScreen[26] - cardScreen[24]) + 1, 2 * (cardScreen[27] - cardScreen[25]) + 1, 0, 360);
                    graphics.fillArc(2 * cardScreen[28] - cardScreen[30], 2 * cardScreen[31] - cardScreen[29], 2 * (cardScreen[30] - cardScreen[28]) + 1, 2 * (cardScreen[29] - cardScreen[31]) + 1, 0, 360);
                    graphics.fillArc(cardScreen[34], 2 * cardScreen[35] - cardScreen[33], 2 * (cardScreen[32] - cardScreen[34]) + 1, 2 * (cardScreen[33] - cardScreen[35]) + 1, 0, 360);

                    fillVerticalGradient(cardScreen[9], cardScreen[8], cardScreen[16], cardScreen[15], cardScreen[14], cardScreen[18], levelColorA, levelColorB);
                    fillVerticalGradient(cardScreen[17], cardScreen[16], cardScreen[10], cardScreen[19], cardScreen[18], cardScreen[12], categoryColorA, categoryColorB);
                }
                if (cardState == 2 || cardState == 4) 
                {

                    drawImage(42, ((cardScreen[8] + cardScreen[16] + cardScreen[14] + cardScreen[18]) >> 2), (cardScreen[9] + cardScreen[15]) >> 1, 3, back != 0 ? 2 : 0);

                    int x = back != 0 ? cardScreen[46] : cardScreen[44],
                    y = back != 0 ? cardScreen[51] : cardScreen[45];

                    if (cardState == 4) 
                    {
                        int lineY1 = highlightBlocks[selectedAnswer * 3 + 1], lineY2 = highlightBlocks[(selectedAnswer + 1) * 3 + 1];
                        fillGradientRect(x - 3, y + lineY1 - lineBreaks[textTopLine] - 1, 154, lineY2 - lineY1 + 1, 0xff0d1b, 0xa00b0d, 32);
                    }

                    graphics.setColor(0x000000);
                    outlineColor = 0;

                    drawLayout(0, x, y, textTopLine);

                }
	
                else 
                {
                    drawImageSqueezedY(42, back != 0 ? ((cardScreen[40] + cardScreen[42]) >> 1) : ((cardScreen[36] + cardScreen[38]) >> 1), back != 0 ? (cardScreen[43]) : (cardScreen[37]), back != 0 ? ((cardScreen[36] + cardScreen[38]) >> 1) : ((cardScreen[40] + cardScreen[42]) >> 1), back != 0 ? (cardScreen[37]) : (cardScreen[43]), back != 0);
                    drawImageSqueezedY(back != 0 ? 221 : 220, back != 0 ? ((cardScreen[48] + cardScreen[50]) >> 1) : ((cardScreen[44] + cardScreen[46]) >> 1), back != 0 ? (cardScreen[51]) : (cardScreen[45]), back != 0 ? ((cardScreen[44] + cardScreen[46]) >> 1) : ((cardScreen[48] + cardScreen[50]) >> 1), back != 0 ? (cardScreen[45]) : (cardScreen[51]), false);

                }

            }
            graphics.setColor(0);

            graphics.drawLine(cardScreen[8], cardScreen[9], cardScreen[10], cardScreen[11]);
            graphics.drawLine(cardScreen[10], cardScreen[11], cardScreen[12], cardScreen[13]);
            graphics.drawLine(cardScreen[12], cardScreen[13], cardScreen[14], cardScreen[15]);
            graphics.drawLine(cardScreen[14], cardScreen[15], cardScreen[8], cardScreen[9]);

            graphics.drawLine(cardScreen[16], cardScreen[17], cardScreen[18], cardScreen[19]);

        }

        if (cardState != 4) 
        {
            drawImage(20, screenWidth - 1 - 1, screenHeight - 1 - 1, 40, 0);
        }
        switch (cardState)
        {
            case 2:
            {
                if (scrollLineCount > 1)
                {
                    if (blinkOn && textTopLine > 0)
                    {
                        drawImage(2,screenWidth >> 1, horizonY - 70 - 4, 33, 3);
                    }
                    if (blinkOn && textTopLine < scrollLineCount - 1)
                    {
                        drawImage(2, screenWidth >> 1, horizonY + 70 + 4, 17, 1);
                    }
                }
                drawSoftKeys(31, -1);
                break;
            }
            case 4:
            {
                if (blinkOn) 
                {
                    drawImage(2, screenWidth >> 1, horizonY - 70 - 4, 33, 3);
                    drawImage(2, screenWidth >> 1, horizonY + 70 + 4, 17, 1);
                }
                drawSoftKeys(4, 5 );
                break;
            }
        }
        if (gameMode == 1 && cardState < 6 && countdownStart >= 0) 
        {
            // remaining-time bar, fading from green to red
            int fractionLeft = (7000 - (playTime - countdownStart)) << 16;

            fractionLeft /= 7000;

            int fillWidth = (208 * fractionLeft) >> 16;

            int ly = screenHeight - 1 - fontHeight(1024) - 14;
            int lx = (screenWidth >> 1) - 105;

            graphics.setColor(0);
            graphics.fillRect(lx + 4, ly, 202, 8);
            graphics.fillArc(lx, ly, 8, 8, 0, 360);
            graphics.fillArc(lx + 210 - 8, ly, 8, 8, 0, 360);

            graphics.setColor(fractionLeft < (1 << 15)
                    ? (
                    ((((0xFF0000 * (0x100 - (fractionLeft >> 7))) + (0xFF0000 * (fractionLeft >> 7))) & 0xFF00FF00)
                            | (((0x000000 * (0x100 - (fractionLeft >> 7))) + (0x00FF00 * (fractionLeft >> 7))) & 0x00FF0000)) >> 8
                            )
                    : (
                    ((((0xFF0000 * (0x100 - ((fractionLeft - (1 << 15)) >> 7))) + (0x000000 * ((fractionLeft - (1 << 15)) >> 7))) & 0xFF00FF00)
                            | (((0x00FF00 * (0x100 - ((fractionLeft - (1 << 15)) >> 7))) + (0x00FF00 * ((fractionLeft - (1 << 15)) >> 7))) & 0x00FF0000)) >> 8
                            )
                    );
            	
            setClipArea(lx + 1, ly + 1, fillWidth, 6);
            graphics.fillRect(lx + 1 + 3, ly + 1, 202, 6);
            graphics.fillArc(lx + 1, ly + 1, 6, 6, 0, 360);
            graphics.fillArc(lx + 1 + 210 - 8, ly + 1, 6, 6, 0, 360);
            setClipArea(0, 0, screenWidth, screenHeight);
        }
    }

  private static void drawWonWedge(int offsetX, int offsetY, boolean front) {
    // scale is 16.16 fixed point; in state 9 it grows with the effect time
    int scale = cardStateTime * 80;
    if (cardState == 9) {
      if (scale < 65536) {
        scale = 65536 - (sineTable[128 + ((scale >> 8) * (scale >> 8) >> 9) & 511] << 6);
      } else if (scale < 131072) {
        int low = 65536;
        int bit = 15;
        for (; bit >= 0; --bit) {
          int high = low + (1 << bit);
          if (scale <= high) {
            int delta = (scale - low) * (1 << 17 - bit) - 65536;
            scale = ((delta >> 8) * (delta >> 8)) / (1 << 17 - bit) + (65536 - (1 << bit - 1));
            break;
          }
          low = high;
        }
      } else {
        scale = 65536;
      }
    } else {
      scale = 65536;
    }
    int item;
    int fullWidth;
    int depth;
    int yShift;
    int color;
    if (front) {
      item = 47 + questionCategory;
      fullWidth = 277;
      depth = 37;
      yShift = 0;
      color = categoryDarkColor;
    } else {
      item = 53 + questionCategory;
      fullWidth = 252;
      depth = 33;
      yShift = -((scale * 5 >> 16) + 1);
      color = cardBodyColor;
    }
    int width = (scale * fullWidth) >> 16;
    int height = ((scale >> 8) * (scale >> 8) * depth) >> 16;
    int tip = fullWidth * 7 * scale >> 19;
    int top = horizonY - ((height + tip) >> 1) + height;
    graphics.setColor(color);
    fillTriangle((screenWidth >> 1) - (width >> 1) + offsetX, top + yShift + offsetY,
                   (screenWidth >> 1) - (width >> 1) + width - 1 + offsetX, top + yShift + offsetY,
                   (screenWidth >> 1) + offsetX, top + tip + yShift + offsetY);
    setClipArea((screenWidth >> 1) - (width >> 1) + offsetX, top + yShift - height + offsetY, width,
               height);
    drawImage(item, (screenWidth >> 1) - (fullWidth >> 1) + offsetX, top + yShift - height + offsetY, 20, 0);
    setClipArea(0, 0, screenWidth, screenHeight);
  }

  private static void layoutQuestionText() {
    // Entries are grouped as 3 levels per category and 6 sets per level. The pair index is doubled
    // and its odd element taken, then shifted by 5 per questionNumber. For example, category 1, level
    // 2, set 3 reads questionSets[67].
    layoutLines(1, 0, "" + texts[questionSets[(questionCategory * 3 * 6 + questionLevel * 6 + questionSetChoice[questionCategory * 3 + questionLevel] << 1) + 1]
        + 5 * questionNumber] + "\n", 147, 112, true, false);
  }

  private static void layoutAnswerList() {
    StringBuffer text = new StringBuffer();
    for (int option = 0; option < answerCount; option++) {
      text.append('\u0018');
      text.append('\u001b');
      text.append(option + 1);
      text.append(":");
      text.append('\u0013');
      text.append(option + 1);
      text.append(":");
      // Uses the same base string as layoutQuestionText, shifted by answerOrder[option] + 1.
      // Placeholder 1 gets the option number counted from 1.
      text.append(replacePlaceholder(replacePlaceholder(texts[67], "" + (option + 1), 1),
          texts[questionSets[(questionCategory * 3 * 6 + questionLevel * 6 + questionSetChoice[questionCategory * 3 + questionLevel] << 1) + 1]
              + 5 * questionNumber + answerOrder[option] + 1], 2));
      text.append('\u0018');
      text.append("\n");
    }
    text.append('\u0018');
    text.append('\u0018');
    layoutLines(2, 0, text.toString(), 147, 112, true, false);
  }

  private static void renderPanelImage(int imageIndex) {
    // The helpers draw through graphics, so it points at the image only until it is set back to
    // screenGraphics below.
    graphics = images[imageIndex].getGraphics();
    // background runs from a 242:14 mix of the two colours to the reverse mix
    fillGradientRect(0, 0, 147, 112,
        ((categoryColorA & 0xff00ff) * 242 + (categoryColorB & 0xff00ff) * 14 & ~0xff00ff
        | (categoryColorA & 0xff00) * 242 + (categoryColorB & 0xff00) * 14 & 0xff0000) >> 8,
        ((categoryColorB & 0xff00ff) * 242 + (categoryColorA & 0xff00ff) * 14 & ~0xff00ff
        | (categoryColorB & 0xff00) * 242 + (categoryColorA & 0xff00) * 14 & 0xff0000) >> 8, 128);
    graphics.setColor(0);
    outlineColor = 0;
    drawLayout(0, 0, 0, textTopLine);
    graphics = screenGraphics;
  }

  private static void drawImageSqueezedY(int item, int left, int top, int right,
      int bottom, boolean flipped) {
    if (bottom - top + 1 >= getImageHeight(item)) {
      drawImage(item, left + right >> 1, top + bottom >> 1, 3,
                   flipped ? 2 : 0);
      return;
    }
    // Reached only when span is less than getImageHeight(item), so size-span is positive and the run
    // loop ends.
    int span = bottom - top + 1;
    int size = getImageHeight(item);
    int error = size >> 1;
    int destY = top;
    int srcY = 0;

    // squeezes the item into the shorter span by skipping rows
    while (srcY < size) {
      int run = 0;
      for (; error < size; error += size - span) {
        ++run;
      }
      int x = left + (srcY + run / 2) * (right - left) / size;
      setClipArea(0, destY, screenWidth, run);
      drawImage(item, x, destY - srcY, 17, flipped ? 2 : 0);
      destY += run;
      srcY += run;

      while (error >= size) {
        error = (error - size) + (size - span);
        srcY++;
      }
    }

    setClipArea(0, 0, screenWidth, screenHeight);
  }

  private static void drawImageSqueezedX(int item, int left, int top, int right, int bottom, boolean flipped) {
    int centerY = top + bottom >> 1;
    // Uses the same stepping as drawImageSqueezedY, along x instead of y.
    if (right - left + 1 >= getImageWidth(item)) {
      drawImage(item, left + right >> 1, centerY, 3, flipped ? 2 : 0);
      return;
    }
    int span = right - left + 1;
    int size = getImageWidth(item);
    int error = size >> 1;
    int destX = left;
    int srcX = 0;

    // squeezes the item into the narrower span by skipping columns
    while (srcX < size) {
      int run = 0;
      for (; error < size; error += size - span) {
        ++run;
      }

      setClipArea(destX, 0, run, screenHeight);
      drawImage(item, destX - srcX, centerY, 6, flipped ? 2 : 0);
      destX += run;
      srcX += run;

      while (error >= size) {
        error = (error - size) + (size - span);
        ++srcX;
      }
    }

    setClipArea(0, 0, screenWidth, screenHeight);
  }

  private static void fillVerticalGradient(int top, int topLeft, int topRight, int bottom, int bottomLeft, int bottomRight, int topColor, int bottomColor) {
    if (bottom <= top) {
      return;
    }
    // drawn in 128 bands, positions and colours in 8.8 fixed point
    int step = (bottom - top + 1 << 8) / 128;
    int bandHeight = (step >> 8) + 1;
    int red = topColor >> 16 & 255;
    int green = topColor >> 8 & 255;
    int blue = topColor & 255;
    int redStep = ((bottomColor >> 16 & 255) - red << 8) / 128;
    int greenStep = ((bottomColor >> 8 & 255) - green << 8) / 128;
    int blueStep = ((bottomColor & 255) - blue << 8) / 128;
    int redFixed = red << 8;
    int greenFixed = green << 8;
    int blueFixed = blue << 8;
    int leftStep = (bottomLeft - topLeft << 8) / 128;
    int rightStep = (bottomRight - topRight << 8) / 128;
    int leftFixed = (topLeft << 8) + 128;
    int rightFixed = (topRight << 8) + 128;

    for (int y = top << 8; y < bottom + 1 << 8; y += step) {
      if (y >> 8 >= screenHeight) {
        return;
      }

      graphics.setColor(redFixed << 8 & 0xff0000 | greenFixed & 0xff00 | blueFixed >> 8 & 0xff);
      graphics.fillRect(leftFixed >> 8, y >> 8, (rightFixed >> 8) - (leftFixed >> 8) + 1, bandHeight);
      redFixed += redStep;
      greenFixed += greenStep;
      blueFixed += blueStep;
      leftFixed += leftStep;
      rightFixed += rightStep;
    }
  }

  private static void fillSlantedQuad(int left, int topLeft, int bottomLeft, int right, int topRight, int bottomRight, int topColor, int bottomColor) {
    if (right <= left) {
      return;
    }
    graphics.setColor(topColor);

    int innerTop;
    if (topLeft < topRight) {
      innerTop = topRight;
      drawLine(left, topRight + 1, right + 1, topLeft);
    } else {
      innerTop = topLeft;
      drawLine(right + 1, topLeft + 1, left, topRight);
    }

    graphics.setColor(bottomColor);
    int innerBottom;
    if (bottomLeft > bottomRight) {
      innerBottom = bottomRight;
      drawLine(left, bottomRight, right + 1, bottomLeft + 1);
    } else {
      innerBottom = bottomLeft;
      drawLine(right + 1, bottomLeft, left, bottomRight + 1);
    }

    fillGradientRect(left, innerTop + 1, right - left + 1, innerBottom - innerTop - 1, topColor, bottomColor, 128);
  }

  private static void drawResultItem(int slot, int x, int y) {
    if (slot == 9) {
      // The low 6 bits of wedges hold one bit per category, and 63 means all categories. In state 9 the
      // current category's bit blinks off.
      int flags = players[currentPlayer].wedges;
      if (cardState == 9 && !blinkOn) {
        flags &= ~(1 << questionCategory);
      }

      drawBadge(x + 24, y + 18, 2, players[currentPlayer].colorPattern, flags, 0, false);
      return;
    }
    drawInlineItem(slot, x, y);
    // Bit 4 of livesShown is a one-shot spark request. The low 4 bits pick a column 28 pixels
    // wide. The bit is cleared after four sparks.
    if ((livesShown & 16) != 0) {
      for (int spark = 0; spark < 4; ++spark) {
        addEffect(1, x + 28 * (livesShown & 15) + 3 + nextRandom() % 25, y + 3 + nextRandom() % 19);
      }

      flashStartTime = cardStateTime;
      livesShown &= ~16;
    }
  }

  private static void resetPlayerSlots() {
    currentPlayer = 0;
    newAchievements = 0;

    for(int slot = 0; slot < 10; ++slot) {
      rankPatterns[slot] = -1;
    }

  }

  // Where the die lands: a little beside the current player's square, in the board units that
  // projectPoint projects (the hub's distance and angle steps of projectSquare, unprojected).
  // It is thrown in from the upper right through throwMidX/throwMidY, halfway along its flight.
  private static void computeAimPoint() {
    int spoke = players[currentPlayer].spoke;
    int square = players[currentPlayer].square;
    int reach = square == 0 ? 0 : square >= 6 ? 197 : 50 + (square - 1) * 27;
    int angle = (spoke << 9) / 6 + (square > 6 ? 17 + (square - 7) * 13 : 0);
    aimX = (sineTable[angle & 0x1ff] * reach >> 10) + nextRandom() % 41 - 20;
    aimY = (sineTable[angle + 128 & 0x1ff] * reach >> 10) + nextRandom() % 41 - 20;
    throwMidX = aimX + 40;
    throwMidY = aimY - 60;
  }

  // The squares exactly roll steps from the player's square, never stepping straight back, as
  // (spoke, square) pairs in moveList. The hub is square 0 of every spoke, a headquarters (6) joins
  // its spoke and the ring, and square 11 runs into the next spoke's headquarters. moveOrder lists
  // the moves from right to left on the board: left and down pick the next, right and up the one
  // before.
  private static void buildMoves(int player, int roll) {
    // a square is spoke * 12 + square; the hub is 0 whatever its spoke
    int[] at = new int[72];
    int[] from = new int[72];
    int count = 1;
    at[0] = players[player].square == 0 ? 0 : players[player].spoke * 12 + players[player].square;
    from[0] = -1;
    for (int step = 0; step < roll; step++) {
      int[] nextAt = new int[72];
      int[] nextFrom = new int[72];
      int nextCount = 0;
      for (int i = 0; i < count; i++) {
        int spoke = at[i] / 12;
        int square = at[i] % 12;
        int[] links;
        if (square == 0) {
          links = new int[] {1, 13, 25, 37, 49, 61};
        } else if (square == 6) {
          links = new int[] {at[i] - 1, at[i] + 1, (spoke + 5) % 6 * 12 + 11};
        } else if (square == 11) {
          links = new int[] {at[i] - 1, (spoke + 1) % 6 * 12 + 6};
        } else {
          links = new int[] {square == 1 ? 0 : at[i] - 1, at[i] + 1};
        }
        for (int j = 0; j < links.length; j++) {
          if (links[j] != from[i]) {
            nextAt[nextCount] = links[j];
            nextFrom[nextCount++] = at[i];
          }
        }
      }
      at = nextAt;
      from = nextFrom;
      count = nextCount;
    }
    moveCount = 0;
    for (int i = 0; i < count; i++) {
      int j = 0;
      while (j < moveCount && moveList[j << 1] * 12 + moveList[(j << 1) + 1] != at[i]) {
        j++;
      }
      if (j == moveCount) {
        moveList[moveCount << 1] = at[i] / 12;
        moveList[(moveCount << 1) + 1] = at[i] % 12;
        moveOrder[moveCount] = moveCount;
        moveCount++;
      }
    }
    sortOrder(moveOrder, moveCount, 3);
    selectedMove = 0;
  }

  // Picks the next question of the category and level: the set in questionSetChoice, a question of
  // it not asked yet (usedFlags, by set slot), moving on to the next set when all were asked; the
  // answers in a random order with answerOrder[rightAnswerSlot] == 0, the right one. Loads the
  // set's strings.
  private static void pickQuestion(int category, int level) {
    questionCategory = category;
    questionLevel = level;
    int slot = category * 3 + level;
    int entry;
    int questions;
    int free = 0;
    while (true) {
      entry = category * 18 + level * 6 + questionSetChoice[slot] << 1;
      questions = (resourceTable[34 + questionSets[entry]] - questionSets[entry + 1]) / 5;
      for (int q = 0; q < questions; q++) {
        if (!usedFlags[slot * 16 + q]) {
          free++;
        }
      }
      if (free > 0) {
        break;
      }
      for (int q = 0; q < 16; q++) {
        usedFlags[slot * 16 + q] = false;
      }
      questionSetChoice[slot] = (questionSetChoice[slot] + 1) % 6;
    }
    int pick = nextRandom() % free;
    questionNumber = 0;
    while (usedFlags[slot * 16 + questionNumber] || pick-- > 0) {
      questionNumber++;
    }
    usedFlags[slot * 16 + questionNumber] = true;
    loadStrings(questionSets[entry]);
    answerCount = 4;
    for (int i = 0; i < answerCount; i++) {
      answerOrder[i] = i;
    }
    for (int i = answerCount - 1; i > 0; i--) {
      int j = nextRandom() % (i + 1);
      int swap = answerOrder[i];
      answerOrder[i] = answerOrder[j];
      answerOrder[j] = swap;
    }
    for (int i = 0; i < answerCount; i++) {
      if (answerOrder[i] == 0) {
        rightAnswerSlot = i;
      }
    }
  }

  private static void setPhase(int newPhase) {
    turnPhase = newPhase;
    phaseTime = 0;
    // Every phase starts with phaseTime 0, and targetScore and shownScore both equal the player's
    // current score.
    targetScore = players[currentPlayer].score;
    shownScore = targetScore;
    switch(turnPhase) {
      case 1:
        ++players[currentPlayer].turnsPlayed;
        computeAimPoint();
        dieRoll = nextRandom() % 6 + 1;
        rolledLevel = nextRandom() % 3;
        buildMoves(currentPlayer, dieRoll);
        playSound(1, 128, 1);
        return;
      case 2:
        hudMultiplier = players[currentPlayer].streak + 1;
        projectPoint(aimX, aimY);
        dieX = projX;
        dieY = projY;
        dieAnimTime = 0x10000;
        freeScroll = false;
        return;
      case 3:
        playSound(4, 128, 1);
        break;
      case 4:
        if (gameMode == 2) {
          pickQuestion(nextRandom() % 6, nextRandom() % 3);
        } else {
          int category;
          // squareTypes holds 12 entries per spoke. 6 means a random category, and values from 10 up
          // are used minus 10.
          if ((category = squareTypes[players[currentPlayer].spoke * 12 + players[currentPlayer].square]) == 6) {
            category = nextRandom() % 6;
          }

          if (category >= 10) {
            category -= 10;
          }

          pickQuestion(category, rolledLevel);
        }

        switch(questionCategory) {
          case 0:
            categoryColorA = 16252158;
            categoryColorB = 4760519;
            cardBodyColor = 39638;
            fadeTopColor = 4917504;
            fadeBottomColor = 16715036;
            categoryDarkColor = 746652;
            break;
          case 1:
            categoryColorA = 16513785;
            categoryColorB = 9796188;
            cardBodyColor = 9199921;
            fadeTopColor = 4917504;
            fadeBottomColor = 16715036;
            categoryDarkColor = 6110774;
            break;
          case 2:
            categoryColorA = 16252153;
            categoryColorB = 4431471;
            cardBodyColor = 105805;
            fadeTopColor = 4917504;
            fadeBottomColor = 16715036;
            categoryDarkColor = 745541;
            break;
          case 3:
            categoryColorA = 15661051;
            categoryColorB = 12475516;
            cardBodyColor = 14682238;
            fadeTopColor = 4917504;
            fadeBottomColor = 16715036;
            categoryDarkColor = 9767009;
            break;
          case 4:
            categoryColorA = 16710649;
            categoryColorB = 14192489;
            cardBodyColor = 15561524;
            fadeTopColor = 4917504;
            fadeBottomColor = 16715036;
            categoryDarkColor = 10767411;
            break;
          case 5:
            categoryColorA = 16776952;
            categoryColorB = 14669409;
            cardBodyColor = 16509980;
            fadeTopColor = 4917504;
            fadeBottomColor = 16715036;
            categoryDarkColor = 10786859;
        }

        switch(questionLevel) {
          case 0:
            levelColorA = 16715035;
            levelColorB = 10488589;
            break;
          case 1:
            levelColorA = 16715035;
            levelColorB = 10488589;
            break;
          case 2:
            levelColorA = 16715035;
            levelColorB = 10488589;
        }

        setCardState(1);
        return;
      case 128: {
        sortPlayerOrder();
        dialogScrollLine = 0;
        dialogCentered = true;
        String message;
        if (gameMode == 2) {
          message = replacePlaceholder(texts[80], players[currentPlayer].turnsPlayed + 1 + "", 4);
        } else {
          message = texts[79];
        }

        message = replacePlaceholder(message, players[currentPlayer].name, 1);
        if (gameMode != 1 && gameMode != 2) {
          message = replacePlaceholder(replacePlaceholder(message, "", 2), "1", 3);
        } else {
          message = replacePlaceholder(replacePlaceholder(message, texts[77], 2), "2", 3);
        }

        showDialog(replacePlaceholder(message, 10 + players[currentPlayer].colorPattern + "", 5));
        playSound(8, 128, 1);
        return;
      }
      case 133:
        players[currentPlayer].wedges |= 64;
        dialogScrollLine = 0;
        dialogCentered = true;
        showDialog(texts[78]);
        saveGame();
        return;
      case 138: {
        dialogScrollLine = 0;
        dialogCentered = true;
        String message = texts[81];
        if ((players[currentPlayer].wedges & 63) != 63 || players[currentPlayer].lives <= 0) {
          message = replacePlaceholder(texts[82], players[currentPlayer].score + "", 2);
        }

        showDialog(replacePlaceholder(replacePlaceholder(message, players[currentPlayer].name, 1), 10 + players[currentPlayer].colorPattern + "", 3));
        saveGame();
        newHighScore = false;

        for(int player = 0; player < playerCount; ++player) {
          int rank;
          if ((gameMode != 2 || player == currentPlayer)
              && (rank = insertScore(gameMode, players[player].name, players[player].score, players[player].colorPattern, 0, null)) >= 0) {
            newHighScore = true;

            for(int slot = 9; slot > rank; --slot) {
              rankPatterns[slot] = rankPatterns[slot - 1];
            }

            rankPatterns[rank] = players[player].colorPattern;
            if (rank < 3) {
              if ((settings[4] & 2) == 0) {
                newAchievements |= 2;
                settings[4] |= 2;
                saveOptions();
              }

              if ((settings[4] & 4) == 0) {
                // Bits 3 to 5 of settings[4] record a top-three finish for each gameMode value 0 to 2.
                // When all three are set (56), bit 2 and achievement flag 4 are earned. This is
                // checked only until bit 2 is set.
                settings[4] |= 1 << 3 + gameMode;
                if ((settings[4] & 56) == 56) {
                  newAchievements |= 4;
                  settings[4] |= 4;
                }
                saveOptions();
              }
            }
          }
        }

        if ((players[currentPlayer].wedges & 63) == 63 && players[currentPlayer].lives > 0) {
          playSound(0, 128, 1);
          return;
        }
        break;
      }
      case 140: {
        dialogScrollLine = 0;
        dialogCentered = true;
        StringBuffer text;
        (text = new StringBuffer()).append('\u0016');
        text.append(texts[91]);
        text.append("\n\n");
        text.append('\u001b');
        text.append(10 + players[currentPlayer].colorPattern);
        text.append(":");
        text.append(players[currentPlayer].name);
        text.append('\u001b');
        text.append(":");
        text.append("\n");
        if (gameMode != 2) {
          text.append(replacePlaceholder(texts[93], players[currentPlayer].score + "", 1));
          text.append("\n");
        }

        text.append(replacePlaceholder(texts[94], players[currentPlayer].rightAnswers + "", 1));
        text.append("\n");
        if (gameMode != 2) {
          text.append(replacePlaceholder(texts[95], players[currentPlayer].rightAnswers + players[currentPlayer].wrongAnswers + "", 1));
          text.append("\n");
          text.append(replacePlaceholder(texts[96], players[currentPlayer].rightAnswers * 100 / (players[currentPlayer].rightAnswers + players[currentPlayer].wrongAnswers) + "", 1));
          text.append("\n");
        }

        dialogCentered = false;
        showDialog(text.toString());
        return;
      }
      case 141:
        showStats();
        return;
      case 142:
        showRanking();
        return;
      case 148:
        if (playerCount > 1) {
          setPhase(142);
          return;
        }
        setPhase(140);
        return;
      case 150:
        dialogScrollLine = 0;
        dialogCentered = true;
        dialogCentered = false;
        showDialog((newAchievements & 1) != 0 ? texts[97] : ((newAchievements & 2) != 0 ? texts[98] : texts[99]));
        return;
      default:
        break;
    }
  }

  /**
   * Searches the players after currentPlayer, wrapping round, with currentPlayer itself last. Returns the
   * first player that is not outOfGame, or -1 when all are.
   */
  private static int findNextActivePlayer() {
    for(int step = 1; step <= playerCount; ++step) {
      int player = (currentPlayer + step) % playerCount;
      if (!players[player].outOfGame) {
        return player;
      }
    }

    return -1;
  }

  private static void advancePhase() {
    switch(turnPhase) {
      case 1:
        setPhase(2);
        return;
      case 3:
        if (players[currentPlayer].square == 9) {
          setPhase(1);
          return;
        }
        setPhase(4);
        playSound(4, 128, 1);
        return;
      case 4:
        if (players[currentPlayer].wedges == 63) {
          setPhase(133);
          return;
        }
        break;
      case 150:
        // clears the lowest pending achievement bit
        newAchievements &= newAchievements - 1;
      case 21:
        if (newAchievements != 0) {
          setPhase(150);
          return;
        }

        leavingGame = true;
        return;
      case 128:
        players[currentPlayer].lifeLost = false;
        if (gameMode == 2) {
          setPhase(4);
          return;
        }
        setPhase(1);
        return;
      case 133:
        break;
      case 138: {
        int next;
        if ((next = findNextActivePlayer()) == -1) {
          setPhase(148);
          return;
        }

        currentPlayer = next;
        setPhase(128);
        saveGame();
        return;
      }
      case 140:
        setPhase(141);
        return;
      case 141:
      case 142:
        if (newHighScore) {
          openScoreTable(gameMode, true, false);
          setPhase(21);
          return;
        }

        leavingGame = true;
        return;
      default:
        setPhase(turnPhase + 1);
        return;
    }

    // end of a turn: decide who plays next
    int sameTurn = 0;
    // A player that keepsTurn and is not outOfGame keeps the turn, and its turnsPlayed is not increased.
    if (players[currentPlayer].keepsTurn && !players[currentPlayer].outOfGame) {
      sameTurn = 1;
    }

    if (sameTurn == 0) {
      ++players[currentPlayer].turnsPlayed;
    }

    if (players[currentPlayer].outOfGame) {
      setPhase(138);
      return;
    }

    int next;
    if ((next = findNextActivePlayer()) == -1) {
      setPhase(148);
      return;
    }

    if (sameTurn != 0) {
      next = currentPlayer;
    }

    // With gameMode 0, landing back on currentPlayer also counts as keeping the turn.
    if (gameMode == 0 && currentPlayer == next) {
      sameTurn = 1;
    }

    currentPlayer = next;
    // A kept turn goes straight to phase 4 (gameMode 2) or phase 1. Changing player always passes
    // through phase 128 first.
    if (gameMode == 2) {
      if (sameTurn != 0) {
        setPhase(4);
      } else {
        setPhase(128);
      }
    } else if (sameTurn != 0) {
      setPhase(1);
    } else {
      setPhase(128);
    }

    saveGame();
  }

  // Each entry packs a flag in bit 0, a counter in bits 1-4 and another from bit 5 up.
  private static void setPatternTaken(int pattern, boolean taken) {
    patternSlots[pattern] = (taken ? 1 : 0) | patternSlots[pattern] & 0xfffe;

    for(int above = pattern - 1; above >= 0; --above) {
      int value = patternSlots[above];
      patternSlots[above] = (value >> 5) + (taken ? -1 : 1) << 5 | value & 31;
    }

    for(int below = pattern + 1; below < 9; ++below) {
      int value = patternSlots[below];
      patternSlots[below] = (value >> 1 & 15) + (taken ? -1 : 1) << 1 | value & 481;
    }

  }

    private static void drawLayout(int font, int x, int y, int line)
    {
        if (!layoutReady)
        {
            return;
        }

        // Save original color
        int savedColor = graphics.getColor();
        int baseFont = font;
        int index = 0;
        short top = lineBreaks[line];
        // Without a last line, the window extends to viewHeight + 1.
        int bottom = viewEndLine >= 0 ? (int) lineBreaks[viewEndLine] : viewHeight + 1;

        // Draw text entries; negative entries switch the font (below 16383) or the colour
        while (index < commandCount)
        {
            if (drawCommands[index] < 0)
            {
                int code = -drawCommands[index] - 1;

                if (code < 16383)
                {
                    font = code == 0 ? baseFont : styleFont(layoutMode, code);
                }
                else
                {
                    code -= 16383;
                    int color;

                    if (code == 0)
                    {
                        color = savedColor;
                    }
                    else if (layoutMode == 1)
                    {
                        color = 0;
                    }
                    else if (layoutMode == 2)
                    {
                        color = code - 1 == selectedAnswer ? 16777215 : 0;
                    }
                    else if (layoutMode == 3)
                    {
                        if (code == 1)
                        {
                            color = 16777215;
                        }
                        else if (code == 2)
                        {
                            // Switches between two colours every 100 of cardStateTime.
                            color = cardStateTime % 200 < 100 ? 16773275 : 11187917;
                        }
                        else if (code == 3)
                        {
                            // fade ramps from 0 at cardStateTime 2000 to 256 at 3000. At 2500 it is
                            // 128, the midpoint of the blend. Code 4 resets outlineColor.
                            int fade = cardStateTime < 2000 ? 0 : (cardStateTime - 2000 << 8) / 1000;
                            int target = -5960946;
                            outlineColor = (0 * (256 - fade) + (target & 0xff00ff) * fade & ~0xff00ff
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
                            outlineColor = 0;
                            color = 11187917;
                        }
                    }
                    else if (layoutMode == 10)
                    {
                        // (currentTime << 8) / 1000 advances 256 table entries per second, one full
                        // turn of the 512-entry table every two seconds.
                        color = setupCursor == code - 1
                                ? blendColor(4983040, 16777215, sineTable[(currentTime << 8) / 1000 & 0x1ff] + 1024 >> 3)
                                : 11187917;
                    }
                    else if (layoutMode == 11)
                    {
                        color = code == 1 ? 16777215 : 65535;
                    }
                    else if (layoutMode == 12)
                    {
                        color = code == 1 ? 16777215 : code >= 10 && code < 19 ? playerColors[code - 10] : 11187917;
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

                    graphics.setColor(color);
                }

                index++;
                continue;
            }

            // A text entry is six shorts: start and length in layoutSource, x, y, and at +5 its
            // height. Entries must be ordered by y, because the loop stops at the first row at or
            // past bottom.
            int rowY = drawCommands[index + 3] - top;

            // Below draw window
            if (rowY >= bottom)
            {
                break;
            }

            // Rows above the window are skipped. The first row that does not fit fully within
            // viewHeight ends the text pass.
            if (rowY >= 0 && rowY <= viewHeight - drawCommands[index + 5])
            {
                int textY = rowY + y;
                int textX = x + drawCommands[index + 2];
                short start = drawCommands[index];
                drawString(font, layoutSource.substring(start, start + drawCommands[index + 1]), textX, textY, 20);
            }
            else if (rowY >= 0)
            {
                break;
            }

            index += 6;
        }

        // Draw non-text symbols and sprites
        int rowY;
        for (int i = 0; i < imageOpCount && (rowY = imageOps[i + 2] - top) < bottom; i += 4)
        {
            if (rowY >= -imageOps[i + 3] && rowY < viewHeight)
            {
                int itemX = x + imageOps[i + 1];
                short item = imageOps[i];
                int itemY = rowY + y;

                if (layoutMode == 10)
                {
                    if (itemY >= 3 * (fontHeight(0) >> 2) + fontHeight(0) && itemY + fontHeight(1024)
                            <= 3 * (fontHeight(0) >> 2) + fontHeight(0)
                            + (screenHeight - 1 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0))))
                    {
                        // item >> 2 is the row and the low two bits are the kind. Row 0 holds the
                        // count (item 1) and its arrows (items 2 and 3). Row r >= 1 belongs to
                        // player r - 1. setupCursor 1 is the count row, and player p's row is p +
                        // 2.
                        if ((item & 3) == 2)
                        {
                            boolean show = false;
                            if (item == 2 && setupCursor == 1 && playerCount > 1)
                            {
                                show = true;
                            }
                            if (setupCursor > 1 && setupCursor == 1 + (item >> 2) && editedPlayer < 0
                                    && ((settings[4] & 7) != 0 || playerCount < 6))
                            {
                                show = true;
                            }
                            if (show)
                            {
                                drawImage(2, itemX, itemY, 20, 2);
                            }
                        }
                        else if ((item & 3) == 3)
                        {
                            boolean show = false;
                            if (item == 3 && setupCursor == 1 && playerCount < 6)
                            {
                                show = true;
                            }
                            if (setupCursor > 1 && setupCursor == 1 + (item >> 2) && editedPlayer < 0
                                    && ((settings[4] & 7) != 0 || playerCount < 6))
                            {
                                show = true;
                            }
                            if (show)
                            {
                                drawImage(2, itemX, itemY, 20, 0);
                            }
                        }
                        else if (item == 1)
                        {
                            graphics.setColor(setupCursor == 1
                                    ? blendColor(4983040, 16777215, sineTable[(currentTime << 8) / 1000 & 0x1ff] + 1024 >> 3)
                                    : 11187917);
                            drawString(1024, "" + playerCount, itemX, itemY, 20);
                        }
                        else
                        {
                            int player = (item >> 2) - 1;

                            if ((item & 3) == 1)
                            {
                                if (player < playerCount)
                                {
                                    drawImage(3 + players[player].colorPattern, itemX + 2, itemY, 20, 0);
                                }
                            }
                            else if (editedPlayer == player)
                            {
                                // Name being edited, with a cursor
                                graphics.setColor(blendColor(4983040, 16777215,
                                        sineTable[(currentTime << 8) / 1000 & 0x1ff] + 1024 >> 3));
                                // inputText is the live prompt text, with "_" as the cursor.
                                drawString(1024, inputText + "_", itemX, itemY, 20);
                            }
                            else if (player < playerCount)
                            {
                                if (setupCursor == player + 2)
                                {
                                    graphics.setColor(blendColor(4983040, 16777215,
                                            sineTable[(currentTime << 8) / 1000 & 0x1ff] + 1024 >> 3));
                                }
                                else
                                {
                                    graphics.setColor(playerColors[players[player].colorPattern]);
                                }
                                drawString(1024, "" + players[player].name, itemX, itemY, 20);
                            }
                        }
                    }
                }
                else if (layoutMode == 11)
                {
                    if (itemY >= 4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024)
                            && itemY + fontHeight(1024) <= 4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024)
                            + (screenHeight - 1 - fontHeight(0) - (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024))))
                    {
                        int row = item - 2 >> 1;

                        if ((item & 1) == 0)
                        {
                            // When scoreTableInteractive is set or the colour index is negative, the plain
                            // colour is used.
                            if (!scoreTableInteractive && rankPatterns[row] >= 0)
                            {
                                graphics.setColor(playerColors[rankPatterns[row]]);
                            }
                            else
                            {
                                graphics.setColor(11187917);
                            }
                            drawString(1024, replacePlaceholder(replacePlaceholder(texts[40], "" + (row + 1), 1), scoreNames[row], 2),
                                    itemX, itemY, 20);
                        }
                        else
                        {
                            if (!scoreTableInteractive && rankPatterns[row] >= 0)
                            {
                                graphics.setColor(playerColors[rankPatterns[row]]);
                            }
                            else
                            {
                                graphics.setColor(11187917);
                            }
                            drawString(1024, "" + scoreInts[row], itemX + 59, itemY, 24);
                        }
                    }
                }
                else if (layoutMode == 12)
                {
                    drawInlineItem(item, itemX, itemY);
                }
                else if (layoutMode == 3)
                {
                    drawResultItem(item, itemX, itemY);
                }
            }
            else if (rowY >= 0)
            {
                break;
            }
        }

        // Restore original color
        graphics.setColor(savedColor);
    }

    private static String runPrompt(String prompt, String initial, int maxLength, int flags)
    {
        multiTapChars = readBlock(0, 0, 51, (byte[]) null);
        multiTapStarts = readBlock(0, 51, 11, (byte[]) null);

        inputMaxLength = 8;

        if (initial == null)
        {
            inputText = "";
        }
        else
        {
            inputText = initial;
        }

        tapCycleIndex = 0;
        textEntryActive = true;
        inputConfirmed = false;
        lastTapDigit = -1;
        lastTapTime = currentTime;

        // gameActive is restored afterwards. Keys are cleared so that a key still held from before
        // does not enter text.
        boolean savedActive = gameActive;
        gameActive = false;
        resetKeys();

        repaintRequested = true;
        fullRedraw = true;

        while (!inputConfirmed && gameThread != null)
        {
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

            updateClock();

            processKeys();

            if (gameThread == null)
            {
                break;
            }
            instance.repaintNow();

            // Waits until framePainted is set and no new repaint was requested, so each input step is
            // shown before the next.
            do
            {
                repaintNeeded = false;

                try
                {
                    Thread.yield();
                }
                catch (Exception e)
                {
                }
            }
            while (!framePainted || repaintNeeded);

            // repaintRequested stays set only for the first pass.
            repaintRequested = false;
        }

        multiTapChars = null;
        multiTapStarts = null;
        textEntryActive = false;
        gameActive = savedActive;

        return inputText;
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

    private static int hashInt(int value)
    {
        int m = (value << 13) ^ value;
        return ((m * ((m * m * 15731) + 789221)) + 1376312589) & 0x7fffffff;
    }

    private static int sqrtFixed(int value)
    {
        int lastX = value;
        int nextX;

        while (true)
        {
            if (lastX == 0)
            {
                lastX = 1;
            }

            nextX = (lastX + ((value << 8) / lastX)) >> 1;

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
        if (x >= screenWidth || x + w < 0 || y >= screenHeight || y + h < 0 || w < 0 || h < 0)
        {
            return;
        }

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
            if (py >> 8 >= screenHeight)
            {
                return;
            }

            graphics.setColor(((curR << 8) & 0xff0000) | (curG & 0xff00) | ((curB >> 8) & 0xff));

            graphics.fillRect(x, py >> 8, w, rowH);

            curR += dR;
            curG += dG;
            curB += dB;
            py += stepSize;
        }
    }

    // Blends c1 towards c2 by c2Factor/256
    private static int blendColor(int c1, int c2, int c2Factor)
    {
        return ((c1 & 0xff00ff) * (256 - c2Factor) + (c2 & 0xff00ff) * c2Factor & ~0xff00ff
                | 2304 * (256 - c2Factor) + (c2 & 0xff00) * c2Factor & 0xff0000) >> 8;
    }

    private static void clearEffects()
    {
        for (int i = 0; i < 20; i++)
        {
            effectActive[i] = 0;
        }

        nextEffectSlot = 0;
    }

    private static void addEffect(int kind, int x, int y)
    {
        int i = nextEffectSlot++;

        if (nextEffectSlot >= 20)
        {
            nextEffectSlot = 0;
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
                        int age = 3400 - life;

                        // Burst of 25 particles, each with its own hashed direction and speed
                        for (int j = 0; j < 25; j++)
                        {
                            if (age <= 2550 + (hashInt(j * 3787 + 671) >> 1) % 850)
                            {
                                int angle = hashInt(baseX + j * 2342 + 241) >> 1 & 0x1ff;
                                int speed = (hashInt(baseX + j * 6543 + 645) >> 1 & 0x3fff) >> 1;
                                int launchX = sineTable[angle] * speed >> 10;
                                int launchY = -4000 + (sineTable[angle + 128 & 0x1ff] * speed >> 10);
                                int driftAngle = hashInt(baseX + j * 7653 + 4654) >> 1 & 0x1ff;
                                int driftSpeed = (hashInt(baseX + j * 2343 + 8753) >> 1 & 0x3fff) >> 1;
                                int driftX = sineTable[driftAngle] * driftSpeed >> 10;
                                int driftY = sineTable[driftAngle + 128 & 0x1ff] * driftSpeed >> 10;
                                int speedX = launchX + (driftX * sineTable[(age >> 4) + 127 & 0x1ff] >> 12);
                                int speedY = launchY + (driftY * sineTable[(age >> 4) + 127 & 0x1ff] >> 12);
                                int px = baseX + ((speedX * age >> 15) * screenWidth >> 10);
                                // The age squared term pulls particles downward over time.
                                // Distances scale with screenWidth, so the burst covers the same
                                // share of any screen.
                                int py = baseY + ((speedY * age + (age * 293 >> 8) * age >> 15) * screenWidth >> 10);

                                int size = 2 - (age - (hashInt(baseX + j) & 0x3ff) << 2) / 3400;
                                if (size > 2)
                                {
                                    size = 2;
                                }
                                if (size < 0)
                                {
                                    size = 0;
                                }

                                int frame = 2 - size;
                                if (frame < 2)
                                {
                                    frame = 1 - frame;
                                }

                                drawImage(frame + 12, px, py, 3, 0);
                            }
                        }

                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static int categoryColor(int category)
    {
        switch (category)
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
        return (((span - t) * a) + (t * b)) / span;
    }

    private static int blendWeighted(int a, int b, int t, int span)
    {
        int w = sineTable[((t << 7) / span) & 511] >> 2;
        return ((256 - w) * a + w * b) >> 8;
    }

    private static void projectSquare(int spoke, int square)
    {
        int phase = 0;
        // amp is 50 at square 1 and grows by 27 per square: square 3 gives 104 and square 5 gives 158.
        // Above square 5 it is fixed at 197 and phase shifts instead.
        int amp = (square > 1 ? 1 : square) * 50 + (square - 1 < 0 ? 0 : square - 1) * 27;

        if (square > 5)
        {
            amp = 197;
            phase = (square > 6 ? 1 : 0) * 17 + (square > 7 ? square - 7 : 0) * 13;
        }

        // (spoke << 9) / 6 spaces steps a sixth of the 512-entry table apart, so six steps make one
        // turn. Adding 128 is a quarter turn.
        int cos = sineTable[(spoke << 9) / 6 + phase & 0x1ff] * amp >> 10;
        int sin = sineTable[(spoke << 9) / 6 + phase + 128 & 0x1ff] * amp >> 10;
        int px = cos * lerpInt(1270, 1543, sin + 98, 197) / 1024;
        int py = sin * lerpInt(737, 888, sin + 98, 197) / 1024;
        py -= 43;

        projX = px;
        projY = py;
    }

    /**
     * Applies the same scaling as projectSquare to a given point.
     */
    private static void projectPoint(int x, int y)
    {
        int px = x * lerpInt(1270, 1543, y + 98, 197) / 1024;
        int py = y * lerpInt(737, 888, y + 98, 197) / 1024;

        py -= 43;

        projX = px;
        projY = py;
    }

    private static void centerCameraOn(int spoke, int square, boolean ignored)
    {
        projectSquare(spoke, square);
        moveCamera(projX, projY, false);
    }

    private static int clampCameraX(int x, int shift)
    {
        int minX;
        int maxX;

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
        // Targets are stored negated. cameraOffsetX and cameraOffsetY jump only when instant is set.
        // cameraTimer restarts only when the target actually changes.
        x = clampCameraX(x, 0);
        y = clampCameraY(y, 0);

        cameraStartX = cameraOffsetX;
        cameraStartY = cameraOffsetY;

        if (instant)
        {
            cameraOffsetX = -x;
            cameraOffsetY = -y;
        }

        if (cameraTargetX != -x || cameraTargetY != -y)
        {
            cameraTimer = 1000;
        }

        cameraTargetX = -x;
        cameraTargetY = -y;
    }

    // key 1: the order pieces are drawn in, from the back of the board (smallest projected y) to
    // the front; key 2: the ranking, highest score first; key 3: the moves in moveList, from right
    // to left on the board. Sorts order[0..count-1] in place.
    private static void sortOrder(int[] order, int count, int key)
    {
        int[] keys = new int[count];
        for (int i = 0; i < count; i++)
        {
            if (key == 1)
            {
                projectSquare(players[order[i]].spoke, players[order[i]].square);
                keys[i] = projY;
            }
            else if (key == 3)
            {
                projectSquare(moveList[order[i] << 1], moveList[(order[i] << 1) + 1]);
                keys[i] = -projX;
            }
            else
            {
                keys[i] = -players[order[i]].score;
            }
        }
        // insertion sort, stable, so equal keys keep their order
        for (int i = 1; i < count; i++)
        {
            int value = order[i];
            int k = keys[i];
            int j = i - 1;
            for (; j >= 0 && keys[j] > k; j--)
            {
                order[j + 1] = order[j];
                keys[j + 1] = keys[j];
            }
            order[j + 1] = value;
            keys[j + 1] = k;
        }
    }

    private static int colorOf(int pattern)
    {
        return playerColors[pattern];
    }

    // The players' pieces on their squares, back to front; the piece on the move hops from its
    // old square in phase 3. With showDie the die and its shadow are drawn among them.
    private static void drawPieces(boolean showDie)
    {
        // the shadows first, the die's under the pieces', then the pieces, and the die on top
        if (showDie)
        {
            drawDie(true);
        }
        for (int pass = 0; pass < 2; pass++)
        {
            for (int i = 0; i < playerCount; i++)
            {
                Options player = players[playerOrder[i]];
                projectSquare(player.spoke, player.square);
                int x = projX;
                int y = projY;
                int raise = 0;
                if (turnPhase == 3 && playerOrder[i] == currentPlayer && phaseTime < moveDuration)
                {
                    projectSquare(moveFromSpoke, moveFromSquare);
                    x = lerpInt(projX, x, phaseTime, moveDuration);
                    y = lerpInt(projY, y, phaseTime, moveDuration);
                    // a hop up to 24 pixels high over the whole move
                    raise = 96 * phaseTime / moveDuration * (moveDuration - phaseTime) / moveDuration;
                }
                drawBadge(x + cameraOffsetX + (screenWidth >> 1), y + cameraOffsetY + (screenHeight >> 1), 0,
                        player.colorPattern, player.wedges, raise, pass == 0);
            }
        }
        if (showDie)
        {
            drawDie(false);
        }
    }

    // The squares the roll reaches: a mark on each under the pieces, and over them a pointer on
    // the one selected.
    private static void drawMoves(boolean under)
    {
        for (int i = 0; i < moveCount; i++)
        {
            if (under || i == selectedMove)
            {
                projectSquare(moveList[moveOrder[i] << 1], moveList[(moveOrder[i] << 1) + 1]);
                drawImage(under ? 59 : 60, projX + cameraOffsetX + (screenWidth >> 1),
                        projY + cameraOffsetY + (screenHeight >> 1), under ? 3 : 33, 0);
            }
        }
    }

    private static void sortPlayerOrder()
    {
        sortOrder(playerOrder, playerCount, 1);
    }

    private static void drawBadge(int x, int y, int spriteSet, int pattern, int wedges, int raiseOffset, boolean shadow)
    {
        if (shadow)
        {
            drawImage(128, x + (raiseOffset * -56 / 256 - 7), y + (raiseOffset * -56 / 256 + 3), 3, 0);

            return;
        }

        // Each spriteSet has nine sprites starting at 71 and six mark sprites starting at 98.
        // badgeOffsets holds an x,y pair per mark.
        drawImage(71 + (spriteSet * 9) + pattern, x, y - raiseOffset, 10, 0);
        drawImage(71 + (spriteSet * 9) + pattern, x, y - raiseOffset, 6, 4);

        int width = getImageWidth(71 + (spriteSet * 9));
        int height = getImageHeight(71 + (spriteSet * 9));

        for (int j = 0; j < 6; j++)
        {
            // Bit j of wedges, for j in 0..5, shows mark j.
            if ((wedges & 1 << j) != 0)
            {
                drawImage(
                    98 + (spriteSet * 6) + j,
                    x - width + badgeOffsets[((spriteSet * 6) + j) << 1],
                    y - raiseOffset - (height >> 1) + badgeOffsets[(((spriteSet * 6) + j) << 1) + 1],
                    20,
                    0);
            }
        }
    }

    private static void drawDie(boolean shadowOnly)
    {
        int frame;
        int face;
        int flip;
        int lift = 0;

        // Falls from 131072 to exactly 0 at dieAnimTime 32768, since 32768 squared >> 13 is 131072.
        if (dieAnimTime < 32768)
        {
            lift = 131072 - ((dieAnimTime * dieAnimTime) >> 13);
        }
        else if (dieAnimTime < 56768)
        {
            // A second, smaller hop. It peaks at 32000 when dieAnimTime is 44768 and lands again at
            // 56768, where d is 12000.
            int d = dieAnimTime - 32768 - 12000;
            lift = 32000 - (d * d << 1) / 9000;
        }

        if (shadowOnly)
        {
            drawImage(
                21,
                dieX - ((lift * 43) >> 18) + cameraOffsetX + (screenWidth >> 1) - 10,
                dieY - ((lift * 43) >> 18) + cameraOffsetY + (screenHeight >> 1),
                3,
                0);

            return;
        }

        // Until 60768 the variant is re-picked every 1500 from a hash of the time slot, so it
        // holds steady within a slot. After that it settles on dieRoll - 1, which must fall in
        // 0..5.
        if (dieAnimTime < 60768)
        {
            frame = dieAnimTime / 3000 & 1;
            face = hashInt(dieAnimTime / 1500) / 2 % 6;
            flip = dieAnimTime / 1500 & 1;
        }
        else
        {
            frame = 0;
            face = dieRoll - 1;
            flip = 0;
        }

        drawImage(
            22 + (frame * 6) + face,
            dieX + cameraOffsetX + (screenWidth >> 1),
            dieY + cameraOffsetY + (screenHeight >> 1) + 10 - ((lift * 120) >> 16),
            33,
            flip);
    }

	private static void openPlayerSetup() {
		setupCursor = 0;
		setupScrollLine = 0;
		editedPlayer = -1;
		charWidthM = stringWidth(1024, "M");
		// each entry packs two spacing values into one int
		for (int i = 0; i < 9; i++) {
			patternSlots[i] = i << 1 | 8 - i << 5;
		}
		for (int i = 0; i < playerCount; i++) {
			setPatternTaken(players[i].colorPattern, true);
		}
		for (int i = 0; i < 3; i++) {
			if ((settings[4] & 1 << i) == 0) {
				setPatternTaken(i + 6, true);
			}
		}

		StringBuffer text = new StringBuffer();
		text.append('\030');
		text.append('\026');
		text.append('\033');
		text.append("1:");
		text.append(texts[23]);
		text.append('\030');
		text.append("\n");
		text.append('\030');
		text.append('\024');
		text.append('\031');
		text.append("2:");
		text.append('\025');
		text.append('\031');
		text.append("3:");
		text.append('\026');
		text.append('\033');
		text.append("2:");
		text.append(texts[37]);
		text.append('\030');
		text.append("\n");
		for (int i = 0; i < 6; i++) {
			int row = i + 1 << 2;
			text.append('\030');
			text.append('\024');
			text.append('\031');
			text.append(row);
			text.append(":");
			text.append('\025');
			text.append('\031');
			text.append(row + 2);
			text.append(":");
			text.append('\031');
			text.append(row + 1);
			text.append(":");
			text.append('\031');
			text.append(row + 3);
			text.append(":");
			text.append('\030');
			text.append("\n");
		}

		text.append('\030');
		text.append('\030');

		layoutLines(10, 1024, text.toString(), screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
				screenHeight - 1 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0)), true, false);
		new StringBuffer();
	}

	private static void drawPlayerSetup() {
		outlineColor = 0;
		graphics.setColor(11187917);
		drawLayout(1024, screenWidth >> 5, 3 * (fontHeight(0) >> 2) + fontHeight(0), setupScrollLine);
		if (highlightBlocks[(2 + playerCount) * 3 + 1] > screenHeight - 1 - fontHeight(0)
				- (3 * (fontHeight(0) >> 2) + fontHeight(0))) {
			if (setupScrollLine > 0)
				drawImage(2, screenWidth >> 1, screenHeight - 9 - 1, 33, 3);

			if (setupCursor < 1 + playerCount)
				drawImage(2, screenWidth >> 1, screenHeight - 9, 17, 1);
		}

		int leftKey = -1;
		int rightKey = 5;

		// In edit mode the soft keys are always 24 and 25. Otherwise setupCursor 1 gets no left
		// key.
		if (editedPlayer < 0) {
			if (setupCursor == 0)
				leftKey = 4;
			else if (setupCursor > 1)
				leftKey = 6;
		} else {
			leftKey = 24;
			rightKey = 25;
		}

		drawSoftKeys(leftKey, rightKey);
	}

	private static void savePlayersAndStart() {

		try {
			saveByteOutput = new ByteArrayOutputStream();
			saveDataOutput = new DataOutputStream(saveByteOutput);
			// This always writes six entries whatever playerCount is, so players needs at least
			// six. writeByte keeps only the low 8 bits of colorPattern.
			for (int i = 0; i < 6; i++) {
				saveDataOutput.writeUTF(players[i].name);
				saveDataOutput.writeByte(players[i].colorPattern);
			}

			byte buf[] = saveByteOutput.toByteArray();
			saveByteOutput = null;
			saveDataOutput = null;
			writeRecord("n", buf);
		} catch (Exception ignored) {
		}

		if (savedGame != null)
			savedGame = null;
		stopAllSounds();
		leaveMenu = true;
	}

	private static void openScoreTable(int id, boolean updated, boolean active) {
		scoreTableMode = id;
		scoreTableInteractive = active;
		scoreTableRow = 0;

		loadScores(scoreTableMode);

		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			text.append('\030');
			text.append('\024');
			text.append('\031');
			text.append(2 + (i << 1));
			text.append(":");
			text.append('\025');
			text.append('\031');
			text.append(2 + (i << 1) + 1);
			text.append(":");
			text.append('\030');
			text.append("\n");
		}

		text.append('\030');
		text.append('\030');

		layoutLines(11, 1024, text.toString(), screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
				screenHeight - 1 - fontHeight(0) - (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024)), true,
				false);
	}

	private static void drawScoreTable() {

		drawHeader(false);

		graphics.setColor(11187917);
		outlineColor = 0;
		drawString(1024, texts[20], screenWidth >> 1, fontHeight(0) >> 2, 17);
		graphics.setColor(16777215);
		outlineColor = 0;
		drawString(1024, texts[33 + scoreTableMode], screenWidth >> 1, 3 * (fontHeight(0) >> 2) + fontHeight(0), 17);
		if (scoreTableInteractive) {
			drawImage(2, screenWidth >> 5, 3 * (fontHeight(0) >> 2) + fontHeight(0) + (fontHeight(1024) >> 1), 6, 2);
			drawImage(2, screenWidth - (screenWidth >> 5),
					3 * (fontHeight(0) >> 2) + fontHeight(0) + (fontHeight(1024) >> 1), 10, 0);
		}

		graphics.setColor(11187917);
		drawLayout(1024, screenWidth >> 5, 4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024),
				highlightBlocks[(scoreTableRow) * 3]);
		if (layoutHeight > screenHeight - 1 - fontHeight(0) - (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024))) {
			if (scoreTableRow > 0)
				drawImage(2, screenWidth >> 1, screenHeight - 9 - 1, 33, 3);

			if (layoutHeight - highlightBlocks[(scoreTableRow + 1) * 3 + 1] > screenHeight - 1 - fontHeight(0)
					- (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024)))
				drawImage(2, screenWidth >> 1, screenHeight - 9, 17, 1);
		}

		if (scoreTableInteractive) {
			drawSoftKeys(-1, 5);
			return;
		}
		drawSoftKeys(32, 5);
	}

	private static void scrollScoreTableUp() {
		if (scoreTableRow > 0)
			scoreTableRow--;
	}

	private static void scrollScoreTableDown() {
		// This uses the same test as the down arrow in drawScoreTable, so the row only advances
		// while the text below the next row still overflows the visible height.
		if (layoutHeight - highlightBlocks[(scoreTableRow + 1) * 3 + 1] > screenHeight - 1 - fontHeight(0)
				- (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024)))
			scoreTableRow++;
	}

	/**
	 * Only mode 3, or mode 2 when code is one past selectedAnswer, returns 1024. Every other case
	 * returns 0.
	 */
	private static int styleFont(int mode, int code) {
		if (mode == 1) {

			return 0;
		}
		if (mode == 2) {

			if (code - 1 == selectedAnswer) {

				return 1024;
			}
			return 0;
		}
		if (mode == 3) {

			return 1024;
		}
		if (mode == 10) {

			return 0;
		}

		if (mode == 11) {

			return 0;
		}
		return 0;
	}

	private static void drawLoadingSpinner() {
		int xs[] = { -2, 0, 2, 2, 0, -2 }, ys[] = { 1, 2, 1, -1, -2, -1 }, sectorColors[] = { 16777215, 16767965, 16758715, 16749464,
				16740214, 16730964 };
		graphics.setColor(16715036);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < 6; i++) {

			int y = -ys[i], x = -xs[i];
			graphics.setColor(sectorColors[(i + spinFrame) % 6]);
			graphics.fillArc((screenWidth >> 1) - (screenWidth * 3 >> 3 >> 1) + x,
					(screenHeight >> 1) - (screenWidth * 3 >> 3 >> 1) + y, screenWidth * 3 >> 3, screenWidth * 3 >> 3,
					i * 60, 60);
		}

		graphics.setColor(0);
		drawString(0, texts[18], (screenWidth >> 1) - 1, (screenHeight >> 1) + (screenWidth * 3 >> 3 >> 1) + 7, 17);
		graphics.setColor(11187917);
		drawString(0, texts[18], screenWidth >> 1, (screenHeight >> 1) + (screenWidth * 3 >> 3 >> 1) + 6, 17);
		spinFrame++;
	}

	private static void loadSavedGame() {
		try {
			saveByteInput = new ByteArrayInputStream(savedGame);
			saveDataInput = new DataInputStream(saveByteInput);
			// The first two bytes are the gameMode and playerCount that saveGame wrote; they are
			// skipped, and the current playerCount decides how many players are read.
			saveDataInput.readByte();
			saveDataInput.readByte();
			currentPlayer = saveDataInput.readByte();
			turnPhase = saveDataInput.readByte();
			for (int i = 0; i < playerCount; i++) {
				Options player = players[i];
				// Fields are read in the same order saveGame writes them. A short record stops
				// the reads for that player, and any fields not yet read keep their old values.
				try {
					player.outOfGame = saveDataInput.readBoolean();
					player.keepsTurn = saveDataInput.readBoolean();
					player.locked = saveDataInput.readBoolean();
					player.lifeLost = saveDataInput.readBoolean();
					player.lives = saveDataInput.readInt();
					player.colorPattern = saveDataInput.readInt();
					player.wedges = saveDataInput.readInt();
					player.square = saveDataInput.readInt();
					player.spoke = saveDataInput.readInt();
					player.score = saveDataInput.readInt();
					player.streak = saveDataInput.readInt();
					player.turnsPlayed = saveDataInput.readInt();
					player.rightAnswers = saveDataInput.readInt();
					player.wrongAnswers = saveDataInput.readInt();
				} catch (Exception ignored) {
				}
			}

			saveByteInput = null;
			saveDataInput = null;
		} catch (Exception ignored) {
		}
	}

	private static void saveGame() {
		int resumePlayer = currentPlayer;
		// In phase 138 the saved item is the next active player. With gameMode 0, nothing is
		// saved.
		if (turnPhase == 138) {
			resumePlayer = findNextActivePlayer();
			if (gameMode == 0)
				resumePlayer = -1;
		}

		// -1 means there is nothing to resume, so the saved record is removed
		if (resumePlayer != -1) {
			if (savedGame != null)
				savedGame = null;
			try {
				saveByteOutput = new ByteArrayOutputStream();
				saveDataOutput = new DataOutputStream(saveByteOutput);

				// Each header field is stored as one byte, so only its low 8 bits survive the
				// round trip. The byte order here must match loadSavedGame.
				saveDataOutput.writeByte((byte) gameMode);
				saveDataOutput.writeByte((byte) playerCount);
				saveDataOutput.writeByte((byte) resumePlayer);
				saveDataOutput.writeByte((byte) turnPhase);

				for (int i = 0; i < playerCount; i++) {
					Options player = players[i];
					try {
						saveDataOutput.writeBoolean(player.outOfGame);
						saveDataOutput.writeBoolean(player.keepsTurn);
						saveDataOutput.writeBoolean(player.locked);
						saveDataOutput.writeBoolean(player.lifeLost);
						saveDataOutput.writeInt(player.lives);
						saveDataOutput.writeInt(player.colorPattern);
						saveDataOutput.writeInt(player.wedges);
						saveDataOutput.writeInt(player.square);
						saveDataOutput.writeInt(player.spoke);
						saveDataOutput.writeInt(player.score);
						saveDataOutput.writeInt(player.streak);
						saveDataOutput.writeInt(player.turnsPlayed);
						saveDataOutput.writeInt(player.rightAnswers);
						saveDataOutput.writeInt(player.wrongAnswers);
					} catch (Exception ignored) {
					}

				}

				savedGame = saveByteOutput.toByteArray();
				saveByteOutput = null;
				saveDataOutput = null;
				writeRecord("s", savedGame);
				resourceTable[384] = 0;
			} catch (Exception ignored) {
			}
		} else {
			resourceTable[384] = 2;
			deleteRecord("s");
			if (savedGame != null)
				savedGame = null;
		}
	}

	private static void drawHeader(boolean withTitle) {
		fillGradientRect(0, 0, screenWidth, screenHeight, 16715036, 4917504, 256);
		if (confirmPromptOpen) {
			return;
		}

		if (gameSetUp || menuStack[menuDepth] != 0) {
			int height = fontHeight(0) + 2 * (fontHeight(0) >> 2) - 1;
			fillGradientRect(0, 0, screenWidth, height, 16715036, 4917504, 32);
			graphics.setColor(2688256);
			graphics.drawLine(0, height, screenWidth - 1, height);
			if (withTitle) {

				outlineColor = 0;
				graphics.setColor(11187917);
				drawString(1024, texts[sceneTitle], screenWidth >> 1, fontHeight(0) >> 2, 17);
			}

		} else {

			drawImage(1, screenWidth >> 1, screenHeight >> 1, 3, 0);
			drawImage(0, screenWidth >> 1, fontHeight(0) >> 2, 17, 0);
		}
	}
}
