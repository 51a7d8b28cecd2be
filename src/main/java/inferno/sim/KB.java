package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.EdgeUse;
import inferno.data2.Mesh;
import inferno.data2.OccTargets;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.elevator.ElevatorModel;
import inferno.io.fdsout.KbLink;
import inferno.sim.occsource.OccSource;
import inferno.sim.path.PathEstimates;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * The simulator's knowledge base: everything a run knows. The model is put into it when the run
 * is prepared (the navigation mesh, nodes, doors, elevators, profiles, behaviors, occupants,
 * sources, triggers, queues, tags and timed events); during the run it holds the occupants
 * (agents) and the simulation time. It is saved whole (Java serialization) in snapshots.
 */
public class KB implements Serializable {
	/**
	 * Changing this value makes snapshots saved before the change unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Size of the cells of the occupant search grid, m. */
	private static final double OCC_CELL = 2.0;

	private final Param d_params;
	private double d_t = 0;
	private boolean d_initialized = false;

	// geometry
	private Mesh d_mesh;
	private final List<ANode> d_nodes = new ArrayList<>();
	private final ElevatorModel d_elevatorModel = new ElevatorModel();
	private final List<Blockage> d_blockages = new ArrayList<>();
	private final List<AnimatedGeom> d_animatedGeoms = new ArrayList<>();
	private final List<Camera> d_cameras = new ArrayList<>();
	/** Incremented whenever the way through the mesh changes (doors open or close, blockages). */
	private int d_topologyVersion = 0;

	// timed events, by time (stable for equal times)
	private final List<Event> d_events = new ArrayList<>();
	/**
	 * Index of the first event not taken yet. Events before it are never moved, and addEvent
	 * inserts only at or after it.
	 */
	private int d_nextEvent = 0;

	// behavior
	private final List<AttractorSim> d_rootAttractors = new ArrayList<>();
	/**
	 * Holds the model's attractors plus those made during the run. removeAttractor takes one out
	 * of this list only, never out of d_rootAttractors.
	 */
	private final List<AttractorSim> d_attractors = new ArrayList<>();
	private final OccTargets d_occTargets = new OccTargets();
	private final List<QBaseQueue> d_baseQueues = new ArrayList<>();
	private final List<QMetaQueue> d_metaQueues = new ArrayList<>();
	private final List<AssistedEvacTeam> d_aeTeams = new ArrayList<>();
	private final List<OccGroup> d_groups = new ArrayList<>();
	private final List<OccGroupType> d_groupTypes = new ArrayList<>();
	private final List<OccSource> d_occSources = new ArrayList<>();
	private final List<Tag> d_tags = new ArrayList<>();
	private final Map<PredefTag, Tag> d_predefTags = new EnumMap<>(PredefTag.class);
	private final List<String> d_json = new ArrayList<>();

	// occupants
	private final List<Occupant> d_occs = new ArrayList<>();
	/**
	 * Never shrinks: agents stay here after they leave, in the order they were made.
	 */
	private final List<OccAgent> d_allAgents = new ArrayList<>();
	/**
	 * Keyed by occupant id. Inactive and departed agents are kept too, which is what stops a
	 * second agent being made for an occupant.
	 */
	private final Map<Integer, OccAgent> d_agentsById = new HashMap<>();
	/**
	 * A subset of d_allAgents. Only these are put in the search grid.
	 */
	private final List<OccAgent> d_activeAgents = new ArrayList<>();
	/**
	 * Always above the id of every occupant added through addOcc, so newOccId does not hand out an
	 * id already in use.
	 */
	private int d_nextOccId = 0;
	private final OccStats d_occStats = new OccStats();

