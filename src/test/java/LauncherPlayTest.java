/*
 * Walks through the ad-supported launcher around the game: the ads notice, the sponsor screen, the
 * game's main menu, and the resume menu after the game exits. Each test continues from the screen
 * the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play through the ads into the game, and the game's Exit back through the launcher: one path, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherPlayTest {

    @BeforeClass
    public static void launch() throws Exception {
        Phone.start();
    }

    @Test
    public void a_cancelOnTheAdsNoticeReturnsToTheMenu() {
        Phone.pick("Play");
        Phone.waitFor("ADS");
        Phone.press("Cancel");
        Phone.menu("GamesPortal");
    }

    @Test
    public void b_sponsorsCountDownAndPickingOneOpensItsUrl() {
        Phone.pick("Play");
        Phone.waitFor("ADS");
        Phone.press("OK");
        // Waits for the countdown title to go from 5 to 4 before reading the list of sponsors.
        Phone.waitFor("Sponsored by (5)", "Sponsored by (4)");
        assertEquals("Island Outfitters|Campfire Radio|Tribe Snacks|", Phone.text());
        Phone.waitFor("Sponsored by");
        Phone.pick("Campfire Radio");
        assertEquals("http://www.campfire-radio.example/", Phone.nextUrl());
    }

    @Test
    public void c_continueStartsTheGame() throws Exception {
        // the game's store without its record, as an add that failed leaves it
        javax.microedition.rms.RecordStore.openRecordStore("Outlast_game", true).closeRecordStore();
        // Continue must start the game despite the empty store and give a new User account.
        Phone.press("Continue");
        Phone.menu("OUTLAST!");
        assertEquals("Play|About|Rules|My Wins|*Messenger|User Options|", Phone.text());
        assertTrue(AppMidlet.accountName.startsWith("User"));
    }

    @Test
    public void d_theGamesExitShowsTheAdsThenTheResumeMenuWhoseExitEndsTheMidlet() {
        Phone.press("EXIT");
        Phone.waitFor("ADS");
        Phone.press("OK");
        Phone.waitFor("Sponsored by");
        Phone.press("Continue");
        // After the game, the launcher's menu starts with Exit, and picking it ends the MIDlet.
        Phone.menu("GamesPortal");
        assertEquals("Exit|Purchase Game|Rate It [link]|Tell-A-Friend|More Free Games|Premium Games|"
                + "Cool Stuff [link]|Latest Version? [link]|", Phone.text());
        Phone.pick("Exit");
        Phone.ended();
    }
}
