package ss.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import ss.server.DaapSite;

/** Opens HTTP connections to a site with basic auth and the network timeout of the preferences. */
public class ConnectionFactory {
    static int timeoutMs = 300 * 1000;

    public static void initNetworkTimeoutSeconds(int seconds) {
        timeoutMs = seconds * 1000;
    }

    /** path is e.g. "/sync.cgi?cmd=tracks". */
    public static HttpURLConnection open(DaapSite site, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(site.getURL() + path).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setUseCaches(false);
        String auth = site.user + ":" + site.pass;
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("ISO-8859-1")));
        return c;
    }
}
