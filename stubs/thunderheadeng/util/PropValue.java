// Replacement for the maker's library class thunderheadeng.util.PropValue (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A property value shown by an editor for a selection of objects: either one value shared by
 * all of them (possibly null) or "non-uniform" when they disagree.
 */
public final class PropValue<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final PropValue<?> NON_UNIFORM = new PropValue<>(false, null);

    private final boolean d_uniform;
    private final T d_val;

    private PropValue(boolean uniform, T val) {
        d_uniform = uniform;
        d_val = val;
    }

    /** A uniform value (which may be null). */
    public static <T> PropValue<T> of(T val) {
        return new PropValue<>(true, val);
    }

    @SuppressWarnings("unchecked")
    public static <T> PropValue<T> nonUniform() {
        return (PropValue<T>) NON_UNIFORM;
    }

    public boolean isUniform() {
        return d_uniform;
    }

    /** @return the shared value, or null when the value is non-uniform. */
    public T get() {
        return d_val;
    }

    private Object readResolve() {
        return d_uniform ? this : NON_UNIFORM;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PropValue<?> other && d_uniform == other.d_uniform && Objects.equals(d_val, other.d_val);
    }

    @Override
    public int hashCode() {
        return (d_uniform ? 1 : 0) * 31 + Objects.hashCode(d_val);
    }

    @Override
    public String toString() {
        return d_uniform ? String.valueOf(d_val) : "<non-uniform>";
    }
}
