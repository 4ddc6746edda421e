/*
 * Holds the entry list that subclasses guard with this object's monitor and a listener list
 * guarded by its own lock; listeners() returns a copy, so callbacks run with neither lock held.
 */
package ss.queues;

import java.util.ArrayList;
import java.util.LinkedList;

/** A queue of track copy entries with its listeners. */
public class TrackQueue {
    protected final LinkedList<TrackQueueEntry> entries = new LinkedList<TrackQueueEntry>();
    private final ArrayList<QueueListener> listeners = new ArrayList<QueueListener>();

    public void addQueueListener(QueueListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeQueueListener(QueueListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    protected QueueListener[] listeners() {
        synchronized (listeners) {
            return listeners.toArray(new QueueListener[0]);
        }
    }

    public synchronized int size() {
        return entries.size();
    }
}
