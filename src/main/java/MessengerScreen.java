/*
 * Drives a phone messenger user interface as one state machine: each screen builder sets
 * screenState, records the list items it shows, and passes the screen to showScreen, which makes
 * this object its command listener. commandAction reads screenState to decide what a key press
 * means, then either builds another screen or sends a RequestTask whose reply returns through
 * onComplete, dispatched on the request's path. Paged lists of buddies, banished users, messages
 * and chatrooms keep an offset and move it by 7 when their PREV or NEXT row is chosen. A chat room
 * is refreshed by run on a background thread, which schedules a chat request about every 12.5
 * seconds until chatThread no longer names that thread. Account data lives in static AppMidlet
 * fields and is saved after login, registration, automatic signup, and nickname or password
 * changes.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One instance is at once the listener for every screen it builds, the callback for every request
 * it sends and the body of the chat polling thread, so all three paths read and write the same
 * fields.
 */
public final class MessengerScreen
implements CommandListener, RequestListener, Runnable {
    /**
     * Several commands share a type and priority, so the device decides how they are laid out.
     */
    private static final Command okCommand = new Command("OK", Command.OK, 0);
    private static final Command sendCommand = new Command("SEND", Command.OK, 0);
    private static final Command chatCommand = new Command("CHAT", Command.OK, 0);
    private static final Command cancelCommand = new Command("CANCEL", Command.CANCEL, 1);
    private static final Command optionsCommand = new Command("OPTIONS", Command.OK, 0);
    private static final Command exitCommand = new Command("EXIT", Command.CANCEL, 0);
    /**
     * SELECT is added to every list built by showList; commandAction turns it into
     * List.SELECT_COMMAND so the explicit command and an implicit list selection take the same
     * branch.
     */
    private static final Command selectCommand = new Command("SELECT", Command.OK, 0);
    /**
     * Shown by showLoginFailed in state 35, where the chosen label is compared against these same
     * literals.
     */
    private static final String[] loginFailedOptions = {
        "Try Again",
        "New User",
        "Nickname/password"
    };
    /**
     * Shown in state 2; "Pick Buddy" opens the buddy picker and "Enter Name" the typed recipient
     * box.
     */
    private static final String[] msgToOptions = {"Pick Buddy", "Enter Name"};
    /**
     * State 10 indexes this array directly instead of listItems, so it has to stay the array that
     * showMessageOptions passes to showList.
     */
    private static final String[] messageOptions = {
        "Delete",
        "Reply",
        "Befriend",
        "Banish"
    };
    /**
     * Menu for state 21; "List" and "Remove" both load buddies but with listMode 22 or 23.
     */
    private static final String[] buddyOptions = {
        "Befriend",
        "List",
        "Remove",
        "Help"
    };
    /**
     * Menu for state 25; "List" and "Restore" both load banished users but with listMode 26 or 27.
     */
    private static final String[] banishedOptions = {
        "Banish",
        "List",
        "Restore",
        "Help"
    };
    /**
     * Screen code read by commandAction and onComplete: 0 before any screen, 1 main menu, 2
     * recipient menu, 3/22/23 buddy list to pick, view or remove, 4 typed recipient,
     * 5/6/11/100/101 message entry, 8 message list, 9 message detail, 10 message options, 14
     * chatrooms, 15 chat view, 16 chat entry, 20 account menu, 21 buddy menu, 24 add buddy, 25
     * banished menu, 26/27 banished list to view or restore, 28 banish entry, 29 nickname, 30
     * password, 31/32 login, 33 new account, 34 session expired, 35 login failed, 38 found user.
     */
    private int screenState = 0;
    /**
     * State the next buddy or banished list takes when its reply arrives; showBuddies and
     * showBanished copy it into screenState, so one reply handler serves picking, viewing and
     * removing.
     */
    private int listMode;
    /**
     * Server message from the latest successful reply; showScreen shows it as an alert in front of
     * the next screen and then clears it, so it appears once.
     */
    private String pendingAlert;
    /**
     * Instance whose chat view is open; startChatPolling starts a thread only while this is set,
     * and leaving the chat or an expired session clears it.
     */
    public static MessengerScreen activeChat = null;
    /**
     * Items of the list now on screen; commandAction indexes it with the selected index, so
     * showList replaces it each time a list is shown.
     */
    private String[] listItems;
    /**
     * Rows from RequestTask.parsePairs: the first and last rows may be PREV or NEXT markers, and
     * any other row is a user whose element 0 goes to selectedUser and element 1 to targetName.
     */
    private String[][] buddies;
    /**
     * Offset sent as "bx" for the buddy page on screen; PREV and NEXT subtract or add 7, so offset
     * 14 goes to 7 or 21.
     */
    private int buddyOffset;
    /**
     * Same row layout as buddies, for the banished list.
     */
    private String[][] bannedList;
    private int bannedOffset;
    /**
     * Message rows; element 0 of a middle row is the id passed to readMessage.
     */
    private String[][] messages;
    /**
     * Offset of the message page on screen; also sent with deletes so the reply is that same page.
     */
    private int messageOffset;
    private String[][] chatrooms;
    private int chatroomOffset;
    /**
     * Id of the message last opened, used by the Delete option.
     */
    private String selectedMessageId;
    /**
     * User id sent as "whoto" for a message or "del" for removing a buddy or restoring a banished
     * user; set from list rows, a message's sender or a name lookup reply.
     */
    public String selectedUser;
    /**
     * Name typed or chosen in many flows: recipient, buddy, banish target, new nickname and login
     * name; the nickname and login replies copy it into AppMidlet.accountName.
     */
    private String targetName;
    /**
     * Password kept from login, registration or change until the reply succeeds, when it is copied
     * into AppMidlet.accountSecret.
     */
    private String password;
    /**
     * Title of the last screen passed to showScreen, put back on the current screen after a failed
     * request.
     */
    private String currentTitle;
    /**
     * Detail form of the open message, kept so cancelling the options list or a reply can show it
     * again; cleared whenever a list or delete reply arrives.
     */
    private Form messageForm;
    /**
     * Name of the joined room, used as the chat form's title; the polling loop in run keeps going
     * while it is non-null.
     */
    private String currentRoom;
    /**
     * Form holding up to 30 chat lines, newest on top; appendChatLines does nothing while it is
     * null.
     */
    private Form chatForm;
    /**
     * Marker of the newest chat lines received, sent as "last"; set to "0" before joining a room.
     */
    private String lastChatMarker;
    /**
     * The only thread allowed to keep polling; run checks it every 250 ms and returns once it
     * names another thread or null.
     */
    public Thread chatThread;
    /**
     * Consecutive failed background chat polls; reaching 3 shows an alert and starts the count
     * again.
     */
    public int chatRetryCount = 0;
    /**
     * Recipient ids for state 101; sendMessage sends them as whoto0, whoto1 and so on.
     */
    public int[] recipientIds;
    /**
     * Sent as "view" by states 100 and 101; every other request here sends "0".
     */
    public static String viewParam = "0";

    /**
     * Handles every command on every screen this class shows, choosing a branch by screenState;
     * any exception goes to AppMidlet.instance.onError.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            // Runs before every branch, so any key press first cancels the current request.
            RequestTask.cancelCurrent();
            if (command == selectCommand) {
                command = List.SELECT_COMMAND;
            }
            if (this.screenState == 1) {
                if (command == List.SELECT_COMMAND) {
                    String item = this.listItems[((List)displayable).getSelectedIndex()];
                    // The "Read Msgs" label carries the unread count, so it is matched by prefix;
                    // the other labels are compared by reference, which matches because listItems
                    // holds the same string literals showMainMenu passed in.
                    if (item.startsWith("Read Msgs")) {
                        this.requestMessages(0);
                    } else if (item == "Send Msg") {
                        this.showMsgToMenu();
                    } else if (item == "Chatrooms") {
                        this.requestChatrooms(0);
                    } else if (item == "Help") {
                        this.showMessengerHelp();
                    } else {
                        // Any other item or command hands control to
                        // AppMidlet.instance.onRequestDone.
                        AppMidlet.instance.onRequestDone();
                    }
                } else {
                    AppMidlet.instance.onRequestDone();
                }
                return;
            }
            if (this.screenState == 2) {
                if (command == List.SELECT_COMMAND) {
                    String item = this.listItems[((List)displayable).getSelectedIndex()];
                    if (item == "Pick Buddy") {
                        // listMode 3 makes the buddy reply open the picker whose selection leads
                        // to message entry.
                        this.listMode = 3;
                        this.requestBuddies(0);
                    } else if (item == "Enter Name") {
                        this.showRecipientEntry();
                    } else {
                        this.showMainMenu();
                    }
                } else {
                    this.showMainMenu();
                }
                return;
            }
            if (this.screenState == 3 || this.screenState == 22 || this.screenState == 23) {
                if (command == List.SELECT_COMMAND) {
                    int n;
                    // The first and last rows are never users: if they are not PREV or NEXT they
                    // act as a way back, to the recipient menu in state 3 or the buddy menu
                    // otherwise.
                    if ((n = ((List)displayable).getSelectedIndex()) == 0) {
                        if (this.buddies[n][0].equals("PREV")) {
                            this.requestBuddies(this.buddyOffset - 7);
                            return;
                        } else if (this.screenState == 3) {
                            this.showMsgToMenu();
                        } else {
                            this.showBuddyList();
                        }
                    } else if (n == this.buddies.length - 1) {
                        if (this.buddies[n][0].equals("NEXT")) {
                            this.requestBuddies(this.buddyOffset + 7);
                            return;
                        } else if (this.screenState == 3) {
                            this.showMsgToMenu();
                        } else {
                            this.showBuddyList();
                        }
                    } else {
                        // A middle row picks a user; then state 3 opens message entry as state 5,
                        // state 22 only returns to the buddy menu, and state 23 removes the buddy.
                        this.selectedUser = this.buddies[n][0];
                        this.targetName = this.buddies[n][1];
                        if (this.screenState == 3) {
                            this.showMessageEntry(5);
                        } else if (this.screenState == 22) {
                            this.showBuddyList();
                        } else {
                            this.deleteBuddy();
                        }
                    }
                } else if (this.screenState == 3) {
                    this.showMsgToMenu();
                } else {
                    this.showBuddyList();
                }
                return;
            }
            if (this.screenState == 17) {
                this.showBuddyList();
                return;
            }
            if (this.screenState == 18) {
                this.showBannedList();
                return;
            }
            if (this.screenState == 19) {
                this.showMainMenu();
                return;
            }
            if (this.screenState == 36) {
                this.showAccountMenu();
                return;
            }
            if (this.screenState == 26 || this.screenState == 27) {
                if (command == List.SELECT_COMMAND) {
                    int n;
                    // Same paging rule as the buddy list, using bannedOffset.
                    if ((n = ((List)displayable).getSelectedIndex()) == 0) {
                        if (this.bannedList[n][0].equals("PREV")) {
                            this.requestBanned(this.bannedOffset - 7);
                            return;
                        } else {
                            this.showBannedList();
                        }
                    } else if (n == this.bannedList.length - 1) {
                        if (this.bannedList[n][0].equals("NEXT")) {
                            this.requestBanned(this.bannedOffset + 7);
                            return;
                        } else {
                            this.showBannedList();
                        }
                    } else {
                        this.selectedUser = this.bannedList[n][0];
                        this.targetName = this.bannedList[n][1];
                        // State 26 only views; state 27 restores the chosen user through
                        // unbanUser.
                        if (this.screenState == 26) {
                            this.showBannedList();
                        } else {
                            this.unbanUser();
                        }
                    }
                } else {
                    this.showBannedList();
                }
                return;
            }
            if (this.screenState == 4) {
                if (command == okCommand) {
                    // The typed name is checked by lookupUser; the gwho reply leads to
                    // showFoundUser and then message entry in state 6.
                    this.targetName = ((TextBox)displayable).getString();
                    this.lookupUser();
                } else {
                    this.showMsgToMenu();
                }
                return;
            }
            // Message entry states: 5 to a picked buddy, 6 to a looked-up user, 11 a reply, and
            // 100 or 101, which no method here sets and whose results go to AppMidlet instead of a
            // menu.
            if (this.screenState == 5 || this.screenState == 6 || this.screenState == 11 || this.screenState == 100 || this.screenState == 101) {
                if (command == sendCommand) {
                    this.sendMessage(((TextBox)displayable).getString());
                } else if (this.screenState == 11) {
                    // showScreen does not change state, so state 9 is set here before the kept
                    // message form is shown again.
                    this.screenState = 9;
                    this.showScreen(this.messageForm);
                } else if (this.screenState == 100) {
                    // Cancel in state 100 or 101 reports null to AppMidlet in place of a server
                    // message.
                    AppMidlet.instance.onResponse(null);
                } else if (this.screenState == 101) {
                    AppMidlet.instance.onMessage(null);
                } else {
                    this.showMsgToMenu();
                }
                return;
            }
            if (this.screenState == 8) {
                if (command == List.SELECT_COMMAND) {
                    int n;
                    // Same paging rule as the buddy list, with the main menu as the way back.
                    if ((n = ((List)displayable).getSelectedIndex()) == 0) {
                        if (this.messages[n][0].equals("PREV")) {
                            this.requestMessages(this.messageOffset - 7);
                        } else {
                            this.showMainMenu();
                        }
                    } else if (n == this.messages.length - 1) {
                        if (this.messages[n][0].equals("NEXT")) {
                            this.requestMessages(this.messageOffset + 7);
                        } else {
                            this.showMainMenu();
                        }
                    } else {
                        this.selectedMessageId = this.messages[n][0];
                        this.readMessage(this.selectedMessageId);
                    }
                } else {
                    this.showMainMenu();
                }
                return;
            }
            if (this.screenState == 9) {
                if (command == optionsCommand) {
                    this.showMessageOptions();
                } else if (RequestTask.current != null && RequestTask.current.path == "messenger/j/list") {
                    this.showMainMenu();
                } else {
                    this.requestMessages(this.messageOffset);
                }
                return;
            }
            if (this.screenState == 10) {
                if (command == List.SELECT_COMMAND) {
                    String item = messageOptions[((List)displayable).getSelectedIndex()];
                    if (item == "Delete") {
                        this.deleteMessage(this.selectedMessageId);
                    } else if (item == "Reply") {
                        // Reply uses state 11, so cancel returns to this message; selectedUser was
                        // set to the sender by showMessageDetail.
                        this.showMessageEntry(11);
                    } else if (item == "Befriend") {
                        // targetName holds the sender's name from showMessageDetail, so Befriend
                        // and Banish act on that sender; their replies return to the options list
                        // because the state is not 24 or 28.
                        this.addBuddy();
                    } else if (item == "Banish") {
                        this.banishUser();
                    } else {
                        this.screenState = 9;
                        this.showScreen(this.messageForm);
                    }
                } else {
                    this.screenState = 9;
                    this.showScreen(this.messageForm);
                }
                return;
            }
            if (this.screenState == 14) {
                if (command == List.SELECT_COMMAND) {
                    int n;
                    if ((n = ((List)displayable).getSelectedIndex()) == 0) {
                        if (this.chatrooms[n][0].equals("PREV")) {
                            this.requestChatrooms(this.chatroomOffset - 7);
                        } else {
                            this.showMainMenu();
                        }
                    } else if (n == this.chatrooms.length - 1) {
                        if (this.chatrooms[n][0].equals("NEXT")) {
                            this.requestChatrooms(this.chatroomOffset + 7);
                        } else {
                            this.showMainMenu();
                        }
                    } else {
                        // A fresh join starts from marker "0" so appendChatLines accepts the
                        // room's first reply.
                        this.lastChatMarker = "0";
                        this.joinChatroom(this.chatrooms[n][0]);
                    }
                } else {
                    this.showMainMenu();
                }
                return;
            }
            if (this.screenState == 15) {
                if (command == chatCommand) {
                    // Clearing chatThread makes the running poller return at its next 250 ms check
                    // while the user types.
                    this.chatThread = null;
                    activeChat = null;
                    this.showChatEntry();
                } else {
                    this.showMainMenu();
                    this.chatThread = null;
                    activeChat = null;
                }
                return;
            }
            if (this.screenState == 16) {
                if (command == sendCommand) {
                    this.sendChatMessage(((TextBox)displayable).getString());
                } else {
                    // Cancelling chat entry shows the kept chat form again and starts a new
                    // poller.
                    this.screenState = 15;
                    this.showScreen(this.chatForm);
                    activeChat = this;
                    this.startChatPolling();
                }
                return;
            }
            if (this.screenState == 20) {
                if (command == List.SELECT_COMMAND) {
                    String item = this.listItems[((List)displayable).getSelectedIndex()];
                    if (item == "My Buddies") {
                        this.showBuddyList();
                    } else if (item == "Banished") {
                        this.showBannedList();
                    } else if (item == "kBucks") {
                        this.showKBucks();
                    } else if (item == "Set Nickname") {
                        this.showNicknameEntry();
                    } else if (item == "Set Password") {
                        this.showPasswordEntry();
                    } else if (item == "Switch Accounts") {
                        // State 32 makes cancel and a successful login return to the account menu.
                        this.showLogin(32);
                    } else if (item == "New Account") {
                        this.showNewAccount();
                    } else if (item == "Accounts Help") {
                        this.showAccountsHelp();
                    } else {
                        AppMidlet.instance.onRequestDone();
                    }
                } else {
                    AppMidlet.instance.onRequestDone();
                }
                return;
            }
            if (this.screenState == 21) {
                if (command == List.SELECT_COMMAND) {
                    String item = this.listItems[((List)displayable).getSelectedIndex()];
                    if (item == "Befriend") {
                        this.showAddBuddyEntry();
                    } else if (item == "List") {
                        // listMode 22 shows buddies for viewing; 23 below shows them for removal.
                        this.listMode = 22;
                        this.requestBuddies(0);
                    } else if (item == "Remove") {
                        this.listMode = 23;
                        this.requestBuddies(0);
                    } else if (item == "Help") {
                        this.showBuddiesHelp();
                    } else {
                        this.showAccountMenu();
                    }
                } else {
                    this.showAccountMenu();
                }
                return;
            }
            if (this.screenState == 24) {
                if (command == okCommand) {
                    this.targetName = ((TextBox)displayable).getString();
                    this.addBuddy();
                } else {
                    this.showBuddyList();
                }
                return;
            }
            if (this.screenState == 25) {
                if (command == List.SELECT_COMMAND) {
                    String item = this.listItems[((List)displayable).getSelectedIndex()];
                    if (item == "Banish") {
                        this.showBanishEntry();
                    } else if (item == "List") {
                        this.listMode = 26;
                        this.requestBanned(0);
                    } else if (item == "Restore") {
                        this.listMode = 27;
                        this.requestBanned(0);
                    } else if (item == "Help") {
                        this.showBanishHelp();
                    } else {
                        this.showAccountMenu();
                    }
                } else {
                    this.showAccountMenu();
                }
                return;
            }
            if (this.screenState == 37) {
                this.showAccountMenu();
                return;
            }
            if (this.screenState == 28) {
                if (command == okCommand) {
                    this.targetName = ((TextBox)displayable).getString();
                    this.banishUser();
                } else {
                    this.showBannedList();
                }
                return;
            }
            if (this.screenState == 29) {
                if (command == okCommand) {
                    this.targetName = ((TextBox)displayable).getString();
                    this.changeNickname();
                } else {
                    this.showAccountMenu();
                }
                return;
            }
            if (this.screenState == 30) {
                if (command == okCommand) {
                    this.password = ((TextBox)displayable).getString();
                    this.changePassword();
                } else {
                    this.showAccountMenu();
                }
                return;
            }
            if (this.screenState == 31 || this.screenState == 32) {
                if (command == okCommand) {
                    // Item 0 is the nickname field and item 1 the password field, in the order
                    // showLogin and showNewAccount append them.
                    TextField textField = (TextField)((Form)displayable).get(0);
                    TextField textField2 = (TextField)((Form)displayable).get(1);
                    this.login(textField.getString(), textField2.getString());
                } else if (this.screenState == 32) {
                    this.showAccountMenu();
                } else {
                    // State 31 is reached from the login failed list, so cancel goes back there.
                    this.showLoginFailed();
                }
                return;
            }
            if (this.screenState == 33) {
                if (command == okCommand) {
                    TextField textField = (TextField)((Form)displayable).get(0);
                    TextField textField2 = (TextField)((Form)displayable).get(1);
                    this.targetName = textField.getString();
                    this.password = textField2.getString();
                    this.register(this.targetName, this.password);
                } else {
                    this.showAccountMenu();
                }
                return;
            }
            if (this.screenState == 34) {
                if (command == okCommand) {
                    // Logs in again with the saved account; the exit command quits.
                    this.login(AppMidlet.accountName, AppMidlet.accountSecret);
                } else {
                    AppMidlet.instance.quit();
                }
                return;
            }
            if (this.screenState == 35) {
                if (command != List.SELECT_COMMAND) {
                    AppMidlet.instance.quit();
                } else {
                    String item = this.listItems[((List)displayable).getSelectedIndex()];
                    if (item == "Try Again") {
                        // With no saved nickname there is nothing to retry, so a new automatic
                        // account is requested instead.
                        if (AppMidlet.accountName == null) {
                            this.autoLogin();
                        } else {
                            this.login(AppMidlet.accountName, AppMidlet.accountSecret);
                        }
                    } else if (item == "New User") {
                        this.autoLogin();
                    } else if (item == "Nickname/password") {
                        this.showLogin(31);
                    }
                }
            } else if (this.screenState == 38) {
                // The found user form has only OK, so any command opens message entry as state 6.
                this.showMessageEntry(6);
            }
        }
        catch (Exception exception) {
            AppMidlet.instance.onError(exception);
        }
    }

    /**
     * Called when a request ends: "AUTH" is handled first, tasks with waiting set get the full
     * dispatch by path, and the others only matter for chat polling.
     */
    public final void onComplete(RequestTask requestTask) {
        try {
            if (requestTask.status == "AUTH") {
                // An expired session shows the re-login screen and stops any chat polling.
                this.showAuthorizeExpired();
                this.chatThread = null;
                activeChat = null;
                return;
            }
            if (requestTask.waiting) {
                if (requestTask.status == "ERROR") {
                    // A failure on the first request (state 0) or on re-login (state 34) goes to
                    // the login failed list.
                    if (this.screenState == 0) {
                        this.showLoginFailed();
                    } else if (this.screenState == 34) {
                        this.showLoginFailed();
                    } else {
                        // Other failures keep the user on the current screen with its saved title
                        // and report either the error or the server message.
                        this.pendingAlert = null;
                        ((Screen)AppMidlet.display.getCurrent()).setTitle(this.currentTitle);
                        if (requestTask.error != null) {
                            AppMidlet.instance.onRequestError(requestTask);
                        } else {
                            AppMidlet.showAlert(requestTask.message);
                        }
                    }
                } else {
                    // A success message is shown as an alert over whatever screen the handler
                    // shows next.
                    this.pendingAlert = requestTask.message;
                    if (requestTask.path == "portal/j/gbuds") {
                        this.showBuddies(requestTask);
                    } else if (requestTask.path == "portal/j/gbans") {
                        this.showBanished(requestTask);
                    } else if (requestTask.path == "messenger/j/send") {
                        // The first line of a send reply is the new unread count.
                        AppMidlet.unreadCount = Integer.parseInt(requestTask.lines[0]);
                        if (this.screenState != 100) {
                            this.showMainMenu();
                        } else {
                            // In state 100 the server message goes back to AppMidlet; if it is
                            // non-null, pendingAlert is cleared so it is not also shown as an
                            // alert.
                            AppMidlet.instance.onResponse(requestTask.message);
                            if (requestTask.message != null) {
                                this.pendingAlert = null;
                            }
                        }
                    } else if (requestTask.path == "messenger/j/sendcast") {
                        AppMidlet.instance.onMessage(requestTask.message);
                        if (requestTask.message != null) {
                            this.pendingAlert = null;
                        }
                    } else if (requestTask.path == "messenger/j/list") {
                        // lines[0] is a count n, and the unread count sits just after n further
                        // lines, so n = 3 reads it from lines[4].
                        int n = Integer.parseInt(requestTask.lines[0]);
                        AppMidlet.unreadCount = Integer.parseInt(requestTask.lines[1 + n]);
                        this.messageForm = null;
                        this.showMessages(requestTask);
                    } else if (requestTask.path == "messenger/j/read") {
                        this.showMessageDetail(requestTask);
                    } else if (requestTask.path == "messenger/j/delete") {
                        this.messageForm = null;
                        // The delete reply has the same layout as a list reply; with 4 lines or
                        // fewer the main menu is shown instead of the list.
                        int n = Integer.parseInt(requestTask.lines[0]);
                        AppMidlet.unreadCount = Integer.parseInt(requestTask.lines[1 + n]);
                        if (requestTask.lines.length <= 4) {
                            this.showMainMenu();
                        } else {
                            this.showMessages(requestTask);
                        }
                    } else if (requestTask.path == "messenger/j/chatrooms") {
                        this.showChatrooms(requestTask);
                    } else if (requestTask.path == "messenger/j/chat") {
                        // Joining builds a fresh chat form, fills it from the reply, resets the
                        // failure count and starts polling for this instance.
                        this.showChatForm();
                        this.appendChatLines(requestTask.lines);
                        this.chatRetryCount = 0;
                        activeChat = this;
                        this.startChatPolling();
                    } else if (requestTask.path == "messenger/j/chatsend") {
                        this.screenState = 15;
                        this.showScreen(this.chatForm);
                        activeChat = this;
                        this.startChatPolling();
                    } else if (requestTask.path == "portal/j/gwho") {
                        // The first line is the found user's id, later sent as "whoto".
                        this.selectedUser = requestTask.lines[0];
                        this.showFoundUser();
                    } else if (requestTask.path == "portal/j/abud") {
                        // Adding from the typed box (state 24) returns to the buddy menu; adding
                        // from a message returns to its options.
                        if (this.screenState == 24) {
                            this.showBuddyList();
                        } else {
                            this.showMessageOptions();
                        }
                    } else if (requestTask.path == "portal/j/aban") {
                        if (this.screenState == 28) {
                            this.showBannedList();
                        } else {
                            this.showMessageOptions();
                        }
                    } else if (requestTask.path == "portal/j/dbud") {
                        // With 3 lines or fewer the reply holds no list to show, so the buddy menu
                        // is shown.
                        if (requestTask.lines.length <= 3) {
                            this.showBuddyList();
                        } else {
                            this.showBuddies(requestTask);
                        }
                    } else if (requestTask.path == "portal/j/dban") {
                        if (requestTask.lines.length <= 3) {
                            this.showBannedList();
                        } else {
                            this.showBanished(requestTask);
                        }
                    } else if (requestTask.path == "portal/j/snick") {
                        // The nickname is stored only after the server accepts it.
                        AppMidlet.accountName = this.targetName;
                        AppMidlet.saveAccount();
                        this.showAccountMenu();
                    } else if (requestTask.path == "portal/j/spass") {
                        AppMidlet.accountSecret = this.password;
                        AppMidlet.saveAccount();
                        this.showAccountMenu();
                    } else if (requestTask.path == "portal/j/auto") {
                        // The reply is key, id, nickname and password, in that order. The new
                        // account starts with 1 unread message and 0 kBucks.
                        AppMidlet.accountKey = requestTask.lines[0];
                        AppMidlet.accountId = Integer.parseInt(requestTask.lines[1]);
                        AppMidlet.accountName = requestTask.lines[2];
                        AppMidlet.accountSecret = requestTask.lines[3];
                        AppMidlet.unreadCount = 1;
                        AppMidlet.kBucks = 0;
                        AppMidlet.saveAccount();
                        AppMidlet.instance.onRequestDone();
                    } else if (requestTask.path == "portal/j/login" || requestTask.path == "portal/j/reg") {
                        // The reply is key, id, unread count and kBucks. Name and password come
                        // from the fields stored before the request was sent.
                        AppMidlet.accountKey = requestTask.lines[0];
                        AppMidlet.accountId = Integer.parseInt(requestTask.lines[1]);
                        AppMidlet.unreadCount = Integer.parseInt(requestTask.lines[2]);
                        AppMidlet.kBucks = Integer.parseInt(requestTask.lines[3]);
                        AppMidlet.accountName = this.targetName;
                        AppMidlet.accountSecret = this.password;
                        AppMidlet.saveAccount();
                        // States 32 and 33 came from the account menu and return there; first
                        // login and re-login hand control to AppMidlet.
                        if (this.screenState != 32 && this.screenState != 33) {
                            AppMidlet.instance.onRequestDone();
                        } else {
                            this.showAccountMenu();
                        }
                    }
                }
            } else if (requestTask.status == "OK") {
                if (requestTask.path == "messenger/j/chat") {
                    this.appendChatLines(requestTask.lines);
                    this.chatRetryCount = 0;
                }
            } else if (requestTask.path == "messenger/j/chat") {
                ++this.chatRetryCount;
                if (this.chatRetryCount == 3) {
                    AppMidlet.showAlert("Unable to retrieve chat msgs. If problem persists, try finding better reception or restarting the application.");
                    this.chatRetryCount = 0;
                }
            }
        }
        catch (Exception exception) {
            AppMidlet.instance.onError(exception);
        }
    }

    /**
     * State 38 waits for OK, then message entry goes to the user whose id the gwho reply stored.
     */
    private void showFoundUser() {
        this.screenState = 38;
        Form form = new Form("FOUND USER");
        form.append("Found user, '" + this.targetName + "'. Select 'OK' to enter your message.");
        form.addCommand(okCommand);
        this.showScreen(form);
    }

    /**
     * Information page; any command in state 17 returns to the buddy menu.
     */
    private void showBuddiesHelp() {
        this.screenState = 17;
        Form form = new Form("BUDDIES");
        form.append("Use buddies to keep track of friends and rivals over all Brightleaf products. It provides an easy way to stay in touch and removes the need to remember and type in nicknames.");
        form.addCommand(okCommand);
        this.showScreen(form);
    }

    /**
     * Information page; any command in state 18 returns to the banished menu.
     */
    private void showBanishHelp() {
        this.screenState = 18;
        Form form = new Form("BANISHMENT");
        form.append("You may banish users who you wish to ignore. Once banished, you won't see msgs sent to you from that user. Hopefully you will have little need of this service, but it is available just in case. You may also report any abuse by sending a msg to Brightleaf.");
        form.addCommand(okCommand);
        this.showScreen(form);
    }

    /**
     * Information page; any command in state 19 returns to the main menu.
     */
    private void showMessengerHelp() {
        this.screenState = 19;
        Form form = new Form("MESSENGER");
        form.append("Communicate with other Brightleaf players by sending private messages or share with all in the chatrooms. You will not receive messages from people on your 'banished' list (see user options).");
        form.addCommand(okCommand);
        this.showScreen(form);
    }

    /**
     * Information page; any command in state 36 returns to the account menu.
     */
    private void showAccountsHelp() {
        this.screenState = 36;
        Form form = new Form("ACCOUNTS");
        form.append("New users receive an account with a nickname like 'User00123'. You can change your nickname (once only), create a new account, or switch from one account to another (e.g. if you want to reuse an existing account with a new Brightleaf application or phone). A password is only required if you want to switch between accounts (be sure to record your current password before leaving an account or you won't be able to switch back!).");
        form.addCommand(okCommand);
        this.showScreen(form);
    }

    /**
     * Shows the balance from AppMidlet.kBucks plus text from AppMidlet.instance.getKBucksInfo; any
     * command in state 37 returns to the account menu.
     */
    private void showKBucks() {
        this.screenState = 37;
        Form form = new Form("KBUCKS");
        form.append("You have " + AppMidlet.kBucks + " kBucks.\n\nkBucks are earned by playing (and winning) Brightleaf games. You use kBucks to get special access and privileges in various Brightleaf games and products. They're our way of saying 'Thank You!'. kBucks stay with your account, so you can use the kBucks you earned from one game to access cheats in another game!\n\n" + AppMidlet.instance.getKBucksInfo());
        form.addCommand(okCommand);
        this.showScreen(form);
    }

    /**
     * Rebuilt on each call so the label shows the current unread count.
     */
    public final void showMainMenu() {
        this.screenState = 1;
        // The count in the first label comes from AppMidlet.unreadCount.
        this.showList("MESSENGER", new String[]{"Read Msgs (" + AppMidlet.unreadCount + ")", "Send Msg", "Chatrooms", "Help"});
    }

    private void showMsgToMenu() {
        this.screenState = 2;
        this.showList("MSG TO:", msgToOptions);
    }

    /**
     * Also used for the dbud reply, so after a removal the list is shown again in state 23.
     */
    private void showBuddies(RequestTask requestTask) {
        this.buddies = requestTask.parsePairs();
        this.screenState = this.listMode;
        this.showList(this.screenState == 23 ? "REMOVE BUDDY" : "BUDDIES", RequestTask.valuesOf(this.buddies));
    }

    /**
     * Also used for the dban reply, so after a restore the list is shown again in state 27.
     */
    private void showBanished(RequestTask requestTask) {
        this.bannedList = requestTask.parsePairs();
        this.screenState = this.listMode;
        this.showList(this.screenState == 27 ? "RESTORE" : "BANISHED", RequestTask.valuesOf(this.bannedList));
    }

    private void showRecipientEntry() {
        // At most 32 characters; OK in state 4 sends the name to lookupUser.
        TextBox textBox = new TextBox("MSG TO:", "", 32, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        this.screenState = 4;
        this.showScreen(textBox);
    }

    /**
     * The caller picks the state, which decides where Send's reply and Cancel lead; the text is
     * limited to 200 characters.
     */
    public final void showMessageEntry(int state) {
        TextBox textBox = new TextBox("ENTER MESSAGE", "", 200, TextField.ANY);
        textBox.addCommand(sendCommand);
        textBox.addCommand(cancelCommand);
        this.screenState = state;
        this.showScreen(textBox);
    }

    /**
     * State 101 sends one whoto pair per recipient: two ids give whoto0, whoto1, msgtext and view,
     * four pairs in all; any other state sends one whoto with selectedUser.
     */
    private void sendMessage(String text) {
        RequestTask requestTask;
        if (this.screenState == 101) {
            String[][] stringArray = new String[this.recipientIds.length + 2][];
            for (int i = 0; i < this.recipientIds.length; ++i) {
                stringArray[i] = AppMidlet.pair("whoto" + i, "" + this.recipientIds[i]);
            }
            stringArray[this.recipientIds.length] = AppMidlet.pair("msgtext", text);
            stringArray[this.recipientIds.length + 1] = AppMidlet.pair("view", viewParam);
            requestTask = new RequestTask("messenger/j/sendcast", stringArray, this);
        } else {
            String[][] stringArray = new String[3][];
            stringArray[0] = AppMidlet.pair("whoto", this.selectedUser);
            stringArray[1] = AppMidlet.pair("msgtext", text);
            stringArray[2] = this.screenState == 100 ? AppMidlet.pair("view", viewParam) : AppMidlet.pair("view", "0");
            requestTask = new RequestTask("messenger/j/send", stringArray, this);
        }
        requestTask.post = true;
        sendRequest(requestTask);
    }

    /**
     * Records the offset first so PREV, NEXT, delete and reload work from the page asked for.
     */
    private void requestMessages(int offset) {
        this.messageOffset = offset;
        String[][] stringArray = new String[2][];
        stringArray[0] = AppMidlet.pair("bx", Integer.toString(offset));
        stringArray[1] = AppMidlet.pair("view", "0");
        RequestTask requestTask = new RequestTask("messenger/j/list", stringArray, this);
        sendRequest(requestTask);
    }

    private void showMessages(RequestTask requestTask) {
        this.messages = requestTask.parsePairs();
        this.screenState = 8;
        this.showList("MESSAGES", RequestTask.valuesOf(this.messages));
    }

    private void readMessage(String messageId) {
        String[][] stringArray = new String[1][];
        stringArray[0] = AppMidlet.pair("msgid", messageId);
        RequestTask requestTask = new RequestTask("messenger/j/read", stringArray, this);
        sendRequest(requestTask);
    }

    /**
     * Reply layout: date, sender id, sender name, a flag, a label shown only when the flag is not
     * "0", and the body; keeping the sender in selectedUser and targetName lets Reply, Befriend
     * and Banish act on them.
     */
    private void showMessageDetail(RequestTask requestTask) {
        this.screenState = 9;
        this.messageForm = new Form("MESSAGE");
        this.messageForm.append(new StringItem("DATE:  ", requestTask.lines[0]));
        this.selectedUser = requestTask.lines[1];
        this.targetName = requestTask.lines[2];
        this.messageForm.append(new StringItem("FROM:  ", this.targetName));
        if (!requestTask.lines[3].equals("0")) {
            this.messageForm.append(new StringItem(requestTask.lines[4], ""));
        }
        this.messageForm.append(new StringItem(" ", requestTask.lines[5]));
        this.messageForm.addCommand(cancelCommand);
        this.messageForm.addCommand(optionsCommand);
        this.showScreen(this.messageForm);
    }

    private void showMessageOptions() {
        this.screenState = 10;
        this.showList("MESSAGE OPTIONS", messageOptions);
    }

    /**
     * Sends the current offset so the reply can show the same page without the deleted message.
     */
    private void deleteMessage(String messageId) {
        String[][] stringArray = new String[3][];
        stringArray[0] = AppMidlet.pair("msgid", messageId);
        stringArray[1] = AppMidlet.pair("bx", Integer.toString(this.messageOffset));
        stringArray[2] = AppMidlet.pair("view", "0");
        RequestTask requestTask = new RequestTask("messenger/j/delete", stringArray, this);
        sendRequest(requestTask);
    }

    /**
     * Records the offset for the PREV and NEXT rows of the chatroom list.
     */
    private void requestChatrooms(int offset) {
        this.chatroomOffset = offset;
        String[][] stringArray = new String[1][];
        stringArray[0] = AppMidlet.pair("bx", Integer.toString(offset));
        RequestTask requestTask = new RequestTask("messenger/j/chatrooms", stringArray, this);
        sendRequest(requestTask);
    }

    private void showChatrooms(RequestTask requestTask) {
        this.chatrooms = requestTask.parsePairs();
        this.screenState = 14;
        this.showList("CHATROOMS", RequestTask.valuesOf(this.chatrooms));
    }

    /**
     * Each join builds a new form, so lines from a previously joined room are dropped.
     */
    private void showChatForm() {
        this.screenState = 15;
        this.chatForm = new Form(this.currentRoom);
        this.chatForm.addCommand(cancelCommand);
        this.chatForm.addCommand(chatCommand);
        this.showScreen(this.chatForm);
    }

    // The last line holds the newest marker; the others are "name,text" pairs.
    private void appendChatLines(String[] lines) {
        // Read before the null check; an empty array throws here and the exception reaches the
        // caller's handler.
        String marker = lines[lines.length - 1];
        if (this.chatForm == null) {
            return;
        }
        // Markers are compared as strings, character by character; a reply older than the last one
        // kept is dropped, an equal one is accepted.
        if (marker.compareTo(this.lastChatMarker) < 0) {
            return;
        }
        String[][] pairs = new String[lines.length - 1][];
        int n;
        for (n = 0; n < lines.length - 1; ++n) {
            // Splits at the first comma, so the text may itself hold commas; a line with no comma
            // makes substring throw.
            int comma = lines[n].indexOf(',');
            pairs[n] = new String[]{lines[n].substring(0, comma), lines[n].substring(comma + 1)};
        }
        // Inserting at index 0 from last to first keeps reply order at the top: pairs A, B give B
        // then A on top, so A ends up above B above older lines.
        for (int i = pairs.length - 1; i >= 0; --i) {
            String[] line = pairs[i];
            this.chatForm.insert(0, new StringItem(null, line[0] + ": " + line[1] + "\n"));
        }
        // Keeps 30 items, deleting the oldest from the bottom.
        for (n = this.chatForm.size() - 1; n > 29; --n) {
            this.chatForm.delete(n);
        }
        this.lastChatMarker = marker;
    }

    /**
     * Sends the room with the last marker; currentRoom is set now so showChatForm can title the
     * form when the reply arrives.
     */
    private void joinChatroom(String room) {
        String[][] stringArray = new String[2][];
        stringArray[0] = AppMidlet.pair("room", room);
        stringArray[1] = AppMidlet.pair("last", this.lastChatMarker);
        this.currentRoom = room;
        RequestTask requestTask = new RequestTask("messenger/j/chat", stringArray, this);
        requestTask.post = true;
        sendRequest(requestTask);
    }

    private void showChatEntry() {
        this.screenState = 16;
        // Chat text is limited to 60 characters; the chatsend reply returns to the chat view.
        TextBox textBox = new TextBox("ENTER MESSAGE", "", 60, TextField.ANY);
        textBox.addCommand(sendCommand);
        textBox.addCommand(cancelCommand);
        this.showScreen(textBox);
    }

    private void sendChatMessage(String text) {
        String[][] stringArray = new String[1][];
        stringArray[0] = AppMidlet.pair("msgtext", text);
        RequestTask requestTask = new RequestTask("messenger/j/chatsend", stringArray, this);
        requestTask.post = true;
        sendRequest(requestTask);
    }

    private void lookupUser() {
        String[][] stringArray = new String[1][];
        stringArray[0] = AppMidlet.pair("name", this.targetName);
        RequestTask requestTask = new RequestTask("portal/j/gwho", stringArray, this);
        sendRequest(requestTask);
    }

    /**
     * "Set Nickname" is offered only while the nickname still starts with "User", giving 8 items
     * instead of 7; AppMidlet.accountName must be non-null here.
     */
    public final void showAccountMenu() {
        this.screenState = 20;
        boolean offerNickname = AppMidlet.accountName.startsWith("User");
        String[] items;
        int n = 7 + (offerNickname ? 1 : 0);
        items = new String[n];
        int index = 0;
        items[index++] = "My Buddies";
        items[index++] = "Banished";
        items[index++] = "kBucks";
        if (offerNickname) {
            items[index++] = "Set Nickname";
        }
        items[index++] = "Set Password";
        items[index++] = "Switch Accounts";
        items[index++] = "New Account";
        items[index] = "Accounts Help";
        this.showList(AppMidlet.accountName, items);
    }

    /**
     * Any buddy action ends back here.
     */
    private void showBuddyList() {
        this.screenState = 21;
        this.showList("MY BUDDIES", buddyOptions);
    }

    private void showBannedList() {
        this.screenState = 25;
        this.showList("BANISHED", banishedOptions);
    }

    /**
     * State 24 marks the add as typed, so the abud reply returns to the buddy menu.
     */
    private void showAddBuddyEntry() {
        TextBox textBox = new TextBox("NEW BUDDY", "", 32, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        this.screenState = 24;
        this.showScreen(textBox);
    }

    private void addBuddy() {
        String[][] stringArray = new String[1][];
        stringArray[0] = AppMidlet.pair("bname", this.targetName);
        RequestTask requestTask = new RequestTask("portal/j/abud", stringArray, this);
        sendRequest(requestTask);
    }

    /**
     * The offset is sent as given, with no bounds check.
     */
    private void requestBuddies(int n) {
        this.buddyOffset = n;
        String[][] stringArray = new String[1][];
        stringArray[0] = AppMidlet.pair("bx", Integer.toString(this.buddyOffset));
        RequestTask requestTask = new RequestTask("portal/j/gbuds", stringArray, this);
        sendRequest(requestTask);
    }

    private void deleteBuddy() {
        String[][] stringArray = new String[1][];
        stringArray[0] = AppMidlet.pair("del", this.selectedUser);
        RequestTask requestTask = new RequestTask("portal/j/dbud", stringArray, this);
        sendRequest(requestTask);
    }

    /**
     * State 28 marks the banish as typed, so the aban reply returns to the banished menu.
     */
    private void showBanishEntry() {
        TextBox textBox = new TextBox("BANISH", "", 32, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        this.screenState = 28;
        this.showScreen(textBox);
    }

    private void banishUser() {
        String[][] stringArray = new String[1][];
        stringArray[0] = AppMidlet.pair("bname", this.targetName);
        RequestTask requestTask = new RequestTask("portal/j/aban", stringArray, this);
        sendRequest(requestTask);
    }

    private void requestBanned(int n) {
        this.bannedOffset = n;
        String[][] stringArray = new String[1][];
        stringArray[0] = AppMidlet.pair("bx", Integer.toString(this.bannedOffset));
        RequestTask requestTask = new RequestTask("portal/j/gbans", stringArray, this);
        sendRequest(requestTask);
    }

    private void unbanUser() {
        String[][] stringArray = new String[1][];
        stringArray[0] = AppMidlet.pair("del", this.selectedUser);
        RequestTask requestTask = new RequestTask("portal/j/dban", stringArray, this);
        sendRequest(requestTask);
    }

    /**
     * The new name goes to targetName and is saved only after the snick reply.
     */
    private void showNicknameEntry() {
        TextBox textBox = new TextBox("NEW NICKNAME", "", 32, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        this.screenState = 29;
        this.showScreen(textBox);
    }

    private void changeNickname() {
        String[][] stringArray = new String[1][];
        stringArray[0] = AppMidlet.pair("newname", this.targetName);
        RequestTask requestTask = new RequestTask("portal/j/snick", stringArray, this);
        sendRequest(requestTask);
    }

    /**
     * The new password is saved only after the spass reply.
     */
    private void showPasswordEntry() {
        TextBox textBox = new TextBox("NEW PASSWORD", "", 32, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        this.screenState = 30;
        this.showScreen(textBox);
    }

    private void changePassword() {
        String[][] stringArray = new String[1][];
        stringArray[0] = AppMidlet.pair("newpass", this.password);
        RequestTask requestTask = new RequestTask("portal/j/spass", stringArray, this);
        sendRequest(requestTask);
    }

    /**
     * State 31 comes from the login failed list, 32 from Switch Accounts; cancel and the reply
     * differ between them.
     */
    private void showLogin(int state) {
        Form form = new Form("LOGIN");
        form.append(new TextField("Nickname", "", 32, TextField.ANY));
        form.append(new TextField("Password", "", 32, TextField.ANY));
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        this.screenState = state;
        this.showScreen(form);
    }

    /**
     * Name and password are stored before sending because the login reply carries neither, and its
     * handler saves these fields.
     */
    public final void login(String name, String password) {
        this.targetName = name;
        this.password = password;
        String[][] stringArray = new String[2][];
        stringArray[0] = AppMidlet.pair("username", name);
        stringArray[1] = AppMidlet.pair("password", password);
        RequestTask requestTask = new RequestTask("portal/j/login", stringArray, this);
        requestTask.post = true;
        sendRequest(requestTask);
    }

    /**
     * State 33 makes the registration reply save the account and return to the account menu.
     */
    private void showNewAccount() {
        Form form = new Form("NEW ACCOUNT");
        form.append(new TextField("Nickname", "", 32, TextField.ANY));
        form.append(new TextField("Password", "", 32, TextField.ANY));
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        this.screenState = 33;
        this.showScreen(form);
    }

    private void register(String name, String password) {
        String[][] stringArray = new String[2][];
        stringArray[0] = AppMidlet.pair("username", name);
        stringArray[1] = AppMidlet.pair("password", password);
        RequestTask requestTask = new RequestTask("portal/j/reg", stringArray, this);
        sendRequest(requestTask);
    }

    /**
     * State 34: OK logs in again with the saved account, Exit quits, and a failed re-login shows
     * the login failed list.
     */
    public final void showAuthorizeExpired() {
        this.screenState = 34;
        Form form = new Form("AUTHORIZE");
        form.append("Sorry, you're authorization session has expired or been terminated. This can also happen if the same account is used on a separate phone at the same time. \nPress 'OK' to try to re-login.");
        form.addCommand(okCommand);
        form.addCommand(exitCommand);
        this.showScreen(form);
    }

    private void showLoginFailed() {
        this.screenState = 35;
        this.showList("LOGIN FAILED", loginFailedOptions);
    }

    /**
     * Sends no parameters; the reply gives key, id, nickname and password for a new account.
     */
    public final void autoLogin() {
        RequestTask requestTask = new RequestTask("portal/j/auto", null, this);
        sendRequest(requestTask);
    }

    private static void sendRequest(RequestTask requestTask) {
        AppMidlet.sendRequest(requestTask);
    }

    /**
     * An implicit list, so selecting a row fires List.SELECT_COMMAND; listItems is replaced before
     * the list is built so indexes match.
     */
    private void showList(String title, String[] items) {
        this.listItems = items;
        List list = new List(title, List.IMPLICIT, this.listItems, null);
        list.addCommand(exitCommand);
        list.addCommand(selectCommand);
        this.showScreen(list);
    }

    /**
     * Every screen passes through here, which records its title and sets this object as its
     * listener; a pending alert is shown once in front of the screen.
     */
    private void showScreen(Screen screen) {
        this.currentTitle = screen.getTitle();
        screen.setCommandListener(this);
        if (this.pendingAlert == null) {
            AppMidlet.display.setCurrent(screen);
        } else {
            AppMidlet.showAlert(this.pendingAlert, screen);
            this.pendingAlert = null;
        }
    }

    // Polls the current chatroom until this thread is no longer the chat thread.
    public final void run() {
        try {
            int n;
            // Waits 10 × 250 ms = 2.5 s before the first poll, checking every 250 ms whether it
            // has been replaced.
            for (n = 0; n < 10; ++n) {
                Thread.sleep(250L);
                if (this.chatThread != Thread.currentThread()) {
                    return;
                }
            }
            // Each round schedules one chat request, then waits 50 × 250 ms = 12.5 s, checking
            // every 250 ms whether it has been replaced.
            while (this.currentRoom != null) {
                String[][] stringArray = new String[1][];
                stringArray[0] = AppMidlet.pair("last", this.lastChatMarker);
                RequestTask requestTask = new RequestTask("messenger/j/chat", stringArray, this);
                requestTask.post = true;
                RequestTask.schedule(requestTask);
                for (n = 0; n < 50; ++n) {
                    Thread.sleep(250L);
                    if (this.chatThread != Thread.currentThread()) {
                        return;
                    }
                }
            }
        }
        catch (InterruptedException interruptedException) {
            // Interruption ends polling.
            return;
        }
    }

    /**
     * Replacing chatThread makes any older poller return at its next check, so only the newest
     * thread polls; nothing starts while activeChat is null.
     */
    public final void startChatPolling() {
        if (activeChat != null) {
            this.chatThread = new Thread(activeChat);
            this.chatThread.start();
        }
    }
}
