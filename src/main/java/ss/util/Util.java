package ss.util;

import java.math.BigDecimal;
import java.math.MathContext;

/** Misc helpers. */
public class Util {
    /** The fraction d as a percentage with at most digits significant digits, e.g. 0.66667,4 → "66.67". */
    public static String percentString(double d, int digits) {
        double p = d * 100;
        if (Double.isNaN(p) || Double.isInfinite(p))
            return String.valueOf(p);
        return new BigDecimal(p).round(new MathContext(digits)).stripTrailingZeros().toPlainString();
    }
}
