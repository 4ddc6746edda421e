/*
 * Runs a background job as a Thread that also acts as an IProgress. It forwards task text, work
 * units, output lines and visibility to an optional delegate, and posts monitor updates to the UI
 * thread through SWTAsync. Static helpers find the running job through
 * ProgressDialog.currentProgress and that dialog's task thread. Cancelling sets a shared flag and
 * interrupts the thread; setError records a failure, which throwIfError later rethrows. The
 * delegate comes from the two-argument constructor or setProgress, and most forwarding calls do
 * nothing while it is null.
 */
package ss.gui.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.platform.IProgress;
import ss.platform.Platform;

public class ProgressTask extends Thread implements IProgress {

    /**
     * Delegate that receives every forwarded update; while it is null, most IProgress calls here
     * return without effect.
     */
    protected IProgress progress;

    /**
     * Set by userCanceled, read through canceled() and wasCanceled(), and turned into an exception
     * by throwIfError.
     */
    public boolean canceled = false;


    public Exception exception = null;
    public String errStr = "";

    // if one is running
    public static ProgressTask currentThread = null;

    /**
     * Answers the task owned by the dialog now shown, which need not be the calling thread;
     * returns null when no dialog is current.
     */
    public static ProgressTask getCurrent() {
        ProgressDialog d = ProgressDialog.currentProgress;
        if (d != null)
            return d.progressTaskThread;
        return null;
    }

    public static boolean setCurrentTask(String task, String subtask) throws InterruptedException {
        ProgressDialog d = ProgressDialog.currentProgress;
        if (d != null) {
            d.setTaskAsync(task,subtask);
            return true;
        }
        return false;
    }

    /**
     * Polls every 300 ms with no timeout; interrupting the waiting thread ends the wait with
     * InterruptedException.
     */
    public static void waitUntilDone() throws InterruptedException {
        while (getCurrent() != null) {
            Thread.sleep(300);
        }
    }

    public static boolean getCurrentNeedUpdate() throws InterruptedException {
        if (!Platform.isHeadless()) {
            ProgressDialog d = ProgressDialog.currentProgress;
            if (d != null)
                return d.needUpdate();
        }
        return false;
    }

    /**
     * Returns true whenever a dialog exists, even when needUpdate said no and the text was
     * skipped, so false means headless mode or no dialog.
     */
    public static boolean setCurrentTaskIf(String task, String subtask) throws InterruptedException {
        if (!Platform.isHeadless()) {
            ProgressDialog d = ProgressDialog.currentProgress;
            if (d != null) {
                if (d.needUpdate())
                    d.setTaskAsync(task, subtask);
                return true;
            }
        }
        return false;
    }

    private ProgressTask() {
        super("");
    }

    public ProgressTask(IProgress prog, String name) {
        super(name);
        this.progress = prog;
    }

    public ProgressTask(String name) {
        super(name);
    }

    public boolean canceled() {
        return canceled;
    }

    /**
     * Also pushes canCancel() to the new delegate, so prog must not be null.
     */
    public void setProgress(IProgress prog) {
        progress = prog;
        prog.setCancelable(canCancel());
    }

    public IProgress getProgressDialog() {
        return progress;
    }

    public void setTask(String t, String s) throws InterruptedException {
        if (progress != null)
            progress.setTaskAsync(t, s);
    }

    public boolean needUpdate() throws InterruptedException {
        if (progress != null)
            return progress.needUpdate();
        return false;
    }

    /**
     * The monitor call runs later on the UI thread, so the job does not wait for it.
     */
    public void beginWork(String name, final int totalWork) {
        if (progress != null) {
            SWTAsync.run(new SWTAsync("begin work") {
                public void task() {
                    progress.getProgressMonitor().beginTask(name, totalWork);
                }
            });
        }
    }

