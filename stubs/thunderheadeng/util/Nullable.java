// Replacement for the maker's library class thunderheadeng.util.Nullable (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A holder for a value that may itself be null. Wrapped in an Optional it tells "no value"
 * (empty Optional) apart from "the value null" (Optional of a Nullable holding null).
 */
public final class Nullable<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Nullable<?> NULL = new Nullable<>(null);

    public final T val;

    private Nullable(T val) {
        this.val = val;
    }

    public static <T> Nullable<T> of(T val) {
        return val == null ? getNull() : new Nullable<>(val);
    }

    @SuppressWarnings("unchecked")
    public static <T> Nullable<T> getNull() {
        return (Nullable<T>) NULL;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Nullable<?> other && Objects.equals(val, other.val);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(val);
    }

    @Override
    public String toString() {
        return "Nullable[" + val + "]";
    }

    private Object readResolve() {
        return val == null ? NULL : this;
    }
}
