/*
 * Holds the static state every scene shares (screen size, font, key state, save buffer, commands,
 * string table, image cache, frame tables and sound requests), plus empty instance hooks that
 * subclasses override. init must run before anything else: it sizes the screen, loads the stored
 * record into saveData, builds the commands from a string table, reads the player name and loads
 * the frame index. drawFrame resolves a frame id through frameIndex to either a whole cached image
 * or a rectangle of a sprite sheet, loading sheet tables and images on first use. Save data is one
 * fixed byte buffer that saveRecord writes to a record store and loadRecord reads back; helpers
 * pack strings and 24-bit numbers at fixed offsets. Sound requests pass priority and 300 ms
 * throttle checks, are recorded in pendingSound, and start one background thread on first use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Base of every scene: the hooks GameCanvas drives, and the screen, keys, save data, strings, art
 * and sounds that the scenes and actors share.
 */
public class Scene {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    public static Random random = new Random();
    public static int screenWidth, screenHeight, menuY;
    public static GameCanvas canvas;
    public static int screenState;
    public static int nextState, frame, pressedKey, heldKey;

    public static int screenSubState;

    public static byte[] saveData;

    public static int menuSelection;
    public static int menuScroll;

    public static int menuCount;

    public static Command cmdSelect, cmdBack, cmdNext, cmdPrev;

    public static Command cmdPause, cmdResume, cmdRestart, cmdHelp, cmdSound, cmdExit;

    public static Command cmdMore,cmdAlt;


    /**
     * Index 0 holds the right command and index 1 the left one, as setSoftKeys fills them.
     */
    public static Command[] softKeys;

    public static Image[] imageCache;
    /**
     * Parallel arrays sized with imageCache: the level the image was recolored for (-1 if it does
     * not depend on the level), the image id, and the number of lookups since the slot was last
     * used.
     */
    public static int[] imageCacheOwner, imageCacheId, imageCacheAge;

    /**
     * The one active string table, which getLabel reads; each loadStringTable or loadStringList
     * call replaces it.
     */
    public static String[] labels;

    static {
        new Command("", Command.SCREEN, 2);
    }

    public static void init(int w, int h, GameCanvas canvas) {
        screenWidth = w;
        screenHeight = h;
        // Baseline of the bottom menu row, kept at least 15 pixels above the bottom plus a 2-pixel
        // margin; for example, h=320 with an 18-pixel font gives 300.
        menuY = screenHeight - Math.max(fontHeight, 15) - 2;
        Scene.canvas = canvas;
        // Starts zeroed, so a first run with no stored record keeps all-zero settings after
        // loadRecord.
        saveData = new byte[1623];
        loadRecord();

        loadStringTable("command_labels.txt");
        // The commands take their labels from command_labels.txt, so they must be built before the
        // next loadStringTable call replaces labels.
        cmdSelect = new Command(getLabel(0), Command.SCREEN, 2);
        cmdBack = new Command(getLabel(1), Command.SCREEN, 2);
        cmdNext = new Command(getLabel(2), Command.SCREEN, 1);
        cmdPrev = new Command(getLabel(3), Command.SCREEN, 1);
        cmdPause = new Command(getLabel(4), Command.SCREEN, 1);
        cmdResume = new Command(getLabel(5), Command.SCREEN, 1);
        cmdRestart = new Command(getLabel(6), Command.SCREEN, 1);
        cmdHelp = new Command(getLabel(7), Command.SCREEN, 1);
        cmdSound = new Command(getLabel(8), Command.SCREEN, 1);
        cmdExit = new Command(getLabel(9), Command.SCREEN, 2);
        cmdMore=new Command(getLabel(10), Command.SCREEN, 2);
        cmdAlt=new Command(getLabel(10), Command.SCREEN, 1);

        // The name field is 18 bytes at offset 10: a 2-byte length prefix and up to 16 bytes of
        // text. Names that are empty or longer than 8 characters fall back to entry 4 of
        // high_scores.txt, which then stays the active table.
        GameScreen.playerName = readUtf(10, 18).trim();
        if (GameScreen.playerName.length() == 0 || GameScreen.playerName.length() > 8) {
            loadStringTable("high_scores.txt");
            GameScreen.playerName = getLabel(4);
        }
        // Signed bytes are kept so that -1 in column 1 can mark a frame that is a whole image.
        frameIndex = readByteTable("framesInfo.bin", 2, true);
    }

