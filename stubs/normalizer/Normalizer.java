/*
 * Stand-in for the normalizer library (not on Maven Central): hands on to java.text.Normalizer.
 */
package normalizer;

/** Unicode normalizer (NFC) for item names. */
public class Normalizer {
    public static String normalize(String s) {
        return s == null ? null : java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC);
    }
}
