package ss.crc;

import ss.platform.IProgress;
import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import java.io.*;
import java.util.*;

/** The artwork images of a source's albums: the picture files found beside its tracks' files. */
public class ArtworkCache {
    static final String[] NAMES = { "cover.jpg", "folder.jpg", "cover.png", "folder.png", "AlbumArt.jpg" };
    final Source source;
    /** folder of tracks -> its artwork file */
    final HashMap<File, File> art = new HashMap<File, File>();

    public ArtworkCache(Source source) {
        this.source = source;
    }

    /** Looks for an artwork file in the folder of every track of the source. */
    public void scan(IProgress p) throws InterruptedException {
        art.clear();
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
}
