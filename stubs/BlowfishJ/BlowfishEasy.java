/*
 * Stand-in for the BlowfishJ library (not on Maven Central): hands on to the JDK's Blowfish
 * cipher. Strings are encrypted to hex text that decryptString turns back.
 */
package BlowfishJ;

import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Blowfish string cipher keyed by a password. */
public class BlowfishEasy {
    private final SecretKeySpec key;

    public BlowfishEasy(char[] password) {
        key = new SecretKeySpec(new String(password).getBytes(StandardCharsets.UTF_8), "Blowfish");
    }

    /** Returns the encrypted text as hex, or null when the cipher fails. */
    public String encryptString(String plain) {
        try {
            byte[] b = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : b)
                sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Reverses encryptString; null for text that is not its output. */
    public String decryptString(String hex) {
        try {
            hex = hex.trim();
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(b), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        c.init(mode, key);
        return c;
    }
}
