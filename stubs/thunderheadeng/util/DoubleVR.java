// Replacement for the maker's library class thunderheadeng.util.DoubleVR (not served by any registry), written from its callers.
package thunderheadeng.util;

/**
 * A range of doubles with optional lower and upper bounds, each inclusive or exclusive. NaN is
 * never in range.
 */
public final class DoubleVR implements ValueRange<Double> {
    private static final long serialVersionUID = 1L;

    public final double min;
    public final boolean minInclusive;
    public final double max;
    public final boolean maxInclusive;

    public DoubleVR(double min, boolean minInclusive, double max, boolean maxInclusive) {
        this.min = min;
        this.minInclusive = minInclusive;
        this.max = max;
        this.maxInclusive = maxInclusive;
    }

    /** Values above min; min itself only when inclusive. */
    public static DoubleVR above(double min, boolean inclusive) {
        return new DoubleVR(min, inclusive, Double.POSITIVE_INFINITY, true);
    }

    /** Values greater than or equal to min. */
    public static DoubleVR ge(double min) {
        return above(min, true);
    }

    public static DoubleVR between(double min, double max, boolean minInclusive, boolean maxInclusive) {
        return new DoubleVR(min, minInclusive, max, maxInclusive);
    }

    public boolean contains(double value) {
        if (Double.isNaN(value))
            return false;
        boolean aboveMin = minInclusive ? value >= min : value > min;
        boolean belowMax = maxInclusive ? value <= max : value < max;
        return aboveMin && belowMax;
    }

    @Override
    public boolean contains(Double value) {
        return value != null && contains(value.doubleValue());
    }

    @Override
    public String describe() {
        return describe(min, minInclusive, max, maxInclusive);
    }

    static String describe(double min, boolean minIncl, double max, boolean maxIncl) {
        boolean hasMin = min != Double.NEGATIVE_INFINITY;
        boolean hasMax = max != Double.POSITIVE_INFINITY;
        if (hasMin && hasMax)
            return (minIncl ? "[" : "(") + Global.format(min) + ", " + Global.format(max) + (maxIncl ? "]" : ")");
        if (hasMin)
            return (minIncl ? ">= " : "> ") + Global.format(min);
        if (hasMax)
            return (maxIncl ? "<= " : "< ") + Global.format(max);
        return "any number";
    }

    @Override
    public String toString() {
        return describe();
    }
}
