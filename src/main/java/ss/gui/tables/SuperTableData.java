package ss.gui.tables;

/** One row of a SuperTable: the wrapped data object, its cell text and its sort comparison. */
public class SuperTableData {
    public Object data;

    /** Cell text of column col; by default the data's text. */
    public String getTextValue(SuperTable table, int col) {
        return data == null ? "" : data.toString();
    }

    public int getSortCol() {
        return 0;
    }

    /** Compares the cell texts of column col, ignoring case. */
    public int compareTo(SuperTable table, SuperTableData that, int col) {
        return getTextValue(table, col).compareToIgnoreCase(that.getTextValue(table, col));
    }
}
