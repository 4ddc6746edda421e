package ss.playlists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import ss.sources.Source;
import ss.sources.SourceListener;
import ss.tracks.Track;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.util.log.DebugLog;

/**
 * Keeps the playlists of every open source, tells PlaylistListeners of changes and mirrors the
 * local library's playlists as .m3u files through M3UManager.
 */
public class PlaylistManager implements SourceListener, TrackListener {
    public static PlaylistManager instance;

    private final HashMap<Integer, ArrayList<Playlist>> playlists = new HashMap<Integer, ArrayList<Playlist>>();
    private final CopyOnWriteArrayList<PlaylistListener> listeners = new CopyOnWriteArrayList<PlaylistListener>();
    private final ArrayList<PlaylistEvent> pending = new ArrayList<PlaylistEvent>();
    private final Random random = new Random();

    public static synchronized PlaylistManager getInstance() {
        if (instance == null) instance = new PlaylistManager();
        return instance;
    }

    /** makes the M3U mirror manager, which takes the playlist folder saved in Globals */
    public void init() {
        instance = this;
        TrackManager.instance.addTrackListener(this);
        if (M3UManager.instance == null) M3UManager.instance = new M3UManager();
    }

    public void quit() {
        blockFlush();
        TrackManager.instance.removeTrackListener(this);
        listeners.clear();
    }

    public void addPlaylistListener(PlaylistListener l) { listeners.add(l); }
    public void removePlaylistListener(PlaylistListener l) { listeners.remove(l); }

    private ArrayList<Playlist> list(int src) {
        ArrayList<Playlist> l = playlists.get(src);
        if (l == null) playlists.put(src, l = new ArrayList<Playlist>());
        return l;
    }

    /** a copy of the playlists of source src, each folder before its contents */
    public Collection<Playlist> getPlaylists(int src) {
        synchronized (playlists) {
            return new ArrayList<Playlist>(list(src));
        }
    }

    boolean has(Playlist p) {
        synchronized (playlists) {
            return list(p.source).contains(p);
        }
    }

    /** same name, both folders or both playlists, and parents that match or are synced to each other */
    public boolean nameAndParentMatch(Playlist a, Playlist b) {
        if (a == null || b == null) return a == b;
        if (!a.getName().equals(b.getName()) || a.isFolder() != b.isFolder()) return false;
        Playlist pa = a.parent(), pb = b.parent();
        if (pa == null || pb == null) return pa == pb;
        return pa.getSyncPlaylist() == pb || nameAndParentMatch(pa, pb);
    }

    /** the first other playlist of source src with p's name and parent, or null */
    public Playlist findByName(int src, Playlist p) {
        for (Playlist o : getPlaylists(src)) {
            if (o != p && nameAndParentMatch(p, o)) return o;
        }
        return null;
    }

    public boolean isNameDuplicate(Playlist p) {
        return findByName(p.source, p) != null;
    }

    /** the local playlist kept for kind, made (and mirrored) when missing */
    public Playlist getSuperSyncPlaylist(SSPlaylist kind) {
        Playlist p = new Playlist(0);
        p.setName(kind.playlistName);
        Playlist found = findByName(0, p);
        if (found != null) return found;
        add(p);
        save(p);
        blockFlush();
        return p;
    }

    /**
     * Lists p, a playlist made for its source by a sync, in place of replace (a same-named
     * playlist of that source, or null), writes it to the M3U mirror when local and ends its
     * transfer. Source.syncPlaylist comes here.
     */
    public void putPlaylist(Playlist p, Playlist replace) {
        if (replace != null) {
            for (Playlist c : getPlaylists(replace.source)) {
                if (c.parent() == replace) {
                    c.setParent(p);
                    fire(c, PlaylistListener.PARENT_CHANGED);
                }
            }
            p.setM3uFilePath(replace.getM3uFilePath());
            remove(replace);
        }
        p.setSyncInProgress(false);
        add(p);
        save(p);
        if (p.getSyncPlaylist() != null) fire(p.getSyncPlaylist(), PlaylistListener.SYNC_CHANGED);
        blockFlush();
    }

    /** removes p (a folder with its contents) and, for a local one, its .m3u file or folder */
    public void deletePlaylist(Playlist p) {
        if (p.isFolder()) {
            for (Playlist c : getPlaylists(p.source)) {
                if (c.parent() == p) deletePlaylist(c);
            }
        }
        remove(p);
        if (M3UManager.instance != null) M3UManager.instance._remove(p);
        blockFlush();
    }

    /** puts newTrack in place of oldTrack in every playlist of its source */
    public void replaceTracks(Track oldTrack, Track newTrack) {
        for (Playlist p : getPlaylists(oldTrack.sourceID)) {
            ArrayList<Track> l = new ArrayList<Track>();
            Collections.addAll(l, p.getTrackArray());
            if (Collections.replaceAll(l, oldTrack, newTrack)) {
                p.setTracks(l);
                save(p);
                fire(p, PlaylistListener.CONTENT_CHANGED);
            }
        }
        blockFlush();
    }

