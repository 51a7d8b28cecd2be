/*
 * A waypoint action for occupant behaviors. It holds a target point, the room it sits in with that
 * room's surface normal, and an arrival radius, and exposes them through named display properties,
 * egress topology links and a drawable geometry. updateTopo snaps the point onto a room face found
 * around it. The link to the room is changed through setLocation(room, ...) and disconnectFrom.
 * getDestination wraps the waypoint in an inner Destination whose equality follows the waypoint's
 * location, radius, normal and room.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class GotoWaypoint extends NamedMerlinObj implements IBehaviorAction, IEgressObj, IDestinationAction,
		IDirectDependent<MerlinData>
{
	// required for serializable
	static final long serialVersionUID = 1L;

	public static final DisplayProp<Point3d> PROP_LOC;
	public static final DisplayProp<UnitDouble> PROP_ARRIVE_RADIUS;
	public static final PropertyDefs<GotoWaypoint> PROP_TYPES;

	static {
		// The location property has a zero-point default and empty label and description text;
		// markWrapperProps below flags it apart from the other properties.
		PROP_LOC = DisplayProps
			.build("WaypointGoal.LOC", Point3d.class, new Point3d(), "", "").attrToProp();
		// The default arrival radius is 1.5 metres; the value carries its own unit, so
		// getWaypointGeom converts it with getValue where a plain length is needed.
		PROP_ARRIVE_RADIUS = DisplayProps
			.build("WaypointGoal.ARRIVE_RADIUS", new UnitDouble(1.5, SI.METER), Intl.intl("Arrival Radius"), "", 0) //$NON-NLS-1$
			.attrMarkScenarioSupported().attrToProp();
		PROP_TYPES = new PropertyDefs<>(GotoWaypoint.class, List.of(), MerlinData.VISIBILITY, NAME, PROP_LOC,
				PROP_ARRIVE_RADIUS);
		PROP_TYPES.markWrapperProps(PROP_LOC);
	}

	private boolean d_visible = true;

	/**
	 * Coordinates are in Geometry.LENGTH_UNIT, as both format and getWaypointGeom treat them.
	 */
	private Point3d d_location;

	// arrival radius
	private UnitDouble d_arriveRadius;

	// destination room.
	@SkipDep
	private transient IEgressOccupiable d_room;

	// room normal
	private Vector3d d_normal;

	private static final Color BASE_COLOR = Color.RED;

	@Override public boolean mustBeLast() {
		return false;
	}

	@Override public boolean isTerminal() {
		return false;
	}

	@Override public boolean isImmediate() {
		return false;
	}

	/**
	 * Room and normal are stored as given; no connectTo call is made here, unlike in
	 * setLocation(room, ...).
	 */
	public GotoWaypoint(String name, Point3d loc, IEgressOccupiable room, Vector3d roomNormal, UnitDouble arriveRad) {
		super(name);
		d_location = loc;
		d_room = room;
		d_normal = roomNormal;

		d_arriveRadius = arriveRad;
	}

	/**
	 * Returns the stored name, which may be null, while getName fills in a generated one.
	 */
	@Override public String getSetName() {
		return super.getName();
	}

	/**
	 * With no stored name, one is built from the location, e.g. a point at (2, 3.5, 0) becomes
	 * "Goto (2.0, 3.5, 0.0)" followed by the display unit.
	 */
	@Override public String getName() {
		String name = super.getName();
		if (name == null) {
			name = String.format(Intl.intl("Goto %s"), format(d_location)); //$NON-NLS-1$
		}
		return name;
	}

	/**
	 * Converts each coordinate from the model length unit to the current display unit and prints
	 * it with one decimal.
	 */
	private static String format(Point3d p) {
		Unit su = Geometry.LENGTH_UNIT;
		Unit du = MerlinUtil.getDisplayUnitSupplier(0).apply(Geometry.LENGTH_UNIT);
		return String.format("(%.1f, %.1f, %.1f) %s", UnitDouble.convert(p.x, su, du), //$NON-NLS-1$
			UnitDouble.convert(p.y, su, du), UnitDouble.convert(p.z, su, du), du.toString());
	}

	@Override public boolean isVisible() {
		return d_visible;
	}

	/**
	 * The visibility event fires only when the value actually flips.
	 */
	@Override public void setVisible(boolean visible) {
		if (d_visible != visible) {
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}

	/**
	 * A waypoint is a single point, so A* projection and the shared point are both the location,
	 * whatever the arguments.
	 */
	@Override public Point3d astarProject(IEgressObj obj, Point3d p) {
		return d_location;
	}

	@Override public Point3d astarGetSharedPt(IEgressObj adj) {
		return d_location;
	}

	/**
	 * Only a Behavior group may hold this action.
	 */
	public boolean accept(MerlinData md, Composite<?> group) {
		return group instanceof Behavior;
	}

	/**
	 * The room field is transient, so it is written here instead; readTopology must read back
	 * exactly this one object.
	 */
	@Override public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(d_room);
	}

	@Override public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_room = (IEgressOccupiable) ois.readObject();
	}

	@Override public void connectTo(IEgressObj conn) {
		if (conn instanceof IEgressOccupiable) {
		}
	}

	/**
	 * Dropping the current room resets the normal to +Z; calls naming any other object are
	 * ignored.
	 */
	@Override public void disconnectFrom(IEgressObj conn) {
		if (conn == d_room) {
			d_room = null;
			d_normal = GeomConstants.VEC3D_ZPOS;
			changedEvt();
		}
	}

	@Override @SuppressWarnings("unchecked") public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] { IEgressOccupiable.class };
	}

	@Override public Collection<? extends IEgressObj> getConnections() {
		return d_room == null ? Collections.EMPTY_LIST : Arrays.asList(d_room);
	}

	/**
	 * Reports an open slot, for any requested type, exactly when no room is attached.
	 */
	@Override public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return d_room == null;
	}

	/**
	 * Probes for a room along a tiny vertical segment from 1e-6 above to 1e-6 below the point. On
	 * a hit, the waypoint adopts that room and its face normal, moves to the point found and fires
	 * a change; on a miss nothing changes. It returns true either way.
	 */
	@Override public boolean updateTopo() {
		GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) getDomain(),
			new Point3d(d_location.x, d_location.y, d_location.z + 1e-6),
			new Point3d(d_location.x, d_location.y, d_location.z - 1e-6), 1);
		if (room != null) {
			d_room = room.room;
			d_normal = room.faceNormal;
			d_location = room.p;
			changedEvt();
		}
		return true;
	}

	/**
	 * Builds a new Destination on each call; destinations from the same waypoint still compare
	 * equal, because equals reads the enclosing waypoint's fields.
	 */
	@Override public IDestination getDestination() {
		return new Destination();
	}

	@Override public Object getRestoreObj() {
		return clone();
	}

	/**
	 * Copies the name, radius, location, normal and visibility but not the room, then fires a
	 * topology event and a general change event between pauseUpdates and resumeUpdates.
	 */
	@Override public void restoreFrom(Object obj) {
		if (!(obj instanceof GotoWaypoint)) {
			return;
		}

		GotoWaypoint wg = (GotoWaypoint) obj;
		pauseUpdates();
		super.setName(wg.getName());
		d_arriveRadius = wg.d_arriveRadius;
		d_location = wg.d_location;
		d_normal = wg.d_normal;
		d_visible = wg.d_visible;

		changedEvt(MerlinData.TOPOLOGY);
		changedEvt();
		resumeUpdates();
	}

	public class Destination implements IDestination {

		/**
		 * Two destinations match when their waypoints share location, radius, normal and room (the
		 * room compared null-safely), even if the waypoints are different objects.
		 */
		@Override public boolean equals(Object obj) {
			return obj == this
					|| ((obj instanceof Destination && ((Destination) obj).getWaypoint().d_location.equals(d_location)
							&& ((Destination) obj).getWaypoint().d_arriveRadius.equals(d_arriveRadius)
							&& ((Destination) obj).getWaypoint().d_normal.equals(d_normal)
							&& Objects.equals(((Destination) obj).getWaypoint().d_room, d_room)));
		}

		/**
		 * Combines the same four fields that equals compares, so equal destinations get equal
		 * hashes.
		 */
		@Override public int hashCode() {
			return 0xFA9832F ^ (d_location.hashCode() + d_arriveRadius.hashCode() + d_normal.hashCode() + Objects.hashCode(d_room));
		}

		protected GotoWaypoint getWaypoint() {
			return GotoWaypoint.this;
		}

		/**
		 * Null means reachable, i.e. the source is connected to this waypoint; otherwise the
		 * returned object builds a critical error that names the source and points at this
		 * waypoint.
		 */
		@Override public IUnreachable getUnreachable(IEgressComp source) {
			if (MerlinUtil.isConnected(source, GotoWaypoint.this)) {
				return null;
			} else {
				return new IUnreachable() {
					@Override public SimError getError(IMerlinObj source) {
						String name = MerlinUtil.getName(source);
						return new SimError(SimError.Level.CRITICAL,
								String.format(Intl.intl("\"%s\" cannot reach the next waypoint."), name),
								String.format(Intl.intl("Move \"%s,\" move the next waypoint, or connect their rooms."), name),
								source, GotoWaypoint.this);
					}
				};
			}
		}

		@Override public Collection<? extends IEgressComp> getExitComponents() {
			return d_room == null ? Collections.EMPTY_LIST : Arrays.asList(d_room);
		}

	}

	@Override public PropertyDefs<GotoWaypoint> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	/**
	 * Unknown properties answer NOT_SUPPORTED rather than null.
	 */
	@Override public Object getProperty(Object property) {
		if (property == NAME) {
			return getName();
		} else if (property == MerlinData.VISIBILITY) {
			return isVisible();
		} else if (property == PROP_LOC) {
			return getLocation();
		} else if (property == PROP_ARRIVE_RADIUS) {
			return getArriveRadius();
		} else {
			return ICompElement.NOT_SUPPORTED;
		}
	}

	/**
	 * Each matching key goes through its setter, so the change checks and events there apply;
	 * unknown keys are ignored.
	 */
	@Override public <T> void setProperty(Object property, T value) {
		if (property == NAME) {
			setName((String) value);
		}
		if (property == MerlinData.VISIBILITY) {
			setVisible((Boolean) value);
		}
		if (property == PROP_LOC) {
			setLocation((Point3d) value);
		}
		if (property == PROP_ARRIVE_RADIUS) {
			setArriveRadius((UnitDouble) value);
		}
	}

	public Point3d getLocation() {
		return d_location;
	}

	/**
	 * A plain move keeps the room and normal, and fires a topology event and a general change
	 * event only if the point differs.
	 */
	public void setLocation(Point3d loc) {
		if (!d_location.equals(loc)) {
			pauseUpdates();
			d_location = loc;
			changedEvt(MerlinData.TOPOLOGY);
			changedEvt();
			resumeUpdates();
		}
	}

	/**
	 * Moves to a point in a given room. Connections are changed only while the waypoint belongs to
	 * a domain; the location and normal are always replaced and a change event always fires.
	 */
	protected void setLocation(IEgressOccupiable room, Vector3d roomNorm, Point3d loc) {
		d_location = loc;
		d_normal = roomNorm;

		if (room != d_room) {
			// new room.
			if (getDomain() != null) {
				if (d_room != null) {
					d_room.disconnectFrom(this);
					// This clears d_room and resets the normal to +Z, so the given normal is stored
					// again afterwards; the new room is assigned after this.
					this.disconnectFrom(d_room);
					d_normal = roomNorm;
				}
				if (room != null) {
					room.connectTo(this);
				}
			}
			// Assigned last, so that the disconnectFrom call above still sees the old room as
			// d_room.
			d_room = room;
		}
		changedEvt();
	}

	public IEgressOccupiable getRoom() {
		return d_room;
	}

	public Vector3d getRoomNorm() {
		return d_normal;
	}

	public UnitDouble getArriveRadius() {
		return d_arriveRadius;
	}

	/**
	 * A value equal to the current one is ignored and fires no event.
	 */
	public void setArriveRadius(UnitDouble arriveRad) {
		if (!d_arriveRadius.equals(arriveRad)) {
			d_arriveRadius = arriveRad;
			changedEvt();
		}
	}

	@Override public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getWaypointGeom());
	}

	/**
	 * The radius is passed as a plain number in the model length unit.
	 */
	public IGeom getWaypointGeom() {
		return new RoomLocationGeometry(d_room, d_normal, d_location, d_arriveRadius.getValue(Geometry.LENGTH_UNIT));
	}

	@Override public void setGeom(IGeomNode geom) {
		setGeom(geom.flatten().getLocalGeom());
	}

	/**
	 * A RoomLocationGeometry sets the radius, room, normal and point together; a bare Point moves
	 * only the point and keeps the room; any other geometry is ignored.
	 */
	public void setGeom(IGeom geom) {
		if (geom instanceof RoomLocationGeometry) {
			RoomLocationGeometry wgeom = (RoomLocationGeometry) geom;
			pauseUpdates();
			setArriveRadius(new UnitDouble(wgeom.radius, Geometry.LENGTH_UNIT));
			setLocation(wgeom.room, wgeom.normal, wgeom.location);
			resumeUpdates();
		} else if (geom instanceof Point) {
			Point p = (Point) geom;
			setLocation(p.loc);
		}
	}

	/**
	 * Draws the waypoint geometry with black edges of width 2, red faces and black vertices of
	 * size 8.
	 */
	@Override public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IGeomNode geom = getGeom();
		PropsBuilder gprops = new PropsBuilder();
		// edges
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		// surface display
		gprops.add(new IPrimProps.Face(BASE_COLOR, null, 0));
		// vertices
		gprops.add(new IPrimProps.Vertex(Color.BLACK, 8.0));

		return new DisplayGeom(geom, gprops);
	}

	private int surrogateHashCode() {
		int hash = 7;
		hash = 31 * hash + theUtil.hashCode(getLocation());
		hash = 31 * hash + theUtil.hashCode(getArriveRadius());
		hash = 31 * hash + theUtil.hashCode(isVisible());
		return hash;
	}

	/**
	 * Compares the stored name (null-safe), the location and the arrival radius; room, normal and
	 * visibility play no part.
	 */
	public boolean surrogateEquals(Object comparable) {
		if (comparable == this) {
			return true;
		} else if (comparable == null || getClass() != comparable.getClass()) {
			return false;
		} else {
			final GotoWaypoint comparableWP = (GotoWaypoint) comparable;
			return (Objects.equals(getSetName(), comparableWP.getSetName()) && getLocation().equals(comparableWP.getLocation())
					&& getArriveRadius().equals(comparableWP.getArriveRadius()));
		}
	}

	/**
	 * Dependency callback linking the waypoint to the room that contains it.
	 */
	private static final DepCallback<MerlinData, GotoWaypoint, IEgressOccupiable, IEgressOccupiable> ROOM_CALLBACK = Dependencies
		.newDependencyContainedBy(IEgressOccupiable.class);

	public void takeDepSnapshot(DepList<MerlinData> deps) {
		deps.add(this, d_room, GotoWaypoint.ROOM_CALLBACK);
	}
}
