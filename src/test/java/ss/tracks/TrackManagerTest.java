/*
 * Tests TrackManager with two libraries, 0 and 1, filled from generated MP3 files through
 * FileSource. FileSource is a Source whose loadTracks reads each given file with ToTrack. startApp
 * builds the headless app once, and open() hands a FileSource to SourceManager. Matching runs in
 * the background, so tests poll with await. After each test both sources are closed, and
 * assertFlagsZero must return empty strings for both. The tests cover matching across libraries,
 * duplicates within one, album-artist aliases, writing and reading tracks, and the genre, source
 * and file-type filters.
 */
package ss.tracks;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;

import org.jaudiotagger.ToTrack;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

import ss.TestMedia;
import ss.filters.*;
import ss.gui.progress.ProgressTask;
import ss.platform.Platform;
import ss.sources.Source;
import ss.sources.SourceManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.TTableID;

/** Tracks in TrackManager as the app holds them: matching across and within libraries, saving, filtering. */
public class TrackManagerTest {
  /**
   * The class-wide folder holds etc, logs and tmp; the per-test tmp holds the generated media.
   */
  @ClassRule public static TemporaryFolder app = new TemporaryFolder();
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** a library whose tracks are read from the given files with the project's tag reader */
  static class FileSource extends Source {
    final List<File> files;
    FileSource(int src, File... files) { super(src); this.files = Arrays.asList(files); }
    @Override public Collection<Track> loadTracks(ProgressTask task) {
      List<Track> out = new ArrayList<Track>();
      // One track per file, in the order given, tagged with the source ID passed to the
      // constructor.
      for (File f : files) out.add(ToTrack.createTrack(srcID, f));
      return out;
    }
  }

  @BeforeClass public static void startApp() throws Exception {
    Platform.setHeadless();
    Globals.setEtcDir(app.newFolder("etc"));
    Globals.setLogDir(app.newFolder("logs"));
    Globals.setTempDir(app.newFolder("tmp"));
    Globals.load();
    new SuperSync();
  }

  @After public void closeSources() {
    for (int x = 0; x < 2; x++)
      if (Source.getSource(x) != null) SourceManager.instance.closeSource(Source.getSource(x));
    // The concatenation is empty only when both sources report nothing.
    assertEquals("", TrackManager.instance.assertFlagsZero(0) + TrackManager.instance.assertFlagsZero(1));
  }

  static void open(int src, File... files) throws Exception {
    SourceManager.instance.openSource(new FileSource(src, files));
  }

  /**
   * Throws with the title and source in the message instead of returning null.
   */
  static Track track(int src, String title) {
    for (Track t : TrackManager.instance.getTracks(src)) if (t.getTitle().equals(title)) return t;
    throw new AssertionError("no track " + title + " in " + src);
  }

  /** waits for TrackManager's flusher, which matches the tracks it has been given */
  static void await(String what, Callable<Boolean> c) throws Exception {
    for (int i = 0; i < 100; i++) {
      if (c.call()) return;
      Thread.sleep(50);
    }
    fail(what);
  }

  /**
   * The artist is always "Artist"; the frame count sets the length, so tracks with different
   * counts differ in content and size.
   */
  File mp3(String path, String title, String album, String genre, int frames) throws Exception {
    return TestMedia.mp3(new File(tmp.getRoot(), path), title, "Artist", album, genre, frames);
  }

  /**
   * A byte-identical copy at another path; Files.copy throws if the target already exists.
   */
  File copy(File f, String path) throws IOException {
    File to = new File(tmp.getRoot(), path);
    to.getParentFile().mkdirs();
    return Files.copy(f.toPath(), to.toPath()).toFile();
  }

