package unnamed;

import java.io.DataInputStream;

import javax.screen.Painter;
import javax.screen.PixelImage;

/**
 * Bitmap font renderer.
 *
 * <p>Glyph metrics are read from an embedded resource file and drawn
 * one character at a time via {@link Painter#clip(int, int, int, int)}.
 * The acute accent character (U+00B4) is not drawn by itself; its glyph
 * is overlaid on the character that follows it.
 */
public final class TextRenderer {

    /** Font bitmap image (all glyphs packed into one strip). */
    public PixelImage fontImage;

    /**
     * Glyph metrics: 6 bytes per glyph.
     *
     * <pre>
     *   [char offset]: x, y, width, height, yOffset, xAdvance
     * </pre>
     */
    private byte[] glyphData;

    /** Maps each character to its byte offset in {@link #glyphData}. */
    private short[] glyphIndex;

    /** Byte offset of the acute accent glyph (character 180), used for accent placement. */
    private int spaceGlyph;

    /** Height of the tallest glyph. */
    public int maxHeight;

    /**
     * Loads the font descriptor and bitmap image from the classpath.
     *
     * <p>Descriptor format:
     * <pre>
     *   offset 0 : header byte (ignored)
     *   offset 1 : image data length (int, 4 bytes)
     *   offset 5 : image bytes (length bytes)
     *   after image: glyph count minus one (byte), then 7 bytes per glyph:
     *     char code, x, y, w, h, yOffset, xAdvance
     * </pre>
     *
     * @param path classpath path to the binary font descriptor
     */
    public TextRenderer(String path) {
        try {
            DataInputStream in = new DataInputStream(
                   getClass().getResourceAsStream(path));
            /* skip header byte */
            in.readByte();

            /* read image */
            byte[] imgData = new byte[in.readInt()];

            // The image length comes straight from the descriptor; a negative length throws, and
            // that exception is swallowed below.
            GameLoop.readFully(in, imgData, 0, imgData.length);
            this.fontImage = PixelImage.create(imgData, 0, imgData.length);

            /* read glyph count */
            int length = (in.readByte() & 0xff) + 1;
            // The descriptor holds 7 bytes per glyph, but the character code is only used as an
            // index and is not stored, so each stored record is 6 bytes.
            this.glyphData = new byte[length * 6];
            this.glyphIndex = new short[256];

            /* mark all characters as missing */
            for (int i = 0; i < 256; i++) {
                // -1 marks a character as missing; every lookup checks for it before reading
                // glyphData.
                this.glyphIndex[i] = (short) -1;
            }

            this.maxHeight = 0;

            for (int i = 0; i < length; i++) {
                int offset = i * 6;

                /* read character */
                int c = in.readByte() & 0xff;

                /* read glyph metrics */
                this.glyphData[offset + 0] = in.readByte();
                this.glyphData[offset + 1] = in.readByte();
                this.glyphData[offset + 2] = in.readByte();
                this.glyphData[offset + 3] = in.readByte();

                // Heights are signed bytes, so a height of 128 or more would read as negative and
                // never become the maximum.
                if (this.glyphData[offset + 3] > this.maxHeight) {
                    this.maxHeight = this.glyphData[offset + 3];
                }

                this.glyphData[offset + 4] = in.readByte();
                this.glyphData[offset + 5] = in.readByte();
                // A repeated character code overwrites the earlier mapping, and the earlier record
                // stays unused.
                this.glyphIndex[c] = (short) offset;
            }

            in.close();
            // If the font has no glyph for 180, this field stays -1 and drawing an accent would
            // index glyphData at -1.
            this.spaceGlyph = this.glyphIndex[180];
        } catch (Exception ex) {
        }

    }

    /**
     * Returns the rendered pixel width of a character.
     *
     * @param c character code
     * @return advance width in pixels, or 0 if the character is not in the font
     */
    public final int charWidth(char c) {
        short i;

        // Characters are masked to their low byte, so for example U+0141 looks up the same slot as
        // 0x41.
        if ((i = glyphIndex[c & 0xff]) != -1) {
            return glyphData[i + 5];
        }

        return 0;
    }

