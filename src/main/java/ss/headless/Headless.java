/*
 * Runs the sync server as a command-line process with no GUI. main initializes the platform, then
 * calls startupProcess, createApp, startup and runUntilDone in that order; createApp takes the
 * pid-file and port locks before the base app exists. Settings come from supersync.config in the
 * working directory, loaded once into the static config and read by the path, globals, lock and
 * directory setup. startup registers this object on sources, playlists, tracks and both transfer
 * queues; track changes and finished copies push nextPluginRescan ahead, and periodic runs one
 * plugin rescan after the deadline passes. quit removes the listeners and releases both locks.
 */
package ss.headless;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServlet;

import ss.automate.AutomateManager;
import ss.headless.plugins.Plugin;
import ss.headless.plugins.PluginManager;
import ss.headless.servlets.AdminPages;
import ss.headless.servlets.PageID;
import ss.license.LicenseManager;
import ss.platform.Platform;
import ss.playlists.M3UManager;
import ss.playlists.PlaylistEvent;
import ss.playlists.PlaylistListener;
import ss.playlists.PlaylistManager;
import ss.queues.QueueListener;
import ss.queues.TrackQueue;
import ss.queues.TrackQueueEntry;
import ss.server.SuperSyncServer;
import ss.server.credentials.AccessKind;
import ss.server.credentials.UserList;
import ss.sources.HeadlessSource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.CommandLine;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.ISuperSyncApp;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncDebugInfo;
import ss.tracks.Track;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.transcoder.FFMPEG;
import ss.transcoder.FFProbe;
import ss.util.NuUtils;
import ss.util.PID;
import ss.util.SimplePrefs;
import ss.util.i18n.SyncI18n;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;
import ss.util.shop.ProcessShop;

/*
 * headless command line interface
 */
@SuppressWarnings("unused")
public class Headless extends CommandLine implements SourceListener,QueueListener,PlaylistListener,TrackListener,ISuperSyncApp
{
  /**
   * Set in createApp, after the base app has been created.
   */
  EventManager eventManager;
  boolean rescanCLI = false;
  /**
   * Either loaded from local.dat or rebuilt into it by startup; hasMedia and
   * initHeadlessSourceVortex dereference it, so they need startup to have assigned it.
   */
  HeadlessSource headless=null; // the only one
  /**
   * Assigned by the constructor, so it refers to the most recently constructed Headless.
   */
  public static Headless instance;
  static String HeadlessVersionString ="1.0.9 20140916";

  final boolean debugStartup=false;
  private boolean maxDebug=false;
  /**
   * Epoch millis after which periodic runs pm.rescan, with 0 meaning no rescan pending; an event
   * at 1,000,000 ms sets it to 1,060,000.
   */
  public long nextPluginRescan=0;
  final long minRescanDelay = 2*60*1000;
  final long rescanDelay = 1*60*1000;
  /**
   * Shared static settings, filled once by configure(); when the file is missing it stays an empty
   * SimplePrefs, so every getter returns its default.
   */
  public static SimplePrefs config;
  /**
   * Startup messages collected by println and shown by inspect.
   */
  String debug="";
  /**
   * qlCount counts finished copies and addedCount sums added tracks; inspect is the only reader of
   * either.
   */
  int qlCount=0;
  int addedCount=0;
  /**
   * Created in startup; configGlobals, periodic and initHeadlessSource call it, so they must run
   * after that point.
   */
  PluginManager pm;
  SyncI18n i18n;

  public Headless()
  {
    instance=this;
  }

  /** loads supersync.config from the working directory if it exists */
  public void configure()
  {
    // The null check makes repeat calls from setFilePaths and startup no-ops; only the first call
    // reads the file.
    if (config == null)
    {
      config = new SimplePrefs();
      File cf = new File("supersync.config");
      println("config: " + cf.getAbsolutePath()+" exists="+cf.exists());
      if (cf.exists())
      {
        // A load failure ends the process with -1; on success DEBUG can override maxDebug.
        config = new SimplePrefs(cf);
        try {
          config.load();
          maxDebug = config.getBool("DEBUG",maxDebug);
          println(config.inspect("\n"));
        } catch (IOException e)
        {
          e.printStackTrace();
          System.exit(-1);
        }
      }
    }
  }

