/*
 * Defines a behavior action that creates a set of attractor triggers for an occupant, placed by
 * one of three location modes. Only FIXED_LOCATION gives it geometry and a link to a room. State
 * is kept in plain fields, and each setter brackets its change with pauseUpdates/resumeUpdates and
 * fires changedEvt. A change to the fixed point also signals TOPOLOGY, and updateTopo searches
 * just above and below that point for a room, storing the room, face normal and found point.
 * Geometry edits return through setGeom, which reconnects the room link. The room field is
 * transient and is saved separately through writeTopology/readTopology.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.GeomUtil.ACircleGeometry;
import merlin.geom.GeomUtil.FindResult;
import merlin.geom.Geometry;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * Behavior to create trigger for an occupant.
 */
public class CreateAttractor extends NamedMerlinObj implements IBehaviorAction, IEgressObj, IDirectDependent<MerlinData>, ICyclicSurrogate
{
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 7824814114567292619L;
	
	/**
	 * Where to place the triggers.
	 */
	public static enum LocationMode{
		/**
		 * The mode decides both the generated name and whether getGeom yields a circle or empty
		 * geometry.
		 */
		FOLLOW_OCC(Intl.intl("Follow Occupant"),
				Intl.intl("The created triggers will move with the occupant.")),
		CURRENT_LOCATION(Intl.intl("Current Location"),
				Intl.intl("The created triggers will be placed at the occupant's current location.")),
		FIXED_LOCATION(Intl.intl("Fixed Location"),
				Intl.intl("The created triggers will be placed at a predefined location."));
		
		public final String name;
		public final String desc;
		private LocationMode(String name, String desc)
		{
			this.name = name;
			this.desc = desc;
		}
	}
	
	/**
	 * The triggers to create.
	 */
	public static final DisplayProp<Set<Attractor>> PROP_ATTRACTORS = DisplayProps.buildGeneric("CreateAttractor.ATTRACTORS",
			Set.class, theUtil.<Attractor>emptySet(Attractor.class), Intl.intl("Triggers"),
			Intl.intl("The set of triggers to create."))
		.attrMarkScenarioSupported()
		.attrFormatValue(attrs -> MerlinUtil.formatNamedSet(attrs, Intl.intl("[none]")))
		.attrToProp();
	
	/**
	 * Where to place the triggers.
	 */
	public static final DisplayProp<LocationMode> PROP_LOCATION = DisplayProps.build("CreateAttractor.LOCATION",
			LocationMode.class, LocationMode.FOLLOW_OCC,
			Intl.intl("Location"),
			Intl.intl("The location where triggers will be placed."))
		.attrMarkScenarioSupported()
		.attrFormatValue(loc -> loc.name)
		.attrToProp();
	
	/**
	 * The location of the triggers, if it is a part of the map topology.
	 */
	public static final DisplayProp<Point3d> PROP_FIXED_LOCATION = DisplayProps.build("CreateAttractor.FIXED_LOCATION",
			Point3d.class, null,
			Intl.intl("Fixed Location"),
			"")
		.attrMarkScenarioSupported()
		.attrToProp();
	
	/**
	 * Property types
	 */
	public static final PropertyDefs<CreateAttractor> PROP_TYPES;
	static {
		// Declares NAME, VISIBILITY and the three action properties. getProperty and setProperty
		// dispatch on exactly these.
		PROP_TYPES = new PropertyDefs<>(CreateAttractor.class, List.of(),
				NAME, VISIBILITY,
				PROP_LOCATION, PROP_ATTRACTORS, PROP_FIXED_LOCATION);
		// PROP_FIXED_LOCATION is marked as a wrapper property, and the next line registers it with
		// PROP_LOCATION as one composite scenario property.
		PROP_TYPES.markWrapperProps(PROP_FIXED_LOCATION);
		PROP_TYPES.registerCompositeScenarioProperty(PROP_LOCATION, PROP_FIXED_LOCATION);
		// The dependency on each attractor in the set is WEAK and uses Attractor::isTemplate as
		// its filter.
		PROP_TYPES.registerDependency(PROP_ATTRACTORS, Dependencies.newDependencyInSet(PROP_ATTRACTORS, DLink.WEAK, Attractor.class, Attractor::isTemplate));
	}
	
	/**
	 * Which attractors to add to the occupant.
	 */
	private Set<Attractor> d_attractors;
	
	/**
	 * The location determination mode.
	 */
	private LocationMode d_location;
	
	/**
	 * Whether the triggers are visible in the UI.
	 */
	private boolean d_visible;
	
	/**
	 * The location if fixed.
	 */
	private Point3d d_fixedLocation;
	
	/**
	 * The room containing the fixed location.
	 */
	@SkipDep
	private transient IEgressOccupiable d_fixedRoom;
	
