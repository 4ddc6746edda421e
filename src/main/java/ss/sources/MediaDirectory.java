package ss.sources;

import java.io.*;
import java.util.*;

/** A media root folder of a given kind (music, video, flac...), optionally limited to some file extensions. */
public class MediaDirectory {
    public final Kind kind;
    final String path;
    /** extensions (without dot) of the files kept here; null for any */
    final String[] extensions;

    public MediaDirectory(MediaDirectory.Kind kind, String path) {
        this(kind, path, null);
    }

    public MediaDirectory(MediaDirectory.Kind kind, String path, String[] extensions) {
        this.kind = kind;
        this.path = path == null ? "" : path;
        this.extensions = extensions;
    }

    public File getDir() { return new File(path); }

    /** true when a path is set and names an existing folder */
    public boolean has() {
        return path.length() > 0 && getDir().isDirectory();
    }

    /** true when files with this extension belong here by the extension list */
    boolean holds(String ext) {
        if (extensions == null || ext == null) return false;
        for (String e : extensions)
            if (e.equalsIgnoreCase(ext)) return true;
        return false;
    }

    public String inspect() {
        String out = kind + ": " + path + (has() ? "" : " (not found)");
        if (extensions != null) out += " " + Arrays.toString(extensions);
        return out;
    }

    /** the folder's absolute path ending in a separator, so track paths below it start with it */
    public String getDirectoryPath() {
        String p = getDir().getAbsolutePath();
        return p.endsWith(File.separator) ? p : p + File.separator;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaDirectory)) return false;
        MediaDirectory m = (MediaDirectory) o;
        return kind == m.kind && path.equals(m.path);
    }

    @Override
    public int hashCode() {
        return kind.hashCode() * 31 + path.hashCode();
    }

    @Override
    public String toString() {
        return inspect();
    }

    public static enum Kind {
        Music, Video, Flac, TVShows, AudioBooks;
    }
}
