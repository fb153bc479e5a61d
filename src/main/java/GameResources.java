/*
 * Acts as the shared toolkit for a MIDP game. It loads one packed archive of resources and turns
 * entries into Images, caching them by id and, for recolored groups, by color. Most drawing of
 * bitmap text and framed widgets (dialogs, sliders, gauges, scrollbars, dotted frames) goes
 * through it, and it keeps settings in a byte array stored in a record store and plays MIDI
 * tracks. readResource slices entries out of the archive; createImage either decodes an entry
 * directly or rewrites a compact palette format and wraps it as a PNG through encodePng and the
 * CRC helpers. getCachedImage sits in front of both. The static block already reads the archive
 * through image 119, and init fills the font tables and strings that drawText and getText rely on.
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Program-wide state lives in static fields; the instance methods tick, render and step have empty
 * bodies.
 */
public class GameResources
{
    public static GameCanvas canvas;
    public static int screenWidth  = 176;
    public static int canvasHeight = 0;
    public static int screenHeight;
    public static int numSongs;
    public static int musicSongNumber;
    private static Font midFont = Font.getDefaultFont();
    private static Random rand = new Random();
    public static int sfxSongNumber;
    public static int sceneState;
    /**
     * Settings block, 165 bytes once init runs: byte 0 is the language index, byte 1 the music
     * setting read by playMusic and playSettingsMusic.
     */
    public static byte[] saveData;
    /**
     * Read as the recency stamp of cached images and as the phase of the dotted-frame animation.
     */
    public static int frame;
    public static String[] strings;
    /**
     * Only the length of this array is used, to bound the saved language index in init.
     */
    private static String[] LOCALE = { "en" , "fr" , "de" , "it" , "es" , "nl" , "pl" , "ro" , "sk" , "ru" };	
	public static String[] softkeyLabels = new String[2];
    public static int paletteMode;
    
    /**
     * Four parallel 150-slot arrays form the image cache: the image, its resource id, the frame it
     * was last used in, and the palette mode or text color it was built with (-1 when the image is
     * not recolored).
     */
    private static Image[] cachedImages;
    private static int[] cachedImageUids;
    private static int[] cachedImageTimestamps;
    private static int[] cachedImageColors;
    /**
     * Right edge of the inner box of the last drawDialog call, read by drawScrollbar.
     */
    private static int menuRight;
    
    /**
     * Cumulative start offsets into resourceData; entry i spans offsets[i] up to offsets[i + 1],
     * so the last valid index is length - 2.
     */
    private static int [] resourceOffsets;
    private static byte [] resourceData;
    
    private static int[] fontFirstChar;
    private static int[] fontLastChar;
    
    /**
     * Per font and per glyph index: advance width, and the top-left corner of that glyph inside
     * the font sheet image.
     */
    private static int [][] fontCharWidths;
    private static int [][] fontCharMaskX;
    private static int [][] fontCharMaskY;

    
    private static int[] fontCharHeight;
    /**
     * Distance from the top of a glyph to its baseline, used for BASELINE anchoring in drawText.
     */
    private static int[] fontBaseline = new int[] { 11, 13 };
    private static int[] letterSpacing = { 0, 0 };
    /**
     * Color of the last drawText call; it keys the cached font sheets 113 and 114 and is baked
     * into their palette by createImage.
     */
    private static int textColor;
	/**
	 * Characters listed here map to glyph indexes 128 + position; with an empty array none of them
	 * do.
	 */
	private static int[] extraFontChars = new int[0];

    /**
     * The standard PNG file signature, followed by the ASCII chunk type names written by
     * encodePng.
     */
    private static byte[] pngSig = { -119, 80, 78, 71, 13, 10, 26, 10 };
    private static byte[] pngTypeIHDR = { 73, 72, 68, 82 };
    private static byte[] pngTypePLTE = { 80, 76, 84, 69 };
    private static byte[] pngTypeIDAT = { 73, 68, 65, 84 };
    private static byte[] pngTypeIEND = { 73, 69, 78, 68 };
    private static byte[] pngTypetRNS = { 116, 82, 78, 83 };

    /**
     * Running CRC-32 register; -1 is the standard starting value and finishCrc resets it to that
     * after each chunk.
     */
    private static int crc = -1;
    private static int[] crcTable = new int[256];

    /**
     * Track number held by player, or -1 when nothing from playMusic is active.
     */
    private static int playingTrack;
    private static Object player;

    public static int textHeight;
    public static int footerHeight;

