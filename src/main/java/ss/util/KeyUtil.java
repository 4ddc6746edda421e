package ss.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/** Decodes an X.509 encoded public key (DSA or RSA); null when neither fits. */
public class KeyUtil {
    public static PublicKey getPublic(byte[] encoded) {
        for (String alg : new String[] { "DSA", "RSA" }) {
            try {
                return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(encoded));
            } catch (Exception e) {
                // try the next algorithm
            }
        }
        return null;
    }
}
