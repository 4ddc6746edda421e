package ss.filters;

import ss.supersync.TTableID;
import ss.tracks.Track;
import java.io.*;
import java.util.*;

public interface IFilterChangeListener {
    void filtersChanged(TTableID a0, Collection<TrackFilter> a1, HashSet<TrackFilter> a2, ArrayList<Track> a3);
    void filtersChanging(TTableID a0, Collection<TrackFilter> a1);
}
