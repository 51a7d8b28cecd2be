package inferno.data2;

import inferno.elevator.ElevatorLevel;
import inferno.elevator.ElevatorModel;
import inferno.elevator.ITimeEstimate;
import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.occsource.OccSource;

import java.awt.Color;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * A node of the navigation graph: a room-like space (room, stair, ramp, elevator car), which owns
 * mesh triangles, or a door, which owns door edges between the triangles of the (one or two) nodes
 * it connects. Besides its static description, a node keeps its usage during the simulation: who
 * is in it, who is entering, and when people first entered and last left.
 */
public class ANode implements Serializable {
    static final long serialVersionUID = 1L;

    /** Limits how many occupants a room may hold. */
    public interface Capacity extends Serializable {
        int getMaxOccupants();
    }

    /** A fixed number of occupants. */
    public static class Count implements Capacity {
        static final long serialVersionUID = 1L;

        public final int count;

        public Count(int count) {
            this.count = count;
        }

        @Override
        public int getMaxOccupants() {
            return count;
        }
    }

    /** A number of occupants per unit area of the node. */
    public static class Density implements Capacity {
        static final long serialVersionUID = 1L;

        /** Occupants per m². */
        public final double density;
        private final ANode d_node;

        public Density(double density, ANode node) {
            this.density = density;
            d_node = node;
        }

        @Override
        public int getMaxOccupants() {
            return (int) Math.floor(density * d_node.getArea() + 1e-9);
        }
    }

    /** The steps of a stair: rise and run of one tread, in m. */
    public static class StairData implements Serializable {
        static final long serialVersionUID = 1L;

        public final double rise;
        public final double run;

        public StairData(double rise, double run) {
            this.rise = rise;
            this.run = run;
        }

        /** rise/run */
        public double getSlope() {
            return run > 0 ? rise / run : 0;
        }
    }

    public final String name;
    public final String annotatedName;
    private int d_id = -1;
    private long d_resultsId = -1;

    // connections
    private boolean d_isDoor;
    private ANode d_conn1, d_conn2;
    private final List<ANode> d_doors = new ArrayList<>(2);
    private final IndexedList<Tri> d_mesh = new IndexedList<>();
    private final IndexedList<WingedEdge> d_doorEdges = new IndexedList<>();
    private DoorGeom d_doorGeom;
    private double d_width;
    /** The queue of a door; null for other nodes. */
    public DoorQueue doorQueue;
    private StairData d_stair;

    // display
    private Color d_color;
    private Material d_material;
    private int d_animId = -1;
    private final Vector3d d_animOffset = new Vector3d();
    private double d_animRot;

    private List<Tag> d_occTags = Collections.emptyList();
    private Capacity d_capacity;
    private int d_maxOccupants = Integer.MAX_VALUE;
    private boolean d_maxIncludesEntering;
    private double d_radiusModifier = 1.0;
    private SpeedModifier d_speedModifier = SpeedModifier.IDENTITY;
    private double d_unblockTime = Double.POSITIVE_INFINITY;
    private final List<OccSource> d_occSources = new ArrayList<>(0);

    // elevators
    private ElevatorLevel d_elevatorLevel;
    private ElevatorModel d_elevatorModel;
    private ITimeEstimate d_transportEst;

    // door state
    private boolean d_open = true;
    private Vector2d d_doorDir;
    private ITimeEstimate d_reopenEst;

    // usage
    private final Set<OccAgent> d_currentUsage = new LinkedIdentityHashSet<>();
    private final Set<OccAgent> d_entering = new LinkedIdentityHashSet<>();
    private int d_totalUsage;
    private double d_tFirstEntered = Double.POSITIVE_INFINITY;
    private double d_tLastEntered = Double.NEGATIVE_INFINITY;
    private double d_tLastExited = Double.NEGATIVE_INFINITY;
    private String d_nameLastExited;
    private transient AABox d_bounds;

    public ANode(String name, String annotatedName) {
        this.name = name;
        this.annotatedName = annotatedName;
    }

    public String getName() {
        return name;
    }

    /** Index of the node in the KB's node list. */
    public int getId() {
        return d_id;
    }

    public void setId(int id) {
        d_id = id;
    }

    public long getResultsId() {
        return d_resultsId;
    }

    public void setResultsID(long id) {
        d_resultsId = id;
    }

    /**
     * Makes this node a door between node1 and node2 (node2, or node1, is null for an exit door)
     * and creates its queue.
     *
     * @param width the usable width of the door, m
     * @param waitTime the time each occupant waits in the door, or null for none
     */
    public void createDoorQueueData(KB kb, Param params, ANode node1, ANode node2, IDoorFlowrate flowrate, double width,
            IDistributedVal<UnitDouble> waitTime) {
        setDoor(node1, node2, width);
        doorQueue = new DoorQueue(kb, params, this, node1, node2, flowrate, width, waitTime);
    }

