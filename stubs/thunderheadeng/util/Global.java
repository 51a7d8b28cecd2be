// Replacement for the maker's library class thunderheadeng.util.Global (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Number formatting shared by the programs: numbers are shown with a limited number of
 * significant digits, without trailing zeros but with at least one decimal ("3.0", "0.25"),
 * and values with units are followed by the unit's symbol ("3.0 m").
 */
public final class Global {
    /** Significant digits shown by {@link #format(double)} (at least). */
    private static final int SIGNIFICANT_DIGITS = 6;

    private Global() {
    }

    public static String format(double val) {
        if (Double.isNaN(val) || Double.isInfinite(val))
            return Double.toString(val);
        if (val == 0)
            return "0.0";
        // Whole-number digits are never rounded away.
        int intDigits = (int) Math.floor(Math.log10(Math.abs(val))) + 1;
        int digits = Math.max(SIGNIFICANT_DIGITS, intDigits);
        BigDecimal bd = new BigDecimal(val).round(new MathContext(digits, RoundingMode.HALF_UP));
        return plain(bd);
    }

    /** @return the value with at most the given number of decimals. */
    public static String format(double val, int precision) {
        if (Double.isNaN(val) || Double.isInfinite(val))
            return Double.toString(val);
        BigDecimal bd = new BigDecimal(val).setScale(Math.max(0, precision), RoundingMode.HALF_UP);
        return plain(bd);
    }

    /** @return the value followed by its unit, e.g. "1.5 m". */
    public static String format(UnitDouble<?> val) {
        return withUnit(format(val.getRawValue()), val.getUnit());
    }

    public static String format(UnitDouble<?> val, int precision) {
        return withUnit(format(val.getRawValue(), precision), val.getUnit());
    }

    /** @return the value converted to the unit, followed by the unit. */
    public static String format(UnitDouble<?> val, Unit<?> unit) {
        return withUnit(format(val.getValue(unit)), unit);
    }

    /** @return the number followed by the unit it is given in, e.g. "12.5 s". */
    public static String format(double val, Unit<?> unit) {
        return withUnit(format(val), unit);
    }

    private static String withUnit(String num, Unit<?> unit) {
        String sym = unit == null ? "" : unit.toString();
        return sym.isEmpty() ? num : num + " " + sym;
    }

    /** Plain notation, trailing zeros removed, keeping at least one decimal. */
    private static String plain(BigDecimal bd) {
        String s = bd.stripTrailingZeros().toPlainString();
        if (s.equals("-0"))
            s = "0";
        if (s.indexOf('.') < 0)
            s += ".0";
        return s;
    }
}
