// Replacement for the maker's library class thunderheadeng.util.Predicates (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.function.Predicate;

/**
 * The constant predicates and their recognition. {@link #alwaysTrue()} and {@link #alwaysFalse()}
 * each return one shared, serializable instance (also after deserialization), so callers can tell
 * a constant filter apart with {@link #alwaysTrue(Predicate)} / {@link #alwaysFalse(Predicate)}
 * and skip work.
 */
public final class Predicates {
    private Predicates() {}

    /** A constant predicate; one instance per value. */
    private static final class Const extends APredicate<Object> {
        private static final long serialVersionUID = 1L;
        private final boolean d_value;

        private Const(boolean value) {
            d_value = value;
        }

        @Override
        public boolean test(Object t) {
            return d_value;
        }

        @Override
        public Predicate<Object> and(Predicate<? super Object> other) {
            return d_value ? cast(other) : this;
        }

        @Override
        public Predicate<Object> or(Predicate<? super Object> other) {
            return d_value ? this : cast(other);
        }

        @Override
        public Predicate<Object> negate() {
            return d_value ? FALSE : TRUE;
        }

        @Override
        public String toString() {
            return d_value ? "alwaysTrue" : "alwaysFalse";
        }

        private Object readResolve() {
            return d_value ? TRUE : FALSE;
        }
    }

    private static final Const TRUE = new Const(true);
    private static final Const FALSE = new Const(false);

    @SuppressWarnings("unchecked")
    private static <T> Predicate<T> cast(Predicate<?> p) {
        return (Predicate<T>) p;
    }

    /** The predicate accepting everything. */
    public static <T> Predicate<T> alwaysTrue() {
        return cast(TRUE);
    }

    /** The predicate rejecting everything. */
    public static <T> Predicate<T> alwaysFalse() {
        return cast(FALSE);
    }

    /** Whether {@code p} is the constant accept-everything predicate. */
    public static boolean alwaysTrue(Predicate<?> p) {
        return p == TRUE;
    }

    /** Whether {@code p} is the constant reject-everything predicate. */
    public static boolean alwaysFalse(Predicate<?> p) {
        return p == FALSE;
    }

    /** Both predicates must accept; constant predicates are folded away. */
    public static <T> Predicate<T> and(Predicate<? super T> a, Predicate<? super T> b) {
        if (a == FALSE || b == FALSE) return alwaysFalse();
        if (a == TRUE) return cast(b);
        if (b == TRUE) return cast(a);
        if (a instanceof APredicate<?> && b instanceof APredicate<?>) {
            // keep the combination serializable
            return ((APredicate<T>) cast(a)).and(b);
        }
        return t -> a.test(t) && b.test(t);
    }
}
