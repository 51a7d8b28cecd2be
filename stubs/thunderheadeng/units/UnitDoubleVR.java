// Replacement for the maker's library class thunderheadeng.units.UnitDoubleVR (not served by any
// registry), written from its callers.
package thunderheadeng.units;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

/**
 * A range of valid values for a UnitDouble ("value range"), e.g. "above 0 s" or "between 0 % and
 * 100 %". Each bound may be missing (unbounded on that side) and inclusive or exclusive.
 * Immutable.
 */
@SuppressWarnings("rawtypes")
public class UnitDoubleVR implements Serializable, Predicate<UnitDouble> {
    private static final long serialVersionUID = 1L;

    /** The range accepting every value. */
    public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(null, null, false, false);

    private final UnitDouble d_min, d_max;
    private final boolean d_minInclusive, d_maxInclusive;

    /**
     * @param min the lower bound, or null for none
     * @param max the upper bound, or null for none
     */
    public UnitDoubleVR(UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive) {
        d_min = min;
        d_max = max;
        d_minInclusive = minInclusive;
        d_maxInclusive = maxInclusive;
    }

    /** @return the range accepting every value. */
    public static UnitDoubleVR unbounded() {
        return UNBOUNDED;
    }

    /** @return the values above min (min itself too if inclusive). */
    public static UnitDoubleVR above(UnitDouble min, boolean inclusive) {
        return new UnitDoubleVR(min, null, inclusive, false);
    }

    /** @return the values above min, given in unit (min itself too if inclusive). */
    public static UnitDoubleVR above(double min, Unit unit, boolean inclusive) {
        return above(new UnitDouble(min, unit), inclusive);
    }

    /** @return the values between min and max, both given in unit. */
    public static UnitDoubleVR between(double min, double max, Unit unit, boolean minInclusive, boolean maxInclusive) {
        return new UnitDoubleVR(new UnitDouble(min, unit), new UnitDouble(max, unit), minInclusive, maxInclusive);
    }

    /** @return the lower bound, or null if there is none. */
    public UnitDouble getMin() {
        return d_min;
    }

    /** @return the upper bound, or null if there is none. */
    public UnitDouble getMax() {
        return d_max;
    }

    /**
     * @return whether the value lies in the range (compared in the bounds' units). A null or NaN
     *         value is not in any range.
     */
    @SuppressWarnings("unchecked")
    public boolean checkValue(UnitDouble val) {
        if (val == null || Double.isNaN(val.getRawValue()))
            return false;
        if (d_min != null) {
            int c = val.compareTo(d_min);
            if (c < 0 || (c == 0 && !d_minInclusive))
                return false;
        }
        if (d_max != null) {
            int c = val.compareTo(d_max);
            if (c > 0 || (c == 0 && !d_maxInclusive))
                return false;
        }
        return true;
    }

    /** Same as {@link #checkValue(UnitDouble)}, so a range can serve as a value filter. */
    @Override
    public boolean test(UnitDouble val) {
        return checkValue(val);
    }

    /**
     * @return a message telling which values are valid, e.g. "Value must be greater than 0 s."
     *         or "Value must be between 0 % and 100 %."
     */
    public String describeRange() {
        if (d_min == null && d_max == null)
            return "Any value is valid.";
        if (d_max == null)
            return "Value must be greater than " + (d_minInclusive ? "or equal to " : "") + d_min + ".";
        if (d_min == null)
            return "Value must be less than " + (d_maxInclusive ? "or equal to " : "") + d_max + ".";
        return "Value must be between " + d_min + (d_minInclusive ? "" : " (exclusive)") + " and " + d_max
                + (d_maxInclusive ? "" : " (exclusive)") + ".";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UnitDoubleVR o && Objects.equals(d_min, o.d_min) && Objects.equals(d_max, o.d_max)
                && d_minInclusive == o.d_minInclusive && d_maxInclusive == o.d_maxInclusive;
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_min, d_max, d_minInclusive, d_maxInclusive);
    }

    /** @return e.g. "> 0 s", "[0 %, 100 %]" or "any value". */
    @Override
    public String toString() {
        if (d_min == null && d_max == null)
            return "any value";
        if (d_max == null)
            return (d_minInclusive ? ">= " : "> ") + d_min;
        if (d_min == null)
            return (d_maxInclusive ? "<= " : "< ") + d_max;
        return (d_minInclusive ? "[" : "(") + d_min + ", " + d_max + (d_maxInclusive ? "]" : ")");
    }
}
