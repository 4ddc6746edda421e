/*
 * Builds a headless library of four generated MP3s and a playlists folder holding A.m3u, which has
 * one entry that does not exist, and Sub/B.m3u, which has a relative entry. SourceManager is wired
 * as a listener in both directions with TrackManager, and PlaylistManager listens to it.
 * M3UManager is pointed at the folder, and creating the local source last loads the tracks and
 * playlists. The tests then check path resolution, write-back on sync, rereading on refresh, and
 * deletion of files and folders. Every lookup uses source index 0, the local library.
 */
package ss.playlists;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.TestMedia;
import ss.crc.CRCTrackManager;
import ss.platform.Platform;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.sources.SourceManager;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackManager;

/** A playlists folder mirrored through M3UManager (import, write back, delete). */
public class PlaylistM3UTest {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static File music, lists, fa, fb, fc, fd;
  static PlaylistManager pm;

  @BeforeClass public static void openLibrary() throws Exception {
    // Limits the tag library's logging to warnings.
    java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(java.util.logging.Level.WARNING);
    Platform.setHeadless();
    File etc = tmp.newFolder("etc");
    Globals.setEtcDir(etc);
    Globals.setLogDir(tmp.newFolder("logs"));
    new CRCTrackManager().start();
    music = tmp.newFolder("music");
    lists = tmp.newFolder("playlists");
    fa = TestMedia.mp3(new File(music, "a.mp3"), "Alpha");
    fb = TestMedia.mp3(new File(music, "b.mp3"), "Beta");
    fc = TestMedia.mp3(new File(music, "c.mp3"), "Gamma");
    // The space in this name appears as %20 in the file URL built from it at 305.
    fd = TestMedia.mp3(new File(music, "d e.mp3"), "Delta");
    // gone.mp3 is never created, so A resolves to Alpha and Beta with one entry counted missing.
    write(new File(lists, "A.m3u"), "#EXTM3U", "#EXTINF:1,Alpha", fa.getPath(), new File(music, "gone.mp3").getPath(), fb.getPath());
    new File(lists, "Sub").mkdir();
    write(new File(lists, "Sub/B.m3u"), "#EXTM3U", "../../music/c.mp3"); // relative to the playlist

    pm = PlaylistManager.getInstance();
    pm.init();
    SourceManager sm = new SourceManager();
    TrackManager.instance.addTrackListener(sm);
    sm.addSourceListener(TrackManager.instance);
    sm.addSourceListener(pm);
    M3UManager.instance.setM3uDirectory(lists);
    // Done last, so the listeners and the M3U folder are in place when the library is loaded.
    SourceFactory.createLocalSource(music, new File(etc, "local.dat"));
  }

  static void write(File f, String... lines) throws Exception {
    Files.write(f.toPath(), Arrays.asList(lines));
  }

  static Playlist named(String name) {
    for (Playlist p : pm.getPlaylists(0)) if (p.getName().equals(name)) return p;
    return null;
  }

  static Track track(File f) { return TrackManager.instance.findByFile(0, f); }

  static List<String> entries(File m3u) throws Exception {
    List<String> out = new ArrayList<String>();
    // Drops #EXTM3U and #EXTINF lines, leaving only the track entries.
    for (String l : Files.readAllLines(m3u.toPath())) if (!l.startsWith("#")) out.add(l);
    return out;
  }

  /** as other players write them: a file URL with escapes, a path relative to the playlist's folder */
  @Test public void fileUrlAndRelativeEntriesAreFound() throws Exception {
    File own = new File(tmp.getRoot(), "Own.m3u");
    // "music/a.mp3" resolves against Own.m3u's folder, the temporary root that also holds music.
    write(own, "#EXTM3U", "music/a.mp3", "file://" + fd.toURI().getRawPath());
    Playlist p = new M3UImport(0).importM3U(own);
    assertEquals(0, p.missing);
    assertEquals(Arrays.asList(track(fa), track(fd)), p.getTracks());
  }

  @Test public void folderRoundTrip() throws Exception {
    // imported: the sub-folder as a folder listed before its playlist, entries found by path
    List<Playlist> all = new ArrayList<Playlist>(pm.getPlaylists(0));
    Playlist a = named("A"), sub = named("Sub"), b = named("B");
    // Three entries: A, the folder Sub and B inside it.
    assertEquals(3, all.size());
    assertTrue(sub.isFolder());
    assertSame(sub, b.parent());
    assertTrue(all.indexOf(sub) < all.indexOf(b));
    assertEquals(Arrays.asList(track(fa), track(fb)), a.getTracks());
    assertEquals(1, a.missing);
    assertEquals(Arrays.asList(track(fc)), b.getTracks());

    // a changed playlist replaces the old one and is written back to its file
    Playlist a2 = new Playlist(0);
    a2.setName("A");
    a2.setTracks(new ArrayList<Track>(Arrays.asList(track(fc), track(fa))));
    // findByName returns the loaded A, which a2 replaces; the file is rewritten in a2's order with
    // absolute paths.
    Source.getSource(0).syncPlaylist(a2, pm.findByName(0, a2));
    assertEquals(Arrays.asList(fc.getAbsolutePath(), fa.getAbsolutePath()), entries(new File(lists, "A.m3u")));
    assertSame(a2, named("A"));
    assertEquals(3, pm.getPlaylists(0).size());

    // a new playlist in the folder gets its file there
    Playlist n = new Playlist(0);
    n.setName("New");
    n.setParent(sub);
    n.setTracks(new ArrayList<Track>(Arrays.asList(track(fb))));
    Source.getSource(0).syncPlaylist(n, null);
    assertEquals(Arrays.asList(fb.getAbsolutePath()), entries(new File(lists, "Sub/New.m3u")));
    assertTrue(n.isAccountedFor());

    // reloading reads back what was written
    pm.refreshM3Us(0, true);
    // Four after the refresh: A, Sub, B and New, with New still under Sub.
    assertEquals(4, pm.getPlaylists(0).size());
    assertEquals(Arrays.asList(track(fc), track(fa)), named("A").getTracks());
    assertEquals(0, named("A").missing);
    assertSame(named("Sub"), named("New").parent());

    // deleting removes the files, a folder with its contents
    pm.deletePlaylist(named("A"));
    assertFalse(new File(lists, "A.m3u").exists());
    // Deleting the folder also removes B and New, leaving no playlists.
    pm.deletePlaylist(named("Sub"));
    assertFalse(new File(lists, "Sub").exists());
    assertEquals(0, pm.getPlaylists(0).size());
  }
}
