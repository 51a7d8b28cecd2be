/*
 * Represents a walkable room in an egress model: a non-manifold Model of faces and edges, plus
 * links to neighbouring objects. The links live in a transient map from one of eleven top-level
 * types to a set of objects. connectTo, disconnectFrom and readTopology fill that map, and the
 * door, corridor, occupant and A* helpers read it. Geometry edits such as add, subtract,
 * addBoundary and subdivide work on cloned models, using temporary face and edge groups, then swap
 * in the result. Each edit fires change events that drop the cached display model and the
 * self-overlap flag. Property get and set calls route named keys to typed accessors, and the
 * display and Inferno export build EgressModelGeom views of the current model.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/** Class to represent a single room in an egress model. */
public class EgressRoom extends AEgressComp implements Serializable, IEgressOccupiable, ISurrogate, IDirectDependent<MerlinData> {
	static final long serialVersionUID = 1L;

	public static final Logger LOGGER = Logger.getLogger(EgressRoom.class.getSimpleName());

	/**
	 * Cleanup option flags passed to RoomUtil.cleanup by the two-argument constructor and by
	 * getInfernoGeom. The name-only constructor passes 0, and cleanup(Model, Predicate) passes 31.
	 */
	public static final int DEFAULT_CLEANUP_OPTIONS = 23;

	public static final Object AREA_ADDED = "CopPolyNavGeom.AREA_ADDED";
	public static final Object AREA_SUBTRACTED = "CopPolyNavGeom.AREA_SUBTRACTED";
	public static final Object CLEARED = "CopPolyNavGeom.CLEARED";

	/**
	 * Order matters: getTopType returns the first entry assignable from an object's class, so an
	 * object matching several entries is filed under the earliest one. getTopoTypes hands out this
	 * same array.
	 */
	private static final Class<? extends IEgressObj>[] s_topTypes = new Class[] {
			EgressAgent.class,
			IEgressConnector.class,
			EgressCorridor.class,
			EgressRoom.class,
			GotoWaypoint.class,
			QueueService.class,
			QueuePathNode.class,
			Attractor.class,
			OccTarget.class,
			EgressBlockage.class,
			CreateAttractor.class };
	/**
	 * Lookup set used by getTop's assertion and by getConnections(Class) to tell an exact
	 * top-level key from any other requested type.
	 */
	private static final Set<Class<? extends IEgressObj>> s_topTypesSet = Sets.fromArrayLHS(s_topTypes);

	/**
	 * Room property table, layered on the component table. getAllLocalProperties and getPropTypes
	 * return it, and getProperty and setProperty dispatch these keys by identity.
	 */
	public static final PropertyDefs<EgressRoom> PROP_TYPES = new PropertyDefs<>(EgressRoom.class, AEgressComp.PROP_TYPES,
			PROP_CAPACITY,
			PROP_CAPACITY_ENABLED,
			AREA,
			OCC_COUNT,
			SPEED_MODIFIER,
			SpeedModifier.PROP_TYPE_FILTER,
			OCC_TAGS,
			CUSTOM_OCC_TAGS,
			PREDEFINED_OCC_TAGS,
			REFUGE_AREA,
			MerlinData.MATERIAL);

	static {
		// REFUGE_AREA has no field of its own; it reads and writes the SAFE entry of the
		// predefined occupant tags.
		PROP_TYPES.markWrapperProps(REFUGE_AREA, MerlinData.ENABLED);
		// The material and custom tag properties refer to objects outside the room, so each gets a
		// dependency handler that PROP_TYPES.takeDepSnapshot can use.
		PROP_TYPES.registerDependency(MerlinData.MATERIAL, GeomUtil.newMatDependency());
		PROP_TYPES.registerDependency(CUSTOM_OCC_TAGS, TagsUtil.getTagCallback(CUSTOM_OCC_TAGS));
	}

	/**
	 * Returned for SpeedModifier.PROP_TYPE_FILTER, so every speed modifier type except CONSTANT is
	 * accepted for rooms.
	 */
	public static final Predicate<SpeedModifier.Type> ALLOWED_SPEED_MOD_TYPES = Filters.reject(SpeedModifier.Type.CONSTANT);

    /**
     * A new Matrix4d is all zeros, so the static block below sets it to identity.
     */
    private static final Matrix4d s_identity = new Matrix4d();
	static {
    	s_identity.setIdentity();
		// Capacity and its enabled flag are registered together as one composite scenario
		// property.
		PROP_TYPES.registerCompositeScenarioProperty(PROP_CAPACITY, PROP_CAPACITY_ENABLED);
    }

	/**
	 * The room's walkable model. setModel, setGeom, add, subtract and subdivide replace the
	 * reference, whereas addBoundary edits the model in place.
	 */
	@SkipDep private Model d_geometry;
	private SpeedModifier d_speedModifier;

	/**
	 * Cached result of RoomUtil.overlapsSelf; null means it must be recomputed. markOverlapDirty
	 * sets it to null, and restoreFrom copies it along with the geometry it belongs to.
	 */
	private Boolean d_overlapsSelf = null;
	/**
	 * Display model with the connector and corridor edges merged in, held softly so it can be
	 * reclaimed. Both null and a cleared reference make getDisplayGeom rebuild it.
	 */
	@SkipDep private transient SoftReference<Model> d_displayGeom;
	/**
	 * Predefined occupant tag names, treated as replace-on-write. The constructor installs an
	 * immutable empty set, and separate and restoreFrom may share the set with other rooms, so
	 * setRefugeArea copies it before changing it.
	 */
	private Set<String> d_tags;
	private Set<Tag> d_customTags = Collections.emptySet();
	/**
	 * New rooms start with a constant capacity of 50, and capacity starts disabled.
	 */
	private IOccCount d_capacity = new ConstOccCount(50);
	private boolean d_capacityEnabled = false;

	@SkipDep
	private IMaterial d_material;

	/**
	 * Connections keyed by top-level type. The map is transient and starts empty on construction,
	 * deserialisation and clone, then connectTo or readTopology fills it. Empty type sets are
	 * removed, so the map's size equals the number of types actually present.
	 */
	@SkipDep private transient Map<Class<? extends IEgressObj>, Set<IEgressObj>> d_topology;

	/**
	 * Starts from an empty Model and passes cleanup options 0 to the main constructor.
	 */
	public EgressRoom(String name) {
		this(name, new Model(), 0);
	}

	public EgressRoom(String name, Model geometry) {
		this(name, geometry, DEFAULT_CLEANUP_OPTIONS);
	}

