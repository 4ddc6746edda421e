/*
 * Starts a headless server in a child JVM with two of the three tracks and an empty playlists
 * folder. In this JVM it builds a desktop library whose Folder/Mix playlist holds all three
 * tracks. The test connects, syncs Mix and checks the remote copy and the row-by-row comparison.
 * It then changes the server's users over HTTP and checks deletion as a read-only user and again
 * as an admin. Each connect is followed by asynchronous matching and relinking, so polling loops
 * wait for them before asserting.
 */
package ss.playlists;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.TestMedia;
import ss.headless.ImpPass;
import ss.license.LicenseManager;
import ss.platform.Platform;
import ss.server.DaapSite;
import ss.sources.NetSource;
import ss.sources.SourceFactory;
import ss.sources.SourceManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.tracks.Track;
import ss.tracks.TrackManager;

/** A local playlist in a folder synced to a headless server on 127.0.0.1, then deleted there. */
public class PlaylistSyncTest {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static File serverDir, serverLists;
  static Process server;
  static int port;

  @BeforeClass public static void start() throws Exception {
    java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(java.util.logging.Level.WARNING);
    // the server: a and b of the three local tracks, an empty playlists folder
    serverDir = tmp.newFolder("server");
    File sm = new File(serverDir, "music");
    TestMedia.mp3(new File(sm, "a.mp3"), "Alpha");
    TestMedia.mp3(new File(sm, "b.mp3"), "Beta");
    serverLists = new File(serverDir, "lists");
    serverLists.mkdirs();
    port = TestMedia.freePort();
    // The server gets its music and playlist folders, the free port and its own pid file, with
    // rescanning off.
    Files.write(new File(serverDir, "supersync.config").toPath(), ("MUSIC_DIR=" + sm + "\nPLAYLISTS_DIR=" + serverLists
        + "\nPORT=" + port + "\nPID_FILE=" + new File(serverDir, "ss.pid") + "\nRESCAN=false\n").getBytes());
    // this side: a desktop library of a, b, c with the playlist Folder/Mix of all three
    Platform.setHeadless();
    // refresh() builds the manager from this class; ImpPass is used here in place of the default,
    // which LicenseTest shows running as the demo.
    LicenseManager.im = ImpPass.class;
    Globals.setEtcDir(tmp.newFolder("etc"));
    Globals.setLogDir(tmp.newFolder("logs"));
    Globals.setTempDir(tmp.newFolder("tmp"));
    Globals.load();
    // This side's own server stays off.
    Globals.getInstance().enableServer = false;
    File music = tmp.newFolder("music"), lists = tmp.newFolder("lists");
    List<String> mix = new ArrayList<String>();
    for (String t : new String[] { "Alpha", "Beta", "Gamma" })
      mix.add(TestMedia.mp3(new File(music, t + ".mp3"), t).getPath());
    new File(lists, "Folder").mkdir();
    Files.write(new File(lists, "Folder/Mix.m3u").toPath(), mix);
    new SuperSync();
    M3UManager.instance.setM3uDirectory(lists);
    SourceFactory.createLocalSource(music, new File(Globals.getWorkingDir(), "local.dat"));

    // PID's fixed lock port: another test's server may hold it for a while
    for (int attempt = 0; ; attempt++) {
      File log = new File(serverDir, "out" + attempt + ".txt");
      // Surefire's class path when it is set, so the child JVM also loads the test classes.
      String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
      server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-Dnet.mdns.interface=127.0.0.1", "-cp", cp, "ss.headless.Headless")
          .directory(serverDir).redirectErrorStream(true).redirectOutput(log).start();
      String out = "";
      // Polls the log every 200 ms for up to 60 s (300 × 200 ms) while the process is alive.
      for (int i = 0; i < 300 && server.isAlive() && !out.contains("started."); i++) {
        Thread.sleep(200);
        out = new String(Files.readAllBytes(log.toPath()));
      }
      if (out.contains("started.")) break;
      // Any failure other than "already running", or one on the eleventh try, fails with the log
      // as its message; otherwise it retries after 3 s with a fresh log.
      assertTrue(out, out.contains("already running") && attempt < 10);
      Thread.sleep(3000);
    }
  }

  @AfterClass public static void stop() {
    if (server != null) server.destroyForcibly();
  }

