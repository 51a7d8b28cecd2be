/*
 * Places egress occupants on the faces of a set of room models, either at random points or on a
 * staggered hexagonal grid whose spacing is tightened until the requested count fits. The
 * constructor triangulates every face into one TriSurface, whose total weight serves as the floor
 * area. generate chooses the uniform or random path and keeps the placed agents in d_agents, keyed
 * by OccLocation. Each candidate point must pass a blockage check, a location search through
 * MerlinData and an overlap check against a per-run AgentOverlapDetector. Profiles and behaviors
 * come from fixed-seed urn samplers, or from supplied existing occupants when OPT_FROM_EXISTING is
 * set; static helpers then add, name, re-profile or re-behave agents.
 */
package merlin.actions;

import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.TriSurface;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.IUrnSampler;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/** A class specialized for intelligently generating occupants for a set of rooms. 
 */
public class OccGenerator
{
    /**
     * Each sampler is built from new Random(seed) with one of these seeds, so the same urn yields
     * the same sequence of profiles or behaviors on every run.
     */
    public static final long 
            BEHAVIOR_SEED = -37831743867739398L,
            PROFILE_SEED = -6149906044434231366L;
    /**
     * Bit flags, combined with | and checked by test(), which requires every bit of the flag to be
     * present.
     */
    public static final int 
            OPT_OVERLAP         =   0x01,
            OPT_FROM_EXISTING   =    0x02; //place the given existing occupants instead of creating new ones
    /** The default timeout for finding a valid occupant location. */
    public static final UnitDouble DEF_SEARCH_TIMEOUT = new UnitDouble(0.125, SI.SECOND);
    public static final int DEF_MAX_NUM_TRIES = 200;
    private final MerlinData d_data;
    private final Random d_rgen;
    private final Collection<Model> d_pgeoms;
    /**
     * Largest occupant diameter in Geometry.LENGTH_UNIT; it sets the tightest packing, the search
     * size passed to findValidOccLocation and the overlap radius.
     */
    private final double d_maxDiam; 
    /**
     * Number of consecutive failed random placements after which populateRandomly gives up on the
     * remaining occupants.
     */
    private final int d_maxNumTries;
    private final IUrn<OccProfile> d_profiles;
    private final IUrn<Behavior> d_behaviors;
    /**
     * Set when any candidate point lands in a preventing blockage, and cleared at the start of
     * each generate call.
     */
    private boolean d_blockedOccupants = false;
    /**
     * Union of the triangulations of every face; it supplies random points, and its totalWeight is
     * used as the area in every density calculation.
     */
    private TriSurface d_tris;
    /** Maps occLoc to agents */
    private Map<OccLocation, EgressAgent> d_agents;
    private static Logger LOGGER = Logger.getLogger(OccGenerator.class.getName());
    /**
     * Only the first face triangulation is done here; pgeoms is kept by reference and reused by
     * populateUniformly, which reads each model's faces again.
     */
    public OccGenerator(MerlinData md, Random rgen, Collection<Model> pgeoms, UnitDouble maxDiam, UnitDouble searchTimeout, int maxNumTries, IUrn<OccProfile> profiles, IUrn<Behavior> behaviors)
    {
        d_data = md;
        d_rgen = rgen;
        d_pgeoms = pgeoms;
        d_maxDiam = maxDiam.getValue(Geometry.LENGTH_UNIT);
        d_maxNumTries = maxNumTries;
        d_behaviors = behaviors;
        d_profiles = profiles;
        d_tris = new TriSurface();
        for(Model geom: d_pgeoms)
        {
            for(Face face: geom.getFaces())
            {
                TriSurface tset = getTris(face);
                d_tris.addTris(tset);
            }
        }
        d_agents = new LinkedHashMap<>();
    }
    
    /**
     * Sum of the triangle weights gathered in the constructor, which getMaxNumOccs and
     * populateUniformly treat as area.
     */
    public double getTotalArea()
    {
        return d_tris.totalWeight;
    }
    
    /**
     * One model per room, in the room collection's iteration order, in the form the constructor
     * expects for pgeoms.
     */
    public static Collection<Model> getModels(Collection<? extends IEgressOccupiable> rooms)
    {
        List<Model> models = new ArrayList<>(rooms.size());
        for(IEgressOccupiable room: rooms)
            models.add(room.getModel());
        return models;
    }
    
