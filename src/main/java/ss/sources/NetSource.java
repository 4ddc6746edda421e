/*
 * Connects to a remote library as source 1 and keeps it in step with the server, using Client
 * requests. connect stores the credentials on the site and reads the ServerInfo properties. It
 * refuses key codes "2" and "1" and any access below read, then opens the source through
 * SourceManager, which pulls the tracks through loadTracks, and only then loads the playlists.
 * Write calls (playlist put and delete, replace, upload, trash) post to the server and pass its
 * answer to check, where any non-empty text becomes an exception. The access level, fixed when the
 * source is built, decides isReadOnly, canTrashTracks and remoteSupportsDeletePlaylists.
 */
package ss.sources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import ss.crc.ArtworkCache;
import ss.gui.progress.ProgressTask;
import ss.net.Client;
import ss.platform.IProgress;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.server.DaapSite;
import ss.server.SiteManager;
import ss.server.credentials.AccessKind;
import ss.supersync.SuperSync;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

/** The remote library (source 1): a SuperSync server reached over HTTP. */
public class NetSource extends Source {
    final DaapSite site;
    /** the ServerInfo answer */
    final Properties info;
    final AccessKind access;

    NetSource(DaapSite site, Properties info) {
        super(1);
        this.site = site;
        this.info = info;
        // An absent "access" property counts as none; a name that is not an AccessKind constant
        // makes valueOf throw IllegalArgumentException.
        this.access = AccessKind.valueOf(info.getProperty("access", "none"));
    }

    /** Asks the server's ServerInfo, refuses what it must, then opens the source through SourceManager. */
    public static NetSource connect(DaapSite site, String user, String pass) throws Exception {
        // The credentials go on the site before any request and stay there even when connect later
        // throws.
        site.user = user;
        site.pass = pass;
        Properties info = new Properties();
        try (InputStream in = Client.get(site, Client.query("cmd", "ServerInfo", "key", SuperSync.getPublicKey()))) {
            info.load(in);
        }
        // A missing key property defaults to "0", which passes both of the checks below.
        String key = info.getProperty("key", "0");
        if (key.equals("2"))
            throw new Exception("The server " + info.getProperty("name") + " uses the same licence code as this computer. A licence code may not connect to itself.");
        if (key.equals("1"))
            throw new Exception("The licence of the server " + info.getProperty("name") + " has expired.");
        AccessKind a = AccessKind.valueOf(info.getProperty("access", "none"));
        // The comparison follows the declared order of AccessKind, so every level declared before
        // read is refused.
        if (a.ordinal() < AccessKind.read.ordinal())
            throw new Exception("Wrong user name or password for " + site);
        NetSource ns = new NetSource(site, info);
        // Opening must come first: loadPlaylists resolves uids through TrackManager.findByID, and
        // before loadTracks has filled TrackManager every uid would be dropped and each playlist
        // would come out empty.
        SourceManager.instance.openSource(ns);
        PlaylistManager.instance.setPlaylists(ns.srcID, ns.loadPlaylists());
        // The visit time is recorded only after the source and its playlists have loaded without
        // error.
        site.setLastVisited(System.currentTimeMillis());
        // Without a SiteManager the site and its new credentials are not saved.
        if (SiteManager.instance != null) SiteManager.instance.save(site);
        return ns;
    }

    @Override
    public Collection<Track> loadTracks(ProgressTask task) throws Exception {
        try (InputStream in = Client.get(site, "cmd=tracks")) {
            // The answer is a Java object stream, which TrackManager turns into tracks of this
            // srcID.
            return TrackManager.instance.readTracks(srcID, new ObjectInputStream(new BufferedInputStream(in)), task);
        }
    }

