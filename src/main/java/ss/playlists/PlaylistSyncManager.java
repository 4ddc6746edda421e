/*
 * Decides whether playlists can be mirrored between the two open library sources, lists the
 * candidates in each direction, and carries out a sync by building a mirror playlist in the other
 * source. Each check returns an empty string when the action is allowed and a readable reason
 * otherwise, so callers test for length zero. syncPlaylist first syncs any unsynced parent folder,
 * then builds the mirror, links the two playlists to each other and passes the mirror to the
 * destination source. All methods share the static PlaylistManager pm.
 */
package ss.playlists;

import java.util.ArrayList;
import java.util.Collection;

import ss.gui.progress.ProgressTask;
import ss.itunes.ITunesActionQueue;
import ss.platform.IProgress;
import ss.platform.Platform;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackManager;

public class PlaylistSyncManager
{
	/**
	 * Shared singleton; the methods keep no per-object state, so callers use this one instance.
	 */
	public static PlaylistSyncManager instance = new PlaylistSyncManager();
	
	static PlaylistManager pm = PlaylistManager.getInstance();

	
	/**
	 * Runs the checks in order and returns the first failing reason. Headless destinations skip
	 * the distinguished, master and modifiable checks. Only four source pairings pass: a local
	 * iTunes destination defers to its own canSyncPlaylist, while iTunes to net, iTunes to cloud
	 * and cloud to iTunes return "". For example, an iTunes source with a net destination returns
	 * "" once the earlier checks pass.
	 */
	String _canSync(Playlist p)
	{
		Source src = Source.getSource(p.source);	
		Source dst = Source.otherSource(src);
		
		if (dst == null)
			return "Destination library not open";
		
		if (src == null)
			return "Playlist source no longer available";
		
		if (p.getSyncInProgress())
			return "Synchronization already in progress";

		if (!dst.isHeadless())
		{
			if (p.isDistinguished())
				return "Distinguished playlist type ["+p.getDistinguishedKind()+"] is not modifiable";

			if (p.isMaster())
				return  "Master Library not modifiable";

    		// An unmodifiable playlist is rejected only when it already belongs to the destination
    		// source.
    		if (!p.isModifiable() && p.source == dst.srcID)
    			return "Playlist not modifiable";
    	}

		if (dst.isReadOnly())
			return "Destination source is read only";
		
		if (p.getSyncPlaylist() != null)
			return "Playlist Synchronized";
		
		// A same-named playlist in the other source will be overwritten, so it must be modifiable.
		Playlist replace = getReplacePlaylist(p);
		
		if (replace != null)
		{
			if (dst.isITunesSource() && replace.isSmart())
				return "Cannot update smart playlist from this computer";
			
			if (dst.isITunesSource() && replace.isDistinguished())
				return "Cannot update distinguished playlists";
			
			if (!replace.isModifiable())
				return "Cannot update unmodifiable playlist";
		}
		
		if (dst.isITunesSource() && dst.isLocal())
		{
			return dst.canSyncPlaylist(p);
		}
		else if (src.isITunesSource() && dst.isNetSource())
		{
			return "";
		}
		else if (src.isITunesSource() && dst.isCloud())
		{
			return "";
		}
		else if (dst.isITunesSource() && src.isCloud())
		{
			return "";
		}
		else
		{
			return "Source mismatch for playlist synchronization: dest: " + dst.toString() + " src=" + src.toString();
		}
	}

	/**
	 * Returns "" as soon as any playlist can sync, and "" for an empty list. Otherwise it returns
	 * the reason for the last playlist: for A failing with "x" and B failing with "y" it gives
	 * "Cannot sync B y".
	 */
	public String canSync(Collection<Playlist> list)
	{	
		String err = "";

		for (Playlist p : list)
		{					
			String e = p.canSync();
			if (e.length() <= 0)
				return "";
			else
			{
				err = "Cannot sync "+p.toString()+" "+e;
			}
		}

		return err;
	}
	
	/**
	 * Skips matches that are already linked to a playlist, or that are p's own partner, so a
	 * replace target is only reported when it is free.
	 */
	private Playlist firstNonSynchedOther(Playlist p) 
	{
		// See if we can find a playlist with this name already.
			for (Playlist o : pm.getPlaylists(p.otherSource()))
			{
				if (pm.nameAndParentMatch(p,o))
				{	
					if (o.getSyncPlaylist() != null || o.equals(p.getSyncPlaylist()))
					{
						continue; // already sync'd
					}
					return o;
				}
			}
	
		return null;
	}
	
