/*
 * Creates a game through the setup screens, then checks day 1 both live and from the stored
 * snapshot after a restart. Each test continues from where the previous one left the phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game from its setup to its first day, and its snapshot over a restart. One path, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameSetupTest {

    @BeforeClass
    public static void launch() throws Exception {
        Phone.startGame();
    }

    @Test
    public void a_anUnreachableServerShowsTheErrorWithItsInfo() {
        // With the network off, Play fails on its first request, get_game, and INFO shows the
        // exception, the state and the request. The (?s) flag lets .* match across the report's
        // lines.
        Phone.network(false);
        Phone.pick("Play");
        Phone.shows("ERROR", "Unable to communicate with server.");
        Phone.network(true);
        Phone.press("INFO");
        Phone.waitFor("ERROR INFO");
        assertTrue(Phone.text(), Phone.text().matches("(?s)Exception: java\\.net\\.ConnectException- .*\nState: 1\n"
                + "Request: outlast/j/get_game\nWho: " + AppMidlet.accountId + "Build: k0010010003.*"));
        Phone.press("OK");
        Phone.menu("OUTLAST!");
    }

    @Test
    public void b_withNoGamePlaySetsOneUp() {
        Phone.pick("Play");
        Phone.waitFor("NEW GAME");
        Phone.press("OK");
        Phone.waitFor("PREPARE");
        Phone.press("OK");
        Phone.waitFor("SET SKILL: 5");
        Phone.enter("OK", 0);
        assertEquals("All traits must be 1 or higher.", Phone.alert());
        // A trait of 0 is refused and the prompt stays open. With skill 2, brains can range from 1
        // to 12.
        Phone.enter("OK", 2);
        Phone.waitFor("SET BRAINS: 5");
        assertEquals("Range: 1-12", Phone.text());
        Phone.enter("OK", 0);
        assertEquals("All traits must be 1 or higher.", Phone.alert());
        Phone.enter("OK", 6);
        Phone.waitFor("CONFIRM");
        // Will is what remains: skill 2 and brains 6 give will 7.
        assertEquals("YOUR TRAITS\n Skill: 2\n Brains: 6\n Will: 7\nAre you happy with these settings?", Phone.text());
        // NO goes back to the prompts with the chosen values in their titles, and OK keeps them.
        Phone.press("NO");
        Phone.waitFor("SET SKILL: 2");
        Phone.press("OK");
        Phone.waitFor("SET BRAINS: 6");
        Phone.press("OK");
        Phone.waitFor("CONFIRM");
        Phone.press("YES");
        Phone.box("BIOGRAPHY");
        Phone.enter("OK", "Loves islands.");
        Phone.waitFor("WAIT GAME");
        Phone.press("OK");
        Phone.menu("OUTLAST!");
    }

    @Test
    public void c_theGameBeginsWithTheWelcomeOnDayOne() {
        Phone.pick("Play");
        // The first Play after setup shows the end of day before the welcome. On day 1 every
        // action item is starred.
        Phone.waitFor("END OF DAY");
        Phone.press("OK");
        Phone.waitFor("WELCOME");
        Phone.press("OK");
        Phone.menu("DAY 1");
        assertEquals("My Stats|*Interact|*Challenge|*Issues|Broadcast|", Phone.text());
        Phone.pick("My Stats");
        Phone.waitFor("MY STATS");
        assertTrue(Phone.text(), Phone.text().startsWith("TRAITS: \n Skill: 2\n Brains: 6\n Will: 7\n Energy: 5\n"));
        Phone.press("OK");
        Phone.menu("DAY 1");
    }

    @Test
    public void d_afterARestartPlayShowsTheSavedDayWithoutTheServer() {
        Phone.home();
        Phone.restart();
        Phone.play();
        Phone.menu("OUTLAST!");
        // The network is turned off only after the restart, so Play must reach day 1 and the same
        // stats from the stored game without a request.
        Phone.network(false);
        Phone.pick("Play");
        Phone.menu("DAY 1");
        Phone.pick("My Stats");
        Phone.waitFor("MY STATS");
        assertTrue(Phone.text(), Phone.text().startsWith("TRAITS: \n Skill: 2\n Brains: 6\n Will: 7\n Energy: 5\n"));
        Phone.network(true);
    }
}