    /**
     * Makes this node a door between node1 and node2 without making its queue (for a queue read
     * back from the simulator input).
     */
    public void setDoor(ANode node1, ANode node2, double width) {
        d_isDoor = true;
        d_conn1 = node1;
        d_conn2 = node2;
        d_width = width;
        if (node1 != null && !node1.d_doors.contains(this))
            node1.d_doors.add(this);
        if (node2 != null && node2 != node1 && !node2.d_doors.contains(this))
            node2.d_doors.add(this);
    }

    /** Makes this node a stair with the given tread rise and run (m). */
    public void createStairData(KB kb, double rise, double run) {
        d_stair = new StairData(rise, run);
    }

    public StairData getStairData() {
        return d_stair;
    }

    public boolean isStair() {
        return d_stair != null;
    }

    public boolean isRamp() {
        return !d_mesh.isEmpty() && d_mesh.get(0).terrain == Tri.Terrain.RAMP;
    }

    public boolean isDoor() {
        return d_isDoor;
    }

    /** A door with a connection on one side only, leading out of the model. */
    public boolean isExitDoor() {
        return d_isDoor && (d_conn1 == null || d_conn2 == null);
    }

    /**
     * A door that is part of a stair or ramp (its end), rather than a door of its own between two
     * rooms.
     */
    public boolean isInternalDoor() {
        if (!d_isDoor || isExitDoor())
            return false;
        return d_conn1.isStair() || d_conn1.isRamp() || d_conn2.isStair() || d_conn2.isRamp();
    }

    /** For a door, its first connected node (may be null for an exit door). */
    public ANode getNode1() {
        return d_conn1;
    }

    /** For a door, its second connected node (null for most exit doors). */
    public ANode getNode2() {
        return d_conn2;
    }

    /** For a door, the node on the other side from the given one (null past an exit). */
    public ANode getOtherNode(ANode node) {
        return node == d_conn1 ? d_conn2 : d_conn1;
    }

    /** For a door, the direction of crossing it into the given node. */
    public DoorDir getDoorDir(ANode dest) {
        return dest == d_conn1 && dest != null ? DoorDir.TO_1 : DoorDir.TO_2;
    }

    /**
     * @return for a door, the nodes it connects; for other nodes, their doors.
     */
    public List<ANode> getAdjacentNodes() {
        if (!d_isDoor)
            return Collections.unmodifiableList(d_doors);
        List<ANode> result = new ArrayList<>(2);
        if (d_conn1 != null)
            result.add(d_conn1);
        if (d_conn2 != null && d_conn2 != d_conn1)
            result.add(d_conn2);
        return result;
    }

    /** @return the doors of a room-like node. */
    public List<ANode> getDoors() {
        return Collections.unmodifiableList(d_doors);
    }

    /** Usable width of a door, m. */
    public double getWidth() {
        return d_width;
    }

    /** The triangles of a room-like node. */
    public List<Tri> getMesh() {
        return d_mesh.view;
    }

    public void addTri(Tri tri) {
        d_mesh.add(tri);
        d_bounds = null;
    }

    /** The edges of a door. */
    public List<WingedEdge> getDoorEdges() {
        return d_doorEdges.view;
    }

    public void addDoorEdge(WingedEdge edge) {
        d_doorEdges.add(edge);
        d_doorGeom = null;
        d_bounds = null;
    }

    /** The door's edges as one line, for sampling points along it. */
    public DoorGeom getDoorGeom() {
        if (d_doorGeom == null && !d_doorEdges.isEmpty())
            d_doorGeom = new DoorGeom(d_doorEdges.view);
        return d_doorGeom;
    }

    /** Floor area of a room-like node (sum of its triangles), m²; 0 for doors. */
    public double getArea() {
        double area = 0;
        for (Tri t : d_mesh.view)
            area += t.getArea();
        return area;
    }

    /** Bounds of the node's triangles (doors: of their edges), without any animation offset. */
    public AABox getGeometryBounds() {
        if (d_bounds == null) {
            AABox box = new AABox();
            for (Tri t : d_mesh.view)
                for (MeshVertex v : t.v)
                    box.add(v.p);
            for (WingedEdge e : d_doorEdges.view) {
                box.add(e.p1());
                box.add(e.p2());
            }
            d_bounds = box;
        }
        return new AABox(d_bounds);
    }

    public Color getColor() {
        return d_color;
    }

    public void setColor(Color color) {
        d_color = color;
    }

    public Material getMaterial() {
        return d_material;
    }

    public void setMaterial(Material material) {
        d_material = material;
    }

