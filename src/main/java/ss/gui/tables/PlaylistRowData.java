package ss.gui.tables;

/** A row of a PlaylistTable: the position in the playlist. */
public class PlaylistRowData extends SuperTableData {
    public int row;

    public PlaylistRowData(int row) {
        this.row = row;
        data = row;
    }
}
