package com.telbelia.j2em;

import java.awt.event.MouseAdapter;

import javax.screen.InputScreen;

/**
 * The canvas's mouse listener; the engine points it at the current screen, which takes keys only.
 */
final class Motion extends MouseAdapter {

	/**
	 * Null until the engine sets it.
	 */
	InputScreen target;
}
