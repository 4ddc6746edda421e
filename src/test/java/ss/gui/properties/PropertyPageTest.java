/*
 * Builds a PropertyPage with empty abstract methods on a plain shell and checks getInt on one text
 * box with bounds 20 to 10000 and fallback 500.
 */
package ss.gui.properties;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import ss.supersync.Globals;

/** PropertyPage.getInt: a number is kept within its bounds; no number gives the fallback. */
public class PropertyPageTest {
    @Test
    public void getIntBoundsAndFallback() {
        Shell shell = new Shell(Display.getDefault());
        PropertyPage page = new PropertyPage(shell, SWT.NONE) {
            public void applyToDialog(Globals g) { }
            public void getFromDialog(Globals g) { }
            protected void initComponents() { }
            protected void restoreButtonPressed() { }
        };
        Text t = page.newShortTextInput(page.composite, "Value");
        String[] in = {" 42 ", "5", "20000", "-1", "abc", "", "9999999999"};
        // Traced: " 42 " trims to 42; 5 and -1 rise to 20; 20000 drops to 10000; abc, empty text
        // and 9999999999, which is past the int range, give 500.
        int[] out = {42, 20, 10000, 20, 500, 500, 500};
        for (int x = 0; x < in.length; x++) {
            t.setText(in[x]);
            assertEquals(in[x], out[x], page.getInt(t, 20, 10000, 500));
        }
        shell.dispose();
    }
}
