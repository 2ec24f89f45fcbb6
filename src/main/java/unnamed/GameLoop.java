/*
 * Runs a game loop on its own thread that drives one active Screen at a time. start2 builds the
 * single instance, registers it with ScreenSwitcher and starts the thread. run ticks the screen at
 * roughly frameMillis per frame and tears everything down after quit. The key callbacks fold key
 * codes into the keyState bitmask through keymap before forwarding them, and the hide and show
 * callbacks pause and resume the loop. Static helpers cover sound players, record stores,
 * big-endian ints and whole-resource reads.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.a.b.MidiPlayer;
import javax.a.b.PlayerFactory;
import javax.a.d.RecordStore;
import javax.screen.Displayable;
import javax.screen.InputScreen;
import javax.screen.Painter;
import javax.screen.PixelImage;
import javax.screen.ScreenSwitcher;
import javax.state.ScreenBase;

/**
 * The main game loop focused on Screen switching
 */
public final class GameLoop extends InputScreen implements Runnable {

    /**
     * Shared between the loop thread, which ticks it, and the paint and key callbacks; it is
     * swapped only through setScreen.
     */
    private volatile Screen screen;
    /**
     * Whether the current screen was already entered when it was set; while false, setScreen calls
     * exit on it when it is replaced.
     */
    private boolean screenEntered;
    /**
     * False while the display is hidden: the loop then only polls, and key events update keyState
     * but are not forwarded.
     */
    private volatile boolean running;
    private volatile boolean stopRequested;
    /**
     * While true, the loop skips tick but still runs the input step and endFrame.
     */
    public boolean idle;
    private boolean shutdownLibrary;
    /**
     * Target frame length in milliseconds; 66 gives about 15 frames a second (1000 / 66 ≈ 15.2).
     */
    public long frameMillis;

    private ScreenBase host;
    /**
     * Set by start2 and cleared when run ends.
     */
    public static GameLoop instance;
    private PixelImage backgroundTexture;
    private Painter backgroundSnapshot;

    // Keymap
    public short keyState;
    /**
     * Key codes by slot: slots 0 to 14 each map to one bit of keyState, and slots 15 to 18 each
     * set two bits at once, so the resource needs at least 19 bytes.
     */
    public byte[] keymap;

    private GameLoop(ScreenBase holder) {
        this.host = holder;
        this.shutdownLibrary = true;
        this.stopRequested = false;
        this.idle = false;
        this.running = true;
        this.keyState = 0;
        frameMillis = 66;
        this.keymap = readResource("/keymap.bin");
    }

    /**
     * The actual start of the game
     *
     * @param holder the application object
     * @return a handle to the running loop
     */
    public static GameLoop start2(ScreenBase holder) {
        // The instance is published before the thread starts, so code run by the loop can already
        // reach it through instance.
        instance = new GameLoop(holder);
        ScreenSwitcher.fetchHolder(holder);
        ScreenSwitcher.setScreen(instance);
        new Thread(instance).start();
        return instance;
    }

    // draws the current screen, directly or through an offscreen image
    protected final void render(Painter outPainter) {
        // Nothing is drawn while the loop is paused or no screen is set.
        if (running) {
            if (screen != null) {
                if (InputScreen.isMuted()) {
                    screen.render(outPainter);
                    return;
                }
                // The offscreen image is made once, at the display size seen on the first buffered
                // paint, and reused for every later frame.
                if (backgroundTexture == null) {
                    backgroundTexture = PixelImage.create(Displayable.getWidth(), Displayable.getHeight());
                    backgroundSnapshot = backgroundTexture.getPainter();
                }
                // As on the phone, every paint starts with the whole screen as its clip.
                backgroundSnapshot.setClip(0, 0, Displayable.getWidth(), Displayable.getHeight());
                screen.render(backgroundSnapshot);
                outPainter.drawImage(backgroundTexture, 0, 0, 0);
            }
        }
    }

