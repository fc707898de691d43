import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite and font sheet: flat-colour rectangles (modules) grouped into frames, frames grouped
 * into animations, and for fonts a frame per character. Frames are drawn as filled rectangles in
 * the colours of the selected palette, or through module images built by prepareImage and
 * createImages. Text is drawn glyph by glyph with the Graphics anchors (HCENTER, VCENTER, LEFT,
 * RIGHT, TOP, BOTTOM), in one line per '\n' or wrapped to a width.
 *
 * Data read by load(data, offset), from offset on; every number is unsigned and little-endian
 * unless marked s (signed):
 *   palettes   u8 P, u8 C, then P palettes of C colours, 3 bytes each (R, G, B).
 *              P = 0: the sheet uses the shared palettes in sharedData, which hold this same block.
 *   modules    u16 M, then M times: u16 width, u16 height, u8 colour index.
 *   frames     u16 F, then per frame: u8 n, then n parts of 4 bytes:
 *              u8 module, s8 dx, s8 dy, u8 flags. A module is drawn centred on (dx, dy) from the
 *              frame's anchor. Flags bit 0 marks a layout element instead: nothing is drawn and
 *              GameCore.drawScreenItems gets the module byte as the element id, the frame and
 *              the point (dx, dy) from the anchor.
 *   animations u16 A, then per animation: u8 n, then n records of 5 bytes:
 *              u8 frame (low 8 bits), u8 0, u8 0, u8 0, u8 frame bits 8-9 in bits 6-7.
 *   module maps u8 R, then R times M bytes: the module used in place of each module.
 *   font       u8 glyph height, u8 space width, u8 gap between characters, u8 line spacing,
 *              u16 G, then G times: u16 character code, u16 frame. A glyph's frame has its
 *              top-left at the frame's anchor; its width is the right edge of its modules.
 *              Non-font sheets write zeros and G = 0.
 * A part given to setPart(part, data) is u8 C, then C colours of 3 bytes: it replaces palette
 * part.
 */
public class Animation {
    /** Start and end (exclusive) of the characters that measureText and drawText handle; -1 is off. */
    public static int textFrom = -1;
    public static int textTo = -1;
    /** Start and end (exclusive) of the characters drawText paints, the rest is laid out unseen; -1 is off. */
    public static int visibleFrom = -1;
    public static int visibleTo = -1;
    /** Position just after the last character drawText painted, at the top of its line. */
    public static int caretX;
    public static int caretY;
    /** Width of the widest line of the last string measured or drawn. */
    public static int textWidth;
    /** Shared palette block, read by sheets that carry no palettes of their own. */
    public static byte[] sharedData;
    /** The palettes parsed from sharedData, kept for the next sheets that load. */
    public static int[][] sharedPalettes;
    /** Scratch pixels createImages fills to make module images. */
    public static int[] sharedBuffer;
    /** imageCount[0]: number of module images made by createImages and not yet freed. */
    public static int[] imageCount = new int[1];

    /** Palette the sheet draws with: the text colour of a font, the colours of a sprite. */
    public int palette;
    /** Extra pixels between lines of text. */
    public int lineSpacing;
    /** Font metrics: [0] glyph height, [1] space width, [2] gap between characters. */
    public byte[] fontMetrics = new byte[3];

    /** Colours, as 0xRRGGBB, per palette and colour index. */
    public int[][] palettes;
    public int moduleCount;
    private short[] moduleWidths;
    private short[] moduleHeights;
    private byte[] moduleColors;
    /** Number of parts per frame, the index of each frame's first part, and the 4-byte parts. */
    public byte[] framePartCounts;
    public int[] frameOffsets;
    public byte[] frameData;
    /** Index of each animation's first record, its number of records, and the 5-byte records. */
    public int[] animStarts;
    public int[] animLengths;
    public byte[] animData;
    /** Module maps: moduleMaps[map][module] is the module used in its place. */
    public int[][] moduleMaps;
    private char[] glyphChars;
    private short[] glyphFrames;

    /** Module images per palette; null where none is built. */
    private Image[][] images;
    /** Modules marked by prepareImage for the next createImages, per palette. */
    private boolean[][] marked;

    private byte[] buf;
    private int pos;

    /** Returns the pack data as it is: nothing in the packs is hidden. */
    public static byte[] decode(byte[] data) {
        return data;
    }

