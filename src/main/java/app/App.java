/*
 * Sets the game up on its first update: it starts the game loop, reads the sound setting, loads
 * the font and the shared overlay, and builds the screens, showing mainScreen first. switchScreen
 * then moves between screen 0 (mainScreen), 1 (a fresh CompetitionScreen) and 2 (gameScreen),
 * freeing the font and overlay for screen 2 and loading the overlay again on the way back. The
 * rest is shared static help for text wrapping, tile slicing, integer math, random numbers, music
 * tracked by name, and record and config storage.
 */
package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.screen.PixelImage;
import javax.state.ScreenBase;

import unnamed.CompetitionScreen;
import unnamed.GameData;
import unnamed.GameLoop;
import unnamed.MenuScreen;
import unnamed.Overlay;
import unnamed.PngSheetLoader;
import unnamed.SoccerGame;
import unnamed.TextRenderer;

public class App extends ScreenBase
{

    public static MenuScreen mainScreen;
    private static SoccerGame gameScreen;
    public static CompetitionScreen competitionScreen;
    public static Overlay resources;
    public static TextRenderer font;
    public static boolean soundEnabled;
    private static Object musicPlayer;

    private static String musicName;
    /**
     * Screen index last passed to switchScreen; case 1 reads it to tell whether it comes from
     * screen 2.
     */
    public static byte currentScreen;
    private static Random random;
    public static boolean musicPlaying;

    static {
        new PngSheetLoader();
        musicPlayer = null;
        musicName = null;
        soundEnabled = true;
        // Until a player fails to open, music counts as available, so the sound item is shown
        // even when sound starts switched off.
        musicPlaying = true;
        random = new Random(System.currentTimeMillis());
    }

    public final void onUpdate() {
        try {
            // Setup runs only while GameLoop.instance is null; the lines after start2 use it
            // without a check.
            if (GameLoop.instance == null) {

                GameLoop.start2(this);

                // 61 ms per frame, about 16 frames a second.
                GameLoop.instance.frameMillis = 61L;

                // A stored first byte of 0 means sound on and any other value off, matching
                // saveConfig; missing or empty records throw, and sound then defaults to on.
                soundEnabled = false;
                byte[][] config = GameLoop.loadRecords("CONFIG");
                try {
                    soundEnabled = config[0][0] == 0x00;
                    config[0] = null;
                } catch (Exception e) {
                    soundEnabled = true;
                }

                getFont();

                loadResources();

                mainScreen = new MenuScreen();

                // The GameData instance is not kept; only what its constructor does counts.
                new GameData();
                gameScreen = new SoccerGame();

                GameLoop.instance.setScreen(mainScreen);
            }
        } catch (Exception t) {

            // Any setup failure is only printed, and onUpdate returns normally.
            t.printStackTrace();
            System.out.println("C:" + t.toString());
        }
    }

    /**
     * Always exits and drops the current competition screen first, so entering screen 1 builds a
     * new one each time. A value other than 0, 1 or 2 shows nothing new but is still stored in
     * currentScreen.
     */
    public static synchronized void switchScreen(byte nextScreen)
    {
        if (competitionScreen != null) {
            competitionScreen.exit();
        }

        competitionScreen = null;
        System.gc();

        switch (nextScreen) {
            case 0:
                // The overlay is null after screen 2 freed it; loadResources rebuilds it, and does
                // nothing if it is still held.
                loadResources();
                GameLoop.instance.setScreen(mainScreen);
                competitionScreen = null;
                System.gc();
                break;

            case 1:
                // Only screen 2 frees the overlay, so only a move from there needs it loaded
                // again.
                if (currentScreen == 2) {
                    loadResources();
                }
                competitionScreen = new CompetitionScreen();
                GameLoop.instance.setScreen(competitionScreen);
                break;

            case 2:
                // Frees the font and overlay before gameScreen shows; getFont and loadResources
                // create them again on demand.
                font.clear();
                font = null;
                System.gc();
                resources.clear();
                resources = null;
                System.gc();
                System.gc();

                GameLoop.instance.setScreen(gameScreen);
                break;
        }

        // Stored last so case 1 above still sees the previous screen.
        currentScreen = nextScreen;
    }

    private static void loadResources() {
        if (resources == null) {
            resources = new Overlay();
            resources.load();
        }
    }


