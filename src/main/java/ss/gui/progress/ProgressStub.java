/*
 * An IProgress that does nothing: every reporting method is empty, needUpdate and canceled always
 * return false, close always returns true, and getProgressMonitor always returns the one
 * NullProgressMonitor made with the stub.
 */
package ss.gui.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import ss.platform.IProgress;

/** An IProgress that shows nothing and is never canceled. */
public class ProgressStub implements IProgress {
    final IProgressMonitor monitor = new NullProgressMonitor();

    public ProgressStub() { }
    public boolean needUpdate() { return false; }
    /**
     * Never true, even after userCanceled, so work driven by this progress is never stopped
     * through it.
     */
    public boolean canceled() { return false; }
    public void userCanceled() { }
    public boolean close() { return true; }
    public void setCancelable(boolean b) { }
    public void setTaskAsync(String text, String message) { }
    public void worked(int value) { }
    public IProgressMonitor getProgressMonitor() { return monitor; }
    public void done() { }
    public void setVisible(boolean b) { }
    public void println(String s) { }
    public void beginTask(String s, int size) { }
    public void setError(Throwable e, String message) { }
}
