/*
 * Plays a four-team league to its hub after one match and saves it to a slot, keeping copies of
 * its data first. A cup then replaces the league in memory, and the league is loaded back from the
 * main menu. Each loaded field is compared with what was kept. The key presses rely on fixed menu
 * positions, so a change to those menus changes this path.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

import unnamed.GameData;

class SaveSlotTest {

    @Test
    void aSavedLeagueIsLoadedBackFromItsSlot() throws Exception {
        // A new data folder starts the test with no saved slots, so the save below goes into an
        // empty store.
        GameDriver.useNewDataFolder();
        GameDriver.startToMenu();
        GameDriver.newCompetition(3, 0, 9);
        for (int team : new int[] {1, 2, 3}) {
            GameDriver.pickTeam(team);
        }
        GameDriver.play();
        GameDriver.fullTime(1, 1);
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        // The hub's fourth button, then the second entry, is the path that stores the league; the
        // load screen below picks its second entry to match.
        GameDriver.hubButton(4);
        GameDriver.competitionKey(KeyEvent.VK_DOWN);
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        GameDriver.waitFor("the hub", () -> GameData.screenState == 3);
        // Copies are taken because the next competition replaces these values in GameData.
        byte[] teams = GameData.teams.clone();
        int[][] fixtures = GameData.fixtures.clone();
        int played = GameData.currentRound;

        // another competition replaces it in memory
        GameDriver.backToMainMenu();
        GameDriver.newCompetition(2, 0, 30);
        for (int team : new int[] {31, 29, 28}) {
            GameDriver.pickTeam(team);
        }
        GameDriver.waitFor("the cup's hub", () -> GameData.screenState == 3);
        GameDriver.backToMainMenu();

        GameDriver.press(KeyEvent.VK_SPACE);
        // With a cup in progress, the first press on the menu lands on item 7, continue.
        assertEquals(7, App.mainScreen.selected, "continue the cup in progress");
        // Two steps down move from item 7 to item 9, the load entry.
        GameDriver.turnMenu(KeyEvent.VK_DOWN);
        GameDriver.turnMenu(KeyEvent.VK_DOWN);
        assertEquals(9, App.mainScreen.selected);
        GameDriver.press(KeyEvent.VK_SPACE);
        GameDriver.waitFor("the load screen", () -> GameData.screenState == 9);
        GameDriver.competitionKey(KeyEvent.VK_DOWN);
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        GameDriver.waitFor("the loaded hub", () -> GameData.screenState == 3);

        // Type 3 and team 9 are the values passed to newCompetition(3, 0, 9), so they prove the
        // league, not the cup, came back.
        assertEquals(3, GameData.competitionType);
        assertEquals(9, GameData.playerTeam);
        assertEquals(played, GameData.currentRound);
        assertArrayEquals(teams, GameData.teams);
        assertArrayEquals(fixtures, GameData.fixtures);
        assertEquals(3, GameData.roundsPerLeg, "a league of four plays three matchdays a half");
    }
}
