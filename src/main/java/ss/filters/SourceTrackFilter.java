package ss.filters;

import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackManager;

/** A radio filter of the tree's library group: all tracks, or the tracks of one source. */
public class SourceTrackFilter extends TrackFilter {
    /** -1 for every source */
    final int src;
    private final String name;

    SourceTrackFilter(int src, String name) {
        this.src = src;
        this.name = name;
        isRadioButton = true;
    }

    @Override
    public FilterGroup getGroup() {
        return FilterGroup.rSource;
    }

    @Override
    public String getFilterImage() {
        return src == 1 ? "icons16/remote.png" : src == 0 ? "icons16/local.png" : "icons16/library.png";
    }

    @Override
    public String getFilterName() {
        return name;
    }

    @Override
    public int getMatched(int s) {
        return src < 0 || src == s ? TrackManager.instance.getSourceCount(s) : 0;
    }

    /** the remote filter shows only while a remote library is open */
    @Override
    public boolean shouldBeVisible() {
        return src != 1 || Source.hasRemote();
    }

    @Override
    public boolean trackMatches(Track t) {
        return src < 0 || t.sourceID == src;
    }
}
