package ss.headless.plugins;

/** NAS platform kinds the headless server can be built for (BUILD_FOR in supersync.config). */
public enum Plugin {
    VortexBox, ReadyNAS, Synology, QNAP, unRAID;
}
