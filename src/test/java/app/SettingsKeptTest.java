package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

import com.telbelia.j2em.Engine;
import com.telbelia.j2em.FrameListener;

import unnamed.GameLoop;

class SettingsKeptTest {

    /**
     * volatile so a write made by whichever thread calls onPause is seen by the waiting condition;
     * 0 means no pause yet.
     */
    private volatile long paused;

    @Test
    void soundOffIsReadBackAtStartAndExitSavesTheNewChoice() throws Exception {
        GameDriver.useNewDataFolder();
        GameLoop.saveRecords("CONFIG", new byte[][] {{1}});
        // The listener is installed before the game starts, so the pause at exit is caught.
        Engine.getInstance().setFrameListener(new FrameListener() {
            @Override
            public void onTick() {
            }

            @Override
            public void onPause() {
                paused = System.currentTimeMillis();
            }
        });
        GameDriver.startToMenu();
        assertFalse(App.soundEnabled);

        // the sound item is still offered, so sound can be switched back on
        GameDriver.turnMenu(KeyEvent.VK_DOWN);
        assertEquals(1, App.mainScreen.selected);
        GameDriver.press(KeyEvent.VK_SPACE);
        assertTrue(App.soundEnabled);

        // Two steps up from item 1 land on item 4, exit.
        GameDriver.turnMenu(KeyEvent.VK_UP);
        GameDriver.turnMenu(KeyEvent.VK_UP);
        assertEquals(4, App.mainScreen.selected);
        // The time is taken before the press, so the gap measures from choosing exit to the engine
        // pausing.
        long chosen = System.currentTimeMillis();
        GameDriver.press(KeyEvent.VK_SPACE);
        GameDriver.waitFor("the copyright image", () -> GameDriver.pixel(120, 160) == 0x808080);
        GameDriver.waitFor("the exit", () -> paused != 0);

        assertTrue(paused - chosen >= 2000, "the copyright shows for 2 seconds");
        assertArrayEquals(new byte[][] {{0}}, GameLoop.loadRecords("CONFIG"));
    }
}
