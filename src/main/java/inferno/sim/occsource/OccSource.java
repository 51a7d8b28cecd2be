/*
 * Releases simulated occupants into a knowledge base over time and places each one on the source's
 * geometry. Each engine step asks the flowrate how many occupants to release. For each one it
 * draws a profile, a behavior and an optional group from seeded urns, then tries placement
 * locations until the knowledge base accepts one. Placement geometry is built lazily on first use:
 * door edges for a door component, mesh triangles for another component, or triangles and line
 * segments cut from the mesh by a bounding box. Released agents are queued so their later headings
 * can set an averaged "auto" orientation for new occupants, and a stuck flag backs the progress
 * report.
 */
package inferno.sim.occsource;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.DoorDir;
import inferno.data2.DoorGeom;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.IProgressNote;
import inferno.sim.BehaviorSim;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.path.EdgeFilters;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.stat.AutoCurve;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.theUtil;

/**
 * Represents a generator of occupants (a faucet of occupants) attached to a KB.
 */

public class OccSource implements Serializable {
    static final long serialVersionUID = 1;

    private static final Logger LOGGER = Logger.getLogger(OccSource.class.getName());

    // On occ release, occ will be added to waiting list and will get the
    // orientation of the doorway or the trajectory of other occ's in an active source
    private static final double AUTO_ORIENT_DELAY = theUtil.getSystemDouble("OccSource.autoOrientDelay", 0.5);

    /**
     * Weighted piece of placement geometry: three points for a triangle, two for a line segment.
     * After finalizeChoices runs, size holds the cumulative fraction of the total weight rather
     * than the raw area or length, and sampleGeom's binary search depends on that.
     */
    public static class GeomChoice implements Serializable, Comparable<GeomChoice> {
        static final long serialVersionUID = 1;

        public final Point3d[] geom; // contains either 2 or 3 vertices
        public final double size; // occupant will be created with probability size/(total size)

        public GeomChoice(Tri t) {
            this(t.getArea(), t.v[0].p, t.v[1].p, t.v[2].p);
        }

        public GeomChoice(WingedEdge door) {
            // The weight is the length of the door's base edge, and the two endpoints make the
            // choice a line segment.
            this(door.base.n1.p.distance(door.base.n2.p), door.base.n1.p, door.base.n2.p);
        }

        public GeomChoice(double area, Point3d... geom) {
            // The passed array is stored as is. The one-argument form used by sampleGeom leaves it
            // empty, so that probe object carries only a size.
            this.geom = geom;
            this.size = area;
        }

        @Override
        public int compareTo(GeomChoice o) {
            // Compares by size alone. A finalized array holds running sums, so it is sorted by
            // this order as Arrays.binarySearch requires, provided no weight is negative.
            return Double.compare(size, o.size);
        }
    }

    // prefix for the generated occupant names
    private final String d_name;

    /**
     * Door or area node this source belongs to, or null when the source is defined only by
     * d_bounds.
     */
    private final ANode d_component;
    /**
     * Region box. It supplies the geometry when there is no component, and its flatness (see
     * isArea) decides between triangles and line segments.
     */
    private final AABox d_bounds;

    /**
     * Base seed. It is combined with a different mask for each of the five generators below.
     */
    private final long d_seed;

    private final IOccSourceFlowrate d_flowrate;
    private final IUrn<OccProfileSim> d_profUrn;
    private final IUrn<BehaviorSim> d_behaviorUrn;
    private final IUrn<OccGroupType> d_groupUrn;
    private final KB d_kb;
    private final boolean d_enforceFlowrate;
    /**
     * End of emission, fixed at construction from the flowrate's end time.
     */
    private final double d_finishTime;
    private final double d_minGeomRadius, d_maxGeomRadius;
    /**
     * Two entries, [min, max], holding the lowest minimum and highest maximum speed over every
     * profile the source can produce.
     */
    private final double[] d_velRange;
    /**
     * Explicit points used in order for the first releases, indexed by d_numReleasedOccs. A null
     * entry falls back to sampling.
     */
    private final List<Point3d> d_spawnLocations;
    private final NameGenerator d_nameGenerator;
    private final Random d_groupRand, d_profileRand, d_behaviorRand, d_occSeedRand, d_geomRand;
    private final boolean d_emitAtMaxVel;
    private final ICurve d_initialOrient;

    /**
     * Counts release attempts, failed ones included, so a failed spawn location is not retried.
     */
    private int d_numReleasedOccs = 0;
    /**
     * True after a release batch in which every occupant failed to be placed.
     */
    private boolean d_stuck = false;

    /**
     * All three are null until initGeom runs on the first location sample. Afterwards each holds
     * cumulative weights, or is empty when that kind of geometry does not apply.
     */
    private OccSource.GeomChoice[] d_preferredTris, d_backupTris, d_lineSegments;
    /**
     * Group being filled. It can span several release batches and steps, and is cleared once it
     * reports ready.
     */
    private OccGroup d_groupToRelease;

    // check time and occupant id
    private Deque<Pair<Double, Integer>> d_autoOrientOccs = new ArrayDeque<>();
    // auto-orient direction for occs in this source
    private Vector3d d_autoOrient = null;

