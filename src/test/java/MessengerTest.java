/*
 * These tests work the messenger screens against the stub servers: paging and opening messages,
 * the message options, sending to a buddy or to a name that is looked up, chatrooms, and a poll
 * that is answered late. One emulator runs for the whole class, and @Before brings each test to
 * the MESSENGER menu. Accounts made with Phone.register play the second phone: they send through
 * Phone.request, and then check what the server recorded for them or for this phone's kal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessengerTest {

    @BeforeClass
    public static void launch() throws Exception {
        Phone.startGame();
    }

    @Before
    public void atTheMessenger() {
        Phone.home();
        Phone.pick("*Messenger");
        Phone.menu("MESSENGER");
    }

    /**
     * Phone.request splits with limit -1, which keeps a trailing empty element when the body ends
     * in a newline, so length - 2 is then the last real line. The tests compare that line with the
     * count of unread messages.
     */
    private static String unread(String kal) throws Exception {
        String[] reply = Phone.request(kal, "messenger/j/list", "bx", "0", "view", "0");
        return reply[reply.length - 2];
    }

    @Test
    public void readMessagesPageBySevenAndOfferTheirOptions() throws Exception {
        String pal = Phone.register("Pal3");
        // Eight notes is one more than a page of seven, so note 1 has to move to the second page.
        for (int i = 1; i <= 8; i++) {
            Phone.request(pal, "messenger/j/send", "whoto", "" + AppMidlet.accountId, "msgtext", "note " + i, "view", "0");
        }
        Phone.pick("Read Msgs");
        Phone.menu("MESSAGES");
        // The newest message comes first. The leading '*' marks an unread message, since note 1
        // loses it once it has been opened.
        assertEquals("<< Back|*Pal3: note 8|*Pal3: note 7|*Pal3: note 6|*Pal3: note 5|*Pal3: note 4|*Pal3: note 3|"
                + "*Pal3: note 2|More >>|", Phone.text());
        Phone.pick("More >>");
        Phone.menu("MESSAGES");
        // The second page holds the last note and then the welcome message, whose text is cut
        // short with "...".
        assertEquals("<< Previous|*Pal3: note 1|*Admin: Welcome to the messe...|<< Back|", Phone.text());
        Phone.pick("*Pal3: note 1");
        Phone.waitFor("MESSAGE");
        // Phone.text joins each form item's label with its text, so the date and sender read as
        // "DATE:  …FROM:  Pal3" followed by the body.
        assertTrue(Phone.text(), Phone.text().matches("DATE:  \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\dFROM:  Pal3 note 1"));
        Phone.press("OPTIONS");
        Phone.menu("MESSAGE OPTIONS");
        assertEquals("Delete|Reply|Befriend|Banish|", Phone.text());
        Phone.pick("Reply");
        Phone.waitFor("ENTER MESSAGE");
        // the form encoding keeps what it escapes
        Phone.enter("SEND", "Thanks & see you at 5:30, 100%+ caf\u00e9 \u263a");
        assertEquals("Message sent.", Phone.alert());
        Phone.menu("MESSENGER");
        // The reply reached Pal3 as exactly one unread message.
        assertEquals("1", unread(pal));
        String[] inbox = Phone.request(pal, "messenger/j/list", "bx", "0", "view", "0");
        String[] read = Phone.request(pal, "messenger/j/read", "msgid", inbox[4].substring(0, inbox[4].indexOf(',')));
        assertEquals("Thanks & see you at 5:30, 100%+ caf\u00e9 \u263a", read[7]);

        Phone.pick("Read Msgs");
        Phone.menu("MESSAGES");
        Phone.pick("*Pal3: note 8");
        Phone.waitFor("MESSAGE");
        Phone.press("OPTIONS");
        Phone.menu("MESSAGE OPTIONS");
        Phone.pick("Befriend");
        assertEquals("Pal3 is now your buddy.", Phone.alert());
        Phone.menu("MESSAGE OPTIONS");
        Phone.pick("Banish");
        assertEquals("Pal3 has been banished.", Phone.alert());
        Phone.menu("MESSAGE OPTIONS");
        Phone.pick("Delete");
        Phone.menu("MESSAGES");
        // Once note 8 is deleted, the page shifts up and note 1 joins it without its '*', because
        // it was read earlier.
        assertEquals("<< Back|*Pal3: note 7|*Pal3: note 6|*Pal3: note 5|*Pal3: note 4|*Pal3: note 3|*Pal3: note 2|"
                + "Pal3: note 1|More >>|", Phone.text());
        // A kal has the form key-id-x, so split("-")[1] is Pal3's id. The server's buddy and ban
        // lists hold "id,name" lines.
        String pal3 = pal.split("-")[1] + ",Pal3";
        assertTrue(Arrays.asList(Phone.request(Phone.kal(), "portal/j/gbuds", "bx", "0")).contains(pal3));
        assertTrue(Arrays.asList(Phone.request(Phone.kal(), "portal/j/gbans", "bx", "0")).contains(pal3));
    }

    @Test
    public void sendToABuddyOrToANameLookedUpFirst() throws Exception {
        String pal = Phone.register("Pal4");
        // The buddy is added on the server, so Pick Buddy has Pal4 to list.
        Phone.request(Phone.kal(), "portal/j/abud", "bname", "Pal4");
        Phone.pick("Send Msg");
        Phone.menu("MSG TO:");
        Phone.pick("Pick Buddy");
        Phone.menu("BUDDIES");
        // The buddy list has a Back row above its names and one below them.
        assertEquals("<< Back|Pal4|<< Back|", Phone.text());
        Phone.pick("Pal4");
        Phone.waitFor("ENTER MESSAGE");
        Phone.enter("SEND", "hi pal");
        assertEquals("Message sent.", Phone.alert());
        Phone.menu("MESSENGER");
        assertEquals("1", unread(pal));

        Phone.pick("Send Msg");
        Phone.menu("MSG TO:");
        Phone.pick("Enter Name");
        // The recipient list and the text box share the title MSG TO:, so the wait has to require
        // the TextBox type.
        Phone.box("MSG TO:");
        Phone.enter("OK", "Nobody");
        // An unknown name gives an alert and then the same box again for another try.
        assertEquals("No user named 'Nobody'.", Phone.alert());
        Phone.box("MSG TO:");
        // The lower-case "pal4" is expected to find Pal4, as FOUND USER confirms.
        Phone.enter("OK", "pal4");
        Phone.waitFor("FOUND USER");
        Phone.press("OK");
        Phone.waitFor("ENTER MESSAGE");
        Phone.enter("SEND", "again");
        assertEquals("Message sent.", Phone.alert());
        Phone.menu("MESSENGER");
        assertEquals("2", unread(pal));
    }

    @Test
    public void chatroomShowsItsLinesAndPollsForNewOnes() throws Exception {
        String pal = Phone.register("Pal5");
        // Pal5 joins Strategy and says hello, which gives that room the count of 1 shown in
        // parentheses.
        Phone.request(pal, "messenger/j/chat", "room", "Strategy", "last", "0");
        Phone.request(pal, "messenger/j/chatsend", "msgtext", "hello");
        Phone.pick("Chatrooms");
        Phone.menu("CHATROOMS");
        assertEquals("<< Back|Lobby (0)|Outlast (0)|Strategy (1)|Help (0)|<< Back|", Phone.text());
        Phone.pick("Strategy");
        Phone.waitFor("Strategy");
        // The room shows its lines newest first, each ending in "\n".
        assertEquals("Pal5: hello\n", Phone.text());
        Phone.press("CHAT");
        Phone.waitFor("ENTER MESSAGE");
        Phone.enter("SEND", "hi all");
        Phone.waitFor("Strategy");
        String mine = AppMidlet.accountName + ": hi all\n";
        // The room refreshes only by polling, so the text is awaited instead of read at once.
        waitForChat(mine + "Pal5: hello\n");
        Phone.request(pal, "messenger/j/chatsend", "msgtext", "welcome");
        // Pal5's line, sent from outside the room, must appear at the top on a later poll.
        waitForChat("Pal5: welcome\n" + mine + "Pal5: hello\n");
        Phone.press("CANCEL");
        Phone.menu("MESSENGER");
    }

    @Test
    public void aPollAnsweredAfterLeavingTheRoomLeavesTheNextRequestToItsScreen() throws Exception {
        Phone.pick("Chatrooms");
        Phone.menu("CHATROOMS");
        Phone.pick("Help");
        Phone.waitFor("Help");
        // a slow network: the test answers each connection when it chooses
        try (ServerSocket network = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // With this timeout, accept throws after 10 s rather than hanging if the phone never
            // connects.
            network.setSoTimeout(10000);
            // The phone's requests now reach this socket instead of the stub server, where they
            // wait unanswered.
            System.setProperty("http.proxyPort", String.valueOf(network.getLocalPort()));
            // The first connection is the room's poll, which is held open.
            Socket poll = network.accept();
            Phone.press("CANCEL");
            Phone.menu("MESSENGER");
            Phone.pick("Read Msgs");
            // Leaving the room and choosing Read Msgs sends the list request while the poll is
            // still pending.
            Socket list = network.accept();
            // answer fetches its replies through Phone.request, which uses the same proxy port, so
            // the real server must be restored first.
            Phone.network(true);
            answer(poll, "messenger/j/chat", "last", "0");
            // the poll's reply reaches the messenger first
            Phone.sleep(500);
            answer(list, "messenger/j/list", "bx", "0", "view", "0");
        }
        // The test passes only if the stale poll reply did not take the screen away from the
        // message list.
        Phone.menu("MESSAGES");
    }

    /** Answers the connection with the stand-in server's reply to this request. */
    private static void answer(Socket connection, String path, String... params) throws Exception {
        // Content-Length must count bytes, so the reply lines are joined with "\n" and measured
        // after UTF-8 encoding.
        byte[] body = String.join("\n", Phone.request(Phone.kal(), path, params)).getBytes("UTF-8");
        // The length and Connection: close together let the client read exactly the body and then
        // see the connection end.
        connection.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        connection.getOutputStream().write(body);
        connection.close();
    }

    private static void waitForChat(String lines) {
        // The room is polled every 50 ms for up to 20 s, and on timeout the failure message shows
        // what the room actually shows.
        for (long end = System.currentTimeMillis() + 20000; !Phone.text().equals(lines); Phone.sleep(50)) {
            assertTrue("the room shows " + Phone.text(), System.currentTimeMillis() < end);
        }
    }
}
