package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * Base of the steering behaviors that take an occupant somewhere: each step a seek curve from the
 * occupant towards where it goes is made (generateSeekCurve); the occupant heads along the
 * curve's start at the seek speed, slowing down so that it can stop at its destination.
 */
public abstract class ASeek implements ISteeringBehavior {
	private static final long serialVersionUID = 1L;

	protected final double d_arrivalRadius;
	protected final Vector3d d_idleOrient;
	private boolean d_arrived = false;
	private final Vector3d d_seekDir = new Vector3d();

	/**
	 * What the seek needs to know of the occupant in one step.
	 */
	public static class OccInfo {
		public final OccAgent oa;
		public final Cache cache;

		public OccInfo(KB kb, OccAgent oa) {
			this.oa = oa;
			this.cache = new Cache(oa.getMaxSpeed(kb), oa.getSpeed());
		}
	}

	/**
	 * The occupant's speeds in the step: the fastest it may go where it is, and its current speed.
	 */
	public static class Cache {
		public final double maxVel;
		public final double currVel;

		public Cache(double maxVel, double currVel) {
			this.maxVel = maxVel;
			this.currVel = currVel;
		}
	}

	/**
	 * @param idleOrient the direction the occupant faces once it arrived, or null
	 */
	protected ASeek(KB kb, OccAgent agent, double arrivalRadius, Vector3d idleOrient) {
		d_arrivalRadius = arrivalRadius;
		// Copied, so later changes to the caller's vector do not turn the occupant.
		d_idleOrient = idleOrient != null ? new Vector3d(idleOrient) : null;
	}

	/**
	 * @return the curve to steer along now.
	 */
	public abstract SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException;

	/**
	 * @return whether the occupant stops at the end of its way (else it walks on at full speed,
	 *         as through an exit).
	 */
	protected boolean stopsAtDest(KB kb, OccAgent agent) {
		PathFollow pf = getPathFollow(agent);
		// With no path to follow, the occupant stops.
		return pf == null || !pf.endsAtExit();
	}

	@Override
	public Vector3d getDesiredVel(KB kb, OccAgent agent, double dt) throws LostException {
		SeekCurve sc = generateSeekCurve(kb, agent);
		OccInfo oi = new OccInfo(kb, agent);
		double dist = getDistanceToDest(kb, agent, sc.curve);
		// Arrival counts only on a curve made from a path and when the occupant stops there.
		// Otherwise it walks on through its destination at speed.
		if (sc.fromPath && dist <= d_arrivalRadius && stopsAtDest(kb, agent)) {
			d_arrived = true;
			if (d_idleOrient != null)
				agent.setDesiredOrient(d_idleOrient);
			return new Vector3d();
		}
		d_arrived = false;
		Vector3d dir = sc.curve.getTangent(0);
		// Only the horizontal heading counts. z is cleared before normalizing, so a slope does not
		// shorten the step.
		dir.z = 0;
		double len = dir.length();
		// A curve that starts on its end gives no heading. The occupant stands, and d_seekDir
		// keeps its last value.
		if (len < 1e-9)
			return new Vector3d();
		dir.scale(1.0 / len);
		d_seekDir.set(dir);
		double speed = calcSeekSpeed(kb, oi, sc.curve);
		dir.scale(Math.max(0, speed));
		return dir;
	}

	/**
	 * @return the unit direction the occupant last wanted to go in.
	 */
	public Vector3d getSeekDir() {
		// A copy, so callers cannot change the stored direction.
		return new Vector3d(d_seekDir);
	}

	/**
	 * @return the speed to seek at: the occupant's top speed where it is, less where it must slow
	 *         down to stop at its destination.
	 */
	protected double calcSeekSpeed(KB kb, OccInfo oi, IParametric3D seekCurve) {
		double speed = oi.cache.maxVel;
		if (stopsAtDest(kb, oi.oa)) {
			// The occupant slows down to reach the edge of the arrival radius, not its centre.
			double dist = Math.max(0, getDistanceToDest(kb, oi.oa, seekCurve) - d_arrivalRadius);
			speed = Math.min(speed, InvSteerUtil.getMaxVel(kb, oi, oi.cache.currVel, 0, dist));
			// never slower than needed to get there in reasonable time
			speed = Math.max(speed, Math.min(oi.cache.maxVel, 0.1));
		}
		return speed;
	}

	/**
	 * @return the distance from the occupant to its destination.
	 */
	protected double getDistanceToDest(KB kb, OccAgent agent, IParametric3D seekCurve) {
		return seekCurve.length();
	}
}
