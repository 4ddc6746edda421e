/*
 * Sends requests to a remote SuperSync server over HTTP, using ConnectionFactory's authenticated
 * connections. Reads are GETs to kSyncPath, and the body stream is returned to the caller, who
 * must close it. Writes POST a file or byte array as an octet stream to kPostPath and return the
 * trimmed answer text. Every response passes through check, which turns any status other than 200
 * into an IOException.
 */
package ss.net;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import ss.server.DaapSite;
import ss.server.NetworkConstants;
import ss.sources.rescan.RescanOptions;

/** HTTP client of a remote SuperSync server: /sync.cgi reads and /post.cgi writes. */
public class Client implements NetworkConstants {

    /** Builds "k1=v1&k2=v2" from pairs, URL encoded. */
    public static String query(String... kv) throws IOException {
        StringBuilder b = new StringBuilder();
        // Pairs are read two at a time, and a trailing key without a value is dropped:
        // ("a","1","b") gives "a=1". Only values are URL encoded; keys are appended as they are.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (b.length() > 0) b.append('&');
            b.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        return b.toString();
    }

    /** GET /sync.cgi?query; the body stream of a 200 answer. */
    public static InputStream get(DaapSite site, String query) throws IOException {
        return check(ConnectionFactory.open(site, kSyncPath + "?" + query));
    }

    /** POST the file to /post.cgi?query; returns the server's answer ("" when accepted). */
    public static String post(DaapSite site, String query, File body) throws IOException {
        try (InputStream in = new FileInputStream(body)) {
            return post(site, query, in, body.length());
        }
    }

    public static String post(DaapSite site, String query, byte[] body) throws IOException {
        return post(site, query, new ByteArrayInputStream(body), body.length);
    }

    static String post(DaapSite site, String query, InputStream body, long len) throws IOException {
        HttpURLConnection c = ConnectionFactory.open(site, kPostPath + "?" + query);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        // Fixed-length streaming sends the body without buffering it, and exactly len bytes must
        // then be written.
        c.setFixedLengthStreamingMode(len);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = c.getOutputStream()) {
            body.transferTo(out);
        }
        try (InputStream in = check(c)) {
            return new String(in.readAllBytes(), "UTF-8").trim();
        }
    }

    /** Throws with the reason when the answer is not 200. */
    static InputStream check(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        if (code == 200) return c.getInputStream();
        if (code == 401) throw new IOException("Access denied by " + c.getURL().getHost() + ": wrong user name or password, or not allowed.");
        String msg = c.getResponseMessage();
        InputStream err = c.getErrorStream();
        // When the server sent an error body, its text replaces the status message as the reason.
        if (err != null) msg = new String(err.readAllBytes(), "UTF-8").trim();
        throw new IOException("Server error " + code + ": " + msg);
    }

    public static InputStream rescanRemote(DaapSite site, RescanOptions o) throws IOException {
        StringBuilder q = new StringBuilder("cmd=RescanStart");
        // Each enabled check is appended as its enum name with the value 1; disabled checks are
        // left out.
        for (RescanOptions.checks c : RescanOptions.checks.values())
            if (o.get(c)) q.append('&').append(c.name()).append("=1");
        return get(site, q.toString());
    }

    /**
     * Only the status matters here, so the body stream is closed at once.
     */
    public static void cancelRescan(DaapSite site) throws IOException {
        get(site, "cmd=RescanCancel").close();
    }
}
