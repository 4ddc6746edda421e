package ss.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Parses date strings in the usual forms; null when none fits. */
public class DateParser {
    private static final String[] kFormats = { "yyyy-MM-dd", "yyyy/MM/dd", "MM/dd/yyyy", "yyyyMMdd", "dd-MMM-yyyy" };

    public static Date toUtilDate(String s) {
        s = s.trim();
        for (String f : kFormats) {
            SimpleDateFormat df = new SimpleDateFormat(f);
            df.setLenient(false);
            try {
                return df.parse(s);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
