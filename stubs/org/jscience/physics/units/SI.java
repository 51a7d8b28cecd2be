// Replacement for the old JScience 3 class org.jscience.physics.units.SI (not served by any
// registry), written from the project's callers. The units are those of JScience 4
// (javax.measure.unit.SI), wrapped in this package's Unit.
package org.jscience.physics.units;

import javax.measure.quantity.Angle;
import javax.measure.quantity.Duration;
import javax.measure.quantity.Length;
import javax.measure.quantity.Mass;

/** Units of the International System (SI) and the SI prefixes. */
public final class SI {
    private SI() {
    }

    public static final Unit<Length> METER = new Unit<>(javax.measure.unit.SI.METER);
    public static final Unit<Duration> SECOND = new Unit<>(javax.measure.unit.SI.SECOND);
    public static final Unit<Angle> RADIAN = new Unit<>(javax.measure.unit.SI.RADIAN);
    public static final Unit<Mass> KILOGRAM = new Unit<>(javax.measure.unit.SI.KILOGRAM);

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static javax.measure.unit.Unit measure(Unit<?> unit) {
        return unit.getMeasureUnit();
    }

    /** @return the unit one hundredth of the given unit, e.g. CENTI(METER) is a centimeter. */
    @SuppressWarnings("unchecked")
    public static <Q> Unit<Q> CENTI(Unit<Q> unit) {
        return new Unit<>(javax.measure.unit.SI.CENTI(measure(unit)));
    }

    /** @return the unit one thousandth of the given unit, e.g. MILLI(METER) is a millimeter. */
    @SuppressWarnings("unchecked")
    public static <Q> Unit<Q> MILLI(Unit<Q> unit) {
        return new Unit<>(javax.measure.unit.SI.MILLI(measure(unit)));
    }
}
