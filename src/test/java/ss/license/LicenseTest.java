/*
 * Runs the app headless with empty temporary folders and no licence file, then checks each licence
 * path. Without a licence the manager falls back to the demo. An activation refused by a local
 * HTTP server leaves no licence file. Importing text that is not a licence fails. The info link
 * follows whichever class LicenseManager.im names. The License class parses key=value text. All
 * tests share the static Globals and LicenseManager state set up once in app(), so a test that
 * swaps LicenseManager.im restores it in finally.
 */
package ss.license;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import ss.gui.dialog.ActivateDialog;
import ss.headless.ImpPass;
import ss.platform.Platform;
import ss.stubs.LicenseServerStub;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.util.shop.BrowserShop;

/** Licence: the desktop without a licence runs as the demo; activation and import are refused. */
public class LicenseTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void app() throws Exception {
    Platform.setHeadless(); // no display needed; LicenseManager.im stays the desktop's
    Globals.setEtcDir(tmp.newFolder("etc"));
    Globals.setLogDir(tmp.newFolder("logs"));
    Globals.setTempDir(tmp.newFolder("tmp"));
    Globals.load();
    new SuperSync();
  }

  @Test
  public void desktopWithoutLicenseRunsAsDemo() {
    // Constructing SuperSync already flagged the problem. The flag is cleared here so that only
    // refresh() can set it again.
    assertTrue("app made its manager from LicenseManagerImpl", SuperSync.licenseProblem);
    SuperSync.licenseProblem = false;
    LicenseManager lm = LicenseManager.refresh();
    assertTrue(SuperSync.licenseProblem);
    assertEquals(LicenseState.unknown, lm.getState());
    assertTrue(lm.isDemo());
    assertFalse(lm.isCurrent());
    assertEquals("PB1", SuperSync.getPublicKey());
    Globals.licenseChanged(lm);
    assertTrue(Globals.isDemo());
  }

  @Test
  public void activationRefusedByStandInLeavesDemo() throws Exception {
    HttpServer server = LicenseServerStub.start(0);
    // Routes Activate's HTTP request to the local server. Port 0 above lets the system choose a
    // free port, which is read back here.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    Activate a = new Activate();
    try {
      assertFalse(a.run("ABCDE12345", "Tester", null));
    } finally {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      server.stop(0);
    }
    // Activate keeps the server's refusal text minus its leading "Error: ".
    assertEquals(LicenseServerStub.kRefusal.substring("Error: ".length()), a.error);
    assertEquals(LicenseState.unknown, a.endState);
    assertFalse(Globals.getLicenseFile().exists());
    assertTrue(Globals.isDemo());
    assertTrue(LicenseManager.getInstance().isDemo());
  }

  @Test
  public void importOfTextThatIsNoLicenseIsRefused() {
    Activate a = new Activate();
    assertFalse(a.doImport("hello there"));
    assertTrue(a.error, a.error.startsWith("Unable to import"));

    // Thirty junk lines get past the check that rejects the one-line text and produce a different
    // error, from validation, so both refusal paths are covered.
    StringBuilder junk = new StringBuilder();
    for (int i = 0; i < 30; i++)
      junk.append("not a lic ").append(i).append('\n');
    assertFalse(a.doImport(junk.toString()));
    assertTrue(a.error, a.error.contains("Error validating new license"));
    assertFalse(Globals.getLicenseFile().exists());
    assertEquals(LicenseState.unknown, LicenseManager.getInstance().getState());
    assertTrue(Globals.isDemo());
  }

  /** An expired licence (still the demo) with a name and an email address. */
  public static class ExpiredForTest extends LicenseManager.NoLicense {
    @Override
    public LicenseState getState() {
      return LicenseState.expiredLicense;
    }

    @Override
    public String getFeature(String name) {
      // Only these two features answer; they appear URL-encoded in the link below, the space as +
      // and the @ as %40.
      return name.equals("Name") ? "Ann Lee" : name.equals("Email") ? "ann@x.example" : null;
    }
  }

  @Test
  public void licenseInfoLinkFollowsTheState() {
    // The link opened by each call is then read back from BrowserShop.lastLink.
    System.setProperty("ss.browser", "none");
    // refresh() builds its manager from this class, so the original is saved and put back in
    // finally for the other tests.
    Class<?> im = LicenseManager.im;
    try {
      LicenseManager.refresh();
      ActivateDialog.licenseInfoWebPage();
      assertEquals("http://vendor.example/", BrowserShop.lastLink);
      // With ImpPass instead of the default manager the link moves to the purchase page.
      LicenseManager.im = ImpPass.class;
      LicenseManager.refresh();
      ActivateDialog.licenseInfoWebPage();
      assertEquals("http://vendor.example/purchase.php", BrowserShop.lastLink);
      LicenseManager.im = ExpiredForTest.class;
      LicenseManager.refresh();
      // "Upgrade Info", the default answer (no display here), opens the licence-info page
      ActivateDialog.showLicenseMessage(null, LicenseState.expiredLicense);
      assertEquals("http://vendor.example/licenseinfo.php?n=Ann+Lee&e=ann%40x.example&state=expiredLicense",
          BrowserShop.lastLink);
    } finally {
      LicenseManager.im = im;
      LicenseManager.refresh();
    }
  }

  @Test
  public void stripNonAsciiKeepsOnlyCapitalsAndDigits() {
    assertEquals("ABCDE12345", new Activate().stripNonAscii(" ABCDE-12345\u00e9\n"));
  }

  @Test
  public void licenseFileFormatsWithoutSignatureAndRefusesOtherText() throws Exception {
    // The blank line ends the features; format() returns only those feature lines, each ending in
    // a newline, without the signature.
    License l = License.loadLicense(in("UID=U7\nExpiration=never\n\nSignature=0A0B\n"));
    assertEquals("U7", l.getFeature("UID"));
    assertEquals("never", l.getExpiration());
    assertEquals("0A0B", l.getSignature());
    assertEquals("UID=U7\nExpiration=never\n", l.format());
    // Plain text, empty input and a line with an empty key each throw IOException.
    for (String bad : new String[] { "just some text", "", "=x" }) {
      try {
        License.loadLicense(in(bad));
        fail("accepted: " + bad);
      } catch (IOException expected) {
      }
    }
  }

  private static ByteArrayInputStream in(String s) {
    return new ByteArrayInputStream(s.getBytes());
  }

  @Test
  public void expiredStates() {
    // Only expiredApp and expiredLicense report isExpired().
    for (LicenseState s : LicenseState.values())
      assertEquals(s.name(), s == LicenseState.expiredApp || s == LicenseState.expiredLicense, s.isExpired());
  }
}
