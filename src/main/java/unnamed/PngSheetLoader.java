/*
 * Loads a sheet of sprite frames from a packed resource and draws them. loadFrames reads a header,
 * the palettes and one record per frame. Each frame that carries its own pixels has its compressed
 * data wrapped by decodeFrame into an in-memory PNG (IHDR, PLTE, optional tRNS, IDAT, IEND, each
 * closed by a CRC-32 from the static table), which PixelImage then decodes. Frames that link to
 * another frame reuse its image with their own source rectangle. The buffer and writeOffset are
 * scratch state for building one PNG at a time, and draw blits a frame anchored at its dx/dy with
 * optional flips.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.screen.Painter;
import javax.screen.PixelImage;

public final class PngSheetLoader {

    /**
     * Kept in file order; lookups by id use binary search.
     */
    public FrameData[] frames;
    /**
     * Scratch PNG buffer, set during loadFrames or a standalone decodeFrame and null otherwise.
     */
    private byte[] buffer;
    private int writeOffset;
    // drawing transform for each combination of the two flip bits
    private static int[] orientationMap = new int[]{0, 2, 1, 3, 6, 4, 7, 5, 3, 1, 2, 0, 5, 7, 4, 6};

    /**
     * Table-driven CRC-32 (reflected, polynomial 0xEDB88320), used for the PNG chunk checksums.
     */
    private static int[] crcTable = new int[256];

    static {
        // Each entry is its byte index shifted right eight times, xoring in the polynomial
        // whenever the dropped bit was 1.
        int index = 0;
        while (index < 256) {
            int crc = index;
            int bit = 8;
            while (--bit >= 0) {
                if ((crc & 1) != 0) {
                    crc = 0xEDB88320 ^ crc >>> 1;
                    continue;
                }
                crc >>>= 1;
            }
            crcTable[index++] = crc;
        }
    }

    /**
     * Big-endian like GameLoop.writeInt, but always into buffer.
     */
    private final void writeInt(int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    // writes length, type and CRC of a PNG chunk whose data already sits at writeOffset + 8
    private void writeChunk(String type, int length) {
        // Chunk layout is a 4-byte length, 4-byte type, data and 4-byte CRC; IHDR with length 13
        // takes 25 bytes and moves writeOffset from 8 to 33.
        writeInt(writeOffset, length);
        System.arraycopy(type.getBytes(), 0, buffer, writeOffset + 4, 4);
        int crcOffset = writeOffset + length + 8;
        int start = writeOffset + 4;
        int remaining = length + 4;
        PngSheetLoader loader = this;
        int pos = start;
        // The CRC covers type and data (length + 4 bytes), starting from all ones and inverted at
        // the end; sign extension of the byte does no harm because only the low eight bits index
        // the table.
        int crc = -1;
        while (--remaining >= 0) {
            int mixed = crc;
            byte value = loader.buffer[pos++];
            mixed ^= value;
            crc = crcTable[mixed & 0xFF] ^ crc >>> 8;
        }
        writeInt(crcOffset, ~crc);
        writeOffset += length + 12;
    }

    private PixelImage decodeFrame(int width, int height, byte[] rgb, int transparentIndex, DataInputStream in, int chunkLength) {
        // With no buffer, a temporary 10 KB one is made and dropped again at the end; inside
        // loadFrames the shared buffer is reused.
        boolean shouldNull = false;
        if (buffer == null) {
            buffer = new byte[10240];
            writeOffset = 0;
            shouldNull = true;
        }
        // PNG signature
        this.writeInt(0, -1991225785);
        this.writeInt(4, 218765834);
        writeOffset = 8;
        // IHDR data: width and height, then bit depth 8, colour type 3 (palette), and zero for
        // compression, filter and interlace.
        this.writeInt(this.writeOffset + 8, width);
        this.writeInt(this.writeOffset + 12, height);
        this.buffer[this.writeOffset + 16] = 8;
        this.buffer[this.writeOffset + 17] = 3;
        this.buffer[this.writeOffset + 18] = 0;
        this.buffer[this.writeOffset + 19] = 0;
        this.buffer[this.writeOffset + 20] = 0;
        this.writeChunk("IHDR", 13);
        // rgb holds three bytes per colour and becomes the PLTE data unchanged.
        System.arraycopy(rgb, 0, this.buffer, this.writeOffset + 8, rgb.length);
        this.writeChunk("PLTE", rgb.length);
        // tRNS gives entries before transparentIndex alpha 255 (byte -1) and that entry alpha 0;
        // index 3 writes FF FF FF 00 as a 4-byte chunk, and entries after it stay opaque.
        if (transparentIndex != -1) {
            int n = 0;
            while (n < transparentIndex) {
                this.buffer[this.writeOffset + 8 + n] = -1;
                ++n;
            }
            this.buffer[this.writeOffset + 8 + transparentIndex] = 0;
            this.writeChunk("tRNS", transparentIndex + 1);
        }
        // The remaining output needs 24 bytes beyond the image data: 8 for the IDAT length and
        // type, 4 for its CRC and 12 for the empty IEND chunk. A short buffer grows to exactly
        // that size, keeping what is already written.
        if (this.writeOffset + chunkLength + 24 > this.buffer.length) {
            byte[] previous = this.buffer;
            this.buffer = new byte[this.writeOffset + chunkLength + 24];
            System.arraycopy(previous, 0, this.buffer, 0, this.writeOffset);
            System.gc();
        }
        try {
            // The compressed pixel data is read straight into the IDAT data slot; a read error is
            // swallowed and the chunk is written anyway.
            GameLoop.readFully(in, this.buffer, this.writeOffset + 8, chunkLength);
        } catch (IOException ex) {
            // swallow
        }
        this.writeChunk("IDAT", chunkLength);
        this.writeChunk("IEND", 0);
        // writeOffset now equals the total PNG length.
        PixelImage image = PixelImage.create(this.buffer, 0, this.writeOffset);
        if (shouldNull) {
            this.buffer = null;
            System.gc();
        }
        return image;
    }

    public final PngSheetLoader load(String resource) throws IOException {
        // With no palette resource, each frame uses the palettes stored in the sheet.
        return this.loadWithPalette(resource, null, -1, -1);
    }

    public final PngSheetLoader loadWithPalette(String resource, String paletteResource,
            int numColors, int transparentIndex) throws IOException {

        byte[] bytes = null;
        short transparentCount = -1;
        // A palette resource replaces the sheet palettes: a short transparent index, a
        // colour-count byte where 0 means 256, then three bytes per colour. If the resource is
        // missing, the sheet palettes are used.
        if (paletteResource != null) {
            if (paletteResource.charAt(0) != '/') {
                paletteResource = new StringBuffer("/").append(paletteResource).toString();
            }
            InputStream paletteIn;
            if ((paletteIn = this.getClass().getResourceAsStream(paletteResource)) != null) {
                DataInputStream data;
                transparentCount = (data = new DataInputStream(paletteIn)).readShort();
                int colorCount;
                if ((colorCount = data.read()) == 0) {
                    colorCount = 256;
                }
                bytes = new byte[colorCount * 3];
                GameLoop.readFully(data, bytes, 0, bytes.length);
                data.close();
            }
        }
        this.loadFrames(resource, bytes, transparentCount, -1, -1);
        return this;
    }

    public final PngSheetLoader loadFrames(String resource,
            byte[] pal, int palLength,
            int frameBegin, int numFrames) throws IOException {
        // frameBegin -1 loads every frame; otherwise only frames whose id lies between frameBegin
        // and numFrames inclusive keep their data and images.
        this.writeOffset = 0;
        this.buffer = new byte[10240];
        InputStream in;
        if ((in = this.getClass().getResourceAsStream(resource)) != null) {
            DataInputStream data;
            // Header: a size byte, the palette count, the frame count (short) and the box group
            // count. headerSize counts the bytes after itself, so anything beyond these four
            // fields is skipped.
            byte headerSize = (data = new DataInputStream(in)).readByte();
            byte paletteCount = data.readByte();
            short frameCount = data.readShort();
            byte boxGroupCount = data.readByte();
            if (headerSize > 4) {
                data.skipBytes(headerSize - 4);
            }
            this.frames = new FrameData[frameCount];
            short[] linkIds = new short[frameCount];

            byte[][] palettes;
            short[] transparentCounts;
            int length;
            if (pal == null) {
                palettes = new byte[paletteCount][];
                transparentCounts = new short[paletteCount];

                for (int i = 0; i < paletteCount; ++i) {
                    // Each sheet palette stores its colour count minus one, so byte 255 means 256
                    // colours and 768 bytes; a short transparent index follows, with -1 meaning
                    // none.
                    palettes[i] = new byte[((data.readByte() & 255) + 1) * 3];
                    GameLoop.readFully(data, palettes[i], 0, palettes[i].length);
                    transparentCounts[i] = data.readShort();
                }
            } else {
                // With an override palette, the sheet palettes are skipped (their colours plus the
                // two-byte transparent index) and every frame uses slot 0.
                for (int i = 0; i < paletteCount; ++i) {
                    length = ((data.readByte() & 255) + 1) * 3;
                    data.skipBytes(length + 2);
                }

                palettes = new byte[1][];
                transparentCounts = new short[1];
                palettes[0] = pal;
                transparentCounts[0] = (short) palLength;
            }

            int kept = 0;

            for (int frameNo = 0; frameNo < frameCount; ++frameNo) {
                FrameData frame;
                (frame = new FrameData()).id = data.readShort();
                frame.dx = data.readShort();
                frame.dy = data.readShort();
                // linkIds is indexed by kept so it lines up with frames after filtering; an
                // excluded frame's entry is overwritten by the next frame read.
                linkIds[kept] = data.readShort();
                byte paletteIndex = data.readByte();
                if (pal != null) {
                    paletteIndex = 0;
                }
                boolean included = true;
                if (frameBegin != -1) {
                    included = !(frame.id < frameBegin || frame.id > numFrames);
                }
                // A link id of -1 means the frame carries its own image at origin 0,0, stored as
                // size, data length, then compressed data. Any other value names another frame's
                // id and gives a rectangle within that frame's image.
                if (linkIds[kept] == -1) {
                    frame.originY = 0;
                    frame.originX = 0;
                    frame.width = data.readShort();
                    frame.height = data.readShort();
                    length = data.readInt();
                    if (included) {
                        frame.image = this.decodeFrame(frame.width, frame.height,
                                palettes[paletteIndex], transparentCounts[paletteIndex], data, length);
                    } else {
                        data.skipBytes(length);
                    }
                } else {
                    frame.originX = data.readShort();
                    frame.originY = data.readShort();
                    frame.width = data.readShort();
                    frame.height = data.readShort();
                }

                int i;
                int count;
                if (included) {
                    // Each box group is a count byte followed by that many boxes of four shorts;
                    // groups with no boxes stay null in grid, and grid stays null when every group
                    // is empty.
                    for (i = 0; i < boxGroupCount; ++i) {
                        if ((count = data.readByte()) > 0) {
                            if (frame.grid == null) {
                                frame.grid = new short[boxGroupCount][];
                            }

                            short[] boxes = new short[count << 2];
                            int remaining = count;

                            for (int pos = 0; remaining > 0; --remaining) {
                                boxes[pos] = data.readShort();
                                boxes[pos + 1] = data.readShort();
                                boxes[pos + 2] = data.readShort();
                                boxes[pos + 3] = data.readShort();
                                pos += 4;
                            }

                            frame.grid[i] = boxes;
                        }
                    }
                } else {
                    for (i = 0; i < boxGroupCount; ++i) {
                        // Skipping needs count × 4 shorts × 2 bytes, hence count << 3.
                        count = data.readByte() << 3;
                        data.skipBytes(count);
                    }
                }

                // The trailing byte is read and ignored, then a length byte and that many bytes
                // are skipped.
                data.readByte();
                i = data.readByte();
                data.skipBytes(i);
                if (included) {
                    this.frames[kept++] = frame;
                }
            }

            // Drops the unused tail left by excluded frames.
            if (frameBegin != -1) {
                FrameData[] trimmed = new FrameData[kept];
                System.arraycopy(this.frames, 0, trimmed, 0, kept);
                this.frames = trimmed;
            }
            int index = this.frames.length - 1;

            // frames that link to another frame share its image; one whose source was left out of
            // the range has no image, like the source
            int source;
            // Linked frames are resolved by id through findFrameIndex.
            while (index >= 0) {
                if (this.frames[index] != null && linkIds[index] != -1
                        && (source = this.findFrameIndex(linkIds[index])) != -1) {
                    this.frames[index].image = this.frames[source].image;
                }
                --index;
            }

            // Palettes are released once every image is built.
            for (length = 0; length < palettes.length; ++length) {
                palettes[length] = null;
            }

            data.close();
        }

        // The scratch buffer is freed whether or not the resource was found.
        this.buffer = null;
        System.gc();
        return this;
    }

    /**
     * Drops the image and box references so they can be collected; frames is null afterwards, so
     * findFrameIndex and draw need a new load.
     */
    public final void dispose() {
        int i;
        if (this.frames != null) {
            i = this.frames.length - 1;

            while (i >= 0) {
                this.frames[i].image = null;
                if (this.frames[i].grid != null) {
                    int j;
                    for (j = this.frames[i].grid.length - 1; j >= 0; --j) {
                        this.frames[i].grid[j] = null;
                    }

                    this.frames[i].grid = null;
                }
                --i;
            }
            this.frames = null;
        }

    }

    /**
     * Binary search that relies on frames being sorted by ascending id; returns -1 when the id is
     * absent.
     */
    public final int findFrameIndex(int frameId) {
        int low = 0;
        int high = this.frames.length - 1;

        while (low <= high) {
            int mid;
            if (this.frames[mid = low + high >> 1].id == frameId) {
                return mid;
            }

            if (frameId > this.frames[mid].id) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        return -1;
    }

    public final void draw(Painter painter, int frameIndex, int x, int y, int flip) {
        // Out-of-range indices draw nothing.
        if (frameIndex < 0 || frameIndex >= this.frames.length) {
            return;
        }
        FrameData frame = this.frames[frameIndex];
        int drawX;
        // Bit 0 mirrors horizontally, so the anchor dx is measured from the right edge: with width
        // 20 and dx 5, the left edge lands at x - 5 unflipped and x - 14 flipped. Bit 1 does the
        // same vertically with dy.
        if ((flip & 1) == 0) {
            drawX = x - frame.dx;
        } else {
            drawX = x - (frame.width - frame.dx - 1);
        }

        // The two flip bits pick the draw transform from orientationMap.
        painter.drawTransformedImage(frame.image, frame.originX, frame.originY,
                frame.width, frame.height, orientationMap[flip & 3], drawX,
                (flip & 2) == 0 ? y - frame.dy : y - (frame.height - frame.dy - 1), 0);
    }

}
