import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    private static short[][] palettes;

    private static boolean palettesLoaded = false;

    private static byte[] readBuffer = new byte[700422];

    private static int[] pixels;

    private static Image[] images = new Image[222];

    // transform code of each stored image variant, 15 ends a variant list
    private static int[] imageTransforms = new int[220];

    private static int pixelWidth;

    private static int pixelHeight;

    private static int[] transformedPixels;

    private static int soundEndTime = 0;

    private static int soundPriority = 0;

    // per sound bank: 0 unloaded, 1 requested, 2 loaded
    private static byte[] soundBankStates;

    private static Player effectPlayer;

    private static int volume = 100;

    private static Object[] soundData;

    private static boolean soundInitialized = false;

    private static int screenWidth;

    private static int screenHeight;

    /**
     * Face 64 is proportional and style 1 bold; sizes 8, 0 and 16 are small, medium and large.
     * systemSmallFont is system face, plain, small.
     */
    private static Font boldSmallFont = Font.getFont(64, 1, 8);

    private static Font boldMediumFont = Font.getFont(64, 1, 0);

    private static Font boldLargeFont = Font.getFont(64, 1, 16);

    private static Font systemSmallFont = Font.getFont(0, 0, 8);

    private static int outlineColor;

    private static int currentFontId = -1;

    private static int fontGraphicsGeneration = -1;

    private static Graphics fontGraphics = null;

    private static int clipX = 0;

    private static int clipY = 0;

    /**
     * Static fields start in textual order, so screenWidth and screenHeight are still 0 here and
     * the clip starts empty.
     */
    private static int clipWidth = screenWidth;

    private static int clipHeight = screenHeight;

    private static int graphicsGeneration;

    private static int currentTime;

    private static int gameState;

    private static int nextGameState;

    private static boolean paused;

    private static int pauseTimer;

    private static boolean inputLocked;

    private static int keyState;

    private static int keyPressed;

    private static int keyReleased;

    private static int lastKey;

    private static int keyHoldTime;

    private static int[] pointerCoords = new int[4];

    // settings[0] != 0 means sound is on
    private static byte[] settings;

    private static byte[] soundTypes;

    private static short[] resourceTable;

    private static int[] resourceInts;

    private static boolean resourcesLoaded;

    private static byte loadStep;

    private static boolean loading;

    private static int loadProgress;

    private static DataInputStream resourceStream;

    private static String[] texts = new String[2803];

    private static int[] keyQueue = new int[20];

    private static boolean[] gameFlags = new boolean[110];

    private static boolean[] keyDown = new boolean[20];

    private static int keyQueueSize = 0;

    private static boolean repaintNeeded;

    private static Graphics graphics;

    private static Graphics screenGraphics;

    private static boolean running = false;

    private static boolean shown;

    private static ByteArrayOutputStream saveByteOutput;

    private static DataOutputStream saveDataOutput;

    private static ByteArrayInputStream saveByteInput;

    private static DataInputStream saveDataInput;

    private static boolean hideNotifyPending;

    private static boolean showNotifyPending;

    private static boolean sizeChanged;

    public static boolean exitRequested;

    private static boolean threadStarted;

    private static boolean initialized;

    private static GameMidlet midlet;

    public static Thread gameThread;

    private static GameScreen instance;

    private static int frameDelay;

    private static Object lock = new Object();

    private static boolean menuActive;

    private static boolean dialogActive;

    private static boolean softKeysVisible;

    private static boolean scrollUp;

    private static boolean scrollDown;

    private static boolean textChanged;

    private static int textLength;

    private static String currentText;

    private static int[] menuItems = new int[5];

    private static int[] menuValues = new int[5];

    private static int[] menuStack = new int[8];

    private static int menuIndex;

    private static int menuCount;

    private static int menuScroll;

    private static int menuX;

    private static int menuY;

    private static int menuWidth;

    private static int menuHeight;

    private static int textX;

    private static int textY;

    private static int textWidth;

    private static int textHeight;

    private static int textPage;

    private static int textPageCount;

    private static int[] lineStarts;

    private static String[] lines;

    private static String title;

    private static short[] drawCommands = new short[600];

    private static short[] lineBreaks = new short[100];

    private static short[] lineWidths = new short[120];

    private static short[] lineOffsets = new short[100];

    private static int commandCount;

    private static int lineCount;

    private static int lineIndex;

    private static int scrollOffset;

    private static int scrollTarget;

    private static int scrollSpeed;

    private static int maxLineWidth;

    private static int pageHeight;

    private static int pageWidth;

    private static int textColor;

    private static int textFont;

    private static int textAnchor;

    private static int textOffsetX;

    private static int textOffsetY;

    private static int charIndex;

    private static int charCount;

    private static int charDelay;

    private static String softKeyText;

    private static boolean softKeysChanged;

    private static int softKeyLeftId;

    private static int softKeyRightId;

    private static boolean messageVisible;

    private static String message;

    private static boolean messageChanged;

    private static int messageX;

    private static int messageY;

    private static int messageWidth;

    private static int messageHeight;

    private static byte[] mapData;

    private static byte[] mapLayer;

    private static boolean mapLoaded;

    private static Random random;

    private static int[] objectX;

    private static int[] objectY;

    private static int[] objectTypes;

    private static int[] objectStates;

    private static int objectCount;

    private static int cameraX;

    private static int cameraY;

    private static int cameraTargetX;

    private static int cameraTargetY;

    private static int mapWidth;

    private static int mapHeight;

    private static int tileSize;

    private static int[] playerData;

    private static int playerX;

    private static int playerY;

    private static int playerSpeedX;

    private static int playerSpeedY;

    private static int playerDirection;

    private static int playerFrame;

    private static int playerHealth;

    private static int playerScore;

    private static boolean playerAlive;

    private static int lives;

    private static int level;

    private static int levelTime;

    private static int bonusTime;

    private static int[] enemyData;

    private static int enemyCount;

    private static int enemyTimer;

    private static boolean[] enemyActive;

    private static int[] bulletData;

    private static boolean[] bulletActive;

    private static int[] itemData;

    private static int itemCount;

    private static int itemTimer;

    private static int[] effectData;

    private static int effectCount;

    private static int effectTimer;

    private static int effectFrame;

    private static Actor[] actors;

    private static int[] actorOrder;

    private static int actorCount;

    private static int activeActor;

    private static int[] pathData;

    private static int pathLength;

    private static int pathIndex;

    private static int targetX;

    private static int targetY;

    private static int scrollX;

    private static int scrollY;

    private static boolean shaking;

    private static int shakeTime;

    private static int shakeX;

    private static int shakeY;

    private static int flashTime;

    private static boolean levelComplete;

    private static boolean gameOver;

    private static boolean victory;

    private static int hudX;

    private static int hudY;

    private static int hudWidth;

    private static int hudHeight;

    private static int comboCount;

    private static int comboTimer;

    private static int bestScore;

    private static int totalScore;

    private static int coins;

    private static int gems;

    private static int ammo;

    private static int energy;

    private static int timeLeft;

    private static int timeBonus;

    private static int stars;

    private static int rank;

    private static int[] highScores;

    private static int[] unlockedLevels;

    private static int selectedLevel;

    private static int selectedItem;

    private static int shopIndex;

    private static int shopScroll;

    private static int shopCount;

    private static int[] shopPrices;

    private static int fadeLevel;

    private static int fadeSpeed;

    private static int fadeTarget;

    private static int transitionTime;

    private static int transitionType;

    private static int nextScreen;

    private static int currentScreen;

    private static boolean transitionActive;

    private static int animFrame;

    private static int animTimer;

    private static int animSpeed;

    private static int animLength;

    private static int[] animFrames;

    private static int tutorialStep;

    private static int tutorialTimer;

    private static boolean tutorialShown;

    private static int hintId;

    private static int[] hintPositions;

    private static int hintX;

    private static int hintY;

    private static short[] particleData;

    private static boolean particlesActive;

    private static int[] particleColors;

    private static byte[] saveData;

    private static byte[] backupData;

    private static int particleCount;

    private static int vibrationTime;

    private static int backlightTime;

    private static int backgroundId;

    // copies pixels into transformedPixels, mirrored along either axis
    private static void mirrorPixels(boolean mirrorX, boolean mirrorY) {
        // With mirrorX the target walks backwards along a row and ends one before that row's
        // start, so skipping 2*width lands on the next row's end. For width 3 it writes 2,1,0,
        // then 5,4,3.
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
            // With mirrorY the target starts on the last row; when only Y is mirrored, -2*width
            // steps back a row after each forward pass. Mirroring both just walks the whole array
            // backwards, so no skip is needed.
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
        // Output is height wide and width tall, so source (r, c) lands at c*height + r; reversing
        // rows or columns flips the start and step. For width 3, height 2, source (1, 2) goes to
        // 5.
        int step = pixelHeight;
        // After a source row the target has moved width*height forward; this steps it back to the
        // top of the next output column.
        int rowSkip = -pixelWidth * pixelHeight + 1;
        int target = 0;
        int source = 0;
        if (reverseX && reverseY) {
            step = -pixelHeight;
            rowSkip = pixelHeight * pixelWidth - 1;
            target = 0 + (pixelWidth * pixelHeight - 1);
        } else if (reverseX) {
            // With reversed columns each source row fills the output column one further left,
            // hence the extra -1.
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
        // Ids below 129 map to the base slot of their image; ids 129 and up are image slots used
        // as they stand.
        int index = resourceTable[id + 150];
        if (transform != 0) {
            int stored;
            // Walks the variant list stored after the base image. A nonzero transform relies on
            // that list ending in 15.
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
        // An empty slot, such as an unloaded group, reports a size of 0.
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
                // Counts are stored as unsigned bytes, so negatives are moved up into 0..255.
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
                // Set only after every palette is read, so a failed read is tried again on the
                // next call.
                palettesLoaded = true;
            } catch (Exception e) {}
        }
        // A group counts as loaded when its first slot holds an image.
        if (images[index] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            // A group's images run from its own table entry up to the next group's entry.
            for (; index < resourceTable[146 + (group + 1)]; index = readImage(index)) {
                onResourceLoaded(2, index);
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void unloadImageGroup(int group) {
        // Nulling the slots makes the next loadImageGroup read the group again; palettes stay
        // loaded.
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
                    // Raw pixels are stored as blue, green, red, alpha bytes; each byte is masked
                    // because Java bytes sign-extend when shifted.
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
                        // Palette index 0 is transparent, so any such pixel makes the image use
                        // alpha.
                        hasAlpha = true;
                    }
                    pixels[i] = argb;
                }
            }
            images[index] = Image.createRGBImage(pixels, width, height, hasAlpha);
            // The low four bits of the flag byte give how many variants follow; each variant goes
            // in the slot after the previous one.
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
                    // Transforms 1, 3, 6 and 7 transpose, so their image is height wide and width
                    // tall.
                    if (!swapped) {
                        images[index + 1] = Image.createRGBImage(transformedPixels, width, height, hasAlpha);
                    } else {
                        images[index + 1] = Image.createRGBImage(transformedPixels, height, width, hasAlpha);
                    }
                    // imageTransforms[index] records the transform of image index+1, which is how
                    // imageIndex finds it. Base at 10 with two variants fills images 11 and 12,
                    // imageTransforms 10 and 11, puts 15 at 12 and returns 13.
                    imageTransforms[index] = transform;
                    index++;
                    transformedPixels = null;
                }
                // Marks the end of this image's variant list.
                imageTransforms[index] = 15;
            }
        } catch (Exception e) {}
        pixels = null;
        // Returns the next free slot after the base image and its variants, even when reading
        // failed.
        return index + 1;
    }

    private static void drawImage(int id, int x, int y, int anchor, int transform) {
        int width = getImageWidth(id);
        int height = getImageHeight(id);
        // Width and height come from the base image, so transposing transforms need them swapped
        // to match the variant.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        // Anchor bits follow Graphics: 1 centers horizontally, 8 aligns right, 2 centers
        // vertically, 0x20 aligns bottom. The position is resolved here and drawn with anchor 0,
        // top left. Width 20 with anchor 1 at x 50 gives left 40.
        int left = x - ((anchor & 1) != 0 ? width >> 1 : (anchor & 8) != 0 ? width : 0);
        int top = y - ((anchor & 2) != 0 ? height >> 1 : (anchor & 0x20) != 0 ? height : 0);
        int index = imageIndex(id, transform);
        graphics.drawImage(images[index], left, top, 0);
    }

    private static void createOffscreenImage(int index, int width, int height) {
        images[index] = Image.createImage(147, 112);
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
        // Scales an input of 0..64 to 0..100, so 64 gives 100 and 32 gives 50; the shift pair
        // keeps the low 24 bits sign-extended, then the result is clamped.
        if ((level = value * 100 >> 6 << 8 >> 8) > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }
        volume = level;
        // Applies the level to every preloaded player as well as the shared effect player; players
        // without a VolumeControl are passed over.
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
                // Frees memory before the sound buffers are allocated.
                System.gc();
                for (int id = first; id < first + count; id++) {
                    onResourceLoaded(3, id);
                    // The size is read for every sound, type 0 included, so the stream stays
                    // aligned with the next sound.
                    byte type = soundTypes[id + 0];
                    int size = resourceInts[id + 130];
                    short slot = resourceTable[id + 283];
                    try {
                        byte[] data = new byte[size];
                        readFully(0, size, data);
                        try {
                            // Type 0 stores nothing, type 3 gets a prefetched player kept in its
                            // slot, and other types keep their bytes until playSound builds a
                            // player.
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
                // The bank counts as loaded even if some of its sounds failed.
                soundBankStates[bank] = 2;
            }
        }
    }

    private static void requestSoundBank(int bank) {
        if (!soundInitialized) {
            initSound();
        }
        // A bank already requested or loaded is left alone. With sound off it stays requested
        // until loadSoundBanks runs.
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
        stopSoundBank(1);
        if (soundBankStates[1] == 2) {
            short first = resourceTable[282];
            short count = resourceTable[280];
            for (int id = first; id < first + count; id++) {
                byte type;
                if ((type = soundTypes[id + 0]) == 1 || type == 4 || type == 3 || type == 9 || type == 16
                        || type == 15) {
                    short slot = resourceTable[id + 283];
                    try {
                        // Closes players and drops stored data for every playable type, then the
                        // state goes back to 0 so the bank reloads when next requested.
                        if (soundData[slot] instanceof Player) {
                            ((Player) soundData[slot]).close();
                        }
                        soundData[slot] = null;
                    } catch (Exception e) {}
                }
            }
        }
        soundBankStates[1] = 0;
    }

    private static void playSound(int id, int channel, int loops) {
        byte type = soundTypes[id + 0];
        if (settings[0] != 0 && type != 0) {
            if (type != 3 && 128 < soundPriority && currentTime < soundEndTime) {
                return;
            }
            if (type != 3) {
                // Non-preloaded sounds set how long the current effect lasts, using a duration
                // from resourceInts.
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
                    // Only one non-preloaded sound plays at a time: the previous effect player is
                    // closed and a new one made from the stored bytes.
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
                        // Clears the end time so the next effect is not held back.
                        soundEndTime = -2147483647;
                    }
                    try {
                        if (soundData[slot] instanceof Player) {
                            ((Player) soundData[slot]).stop();
                        } else if (effectPlayer != null) {
                            // A closed player cannot restart; playSound always builds a new one.
                            effectPlayer.close();
                        }
                    } catch (Exception e) {}
                }
            }
        }
    }

    private static void stopAllSounds() {
        // soundBankStates is null until initSound runs, so this guard is required.
        if (soundInitialized) {
            for (int bank = 0; bank < 2; bank++) {
                stopSoundBank(bank);
            }
        }
    }

    private static void drawString(int font, String text, int x, int y, int anchor) {
        Graphics target = graphics;
        // The low seven bits pick the font; higher bits are flags such as 0x400.
        int fontId = font & 0x7f;
        // The font is set again only when the Graphics, its generation or the font id changes;
        // graphicsGeneration must change whenever the font on graphics may have been reset.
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
        // Restores the caller's color for the main text, drawn last so it sits on top of the
        // outline.
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int stringWidth(int font, String text) {
        // Font ids other than 0, 1, 2 and 16 have no font here, so this call needs one of them.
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
                // -1 marks an unknown font id.
                return -1;
        }
    }

    private static void setClipArea(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        // setClip replaces the clip rather than intersecting it; the fields keep a copy that can
        // be read back.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHorizontalLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        // The right end is excluded: (5, y, 2) fills x 2 to 4, and equal ends draw nothing.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }
}
