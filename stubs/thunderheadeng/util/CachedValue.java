// Replacement for the maker's library class thunderheadeng.util.CachedValue (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * A lazily computed value that can be cleared and recomputed. The cached value is never saved:
 * a deserialized instance starts empty.
 */
public class CachedValue<T> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient T d_value;
    private transient boolean d_valid;

    /** Returns the cached value, computing and storing it with {@code compute} if there is none. */
    public synchronized T get(Supplier<? extends T> compute) {
        if (!d_valid) {
            T value = compute.get();
            d_value = value;
            d_valid = true;
        }
        return d_value;
    }

    /** Stores {@code value} as the cached value. */
    public synchronized void set(T value) {
        d_value = value;
        d_valid = true;
    }

    /** Drops the cached value so the next {@link #get(Supplier)} recomputes it. */
    public synchronized void clear() {
        d_value = null;
        d_valid = false;
    }

    /** A copy holding the same cached value (if any). */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized CachedValue<T> clone() {
        try {
            return (CachedValue<T>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
