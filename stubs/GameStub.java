/*
 * Stand-in for the game's server (outlast/j/*), not the game itself: each account that registers
 * plays its own game against a fixed roster of three others, and every value it answers is worked
 * out from what the client sent, by the simple rules in settle(). The day's length in seconds is
 * the system property outlast.daySeconds (an hour by default), read as each day starts.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameStub {

    private static final String[] TRAITS = {"SKILL", "BRAINS", "WILL"};
    // id, nickname, bio; traits in ROSTER_TRAITS
    private static final String[][] ROSTER = {
        {"2", "Rex", "Former marine. Fixes anything with rope."},
        {"3", "Ivy", "Chess teacher who reads the stars."},
        {"4", "Moss", "Marathon runner, never gives up."}
    };
    private static final int[][] ROSTER_TRAITS = {{7, 4, 4}, {3, 8, 4}, {4, 4, 7}};
    // name and text of each day's immunity challenge; its type is TRAITS[(day - 1) % 3]
    private static final String[][] CHALLENGES = {
        {"Raft Race", "Build a raft from driftwood and race it around the lagoon."},
        {"Riddle Cave", "Solve the riddles carved in the cave before the tide comes in."},
        {"Pole Stand", "Stand on a pole above the water for as long as you can."}
    };
    // text and resolution of each day's issue; its type is TRAITS[day % 3]
    private static final String[][] ISSUES = {
        {"The water supply is running low and the map to the spring is in pieces.",
            "The map is pieced together and the tribe finds fresh water."},
        {"A storm tore the shelter apart and the nights are cold.",
            "The tribe holds out and rebuilds the shelter."},
        {"The fire went out and the matches are wet.",
            "Sparks from two stones light a new fire."}
    };
    private static final int ISSUE_NEED = 20;
    private static final int START_ENERGY = 5;

    static final class Player {
        int id;
        String name;
        String bio;
        int[] traits;
        int energy = START_ENERGY;
        int karma;
        boolean alive = true;
        // today's actions
        int aid;
        int oust;
        int challenge;
        int issue;
        // the last settled day's results
        int aidReceived;
        int oustVotes;
        int immunityRating;
        int karmaChange;
    }

    static final class Game {
        int id;
        int day = 1;
        // the day's end is fixed when it starts
        long dayEnd = System.currentTimeMillis() + dayMillis();
        int phase = 2;
        boolean seen;
        int immune;
        final List<Player> players = new ArrayList<>();
        Player me;
        int daysLasted = 1;
        int finalOwn;
        int finalRival;
        // yesterday's results
        String ousteeName = "";
        int ousteeVotes;
        int effortNeeded;
        int effortSecured;
        String raisedTrait = "";
        String issueResolution = "";
        String immunityResult = "";
        String immunityResolution = "";
        String oustingResult = "";
        int startingEnergy = START_ENERGY - 1;
        boolean aidBonus;
        final List<String> aidGivers = new ArrayList<>();
        int issueBonus;
    }

    private final VendorStub vendor;
    private final Map<Integer, Player> registered = new HashMap<>();
    private final Map<Integer, Game> games = new HashMap<>();
    private int nextGameId = 1;

    GameStub(VendorStub vendor) {
        this.vendor = vendor;
        for (String[] member : ROSTER) {
            vendor.newAccount(Integer.parseInt(member[0]), member[1]);
        }
    }

    private static long dayMillis() {
        return Long.getLong("outlast.daySeconds", 3600) * 1000;
    }

    private static boolean dayOver(Game g) {
        return System.currentTimeMillis() >= g.dayEnd;
    }

    private static int trait(Player p, String type) {
        return p.traits[Arrays.asList(TRAITS).indexOf(type)];
    }

    private static Player byId(List<Player> players, int id) {
        for (Player p : players) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    /** The alive player after (step 1) or before (step -1) p in roster order, skipping p and the immune one. */
    private static Player neighbour(List<Player> alive, Player p, int step, int skip) {
        for (int i = 1; i < alive.size(); i++) {
            Player q = alive.get(((alive.indexOf(p) + step * i) % alive.size() + alive.size()) % alive.size());
            if (q.id != skip) {
                return q;
            }
        }
        return null;
    }

    String handle(VendorStub.Account account, String request, Map<String, String> params) {
        Game g = games.get(account.id);
        boolean current = g != null && VendorStub.number(params, "gid") == g.id
                && VendorStub.number(params, "turn") == g.day;
        switch (request) {
        case "register":
            Player p = new Player();
            p.id = account.id;
            p.traits = new int[] {VendorStub.number(params, "skill"), VendorStub.number(params, "brains"), 0};
            p.traits[2] = 15 - p.traits[0] - p.traits[1];
            p.bio = params.get("bio") == null ? "" : params.get("bio");
            if (p.traits[0] < 1 || p.traits[1] < 1 || p.traits[2] < 1) {
                return VendorStub.error("All traits must be 1 or higher.");
            }
            registered.put(account.id, p);
            games.remove(account.id);
            return VendorStub.ok(null, "0", "0", "0");
        case "get_game":
            if (g != null && g.phase != 2 && g.phase != 3 && g.seen) {
                games.remove(account.id);
                g = null;
            }
            if (g == null) {
                Player me = registered.remove(account.id);
                if (me == null) {
                    return VendorStub.ok(null, "-1", "0", "0");
                }
                g = start(account, me);
            } else if ((g.phase == 2 || g.phase == 3) && dayOver(g)) {
                settle(g, account);
            }
            return state(g, account);
        case "actions":
            if (!current || g.phase == 1 || g.phase > 3 || dayOver(g)) {
                return VendorStub.ok(null, "expired", String.valueOf(vendor.unread(account.id)));
            }
            g.me.aid = VendorStub.number(params, "aid");
            g.me.oust = VendorStub.number(params, "oust");
            g.me.challenge = VendorStub.number(params, "challenge");
            g.me.issue = VendorStub.number(params, "trouble");
            return VendorStub.ok(null, "ok", String.valueOf(vendor.unread(account.id)));
        case "peeked":
            if (current && g.phase == 2) {
                g.phase = 3;
            } else if (current && g.phase != 3) {
                g.seen = true;
            }
            return VendorStub.ok(null);
        case "scores":
            return VendorStub.ok(null, String.valueOf(account.wins), String.valueOf(account.games));
        default:
            return VendorStub.error("Unknown request.");
        }
    }

    private Game start(VendorStub.Account account, Player me) {
        Game g = new Game();
        g.id = nextGameId++;
        me.name = account.name;
        g.me = me;
        g.players.add(me);
        for (int i = 0; i < ROSTER.length; i++) {
            Player p = new Player();
            p.id = Integer.parseInt(ROSTER[i][0]);
            p.name = ROSTER[i][1];
            p.bio = ROSTER[i][2];
            p.traits = ROSTER_TRAITS[i].clone();
            g.players.add(p);
        }
        games.put(account.id, g);
        account.games++;
        return g;
    }

    /** Ends the day from the actions last sent for it, and starts the next one or ends the game. */
    private void settle(Game g, VendorStub.Account account) {
        List<Player> alive = new ArrayList<>();
        for (Player p : g.players) {
            if (p.alive) {
                alive.add(p);
            }
        }
        boolean contests = alive.size() > 3;
        String challengeType = TRAITS[(g.day - 1) % 3];
        String issueType = TRAITS[g.day % 3];
        for (Player p : alive) {
            if (p != g.me) {
                // the others aid the one before them and vote out the one after them
                p.aid = neighbour(alive, p, -1, 0).id;
                p.oust = neighbour(alive, p, 1, g.immune).id;
                p.challenge = contests && p.energy > 0 ? 1 : 0;
                p.issue = contests && p.energy > p.challenge ? 1 : 0;
            } else {
                p.challenge = contests ? Math.max(0, Math.min(p.challenge, p.energy)) : 0;
                p.issue = contests ? Math.max(0, Math.min(p.issue, p.energy - p.challenge)) : 0;
            }
            p.aidReceived = 0;
            p.oustVotes = 0;
            p.immunityRating = 0;
        }
        g.aidGivers.clear();
        Player winner = null;
        int secured = 0;
        for (Player p : alive) {
            Player aided = byId(alive, p.aid);
            Player ousted = byId(alive, p.oust);
            if (aided == p) {
                aided = null;
            }
            if (ousted == p || ousted != null && ousted.id == g.immune) {
                ousted = null;
            }
            if (aided != null) {
                aided.aidReceived++;
                if (aided == g.me) {
                    g.aidGivers.add(p.name);
                }
            }
            if (ousted != null) {
                ousted.oustVotes++;
            }
            if (p.challenge > 0) {
                p.immunityRating = p.challenge + trait(p, challengeType);
                if (winner == null || p.immunityRating > winner.immunityRating) {
                    winner = p;
                }
            }
            if (p.issue > 0) {
                secured += p.issue + trait(p, issueType);
            }
            int starting = p.energy - p.challenge - p.issue;
            boolean bonus = aided != null && ousted != null && aided != ousted;
            p.karmaChange = (aided != null ? 1 : -1) + (ousted != null ? 1 : -1)
                    + (p.challenge > 0 ? 1 : 0) + (p.issue > 0 ? 1 : 0);
            p.karma += p.karmaChange;
            if (p == g.me) {
                g.startingEnergy = starting;
                g.aidBonus = bonus;
                g.issueBonus = p.issue;
            }
            p.energy = starting + 1 + (bonus ? 1 : 0);
        }
        boolean resolved = contests && secured >= ISSUE_NEED;
        Player out = null;
        for (Player p : alive) {
            p.energy += p.aidReceived;
            if (resolved) {
                p.traits[Arrays.asList(TRAITS).indexOf(issueType)] += p.issue;
            }
            // most votes, never the immune one; a tie goes to the lower karma, then to the later in the roster
            if (p.id != g.immune && (out == null || p.oustVotes > out.oustVotes
                    || p.oustVotes == out.oustVotes && p.karma <= out.karma)) {
                out = p;
            }
        }
        out.alive = false;
        alive.remove(out);
        g.ousteeName = out.name;
        g.ousteeVotes = out.oustVotes;
        g.oustingResult = out.name + " was ousted with " + out.oustVotes + " votes.";
        g.effortNeeded = contests ? ISSUE_NEED : 0;
        g.effortSecured = secured;
        g.raisedTrait = issueType;
        g.issueResolution = resolved ? ISSUES[(g.day - 1) % 3][1] : "";
        g.immunityResult = winner == null ? "Nobody took the challenge."
                : winner.name + " won the " + CHALLENGES[(g.day - 1) % 3][0] + " with a rating of "
                        + winner.immunityRating + ".";
        g.immunityResolution = winner == null ? "Nobody is immune." : winner.name + " cannot be ousted tomorrow.";
        g.immune = winner == null ? 0 : winner.id;
        for (Player p : g.players) {
            p.aid = p.oust = p.challenge = p.issue = 0;
        }
        g.dayEnd = System.currentTimeMillis() + dayMillis();
        g.daysLasted = g.day;
        if (out == g.me) {
            g.phase = 1;
        } else if (alive.size() == 2) {
            Player rival = alive.get(0) == g.me ? alive.get(1) : alive.get(0);
            g.finalOwn = finalScore(g, g.me);
            g.finalRival = finalScore(g, rival);
            g.phase = g.finalOwn >= g.finalRival ? 4 : 5;
            if (g.phase == 4) {
                account.wins++;
                account.kBucks += 1000;
            }
        } else {
            g.day++;
            g.daysLasted = g.day;
            g.phase = 2;
        }
    }

    /** The final round counts karma and the two traits of the last day's challenge and issue. */
    private static int finalScore(Game g, Player p) {
        return p.karma + trait(p, TRAITS[(g.day - 1) % 3]) + trait(p, TRAITS[g.day % 3]);
    }

    private String state(Game g, VendorStub.Account account) {
        List<String> lines = new ArrayList<>();
        // rounded up, so that the client's deadline never comes before the day's end here
        long left = (Math.max(0, g.dayEnd - System.currentTimeMillis()) + 999) / 1000;
        String[] challenge = CHALLENGES[(g.day - 1) % 3];
        String[] issue = ISSUES[(g.day - 1) % 3];
        Player me = g.me;
        add(lines, g.id, g.day, left, g.ousteeName, g.ousteeVotes, g.immune, g.effortNeeded, g.effortSecured,
                g.raisedTrait, challenge[0], g.issueResolution, ISSUE_NEED, TRAITS[g.day % 3], issue[0],
                g.immunityResult, TRAITS[(g.day - 1) % 3], challenge[1], g.immunityResolution, g.oustingResult,
                TRAITS[(g.day - 1) % 3], TRAITS[g.day % 3], g.finalOwn, g.finalRival, account.kBucks,
                g.startingEnergy, g.aidBonus ? 1 : 0, g.aidGivers.size());
        lines.addAll(g.aidGivers);
        List<Player> shown = new ArrayList<>();
        for (Player p : g.players) {
            if (p.alive || p == me) {
                shown.add(p);
            }
        }
        add(lines, me.energy - me.challenge - me.issue, me.karma, g.issueBonus, g.daysLasted, g.phase,
                me.challenge, me.issue, me.aid, me.oust, shown.size());
        for (Player p : shown) {
            add(lines, p.id, p.name, p.traits[0], p.traits[1], p.traits[2], p.bio, p.aidReceived, p.oustVotes,
                    p.immunityRating, p.karmaChange);
        }
        return VendorStub.reply("OK", null, lines);
    }

    private static void add(List<String> lines, Object... values) {
        for (Object value : values) {
            lines.add(String.valueOf(value));
        }
    }
}
