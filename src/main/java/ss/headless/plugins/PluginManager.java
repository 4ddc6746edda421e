package ss.headless.plugins;

/** NAS platform of the headless server and its plugins; on a plain Linux machine there is no NAS and nothing to install. */
public class PluginManager {
    public static PluginManager instance;

    Plugin nasKind = null;
    boolean didInit = false;
    int rescans = 0;

    public PluginManager() {
        instance = this;
    }

    /** once per start, before the preferences load: the platform is only known from BUILD_FOR */
    public void initOnce() {
        didInit = true;
    }

    public String inspect(String sep) {
        return "nas=" + (nasKind == null ? "none" : nasKind.name()) + sep + "init=" + didInit + sep + "plugin rescans=" + rescans;
    }

    /** the NAS kind by name (case ignored); an unknown name means no NAS */
    public void setNASKind(String name) {
        nasKind = null;
        for (Plugin p : Plugin.values()) {
            if (p.name().equalsIgnoreCase(name.trim())) nasKind = p;
        }
        if (nasKind == null) System.err.println("PluginManager: unknown BUILD_FOR " + name);
    }

    /** installs the plugins of the NAS kind; no kind ships plugin files, so there is nothing to install */
    public void reinstall() {
        System.err.println("PluginManager: nothing to install for nas=" + nasKind);
    }

    /** the NAS kind, or null when none */
    public Plugin getNASKind() {
        return nasKind;
    }

    /** asks the NAS's media indexer to rescan after library changes; there is none without a NAS */
    public void rescan() {
        rescans++;
    }

    public boolean isVortexBox() {
        return nasKind == Plugin.VortexBox;
    }

    /** periodic tick: no plugin runs in the background */
    public void idle() { }
}
