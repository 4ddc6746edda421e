/*
 * Appends timestamped lines to one file, opening it in append mode for each write. When maxSize is
 * positive and the file has grown past it, the file is deleted first, so a new one starts. The
 * constructor registers the static instance.
 */
package ss.logs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import ss.tracks.Track;

/** The transfer log (logs/transfers.txt); started afresh when it grows past its maximum size. */
public class TransferLog {
    public static TransferLog instance;
    final File file;
    final long maxSize;

    public TransferLog(File file, long maxSize) {
        this.file = file;
        this.maxSize = maxSize;
        instance = this;
    }

    public void close() {
    }

    public synchronized void logToFile(String s) {
        if (maxSize > 0 && file.length() > maxSize)
            file.delete();
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(new Date() + " " + s + System.lineSeparator());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void logTransfer(Track t, String what) {
        logToFile(what + ": " + t + " " + t.getAbsoluteFilePath());
    }
}
