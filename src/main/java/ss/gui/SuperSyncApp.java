/*
 * Starts the desktop app and builds its main window, then runs the SWT event loop until the window
 * closes. start performs the startup steps in a fixed order: platform, CommandLine, settings
 * folders, EventManager, window, then the background library load. Every widget change made from
 * worker threads (status text, playlist tables, filter results) goes through SWTAsync, so
 * background work never touches widgets directly. The static instance, set by the constructor, is
 * how posted tasks and other classes reach the window. Menu items carry Runnables that
 * widgetSelected runs on the display thread or on a thread of their own; the Login and Preferences
 * dialogs are nested classes.
 */
package ss.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

import ss.filters.IFilterChangeListener;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.dialog.AboutDialog;
import ss.gui.dialog.ActivateDialog;
import ss.gui.dialog.RescanOptionsDialog;
import ss.gui.menu.AppMenu;
import ss.gui.menu.DebugMenu;
import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressTask;
import ss.gui.properties.DebugProperties;
import ss.gui.properties.NetworkProperties;
import ss.gui.properties.PropertyPage;
import ss.gui.properties.ScheduleProperties;
import ss.gui.tables.DaapSiteTable;
import ss.gui.tables.PlaylistTable;
import ss.gui.tables.TrackTable;
import ss.gui.trees.FilterTree;
import ss.platform.Platform;
import ss.playlists.M3UManager;
import ss.playlists.Playlist;
import ss.playlists.PlaylistSimilarity;
import ss.playlists.PlaylistSyncManager;
import ss.queues.QueueListener;
import ss.queues.TrackQueue;
import ss.queues.TrackQueueEntry;
import ss.server.DaapSite;
import ss.server.SiteManager;
import ss.sources.LocalDirectorySource;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.sources.SourceManager;
import ss.sources.rescan.IRescanner;
import ss.sources.rescan.LocalRescanner;
import ss.sources.rescan.NetworkRescanner;
import ss.sources.rescan.RescanOptions;
import ss.supersync.CommandLine;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.TTableID;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.util.log.DebugLog;
import ss.util.shop.PaintShop;
import ss.util.shop.xml;

/**
 * The desktop app. main runs CommandLine's start (startupProcess, createApp, postStartup), opens
 * the local library (the folder given as first argument, or the saved etc/local.dat), shows the
 * licence message and one window: menus (AppMenu), the FilterTree, the track list and the two
 * PlaylistTables comparing the selected playlist with its counterpart; it runs until quit.
 */
public class SuperSyncApp implements SelectionListener {
    /**
     * Set by the constructor before any widget is built, so tasks posted during startup (the
     * licence message) can find the shell.
     */
    public static SuperSyncApp instance;

    public final Display display;
    public final Shell shell;
    public FilterTree filterTree;
    public TrackTable trackTable;
    /**
     * Two tables in one two-column grid; each is built with its own index, 0 or 1, and both
     * receive the same PlaylistSimilarity in showPlaylist.
     */
    public final PlaylistTable[] playlistTables = new PlaylistTable[2];
    Label status;
    /** The options of the last rescan dialog. */
    RescanOptions rescanOptions;

    /**
     * The exit code is 0 after a normal close and -1 when startup or the event loop throws; either
     * way the process ends here.
     */
    public static void main(String[] args) {
        try {
            start(args).runUntilQuit();
            System.exit(0);
        } catch (Throwable th) {
            DebugLog.report(th, "SuperSync failed");
            System.exit(-1);
        }
    }

