/*
 * Creates, links and shuts down the application's long-lived services and keeps the local sharing
 * server in step with the local source and the settings. The constructor registers the single
 * shared instance, wires the source, track and playlist listeners, and starts the player, both
 * copy queues and the CRC manager. On non-headless platforms it also starts an iTunes action queue
 * and sets the ffmpeg and ffprobe paths, then it starts a periodic idle thread. Source callbacks
 * pause the CRC manager while a source opens or closes, and they start or stop the server when the
 * local source changes. The applyGlobals method restarts the server when server-related settings
 * differ, and quit tears everything down in a fixed order.
 */
package ss.supersync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

import ss.automate.AutomateManager;
import ss.crc.CRCTrackManager;
import ss.filters.TrackFilterManager;
import ss.gui.SWTAsync;
import ss.gui.progress.ProgressTask;
import ss.itunes.ITunesActionQueue;
import ss.license.LicenseManager;
import ss.logs.TransferLog;
import ss.net.BonjourListener;
import ss.net.ConnectionFactory;
import ss.net.UPnPManager;
import ss.platform.Platform;
import ss.playlists.PlaylistManager;
import ss.queues.CopyQueue;
import ss.queues.Player;
import ss.queues.TrackCopier;
import ss.server.DaapSite;
import ss.server.SiteManager;
import ss.server.SuperSyncServer;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.tracks.TrackCache;
import ss.tracks.TrackManager;
import ss.transcoder.FFMPEG;
import ss.transcoder.FFProbe;
import ss.util.NuUtils;
import ss.util.i18n.Dictionary;
import ss.util.i18n.SyncI18n;
import ss.util.log.DebugLog;
import ss.util.log.Log;
import ss.util.thread.Deadlock;

/**
 * Whole application.
 */
public class SuperSync implements SuperSyncConstants, Version, SourceListener {

    /**
     * Started in the constructor and stopped by quit; isPlaying and stopPlaying still check it for
     * null.
     */
    public final Player player;
    /**
     * The download queue is built with argument 0 and the upload queue with 1; both start in the
     * constructor and are quit by quit().
     */
    public final CopyQueue downloadQueue;
    public final CopyQueue uploadQueue;
    /**
     * Created on first server start, replaced by resetBonjour, and closed on a helper thread
     * during quit.
     */
    public BonjourListener bonjourListener;
    static final String version = "SuperSync";
    public final TrackCache cacheManager;
    public final TrackManager trackManager;
    public final PlaylistManager playlistManager;
    /**
     * Stays null when the server is disabled, when there is no local source or when startup
     * failed; only startsuperSyncServer sets it.
     */
    SuperSyncServer superSyncServer;
    public final CRCTrackManager crcManager;
    public final TrackCopier trackCopier;
    public final ITunesActionQueue iTunesUpdater;
    final SourceManager sourceManager;
    public static Dictionary i18n = SyncI18n.instance;
    /**
     * Becomes true on the first restart request; until then applyGlobals will not restart the
     * server and idleTasks skips automation.
     */
    boolean finishedFirstTimeSetup = false;
    /**
     * Assigned in the constructor; the assert there catches a second construction when assertions
     * are enabled.
     */
    public static SuperSync instance;
    public static boolean licenseProblem = false;
    boolean moreDebug = false;
    boolean hacked = false;
    public Date startDate = new Date();
    public static final String integrityFile = "resources/mp3.dat";
    public final boolean kVirtualSelectAll = true;
    public boolean filterTableChanged = false;
    /**
     * Interrupted by quit so that its one-second sleeps end early.
     */
    private Thread periodicEvent;
    public boolean rescanCLI = false;

    boolean newUploadsToDisplay = false;

    public static final String lf = System.getProperty("line.separator");
    /**
     * Encoded with the platform default charset.
     */
    public static final byte[] lfb = System.getProperty("line.separator").getBytes();

    public static final String getPublicVersion() {
        return "5.5";
    }

    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    // Return the application name
    public static final String getAppName() {
        return "SuperSync";
    }

    public boolean isDemo() {
        return Globals.demo;
    }

    // Return the application name and version
    public static final String getAppNameAndVersion() {
        return getAppName() + " " + getVersion();
    }

    public static final String getVersion() {
        return "5.5";
    }
    /**
     * Caches the license UID feature; resetLicense clears it so the next getPublicKey call reads
     * the license again.
     */
    private static String pub = null;

