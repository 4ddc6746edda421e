package ss.supersync;

import java.util.ArrayList;
import java.util.List;

import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressDialog;
import ss.gui.tables.TrackTable;
import ss.license.LicenseManager;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.util.log.Log;

/** Application actions started from menus and other parts (singleton), with their logger. */
public class EventManager {
    public static EventManager instance;
    public Log logger = Log.getLog("EventManager");

    public EventManager() {
        instance = this;
    }

    /** The licence changed: the demo flag follows it and the window title shows it. */
    public void demoStateChanged() {
        Globals.setDemo(LicenseManager.getInstance().isDemo());
        logger.println("demo=" + Globals.demo);
        final SuperSyncApp app = SuperSyncApp.instance;
        if (app != null)
            SWTAsync.run(new SWTAsync("demoStateChanged") {
                public void task() {
                    if (!app.shell.isDisposed())
                        app.shell.setText(SuperSync.getAppNameAndVersion() + (Globals.demo ? " (Demo)" : ""));
                }
            });
    }

    /**
     * Replaces, on the connected server, the counterpart of each selected local track (its
     * synchronized track) by the local track's file. id is the menu id (77).
     */
    public void actionReplaceTracks(int id) {
        NetSource net = Source.getNetSource();
        int done = 0;
        String err = "";
        if (net == null) err = "Connect to a server first.";
        else
            for (Track local : SelectedTracks.getSelectedTracks()) {
                Track remote = local.isLocal() ? local.getFirstSynchronizedTrack() : null;
                if (remote == null) continue;
                try {
                    net.replaceTrack(remote, local);
                    done++;
                } catch (Exception e) {
                    logger.report(e, "Replace " + local);
                    err = e.getMessage();
                }
            }
        logger.println("actionReplaceTracks(" + id + "): replaced " + done);
        if (err.length() > 0) MessageBoxFactory.showError(null, "Replace Remote Track", err);
    }

    /** Logs what the selection and the libraries hold. */
    public void debugAction() {
        logger.println("selected=" + SelectedTracks.getSelectedTracks().size() + " local=" + Source.hasLocal() + " remote="
            + Source.hasRemote());
    }

    /** Lists these tracks in the track list. */
    public void showTracks(List<Track> tracks) {
        if (TrackTable.instance != null) TrackTable.instance.displayTracksAsync(tracks);
        else logger.println("showTracks: " + tracks.size() + " tracks");
    }

    /** Makes a playlist of the selected tracks of that source. */
    public void createPlaylistFromSelection(int src) {
        ArrayList<Track> tracks = new ArrayList<Track>();
        for (Track t : SelectedTracks.getSelectedTracks())
            if (t.sourceID == src) tracks.add(t);
        Playlist p = new Playlist(src);
        p.setName("Selection " + new java.text.SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new java.util.Date()));
        p.setTracks(tracks);
        PlaylistManager.instance.putPlaylist(p, null);
    }

    /** The remote library opened: its artwork cache loads in a progress dialog. */
    public void loadArtworkCache(NetSource ns) {
        ProgressDialog.doProgressTaskIgnoreErrors(null, new ArtworkCacheTask(this, "Artwork of " + ns, ns));
    }
}