	/**
	 * Builds a status label: synced playlists first, then "ready to replace" when a free
	 * same-named playlist exists in the other source.
	 */
	public String canSyncString(Playlist p)
	{
		if (p.isSynched())
			return "synchronized";
		
		String out = p.canSync();
		
		// See if another playlist exists with that same name.
		
		Playlist possibleMatch = firstNonSynchedOther(p);

		if (out.length() == 0)
		{
			if (possibleMatch != null)
			{
				return "ready to replace";
			}
			else
				return "ready to synchronize";
		}
		else
		{
			String out2 = p.canSync();
			
			if (out2.length() == 0)
			{
				return "ok to attempt synchronize";
			}
			else
				return "not able to synchronize: "+out2;
		}
	}
		
	/**
	 * An empty result means the playlist may be deleted. For remote playlists an open net source's
	 * server setting decides; with no net source the global deletePlaylists flag decides.
	 */
	public String canDelete(Playlist p)
	{
		String out = "";
		
		if (p.isDistinguished())
		{
			return "Distinguished";
		}
		
		if (p.isMaster())
		{
			return "Master Playlist";
		}
		
		if (p.isRemote())
		{
			NetSource net = Source.getNetSource();
			
			if (net != null)
			{
				if (!net.remoteSupportsDeletePlaylists())
					return "Remote server not configured to allow deletion of playlists";
			}
			else if (!Globals.getGlobals().deletePlaylists)
				return "Remote delete disabled";
		}
		
		return out;
	}
	
	/**
	 * Counts how many of the selected playlists pass the single-playlist check.
	 */
	public int canDelete(ArrayList<Playlist> selectedPlaylist)
	{
		int count = 0;
		
		for (Playlist p : selectedPlaylist)
		{
			if (canDelete(p).length() == 0)
				count++;
		}
		
		return count;
	}
	
	/**
	 * Gives the count message only when canGet passes and at least one candidate exists; if it
	 * passes but nothing qualifies, the result is "".
	 */
	public String getGetTasks() 
	{
		String why = canGet();
		if ("".equals(why))
		{
			ArrayList<Playlist> list = getPlaylistsToGet();
			if (list.size() > 0)
			{
				return ""+list.size()+" playlist(s) can be sync'd from remote library to local library";
			}
		}
		
		return why;
	}
	
	/**
	 * writeToSrc is the source ID being written to. The read-only check applies only to that
	 * destination, after both sources are known to be open and to support playlists.
	 */
	private static String canGetPut(int writeToSrc)
	{
		Source remote = Source.getRemote();
		Source local  = Source.getLocal();
		Source writeTo	  = Source.getSource(writeToSrc);
		
		if (local == null)
			return "No local library source open";
		else if (remote == null)
			return "No remote library source open. Open a Remote Library to sync playlists.";
		else if (!remote.supportsPlaylists())
			return "Remote library does not support playlists";
		else if (!local.supportsPlaylists())
			return "Local library does not support playlists";
		else if (writeTo.isReadOnly())
			return "Destination is read-only";
		else
			return "";
	}
		
	private static String canPut() 
	{
		return canGetPut(1); // writing to remote
	}
	
	private static String canGet() 
	{
		return canGetPut(0); // writing to local
	}

	public String getPutTasks() 
	{
		String why = canPut();
		if ("".equals(why))
		{
			ArrayList<Playlist> list = getPlaylistsToPut();
			if (list.size() > 0)
			{
				return ""+list.size()+" playlist(s) can be sync'd from local library to remote library";
			}
		}
	
		return why;
	}

	public boolean canGetPlaylists()
	{
		ArrayList<Playlist> list = getPlaylistsToGet();
		if (list.size() > 0) return true;
		return false;
	}
	
	/**
	 * Candidates come from source 1 (remote) and are pulled into the local library.
	 */
	public ArrayList<Playlist> getPlaylistsToGet() 
	{
		ArrayList<Playlist> list = new ArrayList<Playlist> ();
		
		for (Playlist p : pm.getPlaylists(1))
		{
			if (p.canSync().length() == 0)
			{
				list.add(p);
			}
		}
		
		return list;
	}

	public boolean canPutPlaylists()
	{
		ArrayList<Playlist> list = getPlaylistsToPut();
		if (list.size() > 0) return true;
		return false;
	}

	/**
	 * Candidates come from source 0 (local) and are pushed to the remote library.
	 */
	public ArrayList<Playlist> getPlaylistsToPut() 
	{
		ArrayList<Playlist> list = new ArrayList<Playlist> ();
		
		for (Playlist p : pm.getPlaylists(0))
		{
			if (p.canSync().length() == 0)
			{
				list.add(p);
			}
		}
		
		return list;
	}

