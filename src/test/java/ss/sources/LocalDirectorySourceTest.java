/*
 * Tests the local library (source 0), built from generated MP3s in temporary folders. setUpApp
 * sets up the headless statics once: a CRC track manager thread and a SourceManager registered as
 * a listener with TrackManager both ways, so opened sources' tracks reach TrackManager. One test
 * builds a headless source from a media folder, saves it, reloads its index and validates the
 * folders. The other rescans a changed folder with add, remove and empty-folder deletion, then
 * checks the library, the files on disk and the rescan log. closeSources closes sources 0 and 1
 * after each test, so each one starts with an empty library.
 */
package ss.sources;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import ss.TestMedia;
import ss.crc.CRCTrackManager;
import ss.platform.Platform;
import ss.sources.rescan.IRescanner;
import ss.sources.rescan.LocalRescanner;
import ss.sources.rescan.RescanOptions;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackManager;

/** The local library: built from media folders, saved to and reloaded from its index file, and rescanned. */
public class LocalDirectorySourceTest {
  /**
   * The class-wide folder holds etc and the logs that both tests share; tmp is new for each test
   * and holds its media and index.
   */
  @ClassRule public static TemporaryFolder etc = new TemporaryFolder();
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Kept in a static field because java.util.logging holds loggers weakly, and a level set on a
   * logger that is no longer referenced can be lost.
   */
  static final java.util.logging.Logger tagLog = java.util.logging.Logger.getLogger("org.jaudiotagger");

  @BeforeClass public static void setUpApp() throws Exception {
    tagLog.setLevel(java.util.logging.Level.WARNING);
    // the statics CommandLine.startupProcess and SuperSync's constructor set for the library
    Platform.setHeadless();
    Globals.setEtcDir(etc.getRoot());
    Globals.setLogDir(etc.newFolder("logs"));
    // Computes track CRCs in the background; waitForCRCs depends on this thread being started.
    new CRCTrackManager().start();
    // The listeners go both ways: source changes reach TrackManager, and track changes reach the
    // SourceManager.
    SourceManager sm = new SourceManager();
    TrackManager.instance.addTrackListener(sm);
    sm.addSourceListener(TrackManager.instance);
  }

  @After public void closeSources() {
    for (int x = 0; x < 2; x++)
      if (Source.getSource(x) != null) SourceManager.instance.closeSource(Source.getSource(x));
  }

  /**
   * A sorted set compares titles regardless of track order, though duplicate titles collapse into
   * one.
   */
  static Set<String> titles() {
    Set<String> out = new TreeSet<String>();
    for (Track t : TrackManager.instance.getTracks(0)) out.add(t.getTitle());
    return out;
  }

