/*
 * Runs a library rescan on a remote site instead of locally. run opens a stream from
 * Client.rescanRemote and reads text lines. Lines starting with "p:" are printed to the progress
 * logger. Lines starting with "t:" or "s:" update the task and subtask through setTask, and
 * getScannerStatus reads those values back. userCanceled asks the remote site to stop. The finally
 * block of run closes the log file, marks progress done and detaches this rescanner from its
 * source.
 */
package ss.sources.rescan;

import java.io.DataInputStream;
import java.io.InputStream;

import ss.gui.progress.IProgressLogger;
import ss.net.Client;
import ss.sources.NetSource;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.log.DebugLog;

public class NetworkRescanner extends IRescanner implements SuperSyncConstants, Version {

	final RescanOptions options;
	final NetSource src;

	// the rescan is not done locally; the request is sent to the remote
	// system, which reports its progress back line by line

	public NetworkRescanner(NetSource s, RescanOptions options) {
		super("Local Library Rescanner");
		this.src = s;
		this.options = options;
	}

	@Override
	public void println(String msg) throws InterruptedException {
		progress.println(msg);
	}

	/**
	 * Swallows the interruption so callers without a throws clause can log, at the cost of
	 * possibly dropping the message.
	 */
	public void println_quiet(String msg) {
		try {
			progress.println(msg);
		} catch (InterruptedException e) {
		}
	}


	final SuperSync sync = SuperSync.instance;

	volatile boolean canceled = false;

	String curTask = "";
	String subTask = "";

	@Override
	public void setTask(String task, String subtask)
	throws InterruptedException {
		// A null argument keeps the previous value, so curTask and subTask never become null for
		// getScannerStatus.
		if(task != null) curTask = task;
		if(subtask != null) subTask = subtask;
		super.setTask(task, subtask);
	}

	/**
	 * Holds one slot for each checks constant, six in all.
	 */
	public int[] stats = new int[RescanOptions.checks.values().length];
	
	@Override
	public void run() {
		assert progress != null;
		assert progress instanceof IProgressLogger;
		try (InputStream stream = Client.rescanRemote(src.getSite(), options)) {
			DataInputStream dataIn = new DataInputStream(stream);
			String task = null;
			String subtask = null;
			String line;
			do {
				// readLine returns null at end of stream, which is the only normal loop exit.
				line = dataIn.readLine();
				if(line == null) break;
				if(line.startsWith("p:")) {
					// The continue skips setTask; for example "p:Found 3 tracks" prints "Found 3
					// tracks".
					progress.println(line.substring(2));
					continue;
				} else if(line.startsWith("t:")) {
					task = line.substring(2);
				} else if(line.startsWith("s:")) {
					subtask = line.substring(2);
				} else assert false;
				// The locals persist across lines, so each call passes the latest task and subtask
				// together; before any "s:" line the subtask is null and stays unchanged.
				setTask(task, subtask);
			} while(true);
		} catch(Throwable err) {
			DebugLog.report(err, "Rescan did not complete");
			progress.setError(err, "Error rescanning remote library");
			try {
				progress.println("Rescan failed: "+err);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			if(progress instanceof IProgressLogger) {
				IProgressLogger logger = (IProgressLogger) progress;
				logger.closeLogFile();
			}
			if(progress != null) progress.done();
			src.rescanFinished();
			src.rescanThread = null;
		}
	}

	@Override
	public void userCanceled() {
		canceled  = true;
		try {
			// Failures of the remote cancel are ignored so the local cancel below still runs.
			Client.cancelRescan(src.getSite());
		} catch (Throwable e) {
		}
		super.userCanceled();
	}

	@Override
	public String getScannerStatus(String sep) {
		if(inProgress()) {
			String out = curTask;
			String st = subTask;
			// For example, curTask "Scanning", subTask "Artist" and sep " / " give "Scanning /
			// Artist"; an empty subtask gives just "Scanning".
			if(st.length() > 0) out += sep+st;
			return out;
		} else return "";
	}


	@Override
	public boolean inProgress() {
		return !wasCanceled() && !isDone();
	}

}
