package ss.playlists;

import java.util.List;

// TODO: Migrate Listeners to use new PlaylistEventManager,
//		update listeners to be notified only with events related to them.
//		Let code see which flags have been set
//		Make thread friendly (swing friendly), cache listeners, avoid need for synchronized blocks of code.
public interface PlaylistListener {

	//TODO: Documentm what fields are affected.
	static final int PARENT_CHANGED = 1 << 0;			//Playlist moved or a setting which effect the view has changed.
	static final int SYNC_CHANGED = 1 << 1;				//Flags related to sync, music device sync state changed
	static final int CONTENT_CHANGED = 1 << 2;			//Playlist contents changed
	static final int NAME_CHANGED = 1 << 3;				//Playlist name changed
	static final int SYNC_CONTENT_CHANGED = 1 << 4;		//Playlist previous sync state changed mode
	static final int OTHER_CHANGED = 1 << 5;			//General state changes not affecting view but affecting last save of file.
	static final int UNKNOWN_CHANGE = 1 << 6;			//No flags missing or unknown.
	/**
	 * Bit 7 and bits 9 to 11 are unused; PLAYLIST_ADDED is 256 and PLAYLIST_REMOVED is 4096.
	 */
	static final int PLAYLIST_ADDED = 1 << 8;			//Playlist added to a list
	static final int PLAYLIST_REMOVED = 1 << 12;		//Playlist removed from list

	/**
	 * Combined value 8 | 256 | 4096 = 4360.
	 */
	static final int TREE_REDRAW_FLAGS = NAME_CHANGED | PLAYLIST_ADDED | PLAYLIST_REMOVED;

	/**
	 * Parallel to eventFlagNames: both hold 9 entries in the same order, so index i of one names
	 * index i of the other.
	 */
	static final int[] eventFlags = {	PARENT_CHANGED,
										SYNC_CHANGED,
										CONTENT_CHANGED,
										NAME_CHANGED,
										SYNC_CONTENT_CHANGED,
										OTHER_CHANGED,
										UNKNOWN_CHANGE,
										PLAYLIST_ADDED,
										PLAYLIST_REMOVED
										};

	static final String[] eventFlagNames = {
										"Parent Changed",
										"Sync Changed",
										"Content Changed",
										"Name Changed",
										"Sync Content Changed",
										"Other Change",
										"Unknown Change",
										"Playlist Added",
										"Playlist Removed"
										};

	/**
	 * Events are delivered as a batch, and each may carry several flags ORed together.
	 */
	void playlistsChanged(List<PlaylistEvent> list);

}
