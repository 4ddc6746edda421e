/*
 * Loggers are kept in a static registry by name, so each getLog call with one name returns the
 * same object and file stream. All output funnels into println, which prefixes the name on stderr
 * and a timestamp in the file; report adds the stack trace to both.
 */
package ss.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

import ss.supersync.Globals;

/** Named logger: writes to stderr and, after initFileHandler, to &lt;name&gt;_log.txt in the log folder. */
public class Log {
    private static final HashMap<String, Log> logs = new HashMap<String, Log>();
    private final String name;
    private PrintStream file;

    private Log(String name) {
        this.name = name;
    }

    public static synchronized Log getLog(String name) {
        Log l = logs.get(name);
        if (l == null) {
            l = new Log(name);
            logs.put(name, l);
        }
        return l;
    }

    public synchronized void println(String s) {
        System.err.println(name + ": " + s);
        if (file != null)
            file.println(new Date() + " " + s);
    }

    public void log(Level level, String s) {
        // INFO lines get no prefix; e.g. WARNING with "x" prints "WARNING: x".
        println(level == Level.INFO ? s : level + ": " + s);
    }

    public void error(String s) {
        println("ERROR: " + s);
    }

    public void error(Throwable th) {
        report(th, "");
    }

    public synchronized void report(Throwable th, String s) {
        error(s + " " + th);
        th.printStackTrace();
        if (file != null)
            th.printStackTrace(file);
    }

    /** Opens the log file (appending); failures are reported and logging stays on stderr. */
    public synchronized void initFileHandler() {
        // Closing first means a repeated call leaves only one stream open; if opening then fails,
        // file stays null.
        closeLogFile();
        try {
            // Lower-cased, so getLog("Sync") writes sync_log.txt.
            File f = new File(Globals.getLogDir(), name.toLowerCase() + "_log.txt");
            file = new PrintStream(new FileOutputStream(f, true), true, "UTF-8");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public synchronized void closeLogFile() {
        if (file != null)
            file.close();
        file = null;
    }
}
