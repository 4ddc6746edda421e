/*
 * Tests how startup handles command-line options. -clean runs in-process through CommandLine's two
 * phases, startupProcess then postStartup. Three runs use child JVMs started by java() with their
 * home in a temporary folder: a desktop start and quit through this class's main, a desktop start
 * with -rescan, and the headless verify command. upgradeJar is tested for each refusal case and
 * then for a successful replacement. In-process tests get their CommandLine from fresh(), which
 * clears the static instance first.
 */
package ss.supersync;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.TestMedia;
import ss.gui.SuperSyncApp;

/** The command-line options as the program runs them (-clean, -rescan, verify) and the jar upgrade. */
public class CommandLineTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A JVM running main in dir (also its home), its output in the file out. */
  static Process java(File dir, File out, String... args) throws IOException {
    // Uses the surefire test class path when running under Maven's surefire, and otherwise this
    // JVM's java.class.path.
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    // user.home is set to dir so the child's application data lands inside dir; -ea enables
    // assertions, and everything after the class path is the main class and its arguments.
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-ea",
        "-Duser.home=" + dir, "-Dnet.mdns.interface=127.0.0.1", "-Dss.browser=none", "-cp", cp));
    cmd.addAll(Arrays.asList(args));
    // Standard error is merged into the output file, so one file shows everything the child
    // printed.
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
  }

  static File write(File f, String s) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), s.getBytes());
    return f;
  }

  static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()));
  }

  static CommandLine fresh() {
    CommandLine.instance = null; // one CommandLine per program
    return new CommandLine();
  }

  @Test
  public void cleanEmptiesLogTempSitesAndWorkingFoldersButKeepsANonEmptySubfolder() throws Exception {
    // user.home is pointed at tmp so the working folder lands inside it, which the next asserts
    // check.
    System.setProperty("user.home", tmp.getRoot().getPath());
    String[] args = {"-clean"};
    CommandLine cl = fresh();
    // The folders exist after startupProcess; the files are written between the two phases, and
    // postStartup does the cleaning.
    cl.startupProcess(args);
    File etc = Globals.getWorkingDir();
    assertTrue(etc.getPath(), etc.getPath().startsWith(tmp.getRoot().getPath()));
    File[] dirs = {Globals.getLogDir(), Globals.getTempDir(), Globals.getSitesDir()};
    for (File d : dirs) write(new File(d, "x.txt"), "x");
    File loose = write(new File(etc, "local.dat"), "x");
    File kept = write(new File(etc, "playlists/a.m3u"), "x");
    cl.postStartup(args);
    for (File d : dirs) assertFalse(d.getPath(), d.exists());
    assertFalse(loose.exists());
    assertTrue(kept.exists()); // cleanDir removes direct children only, so etc stays too
    assertTrue(etc.isDirectory());
  }

  /** The desktop start with these arguments, then Quit at once (a JVM of its own runs it). */
  public static void main(String[] args) throws Exception {
    SuperSyncApp app = SuperSyncApp.start(args);
    Globals.getInstance().setAutoCloseDialogs(true); // the licence message closes itself
    // The shell is closed before the loop so runUntilQuit returns, and System.exit ends any
    // remaining threads with the exit code 0 that the test expects.
    app.shell.close();
    app.runUntilQuit();
    System.exit(0);
  }

  @Test
  public void cleanSessionSavesItsSettingsAgainAtQuit() throws Exception {
    File home = tmp.newFolder("home"), out = tmp.newFile("clean.txt");
    // Exit code 0 and a preferences.xml under the home folder show the clean session wrote its
    // settings again at quit; the child's output becomes the assert message.
    assertEquals(0, java(home, out, "ss.supersync.CommandLineTest", "-clean").waitFor());
    assertTrue(read(out), new File(home, "Application Data/SuperSync/preferences.xml").isFile());
  }

  @Test
  public void rescanOptionRescansTheLocalLibraryWhenTheDesktopStarts() throws Exception {
    File home = tmp.newFolder("home");
    File music = new File(home, "music");
    TestMedia.mp3(new File(music, "a.mp3"), "Alpha");
    File log = new File(home, "Application Data/SuperSync/logs/rescan_log.txt");
    // Starts the desktop with the music folder as an argument and -rescan.
    Process p = java(home, tmp.newFile("out.txt"), "ss.gui.SuperSyncApp", music.getPath(), "-rescan");
    try {
      // Polls the rescan log every 200 ms for up to 25 s and shows the child's output on timeout.
      long end = System.currentTimeMillis() + 25000;
      while (!(log.exists() && read(log).contains("starting rescan"))) {
        assertTrue("no rescan at start: " + read(new File(tmp.getRoot(), "out.txt")), System.currentTimeMillis() < end);
        Thread.sleep(200);
      }
    } finally {
      // The desktop child does not quit on its own, so it is killed in finally and awaited.
      p.destroyForcibly().waitFor();
    }
  }

  @Test
  public void verifyPrintsTheIntegrityLinesAndExitsWithoutMakingFolders() throws Exception {
    File dir = tmp.newFolder("run");
    File out = tmp.newFile("verify.txt");
    Process p = java(dir, out, "ss.headless.Headless", "verify");
    assertEquals(0, p.waitFor());
    String s = read(out);
    // Expects four lines M0 to M3, each with 32 hex digits; (?s) lets the pattern's .* cross line
    // breaks.
    for (int x = 0; x < 4; x++) assertTrue(s, s.matches("(?s).*\\bM" + x + "=[0-9a-f]{32}\\b.*"));
    // The run folder stays empty, so verify created no folders.
    assertEquals(0, dir.list().length);
  }

  @Test
  public void upgradeJarReplacesTheOldJarOnlyWhenBothExistAndTheOldOneCanGo() throws Exception {
    CommandLine cl = fresh();
    // A missing replacement is refused first, then a missing original, each with its own message.
    File old = write(tmp.newFile("old.jar"), "old"), nu = write(tmp.newFile("new.jar"), "new");
    File none = new File(tmp.getRoot(), "none.jar");
    try {
      cl.upgradeJar(old, none);
      fail();
    } catch (IOException e) {
      assertEquals("Replacement jar file not found", e.getMessage());
    }
    try {
      cl.upgradeJar(none, nu);
      fail();
    } catch (IOException e) {
      assertEquals("Original jar file not found", e.getMessage());
    }
    File locked = tmp.newFolder("locked.jar"); // a folder with content cannot be deleted, even by root
    write(new File(locked, "x"), "x");
    try {
      cl.upgradeJar(locked, nu);
      fail();
    } catch (IOException e) {
      assertEquals("Unable to replace jar", e.getMessage());
    }
    // The failed replacement leaves both the folder's content and the old jar untouched.
    assertTrue(new File(locked, "x").exists());
    assertEquals("old", read(old));
    cl.upgradeJar(old, nu);
    // After success the old path holds the new content, and new.jar itself remains.
    assertEquals("new", read(old));
    assertEquals("new", read(nu));
  }
}
