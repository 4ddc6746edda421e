package ss.tracks;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** A media file kind, found from the file extension: audio or video, tags, iTunes support, and the library count. */
public class MediaKind {
    // flags of the table below
    private static final int VIDEO = 1, TAGS = 2, ITUNES = 4;
    private static final Map<String, MediaKind> kinds = new LinkedHashMap<String, MediaKind>();
    /** the kind of a file whose extension is not a media type */
    static final MediaKind UNKNOWN = new MediaKind("", 0);

    static {
        Object[] table = { "mp3", TAGS | ITUNES, "m4a", TAGS | ITUNES, "m4p", TAGS | ITUNES, "m4b", TAGS | ITUNES,
                "aac", ITUNES, "m4r", TAGS | ITUNES, "aa", ITUNES, "aax", ITUNES, "flac", TAGS, "wav", TAGS | ITUNES,
                "aif", TAGS | ITUNES, "aiff", TAGS | ITUNES, "ogg", TAGS, "wma", TAGS, "m4v", VIDEO | ITUNES,
                "mp4", VIDEO | ITUNES, "mov", VIDEO | ITUNES, "avi", VIDEO, "mkv", VIDEO, "wmv", VIDEO, "mpg", VIDEO };
        for (int x = 0; x < table.length; x += 2) {
            MediaKind k = new MediaKind((String) table[x], (Integer) table[x + 1]);
            kinds.put(k.ext, k);
        }
    }

    public String ext;
    private final int flags;
    private int libraryCount;

    private MediaKind(String ext, int flags) {
        this.ext = ext;
        this.flags = flags;
    }

    /** the kind for a lowercase extension, UNKNOWN when it is no media type */
    static MediaKind forExtension(String ext) {
        MediaKind k = kinds.get(ext);
        return k == null ? UNKNOWN : k;
    }

    public static MediaKind[] getAllMediaKinds() {
        return kinds.values().toArray(new MediaKind[0]);
    }

    /** lowercase text after the last dot of the file name, "" when there is none */
    public static String getExtension(File f) {
        if (f == null)
            return "";
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return dot < 0 ? "" : n.substring(dot + 1).toLowerCase();
    }

    public synchronized int getLibraryCount() {
        return libraryCount;
    }

    public synchronized void incrementLibraryCount() {
        libraryCount++;
    }

    public synchronized void decrementLibraryCount() {
        libraryCount--;
    }

    public boolean isRingtone() {
        return ext.equals("m4r");
    }

    public boolean isAudible() {
        return ext.equals("aa") || ext.equals("aax");
    }

    public boolean isVideoKind() {
        return (flags & VIDEO) != 0;
    }

    public boolean isM4A() {
        return ext.equals("m4a");
    }

    boolean supportsTags() {
        return (flags & TAGS) != 0;
    }

    public String getFormat() {
        return ext;
    }

    public boolean iTunesSupport() {
        return (flags & ITUNES) != 0;
    }

    @Override
    public String toString() {
        return ext.length() == 0 ? "unknown" : ext.toUpperCase();
    }
}