	/**
	 * The normal vector of the face on which the fixed location is located.
	 */
	private Vector3d d_fixedNormal;

	/**
	 * Create a new 'CreateAttractor'.
	 * @param attrs the attractors to create.
	 * @param locMode the location mode.
	 * @param fixedLoc the fixed location, if any.
	 * @param fixedRoom a 'hint' for the room containing the fixed location, if any.
	 * @param fixedNormal a 'hint' for the face normal containing the fixed location, if any.
	 */
	public CreateAttractor(Set<Attractor> attrs, LocationMode locMode, Point3d fixedLoc,
			IEgressOccupiable fixedRoom, Vector3d fixedNormal)
	{
		// Passing null leaves no explicit name, so getName generates one.
		super(null);
		d_attractors = attrs;
		d_location = locMode;
		d_visible = true;
		d_fixedLocation = fixedLoc;
		// The room is stored without calling connectTo, unlike the private setFixedLocation used
		// by geometry edits.
		d_fixedRoom = fixedRoom;
		d_fixedNormal = fixedNormal;
	}
	
	//
	// Clone implementation
	//
	@Override
	public CreateAttractor getRestoreObj() { return (CreateAttractor) clone(); }
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof CreateAttractor))
			return;
		CreateAttractor ca = (CreateAttractor) obj;
		
		pauseUpdates();
		
		// Copies the explicit name only (getSetName), not the generated one.
		super.setName(ca.getSetName());
		// Fields are copied by reference. d_fixedRoom is not restored here.
		d_attractors = ca.d_attractors;
		d_location = ca.d_location;
		d_fixedLocation = ca.d_fixedLocation;
		d_fixedNormal = ca.d_fixedNormal;
		d_visible = ca.d_visible;
		// TOPOLOGY fires before the general change, both inside the paused block.
		changedEvt(TOPOLOGY);
		changedEvt();
		
		resumeUpdates();
	}
	
	//
	// IBehaviorAction
	//
	@Override
	public boolean mustBeLast() { return false; }
	@Override
	public boolean isTerminal() { return false; }
	@Override
	public boolean isImmediate() { return true; }
	/**
	 * Callers get a read-only view; changes must go through setAttractors.
	 */
	public Set<Attractor> getAttractors() { return Collections.unmodifiableSet(d_attractors); }
	/**
	 * Unlike the other setters, there is no equality check, so a change event always fires.
	 */
	public void setAttractors(Set<Attractor> attractors) {
		pauseUpdates();
		d_attractors = attractors;
		changedEvt();
		resumeUpdates(); 
	}
	public LocationMode getLocation() { return d_location; }
	public void setLocation(LocationMode location) {
		if (d_location != location) {
			pauseUpdates();
			d_location = location;
			changedEvt();
			resumeUpdates();
		}
	}
	public Point3d getFixedLocation() { return d_fixedLocation; }
	public IEgressOccupiable getFixedRoom() { return d_fixedRoom; }
	public void setFixedLocation(Point3d loc) {
		// When the current point is null, the event fires even if loc is null too.
		if (d_fixedLocation == null || !d_fixedLocation.equals(loc)) {
			pauseUpdates();
			d_fixedLocation = loc;
			changedEvt(TOPOLOGY);
			changedEvt();
			resumeUpdates();
		}
	}
	/**
	 * Called from setGeom with the room and normal that a geometry edit resolved. The room
	 * connection is changed only when the room differs and the object has a domain.
	 */
	private void setFixedLocation(IEgressOccupiable room, Vector3d roomNorm, Point3d loc) {
		pauseUpdates();
		d_fixedLocation = loc;
		d_fixedNormal = roomNorm;
		if (room != d_fixedRoom) {
			if (getDomain() != null) {
				if (d_fixedRoom != null) {
					// Disconnects both ways. Our own disconnectFrom clears d_fixedRoom and resets
					// d_fixedNormal to +Z, so the next line puts the new normal back.
					d_fixedRoom.disconnectFrom(this);
					disconnectFrom(d_fixedRoom);
					d_fixedNormal = roomNorm;
				}
				// The room side records the link; this object's connectTo does nothing.
				if (room != null)
					room.connectTo(this);
			}
			// The room field is updated even without a domain, where no connection calls were
			// made.
			d_fixedRoom = room;
		}
		// Updates resume before changedEvt here, whereas the other setters fire inside the paused
		// block.
		resumeUpdates();
		changedEvt();
	}
	@Override
	public String getName() {
		// An explicit name always wins over the generated wording.
		String name = super.getName();
		if (name != null) return name;
		
		// Exactly one attractor uses its own name. Zero or several attractors use the generic
		// "Triggers" wording.
		if (d_attractors.size() == 1) {
			switch(d_location) {
			case FOLLOW_OCC:
				return String.format(Intl.intl("Create %s Following Occupant"), d_attractors.iterator().next().getName());
			case CURRENT_LOCATION:
				return String.format(Intl.intl("Create %s at Current Location"), d_attractors.iterator().next().getName());
			case FIXED_LOCATION:
				// Without a fixed location yet, this falls through to the default wording, because
				// format reads its coordinates.
				if (d_fixedLocation != null)
					return String.format(Intl.intl("Create %s at %s"), d_attractors.iterator().next().getName(), format(d_fixedLocation));
			// Also reached by FIXED_LOCATION without a point.
			default:
				return String.format(Intl.intl("Create %s"), d_attractors.iterator().next().getName());
			}
		} else {
			switch(d_location) {
			case FOLLOW_OCC:
				return String.format(Intl.intl("Create Triggers Following Occupant"));
			case CURRENT_LOCATION:
				return String.format(Intl.intl("Create Triggers at Current Location"));
			case FIXED_LOCATION:
				// The same fall-through to the generic wording applies when no fixed point is set.
				if (d_fixedLocation != null)
					return String.format(Intl.intl("Create Triggers at %s"), format(d_fixedLocation));
			default:
				return String.format(Intl.intl("Create Triggers"));
			}
		}
	}
	/**
	 * Converts each coordinate from Geometry.LENGTH_UNIT to the app's length unit and prints one
	 * decimal. For example, (1, 2, 3) with identical units gives "(1.0, 2.0, 3.0) " followed by
	 * the unit.
	 */
	private static String format(Point3d p)
	{
		Unit su = Geometry.LENGTH_UNIT;
		Unit du = MerlinApp.getApp().getUnitSystem().getLength();
		return String.format("(%.1f, %.1f, %.1f) %s",
				UnitDouble.convert(p.x, su, du),
				UnitDouble.convert(p.y, su, du),
				UnitDouble.convert(p.z, su, du),
				du.toString());
	}
	/**
	 * Returns only the explicit name, which may be null. cyclicEquals and restoreFrom rely on
	 * this.
	 */
	@Override
	public String getSetName() { return super.getName(); }
	@Override
	public boolean isVisible() { return d_visible; }
	@Override
	public void setVisible(boolean visible) {
		// VISIBILITY fires only on an actual change.
		if (d_visible != visible) {
			d_visible = visible;
			
			changedEvt(VISIBILITY);
		}
	}
	
	
	//
	// Geometry
	//
	private static class CreateAttractorGeometry extends ACircleGeometry
	{
		private static final long serialVersionUID = -7258540461757674787L;
		public CreateAttractorGeometry(IEgressOccupiable room, Vector3d normal, Point3d location)
		{
			// Every instance gets radius 1.
			super(room, normal, location, 1, true);
		}
		@Override
		protected IGeom constructTransformedGeom(FindResult find, Point3d newLoc, double newRadius) {
			// With no find result the circle has no room and faces +Z.
			if (find == null)
				return new CreateAttractorGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc);
			else
				return new CreateAttractorGeometry(find.room, find.faceNormal, newLoc);
		}
		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles)
		{
			// Offers only a location handle.
			handles.accept(new GeomUtil.LocationHandle(this));
		}
		@Override
		public ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius) {
			return new CreateAttractorGeometry(room, normal, location);
		}
	}
	@Override
	public IGeomNode getGeom() {
		// Modes other than FIXED_LOCATION produce EmptyGeom. A missing normal falls back to +Z.
		return GeomNodeUtil.newNode((d_location != LocationMode.FIXED_LOCATION) ? EmptyGeom.INSTANCE : 
			new CreateAttractorGeometry(d_fixedRoom, (d_fixedNormal == null) ? GeomConstants.VEC3D_ZPOS : d_fixedNormal, d_fixedLocation));
	}
	@Override
	public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
	public void setGeom(IGeom geom) {
		// Geometry of any other type is ignored.
		if (geom instanceof CreateAttractorGeometry) {
			CreateAttractorGeometry wgeom =(CreateAttractorGeometry) geom;
			setFixedLocation(wgeom.room, wgeom.normal, wgeom.location);
		}
	}
	private static final Color BASE_COLOR = Color.ORANGE;
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// Draws the fixed-location circle with black stippled edges of width 2, an orange face and
		// black vertices of size 8.
		IGeomNode geom = getGeom();
		PropsBuilder gprops = new PropsBuilder();
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Face(BASE_COLOR, null, 0));
		gprops.add(new IPrimProps.Vertex(Color.BLACK, 8));
		return new DisplayGeom(geom, gprops);
	}
	
	
	//
	// IAstarObj
	//
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p)
	{
		// Both A* methods return the fixed point whatever the arguments, so the result is null
		// when no point is set.
		return d_fixedLocation;
	}
	@Override
	public Point3d astarGetSharedPt(IEgressObj adj)
	{
		return d_fixedLocation;
	}
	
	
	//
	// IEgressObj
	//
	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException
	{
		// The room is transient, so it is written here apart from normal serialization.
		oos.writeObject(d_fixedRoom);
	}
	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		d_fixedRoom = (IEgressOccupiable) ois.readObject();
	}
	@Override
	public boolean updateTopo()
	{
		// Only fixed-mode actions inside a domain search for a room. The probe segment spans 1e-6
		// above and below the point; for z = 3 it runs from 3.000001 down to 2.999999.
		if (d_location == LocationMode.FIXED_LOCATION && getDomain() != null) {
			FindResult room = GeomUtil.findRoom((MerlinData)getDomain(),
					new Point3d(d_fixedLocation.x, d_fixedLocation.y, d_fixedLocation.z+1e-6),
					new Point3d(d_fixedLocation.x, d_fixedLocation.y, d_fixedLocation.z-1e-6), 1);
			// When no room is found, room, normal and point keep their previous values. The method
			// returns true either way.
			if (room != null) {
				d_fixedRoom = room.room;
				d_fixedNormal = room.faceNormal;
				d_fixedLocation = room.p;
				changedEvt();
			}
		}
		return true;
	}
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() { return new Class[] { IEgressOccupiable.class }; }
	@Override
	public void connectTo(IEgressObj conn) { /* Not used. */ }
	@Override
	public void disconnectFrom(IEgressObj conn) { if (conn == d_fixedRoom) { d_fixedRoom = null; d_fixedNormal = GeomConstants.VEC3D_ZPOS; changedEvt(); } }
	@Override
	public Collection<? extends IEgressObj> getConnections() { return (d_fixedRoom == null) ? Collections.emptyList() : Arrays.asList(d_fixedRoom); }
	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) { return d_fixedRoom == null; }


	//
	// Properties
	//
	@Override
	public PropertyDefs<CreateAttractor> getAllLocalProperties() { return PROP_TYPES; }
	@Override
	public Set<Object> getPropTypes(int options) { return PROP_TYPES.props(); }
	@Override
	public Object getProperty(Object property) {
		if (property == NAME)
			return getName();
		else if (property == VISIBILITY)
			return isVisible();
		else if (property == PROP_ATTRACTORS)
			return getAttractors();
		else if (property == PROP_LOCATION)
			return getLocation();
		else if (property == PROP_FIXED_LOCATION)
			return getFixedLocation();
		return ICompElement.NOT_SUPPORTED;
	}
	@Override
	public <T> void setProperty(Object property, T value) {
		// NAME has its own if, so the else-if chain below still runs for NAME but matches nothing.
		if (property == NAME)
			setName((String)value);
		if (property == VISIBILITY)
			setVisible((boolean) value);
		else if (property == PROP_ATTRACTORS)
			setAttractors((Set<Attractor>)value);
		else if (property == PROP_LOCATION)
			setLocation((LocationMode)value);
		else if (property == PROP_FIXED_LOCATION)
			setFixedLocation((Point3d)value);
	}
	
	
	//
	// IDirectDependent
	//
	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps)
	{
		// Records the fixed room with ROOM_DEP_CALLBACK, then the dependencies declared on the
		// properties, such as the weak attractor links.
		deps.add(this, d_fixedRoom, ROOM_DEP_CALLBACK);
		PROP_TYPES.takeDepSnapshot(this, deps);
	}
	/**
	 * Built by Dependencies.newDependencyContainedBy for IEgressOccupiable.
	 */
	private static final DepCallback<MerlinData, CreateAttractor, IEgressOccupiable, IEgressOccupiable> ROOM_DEP_CALLBACK = Dependencies.newDependencyContainedBy(IEgressOccupiable.class);
	
	
	//
	// ICyclicSurrogate
	//
	@Override
	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this)
			return true;
		else if (comparable == null || getClass() != comparable.getClass())
			return false;
		
		CreateAttractor comparableAction = (CreateAttractor) comparable;
		// Compares the explicit name, visibility, attractors (through surrogateSetsEqual), mode
		// and fixed point. The room and normal are not compared.
		if (!theUtil.equal(getSetName(), comparableAction.getSetName(), comparedSet)) return false;
		if (!theUtil.equal(getProperty(VISIBILITY), comparableAction.getProperty(VISIBILITY), comparedSet)) return false;
		if (!theUtil.surrogateSetsEqual(getAttractors(), comparableAction.getAttractors(), comparedSet)) return false;
		if (!theUtil.equal(getLocation(), comparableAction.getLocation(), comparedSet)) return false;
		if (!theUtil.equal(getFixedLocation(), comparableAction.getFixedLocation(), comparedSet)) return false;
		return true;
	}
}
