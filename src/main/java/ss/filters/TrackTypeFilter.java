package ss.filters;

import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackManager;

/** The tracks of one file type; set globally filtered in the preferences, its files are left out of scans. */
public class TrackTypeFilter extends TrackFilter {
    final MediaKind kind;

    TrackTypeFilter(MediaKind kind) {
        this.kind = kind;
    }

    @Override
    public FilterGroup getGroup() {
        return FilterGroup.rTypes;
    }

    @Override
    public String getFilterName() {
        return kind.toString();
    }

    @Override
    public int getMatched(int src) {
        return TrackManager.instance.getFilterTracks(this, src).size();
    }

    @Override
    public String xmlName() {
        return "type_" + kind.ext;
    }

    @Override
    public boolean trackMatches(Track t) {
        return t.getKind() == kind;
    }
}
