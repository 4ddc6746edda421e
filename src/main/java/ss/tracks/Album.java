package ss.tracks;

import ss.filters.FilterGroup;

/** Album index item of TrackManager. */
public class Album extends TrackItem {
    public Album(String name, String lowercaseName) {
        super(name, lowercaseName, FilterGroup.rAlbum);
    }
}
