// Replacement for the maker's library class thunderheadeng.util.IdentityHashSet (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.Collection;

/**
 * A set that compares elements by identity ({@code ==}); iteration order is unspecified (this one
 * keeps insertion order, as {@link LinkedIdentityHashSet} does).
 */
public class IdentityHashSet<E> extends LinkedIdentityHashSet<E> {
    private static final long serialVersionUID = 1L;

    public IdentityHashSet() {
    }

    public IdentityHashSet(int expectedSize) {
        super(expectedSize);
    }

    public IdentityHashSet(Collection<? extends E> elements) {
        super(elements);
    }
}
