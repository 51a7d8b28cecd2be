// Replacement for the maker's library class thunderheadeng.util.theMath (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Numeric helpers. */
public final class theMath {
    private theMath() {}

    /** Rounds {@code val} to the given number of decimal places (half up); NaN and infinities pass through. */
    public static double round(double val, int places) {
        if (Double.isNaN(val) || Double.isInfinite(val)) return val;
        return BigDecimal.valueOf(val).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
