/*
 * Holds the ordered track elements shown as track table columns, starting from five defaults, and
 * stores them as one comma-separated string of element names under trackTableColumns.
 */
package ss.gui.tables;

import java.util.ArrayList;

import ss.tracks.TrackElement;
import ss.util.shop.xml;

/** The track table's columns (track meta elements), kept in the preferences. */
public class TrackTableManager implements Cloneable {
    static final TrackElement[] kDefault = {TrackElement.kTitle, TrackElement.kArtist, TrackElement.kAlbum,
        TrackElement.kGenre, TrackElement.kYear};

    public ArrayList<TrackElement> columns = new ArrayList<TrackElement>();

    public TrackTableManager() {
        for (TrackElement e : kDefault)
            columns.add(e);
    }

    /** Reads the column names saved by save; unknown names are skipped. */
    public void load(xml store) {
        String v = store.getValue("trackTableColumns", "");
        if (v == null || v.length() == 0) return;
        ArrayList<TrackElement> cols = new ArrayList<TrackElement>();
        // Each name is trimmed; a name that valueOf rejects is dropped on its own, and the others
        // are kept.
        for (String n : v.split(",")) {
            try {
                cols.add(TrackElement.valueOf(n.trim()));
            } catch (IllegalArgumentException e) {
            }
        }
        // If no name was valid, the current columns stay, so the table never gets an empty column
        // list from here.
        if (cols.size() > 0) columns = cols;
    }

    public void save(xml store) {
        StringBuilder b = new StringBuilder();
        for (TrackElement e : columns)
            b.append(b.length() > 0 ? "," : "").append(e.name());
        store.saveValue("trackTableColumns", b.toString());
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            TrackTableManager c = (TrackTableManager) super.clone();
            // The list is copied, so column edits on a clone leave the original alone; the enum
            // constants themselves are shared.
            c.columns = (ArrayList<TrackElement>) columns.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
