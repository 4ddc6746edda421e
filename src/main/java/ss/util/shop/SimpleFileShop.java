package ss.util.shop;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Minimal file copy. */
public class SimpleFileShop {
    /** Copies src over dst; a failure is an IOException (CommandLine.upgradeJar throws it on). */
    public static void copy(File src, File dst) throws IOException {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