  @Override
  protected File getAppDataDirectory() throws Exception
  {
    // Relative to the working directory; getCanonicalFile resolves it to an absolute path.
    File dataDir = new File("etc");
    debug("getAppDataDirectory called."+ dataDir);
    return dataDir.getCanonicalFile();
  }

  /** set media directories and playlist location from the config file */
  public void configure(HeadlessSource s)
  {
    // Keys that are unset or name a missing path are dropped by addIf; found ones collect in the
    // shared dirs set, which is cleared after the hand-over so the next call starts empty.
    addIf(MediaDirectory.Kind.Music, config.getString("MUSIC_DIR",""));
    addIf(MediaDirectory.Kind.Video, config.getString("VIDEO_DIR",""));
    addIf(MediaDirectory.Kind.Flac, config.getString("FLAC_DIR",""));
    addIf(MediaDirectory.Kind.TVShows, config.getString("TVSHOWS_DIR",""));
    addIf(MediaDirectory.Kind.AudioBooks, config.getString("AUDIOBOOKS_DIR",""));
    s.transcodeAudioDir = config.getString("TRANSCODE_DIR","");
    try{
      // Errors are only printed so that a bad directory list does not stop the playlist setup
      // below.
      s.setMediaDirectories(dirs);
    } catch(Throwable th){th.printStackTrace();}
    dirs.clear();

    // playlist location
    File playlistDir=null;
    String dir = config.getString("PLAYLISTS_DIR","");
    // PLAYLISTS_DIR is read first; PLAYLIST_DIR is used only when the first is empty.
    if (dir.length() == 0) dir= config.getString("PLAYLIST_DIR","");
    if (dir.length() > 0) playlistDir= new File(dir);
    if (playlistDir == null) playlistDir = new File(Globals.getWorkingDir(),"playlists"); // last resort
    if (playlistDir != null){
      if (playlistDir.isDirectory() == false) playlistDir.mkdirs();
      M3UManager.instance.setM3uDirectory(playlistDir);
    }
  }

  PID pidLock =null;
  /*========================================================*/
  public static void main(String[] args)
  {
    // Declared outside the try so the catch can still call quit and release any locks already
    // taken.
    Headless headlessApp = null;
    try
    {
      Platform.initPlatform();
      Platform.setHeadless();
      LicenseManager.im = ImpPass.class;

      headlessApp = new Headless();
      // createApp takes the locks and builds the app that startup attaches listeners to;
      // runUntilDone blocks until quit and ends the JVM.
      headlessApp.startupProcess(args);
      headlessApp.createApp();
      headlessApp.startup();
      headlessApp.runUntilDone();
    } catch (Throwable th)
    {
      System.err.println("Fatal SuperSync error: " + th);
      th.printStackTrace();
      // Releasing the locks here keeps a failed start from blocking the next launch.
      if (headlessApp != null) headlessApp.quit();
      System.exit(-1);
    }
  }

  private void createLock() throws Exception
  {
    File dir = null;
    // On Linux the pid file defaults to /var/run/supersync.pid; elsewhere dir stays null and the
    // file is relative to the working directory.
    if (Platform.isLinux()) {
      dir = new File("/var/run/");
      if (dir.exists() == false) {
        dir.mkdirs();
      }
    }

    // A port-based lock held alongside the pid file; quit releases it with PID.releasePortLock.
    PID.setPortLock("supersync",53600);

    File f = new File(dir,"supersync.pid");
    if (config.has("PID_FILE")){
      f = config.getFile("PID_FILE");
    }

    pidLock = new PID(f);
    // A nonzero result names the pid of an existing lock; if the file can be deleted it is treated
    // as stale and replaced, and startup fails only when it cannot be removed.
    int existingPid = pidLock.checkLock();
    if (existingPid != 0) {
      f.delete(); // remove killed lock, ok if fails
      if (f.exists()) {
        throw new Exception(
          "SuperSync already running with pid "+existingPid+". \nStopping supersync should release the lock file: "+pidLock);
      }
    }
    pidLock.createLock();
    System.err.println("lock File: "+pidLock);
  }

