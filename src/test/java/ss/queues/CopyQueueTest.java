/*
 * Starts a headless server in a child JVM over three MP3s and a playlist, then makes this JVM the
 * headless desktop side, holding copies of two of those tracks plus one of its own. The test finds
 * the server through Bonjour, connects, and waits until the shared tracks match. It then copies
 * the server-only track down and the local-only track up through SuperSync's queues, syncs and
 * deletes a playlist on the server, and closes the connection. The class-level server is stopped
 * through its quit command, or killed if it does not exit.
 */
package ss.queues;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.TestMedia;
import ss.headless.ImpPass;
import ss.license.LicenseManager;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.server.DaapSite;
import ss.server.SiteManager;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.sources.SourceManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

/** A headless server (its own process) with 3 tracks, found by Bonjour; this JVM the desktop side with 2 of them and 1 other. */
public class CopyQueueTest {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static Process server;
  static int port;
  static File serverMusic, localMusic, log, lists;

  @BeforeClass public static void start() throws Exception {
    java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(java.util.logging.Level.WARNING);
    File dir = tmp.newFolder("server");
    serverMusic = new File(dir, "music");
    File one = TestMedia.mp3(new File(serverMusic, "A/one.mp3"), "One");
    File two = TestMedia.mp3(new File(serverMusic, "A/two.mp3"), "Two");
    File three = TestMedia.mp3(new File(serverMusic, "B/three.mp3"), "Three");
    lists = new File(dir, "lists");
    lists.mkdirs();
    // mix.m3u lists One and Three by absolute path.
    Files.write(new File(lists, "mix.m3u").toPath(), (one + "\n" + three + "\n").getBytes());
    port = TestMedia.freePort();
    try (FileWriter w = new FileWriter(new File(dir, "supersync.config"))) {
      w.write("MUSIC_DIR=" + serverMusic + "\nPLAYLISTS_DIR=" + lists + "\nPORT=" + port + "\nRESCAN=false\nPID_FILE=" + new File(dir, "ss.pid") + "\n");
    }
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    log = new File(dir, "out.txt");
    // A server that dies, for example one that cannot take the lock, is retried after 3 s, up to
    // 20 times. The assert after the loop checks the log for the exact start line.
    for (int attempt = 0; attempt < 20; attempt++) { // another test's server may hold the port lock a while
      server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dnet.mdns.interface=127.0.0.1",
          "-cp", cp, "ss.headless.Headless").directory(dir).redirectErrorStream(true).redirectOutput(log).start();
      for (int i = 0; i < 300 && server.isAlive() && !out().contains("SuperSync Server 1.0.9 started."); i++) Thread.sleep(200);
      if (server.isAlive()) break;
      Thread.sleep(3000);
    }
    assertTrue(out(), out().contains("SuperSync Server 1.0.9 started."));

