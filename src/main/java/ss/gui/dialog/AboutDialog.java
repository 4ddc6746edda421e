package ss.gui.dialog;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Shell;

import ss.gui.controls.MessageBoxFactory;
import ss.supersync.SuperSync;
import ss.util.shop.FontShop;

/** The About box: program name and version; measures the dialog font's line height. */
public class AboutDialog {
    /** Height in pixels of a line of the dialog font, measured when the box opens. */
    public static int lineHeight;

    public static void show(Shell shell) {
        GC gc = new GC(shell);
        gc.setFont(FontShop.dialogFont());
        lineHeight = gc.getFontMetrics().getHeight();
        gc.dispose();
        MessageBoxFactory.showInfo(shell, "About " + SuperSync.getAppName(),
            SuperSync.getAppNameAndVersion() + "\nMusic library sync.\nJava " + System.getProperty("java.version"));
    }
}
