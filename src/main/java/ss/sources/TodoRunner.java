package ss.sources;

import ss.platform.IProgress;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import ss.tracks.TrackTodoItem;
import java.io.*;
import java.util.*;

/** Carries out the rescan to-do items that are ticked (doit), one runner at a time. */
public class TodoRunner {
    private static final Object running = new Object();
    final ArrayList<TrackTodoItem> items;
    final IProgress progress;

    public TodoRunner(ArrayList<TrackTodoItem> items, IProgress progress) {
        this.items = items;
        this.progress = progress;
    }

    /** Returns when no other runner is carrying out its items. */
    public void waitOnTasks() {
        synchronized (running) { }
    }

    public void runTasks() throws InterruptedException {
        synchronized (running) {
            int count = 0;
            for (TrackTodoItem i : items) {
                if (!i.doit) continue;
                try {
                    if (run(i)) count++;
                } catch (Exception e) {
                    progress.println("Unable to " + i + ": " + e);
                }
            }
            progress.println(count + " change(s) made.");
        }
    }

    /** Does one item; false when nothing was to be done. */
    private boolean run(TrackTodoItem i) throws Exception {
        Track t = i.track;
        switch (i.action) {
        case AddTrack:
            return TrackManager.instance.addTrack(t);
        case DeleteTrack:
            File f = t.getFileExists();
            if (f != null && !f.delete()) throw new IOException("file not deleted: " + f);
            TrackManager.instance.removeTrack(t, true);
            return true;
        case DeleteFile:
            File d = (File) i.data;
            if (!d.delete() && d.exists()) throw new IOException("file not deleted: " + d);
            return true;
        case RemoveLink:
        case RemoveDuplicateLink:
            TrackManager.instance.removeTrack(t, false);
            Source s = Source.getSource(t);
            if (s != null) s.setNeedSave(true);
            return true;
        default:
            // UpdateITunesTrack: no iTunes here; Modified tracks were handled by the rescanner.
            return false;
        }
    }
}