  /*========================================================*/
  /**
   * What application are we?
   */
  public String toString()
  {
    return "SuperSync "+HeadlessVersionString;
  }

  /**
   * All of our file paths need to be initialized.
   */
  protected void setFilePaths()throws Exception
  {
    // load configurations from a config file if it exists
    configure();
    // Explicit APP_DIR, ETC_DIR, LOGS_DIR and TEMP_DIR win; with SINGLE_DIR (default true) and no
    // APP_DIR, app is the parent of the canonical "test", i.e. the working directory, so /opt/ss
    // gives /opt/ss/etc, /opt/ss/logs and /opt/ss/tmp.
    File app=null,etc=null,logs=null,tmp=null;
    app = config.getFile("APP_DIR");
    etc = config.getFile("ETC_DIR");
    logs = config.getFile("LOGS_DIR");
    tmp = config.getFile("TEMP_DIR");
    if (config.getBool("SINGLE_DIR",true) && app == null) app = new File("test").getCanonicalFile().getParentFile();
    debug("setting single dir home:"+app+", etc="+etc+", logs="+logs);
    if (app != null)
    {
      if (etc == null) etc = new File(app,"etc");
      if (logs == null) logs = new File(app, "logs");
      if (tmp == null) tmp = new File(app, "tmp");
    }

    // Reached only for directories still unset, which needs SINGLE_DIR false and no APP_DIR; Linux
    // then uses system locations.
    if( etc == null   ) etc = Platform.isLinux() ? new File("/etc/supersync") : new File("etc");
    if( tmp == null   ) tmp  = Platform.isLinux() ? new File("/tmp/supersync") : new File("tmp");
    if( logs == null   ) logs = Platform.isLinux() ? new File("/var/supersync") : new File("logs");

    // The first loop tries to create each directory and reports the result; the second exits with
    // -1 if any is still missing, so the Globals setters below get existing directories.
    File[] dirs = {etc, logs, tmp};
    for(File dir : dirs){
      if ( dir.exists() == false) {
        boolean ok = dir.mkdirs();
        println("Create dir:"+dir.getAbsolutePath()+" ok="+ok);
      }
      if (dir.exists() == false){
        println("Can't make dir:"+dir.getAbsolutePath());
      }
    }
    for(File dir : dirs){
      if(dir.exists() == false){
        new Exception("Fatal error, could not create directory:"+dir.getAbsolutePath()).printStackTrace();
        System.exit(-1);
      }
    }
    Globals.setAppDir(app);
    Globals.setEtcDir(etc);
    Globals.setLogDir(logs);
    Globals.setTempDir(tmp);
    String htmlDir = config.getString("HTML_DIR","");
    // HTML_DIR is applied only when it names an existing directory.
    if (htmlDir.length() > 0){
      File htmlFolder = new File(htmlDir);
      if (htmlFolder.isDirectory()){
        Globals.setHtmlDir(htmlFolder);
      }
    }
    try
    {
      Globals.initDirs();
    } catch (Exception e)
    {
      e.printStackTrace();
      System.exit(-1);
    }
    try{
      // Turned on after Globals knows the log directory.
      DebugLog.setLogToFile(true);
    }catch(Throwable th){th.printStackTrace();}
  }

  protected void println(Object text)
  {
    // The length is checked before appending, so one long line can push the buffer past 2048;
    // after that, lines go only to stderr.
    if (debug != null && debug.length() < 2048) debug += text + "\n";
    System.err.println(text);
  }

