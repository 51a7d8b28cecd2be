package merlin.data.stat;

import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import merlin.Intl;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;

/**
 * A switched-off value, as older models stored e.g. a social distance that was not in use. It
 * reads as zero in its unit, which has no effect; loading an older model replaces it with the
 * current way of switching the feature off.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DisabledCurve implements ICurve {
	private static final long serialVersionUID = 1L;

	private final Unit d_unit;

	public DisabledCurve(Unit unit) {
		d_unit = Objects.requireNonNull(unit, "unit");
	}

	// Draws nothing from rand, so values drawn later from the same generator are the same as
	// without this curve.
	@Override
	public UnitDouble getValue(Random rand) {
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

	@Override
	public String format(Function<? super Unit, ? extends Unit> displayUnit) {
		return Intl.intl("Disabled");
	}

	// Curves in different units are not equal, even though both read as zero.
	@Override
	public boolean equals(Object obj) {
		return obj instanceof DisabledCurve other && d_unit.equals(other.d_unit);
	}

	// Depends only on the unit, as equals does.
	@Override
	public int hashCode() {
		return 29 + d_unit.hashCode();
	}

	@Override
	public String toString() {
		return format();
	}
}