	/** Constructor.
	 * @param name - the name of this room
	 * @param geometry - geometry of new room
	 * @param cleanupOptions - cleanup options of new room
	 */
	public EgressRoom(String name, Model geometry, int cleanupOptions) {
		super(name);

		d_geometry = geometry;
		// Cleanup may hand back a different Model, so the field is reassigned. The always-true
		// predicate fills the slot where cleanup(Model, Predicate) passes the in-use edge filter.
		d_geometry = RoomUtil.cleanup(d_geometry, cleanupOptions, Predicates.alwaysTrue());

		d_speedModifier = null;
		// The topology map must exist before any connection call, since addTop and getTop
		// dereference it without checks.
		d_topology = new ListMap<>();

		d_speedModifier = SpeedModifier.DEFAULT;
		d_tags = Collections.emptySet();
	}

	/**
	 * Default deserialisation leaves the transient topology null, so an empty map is made here for
	 * readTopology to fill later. A stream holding no custom tags yields null, which is replaced
	 * by an empty set.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_topology = new ListMap<>();

		if (d_customTags == null) d_customTags = Collections.emptySet();
	}

	/**
	 * Returns an interior point of the first face for which the model can find one. It falls back
	 * to the origin when the room has no faces or no face yields a point.
	 */
	@Override
	public Point3d astarGetTestPoint() {
		// just stay inside the enclosed area
		for (Face face : d_geometry.getFaces()) {
			Point3d p = d_geometry.findPointInFace(face);
			if (p != null) return p;
		}
		return new Point3d();
	}

