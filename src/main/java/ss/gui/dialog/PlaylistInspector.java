/*
 * Fills the inspector text with one summary line per playlist. Button 0 walks the playlists of
 * sources 0 and 1; button 1 walks the selected playlists, each followed by its numbered tracks.
 */
package ss.gui.dialog;

import ss.gui.SWTAsync;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.tracks.SelectedTracks;

/** Debug window listing the playlists of both libraries, or the selected ones, with their tracks. */
public class PlaylistInspector extends InspectDialog {
    static final String[] kButtons = {"All Playlists", "Selected Playlists"};

    PlaylistInspector() {
        super("Playlist Inspector");
    }

    /** Opens the window on the display thread, showing all playlists. */
    public static void show() {
        // The window is built in the constructor, so it has to be created on the display thread;
        // the first command then fills the fresh text.
        SWTAsync.run(new SWTAsync("PlaylistInspector") {
            public void task() {
                new PlaylistInspector().doCommand(0);
            }
        });
    }

    public int numButtons() {
        return kButtons.length;
    }

    public String getButtonName(int i) {
        return kButtons[i];
    }

    public void doCommand(int i) {
        if (i == 0) {
            for (int src = 0; src < 2; src++) {
                appendLine("Source " + src + ":");
                for (Playlist p : PlaylistManager.instance.getPlaylists(src))
                    appendLine(describe(p));
            }
        } else {
            SelectedTracks st = SelectedTracks.getInstance();
            // With no selection, or none holding playlists, the text stays empty.
            if (st != null && st.getPlaylists() != null)
                for (Playlist p : st.getPlaylists()) {
                    appendLine(describe(p));
                    // Tracks are numbered from 1.
                    for (int x = 0; x < p.length(); x++)
                        appendLine("   " + (x + 1) + ". " + p.getTrackAt(x));
                }
        }
    }

    static String describe(Playlist p) {
        Playlist sync = p.getSyncPlaylist();
        // Example: a folder Rock with 12 tracks, 0 missing, parent Music and synced with Rock2
        // gives "  [folder] Rock tracks=12 missing=0 parent=Music synced with Rock2".
        return "  " + (p.isFolder() ? "[folder] " : "") + p.getName() + " tracks=" + p.length() + " missing=" + p.missing
            + (p.hasParent() ? " parent=" + p.parent().getName() : "") + (sync != null ? " synced with " + sync.getName() : "");
    }
}
