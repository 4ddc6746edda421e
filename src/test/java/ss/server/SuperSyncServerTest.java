/*
 * Runs end-to-end tests of the sync server, with a network source connecting to it over the
 * loopback address inside the same JVM. startApp sets up headless globals, a free listening port,
 * two users and a local library of two generated MP3s. It then waits for the server to report
 * running and registers the site that every test connects to. Each test connects with
 * NetSource.connect, which puts the remote copy of the library in source 1 while the local library
 * stays in source 0. closeRemote closes that connection after each test. The tests cover refused
 * logins, uploads, file replacement, artwork, playback, the trash, remote rescans and the artwork
 * cache.
 */
package ss.server;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.TestMedia;
import ss.gui.progress.IProgressLogger;
import ss.headless.ImpPass;
import ss.license.LicenseManager;
import ss.net.Client;
import ss.platform.IProgress;
import ss.platform.Platform;
import ss.server.credentials.AccessKind;
import ss.server.credentials.UserList;
import ss.server.credentials.UserPassword;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.sources.SourceManager;
import ss.sources.rescan.NetworkRescanner;
import ss.sources.rescan.RescanOptions;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

/** The server and a NetSource in one JVM on 127.0.0.1: both sides are the same library here. */
public class SuperSyncServerTest {
  /**
   * Serves as the etc folder and also holds logs, tmp, music and local.dat; it lives for the whole
   * class, so files one test adds to the music folder stay there for the tests after it.
   */
  @ClassRule public static TemporaryFolder etc = new TemporaryFolder();
  static File music;
  /**
   * The server as a site entry, with the loopback address and the port chosen in startApp; every
   * connection in these tests goes through it.
   */
  static DaapSite site;

  /** The headless licence, with a licence code (UID) when uid is set. */
  public static class Keyed extends ImpPass {
    /**
     * Null means no licence code; the refusal test sets a code and puts back null in a finally
     * block.
     */
    static String uid;
    @Override public String getFeature(String name) { return "UID".equals(name) ? uid : null; }
  }

  @BeforeClass public static void startApp() throws Exception {
    // Setting the tag library's logger to WARNING keeps its info messages out of the test output.
    java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(java.util.logging.Level.WARNING);
    Platform.setHeadless();
    // LicenseManager is given the class, not an instance, so later changes to Keyed.uid take
    // effect once the licence is reset.
    LicenseManager.im = Keyed.class;
    Globals.setEtcDir(etc.getRoot());
    Globals.setLogDir(etc.newFolder("logs"));
    Globals.setTempDir(etc.newFolder("tmp"));
    Globals.load();
    // Both server settings are set before new SuperSync() below, and the loop after it polls until
    // the server is up on that free port.
    Globals.getInstance().enableServer = true;
    Globals.getInstance().listenPort = TestMedia.freePort();
    new SuperSync();
    // Two accounts with the shared password "pw": "admin" with admin access and "reader" with read
    // access only.
    UserList.setInstance(new UserList(5, new ArrayList<UserPassword>(Arrays.asList(user("admin", AccessKind.admin), user("reader", AccessKind.read)))));
    music = etc.newFolder("music");
    TestMedia.mp3(new File(music, "A/one.mp3"), "One");
    TestMedia.mp3(new File(music, "A/two.mp3"), "Two");
    SourceFactory.createLocalSource(music, new File(etc.getRoot(), "local.dat"));
    // Polls up to 100 times at 100 ms, about 10 s, for the server to run; nothing fails here if it
    // never starts, but addSite and every connect then do.
    for (int i = 0; i < 100 && (SuperSyncServer.instance == null || !SuperSyncServer.instance.isRunning()); i++) Thread.sleep(100);
    // The site is named "test", and the artwork cache test later looks in the temp folder
    // "artwork/test".
    site = SiteManager.instance.addSite("test", "127.0.0.1", Globals.getInstance().listenPort);
  }

  static UserPassword user(String name, AccessKind k) {
    UserPassword u = new UserPassword();
    u.setUser(name);
    u.setPassword("pw");
    u.setAccess(k);
    return u;
  }

  /**
   * Closes any remote left open, including one from a test that failed, so each test's connect
   * starts from no net source and source 1 holds only that connection's tracks.
   */
  @After public void closeRemote() {
    if (Source.getNetSource() != null) SourceManager.instance.closeSource(Source.getNetSource());
  }