    /**
     * Field order matters here: the urns and flowrate are set before the radius and velocity
     * scans, and d_kb before findFinishTime, which passes it to the flowrate.
     */
    public OccSource(KB kb, String name, AABox bounds, IOccSourceFlowrate flowrate, IUrn<OccProfileSim> profUrn,
            IUrn<BehaviorSim> behaviorUrn, long rseed, boolean enforceFlowrate,
            ICurve initialOrient, boolean emitAtMaxVel, ANode component, IUrn<OccGroupType> groupUrn,
            List<Point3d> spawnLocs) {
        d_name = name;
        d_bounds = bounds;
        d_flowrate = flowrate;
        d_profUrn = profUrn;
        d_seed = rseed;
        d_behaviorUrn = behaviorUrn;
        d_groupUrn = groupUrn;
        d_enforceFlowrate = enforceFlowrate;
        d_emitAtMaxVel = emitAtMaxVel;
        d_initialOrient = initialOrient;
        d_component = component;
        d_spawnLocations = spawnLocs;
        if (component != null) {
            // Registers the source with its component before any other setup is done.
            component.addOccSource(this);
        }
        d_kb = kb;
        d_finishTime = findFinishTime();

        double[] minMaxGeomRadii = findMinMaxGeomRadii();
        d_minGeomRadius = minMaxGeomRadii[0];
        d_maxGeomRadius = minMaxGeomRadii[1];
        d_velRange = findMinMaxVel();

        // Each random concern gets its own generator from a distinct mask, so extra draws for
        // groups never shift the profile, behavior, seed or geometry sequences, and runs repeat
        // for a given seed.
        d_groupRand = new Random(d_seed ^ 0x45af38effL);
        d_profileRand = new Random(d_seed ^ 0xaf932845fL);
        d_behaviorRand = new Random(d_seed ^ 0x478932L);
        d_occSeedRand = new Random(d_seed ^ 0xeb8329328aL);
        d_geomRand = new Random(d_seed ^ 0x57682a328fbL);

        // used to generate names of agents for agents from this OccSource
        int maxOccCount = d_flowrate.getMaxCount(kb.getParams().max_time);
        // The width argument is the digit count of the largest occupant count over the whole run.
        // For example, a maximum of 250 gives a width of 3.
        d_nameGenerator = new NameGenerator(d_name + "_", String.valueOf(maxOccCount).length(), false);
    }

    public String getName() {
        return d_name;
    }

    public AABox getBounds() {
        return d_bounds;
    }

    /**
     * Called once per engine step. After the finish time, each call only closes any open group and
     * clears the auto-orient queue, without releasing anyone.
     */
    public void update(Engine engine, double dt) {
        double currentSimTime = engine.getKB().getCurrentSimTime();
        if (isFinished(currentSimTime)) {
            finish();
            return;
        }

        updateAutoOrient(currentSimTime);

        // The flowrate decides the batch size for this step from the knowledge base and the step
        // length.
        int toRelease = d_flowrate.releaseOccs(d_kb, dt);

        if (toRelease > 0) {
            if (d_groupToRelease == null) {
                // A new group type is drawn only when no group is being filled. A "no group" type,
                // or a missing group urn, releases the batch ungrouped.
                OccGroupType groupType = d_groupUrn != null ? d_groupUrn.getValue(d_groupRand) : null;
                if (groupType != null && !groupType.isNoGroupType) {
                    d_groupToRelease = groupType.createEmptyGroup(engine.getKB());
                }
            }

            // Starts true and is ANDed with each failure below, so it stays true only if every
            // occupant in the batch failed. For a batch of 3 with one success, it ends false.
            d_stuck = true;

            for (int i = 0; i < toRelease; i++) {
                OccAgent agent = releaseOccupant(engine);

                if (agent != null && isAutoOrient()) {
                    // Successful releases are queued for an orientation check after
                    // AUTO_ORIENT_DELAY seconds.
                    d_autoOrientOccs.addLast(new Pair<>(currentSimTime + AUTO_ORIENT_DELAY, agent.getId()));
                }

                d_stuck &= (agent == null);
                d_numReleasedOccs++;

                if (d_groupToRelease != null && d_groupToRelease.isReady()) {
                    // Once the group is ready it is detached, and the next batch with releases
                    // draws a new group type.
                    d_groupToRelease = null;
                }
            }
        } else if (!d_flowrate.isFlowing(d_kb)) {
            // The stuck flag is cleared only when the flow has stopped. A flowing step that
            // releases zero keeps the previous value.
            d_stuck = false;
        }
    }

    /**
     * Learns a heading for auto orientation from the seek directions of agents that have been
     * released for at least the delay and are no longer waiting.
     */
    private void updateAutoOrient(double currSimTime) {
        if (!d_autoOrientOccs.isEmpty() && isAutoOrient()) {
            List<OccAgent> testAgents = new ArrayList<>();

            // Every entry gets "current time plus the same delay", so check times never decrease
            // along the deque, and the loop can stop at the first entry that is not yet due,
            // within a tolerance of 1e-9.
            while (!d_autoOrientOccs.isEmpty() && theUtil.le(d_autoOrientOccs.peekFirst().v1, currSimTime, 1e-9)) {
                OccAgent agent = d_kb.getAgent(d_autoOrientOccs.removeFirst().v2);

                if (agent != null && !agent.isDone()) {
                    if (agent.isWaiting(d_kb)) {
                        // Agents still waiting are requeued for another delay instead of being
                        // sampled. Missing or finished agents are simply dropped.
                        d_autoOrientOccs.addLast(new Pair<>(currSimTime + AUTO_ORIENT_DELAY, agent.getId()));
                    } else {
                        testAgents.add(agent);
                    }
                }
            }

            if (testAgents.isEmpty()) return;

            Vector3d firstOrient = null;
            Vector3d avgOrient = new Vector3d();
            double count = 0;

            for (OccAgent agent : testAgents) {
                Vector3d seekDir = agent.getSeekDir();
                // Agents with a zero seek direction add nothing to the average and are not
                // counted.
                if (seekDir.lengthSquared() == 0) continue;
                avgOrient.add(seekDir);
                count++;
                if (firstOrient == null) {
                    firstOrient = seekDir;
                }
            }

            if (count == 0) return;

            avgOrient.scale(1 / count);
            // If the directions cancel out, for example two agents heading in opposite directions,
            // the average cannot be normalized, and the first agent's direction is used instead.
            if (Util3D.safeNormalize(avgOrient, 1e-9) != 0) {
                d_autoOrient = avgOrient;
            } else {
                d_autoOrient = firstOrient;
            }
        }
    }

    /**
     * Marks any partly filled group ready, detaches it, and drops pending orientation checks.
     * Later calls find nothing left to do.
     */
    private void finish() {
        if (d_groupToRelease != null) {
            d_groupToRelease.setIsReady(true);
            d_groupToRelease = null;
        }

        d_autoOrientOccs.clear();
    }

