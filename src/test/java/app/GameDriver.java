package app;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import com.telbelia.j2em.Engine;
import com.telbelia.j2em.KeyMapper;

import unnamed.CompetitionScreen;
import unnamed.GameData;
import unnamed.SoccerGame;

/**
 * Runs the program headless through its own start and feeds it keyboard keys through the
 * engine's KeyMapper, as the window would.
 */
public final class GameDriver {

    /**
     * A KeyEvent needs a non-null source; one canvas that is never shown serves every event.
     */
    private static final Canvas SOURCE = new Canvas();

    /** Points saved data at a new folder. */
    public static Path useNewDataFolder() throws Exception {
        // A new folder each time, so saved data from another run cannot change the menus, such as
        // adding continue.
        Path folder = Files.createTempDirectory("program");
        Engine.getInstance().setPathPattern(folder + File.separator + "%s");
        return folder;
    }

    public static void start() {
        Engine.getInstance().startMidlet("app.App");
    }

    /** Starts the program and waits for the main menu, skipping the logo's wait with a key. */
    public static void startToMenu() throws Exception {
        start();
        waitFor("the logo", () -> App.mainScreen != null && App.resources != null);
        Thread.sleep(2800);
        press(KeyEvent.VK_SPACE);
        waitFor("the main menu", () -> App.resources.softKeyMask == 0x01);
    }

