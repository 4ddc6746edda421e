/*
 * Computes the missing CRC32 of tracks on a daemon thread. addTrack queues a track in arrival
 * order; a track already queued is not added twice. run takes the oldest track under the lock and
 * computes its CRC outside the lock, so addTrack, pause and trackDeleted do not wait for file
 * reads. pause only stops new tracks from being taken. quit sets a flag, wakes the thread and
 * joins it. calcCRC stores kCRC, has TrackManager recheck similar tracks, and marks the source as
 * needing a save.
 */
package ss.crc;

import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackManager;
import ss.util.log.DebugLog;
import java.io.*;
import java.util.*;
import java.util.zip.CRC32;

/** Background thread that computes the missing CRC32 of local tracks' files, one at a time; pausable. */
public class CRCTrackManager extends Thread {
    public static CRCTrackManager instance;
    private final LinkedHashSet<Track> queue = new LinkedHashSet<Track>();
    private boolean paused = false;
    private boolean quitting = false;

    public CRCTrackManager() {
        super("CRC Track Manager");
        setDaemon(true);
        // Each construction replaces the shared instance.
        instance = this;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Track t;
                synchronized (this) {
                    while (!quitting && (paused || queue.isEmpty())) wait();
                    // Checked after waking, so tracks still queued at quit are dropped.
                    if (quitting) return;
                    Iterator<Track> it = queue.iterator();
                    t = it.next();
                    it.remove();
                }
                // Runs outside the lock; a track removed by trackDeleted after this point is still
                // computed.
                calcCRC(t);
            }
        } catch (InterruptedException e) {
        }
    }

    /** Stops the thread, waiting up to seconds for the CRC being computed. */
    public void quit(int seconds) {
        synchronized (this) {
            quitting = true;
            notifyAll();
        }
        try {
            // With seconds of 0, join waits without a limit.
            if (isAlive()) join(seconds * 1000L);
        } catch (InterruptedException e) {
        }
    }

    public synchronized void pause() { paused = true; }

    public synchronized void unpause() {
        paused = false;
        notifyAll();
    }

    public synchronized void addTrack(Track t) {
        queue.add(t);
        notifyAll();
    }

    public synchronized void trackDeleted(Track t) { queue.remove(t); }

    /** Computes the CRC32 of the track's file now; TrackManager then checks its similarity again. */
    public void calcCRC(Track t) {
        File f = t.getFileExists();
        // A track without an existing file gets no CRC and is not queued again.
        if (f == null) return;
        CRC32 crc = new CRC32();
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(f)) {
            // The loop stops when read returns -1 at end of file; it reads 64 KB at a time.
            for (int n; (n = in.read(buf)) > 0; ) crc.update(buf, 0, n);
        } catch (IOException e) {
            DebugLog.report(e, "CRC of " + f);
            // On a read error no CRC is stored and no recheck happens.
            return;
        }
        t.setMeta(TrackElement.kCRC, crc.getValue());
        TrackManager.instance.recheckSimilar(t);
        Source s = t.source();
        if (s != null) s.setNeedSave(true);
    }

    @Override
    public synchronized String toString() {
        return "CRCTrackManager queue=" + queue.size() + (paused ? " paused" : "");
    }
}
