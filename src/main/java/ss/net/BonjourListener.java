/*
 * Discovers SuperSync servers over mDNS and adds each new one to SiteManager. open binds JmDNS to
 * the address in net.mdns.interface, or to the loopback address, and listens for kServiceType. An
 * added service triggers a resolve request. A resolved service, and each result of periodic, goes
 * through found. found skips services without addresses, our own server, and sites already listed
 * at the same address and port.
 */
package ss.net;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import ss.server.DaapSite;
import ss.server.NetworkConstants;
import ss.server.SiteManager;
import ss.supersync.SuperSync;

/**
 * Bonjour (mDNS) through JmDNS: finds SuperSync servers and adds them to SiteManager; the server
 * registers itself on getJmDNS(). Bound to -Dnet.mdns.interface when set, else to the loopback address.
 */
public class BonjourListener implements ServiceListener, NetworkConstants {
    static boolean debug = false;
    JmDNS jmdns;

    public static void setDebug(boolean b) {
        debug = b;
    }

    public void open() {
        try {
            String iface = System.getProperty("net.mdns.interface");
            InetAddress a = iface != null ? InetAddress.getByName(iface) : InetAddress.getLoopbackAddress();
            jmdns = JmDNS.create(a, "SuperSync");
            jmdns.addServiceListener(kServiceType, this);
        } catch (Exception e) {
            // On failure the error is reported and jmdns stays null, so periodic, serviceAdded and
            // getJmDNS do nothing or return null.
            SuperSync.report(e, "Unable to start Bonjour");
        }
    }

    public void close() {
        try {
            if (jmdns != null) jmdns.close();
        } catch (Exception e) {
            SuperSync.report(e, "Closing Bonjour");
        }
        jmdns = null;
    }

    /** Looks for servers again. */
    public void periodic() {
        // The field is read once into a local, so a concurrent close that nulls it cannot cause a
        // null dereference partway through the call.
        JmDNS j = jmdns;
        if (j != null)
            for (ServiceInfo info : j.list(kServiceType, 500)) found(info);
    }

    public JmDNS getJmDNS() {
        return jmdns;
    }

    public void serviceAdded(ServiceEvent e) {
        if (debug) SuperSync.println("Bonjour added: " + e.getName());
        JmDNS j = jmdns;
        if (j != null) j.requestServiceInfo(e.getType(), e.getName(), 1000);
    }

    public void serviceRemoved(ServiceEvent e) {
        if (debug) SuperSync.println("Bonjour removed: " + e.getName());
    }

    public void serviceResolved(ServiceEvent e) {
        found(e.getInfo());
    }

    /** Adds a found server (not our own) to the sites. */
    void found(ServiceInfo info) {
        String[] addresses = info.getHostAddresses();
        if (addresses.length == 0 || SiteManager.instance == null) return;
        // Only the first host address of the service is used.
        DaapSite site = new DaapSite(info.getName(), addresses[0], info.getPort());
        if (SuperSync.instance != null && SuperSync.instance.isOurSuperSyncServer(site)) return;
        if (debug) SuperSync.println("Bonjour found: " + site);
        // The match is by address and port, so a service seen again under another name is not
        // added twice.
        if (SiteManager.instance.find(site.getAddress(), site.getPort()) == null)
            SiteManager.instance.addSite(info.getName(), addresses[0], info.getPort());
    }
}