    public void resetLicense() {
        pub = null;
        Globals.licenseChanged(LicenseManager.refresh());
    }

    /**
     * When the UID feature is absent, this returns "PB1" but leaves pub null, so each later call
     * asks the license manager again.
     */
    public static final String getPublicKey() {
        if (pub == null) {
            pub = LicenseManager.getInstance().getFeature("UID");
            if (pub == null) {
                return "PB1";
            }
        }
        return pub;
    }

    //Check a key, return 0 if accepted, 1 if the license has expired and 2 for duplicate
    public static final int checkKey(String s) {
        // The "PB1" branch runs first, so when getPublicKey itself falls back to "PB1", a matching
        // key gets 0 or 1 from the expiry check and never 2; "DEMO1" is accepted only in demo
        // mode, and any other key that differs from our own is accepted.
        if (s.equals("PB1")) {
            //Server Version
            if (LicenseManager.getInstance().getState().isExpired()) {
                return 1;
            } else {
                return 0;
            }

        }
        if (Globals.demo && s.equals("DEMO1")) {
            return 0;
        }
        if (s.equals(getPublicKey())) {
            println("Duplicate connect: " + s + " pub:" + getPublicKey());
            return 2;
        }
        return 0;

    }

    /**
     * Returns true only if interrupted; catching the exception clears the thread's interrupt
     * status, so callers must act on the return value.
     */
    public boolean sleep(int i) {
        try {
            Thread.sleep(i);
            return false;
        } catch (InterruptedException ie) {
            return true;
        }
    }

    /**
     * The String overload below handles String arguments; this one maps a null argument to the
     * text "null".
     */
    public static void println(Object s) {
        logger.log(Level.INFO, s != null ? s.toString() : "null");
    }

    /** Restart our server if just changed settings, in new thread. */
    public synchronized void restartSuperSyncServer() {
        // This lock covers only the flag and the thread launch; the new thread calls the
        // synchronized startsuperSyncServer and blocks until this method returns.
        finishedFirstTimeSetup = true;

        Thread t = new Thread("SuperSync Server starter") {

            @Override
            public void run() {
                startsuperSyncServer();
            }
        };

        t.start();
    }

    public SuperSyncServer getSuperSyncServer() {
        return superSyncServer;
    }

    public boolean isOurSuperSyncServer(DaapSite site) {
        // All of these must hold: the site is local, its port equals ours and our server is
        // running.
        if (superSyncServer != null && site.isLocal()
                && superSyncServer.getPort() == site.getPort()
                && superSyncServer.isRunning()) {
            return true;
        }
        return false;
    }

    public void closeSuperSyncServer() {
        if (superSyncServer != null) {
            superSyncServer.println("stop SuperSync server");
            superSyncServer.quit();
        }
        // Cleared so that getSuperSyncServer, applyGlobals and isOurSuperSyncServer see no server
        // afterwards.
        superSyncServer = null;
    }

    /** Start our server, see if we get an exception, we have to make sure it all works. */
    synchronized void startsuperSyncServer() {
        Platform.assertNot();

        // Any previous server is shut down first, so at most one server is referenced at a time.
        closeSuperSyncServer();

        // The Bonjour listener is opened even when the server is disabled in the settings.
        if (bonjourListener == null) {
            bonjourListener = new BonjourListener();
            bonjourListener.open();
        }

        if (getGlobals().enableServer) {
            Source l = Source.getLocal();
            // With no local source, no server starts and the field stays null; opening a local
            // source later calls restartSuperSyncServer again.
            if (l == null) {
                return;
            }
            try {
                superSyncServer = new SuperSyncServer();
                superSyncServer.init(getGlobals().libraryName, getGlobals().listenPort);
                if (getGlobals().useUPnP) {
                    UPnPManager.runAsync(getGlobals().listenPort);
                }
            } catch (Throwable e) {
                SuperSync.report(e, "Error starting SuperSync server");
                // Only the first failure is kept in fatalErr; later failures are just reported.
                if (SuperSyncServer.fatalErr == null) {
                    SuperSyncServer.fatalErr = e;
                }
                // Headless runs have no user interface to show the error, so the process exits
                // with status -1.
                if (Platform.isHeadless()) {
                    DebugLog.report(e, "SuperSync already running on port " + getGlobals().listenPort);
                    System.exit(-1);
                }
                superSyncServer = null;
            }
        }
    }

