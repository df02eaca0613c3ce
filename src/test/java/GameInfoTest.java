/*
 * Checks the About screen and each rules page of the game's main menu. RULES pairs each page title
 * with the start of its text, in menu order, and ruleItem turns a title into its menu label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameInfoTest {

    private static final String[][] RULES = {
        {"OVERVIEW", "Outlast is a multiplayer game."},
        {"ENERGY", "ENERGY is used to try for immunity or to solve an issue."},
        {"KARMA", "The more involved you are the better your KARMA."},
        {"OUSTING", "Each day one player is ousted from the game"},
        {"IMMUNITY", "Win the immunity challenge and you cannot be voted off"}
    };

    @BeforeClass
    public static void launch() throws Exception {
        Phone.startGame();
    }

    @Before
    public void atTheMainMenu() {
        Phone.home();
    }

    @Test
    public void aboutAndItsInfo() {
        Phone.pick("About");
        Phone.shows("OUTLAST! 1.01 ", "Isolated from the outside world, 8 to 16 players");
        Phone.press("INFO");
        Phone.waitFor("INFO");
        // The build is fixed, while the runtime fields vary and are matched loosely.
        assertTrue(Phone.text(), Phone.text().matches("Who: " + AppMidlet.accountId + "\nBuild: k0010010003\n"
                + "Configuration: .*\nEncoding: .*\nLocale: .*\nPlatform: .*\nProfiles: .*\n"));
        Phone.press("OK");
        Phone.menu("OUTLAST!");
    }

    @Test
    public void rulesFromTheListAndOneAfterAnother() {
        for (int i = 0; i < RULES.length; i++) {
            Phone.pick("Rules");
            Phone.menu("RULES");
            assertEquals("Overview|Energy|Karma|Ousting|Immunity|", Phone.text());
            Phone.pick(ruleItem(i));
            Phone.shows(RULES[i][0], RULES[i][1]);
            // Only the last page's soft key is OK; the others offer CANCEL, and both return to the
            // main menu.
            Phone.press(i < RULES.length - 1 ? "CANCEL" : "OK");
            Phone.menu("OUTLAST!");
        }
        Phone.pick("Rules");
        Phone.menu("RULES");
        Phone.pick("Overview");
        // Starting from Overview, CONT steps through the pages in RULES order up to Immunity,
        // which ends with OK.
        for (int i = 0; i < RULES.length - 1; i++) {
            Phone.shows(RULES[i][0], RULES[i][1]);
            Phone.press("CONT");
        }
        Phone.shows("IMMUNITY", RULES[4][1]);
        Phone.press("OK");
        Phone.menu("OUTLAST!");
    }

    private static String ruleItem(int i) {
        // For example, OUSTING becomes Ousting.
        return RULES[i][0].charAt(0) + RULES[i][0].substring(1).toLowerCase();
    }
}
