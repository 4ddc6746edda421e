package ss.util.shop;

import ss.platform.Platform;
import ss.util.log.DebugLog;

/**
 * Opens links in the browser by handing them to the desktop's opener (xdg-open, open, or the
 * Windows URL handler). With the system property ss.browser=none the link is only remembered.
 */
public class BrowserShop {
    /** The last link asked for. */
    public static String lastLink;

    public static void openLink(String url) {
        lastLink = url;
        DebugLog.println("Open link: " + url);
        if ("none".equals(System.getProperty("ss.browser")))
            return;
        String[] cmd = Platform.isMac() ? new String[] {"open", url}
            : Platform.isWindows() ? new String[] {"rundll32", "url.dll,FileProtocolHandler", url}
            : new String[] {"xdg-open", url};
        try {
            new ProcessBuilder(cmd).start();
        } catch (Exception e) {
            DebugLog.report(e, "Unable to open " + url);
        }
    }
}
