package merlin.data.egress.agents;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * The occupants of a room or corridor at the time it is asked: how many there are on how much
 * floor area.
 */
public class Occupancy {
	private final IEgressOccupiable d_room;

	public Occupancy(IEgressOccupiable room) {
		d_room = room;
	}

	public IEgressOccupiable getRoom() {
		return d_room;
	}

	public int getNumOccs() {
		return d_room.getOccupants().size();
	}

	public UnitDouble getArea() {
		return d_room.getArea();
	}

	/**
	 * Occupants per unit area; zero for a room without area.
	 */
	public double getDensity() {
		double area = getArea().getValue(SIUS.unit(4));
		return area > 0.0 ? getNumOccs() / area : 0.0;
	}
}
