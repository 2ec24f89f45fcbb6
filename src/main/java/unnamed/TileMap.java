package unnamed;

import app.App;

import java.io.InputStream;

import javax.screen.Painter;
import javax.screen.PixelImage;

/**
 * Tile-based scrolling map viewport.
 *
 * <p>The map is defined by a byte array of tile indices.
 * Tiles are {@link PixelImage} objects of size 24 x 24.
 * The viewport is a sub-region of the total pixel dimensions;
 * scrolling is performed via a camera offset.
 *
 * <p>Rendering uses double-buffering: {@link #updateScroll(int, int)} draws
 * the visible tiles into {@link #backImage} and then swaps it with
 * {@link #frontImage}, which is the image presented by {@link #paint}.
 *
 * <p>Two sets of predefined {@link Collider} instances are held in
 * {@link #TILE_DEFS}: indices 0..6 for the negative Y end
 * and 7..13 for the positive Y end.
 */
public final class TileMap {

    /** Array of tile images (sliced from the tileset). */
    public PixelImage[] tiles;
    private int mapCols;
    private int mapRows;
    private int pixelMapWidth;
    private int pixelMapHeight;
    /**
     * The capacity is fixed at 374 bytes, so mapCols * mapRows must not exceed it, or readFully
     * writes past the end.
     */
    private byte[] tileIndex = new byte[374];
    public int viewWidth;
    private int viewHeight;
    private int halfViewWidth;
    private int halfViewHeight;
    private int scrollX;

    /** Camera centre Y position in map-pixel coordinates. */
    private int scrollY;

    /** World X of the camera centre: {@code offsetX = scrollX - 204}. */
    public int offsetX;

    /** World Y of the camera centre: {@code offsetY = scrollY - 264}. */
    public int offsetY;

    /** World X of the left edge of the viewport. */
    public int shiftX;

    /** World Y of the top edge of the viewport. */
    public int shiftY;

    /** World X of the right edge of the viewport. */
    public int maxX;

    /** World Y of the bottom edge of the viewport. */
    public int maxY;
    private int leftOffset;
    private int topOffset;

    /** Screen X of the world origin. */
    public int leftBound;

    /** Screen Y of the world origin. */
    public int topBound;
    private PixelImage frontImage;
    private PixelImage backImage;
    private Painter frontPainter;
    private Painter backPainter;

    /**
     * Predefined collision zones indexed 0..13.
     *
     * <p>The numeric parameters (position, size, depth, effect) are hard-coded;
     * indices 7..13 repeat 0..6 at the opposite Y end.
     */
    public static final Collider[] TILE_DEFS = {
        new Collider(Collider.LEFT_BOUNDARY, -9216, -57344, 0, 18176, 0, 5120, 25),
        new Collider(Collider.SIDE_BOUNDARY, -9216, -57344, 0, 0, 2048, 5120, 25),
        new Collider(Collider.SIDE_BOUNDARY, 8960, -57344, 0, 0, 2048, 5120, 25),
        new Collider(Collider.TOP_BOUNDARY, -9216, -57344, 5120, 18176, 2048, 0, 25),
        new Collider(Collider.TILE_COLLISION, -9216, -55296, 0, 512, 512, 5120, 153),
        new Collider(Collider.TILE_COLLISION, 8960, -55296, 0, 512, 512, 5120, 153),
        new Collider(Collider.CORNER, -9216, -55296, 5120, 18176, 512, 512, 153),
        new Collider(Collider.LEFT_BOUNDARY, -9216, 57344, 0, 18176, 0, 5120, 25),
        new Collider(Collider.SIDE_BOUNDARY, -9216, 55296, 0, 0, 2048, 5120, 25),
        new Collider(Collider.SIDE_BOUNDARY, 8960, 55296, 0, 0, 2048, 5120, 25),
        new Collider(Collider.TOP_BOUNDARY, -9216, 55296, 5120, 18176, 2048, 0, 25),
        new Collider(Collider.TILE_COLLISION, -9216, 55296, 0, 512, 512, 5120, 153),
        new Collider(Collider.TILE_COLLISION, 8960, 55296, 0, 512, 512, 5120, 153),
        new Collider(Collider.CORNER, -9216, 55296, 5120, 18176, 512, 512, 153),
    };