	private KbLink d_fdsData;
	private OccEnvData d_envData;
	/**
	 * The transient fields are not saved. readObject sets them to null and they are rebuilt on
	 * first use after a snapshot is read; d_endRequested reads false again.
	 */
	private transient PathEstimates d_pathEstimates;
	private transient ExecutorService d_threadPool;
	private transient Map<Long, List<OccAgent>> d_occGrid;
	/**
	 * Volatile, so a request made on another thread is seen by the run loop.
	 */
	private transient volatile boolean d_endRequested;
	/** Counts occupants changing rooms or leaving, to tell whether anything happens. */
	private long d_progressCount = 0;

	/**
	 * A timed change of the model (a door opening, a blockage appearing, ...).
	 */
	public static class Event implements Serializable {
		private static final long serialVersionUID = 1L;
		public final double t;
		public final EngineOp op;

		public Event(double t, EngineOp op) {
			this.t = t;
			this.op = op;
		}
	}

	public KB(Param params) {
		d_params = params;
		// Every PredefTag gets its tag here, so getPredefTag never returns null for an enum value.
		// The predefined tags come first in d_tags.
		for (PredefTag ptag : PredefTag.values()) {
			Tag tag = new Tag(ptag);
			d_predefTags.put(ptag, tag);
			d_tags.add(tag);
		}
	}

	public Param getParams() {
		return d_params;
	}

	// ---------------------------------------------------------------- time

	public double getCurrentSimTime() {
		return d_t;
	}

	public void setCurrentSimTime(double t) {
		d_t = t;
	}

	/** Asks the run to end after the current time step (e.g. from a script). */
	public void requestEnd() {
		d_endRequested = true;
	}

	public boolean isEndRequested() {
		return d_endRequested;
	}

	// ---------------------------------------------------------------- set up

	/**
	 * Finishes the set up after the model was put in: numbers the nodes, readies the elevators and
	 * makes the agents of the occupants placed so far. Does nothing when called again.
	 */
	public void init(ITaskProgress progress) {
		// The flag is set before any work is done, so a second call returns at once even if the
		// first one failed part way.
		if (d_initialized)
			return;
		d_initialized = true;

		// Ids are renumbered to the list positions, so a node's id is its index in getNodes().
		for (int i = 0; i < d_nodes.size(); i++)
			d_nodes.get(i).setId(i);
		d_elevatorModel.init();

		// The fire data is read at most once. A relative path is taken from out_dir. If reading
		// fails, the message is printed and the run goes on without fire data, so d_envData stays
		// null.
		if (d_params.smvDataEnable && d_params.smvDataFilePath != null && d_fdsData == null) {
			File smv = new File(d_params.smvDataFilePath);
			if (!smv.isAbsolute() && d_params.out_dir != null)
				smv = new File(d_params.out_dir, d_params.smvDataFilePath);
			try {
				d_fdsData = new KbLink(smv);
			} catch (RuntimeException e) {
				d_params.err.printf("Could not read the fire simulation data %s: %s%n", smv, e.getMessage());
			}
		}

		for (Occupant occ : d_occs) {
			// Occupants that already have an agent (made by createAgent) are skipped, so no
			// occupant gets two agents.
			if (d_agentsById.containsKey(occ.id))
				continue;
			OccAgent agent = new OccAgent(this, occ);
			addAgent(agent);
		}
		// Loops over a copy, so readying an agent can change the active list without breaking the
		// loop.
		for (OccAgent agent : new ArrayList<>(d_activeAgents))
			agent.init(this, d_params);

		for (OccGroup group : d_groups)
			group.init(this);
		if (d_fdsData != null) {
			d_envData = new OccEnvData();
			d_envData.init(this);
		}
		progress.check();
	}

	public Mesh getMesh() {
		return d_mesh;
	}

	public void setMesh(Mesh mesh) {
		d_mesh = mesh;
	}

	/**
	 * Prepares the mesh for bodies of the given radii (path searches keep them away from walls by
	 * their radius; nothing needs to be precomputed).
	 */
	public void trimMeshes(double maxTrimError, List<Double> radii) {
		if (d_mesh == null)
			throw new IllegalStateException("No navigation mesh");
	}

