package ss.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

import ss.supersync.Globals;

/** Static debug log and error report sink: stderr, and logs/debug_log.txt once setLogToFile(true). */
public class DebugLog {
    private static PrintStream file;

    /** Routes uncaught exceptions of every thread to report. */
    public static void init() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> report(e, "Uncaught exception in thread " + t.getName()));
    }

    public static synchronized void println(String s) {
        System.err.println(s);
        if (file != null)
            file.println(new Date() + " " + s);
    }

    public static void report(String s) {
        println("ERROR: " + s);
    }

    public static void report(Throwable th) {
        report(th, "");
    }

    public static synchronized void report(Throwable th, String s) {
        println("ERROR: " + s + " " + th);
        th.printStackTrace();
        if (file != null)
            th.printStackTrace(file);
    }

    /** true opens debug_log.txt in the log folder (appending); false closes it. */
    public static synchronized void setLogToFile(boolean on) {
        if (file != null) {
            file.close();
            file = null;
        }
        if (on) {
            try {
                file = new PrintStream(new FileOutputStream(new File(Globals.getLogDir(), "debug_log.txt"), true), true, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