    /** Reads the sheet from data at offset (format at the top of this file); null gives an empty sheet. */
    public void load(byte[] data, int offset) {
        images = null;
        marked = null;
        if (data == null) {
            data = new byte[15];
            offset = 0;
        }
        buf = data;
        pos = offset;
        palettes = readPalettes();
        if (palettes.length == 0) {
            if (sharedPalettes == null && sharedData != null) {
                byte[] own = buf;
                int ownPos = pos;
                buf = sharedData;
                pos = 0;
                sharedPalettes = readPalettes();
                buf = own;
                pos = ownPos;
            }
            palettes = sharedPalettes != null ? sharedPalettes : new int[][] { { 0x808080 } };
        }

        moduleCount = u16();
        moduleWidths = new short[moduleCount];
        moduleHeights = new short[moduleCount];
        moduleColors = new byte[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleWidths[m] = (short) u16();
            moduleHeights[m] = (short) u16();
            moduleColors[m] = (byte) u8();
        }

        int frameCount = u16();
        framePartCounts = new byte[frameCount];
        frameOffsets = new int[frameCount];
        int start = pos;
        int parts = 0;
        for (int f = 0; f < frameCount; f++) {
            int n = u8();
            framePartCounts[f] = (byte) n;
            frameOffsets[f] = parts;
            parts += n;
            pos += n * 4;
        }
        frameData = new byte[parts * 4];
        pos = start;
        for (int f = 0; f < frameCount; f++) {
            int n = u8();
            System.arraycopy(buf, pos, frameData, frameOffsets[f] * 4, n * 4);
            pos += n * 4;
        }

        int animCount = u16();
        animStarts = new int[animCount];
        animLengths = new int[animCount];
        start = pos;
        int records = 0;
        for (int a = 0; a < animCount; a++) {
            int n = u8();
            animStarts[a] = records;
            animLengths[a] = n;
            records += n;
            pos += n * 5;
        }
        animData = new byte[records * 5];
        pos = start;
        for (int a = 0; a < animCount; a++) {
            int n = u8();
            System.arraycopy(buf, pos, animData, animStarts[a] * 5, n * 5);
            pos += n * 5;
        }

        moduleMaps = new int[u8()][moduleCount];
        for (int r = 0; r < moduleMaps.length; r++) {
            for (int m = 0; m < moduleCount; m++) {
                moduleMaps[r][m] = u8();
            }
        }

        fontMetrics = new byte[3];
        fontMetrics[0] = (byte) u8();
        fontMetrics[1] = (byte) u8();
        fontMetrics[2] = (byte) u8();
        lineSpacing = u8();
        int glyphs = u16();
        glyphChars = new char[glyphs];
        glyphFrames = new short[glyphs];
        for (int i = 0; i < glyphs; i++) {
            glyphChars[i] = (char) u16();
            glyphFrames[i] = (short) u16();
        }
        buf = null;
    }

    /** Replaces palette part with the colours in data (u8 count, then 3 bytes each); null changes nothing. */
    public void setPart(int part, byte[] data) {
        if (data == null || part < 0) {
            return;
        }
        buf = data;
        pos = 0;
        int[] colors = new int[u8()];
        for (int c = 0; c < colors.length; c++) {
            colors[c] = rgb();
        }
        buf = null;
        int[][] list = new int[Math.max(palettes.length, part + 1)][];
        System.arraycopy(palettes, 0, list, 0, palettes.length);
        for (int p = palettes.length; p < list.length; p++) {
            list[p] = palettes[0];
        }
        list[part] = colors;
        palettes = list;
        freeImages(part, 0, -1, -1);
    }

    /** Builds the images of every module in every palette, as fonts need them all. */
    public void prepare() {
        prepareImage(-1, 0, -1, -1);
        createImages();
    }

    /** Builds at once the images of modules first..last (-1: the last one) in palette slot (-1: every palette). */
    public void configure(int slot, int first, int last) {
        prepareImage(slot, first, last, -1);
        createImages();
    }

    /**
     * Marks modules first..last (last -1: the last module) of palette slot (-1: every palette) for
     * the next createImages. The fourth argument is not needed by this class (callers pass -1).
     */
    public void prepareImage(int slot, int first, int last, int unused) {
        if (slot < 0) {
            for (int p = 0; p < palettes.length; p++) {
                prepareImage(p, first, last, unused);
            }
            return;
        }
        if (last < 0 || last >= moduleCount) {
            last = moduleCount - 1;
        }
        marked = grow(marked, slot);
        if (marked[slot] == null) {
            marked[slot] = new boolean[moduleCount];
        }
        for (int m = Math.max(first, 0); m <= last; m++) {
            marked[slot][m] = true;
        }
    }

