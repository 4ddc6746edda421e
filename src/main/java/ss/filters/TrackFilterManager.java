package ss.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.supersync.TTableID;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackManager;

/**
 * Owns the filters: the source radio filters, the global file-type filters, the current selection;
 * a click computes the tracks the filters let through and hands them to the listeners.
 */
public class TrackFilterManager {
    public static TrackFilterManager instance;
    /** the radio filter that shows every track */
    public static TrackFilter kDefaultFilter = new SourceTrackFilter(-1, "All Tracks");
    private static final TrackFilter[] sourceFilters = { kDefaultFilter, new SourceTrackFilter(0, "Local"),
            new SourceTrackFilter(1, "Remote") };

    /** by lowercase file extension */
    public HashMap<String, TrackTypeFilter> typeFilters = new HashMap<String, TrackTypeFilter>();
    private final ArrayList<IFilterChangeListener> listeners = new ArrayList<IFilterChangeListener>();
    private TrackFilter radio = kDefaultFilter;
    private HashSet<TrackFilter> selected = new HashSet<TrackFilter>();

    private TrackFilterManager() {
        for (MediaKind k : MediaKind.getAllMediaKinds())
            typeFilters.put(k.ext, new TrackTypeFilter(k));
    }

    public static synchronized TrackFilterManager getInstance() {
        if (instance == null)
            instance = new TrackFilterManager();
        return instance;
    }

    public synchronized void addListener(IFilterChangeListener l) {
        listeners.add(l);
    }

    /** true when the playlist is hidden: the current radio filter shows only the other source */
    public boolean filterPlaylist(Playlist p) {
        int src = ((SourceTrackFilter) radio).src;
        return src >= 0 && p.getSource() != src;
    }

    public boolean isVisible(FilterGroup g) {
        return g.showInTree();
    }

    public ArrayList<TrackFilter> getVisibleFilters(FilterGroup g) {
        ArrayList<TrackFilter> list = new ArrayList<TrackFilter>();
        switch (g) {
        case rSource:
            for (TrackFilter f : sourceFilters)
                if (f.shouldBeVisible())
                    list.add(f);
            return list;
        case rGenre:
            return sorted(TrackManager.instance.getItems(TTableID.kGenreTable, true));
        case rArtist:
            return sorted(TrackManager.instance.getItems(TTableID.kArtistTable, true));
        case rAlbum:
            return sorted(TrackManager.instance.getItems(TTableID.kAlbumTable, true));
        case rPlaylists:
            if (PlaylistManager.instance != null) {
                for (int src = 0; src < 2; src++)
                    for (Playlist p : PlaylistManager.instance.getPlaylists(src))
                        if (!filterPlaylist(p))
                            list.add(p);
            }
            return list;
        default:
            list.addAll(typeFilters.values());
            return sorted(list);
        }
    }

    private static ArrayList<TrackFilter> sorted(ArrayList<TrackFilter> list) {
        java.util.Collections.sort(list);
        return list;
    }

    public TrackFilter getCurrentRadioFilter() {
        return radio;
    }

    /** makes tf the current radio filter; returns the filters whose look changes (old and new) */
    public ArrayList<TrackFilter> radioClicked(TrackFilter tf) {
        ArrayList<TrackFilter> changed = new ArrayList<TrackFilter>();
        changed.add(radio);
        if (tf != radio)
            changed.add(tf);
        radio = tf;
        return changed;
    }

    /**
     * The clicked filters become the selection. A track is listed when the radio filter and the
     * global type filters let it through and, in every group with a clicked filter, it matches one
     * of that group's clicked filters (e.g. genre Rock and artist X: the Rock tracks of X).
     */
    public void tableClicked(TTableID table, Collection<TrackFilter> clicked) {
        IFilterChangeListener[] ls;
        synchronized (this) {
            selected = new HashSet<TrackFilter>(clicked);
            ls = listeners.toArray(new IFilterChangeListener[0]);
        }
        for (IFilterChangeListener l : ls)
            l.filtersChanging(table, clicked);
        HashMap<FilterGroup, List<TrackFilter>> groups = new HashMap<FilterGroup, List<TrackFilter>>();
        for (TrackFilter f : clicked) {
            if (f.isRadioButton)
                continue;
            if (!groups.containsKey(f.getGroup()))
                groups.put(f.getGroup(), new ArrayList<TrackFilter>());
            groups.get(f.getGroup()).add(f);
        }
        ArrayList<Track> tracks = new ArrayList<Track>();
        for (Track t : TrackManager.instance.getAllTracks()) {
            if (passes(t, groups.values()))
                tracks.add(t);
        }
        for (IFilterChangeListener l : ls)
            l.filtersChanged(table, clicked, new HashSet<TrackFilter>(), tracks);
    }

    private boolean passes(Track t, Collection<List<TrackFilter>> groups) {
        if (!radio.trackMatches(t))
            return false;
        TrackTypeFilter type = typeFilters.get(t.getExtension());
        if (type != null && type.isGlobalFiltered())
            return false;
        for (List<TrackFilter> g : groups) {
            boolean any = false;
            for (TrackFilter f : g)
                any |= f.trackMatches(t);
            if (!any)
                return false;
        }
        return true;
    }

    synchronized boolean isSelected(TrackFilter f) {
        return selected.contains(f);
    }

    /** the filters the preferences can exclude everywhere: the file types */
    public TrackFilter[] getPossibleGlobalFilters() {
        return getVisibleFilters(FilterGroup.rTypes).toArray(new TrackFilter[0]);
    }

    /** true when the item is shown under the current radio filter (it has tracks in the shown source) */
    public boolean filtered(TrackFilter item) {
        if (item.isGlobalFiltered())
            return false;
        int src = ((SourceTrackFilter) radio).src;
        return src < 0 || item.getMatched(src) > 0;
    }
}