  /**
   * Linear search of source 0 by title, returning null when nothing matches; callers dereference
   * the result directly.
   */
  static Track local(String title) {
    for (Track t : TrackManager.instance.getTracks(0)) if (t.getTitle().equals(title)) return t;
    return null;
  }

  /**
   * Polls up to 200 times at 50 ms, about 10 s, then asserts once more, so a timeout fails with
   * the given description.
   */
  static void waitFor(String what, java.util.function.BooleanSupplier c) throws InterruptedException {
    for (int i = 0; i < 200 && !c.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(what, c.getAsBoolean());
  }

  @Test public void connectLoadsTheRemoteLibraryAndMatchesIt() throws Exception {
    NetSource ns = NetSource.connect(site, "admin", "pw");
    assertSame(ns, Source.getNetSource());
    assertFalse(ns.isReadOnly());
    // The remote copy is the same library served back, so both sources hold the same number of
    // tracks.
    assertEquals(TrackManager.instance.getSourceCount(0), TrackManager.instance.getSourceCount(1));
    // Matching runs in the background, and every remote track must find its local twin before this
    // passes.
    waitFor("both sides synchronized", () -> {
      for (Track t : TrackManager.instance.getTracks(1)) if (!t.isSynchronized()) return false;
      return true;
    });
    // A successful connect records a visit time on the site.
    assertTrue(site.getLastVisited() > 0);
    SourceManager.instance.closeSource(ns);
    assertEquals(0, TrackManager.instance.getSourceCount(1));
    // Reinitialising SiteManager from the sites folder reloads the saved site list, so finding the
    // site afterwards shows it was written to disk.
    SiteManager.init(Globals.getSitesDir()); // a restart still knows the site
    assertNotNull(SiteManager.instance.find("127.0.0.1", site.getPort()));
  }

  @Test public void wrongPasswordSameKeyAndReadOnlyUserAreRefused() throws Exception {
    try {
      NetSource.connect(site, "admin", "bad");
      fail("wrong password accepted");
    } catch (Exception e) {
      // The server's refusal text reaches the client in the exception message.
      assertTrue(e.getMessage(), e.getMessage().contains("Wrong user name or password"));
    }
    Keyed.uid = "KEY-1";
    // resetLicense makes the licence be read again from Keyed; with a code set on both ends of
    // this single JVM, the server refuses the client for sharing its licence code.
    SuperSync.instance.resetLicense();
    try {
      NetSource.connect(site, "admin", "pw");
      fail("same licence code accepted");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("same licence code"));
    } finally {
      Keyed.uid = null;
      SuperSync.instance.resetLicense();
    }
    // None of the refused connections is left registered as the net source.
    assertNull(Source.getNetSource());

    NetSource ns = NetSource.connect(site, "reader", "pw");
    assertTrue(ns.isReadOnly());
    try {
      // A raw upload post from the read-only user fails with an IOException whose message contains
      // "Access denied".
      Client.post(site, "cmd=upload&path=x.mp3", local("One").getFile());
      fail("read-only user could post");
    } catch (java.io.IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Access denied"));
    }
  }

  @Test public void duplicateUploadIsRefusedAndItsFileDeleted() throws Exception {
    NetSource ns = NetSource.connect(site, "admin", "pw");
    int before = TrackManager.instance.getSourceCount(0);
    try {
      // The content of One already exists in the library, so uploading it under another path is
      // refused as a duplicate.
      ns.upload(local("One"), "Again/one.mp3");
      fail("duplicate accepted");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("duplicate"));
    }
    // The refused upload leaves no file in the music folder and no extra track.
    assertFalse(new File(music, "Again/one.mp3").exists());
    assertEquals(before, TrackManager.instance.getSourceCount(0));
    // The server logs transfers to transfers.txt in the log folder, and the refusal shows there as
    // an upload error.
    String log = new String(Files.readAllBytes(new File(Globals.getLogDir(), "transfers.txt").toPath()));
    assertTrue(log, log.contains("Upload error"));

