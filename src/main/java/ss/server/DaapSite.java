package ss.server;

import java.net.InetAddress;
import java.net.NetworkInterface;

/** A known remote SuperSync server: name, address, port, last visit; user and password of the session. */
public class DaapSite {
    String name;
    String address;
    int port;
    long lastVisited;
    /** Credentials of the current connection; not saved. */
    public String user = "", pass = "";

    public DaapSite(String name, String address, int port) {
        this.name = name;
        this.address = address;
        this.port = port;
    }

    public long getLastVisited() { return lastVisited; }
    public void setLastVisited(long t) { lastVisited = t; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public int getPort() { return port; }

    /** True when the address is this machine. */
    public boolean isLocal() {
        try {
            InetAddress a = InetAddress.getByName(address);
            return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** The base URL, e.g. http://127.0.0.1:5360 */
    public String getURL() {
        return "http://" + address + ":" + port;
    }

    String key() {
        return address.replaceAll("[^A-Za-z0-9.-]", "_") + "_" + port;
    }

    @Override
    public String toString() {
        return name + " (" + address + ":" + port + ")";
    }
}