  /**
   * Polls up to 100 times at 50 ms, about 5 s, until every track in source 0 has a CRC, and fails
   * otherwise.
   */
  static void waitForCRCs() throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      boolean all = true;
      for (Track t : TrackManager.instance.getTracks(0)) all &= t.hasCRC();
      if (all) return;
      Thread.sleep(50);
    }
    fail("CRCs not computed");
  }

  /** The headless order: an empty source opened, then its media folders set; then saved and loaded back. */
  @Test public void headlessLibraryIsBuiltSavedAndReloaded() throws Exception {
    File music = tmp.newFolder("music");
    TestMedia.mp3(new File(music, "a/one.mp3"), "One");
    TestMedia.mp3(new File(music, "a/two.mp3"), "Two");
    TestMedia.mp3(new File(music, "b/c/three.mp3"), "Three");
    // A non-media file in a media folder is ignored, which is why only three titles are expected.
    Files.write(new File(music, "a/notes.txt").toPath(), "x".getBytes());
    File index = new File(tmp.getRoot(), "local.dat");

    HeadlessSource s = SourceFactory.createHeadlessSource(0);
    assertSame(s, Source.getLocal());
    // The index is set and an empty library saved before any media folder is given, the order
    // headless startup uses.
    s.setIndexFile(index);
    s.save(index);
    // Setting the media folders scans them at once: the titles are present as soon as the call
    // returns.
    s.setMediaDirectories(Arrays.asList(new MediaDirectory(MediaDirectory.Kind.Music, music.getPath())));
    assertEquals(new TreeSet<String>(Arrays.asList("One", "Three", "Two")), titles());
    // The CRCs are awaited before the second save so the index stores them, as the reload checks.
    waitForCRCs();
    s.save(index);
    SourceManager.instance.closeSource(s);
    assertNull(Source.getLocal());
    assertEquals(0, TrackManager.instance.getSourceCount(0));

    // loadSource picks the source class from the index file, here HeadlessSource.
    Source r = SourceFactory.loadSource(0, index);
    assertTrue(r instanceof HeadlessSource);
    HeadlessSource h = (HeadlessSource) r;
    assertEquals(3, h.getCount());
    assertEquals(new TreeSet<String>(Arrays.asList("One", "Three", "Two")), titles());
    for (Track t : TrackManager.instance.getTracks(0)) assertTrue("CRC kept in the index", t.hasCRC());
    assertEquals(1, h.getMediaDirectories().size());
    // An empty string means every media folder was found.
    assertEquals("", h.quickValidate());

    // Once the folder is moved away, quickValidate names the missing absolute path.
    assertTrue(music.renameTo(new File(tmp.getRoot(), "moved")));
    assertTrue(h.quickValidate(), h.quickValidate().contains(music.getAbsolutePath()));
  }

  /** ADD, DEL and DEL_DIRS on a changed folder: a changed file, the skip lists, the *.sstmp leftover, empty folders in passes. */
  @Test public void rescanAddsRemovesAndCleans() throws Exception {
    File music = tmp.newFolder("music");
    File gone = TestMedia.mp3(new File(music, "a/one.mp3"), "One");
    File two = TestMedia.mp3(new File(music, "a/two.mp3"), "Two");
    TestMedia.mp3(new File(music, "b/three.mp3"), "Three");
    TestMedia.mp3(new File(music, "b/four.mp3"), "Four");
    File index = new File(tmp.getRoot(), "local.dat");
    LocalDirectorySource src = SourceFactory.createLocalSource(music, index);
    assertEquals(4, src.getCount());
    waitForCRCs();
    Track changed = TrackManager.instance.findByFile(0, two);
    Long oldCRC = changed.getCRC();

    assertTrue(gone.delete());
    TestMedia.mp3(new File(music, "new/five.mp3"), "Five");
    TestMedia.mp3(new File(music, "a/six.mp3"), "Six");
    // Files under $RECYCLE.BIN and under a folder named up.tmp are skipped, as "In Trash" and
    // "Temp File" in the log, and stay on disk and out of the library.
    File recycled = TestMedia.mp3(new File(music, "$RECYCLE.BIN/seven.mp3"), "Seven");
    File temp = TestMedia.mp3(new File(music, "up.tmp/eight.mp3"), "Eight");
    // A leftover upload file of 10 zero bytes with the .sstmp suffix, which the rescan deletes.
    File sstmp = new File(music, "a/upload.mp3.sstmp");
    Files.write(sstmp.toPath(), new byte[10]);
    // two.mp3 is rewritten with the title "Deux" and 41 frames, and its modification time is moved
    // 5 s later so the rescan treats it as changed.
    TestMedia.mp3(two, "Deux", "Artist", "Album", "Rock", 41);
    assertTrue(two.setLastModified(two.lastModified() + 5000));
    // A nested empty folder: deleting "sub" leaves "empty" empty in turn, so removing the parent
    // takes another pass.
    File empty = new File(music, "empty/sub");
    assertTrue(empty.mkdirs());

    RescanOptions o = new RescanOptions();
    o.add = o.remove = o.delEmptyDirs = true;
    LocalRescanner r = src.startRescan(o, new IRescanner.LogProgress());
    r.join(20000);
    assertFalse(r.isAlive());

    // One is gone, Two reads as Deux, Five and Six are added, and Seven and Eight stay out of the
    // library.
    assertEquals(new TreeSet<String>(Arrays.asList("Deux", "Five", "Four", "Six", "Three")), titles());
    assertNotEquals("a changed file's CRC is read again", oldCRC, changed.getCRC());
    assertFalse("leftover upload deleted", sstmp.exists());
    assertFalse("empty folders deleted pass after pass", empty.getParentFile().exists());
    // "new" remains because it still holds five.mp3.
    assertTrue(recycled.exists() && temp.exists() && new File(music, "new").exists());
    String log = new String(Files.readAllBytes(new File(Globals.getLogDir(), "rescan_log.txt").toPath()), "UTF-8");
    assertTrue(log, log.contains("Skipping file In Trash") && log.contains("Skipping file Temp File"));

    // the rescan saved the library
    SourceManager.instance.closeSource(src);
    // Reopening from the index gives all 5 tracks, which shows the rescan saved the library.
    SourceManager.instance.openSource(LocalDirectorySource.read(0, index));
    assertEquals(5, TrackManager.instance.getSourceCount(0));
  }
}
