/*
 * Stand-in for the vendor server's portal/j/* and messenger/j/* requests, kept in memory: accounts
 * with their keys, buddies and banished lists, messages and chatrooms. outlast/j/* goes to
 * GameStub. Every reply is a status line (OK, AUTH or ERROR), a message line, then result lines,
 * as shared/PROTOCOL.md lists them.
 */
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VendorStub {

    static final class Account {
        int id;
        String name;
        String password;
        String key;
        int kBucks;
        int wins;
        int games;
        String room;
        final List<Integer> buddies = new ArrayList<>();
        final List<Integer> banned = new ArrayList<>();
    }

    static final class Message {
        int id;
        int from;
        int to;
        String date;
        String text;
        boolean read;
    }

    private static final int PAGE = 7;
    private static final String[] ROOMS = {"Lobby", "Outlast", "Strategy", "Help"};

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, List<String[]>> chat = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextAccountId = 1001;
    private int nextMessageId = 1;
    private int chatMarker = 0;
    public final GameStub game = new GameStub(this);

    public VendorStub() {
        newAccount(1, "Admin");
        for (String room : ROOMS) {
            chat.put(room, new ArrayList<String[]>());
        }
    }

    Account newAccount(int id, String name) {
        Account account = new Account();
        account.id = id;
        account.name = name;
        account.password = Integer.toString(100000 + random.nextInt(900000));
        accounts.put(id, account);
        return account;
    }

    Account find(String name) {
        for (Account account : accounts.values()) {
            if (account.name.equalsIgnoreCase(name.trim())) {
                return account;
            }
        }
        return null;
    }

    Account account(int id) {
        return accounts.get(id);
    }

    public synchronized int unread(int accountId) {
        int n = 0;
        for (Message m : messages) {
            if (m.to == accountId && !m.read) {
                n++;
            }
        }
        return n;
    }

    boolean deliver(Account from, int to, String text) {
        Account recipient = accounts.get(to);
        if (recipient == null) {
            return false;
        }
        // a banished sender's message is dropped quietly
        if (!recipient.banned.contains(from.id)) {
            Message m = new Message();
            m.id = nextMessageId++;
            m.from = from.id;
            m.to = to;
            m.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            m.text = text;
            messages.add(m);
        }
        return true;
    }

    static String reply(String status, String message, List<String> lines) {
        StringBuilder sb = new StringBuilder(status).append('\n');
        sb.append(message == null ? "" : message).append('\n');
        for (String line : lines) {
            sb.append(line.replace('\n', ' ')).append('\n');
        }
        return sb.toString();
    }

    static String ok(String message, String... lines) {
        List<String> list = new ArrayList<>();
        for (String line : lines) {
            list.add(line);
        }
        return reply("OK", message, list);
    }

    static String error(String message) {
        return reply("ERROR", message, new ArrayList<String>());
    }

    /** A list page: the row count, then a PREV or back row, up to 7 entries, a NEXT or back row. */
    static List<String> page(List<String[]> entries, int offset) {
        List<String> rows = new ArrayList<>();
        rows.add(offset > 0 ? "PREV,<< Previous" : "BACK,<< Back");
        for (int i = Math.max(offset, 0); i < Math.min(offset + PAGE, entries.size()); i++) {
            rows.add(entries.get(i)[0] + "," + entries.get(i)[1]);
        }
        rows.add(offset + PAGE < entries.size() ? "NEXT,More >>" : "BACK,<< Back");
        rows.add(0, String.valueOf(rows.size()));
        return rows;
    }

    private List<String[]> people(List<Integer> ids) {
        List<String[]> entries = new ArrayList<>();
        for (int id : ids) {
            entries.add(new String[] {String.valueOf(id), accounts.get(id).name});
        }
        return entries;
    }

    private List<String> inbox(Account account, int offset) {
        List<String[]> entries = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (m.to == account.id) {
                String text = m.text.length() > 20 ? m.text.substring(0, 20) + "..." : m.text;
                entries.add(new String[] {String.valueOf(m.id), (m.read ? "" : "*") + accounts.get(m.from).name + ": " + text});
            }
        }
        List<String> lines = page(entries, offset);
        lines.add(String.valueOf(unread(account.id)));
        return lines;
    }

    private Message message(Account account, String id) {
        for (Message m : messages) {
            if (m.to == account.id && String.valueOf(m.id).equals(id)) {
                return m;
            }
        }
        return null;
    }

    static int number(Map<String, String> params, String name) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** auto, login and reg give the account a new key; requests with an older one are answered AUTH. */
    private String newKey(Account account) {
        account.key = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        return account.key;
    }

    private String login(Account account, String message) {
        return ok(message, newKey(account), String.valueOf(account.id), String.valueOf(unread(account.id)),
                String.valueOf(account.kBucks));
    }

    private Account caller(String kal) {
        if (kal == null) {
            return null;
        }
        String[] parts = kal.split("-");
        try {
            Account account = accounts.get(Integer.parseInt(parts[1]));
            return account != null && parts[0].equals(account.key) ? account : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public synchronized String handle(String path, Map<String, String> params) {
        String name = params.get("username");
        String password = params.get("password");
        if (path.equals("portal/j/auto")) {
            Account account = newAccount(nextAccountId, String.format("User%05d", nextAccountId));
            nextAccountId++;
            deliver(accounts.get(1), account.id, "Welcome to the messenger! Reply here if you need help.");
            return ok(null, newKey(account), String.valueOf(account.id), account.name, account.password);
        } else if (path.equals("portal/j/login")) {
            Account account = name == null ? null : find(name);
            if (account == null || !account.password.equals(password)) {
                return error("Wrong nickname or password.");
            }
            return login(account, null);
        } else if (path.equals("portal/j/reg")) {
            if (name == null || name.trim().isEmpty() || password == null || password.isEmpty()) {
                return error("Please enter a nickname and a password.");
            } else if (find(name) != null) {
                return error("The nickname '" + name + "' is taken.");
            }
            Account account = newAccount(nextAccountId++, name.trim());
            account.password = password;
            return login(account, "Account " + account.name + " created.");
        }
        Account me = caller(params.get("kal"));
        if (me == null) {
            return reply("AUTH", null, new ArrayList<String>());
        }
        if (path.startsWith("outlast/j/")) {
            return game.handle(me, path.substring("outlast/j/".length()), params);
        }
        Account other;
        List<Integer> list;
        switch (path) {
        case "portal/j/snick":
            String newName = params.get("newname");
            if (newName == null || newName.trim().isEmpty()) {
                return error("Please enter a nickname.");
            } else if (find(newName) != null) {
                return error("The nickname '" + newName + "' is taken.");
            }
            me.name = newName.trim();
            return ok("Your nickname is now " + me.name + ".");
        case "portal/j/spass":
            String newPass = params.get("newpass");
            if (newPass == null || newPass.isEmpty()) {
                return error("Please enter a password.");
            }
            me.password = newPass;
            return ok("Your password has been changed.");
        case "portal/j/gwho":
            other = find(params.get("name"));
            return other == null ? error("No user named '" + params.get("name") + "'.") : ok(null, String.valueOf(other.id));
        case "portal/j/abud":
        case "portal/j/aban":
            other = find(params.get("bname"));
            if (other == null) {
                return error("No user named '" + params.get("bname") + "'.");
            }
            list = path.equals("portal/j/abud") ? me.buddies : me.banned;
            if (!list.contains(other.id)) {
                list.add(other.id);
            }
            return ok(other.name + (path.equals("portal/j/abud") ? " is now your buddy." : " has been banished."));
        case "portal/j/gbuds":
            return reply("OK", null, page(people(me.buddies), number(params, "bx")));
        case "portal/j/gbans":
            return reply("OK", null, page(people(me.banned), number(params, "bx")));
        case "portal/j/dbud":
        case "portal/j/dban":
            list = path.equals("portal/j/dbud") ? me.buddies : me.banned;
            list.remove(Integer.valueOf(number(params, "del")));
            return reply("OK", null, page(people(list), 0));
        case "messenger/j/list":
            return reply("OK", null, inbox(me, number(params, "bx")));
        case "messenger/j/read":
            Message m = message(me, params.get("msgid"));
            if (m == null) {
                return error("That message is gone.");
            }
            m.read = true;
            return ok(null, m.date, String.valueOf(m.from), accounts.get(m.from).name, "0", "", m.text);
        case "messenger/j/delete":
            messages.remove(message(me, params.get("msgid")));
            return reply("OK", null, inbox(me, number(params, "bx")));
        case "messenger/j/send":
            if (!deliver(me, number(params, "whoto"), params.get("msgtext"))) {
                return error("No such user.");
            }
            return ok("Message sent.", String.valueOf(unread(me.id)));
        case "messenger/j/sendcast":
            int sent = 0;
            for (int i = 0; params.containsKey("whoto" + i); i++) {
                int to = number(params, "whoto" + i);
                if (to != 0 && deliver(me, to, params.get("msgtext"))) {
                    sent++;
                }
            }
            return ok("Message sent to " + sent + " players.");
        case "messenger/j/chatrooms":
            List<String[]> rooms = new ArrayList<>();
            for (String room : chat.keySet()) {
                rooms.add(new String[] {room, room + " (" + chat.get(room).size() + ")"});
            }
            return reply("OK", null, page(rooms, number(params, "bx")));
        case "messenger/j/chat":
            if (params.containsKey("room")) {
                if (!chat.containsKey(params.get("room"))) {
                    return error("No such chatroom.");
                }
                me.room = params.get("room");
            }
            if (me.room == null) {
                return error("Join a chatroom first.");
            }
            String last = params.get("last") == null ? "0" : params.get("last");
            List<String[]> lines = chat.get(me.room);
            List<String> result = new ArrayList<>();
            // newest first, since the client puts each batch above what it shows
            for (int i = lines.size() - 1; i >= 0 && result.size() < 30 && lines.get(i)[0].compareTo(last) > 0; i--) {
                result.add(lines.get(i)[1] + "," + lines.get(i)[2]);
            }
            String newest = lines.isEmpty() ? "0" : lines.get(lines.size() - 1)[0];
            result.add(newest.compareTo(last) > 0 ? newest : last);
            return reply("OK", null, result);
        case "messenger/j/chatsend":
            if (me.room == null) {
                return error("Join a chatroom first.");
            }
            chat.get(me.room).add(new String[] {String.format("%010d", ++chatMarker), me.name, params.get("msgtext")});
            return ok(null);
        default:
            return error("Unknown request.");
        }
    }
}