    /**
     * Triangulates without refinement and copies the vertices and triangle indices into a fresh
     * surface.
     */
    private static TriSurface getTris(Face pg)
    {
        TriSurface tset = new TriSurface();
        Triangulation ti = pg.triangulate(Face.NO_REFINEMENT);
        tset.addTris(ti.verts, ti.tris);
        return tset;
    }
    
    /**
     * female is fixed at false, so the generator is always asked for the same kind of name; every
     * agent in the collection is renamed.
     */
    private static void distributeNames(Collection<EgressAgent> agentsColl, IOccNameGen nameGenerator)
    {
        if(agentsColl.isEmpty())
            return;

        for(EgressAgent agent: agentsColl)
        {
            boolean female = false;
            String name = nameGenerator.nextName(female);
            agent.setName(name);
        }
    }

    /**
     * Only the placed agents are cleared; generate clears the blockage flag itself.
     */
    public void reset()
    {
        d_agents.clear();
    }
    
    /**
     * Passes no existing occupants, so OPT_FROM_EXISTING must not be set with this overload,
     * because both populate paths would read from the null collection.
     */
    public boolean generate(int numOccs, int spacing, int options)
    {
        return generate(numOccs, spacing, options, null);
    }
    
    /**
     * Returns true only when exactly numOccs agents were added, measured by the map size before
     * and after. Example: 5 already placed, 10 requested, random placement stops after 8 → 13 − 5
     * = 8 ≠ 10 → false. A spacing of zero selects the grid path; any other value selects random
     * placement.
     */
    public boolean generate(int numOccs, int spacing, int options, Collection<EgressAgent> existingOccs)
    {
        d_blockedOccupants = false;
        if(numOccs == 0)
            return true;

        if(d_pgeoms.isEmpty() || d_tris.isEmpty())
            return false;

        int count0 = d_agents.size();
        if(spacing == 0)
            populateUniformly(numOccs, options, existingOccs);
        else
            populateRandomly(numOccs, options, existingOccs);
        return d_agents.size() - count0 == numOccs;
    }
    
    /** @return the number of occupants successfully set with valid locations */
    public int getNumOccupants()
    {
        return d_agents.size();
    }

    public boolean getBlockedOccupants()
    {
        return d_blockedOccupants;
    }

    /**
     * Names every placed agent, then returns the map's live values view, which reflects any later
     * reset or generate call.
     */
    public Collection<EgressAgent> finalizeData()
    {
        distributeNames(d_agents.values(), d_data.occNameGen);
        return d_agents.values();
    }
    
    //may fail to place for difficult locations such as pgeom with very small area, or one occ diameter with no neighbor room.
    private void populateRandomly(int numAgents, int options, Collection<EgressAgent> existingOccs)
    {
        if(d_tris.isEmpty())
            return;

        Supplier<Point3d> pointGen = d_tris.getPointGenerator(d_rgen);
        AgentOverlapDetector tempDet = new AgentOverlapDetector(d_data);
        boolean occsFromExisting = test(options, OPT_FROM_EXISTING);
        InfiniteUrn<OccProfile> profiles = null;
        IUrnSampler<OccProfile> profileSampler = null;
        InfiniteUrn<Behavior> behaviors = null;
        IUrnSampler<Behavior> behaviorSampler = null;
        Iterator<EgressAgent> existingOccsIt = null;
        // Existing occupants not yet placed are ignored in overlap tests, so their old positions
        // do not block the search; each is removed once placed, so it counts as an obstacle for
        // the rest of the run.
        Set<EgressAgent> toIgnoreOverlap = new LinkedIdentityHashSet();
        if(!occsFromExisting)
        {
            profiles = UrnUtil.makeInfinite(d_profiles);
            profileSampler = profiles.getSampler(new Random(PROFILE_SEED));
            behaviors = UrnUtil.makeInfinite(d_behaviors);
            behaviorSampler = behaviors.getSampler(new Random(BEHAVIOR_SEED));
        }
        else
        {
            existingOccsIt = existingOccs.iterator();
            toIgnoreOverlap.addAll(existingOccs);
        }

        long missCount = 0;
        EgressAgent nextExistingOcc = null;
        while(numAgents > 0)
        {
            // The next existing occupant is fetched only after a success, so existingOccs must
            // hold at least numAgents occupants, or next() throws.
            if(existingOccsIt != null && missCount == 0)
                nextExistingOcc = existingOccsIt.next();

            if(populateRandomly(d_agents, pointGen, tempDet, occsFromExisting?nextExistingOcc.getProfile():profileSampler.getCurrentSample(), occsFromExisting?nextExistingOcc.getBehavior():behaviorSampler.getCurrentSample(), options, nextExistingOcc, Filters.accept(toIgnoreOverlap)))
            {
                if(!occsFromExisting)
                {
                    profileSampler.sampleNext();
                    behaviorSampler.sampleNext();
                }
                else
                {
                    toIgnoreOverlap.remove(nextExistingOcc);
                }
                --numAgents;
                missCount = 0;
            }
            else
            {
                ++missCount;
                // Example: with 200 tries, one occupant failing 200 points in a row ends the whole
                // run and leaves the remaining count unplaced.
                if(missCount >= d_maxNumTries)
                {
                    LOGGER.log(Level.INFO, String.format("%s: Failed generating %d occupants without overlap", getClass().getName(), numAgents));
                    return;
                }
            }
        }
    }