    private OccAgent releaseOccupant(Engine engine) {
        // Drawn before anything else, so the occupant-seed stream advances by exactly one per
        // attempt, whether or not the occupant is placed.
        long occSeed = d_occSeedRand.nextLong();

        BehaviorSim behavior = null;

        OccProfileSim prof;
        if (d_groupToRelease != null) {
            // A group supplies its own next profile when it has one. Otherwise the profile urn is
            // used.
            prof = d_groupToRelease.getNextProfile(d_profileRand);
            if (prof == null) {
                prof = d_profUrn.getValue(d_profileRand);
            }

            // group members share the behavior of the group's first occupant
            if (d_groupToRelease.getInitOccs() != null && !d_groupToRelease.getInitOccs().isEmpty()) {
                behavior = d_groupToRelease.getInitOccs().get(0).behavior;
            } else if (!d_groupToRelease.getMembers().isEmpty()) {
                behavior = d_groupToRelease.getMembers().iterator().next().getOcc().behavior;
            } else {
                // The first member of a new group draws a behavior. Later members copy it, so a
                // group behaves alike.
                behavior = d_behaviorUrn.getValue(d_behaviorRand);
            }
        } else {
            prof = d_profUrn.getValue(d_profileRand);
            behavior = d_behaviorUrn.getValue(d_behaviorRand);
        }

        String newName = d_nameGenerator.generateName();

        // A generator seeded from the occupant seed feeds occupant creation and orientation, so
        // placement tries repeat between runs with the same source seed.
        Random rand = new Random(occSeed);
        // Trials 1 to 11 use newLoc. Trials 12 to 22 use newIdealLoc, because 22 / 2 + 1 = 12.
        final int maxTrials = 22;

        // Rejected but usable locations, each with its orientation and a score. A larger score
        // marks a less crowded spot.
        List<Pair<Pair<Point3d, ICurve>, Double>> attemptedLocs = new java.util.ArrayList<>();

        // The predicate createOcc uses to accept or reject a candidate occupant.
        Predicate<Occupant> testOcc;
        // without enforced flowrate, only test the validity of the location
        if (!d_enforceFlowrate) {
        	testOcc = occ -> d_kb.isOccValid(occ, true, true, true);
        }
        // or enforce flow rate
        else {
            testOcc = occ -> {
                Object[] isectBoundary = { false };
                Object[] isectBlockage = { false };
                OccAgent[] isectOcc = { null };
                double[] nearestOccDistSq = { Double.POSITIVE_INFINITY };

                try {
                    // The callback receives each intersecting object. A boundary edge aborts the
                    // search by throwing CancellationException, which is caught just below.
                    d_kb.testOccLocation(occ, true, true, true, iobj -> {
                        if (iobj instanceof WingedEdge) {
                            isectBoundary[0] = true;
                            throw new CancellationException(); // halt intersection search
                        } else if (iobj instanceof Blockage && ((Blockage)iobj).getPreventOccPlacement()) {
                            isectBlockage[0] = true;
                        } else {
                            OccAgent iocc = (OccAgent)iobj;
                            double distSq = occ.loc.distanceSquared(iocc.getPos());
                            if (distSq < nearestOccDistSq[0]) {
                                isectOcc[0] = iocc;
                                nearestOccDistSq[0] = distSq;
                            }
                        }
                    });
                } catch (CancellationException e) { }

                // if occ intersected an occ and not a boundary or blockage,
                // flag this as an attempted location where the occ might be created
                if (!(boolean)isectBoundary[0] && !(boolean)isectBlockage[0] && isectOcc[0] != null) {
                	// The location was blocked only by other occupants, so its score is the
                	// squared distance to the nearest one. A neighbour 0.4 away gives a score of
                	// 0.16.
                	attemptedLocs.add(new Pair(
                    		new Pair<Point3d, ICurve>(occ.loc, toInitOrient(occ.orient)),
                    		nearestOccDistSq[0]));
                } else if (!(boolean)isectBoundary[0] && (boolean)isectBlockage[0]) {
                	// The location was blocked by a blockage but touched no boundary, so its score
                	// is the squared enclosing radius of the body. A radius of 0.25 gives 0.0625.
                	attemptedLocs.add(new Pair(
                    		new Pair<Point3d, ICurve>(occ.loc, toInitOrient(occ.orient)),
                    		occ.bodyShape.getEnclosingRadius()*occ.bodyShape.getEnclosingRadius()));
                }

                // The candidate is accepted only if it touches no boundary, no placement-blocking
                // blockage and no occupant.
                return !(boolean)isectBoundary[0] && !(boolean)isectBlockage[0] && isectOcc[0] == null;
            };
        }

        // add new agent to the simulation
        Function<Occupant, OccAgent> addOcc = newOcc -> {
	        OccAgent newAgent;
	        // The agent is created while holding the engine's lock, then initialized and announced
	        // outside it.
	        synchronized (engine) {
	            newAgent = d_kb.createAgent(newOcc, true);
	        }
	        // If the knowledge base declines to create the agent, the release counts as a failure.
	        if (newAgent == null) return null;
	        newAgent.init(d_kb, d_kb.getParams());
	        engine.agentAdded(newAgent);
	        d_nameGenerator.registerName(newAgent.getName());
	        if (d_groupToRelease != null) {
	            // A group that is not yet initialized collects members for its initialization. An
	            // initialized group takes the new agent in at once.
	            if (d_groupToRelease.isInitialized()) {
	                d_groupToRelease.joinInstantly(engine.getKB(), newAgent);
	            } else {
	                d_groupToRelease.addOccOnInit(newAgent.getOcc());
	            }
	        }
	        
	        return newAgent;
        };

        Pair<Point3d, ICurve> spawnLoc;
        // The spawn entry is chosen by the number of attempts so far. Once the list is exhausted,
        // or when the entry is null, locations are sampled.
        if (d_numReleasedOccs < d_spawnLocations.size()) {
            Point3d loc = d_spawnLocations.get(d_numReleasedOccs);
            spawnLoc = loc == null ? null : new Pair<>(loc,
                            getInitOrient((Vector3d)null, loc));
        } else {
            spawnLoc = null;
        }

        // a spawn location is tried only once
        int numTries = maxTrials;
        if (spawnLoc != null) {
            numTries = 1;
            // spawn locations skip the overlap test when the flowrate is enforced
            if (d_enforceFlowrate) {
                testOcc = Predicates.alwaysTrue();
            }
        }

        // Builds the per-location modifier that createOcc applies to the new occupant. It uses the
        // same seeded generator as occupant creation, so the orientation draws stay in step.
        Function<ICurve, Consumer<Occupant>> getOccModifier = (initOrient ->
            (Occupant occ) -> {
                // apply the initial orientation if one was chosen for the location
                if (initOrient != null) {
                    OccProfileSim.PROP_INIT_ORIENT.applyToOcc.apply(rand, OccProfileSim.PROP_INIT_ORIENT, initOrient,
                            occ, occ.orientSeed, d_kb);
                }
                if (d_emitAtMaxVel) {
                    // The occupant starts moving along its orientation at full speed. An
                    // orientation of (0,1,0) with a maximum speed of 1.3 gives a velocity of
                    // (0,1.3,0).
                    occ.vel = Util3D.scale(occ.orient, occ.maxVel);
                }
            }
        );

        for (int tryLoc = 1; tryLoc <= numTries; tryLoc++) {
            // the second half of the trials samples ideal locations
            final Pair<Point3d, ICurve> loc;
            if (spawnLoc != null) {
                loc = spawnLoc;
            } else if (maxTrials > 1 && tryLoc >= maxTrials / 2 + 1) {
                loc = newIdealLoc();
            } else {
                loc = newLoc();
            }
            // A null location means the source has no geometry, so the remaining trials are
            // skipped.
            if (loc == null) break;

            Consumer<Occupant> modifyOcc = getOccModifier.apply(loc.v2);
            // A non-null result means the predicate accepted the occupant at this location.
            Occupant newOcc = d_kb.createOcc(prof, behavior, modifyOcc, occSeed, loc.v1, rand, newName, testOcc);
            if (newOcc != null) {
                return addOcc.apply(newOcc);
            }
        }

        // Only the enforced-flowrate predicate fills this list, so this fallback never runs
        // without an enforced flowrate or at a spawn location.
        if (!attemptedLocs.isEmpty()) {
            Pair<Point3d, ICurve> bestLoc = attemptedLocs.stream()
                .max((l1, l2) -> Double.compare(l1.v2, l2.v2)).get().v1;
            Consumer<Occupant> modifyOcc = getOccModifier.apply(bestLoc.v2);
            Occupant newOcc = d_kb.createOcc(prof, behavior, modifyOcc, occSeed, bestLoc.v1, rand, newName,
                Predicates.alwaysTrue()); // place at the least crowded attempted location without testing
            assert newOcc != null;
            if (newOcc != null) {
                return addOcc.apply(newOcc);
            }
        }

        // A null result is counted as a failure by update's stuck flag.
        return null;
    }

