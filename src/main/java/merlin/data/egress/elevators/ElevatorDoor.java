/*
 * Models a door of an elevator whose enabled flag gates how it behaves. When disabled, it is
 * hidden, and it accepts connections and reports open spots only toward `ElevatorRoom` objects.
 * When it sits between a plain room and an elevator room, a disconnect request never detaches the
 * elevator side. Removing the plain room records that room in `d_disconnectedRoom`. The `ENABLED`
 * property is answered here, and every other property is passed to the superclass.
 */
package merlin.data.egress.elevators;

import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.PropertyDefs;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.EventChannel;

public class ElevatorDoor extends EgressDoor implements IElevatorComp {
	static final long	serialVersionUID	= 234111234908734L;
	
	/**
	 * Extends the `EgressDoor` definitions with `ENABLED`, which the static block then marks as a
	 * wrapper property.
	 */
	public static final PropertyDefs<ElevatorDoor> PROP_TYPES = new PropertyDefs<>(
			ElevatorDoor.class,
			EgressDoor.PROP_TYPES,
			MerlinData.ENABLED);
	private boolean		d_enabled			= true; // DEFAULT VALUE
	/**
	 * Set only by `disconnectFrom`, copied by `restoreFrom`, and read through
	 * `getDisconnectedRoom`.
	 */
	@SkipDep
	private EgressRoom	d_disconnectedRoom;
	
	static {
		PROP_TYPES.markWrapperProps(MerlinData.ENABLED);
	}
	
	public ElevatorDoor(EgressDoor door) {
		// `forceAsExit` is always false for a converted door, while the name, both rooms, both
		// edges and the boundary come from the source door.
		this(
				door.getName(),
				false,
				door.getRoom1(),
				door.getRoom2(),
				door.getEdge1(),
				door.getEdge2(),
				door.getBoundary());
	}
	
	public ElevatorDoor(
			String name,
			boolean forceAsExit,
			IEgressOccupiable comp1,
			IEgressOccupiable comp2,
			LineSeg3D attachedEdge1,
			LineSeg3D attachedEdge2,
			Point3d[] boundary) {
		super(name, forceAsExit, comp1, comp2, attachedEdge1, attachedEdge2, boundary);
	}
	
	@Override
	public void restoreFrom(Object obj) {
		// Restoring from any other type is silently ignored.
		if (!(obj instanceof ElevatorDoor)) {
			return;
		}
		ElevatorDoor door = (ElevatorDoor) obj;
		
		pauseUpdates();
		super.restoreFrom(obj);
		// Assigned directly rather than through `setEnabled`, so restoring fires no enabled-change
		// event of its own.
		d_enabled = door.isEnabled();
		d_disconnectedRoom = door.getDisconnectedRoom();
		resumeUpdates();
	}
	
	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// A disabled door still answers for elevator-room types. For example,
		// `hasOpenSpots(ElevatorRoom.class)` defers to the superclass, while
		// `hasOpenSpots(EgressRoom.class)` returns false.
		return (ElevatorRoom.class.isAssignableFrom(type) || isEnabled())
				&& super.hasOpenSpots(type);
	}
	
	@Override
	public void connectTo(IEgressObj obj) {
		// A disabled door silently drops every connection request except one from an
		// `ElevatorRoom`.
		if (obj instanceof ElevatorRoom || isEnabled()) {
			super.connectTo(obj);
		}
	}
	
	@Override
	public void disconnectFrom(IEgressObj obj) {
		// If both rooms are elevator rooms, every disconnect passes through. Otherwise an
		// elevator-room request is ignored, and a plain room is remembered before it is detached.
		if (!(getRoom1() instanceof ElevatorRoom && getRoom2() instanceof ElevatorRoom)) {
			if (obj instanceof ElevatorRoom) {
				return;
			} else if (obj instanceof EgressRoom) {
				d_disconnectedRoom = (EgressRoom) obj;
			}
		}
		super.disconnectFrom(obj);
	}
	
	@Override
	public void setWidth(double width) {
		// no width on an elevator
	}
	
	@Override
	public boolean isVisible() {
		return d_enabled && super.isVisible();
	}
	
	@Override
	public boolean isEnabled() {
		return d_enabled;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// The event names visibility and topology as well, because the flag feeds both `isVisible`
		// and the connection gates.
		if (enabled != d_enabled) {
			d_enabled = enabled;
			changedEvt(MerlinData.VISIBILITY,
					MerlinData.ENABLED,
					EventChannel.EVT_GENERAL,
					MerlinData.TOPOLOGY);
		}
	}
	
	@Override
	public boolean getModificationsAllowed() {
		return false;
	}
	
	@Override
	public PropertyDefs<ElevatorDoor> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}
	
	@Override
	public Object getProperty(Object prop) {
		if (prop == MerlinData.ENABLED) {
			return isEnabled();
		} else {
			return super.getProperty(prop);
		}
	}
	
	@Override
	public void setProperty(Object property, Object value) {
		if (property == MerlinData.ENABLED) {
			// The value must be a `Boolean`; a null value fails when it is unboxed.
			setEnabled((Boolean) value);
		} else {
			super.setProperty(property, value);
		}
	}
	
	public EgressRoom getDisconnectedRoom() {
		return d_disconnectedRoom;
	}
}
