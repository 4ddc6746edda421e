package ss.tracks;

import java.io.*;

/** One proposed rescan action on a track or a file; done when doit stays set. */
public class TrackTodoItem {
    public TrackTodoAction action;
    public Track track;
    public Track otherTrack;
    /** the file of a file item; other data an action needs */
    public Object data;
    public boolean doit = true;

    public TrackTodoItem(Track t, TrackTodoAction action) {
        this.track = t;
        this.action = action;
    }

    public TrackTodoItem(File f, TrackTodoAction action) {
        this.data = f;
        this.action = action;
    }

    @Override
    public String toString() {
        return action + " " + (track != null ? track.toString() : String.valueOf(data));
    }
}
