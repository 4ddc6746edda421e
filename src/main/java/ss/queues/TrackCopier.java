/*
 * Does the work for CopyQueue's worker thread, one entry per call. Downloads stream the remote
 * file over HTTP into a part file in the temp folder and check its length before moving it under
 * the local media folder; uploads go through the net source. In both directions
 * TrackManager.fileCopiedOk gives the result string, which is logged and returned, and a last
 * progress call reports the full size. Failures are thrown for the queue to record.
 */
package ss.queues;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import ss.logs.TransferLog;
import ss.net.Client;
import ss.server.SuperSyncServer;
import ss.sources.LocalDirectorySource;
import ss.sources.MediaDirectory;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackManager;

/** Copies a track's file between the libraries: downloads go through a .sstmp part file in the temp folder. */
public class TrackCopier {
    final File tempDir;

    public TrackCopier(File tempDir) {
        this.tempDir = tempDir;
    }

    /** Copies the entry's track; "" when copied, else why it was skipped. Throws on errors. */
    String copy(CopyQueue q, TrackQueueEntry e, int remain) throws Exception {
        NetSource ns = Source.getNetSource();
        LocalDirectorySource local = Source.getLocal();
        // Both libraries are needed; the exception becomes a copy error in the queue.
        if (ns == null || local == null) throw new Exception("No remote library connected");
        Track t = e.track;
        String err;
        if (e.direction == 0) {
            // With a null source, relativePath builds Artist/Album/file name. unique picks a free
            // name, so an existing "Song.mp3" leads to "Song 1.mp3".
            File dest = SuperSyncServer.unique(new File(musicDir(local, t), relativePath(null, t)));
            File part = new File(tempDir, dest.getName() + ".sstmp");
            long start = System.currentTimeMillis(), last = start, lastBytes = 0, done = 0;
            try (InputStream in = Client.get(ns.getSite(), "cmd=file&uid=" + t.getUID());
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is reported at most every 500 ms, passing the bytes and
                    // milliseconds since the last report.
                    if (now - last >= 500) {
                        q.progress(e, done, done - lastBytes, now - last, now - start, t.getSize());
                        last = now;
                        lastBytes = done;
                    }
                }
            } catch (Exception ex) {
                // The partial part file is removed before the exception goes on.
                part.delete();
                throw ex;
            }
            // The size check is skipped when the track's size is 0 or less.
            if (t.getSize() > 0 && part.length() != t.getSize()) {
                part.delete();
                throw new Exception("Incomplete download: " + part.length() + " of " + t.getSize() + " bytes");
            }
            dest.getParentFile().mkdirs();
            // No replace option; dest was chosen free by unique.
            Files.move(part.toPath(), dest.toPath());
            // fileCopiedOk gets the new local track built from the saved file and returns "" or a
            // skip reason.
            err = TrackManager.instance.fileCopiedOk(t, local.fileToTrack(dest), remain);
            TransferLog.instance.logTransfer(t, err.length() == 0 ? "Downloaded to " + dest : "Download skipped: " + err);
        } else {
            if (ns.isReadOnly()) throw new Exception("Remote library is read-only");
            // The path below the local media folder lets the remote keep the same layout.
            Track remote = ns.upload(t, relativePath(local, t));
            err = TrackManager.instance.fileCopiedOk(t, remote, remain);
            TransferLog.instance.logTransfer(t, err.length() == 0 ? "Uploaded" : "Upload skipped: " + err);
        }
        // Zero intervals and totalMs make progress send no rate and 100 percent, or 0 when the
        // size is 0.
        q.progress(e, t.getSize(), 0, 0, 0, t.getSize());
        return err;
    }

    /** The folder of the local library for the track's kind. */
    static File musicDir(LocalDirectorySource local, Track t) throws Exception {
        MediaDirectory md = local.getDirectoryPath(t.getKind());
        // With no folder for the kind, the first media folder in iteration order is used.
        if (md == null && !local.getMediaDirectories().isEmpty()) md = local.getMediaDirectories().iterator().next();
        if (md == null) throw new Exception("The local library has no music folder");
        return md.getDir();
    }

    /** The path below its media folder when known in src, else Artist/Album/file name. */
    static String relativePath(LocalDirectorySource src, Track t) {
        String abs = t.getAbsoluteFilePath();
        if (src != null)
            for (MediaDirectory md : src.getMediaDirectories())
                if (abs.startsWith(md.getDirectoryPath())) return abs.substring(md.getDirectoryPath().length());
        // Backslashes become slashes so getName also finds the name in Windows-style paths.
        String name = new File(abs.replace('\\', '/')).getName();
        return Source.validName(t.getArtist(), false) + File.separator + Source.validName(t.getAlbum(), false) + File.separator + Source.validName(name, false);
    }
}