  public static String bash(String command)
  {
    try
    {
      // The command is split on single spaces with no quoting; any failure yields "", which
      // configGlobals later turns into a null tool path.
      return ProcessShop.exec(command.split(" ")).trim();
    } catch (Throwable th)
    {
      th.printStackTrace();
      return "";
    }
  }

  public void configGlobals(Globals globals,boolean newUser)
  {
    globals.firstTimeNewVersion = false; // no welcome pages
    // PORT overrides the default of 5360 on Linux and 5362 elsewhere.
    globals.listenPort = config.getInt("PORT",Platform.isLinux() ? 5360 : 5362);
    globals.enableServer = true;
    globals.enableWebServer = true;

    globals.setUploadRatings(true);
    globals.setUploadPlaycount(true);
    globals.setUploadPlaylists(true);
    globals.setUploadModifyPlaylists(true);
    globals.deletePlaylists=true;
    globals.uploadTrash = true;
    globals.remoteEmptyTrash = true;
    globals.metaAllEnabled = false;
    globals.metaLocalEnabled = false;
    globals.metaRemoteEnabled = true;

    System.err.println("headless:configGlobals: temp:"+FileShop.debugIsWritable(Globals.getTempDir()));

    // ffmpeg/probe
    if (newUser || globals.getFFMPEGPath().length() == 0 || globals.getFFProbePath().length() == 0)
    {
      if (Platform.isLinux())
      {
        if (globals.getFFMPEGPath().length() == 0)
          globals.setFFMPEGPath(bash("which ffmpeg"));
        if (globals.getFFProbePath().length() == 0)
          globals.setFFProbePath(bash("which ffprobe"));
      }else if (Platform.isWindows()){
        globals.setFFMPEGPath("ffmpeg/bin/ffmpeg.exe");
        globals.setFFProbePath("ffmpeg/bin/ffprobe.exe");
      }
    }
    // FFPROBE and FFMPEG override the detected paths; then any path not naming an existing file
    // becomes null, so an empty `which` result reaches FFProbe and FFMPEG as null.
    if (config.hasFile("FFPROBE")) globals.setFFProbePath(config.getString("FFPROBE"));
    if (config.hasFile("FFMPEG")) globals.setFFMPEGPath(config.getString("FFMPEG"));
    if (FileShop.isFile(globals.getFFProbePath()) == false) globals.setFFProbePath(null);
    if (FileShop.isFile(globals.getFFMPEGPath()) == false) globals.setFFMPEGPath(null);
    FFProbe.FFProbePath=globals.getFFProbePath();
    FFMPEG.FFMPEGPath=globals.getFFMPEGPath();

    // check NAS type, install plugins
    if (config.has("BUILD_FOR")){ // manual setting of platform
       // BUILD_FOR forces the NAS kind before reinstall, so the installed plugins follow it.
       pm.setNASKind(config.getString("BUILD_FOR"));
    }
    pm.reinstall();

    // new users and libraries named "root ..." get a default library name
    if (newUser || globals.libraryName.toLowerCase().startsWith("root ")){
      String libName = "SuperSync Server";
      Plugin nasKind = pm.getNASKind();
      if (nasKind != null)
      {
        libName = nasKind.name() +" SuperSync";
      }
      globals.libraryName = libName;
    }

    // Persists the changes made above.
    SuperSync.instance.saveUserSettings();
  }
  /*========================================================*/
  /**
   * run supersync as headless
   */
  protected void startup() throws Throwable
  {
    // A no-op when setFilePaths has already loaded the config.
    configure();

    // Listeners go on before sources load, so changes during loading already reach needRescan and
    // the counters.
    SourceManager.instance.addSourceListener(this);
    PlaylistManager.instance.addPlaylistListener(this);
    TrackManager.instance.addTrackListener(this);
    SuperSync.instance.uploadQueue.addQueueListener(this);
    SuperSync.instance.downloadQueue.addQueueListener(this);

    pm = new PluginManager();
    pm.initOnce(); // only do before loading globals
    System.err.println("pm.initOnce:"+pm.inspect(","));
    File prefs = Globals.getInstance().getPrefsFile();
    Globals g = Globals.load();
    i18n = new SyncI18n(new Locale(g.getSelectedLanguage()));

    // newUser is true when the prefs file did not exist, checked through the File obtained before
    // Globals.load.
    configGlobals(g,!prefs.exists());

    // headless / local source
    File localFile = new File(Globals.getWorkingDir(),"local.dat");
    println("local:"+localFile.getAbsolutePath()+" exists="+localFile.exists());
    // check temp dir for writability
    File temp = new File(Globals.getTempDir(),"supersync_readwrite");
    // A failed write is only reported, not fatal; the probe file is deleted either way.
    try
    {
      try (FileOutputStream fos = new FileOutputStream(temp)) {
        fos.write("test".getBytes("UTF-8"));
      }
    } catch (Throwable th)
    {
      DebugLog.report(th, "Unable to write to temp directory: " + temp.getAbsolutePath());
    }
    temp.delete();
    println("Temp Directory: " + temp.getParentFile().getCanonicalPath());

    // setup rescan
    boolean rescanOnStart = config.getBool("RESCAN",true);


    // automate
    AutomateManager.instance.options.setDefaultInterval(); // updates schedule now,

    // On a load or validation failure the partly opened source is closed and local.dat deleted, so
    // the block below rebuilds it from scratch.
    if (localFile.exists())
    {
      try
      {
        headless = (HeadlessSource)SourceFactory.loadSource(0, localFile);
        String validate = headless.quickValidate();
        if (validate.length() > 0)
        {
          throw new Exception("Unable to validate: " + headless.getShortDesc() + ": \n" + validate);
        }
      } catch (Throwable th)
      {
        DebugLog.report(th,"Error loading local library");
        if (headless != null)
        {
          SourceManager.instance.closeSource(headless); // close proper way
          headless = null;
        }
        localFile.delete();
      }
    }

    // rebuild it
    if (headless == null)
    {
      // Saved right away so local.dat exists even if later steps fail.
      headless = SourceFactory.createHeadlessSource(0);
      headless.setIndexFile(localFile);
      headless.save(localFile);
    }
    // Config directories apply only while the source has none, so once local.dat holds
    // directories, changed *_DIR keys are ignored.
    if (headless.getMediaDirectories().size() == 0){
      configure(headless);
    }
    initHeadlessSource();
    if (rescanOnStart) headless.startRescan();

    // setupServer blocks until the web server runs; then one periodic pass, and both globals and
    // the source are saved.
    setupServer();
    periodic();
    Globals.save();
    headless.save(localFile);

    println("SuperSync Server 1.0.9 started.  For more info, visit: http://syncvendor.example/");
  }
  /** Waits until the web server is up, then registers the admin servlets.
   * @throws Throwable
   */
  private void setupServer() throws Throwable
  {
    // Polls once a second: a server fatal error is rethrown, and a quit returns without
    // registering any servlet.
    while(true){
      if (SuperSyncServer.fatalErr != null) throw SuperSyncServer.fatalErr;

      SuperSyncServer server = SuperSyncServer.instance;
      if (server != null && server.isRunning()) break;
      if (wasQuit()) return;
      Thread.sleep(1000);
    }
    SuperSyncServer server = SuperSyncServer.instance;
    // Each admin page is registered at its url; the main admin servlet is also registered at its
    // url plus "/".
    for (PageID page : AdminPages.pages){
      HttpServlet servlet = AdminPages.createServlet(page);
      server.addServlet(page.url, servlet);
    }
    // create admin servlet
    HttpServlet adminServlet = AdminPages.createServlet(AdminPages.ADMIN);
    server.addServlet(AdminPages.ADMIN.url + "/", adminServlet);
    println("SuperSync Server started and can be managed at: http://localhost:" + server.getPort() + AdminPages.ADMIN.url);


    // create default admin user and password
    if (UserList.instance.getFirstAdmin() == null)
    {
      UserList.instance.createDefaultUser(AccessKind.admin);
    }


    if (UserList.instance.usingDefaultPassword())
    {
      println("Warning: Using default admin user name and password (" + UserList.instance.defaultUser + " and " + UserList.instance.defaultPass + ")");
    }

  } // setup server
  /*========================================================*/
  /*========================================================*/
  /** idle loop until quit, then wait for shutdown and exit */
  protected void runUntilDone()
  {
    try
    {
      // Idle loop, just do cleanup, etc
      while(true){
        // wait(10000) wakes at least every 10 s or on notify; each wake rethrows a server fatal
        // error and fails if the server is gone or stopped, with these checks skipped while
        // quitting.
        if (CommandLine.instance.wasQuit()) break;
        synchronized(CommandLine.instance.quitWaiter){
          CommandLine.instance.quitWaiter.wait(10000);
        }
        if (SuperSyncServer.fatalErr != null) throw SuperSyncServer.fatalErr;
        if (SuperSync.instance.isQuitting()) continue;
        if (SuperSyncServer.instance == null) throw new Exception("Server not initialized in main server."); // server died
        if (SuperSyncServer.instance.isRunning() == false) throw new Exception("server not running in main loop");
      }
      println("Quitting SuperSync... Closing sockets etc.");

      // wait for everything to close gracefully:
      while(true){
        // Polls every 500 ms with no timeout until shutdown finishes.
        if (SuperSync.instance.isDoneQuitting()) break;
        Thread.sleep(500);
      }
    } catch (Throwable th)
    {
      DebugLog.report(th,"runUntilDone");
      th.printStackTrace();
    } finally
    {
      // In finally, so the exit path runs after a clean quit and after any error.
      systemExit();
    }
  } // runUntilDone