    public static int nextScreen = -1;
    public static int screen;
    public static int keyPressed;
    public static int heldKey;
    public static int listHeight;

    
    // Builds the CRC-32 table for the generated PNG chunks
    static  {
        // Exponents of the standard CRC-32 generator polynomial; setting bit 31 - n for each gives
        // its bit-reversed form, as the right-shifting table below needs.
        int[] val     = { 0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26 };
        int   poly = 0;
        int i, j;

        for (i = 0; i < val.length; i++) {
            poly |= (1 << (31 - val[i]));
        }
        
        // Each entry is the remainder for one byte value after eight shift-and-xor steps, so
        // updateCrc processes a byte with one lookup.
        for (i = 0; i < crcTable.length; i++) {
            int c = i;
            
            for (j = 0; j < 8; j++) {
                int c2;
                // Java's >> copies the sign bit, so masking with 0x7fffffff turns it into a
                // logical shift.
                c2 = ((c >> 1) & 0x7fffffff);
                c = (c & 0x00000001) != 0 ? poly ^ c2 : c2;
            }
            crcTable[i] = c;
        }
        playingTrack = -1;
        // Loading image 119 here forces the archive to be read and the cache to be created as soon
        // as the class is first used.
        textHeight = getCachedImage(119).getHeight();
    }    

    
    // Loads the saved settings, the bitmap fonts and the string table
    public static void init() {
    	
        canvas = Application.canvas;
        
        // The language byte starts as (byte)0xFF, which is -1, so without a stored record the
        // range check below sets it to 0.
        saveData     = new byte[165];           
        saveData[0x00] = (byte)0xFF;
        
		try {
			// Opened without create: when no store exists the exception is swallowed and the
			// defaults stay.
			RecordStore storage = RecordStore.openRecordStore("Land_of_Kings", false);
			// Takes the record whose id is one below the next id to be assigned, the same record
			// saveSettings overwrites.
			byte[] update = storage.getRecord(storage.getNextRecordID() - 1);
			// A shorter stored record fills only its length and leaves the remaining bytes as
			// zero; a longer one is cut to 165 bytes.
			System.arraycopy(update, 0, saveData, 0, Math.min(saveData.length, update.length));
			storage.closeRecordStore();
		} catch (Exception ex) {}
		
        if ((saveData[0x00] < 0) || (saveData[0x00] >= LOCALE.length)) {
            saveData[0x00] = 0;
        }
        
        // When Edition.isFreeVersion() is true, the font tables and strings stay null, so getText
        // returns null for every id.
        if (Edition.isFreeVersion()) {
            return;
        }
        
        fontCharWidths = new int[2][];
        fontCharMaskX = new int[2][];
        fontCharMaskY = new int[2][];
        fontFirstChar  = new int[2];
        fontLastChar = new int[2];
        fontCharHeight = new int[2];
        
        // Two fonts: entry 1 + i starts with first character, last character and glyph height,
        // then one width byte per character.
        for (int i = 0; i < fontCharWidths.length; i++) {
            fontCharWidths[i] = new int[256];
            fontCharMaskX[i]  = new int[256];
            fontCharMaskY[i]  = new int[256];
        
            byte [] temp = readResource(0x01 + i);

            fontFirstChar[i]  = temp[0] & 255;
            fontLastChar[i] = temp[1] & 255;
            fontCharHeight[i] = temp[2] & 255;
            
            // Glyphs lie in sheet 0x71 + i left to right, wrapping to the next row when the next
            // glyph would pass the sheet width: with width 100, x at 95 and a 6-pixel glyph, 101 >
            // 100, so it goes to x 0 one row lower.
            int imageWidth = getCachedImage(0x71 + i).getWidth();
            int x = 0;
            int y = 0;
            
            for (int ch = fontFirstChar[i]; ch <= fontLastChar[i]; ch++) {
                fontCharWidths[i][ch] = temp[3 + ch - fontFirstChar[i]];
                
                if (x + fontCharWidths[i][ch] > imageWidth) {
                    x = 0;
                    y += fontCharHeight[i];
                }
                fontCharMaskX[i][ch] = x;
                fontCharMaskY[i][ch] = y;
                x += fontCharWidths[i][ch];
            }
        }
        // Room for 0xD0 (208) strings.
        strings = new String[0xD0];
        
        try {
            // Language 0 and language 1 both give lang 0 and read entry 0; language 2 reads entry
            // 1.
            int lang = saveData[0x00] - 1;
            if (lang <= 0) {
                lang = 0;
            }
            
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(readResource(lang + 0)));
            
            
            // A leading 16-bit value is skipped before the string records.
            stream.readShort();
            
            // Each string is a modified-UTF-8 record; if the entry ends early, the exception stops
            // the loop and the remaining slots stay null.
            for (int i = 0; i < strings.length; i++) {
                strings[i] = stream.readUTF();
            }
        }catch (Exception ex) { }
    }
    
    
    public static void setLabelsById(int first, int second) {
        // A negative id gives a null label for that side.
        setLabels((first >= 0) ? getText(first) : null, (second >= 0) ? getText(second) : null);
    }
    
    public static void setLabels(String first, String second) {
        // Compares references, so it returns early only when the very same String objects are
        // passed again.
        if ((first == softkeyLabels[0]) && (second == softkeyLabels[1])) {
            return;
        }
        softkeyLabels[0] = first;
        softkeyLabels[1] = second;
    }
    
    public void tick() {
    }
    
    public void render(Graphics graphics) {
    }
    
    public void step() {
    }
    
    
    /**
     * Setting every stamp to -1 keeps the images but makes each one older than any later use, so
     * they go first when eviction runs.
     */
    public static void clearImageStamps() {
        if (cachedImageTimestamps != null) {
            for (int i = 0; i < cachedImageTimestamps.length; i++) {
                cachedImageTimestamps[i] = -1;
            }
        }
    }
    
    public static void saveSettings() {
        try {
            // Creates the store when needed; any failure, including on close, is swallowed and the
            // settings are simply not saved.
            RecordStore storage = RecordStore.openRecordStore("Land_of_Kings", true);

            try {
                // Keeps a single record: the latest one is overwritten in place, and a record is
                // added only when the store is empty.
                if (storage.getNumRecords() > 0) {
                    storage.setRecord(storage.getNextRecordID() - 1,
                        saveData, 0, saveData.length);
                } else {
                    storage.addRecord (
                        saveData, 0, saveData.length);
                }                                        
            } finally {
                storage.closeRecordStore();
            }
        } catch (Exception ex) { 
        }        
    }
    
  


    /**
     * Stores value big-endian in saveData[pos..pos + 3]; if that range lies outside the array,
     * arraycopy throws, the exception is swallowed and nothing changes.
     */
    public static void writeInt(int value, int pos) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new DataOutputStream(stream).writeInt(value);              
            byte [] temp = stream.toByteArray();                              
            System.arraycopy(temp, 0, saveData, pos, Math.min(temp.length, 0x04));
        } catch (Exception ex) { 
        }
    }
    
    /**
     * Reads the four big-endian bytes written by writeInt, giving 0 when fewer than four bytes
     * remain from pos.
     */
    public static int readInt(int pos) {
        try {
            return new DataInputStream(new ByteArrayInputStream(saveData, pos, 4)).readInt();
        } catch (Exception ex) {
            return 0;
        }
    }  
    
    /**
     * A slot holds 0x2F (47) bytes: the two-byte length prefix from writeUTF plus up to 45 bytes
     * of encoded text.
     */
    public static void writeString(String text, int pos) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new DataOutputStream(stream).writeUTF(text);
            byte [] temp = stream.toByteArray();
            System.arraycopy(temp, 0, saveData, pos, Math.min(temp.length, 0x2F));
        } catch (Exception ex) {
        }
    }
    
    /**
     * Returns the empty string when the bytes at pos do not form a complete UTF record inside the
     * 47-byte window.
     */
    public static String readString(int pos) {
        try {
            return new DataInputStream(new ByteArrayInputStream(saveData, pos, 0x2F)).readUTF();
        } catch (Exception ex) {
            return "";
        }
    }                                                          
    
    /**
     * Always returns a new array one longer than the input, with text last; a null list counts as
     * empty.
     */
    public static String[] appendString(String[] list, String text) {
        String[] list2;
        if (list == null) {
            list2 = new String[1];
        } else {
            list2 = new String[list.length + 1];
            System.arraycopy(list, 0, list2, 0, list.length);
        }
        list2[list2.length - 1] = text;
        return list2;
    }
    
    /**
     * Returns null for out-of-range ids and when strings were never loaded.
     */
    public static String getText(int idx) {
        if ((idx >= 0) && (strings != null) && (idx < strings.length)) {
            return strings[idx];
        }
        return null;
    }
    
    /**
     * A non-positive bound is returned as is; otherwise the result is the absolute value of a
     * random int modulo bound.
     */
    public static int randomInt(int bound) {
        if (bound <= 0) {
            return bound;
        }
        return Math.abs(rand.nextInt()) % bound;
    }
        
    
    public static int getImageHeight(int id) {
        return getCachedImage(id).getHeight();
    }
    
    public static int getImageWidth(int id) {
        return getCachedImage(id).getWidth();
    }

    public static void drawImage(Graphics graphics, int id, int x, int y, int anchor) {
        graphics.drawImage(getCachedImage(id), x, y, anchor);
    }            

    
    
    /**
     * Tiles the image from (x, y) in steps of its own size, so the last row and column can overrun
     * and are cut by the clip.
     */
    public static void fillTiled(Graphics graphics, int id, int x, int y, int width, int height) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
                            
        // The clip is narrowed only when the area ends before the current clip's right or bottom
        // edge; the same test decides whether to restore it afterwards.
        if ((x + width < clipX + clipWidth) || (y + height < clipY + clipHeight)) {
            graphics.clipRect(x, y, width, height);
        }
        Image image = getCachedImage(id);
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();
                            
        for (int i = x; i < x + width; i += imageWidth) {
            for (int j = y; j < y + height; j += imageHeight) {
                graphics.drawImage(image, i, j, Graphics.TOP | Graphics.LEFT);
            }
        }        
        if ((x + width < clipX + clipWidth) || (y + height < clipY + clipHeight)) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }                
    
    
    
    // Returns a cached image, evicting the least recently used ones when memory runs low
    private static Image getCachedImage(int id) {
        // Eviction continues until at least this many bytes of heap are free after the new image
        // is built.
        final int MIN_MEMORY_FREE = 50000;                                                          
        if (cachedImages == null) {
            cachedImages       = new Image[150];
            cachedImageUids    = new int[150];
            cachedImageTimestamps = new int[150];
            cachedImageColors     = new int[150];
        }                                                                                                   
        // -1 means any cached copy of the id is acceptable; building frames and ids 164 to 174 are
        // keyed by paletteMode and the font sheets by textColor, so a change of mode or color
        // builds a new copy.
        int color = -1;                        
        if ((id >= Building.frameStarts[0]) && (id < Building.frameStarts[Building.frameStarts.length - 1])) {
            color = paletteMode;
        }
        
        if ((id >= 164) && (id < 175)) {
            color = paletteMode;
        }
        
        if ((id >= 113) && (id < 115)) {
            color = textColor;    // font images
        }           
        
        int emptySlot = -1;
        int oldestSlot;

        // One pass finds a hit (same id, non-null image, matching color), whose stamp is renewed,
        // and also records the first free slot for a miss.
        for (int i = 0; i < cachedImages.length; i++) {
            if (cachedImageUids[i] == id) {
                if (cachedImages[i] != null) {
                    if ((color < 0) || (color == cachedImageColors[i])) {
                        cachedImageTimestamps[i] = frame;
                        return cachedImages[i];
                    }
                }
            }
            if (emptySlot < 0) {
                if (cachedImages[i] == null) {
                    emptySlot = i;
                }
            }
        }               
        
        // Throwable is caught so an OutOfMemoryError leaves the slot null and falls into the
        // eviction loop below.
        if (emptySlot >= 0) {
            try {
                cachedImages[emptySlot] = createImage(id);
            } catch (Throwable ex) {
            }
        }
        oldestSlot = 0;
                                                          
        // Each round evicts the image with the smallest stamp other than the target, reuses that
        // slot when none was free, collects garbage when memory is low and retries the build; it
        // stops once the image exists with enough free memory, or no other image is left to evict.
        while (oldestSlot >= 0) {
            if (emptySlot >= 0) {
                if (cachedImages[emptySlot] != null) {
                    if (Runtime.getRuntime().freeMemory() >= MIN_MEMORY_FREE) {
                        break;
                    }
                }
            }
            oldestSlot = -1;
            for (int i = 0; i < cachedImages.length; i++) {
                if (i != emptySlot) {
                    if (cachedImages[i] != null) {
                        if ((oldestSlot < 0) ||
                            (cachedImageTimestamps[oldestSlot] > cachedImageTimestamps[i])) {
                            oldestSlot = i;
                        }
                    }
                }
            }
            if (oldestSlot >= 0) {
                cachedImages[oldestSlot] = null;
                if (emptySlot < 0) {
                    emptySlot = oldestSlot;
                }
            }
            if (Runtime.getRuntime().freeMemory() < MIN_MEMORY_FREE) {
                System.gc();
                Thread.yield();
            }
            if (cachedImages[emptySlot] == null) {
                try {
                    cachedImages[emptySlot] = createImage(id);
                } catch (Throwable ex) {
                }
            }
        }
        // If the build failed even after every other image was evicted, the slot keeps a null
        // image and null is returned.
        cachedImageColors[emptySlot] = color;
        cachedImageUids[emptySlot] = id;
        cachedImageTimestamps[emptySlot] = frame;
        
        return cachedImages[emptySlot];
    }
    
    // The scrollbar is placed at the right edge of the last dialog drawn
    public static void drawScrollbar(Graphics graphics, int x, int top, int height, int offset, int visible, int total) {                                        
        // Image 126 is tiled as the track, 127 and 128 cap the two ends of the thumb, and 129
        // fills the thumb between them.
        x = menuRight + getCachedImage(126).getWidth() / 2;
                                            
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
                            
        if (true) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(0, top, screenWidth, height);
            int imageHeight = getCachedImage(126).getHeight();
            // The first tile starts at a multiple of the tile height minus one, so the pattern
            // lines up across calls: top 30 with 8-pixel tiles starts at 30 - 6 - 1 = 23.
            for (int y = top - top % imageHeight - 1; y < top + height; y += imageHeight) {
                                                         
                drawImage(graphics, 126, x, y, Graphics.TOP | Graphics.HCENTER);            
            }
        }                
        
        // The thumb range is shortened by one cap height at each end and scaled by height / total,
        // so total must not be zero: top 20, height 100, caps 5, offset 10, visible 20, total 60
        // give 25 + 10 * 90 / 60 = 40 to 25 + 30 * 90 / 60 = 70.
        top += getCachedImage(127).getHeight();
        height -= 2 * getCachedImage(127).getHeight();   
        visible = top + (offset + visible) * height / total;
        offset = top + offset * height / total;

        // The top cap is anchored at its bottom edge on the thumb start and the bottom cap at its
        // top edge on the thumb end, so both sit outside the filled span.
        drawImage(graphics, 127, x, offset, Graphics.BOTTOM | Graphics.HCENTER);
        drawImage(graphics, 128, x, visible, Graphics.TOP | Graphics.HCENTER);
        top = offset;
        height = visible - offset;
        
        if (true) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(0, top, screenWidth, height);
            int imageHeight = getCachedImage(129).getHeight();
            for (int y = top; y < top + height; y += imageHeight) {
                drawImage(graphics, 129, x, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    

    
    

    // Reads the packed resource file "/a" once and returns a copy of entry idx
    public static byte[] readResource(int idx) {
        
        // The archive is read only once: a little-endian 16-bit count of offsets, then count - 1
        // little-endian 16-bit entry sizes, then all entry bytes. Sizes 10 and 4 give offsets 0,
        // 10, 14, so entry 1 is bytes 10 to 13.
        if (resourceOffsets == null) {
            try {
            final DataInputStream  stream  = new DataInputStream(Application.instance.getClass().getResourceAsStream("/a"));
                                    
                if (resourceOffsets == null) {
                    resourceOffsets = new int[(stream.readByte() & 255) + ((stream.readByte() & 255) << 8)];
                    
                    resourceOffsets[0] = 0;
                    for (int i = 1; i < resourceOffsets.length; i++) {
                        resourceOffsets[i] = resourceOffsets[i - 1] +
							(stream.readByte() & 255) + ((stream.readByte() & 255) << 8);
                    }
                    resourceData = new byte[resourceOffsets[resourceOffsets.length - 1] - resourceOffsets[0]];
                    int s = 0;
                    // read may deliver fewer bytes than asked for, so it is repeated until the
                    // buffer is full.
                    while (s < resourceData.length) {
                        int n = stream.read(resourceData, s, resourceData.length - s);
                        if (n > 0) {
                            s += n;
                        }
                    }
                }                     
                stream.close();
            } catch (Throwable ex) {
            }
        }
        // Indexes past the last entry give null instead of a copy.
        if (idx + 1 >= resourceOffsets.length) {
            return null;
        }
        // Each call returns its own copy, which lets createImage rewrite palettes without touching
        // the shared archive bytes.
        final byte[] res = new byte[resourceOffsets[idx + 1] - resourceOffsets[idx]];
        System.arraycopy(resourceData, resourceOffsets[idx], res, 0, resourceOffsets[idx + 1] - resourceOffsets[idx]);
        
        return res;
    }
    

    
    private static Image createImage(int id) {
        
    	
        byte [] temp;
        // Plain ids are decoded straight from the shared archive buffer; the entry must already be
        // in a format Image.createImage accepts.
        if ((resourceData != null) && 
            ((id < 113) || (id >= 115)) &&
            ((id < Building.frameStarts[0]) || (id >= Building.frameStarts[Building.frameStarts.length - 1])) &&
            ((id < 164) || (id >= 175))) {
            return Image.createImage(resourceData, resourceOffsets[id], resourceOffsets[id + 1] - resourceOffsets[id]);
        }
        
        temp = null;
        
        // Font sheets, building frames and ids 164 to 174 are rebuilt from a compact format: byte
        // 0 bit depth, bytes 1 and 2 width and height, byte 3 palette size, then 16-bit ARGB4444
        // palette entries and the pixel data.
        if (((id >= 113) && (id < 115)) ||
            ((id >= Building.frameStarts[0]) && (id < Building.frameStarts[Building.frameStarts.length - 1]))
            || ((id >= 164) && (id < 175))) {
            try {
                int id2 = id;
                
                if ((id >= 113) && (id2 < 115)) {
                	// font: recolor the palette to the current text color
                	byte [] image = readResource(id2);
                	int numColors = image[0x03] & 255;
                	for (int i = 0; i < numColors; i++) {
                		// Opaque black (0xF000) becomes the text color cut to four bits per
                		// channel, and opaque white becomes opaque black: textColor 0xFF8040 gives
                		// 0xF0 | 0xF = 0xFF and 0x80 + 0x4 = 0x84, that is 0xFF84.
                		if ((image[0x04 + i * 2] == (byte)0xF0) && (image[0x04 + i * 2 + 1] == 0)) {
                            image[0x04 + i * 2] |= (textColor >> 20);
                            image[0x04 + i * 2 + 1] = (byte)((textColor & 0xF000) >> 8);
                            image[0x04 + i * 2 + 1] += (textColor & 0x00F0) >> 4;
                        } else                        
                            if ((image[0x04 + i * 2] == (byte)0xFF) && (image[0x04 + i * 2 + 1] == (byte)0xFF)) {
                                image[0x04 + i * 2] = (byte)0xF0;
                                image[0x04 + i * 2 + 1] = 0;
                            }
                	}                            
                    temp = image;
                }   // building frames share a palette per building
                else if ((id2 >= Building.frameStarts[0]) && (id2 < Building.frameStarts[Building.frameStarts.length - 1])) {
                    // Finds the building whose frame range contains id: i is the first start above
                    // id, so the building is i - 1; this ends because id lies below the last
                    // start.
                    for (int i = 0; true; i++) {
                        if (id2 < Building.frameStarts[i]) {
                            id2 = i - 1;
                            break;
                        }
                    }
                    final byte [] colors = readResource(0x40 + id2);                  
                    final byte [] table = readResource(0x0F + id2);
                    // The frame table holds four bytes per frame, the first two being the frame's
                    // width and height.
                    final int width = table[4 * (id - Building.frameStarts[id2]) + 0] & 255;
                    final int height = table[4 * (id - Building.frameStarts[id2]) + 1] & 255;
                    final byte [] pixels = readResource(id);
                    
                                        
                    // Opaque colors become the average of their three channels: red only in mode
                    // 1, green only in other non-zero modes. Channels 6, 9, 3 average to 6, giving
                    // 0xF6 0x00 or 0xF0 0x60.
                    if (paletteMode != 0) {
                    	for (int i = 0; i < colors.length; i += 2) {
                    		if ((colors[i] & 0xF0) == 0xF0) {
                    			int b = (colors[i] & 0x0F) + ((colors[i + 1] & 0xF0) >> 4) + (colors[i + 1] & 0x0F);
                    			b /= 3;
                    			if (paletteMode == 1) {
                                    colors[i] = (byte)(b + 240);
                                    colors[i + 1] = 0;
                    			} else {
                                    colors[i] = (byte)0xF0;
                                    colors[i + 1] = (byte)(b << 4);
                    			}
                    		}
                    	}
                    }
					// The pixel entry goes into the PNG unchanged as the image data, with all
					// colors.length / 2 palette entries.
					temp = encodePng(width, height, 8, pixels, 0,
							-1, colors, 0, new int[] { 0, colors.length / 2 }, -2, 255);
                 
                } else                                
                    if ((id2 >= 164) && (id2 < 175)) {
                    	final byte [] image = readResource(id2);
                    	int numColors = image[0x03] & 255;
                    	
                    	// tiles: turn the opaque palette entries grey
                    	if (paletteMode != 0) {
                    		// Opaque palette entries are replaced by a grey of equal channels: 6,
                    		// 9, 3 average to 6, giving 0xF6 0x66.
                    		for (int i = 4; i < 4 + numColors * 2; i += 2) {
                        		if ((image[i] & 0xF0) == 0xF0) {
                        			int b = (image[i] & 0x0F) + ((image[i + 1] & 0xF0) >> 4) + (image[i + 1] & 0x0F);
                        			b /= 3;
                                    image[i] = (byte)(b + 240);
                                    image[i + 1] = (byte)((b << 4) + b);
                        		}
                        	}
                    	}
                    	
                    	temp = image;
                    } else {
                        temp = readResource(id2);
                    }
                    byte [] image = temp;
                    int signCount = 0;
                    // Data that already starts with the PNG signature, such as the output of
                    // encodePng for building frames, is kept as it is.
                    while ((signCount < image.length) && (signCount < pngSig.length)) {
                        if (image[signCount] != pngSig[signCount]) {
                            break;
                        }
                        signCount++;
                    }
                    if (signCount >= pngSig.length) {
                        temp = image;
                    } else {                                                  
                        int colorDepth = image[0x00];
                        int width = image[0x01] & 255;
                        int height = image[0x02] & 255;
                        int numColors = image[0x03] & 255;
                        // The width byte holds only 8 bits, so an entry longer than header,
                        // palette, width * height and 10 more bytes is read as 256 pixels wider:
                        // width byte 44, height 10 and 4 colors give a limit of 462 bytes, and
                        // above it the width is 300.
                        if (image.length > 0x04 + (numColors << 1) + width * height + 10) {
                            width += 256;
                        }
                        temp = encodePng(width, height, colorDepth, image, 0x04 + (numColors << 1), -1, image, 0x04, new int[] { 0, numColors }, -2, 255);
                    }
                }
            catch (Exception ex) {
            }
        } else {                
            // Plain ids reach this branch only when the archive is not loaded yet; readResource
            // loads it.
            temp = readResource(id);
        }
        return Image.createImage(temp, 0, temp.length);
    }


    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int font) {
        // Font numbers of 2 or more fall back to font 0.
        if (font >= 2) {
            font = 0;
        }
        // Must be set before the font sheet is fetched, because the cache and the recoloring in
        // createImage both use it.
        textColor = graphics.getColor();
        
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= getTextWidth(text, font) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= getTextWidth(text, font);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontCharHeight[font] / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontCharHeight[font];
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= fontBaseline[font];
        }
        // Each glyph is drawn by clipping to its cell, intersecting with the caller's clip and
        // drawing the whole sheet shifted so only that glyph falls inside.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final Image image = getCachedImage(0x71 + font);
                
        // Drawing stops once x reaches screenWidth; characters without a glyph or with zero width
        // are skipped and add no spacing.
        for (int i = 0; (i < text.length()) && (x < screenWidth); ) {
            final char ch = text.charAt(i++);
            final int idx = charIndex(ch, font);
            final int width;
            
            if (idx < 0) {
                continue;
            }            
            if ((width = fontCharWidths[font][idx]) == 0) {
                continue;
            }           
            graphics.setClip(x, y, width, fontCharHeight[font]);
            graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(image, x - fontCharMaskX[font][idx], y - fontCharMaskY[font][idx], Graphics.TOP | Graphics.LEFT);                                                
            x += width + letterSpacing[font];
        }                               
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    
    /**
     * Sums glyph widths plus spacing between neighbouring characters: widths 7 and 6 with spacing
     * 0 give 13; unmapped characters add no width.
     */
    public static int getTextWidth(String text, int font) {
        if (font >= 2) {
            font = 0;
        }
        int width = 0;
        
        for (int k = 0; k < text.length(); k++) {
            final char ch = text.charAt(k);
            final int idx = charIndex(ch, font);
            
            width += (idx < 0) ? 0 : fontCharWidths[font][idx];
        }
        width += letterSpacing[font] * Math.max(0, text.length() - 1);

        return width;
    }
    
    // Maps a character to its glyph index; Cyrillic letters start at 192
    private static int charIndex(int ch, int font) {
        // ASCII maps to itself and the Cyrillic block U+0410 to U+044F to 192 to 255, so U+042F
        // (1071) gives 223; other characters give -1 unless listed in extraFontChars.
        if (ch < 128) {
            return ch;
        }
        if ((ch >= 1040) && (ch <= 1103)) {
            return 192 + (ch - 1040);
        }
        int i;
        
        for (i = 0; i < extraFontChars.length; i++) {
            if (ch == extraFontChars[i]) {
                break;
            }
        }
        if (i < extraFontChars.length) {
            return i + 128;
        }
        
        return -1;
    }
    
    public static int getGlyphHeight(int font) {
        return fontCharHeight[font];
    }
    
    public static int getBaseline(int font) {
        return fontBaseline[font];
    }       

    
    
    // Builds an indexed-color PNG from raw pixel data and a 16-bit ARGB4444 palette
    private static byte[] encodePng(int width, int height, int colorDepth, byte[] image, int dataOffs, int dataLen, byte[] colors,
		int colorsOffs, int[] mappings, int mode, int alpha) throws IOException {
		// Palette size is the sum of the counts in the (start, count) pairs of mappings.
		int colorCount = 0;

		// The image data runs from dataOffs to the end of the array.
		int dataLength = image.length - dataOffs;

		for (int i = 0; i != mappings.length; i += 2) {
			colorCount += mappings[i + 1];
		}

		ByteArrayOutputStream os = null;
		DataOutputStream ds = new DataOutputStream(os = new ByteArrayOutputStream());

		// Resets the CRC register before the first chunk.
		finishCrc();
		ds.write(pngSig);

		// IHDR holds 13 data bytes; color type 3 is indexed color, and compression, filter and
		// interlace are 0. Each CRC covers the chunk type and data, not the length.
		ds.writeInt(13);
		ds.write(pngTypeIHDR);
		updateCrcBytes(pngTypeIHDR, 0, pngTypeIHDR.length);
		ds.writeInt(width);
		updateCrcInt(width);
		ds.writeInt(height);
		updateCrcInt(height);
		ds.writeByte(colorDepth);
		updateCrc(colorDepth);
		ds.writeByte(3);
		updateCrc(3);
		ds.writeByte(0);
		updateCrc(0);
		ds.writeByte(0);
		updateCrc(0);
		ds.writeByte(0);
		updateCrc(0);
		ds.writeInt(finishCrc());

		ds.writeInt(colorCount * 3);
		ds.write(pngTypePLTE);
		updateCrcBytes(pngTypePLTE, 0, pngTypePLTE.length);
		for (int i = 0; i != mappings.length; i += 2) {
			for (int j = mappings[i]; j != mappings[i] + mappings[i + 1]; j++) {
				// << binds tighter than &, so the first byte is shifted before masking; every
				// 4-bit channel is widened by repeating the nibble, so 0xF8C4 gives red 0x88,
				// green 0xCC, blue 0x44.
				int v = ((0x0000ff00 & colors[colorsOffs + j * 2] << 8) | (0x000000ff & colors[colorsOffs + j * 2 + 1]));
				int
					r = 0x0000000f & (v >> 8),
					g = 0x0000000f & (v >> 4),
					b = 0x0000000f & (v);
				r = r | (r << 4);
				g = g | (g << 4);
				b = b | (b << 4);
				ds.writeByte(r);
				updateCrc(r);
				ds.writeByte(g);
				updateCrc(g);
				ds.writeByte(b);
				updateCrc(b);
			}
		}
		ds.writeInt(finishCrc());

		// tRNS gives one alpha byte per palette entry from the top nibble, widened the same way:
		// 0xF gives 0xFF, 0x0 gives 0x00.
		ds.writeInt(colorCount);
		ds.write(pngTypetRNS);
		updateCrcBytes(pngTypetRNS, 0, pngTypetRNS.length);
		for (int i = 0; i != mappings.length; i += 2) {
			for (int j = mappings[i]; j != mappings[i] + mappings[i + 1]; j++) {
				int o = (0x0000ff00 & colors[colorsOffs + j * 2] << 8) | (0x000000ff & colors[colorsOffs + j * 2 + 1]);
				o &= 0x0000f000;
				o >>= 12;
				o = o | (o << 4);
				ds.writeByte(o);
				updateCrc(o);
			}
		}
		ds.writeInt(finishCrc());

		// The bytes are written as they are, so the data must already be a zlib stream of filtered
		// scanlines as PNG requires.
		ds.writeInt(dataLength);
		ds.write(pngTypeIDAT);
		updateCrcBytes(pngTypeIDAT, 0, pngTypeIDAT.length);
		ds.write(image, dataOffs, dataLength);
		updateCrcBytes(image, dataOffs, dataLength);
		ds.writeInt(finishCrc());

		// IEND has no data, so its CRC covers only the type name.
		ds.writeInt(0);
		ds.write(pngTypeIEND);
		updateCrcBytes(pngTypeIEND, 0, pngTypeIEND.length);
		ds.writeInt(finishCrc());
		ds.close();
		return os.toByteArray();                                                                                                                                           
	}


	/**
	 * Returns the complemented register as the chunk CRC and resets it for the next chunk.
	 */
	private static int finishCrc() {
		int result = ~crc;
		crc = -1;
		return result;
	}

	private static void updateCrc(int b) {
		// The (byte) cast keeps the low 8 bits, and the mask after >> clears the copied sign bits,
		// emulating an unsigned shift.
		crc = crcTable[(crc ^ (byte)b) & 0x000000ff] ^ ((crc >> 8) & 0x00ffffff);
	}

	private static void updateCrcBytes(byte[] data, int pos, int length) {
		for (int i = 0; i < length; i++) {
			int b = data[i + pos];
			updateCrc(b);
		}
	}

	/**
	 * Feeds the int high byte first, the same order DataOutputStream.writeInt writes it.
	 */
	private static void updateCrcInt(int data) {
		updateCrc(data >> 24);
		updateCrc(data >> 16);
		updateCrc(data >> 8);
		updateCrc(data);
	}

	// Tracks always loop; the loop argument is not used
	private static void playMusic(int trackNo, boolean loop) {
		// Music setting 0 turns music off.
		if (saveData[0x01] == 0) {
			return;
		}
		boolean doLoop = true;
		byte[] track = readResource(trackNo + 0x01e9);
		if (track != null) {
            	try {
                    // The same track with a live player is rewound instead of being reloaded.
                    if ((player != null) && (playingTrack == trackNo)) {
                    if (doLoop) {
			try {
				((Player)player).setMediaTime(0);
                    } catch (Throwable ex) { }
                    }
                            
                } else {
                	// A different track first releases the current players, then a MIDI player is
                	// built from the archive bytes.
                	stopMusic();
                    try {                                  	                   
			player = Manager.createPlayer(new ByteArrayInputStream(track), "audio/midi");
                    } catch (Throwable ex) { }
                }
                if(player == null){
                return;
            }
		// A loop count of -1 repeats the track without end.
		if (doLoop) {
			try {
				((Player)player).setLoopCount(-1);
			} catch (Throwable ex) {
                        }
		}                                               	
		((Player)player).start();
		playingTrack = trackNo;
			}
            catch (Throwable ex) {
                // On any failure the track is marked as not playing, so the next call builds a new
                // player.
                playingTrack = -1;
            }
		}
	}
                
        
        public static void stopMusic() {

            try {
        	
        	// The news player kept by MainScreen is released before the game's own track.
        	if (MainScreen.newsPlayer != null) {

        		MainScreen.newsPlayer.deallocate();
        		MainScreen.newsPlayer = null;

        	}
        } catch (Exception e) {
        }
			if (player != null) {
				// The player is torn down only while a track is marked as playing; each of stop,
				// deallocate and close has its own guard so one failing step does not skip the
				// rest.
				if (GameResources.playingTrack >= 0) {
                    try {
					try {
						((Player)player).stop();
                    } catch (Throwable ex) { }
					try {
						((Player)player).deallocate();
                    } catch (Throwable ex) { }
					try {
						((Player)player).close();
                    } catch (Throwable ex) { }
                    }
                    catch (Throwable ex) {
                    }
					player = null;
					GameResources.playingTrack = -1;
				}
			}
	}

    /**
     * Adds to textHeight half the height left after bottomOffset, textHeight and one dialog edge,
     * never less than zero: screen 208, bottom 40, text 20, edge 8 give 20 + 70 = 90.
     */
    public static int getCenteredY(int bottomOffset) {
                return textHeight + Math.max(0, (screenHeight - bottomOffset - textHeight - getCachedImage(0x79).getHeight()) / 2);
    }

    /**
     * The left cap ends at x and the right cap begins at x + length; the middle tile is clipped to
     * that span over the whole canvas height, and drawEnds adds ornaments 2 pixels inside the
     * caps' outer edges.
     */
    public static void drawSliderTrack(Graphics graphics, int x, int y, int length, boolean drawEnds) {
        drawImage(graphics, 0x76, x, y, Graphics.VCENTER | Graphics.RIGHT);
        drawImage(graphics, 0x78, x + length, y, Graphics.VCENTER | Graphics.LEFT);
        
        if (drawEnds) {
            drawImage(graphics, 0x7B, x + 2 - getCachedImage(0x76).getWidth(), y, Graphics.VCENTER | Graphics.RIGHT);
            drawImage(graphics, 0x7B, x + length - 2 + getCachedImage(0x78).getWidth(), y, Graphics.VCENTER | Graphics.LEFT);
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, 0, length, canvasHeight);
        int width = getCachedImage(0x77).getWidth();
        for (int i = x; i < x + length; i += width) {
            drawImage(graphics, 0x77, i, y, Graphics.VCENTER | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    
    
    
    
    public static void drawDialog(Graphics graphics, int x, int y, int width, int height, String text) {

        int titleWidth = 0;
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();

        // title box
        if (text != null) {
            // The title bar is at least half the dialog width; when bar plus caps is wider than
            // the dialog, the dialog is widened and recentred around it.
            titleWidth = Math.max(width / 2,
				getTextWidth(text, 1) + 6);
            
            int titleBoxWidth = titleWidth + getCachedImage(0x76).getWidth()
				+ getCachedImage(0x78).getWidth() - 2;
            if (titleBoxWidth > width) {
                x -= (titleBoxWidth - width) / 2;
                width = titleBoxWidth;
            }
            // With a title the box moves up by half of the title bar and edge heights so the bar
            // straddles the top edge; without one it grows by one edge height above and below.
            y -= (getCachedImage(0x77).getHeight() + getCachedImage(0x79).getHeight()) / 2;
            height += (getCachedImage(0x77).getHeight() + getCachedImage(0x79).getHeight()) / 2;
            height += getCachedImage(0x79).getHeight();
        } else {
            y -= getCachedImage(0x79).getHeight();
            height += 2 * getCachedImage(0x79).getHeight();
        }
        // main box
        menuRight = x + width;
        // menuRight is taken before the box is widened for the side edges, so the scrollbar is
        // placed against the inner edge.
        x -= getCachedImage(0x7A).getWidth();
        width += 2 * getCachedImage(0x7A).getWidth();
        graphics.clipRect(x, y, width, height);
        
        fillTiled(graphics, 0x7C, x, y, width, height);
        
        // top and bottom edges
        int edgeWidth = getCachedImage(0x79).getWidth();
        for (int i = x; i < x + width; i += edgeWidth) {
            drawImage(graphics, 0x79, i, y, Graphics.TOP | Graphics.LEFT);
            drawImage(graphics, 0x79, i, y + height, Graphics.BOTTOM | Graphics.LEFT);
        }
        // left and right edges
        int edgeHeight = getCachedImage(0x7A).getHeight();
            // Side edges start at a multiple of the tile height so the pattern lines up with the
            // screen.
            for (int i = y - (y % edgeHeight); i < y + height; i += edgeHeight) {
                drawImage(graphics, 0x7A, x, i, Graphics.TOP | Graphics.LEFT);
            drawImage(graphics, 0x7A, x + width, i, Graphics.TOP | Graphics.RIGHT);
            }

        // The clip is restored before the corners because they sit one pixel outside the box.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        // corners
        drawImage(graphics, 0x7B, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        drawImage(graphics, 0x7B, x - 1, y + height + 1, Graphics.BOTTOM | Graphics.LEFT);
        drawImage(graphics, 0x7B, x + width + 1, y - 1, Graphics.TOP | Graphics.RIGHT);
        drawImage(graphics, 0x7B, x + width + 1, y + height + 1, Graphics.BOTTOM | Graphics.RIGHT);

        // title box and text
        if (text != null) {
            y += getCachedImage(0x79).getHeight() / 2;
                drawSliderTrack(graphics, x + (width - titleWidth) / 2, y, titleWidth, false);
                // Leaves the graphics color set to this value, which drawText also takes as the
                // title color.
                graphics.setColor(14796580);
                drawText(graphics, text, x + width / 2, y, Graphics.VCENTER | Graphics.HCENTER, 1);
}
}
                      
    
    

    
    public static void drawFrame(Graphics graphics, int x_pos, int y_pos, int frame_width, int frame_height) {
        drawDottedFrame(graphics, x_pos, y_pos, frame_width, frame_height, true);
    }
    
    // Draws an animated dotted border, optionally over a tiled background
    public static void drawDottedFrame(Graphics graphics, int x_pos, int y_pos, int frame_width, int frame_height, boolean fillBackground) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();

        if (fillBackground) {
            fillTiled(graphics, 0x7D, x_pos, y_pos, frame_width, frame_height);
        }  // top side
        // Dashes 2 pixels long repeat every 3 pixels clockwise, and frame % 3 moves the start so
        // the dots crawl. x 10, width 20, frame 4 start at 9 and the last dash ends the loop at
        // 30.
        int dot = x_pos + 1 + frame % 3 - 3;
        graphics.setColor(14796580);
        // Each side's clip leaves out the corner pixels, so the sides do not overlap.
        graphics.setClip(x_pos + 1, y_pos, frame_width - 2, frame_height);

        for (; dot < x_pos + frame_width - 1; dot += 3) {
            graphics.fillRect(dot, y_pos, 2, 1);
        }    // right side
        // Each side continues from the overshoot of the previous one: with the top ending at 30,
        // 30 - 10 - 20 + 1 = 1, so the right side starts at y - 1.
        dot = y_pos + 1 + (dot - x_pos - frame_width + 1) - 3;
        graphics.setClip(x_pos, y_pos + 1, frame_width, frame_height - 2);

        for (; dot < y_pos + frame_height - 1; dot += 3) {
            graphics.fillRect(x_pos + frame_width - 1, dot, 1, 2);
        }   // bottom side
        dot = x_pos + frame_width - 1 - (dot - y_pos - frame_height + 1) - 2 + 3;
        graphics.setClip(x_pos + 1, y_pos, frame_width - 2, frame_height);

        for (; dot > x_pos - 2; dot -= 3) {
            graphics.fillRect(dot, y_pos + frame_height - 1, 2, 1);
        }  // left side
        dot = y_pos + frame_height - 1 - (x_pos - dot + 1) + 3;
        graphics.setClip(x_pos, y_pos + 1, frame_width, frame_height - 2);

        for (; dot > y_pos - 2; dot -= 3) {
            graphics.fillRect(x_pos, dot, 1, 2);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
	/**
	 * The line is inset 4 pixels at each end: a row in the first color, a black row below with a
	 * black pixel past the right end, and a row in the third color above with one pixel before the
	 * left end. The graphics color is left at the third color.
	 */
	public static void drawBevelLine(Graphics graphics, int x, int y, int w) {
		x += 4;
		w -= 8;
		graphics.setColor(14796580);
		graphics.fillRect(x, y, w, 1);
		graphics.setColor(0);
		graphics.fillRect(x, y + 1, w, 1);
		graphics.fillRect(x + w, y, 1, 1);
		graphics.setColor(0x5A0000);
		graphics.fillRect(x, y - 1, w, 1);
		graphics.fillRect(x - 1, y, 1, 1);
	}

	/**
	 * Grows the box by 3 pixels on each side, draws two nested outlines and four black lines inset
	 * 2 pixels that cross the full width and height, and leaves the color black.
	 */
	public static void drawBevelBox(Graphics graphics, int x, int y, int w, int h) {
		x -= 3;
		y -= 3;
		w += 6;
		h += 6;
		graphics.setColor(14796580);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		graphics.setColor(0);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.fillRect(x + 2, y, 1, h);
		graphics.fillRect(x + w - 3, y, 1, h);
		graphics.fillRect(x, y + 2, w, 1);
		graphics.fillRect(x, y + h - 3, w, 1);
	}

	
    // The horizontal position is computed from the gauge values; x_pos is not used
    public static void drawHorizontalGauge(Graphics graphics, int x_pos, int y_pos, int gauge_length, int length, int value, int max_value) {
        // Start and end are 3 + (value position) * gauge_length / max_value, so max_value must not
        // be zero. Gauge 100, max 50, start 10, value 20 give 23 and 63.
        value = 3 + (length + value) * gauge_length / max_value;
        length = 3 + length * gauge_length / max_value;

        drawImage(graphics, 0x85, length, y_pos, Graphics.VCENTER | Graphics.LEFT);
        drawImage(graphics, 0x87, value, y_pos, Graphics.VCENTER | Graphics.RIGHT);

        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // The middle tile is clipped between the two caps over the full canvas height.
        graphics.clipRect(length + getCachedImage(0x85).getWidth(), 0, value - length - getCachedImage(0x85).getWidth() - getCachedImage(0x87).getWidth(), canvasHeight);
        int tileWidth = getCachedImage(0x86).getWidth();
        for (int i = length + getCachedImage(0x85).getWidth(); i < value - getCachedImage(0x87).getWidth(); i += tileWidth) {
            drawImage(graphics, 0x86, i, y_pos, Graphics.VCENTER | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    
    // The vertical position is computed from the gauge values; y_pos is not used
    public static void drawVerticalGauge(Graphics graphics, int x_pos, int y_pos, int gauge_height, int height, int value, int max_value) {
        // Scaled like the horizontal gauge: caps 0x82 on top and 0x84 at the bottom, with 0x83
        // tiled between them.
        value = 3 + (height + value) * gauge_height / max_value;
        height = 3 + height * gauge_height / max_value;

        drawImage(graphics, 0x82, x_pos, height, Graphics.TOP | Graphics.HCENTER);
        drawImage(graphics, 0x84, x_pos, value, Graphics.BOTTOM | Graphics.HCENTER);

        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.clipRect(0, height + getCachedImage(0x82).getHeight(), screenWidth, value - height - getCachedImage(0x82).getHeight() - getCachedImage(0x84).getHeight());

        int tileHeight = getCachedImage(0x83).getHeight();
        for (int i = height + getCachedImage(0x82).getHeight(); i < value - getCachedImage(0x84).getHeight(); i += tileHeight) {
            drawImage(graphics, 0x83, x_pos, i, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

	// Setting 0 is off, 1 picks a random track, higher values select a track
	public static void playSettingsMusic() {
		if (saveData[0x01] == 0) {
			return;
		}
		// Setting 1 picks one of tracks 0 to 2 at random, and setting 4 plays track 2.
		if (saveData[0x01] == 1) {
			playMusic(randomInt(3), true);
		} else {
			playMusic(saveData[0x01] - 2, true);
		}                                                                                                                   
	}

}
