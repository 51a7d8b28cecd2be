package merlin.data.egress.agents;

import inferno.geom.Inter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.OccGenerator;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IOrientable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.DisabledCurve;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.Inter2D;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

/**
 * An occupant of an egress scenario. Most of its properties are stored in its
 * own OccProfile, which inherits any value not defined locally from the
 * profile parent.
 */
public class EgressAgent extends AMerlinObj implements Serializable, IEgressObj, IDirectDependent<MerlinData>, ICyclicSurrogate, IOrientable, IEventObserver {

	static final long serialVersionUID = 1L;

	/**
	 * Average shoulder width.
	 */
	public static final UnitDouble AVG_SHOULDER_WIDTH = new UnitDouble(.4558, SI.METER);
	/**
	 * Actor name.
	 */
	public static final DisplayProp<String>						NAME			= NamedMerlinObj.NAME;
	/**
	 * Actor location.
	 */
	public static final DisplayProp<OccLocation>				LOC				= DisplayProps.build("Agent.LOC", OccLocation.class, new OccLocation(new Point3d()),
			Intl.intl("Location"), "")
			.attrFormatValue((OccLocation loc) -> loc.toString())
			.attrMarkScenarioSupported().attrToProp();
	/**
	 * Parent OccProfile.
	 */
	public static final DisplayProp<OccProfile>				PARENT_PROFILE	= OccProfile.PROP_PROF_PARENT;
	/**
	 * The agent's profile.
	 */
	public static final DisplayProp<OccProfile>				PROFILE			= DisplayProps.build("Agent.Profile", OccProfile.class, null, Intl.intl("Profile"), "").attrToProp();
	/**
	 * The agent's behavior.
	 */
	public static final DisplayProp<Behavior>					BEHAVIOR		= DisplayProps.build("Agent.Behavior", Behavior.class, null, Intl.intl("Behavior"), "").attrMarkScenarioSupported()
			.attrToProp();
	/**
	 * @see #getMovementGroup()
	 */
	public static final TypedProp<OccGroupObj>	MOVEMENT_GROUP	= DisplayProps.build("Agent.MovementGroup", OccGroupObj.class, null, Intl.intl("Movement Group"), "")
			.attrFormatValue((OccGroupObj group) -> group == null ? Intl.intl("[none]") : group.getName())
			.attrToProp();
	/**
	 * Seed used for sampling the profile properties.
	 */
	public static final IPropertySet.Prop<Long>					PROFILE_SEED	= MerlinData.SEED;

	/**
	 * Specifies a set of properties that are exclusive to EgressAgent objects.
	 */
	private static final Set<Object>							PROP_TYPES		= new LinkedHashSet<>(
			Arrays.asList(NAME, LOC, PROFILE, BEHAVIOR, MOVEMENT_GROUP, PROFILE_SEED));

	private static final PropertyDefs<EgressAgent>				s_propTypes		= new PropertyDefs<>(EgressAgent.class, List.of(),
			new Stream[] { OccProfile.streamProfileProps().map(prop -> new AgentProfProp<>(prop)),
					OccProfile.streamProfileProps().map(prop -> prop instanceof IProfilePropDist dprop
							? new AgentOccProp<>(dprop, (a, dval) -> dprop.toOccValue(a.getProfile(), dval, a.getProfileSeed(), a.getOrientSeed()),
									(a, sval) -> dprop.toProfileValue(sval))
							: new AgentOccProp<>((IProfileProp<Object, Object>) prop, (a, val) -> val, (a, val) -> val)),
					Stream.of(PARENT_PROFILE), PROP_TYPES.stream(), Stream.of(MerlinData.VISIBILITY, MerlinData.ENABLED) });

	/**
	 * @see OccProfile#ALL_PROPS
	 */
	private static final Map<IProfileProp<?, ?>, AgentProfProp<?, ?, ?>> s_propProfPropMap = s_propTypes.props().stream()
			.filter(p -> p instanceof AgentProfProp<?, ?, ?>).map(p -> (AgentProfProp<?, ?, ?>) p)
			.collect(Collectors.toMap(p -> p.baseProp, p -> p));

	/**
	 * @see OccProfile#ALL_PROPS
	 */
	private static final Map<IProfileProp<?, ?>, AgentOccProp<?, ?, ?>> s_propOccPropMap = s_propTypes.props().stream()
			.filter(p -> p instanceof AgentOccProp<?, ?, ?>).map(p -> (AgentOccProp<?, ?, ?>) p)
			.collect(Collectors.toMap(p -> p.baseProp, p -> p));

	static {
		s_propTypes.add(MerlinData.TAGS, false);
		s_propTypes.markWrapperProps(LOC);
		s_propTypes.registerDependency(PARENT_PROFILE,
				Dependencies.newDependencyAsValue(PARENT_PROFILE, DLink.STRONG, OccProfile.class, Predicates.alwaysTrue()));
		s_propTypes.registerDependency(BEHAVIOR,
				Dependencies.newDependencyAsValue(BEHAVIOR, DLink.STRONG, Behavior.class, Predicates.alwaysTrue()));
		initAgentProps(s_propTypes);
	}

	public static <ObjT extends ICompElement> void initAgentProps(PropertyDefs<ObjT> props) {
		// mark wrapper properties and register the dependencies of the agent-profile properties
		OccProfile.streamProfileProps().map(profProp -> asAgentProfProp(profProp)).filter(aprop -> props.contains(aprop)).forEach(aprop -> {
			if (OccProfile.ALL_PROPS.isWrapperProp(aprop.baseProp))
				props.markWrapperProps(aprop);
			aprop.streamDependencies().forEach(dep -> props.registerDependency(aprop, dep));
		});
	}

	/*
	 * Actor location.
	 */
	private OccLocation				d_location	= new OccLocation(new Point3d());
	/*
	 * The modeled prototype for the agent.
	 */
	@SkipDep
	private OccProfile				d_profile;
	/*
	 * The agent's behavior.
	 */
	private Behavior				d_behavior;
	/*
	 * Seed used to generate any stochastic properties sampled from d_profile.
	 */
	private long					d_profileSeed;
	/*
	 * Seed used to generate any stochastic properties related with d_profile's
	 * orientation.
	 */
	private long					d_orientSeed;
	private boolean					d_visible	= true;
	private boolean					d_enabled	= true;
	/*
	 * Name for this agent.
	 */
	private String					d_name;
	/*
	 * This is a temporary field used to transfer exit information from earlier
	 * file formats
	 */
	@Deprecated
	private Object					d_exit		= null;

	private static final double		PI2			= 2 * Math.PI;

	public EgressAgent(OccProfile prof, Behavior behavior) {
		this(prof, behavior, MerlinUtil.newSeed());
	}

