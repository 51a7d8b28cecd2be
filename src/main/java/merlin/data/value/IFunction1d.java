package merlin.data.value;

import java.io.Serializable;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import inferno.sim.occsource.IOccSourceFlowrate;

import thunderheadeng.units.UnitDouble;

/**
 * A function of one variable with units, e.g. an occupant's speed as a function of density, or an
 * occupant source's flow rate as a function of time. Saved with the model; immutable.
 */
@SuppressWarnings("rawtypes")
public interface IFunction1d extends Serializable {
	/**
	 * A short description of the function for property tables.
	 *
	 * @param displayUnit maps a stored unit to the unit to show it in (e.g. m to ft)
	 */
	String format(Function<? super Unit, ? extends Unit> displayUnit);

	/**
	 * The function for the simulator: it takes x in xUnit and gives y in yUnit.
	 */
	DoubleUnaryOperator toInfernoFunction(Unit xUnit, Unit yUnit);

	/**
	 * For a flow rate of occupants over time: the flow that releases the occupants in a
	 * simulation. The seed fixes the release times of randomized functions.
	 */
	IOccSourceFlowrate toInfernoOccSourceFlowrate(long seed);

	/**
	 * For a flow rate of occupants over time: the number of occupants released from time zero up
	 * to maxTime, with the release times the seed gives.
	 */
	default int getMaxNumOccs(long seed, UnitDouble maxTime) {
		// maxTime is converted to seconds first; e.g. a constant 1 pers/s up to 60 s gives 60.
		return toInfernoOccSourceFlowrate(seed).getMaxCount(maxTime.getValue(Function1dUnits.TIME));
	}
}
