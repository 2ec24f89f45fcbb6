/*
 * Starts a World Cup for team 9 once, and runs the ordered tests against that shared competition.
 * The first test moves through the hub's group, results and standings views. The second plays one
 * match to a 3-0 win and rebuilds the standings from the packed group fixtures to compare with the
 * game's tables. The third leaves to the main menu and continues the same competition. Each test
 * relies on the one before it leaving the hub on the expected screen.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import unnamed.GameData;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldCupTest {

    /**
     * Runs once, so every test below shares one competition and its saved state.
     */
    @BeforeAll
    static void start() throws Exception {
        GameDriver.useNewDataFolder();
        GameDriver.startToMenu();
        // fixed groups: Uruguay (9) plays in group C with teams 8 to 11
        GameDriver.newCompetition(0, 0, 9);
        GameDriver.waitFor("the hub", () -> GameData.screenState == 3);
    }

    @Test
    @Order(1)
    void theHubPicksGroupsAndShowsResultsAndStandings() throws Exception {
        // Groups count from 0, so group C is 2.
        assertEquals(2, GameData.playerGroup);
        GameDriver.competitionKey(KeyEvent.VK_DOWN);
        // Right moves the shown group from 2 to 3; with fixed groups of four, group D's first team
        // is 3 * 4 = 12.
        GameDriver.competitionKey(KeyEvent.VK_RIGHT);
        assertEquals(3, GameData.shownGroup);
        assertEquals(12, GameData.teams[0]);
        GameDriver.competitionKey(KeyEvent.VK_LEFT);
        assertEquals(2, GameData.shownGroup);

        GameDriver.competitionKey(KeyEvent.VK_DOWN);
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        // screenState 4 is the results view and 5 the standings, where no team has points before a
        // match.
        assertEquals(4, GameData.screenState);
        GameDriver.competitionKey(KeyEvent.VK_ESCAPE);
        GameDriver.hubButton(3);
        assertEquals(5, GameData.screenState);
        for (int team = 0; team < 4; team++) {
            assertEquals(0, GameData.points[team]);
        }
        GameDriver.competitionKey(KeyEvent.VK_ESCAPE);
    }

    @Test
    @Order(2)
    void aWonMatchGoesIntoTheResultsAndTheStandings() throws Exception {
        GameDriver.play();
        GameDriver.fullTime(3, 0);
        // The opening matchday of the player's group is copied now, since continuing moves the hub
        // on to round 1.
        int[] round = GameData.groupFixtures[GameData.playerGroup][0].clone();
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        GameDriver.waitFor("the next matchday", () -> GameData.screenState == 3 && GameData.currentRound == 1);
        GameDriver.hubButton(3);

        // points: 3 a win, 1 a draw; then goal difference
        int[] points = new int[32];
        int[] difference = new int[32];
        for (int match : round) {
            // Each fixture packs four bytes: home team, away team, home goals, away goals, highest
            // first; team 9 beating team 8 by 3-0 is (9 << 24) | (8 << 16) | (3 << 8) | 0.
            int home = match >> 24, away = match >> 16 & 0xff, homeGoals = match >> 8 & 0xff, awayGoals = match & 0xff;
            points[home] += homeGoals > awayGoals ? 3 : homeGoals == awayGoals ? 1 : 0;
            points[away] += awayGoals > homeGoals ? 3 : homeGoals == awayGoals ? 1 : 0;
            difference[home] += homeGoals - awayGoals;
            difference[away] += awayGoals - homeGoals;
        }
        // The player's 3-0 win must give team 9 three points and a difference of +3.
        assertTrue(points[9] == 3 && difference[9] == 3, "the player's win is in the results");
        for (int slot = 0; slot < 4; slot++) {
            // The standings are held by slot, so each slot is mapped to its team before it is
            // compared with the rebuilt tables.
            int team = GameData.teams[slot];
            assertEquals(points[team], GameData.points[slot]);
            assertEquals(difference[team], GameData.goalDifference[slot]);
        }
        GameDriver.competitionKey(KeyEvent.VK_ESCAPE);
    }

    @Test
    @Order(3)
    void continueReturnsToTheCompetitionInProgress() throws Exception {
        GameDriver.backToMainMenu();
        GameDriver.press(KeyEvent.VK_SPACE);
        // The first press lands on item 7, continue, and the second press chooses it.
        assertEquals(7, App.mainScreen.selected);
        GameDriver.press(KeyEvent.VK_SPACE);

        GameDriver.waitFor("the hub", () -> App.currentScreen == 1 && GameData.screenState == 3);
        // The competition comes back at matchday 1, the round reached after the win.
        assertEquals(1, GameData.currentRound);
        assertEquals(9, GameData.playerTeam);
    }
}
