package ss.playlists;

/** A change of one playlist, with PlaylistListener flag bits saying what changed. */
public class PlaylistEvent {
    public Playlist playlist;
    public final int flags;

    public PlaylistEvent(Playlist playlist, int flags) {
        this.playlist = playlist;
        this.flags = flags;
    }

    public boolean getFlag(int flag) {
        return (flags & flag) != 0;
    }

}