    /** Id of the node's animation in the results, or -1 when it is not animated. */
    public int getAnimationId() {
        return d_animId;
    }

    public void setAnimationId(int id) {
        d_animId = id;
    }

    /** Current translation of the node's animation (elevator cars move). */
    public Vector3d getAnimOffset() {
        return new Vector3d(d_animOffset);
    }

    /** Current rotation about z of the node's animation, radians. */
    public double getAnimRot() {
        return d_animRot;
    }

    public void setAnimationXform(Vector3d offset, double rot) {
        d_animOffset.set(offset);
        d_animRot = rot;
    }

    /** Tags given to occupants that use the node. */
    public List<Tag> getOccTags() {
        return d_occTags;
    }

    public void setOccTags(List<Tag> tags) {
        d_occTags = tags;
    }

    public Capacity getCapacity() {
        return d_capacity;
    }

    public void setCapacity(Capacity capacity) {
        d_capacity = capacity;
    }

    /**
     * Sets a further limit on the occupants in the node (elevator cars).
     * @param includeEntering whether occupants on their way in count towards the limit
     */
    public void setMaxOccupants(int max, boolean includeEntering) {
        d_maxOccupants = max;
        d_maxIncludesEntering = includeEntering;
    }

    /** The limit set with setMaxOccupants (MAX_VALUE for none). */
    public int getMaxOccupantsLimit() {
        return d_maxOccupants;
    }

    /** Whether occupants on their way in count towards the limit set with setMaxOccupants. */
    public boolean isMaxIncludingEntering() {
        return d_maxIncludesEntering;
    }

    /** The smaller of the capacity and the limit set with setMaxOccupants. */
    public int getMaxOccupants() {
        int max = d_maxOccupants;
        if (d_capacity != null)
            max = Math.min(max, d_capacity.getMaxOccupants());
        return max;
    }

    /**
     * @return whether one more occupant may enter the node now. With SFPE movement a room holds no
     *         more than the maximum room density allows (those placed in it at the start aside).
     */
    public boolean hasRoomForOneMore(KB kb) {
        int max = getMaxOccupants();
        Param p = kb.getParams();
        if (!d_isDoor && !p.reactive_steering)
            max = Math.min(max, (int) Math.floor(p.density_max * getArea() + 1e-9));
        if (max == Integer.MAX_VALUE)
            return true;
        int count = d_currentUsage.size();
        if (d_maxIncludesEntering || d_capacity != null)
            count += d_entering.size();
        return count < max;
    }

    /** Factor on the occupant radius used for collisions in the node (crowded elevator cars). */
    public double getRadiusModifier() {
        return d_radiusModifier;
    }

    public void setRadiusModifier(Double factor) {
        d_radiusModifier = factor != null ? factor : 1.0;
    }

    public SpeedModifier getSpeedModifier() {
        return d_speedModifier;
    }

    /**
     * @return the simulation time a blocking speed modifier is known to be lifted (occupants may
     *         then move again), or infinity when it is not known to be lifted.
     */
    public double getUnblockTime() {
        return d_unblockTime;
    }

    /** Sets the time the node's blocking speed modifier is lifted (infinity: never). */
    public void setUnblockTime(double t) {
        d_unblockTime = t;
    }

    public void setSpeedModifier(SpeedModifier mod) {
        d_speedModifier = mod != null ? mod : SpeedModifier.IDENTITY;
    }

    public void addOccSource(OccSource source) {
        d_occSources.add(source);
    }

    public List<OccSource> getOccSources() {
        return Collections.unmodifiableList(d_occSources);
    }

    // ---------------------------------------------------------------- elevators

    /** The elevator level whose car this node is, or null. */
    public ElevatorLevel getElevatorLevel() {
        return d_elevatorLevel;
    }

    public void setElevatorLevel(ElevatorLevel level) {
        d_elevatorLevel = level;
    }

    /**
     * Remembers the elevator model, so the node can tell whether using it means using an elevator
     * (the model is filled in after the nodes are made).
     */
    public void calcElevatorRestrictions(ElevatorModel model) {
        d_elevatorModel = model;
    }

    /** @return whether the node is an elevator car or a door of one. */
    public boolean usesElevator() {
        if (d_elevatorLevel != null)
            return true;
        if (d_isDoor)
            return d_conn1 != null && d_conn1.d_elevatorLevel != null || d_conn2 != null && d_conn2.d_elevatorLevel != null;
        return d_elevatorModel != null && d_elevatorModel.getAllElevatorRooms().contains(this);
    }

    /**
     * The car of this elevator level is away (or busy) until the given estimate: its doors are
     * closed until then. Null means the car is here and its doors may open.
     */
    public void setTransporting(ITimeEstimate est) {
        d_transportEst = est;
        for (ANode door : d_doors) {
            if (est == null)
                door.openDoor();
            else
                door.closeDoor(est);
        }
    }

