/*
 * Keeps one in-memory database of tracks for two sources, where index 0 is local and index 1 is
 * remote, along with per-source counts, byte totals and per-flag counters. Adding a track runs
 * ok2Add against the unique indexes, then sets the indexes, puts the track in its source set and
 * calls account(), which sets kAccountedFor and updates the artist, album, genre and size/CRC
 * tables; removeTrack undoes each of these steps. Every flag change goes through setFlag, which
 * updates the counters through flagChanged and queues the track as modified. Added, removed and
 * modified tracks collect in three sets guarded by modListLock, and a flusher thread started by
 * needFlush passes them to TrackListeners through notifyTracksChanged, which first re-runs
 * matching for added and modified tracks. _findSimilarity classifies a pair of tracks, and
 * setSimilar records the result as a SimilarTrack link plus the same flag on both tracks.
 */
package ss.tracks;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import normalizer.Normalizer;

import ss.crc.CRCTrackManager;
import ss.filters.SearchFilter;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressTask;
import ss.itunes.ITunesActionQueue;
import ss.logs.TransferLog;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.playlists.SSPlaylist;
import ss.sources.ITunesSource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.TTableID;
import ss.supersync.Version;
import ss.util.MultiMap;
import ss.util.NuUtils;
import ss.util.Util;
import ss.util.log.DebugLog;
import ss.util.log.Log;
import ss.util.shop.FileShop;

/** TrackManager maintains the database of tracks of both sources, their indexes, counters and flags,
 and the similarity information found by comparing tracks with each other.
 */
public class TrackManager implements SuperSyncConstants, SourceListener {

	/**
	 * Created when the class loads; the constructor is private, so every caller works on this one
	 * manager.
	 */
	public static final TrackManager instance = new TrackManager();

	/**
	 * Indexed by source and then flag ordinal. Only flagChanged changes these counts, for
	 * displayable flags on accounted-for tracks, and assertFlagsZero resets a source's row.
	 */
	int[][] flagCounts = new int[2][TrackFlag.numFlags()];
	/**
	 * Number of tracks per source. addTrack increments it and removeTrack decrements it; check()
	 * compares it with the size of each source set.
	 */
	int[] srcCounts = new int[2];
	/**
	 * Sum of track sizes per source, kept up to date by addTrack, removeTrack, trackSizeChanged
	 * and sizeChanged.
	 */
	long[] bytes = new long[2];
	/**
	 * Highest iTunes ID per source that _uniqueITunesID has found taken; closeSource resets it to
	 * 0.
	 */
	int[] maxITunesID = new int[2];

	/**
	 * One set per source. Every read or write here locks the set itself, and some callers then
	 * take modListLock inside it through setFlag.
	 */
	private final HashSet<Track> tracks[];
	/**
	 * Per source, maps a key of the form element ordinal, colon, value to the single track holding
	 * that value. Elements kept in a sparse map by getSparseMap are never stored here.
	 */
	private Hashtable<String, Track>[] uniqueIndexMap;

	private Hashtable<String, Artist> artists;
	private Hashtable<String, Album> albums;
	private Hashtable<String, Genre> genres;
	/**
	 * Album-artist items, kept apart from the artist items but keyed the same way, by lower-cased
	 * name.
	 */
	private Hashtable<String, Artist> artistAlbums;
	/**
	 * Pending additions, removals and modifications. They are guarded by modListLock and drained
	 * together by notifyTracksChanged.
	 */
	private HashSet<Track> addList = new HashSet<Track>();
	private HashSet<Track> removeList = new HashSet<Track>();
	private HashSet<Track> modifiedList = new HashSet<Track>();

	/**
	 * The multimaps hold many tracks per key. account() fills crcMap and sizeMap, and setIndex
	 * also routes size, CRC, album artist and, for local tracks when iTunes is present, file path
	 * values here.
	 */
	MultiMap<Long, Track> crcMap = MultiMap.create(1, 1);
	MultiMap<Long, Track> sizeMap = MultiMap.create(1, 1);
	MultiMap<String, Track> iTunesFileMap = MultiMap.create();
	MultiMap<String, Track> albumArtistMap = MultiMap.create(1, 1);

	/**
	 * Set when a flush is scheduled and cleared at the start of notifyTracksChanged, so a change
	 * made after that point schedules another flush.
	 */
	volatile boolean needFlush = false;

	private Object modListLock = new Object();
	int biggest = 0;

	boolean maxDebug = false;

	public static final Log logger = Log.getLog("GUI-TrackManager");

	ArrayList<TrackListener> trackListeners = new ArrayList<TrackListener>();
	CRCTrackManager crcManager;
	/**
	 * True between sourceOpening and sourceOpened or sourceClosing.
	 */
	private boolean adding = false;

	boolean needCRC = false;
	public static boolean useCanonicalPath = false;

	/**
	 * The elements the constructor marks as indexes. Order matters to ok2Add: kPersistentID comes
	 * first, and for local tracks with iTunes present the duplicate search stops after it.
	 */
	TrackElement indexKeys[] = { TrackElement.kPersistentID, TrackElement.kUID, TrackElement.kTunesID, TrackElement.kFilePath,
			TrackElement.kCRC, TrackElement.kSize, };

	private String updateStatus = "";
	boolean matchTemp;
	public int[] debugTrackID = new int[2];
	boolean hadMaxWarning = false;
	private volatile boolean notifyModifiedState = true;
	Thread flusher = null;
	/**
	 * Scratch set reused by getPossibleMatchList; each call clears it, so its contents are only
	 * valid until the next call.
	 */
	private HashSet<Track> possibleMatches = new HashSet<Track>();

	public final static TrackManager getInstance() {
		return instance;
	}

	/**
	 * Duplicates are caught only when assertions are enabled; otherwise a listener added twice is
	 * kept twice and is notified twice.
	 */
	public void addTrackListener(TrackListener l) {
		synchronized (trackListeners) {
			assert !trackListeners.contains(l);
			trackListeners.add(l);
		}
	}

	/**
	 * ArrayList.remove drops only the first occurrence of the listener.
	 */
	public void removeTrackListener(TrackListener l) {
		synchronized (trackListeners) {
			assert trackListeners.contains(l);
			trackListeners.remove(l);
		}
	}

	private Hashtable<String, ArrayList<Track>> newHash() {
		return new Hashtable<String, ArrayList<Track>>(1000);
	}

	/**
	 * One table per source, each created with room for 1000 entries.
	 */
	@SuppressWarnings("rawtypes")
	private Hashtable[] newHashArray() {
		Hashtable[] t = new Hashtable[2];
		for (int x = 0; x < t.length; x++) {
			t[x] = newHash();
		}
		return t;
	}

	/**
	 * The index, read-only and XML settings below change shared TrackElement constants, so they
	 * apply to all code once this instance exists.
	 */
	@SuppressWarnings("unchecked")
	private TrackManager() {
		tracks = new HashSet[2];
		tracks[0] = new HashSet<Track>();
		tracks[1] = new HashSet<Track>();

		initHashtables();
		for (TrackElement e : indexKeys) {
			e.isIndex = true;

		}
		TrackElement.kUID.setReadOnly();
		TrackElement.kICloudStatus.inXML = false;
		TrackElement.kFileDateModified.inXML = false;

	}

	public boolean debugTrack(Track t) {
		return false;
	}

	/**
	 * Creates the per-source index tables and the item tables, and copies the canonical-path
	 * setting when Globals exists. The process exits if the CRC manager is missing, because
	 * addTrack, _deleted and inspect call it without checking for null.
	 */
	@SuppressWarnings("unchecked")
	protected void initHashtables() {
		uniqueIndexMap = newHashArray();

		int hashSize = 50;
		artists = new Hashtable<String, Artist>(hashSize);
		albums = new Hashtable<String, Album>(hashSize);
		genres = new Hashtable<String, Genre>(hashSize);
		artistAlbums = new Hashtable<String, Artist>(hashSize);

		crcManager = CRCTrackManager.instance;
		if (Globals.getInstance() != null) {
			useCanonicalPath = Globals.getInstance().useCanonicalPath;
		}
		if (crcManager == null) {
			DebugLog.report("crcManager null");
			System.exit(-1);
		}

	}

	/** Sets the flag bits to given state and returns true if
	 the flags state has changed */
	public boolean setFlag(Track t, TrackFlag id, boolean v) {
		// A null track is rejected; the assert fires only when assertions are enabled.
		if (t == null) {
			assert t != null;
			return false;
		}

		// _setFlag reports whether the bit actually changed; the side effects below run only on a
		// real change.
		boolean changed = t._setFlag(id, v);

		if (changed) {
			switch (id) {
			// Moves the sync counts of the track's artist, album and genre items by one for the
			// track's source.
			case kSynchronized:
				updateSync(t, v ? 1 : -1);
				break;
			case kNotFound:
				//if it has become not found, force re-evaluating against other tracks
				if (t.isSynchronized()) {
					recheckSimilar(t);
				}
				break;
			// Any change of kOnCloud, whether set or cleared, clears kNotFound through this same
			// method, so the counters for kNotFound stay right.
			case kOnCloud:
				setFlag(t, TrackFlag.kNotFound, false);
				break;
			default:
				break;
			}

			// A track that is not yet accounted for keeps only the bit. account() later counts the
			// bits that were already set.
			if (t.getFlag(TrackFlag.kAccountedFor)) {
				flagChanged(t, id);
			}
		}
		return changed;
	}

	void setStatus(String s) {
		updateStatus = s;
	}

	String getStatus() {
		return updateStatus;
	}

	/** Returns true if all lists match the expected counts. This function
	 can be useful for debugging synchronization issues.
	 */
	private boolean check() {
		boolean good = true;
		for (int x = 0; x < 2; x++) {
			synchronized (tracks[x]) {
				if (tracks[x].size() != srcCounts[x])
					good = false;
			}
		}
		if (!good)
			logger.error("Size check failed.");
		return good;
	}

