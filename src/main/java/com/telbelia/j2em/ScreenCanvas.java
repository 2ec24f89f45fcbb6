/*
 * AWT canvas that shows the engine's back buffer: each paint scales that image to the canvas size
 * into its own buffer, draws the optional overlay on top unscaled, and copies the result to the
 * screen. update calls paint directly, skipping AWT's default clear, and saveScreenshot writes the
 * last composed frame as a PNG named by local time.
 */
package com.telbelia.j2em;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.state.ScreenBase;

public final class ScreenCanvas extends Canvas {
	BufferedImage backBuffer;
	private Image overlay;
	private final KeyListener keyListener;

	public ScreenCanvas(boolean fullscreen) {
		keyListener = new Trigger(this);

		// makes sure the engine exists and has set the screen size
		Engine.getInstance();
		setBounds(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
		addKeyListener(this.keyListener);
		addMouseListener(Engine.getInstance().mouseHandler);
		addMouseMotionListener(Engine.getInstance().mouseHandler);
	}

	public final void setOverlay(Image overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void paint(Graphics graphics) {
		if ((backBuffer == null) || (backBuffer.getWidth() != getWidth()) || (backBuffer.getHeight() != getHeight())) {
			// Type 2 is TYPE_INT_ARGB; the buffer is rebuilt whenever the canvas size changes.
			backBuffer = new BufferedImage(getWidth(), getHeight(), 2);
			Graphics2D backBufferGraphics = backBuffer.createGraphics();
			backBufferGraphics.setColor(Color.black);
			backBufferGraphics.fillRect(0, 0, getWidth(), getHeight());
		}

		Graphics bufferGraphics = backBuffer.getGraphics();
		bufferGraphics.drawImage(Engine.getInstance().getBackBuffer(), 0, 0, getWidth(), getHeight(), null);
		if (overlay != null) {
			bufferGraphics.drawImage(overlay, 0, 0, null);
		}

		graphics.drawImage(backBuffer, 0, 0, null);
	}

	@Override
	public final void update(Graphics graphics) {
        paint(graphics);
	}

	void saveScreenshot() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		File file = new File("screenshot_" + format.format(new Date()) + ".png");
		try {
			// Saves the composed frame at canvas size with the overlay, not the engine's own
			// buffer; the file goes to the working directory.
			ImageIO.write(backBuffer, "PNG", file);
			System.out.println("Screenshot saved: " + file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
