import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;

/** Runs the MIDlet in the headless emulator, with the stand-in servers, and works its screens as a user does. */
final class Phone {

    static StubServer server;
    private static int port;
    /** The URLs the MIDlet handed to the device, oldest first. */
    private static final List<String> opened = new ArrayList<>();
    private static int urlsSeen;

    static void start() throws Exception {
        server = new StubServer();
        port = server.start();
        System.setProperty("java.awt.headless", "true");
        Message.addListener((level, title, text, throwable) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                synchronized (opened) {
                    opened.add(text.substring(prefix.length()));
                }
            }
        });
        Thread emulator = new Thread(() -> Headless.main(
                new String[] {"--rms", "memory", "--appclassloader", "system", "OutlastMIDlet"}));
        emulator.setDaemon(true);
        emulator.start();
        menu("GamesPortal");
        // the phone's menu, where the MIDlet starts again once it has ended
        Launcher.addMIDletEntry(new MIDletEntry("OUTLAST!", OutlastMIDlet.class));
    }

    /** Starts the emulator, then Play, the ads and Continue: the game's main menu, logged in. */
    static void startGame() throws Exception {
        start();
        play();
        menu("OUTLAST!");
    }

    /** From the launcher menu through the ads to the game. */
    static void play() {
        toSponsors();
        press("Continue");
    }

    /** From the launcher menu to the sponsors, once Continue is offered. */
    static void toSponsors() {
        pick("Play");
        ads();
    }

    /** The ads' notice (only with the first plays), then the sponsors, once Continue is offered. */
    static void ads() {
        if (waitFor("ADS", "Please wait...", "Sponsored by").getTitle().equals("ADS")) {
            press("OK");
        }
        waitFor("Sponsored by");
    }

    /** Back to the game's main menu, where each test of a running game begins. */
    static void home() {
        AppMidlet.instance.onRequestDone();
        menu("OUTLAST!");
    }

    /** Waits for the game day's end, then Play: END OF DAY, whose OK fetches the next day. */
    static void nextDay() {
        sleep(Math.max(0, ((OutlastMIDlet) AppMidlet.instance).deadlineMillis - System.currentTimeMillis() + 100));
        home();
        pick("Play");
        waitFor("END OF DAY");
        press("OK");
    }

    /** From the day's menu, aids or ousts a player, and back to the day's menu. */
    static void interact(String player, String action) {
        pick(text().contains("*Interact") ? "*Interact" : "Interact");
        menu("PICK PLAYER");
        pick(player);
        waitFor(player);
        press("CONT");
        menu(player);
        pick(action);
        waitFor(action.toUpperCase());
        press("OK");
        menu(player);
        press("EXIT");
    }

    /** Ends the MIDlet through the game's Exit and the launcher's, then starts it again from the phone's menu. */
    static void restart() {
        AppMidlet before = AppMidlet.instance;
        press("EXIT");
        ads();
        press("Continue");
        menu("GamesPortal");
        pick("Exit");
        ended();
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        until(() -> Display.getDisplay(launcher).getCurrent() != null);
        MIDletBridge.getMIDletAccess(launcher).getDisplayAccess().commandAction(
                javax.microedition.lcdui.List.SELECT_COMMAND, Display.getDisplay(launcher).getCurrent());
        until(() -> AppMidlet.instance != before);
        menu("GamesPortal");
    }

    /** Waits for the MIDlet to end: the emulator shows its own launcher. */
    static void ended() {
        if (!until(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher)) {
            fail("the MIDlet did not end");
        }
    }

    /** Another phone on the same servers: sends a request with this kal and returns the reply's lines. */
    static String[] request(String kal, String path, String... params) throws IOException {
        StringBuilder url = new StringBuilder("http://wap.vendor.example/" + path + ".kff?kal=" + kal);
        for (int i = 0; i < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            return body.toString("UTF-8").split("\n", -1);
        }
    }

    /** Cuts this machine off the servers, or joins it again. */
    static void network(boolean up) {
        System.setProperty("http.proxyPort", up ? String.valueOf(port) : "1");
    }

    /** Registers another phone's account; returns its kal. */
    static String register(String name) throws IOException {
        String[] reply = request("", "portal/j/reg", "username", name, "password", "secret");
        return reply[2] + "-" + reply[3] + "-x";
    }

    /** Logs another phone in; returns its kal. */
    static String login(String name, String password) throws IOException {
        String[] reply = request("", "portal/j/login", "username", name, "password", password);
        return reply[2] + "-" + reply[3] + "-x";
    }

    /** This phone's kal, for looking at its account as the server sees it. */
    static String kal() {
        return AppMidlet.accountKey + "-" + AppMidlet.accountId + "-x";
    }

    /** Polls the condition for 10 s at the most. */
    static boolean until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); sleep(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    static Displayable current() {
        return AppMidlet.display == null ? null : AppMidlet.display.getCurrent();
    }

    private static boolean titled(String title) {
        Displayable d = current();
        return d != null && !(d instanceof Alert) && title.equals(d.getTitle());
    }

    private static String showing() {
        return current() == null ? "none" : current().getTitle() + ": " + text();
    }

    /** Waits for a screen, not an alert, with one of these titles. */
    static Displayable waitFor(String... titles) {
        if (!until(() -> Arrays.stream(titles).anyMatch(Phone::titled))) {
            fail("waited for " + String.join(" or ", titles) + ", but the screen is " + showing());
        }
        return current();
    }

    /** Waits for a list with this title (the loading screen shares the main menu's). */
    static void menu(String title) {
        screen(javax.microedition.lcdui.List.class, title);
    }

    /** Waits for a text box with this title (the recipient's list and box share theirs). */
    static void box(String title) {
        screen(TextBox.class, title);
    }

    private static void screen(Class<?> type, String title) {
        if (!until(() -> titled(title) && type.isInstance(current()))) {
            fail("waited for the " + type.getSimpleName() + " " + title + ", but the screen is " + showing());
        }
    }

    /** Waits for the screen with this title to show this text first (lists and forms may share a title). */
    static void shows(String title, String start) {
        if (!until(() -> titled(title) && text().startsWith(start))) {
            fail("waited for " + title + ": " + start + "..., but the screen is " + showing());
        }
    }

    /** Waits for an alert and dismisses it; returns its text. */
    static String alert() {
        if (!until(() -> current() instanceof Alert)) {
            fail("no alert, the screen is " + showing());
        }
        Alert alert = (Alert) current();
        press("OK");
        until(() -> current() != alert);
        return alert.getString();
    }

    /** Waits for the next URL that the MIDlet hands to the device. */
    static String nextUrl() {
        if (!until(() -> {
            synchronized (opened) {
                return opened.size() > urlsSeen;
            }
        })) {
            fail("no URL was handed to the device");
        }
        synchronized (opened) {
            return opened.get(urlsSeen++);
        }
    }

    static void press(String label) {
        Displayable d = current();
        Command[] found = new Command[1];
        // a command may be added just after the title that was waited for
        until(() -> {
            try {
                Method commands = Displayable.class.getDeclaredMethod("getCommands");
                commands.setAccessible(true);
                for (Object c : (Vector<?>) commands.invoke(d)) {
                    if (((Command) c).getLabel().equals(label)) {
                        found[0] = (Command) c;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return found[0] != null;
        });
        if (found[0] == null) {
            fail("no " + label + " on " + showing());
        }
        fire(found[0], d);
    }

    /** Picks the first row of the current list that starts with this text. */
    static void pick(String row) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(row)) {
                list.setSelectedIndex(i, true);
                fire(javax.microedition.lcdui.List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no " + row + " on " + showing());
    }

    private static void fire(Command c, Displayable d) {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().commandAction(c, d);
    }

    /** Fills the text box, or the form's fields and gauges in order, then presses the command. */
    static void enter(String command, Object... values) {
        Displayable d = current();
        if (d instanceof TextBox) {
            ((TextBox) d).setString((String) values[0]);
        } else {
            Form form = (Form) d;
            for (int i = 0, v = 0; i < form.size() && v < values.length; i++) {
                Item item = form.get(i);
                if (item instanceof TextField) {
                    ((TextField) item).setString((String) values[v++]);
                } else if (item instanceof Gauge) {
                    ((Gauge) item).setValue((Integer) values[v++]);
                }
            }
        }
        press(command);
    }

    /** What the screen shows: a list's rows, a form's items, a text box's or an alert's text. */
    static String text() {
        Displayable d = current();
        StringBuilder sb = new StringBuilder();
        if (d instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.getString(i)).append('|');
            }
        } else if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                sb.append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem) {
                    sb.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    sb.append(((TextField) item).getString());
                }
            }
        } else if (d instanceof TextBox) {
            sb.append(((TextBox) d).getString());
        } else if (d instanceof Alert) {
            sb.append(((Alert) d).getString());
        }
        return sb.toString();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