	public EgressAgent(OccProfile prof, Behavior behavior, long profileSeed) {
		// Every agent's profile must have a profile parent from which values not defined locally
		// are inherited.
		assert prof.getProfParent() != null;
		d_profile = prof;
		d_behavior = behavior;
		d_profileSeed = profileSeed;
		// Both seeds start equal, so orientation sampling matches profile sampling until
		// setOrientSeed changes it.
		d_orientSeed = profileSeed;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Set before defaultReadObject so that a stream written before the enabled flag existed
		// still yields an enabled agent; a stored value overwrites it.
		d_enabled = true;
		in.defaultReadObject();
		if (d_profile == null)
			d_profile = new OccProfile();
		// Older files carry no profile seed, so a fresh one is drawn. The orientation seed check
		// below runs after it, so files older than both versions get the new seed copied into the
		// orientation seed.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0004))
			d_profileSeed = MerlinUtil.newSeed();
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0123))
			d_orientSeed = d_profileSeed;
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0165)) {
			// the social-distancing filter is now a property of its own, derived here from the stored
			// social-distancing curve
			AgentValue<ICurve> socialDistVal = getStoredProfileVal(asAgentProfProp(OccProfile.PROP_SOCIAL_DIST));
			// Only a value defined locally at this agent is migrated; an inherited
			// social-distancing curve leaves the filter inherited as well.
			if (socialDistVal.isLocal) {
				var socialDist = socialDistVal.value;
				// A disabled curve or the default curve (compared by identity) means no social
				// distancing, so the filter is set to NONE and the local curve is dropped. Any
				// other local curve turns the filter on for ALL.
				if (socialDist instanceof DisabledCurve || socialDist == OccProfile.PROP_SOCIAL_DIST.defVal) {
					setLocalProfileVal(OccProfile.PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.NONE, false, Collections.emptySet()));
					removeProfileValue(OccProfile.PROP_SOCIAL_DIST);
				} else
					setLocalProfileVal(OccProfile.PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet()));
			}
		}
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		d_location.writeTopology(oos);
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_location.readTopology(ois);
	}

	@Override
	public EgressAgent clone() {
		EgressAgent agent = (EgressAgent) super.clone();
		// The profile is cloned so that the clone and the original do not share locally defined
		// profile values.
		agent.d_profile = d_profile.clone();
		return agent;
	}

	/**
	 * Gets a filter for calculating the reachable rooms by an instance of this
	 * object. By default, the filter only accepts IEgressOccupiables accepted by
	 * the restricted components of the profile.
	 *
	 * @return A pure object representing the filter.
	 */
	public Predicate<IEgressOccupiable> getRoomFilter() {
		return getRoomFilter(d_profile);
	}

	/**
	 * Gets a filter that should be used to find the rooms where this profile
	 * can exist. If the profile is in a domain, the filter only accepts
	 * IEgressOccupiables accepted by OccProfile.PROP_RESTRICTED_COMPONENTS.
	 *
	 * @return A pure function describing the filter.
	 */
	public static Predicate<IEgressOccupiable> getRoomFilter(OccProfile profile) {
		Predicate<IEgressOccupiable> filter = Filters.acceptAll(IEgressOccupiable.class);
		// Without a domain no component restrictions apply and every IEgressOccupiable is
		// accepted.
		MerlinData md = (MerlinData) profile.getDomain();
		if (md == null)
			return filter;

		OccProfile.CompRestrictions compRestrictions = profile.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
		return Predicates.and(filter, o -> compRestrictions.isAccepted(o));
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		assert obj instanceof EgressAgent;
		EgressAgent agent = (EgressAgent) obj;
		// Updates are paused so the field copies below fire their events together when updates
		// resume, not one by one.
		pauseUpdates();
		d_name = agent.d_name;
		// setProfile is used, not a plain assignment, so the restored profile is attached to this
		// agent's domain.
		setProfile(agent.d_profile);
		d_behavior = agent.d_behavior;
		d_profileSeed = agent.d_profileSeed;
		d_orientSeed = agent.d_orientSeed;
		d_visible = agent.d_visible;
		d_enabled = agent.d_enabled;
		// setLocation copies only the point; room, overlapping agents and the wall and filter
		// flags stay as they are and are recomputed through the topology and overlap updates.
		setLocation(agent.d_location);
		changedEvt();
		resumeUpdates();
	}

	public boolean getAssistanceOffered() {
		return !getBehavior().flatten(AssistOccupants.class).isEmpty();
	}

	public boolean getAssistanceDesired() {
		VehicleShape shape = getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
		// An agent with no vehicle shape never asks for assistance, even if the profile or
		// behavior requests it.
		if (shape == VehicleShape.NONE)
			return false;
		if (toOccValue(OccProfile.PROP_REQUIRES_ASSISTANCE))
			return true;
		return !getBehavior().flatten(WaitForAssistance.class).isEmpty();
	}

	@Override
	public boolean updateTopo() {
		// The stored point is used only as a starting guess; the returned location may move the
		// agent and replaces the whole location, including room and overlaps.
		var loc = ((MerlinData) getDomain()).findValidOccLocation(getProfile(), getProfileSeed(), d_location.point,
				getAngle().getValue(Geometry.ANGLE_UNIT), 0, Filters.accept(this));
		d_location = loc;
		changedEvt();
		return true;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// An agent takes exactly one room, so it has a free spot only while it has no room.
		return getRoom() == null;
	}

	/*
	 * Fires a topology change event.
	 */
	private void markTopoDirty() {
		changedEvt(MerlinData.TOPOLOGY);
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] { IEgressOccupiable.class, EgressAgent.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		var topo = d_location;
		// The capacity allows for the overlapping agents plus the room.
		ArrayList<IEgressObj> conns = new ArrayList<>(topo.getOverlappingAgents().size() + 1);
		if (d_location.room != null)
			conns.add(d_location.room);
		conns.addAll(topo.getOverlappingAgents());
		return conns;
	}

	@Override
	public void connectTo(IEgressObj obj) {
		var topo = d_location;
		if (obj instanceof EgressAgent agent) {
			if (topo.add(agent))
				changedEvt(LOC, MerlinData.CONNECTION);
		}
	}

	@Override
	public void disconnectFrom(IEgressObj obj) {
		var topo = d_location;
		if (obj instanceof IEgressOccupiable) {
			if (topo.room == obj) {
				// OccLocation is replaced rather than changed; only the room is cleared and the
				// other topology fields carry over.
				d_location = new OccLocation(null, topo.getOverlappingAgents(), topo.overlapsWalls, topo.failsFilter, topo.point);
				changedEvt(LOC, MerlinData.CONNECTION);
			}
		} else if (obj instanceof EgressAgent agent) {
			if (topo.remove(agent))
				changedEvt(LOC, MerlinData.CONNECTION);
		}
	}

	@Override
	protected void addToDomain(MerlinData domain, IMerlinObj parent) {
		// The domain is set first so the overlap detector and the profile see this agent as part
		// of the domain. removeFromDomain undoes these steps in reverse order.
		super.addToDomain(domain, parent);
		domain.agentOverlapDetector.add(this);
		d_profile.setDomain(domain);
		domain.getEvents().addObserverInDomain(this, OccProfile.class, false, false, OccProfile.PROP_SHAPE, OccProfile.PROP_VEHICLE_SHAPE, OccProfile.PROP_COLOR, OccProfile.PROP_OCCMODEL,
				OccProfile.PROP_ANIMS_IDLE, OccProfile.PROP_ANIMS_MOVING);
		domain.getEvents().addObserverInDomain(this, VehicleShape.class, false, false, VehicleShape.PROP_HEIGHT, VehicleShape.PROP_MODEL, VehicleShape.PROP_POINTS, VehicleShape.PROP_OCCAVATAR_OFFSET,
				VehicleShape.PROP_PIVOT, VehicleShape.PROP_ANIM_TAGS);
		domain.getEvents().addObserverInDomain(this, OccGroupObj.class, true, true, OccGroupObj.PROP_COLOR, OccGroupObj.PROP_TEMPLATE_COLOR);
	}

	@Override
	protected void removeFromDomain(MerlinData domain, IMerlinObj parent) {
		domain.getEvents().removeObserverInDomain(this);
		d_profile.setDomain(null);
		domain.agentOverlapDetector.remove(this);
		super.removeFromDomain(domain, parent);
	}

	@Override
	public void update(Events events) {
		// Props are refreshed only if the profile parent, the resolved vehicle shape or the
		// movement group's colors changed. The vehicle shape is read through the occupant wrapper
		// because the agent may resolve a different shape than the parent.
		BooleanSupplier test = () -> {
			if (events.isChanged(getProfile().getProfParent()))
				return true;
			var optVehicle = getNullableProp(asAgentOccProp(OccProfile.PROP_VEHICLE_SHAPE));
			// The optional can hold a null wrapper value; the shape is dereferenced only when it
			// is present and not null.
			if (optVehicle.isPresent() && optVehicle.get().val != null) {
				@SuppressWarnings({ "unchecked" })
				var agval = (AgentValue<VehicleShape>) optVehicle.get().val;
				if (events.isChanged(agval.value))
					return true;
			}
			OccGroupObj group = getMovementGroup();
			if (group != null && (events.isChanged(group, OccGroupObj.PROP_COLOR) || events.isChanged(group, OccGroupObj.PROP_TEMPLATE_COLOR)))
				return true;
			return false;
		};
		if (test.getAsBoolean())
			updateProps();
	}

	@Override
	public void notifyProxyAdded(Proxy<? extends ICompElement> proxy) {
		IEgressObj.super.notifyProxyAdded(proxy);
		updateProps();
	}

	@Override
	public void notifyProxyRemoved(Proxy<? extends ICompElement> proxy) {
		IEgressObj.super.notifyProxyRemoved(proxy);
		updateProps();
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		return d_location.point;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return d_location.point;
	}

	private void markOverlapDirty() {
		if (getDomain() != null)
			((MerlinData) getDomain()).agentOverlapDetector.update(this);
	}

	public boolean isEnabled() {
		return d_enabled;
	}

	public void setEnabled(boolean enabled) {
		if (enabled == d_enabled)
			return;
		d_enabled = enabled;
		// Enabling also changes the visible value reported, so VISIBILITY is fired with ENABLED.
		changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
	}

	@Override
	public boolean isVisible() {
		// A disabled agent is never reported as visible, whatever its own visibility flag is.
		return d_visible && d_enabled;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible == d_visible)
			return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	/**
	 * @param name The name to set.
	 */
	@Override
	public void setName(String name) {
		if (Objects.equals(name, d_name))
			return;
		d_name = name;
		changedEvt(NAME);
	}

	/**
	 * @return Returns the name.
	 */
	@Override
	public String getName() {
		return d_name;
	}

	public static UnitDouble getShoulderWidth(OccProfile profile, long profileSeed) {
		// Sampled with an orientation seed of 0, so the result depends only on the profile seed.
		return profile.toOccValue(OccProfile.PROP_DIAMETER, profileSeed, 0);
	}

	public UnitDouble getShoulderWidth() {
		return toOccValue(OccProfile.PROP_DIAMETER);
	}

	public UnitDouble getMaxShoulderWidth() {
		ICurve diam = d_profile.getProperty(OccProfile.PROP_DIAMETER);
		return diam.getMax();
	}

	public UnitDouble getGeomShoulderWidth(boolean nullAllowed) {
		UnitDouble geomDiameter = getProfile().getProperty(OccProfile.PROP_GEOM_DIAMETER);
		if (geomDiameter == null)
			return nullAllowed ? null : getShoulderWidth();
		return geomDiameter;
	}

	/**
	 * @return The OccGroupObj that is the parent of a proxy of this object, or
	 *         null if there is no such group.
	 * @see MerlinData#proxies
	 */
	public OccGroupObj getMovementGroup() {
		var md = (MerlinData) getDomain();
		if (md == null)
			return null;
		// The first proxy whose hierarchy parent is an OccGroupObj decides the group; other
		// proxies are not checked.
		for (var proxy : md.proxies.getProxies(this)) {
			Object parent = md.hierarchy.getParent(proxy);
			if (parent instanceof OccGroupObj) {
				return (OccGroupObj) parent;
			}
		}
		return null;
	}

	/**
	 * @return The angle representing the agent's orientation.
	 */
	public UnitDouble getAngle() {
		return toOccValue(OccProfile.PROP_INIT_ORIENT);
	}

	public UnitDouble getMaxSpeed() {
		ICurve vel = d_profile.getProperty(OccProfile.PROP_MAXVEL);
		return vel.getMax();
	}

	public IAvatar getAvatar() {
		return d_profile.toOccValue(OccProfile.PROP_OCCMODEL, d_profileSeed, d_orientSeed);
	}

	/**
	 * @return The seed used when sampling properties from d_profile.
	 */
	public long getProfileSeed() {
		return d_profileSeed;
	}

	/**
	 * @param seed The seed used when sampling properties from d_profile.
	 */
	public void setProfileSeed(long seed) {
		if (d_profileSeed == seed)
			return;
		d_profileSeed = seed;
		updateProps(PROFILE_SEED);
	}

	/**
	 * @return The orientation seed used when getting properties from d_profile.
	 */
	public long getOrientSeed() {
		return d_orientSeed;
	}

	/**
	 * @param seed The orientation seed used when getting properties from
	 *             d_profile.
	 */
	public void setOrientSeed(long seed) {
		if (d_orientSeed == seed)
			return;
		d_orientSeed = seed;
		updateProps(OccProfile.PROP_INIT_ORIENT);
	}

	public void setLocation(OccLocation loc) {
		if (d_location.equals(loc))
			return;
		pauseUpdates();
		// Only the point of the given location is kept; room, overlaps and flags stay until the
		// topology and overlap updates recompute them.
		d_location = new OccLocation(d_location.room, d_location.getOverlappingAgents(), d_location.overlapsWalls, d_location.failsFilter, loc.point);
		markTopoDirty();
		markOverlapDirty();
		changedEvt(LOC);
		resumeUpdates();
	}

	/**
	 * Sets this agents orientation in the direction of the given location.
	 *
	 * @param target The target (x, y, z) location that this agent orients towards.
	 */
	@Override
	public void setOrientTarget(Point3d target) {
		UnitDouble angle = GeomUtil.getOccOrient(getLocPoint(), target);
		setOrient(angle);
	}

	/**
	 * @param angle The angle in Geometry.ANGLE_UNIT.
	 */
	public void setOrient(double angle) {
		var oldAngle = toOccValue(OccProfile.PROP_INIT_ORIENT);
		var newAngle = new UnitDouble(angle, Geometry.ANGLE_UNIT);
		// The orientation is stored locally as a constant curve only when it differs, modulo a
		// full turn, by more than 1e-9. An equal angle leaves an inherited orientation inherited.
		if (!equalAngles(oldAngle, newAngle, 1e-9))
			setLocalProfileVal(OccProfile.PROP_INIT_ORIENT, new ConstantCurve(newAngle));
	}

	/**
	 * @param angle The angle of the agent's orientation.
	 */
	@Override
	public void setOrient(UnitDouble angle) {
		setOrient(angle.get(Geometry.ANGLE_UNIT));

	}

	@Override
	public boolean isValidOrient(UnitDouble angle) {
		MerlinData md = (MerlinData) getDomain();
		final var occShape = getProfile().getProperty(OccProfile.PROP_SHAPE);
		// A cylinder is the same at every angle, so any orientation is valid; the same holds
		// without a domain, where there is nothing to check against.
		if (md == null || occShape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
			return true;
		}
		// The search radius is taken from the largest diameter the profile can produce, so the
		// check fits the widest sample of the profile.
		UnitDouble maxDiam = OccGenerator.getMaxDiam(Arrays.asList(getProfile()));
		OccLocation oloc = md.findValidOccLocation(occShape, getLocPoint(), maxDiam, maxDiam.getValue(Geometry.LENGTH_UNIT), angle.getValue(Geometry.ANGLE_UNIT), 0,
				Predicates.alwaysTrue(), Filters.accept(this));
		// Unlike moving by handle, this also rejects an orientation that makes the agent overlap
		// other agents.
		return oloc.room != null && !oloc.overlapsWalls && !oloc.failsFilter && !oloc.isOverlappingAgents();
	}

	/**
	 * Maps any angle into [0, 2π): for example -π/2 gives 3π/2, and 5π gives π, so equal
	 * directions compare equal.
	 */
	private static double toCompareAngle(UnitDouble angle) {
		var arad = angle.get(SI.RADIAN);
		var div = arad / PI2;
		var frac = (div - Math.floor(div)) * PI2;
		return frac;
	}

	private static boolean equalAngles(UnitDouble a1, UnitDouble a2, double tol) {
		var a1r = toCompareAngle(a1);
		var a2r = toCompareAngle(a2);
		return theUtil.eq(a1r, a2r, tol);
	}

	public IEgressOccupiable getRoom() {
		return d_location.room;
	}

	public OccLocation getLocation() {
		return d_location;
	}

	public Point3d getLocPoint() {
		return d_location.point;
	}

	@Override
	public IGeomNode getGeom() {
		// The bounds use the outer points of a polygon vehicle, including attached positions,
		// rather than only the body.
		boolean checkAttachedPositions = true;
		IGeom geom = new AgentGeom(
				getProfile().getProperty(OccProfile.PROP_SHAPE),
				d_location, getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5, getAngle().getValue(Geometry.ANGLE_UNIT), getRoomFilter(),
				checkAttachedPositions);
		return GeomNodeUtil.newNode(geom);
	}

	@Override
	public void setGeom(IGeomNode node) {
		IGeom geom = node.flatten().getLocalGeom();
		// Location and orientation both come from the manipulated AgentGeom; a plain Point moves
		// the agent and keeps its orientation.
		if (geom instanceof AgentGeom ag) {
			setLocation(ag.location);
			setOrient(ag.angle);
		} else if (geom instanceof Point)
			setLocation(new OccLocation(((Point) geom).loc));
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}

	@Override
	public void getAll(Consumer<Object> result, IIsectFilter filter) {
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box, IDisplayProps dprops) {
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester, IDisplayProps dprops) {
	}

	@Override
	public String toString() {
		return "name=" + d_name + " loc=" + getLocPoint();
	}

	public OccProfile getProfile() {
		return d_profile;
	}

	public void setProfile(OccProfile profile) {
		d_profile = profile;
		d_profile.setDomain((MerlinData) getDomain());
		updateProps();
	}

	public void setProfileParent(OccProfile parent) {
		pauseUpdates();
		d_profile.setProfParent(parent);
		updateProps(PARENT_PROFILE);
		resumeUpdates();
	}

	/**
	 * Returns and clears the exit information read from earlier file formats.
	 */
	@Deprecated
	public Object getAndClearPre9ExitObj() {
		var exit = d_exit;
		d_exit = null;
		return exit;
	}

	@SuppressWarnings("unchecked")
	@Deprecated
	public Set<EgressDoor> getAndClearPre17Exits() {
		try {
			if (d_exit == null)
				return Collections.emptySet();
			if (d_exit instanceof EgressDoor)
				return Sets.fromArrayIHS((EgressDoor) d_exit);
			else
				return (Set<EgressDoor>) d_exit;
		} finally {
			d_exit = null;
		}
	}

	public Behavior getBehavior() {
		return d_behavior;
	}

	public void setBehavior(Behavior behavior) {
		if (behavior == d_behavior)
			return;
		d_behavior = behavior;
		pauseUpdates();
		markOverlapDirty();
		markTopoDirty();
		changedEvt(BEHAVIOR);
		resumeUpdates();
	}

	@Override
	public PropertyDefs<EgressAgent> getAllLocalProperties() {
		return s_propTypes;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return s_propTypes.props();
	}

	@Override
	public Object getProperty(Object prop) {
		if (prop == MerlinData.VISIBILITY)
			return isVisible();
		if (prop == MerlinData.ENABLED)
			return isEnabled();
		if (prop == LOC)
			return getLocation();
		if (prop == NAME)
			return d_name;
		if (prop == PROFILE)
			return d_profile;
		if (prop == BEHAVIOR)
			return getBehavior();
		if (prop == MOVEMENT_GROUP)
			return getMovementGroup();
		if (prop == PROFILE_SEED)
			return getProfileSeed();
		// Tags are read from the agent's profile rather than stored on the agent.
		if (prop == MerlinData.TAGS)
			return getStoredProfileVal(OccProfile.PROP_TAGS).value();
		if (prop == PARENT_PROFILE)
			return getProfile().getProfParent();
		if (prop instanceof AgentProfProp<?, ?, ?> aprop)
			return getStoredProfileVal(aprop);
		else if (prop instanceof AgentOccProp<?, ?, ?> rprop)
			return getOccProfileVal(rprop);
		// Raw profile properties must go through the AgentOccProp or AgentProfProp wrappers; in
		// that case the assert explains why.
		assert !(prop instanceof IProfileProp<?, ?>) : String.format(
				"Instances of %s must not be retrieved directly from %s (prop = %s). Wrap the property using 'asAgentOccProp' instead.",
				IProfileProp.class.getSimpleName(), EgressAgent.class.getSimpleName(), ((IProfileProp<?, ?>) prop).getDisplayName());
		return NOT_SUPPORTED;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> void setProperty(Object prop, T value) {
		if (prop == MerlinData.VISIBILITY)
			setVisible((Boolean) value);
		else if (prop == MerlinData.ENABLED)
			setEnabled((Boolean) value);
		else if (prop == NAME)
			setName((String) value);
		else if (prop == PROFILE)
			setProfile((OccProfile) value);
		else if (prop == BEHAVIOR)
			setBehavior((Behavior) value);
		else if (prop == PROFILE_SEED)
			setProfileSeed((Long) value);
		else if (prop == LOC)
			setLocation((OccLocation) value);
		else if (prop == MerlinData.TAGS)
			setProfileVal(asAgentProfProp(OccProfile.PROP_TAGS), new AgentValue<>(true, (Set) value));
		else if (prop == PARENT_PROFILE)
			setProfileParent((OccProfile) value);
		else if (prop instanceof AgentProfProp<?, ?, ?> aprop)
			setProfileVal((AgentProfProp) aprop, (AgentValue) value);
		else if (prop instanceof AgentOccProp<?, ?, ?> rprop)
			setOccupantVal((AgentOccProp) rprop, (AgentValue) value);
		else
			assert false : "Unsupported Operation: <EgressAgent>.setProperty(" + prop + ")";
	}

	public static record AgentValue<T>(boolean isLocal, T value) implements Serializable {
	}

	public static record AgentProfPropKey<OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>>(Object propKey) implements Serializable {
	}

	/**
	 * Wrapper class to expose profile-properties as agent properties. It must be
	 * registered at the property definitions {@link #s_propTypes}.
	 * {@link AgentProfProp} extends {@link TypedProp} to wrap their values in
	 * {@link AgentValue} and therefore keeping track if a specific value is marked
	 * as 'inherited' (= defined at the profile parent) or as 'customized' (=
	 * defined locally at this agent).
	 * <p>
	 * Any such property can be accessed from implementations of
	 * {@link AMerlinObj#getProperty(Object)} and
	 * {@link AMerlinObj#setProperty(Object, Object)}.
	 *
	 * @see OccProfile#ALL_PROPS
	 * @see #s_propProfPropMap
	 * @see #asAgentProfProp(IProfileProp)
	 * @see #getStoredProfileVal(IProfileProp)
	 */
	public static class AgentProfProp<OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> extends TypedProp<AgentValue<ProfT>> implements IDisplayProp<AgentValue<ProfT>> {
		/**
		 * Profile-property wrapped by this agent-property.
		 */
		public final PropT baseProp;

		private AgentProfProp(PropT baseProp) {
			this(baseProp, baseProp.streamMarkers().collect(Collectors.toSet()));
		}

		private AgentProfProp(PropT baseProp, Set<Object> markers) {
			super(new AgentProfPropKey<>(baseProp.getKey()), AgentValue.class, markers);
			this.baseProp = baseProp;
		}

		@Override
		public String getGroupDisplayName() {
			return baseProp.getGroupDisplayName();
		}

		@Override
		public String getDisplayName() {
			return baseProp.getDisplayName();
		}

		@Override
		public String getDisplayDesc() {
			return baseProp.getDisplayDesc();
		}

		@Override
		public String formatValue(ICompElement src, AgentValue<ProfT> value) {
			return String.format(value.isLocal ? Intl.intl("[Customized] %s") : Intl.intl("[Inherited] %s"), baseProp.formatValue(src, value.value));
		}

		@Override
		public IDisplayProp.ValEditorSupplier<AgentValue<ProfT>> getValEditorSupplier() {
			// no value editor for agent-profile properties
			return null;
		}

		@Override
		public AgentValue<ProfT> cloneValue(AgentValue<ProfT> value) {
			ProfT baseClone = baseProp.cloneValue(value.value);
			// When cloning the base value returns the same object, the original wrapper is reused
			// instead of allocating a new one.
			return baseClone == value.value ? value : new AgentValue<>(value.isLocal, baseClone);
		}

		@Override
		public IPropertySet.Prop<AgentValue<ProfT>> asProp() {
			return this;
		}

		/**
		 * Profile-property-dependencies are only transmitted if the corresponding value
		 * is marked as 'customized', i.e. the field is {@link AgentValue#isLocal}.
		 */
		public Stream<DepCallback<MerlinData, ICompElement, AgentValue<ProfT>, ?>> streamDependencies() {
			return baseProp.streamDependencies().map(dep -> toAgentPropDep(this, dep));
		}

		/**
		 * Wraps a dependency of the profile-property so that it works on the
		 * {@link AgentValue}s of the agent-property.
		 */
		private static <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>, RefT> DepCallback<MerlinData, ICompElement, AgentValue<ProfT>, RefT> toAgentPropDep(AgentProfProp<OccT, ProfT, PropT> aprop,
				DepCallback<MerlinData, ICompElement, ProfT, RefT> dep) {
			return Dependencies.newDependency(
					aprop, dep.link(), dep.refType(),
					(md, src, aval) -> aval.isLocal ? dep.streamRefs().stream(md, src, aval.value()) : Stream.empty(),
					dep.getReplFilter() != null ? (DepCallback.GetReplacementFilter<MerlinData, ICompElement, RefT>) (md, src) -> dep.getReplFilter().getReplacementFilter(md, src) : null,
					dep.replDep() != null ? (md, src, val, oval, rval) -> {
						// A replacement leaves a null value or an unchanged value in its original
						// wrapper; only a changed value gets a new AgentValue that keeps the
						// isLocal flag.
						if (val.value() == null)
							return val;
						ProfT brval = dep.replDep().replace(md, src, val.value(), oval, rval);
						if (brval == val.value())
							return val;
						return new AgentValue<>(val.isLocal, brval);
					} : null);
		}
	}

	/**
	 * Gets the wrapper property for the specified wrapped property.
	 *
	 * @param <OccT>  The type parameter for the occupant-value of an occupant
	 *                value.
	 * @param <ProfT> The type parameter for the profile-value of an occupant value.
	 * @param prop    The profile property that serves as the base for the wrapper
	 *                property.
	 * @return The wrapper property.
	 * @see AgentProfProp
	 */
	@SuppressWarnings("unchecked")
	public static <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> AgentProfProp<OccT, ProfT, PropT> asAgentProfProp(PropT prop) {
		AgentProfProp<OccT, ProfT, PropT> aprop = (AgentProfProp<OccT, ProfT, PropT>) s_propProfPropMap.get(prop);
		// Every profile property is wrapped when s_propTypes is built, so a missing entry means
		// the property is not a profile property.
		assert aprop != null;
		return aprop;
	}

	/**
	 * Gets the profile value stored for {@code prop}, together with whether it is
	 * defined locally at this agent.
	 *
	 * @param prop the profile property whose stored value is returned.
	 */
	public <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> AgentValue<ProfT> getStoredProfileVal(PropT prop) {
		return getStoredProfileVal(asAgentProfProp(prop));
	}

	/**
	 * @see #getStoredProfileVal(IProfileProp)
	 * @see #asAgentProfProp(IProfileProp)
	 */
	@SuppressWarnings("unchecked")
	public <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> AgentValue<ProfT> getStoredProfileVal(AgentProfProp<OccT, ProfT, PropT> oprop) {
		boolean local = isDefinedLocally(oprop.baseProp);
		var baseVal = (ProfT) getProfile().getProperty(oprop.baseProp.asProp());
		return new AgentValue<>(local, baseVal);
	}

	/**
	 * Sets the specified {@code oprop} to the provided value, marked as locally
	 * defined.
	 * <p>
	 * Note that the call explicitly opens two event-pause markers and any events
	 * are fired at the end.
	 *
	 * @see #setProfileVal(AgentProfProp, AgentValue)
	 */
	public <OccT, ProfT> void setLocalProfileVal(IProfileProp<OccT, ProfT> oprop, ProfT value) {
		setProfileVal(asAgentProfProp(oprop), new AgentValue<>(true, value));
	}

	/**
	 * Internal profile-value is overridden (if value is marked as 'inherited'
	 * indicated by {@link AgentValue#isLocal}= {@code false}, the value is
	 * removed from the profile instead). Events are paused and fired at the end.
	 *
	 * @param oprop wrapper-property whose wrapped {@link AgentProfProp#baseProp}
	 *              is to be modified at this agent's {@link #d_profile}.
	 * @param value value to set
	 */
	public <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> void setProfileVal(AgentProfProp<OccT, ProfT, PropT> oprop, AgentValue<ProfT> value) {
		// An inherited value is not written; the local override is removed so the parent's value
		// shows through.
		if (!value.isLocal) {
			removeProfileValue(oprop.baseProp);
			return;
		}
		try (IMerlinObj.EventPause pause = openPause()) {
			// Events fire only when the profile reports a real change; the pause groups the events
			// of propChanged.
			if (getProfile().setProperty(oprop.baseProp.asProp(), value.value))
				propChanged(oprop.baseProp);
		}
	}

	public static record AgentOccPropKey<OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>>(PropT prop) {
	}

	/**
	 * Wrapper class to expose profile-properties as agent properties with the
	 * occupant-values resolved for this agent. It must be registered at the
	 * property definitions {@link #s_propTypes}. {@link AgentOccProp} extends
	 * {@link TypedProp} to wrap their values in {@link AgentValue} and therefore
	 * keeping track if a specific value is marked as 'inherited' (= defined at the
	 * profile parent) or as 'customized' (= defined locally at this agent).
	 * <p>
	 * Any such property can be accessed from implementations of
	 * {@link AMerlinObj#getProperty(Object)} and
	 * {@link AMerlinObj#setProperty(Object, Object)}.
	 * <p>
	 * {@link #setOccupantVal(AgentOccProp, AgentValue)} exploits {@link #toProf} to
	 * convert the occupant-value back into the profile-value.
	 *
	 * @see #s_propTypes
	 * @see #s_propOccPropMap
	 * @see #asAgentOccProp(IProfileProp)
	 * @see #getOccProfileVal(AgentOccProp)
	 */
	public static class AgentOccProp<OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> extends TypedProp<AgentValue<OccT>> {
		/**
		 * Profile-property wrapped by this agent-property.
		 */
		public final PropT																baseProp;
		/**
		 * Function to convert a profile-value into an occupant-value.
		 */
		public final BiFunction<? super EgressAgent, ProfT, OccT>	fromProf;
		/**
		 * Function to convert an occupant-value into a profile-value, i.e. is invoked in
		 * {@link #setOccupantVal(AgentOccProp, AgentValue)}.
		 */
		public final BiFunction<? super EgressAgent, OccT, ProfT>	toProf;

		private AgentOccProp(PropT baseProp, //
				BiFunction<? super EgressAgent, ProfT, OccT> fromProf, //
				BiFunction<? super EgressAgent, OccT, ProfT> toProf) {
			super(new AgentOccPropKey<>(baseProp), AgentValue.class, Set.of());
			this.baseProp = baseProp;
			this.fromProf = fromProf;
			this.toProf = toProf;
		}
	}

	/**
	 * Gets the occupant wrapper property for the specified wrapped property.
	 *
	 * @param <OccT>  The type parameter for the occupant-value of an occupant
	 *                value.
	 * @param <ProfT> The type parameter for the profile-value of an occupant value.
	 * @param prop    The profile property that serves as the base for the wrapper
	 *                property.
	 * @return The wrapper property.
	 * @see IProfileProp
	 */
	@SuppressWarnings("unchecked")
	public static <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> AgentOccProp<OccT, ProfT, PropT> asAgentOccProp(PropT prop) {
		AgentOccProp<OccT, ProfT, PropT> result = (AgentOccProp<OccT, ProfT, PropT>) s_propOccPropMap.get(prop);
		assert result != null;
		return result;
	}

	/**
	 * Gets the occupant-value of {@code rprop.}{@link AgentOccProp#baseProp}
	 * resolved for this agent, together with whether the property is defined
	 * locally at this agent.
	 */
	public <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> AgentValue<OccT> getOccProfileVal(AgentOccProp<OccT, ProfT, PropT> rprop) {
		boolean local = isDefinedLocally(rprop.baseProp);
		OccT resolvedVal = toOccValue(rprop.baseProp);
		return new AgentValue<>(local, resolvedVal);
	}

	/**
	 * Sets the specified {@code rprop} to the provided occupant-value, converted
	 * into a profile-value via {@link AgentOccProp#toProf}. If the value is not
	 * marked as local, the profile-value is removed instead.
	 *
	 * @see #setProfileVal(AgentProfProp, AgentValue)
	 */
	public <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> void setOccupantVal(AgentOccProp<OccT, ProfT, PropT> rprop, AgentValue<OccT> occVal) {
		if (!occVal.isLocal) {
			removeProfileValue(rprop.baseProp);
			return;
		}
		try (IMerlinObj.EventPause pause = openPause()) {
			// The occupant-value is converted back into a profile-value; for distribution
			// properties, a sampled value becomes the profile form.
			ProfT baseVal = rprop.toProf.apply(this, occVal.value);
			if (getProfile().setProperty(rprop.baseProp.asProp(), baseVal))
				propChanged(rprop.baseProp);
		}
	}

	/**
	 * Whether the property is defined locally at this agent's {@link #d_profile}
	 * rather than inherited.
	 */
	public boolean isDefinedLocally(IProfileProp<?, ?> prop) {
		return getProfile().isDefinedLocally(prop.asProp());
	}

	/**
	 * Converts the value of the specified profile-property, at this agent's
	 * {@link #d_profile}, into a resolved occupant-value. The seeds used are
	 * {@link #getProfileSeed()} and {@link #getOrientSeed()}.
	 */
	public <OccT, ProfT> OccT toOccValue(IProfileProp<OccT, ProfT> oprop) {
		return getProfile().toOccValue(oprop, getProfileSeed(), getOrientSeed());
	}

	/**
	 * @see #isDefinedLocally(IProfileProp)
	 */
	public void removeProfileValue(IProfileProp<?, ?> prop) {
		// With nothing defined locally there is nothing to remove and no event fires.
		if (!isDefinedLocally(prop))
			return;
		try (IMerlinObj.EventPause paused = openPause()) {
			getProfile().remove(prop.asProp());
			propChanged(prop);
		}
	}

	protected void propChanged(IProfileProp<?, ?> prop) {
		try (IMerlinObj.EventPause paused = openPause()) {
			// Geometric profile properties affect the agent's topology; diameter, shape and
			// initial orientation affect overlap with other agents.
			if (prop instanceof ProfileProps.Prop pprop && pprop.geometric)
				markTopoDirty();
			if (prop == OccProfile.PROP_DIAMETER || prop == OccProfile.PROP_SHAPE || prop == OccProfile.PROP_INIT_ORIENT)
				markOverlapDirty();
			// The raw property, both wrappers and PROFILE are fired so that observers of any of
			// these forms see the change.
			changedEvt(prop, asAgentOccProp(prop), asAgentProfProp(prop), PROFILE);
		}
	}

	public void updateProps(Object... propsChanged) {
		pauseUpdates();
		// Props are refreshed unconditionally: topology and overlap are marked dirty whatever
		// changed, and PROFILE is always fired.
		markTopoDirty();
		markOverlapDirty();
		changedEvt(propsChanged);
		changedEvt(PROFILE);
		resumeUpdates();
	}

	protected static class AgentGeom implements IGeom, IManipulatable {
		/**
		 * @see IGeom
		 */
		private static final long						serialVersionUID	= -5824877637848085033L;
		private final OccLocation						location;
		private final double								radius;
		private final double								angle;
		private final Predicate<IEgressOccupiable>	roomFilter;
		private final OccProfile.OccShape shape;
		private final boolean includeAttachedPositions;

		public AgentGeom(OccProfile.OccShape shape, OccLocation loc, double radius, double angle, Predicate<IEgressOccupiable> roomFilter, boolean includesAttachedPositions) {
			this.shape = shape;
			this.location = loc;
			this.radius = radius;
			this.angle = angle;
			this.roomFilter = roomFilter;
			this.includeAttachedPositions = includesAttachedPositions;
		}

		@Override
		public IGeom optimize(IPointOptimizer pointOptimizer) {
			return this;
		}

		@Override
		public AABox getBoundingBox(AABox aabb) {
			Point3d loc = location.point;

			AABox aabox = switch (shape.type) {
				case POLYGON -> {
					var points = includeAttachedPositions ? shape.vehicleShape.getOuterPoints(loc, angle) : shape.vehicleShape.getBodyPoints(loc, angle);
					yield new AABox(points);
				}
				default -> {
					// Non-polygon shapes are bounded by a cube of half side radius about the
					// location.
					Point3d min = new Point3d(loc.x - radius, loc.y - radius, loc.z - radius);
					Point3d max = new Point3d(loc.x + radius, loc.y + radius, loc.z + radius);
					yield new AABox(min, max);
				}
			};

			aabb.add(aabox);
			return aabb;
		}

		public IDOF getDOF() {
			return IDOF.INVERTIBLE;
		}

		public IDOF getRetainingDOF() {
			return IDOF.INVERTIBLE;
		}

		@Override
		public IGeom transform(TransformInfo ti, int options) {
			if (ti.isIdentity())
				return this;
			Matrix4d xform = ti.getMatrix();
			Point3d newLoc = Util3D.xform(xform, this.location.point);
			Vector3d ref = new Vector3d(1.0, 0, 0);
			// The heading is carried as a unit vector through the transform and read back as an
			// angle in the XY plane. A transform with an out-of-plane part is projected flat.
			Inter.rotateTuple2D(ref, this.angle, GeomConstants.VEC3D_ZPOS);
			xform.transform(ref);
			double newAngle = Util3D.angle0To2PI(GeomConstants.VEC3D_XPOS, new Vector3d(ref.x, ref.y, 0), GeomConstants.VEC3D_ZPOS);
			MerlinData md = MerlinApp.getApp().getData();
			// The transformed point is snapped to a valid occupant location, so the result may
			// differ from the transformed point.
			OccLocation loc = md.findValidOccLocation(this.shape, newLoc, new UnitDouble(2 * this.radius, Geometry.LENGTH_UNIT), newAngle, 0, this.roomFilter);
			return new AgentGeom(this.shape, loc, this.radius, newAngle, this.roomFilter, includeAttachedPositions);
		}

		public boolean isAxisAlignedBlock(TransformInfo parentXform) {
			return false;
		}

		@Override
		public boolean isShell() {
			return false;
		}

		@Override
		public int getNumPrims(int types) {
			return 0;
		}

		@Override
		public Iterator<Byte> iteratePrimTypes(int offset) {
			return Collections.emptyIterator();
		}

		public boolean canExplode() {
			return false;
		}

		public Collection<IGeom> explode(Collection<IGeom> prims) {
			return prims;
		}

		@Override
		public void pickPoints(thunderheadeng.geometry.objs.IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN,
				double maxDist, ITest<AABox> tester) {
		}

		@Override
		public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, thunderheadeng.geometry.objs.IBoxCollector isects)
				throws CancelObjectPicking {
		}

		@Override
		public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
		}

		@Override
		public void getAll(IResult<? super IPrimitive> result) {
		}

		/**
		 * @see IManipulatable
		 */
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			handles.accept(new LocHandle(this));
			handles.accept(new OrientHandle(this));
		}

		/**
		 * @see IHandle
		 */
		protected static class LocHandle implements thunderheadeng.geometry.manip.IHandle {
			/**
			 * State of the handled geometry.
			 */
			protected AgentGeom	d_geom;

			/**
			 * Creates new instance.
			 *
			 * @param geom The agent geometry to be handled.
			 */
			public LocHandle(AgentGeom geom) {
				d_geom = geom;
			}

			@Override
			public boolean equals(Object obj) {
				// Any two location handles are equal regardless of geometry, so a handle matches
				// its replacement after the geometry changes.
				return obj == this || obj instanceof LocHandle;
			}

			public IGeomNode getGeom() {
				return GeomNodeUtil.newNode(new Point(d_geom.location.point));
			}

			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				IIsectFilter filter = new DefaultFilter(IEgressOccupiable.class, GeomType.FACE) {
					@Override
					public boolean acceptPickObject(Object obj) {
						// Location handles may be dropped only on faces of occupiables that allow
						// occupants.
						return super.acceptPickObject(obj) && ((IEgressOccupiable) obj).getOccupantsAllowed();
					}
				};
				return new Pair<>(SnapMode.FILTERED_TWO_PASS, filter);
			}

			public ISnapConstraint getConstraint(Point3d handleLoc) {
				return null;
			}

			public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			}

			@Override
			public AgentGeom modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
				MerlinData md = MerlinApp.getApp().getData();
				OccLocation loc = md.findValidOccLocation(this.d_geom.shape, newLoc, new UnitDouble(2 * this.d_geom.radius, Geometry.LENGTH_UNIT), this.d_geom.angle, 0, this.d_geom.roomFilter);
				boolean blocked = GeomUtil.isPoint3dInPreventingBlockage(md, loc.point, 0);
				// The move is refused when the spot is outside a room, overlaps walls, fails the
				// room filter, or falls in a preventing blockage. Overlap with other agents is
				// allowed.
				if (loc.room != null && !loc.overlapsWalls && !loc.failsFilter && !blocked) {
					this.d_geom = new AgentGeom(this.d_geom.shape, loc, this.d_geom.radius, this.d_geom.angle, this.d_geom.roomFilter, this.d_geom.includeAttachedPositions);
					return this.d_geom;
				} else
					throw new ManipException();
			}

			@Override
			public AgentGeom end() {
				return d_geom;
			}
		}

		protected static class OrientHandle implements thunderheadeng.geometry.manip.IHandle {
			/**
			 * State of the handled geometry.
			 */
			private AgentGeom		d_geom;
			private final double	handleLength;

			public OrientHandle(AgentGeom geom) {
				d_geom = geom;
				double handleLength;
				// For a polygon body the handle length is the distance from the centroid to the
				// nearest edge, so the handle starts inside the body.
				if (geom.shape.type == VehicleShape.ShapeType.POLYGON && geom.shape.vehicleShape != null) {
					var shape = geom.shape.vehicleShape.getBodyPoints();
					Point3d centroid = Util3D.simplePolygonCentroid(shape);
					double minDistSq = Double.MAX_VALUE;
					for (int m = 0; m < shape.length; ++m) {
						Point3d p1 = shape[m];
						Point3d p2 = shape[(m + 1) % shape.length];
						double distsq = Inter3D.distSqToNearestPtOnLineSeg(p1, p2, centroid);
						if (distsq < minDistSq)
							minDistSq = distsq;
					}
					// With no edges the minimum stays at MAX_VALUE and the length falls back to 1.
					handleLength = minDistSq == Double.MAX_VALUE ? 1 : Math.sqrt(minDistSq);
				} else
					handleLength = geom.radius;
				// The handle is never shorter than 0.5, so small agents still have a handle that
				// can be grabbed.
				this.handleLength = Math.max(handleLength, 0.5);
			}

			@Override
			public boolean equals(Object obj) {
				return obj == this || obj instanceof OrientHandle;
			}

			public IGeomNode getGeom() {
				Vector3d orient = new Vector3d(1.0, 0.0, 0.0);
				Inter.rotateTuple2D(orient, d_geom.angle, new Point3d(0, 0, 0));
				orient.scale(handleLength);
				orient.add(d_geom.location.point);
				Point3d orientPoint = new Point3d(orient);

				return GeomNodeUtil.newNode(new LineSeg(d_geom.location.point, orientPoint));
			}

			public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			}

			@Override
			public AgentGeom modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
				Point3d agentLoc = this.d_geom.location.point;
				Point3d agentOrient = new Point3d(agentLoc);
				// The angle is measured from the +X direction about the agent's location, the same
				// reference that getGeom rotates.
				agentOrient.add(new Point3d(1.0, 0.0, 0.0));
				double newAngle = Inter2D.getAngle(agentLoc, agentOrient, newLoc);
				MerlinData md = MerlinApp.getApp().getData();
				OccLocation loc = md.findValidOccLocation(this.d_geom.shape, this.d_geom.location.point, new UnitDouble(2 * this.d_geom.radius, Geometry.LENGTH_UNIT), newAngle, 0, this.d_geom.roomFilter);
				// Orientation is checked against walls and the room filter only; blockages and
				// other agents are not considered here.
				if (loc.room != null && !loc.overlapsWalls && !loc.failsFilter) {
					this.d_geom = new AgentGeom(this.d_geom.shape, loc, this.d_geom.radius, newAngle, this.d_geom.roomFilter, this.d_geom.includeAttachedPositions);
					return this.d_geom;
				} else
					throw new ManipException();
			}

			@Override
			public Object end() {
				return d_geom;
			}

			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				return new Pair<>(SnapMode.ANY, null);
			}

			public ISnapConstraint getConstraint(Point3d handleLoc) {
				// The drag is kept on the horizontal plane through the agent, so orientation stays
				// a rotation about Z.
				return new PlanarConstraint(new Plane3d(GeomConstants.VEC3D_ZPOS, this.d_geom.location.point));
			}
		}
	}

	public void takeDepSnapshot(DepList<MerlinData> deps) {
		// The room dependency is recorded alongside the property dependencies so that a change to
		// the room is traced to this agent.
		deps.add(this, getRoom(), ROOM_CALLBACK);
		s_propTypes.takeDepSnapshot(this, deps);
	}

	private static final DepCallback<MerlinData, EgressAgent, IEgressOccupiable, IEgressOccupiable> ROOM_CALLBACK = Dependencies
			.newDependencyContainedBy(IEgressOccupiable.class);

	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this)
			return true;
		if (comparable == null || getClass() != comparable.getClass())
			return false;
		EgressAgent comparableAgent = (EgressAgent) comparable;
		for (var prop : EgressAgent.PROP_TYPES) {
			if (!theUtil.equal(getProperty(prop), comparableAgent.getProperty(prop), comparedSet))
				return false;
		}
		return true;
	}
}
