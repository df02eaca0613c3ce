import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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
    /** The URLs the MIDlet handed to the device, oldest first. */
    static final List<String> opened = new ArrayList<>();
    private static int urlsSeen;

    static void start() throws Exception {
        server = new StubServer();
        server.start();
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
        waitFor("GamesPortal");
        // the phone's menu, where the MIDlet starts again once it has ended
        Launcher.addMIDletEntry(new MIDletEntry("OUTLAST!", OutlastMIDlet.class));
    }

    /** Starts the emulator, then Play, the ads and Continue: the game's main menu, logged in. */
    static void startGame() throws Exception {
        start();
        play();
        menu("OUTLAST!");
    }

    /** Waits for a list with this title (the loading screen shares the main menu's). */
    static void menu(String title) {
        screen(javax.microedition.lcdui.List.class, title);
    }

    /** Waits for a text box with this title (the recipient's list and box share theirs). */
    static void box(String title) {
        screen(TextBox.class, title);
    }

    /** Waits for the screen with this title to show this text first (lists and forms may share a title). */
    static void shows(String title, String start) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(20)) {
            if (current() != null && title.equals(current().getTitle()) && text().startsWith(start)) {
                return;
            }
        }
        fail("waited for " + title + ": " + start + "..., but the screen is " + current().getTitle() + ": " + text());
    }

    private static void screen(Class<?> type, String title) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(20)) {
            if (type.isInstance(current()) && title.equals(current().getTitle())) {
                return;
            }
        }
        waitFor(title);
        fail("the screen " + title + " is not a " + type.getSimpleName() + ": " + text());
    }

    /** Waits for the next URL that the MIDlet hands to the device. */
    static String nextUrl() {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(20)) {
            synchronized (opened) {
                if (opened.size() > urlsSeen) {
                    return opened.get(urlsSeen++);
                }
            }
        }
        fail("no URL was handed to the device");
        return null;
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

    /** Another phone on the same servers: sends a request with this kal and returns the reply's lines. */
    static String[] request(String kal, String path, String... params) throws IOException {
        StringBuilder url = new StringBuilder("http://wap.vendor.example/" + path + ".kff?kal=" + kal);
        for (int i = 0; i < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            return new String(readAllBytes(in), "UTF-8").split("\n", -1);
        }
    }

    /** Registers another phone's account; returns its kal. */
    static String register(String name) throws IOException {
        String[] reply = request("", "portal/j/reg", "username", name, "password", "secret");
        return reply[2] + "-" + reply[3] + "-x";
    }

    /** This phone's kal, for looking at its account as the server sees it. */
    static String kal() {
        return AppMidlet.accountKey + "-" + AppMidlet.accountId + "-x";
    }

    /** Back to the game's main menu, where each test of a running game begins. */
    static void home() {
        AppMidlet.instance.onRequestDone();
        menu("OUTLAST!");
    }

    /** Logs another phone in; returns its kal. */
    static String login(String name, String password) throws IOException {
        String[] reply = request("", "portal/j/login", "username", name, "password", password);
        return reply[2] + "-" + reply[3] + "-x";
    }

    private static byte[] readAllBytes(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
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
        for (long end = System.currentTimeMillis() + 10000; Display.getDisplay(launcher).getCurrent() == null
                && System.currentTimeMillis() < end; ) {
            sleep(20);
        }
        MIDletBridge.getMIDletAccess(launcher).getDisplayAccess().commandAction(
                javax.microedition.lcdui.List.SELECT_COMMAND, Display.getDisplay(launcher).getCurrent());
        for (long end = System.currentTimeMillis() + 10000; AppMidlet.instance == before
                && System.currentTimeMillis() < end; ) {
            sleep(20);
        }
        menu("GamesPortal");
    }

    /** Waits for the MIDlet to end: the emulator shows its own launcher. */
    static void ended() {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(20)) {
            if (MIDletBridge.getCurrentMIDlet() instanceof Launcher) {
                return;
            }
        }
        fail("the MIDlet did not end");
    }

    static Displayable current() {
        return AppMidlet.display == null ? null : AppMidlet.display.getCurrent();
    }

    /** Waits, 10 s at the most, for a screen with one of these titles. */
    static Displayable waitFor(String... titles) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            for (String title : titles) {
                if (d != null && !(d instanceof Alert) && title.equals(d.getTitle())) {
                    return d;
                }
            }
            sleep(20);
        }
        Displayable d = current();
        fail("waited for " + String.join(" or ", titles) + ", but the screen is "
                + (d == null ? "none" : d.getTitle() + ": " + text(d)));
        return null;
    }

    /** Waits for an alert and dismisses it; returns its text. */
    static String alert() {
        long end = System.currentTimeMillis() + 10000;
        while (!(current() instanceof Alert) && System.currentTimeMillis() < end) {
            sleep(20);
        }
        if (!(current() instanceof Alert)) {
            fail("no alert, the screen is " + current().getTitle() + ": " + text(current()));
        }
        Alert alert = (Alert) current();
        press("OK");
        return alert.getString();
    }

    static void press(String label) {
        Displayable d = current();
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            // a command may be added just after the title that was waited for
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(20)) {
                for (Object c : (Vector<?>) commands.invoke(d)) {
                    if (((Command) c).getLabel().equals(label)) {
                        fire((Command) c, d);
                        return;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        fail("no " + label + " on " + d.getTitle() + ": " + text(d));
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
        fail("no " + row + " on " + list.getTitle() + ": " + text(list));
    }

    private static void fire(Command c, Displayable d) {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().commandAction(c, d);
    }

    /** Fills the text box, or the form's fields and gauges in order, then presses OK or the given command. */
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

    /** What the screen shows: a list's rows, a form's items, a text box's text. */
    static String text(Displayable d) {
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

    static String text() {
        return text(current());
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
