package ss.gui.tables;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Base of the virtual SWT tables: the rows (list) are handed to the Table on demand (SWT.SetData);
 * a click on a column header sorts by it (again: reversed); rows get alternating colors.
 */
public abstract class SuperTable<T> implements SelectionListener, Listener {
    public Table table;
    public List<T> list = new ArrayList<T>();
    public boolean reverseSort = false;
    public int sortCol = 0;
    public boolean needSort = true;
    public boolean oddEvenColors = true;
    public Color[] tableColors;

    final Composite parent;
    final int numColumns;
    String tableName = "";
    boolean noScroll = true;

    public SuperTable(Composite parent, int numColumns) {
        this.parent = parent;
        this.numColumns = numColumns;
    }

    public void init() {
        init(SWT.VIRTUAL | SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    }

    /** Creates the Table with that style (always virtual) and its columns. */
    public void init(int style) {
        table = new Table(parent, style | SWT.VIRTUAL);
        table.setHeaderVisible(true);
        for (int x = 0; x < numColumns; x++) {
            final int col = x;
            TableColumn c = new TableColumn(table, SWT.LEFT);
            c.setText(getColumnName(x));
            c.setWidth(getColumnWidth(x));
            c.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    reverseSort = col == sortCol && !reverseSort;
                    sortCol = col;
                    needSort = true;
                    resetVirtual();
                }
            });
        }
        table.addListener(SWT.SetData, this);
        table.addSelectionListener(this);
        enableBasicOddEvenColors();
    }

    public Table getTable() {
        return table;
    }

    public void setTableName(String name) {
        tableName = name;
    }

    public void setColumnWidths(int[] widths) {
        TableColumn[] cols = table.getColumns();
        for (int x = 0; x < widths.length && x < cols.length; x++)
            if (widths[x] > 0) cols[x].setWidth(widths[x]);
    }

    /** The row shown by that item. */
    public T getTableData(TableItem item) {
        int i = item == null ? -1 : table.indexOf(item);
        synchronized (list) {
            return i >= 0 && i < list.size() ? list.get(i) : null;
        }
    }

    public void add(T row) {
        synchronized (list) {
            list.add(row);
        }
    }

    public void clear() {
        synchronized (list) {
            list.clear();
        }
    }

    /** The selected items, each holding its row (also those the table has not drawn yet). */
    public TableItem[] getSelection() {
        TableItem[] items = table.getSelection();
        for (TableItem i : items)
            if (i.getData() == null) i.setData(getTableData(i));
        return items;
    }

    /** The selected row positions (Integer). */
    public ArrayList getSelectedIndices() {
        ArrayList<Integer> out = new ArrayList<Integer>();
        for (int i : table.getSelectionIndices())
            out.add(i);
        return out;
    }

    /** With noScroll false a rebuilt table shows its first row. */
    public void setNoScroll(boolean b) {
        noScroll = b;
    }

    /** Sorts when needed and lets the Table fetch every row again. */
    public void resetVirtual() {
        if (needSort) sortList();
        synchronized (list) {
            table.clearAll();
            table.setItemCount(list.size());
        }
        if (!noScroll && list.size() > 0) table.setTopIndex(0);
    }

    /** Makes the row colors; true when they changed. */
    public boolean setRowColors(RGB[] rgbs) {
        Color[] old = tableColors;
        boolean changed = old == null || old.length != rgbs.length;
        Color[] c = new Color[rgbs.length];
        for (int x = 0; x < rgbs.length; x++) {
            c[x] = new Color(rgbs[x]);
            if (!changed && !old[x].getRGB().equals(rgbs[x])) changed = true;
        }
        tableColors = c;
        if (changed && table != null) table.clearAll();
        return changed;
    }

    /** The color lighter (amount above 0) or darker, each part kept within 0..255. */
    public RGB adjustColor(RGB c, int amount) {
        return new RGB(Math.max(0, Math.min(255, c.red + amount)), Math.max(0, Math.min(255, c.green + amount)),
            Math.max(0, Math.min(255, c.blue + amount)));
    }

    /** White and light grey rows. */
    public void enableBasicOddEvenColors() {
        oddEvenColors = true;
        setRowColors(new RGB[] {new RGB(255, 255, 255), new RGB(240, 240, 240)});
    }

    public void populateData() {
        resetVirtual();
    }

    /** Sorts SuperTableData rows by sortCol; other rows keep their order. */
    @SuppressWarnings("unchecked")
    public void sortList() {
        synchronized (list) {
            if (list.size() > 0 && list.get(0) instanceof SuperTableData)
                ((List<SuperTableData>) list).sort(new MultiColumnSort(this, reverseSort));
        }
    }

    public int getColumnWidth(int col) {
        return 120;
    }

    public abstract String getColumnName(int col);

    public void rowsSelected(SelectionEvent e) {
    }

    /** Fills an item from its row: the cell texts of a SuperTableData. */
    public void setTableItems(T row, TableItem item) {
        if (row instanceof SuperTableData)
            for (int x = 0; x < numColumns; x++)
                item.setText(x, ((SuperTableData) row).getTextValue(this, x));
    }

    /** SWT.SetData: a virtual item asks for its row. */
    public void handleEvent(Event e) {
        TableItem item = (TableItem) e.item;
        int i = table.indexOf(item);
        T row;
        synchronized (list) {
            if (i < 0 || i >= list.size()) return;
            row = list.get(i);
        }
        item.setData(row);
        if (oddEvenColors && tableColors != null && tableColors.length > 1)
            item.setBackground(tableColors[i % 2]);
        setTableItems(row, item);
    }

    public void widgetSelected(SelectionEvent e) {
        rowsSelected(e);
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }
}
