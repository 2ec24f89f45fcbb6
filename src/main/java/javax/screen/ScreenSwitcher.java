/*
 * Returns the switcher stored on a screen state and asks the engine to display a screen.
 */
package javax.screen;

import com.telbelia.j2em.Engine;

import javax.state.ScreenBase;

public final class ScreenSwitcher {

	public static ScreenSwitcher fetchHolder(ScreenBase s) {
		return s.holder;
	}

	public static void setScreen(Displayable displayable) {
		Engine.getInstance().setDisplayable(displayable);
	}
}
