/*
 * Builds grid layouts whose columns may differ in width, and places shells in display coordinates.
 */
package ss.util.shop;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/** Layout factory and shell positioning. */
public class LayoutShop {
    public static GridLayout createGridLayout(int cols, int marginWidth, int marginHeight) {
        GridLayout gl = new GridLayout(cols, false);
        gl.marginWidth = marginWidth;
        gl.marginHeight = marginHeight;
        return gl;
    }

    /** Centers the shell over its parent, or over the primary monitor. */
    public static void positionShell(Shell shell) {
        Composite p = shell.getParent();
        Rectangle r = p != null ? p.getBounds() : shell.getDisplay().getPrimaryMonitor().getBounds();
        Rectangle s = shell.getBounds();
        // Negative offsets are clamped to zero, so an 800-wide shell over a 500-wide parent starts
        // at the parent's left edge.
        shell.setLocation(r.x + Math.max(0, (r.width - s.width) / 2), r.y + Math.max(0, (r.height - s.height) / 2));
    }
}