	public void addNode(ANode node) {
		// The id is the node's position in d_nodes.
		node.setId(d_nodes.size());
		d_nodes.add(node);
	}

	public List<ANode> getNodes() {
		return Collections.unmodifiableList(d_nodes);
	}

	/** @return the nodes that are doors. */
	public List<ANode> getDoorNodes() {
		List<ANode> doors = new ArrayList<>();
		for (ANode n : d_nodes)
			if (n.isDoor())
				doors.add(n);
		return doors;
	}

	/** @return the doors whose queue limits the flow through them. */
	public List<ANode> getQueuingDoors() {
		List<ANode> result = new ArrayList<>();
		for (ANode n : getDoorNodes())
			if (n.doorQueue != null && n.doorQueue.isFlowLimited())
				result.add(n);
		return result;
	}

	public ElevatorModel getElevatorModel() {
		return d_elevatorModel;
	}

	public void addBlockage(Blockage blockage) {
		d_blockages.add(blockage);
	}

	public List<Blockage> getBlockages() {
		return Collections.unmodifiableList(d_blockages);
	}

	public void addAnimatedGeom(AnimatedGeom geom) {
		d_animatedGeoms.add(geom);
	}

	public List<AnimatedGeom> getAnimatedGeoms() {
		return Collections.unmodifiableList(d_animatedGeoms);
	}

	public void addCamera(Camera cam) {
		d_cameras.add(cam);
	}

	public List<Camera> getCameras() {
		return Collections.unmodifiableList(d_cameras);
	}

	/** Marks that the way through the mesh changed, so paths are planned again. */
	public void topologyChanged() {
		// Readers compare the version they last saw with this one. Only equality matters, so the
		// int wrapping around does no harm.
		d_topologyVersion++;
	}

	public int getTopologyVersion() {
		return d_topologyVersion;
	}

	// ---------------------------------------------------------------- events

	/**
	 * Schedules a change of the model at time t.
	 */
	public void addEvent(double t, EngineOp op) {
		Event ev = new Event(t, op);
		int ix = d_events.size();
		// Walks back from the end past later events, but never before d_nextEvent. Equal times
		// stay in the order they were added because the comparison is strict. An event earlier
		// than one already taken lands at d_nextEvent and is taken on the next call. Example:
		// times [1, 2, 5] with d_nextEvent = 1; adding 3 gives [1, 2, 3, 5].
		while (ix > d_nextEvent && d_events.get(ix - 1).t > t)
			ix--;
		d_events.add(ix, ev);
	}

	/**
	 * @return the events due at or before time t that were not taken yet, in time order; they
	 *         count as taken.
	 */
	public List<Event> takeDueEvents(double t) {
		List<Event> due = new ArrayList<>();
		// The 1e-9 lets an event at t = 10 be taken when the step time adds up to just under 10.
		while (d_nextEvent < d_events.size() && d_events.get(d_nextEvent).t <= t + 1e-9)
			due.add(d_events.get(d_nextEvent++));
		return due;
	}

	/** @return the time of the next event not taken yet, or infinity. */
	public double getNextEventTime() {
		return d_nextEvent < d_events.size() ? d_events.get(d_nextEvent).t : Double.POSITIVE_INFINITY;
	}

	public List<Event> getEvents() {
		return Collections.unmodifiableList(d_events);
	}

	// ---------------------------------------------------------------- behavior objects

	public void addAttractor(AttractorSim attr) {
		d_rootAttractors.add(attr);
		d_attractors.add(attr);
	}

	/** Adds an attractor made during the run (from a template). */
	public void addCreatedAttractor(AttractorSim attr) {
		d_attractors.add(attr);
	}

	public void removeAttractor(AttractorSim attr) {
		// A root attractor removed here still appears in getRootAttractors.
		d_attractors.remove(attr);
	}

	/** @return the attractors of the model. */
	public List<AttractorSim> getRootAttractors() {
		return Collections.unmodifiableList(d_rootAttractors);
	}

