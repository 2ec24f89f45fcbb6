/*
 * Base for screens that take key input. The public final methods keyDown, keyUp, draw, show and
 * runUpdate each forward to one protected hook, so subclasses override only the hooks and must
 * supply render. Static helpers read the muted setting, ask the engine to repaint or wait for a
 * repaint, and turn key names into codes.
 */
package javax.screen;

import com.telbelia.j2em.Engine;

public abstract class InputScreen extends Displayable {

	
	
	public static boolean isMuted() {
		return com.telbelia.j2em.Settings.muted;
	}
 
	protected void onKeyDown(int i) {
		
	}

	protected void onKeyUp(int i) {
		
	}

	public static void activate() {
		Engine.getInstance().requestRepaint();
	}

	public static void deactivate() {
		Engine.getInstance().awaitRepaint();
	}

	protected void onShow() {
		
	}

	protected  void update() {
		
	}

	public final void runUpdate() {
		update();
	}

	protected abstract void render(Painter g);

	public final void keyDown(int key) {
		onKeyDown(key);
	}

	public final void keyUp(int key) {
		onKeyUp(key);
	}

	public final void draw(Painter g) {
		render(g);
	}

	public final void show() {
		onShow();
	}

	/**
	 * keyNames and keyCodes are parallel arrays: the same index gives a name and its code.
	 */
	private static String[] keyNames =
		{ "NUM0", "NUM1", "NUM2", "NUM3", "NUM4", "NUM5", "NUM6", "NUM7", "NUM8", "NUM9", "UP", "DOWN", "LEFT", "RIGHT", "FIRE", "SK_LEFT", "SK_RIGHT", "STAR", "POUND" };

	public static final int[] keyCodes = { ((int) '0'), ((int) '1'), ((int) '2'), ((int) '3'), ((int) '4'), ((int) '5'), ((int) '6'), ((int) '7'), ((int) '8'), ((int) '9'), -1, -2, -3, -4, -5, -6, -7, ((int) '*'), ((int) '#') };

	/**
	 * Searches from the last index down, so "FIRE" is found at index 14 and yields -5. An unknown
	 * name throws IllegalArgumentException, and a null name throws NullPointerException at equals.
	 */
	public static int keyCodeOf(String name) {
		for (int i = 18; i >= 0; i--) {
			if (name.equals(keyNames[i])) {
				return keyCodes[i];
			}
		}
		throw new IllegalArgumentException();
	}
}