  /*========================================================*/
  /** kill the jvm */
  protected void systemExit()
  {
    // Dumps thread state to stderr before exiting.
    SuperSyncDebugInfo info = new SuperSyncDebugInfo();
    info.inspectThreads();
    System.err.println(info);
    System.err.println("Exit SuperSync");

    // Exit is skipped while VersionChecker reports an upgrade.
    if (VersionChecker.instance.isUpgrading() == false) System.exit(0);
  }
  /*========================================================*/

 /*========================================================*/
  /*========================================================*/

  public SuperSync createApp() throws Exception{
    // The lock comes first, so a second instance throws before the base app is created.
    createLock();
    super.createApp();
    eventManager = new EventManager();
    return SuperSync.instance;
  }


  public void sourceOpened(Source s){
  println("sourceOpened:"+s);
  }
  public void sourceClosing(Source s){
  println("sourceClosing:"+s);
  }
  public void sourceOpening(Source s){
  println("sourceOpening:"+s);
  }
  public void sourceClosed(Source s){
  println("sourceClosed:"+s);
  }

  // track listener
  public void tracksChanged(Track[] added, Track[] removed, Track[] modified)
  {
    // Any track change restarts the rescan timer.
    println("tracksChanged: added=" + added.length + " removed=" + removed.length + " modified=" + modified.length);
    needRescan();
    addedCount+=added.length;
  }
  public void trackSyncChanged(Track t1, Track t2, boolean synced)
  {
  }
  // playlistlistener
  public void playlistsChanged(List<PlaylistEvent> eventList)
  {
  }

