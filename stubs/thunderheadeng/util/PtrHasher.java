// Replacement for the maker's library class thunderheadeng.util.PtrHasher (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;

/** Identity hashing: objects are equal only when they are the same object. */
public class PtrHasher<T> implements IHasher<T>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int hash(T obj) {
        return System.identityHashCode(obj);
    }

    @Override
    public boolean equals(T a, T b) {
        return a == b;
    }
}
