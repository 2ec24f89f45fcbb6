/*
 * Drives a freshly started program through the competition set-up screens by key presses and
 * checks what each set-up leaves in GameData. The tests run in @Order on one shared program: the
 * first two each end back at the main menu, which the next test's newCompetition starts from, and
 * the third ends on the team picker.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import unnamed.GameData;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompetitionSetupTest {

    @BeforeAll
    static void start() throws Exception {
        GameDriver.useNewDataFolder();
        GameDriver.startToMenu();
    }

    @Test
    @Order(1)
    void eachTypeTakesItsOptionsToItsHub() throws Exception {
        // type, option: World Cup with random groups, friendly, cup of 8, league of 6
        int[][] setups = {{0, 1}, {1, 0}, {2, 1}, {3, 1}};
        // Each row is competition type, team count and round count, in the order of setups. For
        // example the cup of 8 must give 8 teams in 3 rounds, and the league of 6 gives 6 teams in
        // 5 rounds; a friendly's round count is not checked.
        int[][] expected = {{0, 4, 7}, {1, 2, 0}, {2, 8, 3}, {3, 6, 5}};
        for (int i = 0; i < setups.length; i++) {
            GameDriver.newCompetition(setups[i][0], setups[i][1], 9);
            if (setups[i][0] != 0) {
                GameDriver.pickTeam(4);
            }
            // Types 2 and up fill slots 2 to teamCount - 1 with teams 12, 13 and so on. For the
            // cup of 8 that is teams 12 to 17, and teamCount is read again on each pass.
            for (int slot = 2; setups[i][0] >= 2 && slot < GameData.teamCount; slot++) {
                GameDriver.pickTeam(10 + slot);
            }
            GameDriver.waitFor("the hub or the versus screen", () -> GameData.screenState == 3 || GameData.screenState == 2);

            assertEquals(expected[i][0], GameData.competitionType);
            assertEquals(expected[i][1], GameData.teamCount, "teams");
            if (setups[i][0] != 1) {
                assertEquals(expected[i][2], GameData.roundCount, "rounds");
            }
            assertEquals(9, GameData.playerTeam, "the player's team");
            GameDriver.backToMainMenu();
        }
    }

    @Test
    @Order(2)
    void randomGroupsDrawEveryTeamOnce() throws Exception {
        GameDriver.newCompetition(0, 1, 9);
        GameDriver.waitFor("the hub", () -> GameData.screenState == 3);

        boolean[] drawn = new boolean[32];
        int moved = 0;
        for (int i = 0; i < 32; i++) {
            drawn[GameData.teamOrder[i]] = true;
            moved += GameData.teamOrder[i] != i ? 1 : 0;
        }
        for (boolean team : drawn) {
            assertEquals(true, team);
        }
        assertEquals(true, moved > 0, "the teams were shuffled");
        // Groups are runs of four places in teamOrder, so team 9 at place 13 must be in group 13
        // >> 2 = 3.
        assertEquals(GameData.playerGroup, indexOf(9) >> 2, "the player's group holds the player's team");
        GameDriver.backToMainMenu();
    }

    @Test
    @Order(3)
    void aTeamAlreadyTakenIsRefused() throws Exception {
        GameDriver.newCompetition(2, 0, 9);
        // the second pick starts on the team just taken
        assertEquals(1, GameDriver.cursorSlot());
        assertEquals(9, GameData.teams[1]);
        GameDriver.press(KeyEvent.VK_SPACE);

        assertEquals(1, GameDriver.cursorSlot());
        // State 1 is the team picker that newCompetition waits for, so the refused pick leaves the
        // screen where it was.
        assertEquals(1, GameData.screenState);
    }

    private static int indexOf(int team) {
        for (int i = 0; i < 32; i++) {
            if (GameData.teamOrder[i] == team) {
                return i;
            }
        }
        return -1;
    }
}