    /**
     * Draws one point and tries it with a fresh orientation seed; a point inside a preventing
     * blockage sets the blockage flag and fails without a location search.
     */
    private boolean populateRandomly(Map<OccLocation, EgressAgent> agents, Supplier<Point3d> getNextLoc, AgentOverlapDetector tempDet, OccProfile profile, Behavior behavior, int options, EgressAgent existingOcc, Predicate<EgressAgent> toIgnoreOverlap)
    {
        Point3d loc = getNextLoc.get();
        boolean blocked = GeomUtil.isPoint3dInPreventingBlockage(d_data, loc, 1);

        if(loc == null || blocked)
        {
            if(blocked)
                d_blockedOccupants = true;
            return false;
        }

        return addOccupant(agents, tempDet, profile, behavior, loc, options, existingOcc, toIgnoreOverlap);
    }
    
    //hexagonal packing constants: grid spacing factor and row height factor.
    private static final double kd = 2 / Math.pow(12, 1/4.0);
    private static final double kh = Math.sqrt(3)/2;
    /**
     * Returns area per occupant, not occupants per area: the regular hexagon around a circle of
     * radius r has area √12·r². Example diameter 0.5 → 0.0625·3.464 ≈ 0.2165; with kd the spacing
     * becomes √0.2165·1.0746 ≈ 0.5, so neighbouring circles just touch.
     */
    private static double calcMinOccDensityNoOverlap(double diameter)
    {
        double radius = diameter / 2;
        return radius * radius * Math.sqrt(12);
    }
    
    /**
     * Area per occupant at the tightest non-overlapping packing for the largest diameter, in
     * squared length units.
     */
    public UnitDouble getMaxDensity()
    {
        double dens = calcMinOccDensityNoOverlap(d_maxDiam);
        return new UnitDouble(dens, SIUS.unit(2));
    }
    
    /** gets the maximum # of occs you can fit into this set without overlapping */
    public int getMaxNumOccs()
    {
        // Inverts area per occupant into occupants per area, multiplies by total area and floors
        // the result. Example: 100 area units at 0.2165 each → 461.9 → 461; the long is clamped so
        // huge areas cannot overflow the int.
        double density = 1 / getMaxDensity().get(SIUS.unit(2));
        long count = (long)Math.floor(density * d_tris.totalWeight);  
        return (int)Math.min(count, Integer.MAX_VALUE);
    }

    /**
     * True only when every bit of option is set in options.
     */
    private static boolean test(int options, int option)
    {
        return (options & option) == option;
    }

    /**
     * Tries a series of areas per occupant from the sparsest (total area / numOccs) down to the
     * tightest allowed, stopping at the first that places every occupant. Example: area 100, 50
     * occupants, diameter 0.5 → values from 2.0 down to 0.2165 in 10 evenly spaced steps. generate
     * never calls this with zero occupants, so the division is defined.
     */
    private void populateUniformly(long numOccs, int options, Collection<EgressAgent> existingOccs)
    {
        double radius = d_maxDiam * 0.5;
        List<FacePopulateInfo> popInfos = new ArrayList<>(d_pgeoms.size());
        for(Model model: d_pgeoms)
        {
            for(Face face: model.getFaces())
                popInfos.add(calcFacePopInfo(model, face, radius));
        }

        //start with the sparsest spacing and densify until all occupants fit,
        // up to the limit possible. 
        double maxDensity = d_tris.totalWeight / numOccs;
        double minDensity = calcMinOccDensityNoOverlap(d_maxDiam);
        int numAttempts;
        if(test(options, OPT_OVERLAP))
        {
            // With overlap allowed, the tightest area per occupant is nearly zero, and twice as
            // many steps cover the wider range.
            minDensity = 1e-6;//exaggerate and get really dense
            numAttempts = 20;
        }
        else
        {
            numAttempts = 10; //attempts in between to narrow down exactly how high we can densify the spacing
        }
        // When more occupants are requested than the tightest packing holds, the sparsest value is
        // clamped up to the tightest.
        if(maxDensity < minDensity)
            maxDensity = minDensity;

        // When both ends are equal every step would build the same grid, so a single attempt at
        // that value is made.
        if(theUtil.eq(maxDensity, minDensity, 0.0))
            numAttempts = 1;

        //maps occLoc to agent
        Map<OccLocation, EgressAgent> agents = new LinkedHashMap<>(d_agents);
        //least dense -> densest.
        for(int m = 0; m < numAttempts; ++m)
        {
            // Linear steps: m = 0 gives the sparsest value and m = numAttempts − 1 the tightest;
            // the single-attempt case avoids dividing by zero.
            double occDensity = (numAttempts == 1 ? maxDensity : theUtil.lerp(maxDensity, minDensity, m / (double)(numAttempts - 1)));
            agents.clear();
            populateUniformly(agents, popInfos, occDensity, (int)numOccs, options, existingOccs);
            if(agents.size() == (int)numOccs)
                break;
        }

        d_agents = agents;
    }