    /** Makes an image for every module marked by prepareImage that has none yet. */
    public void createImages() {
        if (marked == null) {
            return;
        }
        for (int p = 0; p < marked.length; p++) {
            if (marked[p] == null) {
                continue;
            }
            images = grow(images, p);
            if (images[p] == null) {
                images[p] = new Image[moduleCount];
            }
            int[] colors = colorsOf(p);
            for (int m = 0; m < moduleCount; m++) {
                int w = moduleWidths[m];
                int h = moduleHeights[m];
                if (!marked[p][m] || images[p][m] != null || w <= 0 || h <= 0) {
                    continue;
                }
                if (sharedBuffer == null || sharedBuffer.length < w * h) {
                    sharedBuffer = new int[w * h];
                }
                int argb = 0xFF000000 | colorOf(colors, m);
                for (int i = w * h - 1; i >= 0; i--) {
                    sharedBuffer[i] = argb;
                }
                images[p][m] = Image.createRGBImage(sharedBuffer, w, h, false);
                imageCount[0]++;
            }
        }
        marked = null;
    }

    /** Drops the images of modules first..last (-1: the last one) in palette slot (-1: every palette); the fourth argument is not needed (callers pass -1). */
    public void freeImages(int slot, int first, int last, int unused) {
        if (images == null) {
            return;
        }
        if (last < 0 || last >= moduleCount) {
            last = moduleCount - 1;
        }
        for (int p = 0; p < images.length; p++) {
            if ((slot >= 0 && p != slot) || images[p] == null) {
                continue;
            }
            for (int m = Math.max(first, 0); m <= last; m++) {
                if (images[p][m] != null) {
                    images[p][m] = null;
                    imageCount[0]--;
                }
            }
        }
    }

    /** Drops all module images and pending marks; frames are then drawn as plain rectangles. */
    public void dispose() {
        freeImages(-1, 0, -1, -1);
        images = null;
        marked = null;
    }

    /** Number of frames in animation anim, 0 for an unknown animation. */
    public int getFrameCount(int anim) {
        if (animLengths == null || anim < 0 || anim >= animLengths.length) {
            return 0;
        }
        return animLengths[anim];
    }

    /** Frame shown at step of animation anim, -1 for an unknown animation or step. */
    public int getAnimFrame(int anim, int step) {
        if (step < 0 || step >= getFrameCount(anim)) {
            return -1;
        }
        int at = (animStarts[anim] + step) * 5;
        return (animData[at] & 0xFF) | (animData[at + 4] & 0xC0) << 2;
    }

