/*
 * Holds the window's current track and playlist selection in static lists, which the static
 * setters replace with copies under the class lock. getInstance freezes that state into an object
 * with its own lists, so later selection changes do not alter a snapshot already taken.
 */
package ss.tracks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import ss.playlists.Playlist;

/** The tracks and playlists the user has selected in the window (static), and snapshots of them. */
public class SelectedTracks {
    private static ArrayList<Track> currentTracks = new ArrayList<Track>();
    private static ArrayList<Playlist> currentPlaylists = new ArrayList<Playlist>();

    private final ArrayList<Track> tracks;
    private final ArrayList<Playlist> playlists;

    /** a selection of the given tracks; withPlaylists keeps the playlists selected now */
    public SelectedTracks(Track[] tracks, boolean withPlaylists) {
        // Copied into a new list because Arrays.asList stays backed by the caller's array.
        this.tracks = new ArrayList<Track>(Arrays.asList(tracks));
        // Locks the class because currentPlaylists can be replaced by the static synchronized
        // setters; getInstance already holds this lock, and re-entering it is allowed.
        synchronized (SelectedTracks.class) {
            this.playlists = withPlaylists ? new ArrayList<Playlist>(currentPlaylists) : new ArrayList<Playlist>();
        }
    }

    /** a snapshot of the current selection */
    public static synchronized SelectedTracks getInstance() {
        return new SelectedTracks(currentTracks.toArray(new Track[0]), true);
    }

    public static synchronized void setSelectedPlaylists(ArrayList<Playlist> list) {
        // Copied so later edits to the caller's list do not change the selection.
        currentPlaylists = new ArrayList<Playlist>(list);
    }

    public static synchronized void setSelected(ArrayList<Track> list) {
        currentTracks = new ArrayList<Track>(list);
    }

    public static synchronized void clear() {
        currentTracks = new ArrayList<Track>();
        currentPlaylists = new ArrayList<Playlist>();
    }

    public static synchronized Collection<Track> getSelectedTracks() {
        return new ArrayList<Track>(currentTracks);
    }

    public static synchronized Track firstSelected() {
        return currentTracks.isEmpty() ? null : currentTracks.get(0);
    }

    public Track firstTrack() {
        return tracks.isEmpty() ? null : tracks.get(0);
    }

    /**
     * Returns the snapshot's own list, so edits to it change this snapshot.
     */
    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public Collection<Playlist> getPlaylists() {
        return playlists;
    }

    public Playlist getFirstSelectedPlaylist() {
        return playlists.isEmpty() ? null : playlists.get(0);
    }
}
