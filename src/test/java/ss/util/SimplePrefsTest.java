/*
 * Tests that SimplePrefs reads KEY=VALUE lines from a file, ignores # comment lines, and that its
 * typed getters give the caller's default when a key is missing or its value does not parse, both
 * after load and for prefs built with no file.
 */
package ss.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** supersync.config: KEY=VALUE lines read by SimplePrefs. */
public class SimplePrefsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsConfigFile() throws Exception {
    File music = tmp.newFolder("music");
    File cf = tmp.newFile("supersync.config");
    // Each line covers one case: spaces around =, an int that does not parse, a path that does not
    // exist (so hasFile is false), and a value holding a second = that must stay whole.
    Files.write(cf.toPath(), ("# comment\n\nMUSIC_DIR = " + music + "\nPORT=6001\nRESCAN=false\nDEBUG=yes\n"
        + "#PID_FILE=/x\nBAD_PORT=abc\nFFMPEG=/no/such/ffmpeg\nTITLE=a=b\n").getBytes("UTF-8"));
    SimplePrefs p = new SimplePrefs(cf);
    p.load();
    assertEquals(music, p.getFile("MUSIC_DIR"));
    assertTrue(p.hasFile("MUSIC_DIR"));
    assertFalse(p.hasFile("FFMPEG"));
    assertEquals(6001, p.getInt("PORT", 5360));
    assertEquals(5360, p.getInt("BAD_PORT", 5360));
    assertEquals(5360, p.getInt("MISSING", 5360));
    assertFalse(p.getBool("RESCAN", true));
    assertTrue(p.getBool("DEBUG", false));
    assertTrue(p.getBool("SINGLE_DIR", true));
    assertFalse("commented key read", p.has("PID_FILE"));
    assertEquals("a=b", p.getString("TITLE"));
    assertEquals("", p.getString("VIDEO_DIR", ""));
    assertNull(p.getFile("APP_DIR"));
  }

  @Test
  public void emptyPrefsGiveDefaults() {
    SimplePrefs p = new SimplePrefs();
    assertEquals(7, p.getInt("PORT", 7));
    assertTrue(p.getBool("RESCAN", true));
    assertFalse(p.has("PID_FILE"));
  }
}
