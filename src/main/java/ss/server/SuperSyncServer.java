/*
 * Runs the embedded Jetty 5 server: init builds one listener and a root context guarded by a
 * security handler, maps both command paths to SyncServlet, starts it and publishes the static
 * instance that the servlets call into. SyncServlet picks sync for read commands or post for write
 * commands by path and turns exceptions into 500 replies. Outside servlets are mapped through the
 * Forward shim. A rescan streams its progress as text lines: the rescanner thread fills a
 * LineProgress queue and the request thread writes it out. The server can also be registered as a
 * service on JmDNS.
 */
package ss.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;

import ss.gui.progress.IProgressLogger;
import ss.platform.IProgress;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.server.credentials.AccessKind;
import ss.server.credentials.SuperSyncServerSecurityHandler;
import ss.server.credentials.UserList;
import ss.sources.LocalDirectorySource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.sources.rescan.LocalRescanner;
import ss.sources.rescan.RescanOptions;
import ss.supersync.CommandLine;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.tracks.Track;
import ss.tracks.TrackElementManager;
import ss.tracks.TrackManager;
import ss.util.PID;

/**
 * The embedded HTTP server (Jetty 5): /sync.cgi reads the local library, /post.cgi writes to it,
 * plus the admin servlets given to addServlet. The security handler decides access per path/cmd.
 */
public class SuperSyncServer implements NetworkConstants {
    /**
     * Set by init and cleared by quit; the static servlet classes reach the server only through
     * it.
     */
    public static SuperSyncServer instance;
    public static Throwable fatalErr;

    HttpServer server;
    ServletHandler handler;
    int port;
    String name;
    JmDNS jmdns;
    ServiceInfo service;
    /** servlets given to addServlet, by the path they are mapped to */
    final HashMap<String, HttpServlet> servlets = new HashMap<String, HttpServlet>();
    /**
     * The last rescanner started by RescanStart, kept after it ends so RescanProgress and
     * RescanCancel can query it.
     */
    LocalRescanner rescanner;

    public SuperSyncServer() {
    }

    public void init(String name, int port) throws Exception {
        this.name = name;
        this.port = port;
        server = new HttpServer();
        SocketListener listener = new SocketListener();
        listener.setPort(port);
        server.addListener(listener);
        HttpContext context = server.addContext("/");
        SuperSyncServerSecurityHandler security = new SuperSyncServerSecurityHandler();
        // Installed on the root context before any servlet, so every request passes the handler
        // first.
        security.install(context);
        // quit needs an admin, or the pid of this process from this machine (the handler's own bypass)
        security.setAccess(AccessKind.admin, "quit");
        handler = new ServletHandler();
        context.addHandler(handler);
        // Both paths use one servlet class, which tells them apart by servlet path.
        handler.addServlet("sync", kSyncPath, SyncServlet.class.getName());
        handler.addServlet("post", kPostPath, SyncServlet.class.getName());
        server.start();
        instance = this;
        println("SuperSync server " + name + " listening on port " + port);
        // Registers only when a JmDNS listener already exists; resetBonjour can be called later
        // otherwise.
        if (SuperSync.instance != null && SuperSync.instance.bonjourListener != null)
            resetBonjour(SuperSync.instance.bonjourListener.getJmDNS());
    }

    public boolean isRunning() {
        return server != null && server.isStarted();
    }

    public int getPort() {
        return port;
    }

    public void println(String s) {
        SuperSync.println("Server: " + s);
    }

    public void quit() {
        try {
            // The service is unregistered first so clients stop finding it, then a running rescan
            // is canceled, then Jetty stops.
            if (jmdns != null && service != null) jmdns.unregisterService(service);
            if (rescanner != null) rescanner.userCanceled();
            if (server != null) server.stop(true);
        } catch (Throwable e) {
            SuperSync.report(e, "Error stopping server");
        }
        // Cleared even when stopping failed, so isRunning turns false.
        server = null;
        if (instance == this) instance = null;
    }

    /** Maps an outside servlet (admin pages) to a path. */
    public void addServlet(String path, HttpServlet servlet) {
        // Forward looks the servlet up by this path, passed to it as the init parameter below.
        servlets.put(path, servlet);
        ServletHolder h = handler.addServlet(path, path, Forward.class.getName());
        h.setInitParameter("path", path);
        try {
            // Started at once only when the handler is already running; otherwise the handler's
            // start covers it.
            if (handler.isStarted() && !h.isStarted()) h.start();
        } catch (Exception e) {
            SuperSync.report(e, "Unable to start servlet " + path);
        }
    }

