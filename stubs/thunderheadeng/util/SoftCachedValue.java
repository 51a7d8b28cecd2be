// Replacement for the maker's library class thunderheadeng.util.SoftCachedValue (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.function.Supplier;

/**
 * A lazily computed value held through a soft reference, so the garbage collector may drop it under
 * memory pressure; it is then recomputed on the next {@link #get(Supplier)}. Never saved: a
 * deserialized instance starts empty.
 */
public class SoftCachedValue<T> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient SoftReference<T> d_ref;

    /** Returns the cached value, computing and storing it with {@code compute} if there is none. */
    public synchronized T get(Supplier<? extends T> compute) {
        T value = d_ref == null ? null : d_ref.get();
        if (value == null) {
            value = compute.get();
            d_ref = value == null ? null : new SoftReference<>(value);
        }
        return value;
    }

    /** Drops the cached value so the next {@link #get(Supplier)} recomputes it. */
    public synchronized void clear() {
        d_ref = null;
    }

    /** A copy sharing the same cached value (if still present). */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized SoftCachedValue<T> clone() {
        try {
            SoftCachedValue<T> copy = (SoftCachedValue<T>) super.clone();
            T value = d_ref == null ? null : d_ref.get();
            copy.d_ref = value == null ? null : new SoftReference<>(value);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