    /**
     * Per-face grid data: a transform from grid coordinates to world space and the face's
     * outer-loop bounds in grid coordinates.
     */
    private static class FacePopulateInfo
    {
        public final Model model;
        public final Face face;
        public final Matrix4d gridToFaceXform;
        public final Rectangle2D localFaceBounds;

        public FacePopulateInfo(Model model, Face face, Matrix4d gridToFaceXform, Rectangle2D localFaceBounds)
        {
            this.model = model;
            this.face = face;
            this.gridToFaceXform = gridToFaceXform;
            this.localFaceBounds = localFaceBounds;
        }
    };

     //finds longest EdgeUse and calibrates transforms that way.
    private static FacePopulateInfo calcFacePopInfo(Model model, Face face, double radius)
    {
        double longestEdgeLen = 0.0;
        EdgeUse longestEdge = null;
        FaceLoop loop = face.outerLoop();
        if(loop != null)
        {
            for(EdgeUse eu: loop.edges)
            {
                double len = eu.edge.curve.length();
                if(len > longestEdgeLen)
                {
                    longestEdgeLen = len;
                    longestEdge = eu;
                }
            }
        }

        Matrix4d lwXform;
        if(longestEdge != null)
        {
            Vector3d x = longestEdge.getTangent(0);
            x.normalize();
            Vector3d z = Util3D.normalize(face.plane.getNormal());
            Vector3d y = Util3D.cross(z, x);
            Point3d origin = longestEdge.curve().get(0.5);
            // distance from wall a little more than radius
            origin.sub(Util3D.scale(x, radius));
            origin.add(Util3D.scale(y, radius + 1e-6));
            // Translation times rotation: grid points are rotated into the edge-aligned axes first
            // and then moved to the origin.
            lwXform = new Matrix4d(1,0,0,origin.x, 0,1,0,origin.y, 0,0,1,origin.z, 0,0,0,1);
            Matrix4d rot = new Matrix4d(x.x,y.x,z.x,0, x.y,y.y,z.y,0, x.z,y.z,z.z,0, 0,0,0,1);
            lwXform.mul(rot);
        }
        else
        {
            lwXform = Geometry.getLocalToWorldXform(face.plane);
        }

        Matrix4d wlXform = new Matrix4d();
        // The inverse maps loop vertices into grid coordinates, so the bounds are expressed in the
        // same frame the grid is laid out in.
        wlXform.invert(lwXform);
        AABox lbounds = new AABox();
        if(loop != null)
        {
            for(EdgeUse eu: loop.edges)
            {
                // The start vertex of each edge is enough, since the loop's edges together visit
                // every vertex.
                Point3d p = Util3D.xform(wlXform, eu.v1().loc);
                lbounds.add(p);
            }
        }
        // Box width and depth become the grid's x and y extents; the z extent is dropped because
        // the points lie in the face plane.
        Rectangle2D bounds = new Rectangle2D.Double(lbounds.getMinX(), lbounds.getMinY(), lbounds.getWidth(), lbounds.getDepth());
        return new FacePopulateInfo(model, face, lwXform, bounds);
    }

