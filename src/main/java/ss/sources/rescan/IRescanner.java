/*
 * Base for library rescanners: each is a named ProgressTask that must report its status as text
 * and whether it is running. LogProgress is a console progress, whose println writes each line to
 * standard output and to a log file while one is open. Task names are printed too, while counting,
 * cancelling and window calls do nothing, so canceled is always false.
 */
package ss.sources.rescan;

import org.eclipse.core.runtime.IProgressMonitor;
import ss.gui.progress.IProgressLogger;
import ss.gui.progress.ProgressTask;
import ss.platform.IProgress;
import java.io.*;

/** Base of the library rescanners (local and network): a ProgressTask that tells its state as text. */
public abstract class IRescanner extends ProgressTask {
    public IRescanner(String name) {
        super(name);
    }

    public abstract String getScannerStatus(String sep);

    public abstract boolean inProgress();

    /** Progress without a window: lines and tasks go to standard output and to the log file a rescan opens. */
    public static class LogProgress implements IProgress, IProgressLogger {
        private PrintWriter log;

        public synchronized void openLogFile(File f) {
            try {
                // Auto-flush writes each line at once, and FileWriter truncates an existing file.
                log = new PrintWriter(new FileWriter(f), true);
            } catch (IOException e) {
                // If opening fails, any earlier writer stays in place, and lines still reach
                // standard output.
                System.err.println("Unable to open log file " + f + ": " + e);
            }
        }

        public synchronized void closeLogFile() {
            if (log != null) log.close();
            log = null;
        }

        /**
         * Synchronized with opening and closing, so a line is never written to a writer being
         * closed.
         */
        public synchronized void println(String s) {
            System.out.println(s);
            if (log != null) log.println(s);
        }

        public void setTaskAsync(String task, String sub) {
            // Only a non-empty task name is printed, and sub is ignored.
            if (task != null && task.length() > 0) println(task);
        }

        public void setError(Throwable e, String message) { println(message + ": " + e); }
        public boolean needUpdate() { return false; }
        public boolean canceled() { return false; }
        public void userCanceled() { }
        public boolean close() { return true; }
        public void setCancelable(boolean b) { }
        public void worked(int value) { }
        public IProgressMonitor getProgressMonitor() { return null; }
        public void done() { }
        public void setVisible(boolean b) { }
        public void beginTask(String s, int size) { }
    }
}
