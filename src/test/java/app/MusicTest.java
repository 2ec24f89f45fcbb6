package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import unnamed.GameLoop;

class MusicTest {

    @Test
    void theMenuTunePlaysUntilItIsStopped() throws Exception {
        GameLoop.start2(new App());
        Object tune = GameLoop.instance.openResource("/menu.mid", "audio/midi");
        assertNotNull(tune);

        GameLoop.instance.toggleResource(tune, -1);
        assertEquals(400, ((javax.a.b.e) tune).c());
        Thread.sleep(300);
        assertEquals(400, ((javax.a.b.e) tune).c());

        GameLoop.finishResource(tune);
        assertEquals(300, ((javax.a.b.e) tune).c());
    }
}
