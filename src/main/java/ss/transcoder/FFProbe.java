package ss.transcoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.util.log.DebugLog;

/** Runs ffprobe (FFProbePath) on a media file and puts what it reports into a track's meta. */
public class FFProbe {
    public static String FFProbePath;

    /** ffprobe's tag names (lowercased) and the elements they fill */
    private static final String[] tagNames = { "title", "artist", "album", "album_artist", "genre", "track", "disc",
            "composer", "date", "comment" };
    private static final TrackElement[] tagElements = { TrackElement.kTitle, TrackElement.kArtist, TrackElement.kAlbum,
            TrackElement.kAlbumArtist, TrackElement.kGenre, TrackElement.kTrackNumber, TrackElement.kDiscNumber,
            TrackElement.kComposer, TrackElement.kYear, TrackElement.kComments };

    private final File file;

    public FFProbe(File file) {
        this.file = file;
    }

    /**
     * Runs `ffprobe -show_format -show_streams` and sets the tags found (format and stream TAG:
     * lines), the play time (duration, seconds) and the bit rate (bit_rate, bit/s) on the track.
     * When ffprobe cannot run, the reason is logged and the track is left as it was.
     */
    public void setTrackMeta(Track t) {
        Map<String, String> out;
        try {
            out = probe();
        } catch (Exception e) {
            DebugLog.println("ffprobe failed on " + file + ": " + e);
            return;
        }
        for (int x = 0; x < tagNames.length; x++) {
            String v = out.get("tag:" + tagNames[x]);
            if (v == null)
                continue;
            if (tagElements[x].isInteger())
                v = v.replaceAll("^(\\d+).*", "$1");
            t.setMeta(tagElements[x], v);
        }
        if (out.containsKey("duration"))
            t.setMeta(TrackElement.kTime, (int) Math.round(Double.parseDouble(out.get("duration")) * 1000));
        if (out.containsKey("bit_rate"))
            t.setMeta(TrackElement.kBitrate, (int) (Long.parseLong(out.get("bit_rate")) / 1000));
    }

    /** key=value lines of ffprobe, keys lowercased; the format section's values win over the streams' */
    private Map<String, String> probe() throws IOException, InterruptedException {
        if (!hasProbe())
            throw new IOException("ffprobe not found: " + FFProbePath);
        Process p = new ProcessBuilder(FFProbePath, "-v", "quiet", "-show_format", "-show_streams", file.getAbsolutePath())
                .redirectErrorStream(true).start();
        Map<String, String> out = new HashMap<String, String>();
        boolean inFormat = false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null;) {
                if (line.startsWith("[")) {
                    inFormat = line.equals("[FORMAT]");
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq <= 0 || line.endsWith("=N/A"))
                    continue;
                String k = line.substring(0, eq).toLowerCase();
                if (inFormat || !out.containsKey(k))
                    out.put(k, line.substring(eq + 1).trim());
            }
        }
        p.waitFor();
        return out;
    }

    /** prints the ffprobe tags this class maps and the element each fills */
    public static void getTagTypes() {
        for (int x = 0; x < tagNames.length; x++)
            System.out.println(tagNames[x] + " -> " + tagElements[x]);
    }

    /** a new track of the source for the file, filled by ffprobe; null when there is no ffprobe */
    public static Track createTrack(int src, File f) {
        if (!hasProbe())
            return null;
        Track t = new Track();
        t.setSource(src);
        t.setFile(f);
        t.setMeta(TrackElement.kSize, f.length());
        t.setMeta(TrackElement.kFileDateModified, f.lastModified());
        new FFProbe(f).setTrackMeta(t);
        return t;
    }

    public static boolean hasProbe() {
        return FFProbePath != null && new File(FFProbePath).canExecute();
    }
}
