/*
 * Represents a spot where an occupant arrives in a room. Location, room normal, radius,
 * orientation and priority are kept in a property set, and the target links to at most one
 * occupiable room. Writes through set skip unchanged values and raise a topology event for
 * topology props. setLocation and updateTopo attach the room, and setLocation also calls connectTo
 * and disconnectFrom on the rooms when the target has a domain. The target is drawn as circle
 * geometry with an orientation line; its location and orientation handles produce new geometry
 * objects, which setGeom writes back.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.IOrientable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.Inter2D;
import merlin.util.Dependencies;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * Defines a location and orientation for an occupant entering a room.
 */
public class OccTarget extends NamedMerlinObj implements Serializable, IEgressObj, IOrientable, ISurrogate, IDirectDependent<MerlinData>
{
	private static final long serialVersionUID = 1L;

	/** A property to mark that it has an effect on the topology. */
	public static class TopologyProp<T> extends IPropertySet.Prop<T> {
		public TopologyProp(Object key, T defVal) {
			super(key, defVal);
		}
	}

	/**
	 * Because this is a TopologyProp, set raises MerlinData.TOPOLOGY in addition to the prop's own
	 * event whenever the location changes.
	 */
	public static final TopologyProp<Point3d> LOCATION = new TopologyProp<>(128448899, new Point3d(0, 0, 0));

	/** The neutral direction of the normal for the room where this occupant target is. */
	public static final IPropertySet.Prop<Vector3d> ROOM_NORMAL = new IPropertySet.Prop<>(92873722, new Vector3d(0, 0, 1));
	public static final IPropertySet.Prop<UnitDouble> RADIUS = new IPropertySet.Prop<>(199365103, new UnitDouble(0.5, SI.METER));
	public static final DisplayProp<UnitDouble> ORIENT = DisplayProps.build(37401378, new UnitDouble(0, NonSI.DEGREE_ANGLE), Intl.intl("Orientation"), "<html>" + Intl
			.intl("The orientation of the occupant when they occupy this target.<br>This is an angle relative to the +X axis."), 7)
			.attrMarkScenarioSupported().attrToProp();

	/** A user property that can be used to describe the priority of this target compared to other targets. */
	public static final DisplayProp<Double> PRIORITY = DisplayProps.build(121055651, 0d, Intl.intl("Priority"), "<html>" + Intl.intl(
			"Defines a priority that can optionally be used by occupants to prioritize some<br>targets over others.")).attrMarkScenarioSupported().attrToProp();

	/**
	 * Built from every public static prop declared on this class, plus the name, visibility,
	 * enabled and tags keys.
	 */
	public static final PropertyDefs<OccTarget> PROPS = new PropertyDefs<>(OccTarget.class, List.of(),
			IPropertySet.getAllDeclaredPublicStaticProps(OccTarget.class), new Object[] { NamedMerlinObj.NAME, MerlinData.VISIBILITY, MerlinData.ENABLED, MerlinData.TAGS });
	static {
		PROPS.markWrapperProps(MerlinData.ENABLED, LOCATION);
		TagsUtil.registerTagsDependency(PROPS);
	}

	/**
	 * Transient and skipped for dependencies: serialization carries the room through writeTopology
	 * and readTopology, and takeDepSnapshot adds the room dependency explicitly.
	 */
	@SkipDep
	private transient IEgressOccupiable d_room;
	/** The property values of this occupant target. */
	private PropertySet d_props;

	/**
	 * Held outside d_props, so setProperty and getProperty route these flags through their own
	 * setters and getters.
	 */
	private boolean d_visible = true, d_enabled = true;

	/**
	 * Creates a new occupant target.
	 * 
	 * @param name
	 *            Name of this occupant target.
	 */
	public OccTarget(String name) {
		super(name);
		d_props = new PropertySet();
	}

	/**
	 * Creates a copy of this occupant target that is not connected to a room.
	 */
	@Override
	public OccTarget clone() {
		OccTarget clone = (OccTarget) super.clone();
		// The property set is cloned so that edits to the copy do not reach this target's props;
		// the room is cleared, leaving the copy unattached.
		clone.d_props = d_props.clone();
		clone.d_room = null;
		return clone;
	}

