package ss.sources.rescan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ss.filters.TrackFilterManager;
import ss.filters.TrackTypeFilter;
import ss.gui.progress.ProgressTask;
import ss.platform.IProgress;
import ss.platform.Platform;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.util.DirectoryProcessor;

/**
 * Directory Processor implementation that can be used to filter and collect
 * results.
 */

public class TrackProcessor extends DirectoryProcessor {

	/**
	 * all holds every file and directory seen, files holds only accepted media files, and dirs
	 * holds the processed directories.
	 */
	public HashSet<File> files;
	public HashSet<File> all;
	public HashSet<File> dirs;

	public IProgress task;

	public TrackProcessor(IProgress task) {
		files = new HashSet<File>();
		all = new HashSet<File>();
		dirs = new HashSet<File>();
		this.task = task;
		// Waits 2 ms after each accepted file.
		sleep = 2;
	}

	public TrackProcessor(int sleepMs) {
		files = new HashSet<File>();
		all = new HashSet<File>();
		dirs = new HashSet<File>();
		task = null;
		sleep = sleepMs;
	}

	public boolean contains(File f) {
		return all.contains(f);
	}

	/**
	 * This method is called for each directory encountered. Each directory
	 * is only processed once. */
	@Override
	public void processDirectory(File dir) throws Exception {
		// Directories are added to all as well, so contains() also reports them.
		if(dirs.contains(dir)) return;
		all.add(dir);
		dirs.add(dir); // record it as being seen.
		super.processDirectory(dir);
	}

	/**
	 * This method is called for each file found.
	 *
	 * @return true if the directory traversal should be stopped, -
	 *         can happen if user cancels scan.
	 */
	@Override
	public boolean processFile(File f) throws IOException, InterruptedException {
		// Recorded before any filtering, so rejected files still count as seen.
		all.add(f);
		if(!Track.validMediaType(f)) return false;
		// filter out globally filtered files
		if(!Platform.isHeadless()) {
			TrackFilterManager tfm = TrackFilterManager.getInstance();
			TrackTypeFilter tf = tfm.typeFilters.get(MediaKind.getExtension(f));
			if(tf != null && tf.isGlobalFiltered())
				return false;
		}
		files.add(f);
		try {
			// Only accepted files are delayed here. An interrupt during the delay or the progress
			// update returns true and stops the traversal.
			Thread.sleep(sleep);
			if(!Platform.isHeadless())
				ProgressTask.setCurrentTaskIf(null, files.size()+". "+f.getName());
			else if(task!=null && task.needUpdate())
				task.setTaskAsync(null, files.size()+". "+f.getName());
		} catch(InterruptedException ie) {
			return true;
		}
		return false;
	}

	final int sleep;
	
	/**
	 * Create a name to files map for each file in all.
	 * @return map from name to files (usually one, maybe more files with the same name)
	 */
	public HashMap<String, ArrayList<File>> createNameMap() {
		HashMap<String, ArrayList<File>> nameMap = new HashMap<String, ArrayList<File>>();
		for(final File f : all) {
			String key = f.getName();
			// Names starting with "._" are skipped. Keys are bare names, so same-named files in
			// different directories, and directories too, share one list.
			if(key.startsWith("._")) continue;
			ArrayList<File> list = nameMap.get(key);
			if(list == null) {
				list = new ArrayList<File>(1);
				nameMap.put(key, list);
			}
			list.add(f);
		}
		return nameMap;
	}

	public HashSet<File> getFiles() {
		return files;
	}
	public HashSet<File> getAll() {
		return all;
	}
	public HashSet<File> getDirs() {
		return dirs;
	}

	private boolean inProgress = false;

	public boolean isInProgress() {
		return inProgress;
	}
	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}
	public String getStatus() {
		String out = "";
		out += files.size()+" file(s)";
		out += " "+dirs.size()+" dir(s)";
		// The trailing period marks a finished scan, e.g. "3 file(s) 1 dir(s).".
		if(!inProgress) out += ".";
		return out;
	}
}
