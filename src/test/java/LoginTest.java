import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Logging in: automatically, with the stored account, after a failure, and after a login elsewhere. One path, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @BeforeClass
    public static void launch() throws Exception {
        // The game is left at its main menu and logged in, so the first test starts there.
        Phone.startGame();
    }

    @Test
    public void a_firstStartMakesAnAccountAndTheNextLogsIntoIt() throws Exception {
        String name = AppMidlet.accountName;
        int id = AppMidlet.accountId;
        // The name is passed as the message, so a failed match shows the generated name, for
        // example User4821.
        assertTrue(name, name.matches("User\\d+"));
        // Phone.text ends every list row with '|', so this is the whole main menu in order.
        assertEquals("Play|About|Rules|My Wins|*Messenger|User Options|", Phone.text());
        // The restart is a full exit and relaunch, so reaching OUTLAST! again means the stored
        // name and secret logged in without being asked for.
        Phone.restart();
        Phone.play();
        Phone.menu("OUTLAST!");
        assertEquals(name, AppMidlet.accountName);
        assertEquals(id, AppMidlet.accountId);
        // a login elsewhere with the stored password works too
        Phone.login(name, AppMidlet.accountSecret);
    }

    @Test
    public void b_aPasswordChangedElsewhereFailsTheLoginUntilTheNewOneIsGiven() throws Exception {
        // The second login gives the kal that authorizes the password change.
        String kal = Phone.login(AppMidlet.accountName, AppMidlet.accountSecret);
        // From here the server holds "changed" while the phone still keeps the old secret, so its
        // automatic login must fail.
        Phone.request(kal, "portal/j/spass", "newpass", "changed");
        Phone.restart();
        Phone.play();
        Phone.menu("LOGIN FAILED");
        // Each row already ends in '|', so adding EXIT means the list holds exactly these three
        // rows.
        assertEquals("Try Again|New User|Nickname/password|EXIT", Phone.text() + "EXIT");
        Phone.pick("Nickname/password");
        Phone.waitFor("LOGIN");
        Phone.enter("OK", AppMidlet.accountName, "changed");
        Phone.menu("OUTLAST!");
        // The typed password is stored only once the login with it succeeds.
        assertEquals("changed", AppMidlet.accountSecret);
    }

    @Test
    public void c_anUnreachableServerFailsTheLoginUntilTryAgainOrNewUser() throws Exception {
        int id = AppMidlet.accountId;
        Phone.restart();
        Phone.toSponsors();
        // The proxy port now points at 1, so the login that Continue starts cannot connect.
        Phone.network(false);
        Phone.press("Continue");
        Phone.menu("LOGIN FAILED");
        // The network comes back before Try Again, so the retry with the same account succeeds and
        // the id stays the same.
        Phone.network(true);
        Phone.pick("Try Again");
        Phone.menu("OUTLAST!");
        assertEquals(id, AppMidlet.accountId);

        Phone.restart();
        Phone.toSponsors();
        Phone.network(false);
        Phone.press("Continue");
        Phone.menu("LOGIN FAILED");
        Phone.network(true);
        // New User registers a fresh account instead, so the id changes and a generated User name
        // replaces the old one.
        Phone.pick("New User");
        Phone.menu("OUTLAST!");
        assertNotEquals(id, AppMidlet.accountId);
        assertTrue(AppMidlet.accountName.startsWith("User"));
    }

    @Test
    public void d_aLoginElsewhereAsksToAuthorizeAgain() throws Exception {
        // After this login elsewhere, the test expects the messenger to ask once for
        // authorization. After OK, a second Read Msgs goes straight to MESSAGES.
        Phone.login(AppMidlet.accountName, AppMidlet.accountSecret);
        Phone.pick("*Messenger");
        Phone.menu("MESSENGER");
        Phone.pick("Read Msgs");
        Phone.waitFor("AUTHORIZE");
        Phone.press("OK");
        Phone.menu("OUTLAST!");
        Phone.pick("*Messenger");
        Phone.menu("MESSENGER");
        Phone.pick("Read Msgs");
        Phone.menu("MESSAGES");
    }
}
