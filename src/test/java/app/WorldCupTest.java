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

    @BeforeAll
    static void start() throws Exception {
        GameDriver.useNewDataFolder();
        GameDriver.startToMenu();
        // fixed groups: Uruguay (9) plays in group C with teams 8 to 11
        GameDriver.newCompetition(0, 0, 9);
        GameDriver.waitFor("the hub", () -> GameData.modeY == 3);
    }

    @Test
    @Order(1)
    void theHubPicksGroupsAndShowsResultsAndStandings() throws Exception {
        assertEquals(2, GameData.flagD);
        GameDriver.competitionKey(KeyEvent.VK_DOWN);
        GameDriver.competitionKey(KeyEvent.VK_RIGHT);
        assertEquals(3, GameData.flagC);
        assertEquals(12, GameData.bufferB[0]);
        GameDriver.competitionKey(KeyEvent.VK_LEFT);
        assertEquals(2, GameData.flagC);

        GameDriver.competitionKey(KeyEvent.VK_DOWN);
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        assertEquals(4, GameData.modeY);
        GameDriver.competitionKey(KeyEvent.VK_ESCAPE);
        GameDriver.hubButton(3);
        assertEquals(5, GameData.modeY);
        for (int team = 0; team < 4; team++) {
            assertEquals(0, GameData.dataT[team]);
        }
        GameDriver.competitionKey(KeyEvent.VK_ESCAPE);
    }

    @Test
    @Order(2)
    void aWonMatchGoesIntoTheResultsAndTheStandings() throws Exception {
        GameDriver.play();
        GameDriver.fullTime(3, 0);
        int[] round = GameData.mapGrid[GameData.flagD][0].clone();
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        GameDriver.waitFor("the next matchday", () -> GameData.modeY == 3 && GameData.flagL == 1);
        GameDriver.hubButton(3);

        // points: 3 a win, 1 a draw; then goal difference
        int[] points = new int[32];
        int[] difference = new int[32];
        for (int match : round) {
            int home = match >> 24, away = match >> 16 & 0xff, homeGoals = match >> 8 & 0xff, awayGoals = match & 0xff;
            points[home] += homeGoals > awayGoals ? 3 : homeGoals == awayGoals ? 1 : 0;
            points[away] += awayGoals > homeGoals ? 3 : homeGoals == awayGoals ? 1 : 0;
            difference[home] += homeGoals - awayGoals;
            difference[away] += awayGoals - homeGoals;
        }
        assertTrue(points[9] == 3 && difference[9] == 3, "the player's win is in the results");
        for (int slot = 0; slot < 4; slot++) {
            int team = GameData.bufferB[slot];
            assertEquals(points[team], GameData.dataT[slot]);
            assertEquals(difference[team], GameData.shortData[slot]);
        }
        GameDriver.competitionKey(KeyEvent.VK_ESCAPE);
    }

    @Test
    @Order(3)
    void continueReturnsToTheCompetitionInProgress() throws Exception {
        GameDriver.backToMainMenu();
        GameDriver.press(KeyEvent.VK_SPACE);
        assertEquals(7, App.mainScreen.selected);
        GameDriver.press(KeyEvent.VK_SPACE);

        GameDriver.waitFor("the hub", () -> App.currentScreen == 1 && GameData.modeY == 3);
        assertEquals(1, GameData.flagL);
        assertEquals(9, GameData.flagE);
    }
}
