package ss.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** KEY=VALUE configuration file (supersync.config); lines starting with '#' are comments. */
public class SimplePrefs {
    private final File file;
    private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

    /** Empty: every getter returns its default. */
    public SimplePrefs() {
        this(null);
    }

    public SimplePrefs(File f) {
        file = f;
    }

    public void load() throws IOException {
        values.clear();
        BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
        try {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq <= 0)
                    continue;
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } finally {
            r.close();
        }
    }

    /** Every KEY=VALUE pair, joined by sep. */
    public String inspect(String sep) {
        StringBuilder sb = new StringBuilder("config " + file + ":");
        for (Map.Entry<String, String> e : values.entrySet())
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
        return sb.toString();
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    /** True when the key names an existing file or folder. */
    public boolean hasFile(String key) {
        File f = getFile(key);
        return f != null && f.exists();
    }

    public String getString(String key) {
        return values.get(key);
    }

    public String getString(String key, String def) {
        String v = values.get(key);
        return v == null ? def : v;
    }

    /** true, yes, on and 1 are true; any other value is false. */
    public boolean getBool(String key, boolean def) {
        String v = values.get(key);
        if (v == null || v.length() == 0)
            return def;
        v = v.toLowerCase();
        return v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1");
    }

    /** The value as an int, or def when it is missing or not a number. */
    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The value as a File; null when missing or empty. */
    public File getFile(String key) {
        String v = values.get(key);
        return v == null || v.length() == 0 ? null : new File(v);
    }
}
