// Replacement for the maker's library class thunderheadeng.util.Pair (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** An immutable pair of values; equal when both values are equal. Held by saved model objects. */
public class Pair<T1, T2> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final T1 v1;
    public final T2 v2;

    public Pair(T1 v1, T2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Pair<?, ?> other)) return false;
        return Objects.equals(v1, other.v1) && Objects.equals(v2, other.v2);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(v1) + Objects.hashCode(v2);
    }

    @Override
    public String toString() {
        return "(" + v1 + ", " + v2 + ")";
    }
}
