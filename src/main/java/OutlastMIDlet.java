/*
 * Runs a daily, server-driven survival game on a MIDP phone. A numbered screenState records which
 * screen is showing, and commandAction sends each key press for that state to the next show
 * method; each show method sets the new state before it builds its Form, List or TextBox. Server
 * requests go out as RequestTask objects to paths under outlast/j, and onComplete routes each
 * reply by its path, with parseGameState filling the public game fields from the reply lines.
 * Those fields are mirrored to the "Outlast_game" record store by saveGame and restored by
 * loadGame at start, so Play can rebuild the day's screens without a fetch until the deadline
 * passes. Errors from handlers go to onError or onRequestError, which record the prior state for
 * commandAction to restore or quit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Acts as the command listener for every screen it shows through showScreen, as the item listener
 * for the gauge forms, and as the callback passed to each RequestTask it creates.
 */
public class OutlastMIDlet extends AppMidlet
                           implements RequestListener, CommandListener, ItemStateListener {

    /**
     * These commands are shared by all screens, and handlers compare them by identity, so what a
     * key does depends only on screenState. CONT, OK, YES and SELECT all have type OK and priority
     * 0, so each screen adds only the one it needs.
     */
    private static final Command cmdContinue =
        new Command("CONT", Command.OK, 0);
    private static final Command cmdOk =
        new Command("OK", Command.OK, 0);
    private static final Command cmdInfo =
        new Command("INFO", Command.OK, 5);
    private static final Command cmdCancel =
        new Command("CANCEL", Command.CANCEL, 1);
    private static final Command cmdYes =
        new Command("YES", Command.OK, 0);
    private static final Command cmdNo =
        new Command("NO", Command.CANCEL, 1);
    private static final Command cmdExit =
        new Command("EXIT", Command.CANCEL, 1);
    /**
     * showMenu adds this to every List; commandAction turns it into List.SELECT_COMMAND, so the
     * soft key and an implicit pick on the list reach the same branch.
     */
    private static final Command cmdSelect =
        new Command("SELECT", Command.OK, 0);

    // errors
    private static final int STATE_ERROR = -1;
    /**
     * Both negative states are error screens; commandAction treats them alike, except that INFO on
     * either opens showErrorInfo.
     */
    private static final int STATE_ERROR_INFO = -2;
    // non-game play
    private static final int STATE_START = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_ABOUT = 2;
    private static final int STATE_RULES = 3;
    /**
     * The values only need to be distinct. INFO and WINS have no branch of their own in
     * commandAction, so any key on them falls to the final else and returns to the main menu.
     */
    private static final int STATE_INFO = 9;
    private static final int STATE_WINS = 10;
	// background
	private static final int STATE_OVERVIEW = 4;
    /**
     * OVERVIEW through IMMUNITY form a chain of help pages: CONT on each opens the next page, and
     * any other key returns to the main menu.
     */
    private static final int STATE_ENERGY = 5;
    private static final int STATE_KARMA = 6;
    private static final int STATE_OUSTING = 7;
    private static final int STATE_IMMUNITY = 8;
    // setup
    private static final int STATE_NEW_GAME = 104;
    /**
     * Setup runs NEW_GAME, PREPARE, SET_SKILL, SET_BRAINS, CONFIRM and BIO in that order. WAIT is
     * shown after registration and also falls to commandAction's default branch.
     */
    private static final int STATE_PREPARE = 105;
    private static final int STATE_SET_SKILL = 106;
    private static final int STATE_SET_BRAINS = 107;
    private static final int STATE_CONFIRM = 108;
    private static final int STATE_BIO = 109;
    private static final int STATE_WAIT = 110;
    // main game play
	private static final int STATE_RESULTS = 111;
    /**
     * CONT walks the five result states in this order, each calling the next show method;
     * KARMA_RESULTS ends the chain at the day menu on any key.
     */
    private static final int STATE_OUSTING_RESULTS = 112;
    private static final int STATE_ENERGY_RESULTS = 113;
    private static final int STATE_ISSUE_RESULTS = 114;
    private static final int STATE_IMMUNE_RESULTS = 115;
    private static final int STATE_KARMA_RESULTS = 116;
	private static final int STATE_MAIN_RESULTS = 117;
	private static final int STATE_MY_STATS = 118;
    private static final int STATE_PICK_PLAYER = 119;
	private static final int STATE_PLAYER_CARD = 120;
	private static final int STATE_ACTIONS = 121;
    private static final int STATE_HELP = 122;
    private static final int STATE_AID = 123;
    private static final int STATE_OUST = 124;
	private static final int STATE_IMMUNITY_CHALLENGE = 126;
	private static final int STATE_IMMUNITY_CHALLENGE_MENU = 127;
	private static final int STATE_IMMUNITY_ENERGY = 128;
	private static final int STATE_IMMUNITY_RESULT = 129;
	private static final int STATE_IMMUNITY_HELP = 130;
	private static final int STATE_ISSUE = 131;
    private static final int STATE_ISSUE_CHALLENGE_MENU = 132;
    private static final int STATE_ISSUE_ENERGY = 133;
    private static final int STATE_ISSUE_RESULT = 134;
	private static final int STATE_ISSUE_HELP = 135;
	private static final int STATE_SAVE_PROMPT = 136;
    private static final int STATE_ENDOFDAY = 137;
	private static final int STATE_NOENERGY = 138;
	private static final int STATE_IMMUNITY_FINAL3 = 139;
	private static final int STATE_ISSUE_FINAL3 = 140;
	private static final int STATE_OUSTED = 141;
	private static final int STATE_FINALIST = 142;
	private static final int STATE_SECOND = 143;
	private static final int STATE_CHAMPION = 144;
	private static final int STATE_WELCOME = 145;
	private static final int STATE_NOVOTE = 146;

	/**
	 * Drives commandAction. startApp runs the load and login path only while this is still
	 * STATE_START.
	 */
	private int screenState = STATE_START;
    /**
     * One-shot text that showScreen shows as an alert over the next screen and then clears. Server
     * replies and onResponse or onMessage set it.
     */
    private String pendingMessage;

	/**
	 * Error context shared by both error handlers: the state and, for request errors, the screen
	 * that were current. commandAction restores them when OK is pressed on the error screen, and
	 * clears them afterwards.
	 */
	private static int savedScreenState;
	private static Screen savedScreen;
	private static Exception lastException;
	private static RequestTask lastRequest;
	// save/load
	private int gameRecordId = -1;
    /**
     * Title of the last screen passed to showScreen. onComplete puts it back when a waiting
     * request ends in ERROR.
     */
    private String screenTitle;
    /**
     * Labels of the List shown last by showMenu; handlers map getSelectedIndex back to a label
     * here. Fixed labels are compared with ==, which works because they are the same literal
     * strings placed in the arrays. Labels that may get a * prefix are built by concatenation, so
     * those are tested with endsWith instead.
     */
    private String[] menuItems;
    /**
     * Sorted players behind the PICK PLAYER list, in the same order as its items, so the selected
     * index gives the Player directly.
     */
    private Player[] pickList;
    private Player selectedPlayer;
    /**
     * True when routeAfterLoad opened the day on the ousting results. Cancel on a result page then
     * goes to the day menu instead of the RESULTS list. Choosing Results from the day menu clears
     * it.
     */
    private boolean awaitingAction = false;

 	/**
 	 * Each array's labels must match the == tests in the commandAction branch for its menu, letter
 	 * for letter.
 	 */
 	private static final String[] ruleItems = {"Overview", "Energy", "Karma",
									"Ousting", "Immunity"};
	private static final String[] resultItems = {"Ousting", "Energy", "Issues",
									"Immunity", "Karma"};
	private static final String[] immunityItems = {"Try", "Decline", "Help"};
	private static final String[] issueItems = {"Solve", "Ignore", "Help"};

	// current game state
	public int gameId = -2;
	/**
	 * gameId above is -2 when the game must be fetched, -1 when the account has no game, 0 when it
	 * is registered and waiting, and a positive id once a game runs; saveGame writes more fields
	 * at each higher step. Day 1 has no Results item and opens on the welcome.
	 */
	public int dayNumber;
	/**
	 * Absolute end of the current day in milliseconds since the epoch. parseGameState computes it
	 * from the seconds left, and Play compares it with the device clock.
	 */
	public long deadlineMillis;
	public String ousteeName;
	public int ousteeVotes;
	public int immunityWinnerId;
	public int issueEffortNeeded;
	public int issueEffortSecured;
	public String traitName;
	public String challengeName;
	public String issueResolution;
	public int issueRating;
	public String issueType;
	public String issueText;
	public String immunityResult;
	public String immunityType;
	public String immunityText;
	public String immunityResolution;
	public String oustingResult;
	public String finalTraitOne;
	public String finalTraitTwo;
	public int finalScoreOwn;
	public int finalScoreRival;
	public int playerId;
	public Player myPlayer;
	/**
	 * Set from the server. routeAfterLoad reads 1 as ousted, 4 or 5 as finalist (4 means the final
	 * was won), 3 as today's results already seen, and any other value as results still unseen.
	 */
	public int phase;
	public int startingEnergy;
	public boolean aidBonus;
	public String[] aidGivers;
	/**
	 * Uncommitted energy. challengeEnergy and issueEnergy hold what is committed, and the gauge
	 * handlers move points between them so the sum of the three stays the same.
	 */
	public int energy;
	public int karma;
	public int issueBonus;
	public int daysLasted;
	public int challengeEnergy;
	public int issueEnergy;
	/**
	 * A value of 0 means no target has been chosen yet. The day menu stars Interact while either
	 * target is 0, and leaving the day warns while oustTargetId is 0.
	 */
	public int aidTargetId;
	public int oustTargetId;
	/**
	 * Set by sendActions before each send and cleared once a reply confirms the same values. While
	 * it is set, leaving the day menu offers to retry the save.
	 */
	public boolean savePending = false;
	public Player[] players;

    public OutlastMIDlet() {
        super("OUTLAST!", "1.01 ");
    }

	public void startApp() {
		super.startApp();
		// Only the first start loads and logs in; a later call to startApp keeps whatever screen
		// is current.
		if (screenState != STATE_START) {
			return;
		}
		// while ads are on the launcher menu shows first, and its Play comes back here
		if (AdSupportedLauncher.start2(this) == 1) {
			return;
		}
		// The loading form carries Cancel, which quits while the state is still STATE_START.
		showLoadingScreen();
		MessengerScreen.viewParam = "1";
		try {
			// load
			loadAccount();
			loadGame();
			// An accountId of 0 uses autoLogin; otherwise the stored name and secret are used to
			// log in.
			if (accountId == 0) {
				new MessengerScreen().autoLogin();
			} else {
				new MessengerScreen().login(accountName, accountSecret);
			}
		} catch (Exception e) {
			onError(e);
		}
	}

	public void destroyApp(boolean unconditional) {
    	super.destroyApp(unconditional);
	}

    /**
     * Main menu, where most Cancel paths end. Messenger gets a * while messages are unread.
     */
    public final void onRequestDone() {
        screenState = STATE_MENU;
        // unreadCount is refreshed from the second line of each actions reply in onComplete.
        String label = unreadCount > 0 ? "*Messenger" : "Messenger";
        showMenu(appName, new String[] {
            "Play", "About", "Rules", "My Wins", label, "User Options"
        });
    }

    public final String getKBucksInfo() {
	    return "Outlast! doesn't allow you to use kBucks, but you "
	    		+ "earn 1000 with each win, which can be used in other "
	    		+ "Brightfen games.";
	}

	/**
	 * Both callbacks keep the message for showScreen to show as an alert. A response returns to
	 * the action list, which reads selectedPlayer, and a message returns to the day menu.
	 */
	public final void onResponse(String message) {
		pendingMessage = message;
		showActions();
	}
    public final void onMessage(String message) {
    	pendingMessage = message;
    	showMainResultsMenu();
	}

//-------------------------------------------------------------------
//- TEMPLATE

    private void showLoadingScreen() {
        // A missing or unreadable image is skipped, leaving only the text on the start screen.
        Form form = new Form(appName);

        Image image = null;
		try {
			image = javax.microedition.lcdui.Image.createImage("/outlast.png");
		} catch (IOException e) { ; }
		if (image != null) {
			form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
		}
        form.append(new StringItem(recordName, "\n"));
        form.append("CONNECTING..." + "\n\nCopyright 2004 Brightfen Entertainment");
        form.addCommand(cmdCancel);     
        
        showScreen(form);
    }

	private void showAbout() {
        // OK returns to the main menu and INFO opens the device details.
        screenState = STATE_ABOUT;

        Image image = null;
		try {
			image = javax.microedition.lcdui.Image.createImage("/outlast.png");
		} catch (IOException e) { ; }
		Form form = new Form(recordName);
		
		form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        form.append("Isolated from the outside world, 8 to 16 players must battle their environment and each " +
                    "other to survive. Each day one player is removed from competition. Do you have what it " +
                    "takes to outlast your opponents? " +
                    "\n\nSupport at: support@brightfen.example " +             	
                    "\n\nCopyright 2004 Brightfen Entertainment");
        form.addCommand(cmdOk);
        form.addCommand(cmdInfo);
        showScreen(form);
    }

    private void showInfo() {
        // Shows the account, the build string and five microedition system properties.
        // Concatenating with "" turns a missing property into the text null, so the form can
        // always be built.
        screenState = STATE_INFO;
		Form form = new Form("INFO");
		
        form.append(new StringItem("Who: ", accountId + "\n"));
        form.append(new StringItem("Build: ", "k0010010003" + "\n"));
        form.append(new StringItem("Configuration: ", "" + System.getProperty( "microedition.configuration" ) + "\n"));
        form.append(new StringItem("Encoding: ", "" + System.getProperty( "microedition.encoding" ) + "\n"));
        form.append(new StringItem("Locale: ", "" + System.getProperty( "microedition.locale" ) + "\n"));
        form.append(new StringItem("Platform: ", "" + System.getProperty( "microedition.platform" ) + "\n"));
        form.append(new StringItem("Profiles: ", "" + System.getProperty( "microedition.profiles" ) + "\n"));
        form.addCommand(cmdOk);
        showScreen(form);
    }

	/**
	 * Writes the game snapshot as one record in "Outlast_game". The layout is gameId, then
	 * playerId, dayNumber and the deadline when gameId >= 0, then the full day state only when
	 * gameId > 0. loadGame must read the same fields in the same order. This order is not the line
	 * order parseGameState reads from the server: here phase sits right after finalScoreRival, and
	 * kBucks is not stored.
	 */
	public final void saveGame() {
		ByteArrayOutputStream byteOutput = null;
		DataOutputStream dataOutput = null;
		RecordStore store = null;
		try {
			// format
			byteOutput = new ByteArrayOutputStream();
			dataOutput = new DataOutputStream(byteOutput);
			// gameId decides how much follows. A -2 or -1 record is just these four bytes; a
			// gameId of 0 adds 16 more (two ints and a long), and a running game adds the whole
			// day and the players.
			dataOutput.writeInt(gameId);
			if (gameId >= 0 ) {
				dataOutput.writeInt(playerId);
				dataOutput.writeInt(dayNumber);
				dataOutput.writeLong(deadlineMillis);
			}
			if (gameId > 0 ) {
				// writeUTF throws on null, and the catch below then drops the whole save. Every
				// string must therefore be set before a running game is saved; parseGameState and
				// loadGame fill them all together.
				dataOutput.writeUTF(ousteeName);
				dataOutput.writeInt(ousteeVotes);
				dataOutput.writeInt(immunityWinnerId);
				dataOutput.writeInt(issueEffortNeeded);
				dataOutput.writeInt(issueEffortSecured);
				dataOutput.writeUTF(traitName);
				dataOutput.writeUTF(challengeName);
				dataOutput.writeUTF(issueResolution);
				dataOutput.writeInt(issueRating);
				dataOutput.writeUTF(issueType);
				dataOutput.writeUTF(issueText);
				dataOutput.writeUTF(immunityResult);
				dataOutput.writeUTF(immunityType);
				dataOutput.writeUTF(immunityText);
				dataOutput.writeUTF(immunityResolution);
				dataOutput.writeUTF(oustingResult);
				dataOutput.writeUTF(finalTraitOne);
				dataOutput.writeUTF(finalTraitTwo);
				dataOutput.writeInt(finalScoreOwn);
				dataOutput.writeInt(finalScoreRival);
				dataOutput.writeInt(phase);
				dataOutput.writeInt(startingEnergy);
				dataOutput.writeBoolean(aidBonus);
				// Array lengths are written before their elements so loadGame can size its arrays
				// before reading them.
				dataOutput.writeInt(aidGivers.length);
				for (int i = 0; i < aidGivers.length; i++) {
					dataOutput.writeUTF(aidGivers[i]);
				}
				dataOutput.writeInt(energy);
				dataOutput.writeInt(karma);
				dataOutput.writeInt(issueBonus);
				dataOutput.writeInt(daysLasted);
				dataOutput.writeInt(challengeEnergy);
				dataOutput.writeInt(issueEnergy);
				dataOutput.writeInt(aidTargetId);
				dataOutput.writeInt(oustTargetId);
				dataOutput.writeBoolean(savePending);
				dataOutput.writeInt(players.length);
				for (int i = 0; i < players.length; i++) {
					Player player = players[i];
					dataOutput.writeInt(player.id);
					dataOutput.writeUTF(player.name);
					dataOutput.writeInt(player.skill);
					dataOutput.writeInt(player.brains);
					dataOutput.writeInt(player.will);
					dataOutput.writeUTF(player.bio);
					dataOutput.writeInt(player.aidReceived);
					dataOutput.writeInt(player.oustVotes);
					dataOutput.writeInt(player.immunityRating);
					dataOutput.writeInt(player.karmaChange);
				}
			}
			// The bytes are built in full before the store opens, so a failure while formatting
			// leaves the stored record as it was.
			byte[] bytes = byteOutput.toByteArray();
			byteOutput.close();
			dataOutput.close();
			// save
			store = RecordStore.openRecordStore("Outlast_game", true);
			// gameRecordId is -1 until a record is added here or found by loadGame. After that the
			// same record is overwritten, so the store holds a single snapshot.
			if (gameRecordId == -1) {
				gameRecordId = store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(gameRecordId, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
		} finally {
			// Any failure is swallowed, and the store is closed whether or not the write
			// succeeded.
			try {
				if (store != null) store.closeRecordStore();
			} catch (RecordStoreException e) { ; }
		}
	}

	/**
	 * Restores the snapshot written by saveGame. If the store does not exist, every field keeps
	 * its default, so gameId stays -2 and Play fetches the game from the server. The player whose
	 * id equals the saved playerId becomes myPlayer.
	 */
	public final void loadGame() throws Exception {
		ByteArrayInputStream byteInput = null;
		DataInputStream dataInput = null;
		RecordStore store = null;
		try {
			// Passing false means a missing store throws RecordStoreNotFoundException rather than
			// creating an empty store.
			store = RecordStore.openRecordStore("Outlast_game", false);
			// Only the first record enumerated is read. Its id is kept so the next saveGame
			// overwrites that record instead of adding a second one.
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			if (e.numRecords() > 0 ) {
				gameRecordId = e.nextRecordId();
				byteInput = new ByteArrayInputStream(store.getRecord(gameRecordId));
				dataInput = new DataInputStream(byteInput);
				// format
				gameId = dataInput.readInt();
				if (gameId >= 0) {
					playerId = dataInput.readInt();
					dayNumber = dataInput.readInt();
					deadlineMillis = dataInput.readLong();
				}
				if (gameId > 0) {
					ousteeName = dataInput.readUTF();
					ousteeVotes = dataInput.readInt();
					immunityWinnerId = dataInput.readInt();
					issueEffortNeeded = dataInput.readInt();
					issueEffortSecured = dataInput.readInt();
					traitName = dataInput.readUTF();
					challengeName = dataInput.readUTF();
					issueResolution = dataInput.readUTF();
					issueRating = dataInput.readInt();
					issueType = dataInput.readUTF();
					issueText = dataInput.readUTF();	
					immunityResult = dataInput.readUTF();
					immunityType = dataInput.readUTF();
					immunityText = dataInput.readUTF();
					immunityResolution = dataInput.readUTF();
					oustingResult = dataInput.readUTF();
					finalTraitOne = dataInput.readUTF();
					finalTraitTwo = dataInput.readUTF();
					finalScoreOwn = dataInput.readInt();
					finalScoreRival = dataInput.readInt();
					phase = dataInput.readInt();
					startingEnergy = dataInput.readInt();
					aidBonus = dataInput.readBoolean();
					int count = dataInput.readInt();
					aidGivers = new String[count];
					for (int i = 0; i < count; i++) {
						aidGivers[i] = dataInput.readUTF();
					}
					energy = dataInput.readInt();
					karma = dataInput.readInt();
					issueBonus = dataInput.readInt();
					daysLasted = dataInput.readInt();
					challengeEnergy = dataInput.readInt();
					issueEnergy = dataInput.readInt();
					aidTargetId = dataInput.readInt();
					oustTargetId = dataInput.readInt();
					savePending = dataInput.readBoolean();
					int playerCount = dataInput.readInt();
					players = new Player[playerCount];
					for (int i = 0; i < playerCount; i++) {
						Player player = new Player();
						player.id = dataInput.readInt();
						player.name = dataInput.readUTF();
						player.skill = dataInput.readInt();
						player.brains = dataInput.readInt();
						player.will = dataInput.readInt();
						player.bio = dataInput.readUTF();
						player.aidReceived = dataInput.readInt();
						player.oustVotes = dataInput.readInt();
						player.immunityRating = dataInput.readInt();
						player.karmaChange = dataInput.readInt();
						players[i] = player;
						// myPlayer is matched against the saved playerId, not accountId; the Play
						// branch drops the game when the two differ.
						if (player.id == playerId) {
							myPlayer = player;
						}
					}
				}
			}
			e.destroy();
			if (byteInput != null) {
				byteInput.close();
				dataInput.close();
			}
		} catch (RecordStoreNotFoundException e) { ; } finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (RecordStoreException e) { ; }
		}
	}

//-------------------------------------------------------------------
//- COMMANDS

    public void commandAction(Command c, Displayable d) {
        try {
			RequestTask.cancelCurrent();
			// Mapping the soft key to List.SELECT_COMMAND lets every list branch below test a
			// single command. Every key press first calls RequestTask.cancelCurrent before the
			// state is examined.
			if (c == cmdSelect) c = List.SELECT_COMMAND;
			if (screenState == STATE_START) {
				// load
				if (c == cmdCancel) quit();
			} else if (screenState == STATE_ABOUT) {
				if (c == cmdInfo) showInfo();
				else onRequestDone();
			} else if (screenState == STATE_ERROR || screenState == STATE_ERROR_INFO) {
				// On the error screens INFO shows the details. Any other key quits when no screen
				// was saved or the error came during startup; otherwise it puts back the saved
				// state and screen and clears the error context.
				if (c == cmdInfo) showErrorInfo();
				else if (savedScreen == null) quit();
				else if (savedScreenState == STATE_START) quit();
				else {
					screenState = savedScreenState;
					display.setCurrent(savedScreen);
					savedScreenState = 0;
					savedScreen = null;
					lastException = null;
					lastRequest = null;
				}
			} else if (screenState == STATE_NOVOTE) {
				if (c == cmdContinue) { showMainResultsMenu(); }
				else onRequestDone();
			} else if (screenState == STATE_ENDOFDAY) {
				// OK fetches the new day; showEndOfDay has already set gameId to -2.
				if (c == cmdOk) { requestGameJoin(); } 
				else onRequestDone();
			} else if (screenState == STATE_SAVE_PROMPT) {
				// OK resends the pending actions as a direct request. onComplete's waiting path
				// then clears savePending and returns to the menu with a message.
				if (c == cmdOk) { sendActions(true); } else onRequestDone();
			} else if (screenState == STATE_MENU) {
				// Play, About, Rules, My Wins, Messenger, User Options
				if (c == List.SELECT_COMMAND) {
					String item = menuItems[((List) d).getSelectedIndex()];
					if (item == "Play") {
						// validate account
						if (playerId != accountId) {
							gameId = -2;
							playerId = accountId;
						}
						// A loaded game is checked against its deadline. Once the deadline has
						// passed, the day is over. A deadline more than 30 * 60 * 60 * 1000 =
						// 108,000,000 ms (30 hours) ahead is treated as stale, and the game is
						// fetched again.
						if (gameId >= 0) {
							Date now = new Date();
                            if (deadlineMillis < now.getTime()) {
                            	// turn expired
                            	showEndOfDay();
                                return;
                            } else if (deadlineMillis > now.getTime() + 30 * 60 * 60 * 1000) {
                            	gameId = -2;
							}
						}
						// Only -2 fetches from the server; -1, 0 and positive ids route from the
						// fields already loaded.
						if (gameId == -2) {
							requestGameJoin();
						} else {
							routeAfterLoad();
						}
					} else if (item == "About") {
						showAbout();
					} else if (item == "Rules") {
						showRules();
					} else if (item == "My Wins") {
						sendScores();
					} else if (item.endsWith("Messenger")) {
						MessengerScreen screen = new MessengerScreen();
						screen.showMainMenu();
					} else if (item == "User Options") {
						MessengerScreen screen = new MessengerScreen();
						screen.showAccountMenu();
					} else if (item == "FORCE RELOAD") {
						gameId = -2;
						saveGame();
						showAlert("Game will be reload next time you select 'play'");
					} else {
						quit();
					}
				} else {
					// EXIT on the main menu passes control to AdSupportedLauncher.resumeApp
					// instead of quitting directly.
					AdSupportedLauncher.resumeApp();
				}
			} else if (screenState == STATE_RULES) {
				// Overview, Energy, Karma, Ousting, Immunity
				if (c == List.SELECT_COMMAND) {
					String item = menuItems[((List) d).getSelectedIndex()];
					if (item == "Overview") {
						showOverview();
					} else if (item == "Energy") {
						showEnergyHelp();
					} else if (item == "Karma") {
						showKarmaHelp();
					} else if (item == "Ousting") {
						showOustingHelp();
					} else if (item == "Immunity") {
						showImmunityHelp();
					} else {
						onRequestDone();
					}
				} else {
					onRequestDone();
				}
			} else if (screenState == STATE_OVERVIEW) {
				if (c == cmdContinue) showEnergyHelp();
				else onRequestDone();
			} else if (screenState == STATE_ENERGY) {
				if (c == cmdContinue) showKarmaHelp();
				else onRequestDone();
			} else if (screenState == STATE_KARMA) {
				if (c == cmdContinue) showOustingHelp();
				else onRequestDone();
			} else if (screenState == STATE_OUSTING) {
				if (c == cmdContinue) showImmunityHelp();
				else onRequestDone();
			} else if (screenState == STATE_IMMUNITY) {
				// Close
				onRequestDone();
			} else if (screenState == STATE_NEW_GAME) {
				if (c == cmdOk) showPrepare();
				else onRequestDone();
			} else if (screenState == STATE_PREPARE) {
				if (c == cmdOk) showSetSkill();
				else onRequestDone();
			} else if (screenState == STATE_SET_SKILL) {
				if (c == cmdOk) {
					Form form = (Form) d;
					Gauge gauge = (Gauge) form.get(0);
					// On the skill form the gauge is item 0.
					myPlayer.skill = gauge.getValue();
					// A skill of 0 keeps the form up with an alert. itemStateChanged also lifts 0
					// to 1 while the gauge moves.
					if (myPlayer.skill > 0) {
						showSetBrains();
					} else {
						showAlert("All traits must be 1 or higher.");
					}
				} else onRequestDone();
			} else if (screenState == STATE_SET_BRAINS) {
				if (c == cmdOk) {
					Form form = (Form) d;
					Gauge gauge = (Gauge) form.get(0);
					myPlayer.brains = gauge.getValue();
					// Will takes what is left of 15 points: skill 5 and brains 5 give will 5. The
					// brains gauge stops at 14 - skill, so will is never below 1.
					myPlayer.will = 15 - myPlayer.skill - myPlayer.brains;
					if (myPlayer.brains > 0) {
						showConfirm();
					} else {
						showAlert("All traits must be 1 or higher.");
					}
				} else onRequestDone();
			} else if (screenState == STATE_CONFIRM) {
				// NO goes back to the skill gauge, which starts from the values just chosen.
				if (c == cmdYes) {
					showBiography();
				} else {
					showSetSkill();
				}
			} else if (screenState == STATE_BIO) {
				if (c == cmdOk) {
					TextBox text = (TextBox) d;
					// The bio, up to 100 characters, is the last setup value. sendRegistration
					// posts skill, brains and bio only; will is not sent.
					myPlayer.bio = text.getString();
					sendRegistration();
				} else onRequestDone();
			// main results
			} else if (screenState == STATE_RESULTS) {
				// Ousting, Energy, Issues, Immunity, Karma
				if (c == List.SELECT_COMMAND) {
					String item = menuItems[((List) d).getSelectedIndex()];
					if (item == "Ousting") {
						showOustingResults();
					} else if (item == "Energy") {
						showEnergyResults();
					} else if (item == "Issues") {
						showIssueResults();
					} else if (item == "Immunity") {
						showImmunityContestResults();
					} else if (item == "Karma") {
						showKarmaResults();
					} else {
						showMainResultsMenu();
					}
				} else {
					showMainResultsMenu();
				}
			} else if (screenState == STATE_OUSTING_RESULTS) {
				// Phase 2 means today's results are being shown for the first time. Leaving the
				// ousting results sends the peeked request once and saves phase 3.
				if (phase == 2) {
					sendPeek();
					phase = 3;
					saveGame();
				}
				// Cancel on any result page goes to the day menu when the day opened on these
				// pages, and to the RESULTS list otherwise.
				if (c == cmdContinue) { showEnergyResults(); }
				else if (awaitingAction) { showMainResultsMenu(); }
				else showResultsMenu();
			} else if (screenState == STATE_ENERGY_RESULTS) {
				if (c == cmdContinue) { showIssueResults(); }
				else if (awaitingAction) { showMainResultsMenu(); }
				else showResultsMenu();
			} else if (screenState == STATE_ISSUE_RESULTS) {
				if (c == cmdContinue) showImmunityContestResults();
				else if (awaitingAction) { showMainResultsMenu(); }
				else showResultsMenu();
			} else if (screenState == STATE_IMMUNE_RESULTS) {
				if (c == cmdContinue) { showKarmaResults(); }
				else if (awaitingAction) { showMainResultsMenu(); }
				else showResultsMenu();
			} else if (screenState == STATE_KARMA_RESULTS) {
				showMainResultsMenu();
			} else if (screenState == STATE_OUSTED || screenState == STATE_SECOND || screenState == STATE_CHAMPION) {
				// restart game
				sendPeek();
				gameId = -1;
				saveGame();
				onRequestDone();
			} else if (screenState == STATE_FINALIST) {
				// phase 4: won the final round
				if (phase == 4) {
					showChampion();
				} else {
					showSecond();
				}
			} else if (screenState == STATE_WELCOME) {
				// Day 1 has no ousting results, so the welcome does the peek and sets phase 3, as
				// leaving those pages would.
				sendPeek();
				phase = 3;
				showMainResultsMenu();
			// actions
			} else if (screenState == STATE_MY_STATS) {
				// display only
				showMainResultsMenu();
			} else if (screenState == STATE_MAIN_RESULTS) {
				// choice
				if (c == List.SELECT_COMMAND) {
					String item = menuItems[((List) d).getSelectedIndex()];
					if (item == "Results") {
						awaitingAction = false;
						showResultsMenu();
					} else if (item == "My Stats") {
						showMyStats();
					} else if (item.endsWith("Interact")) {
						showPickPlayer();
					} else if (item.endsWith("Challenge")) {
						// With three or fewer players no challenge or issue is offered. With
						// energy and the commitment both at 0, there is nothing to spend.
						if (players.length <= 3) {
							showImmunityFinalThree();
						} else if (energy != 0 || challengeEnergy != 0) {
							showImmunityDetail();
						} else {
							showNoEnergy();
						}
					} else if (item.endsWith("Issues")) {
						if (players.length <= 3) {
							showIssueFinalThree();
						} else if (energy != 0 || issueEnergy != 0) {
							showIssueDetail();
						} else {
							showNoEnergy();
						}
					} else if (item == "Broadcast") {
						MessengerScreen messenger = new MessengerScreen();
						// Recipient ids follow the players array by index; this account's own slot
						// stays at 0.
						messenger.recipientIds = new int[players.length];
						for (int i = 0; i < players.length; i++) {
							if (players[i].id != accountId) {
								messenger.recipientIds[i] = players[i].id;
							}
						}
						messenger.showMessageEntry(101);
					} else {
						// Leaving the day, by EXIT or by any label not matched above, first warns
						// when no oust vote was cast, then offers a retry while actions are
						// unsaved, and only then returns to the menu.
						if (oustTargetId == 0) {
							showNoVoteWarning();
						} else if (savePending) {
							showSavePrompt();
						} else {
							onRequestDone();
						}
					}
				} else {
					// EXIT
					if (oustTargetId == 0) {
						showNoVoteWarning();
					} else if (savePending) {
						showSavePrompt();
					} else {
						onRequestDone();
					}
				}
			} else if (screenState == STATE_PICK_PLAYER) {
				if (c == List.SELECT_COMMAND) {
					List list = (List) d;
					// pickList has the same order as the list items, so the selected index maps
					// straight to a Player.
					selectedPlayer = pickList[list.getSelectedIndex()];
					showPlayerCard();	
				} else { 
					showMainResultsMenu();
				}
			} else if (screenState == STATE_PLAYER_CARD) {
				if (c == cmdContinue) showActions();
				else showPickPlayer();
			} else if (screenState == STATE_ACTIONS) {
				// Aid, Oust, Send Msg, Help
				if (c == List.SELECT_COMMAND) {
					String item = menuItems[((List) d).getSelectedIndex()];
					if (item == "Aid") {
						// Each pick changes one target and then schedules the full action set, so
						// every send carries both targets and both energy commitments.
						aidTargetId = selectedPlayer.id;
						sendActions(false);
						showAid();
					} else if (item == "Oust") {
						oustTargetId = selectedPlayer.id;
						sendActions(false);
						showOust();
					} else if (item == "Send Msg") {
						// Send Msg hands over to MessengerScreen, passing the player's id as a
						// string.
						MessengerScreen messenger = new MessengerScreen();
						messenger.selectedUser = selectedPlayer.id + "";
						messenger.showMessageEntry(100);
					} else if (item == "Help") {
						showHelp();
					} else {
						showMainResultsMenu();
					}
				} else {
					showMainResultsMenu();
				}
			} else if (screenState == STATE_AID) {
				showActions();
			} else if (screenState == STATE_OUST) {
				showActions();
			} else if (screenState == STATE_HELP) {
				showActions();
			} else if (screenState == STATE_IMMUNITY_CHALLENGE) {
				if (c == cmdContinue) showImmunityMenu();
				else showMainResultsMenu();
			} else if (screenState == STATE_IMMUNITY_CHALLENGE_MENU) {
				// Try, Decline, Help
				if (c == List.SELECT_COMMAND) {
					String item = menuItems[((List) d).getSelectedIndex()];
					if (item == "Try") {
						showImmunityEnergy();
					} else if (item == "Decline") {
						// Declining gives the committed challenge energy back to the pool before
						// the actions are resent.
						energy += challengeEnergy;
						challengeEnergy = 0;
						sendActions(false);
						showMainResultsMenu();
					} else if (item == "Help") {
						// The help form is built inline; any key on it returns to the immunity
						// menu through STATE_IMMUNITY_HELP.
						screenState = STATE_IMMUNITY_HELP;
						Form form = new Form("HELP");
						form.append("It is your choice to participate or not. Only your final answer for the day is used. If you accept, your respective trait + ENERGY expenditure will determine your performance and likelihood to succeed.");
						form.addCommand(cmdOk);
						showScreen(form);
					} else {
						showMainResultsMenu();
					}
				} else {
					showMainResultsMenu();
				}
			} else if (screenState == STATE_IMMUNITY_HELP) {
				showImmunityMenu();
			} else if (screenState == STATE_IMMUNITY_ENERGY) {
				// Item 0 is the label and item 1 the gauge. The pick is raised to at least 1 and
				// taken out of energy: energy 4 with 2 committed and a pick of 5 leaves energy 1
				// and commits 5. An unchanged pick sends nothing.
				if (c == cmdOk) {
					Form form = (Form) d;
					Gauge gauge = (Gauge) form.get(1);
					int value = gauge.getValue();
					if (value < 1) value = 1;
					if (value != challengeEnergy) {
						energy += challengeEnergy - value;
						challengeEnergy = value;
						sendActions(false);
					}
					showImmunityChallengeResult();
				} else {
					showImmunityMenu();
				}
			} else if (screenState == STATE_IMMUNITY_RESULT) {
				showMainResultsMenu();
			} else if (screenState == STATE_ISSUE) {
				if (c == cmdContinue) showIssueMenu();
				else showMainResultsMenu();
			} else if (screenState == STATE_ISSUE_HELP) {
				showIssueMenu();
			} else if (screenState == STATE_ISSUE_CHALLENGE_MENU) {
				// Solve, Ignore, Help
				if (c == List.SELECT_COMMAND) {
					String item = menuItems[((List) d).getSelectedIndex()];
					if (item == "Solve") {
						showIssueEnergy();
					} else if (item == "Ignore") {
						// Ignoring gives the committed issue energy back to the pool, as Decline
						// does for the challenge.
						energy += issueEnergy;
						issueEnergy = 0;
						sendActions(false);
						showMainResultsMenu();
					} else if (item == "Help") {
						screenState = STATE_ISSUE_HELP;
						Form form = new Form("HELP");
						form.append("You can decide to participate or not. Only your final response for the day is used. It usually takes a group effort to resolve an issue, but those who participate earn a permanent bonus (=ENERGY spent) to their affected trait if they succeed. If you accept, your respective trait + ENERGY expenditure will determine your contribution to resolving the presented issue. It can make sense to plan ahead with others from your tribe...");
						form.addCommand(cmdOk);
						showScreen(form);
					} else {
						showMainResultsMenu();
					}
				} else {
					showMainResultsMenu();
				}
			} else if (screenState == STATE_ISSUE_ENERGY) {
				if (c == cmdOk) {
					Form form = (Form) d;
					Gauge gauge = (Gauge) form.get(1);
					int value = gauge.getValue();
					if (value < 1) value = 1;
					// Same accounting as the immunity gauge, applied to issueEnergy.
					if (value != issueEnergy) {
						energy += issueEnergy - value;
						issueEnergy = value;
						sendActions(false);
					}
					showIssueResult();
				} else {
					showIssueMenu();
				}
			} else if (screenState == STATE_ISSUE_RESULT) {
				showMainResultsMenu();
			} else if (screenState == STATE_NOENERGY) {
				showMainResultsMenu();
			} else if (screenState == STATE_ISSUE_FINAL3) {
				showMainResultsMenu();
			} else if (screenState == STATE_IMMUNITY_FINAL3) {
				showMainResultsMenu();
			} else {
				onRequestDone();
			}
		} catch (Exception e) {
			onError(e);
		}
    }

    public void itemStateChanged(Item item) {
		try {
			// Works on the Form currently shown rather than the item's owner, and only on the two
			// gauge layouts this class builds.
			Display display = Display.getDisplay(this);
			Displayable current = display.getCurrent();
			if (!(current instanceof Form)) {
				return;
			}
			Form form = (Form) current;
			// Energy forms keep a StringItem at 0 and the gauge at 1; the label follows the value,
			// for example USE ENERGY: 3.
			if (!(form.get(0) instanceof Gauge)) {
				if (form.get(1) instanceof Gauge) {
					Gauge gauge = (Gauge) form.get(1);
					if (item == gauge) {
						StringItem label = (StringItem) form.get(0);
						// Gauges reach down to 0, so a 0 is pushed back to 1 here to keep the
						// minimum of 1 that the forms state.
						if (gauge.getValue() == 0) gauge.setValue(1);
						label.setLabel("USE ENERGY: " + gauge.getValue());
					}
				}
				return;
			}		
			Gauge gauge = (Gauge) form.get(0);
			// validate
			if (item != gauge) {
				return;
			} else if (gauge.getValue() == 0) {
				gauge.setValue(1);
			}
			// display
			if (screenState == STATE_SET_SKILL) {
				form.setTitle("SET SKILL: " + gauge.getValue());
			} else {
				form.setTitle("SET BRAINS: " + gauge.getValue());
			}
		} catch (Exception e) {
			onError(e);
		}
	}

//-------------------------------------------------------------------
//- REQUESTS

	public final void onComplete(RequestTask r) {
	    try {
			// validate
			if (r.status == "AUTH") {
				MessengerScreen messenger = new MessengerScreen();
				messenger.showAuthorizeExpired();
				return;
			} else if (r.waiting) {
	            pendingMessage = r.message;
				// On ERROR the message is dropped and the title saved by showScreen is put back on
				// the current screen. The error screen follows when r.error is set, and an alert
				// with the server's message follows otherwise.
				if (r.status == "ERROR") {
					pendingMessage = null;
					Display display = AppMidlet.display;
					Screen screen = (Screen) display.getCurrent();
					screen.setTitle(screenTitle);
					if (r.error != null) {
						onRequestError(r);
						return;
					}
					showAlert(r.message);
					return;
	            } else if (r.path == "outlast/j/register") {
					parseGameState(r);
					showWaitGame();
	            } else if (r.path == "outlast/j/get_game") {
					parseGameState(r);
					routeAfterLoad();
                } else if (r.path == "outlast/j/actions") {
					// A direct actions request clears the pending flag on completion without
					// comparing parameters.
					savePending = false;
					saveGame();
					pendingMessage = "All actions have been saved!";
					onRequestDone();
	            } else if (r.path == "outlast/j/scores") {
					int wins = Integer.parseInt(r.lines[0]);
					int attempts = Integer.parseInt(r.lines[1]);
					showWins(wins, attempts);
	            } else {
		      		onRequestDone();
				}
	            return;
	        } else if (r.status == "OK" && r.path == "outlast/j/actions") {
				// The second reply line carries the unread count. A first line starting with
				// "expired" means the day ended before the actions reached the server.
				unreadCount = Integer.parseInt(r.lines[1]);
				if (r.lines[0].startsWith("expired")) {
					RequestTask.cancelCurrent();
					showEndOfDay();
					return;
				} else if (r.params[2][1].equals("" + aidTargetId)
						&& r.params[3][1].equals("" + oustTargetId)
						&& r.params[4][1].equals("" + challengeEnergy)
						&& r.params[5][1].equals("" + issueEnergy)) {
					// A scheduled actions reply clears the pending flag only when the aid, oust,
					// challenge and issue values it carried (params 2 to 5) still equal the
					// current fields. A change made after sending keeps savePending set for the
					// next reply or the retry prompt.
					savePending = false;
					saveGame();
					// When the save prompt is up, this reply closes it the same way the direct
					// path would.
					if (screenState == STATE_SAVE_PROMPT) {
						RequestTask.cancelCurrent();
						pendingMessage = "All actions have now been saved!";
						onRequestDone();
					}
				}
			}
        } catch (Exception e) {
            onError(e);
        }
	}

//-------------------------------------------------------------------
//- RULES

	private void showRules() {
        screenState = STATE_RULES;
        showMenu("RULES", ruleItems);
	}

	private void showOverview() {
        screenState = STATE_OVERVIEW;
        Form form = new Form("OVERVIEW");
		form.append("Outlast is a multiplayer game. Play one game turn per "
				+ "day. On the first day you many only create your stats and "
				+ "register yourself to be assigned to a game. Your traits "
				+ "(SKILL, BRAINS, and WILL) and ENERGY will determine your "
				+ "ability to win immunity and overcome various issues that "
				+ "may arise. Your traits and KARMA will determine the "
				+ "ultimate winner. Oust votes determine who is removed from "
				+ "the game each day. Karma penalties exist for inaction - "
				+ "play every day!");
		form.addCommand(cmdContinue);
		form.addCommand(cmdCancel);
        showScreen(form);
	}

    private void showEnergyHelp() {
        screenState = STATE_ENERGY;
        Form form = new Form("ENERGY");
		form.append("ENERGY is used to try for immunity or to solve an issue. "
				+ "You gain some ENERGY back each day. Try to receive AID which "
				+ "will give you more ENERGY.");
		form.addCommand(cmdContinue);
		form.addCommand(cmdCancel);
        showScreen(form);
	}

    private void showKarmaHelp() {
        screenState = STATE_KARMA;
        Form form = new Form("KARMA");
		form.append("The more involved you are the better your KARMA. "
				+ "KARMA is used to help determine which of the two finalists "
				+ "will win the game.");
		form.addCommand(cmdContinue);
		form.addCommand(cmdCancel);
        showScreen(form);
	}

    private void showOustingHelp() {
        screenState = STATE_OUSTING;
        Form form = new Form("OUSTING");
		form.append("Each day one player is ousted from the game based upon "
				+ "the votes of their peers.");
		form.addCommand(cmdContinue);
		form.addCommand(cmdCancel);
        showScreen(form);
	}

    private void showImmunityHelp() {
        screenState = STATE_IMMUNITY;
        Form form = new Form("IMMUNITY");
		form.append("Win the immunity challenge and you cannot be voted off "
				+ "tomorrow (you can still be voted off today)!");
		// The last help page has only OK, because STATE_IMMUNITY returns to the menu on any key.
		form.addCommand(cmdOk);
        showScreen(form);
	}

//-------------------------------------------------------------------
//- NEW GAME

	private void routeAfterLoad() {
		// gameId -1 means there is no game, so setup starts; 0 means registered and waiting. After
		// that, phase 1 is ousted, 4 or 5 is a finalist, and 3 means today's results were already
		// seen. Any other phase shows the welcome on day 1, and sets phase 3 then, or the ousting
		// results otherwise, which set it when they are left; then it sends the actions.
		if (gameId == -1) {
			// no game
			myPlayer = new Player();
			// A new player starts at 5 skill and 5 brains, which seeds both gauges and gives will
			// 5.
			myPlayer.skill = 5;
			myPlayer.brains = 5;
			showNewGame();
		} else if (gameId == 0) {
			showWaitGame();
		} else if (phase == 1) {
			// ousted
			showOusted();
		} else if (phase == 4
				|| phase == 5) {
			// finalist
			showFinalist();
		} else {
			if (phase == 3) {
				showMainResultsMenu();
			} else {
				if (dayNumber == 1) showWelcome();
				else {
					awaitingAction = true;
					showOustingResults();
				}
				if (dayNumber == 1) phase = 3;
				// Both the welcome and the ousting-results paths schedule the current action set
				// once the screen is up.
				sendActions(false);
			}
		}		
	}

    private void showNewGame() {
        screenState = STATE_NEW_GAME;
        Form form = new Form("NEW GAME");
		form.append("You wake early knowing that tomorrow your life will have "
				+ "changed forever. You will travel with a group of strangers "
				+ "to a remote location and must survive by your skill, brains, "
				+ "and force of will. You must outlast your opponents, "
				+ "watching them drop off one by one until only you remain. "
				+ "It is time to prepare...");
		form.addCommand(cmdOk);
		form.addCommand(cmdCancel);
        showScreen(form);
	}
	
    private void showPrepare() {
        screenState = STATE_PREPARE;
        Form form = new Form("PREPARE");
		form.append("You have 15 points to distribute over 3 traits: SKILL, "
				+ "BRAINS, and WILL. You must have at least 1 point in each "
				+ "trait. Your ratings help determine your ability to compete "
				+ "in various types of competition. Choose wisely!");
		form.addCommand(cmdOk);
		form.addCommand(cmdCancel);
        showScreen(form);
	}

    private void showSetSkill() {
        screenState = STATE_SET_SKILL;
        Form form = new Form("SET SKILL: " + myPlayer.skill);
		// Skill stops at 13 so brains and will can still get 1 point each.
		form.append(new Gauge("Range: 1-13", true, 13, myPlayer.skill));
		form.addCommand(cmdOk);
		form.addCommand(cmdCancel);
		form.setItemStateListener(this);
        showScreen(form);
	}

    private void showSetBrains() {
        screenState = STATE_SET_BRAINS;
		// Brains stops at 14 - skill: skill 10 gives a 1-4 gauge, and an earlier brains of 5
		// starts it at 4.
		int max = 14 - myPlayer.skill;
		int value = Math.min(myPlayer.brains, max);
        Form form = new Form("SET BRAINS: " + value);
		form.append(new Gauge("Range: 1-" + max, true, max, value));
		form.addCommand(cmdOk);
		form.addCommand(cmdCancel);
		form.setItemStateListener(this);
        showScreen(form);
	}

    private void showConfirm() {
        screenState = STATE_CONFIRM;
        Form form = new Form("CONFIRM");
		form.append("YOUR TRAITS\n Skill: " + myPlayer.skill
				+ "\n Brains: " + myPlayer.brains
				+ "\n Will: " + myPlayer.will
				+ "\nAre you happy with these settings?");
		form.addCommand(cmdYes);
		form.addCommand(cmdNo);
        showScreen(form);
	}
	
    private void showBiography() {
        screenState = STATE_BIO;
        TextBox text = new TextBox("BIOGRAPHY", "", 100, TextField.ANY);
		text.addCommand(cmdOk);
		text.addCommand(cmdCancel);
        showScreen(text);
	}

    private void showWaitGame() {
        // OK here has no branch of its own in commandAction and returns to the main menu.
        screenState = STATE_WAIT;
        Form form = new Form("WAIT GAME");
		form.append("You are signed up and waiting for your adventure to "
				+ "begin. Tomorrow you will be randomly assigned into groups "
				+ "of 8 to 16 people. Until then, rest up and prepare for the "
				+ "adventure of a lifetime!");
		form.addCommand(cmdOk);
		showScreen(form);
	}

	private void showEndOfDay() {
        screenState = STATE_ENDOFDAY;
        gameId = -2; // so it always prompts us to reload
		Form form = new Form("END OF DAY");
        Image image = null;
        try {
            image = javax.microedition.lcdui.Image.createImage("/endofday.png");
        } catch (IOException e) { ; }
        if (image != null) {
			form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        }
		form.append("The current game day has ended. It's time to begin "
				+ "the next day.");
		form.addCommand(cmdOk);
		form.addCommand(cmdCancel);
        showScreen(form);
	}
	
//-------------------------------------------------------------------
//- ACTIONS

    private void showMainResultsMenu() {
        screenState = STATE_MAIN_RESULTS;
		String interact = "Interact";
		// A * marks what is still open. Interact is starred until both targets are chosen.
		// Challenge and Issues are starred while nothing is committed, energy remains and more
		// than three players are left.
		if (aidTargetId == 0 || oustTargetId == 0) {
			interact = "*" + interact;
		}
		String challenge = "Challenge";
		if (challengeEnergy == 0 && energy > 0 && players.length > 3) {
			challenge = "*" + challenge;
		}
		String issues = "Issues";
		if (issueEnergy == 0 && energy > 0 && players.length > 3) {
			issues = "*" + issues;
		}
		String[] items;
		int i = 0;
		// Day 1 has no earlier results, so Results is left out: five items (My Stats, Interact,
		// Challenge, Issues, Broadcast) instead of six.
		if (dayNumber == 1) {
			items = new String[5];
		} else {
			items = new String[6];
			items[i++] = "Results";
		}
		items[i++] = "My Stats";
		items[i++] = interact;
		items[i++] = challenge;
		items[i++] = issues;
		items[i++] = "Broadcast";
		showMenu("DAY " + dayNumber, items);
	}

	private void showResultsMenu() {
        screenState = STATE_RESULTS;
        showMenu("RESULTS", resultItems);
	}

    private void showOustingResults() {
        screenState = STATE_OUSTING_RESULTS;
		Form form = new Form("RESULTS");
        form.append(new StringItem("OUSTING: ", "\n"));
		form.append(oustingResult + "\n");
		// sort
		Player[] list = Player.sortBy(players, 3);
        form.append(new StringItem("VOTING: ", "\n"));
		form.append(ousteeVotes + " " + ousteeName + "\n");
		for (int i = 0; i < players.length; i++ ) {
			form.append(list[i].oustVotes + " " + list[i].name + "\n");
		}
        form.addCommand(cmdContinue);
        form.addCommand(cmdCancel);
		showScreen(form);
	}

    private void showEnergyResults() {
        screenState = STATE_ENERGY_RESULTS;
		Form form = new Form("RESULTS");
        form.append(new StringItem("ENERGY: ", "\n"));
		// startingEnergy is last night's figure from the server and energy is today's, so the two
		// lines bracket the day's gains.
		form.append("You ended yesterday with " + startingEnergy + " energy and gained 1 point as you slept.\n");
		if (aidBonus) form.append("You gain 1 point for aiding and ousting actions.\n");
		else form.append("You did not get the aiding-ousting bonus.\n");
		// The aid every player received is listed below using key 2.
		if (myPlayer.aidReceived == 0) {
			form.append("You were not aided by others.\n"); 
		} else {
			form.append("You received " + myPlayer.aidReceived + " in aid from:\n"); 
			for (int i = 0; i < aidGivers.length; i++) {
				form.append(aidGivers[i] + "\n");
			}
		}
		form.append("Your new energy level is " + energy + ".\n");
		// sort
        form.append(new StringItem("AID RESULTS:", "\n"));
		Player[] list = Player.sortBy(players, 2);
		for (int i = 0; i < list.length; i++ ) {
			form.append(list[i].aidReceived + " " + list[i].name + "\n");
		}
        form.addCommand(cmdContinue);
        form.addCommand(cmdCancel);
		showScreen(form);
	}

    private void showIssueResults() {
        screenState = STATE_ISSUE_RESULTS;
		Form form = new Form("RESULTS");
        form.append(new StringItem("ISSUE: ", "\n"));
		// An issueBonus of 0 is read as not taking part.
		if (issueBonus == 0) {
			form.append("You did not work to solve the issue.\n");
		} else {
			form.append("You tried to solve the issue.\n");
		}
		form.append(new StringItem("RESOLUTION: ", "\n"));
		form.append("Needing a combined " + issueEffortNeeded + " points of effort, " + issueEffortSecured + " was secured.\n");
		// For example, needing 30 with 25 secured shows the failure line; 30 or more shows the
		// image, the resolution and any bonus.
		if (issueEffortSecured < issueEffortNeeded) {
			form.append("The issues was not resolved and no bonus is awarded.\n");
		} else {
			Image image = null;
			try {
				image = javax.microedition.lcdui.Image.createImage("/group.png");
			} catch (IOException e) { ; }
			if (image != null) {
				form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
			}
			form.append("The issue was resolved! \n" + issueResolution + "\n");
			if (issueBonus > 0) {
				form.append("Your " + traitName+ " was increased by " + issueBonus + ".");
			}
		}
        form.addCommand(cmdContinue);
        form.addCommand(cmdCancel);
		showScreen(form);
	}

    private void showImmunityContestResults() {
        screenState = STATE_IMMUNE_RESULTS;
		Form form = new Form("RESULTS");
        form.append(new StringItem("IMMUNITY CONTEST: ", "\n"));
		form.append(immunityResult + "\n");
		form.append(new StringItem("RESOLUTION: ", "\n"));
        form.append(immunityResolution + "\n");
		// The immunity image and line appear only when this account won.
		if (immunityWinnerId == accountId) {
			Image image = null;
			try {
				image = javax.microedition.lcdui.Image.createImage("/immune.png");
			} catch (IOException e) { ; }
			if (image != null) {
				form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
			}
			form.append("You did it!\n");
		}
		// sort
        form.append(new StringItem("RATING: ", "\n"));
		Player[] list = Player.sortBy(players, 4);
		for (int i = 0; i < list.length; i++ ) {
			form.append(list[i].immunityRating + " " + list[i].name + "\n");
		}
        form.addCommand(cmdContinue);
        form.addCommand(cmdCancel);
		showScreen(form);
	}

    private void showKarmaResults() {
        screenState = STATE_KARMA_RESULTS;
		Form form = new Form("RESULTS");
        form.append(new StringItem("KARMA: ", "\n"));
		// For example, karma 12 with a change of 3 went up from 9.
		String change = myPlayer.karmaChange > 0 ? "increased" : (myPlayer.karmaChange == 0 ? "is unchanged" : "decreased");
		int last = karma - myPlayer.karmaChange;
		form.append("Your Karma " + change + " from " + last + " to " + karma + ". "
				+ "Karma is affected by everything you do and everything that happens to you. "
				+ "Karma ratings help determine the eventual game winner. Karma changes today were:\n");
		// sort
		Player[] list = Player.sortBy(players, 5);
		for (int i = 0; i < list.length; i++ ) {
			form.append(list[i].karmaChange + "\n");
		}
		form.addCommand(cmdOk);
        form.addCommand(cmdCancel);
		showScreen(form);
	}

    private void showOusted() {
        screenState = STATE_OUSTED;
		Form form = new Form("OUSTED");
		// The ousting text and vote list appear only when daysLasted equals dayNumber, that is,
		// when the ousting being shown happened today.
		if (daysLasted == dayNumber) {
			form.append(oustingResult + "\n");
		}
		Image image = null;
		try {
			image = javax.microedition.lcdui.Image.createImage("/ousted.png");
		} catch (IOException e) { ; }
		if (image != null) {
			form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
		}
		form.append("You have been ousted! You secured " + karma + " KARMA and "
				+ "lasted " + daysLasted + " days but your tribe has turned "
				+ "against you and cast you aside. You dust yourself off and think "
				+ "of all you have learned. Next time, things will be different!\n");
		if (daysLasted == dayNumber) {
        form.append(new StringItem("VOTING:", "\n"));
			form.append(ousteeVotes + " " + ousteeName + "\n");
			Player[] list = Player.sortBy(players, 3);
			for (int i = 0; i < list.length; i++ ) {
				form.append(list[i].oustVotes + " " + list[i].name + "\n");
			}
		}
		form.addCommand(cmdOk);
		showScreen(form);
	}

    private void showFinalist() {
        screenState = STATE_FINALIST;
		Form form = new Form("FINALIST");
		Image image = null;
		try {
			image = javax.microedition.lcdui.Image.createImage("/finalist.png");
		} catch (IOException e) { ; }
		if (image != null) {
			form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
		}
		// Needs at least two entries in players; the rival is whichever of the first two is not
		// this account.
		Player player = players[0].id == accountId ? players[1] : players[0];
		form.append("You have made the final round! " + ousteeName + 
				" was eliminated. Only you and " + player.name + " remain! Now your history and past actions "
				+ "will play a role in determining your fate. In this concluding round involving both "
				+ finalTraitOne + " and " + finalTraitTwo + " you face off one final time...");
		form.addCommand(cmdContinue);
		showScreen(form);
	}

    private void showChampion() {
        screenState = STATE_CHAMPION;
		Form form = new Form("CHAMPION");
		Image image = null;
		try {
			image = javax.microedition.lcdui.Image.createImage("/winner.png");
		} catch (IOException e) { ; }
		if (image != null) {
			form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
		}
		form.append("Congrats! You have outlasted all of the others and won the game! "
				+ "Final score (KARMA + " + finalTraitOne + " + " + finalTraitTwo + ") was "
				+ finalScoreOwn + " to " + finalScoreRival + ". You earned 1000 kBucks for the win "
				+ "and now have " + kBucks + ". "
				+ "\n\nYou have proven yourself amongst your peers, but new challenges await. "
				+ "Will you be able to Outlast! again?");
		form.addCommand(cmdOk);
		showScreen(form);
	}

    private void showSecond() {
        screenState = STATE_SECOND;
		Form form = new Form("FINALIST");
		Image image = null;
		try {
			image = javax.microedition.lcdui.Image.createImage("/second.png");
		} catch (IOException e) { ; }
		if (image != null) {
			form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
		}
		form.append("You have done well, but in the end fell just short. You claim "
				+ "second place. Final score (KARMA + " + finalTraitOne + " + "
				+ finalTraitTwo + ") was " + finalScoreOwn + " to " + finalScoreRival
				+ ". The taste of victory was almost on your lips and you hunger all the "
				+ "more to secure it. Next time, you think to yourself. Next time...");
		form.addCommand(cmdOk);
		showScreen(form);
	}

    private void showWelcome() {
        screenState = STATE_WELCOME;
		Form form = new Form("WELCOME");
		form.append("The long journey comes to an end as you and your new tribe "
				+ "arrive at your remote destination. Who among them will prove a "
				+ "valuable ally, and who will seek your downfall? Over the next "
				+ "several days you will test your skills, brains, and willpower, "
				+ "but only one person will emerge victorious. Good luck!");
		form.addCommand(cmdOk);
		showScreen(form);
	}

    private void showMyStats() {
        screenState = STATE_MY_STATS;
		Form form = new Form("MY STATS");
        form.append(new StringItem("TRAITS: ", "\n"));
		form.append(" Skill: " + myPlayer.skill
				+ "\n Brains: " + myPlayer.brains
				+ "\n Will: " + myPlayer.will
				+ "\n Energy: " + energy
				+ "\n Karma: " + karma + "\n");
        form.append(new StringItem("YOU ARE: ", "\n"));
		// <nobody> stays when a target id matches no player, which includes the 0 of an unchosen
		// target.
		String aiding = "<nobody>";
		String ousting = "<nobody>";
		for (int i = 0; i < players.length; i++) {
			if (players[i].id == aidTargetId) aiding = players[i].name;
			if (players[i].id == oustTargetId) ousting = players[i].name;
		}
		form.append(" Aiding: " + aiding
				+ "\n Ousting: " + ousting + "\n");
		if (immunityWinnerId == accountId) {
			form.append(" You have IMMUNITY!\n");
		}
        form.append(new StringItem("ENERGY USE: ", "\n"));
		form.append(" Challenge: " + challengeEnergy
				+ "\n Issues: " + issueEnergy);
		form.addCommand(cmdOk);
		showScreen(form);
	}

    private void showPickPlayer() {
        screenState = STATE_PICK_PLAYER;
		// myPlayer is dropped by reference, so the array is one slot shorter. Names are listed
		// with a * on the immunity winner.
		Player[] temp = new Player[players.length - 1];
		int index = 0;
		for (int i = 0; i < players.length; i++) {
			if (players[i] != myPlayer) {
				temp[index++] = players[i];
			}
		}
		// sort
		pickList = Player.sortBy(temp, 1);
		String[] items = new String[index];
		for (int i = 0; i < index; i++) {
			items[i] = (immunityWinnerId == pickList[i].id) ? "*" + pickList[i].name : pickList[i].name;
		}
		// display
        showMenu("PICK PLAYER", items);
	}

    private void showPlayerCard() {
        screenState = STATE_PLAYER_CARD;
		Form form = new Form(selectedPlayer.name);
		StringBuffer body = new StringBuffer("SKILL: " + selectedPlayer.skill);
		body.append("\nBRAINS: " + selectedPlayer.brains);
		body.append("\nWILL: " + selectedPlayer.will);
		body.append("\nBIO: " + selectedPlayer.bio);
		if (immunityWinnerId == selectedPlayer.id) {
			body.append("\n*IMMUNE*");
		}
		form.append(body.toString());
		form.addCommand(cmdContinue);
        form.addCommand(cmdCancel);
		showScreen(form);
	}

    private void showActions() {
        screenState = STATE_ACTIONS;
		String[] items;
		int index = 0;
		if (immunityWinnerId == selectedPlayer.id) {
			// an immune player cannot be ousted
			items = new String[3];
			items[index++] = "Aid";
		} else {
			items = new String[4];
			items[index++] = "Aid";
			items[index++] = "Oust";
		}
		items[index++] = "Send Msg";
		items[index++] = "Help";
        // The list title is the chosen player's name; the items decide which targets the ACTIONS
        // branch can set.
        showMenu(selectedPlayer.name, items);
	}

    private void showAid() {
        screenState = STATE_AID;
		Form form = new Form("AID");
		form.append("You aid " + selectedPlayer.name + " today and hope that your help will be appreciated.");
		form.addCommand(cmdOk);
		showScreen(form);
	}

    private void showOust() {
        screenState = STATE_OUST;
		Form form = new Form("OUST");
		form.append("Your vote is cast to oust " + selectedPlayer.name + ".");
		form.addCommand(cmdOk);
		showScreen(form);
	}

	private void showHelp() {
        screenState = STATE_HELP;
		Form form = new Form("HELP");
		form.append("You can AID and OUST other players. AID gives them an "
				+ "ENERGY bonus. OUST is a vote to remove them from the game. "
				+ "You get an ENERGY bonus for each day that you OUST *and* AID 2 "
				+ "distinct players. You can change your votes at any time, but "
				+ "only the last vote will be counted.");
		form.addCommand(cmdOk);
		showScreen(form);
	}

	private void showImmunityDetail() {
        screenState = STATE_IMMUNITY_CHALLENGE;
		Form form = new Form("IMMUNITY");
		form.append(immunityText + "\n");
		form.append(new StringItem("TYPE: ", immunityType + "\n"));
		form.addCommand(cmdContinue);
        form.addCommand(cmdCancel);
		showScreen(form);
	}

    private void showImmunityMenu() {
        screenState = STATE_IMMUNITY_CHALLENGE_MENU;
        showMenu("IMMUNITY", immunityItems);
	}

	private void showImmunityEnergy() {
        screenState = STATE_IMMUNITY_ENERGY;
		// The gauge spans the uncommitted energy plus what is already committed, and starts at the
		// current commitment or 1: energy 3 with 2 committed gives 1-5, starting at 2.
		int max = challengeEnergy + energy;
		int value = challengeEnergy;
		if (value <= 0) value = 1;
		if (value > max) value = max;
		Form form = new Form("IMMUNITY");
		form.append(new StringItem("USE ENERGY: " + value, "\n"));
		form.append(new Gauge("Range: 1-" + max, true, max, value));
		form.addCommand(cmdOk);
		form.addCommand(cmdCancel);
		form.setItemStateListener(this);
		showScreen(form);
	}

	private void showImmunityChallengeResult() {
        screenState = STATE_IMMUNITY_RESULT;
		Form form = new Form("IMMUNITY");
		// The rating shown is the energy spent plus the matching trait: 3 energy and skill 6 give
		// 9.
		int trait = getTraitValue(immunityType);
		form.append("You have taken the immunity challenge! You spent " + challengeEnergy + " ENERGY. "
				+ "Combined with your ability in trait " + immunityType + " (" + trait + "), "
				+ "you have a rating of " + (challengeEnergy + trait) + ". "
				+ "The higher this value, the better your chance of success.");
		form.addCommand(cmdOk);
		showScreen(form);
	}

	private void showImmunityFinalThree() {
		screenState = STATE_IMMUNITY_FINAL3;
		Form form = new Form("IMMUNITY");
		form.append("It is now down to the final three and there will be no more immunity challenges in this game.");
		form.addCommand(cmdOk);
		showScreen(form);
	}

	private void showIssueDetail() {
        screenState = STATE_ISSUE;
		Form form = new Form("ISSUE");
		form.append(issueText + "\n");
		form.append(new StringItem("TYPE: ", issueType + "\n"));
		form.append(new StringItem("RATING: ", issueRating + ""));
		form.addCommand(cmdContinue);
        form.addCommand(cmdCancel);
		showScreen(form);
	}

	private void showIssueMenu() {
        screenState = STATE_ISSUE_CHALLENGE_MENU;
        showMenu("ISSUE", issueItems);
	}

	private void showIssueEnergy() {
        screenState = STATE_ISSUE_ENERGY;
		// Same span and starting rule as the immunity gauge, using issueEnergy.
		int max = issueEnergy + energy;
		int value = issueEnergy;
		if (value <= 0) value = 1;
		if (value > max) value = max;
		Form form = new Form("ISSUE");
		form.append(new StringItem("USE ENERGY: " + value, "\n"));
		form.append(new Gauge("Range: 1-" + max, true, max, value));
		form.addCommand(cmdOk);
		form.addCommand(cmdCancel);
		form.setItemStateListener(this);
		showScreen(form);
	}

	private void showIssueResult() {
        screenState = STATE_ISSUE_RESULT;
		Form form = new Form("ISSUE");
		// The issue rating adds issueEnergy to the trait named by issueType in the same way as the
		// immunity rating.
		int trait = getTraitValue(issueType);
		form.append("You contribute to the effort to resolve the presented issue! You spent " + issueEnergy + " ENERGY. "
				+ "Combined with your ability in trait " + issueType + " (" + trait + "), "
				+ "your contribution has a rating of " + (issueEnergy + trait) + ". "
				+ "The higher the combined group rating is, the better your chance of success. "
				+ "Whether or not you have succeeded will be revealed tomorrow.");
		form.addCommand(cmdOk);
		showScreen(form);
	}

	private void showIssueFinalThree() {
        screenState = STATE_ISSUE_FINAL3;
		Form form = new Form("ISSUE");
		form.append("It is now down to the final three and there will be no more issues to resolve in this game (other than who will win!).");
		form.addCommand(cmdOk);
		showScreen(form);
	}

	private void showNoEnergy() {
        screenState = STATE_NOENERGY;
		Form form = new Form("NO ENERGY");
        Image image = null;
        try {
            image = javax.microedition.lcdui.Image.createImage("/noenergy.png");
        } catch (IOException e) { ; }
        if (image != null) {
			form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        }
		form.append("You start to act, but fatigue overcomes you. Perhaps tomorrow, when you have more energy, but today, you have nothing left to give. (ENERGY=0)");
		form.addCommand(cmdOk);
		showScreen(form);
	}

    private void showSavePrompt() {
        screenState = STATE_SAVE_PROMPT;
		Form form = new Form("SAVE?");
		form.append("Some previous actions have not yet been saved. This may happen when "
				+ "network reception is poor. Do you want to try saving your changes again?");
		form.addCommand(cmdOk);
		form.addCommand(cmdCancel);
		showScreen(form);
	}

	private void showNoVoteWarning() {
        screenState = STATE_NOVOTE;
		Form form = new Form("WARNING");
		form.append("You have not voted to oust anyone from the game! For maximum KARMA and the "
				+ "best chance to win the game, vote and do all available actions each day.");
		form.addCommand(cmdContinue);
		form.addCommand(cmdExit);
		showScreen(form);
	}

//-------------------------------------------------------------------
//- WINS
	
    private void showWins(int wins, int attempts) {
        screenState = STATE_WINS;
        Form form = new Form("WINS");
		form.append("You have " + wins + " wins from " + attempts + " attempts.");
		form.addCommand(cmdOk);
        showScreen(form);
    }
    
//-------------------------------------------------------------------
//- HELPERS

	private void sendActions(boolean direct) {
		// The pending flag is set and saved before sending, so if no confirming reply arrives,
		// even across a restart, leaving the day menu offers a retry.
		savePending = true;
		saveGame();
        String[][] params = new String[6][];
        params[0] = pair("gid", gameId + "");
        params[1] = pair("turn", dayNumber + "");
        params[2] = pair("aid", aidTargetId + "");
        params[3] = pair("oust", oustTargetId + "");
        params[4] = pair("challenge", challengeEnergy + "");
        params[5] = pair("trouble", issueEnergy + "");
        RequestTask r = new RequestTask("outlast/j/actions", params, this);
		// direct sends at once through sendRequest, as used by the save prompt; otherwise
		// RequestTask.schedule takes the request.
		if (direct) {
			sendRequest(r);
		} else {
			RequestTask.schedule(r);
		}
	}

	private void requestGameJoin() {
        // Used by Play with no usable record and after the day ends. The reply goes through
        // parseGameState and then routeAfterLoad.
        RequestTask r = new RequestTask("outlast/j/get_game", null, this);
        sendRequest(r);
	}

    private void sendRegistration() {
        String[][] params = new String[3][];
        params[0] = pair("skill", myPlayer.skill + "");
        params[1] = pair("brains", myPlayer.brains + "");
        params[2] = pair("bio", myPlayer.bio);
        RequestTask r = new RequestTask("outlast/j/register", params, this);
        // Registration is sent as a post; the bio is free text from the TextBox.
        r.post = true;
        sendRequest(r);
	}

    private void sendPeek() {
        String[][] params = new String[2][];
        params[0] = pair("gid", gameId + "");
        params[1] = pair("turn", dayNumber + "");
        // Reports the game and day whose results were viewed. onComplete has no case of its own
        // for this path.
        RequestTask r = new RequestTask("outlast/j/peeked", params, this);
        RequestTask.schedule(r);
	}

    private void sendScores() {
        String[][] params = new String[0][];
        RequestTask r = new RequestTask("outlast/j/scores", params, this);
		sendRequest(r);
	}
			
	/**
	 * Any type other than BRAINS or SKILL counts as will.
	 */
	private int getTraitValue(String trait) {
		if (trait.equals("BRAINS")) return myPlayer.brains;
		if (trait.equals("SKILL")) return myPlayer.skill;
		return myPlayer.will;
	}

    private void showMenu(String title, String[] items) {
        // Every list is IMPLICIT with EXIT and SELECT. menuItems is replaced so commandAction
        // reads the labels of this list.
        menuItems = items;
        List menu = new List(title, List.IMPLICIT, menuItems, null);
		menu.addCommand(cmdExit);
        menu.addCommand(cmdSelect);
        showScreen(menu);
    }

	private void showScreen(Screen screen) {
		// The title is kept for onComplete's error path. The screen is shown plainly, or under an
		// alert when a pending message exists, which is then cleared.
		screenTitle = screen.getTitle();
        screen.setCommandListener(this);
        if (pendingMessage == null) {
        	display.setCurrent(screen);
        } else {
        	showAlert(pendingMessage, screen);
        	pendingMessage = null;
        }
	}

	public final void onRequestError(RequestTask r) {
		// The current state and screen are saved for commandAction to restore. A failure during
		// startup is titled LOGIN ERROR, and OK then quits.
		savedScreenState = screenState;
		savedScreen = (Screen) AppMidlet.display.getCurrent();
		lastException = r.error;
		lastRequest = r;
		screenState = STATE_ERROR;
		pauseApp();
        Form form = new Form(savedScreenState == STATE_START ? "LOGIN ERROR" : "ERROR");
		form.append("Unable to communicate with server. \n\nIf the problem is "
				+ "intermittent, it may be due to poor signal strength. If it "
				+ "persistents, it may because you are outside of your network "
				+ "coverage area, you do not have the required data access "
				+ "permissions, or your phone is not properly configured.");
		form.addCommand(cmdOk);
		form.addCommand(cmdInfo);
		showScreen(form);
	}
	public final void onError(Exception e) {
		// Records the state and exception but not the screen, so OK on this error screen restores
		// only when savedScreen was already set, and quits otherwise.
		savedScreenState = screenState;
		lastException = e;
		screenState = STATE_ERROR;
		pauseApp();
        Form form = new Form("ERROR");
		form.append("Sorry, an error has occurred. Please try again later.");
		form.addCommand(cmdOk);
		form.addCommand(cmdInfo);
		showScreen(form);
	}

	private void showErrorInfo() {
        screenState = STATE_ERROR_INFO;
        Form form = new Form("ERROR INFO");
        // Reads lastException, so this is reached only from the error states whose handlers set
        // it.
        form.append(new StringItem("Exception: ", lastException.getClass().getName() + "- " + lastException.getMessage() + "\n"));
        form.append(new StringItem("State: ", savedScreenState + "\n"));
        if (lastRequest != null) {
			form.append(new StringItem("Request: ", lastRequest.path + "\n"));
		}
		form.append(new StringItem("Who: ", accountId + ""));
		form.append(new StringItem("Build: ", "k0010010003"));
        form.append(new StringItem("Configuration: ", "" + System.getProperty( "microedition.configuration" ) + "\n"));
        form.append(new StringItem("Encoding: ", "" + System.getProperty( "microedition.encoding" ) + "\n"));
        form.append(new StringItem("Locale: ", "" + System.getProperty( "microedition.locale" ) + "\n"));
        form.append(new StringItem("Platform: ", "" + System.getProperty( "microedition.platform" ) + "\n"));
        form.append(new StringItem("Profiles: ", "" + System.getProperty( "microedition.profiles" ) + "\n"));
        form.addCommand(cmdOk);
        showScreen(form);
	}

	public final void parseGameState(RequestTask r) {
		String[] lines = r.lines;
		int count = 0;
		// Lines are read in sequence through count. The first three are always present, and a
		// positive gameId adds the day and the players. For example, a waiting reply of 0, 1, 3600
		// gives day 1 and a deadline one hour from now.
		gameId = Integer.parseInt(lines[count++]);
		dayNumber = Integer.parseInt(lines[count++]);
		long now = new Date().getTime();
		// The server sends seconds left, not a time, so the deadline is anchored to this device's
		// clock: 3600 becomes now plus 3,600,000 ms.
		deadlineMillis = now + Long.parseLong(lines[count++]) * 1000;
		// playerId takes the logged-in account, so Play can later tell whom the saved game belongs
		// to.
		playerId = accountId;
		if (gameId > 0) {
			ousteeName = lines[count++];
			ousteeVotes = Integer.parseInt(lines[count++]);
			immunityWinnerId = Integer.parseInt(lines[count++]);
			issueEffortNeeded = Integer.parseInt(lines[count++]);
			issueEffortSecured = Integer.parseInt(lines[count++]);
			traitName = lines[count++];
			challengeName = lines[count++];
			issueResolution = lines[count++];
			issueRating = Integer.parseInt(lines[count++]);
			issueType = lines[count++];
			issueText = lines[count++];	
			immunityResult = lines[count++];
			immunityType = lines[count++];
			immunityText = lines[count++];
			immunityResolution = lines[count++];
			oustingResult = lines[count++];
			finalTraitOne = lines[count++];
			finalTraitTwo = lines[count++];
			finalScoreOwn = Integer.parseInt(lines[count++]);
			finalScoreRival = Integer.parseInt(lines[count++]);
			kBucks = Integer.parseInt(lines[count++]);
			startingEnergy = Integer.parseInt(lines[count++]);
			aidBonus = Integer.parseInt(lines[count++]) > 0;
			int numAiders = Integer.parseInt(lines[count++]);
			aidGivers = new String[numAiders];
			for (int i = 0; i < numAiders; i++) {
				aidGivers[i] = lines[count++];
			}
			energy = Integer.parseInt(lines[count++]);
			karma = Integer.parseInt(lines[count++]);
			issueBonus = Integer.parseInt(lines[count++]);
			daysLasted = Integer.parseInt(lines[count++]);
			phase = Integer.parseInt(lines[count++]);
			challengeEnergy = Integer.parseInt(lines[count++]);
			issueEnergy = Integer.parseInt(lines[count++]);
			aidTargetId = Integer.parseInt(lines[count++]);
			oustTargetId = Integer.parseInt(lines[count++]);
			// Each player takes ten lines, in the order read below. The entry whose id is
			// this account becomes myPlayer.
			int numPlayers = Integer.parseInt(lines[count++]);
			players = new Player[numPlayers];
			for (int i = 0; i < numPlayers; i++) {
				Player player = new Player();
				player.id = Integer.parseInt(lines[count++]);
				player.name = lines[count++];
				player.skill = Integer.parseInt(lines[count++]);
				player.brains = Integer.parseInt(lines[count++]);
				player.will = Integer.parseInt(lines[count++]);
				player.bio = lines[count++];
				player.aidReceived = Integer.parseInt(lines[count++]);
				player.oustVotes = Integer.parseInt(lines[count++]);
				player.immunityRating = Integer.parseInt(lines[count++]);
				player.karmaChange = Integer.parseInt(lines[count++]);
				players[i] = player;
				if (player.id == accountId) {
					myPlayer = player;
				}
			}
		}
		// Saving comes last, so a reply that fails to parse throws first and leaves the earlier
		// record in the store.
		saveGame();
	}

}
