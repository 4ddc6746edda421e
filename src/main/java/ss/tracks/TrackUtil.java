package ss.tracks;

import java.util.ArrayList;

/** Helpers on lists of tracks. */
public class TrackUtil {
    public static Track[] toTrackArray(ArrayList<Track> list) {
        return list.toArray(new Track[0]);
    }

    /** the tracks of the list that belong to the source */
    public static ArrayList<Track> extractBySource(ArrayList<Track> list, int src) {
        ArrayList<Track> out = new ArrayList<Track>();
        for (Track t : list) {
            if (t.sourceID == src)
                out.add(t);
        }
        return out;
    }
}
