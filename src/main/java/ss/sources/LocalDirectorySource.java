package ss.sources;

import org.jaudiotagger.ToTrack;
import ss.crc.ArtworkCache;
import ss.crc.CRCTrackManager;
import ss.gui.progress.ProgressTask;
import ss.platform.IProgress;
import ss.sources.rescan.LocalRescanner;
import ss.sources.rescan.RescanOptions;
import ss.sources.rescan.TrackProcessor;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackManager;
import ss.util.log.DebugLog;
import java.io.*;
import java.util.*;

/**
 * A library of local media folders (a MediaDirectory per kind): finds the media files in them,
 * reads their tags and keeps the library in an index file (media folders + tracks).
 */
public class LocalDirectorySource extends Source {
    static final int INDEX_VERSION = 1;

    final ArrayList<MediaDirectory> dirs = new ArrayList<MediaDirectory>();
    File indexFile;
    /** tracks read from the index file, handed to TrackManager when the source opens */
    private ArrayList<Track> loaded;
    private ArtworkCache artwork;

    public LocalDirectorySource(int srcID) {
        super(srcID);
    }

    public String getShortDesc() {
        String out = "";
        for (MediaDirectory d : getMediaDirectories())
            out += (out.length() > 0 ? ", " : "") + d.getDir().getAbsolutePath();
        return sourceName(srcID) + " library (" + out + ")";
    }

    public int getCount() { return TrackManager.instance.getSourceCount(srcID); }

    /** "" when the library can be used, else the reason it cannot (a media folder is gone) */
    public String quickValidate() {
        for (MediaDirectory d : getMediaDirectories())
            if (!d.has()) return "Media folder not found: " + d.getDir().getAbsolutePath();
        return "";
    }

    /** Reads the tags of f again into t. */
    public void determineTrackTagsInFile(File f, Track t) {
        Track temp = fileToTrack(f);
        if (temp == null) return;
        temp.setPersistentID(null);
        TrackManager.instance.updateTags(temp, t);
    }

    public Collection<MediaDirectory> getMediaDirectories() {
        synchronized (dirs) {
            return new ArrayList<MediaDirectory>(dirs);
        }
    }

    /**
     * Sets the media folders. On an open source the new folders are scanned at once and their
     * tracks go into TrackManager.
     */
    public void setMediaDirectories(Collection<MediaDirectory> c) throws InterruptedException {
        synchronized (dirs) {
            dirs.clear();
            dirs.addAll(c);
        }
        setNeedSave(true);
        if (getSource(srcID) == this)
            TrackManager.instance.addTracks(scan(null), null);
    }

    public void setIndexFile(File f) { indexFile = f; }

    /**
     * Walks every media folder with tp. Leftover upload files (*.sstmp) are listed with the media
     * files so that a rescan can delete them.
     */
    public void getMediaFilesOnDisk(TrackProcessor tp) {
        tp.setInProgress(true);
        try {
            for (MediaDirectory d : getMediaDirectories())
                if (d.has()) tp.processDirectory(d.getDir());
            for (File f : tp.all)
                if (f.getName().endsWith(".sstmp") && f.isFile()) tp.files.add(f);
        } catch (Exception e) {
            report(e, "scan of media folders did not complete");
        } finally {
            tp.setInProgress(false);
        }
    }

    /** the tracks of every media file in the media folders */
    ArrayList<Track> scan(ProgressTask task) throws InterruptedException {
        TrackProcessor tp = new TrackProcessor(0);
        getMediaFilesOnDisk(tp);
        ArrayList<Track> out = new ArrayList<Track>();
        for (File f : tp.files) {
            Track t = fileToTrack(f);
            if (t != null) out.add(t);
            if (task != null && task.needUpdate()) task.setTask("Reading tags", f.getName());
        }
        return out;
    }

    public Track[] getAllTracks() { return TrackManager.instance.getTrackArray(srcID); }

    public void save() throws IOException {
        if (indexFile != null) save(indexFile);
    }

    /** Writes the media folders and the tracks to the index file f. */
    public synchronized void save(File f) throws IOException {
        setNeedSave(false);
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
        try {
            out.writeInt(INDEX_VERSION);
            out.writeBoolean(isHeadless());
            Collection<MediaDirectory> list = getMediaDirectories();
            out.writeInt(list.size());
            for (MediaDirectory d : list) {
                out.writeUTF(d.kind.name());
                out.writeUTF(d.path);
                out.writeObject(d.extensions);
            }
            TrackManager.instance.writeTracks(srcID, EnumSet.complementOf(EnumSet.of(TrackElement.kUID)), out);
        } finally {
            out.close();
        }
    }

