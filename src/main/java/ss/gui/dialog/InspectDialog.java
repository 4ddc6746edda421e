/*
 * Provides the frame of the debug inspectors. A subclass supplies the buttons through numButtons,
 * getButtonName and doCommand, and writes its output with setText, appendLine and clear. The
 * constructor builds and opens the shell at once, so the object must be created on the display
 * thread.
 */
package ss.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.util.shop.FontShop;
import ss.util.shop.PaintShop;

/** Base of the debug inspector windows: a row of command buttons over a text area showing their output. */
public abstract class InspectDialog {
    public Shell shell;
    Text text;

    /** Opens the window (on the display thread); button i runs doCommand(i) into a cleared text. */
    public InspectDialog(String title) {
        shell = new Shell(Display.getCurrent(), SWT.SHELL_TRIM);
        shell.setText(title);
        shell.setImages(PaintShop.getAppIconList());
        shell.setLayout(new GridLayout(1, false));
        Composite buttons = new Composite(shell, SWT.NONE);
        buttons.setLayout(new RowLayout(SWT.HORIZONTAL));
        buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // numButtons and getButtonName are called here, from the base constructor, before any
        // subclass instance fields are initialized, so their answers can only rely on static data.
        for (int x = 0; x < numButtons(); x++) {
            // A copy for each iteration, because the listener needs a final index.
            final int i = x;
            Button b = new Button(buttons, SWT.PUSH);
            b.setText(getButtonName(x));
            b.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Clearing first makes each command's output replace the previous one instead
                    // of following it.
                    clear();
                    doCommand(i);
                }
            });
        }
        text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        text.setFont(FontShop.tableFont());
        GridData gd = new GridData(GridData.FILL_BOTH);
        // The hints give the text area about 700 by 450 pixels before shell.pack sizes the window
        // around it.
        gd.widthHint = 700;
        gd.heightHint = 450;
        text.setLayoutData(gd);
        shell.pack();
        shell.open();
    }

    public abstract int numButtons();

    public abstract String getButtonName(int i);

    public abstract void doCommand(int i);

    public void addListener(int eventType, Listener l) {
        shell.addListener(eventType, l);
    }

    public void clear() {
        text.setText("");
    }

    public void setText(String s) {
        text.setText(s == null ? "" : s);
    }

    public void appendLine(Object o) {
        // A null object appends the line "null".
        text.append(o + "\n");
    }

    /** The text shown. */
    public String getText() {
        return text.getText();
    }
}
