package ss.gui.controls;

import ss.util.i18n.SyncI18n;
import ss.util.i18n.Dictionary;

/** Static GUI globals: the translation dictionary and the folder given on the command line. */
public class GUI {
    public static Dictionary i18n = SyncI18n.instance;
    /** The music folder given as first argument (set by CommandLine.startupProcess), or null. */
    public static String userArgs;
}
