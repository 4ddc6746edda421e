/*
 * Mirrors playlists to a directory of M3U files and loads them back. A single instance, registered
 * in instance by the constructor, takes the mirror directory from Globals; changing it stores it
 * back and asks PlaylistManager to refresh. getM3UFile maps a playlist to its file or folder path,
 * saveAsM3U writes a file and then re-imports it to check it, and importM3UDir walks the directory
 * tree building folder and playlist objects. The stored m3u path doubles as each playlist's
 * persistent ID.
 */
package ss.playlists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import ss.sources.Source;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.util.log.DebugLog;

public class M3UManager {

    public static M3UManager instance = null;

    File m3uMirrorDirectory = null;
    HashMap<String, Playlist> m3uMap = new HashMap<String, Playlist>();

    public boolean convertM3u8ToM3u = false;

    public M3UManager() {
    	assert (instance == null);
    	instance = this;

    	final String p = Globals.getInstance().getPlaylistDir();
		if (p != null && p.length() > 0) {
			setM3uDirectory(new File(p));
		}

    }

    /**
     * Returns true only when a non-null directory differs from the current one; null is still
     * stored, which disables mirroring, but triggers no refresh.
     */
    public boolean setM3uDirectory(File f) {
    	boolean changed = false;
    	if (f != null) {
    		if (!f.equals(this.m3uMirrorDirectory)) {
    			changed = true;
    			println("setting m3u mirror:" + f);
    		}
    	}
		this.m3uMirrorDirectory = f;
		Globals.getInstance().setPlaylistDir(f);
		if (changed) {
			PlaylistManager.instance.refreshM3Us(0, false);
		}
		return changed;
    }

    public boolean isM3U(Playlist p) {
		File f = getM3UFile(p, m3uMirrorDirectory);
		if (f != null && f.exists()) return true;
    	return false;
    }

    int maxM3UFileNameLength = 250;

	/**
	 * A stored m3u path wins over the computed one. Otherwise ancestor names are joined outward,
	 * so a playlist under folder Rock inside folder Music lands in baseDir/Music/Rock, created on
	 * demand; folders map to a directory and other playlists to their name plus .m3u. Returns null
	 * when baseDir is null.
	 */
	public File getM3UFile(Playlist p, File baseDir) {
		if (baseDir == null) return null;

		if (p.getM3uFilePath().length() > 0) {
			return new File(p.getM3uFilePath());
		}

		File dir;
		if (p.hasParent()) {
			String out = "";
			Playlist parent = p.parent();
			while (parent != null) {
				if (out.length() > 0) {
					out = parent.getName() + File.separator + out;
				} else {
					out = parent.getName();
				}
				parent = parent.parent();
			}
			dir = new File(baseDir, Source.validName(out, true, this.maxM3UFileNameLength));
			dir.mkdirs();

		} else {
			dir = baseDir;
		}

		File f;

		if (p.isFolder()) {
			f = new File(dir, Source.validName(p.getName(), true, this.maxM3UFileNameLength));
		} else {
			f = new File(dir, Source.validName(p.getName(), false, this.maxM3UFileNameLength) + ".m3u");
			if (f.exists()) {
				return f;
			}
		}

		return f;
	}

	/**
	 * Returns an empty string when the re-imported track count matches, otherwise a message that
	 * is also set as the playlist's error; tracks without an existing file are counted to explain
	 * the gap.
	 */
	public String checkM3U(Playlist p, File directory) {
		String out = "";

		if (p.isFolder()) return out;

		// Re-read the written m3u and compare its track count with the playlist.
		File f = getM3UFile(p, directory);

    	M3UImport importer = new M3UImport(p.source);

		try {
			Playlist p2 = importer.importM3U(f);

	    	int generated = p2.length();
	    	if (generated != p.length()) {
				int missing = 0;
				for (Track t : p.getTracks()) {
					if (t.getFileExists() == null) {
						missing++;
					}
				}
	    		out = "M3U Check expected " + p.length() + " Missing: " + missing + " and generated M3U=" + generated;

	    		p.println("Error checking playlist:" + out + " for " + p2);
	    		p.setError(out);
	    	}
		} catch (Throwable ioe) {
			p.setError("Error importing M3U:" + f.getAbsolutePath());
			ioe.printStackTrace();
			out = ioe.getMessage();
		}

		return out;
	}

	/**
	 * Returns true when there was nothing to delete.
	 */
	public boolean deleteM3U(Playlist p, File directory) throws IOException {
		File dest = getM3UFile(p, directory);
		if (dest.exists()) {
			println("Delete m3u Playlist: " + dest.getAbsolutePath());
			return dest.delete();
		}
		return true;
	}

	private void println(Object o) {
		PlaylistManager.instance.println(o);
	}

	/**
	 * For normal playlists writes the file, verifies it and returns it; for folders creates the
	 * directory and returns null. Either way the path becomes the persistent ID.
	 */
	public File saveAsM3U(Playlist p, File directory) throws IOException {
		println("Writing m3u:" + p);

		File dest = getM3UFile(p, directory);

		if (!p.isFolder()) {
			if (dest.exists()) {
				println("Replacing m3u Playlist: " + dest.getAbsolutePath());
				dest.delete();
			}

			M3U m = new M3U(p);
			m.saveM3u(p, dest);

			String err = checkM3U(p, directory);

			if (err.length() != 0) {
				System.err.println("saveAsM3u:" + err);
			}

			setM3uPersistentID(p, dest.getAbsolutePath());


		} else {
			if (!dest.exists()) {
				boolean ok = dest.mkdirs();
				if (!ok) {
					throw new IOException("Unable to make playlist folder at:" + dest.getAbsolutePath());
				}
			}
			setM3uPersistentID(p, dest.getAbsolutePath() );
			return null;
		}

		return dest;
	}

