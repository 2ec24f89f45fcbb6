package com.telbelia.j2em;

/**
 * Emulator settings shared by the screens.
 */
public final class Settings {

	/**
	 * False until set; one value for every screen.
	 */
	public static boolean muted;
}