	/**
	 * Linear search for a track with the given inferred number on the same album item (by
	 * uniqueID), source and disc as st. Returns the first one found, or null.
	 */
	Track findTrackNum(Collection<Track> li, Track st, int trackNum) {
		for (Track t : li) {
			int num = t.getTrackNumberInferred();
			if (num == trackNum && t.albumItem.uniqueID == st.albumItem.uniqueID && t.sourceID == st.sourceID && t.discNumber == st.discNumber) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Flags as incomplete every track that shares album, source, artist and disc with st and
	 * supports the perfect check.
	 */
	void noLongerPerfect(Collection<Track> li, Track st) {
		for (Track t : li) {
			if (t.albumItem.uniqueID == st.albumItem.uniqueID && t.sourceID == st.sourceID && t.artistItem.uniqueID == st.artistItem.uniqueID
					&& t.discNumber == st.discNumber && t.supportsPerfect()) {
				setFlag(t, TrackFlag.kIncompleteAlbum, true);
			}
		}
	}

	/**
	 * Returns the album's tracks numbered 1 to N in order, or null if any are missing. N is the
	 * stated track count, or, when no count is known, the length of the run of consecutive numbers
	 * starting at 1.
	 */
	Track[] findPerfectAlbum(Track track) {
		if (!track.supportsPerfect()) {
			return null;
		}
		Collection<Track> list = track.albumItem.tracks;
		int numTracks = track.getTrackCount();

		if (numTracks <= 0) {
			//no track count known: count the sequential track numbers instead
			boolean firstMarkedPerfect = false;
			// 99 caps the run. If fewer than two consecutive numbers are found, it stays 99 and
			// the scan below fails at the first missing number.
			numTracks = 99;
			int found = 1;
			for (int x = 0; x < numTracks; x++) {
				Track t = findTrackNum(list, track, x + 1);
				if (t == null)
					break;
				found = x + 1;
			}
			if (found >= 2) {
				// A gap followed by any of the next five numbers means the album has holes. For
				// example, tracks 1 to 3 plus 5 flag every track of the album as incomplete and
				// return null.
				for (int x = 0; x < 5; x++) {
					Track t = findTrackNum(list, track, found + x + 1);
					if (t != null) {
						noLongerPerfect(list, track);
						return null;
					}
				}
				numTracks = found;
			}

			// An album counted this way therefore needs at least three consecutive tracks starting
			// at 1. Tracks 1 and 2 alone give null.
			if (numTracks <= 2)
				return null;
		} else {
			// An album item with fewer tracks than the stated count cannot be complete, so the
			// scan is skipped. The item's list may hold tracks of both sources; findTrackNum
			// filters by source.
			if (list.size() < numTracks) {
				return null;
			}
		}
		//scan for sequential match
		Track[] alb = new Track[numTracks];
		if (maxDebug)
			logger.println(track.toString() + " ... find perfect:" + numTracks);
		for (int x = 0; x < numTracks; x++) {
			alb[x] = findTrackNum(list, track, x + 1);
			if (alb[x] == null) {
				if (maxDebug)
					logger.println("find perfect not found..." + x + " of " + numTracks);
				return null;
			}
		}

		return alb;
	}

	/**
	 * True as soon as one changeable element differs and Globals enables updates for that element.
	 * Differences in elements with updates disabled are ignored.
	 */
	public boolean checkMetaMismatch(Track src, Track cmp) {
		for (TrackElement e : TrackElementManager.metaWeCanChange) {
			if (!metaEqual(src, cmp, e)) {
				if (Globals.getInstance().enableMetaUpdate(e)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Sets the meta mismatch flag on both tracks if their data matches but their meta differs */
	private boolean checkMetaDifference(Track src, Track cmp) {
		// Needs both an iTunes source and a net source. The mismatch is computed only for tracks
		// with equal CRCs where neither is a file duplicate; otherwise it is false.
		boolean metaMismatch = false;
		if (Source.getITunesSource() == null)
			return false;
		if (Source.getNetSource() == null)
			return false;

		if (src.hasCRC() && (cmp.hasCRC() && src.getCRC().equals(cmp.getCRC()) && !src.getFlag(TrackFlag.kFileDuplicate)
				&& !cmp.getFlag(TrackFlag.kFileDuplicate))) {
			metaMismatch = checkMetaMismatch(src, cmp);
		}
		// The flag is written only when both tracks hold the same mismatch state. A pair where one
		// track is flagged and the other is not is left unchanged.
		if (cmp.getFlag(TrackFlag.kMetaDataMismatch) == src.getFlag(TrackFlag.kMetaDataMismatch)) {
			setFlag(cmp, TrackFlag.kMetaDataMismatch, metaMismatch);
			setFlag(src, TrackFlag.kMetaDataMismatch, metaMismatch);
		}

		return metaMismatch;
	}

	/**
	 * Looks up each item by its lower-cased name in its table and moves the per-source sync count
	 * by amt, which is +1 or -1 from setFlag.
	 */
	private void updateSync(Track t, int amt) {
		TrackItem ar = getTrackItem(artists, t.artistItem);
		TrackItem al = getTrackItem(albums, t.albumItem);
		TrackItem ge = getTrackItem(genres, t.genreItem);
		ar.adjustSync(t.sourceID, amt);
		al.adjustSync(t.sourceID, amt);
		ge.adjustSync(t.sourceID, amt);
	}

	/**
	 * Candidates are the tracks sharing the artist or album artist. A candidate matches on same
	 * source, size and case-insensitive title, similar genre, equal album and artist items, and
	 * equal track numbers when both tracks have one. Candidates come from a HashSet, so "first"
	 * follows no particular order.
	 */
	private Track findFirstExactMatch(Track t) {
		Collection<Track> list = getMatchingAlbumArtist(t);
		for (Track cmp : list) {
			long sz = t.getSize();
			boolean sameSize = cmp.getSize() == sz;
			if (!sameSize)
				continue;

			boolean sourceMatch = t.sourceID == cmp.sourceID;
			if (!sourceMatch)
				continue;

			boolean titleMatch = t.getTitle().equalsIgnoreCase(cmp.getTitle());
			if (!titleMatch)
				continue;

			boolean genreMatch = t.genreItem.isSimilar(cmp.genreItem);
			boolean albumMatch = t.albumItem.equals(cmp.albumItem);
			boolean artistMatch = t.artistItem.equals(cmp.artistItem);
			boolean trackMatch = true;
			if (t.hasTrackNum() && cmp.hasTrackNum()) {
				trackMatch = t.getTrackNumber() == cmp.getTrackNumber();
			}
			boolean artistAndAlbum = albumMatch && artistMatch && trackMatch;
			boolean exactMatch = sameSize && genreMatch && artistAndAlbum;
			if (exactMatch) {
				return cmp;
			}

		}

		return null;
	}

	/**
	 * Any Throwable from the constructor is reported and turned into null, which metaUpdateText
	 * checks for.
	 */
	public TrackUpdateRecord createUpdateList(Track t1, Track t2) {
		try {
			return new TrackUpdateRecord(t1, t2);
		} catch (Throwable t) {
			DebugLog.report(t);
			return null;
		}
	}

	/**
	 * Builds one report line. A mismatch clears the shared matchTemp field, which compareTracks
	 * reads after its calls.
	 */
	private String compareOne(String k, String s1, String s2) {
		String out = k + ":" + s1;
		if (s1.equals(s2)) {
			out += " matches.";
		} else {
			out += " does not match " + s2;
			matchTemp = false;
		}
		return out;
	}

	/**
	 * Builds a readable report for two tracks, separated by lf. It changes no track state; it only
	 * resets and reads matchTemp.
	 */
	public String compareTracks(Track t, Track cmp, String lf) {
		String out = "******* SUPERSYNC TRACK COMPARISON *******" + lf;
		out += "** Track 1:" + t.inspect(lf) + lf;
		out += "** Track 2: " + cmp.inspect(lf) + lf;

		out += "Reference1=" + t.getURL().toString() + " uid=" + t.getUID() + " id=" + t.getITunesID() + " persistantID="
				+ t.getPersistentID() + lf;
		out += "Reference2=" + cmp.getURL().toString() + " uid=" + cmp.getUID() + " id=" + cmp.getITunesID() + " persistantID="
				+ cmp.getPersistentID() + lf;
		out += lf;
		try {
			File a1 = t.getFile();
			File d1 = cmp.getFile();
			File a2 = t.getFileExists();
			File d2 = cmp.getFileExists();
			String fc1 = FileShop.compareFilePaths(a1, d1);
			// compareFilePaths returns an empty string when the paths match. The existing-file
			// variants are compared as well only when they differ from the plain files.
			if (fc1.length() == 0) {
				out += "Files Match:";
			} else {
				out += "File-Compare : " + fc1;
				if (a1 != null && d1 != null) {
					if (!a1.equals(a2) || !d1.equals(d2)) {
						out += "File-Compare2: " + FileShop.compareFilePaths(a2, d2);
					}
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
			out += " error:" + th + lf;
		}
		out += "** Track Comparison:" + lf;

		// Mismatched elements in the loop below are listed, but only the size and checksum lines,
		// through compareOne, clear matchTemp and so decide the verdict.
		matchTemp = true; //set to false if any don't match

		for (int x = 0; x < TrackElementManager.metaWeCanChange.length; x++) {
			if (TrackElementManager.metaWeCanChange[x] != TrackElement.kUnchecked) {
				Object o1 = t.getMetaObject(TrackElementManager.metaWeCanChange[x]);

				if (metaEqual(t, cmp, TrackElementManager.metaWeCanChange[x])) {
					if (o1 != null) {
						out += TrackElementManager.metaWeCanChange[x];
						out += " matches '" + o1.toString() + "'";
						out += lf;
					}
				} else {
					out += TrackElementManager.metaWeCanChange[x];
					out += " does not match: ";
					if (o1 == null) {
						out += "[null]";
					} else {
						out += o1.toString();
					}
					out += " not equal to ";
					Object o2 = cmp.getMetaObject(TrackElementManager.metaWeCanChange[x]);
					if (o2 == null) {
						out += "[null]";
					} else {
						out += o2.toString();
					}
					out += lf;
				}
			}
		}

		out += compareOne("File Size", "" + t.getSize(), "" + cmp.getSize()) + lf;

		// Checksums are compared only when both tracks have a CRC or neither does; when neither
		// has one, their crcString texts are compared.
		if (t.hasCRC() == cmp.hasCRC()) {
			out += compareOne("Data Checksum", "" + t.crcString(), "" + cmp.crcString()) + lf;
		}

		if (!t.getExtension().equals(cmp.getExtension())) {
			out += "Extension: " + t.getExtension() + " does not match " + cmp.getExtension() + lf;
		}
		boolean crcMatch = crcMatch(t, cmp);

		if (matchTemp) {
			out += "Tracks appear to match";
			// For tracks of different sources, the report also says whether a SimilarTrack link
			// between them is installed.
			if (cmp.sourceID != t.sourceID) {
				SimilarTrack st = t.findSimilarTrack(cmp);
				if (st == null) {
					out += " but is not set as similar!";
				} else
					out += " and is set as similar: exact=" + st.exact + " crc=" + st.crcMatch + " sameLib" + st.sameLib;
			}
		} else {
			out += "Track files do not match exactly";
			if (crcMatch) {
				out += " the data CRC matches ";
			}
			SimilarTrack st = t.findSimilarTrack(cmp);
			if (st != null) {
				out += " but are similar.";
			}
		}
		// The similarity shown is computed fresh and is not recorded.
		TrackFlag i = findSimilarity(t, cmp);
		if (i != null) {
			out += lf + "Similarity rating: " + i;
			out += " " + TrackFlag.flagName(i);
		}
		out += lf;

		return out;
	}

	public ArrayList<TrackElement> getMetaDifferences(Track t, Track cmp, Collection<TrackElement> list) {
		ArrayList<TrackElement> diffs = new ArrayList<TrackElement>();
		// A null list means every element is compared; kUnchecked is always skipped.
		if (list == null)
			list = TrackElementManager.elements;
		for (TrackElement e : list) {
			if (e == TrackElement.kUnchecked)
				continue;
			if (metaEqual(t, cmp, e))
				continue;
			diffs.add(e);
		}
		return diffs;
	}

	/** Returns true if the given meta on these tracks matches */
	public static boolean metaEqual(Track t, Track cmp, TrackElement meta) {
		// A missing value is replaced by the element's default before comparing. If one track
		// lacks a value and the other holds exactly the default, they count as equal; if the
		// default is null and only one value is missing, they differ.
		Comparable<?> c1 = t.getMetaObject(meta);
		Comparable<?> c2 = cmp.getMetaObject(meta);
		if (c1 == null && c2 == null)
			return true;

		if (c1 == null)
			c1 = meta.getDefault();
		if (c2 == null)
			c2 = meta.getDefault();

		if (c1 == null) {
			if (c2 == null)
				return true;
			return false;
		}

		return c1.equals(c2);
	}

	/** This is the only function that should be used to set or clear the similar track flag types. */
	private boolean setSimilar(Track t, Track cmp, TrackFlag flag) {
		// Returns true when a link is created, given a new flag, or removed. Both tracks must
		// already be accounted for.
		TrackFlag oldFlag = null;
		if (!t.getFlag(TrackFlag.kAccountedFor)) {
			DebugLog.report("setSimilar t failed");
			return false;
		}
		if (!cmp.getFlag(TrackFlag.kAccountedFor)) {
			DebugLog.report("setSimilar cmp failed");
			return false;
		}
		SimilarTrack st = t.findSimilarTrack(t, cmp);
		// No link and no similarity means there is nothing to do.
		if (flag == null && st == null) {
			return false;
		}
		if (st != null) {
			// An unchanged link only has its meta mismatch re-evaluated for cross-source pairs.
			// Listeners are not notified again.
			if (st.flag == flag) {
				//unchanged
				if (t.sourceID != cmp.sourceID) {
					checkMetaDifference(t, cmp);
				}
				return false;
			}
			// A link found without a flag is reported and left as it is.
			oldFlag = st.flag;
			if (oldFlag == null) {
				DebugLog.report("sfs 5 failed");
				return false;
			}
		}
		if (flag == null) {
			if (st != null) {
				st.uninstall();
			}
		} else {
			if (st == null) {
				st = new SimilarTrack(cmp, t, flag);
				st.install();
			} else {
				//clear old similarity flag
				if (oldFlag != null) {
					// Both tracks drop the old flag before the link takes the new one, so their
					// counters move from the old flag to the new one.
					setFlag(t, oldFlag, false);
					setFlag(cmp, oldFlag, false);
				}
				st.changeFlag(flag);
			}

		}
		// Reached only after a real change, so listeners hear about a synchronized pair once per
		// change.
		if (flag == TrackFlag.kSynchronized) {
			if (t.sourceID != cmp.sourceID) {
				checkMetaDifference(t, cmp);
			}
			notifyTrackSynched(t, cmp, true);
		}
		// setFlag is called only where the bit is missing, so tracks already flagged are not
		// queued as modified again.
		if (flag != null) {
			if (!t.getFlag(flag))
				setFlag(t, flag, true);
			if (!cmp.getFlag(flag))
				setFlag(cmp, flag, true);
		}

		return true;
	}

	/** Gets the different types of similarity between two tracks */
	public TrackFlag findSimilarity(Track t, Track cmp) {
		// A CRC match needs both tracks to have a CRC; two tracks without one never match this
		// way.
		boolean hasCRC = t.hasCRC() && cmp.hasCRC();
		boolean crcMatch = hasCRC && t.getCRCValue() == cmp.getCRCValue();

		return _findSimilarity(t, cmp, crcMatch);
	}

	/**
	 * Runs ordered tests and returns the first class that fits: kSynchronized, kFileDuplicate,
	 * kFormatDuplicate, one of the two possible-duplicate flags, or null. Hard mismatches (track
	 * number, found state, disc) reject early unless the CRCs match.
	 */
	public static TrackFlag _findSimilarity(Track t, Track cmp, boolean crcMatch) {
		boolean sameSize = cmp.getSize() == t.getSize();

		// Cross-source pairs where either track has a cloud status are judged by tags. Title,
		// album, artist and bitrate must be present and equal, with strings compared ignoring
		// case; track number and count are compared only when both tracks have them.
		if (t.getSource() != cmp.getSource() && (t.getCloudStatus() != null || cmp.getCloudStatus() != null)) {
			//tests specific to cloud/remote matching

			boolean eq = true;
			TrackElement[] match = { TrackElement.kTitle, TrackElement.kAlbum, TrackElement.kArtist, TrackElement.kBitrate,
					TrackElement.kTrackNumber, TrackElement.kTrackCount, };
			for (TrackElement e : match) {
				Comparable<?> o1 = t.getMetaObjectIf(e);
				Comparable<?> o2 = cmp.getMetaObjectIf(e);
				if (o1 == null || o2 == null) {
					if (e == TrackElement.kTrackNumber || e == TrackElement.kTrackCount) {
						continue;
					} else {
						eq = false;
						break;
					}
				}
				if (o1 instanceof String) {
					if (!((String) o1).equalsIgnoreCase((String) o2)) {
						eq = false;
						break;
					}
				} else {
					if (!o1.equals(o2)) {
						eq = false;
						break;
					}
				}
			}
			// This time check only sets sameSize for the tests below. Times of 200000 and 201500
			// differ by 1500, which is under 1900, so the pair counts as the same size even if
			// their byte sizes differ.
			long delta = cmp.getTime() - t.getTime();
			if (delta < 0)
				delta = -delta;
			if (delta < 1900)
				sameSize = true;

			if (eq) {
				return TrackFlag.kSynchronized;
			}

		}

		boolean titleMatch = t.getTitle().equalsIgnoreCase(cmp.getTitle());
		boolean genreMatch = t.getGenre().equals(cmp.getGenre());
		boolean sourceMatch = t.sourceID == cmp.sourceID;

		boolean albumMatch = t.albumItem.equals(cmp.albumItem);
		boolean artistMatch = t.artistItem.equals(cmp.artistItem);

		boolean hasTrack = t.hasTrackNum() && cmp.hasTrackNum();
		boolean trackMatch = t.getTrackNumberInferred() == cmp.getTrackNumberInferred();

		boolean hasCRC = t.hasCRC() && cmp.hasCRC();

		// Different known track numbers, or a track found on one side and missing on the other,
		// rule out similarity. For track numbers and discs, a CRC match overrides the rule.
		if (hasTrack && !trackMatch) {
			if (!crcMatch)
				return null; //bad match
		}
		if (t.getFlag(TrackFlag.kNotFound) != cmp.getFlag(TrackFlag.kNotFound))
			return null; //bad match

		int d1 = t.getDiscNum();
		int d2 = cmp.getDiscNum();
		// A disc number of 0 means unknown and never causes a rejection.
		if (d1 != 0 && d2 != 0 && d1 != d2) {
			if (!crcMatch) {
				return null; //bad match
			}
		}

		boolean artistAndAlbum = albumMatch && artistMatch && trackMatch;
		// && binds tighter than ||, so the title may differ when artist, album and track all match
		// on a named album, or whenever the artist item has a name.
		if (artistAndAlbum && t.albumItem.hasName || t.artistItem.hasName) {
		} else {
			if (!titleMatch)
				artistAndAlbum = false;
		}
		boolean exactMatch = genreMatch && artistAndAlbum;

		if (exactMatch) {
			// When both tracks have a CRC, the CRCs decide an exact match; otherwise equal sizes
			// are needed.
			if (hasCRC && !crcMatch) {
				exactMatch = false;

			} else {
				if (!sameSize) {
					exactMatch = false;
				}
			}
		}

		if (!t.getKind().equals(cmp.getKind()))
			exactMatch = false;

		// Tracks of different sources with the same kind and matching CRCs are synchronized
		// whatever their tags say.
		if (!sourceMatch) {
			if (t.getKind().equals(cmp.getKind())) {
				if (crcMatch)
					return TrackFlag.kSynchronized;
			}
		}

		// Aliases count only from here on, after the exact-match decision. For example, an album
		// "The Wall" matches "Wall" through the alias newTrackItem links to it.
		if (!albumMatch) {
			albumMatch = t.albumItem.aliasMatch(cmp.albumItem);
		}
		if (!artistMatch) {
			artistMatch = t.artistItem.aliasMatch(cmp.artistItem);
		}
		artistAndAlbum = albumMatch && artistMatch && trackMatch;

		// An exact match is a file duplicate within one source and a synchronized pair across
		// sources.
		if (exactMatch) {
			if (sourceMatch) {
				return TrackFlag.kFileDuplicate;
			} else
				return TrackFlag.kSynchronized;
		}
		long delta = cmp.getTime() - t.getTime();
		if (delta < 0)
			delta = -delta;
		// From here on, play times must be within 1900 of each other.
		if (delta > 1900)
			return null;

		// With matching CRCs, same-source tracks of the same kind are file duplicates when album,
		// artist and track match or the sizes are equal. Any other CRC-matched pair gets null.
		if (crcMatch) {
			//note we can still have a different title
			if (cmp.getKind().equals(t.getKind())) {
				if (!sourceMatch) {
					return TrackFlag.kSynchronized;

				} else {
					if (artistAndAlbum)
						return TrackFlag.kFileDuplicate;
					if (sameSize) {
						return TrackFlag.kFileDuplicate;
					}
				}
			}
			return null;
		} else if (t.getKind().isVideoKind() != cmp.getKind().isVideoKind()) {
			return null;

		} else {
			if (artistAndAlbum && !t.hasAlbum() && !t.hasArtist()) {
				return null; //not similar
			}
		}

		// Voice memos are never reported similar past this point.
		if (!t.isVoiceMemo() && !cmp.isVoiceMemo()) {
		} else {
			return null;
		}

		if (artistAndAlbum) {
			if (trackMatch) {
				// For podcasts, CRCs that both exist but differ rule out a match.
				if (hasCRC && !crcMatch && (t.isPodcast() || cmp.isPodcast())) {
					return null;
				}

				if (!titleMatch) {
					// Titles that differ must still score at least 0.60 in percentMatch, and at
					// least one track needs a nonzero time.
					double d = percentMatch(t.getTitle(), cmp.getTitle());
					if (d < .60) {
						return null;
					} else {
						if (cmp.getTime() == 0 && t.getTime() == 0) {
							return null;
						}
					}
				}
				if (t.hasVideo() && cmp.hasVideo()) {
					if (t.getFlag(TrackFlag.kHighDef) != cmp.getFlag(TrackFlag.kHighDef))
						return null;
				}

				// The same tags in a different kind is a format duplicate.
				if (!cmp.getKind().equals(t.getKind())) {
					return TrackFlag.kFormatDuplicate;
				}

				// A zero-size remote track against a local one counts as synchronized only while
				// an iPod source is open; otherwise it falls through to a possible duplicate.
				if ((cmp.isRemote() && cmp.getSize() == 0 && t.isLocal())
						|| (t.isRemote() && t.getSize() == 0 && cmp.isLocal())) {
					//assume cloud match
					if (Source.getIPodSource() != null) {
						return TrackFlag.kSynchronized;
					}
				}

				if (sourceMatch) {
					return TrackFlag.kPossibleDuplicateSameSource;
				} else
					return TrackFlag.kPossibleDuplicateDifferentSource;
			}

		}

		return null;
	}

	/**
	 * Compares characters at equal positions after lower-casing and stripping a leading article
	 * and then leading digits and spaces. For example, "track one" and "track won" share 6 of 9
	 * positions, which gives 0.667; "01 intro" and "intro" both become "intro" and give 1.0.
	 * Lengths differing by more than four give 0.
	 */
	private static double percentMatch(String title1, String title2) {
		int match = 0;
		title1 = title1.toLowerCase();
		title1 = title1.substring(checkForAlias(title1));
		title2 = title2.toLowerCase();
		title2 = title2.substring(checkForAlias(title2));

		if (title1.equals(title2))
			return 1.0;
		title1 = stripLeadingNumbers(title1);
		title2 = stripLeadingNumbers(title2);

		int l1 = title1.length();
		int l2 = title2.length();
		if (Math.abs(l1 - l2) > 4)
			return 0.0;

		String shortest = title1.length() < title2.length() ? title1 : title2;

		if (shortest.length() == 0)
			return 0.0;

		int x;
		int total = shortest.length();

		// Positions are compared one to one, so an inserted character near the start lowers the
		// score for every later position.
		for (x = 0; x < total; x++) {
			int c1 = title1.charAt(x);
			int c2 = title2.charAt(x);
			if (c1 == c2)
				match++;
		}
		return (double) match / (double) total;

	}

	/** Strips numbers and spaces from the head of the given string */
	private static String stripLeadingNumbers(String t) {
		while (t.length() > 0) {
			char c = t.charAt(0);
			if (Character.isDigit(c) || c == ' ') {
				t = t.substring(1);
			} else
				break;
		}

		return t;
	}

	/**
	 * Records the result as well as returning it; a null result removes an existing link.
	 */
	private TrackFlag checkForSimilarity(Track t, Track cmp) {
		TrackFlag sim = findSimilarity(t, cmp);
		setSimilar(t, cmp, sim);
		return sim;
	}

	/** Compares the track with its possible matches and updates its similarity, missing tags and album flags. */
	private Collection<Track> checkTagsForMatch(Track t) {
		// The returned collection is the shared possibleMatches, and the next call overwrites it.
		Collection<Track> list = getPossibleMatchList(t);
		// Every candidate except the track itself is re-linked or unlinked. A track that supports
		// tags is flagged as missing tags when its artist, album or genre is empty.
		if (t.getFlag(TrackFlag.kAccountedFor)) {
			for (Track cmp : list) {
				//not object equals
				if (!t.equals(cmp)) {
					checkForSimilarity(t, cmp);
				}
			}
			boolean missing = false;
			if (t.supportsTags()) {
				if (t.getArtist().length() == 0)
					missing = true;
				else if (t.getAlbum().length() == 0)
					missing = true;
				else if (t.getGenre().length() == 0)
					missing = true;
			}
			setFlag(t, TrackFlag.kMissingTags, missing);

			// Adds the track to the shared possibleMatches set itself, so the returned collection
			// includes it.
			if (!list.contains(t)) {
				list.add(t);
			}
			checkPerfect(t);
			return list;
		} else {
			if (supersync_dev_only)
				System.err.println("checkTagsForMatch not accounted: " + t);
			return list;
		}

	}

	/**
	 * Title (ignoring case), genre, size, album and artist must all match; unlike
	 * findFirstExactMatch, the source and track number are not compared.
	 */
	private boolean exactMatch(Track t, Track cmp) {
		long sz = t.getSize();
		boolean sameSize = cmp.getSize() == sz;
		boolean titleMatch = t.getTitle().equalsIgnoreCase(cmp.getTitle());
		if (!titleMatch)
			return false;
		boolean genreMatch = t.getGenre().equals(cmp.getGenre());
		boolean albumMatch = t.albumItem.equals(cmp.albumItem);
		boolean artistMatch = t.artistItem.equals(cmp.artistItem);
		boolean artistAndAlbum = albumMatch && artistMatch;
		boolean exactMatch = sameSize && genreMatch && artistAndAlbum;
		return exactMatch;
	}

	/** Clears the file duplicate flag on the other track if exactly one track matches the given one
	 by meta, title and size */
	private void clearRemoveFlags(Track t) {
		// Only called from removeTrack for a track flagged as a file duplicate. Candidates are
		// matched on title, size, genre, album and artist; with zero or several matches no flag
		// changes.
		Collection<Track> sameList = getMatchingAlbumArtist(t);
		ArrayList<Track> exactList = new ArrayList<Track>();
		for (Track cmp : sameList) {
			if (cmp == t)
				continue;

			long sz = t.getSize();
			boolean titleMatch = t.getTitle().equalsIgnoreCase(cmp.getTitle());
			if (!titleMatch)
				continue;

			boolean sameSize = cmp.getSize() == sz;
			boolean genreMatch = t.getGenre().equals(cmp.getGenre());
			boolean sourceMatch = t.sourceID == cmp.sourceID;
			boolean albumMatch = t.albumItem.equals(cmp.albumItem);
			boolean artistMatch = t.artistItem.equals(cmp.artistItem);
			boolean artistAndAlbum = albumMatch && artistMatch;
			boolean exactMatch = sameSize && genreMatch && artistAndAlbum;
			if (exactMatch) {
				exactList.add(cmp);
			}
		}
		if (exactList.size() == 1) {
			Track sMatch = exactList.get(0);
			setFlag(sMatch, TrackFlag.kFileDuplicate, false);
		}
	}

	public void ignoreTrack(Track t) {
		setFlag(t, TrackFlag.kInIgnoreList, true);
	}

	public void copyTrack(Track t) {
		setFlag(t, TrackFlag.kCopyInProgress, true);
	}

	/**
	 * Keeps the per-source counters for displayable flags and then queues the track as modified
	 * with no tag change.
	 */
	private void flagChanged(Track t, TrackFlag id) {
		boolean flagBigChange = false;
		if (!TrackFlag.isDisplayable(id))
			return;
		int src = t.getSource();
		synchronized (modListLock) {
			// The total across both sources is checked before incrementing and after decrementing,
			// so only a change between 0 and 1 marks the filter table as changed. For example, the
			// first kInTrash on either source does.
			if (t.getFlag(id)) {
				if (getFlagCount(id) == 0)
					flagBigChange = true;
				int test = ++flagCounts[src][id.ordinal()];
				// A count above the source's track count or below zero is only logged; the counter
				// keeps the out-of-range value.
				if (test > srcCounts[src]) {
					logger.error("assert failed setting flag " + Track.flagName(id) + " ct " + test + ">" + srcCounts[src] + " on track "
							+ t.toString());
				}
			} else {
				int test = --flagCounts[src][id.ordinal()];
				if (test < 0) {
					logger.error("assert failed clearing flag " + Track.flagName(id) + " ct " + test + " " + t.toString());
				}
				if (getFlagCount(id) == 0)
					flagBigChange = true;
			}
		}

		if (flagBigChange)
			SuperSync.instance.filterTableChanged = true;
		_modified(t, false);
	}

	/** Decrements the counter of the item; removes the entry if there are none left. Returns true
	 * if the entry is completely emptied.
	 */
	public synchronized boolean decrementTracker(Hashtable<String, ?> items, TrackItem stats, Track t) {
		stats.decrementCounter(t);
		if (stats.getTotal() == 0) {
			Object r = items.remove(stats.getHashKey());
			if (r == null) {
				DebugLog.report("TM error decrementTracker: " + stats.inspect());
			}
			return true;
		}
		return false;
	}

	public int albumCount() {
		return albums.size();
	}

	public int artistCount() {
		return artists.size();
	}

	public int genreCount() {
		return genres.size();
	}

	public Collection<Genre> getGenres(int src, boolean sort) {
		ArrayList<Genre> list = new ArrayList<Genre>();
		return getItems(genres, list, src, sort);
	}

	public Collection<Artist> getArtists(int src, boolean sort) {
		ArrayList<Artist> list = new ArrayList<Artist>();
		return getItems(artists, list, src, sort);
	}

	public Collection<Album> getAlbums(int src, boolean sort) {
		ArrayList<Album> list = new ArrayList<Album>();
		return getItems(albums, list, src, sort);
	}

	public Collection<Genre> getGenres() {
		return getGenres(-1, false);
	}

	/**
	 * A src of -1 returns every item, and 0 or 1 keeps only items with tracks in that source. Any
	 * other value skips no item. Sorting uses the items' natural order.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList getItems(Hashtable<String, ?> items, ArrayList list, int src, boolean sort) {
		if (src != -1) {
			for (Object t : items.values()) {
				boolean skip = false;
				TrackItem item = (TrackItem) t;
				if (src == 0 && item.getCount(0) == 0)
					skip = true;
				if (src == 1 && item.getCount(1) == 0)
					skip = true;
				if (!skip)
					list.add(item);
			}
		} else {
			list.addAll(items.values());
		}

		if (sort)
			Collections.sort(list);
		return list;
	}

	/**
	 * Recomputes the two duplicate flags and the synchronized flag from the track's current links,
	 * so a flag with no link carrying it is cleared.
	 */
	private void updateDupFlags(Track t) {
		SimilarTrack[] simTracks = t.getSimilarTracks();
		boolean hasDupSame = false;
		boolean hasDupDiff = false;
		boolean hasSync = false;
		for (int x = 0; x < simTracks.length; x++) {
			if (simTracks[x].isDupSame())
				hasDupSame = true;
			if (simTracks[x].isSynced())
				hasSync = true;
			if (simTracks[x].isDupDiff())
				hasDupDiff = true;
		}

		setFlag(t, TrackFlag.kPossibleDuplicateDifferentSource, hasDupDiff);
		setFlag(t, TrackFlag.kPossibleDuplicateSameSource, hasDupSame);
		setFlag(t, TrackFlag.kSynchronized, hasSync);
	}

	/** Removes any similar tracks from this track and clears its synchronized flag.
	 @return always 0
	 */
	private synchronized int clearSync(Track deleteTrack) {
		int result = 0;
		// The synchronized flag is cleared only when the track had links.
		if (deleteTrack.hasSimilarTracks()) {
			deleteTrack.clearSimilarTracks();
			setFlag(deleteTrack, TrackFlag.kSynchronized, false);
		}

		return result;
	}

	/** Notifies the listeners that two tracks have become synchronized */
	private void notifyTrackSynched(Track t1, Track t2, boolean b) {
		// Suppressed while any source is opening or closing. Listeners are called on a copy of the
		// list.
		if (SourceManager.sourcesOpeningOrClosing())
			return;
		for (TrackListener tl : trackListeners()) {
			tl.trackSyncChanged(t1, t2, b);
		}
	}

	/**
	 * Resets copy, cross-source duplicate and meta-mismatch flags on one source and recomputes
	 * kUnableToSync. The set lock is held while setFlag takes modListLock, so locks are taken in
	 * that order.
	 */
	private void clearTempFlags(int src) {
		synchronized (tracks[src]) {
			for (Track t : tracks[src]) {
				setFlag(t, TrackFlag.kCopySkipped, false);
				setFlag(t, TrackFlag.kCopySuccess, false);
				setFlag(t, TrackFlag.kCopyError, false);
				setFlag(t, TrackFlag.kPossibleDuplicateDifferentSource, false);
				setFlag(t, TrackFlag.kCopyInProgress, false);
				setFlag(t, TrackFlag.kMetaDataMismatch, false);

				setFlag(t, TrackFlag.kUnableToSync, unableToSync(t));
			}
		}
	}

	/**
	 * URL tracks and tracks whose file was not found cannot be synchronized.
	 */
	public boolean unableToSync(Track t) {
		if (t.isURLTrack())
			return true;
		if (t.getFlag(TrackFlag.kNotFound))
			return true;
		return false;
	}

	/** This routine will set/clear flags on tracks that can be determined w/o the need for library compare
	 or CRC generation. */
	private void quickCheckAll() {
		for (Track t : getAllTracks()) {
			setFlag(t, TrackFlag.kUnableToSync, unableToSync(t));
		}
	}

	@Override
	public void sourceOpened(Source s) {
		adding = false;
		// The needFlush call returns without scheduling while another source is still opening or
		// closing; the queued changes then wait for a later call.
		quickCheckAll(); //now we've got all lists loaded & can set  flags that depend on fuller state.
		needFlush();
	}

	@Override
	public String toString() {
		return "TrackManager";
	}

	@Override
	public void sourceOpening(Source s) {
		adding = true;
	}

	@Override
	public void sourceClosed(Source s) {

	}

	@Override
	public void sourceClosing(Source s) {
		adding = false;
		logger.println("TM: sourceClosing");
	}

	/**
	 * Clears the other source's temporary flags, removes every track of this source (which also
	 * drops their links and counters), and discards pending modifications so removed tracks are
	 * reported only as removed. assertFlagsZero then zeroes the remaining counters; it runs again
	 * after the final notification.
	 */
	public void closeSource(int src) {
		clearTempFlags(Source.otherSource(src));

		removeTracksImpl(this.getTracks(src));
		synchronized (modListLock) {
			this.modifiedList.clear();
		}
		maxITunesID[src] = 0;

		assertFlagsZero(src);
		notifyTracksChanged(); //to notify listeners of final update changes
		assertFlagsZero(src);
	}

	/**
	 * Copies under the lock and then iterates the copy, so removeTrack can take tracks out of the
	 * same set without a ConcurrentModificationException.
	 */
	private void removeTracksImpl(Collection<Track> tr) {
		ArrayList<Track> copy = new ArrayList<Track>();
		synchronized (tr) {
			copy.addAll(tr);
		}
		for (Track t : copy) {
			removeTrack(t);
		}
	}

	public int getTrashCount() {
		return getFlagCount(TrackFlag.kInTrash);
	}

	public ArrayList<Track> getFlagTracks(TrackFlag f) {
		ArrayList<Track> l = new ArrayList<Track>();
		getFlagTracks(0, f, l);
		getFlagTracks(1, f, l);
		return l;
	}

	public Track[] getTracksInTrash() {
		ArrayList<Track> trashList = getFlagTracks(TrackFlag.kInTrash);
		Track[] toTrash = new Track[trashList.size()];
		trashList.toArray(toTrash);
		return toTrash;
	}

	/** Permanently deletes the tracks in the trash
	 @throws InterruptedException */
	public void emptyTrash(ProgressTask task, String why) throws InterruptedException {
		ArrayList<Track> trashList = getFlagTracks(TrackFlag.kInTrash);
		if (trashList.size() > 0) {
			TransferLog.instance.logToFile("Calling empty trash: " + why + " items: " + trashList.size());
			emptyTrashImpl(task, trashList);
		}

	}

	/** Deletes the given tracks through their sources and removes the deleted ones */
	private void emptyTrashImpl(ProgressTask task, ArrayList<Track> toTrash) throws InterruptedException {
		String msg = "";
		ArrayList<Track> trashed = new ArrayList<Track>();
		for (int x = 0; x < 2; x++) {
			Source s = Source.getSource(x);
			if (s == null)
				continue;
			ArrayList<Track> sourceTracks = TrackUtil.extractBySource(toTrash, x);
			if (sourceTracks.size() > 0 && s.canTrashTracks()) {
				try {
					trashed.addAll(s.deleteTrashTracks(sourceTracks, task));
				} catch (Exception e) {
					e.printStackTrace();
					msg += "Error deleting one or more tracks: " + e.getMessage();
				}
			}
		}
		if (msg.length() > 0)
			MessageBoxFactory.showError(null, msg);

		if (trashed.size() > 0) {
			for (Track t : trashed) {
				setFlag(t, TrackFlag.kMarkForRemoval, true);
				removeTrack(t);
			}
			notifyTracksChanged();
		}

	}

	/**
	 * Only accounted-for tracks change the byte totals. Unlike sizeChanged, this leaves the size
	 * multimap as it is.
	 */
	public void trackSizeChanged(Track t, long old) {
		if (t.getFlag(TrackFlag.kAccountedFor)) {
			logger.println("Track size change detected: from " + old + " to " + t.getSize() + " for " + t);
			bytes[t.sourceID] -= old;
			bytes[t.sourceID] += t.getSize();
		}
	}

	public void updateAccounting(Track t, TrackElement meta, Object old, Object value) {
	}

	/** returns string key for use by indexes */
	private String indexKey(TrackElement e, Comparable<?> v) {
		if (v != null) {
			if (e.isInteger()) {
				assert v instanceof Integer;
				int val = (Integer) v;
				if (val <= 0)
					return null;
				return e.ordinal() + ":" + val;
			} else {
				String s = v.toString();
				if (s.length() == 0)
					return null;
				return e.ordinal() + ":" + s;
			}
		}
		return null;
	}

	/** returns string key for use by indexes */
	private String indexKey(Track t, TrackElement e) {
		assert t != null;
		return indexKey(e, t.getMetaObject(e));
	}

	/**
	 * Elements that setIndex routes to a sparse map (size, CRC, album artist, and local file paths
	 * when iTunes is present) are never in this table, so lookups on them return null here.
	 */
	public Track findIndex(int src, TrackElement e, Comparable<?> v) {
		if (v != null) {
			final String key = indexKey(e, v);
			if (key != null)
				return uniqueIndexMap[src].get(key);
		}
		return null;
	}

	/**
	 * Re-putting a key the track already holds changes nothing and returns null. When another
	 * track holds the key, that track loses its value for the element and the new track takes the
	 * key; the previous holder is returned, and collisions on anything other than the iTunes ID
	 * are logged with a full comparison.
	 */
	private Track putIndex(String key, Track t, TrackElement e) {
		assert uniqueIndexMap[t.getSource()] != null;
		assert t != null;
		assert key != null;

		Track dup = uniqueIndexMap[t.getSource()].get(key);
		if (dup != null) {
			if (dup == t) {
				return null;
			}

			dup.clearMeta(e);
			if (e != TrackElement.kTunesID) {

				logger.println("Index changed at putIndex for " + t + " duplicate on " + dup + " key=" + key);
				String msg = compareTracks(t, dup, "\n");
				System.err.println(msg);
			}
		}
		uniqueIndexMap[t.getSource()].put(key, t);

		return dup;
	}

	private MultiMap<?, Track> getSparseMap(Track t, TrackElement e) {
		switch (e) {
		case kAlbumArtist:
			return albumArtistMap;
		case kSize:
			return sizeMap;
		case kCRC:
			return crcMap;
		case kFilePath:
			if (t.isLocal() && Source.hasITunes()) {
				return iTunesFileMap;
			}
			break;
		default:
			break;

		}
		return null;
	}

	/**
	 * A null value is not indexed. Sparse maps are keyed by the raw value; all other elements go
	 * through indexKey into the unique table.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setIndex(Track t, TrackElement e) {
		Comparable<?> obj = t.getMetaObject(e);
		if (obj == null)
			return;
		MultiMap sparseMap = getSparseMap(t, e);
		if (sparseMap != null) {
			synchronized (sparseMap) {
				sparseMap.put(obj, t);
				return;
			}
		}
		String c = indexKey(t, e);
		if (c != null) {
			putIndex(c, t, e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void removeIndex(Track t, TrackElement e, Comparable<?> value) {
		if (value == null)
			return;
		MultiMap sparseMap = getSparseMap(t, e);
		if (sparseMap != null) {
			synchronized (sparseMap) {
				// When the track is not under the given value, its current key is looked up and it
				// is removed there instead, so a stale value does not leave the track indexed.
				boolean ok = sparseMap.remove(value, t);
				if (!ok) {
					Object prevValue = sparseMap.findKey(t);
					if (prevValue != null) {
						ok = sparseMap.remove(prevValue, t);
					}
					warn("removing index: " + e + " val=" + value + " for track " + t + " Index:" + prevValue);
				}
			}
			return;
		}
		Comparable<?> c = indexKey(e, value);
		if (c != null) {
			// If nothing is stored under the key, the table is scanned for an entry holding this
			// track, and that entry is removed.
			synchronized (uniqueIndexMap) {
				Track removed = uniqueIndexMap[t.getSource()].remove(c);
				if (removed == null) {
					Comparable realKey = null;
					for (Map.Entry<String, Track> entry : uniqueIndexMap[t.getSource()].entrySet()) {
						if (t.equals(entry.getValue())) {
							realKey = entry.getKey();
							uniqueIndexMap[t.getSource()].remove(realKey);
							break;
						}
					}
					if (realKey == null) {
						warn("Unable to remove index: " + e + " for " + t + " realKey:" + realKey);
					}
				}
			}
		}
	}

	/** Called when the given TrackElement for a track is changed */
	public void indexChanged(Track t, TrackElement e, Comparable<?> oldValue, Comparable<?> newValue) {
		assert e.isIndex;
		if (t.getFlag(TrackFlag.kAccountedFor)) {
			switch (e) {
			case kAlbumArtist:
			case kArtist:
			case kAlbum:
				break;
			default:
				if (oldValue != null)
					removeIndex(t, e, oldValue);
				setIndex(t, e);
				break;
			}
		}
	}

	private void warn(String string) {
		if (SuperSyncConstants.supersync_dev_only) {
			System.err.println("tm: " + string);
		}
	}

	private void setIndexes(Track t) {
		for (TrackElement e : getIndexKeys(t)) {
			setIndex(t, e);
		}

		// Beta builds read the indexes back and print diagnostics when the UID lookup does not
		// return this track.
		if (Version.isBeta) {
			Track test2 = findByID(t.getSource(), t.getUID());
			boolean good = t.equals(test2);
			if (!good) {
				System.err.println("test 2 failed...");
			}
			for (TrackElement e : getIndexKeys(t)) {
				if (e.equals(TrackElement.kFilePath) && t.isLocal() && t.hasPersistentID()) {
					continue;
				}
				Comparable<?> c = t.getMetaObject(e);
				if (!good)
					System.err.println("setIndexes: " + e + "=" + c);
				if (c != null) {
					findIndex(t.sourceID, e, c);
				}
			}
		}
	}

	/**
	 * Uses the track's current values; removeIndex falls back to searching by track when a value
	 * changed without indexChanged being called.
	 */
	private void removeIndexes(Track t) {
		for (TrackElement e : getIndexKeys(t)) {
			removeIndex(t, e, t.getMetaObject(e));
		}
	}

	/**
	 * Removes the given track from the lists, indexes and counters, and deletes it if it is
	 * marked for removal.
	 */
	private synchronized void removeTrack(Track t) {
		// An unaccounted track is only logged, so removing a track twice changes no counters.
		if (t.getFlag(TrackFlag.kAccountedFor)) {
			if (t.debugTrack()) {
				DebugLog.println("Remove Track:" + t);
			}
			int src = t.getSource();
			srcCounts[src]--;
			bytes[src] -= t.getSize();
			boolean isFileDup = t.getFlag(TrackFlag.kFileDuplicate);
			// The duplicate partner and the links are handled before flags are cleared, while the
			// duplicate and synchronized flags still show the track's state.
			if (isFileDup) {
				clearRemoveFlags(t);
			}
			clearSync(t);

			// Read before every flag is cleared below, so the clearing lowers the counters and the
			// deletion decision is kept.
			boolean needDelete = t.getFlag(TrackFlag.kMarkForRemoval);
			for (TrackFlag f : TrackFlag.values()) {
				if (t.getFlag(f))
					setFlag(t, f, false);
			}

			decrementTracker(artists, t.artistItem, t);
			decrementTracker(genres, t.genreItem, t);
			decrementTracker(albums, t.albumItem, t);
			decrementTracker(artistAlbums, t.albumArtistItem, t);
			ITunesMediaKind k = t.getITunesMediaKind();
			if (k != null) {
				k.decrementCount(t.sourceID);
			}
			// Once kAccountedFor is clear, later flag changes on the track are no longer counted.
			setFlag(t, TrackFlag.kAccountedFor, false);

			if (needDelete) {
				//restore the flag cleared above
				t.setFlag(TrackFlag.kMarkForRemoval, true);
			}

			synchronized (tracks[src]) {
				// A track missing from its source set is reported, and the rest of the removal
				// still runs.
				boolean tremoved = tracks[src].remove(t);
				if (!tremoved) {
					System.err.println("Error removing tracks.." + t);
				}
			}

			t.getKind().decrementLibraryCount();
			removeIndexes(t);

			// Only tracks marked for removal reach the CRC manager and mark their source as
			// needing a save; _removed queues every removed track for listeners.
			if (needDelete) {
				_deleted(t);

			}
			_removed(t);

		} else {
			logger.println("expected accounted for track on remove: " + t);
		}

	}

	/**
	 * Returns a snapshot; later additions and removals do not change it.
	 */
	public Collection<Track> getTracks(int src) {
		Collection<Track> out;
		synchronized (tracks[src]) {
			out = new ArrayList<Track>(tracks[src].size());
			out.addAll(tracks[src]);
		}

		return out;
	}

	public Track[] getTrackArray(int src) {
		Track out[];
		synchronized (tracks[src]) {
			out = new Track[tracks[src].size()];
			tracks[src].toArray(out);
		}

		return out;
	}

	/**
	 * Adds to the caller's collection while holding the source set's lock.
	 */
	public void getTracks(int src, Collection<Track> col) {
		synchronized (tracks[src]) {
			col.addAll(tracks[src]);
		}
	}

	/**
	 * A complete album clears the incomplete flag on all of its tracks. A missing track flags this
	 * track, and tracks without a track number, or that do not support the check, are cleared.
	 */
	public void checkPerfect(Track t) {
		boolean b = false;
		if (t.supportsPerfect()) {
			if (t.hasTrackNum()) {
				Track s[] = findPerfectAlbum(t);

				if (s != null) {
					for (Track tr : s) {
						setFlag(tr, TrackFlag.kIncompleteAlbum, false);
					}
				} else {
					b = true;
				}

			}
		}
		setFlag(t, TrackFlag.kIncompleteAlbum, b);
	}

	String lc(String in) {
		return in.toLowerCase();
	}

	public int getSourceCount(int src) {
		return srcCounts[src];
	}

	public int getCount() {
		return srcCounts[0] + srcCounts[1];
	}

	public int localCount() {
		return srcCounts[0];
	}

	public int remoteCount() {
		return srcCounts[1];
	}

	/**
	 * Synchronized tracks divided by all tracks of the source, formatted by Util.percentString
	 * with 4 as its precision.
	 */
	public String getPercentSynced(int src) {
		double d = (double) getSyncCount(src) / (double) getSourceCount(src);
		return Util.percentString(d, 4);
	}

	public String getSyncStats(int src) {
		String out = getPercentSynced(src);
		out += "% (" + getSyncCount(src) + " of " + getSourceCount(src) + ")";
		return out;
	}

	public long getBytes(int src) {
		return bytes[src];
	}

	public String getBytesString(int src) {
		return NuUtils.byteCountToMB(bytes[src]);
	}

	public int getFlagCount(int src, TrackFlag id) {
		return flagCounts[src][id.ordinal()];
	}

	/**
	 * A count of 3 gives "3 " plus the flag name and "s", a count of 1 gives no "s", and 0 gives
	 * an empty string.
	 */
	public String getFlagCountString(int src, TrackFlag id) {
		String out = "";
		int c = getFlagCount(src, id);
		if (c > 0) {
			out = c + " " + TrackFlag.flagName(id);
			if (c > 1)
				out += "s";
		}
		return out;

	}

	/** returns the flag count summed over both sources */
	public int getFlagCount(TrackFlag id) {
		return flagCounts[0][id.ordinal()] + flagCounts[1][id.ordinal()];
	}

	/**
	 * Tries the key as given and then lower-cased, logging the first miss.
	 */
	private TrackItem getTrackItem(Hashtable<?, ?> hash, String value) {
		TrackItem ti = (TrackItem) hash.get(value);
		if (ti == null) {
			logger.println("TM: getTrackItem error..." + value + " not found.");
			ti = (TrackItem) hash.get(toLowerCase(value));
		}
		return ti;
	}

	/**
	 * Looks up the item's lower-cased name; returns null when it is absent, and dev builds also
	 * dump the table.
	 */
	TrackItem getTrackItem(Hashtable<?, ?> hash, TrackItem key) {
		TrackItem ti = (TrackItem) hash.get(key.lowercaseName);
		if (ti == null) {
			if (supersync_dev_only) {
				System.err.println("Warning... getTrackItem error key=" + key);
				NuUtils.inspectStringHashtable(hash);
			}
		}
		return ti;
	}

	public Album newAlbum(String name, int src) {
		return (Album) newTrackItem(TTableID.kAlbumTable, name, src);
	}

	/** Calls the appropriate array get accessor based on type and returns the list.
	 If filter is true, then any item set to be hidden by the current filter set is removed.
	 */
	public Artist[] getArtists(boolean filter) {
		return (Artist[]) setTrackItems(getArtistTable(), Artist.class, filter);
	}

	public Album[] getAlbums(boolean filter) {
		return (Album[]) setTrackItems(getAlbumTable(), Album.class, filter);
	}

	public Genre[] getGenres(boolean filter) {
		return (Genre[]) setTrackItems(getGenreTable(), Genre.class, filter);
	}

	/**
	 * Items with no tracks, such as article aliases not yet used, are skipped. With filter set and
	 * a filter manager present, only items for which filtered() is true are kept.
	 */
	private ArrayList<TrackFilter> getTrackItems(Hashtable<?, ?> map, boolean filter) {
		ArrayList<TrackFilter> list = new ArrayList<TrackFilter>();
		synchronized (map) {
			Enumeration<?> e = map.elements();
			while (e.hasMoreElements()) {
				TrackItem ti = (TrackItem) e.nextElement();
				if (ti.getTotal() == 0)
					continue;
				if (filter && TrackFilterManager.instance != null && !TrackFilterManager.instance.filtered(ti)) {
					continue; //if  the filter table exists and this item is filtered out
				}

				list.add(ti);
			}
		}
		return list;
	}

	/**
	 * Sorts the items and returns an array of the requested type, so callers can cast it to
	 * Artist[], Album[] or Genre[]. An unknown type gives an empty Object array.
	 */
	private Object[] setTrackItems(Hashtable<?, ?> map, Class<?> typ, boolean filter) {
		ArrayList<TrackFilter> list = getTrackItems(map, filter);
		Collections.sort(list);
		Object[] out = null;

		if (typ.equals(Genre.class))
			out = new Genre[list.size()];
		else if (typ.equals(Album.class))
			out = new Album[list.size()];
		else if (typ.equals(Artist.class))
			out = new Artist[list.size()];
		else if (typ.equals(Playlist.class))
			out = new Playlist[list.size()];
		else {
			logger.println("setTrackItems failed for " + typ);
			return new Object[0];
		}

		list.toArray(out);
		return out;

	}

	/** Creates a new TrackItem. If a TrackItem by the given name already is found, the existing one is
	 returned. Album, genre, artist and album artist tables are supported.
	 */
	private synchronized TrackItem newTrackItem(TTableID typ, String name, int src) {
		name = Normalizer.normalize(name).trim();
		String lowerName = toLowerCase(name);
		TrackItem trackItem = null;

		switch (typ) {
		case kAlbumTable:
			trackItem = albums.get(lowerName);
			break;
		case kGenreTable:
			trackItem = genres.get(lowerName);
			break;
		case kArtistTable:
			trackItem = artists.get(lowerName);
			break;
		case kAlbumArtist:
			trackItem = artistAlbums.get(lowerName);
			break;
		default:
			DebugLog.report("newTrackItem bad case: " + typ);
			return null;
		}

		if (trackItem == null) {
			switch (typ) {
			case kAlbumTable:
				trackItem = new Album(name, lowerName);
				albums.put(trackItem.getHashKey(), (Album) trackItem);
				break;
			case kGenreTable:
				trackItem = new Genre(name, lowerName);
				genres.put(trackItem.getHashKey(), (Genre) trackItem);
				break;
			case kArtistTable:
				trackItem = new Artist(name, lowerName);
				artists.put(trackItem.getHashKey(), (Artist) trackItem);
				break;
			case kAlbumArtist:
				trackItem = new Artist(name, lowerName);
				artistAlbums.put(trackItem.getHashKey(), (Artist) trackItem);
				break;
			default:
				assert false;
				break;
			}

			//names with a leading article also get an alias without it
			int ns = checkForAlias(lowerName);
			if (ns > 0) {
				String newName = name.substring(ns, name.length());
				String newLower = toLowerCase(newName);
				TrackItem alias = null;
				switch (typ) {
				case kAlbumTable:
					alias = albums.get(newLower);
					if (alias == null) {
						alias = new Album(newName, newLower);
						albums.put(newLower, (Album) alias);
					}
					break;

				case kGenreTable:
					alias = genres.get(newLower);
					if (alias == null) {
						alias = new Genre(newName, newLower);
						genres.put(newLower, (Genre) alias);
					}
					break;

				case kArtistTable:
					alias = artists.get(newLower);
					if (alias == null) {
						alias = new Artist(newName, newLower);
						artists.put(newLower, (Artist) alias);
					}
					break;
				case kAlbumArtist:
					alias = artistAlbums.get(newLower);
					if (alias == null) {
						alias = new Artist(newName, newLower);
						artistAlbums.put(newLower, (Artist) alias);
					}
					break;
				default:
					DebugLog.report("newTrackItem bad case: " + typ);
					assert false;
					break;
				}
				if (alias.aliases == null) {
					alias.aliases = new Hashtable<String, TrackItem>();
				}
				alias.aliases.put(lowerName, trackItem);

				if (trackItem.aliases == null) {
					trackItem.aliases = new Hashtable<String, TrackItem>();
				}
				trackItem.aliases.put(newLower, alias);
			}
		}

		return trackItem;
	}

	public Artist newArtist(String name, int src) {
		return (Artist) newTrackItem(TTableID.kArtistTable, name, src);
	}

	public Artist newAlbumArtist(String name, int src) {
		return (Artist) newTrackItem(TTableID.kAlbumArtist, name, src);
	}

	public String toLowerCase(String in) {
		return in.toLowerCase();
	}

	public synchronized Genre newGenre(String name, int src) {
		return (Genre) newTrackItem(TTableID.kGenreTable, name, src);
	}

	/**
	 * Returns the length of a leading article and space, or 0. The exact name "the the" is not
	 * split, but "the the band" still returns 4.
	 */
	static int checkForAlias(String lowerName) {
		if (lowerName.startsWith("the ")) {
			if (!lowerName.equals("the the"))
				return 4;
		} else if (lowerName.startsWith("a ")) {
			return 2;
		} else if (lowerName.startsWith("an ")) {
			return 3;
		} else if (lowerName.startsWith("de ")) {
			return 3;
		} else if (lowerName.startsWith("la ")) {
			return 3;
		} else if (lowerName.startsWith("die ")) {
			return 4;
		}
		return 0;
	}

	/**
	 * Trims, drops one leading quote, double quote or Unicode replacement character, and, when
	 * asked, one leading article, compared in upper case. For example, "'The Doors" gives "Doors".
	 * The article tests all check the unstripped text, and the prefixes exclude one another, so at
	 * most one is removed.
	 */
	public static String normalize(String instr, boolean ignoreArticles) {
		if (instr == null)
			return null;
		String s = instr.toUpperCase().trim();
		String out = instr.trim();
		if (s.startsWith("'") || s.startsWith("\"") || s.startsWith("\uFFfd")) {
			out = out.substring(1);
			s = s.substring(1);
		}
		if (ignoreArticles) {
			if (s.startsWith("THE ")) {
				if (!s.equals("THE THE"))
					out = out.substring(4);
			}
			if (s.startsWith("A ")) {
				out = out.substring(2);
			}
			if (s.startsWith("AN ")) {
				out = out.substring(3);
			}
			if (s.startsWith("DIE ")) {
				out = out.substring(4);
			}
			if (s.startsWith("DE ")) {
				out = out.substring(3);
			}
			if (s.startsWith("LA ")) {
				out = out.substring(3);
			}

		}
		return out;
	}

	public ArrayList<Track> findByCRC(int sourceID, long crc, String ext) {
		ArrayList<Track> list = new ArrayList<Track>();
		// A CRC of 0 returns an empty list. Other matches must be in the given source and have a
		// format equal to ext, ignoring case.
		if (crc == 0)
			return list;
		if (Version.isBeta) {
			assert crcMap.getValues(crc) != null;
			assert crcMap != null;
			if (crcMap == null)
				throw new IllegalArgumentException("findByCRC null t");
			if (crcMap.getValues(crc) == null)
				throw new IllegalArgumentException("findByCRC null t");
		}

		for (Track t : crcMap.getValues(crc)) {
			if (t.sourceID == sourceID && t.getKind().getFormat().equalsIgnoreCase(ext)) {
				list.add(t);
			}
		}

		return list;
	}

	/**
	 * A null track or a track without a kind throws IllegalArgumentException.
	 */
	public ArrayList<Track> findByCRC(Track t) {
		if (t == null)
			throw new IllegalArgumentException("findByCRC null t");
		if (t.getKind() == null)
			throw new IllegalArgumentException("findByCRC null t");

		return findByCRC(t.sourceID, t.getCRCValue(), t.getKind().ext);
	}

	/**
	 * Scans the whole source set rather than using the size multimap.
	 */
	public ArrayList<Track> findBySize(int sourceID, long s) {
		ArrayList<Track> out = new ArrayList<Track>();
		synchronized (tracks[sourceID]) {
			for (Track t : tracks[sourceID]) {
				if (t.getSize() == s) {
					out.add(t);
				}
			}
		}
		return out;
	}

	/**
	 * UIDs of 0 or below return null without a lookup.
	 */
	public Track findByID(int sourceID, int uid) {
		if (uid > 0) {
			return findIndex(sourceID, TrackElement.kUID, uid);
		}
		return null;
	}

	public Track findByITunesID(int sourceID, int id) {
		assert id > 0;
		return findIndex(sourceID, TrackElement.kTunesID, id);
	}

	/**
	 * Counts only tracks that were accepted for the progress text, and returns the input array
	 * unchanged, including any rejected tracks.
	 */
	public Track[] addTracks(Track[] t, ProgressTask progressTask) throws InterruptedException {
		int count = 0;
		for (int x = 0; x < t.length; x++) {
			if (addTrack(t[x])) {
				count++;
				if (progressTask != null && progressTask.needUpdate())
					progressTask.setTask(null, count + " " + t[x].getTitle());
			}
		}
		return t;
	}

	/**
	 * Unlike the array form, the progress count includes tracks that were rejected.
	 */
	public void addTracks(Collection<Track> l, ProgressTask progressTask) throws InterruptedException {
		int count = 0;
		int num = l.size();
		for (Track t : l) {
			count++;
			if (addTrack(t)) {
				if (progressTask != null && progressTask.needUpdate())
					progressTask.setTask("Adding track " + count + " of " + num, t.getTitle());
			}
		}
	}

	/**
	 * Needs an M4A kind, a bitrate under 100, a title of 10 to 14 characters, more than six digits
	 * and exactly three underscores. For example, "1234_567_89_0" has ten digits and three
	 * underscores and passes.
	 */
	private boolean looksLikeVoiceMemo(Track t) {
		if (t.getKind().isM4A() && t.getBitRate() < 100) {
			String name = t.getTitle();
			if (name.length() > 9 && name.length() < 15) {
				int underscore = 0;
				int number = 0;
				int space = 0;
				int letters = 0;
				for (int x = 0; x < name.length(); x++) {
					char c = name.charAt(x);
					if (c == '_')
						underscore++;
					else if (Character.isDigit(c))
						number++;
					else if (c == ' ')
						space++;
					else
						letters++;
				}
				if (number > 6 && underscore == 3) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public void updateSyncFlags() {

	}

	/** Returns an empty string if the track can be added, otherwise the reason why not */
	public String ok2Add(Track t) {
		if (t == null)
			return "null";
		t.isValidFormat();
		Track iTunesDup = null;
		TrackElement dupKey = null;
		boolean hasPID = false;
		// The first index value held by an existing track of the same source marks the new track
		// as a duplicate. The existing track then takes the new track's tags, and its kNotInITunes
		// flag is set from whether it has a persistent ID.
		for (TrackElement e : getIndexKeys(t)) {
			Comparable<?> c = t.getMetaObject(e);
			if (c != null) {
				iTunesDup = findIndex(t.sourceID, e, c);
				if (iTunesDup != null) {
					dupKey = e;
					break;
				}
				if (e.equals(TrackElement.kPersistentID)) {
					hasPID = true;
					//the remaining keys are not checked for local iTunes tracks
					if (t.isLocal() && Source.hasITunes())
						break;
				}
			}
		}
		if (iTunesDup != null) {
			String msg = "track exists:" + iTunesDup.toString() + " on key " + dupKey;
			updateTags(t, iTunesDup);
			setFlag(iTunesDup, TrackFlag.kNotInITunes, !iTunesDup.hasPersistentID());
			return msg;
		}
		// With no duplicate, the source gets the final say; a source that is not open rejects the
		// track.
		Source s = Source.getSource(t);
		if (s == null)
			return "Source not open";
		return s.ok2Add(t);
	}

	/**
	 * Returns the shared key array whatever the track is.
	 */
	private TrackElement[] getIndexKeys(Track t) {
		return indexKeys;
	}

	/**
	 * Trash methods only set or clear kInTrash; files are deleted only by emptyTrash.
	 */
	public synchronized void putInTrash(Track tr) {
		setFlag(tr, TrackFlag.kInTrash, true);
	}

	public synchronized void putInTrash(ArrayList<Track> td) {
		for (Track t : td) {
			putInTrash(t);
		}
	}

	public void setTrash(Track t, boolean state) {
		if (state)
			putInTrash(t);
		else
			removeFromTrash(t);
	}

	public synchronized void removeFromTrash(Track[] td) {
		for (Track t : td) {
			removeFromTrash(t);
		}
	}

	public synchronized void removeFromTrash(Track t) {
		setFlag(t, TrackFlag.kInTrash, false);
	}

	/**
	 * Every track is marked for removal first, so removeTrack also runs the deletion steps for it.
	 */
	public synchronized void removeFiles(Track[] td, boolean delete) {
		for (int x = 0; x < td.length; x++) {
			Track t = td[x];
			setFlag(t, TrackFlag.kMarkForRemoval, true);
			removeTrack(t);
		}
	}

	/**
	 * With delete false, tracks leave the manager without being marked; a track already marked for
	 * removal is still deleted.
	 */
	public synchronized void removeTracks(Collection<Track> list, boolean delete) {
		for (Track t : list) {
			if (delete)
				setFlag(t, TrackFlag.kMarkForRemoval, true);
			removeTrack(t);
		}
	}

	/** Adds the track to the counters; flags already set on the track are counted too */
	private void account(Track t) {
		// kAccountedFor is set first, so re-applying the earlier bits through setFlag counts them
		// and runs their side effects. Deprecated flags keep their bits uncounted.
		if (!t.getFlag(TrackFlag.kAccountedFor)) {
			long inFlagBits = t.getFlagBits();
			t.setFlag(TrackFlag.kAccountedFor, true);
			if (inFlagBits != 0) {
				for (TrackFlag f : TrackFlag.values()) {
					if (!f.isDepreciated() && t.getFlag(f)) {
						t._setFlag(f, false);
						setFlag(t, f, true);
					}
				}
			}
			if (supersync_dev_only) {
				if (debugTrack(t))
					System.err.println(t.inspect("\n"));
				int uid = t.getUID();
				assert uid > 0;
				Track test2 = findByID(t.getSource(), t.getUID());
				if (!t.equals(test2)) {
					logger.println("account uid error");
				}
				if (t.key().intValue() != t.getUID()) {
					logger.println("account uid error 2");
				}
			}
			// Every item counter, both multimaps and the media kind count are raised here, and
			// removeTrack and decrementTracker lower them again.
			t.artistItem.incrementCounter(t);
			t.albumItem.incrementCounter(t);
			t.genreItem.incrementCounter(t);
			t.albumArtistItem.incrementCounter(t);
			sizeMap.put(t.getSize(), t);
			crcMap.put(t.getCRCValue(), t);
			ITunesMediaKind k = t.getITunesMediaKind();
			if (k != null) {
				k.incrementCount(t.sourceID);
			}
		}
	}

	/**
	 * Media kind counts move only for accounted-for tracks, matching what account() and
	 * removeTrack count.
	 */
	public void ITunesMediaKindChanged(Track t, ITunesMediaKind old, ITunesMediaKind n) {
		if (t.getFlag(TrackFlag.kAccountedFor)) {
			if (old != null)
				old.decrementCount(t.sourceID);
			if (n != null)
				n.incrementCount(t.sourceID);
		}
	}

	public void updateTags(Track newTrack, Track curTrack) {
		updateTags(newTrack, curTrack, TrackElementManager.getList());
	}

	/** Copies the differing elements of newTrack to curTrack */
	public void updateTags(Track newTrack, Track curTrack, Collection<TrackElement> elems) {
		String out = "";
		boolean changed = false;
		// Clearing kRemoveFromITunes is how a track found again survives removeMissingTracks:
		// flagForRemove flags every track, a rescan reaches this method through ok2Add for tracks
		// it finds again, and the rest stay flagged.
		setFlag(curTrack, TrackFlag.kRemoveFromITunes, false);
		for (TrackElement e : elems) {
			// Only differing elements written to XML are copied, and the UID never is. A null new
			// value clears the element, except for CRC, persistent ID, composer and media kind,
			// which keep their current value.
			if (!metaEqual(newTrack, curTrack, e) && e.inXML && !e.equals(TrackElement.kUID)) {
				Comparable<?> val = newTrack.getMetaObject(e);
				if (val == null) {
					//these are not cleared
					if (e.equals(TrackElement.kCRC) || e.equals(TrackElement.kPersistentID) || e.equals(TrackElement.kComposer)
							|| e.equals(TrackElement.kITunesMediaKind))
						continue;
					if (SuperSyncConstants.supersync_dev_only) {
						System.err.println("Clearing meta: " + e + " from " + curTrack.getMeta(e) + " track " + curTrack);
					}
				}
				if (SuperSyncConstants.supersync_dev_only && e.equals(TrackElement.kITunesMediaKind)) {
					out += val + " != " + curTrack.getMetaObject(e) + " for " + e + ",";
				}
				curTrack.setMeta(e, val);
				changed = true;
			}
		}
		// A changed track has its links re-evaluated, is queued as a tag modification and goes
		// through checkTrack.
		if (changed) {
			recheckSimilar(curTrack);
			_modified(curTrack, true);
			checkTrack(curTrack);
		}
	}

	/**
	 * Works on a copy of the link list, because checkForSimilarity can uninstall links while the
	 * loop runs.
	 */
	public void recheckSimilar(Track curTrack) {
		List<SimilarTrack> u = curTrack.getSimilarTrackListCopy();
		if (u != null) {
			synchronized (u) {
				for (SimilarTrack st : u) {
					checkForSimilarity(curTrack, st.otherTrack(curTrack));
				}
			}
		}
	}

	public static boolean check(Track t) {
		return instance.checkTrack(t);
	}

	public boolean checkTrack(Track t) {
		return true;
	}

	/**
	 * These bits are set on the track directly rather than through setFlag, so they are never
	 * counted. needFlush takes modListLock again, which Java allows because the lock is reentrant.
	 */
	private void _modified(Track t, boolean tags) {
		synchronized (modListLock) {
			if (tags)
				t.setFlag(TrackFlag.kModifiedTags, true);
			if (!t.getFlag(TrackFlag.kModifiedFlags))
				t.setFlag(TrackFlag.kModifiedFlags, true);
			modifiedList.add(t);
			needFlush();
		}
	}

	/**
	 * kAdded prevents the same track from being queued twice; notifyTracksChanged clears it after
	 * reporting.
	 */
	private void _added(Track t) {
		synchronized (modListLock) {
			if (!t.getFlag(TrackFlag.kAdded)) {
				t.setFlag(TrackFlag.kAdded, true);
				addList.add(t);
			} else {
				logger.println("dup _added");
			}
		}
		needFlush();
	}

	/**
	 * Only for tracks removed with kMarkForRemoval: the CRC manager is told, and the source is
	 * marked as needing a save.
	 */
	private void _deleted(Track t) {
		crcManager.trackDeleted(t);
		Source source = t.source();
		if (source != null) {
			source.setNeedSave(true);
		}
	}

	/**
	 * kRemoved prevents the same track from being queued twice for listeners.
	 */
	private void _removed(Track t) {
		synchronized (modListLock) {
			if (!t.getFlag(TrackFlag.kRemoved)) {
				t.setFlag(TrackFlag.kRemoved, true);
				removeList.add(t);
			} else {
				logger.println("dup _deleted");
			}
		}
		needFlush();
	}

	/** Starts a thread that reports the pending changes to the listeners, if none is running yet */
	private void needFlush() {
		if (SourceManager.sourcesOpeningOrClosing())
			return;
		boolean schedule = false;
		synchronized (modListLock) {
			// Schedules only when no flusher exists and no flush is pending, so a burst of changes
			// results in one thread.
			if (flusher == null && !needFlush) {
				schedule = true;
				needFlush = true;
			}
		}
		if (schedule) {
			flusher = new Thread("Track Manager Flusher") {
				@Override
				public void run() {
					// The thread waits at least 250 ms so that changes can batch, then keeps
					// waiting while sources open or close. An interrupt ends the wait and the
					// flush still runs.
					try {
						//wait until no source is opening or closing
						do {
							Thread.sleep(250);
						} while (SourceManager.sourcesOpeningOrClosing());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					TrackManager.this.notifyTracksChanged();
					synchronized (TrackManager.this.modListLock) {
						TrackManager.this.flusher = null;
					}
					// Changes queued while this thread was reporting get a flush of their own.
					if (TrackManager.this.hasFilesToFlush())
						TrackManager.this.needFlush();
				}
			};
			flusher.start();
		}
	}

	/**
	 * Returns false when ok2Add gives any reason. Indexes are set before account() so that its UID
	 * lookup finds the track. kModifiedFlags is cleared at the start and the end, so flag bits set
	 * while adding do not leave it set; the track is reported through the added list.
	 */
	public synchronized boolean addTrack(Track t) {
		if (ok2Add(t).length() != 0)
			return false;
		int src = t.getSource();
		Source source = Source.getSource(src);
		t.setFlag(TrackFlag.kModifiedFlags, false);
		srcCounts[src]++;
		bytes[src] += t.getSize();
		if (Source.mayBeCompilation(t))
			t.setCompilation(true);
		if (!t.hasCRC() && source.supportsCRC())
			crcManager.addTrack(t);
		setIndexes(t);
		synchronized (tracks[src]) {
			tracks[src].add(t);
		}
		account(t);
		if (source != null) {
			source.setNeedSave(true);
			// A path under the source's directory for its kind is checked by Source.validName
			// relative to that directory. For example, with directory "/Music/", "/Music/a/b.mp3"
			// checks "a/b.mp3". A path outside the directory is flagged kOutsideLibrary and
			// checked whole.
			if (source.hasKnownFilePaths()) {
				String filep = t.getAbsoluteFilePath();
				if (filep.length() > 0) {
					MediaDirectory d = source.getDirectoryPath(t.getKind());
					if (d != null) {
						String music = d.getDirectoryPath();
						if (filep.startsWith(music)) {
							filep = filep.substring(music.length());
						} else {
							setFlag(t, TrackFlag.kOutsideLibrary, true);
						}
						String fixed = Source.validName(filep, true);
						if (!fixed.equals(filep)) {
							if (Globals.getInstance().moreClient())
								logger.println("Incompatible file path: \n " + fixed + "\n " + filep);
							setFlag(t, TrackFlag.kIncompatibleFilePath, true);
						}
					}
				}
			}
			if (source instanceof ITunesSource)
				setFlag(t, TrackFlag.kNotInITunes, !t.hasPersistentID());
		}
		t.getKind().incrementLibraryCount();
		t.setFlag(TrackFlag.kModifiedFlags, false);
		_added(t);
		return true;
	}

	/** Returns the contents of the set as an array and clears the set */
	private Track[] getList(HashSet<Track> l) {
		Track[] t = new Track[l.size()];
		l.toArray(t);
		l.clear();
		return t;
	}

	/**
	 * A copy, so listeners can add or remove themselves while being notified.
	 */
	private TrackListener[] trackListeners() {
		TrackListener[] out;
		synchronized (trackListeners) {
			out = new TrackListener[trackListeners.size()];
			trackListeners.toArray(out);
		}
		return out;
	}

	private void notifyTracksChanged() {
		if (SourceManager.sourcesOpeningOrClosing())
			return;
		Track[] removed = null;
		Track[] modified = null;
		Track[] added = null;
		// Added and modified tracks are re-matched first, under modListLock. That can queue more
		// modifications, which is why a copy of both lists is used for the loop.
		synchronized (modListLock) {
			needFlush = false;
			if (!hasFilesToFlush())
				return;
			HashSet<Track> set = new HashSet<Track>();
			set.addAll(addList);
			set.addAll(modifiedList);
			for (Track t : set) {
				recheckFlags(t);
			}
			set.clear();
			added = getList(addList);
			// An added track with kModifiedFlags set is taken out of the modified list, so
			// listeners see it only as added.
			for (Track t : added) {
				//added tracks are not reported as modified too
				if (t.getFlag(TrackFlag.kModifiedFlags)) {
					modifiedList.remove(t);
					t.setFlag(TrackFlag.kModifiedFlags, false);
				}
			}
			removed = getList(removeList);
			modified = getList(modifiedList);
		}
		// Listeners run outside modListLock. Afterwards kAdded and kModifiedFlags are cleared so
		// that later changes can queue these tracks again.
		for (TrackListener tl : trackListeners()) {
			tl.tracksChanged(added, removed, modified);
		}
		for (Track t : added) {
			t.setFlag(TrackFlag.kAdded, false);
		}
		for (Track t : modified) {
			t.setFlag(TrackFlag.kModifiedFlags, false);
		}
	}

	/**
	 * Reads the three sizes without taking modListLock.
	 */
	public boolean hasFilesToFlush() {
		if (addList.size() <= 0 && removeList.size() <= 0 && modifiedList.size() <= 0)
			return false;
		return true;
	}

	public int getNewFileCount() {
		return addList.size();
	}

	/**
	 * Copies the pending additions without draining them, unlike notifyTracksChanged.
	 */
	public final synchronized Track[] getNewTracksCopy() {
		Track[] t;
		synchronized (modListLock) {
			t = new Track[addList.size()];
			addList.toArray(t);
		}
		return t;
	}

	/**
	 * An exact match on the same source rejects the upload and logs it, and the uploaded file is
	 * deleted when both files exist. Otherwise the track must pass ok2Add, is flagged kNewUpload
	 * (counted once account() runs) and is added; an empty string means success.
	 */
	public String takeNewUpload(Track newTrack) {
		Track dup = findFirstExactMatch(newTrack);
		if (dup != null) {
			File existFile = dup.getFileExists();
			File newFile = newTrack.getFileExists();
			if (existFile != null && newFile != null) {
				TransferLog.instance.logTransfer(newTrack, "Upload error:\n\n dup track: " + dup.inspect(","));
				newFile.delete();
				return "accept upload failed: duplicate file or track";
			}
			System.err.println("File missing here...");
			TransferLog.instance.logTransfer(newTrack, "Upload error:\n\n dup track: " + dup.inspect(","));
			return "accept upload failed: duplicate track";
		}
		TransferLog.instance.logTransfer(newTrack, "Received upload");
		String err = ok2Add(newTrack);
		if (err.length() > 0) {
			return "accept upload failed: unable to accept new track: " + err;
		}
		setFlag(newTrack, TrackFlag.kNewUpload, true);
		addTrack(newTrack);
		return "";
	}

	/**
	 * td is the copy's source track; its copy, error and corrupt flags are cleared first. The new
	 * track must pass ok2Add. If findSimilarity calls it a file duplicate of an existing track
	 * with a file, the new file is deleted; a same-source possible duplicate is only logged.
	 */
	public String fileCopiedOk(Track td, Track newTrack, int filesRemain) {
		if (td != null) {
			setFlag(td, TrackFlag.kCopyInProgress, false);
			setFlag(td, TrackFlag.kCopySkipped, false);
			setFlag(td, TrackFlag.kCopyError, false);
			setFlag(td, TrackFlag.kCorruptFile, false);
			setFlag(td, TrackFlag.kCopySuccess, false);
		}
		if (newTrack != null) {
			String out = ok2Add(newTrack);
			if (out.length() > 0)
				return out;
			Track firstDup = findFirstExactMatch(newTrack);
			if (firstDup != null) {
				File f = firstDup.getFileExists();
				File nf = newTrack.getFileExists();
				if (f != null && nf != null) {
					String msg = compareTracks(firstDup, newTrack, "\n");
					TrackFlag sim = findSimilarity(firstDup, newTrack);
					boolean del = false;
					if (sim == TrackFlag.kFileDuplicate) {
						logger.println("Copied file duplicate: " + msg);
						del = true;
					} else if (sim == TrackFlag.kPossibleDuplicateSameSource) {
						logger.println("Warning: copied similar track: " + msg);
					}
					if (del) {
						logger.println("Deleting newly copied track: " + newTrack);
						nf.delete();
						return "Copied file duplicate";
					}
				}
			}
			// After adding, the copy is linked to td through checkForSimilarity, which needs both
			// tracks to be accounted for.
			addTrack(newTrack);
			if (td != null)
				checkForSimilarity(td, newTrack);
		}
		return "";
	}

	public int getSyncCount(int src) {
		return getFlagCount(src, TrackFlag.kSynchronized);
	}

	public String inspect(String sep) {
		String out = "TrackManager:";
		out += "Local Tracks: " + getSourceCount(0);
		if (getSourceCount(1) > 0)
			out += " Remote Tracks: " + getSourceCount(1);
		out += sep;
		out += sep + "sync'd:" + getSyncCount(0) + ", " + getSyncCount(1);
		out += sep + "kbytes:" + (bytes[0] / 1024) + ", " + (bytes[1] / 1024);
		out += sep + "artists:" + artists.size();
		out += sep + "albums:" + albums.size();
		out += sep + "genres:" + genres.size();
		out += sep + "crcManager: " + crcManager.toString();
		if (Source.getLocal() == null && srcCounts[0] > 0)
			out += sep + "local srcCounts failure!";
		if (Source.getRemote() == null && srcCounts[1] > 0)
			out += sep + "remote srcCounts failure!";
		// Lists media kinds that have library tracks, plus every ringtone kind.
		MediaKind[] k = MediaKind.getAllMediaKinds();
		for (int x = 0; x < k.length; x++) {
			if (k[x].getLibraryCount() > 0 || k[x].isRingtone()) {
				out += sep + k[x] + " count=" + k[x].getLibraryCount();
			}
		}
		out += sep + "cloud matched count:" + getFlagCount(TrackFlag.kMatched);
		return out;
	}

	/**
	 * Returns an empty string for zero, or text like "bytes is 512; ".
	 */
	private String assertZero(long v, String tag) {
		if (v == 0)
			return "";
		return tag + " is " + v + "; ";
	}

	/** Checks that nothing is left of the given source, resets its counters and returns the problems found */
	public String assertFlagsZero(int src) {
		// Flag counts, media kind counts, the track set and the unique index of the source are
		// cleared. The source count and byte total are only reported.
		String out = "";
		int check = getSourceCount(src);
		out += assertZero(check, "check");
		for (TrackFlag f : TrackFlag.values()) {
			out += assertZero(flagCounts[src][f.ordinal()], "Flag=" + f.toString());
			flagCounts[src][f.ordinal()] = 0;
		}
		out += assertZero(bytes[src], "bytes");
		out += assertZero(srcCounts[src], "srcCounts");
		int badSimTracks = 0;
		int other = Source.otherSource(src);
		for (Track ot : getTracks(other)) {
			if (ot.hasSimilarTracks()) {
				SimilarTrack[] simTracks = ot.getSimilarTracks();
				for (int y = 0; y < simTracks.length; y++) {
					// Counts every stale link on the other source but logs only the first four;
					// seven stale links log four and report "badSimTracks is 7; ".
					if (simTracks[y].hasTrackWithSource(src) && ++badSimTracks < 5) {
						logger.error("track " + ot + " had similar track still set: " + simTracks[y]);
					}
				}
			}
		}
		out += assertZero(badSimTracks, "badSimTracks");
		out += assertZero(getTracks(src).size(), "tracks[src].size");
		out += assertZero(getFlagCount(other, TrackFlag.kSynchronized), "getFlagCount(other, TrackFlag.kSynchronized)");
		for (ITunesMediaKind k : ITunesMediaKind.values()) {
			out += assertZero(k.getCount(src), "mk:" + k.getName());
			k.clear(src);
		}
		synchronized (tracks[src]) {
			tracks[src].clear();
		}
		out += assertZero(uniqueIndexMap[src].size(), "indexes[src].size");
		uniqueIndexMap[src].clear();
		if (supersync_dev_only && out.length() > 0) {
			String msg = "Error in assertFlagsZero:src=" + Source.sourceName(src) + " " + out + " please send a report.";
			msg += "\nInspect:" + inspect(",");
			DebugLog.report(out);
			logger.error(inspect("\n"));
			new Exception(msg);
		}
		return out;
	}

	/**
	 * Lists flags with a nonzero total, showing the remote count only when it is nonzero.
	 */
	public String inspectFlags(String br) {
		String out = "TrackManager Flags:" + br;
		for (TrackFlag f : TrackFlag.values()) {
			if (getFlagCount(f) > 0) {
				out += " " + f.ordinal() + ". " + f + " " + flagCounts[0][f.ordinal()];
				if (flagCounts[1][f.ordinal()] > 0)
					out += ", " + flagCounts[1][f.ordinal()];
				out += br;
			}
		}
		return out;
	}

	public Hashtable<?, ?> getArtistTable() {
		return artists;
	}

	public Hashtable<?, ?> getAlbumTable() {
		return albums;
	}

	public Hashtable<?, ?> getGenreTable() {
		return genres;
	}

	private void recheckFlags(Track curTrack) {
		checkTagsForMatch(curTrack);
	}

	/**
	 * Copies the listed elements from remote to local, or from local to remote, as the record
	 * says. The link between the two tracks is then uninstalled and each accounted-for track is
	 * queued as modified, so the next flush re-matches them.
	 */
	public void tracksUpdated(TrackUpdateRecord tr) {
		logger.println("Updated track... " + tr.toString());
		TrackElement[] meta = tr.getUpdateList();
		for (int x = 0; x < meta.length; x++) {
			if (tr.updateLocal()) {
				tr.local.setMeta(meta[x], tr.remote.getMeta(meta[x]));
			} else if (tr.updateRemote()) {
				tr.remote.setMeta(meta[x], tr.local.getMeta(meta[x]));
			}
		}
		boolean localAccounted = tr.local.getFlag(TrackFlag.kAccountedFor);
		boolean remoteAccounted = tr.remote.getFlag(TrackFlag.kAccountedFor);
		boolean bothAccounted = localAccounted && remoteAccounted;
		Track curTrack = tr.local;
		SimilarTrack[] st = curTrack.getSimilarTracks();
		for (int x = 0; x < st.length; x++) {
			if (st[x].contains(tr.remote))
				st[x].uninstall();
		}
		if (localAccounted)
			_modified(tr.local, true);
		if (remoteAccounted)
			_modified(tr.remote, true);
	}

	/**
	 * Both tracks need a CRC; two tracks without one never match.
	 */
	public static boolean crcMatch(Track track1, Track track2) {
		if (track1.hasCRC() && track2.hasCRC() && track1.getCRCValue() == track2.getCRCValue())
			return true;
		return false;
	}

	/**
	 * Linear search; returns null when no item has the ID.
	 */
	public TrackItem findTrackItemByID(TrackItem[] a, int uid) {
		for (int x = 0; x < a.length; x++) {
			if (a[x].uniqueID == uid)
				return a[x];
		}
		return null;
	}

	/**
	 * Searches the sorted array from getArtists(false), which leaves out items with no tracks, so
	 * such items are not found.
	 */
	public Artist findArtistByID(int uid) {
		return (Artist) findTrackItemByID(getArtists(false), uid);
	}

	public Album findAlbumByID(int uid) {
		return (Album) findTrackItemByID(getAlbums(false), uid);
	}

	public Genre findGenreByID(int uid) {
		return (Genre) findTrackItemByID(getGenres(false), uid);
	}

	/**
	 * Runs under the manager's lock and collects the tracks of the source that the filter accepts.
	 */
	public synchronized ArrayList<Track> search(int sourceID, SearchFilter searchFilter) {
		ArrayList<Track> list = new ArrayList<Track>();
		Collection<Track> sourceList = tracks[sourceID];
		for (Track t : sourceList) {
			if (searchFilter.find(t))
				list.add(t);
		}
		return list;
	}

	public synchronized HashSet<Comparable<?>> getURLs(int src) {
		HashSet<Comparable<?>> s = new HashSet<Comparable<?>>();
		for (Track t : getTracks(src)) {
			s.add(t.getURL());
		}
		return s;
	}

	/**
	 * Returns an empty string unless the track has a meta mismatch with pending updates. Otherwise
	 * the text starts with "L-", "R-", both, or "?-" when the direction is unclear, followed by
	 * the count and status; for example, three local updates give "L-3:" and the status line.
	 */
	public String metaUpdateText(Track track) {
		if (track == null)
			return "";
		if (track.getFlag(TrackFlag.kMetaDataMismatch)) {
			Track t2 = track.getFirstMetaMismatchedTrack();
			if (t2 != null) {
				TrackUpdateRecord ur = instance.createUpdateList(track, t2);
				if (ur != null && ur.getUpdateCount() > 0) {
					String out = "";
					if (!ur.stateIndeterminate()) {
						if (ur.updateLocal())
							out += "L-";
						if (ur.updateRemote())
							out += "R-";
					} else {
						out += "?-";
					}
					out += ur.getUpdateCount() + ":";
					out += ur.statusLine2();
					return out;
				}
			}
		}
		return "";
	}

	/**
	 * Tracks marked for removal or not found are left out. The rest are gathered under the lock
	 * and written outside it.
	 */
	public void writeTracks(int i, Collection<TrackElement> list, ObjectOutputStream stream) throws IOException {
		HashSet<Track> s = new HashSet<Track>();
		synchronized (tracks[i]) {
			for (Track t : tracks[i]) {
				if (t.getFlag(TrackFlag.kMarkForRemoval) || t.getFlag(TrackFlag.kNotFound))
					continue;
				s.add(t);
			}
		}
		writeTracks(s, list, stream);
	}

	/**
	 * The layout is a track count followed by each track's own data; readTracks reads the same
	 * layout, so both must change together.
	 */
	public void writeTracks(Collection<Track> tracks, Collection<TrackElement> list, ObjectOutputStream stream) throws IOException {
		stream.writeInt(tracks.size());
		for (Track t : tracks) {
			t.writeSelf(stream, list);
		}
		stream.flush();
	}

	/**
	 * The tracks are created for the given source but are not added to the manager; callers pass
	 * them to addTracks or addTrack.
	 */
	public ArrayList<Track> readTracks(int src, ObjectInputStream ois, ProgressTask d) throws IOException, InterruptedException {
		int len = ois.readInt();
		System.err.println("Reading " + len + " tracks");
		ArrayList<Track> tracks = new ArrayList<Track>(len);
		for (int x = 0; x < len; x++) {
			Track t = new Track();
			t.setSource(src);
			t.readSelf(ois);
			t.setRequired();
			tracks.add(t);
			if (d != null && d.needUpdate())
				d.setTask(null, t.toString());
		}
		return tracks;
	}

	/**
	 * Walks only source 0's tracks.
	 */
	public void recheckSimilarity() {
		int src = 0;
		for (Track t : getTracks(src)) {
			recheckSimilar(t);
		}
	}

	/**
	 * Takes a separate snapshot of each source, so the two are not taken at the same instant.
	 */
	public ArrayList<Track> getAllTracks() {
		ArrayList<Track> l = new ArrayList<Track>(getCount());
		for (int x = 0; x < 2; x++) {
			l.addAll(getTracks(x));
		}
		return l;
	}

	/**
	 * kFilterTree and kTrackTable give empty lists; any other unlisted kind is reported and gives
	 * null.
	 */
	public ArrayList<TrackFilter> getItems(TTableID tableKind, boolean filter) {
		switch (tableKind) {
		case kAlbumTable:
			return getTrackItems(albums, filter);
		case kGenreTable:
			return getTrackItems(genres, filter);
		case kArtistTable:
			return getTrackItems(artists, filter);
		case kFilterTree:
			System.err.println("TODO: Fix getItems in tm");
			return new ArrayList<TrackFilter>();
		case kTrackTable:
			assert false;
			return new ArrayList<TrackFilter>();
		default:
			DebugLog.report("switch def error gfi");
			return null;
		}
	}

	public void removeFromITunes(ArrayList<Track> tracks) {
		removeTracks(tracks, true);
	}

	/**
	 * Starts after the highest known ID and skips IDs already indexed. For example, with a maximum
	 * of 10 and IDs 11 and 12 taken, it returns 13 and the maximum becomes 12, so a repeat call
	 * returns 13 again until a track with that ID is indexed.
	 */
	private int _uniqueITunesID(int srcId) {
		while (true) {
			int x = maxITunesID[srcId] + 1;
			if (findByITunesID(srcId, x) == null)
				return x;
			maxITunesID[srcId] = x;
		}
	}

	/**
	 * With deleteFile false, kMarkForRemoval is cleared, so the track is removed without the
	 * deletion steps.
	 */
	public void removeTrack(Track track, boolean deleteFile) {
		setFlag(track, TrackFlag.kMarkForRemoval, deleteFile);
		removeTrack(track);
	}

	/**
	 * Local paths live in the iTunes file map when iTunes is present, so for source 0 a miss in
	 * the unique index falls back to that map and returns its first track.
	 */
	public Track findByFilePath(int sourceID, String fp) {
		if (fp.length() == 0)
			return null;
		Track t = findIndex(sourceID, TrackElement.kFilePath, fp);
		if (t == null && sourceID == 0) {
			Collection<Track> list = iTunesFileMap.getValues(fp);
			if (list.size() > 0) {
				return list.iterator().next();
			}
		}
		return t;
	}

	public Track findByFile(int sourceID, File f) {
		if (f != null)
			return findByFilePath(sourceID, f.getAbsolutePath());
		return null;
	}

	public Track findByPersistentID(int sourceID, String pid) {
		return findIndex(sourceID, TrackElement.kPersistentID, pid);
	}

	/**
	 * The element looked up depends on the source's URL key.
	 */
	public Track findByURL(int sourceID, Comparable<?> url) {
		return findIndex(sourceID, Source.getSource(sourceID).getURLKey(), url);
	}

	/**
	 * Counts kMatched tracks on the local source only, or on both sources when includeRemote is
	 * true.
	 */
	public boolean hasCloudFiles(boolean includeRemote) {
		int c = includeRemote ? getFlagCount(TrackFlag.kMatched) : getFlagCount(0, TrackFlag.kMatched);
		if (c > 0)
			return true;
		return false;
	}

	public boolean getNotifyModifiedState() {
		return notifyModifiedState;
	}

	public void setNotifyModifiedState(boolean notifyModifiedState) {
		this.notifyModifiedState = notifyModifiedState;
	}

	/**
	 * Throws when no iTunes source is open; otherwise queues adding the track to the download
	 * playlist.
	 */
	public void markCloudFileForDownload(Track t) throws Exception {
		assert t.onCloud();
		Playlist p = PlaylistManager.instance.getSuperSyncPlaylist(SSPlaylist.kDownloadPlaylist);
		ITunesSource s = Source.getITunesSource();
		if (s == null)
			throw new Exception("Null track");
		ITunesActionQueue.instance.addToPlaylist(t, p, null);
	}

	public int getITunesKindCount(ITunesMediaKind flag) {
		if (flag != null)
			return flag.getTotal();
		return 0;
	}

	public ArrayList<Track> getFilterTracks(TrackFilter filter, int src) {
		ArrayList<Track> list = new ArrayList<Track>();
		synchronized (tracks[src]) {
			for (Track t : tracks[src]) {
				if (filter.trackMatches(t))
					list.add(t);
			}
		}
		return list;
	}

	/** Sets the flag on all given tracks and returns the number of tracks changed */
	public int setFlags(Collection<Track> tracks, TrackFlag flagID, boolean newState) {
		int changeCount = 0;
		for (Track t : tracks) {
			if (setFlag(t, flagID, newState))
				changeCount++;
		}
		return changeCount;
	}

	public void trackChanged(Track track) {
		assert track != null;
		_modified(track, true);
	}

	public Collection<Track> getRemoteTracks() {
		return getTracks(1);
	}

	public Collection<Track> getLocalTracks() {
		return getTracks(0);
	}

	/**
	 * bytes and the size index are adjusted only for accounted-for tracks; addTrack counts the
	 * others' size.
	 */
	public void sizeChanged(Track track, long oldSize, long newSize) {
		if (track.getFlag(TrackFlag.kAccountedFor)) {
			bytes[track.sourceID] -= oldSize;
			bytes[track.sourceID] += newSize;
			synchronized (sizeMap) {
				sizeMap.remove(Long.valueOf(oldSize), track);
				sizeMap.put(newSize, track);
			}
		}
	}

	public void setFlags(int srcID, TrackFlag f, boolean newState) {
		synchronized (tracks[srcID]) {
			for (Track t : tracks[srcID]) {
				setFlag(t, f, newState);
			}
		}
	}

	/**
	 * A null collection is replaced by a new list, which is returned.
	 */
	public Collection<Track> getFlagTracks(int srcID, TrackFlag f, Collection<Track> tr) {
		if (tr == null)
			tr = new ArrayList<Track>();
		synchronized (tracks[srcID]) {
			for (Track t : tracks[srcID]) {
				if (t.getFlag(f))
					tr.add(t);
			}
		}
		return tr;
	}

	public ArrayList<Track> getFlagTracks(int srcID, TrackFlag f) {
		ArrayList<Track> l = new ArrayList<Track>();
		getFlagTracks(srcID, f, l);
		return l;
	}

	/**
	 * Works with removeMissingTracks: every track of the source is flagged here, and updateTags
	 * clears the flag on tracks found again.
	 */
	public void flagForRemove(int srcID) {
		instance.setFlags(srcID, TrackFlag.kRemoveFromITunes, true);
	}

	/** Removes the tracks still flagged for removal whose kind iTunes supports */
	public void removeMissingTracks(int srcID) {
		// The flag is cleared on every flagged track. Tracks whose kind iTunes does not support
		// are kept, and the rest are removed without being deleted.
		HashSet<Track> set = new HashSet<Track>();
		getFlagTracks(srcID, TrackFlag.kRemoveFromITunes, set);
		ArrayList<Track> tracks = new ArrayList<Track>();
		tracks.addAll(set);
		for (Track t : tracks) {
			t.setFlag(TrackFlag.kRemoveFromITunes, false);
			if (!t.getKind().iTunesSupport())
				set.remove(t);
		}
		if (set.size() > 0)
			instance.removeTracks(set, false);
	}

	public List<Track> getUnicodeTracks() {
		ArrayList<Track> list = new ArrayList<Track>();
		for (Track t : getAllTracks()) {
			if (NuUtils.hasUnicode(t.getAbsolutePath()))
				list.add(t);
		}
		return list;
	}

	/**
	 * Tries a tag match first, then falls back to a linked similar track from the requested
	 * source; when there are several, the last one in the set wins.
	 */
	public Track findPossibleTrack(int sourceID, Track st) {
		Track t = findPossibleTrack(sourceID, st.getTitle(), st.getArtist(), st.getAlbum(), st.getTrackNumber(), st.getDiscNum(),
				st.getFormat());
		if (t == null) {
			for (Track a : st.getSimilarSet()) {
				if (a.sourceID == sourceID)
					t = a;
			}
		}
		return t;
	}

	/**
	 * Candidates are the album-artist multimap's values for the null key. Disc and track numbers
	 * are compared only when both are positive, the title must match ignoring case, and the format
	 * must equal kind unless kind is null. In the track test, && binds before ||.
	 */
	public Track findPossibleTrack(int sourceID, String title, String artist, String album, int track, int disc, String kind) {
		for (Track t : albumArtistMap.getValues(null)) {
			if (t.getSource() == sourceID) {
				int a = t.getDiscNum();
				int b = disc;
				if (a > 0 && b > 0 && a != b)
					continue;
				a = t.getTrackNumber();
				b = track;
				if (a > 0 && b > 0 && a != b || !t.getTitle().equalsIgnoreCase(title))
					continue;
				String k2 = t.getKind().getFormat();
				if (kind != null && !kind.equals(k2))
					continue;
				return t;
			}
		}
		return null;
	}

	/**
	 * The union of tracks sharing the album, album artist, artist, size or CRC. It is the shared
	 * possibleMatches set, so callers must finish with it before calling again.
	 */
	private Collection<Track> getPossibleMatchList(Track t) {
		possibleMatches.clear();
		if (t.hasAlbum())
			possibleMatches.addAll(t.albumItem.tracks);
		if (t.hasArtistAlbum())
			possibleMatches.addAll(t.albumArtistItem.tracks);
		if (t.hasArtist())
			possibleMatches.addAll(t.artistItem.tracks);
		if (t.getSize() > 0)
			possibleMatches.addAll(sizeMap.getValues(t.getSize()));
		if (t.hasCRC())
			possibleMatches.addAll(crcMap.getValues(t.getCRC()));
		return possibleMatches;
	}

	/**
	 * Only tracks with an album get candidates. From the artist item's tracks it keeps those whose
	 * artist or album artist equals either the artist or the album artist of the given track.
	 */
	public Collection<Track> getMatchingAlbumArtist(Track track) {
		HashSet<Track> set = new HashSet<Track>();
		if (track.hasAlbum()) {
			Artist a = track.artistItem;
			Artist aa = track.albumArtistItem;
			for (Track t : track.artistItem.tracks) {
				if (a.equals(t.artistItem) || aa.equals(t.artistItem) || a.equals(t.albumArtistItem) || aa.equals(t.albumArtistItem))
					set.add(t);
			}
		}
		return set;
	}

	/**
	 * Overwrites the existing track's file in place and copies the new tags onto the existing
	 * track. The new file's length must equal the new track's size and the extensions must match.
	 * newTrack is returned but not added; the existing track stays in the manager.
	 */
	public Track replaceTrack1(Track existingTrack, Track newTrack, File newFile) throws Exception {
		assert newTrack.getSize() == newFile.length();
		if (newTrack.getSize() != newFile.length())
			throw new Exception("Unexpected file length");
		if (newFile != null && newFile.exists() && newFile.length() != 0) {
			File fileDest = existingTrack.getFile();
			if (fileDest == null)
				throw new Exception("Unknown file dest?");
			if (!existingTrack.getExtension().equals(newTrack.getExtension()))
				throw new Exception("Incompatible file replace extensions");
			fileDest.delete();
			FileShop.copy(newFile, fileDest);
			updateTags(newTrack, existingTrack);
			return newTrack;
		}
		throw new Exception("valid file required");
	}

	/**
	 * Adds newTrack with its temporary file, moves playlist entries to it, and removes the
	 * existing track with deletion. It then copies the new file to the old location and points
	 * newTrack at it, so the replacement takes over the old file path.
	 */
	public Track replaceTrack2(Track existingTrack, Track newTrack, File newFile) throws Exception {
		assert newTrack.getSize() == newFile.length();
		if (newTrack.getSize() != newFile.length())
			throw new Exception("Unexpected file length");
		File fileDest = existingTrack.getFile();
		if (fileDest == null)
			throw new Exception("Unknown file dest?");
		newTrack.setFile(newFile);
		if (!addTrack(newTrack))
			throw new Exception("Unable to add replacement track");
		PlaylistManager.instance.replaceTracks(existingTrack, newTrack);
		removeTrack(existingTrack, true);
		if (fileDest.exists()) {
			DebugLog.report("Should already be deleted??");
			fileDest.delete();
		}
		FileShop.copy(newFile, fileDest);
		newTrack.setFile(fileDest);
		return newTrack;
	}
}