	/**
	 * Gets the {@link IEgressOccupiable} room this occupant target is a part of.
	 */
	public IEgressOccupiable getRoom() {
		return d_room;
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(d_room);
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_room = (IEgressOccupiable) ois.readObject();
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof OccTarget))
			return;
		OccTarget other = (OccTarget) obj;
		// Events fired while updates are paused are batched, so listeners see the topology and
		// general changes together after resumeUpdates.
		pauseUpdates();
		setName(other.getName());
		// The other target's property set is adopted by reference rather than cloned. The room is
		// not restored here, because it is carried by topology serialization instead.
		d_props = other.d_props;
		d_enabled = other.d_enabled;
		d_visible = other.d_visible;
		changedEvt(MerlinData.TOPOLOGY);
		changedEvt();
		resumeUpdates();
	}

	public boolean surrogateEquals(Object comparable) {
		if (comparable == this)
			return true;
		if (comparable == null || !getClass().equals(comparable.getClass()))
			return false;

		OccTarget other = (OccTarget) comparable;
		// Compares name, location, orientation, radius, priority and tags. Room, room normal,
		// enabled and visible are not part of the comparison.
		return getName().equals(other.getName())
				&& get(LOCATION).equals((Tuple3d) other.get(LOCATION))
				&& get(ORIENT).equals(other.get(ORIENT))
				&& get(RADIUS).equals(other.get(RADIUS))
				&& get(PRIORITY).equals(other.get(PRIORITY))
				&& theUtil.surrogateSetsEqual(get(MerlinData.TAGS), other.get(MerlinData.TAGS));
	}

	@Override
	public PropertyDefs<OccTarget> getAllLocalProperties() {
		return PROPS;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROPS.props();
	}

	public <T> T get(IPropertySet.Prop<T> prop) {
		return (T) d_props.get(prop);
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value) {
		// A no-op write fires no events. setIfNotDefault governs how a value equal to the default
		// is stored.
		if (!Objects.equals(d_props.get(prop), value)) {
			d_props.setIfNotDefault(prop, value);
			pauseUpdates();
			// Only TopologyProp keys, currently just LOCATION, also fire the topology channel.
			if (prop instanceof TopologyProp)
				changedEvt(MerlinData.TOPOLOGY);
			changedEvt(prop);
			resumeUpdates();
		}
	}

	/**
	 * Returns whether the occupant target is enabled.
	 * {@link #isVisible()} is only true while the target is enabled.
	 */
	public boolean isEnabled() { return d_enabled; }

	/**
	 * Sets whether this occupant target is enabled.
	 * Setting to false makes {@link #isVisible()} return false.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled == d_enabled)
			return;
		d_enabled = enabled;
		// Enabled gates visibility and connection use, so visibility, enabled, general and
		// topology listeners are all notified.
		changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL, MerlinData.TOPOLOGY);
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// Name, visibility and enabled are matched by identity first, because they live outside
		// d_props. Any other Prop goes to set, and a key of any other type is silently ignored.
		if (property == MerlinData.VISIBILITY)
			setVisible((Boolean) value);
		else if (property == NamedMerlinObj.NAME)
			setName((String) value);
		else if (property == MerlinData.ENABLED)
			setEnabled((Boolean) value);
		else if (property instanceof IPropertySet.Prop)
			set((IPropertySet.Prop<Object>) property, value);
	}

	@Override
	public Object getProperty(Object property) {
		if (property == MerlinData.VISIBILITY)
			return isVisible();
		else if (property == NamedMerlinObj.NAME)
			return getName();
		else if (property == MerlinData.ENABLED)
			return isEnabled();
		else if (property instanceof IPropertySet.Prop)
			return get((IPropertySet.Prop<Object>) property);
		else
			return NOT_SUPPORTED;
	}

	@Override
	public boolean isVisible() {
		// A disabled target reads as invisible even when d_visible is true, and re-enabling
		// restores the stored flag.
		return d_visible && d_enabled;
	}

	@Override
	public void setVisible(boolean visible) {
		if (d_visible != visible) {
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}

	/** Connections are allowed to {@link IEgressOccupiable} rooms. */
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		// Returns either no connections or exactly one, matching the single room slot.
		return d_room != null ? Collections.singleton(d_room) : Collections.emptyList();
	}

	/** An occupant target only has space for a single room connection. */
	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return d_room == null;
	}

	/** Disconnects from the given egress object. */
	@Override
	public void disconnectFrom(IEgressObj conn) {
		// Only the currently attached room detaches this target. The normal then resets to +Z, the
		// same value as the ROOM_NORMAL default.
		if (conn == d_room) {
			d_room = null;
			pauseUpdates();
			set(ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
			changedEvt();
			resumeUpdates();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void connectTo(IEgressObj conn) {
		if (conn instanceof IEgressOccupiable) {
		}
	}

	/** Updates the topology of this occupant target. */
	@Override
	public boolean updateTopo() {
		Point3d loc = get(LOCATION);
		// Searches for a room along a vertical segment from 1e-6 above to 1e-6 below the location,
		// so only a surface at the target's height is found.
		GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) getDomain(), new Point3d(loc.x, loc.y, loc.z + 1e-6), new Point3d(loc.x, loc.y, loc.z - 1e-6), 1);
		// When no room is found, the current room and normal are left as they are. The method
		// returns true in both cases.
		if (room != null) {
			pauseUpdates();
			d_room = room.room;
			set(ROOM_NORMAL, room.faceNormal);
			loc = room.p;
			changedEvt();
			resumeUpdates();
		}
		return true;
	}

	/** Orients this target toward the given point. */
	@Override
	public void setOrientTarget(Point3d target) {
		// The angle comes from the target's current location toward the given point, in whatever
		// unit GeomUtil.getOccOrient returns.
		setOrient(GeomUtil.getOccOrient(get(LOCATION), target));
	}

	@Override
	public void setOrient(UnitDouble orient) {
		set(ORIENT, orient);
	}

	/** Any angle is valid. */
	@Override
	public boolean isValidOrient(UnitDouble angle) {
		return true;
	}

	/** Gets the projection point for the given object. */
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		// The target projects every object and point onto its own location, so paths always end at
		// it.
		return get(LOCATION);
	}

	/** The shared point when connecting the A* graph is the occupant target location. */
	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return get(LOCATION);
	}

	public void takeDepSnapshot(DepList<MerlinData> deps) {
		PROPS.takeDepSnapshot(this, deps);
		// Registers a dependency on the current room, which may be null, through ROOM_CALLBACK,
		// besides the per-prop dependencies.
		deps.add(this, getRoom(), ROOM_CALLBACK);
	}

	private static final DepCallback<MerlinData, OccTarget, IEgressOccupiable, IEgressOccupiable> ROOM_CALLBACK = Dependencies.newDependencyContainedBy(IEgressOccupiable.class);
	/**
	 * Sets the location of this occupant target to the given location on the given room.
	 */
	public void setLocation(IEgressOccupiable room, Vector3d roomNormal, Point3d loc) {
		// Acts when the location, normal or room identity differs. It writes d_props directly, so
		// set's per-prop and topology events are bypassed and a single general event is fired at
		// the end.
		if (!loc.equals((Tuple3d) d_props.get(LOCATION)) || !roomNormal.equals((Tuple3d) d_props.get(ROOM_NORMAL)) || d_room != room) {
			d_props.set(LOCATION, loc);
			d_props.set(ROOM_NORMAL, roomNormal);
			if (room != d_room) {
				// Room linkage calls happen only while this target belongs to a domain; otherwise
				// only d_room is reassigned.
				if (getDomain() != null) {
					if (d_room != null) {
						d_room.disconnectFrom(this);
						// disconnectFrom resets ROOM_NORMAL to +Z through set. The next line
						// writes the requested normal back, so a move from room A to room B keeps
						// B's normal rather than +Z.
						disconnectFrom(d_room);
						d_props.set(ROOM_NORMAL, roomNormal);
					}
					if (room != null) {
						room.connectTo(this);
					}
				}
				d_room = room;
			}
			changedEvt();
		}
	}
	
	/** Gets the geometry for this occ target. */
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getTargetGeom());
	}
	
	private OccTargetGeometry getTargetGeom() {
		// Radius and orientation are converted to Geometry.LENGTH_UNIT and Geometry.ANGLE_UNIT,
		// the units that OccTargetGeometry and setGeom expect.
		return new OccTargetGeometry(d_room, get(ROOM_NORMAL), get(LOCATION), get(RADIUS).getValue(Geometry.LENGTH_UNIT), get(ORIENT).getValue(Geometry.ANGLE_UNIT));
	}

	/**
	 * Sets the geometry for this occ target from the flattened local geometry of the given node.
	 */
	@Override
	public void setGeom(IGeomNode geom) {
		// Flattening folds the node's transforms into one local geometry, so setGeom(IGeom) sees
		// final coordinates.
		setGeom(geom.flatten().getLocalGeom());
	}

	/**
	 * Sets the geometry for this occupant target.
	 * This only works for {@link OccTargetGeometry} and {@link Point}.
	 */
	public void setGeom(IGeom geom) {
		// The full geometry sets radius, then room, normal and location, then orientation, inside
		// one paused batch. A plain Point only moves LOCATION and leaves the room unchanged; any
		// other geometry type is ignored.
		if (geom instanceof OccTargetGeometry) {
			OccTargetGeometry occGeom = (OccTargetGeometry) geom;
			pauseUpdates();
			set(RADIUS, new UnitDouble(occGeom.radius, Geometry.LENGTH_UNIT));
			setLocation(occGeom.room, occGeom.normal, occGeom.location);
			set(ORIENT, new UnitDouble(occGeom.orient, Geometry.ANGLE_UNIT));
			resumeUpdates();
		} else if (geom instanceof Point)
			set(LOCATION, ((Point) geom).loc);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Display props of any other type produce an empty display rather than an error.
		if (!(props instanceof IMerlinDispProps))
			return DisplayGeom.EMPTY;

		final IGeomNode geom = getGeom();
		IMerlinDispProps dprops = (IMerlinDispProps) props;
		PropsBuilder gprops = new PropsBuilder();
		IPrimProps edgeProps = dprops.getEdgeProps(this, IMerlinDispProps.EgressType.OCC_TARGET, null, 1);
		gprops.add(edgeProps);
		gprops.add(dprops.getFaceProps(this, IMerlinDispProps.EgressType.OCC_TARGET, null, null, 1));
		// Vertices are drawn black at size 8; edge and face props come from the Merlin display
		// props for the OCC_TARGET type.
		gprops.add(new IPrimProps.Vertex(Color.BLACK, 8));
		gprops.add(edgeProps);
		return new DisplayGeom(geom, gprops);
	}
	
	/** {@link GeomUtil.ACircleGeometry} subclass that includes orientation. */
	public static class OccTargetGeometry extends GeomUtil.ACircleGeometry {
		private static final long serialVersionUID = -5574029433922814496L;
		/**
		 * Stored in Geometry.ANGLE_UNIT, the unit that getTargetGeom converts to and setGeom
		 * converts back from.
		 */
		public final double orient;

		public OccTargetGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double arriveRadius, double orient) {
			// The orientation line is built with length 1.0, the same length OrientHandle uses, so
			// the drawn line and the handle line coincide.
			super(room, normal, location, arriveRadius, true, new IGeom[] { getOrientGeom(location, orient, 1.0) });
			this.orient = orient;
		}

		@Override
		protected IGeom constructTransformedGeom(GeomUtil.FindResult result, Point3d newLoc, double radius) {
			// A transform that lands in no room gives an unattached geometry with a +Z normal. In
			// both cases the orientation is kept.
			return (result == null ? new OccTargetGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc, radius, orient) : new OccTargetGeometry(result.room, result.faceNormal, newLoc, radius, orient));
		}

		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			// The orientation handle is offered before the location handle.
			handles.accept(new OrientHandle(this));
			handles.accept(new GeomUtil.LocationHandle(this));
		}

		@Override
		public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius) {
			return new OccTargetGeometry(room, normal, location, radius, orient);
		}
	}

	private static LineSeg getOrientGeom(Point3d location, double orient, double handleLength) {
		// Starts from a unit +X vector, rotates it by orient about the origin, scales it to
		// handleLength, then offsets it by location. For example, with no rotation, length 1 and
		// location (2,3,0), the segment runs from (2,3,0) to (3,3,0).
		Vector3d orientVec = new Vector3d(1, 0, 0);
		Inter.rotateTuple2D(orientVec, orient, new Point3d(0, 0, 0));
		orientVec.scale(handleLength);
		orientVec.add(location);
		Point3d orientPoint = new Point3d(orientVec);
		return new LineSeg(location, orientPoint);
	}

	/** Handle for modifying the orientation of an occupant target. */
	public static class OrientHandle implements IHandle {
		private OccTargetGeometry d_geom;
		private final double handleLength = 1.0;

		public OrientHandle(OccTargetGeometry geom) {
			d_geom = geom;
		}

		@Override
		public boolean equals(Object obj) {
			// Any two orientation handles are equal, whatever geometry they hold.
			return obj == this || obj instanceof OrientHandle;
		}

		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(getOrientGeom(d_geom.location, d_geom.orient, handleLength));
		}

		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		public ISnapConstraint getConstraint(Point3d handleLoc) {
			// Dragging is constrained to the plane through the target location with the room
			// normal, keeping the pick in the room's surface.
			return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
		}

		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
		}

		@Override
		public OccTargetGeometry modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
			Point3d agentLoc = d_geom.location;
			// The reference point lies one unit along +X from the target, matching ORIENT's
			// definition as an angle relative to the +X axis.
			Point3d agentOrient = new Point3d(agentLoc);
			agentOrient.add(new Point3d(1, 0, 0));
			double newAngle = Inter2D.getAngle(agentLoc, agentOrient, newLoc);
			// Only the orientation changes: room, normal, location and radius are carried over,
			// and end returns this latest geometry.
			d_geom = new OccTargetGeometry(d_geom.room, d_geom.normal, d_geom.location, d_geom.radius, newAngle);
			return d_geom;
		}

		@Override
		public OccTargetGeometry end() {
			return d_geom;
		}
	}
}
