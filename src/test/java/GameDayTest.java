/*
 * Plays a full game against the server's three other players, from the first day's choices through
 * the results to a win. launch registers the traits directly with the server, shortens each day
 * through the outlast.daySeconds property and enters day 1. The tests then act in name order,
 * because each day's results come from the votes, aid, issue and challenge of the earlier tests.
 * The game's energy, issueEnergy and savePending fields are read through game() to check state
 * that the screens do not show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two days of a game against the stand-in's roster (Rex, Ivy, Moss), to the final: one path, in order. Each day
 * lasts a few seconds; the rules in GameStub give Ivy, then Moss, as ousted, and the win.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameDayTest {

    @BeforeClass
    public static void launch() throws Exception {
        Phone.startGame();
        // Registering before Play gives skill 2, brains 6 and the bio. The ratings below use these
        // values; for example, brains 6 plus 1 energy makes 7.
        Phone.request(Phone.kal(), "outlast/j/register", "skill", "2", "brains", "6", "bio", "Loves islands.");
        System.setProperty("outlast.daySeconds", "8");
        Phone.pick("Play");
        Phone.waitFor("WELCOME");
        Phone.press("OK");
        Phone.menu("DAY 1");
    }

    /**
     * The running MIDlet cast to the game's class, so that its energy and save state can be read
     * directly.
     */
    private static OutlastMIDlet game() {
        return (OutlastMIDlet) AppMidlet.instance;
    }

    /** The game's phase as the server gives it, after the day's aid givers. */
    private static String serverPhase() {
        // reply[28] is a count, and the phase sits that many fields after index 33. The
        // IOException becomes an AssertionError so that the method can be used inside the lambdas
        // given to Phone.until.
        try {
            String[] reply = Phone.request(Phone.kal(), "outlast/j/get_game");
            return reply[33 + Integer.parseInt(reply[28])];
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void a_interactPicksAPlayerToAidOrOust() {
        Phone.pick("*Interact");
        Phone.menu("PICK PLAYER");
        // The other players are listed by name; the current player is not among them.
        assertEquals("Ivy|Moss|Rex|", Phone.text());
        Phone.pick("Ivy");
        Phone.waitFor("Ivy");
        assertEquals("SKILL: 3\nBRAINS: 8\nWILL: 4\nBIO: Chess teacher who reads the stars.", Phone.text());
        Phone.press("CONT");
        Phone.menu("Ivy");
        assertEquals("Aid|Oust|Send Msg|Help|", Phone.text());
        // Oust and Aid each take one target, and both choices appear together in My Stats below.
        Phone.pick("Oust");
        Phone.shows("OUST", "Your vote is cast to oust Ivy.");
        Phone.press("OK");
        Phone.menu("Ivy");
        Phone.pick("Help");
        Phone.shows("HELP", "You can AID and OUST other players.");
        Phone.press("OK");
        Phone.menu("Ivy");
        Phone.press("EXIT");
        Phone.menu("DAY 1");
        Phone.interact("Rex", "Aid");
        Phone.menu("DAY 1");
        Phone.pick("My Stats");
        Phone.waitFor("MY STATS");
        assertTrue(Phone.text(), Phone.text().contains("YOU ARE: \n Aiding: Rex\n Ousting: Ivy\n"));
        Phone.press("OK");
        Phone.menu("DAY 1");
    }

    @Test
    public void b_issuesSolveIgnoreAndHelp() {
        Phone.pick("*Issues");
        Phone.shows("ISSUE", "The water supply is running low and the map to the spring is in pieces.\nTYPE: BRAINS\n"
                + "RATING: 20");
        Phone.press("CONT");
        Phone.menu("ISSUE");
        assertEquals("Solve|Ignore|Help|", Phone.text());
        Phone.pick("Help");
        Phone.shows("HELP", "You can decide to participate or not.");
        Phone.press("OK");
        Phone.menu("ISSUE");
        Phone.pick("Solve");
        Phone.shows("ISSUE", "USE ENERGY: 1\nRange: 1-5");
        Phone.enter("OK", 1);
        Phone.shows("ISSUE", "You contribute to the effort to resolve the presented issue! You spent 1 ENERGY. "
                + "Combined with your ability in trait BRAINS (6), your contribution has a rating of 7.");
        Phone.press("OK");
        Phone.menu("DAY 1");
        Phone.pick("Issues");
        Phone.shows("ISSUE", "The water supply");
        Phone.press("CONT");
        Phone.menu("ISSUE");
        // Ignoring after solving withdraws the contribution: energy is back to 5 and issueEnergy
        // to 0, so the next day's results report that no work was done.
        Phone.pick("Ignore");
        Phone.menu("DAY 1");
        assertEquals(5, game().energy);
        assertEquals(0, game().issueEnergy);
    }

    @Test
    public void c_challengeTryDeclineHelpThenNoEnergy() {
        Phone.pick("*Challenge");
        Phone.shows("IMMUNITY", "Build a raft from driftwood and race it around the lagoon.\nTYPE: SKILL\n");
        Phone.press("CONT");
        Phone.menu("IMMUNITY");
        assertEquals("Try|Decline|Help|", Phone.text());
        Phone.pick("Help");
        Phone.shows("HELP", "It is your choice to participate or not.");
        Phone.press("OK");
        Phone.menu("IMMUNITY");
        Phone.pick("Try");
        Phone.shows("IMMUNITY", "USE ENERGY: 1\nRange: 1-5");
        // 2 energy plus SKILL 2 gives a rating of 4. Decline afterwards refunds the energy, as the
        // value of 5 shows, and the star returns on Challenge.
        Phone.enter("OK", 2);
        Phone.shows("IMMUNITY", "You have taken the immunity challenge! You spent 2 ENERGY. "
                + "Combined with your ability in trait SKILL (2), you have a rating of 4.");
        Phone.press("OK");
        Phone.menu("DAY 1");
        Phone.pick("Challenge");
        Phone.shows("IMMUNITY", "Build a raft");
        Phone.press("CONT");
        Phone.menu("IMMUNITY");
        Phone.pick("Decline");
        Phone.menu("DAY 1");
        assertEquals(5, game().energy);
        Phone.pick("*Challenge");
        Phone.shows("IMMUNITY", "Build a raft");
        Phone.press("CONT");
        Phone.menu("IMMUNITY");
        Phone.pick("Try");
        Phone.shows("IMMUNITY", "USE ENERGY: 1\nRange: 1-5");
        // Spending all 5 energy leaves none, so Issues then opens the NO ENERGY screen instead of
        // the issue.
        Phone.enter("OK", 5);
        Phone.shows("IMMUNITY", "You have taken the immunity challenge! You spent 5 ENERGY.");
        Phone.press("OK");
        Phone.menu("DAY 1");
        Phone.pick("Issues");
        Phone.shows("NO ENERGY", "You start to act, but fatigue overcomes you.");
        Phone.press("OK");
        Phone.menu("DAY 1");
    }

    @Test
    public void d_broadcastReachesEveryOtherPlayer() {
        // Users 2, 3 and 4 are the three other players. One broadcast must raise each of their
        // unread counts by exactly one.
        int[] before = {Phone.server.vendor.unread(2), Phone.server.vendor.unread(3), Phone.server.vendor.unread(4)};
        Phone.pick("Broadcast");
        Phone.box("ENTER MESSAGE");
        Phone.enter("SEND", "Good luck, all.");
        assertEquals("Message sent to 3 players.", Phone.alert());
        Phone.menu("DAY 1");
        for (int id = 2; id <= 4; id++) {
            assertEquals(before[id - 2] + 1, Phone.server.vendor.unread(id));
        }
    }

    @Test
    public void e_sendMsgFromAPlayersActionsReachesThatPlayer() {
        // Moss is user 4, so only that count is checked.
        int before = Phone.server.vendor.unread(4);
        Phone.pick("Interact");
        Phone.menu("PICK PLAYER");
        Phone.pick("Moss");
        Phone.waitFor("Moss");
        Phone.press("CONT");
        Phone.menu("Moss");
        Phone.pick("Send Msg");
        Phone.box("ENTER MESSAGE");
        Phone.enter("SEND", "Truce?");
        assertEquals("Message sent.", Phone.alert());
        Phone.menu("Moss");
        assertEquals(before + 1, Phone.server.vendor.unread(4));
        Phone.press("EXIT");
        Phone.menu("DAY 1");
    }

    @Test
    public void f_actionsThatFailedToSaveAreOfferedAgainOnLeaving() {
        // With the network off, the aid to Rex is not saved, and leaving the day menu then offers
        // to save it. The network is back on before OK, so the save succeeds.
        Phone.network(false);
        Phone.pick("Interact");
        Phone.menu("PICK PLAYER");
        Phone.pick("Rex");
        Phone.waitFor("Rex");
        Phone.press("CONT");
        Phone.menu("Rex");
        Phone.pick("Aid");
        Phone.waitFor("AID");
        Phone.press("OK");
        Phone.menu("Rex");
        Phone.press("EXIT");
        Phone.menu("DAY 1");
        Phone.press("EXIT");
        Phone.shows("SAVE?", "Some previous actions have not yet been saved.");
        Phone.network(true);
        Phone.press("OK");
        assertEquals("All actions have been saved!", Phone.alert());
        Phone.menu("OUTLAST!");
    }

    @Test
    public void g_theNextDayOpensWithItsResults() {
        // One of Ivy's 2 votes is this player's oust from test a, and Rex gets none.
        Phone.nextDay();
        Phone.shows("RESULTS", "OUSTING: \nIvy was ousted with 2 votes.\nVOTING: \n2 Ivy\n1 Moss\n1 "
                + AppMidlet.accountName + "\n0 Rex\n");
        Phone.press("CONT");
        // leaving the ousting results tells the server that they were seen
        assertTrue(Phone.until(() -> serverPhase().equals("3")));
        // Energy: 0 was left after the 5-energy challenge; adding 1 for sleep, 1 for aiding and
        // ousting and 1 in aid from Rex makes 3.
        Phone.shows("RESULTS", "ENERGY: \nYou ended yesterday with 0 energy and gained 1 point as you slept.\n"
                + "You gain 1 point for aiding and ousting actions.\nYou received 1 in aid from:\nRex\n"
                + "Your new energy level is 3.\nAID RESULTS:\n2 Rex\n1 " + AppMidlet.accountName + "\n0 Moss\n");
        Phone.press("CONT");
        // The issue needed 20 and got 19 without any effort from this player, who ignored it, so
        // it was not resolved.
        Phone.shows("RESULTS", "ISSUE: \nYou did not work to solve the issue.\nRESOLUTION: \n"
                + "Needing a combined 20 points of effort, 19 was secured.\nThe issues was not resolved");
        Phone.press("CONT");
        // This player's 7 is the 5 energy spent on the second try plus SKILL 2. Rex's 8 wins the
        // contest and his immunity for day 2.
        Phone.shows("RESULTS", "IMMUNITY CONTEST: \nRex won the Raft Race with a rating of 8.\nRESOLUTION: \n"
                + "Rex cannot be ousted tomorrow.\nRATING: \n8 Rex\n7 " + AppMidlet.accountName + "\n5 Moss\n");
        Phone.press("CONT");
        Phone.shows("RESULTS", "KARMA: \nYour Karma increased from 0 to 3.");
        assertTrue(Phone.text(), Phone.text().endsWith("Karma changes today were:\n4\n4\n3\n"));
        Phone.press("OK");
        // On day 2 the stars are gone from Challenge and Issues, and Results is added; its menu
        // reopens each result page. CANCEL and EXIT each go back one level.
        Phone.menu("DAY 2");
        assertEquals("Results|My Stats|*Interact|Challenge|Issues|Broadcast|", Phone.text());
        Phone.pick("Results");
        Phone.menu("RESULTS");
        assertEquals("Ousting|Energy|Issues|Immunity|Karma|", Phone.text());
        Phone.pick("Immunity");
        Phone.shows("RESULTS", "IMMUNITY CONTEST: ");
        Phone.press("CANCEL");
        Phone.menu("RESULTS");
        Phone.press("EXIT");
        Phone.menu("DAY 2");
    }

    @Test
    public void h_theFinalThreeHaveNoContestsAndTheImmuneCannotBeOusted() {
        // With three players left there is no challenge or issue. The immune Rex is marked with a
        // star and has no Oust action.
        Phone.pick("Challenge");
        Phone.shows("IMMUNITY", "It is now down to the final three");
        Phone.press("OK");
        Phone.menu("DAY 2");
        Phone.pick("Issues");
        Phone.shows("ISSUE", "It is now down to the final three");
        Phone.press("OK");
        Phone.menu("DAY 2");
        Phone.pick("*Interact");
        Phone.menu("PICK PLAYER");
        assertEquals("Moss|*Rex|", Phone.text());
        Phone.pick("*Rex");
        Phone.waitFor("Rex");
        assertTrue(Phone.text(), Phone.text().endsWith("\n*IMMUNE*"));
        Phone.press("CONT");
        Phone.menu("Rex");
        assertEquals("Aid|Send Msg|Help|", Phone.text());
        Phone.pick("Aid");
        Phone.waitFor("AID");
        Phone.press("OK");
        Phone.menu("Rex");
        Phone.press("EXIT");
        Phone.menu("DAY 2");
    }

    @Test
    public void i_leavingWithoutAnOustVoteWarns() {
        // Leaving a day without an oust vote shows a warning first, and CONT returns to the day.
        Phone.press("EXIT");
        Phone.shows("WARNING", "You have not voted to oust anyone from the game!");
        Phone.press("CONT");
        Phone.menu("DAY 2");
        Phone.interact("Moss", "Oust");
        Phone.menu("DAY 2");
        // Waits until the oust vote has been saved, so that leaving goes straight back to the main
        // menu.
        assertTrue(Phone.until(() -> !game().savePending));
        Phone.press("EXIT");
        Phone.menu("OUTLAST!");
    }

    @Test
    public void j_theFinalRoundMakesAChampion() {
        // Moss is eliminated, leaving this player and Rex. The higher KARMA + BRAINS + WILL score,
        // here 18 to 14, wins.
        Phone.nextDay();
        Phone.shows("FINALIST", "You have made the final round! Moss was eliminated. Only you and Rex remain!");
        assertTrue(Phone.text(), Phone.text().contains("both BRAINS and WILL"));
        Phone.press("CONT");
        Phone.shows("CHAMPION", "Congrats! You have outlasted all of the others and won the game! "
                + "Final score (KARMA + BRAINS + WILL) was 18 to 14. You earned 1000 kBucks for the win and now have 1000.");
        // The win adds 1000 kBucks and counts in My Wins. With the game over, Play offers a new
        // one.
        Phone.press("OK");
        Phone.menu("OUTLAST!");
        Phone.pick("My Wins");
        Phone.shows("WINS", "You have 1 wins from 1 attempts.");
        Phone.press("OK");
        Phone.menu("OUTLAST!");
        Phone.pick("Play");
        Phone.waitFor("NEW GAME");
    }
}
