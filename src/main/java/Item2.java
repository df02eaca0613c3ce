import java.util.Vector;

// data struct for sort operation
public final class Item2 {

    public int sequence;
    public String label;
    public int width;
    public int count;
    public int total;
    public String tag;
    public int hits;
    public int misses;
    public int errors;
    public int latency;

    public static Item2[] sortBy(Item2[] items, int cond) {
        Vector vec = new Vector();
        for(int i = 0; i < items.length; i++)
            vec.addElement(items[i]);
        items = new Item2[vec.size()];
        for(int i = 0; i < items.length; i++) {
            Item2 max = (Item2) vec.elementAt(0);
            for(int j = 1; j < vec.size(); j++) {
                Item2 item = (Item2) vec.elementAt(j);
                int val;
                int curMaxVal;
                if(cond == 2) {
                    val = item.hits;
                    curMaxVal = max.hits;
                } else if(cond == 3) {
                    val = item.misses;
                    curMaxVal = max.misses;
                } else if(cond == 4) {
                    val = item.errors;
                    curMaxVal = max.errors;
                } else if(cond == 5) {
                    val = item.latency;
                    curMaxVal = max.latency;
                } else {
                    val = 0;
                    curMaxVal = 0;
                }
                if(val > curMaxVal || val == curMaxVal && item.label.compareTo(max.label) < 0) // ties ordered by label
                    max = item;
            }
            vec.removeElement(max);
            items[i] = max;
        }
        return items;
    }
}
