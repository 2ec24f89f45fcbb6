/*
 * Turns AWT key events into the app's key codes and hands them to the current screen through the
 * engine's UI task queue, so screens see keys between frames.
 */
package com.telbelia.j2em;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;

import javax.screen.InputScreen;
import javax.state.ScreenBase;
import javax.swing.KeyStroke;

public final class KeyMapper implements KeyListener {
	InputScreen target = null;
	/**
	 * Entry i maps to InputScreen.keyCodes entry i, so both arrays must keep the same order.
	 */
	private static int[] keyCodes = { 
			KeyEvent.VK_NUMPAD0, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4,
			KeyEvent.VK_NUMPAD5, KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD8, KeyEvent.VK_NUMPAD9,
			KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
			KeyEvent.VK_SPACE, KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE, KeyEvent.VK_MULTIPLY, KeyEvent.VK_SUBTRACT };
    private final HashMap keyMap;

	public KeyMapper() {
        ScreenBase.ready = false;
        this.keyMap = new HashMap();
		for (int i = 0; i < keyCodes.length; i++) {
			bind(keyCodes[i], InputScreen.keyCodes[i]);
		}
	}

	private int lookup(int keyCode) {
        Integer result = (Integer) keyMap.get(keyCode);
		// Keys with no binding send 0.
		return result != null ? result : 0;
	}

	private void bind(int awtCode, int systemCode) {
        keyMap.put(awtCode, systemCode);
	}

	public final void bindKey(String label, String systemKey) {
		// label is parsed by KeyStroke.getKeyStroke, such as "SPACE"; binding a key again replaces
		// its old code.
		bind(KeyStroke.getKeyStroke(label).getKeyCode(), InputScreen.keyCodeOf(systemKey));
	}

    @Override
    public final void keyTyped(KeyEvent event) {
    }

    @Override
	public final void keyPressed(KeyEvent event) {
		if (target != null) {
			int supercededKeyCode = lookup(event.getKeyCode());
			// The lambda reads target when it runs on the UI thread, so the key goes to the screen
			// current then.
			Engine.getInstance().runOnUiThread(() -> target.keyDown(supercededKeyCode));
		}
	}

	@Override
    public final void keyReleased(KeyEvent event) {
		if (target != null) {
			int supercededKeyCode = lookup(event.getKeyCode());
			Engine.getInstance().runOnUiThread(() -> target.keyUp(supercededKeyCode));
		}
	}
}
