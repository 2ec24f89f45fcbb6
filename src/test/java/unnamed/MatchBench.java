package unnamed;

import app.App;
import app.GameDriver;

/**
 * A match set up as the competition screen sets it up (Alemania at home to Argentina, 4-4-2 each),
 * ticked by the test itself instead of the game loop.
 */
final class MatchBench {

    static SoccerGame start() throws Exception {
        GameDriver.useNewDataFolder();
        GameLoop.start2(new App());
        // The ability table is loaded before the SoccerGame is built.
        GameData.abilities = GameLoop.instance.readResource("/hability.bin");
        GameData.pair = new byte[] {0, 1, 0, 0};
        GameData.kits = new byte[] {0, 33};
        GameData.playerSide = 0;
        // 4-4-2: the keeper in row 0, four players in row 2, four in row 5 and two in row 8.
        byte[] rows = {0, 2, 2, 2, 2, 5, 5, 5, 5, 8, 8};
        byte[] columns = {0, -5, -2, 2, 5, -5, -2, 2, 5, -2, 2};
        for (int j = 0; j < 11; j++) {
            for (short[] seed : new short[][] {SoccerGame.unitSeedA, SoccerGame.unitSeedB}) {
                // Each player takes four shorts: a role (8 keeper, 4 back row, 2 middle row, 1
                // front row), x = column * 24, y = 216 - row * 24, and shirt number j + 1. For
                // example, j = 9 gives 1, -48, 24, 10.
                seed[j << 2] = (short) (j == 0 ? 8 : rows[j] < 4 ? 4 : rows[j] < 7 ? 2 : 1);
                seed[(j << 2) + 1] = (short) (columns[j] * 24);
                seed[(j << 2) + 2] = (short) (216 - rows[j] * 24);
                seed[(j << 2) + 3] = (short) (j + 1);
            }
        }
        SoccerGame.labelPrefix = "ALE";
        SoccerGame.labelSuffix = "ARG";
        SoccerGame.exiting = false;
        SoccerGame game = new SoccerGame();
        game.enter();
        game.isReady();
        return game;
    }

    /** Lets the ball fly free from (x, y, z) with velocity (vx, vy, vz), last touched by a player of the team. */
    static void freeBall(int team, int x, int y, int z, int vx, int vy, int vz) {
        SoccerGame.target = null;
        SoccerGame.previous = Player.findAny(team, 2, null, false);
        // Mode 1 is open play, so the ball can run free.
        SoccerGame.setMode((byte) 1, (byte) 0, 0);
        SoccerGame.cursor.pos.set(x, y, z);
        SoccerGame.cursor.vel.set(vx, vy, vz);
    }
}
