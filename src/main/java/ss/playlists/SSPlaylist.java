package ss.playlists;

/** Playlists the program keeps for itself in the local library, by kind. */
public enum SSPlaylist {
    /** cloud tracks marked for download */
    kDownloadPlaylist("SuperSync Downloads");

    public final String playlistName;

    SSPlaylist(String playlistName) {
        this.playlistName = playlistName;
    }
}