	/** @return the attractors of the model and those made during the run. */
	public List<AttractorSim> getAllAttractors() {
		return Collections.unmodifiableList(d_attractors);
	}

	public OccTargets getOccTargets() {
		return d_occTargets;
	}

	public void addBaseQueue(QBaseQueue queue) {
		d_baseQueues.add(queue);
	}

	public List<QBaseQueue> getBaseQueues() {
		return Collections.unmodifiableList(d_baseQueues);
	}

	public void addMetaQueue(QMetaQueue queue) {
		d_metaQueues.add(queue);
	}

	public List<QMetaQueue> getMetaQueues() {
		return Collections.unmodifiableList(d_metaQueues);
	}

	public void setAssistedEvacTeams(Collection<AssistedEvacTeam> teams) {
		d_aeTeams.clear();
		d_aeTeams.addAll(teams);
	}

	public List<AssistedEvacTeam> getAssistedEvacTeams() {
		return Collections.unmodifiableList(d_aeTeams);
	}

	public void addOccupantGroups(Collection<OccGroup> groups) {
		d_groups.addAll(groups);
	}

	public void addOccupantGroup(OccGroup group) {
		d_groups.add(group);
	}

	public List<OccGroup> getOccupantGroups() {
		return Collections.unmodifiableList(d_groups);
	}

	public void setOccupantGroupTypes(List<OccGroupType> types) {
		d_groupTypes.clear();
		d_groupTypes.addAll(types);
	}

	public List<OccGroupType> getOccupantGroupTypes() {
		return Collections.unmodifiableList(d_groupTypes);
	}

	public void addOccSource(OccSource source) {
		d_occSources.add(source);
	}

	public List<OccSource> getOccSources() {
		return Collections.unmodifiableList(d_occSources);
	}

	/** @return the occupant sources that have not finished. */
	public List<OccSource> getActiveOccSources() {
		List<OccSource> result = new ArrayList<>();
		for (OccSource s : d_occSources)
			if (!s.isFinished(d_t))
				result.add(s);
		return result;
	}

	/** Adds user JSON text from the model (custom scripts, regions, ...). */
	public void addJson(String json) {
		d_json.add(json);
	}

	public List<String> getJson() {
		return Collections.unmodifiableList(d_json);
	}

	// ---------------------------------------------------------------- tags

	public Tag getPredefTag(PredefTag ptag) {
		return d_predefTags.get(ptag);
	}

	public void addTags(Collection<Tag> tags) {
		// contains compares by equals, so an equal tag is not added twice. The cost grows with the
		// square of the number of tags.
		for (Tag tag : tags)
			if (!d_tags.contains(tag))
				d_tags.add(tag);
	}

	public List<Tag> getTags() {
		return Collections.unmodifiableList(d_tags);
	}

	/** @return the tags that mark occupants as completed. */
	public Collection<Tag> getCompletionTags() {
		List<Tag> result = new ArrayList<>();
		for (PredefTag ptag : PredefTag.values())
			if (ptag.completion)
				result.add(d_predefTags.get(ptag));
		return result;
	}

	/**
	 * @return the earliest time the agent got one of the tags, NaN if it has none of them.
	 */
	public double getTagTime(OccAgent agent, Collection<Tag> tags) {
		double best = Double.NaN;
		for (Tag tag : tags) {
			double t = tag.getTagTime(agent.getId());
			// NaN means the agent does not have the tag. best starts as NaN and takes the first
			// real time it meets.
			if (!Double.isNaN(t) && (Double.isNaN(best) || t < best))
				best = t;
		}
		return best;
	}

	/**
	 * @return the agents that completed, with their completion times, in completion order.
	 */
	public List<Pair<OccAgent, Double>> getCompletedOccs() {
		Collection<Tag> tags = getCompletionTags();
		List<Pair<OccAgent, Double>> result = new ArrayList<>();
		for (OccAgent a : d_allAgents) {
			double t = getTagTime(a, tags);
			if (!Double.isNaN(t))
				result.add(new Pair<>(a, t));
		}
		// List.sort is stable, so agents that completed at the same time keep the order in which
		// they were made.
		result.sort(Comparator.comparingDouble(p -> p.v2));
		return result;
	}

