package ss.transcoder;

/** The transcoders' shared switch for their most detailed debug output. */
public class Transcoder {
    private static volatile boolean maxDebug;

    public static void setMaxDebug(boolean b) {
        maxDebug = b;
    }

    public static boolean getMaxDebug() {
        return maxDebug;
    }
}