    /**
     * Lays a staggered grid over each face and keeps, per profile, the grid points where that
     * profile finds a valid location. Each kept location is paired with the seed used for its
     * orientation, and each profile's list is shuffled into a deque before it is returned.
     */
    private Map<OccProfile, Deque<Pair<OccLocation, Long>>> queuePotentialUniformLocations(List<FacePopulateInfo> popInfos, double occDensityM, Set<OccProfile> allProfiles, int options, Predicate<EgressAgent> toIgnoreOverlap)
    {
        double circleDiameter = Math.sqrt(occDensityM) * kd;
        double height = circleDiameter * kh;
        double xdist = circleDiameter;
        double ydist = height;

        //map agent profile to a queue of possible locations(OccLocations)
        Map<OccProfile, List<Pair<OccLocation, Long>>> profileLocs = new LinkedIdentityHashMap<>();
        double halfXDist = 0.5 * xdist;

        Point3d loc = new Point3d();
        for(FacePopulateInfo popInfo: popInfos)
        {
            Rectangle2D bb = popInfo.localFaceBounds;
            // Floor and ceil widen the range to cover the bounds. Example: x from −0.3 to 2.1 with
            // spacing 1.0 gives columns −1 to 3 inclusive, five points.
            long beginx = (long)Math.floor(bb.getMinX() / xdist);
            long beginy = (long)Math.floor(bb.getMinY() / ydist);
            long endx = (long)Math.ceil(bb.getMaxX() / xdist);
            long endy = (long)Math.ceil(bb.getMaxY() / ydist);
            if(beginx > endx || beginy > endy)
                continue;

            Matrix4d worldXform = popInfo.gridToFaceXform;
            for(long row = beginy; row <= endy; ++row)
            {
                //for staggering
                double xoffset = 0;
                // The != 0 test also treats negative odd rows as odd, because % yields −1 for
                // them.
                if(row % 2 != 0)
                    xoffset += halfXDist;

                double y = ydist * row;

                for(long col = beginx; col <= endx; ++col)
                {
                    //add staggering
                    double x = xoffset + xdist * col;
                    loc.set(x, y, 0);
                    // loc is reused; set() resets it before each in-place transform.
                    worldXform.transform(loc);

                    if(popInfo.model.testPointOnFace(popInfo.face, loc).outside)
                        continue;

                    if(GeomUtil.isPoint3dInPreventingBlockage(d_data, loc, 1))
                    {
                        d_blockedOccupants = true;
                        continue;
                    }

                    // The same grid point may be queued for several profiles; placement later
                    // rejects it for all but one when overlap checks are on or the locations are
                    // equal.
                    for(OccProfile profile: allProfiles)
                    {
                        // The seed is stored with the location so addOccupant can recompute the
                        // same initial orientation that was tested here.
                        long seed = theUtil.randomSeed(d_rgen);
                        double angle = profile.toOccValue(OccProfile.PROP_INIT_ORIENT, 0, seed).getValue(Geometry.ANGLE_UNIT);
                        OccLocation oloc = testLocation(profile, loc, angle, options, toIgnoreOverlap);
                        if(oloc != null)
                        {
                            List<Pair<OccLocation, Long>> potLocs = profileLocs.get(profile);
                            if(potLocs == null)
                            {
                                potLocs = new ArrayList<>();
                                profileLocs.put(profile, potLocs);
                            }
                            potLocs.add(new Pair<>(oloc, seed));
                        }
                    }
                }
            }
        }

        //shuffle the candidate locations of each profile into a queue
        Map<OccProfile, Deque<Pair<OccLocation, Long>>> queue = new LinkedIdentityHashMap<>();
        // One Random drawn from d_rgen shuffles every profile's list, so the order depends on the
        // generator's state.
        Random r = new Random(theUtil.randomSeed(d_rgen));
        for(Map.Entry<OccProfile, List<Pair<OccLocation, Long>>> entry: profileLocs.entrySet())
        {
            Collections.shuffle(entry.getValue(), r);
            queue.put(entry.getKey(), new ArrayDeque<>(entry.getValue()));
        }
        return queue;
    }

