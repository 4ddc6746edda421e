package ss.sources;

import java.io.*;

/** Creates or loads the library sources and opens them through SourceManager. */
public class SourceFactory {
    /** Loads the library saved in indexFile (its media folders and tracks) and opens it. */
    public static Source loadSource(int srcID, File indexFile) throws Exception {
        LocalDirectorySource s = LocalDirectorySource.read(srcID, indexFile);
        SourceManager.instance.openSource(s);
        return s;
    }

    /** Opens a new, empty headless library; its media folders come later (setMediaDirectories). */
    public static HeadlessSource createHeadlessSource(int srcID) throws Exception {
        HeadlessSource s = new HeadlessSource(srcID);
        SourceManager.instance.openSource(s);
        return s;
    }

    /** Opens the local library of musicDir (scanned now) and saves it to indexFile. */
    public static LocalDirectorySource createLocalSource(File musicDir, File indexFile) {
        LocalDirectorySource s = new LocalDirectorySource(0);
        s.dirs.add(new MediaDirectory(MediaDirectory.Kind.Music, musicDir.getAbsolutePath()));
        s.setIndexFile(indexFile);
        try {
            SourceManager.instance.openSource(s);
            s.save();
        } catch (Exception e) {
            throw new RuntimeException("Unable to open the library " + musicDir + ": " + e.getMessage(), e);
        }
        return s;
    }
}
