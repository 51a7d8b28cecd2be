// Replacement for the old JScience 3 class org.jscience.physics.units.Unit (not served by any
// registry), written from the project's callers. A unit wraps a JScience 4 unit
// (javax.measure.unit.Unit), which does the unit algebra, conversions and formatting.
package org.jscience.physics.units;

import java.io.Serializable;

import javax.measure.converter.UnitConverter;

/**
 * A physical unit. The type parameter names the quantity measured (e.g.
 * javax.measure.quantity.Length); it is only a compile-time tag.
 */
public class Unit<Q> implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The dimensionless unit (the unit of pure numbers). */
    public static final Unit<javax.measure.quantity.Dimensionless> ONE = new Unit<>(javax.measure.unit.Unit.ONE);

    private final javax.measure.unit.Unit<?> d_unit;

    /** Wraps the given JScience 4 unit. */
    public Unit(javax.measure.unit.Unit<?> unit) {
        if (unit == null)
            throw new NullPointerException("unit");
        d_unit = unit;
    }

    /** @return the wrapped JScience 4 unit. */
    public javax.measure.unit.Unit<?> getMeasureUnit() {
        return d_unit;
    }

    /** @return the product of this unit and another, e.g. METER.multiply(METER) is an area. */
    public Unit<?> multiply(Unit<?> that) {
        return new Unit<>(d_unit.times(that.d_unit));
    }

    /** @return the quotient of this unit and another, e.g. METER.divide(SECOND) is a speed. */
    public Unit<?> divide(Unit<?> that) {
        return new Unit<>(d_unit.divide(that.d_unit));
    }

    /** @return this unit raised to an integer power, e.g. METER.pow(2) is an area. */
    public Unit<?> pow(int n) {
        return new Unit<>(d_unit.pow(n));
    }

    /**
     * @return a unit of the same dimension as this (standard) unit but told apart by its own
     *         symbol, e.g. ONE.alternate("pers") counts persons.
     */
    public <A> Unit<A> alternate(String symbol) {
        return new Unit<>(d_unit.alternate(symbol));
    }

    /** @return whether values of this unit can be converted to the other unit. */
    public boolean isCompatible(Unit<?> that) {
        return d_unit.isCompatible(that.d_unit);
    }

    /** @return the converter from this unit to the other; throws if they are not compatible. */
    public UnitConverter getConverterTo(Unit<?> that) {
        return d_unit.getConverterTo(that.d_unit);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Unit<?> other && d_unit.equals(other.d_unit);
    }

    @Override
    public int hashCode() {
        return d_unit.hashCode();
    }

    /** @return the unit's symbol, e.g. "m", "s", "m/s", "%". */
    @Override
    public String toString() {
        return d_unit.toString();
    }
}
