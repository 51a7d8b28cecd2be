// Replacement for the maker's library class thunderheadeng.util.TriConsumer (not served by any registry), written from its callers.
package thunderheadeng.util;

/** A consumer of three arguments. */
@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
