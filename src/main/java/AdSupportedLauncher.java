/*
 * Drives a phone launcher that sits in front of a game. It offers a main menu, an ad step before
 * play, sharing by SMS or a web email page, browser links to game catalogues, and a paid
 * activation that turns ads off. A single instance is created by start2 and cleared by exitApp;
 * its constructor loads a small persisted record, and the record is saved again whenever play
 * count, activation, email or sponsor state changes. Each show* method sets screenState before
 * displaying a screen, and commandAction dispatches on that state. Network and SMS work runs on a
 * new thread whose run method picks its task from screenState, so the state must be set before the
 * thread starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class AdSupportedLauncher implements CommandListener, Runnable {

    private static final String APP_NAME          = "GamesPortal";
    private static final String RECORD_STORE      = "kal_fp2";
    private static final String APPLICATION_URL   = "http://www.games-portal.example";
    private static final String OTHER_URL         = "http://www.game-studio.example";

    //--------------------------------
    // Commands

    private static final Command okCommand       = new Command("OK", Command.OK, 0);
    /**
     * Both this and okCommand use type OK at priority 0. commandAction tells them apart by
     * reference: continueCommand is only added to the sponsor list, once its countdown ends.
     */
    private static final Command continueCommand = new Command("Continue", Command.OK, 0);
    private static final Command cancelCommand   = new Command("Cancel", Command.CANCEL, 1);
    private static final Command buyNowCommand   = new Command("Buy Now!", Command.OK, 0);
    private static final Command exitCommand      = new Command("Exit", Command.CANCEL, 1);

    //--------------------------------
    // Menus

    private static final String PURCHASE_GAME_LABEL  = "Purchase Game";   
    /**
     * Menu labels are compared with == in commandAction. That works because each menu array holds
     * these same constant references, so any new entry must reuse a constant rather than an equal
     * literal.
     */
    private static final String PLAY_LABEL           = "Play";
    private static final String RATE_IT_LABEL        = "Rate It [link]";
    private static final String TELL_A_FRIEND_LABEL  = "Tell-A-Friend";
    private static final String MORE_FREE_GAMES_LABEL= "More Free Games";
    private static final String PREMIUM_GAMES_LABEL  = "Premium Games";
    private static final String COOL_STUFF_LABEL     = "Cool Stuff [link]";
    private static final String LATEST_VERSION_LABEL = "Latest Version? [link]";
    private static final String EXIT_LABEL           = "Exit";    

    // Start menu while ads are enabled - with purchase option...
    private static final String[] fullMainMenu =
        new String[] {
            PLAY_LABEL,
            PURCHASE_GAME_LABEL,
            RATE_IT_LABEL,
            TELL_A_FRIEND_LABEL,
            MORE_FREE_GAMES_LABEL,
            PREMIUM_GAMES_LABEL,
            COOL_STUFF_LABEL,
            LATEST_VERSION_LABEL,
            EXIT_LABEL
        };

    // Start menu once the game is paid for - no purchase option...
    private static final String[] mainMenu =
        new String[] {
            PLAY_LABEL,
            RATE_IT_LABEL,
            TELL_A_FRIEND_LABEL,            
            MORE_FREE_GAMES_LABEL,
            PREMIUM_GAMES_LABEL,             
            COOL_STUFF_LABEL,
            EXIT_LABEL
        }; 

    // Menu on resume while ads are enabled
    private static final String[] activatedFullMenu =
        new String[] { 
            EXIT_LABEL,
            PURCHASE_GAME_LABEL,
            RATE_IT_LABEL,
            TELL_A_FRIEND_LABEL,
            MORE_FREE_GAMES_LABEL,
            PREMIUM_GAMES_LABEL,
            COOL_STUFF_LABEL,
            LATEST_VERSION_LABEL
        }; 

    // Menu on resume once the game is paid for
    private static final String[] activatedMenu =
        new String[] { 
            EXIT_LABEL,             
            RATE_IT_LABEL,
            TELL_A_FRIEND_LABEL,
            MORE_FREE_GAMES_LABEL,
            PREMIUM_GAMES_LABEL,
            COOL_STUFF_LABEL
        }; 

    /**
     * BACK_LABEL is shared by several menus and always sits in the last slot, so a selection that
     * matches no other label falls through to the back branch.
     */
    private static final String BACK_LABEL          = "Back";
    private static final String SEND_SMS_LABEL      = "Send SMS";
    private static final String SEND_EMAIL_LABEL    = "Send Email";

    /**
     * Shown by showShareMenu; commandAction maps the selected index straight into this array, so
     * the order here is the order on screen.
     */
    private static final String[] shareMenu =
        new String[] {
            SEND_SMS_LABEL,
            SEND_EMAIL_LABEL,
            BACK_LABEL
        };

    /**
     * Entries marked [link] open the browser through platformRequest, which can end the MIDlet;
     * the other entries stay inside the launcher.
     */
    private static final String PAY_ON_PHONE_LABEL  = "Pay On Phone [link]";
    private static final String PAY_ONLINE_LABEL    = "Pay Online";
    private static final String ACTIVATE_LABEL      = "Activate (after payment)";
    private static final String WHY_PAY_LABEL       = "Why Pay?";
    private static final String PAYMENT_HELP_LABEL  = "Payment Help";

    /**
     * Indexed directly by the selection in the STATE_BUY_MENU branch. The final else there covers
     * BACK_LABEL.
     */
    private static final String[] paymentMenu =
        new String[] { 
            PAY_ON_PHONE_LABEL,
            PAY_ONLINE_LABEL,
            ACTIVATE_LABEL,
            WHY_PAY_LABEL,
            PAYMENT_HELP_LABEL,
            BACK_LABEL
        }; 

    /**
     * Auto-activation asks the server for the key on a background thread; manual entry checks a
     * typed key locally against the same formula.
     */
    private static final String AUTO_ACTIVATE_LABEL   = "Auto-Activate [network]";   
    private static final String ENTER_KEY_LABEL       = "Enter Key Manually";
    /**
     * Indexed by the selection in the STATE_ACTIVATE_MENU branch; BACK returns to the buy menu,
     * not the main menu.
     */
    private static final String[] activationMenu =
        new String[] { 
            AUTO_ACTIVATE_LABEL,
            ENTER_KEY_LABEL,
            BACK_LABEL
        };

    //--------------------------------
    // Free/premium game menus

    private static final String FEATURED_GAMES_LABEL    = "Featured Games [link]";
    /**
     * These labels appear in both the free and the premium lists. Only the base URL chosen in
     * commandAction differs between the two.
     */
    private static final String NEW_GAMES_LABEL         = "New Games [link]";
    private static final String TOP_RATED_GAMES_LABEL   = "Top Rated Games [link]";
    private static final String POPULAR_GAMES_LABEL     = "Popular Games [link]";
    private static final String CATEGORIES_LABEL        = "Categories/Features [link]";
    private static final String SEARCH_LABEL            = "Search [link]";
    private static final String ONLINE_GAMES_LABEL      = "Online Games [link]";

    /**
     * Entry i for i below 7 pairs with gamePaths[i]. BACK_LABEL is the eighth entry and has no
     * path, so it must be handled before gamePaths is indexed.
     */
    private static final String[] gamesMenu =
        new String[] {
            FEATURED_GAMES_LABEL,
            NEW_GAMES_LABEL,
            TOP_RATED_GAMES_LABEL,
            POPULAR_GAMES_LABEL,
            CATEGORIES_LABEL,
            SEARCH_LABEL,
            ONLINE_GAMES_LABEL,
            BACK_LABEL
        };

    /**
     * Every path already carries a query string (a '?'), which is why commandAction appends its
     * parameters with '&'.
     */
    private static final String[] gamePaths =
        new String[] {
            "/wapdir/Applications/Games/?sort=Featured",
            "/wapdir/Applications/Games/?sort=New",
            "/wapdir/Applications/Games/?sort=Rating",
            "/wapdir/Applications/Games/?sort=Popularity",
            "/wap/filters.html?ptype=Application&rcat=Games",
            "/wap/index.html?gnor=",
            "/wap/online.html?gnor="
        };
    
    //--------------------------------
    
    // app state
    private int screenState = STATE_START;
    /**
     * screenState is the only routing key for both commandAction and run. Each show* method sets
     * it before displaying its screen.
     */
    private static final int STATE_START            = 0;
    /**
     * Set only by showError; the next command in this state destroys the app.
     */
    private static final int STATE_EXIT             = 1;
    private static final int STATE_MAIN_MENU        = 2;
    /**
     * While in this state run sends the SMS. A command here cancels the wait by clearing
     * smsPending.
     */
    private static final int STATE_SMS_WAIT         = 3;
    private static final int STATE_SMS_INPUT        = 4;
    private static final int STATE_EMAIL_FORM       = 5;
    private static final int STATE_GAMES_MENU       = 6;
    private static final int STATE_BUY_MENU         = 7;
    private static final int STATE_PAY_ONLINE       = 9;
    
    /**
     * Values 10 to 16 are used by the ad, activation and share flows.
     */
    private static final int STATE_ADS              = 10;
    private static final int STATE_LOADING_ADS      = 11;
    private static final int STATE_SPONSORS         = 12;
    private static final int STATE_KEY_ENTRY        = 13;
    private static final int STATE_ACTIVATE_MENU    = 14;
    private static final int STATE_CHECKING_KEY     = 15;
    private static final int STATE_SHARE_MENU       = 16;

    // Free and premium games lists
    private static final int STATE_GAMES_LIST       = 6;
    /**
     * STATE_GAMES_LIST shares the value 6 with STATE_GAMES_MENU, so either name matches the same
     * state. The ALT value 8 selects the premium list, which uses OTHER_URL as its base.
     */
    private static final int STATE_GAMES_LIST_ALT   = 8;
    
    /**
     * Used for platformRequest, notifyDestroyed and Display lookup. playGame and destroyApp cast
     * it to AppMidlet.
     */
    private MIDlet midlet;
    private int productId;
    private int instanceId;

    // record store data
    private int recordId = -1;
    /**
     * Generated once when no record store exists, then persisted and sent as the kuid parameter on
     * outgoing links.
     */
    private String userId = new String("");
    /**
     * A random value from 0 to 9998 chosen on first run. Both the payment code and the expected
     * activation key are derived from it.
     */
    private int keySalt = 0;
    /**
     * Static, so start2 can read it right after the constructor has loaded it. It becomes false
     * only through a matching activation key, and that change is saved at once.
     */
    public static boolean adsEnabled = true;
    /**
     * Starts at -1 so the constructor's increment yields 0 on a fresh install. Once it reaches 3,
     * showAds skips its explanation screen.
     */
    private int playCount = -1;
    private String fromEmail = new String("");
    /**
     * Filled from the first boolean of the record, which saveState writes from exiting. Stays true
     * when there is no record yet.
     */
    private boolean freshInstall = true;
    /**
     * Set by exitApp before its final save; written as the record's first boolean.
     */
    private boolean exiting = false;
    /**
     * Filled from the record's second boolean, which saveState writes from sponsorViewed.
     */
    private boolean resetFlag = true;
    /**
     * Set by any command on the sponsor screen, and cleared by the constructor when freshInstall
     * or resetFlag is set.
     */
    private boolean sponsorViewed = false;

    // other data
    private String pendingMessage;
    /**
     * Passed to the next Alert and then cleared by show. No code here assigns it, so alerts get no
     * icon.
     */
    private Image alertIcon;
    /**
     * Cleared by exitApp, so the next start2 call builds a new launcher and reloads the record.
     */
    private static AdSupportedLauncher instance = null;
    /**
     * True after a resume; it switches to the menus that start with Exit and makes Continue on the
     * sponsor list return to the menu instead of starting play.
     */
    private boolean activated = false;
    private String phoneNumber;
    /**
     * Cleared when the user cancels the wait screen, so the SMS thread still sends but does not
     * replace whatever screen is now showing.
     */
    private boolean smsPending = false;
    private List sponsorList;
    private boolean loading = false;
    /**
     * Parallel arrays filled by run from the ad response: adTitles[i] is shown in the sponsor list
     * and adUrls[i] is opened when that row is selected.
     */
    private String[] adTitles;
    private String[] adUrls;
    
    /**
     * Returns 2 if an instance already exists. Otherwise it builds one, and returns 1 after
     * showing the main menu when ads are on, or 0 without showing anything when ads are off.
     */
    public static int start2(MIDlet midlet) {
        if (instance == null) {
        	instance = new AdSupportedLauncher(midlet);
            if (adsEnabled) {
                instance.activated = false;
                instance.showMainMenu();
                return 1;
            }
            return 0;
        }
        return 2;
    }
    
    /**
     * With init false it marks the launcher activated, then shows the ad step or, when ads are
     * off, the main menu, and returns true. Any other call returns false. It needs an existing
     * instance.
     */
    public static boolean resume(boolean init) {
        if (!init) {
            instance.activated = true;
        	if (adsEnabled) {
                instance.showAds();
            } else {
                instance.showMainMenu();
            }
            return true;
        }
        if (!init) {
            instance.exitApp();
        }
        return false;
    }
    
    /**
     * Same effect as resume(false): needs an existing instance and always returns true.
     */
    public static boolean resumeApp() {
        instance.activated = true;
    	if (adsEnabled) {
            instance.showAds();
        } else {
            instance.showMainMenu();
        }
        return true;
    }
    
    /**
     * Hands control to the game by calling AppMidlet's startApp. Reached from Play when ads are
     * off, or from Continue on the sponsor list when not activated.
     */
    public void playGame() throws MIDletStateChangeException {
        ((AppMidlet) midlet).startApp();
    }

    /**
     * Delegates to AppMidlet. It is called before notifyDestroyed when leaving from the error
     * screen.
     */
    public void destroyApp(boolean unconditional) {
        ((AppMidlet) midlet).destroyApp(unconditional);
    }
    
    // loads the saved state from the record store
    public AdSupportedLauncher(MIDlet midlet) {
        
        //load state from RMS record
        this.midlet = midlet;
        // Any failure while loading or saving is swallowed, so the launcher still starts, using
        // the field defaults.
        try {
            // When no record store exists, loadState creates an identity and saves it. That first
            // save sets recordId, so the save below overwrites the same record.
            loadState();
            // freshInstall and resetFlag keep their default true when no record was read, so the
            // two flags are reset on first run.
            if (freshInstall || resetFlag) {
                exiting = false;
                sponsorViewed = false;
            }
            // Counts each construction as one launch, e.g. a stored -1 becomes 0 and a stored 2
            // becomes 3, which then lets showAds go straight to loading.
            playCount++;
            saveState();
        } catch (Exception e) {
        }
    }
    
    /**
     * Picks one of four arrays from activated and adsEnabled. commandAction repeats the same
     * choice to turn the selected index back into a label, so the two decisions must stay
     * identical.
     */
    public final void showMainMenu() {
    	screenState = STATE_MAIN_MENU; 
        String[] menu;
        if (activated) {
            if (adsEnabled) {
                menu = activatedFullMenu;
            } else {
                menu = activatedMenu;
            }                
        } else if (adsEnabled) {
            menu = fullMainMenu;   
        } else {
            menu = mainMenu;
        }
        List list = new List(APP_NAME, List.IMPLICIT, menu, null);
    	list.setFitPolicy(List.TEXT_WRAP_ON);
        show (list);
    }
    
    /**
     * Records the exit flag and saves, ignoring failures. Clearing the static instance makes a
     * later start2 construct afresh; callers still call notifyDestroyed themselves.
     */
    private final void exitApp() {
        exiting = true;
        try {
            saveState();
        } catch (Exception e) {}
        // Must come after the save, which runs on this object.
        instance = null;
    }
    
    /**
     * Serialises seven fields in a fixed order (three booleans, two UTF strings, two ints).
     * loadState reads them back in exactly this order, so the two methods must change together.
     */
    private final void saveState() throws Exception {
        ByteArrayOutputStream baos = null;
        DataOutputStream dataStream = null;
        RecordStore recordStore = null;
        try {
            baos = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(baos);
            // The first two booleans come from exiting and sponsorViewed, but loadState reads them
            // into freshInstall and resetFlag.
            dataStream.writeBoolean(exiting);
            dataStream.writeBoolean(sponsorViewed);
            dataStream.writeUTF(userId);
            dataStream.writeInt(keySalt);
            dataStream.writeBoolean(adsEnabled);
            dataStream.writeInt(playCount);
            dataStream.writeUTF(fromEmail);
            byte[] data = baos.toByteArray(); 
            baos.close();
            dataStream.close();
            // Opening with create set to true means the first save on a new device creates the
            // store.
            recordStore = RecordStore.openRecordStore(RECORD_STORE, true);        
            // recordId -1 means no record was found or added yet. addRecord returns the new id, so
            // later saves replace that record rather than adding more.
            if (recordId == -1) {
                recordId = recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(recordId, data, 0, data.length);
            }
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException e) {}
        }        
    }    
    
    /**
     * Reads only the first record the enumeration returns. A missing store throws
     * RecordStoreNotFoundException, which takes the first-run branch below instead of the read.
     */
    private final void loadState() throws Exception {
        ByteArrayInputStream bais = null;
        DataInputStream dataStream = null;
        RecordStore recordStore = null;
        try {
            // Opening without create throws when the store does not exist yet, which leads to the
            // catch block that sets up a new identity.
            recordStore = RecordStore.openRecordStore(RECORD_STORE, false);
            RecordEnumeration enumRecords = recordStore.enumerateRecords(null, null, false);
            // With zero records the fields keep their defaults.
            if (enumRecords.numRecords() > 0) {
                // Remembering this id makes saveState overwrite this record with setRecord.
                recordId = enumRecords.nextRecordId();
                bais = new ByteArrayInputStream(recordStore.getRecord(recordId));
                dataStream = new DataInputStream(bais);
                // The field order here must mirror saveState's writes.
                freshInstall = dataStream.readBoolean();
                resetFlag = dataStream.readBoolean();
                userId = dataStream.readUTF();
                keySalt = dataStream.readInt();
                adsEnabled = dataStream.readBoolean();
                playCount = dataStream.readInt();
                fromEmail = dataStream.readUTF();
            }
            bais.close();
            dataStream.close();
        } catch (RecordStoreNotFoundException fnf) {
            // Builds an identity from the clock and a random value, e.g. a clock of 1000 and a
            // remainder of -42 give "1000-42". Math.abs turns a negative remainder from % into a
            // value from 0 to 9998.
            userId = "" + System.currentTimeMillis() + "-" +
                     Math.abs(new Random().nextInt() % 9999);
            // Uses a separate Random draw, also giving a value from 0 to 9998.
            keySalt = Math.abs(new Random().nextInt() % 9999);
            // Persists the new identity at once; that save creates the store and sets recordId.
            saveState();
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException e) {}
        }
    }

    /**
     * Runs the action for the screen named by screenState. Any exception thrown by a handler moves
     * to the error screen, whose OK then ends the app.
     */
    public final void commandAction(Command c, Displayable d) {
    	try {
	        // STATE_START only holds before the first screen; any command there opens the main
	        // menu.
	        if (screenState == STATE_START) {
	            showMainMenu();
	        } else if (screenState == STATE_EXIT) {
	            // Reached from the error screen set up by showError.
	            destroyApp(true);
	            midlet.notifyDestroyed();
	        } else if (screenState == STATE_MAIN_MENU) {
	        	if (c == List.SELECT_COMMAND) {
                    // The index refers to whichever array showMainMenu displayed, so the branch
                    // below must pick the same array.
                    int i = ((List)d).getSelectedIndex();
                    String label;
                    if (activated) {
                        if (adsEnabled) {
                            label = activatedFullMenu[i];
                        } else {
                            label = activatedMenu[i];
                        }                
                    } else if (adsEnabled) {
                        label = fullMainMenu[i];   
                    } else {
                        label = mainMenu[i];
                    }
	        		// The SMS and email labels are not in any main menu array, so sharing from the
	        		// main menu goes through the TELL_A_FRIEND branch further down.
	        		if (label == SEND_SMS_LABEL) { 
                        showSmsForm();
	            	} else if (label == SEND_EMAIL_LABEL) {
	            		showEmailForm();
	                } else if (label == LATEST_VERSION_LABEL) {
	                	String upgUrl = APPLICATION_URL + "/wapdir/Application/" + productId + "/" +
	                                    "?src=check_latest&referrer_inst_id=" + instanceId + 
                                        "&kuid=" + userId;
	                    // A true result means the MIDlet has to exit before the browser can open
	                    // the link, so the launcher saves and ends itself.
	                    if (midlet.platformRequest(upgUrl)) {
		                    exitApp();
		                    midlet.notifyDestroyed();
		                }
	                } else if (label == MORE_FREE_GAMES_LABEL || label == PREMIUM_GAMES_LABEL) {
                        // The title and state chosen here decide which base URL the games-list
                        // branch builds links from.
                        String panelName;
                        if (label == MORE_FREE_GAMES_LABEL) {
                            // STATE_GAMES_LIST equals STATE_GAMES_MENU, so either name matches the
                            // free list.
                            screenState = STATE_GAMES_LIST;
                            panelName = "FREE GAMES";
                        } else {
                            screenState = STATE_GAMES_LIST_ALT;
                            panelName = "PREMIUM GAMES";
                        }
                        List list = new List(panelName, List.IMPLICIT, gamesMenu, null);
                        list.setFitPolicy(List.TEXT_WRAP_ON);
                        show(list);
	                } else if (label == RATE_IT_LABEL) {	                	
	                	// Passes the product and instance ids so the review page can tell which
	                	// game is being rated.
	                	String rateUrl = APPLICATION_URL + "/wap/review_edit.html?" +
	                                     "product_id=" + productId + "&instance_id=" + instanceId;
	                    if (midlet.platformRequest(rateUrl)) {
		                    exitApp();
		                    midlet.notifyDestroyed();
		                }
	                } else if (label == COOL_STUFF_LABEL) {
                        // The cool-stuff page receives the referrer instance and user id.
                        String otherUrl = APPLICATION_URL + "/wap/other.html?referrer_inst_id=" + instanceId + 
                                          "&kuid=" + userId; 
	                    if (midlet.platformRequest(otherUrl)) {
		                    exitApp();
		                    midlet.notifyDestroyed();
		                }
	                } else if (label == PLAY_LABEL) {
                        // With ads on, play always goes through the ad step, which ends in the
                        // sponsor list before the game starts.
                        if (adsEnabled) {
                            showAds();
                        } else {
                            playGame();
                        }
	                } else if (label == EXIT_LABEL) {
	                	exitApp();
	                	midlet.notifyDestroyed();
	                } else if (label == TELL_A_FRIEND_LABEL){
                        showShareMenu();
	                } else {
                        // The only main-menu label not matched above is PURCHASE_GAME_LABEL, which
                        // opens the payment menu.
                        showBuyMenu();
	                }
	            }
	        } else if (screenState == STATE_SHARE_MENU) {
                if (c == List.SELECT_COMMAND) {
                    // The selected index maps straight into shareMenu; BACK is last and falls to
                    // the final else.
                    String label = shareMenu[((List)d).getSelectedIndex()];
                    if (label == SEND_SMS_LABEL) {
                        showSmsForm();
                    } else if (label == SEND_EMAIL_LABEL) {
                        showEmailForm();
                    } else {
                        showMainMenu();
                    }
                }
            } else if (screenState == STATE_BUY_MENU) {
                if (c == List.SELECT_COMMAND) {
                    String label = paymentMenu[((List)d).getSelectedIndex()];
                    if (label == PAY_ON_PHONE_LABEL) { 
                        // The code parameter is the value from buildPaymentCode, the same code the
                        // server lookup in run sends.
                        String paymentUrl = OTHER_URL + "/wap/buy.html?referrer_inst_id=" + instanceId +
                                "&kuid=" + userId + "&code=" + buildPaymentCode();
                        if (midlet.platformRequest(paymentUrl)) {
                            exitApp();
                            midlet.notifyDestroyed();
                        }
                    } else if (label == PAY_ONLINE_LABEL) {                    
                        showPayOnline();
                    } else if (label == ACTIVATE_LABEL) {
                        showActivateMenu();
                    } else if (label == WHY_PAY_LABEL) {
                        // Setting pendingMessage before showBuyMenu makes show display this text
                        // as a modal alert over a fresh buy menu.
                        pendingMessage = "If you buy this game, you will no longer " +
                                "see or download ads. It's easy - your existing game will " +
                                "be 'activated' - no downloads required!";
                        showBuyMenu();
                    } else if (label == PAYMENT_HELP_LABEL) {
                        pendingMessage = "Payment or activation problems? Contact us at " +
                                "support@games-portal.example.";
                        showBuyMenu();
                    } else {
                        showMainMenu(); 
                    }
                }
            } else if (screenState == STATE_ACTIVATE_MENU) {
                if (c == List.SELECT_COMMAND) {                    
                    String label = activationMenu[((List)d).getSelectedIndex()];
                    if (label == AUTO_ACTIVATE_LABEL) {
                        // Switches to STATE_CHECKING_KEY and starts the thread that queries the
                        // server for the key.
                        checkActivationKey();
                    } else if (label == ENTER_KEY_LABEL) {
                        showKeyEntry();
                    } else {
                        showBuyMenu();
                    }
                }
            } else if (screenState == STATE_GAMES_LIST || screenState == STATE_GAMES_LIST_ALT) {
                if (c == List.SELECT_COMMAND) {
                    // BACK_LABEL is checked first because gamePaths has no entry at its index.
                    String gamesLabel = gamesMenu[((List)d).getSelectedIndex()];
                    if (gamesLabel == BACK_LABEL) {
                        showMainMenu();
                    } else {
                        // The free list (STATE_GAMES_LIST) links to APPLICATION_URL and the
                        // premium list links to OTHER_URL.
                        String url = screenState == STATE_GAMES_LIST ? APPLICATION_URL : OTHER_URL;
                        // The selected index doubles as the gamePaths index, e.g. row 2 (Top
                        // Rated) gives the path sorted by Rating.
                        url += gamePaths[((List)d).getSelectedIndex()] + "&referrer_inst_id=" +      
                               instanceId + "&kuid=" + userId;
                        if (midlet.platformRequest(url)) {
                            exitApp();
                            midlet.notifyDestroyed();
                        }    
                    }
                }
	        } else if (screenState == STATE_SMS_INPUT) {
	        	if (c == okCommand) {
	                // The number is stored in a field because the send happens on the background
	                // thread.
	                phoneNumber = ((TextBox)d).getString();
                    screenState = STATE_SMS_WAIT;
	        		Form sendingMsg = new Form("PLEASE WAIT");
	                sendingMsg.append("Sending SMS to " + phoneNumber + "...");
	                sendingMsg.addCommand(cancelCommand);
                    show(sendingMsg);
	                // Must be set before the thread starts so the thread's result can update the
	                // screen.
	                smsPending = true;
	                // run sees STATE_SMS_WAIT, set just above, and sends the message.
	                new Thread(this).start();
	            } else {
	            	showMainMenu();
	            }
	        } else if (screenState == STATE_EMAIL_FORM) {
	        	if (c == okCommand) {
	            	Form f = (Form) d;
	            	// Item 0 is the To field and item 1 the From field, in the order showEmailForm
	            	// appends them.
	            	String to = ((TextField)f.get(0)).getString().trim();
	            	fromEmail = ((TextField)f.get(1)).getString().trim();
	            	// An empty To address does nothing and leaves the form on screen.
	            	if (to.length() > 0) {
	            		String emailUrl = APPLICATION_URL + "/wap/email.html" + 
		                    "?to=" + to;
	            		emailUrl += "&from=" + fromEmail;	                   
	                    emailUrl += "&referrer_inst_id=" + instanceId;
	                    emailUrl += "&kuid=" + userId;

	                    // The addresses are appended to the query without encoding, and the page
	                    // is opened in the browser.
	                    if (midlet.platformRequest(emailUrl)) {
		                    exitApp();
		                    midlet.notifyDestroyed();
	                    }
	                    
	                    // Saving keeps the From address, so the next email form is pre-filled with
	                    // it.
	                    saveState();
	                    pendingMessage = "Sending email!";
	            	    showMainMenu();
	                } 
	            } else {
	            	showMainMenu();
	            }
	        } else if (screenState == STATE_SMS_WAIT) {
	        	// Any command on the wait screen cancels it. The thread may still send the SMS,
	        	// but it no longer changes the screen.
	        	smsPending = false;
	        	showMainMenu();
	        } else if (screenState == STATE_PAY_ONLINE) {
	        	if (c == okCommand) {
	        		// OK on the pay-online code screen moves to activation, where the user can
	        		// claim the key after paying.
	        		showActivateMenu();
	            } else {
	                showBuyMenu();
	            }
            } else if (screenState == STATE_ADS) {
                // OK on the ad notice starts the download; Cancel returns to the menu without
                // playing.
                if (c == okCommand) {
                    loadAds();
                } else {
                    showMainMenu();
                }
            } else if (screenState == STATE_LOADING_ADS) {
                // Cancelling while ads load returns to the menu. The loader thread checks the
                // state afterwards and does nothing once it has changed.
                showMainMenu();
            } else if (screenState == STATE_SPONSORS) {
                // Any command on the sponsor list counts as viewing it and is saved.
                sponsorViewed = true;
                try {
                    saveState();
                } catch (Exception e) {}
                // Continue only exists after the countdown in run has finished.
                if (c == continueCommand) {
                    if (activated) {
                        showMainMenu();
                    } else {
                        playGame();
                    }
                } else if (c == List.SELECT_COMMAND) {
                    // Rows line up with adUrls because the list was built from adTitles of the
                    // same length.
                    int i = ((List)d).getSelectedIndex();
                    // open sponsor web site...
                    if (midlet.platformRequest(adUrls[i])) {
	                    exitApp();
	                    midlet.notifyDestroyed(); 
	                }
                }
            } else if (screenState == STATE_KEY_ENTRY) {                
                if (c == okCommand) {
                    TextBox keyBox = (TextBox)d;
                    // A non-numeric or empty entry stays 0 and is then compared like any other
                    // value.
                    int keyCode = 0;
                    try {   
                        // TextField.NUMERIC limits input to digits, and parseInt turns the string
                        // into the key.
                        keyCode = Integer.parseInt(keyBox.getString());
                    } catch (NumberFormatException e) {} 
                    // The expected key is productId*3 + keySalt*2, e.g. product 5 and salt 100
                    // give 15 + 200 = 215. run applies the same formula to the key returned by the
                    // server.
                    if (keyCode == (productId * 3) + (keySalt * 2)) {
                        adsEnabled = false;
                        saveState();
                        pendingMessage = "Key accepted - you will no longer have to " +
                                "download advertisements.";
                    } else {
                        pendingMessage = "Invalid key.";
                        // Re-showing the same TextBox keeps the typed text and puts the Invalid
                        // key alert over it.
                        show(keyBox);
                        return;
                    }
                    showMainMenu();
                } else {
                    showBuyMenu();
                }
            } else {
                // States without their own branch, such as STATE_CHECKING_KEY when its wait screen
                // is cancelled, fall back to the main menu.
                showMainMenu();
            }    
	                
	    } catch (Exception e) {
	    	// Handler failures, including saveState and playGame errors, land here.
	    	showError(e);	
	    }
	}

    /**
     * The text box takes up to 20 characters with phone-number input. OK and Cancel are handled in
     * the STATE_SMS_INPUT branch.
     */
    private final void showSmsForm() {
        screenState = STATE_SMS_INPUT;
        TextBox inputBox = new TextBox("PHONE #", "", 20, TextField.PHONENUMBER);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(cancelCommand);
        show(inputBox);
    }

    /**
     * Builds a two-field form whose item order, To then From, is relied on by the STATE_EMAIL_FORM
     * branch.
     */
    private final void showEmailForm() {
        screenState = STATE_EMAIL_FORM;
        Form emailForm = new Form("SEND EMAIL:");
        emailForm.append(new TextField("To", "", 50, TextField.EMAILADDR));
        // Pre-fills the sender with the last saved address.
        emailForm.append(new TextField("From (optional)", fromEmail, 50, TextField.EMAILADDR));
        emailForm.addCommand(okCommand);
        emailForm.addCommand(cancelCommand);
        show(emailForm);
    }

    /**
     * Sets the state that makes commandAction read selections from shareMenu.
     */
    private final void showShareMenu() {
        screenState = STATE_SHARE_MENU;
        List menu = new List("TELL A FRIEND", List.IMPLICIT, shareMenu, null);
        menu.setFitPolicy(List.TEXT_WRAP_ON);
        show(menu);
    }

    /**
     * Reached from the buy menu, from pay-online OK, and again when an automatic activation fails.
     */
    private final void showActivateMenu() {
        screenState = STATE_ACTIVATE_MENU;  
        List menu = new List("ACTIVATE", List.IMPLICIT, activationMenu, null);
        menu.setFitPolicy(List.TEXT_WRAP_ON);
        show(menu);
    }

    /**
     * Also used to redisplay the menu under an informational alert, as the Why Pay and Payment
     * Help entries do.
     */
    private final void showBuyMenu() {
        screenState = STATE_BUY_MENU;   
        List menu = new List("BUY GAME", List.IMPLICIT, paymentMenu, null);
        menu.setFitPolicy(List.TEXT_WRAP_ON);
        show(menu);
    }

    /**
     * Shows the instance id and payment code joined by '-', e.g. instance 7 with code "01314"
     * reads 7-01314.
     */
    private final void showPayOnline() {
        screenState = STATE_PAY_ONLINE;
        Form info = new Form("PAY ONLINE");
        info.append("Visit game-studio.example/buy/ on your PC and enter this code:\n");
        // This is the same code string that run sends to the key lookup.
        info.append("" + instanceId + "-" + buildPaymentCode() + "\n");
        info.addCommand(okCommand);
        info.addCommand(cancelCommand);
        show(info);
    }

    /**
     * From the third counted launch on, the explanation form is skipped and ads load at once;
     * earlier launches show it first.
     */
    private final void showAds() {
    	// playCount is raised once per construction, so after two earlier launches the third sees
    	// 3 here, counting from 0.
    	if (playCount >= 3) {
    		loadAds();
    	} else {
            screenState = STATE_ADS;
            Form info = new Form("ADS");
            info.append("This free game is supported by advertising. You may see " +
                    "a message asking for network-access to download ads.\n");
            info.addCommand(okCommand);
            info.addCommand(cancelCommand);
            show(info);
    	}
    }
    
    /**
     * Sets STATE_LOADING_ADS before starting the thread, which is what routes run into the ad
     * download branch.
     */
    private final void loadAds() {
        screenState = STATE_LOADING_ADS;
        Form info = new Form("Please wait...");
        info.append("Loading ads. You can cancel at any time, but you " +
                "won't be able play until you download ads.\n");
        info.addCommand(cancelCommand);
        show(info);
        // The wait form only offers Cancel; the thread replaces it with the sponsors or the menu
        // when it finishes.
        new Thread(this).start();   	
    }
        
    /**
     * Sets STATE_CHECKING_KEY before the thread starts so run performs the key lookup.
     */
    private final void checkActivationKey() {
        screenState = STATE_CHECKING_KEY;
        Form checking = new Form("PLEASE WAIT");
        checking.append("Checking server for payment/activation key.\n");
        checking.addCommand(cancelCommand);
        show(checking);
        // The thread shows either the main menu or the activation menu when the lookup completes.
        new Thread(this).start();      
    }
    
    /**
     * Displays adTitles as a selectable list and starts the countdown thread. The list is kept in
     * a field because that thread retitles it.
     */
    private final void showSponsors() {
        screenState = STATE_SPONSORS;
        sponsorList = new List("Sponsored by", List.IMPLICIT, adTitles, null);
        sponsorList.setFitPolicy(List.TEXT_WRAP_ON);
        show(sponsorList);
        
        // run finds STATE_SPONSORS and runs the five-second countdown before Continue appears.
        new Thread(this).start();       
    }    
        
    /**
     * NUMERIC input keeps the entry to digits so parseInt can read it.
     */
    private final void showKeyEntry() {
        screenState = STATE_KEY_ENTRY;
        // Up to 20 characters may be entered.
        TextBox inputBox = new TextBox("KEY CODE", "", 20, TextField.NUMERIC);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(cancelCommand);
        show(inputBox);
    }
          
    /**
     * A single Runnable serves every background task. It branches on screenState as the thread
     * sees it, and any state not matched below except STATE_SMS_WAIT returns at once.
     */
    public void run() {   
    
        if (screenState == STATE_SPONSORS) { 
            
            Displayable s = sponsorList;
    
            // Five one-second steps retitle the list from (5) down to (1), so Continue appears
            // about five seconds after the list.
            for (int i = 0; i < 5; i++) {
                s.setTitle("Sponsored by (" + (5 - i) + ")");
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {}
            }
            
            // Continue is added only if the user has not already left the sponsor list with a
            // selection.
            if (screenState == STATE_SPONSORS) {
                s.setTitle("Sponsored by"); 
                s.addCommand(continueCommand);
            }
            return;
            
        } else if (screenState == STATE_CHECKING_KEY) {
            
            // Sends the same instance-and-code pair as the payment screens. The random rnd value
            // makes each request URL different.
            String text = httpGet(OTHER_URL + "/buy/get_key.php" +
                    "?code=" + instanceId + "-" + buildPaymentCode() + 
                    "&rnd=" + new Random().nextInt());
                    
            // A null or non-numeric response leaves 0, which fails the key comparison below unless
            // the expected value is also 0.
            int keyDigit = 0;
            try {   
                keyDigit = Integer.parseInt(text);
            } catch (NumberFormatException e) {} 

            // Uses the same formula as manual key entry; a match turns ads off permanently once
            // saved.
            if (keyDigit == (productId * 3) + (keySalt * 2)) {
                
                adsEnabled = false;

                try {
                    saveState();
                    pendingMessage = "Activation completed!";
                } catch (Exception e1) {
                    pendingMessage = "Unable to save activation.";
                }

                // Because show is called from this worker thread, the result alert appears even if
                // the wait screen was cancelled.
                showMainMenu();
            } else {
                pendingMessage = "Unable to complete activation. Network failure, or no " +
                        "payment received.";
                // Returning to the activation menu lets the user retry or enter the key by hand.
                showActivateMenu();
            }
            return;
        
        } else if (screenState == STATE_LOADING_ADS) {

            // Clearing both arrays first means a failed download cannot reuse ads from an earlier
            // load.
            adTitles = null;
            adUrls = null;
            
            // The request reports instance, user id and play count. httpGet returns null on any
            // failure or on a non-200 response.
            String text = httpGet(OTHER_URL + "/fp_ads.php" +
                                  "?inst_id=" + instanceId + 
                                  "&kuid=" + userId +
                                  "&plays=" + playCount);
            
            try {
            
                // the response holds a title line followed by a URL line for each ad
                Vector titles = new Vector();
                Vector urls = new Vector();

                // start holds the index of the newline before the next title, so -1 means the
                // title begins at index 0.
                int start = -1;
                int end = -1;
                
                // Scans for newlines (character code 10). With text "A\nu1\nB\nu2\n" it finds end
                // 1, then end 6, giving titles A and B.
                for (end = text.indexOf(10, start); end != -1; 
                     end = text.indexOf(10, start + 1)) {
                    // The title runs from just after start up to end, e.g. substring(0,1) gives
                    // "A" in the example.
                    titles.addElement(text.substring(start + 1, end));
                    // Finds the newline that closes the URL line, e.g. index 4 in the example.
                    // Without a trailing newline this is -1 and the substring below throws.
                    start = text.indexOf(10, end + 1);
                    // The URL is the line between the two newlines, e.g. substring(2,4) gives
                    // "u1". A throw here, or a null text, leaves both arrays null.
                    urls.addElement(text.substring(end + 1, start));
                }
                
                // Both arrays are sized from titles, which always has one more element than urls
                // only when a throw has already skipped this step, so here the sizes match.
                adTitles = new String[titles.size()];
                adUrls = new String[titles.size()];
                titles.copyInto(adTitles);
                urls.copyInto(adUrls);
            } catch (Exception e) {
            }
            
            // If the user cancelled while the download ran, the state has moved on and the result
            // is dropped silently.
            if (screenState == STATE_LOADING_ADS) {
                if (adTitles == null || adTitles.length == 0) {            
                    pendingMessage = "Unable to load ads.";
                    showMainMenu();
                } else if (adUrls[0].equals("expired")) {
                        pendingMessage = adTitles[0];
                        showMainMenu();
                } else {
                    showSponsors();
                }
            }
            return;
        }

        // Any state not handled above other than STATE_SMS_WAIT, for example a wait screen that
        // was cancelled before this point, ends the thread here.
        if (screenState != STATE_SMS_WAIT) {
            return;
        }
    
        MessageConnection smsconn = null;    
        try {    
            smsconn = (MessageConnection) Connector.open("sms://" + phoneNumber);
            try {
                TextMessage msg = (TextMessage) smsconn.newMessage("text");
                // The message carries a download link tagged with the product, referrer instance
                // and user id.
                msg.setPayloadText(APPLICATION_URL + "/wapdir/Application/" + productId + "/" +
                                   "?src=sms_friend&referrer_inst_id=" + instanceId + "&kuid=" + userId);          
                smsconn.send(msg);
            } finally {
                smsconn.close();
            }

            // Only reports when the wait screen was not cancelled, so a later screen is not
            // replaced.
            if (smsPending) {
                pendingMessage = "SMS sent!";
                showMainMenu();
            }
        } catch (Exception e) {        
            // Failures from open, send or close land here; the exception text is shown in the
            // alert.
            if (smsPending) {
                pendingMessage = "SMS not sent.\nError: " + e.getMessage();
                showMainMenu();
            }  
        }
    }

    /**
     * Moves to STATE_EXIT, so OK on this form destroys the app; the exception itself is not shown.
     */
    private final void showError(Exception e) {
        screenState = STATE_EXIT;
        Form error = new Form("ERROR");
        error.append("Sorry, an error has occurred. Please try again later.");
        error.addCommand(okCommand);
        show(error);
    }

    /**
     * Every screen goes through here, so commandAction is always the active listener.
     */
    private final void show(Displayable d) {
        d.setCommandListener(this);
        // A queued pendingMessage is shown once as a modal alert; after it is dismissed the
        // display moves on to d.
        if (pendingMessage == null) {
            Display.getDisplay(midlet).setCurrent(d);
        } else {
            // Alert.FOREVER keeps the message until the user dismisses it.
            Alert alert = new Alert(APP_NAME, pendingMessage, alertIcon, null);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(alert, d);
            // Clearing these keeps the message from appearing again on the next screen.
            pendingMessage = null;
            alertIcon = null;
        }
    }

    /**
     * Builds a decimal code with a "01" prefix, e.g. instance 7 and salt 100 give 14 + 300 = 314
     * and "01314".
     */
    private final String buildPaymentCode() {
        // The sum is computed in int and then widened, so it can wrap for very large instance ids.
        long value = (instanceId * 2) + (keySalt * 3);
        return "01" + value;
    }
    
    /**
     * Returns the whole body of a GET as a string, or null on a non-200 status or any exception.
     * Callers treat null as failure.
     */
    private final String httpGet(String url) {
        HttpConnection conn = null;
        OutputStream os = null;
        InputStream datastream = null;
        String result = null;
        
        try {
            // The device name comes from microedition.platform, or from device.name when that
            // property is empty or missing.
            String name = System.getProperty("microedition.platform");
            if (name == null || name.length() == 0) {
                name = System.getProperty("device.name");
            }

            // Custom headers send a protocol version and the device name along with the request.
            conn = (HttpConnection)Connector.open(url);
            conn.setRequestProperty("X_Kalador_FP", "1.0");
            conn.setRequestProperty("X_Kalador_Device", name);
            conn.setRequestProperty("Content-Type", "text/plain");
            Thread.yield();
            // Only a 200 status reads the body; any other status leaves result null.
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                datastream = conn.openDataInputStream();
                Reader reader = new InputStreamReader(datastream);
                StringBuffer sb = new StringBuffer();
                char[] buffer = new char[100];
                int i;
                // Reads 100 characters at a time until end of stream, using the platform's default
                // character encoding.
                while((i = reader.read(buffer)) != -1) {
                    sb.append(buffer,0,i);
                }
                result = sb.toString();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (os != null) {os.close();}
                if (datastream != null) {datastream.close();}                    
                if (conn != null) {conn.close();}
            } catch (Throwable t) {}
        }
        // The connection and streams are closed in finally, with any close error ignored.
        return result;
    }
}
