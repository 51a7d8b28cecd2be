/*
 * Reads a legacy elevator room from a serialized stream and swaps it for the current elevator room
 * type. readObject first ensures the door list is non-null. readResolve then builds the
 * replacement from the name, geometry and doors, and the inherited initData copies the remaining
 * settings. The interface methods below return null or false, or do nothing.
 */
package merlin.legacy.v0151.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.legacy.v0151.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;

/**
 * Legacy elevator room holding its elevator doors. Only kept for reading old files; it is
 * converted to the current elevator room on read.
 */
public class ElevatorRoom extends EgressRoom implements IEgressOccupiable {
	static final long serialVersionUID = 723492347132409L;

	/**
	 * Can read back as null from streams that lack this field; readObject patches that case.
	 */
	private List<ElevatorDoor> d_doors;

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// An empty list lets readResolve hand the doors to the constructor without a null check.
		if (d_doors == null) {
			d_doors = Collections.emptyList();
		}
	}

	/**
	 * Serialization calls a private readResolve only for its own class, so EgressRoom.readResolve
	 * is skipped here: the geometry goes to the new room as read, with no blockage groups removed.
	 */
	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.elevators.ElevatorRoom eroom = new merlin.data.egress.elevators.ElevatorRoom(
				getName(), d_geometry, d_doors);
		initData(eroom);
		return eroom;
	}

	@Override
	public UnitDouble getArea() {
		return null;
	}

	@Override
	public Occupancy getOccupancy() {
		return null;
	}

	@Override
	public boolean isWalkable(Point3d p) {
		return false;
	}

	@Override
	public boolean getOccupantsAllowed() {
		return false;
	}

	@Override
	public Set<EgressAgent> getOccupants() {
		return null;
	}

	@Override
	public Set<GotoWaypoint> getWaypoints() {
		return null;
	}

	@Override
	public IOccCount getCapacity() {
		return null;
	}

	@Override
	public void setCapacity(IOccCount capacity) {
	}

	@Override
	public boolean getCapacityEnabled() {
		return false;
	}

	@Override
	public void setCapacityEnabled(boolean capacityEnabled) {
	}

	@Override
	public Model getModel() {
		return null;
	}

	@Override
	public boolean isModelCached() {
		return false;
	}

	@Override
	public Set<String> getOccTags() {
		return null;
	}

}
