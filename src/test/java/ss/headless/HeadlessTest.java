/*
 * Runs the headless server as a child Java process in one temporary folder shared by the tests,
 * which run in name order, and talks to it over HTTP with optional Basic credentials. start writes
 * three tagged tracks, an m3u playlist, the config and a stale pid file before the first start; t2
 * then replaces the default admin password that t4 expects after a restart, and t4 quits the
 * server and starts another. process() sends each child's output to a new log file and output()
 * reads the latest one, so a check on output refers to the most recent start.
 */
package ss.headless;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import ss.TestMedia;

/** The headless server as its users run it: start from supersync.config, access, users, quit, restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeadlessTest {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static File dir, pidFile, music;
  static int port;
  static Process server;
  static String out;

  @BeforeClass
  public static void start() throws Exception {
    dir = tmp.getRoot();
    music = new File(dir, "music");
    File one = TestMedia.mp3(new File(music, "A/one.mp3"), "One", "Ann", "First", "Rock", 40);
    TestMedia.mp3(new File(music, "A/two.mp3"), "Two", "Ann", "First", "Rock", 40);
    File three = TestMedia.mp3(new File(music, "B/three.mp3"), "Three", "Bob", "Second", "Jazz", 40);
    File lists = new File(dir, "lists");
    lists.mkdirs();
    write(new File(lists, "mix.m3u"), "#EXTM3U\n" + one.getAbsolutePath() + "\n" + three.getAbsolutePath() + "\n");
    port = TestMedia.freePort();
    pidFile = new File(dir, "ss.pid");
    write(new File(dir, "supersync.config"), "MUSIC_DIR=" + music.getAbsolutePath() + "\nPLAYLISTS_DIR=" + lists.getAbsolutePath()
        + "\nPORT=" + port + "\nPID_FILE=" + pidFile.getAbsolutePath() + "\nRESCAN=false\n");
    // a PID file left by a process that is gone: the start takes it over
    Process gone = new ProcessBuilder("true").start();
    gone.waitFor();
    write(pidFile, gone.pid() + "\n");
    server = startServer();
    // The start output is kept once for t1.
    out = output();
  }

  @AfterClass
  public static void stop() {
    // A server still running after the tests is killed.
    if (server != null) server.destroyForcibly();
  }

  @Test
  public void t1_startBuildsLibraryAndServesAdminPage() throws Exception {
    assertTrue(out, out.contains("can be managed at: http://localhost:" + port + "/admin"));
    assertTrue(out, out.contains("Warning: Using default admin user name and password (admin and admin)"));
    // The stale pid has been replaced by the running server's.
    assertEquals(server.pid() + "", read(pidFile).trim());
    assertTrue(new File(dir, "etc/local.dat").isFile());
    assertEquals(401, code("/admin", null));
    String state = get("/admin", "admin:admin");
    // The < after the number keeps, for example, 30 tracks from matching.
    assertTrue(state, state.contains("Tracks: 3<"));
    assertTrue(state, state.contains("Playlists: 1<"));
    assertTrue(state, state.contains(music.getAbsolutePath()));
    // ServerInfo answers without credentials.
    assertEquals(200, code("/sync.cgi?cmd=ServerInfo", null));
  }

  /** the request kinds of the security handler, with users made on the users page */
  @Test
  public void t2_usersPageSetsAccess() throws Exception {
    // Fields are numbered per user: name, password and kind; row 0 keeps the name admin but sets
    // the password to s3cret.
    String form = "user0=admin&pass0=s3cret&kind0=admin&user1=reader&pass1=r&kind1=read&user2=writer&pass2=w&kind2=write"
        + "&user3=deleter&pass3=d&kind3=del";
    assertEquals(401, post("/admin/users", form, null));
    assertEquals(200, post("/admin/users", form, "admin:admin"));
    // The old admin password is refused from now on.
    assertEquals(401, code("/admin", "admin:admin"));
    assertEquals(200, code("/admin", "admin:s3cret"));
    assertTrue(read(new File(dir, "etc/users.json")).contains("reader"));
    // read: /sync.cgi; write: /post.cgi; admin: admin paths and commands; web: other paths
    assertEquals(401, code("/sync.cgi?cmd=Playlists", null));
    assertNotEquals(401, code("/sync.cgi?cmd=Playlists", "reader:r"));
    // write access does not reach admin commands such as RescanProgress.
    assertEquals(401, code("/sync.cgi?cmd=RescanProgress", "writer:w"));
    assertEquals(401, post("/post.cgi?cmd=none", "", "reader:r"));
    assertNotEquals(401, post("/post.cgi?cmd=none", "", "writer:w"));
    // del: trash and replace tracks
    assertEquals(401, post("/post.cgi?cmd=PutInTrash", "", "writer:w"));
    assertNotEquals(401, post("/post.cgi?cmd=PutInTrash", "", "deleter:d"));
    // del access covers trashing but not EmptyTrash.
    assertEquals(401, post("/post.cgi?cmd=EmptyTrash", "", "deleter:d"));
    assertEquals(401, code("/admin/users", "writer:w"));
    assertEquals(401, code("/index.html", null));
    assertNotEquals(401, code("/index.html", "reader:r"));
  }

  @Test
  public void t3_secondStartIsRefused() throws Exception {
    Process second = process();
    // The refused start exits within a minute and leaves the first server and its pid file
    // untouched.
    assertTrue(second.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
    String text = output();
    assertTrue(text, text.contains("already running"));
    assertEquals(text, 255, second.exitValue()); // System.exit(-1): the start failed
    assertTrue(server.isAlive());
    assertTrue(pidFile.exists());
  }

  /** quit by pid without credentials; the next start loads local.dat and keeps the saved admin */
  @Test
  public void t4_quitThenRestartLoadsLocalDat() throws Exception {
    // A quit whose pid is not the server's needs credentials; the matching pid is enough without
    // them.
    assertEquals(401, code("/sync.cgi?cmd=quit&pid=1", null));
    assertEquals(200, code("/sync.cgi?cmd=quit&pid=" + server.pid(), null));
    assertTrue(server.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
    // A clean quit exits with 0 and removes the pid file.
    assertEquals(0, server.exitValue());
    assertFalse(pidFile.exists());
    // a rebuild would find this fourth file; loading local.dat does not
    TestMedia.mp3(new File(music, "B/four.mp3"), "Four");
    server = startServer();
    String again = output();
    // The restart keeps users.json, so there is no default-credentials warning and admin:admin is
    // refused.
    assertFalse(again, again.contains("Warning: Using default admin"));
    assertEquals(401, code("/admin", "admin:admin"));
    String state = get("/admin", "admin:s3cret");
    assertTrue(state, state.contains("Tracks: 3<"));
    // This quit names no pid, so it needs the admin credentials.
    assertEquals(200, code("/sync.cgi?cmd=quit", "admin:s3cret"));
    assertTrue(server.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
    assertFalse(output(), output().contains("InterruptedException")); // the periodic thread ends quietly
  }

  static File log;

  /** Headless in the working folder, its output going to a new log file */
  static Process process() throws Exception {
    // nanoTime in the name gives each process its own log, and log always points to the latest.
    log = new File(dir, "out" + System.nanoTime() + ".txt");
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    File java = new File(System.getProperty("java.home"), "bin/java");
    return new ProcessBuilder(java.getPath(), "-Dnet.mdns.interface=127.0.0.1", "-cp", cp, "ss.headless.Headless")
        .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
  }

  /** starts the server, its output going to a file, and waits for the admin URL; retries while another test's server holds the lock */
  static Process startServer() throws Exception {
    // Each attempt waits up to 60 seconds for the start line while the process lives; a process
    // that ended saying already running is retried after 3 seconds, up to six starts in all, and
    // any other outcome, including a timeout with the process alive, returns at once.
    for (int attempt = 0; ; attempt++) {
      Process p = process();
      long end = System.currentTimeMillis() + 60000;
      while (System.currentTimeMillis() < end && p.isAlive() && !output().contains("SuperSync Server 1.0.9 started.")) Thread.sleep(200);
      if (p.isAlive() || attempt >= 5 || !output().contains("already running")) return p;
      Thread.sleep(3000);
    }
  }

  static String output() throws Exception {
    return read(log);
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  static void write(File f, String text) throws Exception {
    try (FileWriter w = new FileWriter(f)) { w.write(text); }
  }

  static HttpURLConnection open(String path, String auth) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    // Basic credentials are the Base64 of user:password in UTF-8.
    if (auth != null) c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
    return c;
  }

  /**
   * getResponseCode gives 401 and other error statuses without throwing, so tests compare codes
   * directly.
   */
  static int code(String path, String auth) throws Exception {
    HttpURLConnection c = open(path, auth);
    int code = c.getResponseCode();
    c.disconnect();
    return code;
  }

  /**
   * getInputStream throws on an error status, so get is used only where the page must load.
   */
  static String get(String path, String auth) throws Exception {
    HttpURLConnection c = open(path, auth);
    try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  static int post(String path, String form, String auth) throws Exception {
    HttpURLConnection c = open(path, auth);
    // setDoOutput turns the request into a POST with the form as its body.
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
    int code = c.getResponseCode();
    c.disconnect();
    return code;
  }
}