  @Test public void sameFileInBothLibrariesIsSynchronizedUntilTheRemoteCloses() throws Exception {
    File one = mp3("l/one.mp3", "One", "First", "Rock", 40);
    File two = mp3("l/two.mp3", "Two", "Second", "Rock", 60);
    open(0, one, two);
    // The remote library holds a copy of One plus Three, which has no local twin.
    open(1, copy(one, "r/one.mp3"), mp3("r/three.mp3", "Three", "Third", "Jazz", 80));
    final Track local = track(0, "One"), remote = track(1, "One");
    await("synchronized", () -> local.isSynchronized() && remote.isSynchronized());
    // The local track's first synchronized track is exactly the remote copy.
    assertSame(remote, local.getFirstSynchronizedTrack());
    assertFalse(track(0, "Two").isSynchronized());
    assertFalse(track(1, "Three").isSynchronized());
    assertEquals(1, TrackManager.instance.getSyncCount(0));
    assertEquals(1, TrackManager.instance.getSyncCount(1));

    // Closing the remote clears the local track's sync state and similar tracks, and brings the
    // sync count to 0.
    SourceManager.instance.closeSource(Source.getSource(1));
    assertFalse(local.isSynchronized());
    assertFalse(local.hasSimilarTracks());
    assertEquals(0, TrackManager.instance.getSyncCount(0));
  }

  @Test public void sameFileTwiceInOneLibraryIsAFileDuplicateUntilOneGoes() throws Exception {
    File one = mp3("one.mp3", "One", "First", "Rock", 40);
    // One, its copy in sub, and Two.
    open(0, one, copy(one, "sub/one.mp3"), mp3("two.mp3", "Two", "Second", "Rock", 60));
    // Both copies get kFileDuplicate; within one library they count as duplicates, not as
    // synchronized.
    await("duplicates", () -> TrackManager.instance.getFlagCount(0, TrackFlag.kFileDuplicate) == 2);
    assertFalse(track(0, "Two").getFlag(TrackFlag.kFileDuplicate));
    assertEquals(0, TrackManager.instance.getSyncCount(0));

    Track first = null, second = null;
    for (Track t : TrackManager.instance.getTracks(0)) {
      if (!t.getTitle().equals("One")) continue;
      if (first == null) first = t; else second = t;
    }
    // Removing one copy clears the flag on the one that remains.
    TrackManager.instance.removeTracks(Arrays.asList(second), false);
    assertFalse(first.getFlag(TrackFlag.kFileDuplicate));
    assertEquals(0, TrackManager.instance.getFlagCount(0, TrackFlag.kFileDuplicate));
  }

  /** "The Beatles" as album artist gets its alias "Beatles" among the album artists, not the artists */
  @Test public void albumArtistAliasIsAnAlbumArtist() {
    TrackManager tm = TrackManager.instance;
    Artist artist = tm.newArtist("Beatles", 0);
    Artist the = tm.newAlbumArtist("The Beatles", 0);
    // The alias for "beatles" is not the plain artist made above.
    assertNotSame(artist, the.aliases.get("beatles"));
    // newAlbumArtist for "Beatles" returns the same object as the alias, so the alias lives among
    // the album artists.
    assertSame(tm.newAlbumArtist("Beatles", 0), the.aliases.get("beatles"));
  }