	/** Construct a mirror playlist, still not fully sync'd
	 */
	private Playlist createMirrorPlaylist(Playlist p) throws Exception
	{			
		// The mirror is created in the opposite source. Folders copy only the name and the folder
		// flag and get no tracks.
		Source src = Source.getSource(p.source);
		Source other = Source.otherSource(src);
		
		if (other == null || src == null)
			throw new Exception("Create mirror playlist failed sources null");
		
		if (p.getSyncPlaylist() != null)
			throw new Exception("_createMirrorPlaylist already synchronized!!");
		
		int otherSrc = Source.otherSource(p.source);
				
		Playlist outPlaylist = new Playlist(other.getSourceID());
		
		outPlaylist.setName(p.getName());
		outPlaylist.isFolder = p.isFolder;

		ArrayList<Track> trackList = new ArrayList<Track>();
				
		if (!p.isFolder)
		{
			// Create a mirror for every track.			
			for (Track t : p.getTracks())
			{				
				if (!t.hasPersistentID())
				{
	                System.err.println("No pid for mirror:" + t.inspect(","));
				}

				// An existing sync partner is used first; failing that, a guessed match counts as
				// a substitute, and no match counts as missing and is left out.
				Track syncTrack = t.getFirstSynchronizedTrack();
				
				if (syncTrack == null)
				{
					syncTrack = TrackManager.instance.findPossibleTrack(otherSrc,t);
					
					if (syncTrack == null)
					{
						outPlaylist.missing++;
					}
					else
					{
						outPlaylist.substitutes++;
					}
				}
								
				if (syncTrack != null)
				{
					// A counterpart without a persistent ID aborts the mirror, while an original
					// track without one is only logged.
					if (!syncTrack.hasPersistentID())
					{
						System.err.println("No pid for mirror:" + syncTrack.inspect(","));
						throw new Exception("Playlist mirror track missing PID: " + syncTrack);
					}
					
					trackList.add(syncTrack);
				}
			}
			
			outPlaylist.setTracks(trackList);
		}
			
		// Substitutes do not block the fully synced flag; only missing tracks do. Example: 10
		// tracks, 2 substituted and 1 missing give 9 tracks and leave the flag false.
		if (outPlaylist.missing == 0)
			outPlaylist.setFullySynched(true);
		
		outPlaylist.setSyncInProgress(true);
		// Mirror links are set both ways here, apart from the sync links that syncPlaylist sets
		// afterwards.
		p.mirror = outPlaylist;
		outPlaylist.mirror = p;
		
		trackList.clear();
				
		Playlist parent = p.parent();
		
		// The parent's partner must already exist; syncPlaylist ensures this by syncing the folder
		// first.
		if (parent != null)
		{			
			// The parent must already be synchronized.
			
			Playlist op = parent.getSyncPlaylist();
			assert(op != null);
			
			if (op == null)
				throw new Exception("Cannot sync playlist ["+p.toString()+"].. unable to create parent playlist: ["+parent.toString()+"]");
			
			outPlaylist.setParent(op); // other
			
			Playlist test = outPlaylist.parent();
			assert(test == op);
		}
		
		println("_createMirror: \n"+p.toString() + "\n"+outPlaylist.toString());
		
		return outPlaylist;
	}

	/**
	 * Same counterpart lookup as when building a mirror, but without counting substitutes or
	 * missing tracks.
	 */
	public static Track getSyncTrack(Track t)
	{
		Track syncTrack = t.getFirstSynchronizedTrack();
		
		if (syncTrack == null)
			syncTrack = TrackManager.instance.findPossibleTrack(t.otherSource(),t);
		
		return syncTrack;
	}
	
	/** Collect the counterpart tracks of a playlist's tracks in the other source.
	 */
	public ArrayList<Track> getMirrorTracks(Playlist p)
	{
		ArrayList<Track> out = new ArrayList<Track>();
		
		// Null tracks and tracks without a counterpart are skipped, so the result can be shorter
		// than the playlist.
		if (p.isFolder)
			return out;

		for (int x = 0; x < p.length(); x++)
		{
			Track t = p.getTrackAt(x);
			
			if (t != null)
			{
				Track syncTrack = getSyncTrack(t);
			
				if (syncTrack != null)
				{
					out.add(syncTrack);
				}
			}
		}
		
		return out;
	}