    /** The server's playlists as playlists of this source (parents before children). */
    public ArrayList<Playlist> loadPlaylists() throws Exception {
        JSONArray a;
        try (InputStream in = Client.get(site, "cmd=playlists")) {
            a = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
        }
        ArrayList<Playlist> out = new ArrayList<Playlist>();
        HashMap<Integer, Playlist> byId = new HashMap<Integer, Playlist>();
        // Each pass adds only playlists whose parent is already in, so parents come before
        // children whatever order the server sends. For example, with [child id 5 parent 3, folder
        // id 3 parent -1], pass 0 skips the child and adds the folder, and pass 1 adds the child.
        // Passes stop once all are in, or after length+1 passes, so a playlist whose parent never
        // arrives is left out.
        for (int pass = 0; out.size() < a.length() && pass <= a.length(); pass++) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                int parent = o.getInt("parent");
                // A repeated id is skipped once its first entry is in, and an entry whose parent
                // is not yet in waits for a later pass.
                if (byId.containsKey(o.getInt("id")) || (parent != -1 && !byId.containsKey(parent))) continue;
                Playlist p = new Playlist(srcID);
                p.setName(o.getString("name"));
                p.isFolder = o.getBoolean("folder");
                if (parent != -1) p.setParent(byId.get(parent));
                ArrayList<Track> tracks = new ArrayList<Track>();
                JSONArray uids = o.getJSONArray("tracks");
                for (int x = 0; x < uids.length(); x++) {
                    // Uids with no matching track in this source are silently left out of the
                    // playlist.
                    Track t = TrackManager.instance.findByID(srcID, uids.getInt(x));
                    if (t != null) tracks.add(t);
                }
                p.setTracks(tracks);
                byId.put(o.getInt("id"), p);
                out.add(p);
            }
        }
        return out;
    }

    /** Names of the playlist's parents, root first, then (when self) its own name. */
    static JSONArray namePath(Playlist p, boolean self) {
        ArrayList<String> names = new ArrayList<String>();
        for (Playlist x = self ? p : p.parent(); x != null; x = x.parent())
            names.add(0, x.getName());
        return new JSONArray(names);
    }

    /** Writes the playlist on the server (as an .m3u in its playlists folder), then lists it here. */
    @Override
    public void syncPlaylist(Playlist p, Playlist replace) throws Exception {
        JSONObject o = new JSONObject();
        o.put("name", p.getName());
        // The server locates the playlist by its parents' names, not by ids.
        o.put("parents", namePath(p, false));
        o.put("folder", p.isFolder());
        JSONArray uids = new JSONArray();
        // A folder is sent with an empty track list.
        if (!p.isFolder())
            for (Track t : p.getTracks()) uids.put(t.getUID());
        o.put("tracks", uids);
        // check throws before putPlaylist, so a playlist the server refused is never listed here.
        check(Client.post(site, "cmd=PlaylistPut", o.toString().getBytes("UTF-8")));
        PlaylistManager.instance.putPlaylist(p, replace);
    }

    /** Deletes the playlist on the server, then from this source. */
    public void deletePlaylist(Playlist p) throws Exception {
        // The server is told which playlist to delete by its full name path, including its own
        // name.
        check(Client.post(site, "cmd=PlaylistDelete", namePath(p, true).toString().getBytes("UTF-8")));
        PlaylistManager.instance.deletePlaylist(p);
    }

    /** Admin: the server's copy of a track is replaced by the local track's file. */
    public void replaceTrack(Track remote, Track local) throws Exception {
        File f = local.getFileExists();
        if (f == null) throw new Exception("No file for " + local);
        // The track is named by its server uid, and the local file is sent as the request body.
        check(Client.post(site, Client.query("cmd", "ReplaceTrack", "uid", "" + remote.getUID()), f));
    }

    /** Uploads a local track's file to the relative path; returns the server's new track (not yet added here), or throws the server's reason. */
    public Track upload(Track local, String relativePath) throws Exception {
        // On success the server answers "uid:" followed by the new track's uid, and any other
        // answer is thrown as the error.
        String answer = Client.post(site, Client.query("cmd", "upload", "path", relativePath), local.getFileExists());
        if (!answer.startsWith("uid:")) throw new Exception(answer);
        // With the answer "uid:123", the request becomes cmd=track&uid=123, and the first track
        // read from the stream is returned.
        try (InputStream in = Client.get(site, "cmd=track&uid=" + answer.substring(4))) {
            return TrackManager.instance.readTracks(srcID, new ObjectInputStream(new BufferedInputStream(in)), null).get(0);
        }
    }

    /**
     * The server answers an empty string on success, so any text is treated as its error message.
     */
    static void check(String answer) throws Exception {
        if (answer.length() > 0) throw new Exception(answer);
    }

    public boolean remoteSupportsDeletePlaylists() {
        // This needs write access and also a deletePlaylists property of "true"; an absent
        // property parses as false.
        return !isReadOnly() && Boolean.parseBoolean(info.getProperty("deletePlaylists"));
    }

    public DaapSite getSite() {
        return site;
    }

    @Override
    public boolean isReadOnly() {
        // Read-only means below write in the declared AccessKind order.
        return access.ordinal() < AccessKind.write.ordinal();
    }

    @Override
    public boolean supportsPlaylists() {
        return true;
    }

    @Override
    public boolean canTrashTracks() {
        return access == AccessKind.admin;
    }

    /** Puts the tracks in the server's trash and empties it there. */
    @Override
    public Collection<Track> deleteTrashTracks(ArrayList<Track> tracks, ProgressTask task) {
        // Each track is moved to the server's trash one at a time, then the trash is emptied once.
        // If any step throws, the error is reported and an empty list is returned, even for tracks
        // that were already moved and had their flag cleared.
        ArrayList<Track> done = new ArrayList<Track>();
        try {
            for (Track t : tracks) {
                check(Client.post(site, Client.query("cmd", "PutInTrash", "uid", "" + t.getUID()), new byte[0]));
                TrackManager.instance.setFlag(t, TrackFlag.kInTrash, false); // now in the server's trash
                done.add(t);
            }
            check(Client.post(site, "cmd=EmptyTrash", new byte[0]));
        } catch (Exception e) {
            SuperSync.report(e, "Remote empty trash");
            done.clear();
        }
        return done;
    }

    @Override
    public void rescanFinished() {
        // Forgetting the finished rescanner lets a later rescan start a new one.
        rescanThread = null;
    }

    @Override
    public ArtworkCache getArtworkCache(IProgress p) throws Exception {
        // The scan runs on the calling thread, reporting to p, before the cache is returned.
        ArtworkCache cache = new ArtworkCache(this);
        cache.scan(p);
        return cache;
    }

    @Override
    public String toString() {
        // Uses the name the server gave in ServerInfo, otherwise the site's own name.
        return "Remote library " + info.getProperty("name", site.getName());
    }
}