    /**
     * In existing mode, occupants are grouped under their own profile when it defines the initial
     * orientation locally, otherwise under its parent. Each group draws from that profile's
     * candidate queue, and profiles are served one after another. The loop stops when the count is
     * reached, no candidates remain, or the current profile has none left, even if other profiles
     * still do.
     */
    private void populateUniformly(Map<OccLocation, EgressAgent> agents, List<FacePopulateInfo> popInfos, double occDensityM, int totalNumOccs, int options, Collection<EgressAgent> existingOccs)
    {
        Set<OccProfile> allProfiles = new LinkedIdentityHashSet();
        Map<OccProfile, Deque<EgressAgent>> profsToAgents = new LinkedHashMap();
        // Appends the agent to its profile's deque, creating the deque on first use.
        BiConsumer<EgressAgent, OccProfile> addToMap = (agent, prof) -> {
            Deque<EgressAgent> profAgents = profsToAgents.get(prof);
            if(profAgents == null)
                profAgents = new ArrayDeque();
            profAgents.add(agent);
            profsToAgents.put(prof, profAgents);
        };

        InfiniteUrn<OccProfile> profiles = null;
        IUrnSampler<OccProfile> profileSampler = null;
        InfiniteUrn<Behavior> behaviors = null;
        IUrnSampler<Behavior> behaviorSampler = null;
        Iterator<OccProfile> profileIt = null;
        Set<EgressAgent> toIgnoreOverlap = new LinkedHashSet();
        EgressAgent nextExistingOcc = null;
        OccProfile nextProf = null;
        boolean fromExisting = test(options, OPT_FROM_EXISTING);
        if(fromExisting)
        {
            for(EgressAgent occ: existingOccs)
            {
                if(occ.isDefinedLocally(OccProfile.PROP_INIT_ORIENT))
                {
                    allProfiles.add(occ.getProfile());
                    addToMap.accept(occ, occ.getProfile());
                }
                else
                {
                    allProfiles.add(occ.getProfile().getProfParent());
                    addToMap.accept(occ, occ.getProfile().getProfParent());
                }
            }
            // Requires at least one existing occupant, or next() throws.
            profileIt = allProfiles.iterator();
            nextProf = profileIt.next();
            nextExistingOcc = profsToAgents.get(nextProf).poll();
            toIgnoreOverlap.addAll(existingOccs);
        }
        else
        {
            d_profiles.getUnique(allProfiles);
            profiles = UrnUtil.makeInfinite(d_profiles);
            profileSampler = profiles.getSampler(new Random(PROFILE_SEED));
            behaviors = UrnUtil.makeInfinite(d_behaviors);
            behaviorSampler = behaviors.getSampler(new Random(BEHAVIOR_SEED));
        }

        Map<OccProfile, Deque<Pair<OccLocation, Long>>> profileLocs = queuePotentialUniformLocations(popInfos, occDensityM, allProfiles, options, Filters.accept(toIgnoreOverlap));
        AgentOverlapDetector tempDet = new AgentOverlapDetector(d_data);
        // Moves to the next profile only when the current profile has no occupants left and
        // another profile exists; otherwise it stays on the current one.
        BiFunction<OccProfile, Iterator<OccProfile>, OccProfile> getNextProfile = (profile, profileIterator) -> {
             return profsToAgents.get(profile).isEmpty() && profileIterator.hasNext() ? profileIterator.next():profile;
        };
        while(!profileLocs.isEmpty() && agents.size() < totalNumOccs)
        {
            OccProfile profile = fromExisting ? nextProf : profileSampler.getCurrentSample();
            Deque<Pair<OccLocation, Long>> locs = profileLocs.get(profile);
            if(locs == null)
                break;

            // A popped candidate is never retried, even if placement fails; an empty deque is
            // removed so the outer isEmpty check can end the loop.
            Pair<OccLocation, Long> testLocPair = locs.pop();
            OccLocation testLoc = testLocPair.v1;
            long occSeed = testLocPair.v2;
            if(locs.isEmpty())
                profileLocs.remove(profile);

            // Samplers advance only on success, so after a failure the same profile and behavior
            // try that profile's next candidate.
            Behavior behavior = fromExisting ? nextExistingOcc.getBehavior() : behaviorSampler.getCurrentSample();

            if(addOccupant(agents, tempDet, profile, behavior, testLoc, options, occSeed, nextExistingOcc, Filters.accept(toIgnoreOverlap)))
            {
                if(!fromExisting)
                {
                    profileSampler.sampleNext();
                    behaviorSampler.sampleNext();
                }
                else
                {
                    toIgnoreOverlap.remove(nextExistingOcc);
                    nextProf = getNextProfile.apply(profile, profileIt);
                    nextExistingOcc = profsToAgents.get(nextProf).poll();
                }
            }
        }
    }

