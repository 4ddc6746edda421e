/*
 * Loads every .site properties file in a folder when built and keeps the sites in memory, each
 * identified by address and port. Each add or save writes that one site's file straight back,
 * named from key(), and delete removes it. init creates the folder and sets the shared instance,
 * which other code reaches through the static field. The user name is stored, the password never.
 */
package ss.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import ss.supersync.SuperSync;

/** The remembered server sites, one properties file per site under etc/sites. */
public class SiteManager {
    public static SiteManager instance;
    final File dir;
    final ArrayList<DaapSite> sites = new ArrayList<DaapSite>();

    SiteManager(File dir) {
        this.dir = dir;
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder, which leaves the list empty.
        if (files == null) return;
        for (File f : files) {
            if (!f.getName().endsWith(".site")) continue;
            try (FileInputStream in = new FileInputStream(f)) {
                Properties p = new Properties();
                p.load(in);
                // A missing or non-numeric port throws; that file is reported and skipped, and the
                // rest still load.
                DaapSite s = new DaapSite(p.getProperty("name"), p.getProperty("address"), Integer.parseInt(p.getProperty("port")));
                s.lastVisited = Long.parseLong(p.getProperty("lastVisited", "0"));
                s.user = p.getProperty("user", "");
                sites.add(s);
            } catch (Exception e) {
                SuperSync.report(e, "Unable to read site " + f);
            }
        }
    }

    public static void init(File dir) {
        dir.mkdirs();
        instance = new SiteManager(dir);
    }

    public synchronized List<DaapSite> getAvailableSites() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<DaapSite>(sites);
    }

    /** Returns the remembered site at that address and port, adding and saving it when new. */
    public synchronized DaapSite addSite(String name, String address, int port) {
        DaapSite site = find(address, port);
        if (site == null) {
            site = new DaapSite(name, address, port);
            sites.add(site);
        } else if (name != null) {
            site.name = name;
        }
        // Saved even when nothing changed.
        save(site);
        return site;
    }

    public synchronized DaapSite find(String address, int port) {
        for (DaapSite s : sites)
            if (s.address.equals(address) && s.port == port) return s;
        return null;
    }

    /** Writes the site's file (after a visit or a change). */
    public synchronized void save(DaapSite site) {
        Properties p = new Properties();
        p.setProperty("name", site.name);
        p.setProperty("address", site.address);
        p.setProperty("port", "" + site.port);
        p.setProperty("lastVisited", "" + site.lastVisited);
        p.setProperty("user", site.user);
        // Non-alphanumeric characters other than dot and hyphen become "_", so "fe80::1" on port
        // 5360 is stored as "fe80__1_5360.site"; deleteSite uses the same name.
        try (FileOutputStream out = new FileOutputStream(new File(dir, site.key() + ".site"))) {
            p.store(out, "SuperSync site");
        } catch (Exception e) {
            SuperSync.report(e, "Unable to save site " + site);
        }
    }

    public synchronized void deleteSite(DaapSite site) {
        sites.remove(site);
        new File(dir, site.key() + ".site").delete();
    }
}
