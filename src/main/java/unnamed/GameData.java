package unnamed;

/**
 * Global mutable state shared across the game.
 */
public final class GameData {

    /**
     * These statics live for the whole process; each field stays null until it is assigned
     * elsewhere.
     */
    public static byte[] bufferA;
    public static byte[] bufferB;

    public static byte flagC;
    public static byte flagD;
    public static byte flagE;
    public static byte flagF;
    public static byte flagG;
    public static byte flagH;
    public static byte flagI;
    public static byte flagJ;
    public static byte flagK;
    public static byte flagL;
    public static byte flagM;
    public static byte flagN;

    public static int[][] tileGrid;

    public static int[][][] mapGrid;

    public static int[] indexList;

    public static boolean enabledA;
    public static boolean enabledB;

    public static byte[] dataT;
    public static byte[] dataU;
    public static byte[] dataV;
    public static byte[] dataW;

    public static short[] shortData;

    public static byte modeY;

    public static boolean soundOn;

    /**
     * Fixed-size scratch storage that is allocated when the class loads.
     */
    public static byte[] scratchA = new byte[4];

    /**
     * Creating an instance turns sound off for every user, because soundOn is static.
     */
    public GameData() {
        soundOn = false;
    }

    /**
     * This array is built already filled with two entries of 2.
     */
    public static byte[] scratchB = { 2, 2 };

    public static byte[] scratchC;
}
