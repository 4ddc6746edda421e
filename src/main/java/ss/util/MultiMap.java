package ss.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Map from a key to the list of its distinct values. getValues never returns null. */
public class MultiMap<K, V> {
    private final HashMap<K, ArrayList<V>> map;
    private final int listSize;

    private MultiMap(int mapSize, int listSize) {
        map = new HashMap<K, ArrayList<V>>(Math.max(mapSize, 16));
        this.listSize = listSize;
    }

    public static <K, V> MultiMap<K, V> create() {
        return new MultiMap<K, V>(16, 4);
    }

    public static <K, V> MultiMap<K, V> create(int mapSize, int listSize) {
        return new MultiMap<K, V>(mapSize, listSize);
    }

    public void put(K key, V value) {
        ArrayList<V> l = map.get(key);
        if (l == null) {
            l = new ArrayList<V>(Math.max(listSize, 1));
            map.put(key, l);
        }
        if (!l.contains(value))
            l.add(value);
    }

    /** Removes value from key's list; false when it was not there. */
    public boolean remove(K key, V value) {
        ArrayList<V> l = map.get(key);
        if (l == null || !l.remove(value))
            return false;
        if (l.isEmpty())
            map.remove(key);
        return true;
    }

    /** The key whose list holds value, or null. */
    public K findKey(V value) {
        for (Map.Entry<K, ArrayList<V>> e : map.entrySet())
            if (e.getValue().contains(value))
                return e.getKey();
        return null;
    }

    /** The values of key; a null key gives every value. */
    public Collection<V> getValues(K key) {
        if (key == null) {
            ArrayList<V> all = new ArrayList<V>();
            for (ArrayList<V> l : map.values())
                all.addAll(l);
            return all;
        }
        ArrayList<V> l = map.get(key);
        return l == null ? Collections.<V>emptyList() : new ArrayList<V>(l);
    }
}
