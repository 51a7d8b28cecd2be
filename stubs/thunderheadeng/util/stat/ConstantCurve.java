// Replacement for the maker's library class thunderheadeng.util.stat.ConstantCurve (not served by
// any registry), written from its callers.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A "distribution" that always gives the same value. Immutable. */
public class ConstantCurve<T extends UnitDouble> implements ICurve {
    private static final long serialVersionUID = 1L;

    private final T d_value;

    public ConstantCurve(T value) {
        d_value = Objects.requireNonNull(value, "value");
    }

    /** @return the constant value. */
    public T getValue() {
        return d_value;
    }

    /** @return the constant value (the random source is not used). */
    @Override
    public T getValue(Random rand) {
        return d_value;
    }

    @Override
    public T getAvg() {
        return d_value;
    }

    @Override
    public T getMin() {
        return d_value;
    }

    @Override
    public T getMax() {
        return d_value;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    /** @return the value in the display unit, e.g. "1.19 m/s". */
    @Override
    @SuppressWarnings("rawtypes")
    public String format(Function<? super Unit, ? extends Unit> displayUnit) {
        return Curves.format(d_value, displayUnit.apply(d_value.getUnit()));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ConstantCurve<?> other && d_value.equals(other.d_value);
    }

    @Override
    public int hashCode() {
        return d_value.hashCode();
    }

    @Override
    public String toString() {
        return format();
    }
}
