package ss.tracks;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ss.sources.Source;

/**
 * One media track of a source: its meta keyed by TrackElement, its flags as bits by TrackFlag
 * ordinal, its index items (artist, album, genre, album artist) and its links to similar tracks.
 * Meta changes keep TrackManager's indexes, item counters and byte counts in step.
 */
public class Track {
    /** process-wide UIDs; raised past every UID read back, so a new track never takes a loaded one's */
    private static final AtomicInteger nextUID = new AtomicInteger();

    public int sourceID;
    public int discNumber;
    public Album albumItem;
    public Artist artistItem;
    public Artist albumArtistItem;
    public Genre genreItem;
    private final EnumMap<TrackElement, Comparable<?>> meta = new EnumMap<TrackElement, Comparable<?>>(TrackElement.class);
    private long flags;
    private final ArrayList<SimilarTrack> similar = new ArrayList<SimilarTrack>(1);
    private boolean compilation;
    private int playCount;

    public Track() {
        meta.put(TrackElement.kUID, nextUID.incrementAndGet());
        TrackManager tm = TrackManager.instance;
        artistItem = tm.newArtist("", 0);
        albumItem = tm.newAlbum("", 0);
        genreItem = tm.newGenre("", 0);
        albumArtistItem = tm.newAlbumArtist("", 0);
    }

    // ---- meta

    public synchronized Comparable<?> getMetaObject(TrackElement e) {
        return meta.get(e);
    }

    /** the value only when it is set to something other than an empty text */
    public Comparable<?> getMetaObjectIf(TrackElement e) {
        Comparable<?> v = getMetaObject(e);
        return v == null || "".equals(v) ? null : v;
    }

    public boolean hasMeta(TrackElement e) {
        return getMetaObjectIf(e) != null;
    }

    /** the value as text, "" when not set */
    public String getMeta(TrackElement e) {
        Comparable<?> v = getMetaObject(e);
        return v == null ? "" : v.toString();
    }

    private int getInt(TrackElement e) {
        Comparable<?> v = getMetaObject(e);
        return v == null ? 0 : ((Number) v).intValue();
    }

    private long getLong(TrackElement e) {
        Comparable<?> v = getMetaObject(e);
        return v == null ? 0 : ((Number) v).longValue();
    }

