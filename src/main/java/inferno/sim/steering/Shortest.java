package inferno.sim.steering;

import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;

/**
 * Plans the shortest path to the goal; optionally counting the expected wait at each door's
 * queue as extra distance (at the occupant's speed), so crowded doors are avoided when another
 * way is quicker.
 */
public class Shortest implements IPathPlanner {
	/**
	 * Only the goal and the queue flag are kept when serialized; the cache fields are transient,
	 * so they are empty after reading back and the first getPath plans anew.
	 */
	private static final long serialVersionUID = 1L;

	private final PathGen.IGoal d_goal;
	private final boolean d_useQueues;
	private transient PathGen.IPathResult d_cached;
	private transient OccAgent d_cachedAgent;
	private transient double d_cachedTime;
	private transient javax.vecmath.Point3d d_cachedPos;

	/**
	 * @param useQueues whether the waits at door queues count
	 */
	public Shortest(PathGen.IGoal goal, boolean useQueues) {
		d_goal = goal;
		d_useQueues = useQueues;
	}

	@Override
	public PathGen.IPathResult planPath(KB kb, OccAgent agent) {
		PathGen.IEdgeCost cost = null;
		if (d_useQueues) {
			double t = kb.getCurrentSimTime();
			// Floored at 0.1 m/s so that dist / speed stays finite when the occupant's top speed
			// is zero or negative.
			double speed = Math.max(agent.getOcc().maxVel, 0.1);
			cost = (WingedEdge edge, DoorDir dir) -> {
				if (edge.getDoor() == null)
					return 0;
				DoorQueue q = edge.getDoor().doorQueue;
				if (q == null)
					return 0;
				double wait = q.getEstimatedWait(t);
				DoorQueueEstimate est = kb.getPathEstimates().getQueue(edge.getDoor());
				double flow = q.getNominalFlowrate(kb, dir);
				if (est != null && flow > 0) {
					// those nearer the door and heading for it pass it first, at its nominal flow
					double dist = agent.getPos().distance(edge.getMidpoint());
					// The occupant's own distance in the door's estimate replaces the straight
					// line to the door's midpoint when it is listed there.
					for (DoorQueueEstimate.OccDist od : est.getQueue(dir).getAll()) {
						if (od.occ == agent)
							dist = od.dist;
					}
					int ahead = 0;
					for (DoorQueueEstimate.OccDist od : est.getQueue(dir).getAll()) {
						if (od.occ != agent && od.dist < dist)
							ahead++;
					}
					// The wait is the larger of the queue's own estimate and the time those ahead
					// take to pass less the walk there. For example, 6 ahead at 1.5 pers/s is 4 s,
					// and 3 m at 1.5 m/s is 2 s, so at least 2 s.
					wait = Math.max(wait, ahead / flow - dist / speed);
				}
				// Seconds become metres at the occupant's speed, scaled by its profile. For
				// example, 2 s at 1.2 m/s with a factor of 1 adds 2.4 m to the edge.
				return wait * speed * agent.getOcc().get(OccProfileSim.OCC_LOCAL_QUEUE_TIME_FACTOR);
			};
		}
		return PathGen.getPath(kb.getMesh(), agent.getOcc().tri, agent, kb, agent.getPos(), d_goal,
				agent.getOccupantRadius(), Double.POSITIVE_INFINITY, EdgeFilters.forAgent(kb, agent), cost);
	}

	/**
	 * @param useCache whether a path planned for the same occupant at the same time and place may
	 *            be given again
	 * @return the path from the occupant to the goal, or null if there is none.
	 */
	public PathGen.IPathResult getPath(KB kb, OccAgent agent, boolean useCache) {
		double t = kb.getCurrentSimTime();
		// A cached path is reused only for the same agent at exactly the same time, within 1e-9 of
		// the same place. Any new step or move plans again.
		if (useCache && d_cached != null && d_cachedAgent == agent && d_cachedTime == t
				&& d_cachedPos.epsilonEquals(agent.getPos(), 1e-9))
			return d_cached.isSuccessful() ? d_cached : null;
		PathGen.IPathResult result = planPath(kb, agent);
		d_cached = result;
		d_cachedAgent = agent;
		d_cachedTime = t;
		d_cachedPos = new javax.vecmath.Point3d(agent.getPos());
		return result.isSuccessful() ? result : null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof Shortest s && s.d_goal.equals(d_goal) && s.d_useQueues == d_useQueues;
	}

	@Override
	public int hashCode() {
		// Uses only the fields equals compares, so equal planners hash alike.
		return 0x6a09e667 ^ d_goal.hashCode() ^ (d_useQueues ? 1 : 0);
	}
}