    public final void run() {
        long frameStart;
        long elapsed;
        // Each pass is one frame: tick unless idle, the InputScreen activate/deactivate pair, then
        // endFrame if the screen asked for it.
        while (true) {
            if (stopRequested) {
                break;
            }
            if (running) {
                frameStart = System.currentTimeMillis();
                if (!idle) {
                    if (screen != null) {
                        screen.tick();
                    }
                }
                InputScreen.activate();
                InputScreen.deactivate();
                if (screen != null && screen.needsFrame) {
                    screen.endFrame();
                }
                // Sleeps for the rest of the frame: with frameMillis 66 and a 20 ms frame it
                // sleeps 46 ms, while a frame over 66 ms runs on without sleeping.
                elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < frameMillis) {
                    try {
                        Thread.sleep(frameMillis - elapsed);
                    } catch (InterruptedException ex) {
                        //swallow
                    }
                }
            } else {
                // While paused, the thread polls every millisecond so that it notices a resume or
                // a quit quickly.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    //swallow
                }
            }
        }
        // Reached only after quit: the flags are reset, the screen is detached through
        // setScreen(null) and the static instance is cleared before the application exit.
        idle = false;
        stopRequested = false;
        setScreen((Screen) null);
        instance = null;
        if (shutdownLibrary) {
            ScreenBase.exit();
        }
    }

    /**
     * Only raises flags; the loop thread sees stopRequested at the top of its next pass and does
     * the teardown itself, so the current frame finishes first.
     */
    public final synchronized void quit(boolean force) {
        shutdownLibrary = true;
        stopRequested = true;
    }

    /**
     * The old screen always gets onDetach, and gets exit only if it had not been entered before it
     * was set. For the new screen, entered is recorded, enter is called if needed and isReady is
     * called with its result ignored. A paused loop also passes false to onPauseChange before the
     * screen goes live.
     */
    public final synchronized void setScreen(Screen newScreen) {
        if (screen != null) {
            screen.onDetach();
            if (!screenEntered) {
                screen.exit();
            }
            screen = null;
        }
        if (newScreen != null) {
            if (!(screenEntered = newScreen.entered)) {
                newScreen.enter();
            }
            newScreen.isReady();
            if (!running) {
                newScreen.onPauseChange(false);
            }
            screen = newScreen;
        }
    }

    // key pressed: sets the mapped bits of keyState and forwards the key to the screen
    protected final void onKeyDown(int keyCode) {
        // Slots are searched from 14 down, so a code found in two slots sets the higher slot's
        // bit. The two-bit slots 15 to 18 are tried only when no single slot matches; for example,
        // slot 16 sets bits 0 and 3 (mask 9).
        boolean found = false;
        for (int i = 14; i >= 0; i--) {
            if (keyCode == keymap[i]) {
                keyState |= 1 << i;
                found = true;
                break;
            }
        }
        if (!found) {
            if (keyCode == keymap[15]) {
                keyState |= ((1 << 0) | (1 << 2));
            } else if (keyCode == keymap[16]) {
                keyState |= ((1 << 0) | (1 << 3));
            } else if (keyCode == keymap[17]) {
                keyState |= ((1 << 1) | (1 << 2));
            } else if (keyCode == keymap[18]) {
                keyState |= ((1 << 1) | (1 << 3));
            }
        }
        // keyState is updated even while paused, so held keys stay in step across a pause.
        if (!running) {
            return;
        }
        if (screen != null) {
            screen.onKeyDown(keyCode);
        }
    }

    // key released: clears the mapped bits of keyState and forwards the key to the screen
    protected final void onKeyUp(int keyCode) {
        // Uses the same lookup order as onKeyDown but clears bits; releasing a two-bit key clears
        // both bits even if one of them is still held through its own key.
        boolean found = false;
        for (int i = 14; i >= 0; i--) {
            if (keyCode == keymap[i]) {
                keyState &= ~(1 << i);
                found = true;
                break;
            }
        }
        if (!found) {
            if (keyCode == keymap[15]) {
                keyState &= ~((1 << 0) | (1 << 2));
            } else if (keyCode == keymap[16]) {
                keyState &= ~((1 << 0) | (1 << 3));
            } else if (keyCode == keymap[17]) {
                keyState &= ~((1 << 1) | (1 << 2));
            } else if (keyCode == keymap[18]) {
                keyState &= ~((1 << 1) | (1 << 3));
            }
        }
        if (!running) {
            return;
        }
        if (screen != null) {
            screen.onKeyUp(keyCode);
        }
    }

    /**
     * key is a bit number, not a key code: isKeyDown(2) tests mask 4, which slot 2, slot 15 or
     * slot 17 can set.
     */
    public final boolean isKeyDown(int key) {
        return (keyState & (1 << key)) != 0;
    }

    // hidden: pauses the loop
    protected final void update() {
        // Pausing passes false to onPauseChange, while resuming in onShow passes true.
        running = false;
        idle = true;
        if (screen != null) {
            screen.onPauseChange(false);
        }
    }

    // shown: resumes the loop
    protected final void onShow() {
        // idle is cleared only when no screen is set; with a screen present, idle stays true and
        // ticks stay skipped until idle is set back to false.
        running = true;
        if (screen != null) {
            screen.onPauseChange(true);
        } else {
            idle = false;
        }
    }

    // Miscellaneous
    public final Object loadSound(String path, String type) {
        // Returns null when the resource is missing or player creation throws.
        Object resource = null;
        try {
            InputStream input;
            if ((input = this.getClass().getResourceAsStream(path)) != null) {
                resource = PlayerFactory.createPlayer(input, type);
            }
        } catch (Exception ex) {
            return null;
        }
        return resource;
    }

    /**
     * Expects an object returned by loadSound; null is ignored.
     */
    public static void closeSound(Object resource) {
        if (resource != null) {
            ((MidiPlayer) resource).close();
        }
    }

    public static void playSound(Object resource, int repeatCount) {
        if (resource == null) {
            return;
        }
        MidiPlayer player;
        // Nothing is played while it is playing.
        if ((player = (MidiPlayer) resource).getState() != MidiPlayer.STARTED) {
            try {
                // Failures while setting the loop count, prefetching or starting are swallowed, so
                // the sound simply does not play.
                player.setLoopCount(repeatCount);
                player.prefetch();
                player.start();
            } catch (Exception ex) {
                // swallow
            }
        }
    }

    public final void startSound(Object resource, int flags) {
        // Bit 0 of flags selects a repeat count of -1; otherwise the count is 1.
        playSound(resource, ((flags & 1) != 0) ? -1 : 1);
    }

    /**
     * Stops and deallocates the player, swallowing any error.
     */
    public static void stopSound(Object resource) {
        if (resource != null) {
            try {
                ((MidiPlayer) resource).stop();
                ((MidiPlayer) resource).deallocate();
            } catch (Exception ex) {
                // swallow
            }
        }
    }

    /**
     * Big-endian: 0x01020304 is written as bytes 1, 2, 3, 4 starting at offset, so the buffer
     * needs four bytes from offset.
     */
    public static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static int readInt(byte[] buffer, int offset) {
        // Each byte is masked with 255 to undo sign extension, so byte -1 contributes 255; this is
        // the inverse of writeInt.
        return ((buffer[offset] & 255) << 24) | ((buffer[offset + 1] & 255) << 16)
                | ((buffer[offset + 2] & 255) << 8) | (buffer[offset + 3] & 255);
    }

    public static byte[][] loadRecords(String path) {
        byte[][] records = null;
        try {
            RecordStore store;
            // Records are numbered from 1, so slot i holds record i + 1. Returns null if the store
            // cannot be opened, and a failure partway through leaves the later slots null.
            records = new byte[(store = RecordStore.open(path, false)).getNumRecords()][];
            for (int i = 0; i < records.length; i++) {
                records[i] = store.getRecord(i + 1);
            }
        } catch (Exception ex) {
            // swallow
        }
        return records;
    }

    public static void saveRecords(String path, byte[][] records) {
        try {
            // Opens the store, creating it if needed. Existing records are overwritten in place
            // and missing ones appended: saving three into a store of two overwrites records 1 and
            // 2 and adds the third. Records past the array's length are left as they were.
            RecordStore store = RecordStore.open(path, true);
            for (int i = 0; i < records.length; ++i) {
                if (store.getNumRecords() < i + 1) {
                    store.addRecord(records[i], 0, records[i].length);
                } else {
                    store.setRecord(i + 1, records[i], 0, records[i].length);
                }
            }
        } catch (Exception ex) {
            // swallow
        }
    }

    public static final void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        // A stream that ends before length bytes throws EOFException.
        while (length > 0) {
            // A read can return fewer bytes than asked, so offset and length advance by what
            // actually arrived.
            int read = in.read(buffer, offset, length);
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
            length -= read;
        }
    }

    public final byte[] readResource(String path) {
        InputStream in;
        byte[] data = null;
        // Returns null for a missing resource. Each read grows the array by copying into a new one
        // of the combined size, so a 2500-byte resource read in full 1024-byte pieces goes 1024,
        // 2048, 2500. An IOException returns whatever was read so far.
        if ((in = this.getClass().getResourceAsStream(path)) != null) {
            try {
                byte[] chunk = new byte[1024];

                int read;
                while ((read = in.read(chunk)) != -1) {
                    byte[] grown = new byte[(data != null ? data.length : 0) + read];
                    if (data != null) {
                        System.arraycopy(data, 0, grown, 0, data.length);
                    }

                    System.arraycopy(chunk, 0, grown, data != null ? data.length : 0, read);
                    data = grown;
                }

                in.close();
            } catch (IOException ex) {
                //swallow
            }
        }

        return data;
    }

    /**
     * A convenience method for loading an image from a resource file. Calls
     * {@link PixelImage#create(String)} without throwing IOException.
     *
     * @param imagePath a path to an image file
     * @return decoded image, if no error occurred
     */
    public static PixelImage loadImage(String imagePath) {
        PixelImage image = null;
        try {
            // Returns null when decoding throws IOException.
            image = PixelImage.create(imagePath);
        } catch (IOException e) {
        }
        return image;
    }
}