  // queue listener
  public void itemAdded(TrackQueueEntry e){
    println("itemAdded:"+e.getMessage());
  }
  public void itemRemoved(TrackQueueEntry e){
    println("itemRemoved:"+e.getMessage());
  }
  public void pauseChanged(TrackQueue tq){
  }
  public void startCopy(TrackQueueEntry tqe){
  }
  public void copyError(TrackQueueEntry tqe){
  }

  public void copyProgress(TrackQueueEntry tqe, long bytesTransfered,
    long intervalBytes, long intervalTime, long totalTime, String rate,
    double percent, String msg){
  }

  public void copySkipped(TrackQueueEntry tqe){
  }

  /** remove all listeners and release the locks */
  public void quit(){
    if (SuperSync.instance != null){ // none when the start was refused before createApp
    SuperSync.instance.uploadQueue.removeQueueListener(this);
    PlaylistManager.instance.removePlaylistListener(this);
    TrackManager.instance.removeTrackListener(this);
    SourceManager.instance.removeSourceListener(this);
    SuperSync.instance.downloadQueue.removeQueueListener(this);
    }
    super.quit();
    if (pidLock != null){
      pidLock.releaseLock();
    }
    PID.releasePortLock();
  }

  public void closeSource(Source src){

  }


  public void copyFinished(TrackQueueEntry tqe)
  {
    // Each finished copy is counted and restarts the rescan timer.
    qlCount ++;

      needRescan();
  }

