// Replacement for the maker's library interface thunderheadeng.util.stat.ICurve (not served by
// any registry), written from its callers.
package thunderheadeng.util.stat;

import java.util.function.Function;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A continuous distribution of a quantity with a unit ("curve"), e.g. an occupant's maximum
 * speed: constant, uniform, (truncated) normal or log-normal.
 */
public interface ICurve extends IDistributedVal<UnitDouble> {
    /** @return the mean of the distribution. */
    UnitDouble getAvg();

    /** @return the smallest value the distribution gives. */
    UnitDouble getMin();

    /** @return the largest value the distribution gives. */
    UnitDouble getMax();

    /** @return whether the distribution always gives one value (its minimum equals its maximum). */
    @Override
    default boolean isConstant() {
        return getMin().compareTo(getMax()) == 0;
    }

    /**
     * @param displayUnit maps a stored unit to the unit to show it in (e.g. m to ft)
     * @return a short description of the distribution in display units, e.g. "1.19 m/s" or
     *         "Uniform: 0.8 - 1.2 m/s".
     */
    @SuppressWarnings("rawtypes")
    default String format(Function<? super Unit, ? extends Unit> displayUnit) {
        Unit unit = displayUnit.apply(getAvg().getUnit());
        return String.format("Mean: %s, Min: %s, Max: %s", Curves.format(getAvg(), unit),
                Curves.format(getMin(), unit), Curves.format(getMax(), unit));
    }

    /** @return a short description of the distribution in its own units. */
    default String format() {
        return format(u -> u);
    }
}
