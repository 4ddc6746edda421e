/*
 * Runs a ProgressTask thread while a window shows its progress. doProgressTask builds the window
 * on the display thread, hands it to the task and starts the task; a watcher thread waits for the
 * task, marks the window done and reports any exception. The task calls the IProgress methods from
 * its own thread, and each posts its widget change to the display thread through SWTAsync.run,
 * while println and setTaskAsync also write to the log file under this object's lock. canceled and
 * finished are volatile since the task, the watcher and the display thread write and read them.
 */
package ss.gui.progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.SWTAsync;
import ss.platform.IProgress;
import ss.gui.controls.MessageBoxFactory;
import ss.util.log.DebugLog;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;

/**
 * Progress window of one ProgressTask: task and sub-task lines, a bar, the task's printed lines
 * (also written to a log file while one is open) and a Cancel button that becomes Done when the
 * task ends. The open one is ProgressDialog.currentProgress.
 */
public class ProgressDialog implements IProgress, IProgressLogger {
    /**
     * Cleared by the window's dispose listener only while it still points at that window.
     */
    public static ProgressDialog currentProgress;
    public ProgressTask progressTaskThread;

    Shell shell;
    Label taskLabel, subLabel;
    ProgressBar bar;
    Text log;
    Button button;
    volatile boolean canceled = false;
    volatile boolean finished = false;
    long lastUpdate = 0;
    /**
     * Null while no log file is open; guarded by this object's lock.
     */
    PrintWriter logFile;

    /** Drives the bar; called on the display thread. */
    final IProgressMonitor monitor = new NullProgressMonitor() {
        public void beginTask(String name, int total) {
            if (bar.isDisposed()) return;
            // Totals below 1 are raised to 1: beginTask("Scan", 0) sets a maximum of 1.
            bar.setMaximum(Math.max(1, total));
            bar.setSelection(0);
            if (name != null) taskLabel.setText(name);
        }

        public void worked(int work) {
            // Work is added to the current position, so worked(5) twice from 0 leaves the bar at
            // 10.
            if (!bar.isDisposed()) bar.setSelection(bar.getSelection() + work);
        }
    };

    /** Shows the task in a new dialog and starts it; errors are logged, not shown. */
    public static void doProgressTaskIgnoreErrors(Shell parent, ProgressTask task) {
        doProgressTask(parent, task, false);
    }

    /** Shows the task in a new dialog and starts it; with showErrors its error is shown at the end. */
    public static ProgressDialog doProgressTask(final Shell parent, final ProgressTask task, final boolean showErrors) {
        final ProgressDialog[] d = new ProgressDialog[1];
        // block waits until the window exists, so d[0] is set before it is used below.
        SWTAsync.block(new SWTAsync("progress dialog") {
            public void task() {
                d[0] = new ProgressDialog(parent, task);
            }
        });
        final ProgressDialog pd = d[0];
        currentProgress = pd;
        // The progress sink is set before start so that the task's first report already reaches
        // this window.
        task.setProgress(pd);
        task.start();
        new Thread("progress watcher: " + task.getName()) {
            public void run() {
                try {
                    task.join();
                } catch (InterruptedException e) {
                }
                // done runs before the error is reported, so the button reads Done even while an
                // error box is open.
                pd.done();
                if (task.exception != null) {
                    DebugLog.report(task.exception, task.getName());
                    // The error box has no parent and shows the exception's message, "null" when
                    // it has none.
                    if (showErrors) MessageBoxFactory.showError(null, task.getName(), "" + task.exception.getMessage());
                }
            }
        }.start();
        return pd;
    }

