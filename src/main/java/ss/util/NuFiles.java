package ss.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** File listing helpers. */
public class NuFiles {
    /** The children of dir sorted by name; empty (never null) when it cannot be listed. */
    public static ArrayList<File> list(File dir) {
        File[] f = dir == null ? null : dir.listFiles();
        ArrayList<File> l = new ArrayList<File>();
        if (f != null) {
            Arrays.sort(f);
            l.addAll(Arrays.asList(f));
        }
        return l;
    }
}
