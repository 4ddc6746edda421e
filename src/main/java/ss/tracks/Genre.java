package ss.tracks;

import ss.filters.FilterGroup;

/** Genre index item of TrackManager. */
public class Genre extends TrackItem {
    public Genre(String name, String lowercaseName) {
        super(name, lowercaseName, FilterGroup.rGenre);
    }
}
