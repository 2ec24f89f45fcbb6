package javax.screen;

import javax.state.ScreenBase;

/**
 * Something the engine can show; its size is the engine's screen size.
 */
public abstract class Displayable {

	/**
	 * Static, so every displayable has the same size.
	 */
	public static int getWidth() {
		return ScreenBase.screenWidth;
	}

	public static int getHeight() {
		return ScreenBase.screenHeight;
	}
}
