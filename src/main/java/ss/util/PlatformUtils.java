package ss.util;

import java.io.File;

import ss.util.shop.ProcessShop;

/** OS command helpers. */
public class PlatformUtils {
    public static boolean maxDebug;

    /** Runs the command and returns its output; null when it cannot run. */
    public static String execCommand(String[] cmd) {
        try {
            return ProcessShop.exec(cmd);
        } catch (Exception e) {
            if (maxDebug)
                e.printStackTrace();
            return null;
        }
    }

    /** Makes the file executable. */
    public static void chmod(File f) {
        f.setExecutable(true);
    }
}