    /**
     * Draws frame with its anchor at (x + dx, y + dy) in the current palette; flags bit 0 mirrors it
     * left to right, bit 1 top to bottom. An unknown frame draws nothing.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (framePartCounts == null || frame < 0 || frame >= framePartCounts.length) {
            return;
        }
        x += dx;
        y += dy;
        int p = palette >= 0 && palette < palettes.length ? palette : 0;
        int[] colors = palettes[p];
        Image[] own = images != null && p < images.length ? images[p] : null;
        int oldColor = g.getColor();
        int n = framePartCounts[frame] & 0xFF;
        for (int i = 0; i < n; i++) {
            int at = (frameOffsets[frame] + i) * 4;
            int m = frameData[at] & 0xFF;
            if ((frameData[at + 3] & 1) != 0) {
                GameCore.drawScreenItems(g, m, frame, x + frameData[at + 1], y + frameData[at + 2]);
                continue;
            }
            if (m >= moduleCount) {
                continue;
            }
            int w = moduleWidths[m];
            int h = moduleHeights[m];
            int left = frameData[at + 1] - (w >> 1);
            int top = frameData[at + 2] - (h >> 1);
            if ((flags & 1) != 0) {
                left = -left - w;
            }
            if ((flags & 2) != 0) {
                top = -top - h;
            }
            if (own != null && own[m] != null) {
                g.drawImage(own[m], x + left, y + top, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(colorOf(colors, m));
                g.fillRect(x + left, y + top, w, h);
            }
        }
        g.setColor(oldColor);
    }

    /** Leaves in textWidth the width of the widest line of s, within the characters textFrom..textTo. */
    public void measureText(String s) {
        s = range(s);
        int widest = 0;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                w = 0;
            } else {
                w += charWidth(s.charAt(i));
            }
            widest = Math.max(widest, w);
        }
        textWidth = widest;
    }

    /** Draws s at (x, y) by anchor, one line per '\n'; leaves its width in textWidth. */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, x, y, 0, anchor);
    }

    /**
     * Draws s at (x, y) by anchor, broken at spaces into lines no wider than width (0: no limit)
     * and at every '\n'; each line is placed by the horizontal part of the anchor, the block by the
     * vertical part. Leaves the widest line's width in textWidth.
     */
    public void drawText(Graphics g, String s, int x, int y, int width, int anchor) {
        s = range(s);
        int len = s.length();
        int[] starts = new int[len + 1];
        int[] ends = new int[len + 1];
        int lines = 0;
        int lineStart = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                starts[lines] = lineStart;
                ends[lines++] = i;
                lineStart = i + 1;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            int cw = charWidth(c);
            if (width > 0 && c != ' ' && i > lineStart && lineWidth + cw > width) {
                starts[lines] = lineStart;
                if (lastSpace > lineStart) {
                    // Break at the last space; the next line starts after it.
                    ends[lines++] = lastSpace;
                    lineStart = lastSpace + 1;
                    lineWidth = widthOf(s, lineStart, i);
                } else {
                    ends[lines++] = i;
                    lineStart = i;
                    lineWidth = 0;
                }
                lastSpace = -1;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += cw;
        }
        starts[lines] = lineStart;
        ends[lines++] = len;

        int lineHeight = (fontMetrics[0] & 0xFF) + lineSpacing;
        int top = y;
        int height = lines * lineHeight - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= height >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top -= height;
        }
        caretX = x;
        caretY = top;
        int widest = 0;
        for (int l = 0; l < lines; l++) {
            int w = widthOf(s, starts[l], ends[l]);
            widest = Math.max(widest, w);
            int cx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= w >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cx -= w;
            }
            int cy = top + l * lineHeight;
            for (int i = starts[l]; i < ends[l]; i++) {
                char c = s.charAt(i);
                int cw = charWidth(c);
                if ((visibleFrom < 0 || i >= visibleFrom) && (visibleTo < 0 || i < visibleTo)) {
                    int frame = glyphFrame(c);
                    if (frame >= 0) {
                        drawFrame(g, frame, cx, cy, 0, 0, 0);
                    }
                    caretX = cx + cw;
                    caretY = cy;
                }
                cx += cw;
            }
        }
        textWidth = widest;
    }

    /** The part of s from textFrom to textTo, each clamped to s; -1 leaves that end open. */
    private static String range(String s) {
        int from = textFrom < 0 ? 0 : Math.min(textFrom, s.length());
        int to = textTo < 0 ? s.length() : Math.min(textTo, s.length());
        return from < to ? s.substring(from, to) : "";
    }

    /** Frame of character c, -1 if the font has none. */
    private int glyphFrame(char c) {
        for (int i = 0; glyphChars != null && i < glyphChars.length; i++) {
            if (glyphChars[i] == c) {
                return glyphFrames[i];
            }
        }
        return -1;
    }

    /** Advance of character c: its glyph's width plus the gap, or the space width. */
    private int charWidth(char c) {
        int frame = c == ' ' ? -1 : glyphFrame(c);
        if (frame < 0 || frame >= framePartCounts.length) {
            return fontMetrics[1] & 0xFF;
        }
        int right = 0;
        int n = framePartCounts[frame] & 0xFF;
        for (int i = 0; i < n; i++) {
            int at = (frameOffsets[frame] + i) * 4;
            int m = frameData[at] & 0xFF;
            if (m < moduleCount) {
                int w = moduleWidths[m];
                right = Math.max(right, frameData[at + 1] - (w >> 1) + w);
            }
        }
        return right + (fontMetrics[2] & 0xFF);
    }

    /** Width of the characters from..to-1 of s. */
    private int widthOf(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /** Colours of palette p, palette 0's for an unknown one. */
    private int[] colorsOf(int p) {
        return palettes[p >= 0 && p < palettes.length ? p : 0];
    }

    /** Colour of module m in colors; grey where the palette has too few colours. */
    private int colorOf(int[] colors, int m) {
        int c = moduleColors[m] & 0xFF;
        return c < colors.length ? colors[c] : 0x808080;
    }

    private int[][] readPalettes() {
        int count = u8();
        int size = u8();
        int[][] list = new int[count][size];
        for (int p = 0; p < count; p++) {
            for (int c = 0; c < size; c++) {
                list[p][c] = rgb();
            }
        }
        return list;
    }

    private static Image[][] grow(Image[][] a, int index) {
        if (a != null && index < a.length) {
            return a;
        }
        Image[][] b = new Image[index + 1][];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, a.length);
        }
        return b;
    }

    private static boolean[][] grow(boolean[][] a, int index) {
        if (a != null && index < a.length) {
            return a;
        }
        boolean[][] b = new boolean[index + 1][];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, a.length);
        }
        return b;
    }

    private int u8() {
        return buf[pos++] & 0xFF;
    }

    private int u16() {
        return u8() | u8() << 8;
    }

    private int rgb() {
        return u8() << 16 | u8() << 8 | u8();
    }
}
