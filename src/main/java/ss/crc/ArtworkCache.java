package ss.crc;

import ss.net.Client;
import ss.platform.IProgress;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;

/**
 * The artwork images of a source's albums: the picture files found beside its tracks' files, or for a
 * remote library the embedded artwork of each album's first track that has one, fetched into tmp/artwork/site.
 */
public class ArtworkCache {
    static final String[] NAMES = { "cover.jpg", "folder.jpg", "cover.png", "folder.png", "AlbumArt.jpg" };
    final Source source;
    /** folder of tracks (remote: album name) -> its artwork file */
    final HashMap<Object, File> art = new HashMap<Object, File>();

    public ArtworkCache(Source source) {
        this.source = source;
    }

    /** Looks for an artwork file in the folder of every track of the source. */
    public void scan(IProgress p) throws InterruptedException {
        art.clear();
        if (source instanceof NetSource) {
            fetch((NetSource) source, p);
            return;
        }
        for (Track t : TrackManager.instance.getTracks(source.srcID)) {
            File f = t.getFileExists();
            File dir = f == null ? null : f.getParentFile();
            if (dir == null || art.containsKey(dir)) continue;
            for (String n : NAMES) {
                File a = new File(dir, n);
                if (a.isFile()) {
                    art.put(dir, a);
                    break;
                }
            }
        }
        if (p != null) p.println("Artwork found in " + art.size() + " folder(s).");
    }

    /** Asks the server for the artwork of each album's tracks until one has it; stops when p is canceled. */
    void fetch(NetSource ns, IProgress p) throws InterruptedException {
        File dir = new File(Globals.getTempDir(), "artwork/" + ns.getSite().getName().replaceAll("[^\\w.-]", "_"));
        dir.mkdirs();
        for (Track t : TrackManager.instance.getTracks(ns.srcID)) {
            if (p != null && p.canceled()) break;
            if (!t.hasAlbum() || art.containsKey(t.getAlbum())) continue;
            File f = new File(dir, t.getUID() + ".img");
            try (InputStream in = Client.get(ns.getSite(), "cmd=artwork&uid=" + t.getUID())) {
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                art.put(t.getAlbum(), f);
                if (p != null) p.println("Artwork of " + t.getAlbum());
            } catch (IOException e) { // this track has none (404): the album's next track is asked
            }
        }
        if (p != null) p.println("Artwork of " + art.size() + " album(s) in " + dir);
    }

    @Override
    public String toString() {
        return "artwork of " + source + ": " + art.size() + " image(s)";
    }
}
