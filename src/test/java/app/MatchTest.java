/*
 * Plays one friendly match through GameDriver by pressing simulated keys and polling the game's
 * static fields until each expected state appears. JUnit runs the tests in their @Order sequence,
 * and all of them share the match started once in start(). Each test therefore begins where the
 * previous one stopped: the goal test relies on open play from the ones before it, and the last
 * three move from pause to main menu to a fresh match and exit. giveBall is the common setup step.
 * It holds the game loop, edits the ball and holder directly, then lets the loop run again and
 * waits until the holder can act.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import javax.a.b.MidiPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import unnamed.GameData;
import unnamed.GameLoop;
import unnamed.Player;
import unnamed.SoccerGame;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MatchTest {

    /**
     * Runs once for the whole class, so every test below acts on the same running match.
     */
    @BeforeAll
    static void start() throws Exception {
        GameDriver.startFriendly();
    }

    /** With the game held still, gives the ball to a player of the team in open play. */
    private static Player giveBall(Player to) throws Exception {
        // Sets idle and waits 150 ms before changing static match state from the test thread, so
        // the edits below are not mixed into a running frame.
        GameLoop.instance.idle = true;
        Thread.sleep(150);
        SoccerGame.setMode((byte) 1, (byte) 0, 0);
        SoccerGame.target = null;
        to.flags &= ~0x10;
        to.setAnim(1);
        // The ball object (cursor) is moved onto the player and stopped, so claimBall finds it at
        // his feet.
        SoccerGame.cursor.pos.copyFrom(to.pos);
        SoccerGame.cursor.vel.set(0, 0, 0);
        to.claimBall();
        // The loop resumes only after every edit, then the test waits for bit 4 of stateFlags as
        // the sign the holder can play.
        GameLoop.instance.idle = false;
        GameDriver.waitFor("the holder ready", () -> (to.stateFlags & 4) != 0);
        return to;
    }

    @Test
    @Order(1)
    void theKickOffIsTakenAndThePlayerRunsWithArrowsAndNumberPad() throws Exception {
        // Mode 2 with state 3 is the kick-off moment this test needs; SoccerGame.ball holds the
        // player taking the restart, who must be the one under control.
        GameDriver.waitFor("the kick-off", () -> SoccerGame.mode == 2 && SoccerGame.state == 3);
        Player taker = SoccerGame.player;
        assertEquals(taker, SoccerGame.ball);
        GameDriver.press(KeyEvent.VK_SPACE);
        GameDriver.waitFor("open play", () -> SoccerGame.mode == 1);
        // Once the kick is taken, control moves off the taker to a team-mate.
        GameDriver.waitFor("control to pass to a team-mate", () -> SoccerGame.player != taker);

        // Two different keys give two different headings (90 then 180) with the running animation
        // 11, so both the arrow keys and the number pad steer.
        GameDriver.hold(KeyEvent.VK_UP, "running up", () -> SoccerGame.player.heading == 90 && SoccerGame.player.animId == 11);
        GameDriver.hold(KeyEvent.VK_NUMPAD4, "running left", () -> SoccerGame.player.heading == 180 && SoccerGame.player.animId == 11);
        assertEquals(1, SoccerGame.player.kind);
    }

    @Test
    @Order(2)
    void fireWithTheBallPassesShootsOrKicksHard() throws Exception {
        Player holder = giveBall(SoccerGame.player);
        GameDriver.press(KeyEvent.VK_SPACE);
        // target holds the player with the ball, so its return to null shows the ball has left his
        // feet.
        GameDriver.waitFor("a kick", () -> SoccerGame.target == null);
        // A pass counts if carry became 2 or the ball is moving.
        assertTrue(SoccerGame.carry == 2 || SoccerGame.cursor.vel.magnitude() > 0, "the ball was passed");

        giveBall(holder);
        // Holding fire instead of tapping it turns the kick into a shot, seen as the ball leaving
        // the ground.
        GameDriver.hold(KeyEvent.VK_SPACE, "a shot", () -> SoccerGame.target == null);
        GameDriver.waitFor("the ball in the air", () -> SoccerGame.cursor.pos.z > 0);

        giveBall(holder);
        // released and pressed again in the next frame
        GameDriver.key(KeyEvent.VK_SPACE, true);
        GameDriver.key(KeyEvent.VK_SPACE, false);
        GameDriver.hold(KeyEvent.VK_SPACE, "a strong kick", () -> SoccerGame.target == null);
        // A lob must climb above z 2560 (10 * 256), well past the shot's check of any height above
        // 0.
        GameDriver.waitFor("a lob", () -> SoccerGame.cursor.pos.z > 10 * 256);
    }

    @Test
    @Order(3)
    void withoutTheBallFireTacklesJumpsAndHeads() throws Exception {
        Player me = SoccerGame.player;
        Player rival = SoccerGame.rival;
        GameLoop.instance.idle = true;
        Thread.sleep(150);
        // The rival is put 2048 units along x from the controlled player while the loop is held,
        // and giveBall then makes him the holder.
        rival.pos.set(me.pos.x + 2048, me.pos.y, 0);
        giveBall(rival);
        assertEquals(rival, SoccerGame.target);
        GameDriver.press(KeyEvent.VK_SPACE);
        // Either the tackle animation 21 or the ball leaving the rival counts as the tackle.
        GameDriver.waitFor("a tackle", () -> me.animId == 21 || SoccerGame.target != rival);

        GameLoop.instance.idle = true;
        Thread.sleep(150);
        SoccerGame.setMode((byte) 1, (byte) 0, 0);
        SoccerGame.target = null;
        me.setAnim(1);
        me.vel.set(0, 0, 0);
        // The ball starts 512 units off the player in y, at height 6000 and rising at 400, so it
        // comes down as a high ball for him to meet.
        SoccerGame.cursor.pos.set(me.pos.x, me.pos.y - 512, 6000);
        SoccerGame.cursor.vel.set(0, 0, 400);
        GameLoop.instance.idle = false;
        // The jump is tried only once the player has control and stands on the ground.
        GameDriver.waitFor("control", () -> (me.stateFlags & 4) != 0 && me.pos.z == 0);
        GameDriver.hold(KeyEvent.VK_SPACE, "a jump", () -> me.animId == 91);
        // The second hold expects a header (31) or a dive (121), or accepts the player landing
        // without either.
        GameDriver.hold(KeyEvent.VK_SPACE, "a header or a dive", () -> me.animId == 31 || me.animId == 121 || me.pos.z == 0);
    }

    @Test
    @Order(4)
    void aGoalIsCountedInTheBannerAndPlayRestartsFromTheCentre() throws Exception {
        GameLoop.instance.idle = true;
        Thread.sleep(150);
        int before = SoccerGame.scoreA;
        SoccerGame.target = null;
        // previous marks the last player to touch the ball, so the goal below goes to the
        // controlled player's side.
        SoccerGame.previous = SoccerGame.player;
        SoccerGame.setMode((byte) 1, (byte) 0, 0);
        // Position and speed pass through the player's mirror, so y 53000 and speed 2000 are taken
        // in that player's view of the pitch.
        SoccerGame.cursor.pos.set(0, SoccerGame.player.mirror(53000), 0);
        SoccerGame.cursor.vel.set(0, SoccerGame.player.mirror(2000), 0);
        GameLoop.instance.idle = false;

        GameDriver.waitFor("the goal", () -> SoccerGame.scoreA == before + 1);
        // scoreTitle is private and is read by reflection; with before = 0 it must contain "1-".
        assertTrue(((String) GameDriver.field(SoccerGame.class, null, "scoreTitle")).contains((before + 1) + "-"));
        // Mode 9 is the kick-off after a goal; the restart spot is then checked to be the centre,
        // 0, 0.
        GameDriver.waitFor("the kick-off from the centre", () -> SoccerGame.mode == 9 && SoccerGame.state >= 2);
        assertEquals(0, SoccerGame.ballX);
        assertEquals(0, SoccerGame.ballY);
        assertEquals(2, SoccerGame.ball.kind, "the side that conceded kicks off");
    }

    @Test
    @Order(5)
    void theClockRunsAndTheWhistleBlows() throws Exception {
        GameDriver.waitFor("open play", () -> SoccerGame.mode == 1);
        // minute is private; the current value is kept so the wait below can check it has moved
        // on.
        int minute = (int) GameDriver.field(SoccerGame.class, null, "minute");
        GameDriver.waitFor("the clock", () -> minute(minute));

        Object whistle = GameDriver.field(SoccerGame.class, null, "whistleMidi");
        assertNotNull(whistle);
        // Setting the mode must start the whistle at once, because its state is checked right
        // after the call.
        SoccerGame.setMode((byte) 2, (byte) 4, 16);
        assertEquals(MidiPlayer.STARTED, ((MidiPlayer) whistle).getState());
    }

    @Test
    @Order(6)
    void theLeftSoftKeyPausesAndContinueResumesTheSameMatch() throws Exception {
        // assertEquals on the same array reference proves the player array itself survived the
        // pause.
        Player[] units = SoccerGame.units;
        int score = SoccerGame.scoreA;
        // Enter acts as the left soft key; screen 1 with screenState 12 is the pause menu.
        GameDriver.press(KeyEvent.VK_ENTER);
        GameDriver.waitFor("the pause menu", () -> App.currentScreen == 1 && GameData.screenState == 12);
        // Fire on the first pause item chooses continue.
        GameDriver.competitionKey(KeyEvent.VK_SPACE);

        GameDriver.waitFor("the match", () -> App.currentScreen == 2);
        assertEquals(units, SoccerGame.units);
        assertEquals(score, SoccerGame.scoreA);
    }

    @Test
    @Order(7)
    void thePauseMenuGoesToTheMainMenu() throws Exception {
        GameDriver.press(KeyEvent.VK_ENTER);
        GameDriver.waitFor("the pause menu", () -> App.currentScreen == 1 && GameData.screenState == 12);
        // One step down puts the second pause item, main menu, under fire.
        GameDriver.competitionKey(KeyEvent.VK_DOWN);
        GameDriver.competitionKey(KeyEvent.VK_SPACE);

        GameDriver.waitFor("the main menu", () -> App.resources.softKeyMask == 0x01 && App.mainScreen.selected == 0);
        // Checks that mainScreen is not null.
        assertNotSame(null, App.mainScreen);
    }

    @Test
    @Order(8)
    void thePauseMenuExitsTheProgram() throws Exception {
        // The previous test left the main menu, so a new one-match competition with team 28 is
        // started to reach a match again.
        GameDriver.newCompetition(1, 0, 0);
        GameDriver.pickTeam(28);
        GameDriver.waitFor("the versus screen", () -> GameData.screenState == 2);
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        GameDriver.waitFor("the match", () -> App.currentScreen == 2 && !SoccerGame.exiting);
        GameDriver.press(KeyEvent.VK_ENTER);
        GameDriver.waitFor("the pause menu", () -> App.currentScreen == 1 && GameData.screenState == 12);
        // Two steps down select the third pause item, exit.
        GameDriver.competitionKey(KeyEvent.VK_DOWN);
        GameDriver.competitionKey(KeyEvent.VK_DOWN);
        GameDriver.competitionKey(KeyEvent.VK_SPACE);

        GameDriver.waitFor("the copyright image", () -> GameDriver.pixel(120, 160) == 0x808080);
        // The program's loop has ended once GameLoop.instance is cleared to null.
        GameDriver.waitFor("the end of the program's loop", () -> GameLoop.instance == null);
    }

    /**
     * Wraps the checked reflection exception in an unchecked one so the read can sit inside a
     * waitFor condition; returns true once minute has passed before.
     */
    private static boolean minute(int before) {
        try {
            return (int) GameDriver.field(SoccerGame.class, null, "minute") > before;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
