/*
 * Builds a short licensing id by hashing host name, user name, OS name and architecture with
 * SHA-256, keeping the first digest bytes as uppercase hex.
 */
package ss.util;

import java.net.InetAddress;
import java.security.MessageDigest;

/** Computer id for licensing: 10 hex characters hashed from host, user and system. */
public class ComputerID {
    public static String getHashString() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // When the host name cannot be looked up it counts as empty, so the id rests on the
            // other three parts.
            host = "";
        }
        String s = host + "|" + System.getProperty("user.name") + "|" + System.getProperty("os.name") + "|" + System.getProperty("os.arch");
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Five bytes at two hex digits each give the ten-character id.
            for (int i = 0; i < 5; i++)
                sb.append(String.format("%02X", d[i] & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