    /** Registers this server as a Bonjour service on the given JmDNS. */
    public void resetBonjour(JmDNS dns) {
        if (dns == null) return;
        try {
            jmdns = dns;
            // Named by the server name on its port, with the version as the text record.
            service = ServiceInfo.create(kServiceType, name, port, "SuperSync " + SuperSync.getVersion());
            dns.registerService(service);
        } catch (Throwable e) {
            SuperSync.report(e, "Unable to register Bonjour service");
        }
    }

    /** Hands requests on to a servlet given to addServlet (Jetty 5 maps servlets by class name). */
    public static class Forward extends HttpServlet {
        HttpServlet target;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            if (target == null) {
                target = instance.servlets.get(getInitParameter("path"));
                // The target is set up once with the Forward's own config, so it sees the same
                // init parameters, and is then reused.
                target.init(getServletConfig());
            }
            target.service(req, resp);
        }
    }

    /** The /sync.cgi and /post.cgi commands. */
    public static class SyncServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            String cmd = req.getParameter("cmd");
            try {
                if (req.getServletPath().endsWith(kPostPath))
                    instance.post(cmd, req, resp);
                else
                    instance.sync(cmd, req, resp);
            } catch (Exception e) {
                SuperSync.report(e, "Server command " + cmd);
                // Sent only when nothing has gone out yet; a null message becomes "null".
                if (!resp.isCommitted()) resp.sendError(500, String.valueOf(e.getMessage()));
            }
        }
    }

    /** The access of the user named in the request's basic authorization (none when unknown). */
    static AccessKind access(HttpServletRequest req) {
        String a = req.getHeader("Authorization");
        if (a == null) return AccessKind.none;
        // The text after the first space is Base64-decoded to user:password and split at the first
        // colon, so the password may contain colons.
        String c = new String(Base64.getDecoder().decode(a.substring(a.indexOf(' ') + 1).trim()));
        int i = c.indexOf(':');
        if (i < 0) return AccessKind.none;
        // Kinds are tried in mostToLeast order, and the first one checkUser accepts is returned.
        for (AccessKind k : AccessKind.mostToLeast)
            if (k != AccessKind.none && UserList.instance.checkUser(c.substring(0, i), c.substring(i + 1), k)) return k;
        return AccessKind.none;
    }

    static LocalDirectorySource local() throws Exception {
        LocalDirectorySource l = Source.getLocal();
        if (l == null) throw new Exception("No local library");
        return l;
    }

    static Track track(HttpServletRequest req) throws Exception {
        // A missing or non-numeric uid throws, which ends in a 500 reply.
        Track t = TrackManager.instance.findByID(local().srcID, Integer.parseInt(req.getParameter("uid")));
        if (t == null) throw new Exception("No track " + req.getParameter("uid"));
        return t;
    }

    void sync(String cmd, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if ("ServerInfo".equals(cmd)) {
            Globals g = Globals.getInstance();
            Properties p = new Properties();
            p.setProperty("name", name);
            p.setProperty("version", SuperSync.getVersion());
            p.setProperty("deletePlaylists", "" + g.deletePlaylists);
            p.setProperty("uploadTracks", "" + g.uploadTracks);
            p.setProperty("uploadPlaylists", "" + g.getUploadPlaylists());
            String key = req.getParameter("key");
            // 0 when no key is given, else what checkKey returns for it.
            p.setProperty("key", "" + (key == null ? 0 : SuperSync.checkKey(key)));
            // Tells the client what its credentials allow.
            p.setProperty("access", access(req).name());
            resp.setContentType("text/plain");
            p.store(resp.getOutputStream(), null);
        } else if ("tracks".equals(cmd)) {
            resp.setContentType("application/octet-stream");
            // Tracks of the local source are written with Java serialization; the single-track
            // command below uses the same format.
            ObjectOutputStream out = new ObjectOutputStream(resp.getOutputStream());
            TrackManager.instance.writeTracks(local().srcID, TrackElementManager.getList(), out);
            out.flush();
        } else if ("track".equals(cmd)) {
            resp.setContentType("application/octet-stream");
            ObjectOutputStream out = new ObjectOutputStream(resp.getOutputStream());
            TrackManager.instance.writeTracks(java.util.Collections.singleton(track(req)), TrackElementManager.getList(), out);
            out.flush();
        } else if ("playlists".equals(cmd)) {
            JSONArray a = new JSONArray();
            for (Playlist p : PlaylistManager.instance.getPlaylists(local().srcID)) {
                JSONObject o = new JSONObject();
                o.put("id", p.uid);
                o.put("name", p.getName());
                // -1 marks a top-level playlist; folders send an empty track array.
                o.put("parent", p.parent() == null ? -1 : p.parent().uid);
                o.put("folder", p.isFolder());
                JSONArray tr = new JSONArray();
                if (!p.isFolder())
                    for (Track t : p.getTracks()) tr.put(t.getUID());
                o.put("tracks", tr);
                a.put(o);
            }
            text(resp, a.toString());
        } else if ("file".equals(cmd)) {
            File f = track(req).getFileExists();
            if (f == null) {
                // 404 when the track's file is missing.
                resp.sendError(404, "File not found");
                return;
            }
            resp.setContentType("application/octet-stream");
            // Lets the client know the length before reading the body.
            resp.setHeader("Content-Length", "" + f.length());
            try (OutputStream out = resp.getOutputStream()) {
                Files.copy(f.toPath(), out);
            }
        } else if ("artwork".equals(cmd)) {
            File f = track(req).getFileExists();
            // 404 when there is no file, no tag or no artwork in it.
            Tag tag = f == null ? null : AudioFileIO.read(f).getTag();
            Artwork art = tag == null ? null : tag.getFirstArtwork();
            if (art == null) {
                resp.sendError(404, "No artwork");
                return;
            }
            resp.setContentType(art.getMimeType());
            resp.getOutputStream().write(art.getBinaryData());
        } else if ("RescanStart".equals(cmd)) {
            rescan(req, resp);
        } else if ("RescanProgress".equals(cmd)) {
            LocalRescanner r = rescanner;
            // Empty body when no rescan runs; otherwise a t: line with the status, whose parts
            // getScannerStatus joins with new s: lines.
            text(resp, r != null && r.inProgress() ? "t:" + r.getScannerStatus("\ns:") + "\n" : "");
        } else if ("RescanCancel".equals(cmd)) {
            LocalRescanner r = rescanner;
            if (r != null) r.userCanceled();
            text(resp, "");
        } else if ("quit".equals(cmd)) {
            // Allowed when the pid parameter equals this process's pid, or the caller is an admin;
            // else 401.
            if (!("" + PID.getPID()).equals(req.getParameter("pid")) && access(req) != AccessKind.admin) {
                resp.sendError(401);
                return;
            }
            text(resp, "Quitting");
            // Quitting on its own thread lets this reply go out before the server stops.
            new Thread("remote quit") {
                @Override
                public void run() {
                    if (CommandLine.instance != null) CommandLine.instance.quit();
                    else SuperSync.instance.quit();
                }
            }.start();
        } else {
            // Unknown commands get 400, as in post.
            resp.sendError(400, "Unknown command " + cmd);
        }
    }

    void post(String cmd, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if ("upload".equals(cmd)) {
            if (!Globals.getInstance().uploadTracks) {
                // Refusals are plain text replies, not error statuses, so the client can show the
                // reason.
                text(resp, "Uploads are not accepted by this server");
                return;
            }
            String path = Source.validName(req.getParameter("path"), true);
            // The body goes to the temp folder first; fileToTrack then tells whether the format is
            // supported and which media folder its kind uses.
            File tmp = receive(req, path);
            LocalDirectorySource l = local();
            Track probe = l.fileToTrack(tmp);
            if (probe == null) {
                tmp.delete();
                text(resp, "accept upload failed: unsupported file " + path);
                return;
            }
            MediaDirectory md = l.getDirectoryPath(probe.getKind());
            // No folder for the kind uses the first media folder; an empty set makes next() throw.
            if (md == null) md = l.getMediaDirectories().iterator().next();
            // unique picks a free name, so the replace option never overwrites a library file.
            File dest = unique(new File(md.getDir(), path));
            dest.getParentFile().mkdirs();
            Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Track t = l.fileToTrack(dest);
            String err = TrackManager.instance.takeNewUpload(t);
            // The reply is the error from takeNewUpload or "uid:" with the new track's uid.
            text(resp, err.length() > 0 ? err : "uid:" + t.getUID());
        } else if ("PlaylistPut".equals(cmd)) {
            // The body is a JSON object with name, folder, tracks as uids, and parents as names
            // from the root.
            JSONObject o = new JSONObject(new String(req.getInputStream().readAllBytes(), "UTF-8"));
            JSONArray path = o.getJSONArray("parents");
            // An empty parents array puts the playlist at top level with a null parent.
            Playlist parent = findPlaylist(path, path.length());
            if (path.length() > 0 && parent == null) {
                text(resp, "No playlist folder " + path + " on the server");
                return;
            }
            Playlist p = new Playlist(local().srcID);
            p.setName(o.getString("name"));
            p.isFolder = o.getBoolean("folder");
            p.setParent(parent);
            ArrayList<Track> tracks = new ArrayList<Track>();
            JSONArray uids = o.getJSONArray("tracks");
            for (int i = 0; i < uids.length(); i++) {
                Track t = TrackManager.instance.findByID(local().srcID, uids.getInt(i));
                // Unknown uids are dropped.
                if (t != null) tracks.add(t);
            }
            p.setTracks(tracks);
            // The path is extended by the new name so findPlaylist returns any same-named playlist
            // under that parent, or null, for putPlaylist.
            path.put(p.getName());
            PlaylistManager.instance.putPlaylist(p, findPlaylist(path, path.length()));
            text(resp, "");
        } else if ("PlaylistDelete".equals(cmd)) {
            if (!Globals.getInstance().deletePlaylists) {
                text(resp, "Remote server not configured to allow deletion of playlists");
                return;
            }
            // The body is a JSON array of names from the root.
            JSONArray path = new JSONArray(new String(req.getInputStream().readAllBytes(), "UTF-8"));
            Playlist p = findPlaylist(path, path.length());
            if (p != null) PlaylistManager.instance.deletePlaylist(p);
            text(resp, p == null ? "No such playlist" : "");
        } else if ("PutInTrash".equals(cmd)) {
            TrackManager.instance.putInTrash(track(req));
            text(resp, "");
        } else if ("EmptyTrash".equals(cmd)) {
            TrackManager.instance.emptyTrash(null, "remote EmptyTrash");
            text(resp, "");
        } else if ("ReplaceTrack".equals(cmd)) {
            Track existing = track(req);
            File tmp = receive(req, existing.getFile().getName());
            Track newTrack = local().fileToTrack(tmp);
            // Same extension: the new track takes the existing file's path and replaceTrack1 gets
            // the temp file; otherwise the temp file is moved beside the old one under a free name
            // for replaceTrack2.
            if (newTrack.getExtension().equals(existing.getExtension())) {
                newTrack.setFile(existing.getFile());
                TrackManager.instance.replaceTrack1(existing, newTrack, tmp);
            } else {
                File dest = unique(new File(existing.getFile().getParentFile(), tmp.getName()));
                Files.move(tmp.toPath(), dest.toPath());
                TrackManager.instance.replaceTrack2(existing, local().fileToTrack(dest), dest);
            }
            tmp.delete();
            text(resp, "");
        } else if ("PostArtwork".equals(cmd)) {
            Track t = track(req);
            File img = receive(req, "artwork.img");
            AudioFile af = AudioFileIO.read(t.getFileExists());
            Tag tag = af.getTagOrCreateAndSetDefault();
            // Old artwork is removed first so the file keeps only the new image.
            tag.deleteArtworkField();
            tag.setField(Artwork.createArtworkFromFile(img));
            // commit writes the changed tag back into the audio file.
            af.commit();
            img.delete();
            text(resp, "");
        } else {
            resp.sendError(400, "Unknown command " + cmd);
        }
    }

    /** Finds a local playlist by its name path (root first), the first n names of path. */
    static Playlist findPlaylist(JSONArray path, int n) throws Exception {
        // Walks the names root first, choosing at each level a playlist of that name whose parent
        // is the one found before; on duplicates the last in list order wins. ["Rock","80s"] finds
        // top-level "Rock", then "80s" inside it; n of 0 gives null.
        Playlist parent = null;
        for (int i = 0; i < n; i++) {
            Playlist found = null;
            for (Playlist p : PlaylistManager.instance.getPlaylists(local().srcID))
                if (p.getName().equals(path.getString(i)) && p.parent() == parent) found = p;
            if (found == null) return null;
            parent = found;
        }
        return parent;
    }

    /** Saves the request body in the temp folder under the given file name. */
    static File receive(HttpServletRequest req, String name) throws IOException {
        // Only the last component of name is kept, with an "up_" prefix, under a free name in the
        // temp folder.
        File f = unique(new File(Globals.getTempDir(), "up_" + new File(name).getName()));
        try (InputStream in = req.getInputStream()) {
            Files.copy(in, f.toPath());
        }
        return f;
    }

    /** f, or f with " n" added before its extension when it exists. */
    public static File unique(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // dot > 0, so ".hidden" has no extension; "Song.mp3" becomes "Song 1.mp3", then "Song
        // 2.mp3", until a name is free.
        String base = dot > 0 ? n.substring(0, dot) : n, ext = dot > 0 ? n.substring(dot) : "";
        for (int i = 1; f.exists(); i++)
            f = new File(f.getParentFile(), base + " " + i + ext);
        return f;
    }

    static void text(HttpServletResponse resp, String s) throws IOException {
        resp.setContentType("text/plain; charset=UTF-8");
        // Flushed but not closed.
        PrintWriter w = new PrintWriter(new java.io.OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
        w.print(s);
        w.flush();
    }

    /** Runs the local rescanner and streams its progress as t:, s: and p: lines. */
    void rescan(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        LocalDirectorySource l = local();
        synchronized (this) {
            // Refuses while this server's rescanner runs or the local source has a rescan thread;
            // the check and the new rescanner are made under one lock, so two requests cannot both
            // start one.
            if (rescanner != null && rescanner.inProgress() || l.rescanThread != null) {
                resp.sendError(409, "A rescan is already in progress");
                return;
            }
            RescanOptions o = new RescanOptions();
            for (RescanOptions.checks c : RescanOptions.checks.values())
                o.set(c, req.getParameter(c.name()) != null);
            rescanner = new LocalRescanner(l, o);
        }
        LocalRescanner r = rescanner;
        LineProgress lines = new LineProgress(r);
        r.setProgress(lines);
        // The source's rescanThread marks a rescan in progress for the check above.
        l.rescanThread = r;
        r.start();
        resp.setContentType("text/plain; charset=UTF-8");
        OutputStream out = resp.getOutputStream();
        try {
            // The request thread blocks on the queue until END, flushing each line so the client
            // sees progress as it happens.
            for (String s = lines.queue.take(); s != LineProgress.END; s = lines.queue.take()) {
                out.write((s + "\n").getBytes("UTF-8"));
                out.flush();
            }
        } catch (IOException e) {
            // A failed write means the client is gone, so the rescan is canceled.
            r.userCanceled(); // the client went away
        }
    }

    /** A rescanner's progress as lines in a queue: t: task, s: subtask, p: log line. */
    static class LineProgress implements IProgress, IProgressLogger {
        /**
         * A distinct String object compared by identity, so no line of text can equal it.
         */
        static final String END = new String("end");
        /**
         * Filled by the rescanner thread and drained by the request thread in rescan.
         */
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
        final LocalRescanner task;
        long last;
        PrintWriter logFile;

        LineProgress(LocalRescanner task) {
            this.task = task;
        }

        public boolean needUpdate() {
            long now = System.currentTimeMillis();
            // Updates are allowed at most every 250 ms.
            if (now - last < 250) return false;
            last = now;
            return true;
        }

        public boolean canceled() { return task.wasCanceled(); }
        public void userCanceled() { task.userCanceled(); }
        public boolean close() { return true; }
        public void setCancelable(boolean b) { }

        public void setTaskAsync(String text, String message) {
            // Newlines are flattened so each task or subtask stays one protocol line.
            if (text != null) queue.add("t:" + oneLine(text));
            if (message != null) queue.add("s:" + oneLine(message));
        }

        public void worked(int value) { }
        public IProgressMonitor getProgressMonitor() { return new NullProgressMonitor(); }
        /**
         * END makes the request loop in rescan finish.
         */
        public void done() { queue.add(END); }
        public void setVisible(boolean b) { }

        public void println(String s) {
            // Each line of a message becomes its own p: line; the log file gets the message
            // unsplit.
            for (String line : s.split("\r?\n")) queue.add("p:" + line);
            if (logFile != null) logFile.println(s);
        }

        public void beginTask(String s, int size) { setTaskAsync(s, null); }
        public void setError(Throwable e, String message) { println(message + ": " + e); }
        /** The rescan log (logs/rescan_log.txt) of the server. */
        public void openLogFile(File f) {
            try {
                // Appends to the file, flushing on each println.
                logFile = new PrintWriter(new java.io.FileWriter(f, true), true);
            } catch (IOException e) {
                SuperSync.report(e, "Unable to open " + f);
            }
        }

        public void closeLogFile() {
            // Does nothing harmful when the file was never opened.
            if (logFile != null) logFile.close();
            logFile = null;
        }

        static String oneLine(String s) {
            return s.replaceAll("\r?\n", " ");
        }
    }
}
