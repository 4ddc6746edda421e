package ss.platform;

/** Static platform detection (from os.name), headless mode and the display-thread assertion. */
public class Platform {
    private static final String os = System.getProperty("os.name", "").toLowerCase();
    private static boolean headless = false;

    /** Nothing to prepare beyond the os detection done at class load. */
    public static void initPlatform() {
    }

    public static void setHeadless() {
        headless = true;
    }

    public static boolean isHeadless() {
        return headless;
    }

    public static boolean isMac() {
        return os.startsWith("mac");
    }

    public static boolean isWindows() {
        return os.startsWith("windows");
    }

    public static boolean isLinux() {
        return os.startsWith("linux");
    }

    public static boolean isCarbon() {
        return false;
    }

    public static boolean isPPC() {
        return false;
    }

    public static boolean isSWT() {
        return !headless;
    }

    public static boolean isAppStore() {
        return false;
    }

    public static String winMacLin() {
        return isWindows() ? "win" : isMac() ? "mac" : "lin";
    }

    /** Asserts that the caller is not on the SWT display thread (long work must not block the GUI). */
    public static void assertNot() {
        if (!headless)
            assert org.eclipse.swt.widgets.Display.findDisplay(Thread.currentThread()) == null : "called on the display thread";
    }
}
