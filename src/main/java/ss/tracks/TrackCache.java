package ss.tracks;

/** The cache of track data SuperSync starts and quits; nothing in this version stores into it, so quit has nothing to release. */
public class TrackCache {
    public TrackCache() {
    }

    public void quit() {
    }
}
