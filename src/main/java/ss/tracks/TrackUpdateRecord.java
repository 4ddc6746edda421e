package ss.tracks;

import java.util.ArrayList;

import ss.supersync.Globals;

/**
 * The tag differences between a local track and its remote counterpart, among the tags the
 * preferences let a sync change, and which side takes the other's values: the side whose file is
 * older, when updating that side is enabled; equal dates leave the direction undecided.
 */
public class TrackUpdateRecord {
    public Track local;
    public Track remote;
    private final TrackElement[] updates;

    public TrackUpdateRecord(Track a, Track b) {
        local = a.isLocal() ? a : b;
        remote = local == a ? b : a;
        ArrayList<TrackElement> list = new ArrayList<TrackElement>();
        for (TrackElement e : TrackManager.instance.getMetaDifferences(local, remote,
                TrackElementManager.instance.getMetaWeCanChange())) {
            if (Globals.getInstance() == null || Globals.getInstance().enableMetaUpdate(e))
                list.add(e);
        }
        updates = TrackElementManager.toArray(list);
    }

    public TrackElement[] getUpdateList() {
        return updates;
    }

    /** the local track takes the remote's values */
    public boolean updateLocal() {
        return !stateIndeterminate() && local.getFileDateModified() < remote.getFileDateModified()
                && (Globals.getInstance() == null || Globals.getInstance().metaLocalEnabled);
    }

    /** the remote track takes the local's values */
    public boolean updateRemote() {
        return !stateIndeterminate() && remote.getFileDateModified() < local.getFileDateModified()
                && (Globals.getInstance() == null || Globals.getInstance().metaRemoteEnabled);
    }

    public int getUpdateCount() {
        return updates.length;
    }

    public boolean stateIndeterminate() {
        return local.getFileDateModified() == remote.getFileDateModified();
    }

    /** the differing tags, e.g. "Title, Year" */
    public String statusLine2() {
        String out = "";
        for (TrackElement e : updates)
            out += (out.length() > 0 ? ", " : "") + e.name().substring(1);
        return out;
    }

    @Override
    public String toString() {
        return local + " / " + remote + ": " + statusLine2();
    }
}
