// Replacement for the maker's library class thunderheadeng.util.stat.StdNormCurve (not served by
// any registry), written from its callers.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A normal distribution of given mean and standard deviation, truncated to [min, max]: values
 * outside the bounds are drawn again. Immutable.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class StdNormCurve implements ICurve {
    private static final long serialVersionUID = 1L;

    private final UnitDouble d_min, d_max, d_mean, d_stdDev;

    public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
        d_min = Objects.requireNonNull(min, "min");
        d_max = Objects.requireNonNull(max, "max");
        d_mean = Objects.requireNonNull(mean, "mean");
        d_stdDev = Objects.requireNonNull(stdDev, "stdDev");
    }

    /** @return a value drawn from the truncated normal distribution, in the unit of the mean. */
    @Override
    public UnitDouble getValue(Random rand) {
        Unit unit = d_mean.getUnit();
        double mean = d_mean.getRawValue(), sd = Math.abs(d_stdDev.getValue(unit));
        double v = Curves.truncated(rand, d_min.getValue(unit), d_max.getValue(unit), z -> mean + sd * z, mean);
        return new UnitDouble(v, unit);
    }

    @Override
    public UnitDouble getAvg() {
        return d_mean;
    }

    public UnitDouble getStdDev() {
        return d_stdDev;
    }

    @Override
    public UnitDouble getMin() {
        return d_min;
    }

    @Override
    public UnitDouble getMax() {
        return d_max;
    }

    /** @return e.g. "Normal: mean 1.2, std. dev. 0.2, 0.8 - 1.6 m/s". */
    @Override
    public String format(Function<? super Unit, ? extends Unit> displayUnit) {
        Unit unit = displayUnit.apply(d_mean.getUnit());
        return "Normal: mean " + Curves.formatNoUnit(d_mean, unit) + ", std. dev. " + Curves.formatNoUnit(d_stdDev, unit)
                + ", " + Curves.formatNoUnit(d_min, unit) + " - " + Curves.format(d_max, unit);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StdNormCurve o && d_min.equals(o.d_min) && d_max.equals(o.d_max)
                && d_mean.equals(o.d_mean) && d_stdDev.equals(o.d_stdDev);
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_min, d_max, d_mean, d_stdDev);
    }

    @Override
    public String toString() {
        return format();
    }
}
