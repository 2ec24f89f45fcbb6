/*
 * Runs match rules directly on a SoccerGame built by MatchBench, with no game loop running. Each
 * test places the ball with freeBall, then either calls update on the ball (SoccerGame.cursor) or
 * ticks the whole game, and reads the static fields the rules changed. Because that state is
 * static and the tests have no set order, each test sets the stage, side swap, clock scale or
 * scores it needs before acting. Private fields and the keeper's chaseBall method are reached by
 * reflection.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MatchRulesTest {

    /**
     * Built once for the class; only the tick tests call it, the others work on the static state
     * it set up.
     */
    private static SoccerGame game;

    @BeforeAll
    static void start() throws Exception {
        game = MatchBench.start();
    }

    @Test
    void aDroppedBallBouncesLowerEachTimeAndComesToRest() {
        // Dropped from height 5120 with a sideways speed of 600 and no vertical speed.
        MatchBench.freeBall(1, 0, 0, 5120, 600, 0, 0);
        Player ball = SoccerGame.cursor;
        int bounces = 0;
        int lastPeak = Integer.MAX_VALUE;
        int peak = 0;
        for (int i = 0; i < 400; i++) {
            int before = ball.vel.z;
            ball.update();
            peak = Math.max(peak, ball.pos.z);
            // A bounce is counted when the vertical speed turns from falling to rising; lastPeak
            // starts at Integer.MAX_VALUE, so the first bounce always passes.
            if (before < 0 && ball.vel.z > 0) {
                bounces++;
                assertTrue(peak <= lastPeak, "each bounce is lower than the last");
                lastPeak = peak;
                peak = 0;
            }
        }

        assertTrue(bounces >= 2, "the ball bounced");
        // After 400 updates the ball must rest on the ground with no sideways or vertical speed
        // left.
        assertEquals(0, ball.pos.z);
        assertEquals(0, ball.vel.x);
        assertEquals(0, ball.vel.z);
    }

    @Test
    void aBallBetweenThePostsIsAGoalAndOneWideIsAGoalKickOrACorner() {
        // the home side attacks the goal at negative y
        MatchBench.freeBall(1, 0, -54000, 0, 0, -2000, 0);
        // One update at speed -2000 carries the ball from y -54000 over the line at x 0, between
        // the posts.
        SoccerGame.cursor.update();
        assertEquals(1, SoccerGame.scoreA);
        assertEquals(9, SoccerGame.mode, "kick-off after a goal");

        // The same shot 20000 wide, last touched by the attacking side, gives a goal kick taken by
        // the keeper (role 8).
        MatchBench.freeBall(1, 20000, -54000, 0, 0, -2000, 0);
        SoccerGame.cursor.update();
        assertEquals(4, SoccerGame.mode, "goal kick");
        assertEquals(8, SoccerGame.ball.role, "taken by the keeper");

        // Last touched by the defending side instead, the same ball gives a corner to side 1, and
        // the score stays at 1.
        MatchBench.freeBall(2, 20000, -54000, 0, 0, -2000, 0);
        SoccerGame.cursor.update();
        assertEquals(5, SoccerGame.mode, "corner");
        assertEquals(1, SoccerGame.ball.kind, "taken by the attacking side");
        assertEquals(1, SoccerGame.scoreA);
    }

    @Test
    void aBallCarriedOverTheFarLineBetweenThePostsIsAGoal() {
        // Stage 1 without the mirror fixes which end the away side attacks, whatever earlier tests
        // left behind.
        SoccerGame.stage = 1;
        SoccerGame.mirrored = false;
        int before = SoccerGame.scoreB;
        // the away side attacks the goal at positive y, running slantwise with the ball
        MatchBench.freeBall(2, 2000, 55200, 0, 100, 500, 0);
        // Making the last toucher the holder turns the free ball into one carried over the line.
        SoccerGame.target = SoccerGame.previous;
        SoccerGame.cursor.update();

        assertEquals(before + 1, SoccerGame.scoreB);
    }

    @Test
    void aFastPassKeepsItsReceiverWhenItBounces() {
        // Low at z 100 and falling at -600 while moving fast along x, the ball bounces during this
        // update; the receiver is another side-1 player, not the passer.
        MatchBench.freeBall(1, 0, 0, 100, -3000, 0, -600);
        Player receiver = Player.findAny(1, 2, SoccerGame.previous, false);
        SoccerGame.nextPlayer = receiver;
        SoccerGame.cursor.update();

        assertEquals(receiver, SoccerGame.nextPlayer);
    }

    @Test
    void theKeeperDivesTowardABallOffToHisSide() throws Exception {
        Player keeper = Player.findAny(2, 8, null, false);
        keeper.pos.set(0, -50000, 0);
        SoccerGame.cursor.pos.set(1000, -49000, 0);
        // The ball is 1000 to the keeper's side and 1000 in front of him, so the dive heading must
        // fall on a 45-degree diagonal.
        keeper.dive();
        assertEquals(45, keeper.heading % 90, "a diagonal dive");

        // a high ball on his line, off to his side, flying toward his goal
        MatchBench.freeBall(1, 4000, -50000, 3000, 0, -500, 0);
        // carry and the keeper's animation are reset so chaseBall judges only the high ball; it is
        // private, so it is called by reflection and returns true when he goes for it.
        SoccerGame.carry = 0;
        keeper.setAnim(1);
        Method chaseBall = Player.class.getDeclaredMethod("chaseBall");
        chaseBall.setAccessible(true);
        assertTrue((boolean) chaseBall.invoke(keeper), "he dives for it");
    }

    @Test
    void aBallOverTheTouchlineIsAThrowInForTheOtherSide() {
        MatchBench.freeBall(2, 45000, 0, 0, 2000, 500, 0);
        // Last touched by side 2 and crossing the touchline at x 45000, the ball gives a throw-in
        // (mode 3) to side 1 taken at x 46080.
        SoccerGame.cursor.update();

        assertEquals(3, SoccerGame.mode);
        assertEquals(1, SoccerGame.ball.kind);
        assertEquals(46080, SoccerGame.ballX);
    }

    @Test
    void theClockRunsInPlayAndHalfTimeSwapsEnds() throws Exception {
        // Scale 1 with the ball reset to the centre every tick keeps play open so the clock runs;
        // the 2000-tick cap stops the loop if half time never comes.
        SoccerGame.clockScale = 1;
        SoccerGame.stage = 1;
        SoccerGame.mirrored = false;
        Field minute = SoccerGame.class.getDeclaredField("minute");
        minute.setAccessible(true);
        int ticks = 0;
        while (SoccerGame.stage == 1 && ticks < 2000) {
            // the ball kept in play at the centre
            MatchBench.freeBall(1, 0, 0, 0, 0, 0, 0);
            game.tick();
            ticks++;
        }

        assertEquals(2, SoccerGame.stage);
        // The first half ends at minute 45, with the sides swapped and the away side kicking off.
        assertEquals(45, minute.getInt(null));
        assertTrue(SoccerGame.mirrored, "the sides swapped");
        assertEquals(2, SoccerGame.mode, "kick-off for the second half");
        assertEquals(2, SoccerGame.ball.kind, "the away side kicks off");
    }

    @Test
    void aLevelKnockoutGoesToExtraTimeThenPenalties() throws Exception {
        SoccerGame.clockScale = 1;
        SoccerGame.loopEnabled = true;
        SoccerGame.handicapMode = false;
        // A 1-1 score in stage 2 is played on until stage 5 or 3000 ticks, and the score must
        // still be 1 whenever stage 3 is seen.
        SoccerGame.scoreA = 1;
        SoccerGame.scoreB = 1;
        SoccerGame.stage = 2;
        for (int ticks = 0; SoccerGame.stage < 5 && ticks < 3000; ticks++) {
            MatchBench.freeBall(1, 0, 0, 0, 0, 0, 0);
            game.tick();
            if (SoccerGame.stage == 3) {
                assertEquals(1, SoccerGame.scoreA, "extra time keeps the score");
            }
        }

        assertEquals(5, SoccerGame.stage, "penalties");
        assertEquals(8, SoccerGame.mode);
    }

    @Test
    void aLevelShootOutGoesToSuddenDeathAndAnUnevenOneEndsTheMatch() throws Exception {
        // Both fields are private and static, so they are set through reflection with a null
        // target.
        Field shotsLeft = SoccerGame.class.getDeclaredField("shotsLeft");
        Field flashTimer = SoccerGame.class.getDeclaredField("flashTimer");
        shotsLeft.setAccessible(true);
        flashTimer.setAccessible(true);
        SoccerGame.stage = 5;
        SoccerGame.setsA = 3;
        SoccerGame.setsB = 3;
        // One shot left and a flash timer of 1 make the next tick close the current round of
        // penalties.
        shotsLeft.setByte(null, (byte) 1);
        flashTimer.setByte(null, (byte) 1);
        SoccerGame.setMode((byte) 0, (byte) 0, 0);
        game.tick();
        // Level at 3-3, the shoot-out continues with another penalty and two more shots.
        assertEquals(8, SoccerGame.mode, "another penalty");
        assertEquals(2, shotsLeft.getByte(null));

        // At 4-3 the same closing tick ends the match, mode 100.
        SoccerGame.setsA = 4;
        shotsLeft.setByte(null, (byte) 1);
        flashTimer.setByte(null, (byte) 1);
        SoccerGame.setMode((byte) 0, (byte) 0, 0);
        game.tick();
        assertEquals(100, SoccerGame.mode, "full time");
    }
}
