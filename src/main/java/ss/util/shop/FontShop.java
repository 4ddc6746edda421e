/*
 * The single instance is created lazily by the first static accessor under the class lock, and
 * builds all six fonts at once from the system font's name and height, varying only the style.
 * Plain tree, table and dialog fonts are therefore separate Font objects that look alike.
 */
package ss.util.shop;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/** Font cache: the tree, table and dialog fonts, derived from the display's system font. */
public class FontShop {
    static FontShop instance;

    /** What the fonts were made of, for the debug inspector. */
    public String fontDebug = "";

    Font tree, treeBold, treeItalic, table, dialog, dialogBold;

    public static synchronized FontShop getInstance() {
        if (instance == null) instance = new FontShop();
        return instance;
    }

    FontShop() {
        Display d = Display.getDefault();
        // Only the first FontData counts; e.g. a 9 pt system font yields six 9 pt fonts, two of
        // them bold.
        FontData fd = d.getSystemFont().getFontData()[0];
        tree = make(d, fd, SWT.NORMAL);
        treeBold = make(d, fd, SWT.BOLD);
        treeItalic = make(d, fd, SWT.ITALIC);
        table = make(d, fd, SWT.NORMAL);
        dialog = make(d, fd, SWT.NORMAL);
        dialogBold = make(d, fd, SWT.BOLD);
        fontDebug = fd.getName() + " " + fd.getHeight() + "pt";
    }

    static Font make(Display d, FontData fd, int style) {
        return new Font(d, fd.getName(), fd.getHeight(), style);
    }

    public static Font treeFont() { return getInstance().tree; }
    public static Font treeFontBold() { return getInstance().treeBold; }
    public static Font treeFontItalic() { return getInstance().treeItalic; }
    public static Font tableFont() { return getInstance().table; }
    public static Font dialogFont() { return getInstance().dialog; }
    public static Font dialogFontBold() { return getInstance().dialogBold; }
}
