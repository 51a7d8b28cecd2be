package merlin.data.stat;

import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import merlin.Intl;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;

/**
 * A value the simulation chooses by itself, e.g. the initial orientation of occupants leaving an
 * occupant source, which turns to the direction the first occupants walk. Until then it reads as
 * zero in its unit.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class AutoCurve implements ICurve {
	private static final long serialVersionUID = 1L;

	private final Unit d_unit;

	public AutoCurve(Unit unit) {
		// A null unit throws NullPointerException with the message "unit".
		d_unit = Objects.requireNonNull(unit, "unit");
	}

	@Override
	public UnitDouble getValue(Random rand) {
		// Every statistic reads as zero in the unit, so min, max and average agree, yet the curve
		// is not constant.
		return new UnitDouble(0, d_unit);
	}

	@Override
	public UnitDouble getAvg() {
		return new UnitDouble(0, d_unit);
	}

	@Override
	public UnitDouble getMin() {
		return new UnitDouble(0, d_unit);
	}

	@Override
	public UnitDouble getMax() {
		return new UnitDouble(0, d_unit);
	}

	/**
	 * Not a fixed value: the simulation decides it.
	 */
	@Override
	public boolean isConstant() {
		return false;
	}

	@Override
	public String format(Function<? super Unit, ? extends Unit> displayUnit) {
		return Intl.intl("Auto");
	}

	@Override
	public boolean equals(Object obj) {
		// Auto curves are equal only when their units are equal.
		return obj instanceof AutoCurve other && d_unit.equals(other.d_unit);
	}

	@Override
	public int hashCode() {
		// Built from the unit alone, matching equals.
		return 17 + d_unit.hashCode();
	}

	@Override
	public String toString() {
		return format();
	}
}
