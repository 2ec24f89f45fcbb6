/*
 * Starts the game loop on a new App and loads the menu MIDI, then starts it with a loop count of
 * -1. It checks through the player's state that the tune is still playing after 300 ms and falls
 * back to prefetched once stopped.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import javax.a.b.MidiPlayer;
import org.junit.jupiter.api.Test;

import unnamed.GameLoop;

class MusicTest {

    @Test
    void theMenuTunePlaysUntilItIsStopped() throws Exception {
        GameLoop.start2(new App());
        Object tune = GameLoop.instance.loadSound("/menu.mid", "audio/midi");
        assertNotNull(tune);

        GameLoop.instance.startSound(tune, -1);
        assertEquals(MidiPlayer.STARTED, ((MidiPlayer) tune).getState());
        Thread.sleep(300);
        assertEquals(MidiPlayer.STARTED, ((MidiPlayer) tune).getState());

        GameLoop.stopSound(tune);
        assertEquals(MidiPlayer.PREFETCHED, ((MidiPlayer) tune).getState());
    }
}