  @Test public void writtenTracksReadBackWithTheirMeta() throws Exception {
    File one = mp3("one.mp3", "One", "First", "Rock", 40);
    open(0, one, mp3("two.mp3", "Two", "Second", "Jazz", 60));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      // Writes source 0's tracks with every element in TrackElementManager's list to a Java object
      // stream, which is then read into source 1.
      TrackManager.instance.writeTracks(0, TrackElementManager.getList(), out);
    }
    ArrayList<Track> read;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      read = TrackManager.instance.readTracks(1, in, null);
    }
    assertEquals(2, read.size());
    for (Track r : read) {
      Track b = track(0, r.getTitle());
      // Each read track belongs to source 1, matches its original for every element, and shares
      // the same genre item object.
      assertEquals(1, r.sourceID);
      for (TrackElement e : TrackElement.values())
        assertEquals(e.toString(), b.getMetaObject(e), r.getMetaObject(e));
      assertSame(b.genreItem, r.genreItem);
    }
    // The file is stored as an absolute path, and the size is the file's length.
    assertEquals(one.getAbsoluteFile(), track(0, "One").getFile());
    assertEquals(one.length(), track(0, "One").getSize());
  }

  static class Listener implements IFilterChangeListener {
    ArrayList<Track> tracks;
    /**
     * Keeps only the most recent track list the filter manager reports.
     */
    public void filtersChanged(TTableID t, Collection<TrackFilter> c, HashSet<TrackFilter> a, ArrayList<Track> l) { tracks = l; }
    public void filtersChanging(TTableID t, Collection<TrackFilter> c) { }
  }

  /**
   * Finds a visible filter in the group by name, or returns null.
   */
  static TrackFilter filter(FilterGroup g, String name) {
    for (TrackFilter f : TrackFilterManager.getInstance().getVisibleFilters(g)) if (f.getFilterName().equals(name)) return f;
    return null;
  }

  static Set<String> titles(Collection<Track> tracks) {
    Set<String> out = new TreeSet<String>();
    // Labels like "One@0" tell apart tracks with the same title in different sources.
    for (Track t : tracks) out.add(t.getTitle() + "@" + t.sourceID);
    return out;
  }

  @Test public void genreFilterSelectsItsTracksAndFollowsTagChanges() throws Exception {
    // Four's genre is lowercase "rock", yet the Rock filter counts 2 local tracks, One and Four,
    // so genres differing only in case share a filter.
    open(0, mp3("l/one.mp3", "One", "First", "Rock", 40), mp3("l/two.mp3", "Two", "Second", "Jazz", 60),
        mp3("l/four.mp3", "Four", "Fourth", "rock", 100));
    open(1, mp3("r/three.mp3", "Three", "Third", "Rock", 80));
    TrackFilterManager m = TrackFilterManager.getInstance();
    Listener l = new Listener();
    m.addListener(l);
    TrackFilter rock = filter(FilterGroup.rGenre, "Rock");
    assertEquals(2, rock.getMatched(0));
    assertEquals(1, rock.getMatched(1));
    // Clicking the filter selects it, and the listener receives its tracks from both sources.
    m.tableClicked(TTableID.kFilterTree, Arrays.asList(rock));
    assertEquals(new TreeSet<String>(Arrays.asList("Four@0", "One@0", "Three@1")), titles(l.tracks));
    assertTrue(rock.isSelected());

    // the local radio filter narrows the genre to the local tracks
    m.radioClicked(filter(FilterGroup.rSource, "Local"));
    m.tableClicked(TTableID.kFilterTree, Arrays.asList(rock));
    assertEquals(new TreeSet<String>(Arrays.asList("Four@0", "One@0")), titles(l.tracks));
    // The default radio is restored so the following steps see both sources again.
    m.radioClicked(TrackFilterManager.kDefaultFilter);

    // a rescan finds a new genre in the file: the track moves to the other genre's filter
    Track four = track(0, "Four");
    // A copy in source 0 with the genre changed to Jazz, passed to updateTags, moves Four from
    // Rock to Jazz in the filter counts.
    Track rescanned = four.clone(0);
    rescanned.setMeta(TrackElement.kGenre, "Jazz");
    TrackManager.instance.updateTags(rescanned, four);
    assertEquals(1, rock.getMatched(0));
    assertEquals(2, filter(FilterGroup.rGenre, "Jazz").getMatched(0));
    assertEquals(new TreeSet<String>(Arrays.asList("Four@0", "Two@0")),
        titles(TrackManager.instance.getFilterTracks(filter(FilterGroup.rGenre, "Jazz"), 0)));

    // a file type filtered out in the preferences is left out of every list
    m.typeFilters.get("mp3").setGloballyFiltered(true);
    try {
      m.tableClicked(TTableID.kFilterTree, Arrays.asList(rock));
      assertEquals(0, l.tracks.size());
    } finally {
      m.typeFilters.get("mp3").setGloballyFiltered(false);
    }
  }
}
