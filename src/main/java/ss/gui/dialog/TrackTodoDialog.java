/*
 * Shows a JFace dialog holding a check table with one row per TrackTodoItem, and each row is
 * linked to its item through the row's data. doRescanDialog opens the dialog on the display thread
 * and waits; while it is open, it is reachable as current. Pressing OK copies every row's tick
 * into its item's doit before the dialog closes, so the caller reads the user's choices from the
 * very items it passed in.
 */
package ss.gui.dialog;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import ss.gui.SWTAsync;
import ss.platform.Platform;
import ss.tracks.TrackTodoAction;
import ss.tracks.TrackTodoItem;
import ss.util.shop.PaintShop;

/**
 * Preview of the changes a rescan plans: one ticked row per item; unticked items are not done.
 * OK applies the ticks to the items' doit and answers true; Cancel answers false.
 */
public class TrackTodoDialog extends Dialog {
    /** The open preview, if any. */
    public static TrackTodoDialog current;

    final ArrayList<TrackTodoItem> items;
    /**
     * Indexed by TrackTodoAction ordinal; it may be null or shorter than the number of actions.
     */
    final int[] counts;
    public Table table;

    TrackTodoDialog(Shell parent, ArrayList<TrackTodoItem> items, int[] counts) {
        super(parent);
        this.items = items;
        this.counts = counts;
        // Makes the shell resizable; the style must be set before open creates the dialog's shell.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /** Shows the preview on the display thread and waits for the answer (from any thread). */
    public static boolean doRescanDialog(final Shell parent, final ArrayList<TrackTodoItem> items, final int[] counts) {
        if (Platform.isHeadless()) return false; // a server has no one to confirm: its preview changes nothing
        final boolean[] ok = {false};
        SWTAsync.block(new SWTAsync("rescan preview") {
            public void task() {
                TrackTodoDialog d = new TrackTodoDialog(parent, items, counts);
                // current is cleared in the finally block, so an exception from open still leaves
                // it null.
                current = d;
                try {
                    // open blocks until the dialog closes; ok stays false on Cancel or when the
                    // window is closed.
                    ok[0] = d.open() == OK;
                } finally {
                    current = null;
                }
            }
        });
        return ok[0];
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Rescan Preview");
        shell.setImages(PaintShop.getAppIconList());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite c = (Composite) super.createDialogArea(parent);
        String summary = "Planned changes (untick the ones to skip):";
        // E.g. counts {3, 0, 1} adds the first and third action names with 3 and 1; zero counts
        // and ordinals past the array's end are skipped, and null counts leave only the heading.
        for (TrackTodoAction a : TrackTodoAction.values())
            if (counts != null && a.ordinal() < counts.length && counts[a.ordinal()] > 0)
                summary += "  " + a + ": " + counts[a.ordinal()];
        new Label(c, SWT.NONE).setText(summary);
        table = new Table(c, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setHeaderVisible(true);
        new TableColumn(table, SWT.LEFT).setText("Action");
        new TableColumn(table, SWT.LEFT).setText("Item");
        for (TrackTodoItem i : items) {
            TableItem ti = new TableItem(table, SWT.NONE);
            ti.setText(0, "" + i.action);
            ti.setText(1, describe(i));
            ti.setChecked(i.doit);
            // The row keeps its item so that buttonPressed can write the tick back.
            ti.setData(i);
        }
        for (TableColumn col : table.getColumns())
            col.pack();
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 640;
        gd.heightHint = 300;
        table.setLayoutData(gd);
        return c;
    }

    static String describe(TrackTodoItem i) {
        if (i.track != null) {
            String f = i.track.getFile() == null ? "" : " (" + i.track.getFile() + ")";
            return i.track.getTitle() + f;
        }
        // Without a track the row shows the item's data as a string, "null" when there is none.
        return "" + i.data;
    }

    @Override
    protected void buttonPressed(int id) {
        // Only OK copies the ticks; on Cancel every doit stays as it was. The copy must come
        // before super.buttonPressed, which closes the dialog and disposes the table.
        if (id == IDialogConstants.OK_ID)
            for (TableItem ti : table.getItems())
                ((TrackTodoItem) ti.getData()).doit = ti.getChecked();
        super.buttonPressed(id);
    }
}