	/** @return the agents that completed, in completion order. */
	public List<OccAgent> getCompletedAgents() {
		List<OccAgent> result = new ArrayList<>();
		for (Pair<OccAgent, Double> p : getCompletedOccs())
			result.add(p.v1);
		return result;
	}

	// ---------------------------------------------------------------- occupants

	/** Adds an occupant placed while preparing the run (its agent is made by init). */
	public void addOcc(Occupant occ) {
		d_occs.add(occ);
		// Example: with d_nextOccId at 3, adding an occupant with id 7 sets it to 8.
		d_nextOccId = Math.max(d_nextOccId, occ.id + 1);
	}

	/** @return a new occupant id. */
	public int newOccId() {
		return d_nextOccId++;
	}

	/** @return every occupant placed or created so far. */
	public List<Occupant> getOccs() {
		return Collections.unmodifiableList(d_occs);
	}

	/** @return every agent that ever took part, in id order of creation. */
	public List<OccAgent> getAllAgentsEver() {
		return Collections.unmodifiableList(d_allAgents);
	}

	/** @return the agents still in the simulation. */
	public List<OccAgent> getActiveAgents() {
		return Collections.unmodifiableList(d_activeAgents);
	}

	/** @return the agent with the given occupant id, or null. */
	public OccAgent getAgent(int id) {
		return d_agentsById.get(id);
	}

	private void addAgent(OccAgent agent) {
		d_allAgents.add(agent);
		d_agentsById.put(agent.getId(), agent);
		d_activeAgents.add(agent);
		if (d_occGrid != null)
			gridAdd(agent);
	}

	/** Notes that an occupant changed rooms or left. */
	public void progressMade() {
		d_progressCount++;
	}

	public long getProgressCount() {
		return d_progressCount;
	}

	/** Takes an agent that left the simulation out of the active ones. */
	public void removeActiveAgent(OccAgent agent) {
		// Leaving counts as progress, just as changing rooms does.
		d_progressCount++;
		d_activeAgents.remove(agent);
		if (d_occGrid != null)
			gridRemove(agent);
	}

	/**
	 * Makes a new occupant of the profile and behavior at the location (null if it is not on the
	 * mesh or fails the test). Its values are drawn from the profile, then the modifier is run.
	 */
	public Occupant createOcc(OccProfileSim prof, BehaviorSim behavior, Consumer<Occupant> modifyOcc, long occSeed,
			Point3d loc, Random rand, String name, Predicate<Occupant> testOcc) {
		if (d_mesh == null)
			return null;
		// Unlike OccAdder.add, a location off the mesh is not moved onto it.
		Tri tri = d_mesh.getTri(loc);
		if (tri == null)
			return null;
		Point3d p = tri.toPlane(loc);
		// The orientation gets a seed of its own, so drawing it does not shift the profile's other
		// draws.
		long orientSeed = occSeed ^ 0x2c1b3c6d5e7fL;
		// The id is taken but not used up yet. It is counted only at d_nextOccId++ below, so a
		// rejected occupant leaves no gap in the ids.
		Occupant occ = new Occupant(d_nextOccId, name, occSeed, orientSeed, prof, behavior, new TriPoint(tri, p));
		// The profile values are drawn first and the modifier runs after them, so the modifier's
		// values win. The initial orientation is drawn separately with orientSeed.
		prof.applyToOcc(occ, rand, occ.rseed, p2 -> p2 != OccProfileSim.PROP_INIT_ORIENT, this);
		prof.applyToOcc(occ, rand, occ.orientSeed, OccProfileSim.PROP_INIT_ORIENT, this);
		if (modifyOcc != null)
			modifyOcc.accept(occ);
		// testOcc is called without a null check, so it must be given.
		if (!testOcc.test(occ)) {
			// the tags given by the profile are taken back
			for (Tag tag : new ArrayList<>(occ.getTags()))
				occ.removeTag(tag);
			return null;
		}
		// Reached only when the test passes; a rejected occupant is not kept in d_occs.
		d_nextOccId++;
		d_occs.add(occ);
		return occ;
	}

