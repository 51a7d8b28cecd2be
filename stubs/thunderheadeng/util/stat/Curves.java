// Helpers for the curve classes of thunderheadeng.util.stat (part of the replacement of the
// maker's library, not served by any registry).
package thunderheadeng.util.stat;

import java.util.Locale;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Formatting and truncated sampling shared by the curves. */
final class Curves {
    private Curves() {
    }

    /** Tries to draw a truncated sample before falling back to the clamped mean. */
    static final int MAX_TRIES = 1000;

    /** @return the number with up to 4 decimals and no trailing zeros. */
    static String number(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return Double.toString(v);
        String s = String.format(Locale.ROOT, "%.4f", v);
        if (s.indexOf('.') >= 0) {
            s = s.replaceAll("0+$", "");
            if (s.endsWith("."))
                s = s.substring(0, s.length() - 1);
        }
        return s.equals("-0") ? "0" : s;
    }

    /** @return the value in the given unit followed by the unit, e.g. "1.2 m/s". */
    @SuppressWarnings("rawtypes")
    static String format(UnitDouble ud, Unit unit) {
        String u = unit.toString();
        String n = number(ud.getValue(unit));
        return u.isEmpty() ? n : n + " " + u;
    }

    /** @return the value in the given unit, without the unit. */
    @SuppressWarnings("rawtypes")
    static String formatNoUnit(UnitDouble ud, Unit unit) {
        return number(ud.getValue(unit));
    }

    static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Draws from mean + sd * N(0,1), passed through {@code map}, until the result lies within
     * [min, max]; after MAX_TRIES misses gives {@code fallback} clamped to [min, max].
     */
    static double truncated(Random rand, double min, double max, java.util.function.DoubleUnaryOperator map,
            double fallback) {
        if (max < min) {
            double t = min;
            min = max;
            max = t;
        }
        for (int i = 0; i < MAX_TRIES; ++i) {
            double v = map.applyAsDouble(rand.nextGaussian());
            if (v >= min && v <= max)
                return v;
        }
        return clamp(fallback, min, max);
    }
}
