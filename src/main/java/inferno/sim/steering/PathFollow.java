package inferno.sim.steering;

import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathEstimates;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Follows a planned path: keeps the path of an occupant up to date (planning it again when the
 * occupant leaves it, when doors open or close, and from time to time as queues change) and
 * tells which corner of it to head for next.
 */
public class PathFollow implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Time between plannings of the same path, s. */
	private static final double REPLAN_DT = 1.0;
	/**
	 * A corner counts as reached within this distance (plus a share of the body radius), if the
	 * next one can be seen from there, m.
	 */
	private static final double CORNER_DIST = 0.15;
	/** The path is planned again when the occupant is this far off it, m. */
	private static final double OFF_PATH_DIST = 1.0;

	private final IPathPlanner d_planner;
	private PathGen.IPathResult d_path;
	private int d_nextIx;
	/**
	 * d_triIx is the index of the occupant's triangle in the path. It only moves forward.
	 */
	private int d_triIx;
	/**
	 * Together with d_invalid, this forces a planning on the first call.
	 */
	private double d_planTime = Double.NEGATIVE_INFINITY;
	private int d_planTopology = -1;
	private boolean d_invalid = true;

	public PathFollow(KB kb, OccAgent agent, IPathPlanner planner) {
		d_planner = planner;
	}

	public IPathPlanner getPathPlanner() {
		return d_planner;
	}

	/**
	 * Brings the path up to date for the occupant's location.
	 *
	 * @throws LostException when there is no path to the goal
	 */
	public void planPath(KB kb, OccAgent agent) throws LostException {
		double t = kb.getCurrentSimTime();
		boolean replan = d_invalid || d_path == null || !d_path.isSuccessful()
				|| d_planTopology != kb.getTopologyVersion();
		if (!replan) {
			// stagger the periodic plannings of the occupants
			double phase = (agent.getId() % 16) * (REPLAN_DT / 16);
			if (Math.floor((t - phase) / REPLAN_DT) != Math.floor((d_planTime - phase) / REPLAN_DT))
				replan = true;
		}
		// followTri searches only forward, so stepping back into a triangle already passed
		// triggers a new planning.
		if (!replan && !followTri(agent.getOcc().tri))
			replan = true;
		if (!replan) {
			// Advancing first makes the off-path distance refer to the current leg.
			advance(kb, agent);
			if (getDistanceFromPath(agent.getPos()) > OFF_PATH_DIST)
				replan = true;
		}
		if (replan) {
			d_path = d_planner.planPath(kb, agent);
			d_planTime = t;
			d_planTopology = kb.getTopologyVersion();
			d_invalid = false;
			d_triIx = 0;
			d_nextIx = 1;
			// The failed result is kept, so the next call plans again and getRemainingDistance
			// returns infinity.
			if (!d_path.isSuccessful())
				throw new LostException("No path for " + agent.getName());
			advance(kb, agent);
		}
	}

	/** @return the current path (null before the first planning). */
	public PathGen.IPathResult getSeek() {
		return d_path;
	}

	/**
	 * @return whether the path leads out of the model (its end is an exit door).
	 */
	public boolean endsAtExit() {
		return d_path != null && d_path.getExitEdge() != null;
	}

	/**
	 * @return whether the occupant is in a triangle of the rest of the path (moving the path
	 *         position on to it).
	 */
	private boolean followTri(Tri tri) {
		List<Tri> tris = d_path.getTris();
		for (int i = d_triIx; i < tris.size(); i++) {
			if (tris.get(i) == tri) {
				d_triIx = i;
				return true;
			}
		}
		return false;
	}

	/** Moves on past the corners the occupant has reached. */
	private void advance(KB kb, OccAgent agent) {
		List<Point3d> pts = d_path.getPoints();
		Point3d pos = agent.getPos();
		Tri tri = agent.getOcc().tri;
		// For example, a radius of 0.25 gives 0.15 + 0.125 = 0.275 m.
		double reach = CORNER_DIST + 0.5 * agent.getOccupantRadius();
		// The end point is never skipped. A one-point path leaves d_nextIx at 1, which is past the
		// end, so other methods clamp it with Math.min.
		while (d_nextIx < pts.size() - 1) {
			Point3d c = pts.get(d_nextIx);
			Point3d next = pts.get(d_nextIx + 1);
			// near the corner, where no wall (the end of one the path turns around) stands between
			// the occupant and the next corner
			if (PathGen.dist2D(pos, c) <= reach
					&& !kb.getMesh().isPathObstructed(tri, pos, kb.getMesh().locate(tri, next), next, 0, e -> true)) {
				d_nextIx++;
				continue;
			}
			// passed the corner: beyond the line through it across the next leg
			Point3d n = pts.get(d_nextIx + 1);
			Point3d prev = pts.get(d_nextIx - 1);
			double ax = c.x - prev.x, ay = c.y - prev.y;
			double bx = n.x - c.x, by = n.y - c.y;
			double dot = (pos.x - c.x) * ax + (pos.y - c.y) * ay;
			double ahead = (pos.x - c.x) * bx + (pos.y - c.y) * by;
			// The occupant is beyond the corner along the incoming leg and ahead along the
			// outgoing one. The distance limit keeps an occupant far from the path from skipping
			// corners.
			if (dot > 0 && ahead > 0 && PathGen.dist2D(pos, c) <= 2 * reach) {
				d_nextIx++;
				continue;
			}
			break;
		}
	}

	private double getDistanceFromPath(Point3d pos) {
		List<Point3d> pts = d_path.getPoints();
		if (pts.isEmpty())
			return 0;
		Point3d c = pts.get(Math.min(d_nextIx, pts.size() - 1));
		// With one point, prev equals c and the distance is to that point.
		Point3d prev = pts.get(Math.max(0, Math.min(d_nextIx, pts.size() - 1) - 1));
		return KB.segDist2D(pos, prev, c);
	}

	/**
	 * @return the corner of the path to head for now.
	 */
	public Point3d getNextPoint() {
		List<Point3d> pts = d_path.getPoints();
		return pts.get(Math.min(d_nextIx, pts.size() - 1));
	}

	/**
	 * Gives the corners of the rest of the path within the given distance along it from pos.
	 *
	 * @param includeNext whether the next corner is given even when it is farther
	 * @param includeEnd whether the end point is given when it is within the distance
	 */
	public void getSeekPoints(KB kb, Point3d pos, double dist, boolean includeNext, boolean includeEnd,
			List<Point3d> out) {
		if (d_path == null)
			return;
		List<Point3d> pts = d_path.getPoints();
		double along = 0;
		Point3d prev = pos;
		for (int i = Math.min(d_nextIx, pts.size() - 1); i < pts.size(); i++) {
			Point3d p = pts.get(i);
			along += PathGen.dist2D(prev, p);
			boolean isEnd = i == pts.size() - 1;
			// includeNext only applies while out is empty, so pass an empty list.
			if (along > dist && !(includeNext && out.isEmpty()))
				break;
			// The end is dropped only when another corner was already given.
			if (isEnd && !includeEnd && !out.isEmpty())
				break;
			// Copies, so callers can change them without touching the path.
			out.add(new Point3d(p));
			prev = p;
		}
	}

	/**
	 * @return the distance along the path from the occupant to its end (toEnd) or to its next
	 *         corner.
	 */
	public double getRemainingDistance(OccAgent agent, boolean toEnd) {
		// Infinity ranks an occupant without a path as farthest.
		if (d_path == null || !d_path.isSuccessful())
			return Double.POSITIVE_INFINITY;
		List<Point3d> pts = d_path.getPoints();
		int ix = Math.min(d_nextIx, pts.size() - 1);
		double dist = PathGen.dist2D(agent.getPos(), pts.get(ix));
		if (toEnd) {
			for (int i = ix + 1; i < pts.size(); i++)
				dist += PathGen.dist2D(pts.get(i - 1), pts.get(i));
		}
		return dist;
	}

	/**
	 * Adds the door the occupant crosses next on its path to the estimates.
	 */
	public void addToPathEstimates(PathEstimates est, OccAgent agent) {
		if (d_path == null || !d_path.isSuccessful())
			return;
		List<WingedEdge> edges = d_path.getEdges();
		List<Tri> tris = d_path.getTris();
		Point3d pos = agent.getPos();
		for (int i = d_triIx; i < edges.size(); i++) {
			WingedEdge e = edges.get(i);
			// Edge i joins triangles i and i+1. Only the first door ahead is added.
			if (e.getDoor() != null && tris.get(i + 1) != null && e.getAdjTri(tris.get(i)) == tris.get(i + 1)) {
				est.add(e, e.getDirFrom(tris.get(i)), agent, KB.segDist2D(pos, e.p1(), e.p2()));
				return;
			}
		}
		// If no door is left inside the model, the exit door counts.
		WingedEdge exit = d_path.getExitEdge();
		if (exit != null && exit.getDoor() != null) {
			DoorDir dir = exit.getExitDir();
			est.add(exit, dir, agent, KB.segDist2D(pos, exit.p1(), exit.p2()));
		}
	}
}
