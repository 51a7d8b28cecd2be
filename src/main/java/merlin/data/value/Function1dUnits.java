package merlin.data.value;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import merlin.unitsystem.SIUS;

/**
 * The units flow-rate functions are read in for the simulator.
 */
@SuppressWarnings("rawtypes")
final class Function1dUnits {
	/**
	 * Holds constants only, so it is never instantiated.
	 */
	private Function1dUnits() {
	}

	/** Time, the x of a flow rate. */
	static final Unit TIME = SI.SECOND;
	/** Occupants per second, the y of a flow rate. */
	static final Unit FLOW_RATE = SIUS.unit(13);
}
