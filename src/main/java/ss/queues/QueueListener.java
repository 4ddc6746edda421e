package ss.queues;

import java.io.*;
import java.util.*;

public interface QueueListener {
    void itemAdded(TrackQueueEntry a0);
    void itemRemoved(TrackQueueEntry a0);
    void pauseChanged(TrackQueue a0);
    void startCopy(TrackQueueEntry a0);
    void copyError(TrackQueueEntry a0);
    void copyProgress(TrackQueueEntry a0, long a1, long a2, long a3, long a4, String a5, double a6, String a7);
    void copySkipped(TrackQueueEntry a0);
    void copyFinished(TrackQueueEntry a0);
}
