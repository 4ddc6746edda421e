package ss.headless;

/** Self-update checker of the headless server; this build has no update source, so it never upgrades. */
public class VersionChecker {
    public static VersionChecker instance = new VersionChecker();

    /** true only while an upgrade runs (then Headless leaves the JVM to the upgrader); none runs here */
    public boolean isUpgrading() { return false; }

    /** periodic tick: nothing to fetch, there is no update source */
    public void idle() { }
}
