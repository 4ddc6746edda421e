package ss.sources.rescan;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ss.crc.ArtworkCache;
import ss.crc.CRCTrackManager;
import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.dialog.TrackTodoDialog;
import ss.gui.progress.IProgressLogger;
import ss.platform.Platform;
import ss.sources.ITunesSource;
import ss.sources.LocalDirectorySource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.sources.TodoRunner;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackElementManager;
import ss.tracks.TrackFileMap;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackTodoAction;
import ss.tracks.TrackTodoItem;
import ss.util.BugSender;
import ss.util.EventTimer;
import ss.util.NuFiles;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

//-----------
public class LocalRescanner extends IRescanner implements SuperSyncConstants,Version
	{
	/**
	 * When true, addNewFiles puts new tracks straight into the source instead of queuing AddTrack
	 * items, so those tracks skip checkResults and any preview dialog.
	 */
	private boolean addImmediately = false;
	
	final RescanOptions options;
	final LocalDirectorySource src;
	final SuperSync sync = SuperSync.instance;
	/**
	 * Written by userCanceled and polled inside the scan loops; volatile so a change made on
	 * another thread is seen by those loops.
	 */
	volatile boolean canceled = false;
	
	/**
	 * Disk walk result (files, dirs, all); null until run builds it, and deleteEmptyFolders reads
	 * its dirs.
	 */
	TrackProcessor mediaFiles;
	/**
	 * Last non-null task and subtask passed to setTask, kept so getScannerStatus can report them.
	 */
	String curTask = "";
	String subTask = "";
	
	ArrayList<TrackTodoItem> todoList = new ArrayList<TrackTodoItem>();
	/**
	 * Tracks whose file changed on disk; run recomputes their CRCs after findMissingAndModified
	 * and then clears the list.
	 */
	ArrayList<Track> crcList = new ArrayList<Track>();
	/**
	 * A set, so a track queued both as modified and by the reprobe option is tag-scanned once.
	 */
	HashSet<Track> reprobeTags = new HashSet<Track>();
	public int[] stats = new int[RescanOptions.checks.values().length];
	
	//--------------
	public LocalRescanner(LocalDirectorySource s,RescanOptions o)
		{
		super("Local Library Rescanner");
		src = s;
		options = o;
		}
		
//-----------
	@Override
	public void println(String o) throws InterruptedException
		{
		progress.println(o);
		}
	
//-----------
	public void println_quiet(String o)
		{
		// Variant for reporting and error paths: an interruption while printing is swallowed
		// instead of propagated.
		try {progress.println(o);} catch (InterruptedException e) {}
		}
	
//-----------
	@Override
	public void setTask(String t,String s) throws InterruptedException 
		{
		// A null argument keeps the previous value, so setTask(null, "3 of 10") updates only the
		// subtask; super still receives the nulls.
		if (t != null) curTask = t;
		if (s != null) subTask = s;
		super.setTask(t,s);
		}

//-----------
	@Override
	public void run() 
		{
		assert progress != null;
		assert progress instanceof IProgressLogger;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		String initialMessage = 
					  dateFormat.format(System.currentTimeMillis()) +
				" starting rescan of " + src.getShortDesc() +
				" contains " + src.getCount() + " tracks. ";
		
		ITunesSource isrc = Source.getITunesSource();
		boolean done = false;
		// One fixed file name in the log directory, so each rescan replaces the previous rescan's
		// log.
		File logFile =  new File(Globals.getLogDir(),"rescan_log.txt");
		
		try {
	
		// make a fresh rescan log file.. 
		
			if (logFile.exists()) logFile.delete();
			
			if (progress instanceof IProgressLogger)
				{
				IProgressLogger pde = (IProgressLogger) progress;
				pde.openLogFile(logFile);
				}
		
			setTask(initialMessage,""); 
			setTask("Saving rescan results to file " + logFile.getAbsolutePath(),"");
			if (SuperSyncApp.instance != null)
				SuperSyncApp.instance.quickValidate();
			
			String qvalidate = src.quickValidate();
			// An empty string means the source passed validation; any text aborts the rescan
			// through the catch block below.
			if (qvalidate.length()>0) throw new Exception(qvalidate);
			
			if (src.isITunesSource())
				{
				ITunesSource its = (ITunesSource) src;
				String m = its.checkTooOld();
				setTask("Starting iTunes check",m);
				// Also returns an empty string on success; any other text becomes the abort
				// message.
				String err = its.checkITunesConnection(this,true,false,false);
				if (err.length()>0) throw new Exception("Cannot proceed with Library Check because connection to iTunes failed.\n"
						+ err);
				}
			
			new TodoRunner(null,this).waitOnTasks(); // wait for any pending tasks
			
			// Missing-file phase. account() must run before count(), because count reads the
			// counts array that account fills.
			if (options.remove)
				{
				EventTimer t0 = new EventTimer();
				setTask("Searching library for tracks in library but not on disk.","");
				findMissingAndModified();
				account();
				println(t0.reportString("Found " + count(TrackTodoAction.RemoveLink) + " track(s) with bad file links"));
				
				if (crcList.size() > 0)
					{
					setTask("Calculating " + crcList.size() + " CRCs","");
					int count = 0;
					for(Track t : crcList)
						{
						// CRCs are computed in a separate pass after the scan, so the scan loop
						// only records which tracks changed.
						CRCTrackManager.instance.calcCRC(t);
						count++;
						setTask(null,count + " " + t.toString());
						}
					crcList.clear();
					}
				
				if (reprobeTags.size() > 0)
					{
					setTask("Scanning " + reprobeTags.size() + " track tags","");
					int count = 0;
					for(Track t : reprobeTags)
						{
						File f  = t.getFileExists();
						if (f != null)
							{
							// Snapshot taken before reading the tags so getMetaDifferences can
							// compare new against old, limited to elements that can be changed.
							Track prev = t.clone(t.sourceID);
							src.determineTrackTagsInFile(f,t);
							ArrayList<TrackElement> changes = 
								TrackManager.instance.getMetaDifferences(t,prev,
									TrackElementManager.instance.getMetaWeCanChange());
							if (changes.size() > 0 && isrc != null)
								{
								TrackTodoItem todo = add(TrackTodoAction.UpdateITunesTrack,t,changes.size() + " change(s) found");
								todo.data = TrackElementManager.toArray(changes);
								todo.otherTrack = prev;
								}
							}
						count++;
						setTask(null,count + " " + t.toString());
						}
					reprobeTags.clear();
					}
				}
			
			EventTimer evt = new EventTimer();
			for(MediaDirectory m : src.getMediaDirectories())
				println(m.inspect());
				
			// The disk walk runs when adding files, or when empty-folder deletion needs mediaFiles
			// and it has not been built yet.
			if (options.add || (options.delEmptyDirs && mediaFiles == null) )
				{
				setTask("Scanning for files on disk but not reported in library.","");
				mediaFiles = new TrackProcessor(progress);
				src.getMediaFilesOnDisk(mediaFiles);
				println(evt.reportString("Generate file map"));
				println("Found " + mediaFiles.fileCount + " files and " + 
					mediaFiles.dirCount + " directories on disk.");
				
				// The map is seeded with every file found on disk, then each library track is
				// added, so find(file) in addNewFiles can match disk files to tracks.
				TrackFileMap fileTrackMap = new TrackFileMap();
				fileTrackMap.setCache(mediaFiles.all);
				
				Track[] all = src.getAllTracks();
				int count = 0;
				for(Track t : all)
					{
					count++;
					fileTrackMap.add(t);
					if (progress.needUpdate()) 
						setTask("Checking track files",count + " of " + all.length);
					}
				
				if (options.add)
					{
					EventTimer t1 = new EventTimer();
					addNewFiles(fileTrackMap);
					println(t1.reportString("Rescan: Search for new files on disk but not in library"));
					
					setTask("Finding temp tracks to delete... Searching " + mediaFiles.files.size() + " tracks.","");
					findTempFilesToDelete();
					}
				// Cleared once matching is done, since only mediaFiles is needed afterward.
				fileTrackMap.clear(); 
				}
			
			
			if (options.art)
				{
				setTask("Rescanning artwork...","");
				rescanArt();
				}
			
			if (todoList.size() > 0)
				{
				// A failure while checking results is reported but does not stop the queued
				// changes from being applied.
				try { checkResults(); }
				catch(Throwable th)
					{
					BugSender.quickSend("Error with checkResults",""+th);
					}
				src.setNeedSave(true);
				rescanComplete();
				src.setNeedSave(true);
				}
		
			if (src.getNeedSave())
				{
				setTask("Saving changes...","");
				src.save();
				}
			
			int tc = TrackManager.instance.getFlagCount(TrackFlag.kInTrash);
			if (tc > 0)
				{
				println_quiet("Note: You have " + tc + " track(s) in the trash. " +
						"Select Empty Trash from the Action Menu to delete...");
				}
			setTask("Finished Rescan. Rescan log saved to console and log file.", "Click 'Done' to exit.");
			// Without preview, the dialog counts down from 10 to 0, about eleven seconds unless
			// the user closes it first. The close is run through SWTAsync so it happens on the UI
			// thread; headless runs close it directly.
			if (! options.previewResults)
				{
				if (!Platform.isHeadless())
					{
					for(int x=10;x>=0;x--)
						{
						if (getProgressDialog().canceled()) break; // user closed it
							
						Thread.sleep(1000);
						setTask(null,"Closing dialog in " + x + " seconds.");
						}
					
					SWTAsync closer = new SWTAsync("close")
						{
						@Override
						public void task()
							{
							progress.close();
							}
						};
					SWTAsync.run(closer);
					}
				else progress.close();
				}
			
			// Folder cleanup runs after the dialog handling and is skipped once the user has
			// canceled.
			if (! canceled && options.delEmptyDirs)
				{
				deleteEmptyFolders();
				}
			
			// Set just before the normal return, so the catch block reports only failures that
			// stopped the run early.
			done = true;
			return;
			}
		catch (Throwable err)
			{
			DebugLog.report(err,"Rescan did not complete");
			err.printStackTrace();
			if (! done)
				{
				println_quiet("Rescan did not complete: " + err);
				src.report(err,"rescan did not complete.");
				src.println("For details, view the rescan log saved to "
						+ logFile.getAbsolutePath());
				}
			}
		finally
			{
			// Runs on success and failure alike: drops pending actions, closes the log, marks
			// progress done, and detaches this thread from the source.
			todoList.clear();
			if (progress instanceof IProgressLogger)
				{
				IProgressLogger pde = (IProgressLogger) progress;
				pde.closeLogFile();
				}
			if (progress != null) progress.done();
			src.rescanFinished();
			src.rescanThread = null;
			}
		}

//------------------
	private void checkResults() throws InterruptedException
		{
		// Pairs AddTrack and DeleteTrack items by CRC. Because the maps are keyed by CRC, a later
		// item with the same CRC replaces an earlier one in its map.
		HashMap<Long,TrackTodoItem> crcAddMap = new HashMap<Long,TrackTodoItem>();
		HashMap<Long,TrackTodoItem> crcDelMap = new HashMap<Long,TrackTodoItem>();
		
		for(TrackTodoItem i : todoList)
			{
			if (i.track != null && i.track.hasCRC())
				{
				if (i.action.equals(TrackTodoAction.AddTrack))
					{
					Track dup = TrackManager.instance.findByFile(i.track.sourceID,i.track.getFile());
					assert dup == null;
					crcAddMap.put(i.track.getCRC(),i);
					}
				else if (i.action.equals(TrackTodoAction.DeleteTrack))
					{
					crcDelMap.put(i.track.getCRC(),i);
					}
				}
			}
		
		println("checking results... Add: " + crcAddMap.size() + " Del: " + crcDelMap.size());
		int found = 0;
		ArrayList<TrackTodoItem> dontDoList = new ArrayList<TrackTodoItem>();
			
		for(TrackTodoItem a : crcAddMap.values())
			{
			assert a.track != null;
			if (a.track == null) continue;
			TrackTodoItem d = crcDelMap.get(a.track.getCRC());
			if (d != null)
				{
				TrackFlag flag = TrackManager.instance.findSimilarity(a.track, d.track);
				println("Found Track with identical CRC in add and delete lists:" + flag);
				println(TrackManager.instance.compareTracks(a.track,d.track,"\n "));
				found++;
				if (FileShop.canonicalFilePathsSame(d.track.getFile(), 
													 a.track.getFile()))
					{
					dontDoList.add(d);
					dontDoList.add(a);
					}
				}
			if (a.track.hasCRC()) // this is slow because it searches entire library
				{	
					for(Track t : TrackManager.instance.findByCRC(a.track))
					{
					if ((a.track != t) && (t != null) )
						{
						TrackFlag flag = TrackManager.instance.findSimilarity(a.track, t);
						println("Found Track with identical CRC as one being added. Already in library? :" + flag);
						println(TrackManager.instance.compareTracks(a.track,t,"\n "));
						
						Track dup = TrackManager.instance.findByFile(a.track.sourceID,a.track.getFile());
						println("findByFile:" + dup);
						
						File f1 = t.getFile();
						File f2 = a.track.getFile();
						println("File Paths: " + FileShop.compareFilePaths(f1,f2));
						if (FileShop.canonicalFilePathsSame(f1,f2))
							{
							found++;
							}
						}
					}
				}
			// Runs after each added item is checked; removing an item that is already gone leaves
			// the list unchanged.
			for(TrackTodoItem i : dontDoList)
				todoList.remove(i);
			}
		println("checking results finished, found " + found);
		}

//------------
	private void findDuplicateFileEntries(TrackFileMap fileTrackMap) throws InterruptedException
		{
		// Any file path that maps to more than one track keeps one track, chosen by
		// determineWhichToKeep, and queues RemoveDuplicateLink for the others.
		for(ArrayList<Track> list : fileTrackMap.values())
			{
			if (list.size() > 1)
				{
				Track save = determineWhichToKeep(list);
				for(Track t : list)
					{
					if (! t.equals(save))
						add(TrackTodoAction.RemoveDuplicateLink,t,
								"Save track found from list of " + list.size());
					}
				}
			}
		}

//-------------
	private Track determineWhichToKeep(ArrayList<Track> list)
		{
		// The first track in the list is the one kept.
		return list.get(0);
		}

//----------------
	private void findTempFilesToDelete()
		{
		// Files ending in .sstmp are queued for deletion; the File-based add prints no log line.
		for(File f : mediaFiles.files)
			{
			if ( f.getName().endsWith(".sstmp"))
				{
				add(TrackTodoAction.DeleteFile,f);
				}
			}	
		}
//----------------
	private void rescanArt() 
		{
		// Errors here are caught and reported so a failing artwork scan does not abort the rest of
		// the rescan.
		try {
			ArtworkCache cache = src.getArtworkCache(getProgressDialog());
			cache.scan(getProgressDialog());
			}
		catch (Throwable t)
			{
			t.printStackTrace();
			println_quiet("Art Rescan did not complete: " + t.getMessage());
			src.report(t,"rescan did not complete.");
			}
			
			
		}

//----------------
	private void addNewFiles(TrackFileMap fileTrackMap) throws Exception
		{
		// A file counts as new only when neither the file map nor a library search finds a live
		// track for it.
		setTask("Finding tracks on disk but not in library... Searching " + mediaFiles.files.size() + " tracks.","");
		int count=0;
		int total = mediaFiles.files.size();
		
		for(File f : mediaFiles.files)
			{
			count++;
			if (needUpdate())  setTask(null,count + " of " + total);
			Track t = fileTrackMap.find(f);
			
			if (t == null)
				{
				t = TrackManager.instance.findByFile(src.srcID,f); // backup plan
				if (t != null)
					println("Track not in file map!");
				}
			
			if (t != null && t.getFlag(TrackFlag.kMarkForRemoval))
				t = null;	// already marked for removal really we haven't found it
			
			if (t == null) // file not found in library
				{
				String abs = f.getAbsolutePath();
				
				String skip = "";
				// Checks run in order and a later match overwrites skip, so a recycle-bin file
				// whose parent folder ends in .tmp is reported as "Temp File".
				if (abs.indexOf("RECYCLER") != -1) skip = "In Trash";
				if (abs.indexOf("RECYCLE.BIN") != -1) skip = "In Trash";
				if (abs.indexOf("#recycle") != -1) skip = "In Trash";
				File parent = f.getParentFile();
				if (parent != null && parent.getName().endsWith(".tmp"))
					{
					skip = "Temp File";
					}
				
				if (skip.length() > 0)
					{
					println("Skipping file " + skip + " "  + abs);
					continue;
					}
				
				// A null result means the file could not become a track, and it is passed over
				// without a message.
				t = src.fileToTrack(f);
				if (t != null)
					{
					println("Found file: " + f.getAbsolutePath());

					// A track whose kind the source does not accept is logged and skipped rather
					// than queued.
					if (src.supportsKind(t.getKind()))
						println(" New Track: " + t.mediumTitle());
					else
						{
						println(src + " does not accept: " + t.getKind() + " for " + t.mediumTitle());
						skip = "Not accepted";
						}
					
					assert TrackManager.instance.findByFile(src.srcID, f) == null;
					if (skip.length() == 0)
						{
						if (getAddImmediately())
							{
							src.add(t);
							}
						else
							{
							add(TrackTodoAction.AddTrack,t,"Track found on disk");
							assert TrackManager.instance.findByFile(src.srcID, f) == null;
							}
						}
					else
						{
						println("Skipping track " + skip + " " + t.toString());
						assert TrackManager.instance.findByFile(src.srcID, f) == null;
						}
					}
				Thread.sleep(15); // force a context switch so that we don't max out cpu
				}
			Thread.sleep(5); // force a context switch so that we don't max out cpu
			// A cancel takes effect between files, so the file being processed is finished first.
			if (canceled) break;
			}
		}


//----------------
	private int findMissingAndModified() throws InterruptedException
		{
		// Returns only the number of tracks whose files are missing; modified tracks go to crcList
		// and reprobeTags instead.
		int count = 0;
		EventTimer t0 = new EventTimer();
		Track tracks[] = src.getAllTracks();
		int x = 0;
		
		for(Track t : tracks)
			{
			x++;
			
			// Cloud and URL tracks have no local file to check, so they are skipped.
			if (t.onCloud()) continue;
			if (t.isURLTrack()) continue;
		
			File f = t.getFileExists();
			if (f == null)
				{
				// Both branches queue RemoveLink; only the logged reason differs, depending on
				// whether the track has a match status.
				if (t.hasMatchStatus())
					add(TrackTodoAction.RemoveLink,t, "Local track not found on disk");
				else add(TrackTodoAction.RemoveLink,t,"Library track not on disk");
				count++;
				}
			else
				{
				
				// Read before isModified so the log line can show the value before and after that
				// call.
				long prev = t.getFileDateModified();
				
				if (src.isModified(t,f))	// check file dates here
					{
					crcList.add(t);
					reprobeTags.add(t);
					long cur = t.getFileDateModified();
					println("Track modified. date: " + prev + "->" + cur + " " + t);
					
					// For sources that are not XML, tags are refreshed from the file right away;
					// clearing the temp track's persistent ID keeps the library track's own ID.
					if (! src.isXMLSource())
						{
						// keep the pid, just update the tags
						Track temp = src.fileToTrack(f);
						if (temp != null)
							{
							temp.setPersistentID(null); // don't copy the pid
							TrackManager.instance.updateTags(temp,t);
							}
						}	
					}
				
				if (options.reprobe)
					{
					reprobeTags.add(t);
					}
				
				// Tracks outside the library lose their link only for sources that are not iTunes
				// and only when they have no match status.
				if (t.getFlag(TrackFlag.kOutsideLibrary))
					{
					if (!t.hasMatchStatus() && ! src.isITunesSource())
						add(TrackTodoAction.RemoveLink,t,"Library track outside of library");
					}
				}
			
			if (canceled) break;
			// Progress text and the short sleep happen only when the display wants an update,
			// which throttles both.
			if (needUpdate())  
				{
				setTask(null,"Found " + todoList.size() +
						". Scanned " + x + " of " + tracks.length + ". ");
				Thread.sleep(5);
				}

			}

		println(t0.reportString("Rescan: Finished looking for missing files."));
		return count;
		}




	//----------------------
	private TrackTodoItem add(TrackTodoAction action, Track s,String why) throws InterruptedException
		{
		// Returns the new item so callers can attach extra data, as the tag-reprobe step does.
		TrackTodoItem a = new TrackTodoItem(s,action);
		todoList.add(a);
		println(action.name() + " " + s.mediumTitle() + " " + why);
		return a;
		}
	
	//----------------------
	private void add(TrackTodoAction action, File f)
		{
		TrackTodoItem a = new TrackTodoItem(f,action);
		todoList.add(a);
		}
	
	/**
	 * Per-action totals indexed by enum ordinal; they are stale until account() is called again.
	 */
	int counts[] = new int[TrackTodoAction.values().length];
	
	//------------------------
	private void account()
		{
		for(int x=0;x<counts.length;x++) 
			counts[x]=0;
			
		// Only items with doit set are counted, so items switched off are excluded from the
		// totals.
		for(TrackTodoItem i  : todoList)
			if (i.doit)
				counts[i.action.ordinal()]++;
		}
	
	//------------------------
	private int count(TrackTodoAction action)
		{
		return counts[action.ordinal()];
		}
	
	
	//------------------------
	private synchronized void rescanComplete() throws InterruptedException
		{
		account();
		
		int toAdd = count(TrackTodoAction.AddTrack);
		int modified = count(TrackTodoAction.Modified);
		int removeLinks  = count(TrackTodoAction.RemoveLink) ;
		
		String msg = "Local library rescan complete. " +
							"Tracks to add: " + toAdd +
							". Links to remove: " + removeLinks;
		
		if (modified > 0) 
			msg += " Tracks that may have changed: " + modified + ".";
		
		int toDel = count(TrackTodoAction.DeleteFile) ;
		if (toDel > 0) 
			msg += " Temp files to delete: " + toDel;
		
		println(msg);
		if (todoList.size() > 0)
			{
			setTask("Updating library...","");
			if (modified > 0)
				{
				setTask("Checking for modified files...","");
				for(TrackTodoItem i : todoList)
					{
					if (i.action == TrackTodoAction.Modified)
						{
						if (! i.doit) continue;
						Track t = i.track;
						setTask(null,"");
						src.handleModifiedTrack(t);
						setTask(null,"Update " + t.getTitle());
						}
					}
				}
			if (options.previewResults)
				{
				if (TrackTodoDialog.doRescanDialog(
						null,
						todoList,
						counts))
					{
					doIt();
					}
				else setTask("User clicked cancel, no changes made.","");
				}
			else	
				doIt();	
			}
		else setTask("Your library scan was clean.. No requested changes were needed.","");
		}
	
	//-----------------------------
	private synchronized void doIt() throws InterruptedException 
		{
		TodoRunner runner = new TodoRunner(todoList,this);
		runner.runTasks();
		if (SuperSyncApp.instance != null)
			SuperSyncApp.instance.showAll();
		
		}

	//------------------------
	private int deleteEmptyFolders(HashSet<File> l)
		{
		// Single-pass cleanup: directories holding a regular file are dropped from the set, and
		// directories that are already empty are deleted. A directory holding only subdirectories
		// stays in the set but is not deleted in this pass.
		ArrayList<File> toDel = new ArrayList<File>();
		ArrayList<File> hasFiles = new ArrayList<File>();

		int count=0;
		outer:			
		for(File dir : l)
			{
			// Directories named "Automatically Add to iTunes" or ending in .tmp are never deleted.
			if (dir.isDirectory() && ! dir.getName().equals("Automatically Add to iTunes") && ! dir.getName().endsWith(".tmp"))
				{
				ArrayList<File> list = NuFiles.list(dir);
				if (list.size() == 0)
					{
					toDel.add(dir);
					}
				else for(File f : list)
					{
					if (! f.isDirectory())
						{
						hasFiles.add(dir);
						continue outer;
						}
					}
				}
			}
		
		for(File f : hasFiles)
			l.remove(f);
		
		for(File f : toDel)
			{
			l.remove(f);
			f.delete();
			count++;
			}
		
		return count;
		}
	

	//------------------------
	private void deleteEmptyFolders() throws InterruptedException
		{
		try {
			setTask("Find empty music directories","");
			HashSet<File> directoryList = new HashSet<File>();
			directoryList.addAll(mediaFiles.dirs);
			ArrayList<File> toDel = new ArrayList<File>();
			ArrayList<File> hasFiles = new ArrayList<File>();

			int count=0;
			int pass = 1;
			// Repeats until a pass deletes nothing, because removing a child can leave its parent
			// empty. For example, with a/ and a/b/ both listed and b empty, pass 1 deletes b, pass
			// 2 deletes a, and pass 3 finds nothing and ends.
			while(true)
				{
				outer:			
				for(File dir : directoryList)
					{
					if (dir.isDirectory() && ! dir.getName().equals("Automatically Add to iTunes") && ! dir.getName().endsWith(".tmp"))
						{
						ArrayList<File> list = NuFiles.list(dir);
						if (list.size() == 0)
							{
							toDel.add(dir);
							}
						else for(File f : list)
							{
							if (! f.isDirectory())
								{
								hasFiles.add(dir);
								continue outer;
								}
							}
						}
					}
				
				// A directory holding a regular file can never become empty through this loop, so
				// it is dropped from later passes.
				for(File f : hasFiles)
					directoryList.remove(f);
				hasFiles.clear();
				
				if (toDel.size()==0) break;
				
				for(File f : toDel)
					{
					setTask(null,count + ". " + f.getName());
					// Removed from the set even if delete fails, so the same folder is not retried
					// forever.
					directoryList.remove(f);
					f.delete();
					count++;
					}
				
				toDel.clear();
				pass++;
				}
			}
		catch (Exception e) {}
		}
	@Override
	public void userCanceled()
		{
		// The flag is set before the superclass is told, so the scan loops see the cancel at their
		// next check.
		canceled = true;
		super.userCanceled();
		}
	
	//----------------------------
	@Override
	public String getScannerStatus(String sep)
		{
		// While the disk walk is running its status wins; otherwise the current task and subtask
		// are joined with sep, and an empty string means no rescan is active.
		if (mediaFiles != null && mediaFiles.isInProgress())
			{
			return "Scanning " + mediaFiles.getStatus();
			}
		else
			{
			if (inProgress())
				{
				String out = curTask;
				String st = subTask;
				if (st.length() > 0)
					out += sep + st;
				return out;
				}
			}
		return "";
		}

	//----------------------------
	@Override
	public boolean inProgress()
		{
		// Reports activity until the rescan is either canceled or done.
		if (wasCanceled() || isDone()) 
			return false;
		return true;
		}

	//-------------------
	public boolean getAddImmediately()
		{
		return addImmediately;
		}

	//-------------------
	public void setAddImmediately(boolean addImmediately)
		{
		this.addImmediately = addImmediately;
		}

}