    ProgressDialog(Shell parent, ProgressTask task) {
        progressTaskThread = task;
        shell = parent != null ? new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE)
            : new Shell(Display.getCurrent(), SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText(task.getName());
        shell.setImages(PaintShop.getAppIconList());
        shell.setLayout(new GridLayout(1, false));
        taskLabel = new Label(shell, SWT.NONE);
        taskLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        subLabel = new Label(shell, SWT.NONE);
        subLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        bar = new ProgressBar(shell, SWT.HORIZONTAL);
        bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        log = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 200;
        gd.widthHint = 520;
        log.setLayoutData(gd);
        button = new Button(shell, SWT.PUSH);
        button.setText("Cancel");
        button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // One button serves both roles: before the end it cancels the task, after it
                // closes the window.
                if (finished) shell.close();
                else userCanceled();
            }
        });
        shell.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event e) {
                // Closing the window while the task runs cancels it; canceled is set even after a
                // normal end, so canceled() answers true once the window is gone.
                if (!finished) userCanceled();
                canceled = true;
                if (currentProgress == ProgressDialog.this) currentProgress = null;
                closeLogFile();
            }
        });
        shell.pack();
        LayoutShop.positionShell(shell);
        shell.open();
    }

    public Shell getShell() {
        return shell;
    }

    /** True at most every 100 ms, so workers post their text that often. */
    public synchronized boolean needUpdate() throws InterruptedException {
        long now = System.currentTimeMillis();
        // Example: with lastUpdate 1000, a call at 1050 answers false, and one at 1100 answers
        // true and moves lastUpdate to 1100; the lock keeps two workers from both getting true for
        // one slot.
        if (now - lastUpdate < 100) return false;
        lastUpdate = now;
        return true;
    }

    public boolean canceled() {
        return canceled;
    }

    public void userCanceled() {
        // A second cancel returns here, so the task is told at most once.
        if (canceled) return;
        canceled = true;
        ProgressTask t = progressTaskThread;
        // The task is told only while its thread is still alive.
        if (t != null && t.isAlive()) t.userCanceled();
    }

    /** Closes the window (on the display thread). */
    public boolean close() {
        // finished is set before disposal so that the dispose listener does not count this close
        // as a user cancel.
        finished = true;
        SWTAsync.run(new SWTAsync("close progress") {
            public void task() {
                if (!shell.isDisposed()) shell.dispose();
            }
        });
        return true;
    }

    public void setCancelable(final boolean b) {
        SWTAsync.run(new SWTAsync("cancelable") {
            public void task() {
                // Once finished, the button stays enabled for Done whatever is asked.
                if (!button.isDisposed() && !finished) button.setEnabled(b);
            }
        });
    }

    /** A null text leaves that line as it is. */
    public void setTaskAsync(final String text, final String message) throws InterruptedException {
        // An empty text is not logged, but it still clears the task line below.
        if (text != null && text.length() > 0) writeLog(text);
        SWTAsync.run(new SWTAsync("setTask") {
            public void task() {
                if (shell.isDisposed()) return;
                if (text != null) taskLabel.setText(text);
                if (message != null) subLabel.setText(message);
            }
        });
    }

    public void worked(final int value) throws InterruptedException {
        SWTAsync.run(new SWTAsync("worked") {
            public void task() {
                monitor.worked(value);
            }
        });
    }

    public IProgressMonitor getProgressMonitor() {
        return monitor;
    }

    /** The task has ended: Cancel becomes Done. */
    public void done() {
        // Set before the posted update, so a press arriving from then on closes the window instead
        // of canceling.
        finished = true;
        SWTAsync.run(new SWTAsync("progress done") {
            public void task() {
                if (button.isDisposed()) return;
                button.setText("Done");
                button.setEnabled(true);
                // The bar is filled to its maximum even if the task reported less work.
                bar.setSelection(bar.getMaximum());
            }
        });
    }

    public void setVisible(final boolean b) {
        SWTAsync.run(new SWTAsync("progress visible") {
            public void task() {
                if (!shell.isDisposed()) shell.setVisible(b);
            }
        });
    }

    public void println(final String s) {
        // The file gets the line at once; the text area gets it when the display thread runs the
        // posted append.
        writeLog(s);
        SWTAsync.run(new SWTAsync("progress println") {
            public void task() {
                if (!log.isDisposed()) log.append(s + "\n");
            }
        });
    }

    public void beginTask(final String s, final int size) throws InterruptedException {
        SWTAsync.run(new SWTAsync("beginTask") {
            public void task() {
                monitor.beginTask(s, size);
            }
        });
    }

    public void setError(Throwable e, String message) {
        // Example: setError(e, "copy") prints "Error: copy: " followed by e's string; a null
        // message drops the middle part.
        println("Error: " + (message == null ? "" : message + ": ") + e);
    }

    /** The text shown in the window so far. */
    public String getLogText() {
        final String[] s = {""};
        // Blocks until the display thread has read the text; a disposed window yields "".
        SWTAsync.block(new SWTAsync("log text") {
            public void task() {
                if (!log.isDisposed()) s[0] = log.getText();
            }
        });
        return s[0];
    }

    public synchronized void openLogFile(File f) {
        closeLogFile();
        try {
            // Autoflush is on, so each println reaches the file at once; an existing file is
            // replaced, not appended to.
            logFile = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"), true);
        } catch (Exception e) {
            // On failure logFile stays null, and lines are simply not written.
            DebugLog.report(e, "Unable to open log " + f);
        }
    }

    public synchronized void closeLogFile() {
        if (logFile != null) logFile.close();
        logFile = null;
    }

    synchronized void writeLog(String s) {
        // Shares the lock with open and close, so a line never goes to a writer that is being
        // swapped or closed.
        if (logFile != null) logFile.println(s);
    }
}
