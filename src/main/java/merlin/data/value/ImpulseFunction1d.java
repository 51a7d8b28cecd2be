package merlin.data.value;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import inferno.sim.occsource.IOccSourceFlowrate;

import merlin.Intl;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * A rate made of single impulses at given times, each adding one unit of the rate's integral; for
 * a flow rate, one occupant released at each time (e.g. the entry times of recorded occupants).
 * Between the impulses the rate is zero.
 */
@SuppressWarnings("rawtypes")
public class ImpulseFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	/**
	 * The unit of the rate, e.g. pers/s.
	 */
	public final Unit yUnit;
	/**
	 * The impulse times in ascending order; a time given twice is two impulses.
	 */
	public final UnitDouble[] times;

	public ImpulseFunction1d(Unit yUnit, UnitDouble... times) {
		this.yUnit = Objects.requireNonNull(yUnit, "yUnit");
		// Cloned and sorted, so the caller's array order does not matter and stays untouched; the
		// stable sort keeps equal times, and both count as impulses.
		UnitDouble[] sorted = times.clone();
		Arrays.sort(sorted, (a, b) -> a.compareTo(b));
		this.times = sorted;
	}

	/**
	 * A function with an impulse at each of the times, of a rate of the given unit type (see
	 * {@link merlin.unitsystem.UnitSystem}), e.g. 13 for a flow rate.
	 */
	public static ImpulseFunction1d toImpulseFunction(int unitType, List<UnitDouble> times) {
		// unitType picks the rate's unit through SIUS; the list's order does not matter since the
		// constructor sorts.
		return new ImpulseFunction1d(SIUS.unit(unitType), times.toArray(new UnitDouble[0]));
	}

	/**
	 * The impulse count and time span in display units, e.g. "25 impulses, 0.0 s to 62.5 s".
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String format(Function<? super Unit, ? extends Unit> displayUnit) {
		if (times.length == 0)
			return Intl.intl("No impulses");
		// Each end is shown in the display unit for its own stored unit.
		UnitDouble first = times[0], last = times[times.length - 1];
		return String.format(Intl.intl("%1$d impulses, %2$s to %3$s"), times.length,
				Global.format(first, displayUnit.apply(first.getUnit())),
				Global.format(last, displayUnit.apply(last.getUnit())));
	}

	/**
	 * Zero everywhere: impulses have no finite value, only an integral.
	 */
	@Override
	public DoubleUnaryOperator toInfernoFunction(Unit xUnit, Unit yUnit) {
		// Both units are ignored; toInfernoOccSourceFlowrate releases the occupants from the
		// times, not through this function.
		return new Function1dSim(new double[] { 0 }, new double[] { 0 });
	}

	/**
	 * One occupant released at each impulse time; the flow ends with the last one.
	 */
	@Override
	public IOccSourceFlowrate toInfernoOccSourceFlowrate(long seed) {
		// Times converted to seconds; e.g. impulses at 0 s, 2 s and 2 s give counts of 1 by 1 s
		// and 3 by 2 s.
		double[] secs = new double[times.length];
		for (int i = 0; i < times.length; ++i)
			secs[i] = times[i].getValue(Function1dUnits.TIME);
		return new OccFlowrate.Impulses(secs);
	}

	@Override
	public boolean equals(Object obj) {
		// yUnit takes part, so lists with the same times but different rate units are not equal.
		return obj instanceof ImpulseFunction1d other && yUnit.equals(other.yUnit) && Arrays.equals(times, other.times);
	}

	@Override
	public int hashCode() {
		return 31 * yUnit.hashCode() + Arrays.hashCode(times);
	}

	@Override
	public String toString() {
		return "ImpulseFunction1d" + Arrays.toString(times);
	}
}
