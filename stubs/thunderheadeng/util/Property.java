// Replacement for the maker's library class thunderheadeng.util.Property (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * The value of a property read from one or more objects: a value, "not supported" (no object
 * has the property) or "non-uniform" (the objects disagree).
 */
public final class Property<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private enum State { VALUE, NOT_SUPPORTED, NON_UNIFORM }

    private static final Property<?> NOT_SUPPORTED = new Property<>(State.NOT_SUPPORTED, null);
    private static final Property<?> NON_UNIFORM = new Property<>(State.NON_UNIFORM, null);

    private final State d_state;
    private final T d_val;

    private Property(State state, T val) {
        d_state = state;
        d_val = val;
    }

    /** A supported, uniform value (which may be null). */
    public static <T> Property<T> of(T val) {
        return new Property<>(State.VALUE, val);
    }

    @SuppressWarnings("unchecked")
    public static <T> Property<T> notSupported() {
        return (Property<T>) NOT_SUPPORTED;
    }

    @SuppressWarnings("unchecked")
    public static <T> Property<T> nonUniform() {
        return (Property<T>) NON_UNIFORM;
    }

    /** @return false only for {@link #notSupported()}. */
    public boolean isSupported() {
        return d_state != State.NOT_SUPPORTED;
    }

    /** @return whether this holds a single value (supported and not non-uniform). */
    public boolean isUniform() {
        return d_state == State.VALUE;
    }

    /** @return the value, or null when there is no single value. */
    public T get() {
        return d_val;
    }

    /** @return the value, or the given one when there is no single value. */
    public T orElse(T other) {
        return d_state == State.VALUE ? d_val : other;
    }

    /** @return the value, or the supplied one when there is no single value. */
    public T orElseGet(Supplier<? extends T> other) {
        return d_state == State.VALUE ? d_val : other.get();
    }

    private Object readResolve() {
        return d_state == State.NOT_SUPPORTED ? NOT_SUPPORTED : d_state == State.NON_UNIFORM ? NON_UNIFORM : this;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Property<?> other && d_state == other.d_state && Objects.equals(d_val, other.d_val);
    }

    @Override
    public int hashCode() {
        return d_state.hashCode() * 31 + Objects.hashCode(d_val);
    }

    @Override
    public String toString() {
        return d_state == State.VALUE ? String.valueOf(d_val) : d_state.name();
    }
}