    /**
     * Only the instance that registers itself here receives source events, and it is registered
     * before the track and playlist managers, which are added further down.
     */
    public SuperSync() {
        assert (instance == null);
        SWTAsync.initOnce();
        Globals.demo = LicenseManager.getInstance().isDemo();
        instance = this;

        sourceManager = new SourceManager();
        sourceManager.addSourceListener(this);
        player = new Player();
        player.start();
        SiteManager.init(Globals.getSitesDir());
        downloadQueue = new CopyQueue(0);
        downloadQueue.start();
        uploadQueue = new CopyQueue(1);
        uploadQueue.start();

        // Deadlock detection runs only in beta builds on non-PPC machines; a failure to start it
        // is printed and startup continues.
        if (isBeta && !Platform.isPPC()) {
            // start deadlock detection
            try {
                Deadlock.start();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        cacheManager = new TrackCache();

        crcManager = new CRCTrackManager();
        crcManager.start();

        trackManager = TrackManager.getInstance();
        TrackFilterManager.getInstance();
        playlistManager = PlaylistManager.getInstance();
        playlistManager.init();
        trackCopier = new TrackCopier(Globals.getTempDir());

        // The object is not kept here; quit later closes it through TransferLog.instance.
        new TransferLog(new File(Globals.getLogDir(), "transfers.txt"), Globals.getInstance().getTransferLogMaxFileSize());

        // Track events go to the source manager, and source events go to the track manager, the
        // playlist manager and this object.
        trackManager.addTrackListener(sourceManager);
        sourceManager.addSourceListener(trackManager);
        sourceManager.addSourceListener(playlistManager);

        logger.initFileHandler();

        // Headless runs get no iTunes queue and leave the ffmpeg and ffprobe paths untouched.
        if (!Platform.isHeadless()) {
            iTunesUpdater = new ITunesActionQueue();
            iTunesUpdater.start();
            // Find External Tools.
            File m = null;
            File p = null;

            // On Mac the tools come from the MacOS directory, on Windows from the found ffmpeg
            // application directory, and on other platforms both stay null, so the static paths
            // are not set.
            if (Platform.isMac()) {
                m = new File(Globals.getInstance().getMacOSDir(), "ffmpeg/bin/ffmpeg");
                p = new File(Globals.getInstance().getMacOSDir(), "ffmpeg/bin/ffprobe");
            } else if (Platform.isWindows()) {
                File d = Globals.getInstance().findApplicationDirectory("ffmpeg");
                m = new File(d, "bin/ffmpeg.exe");
                p = new File(d, "bin/ffprobe.exe");
            }

            if (m != null) {
                FFMPEG.FFMPEGPath = m.getAbsolutePath();
            }
            if (p != null) {
                FFProbe.FFProbePath = p.getAbsolutePath();
            }
        } else {
            iTunesUpdater = null;
        }

        startPeriodicThread();
    }
    /**
     * Guarded by this object's lock in quit, so that only one caller runs the shutdown.
     */
    private boolean quitting = false;
    private boolean doneQuitting = false;

    /** Quit application, but don't call System.exit(). */
    public void quit() {
        // The order is: close sources, stop the player, save settings, save CRCs with argument 15,
        // close the server, interrupt the periodic thread, close Bonjour and UPnP on a helper
        // thread, quit the queues, cache and playlists, then close the logs. It waits up to 160000
        // ms (160 s) for the helper, and errors are printed and not rethrown.
        try {
            synchronized (this) {
                assert (quitting == false);
                if (quitting) {
                    return;
                } else {
                    // Setting Globals.quitting too makes the periodic loop stop after its current
                    // step.
                    quitting = Globals.quitting = true;
                }
            }
            SourceManager.instance.closeAndSave();
            if (player != null) {
                player.quit();
            }

            setTask(null, "Saving settings");

            saveUserSettings();
            setTask(null, "Saving CRCs");
            crcManager.quit(15);

            setTask(null, "Closing SuperSync Server");
            closeSuperSyncServer();

            if (periodicEvent != null) {
                periodicEvent.interrupt();
            }

            setTask(null, "Closing services");
            // we run these in another thread to avoid window freeze.

            Thread cb = new Thread("close services") {

                @Override
                public void run() {
                    if (bonjourListener != null) {
                        bonjourListener.close();
                    }
                    UPnPManager.quit(true);
                }
            };
            cb.start();

            setTask(null, "Closing UPnP Manager");

            if (downloadQueue != null) {
                downloadQueue.quit();
            }
            if (uploadQueue != null) {
                uploadQueue.quit();
            }

            if (iTunesUpdater != null) {
                iTunesUpdater.quit();
            }

            cacheManager.quit();
            playlistManager.quit();

            if (isBeta) {
                try {
                    Deadlock.stop();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            logger.closeLogFile();
            TransferLog.instance.close();
            cb.join(160000);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs even when shutdown throws, so isDoneQuitting becomes true in every case.
            setDoneQuitting(true);
        }
    }

    public void setTask(String t1, String t2) {
    }

    /** return true if an error. */
    public boolean preload(String[] s) throws IOException {
        // Each s[x] is hashed by NuUtils.checkIntegrity and compared, ignoring case, with property
        // "M"+x from the resource; for s = {a, b} that means keys M0 and M1.
        String mp3datstr = "/" + SuperSync.integrityFile;
        boolean failed = false;
        Properties p = new Properties();
        try {
            InputStream is = NuUtils.class.getResourceAsStream("/" + SuperSync.integrityFile);
            if (is != null) {
                p.load(is);
                is.close();
            } else {
                // A missing or unreadable resource marks failure, but the loop still runs against
                // the empty properties.
                failed = true;
            }
        } catch (Exception e) {
            failed = true;
        }
        for (int x = 0; x < s.length; x++) {
            String f = "M" + x;
            String r = (String) p.get(f);
            String c = null;

            c = NuUtils.checkIntegrity(s[x]);

            // A missing key gives r == null, and equalsIgnoreCase(null) is false, so that entry
            // fails; an empty array returns only the load result.
            if (!c.equalsIgnoreCase(r)) {
                failed = true;
            }
        }
        return failed;
    }

    public CopyQueue getDownloadQueue() {
        return downloadQueue;
    }

    public CopyQueue getUploadQueue() {
        return uploadQueue;
    }

    public BonjourListener getDAAPServiceListener() {
        return bonjourListener;
    }

    public void stopPlaying() {
        if (player != null) {
            player.clearPlayList(true);
        }
    }

    // occur at long intervals, should do only little lines
    // to completeAll very long tasks.
    public void idleTasks() {

        // The periodic thread calls this about every 30 seconds.
        if (bonjourListener != null) {
            bonjourListener.periodic();
        }

        // Only the sources at indices 0 and 1 are polled.
        for (int x = 0; x < 2; x++) {
            Source s = Source.getSource(x);
            if (s != null) {
                s.periodicTask();
            }
        }
        if (finishedFirstTimeSetup) {
            AutomateManager.instance.idle();
        }
    }

    public static final Log logger = Log.getLog("APP");

    /**
     * Logs the throwable with a message through the shared "APP" log.
     */
    public static void report(Throwable e, String s) {
        logger.report(e, s);
    }

    @Override
    public String toString() {
        return getAppName();
    }

    /**
     * The new Exception is never thrown; it only prints the caller's stack trace next to the
     * message.
     */
    public static void report(String s) {

        logger.error(s);
        new Exception(s).printStackTrace();
    }

    public static void report(Throwable e) {
        e.printStackTrace();
        logger.error(e);
    }

    public static void println(String s) {
        logger.log(Level.INFO, s);
    }

    public void saveUserSettings() {
        try {
            Globals.save();
        } catch (Throwable t) {
            DebugLog.report(t, "Error saving settings");
        }
    }

    public String getTranslation(String tag) {
        return SyncI18n.instance.getTranslation(tag);
    }

    /** Source listener.
     */
    public void sourceOpened(Source s) {
        // The CRC manager is paused from opening until opened and from closing until closed; a
        // local source triggers a server restart on another thread.
        crcManager.unpause();
        if (s.isLocal()) {
            restartSuperSyncServer(); // let's run in new thread
        }
    }

    public void sourceClosing(Source s) {
        crcManager.pause();
        // A local source that is closing stops the server on the calling thread, before the source
        // goes away.
        if (s.isLocal()) {
            closeSuperSyncServer();
        }
    }

    public void sourceOpening(Source s) {
        crcManager.pause();
    }

    public void sourceClosed(Source s) {
        crcManager.unpause();
    }

    public Globals getGlobals() {
        return Globals.getGlobals();
    }

    public void setGlobals(Globals g) {
        Globals.setGlobals(g);
    }

    /** Apply a global change.
     */
    public void applyGlobals(Globals g) {
        // Old values come from Globals.getInstance() and new ones from g. A restart is requested
        // when enableServer toggles, when the running state does not match g.enableServer, or when
        // the library name or port differs. For example, a port change from 3689 to 3690 restarts
        // the server, but only after first-time setup.
        Globals globals = Globals.getInstance();

        SuperSyncServer superSyncServer = instance.getSuperSyncServer();

        // do stuff to take into account globals change
        player.setVolume(getGlobals().getVolume(), false);

        ConnectionFactory.initNetworkTimeoutSeconds(getGlobals().networkTimeoutSeconds);

        boolean daapChanged = false;

        if (globals.enableServer != g.enableServer) {
            daapChanged = true;
        }

        if (g.enableServer && superSyncServer == null) {
            daapChanged = true;
        }

        if (!g.enableServer && superSyncServer != null) {
            daapChanged = true;
        }

        // Assumes the current library name is non-null.
        if (!globals.libraryName.equals(g.libraryName)) {
            daapChanged = true;
        }

        if (globals.listenPort != g.listenPort) {
            daapChanged = true;
        }

        if (globals.useUPnP != g.useUPnP) {
            // Turning UPnP on needs a server restart, which starts it from startsuperSyncServer;
            // turning it off stops UPnP at once without a restart.
            if (g.useUPnP()) {
                daapChanged = true;
            } else {
                UPnPManager.quit(true);
            }
        }

        boolean needRefreshSimilar = true;

        if (!g.metaDataToCheck.equals(globals.metaDataToCheck)) {
            needRefreshSimilar = true;
        }

        boolean refreshTables = false;

        if (globals.fileMode != g.fileMode) {
            refreshTables = true;
        }

        if (globals.useParentPath != g.useParentPath) {
            refreshTables = true;
        }

        ConnectionFactory.initNetworkTimeoutSeconds(g.networkTimeoutSeconds);

        if (daapChanged && finishedFirstTimeSetup) {
            println("Starting server.");
            instance.restartSuperSyncServer();
        }

    }

    public boolean isQuitting() {
        return quitting;
    }

    public boolean isDoneQuitting() {
        return doneQuitting;
    }

    private void setDoneQuitting(boolean doneQuitting) {
        this.doneQuitting = doneQuitting;
    }

    /**
     * Failures propagate to the caller; progress labels are posted through ProgressTask at each
     * step.
     */
    public void resetBonjour() throws Exception {
        if (bonjourListener != null) {
            ProgressTask.setCurrentTask("Resetting Bonjour", "Closing");
            bonjourListener.close();
        }
        ProgressTask.setCurrentTask(null, "Creating new");
        bonjourListener = new BonjourListener();
        ProgressTask.setCurrentTask(null, "Opening");
        bonjourListener.open();

        // A running server is re-registered with the new listener's JmDNS so that it is advertised
        // again.
        if (superSyncServer != null) {
            ProgressTask.setCurrentTask(null, "Registering");
            superSyncServer.resetBonjour(bonjourListener.getJmDNS());
            ProgressTask.setCurrentTask(null, "Finshed");
        }
    }

    /** Start thread for timer task. */
    private void startPeriodicThread() {

        // runs the idle tasks about every 30 seconds until quitting
        periodicEvent = new Thread("long periodic") {

            @Override
            public void run() {
                // Each pass runs idleTasks, then sleeps thirty times for one second, checking
                // Globals.quitting after each sleep, so a quit is noticed within about a second.
                // The interrupt from quit lands in the catch, where it is not reported because
                // quitting is set. Errors from idleTasks are reported while running, and the loop
                // keeps going.
                while (!Globals.quitting) {
                    try {
                        idleTasks();
                        int n = 30;
                        for (int x = 0; x < n; x++) {
                            Thread.sleep(1000);
                            if (Globals.quitting) {
                                break;
                            }
                        }
                    } catch (Throwable t) {
                        if (!Globals.quitting) {
                            DebugLog.report(t);
                        }
                    }
                }
            }
        };
        periodicEvent.start();
    }
}
