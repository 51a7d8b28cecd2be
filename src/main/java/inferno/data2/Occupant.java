package inferno.data2;

import inferno.data2.ai.ITargetPtSupplier;
import inferno.sim.BehaviorSim;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;

/**
 * One occupant: who it is (id, name, seeds, profile, behavior), the values drawn from its profile,
 * and where it is and how it moves. The moving agent ({@link OccAgent}) works on it.
 * <p>
 * The properties the steering reads every step are fields; every other profile value drawn for
 * the occupant is kept under its profile property ({@link #get}/{@link #set}).
 */
public class Occupant implements Serializable {
    static final long serialVersionUID = 1L;

    /** The body of an occupant as the simulation sees it. */
    public interface IBodyShape extends Serializable {
        /** Height of the body, m. */
        double getHeight();

        /** Width of the body across the shoulders (or the vehicle), m. */
        double getWidth();

        /** Radius of the circle about the occupant's location that holds the whole body, m. */
        double getEnclosingRadius();
    }

    public final int id;
    public String name;
    /** Seed of the occupant's profile values and of its other random choices. */
    public final long rseed;
    /** Seed of the occupant's initial orientation. */
    public final long orientSeed;

    public OccProfileSim parentProfile;
    public BehaviorSim behavior;
    /** The behaviors being followed, innermost on top. */
    public final Deque<BehaviorSim.BehaviorInProgress> behaviorStack = new ArrayDeque<>();

    // location and motion
    public Point3d loc;
    public Tri tri;
    public ANode curNode;
    /** Where the occupant is drawn; differs from loc while it is carried (e.g. by an elevator). */
    public TriPoint displayLoc;
    /** Transform applied to the occupant's location while it rides an elevator car, or null. */
    public Matrix4d xform;
    /** Unit horizontal facing direction. */
    public Vector3d orient = new Vector3d(1, 0, 0);
    public Vector3d vel = new Vector3d();
    public double totalDistanceMeters;

    // values from the profile read every step
    /** Maximum (unimpeded) walking speed, m/s. */
    public double maxVel;
    public IBodyShape bodyShape;
    /** Time between decisions, s. */
    public double reacTime;

    // social
    /** Group member this occupant follows in formation, or null. */
    public OccAgent formationLeader;
    /** What the occupant is looking at, or null. */
    public ITpSource lookAtSource;
    /** Chooses what the occupant looks at, or null. */
    public ITargetPtSupplier lookAtSupplier;

    /**
     * Tags compare by identity and iterate in the order added.
     */
    private final Set<Tag> d_tags = new LinkedIdentityHashSet<>();
    private final PropertySet d_props = new PropertySet();
    /**
     * NaN means the occupant is still in the simulation.
     */
    private double d_tDone = Double.NaN;

    public Occupant(int id, String name, long rseed, long orientSeed, OccProfileSim parentProfile, BehaviorSim behavior,
            TriPoint loc) {
        this.id = id;
        this.name = name;
        this.rseed = rseed;
        this.orientSeed = orientSeed;
        this.parentProfile = parentProfile;
        this.behavior = behavior;
        // The starting behavior is the bottom of the stack; with no behavior the stack starts
        // empty.
        if (behavior != null)
            behaviorStack.push(new BehaviorSim.BehaviorInProgress(behavior));
        // With no location, loc, tri, curNode and displayLoc stay null.
        if (loc != null) {
            // The position is copied, so moving the occupant never alters the given TriPoint,
            // which is kept only as displayLoc.
            this.loc = new Point3d(loc.p);
            this.tri = loc.tri;
            this.curNode = loc.tri != null ? loc.tri.node : null;
            this.displayLoc = loc;
        }
    }

    /** Moves the occupant to the given location on the mesh. */
    public void setLoc(TriPoint tp) {
        // curNode is left as it was; only the position, triangle and drawn location change.
        loc = new Point3d(tp.p);
        tri = tp.tri;
        displayLoc = tp;
    }

    // ---------------------------------------------------------------- profile values

    /** @return the occupant's value of a profile property (its default if never set). */
    public <T> T get(IPropertySet.Prop<T> prop) {
        return d_props.get(prop);
    }

    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        d_props.set(prop, val);
    }

    // ---------------------------------------------------------------- tags

    public Set<Tag> getTags() {
        // A read-only view: it shows later tag changes but cannot make them.
        return Collections.unmodifiableSet(d_tags);
    }

    public boolean hasTag(Tag tag) {
        return d_tags.contains(tag);
    }

    /**
     * Gives the occupant a tag at time t.
     * @return false if it already had it
     */
    public boolean addTag(Tag tag, double t) {
        // The tag records the occupant and time even if the occupant already has it.
        tag.tag(id, t);
        return d_tags.add(tag);
    }

    /** @return false if the occupant did not have the tag */
    public boolean removeTag(Tag tag) {
        // untag is called whether or not the occupant had the tag.
        tag.untag(id);
        return d_tags.remove(tag);
    }

    // ---------------------------------------------------------------- done

    /** @return whether the occupant has left the simulation (exited or removed). */
    public boolean isDone() {
        // Any time passed to setDone counts as done, including 0.
        return !Double.isNaN(d_tDone);
    }

    /** Marks the occupant as having left the simulation at time t. */
    public void setDone(double t) {
        d_tDone = t;
    }

    /** @return when the occupant left the simulation, or NaN. */
    public double getTimeDone() {
        return d_tDone;
    }

    @Override
    public String toString() {
        return String.format("Occupant[%d %s]", id, name);
    }
}
