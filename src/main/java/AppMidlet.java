/*
 * Keeps the application's shared state in static fields (the running midlet, its Display, the
 * saved account and counters) so screens and request threads can reach it without a reference.
 * startApp fills instance and display, so it must run before showAlert or sendRequest are used.
 * The account is saved to and loaded from one record in a record store whose name depends on the
 * application name and version. Subclasses supply the error and completion callbacks that request
 * handling reports to.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// base midlet: shared display, account storage and request helpers
public abstract class AppMidlet extends MIDlet {

    public static AppMidlet instance;
    /**
     * Null until startApp runs; showAlert and sendRequest dereference it.
     */
    public static Display display;
    public static String appName;
    public static String recordName;
    /**
     * Stays -1 until loadAccount finds a record or saveAccount adds one; after that saveAccount
     * overwrites that record instead of adding another.
     */
    private static int recordId = -1;
    /**
     * Zero means no account: RequestTask.buildUrl adds the account query only when this is
     * non-zero.
     */
    public static int accountId = 0;
    public static String accountName;
    public static String accountSecret;
    public static String accountKey;
    public static int unreadCount = 0;
    public static int kBucks = 0;

    // params here are different for each application
    public AppMidlet(String appName, String version) {
        AppMidlet.appName = appName;
        // The version is part of the store name, so each version opens its own store and does not
        // read an account saved under another version.
        recordName = appName + " " + version;
    }
    
    public abstract String getKBucksInfo();

    public void startApp() {
        instance = this;
        // Set on every start, so the static helpers always use the display of the current midlet.
        display = Display.getDisplay(instance);

        // resume operation
        if(MessengerScreen.activeChat != null)
            MessengerScreen.activeChat.startChatPolling();
    }

    public void pauseApp() {
        // pause chat polling
        if(MessengerScreen.activeChat != null)
            MessengerScreen.activeChat.chatThread = null;
    }

    public void destroyApp(boolean unconditional) {
        // ensure chat polling thread is dead
        if(MessengerScreen.activeChat != null) {
            // The thread is copied before the field is cleared so it can still be joined, which
            // blocks until it ends; an interrupt just stops the wait.
            Thread th = MessengerScreen.activeChat.chatThread;
            MessengerScreen.activeChat.chatThread = null;
            try {
                if(th != null)
                    th.join();
            } catch (InterruptedException ie) {
            }
        }
    }

    public final void quit() {
        try {
            // notifyDestroyed does not call destroyApp, so the chat-thread join above does not run
            // on this path.
            notifyDestroyed();
        } catch (Exception e) {
        }
    }

    public abstract void onRequestError(RequestTask task);

    public abstract void onError(java.lang.Exception error);

    // call this when you're done i.e. regardless of how the request went
    public abstract void onRequestDone();

    // a response comes in with list of lines. 0th line is "OK" or "AUTH" or "ERROR"
    // 1st line is an optional message for the user. 2nd line onward plain results
    public void onResponse(String toptext) {
        onRequestDone();
    }

    // poll for messages
    public void onMessage(String message) {
        onRequestDone();
    }

    // convenient alert for the user
    public static void showAlert(String message) {
        Alert alert = new Alert(AppMidlet.appName);
        // With FOREVER the alert stays until the user dismisses it; the two-argument form then
        // shows nextDisplayable instead of returning to the previous screen.
        alert.setTimeout(Alert.FOREVER);
        alert.setString(message);
        display.setCurrent(alert);
    }

    public static void showAlert(String message, Displayable nextDisplayable) {
        Alert alert = new Alert(AppMidlet.appName);
        alert.setTimeout(Alert.FOREVER);
        alert.setString(message);
        display.setCurrent(alert, nextDisplayable);
    }

    // save the account info
    public static void saveAccount() throws Exception {
        ByteArrayOutputStream bkos = null;
        DataOutputStream dos = null;
        RecordStore rms = null;
        try {
            bkos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bkos);
            // The field order int, name, secret, key must match the reads in loadAccount. writeUTF
            // cannot write null, so all three strings must be set before saving.
            dos.writeInt(accountId);
            dos.writeUTF(accountName);
            dos.writeUTF(accountSecret);
            dos.writeUTF(accountKey);
            byte[] data = bkos.toByteArray();
            bkos.close();
            bkos = null;
            dos.close();
            dos = null;
            rms = RecordStore.openRecordStore(recordName, true);
            // For example, a first save with no loaded record adds record data and stores its new
            // id, and a later save replaces that same record.
            if(recordId == -1)
                recordId = rms.addRecord(data, 0, data.length);
            else
                rms.setRecord(recordId, data, 0, data.length);
        } finally {
            try {
                if(rms != null)
                    rms.closeRecordStore();
            } catch(javax.microedition.rms.RecordStoreException re) {
            }
        }
    }

    // load the account if present
    public static void loadAccount() throws Exception {
        ByteArrayInputStream bkis = null;
        DataInputStream dis = null;
        RecordStore rms = null;
        try {
            // Opened without create, so a missing store raises RecordStoreNotFoundException, which
            // is ignored and leaves the account fields unchanged.
            rms = RecordStore.openRecordStore(recordName, false);
            RecordEnumeration re = rms.enumerateRecords(null, null, false);
            if(re.numRecords() > 0) {
                // Only the first record the enumeration returns is read; saveAccount keeps at most
                // one record through recordId.
                recordId = re.nextRecordId();
                byte[] data = rms.getRecord(recordId);
                bkis = new ByteArrayInputStream(data);
                dis = new DataInputStream(bkis);
                accountId = dis.readInt();
                accountName = dis.readUTF();
                accountSecret = dis.readUTF();
                accountKey = dis.readUTF();
            }
            re.destroy();
            if(bkis != null)
                bkis.close();
            bkis = null;
            if(dis != null)
                dis.close();
            dis = null;
        } catch(RecordStoreNotFoundException e) {
        } finally {
            try {
                if(rms != null)
                    rms.closeRecordStore();
            } catch(javax.microedition.rms.RecordStoreException re) {
            }
        }
    }

    // alias for constructing arrays of two strings
    public static String[] pair(String s1, String s2) {
        String[] re = new String[2];
        re[0] = s1;
        re[1] = s2;
        return re;
    }

    /**
     * Any request still marked current is cancelled by RequestTask.enqueue, so its result is
     * dropped and the new one takes over.
     */
    public static void sendRequest(RequestTask task) {
        // display a message saying request sent
        Displayable d = display.getCurrent();
        // Only Screen subclasses have a settable title here, so a Canvas or no display gets no
        // feedback; the title is not restored by this method.
        if(d != null && (d instanceof Screen)) {
            ((Screen) d).setTitle("Sending...");
        }
        RequestTask.enqueue(task);
    }
}
