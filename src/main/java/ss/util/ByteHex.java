package ss.util;

/** Hex string to bytes. */
public class ByteHex {
    /** Two hex digits per byte; whitespace is ignored. */
    public static byte[] convert(String hex) {
        hex = hex.replaceAll("\\s", "");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
