package ss.gui.tables;

/** A SuperTable row wrapping one data object shown over several columns. */
public class MultiColumnData extends SuperTableData {
    public MultiColumnData(Object o) {
        data = o;
    }
}
