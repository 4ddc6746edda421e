/*
 * Builds a non-modal window whose table has one row per TrackElement, with the element name in the
 * first column and each selected track's value for that element in the columns after it; it opens
 * the window and returns without waiting.
 */
package ss.gui.dialog;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.tracks.TrackElement;

/** Window comparing tracks side by side: one row per meta element, one column per track. */
public class DuplicateInspectorWindow {
    public static void open(Shell parent, SelectedTracks selection) {
        ArrayList<Track> tracks = selection.getTracks();
        // Without a parent the shell is top-level on the current display, so this must run on the
        // display thread.
        Shell shell = parent != null ? new Shell(parent, SWT.SHELL_TRIM) : new Shell(Display.getCurrent(), SWT.SHELL_TRIM);
        shell.setText("Duplicate Inspector");
        shell.setLayout(new FillLayout());
        Table table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        new TableColumn(table, SWT.LEFT).setText("Element");
        for (int x = 0; x < tracks.size(); x++)
            new TableColumn(table, SWT.LEFT).setText("Track " + (x + 1));
        for (TrackElement e : TrackElement.values()) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(0, e.name());
            // Track x fills column x+1, since column 0 holds the element name.
            for (int x = 0; x < tracks.size(); x++)
                item.setText(x + 1, tracks.get(x).getMeta(e));
        }
        // pack sizes each column to its widest text.
        for (TableColumn c : table.getColumns())
            c.pack();
        shell.setSize(700, 500);
        shell.open();
    }
}
