// Replacement for the maker's library class thunderheadeng.util.IntVR (not served by any registry), written from its callers.
package thunderheadeng.util;

/** A range of integers with optional lower and upper bounds, each inclusive or exclusive. */
public final class IntVR implements ValueRange<Integer> {
    private static final long serialVersionUID = 1L;

    /** Inclusive bounds. */
    public final int min;
    public final int max;

    /** A range from min to max, both inclusive. */
    public IntVR(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /** Values above min; min itself only when inclusive. */
    public static IntVR above(int min, boolean inclusive) {
        return new IntVR(inclusive ? min : min + 1, Integer.MAX_VALUE);
    }

    /** Values greater than or equal to min. */
    public static IntVR ge(int min) {
        return above(min, true);
    }

    public boolean contains(int value) {
        return value >= min && value <= max;
    }

    @Override
    public boolean contains(Integer value) {
        return value != null && contains(value.intValue());
    }

    @Override
    public String describe() {
        boolean hasMin = min != Integer.MIN_VALUE;
        boolean hasMax = max != Integer.MAX_VALUE;
        if (hasMin && hasMax)
            return "[" + min + ", " + max + "]";
        if (hasMin)
            return ">= " + min;
        if (hasMax)
            return "<= " + max;
        return "any integer";
    }

    @Override
    public String toString() {
        return describe();
    }
}
