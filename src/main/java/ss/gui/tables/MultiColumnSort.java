package ss.gui.tables;

import java.util.Comparator;

/** Sorts SuperTable rows by the table's sort column, reversed when asked. */
public class MultiColumnSort implements Comparator<SuperTableData> {
    final SuperTable table;
    final boolean reverse;

    public MultiColumnSort(SuperTable table, boolean reverse) {
        this.table = table;
        this.reverse = reverse;
    }

    public int compare(SuperTableData a, SuperTableData b) {
        int c = a.compareTo(table, b, table.sortCol);
        return reverse ? -c : c;
    }
}