    private boolean isAutoOrient() {
        // Auto orientation is selected by passing an AutoCurve as the initial orientation.
        return d_initialOrient instanceof AutoCurve;
    }

    private double findFinishTime() {
        return d_flowrate.getEndTime(d_kb);
    }

    /**
     * Same geometry priority as newLoc, except that preferred triangles are skipped. Doors and
     * line segments use their midpoint (t = 0.5), while triangles are still drawn at random,
     * weighted by area.
     */
    private Pair<Point3d, ICurve> newIdealLoc() {
        initGeom();

        if (d_component != null && d_component.isDoor()) {
            boolean shift = d_component.isExitDoor() || isDangerousDoor(d_component);
            return sampleDoorPoint(0.5, shift);
        } else if (d_backupTris.length > 0) {
            Point3d[] t = sampleAllTris(d_geomRand.nextDouble());
            assert t != null;
            return samplePointInTri(d_geomRand, t);
        } else if (d_lineSegments.length > 0) {
            // The value 0.5 picks the segment holding the midpoint of the total cumulative length,
            // and the next call picks that segment's midpoint.
            Point3d[] ls = sampleLineSeg(0.5);
            assert ls != null;
            return sampleLineSegPoint(0.5, ls[0], ls[1]);
        } else {
            return null;
        }
    }

    /**
     * Tries door, then preferred triangles, then all triangles, then line segments, in that order,
     * taking the first kind that is present. All draws come from d_geomRand.
     */
    private Pair<Point3d, ICurve> newLoc() {
        initGeom();
        Random rand = d_geomRand;

        if (d_component != null && d_component.isDoor()) {
            // Exit doors and doors with a dangerous edge place occupants slightly off the door
            // edge.
            boolean shift = d_component.isExitDoor() || isDangerousDoor(d_component);
            return sampleDoorPoint(rand.nextDouble(), shift);
        } else if (d_preferredTris.length > 0) {
            Point3d[] t = samplePreferredTris(rand.nextDouble());
            assert t != null;
            return samplePointInTri(rand, t);
        } else if (d_backupTris.length > 0) {
            Point3d[] t = sampleAllTris(rand.nextDouble());
            assert t != null;
            return samplePointInTri(rand, t);
        } else if (d_lineSegments.length > 0) {
            Point3d[] ls = sampleLineSeg(rand.nextDouble());
            assert ls != null;
            return sampleLineSegPoint(rand.nextDouble(), ls[0], ls[1]);
        } else {
            return null;
        }
    }

    // true if any edge on the door is dangerous to people passing through (eg stairs with off direction)
    // false otherwise
    private static boolean isDangerousDoor(ANode door) {
        for (WingedEdge edge : door.getDoorEdges()) {
            if (EdgeFilters.isDangerous(edge)) {
                return true;
            }
        }

        return false;
    }

    public GeomChoice[] getTris() {
        // Returns only the preferred triangles. The result is empty until the first location
        // sample has built the geometry.
        return d_preferredTris != null ? d_preferredTris : new GeomChoice[] {};
    }

    public GeomChoice[] getLineSegments() {
        return d_lineSegments != null ? d_lineSegments : new GeomChoice[] {};
    }

    public Set<OccProfileSim> getAllProfiles() {
        return getProfiles(true);
    }

