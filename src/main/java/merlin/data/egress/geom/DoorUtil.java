package merlin.data.egress.geom;

import merlin.data.SimParams;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

public class DoorUtil {
	/* Chooses the door flow model from the simulation parameters. */
	public static IEgressFlowrate getFlowrate(
			SimParams sp,
			UnitDouble doorWidth) {
		// Queues with the density flag use density flow; queues alone use limited specific flow;
		// no queues means unlimited flow.
		if (sp.get(SimParams.USE_DOOR_QUEUES) && sp.get(SimParams.DOOR_FLOW_DENSITY_FLAG)) {
			return IEgressFlowrate.FROM_DENSITY;
		}
		else if (sp.get(SimParams.USE_DOOR_QUEUES)) {
			final UnitDouble specFlow;
			if (sp.get(SimParams.REACTIVE_STEERING)) {
				specFlow = sp.get(SimParams.SPECIFIC_FLOW_STEERING);
			}
			else {
				// Fixed specific flow used when reactive steering is off.
				specFlow = SIUS.newud(1.32, 12);
			}
			return new IEgressFlowrate.Limited(
					getFlowrate(specFlow, sp.get(SimParams.DOOR_BOUNDARY_LAYER), doorWidth));
		}
		else {
			return IEgressFlowrate.UNLIMITED;
		}
	}
	
	/** 
	 * Returns the rated flowrate for the door. The full door is not usable due to
	 * boundary layer effects, so a boundary layer on each side is removed from the
	 * door width.
	 * 
	 * @param sflowrate
	 *            specific flow
	 * @param doorBoundaryLayer
	 *            boundary layer width on one side
	 * @param doorWidth
	 *            full door width
	 * @return specific flow times the effective door width
	 */
	public static UnitDouble getFlowrate(
			UnitDouble sflowrate,
			UnitDouble doorBoundaryLayer,
			UnitDouble doorWidth) {
		// Both sides lose a boundary layer, so a 0.9 door with 0.15 layers keeps 0.6 of width.
		UnitDouble blayer = doorBoundaryLayer.scale(2.0);
		
		// Doors narrower than both layers together give zero flow, never negative.
		doorWidth = UnitDouble.max(doorWidth.sub(blayer), SIUS.newud(0.0, 0)); // Can't be less than 0
		
		return sflowrate.multiply(doorWidth);
	}
}