    /** CommandLine's start, the window, the local library and the licence message (posted). */
    public static SuperSyncApp start(String[] args) throws Exception {
        // The platform is initialised before CommandLine is created, since the startup steps that
        // follow depend on it.
        Platform.initPlatform();
        CommandLine cl = new CommandLine();
        cl.startupProcess(args);
        cl.createApp();
        cl.postStartup(args);
        // With -clean, postStartup has removed the log, temp and sites folders, so they are
        // created again before anything writes to them.
        if (Arrays.asList(args).contains("-clean")) // postStartup deleted them: make them again, as startupProcess does
            for (File d : new File[] {Globals.getLogDir(), Globals.getTempDir(), Globals.getSitesDir()}) d.mkdirs();
        // An empty playlist folder setting means none was configured: a playlists folder under the
        // working folder is created and used instead.
        if (Globals.getInstance().getPlaylistDir().length() == 0) { // the headless start's last resort
            File lists = new File(Globals.getWorkingDir(), "playlists");
            lists.mkdirs();
            M3UManager.instance.setM3uDirectory(lists);
        }
        // The EventManager must exist before the window, because connect later calls
        // EventManager.instance.loadArtworkCache.
        new EventManager();
        SuperSyncApp app = new SuperSyncApp();
        app.openLocal();
        // Posted instead of shown directly, so the message appears once the event loop dispatches,
        // after the window is open.
        SWTAsync.run(new SWTAsync("licence message") {
            public void task() {
                ActivateDialog.showLicenseMessage(instance.shell);
            }
        });
        return app;
    }

