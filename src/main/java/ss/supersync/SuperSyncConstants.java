package ss.supersync;

/** Global constants: the developer flag and the debug event names (Globals.more index 0..8). */
public interface SuperSyncConstants {
    static final boolean supersync_dev_only = false;
    static final String[] kEventNames = { "moreGeneral", "moreClient", "moreServer", "moreTransfer", "moreBonjour", "morePlayer",
            "moreITunes", "moreTivo", "moreAppleScript" };
}