    /**
     * Wraps text into lines no wider than fieldWidth pixels, breaking at the last space or at
     * newlines; with fieldWidth 0 only newlines break. Given text wins over the resource file.
     * With each char 6 px wide and fieldWidth 30, "abc defg" gives "abc" and "defg"; with
     * fieldWidth 0, "ab\ncd" gives "ab" and "cd".
     */
    public static String[] splitLines(String resourceFile, TextRenderer font, int fieldWidth, String text) {
        char c;
        InputStream is = null;
        DataInputStream dis;
        boolean unicode;
        // Holds the line being built; fc counts its chars, fldw marks its last space or newline,
        // lineWidth is its pixel width.
        char[] b = new char[256];
        Vector lines = new Vector();
        String[] result = null;
        int fldw = 0;
        int fc = 0;
        int lineWidth = 0;
        unicode = false;
        if (resourceFile != null && text == null) {
            is = GameLoop.instance.getClass().getResourceAsStream(resourceFile);
        }
        c = ' ';
        int i = 0;
        int j = 1;

        dis = null;
        if ((is != null) && (text == null)) {
            dis = new DataInputStream(is);
            try {
                // A first byte of 254 selects two-byte characters: the next byte is skipped and
                // readChar then reads each char big-endian; any other first byte is itself the
                // first char, one byte per char.
                i = dis.readByte() & 0xFF;
                if (i == 254) {
                    dis.readByte();
                    unicode = true;
                    c = dis.readChar();
                } else {
                    c = (char) i;
                }
            } catch (Exception ignored) {
            }
        } else if (text != null && text.length() > 0) {
            c = text.charAt(0);
        } else {
            // An empty text is one empty line; a missing resource gives null, as a failed read does.
            return text == null ? null : new String[] { "" };
        }
        try {
            boolean newline;
            while (true) {
                newline = true;
                b[fc] = c;
                if ((c == ' ') || (c == '\n')) {
                    fldw = fc;
                }
                i = 0;
                if (fieldWidth != 0) {
                    i = font.charWidth(c);
                }
                // A newline always ends the line; otherwise the line ends when this char would
                // push the width past fieldWidth, which with fieldWidth 0 never happens since
                // every width is then 0.
                if ((c == '\n') || (lineWidth + i > fieldWidth)) {
                    // The overflowing char is itself the space, or no width applies, so the line
                    // is cut just before it.
                    if ((fieldWidth == 0) || (fldw >= fc)) {
                        lines.addElement(new String(b, 0, fldw));
                        fc = 0;
                        lineWidth = 0;
                    } else {
                        lineWidth = 0;
                        // With a space inside the line, text up to it is emitted, the space
                        // dropped, and the word after it carried over with its width recounted;
                        // with no space, the whole line is emitted as it stands.
                        if (fldw > 0) {
                            // carry the characters after the last space over to the next line
                            lines.addElement(new String(b, 0, fldw++));
                            int k = 0;
                            for (; fldw < fc; fldw++) {
                                b[k] = b[fldw];
                                lineWidth += font.charWidth(b[k]);
                                k++;
                            }
                            fc = k;
                        } else {
                            lines.addElement(new String(b, 0, fc));
                            fc = 0;
                        }
                    }
                    fldw = 0;
                    // After an overflow newline stays false, so the same char is not consumed but
                    // placed again on the new line in the next pass.
                    newline = c == '\n';
                } else {
                    fc++;
                    lineWidth += i;
                }
                // Text input ends when charAt runs past the end and throws; file input ends with
                // EOFException.
                if (newline) {
                    if (text == null) {
                        if (unicode) {
                            c = dis.readChar();
                        } else {
                            c = (char) (dis.readByte() & 0xFF);
                        }
                    } else {
                        c = text.charAt(j++);
                    }
                }
            }
        } catch (EOFException e2) {
            // Reaching the end of the file keeps the unfinished last line.
            lines.addElement(new String(b, 0, fc));
            result = new String[lines.size()];
            lines.copyInto(result);
        } catch (Exception e) {
            // Past the end of text the last line is kept; any other read error on a file leaves
            // result null.
            if (text != null) {
                lines.addElement(new String(b, 0, fc));
                result = new String[lines.size()];
                lines.copyInto(result);
            }
        }
        try {
            dis.close();
        } catch (Exception ignored) {
        }
        lines.removeAllElements();
        return result;
    }

    public static int sign(int value) {
        int j = 1;
        if (value < 0) {
            j = -1;
        } else if (value == 0) {
            j = 0;
        }
        return j;
    }

