package ss.sources;

import ss.crc.ArtworkCache;
import ss.gui.progress.ProgressTask;
import ss.platform.IProgress;
import ss.playlists.Playlist;
import ss.sources.rescan.IRescanner;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import java.io.*;
import java.util.*;

/**
 * Base of a library source (0 = local, 1 = remote): the static registry of open sources and what
 * each kind of source can do. SourceManager registers a source while it is open.
 */
public class Source {
    /** the open sources by id */
    private static final Source[] open = new Source[2];

    public int srcID;
    public IRescanner rescanThread;
    private volatile boolean needSave = false;

    protected Source(int srcID) {
        this.srcID = srcID;
    }

    static synchronized void register(Source s) {
        open[s.srcID] = s;
    }

    static synchronized void unregister(Source s) {
        if (open[s.srcID] == s) open[s.srcID] = null;
    }

    public static boolean hasLocal() { return getLocal() != null; }
    public static boolean hasRemote() { return getRemote() != null; }
    public static boolean hasITunes() { return getITunesSource() != null; }

    public static ITunesSource getITunesSource() {
        for (int x = 0; x < open.length; x++) {
            Source s = getSource(x);
            if (s instanceof ITunesSource) return (ITunesSource) s;
        }
        return null;
    }

    public static LocalDirectorySource getLocal() {
        Source s = getSource(0);
        return s instanceof LocalDirectorySource ? (LocalDirectorySource) s : null;
    }

    public static Source getRemote() { return getSource(1); }

    public static synchronized Source getSource(int id) {
        return id >= 0 && id < open.length ? open[id] : null;
    }

    public static Source getSource(Track t) {
        return t == null ? null : getSource(t.sourceID);
    }

    public static NetSource getNetSource() {
        Source s = getSource(1);
        return s instanceof NetSource ? (NetSource) s : null;
    }

    /** no iPod source exists in this program */
    public static Source getIPodSource() { return null; }

    public static int otherSource(int src) { return src == 0 ? 1 : 0; }

    public static Source otherSource(Source s) { return getSource(otherSource(s.srcID)); }

    /** true when the album artist says the album gathers various artists */
    public static boolean mayBeCompilation(Track t) {
        String a = t.getAlbumArtist();
        return a != null && a.toLowerCase().startsWith("various");
    }

    public static String validName(String name, boolean path) {
        return validName(name, path, 255);
    }

    /**
     * The name with characters that file systems refuse replaced by '_', each name cut to max
     * characters. With path true '/' separates folder names and is kept.
     */
    public static String validName(String name, boolean path, int max) {
        StringBuilder out = new StringBuilder();
        int len = 0;
        for (char c : name.toCharArray()) {
            if (path && c == '/') {
                out.append(c);
                len = 0;
                continue;
            }
            if (len++ >= max) continue;
            out.append(c < 32 || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return out.toString();
    }

    public static String sourceName(int src) { return src == 0 ? "Local" : "Remote"; }

    public int getSourceID() { return srcID; }

    public void periodicTask() { }

    public boolean isLocal() { return srcID == 0; }
    public boolean isHeadless() { return false; }
    public boolean isReadOnly() { return false; }
    public boolean isITunesSource() { return this instanceof ITunesSource; }
    public boolean isNetSource() { return this instanceof NetSource; }
    public boolean isCloud() { return false; }

    public boolean canTrashTracks() { return false; }

    /** Deletes the files of the given tracks; returns the tracks whose files are gone. */
    public Collection<Track> deleteTrashTracks(ArrayList<Track> tracks, ProgressTask task) {
        return new ArrayList<Track>();
    }

    /** "" when the track may be added, else the reason why not */
    public String ok2Add(Track t) { return ""; }

    public void setNeedSave(boolean b) { needSave = b; }
    public boolean getNeedSave() { return needSave; }

    public boolean supportsCRC() { return false; }
    public boolean hasKnownFilePaths() { return false; }
    public MediaDirectory getDirectoryPath(MediaKind kind) { return null; }

    /** the element that holds a track's address in this source */
    public TrackElement getURLKey() { return TrackElement.kFilePath; }

    /** "" when playlists of this library can take part in a sync, otherwise the reason */
    public String canSyncPlaylist(Playlist p) {
        return supportsPlaylists() ? "" : "Library does not support playlists";
    }

    /** a library holds playlists (a local one mirrors them as .m3u files) */
    public boolean supportsPlaylists() {
        return true;
    }
    /**
     * Takes p, the mirror PlaylistSyncManager made for this library, in place of replace (a
     * same-named playlist here, or null): listed, written to the M3U mirror when local, transfer
     * done. A NetSource sends it to the server first, then calls this.
     */
    public void syncPlaylist(Playlist p, Playlist replace) throws Exception {
        ss.playlists.PlaylistManager.getInstance().putPlaylist(p, replace);
    }
    public void rescanFinished() { }
    public ArtworkCache getArtworkCache(IProgress p) throws Exception { return null; }

    /** The tracks of this source, each with sourceID = srcID, for TrackManager when it opens. */
    public Collection<Track> loadTracks(ProgressTask task) throws Exception {
        return new ArrayList<Track>();
    }

    /** Releases what the source holds; called by SourceManager when it closes. */
    public void close() { }

    @Override
    public String toString() {
        return sourceName(srcID) + " library";
    }
}
