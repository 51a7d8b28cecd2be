package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.DoorDir;
import inferno.data2.EdgeUse;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.path.PathEstimates;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.inverse.ASeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * An occupant during the run. It works on its {@link Occupant} (location, velocity, profile
 * values): each time step it
 * <ol>
 * <li>goes on with its behavior: starts goals, lets the current goal instance make the steering
 * behavior ({@link #preMove});</li>
 * <li>chooses its velocity: the steering's wish, limited by where it is (stairs, speed
 * modifiers, crowding) and, with reactive steering, turned aside from the occupants ahead
 * ({@link #chooseVelocity});</li>
 * <li>moves across the navigation mesh, stopping at walls and at doors that do not let it through
 * yet (door queues), leaving the model through exit doors ({@link #move});</li>
 * <li>updates its goal and goes on to the next one when it is reached ({@link #postMove}).</li>
 * </ol>
 */
public class OccAgent implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Steering look-ahead time for other occupants, s. */
	private static final double AVOID_TIME = 1.0;
	/** Closest approach to a door edge while held by the door, m. */
	private static final double DOOR_STOP = 0.02;
	/** Time an occupant is held in a jam before it starts pressing into the others, s. */
	private static final double PRESS_DELAY = 0.5;
	/** Time over which a held occupant presses in as far as it can, s. */
	private static final double PRESS_TIME = 3.0;
	/** Least part of the contact distance a pressing occupant keeps from others. */
	private static final double PRESS_MIN = 0.85;
	/**
	 * Time an occupant is held at a door jamb (the end of a wall) before it slips past the others
	 * that wedge it there, s: the keystone of a jam at a door gets through, and the jam breaks. Two
	 * held as long walking against each other slip past each other.
	 */
	private static final double SLIP_DELAY = 2.0;
	/** Least part of its radius a walker keeps from the end of a wall (a door jamb). */
	private static final double JAMB_SQUEEZE = 0.8;
	/** Radius of an occupant without a body shape, m. */
	private static final double WALKER_RADIUS = 0.2286;
	/** Slow-down on stairs when the profile gives none. */
	private static final double DEFAULT_STAIR_FACTOR = 0.77;

	private final Occupant d_occ;
	private final BehaviorSim d_initialBehavior;
	private double d_creationTime = 0;

	// behavior
	private IGoalInstance d_goalInst;
	/** The goal instance whose update or pre-move is running now, or null. */
	private transient IGoalInstance d_runningInst;
	private ISteeringBehavior d_steering;
	private ISeekArea d_idleArea;
	/** Incremented when the behavior is changed, to tell a goal that changed it. */
	private int d_behaviorGen = 0;
	private boolean d_behaviorFinished = false;
	private AttractorSim d_currentAttractor;
	/** Depth of the behavior stack when the current trigger's behavior was started. */
	private int d_attractorDepth = -1;
	/** When the occupant began noticing each trigger. */
	private final Map<AttractorSim, Double> d_attrSeenSince = new LinkedIdentityHashMap<>();
	/** The triggers the occupant has made up its mind about. */
	private final Set<AttractorSim> d_attrDecided = new LinkedIdentityHashSet<>();
	private AttractorSim d_pendingAttractor;
	private double d_pendingAttractorTime = Double.NaN;
	private double d_nextAttractorCheck = Double.NEGATIVE_INFINITY;

	// motion
	private final Vector3d d_desiredVel = new Vector3d();
	private Vector3d d_desiredOrient;
	private final Vector3d d_seekDir = new Vector3d();
	private double d_speed = 0;
	private boolean d_lost = false;
	/** How long the occupant has wanted to move but been held by the others and walls around it, s. */
	private double d_blockedTime = 0;
	/** Distance kept from others beyond touching, m: the personal distance with forced separation. */
	private double d_keepDist = 0;

	// doors
	private transient DoorQueue d_waitingDoor;
	/**
	 * The queue whose wait time was drawn. Keeping it stops the wait being drawn again on every
	 * step spent at the same door.
	 */
	private DoorQueue d_waitDoor;
	private double d_doorWaitEnd = Double.NaN;
	private boolean d_atDoor = false;

	// assisted evacuation
	private AssistedEvacClientAgent d_clientModule;
	private OccAgent d_attachedTo;
	private ITpSource d_attachSpot;

	private OccGroup d_group;

	private final OccStats.PerAgentData d_stats = new OccStats.PerAgentData();
	private boolean d_selected = false;
	private long d_gridKey;
	private boolean d_finished = false;

	public OccAgent(KB kb, Occupant occ) {
		d_occ = occ;
		// Kept for KB.idOfFirstOccUsing after the behavior changes.
		d_initialBehavior = occ.behavior;
		// The stack is filled only when it is empty, so an occupant that already has a stack keeps
		// it.
		if (occ.behaviorStack.isEmpty() && occ.behavior != null)
			occ.behaviorStack.push(new BehaviorSim.BehaviorInProgress(occ.behavior));
	}

	/**
	 * Readies the agent: enters its room.
	 */
	public void init(KB kb, Param params) {
		Occupant occ = d_occ;
		// Places the occupant on its triangle's plane and enters its node at the current time.
		// With no orientation, it faces +x.
		if (occ.tri == null && kb.getMesh() != null)
			occ.tri = kb.getMesh().getTri(occ.loc);
		if (occ.tri != null) {
			occ.curNode = occ.tri.node;
			occ.loc = occ.tri.toPlane(occ.loc);
		}
		if (occ.curNode != null)
			occ.curNode.occEntered(this, kb.getCurrentSimTime());
		if (occ.orient == null || occ.orient.lengthSquared() == 0)
			occ.orient = new Vector3d(1, 0, 0);
	}

	// ---------------------------------------------------------------- identity

	public Occupant getOcc() {
		return d_occ;
	}

	public int getId() {
		return d_occ.id;
	}

	public String getName() {
		return d_occ.name;
	}

	public BehaviorSim getInitialBehavior() {
		return d_initialBehavior;
	}

	public double getCreationTime() {
		return d_creationTime;
	}

	public void setCreationTime(double t) {
		d_creationTime = t;
	}

	public OccStats.PerAgentData getStats() {
		return d_stats;
	}

	/** Whether the occupant is selected (in a live view), to print details about it. */
	public boolean isSelected() {
		return d_selected;
	}

	long getGridKey() {
		return d_gridKey;
	}

	void setGridKey(long key) {
		d_gridKey = key;
	}

	void setGroup(OccGroup group) {
		d_group = group;
	}

	// ---------------------------------------------------------------- location and motion

	public Point3d getPos() {
		return d_occ.loc;
	}

	public TriPoint getLoc() {
		return new TriPoint(d_occ.tri, d_occ.loc);
	}

	public Vector3d getVel() {
		return d_occ.vel;
	}

	/** @return the current horizontal speed. */
	public double getSpeed() {
		return d_speed;
	}

	/** @return the unit direction the occupant last wanted to move in. */
	public Vector3d getSeekDir() {
		return new Vector3d(d_seekDir);
	}

	/** Sets the direction the occupant turns to face when it stands. */
	public void setDesiredOrient(Vector3d orient) {
		d_desiredOrient = orient != null ? new Vector3d(orient) : null;
	}

	public double getOccupantRadius() {
		return d_occ.bodyShape != null ? d_occ.bodyShape.getEnclosingRadius() : WALKER_RADIUS;
	}

	/** @return the occupant's acceleration from standing, m/s². */
	public double getMaxStartAccel(KB kb) {
		double accelTime = d_occ.get(OccProfileSim.OCC_ACCEL_TIME);
		// With no acceleration time, 100 m/s² is returned, which is effectively an instant start.
		if (!(accelTime > 0))
			return 100.0;
		// Example: maxVel 1.2 m/s and accel time 0.6 s give 2 m/s². The floor of 0.1 m/s means an
		// occupant whose top speed is 0 still gets a positive acceleration.
		return Math.max(d_occ.maxVel, 0.1) / accelTime;
	}

	/** @return the distance needed to stop from the speed at the deceleration. */
	public static double calcStopDist(double speed, double accel) {
		// Example: 1.2 m/s at 2 m/s² gives 0.36 m.
		return accel > 0 ? speed * speed / (2 * accel) : 0;
	}

	/**
	 * @return the fastest the occupant may walk where it is: its top speed, slowed on stairs and
	 *         ramps, by speed modifiers and blockages, and by crowding when speeds follow
	 *         density.
	 */
	public double getMaxSpeed(KB kb) {
		double speed = d_occ.maxVel;
		OccEnvData env = kb.getOccEnvData();
		SpeedInSmokeSim inSmoke = d_occ.get(OccProfileSim.OCC_SPEED_IN_SMOKE);
		if (env != null && inSmoke != null) {
			// Slowdown from smoke applies only where the obstructed quantity reads 0 and a
			// visibility value is present. After that come terrain, the node's modifier, active
			// blockages, density and group, in that order, and the result is kept at 0 or above.
			OccEnvData.QInfo qi = env.getSupportedQuantities().get(OccEnvData.FDS_SOOT_VIS);
			Map<OccEnvData.QInfo, Double> vals = env.getValues(d_occ);
			// no fire data where the point is in no mesh's gas (obstructed): no smoke
			Double vis = qi != null && vals != null
					&& vals.get(env.getSupportedQuantities().get(OccEnvData.FDS_OBSTRUCTED)) == 0 ? vals.get(qi) : null;
			if (vis != null && !vis.isNaN())
				speed = inSmoke.getSpeed(speed, vis);
		}
		Tri tri = d_occ.tri;
		if (tri != null) {
			speed *= getTerrainFactor(kb, tri);
			ANode node = tri.node;
			if (node != null)
				speed = node.getSpeedModifier().apply(speed);
			for (Blockage b : tri.getBlockages()) {
				if (b.isActive())
					speed = b.getSpeedModifier().apply(speed);
			}
			if (kb.getParams().vel_from_density && node != null)
				speed *= getDensityFactor(node);
		}
		if (d_group != null)
			speed *= d_group.getSpeedFactor(kb, this);
		return Math.max(0, speed);
	}

	private double getTerrainFactor(KB kb, Tri tri) {
		if (tri.terrain == Tri.Terrain.OPEN)
			return 1.0;
		// up or down: along the occupant's heading, against the slope of the triangle
		Vector3d n = tri.getNormal();
		Vector3d dir = d_seekDir.lengthSquared() > 0 ? d_seekDir : d_occ.orient;
		// The normal tilts away from the uphill side, so minus its horizontal dot product with the
		// heading is positive going up. Example: a slope rising in +x has normal (-s, 0, c);
		// heading +x gives rise = s.
		double rise = -(n.x * dir.x + n.y * dir.y);
		boolean up = rise > 0;
		double slope;
		ANode.StairData stair = tri.node != null ? tri.node.getStairData() : null;
		if (stair != null)
			slope = stair.getSlope();
		else {
			// The slope is rise over run. Example: a 30° incline has normal (0.5, 0, 0.866),
			// giving 0.577.
			double h = Math.sqrt(n.x * n.x + n.y * n.y);
			slope = Math.abs(n.z) > 1e-9 ? h / Math.abs(n.z) : 0;
		}
		DoubleUnaryOperator f;
		if (tri.terrain == Tri.Terrain.STAIR)
			f = d_occ.get(up ? OccProfileSim.OCC_STAIR_SPEED_UP : OccProfileSim.OCC_STAIR_SPEED_DOWN);
		else
			f = d_occ.get(up ? OccProfileSim.OCC_RAMP_SPEED_UP : OccProfileSim.OCC_RAMP_SPEED_DOWN);
		if (f != null) {
			double v = f.applyAsDouble(slope);
			// A profile function that gives NaN means no slowdown; a negative result means
			// standing.
			return Double.isNaN(v) ? 1.0 : Math.max(0, v);
		}
		return tri.terrain == Tri.Terrain.STAIR ? DEFAULT_STAIR_FACTOR : 1.0;
	}

	/**
	 * @return the speed fraction for the occupant density of the node: the profile's fundamental
	 *         diagram, or the SFPE relation (full speed up to 0.54 pers/m², falling linearly
	 *         after).
	 */
	private double getDensityFactor(ANode node) {
		double area = node.getArea();
		// A node without area gives no slowdown.
		if (area <= 0)
			return 1.0;
		double density = node.getNumOccupants() / area;
		DoubleUnaryOperator f = d_occ.get(OccProfileSim.OCC_FUNDAMENTAL);
		if (f != null) {
			double v = f.applyAsDouble(density);
			// A profile value is clamped to [0.05, 1], so density never brings an occupant to a
			// full stop.
			if (!Double.isNaN(v))
				return Math.max(0.05, Math.min(1.0, v));
		}
		if (density <= 0.54)
			return 1.0;
		// Scaled so the result is 1 at 0.54 pers/m². Example: 2 pers/m² gives (1 - 0.532) / 0.856
		// ≈ 0.55. The floor of 0.15 is reached at about 3.3 pers/m².
		double v = (1 - 0.266 * density) / (1 - 0.266 * 0.54);
		return Math.max(0.15, Math.min(1.0, v));
	}

	// ---------------------------------------------------------------- behavior

	/**
	 * @return the instance of the goal the occupant works on (null when it has none).
	 */
	public IGoalInstance getCurrentGoalInstance(KB kb) {
		return d_goalInst;
	}

	/** @return the area the occupant keeps to when idle, or null. */
	public ISeekArea getIdleArea() {
		return d_idleArea;
	}

	/** @return the trigger (attractor) the occupant follows now, or null. */
	public AttractorSim getCurrentAttractor() {
		return d_currentAttractor;
	}

	/** @return the path the occupant follows now, or null. */
	public PathFollow getPathFollow() {
		return d_steering != null ? d_steering.getPathFollow(this) : null;
	}

	/**
	 * Switches to another behavior: the current goal ends and the occupant goes on with the
	 * behavior's first goal.
	 */
	public void changeBehavior(KB kb, BehaviorSim behavior) {
		// A goal that asks for the change from its own update or pre-move is not ended here; its
		// caller ends it.
		if (d_goalInst != d_runningInst)
			endCurrentGoal(kb, false);
		// Increasing the generation makes endGoal, for a goal that began before the change, leave
		// the new behavior's goal index alone.
		d_behaviorGen++;
		d_currentAttractor = null;
		d_attractorDepth = -1;
		d_behaviorFinished = false;
		d_occ.behavior = behavior;
		// Behaviors that were interrupted are dropped; this is not a return to them.
		d_occ.behaviorStack.clear();
		if (behavior != null)
			d_occ.behaviorStack.push(new BehaviorSim.BehaviorInProgress(behavior));
		// the goal that asked for the change ends as usual; another goal is ended here
	}

	/**
	 * Follows a behavior for a while (e.g. a trigger's), then goes back to the current one where
	 * it left off.
	 */
	public void pushBehavior(KB kb, BehaviorSim behavior) {
		// Ends the goal without moving the index on. When the pushed behavior runs out, the
		// interrupted goal starts again from the beginning.
		endCurrentGoal(kb, false);
		d_behaviorGen++;
		d_behaviorFinished = false;
		d_occ.behaviorStack.push(new BehaviorSim.BehaviorInProgress(behavior));
	}

	/**
	 * @return whether the occupant is still getting on with its work.
	 */
	public IProgressNote getProgress(KB kb) {
		// An occupant that has left counts as progressing.
		if (isDone())
			return IProgressNote.PROGRESSING;
		if (d_goalInst == null)
			return d_behaviorFinished ? IProgressNote.NOT_PROGRESSING : IProgressNote.PROGRESSING;
		if (d_lost)
			return IProgressNote.NOT_PROGRESSING;
		return d_goalInst.getProgress(kb, this);
	}

	/**
	 * @return whether the occupant idles (waits) rather than moving towards a target.
	 */
	public boolean isWaiting(KB kb) {
		if (isDone())
			return false;
		if (d_goalInst == null)
			return true;
		return d_goalInst.getIdleInfo(kb, this) != null;
	}

	/** @return whether the occupant is held by a door queue now. */
	public boolean isWaitingAtDoor() {
		return d_atDoor;
	}

	private void startGoals(KB kb) {
		// At most 1000 goals begin or behaviors end per call, so a chain of immediate goals cannot
		// stall the step.
		for (int guard = 0; guard < 1000 && d_goalInst == null && !isDone(); guard++) {
			BehaviorSim.BehaviorInProgress bip = d_occ.behaviorStack.peek();
			if (bip == null) {
				d_behaviorFinished = true;
				return;
			}
			if (bip.goalIndex >= bip.behavior.size()) {
				// A finished behavior that interrupted another is popped, and the one beneath it
				// goes on.
				if (d_occ.behaviorStack.size() > 1) {
					// back to the behavior that was interrupted
					d_occ.behaviorStack.pop();
					// The trigger is dropped once the stack falls below the depth its behavior was
					// pushed at.
					if (d_currentAttractor != null && d_occ.behaviorStack.size() < d_attractorDepth) {
						d_currentAttractor = null;
						d_attractorDepth = -1;
					}
					d_occ.behavior = d_occ.behaviorStack.peek().behavior;
					d_behaviorGen++;
					continue;
				}
				// When the last behavior runs out, the occupant stays with no goal.
				d_behaviorFinished = true;
				return;
			}
			IGoal goal = bip.behavior.get(bip.goalIndex);
			// Read before begin, so a goal that changes the behavior while it starts does not move
			// the new behavior's index on.
			int gen = d_behaviorGen;
			IGoalInstance inst = goal.begin(kb, this);
			d_goalInst = inst;
			closeSteering(kb, false);
			// An immediate goal updates and ends at once, and the loop starts the next goal in the
			// same call.
			if (goal.isImmediate()) {
				d_runningInst = inst;
				setArea(inst.update(kb, this));
				d_runningInst = null;
				endGoal(kb, inst, gen);
			}
		}
	}

	/**
	 * null keeps the previous area, so the idle area stays until a goal gives another.
	 */
	private void setArea(ISeekArea area) {
		if (area != null)
			d_idleArea = area;
	}

	/** Ends the goal instance and moves on to the next goal of the behavior. */
	private void endGoal(KB kb, IGoalInstance inst, int gen) {
		setArea(inst.end(kb, this));
		if (d_goalInst == inst)
			d_goalInst = null;
		closeSteering(kb, true);
		// The index moves on only if the behavior did not change while the goal ran. The top entry
		// is replaced by one whose index is one higher.
		if (gen == d_behaviorGen) {
			BehaviorSim.BehaviorInProgress bip = d_occ.behaviorStack.poll();
			if (bip != null)
				d_occ.behaviorStack.push(new BehaviorSim.BehaviorInProgress(bip.behavior, bip.goalIndex + 1));
		}
	}

	/**
	 * Ends the current goal without moving on (its behavior is interrupted or changed).
	 */
	private void endCurrentGoal(KB kb, boolean reached) {
		if (d_goalInst != null) {
			IGoalInstance inst = d_goalInst;
			d_goalInst = null;
			setArea(inst.end(kb, this));
		}
		closeSteering(kb, reached);
	}

	private void closeSteering(KB kb, boolean arrived) {
		if (d_steering != null) {
			d_steering.done(kb, this, arrived);
			d_steering = null;
		}
	}

	// ---------------------------------------------------------------- time step

	/**
	 * First part of a time step: goes on with the behavior and gets the velocity the steering
	 * wants.
	 */
	public void preMove(KB kb, double dt) {
		if (isDone())
			return;
		// Reset on every step; it is set again only if steering throws LostException.
		d_lost = false;
		startGoals(kb);
		if (isDone())
			return;
		d_desiredVel.set(0, 0, 0);
		if (d_goalInst == null)
			return;
		d_runningInst = d_goalInst;
		d_goalInst.preMove(kb, this, dt);
		d_runningInst = null;
		// The goal's pre-move may end the occupant or replace the goal.
		if (isDone() || d_goalInst == null)
			return;
		if (d_steering == null || d_goalInst.needsNewSteeringBehavior(kb, this)) {
			closeSteering(kb, false);
			d_steering = d_goalInst.generateSteeringBehavior(kb, this);
		}
		if (d_steering == null)
			return;
		try {
			Vector3d v = d_steering.getDesiredVel(kb, this, dt);
			if (v != null) {
				// Only the horizontal part is kept.
				d_desiredVel.set(v.x, v.y, 0);
				double len = d_desiredVel.length();
				// When the wanted velocity is about zero, the previous seek direction is kept,
				// which terrain and facing rely on.
				if (len > 1e-9) {
					d_seekDir.set(d_desiredVel);
					d_seekDir.scale(1.0 / len);
				}
			}
			if (d_steering instanceof ASeek && d_desiredVel.lengthSquared() == 0) {
				Vector3d dir = ((ASeek) d_steering).getSeekDir();
				if (dir.lengthSquared() > 0)
					d_seekDir.set(dir);
			}
		} catch (LostException e) {
			d_lost = true;
			d_desiredVel.set(0, 0, 0);
			d_goalInst.processLost(kb, this);
		}
	}

	/**
	 * Second part of a time step: chooses the velocity from the wanted one. With reactive
	 * steering the occupant avoids the occupants near it: it tries directions turned from the
	 * wanted one and slower speeds, and takes the one with the least cost (turning, slowing, and
	 * closeness to others within the look-ahead time); without it, the same is done when
	 * collisions are prevented. With inertia the velocity changes no faster than the occupant's acceleration.
	 */
	public void chooseVelocity(KB kb, double dt) {
		if (isDone())
			return;
		// An attached occupant copies its carrier's velocity and skips speed limits, avoidance and
		// inertia.
		if (d_attachedTo != null) {
			d_occ.vel.set(d_attachedTo.getVel());
			return;
		}
		Param p = kb.getParams();
		// Extra spacing beyond touching applies only with forced separation.
		d_keepDist = p.force_separation ? d_occ.get(OccProfileSim.OCC_QUEUE_SPACING) : 0;
		Vector3d want = new Vector3d(d_desiredVel);
		double maxSpeed = getMaxSpeed(kb);
		double wantSpeed = want.length();
		// Scaled down to the speed limit, keeping the direction.
		if (wantSpeed > maxSpeed && wantSpeed > 0) {
			want.scale(maxSpeed / wantSpeed);
			wantSpeed = maxSpeed;
		}

		Vector3d chosen = want;
		if ((p.reactive_steering || p.handle_collisions) && wantSpeed > 1e-6)
			chosen = avoidOthers(kb, want, wantSpeed);

		if (p.inertia) {
			double accel = getMaxStartAccel(kb);
			Vector3d dv = new Vector3d();
			dv.sub(chosen, d_occ.vel);
			dv.z = 0;
			// The velocity may change by at most twice the start acceleration per step. Example: 2
			// m/s² with dt 0.025 s gives 0.1 m/s.
			double maxDv = accel * dt * 2;
			double len = dv.length();
			if (len > maxDv && len > 0)
				dv.scale(maxDv / len);
			Vector3d v = new Vector3d(d_occ.vel);
			v.z = 0;
			v.add(dv);
			chosen = v;
		}
		d_occ.vel.set(chosen.x, chosen.y, 0);
	}

	private Vector3d avoidOthers(KB kb, Vector3d want, double wantSpeed) {
		// The radius is scaled by the node's modifier. limitStep scales it the same way.
		double r = getOccupantRadius() * (d_occ.curNode != null ? d_occ.curNode.getRadiusModifier() : 1.0);
		double comfort = Math.max(d_keepDist, d_occ.get(OccProfileSim.OCC_COMFORT_DIST));
		// How far to look: the distance covered in AVOID_TIME, two radii, and 1 m more.
		double look = wantSpeed * AVOID_TIME + 2 * r + 1.0;
		List<OccAgent> near = new ArrayList<>();
		Point3d pos = getPos();
		kb.forOccsNear(pos, look, other -> {
			// Skips itself, occupants that have left, the occupant it is attached to or that is
			// attached to it, and anyone more than 1 m higher or lower.
			if (other != this && !other.isDone() && other.d_attachedTo != this && d_attachedTo != other
					&& Math.abs(other.getPos().z - pos.z) < 1.0)
				near.add(other);
		});
		if (near.isEmpty())
			return want;

		double baseAngle = Math.atan2(want.y, want.x);
		// Turns in steps of 0.35 rad, up to 1.4 rad either side. Each turn is tried at full, 60%
		// and 30% of the wanted speed.
		double[] angles = { 0, 0.35, -0.35, 0.7, -0.7, 1.05, -1.05, 1.4, -1.4 };
		double[] speeds = { 1.0, 0.6, 0.3 };
		Vector3d best = new Vector3d();
		// Standing still is the baseline. If no candidate costs less, the occupant stops.
		double bestCost = costOf(kb, new Vector3d(), near, r, comfort, wantSpeed, want);
		for (double s : speeds) {
			for (double a : angles) {
				double ang = baseAngle + a;
				Vector3d v = new Vector3d(Math.cos(ang) * wantSpeed * s, Math.sin(ang) * wantSpeed * s, 0);
				double cost = costOf(kb, v, near, r, comfort, wantSpeed, want);
				if (cost < bestCost) {
					bestCost = cost;
					best = v;
				}
			}
		}
		return best;
	}

	/**
	 * Cost of a velocity: its deviation from the wanted velocity plus a penalty growing as it
	 * brings the occupant close to others within the look-ahead time.
	 */
	private double costOf(KB kb, Vector3d v, List<OccAgent> near, double r, double comfort, double wantSpeed,
			Vector3d want) {
		Vector3d diff = new Vector3d();
		diff.sub(want, v);
		// Normalised by the wanted speed, so a full stop costs 1 and going straight on costs 0.
		double cost = diff.length() / Math.max(wantSpeed, 1e-6);
		Point3d pos = getPos();
		for (OccAgent o : near) {
			double rr = r + o.getOccupantRadius();
			double px = o.getPos().x - pos.x, py = o.getPos().y - pos.y;
			double vx = o.getVel().x - v.x, vy = o.getVel().y - v.y;
			// time of closest approach within the look-ahead
			double vv = vx * vx + vy * vy;
			// The time of closest approach under the relative velocity, kept within [0,
			// AVOID_TIME]. Without relative motion, the present distance is used.
			double tc = vv > 1e-12 ? -(px * vx + py * vy) / vv : 0;
			tc = Math.max(0, Math.min(AVOID_TIME, tc));
			double cx = px + vx * tc, cy = py + vy * tc;
			double dmin = Math.sqrt(cx * cx + cy * cy);
			double d0 = Math.sqrt(px * px + py * py);
			if (dmin < rr + comfort) {
				// overlap goes from 0 to 1, and urgency from 1 (now) to 0.5 (at AVOID_TIME).
				// Example: a reach of 0.6 m, closest approach 0.3 m, at tc = 0 adds 4 · 0.5 · 1 =
				// 2.
				double overlap = (rr + comfort - dmin) / (rr + comfort);
				// approaching someone already touching is worse than passing near later
				double urgency = 1.0 - 0.5 * tc / AVOID_TIME;
				cost += 4.0 * overlap * urgency;
				// Coming closer to someone already in contact adds a flat 10, which outweighs any
				// cost of turning or slowing.
				if (d0 < contactDist(r, o) && dmin < d0 - 1e-6)
					cost += 10.0;
			}
		}
		return cost;
	}

	/**
	 * Third part of a time step: moves the occupant by its velocity across the mesh.
	 */
	public void move(KB kb, double dt) {
		if (isDone())
			return;
		Point3d before = new Point3d(d_occ.loc);
		if (d_attachedTo != null && d_attachSpot != null) {
			TriPoint tp = d_attachSpot.getTriPoint();
			if (tp != null && tp.tri != null) {
				ANode prevNode = d_occ.curNode;
				d_occ.setLoc(tp);
				// When a carried occupant changes node, it crosses the door between the nodes as a
				// walker does, then changes node.
				if (tp.tri.node != prevNode) {
					// carried through a door: it crosses the door as a walker does
					WingedEdge e = findDoorEdge(prevNode, tp.tri.node, d_occ.loc);
					if (e != null)
						crossDoor(kb, e, e.getTri(prevNode), e.getTri(tp.tri.node), kb.getCurrentSimTime() + dt);
					moveToNode(kb, prevNode, tp.tri.node, kb.getCurrentSimTime() + dt);
				}
			}
		} else {
			Vector3d step = new Vector3d(d_occ.vel);
			step.scale(dt);
			step.z = 0;
			Param p = kb.getParams();
			// The step length wanted this step. While the step taken is under a quarter of it,
			// blocked time grows by dt; otherwise it shrinks at twice that rate, never below 0.
			double wantLen = Math.min(d_desiredVel.length(), getMaxSpeed(kb)) * dt;
			if (p.reactive_steering || p.handle_collisions) {
				limitStep(kb, step);
				// Only a step that was cut to under a quarter of the wanted one is tried again in
				// turned directions.
				if (wantLen > 1e-6 && step.length() < 0.25 * wantLen)
					slideOut(kb, step, dt);
			}
			// held in a jam: wanting to move but let make little of the step
			if (wantLen > 1e-6 && step.length() < 0.25 * wantLen)
				d_blockedTime += dt;
			else
				d_blockedTime = Math.max(0, d_blockedTime - 2 * dt);
			// walk sets this again if a door holds the occupant this step.
			d_atDoor = false;
			if (step.lengthSquared() > 1e-14)
				walk(kb, step, kb.getCurrentSimTime() + dt);
			// Leaves the queue once the door no longer holds it.
			if (!d_atDoor && d_waitingDoor != null) {
				d_waitingDoor.setWaiting(this, false);
				d_waitingDoor = null;
			}
		}
		double moved = before.distance(d_occ.loc);
		d_occ.totalDistanceMeters += moved;
		// The speed is horizontal and measured from the move actually made, not from the velocity.
		d_speed = dt > 0 ? PathGen.dist2D(before, d_occ.loc) / dt : 0;
		// Faces its velocity only above 0.05 m/s, so jostling in place does not turn it around.
		if (d_speed > 0.05) {
			Vector3d o = new Vector3d(d_occ.vel);
			o.z = 0;
			if (o.lengthSquared() > 1e-12) {
				o.normalize();
				d_occ.orient = o;
			}
		} else if (d_desiredOrient != null) {
			d_occ.orient = new Vector3d(d_desiredOrient);
		}
		// After leaving, the last displayed location is kept.
		if (!isDone())
			d_occ.displayLoc = new TriPoint(d_occ.tri, d_occ.loc);
		kb.occMoved(this);
	}

	/**
	 * Keeps the step from taking the occupant into others: the part of the step towards a
	 * neighbour that would bring it closer than touching is taken off, so the occupant slides past
	 * instead. Occupants already overlapping may move apart but not closer.
	 */
	private void limitStep(KB kb, Vector3d step) {
		double len = step.length();
		if (len < 1e-12)
			return;
		double r = getOccupantRadius() * (d_occ.curNode != null ? d_occ.curNode.getRadiusModifier() : 1.0);
		Point3d pos = getPos();
		List<OccAgent> near = new ArrayList<>();
		// The search covers the step plus both bodies and 1 m more.
		kb.forOccsNear(pos, len + 2 * r + 1.0, other -> {
			if (other != this && !other.isDone() && other.d_attachedTo != this && d_attachedTo != other
					&& Math.abs(other.getPos().z - pos.z) < 1.0)
				near.add(other);
		});
		// walls: kept a radius away (at their ends, where doors are, the body may squeeze)
		List<WingedEdge> walls = new ArrayList<>();
		// Walls within the step plus the radius plus 0.1 m.
		if (d_occ.tri != null)
			kb.forWallsNear(d_occ.tri, pos, len + r + 0.1, walls::add);
		// rEnd example: a walker (r 0.2286, squeeze 1) gives min(0.2286, max(0.069, 0.183)) =
		// 0.183. A body of r 0.5 with squeeze 0.5 also gives 0.183, a walker's limit.
		double squeeze = d_occ.get(OccProfileSim.OCC_MIN_SQUEEZE_FACTOR);
		// a walker squeezes past a door jamb to JAMB_SQUEEZE of its radius (two cannot pass abreast
		// through a narrow door); a body larger than a walker's (a vehicle's enclosing circle,
		// which overstates its width) may squeeze further, but never closer than a walker
		double rEnd = Math.min(r * Math.max(JAMB_SQUEEZE, Math.min(1.0, squeeze)),
				Math.max(r * 0.3, JAMB_SQUEEZE * WALKER_RADIUS));
		// The keystone rule: after SLIP_DELAY at a jamb, other occupants no longer limit the step
		// at all. After PRESS_DELAY only those ahead (dot product ≥ 0 with the wanted velocity)
		// do. After SLIP_DELAY, two held occupants facing opposite ways ignore each other.
		if (d_blockedTime > SLIP_DELAY && atWallEnd(pos, r, walls))
			near.clear();
		// in a jam, those behind give way: an occupant held for a while is held only by the ones
		// ahead of it (in the direction it wants to go), so that no ring of occupants can hold
		// each other for good
		if (d_blockedTime > PRESS_DELAY && d_desiredVel.lengthSquared() > 1e-12)
			near.removeIf(o -> (o.getPos().x - pos.x) * d_desiredVel.x + (o.getPos().y - pos.y) * d_desiredVel.y < 0);
		// two held for long walking against each other (through a door from both sides) squeeze
		// past each other
		if (d_blockedTime > SLIP_DELAY)
			near.removeIf(o -> o.d_blockedTime > SLIP_DELAY && o.d_desiredVel.dot(d_desiredVel) < 0);
		// Two passes, so that a cut made for one neighbour or wall is checked once more against
		// the others.
		for (int pass = 0; pass < 2; pass++) {
			for (OccAgent o : near) {
				double rr = contactDist(r, o);
				double px = o.getPos().x - pos.x, py = o.getPos().y - pos.y;
				double d0 = Math.sqrt(px * px + py * py);
				if (d0 < 1e-9)
					continue;
				double qx = px - step.x, qy = py - step.y;
				// A step whose end stays outside contact distance is not limited.
				if (qx * qx + qy * qy >= rr * rr)
					continue;
				double ux = px / d0, uy = py / d0;
				double along = step.x * ux + step.y * uy;
				// Steps away from or beside the neighbour are never limited.
				if (along <= 0)
					continue;
				// Already inside contact gives 0: the occupant may not come closer, but it may
				// move apart.
				double allowed = Math.max(0, d0 - rr);
				if (along > allowed) {
					step.x -= (along - allowed) * ux;
					step.y -= (along - allowed) * uy;
				}
			}
			for (WingedEdge w : walls) {
				Point3d a = w.p1(), b = w.p2();
				double ex = b.x - a.x, ey = b.y - a.y;
				double l2 = ex * ex + ey * ey;
				double t = l2 > 0 ? ((pos.x - a.x) * ex + (pos.y - a.y) * ey) / l2 : 0;
				// Where the occupant's projection falls past either end of the wall, the smaller
				// end clearance rEnd applies.
				boolean atEnd = t <= 0 || t >= 1;
				t = Math.max(0, Math.min(1, t));
				double cx = a.x + t * ex, cy = a.y + t * ey;
				double px = cx - pos.x, py = cy - pos.y;
				double d0 = Math.sqrt(px * px + py * py);
				if (d0 < 1e-9)
					continue;
				double rw = atEnd ? rEnd : r;
				double ux = px / d0, uy = py / d0;
				double along = step.x * ux + step.y * uy;
				if (along <= 0)
					continue;
				double allowed = Math.max(0, d0 - rw);
				if (along > allowed) {
					step.x -= (along - allowed) * ux;
					step.y -= (along - allowed) * uy;
				}
			}
		}
		// what one constraint allowed may break another: shorten the step until none is broken
		for (int halve = 0; halve < 8 && breaks(step, pos, r, rEnd, near, walls); halve++)
			step.scale(0.5);
		// Still broken after 8 halvings (1/256 of the step), the occupant stands still.
		if (breaks(step, pos, r, rEnd, near, walls))
			step.set(0, 0, 0);
	}

	/**
	 * @return whether the occupant is against the end of a wall (a door jamb or the corner of an
	 *         obstacle): its body touches the wall's end.
	 */
	private static boolean atWallEnd(Point3d pos, double r, List<WingedEdge> walls) {
		for (WingedEdge w : walls) {
			if (PathGen.dist2D(pos, w.p1()) < r + 0.05 || PathGen.dist2D(pos, w.p2()) < r + 0.05)
				return true;
		}
		return false;
	}

	/**
	 * When the chosen velocity is held by others or walls (which the choice of velocity does not
	 * see), tries the wanted direction and directions turned from it, and takes the one that
	 * makes the most headway in the wanted direction, if it makes any.
	 */
	private void slideOut(KB kb, Vector3d step, double dt) {
		double maxSpeed = getMaxSpeed(kb);
		double speed = Math.min(d_desiredVel.length(), maxSpeed);
		if (speed < 1e-9)
			return;
		double ux = d_desiredVel.x / d_desiredVel.length(), uy = d_desiredVel.y / d_desiredVel.length();
		double base = Math.atan2(uy, ux);
		// A candidate must make more headway than the step as limited.
		double bestGain = step.x * ux + step.y * uy;
		Vector3d best = null;
		for (double a : new double[] { 0, 0.5, -0.5, 1.0, -1.0, 1.4, -1.4 }) {
			Vector3d cand = new Vector3d(Math.cos(base + a) * speed * dt, Math.sin(base + a) * speed * dt, 0);
			limitStep(kb, cand);
			double gain = cand.x * ux + cand.y * uy;
			if (gain > bestGain + 1e-9) {
				bestGain = gain;
				best = cand;
			}
		}
		// Only a step with positive headway replaces the step.
		if (best != null && bestGain > 0)
			step.set(best);
	}

	/**
	 * @return the distance between the centres at which the bodies of this occupant (of radius r)
	 *         and the other one are pressed together as far as they can be squeezed in a crowd;
	 *         with forced separation, its personal distance is kept beyond that, until it presses in.
	 */
	private double contactDist(double r, OccAgent o) {
		double ro = o.getOccupantRadius() * (o.d_occ.curNode != null ? o.d_occ.curNode.getRadiusModifier() : 1.0);
		// Squeeze is clamped to [0.5, 1]. Example: two walkers (0.2286 each), no keepDist and no
		// pressing give 0.457 m at squeeze 1 and 0.343 m at squeeze 0.5.
		double squeeze = Math.max(0.5, Math.min(1.0, d_occ.get(OccProfileSim.OCC_MIN_SQUEEZE_FACTOR)));
		double press = pressFactor();
		// keepDist counts in full at press 1 and drops to nothing at PRESS_MIN.
		return ((r + ro) * (0.5 + 0.5 * squeeze) + d_keepDist * (press - PRESS_MIN) / (1.0 - PRESS_MIN)) * press;
	}

	/**
	 * @return the part of the contact distance the occupant keeps from others: 1, until it has
	 *         been held in a jam for a while (wedged between others and door edges, where no one
	 *         can move); then it presses in, closer and closer, so that a jam always breaks up.
	 */
	private double pressFactor() {
		double held = d_blockedTime - PRESS_DELAY;
		if (held <= 0)
			return 1.0;
		// Example: held 1.5 s past PRESS_DELAY gives 1 - 0.15 · 1.5 / 3 = 0.925. It reaches 0.85
		// after 3.5 s blocked.
		return Math.max(PRESS_MIN, 1.0 - (1.0 - PRESS_MIN) * held / PRESS_TIME);
	}

	/**
	 * @return whether the step takes the occupant closer to a neighbour or a wall than touching
	 *         (and closer than it is now).
	 */
	private boolean breaks(Vector3d step, Point3d pos, double r, double rEnd, List<OccAgent> near,
			List<WingedEdge> walls) {
		double nx = pos.x + step.x, ny = pos.y + step.y;
		for (OccAgent o : near) {
			double rr = contactDist(r, o);
			double d0 = Math.hypot(o.getPos().x - pos.x, o.getPos().y - pos.y);
			double d1 = Math.hypot(o.getPos().x - nx, o.getPos().y - ny);
			// Counts only a step that ends inside contact and closer than now, so occupants
			// already overlapping can move apart.
			if (d1 < rr - 1e-6 && d1 < d0 - 1e-6)
				return true;
		}
		for (WingedEdge w : walls) {
			Point3d a = w.p1(), b = w.p2();
			double d0 = KB.segDist2D(pos, a, b);
			Point3d np = new Point3d(nx, ny, pos.z);
			double d1 = KB.segDist2D(np, a, b);
			double ex = b.x - a.x, ey = b.y - a.y;
			double l2 = ex * ex + ey * ey;
			double t = l2 > 0 ? ((nx - a.x) * ex + (ny - a.y) * ey) / l2 : 0;
			double rw = (t <= 0 || t >= 1) ? rEnd : r;
			if (d1 < rw - 1e-6 && d1 < d0 - 1e-6)
				return true;
		}
		return false;
	}

	/**
	 * Walks the step across the mesh from the current location: through open edges, through doors
	 * that let the occupant through (crossing them), out of exit doors (leaving the model), and
	 * along walls, which stop the part of the step that goes into them.
	 */
	private void walk(KB kb, Vector3d step, double tEnd) {
		Tri tri = d_occ.tri;
		if (tri == null) {
			tri = kb.getMesh().getTri(d_occ.loc);
			if (tri == null)
				return;
			d_occ.tri = tri;
		}
		Point3d p = new Point3d(d_occ.loc);
		Point3d target = new Point3d(p.x + step.x, p.y + step.y, p.z);
		int slides = 0;
		WingedEdge from = null;
		// Crosses at most 256 triangle edges or wall slides per step.
		for (int guard = 0; guard < 256; guard++) {
			// A target on an exit door edge does not stop the walk here, so the occupant still
			// leaves through the exit.
			if (tri.contains2D(target, 1e-9) && !atExit(tri, target)) {
				p = tri.toPlane(target);
				break;
			}
			// the edge where the way out of the triangle leaves it
			int exitIx = -1;
			// The edge the walk leaves by is the one met first along p → target.
			double exitS = Double.POSITIVE_INFINITY;
			for (int m = 0; m < 3; m++) {
				EdgeUse eu = tri.eu[m];
				// The edge just entered through is skipped, so the walk does not bounce back at
				// the shared edge.
				if (eu == null || eu.wedge == from)
					continue;
				Point3d a = tri.v[m].p, b = tri.v[(m + 1) % 3].p;
				// A triangle's inside lies where side ≥ 0, so edges with the target on that side
				// are not ways out. For an exit door, a target on the line, within a tolerance
				// scaled by the edge length, counts as out, matching atExit.
				double side = (b.x - a.x) * (target.y - a.y) - (b.y - a.y) * (target.x - a.x);
				if (eu.wedge.isExitDoor() ? side > 1e-9 * Math.hypot(b.x - a.x, b.y - a.y) : side >= 0)
					continue;
				double s = segParam(p, target, a, b);
				if (s >= 0 && s < exitS) {
					exitS = s;
					exitIx = m;
				}
			}
			// No way out was found (the target is numerically at a vertex), so the occupant stays
			// just inside.
			if (exitIx < 0) {
				// numerically at a vertex: stay inside
				p = tri.toPlane(closestInside(tri, target));
				break;
			}
			EdgeUse eu = tri.eu[exitIx];
			WingedEdge e = eu.wedge;
			Point3d cross = new Point3d(p.x + (target.x - p.x) * exitS, p.y + (target.y - p.y) * exitS, p.z);
			Tri adj = eu.getAdjTri();
			boolean wall = e.isBoundary() || (adj == null && !e.isExitDoor());
			if (!wall && e.getDoor() != null) {
				DoorDir dir = e.getDirFrom(tri);
				// A one-way door taken against its direction acts as a wall when the profile obeys
				// one-way doors. A door that holds the occupant stops it DOOR_STOP short of the
				// edge.
				if (!e.canCross(dir, d_occ.get(OccProfileSim.OCC_OBEY_ONEWAY_DOORS))) {
					wall = true;
				} else if (!mayCrossDoor(kb, e, tri, adj, tEnd)) {
					// held by the door: stop just before it
					p = tri.toPlane(backOff(p, cross, DOOR_STOP));
					break;
				} else {
					// Crossing a door with nothing beyond it makes the occupant leave, and the
					// isDone check below then stops the walk without leaving twice.
					crossDoor(kb, e, tri, adj, tEnd);
				}
			}
			// Leaving puts the occupant at the crossing point; its node is left by leaveModel, not
			// by moveToNode.
			if (!wall && (adj == null || isDone())) {
				// out of the model
				if (!isDone())
					leaveModel(kb, tEnd);
				d_occ.loc = tri.toPlane(cross);
				return;
			}
			if (wall) {
				// slide along the wall with what is left of the step
				Point3d stop = backOff(p, cross, 1e-4);
				// Slides along at most two walls; a third hit stops the occupant just before it.
				if (slides++ >= 2) {
					p = tri.toPlane(stop);
					break;
				}
				Point3d a = e.p1(), b = e.p2();
				double ex = b.x - a.x, ey = b.y - a.y;
				double len = Math.sqrt(ex * ex + ey * ey);
				if (len < 1e-12) {
					p = tri.toPlane(stop);
					break;
				}
				ex /= len;
				ey /= len;
				double rx = target.x - stop.x, ry = target.y - stop.y;
				double along = rx * ex + ry * ey;
				p = stop;
				// The rest of the step is projected onto the wall's direction.
				target = new Point3d(stop.x + along * ex, stop.y + along * ey, p.z);
				// After a slide, every edge may be a way out again.
				from = null;
				continue;
			}
			// into the next triangle
			from = e;
			// The triangle beyond the edge becomes the current one.
			tri = adj;
			p = cross;
		}
		ANode prevNode = d_occ.curNode;
		d_occ.tri = tri;
		d_occ.loc = p;
		// The node change is recorded once, at the end of the walk. Triangles without a node keep
		// the previous node.
		if (tri.node != prevNode && tri.node != null)
			moveToNode(kb, prevNode, tri.node, tEnd);
	}

	/**
	 * @return whether the point is on an exit door edge of the triangle (within the tolerance of
	 *         the triangle's edges, where no seek curve is left to the exit), or beyond it.
	 */
	private static boolean atExit(Tri tri, Point3d q) {
		for (int m = 0; m < 3; m++) {
			Point3d a = tri.v[m].p, b = tri.v[(m + 1) % 3].p;
			// The same tolerance as in walk, scaled by the edge length.
			if (tri.eu[m] != null && tri.eu[m].wedge.isExitDoor()
					&& (b.x - a.x) * (q.y - a.y) - (b.y - a.y) * (q.x - a.x) <= 1e-9 * Math.hypot(b.x - a.x, b.y - a.y))
				return true;
		}
		return false;
	}

	private static Point3d backOff(Point3d from, Point3d to, double dist) {
		double dx = to.x - from.x, dy = to.y - from.y;
		double len = Math.sqrt(dx * dx + dy * dy);
		// A step shorter than dist does not move the occupant.
		if (len <= dist)
			return new Point3d(from);
		double s = (len - dist) / len;
		return new Point3d(from.x + dx * s, from.y + dy * s, from.z);
	}

	private static Point3d closestInside(Tri tri, Point3d p) {
		Point3d q = tri.closestPoint(p);
		Point3d c = tri.getCentroid();
		// Nudged 1e-6 toward the centroid, so the point is strictly inside.
		q.interpolate(c, 1e-6);
		return q;
	}

	/**
	 * @return the parameter along p→q where it meets segment a-b (0..1), or -1.
	 */
	private static double segParam(Point3d p, Point3d q, Point3d a, Point3d b) {
		double rx = q.x - p.x, ry = q.y - p.y;
		double sx = b.x - a.x, sy = b.y - a.y;
		double denom = rx * sy - ry * sx;
		if (Math.abs(denom) < 1e-15)
			return -1;
		double t = ((a.x - p.x) * sy - (a.y - p.y) * sx) / denom;
		double u = ((a.x - p.x) * ry - (a.y - p.y) * rx) / denom;
		// The 1e-9 tolerance lets a crossing exactly at a vertex count. Parallel lines give -1.
		if (u < -1e-9 || u > 1 + 1e-9)
			return -1;
		return Math.max(0, Math.min(1, t));
	}

	/**
	 * @return whether the door lets the occupant through now: the occupant has waited the door's
	 *         wait time, the door's flow allows one more, and the room beyond has space.
	 */
	private boolean mayCrossDoor(KB kb, WingedEdge e, Tri from, Tri to, double t) {
		ANode door = e.getDoor();
		DoorQueue q = door.doorQueue;
		boolean ok = true;
		if (q != null) {
			if (q.hasWaitTime()) {
				// The wait is drawn once per door. Reaching another door draws a new one.
				if (d_waitDoor != q) {
					d_waitDoor = q;
					d_doorWaitEnd = t + q.drawWaitTime(this, t);
				}
				if (t < d_doorWaitEnd - 1e-9)
					ok = false;
			}
			// The flow limit is checked only once the wait is over.
			if (ok && !q.canCross(t))
				ok = false;
		}
		// Room space is checked only when entering another node.
		if (ok && to != null && to.node != null && to.node != d_occ.curNode && !to.node.hasRoomForOneMore(kb))
			ok = false;
		// While held, the occupant is in the queue's waiting set. move takes it out on the first
		// step it is not held.
		if (!ok) {
			d_atDoor = true;
			if (q != null) {
				q.setWaiting(this, true);
				d_waitingDoor = q;
			}
		}
		return ok;
	}

	/**
	 * The occupant passes through a door at time t (out of the model if to is null).
	 */
	private void crossDoor(KB kb, WingedEdge e, Tri from, Tri to, double t) {
		ANode door = e.getDoor();
		DoorQueue q = door.doorQueue;
		DoorDir dir = e.getDirFrom(from);
		if (q != null) {
			// Crossing clears the wait state, so the next door draws its own wait.
			q.crossed(this, dir, t);
			q.setWaiting(this, false);
		}
		if (d_waitingDoor == q)
			d_waitingDoor = null;
		d_waitDoor = null;
		d_doorWaitEnd = Double.NaN;
		door.occCrossed(this, t);
		if (d_goalInst != null && q != null)
			d_goalInst.doorCrossed(this, q);
		if (d_steering != null && q != null)
			d_steering.doorCrossed(t, this, q);
		if (to == null)
			leaveModel(kb, t);
	}

	/** @return the edge nearest to p of a door between the two nodes, or null. */
	private static WingedEdge findDoorEdge(ANode from, ANode to, Point3d p) {
		WingedEdge best = null;
		// With no from node, no door edge is found.
		for (ANode door : from != null ? from.getDoors() : List.<ANode> of()) {
			for (WingedEdge e : door.getDoorEdges()) {
				if (e.getTri(from) != null && e.getTri(to) != null
						&& (best == null || KB.segDist2D(p, e.p1(), e.p2()) < KB.segDist2D(p, best.p1(), best.p2())))
					best = e;
			}
		}
		return best;
	}

	/** The occupant leaves the model through an exit at time t. */
	private void leaveModel(KB kb, double t) {
		ANode prev = d_occ.curNode;
		if (prev != null)
			prev.occExited(this, t);
		// The exit tag carries the exit time t, not the step start, and getCompletedOccs reads
		// that time.
		d_occ.addTag(kb.getPredefTag(PredefTag.EXITED), t);
		d_occ.setDone(t);
	}

	/**
	 * Records that the occupant went from one node into another at time t (from null: the node it
	 * is in).
	 */
	public void moveToNode(KB kb, ANode from, ANode to, double t) {
		if (from == null)
			from = d_occ.curNode;
		// Moving within the same node records nothing and counts no progress.
		if (from == to)
			return;
		kb.progressMade();
		if (from != null)
			from.occExited(this, t);
		d_occ.curNode = to;
		if (to != null)
			to.occEntered(this, t);
	}

	/**
	 * Last part of a time step: updates the goal and goes on when it is reached, and adds to the
	 * occupant's statistics.
	 */
	public void postMove(KB kb, double dt) {
		// Lets go when the carrier has left.
		if (d_attachSpot != null && d_attachedTo != null && d_attachedTo.isDone())
			detach();
		if (!isDone() && d_goalInst != null) {
			IGoalInstance inst = d_goalInst;
			int gen = d_behaviorGen;
			d_runningInst = inst;
			setArea(inst.update(kb, this));
			d_runningInst = null;
			// Checked only if the update did not replace the goal; a replaced goal is not ended
			// here.
			if (d_goalInst == inst && inst.isReached(kb, this))
				endGoal(kb, inst, gen);
		}
		if (d_currentAttractor != null)
			d_stats.addAttractorTime(d_currentAttractor, dt);
		if (!isDone())
			d_stats.addCongestionTime(kb.getCurrentSimTime(), getPos(), isWaiting(kb) ? 0 : dt, kb.getParams());
	}

	/**
	 * @return whether the occupant has left the simulation.
	 */
	public boolean isDone() {
		return d_occ.isDone();
	}

	/**
	 * Takes the occupant out of the simulation after it left (exited or was removed): it ends its
	 * goal, leaves its room and its door queues.
	 *
	 * @return false if it was already taken out
	 */
	public boolean finish(KB kb) {
		// Runs once, and may be called again.
		if (d_finished)
			return false;
		d_finished = true;
		// Uses the time it left if it has left, otherwise the current time.
		double t = d_occ.isDone() ? d_occ.getTimeDone() : kb.getCurrentSimTime();
		if (d_goalInst != null) {
			IGoalInstance inst = d_goalInst;
			d_goalInst = null;
			// Ended without moving the goal index on.
			inst.end(kb, this);
		}
		closeSteering(kb, true);
		if (d_waitingDoor != null) {
			d_waitingDoor.setWaiting(this, false);
			d_waitingDoor = null;
		}
		if (d_occ.curNode != null)
			d_occ.curNode.occExited(this, t);
		d_occ.vel.set(0, 0, 0);
		detach();
		return true;
	}

	// ---------------------------------------------------------------- triggers

	/**
	 * Lets the triggers (attractors) act on the occupant: once it has noticed a trigger for the
	 * trigger's awareness time, it decides (once) whether to follow it, with the trigger's
	 * influence times its susceptibility as the chance; if so, after its reaction time it follows
	 * the trigger's behavior and then goes back to what it was doing. A trigger of higher rank
	 * interrupts one of lower rank.
	 */
	public void updateAttractors(KB kb) {
		if (isDone())
			return;
		double t = kb.getCurrentSimTime();
		// A trigger whose reaction time has passed starts now. If the goal may not be interrupted,
		// it is tried again 0.5 s later.
		if (d_pendingAttractor != null && t >= d_pendingAttractorTime - 1e-9) {
			AttractorSim attr = d_pendingAttractor;
			d_pendingAttractor = null;
			// A retry uses the same trigger.
			if (!startAttractor(kb, attr)) {
				// the current goal may not be interrupted now: try again a little later
				d_pendingAttractor = attr;
				d_pendingAttractorTime = t + 0.5;
			}
		}
		if (t < d_nextAttractorCheck)
			return;
		// Triggers are checked every 0.5 s of simulation time.
		d_nextAttractorCheck = t + 0.5;
		java.util.function.Predicate<AttractorSim> restr = d_occ.get(OccProfileSim.OCC_ATTR_RESTRICTIONS);
		for (AttractorSim attr : kb.getAllAttractors()) {
			// Skips templates, triggers without a behavior, the current or pending trigger, and
			// any trigger already decided on.
			if (attr.isTemplate() || attr.props.behavior == null || attr == d_currentAttractor
					|| d_attrDecided.contains(attr) || attr == d_pendingAttractor)
				continue;
			if (attr.props.occFilter != null && !attr.props.occFilter.test(d_occ))
				continue;
			if (restr != null && !restr.test(attr))
				continue;
			if (!isAwareOf(kb, attr)) {
				// Unless the trigger remembers, the time noticed starts again the next time the
				// occupant becomes aware.
				if (!attr.props.rememberOutsideAwareness)
					d_attrSeenSince.remove(attr);
				continue;
			}
			// Records when the occupant first noticed the trigger.
			double since = d_attrSeenSince.computeIfAbsent(attr, a -> t);
			if (t - since < attr.props.awarenessTime - 1e-9)
				continue;
			// The decision is made once, whether the trigger loses on rank or chance; it is never
			// considered again.
			d_attrDecided.add(attr);
			AttractorSim busy = d_pendingAttractor != null ? d_pendingAttractor : d_currentAttractor;
			// Only a higher rank interrupts the current or pending trigger.
			if (busy != null && busy.props.rank >= attr.props.rank)
				continue;
			double chance = attr.getInfluence(t);
			if (!attr.isIgnoreSusceptibility())
				chance *= d_occ.get(isWaiting(kb) ? OccProfileSim.OCC_ATTR_SUSC_IDLE : OccProfileSim.OCC_ATTR_SUSC_SEEK);
			// The draw depends on the occupant's seed, the trigger id and the current whole
			// second, so a rerun gives the same decision.
			Random rnd = newRandom(kb, 0x6b43a9b5L ^ attr.getId().hashCode());
			if (rnd.nextDouble() >= chance)
				continue;
			// The reaction time is drawn with a different salt, so it is independent of the
			// decision.
			double when = attr.props.occReactTime != null ? attr.props.occReactTime.getTime(kb, this, newRandom(kb, 0x2f9c81e7L ^ attr.getId().hashCode())) : t;
			d_pendingAttractor = attr;
			d_pendingAttractorTime = when;
			// At most one new trigger is taken per check.
			if (when <= t + 1e-9 && startAttractor(kb, attr))
				d_pendingAttractor = null;
			break;
		}
	}

	/** @return whether the occupant notices the trigger from where it is. */
	private boolean isAwareOf(KB kb, AttractorSim attr) {
		ANode node = d_occ.curNode;
		switch (attr.props.awareness) {
		case GLOBAL:
			return true;
		case ROOM_ONLY:
			return node != null && node == attr.getNode();
		case ROOMS:
			return node != null && attr.props.rooms.contains(node);
		case LINE_OF_SIGHT:
		default:
			if (attr.loc == null || attr.loc.tri == null || d_occ.tri == null)
				return false;
			Point3d p = getPos();
			// Line of sight is limited to the influence radius and a height difference of 2 m, and
			// must not be blocked by the mesh.
			if (PathGen.dist2D(p, attr.loc.p) > attr.props.influenceRadius || Math.abs(p.z - attr.loc.p.z) > 2.0)
				return false;
			return !kb.getMesh().isPathObstructed(d_occ.tri, p, attr.loc.tri, attr.loc.p, 0, e -> true);
		}
	}

	/**
	 * Starts following the trigger's behavior.
	 *
	 * @return false if the current goal may not be interrupted now
	 */
	private boolean startAttractor(KB kb, AttractorSim attr) {
		if (d_goalInst != null && !d_goalInst.canInterrupt(kb, this))
			return false;
		// Pops the lower-rank trigger's behavior, down to below its depth, but keeps the bottom
		// behavior.
		if (d_currentAttractor != null && d_attractorDepth > 0) {
			// leave the trigger of lower rank
			while (d_occ.behaviorStack.size() >= d_attractorDepth && d_occ.behaviorStack.size() > 1)
				d_occ.behaviorStack.pop();
		}
		pushBehavior(kb, attr.props.behavior);
		d_currentAttractor = attr;
		// The stack size after the push, which startGoals compares when it pops.
		d_attractorDepth = d_occ.behaviorStack.size();
		return true;
	}

	// ---------------------------------------------------------------- path estimates

	/** Adds the door this occupant heads for to the estimates. */
	public void addToPathEstimates(PathEstimates est) {
		PathFollow pf = getPathFollow();
		if (pf != null)
			pf.addToPathEstimates(est, this);
	}

	// ---------------------------------------------------------------- assisted evacuation

	/**
	 * @return the occupant's client part (what it needs to be assisted), if it is a client.
	 */
	public Optional<AssistedEvacClientAgent> getAssistedEvacClientModule() {
		return Optional.ofNullable(d_clientModule);
	}

	/** Makes the occupant a client of assisted evacuation (once). */
	public AssistedEvacClientAgent initAssistedEvacClientModule(KB kb) {
		// Made once; later calls return the same module.
		if (d_clientModule == null)
			d_clientModule = new AssistedEvacClientAgent(kb, this);
		return d_clientModule;
	}

	/**
	 * Attaches the occupant to another one (e.g. an assistant to its client's vehicle): it then
	 * moves with the spot.
	 */
	public void attachTo(OccAgent other, ITpSource spot) {
		d_attachedTo = other;
		d_attachSpot = spot;
	}

	public void detach() {
		d_attachedTo = null;
		d_attachSpot = null;
	}

	/**
	 * @return the occupant's priority (higher goes first).
	 */
	public double getPriority(KB kb) {
		Integer p = d_occ.get(OccProfileSim.OCC_PRIORITY);
		// With no priority in the profile, the priority is 0.
		return p != null ? p : 0;
	}

	/**
	 * @return a random source for the occupant's choices at the current time.
	 */
	public Random newRandom(KB kb, long salt) {
		// mixed, so that occupants with close seeds do not draw close values
		long z = d_occ.rseed ^ salt ^ ((long) kb.getCurrentSimTime() * 0x9e3779b97f4a7c15L);
		// The time is cut to whole seconds, so at t = 3.2 and 3.7 the same salt gives the same
		// draws. Mixing the bits gives neighbouring seeds far-apart values.
		z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
		z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
		return new Random(z ^ (z >>> 31));
	}

	@Override
	public String toString() {
		return "OccAgent[" + d_occ.id + " " + d_occ.name + "]";
	}
}
