package ss.util.i18n;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The program's dictionary: translations come from the resource /i18n/&lt;language&gt;.properties
 * when it exists. The last one constructed is the instance.
 */
public class SyncI18n extends Dictionary {
    public static SyncI18n instance = new SyncI18n(Locale.getDefault());

    public SyncI18n(Locale locale) {
        selectedLanguage = locale.getLanguage().length() > 0 ? locale.getLanguage() : "en";
        try (InputStream is = SyncI18n.class.getResourceAsStream("/i18n/" + selectedLanguage + ".properties")) {
            if (is != null)
                table.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance = this;
    }
}