    /**
     * Asks MerlinData for a valid location for the profile's shape near loc, using the largest
     * diameter for the search. The result is refused when it has no room, overlaps walls, fails
     * the profile's room filter, or (unless OPT_OVERLAP is set) overlaps other agents.
     */
    private OccLocation testLocation(OccProfile profile, Point3d loc, double angle, int options, Predicate<EgressAgent> toIgnoreOverlap)
    {
        boolean checkExisting = !test(options, OPT_OVERLAP);
        Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter(profile);

        int foptions = 0;
        OccLocation oloc = d_data.findValidOccLocation(profile.getProperty(OccProfile.PROP_SHAPE), loc, new UnitDouble(d_maxDiam, Geometry.LENGTH_UNIT), d_maxDiam, angle, foptions, roomFilter, toIgnoreOverlap);
        if(oloc.room == null || oloc.overlapsWalls || oloc.failsFilter || (checkExisting && oloc.isOverlappingAgents()))
            return null;
        return oloc;

    }

    /**
     * Draws a fresh orientation seed, checks the point, then places the resulting location with
     * that same seed.
     */
    private boolean addOccupant(Map<OccLocation, EgressAgent> agents, AgentOverlapDetector tempDet, OccProfile profile, Behavior behavior, Point3d loc, int options, EgressAgent existingOcc, Predicate<EgressAgent> toIgnoreOverlap)
    {
        long occSeed = theUtil.randomSeed(d_rgen);
        double angle = profile.toOccValue(OccProfile.PROP_INIT_ORIENT, 0, occSeed).getValue(Geometry.ANGLE_UNIT);
        OccLocation oloc = testLocation(profile, loc, angle, options, toIgnoreOverlap);
        if(oloc == null)
            return false;

        return addOccupant(agents, tempDet, profile, behavior, oloc, options, occSeed, existingOcc, toIgnoreOverlap);
    }
    
    /**
     * Refuses a location that overlaps agents placed earlier in this run, except those in
     * toIgnoreOverlap; with OPT_OVERLAP set, only an equal location is refused. A new agent gets
     * its own copy of the profile; an existing one keeps its profile and only takes the seed and
     * location. The agent is added to the detector so later candidates must avoid it.
     */
    private boolean addOccupant(Map<OccLocation, EgressAgent> agents, AgentOverlapDetector tempDet, OccProfile profile, Behavior behavior, OccLocation oloc, int options, long occSeed, EgressAgent existingOcc, Predicate<EgressAgent> toIgnoreOverlap)
    {
        double radius = d_maxDiam * 0.5;
        boolean checkNew = !test(options, OPT_OVERLAP);
        double angle = profile.toOccValue(OccProfile.PROP_INIT_ORIENT, 0, occSeed).getValue(Geometry.ANGLE_UNIT);
        
        boolean checkAttachedPositions = true;
        if(checkNew && !tempDet.detectOverlap(profile.getProperty(OccProfile.PROP_SHAPE), oloc.point, radius, angle, checkAttachedPositions, toIgnoreOverlap).isEmpty())
            return false;
        else if(agents.containsKey(oloc)) //prevent agents at same location at least.
            return false;

        boolean fromExisting = test(options, OPT_FROM_EXISTING);
        EgressAgent agent = fromExisting? existingOcc : new EgressAgent(new OccProfile(profile), behavior, occSeed);
        // Placeholder; finalizeData overwrites every name.
        String name = Intl.intl("Occupant");//will be renamed in finalizeData
        if(!fromExisting)
            agent.setName(name);

        if(fromExisting)
            agent.setOrientSeed(occSeed);
        agent.setLocation(oloc);
        agents.put(oloc, agent);
     
        tempDet.add(agent); 
        return true;
    }
    
    /** Takes the given agents and creates them in the file, as well as a selection group.
        @param md the MerlinData object to add the agents
     */
    public static void distributeAgents(MerlinData md, Collection<EgressAgent> agents, String newGroupName)
    {
        if(!agents.isEmpty())
        {
            EgressAgentComp comp = new EgressAgentComp(newGroupName);
            comp.addAll(agents);
            Undo.insertUndoEntry_delete(md, md.agents, comp);
            md.agents.add(comp);
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(comp);
        }
        
    }
    
    /** Distribute an IUrn<Behavior> to a set of given egress agents.
        @param md the MerlinData instance to use
        @param agents the agents in question
        @param dval the urn distribution to distribute (determines mixture of Behavior % to assign)
        @param addUndoEntries whether to record an undo entry for the behavior change
        */
    public static void distributeBehavior(MerlinData md, Collection<EgressAgent> agents, IUrn<Behavior> dval, boolean addUndoEntries)
    {
        if(addUndoEntries)
            Undo.insertUndoEntry_propRestore(md, agents, EgressAgent.BEHAVIOR);

        InfiniteUrn<Behavior> urn = UrnUtil.makeInfinite(dval);
        IUrnSampler<Behavior> sampler = urn.getSampler(new Random(BEHAVIOR_SEED));
        for(EgressAgent agent: agents)
        {
            Behavior nextVal = sampler.sampleNext();
            agent.setProperty(EgressAgent.BEHAVIOR, nextVal);
        }
    }
    