    /**
     * With no group urn and fromBehaviors false, this returns a read-only view of the profile
     * urn's keys. Otherwise it builds an identity set in insertion order that adds group profile
     * maps and, when requested, the profiles the behaviors refer to.
     */
    public Set<OccProfileSim> getProfiles(boolean fromBehaviors) {
    	if (d_groupUrn == null && !fromBehaviors) {
    		return Collections.unmodifiableSet(d_profUrn.getWeights().keySet());
    	}
    	
        Set<OccProfileSim> allProfs = new LinkedIdentityHashSet<>(d_profUrn.getWeights().keySet());

        if (d_groupUrn != null) {
            for (OccGroupType groupType : d_groupUrn.getWeights().keySet()) {
                if (groupType.profileMap != null) {
                    allProfs.addAll(groupType.profileMap.keySet());
                }
            }
        }

        if (fromBehaviors) {
            // One visited set is shared by every behavior it is passed to.
            Set<BehaviorSim> visited = new IdentityHashSet<>();
            for (BehaviorSim behavior : getBehaviors()) {
                behavior.getReferencedProfiles(visited, allProfs::add);
            }
        }

        return allProfs;
    }

    /**
     * Collects half of every width reported for both flag values, with duplicates removed. A width
     * of 0.5 contributes a radius of 0.25.
     */
    public List<Double> getAllGeomAndOccRadii() {
        Set<Double> radii = new LinkedHashSet<>();
        getFutureProfileValues(OccProfileSim.PROP_SHAPE,
            shapeGen -> {
                shapeGen.getAllWidths(true, (w -> radii.add(w / 2)));
                shapeGen.getAllWidths(false, (w -> radii.add(w / 2)));
            }
        );
        return new ArrayList<>(radii);
    }

