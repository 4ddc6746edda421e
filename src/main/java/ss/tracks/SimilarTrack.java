package ss.tracks;

/**
 * A link between two similar tracks, kept in both tracks' lists, carrying the kind of similarity
 * (kSynchronized across sources, kFileDuplicate and the possible-duplicate flags).
 */
public class SimilarTrack {
    /** same title and size */
    public boolean exact;
    /** both CRCs known and equal */
    public boolean crcMatch;
    /** both tracks in one source */
    public boolean sameLib;
    public TrackFlag flag;
    private final Track a, b;

    public SimilarTrack(Track a, Track b, TrackFlag flag) {
        this.a = a;
        this.b = b;
        this.flag = flag;
        exact = a.getSize() == b.getSize() && a.getTitle().equalsIgnoreCase(b.getTitle());
        crcMatch = TrackManager.crcMatch(a, b);
        sameLib = a.sourceID == b.sourceID;
    }

    /** adds the link to both tracks; TrackManager sets the flag on them */
    public void install() {
        a.addSimilar(this);
        b.addSimilar(this);
    }

    /** removes the link from both tracks and clears its flag on each that has no other link of that kind */
    public void uninstall() {
        a.removeSimilar(this);
        b.removeSimilar(this);
        clearFlag(a);
        clearFlag(b);
    }

    private void clearFlag(Track t) {
        for (SimilarTrack st : t.getSimilarTracks()) {
            if (st.flag == flag)
                return;
        }
        TrackManager.instance.setFlag(t, flag, false);
    }

    /** TrackManager has already cleared the old flag on both tracks */
    public void changeFlag(TrackFlag f) {
        flag = f;
    }

    public boolean isDupSame() {
        return flag == TrackFlag.kPossibleDuplicateSameSource;
    }

    public boolean isSynced() {
        return flag == TrackFlag.kSynchronized;
    }

    public boolean isDupDiff() {
        return flag == TrackFlag.kPossibleDuplicateDifferentSource;
    }

    public Track otherTrack(Track t) {
        return t == a ? b : a;
    }

    public boolean hasTrackWithSource(int src) {
        return a.sourceID == src || b.sourceID == src;
    }

    public boolean contains(Track t) {
        return t == a || t == b;
    }

    @Override
    public String toString() {
        return TrackFlag.flagName(flag) + ": " + a + " / " + b;
    }
}
