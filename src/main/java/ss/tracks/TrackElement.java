package ss.tracks;

/** The meta fields of a track (tags, file facts, ids), each with its value type and index/XML/read-only marks. */
public enum TrackElement {
    kPersistentID(String.class), kUID(Integer.class), kTunesID(Integer.class), kFilePath(String.class), kCRC(Long.class),
    kSize(Long.class), kICloudStatus(String.class), kFileDateModified(Long.class), kUnchecked(Boolean.class),
    kTitle(String.class), kAlbum(String.class), kArtist(String.class), kAlbumArtist(String.class), kBitrate(Integer.class),
    kTrackNumber(Integer.class), kTrackCount(Integer.class), kGenre(String.class), kDiscNumber(Integer.class),
    kDiscCount(Integer.class), kRating(Integer.class), kComposer(String.class), kYear(Integer.class),
    kITunesMediaKind(ITunesMediaKind.class), kDebugStr(String.class), kRelPath(String.class), kComments(String.class),
    kTime(Integer.class);

    /** set by TrackManager for the elements it indexes */
    public boolean isIndex;
    /** false for elements that are not copied between tracks by TrackManager.updateTags */
    public boolean inXML = true;
    private boolean readOnly;
    final Class<?> type;

    TrackElement(Class<?> type) {
        this.type = type;
    }

    public void setReadOnly() {
        readOnly = true;
    }

    public boolean readOnly() {
        return readOnly;
    }

    /** the value a missing element stands for: "" for text, 0 for numbers, null for the CRC and the iTunes kind */
    public Comparable<?> getDefault() {
        if (type == String.class)
            return "";
        if (type == Integer.class)
            return 0;
        if (type == Boolean.class)
            return Boolean.FALSE;
        if (type == Long.class && this != kCRC)
            return 0L;
        return null;
    }

    public boolean isInteger() {
        return type == Integer.class;
    }

    /** the value in this element's type: text is parsed for numbers, numbers widened or narrowed; "" clears a number */
    Comparable<?> convert(Object v) {
        if (v == null || type.isInstance(v))
            return (Comparable<?>) v;
        String s = v.toString().trim();
        try {
            if (type == String.class)
                return s;
            if (type == Integer.class)
                return v instanceof Number ? (Integer) ((Number) v).intValue() : s.isEmpty() ? null : (Integer) Integer.parseInt(s);
            if (type == Long.class)
                return v instanceof Number ? (Long) ((Number) v).longValue() : s.isEmpty() ? null : (Long) Long.parseLong(s);
            if (type == Boolean.class)
                return Boolean.valueOf(s);
            return s.isEmpty() ? null : ITunesMediaKind.valueOf(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
