package ss.gui.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import ss.gui.controls.GUI;
import ss.supersync.Globals;
import ss.util.shop.FontShop;

/**
 * Base of a preferences page: its composite (built by initComponents at construction), widget
 * helpers, and the Restore Defaults / Apply buttons finishedComponents adds.
 */
public abstract class PropertyPage {
    public Composite composite;
    /** Apply button; pressing it runs the applier set by the preferences dialog. */
    public Button apply;
    public static final boolean kAllowAutoSync = false;
    /** What Apply does (set by the dialog holding the page). */
    public Runnable applier;

    public PropertyPage(Composite parent, int style) {
        composite = new Composite(parent, style);
        composite.setLayout(new GridLayout(1, false));
        initComponents();
    }

    /** Copies settings into the widgets. */
    public abstract void applyToDialog(Globals g);

    /** Copies the widgets into the settings. */
    public abstract void getFromDialog(Globals g);

    protected abstract void initComponents();

    protected abstract void restoreButtonPressed();

    /** Empty when the page may be left (or applied); otherwise the reason it may not. */
    public String canSwitchProperty() {
        return "";
    }

    public boolean checkSwitch() {
        return true;
    }

    /** Adds the Restore Defaults and Apply buttons below the page. */
    public void finishedComponents() {
        Composite row = new Composite(composite, SWT.NONE);
        row.setLayout(new GridLayout(2, false));
        row.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        Button restore = newButton(row, SWT.PUSH, "Restore Defaults");
        restore.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                restoreButtonPressed();
            }
        });
        apply = newButton(row, SWT.PUSH, "Apply");
        apply.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (applier != null) applier.run();
            }
        });
    }

    public Group newGroup(Composite parent, String title) {
        return newGroup(parent, title, 1);
    }

    public Group newGroup(Composite parent, String title, int cols) {
        Group g = new Group(parent, SWT.NONE);
        g.setText(GUI.i18n.getTranslation(title));
        g.setLayout(new GridLayout(cols, false));
        g.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        g.setFont(FontShop.dialogFont());
        return g;
    }

    public Button newCheck(Composite parent, String text) {
        Button b = new Button(parent, SWT.CHECK);
        b.setText(GUI.i18n.getTranslation(text));
        b.setFont(FontShop.dialogFont());
        return b;
    }

    /** A labelled text field filling the row. */
    public Text newTextInput(Composite parent, String label) {
        Text t = newInput(parent, label, SWT.SINGLE | SWT.BORDER);
        t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return t;
    }

    /** A labelled text field about ten characters wide. */
    public Text newShortTextInput(Composite parent, String label) {
        Text t = newInput(parent, label, SWT.SINGLE | SWT.BORDER);
        GridData gd = new GridData();
        gd.widthHint = 80;
        t.setLayoutData(gd);
        return t;
    }

    /** A text field, after a label when label is not null (both in a row of their own). */
    public Text newInput(Composite parent, String label, int style) {
        Composite p = parent;
        if (label != null) {
            p = new Composite(parent, SWT.NONE);
            GridLayout gl = new GridLayout(2, false);
            gl.marginWidth = 0;
            gl.marginHeight = 0;
            p.setLayout(gl);
            newLabel(p, label);
        }
        Text t = new Text(p, style);
        t.setFont(FontShop.dialogFont());
        return t;
    }

    public Label newLabel(Composite parent, String text) {
        Label l = new Label(parent, SWT.WRAP);
        l.setText(GUI.i18n.getTranslation(text));
        l.setFont(FontShop.dialogFont());
        return l;
    }

    public Button newButton(Composite parent, int style, String text) {
        Button b = new Button(parent, style);
        b.setText(GUI.i18n.getTranslation(text));
        b.setFont(FontShop.dialogFont());
        return b;
    }

    public void setToolTipText(Control c, String tip) {
        c.setToolTipText(tip);
    }

    /**
     * The whole number in the field kept within min..max; def when the field holds no number.
     */
    public int getInt(Text t, int min, int max, int def) {
        int v;
        try {
            v = Integer.parseInt(t.getText().trim());
        } catch (NumberFormatException e) {
            return def;
        }
        return Math.max(min, Math.min(max, v));
    }
}