	/**
	 * Only top-level, non-folder playlists are written; nested ones are skipped.
	 */
	public void exportM3UList(Collection<Playlist> list, File directory) throws IOException {
		assert(directory.isDirectory());

		for (Playlist p : list) {
			if (!p.isFolder()) {
				if (!p.hasParent()) {
					saveAsM3U(p, directory);
				}
			}
		}
	}

	public String m3uPID(Playlist p) {
		String path = p.getM3uFilePath();
		if (path == null || path.length() == 0) return "";
		return path;
	}

	/**
	 * Stores the path as both the m3u path and the persistent ID, so a playlist is identified by
	 * its file location.
	 */
	public void setM3uPersistentID(Playlist p, String absolutePath) {
		p.setM3uFilePath( absolutePath );

		String pid = m3uPID(p);
		p.setPersistentID(pid);

		//TODO: Decide whether to use UID here or pID. Use ID to?
		p.setId(p.uid);
	}

	/**
	 * Deletes the mirrored file only when mirroring is on and the playlist is local.
	 */
	void _remove(Playlist p) {
		if (this.m3uMirrorDirectory != null && p.isLocal()) {

			String path = p.getM3uFilePath();
			println("deletePlaylist:" + path);
			if (path != null && path.length() > 0) {
				File f = new File(path);
				if (f.exists()) {
					boolean ok = f.delete();
					assert(ok);
					println("deletePlaylist:" + p + " ok=" + ok);
				}
			}
		}
	}

	void _add(Playlist p) {
		if (p.isLocal()) {
			if (m3uMap != null) {
	   			m3uMap.put(p.getM3uFilePath(), p);
	   		}
		}
	}

	public void _save(Playlist p) throws IOException {
		if (this.m3uMirrorDirectory != null) {
			saveAsM3U(p, this.m3uMirrorDirectory);
		}
	}

	public File getM3uMirrorDirectory() {
		return this.m3uMirrorDirectory;
	}

	public String getM3uMirrorPath() {
		if (this.m3uMirrorDirectory == null) return "";
		return this.m3uMirrorDirectory.getAbsolutePath();
	}

	/**
	 * An empty string clears the mirror directory.
	 */
	public boolean setM3uMirrorPath(String p) {
		return setM3uDirectory(p.equals("") ? null : new File(p));
	}

	void importM3UDir(int src, ArrayList<Playlist> list, Playlist parentFolder) {
		importM3UDir(src, this.m3uMirrorDirectory, list, parentFolder);
	}

	/**
	 * Recurses depth-first: each subdirectory becomes a folder playlist added before its contents,
	 * which get it as parent. Files ending in m3u are imported; an m3u8 file is imported only
	 * after being renamed by dropping its last character, e.g. Mix.m3u8 to Mix.m3u, when
	 * conversion is on and that name is free.
	 */
	void importM3UDir(int src, File dir, ArrayList<Playlist> list, Playlist parentFolder) {

		if (dir == null) return;

		if (dir.isDirectory()) {
			for (File f : dir.listFiles()) {
				if (f.isDirectory()) {
					Playlist folder = new Playlist(src);
					folder.setFolder(true);
					folder.setParent(parentFolder);
					folder.setName(f.getName());
					setM3uPersistentID(folder, f.getAbsolutePath());

					assert(!list.contains(folder));
					folder.isDebug();

					list.add(folder);

					importM3UDir(src, f, list, folder);
				} else {
					boolean m3u = f.getName().endsWith("m3u");
					boolean m3u8 = f.getName().endsWith("m3u8");

					if (m3u8 && convertM3u8ToM3u) {
						File newFile = new File(dir, f.getName().substring(0, f.getName().length()-1));
						if (!newFile.exists()) {
							if (f.renameTo(newFile)) {
								println("Renamed " + f + " to " + newFile);
								f = newFile;
								m3u = true;
							}
						}
					}

					if (m3u) {
						M3UImport importer = new M3UImport(src);

						try {
							Playlist p = importer.importM3U(f);

							p.isDebug();

							p.setParent(parentFolder);

							assert(!list.contains(p));
							list.add(p);

						} catch (IOException ioe) {
							DebugLog.report(ioe, "Error importing M3U:" + f.getAbsolutePath());
						}
					}
				}
			}
		}
	}

	public String inspect(String lf) {
		String out = "";

		if (this.m3uMirrorDirectory != null) {
			out += "M3U Mirroring Enabled: " + this.m3uMirrorDirectory.getAbsolutePath() + " exists=" + this.m3uMirrorDirectory.exists() + lf;

			out += "M3U Map: " + m3uMap.size() + lf;

			String[] list = m3uMirrorDirectory.list();
			// list returns null when the directory cannot be read.
			if (list == null) list = new String[0];
			out += "Files: " + list.length + lf;
			for (String s : list) {
				out += " " + s + lf;
			}
		}
		return out;
	}

	/**
	 * Turns on m3u8-to-m3u renaming for later directory imports.
	 */
	public void setVortex() {
		convertM3u8ToM3u = true;
	}

}