    /** Reads a library saved by save(File); its tracks go into TrackManager when it opens. */
    static LocalDirectorySource read(int srcID, File f) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
        try {
            if (in.readInt() != INDEX_VERSION) throw new IOException("Unknown library index format: " + f);
            LocalDirectorySource s = in.readBoolean() ? new HeadlessSource(srcID) : new LocalDirectorySource(srcID);
            for (int n = in.readInt(); n > 0; n--)
                s.dirs.add(new MediaDirectory(MediaDirectory.Kind.valueOf(in.readUTF()), in.readUTF(), (String[]) in.readObject()));
            s.loaded = TrackManager.instance.readTracks(srcID, in, null);
            s.indexFile = f;
            return s;
        } finally {
            in.close();
        }
    }

    @Override
    public Collection<Track> loadTracks(ProgressTask task) throws Exception {
        if (loaded == null) return scan(task);
        ArrayList<Track> out = loaded;
        loaded = null;
        return out;
    }

    /** Starts a LocalRescanner on this library with the options o, reporting to p. */
    public LocalRescanner startRescan(RescanOptions o, IProgress p) {
        LocalRescanner r = new LocalRescanner(this, o);
        r.setProgress(p);
        rescanThread = r;
        r.start();
        return r;
    }

    public void report(Throwable th, String msg) { DebugLog.report(th, getShortDesc() + ": " + msg); }

    public void println(String s) { DebugLog.println(s); }

    private static final java.util.Random random = new java.util.Random();

    /** a new track with the tags of f and a new persistent id, or null for a file that is no track */
    public Track fileToTrack(File f) {
        if (f.getName().endsWith(".sstmp")) return null;
        Track t = ToTrack.createTrack(srcID, f);
        if (t == null) return null;
        if (t.getFileDateModified() == 0)
            t.setMeta(TrackElement.kFileDateModified, f.lastModified());
        t.setPersistentID(String.format("%016X", random.nextLong()));
        return t;
    }

    public void add(Track t) { TrackManager.instance.addTrack(t); }

    /** true when f's date differs from the one the track holds, which then takes f's date */
    public boolean isModified(Track t, File f) {
        long cur = f.lastModified();
        if (cur == t.getFileDateModified()) return false;
        t.setMeta(TrackElement.kFileDateModified, cur);
        return true;
    }

    public boolean isXMLSource() { return false; }

    /** Reads the tags and the CRC of a changed file again. */
    public void handleModifiedTrack(Track t) {
        File f = t.getFileExists();
        if (f == null) return;
        determineTrackTagsInFile(f, t);
        CRCTrackManager.instance.calcCRC(t);
        setNeedSave(true);
    }

    public boolean supportsKind(MediaKind k) { return getDirectoryPath(k) != null; }

    /** the folder files of this kind go to: by extension list, else by kind, else the first */
    @Override
    public MediaDirectory getDirectoryPath(MediaKind k) {
        Collection<MediaDirectory> list = getMediaDirectories();
        if (k == null || list.isEmpty()) return null;
        MediaDirectory.Kind want = k.isVideoKind() ? MediaDirectory.Kind.Video
            : "flac".equalsIgnoreCase(k.ext) ? MediaDirectory.Kind.Flac : MediaDirectory.Kind.Music;
        MediaDirectory byKind = null;
        for (MediaDirectory d : list) {
            if (d.holds(k.ext)) return d;
            if (d.kind == want && byKind == null) byKind = d;
        }
        return byKind != null ? byKind : list.iterator().next();
    }

    @Override
    public boolean canTrashTracks() { return true; }

    @Override
    public Collection<Track> deleteTrashTracks(ArrayList<Track> tracks, ProgressTask task) {
        ArrayList<Track> out = new ArrayList<Track>();
        for (Track t : tracks) {
            File f = t.getFileExists();
            if (f == null || f.delete()) out.add(t);
        }
        return out;
    }

    @Override
    public boolean supportsCRC() { return true; }

    @Override
    public boolean hasKnownFilePaths() { return true; }

    @Override
    public ArtworkCache getArtworkCache(IProgress p) {
        if (artwork == null) artwork = new ArtworkCache(this);
        return artwork;
    }

    @Override
    public String toString() { return getShortDesc(); }
}
