// Replacement for the maker's library class thunderheadeng.util.IHasher (not served by any registry), written from its callers.
package thunderheadeng.util;

/** Defines the hash code and equality a hash container uses for its elements. */
public interface IHasher<T> {
    int hash(T obj);

    boolean equals(T a, T b);
}
