// Replacement for the maker's library class thunderheadeng.util.APredicate (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Base class for predicates that can be saved with the model: it is {@link Serializable}, and the
 * predicates made by {@link #and}, {@link #or} and {@link #negate} are serializable too (as long as
 * the combined predicates are).
 */
public abstract class APredicate<T> implements Predicate<T>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public Predicate<T> and(Predicate<? super T> other) {
        Objects.requireNonNull(other);
        return new And<>(this, other);
    }

    @Override
    public Predicate<T> or(Predicate<? super T> other) {
        Objects.requireNonNull(other);
        return new Or<>(this, other);
    }

    @Override
    public Predicate<T> negate() {
        return new Not<>(this);
    }

    private static final class And<T> extends APredicate<T> {
        private static final long serialVersionUID = 1L;
        private final Predicate<? super T> d_a, d_b;

        And(Predicate<? super T> a, Predicate<? super T> b) {
            d_a = a;
            d_b = b;
        }

        @Override
        public boolean test(T t) {
            return d_a.test(t) && d_b.test(t);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof And<?> other && d_a.equals(other.d_a) && d_b.equals(other.d_b);
        }

        @Override
        public int hashCode() {
            return 31 * d_a.hashCode() + d_b.hashCode();
        }
    }

    private static final class Or<T> extends APredicate<T> {
        private static final long serialVersionUID = 1L;
        private final Predicate<? super T> d_a, d_b;

        Or(Predicate<? super T> a, Predicate<? super T> b) {
            d_a = a;
            d_b = b;
        }

        @Override
        public boolean test(T t) {
            return d_a.test(t) || d_b.test(t);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Or<?> other && d_a.equals(other.d_a) && d_b.equals(other.d_b);
        }

        @Override
        public int hashCode() {
            return 37 * d_a.hashCode() + d_b.hashCode();
        }
    }

    private static final class Not<T> extends APredicate<T> {
        private static final long serialVersionUID = 1L;
        private final Predicate<? super T> d_p;

        Not(Predicate<? super T> p) {
            d_p = p;
        }

        @Override
        public boolean test(T t) {
            return !d_p.test(t);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Not<?> other && d_p.equals(other.d_p);
        }

        @Override
        public int hashCode() {
            return ~d_p.hashCode();
        }
    }
}