    /**
     * Returns the total pixel width of a string rendered with this font.
     *
     * <p>Every character but the last adds its advance width; the last
     * adds its glyph width. The accent glyph adds nothing.
     *
     * @param s the string to measure
     * @return total pixel width
     */
    public final int stringWidth(String s) {
        short i;
        int width = 0;

        for (int j = 0, count = s.length(); count != 0; count--, j++) {
            /* look up the glyph */
            if ((i = glyphIndex[s.charAt(j) & 0xff]) != -1) {
                /* the accent glyph takes no width */
                if (i == spaceGlyph) {
                    continue;
                }

                // The last glyph adds its visible width rather than its advance, so the
                // measurement does not include trailing spacing.
                width += (count > 1) ? glyphData[i + 5] : glyphData[i + 2];
            }
        }

        return width;
    }

    /**
     * Draws a string to the graphics context.
     *
     * <p>The string is drawn one character at a time.  When the acute
     * accent character ({@code U+00B4}) is encountered, the next drawn
     * glyph will have the accent glyph overlaid directly above its position.
     *
     * <p>Anchor alignment:
     * <ul>
     *   <li>Horizontal: the low nibble times half the string width is
     *       subtracted from x</li>
     *   <li>Vertical: the next nibble times half the tallest glyph height
     *       is subtracted from y</li>
     * </ul>
     *
     * @param g        graphics context
     * @param s        string to draw
     * @param x        anchor X
     * @param y        anchor Y
     * @param anchors  alignment bitmask
     */
    public final void drawString(Painter g, String s, int x, int y, int anchors) {
        short i;

        boolean accent = false;

        /* horizontal alignment */
        if ((anchors & 0xf) != 0) {
            // The low nibble multiplies half the width, so 1 centres and 2 right-aligns. For
            // example, a 40-pixel string with anchors 2 moves x back by 40.
            x -= (stringWidth(s) >> 1) * (anchors & 0xf);
        }

        /* vertical alignment */
        if ((anchors & 0xf0) != 0) {
            /* uses the tallest glyph height */
            y -= (maxHeight >> 1) * ((anchors >> 4) & 0xf);
        }

        // The caller's clip is saved so it can be restored before each glyph and after the loop,
        // since clip only narrows the region.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        for (int j = 0, count = s.length(); count != 0; count--, j++) {
            char c = s.charAt(j);

            if (c == '\u00b4') {
                // Only one pending accent is kept, and an accent at the end of the string is
                // dropped.
                accent = true;
                continue;
            }

            /* get char glyph and draw it */
            if ((i = glyphIndex[c & 0xff]) != -1) {
                g.setClip(clipX, clipY, clipW, clipH);
                g.clip(x, y + glyphData[i + 4], glyphData[i + 2], glyphData[i +
                        3]);
                // The whole font strip is drawn, shifted so the glyph's source x and y land at the
                // pen position, and the clip exposes just that glyph.
                g.drawImage(this.fontImage, x - glyphData[i + 0], y + glyphData[i +
                        4] - glyphData[i + 1], 0);

                /* check if it has an accent */
                if (accent) {
                    // The accent is right-aligned inside the base glyph's advance, using the
                    // accent's own advance width.
                    int accentX = x + glyphData[i + 5] - glyphData[spaceGlyph +
                            5];
                    int accentY = y + glyphData[spaceGlyph + 4];

                    /* draw the accent */
                    g.setClip(clipX, clipY, clipW, clipH);
                    g.clip(accentX, accentY, glyphData[spaceGlyph + 2], glyphData[spaceGlyph +
                            3]);
                    g.drawImage(fontImage, accentX - glyphData[spaceGlyph], accentY -
                                glyphData[spaceGlyph + 1], 0);
                    accent = false;
                }

                // The pen moves only for glyphs the font has; missing characters draw nothing and
                // take no space.
                x += glyphData[i + 5];
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Releases the glyph metric data and image arrays. */
    public final void clear() {
        // After this call, every other method throws a NullPointerException.
        glyphData = null;
        glyphIndex = null;
        fontImage = null;
    }
}
