/*
 * Writes playlists as extended M3U text: a header line, then for each track an EXTINF line with
 * seconds and title followed by its absolute file path. Subclasses can override how titles and
 * paths are looked up, and the file variant replaces any existing file before writing.
 */
package ss.playlists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import ss.tracks.Track;

public class M3U {

    static String lf = System.getProperty("line.separator");

	static String header = "#EXTM3U";

	@SuppressWarnings("unused") private Playlist playlist;
	private File dir;

	public M3U() {}

	public M3U(Playlist p) {
		this();
		this.playlist = p;
	}

	protected String getTrackTitle(Track t) {
		return t.mediumTitle();
	}

	/**
	 * An empty result means the track has no existing file, which saveM3u writes as a not-found
	 * comment instead of an entry.
	 */
	protected String getTrackURL(Track t) {
		String out = "";
		File f = t.getFileExists();

		if (f != null) {
			out += f.getAbsolutePath();
		}

		return out;
	}

	private static byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
	private static Charset utf8 = Charset.forName("UTF-8");

	public void saveM3u(Playlist p, OutputStream fos2) throws IOException {
		// Header and line separators use the platform default charset, while the entries
		// themselves are encoded as UTF-8.
		fos2.write(header.getBytes());
		fos2.write(lf.getBytes());

		for (Track t : p.getTracks()) {
			String info = "#EXTINF:" + t.getSeconds() + "," + getTrackTitle(t) + lf;

			String file = getTrackURL(t);
			if (file.length() > 0) {
				fos2.write(info.getBytes(utf8));
				fos2.write(file.getBytes(utf8));
			} else {
				fos2.write(("# File Not Found: " + t.getAbsoluteFilePath()).getBytes(utf8));
			}
			fos2.write(lf.getBytes());
		}
	}

	public void saveM3u(Playlist p, File f) throws IOException {
		if (p == null) throw new IOException("Playlist null in saveM3u");

		// A folder playlist whose target is already a directory needs no file.
		if (p.isFolder() && f.exists() && f.isDirectory()) return;

		if (f.exists()) {
			f.delete();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			saveM3u(p, fos);
		} finally {
			if (fos != null) fos.close();
		}
	}

	public void toM3U(File f) throws IOException {
		saveM3u(this.playlist, f);
	}

}
