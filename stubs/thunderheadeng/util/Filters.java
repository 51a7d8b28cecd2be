// Replacement for the maker's library class thunderheadeng.util.Filters (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Ready-made filters (predicates). The accept-all / reject-all filters are the shared constants of
 * {@link Predicates}, so they can be recognised by identity. The membership filters are
 * serializable when their collection is.
 */
public final class Filters {
    private Filters() {}

    /** Accepts everything; the same instance as {@link Predicates#alwaysTrue()}. */
    public static <T> Predicate<T> acceptAll() {
        return Predicates.alwaysTrue();
    }

    /** Accepts everything; the class only fixes the type. Same instance as {@link #acceptAll()}. */
    public static <T> Predicate<T> acceptAll(Class<T> type) {
        return Predicates.alwaysTrue();
    }

    /** Rejects everything; the same instance as {@link Predicates#alwaysFalse()}. */
    public static <T> Predicate<T> rejectAll() {
        return Predicates.alwaysFalse();
    }

    /** Rejects everything; the class only fixes the type. Same instance as {@link #rejectAll()}. */
    public static <T> Predicate<T> rejectAll(Class<T> type) {
        return Predicates.alwaysFalse();
    }

    /** Rejects everything; the same instance as {@link Predicates#alwaysFalse()}. */
    public static <T> Predicate<T> alwaysFalse() {
        return Predicates.alwaysFalse();
    }

    /** Accepts the members of {@code objs} (as decided by its own {@code contains}); the collection is not copied. */
    public static <T> Predicate<T> accept(Collection<? extends T> objs) {
        return new InCollection<>(objs, true);
    }

    /** Accepts the members of {@code objs}; the class only fixes the type. */
    public static <T> Predicate<T> accept(Collection<?> objs, Class<T> type) {
        return new InCollection<>(objs, true);
    }

    /** Accepts exactly the given objects (compared with {@code equals}). */
    @SafeVarargs
    public static <T> Predicate<T> accept(T... objs) {
        return new InCollection<>(Arrays.asList(objs.clone()), true);
    }

    /** Rejects the members of {@code objs} (as decided by its own {@code contains}); the collection is not copied. */
    public static <T> Predicate<T> reject(Collection<? extends T> objs) {
        return new InCollection<>(objs, false);
    }

    /** Rejects exactly the given objects (compared with {@code equals}). */
    @SafeVarargs
    public static <T> Predicate<T> reject(T... objs) {
        return new InCollection<>(Arrays.asList(objs.clone()), false);
    }

    /**
     * Remembers the result of {@code filter} for each object tested (by identity), so the filter is
     * evaluated at most once per object.
     */
    public static <T> Predicate<T> cache(Predicate<? super T> filter) {
        Map<Object, Boolean> results = new IdentityHashMap<>();
        return t -> {
            synchronized (results) {
                Boolean r = results.get(t);
                if (r == null) {
                    r = filter.test(t);
                    results.put(t, r);
                }
                return r;
            }
        };
    }

    /** Tests membership in a collection; accepts members, or non-members when {@code accept} is false. */
    private static final class InCollection<T> extends APredicate<T> {
        private static final long serialVersionUID = 1L;
        private final Collection<?> d_objs;
        private final boolean d_accept;

        InCollection(Collection<?> objs, boolean accept) {
            d_objs = Objects.requireNonNull(objs);
            d_accept = accept;
        }

        @Override
        public boolean test(T t) {
            return d_objs.contains(t) == d_accept;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof InCollection<?> other && other.d_accept == d_accept && other.d_objs.equals(d_objs);
        }

        @Override
        public int hashCode() {
            return d_objs.hashCode() ^ (d_accept ? 1 : 0);
        }

        @Override
        public String toString() {
            return (d_accept ? "accept" : "reject") + d_objs;
        }
    }
}
