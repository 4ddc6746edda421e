/*
 * Shows the library in a virtual SWT table, one Track per row, with columns taken from the
 * TrackTableManager's list of track elements. displayTracks fills the shared list, and
 * resetVirtual sorts it and lets the table fetch rows through setTableItems. Sorting compares each
 * track's meta object for the sort column. As a TrackListener registered with TrackManager, the
 * table redraws the rows of changed or sync-changed tracks on the SWT thread and asks the
 * FilterTree to refresh. A selection is published to SelectedTracks, a double-click plays from the
 * clicked row on, and saveWidths stores the column widths in Globals.
 */
package ss.gui.tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.trees.FilterTree;
import ss.supersync.Globals;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.tracks.TrackUtil;
import ss.util.shop.FontShop;

/**
 * The main track list: one row per track, the columns of the TrackTableManager, local, remote and
 * synchronized rows colored. Track changes redraw their rows and the tree's counts.
 */
public class TrackTable extends SuperTable<Track> implements TrackListener {
    /**
     * Set by each constructor call, so it holds the most recently built table.
     */
    public static TrackTable instance;

    /**
     * A copy taken at construction, so later edits of the manager's columns change neither this
     * table's column order nor its size, which must equal the numColumns passed to super.
     */
    final List<TrackElement> columns;

    public TrackTable(Composite parent) {
        super(parent, Globals.getInstance().trackTableManager.columns.size());
        columns = new ArrayList<TrackElement>(Globals.getInstance().trackTableManager.columns);
        instance = this;
        init();
        table.setFont(FontShop.tableFont());
        int[] w = Globals.getInstance().getTrackTableWidths();
        if (w != null) setColumnWidths(w);
        Globals g = Globals.getInstance();
        // Turned off so the base handleEvent skips its alternating colors; setTableItems picks
        // from these three instead: 0 local, 1 remote, 2 synchronized.
        oddEvenColors = false;
        setRowColors(new RGB[] {g.getLocalColor(), g.getRemoteColor(), g.getSyncColor()});
        // Registered last, once the table and colors exist, because the callbacks redraw through
        // the table.
        TrackManager.instance.addTrackListener(this);
    }

    public void trackSyncChanged(Track a, Track b, boolean synced) {
        redrawItem(a);
        redrawItem(b);
    }

    /** Copies and rescans change the libraries: the tree's counts and the changed rows follow. */
    public void tracksChanged(Track[] added, Track[] removed, Track[] modified) {
        if (FilterTree.instance != null) FilterTree.instance.needRefresh();
        for (Track t : modified) redrawItem(t);
    }

    /**
     * Left empty so the base init, which calls this, installs no white and grey colors of its own.
     */
    @Override
    public void enableBasicOddEvenColors() {
    }

    @Override
    public String getColumnName(int col) {
        // Drops the first character and splits camel case, e.g. kAlbumArtist gives "AlbumArtist"
        // and then "Album Artist".
        String n = columns.get(col).name().substring(1);
        return n.replaceAll("([a-z])([A-Z])", "$1 $2");
    }

    @Override
    public int getColumnWidth(int col) {
        return col == 0 ? 220 : 140;
    }

    /** Shows these tracks (from any thread). */
    public void displayTracksAsync(final Collection<Track> tracks) {
        // Copied on the calling thread, so later changes to the caller's collection do not reach
        // the rows shown.
        final ArrayList<Track> copy = new ArrayList<Track>(tracks);
        SWTAsync.run(new SWTAsync("displayTracks") {
            public void task() {
                displayTracks(copy);
            }
        });
    }

    public void displayTracks(Collection<Track> tracks) {
        if (table.isDisposed()) return;
        // The lock is held across clear, addAll and resetVirtual (Java locks are reentrant), so no
        // other thread sees a half-filled list.
        synchronized (list) {
            clear();
            list.addAll(tracks);
            resetVirtual();
        }
    }

    @Override
    public void sortList() {
        final TrackElement e = columns.get(sortCol);
        synchronized (list) {
            list.sort((a, b) -> {
                int c = compare(a.getMetaObject(e), b.getMetaObject(e));
                return reverseSort ? -c : c;
            });
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Comparable a, Comparable b) {
        // Nulls sort first: a null against a track value gives -1 and two nulls give 0; strings
        // ignore case, and any other values use their own compareTo.
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return a instanceof String ? ((String) a).compareToIgnoreCase((String) b) : a.compareTo(b);
    }

    /** Redraws the row of that track. */
    public void redrawItem(final Track t) {
        SWTAsync.run(new SWTAsync("redrawItem") {
            public void task() {
                // The index is looked up when the task runs, because a sort may have moved the
                // track; -1 means the track is not shown, and clear(i) makes the item fetch its
                // row again.
                int i = list.indexOf(t);
                if (i >= 0 && !table.isDisposed()) table.clear(i);
            }
        });
    }

    @Override
    public void setTableItems(Track t, TableItem item) {
        for (int x = 0; x < columns.size(); x++)
            item.setText(x, t.getMeta(columns.get(x)));
        // Synchronized takes precedence: a synchronized local track gets index 2, an
        // unsynchronized local track 0, and any other track 1.
        item.setBackground(tableColors[t.isSynchronized() ? 2 : t.isLocal() ? 0 : 1]);
    }

    /** The selected tracks, in row order. */
    public ArrayList<Track> getSelectedTracks() {
        ArrayList<Track> out = new ArrayList<Track>();
        synchronized (list) {
            // Indices past the end are skipped, since the list may have shrunk since the
            // selection.
            for (int i : table.getSelectionIndices())
                if (i < list.size()) out.add(list.get(i));
        }
        return out;
    }

    @Override
    public void rowsSelected(SelectionEvent e) {
        SelectedTracks.setSelected(getSelectedTracks());
    }

    /** Double-click plays from the clicked track on. */
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        int i = table.getSelectionIndex();
        if (i < 0) return;
        ArrayList<Track> play;
        synchronized (list) {
            // Copied under the lock; with 10 rows, double-clicking row 7 plays rows 7, 8 and 9.
            play = new ArrayList<Track>(list.subList(i, list.size()));
        }
        SuperSyncApp.instance.playTracks(TrackUtil.toTrackArray(play));
    }

    /** Keeps the column widths in the preferences. */
    public void saveWidths() {
        if (table.isDisposed()) return;
        TableColumn[] cols = table.getColumns();
        int[] w = new int[cols.length];
        for (int x = 0; x < w.length; x++)
            w[x] = cols[x].getWidth();
        // The widths are in column order; the constructor reads them back through setColumnWidths,
        // which ignores widths of 0 or less and extra entries.
        Globals.getInstance().setTrackTableWidths(w);
    }
}
