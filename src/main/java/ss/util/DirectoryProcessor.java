package ss.util;

import java.io.File;
import java.io.IOException;

/**
 * Recursive directory walker: processDirectory is called for each directory and processFile for
 * each file; fileCount and dirCount count them. processFile returning true stops the walk.
 */
public class DirectoryProcessor {
    public int fileCount;
    public int dirCount;
    private boolean stopped = false;

    public DirectoryProcessor() {
    }

    public void processDirectory(File dir) throws Exception {
        if (stopped)
            return;
        dirCount++;
        for (File f : NuFiles.list(dir)) {
            if (stopped)
                return;
            if (f.isDirectory()) {
                processDirectory(f);
            } else {
                fileCount++;
                if (processFile(f))
                    stopped = true;
            }
        }
    }

    /** @return true to stop the walk. */
    public boolean processFile(File f) throws IOException, InterruptedException {
        return false;
    }
}
