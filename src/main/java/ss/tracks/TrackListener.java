/*
 * Receives sync-state changes of track pairs and batched track list changes.
 */
package ss.tracks;

import java.io.*;
import java.util.*;

public interface TrackListener {
    void trackSyncChanged(Track t1, Track t2, boolean synced);
    void tracksChanged(Track[] added, Track[] removed, Track[] modified);
}
