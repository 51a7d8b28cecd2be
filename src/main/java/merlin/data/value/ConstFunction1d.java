package merlin.data.value;

import java.util.Objects;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import inferno.sim.occsource.IOccSourceFlowrate;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * A function with the same value everywhere, e.g. a constant flow rate of 1 pers/s.
 */
@SuppressWarnings("rawtypes")
public class ConstFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	public final UnitDouble val;

	public ConstFunction1d(UnitDouble val) {
		this.val = Objects.requireNonNull(val, "val");
	}

	/**
	 * The value in the display unit, e.g. "1.0 pers/s".
	 */
	@Override
	public String format(Function<? super Unit, ? extends Unit> displayUnit) {
		return Global.format(val, displayUnit.apply(val.getUnit()));
	}

	/**
	 * A single point: Function1dSim keeps its y on both sides, so every x gives the value; xUnit
	 * plays no part.
	 */
	@Override
	public DoubleUnaryOperator toInfernoFunction(Unit xUnit, Unit yUnit) {
		return new Function1dSim(new double[] { 0 }, new double[] { val.getValue(yUnit) });
	}

	/**
	 * Occupants come steadily at the rate from time zero on, without end (none for a rate of zero).
	 */
	@Override
	public IOccSourceFlowrate toInfernoOccSourceFlowrate(long seed) {
		// The cast holds because toInfernoFunction always returns a Function1dSim. The rate is
		// read in occupants per second: e.g. 1 pers/s gives 10 occupants by 10 s, and a rate of
		// zero or below ends the flow at time zero. The seed plays no part.
		return new OccFlowrate.Rate((Function1dSim) toInfernoFunction(Function1dUnits.TIME, Function1dUnits.FLOW_RATE));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConstFunction1d other && val.equals(other.val);
	}

	@Override
	public int hashCode() {
		return val.hashCode();
	}

	@Override
	public String toString() {
		return "ConstFunction1d[" + val + "]";
	}
}
