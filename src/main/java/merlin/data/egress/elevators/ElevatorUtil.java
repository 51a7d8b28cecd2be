package merlin.data.egress.elevators;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;

/**
 * Finds the floors that elevator levels serve. An elevator level (an elevator room) is not in a
 * floor itself; its floor is the floor of the rooms its doors open onto.
 */
public class ElevatorUtil {
	/**
	 * The floor of a room: for an elevator level, the floor it serves through its enabled doors;
	 * for any other room, the floor that contains it. Null when there is none.
	 */
	public static Floor getFloor(MerlinData md, EgressRoom room) {
		// Elevator levels take their floor from their doors, as they are not in a floor.
		if (room instanceof ElevatorRoom)
			return getFloor(md, (ElevatorRoom) room, false);
		return getContainingFloor(md, room);
	}

	/**
	 * The floor an elevator level serves through its enabled doors.
	 */
	public static Floor getFloor(MerlinData md, ElevatorRoom level) {
		return getFloor(md, level, false);
	}

	/**
	 * The floor an elevator level serves: that of the first door that leads to a room in a floor.
	 * 
	 * @param includeDisabled whether disabled doors count too; a disabled door counts with the
	 *            room it was last connected to
	 */
	public static Floor getFloor(MerlinData md, ElevatorRoom level, boolean includeDisabled) {
		// Null model or level gives null rather than failing.
		if (md == null || level == null)
			return null;
		for (ElevatorDoor door : level.getElevatorDoors()) {
			// Disabled doors are skipped unless asked for.
			if (!includeDisabled && !door.isEnabled())
				continue;
			// Doors are tried in list order; when they lead to different floors, the first found
			// wins.
			Floor floor = getFloor(md, level, door);
			if (floor != null)
				return floor;
		}
		return null;
	}

	/**
	 * The floor a door of an elevator level leads to: the floor of the room on the door's other
	 * side, or for a disabled door the room it was last connected to.
	 */
	public static Floor getFloor(MerlinData md, ElevatorRoom level, ElevatorDoor door) {
		if (md == null || door == null)
			return null;
		EgressRoom room = getOtherRoom(level, door);
		// The last connected room is used only for a disabled door without a room on its other
		// side.
		if (room == null && !door.isEnabled())
			room = door.getDisconnectedRoom();
		return room != null ? getContainingFloor(md, room) : null;
	}

	/**
	 * The room on the side of the door that is not the elevator level, when it is an ordinary room.
	 */
	private static EgressRoom getOtherRoom(ElevatorRoom level, ElevatorDoor door) {
		for (IEgressOccupiable room : new IEgressOccupiable[] { door.getRoom1(), door.getRoom2() }) {
			// Skips the level itself and any elevator room, so a door between two levels leads to
			// no floor.
			if (room != level && room instanceof EgressRoom && !(room instanceof ElevatorRoom))
				return (EgressRoom) room;
		}
		return null;
	}

	/**
	 * The nearest floor above obj in the model's hierarchy.
	 */
	private static Floor getContainingFloor(MerlinData md, Object obj) {
		if (md == null)
			return null;
		Object parent = md.hierarchy.getParent(obj);
		// Walks up until a floor or the top; null at the top gives null.
		while (parent != null && !(parent instanceof Floor))
			parent = md.hierarchy.getParent(parent);
		return (Floor) parent;
	}
}
