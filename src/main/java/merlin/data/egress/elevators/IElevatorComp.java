package merlin.data.egress.elevators;

import merlin.data.egress.geom.IEgressComp;

/**
 * A room or door that belongs to an elevator; it exists only as part of its elevator.
 */
public interface IElevatorComp extends IEgressComp {
}