    Platform.setHeadless();
    // Uses ImpPass instead of the default manager, which runs as the demo.
    LicenseManager.im = ImpPass.class;
    File etc = tmp.newFolder("desktop");
    Globals.setEtcDir(etc);
    new File(etc, "logs").mkdirs();
    Globals.setLogDir(new File(etc, "logs"));
    Globals.setTempDir(tmp.newFolder("temp"));
    Globals.load();
    new SuperSync();
    localMusic = tmp.newFolder("music");
    // Exact copies of One and Two, so they can match the server's tracks; Four exists only here
    // and Three only on the server.
    Files.copy(one.toPath(), new File(localMusic, "one.mp3").toPath());
    Files.copy(two.toPath(), new File(localMusic, "two.mp3").toPath());
    TestMedia.mp3(new File(localMusic, "C/four.mp3"), "Four");
    SourceFactory.createLocalSource(localMusic, new File(etc, "local.dat"));
  }

  @AfterClass public static void stop() throws Exception {
    if (server == null || !server.isAlive()) return;
    // Asks the server to quit through its sync command with its own pid. It waits up to 30 s for
    // the exit, then kills the process.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/sync.cgi?cmd=quit&pid=" + server.pid()).openConnection();
    c.getResponseCode();
    if (!server.waitFor(30, TimeUnit.SECONDS)) server.destroyForcibly();
  }

  static String out() throws Exception {
    // The log can be missing before the child process first writes to it.
    return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
  }

  static Track find(int src, String title) {
    for (Track t : TrackManager.instance.getTracks(src)) if (t.getTitle().equals(title)) return t;
    return null;
  }

  /**
   * Counts the tracks flagged synchronized in a source: 0 is the local library, 1 the server's.
   */
  static int synced(int src) {
    int n = 0;
    for (Track t : TrackManager.instance.getTracks(src)) if (t.isSynchronized()) n++;
    return n;
  }

  static void waitFor(String what, java.util.function.BooleanSupplier c) throws InterruptedException {
    // Polls every 50 ms for up to 15 s, then checks once more so a timeout fails with the given
    // description.
    for (int i = 0; i < 300 && !c.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(what, c.getAsBoolean());
  }

  @Test public void connectMatchesThenCopiesDownAndUp() throws Exception {
    // the server registered itself with Bonjour; this side's listener adds it to the sites
    waitFor("server found by Bonjour", () -> SiteManager.instance.find("127.0.0.1", port) != null);
    DaapSite site = SiteManager.instance.find("127.0.0.1", port);
    NetSource ns = NetSource.connect(site, "admin", "admin");
    // The server's library appears as source 1 with all three tracks.
    assertEquals(3, TrackManager.instance.getSourceCount(1));
    waitFor("2 synchronized on each side", () -> synced(0) == 2 && synced(1) == 2);
    assertFalse(find(1, "Three").isSynchronized());
    assertFalse(find(0, "Four").isSynchronized());

    Track three = find(1, "Three"), four = find(0, "Four");
    SuperSync.instance.downloadQueue.add(three);
    SuperSync.instance.uploadQueue.add(four);
    // Both queues work in the background; the test waits until both are idle.
    waitFor("copies done", () -> SuperSync.instance.downloadQueue.isIdle() && SuperSync.instance.uploadQueue.isIdle());
    assertTrue(three.getFlag(TrackFlag.kCopySuccess));
    assertTrue(four.getFlag(TrackFlag.kCopySuccess));
    // Each side now has four tracks: Three was added locally and Four on the server.
    assertEquals(4, TrackManager.instance.getSourceCount(0));
    assertEquals(4, TrackManager.instance.getSourceCount(1));
    waitFor("all synchronized", () -> synced(0) == 4 && synced(1) == 4);
    assertTrue(new File(serverMusic, "C/four.mp3").isFile());
    assertTrue(find(0, "Three").getFile().isFile());
    // Checks that the temporary directory is empty after the transfers.
    assertEquals(0, Globals.getTempDir().list().length); // no part file left
    String transfers = new String(Files.readAllBytes(new File(Globals.getLogDir(), "transfers.txt").toPath()));
    assertTrue(transfers, transfers.contains("Downloaded to") && transfers.contains("Uploaded"));

    // the server's playlists load with it; a playlist synced to it becomes an .m3u there, deleted again
    Playlist mix = null;
    for (Playlist p : PlaylistManager.instance.getPlaylists(1)) if (p.getName().equals("mix")) mix = p;
    assertEquals(2, mix.getTracks().size());
    Playlist put = new Playlist(1);
    put.setName("Synced");
    put.setTracks(new java.util.ArrayList<Track>(java.util.Arrays.asList(find(1, "One"), find(1, "Four"))));
    // The playlist is built on source 1 from One and Four, both now on the server, so its .m3u
    // gets two .mp3 lines.
    ns.syncPlaylist(put, null);
    assertEquals(2, Files.readAllLines(new File(lists, "Synced.m3u").toPath()).stream().filter(l -> l.endsWith(".mp3")).count());
    assertTrue(ns.remoteSupportsDeletePlaylists()); // the headless server allows it
    ns.deletePlaylist(put);
    assertFalse(new File(lists, "Synced.m3u").exists());
    assertFalse(PlaylistManager.instance.getPlaylists(1).contains(put));

    SourceManager.instance.closeSource(ns);
    // Closing drops the server's tracks and leaves no network source.
    assertEquals(0, TrackManager.instance.getSourceCount(1));
    assertNull(Source.getNetSource());
  }
}
