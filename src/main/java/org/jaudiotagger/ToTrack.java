package org.jaudiotagger;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.reference.GenreTypes;

import ss.tracks.Track;
import ss.tracks.TrackElement;

/** The project's tag reader ("sync tagger"): reads a media file's tags with jaudiotagger into a Track. */
public class ToTrack {
    /** jaudiotagger reports every frame it reads at INFO; kept here so the setting is not collected */
    private static final Logger jatLog = Logger.getLogger("org.jaudiotagger");
    static {
        jatLog.setLevel(Level.WARNING);
    }

    private static final FieldKey[] keys = { FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.ALBUM_ARTIST,
            FieldKey.GENRE, FieldKey.TRACK, FieldKey.TRACK_TOTAL, FieldKey.DISC_NO, FieldKey.DISC_TOTAL,
            FieldKey.COMPOSER, FieldKey.YEAR, FieldKey.COMMENT };
    private static final TrackElement[] elements = { TrackElement.kTitle, TrackElement.kArtist, TrackElement.kAlbum,
            TrackElement.kAlbumArtist, TrackElement.kGenre, TrackElement.kTrackNumber, TrackElement.kTrackCount,
            TrackElement.kDiscNumber, TrackElement.kDiscCount, TrackElement.kComposer, TrackElement.kYear,
            TrackElement.kComments };

    /** a new track of the source for the file, its tags read */
    public static Track createTrack(int src, File f) {
        Track t = new Track();
        t.setSource(src);
        t.setFile(f);
        readTags(f, t);
        return t;
    }

    /**
     * Fills the track from the file: size, date, play time, bit rate and tags. A tag the file lacks
     * is cleared; the title falls back to the file name. A file jaudiotagger cannot read keeps only
     * the file facts and that title.
     */
    public static void readTags(File f, Track t) {
        t.setMeta(TrackElement.kSize, f.length());
        t.setMeta(TrackElement.kFileDateModified, f.lastModified());
        String title = "";
        try {
            AudioFile af = AudioFileIO.read(f);
            AudioHeader h = af.getAudioHeader();
            if (h != null) {
                t.setMeta(TrackElement.kTime, h.getTrackLength() * 1000);
                t.setMeta(TrackElement.kBitrate, (int) h.getBitRateAsNumber());
            }
            Tag tag = af.getTag();
            for (int x = 0; x < keys.length; x++) {
                String v = tag == null ? "" : text(tag, keys[x]);
                if (elements[x].isInteger())
                    t.setMeta(elements[x], number(v));
                else
                    t.setMeta(elements[x], elements[x] == TrackElement.kGenre ? genre(v) : v);
            }
            title = t.getTitle();
        } catch (Exception e) {
            jatLog.fine("no tags read from " + f + ": " + e);
        }
        if (title.length() == 0) {
            String n = f.getName();
            t.setMeta(TrackElement.kTitle, n.lastIndexOf('.') > 0 ? n.substring(0, n.lastIndexOf('.')) : n);
        }
    }

    private static String text(Tag tag, FieldKey k) {
        try {
            String v = tag.getFirst(k);
            return v == null ? "" : v.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /** the leading number of the text ("3/12" gives 3, "2001-05-04" gives 2001), null when none */
    private static Integer number(String v) {
        int x = 0;
        while (x < v.length() && x < 9 && Character.isDigit(v.charAt(x)))
            x++;
        return x == 0 ? null : Integer.parseInt(v.substring(0, x));
    }

    /** ID3 genre numbers ("17" or "(17)") become their names */
    private static String genre(String v) {
        if (v.matches("\\(?\\d{1,3}\\)?")) {
            String name = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(v.replaceAll("\\D", "")));
            if (name != null)
                return name;
        }
        return v;
    }
}