    public static String readUtf(int i, int len) {
        String result = "";
        // The stream is limited to len bytes, so a length prefix reaching past the field makes
        // readUTF throw, and the method returns "".
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData, i, len));
        try {
            result = in.readUTF();
            in.close();
        } catch (Exception e) {
        }
        return result;
    }

    public static void writeUtf(String str, int offset) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteStream);
        try {
            stream.writeUTF(str);
            stream.close();
        } catch (Exception e) {
        }
        byte[] buffer = byteStream.toByteArray();
        // Writes the 2-byte length and the encoded text at offset with no field limit; the caller
        // must leave room for length+2 bytes.
        System.arraycopy(buffer, 0, saveData, offset, buffer.length);
    }

    public static void setSoftKeys(Command left, Command right) {
        if (softKeys == null)
            softKeys = new Command[2];
        softKeys[0] = right;
        softKeys[1] = left;
    }

    /*
     * Hook for subclasses; does nothing here.
     */
    public void onShow() {
    }

    /**
     * Returns the image for imageId, loading it into a 20-slot cache. Each call ages every slot by
     * one, capped at 65000, and eviction picks the slot with the highest age.
     */
    public static Image getCachedImage(int imageId) {
        int cacheSize = 20;
        int memThreshold = 20000;

        if (imageCache == null) {
            imageCache = new Image[cacheSize];
            imageCacheOwner = new int[cacheSize];
            imageCacheId = new int[cacheSize];
            imageCacheAge = new int[cacheSize];
        }

        boolean emptySlot = true;
        int slotIndex = 0;

        // A matching slot wins even if an empty slot was seen earlier; otherwise the first null
        // slot is chosen. After this scan, emptySlot is true only when there is neither a match
        // nor a free slot.
        for (int i = 0; i < cacheSize; i++) {
            if (imageCacheId[i] == imageId && imageCache[i] != null) {
                imageCacheAge[i] = 0;
                emptySlot = false;
                slotIndex = i;
            } else if (emptySlot && imageCache[i] == null) {
                emptySlot = false;
                slotIndex = i;
            }
            if (imageCacheAge[i] < 65000) {
                imageCacheAge[i]++;
            }
        }

        if (imageCacheId[slotIndex] == imageId && imageCache[slotIndex] != null) {
            // An owner of -1 means the image is the same for all levels; a recolored image built
            // for another levelType is dropped and reloaded into the same slot.
            if (imageCacheOwner[slotIndex] < 0 || imageCacheOwner[slotIndex] == GameEngine.levelType) {
                return imageCache[slotIndex];
            }
            imageCache[slotIndex] = null;
        }

        // A collection is forced when the cache is full, or when free memory is below 20000 bytes.
        boolean needsGc = emptySlot;
        if (!needsGc) {
            long freeMem = Runtime.getRuntime().freeMemory();
            if (freeMem < memThreshold) {
                needsGc = true;
            }
        }

        if (needsGc) {
            System.gc();
            try {
                Thread.yield();
                Thread.sleep(40L);
            } catch (Exception e) {
            }
            Thread.yield();

            // Evict the oldest images until enough memory is free; the last evicted slot is reused
            while (emptySlot && Runtime.getRuntime().freeMemory() < memThreshold) {
                emptySlot = false;

                for (int i = 0; i < cacheSize; i++) {
                    // Picks the non-null slot with the greatest age. This loop reuses emptySlot to
                    // mean that a victim was found.
                    if (imageCache[i] != null && (!emptySlot || imageCacheAge[slotIndex] < imageCacheAge[i])) {
                        emptySlot = true;
                        slotIndex = i;
                    }
                }
                if (emptySlot) {
                    imageCache[slotIndex] = null;
                    System.gc();
                    try {
                        Thread.yield();
                        Thread.sleep(40L);
                    } catch (Exception e) {
                    }
                    Thread.yield();
                }
            }
        }

        // Retries until the load yields an image; each failure drops the oldest cached image and
        // collects garbage before trying again.
        for (boolean loaded = false; !loaded; ) {
            try {
                // The presence of a level-0 palette file marks an image as recolorable for each
                // level.
                byte[] paletteData = readResource(imageId + "_0.plte");
                if (paletteData == null) {
                    imageCache[slotIndex] = Application.loadImage(imageId);
                    imageCacheOwner[slotIndex] = -1;
                } else {
                    imageCache[slotIndex] = loadRecoloredImage(imageId);
                    imageCacheOwner[slotIndex] = GameEngine.levelType;
                }
            } catch (Exception e) {
                loaded = false;
            }

            if (imageCache[slotIndex] != null) {
                loaded = true;
            } else {
                int evictIndex = 0;
                int oldestAge = 0;
                for (int i = 0; i < cacheSize; i++) {
                    if (imageCache[i] != null && oldestAge < imageCacheAge[i]) {
                        evictIndex = i;
                        oldestAge = imageCacheAge[i];
                    }
                }
                imageCache[evictIndex] = null;
                System.gc();
                try {
                    Thread.yield();
                    Thread.sleep(40L);
                } catch (Exception e) {
                }
            }
        }

        imageCacheId[slotIndex] = imageId;
        imageCacheAge[slotIndex] = 0;
        return imageCache[slotIndex];
    }

    public static byte[] readResource(String path) {
        try {
            return Application.readResource(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits a resource into rows of rowLen values; any bytes left over after the last full row
     * are ignored (7 bytes with rowLen 2 give 3 rows). When rawBytes is false, negative bytes
     * become 0..255, so byte -16 reads as 240.
     */
    public static int[][] readByteTable(String path, int rowLen, boolean rawBytes) {
        byte[] data = readResource(path);
        int[][] result = new int[data.length / rowLen][rowLen];

        for (int row = 0; row < result.length; row++) {
            result[row] = new int[rowLen];
            for (int col = 0; col < rowLen; col++) {
                if (!rawBytes && data[(row * rowLen + col)] < 0) {
                    result[row][col] = (data[(row * rowLen + col)] + 256);
                } else {
                    result[row][col] = data[(row * rowLen + col)];
                }
            }
        }

        return result;
    }

    public static void loadStringTable(String name) {
        try {
            // Expected format: a 16-bit count followed by that many length-prefixed UTF strings.
            // On any failure the error is logged and labels keeps its previous table.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readResource(name)));
            String[] arr = new String[in.readShort()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = in.readUTF();
            }
            labels = arr;
        } catch (Exception e) {
            logError("Error: " + e);
        }
    }

    /**
     * Splits the text on character code 124 into labels. Each entry must end with the separator:
     * "a|b|c" yields only "a" and "b", and text with no separator leaves labels null.
     */
    public static void loadStringList(String name) {
        String text = new String(readResource(name));
        String[] result = null;
        int delimiter = 124;
        int start = 0;
        while (start >= 0 && start < text.length()) {
            int end = text.indexOf(delimiter, start);
            if (end >= 0) {
                if (result != null) {
                    int len = result.length;
                    // The array grows by one element per entry, copying the earlier entries
                    // across.
                    String[] newArray = new String[len + 1];
                    for (int i = len - 1; i >= 0; i--) {
                        newArray[i] = result[i];
                    }
                    result = newArray;
                } else {
                    result = new String[1];
                }
                result[result.length - 1] = text.substring(start, end);
                start = end + 1;
            } else {
                start = -1;
            }
        }
        labels = result;
    }

    public static String getLabel(int index) {
        // An index outside the table gives null, not an exception.
        if (index < 0 || index >= labels.length) {
            return null;
        }
        return labels[index];
    }

    /*
     * Hook for subclasses; does nothing here.
     */
    public void onHide() {
    }

    /*
     * Hook for subclasses; does nothing here.
     */
    public void onUpdate() {
    }

    /*
     * Drawing hook for subclasses; does nothing here.
     */
    public void onPaint(Graphics g) {
    }

    /*
     * Hook for subclasses; does nothing here.
     */
    public void onReset() {
    }

    /*
     * Key hook for subclasses; does nothing here.
     */
    public void onKey(int keyCode) {
    }

    public static int fadeAmount = 0;

    /**
     * fadeAmount out of 10 is the share of the width each black bar covers, one from the left and
     * one from the right edge. At width 240 and fadeAmount 5, both bars are about 120 pixels wide
     * and meet in the middle.
     */
    public static void drawFade(Graphics graphics) {
        if (fadeAmount > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, (screenWidth * fadeAmount) / 10, screenHeight);
            graphics.fillRect((screenWidth - (screenWidth * fadeAmount) / 10), 0, (((screenWidth * fadeAmount) / 10) + 1), screenHeight);
        }
    }

    /**
     * Draws a tab behind the text: 5-column ramps of rising height on both sides, a top edge line
     * and a white body, all Settings.statusBarHeight tall, with red text inset 7 pixels. Tab width
     * is the text width plus about 14 pixels.
     */
    public static void drawLabel(Graphics g, String str, int x, int y) {
        int fontWidth = font.stringWidth(str);
        int width = Settings.statusBarHeight;
        g.setColor(0xFFFFAA);

        for (int i = 1; i < 6; i++) {
            int size = (width * i) / 6;
            g.fillRect((x + i), (y + width - size), 1, size);
        }
        g.fillRect((x + 7 - 1), y, (2 + fontWidth), 1);
        for (int j = 1; j < 6; j++) {
            int size = (width * j) / 6;
            int offset = x + fontWidth + 14 - j - 1;
            g.fillRect(offset, (y + width - size), 1, size);
        }
        g.setColor(0xFFFFFF);
        g.fillRect((x + 7 - 1), (y + 1), (2 + fontWidth), (width - 1));
        g.setColor(0xFF0000);
        g.drawString(str, x + 7, y + 2, 20);
        // Leaves the pale yellow color set on g when it returns.
        g.setColor(0xFFFFAA);
    }

    /**
     * Fills a centered triangle row by row, widening from the top edge. Row i is width*i/height
     * wide, so width 10 and height 5 give 2 pixels at offset 4 in the first row. The three methods
     * below apply the same pattern from the other edges.
     */
    public static void drawWipeTop(Graphics graphics, int x, int y, int width, int height) {
        for (int i = 1; i <= height; i++)
            graphics.fillRect(x + (width - width * i / height) / 2, y + i - 1, width * i / height, 1);
    }

    public static void drawWipeBottom(Graphics graphics, int x, int y, int width, int height) {
        for (int i = 1; i <= height; i++)
            graphics.fillRect(x + (width - width * i / height) / 2, y + height - i, width * i / height, 1);
    }

    public static void drawWipeLeft(Graphics graphics, int x, int y, int width, int height) {
        for (int i = 1; i <= width; i++)
            graphics.fillRect(x + i - 1, y + (height - height * i / width) / 2, 1, height * i / width);
    }

    public static void drawWipeRight(Graphics graphics, int x, int y, int width, int height) {
        for (int i = 1; i <= width; i++)
            graphics.fillRect(x + width - i, y + (height - height * i / width) / 2, 1, height * i / width);
    }

    /**
     * Each row has two entries: column 0 is an image id, and column 1 is -1 for a whole image or a
     * frame index within the sprite set that column 0 names.
     */
    public static int[][] frameIndex;
    /**
     * Sparse and indexed by sprite set. Each frame row holds source x and y in the sheet, then
     * width and height, all unsigned.
     */
    public static int[][][] frameSets;

    public static void loadFrameSet(int index) {
        if (frameSets == null || index >= frameSets.length || frameSets[index] == null) {
            if (frameSets == null) {
                // The array grows only to index+1, so slots for sets not yet loaded stay null
                // until asked for.
                frameSets = new int[index + 1][][];
            } else if (frameSets.length <= index) {
                int[][][] newArray = new int[index + 1][][];
                System.arraycopy(frameSets, 0, newArray, 0, frameSets.length);
                frameSets = newArray;
            }
            frameSets[index] = readByteTable(Integer.toString(index) + ".bin", 4, false);
        }
    }

    public static Image logoImage;

    public static void drawFrame(Graphics graphics, int frameId, int x, int y, int anchor) {
        // Frame id 10001 bypasses frameIndex and draws /100.png, loaded once; any load or draw
        // error is swallowed.
        if (frameId == 10001) {
            try {
                if (logoImage == null) {
                    logoImage = Image.createImage("/100.png");
                }
                graphics.drawImage(logoImage, x, y, anchor);
            } catch (Exception e) {
            }
        } else if (frameIndex[frameId][1] == -1) {
            graphics.drawImage(getCachedImage(frameIndex[frameId][0]), x, y, anchor);
        } else {
            int spriteSetIndex = frameIndex[frameId][0];
            int frameIndexInSet = frameIndex[frameId][1];
            loadFrameSet(spriteSetIndex);

            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();

            // Anchor bits follow Graphics: RIGHT (8) or HCENTER (1), then BOTTOM (32) or VCENTER
            // (2), all turned into a top-left position. For example, a 16x24 frame at (100,200)
            // anchored HCENTER|BOTTOM is drawn from (92,176).
            if ((anchor & 8) != 0) {
                x -= frameSets[spriteSetIndex][frameIndexInSet][2];
            } else if ((anchor & 1) != 0) {
                x -= frameSets[spriteSetIndex][frameIndexInSet][2] / 2;
            }

            if ((anchor & 32) != 0) {
                y -= frameSets[spriteSetIndex][frameIndexInSet][3];
            } else if ((anchor & 2) != 0) {
                y -= frameSets[spriteSetIndex][frameIndexInSet][3] / 2;
            }

            // clipRect intersects with the current clip, so only the frame's rectangle of the
            // sheet appears; the clip saved above is restored afterward.
            graphics.clipRect(x, y, frameSets[spriteSetIndex][frameIndexInSet][2], frameSets[spriteSetIndex][frameIndexInSet][3]);
            graphics.drawImage(getCachedImage(spriteSetIndex), x - frameSets[spriteSetIndex][frameIndexInSet][0], y - frameSets[spriteSetIndex][frameIndexInSet][1], 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Both size lookups go through frameIndex and may load an image or a frame table as a side
     * effect.
     */
    public static int frameHeight(int id) {
        if (frameIndex[id][1] == -1) {
            return getCachedImage(frameIndex[id][0]).getHeight();
        } else {
            loadFrameSet(frameIndex[id][0]);
            return frameSets[frameIndex[id][0]][frameIndex[id][1]][3];
        }
    }

    public static int frameWidth(int id) {
        if (frameIndex[id][1] == -1) {
            return getCachedImage(frameIndex[id][0]).getWidth();
        } else {
            loadFrameSet(frameIndex[id][0]);
            return frameSets[frameIndex[id][0]][frameIndex[id][1]][2];
        }
    }

    /**
     * Gives 0 for a max of zero or less; otherwise the remainder of the absolute random value by
     * max.
     */
    public static int randomInt(int max) {
        if (max <= 0) {
            return 0;
        } else {
            return Math.abs(random.nextInt()) % max;
        }
    }

    /**
     * Stores the low 24 bits of value, low byte first, so 0x012345 becomes bytes 45 23 01; higher
     * bits are dropped.
     */
    public static void writeInt24(int value, int offset) {
        for (int i = 0; i < 3; i++) {
            saveData[offset + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public static int readInt24(int index) {
        int result = 0;
        for (int i = 0; i < 3; i++) {
            // Masking with 0xFF treats each byte as unsigned, giving results from 0 to 16777215.
            result += (saveData[index + i] & 0xFF) << (8 * i);
        }
        return result;
    }

    /**
     * Keeps one record in store "a", creating the store if needed. The ID just below
     * getNextRecordID is the most recently added record, and it is overwritten in place.
     */
    public static void saveRecord() {
        byte[] data = saveData;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("a", true);
            if (store.getNumRecords() > 0) {
                // Setting the record replaces the whole record with the current buffer.
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            logError("save failed: " + e);
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any failure, such as the store not existing yet, is ignored and leaves saveData unchanged.
     */
    private static void loadRecord() {
        try {
            byte[] data = null;
            RecordStore store = RecordStore.openRecordStore("a", false);
            data = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();

            // Copies only the overlap, so a shorter stored record leaves the trailing bytes as
            // they were and a longer one is cut to 1623 bytes.
            for (int i = Math.min(saveData.length, data.length) - 1; i >= 0; i--) {
                saveData[i] = data[i];
            }
        } catch (Exception e) {
        }
    }

    // PNG chunk type "PLTE"
    public static int plteChunkType = 0x504C5445;

    /**
     * Reads a big-endian 32-bit value, the byte order PNG uses for chunk lengths and types.
     */
    public static int readInt32(byte[] buffer, int index) {
        return ((buffer[index] & 0xFF) << 24) | ((buffer[index + 1] & 0xFF) << 16)
                | ((buffer[index + 2] & 0xFF) << 8) | (buffer[index + 3] & 0xFF);
    }

    /*
     * Loads a PNG and, for levels other than 1, replaces its palette chunk
     * with the level's palette file.
     */
    public static Image loadRecoloredImage(int imageId) {
        try {
            byte[] pngData = readResource(imageId + ".png");
            if (GameEngine.levelType != 1) {
                byte[] paletteData = readResource(imageId + "_" + GameEngine.levelType + ".plte");

                // The walk starts after the 8-byte PNG signature; each chunk takes 12 bytes
                // (length, type, CRC) plus its data.
                int chunkLength = 8;
                int chunkLength2 = readInt32(pngData, chunkLength);
                while (readInt32(pngData, chunkLength + 4) != plteChunkType) {
                    chunkLength += chunkLength2 + 12;
                    chunkLength2 = readInt32(pngData, chunkLength);
                }
                // Moves past the length and type fields to the palette data.
                chunkLength += 8;

                // Copies the chunk data and its 4-byte CRC from the palette file, skipping its
                // first 8 bytes. The palette must be at least as long as the image's own PLTE
                // chunk.
                for (int i = 0; i < chunkLength2 + 4; i++) {
                    pngData[chunkLength + i] = paletteData[i + 8];
                }
            }
            return Image.createImage(pngData, 0, pngData.length);
        } catch (Exception e) {
            // Any error in the palette swap falls back to the unchanged PNG.
            byte[] pngData = readResource(imageId + ".png");
            return Image.createImage(pngData, 0, pngData.length);
        }
    }

    public static byte[][] midiData;

    public static void loadMidiData() {
        // Loads 0.mid to 5.mid; a file that cannot be read leaves its entry null.
        int count = 6;
        midiData = new byte[count][];
        for (int i = 0; i < midiData.length; i++) {
            try {
                midiData[i] = readResource(i + ".mid");
            } catch (Exception e) {
            }
        }

    }
    /**
     * Indexed by sound id; a lower value is more important. For example, while sound 1 (priority
     * 9) plays, a request for sound 0 (priority 10) is dropped and one for sound 3 (priority 0)
     * goes ahead.
     */
    public static byte[] soundPriority = {10, 9, 9, 0, 1, 2};
    public static Player soundPlayer;
    public static int playingSound;
    public static MusicPlayerListener soundListener;
    public static MusicThread soundThread;
    public static int pendingSound = -1;
    public static long lastSoundTime;

    public final void requestSound(int sound) {
        // Sounds are requested only while save byte 5 is zero.
        if (saveData[5] == 0) {
            if ((soundPlayer != null) && (playingSound >= 0)) {
                // A higher soundPriority value is less important: a request is dropped while a more
                // important sound is playing or pending.
                if (soundPriority[playingSound] < soundPriority[sound]) {
                    return;
                }
            }
            if ((pendingSound >= 0) && (soundPriority[pendingSound] < soundPriority[sound])) {
                return;
            }
            long l = System.currentTimeMillis();
            // Requests closer together than 300 ms are dropped, whatever their priority.
            if (lastSoundTime + 300L > l) {
                return;
            }

            lastSoundTime = l;
            pendingSound = sound;
            // The background thread is created once and lives on; later requests only set
            // pendingSound.
            if (soundThread == null) {
                soundListener = new MusicPlayerListener(this);
                soundThread = new MusicThread(this);
                new Thread(soundThread).start();
            }
        }
    }

    public static long lastSound0Time = 0;

    /**
     * Adds checks before requestSound: a sound already playing is not restarted, and nothing is
     * requested while the application is paused. The time of each request for sound 0 is recorded
     * first, even if the request is later dropped.
     */
    public final void playSound(int sound) {
        if (saveData[5] == 0) {
            if (sound == 0) {
                lastSound0Time = System.currentTimeMillis();
            }

            if ((soundPlayer != null) && (playingSound >= 0)) {
                if (soundPriority[playingSound] < soundPriority[sound]) {
                    return;
                }
                if (playingSound == sound) {
                    return;
                }
            }

            if (Application.paused) {
                return;
            }
            requestSound(sound);
        }
    }

    public static void stopPlayer() {
        if (soundPlayer != null) {
            try {
                soundPlayer.stop();
            } catch (Exception e) {
            }
            soundPlayer = null;
            // Resetting playingSound to -1 makes the priority checks in requestSound and playSound
            // let the next sound through.
            playingSound = -1;
        }
    }

    public static void logError(String errorMessage) {
        // Writes errors to standard output only; the caller carries on.
        System.out.println(errorMessage);
    }
}
