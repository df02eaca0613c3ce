/*
 * Orders players by one chosen counter, largest first. sortBy copies the players into a Vector,
 * then repeatedly scans it for the largest remaining entry, removes that entry and puts it in the
 * next slot of a fresh array, so the caller's array keeps its own order.
 */
import java.util.Vector;

// data struct for sort operation
public final class Player {

    public int id;
    public String name;
    public int will;
    public int skill;
    public int brains;
    public String bio;
    public int aidReceived;
    public int oustVotes;
    public int immunityRating;
    public int karmaChange;

    /**
     * Key 2 sorts by aidReceived, 3 by oustVotes, 4 by immunityRating and 5 by karmaChange. Any
     * other key compares zeros, which leaves a pure name order. An empty array gives back an empty
     * array without ever reaching elementAt(0).
     */
    public static Player[] sortBy(Player[] items, int key) {
        Vector vec = new Vector();
        for(int i = 0; i < items.length; i++)
            vec.addElement(items[i]);
        items = new Player[vec.size()];
        for(int i = 0; i < items.length; i++) {
            Player max = (Player) vec.elementAt(0);
            for(int j = 1; j < vec.size(); j++) {
                Player item = (Player) vec.elementAt(j);
                int val;
                int curMaxVal;
                if(key == 2) {
                    val = item.aidReceived;
                    curMaxVal = max.aidReceived;
                } else if(key == 3) {
                    val = item.oustVotes;
                    curMaxVal = max.oustVotes;
                } else if(key == 4) {
                    val = item.immunityRating;
                    curMaxVal = max.immunityRating;
                } else if(key == 5) {
                    val = item.karmaChange;
                    curMaxVal = max.karmaChange;
                } else {
                    val = 0;
                    curMaxVal = 0;
                }
                // For example, with key 2 and aid of 2, 1 and 2 for Rex, Moss and Ivy, the result
                // is Ivy, Rex, Moss.
                if(val > curMaxVal || val == curMaxVal && item.name.compareTo(max.name) < 0) // ties ordered by name
                    max = item;
            }
            vec.removeElement(max);
            items[i] = max;
        }
        return items;
    }
}
