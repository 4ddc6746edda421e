package ss.playlists;

import java.io.File;
import java.util.ArrayList;

import ss.filters.FilterGroup;
import ss.filters.TrackFilter;
import ss.sources.Source;
import ss.tracks.Track;

/** A playlist or playlist folder of one source: its tracks, parent folder, sync partner and M3U file. */
public class Playlist extends TrackFilter {

	private static int nextUID = 1;

	public int source;
	public final int uid;
	public boolean isFolder;
	/** entries that could not be found (import) or mapped to the other library (mirror) */
	public int missing;
	/** mirror entries mapped through a possible, not synchronized, counterpart */
	public int substitutes;
	/** the playlist this one was made from, or made into, by the last sync */
	public Playlist mirror;

	private String name = "";
	private Playlist parent;
	private final ArrayList<Track> tracks = new ArrayList<Track>();
	private Playlist syncPlaylist;
	private boolean fullySynched;
	private boolean syncInProgress;
	private String persistentID = "";
	private String m3uFilePath = "";
	private int id;
	private final ArrayList<String> errors = new ArrayList<String>();

	public Playlist(int source) {
		this.source = source;
		synchronized (Playlist.class) {
			this.uid = nextUID++;
		}
	}

	/** the library's own list of every track; none here */
	public boolean isMaster() { return false; }
	public boolean isFolder() { return isFolder; }
	public void setFolder(boolean folder) { this.isFolder = folder; }
	public int getSource() { return source; }

	public boolean hasPersistentID() { return persistentID.length() > 0; }
	public String getPersistentID() { return persistentID; }
	public void setPersistentID(String pid) { this.persistentID = pid == null ? "" : pid; }
	public void setId(int id) { this.id = id; }

	/** names of the parent folders, root first, joined with "/"; "" at the top */
	public String getParentPath() {
		if (parent == null) return "";
		String pp = parent.getParentPath();
		return (pp.length() > 0 ? pp + "/" : "") + parent.getName();
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name == null ? "" : name; }

	public Playlist parent() { return parent; }
	public boolean hasParent() { return parent != null; }
	public void setParent(Playlist parent) { this.parent = parent; }

	/** drops a parent that is no longer a folder listed by the playlist manager */
	public void checkParent() {
		if (parent != null && (!parent.isFolder() || !parent.isAccountedFor())) parent = null;
	}

	public Playlist getSyncPlaylist() { return syncPlaylist; }
	public void setSyncPlaylist(Playlist p) { this.syncPlaylist = p; }

	public int length() { return tracks.size(); }
	public boolean isSmart() { return false; }
	/** special kinds of the host library (Music, Movies...): none here */
	public boolean isDistinguished() { return false; }
	public String getDistinguishedKind() { return ""; }

	/** true while the playlist manager lists it */
	public boolean isAccountedFor() {
		return PlaylistManager.getInstance().has(this);
	}

	public boolean isLocal() { return source == 0; }
	public boolean isRemote() { return source == 1; }
	public boolean isModifiable() { return !isSmart() && !isDistinguished(); }

	/** linked to its counterpart and no transfer running on either side */
	public boolean isSynched() {
		return syncPlaylist != null && !syncInProgress && !syncPlaylist.syncInProgress;
	}
	public void setFullySynched(boolean v) { this.fullySynched = v; }
	public boolean getSyncInProgress() { return syncInProgress; }
	public void setSyncInProgress(boolean v) { this.syncInProgress = v; }

	/**
	 * "" when this playlist can be synced to the other library, otherwise the reason.
	 * PlaylistSyncManager._canSync knows only iTunes and cloud pairings; a plain local library and
	 * a server hold playlists too, so for them the destination decides.
	 */
	public String canSync() {
		String why = PlaylistSyncManager.instance._canSync(this);
		Source src = Source.getSource(source);
		if (why.startsWith("Source mismatch") && src.supportsPlaylists())
			return Source.otherSource(src).canSyncPlaylist(this);
		return why;
	}

	public int otherSource() { return Source.otherSource(source); }

	public Track getTrackAt(int i) {
		synchronized (tracks) {
			return i >= 0 && i < tracks.size() ? tracks.get(i) : null;
		}
	}

	public Track[] getTrackArray() {
		synchronized (tracks) {
			return tracks.toArray(new Track[tracks.size()]);
		}
	}

	/** the uid of the track at row i, -1 when there is none */
	public int getPIDAt(int i) {
		Track t = getTrackAt(i);
		return t == null ? -1 : t.getUID();
	}

	public ArrayList<Track> getTracks() { return tracks; }

	/** copies the list: callers reuse theirs */
	public void setTracks(ArrayList<Track> list) {
		synchronized (tracks) {
			tracks.clear();
			tracks.addAll(list);
		}
	}

	/** the existing files of the tracks */
	public ArrayList<File> getFiles() {
		ArrayList<File> out = new ArrayList<File>();
		for (Track t : getTrackArray()) {
			File f = t.getFileExists();
			if (f != null) out.add(f);
		}
		return out;
	}

	public String inspect(String lf, boolean full) {
		String out = "Playlist " + name + " src=" + source + " uid=" + uid + " id=" + id + " folder=" + isFolder
				+ " parent=" + getParentPath() + " pid=" + persistentID + " m3u=" + m3uFilePath + lf
				+ " length=" + length() + " missing=" + missing + " substitutes=" + substitutes
				+ " sync=" + syncPlaylist + " fullySynched=" + fullySynched + " inProgress=" + syncInProgress + lf;
		for (String e : errors) out += " error: " + e + lf;
		if (full) {
			for (Track t : getTrackArray()) out += " " + t.getTitle() + " " + t.getAbsoluteFilePath() + lf;
		}
		return out;
	}

	public String getM3uFilePath() { return m3uFilePath; }
	public void setM3uFilePath(String path) { this.m3uFilePath = path == null ? "" : path; }

	public void addError(String e) { errors.add(e); }
	public void setError(String e) { errors.clear(); errors.add(e); }
	boolean hasError(String e) { return errors.contains(e); }
	public void println(String s) { PlaylistManager.getInstance().println(this + ": " + s); }
	public boolean isDebug() { return false; }

	// TrackFilter: playlists sit under the tree's playlists root and match their own tracks
	@Override
	public FilterGroup getGroup() { return FilterGroup.rPlaylists; }
	@Override
	public String getFilterName() { return name; }
	@Override
	public boolean trackMatches(Track t) {
		synchronized (tracks) {
			return tracks.contains(t);
		}
	}
}
