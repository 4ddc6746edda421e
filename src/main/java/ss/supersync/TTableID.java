package ss.supersync;

/** Ids of the views tracks are shown in (filter tree, search, album/artist/genre tables, track table). */
public enum TTableID {
    kFilterTree, kSearchTracks, kShowAllTracks, kQuickSelect, kAlbumTable, kArtistTable, kAlbumArtist, kGenreTable, kTrackTable;
}