    // through the upload queue the refusal marks the track
    Track one = local("One");
    // Through the queue the refusal raises no exception; instead the track is flagged with
    // kCopyError, and kCopyInProgress is cleared once the queue goes idle.
    SuperSync.instance.uploadQueue.add(one);
    waitFor("upload done", () -> SuperSync.instance.uploadQueue.isIdle());
    assertTrue(one.getFlag(TrackFlag.kCopyError));
    assertFalse(one.getFlag(TrackFlag.kCopyInProgress));
  }

  @Test public void adminReplacesATrackFileAndPostsArtwork() throws Exception {
    NetSource ns = NetSource.connect(site, "admin", "pw");
    File five = TestMedia.mp3(new File(etc.getRoot(), "other/five.mp3"), "Five");
    Track remoteTwo = null;
    for (Track t : TrackManager.instance.getTracks(1)) if (t.getTitle().equals("Two")) remoteTwo = t;
    // The local UID of Two is taken before the replacement so the same track can be found
    // afterwards.
    int two = local("Two").getUID();
    // Replacing sends five.mp3 as the new content of remote Two; the server keeps the path and the
    // UID and takes the new title, as the next asserts show.
    ns.replaceTrack(remoteTwo, Source.getLocal().fileToTrack(five));
    Track after = TrackManager.instance.findByID(0, two);
    assertEquals(new File(music, "A/two.mp3"), after.getFile());
    assertEquals("Five", after.getTitle());
    // Downloading the file by UID returns exactly the bytes of five.mp3.
    try (java.io.InputStream in = Client.get(site, "cmd=file&uid=" + two)) {
      assertArrayEquals(Files.readAllBytes(five.toPath()), in.readAllBytes());
    }

    File png = new File(etc.getRoot(), "cover.png");
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
    String uid = "" + local("One").getUID();
    // A successful artwork post answers with an empty body, and fetching the artwork for the same
    // UID returns the PNG unchanged.
    assertEquals("", Client.post(site, "cmd=PostArtwork&uid=" + uid, png));
    try (java.io.InputStream in = Client.get(site, "cmd=artwork&uid=" + uid)) {
      assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
    }
  }

  @Test public void aRemoteTrackPlaysFromTheServer() throws Exception {
    NetSource.connect(site, "admin", "pw");
    Track remote = null;
    for (Track t : TrackManager.instance.getTracks(1)) if (t.getTitle().equals("One")) remote = t;
    // Points the remote track at a path that does not exist here, so playback cannot open a local
    // file and has to get the audio from the server.
    remote.setFile(new File(etc.getRoot(), "elsewhere/one.mp3")); // the server's path, not on this machine
    long start = System.currentTimeMillis();
    SuperSync.instance.player.play(new Track[] { remote }, 0);
    waitFor("played", () -> !SuperSync.instance.player.isPlaying());
    // The lower bound shows the track actually played rather than stopping at once.
    assertTrue(System.currentTimeMillis() - start > 800); // 40 MP3 frames: about a second
  }

  @Test public void adminTrashesARemoteTrackAndEmptyingTheTrashDeletesItsFile() throws Exception {
    File f = TestMedia.mp3(new File(music, "T/trash.mp3"), "Trash");
    // The file is added to the local library before connecting, so the remote copy already
    // contains it.
    TrackManager.instance.addTracks(java.util.Collections.singletonList(Source.getLocal().fileToTrack(f)), null);
    NetSource.connect(site, "admin", "pw");
    Track remote = null;
    for (Track t : TrackManager.instance.getTracks(1)) if (t.getTitle().equals("Trash")) remote = t;
    // Emptying the trash after trashing the remote track deletes the file on the server's disk,
    // which is this machine's, and the track is gone from both sources.
    TrackManager.instance.putInTrash(remote);
    TrackManager.instance.emptyTrash(null, "test");
    assertFalse(f.exists());
    assertNull(local("Trash"));
    assertFalse(TrackManager.instance.getTracks(1).contains(remote));
  }

  /** Collects what a NetworkRescanner reports. */
  static class Lines implements IProgress, IProgressLogger {
    final ArrayList<String> tasks = new ArrayList<String>(), log = new ArrayList<String>();
    public boolean needUpdate() { return true; }
    public boolean canceled() { return false; }
    public void userCanceled() { }
    public boolean close() { return true; }
    public void setCancelable(boolean b) { }
    public synchronized void setTaskAsync(String t, String s) { tasks.add(t + "|" + s); }
    public void worked(int v) { }
    public IProgressMonitor getProgressMonitor() { return null; }
    public void done() { }
    public void setVisible(boolean b) { }
    public synchronized void println(String s) { log.add(s); }
    public void beginTask(String s, int n) { }
    public void setError(Throwable e, String m) { log.add("ERROR " + m + e); }
    public void openLogFile(File f) { }
    public void closeLogFile() { }
  }

  @Test public void remoteRescanStreamsProgressAndCancelStopsIt() throws Exception {
    NetSource ns = NetSource.connect(site, "admin", "pw");
    RescanOptions o = new RescanOptions();
    // An add-only rescan of the server's library, started from the client side.
    o.add = true;
    NetworkRescanner r = new NetworkRescanner(ns, o);
    Lines lines = new Lines();
    r.setProgress(lines);
    // The rescanner clears rescanThread when it ends, which the assertNull below checks after a
    // join capped at 20 s.
    ns.rescanThread = r;
    r.start();
    r.join(20000);
    assertNull(ns.rescanThread);
    assertTrue(lines.tasks.toString(), lines.tasks.toString().contains("starting rescan"));
    assertFalse(lines.log.toString(), lines.log.toString().contains("ERROR"));
    // The server wrote its own rescan log into the shared log folder.
    assertTrue(new File(Globals.getLogDir(), "rescan_log.txt").length() > 0); // the server's log

    // Forty more files make the second rescan last long enough to be cancelled part way.
    for (int i = 0; i < 40; i++) TestMedia.mp3(new File(music, "B/t" + i + ".mp3"), "T" + i);
    o.reprobe = true;
    // rescanRemote returns the server's progress as a UTF-8 line stream, whose first line starts
    // with "t:".
    BufferedReader in = new BufferedReader(new InputStreamReader(Client.rescanRemote(site, o), "UTF-8"));
    assertTrue(in.readLine().startsWith("t:"));
    // After the cancel the stream is read to its end, so the server's rescan has finished
    // reporting before its state is checked.
    Client.cancelRescan(site);
    while (in.readLine() != null) { }
    assertTrue(SuperSyncServer.instance.rescanner.wasCanceled());
    waitFor("rescan stopped", () -> !SuperSyncServer.instance.rescanner.inProgress());
    try (java.io.InputStream p = Client.get(site, "cmd=RescanProgress")) {
      // With no rescan running, the progress command answers with an empty body.
      assertEquals("", new String(p.readAllBytes()));
    }
  }

  @Test public void remoteArtworkCacheFetchesEachAlbumsEmbeddedArtwork() throws Exception {
    // Both tracks share the album "Art"; only pictured.mp3 gets artwork, embedded below with
    // jaudiotagger from a 3×1 PNG.
    File bare = TestMedia.mp3(new File(music, "Art/bare.mp3"), "Bare", "Artist", "Art", "Rock", 40);
    File pictured = TestMedia.mp3(new File(music, "Art/pictured.mp3"), "Pictured", "Artist", "Art", "Rock", 40);
    File png = new File(etc.getRoot(), "art.png");
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 1, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
    org.jaudiotagger.audio.AudioFile af = org.jaudiotagger.audio.AudioFileIO.read(pictured);
    af.getTag().setField(org.jaudiotagger.tag.datatype.Artwork.createArtworkFromFile(png));
    af.commit();
    TrackManager.instance.addTracks(Arrays.asList(Source.getLocal().fileToTrack(bare), Source.getLocal().fileToTrack(pictured)), null);
    NetSource ns = NetSource.connect(site, "admin", "pw");
    // A progress that reports canceled() as true yields a cache summary of 0 images, while a
    // normal run fetches at least one.
    assertTrue(ns.getArtworkCache(new Lines() { public boolean canceled() { return true; } }).toString().contains(": 0 image"));
    String cache = "" + ns.getArtworkCache(new Lines());
    assertFalse(cache, cache.contains(": 0 image"));
    int same = 0;
    // Exactly one file in the site's artwork cache folder matches the embedded PNG byte for byte.
    for (File img : new File(Globals.getTempDir(), "artwork/test").listFiles())
      if (Arrays.equals(Files.readAllBytes(png.toPath()), Files.readAllBytes(img.toPath()))) same++;
    assertEquals(1, same);
  }
}
