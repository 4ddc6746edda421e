package ss.server.credentials;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Password hashing for stored user credentials: SHA-256 of a fixed salt and the password (same
 * password, same hash), its first 15 bytes in 20 URL-safe Base64 characters, so the hash fits the
 * Preferences password box (20 characters) that shows it.
 */
public class PasswordHash {
    private static final String kSalt = "ss.users:";

    public static String hashPassword(String pass) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((kSalt + pass).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().encodeToString(Arrays.copyOf(d, 15));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
