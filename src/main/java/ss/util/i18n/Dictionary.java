package ss.util.i18n;

import java.util.Properties;

/** Translation dictionary of the selected language; a key without a translation gives its own text. */
public class Dictionary {
    public static String selectedLanguage = "en";
    protected final Properties table = new Properties();

    public String getTranslation(String key) {
        return table.getProperty(key, key);
    }
}