	/**
	 * Makes the agent of an occupant made with createOcc and adds it to the simulation.
	 *
	 * @param active whether it takes part at once
	 * @return the agent, or null if the occupant already has one
	 */
	public OccAgent createAgent(Occupant occ, boolean active) {
		// The check is by id, so it also finds agents that have left.
		if (d_agentsById.containsKey(occ.id))
			return null;
		// An occupant that was not added before is added here, which also moves d_nextOccId past
		// its id.
		if (!d_occs.contains(occ))
			addOcc(occ);
		OccAgent agent = new OccAgent(this, occ);
		// Agents made by init keep creation time 0.
		agent.setCreationTime(d_t);
		d_allAgents.add(agent);
		d_agentsById.put(agent.getId(), agent);
		// An inactive agent can be found by id but is not in the active list or the grid.
		if (active) {
			d_activeAgents.add(agent);
			if (d_occGrid != null)
				gridAdd(agent);
		}
		return agent;
	}

	/**
	 * @return whether the occupant's location is free: tested against the walls, the other
	 *         occupants and the blockages that prevent placing occupants, as asked.
	 */
	public boolean isOccValid(Occupant occ, boolean testWalls, boolean testOccs, boolean testBlockages) {
		// A one-element array, so the lambda can write the result.
		boolean[] valid = { true };
		testOccLocation(occ, testWalls, testOccs, testBlockages, obj -> {
			// A blockage that does not prevent placing is ignored. Any wall edge or occupant found
			// makes the location invalid.
			if (obj instanceof Blockage && !((Blockage) obj).getPreventOccPlacement())
				return;
			valid[0] = false;
		});
		return valid[0];
	}

	/**
	 * Passes what the occupant's body at its location intersects: wall edges (WingedEdge), other
	 * agents (OccAgent) and blockages under it (Blockage).
	 */
	public void testOccLocation(Occupant occ, boolean testWalls, boolean testOccs, boolean testBlockages,
			Consumer<Object> isects) {
		// A location off the mesh reports nothing, so isOccValid then returns true.
		Tri tri = occ.tri != null ? occ.tri : (d_mesh != null ? d_mesh.getTri(occ.loc) : null);
		if (tri == null) {
			return;
		}
		// A body without a shape is given a radius of 0.25 m here.
		double r = occ.bodyShape != null ? occ.bodyShape.getEnclosingRadius() : 0.25;
		if (testBlockages) {
			for (Blockage b : tri.getBlockages())
				isects.accept(b);
		}
		if (testWalls) {
			forWallsNear(tri, occ.loc, r, isects::accept);
		}
		if (testOccs) {
			// The extra 1 m covers the other occupant's radius, up to 1 m.
			double search = r + 1.0;
			forOccsNear(occ.loc, search, other -> {
				// The occupant's own agent is not counted.
				if (other.getOcc() == occ)
					return;
				double d = dist2D(other.getPos(), occ.loc);
				// Bodies that only just touch (within 1e-6) do not count. Occupants more than 1 m
				// higher or lower, such as on another floor, are ignored.
				if (d < r + other.getOccupantRadius() - 1e-6 && Math.abs(other.getPos().z - occ.loc.z) < 1.0)
					isects.accept(other);
			});
		}
	}

