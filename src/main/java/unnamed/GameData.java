/*
 * Holds competition and match state as static fields shared across the game. The arrays other than
 * pair and kits start as null until they are assigned.
 */
package unnamed;

/**
 * Global mutable state shared across the game.
 */
public final class GameData {

    public static byte[] teamOrder;
    public static byte[] teams;

    public static byte shownGroup;
    public static byte playerGroup;
    public static byte playerTeam;
    public static byte competitionType;
    public static byte teamCount;
    public static byte matchMinutes;
    public static byte legs;
    public static byte shownRound;
    public static byte roundCount;
    public static byte currentRound;
    public static byte roundsPerLeg;
    public static byte playerSide;

    public static int[][] fixtures;

    public static int[][][] groupFixtures;

    public static int[] tieCodes;

    public static boolean playerThrough;
    public static boolean competitionOver;

    public static byte[] points;
    public static byte[] wins;
    public static byte[] draws;
    public static byte[] losses;

    public static short[] goalDifference;

    public static byte screenState;

    public static boolean soundOn;

    /**
     * pair starts as four zero bytes, and kits starts as two entries of 2.
     */
    public static byte[] pair = new byte[4];

    /**
     * Constructing an instance clears the static soundOn flag for the whole game, not a per-object
     * value.
     */
    public GameData() {
        soundOn = false;
    }

    public static byte[] kits = { 2, 2 };

    public static byte[] abilities;
}
