/*
 * Plays four-team cups through GameDriver and checks who reaches the final, what ends the
 * campaign, and how a two-legged tie is scored. Each fixture is a packed int: home team from bit
 * 24, away team in bits 16 to 23, home goals in bits 8 to 15 and away goals in bits 0 to 7.
 * tieCodes[0] holds two bits per match. The tests share one program in @Order, and the first two
 * each finish at the main menu for the next.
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
import unnamed.MenuScreen;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CupTest {

    @BeforeAll
    static void start() throws Exception {
        GameDriver.useNewDataFolder();
        GameDriver.startToMenu();
    }

    /**
     * The player's team 9 plus teams 20, 21 and 22 fill the four places, so the first round has
     * the two matches checked below.
     */
    private static void newCupOfFour() throws Exception {
        GameDriver.newCompetition(2, 0, 9);
        GameDriver.pickTeam(20);
        GameDriver.pickTeam(21);
        GameDriver.pickTeam(22);
        GameDriver.waitFor("the hub", () -> GameData.screenState == 3);
    }

    @Test
    @Order(1)
    void theWinnersMeetInTheFinalAndWinningItShowsTheEnd() throws Exception {
        newCupOfFour();
        GameDriver.play();
        GameDriver.fullTime(2, 1);
        // The copy is taken at full time, so the first round's results are still at hand for the
        // check after the final is drawn.
        int[] semis = GameData.fixtures[0].clone();
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        GameDriver.waitFor("the final", () -> GameData.screenState == 3 && GameData.shownRound == 1);

        // the higher score goes through; a level tie goes to the side its tie code names
        int[] finalists = new int[2];
        for (int i = 0; i < 2; i++) {
            int match = semis[i];
            int homeGoals = match >> 8 & 0xff, awayGoals = match & 0xff;
            // For match = (9 << 24) | (20 << 16) | (2 << 8) | 1, homeGoals is 2 and awayGoals 1,
            // so team 9 goes through. The winner of match 0 must be the final's home side and the
            // winner of match 1 its away side.
            boolean homeWins = homeGoals > awayGoals || homeGoals == awayGoals && (GameData.tieCodes[0] >> (i << 1) & 3) == 1;
            finalists[i] = homeWins ? match >> 24 : match >> 16 & 0xff;
        }
        assertEquals(finalists[0], GameData.fixtures[1][0] >> 24);
        assertEquals(finalists[1], GameData.fixtures[1][0] >> 16 & 0xff);

        GameDriver.play();
        GameDriver.fullTime(1, 0);
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        GameDriver.hubButton(5);

        // Winning the final and choosing finish shows the end text on screen 0. Its first line
        // must equal the first line of /end.txt wrapped at width 230.
        GameDriver.waitFor("the end text", () -> App.currentScreen == 0);
        String[] lines = (String[]) GameDriver.field(MenuScreen.class, App.mainScreen, "lines");
        assertEquals(App.splitLines("/end.txt", App.font, 230, null)[0], lines[0]);
        GameDriver.press(KeyEvent.VK_ESCAPE);
        GameDriver.waitFor("the main menu", () -> App.resources.softKeyMask == 0x01);
    }

    @Test
    @Order(2)
    void aLostTieShowsTheEliminatedText() throws Exception {
        newCupOfFour();
        GameDriver.play();
        GameDriver.fullTime(0, 2);
        assertTrue(GameData.competitionOver, "the campaign is over");
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        GameDriver.hubButton(5);

        // The lost tie sets competitionOver at full time; finishing from the hub then leads to
        // screenState 14 rather than the end text.
        GameDriver.waitFor("the eliminated text", () -> GameData.screenState == 14);
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        GameDriver.waitFor("the main menu", () -> App.resources.softKeyMask == 0x01);
    }

    @Test
    @Order(3)
    void aTwoLeggedTieIsWonOnAggregateWithAwayGoalsDouble() throws Exception {
        GameDriver.newCompetition(2, 0, 1, 9);
        GameDriver.pickTeam(20);
        GameDriver.pickTeam(21);
        GameDriver.pickTeam(22);
        GameDriver.waitFor("the hub", () -> GameData.screenState == 3);
        // With two legs, each of the two knockout rounds takes two rounds, so the count is 4.
        assertEquals(4, GameData.roundCount, "two legs a round");
        GameDriver.play();
        GameDriver.fullTime(3, 0);
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        GameDriver.waitFor("the return legs", () -> GameData.screenState == 3 && GameData.shownRound == 1);
        GameDriver.play();

        // the home side wins the return leg 1-0, the player's side goes through on 3-1
        int[] firstLegs = GameData.fixtures[0].clone();
        GameDriver.fullTime(0, 1);
        assertTrue(GameData.playerThrough, "through to the final");
        int[] returnLegs = GameData.fixtures[1].clone();
        GameDriver.competitionKey(KeyEvent.VK_SPACE);
        GameDriver.waitFor("the final", () -> GameData.screenState == 3 && GameData.shownRound == 2);

        int[] finalists = new int[2];
        for (int i = 0; i < 2; i++) {
            int first = firstLegs[i], second = returnLegs[i];
            // Each side's goals away from home count twice. The formula takes the return leg's
            // home side to be the first leg's away side, so its first-leg goals are the low byte.
            // If the player won 3-0 at home and then lost 0-1 away, home = 1 + 0 * 2 = 1 and away
            // = 0 * 2 + 3 = 3, so the return leg's away side goes through.
            int home = (second >> 8 & 0xff) + ((first & 0xff) << 1);
            int away = ((second & 0xff) << 1) + (first >> 8 & 0xff);
            boolean homeWins = home > away || home == away && (GameData.tieCodes[0] >> (i << 1) & 3) == 1;
            finalists[i] = homeWins ? second >> 24 : second >> 16 & 0xff;
        }
        // The player's tie must be match 0, so its winner becomes the final's home side.
        assertEquals(9, finalists[0]);
        assertEquals(finalists[0], GameData.fixtures[2][0] >> 24);
        assertEquals(finalists[1], GameData.fixtures[2][0] >> 16 & 0xff);
    }
}
