package com.telbelia.j2em;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * The canvas's key listener: F12 saves a screenshot, every other key goes to the engine's
 * KeyMapper.
 */
final class Trigger extends KeyAdapter {

	private final ScreenCanvas canvas;

	Trigger(ScreenCanvas canvas) {
		this.canvas = canvas;
	}

	@Override
	public void keyPressed(KeyEvent event) {
		// F12 is kept from the mapper on both press and release.
		if (event.getKeyCode() == KeyEvent.VK_F12) {
			canvas.saveScreenshot();
			return;
		}
		Engine.getInstance().getKeyMapper().keyPressed(event);
	}

	@Override
	public void keyReleased(KeyEvent event) {
		// Dropping the release too means the mapper never gets an up without its down.
		if (event.getKeyCode() != KeyEvent.VK_F12) {
			Engine.getInstance().getKeyMapper().keyReleased(event);
		}
	}
}
