// Replacement for the maker's library class thunderheadeng.util.MutableInt (not served by any registry), written from its callers.
package thunderheadeng.util;

/** A mutable int, e.g. a counter updated from inside a lambda. */
public class MutableInt {
    public int val;

    public MutableInt() {
        this(0);
    }

    public MutableInt(int val) {
        this.val = val;
    }

    /** Returns the current value, then increments it (like {@code val++}). */
    public int postInc() {
        return val++;
    }

    @Override
    public String toString() {
        return Integer.toString(val);
    }
}
