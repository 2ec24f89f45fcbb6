package unnamed;

import javax.screen.PixelImage;

/**
 * Frame record: short values, an image and a grid of shorts.
 */
public final class FrameData {
    /**
     * This is a plain holder with no behaviour; short fields limit values to -32768 through 32767.
     */
    public short id;
    public short width;
    public short height;
    public short dx;
    public short dy;
    public PixelImage image;
    public short originX;
    public short originY;
    /**
     * The grid stays null until it is assigned.
     */
    public short[][] grid;
}
