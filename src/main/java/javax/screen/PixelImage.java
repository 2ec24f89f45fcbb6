package javax.screen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * An image that the game draws and draws into; painters come from getPainter.
 */
public final class PixelImage {

	public BufferedImage image;

	private PixelImage(BufferedImage image) {
		this.image = image;
	}

	/**
	 * Reads a PNG resource; a missing or unreadable resource throws IOException.
	 */
	public static PixelImage create(String name) throws IOException {
		// A name without a leading / is looked up in this class's package.
		InputStream in = PixelImage.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		// Closes the stream whether decode returns or throws.
		try (in) {
			return decode(in);
		}
	}

	/**
	 * A blank opaque image to draw into.
	 */
	public static PixelImage create(int width, int height) {
		// No alpha channel; the new pixels are all 0, so the image starts black.
		return new PixelImage(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
	}

	/**
	 * Decodes PNG bytes; bytes that are not an image give null.
	 */
	public static PixelImage create(byte[] data, int offset, int length) {
		try {
			// Only the bytes from offset to offset + length are read.
			return decode(new ByteArrayInputStream(data, offset, length));
		} catch (IOException e) {
			// Unlike create(String), bad bytes give null instead of an exception.
			return null;
		}
	}

	private static PixelImage decode(InputStream in) throws IOException {
		// ImageIO gives null when no reader knows the data.
		BufferedImage decoded = ImageIO.read(in);
		if (decoded == null) {
			throw new IOException("not an image");
		}
		return new PixelImage(decoded);
	}

	/**
	 * A new painter on this image, clipped to the whole image.
	 */
	public Painter getPainter() {
		return new Painter(this);
	}

	public int width() {
		return image.getWidth();
	}

	public int height() {
		return image.getHeight();
	}
}