    /** Sends a key as the window would: down when pressed is set, else up. */
    public static void key(int awtKey, boolean pressed) {
        KeyMapper keys = Engine.getInstance().getKeyMapper();
        if (pressed) {
            keys.keyPressed(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, 0, awtKey, KeyEvent.CHAR_UNDEFINED));
        } else {
            keys.keyReleased(new KeyEvent(SOURCE, KeyEvent.KEY_RELEASED, 0, 0, awtKey, KeyEvent.CHAR_UNDEFINED));
        }
    }

    public static void press(int awtKey) throws InterruptedException {
        key(awtKey, true);
        // Held down, then given time up, so the game sees the press and the release apart.
        Thread.sleep(200);
        key(awtKey, false);
        Thread.sleep(100);
    }

    /** Holds a key down until the condition holds, then lets it go. */
    public static void hold(int awtKey, String what, BooleanSupplier condition) throws InterruptedException {
        key(awtKey, true);
        try {
            waitFor(what, condition);
        } finally {
            key(awtKey, false);
            Thread.sleep(100);
        }
    }

    /** Starts a friendly, Alemania at home to Ghana, and waits for its kick-off. */
    public static void startFriendly() throws Exception {
        useNewDataFolder();
        startToMenu();
        newCompetition(1, 0, 0);
        pickTeam(28);
        waitFor("the versus screen", () -> GameData.screenState == 2);
        competitionKey(KeyEvent.VK_SPACE);
        waitFor("the match", () -> App.currentScreen == 2 && SoccerGame.units != null);
    }

    /** Moves the main menu's drum one item and waits until it has turned. */
    public static void turnMenu(int awtKey) throws Exception {
        int before = App.mainScreen.selected;
        press(awtKey);
        // selected changes before the drum stops; the sleep lets it finish turning.
        waitFor("the menu to turn", () -> App.mainScreen.selected != before);
        Thread.sleep(300);
    }

    /** Presses a key on the competition screen once its buttons have slid in. */
    public static void competitionKey(int awtKey) throws Exception {
        waitFor("the competition screen", () -> App.competitionScreen != null);
        Field disabled = CompetitionScreen.class.getDeclaredField("disabled");
        disabled.setAccessible(true);
        // render clears the flag at the start of every frame, so it must stay clear for a few frames
        long[] clearSince = {0};
        waitFor("the buttons", () -> {
            try {
                if (disabled.getBoolean(App.competitionScreen)) {
                    clearSince[0] = 0;
                } else if (clearSince[0] == 0) {
                    clearSince[0] = System.currentTimeMillis();
                }
                return clearSince[0] != 0 && System.currentTimeMillis() - clearSince[0] > 150;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        press(awtKey);
    }

    /** From the main menu: new game, new competition, then the set-up's options and the pick. */
    public static void newCompetition(int type, int option, int team) throws Exception {
        newCompetition(type, option, 0, team);
    }

    /** The same, with legs 1 for two legs a knockout round. */
    public static void newCompetition(int type, int option, int legs, int team) throws Exception {
        press(KeyEvent.VK_SPACE);
        Thread.sleep(200);
        if (GameData.soundOn) {
            turnMenu(KeyEvent.VK_DOWN);
        }
        press(KeyEvent.VK_SPACE);
        // Each RIGHT moves one type on from type 0; DOWN then goes to the options row.
        for (int i = 0; i < type; i++) {
            competitionKey(KeyEvent.VK_RIGHT);
        }
        competitionKey(KeyEvent.VK_DOWN);
        for (int i = 0; i < option; i++) {
            competitionKey(KeyEvent.VK_RIGHT);
        }
        for (int i = 0; i < legs; i++) {
            // Two rows down to the legs option, then one RIGHT for two legs.
            competitionKey(KeyEvent.VK_DOWN);
            competitionKey(KeyEvent.VK_DOWN);
            competitionKey(KeyEvent.VK_RIGHT);
        }
        competitionKey(KeyEvent.VK_SPACE);
        waitFor("the team picker", () -> GameData.screenState == 1);
        pickTeam(team);
    }

    /** Moves the picker's cursor onto a team (columns of four) and takes it. */
    public static void pickTeam(int team) throws Exception {
        // Teams stand in columns of four: team 9 is in column 2. After 40 presses the team under
        // the cursor is taken whatever it is.
        for (int guard = 0; guard < 40; guard++) {
            int cursor = cursorSlot();
            int at = GameData.teams[cursor];
            if (at == team) {
                break;
            }
            press(team / 4 > at / 4 ? KeyEvent.VK_RIGHT : team / 4 < at / 4 ? KeyEvent.VK_LEFT
                    : team > at ? KeyEvent.VK_DOWN : KeyEvent.VK_UP);
        }
        press(KeyEvent.VK_SPACE);
    }

    public static int cursorSlot() throws Exception {
        Field cursor = CompetitionScreen.class.getDeclaredField("cursor");
        cursor.setAccessible(true);
        // The cursor can go past the last slot; capped so teams[cursor] stays in range.
        return Math.min(cursor.getInt(App.competitionScreen), GameData.teams.length - 1);
    }

    /** From the hub: the play button, the versus screen, then the match. */
    public static void play() throws Exception {
        hubButton(5);
        waitFor("the versus screen", () -> GameData.screenState == 2);
        competitionKey(KeyEvent.VK_SPACE);
        waitFor("the match", () -> App.currentScreen == 2 && SoccerGame.units != null);
    }

    /** Ends the match with these goals for the player's side and the other, through the program's own full time. */
    public static void fullTime(int player, int other) throws Exception {
        // playerSide 0 means the player is side A; goals must fit in a byte.
        SoccerGame.scoreA = (byte) (GameData.playerSide == 0 ? player : other);
        SoccerGame.scoreB = (byte) (GameData.playerSide == 0 ? other : player);
        SoccerGame.resetPlay();
        waitFor("the result screen", () -> App.currentScreen == 1 && GameData.screenState == 11);
    }

    /** Reads a field that the program keeps to itself. */
    public static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Goes back from the competition screen to the main menu. */
    public static void backToMainMenu() throws Exception {
        competitionKey(KeyEvent.VK_ESCAPE);
        waitFor("the main menu", () -> App.currentScreen == 0 && App.resources.softKeyMask == 0x01);
    }

    /** Chooses a button of the hub (0 round, 1 group, 2 results, 3 standings, 4 save, 5 play or finish). */
    public static void hubButton(int button) throws Exception {
        waitFor("the hub", () -> GameData.screenState == 3);
        // menuCursor must be a byte field for this cast. After 10 presses, space goes to whatever
        // button is chosen.
        for (int i = 0; i < 10 && (byte) field(CompetitionScreen.class, App.competitionScreen, "menuCursor") != button; i++) {
            competitionKey(KeyEvent.VK_DOWN);
        }
        competitionKey(KeyEvent.VK_SPACE);
    }

    public static int pixel(int x, int y) {
        // Alpha masked off so pixels compare as 0xRRGGBB.
        return Engine.getInstance().getBackBuffer().getRGB(x, y) & 0xFFFFFF;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Checked every 10 ms for up to 30 s, then fails with what it waited for.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
