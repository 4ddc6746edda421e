/*
 * Keeps at most one UPnP port mapping, recorded in gateway and mappedPort. map first removes any
 * earlier mapping through quit. It then discovers a router and maps the same external and internal
 * TCP port to this host's address on it. Success is recorded so a later quit can delete the
 * mapping. Both methods are synchronized on the class, so a mapping and its removal never overlap.
 */
package ss.net;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;

import ss.supersync.SuperSync;

/** Maps the server's listen port on the router through UPnP (weupnp), and removes the mapping. */
public class UPnPManager {
    static GatewayDevice gateway;
    /**
     * -1 means no mapping is recorded.
     */
    static int mappedPort = -1;

    /** Maps the port in a new thread. */
    public static void runAsync(final int port) {
        new Thread("UPnP") {
            @Override
            public void run() {
                map(port);
            }
        }.start();
    }

    static synchronized void map(int port) {
        try {
            quit(true);
            GatewayDiscover discover = new GatewayDiscover();
            discover.discover();
            GatewayDevice d = discover.getValidGateway();
            if (d == null) {
                SuperSync.println("UPnP: no router found");
                return;
            }
            String local = d.getLocalAddress().getHostAddress();
            if (d.addPortMapping(port, port, local, "TCP", "SuperSync")) {
                gateway = d;
                mappedPort = port;
                SuperSync.println("UPnP: mapped port " + port + " to " + local + " on " + d.getFriendlyName());
            }
        } catch (Exception e) {
            SuperSync.report(e, "UPnP port mapping failed");
        }
    }

    /** Removes the mapping made by runAsync, if any. */
    public static synchronized void quit(boolean removeMapping) {
        if (gateway != null && removeMapping) {
            try {
                gateway.deletePortMapping(mappedPort, "TCP");
            } catch (Exception e) {
                SuperSync.report(e, "UPnP: removing the port mapping failed");
            }
        }
        // The state is cleared even when removeMapping is false or the deletion fails, so the
        // mapping is forgotten either way.
        gateway = null;
        mappedPort = -1;
    }
}
