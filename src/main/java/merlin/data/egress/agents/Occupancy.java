package merlin.data.egress.agents;

import merlin.data.egress.geom.IEgressOccupiable;

/**
 * The occupants of a room or corridor at the time it is asked.
 */
public class Occupancy {
	/**
	 * The room or corridor asked about; fixed when made.
	 */
	private final IEgressOccupiable d_room;

	public Occupancy(IEgressOccupiable room) {
		d_room = room;
	}
}