    /** @return a Map<EgressAgent, OccProfile> splitting the given set of agents into the profile distribution
        given by dval, or null if impossible. 
     */
    public static Map<EgressAgent, OccProfile> calcProfileDistribution(MerlinData md, Collection<EgressAgent> agents, IUrn<OccProfile> dval, boolean allowInvalidLocs)
    {
        Urn<OccProfile> urn = UrnUtil.makeFinite(dval, agents.size());
        List<OccProfile> sortedProfiles = new ArrayList<>(urn.getValues());
        //profiles restricted to certain rooms come before those that accept any room
        Collections.sort(sortedProfiles, new Comparator<OccProfile>(){
            @Override
            public int compare(OccProfile o1, OccProfile o2)
            {
                // Restricted means the room filter is a different object from the shared
                // accept-all filter; profiles with stricter filters claim agents first, while more
                // candidates remain.
                boolean restricted1 = EgressAgent.getRoomFilter(o1) != Filters.acceptAll(IEgressOccupiable.class);
                boolean restricted2 = EgressAgent.getRoomFilter(o2) != Filters.acceptAll(IEgressOccupiable.class);
                if(restricted1 && !restricted2)
                    return -1;
                else if(!restricted1 && restricted2)
                    return 1;
                else 
                    return 0;
            }
        });

        //retry with a few shuffles of the agents; could fail even when a potential solution exists.
        int numTries = 10;
        Random r = new Random(PROFILE_SEED);
        List<EgressAgent> lagents = new ArrayList<>(agents);
        for(int o = 0; o < numTries; ++o)
        {
            Collections.shuffle(lagents, r);
            Map<EgressAgent, OccProfile> newProfileMatches = new LinkedIdentityHashMap<>();
            Deque<EgressAgent> remainingAgents = new ArrayDeque<>(lagents);
            for(int m = 0; m < sortedProfiles.size(); ++m)
            {
                OccProfile profile = sortedProfiles.get(m);
                Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter(profile);
                int remAgentCount = remainingAgents.size();
                // Failing agents are moved to the back, and remAgentCount bounds the scan so each
                // remaining agent is tested at most once per profile.
                for(int n = 0; n < remAgentCount; ++n)
                {
                    EgressAgent agent = remainingAgents.removeFirst();
                    OccLocation oloc = agent.getLocation();
                    if(oloc.room == null || roomFilter.test(oloc.room))
                    {
                        newProfileMatches.put(agent, profile);
                        break;
                    }
                    else
                        remainingAgents.addLast(agent);
                }
                //couldn't find agent - invalid.
                if(remainingAgents.size() == remAgentCount)
                {
                    // Without allowInvalidLocs this try is abandoned with agents left over, so the
                    // next shuffle is tried.
                    if(!allowInvalidLocs)
                        break;
                    else //arbitrary, but at least it works.
                        newProfileMatches.put(remainingAgents.removeFirst(), profile);
                }
            }

            //If we get out of the loop without leftover remainingAgents, we found a valid solution.
            if(remainingAgents.isEmpty())
                return newProfileMatches;
        }
        return null;
    }

    /**
     * Distinct profiles are collected by identity before the maximum is taken.
     */
    public static UnitDouble getMaxDiam(IUrn<OccProfile> profDist)
    {
        Set<OccProfile> profiles = new LinkedIdentityHashSet();
        profDist.getUnique(profiles);
        return getMaxDiam(profiles);
    }
    
    public static UnitDouble getMaxDiam(Collection<OccProfile> profiles)
    {
        return getMax(profiles, OccProfile.PROP_DIAMETER);
    }

    /**
     * Largest maximum of the property's curve across the profiles; returns null for an empty
     * collection.
     */
    private static <T> UnitDouble getMax(Collection<OccProfile> profiles, IProfileProp<UnitDouble, ICurve> prop)
    {
        UnitDouble max = null;
        for(OccProfile prof: profiles)
        {
            UnitDouble curr = null;
            ICurve curve = prof.getProperty(prop.asProp());
            curr = curve.getMax();
            if(max == null || curr.compareTo(max) > 0)
                max = curr;
        }
        return max;

    }
}
