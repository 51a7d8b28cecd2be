// Replacement for the maker's library class thunderheadeng.units.UnitDouble (not served by any
// registry), written from its callers.
package thunderheadeng.units;

import java.io.Serializable;
import java.util.Locale;

import org.jscience.physics.units.Unit;

/**
 * An immutable number with its unit, e.g. 1.5 m or 30 s. The value keeps the unit it was made
 * with; conversions to other units are done by the unit (JScience).
 *
 * @param <Q> the quantity measured (a compile-time tag only, as in Unit)
 */
public class UnitDouble<Q> implements Comparable<UnitDouble<?>>, Serializable {
    private static final long serialVersionUID = 1L;

    private final double d_value;
    private final Unit<Q> d_unit;

    public UnitDouble(double value, Unit<Q> unit) {
        if (unit == null)
            throw new NullPointerException("unit");
        d_value = value;
        d_unit = unit;
    }

    /** @return the value converted from unit {@code from} to unit {@code to}. */
    public static double convert(double value, Unit<?> from, Unit<?> to) {
        if (from == to || from.equals(to))
            return value;
        return from.getConverterTo(to).convert(value);
    }

    /** @return a UnitDouble in unit {@code to} holding the value given in unit {@code from}. */
    public static <R> UnitDouble<R> from(double value, Unit<?> from, Unit<R> to) {
        return new UnitDouble<>(convert(value, from, to), to);
    }

    /** @return the smaller of two values (the first one if equal). */
    public static <T extends UnitDouble<?>> T min(T a, T b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    /** @return the larger of two values (the first one if equal). */
    public static <T extends UnitDouble<?>> T max(T a, T b) {
        return a.compareTo(b) >= 0 ? a : b;
    }

    /** @return the unit the value is stored in. */
    public Unit<Q> getUnit() {
        return d_unit;
    }

    /** @return the stored number, in {@link #getUnit()}. */
    public double getRawValue() {
        return d_value;
    }

    /** @return the stored number, in {@link #getUnit()}. */
    public double getValueNoUnit() {
        return d_value;
    }

    /** @return the value expressed in the given unit. */
    public double getValue(Unit<?> unit) {
        return convert(d_value, d_unit, unit);
    }

    /** @return the value expressed in the given unit. */
    public double get(Unit<?> unit) {
        return getValue(unit);
    }

    /** @return this value expressed in the given unit. */
    public <R> UnitDouble<R> convert(Unit<R> unit) {
        return new UnitDouble<>(getValue(unit), unit);
    }

    /** @return this + other, in this value's unit. */
    public UnitDouble<Q> add(UnitDouble<?> other) {
        return new UnitDouble<>(d_value + other.getValue(d_unit), d_unit);
    }

    /** @return this - other, in this value's unit. */
    public UnitDouble<Q> sub(UnitDouble<?> other) {
        return new UnitDouble<>(d_value - other.getValue(d_unit), d_unit);
    }

    /** @return |this - other|, the distance between the two values, in this value's unit. */
    public UnitDouble<Q> diff(UnitDouble<?> other) {
        return sub(other).abs();
    }

    /** @return this value times a plain factor, in this value's unit. */
    public UnitDouble<Q> scale(double factor) {
        return new UnitDouble<>(d_value * factor, d_unit);
    }

    /** @return the product of the two values, in the product of their units (e.g. m * m = m^2). */
    public UnitDouble<?> multiply(UnitDouble<?> other) {
        return new UnitDouble<>(d_value * other.d_value, d_unit.multiply(other.d_unit));
    }

    /** @return |this|. */
    public UnitDouble<Q> abs() {
        return d_value < 0 ? new UnitDouble<>(-d_value, d_unit) : this;
    }

    /** Compares the quantities (the other value is converted into this value's unit). */
    @Override
    public int compareTo(UnitDouble<?> other) {
        return Double.compare(d_value, other.getValue(d_unit));
    }

    /** @return whether this is greater than other by more than tol (tol in this value's unit). */
    public boolean gt(UnitDouble<?> other, double tol) {
        return d_value > other.getValue(d_unit) + tol;
    }

    /**
     * @return whether the two quantities differ by at most tol (tol in this value's unit; the
     *         other value is converted into this value's unit); false for null.
     */
    public boolean epsilonEquals(UnitDouble<?> other, double tol) {
        return other != null && Math.abs(d_value - other.getValue(d_unit)) <= tol;
    }

    /** Two values are equal when they have the same unit and the same number. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        return obj instanceof UnitDouble<?> other && Double.compare(d_value, other.d_value) == 0
                && d_unit.equals(other.d_unit);
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(d_value) + d_unit.hashCode();
    }

    /** @return e.g. "1.5 m"; a dimensionless value shows the number only. */
    @Override
    public String toString() {
        String unit = d_unit.toString();
        String num = formatNumber(d_value);
        return unit.isEmpty() ? num : num + " " + unit;
    }

    /** @return the number with up to 6 decimals and no trailing zeros. */
    static String formatNumber(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return Double.toString(v);
        if (v != 0 && Math.abs(v) < 1e-4)
            return Double.toString(v);
        String s = String.format(Locale.ROOT, "%.6f", v);
        if (s.indexOf('.') >= 0) {
            s = s.replaceAll("0+$", "");
            if (s.endsWith("."))
                s = s.substring(0, s.length() - 1);
        }
        return s.equals("-0") ? "0" : s;
    }
}
