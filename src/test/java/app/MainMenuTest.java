/*
 * Checks the main menu by key presses: the wrapping item drum, an unmapped key, the sound toggle,
 * the two scrolling texts, the new-game sub-menu, and how splitLines treats empty and missing
 * text. The tests run in @Order on one started program, and each starts from the item the previous
 * one left selected. Reordering them or changing the number of items breaks their expected
 * indexes.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import javax.a.b.MidiPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import unnamed.GameLoop;
import unnamed.MenuScreen;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainMenuTest {

    @BeforeAll
    static void start() throws Exception {
        GameDriver.useNewDataFolder();
        GameDriver.startToMenu();
    }

    @Test
    @Order(1)
    void upAndDownMoveThroughTheItemsAndWrapAround() throws Exception {
        // The main items are 0 to 4: up from 0 wraps to 4, and down from 4 wraps back to 0.
        GameDriver.turnMenu(KeyEvent.VK_UP);
        assertEquals(4, App.mainScreen.selected);
        GameDriver.turnMenu(KeyEvent.VK_DOWN);
        assertEquals(0, App.mainScreen.selected);
        GameDriver.turnMenu(KeyEvent.VK_DOWN);
        assertEquals(1, App.mainScreen.selected);
    }

    @Test
    @Order(2)
    void aKeyThatNothingMapsChangesNothing() throws Exception {
        GameDriver.press(KeyEvent.VK_A);
        Thread.sleep(300);

        assertEquals(1, App.mainScreen.selected);
        // A zero keyState shows the press reached no game key at all.
        assertEquals(0, GameLoop.instance.keyState);
    }

    @Test
    @Order(3)
    void theSoundItemSwitchesItsLabelAndTheMusic() throws Exception {
        String[] labels = (String[]) GameDriver.field(MenuScreen.class, App.mainScreen, "labels");
        // While sound is on, item 1's label ends in labels[5], and it ends in labels[6] while
        // sound is off. Turning sound off also drops the music player, and turning it back on
        // makes a new one that is already playing.
        assertTrue(labels[1].endsWith(labels[5]));
        assertNotNull(GameDriver.field(App.class, null, "musicPlayer"));

        GameDriver.press(KeyEvent.VK_SPACE);
        assertFalse(App.soundEnabled);
        assertTrue(labels[1].endsWith(labels[6]));
        assertNull(GameDriver.field(App.class, null, "musicPlayer"));

        GameDriver.press(KeyEvent.VK_SPACE);
        assertTrue(App.soundEnabled);
        assertTrue(labels[1].endsWith(labels[5]));
        Object tune = GameDriver.field(App.class, null, "musicPlayer");
        assertEquals(MidiPlayer.STARTED, ((MidiPlayer) tune).getState());
    }

    @Test
    @Order(4)
    void helpAndAboutScrollAndTheBackKeyReturns() throws Exception {
        GameDriver.turnMenu(KeyEvent.VK_DOWN);
        GameDriver.press(KeyEvent.VK_SPACE);
        assertEquals(0x02, App.resources.softKeyMask);
        // A negative scrollMin means the text can move up, so the down press below has room to
        // scroll.
        int bottom = (int) GameDriver.field(MenuScreen.class, App.mainScreen, "scrollMin");
        assertTrue(bottom < 0, "the help text is longer than the screen");
        GameDriver.press(KeyEvent.VK_DOWN);
        GameDriver.waitFor("the text to scroll", () -> scrollY() < 0);
        GameDriver.press(KeyEvent.VK_ESCAPE);
        assertEquals(0x01, App.resources.softKeyMask);

        GameDriver.turnMenu(KeyEvent.VK_DOWN);
        GameDriver.press(KeyEvent.VK_ENTER);
        assertEquals(0x02, App.resources.softKeyMask);
        GameDriver.press(KeyEvent.VK_ESCAPE);
        assertEquals(0x01, App.resources.softKeyMask);
        // Leaving a text keeps the item it was opened from, here item 3.
        assertEquals(3, App.mainScreen.selected);
    }

    @Test
    @Order(5)
    void newGameOpensTheSubMenuAndBackReturns() throws Exception {
        for (int i = 0; i < 2; i++) {
            GameDriver.turnMenu(KeyEvent.VK_DOWN);
        }
        GameDriver.press(KeyEvent.VK_SPACE);
        // no competition is in progress, so continue is left out
        assertEquals(8, App.mainScreen.selected);
        GameDriver.turnMenu(KeyEvent.VK_DOWN);
        GameDriver.turnMenu(KeyEvent.VK_DOWN);
        // Items 8 to 10 belong to the sub-menu; choosing 10 goes back to the main items with item
        // 0 selected.
        assertEquals(10, App.mainScreen.selected);
        GameDriver.press(KeyEvent.VK_SPACE);

        assertEquals(0, App.mainScreen.selected);
        GameDriver.turnMenu(KeyEvent.VK_UP);
        assertEquals(4, App.mainScreen.selected);
    }

    @Test
    @Order(6)
    void anEmptyTextIsOneEmptyLineAndAMissingOneIsNone() {
        // A null path with an empty text gives one empty line rather than an empty array, while a
        // resource that is not found gives null.
        assertArrayEquals(new String[] {""}, App.splitLines(null, App.font, 230, ""));
        assertNull(App.splitLines("/missing.txt", App.font, 230, null));
    }

    /**
     * Reflection failures are rethrown unchecked, because a BooleanSupplier passed to waitFor
     * cannot throw checked exceptions.
     */
    private static int scrollY() {
        try {
            return (int) GameDriver.field(MenuScreen.class, App.mainScreen, "scrollY");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
