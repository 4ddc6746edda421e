/*
 * Opens and closes library sources, counting the ones in progress in busy and telling each
 * listener before and after. openSource registers the source before loading its tracks so that
 * Source.getSource finds it while loading. If loading fails it unregisters the source and
 * rethrows, and sourceOpened is not sent. As a TrackListener, tracksChanged marks the source of
 * every changed track for saving, and closeAndSave saves the local library that needs it and then
 * closes the remote source before the local one.
 */
package ss.sources;

import ss.tracks.Track;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.util.log.DebugLog;
import java.io.*;
import java.util.*;

/** Opens and closes sources, tells the SourceListeners, and marks a source for saving when its tracks change. */
public class SourceManager implements TrackListener {
    /**
     * The latest constructed manager, set by the constructor.
     */
    public static SourceManager instance;
    /** sources being opened or closed at the moment */
    private static volatile int busy = 0;
    private final ArrayList<SourceListener> listeners = new ArrayList<SourceListener>();

    public SourceManager() {
        instance = this;
    }

    /**
     * True while at least one openSource, or the closing notices of a closeSource, is running.
     */
    public static boolean sourcesOpeningOrClosing() { return busy > 0; }

    public void addSourceListener(SourceListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeSourceListener(SourceListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Listeners are called on a copied array, so one may add or remove listeners during a
     * callback, and callbacks run outside the lock.
     */
    private SourceListener[] listeners() {
        synchronized (listeners) {
            return listeners.toArray(new SourceListener[0]);
        }
    }

    /** sourceOpening, register, its tracks into TrackManager, sourceOpened */
    public void openSource(Source s) throws Exception {
        busy++;
        try {
            for (SourceListener l : listeners()) l.sourceOpening(s);
            Source.register(s);
            TrackManager.instance.addTracks(s.loadTracks(null), null);
        } catch (Exception e) {
            // unregister clears the slot only if it still holds this source.
            Source.unregister(s);
            throw e;
        } finally {
            busy--;
        }
        // This is reached only on success, after busy has dropped.
        for (SourceListener l : listeners()) l.sourceOpened(s);
    }

    /** sourceClosing, its tracks out of TrackManager, close, unregister, sourceClosed */
    public void closeSource(Source s) {
        busy++;
        try {
            for (SourceListener l : listeners()) l.sourceClosing(s);
        } finally {
            // busy covers only the sourceClosing notices, not the teardown that follows.
            busy--;
        }
        // Tracks leave TrackManager before the source is closed and unregistered, and sourceClosed
        // comes last.
        TrackManager.instance.closeSource(s.srcID);
        s.close();
        Source.unregister(s);
        for (SourceListener l : listeners()) l.sourceClosed(s);
    }

    /** Saves the local libraries that changed and closes every open source. */
    public void closeAndSave() {
        // Counting from 1 down to 0 closes the remote source before the local one. A failed save
        // is logged and the source is still closed.
        for (int x = 1; x >= 0; x--) {
            Source s = Source.getSource(x);
            if (s == null) continue;
            try {
                if (s instanceof LocalDirectorySource && s.getNeedSave())
                    ((LocalDirectorySource) s).save();
            } catch (Throwable th) {
                DebugLog.report(th, "Error saving " + s);
            }
            closeSource(s);
        }
    }

    public void trackSyncChanged(Track a, Track b, boolean synced) { }

    public void tracksChanged(Track[] added, Track[] removed, Track[] modified) {
        // All three arrays are walked; tracks whose source is not open are ignored.
        for (Track[] list : new Track[][] { added, removed, modified })
            for (Track t : list) {
                Source s = Source.getSource(t);
                if (s != null) s.setNeedSave(true);
            }
    }
}
