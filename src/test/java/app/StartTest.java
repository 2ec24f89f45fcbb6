/*
 * Starts the game on a fresh data folder and samples one pixel every 5 ms for up to 20 seconds,
 * expecting four screen colours in order. A colour is only looked for once the one before it was
 * seen, so the list proves order as well as presence. The main menu's soft key mask must then read
 * 0x01.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void theLogosComeBeforeTheMainMenu() throws Exception {
        GameDriver.useNewDataFolder();
        GameDriver.start();
        // operator logo, splash, logo on orange, then the menu over its green background
        int[][] steps = {{120, 160, 0x2060C0}, {120, 160, 0x1A7A2C}, {2, 2, 0xFF6600}, {2, 2, 0x1A440C}};
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        while (seen.size() < steps.length && System.currentTimeMillis() < end) {
            int[] next = steps[seen.size()];
            if (GameDriver.pixel(next[0], next[1]) == next[2]) {
                seen.add(next[2]);
            }
            Thread.sleep(5);
        }

        assertEquals(List.of(0x2060C0, 0x1A7A2C, 0xFF6600, 0x1A440C), seen);
        GameDriver.waitFor("the menu's soft key", () -> App.resources.softKeyMask == 0x01);
    }
}
