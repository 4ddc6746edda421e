package ss.util;

/** String helpers. */
public class StringUtil {
    /** Breaks lines at spaces so that none is longer than cols (a longer word stays whole). */
    public static String wrap(String s, int cols) {
        StringBuilder out = new StringBuilder();
        String[] lines = s.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0)
                out.append('\n');
            int len = 0;
            boolean first = true;
            for (String w : lines[i].split(" ", -1)) {
                if (!first) {
                    if (len + 1 + w.length() > cols) {
                        out.append('\n');
                        len = 0;
                    } else {
                        out.append(' ');
                        len++;
                    }
                }
                out.append(w);
                len += w.length();
                first = false;
            }
        }
        return out.toString();
    }
}
