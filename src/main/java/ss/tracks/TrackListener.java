package ss.tracks;

import java.io.*;
import java.util.*;

public interface TrackListener {
    void trackSyncChanged(Track a0, Track a1, boolean a2);
    void tracksChanged(Track[] a0, Track[] a1, Track[] a2);
}
