// Replacement for the maker's library class thunderheadeng.util.stat.UniformCurve (not served by
// any registry), written from its callers.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A uniform distribution between a minimum and a maximum. Immutable. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class UniformCurve implements ICurve {
    private static final long serialVersionUID = 1L;

    private final UnitDouble d_min, d_max;

    public UniformCurve(UnitDouble min, UnitDouble max) {
        d_min = Objects.requireNonNull(min, "min");
        d_max = Objects.requireNonNull(max, "max");
    }

    /** @return a value drawn uniformly from [min, max], in the unit of min. */
    @Override
    public UnitDouble getValue(Random rand) {
        Unit unit = d_min.getUnit();
        double min = d_min.getRawValue(), max = d_max.getValue(unit);
        return new UnitDouble(min + rand.nextDouble() * (max - min), unit);
    }

    /** @return (min + max) / 2, in the unit of min. */
    @Override
    public UnitDouble getAvg() {
        Unit unit = d_min.getUnit();
        return new UnitDouble(0.5 * (d_min.getRawValue() + d_max.getValue(unit)), unit);
    }

    @Override
    public UnitDouble getMin() {
        return d_min;
    }

    @Override
    public UnitDouble getMax() {
        return d_max;
    }

    /** @return e.g. "Uniform: 0.8 - 1.2 m/s". */
    @Override
    public String format(Function<? super Unit, ? extends Unit> displayUnit) {
        Unit unit = displayUnit.apply(d_min.getUnit());
        return "Uniform: " + Curves.formatNoUnit(d_min, unit) + " - " + Curves.format(d_max, unit);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UniformCurve other && d_min.equals(other.d_min) && d_max.equals(other.d_max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_min, d_max);
    }

    @Override
    public String toString() {
        return format();
    }
}