	/**
	 * For a connected object, returns the point shared with it. Otherwise returns the shared point
	 * of the connected neighbour nearest p by squared distance. It stops early at a squared
	 * distance of at most 1e-12, which is a distance of 1e-6, and falls back to astarGetTestPoint
	 * when there are no connections.
	 */
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		if (isConnected(obj)) return astarGetSharedPt(obj);
		Point3d projPt = null;
		double minDistSq = Double.POSITIVE_INFINITY;
		for (Set<IEgressObj> top : d_topology.values()) {
			for (IEgressObj adj : top) {
				Point3d sharedPt = astarGetSharedPt(adj);
				double distsq = p.distanceSquared(sharedPt);
				if (distsq < minDistSq) {
					minDistSq = distsq;
					projPt = sharedPt;
					if (distsq <= 1e-12) return projPt;
				}
			}
		}
		return projPt == null ? astarGetTestPoint() : projPt;
	}

	/**
	 * Delegates to the neighbour, so each adjacent object decides which point it shares with this
	 * room.
	 */
	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return adj.astarGetSharedPt(this);
	}

	public Set<String> getPredefinedOccTags() {
		return d_tags;
	}

	/**
	 * Stores the caller's set by reference without copying. An equal set returns early with no
	 * event.
	 */
	public void setPredefinedOccTags(Set<String> tags) {
		if (theUtil.setsEqual(tags, d_tags)) return;
		d_tags = tags;
		changedEvt();
	}

	public boolean getRefugeArea() {
		return d_tags.contains(PredefTags.SAFE.name);
	}

	/**
	 * Copies d_tags before adding or removing the SAFE name, so the previous set stays untouched.
	 * setProperty then routes to setPredefinedOccTags, which returns early because d_tags already
	 * holds that same set. The explicit event below therefore reports both properties, and it
	 * fires even when the tag was already as requested.
	 */
	public void setRefugeArea(boolean isRefuge) {
		final String tag = PredefTags.SAFE.name;
		if (isRefuge && !d_tags.contains(tag)) {
			d_tags = new HashSet<>(d_tags);
			d_tags.add(tag);
		}
		else if (!isRefuge && d_tags.contains(tag)) {
			d_tags = new HashSet<>(d_tags);
			d_tags.remove(tag);
		}

		setProperty(PREDEFINED_OCC_TAGS, d_tags);
		changedEvt(new Object[] { PREDEFINED_OCC_TAGS, REFUGE_AREA });
	}

	public Set<Tag> getCustomOccTags() {
		return d_customTags;
	}

	public void setCustomOccTags(Set<Tag> tags) {
		if (theUtil.setsEqual(tags, d_customTags)) return;
		d_customTags = tags;
		changedEvt();
	}

	/**
	 * Builds a fresh insertion-ordered set with the predefined names first, then the custom tags
	 * as strings. A name present in both collapses to one entry.
	 */
	@Override
	public Set<String> getOccTags() {
		LinkedHashSet<String> tags = new LinkedHashSet<>(d_tags);
		tags.addAll(TagsUtil.tagsAsStrings(d_customTags));
		return tags;
	}

	/**
	 * Writes the whole map as one object; the newest branch of readTopology reads it back the same
	 * way.
	 */
	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(d_topology);
	}

	/**
	 * Handles three stream layouts. Before VER_0018 it reads typed sets for agents, connectors and
	 * corridors in that order, plus a behaviour-action set when isVersion reports VER_0006; each
	 * element is filed by addTop. Up to VER_0108 it reads one mixed set and files it. From
	 * VER_0108 it reads the map whole. Streams before VER_0152 then get their blockage topology
	 * from MerlinOIS.
	 */
	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0018)) {
			// Cleared first so the map holds only what the stream lists.
			d_topology.clear();
			((Set<EgressAgent>)ois.readObject()).forEach(this::addTop);
			((Set<IEgressConnector>)ois.readObject()).forEach(this::addTop);
			((Set<EgressCorridor>)ois.readObject()).forEach(this::addTop);

			if (MerlinOIS.isVersion(ois, MerlinIO.Version.VER_0006)) {
				Set<IBehaviorAction> actions = (Set<IBehaviorAction>)ois.readObject();

				// Only actions that are also IEgressObj instances can be filed as connections.
				theUtil.filter(actions, IEgressObj.class)
						.forEach(this::addTop);
			}
		}
		else {
			if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0108)) {
				d_topology.clear();
				((Set<IEgressObj>)ois.readObject()).forEach(this::addTop);
			}
			else d_topology = (Map<Class<? extends IEgressObj>, Set<IEgressObj>>)ois.readObject();

			if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0152)) {
				((MerlinOIS)ois).readPre152BlockageTopology(this);
			}
		}
	}

	/**
	 * Files obj under its top-level type, creating that type's set through s_newSet on first use.
	 */
	private void addTop(IEgressObj obj) {
		d_topology.computeIfAbsent(getTopType(obj), s_newSet)
				.add(obj);
	}

	/**
	 * Removes obj and drops its type key once the set is empty, keeping the map free of empty
	 * entries that getConnections' size checks would count.
	 */
	private void removeTop(IEgressObj obj) {
		Class<? extends IEgressObj> type = getTopType(obj);
		Set<? extends IMerlinObj> set = d_topology.get(type);
		if (set != null && set.remove(obj)) {
			if (set.isEmpty()) d_topology.remove(type);
		}
	}

	/**
	 * Returns the first s_topTypes entry assignable from obj's class. For example, any class
	 * implementing IEgressConnector is filed under IEgressConnector, even if it also matches a
	 * later entry.
	 */
	private static Class<? extends IEgressObj> getTopType(IEgressObj obj) {
		Class<? extends IEgressObj> otype = (Class<? extends IEgressObj>) obj.getClass();
		for (Class<? extends IEgressObj> type : s_topTypes) {
			if (type.isAssignableFrom(otype)) return type;
		}
		assert (false);
		return null;
	}

	@Override
	public boolean getOccupantsAllowed() {
		return true;
	}

	/**
	 * Caches are cleared before the event fires, so listeners reading display or overlap state see
	 * recomputed values.
	 */
	private void changedEvt(boolean updateDisplay, boolean updateOverlap) {
		if (updateDisplay) markDisplayDirty();
		if (updateOverlap) markOverlapDirty();
		changedEvt();
	}

	/**
	 * True marks both caches dirty; false only fires the event, as setSpeedModifier does.
	 */
	private void changedEvt(boolean geomChanged) {
		changedEvt(geomChanged, geomChanged);
	}

	/**
	 * Snapshot with its own model copy, so later edits to this room's model do not reach it. clone
	 * also gives the snapshot an empty topology.
	 */
	@Override
	public Object getRestoreObj() {
		// d_topology is not copied into the restore object
		return clone(false, true, null);
	}

	/**
	 * Runs inside pauseUpdates and resumeUpdates. The snapshot's model is cloned so the snapshot
	 * can be restored again. The overlap flag is copied because it belongs to that same geometry,
	 * so changedEvt(true, false) clears only the display cache. Capacity goes through its setters,
	 * which fire their own events when values differ.
	 */
	@Override
	public void restoreFrom(Object obj) {
		pauseUpdates();

		super.restoreFrom(obj);
		// d_topology is not restored here
		markTopoDirty();

		EgressRoom rm = (EgressRoom)obj;
		d_geometry = rm.d_geometry.clone();
		d_overlapsSelf = rm.d_overlapsSelf;
		d_speedModifier = rm.d_speedModifier;
		d_tags = rm.d_tags;
		d_customTags = rm.d_customTags;
		d_material = rm.d_material;

		setCapacity(rm.getCapacity());
		setCapacityEnabled(rm.getCapacityEnabled());

		changedEvt(true, false);
		resumeUpdates();
	}

	private void markDisplayDirty() {
		d_displayGeom = null;
	}

	private void markOverlapDirty() {
		d_overlapsSelf = null;
	}

	@Override
	public boolean surrogateEquals(Object obj) {
		return surrogateEqualsHelper(obj);
	}

	/**
	 * Combines the parent hash with capacity, area, bounding box and speed modifier using the
	 * 31-multiplier scheme. Tags are not included, so rooms that differ only in tags hash alike,
	 * while surrogateEqualsHelper still tells them apart.
	 */
	private int surrogateHashCode() {
		int hash = super.hashCode();
		hash = 31*hash + theUtil.hashCode(getCapacity());
		hash = 31*hash + theUtil.hashCode(getArea());
		hash = 31*hash + theUtil.hashCode(d_geometry.getBoundingBox());
		hash = 31*hash + theUtil.hashCode(d_speedModifier);
		return hash;
	}

	/**
	 * Rooms match when the parent fields, capacity, area, bounding box, speed modifier and both
	 * tag sets match. The model is compared only through its area and bounding box, so two shapes
	 * with the same extents and area count as equal.
	 */
	@Override
	protected boolean surrogateEqualsHelper(Object obj) {
		if (obj == this) return true;
		if ( !(obj instanceof EgressRoom) ) return false;
		EgressRoom room = (EgressRoom)obj;
		return super.surrogateEqualsHelper(room) && getCapacity().equals(room.getCapacity()) && getArea().equals(room.getArea())
				&& d_geometry.getBoundingBox().equals(room.d_geometry.getBoundingBox())
				&& Objects.equals(d_speedModifier, room.d_speedModifier)
				&& theUtil.surrogateSetsEqual(d_tags, room.d_tags)
				&& theUtil.surrogateSetsEqual(d_customTags, room.d_customTags);
	}

	/**
	 * Field copies come from super.clone. Without cloneGeom the clone shares this Model instance,
	 * which separate then replaces. Every clone gets a fresh empty topology and no display cache.
	 */
	public EgressRoom clone(boolean deep, boolean cloneGeom, Map<IMerlinObj, IMerlinObj> cloneMap) {
		EgressRoom clone = (EgressRoom)super.clone();
		if (cloneGeom) {
			clone.d_geometry = d_geometry.clone();
		}

		clone.d_topology = new ListMap<>();

		clone.markDisplayDirty();
		return clone;
	}

	@Override
	public EgressRoom clone() {
		return clone(true, true, null);
	}

	/**
	 * Returns false; this room's topology changes only through connectTo, disconnectFrom and
	 * readTopology.
	 */
	@Override
	public boolean updateTopo() {
		return false; // we take care of ourselves
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return true;
	}

	/**
	 * Only announces a topology change; d_topology itself is not touched.
	 */
	private void markTopoDirty() {
		changedEvt(new Object[] {MerlinData.TOPOLOGY});
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return s_topTypes;
	}

	/**
	 * Membership test in the set for obj's top-level type; a type with no entries yields an empty
	 * set and false.
	 */
	public boolean isConnected(IEgressObj obj) {
		Class<? extends IEgressObj> type = getTopType(obj);
		if (type == null) return false;
		return d_topology.getOrDefault(type, Collections.emptySet())
				.contains(obj);
	}

	/**
	 * No types gives an empty list, and a single type returns that type's set itself without
	 * building a joined view. With several types, theUtil.flatMap joins them.
	 */
	@Override
	public Collection<? extends IEgressObj> getConnections() {
		if (d_topology.isEmpty()) return Collections.EMPTY_LIST;
		if (d_topology.size() == 1) return d_topology.values().iterator().next();
		return theUtil.flatMap(d_topology.values(), top -> top);
	}

	/**
	 * Connectors and corridors contribute shared edges to the display model, so linking one counts
	 * as a geometry change and clears both caches. Any other object fires only a CONNECTION event.
	 */
	@Override
	public void connectTo(IEgressObj obj) {
		boolean geomChanged = obj instanceof IEgressConnector || obj instanceof EgressCorridor;
		addTop(obj);
		if (geomChanged) changedEvt(geomChanged);
		else changedEvt(new Object[] {MerlinData.CONNECTION});
	}

	@Override
	public void disconnectFrom(IEgressObj obj) {
		boolean geomChanged = obj instanceof IEgressConnector || obj instanceof EgressCorridor;
		removeTop(obj);
		if (geomChanged) changedEvt(geomChanged);
		else changedEvt(new Object[] {MerlinData.CONNECTION});
	}

	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors) {
	}

	public SpeedModifier getSpeedModifier() {
		return d_speedModifier;
	}

	/**
	 * Does not touch the caches, since the geometry is unchanged.
	 */
	public void setSpeedModifier(SpeedModifier mod) {
		if (Objects.equals(d_speedModifier, mod)) return;
		d_speedModifier = mod;
		changedEvt(false);
	}

	@Override
	public Model getModel() {
		return d_geometry;
	}

	@Override
	public boolean isModelCached() {
		return true;
	}

	/** Replaces the geometry of the room.
	 * @param geometry - New geometry of the room.
	 */
	public void setModel(final Model geometry) {
		d_geometry = geometry;

		markTopoDirty();

		changedEvt(true);
	}

	public boolean getModificationsAllowed() {
		return true;
	}

	/**
	 * Merges another room's model into a copy of this one and keeps the result only if the two
	 * touch. Faces are tagged with temporary groups, MAX_VALUE for this room and MAX_VALUE-1 for
	 * the other, so an edge bordering faces from both is a shared edge. With no shared edge it
	 * returns false and nothing changes. Otherwise some shared edges are regrouped, the temporary
	 * groups are stripped and the merged model replaces this one.
	 */
	public boolean add(final EgressRoom comp2) {
		final Model m1 = d_geometry.clone();
		final Model m2 = comp2.d_geometry.clone();
		final int t1 = Integer.MAX_VALUE;
		final int t2 = Integer.MAX_VALUE - 1;

		for (Face face : m2.getFaces()) {
			face.addGroup(t2);
		}

		for (Face face : m1.getFaces()) {
			face.addGroup(t1);
		}

		m1.merge(m2);

		final List<Edge> sharedEdges = new ArrayList<>();
		for (Edge edge : m1.getEdges()) {
			// An edge with a single face cannot border both rooms.
			if (edge.faces.size() > 1) {
				boolean m1Found = false;
				boolean m2Found = false;
				for (Face face : edge.faces) {
					if (face.partOfGroup(t1)) {
						m1Found = true;
					}
					if (face.partOfGroup(t2)) {
						m2Found = true;
					}
				}
				if (m1Found && m2Found) sharedEdges.add(edge);
			}
		}

		if (sharedEdges.isEmpty()) return false;

		// Shared edges in group 1 or in the other room's temporary group get group 0. All of them
		// hold this one array, so editing it in place would affect every such edge.
		final int[] nonBoundGroup = new int[] { 0 }; // might bite 0
		for (Edge edge : sharedEdges) {
			// XXX is this right thing to do?
			if (edge.partOfGroup(1) || edge.partOfGroup(t2)) edge.groups = nonBoundGroup;
		}

		// The temporary tags are removed so they do not stay in the stored model.
		int[] remGroups = new int[] {t1, t2};
		for (Face face : m1.getFaces()) {
			face.removeGroups(remGroups);
		}

		d_geometry = m1;

		pauseUpdates();
		markTopoDirty();
		changedEvt(true);
		resumeUpdates();
		return true;
	}

	/**
	 * Subtracts another room's area without the volume test; subVolume below also drops faces
	 * whose interior lies inside the volume.
	 */
	public boolean sub(final EgressRoom comp2) {
		return subtract(comp2.getModel(), false);
	}

	public boolean subVolume(final Model volume) {
		return subtract(volume, true);
	}

	/**
	 * Decides whether a face of the merged model is deleted. Faces tagged MAX_VALUE came from the
	 * subtracted model and always go. For plain subtraction nothing else goes. For a volume, a
	 * face also goes when its sample point lies inside m2 or when no sample point is found.
	 */
	private static boolean delFace(Model m1, Model m2, Face face, boolean isVolume) {
		if (face.partOfGroup(Integer.MAX_VALUE)) return true;
		if (!isVolume) return false;

		Point3d testP = m1.findPointInFace(face);
		return testP == null || m2.contains(testP);
	}

	/**
	 * Dry run of subtract: tags a copy of m2, merges it into a copy of this model, and returns the
	 * deletable faces that also carry group 0, leaving the room unchanged.
	 */
	public List<Face> haveCommonFaces(final Model m2, boolean isVolume) {
		final Model m2l = m2.clone();
		final int[] tempGroup = new int[] {Integer.MAX_VALUE};
		for (Face face : m2l.getFaces()) face.groups = tempGroup;

		final Model m1 = d_geometry.clone();
		m1.merge(m2l);
		return haveCommonFaces(m1, m2l, isVolume, new ArrayList<>());
	}

	/**
	 * Adds every deletable face to delFaces and returns only those also in group 0; subtract uses
	 * that subset as a go or no-go test.
	 */
	private List<Face> haveCommonFaces(final Model m1, final Model m2,
			boolean isVolume, final List<Face> delFaces) {
		List<Face> commonFaces = new ArrayList<>();
		for (Face face : m1.getFaces()) {
			if (delFace(m1, m2, face, isVolume)) {
				delFaces.add(face);
				if (face.partOfGroup(0)) {
					commonFaces.add(face);
				}
			}
		}
		return commonFaces;
	}

	/**
	 * Tags every face of a copy of m2 with MAX_VALUE, merges it into a copy of this model, and
	 * deletes each face delFace selects. If none of those faces is in group 0, it returns false
	 * and the room is unchanged. After deletion, every edge left with one face that the face does
	 * not report as internal is regrouped to 1. The result replaces the model inside paused
	 * updates.
	 */
	public boolean subtract(final Model m2, boolean isVolume) {
		final Model m2l = m2.clone();
		final int[] tempGroup = new int[] {Integer.MAX_VALUE};
		for (Face face : m2l.getFaces()) face.groups = tempGroup;

		final Model m1 = d_geometry.clone();
		m1.merge(m2l);

		final List<Face> delFaces = new ArrayList<>();
		if (haveCommonFaces(m1, m2, isVolume, delFaces).isEmpty()) {
			return false;
		}

		for (Face delFace : delFaces) {
			// XXX this only removes faces in the subtracted room
			m1.deleteFace(delFace, true, true);
		}

		// All regrouped edges share this one array.
		final int[] boundGroup = new int[] { 1 }; // might bite one
		for (Edge edge : m1.getEdges()) {
			if (edge.faces.size() == 1) {
				Face face = edge.faces.get(0);
				if (!face.isInternalEdge(edge)) {
					edge.groups = boundGroup;
				}
			}
		}

		pauseUpdates();
		d_geometry = m1;
		markTopoDirty();

		changedEvt(true);
		resumeUpdates();
		return true;
	}

	/**
	 * Adapts corridor door edges to the LineSeg3D form used in the in-use edge set.
	 */
	private static LineSeg3D toLineSeg3D(LineSeg ls) {
		return new LineSeg3D(ls.p1, ls.p2);
	}

	/** Returns a predicate that identifies if an edge is shared with another comp in this room
	 * in its current room state.
	 */
	public Predicate<Edge> getInUseEdgeFilter() {
		return getInUseEdgeFilter(Predicates.alwaysTrue());
	}

	/**
	 * Collects the edges this room shares with the doors and corridors that pass usingComps,
	 * rounding each endpoint with Util3D.round(…, 9) so independently computed copies compare
	 * equal. For each door or corridor, only the side whose room is this one is recorded. If
	 * nothing is recorded, the filter rejects every edge.
	 */
	public Predicate<Edge> getInUseEdgeFilter(Predicate<? super IEgressComp> usingComps) {
		final Set<LineSeg3D> inUseEdges = new LinkedHashSet<>();

		BiFunction<Point3d, Point3d, LineSeg3D> round =
				(ep1, ep2) -> new LineSeg3D(Util3D.round(ep1, 9), Util3D.round(ep2, 9));

		Consumer<LineSeg3D> addEdge = e -> inUseEdges.add(round.apply(e.p1, e.p2));

		for (EgressDoor door : theUtil.filter(getDoors(), EgressDoor.class, usingComps)) {
			if (door.getRoom1() == this) addEdge.accept(door.getEdge1());
			if (door.getRoom2() == this) addEdge.accept(door.getEdge2());
		}

		for (EgressCorridor corr : theUtil.filter(getCorridors(), EgressCorridor.class, usingComps)) {
			EgressCorridor.DoorInfo d1 = corr.getDoor1();
			EgressCorridor.DoorInfo d2 = corr.getDoor2();
			if (d1.getRoom() == this) addEdge.accept(toLineSeg3D(d1.getEdge()));
			if (d2.getRoom() == this) addEdge.accept(toLineSeg3D(d2.getEdge()));
		}

		if (inUseEdges.isEmpty()) return Predicates.alwaysFalse();

		// Only straight edges can match. Endpoints are tried both from the edge's vertices and
		// from its curve at parameters 0 and 1, so a match on either pair is enough.
		return new Predicate<Edge>() {
			@Override
			public boolean test(Edge o) {
				if (!o.curve.isLinear()) return false;

				return inUseEdges.contains(round.apply(o.v1.loc, o.v2.loc))
						|| inUseEdges.contains(round.apply(o.curve.get(0.0), o.curve.get(1.0)));
			}
		};
	}

	/** Returns a cleaned up copy of the indicated geometry, keeping the edges in use by doors and corridors. */
	public Model cleanup(Model model) {
		return cleanup(model, Predicates.alwaysTrue());
	}

	/**
	 * Returns RoomUtil.cleanup's result for options 31, with the in-use edge filter built from the
	 * components that pass usingTest.
	 */
	public Model cleanup(Model model, Predicate<? super IEgressComp> usingTest) {
		return RoomUtil.cleanup(
				model,
				31,
				getInUseEdgeFilter(usingTest));
	}

	/** Cleans up this room's model based on edge usage. */
	public void cleanupModel() {
		cleanupModel(Predicates.alwaysTrue());
	}

	/**
	 * Replaces the model through setModel, which fires the topology and geometry events.
	 */
	public void cleanupModel(Predicate<? super IEgressComp> usingTest) {
		setModel(cleanup(getModel(), usingTest));
	}

	/** Cleans up the indicated rooms' models based on edge usage in neighboring rooms.
	 * The rooms are updated to use the new cleaned up models. */
	public static void cleanup(MerlinData md, Collection<? extends EgressRoom> rooms) {
		if (rooms.isEmpty()) return;
		md.updateTopology();

		rooms.forEach(EgressRoom::cleanupModel);
	}

	/**
	 * A point is walkable exactly when it falls inside some face of the model.
	 */
	@Override
	public boolean isWalkable(Point3d p) {
		return d_geometry.findFace(p) != null;
	}

	/**
	 * Splits the curves into segments within edgeError and adds them to the model itself under
	 * temporary group MAX_VALUE. New edges that bound no face are deleted after the loop, so the
	 * edge collection is not changed while it is iterated. The remaining new edges are regrouped
	 * to 1. If the model now falls apart, separate returns new rooms with the largest first,
	 * rather than this one.
	 */
	public List<EgressRoom> addBoundary(final Collection<? extends ICurve> boundary, double edgeError) {
		d_geometry.addEdges(Integer.MAX_VALUE, toParms(boundary, edgeError));

		List<Edge> toDelete = new ArrayList<>();

		final int[] boundaryid = new int[] { 1 }; // might bite one
		for (Edge edge : d_geometry.getEdges()) {
			boolean newEdge = edge.partOfGroup(Integer.MAX_VALUE);
			if (newEdge && edge.faces.isEmpty()) {
				toDelete.add(edge);
				continue;
			}

			if (newEdge) edge.groups = boundaryid;
		}

		for (Edge delEdge : toDelete) d_geometry.deleteEdge(delEdge, true);

		markTopoDirty();
		changedEvt(true);
		List<EgressRoom> separated = separate();
		return separated;
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getRoomGeom());
	}

	public EgressModelGeom getRoomGeom() {
		return getGeom(true);
	}

	/**
	 * With blockages included every face is accepted; otherwise getFaceFilter decides. The in-use
	 * and boundary edge filters are passed to the view.
	 */
	public EgressModelGeom getGeom(boolean includeBlockages) {
		Predicate<Face> fFilter = includeBlockages ? Filters.acceptAll(Face.class) : getFaceFilter();
		int options = 1;
		if (getModificationsAllowed()) options |= 2;

		return new EgressModelGeom(d_geometry, getInUseEdgeFilter(), fFilter, getBoundaryEdgeFilter(), options);
	}

	@Override
	public void setGeom(IGeomNode node) {
		IGeom geom = node.flatten().getLocalGeom();
		setGeom(geom);
	}

	/**
	 * Ignores any geometry that is not an EgressModelGeom, then adopts its model by reference with
	 * no cleanup.
	 */
	public void setGeom(IGeom geom) {
		if (!(geom instanceof EgressModelGeom)) return;
		EgressModelGeom mg = (EgressModelGeom)geom;
		d_geometry = mg.model;
		markTopoDirty();
		changedEvt(true);
	}

	private IPrimProps getFaceProps(IMerlinDispProps props) {
		return props.getFaceProps(this, IMerlinDispProps.EgressType.ROOM, d_material, getColor(), getOpacity());
	}

	private IPrimProps getBoundaryProps(IMerlinDispProps props) {
		return props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity());
	}

	/**
	 * Returns an empty display for props of any other kind. The display model is this model plus
	 * the shared edges of enabled doors and corridors, added under MAX_VALUE and then moved to
	 * group 0. It stays cached softly until a geometry change clears it. The view's face and
	 * boundary-edge counts size the property runs, so faces get room props and boundary edges get
	 * boundary props, in that order.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops) {

		if (!(dprops instanceof IMerlinDispProps)) {
			return DisplayGeom.EMPTY;
		}
		IMerlinDispProps props = (IMerlinDispProps)dprops;

		Model dispModel = null;

		if (d_displayGeom != null) dispModel = d_displayGeom.get();

		if (dispModel == null) {
			dispModel = d_geometry.clone();

			// add shared edges from connectors and corridors
			List<IParametric3D> sharedEdges = new ArrayList<>();
			// Disabled doors and corridors contribute no edges.
			for (IEgressConnector conn : getDoors(true)) {
				sharedEdges.addAll(conn.getSharedEdges(this));
			}

			for (EgressCorridor corr : getCorridors(true)) {
				sharedEdges.addAll(corr.getSharedEdges(this));
			}

			if (!sharedEdges.isEmpty()) {
				dispModel.addEdges(Integer.MAX_VALUE, sharedEdges);
				final int[] group = new int[] {0}; // might randomly bite 0
				for (Edge edge : dispModel.getEdges()) {
					if (edge.partOfGroup(Integer.MAX_VALUE)) {
						edge.groups = group;
					}
				}
			}

			d_displayGeom = new SoftReference<Model>(dispModel);
		}

		int options = 5;
		if (getModificationsAllowed()) options |= 2;
		EgressModelGeom geom = new EgressModelGeom(dispModel, Filters.rejectAll(Edge.class), getFaceFilter(),
				getBoundaryEdgeFilter(), options);

		int numFaces = geom.getNumPrims(1);
		int numBEdges = geom.getNumPrims(2);
		IPrimProps fprops = getFaceProps(props);
		IPrimProps bprops = getBoundaryProps(props);
		PropsBuilder propsSrc = new PropsBuilder();
		propsSrc.add(fprops, numFaces);
		propsSrc.add(bprops, numBEdges);

		IPropsSrc finalProps = propsSrc.finalizeProps();

		IGeomNode node = GeomNodeUtil.newNode(geom);
		node = GeomUtil.finalizeTexCoords(node, finalProps);
		return new DisplayGeom(node, finalProps);
	}

	/**
	 * Accepts every face here; getGeom(false) and getDisplayGeom consult it, and subclasses can
	 * narrow it.
	 */
	protected Predicate<Face> getFaceFilter() {
		return Filters.acceptAll();
	}


	/**
	 * Works on a clone so this room stays unchanged, and intersects the blockages with the clone's
	 * model first. For each enabled connector with extra geometry, the clone loses that area, the
	 * extra piece loses this room's area, and the piece is added back, so it joins without
	 * overlap. The merged model is cleaned and the blockage info re-pointed at it, keeping the
	 * earlier id map. The room is then emitted as an open layer and a boundary layer, followed by
	 * each blockage.
	 */
	@Override
	public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops) {
		final ArrayList<EgressRoom> areas = new ArrayList<>(1);
		final EgressRoom shape1 = clone();

		RoomBlockageInfo blockages = intersectBlockages(shape1.d_geometry, getTop(EgressBlockage.class));

		for (IEgressConnector conn : getDoors()) {
			if (conn.isEnabled()) {
				EgressRoom extraGeom = conn.getExtraGeom(this);
				if (extraGeom != null) areas.add(extraGeom);
			}
		}

		for (EgressRoom shape2 : areas) {
			shape1.sub(shape2);
			shape2.sub(this);
			shape1.add(shape2);
		}

		Model cleanedModel = RoomUtil.cleanup(shape1.getModel(), DEFAULT_CLEANUP_OPTIONS, Predicates.alwaysTrue(), true);
		shape1.setModel(cleanedModel);

		blockages = new RoomBlockageInfo(blockages.blkgIdMap, cleanedModel);

		IGeom roomGeom = shape1.getGeom(true);
		geoms.add(new InfernoGeom(this, InfernoType.OPEN, roomGeom, getFaceProps(dprops)));
		geoms.add(new InfernoGeom(this, InfernoType.BOUNDARY, roomGeom, getBoundaryProps(dprops)));

		for (Map.Entry<EgressBlockage, Integer> blockage : blockages.blkgIdMap.entrySet()) {
			blockage.getKey().getInfernoGeom(geoms::add, dprops, this, blockages);
		}
	}


	/**
	 * Splits the model into connected pieces. With one piece or none, this room is returned alone.
	 * Otherwise each piece gets a clone carrying this room's display settings and tags, its own
	 * model and an empty topology. The largest piece by area moves to index 0.
	 */
	public List<EgressRoom> separate() {
		List<Model> separatedModels = RoomUtil.separate(d_geometry);
		if (separatedModels.size() <= 1) return Arrays.asList(this);

		// setup, but don't add the new areas to the dataMgr
		List<EgressRoom> separatedRooms = new ArrayList<>(separatedModels.size());
		for (Model model : separatedModels) {
			EgressRoom newRoom = clone(false, false, null);
			newRoom.d_geometry = model;
			newRoom.setVisible(isVisible());
			newRoom.setColor(getColor());
			newRoom.setOpacity(getOpacity());
			newRoom.setPredefinedOccTags(getPredefinedOccTags());
			newRoom.setCustomOccTags(getCustomOccTags());
			separatedRooms.add(newRoom);
		}
		// make the biggest room the first element in the list
		int biggestRoomIx = getBiggestRoom(separatedRooms);
		EgressRoom biggestRoom = separatedRooms.get(biggestRoomIx);
		separatedRooms.remove(biggestRoomIx);
		separatedRooms.add(0, biggestRoom);
		return separatedRooms;
	}

	/**
	 * Starts from an area of -1, so even a zero-area room wins the first comparison, and ties keep
	 * the earlier index. For example, areas 3, 7, 7 give index 1.
	 */
	private static int getBiggestRoom(List<EgressRoom> rooms) {
		UnitDouble biggestRoomArea = new UnitDouble(-1.0, SIUS.unit(4));
		int biggestRoom = 0;
		for (int m = 0; m < rooms.size(); ++m) {
			EgressRoom room = rooms.get(m);
			UnitDouble area = room.getArea();
			if (area.compareTo(biggestRoomArea) > 0) {
				biggestRoomArea = area;
				biggestRoom = m;
			}
		}

		return biggestRoom;
	}

	/**
	 * Computes RoomUtil.overlapsSelf on the first call after a geometry change and prints the time
	 * taken to standard output. Later calls reuse the cached flag.
	 */
	public boolean overlapsSelf() {
		if (d_overlapsSelf == null) {
			theTimer timer = new theTimer();

			d_overlapsSelf = RoomUtil.overlapsSelf(d_geometry);

			double time = timer.curr();
			System.out.printf("Recalculated overlap for %s: %g sec%n", getName(), time);
		}

		return d_overlapsSelf.booleanValue();
	}

	/**
	 * Objects that are not AEgressComp cannot report an enabled state, so they are kept.
	 */
	public Set<IEgressConnector> getDoors(boolean excludeDisabled) {
		if (excludeDisabled) return theUtil.filter(getDoors(), d -> !(d instanceof AEgressComp) || ((AEgressComp)d).isEnabled());
		return getDoors();
	}

	public Set<IEgressConnector> getDoors() {
		return getTop(IEgressConnector.class);
	}

	public Set<EgressCorridor> getCorridors(boolean excludeDisabled) {
		if (excludeDisabled) return theUtil.filter(getCorridors(), d -> d.isEnabled());
		return getCorridors();
	}

	public Set<EgressCorridor> getCorridors() {
		return getTop(EgressCorridor.class);
	}

	@Override
	public Set<EgressAgent> getOccupants() {
		return getTop(EgressAgent.class);
	}

	@Override
	public Set<GotoWaypoint> getWaypoints() {
		return getTop(GotoWaypoint.class);
	}

	/**
	 * Works only for exact top-level keys; a type with no set yields an empty set. Returns a
	 * read-only view, so callers see later topology changes but cannot edit the set.
	 */
	private <T extends IEgressObj> Set<T> getTop(Class<T> type) {
		assert (s_topTypesSet.contains(type));
		return (Set<T>)Collections.unmodifiableSet(
				d_topology.getOrDefault(type, Collections.EMPTY_SET));
	}

	/**
	 * For a top-level key, returns that set. For any other type, joins every set whose key class
	 * is a subtype of the requested one. Asking for IEgressObj joins all sets, while asking for a
	 * class below a key, such as EgressDoor, matches no key and yields nothing.
	 */
	@Override
	public <T extends IEgressObj> Collection<? extends T> getConnections(Class<T> type) {
		if (s_topTypesSet.contains(type)) return getTop(type);
		return theUtil.flatMap(theUtil.filter(d_topology.entrySet(), entry -> type.isAssignableFrom(entry.getKey())),
				entry -> (Collection<? extends T>)entry.getValue());
	}

	@Override
	public Occupancy getOccupancy() {
		return new Occupancy(this);
	}

	/**
	 * Sums the face areas in Geometry.AREA_UNIT on every call; an empty model gives 0.
	 */
	@Override
	public UnitDouble getArea() {
		double m2 = 0;
		for (Face face : d_geometry.getFaces()) m2 += face.getArea();

		UnitDouble areau = new UnitDouble(m2, Geometry.AREA_UNIT);
		return areau;
	}

	public double getRoomArea() {
		return getArea().getRawValue();
	}

	public int subdivide(IFaceClassifier classifier, Collection<? extends ICurve> boundary, double edgeError, int newId)
			throws Exception {
		return subdivide(classifier, toParms(boundary, edgeError), newId);
	}

	/** Converts the curves into line segments. */
	protected static List<IParametric3D> toParms(Collection<? extends ICurve> curves, double edgeError) {
		List<IParametric3D> parms = new ArrayList<>(curves.size());
		for (ICurve curve : curves) {
			Mesh segments = curve.getSegments(edgeError);
			for (int m = 0; m < segments.indices.length; m += 2) {
				parms.add(new LineSeg3D(
						segments.vertices[segments.indices[m]],
						segments.vertices[segments.indices[m+1]]));
			}
		}
		return parms;
	}

	/**
	 * Works on a clone and adds the boundary under temporary group MAX_VALUE. From each face next
	 * to a new edge, it gathers the faces findTouchingFaces reaches, with the new edges as the
	 * stopping test, and classifies each region once. An accepted region gets newId, unless one
	 * new edge has faces on both sides inside that region; that means a gap, and an exception is
	 * thrown with the room unchanged. If no face carries newId, it returns -1 and the room is
	 * unchanged. Otherwise the temporary group is stripped and setGeom installs the clone.
	 */
	public int subdivide(IFaceClassifier classifier, Collection<? extends IParametric3D> boundary, int newId)
			throws Exception {
		final int tempEdgeId = Integer.MAX_VALUE;
		Predicate<Edge> boundaryEdgeTest = e -> e.partOfGroup(tempEdgeId);

		Model newGeom = d_geometry.clone();
		newGeom.addEdges(tempEdgeId, boundary);

		// Copied before any regrouping, so later group changes do not alter the list being walked.
		List<Edge> newEdges = new ArrayList<>(newGeom.getGroup(tempEdgeId, false, true, false).edges);

		Set<Face> closedFaces = new LinkedIdentityHashSet();

		for (Edge edge : newEdges) {
			for (Face f : edge.faces) {
				// skip faces that were already classified
				if (closedFaces.contains(f)) continue;

				Set<Face> touching = GeomUtil.findTouchingFaces(f, boundaryEdgeTest, Predicates.alwaysFalse());
				closedFaces.addAll(touching);

				if (!classifier.test(newGeom, touching)) continue;

				int adjCount = 0;
				for (Face eface : edge.faces) {
					if (touching.contains(eface)) adjCount++;
				}

				if (adjCount > 1)
					throw new Exception(String.format(Intl.intl("Boundary does not completely enclose a region in room %s."), getName()));

				for (Face touchingFace : touching) {
					touchingFace.addGroup(newId);
				}
			}
		}

		// Faces that already carried newId count here too.
		if (newGeom.getGroup(newId, true, false, false).faces.isEmpty()) return -1;

		// remove the temp group from the new edges
		int[] remIds = new int[] {tempEdgeId};
		for (Edge edge : newEdges) {
			edge.removeGroups(remIds);
		}

		setGeom(new EgressModelGeom(newGeom));
		return newId;
	}

	public IMaterial getMaterial() {
		return d_material;
	}

	/**
	 * The material is read on each getFaceProps call, so changing it needs no cache clearing.
	 */
	public void setMaterial(IMaterial material) {
		if (Objects.equals(d_material, material)) return;
		d_material = material;
		changedEvt();
	}

	@Override
	public PropertyDefs<? extends EgressRoom> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	/**
	 * Keys are compared by identity. OCC_COUNT is the number of connected agents, and the material
	 * is wrapped in a one-element array that setProperty unwraps.
	 */
	@Override
	public Object getProperty(Object property) {
		if (property == AREA) return getArea();
		if (property == OCC_COUNT) return getOccupants().size();
		if (property == SPEED_MODIFIER) return getSpeedModifier();
		if (property == SpeedModifier.PROP_TYPE_FILTER) return ALLOWED_SPEED_MOD_TYPES;
		if (property == OCC_TAGS) return getOccTags();
		if (property == PREDEFINED_OCC_TAGS) return getPredefinedOccTags();
		if (property == REFUGE_AREA) return getRefugeArea();
		if (property == CUSTOM_OCC_TAGS) return getCustomOccTags();
		if (property == PROP_CAPACITY) return getCapacity();
		if (property == PROP_CAPACITY_ENABLED) return getCapacityEnabled();
		if (property == MerlinData.MATERIAL) return new IMaterial[] {getMaterial()};
		return super.getProperty(property);
	}

	/**
	 * Values are cast without checks, so a value of the wrong type throws ClassCastException, and
	 * a null Boolean fails when unboxed.
	 */
	@Override
	public void setProperty(Object property, Object value) {
		if (property == SPEED_MODIFIER) setSpeedModifier((SpeedModifier)value);
		else if (property == PREDEFINED_OCC_TAGS) setPredefinedOccTags((Set<String>)value);
		else if (property == REFUGE_AREA) setRefugeArea((Boolean)value);
		else if (property == CUSTOM_OCC_TAGS) setCustomOccTags((Set<Tag>)value);
		else if (property == PROP_CAPACITY) setCapacity((IOccCount)value);
		else if (property == PROP_CAPACITY_ENABLED) setCapacityEnabled((Boolean)value);
		else if (property == MerlinData.MATERIAL) setMaterial(((IMaterial[])value)[0]);
		else super.setProperty(property, value);
	}

	@Override
	public IOccCount getCapacity() {
		return d_capacity;
	}

	/**
	 * Compares by reference, so an equal but distinct count still replaces the field and fires an
	 * event.
	 */
	@Override
	public void setCapacity(IOccCount capacity) {
		if (d_capacity != capacity) {
			d_capacity = capacity;
			changedEvt();
		}
	}

	@Override
	public boolean getCapacityEnabled() {
		return d_capacityEnabled;
	}

	@Override
	public void setCapacityEnabled(boolean capacityEnabled) {
		if (d_capacityEnabled != capacityEnabled) {
			d_capacityEnabled = capacityEnabled;
			changedEvt();
		}
	}

	/**
	 * Gathers the objects tied to this room for enabling. These are the occupants, each connected
	 * component, whatever each door or corridor reports in turn, and the occupant sources among
	 * the snapshot's ancestors of this room. Duplicates are not removed. The snapshot supplier is
	 * invoked only after the connection walk.
	 */
	@Override
	public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md, Supplier<MerlinDepSnapshot> deps) {
		Collection<AMerlinObj> connObjects = new ArrayList<>();
		connObjects.addAll(getOccupants());

		for (IEgressObj obj : getConnections()) {
			if (obj instanceof IEgressComp) connObjects.add((AEgressComp)obj);

			if (obj instanceof EgressCorridor || obj instanceof EgressDoor)
				connObjects.addAll(((AEgressComp)obj).getConnObjectsForEnable(md, deps));
		}

		// add occupant sources that depend on this room
		Set<AMerlinObj> allReferences = deps
				.get()
				.getAncestors(AMerlinObj.class, this);

		IFilteredCollection<OccSourceObj> occSources = theUtil.filter(allReferences, OccSourceObj.class);
		connObjects.addAll(occSources);

		return connObjects;
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		// Records the parent's dependencies first, then those of the registered room properties.
		super.takeDepSnapshot(deps);
		PROP_TYPES.takeDepSnapshot(this, deps);
	}

	// Blockage Objects ////////////////////////////////////////////////////////
	public static class RoomBlockageInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		public final Model model;
		public final Map<EgressBlockage, Integer> blkgIdMap;

		public RoomBlockageInfo(Map<EgressBlockage, Integer> idBlkgMap, Model model) {
			this.blkgIdMap = idBlkgMap;
			this.model = model;
		}

		public int getFaceId(EgressBlockage blkg) {
			return blkgIdMap.getOrDefault(blkg, -1);
		}

		public Collection<Face> getFaces(EgressBlockage blkg) {
			Integer id = blkgIdMap.get(blkg);
			if (id == null) return Collections.emptyList();
			return model.getFaces(id);
		}
	}

	/**
	 * With no blockages, returns the room's own model uncopied. Otherwise it intersects a clone,
	 * so this room's model is untouched.
	 */
	public RoomBlockageInfo intersectBlockages(Collection<? extends EgressBlockage> blockages) {
		if (blockages.isEmpty()) return new RoomBlockageInfo(Collections.emptyMap(), d_geometry);

		return intersectBlockages(d_geometry.clone(), blockages);
	}

	private static RoomBlockageInfo intersectBlockages(Model model, Collection<? extends EgressBlockage> blockages) {
		// clone, if needed, above
		GeomUtil.RoomObjectIsectInfo<EgressBlockage> isects = GeomUtil.isectRoomWithObjects(model,
				blockages,
				EgressBlockage::getSearchModel);

		return new RoomBlockageInfo(isects.objIdMap, isects.model);
	}

	/**
	 * subdivide calls the classifier once per region of touching faces, with the working clone as
	 * the model.
	 */
	public static interface IFaceClassifier {
		/** Returns true if the faces should be assigned to the new group. */
		boolean test(Model model, Collection<Face> faces);
	}

	/**
	 * Factory for addTop's per-type sets. It is read only when addTop runs, so its place after the
	 * other static fields does not matter.
	 */
	private static Function<Class<? extends IEgressObj>, Set<IEgressObj>> s_newSet = type -> new LinkedIdentityHashSet<>();
}
