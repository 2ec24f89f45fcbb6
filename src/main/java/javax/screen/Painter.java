/*
 * Wraps the Graphics2D of a PixelImage's buffer and exposes integer drawing calls. Image calls
 * shift their position by anchor flags through alignX and alignY; with no flag set, the point is
 * the top-left corner. drawTransformedImage cuts out a source region, flips or rotates it with an
 * AffineTransformOp and places the result by the same anchors. The clip lives in the Graphics2D:
 * setClip replaces it, while clip intersects it.
 */
package javax.screen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

public final class Painter {

	/**
	 * Index 0 is a plain one-pixel stroke; index 1 is a one-pixel dash pattern.
	 */
	private static final BasicStroke[] STROKES = { new BasicStroke(1.0f), new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 1.0f }, 0.0f), };

	
	private Graphics2D graphics;
	
	protected Painter(PixelImage buffer) {
		this.graphics = (Graphics2D) buffer.image.getGraphics();
		this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Every new painter starts with the shared font so text calls work before any setFont, and
		// with the whole buffer as its clip so the clip getters work before any setClip.
		setFont(FontHolder.getInstance());
		setClip(0, 0, buffer.width(), buffer.height());
	}

	public final void clip(int x0, int y0, int clipWidth, int clipHeight) {
		// Intersects the current clip with this rectangle, so repeated calls can only shrink it;
		// only setClip widens it again.
		graphics.clipRect(x0, y0, clipWidth, clipHeight);
	}

	public final void drawImage(PixelImage image, int x0, int y0, int anchors) {
		// For example, a 20-pixel-wide image with anchors 1 and x0 100 is drawn from x 90.
		x0 = alignX(x0, image.image.getWidth(), anchors);
		y0 = alignY(y0, image.image.getHeight(), anchors);
		graphics.drawImage(image.image, null, x0, y0);
	}

	public final void drawLine(int x0, int y0, int x1, int y1) {
		graphics.drawLine(x0, y0, x1, y1);
	}

	public final void drawRect(int x0, int y0, int w, int h) {
		graphics.drawRect(x0, y0, w, h);
	}

	public final void drawTransformedImage(PixelImage image, int x0, int y0, int w, int h, int transform, int anchorX, int anchorY, int anchors) {
		// Returns without drawing when the wrapped image is null.
		if (image.image == null) {
			return;
		}

		int srcX = x0;
		int srcY = y0;
		int srcW = w;
		int srcH = h;

		int flipCode = transform;

		boolean alignedCenter = true;

		AffineTransform transf = new AffineTransform();
		// Translation is concatenated before rotation, so it is applied after the rotation and
		// moves the result back into positive coordinates. For example, case 5 on a 10 by 20
		// region rotates x into -20..0 and then shifts it by 20. Codes not listed leave the
		// identity transform.
		switch (flipCode) {
			case 0: // no transform
				break;
			case 5: // rotate 90
				if (alignedCenter) {
					transf.translate(srcH, 0);
				}
				transf.rotate(Math.toRadians(90));
				break;
			case 3: // rotate 180
				if (alignedCenter) {
					transf.translate(srcW, srcH);
				}
				transf.rotate(Math.toRadians(-180));

				break;
			case 6: // rotate 270
				if (alignedCenter) {
					transf.translate(0, srcW);
				}
				transf.rotate(Math.toRadians(270));

				break;
			case 2: // mirror
				if (alignedCenter) {
					transf.translate(srcW, 0);
				}

				transf.scale(-1.0d, 1.0d);

				break;
			case 7: // mirror, rotate 90
				if (alignedCenter) {
					transf.translate(srcH, srcW);
				}
				transf.rotate(Math.toRadians(90));

				transf.scale(-1.0d, 1.0d);
				break;
			case 1: // mirror, rotate 180
				if (alignedCenter) {
					transf.translate(0, srcH);
				}
				transf.rotate(Math.toRadians(180));

				transf.scale(-1.0d, 1.0d);
				break;
			case 4: // mirror, rotate 270
				transf.rotate(Math.toRadians(270));

				transf.scale(-1.0d, 1.0d);
				break;
			default:
		}
		AffineTransformOp op = new AffineTransformOp(transf, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		// getSubimage shares pixels with the source and throws RasterFormatException if the region
		// does not lie inside the image.
		BufferedImage img1 = image.image.getSubimage(srcX, srcY, srcW, srcH);
		// Nearest-neighbour sampling keeps pixels exact, and a null destination makes filter
		// create a new image sized to the transformed bounds.
		BufferedImage img2 = op.filter(img1, null);

		// The transformed result is placed at anchorX and anchorY by the anchor flags, and x0 and
		// y0 only choose the source region.
		int newX = alignX(anchorX, img2.getWidth(), anchors);
		int newY = alignY(anchorY, img2.getHeight(), anchors);

		graphics.drawImage(img2, newX, newY, null);

	}

	public final void fillRect(int x0, int y0, int w, int h) {
		graphics.fillRect(x0, y0, w, h);
	}

	public final int getClipHeight() {
		return (int) graphics.getClipBounds().getHeight();
	}

	public final int getClipWidth() {
		return (int) graphics.getClipBounds().getWidth();
	}

	public final int getClipX() {
		return (int) graphics.getClipBounds().getX();
	}

	public final int getClipY() {
		return (int) graphics.getClipBounds().getY();
	}

	public final void setClip(int x0, int y0, int clipWidth, int clipHeight) {
		graphics.setClip(x0, y0, clipWidth, clipHeight);
	}

	public final void setColor(int rgb) {
		// Only the low 24 bits are read, so the colour is always opaque; 0x12FF8000 gives red 255,
		// green 128 and blue 0.
		graphics.setColor(new Color((rgb >> 16) & (0xFF), (rgb >> 8) & (0xFF), (rgb >> 0) & (0xFF)));
	}

	public final void setFont(FontHolder f) {
		graphics.setFont(f.font);
	}

	public final void setStroke(int i) {
		graphics.setStroke(STROKES[0]);
	}

	private static int alignX(int x0, int width, int anchors) {
		int alignedX = x0;
		// The centre bit takes precedence over the right bit when both are set. The shift halves
		// by rounding down, so a width of 21 moves the point left by 10.
		if ((anchors & 1) != 0) // horizontal centre
			alignedX -= (width >> 1);
		else if ((anchors & 8) != 0) // right
			alignedX -= width;
		return alignedX;
	}

	private static int alignY(int y0, int height, int anchors) {
		int alignedY = y0;
		// Same rule vertically: the centre bit 2 takes precedence over the bottom bit 0x20.
		if ((anchors & 2) != 0) // vertical centre
			alignedY -= (height >> 1);
		else if ((anchors & 0x20) != 0) // bottom
			alignedY -= height;
		return alignedY;
	}
}
