package ss.queues;

import ss.tracks.Track;

/** One queued track copy: the track, the direction, and what happened to it. */
public class TrackQueueEntry {
    public final Track track;
    public final int direction;
    String message;

    public TrackQueueEntry(Track track, int direction) {
        this.track = track;
        this.direction = direction;
        this.message = (direction == 0 ? "Download: " : "Upload: ") + track;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String m) {
        message = m;
    }
}