	/**
	 * Passes the wall edges (walls and mesh ends that are not exits) closer than r to the point,
	 * searching outward from the triangle across open edges.
	 */
	public void forWallsNear(Tri tri, Point3d p, double r, Consumer<WingedEdge> walls) {
		// A breadth-first search over triangles. It crosses only edges closer than r, and each
		// triangle is visited once.
		Set<Tri> seen = new IdentityHashSet<>();
		Deque<Tri> open = new ArrayDeque<>();
		open.add(tri);
		seen.add(tri);
		Set<WingedEdge> reported = new IdentityHashSet<>();
		while (!open.isEmpty()) {
			Tri t = open.poll();
			for (int m = 0; m < 3; m++) {
				EdgeUse eu = t.eu[m];
				if (eu == null)
					continue;
				WingedEdge e = eu.wedge;
				double d = segDist2D(p, eu.p1(), eu.p2());
				// Edges at least r away are neither reported nor crossed, which keeps the search
				// local.
				if (d >= r)
					continue;
				Tri adj = eu.getAdjTri();
				// A wall is a boundary edge, or a mesh end that is not an exit door. Door edges
				// between triangles are crossed, not reported.
				boolean wall = e.isBoundary() || (adj == null && !e.isExitDoor());
				if (wall) {
					// An edge shared by two visited triangles is reported only once.
					if (reported.add(e))
						walls.accept(e);
				} else if (adj != null && seen.add(adj)) {
					open.add(adj);
				}
			}
		}
	}

	/**
	 * Finds the active agents whose bounds the test touches.
	 *
	 * @param activeOnly only agents still in the simulation (else every agent ever)
	 */
	public void findOccs(ITest<AABox> test, boolean activeOnly, IResult<? super OccAgent> result) {
		// When activeOnly is false, agents that have left are tested at their last positions.
		for (OccAgent a : activeOnly ? d_activeAgents : d_allAgents) {
			Point3d p = a.getPos();
			double r = a.getOccupantRadius();
			// The box reaches from the feet to the body height, 1.8 m when there is no body shape.
			double h = a.getOcc().bodyShape != null ? a.getOcc().bodyShape.getHeight() : 1.8;
			AABox box = new AABox(p.x - r, p.y - r, p.z, p.x + r, p.y + r, p.z + h);
			Containment c = test.test(box);
			if (c.touches())
				result.mark(a, c);
		}
	}

	// ---------------------------------------------------------------- occupant search grid

	/** Rebuilds the grid of active agents used to find neighbours. */
	public void updateOccIndex() {
		// Built from scratch over the active agents only.
		d_occGrid = new HashMap<>();
		for (OccAgent a : d_activeAgents)
			gridAdd(a);
	}

	private static long cellKey(double x, double y) {
		long ix = (long) Math.floor(x / OCC_CELL);
		long iy = (long) Math.floor(y / OCC_CELL);
		// floor puts negative coordinates in cell -1, not 0 (x = -0.5 gives ix = -1, x = 3.9 gives
		// ix = 1). ix goes in the high 32 bits and iy in the low 32 bits. forOccsNear builds keys
		// the same way, and the two must stay in step.
		return (ix << 32) ^ (iy & 0xffffffffL);
	}

	private void gridAdd(OccAgent a) {
		Point3d p = a.getPos();
		// The key is stored on the agent so the agent can be taken out of this cell after it has
		// moved on.
		d_occGrid.computeIfAbsent(cellKey(p.x, p.y), k -> new ArrayList<>(4)).add(a);
		a.setGridKey(cellKey(p.x, p.y));
	}

	private void gridRemove(OccAgent a) {
		// Uses the stored key, not the current position, because the agent may already be outside
		// the cell. Cells left empty stay in the map.
		List<OccAgent> cell = d_occGrid.get(a.getGridKey());
		if (cell != null)
			cell.remove(a);
	}

	/** Moves an agent to its grid cell after it moved. */
	public void occMoved(OccAgent a) {
		// Until the grid is first built (lazily by forOccsNear), moves need no bookkeeping.
		if (d_occGrid == null)
			return;
		Point3d p = a.getPos();
		long key = cellKey(p.x, p.y);
		// The agent is filed again only when its cell changes.
		if (key == a.getGridKey())
			return;
		gridRemove(a);
		gridAdd(a);
	}