    /**
     * Reads the M3U folder again as the playlists of source src (sub-folders as playlist
     * folders), while that source is open; its tracks are found by file path.
     */
    public void refreshM3Us(int src, boolean force) {
        if (Source.getSource(src) == null || M3UManager.instance == null) return;
        ArrayList<Playlist> list = new ArrayList<Playlist>();
        M3UManager.instance.importM3UDir(src, list, null);
        println("refreshM3Us: " + list.size() + " from " + M3UManager.instance.getM3uMirrorPath());
        setPlaylists(src, list);
    }

    /** replaces the playlists of source src (a folder before its contents), e.g. those a server lists */
    public void setPlaylists(int src, Collection<Playlist> list) {
        for (Playlist p : getPlaylists(src)) remove(p);
        for (Playlist p : list) add(p);
        linkCounterparts();
        blockFlush();
    }

    /** a local playlist of random local tracks in parent (a folder or null), mirrored as .m3u */
    public void randomPlaylist(Playlist parent) {
        ArrayList<Track> all = new ArrayList<Track>(TrackManager.instance.getTracks(0));
        Collections.shuffle(all, random);
        Playlist p = new Playlist(0);
        p.setName("Random " + p.uid);
        p.setParent(parent);
        p.setTracks(new ArrayList<Track>(all.subList(0, Math.min(all.size(), 1 + random.nextInt(20)))));
        add(p);
        save(p);
        blockFlush();
    }

    /** delivers the collected events to every listener now, on this thread */
    public void blockFlush() {
        ArrayList<PlaylistEvent> events;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            events = new ArrayList<PlaylistEvent>(pending);
            pending.clear();
        }
        for (PlaylistListener l : listeners) l.playlistsChanged(events);
    }

    public void println(Object o) {
        DebugLog.println("Playlists: " + o);
    }

    private void fire(Playlist p, int flags) {
        synchronized (pending) {
            pending.add(new PlaylistEvent(p, flags));
        }
    }

    private void add(Playlist p) {
        synchronized (playlists) {
            list(p.source).add(p);
        }
        if (M3UManager.instance != null) M3UManager.instance._add(p);
        fire(p, PlaylistListener.PLAYLIST_ADDED);
    }

    /** unlists p and unlinks its counterpart; files stay */
    private void remove(Playlist p) {
        synchronized (playlists) {
            if (!list(p.source).remove(p)) return;
        }
        Playlist o = p.getSyncPlaylist();
        if (o != null && o.getSyncPlaylist() == p) {
            o.setSyncPlaylist(null);
            fire(o, PlaylistListener.SYNC_CHANGED);
        }
        fire(p, PlaylistListener.PLAYLIST_REMOVED);
    }

    /** writes a local playlist (or folder) to the M3U mirror, when there is one */
    private void save(Playlist p) {
        if (!p.isLocal() || M3UManager.instance == null) return;
        try {
            M3UManager.instance._save(p);
        } catch (IOException e) {
            DebugLog.report(e, "Unable to write playlist " + p);
        }
    }

    /** links unlinked local and remote playlists of the same name and parent whose tracks correspond */
    private void linkCounterparts() {
        for (Playlist p : getPlaylists(0)) {
            if (p.getSyncPlaylist() != null) continue;
            for (Playlist o : getPlaylists(1)) {
                if (o.getSyncPlaylist() == null && nameAndParentMatch(p, o)
                        && PlaylistSyncManager.instance.getMirrorTracks(p).equals(o.getTracks())) {
                    p.setSyncPlaylist(o);
                    o.setSyncPlaylist(p);
                    fire(p, PlaylistListener.SYNC_CHANGED);
                    fire(o, PlaylistListener.SYNC_CHANGED);
                    break;
                }
            }
        }
    }

    public void sourceOpening(Source s) { }

    /** the local library's playlists come from the M3U folder; a server's are set by its NetSource */
    public void sourceOpened(Source s) {
        if (s.srcID == 0) refreshM3Us(0, true);
    }

    public void sourceClosing(Source s) { }

    /** a rescan found a local track a playlist file names, or removed one a playlist holds: reload */
    public void tracksChanged(Track[] added, Track[] removed, Track[] modified) {
        for (Playlist p : getPlaylists(0)) {
            for (Track t : removed) {
                if (p.trackMatches(t)) { refreshM3Us(0, false); return; }
            }
            for (Track t : added) {
                if (p.missing > 0 && p.hasError("Not found " + t.getFile())) { refreshM3Us(0, false); return; }
            }
        }
    }

    /** tracks paired with the other library may complete a pair of playlists */
    public void trackSyncChanged(Track a, Track b, boolean synced) {
        if (synced) {
            linkCounterparts();
            blockFlush();
        }
    }

    public void sourceClosed(Source s) {
        for (Playlist p : getPlaylists(s.srcID)) remove(p);
        blockFlush();
    }
}
