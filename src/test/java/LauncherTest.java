/*
 * Checks each job of the launcher's menu: links that open portal or studio URLs, Tell-A-Friend by
 * SMS and email, and the purchase and activation menus. Each test starts at the GamesPortal menu
 * and checks opened URLs through Phone.nextUrl.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The launcher's menu jobs, each from its menu and back to it. */
public class LauncherTest {

    /**
     * Base addresses that the opened links must start with.
     */
    private static final String PORTAL = "http://www.games-portal.example";
    private static final String STUDIO = "http://www.game-studio.example";

    @BeforeClass
    public static void launch() throws Exception {
        Phone.start();
    }

    @Before
    public void atTheLauncherMenu() {
        Phone.menu("GamesPortal");
    }

    @Test
    public void linksOpenTheirUrls() {
        Phone.pick("Rate It");
        // Rate It carries no kuid, unlike the later links.
        assertEquals(PORTAL + "/wap/review_edit.html?product_id=0&instance_id=0", Phone.nextUrl());
        Phone.pick("Cool Stuff");
        String coolStuff = Phone.nextUrl();
        // Dots are escaped for the regex, and the kuid is two groups of digits joined by a dash.
        assertTrue(coolStuff, coolStuff.matches(PORTAL.replace(".", "\\.") + "/wap/other\\.html\\?referrer_inst_id=0&kuid=\\d+-\\d+"));
        // Keeps kuid= together with its value, so the later links can be checked to carry the same
        // id.
        String kuid = coolStuff.substring(coolStuff.indexOf("kuid="));
        Phone.pick("Latest Version?");
        assertEquals(PORTAL + "/wapdir/Application/0/?src=check_latest&referrer_inst_id=0&" + kuid, Phone.nextUrl());
        Phone.pick("More Free Games");
        Phone.menu("FREE GAMES");
        Phone.pick("Featured Games");
        assertEquals(PORTAL + "/wapdir/Applications/Games/?sort=Featured&referrer_inst_id=0&" + kuid, Phone.nextUrl());
        Phone.pick("Online Games");
        assertEquals(PORTAL + "/wap/online.html?gnor=&referrer_inst_id=0&" + kuid, Phone.nextUrl());
        Phone.pick("Back");
        Phone.menu("GamesPortal");
        Phone.pick("Premium Games");
        Phone.menu("PREMIUM GAMES");
        Phone.pick("Categories/Features");
        // The premium categories link goes to the studio address rather than the portal.
        assertEquals(STUDIO + "/wap/filters.html?ptype=Application&rcat=Games&referrer_inst_id=0&" + kuid, Phone.nextUrl());
        Phone.pick("Back");
    }

    @Test
    public void tellAFriendBySmsAndEmail() {
        Phone.pick("Tell-A-Friend");
        Phone.menu("TELL A FRIEND");
        Phone.pick("Send SMS");
        Phone.waitFor("PHONE #");
        Phone.enter("OK", "+15550100");
        assertEquals("SMS sent!", Phone.alert());
        Phone.menu("GamesPortal");
        // The sent message is kept in Connection.SENT: element 0 is the sms: address, and element
        // 1 is the text, a portal link with the referrer and a kuid.
        String[] sms = org.microemu.cldc.sms.Connection.SENT.get(0);
        assertEquals("sms://+15550100", sms[0]);
        assertTrue(sms[1], sms[1].startsWith(PORTAL + "/wapdir/Application/0/?src=sms_friend&referrer_inst_id=0&kuid="));

        Phone.pick("Tell-A-Friend");
        Phone.menu("TELL A FRIEND");
        Phone.pick("Send Email");
        Phone.waitFor("SEND EMAIL:");
        // An empty To address keeps the email form open. The From address typed here is kept and
        // filled in the next time, as the form text checked below shows.
        Phone.enter("OK", "", "me@home.example");
        Phone.waitFor("SEND EMAIL:");
        Phone.enter("OK", "friend@home.example", "me@home.example");
        assertTrue(Phone.nextUrl().startsWith(PORTAL + "/wap/email.html?to=friend@home.example&from=me@home.example&referrer_inst_id=0&kuid="));
        assertEquals("Sending email!", Phone.alert());
        Phone.menu("GamesPortal");
        Phone.pick("Tell-A-Friend");
        Phone.menu("TELL A FRIEND");
        Phone.pick("Send Email");
        Phone.waitFor("SEND EMAIL:");
        assertEquals("ToFrom (optional)me@home.example", Phone.text());
        Phone.press("Cancel");
    }

    @Test
    public void purchaseMenu() {
        Phone.pick("Purchase Game");
        Phone.menu("BUY GAME");
        Phone.pick("Pay On Phone");
        String buy = Phone.nextUrl();
        // The buy link ends in a code that starts with 01, and Pay Online must show the same code
        // after 0-.
        assertTrue(buy, buy.matches(STUDIO.replace(".", "\\.") + "/wap/buy\\.html\\?referrer_inst_id=0&kuid=\\d+-\\d+&code=01\\d+"));
        Phone.pick("Pay Online");
        Phone.waitFor("PAY ONLINE");
        assertTrue(Phone.text(), Phone.text().contains("0-" + buy.substring(buy.indexOf("code=") + 5) + "\n"));
        Phone.press("OK");
        Phone.menu("ACTIVATE");
        Phone.pick("Back");
        Phone.menu("BUY GAME");
        Phone.pick("Why Pay?");
        assertTrue(Phone.alert().startsWith("If you buy this game, you will no longer see or download ads."));
        Phone.menu("BUY GAME");
        Phone.pick("Payment Help");
        assertTrue(Phone.alert().startsWith("Payment or activation problems?"));
        Phone.menu("BUY GAME");
        Phone.pick("Back");
    }

    @Test
    public void activationIsRefused() {
        Phone.pick("Purchase Game");
        Phone.menu("BUY GAME");
        // Auto-activation fails without payment and a made-up key is refused, so ads stay enabled
        // and Purchase Game stays on the menu.
        Phone.pick("Activate");
        Phone.menu("ACTIVATE");
        Phone.pick("Auto-Activate");
        assertEquals("Unable to complete activation. Network failure, or no payment received.", Phone.alert());
        Phone.menu("ACTIVATE");
        Phone.pick("Enter Key Manually");
        Phone.waitFor("KEY CODE");
        Phone.enter("OK", "12345");
        assertEquals("Invalid key.", Phone.alert());
        Phone.waitFor("KEY CODE");
        Phone.press("Cancel");
        Phone.menu("BUY GAME");
        Phone.pick("Back");
        Phone.menu("GamesPortal");
        assertTrue(AdSupportedLauncher.adsEnabled);
        assertTrue(Phone.text().contains("|Purchase Game|"));
    }
}
