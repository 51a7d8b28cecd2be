// Replacement for the maker's library class thunderheadeng.util.TriFunction (not served by any registry), written from its callers.
package thunderheadeng.util;

/** A function of three arguments. */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {
    R apply(A a, B b, C c);
}
