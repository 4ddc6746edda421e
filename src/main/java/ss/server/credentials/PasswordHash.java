package ss.server.credentials;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Password hashing for stored user credentials: hex SHA-256 of a fixed salt and the password (same password, same hash). */
public class PasswordHash {
    private static final String kSalt = "ss.users:";

    public static String hashPassword(String pass) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((kSalt + pass).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