    /**
     * Bounds given in either order work: clamp(15, 10, 0) swaps them to 0 and 10 and returns 10.
     */
    public static int clamp(int a, int min, int max) {
        int t = 0;
        if (min > max) {
            t = min;
            min = max;
            max = t;
        }
        if (a < min) {
            a = min;
        }
        if (a > max) {
            a = max;
        }
        return a;
    }

    /**
     * Cuts the image into 24 by 24 tiles, row by row; sizeX and sizeY are unused. A 48 by 72 image
     * gives 2 times 3 = 6 tiles, and a part tile at the right or bottom edge is left out.
     */
    public static PixelImage[] sliceTiles(String name, int sizeX, int sizeY) {
        int y = 0;
        int x = 0;
        // Stays null if the image can't be created; a failure while slicing returns the array with
        // later entries null.
        PixelImage[] arr = null;
        try {
            PixelImage src;
            src = PixelImage.create(name);
            arr = new PixelImage[src.width() / 24 * (src.height() / 24)];
            int i = 0;
            y = 0;
            while (y + 24 <= src.height()) {
                x = 0;
                while (x + 24 <= src.width()) {
                    arr[i] = PixelImage.create(24, 24);
                    i++;
                    // Drawing the source shifted by -x, -y puts the tile at x, y at the new
                    // image's origin, and the 24 by 24 image clips the rest.
                    arr[(i - 1)].getPainter().drawImage(src, -x, -y, 0);
                    x += 24;
                }
                y += 24;
            }
        } catch (Exception e) {
        }
        System.gc();
        return arr;
    }

    /**
     * Moves current toward target by step without passing it: approach(7, 10, 5) gives 10 rather
     * than 12, approach(10, 7, 2) gives 8.
     */
    public static int approach(int current, int target, int step) {
        if (current != target) {
            if (current < target) {
                if ((current += step) > target) {
                    current = target;
                }
            } else if ((current -= step) < target) {
                current = target;
            }
        }
        return current;
    }

    /**
     * Clearing the sign bit keeps the value non-negative, so the result is 0 to bound - 1; bound
     * must be positive, as 0 makes the modulo throw ArithmeticException.
     */
    public static int randomBelow(int bound) {
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    public static int randomRange(int min, int max) {
        // Both ends are included: randomRange(3, 5) adds a value from 0 to 2 to 3.
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }


    /**
     * Does nothing when sound is off or the same name is already current, so a playing piece isn't
     * restarted; otherwise the old player is closed and a new one loaded from the resource root,
     * so "theme" becomes "/theme.mid". name must not be null.
     */
    public static final void playMusic(String name, int loopCount) {
        if ((soundEnabled) && (!name.equals(musicName))) {
            stopMusic();
            if (musicPlayer == null) {
                musicName = name;
                String path = "/" + name + ".mid";
                musicPlayer = GameLoop.instance.loadSound(path, "audio/midi");
            }

            GameLoop.playSound(musicPlayer, loopCount);
            musicPlaying = musicPlayer != null;
        }
    }

    public static final void stopMusic() {
        if (musicPlayer != null) {
            // Clearing the name lets playMusic start the same piece again.
            musicName = null;
            GameLoop.stopSound(musicPlayer);
            GameLoop.closeSound(musicPlayer);
            musicPlayer = null;
            System.gc();
        }
    }

    public static final TextRenderer getFont() {
        // Created on demand, including again after switchScreen(2) drops it.
        if (font == null) {
            font = new TextRenderer("/font_menu.fnt");
        }
        return font;
    }


    /**
     * Reads one record from a resource of 45-byte records: a two-byte big-endian id, one skipped
     * byte, then 42 bytes into dest, which must hold at least 42. Index 3 starts 135 bytes in.
     * Returns the id, or -1 when the resource is missing.
     */
    public static int readRecord(String dbName, byte[] dest, int index) throws IOException {
        InputStream dis = GameLoop.instance.getClass().getResourceAsStream(dbName);
        if (dis != null) {
            dis.skip(index * 45);
            int id = (dis.read() << 8) | dis.read();
            dis.read();
            GameLoop.readFully(dis, dest, 0, 42);
            dis.close();
            return id;
        } else {
            return -1;
        }
    }

    public static void saveConfig() {
        byte[][] config = new byte[1][1];
        // One record of one byte, 0 for sound on and 1 for off, as onUpdate reads it back.
        config[0][0] = (byte) (soundEnabled ? 0 : 1);
        GameLoop.saveRecords("CONFIG", config);
    }

}
