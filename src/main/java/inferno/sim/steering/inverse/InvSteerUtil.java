package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.PathFollow;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Helpers of the seek behaviors.
 */
public final class InvSteerUtil {

	private InvSteerUtil() {
	}

	/**
	 * @return the seek curve along the occupant's planned path: straight to the next corner of the
	 *         path (the path must be planned).
	 */
	public static SeekCurve generateSeekCurve(KB kb, OccAgent agent, PathFollow pathFollow) {
		Point3d from = new Point3d(agent.getPos());
		// pathFollow must already hold a planned path to give a next point.
		Point3d to = new Point3d(pathFollow.getNextPoint());
		return new SeekCurve(new LineSeg3D(from, to), null, null, true);
	}

	/**
	 * @return the fastest speed the occupant may have now so that, slowing at its acceleration,
	 *         it gets down to targetSpeed within dist (at most its top speed).
	 */
	public static double getMaxVel(KB kb, ASeek.OccInfo oi, double currSpeed, double targetSpeed, double dist) {
		double accel = oi.oa.getMaxStartAccel(kb);
		// v² = target² + 2·a·d. For example, stopping (target 0) within 2 m at 1 m/s² allows 2
		// m/s. A negative distance counts as 0.
		double v = Math.sqrt(targetSpeed * targetSpeed + 2 * accel * Math.max(0, dist));
		return Math.min(v, oi.cache.maxVel);
	}
}
