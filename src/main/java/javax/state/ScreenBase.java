/*
 * Base for state objects that each own a new ScreenSwitcher; runUpdate calls the subclass hook and
 * exit pauses the engine.
 */
package javax.state;

import com.telbelia.j2em.Engine;

import javax.screen.ScreenSwitcher;

public abstract class ScreenBase { 

	public static boolean ready;

	public static int screenWidth, screenHeight;
	
	public ScreenSwitcher holder;
	
	public ScreenBase() {
		holder = new ScreenSwitcher();
	}
	
	protected abstract void onUpdate();

	public final void runUpdate() {
		onUpdate();
	}

	public static void exit() {
		Engine.getInstance().pause();
	}
}
