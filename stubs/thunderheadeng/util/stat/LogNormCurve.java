// Replacement for the maker's library class thunderheadeng.util.stat.LogNormCurve (not served by
// any registry), written from its callers.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A log-normal distribution truncated to [min, max]. The mean and standard deviation given are
 * those of the values themselves (not of their logarithm), in the values' unit; values outside
 * the bounds are drawn again. Immutable.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class LogNormCurve implements ICurve {
    private static final long serialVersionUID = 1L;

    private final UnitDouble d_min, d_max, d_mean, d_stdDev;

    public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
        d_min = Objects.requireNonNull(min, "min");
        d_max = Objects.requireNonNull(max, "max");
        d_mean = Objects.requireNonNull(mean, "mean");
        d_stdDev = Objects.requireNonNull(stdDev, "stdDev");
    }

    /**
     * @return exp(mu + sigma * N(0,1)), with sigma^2 = ln(1 + sd^2/mean^2) and
     *         mu = ln(mean) - sigma^2/2 so that the values have the given mean and standard
     *         deviation, truncated to [min, max]; in the unit of the mean. A mean that is not
     *         positive gives the mean clamped to [min, max].
     */
    @Override
    public UnitDouble getValue(Random rand) {
        Unit unit = d_mean.getUnit();
        double mean = d_mean.getRawValue(), sd = Math.abs(d_stdDev.getValue(unit));
        double min = d_min.getValue(unit), max = d_max.getValue(unit);
        if (!(mean > 0))
            return new UnitDouble(Curves.clamp(mean, Math.min(min, max), Math.max(min, max)), unit);
        double sigma2 = Math.log(1 + (sd * sd) / (mean * mean));
        double sigma = Math.sqrt(sigma2), mu = Math.log(mean) - 0.5 * sigma2;
        double v = Curves.truncated(rand, min, max, z -> Math.exp(mu + sigma * z), mean);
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

    /** @return e.g. "Log-normal: mean 1.2, std. dev. 0.2, 0.8 - 1.6 m/s". */
    @Override
    public String format(Function<? super Unit, ? extends Unit> displayUnit) {
        Unit unit = displayUnit.apply(d_mean.getUnit());
        return "Log-normal: mean " + Curves.formatNoUnit(d_mean, unit) + ", std. dev. "
                + Curves.formatNoUnit(d_stdDev, unit) + ", " + Curves.formatNoUnit(d_min, unit) + " - "
                + Curves.format(d_max, unit);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LogNormCurve o && d_min.equals(o.d_min) && d_max.equals(o.d_max)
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
