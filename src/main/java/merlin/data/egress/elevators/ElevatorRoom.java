/*
 * Represents one elevator level as a composite whose children are its `ElevatorDoor` objects. The
 * `d_doors` list drives `getChildren`, cloning, restoring and the forwarding of non-local
 * properties to the doors through `Composite`. The constructors connect each door to the room.
 * `readTopology` rebuilds the list from the connected doors when it is empty. The name falls back
 * to a label built from the floor's working Z. `getConnections` adds every room of the parent
 * elevator's floor-level map.
 */
package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.property.PropertyDefs;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;

public class ElevatorRoom extends EgressRoom implements IElevatorComp {
	static final long						serialVersionUID	= 723492347132409L;
	
	/**
	 * Carries every `EgressRoom` property except `ENABLED`. Because of this, `ENABLED` is not
	 * local, and `getProperty` and `setProperty` send it to the doors.
	 */
	public static final PropertyDefs<ElevatorRoom>	PROP_TYPES	=
			PropertyDefs.explicitProps(
					ElevatorRoom.class,
					List.of(EgressRoom.PROP_TYPES),
					EgressRoom.PROP_TYPES.props()
							.stream()
							.filter(Filters.reject(MerlinData.ENABLED)));
	@SkipDep
	private List<ElevatorDoor>				d_doors;
	
	public ElevatorRoom(EgressRoom room, Collection<ElevatorDoor> connectedDoors) {
		this(room.getName(), room.getModel(), connectedDoors);
	}
	
	public ElevatorRoom(
			String name,
			Model geometry,
			Collection<ElevatorDoor> connectedDoors) {
		super(name, geometry);
		// The caller's collection is copied, and each door is connected through the inherited
		// `EgressRoom` logic.
		d_doors = new ArrayList<>(connectedDoors);
		for (ElevatorDoor door : connectedDoors) {
			super.connectTo(door);
		}
	}
	
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
	
	@Override
	public void readTopology(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		super.readTopology(ois);
		// Runs after the superclass has read the connections, so `getDoors` already reflects them
		// when the list is refilled.
		if (d_doors.isEmpty()) {
			/* Rebuild the door list from the connected elevator doors. */
			d_doors = new ArrayList<>(MerlinUtil.filter(getDoors(), ElevatorDoor.class));
		}
	}
	
	@Override
	public String getName() {
		String name = super.getName();
		// An unnamed room reports a level label such as the localized "Level %s" with its floor's
		// Z in the model length unit, or "<Disconnected Level>" when there is no domain or no
		// matching floor.
		if (name == null) {
			MerlinData md = (MerlinData) getDomain();
			if (md != null) {
				Floor floor = ElevatorUtil.getFloor((MerlinData) getDomain(), this);
				if (floor != null) {
					Unit lu = md != null? md.getUnitSystem().getLength() : SI.METER;
					return String.format(
							Intl.intl("Level %s"),
							Global.format(floor.getWorkingZ().convert(lu)));
				}
			}
			return Intl.intl("<Disconnected Level>");
		}
		return name;
	}
	
	@Override
	public ElevatorRoom clone() {
		// Gives a deep clone with geometry and no clone map.
		return clone(true, true, null);
	}
	
	@Override
	public ElevatorRoom clone(
			boolean deep,
			boolean cloneGeom,
			Map<IMerlinObj, IMerlinObj> cloneMap) {
		ElevatorRoom clone = (ElevatorRoom) super.clone(deep, cloneGeom, cloneMap);
		// A deep clone gives each door its own clone, records the old-to-new pair when a map is
		// given, and connects it to the new room. A shallow clone shares the same door objects in
		// a new list.
		if (deep) {
			clone.d_doors = new ArrayList<>(d_doors.size());
			for (ElevatorDoor door : d_doors) {
				ElevatorDoor newDoor = (ElevatorDoor) door.clone();
				if (cloneMap != null) {
					cloneMap.put(door, newDoor);
				}
				clone.d_doors.add(newDoor);
				clone.connectTo(newDoor);
			}
		} else {
			clone.d_doors = new ArrayList<>(d_doors);
		}
		return clone;
	}
	
	@Override
	public Object getRestoreObj() {
		// The snapshot is shallow, so a later `restoreFrom` reattaches the very door instances
		// that were present when the snapshot was taken.
		return clone(false, true, null);
	}
	
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof ElevatorRoom)) {
			return;
		}
		ElevatorRoom er = (ElevatorRoom) obj;
		
		pauseUpdates();
		// Current doors are disconnected and removed as children before the superclass restore;
		// the snapshot's doors are then connected, added and adopted as the new list.
		for (ElevatorDoor oldDoor : getElevatorDoors()) {
			disconnectFrom(oldDoor);
			removeChild(oldDoor);
		}
		super.restoreFrom(obj);
		for (ElevatorDoor door : er.getElevatorDoors()) {
			connectTo(door);
			addChild(door);
		}
		d_doors = new ArrayList<>(er.getElevatorDoors());
		resumeUpdates();
	}
	
	public Collection<ElevatorDoor> getElevatorDoors() {
		// The view wraps the list present at call time; once `restoreFrom` or `clone` assigns a
		// new list, earlier views still show the old one.
		return Collections.unmodifiableCollection(d_doors);
	}
	
	@Override
	public boolean getOccupantsAllowed() {
		return false;
	}
	
	@Override
	public boolean getModificationsAllowed() {
		return false;
	}
	
	@Override
	public boolean isComposite() {
		return true;
	}
	
	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return getElevatorDoors();
	}
	
	@Override
	public PropertyDefs<ElevatorRoom> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	@Override
	public Set<Object> getPropTypes(int options) {
		// When `MerlinUtil.test(options, 1)` holds, only the room's own properties are returned.
		// Otherwise the doors' composite properties come first, followed by the local ones, in a
		// `LinkedHashSet` that keeps that order and drops duplicates.
		if (MerlinUtil.test(options, 1)) {
			return PROP_TYPES.props();
		} else {
			Set<Object> propTypes = Composite.getPropTypes(options, d_doors);
			propTypes = new LinkedHashSet<>(propTypes);
			propTypes.addAll(getPropTypes(1));
			return propTypes;
		}
	}
	
	@Override
	public Object getProperty(Object property) {
		// A property in the local set goes to the superclass; any other property, including
		// `ENABLED`, is read from or written to the doors.
		Set<Object> localTypes = getPropTypes(1);
		if (localTypes.contains(property)) {
			return super.getProperty(property);
		} else {
			return Composite.getProperty(property, d_doors);
		}
	}
	
	@Override
	public void setProperty(Object property, Object value) {
		Set<Object> localTypes = getPropTypes(1);
		if (localTypes.contains(property)) {
			super.setProperty(property, value);
		} else {
			Composite.setProperty(property, value, d_doors);
		}
	}
	
	@Override
	public Collection<? extends IEgressObj> getConnections() {
		List<IEgressObj> erTop = new ArrayList<>();
		erTop.addAll(super.getConnections());
		/* Add all rooms of the parent elevator */
		Elevator parentElevator = (Elevator) getParent();
		if (parentElevator != null) {
			for (ElevatorRoom elevatorRoom : parentElevator.getFloorLevelMap().values()) {
				erTop.add(elevatorRoom);
			}
		}
		return erTop;
	}
}
