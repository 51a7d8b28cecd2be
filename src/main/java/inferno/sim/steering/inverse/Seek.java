package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/** A Seek representing the gross behavior of moving from the current location
 * to the destination using some path.  This is essentially PathFollow modified
 * so that a curve is created that does not include a step from the current
 * node to the next node, and modified so that the goal node is used as the
 * occupant's destination rather than just the goal room.
 */
public class Seek extends ASeek
{
	static final long serialVersionUID = 1L;
	private final PathFollow d_pathFollow;
	private static final boolean SEEKSPEED_CURVATURE = false;

	/**
	 * @param idleOrient Optional.  If given, then an assumption may be made that this agent is oriented generally towards this direction vector for
	 * elevators and stairs due to the arrival points.
	 */
	public Seek(KB kb, OccAgent agent, IPathPlanner pathPlanner, double arrivalRadius, Vector3d idleOrient)
	{
		this(kb, agent, arrivalRadius, new PathFollow(kb, agent, pathPlanner), idleOrient);
	}

	public Seek(KB kb, OccAgent agent, double arrivalRadius, PathFollow pathFollow, Vector3d idleOrient)
	{
		super(kb, agent, arrivalRadius, idleOrient);
		d_pathFollow = pathFollow;
	}

	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue queue)
	{
		d_pathFollow.getPathPlanner().doorCrossed(t, agent, queue);
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent)
	{
		return d_pathFollow;
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent)
	{
		// A plain seek has no time limit; it runs until arrival.
		return Double.MAX_VALUE;
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException
	{
		d_pathFollow.planPath(kb, agent);		//plan now, to get the correct node

		// On a virtual link the planner has no path, so the occupant wanders within the current
		// room to keep moving.
		if (d_pathFollow.getSeek().isVirtual(agent.getOcc().curNode))		//if stuck using a virtual link, will not have a path
		{
			WanderRoom wanderRoom = getCurrentRoomWander(kb, agent);
			SeekCurve curve = wanderRoom.generateSeekCurve(kb, agent);
			// The wander curve is rebuilt with the final flag set to false and its other fields
			// kept.
			return new SeekCurve(curve.curve, curve.wallSlider, curve.transientPathFilter, false);
		}

		return InvSteerUtil.generateSeekCurve(kb, agent, d_pathFollow);
	}

	private WanderRoom d_currRoomWander;
	/** Returns a Wander behavior for only the room already being occupied, using the occ's current node,...
	 * this method is used to try to keep the occupant moving if he's stuck in an edge track that doesn't lead anywhere...
	 */
	public WanderRoom getCurrentRoomWander(KB kb, OccAgent agent)
	{
		// The cached wander is kept while the occupant stays in the same node and rebuilt as soon
		// as the node changes.
		if (d_currRoomWander == null || !d_currRoomWander.getRooms().contains( agent.getOcc().curNode))
			d_currRoomWander = new WanderRoom(kb, agent, Collections.singleton( agent.getOcc().curNode), false);
		return d_currRoomWander;
	}


	/** Calculate the seek speed; the path curvature heuristic is only used if SEEKSPEED_CURVATURE is set.
	 */
	@Override
	protected double calcSeekSpeed(KB kb, OccInfo oi, IParametric3D seekCurve)
	{
		if (SEEKSPEED_CURVATURE)
		{
			return calcSeekSpeedCurvature(kb, oi, seekCurve);
		}
		return super.calcSeekSpeed(kb, oi, seekCurve);
	}

	private double calcSeekSpeedCurvature(KB kb, OccInfo oi, IParametric3D seekCurve)
	{
		final OccAgent agent = oi.oa;

		//speed really shouldn't be much more than your physical speed along the inital seek curve direction, so get that
		final Vector3d seekDir = seekCurve.getTangent(0);
		// Flattened to the horizontal plane, matching the 2D distances used for speed limits.
		seekDir.z = 0;
		Util.safeNormalize(seekDir, 1e-9);
		double minSpeed = oi.cache.maxVel;
		double accel = agent.getMaxStartAccel(kb);		//subsequent accels could be more than this, but at this point we don't know what they might be!
		double currSpeed = oi.cache.currVel;
		// Limits farther than the stopping distance at the current speed can still be handled
		// later, so seek points are gathered only within it.
		double distCritical = OccAgent.calcStopDist(currSpeed, accel);		//distance at which we must actually slow down for upcoming speed limit

		//1st get any speed limits specified on path
		List<Point3d> seekPoints = new ArrayList<>();
		d_pathFollow.getSeekPoints(kb, agent.getPos(), distCritical, true, true, seekPoints);
		// The caller treats the first seek point as the next target, so an empty list would leave
		// nothing to measure speed limits against.
		assert !seekPoints.isEmpty();

		//2nd, compute a speed limit based on the deviation from straight path
		if (seekCurve.isLinear())
		{
			//it is linear, so we just use the list of points to include, linearly interp them, which is visually better, and more correct for linear path
			double minPathSpeed = getMinVel(kb, oi, accel, currSpeed, agent.getPos(), 0.0, seekPoints);
			if (minPathSpeed < minSpeed) minSpeed = minPathSpeed;
		}
		else
		{
			//it is not linear, so either quad or cubic, so test the curve and then the other points
			double curveMinSpeed = getMinVel(kb, oi, accel, currSpeed, seekCurve);
			// On a curved path the curve itself covers the way to the first seek point, so the
			// remaining points start from it with the straight-line distance already travelled.
			double segMinSpeed = getMinVel(kb, oi, accel, currSpeed, seekPoints.get(0), agent.getPos().distance(seekPoints.get(0)), seekPoints.subList(1, seekPoints.size()));
			double minPathSpeed = Math.min(curveMinSpeed, segMinSpeed);
			if (minPathSpeed < minSpeed) minSpeed = minPathSpeed;
		}

		return minSpeed;
	}



	/** Determine the slowest speed for any point on the given nurbs curve
	 */
	private static double getMinVel(KB kb, OccInfo oi, double accel, double currSpeed, IParametric3D curve)
	{
		OccAgent agent = oi.oa;
		//PROBLEM: under very specific case, the curve here could have a control point exactly at ego, which will mean the tangent at ego is 0s, so no good for calculation.
		//so for a quadratic curve, the first control point is replaced with a projection down the current path
		if (curve instanceof Spline3D.Quadratic)
		{
			final Spline3D.Quadratic quad = (Spline3D.Quadratic)curve;
			Vector3d currDir = new Vector3d(oi.oa.getVel());
			// Only the horizontal heading is used so that vertical velocity does not tilt the
			// replacement control point.
			currDir.z = 0;
			Util.safeNormalize(currDir, 1e-9);
			// A 0.01 offset moves the first control point just off the agent's position, so the
			// tangent at the start is never zero.
			currDir.scale(0.01);
			Point3d c = Util3D.add(agent.getPos(), currDir);
			curve = Util.newCurve(agent.getPos(), c, quad.getC2(), quad.getP2());
		}

		//figure out representative list of points
		int numSamplePoints = 15;
		List<Point3d> pointsList = new ArrayList<>(numSamplePoints);

		//build up a representative list of points to go through in order to test for slowest speed...
		for (int m = 0; m < numSamplePoints; ++m)
		{
			// Samples run from 1/15 to 1, leaving out t = 0, which is the agent's own position.
			double t = (m + 1.0) / numSamplePoints;
			pointsList.add(curve.get(t));
		}

		return getMinVel(kb, oi, accel, currSpeed, agent.getPos(), 0, pointsList);
	}



	private static Shape toShape(IParametric3D curve)
	{
		if (curve instanceof Spline3D.Quadratic)
		{
			Spline3D.Quadratic quad = (Spline3D.Quadratic)curve;
			return new QuadCurve2D.Double(quad.getP1().x, quad.getP1().y, quad.getC1().x, quad.getC1().y, quad.getP2().x, quad.getP2().y);
		}
		else if (curve instanceof Spline3D.Cubic)
		{
			Spline3D.Cubic cubic = (Spline3D.Cubic)curve;
			return new CubicCurve2D.Double(cubic.getP1().x, cubic.getP1().y, cubic.getC1().x, cubic.getC1().y, cubic.getC2().x, cubic.getC2().y, cubic.getP2().x, cubic.getP2().y);
		}
		Point3d p1 = curve.get(0);
		Point3d p2 = curve.get(1);
		return new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
	}




	/** Returns the minimum speed for any bisector at any of the given points along with previous point prevPt, which may be part of another curve.
	 * @param prevPt Next point previous to 1st point in seekPoints.  Pretend as if it exists without requiring it to be in list, in order to look ahead +1.
	 * @param prevPtDist The distance in 2D to the current location.
	 */
	private static double getMinVel(KB kb, OccInfo oi, double accel, double currSpeed, Point3d prevPt, double prevPtDist, List<Point3d> seekPoints)
	{
		final OccAgent agent = oi.oa;
		final double agentRadius = agent.getOccupantRadius();
		double minSpeed = oi.cache.maxVel;

		//helper vars
		double prevLen = 0;
		Vector3d prevDir = new Vector3d();
		Vector3d nextDir = new Vector3d();
		Vector3d bisect = new Vector3d();
		double distTravelled = prevPtDist;

		//now, for each point in turn, figure out slowest speed these are both taken
		for (int m = 0; m < seekPoints.size() - 1; ++m)
		{
			final Point3d currPt = seekPoints.get(m);
			// prevLen is zero only on the first usable point; later passes carry the previous
			// segment's length and direction forward from the end of the loop.
			if (prevLen == 0)
			{
				double pLen = vectorN(currPt, prevPt, prevDir);
				// A point on top of prevPt gives no direction, so it is skipped and prevPt stays
				// where it was.
				if (theUtil.eq0(pLen, 1e-6))
					continue;
				prevLen = pLen;
			}
			final Point3d nextPt = seekPoints.get(m + 1);
			double nextLen = vectorN(currPt, nextPt, nextDir);
			// A zero-length next segment is skipped without updating prevPt, so the following pass
			// measures from the same corner again.
			if (theUtil.eq0(nextLen, 1e-6))
				//next one too close too, collapse dist and skip
				continue;

			distTravelled += prevLen;
			// The two directions both point away from currPt, so their sum lies inside the turn;
			// on a straight line they cancel and the dot product falls to about zero.
			bisect.add(nextDir, prevDir);
			double dot = nextDir.dot(bisect);
			// A positive dot means there is a real bend; a straight or nearly straight point adds
			// no speed limit.
			if (theUtil.gt0(dot, 1e-6))		//won't be more speed allowed if actually going in straight line or almost so
			{
				// Each corner radius is bounded by half of either neighbouring segment, so two
				// corners on one segment never claim more than its whole length.
				double curveDist = Math.min(agentRadius, nextLen * 0.5);		//it will be the agentRadius, but lower if segment doesn't have enough length
				curveDist = Math.min(curveDist, prevLen * 0.5);
				double bisectLen = bisect.length();
				// Example: a right angle with curveDist 0.25 gives a bisector of length sqrt(2)
				// and a dot of about 0.707, so r = 0.25 * 1.414 / 0.707 = 0.5.
				double r = curveDist * bisectLen / dot;		//formula for isoceles triangle, radius of circle tangent to two segments of dist curveDist
				// Speed from a = v^2 / r for the given acceleration, so v = sqrt(accel * r).
				final double curveSpeed = Math.sqrt(accel * r);
				if (curveSpeed <= oi.cache.maxVel)		//don't bother if given speed would be higher than non-steering speed anyways
				{
					double maxSpeedToReachCurve = InvSteerUtil.getMaxVel(kb, oi, currSpeed, curveSpeed, distTravelled);
					if (maxSpeedToReachCurve < minSpeed)
						minSpeed = maxSpeedToReachCurve;
				}
			}
			prevPt = currPt;
			prevLen = nextLen;
			// The direction back from nextPt to currPt becomes the incoming direction at the next
			// point.
			prevDir.negate(nextDir);
		}

		return minSpeed;
	}



	/** Helper; returns length of vector and sets normalized vector direction.
	 */
	private static double vectorN(Point3d p1, Point3d p2, Vector3d outDir)
	{
		outDir.sub(p2, p1);
		return Util.safeNormalize(outDir, 1e-9);
	}


	@Override
	protected double getDistanceToDest(KB kb, OccAgent agent, IParametric3D seekCurve)
	{
		// Distance is measured along the planned path, not along the seek curve given.
		return d_pathFollow.getRemainingDistance(agent, true);
	}

}
