/*
 * Hosts the app in a single instance: the constructor sets platform properties, a 240 by 320 black
 * back buffer and the key and mouse handlers, and startMidlet loads the app class by name and
 * starts a UI thread. Each frame, when a repaint is pending and the current displayable is an
 * input screen, that thread runs one queued task, paints the screen into the buffer and notifies
 * the frame listener; on every pass it wakes threads blocked in awaitRepaint. setDisplayable picks
 * the screen that is painted and gets input, and clearing running ends the loop.
 */
package com.telbelia.j2em;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.jar.Manifest;

import javax.screen.Displayable;
import javax.screen.InputScreen;
import javax.screen.PixelImage;
import javax.state.ScreenBase;

import com.telbelia.j2em.loader.ClassLoaderHolder;

public class Engine {

	private int fps = 20;

	/**
	 * 50 ms for 20 fps; 0 is allowed and makes the loop sleep 1 ms per pass.
	 */
	private long frameMillis = fps != 0 ? 1000 / fps : 0;

	private boolean running = false;

	KeyMapper keyMapper;
	Motion mouseHandler;
	private final Semaphore frameSemaphore = new Semaphore(1);
	private PixelImage buffer;
	private Manifest manifest;
	private ScreenBase midlet;
	private Displayable displayable;
	private volatile InputScreen currentCanvas;
	private boolean repaintPending;
	private FrameListener frameListener;
	private String pathPattern;
	private static Engine instance;
	private final LinkedList tasks = new LinkedList<>();

	/**
	 * Guards each frame; awaitRepaint waits on it and the UI thread notifies it after every pass.
	 */
	private Object lock = new Object();

	public static Engine getInstance() {
		if (instance == null) {
			instance = new Engine();
		}
		return instance;
	}

	private Engine() {
        ScreenBase.ready = false;
        System.setProperty("microedition.configuration", "cdc");
        System.setProperty("microedition.encoding", "UTF-8");
        System.setProperty("microedition.locale", Locale.getDefault().toLanguageTag());
        System.setProperty("microedition.platform", "J2eM");

		this.setScreenSize(240, 320);
		displayable = null;
		repaintPending = true;
        keyMapper = new KeyMapper();
		mouseHandler = new Motion();
	}

	public final KeyMapper getKeyMapper() {
		return keyMapper;
	}

	public final Manifest getManifest() {
		return manifest;
	}

	public final void setManifest(Manifest manifest) {
		this.manifest = manifest;
	}

	public final void startMidlet(String className) {
		// Only the first successful start runs; a failed load leaves midlet null and starts
		// nothing.
		if (midlet != null) {
			return;
		}

		try {
			midlet = (ScreenBase) ClassLoaderHolder.getLoader().loadClass(className)
					.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (midlet != null) {
			try {
				// Set before the thread starts, since the loop ends as soon as running is false;
				// runUpdate then runs on the calling thread.
				this.running = true;
				uiThread.start();
				midlet.runUpdate();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public final void destroyMidlet() {
		if (!running) {
			return;
		}

		running = false;
		// The loop sees running false and stops after its current pass.
		midlet.holder = null;
		midlet = null;

	}

	private final Thread uiThread = new Thread(()-> {
	    while (running) {
            try {
                // Taken before the work so the sleep subtracts it: with 50 ms frames and 20 ms of
                // painting the thread sleeps 30 ms, and 1 ms if the frame ran over.
                long nextTick = System.currentTimeMillis() + frameMillis;
                synchronized (lock) {
                    if (currentCanvas != null && repaintPending) {
                        repaintPending = false;
                        // Runs at most one queued task per frame, before painting and while the
                        // application's thread waits for the frame, so the two never overlap.
                        synchronized (tasks) {
                            Runnable task = (Runnable) tasks.poll();
                            if (task != null) {
                                task.run();
                            }
                        }
                        // Read once, so a screen switched on another thread between the test and
                        // the paint is never painted as null.
                        InputScreen canvas = currentCanvas;
                        if (canvas != null) {
                            canvas.draw(buffer.getPainter());
                            if (frameListener != null) {
                                frameListener.onTick();
                            }
                        }
                        frameSemaphore.release();
                    }
                    // Runs on every pass, painted or not, so awaitRepaint returns at the next pass
                    // rather than only after a paint.
                    lock.notifyAll();
                }

                if (frameMillis != 0) {
                    long rest = nextTick - System.currentTimeMillis();
                    Thread.sleep(rest > 0 ? rest : 1);
                } else {
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }, "J2eM.UI-Thread");


	public final void setScreenSize(int width, int height) {
        ScreenBase.screenWidth = width;
        ScreenBase.screenHeight = height;
		// A new buffer replaces the old one, filled black.
		buffer = PixelImage.create(ScreenBase.screenWidth, ScreenBase.screenHeight);
		Graphics2D g2 = buffer.image.createGraphics();
		g2.setColor(Color.black);
		g2.fillRect(0, 0, width, height);

		if (displayable != null) {
			int screenW = ScreenBase.screenWidth;
			int screenH = ScreenBase.screenHeight;
		}
	}

	public final BufferedImage getBackBuffer() {
		return buffer.image;
	}

	public final void setDisplayable(Displayable next) {
		InputScreen previous = currentCanvas;
		displayable = next;
		// A displayable that is not an input screen leaves nothing to paint and no target for keys
		// or mouse.
		currentCanvas = next instanceof InputScreen ? (InputScreen) next : null;
		keyMapper.target = currentCanvas;
		mouseHandler.target = currentCanvas;
		if (currentCanvas != null) {
			// The new screen is shown before the previous one's runUpdate is called.
			currentCanvas.show();
		}
		if (previous != null) {
			previous.runUpdate();
		}
	}

	public final FontMetrics getFontMetrics() {
		return buffer.image.getGraphics().getFontMetrics();
	}

	public final void requestRepaint() {
		int screenW = ScreenBase.screenWidth;
		int screenH = ScreenBase.screenHeight;
		// Only flags the next UI pass to paint; nothing is drawn here.
		this.repaintPending = true;
	}

	public final void awaitRepaint() {
        synchronized (lock) {
            // The UI thread and the AWT event thread return at once: the first is the thread that
            // notifies, and blocking the second would stall input events.
            if (Thread.currentThread() == uiThread) {
                return;
            }

            if ("AWT-EventQueue-0".equals(Thread.currentThread().getName())) {
                return;
            }

            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Queues a task for the UI thread, which runs one just before each paint; keys reach the
	 * screens this way, never while they paint or tick.
	 */
	final void runOnUiThread(Runnable task) {
		synchronized (tasks) {
			tasks.add(task);
		}
	}

	public final void setPathPattern(String pattern) {
		this.pathPattern = pattern;
	}

	public final File resolvePath(String appPath) {
		// pathPattern must be set first; it is a format string with one placeholder, so "data/%s"
		// with "save.bin" gives data/save.bin.
		return new File(String.format(Locale.ENGLISH, pathPattern, appPath));
	}

	public final void setFrameListener(FrameListener frameListener) {
		this.frameListener = frameListener;
	}

	/**
	 * The listener hears the pause before the loop is told to stop.
	 */
	public final void pause() {
		if (frameListener != null) {
			frameListener.onPause();
		}
		this.running = false;
	}
}
