package ss.filters;

import ss.supersync.Globals;
import ss.tracks.Track;

/** Base of every filter of the tree and tables (sources, index items, playlists, file types); sorted by name. */
public class TrackFilter implements Comparable<TrackFilter> {
    /** radio filters (the sources) are exclusive: one of them is always current */
    public boolean isRadioButton;
    private boolean globallyFiltered;

    public FilterGroup getGroup() {
        return null;
    }

    /** the icon next to the filter's name; "" gives none */
    public String getFilterImage() {
        FilterGroup g = getGroup();
        return g == null ? "" : g.image;
    }

    public String getFilterName() {
        return "";
    }

    /** true when the preferences exclude this filter's tracks everywhere (file types) */
    public boolean isGlobalFiltered() {
        return globallyFiltered;
    }

    public void setGloballyFiltered(boolean b) {
        globallyFiltered = b;
    }

    /** no filter of this version narrows by being left unchecked */
    public boolean isCheckFiltered() {
        return false;
    }

    public boolean isSelected() {
        TrackFilterManager m = TrackFilterManager.instance;
        return m != null && m.isSelected(this);
    }

    /** how many tracks of the source (0 local, 1 remote) this filter lets through */
    public int getMatched(int src) {
        return 0;
    }

    public boolean shouldBeVisible() {
        return true;
    }

    /** the key of this filter in preferences.xml */
    public String xmlName() {
        return Globals.xmlName("filter" + getFilterName());
    }

    public boolean trackMatches(Track t) {
        return false;
    }

    public int compareTo(TrackFilter o) {
        return getFilterName().compareToIgnoreCase(o.getFilterName());
    }

    @Override
    public String toString() {
        return getFilterName();
    }
}
