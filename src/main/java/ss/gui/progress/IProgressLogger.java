package ss.gui.progress;

import java.io.File;

/** A progress sink that can also write its lines to a log file. */
public interface IProgressLogger {
    /** Starts writing every line shown to that file (a fresh file). */
    void openLogFile(File f);

    void closeLogFile();
}
