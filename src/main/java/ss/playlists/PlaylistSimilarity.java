package ss.playlists;

import ss.sources.Source;
import ss.tracks.Track;

/**
 * A playlist beside its counterpart in the other library (side 0 local, side 1 remote), compared
 * position by position with a MatchStatus per row.
 */
public class PlaylistSimilarity {
    /** the two sides; either may be null */
    public Playlist[] playlist = new Playlist[2];
    /** the playlist the comparison was made for, null for an empty comparison */
    public Playlist p1;

    public PlaylistSimilarity() { }

    /** p beside its sync playlist, or else the same-named playlist of the other library */
    public PlaylistSimilarity(Playlist p) {
        p1 = p;
        Playlist other = p.getSyncPlaylist();
        if (other == null) other = PlaylistManager.getInstance().findByName(p.otherSource(), p);
        playlist[p.isRemote() ? 1 : 0] = p;
        playlist[p.isRemote() ? 0 : 1] = other;
    }

    public Track trackAt(int side, int row) {
        return playlist[side] == null ? null : playlist[side].getTrackAt(row);
    }

    /** how the track at row of side stands against the other side */
    public MatchStatus getStatus(int side, int row) {
        Track t = trackAt(side, row);
        if (t == null) return MatchStatus.Invalid;
        Playlist other = playlist[1 - side];
        Track o = trackAt(1 - side, row);
        Track synced = t.getFirstSynchronizedTrack();
        if (o != null && o == synced) return MatchStatus.Synchronized;
        Track counterpart = PlaylistSyncManager.getSyncTrack(t);
        if (o != null && o == counterpart) return MatchStatus.Substitute;
        if (counterpart != null) {
            if (other != null && other.trackMatches(counterpart)) return MatchStatus.Contains_Track;
            return o != null ? MatchStatus.Mismatch : MatchStatus.In_Both_Libraries;
        }
        Source dst = Source.getSource(t.otherSource());
        return dst != null && !dst.isReadOnly() ? MatchStatus.To_Be_Transfered : MatchStatus.Can_Not_Copy;
    }

    /** row status: the same position holds the synchronized counterpart, a possible one, ... */
    public static enum MatchStatus {
        Synchronized, Substitute, Contains_Track, Mismatch, In_Both_Libraries, To_Be_Transfered, Can_Not_Copy, Invalid;

        /** the name with spaces, e.g. "To Be Transfered" */
        public String displayName() {
            return name().replace('_', ' ');
        }
    }
}
