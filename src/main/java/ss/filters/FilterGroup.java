package ss.filters;

/** The root groups of the filter tree, in tree order; id is the ordinal, name the shown text, image its icon. */
public enum FilterGroup {
    rSource("Library", "icons16/library.png"), rGenre("Genres", "icons16/genre.png"), rArtist("Artists", "icons16/artist.png"),
    rAlbum("Albums", "icons16/album.png"), rPlaylists("Playlists", "icons16/playlist.png"),
    /** file types: only the global filters of the preferences, not shown in the tree */
    rTypes("Types", "icons16/type.png");

    public int id;
    public String name;
    public String image;

    FilterGroup(String name, String image) {
        this.id = ordinal();
        this.name = name;
        this.image = image;
    }

    public static int size() {
        return values().length;
    }

    public boolean showInTree() {
        return this != rTypes;
    }
}