    /** Closes the doors of a level the car is not serving, with the given reopening estimate. */
    public void setDoorsTransporting(ITimeEstimate est) {
        setTransporting(est);
    }

    /** @return the estimate set with setTransporting, or null when the car is here. */
    public ITimeEstimate getTransportEstimate() {
        return d_transportEst;
    }

    public boolean isTransporting() {
        return d_transportEst != null;
    }

    // ---------------------------------------------------------------- door state

    /** @return whether the door is open (nodes that are not doors are always open). */
    public boolean isOpen() {
        return d_open;
    }

    public void openDoor() {
        d_open = true;
        d_reopenEst = null;
    }

    /** Closes the door; reopen estimates when it opens again. */
    public void closeDoor(ITimeEstimate reopen) {
        d_open = false;
        d_reopenEst = reopen;
    }

    /** @return the estimate of when a closed door opens again, or null when it is open. */
    public ITimeEstimate getReopenEstimate() {
        return d_reopenEst;
    }

    /**
     * Opens the door and lets occupants through only in the given horizontal direction (null: both
     * ways).
     */
    public void setDoorDirection(Vector2d dir) {
        openDoor();
        d_doorDir = dir != null ? new Vector2d(dir) : null;
    }

    /** @return the only direction occupants may cross the door in, or null for both ways. */
    public Vector2d getDoorDirection() {
        return d_doorDir;
    }

    // ---------------------------------------------------------------- usage

    /** Occupants now in the node. */
    public Collection<OccAgent> getCurrentUsage() {
        return Collections.unmodifiableSet(d_currentUsage);
    }

    public int getNumOccupants() {
        return d_currentUsage.size();
    }

    /** Occupants that have committed to entering the node but are not in it yet. */
    public Collection<OccAgent> getEnteringAgents() {
        return Collections.unmodifiableSet(d_entering);
    }

    public void addEnteringAgent(OccAgent agent) {
        d_entering.add(agent);
    }

    public void removeEnteringAgent(OccAgent agent) {
        d_entering.remove(agent);
    }

    /** Records that the occupant entered the node at time t. */
    public void occEntered(OccAgent agent, double t) {
        d_entering.remove(agent);
        if (d_currentUsage.add(agent)) {
            d_totalUsage++;
            if (t < d_tFirstEntered)
                d_tFirstEntered = t;
            d_tLastEntered = Math.max(d_tLastEntered, t);
        }
    }

    /** Records that the occupant left the node at time t. */
    public void occExited(OccAgent agent, double t) {
        d_entering.remove(agent);
        if (d_currentUsage.remove(agent)) {
            d_tLastExited = Math.max(d_tLastExited, t);
            d_nameLastExited = agent.getName();
        }
    }

    /** Records that the occupant passed through a door at time t. */
    public void occCrossed(OccAgent agent, double t) {
        occEntered(agent, t);
        occExited(agent, t);
    }

    /** Number of occupants that have entered the node so far. */
    public int getTotalUsage() {
        return d_totalUsage;
    }

    /** Infinity while nobody has entered. */
    public double getTimeFirstPersonEntered() {
        return d_tFirstEntered;
    }

    /** Minus infinity while nobody has entered. */
    public double getTimeLastPersonEntered() {
        return d_tLastEntered;
    }

    /** Minus infinity while nobody has left. */
    public double getTimeLastPersonExited() {
        return d_tLastExited;
    }

    /** Null while nobody has left. */
    public String getNameLastPersonExited() {
        return d_nameLastExited;
    }

    @Override
    public String toString() {
        return annotatedName;
    }

    /** A list with a quick contains (by identity), seen through an unmodifiable view. */
    private static final class IndexedList<T> implements Serializable {
        static final long serialVersionUID = 1L;

        private final ArrayList<T> d_list = new ArrayList<>();
        private final Set<T> d_set = new IdentityHashSet<>();
        final List<T> view = new View();

        boolean add(T t) {
            d_set.add(t);
            return d_list.add(t);
        }

        boolean isEmpty() {
            return d_list.isEmpty();
        }

        T get(int ix) {
            return d_list.get(ix);
        }

        private final class View extends AbstractList<T> implements RandomAccess, Serializable {
            static final long serialVersionUID = 1L;

            @Override
            public T get(int index) {
                return d_list.get(index);
            }

            @Override
            public int size() {
                return d_list.size();
            }

            @Override
            public boolean contains(Object o) {
                return d_set.contains(o);
            }

            @Override
            public int indexOf(Object o) {
                return d_set.contains(o) ? super.indexOf(o) : -1;
            }
        }
    }
}
