/*
 * Runs one daemon worker thread that copies queued tracks one at a time, in the order they were
 * added, in the direction fixed at construction. add clears earlier result flags, calls
 * TrackManager.copyTrack, appends to the inherited entry list under this object's monitor and
 * wakes the worker. run waits on that same monitor, hands each entry to the shared TrackCopier and
 * turns the outcome into flags and listener events. Nothing is copied until start has been called.
 */
package ss.queues;

import java.util.Collection;

import ss.logs.TransferLog;
import ss.supersync.SuperSync;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

/** The copy queue thread: 0 downloads remote tracks, 1 uploads local tracks, through TrackCopier. */
public class CopyQueue extends TrackQueue implements Runnable {
    public final int direction;
    private Thread thread;
    /**
     * Volatile so a quit() from another thread is seen by run without taking the monitor.
     */
    private volatile boolean quit = false;
    /**
     * Guarded by this; set when an entry is taken and cleared only after its outcome is reported,
     * so isIdle stays false during a copy.
     */
    private TrackQueueEntry current;

    public CopyQueue(int direction) {
        this.direction = direction;
    }

    public void start() {
        thread = new Thread(this, direction == 0 ? "Download queue" : "Upload queue");
        thread.setDaemon(true);
        thread.start();
    }

    public void quit() {
        quit = true;
        synchronized (this) {
            notifyAll();
        }
    }

    public void add(Collection<Track> tracks) {
        for (Track t : tracks) add(t);
    }

    /** Queues a track; its kCopyInProgress flag is set until the copy ends. */
    public void add(Track t) {
        for (TrackFlag f : new TrackFlag[] {TrackFlag.kCopySuccess, TrackFlag.kCopyError, TrackFlag.kCopySkipped})
            TrackManager.instance.setFlag(t, f, false); // the result of an earlier copy
        TrackManager.instance.copyTrack(t);
        TrackQueueEntry e = new TrackQueueEntry(t, direction);
        synchronized (this) {
            entries.add(e);
            notifyAll();
        }
        // Listeners are called after the lock is released, on a snapshot array.
        for (QueueListener l : listeners()) l.itemAdded(e);
    }

    /** True when nothing is queued or copying. */
    public synchronized boolean isIdle() {
        return entries.isEmpty() && current == null;
    }

    public void run() {
        while (!quit) {
            TrackQueueEntry e;
            int remain;
            synchronized (this) {
                while (!quit && entries.isEmpty()) {
                    try {
                        // The one-second timeout rechecks quit even if a notify was missed; an
                        // interrupt ends the thread.
                        wait(1000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
                if (quit) return;
                // current is set in the same locked step as the removal, so isIdle never sees an
                // empty list and no copy while one is starting.
                e = current = entries.removeFirst();
                remain = entries.size();
            }
            for (QueueListener l : listeners()) l.startCopy(e);
            TrackManager tm = TrackManager.instance;
            try {
                // Returns "" on success or a skip reason; with three entries queued, remain is 2
                // for the first.
                String skip = SuperSync.instance.trackCopier.copy(this, e, remain);
                tm.setFlag(e.track, TrackFlag.kCopyInProgress, false);
                if (skip.length() > 0) {
                    e.setMessage("Skipped " + e.track + ": " + skip);
                    tm.setFlag(e.track, TrackFlag.kCopySkipped, true);
                    for (QueueListener l : listeners()) l.copySkipped(e);
                } else {
                    tm.setFlag(e.track, TrackFlag.kCopySuccess, true);
                    for (QueueListener l : listeners()) l.copyFinished(e);
                }
            } catch (Throwable th) {
                // Any failure, errors included, is reported and recorded on the entry and the
                // track, and the loop goes on to the next entry.
                SuperSync.report(th, "Copy failed: " + e.track);
                e.setMessage("Error copying " + e.track + ": " + th.getMessage());
                TransferLog.instance.logTransfer(e.track, (direction == 0 ? "Download" : "Upload") + " error: " + th.getMessage());
                tm.setFlag(e.track, TrackFlag.kCopyInProgress, false);
                tm.setFlag(e.track, TrackFlag.kCopyError, true);
                for (QueueListener l : listeners()) l.copyError(e);
            }
            synchronized (this) {
                current = null;
            }
            for (QueueListener l : listeners()) l.itemRemoved(e);
        }
    }

    void progress(TrackQueueEntry e, long done, long interval, long intervalMs, long totalMs, long size) {
        // Integer KB/s: 5,242,880 bytes in 2,000 ms gives 2,621,440 bytes/s, then 2560 KB/s; there
        // is no rate while totalMs is 0, and percent stays 0 when the size is unknown.
        String rate = totalMs > 0 ? (done * 1000 / totalMs / 1024) + " KB/s" : "";
        double percent = size > 0 ? 100.0 * done / size : 0;
        for (QueueListener l : listeners()) l.copyProgress(e, done, interval, intervalMs, totalMs, rate, percent, e.getMessage());
    }
}
