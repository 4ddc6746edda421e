package ss.util.shop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Static file helpers: read and write, copy, path comparison, writability. I/O failures are thrown as UncheckedIOException. */
public class FileShop {
    public static byte[] readFile(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes data to f; with atomic, through a temporary file beside it that is then moved over f. */
    public static void writeFile(File f, byte[] data, boolean atomic) {
        try {
            if (!atomic) {
                Files.write(f.toPath(), data);
                return;
            }
            File tmp = new File(f.getAbsoluteFile().getParentFile(), f.getName() + ".tmp");
            Files.write(tmp.toPath(), data);
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeFile(File f, String text, boolean atomic) {
        writeFile(f, text.getBytes(StandardCharsets.UTF_8), atomic);
    }

    /** The body of the URL's response as text. */
    public static String getContent(URL url) {
        try {
            URLConnection c = url.openConnection();
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            try (InputStream is = c.getInputStream()) {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "" when both paths are equal; otherwise where they first differ. */
    public static String compareFilePaths(File a, File b) {
        if (a == null || b == null)
            return "null file: " + a + " | " + b;
        String s1 = a.getAbsolutePath(), s2 = b.getAbsolutePath();
        if (s1.equals(s2))
            return "";
        int i = 0;
        while (i < s1.length() && i < s2.length() && s1.charAt(i) == s2.charAt(i))
            i++;
        return "paths differ at " + i + ": " + charAt(s1, i) + " vs " + charAt(s2, i) + " in " + s1 + " | " + s2;
    }

    private static String charAt(String s, int i) {
        return i < s.length() ? "'" + s.charAt(i) + "'(" + Integer.toHexString(s.charAt(i)) + ")" : "end";
    }

    public static boolean canonicalFilePathsSame(File a, File b) {
        try {
            return a.getCanonicalPath().equals(b.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /** An existing folder in which a file can be created. */
    public static boolean isWriteableDirectoryLocation(File dir) {
        if (dir == null || !dir.isDirectory())
            return false;
        try {
            File t = File.createTempFile("wtest", ".tmp", dir);
            return t.delete();
        } catch (IOException e) {
            return false;
        }
    }

    public static String debugIsWritable(File f) {
        return f.getAbsolutePath() + " exists=" + f.exists() + " dir=" + f.isDirectory() + " canWrite=" + f.canWrite()
                + " writeable=" + isWriteableDirectoryLocation(f);
    }

    /** True when the nearest existing folder on the path of f is writeable. */
    public static boolean isMediumWriteable(File f) {
        File p = f.getAbsoluteFile();
        while (p != null && !p.exists())
            p = p.getParentFile();
        return p != null && p.canWrite();
    }

    /** True when s names an existing file; false for null or "". */
    public static boolean isFile(String s) {
        return s != null && s.length() > 0 && new File(s).isFile();
    }

    /** Copies src over dst (replacing it), keeping the modification time. */
    public static void copy(File src, File dst) {
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
