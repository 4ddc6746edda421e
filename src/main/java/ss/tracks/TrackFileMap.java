package ss.tracks;

import java.io.*;
import java.text.Normalizer;
import java.util.*;

/**
 * Map from a file on disk to the library tracks that point at it, for the rescanner. Track paths
 * are matched to the files found on disk (the cache) in Unicode normal form C.
 */
public class TrackFileMap {
    private final HashMap<File, ArrayList<Track>> map = new HashMap<File, ArrayList<Track>>();
    private final HashMap<String, File> cache = new HashMap<String, File>();

    public TrackFileMap() { }

    private static String key(File f) {
        return Normalizer.normalize(f.getAbsolutePath(), Normalizer.Form.NFC);
    }

    /** the files found on disk, that track paths are matched to */
    public void setCache(HashSet<File> files) {
        cache.clear();
        for (File f : files) cache.put(key(f), f);
    }

    public void add(Track t) {
        File f = t.getFile();
        if (f == null) return;
        File disk = cache.get(key(f));
        if (disk == null) disk = f;
        ArrayList<Track> list = map.get(disk);
        if (list == null) map.put(disk, list = new ArrayList<Track>(1));
        list.add(t);
    }

    public void clear() {
        map.clear();
        cache.clear();
    }

    public Collection<ArrayList<Track>> values() { return map.values(); }

    /** the first track of the file, or null */
    public Track find(File f) {
        ArrayList<Track> list = map.get(f);
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