  /** after certain changes, check if it is time for a rescan of plugins
   * - handles a timer to debounce in the case of multiple inputs
   */
  private void needRescan(){
    // Each call moves the deadline forward, so events 30 s apart keep postponing it; the rescan
    // runs one minute after the last event.
    nextPluginRescan = System.currentTimeMillis()+rescanDelay;
  }

  public void periodic()
  {
    super.periodic();

    PluginManager.instance.idle();
    VersionChecker.instance.idle();
    // Resetting to 0 before rescanning makes one burst of events cause one rescan.
    if (nextPluginRescan != 0 && System.currentTimeMillis() > nextPluginRescan)
    {
      nextPluginRescan = 0;
      pm.rescan();
    }
  }
  /**
   * Filled by addIf and drained by configure(HeadlessSource).
   */
  HashSet<MediaDirectory> dirs = new HashSet<>();
  /** add a media directory if it exists */
  private boolean addIf(MediaDirectory.Kind kind,String path)
  {
    MediaDirectory dir = new MediaDirectory(kind,path);
    if (dir.has())
    {
      println("Has: "+dir);
      dirs.add(dir);
      return true;
    }
    else
    {
      println("Not found: "+dir);
      return false;
    }
  }

  /** set up the headless source's playlist directory, or the Vortex layout on a Vortex box */
  public void initHeadlessSource() throws Exception
  {
    // When the plugin manager reports isVortexBox, the fixed layout replaces the lookup below.
    if (pm.isVortexBox()){
      initHeadlessSourceVortex();
      return; // done
    }
    // If playlist directory found, use it, otherwise, use default in working dir
    File playlistDir=null;
    // Only PLAYLISTS_DIR is read here; it is dropped if it cannot be created, then the Globals
    // playlist dir, then working-dir/playlists, is tried.
    playlistDir = config.getFile("PLAYLISTS_DIR");
    if (playlistDir != null)
    {
      if (playlistDir.exists() == false)
      {
        playlistDir.mkdirs();
        if (playlistDir.exists() == false)
        {
          playlistDir=null;
        }
      }
    }
    if (playlistDir == null){
      String s = Globals.getInstance().getPlaylistDir();
      if (s != null && s.length() > 0){ // have global one set
        playlistDir = new File(s);
      }
      if (playlistDir == null) {
        playlistDir = new File(Globals.getWorkingDir(),"playlists"); // last resort
        playlistDir.mkdirs();
      }
    }
    if (playlistDir != null){
      M3UManager.instance.setM3uDirectory(playlistDir);
    }
  }
  /** Vortex box: fixed music, flac, movie, transcode and playlist directories */
  public void initHeadlessSourceVortex() throws Exception{
    File baseDir,flacDir,movieDir;
    ArrayList<MediaDirectory> dirs = new ArrayList<MediaDirectory>();
    String flacTypes[] = {"flac"};
    String movieTypes[] = {"avi", "mkv","dvix","ts"};
    String transcodeDir = "";
    File playlistDir=null;
    // On Linux only baseDir is created; the other /storage paths are used as they are, and a
    // missing playlist folder throws below.
    if(Platform.isLinux()){
      // special: always build to storage
      baseDir = new File("/storage/supersync");

      if (baseDir.exists() == false) {
        boolean ok = baseDir.mkdirs();
        if (ok == false){
          throw new Exception("Unable to create directory: "+baseDir.getAbsolutePath());
        }
     }
      flacDir = new File("/storage/music/flac");
      movieDir = new File("/storage/movies");
      transcodeDir = "/storage/mp3";
      playlistDir = new File("/storage/music/playlist");
    }
    else {
      // Elsewhere a media folder must already exist in the working directory, and the subfolders
      // are created inside it.
      File media = new File("media");
      if (media.exists() == false) throw new Exception("Set working directory to so media exists: "+media.getAbsolutePath());
      media.mkdirs();
      baseDir = new File(media,"supersync");
      flacDir = new File(media,"music/flac");
      movieDir = new File(media,"movies");
      // Resolves against the filesystem root, not the media folder.
      transcodeDir = new File("/mp3").getAbsolutePath();

      playlistDir = new File(media,"music/playlists");

      baseDir.mkdirs();
      flacDir.mkdirs();
      movieDir.mkdirs();
      playlistDir.mkdirs();
    }



    if (playlistDir == null || playlistDir.exists() == false) throw new Exception("Unable to find playlist directory: "+playlistDir.getAbsolutePath());
    M3UManager.instance.setM3uDirectory(playlistDir);


    // The music directory has no type list; flac and movies are limited to the extensions above.
    MediaDirectory base = new MediaDirectory(MediaDirectory.Kind.Music, baseDir.getAbsolutePath());

    MediaDirectory flac = new MediaDirectory(MediaDirectory.Kind.Flac, flacDir.getAbsolutePath(),
        flacTypes);

    MediaDirectory movies = new MediaDirectory(MediaDirectory.Kind.Video, movieDir.getAbsolutePath(),
       movieTypes);

    dirs.add(base);
    dirs.add(flac);
    dirs.add(movies);
    for (MediaDirectory md: dirs) println(md.inspect());

    // Replaces any directories the source had with these three.
    headless.setMediaDirectories(dirs);

    headless.transcodeAudioDir = transcodeDir;
  }

