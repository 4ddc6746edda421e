package ss.tracks;

import ss.filters.FilterGroup;

/** Artist (and album artist) index item of TrackManager. */
public class Artist extends TrackItem {
    public Artist(String name, String lowercaseName) {
        super(name, lowercaseName, FilterGroup.rArtist);
    }
}
