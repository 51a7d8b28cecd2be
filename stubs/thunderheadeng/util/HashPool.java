// Replacement for the maker's library class thunderheadeng.util.HashPool (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A pool of shared instances: {@link #get(Object)} returns the pooled object equal to the given one,
 * adding the given one if no equal object is pooled yet, so equal values end up as one instance.
 */
public class HashPool<T> {
    private final Map<T, T> d_pool = new HashMap<>();

    /** The pooled instance equal to {@code obj}; {@code obj} itself becomes pooled if none is. Null gives null. */
    public synchronized T get(T obj) {
        if (obj == null) return null;
        T pooled = d_pool.putIfAbsent(obj, obj);
        return pooled != null ? pooled : obj;
    }
}
