package ss.playlists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import ss.tracks.Track;
import ss.tracks.TrackManager;

public class M3UImport {

	final int src;

	final HashMap<File, Playlist> list = new HashMap<File, Playlist>();
	/**
	 * Tracks accumulate across calls, so each importer instance should import one file only.
	 */
	final ArrayList<Track> tracks = new ArrayList<Track>();
	final ArrayList<File> files = new ArrayList<File>();

	M3UImport(int src) {
		this.src = src;
	}

	protected Playlist importM3U(File f) throws IOException {
		Track t;
		String info = null;

		// The canonical parent makes ".." entries resolve against the real playlist directory.
		File parent = f.getCanonicalFile().getParentFile();

	     Playlist p = new Playlist(src);
	     // "Rock.m3u" gives "Rock"; a name with no dot is taken whole.
	     p.setName(f.getName().lastIndexOf(".") < 0 ? f.getName() : f.getName().substring(0, f.getName().lastIndexOf(".")));
	     p.setM3uFilePath(f.getPath());

		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		int lineNumber = 0;

	    try {
			String line;
	        while((line = br.readLine()) != null) {
				lineNumber++;

				// The header, EXTINF and other "#" lines never produce tracks.
				if (line.startsWith("#")) {
					info = line.trim();
					if (info.toUpperCase().contains("#EXTM3U")) {
						continue;
					}
					if (info.toUpperCase().startsWith("#EXTINF:")) {
						//TODO: IMPORT optionally use to match pretty names.
					}

				} else {
					File file = null;
					String uri = line.trim();
					if (uri.startsWith("file:")) {
						// URL.getFile returns the path undecoded, so escapes such as %20 are
						// decoded here; a "+" stays a plus sign.
						URL u = new URL(uri);
						String uf = URLDecoder.decode(u.getFile().replace("+", "%2B"), "UTF-8");

						file = new File(uf);
					} else if (uri.startsWith("http:") || uri.startsWith("https:")) {
						// Remote entries are not resolved to local tracks.
					} else if (uri.startsWith("..")) {
						//Relative
						file = new File(parent, uri).toPath().normalize().toFile();
					} else {
						// Other relative paths resolve against the playlist directory too.
						file = new File(uri).isAbsolute() ? new File(uri) : new File(parent, uri);
					}

					t = null;

					if (file != null) {
						t = TrackManager.instance.findByFile(this.src, file);
					}

					if (t != null) {
						tracks.add(t);
					} else {
						// Unresolved entries are only counted and recorded, so the playlist is
						// shorter than the file's entry count.
						System.err.println("Unable to find track '" + uri + "' from playlist " + p + " " + f.getAbsolutePath() + " exists=" + (file != null && file.exists()) + "line=" + lineNumber);
						p.addError("Not found " + file);
						p.missing ++;
					}
					info = null;
				}
	        }
	    } finally {
	        br.close();
	    }

	    M3UManager.instance.setM3uPersistentID(p, f.getAbsolutePath() );

	    p.setTracks( tracks );

	    return p;
	}

}