    /**
     * A zero amount, or no delegate, returns early, so no UI task is posted.
     */
    public void worked(final int amount) throws InterruptedException {
        if (amount == 0 || progress == null)
            return;

        SWTAsync.run(new SWTAsync("work") {
            public void task() {
                progress.getProgressMonitor().worked(amount);
            }
        });

    }

    /**
     * Also true before start(), because isAlive is false until the thread begins.
     */
    public boolean isDone() {
        return !isAlive();
    }

    public boolean wasCanceled() {
        return canceled;
    }

    /**
     * The flag is set before the interrupt, so a job woken from sleep or wait already sees it. A
     * failure to post the Canceling text is swallowed, so the interrupt still happens.
     */
    public void userCanceled() {
        canceled = true;
        try {
            if (progress != null)
                progress.setTaskAsync("Canceling...", null);
        } catch (InterruptedException e) {
        }
        interrupt();
    }

    public boolean canCancel() {
        return true;
    }


    public void setError(Throwable th) {
        setError(th, null);
    }

    /**
     * With assertions off, a null throwable clears the stored exception but still sets errStr. A
     * null label becomes the calling thread's name, which may differ from this task's name.
     * Non-Exception throwables are wrapped in a new Exception carrying their message, or a fixed
     * text when the message is empty.
     */
    public void setError(Throwable th, String s) {
        assert th != null;

        if (s == null)
            s = Thread.currentThread().getName();
        errStr = s;

        if (th == null) {
            exception = null;
            return;
        }

        if (th instanceof Exception)
            exception = (Exception) th;
        else {
            assert false;
            String m = th.getMessage();
            if (m != null && m.length() > 0)
                exception = new Exception(m);
            else
                exception = new Exception("Uncaught throwable in ProgressTask");
        }

    }

    /**
     * A recorded exception wins over cancellation, so a job that failed and was then canceled
     * reports its failure.
     */
    public void throwIfError() throws Exception {
        if (exception != null)
            throw exception;
        if (wasCanceled())
            throw new Exception("Operation canceled");
    }

    /**
     * errStr keeps its old value when the message is null; passing null clears the stored
     * exception.
     */
    public void setError(Exception e) {
        exception = e;
        if (e != null && e.getMessage() != null)
            errStr = e.getMessage();
    }

    /**
     * Only hides the shell, and only when the delegate is a ProgressDialog whose shell is not
     * disposed; headless runs post nothing.
     */
    public void clearAsync() {
        if (Platform.isHeadless())
            return;

        SWTAsync.run(new SWTAsync("clear progress") {
            public void task() {
                IProgress d = getProgressDialog();
                if (d != null && d instanceof ProgressDialog) {
                    ProgressDialog pd = (ProgressDialog) d;
                    Shell s = pd.getShell();
                    if (s != null && !s.isDisposed())
                        s.setVisible(false);
                }
            }
        });
    }

    /**
     * Waits until the UI thread has closed the delegate; returns whether there was one to close.
     */
    public boolean close() {
        boolean ret = false;
        final IProgress d = getProgressDialog();
        if (d != null) {
            ret = true;
            SWTAsync.block(new SWTAsync("begin work") {
                public void task() {
                    d.close();
                }
            });
        }
        return ret;
    }

    /**
     * Calls the delegate directly, so a delegate must already be set.
     */
    public void setCancelable(boolean cancelable) {
        progress.setCancelable(cancelable);
    }

    public void setTaskAsync(String task, String subtask) throws InterruptedException {
        setTask(task, subtask);
    }

    /**
     * Returns null; beginWork and worked use the delegate's own monitor instead.
     */
    public IProgressMonitor getProgressMonitor() {
        return null;
    }

    public void done() {
        if (progress != null)
            progress.done();
    }

    public void setVisible(boolean visible) {
        if (progress != null)
            progress.setVisible(visible);
    }

    public void println(String line) throws InterruptedException {
        if (progress != null)
            progress.println(line);
    }

    public void beginTask(String name, int count) throws InterruptedException {
        beginWork(name, count);
    }
}
