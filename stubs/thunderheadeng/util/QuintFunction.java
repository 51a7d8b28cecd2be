// Replacement for the maker's library class thunderheadeng.util.QuintFunction (not served by any registry), written from its callers.
package thunderheadeng.util;

/** A function of five arguments. */
@FunctionalInterface
public interface QuintFunction<A, B, C, D, E, R> {
    R apply(A a, B b, C c, D d, E e);
}
