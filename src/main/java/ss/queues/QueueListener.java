/*
 * Callbacks a copy queue sends as entries are added, start copying, make progress, finish, are
 * skipped, fail or leave the queue.
 */
package ss.queues;

import java.io.*;
import java.util.*;

public interface QueueListener {
    void itemAdded(TrackQueueEntry e);
    void itemRemoved(TrackQueueEntry e);
    void pauseChanged(TrackQueue q);
    void startCopy(TrackQueueEntry e);
    void copyError(TrackQueueEntry e);
    void copyProgress(TrackQueueEntry e, long done, long interval, long intervalMs, long totalMs, String rate, double percent, String message);
    void copySkipped(TrackQueueEntry e);
    void copyFinished(TrackQueueEntry e);
}
