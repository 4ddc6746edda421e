package ss.tracks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/** The groups of TrackElements: all of them, the tags a sync may change, the tags ffprobe and the tag reader give. */
public class TrackElementManager {
    public static TrackElementManager instance = new TrackElementManager();

    /** the tags a user may choose to keep equal between synchronized tracks (Globals.metaDataToCheck) */
    public static TrackElement[] metaWeCanChange = { TrackElement.kTitle, TrackElement.kArtist, TrackElement.kAlbum,
            TrackElement.kAlbumArtist, TrackElement.kGenre, TrackElement.kTrackNumber, TrackElement.kTrackCount,
            TrackElement.kDiscNumber, TrackElement.kDiscCount, TrackElement.kRating, TrackElement.kComposer,
            TrackElement.kYear, TrackElement.kUnchecked };
    /** what FFProbe.setTrackMeta fills */
    public static TrackElement[] probeTags = { TrackElement.kTitle, TrackElement.kArtist, TrackElement.kAlbum,
            TrackElement.kAlbumArtist, TrackElement.kGenre, TrackElement.kTrackNumber, TrackElement.kDiscNumber,
            TrackElement.kComposer, TrackElement.kYear, TrackElement.kComments, TrackElement.kBitrate, TrackElement.kTime };
    /** what the tag reader (org.jaudiotagger.ToTrack) fills */
    public static TrackElement[] syncTaggerTags = { TrackElement.kTitle, TrackElement.kArtist, TrackElement.kAlbum,
            TrackElement.kAlbumArtist, TrackElement.kGenre, TrackElement.kTrackNumber, TrackElement.kTrackCount,
            TrackElement.kDiscNumber, TrackElement.kDiscCount, TrackElement.kComposer, TrackElement.kYear,
            TrackElement.kComments, TrackElement.kBitrate, TrackElement.kTime };
    public static Collection<TrackElement> elements = Collections.unmodifiableList(Arrays.asList(TrackElement.values()));

    public static Collection<TrackElement> getList() {
        return elements;
    }

    public Collection<TrackElement> getMetaWeCanChange() {
        return Arrays.asList(metaWeCanChange);
    }

    public static TrackElement[] toArray(ArrayList<TrackElement> list) {
        return list.toArray(new TrackElement[0]);
    }
}