    /** sets the value (converted to the element's type; null clears it) and updates TrackManager's books */
    public void setMeta(TrackElement e, Comparable<?> value) {
        Comparable<?> v = e.convert(value);
        Comparable<?> old;
        synchronized (this) {
            old = meta.get(e);
            if (v == null ? old == null : v.equals(old))
                return;
            if (v == null)
                meta.remove(e);
            else
                meta.put(e, v);
        }
        TrackManager tm = TrackManager.instance;
        switch (e) {
        case kArtist:
            artistItem = (Artist) moveItem(artistItem, tm.newArtist(getArtist(), sourceID), table(tm.getArtistTable()));
            break;
        case kAlbum:
            albumItem = (Album) moveItem(albumItem, tm.newAlbum(getAlbum(), sourceID), table(tm.getAlbumTable()));
            break;
        case kGenre:
            genreItem = (Genre) moveItem(genreItem, tm.newGenre(getGenre(), sourceID), table(tm.getGenreTable()));
            break;
        case kAlbumArtist:
            albumArtistItem = (Artist) moveItem(albumArtistItem, tm.newAlbumArtist(getAlbumArtist(), sourceID), null);
            break;
        case kDiscNumber:
            discNumber = getDiscNum();
            break;
        case kSize:
            tm.trackSizeChanged(this, old == null ? 0 : ((Number) old).longValue());
            break;
        case kITunesMediaKind:
            tm.ITunesMediaKindChanged(this, (ITunesMediaKind) old, (ITunesMediaKind) v);
            break;
        case kUID:
            if (v != null)
                nextUID.accumulateAndGet((Integer) v, Math::max);
            break;
        default:
            break;
        }
        if (e.isIndex)
            tm.indexChanged(this, e, old, v);
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, ?> table(Hashtable<?, ?> t) {
        return (Hashtable<String, ?>) t;
    }

    /** moves an accounted-for track's counts from its old item to the new one (items are not re-indexed) */
    private TrackItem moveItem(TrackItem old, TrackItem item, Hashtable<String, ?> table) {
        if (old == item || !getFlag(TrackFlag.kAccountedFor))
            return item;
        if (table != null)
            TrackManager.instance.decrementTracker(table, old, this);
        else
            old.decrementCounter(this);
        item.incrementCounter(this);
        if (isSynchronized()) {
            old.adjustSync(sourceID, -1);
            item.adjustSync(sourceID, 1);
        }
        return item;
    }

    public void clearMeta(TrackElement e) {
        setMeta(e, null);
    }

    /** a track made for another source with the same meta (a new UID, no flags, no links) */
    public Track clone(int newSource) {
        Track t = new Track();
        t.sourceID = newSource;
        Map<TrackElement, Comparable<?>> copy;
        synchronized (this) {
            copy = new EnumMap<TrackElement, Comparable<?>>(meta);
        }
        copy.remove(TrackElement.kUID);
        for (Map.Entry<TrackElement, Comparable<?>> m : copy.entrySet())
            t.setMeta(m.getKey(), m.getValue());
        t.compilation = compilation;
        t.playCount = playCount;
        return t;
    }

    /** writes the set values among the given elements, each with the element's name */
    public void writeSelf(ObjectOutputStream out, Collection<TrackElement> elements) throws IOException {
        ArrayList<Object[]> values = new ArrayList<Object[]>();
        for (TrackElement e : elements) {
            Comparable<?> v = getMetaObject(e);
            if (v != null)
                values.add(new Object[] { e.name(), v });
        }
        out.writeInt(values.size());
        for (Object[] v : values) {
            out.writeUTF((String) v[0]);
            out.writeObject(v[1]);
        }
    }

    /** reads what writeSelf wrote; elements this version does not know are skipped */
    public void readSelf(ObjectInputStream in) throws IOException {
        int n = in.readInt();
        for (int x = 0; x < n; x++) {
            String name = in.readUTF();
            Object v;
            try {
                v = in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            try {
                setMeta(TrackElement.valueOf(name), (Comparable<?>) v);
            } catch (IllegalArgumentException unknown) {
                // an element of another version
            }
        }
    }

    /** makes sure a track read back has what TrackManager needs: its items and a UID */
    public void setRequired() {
        isValidFormat();
        if (getUID() <= 0)
            setMeta(TrackElement.kUID, nextUID.incrementAndGet());
    }

    /**
     * Whether the file is a known media type. TrackManager.ok2Add calls this first on every track it
     * is given, so a track not yet accounted for also takes the current index items here: one made
     * while its items were dropped from TrackManager's tables (no other track left) must not keep them.
     */
    public boolean isValidFormat() {
        if (!getFlag(TrackFlag.kAccountedFor)) {
            TrackManager tm = TrackManager.instance;
            artistItem = tm.newArtist(getArtist(), sourceID);
            albumItem = tm.newAlbum(getAlbum(), sourceID);
            genreItem = tm.newGenre(getGenre(), sourceID);
            albumArtistItem = tm.newAlbumArtist(getAlbumArtist(), sourceID);
        }
        return getKind() != MediaKind.UNKNOWN;
    }

    // ---- file

    public File getFile() {
        String p = getAbsoluteFilePath();
        return p.length() == 0 || isURLTrack() ? null : new File(p);
    }

    public void setFile(File f) {
        setMeta(TrackElement.kFilePath, f == null ? null : f.getAbsolutePath());
    }

    /** the file when it exists on this machine, else null */
    public File getFileExists() {
        File f = getFile();
        return f != null && f.exists() ? f : null;
    }

    public String getAbsoluteFilePath() {
        return getMeta(TrackElement.kFilePath);
    }

    public String getAbsolutePath() {
        return getAbsoluteFilePath();
    }

    public String getLocation() {
        return getAbsoluteFilePath();
    }

    public void setLocation(String s) {
        setMeta(TrackElement.kFilePath, s);
    }

    public boolean isURLTrack() {
        String p = getAbsoluteFilePath().toLowerCase();
        return p.startsWith("http://") || p.startsWith("https://");
    }

    public String getExtension() {
        return MediaKind.getExtension(new File(getAbsoluteFilePath()));
    }

    public MediaKind getKind() {
        return MediaKind.forExtension(getExtension());
    }

    public String getFormat() {
        return getKind().getFormat();
    }

    public static boolean validMediaType(File f) {
        return !f.getName().startsWith("._") && MediaKind.forExtension(MediaKind.getExtension(f)) != MediaKind.UNKNOWN;
    }

    public long getFileDateModified() {
        return getLong(TrackElement.kFileDateModified);
    }

    public long getSize() {
        return getLong(TrackElement.kSize);
    }

    /** the source's reference for the track (its URL key element), "" when not set */
    public Comparable<?> getURL() {
        Source s = source();
        TrackElement k = s == null || s.getURLKey() == null ? TrackElement.kFilePath : s.getURLKey();
        Comparable<?> v = getMetaObject(k);
        return v == null ? "" : v;
    }

    // ---- tags

    public String getTitle() {
        return getMeta(TrackElement.kTitle);
    }

    public String getArtist() {
        return getMeta(TrackElement.kArtist);
    }

    public String getAlbumArtist() {
        return getMeta(TrackElement.kAlbumArtist);
    }

    public String getAlbum() {
        return getMeta(TrackElement.kAlbum);
    }

    public String getGenre() {
        return getMeta(TrackElement.kGenre);
    }

    public void setYear(int y) {
        setMeta(TrackElement.kYear, y);
    }

    public void setRating(int r) {
        setMeta(TrackElement.kRating, r);
    }

    public void setPlayCount(int c) {
        playCount = c;
    }

    public void setCompilation(boolean b) {
        compilation = b;
    }

    public int getTrackNumber() {
        return getInt(TrackElement.kTrackNumber);
    }

    /** the track number, else the leading number of the file name (e.g. 3 for "03 Song.mp3"), else 0 */
    public int getTrackNumberInferred() {
        int n = getTrackNumber();
        if (n > 0)
            return n;
        String name = new File(getAbsoluteFilePath()).getName();
        int x = 0;
        while (x < name.length() && x < 3 && Character.isDigit(name.charAt(x)))
            x++;
        return x == 0 || x == name.length() || Character.isDigit(name.charAt(x)) ? 0 : Integer.parseInt(name.substring(0, x));
    }

    public int getTrackCount() {
        return getInt(TrackElement.kTrackCount);
    }

    public int getDiscNum() {
        return getInt(TrackElement.kDiscNumber);
    }

    public boolean hasTrackNum() {
        return getTrackNumber() > 0;
    }

    public int getBitRate() {
        return getInt(TrackElement.kBitrate);
    }

    /** play time in milliseconds */
    public long getTime() {
        return getInt(TrackElement.kTime);
    }

    public int getSeconds() {
        return (int) (getTime() / 1000);
    }

    public boolean hasAlbum() {
        return albumItem.hasName;
    }

    public boolean hasArtist() {
        return artistItem.hasName;
    }

    public boolean hasArtistAlbum() {
        return albumArtistItem.hasName;
    }

    /** album tracks of a tagged audio file can make an incomplete album */
    public boolean supportsPerfect() {
        return hasAlbum() && supportsTags() && !hasVideo() && !isPodcast();
    }

    public boolean supportsTags() {
        return getKind().supportsTags() && !isURLTrack();
    }

    public boolean hasVideo() {
        return getKind().isVideoKind();
    }

    public ITunesMediaKind getITunesMediaKind() {
        return (ITunesMediaKind) getMetaObject(TrackElement.kITunesMediaKind);
    }

    public boolean isVoiceMemo() {
        return getITunesMediaKind() == ITunesMediaKind.kVoiceMemo;
    }

    public boolean isPodcast() {
        return getITunesMediaKind() == ITunesMediaKind.kPodcast;
    }

    /** "Artist - Title", or the title alone */
    public String mediumTitle() {
        return getArtist().length() > 0 ? getArtist() + " - " + getTitle() : getTitle();
    }

    // ---- ids and checksum

    public int getUID() {
        return getInt(TrackElement.kUID);
    }

    public Integer key() {
        return getUID();
    }

    public int getITunesID() {
        return getInt(TrackElement.kTunesID);
    }

    public String getPersistentID() {
        return getMeta(TrackElement.kPersistentID);
    }

    public void setPersistentID(String pid) {
        setMeta(TrackElement.kPersistentID, pid);
    }

    public boolean hasPersistentID() {
        return getPersistentID().length() > 0;
    }

    public Long getCRC() {
        Comparable<?> v = getMetaObject(TrackElement.kCRC);
        return v == null || (Long) v == 0 ? null : (Long) v;
    }

    public boolean hasCRC() {
        return getCRC() != null;
    }

    public long getCRCValue() {
        Long c = getCRC();
        return c == null ? 0 : c;
    }

    public String crcString() {
        return hasCRC() ? Long.toHexString(getCRCValue()) : "none";
    }

    /** the cloud status, null when the track has none */
    public String getCloudStatus() {
        return (String) getMetaObjectIf(TrackElement.kICloudStatus);
    }

    public boolean hasMatchStatus() {
        return getCloudStatus() != null;
    }

    public boolean onCloud() {
        return getFlag(TrackFlag.kOnCloud);
    }

    // ---- source

    public int getSource() {
        return sourceID;
    }

    public void setSource(int src) {
        sourceID = src;
    }

    public Source source() {
        return Source.getSource(sourceID);
    }

    public boolean isLocal() {
        return sourceID == 0;
    }

    public boolean isRemote() {
        return sourceID == 1;
    }

    public int otherSource() {
        return sourceID == 0 ? 1 : 0;
    }

    public boolean debugTrack() {
        return getUID() == TrackManager.instance.debugTrackID[sourceID];
    }

    // ---- flags

    /** sets the bit and returns true when it changed; TrackManager.setFlag does the counting */
    public synchronized boolean _setFlag(TrackFlag f, boolean v) {
        long bit = 1L << f.ordinal();
        if (((flags & bit) != 0) == v)
            return false;
        flags = v ? flags | bit : flags & ~bit;
        return true;
    }

    public void setFlag(TrackFlag f, boolean v) {
        _setFlag(f, v);
    }

    public synchronized boolean getFlag(TrackFlag f) {
        return (flags & (1L << f.ordinal())) != 0;
    }

    public synchronized long getFlagBits() {
        return flags;
    }

    public static String flagName(TrackFlag f) {
        return TrackFlag.flagName(f);
    }

    public boolean isSynchronized() {
        return getFlag(TrackFlag.kSynchronized);
    }

    // ---- similar tracks

    synchronized void addSimilar(SimilarTrack st) {
        similar.add(st);
    }

    synchronized void removeSimilar(SimilarTrack st) {
        similar.remove(st);
    }

    public synchronized SimilarTrack findSimilarTrack(Track cmp) {
        for (SimilarTrack st : similar) {
            if (st.contains(cmp))
                return st;
        }
        return null;
    }

    /** the link between t and cmp, if any */
    public SimilarTrack findSimilarTrack(Track t, Track cmp) {
        return t.findSimilarTrack(cmp);
    }

    public synchronized SimilarTrack[] getSimilarTracks() {
        return similar.toArray(new SimilarTrack[0]);
    }

    public synchronized boolean hasSimilarTracks() {
        return !similar.isEmpty();
    }

    /** uninstalls every link of this track (which clears the link flags on its partners) */
    public void clearSimilarTracks() {
        for (SimilarTrack st : getSimilarTracks())
            st.uninstall();
    }

    public synchronized List<SimilarTrack> getSimilarTrackListCopy() {
        return new ArrayList<SimilarTrack>(similar);
    }

    /** the tracks this one is linked with */
    public Collection<Track> getSimilarSet() {
        HashSet<Track> set = new HashSet<Track>();
        for (SimilarTrack st : getSimilarTracks())
            set.add(st.otherTrack(this));
        return set;
    }

    public Track getFirstSynchronizedTrack() {
        for (SimilarTrack st : getSimilarTracks()) {
            if (st.isSynced())
                return st.otherTrack(this);
        }
        return null;
    }

    public Track getFirstMetaMismatchedTrack() {
        for (SimilarTrack st : getSimilarTracks()) {
            Track o = st.otherTrack(this);
            if (st.isSynced() && o.getFlag(TrackFlag.kMetaDataMismatch))
                return o;
        }
        return null;
    }

    // ---- text

    public String inspect(String sep) {
        String out = toString();
        synchronized (this) {
            for (Map.Entry<TrackElement, Comparable<?>> m : meta.entrySet())
                out += sep + m.getKey() + "=" + m.getValue();
        }
        return out;
    }

    public String inspectFull(String sep) {
        String out = inspect(sep) + sep + "source=" + sourceID + sep + "flags:";
        for (TrackFlag f : TrackFlag.values()) {
            if (getFlag(f))
                out += " " + f;
        }
        for (SimilarTrack st : getSimilarTracks())
            out += sep + "similar " + st;
        return out;
    }

    @Override
    public String toString() {
        return "#" + getUID() + " " + mediumTitle();
    }
}
