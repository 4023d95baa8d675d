/*
 * Loads, caches and draws the images of a MIDP canvas, and draws bitmap-font text and rectangle
 * particles on it. loadAssets must run first: it builds per-glyph metrics, reads each PNG's width
 * and height from its header, and reads the palette table from "/pal". Callers pick the sheets
 * they need with requestSheets and, for palette variants, setFrameData. updateImageCache then
 * frees unwanted sheets and loads the rest, largest first; palette variants are made by patching
 * the palette bytes of a copy of the PNG file. drawSprite and drawText read only the imageCache
 * filled by that step, and all state is static and shared by every caller.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    /**
     * One bit per sheet index, 4 words of 32 bits giving 128 sheets; a set bit means imageCache
     * holds that sheet since the last updateImageCache.
     */
    public static int[] loadedMask = new int[4];
    /**
     * Sheets wanted at the next updateImageCache; sheet s lives in word s >> 5, bit s & 31, so
     * sheet 37 is bit 5 of word 1. updateImageCache clears it after copying it into loadedMask.
     */
    public static int[] requestedMask = new int[4];
    /**
     * Number of distinct set bits in requestedMask as counted by markRequested; updateImageCache
     * sizes its work arrays with it, so the mask must change only through requestSheets.
     */
    public static int uniqueCount;
    /**
     * Holds a whole PNG file of a palette-swappable sheet, rewritten in place for each palette;
     * updateImageCache drops it before and after loading.
     */
    public static byte[] scratchBuffer = null;
    public static byte[] searchWindow = new byte[6];
    /**
     * Index just past the palette tag in scratchBuffer; each palette entry is copied in from
     * there.
     */
    public static int markerOffset;
    public static int paletteLength;
    /**
     * Array being filled by loadSheetImages; loadSheetFrame writes its decoded image into a slot
     * of it, so it must be allocated before that call.
     */
    public static Object[] currentImages;
    /**
     * Sheet whose file bytes are now in scratchBuffer; 65535 never equals a sheet index because
     * sheetCount is a byte.
     */
    public static int loadedSheet;
    public static final byte[] paletteChunkTag = {80, 76, 84, 69};
    public static final byte[] headerChunkTag = {73, 72, 68, 82};
    /**
     * Width of the last image decoded for each sheet, one element per sheet.
     */
    public static short[][] imageSizes;
    /**
     * For each sheet, [0] is the palette list matching the cached frames and [1] the list set by
     * setFrameData for the next update; -1 in a list stands for the image with its own palette.
     */
    public static byte[][][] frameIndexes = null;
    /**
     * Sum over drawn lines of each line length minus one, rebuilt by every drawWrappedText call.
     */
    public static short runningLength;
    /**
     * The array index is the sheet number used by every mask, cache and table in this class.
     */
    public static final String[] imagePaths = {
        "/GN_scr1.png", "/GN_npbeat.png", "/GN_sil0.png", "/GN_flags.png", "/GN_scr0.png", "/GUI.png", "/GN_grass.png", "/GN_select0.png", "/GN_select1.png",
        "/PlayerOne.png", "/Typhon.png", "/GN_fence.png", "/GN_horse.png", "/GN_jockey.png", "/GN_shadow.png", "/GN_obst0.png", "/GN_market.png", "/GN_sky0.png",
        "/GN_sky1.png", "/GN_sky2.png", "/GN_sky3.png", "/GN_muddy.png", "/GN_sand.png", "/GN_bigfnt.png", "/GN_obst1.png", "/GN_bgUK.png", "/GN_bgAUS.png",
        "/GN_bgFR.png", "/GN_bgGER.png", "/GN_bgSP.png", "/GN_bgUSA.png", "/GN_goal.png", "/GN_cartel.png", "/GN_markerobst.png", "/GN_life.png", "/GN_npwin.png", "/GN_nplose.png",
        "/GN_tr1.png", "/GN_tr2.png", "/GN_tr3.png", "/GN_tr4.png", "/GN_tr5.png", "/GN_tr6.png", "/GN_tr7.png", "/GN_obj0.png", "/GN_obj1.png", "/GN_obj2.png", "/GN_obj3.png", "/GN_obj4.png", "/GN_obj5.png", "/GN_bgUK2.png", "/GN_bgAUS2.png", "/GN_bgFR2.png", "/GN_bgGER2.png", "/GN_bgSP2.png", "/GN_bgUSA2.png", "/GN_mapAUS.png", "/GN_mapUSA.png", "/GN_mapEUR.png", "/GN_scr3.png", "/GN_man.png", "/GN_smallfnt.png", "/GN_scr2.png", "/GN_sil1.png", "/GN_bonus.png", "/Trama.png", "/GN_logo.png"
    };
    // Full file sizes of the images whose palette can be swapped; 0 for the others
    public static final int[] sheetByteLengths = {
        0, 0, 725, 0, 0, 0, 0, 1551, 291, 0, 0, 0, 4457, 1359, 0, 0, 0, 0, 0, 0, 0, 0,
        3032, 1546, 1853, 0, 0, 0, 0, 2518, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        2558, 0, 0, 0, 0, 11851, 0, 1053, 0, 0, 0, 0, 0, 0, 0, 0
    };
    // Each entry: {sheet, srcX, srcY, width, height, anchorX, anchorY}, shorter forms omit the tail
    public static final short[][] spriteDefs = {
        {0}, {50, 0, 0, 176, 46, 0, 45}, {51, 0, 0, 176, 52, 0, 51},
        {52, 0, 0, 176, 37, 0, 36}, {53, 0, 0, 176, 28, 0, 27}, {54, 0, 0, 176, 38, 0, 37},
        {55, 0, 0, 176, 62, 0, 61}, {7, 0, 0, 114, 80, 57, 80}, {8, 0, 0, 38, 21, 24, 89}, {65, 0, 0, 36, 36}, null,
        {66, 0, 0, 110, 63, -34, -51}, {62}, {9}, {10}, {4}, {5, 0, 0, 15, 14}, {5, 15, 0, 19, 17},
        {5, 0, 14, 15, 12}, {5, 15, 17, 12, 8}, {31, 0, 0, 60, 65, 30, 65}, {32, 0, 0, 52, 28, -10, 59}, {35}, {36},
        {1}, {2, 94, 0, 8, 12}, {2, 94, 12, 8, 12}, {59}, {23}, {61}, {12, 0, 0, 49, 38, 23, 37},
        {12, 49, 0, 62, 31, 33, 30}, {12, 111, 0, 53, 37, 25, 36}, {12, 0, 38, 53, 37, 27, 37},
        {12, 53, 31, 58, 35, 30, 35}, {12, 111, 37, 49, 45, 25, 47}, {12, 0, 75, 52, 33, 27, 45},
        {12, 52, 66, 54, 23, 29, 40}, {12, 52, 89, 54, 34, 28, 33}, {12, 106, 82, 52, 36, 29, 39},
        {12, 0, 108, 49, 44, 27, 43}, {12, 49, 123, 53, 20, 24, 19}, {12, 102, 118, 55, 32, 26, 31},
        {12, 49, 143, 54, 17, 26, 16}, {13, 0, 0, 20, 20, 2, 40}, {13, 20, 0, 20, 20, 2, 37},
        {13, 40, 0, 19, 17, 2, 37}, {13, 59, 0, 19, 17, 3, 37}, {13, 78, 0, 20, 17, 3, 37},
        {13, 98, 0, 20, 19, 4, 51}, {13, 0, 20, 21, 20, 4, 50}, {13, 21, 20, 20, 21, 3, 46},
        {13, 42, 17, 18, 22, 4, 46}, {13, 59, 17, 18, 22, 4, 45}, {13, 77, 17, 16, 21, 2, 40},
        {13, 93, 19, 17, 17, 2, 26}, {13, 110, 19, 18, 18, 2, 35}, {13, 0, 41, 28, 18, -10, 39},
        {13, 28, 41, 32, 7, -12, 8}, {13, 28, 48, 34, 10, -22, 8}, {14, 0, 0, 52, 6, 24, 4},
        {14, 52, 0, 64, 6, 33, 4}, {14, 116, 0, 55, 5, 25, 4}, {14, 0, 6, 56, 5, 27, 4}, {14, 56, 6, 62, 5, 32, 4},
        {14, 118, 5, 52, 6, 25, 5}, {14, 0, 11, 57, 5, 29, 5}, {14, 57, 11, 59, 5, 32, 5},
        {14, 116, 11, 58, 6, 33, 5}, {14, 0, 16, 55, 7, 32, 5}, {14, 55, 16, 59, 6, 31, 4},
        {14, 114, 17, 54, 4, 24, 2}, {14, 0, 23, 58, 6, 27, 4}, null, null, null, null, null, null, null, null,
        null, null, null, {34}, {25, 0, 0, 176, 45, 0, 44}, {26, 0, 0, 176, 52, 0, 51}, {27, 0, 0, 176, 43, 0, 42},
        {28, 0, 0, 176, 28, 0, 27}, {29, 0, 0, 176, 38, 0, 37}, {30, 0, 0, 176, 37, 0, 36}, {17}, {18}, {19}, {20},
        {6, 0, 0, 88, 118, 44, 117}, null, {11}, {16, 0, 0, 141, 23}, {21, 0, 0, 88, 118, 44, 117},
        {22, 0, 0, 88, 118, 44, 117}, {15, 2, 0, 9, 15, 6, 105}, {15, 2, 15, 10, 20, 6, 105},
        {15, 2, 25, 10, 21, 6, 105}, {15, 1, 46, 11, 21, 7, 105}, {15, 0, 77, 13, 29, 8, 105},
        {15, 15, 0, 11, 12, 7, 104}, {15, 15, 12, 11, 23, 7, 104}, {15, 15, 35, 11, 23, 7, 104},
        {15, 14, 38, 13, 24, 8, 104}, {15, 13, 82, 14, 23, 9, 104}, {15, 28, 0, 12, 17, 6, 102},
        {15, 29, 17, 11, 23, 6, 102}, {15, 29, 40, 11, 24, 6, 102}, {15, 28, 64, 12, 25, 7, 102},
        {15, 27, 88, 13, 17, 8, 102}, {15, 45, 0, 17, 6, 8, 87}, {15, 42, 6, 20, 25, 10, 87},
        {15, 42, 32, 20, 25, 10, 87}, {15, 40, 56, 22, 25, 12, 87}, {15, 41, 81, 20, 5, 11, 87},
        {15, 64, 0, 17, 6, 10, 87}, {15, 64, 6, 20, 25, 10, 87}, {15, 64, 31, 20, 25, 10, 87},
        {15, 62, 56, 24, 25, 12, 87}, {15, 65, 81, 20, 5, 9, 87}, {24, 4, 0, 10, 16, 0, 106},
        {24, 4, 16, 11, 20, 0, 106}, {24, 4, 36, 11, 20, 0, 106}, {24, 0, 56, 13, 19, 2, 106},
        {24, 0, 75, 18, 32, 4, 106}, {24, 23, 0, 12, 13, 1, 104}, {24, 24, 13, 10, 22, 0, 104},
        {24, 24, 35, 10, 23, 0, 104}, {24, 23, 58, 12, 23, 1, 104}, {24, 18, 81, 20, 24, 6, 104},
        {24, 43, 0, 23, 14, 8, 102}, {24, 51, 14, 8, 24, 0, 105}, {24, 51, 38, 8, 24, 0, 106},
        {24, 50, 62, 9, 24, 1, 106}, {24, 38, 86, 33, 19, 12, 106}, {24, 74, 0, 15, 5, 4, 87},
        {24, 73, 5, 16, 25, 5, 87}, {24, 73, 30, 16, 25, 5, 87}, {24, 71, 55, 18, 24, 7, 87},
        {24, 71, 80, 18, 3, 6, 87}, {24, 89, 0, 15, 5, 6, 87}, {24, 89, 5, 16, 25, 6, 87},
        {24, 89, 30, 16, 25, 6, 87}, {24, 89, 55, 18, 24, 6, 87}, {24, 89, 80, 18, 3, 7, 87},
        {33, 0, 0, 28, 37, 0, 0}, {33, 28, 0, 28, 37, 0, 0}, {33, 56, 0, 28, 37, 0, 0}, {33, 97, 23, 9, 5, 4, -19},
        {33, 84, 0, 13, 21, 6, -3}, {33, 97, 0, 13, 17, 6, -7}, {33, 84, 21, 13, 13, 6, -11}, {16, 0, 23, 95, 11},
        {37, 0, 0, 121, 54}, {38, 0, 0, 121, 61}, {39, 0, 0, 121, 73}, {40, 0, 0, 121, 59}, {41, 0, 0, 121, 58},
        {42, 0, 0, 121, 68}, {43, 0, 0, 121, 72}, {44, 0, 0, 89, 44, 0, 33}, {45, 0, 0, 136, 28, 0, 20},
        {46, 0, 0, 31, 55, 0, 44}, {47, 0, 0, 27, 88, 0, 77}, {48, 0, 0, 35, 40, 0, 29}, {49, 0, 0, 31, 39, 0, 28},
        {33, 110, 0, 10, 27}, {33, 120, 0, 10, 27}, {2, 0, 0, 51, 32, 28, 30}, {2, 51, 0, 42, 32, 21, 30},
        {2, 0, 32, 43, 31, 22, 30}, {2, 43, 32, 48, 31, 25, 30}, {56, 0, 0, 176, 91}, {57, 0, 0, 176, 91},
        {58, 0, 0, 176, 91}, {3, 0, 0, 28, 32, 8, 31}, {3, 28, 0, 28, 32, 8, 31}, {3, 56, 0, 28, 32, 8, 31},
        {3, 0, 32, 28, 32, 8, 31}, {3, 28, 32, 28, 32, 8, 31}, {3, 56, 32, 28, 32, 8, 31}, {60, 0, 0, 77, 92, 0, 0},
        {60, 77, 0, 22, 6, -34, -23}, {60, 77, 6, 28, 11, -32, -19}, {60, 77, 17, 19, 16, -37, -33},
        {60, 77, 33, 31, 24, -32, -37}, {60, 77, 57, 25, 27, -32, -20}, {63, 0, 0, 73, 46, 38, 45},
        {63, 73, 0, 61, 45, 28, 44}, {63, 0, 46, 62, 42, 31, 42}, {63, 62, 46, 68, 42, 35, 43},
        {64, 0, 0, 31, 102, 0, 102}, {64, 31, 0, 40, 40, 0, 40}, {64, 31, 40, 19, 23, 0, 12},
        {64, 50, 40, 29, 22, 0, 11}, {64, 32, 63, 32, 38, 0, 19}
    };
    /**
     * Sprite definitions, not sheets, for each font; drawText reaches the font sheet through
     * spriteDefs[fontIds[font]][0].
     */
    public static final byte[] fontIds = {28, 29};
    /**
     * Per font, one {row height, baseline value} pair for each glyph row of the font sheet; row
     * heights stack to give each row's y, and the second value aligns rows vertically.
     */
    public static final byte[][][] glyphBounds = {
        {{10, 9}, {13, 9}, {13, 9}, {12, 8}, {15, 11}, {14, 10}, {13, 13}},
        {{7, 6}, {8, 6}, {7, 6}, {7, 5}, {12, 8}, {12, 8}, {9, 8}}
    };
    /**
     * Per font and per fontGroup, the {dx, dy} added to the pen before an accent is drawn over its
     * base letter.
     */
    public static final short[][][] glyphOffsets = {
        {{0, 0}, {-1, 0}, {-3, 0}, {-1, 0}, {-1, 0}, {-1, 2}, {0, 2}, {-3, 2}, {-1, 2}, {-1, 2}},
        {{1, -1}, {1, -1}, {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {0, 0}, {-1, 0}, {1, 0}, {1, 0}}
    };
    /**
     * The second value of font 0's first row, which is 9.
     */
    public static final byte defaultLineHeight = glyphBounds[0][0][1];
    /**
     * Per font and row, the x positions of glyph edges in the sheet; a row with n + 1 entries
     * holds n glyphs, and each neighbouring pair gives a glyph's left edge and width.
     */
    public static final short[][][] glyphAdvances = {
        {{0, 8, 15, 22, 29, 35, 41, 48, 55, 58, 64, 71, 76},
        {0, 9, 17, 24, 30, 36, 43, 50, 57, 64, 71, 81},
        {0, 8, 15, 21, 27, 33, 39, 46, 53, 57, 63, 70, 73, 77, 84, 87},
        {0, 9, 16, 23, 30, 37, 43, 49, 54, 61, 68, 78, 86},
        {0, 7, 12, 19, 23, 30, 36, 43, 49, 56, 62, 69, 76, 83},
        {0, 7, 14, 20, 27, 30, 35, 39, 43, 46, 49, 55, 58, 61, 68, 73, 76, 83},
        {0, 5, 8, 15, 21, 27, 33, 39, 45, 48, 54, 58, 68, 78, 83}},
        {{0, 7, 13, 19, 25, 31, 36, 43, 49, 51, 56, 61, 66}, {0, 6, 12, 19, 25, 32, 38, 43, 49, 55, 61, 70},
        {0, 5, 11, 17, 23, 29, 34, 39, 44, 49, 55, 60, 62, 66, 71, 76},
        {0, 6, 11, 17, 22, 28, 33, 38, 43, 48, 54, 61, 67, 73},
        {0, 5, 10, 13, 19, 24, 30, 35, 40, 46, 51, 57, 63, 68, 74},
        {0, 5, 10, 12, 16, 19, 22, 24, 27, 33, 35, 38, 42, 47, 49, 53, 59, 61, 67, 71, 75},
        {0, 4, 8, 12, 14, 18, 22, 28, 34, 38}}
    };
    public static final byte fontCount = (byte) glyphBounds.length;
    public static byte[] maxGlyphHeight;
    public static byte[] maxGlyphBase;
    /**
     * imageCache[sheet][frame] holds Image objects; frame positions follow the order of
     * frameIndexes[sheet][0], or a single frame 0 for sheets without a palette list.
     */
    public static Object[][] imageCache;
    /**
     * Width times height read from each PNG header, 0 for a missing resource; used only to order
     * loading.
     */
    public static int[] sheetAreas;
    public static int[] sheetDataLengths;
    public static byte sheetCount;
    /**
     * Number of entries in "/pal"; paletteOffsets has one more element so every size can be taken
     * as a difference.
     */
    public static byte paletteCount;
    public static int[] paletteOffsets;
    public static int[] paletteSizes;
    /**
     * Progress values set just before each repaint while updateImageCache is loading.
     */
    public static int progressTotal;
    public static int progressIndex;
    /**
     * Set from outside to ask updateImageCache to repaint after each sheet; updateImageCache
     * resets it when done.
     */
    public static boolean repaintRequested;
    /**
     * Graphics used by drawSprite; drawText swaps in its own argument and restores this
     * afterwards.
     */
    public static Graphics currentGraphics;
    public static int searchPos;
    /**
     * charMetrics[font][glyph] holds {x in sheet, width, y of the glyph row, row height, vertical
     * shift}, filled by loadAssets.
     */
    public static short[][][] charMetrics;
    /**
     * Set as a side effect of toGlyphIndex for accented letters; drawText reads it on the
     * following pass to place the accent.
     */
    public static int fontGroup;
    /**
     * Compared by reference, so wrapped lines are reused only when the same array object is passed
     * again.
     */
    public static int[] lastTextIds;
    public static String[] wrappedLines;
    public static byte lineCount;
    /**
     * Permutation of particle slots 0 to 254; the first particleCount entries are the live slots,
     * the rest are free.
     */
    public static final char[] particleSlots;
    public static int particleCount;
    /**
     * Parallel per-slot arrays indexed by the values in particleSlots, not by the draw position.
     */
    public static int[] particleAge;
    public static int[] particleLifetime;
    public static int[] particleX;
    public static int[] particleY;
    public static byte[] particleVelX;
    public static byte[] particleVelY;
    public static byte[] particleAccelX;
    public static byte[] particleAccelY;
    public static byte[] particleWidth;
    public static byte[] particleHeight;
    public static int[] particleColor;

    static {
        // Take each font's largest row height and largest baseline value; for font 0 these are 15
        // and 13.
        maxGlyphHeight = new byte[fontCount];
        maxGlyphBase = new byte[fontCount];
        for (int font = 0; font < fontCount; font++) {
            maxGlyphHeight[font] = 0;
            maxGlyphBase[font] = 0;
            for (int glyph = 0; glyph < glyphBounds[font].length; glyph++) {
                if (glyphBounds[font][glyph][0] > maxGlyphHeight[font]) {
                    maxGlyphHeight[font] = glyphBounds[font][glyph][0];
                }
                if (glyphBounds[font][glyph][1] > maxGlyphBase[font]) {
                    maxGlyphBase[font] = glyphBounds[font][glyph][1];
                }
            }
        }
        currentGraphics = null;
        // At most 26 wrapped lines can be held, which bounds wrapText.
        wrappedLines = new String[26];
        // Start with slot i at position i, so the first particles take slots 0, 1, 2 and so on.
        particleSlots = new char[255];
        for (int slot = 0; slot < 255; slot++) {
            particleSlots[slot] = (char) slot;
        }
        particleCount = 0;
        // Each particle array has 255 slots, though addParticle keeps at most 254 live.
        particleAge = new int[255];
        particleLifetime = new int[255];
        particleX = new int[255];
        particleY = new int[255];
        particleVelX = new byte[255];
        particleVelY = new byte[255];
        particleAccelX = new byte[255];
        particleAccelY = new byte[255];
        particleWidth = new byte[255];
        particleHeight = new byte[255];
        particleColor = new int[255];
    }

    /**
     * Must run before any other method, since it allocates charMetrics, imageCache, frameIndexes
     * and imageSizes. Each of its three stages has its own catch, so a failure leaves that stage's
     * arrays partly filled while the later stages still run.
     */
    public static void loadAssets() {
        // The PNG header tag must lie within the first 100 bytes of each sheet file for its size
        // to be read.
        byte[] chunk = new byte[100];
        try {
            charMetrics = new short[glyphBounds.length][255][5];
            for (int font = 0; font < fontCount; font++) {
                try {
                    // The inner try covers all codes, so an exception stops filling metrics for
                    // the rest of that font.
                    for (int code = 0; code < 255; code++) {
                        // Metrics are stored by glyph, not by code, so every code that maps to the
                        // same glyph low byte shares one entry.
                        int glyphIndex = toGlyphIndex(code) & 0xff;
                        int offsetSum = 0;
                        int rangeStart = 0;
                        int range;
                        // Walk rows until the glyph falls inside one; for font 0, glyph 14 passes
                        // row 0's 12 glyphs (offsetSum 10) and lands at position 2 of row 1.
                        for (range = 0; range < glyphAdvances[font].length - 1 && glyphIndex >= rangeStart + glyphAdvances[font][range].length - 1; range++) {
                            rangeStart += glyphAdvances[font][range].length - 1;
                            offsetSum += glyphBounds[font][range][0];
                        }
                        // Continuing the example, x is 17 and the width is 24 - 17 = 7.
                        charMetrics[font][glyphIndex][0] = glyphAdvances[font][range][(glyphIndex & 0xff) - rangeStart];
                        charMetrics[font][glyphIndex][1] = (short) (glyphAdvances[font][range][(glyphIndex & 0xff) - rangeStart + 1] - glyphAdvances[font][range][(glyphIndex & 0xff) - rangeStart]);
                        // Row top in the sheet, 10 in the example, then its height 13, then the
                        // shift 13 - 9 = 4 that lines the row up with the tallest baseline.
                        charMetrics[font][glyphIndex][2] = (short) offsetSum;
                        charMetrics[font][glyphIndex][3] = (short) glyphBounds[font][range][0];
                        charMetrics[font][glyphIndex][4] = (short) (maxGlyphBase[font] - glyphBounds[font][range][1]);
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }

        try {
            sheetCount = (byte) imagePaths.length;
            sheetAreas = new int[sheetCount];
            sheetDataLengths = new int[sheetCount];
            for (int sheet = 0; sheet < sheetCount; sheet++) {
                int height = 0;
                int width = 0;
                if (imagePaths[sheet] != null) {
                    InputStream resourceAsStream;
                    // A missing resource leaves width and height at 0, so its area is 0 and it is
                    // loaded last.
                    if ((resourceAsStream = GameCanvas.canvas.getClass().getResourceAsStream(imagePaths[sheet])) != null) {
                        sheetDataLengths[sheet] = sheetByteLengths[sheet];
                        // A single read may return fewer than 100 bytes; any bytes not read remain
                        // from the previous sheet's header in the shared chunk.
                        resourceAsStream.read(chunk, 0, chunk.length);
                        resourceAsStream.close();
                        // The IHDR tag is followed by the big-endian width and height
                        int tagPos = findTag(chunk, headerChunkTag, 0, 100);
                        width = ((chunk[tagPos] & 0xff) << 24)
                                + ((chunk[tagPos + 1] & 0xff) << 16)
                                + ((chunk[tagPos + 2] & 0xff) << 8)
                                + (chunk[tagPos + 3] & 0xff);
                        height = ((chunk[tagPos + 4] & 0xff) << 24)
                                + ((chunk[tagPos + 5] & 0xff) << 16)
                                + ((chunk[tagPos + 6] & 0xff) << 8)
                                + (chunk[tagPos + 7] & 0xff);
                    }
                    sheetAreas[sheet] = width * height;
                }
            }
        } catch (Exception ex) {
        }

        // These sizes depend on sheetCount, so they are set outside the header scan and survive a
        // failure in it.
        imageSizes = new short[sheetCount][1];
        imageCache = new Object[sheetCount][];
        frameIndexes = new byte[sheetCount][2][];
        try {
            InputStream resourceAsStream;
            // "/pal" starts with a one-byte entry count N followed by N + 1 big-endian 32-bit
            // offsets into the same file.
            paletteCount = (byte) (resourceAsStream = GameCanvas.canvas.getClass().getResourceAsStream("/pal")).read();
            paletteOffsets = new int[paletteCount + 1];
            paletteSizes = new int[paletteCount];
            for (int entry = 0; entry < paletteCount + 1; entry++) {
                paletteOffsets[entry] = (resourceAsStream.read() << 24)
                        + (resourceAsStream.read() << 16)
                        + (resourceAsStream.read() << 8)
                        + resourceAsStream.read();
                // Sizes are neighbouring differences, so offsets {0, 52, 100} give sizes {52, 48}.
                if (entry > 0) {
                    paletteSizes[entry - 1] = paletteOffsets[entry] - paletteOffsets[entry - 1];
                }
            }
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Must be called before drawSprite, which draws only through currentGraphics.
     */
    public static void setGraphics(Graphics graphics) {
        currentGraphics = graphics;
    }

    /**
     * The ids are read as sheet indices by updateImageCache; the previous request is cleared
     * first, so every call replaces it.
     */
    public static void requestSheets(short[] sheetIds) {
        for (int i = 0; i < Renderer.requestedMask.length; i++) {
            Renderer.requestedMask[i] = 0;
        }
        Renderer.markRequested(sheetIds);
    }

    private static void markRequested(short[] sheetIds) {
        // Start from the array length and subtract skipped entries; {3, 3, -1, 5} counts 4 - 1 - 1
        // = 2.
        Renderer.uniqueCount = sheetIds.length;
        for (int i = 0; i < sheetIds.length; i++) {
            if (sheetIds[i] == -1) {
                Renderer.uniqueCount--;
            } else {
                // A bit already set means a duplicate id, which must not be counted twice.
                if ((Renderer.requestedMask[sheetIds[i] >> 5] & 1 << (sheetIds[i] & 31)) != 0) {
                    Renderer.uniqueCount--;
                }
                Renderer.requestedMask[sheetIds[i] >> 5] |= 1 << (sheetIds[i] & 31);
            }
        }
    }

    /**
     * Stores the palette list for the next updateImageCache by reference; the update clears it
     * again, so it must be set for every update that needs palette frames.
     */
    public static void setFrameData(int index, byte[] data) {
        Renderer.frameIndexes[index][1] = data;
    }

    /**
     * Runs in three passes over the masks: free or trim cached sheets, load requested sheets
     * ordered by area, then make the request the new loaded state. It needs requestSheets first
     * so uniqueCount matches requestedMask. Bit and word advance together so sheet s always tests
     * word s / 32, bit s % 32.
     */
    public static void updateImageCache() {
        int sheet = 0;
        byte word = 0;
        byte bit = 0;
        while (sheet < Renderer.sheetCount) {
            final int mask = 1 << bit;
            // A loaded sheet that is no longer requested has all its frames released.
            if ((Renderer.requestedMask[word] & mask) == 0) {
                if ((Renderer.loadedMask[word] & mask) != 0) {
                    if (Renderer.frameIndexes[sheet][0] != null) {
                        for (int frame = 0; frame < Renderer.imageCache[sheet].length; ++frame) {
                            Renderer.imageCache[sheet][frame] = null;
                        }
                    }
                    Renderer.imageCache[sheet] = null;
                }
            } else if ((Renderer.loadedMask[word] & mask) != 0 && Renderer.frameIndexes[sheet][0] != null) {
                if (Renderer.frameIndexes[sheet][1] == null) {
                    boolean keptDefault = false;
                    for (int frame = 0; frame < Renderer.frameIndexes[sheet][0].length; ++frame) {
                        // Without a new list only one unpalettized frame is kept, the first -1
                        // found; loadSheetImages looks for it again.
                        if (Renderer.frameIndexes[sheet][0][frame] == -1 && !keptDefault) {
                            keptDefault = true;
                        } else {
                            Renderer.imageCache[sheet][frame] = null;
                        }
                    }
                } else {
                    // Drop frames whose palette is not requested again
                    for (int frame = 0; frame < Renderer.frameIndexes[sheet][0].length; ++frame) {
                        int index;
                        // Linear search of the new list; reaching its end means this frame's
                        // palette is not wanted.
                        for (index = 0; index < Renderer.frameIndexes[sheet][1].length && Renderer.frameIndexes[sheet][0][frame] != Renderer.frameIndexes[sheet][1][index]; ++index) {
                        }
                        if (index >= Renderer.frameIndexes[sheet][1].length) {
                            Renderer.imageCache[sheet][frame] = null;
                        }
                    }
                }
            }
            ++bit;
            if (bit >= 32) {
                bit = 0;
                ++word;
            }
            ++sheet;
        }
        // Freed frames are collected before any new image is decoded.
        System.gc();
        // Only requested sheets go into these arrays, and they are sized to exactly that count.
        final int[] sheets = new int[Renderer.uniqueCount];
        final int[] areas = new int[Renderer.uniqueCount];
        int count = 0;
        byte requestWord = 0;
        byte requestBit = 0;
        Renderer.scratchBuffer = null;
        // No sheet's file bytes are held now, so the first loadSheetFrame must read its file
        // again.
        Renderer.loadedSheet = 65535;
        for (int candidate = 0; candidate < Renderer.sheetCount; ++candidate) {
            if ((Renderer.requestedMask[requestWord] & 1 << requestBit) != 0x0) {
                sheets[count] = candidate;
                areas[count] = Renderer.sheetAreas[candidate];
                ++count;
            }
            ++requestBit;
            if (requestBit >= 32) {
                requestBit = 0;
                ++requestWord;
            }
        }
        // Load the largest images first
        for (int pass = 0; pass < Renderer.uniqueCount - 1; ++pass) {
            for (int pos = Renderer.uniqueCount - 2; pos >= pass; --pos) {
                if (areas[pos] < areas[pos + 1]) {
                    final int area = areas[pos];
                    areas[pos] = areas[pos + 1];
                    areas[pos + 1] = area;
                    final int id = sheets[pos];
                    sheets[pos] = sheets[pos + 1];
                    sheets[pos + 1] = id;
                }
            }
        }
        Renderer.progressIndex = 0;
        for (int order = 0; order < Renderer.uniqueCount; ++order) {
            final int mask = 1 << sheets[order] % 32;
            final byte maskWord = (byte) (sheets[order] / 32);
            if ((Renderer.requestedMask[maskWord] & mask) != 0x0) {
                if ((Renderer.loadedMask[maskWord] & mask) == 0x0) {
                    // A sheet without a palette list is loaded as one plain image in frame 0.
                    if (Renderer.frameIndexes[sheets[order]][1] == null) {
                        Renderer.imageCache[sheets[order]] = new Image[1];
                        Renderer.imageCache[sheets[order]][0] = loadImage(sheets[order]);
                    } else {
                        loadSheetImages(sheets[order]);
                    }
                } else if (Renderer.frameIndexes[sheets[order]][0] != null || Renderer.frameIndexes[sheets[order]][1] != null) {
                    loadSheetImages(sheets[order]);
                }
            }
            // Lets the canvas draw progress while loading; serviceRepaints blocks until that paint
            // is done.
            if (Renderer.repaintRequested) {
                Renderer.progressIndex = order;
                Renderer.progressTotal = Renderer.uniqueCount;
                GameCanvas.canvas.repaint();
                GameCanvas.canvas.serviceRepaints();
            }
        }
        Renderer.repaintRequested = false;
        // The request becomes the loaded state and is cleared for the next round.
        for (int i = 0; i < Renderer.loadedMask.length; ++i) {
            Renderer.loadedMask[i] = Renderer.requestedMask[i];
            Renderer.requestedMask[i] = 0;
        }
        // The pending palette lists become the current ones, matching the frame order just stored
        // in imageCache.
        for (int i = 0; i < Renderer.sheetCount; ++i) {
            Renderer.frameIndexes[i][0] = Renderer.frameIndexes[i][1];
            Renderer.frameIndexes[i][1] = null;
        }
        Renderer.scratchBuffer = null;
    }

    /**
     * Decodes the sheet from its resource path and records its width; if every attempt fails,
     * image stays null, getWidth throws, the catch closes the stream and null is returned.
     */
    private static Object loadImage(final int sheet) {
        Image image = null;
        InputStream stream = null;
        boolean loaded = false;
        final int maxAttempts = 3;
        try {
            stream = GameCanvas.canvas.getClass().getResourceAsStream(Renderer.imagePaths[sheet]);
            // Retry after freeing memory
            for (int attempt = 0; !loaded && attempt < maxAttempts; ++attempt) {
                try {
                    image = Image.createImage(Renderer.imagePaths[sheet]);
                } catch (Exception ex) {
                }
                if (image != null) {
                    loaded = true;
                } else {
                    System.gc();
                    Runtime.getRuntime().gc();
                }
            }
            Renderer.imageSizes[sheet][0] = (short) image.getWidth();
            stream.close();
        } catch (Exception ex) {
            try {
                stream.close();
            } catch (Exception ex2) {
            }
        }
        return image;
    }

    // Frame -1 is the image with its own palette, other frames are palette indexes
    private static void loadSheetImages(final int sheet) {
        final byte[] oldFrames = Renderer.frameIndexes[sheet][0];
        final byte[] newFrames = Renderer.frameIndexes[sheet][1];
        Renderer.currentImages = new Image[(newFrames != null) ? newFrames.length : 1];
        // With no new list, only one plain frame is kept: the cached -1 frame if present,
        // otherwise a fresh decode.
        if (oldFrames != null && newFrames == null) {
            int found;
            for (found = 0; found < oldFrames.length && oldFrames[found] != -1; ++found) {
            }
            if (found < oldFrames.length) {
                Renderer.currentImages[0] = Renderer.imageCache[sheet][found];
            } else {
                Renderer.currentImages[0] = loadImage(sheet);
            }
        } else {
            for (int i = 0; i < newFrames.length; ++i) {
                boolean mustLoad = false;
                // Without an old list nothing can be matched; only a -1 frame is taken from
                // imageCache, and duplicates in the new list are each loaded on their own.
                if (oldFrames == null) {
                    if (newFrames[i] == -1) {
                        if (Renderer.imageCache[sheet] == null) {
                            Renderer.imageCache[sheet] = new Object[1];
                        }
                        if (Renderer.imageCache[sheet][0] == null) {
                            Renderer.imageCache[sheet][0] = loadImage(sheet);
                        }
                        Renderer.currentImages[i] = Renderer.imageCache[sheet][0];
                    } else {
                        mustLoad = true;
                    }
                } else {
                    // A palette that is already cached reuses its image from the same position of
                    // the old list.
                    int match;
                    for (match = 0; match < oldFrames.length && newFrames[i] != oldFrames[match]; ++match) {
                    }
                    if (match < oldFrames.length) {
                        Renderer.currentImages[i] = Renderer.imageCache[sheet][match];
                    } else {
                        // A palette listed twice in the new list shares the image made for its
                        // first occurrence.
                        int earlier;
                        for (earlier = 0; earlier < i && newFrames[earlier] != newFrames[i]; ++earlier) {
                        }
                        if (earlier < i) {
                            Renderer.currentImages[i] = Renderer.currentImages[earlier];
                        } else {
                            mustLoad = true;
                        }
                    }
                }
                if (mustLoad) {
                    if (newFrames[i] == -1) {
                        Renderer.currentImages[i] = loadImage(sheet);
                    } else {
                        // Writes into currentImages[i]; if the palette does not fit, the slot
                        // stays null and drawing that frame shows nothing.
                        loadSheetFrame(sheet, newFrames[i], i);
                    }
                }
            }
        }
        // The new array replaces the old one, so images not copied into it are released.
        Renderer.imageCache[sheet] = Renderer.currentImages;
    }

    // Keeps the last six bytes in a ring; after a match the two bytes before the tag
    // remain at searchPos and searchPos + 1
    private static int findTag(final byte[] data, final byte[] tag, final int start, final int length) {
        int found = -1;
        for (int i = 0; i < 6; ++i) {
            Renderer.searchWindow[i] = 0;
        }
        Renderer.searchPos = 0;
        for (int pos = start; found == -1 && pos < start + length; ++pos) {
            Renderer.searchWindow[Renderer.searchPos] = data[pos];
            Renderer.searchPos = (byte) ((Renderer.searchPos + 1) % 6);
            int matched;
            // After the write, searchPos points at the oldest byte, so positions searchPos + 2 to
            // searchPos + 5 hold the last four bytes in order.
            for (matched = 0; matched < 4 && Renderer.searchWindow[(Renderer.searchPos + 2 + matched) % 6] == tag[matched]; ++matched) {
            }
            if (matched == 4) {
                found = pos + 1;
            }
        }
        return found;
    }

    /**
     * Makes one palette variant of a sheet by copying a "/pal" entry over the palette chunk of the
     * sheet's PNG bytes and decoding the result into currentImages[slot]. sheetByteLengths[sheet]
     * must be the exact file size.
     */
    private static void loadSheetFrame(final int sheet, final int palette, final int slot) {
        InputStream stream = null;
        // The buffer only grows; a smaller sheet reuses a larger buffer and decodes only its own
        // length.
        if (Renderer.scratchBuffer == null || Renderer.scratchBuffer.length < Renderer.sheetByteLengths[sheet]) {
            Renderer.scratchBuffer = new byte[Renderer.sheetByteLengths[sheet]];
        }
        // Consecutive frames of the same sheet reuse the file bytes and the tag position found for
        // the first one.
        if (sheet != Renderer.loadedSheet) {
            try {
                InputStream resourceAsStream = GameCanvas.canvas.getClass().getResourceAsStream(Renderer.imagePaths[sheet]);
                int offset;
                // Each pass adds the byte count actually read until the whole file is in the
                // buffer.
                for (offset = 0; offset < Renderer.sheetByteLengths[sheet]; offset += resourceAsStream.read(Renderer.scratchBuffer, offset, Renderer.sheetByteLengths[sheet] - offset)) {
                }
                resourceAsStream.close();
                Renderer.markerOffset = findTag(Renderer.scratchBuffer, Renderer.paletteChunkTag, 0, Renderer.sheetByteLengths[sheet]);
                if (Renderer.markerOffset == -1) {
                    return;
                }
                // Low 16 bits of the PLTE chunk length
                Renderer.paletteLength = ((Renderer.searchWindow[Renderer.searchPos] & 0xFF) << 8) + (Renderer.searchWindow[(Renderer.searchPos + 1) % 6] & 0xFF);
            } catch (Exception ex) {
                return;
            }
        }
        // A palette entry holds the PLTE data followed by its 4-byte CRC
        if (Renderer.paletteSizes[palette] - 4 != Renderer.paletteLength) {
            return;
        }
        try {
            stream = GameCanvas.canvas.getClass().getResourceAsStream("/pal");
            for (long skipped = 0; skipped < Renderer.paletteOffsets[palette]; skipped += stream.skip(Renderer.paletteOffsets[palette] - skipped)) {
            }
            // The entry overwrites the palette data and its checksum in place; the size check
            // above keeps the file length and chunk layout unchanged.
            for (int read = 0; read < Renderer.paletteSizes[palette]; read += stream.read(Renderer.scratchBuffer, Renderer.markerOffset + read, Renderer.paletteSizes[palette] - read)) {
            }
            stream.close();
            try {
                Renderer.currentImages[slot] = Image.createImage(Renderer.scratchBuffer, 0, Renderer.sheetByteLengths[sheet]);
                Renderer.imageSizes[sheet][0] = (short) ((Image) Renderer.currentImages[slot]).getWidth();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            try {
                stream.close();
            } catch (Exception ex2) {
            }
        }
        // Recorded after a decode attempt, so the next frame of this sheet skips rereading the
        // file; a size mismatch returns before this line.
        Renderer.loadedSheet = sheet;
    }

    /**
     * Draws a sprite definition's frame with its anchor at (x, y), using only images loaded by
     * updateImageCache.
     */
    public static void drawSprite(int sprite, int x, int y, final int frame) {
        final short[] def = Renderer.spriteDefs[sprite];
        // A sheet not loaded draws nothing; a missing frame or null image throws inside the try
        // below and also draws nothing.
        if (Renderer.imageCache[def[0]] == null) {
            return;
        }
        int drawX;
        int drawY;
        int clipX;
        int clipY;
        try {
            switch (def.length) {
                // A one-element definition draws the whole sheet with its top-left at (x, y) and
                // no clip.
                case 1:
                    drawX = x;
                    drawY = y;
                    clipX = 0;
                    clipY = 0;
                    break;
                // Five elements clip to the source rectangle and shift the sheet so that
                // rectangle's top-left lands on (x, y).
                case 5:
                    drawX = x - def[1];
                    drawY = y - def[2];
                    clipX = x;
                    clipY = y;
                    break;
                case 7:
                    clipX = x - def[5];
                    clipY = y - def[6];
                    // The anchor moves both; def {12, 49, 0, 62, 31, 33, 30} at (100, 80) clips at
                    // (67, 50), 62 by 31, and draws the sheet at (18, 50).
                    drawX = x - def[1] - def[5];
                    drawY = y - def[2] - def[6];
                    break;
                default:
                    return;
            }
            if (def.length != 1) {
                Renderer.currentGraphics.setClip(clipX, clipY, def[3], def[4]);
            }
            Renderer.currentGraphics.drawImage((Image) Renderer.imageCache[def[0]][frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            // The clip is reset to the fixed 176 by 220 area after every sprite, so callers cannot
            // keep a clip of their own across this call.
            Renderer.currentGraphics.setClip(0, 0, 176, 220);
        } catch (ArrayIndexOutOfBoundsException ex) {
        } catch (Exception ex) {
        }
    }

    /**
     * Sums glyph widths with spacing between characters, not after the last; in font 0 with
     * spacing 1, "Ab" gives 8 + 1 + 6 = 15. Accented letters count only their base letter.
     */
    public static int stringWidth(final int font, final String s, final int spacing) {
        int width = 0;
        final int length;
        if ((length = s.length()) == 0) {
            return 0;
        }
        for (int i = 0; i < length; ++i) {
            final char ch = s.charAt(i);
            width += spacing + Renderer.charMetrics[font][toGlyphIndex(ch) & 0xFF][1];
        }
        return width - spacing;
    }

    public static void drawText(Graphics graphics, final int font, final String s, int x, int y, int spacing, final int flags) {
        int index = 0;
        int penX = x;
        int nextX = 0;
        int nextY = 0;
        int penY = y;
        final int length = s.length();
        boolean accentPending = false;
        int glyph = 0;
        int metric = 0;
        // Bits 8 and up choose which cached frame of the font sheet to draw, as with drawSprite's
        // frame.
        final int frame = flags >> 8;
        final Graphics previousGraphics = Renderer.currentGraphics;
        Renderer.currentGraphics = graphics;
        // Bit 0 centres the text on x and bit 1 right-aligns it there; both use stringWidth with
        // the same spacing.
        if ((flags & 0x1) != 0x0) {
            penX = penX - stringWidth(font, s, spacing) / 2;
        } else if ((flags & 0x2) != 0x0) {
            penX = penX - stringWidth(font, s, spacing);
        }
        while (index < length) {
            if (!accentPending) {
                // While an accent is pending, glyph already holds the accent from the previous
                // pass, so no character is read.
                glyph = toGlyphIndex(s.charAt(index));
            }
            if (accentPending) {
                // The accent is placed relative to the base letter's pen position using the
                // fontGroup that toGlyphIndex set for that letter.
                penX += Renderer.glyphOffsets[font][Renderer.fontGroup][0];
                penY += Renderer.glyphOffsets[font][Renderer.fontGroup][1];
                if (font == 0) {
                    if (glyph == 87) {
                        ++penX;
                    }
                    if (glyph == 85) {
                        ++penX;
                        --penY;
                    }
                } else if (font == 1 && glyph == 85) {
                    ++penX;
                    penY -= 2;
                }
            }
            // Glyphs starting at or beyond x 176 are not drawn, but the pen still advances.
            if (penX < 176) {
                metric = (glyph & 0xFF);
                int offsetY;
                // Bit 3 lifts the text by the font's largest baseline value and bit 4 by half its
                // largest row height, 7 for font 0.
                if ((flags & 0x8) != 0x0) {
                    offsetY = Renderer.charMetrics[font][metric][4] - Renderer.maxGlyphBase[font];
                } else if ((flags & 0x10) != 0x0) {
                    offsetY = Renderer.charMetrics[font][metric][4] - (Renderer.maxGlyphHeight[font] >> 1);
                } else {
                    offsetY = Renderer.charMetrics[font][metric][4];
                }
                // The clip is the glyph's cell, so drawing the whole font sheet below shows only
                // that glyph.
                graphics.setClip(penX, penY + offsetY, Renderer.charMetrics[font][metric][1], Renderer.charMetrics[font][metric][3]);
                // The sheet is shifted by the glyph's sheet position, which puts the cell's
                // top-left at (penX, penY + offsetY).
                Renderer.currentGraphics.drawImage((Image) Renderer.imageCache[Renderer.spriteDefs[Renderer.fontIds[font]][0]][frame], penX - Renderer.charMetrics[font][metric][0], penY - Renderer.charMetrics[font][metric][2] + offsetY, Graphics.TOP | Graphics.LEFT);
            }
            if (glyph > 255) {
                // Accented letter: draw the accent next, then continue after the base letter
                accentPending = true;
                // The pen after the base letter is saved so the accent's shifted position does not
                // affect the next character.
                nextX = penX + Renderer.charMetrics[font][metric][1] + spacing;
                nextY = penY;
                glyph >>= 8;
            } else {
                if (accentPending) {
                    accentPending = false;
                    penX = nextX;
                    penY = nextY;
                } else {
                    penX += Renderer.charMetrics[font][metric][1] + spacing;
                }
                ++index;
            }
        }
        graphics.setClip(0, 0, 176, 220);
        Renderer.currentGraphics = previousGraphics;
    }

    // Accented letters return the base glyph in the low byte and the accent glyph above it
    private static int toGlyphIndex(final int code) {
        int glyph = 0;
        if (code >= 65 && code <= 90) {
            glyph = code - 65;
        } else if (code >= 97 && code <= 122) {
            glyph = code - 97 + 26;
        } else if (code >= 48 && code <= 57) {
            glyph = code - 48 + 52;
        } else if (code >= 192 && code <= 196) {
            // Code 193 gives (1 + 83) << 8 = 21504, with base glyph 0 in the low byte and glyph 84
            // above it.
            glyph += code - 192 + 83;
            glyph <<= 8;
            Renderer.fontGroup = 0;
        } else if (code >= 200 && code <= 202) {
            glyph += code - 200 + 83;
            glyph <<= 8;
            glyph += 4;
            Renderer.fontGroup = 1;
        } else if (code == 203) {
            glyph = 22276;
            Renderer.fontGroup = 1;
        } else if (code >= 204 && code <= 206) {
            glyph += code - 204 + 83;
            glyph <<= 8;
            glyph += 8;
            Renderer.fontGroup = 2;
        } else if (code == 207) {
            glyph = 22280;
            Renderer.fontGroup = 2;
        } else if (code >= 210 && code <= 214) {
            glyph += code - 210 + 83;
            glyph <<= 8;
            glyph += 14;
            Renderer.fontGroup = 3;
        } else if (code >= 217 && code <= 219) {
            glyph += code - 217 + 83;
            glyph <<= 8;
            glyph += 20;
            Renderer.fontGroup = 4;
        } else if (code == 220) {
            glyph = 22292;
            Renderer.fontGroup = 4;
        } else if (code >= 224 && code <= 228) {
            glyph += code - 224 + 83;
            glyph <<= 8;
            glyph += 26;
            Renderer.fontGroup = 5;
        } else if (code >= 232 && code <= 234) {
            glyph += code - 232 + 83;
            glyph <<= 8;
            glyph += 30;
            Renderer.fontGroup = 6;
        } else if (code == 235) {
            glyph = 22302;
            Renderer.fontGroup = 6;
        } else if (code >= 236 && code <= 238) {
            glyph += code - 236 + 83;
            glyph <<= 8;
            glyph += 81;
            Renderer.fontGroup = 7;
        } else if (code == 239) {
            glyph = 22353;
            Renderer.fontGroup = 7;
        } else if (code >= 242 && code <= 246) {
            glyph += code - 242 + 83;
            glyph <<= 8;
            glyph += 40;
            Renderer.fontGroup = 8;
        } else if (code >= 249 && code <= 251) {
            glyph += code - 249 + 83;
            glyph <<= 8;
            glyph += 46;
            Renderer.fontGroup = 9;
        } else if (code == 252) {
            glyph = 22318;
            Renderer.fontGroup = 9;
        } else if (code == 209) {
            glyph = 62;
        } else if (code == 241) {
            glyph = 63;
        } else if (code == 199) {
            glyph = 64;
        } else if (code == 231) {
            glyph = 65;
        } else if (code == 223) {
            glyph = 66;
        } else if (code == 33) {
            glyph = 67;
        } else if (code == 34) {
            glyph = 68;
        } else if (code == 40) {
            glyph = 69;
        } else if (code == 41) {
            glyph = 70;
        } else if (code == 46) {
            glyph = 71;
        } else if (code == 44) {
            glyph = 72;
        } else if (code == 47) {
            glyph = 73;
        } else if (code == 58) {
            glyph = 74;
        } else if (code == 59) {
            glyph = 75;
        } else if (code == 63) {
            glyph = 76;
        } else if (code == 95) {
            glyph = 77;
        } else if (code == 161) {
            glyph = 78;
        } else if (code == 191) {
            glyph = 79;
        } else if (code == 45) {
            glyph = 80;
        } else if (code == 43) {
            glyph = 82;
        } else if (code == 39) {
            glyph = 88;
        } else if (code == 96) {
            glyph = 83;
        } else if (code == 180) {
            glyph = 84;
        } else if (code == 94) {
            glyph = 85;
        } else if (code == 126) {
            glyph = 86;
        } else if (code == 168) {
            glyph = 87;
        } else if (code == 185) {
            glyph = 89;
        } else if (code == 176) {
            glyph = 90;
        } else if (code == 42) {
            glyph = 91;
        } else if (code == 35) {
            glyph = 92;
        } else {
            glyph = 93;
        }
        return glyph;
    }

    /**
     * Draws a list of table texts as wrapped lines, one step apart, optionally cut after
     * visibleChars characters; a negative visibleChars shows everything.
     */
    public static void drawWrappedText(final Graphics graphics, final int font, final int[] textIds, final int x, final int y, final int maxWidth, final int lineHeight, final int flags, final int visibleChars) {
        int lineY = y;
        Renderer.runningLength = 0;
        int step = lineHeight;
        // -1024 asks for font 0's largest row height as the line step.
        if (lineHeight == -1024) {
            step = Renderer.maxGlyphHeight[0];
        }
        // Rewrapping happens only for a different array object, so changing the contents of the
        // same array keeps the old lines.
        if (textIds != Renderer.lastTextIds) {
            wrapText(textIds, font, maxWidth);
        }
        Renderer.lastTextIds = textIds;
        if (Renderer.wrappedLines == null) {
            return;
        }
        for (int i = 0; i < Renderer.wrappedLines.length; lineY += step, ++i) {
            if (Renderer.wrappedLines[i] == null) {
                break;
            }
            // Each line counts one character less than its length, with its trailing character not
            // counted.
            Renderer.runningLength += Renderer.wrappedLines[i].length() - 1;
            // Only part of this line is visible yet
            if (visibleChars < Renderer.runningLength && visibleChars >= 0) {
                drawText(graphics, font, Renderer.wrappedLines[i].substring(0, Renderer.wrappedLines[i].length() - 1 - (Renderer.runningLength - visibleChars)), x, lineY, 0, flags);
                break;
            }
            drawText(graphics, font, Renderer.wrappedLines[i], x, lineY, 0, flags);
        }
    }

    /**
     * Splits each table text into lines no wider than maxWidth where possible, breaking after
     * spaces; each text starts on a new line. The total must fit the 26 entries of wrappedLines.
     */
    private static int wrapText(final int[] textIds, final int font, final int maxWidth) {
        int pos = 0;
        int breakPos = 0;
        int lineStart = 0;
        int textIndex = 0;
        int width = 0;
        byte lineNo = 0;
        // Stale lines are cleared so drawWrappedText stops at the first null.
        for (int i = 0; i < Renderer.wrappedLines.length; ++i) {
            Renderer.wrappedLines[i] = null;
        }
        while (textIndex < textIds.length) {
            final String text = Main.textTable[textIds[textIndex]];
            while (pos < text.length()) {
                // A break point is remembered only while the line is still narrower than maxWidth;
                // width is compared before the current character is added.
                if ((text.charAt(pos) == ' ' || pos + 1 == text.length()) && width < maxWidth) {
                    breakPos = pos + 1;
                }
                // With five-pixel characters and maxWidth 12, "ab cd ef" emits "ab " at the second
                // space, then "cd " at the last character, and the remainder check below adds
                // "ef".
                if (text.charAt(pos) == ' ' && width >= maxWidth || pos + 1 == text.length()) {
                    Renderer.wrappedLines[lineNo] = text.substring(lineStart, breakPos);
                    width = 0;
                    // The width restarts from the characters already passed beyond the break, the
                    // start of the next line.
                    for (int j = breakPos; j < pos; ++j) {
                        width += Renderer.charMetrics[font][toGlyphIndex(text.charAt(j)) & 0xFF][1];
                    }
                    ++lineNo;
                    lineStart = breakPos;
                    breakPos = pos + 1;
                }
                if (pos < text.length()) {
                    width += Renderer.charMetrics[font][toGlyphIndex(text.charAt(pos)) & 0xFF][1];
                }
                ++pos;
                // Text left after the last emitted break becomes a final line.
                if (pos >= text.length() && lineStart < pos) {
                    Renderer.wrappedLines[lineNo] = text.substring(lineStart, pos);
                    ++lineNo;
                }
            }
            ++textIndex;
            pos = 0;
            lineStart = 0;
            breakPos = 0;
            width = 0;
        }
        Renderer.lineCount = lineNo;
        return lineNo;
    }

    /**
     * Adds one particle in the next free slot; when 254 are live the new one is dropped.
     */
    public static void addParticle(final int x, final int y, final byte velX, final byte velY, final byte accelX, final byte accelY, final byte width, final byte height, final byte lifetime, final int color) {
        if (Renderer.particleCount + 1 >= 255) {
            return;
        }
        // The slot comes from particleSlots, so slots freed by drawParticles are reused here.
        final char slot = Renderer.particleSlots[Renderer.particleCount];
        Renderer.particleAge[slot] = 0;
        Renderer.particleLifetime[slot] = lifetime;
        Renderer.particleX[slot] = x;
        Renderer.particleY[slot] = y;
        Renderer.particleVelX[slot] = velX;
        Renderer.particleVelY[slot] = velY;
        Renderer.particleAccelX[slot] = accelX;
        Renderer.particleAccelY[slot] = accelY;
        Renderer.particleWidth[slot] = width;
        Renderer.particleHeight[slot] = height;
        Renderer.particleColor[slot] = color;
        ++Renderer.particleCount;
    }

    /**
     * Draws every live particle, then ages and moves it, so drawing and updating are one step.
     * Mode 0 draws plain rectangles, mode 1 a dithered look, mode 2 rectangles shifted against
     * GameMode.scrollX.
     */
    public static void drawParticles(final Graphics graphics, final int mode) {
        int i = 0;
        while (i < Renderer.particleCount) {
            final char slot = particleSlots[i];
            graphics.setColor(Renderer.particleColor[slot]);
            // In mode 1, particles on even rows are darkened by 50 per colour channel, clamped at
            // 0.
            if (mode == 1 && Renderer.particleY[slot] % 2 == 0) {
                graphics.setColor(Math.max(0, (Renderer.particleColor[slot] >> 16 & 0xFF) - 50), Math.max(0, (Renderer.particleColor[slot] >> 8 & 0xFF) - 50), Math.max(0, (Renderer.particleColor[slot] & 0xFF) - 50));
            }
            if (mode == 0) {
                graphics.fillRect(Renderer.particleX[slot], Renderer.particleY[slot], Renderer.particleWidth[slot], Renderer.particleHeight[slot]);
            } else if (mode == 1) {
                // Odd coordinates widen or heighten the rectangle by one pixel.
                graphics.fillRect(Renderer.particleX[slot], Renderer.particleY[slot], Renderer.particleWidth[slot] + Renderer.particleX[slot] % 2, Renderer.particleHeight[slot] + Renderer.particleY[slot] % 2);
            } else if (mode == 2) {
                // Scroll is taken in units of 16, so scrollX 160 moves particles 10 pixels left.
                graphics.fillRect(Renderer.particleX[slot] - (GameMode.scrollX >> 4), Renderer.particleY[slot], Renderer.particleWidth[slot], Renderer.particleHeight[slot]);
            }
            // The age is tested before it grows, so a particle with lifetime 3 is drawn 5 times,
            // at ages 0 to 4.
            if (Renderer.particleAge[slot]++ > Renderer.particleLifetime[slot]) {
                // Expired: swap the slot behind the live ones
                final char expired = Renderer.particleSlots[i];
                // The last live slot takes this position and i is not advanced, so the swapped-in
                // particle is still handled in this call.
                Renderer.particleSlots[i] = Renderer.particleSlots[Renderer.particleCount - 1];
                Renderer.particleSlots[Renderer.particleCount - 1] = expired;
                --Renderer.particleCount;
                continue;
            }
            // Velocity takes the acceleration before the position moves; velocity 2 with
            // acceleration -1 moves the particle by 1.
            Renderer.particleX[slot] += (Renderer.particleVelX[slot] += Renderer.particleAccelX[slot]);
            Renderer.particleY[slot] += (Renderer.particleVelY[slot] += Renderer.particleAccelY[slot]);
            ++i;
        }
    }
}
