/*
 * Drives the real activation dialog on an SWT display to check which codes enable OK.
 * ActivateDialog.activate blocks in its own event loop, so a display timer does the work while it
 * waits: it types each code into the dialog's text field, records whether OK is enabled, then
 * presses Cancel so activate returns. The assertions run after that.
 */
package ss.license;

import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.gui.controls.MessageBoxFactory;
import ss.gui.dialog.ActivateDialog;
import ss.supersync.Globals;
import ss.supersync.SuperSync;

/** The activation dialog (under Xvfb): OK only for a 10-character code that is not the computer ID. */
public class ActivateDialogTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Depth-first search that returns the first match. When text is given, the control is cast to
   * Button to read its label, so a text filter only works when k is Button.
   */
  static <T> T find(Composite c, Class<T> k, String text) {
    for (Control x : c.getChildren()) {
      if (k.isInstance(x) && (text == null || text.equals(((Button) x).getText()))) return k.cast(x);
      if (x instanceof Composite) {
        T f = find((Composite) x, k, text);
        if (f != null) return f;
      }
    }
    return null;
  }

  @Test
  public void okOnlyForTenCharacterCodeThatIsNotTheComputerId() throws Exception {
    Display display = new Display();
    Globals.setEtcDir(tmp.newFolder("etc"));
    Globals.setLogDir(tmp.newFolder("logs"));
    Globals.setTempDir(tmp.newFolder("tmp"));
    Globals.load();
    new SuperSync();
    Globals.getInstance().setAutoCloseDialogs(true); // the "computer ID" box closes itself
    final String cid = new Activate().cid;
    // Paired by index with the expected array below: nine characters is refused, the lower-case
    // hyphenated code is accepted, eleven characters is refused, and this machine's own ID is
    // refused.
    final String[] codes = {"ABCDE1234", "abcde-12345", "ABCDE123456", cid};
    final Boolean[] enabled = new Boolean[codes.length];
    display.timerExec(300, new Runnable() {
      public void run() {
        Shell s = display.getActiveShell();
        // Reschedules itself every 100 ms until the dialog's shell is the active one, since the
        // dialog may not be open after the first 300 ms.
        if (s == null || !s.getText().startsWith("Network Activation")) { display.timerExec(100, this); return; }
        Text code = find(s, Text.class, null);
        Button ok = find(s, Button.class, "OK");
        for (int x = 0; x < codes.length; x++) {
          code.setText(codes[x]);
          enabled[x] = ok.getEnabled();
        }
        // Entering the computer ID brings up the message box checked below.
        find(s, Button.class, "Cancel").notifyListeners(SWT.Selection, new Event());
      }
    });
    ActivateDialog.activate(null);
    assertArrayEquals(new Boolean[] {false, true, false, false}, enabled);
    assertTrue(MessageBoxFactory.lastMessage, MessageBoxFactory.lastMessage.contains("entered your computer ID"));
    display.dispose();
  }
}