    /**
     * Builds the whole window on the calling thread, which must be the display thread; the shell
     * is opened at the end.
     */
    SuperSyncApp() {
        instance = this;
        // Display.getCurrent gives the display of the calling thread, so the app must be
        // constructed on the thread that owns it.
        display = Display.getCurrent();
        try {
            File prefs = Globals.getInstance().getPrefsFile();
            // GUI settings are loaded before any widget is built, so the status tile and saved
            // bounds used below are already in Globals; a failure is reported and the defaults are
            // kept.
            if (prefs.exists()) Globals.getInstance().loadGUISettings(new xml(prefs));
        } catch (Throwable th) {
            DebugLog.report(th, "Unable to read the window settings");
        }
        shell = new Shell(display);
        shell.setImages(PaintShop.getAppIconList());
        shell.setLayout(new GridLayout(1, false));
        updateTitle();
        new AppMenu(shell, this);

        // The left part of the window holds the filter tree; the right part is split vertically
        // between the track list and the playlist pair.
        SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
        sash.setLayoutData(new GridData(GridData.FILL_BOTH));
        filterTree = new FilterTree(sash);
        // The tree listens to SourceManager, so libraries that are opened or closed later show up
        // in it.
        SourceManager.instance.addSourceListener(filterTree);
        SashForm right = new SashForm(sash, SWT.VERTICAL);
        trackTable = new TrackTable(right);
        Composite lists = new Composite(right, SWT.NONE);
        lists.setLayout(new GridLayout(2, true));
        for (int x = 0; x < 2; x++) {
            playlistTables[x] = new PlaylistTable(lists, x);
            playlistTables[x].init();
            playlistTables[x].getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        }
        // The left pane gets a quarter of the width; on the right the track list gets 65% of the
        // height and the playlist pair 35%.
        sash.setWeights(new int[] {25, 75});
        right.setWeights(new int[] {65, 35});
        status = new Label(shell, SWT.NONE);
        status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        status.setBackgroundImage(PaintShop.getImage(Globals.getInstance().getStatusTile()));

        TrackFilterManager.getInstance().addListener(new IFilterChangeListener() {
            public void filtersChanged(TTableID clicked, Collection<TrackFilter> filters, HashSet<TrackFilter> changed,
                    ArrayList<Track> tracks) {
                // A null track list means no new result, so the table keeps showing what it had.
                if (tracks != null) trackTable.displayTracksAsync(tracks);
            }

            public void filtersChanging(TTableID clicked, Collection<TrackFilter> filters) {
            }
        });
        filterTree.getTree().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Selection events can arrive for items that are already disposed or for non-item
                // widgets; both are ignored, as are tree items that map to no playlist.
                if (e.item instanceof TreeItem && !e.item.isDisposed()) {
                    Playlist p = filterTree.getPlaylist((TreeItem) e.item);
                    if (p != null) showPlaylist(p);
                }
            }
        });
        // Runs before the shell is disposed, while the widgets still hold their sizes and state to
        // be saved.
        shell.addListener(SWT.Close, e -> {
            Globals.getInstance().saveBounds(shell, Globals.kMainWin);
            filterTree.saveToGlobals();
            trackTable.saveWidths();
        });
        // 1100x700 is the default size; restoreBounds replaces it when saved bounds exist.
        shell.setSize(1100, 700);
        Globals.getInstance().restoreBounds(shell, Globals.kMainWin);
        shell.open();
    }

    /** Runs the window until it closes, then quits the program (saving the libraries and settings). */
    public void runUntilQuit() {
        // Standard SWT loop: dispatch pending events, sleep when none; once the shell is gone the
        // display is disposed and CommandLine.quit saves and ends the program.
        while (!shell.isDisposed())
            if (!display.readAndDispatch()) display.sleep();
        display.dispose();
        CommandLine.instance.quit();
    }

    void updateTitle() {
        shell.setText(SuperSync.getAppNameAndVersion() + (isDemo() ? " (Demo)" : ""));
    }

    /** Shows a line in the status bar (from any thread). */
    public void setStatus(final String s) {
        // Callable from any thread; the disposed check matters because the window can close
        // between posting the task and its run.
        SWTAsync.run(new SWTAsync("status") {
            public void task() {
                if (!status.isDisposed()) status.setText(s);
            }
        });
    }

    /** Opens the local library in the background: the folder of the first argument, or etc/local.dat. */
    void openLocal() {
        // The index file is used in both cases: it is loaded as is, or passed when creating a
        // source from a folder.
        final File index = Globals.getInstance().getLocalDataFile();
        final String folder = GUI.userArgs;
        // Returns without starting a thread when no folder was given and either default loading is
        // off or the index file is missing. Example: no folder, default loading on, index present
        // gives loadSource(0, index).
        if (folder == null && !(Globals.getInstance().isLoadDefaultLibrary() && index.exists())) return;
        new Thread("open local library") {
            public void run() {
                try {
                    setStatus("Loading library...");
                    // A folder argument builds a fresh local source from that folder; otherwise
                    // the saved index is loaded as source 0.
                    if (folder != null) SourceFactory.createLocalSource(new File(folder), index);
                    else SourceFactory.loadSource(0, index);
                    LocalDirectorySource l = Source.getLocal();
                    setStatus(l == null ? "No local library" : "Local library: " + l.getShortDesc());
                    showAll();
                    // With the command-line rescan flag, a rescan that both adds and removes
                    // tracks starts at once; demo mode only previews its results.
                    if (l != null && SuperSync.instance.rescanCLI) {
                        RescanOptions o = new RescanOptions();
                        o.add = o.remove = true;
                        o.previewResults = isDemo();
                        startRescan(l, o);
                    }
                } catch (Throwable th) {
                    DebugLog.report(th, "Unable to open the local library");
                    MessageBoxFactory.showError(null, "Unable to open the local library: " + th.getMessage());
                }
            }
        }.start();
    }

    /**
     * Returns the resource paths of four classes under /ss/license, as a new array on each call.
     */
    public static String[] getcheck() {
        return new String[] {"/ss/license/LicenseManagerImpl.class", "/ss/license/LicenseManager.class",
            "/ss/license/License.class", "/ss/license/Activate.class"};
    }

    public boolean isDemo() {
        return Globals.demo;
    }

    public SelectedTracks getSelected() {
        return SelectedTracks.getInstance();
    }

    public void playTracks(Track[] tracks) {
        // Null or empty arrays are ignored; otherwise playback starts at the first track.
        if (tracks != null && tracks.length > 0) SuperSync.instance.player.play(tracks, 0);
    }

    /** Shows in the status bar what is wrong with the open libraries, if anything. */
    public void quickValidate() {
        LocalDirectorySource l = Source.getLocal();
        // No local library yields an empty string, which shows the same "Checking library..." text
        // as a library with nothing wrong.
        String v = l == null ? "" : l.quickValidate();
        setStatus(v.length() > 0 ? "Library problem: " + v : "Checking library...");
    }

    /** Lists every track of the open libraries. */
    public void showAll() {
        // An empty filter list with the show-all table id asks the filter manager for every track;
        // the result reaches the track table through the listener added in the constructor.
        TrackFilterManager.getInstance().tableClicked(TTableID.kShowAllTracks, new ArrayList<TrackFilter>());
    }

    /** Menu items: runs the Runnable the item carries, on the display thread when marked "gui", else on a thread of its own. */
    public void widgetSelected(SelectionEvent e) {
        // Only menu items carry a Runnable in their data; selections from other widgets and items
        // without one do nothing.
        if (!(e.widget instanceof MenuItem)) return;
        final MenuItem item = (MenuItem) e.widget;
        final Runnable r = (Runnable) item.getData();
        if (r == null) return;
        // Items marked "gui" and DebugMenu.SWTRunnable instances touch widgets, so they run here
        // on the display thread; all others run on a new thread named after the item text so the
        // window stays responsive.
        if (item.getData("gui") != null || r instanceof DebugMenu.SWTRunnable) r.run();
        else new Thread(r, item.getText()).start();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /** Shows the playlist beside its counterpart in the playlist tables (from any thread). */
    public void showPlaylist(Playlist p) {
        // One PlaylistSimilarity is built and given to both tables; setPlaylistAsync lets this be
        // called off the display thread.
        PlaylistSimilarity sim = new PlaylistSimilarity(p);
        for (PlaylistTable t : playlistTables)
            t.setPlaylistAsync(sim);
        setStatus(p.getName() + ": " + PlaylistSyncManager.instance.canSyncString(p));
    }

    /** Opens the rescan dialog on the local (or remote) library and runs the rescan it asks for. */
    public void rescan(boolean remote) {
        Source src = remote ? Source.getNetSource() : Source.getLocal();
        if (src == null) {
            MessageBoxFactory.showError(shell, remote ? "Connect to a server first." : "No local library is open.");
            return;
        }
        // The options survive between dialogs, so the user's last choices reappear; the first
        // time, adding and removing are both preselected.
        if (rescanOptions == null) {
            rescanOptions = new RescanOptions();
            rescanOptions.add = rescanOptions.remove = true;
        }
        // In demo mode preview is forced on every time, even if the user turned it off in an
        // earlier dialog.
        if (isDemo()) rescanOptions.previewResults = true;
        RescanOptionsDialog d = new RescanOptionsDialog(shell, src, rescanOptions);
        // The dialog edits rescanOptions in place; a rescan starts only on OK and when at least
        // one action is chosen.
        if (d.open() == Dialog.OK && rescanOptions.hasActions()) startRescan(src, rescanOptions);
    }

    /** Runs a rescan of the source in a progress dialog (local ones log to logs/rescan_log.txt). */
    public ProgressDialog startRescan(Source src, RescanOptions o) {
        // A non-null rescanThread marks a rescan in progress on this source; a second one is
        // refused and null is returned.
        if (src.rescanThread != null) {
            MessageBoxFactory.showError(shell, "A rescan of this library is running.");
            return null;
        }
        // Network sources get a NetworkRescanner; every other source is cast to
        // LocalDirectorySource.
        IRescanner r = src instanceof NetSource ? new NetworkRescanner((NetSource) src, o)
            : new LocalRescanner((LocalDirectorySource) src, o);
        // The rescanner is stored before the progress dialog starts it, so a second request made
        // meanwhile is refused.
        src.rescanThread = r;
        return ProgressDialog.doProgressTask(null, r, true);
    }

    /** Queues the selected tracks for copying to the other library. */
    public void copySelected() {
        Collection<Track> sel = SelectedTracks.getSelectedTracks();
        // Copying needs both a selection and an open remote library.
        if (sel == null || sel.isEmpty() || Source.getRemote() == null) {
            MessageBoxFactory.showError(shell, "Select tracks and connect to a server first.");
            return;
        }
        ArrayList<Track> up = new ArrayList<Track>(), down = new ArrayList<Track>();
        // Local tracks go to the upload list, all others to the download list. Example: 3 local
        // and 2 remote tracks give "Queued 3 upload(s), 2 download(s)".
        for (Track t : sel)
            (t.isLocal() ? up : down).add(t);
        // The listener is created and added to both queues once, on the first copy, so later
        // copies do not register it again.
        if (copyStatus == null) {
            copyStatus = new QueueListener() {
                public void itemAdded(TrackQueueEntry e) { }
                public void itemRemoved(TrackQueueEntry e) { }
                public void pauseChanged(TrackQueue q) { }
                public void startCopy(TrackQueueEntry e) { }
                public void copyProgress(TrackQueueEntry e, long a, long b, long c, long d, String r, double p, String m) { }
                // Errors and skips show the entry's message; only these three events update the
                // status bar, all others are ignored.
                public void copyError(TrackQueueEntry e) { setStatus(e.getMessage()); }
                public void copySkipped(TrackQueueEntry e) { setStatus(e.getMessage()); }
                public void copyFinished(TrackQueueEntry e) { setStatus("Copied " + e.track); }
            };
            SuperSync.instance.uploadQueue.addQueueListener(copyStatus);
            SuperSync.instance.downloadQueue.addQueueListener(copyStatus);
        }
        if (up.size() > 0) SuperSync.instance.uploadQueue.add(up);
        if (down.size() > 0) SuperSync.instance.downloadQueue.add(down);
        setStatus("Queued " + up.size() + " upload(s), " + down.size() + " download(s)");
    }

    /** Shows each copy's outcome (a refused upload's reason) in the status bar. */
    QueueListener copyStatus;

    /**
     * Returns the first selected playlist, or shows an error and returns null, so callers only
     * need to check for null.
     */
    Playlist selectedPlaylist() {
        SelectedTracks st = SelectedTracks.getInstance();
        Playlist p = st == null ? null : st.getFirstSelectedPlaylist();
        if (p == null) MessageBoxFactory.showError(shell, "Select a playlist first.");
        return p;
    }

    /** Syncs the selected playlist to the other library (PlaylistSyncManager). */
    public void syncSelectedPlaylist() {
        final Playlist p = selectedPlaylist();
        if (p == null) return;
        ArrayList<Playlist> l = new ArrayList<Playlist>();
        l.add(p);
        // An empty reason means the sync is allowed; any other text is shown and nothing runs.
        String why = PlaylistSyncManager.instance.canSync(l);
        if (why.length() > 0) {
            MessageBoxFactory.showError(shell, why);
            return;
        }
        ProgressDialog.doProgressTask(shell, new ProgressTask("Sync playlist " + p.getName()) {
            public void run() {
                try {
                    // The task passes itself, so the sync can report progress into the dialog; a
                    // thrown exception is recorded on the task through setError.
                    PlaylistSyncManager.instance.syncPlaylist(p, this);
                    println("Done: " + PlaylistSyncManager.instance.canSyncString(p));
                    // Refreshes the playlist tables and status line with the state after the sync.
                    showPlaylist(p);
                } catch (Exception e) {
                    setError(e);
                }
            }
        }, true);
    }

    /** Deletes the selected playlist when PlaylistSyncManager allows it, else says why not. */
    public void deleteSelectedPlaylist() {
        final Playlist p = selectedPlaylist();
        if (p == null) return;
        String why = PlaylistSyncManager.instance.canDelete(p);
        if (why.length() > 0) {
            MessageBoxFactory.showError(shell, "Cannot delete " + p.getName() + ": " + why);
            return;
        }
        ProgressDialog.doProgressTask(shell, new ProgressTask("Delete playlist " + p.getName()) {
            public void run() {
                try {
                    // A non-empty result is a failure reason; it is thrown so the catch below
                    // records it through setError like any other error.
                    String r = PlaylistSyncManager.instance.deletePlaylist(p, this);
                    if (r.length() > 0) throw new Exception(r);
                    println("Deleted " + p.getName());
                } catch (Exception e) {
                    setError(e);
                }
            }
        }, true);
    }

    public void activate() {
        ActivateDialog.activate(shell);
    }

    public void about() {
        AboutDialog.show(shell);
    }

    public void disconnect() {
        // Does nothing when no remote library is open.
        Source r = Source.getRemote();
        if (r != null) SourceManager.instance.closeSource(r);
    }

    /** The sites window: known servers (DaapSiteTable), a row to add one; double-click connects. */
    public Shell openSites() {
        // A four-column grid: the sites table spans the first row, and the Host label, host field,
        // port field and Add button fill the second.
        final Shell s = new Shell(shell, SWT.DIALOG_TRIM | SWT.RESIZE);
        s.setText("Connect to Server");
        s.setLayout(new GridLayout(4, false));
        final DaapSiteTable sites = new DaapSiteTable(s);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 4;
        gd.heightHint = 200;
        sites.getTable().setLayoutData(gd);
        sites.populateData();
        new Label(s, SWT.NONE).setText("Host:");
        final Text host = new Text(s, SWT.BORDER);
        host.setText("localhost");
        host.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        final Text port = new Text(s, SWT.BORDER);
        // The port field starts with this app's own listen port.
        port.setText("" + Globals.getInstance().listenPort);
        Button add = new Button(s, SWT.PUSH);
        add.setText("Add");
        add.addListener(SWT.Selection, e -> {
            try {
                // The host text serves as both the site's name and its host; the port is trimmed
                // before parsing and a bad number shows an error without adding anything.
                SiteManager.instance.addSite(host.getText(), host.getText(), Integer.parseInt(port.getText().trim()));
                sites.populateData();
            } catch (NumberFormatException ex) {
                MessageBoxFactory.showError(s, "Bad port: " + port.getText());
            }
        });
        sites.getTable().addListener(SWT.DefaultSelection, e -> {
            DaapSite site = sites.getFirstSelected();
            // Double-clicking a site closes the window only when the user confirms the login;
            // whether the connection then works is reported later by connect.
            if (site != null && connect(site)) s.close();
        });
        s.pack();
        s.open();
        return s;
    }

    /** Asks user and password and connects to the site in the background; false when the user cancels. */
    public boolean connect(final DaapSite site) {
        final Login login = new Login(shell, site);
        // The login dialog is modal on the display thread; only the network work runs on the new
        // thread below.
        if (login.open() != Dialog.OK) return false;
        setStatus("Connecting to " + site.getName() + "...");
        new Thread("connect " + site.getName()) {
            public void run() {
                try {
                    NetSource ns = NetSource.connect(site, login.user, login.pass);
                    // The table is refreshed with the tree's current filters on the display
                    // thread, so it now includes the new remote library's tracks.
                    SWTAsync.run(new SWTAsync("show both libraries") {
                        public void task() {
                            TrackFilterManager.getInstance().tableClicked(TTableID.kFilterTree, filterTree.getSelectedFilters());
                        }
                    });
                    EventManager.instance.loadArtworkCache(ns);
                    setStatus("Connected to " + site.getName());
                } catch (Exception e) {
                    DebugLog.report(e, "connect " + site);
                    setStatus("Not connected");
                    // Any failure leaves "Not connected" in the status bar and shows the error
                    // message, with no parent shell since this runs off the display thread.
                    MessageBoxFactory.showError(null, "Unable to connect to " + site.getName(), "" + e.getMessage());
                }
            }
        }.start();
        // True means only that the user confirmed the login; the connection itself completes or
        // fails in the background.
        return true;
    }

    /** Asks the user name and password for a site. */
    static class Login extends Dialog {
        final DaapSite site;
        Text userText, passText;
        /**
         * Empty until OK is pressed; connect reads these after open returns.
         */
        String user = "", pass = "";

        Login(Shell parent, DaapSite site) {
            super(parent);
            this.site = site;
        }

        protected void configureShell(Shell s) {
            super.configureShell(s);
            s.setText("Connect to " + site.getName());
        }

        protected Control createDialogArea(Composite parent) {
            Composite c = (Composite) super.createDialogArea(parent);
            c.setLayout(new GridLayout(2, false));
            new Label(c, SWT.NONE).setText("User:");
            userText = new Text(c, SWT.BORDER);
            // The fields start with the user and password stored for the site.
            userText.setText(site.user);
            new Label(c, SWT.NONE).setText("Password:");
            passText = new Text(c, SWT.BORDER | SWT.PASSWORD);
            passText.setText(site.pass);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.widthHint = 200;
            userText.setLayoutData(gd);
            return c;
        }

        /**
         * The texts are copied before super.okPressed closes the dialog and disposes the fields.
         */
        protected void okPressed() {
            user = userText.getText();
            pass = passText.getText();
            super.okPressed();
        }
    }

    /** Opens the preferences dialog (modal). */
    public void openPreferences() {
        new Preferences(shell).open();
    }

    /**
     * The preferences: the Network, Schedule and Debug pages on a copy of the settings. OK (or a
     * page's Apply) takes each page's values, applies them (SuperSync.applyGlobals), makes them
     * the settings and saves them.
     */
    public static class Preferences extends Dialog {
        public PropertyPage[] pages;
        Globals copy;

        public Preferences(Shell parent) {
            super(parent);
            setShellStyle(getShellStyle() | SWT.RESIZE);
        }

        protected void configureShell(Shell s) {
            super.configureShell(s);
            s.setText("Preferences");
        }

        protected Control createDialogArea(Composite parent) {
            Composite c = (Composite) super.createDialogArea(parent);
            // The pages edit a clone, so the live settings change only when apply succeeds.
            copy = (Globals) Globals.getInstance().clone();
            TabFolder tabs = new TabFolder(c, SWT.TOP);
            tabs.setLayoutData(new GridData(GridData.FILL_BOTH));
            pages = new PropertyPage[] {new NetworkProperties(tabs, SWT.NONE), new ScheduleProperties(tabs, SWT.NONE),
                new DebugProperties(tabs, SWT.NONE)};
            String[] names = {"Network", "Schedule", "Debug"};
            for (int x = 0; x < pages.length; x++) {
                TabItem ti = new TabItem(tabs, SWT.NONE);
                ti.setText(names[x]);
                ti.setControl(pages[x].composite);
                pages[x].applyToDialog(copy);
                // A page's own Apply button runs the same apply as OK.
                pages[x].applier = () -> apply();
            }
            return c;
        }

        /** Takes the pages' values and applies them; false (with the reason shown) when a page refuses. */
        public boolean apply() {
            // Every page is checked before any values are taken, so one refusal (a non-empty
            // reason) leaves both the copy and the live settings unchanged.
            for (PropertyPage p : pages) {
                String why = p.canSwitchProperty();
                if (why != null && why.length() > 0) {
                    MessageBoxFactory.showError(getShell(), why);
                    return false;
                }
            }
            for (PropertyPage p : pages)
                p.getFromDialog(copy);
            SuperSync.instance.applyGlobals(copy);
            // The copy becomes the live settings object once applyGlobals has acted on it, and is
            // then saved.
            SuperSync.instance.setGlobals(copy);
            Globals.save();
            // A fresh clone is taken so further edits in the still-open dialog do not change the
            // settings just made live.
            copy = (Globals) Globals.getInstance().clone();
            return true;
        }

        protected void buttonPressed(int id) {
            // OK closes the dialog only when apply succeeds; Cancel and other buttons pass
            // straight through without applying.
            if (id == IDialogConstants.OK_ID && !apply()) return;
            super.buttonPressed(id);
        }
    }
}
