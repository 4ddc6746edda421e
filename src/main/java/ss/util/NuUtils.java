package ss.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/** Misc static utilities: string replace, debug dumps, size and time formatting, integrity hash. */
public class NuUtils {
    /** Replaces every occurrence of find (literally); null stays null. */
    public static String searchAndReplace(String s, String find, String repl) {
        if (s == null || find.length() == 0)
            return s;
        return s.replace(find, repl);
    }

    public static String inspectMap(Map<?, ?> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : m.entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return sb.toString();
    }

    public static String inspectStringHashtable(Hashtable<?, ?> h) {
        return inspectMap(h);
    }

    /** Each character with its code in hex, e.g. "a(61) é(e9)". */
    public static String toCharDebug(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c).append('(').append(Integer.toHexString(c)).append(") ");
        }
        return sb.toString().trim();
    }

    public static String time(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /**
     * MD5 hex of the file named s, or of the class path resource of that name when no such file
     * exists; "none" when neither is found.
     */
    public static String checkIntegrity(String s) {
        try {
            byte[] data;
            File f = new File(s);
            if (f.isFile()) {
                data = Files.readAllBytes(f.toPath());
            } else {
                InputStream is = NuUtils.class.getResourceAsStream(s.startsWith("/") ? s : "/" + s);
                if (is == null)
                    return "none";
                try {
                    data = is.readAllBytes();
                } finally {
                    is.close();
                }
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "none";
        }
    }

    /** Bytes as megabytes with one decimal, e.g. "1.5 MB". */
    public static String byteCountToMB(long bytes) {
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** True when s holds a character outside 7-bit ASCII. */
    public static boolean hasUnicode(String s) {
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) > 127)
                return true;
        return false;
    }
}
