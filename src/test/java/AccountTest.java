/*
 * Drives the User Options screens on the emulated phone and checks what they change on the server:
 * buddies, banishment, unread counts, nickname, password and login. Each test starts at the
 * account menu, which is titled with the current account name and which @Before reaches from the
 * home menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** User Options. In order, since the last ones change the account. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {

    @BeforeClass
    public static void launch() throws Exception {
        Phone.startGame();
    }

    @Before
    public void atTheAccountMenu() {
        Phone.home();
        Phone.pick("User Options");
        Phone.menu(AppMidlet.accountName);
    }

    /**
     * Asks the messenger list for the current account and reads the unread count from the
     * second-to-last field of the reply. Test b compares this count before and after a send to see
     * whether the message arrived.
     */
    private static int unread() throws Exception {
        String[] reply = Phone.request(Phone.kal(), "messenger/j/list", "bx", "0", "view", "0");
        return Integer.parseInt(reply[reply.length - 2]);
    }

    @Test
    public void a_buddiesAreAddedListedAndRemoved() throws Exception {
        // Creates a second user, Bud6, so that there is an existing nickname to befriend. An
        // unknown name is refused first.
        Phone.register("Bud6");
        Phone.pick("My Buddies");
        Phone.menu("MY BUDDIES");
        assertEquals("Befriend|List|Remove|Help|", Phone.text());
        Phone.pick("Befriend");
        Phone.box("NEW BUDDY");
        Phone.enter("OK", "Nobody");
        assertEquals("No user named 'Nobody'.", Phone.alert());
        Phone.box("NEW BUDDY");
        Phone.enter("OK", "Bud6");
        assertEquals("Bud6 is now your buddy.", Phone.alert());
        Phone.menu("MY BUDDIES");
        Phone.pick("List");
        Phone.menu("BUDDIES");
        // The list puts the buddies between two Back entries, so an empty list shows only the two
        // Backs, as the check after removal expects.
        assertEquals("<< Back|Bud6|<< Back|", Phone.text());
        Phone.pick("Bud6");
        Phone.shows("MY BUDDIES", "Befriend|");
        Phone.pick("Remove");
        Phone.menu("REMOVE BUDDY");
        Phone.pick("Bud6");
        Phone.menu("MY BUDDIES");
        Phone.pick("List");
        Phone.menu("BUDDIES");
        assertEquals("<< Back|<< Back|", Phone.text());
        Phone.pick("<< Back");
        Phone.shows("MY BUDDIES", "Befriend|");
        Phone.pick("Help");
        Phone.shows("BUDDIES", "Use buddies to keep track of friends");
        Phone.press("OK");
        Phone.menu("MY BUDDIES");
    }

    @Test
    public void b_aBanishedUsersMessagesDoNotArriveUntilRestored() throws Exception {
        // register returns the new user's identity, which the requests below use to send as Ban7
        // to this account's id.
        String ban = Phone.register("Ban7");
        Phone.pick("Banished");
        Phone.menu("BANISHED");
        assertEquals("Banish|List|Restore|Help|", Phone.text());
        Phone.pick("Banish");
        Phone.box("BANISH");
        Phone.enter("OK", "Ban7");
        assertEquals("Ban7 has been banished.", Phone.alert());
        Phone.menu("BANISHED");
        int before = unread();
        Phone.request(ban, "messenger/j/send", "whoto", "" + AppMidlet.accountId, "msgtext", "spam", "view", "0");
        // While Ban7 is banished, the message leaves the unread count unchanged. After Restore,
        // the same kind of send raises it by exactly one.
        assertEquals(before, unread());
        Phone.pick("List");
        Phone.menu("BANISHED");
        assertEquals("<< Back|Ban7|<< Back|", Phone.text());
        Phone.pick("<< Back");
        Phone.shows("BANISHED", "Banish|");
        Phone.pick("Restore");
        Phone.menu("RESTORE");
        Phone.pick("Ban7");
        Phone.menu("BANISHED");
        Phone.request(ban, "messenger/j/send", "whoto", "" + AppMidlet.accountId, "msgtext", "hello", "view", "0");
        assertEquals(before + 1, unread());
        Phone.pick("Help");
        Phone.shows("BANISHMENT", "You may banish users who you wish to ignore.");
        Phone.press("OK");
        Phone.menu("BANISHED");
    }

    @Test
    public void c_kBucksAndHelpTexts() {
        Phone.pick("kBucks");
        Phone.waitFor("KBUCKS");
        assertTrue(Phone.text(), Phone.text().startsWith("You have 0 kBucks."));
        assertTrue(Phone.text(), Phone.text().endsWith("Outlast! doesn't allow you to use kBucks, but you earn 1000 "
                + "with each win, which can be used in other Brightfen games."));
        Phone.press("OK");
        Phone.menu(AppMidlet.accountName);
        Phone.pick("Accounts Help");
        Phone.shows("ACCOUNTS", "New users receive an account with a nickname like 'User00123'.");
        Phone.press("OK");
        Phone.menu(AppMidlet.accountName);
        Phone.home();
        Phone.pick("*Messenger");
        Phone.menu("MESSENGER");
        Phone.pick("Help");
        Phone.shows("MESSENGER", "Communicate with other Brightleaf players");
        Phone.press("OK");
        Phone.shows("MESSENGER", "Read Msgs");
    }

    @Test
    public void d_setNicknameOnceAndSetPassword() {
        // Set Nickname is offered before the rename, and the menu checked after it no longer lists
        // it, so a nickname can be set only once. Rex is refused as already taken.
        assertTrue(Phone.text().contains("|Set Nickname|"));
        Phone.pick("Set Nickname");
        Phone.box("NEW NICKNAME");
        Phone.enter("OK", "Rex");
        assertEquals("The nickname 'Rex' is taken.", Phone.alert());
        Phone.box("NEW NICKNAME");
        Phone.enter("OK", "Hero9");
        assertEquals("Your nickname is now Hero9.", Phone.alert());
        Phone.menu("Hero9");
        assertEquals("My Buddies|Banished|kBucks|Set Password|Switch Accounts|New Account|Accounts Help|", Phone.text());
        Phone.pick("Set Password");
        Phone.box("NEW PASSWORD");
        Phone.enter("OK", "pw9");
        assertEquals("Your password has been changed.", Phone.alert());
        Phone.menu("Hero9");
        // Kept to compare after the restart: the account id must be unchanged, and the stored
        // secret must be pw9.
        int id = AppMidlet.accountId;
        // the next start logs in with the new name and password
        Phone.home();
        Phone.restart();
        Phone.play();
        Phone.menu("OUTLAST!");
        assertEquals(id, AppMidlet.accountId);
        assertEquals("pw9", AppMidlet.accountSecret);
    }

    @Test
    public void e_switchAccountsAndNewAccount() throws Exception {
        Phone.register("Pal10");
        Phone.pick("Switch Accounts");
        Phone.waitFor("LOGIN");
        // The wrong password is refused and the login form stays open. The password secret then
        // logs in as Pal10, whose name becomes the menu title.
        Phone.enter("OK", "Pal10", "wrong");
        assertEquals("Wrong nickname or password.", Phone.alert());
        Phone.waitFor("LOGIN");
        Phone.enter("OK", "Pal10", "secret");
        Phone.menu("Pal10");
        Phone.pick("New Account");
        Phone.waitFor("NEW ACCOUNT");
        // New Account refuses a taken nickname in the same way Set Nickname does. It then creates
        // Neo10, switches to it, and the new name and password can log in.
        Phone.enter("OK", "Pal10", "pw");
        assertEquals("The nickname 'Pal10' is taken.", Phone.alert());
        Phone.waitFor("NEW ACCOUNT");
        Phone.enter("OK", "Neo10", "pw");
        assertEquals("Account Neo10 created.", Phone.alert());
        Phone.menu("Neo10");
        Phone.login("Neo10", "pw");
    }
}
