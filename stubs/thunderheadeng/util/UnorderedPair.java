// Replacement for the maker's library class thunderheadeng.util.UnorderedPair (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair whose order does not matter: (a, b) equals (b, a) and both hash alike. Used as a map key
 * for pairs of objects and to record object pairs already being compared in cyclic equality checks.
 */
public class UnorderedPair<T1, T2> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final T1 v1;
    public final T2 v2;

    public UnorderedPair(T1 v1, T2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof UnorderedPair<?, ?> other)) return false;
        return (Objects.equals(v1, other.v1) && Objects.equals(v2, other.v2))
                || (Objects.equals(v1, other.v2) && Objects.equals(v2, other.v1));
    }

    @Override
    public int hashCode() {
        // symmetric in the two values
        return Objects.hashCode(v1) + Objects.hashCode(v2);
    }

    @Override
    public String toString() {
        return "{" + v1 + ", " + v2 + "}";
    }
}
