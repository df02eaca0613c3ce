/*
 * Runs new games through the setup screens with newGame, then moves them on day by day with
 * Phone.nextDay, using the 5-second days set in launch.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The other two ends of a game: ousted, and second place in the final. One path, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameEndTest {

    @BeforeClass
    public static void launch() throws Exception {
        Phone.startGame();
        System.setProperty("outlast.daySeconds", "5");
    }

    /** Sets up a game with these traits through its screens, and plays to its first day. */
    private static void newGame(int skill, int brains) {
        Phone.pick("Play");
        Phone.waitFor("NEW GAME");
        Phone.press("OK");
        Phone.waitFor("PREPARE");
        Phone.press("OK");
        Phone.waitFor("SET SKILL: 5");
        Phone.enter("OK", skill);
        // The brains prompt starts at the smaller of 5 and 14 minus skill. With skill 13 that is
        // 1, which is also the highest brains left.
        Phone.waitFor("SET BRAINS: " + Math.min(5, 14 - skill));
        Phone.enter("OK", brains);
        Phone.waitFor("CONFIRM");
        Phone.press("YES");
        Phone.box("BIOGRAPHY");
        // An empty biography is accepted.
        Phone.enter("OK", "");
        Phone.waitFor("WAIT GAME");
        Phone.press("OK");
        Phone.menu("OUTLAST!");
        // The game starts only once a day has passed, after which the welcome opens day 1.
        Phone.nextDay();
        Phone.waitFor("WELCOME");
        Phone.press("OK");
        Phone.menu("DAY 1");
    }

    @Test
    public void a_aPlayerWhoDoesNothingIsOustedAndPlayStartsAgain() {
        newGame(13, 1);
        // This player casts no votes and gives no aid, so the votes are one each for this player,
        // Ivy and Moss. This player is the one ousted, with -2 karma after 1 day.
        Phone.nextDay();
        Phone.shows("OUSTED", AppMidlet.accountName + " was ousted with 1 votes.\n");
        assertTrue(Phone.text(), Phone.text().contains("You have been ousted! You secured -2 KARMA and lasted 1 days"));
        assertTrue(Phone.text(), Phone.text().contains("VOTING:\n1 " + AppMidlet.accountName + "\n1 Ivy\n1 Moss\n"));
        Phone.press("OK");
        Phone.menu("OUTLAST!");
        Phone.pick("Play");
        Phone.waitFor("NEW GAME");
        Phone.home();
    }

    @Test
    public void b_theFinalistWithTheLowerScoreIsSecond() {
        // Skill 13 and brains 1 keep BRAINS low, so the final score is lost 7 to 14 even after
        // voting and aiding.
        newGame(13, 1);
        Phone.interact("Ivy", "Oust");
        Phone.menu("DAY 1");
        Phone.interact("Rex", "Aid");
        Phone.menu("DAY 1");
        Phone.pick("*Challenge");
        Phone.shows("IMMUNITY", "Build a raft");
        Phone.press("CONT");
        Phone.menu("IMMUNITY");
        Phone.pick("Try");
        Phone.shows("IMMUNITY", "USE ENERGY: 1");
        // OK takes the offered 1 energy.
        Phone.press("OK");
        Phone.shows("IMMUNITY", "You have taken the immunity challenge! You spent 1 ENERGY.");
        Phone.nextDay();
        Phone.shows("RESULTS", "OUSTING: \nIvy was ousted");
        // CANCEL leaves the results at their first page and goes straight to day 2.
        Phone.press("CANCEL");
        Phone.menu("DAY 2");
        Phone.interact("Moss", "Oust");
        Phone.menu("DAY 2");
        Phone.interact("Rex", "Aid");
        Phone.menu("DAY 2");
        Phone.nextDay();
        Phone.shows("FINALIST", "You have made the final round! Moss was eliminated. Only you and Rex remain!");
        Phone.press("CONT");
        Phone.shows("FINALIST", "You have done well, but in the end fell just short. You claim second place. "
                + "Final score (KARMA + BRAINS + WILL) was 7 to 14.");
        Phone.press("OK");
        Phone.menu("OUTLAST!");
    }
}
