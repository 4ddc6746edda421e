/*
 * Encodes as form data in UTF-8, so a space becomes "+".
 */
package ss.util.shop;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** URL helpers. */
public class URLShop {
    public static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