    /**
     * Reports the property value of each directly reachable profile (urn and groups), then lets
     * each behavior report values for profiles it may switch to. The same value can be reported
     * more than once.
     */
    public <T> void getFutureProfileValues(OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {
        for (OccProfileSim prof : getProfiles(false)) {
            T val = prof.getProp(prop);
            result.accept(val);
        }
        Set<BehaviorSim> visited = new IdentityHashSet<>();
        for (BehaviorSim behavior : getBehaviors()) {
            behavior.getFutureProfileValues(visited, prop, result);
        }
    }

    private double[] findMinMaxGeomRadii() {
        return findMinMaxValue(
            OccProfileSim.PROP_SHAPE,
            shape -> {
                double[] wr = shape.getWidthRange(true);
                // Widths are halved to turn them into radii. For example, a width range of [0.4,
                // 0.6] becomes [0.2, 0.3].
                wr[0] *= 0.5;
                wr[1] *= 0.5;
                return wr;
            }
        );
    }

    private double[] findMinMaxVel() {
        return findMinMaxValue(
            OccProfileSim.PROP_MAXVEL,
            curve -> new double[] { curve.getMin().get(OccProfileSim.SPEED_UNIT),
                    curve.getMax().get(OccProfileSim.SPEED_UNIT) }
        );
    }

    private <T> double[] findMinMaxValue(OccProfileSim.IOccProp<T> prop, Function<T, double[]> getRange) {
        // The range starts inverted, so if no value is reported it stays [Double.MAX_VALUE,
        // -Double.MAX_VALUE].
        double[] range = { Double.MAX_VALUE, -Double.MAX_VALUE };
        // further optimization of minimum and maximum values
        // could try to sample trajectory and end points of positions
        // and remove min/max radii or vel values which are bounded by others and will never be reached
        getFutureProfileValues(prop, (val -> {
            double[] r = getRange.apply(val);
            range[0] = Math.min(range[0], r[0]);
            range[1] = Math.max(range[1], r[1]);
        }));
        return range;
    }

    public boolean isFinished(double currentSimTime) {
        // The comparison is strict, so the step at exactly the finish time still releases.
        return currentSimTime > d_finishTime;
    }

    public double getMinGeomRadius() {
        return d_minGeomRadius;
    }

    public double getMaxGeomRadius() {
        return d_maxGeomRadius;
    }

    public double getMinVel() {
        return d_velRange[0];
    }

    public double getMaxVel() {
        return d_velRange[1];
    }

    private static <T> Set<T> getUnique(IUrn<T> urn) {
        // Distinct urn values, compared by identity, in insertion order.
        Set<T> unique = new LinkedIdentityHashSet<>();
        urn.getUnique(unique);
        return unique;
    }

    public Set<OccProfileSim> getProfiles() {
        // Only the profile urn is used here. Group and behavior profiles come from
        // getProfiles(boolean).
        return getUnique(d_profUrn);
    }

    public Set<BehaviorSim> getBehaviors() {
        return getUnique(d_behaviorUrn);
    }

    public double getFinishTime() {
        return d_finishTime;
    }

    public IOccSourceFlowrate getFlowrate() {
        return d_flowrate;
    }

    public List<Point3d> getSpawnLocations() {
        return d_spawnLocations;
    }

    public boolean isFlowing() {
        return d_flowrate.isFlowing(d_kb);
    }

    private Pair<Point3d, ICurve> sampleLineSegPoint(double t, Point3d p1, Point3d p2) {
        // t runs from 0 at p1 to 1 at p2. The segment direction serves as the hint, so auto
        // orientation faces the segment's normal.
        Point3d loc = Util3D.linesegPoint(p1, p2, t);
        return new Pair<>(loc, getInitOrient(Util3D.vector(p1, p2), loc));
    }

    private ICurve getInitOrient(WingedEdge hintEdge, Point3d loc) {
        return getInitOrient(hintEdge != null ? Util3D.vector(hintEdge.p1(), hintEdge.p2()) : null, loc);
    }

    private ICurve getInitOrient(Vector3d hintEdgeDir, Point3d loc) {
        // Outside auto mode, every location uses the configured orientation curve.
        if (!isAutoOrient()) {
            return d_initialOrient;
        }

        // In auto-orient mode, the orientation will be normal to the hint edge, if one is given
        Vector3d doorNormal;

        // No heading has been learned yet. With a hint, the occupant faces the edge normal.
        // Without one, it gets a uniform random angle in [0, 2π).
        if (d_autoOrient == null) {
            if (hintEdgeDir != null) {
                doorNormal = getEdgeNormal(hintEdgeDir);
                return toInitOrient(doorNormal);
            } else {
                // uniformly random orientation
                return new UniformCurve(
                    new UnitDouble<>(0, SI.RADIAN),
                    new UnitDouble<>(Math.PI * 2, SI.RADIAN));
            }
        }

        // align the normal with the auto-orient direction
        if (hintEdgeDir != null) {
            doorNormal = getEdgeNormal(hintEdgeDir);
            // The normal is flipped to agree with the learned heading. An edge along +x gives the
            // normal (0,1,0), and a learned heading of (0,-1,0) flips it to (0,-1,0). An exactly
            // perpendicular heading leaves it as is.
            double sign = Math.signum(doorNormal.dot(d_autoOrient));
            if (sign != 0) {
                doorNormal.scale(sign);
            }
            return toInitOrient(doorNormal);
        } else {
            return toInitOrient(d_autoOrient);
        }
    }

    private ICurve toInitOrient(Vector3d dir) {
        // The vector is copied before z is dropped, so the caller's vector is not changed.
        if (dir.z != 0) {
            dir = new Vector3d(dir);
            dir.z = 0;
        }

        // Produces a fixed heading: the angle of the flattened direction measured from +x about
        // the +z axis.
        double angle = Util3D.angle(GeomConstants.VEC3D_XPOS, dir, GeomConstants.VEC3D_ZPOS);
        return new ConstantCurve(new UnitDouble<>(angle, SI.RADIAN));
    }

    // rotate vector v of doorEdge to be normal to the door edge
    private static Vector3d getDoorNormal(WingedEdge doorEdge) {
        Point3d p1 = doorEdge.p1();
        Point3d p2 = doorEdge.p2();

        Vector3d v = Util3D.vector(p1, p2);
        return getEdgeNormal(v);
    }

    private static Vector3d getEdgeNormal(Vector3d edgeDir) {
        // Rotates the direction a quarter turn in the xy plane, keeping z, then normalizes it. The
        // edge (1,0,0) gives (0,1,0).
        Vector3d perp = new Vector3d(-edgeDir.y, edgeDir.x, edgeDir.z);
        perp.normalize();
        return perp;
    }

    // shift = true moves the point slightly off the door, onto its safe side
    private Pair<Point3d, ICurve> sampleDoorPoint(double edgeT, boolean shift) {
        DoorGeom dg = d_component.getDoorGeom();
        assert dg != null;

        // Returns the index of the door edge hit by parameter edgeT, together with the point on
        // that edge.
        Pair<Integer, Point3d> sampledPt = dg.get(edgeT);
        Point3d loc = sampledPt.v2;

        if (!shift) {
            return new Pair<>(loc, getInitOrient(dg.edges.get(sampledPt.v1), loc));
        }

        WingedEdge doorEdge = dg.edges.get(sampledPt.v1);
        Vector3d perp = getDoorNormal(doorEdge);
        // The offset is 0.1 along the unit normal, so the occupant starts 0.1 off the door edge.
        perp.scale(0.1);

        // candidate point on one side of the door
        Point3d shiftedP = new Point3d(loc);
        shiftedP.add(perp);

        // tri on the side of the shifted point
        double side = doorEdge.whichSide(shiftedP, 0.0);
        // The shifted point's side of the edge selects which adjacent triangle, t1 or t2, it lies
        // in.
        Tri t = side > 0 ? doorEdge.t1 : doorEdge.t2;

        Optional<DoorDir> safeDir;
        if (!d_component.isExitDoor()) {
            safeDir = doorEdge.getSafeDir();
        } else { // the side opposite the exit direction is treated as safe
            safeDir = Optional.of(doorEdge.getExitDir().opposite());
        }

        // if the door edge has a safe direction and it leads to a tri
        // other than the one on the shifted side, switch sides
        boolean wrongSide = safeDir.map(dir -> t != doorEdge.getDestTri(dir)).orElse(false);
        if (wrongSide) {
            shiftedP = new Point3d(loc);
            perp.scale(-1.0);
            shiftedP.add(perp);
        }

        // In auto mode the occupant faces the shift direction, which points away from the door on
        // the chosen side.
        ICurve orient = !isAutoOrient() ? d_initialOrient : toInitOrient(perp);
        return new Pair<>(shiftedP, orient);
    }

    /**
     * Builds triangles first. Line segments are built only when there are no preferred triangles;
     * otherwise the segment array is left empty.
     */
    private void initGeom() {
        initTris();
        if (d_lineSegments == null) {
            if (d_preferredTris.length == 0) {
                initLineSegments();
            } else {
                d_lineSegments = new GeomChoice[] {};
            }
        }
    }

    private static boolean isArea(AABox box) {
        // Both width and depth must exceed 1e-6. A box flat in x or y describes a line region and
        // is sampled by line segments instead.
        return !theUtil.eq0(box.getWidth(), 1e-6) && !theUtil.eq0(box.getDepth(), 1e-6);
    }

    private void initTris() {
        // The preferred array doubles as the "already built" flag.
        if (d_preferredTris != null) return;

        // Doors and flat boxes have no triangles. Both arrays are set empty so the later length
        // checks work.
        if (d_component != null && d_component.isDoor() ||
            (d_component == null && !isArea(d_bounds))) {
            d_preferredTris = new GeomChoice[] {};
            d_backupTris = new GeomChoice[] {};
            return;
        }

        if (d_component != null) {
            List<GeomChoice> prefferedTriList = new ArrayList<>();
            List<GeomChoice> backupTris = new ArrayList<>();

            for (Tri t : d_component.getMesh()) {
                GeomChoice triGC = new GeomChoice(t);
                // Every mesh triangle is a backup choice. Preferred ones are also added, sharing
                // the same object, which finalizeChoices replaces anyway.
                backupTris.add(triGC);

                if (t.getBlockages().isEmpty()) {
                    prefferedTriList.add(triGC);
                    continue;
                }

                // A tri is preferred iff there are no blockages that prevent occPlacement
                boolean preferred = true;
                for (Blockage b : t.getBlockages()) {
                    if (b.getPreventOccPlacement()) {
                        preferred = false;
                    }
                }

                if (preferred) {
                    prefferedTriList.add(triGC);
                }
            }

            d_preferredTris = theUtil.toArray(prefferedTriList, GeomChoice.class);
            d_backupTris = theUtil.toArray(backupTris, GeomChoice.class);
        } else {
            Pair<List<GeomChoice>, List<GeomChoice>> tris = getRegionTris(d_kb, d_bounds);
            d_preferredTris = theUtil.toArray(tris.v1, GeomChoice.class);
            d_backupTris = theUtil.toArray(tris.v2, GeomChoice.class);
        }

        if (d_backupTris.length + d_preferredTris.length == 0) {
            d_kb.getParams().err.printf("[b9a8f] Could not generate triangles for occupant source%n");
        }

        // Converts both arrays to cumulative fractions in place, which sampleGeom needs.
        finalizeChoices(d_preferredTris);
        finalizeChoices(d_backupTris);
    }

    private void initLineSegments() {
        if (d_lineSegments != null) return;

        // Non-door components and area boxes have no segments. Only doors and flat boxes get any.
        if (d_component != null && !d_component.isDoor() ||
            (d_component == null && isArea(d_bounds))) {
            d_lineSegments = new GeomChoice[] {};
            return;
        }

        if (d_component != null) {
            d_lineSegments = new GeomChoice[d_component.getDoorEdges().size()];

            int ix = 0;
            for (WingedEdge edge : d_component.getDoorEdges()) {
                // Each door edge becomes a segment weighted by the length of its base.
                d_lineSegments[ix++] = new GeomChoice(edge);
            }
        } else {
            d_lineSegments = theUtil.toArray(getRegionLineSegments(d_kb, d_bounds), GeomChoice.class);
        }

        if (d_lineSegments.length == 0) {
            d_kb.getParams().err.printf("[a83f4] Could not generate line segments for occupant source%n");
        }

        finalizeChoices(d_lineSegments);
    }

    /**
     * Replaces each raw weight with the running fraction of the total. Weights 2, 1, 1 become 0.5,
     * 0.75, 1.0. An empty array is left as it is.
     */
    private static void finalizeChoices(GeomChoice[] choices) {
        double totSize = 0;
        for (GeomChoice tc : choices) {
            totSize += tc.size;
        }

        double invTotal = 1 / totSize;

        double size = 0;

        for (int i = 0; i < choices.length; i++) {
            size += choices[i].size * invTotal;
            choices[i] = new GeomChoice(size, choices[i].geom);
        }
    }

    private Point3d[] samplePreferredTris(double rand) {
        return sampleGeom(rand, d_preferredTris);
    }

    private Point3d[] sampleAllTris(double rand) {
        return sampleGeom(rand, d_backupTris);
    }

    private Point3d[] sampleLineSeg(double rand) {
        return sampleGeom(rand, d_lineSegments);
    }

    /**
     * Picks the choice whose cumulative interval contains rand. With sums [0.5, 0.75, 1.0] and
     * rand 0.6, binarySearch returns -2, which maps to index 1.
     */
    private static Point3d[] sampleGeom(double rand, GeomChoice[] choices) {
        if (choices.length == 0) return null;

        GeomChoice finder = new GeomChoice(rand);
        int ix = Arrays.binarySearch(choices, finder);

        // A miss returns -(insertion point) - 1. This line recovers the first choice whose
        // cumulative size exceeds rand.
        if (ix < 0) {
            ix = -1 - ix;
        }
        // rounding may leave the last cumulative size slightly below rand
        if (ix >= choices.length) {
            ix = choices.length - 1;
        }

        return choices[ix].geom;
    }

    private Pair<Point3d, ICurve> samplePointInTri(Random rand, Point3d[] tri) {
        Point3d loc = new Point3d();
        double r1 = rand.nextDouble();
        double r2 = rand.nextDouble();

        // The square root of r1 makes the point uniform over the triangle's area, and the three
        // weights always sum to 1. With r1 = 0.25 and r2 = 0.5, the weights are 0.5, 0.25 and
        // 0.25.
        double c1 = 1 - Math.sqrt(r1);
        double c2 = Math.sqrt(r1) * (1 - r2);
        double c3 = Math.sqrt(r1) * r2;

        double x = c1 * tri[0].x + c2 * tri[1].x + c3 * tri[2].x;
        double y = c1 * tri[0].y + c2 * tri[1].y + c3 * tri[2].y;
        double z = c1 * tri[0].z + c2 * tri[1].z + c3 * tri[2].z;

        loc.set(x, y, z);

        // The location is inside a triangle with no edge hint, so the orientation uses the learned
        // heading or a random one.
        return new Pair<>(loc, getInitOrient((Vector3d)null, loc));
    }

    /**
     * Loads the mesh triangles as group 0 and the box faces under a separate group id into one
     * model. It then reports each group-0 face whose interior point lies in the box.
     */
    private static void isectAABoxTris(AABox bounds, List<Tri> tris, Consumer<Face> result) {
        int[] boxid = { 10463731 };

        try {
            Model model = new Model();
            boolean added = false;
            for (Tri tri : tris) {
                added |= model.addPolygonFace(0,
                    new Plane3d(
                        tri.plane.x,
                        tri.plane.y,
                        tri.plane.z,
                        tri.plane.w
                    ), new Point3d[] { tri.v[0].p, tri.v[1].p, tri.v[2].p });
            }
            // With no triangle added, there is nothing to clip and no face is reported.
            if (!added) return;

            for (Point3d[] face : bounds.getFaces()) {
                Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
                if (plane == null || !model.addPolygonFace(plane, new Point3d[][] { face },
                    boxid,
                    Collections.nCopies(4, boxid),
                    Collections.emptyList())) {
                    // If any box face fails to be added, the method returns without reporting any
                    // faces.
                    return;
                }
            }

            for (Face eface : model.getFaces(0)) {
                Point3d p = model.findPointInFace(eface);
                if (p == null) continue;
                if (bounds.contains(p, 1e-6)) {
                    result.accept(eface);
                }
            }
        } catch (CancellationException e) {
            throw e;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Clips a single triangle against the box's faces and reports box-group edges that pass a
     * group test excluding the box's own id. Their lengths become the line-segment weights.
     */
    private static void isectAABoxFacesTri(AABox bounds, Tri tri, Consumer<Edge> result) {
        int[] boxid = { 10463731 };

        try {
            Model model = new Model();
            if (!model.addPolygonFace(0,
                new Plane3d(
                    tri.plane.x,
                    tri.plane.y,
                    tri.plane.z,
                    tri.plane.w
                ), new Point3d[] { tri.v[0].p, tri.v[1].p, tri.v[2].p })) {
                return;
            }

            boolean anyAdded = false;
            for (Point3d[] face : bounds.getFaces()) {
                Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
                anyAdded |= (plane != null && model.addPolygonFace(plane, new Point3d[][] { face },
                    boxid,
                    Collections.nCopies(4, boxid),
                    Collections.emptyList()));
            }
            // If none of the box faces could be added, the method reports no edges.
            if (!anyAdded) return;

            IntPredicate gtest = g -> g != boxid[0];
            for (Edge edge : model.getEdges(boxid[0])) {
                if (NmtUtil.testGroups(edge.groups, gtest)) {
                    result.accept(edge);
                }
            }
        } catch (CancellationException e) {
            throw e;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Skips triangles whose node has an elevator level.
     */
    private static final Predicate<Tri> TRI_FILTER = t -> null == t.node.getElevatorLevel();

    private static Pair<List<GeomChoice>, List<GeomChoice>> getRegionTris(KB kb, AABox region) {
        if (!region.isValid()) return new Pair<>(Collections.emptyList(), Collections.emptyList());

        // Takes the mesh triangles near the box, within a tolerance of 1e-6.
        List<Tri> tris = kb.getMesh().findTris((ITest) new AABoxTest(region, 1e-6), TRI_FILTER);

        // Shared vertex table for all triangulated faces. Vertices with equal coordinates share an
        // index, and resultTris collects three indices per triangle.
        Map<Point3d, Integer> pmap = new LinkedHashMap<>();
        List<Integer> resultTris = new ArrayList<>();

        List<Face> faces = new ArrayList<>();
        isectAABoxTris(region, tris, faces::add);

        for (Face face : faces) {
            try {
                // A failed triangulation is logged and only that face is lost. The remaining faces
                // are still used.
                if (!face.triangulate(Face.NO_REFINEMENT, pmap, resultTris)) {
                    LOGGER.log(Level.SEVERE, "[0xab98f] Couldn't triangulate part of occ source region");
                }
            } catch (Throwable t) {
                TeciLogging.log(LOGGER, t);
            }
        }

        List<Point3d> points = new ArrayList<>(pmap.keySet());

        List<GeomChoice> backupTris = new ArrayList<>();
        List<GeomChoice> preferredTris = new ArrayList<>();

        int triIdx = 0;
        while (triIdx < resultTris.size()) {
            Point3d[] t = new Point3d[3];

            for (int vertIdx = 0; vertIdx < 3; vertIdx++) {
                // Reads three consecutive indices, so triIdx advances by 3 per triangle.
                t[vertIdx] = points.get(resultTris.get(triIdx++).intValue());
            }

            double area = Util3D.simplePolygonArea(Arrays.asList(t));
            GeomChoice tri = new GeomChoice(area, t);
            Point3d centroid = Util3D.simplePolygonCentroid(Arrays.asList(t));
            if (centroid == null) continue;

            // The mesh triangle under the piece's centroid decides its blockages. Pieces whose
            // centroid falls outside the mesh are dropped from both lists.
            Tri meshTri = kb.getMesh().getTri(centroid);
            if (meshTri == null) continue;

            backupTris.add(tri);

            // A tri is preferred iff there are no blockages that prevent occupant placement
            boolean preferred = true;
            for (Blockage b : meshTri.getBlockages()) {
                if (b.getPreventOccPlacement()) {
                    // A single blockage that forbids placement is enough to exclude the piece.
                    preferred = false; break;
                }
            }

            if (preferred) {
                preferredTris.add(new GeomChoice(area, t));
            }
        }

        return new Pair<>(preferredTris, backupTris);
    }

    private static List<GeomChoice> getRegionLineSegments(KB kb, AABox region) {
        if (!region.isValid()) return Collections.emptyList();

        List<Tri> tris = kb.getMesh().findTris((ITest) new AABoxTest(region, 1e-6), TRI_FILTER);
        List<GeomChoice> resultEdges = new ArrayList<>();

        for (Tri tri : tris) {
            List<Edge> edges = new ArrayList<>();
            isectAABoxFacesTri(region, tri, edges::add);

            for (Edge edge : edges) {
                // Each clipped edge is weighted by its length, with its endpoints as the segment.
                resultEdges.add(new GeomChoice(edge.v1.loc.distance(edge.v2.loc), edge.v1.loc, edge.v2.loc));
            }
        }

        return resultEdges;
    }

    /**
     * Returns a value that specifies if the source is progressing; it is not
     * progressing when its last release attempt placed no occupants.
     *
     * @param kb
     *            The knowledge base
     *
     * @return a value that specifies if the source is progressing
     */
    public IProgressNote getProgress(KB kb) {
        // A finished source reports progress whatever its last batch did, so it does not read as
        // stuck.
        if (isFinished(kb.getCurrentSimTime())) {
            return IProgressNote.PROGRESSING;
        } else {
            return d_stuck ? IProgressNote.NOT_PROGRESSING : IProgressNote.PROGRESSING;
        }
    }

    public ANode getComponent() {
        return d_component;
    }

    
    //begin getters for scenario description

    
    public IUrn<OccProfileSim> getProfileUrn()
	{
		return d_profUrn;
	}

	public IUrn<BehaviorSim> getBehaviorUrn()
	{
		return d_behaviorUrn;
	}

	public boolean isEnforceFlowrate()
	{
		return d_enforceFlowrate;
	}

	public IUrn<OccGroupType> getGroupUrn()
	{
		return d_groupUrn;
	}

	public ICurve getInitialOrient()
	{
		return d_initialOrient;
	}

	public boolean getEmitAtMaxVel()
	{
		return d_emitAtMaxVel;
	}
	
	/**
	 * The base seed, before any per-stream masks are applied.
	 */
	public long getSeed() {
		return d_seed;
	}
}
