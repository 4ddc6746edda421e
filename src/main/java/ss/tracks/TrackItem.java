package ss.tracks;

import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ss.filters.FilterGroup;
import ss.filters.TrackFilter;

/**
 * An index item (artist, album or genre) of TrackManager: its name, the accounted-for tracks that
 * carry it, their number and their synchronized number per source, and its alias items (the name
 * without a leading article). As a filter it selects its tracks.
 */
public class TrackItem extends TrackFilter {
    private static final AtomicInteger nextID = new AtomicInteger();

    /** the accounted-for tracks that carry this item */
    public Collection<Track> tracks = ConcurrentHashMap.newKeySet();
    public int uniqueID = nextID.incrementAndGet();
    public boolean hasName;
    public String lowercaseName;
    public Hashtable<String, TrackItem> aliases;
    private final String name;
    private final FilterGroup group;
    private final int[] counts = new int[2];
    private final int[] synced = new int[2];

    protected TrackItem(String name, String lowercaseName, FilterGroup group) {
        this.name = name;
        this.lowercaseName = lowercaseName;
        this.hasName = name.length() > 0;
        this.group = group;
    }

    public synchronized void adjustSync(int src, int amount) {
        synced[src] += amount;
    }

    /** the same item, an alias of it, or the same name once case, spaces and punctuation are ignored */
    public boolean isSimilar(TrackItem o) {
        return o == this || aliasMatch(o) || squash(lowercaseName).equals(squash(o.lowercaseName));
    }

    private static String squash(String s) {
        return s.replaceAll("[^\\p{L}\\p{N}]", "");
    }

    public boolean aliasMatch(TrackItem o) {
        return (aliases != null && aliases.containsValue(o)) || (o.aliases != null && o.aliases.containsValue(this));
    }

    public synchronized void incrementCounter(Track t) {
        if (tracks.add(t))
            counts[t.sourceID]++;
    }

    public synchronized void decrementCounter(Track t) {
        if (tracks.remove(t))
            counts[t.sourceID]--;
    }

    public synchronized int getTotal() {
        return counts[0] + counts[1];
    }

    public String getHashKey() {
        return lowercaseName;
    }

    public synchronized String inspect() {
        return getClass().getSimpleName() + " '" + name + "' id=" + uniqueID + " tracks=" + counts[0] + "," + counts[1]
                + " synced=" + synced[0] + "," + synced[1];
    }

    public synchronized int getCount(int src) {
        return counts[src];
    }

    @Override
    public FilterGroup getGroup() {
        return group;
    }

    @Override
    public String getFilterName() {
        return hasName ? name : "[no name]";
    }

    @Override
    public int getMatched(int src) {
        return getCount(src);
    }

    @Override
    public boolean shouldBeVisible() {
        return getTotal() > 0;
    }

    @Override
    public boolean trackMatches(Track t) {
        return tracks.contains(t);
    }
}