    /**
     * Loads a map descriptor and tileset image.
     *
     * <p>The descriptor format is:
     * <pre>
     *   offset  0 : number of columns    (byte)
     *   offset  1 : number of rows       (byte)
     *   offset  2+: {@code columns * rows} bytes of tile indices
     * </pre>
     *
     * @param mapResPath   path to the map descriptor resource
     * @param tilesetPath  path to the tileset image resource
     * @return {@code false} if the map descriptor is missing, otherwise {@code true}
     */
    public final boolean load(String mapResPath, String tilesetPath) {
        InputStream in;
        try {
            if ((in = getClass().getResourceAsStream(mapResPath)) == null) {

                return false;
            }

            // read() returns -1 at end of stream, which would give negative dimensions. Columns
            // and rows are unsigned bytes from 0 to 255.
            this.mapCols = in.read();
            // Each tile is 24 pixels; for example, 17 columns give 408 pixels, which is twice the
            // 204 offset.
            this.pixelMapWidth = mapCols * 24;

            this.mapRows = in.read();
            this.pixelMapHeight = mapRows * 24;

            /* read map data */
            int len = mapCols * mapRows;

            GameLoop.readFully(in, tileIndex, 0, len);
            in.close();
            // Any exception, including a failed tileset slice, is swallowed and the method still
            // returns true, leaving tiles possibly null.
            tiles = App.sliceTiles(tilesetPath, 24, 24);
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Configures the viewport size and creates the frame buffer images.
     *
     * <p>Creates two frame images ({@link #frontImage} front and {@link #backImage} back)
     * that are double-buffered: each frame is drawn into backImage, then swapped with frontImage
     * in {@link #updateScroll(int, int)}.
     *
     * @param w viewport width in pixels
     * @param h viewport height in pixels
     */
    public final void setViewSize(int w, int h) {

        // Calling again with the same size keeps the existing buffers and painters.
        if (w == viewWidth && h == viewHeight) {
            return;
        }

        this.viewWidth = w;
        this.halfViewWidth = viewWidth >> 1;
        this.viewHeight = h;
        this.halfViewHeight = viewHeight >> 1;

        // Old buffers are dropped and collected before new ones are allocated, so two pairs never
        // need to exist at once.
        frontPainter = null;
        backPainter = null;
        frontImage = backImage = null;

        System.gc();

        frontImage = PixelImage.create(w, h);
        this.frontPainter = frontImage.getPainter();

        backImage = PixelImage.create(w, h);
        this.backPainter = backImage.getPainter();
    }

    /**
     * Moves the camera to centre on the given world coordinates
     * and redraws the new viewport to the back buffer.
     *
     * <p>The camera is clamped so that it never scrolls outside the
     * map boundaries.  After the new scroll position is computed, the
     * visible portion of the tile array is drawn onto {@link #backPainter}
     * (the back buffer).  Finally frontImage and backImage are swapped so the
     * new frame is presented at the next {@link #paint} call.
     *
     * @param x world X of the desired camera centre
     * @param y world Y of the desired camera centre
     */
    public final void updateScroll(int x, int y) {
        /* calculate new scroll position */
        this.scrollX = App.clamp(x + 204, this.halfViewWidth, pixelMapWidth -
                this.halfViewWidth - 1);

        // The clamp keeps the camera centre at least half a view from each map edge, so the view
        // never shows past the map. For example, a 240-pixel view on a 408-pixel map gives scrollX
        // a range of 120 to 287.
        this.scrollY = App.clamp(y + 264, this.halfViewHeight, pixelMapHeight -
                this.halfViewHeight - 1);

        /* calc bounds */
        this.shiftX = scrollX - this.halfViewWidth - 204;
        // shiftX and shiftY are the world coordinates of the view's top-left corner, using the
        // same 204 and 264 origin shift as offsetX and offsetY.
        this.shiftY = scrollY - this.halfViewHeight - 264;

        this.maxX = this.shiftX + this.viewWidth - 1;
        this.maxY = this.shiftY + this.viewHeight - 1;

        /* draw to buffer */
        this.leftOffset = this.halfViewWidth - this.scrollX;
        // leftBound is where world x = 0 lands on screen, so a world x plus leftBound gives a
        // screen x.
        this.leftBound = 204 + this.leftOffset;

        this.topOffset = this.halfViewHeight - this.scrollY;
        this.topBound = 264 + this.topOffset;

        Painter g = backPainter;

        int vw = this.viewWidth;
        int vh = this.viewHeight;
        int vx = 0;
        int vy = 0;

        // A zero-sized view skips drawing but still swaps the buffers.
        if (vw != 0 && vh != 0) {
            g.setClip(vx, vy, vw, vh);

            // These divisions are safe from negative truncation because the clamp keeps scrollX
            // minus halfViewWidth at zero or above.
            int col1 = (this.scrollX - this.halfViewWidth) / 24;
            int row1 = (this.scrollY - this.halfViewHeight) / 24;
            int col2 = (this.scrollX - this.halfViewWidth + vw - 1) / 24;
            int row2 = (this.scrollY - this.halfViewHeight + vh - 1) / 24;
            int cols = col2 - col1 + 1;
            int rows = row2 - row1 + 1;

            // inc is the number of tiles to skip per row, so tileIdx reaches the next row's first
            // visible column.
            int inc = this.mapCols - cols;
            int renderX = this.leftOffset + col1 * 24;
            int renderY = this.topOffset + row1 * 24;
            int tileIdx = row1 * this.mapCols + col1;

            // Tiles are drawn in whole 24-pixel steps starting from a possibly negative screen
            // position; the clip cuts off the parts outside the view.
            for (int r = rows, y2 = renderY; r != 0; r--, y2 += 24) {
                for (int c = cols, x2 = renderX; c != 0; c--, x2 += 24) {
                    /* get tile index and advance */
                    int i = tileIndex[tileIdx++];

                    /* draw tile */
                    g.drawImage(tiles[i], x2, y2, 0);
                }

                /* skip columns at the end (if any) */
                tileIdx += inc;
            }
        }

        // The swap must come after drawing so that paint always shows a finished frame.
        PixelImage tmp = frontImage;
        frontImage = backImage;
        backImage = tmp;

        // The painters swap together with the images so that backPainter keeps drawing into the back
        // image.
        Painter g2 = frontPainter;
        frontPainter = backPainter;
        backPainter = g2;

        this.offsetX = this.scrollX - 204;
        this.offsetY = this.scrollY - 264;
    }

    /**
     * Draws the current front-buffer image onto the given graphics context.
     *
     * <p>It does NOT perform any tile drawing itself -- that is done in
     * {@link #updateScroll(int, int)}. The only work here is to blit
     * {@link #frontImage}, the pre-composed off-screen image, at 0,0; the
     * position arguments are not used.
     *
     * @param g graphics context
     * @param x destination X (unused)
     * @param y destination Y (unused)
     */
    public final void paint(Painter g, int x, int y) {
        // The front image always goes to the destination origin.
        g.drawImage(frontImage, 0, 0, 0);
    }
}