  /** returns one line per item, delimited by sep */
  public String inspect(String sep)
  {
    // Any error is appended to the text rather than thrown.
    String out="";
    try
    {
      out += "added="+addedCount+" qlCount="+qlCount;
      out+=" nextRescan: ";
      // The time is shown only while a rescan is pending.
      if (nextPluginRescan != 0) out +=NuUtils.time(new Date(nextPluginRescan));
      out += sep;
      out += sep+"probe:"+FFProbe.FFProbePath+" "+FFProbe.hasProbe();

      out +=sep+"encoder:"+FFMPEG.FFMPEGPath;
      out += sep+pm.inspect(sep);
      // Newlines in the buffer are swapped for sep so it matches the other items.
      out +=sep+"debug:"+debug.replaceAll("\n", sep);

    }catch(Throwable th){
      out +="headless inspect err:"+th;
    }
    return out;
  }
  public boolean hasMedia()
  {
    // Needs headless to have been assigned by startup.
    if (headless.getMediaDirectories().size() > 0) return true;
    else return false;
  }
  public static boolean isBeta(){
    // True when the isBeta flag is set or DEBUG is true in the config, so config must already be
    // loaded.
    if (Headless.isBeta == false && config.getBool("DEBUG",false) == false){
      return false;
    } else return true;
  }
}// headless