	public void syncPlaylist(Playlist p, IProgress iProgress) throws Exception 
	{
		Platform.assertNot();
				
		// The replace target is looked up before any links are made, while p is still unsynced.
		Playlist replacePlaylist = getReplacePlaylist(p);
		
		String c = p.canSync();
		
		if (c.length() > 0)
			throw new Exception(c);
		
		Playlist folder = p.parent();
		
		// Syncs the parent folder recursively first so that createMirrorPlaylist can find the
		// parent's partner; parent() is read again after that sync.
		if (folder != null)
		{
			if (!folder.isSynched())
			{
				syncPlaylist(folder,iProgress);
				
				folder = p.parent();
				
				if (!folder.isSynched())
					throw new Exception("Unable to sync: "+folder);
			}
		}
		
		Source src = Source.getSource(p.source);
		Source dst = Source.otherSource(src);
		
		if (dst == null || src == null)
			throw new Exception("Can't sync with only one source open.");
		
		if (p.getSyncInProgress())
			throw new Exception("Sync already in progress."); // should lock on this....
		
		String err = src.canSyncPlaylist(p);
		if (err.length() > 0)
			throw new Exception("Can not sync playlist "+p+" with source "+src+" "+err);
		
		// Checked again because syncing the folder may have changed state since the first check.
		c = p.canSync();
		if (c.length() > 0)
			throw new Exception(c);
		
		if (iProgress != null) iProgress.setTaskAsync(null,"Creating mirror playlist");
		
		Playlist pl = createMirrorPlaylist(p); // new playlist with corresponding songs.
		
		assert(pl != null);
		
		// Both sync links are set before the transfer, so each side can reach its partner.
		p.setSyncPlaylist(pl);
		pl.setSyncPlaylist(p);		
	
		Playlist test1 = pl.getSyncPlaylist();
		Playlist test2 = p.getSyncPlaylist();
		assert(test1 == p);
		assert(test2 == pl);
		
		startPlaylistTransfer(pl);
				
		if (iProgress != null) iProgress.setTaskAsync(null,"Transfering playlist");

		// Cloud destinations get a persistent ID taken from the current time in milliseconds. Any
		// track whose iTunes ID is -1 is rejected and both sync links are undone, and the method
		// returns without the isSynched() check below.
		if (dst.isCloud())
		{
			pl.setPersistentID(""+System.currentTimeMillis());
			Track [] t = pl.getTrackArray(); // check for -1.
			
			for (int x = 0; x < t.length; x++)
			{
				if (t[x].getITunesID() == -1)
				{
					int i1 = t[x].getUID();
					int i2 = t[x].getITunesID();
					Comparable u = t[x].getURL();
					println("Bad id for "+t[x]+" i1="+i1+" i2="+i2+" u="+u);
					p.setSyncPlaylist(null);
					pl.setSyncPlaylist(null);
					throw new Exception("Track id bad");
				}
			}
			
			dst.syncPlaylist(pl,replacePlaylist);
	
			return;
		}
		
		// For non-cloud destinations, a result that is still not synced is logged and
		// PlaylistManager's blockFlush is called.
		dst.syncPlaylist(pl,replacePlaylist);

		println("plSync:"+pl+" syncd "+pl.isSynched());
			
		if (!pl.isSynched())
		{
			println("Sync playlist failed...");
			
			PlaylistManager.instance.blockFlush();
			
			boolean synched = pl.isSynched(); // breakpoint
		}
	}

	/**
	 * Returns the playlist in the other source that PlaylistManager.findByName matches to p, if
	 * any.
	 */
	public static Playlist getReplacePlaylist(Playlist p)
	{
		return pm.findByName(Source.otherSource(p.source), p);
	}

	/**
	 * Returns "" on success or a reason. Local playlists go through the iTunes action queue when
	 * an iTunes source is open, and to PlaylistManager directly otherwise. Remote playlists need a
	 * net source that allows deletion.
	 */
	public String deletePlaylist(Playlist p, ProgressTask task)  throws Exception
	{
		if (p.isLocal())
		{
			if (Source.getITunesSource() != null)
				ITunesActionQueue.instance.deletePlaylist(p,task);
			else
				PlaylistManager.instance.deletePlaylist(p);
		}
		else
		{
			NetSource ns = Source.getNetSource();
			
			if (ns == null)
			{
				return "Remote does not support playlists.";
			}
			else if (!ns.remoteSupportsDeletePlaylists())
			{
				 if (ns.isReadOnly())
				 {
					 return "Remote library set to read-only";
				 }
				 else
					return "Remote library is not set to allow remote delete of playlists. \n\nChange the Upload preferences on the remote SuperSync.";
			}

			ns.deletePlaylist(p);
		}	
		
		return "";
	}

	/**
	 * Routes log output through the shared PlaylistManager.
	 */
	private void println(Object s)
	{
		pm.println(s);
	}

	/**
	 * Only sets the in-progress flag, which _canSync and syncPlaylist use to refuse a second sync.
	 */
	private void startPlaylistTransfer(Playlist p)
	{
		p.setSyncInProgress(true);
	}

}
