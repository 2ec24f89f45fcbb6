package com.telbelia.j2em;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.state.ScreenBase;

/**
 * Starts the application in a desktop window. Saved data goes to the folder named by the system
 * property program.data, by default .program in the user's home.
 */
public final class Main {

	public static void main(String[] args) {
		Engine engine = Engine.getInstance();
		Frame frame = new Frame("Program");
		ScreenCanvas canvas = new ScreenCanvas(false);
		canvas.setPreferredSize(new Dimension(ScreenBase.screenWidth, ScreenBase.screenHeight));
		frame.add(canvas);
		frame.setResizable(false);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				// Disposing fires windowClosed below, so closing the window and the application's
				// own exit in onPause end the same way.
				frame.dispose();
			}

			@Override
			public void windowClosed(WindowEvent event) {
				engine.destroyMidlet();
				// Exit only after destroyMidlet, so the application is told before the JVM ends,
				// whatever threads are still running.
				System.exit(0);
			}
		});
		engine.setFrameListener(new FrameListener() {
			@Override
			public void onTick() {
				canvas.repaint();
			}

			// the application's own exit
			@Override
			public void onPause() {
				frame.dispose();
			}
		});
		File data = new File(System.getProperty("program.data", new File(System.getProperty("user.home"), ".program").getPath()));
		// The path becomes a format pattern with %s for the store name, so a literal % is doubled:
		// "a%b" gives "a%%b/%s".
		engine.setPathPattern(data.getPath().replace("%", "%%") + File.separator + "%s");
		frame.setVisible(true);
		// Focus is asked for after setVisible, so the canvas can take the keys.
		canvas.requestFocus();
		engine.startMidlet("app.App");
	}
}
