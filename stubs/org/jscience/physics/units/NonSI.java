// Replacement for the old JScience 3 class org.jscience.physics.units.NonSI (not served by any
// registry), written from the project's callers. The units are those of JScience 4
// (javax.measure.unit.NonSI), wrapped in this package's Unit.
package org.jscience.physics.units;

import javax.measure.quantity.Angle;
import javax.measure.quantity.Dimensionless;
import javax.measure.quantity.Duration;
import javax.measure.quantity.Length;
import javax.measure.quantity.Mass;

/** Common units outside the SI (English units, percent, degrees, minutes). */
public final class NonSI {
    private NonSI() {
    }

    public static final Unit<Dimensionless> PERCENT = new Unit<>(javax.measure.unit.NonSI.PERCENT);
    public static final Unit<Length> FOOT = new Unit<>(javax.measure.unit.NonSI.FOOT);
    public static final Unit<Length> INCH = new Unit<>(javax.measure.unit.NonSI.INCH);
    public static final Unit<Angle> DEGREE_ANGLE = new Unit<>(javax.measure.unit.NonSI.DEGREE_ANGLE);
    public static final Unit<Duration> MINUTE = new Unit<>(javax.measure.unit.NonSI.MINUTE);
    public static final Unit<Mass> POUND = new Unit<>(javax.measure.unit.NonSI.POUND);
}
