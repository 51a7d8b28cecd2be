// Replacement for the maker's library class thunderheadeng.util.TypeFilter (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.Arrays;

/** Accepts objects that are instances of at least one of the given types. Serializable. */
public class TypeFilter<T> extends APredicate<T> {
    private static final long serialVersionUID = 1L;

    private final Class<?>[] d_types;

    public TypeFilter(Class<?>... types) {
        d_types = types.clone();
    }

    @Override
    public boolean test(T obj) {
        for (Class<?> type : d_types) {
            if (type.isInstance(obj)) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeFilter<?> other && Arrays.equals(d_types, other.d_types);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(d_types);
    }

    @Override
    public String toString() {
        return "TypeFilter" + Arrays.toString(d_types);
    }
}
