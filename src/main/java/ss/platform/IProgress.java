/*
 * Declares the progress-reporting contract: task setup, work increments, text output, cancellation
 * and error state, plus access to an Eclipse IProgressMonitor; several update calls may throw
 * InterruptedException.
 */
package ss.platform;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IProgress {
	boolean needUpdate() throws InterruptedException;
	boolean canceled();
	void userCanceled();
	boolean close();

	void setCancelable(boolean b);

	void setTaskAsync(final String text, final String message) throws InterruptedException;

	void worked(int value) throws InterruptedException;

	IProgressMonitor getProgressMonitor();

	void done();

	void setVisible(boolean b);

	void println(String s) throws InterruptedException;

	void beginTask(String string, int size) throws InterruptedException;

	void setError(Throwable e, String message);
}
