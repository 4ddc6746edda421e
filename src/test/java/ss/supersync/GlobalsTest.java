/*
 * Tests Globals preferences. A save with several fields set writes preferences.xml with the "OBF:"
 * marker and without the licence code or cloud password in plain text. A second save keeps the
 * same number of listenPort elements, and a fresh Globals loaded from the file gets every value
 * back. A second test checks that setSyncAction rejects 4 with a NumberFormatException and leaves
 * the mode at 1.
 */
package ss.supersync;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.platform.Platform;
import ss.util.shop.xml;

/** Preferences: Globals saves preferences.xml and loads it back. */
public class GlobalsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void headless() {
    Platform.setHeadless();
  }

  @Test
  public void preferencesSurviveSaveAndLoad() throws Exception {
    Globals.setEtcDir(tmp.newFolder("etc"));
    Globals.setLogDir(tmp.newFolder("logs"));
    Globals.setTempDir(tmp.newFolder("tmp"));
    Globals g = Globals.load();
    g.licenseCode = "AB12CD34EF";
    g.lastCloudPass = "cl0udPw";
    g.listenPort = 6123;
    // The angle brackets and ampersand check that XML escaping survives the round trip.
    g.libraryName = "Den <Music> & more";
    g.setMore(3, true);
    g.uploadFilter.setFilter(1, false);
    g.setSyncAction(2);
    Globals.save();

    File prefs = g.getPrefsFile();
    String text = new String(Files.readAllBytes(prefs.toPath()), "UTF-8");
    assertTrue(text.contains("OBF:"));
    assertFalse("licence code stored in clear", text.contains("AB12CD34EF"));
    assertFalse("cloud password stored in clear", text.contains("cl0udPw"));

    // A second save over the existing file must not duplicate keys.
    Globals.save();
    String again = new String(Files.readAllBytes(prefs.toPath()), "UTF-8");
    // Splitting on the tag gives one more piece than there are tags, so equal lengths mean the
    // same number of listenPort elements.
    assertEquals(text.split("<listenPort>").length, again.split("<listenPort>").length);

    Globals back = new Globals();
    back.load(new xml(prefs));
    assertEquals("AB12CD34EF", back.licenseCode);
    assertEquals("cl0udPw", back.lastCloudPass);
    assertEquals(6123, back.listenPort);
    assertEquals("Den <Music> & more", back.libraryName);
    assertTrue(back.moreTransfer());
    assertFalse(back.moreServer());
    // Only filter 1 was changed; filter 0, left alone, still reads back true.
    assertFalse(back.uploadFilter.getFilter(1));
    assertTrue(back.uploadFilter.getFilter(0));
  }

  @Test
  public void setSyncActionRefusesValuesOutsideOneToThree() {
    Globals g = new Globals();
    g.setSyncAction(1);
    try {
      g.setSyncAction(4);
      fail("4 accepted");
    } catch (NumberFormatException e) {
      assertEquals(1, g.getSyncMode());
    }
  }
}
