package ss.util.shop;

import org.eclipse.swt.layout.GridData;

/** GridData factory. */
public class LayoutDataShop {
    /** A GridData of the given style spanning span columns. */
    public static GridData createGridData(int style, int span) {
        GridData gd = new GridData(style);
        gd.horizontalSpan = span;
        return gd;
    }
}
