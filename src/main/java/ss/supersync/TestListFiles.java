package ss.supersync;

import java.io.File;
import java.io.PrintStream;

import ss.util.NuFiles;
import ss.util.NuUtils;

/** Unicode test: lists the names of a folder's files with the code of each character. */
public class TestListFiles {
    public static void Test(File dir, PrintStream out) {
        out.println("Listing " + dir.getAbsolutePath());
        for (File f : NuFiles.list(dir))
            out.println(f.getName() + " ( " + NuUtils.toCharDebug(f.getName()) + " ) exists=" + f.exists());
    }
}
