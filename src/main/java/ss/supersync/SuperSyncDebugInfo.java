/*
 * Builds the text behind each inspector command: doCommand maps a cmd to a report from Globals,
 * TrackManager, LicenseManager, the filters, the playlists or the gui object. The threads command
 * first takes a fresh snapshot into the threads field and returns it through toString. A Throwable
 * from any command becomes the text "<command> failed: <error>". Each report separates lines with
 * lf.
 */
package ss.supersync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import ss.filters.FilterGroup;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.license.LicenseManager;
import ss.playlists.M3UManager;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.tracks.TrackManager;

/** Debug info dumper: the inspector's commands and a dump of the running threads. */
public class SuperSyncDebugInfo {
    /** set by the GUI inspector; its toString describes the GUI */
    public Object gui;
    /**
     * Empty until inspectThreads first runs.
     */
    String threads = "";
    static final String lf = "\n";

    /** the inspector commands, shown as buttons by SyncInspector */
    public static enum cmd {
        threads, globals, tracks, license, filters, playlists, gui;
    }

    public SuperSyncDebugInfo() { }

    /** the text of one inspector command */
    public String doCommand(SuperSyncDebugInfo.cmd c) {
        // Catching Throwable means a failing report still yields text for the inspector.
        try {
            switch (c) {
            case threads:
                inspectThreads();
                return toString();
            case globals:
                return Globals.getInstance().inspect(lf);
            case tracks:
                return TrackManager.instance.inspect(lf);
            case license:
                return LicenseManager.getInstance().inspect(lf);
            case filters:
                return inspectFilters();
            case playlists:
                return inspectPlaylists();
            case gui:
                // String.valueOf yields "null" when no GUI has set gui.
                return String.valueOf(gui);
            }
        } catch (Throwable th) {
            return c + " failed: " + th;
        }
        return "";
    }

    String inspectFilters() {
        String out = "";
        // Every group gets a heading, and a group with no visible filter list shows only its
        // heading. The counts are per source id, 0 for local and 1 for remote.
        for (FilterGroup g : FilterGroup.values()) {
            out += g.name() + ":" + lf;
            ArrayList<TrackFilter> list = TrackFilterManager.getInstance().getVisibleFilters(g);
            if (list == null) continue;
            for (TrackFilter f : list) {
                out += "  " + f.getFilterName() + " local=" + f.getMatched(0) + " remote=" + f.getMatched(1)
                    + (f.isSelected() ? " selected" : "") + (f.isGlobalFiltered() ? " filtered" : "") + lf;
            }
        }
        return out;
    }

    String inspectPlaylists() {
        // The M3U part is empty when no M3UManager exists, and then sources 0 and 1 are listed in
        // turn.
        String out = M3UManager.instance == null ? "" : M3UManager.instance.inspect(lf);
        for (int src = 0; src < 2; src++) {
            Collection<Playlist> list = PlaylistManager.instance.getPlaylists(src);
            out += "source " + src + ": " + (list == null ? 0 : list.size()) + " playlists" + lf;
            if (list == null) continue;
            for (Playlist p : list) out += p.inspect(lf, false) + lf;
        }
        return out;
    }

    /** gathers every live thread with its state and top stack frames; toString returns it */
    public void inspectThreads() {
        StringBuilder out = new StringBuilder();
        // A single snapshot of all live threads; each one shows at most its top 4 frames.
        Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
        out.append("threads: ").append(all.size()).append(lf);
        for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
            Thread t = e.getKey();
            out.append(t.getName()).append(" ").append(t.getState()).append(t.isDaemon() ? " daemon" : "").append(lf);
            StackTraceElement[] st = e.getValue();
            for (int i = 0; i < st.length && i < 4; i++) out.append("    at ").append(st[i]).append(lf);
        }
        // Each call replaces the previous snapshot.
        threads = out.toString();
    }

    public String toString() {
        return threads;
    }
}
