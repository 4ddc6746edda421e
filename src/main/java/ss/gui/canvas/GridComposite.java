package ss.gui.canvas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** A Composite laid out by a GridLayout, with a label helper. */
public class GridComposite extends Composite {
    /** style: SWT style; gridDataStyle: the GridData style of this composite in its parent. */
    public GridComposite(Composite parent, int style, int gridDataStyle) {
        super(parent, style);
        setLayoutData(new GridData(gridDataStyle));
        initLayout(1, false, 0);
    }

    /**
     * Enables every control under c except master: when master is a checked check box, or
     * enabled is true, they are enabled, otherwise disabled.
     */
    public static void setEnabledRecursive(Composite c, boolean enabled, Control master) {
        boolean on = enabled || (master instanceof Button && ((Button) master).getSelection());
        for (Control child : c.getChildren()) {
            if (child == master) continue;
            child.setEnabled(on);
            if (child instanceof Composite) setEnabledRecursive((Composite) child, on, master);
        }
    }

    public void initLayout(int cols, boolean equalWidth, int margin) {
        GridLayout gl = new GridLayout(cols, equalWidth);
        gl.marginWidth = margin;
        gl.marginHeight = margin;
        setLayout(gl);
    }

    public Label newLabel(String text) {
        Label l = new Label(this, SWT.NONE);
        l.setText(text);
        return l;
    }
}