  static Playlist local(String name) {
    for (Playlist p : PlaylistManager.instance.getPlaylists(0)) if (p.getName().equals(name)) return p;
    return null;
  }

  @Test public void localPlaylistSyncedToServerThenDeleted() throws Exception {
    PlaylistSyncManager psm = PlaylistSyncManager.instance;
    Playlist mix = local("Mix"), folder = local("Folder");
    // No remote library is open yet.
    assertEquals("Destination library not open", mix.canSync());

    NetSource ns = NetSource.connect(new DaapSite("test", "127.0.0.1", port), "admin", "admin");
    // Waits up to 5 s (100 × 50 ms) for Alpha and Beta to be matched with the server's copies.
    for (int i = 0; i < 100 && TrackManager.instance.getTracks(0).stream().filter(Track::isSynchronized).count() < 2; i++)
      Thread.sleep(50);
    assertEquals("", mix.canSync());
    assertEquals("ready to synchronize", psm.canSyncString(mix));

    // The target is null because no remote mirror exists before the first sync.
    psm.syncPlaylist(mix, null);
    // the folder went first; the playlist's mirror sits in the folder's mirror, Gamma counted missing
    Playlist remote = mix.getSyncPlaylist();
    assertTrue(folder.isSynched());
    assertSame(folder.getSyncPlaylist(), remote.parent());
    assertTrue(remote.isRemote() && remote.isSynched());
    assertEquals(2, remote.length());
    // Gamma is not on the server, so the mirror holds two tracks and counts one missing.
    assertEquals(1, remote.missing);
    assertEquals("Playlist Synchronized", mix.canSync());
    assertEquals("synchronized", psm.canSyncString(mix));
    File m3u = new File(serverLists, "Folder/Mix.m3u");
    // Two track lines once the # lines are dropped.
    assertEquals(2, Files.readAllLines(m3u.toPath()).stream().filter(l -> !l.startsWith("#")).count());
    assertTrue(PlaylistManager.instance.getPlaylists(1).contains(remote));
    // the tables' comparison, row by row
    PlaylistSimilarity sim = new PlaylistSimilarity(remote);
    // Built from the remote mirror, the comparison still puts the local Mix at index 0.
    assertSame(mix, sim.playlist[0]);
    assertEquals(PlaylistSimilarity.MatchStatus.Synchronized, sim.getStatus(1, 1));
    assertEquals(PlaylistSimilarity.MatchStatus.To_Be_Transfered, sim.getStatus(0, 2));
    assertEquals(PlaylistSimilarity.MatchStatus.Invalid, sim.getStatus(1, 2));

    // a read-only user may not delete; on reconnecting, the pair is linked again
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/admin/users").openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
    c.setDoOutput(true);
    // Sets two accounts on the server: admin, and reader with read-only rights.
    c.getOutputStream().write("user0=admin&pass0=admin&kind0=admin&user1=reader&pass1=r&kind1=read".getBytes());
    assertEquals(200, c.getResponseCode());
    SourceManager.instance.closeSource(ns);
    // Closing the connection unlinks the pair until the next connect relinks it.
    assertNull(mix.getSyncPlaylist());
    ns = NetSource.connect(ns.getSite(), "reader", "r");
    for (int i = 0; i < 100 && mix.getSyncPlaylist() == null; i++) Thread.sleep(50);
    remote = mix.getSyncPlaylist();
    assertEquals("Mix", remote.getName());
    assertEquals("Remote server not configured to allow deletion of playlists", psm.canDelete(remote));
    // The file is kept, as checked on the next line.
    assertEquals("Remote library set to read-only", psm.deletePlaylist(remote, null));
    assertTrue(m3u.exists());

    SourceManager.instance.closeSource(ns);
    ns = NetSource.connect(ns.getSite(), "admin", "admin");
    for (int i = 0; i < 100 && mix.getSyncPlaylist() == null; i++) Thread.sleep(50);
    remote = mix.getSyncPlaylist();
    assertEquals("", psm.canDelete(remote));
    // An empty string means deletion is allowed and done; the server file goes and Mix is
    // unlinked, ready to sync again.
    assertEquals("", psm.deletePlaylist(remote, null));
    assertFalse(m3u.exists());
    assertNull(mix.getSyncPlaylist());
    assertEquals("ready to synchronize", psm.canSyncString(mix));
  }
}