	/**
	 * Passes the active agents within (about) the given horizontal distance of the point.
	 */
	public void forOccsNear(Point3d p, double dist, Consumer<OccAgent> result) {
		if (d_occGrid == null)
			updateOccIndex();
		// The number of cells to scan on each side. Example: dist 3 gives n = 2, so a 5 × 5 block
		// of cells. Agents within dist of p, including one standing at p, are passed; callers
		// leave out themselves.
		int n = (int) Math.ceil(dist / OCC_CELL);
		long cx = (long) Math.floor(p.x / OCC_CELL), cy = (long) Math.floor(p.y / OCC_CELL);
		for (long ix = cx - n; ix <= cx + n; ix++) {
			for (long iy = cy - n; iy <= cy + n; iy++) {
				List<OccAgent> cell = d_occGrid.get((ix << 32) ^ (iy & 0xffffffffL));
				if (cell == null)
					continue;
				// Loops over a copy, so the consumer can move agents between cells.
				for (OccAgent a : new ArrayList<>(cell)) {
					if (dist2D(a.getPos(), p) <= dist)
						result.accept(a);
				}
			}
		}
	}

	// ---------------------------------------------------------------- statistics and helpers

	public OccStats getOccStats() {
		return d_occStats;
	}

	/**
	 * @return the id of the first agent whose behavior or profile is the given object (to order
	 *         equal-named behaviors and profiles), or Integer.MAX_VALUE.
	 */
	public int idOfFirstOccUsing(Object obj) {
		for (OccAgent a : d_allAgents) {
			Occupant occ = a.getOcc();
			// Compares by identity, in creation order.
			if (occ.behavior == obj || occ.parentProfile == obj || a.getInitialBehavior() == obj)
				return a.getId();
		}
		return Integer.MAX_VALUE;
	}

	public KbLink getFdsOutputData() {
		return d_fdsData;
	}

	/** @return what the occupants are exposed to from the fire data, or null without such data. */
	public OccEnvData getOccEnvData() {
		return d_envData;
	}

	/** @return who is heading for which door, updated once per time step. */
	public PathEstimates getPathEstimates() {
		if (d_pathEstimates == null)
			d_pathEstimates = new PathEstimates();
		return d_pathEstimates;
	}

	/** @return the threads used for work spread over many items. */
	public synchronized ExecutorService getThreadPool() {
		if (d_threadPool == null) {
			// A fixed pool of daemon threads, so a pool that is never shut down does not keep the
			// JVM running. The method is synchronized so only one pool is made.
			d_threadPool = Executors.newFixedThreadPool(Engine.getNumProcThreads(), r -> {
				Thread t = new Thread(r, "inferno-worker");
				t.setDaemon(true);
				return t;
			});
		}
		return d_threadPool;
	}

	/** Stops the worker threads, if any were started. */
	public synchronized void shutdownThreadPool() {
		if (d_threadPool != null) {
			d_threadPool.shutdown();
			// Set to null, so the next getThreadPool call starts a new pool.
			d_threadPool = null;
		}
	}

	static double dist2D(Point3d a, Point3d b) {
		double dx = a.x - b.x, dy = a.y - b.y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** @return the horizontal distance from p to the segment a-b. */
	public static double segDist2D(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double len2 = dx * dx + dy * dy;
		// A segment of zero length gives t = 0, the distance to a. Example: p (1,1), a (0,0), b
		// (2,0) gives t = 0.5 and a distance of 1.
		double t = len2 > 0 ? ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2 : 0;
		t = Math.max(0, Math.min(1, t));
		double qx = a.x + t * dx - p.x, qy = a.y + t * dy - p.y;
		return Math.sqrt(qx * qx + qy * qy);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The transient fields are rebuilt on demand: the grid in forOccsNear, the estimates in
		// getPathEstimates, the pool in getThreadPool.
		in.defaultReadObject();
		d_occGrid = null;
		d_pathEstimates = null;
		d_threadPool = null;
	}
}
