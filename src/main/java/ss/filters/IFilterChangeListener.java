/*
 * Notified by TrackFilterManager.tableClicked: filtersChanging first, then filtersChanged with the
 * tracks that pass.
 */
package ss.filters;

import ss.supersync.TTableID;
import ss.tracks.Track;
import java.io.*;
import java.util.*;

public interface IFilterChangeListener {
    void filtersChanged(TTableID clicked, Collection<TrackFilter> filtersClicked, HashSet<TrackFilter> changed, ArrayList<Track> tracks);
    void filtersChanging(TTableID clicked, Collection<TrackFilter> filtersClicked);
}
