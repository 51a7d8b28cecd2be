package inferno.sim.path;

import inferno.elevator.ITimeEstimate;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Path planning over the navigation mesh: an A* search from triangle to triangle (across the
 * search connections of each triangle: its edges, plus the virtual links of elevators), then a
 * funnel pass that pulls the path tight through the crossed edges, kept a body radius away from
 * their ends.
 */
public final class PathGen {

	private PathGen() {
	}

	/**
	 * What a path leads to.
	 */
	public interface IGoal extends Serializable {
		/**
		 * @return true if the goal is reached by entering the triangle.
		 */
		public boolean isGoalTri(Tri tri);

		/**
		 * @return true if the goal is reached by crossing the edge out of the mesh (exits).
		 */
		public default boolean isGoalEdge(WingedEdge edge) {
			// By default no edge ends a path.
			return false;
		}

		/**
		 * @return the point to go to in a goal triangle, coming from the given point.
		 */
		public Point3d getGoalPoint(Tri tri, Point3d from);

		/**
		 * @return a lower bound of the distance from the point to the goal.
		 */
		public default double estimate(Point3d p) {
			// Zero is always a valid lower bound but turns the search into plain Dijkstra; an
			// estimate above the true distance can yield a path that is not the shortest.
			return 0;
		}
	}

	/**
	 * A goal at one point of the mesh.
	 */
	public static class PointGoal implements IGoal {
		private static final long serialVersionUID = 1L;
		public final TriPoint tp;

		public PointGoal(TriPoint tp) {
			this.tp = tp;
		}

		@Override
		public boolean isGoalTri(Tri tri) {
			return tri == tp.tri;
		}

		@Override
		public Point3d getGoalPoint(Tri tri, Point3d from) {
			return new Point3d(tp.p);
		}

		@Override
		public double estimate(Point3d p) {
			// A valid lower bound: step costs are the 2D distance plus any climb, never less than
			// the 2D distance.
			return dist2D(p, tp.p);
		}

		@Override
		public boolean equals(Object obj) {
			// Goals are equal when their points are equal, with hashCode kept consistent.
			return obj == this || obj instanceof PointGoal pg && pg.tp.equals(tp);
		}

		@Override
		public int hashCode() {
			return 0x51f2e ^ tp.hashCode();
		}
	}

	/**
	 * A goal reached by entering any of the given nodes (rooms).
	 */
	public static class NodesGoal implements IGoal {
		private static final long serialVersionUID = 1L;
		public final Set<ANode> nodes;

		public NodesGoal(Collection<ANode> nodes) {
			// An identity set: nodes are matched by reference.
			this.nodes = Collections.unmodifiableSet(new LinkedIdentityHashSet<>(nodes));
		}

		@Override
		public boolean isGoalTri(Tri tri) {
			return nodes.contains(tri.node);
		}

		@Override
		public Point3d getGoalPoint(Tri tri, Point3d from) {
			// Step a little way into the room, so the occupant is inside it and not on its edge.
			Point3d c = tri.getCentroid();
			// Moved a quarter of the way toward the centroid, e.g. closest point (0,0) and
			// centroid (4,0) give (1,0).
			Point3d p = tri.closestPoint(from);
			p.interpolate(c, 0.25);
			return p;
		}
	}

	/**
	 * A goal reached by leaving the model through an exit door: any exit, or one of the given
	 * doors.
	 */
	public static class ExitGoal implements IGoal {
		private static final long serialVersionUID = 1L;
		/** The allowed exit doors, null for any. */
		public final Set<ANode> exits;

		public ExitGoal(Collection<ANode> exits) {
			// Null means any exit, but an empty collection means no exit is a goal.
			this.exits = exits == null ? null : Collections.unmodifiableSet(new LinkedIdentityHashSet<>(exits));
		}

		@Override
		public boolean isGoalTri(Tri tri) {
			// Never a goal triangle: an exit goal is reached only through an exit edge.
			return false;
		}

		@Override
		public boolean isGoalEdge(WingedEdge edge) {
			return edge.isExitDoor() && (exits == null || exits.contains(edge.getDoor()));
		}

		@Override
		public Point3d getGoalPoint(Tri tri, Point3d from) {
			return tri.closestPoint(from);
		}
	}

	/**
	 * Scales the length of a virtual connection by a factor chosen from the node it starts in.
	 */
	public interface IDistFactor extends Serializable {
		public double getFactor(ANode from);
	}

	/**
	 * Factors per starting node; nodes not in the map use 1.
	 */
	public static class NodeDistFactor implements IDistFactor {
		private static final long serialVersionUID = 1L;
		private final Map<ANode, Double> d_factors;

		public NodeDistFactor(Map<ANode, Double> factors) {
			// The map is held, not copied, so the caller's later changes apply.
			d_factors = factors;
		}

		@Override
		public double getFactor(ANode from) {
			Double f = d_factors.get(from);
			return f != null ? f : 1.0;
		}
	}

	/**
	 * A way from a triangle to another one: across an edge (physical), or through an elevator
	 * (virtual: the edge is a door of the elevator room the connection starts from, and the
	 * destination is the triangle outside a door of another level).
	 */
	public static class SearchConnection implements Serializable {
		private static final long serialVersionUID = 1L;
		public final WingedEdge edge;
		public final Tri dest;
		public final IDistFactor factor;
		public final boolean virtual;

		private SearchConnection(WingedEdge edge, Tri dest, IDistFactor factor, boolean virtual) {
			this.edge = edge;
			this.dest = dest;
			this.factor = factor;
			this.virtual = virtual;
		}
	}

	public static SearchConnection physicalConnection(WingedEdge edge, Tri dest) {
		return new SearchConnection(edge, dest, null, false);
	}

	public static SearchConnection virtualConnection(WingedEdge edge, Tri dest, IDistFactor factor) {
		return new SearchConnection(edge, dest, factor, true);
	}

	/**
	 * Extra cost of crossing an edge (e.g. the time waiting at a door, as a distance).
	 */
	public interface IEdgeCost {
		public double getCost(WingedEdge edge, DoorDir dir);
	}

	/**
	 * The outcome of a search.
	 */
	public interface IPathResult extends Serializable {
		public boolean isSuccessful();

		/**
		 * @return the length of the pulled path (virtual links count with their factor).
		 */
		public double getLength();

		/**
		 * @param includeVirtual whether the links through elevators count (with their search
		 *            cost), else only the walked parts
		 * @return the length of the path.
		 */
		public default double length(boolean includeVirtual) {
			// With virtual links counted, this is the stored length, which includes their scaled
			// search cost.
			if (includeVirtual)
				return getLength();
			double len = 0;
			List<Point3d> pts = getPoints();
			List<Tri> tris = getTris();
			for (int i = 1; i < pts.size(); i++) {
				Point3d a = pts.get(i - 1), b = pts.get(i);
				// the link through an elevator runs from its room's centroid to the destination's
				boolean jump = false;
				// A segment is skipped when it runs from the centroid of a triangle in a node left
				// through an elevator to the centroid of the next triangle, as buildResult places
				// those points.
				for (int k = 1; k < tris.size() && !jump; k++)
					jump = isVirtual(tris.get(k - 1).node) && a.epsilonEquals(tris.get(k - 1).getCentroid(), 1e-9)
							&& b.epsilonEquals(tris.get(k).getCentroid(), 1e-9);
				if (!jump)
					len += a.distance(b);
			}
			return len;
		}

		/**
		 * @return the corner points of the path, from the start point to the end point.
		 */
		public List<Point3d> getPoints();

		/**
		 * @return the triangles the path runs through, in order, starting with the start triangle.
		 */
		public List<Tri> getTris();

		/**
		 * @return the edges the path crosses, in order (one fewer than the triangles).
		 */
		public List<WingedEdge> getEdges();

		/**
		 * @return whether the path leaves the given node through an elevator (a virtual
		 *         connection); the occupant then waits there to be carried.
		 */
		public boolean isVirtual(ANode node);

		/**
		 * @return the edge through which the path leaves the mesh at its end (an exit door), or
		 *         null.
		 */
		public WingedEdge getExitEdge();
	}

	/**
	 * A found (or failed) path.
	 */
	public static class PathResult implements IPathResult {
		private static final long serialVersionUID = 1L;
		private final boolean d_success;
		private final List<Point3d> d_points;
		private final List<Tri> d_tris;
		private final List<WingedEdge> d_edges;
		/**
		 * Parallel to d_edges: entry i tells whether edge i is a virtual link.
		 */
		private final List<Boolean> d_virtual;
		private final WingedEdge d_exitEdge;
		private final double d_length;

		private PathResult(boolean success, List<Point3d> points, List<Tri> tris, List<WingedEdge> edges,
				List<Boolean> virtual, WingedEdge exitEdge, double length) {
			d_success = success;
			d_points = points;
			d_tris = tris;
			d_edges = edges;
			d_virtual = virtual;
			d_exitEdge = exitEdge;
			d_length = length;
		}

		/**
		 * A failed path has empty lists, no exit edge and an infinite length.
		 */
		static PathResult failed() {
			return new PathResult(false, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
					Collections.emptyList(), null, Double.POSITIVE_INFINITY);
		}

		@Override
		public boolean isSuccessful() {
			return d_success;
		}

		@Override
		public double getLength() {
			return d_length;
		}

		@Override
		public List<Point3d> getPoints() {
			return d_points;
		}

		@Override
		public List<Tri> getTris() {
			return d_tris;
		}

		@Override
		public List<WingedEdge> getEdges() {
			return d_edges;
		}

		@Override
		public boolean isVirtual(ANode node) {
			for (int i = 0; i < d_edges.size(); i++) {
				// Edge i leaves triangle i, so this is the node the virtual link starts from.
				if (d_virtual.get(i) && d_tris.get(i).node == node)
					return true;
			}
			return false;
		}

		@Override
		public WingedEdge getExitEdge() {
			return d_exitEdge;
		}
	}

	private static final class SearchNode implements Comparable<SearchNode> {
		final Tri tri;
		/**
		 * Where the search entered the triangle: the start point, a portal point or, after a
		 * virtual link, the triangle's centroid.
		 */
		final Point3d p;
		/**
		 * g is the cost so far; f = g + estimate orders the queue.
		 */
		final double g, f;
		final SearchNode parent;
		final WingedEdge via;
		final boolean virtual;

		SearchNode(Tri tri, Point3d p, double g, double f, SearchNode parent, WingedEdge via, boolean virtual) {
			this.tri = tri;
			this.p = p;
			this.g = g;
			this.f = f;
			this.parent = parent;
			this.via = via;
			this.virtual = virtual;
		}

		@Override
		public int compareTo(SearchNode o) {
			// Ordered by f only; entries with equal f come out in no set order.
			return Double.compare(f, o.f);
		}
	}

	/**
	 * Searches a path.
	 *
	 * @param mesh the navigation mesh (only used to find the start triangle if none is given)
	 * @param startTri the triangle of the start point
	 * @param agent the occupant the path is for, or null; its profile restrictions apply
	 * @param kb the knowledge base, or null
	 * @param startPt the start point
	 * @param goal what the path leads to
	 * @param bodyRadius distance kept from the ends of crossed edges
	 * @param abortDist the search gives up past this path length
	 * @param edgeFilter edges that may be crossed
	 * @param edgeCost extra crossing costs, or null
	 */
	public static IPathResult getPath(Mesh mesh, Tri startTri, OccAgent agent, KB kb, Point3d startPt, IGoal goal,
			double bodyRadius, double abortDist, Predicate<? super WingedEdge> edgeFilter, IEdgeCost edgeCost) {
		// The mesh is used only to find the start triangle when none is given.
		if (startTri == null && mesh != null)
			startTri = mesh.getTri(startPt);
		if (startTri == null)
			return PathResult.failed();

		PriorityQueue<SearchNode> open = new PriorityQueue<>();
		Map<Tri, Double> best = new HashMap<>();
		Set<Tri> closed = new LinkedIdentityHashSet<>();
		// The start node's f is the estimate alone, since g is 0.
		open.add(new SearchNode(startTri, new Point3d(startPt), 0, goal.estimate(startPt), null, null, false));
		best.put(startTri, 0.0);

		SearchNode found = null;
		WingedEdge exitEdge = null;
		Point3d endPoint = null;
		double foundCost = Double.POSITIVE_INFINITY;

		while (!open.isEmpty()) {
			SearchNode n = open.poll();
			// Once the smallest f reaches the best candidate's cost, no cheaper path remains,
			// given a valid lower-bound estimate.
			if (n.f >= foundCost)
				break;
			// Stale queue entries for triangles already expanded are skipped here.
			if (!closed.add(n.tri))
				continue;
			// The search stops as a whole, not only this branch, once a polled node's cost exceeds
			// abortDist.
			if (n.g > abortDist)
				break;

			// A goal triangle is only recorded as a candidate; its cost includes the walk to the
			// goal point, so a cheaper candidate may still come later.
			if (goal.isGoalTri(n.tri)) {
				Point3d gp = goal.getGoalPoint(n.tri, n.p);
				double cost = n.g + dist2D(n.p, gp);
				if (cost < foundCost) {
					foundCost = cost;
					found = n;
					exitEdge = null;
					endPoint = gp;
				}
				// Paths do not continue through a goal triangle.
				continue;
			}

			for (SearchConnection conn : getConnections(n.tri)) {
				WingedEdge e = conn.edge;
				if (e == null)
					continue;
				if (!conn.virtual) {
					// Boundary edges are never crossed.
					if (e.isBoundary())
						continue;
					DoorDir dir = e.getDirFrom(n.tri);
					// An exit door with no triangle beyond leaves the model: a candidate end, not
					// a queue entry.
					if (e.isExitDoor() && conn.dest == null) {
						// leaving the model
						if (!goal.isGoalEdge(e) || !canPlanCross(e, dir, agent) || !edgeFilter.test(e))
							continue;
						Point3d cp = closestOnPortal(e, n.p, bodyRadius);
						double cost = n.g + dist2D(n.p, cp) + extraCost(edgeCost, e, dir);
						if (cost < foundCost) {
							foundCost = cost;
							found = n;
							exitEdge = e;
							endPoint = cp;
						}
						continue;
					}
					if (conn.dest == null || closed.contains(conn.dest))
						continue;
					// Door crossing rules apply only to doors; other edges need only to pass the
					// filter and reach an unblocked triangle.
					if (e.isDoor() && !canPlanCross(e, dir, agent))
						continue;
					// Only permanent blockages exclude the triangle (see isBlocked); temporary
					// ones are planned through.
					if (!edgeFilter.test(e) || isBlocked(conn.dest))
						continue;
					Point3d cp = closestOnPortal(e, n.p, bodyRadius);
					// Horizontal distance, plus the climb, plus the crossing cost, e.g. from
					// (0,0,0) to a portal point at (3,4,1) costs 5 + 1 = 6 before the crossing
					// cost.
					double g = n.g + dist2D(n.p, cp) + Math.abs(cp.z - n.p.z) + extraCost(edgeCost, e, dir);
					push(open, best, conn.dest, cp, g, goal, n, e, false);
				} else {
					if (conn.dest == null || closed.contains(conn.dest))
						continue;
					if (!edgeFilter.test(e))
						continue;
					// through the elevator: go into the elevator room, then appear beyond the
					// destination level's door
					Point3d from = n.tri.getCentroid();
					Point3d to = conn.dest.getCentroid();
					// The factor is chosen by the node the link starts from.
					double factor = conn.factor != null ? conn.factor.getFactor(n.tri.node) : 1.0;
					// Walk to the room centroid, then factor × the straight distance between
					// centroids, e.g. factor 2 over 10 m adds 20.
					double g = n.g + dist2D(n.p, from) + factor * from.distance(to);
					push(open, best, conn.dest, to, g, goal, n, e, true);
				}
			}
		}

		if (found == null)
			return PathResult.failed();
		// foundCost is passed so a path with virtual links keeps its scaled cost as its length.
		return buildResult(found, exitEdge, endPoint, bodyRadius, foundCost);
	}

	/**
	 * @return whether a path may go through the edge in the given direction: it can be crossed
	 *         now, or it is a closed door known to open again at some time (the occupant goes up
	 *         to it and waits there; the door holds it until it opens).
	 */
	private static boolean canPlanCross(WingedEdge e, DoorDir dir, OccAgent agent) {
		// Without an agent, one-way doors are obeyed.
		if (e.canCross(dir, agent == null || agent.getOcc().get(OccProfileSim.OCC_OBEY_ONEWAY_DOORS)))
			return true;
		ANode door = e.getDoor();
		// An open door that cannot be crossed (e.g. the wrong way through a one-way door) is
		// refused; waiting is planned only at closed doors.
		if (door == null || door.isOpen())
			return false;
		ITimeEstimate reopen = door.getReopenEstimate();
		// No estimate, or one that never reopens, means no path through this door.
		if (reopen == null || reopen.isForever())
			return false;
		// were it open: the same edge, both ways (the state after reopening is not known yet)
		return !e.isBoundary() && (e.getDestTri(dir) != null || e.isExitDoor());
	}

	/** @return whether an active blockage stops all movement on the triangle. */
	private static boolean isBlocked(Tri tri) {
		for (Blockage b : tri.getBlockages())
			if (b.isActive() && b.getSpeedModifier().isBlocking() && Double.isInfinite(b.getUnblockTime()))
				return true;
		return tri.node != null && tri.node.getSpeedModifier().isBlocking()
				&& Double.isInfinite(tri.node.getUnblockTime());
	}

	private static double extraCost(IEdgeCost edgeCost, WingedEdge e, DoorDir dir) {
		// Negative costs are clamped to 0 so g never decreases along a path, which the search
		// depends on.
		return edgeCost != null ? Math.max(0, edgeCost.getCost(e, dir)) : 0;
	}

	private static void push(PriorityQueue<SearchNode> open, Map<Tri, Double> best, Tri dest, Point3d p, double g,
			IGoal goal, SearchNode parent, WingedEdge via, boolean virtual) {
		Double prev = best.get(dest);
		// Only a strictly cheaper arrival is pushed; at equal cost the first one stays.
		if (prev != null && prev <= g)
			return;
		best.put(dest, g);
		// The older, dearer entry stays in the queue and is skipped when polled.
		open.add(new SearchNode(dest, p, g, g + goal.estimate(p), parent, via, virtual));
	}

	/**
	 * @return the connections out of the triangle: those set up for search, or its edges.
	 */
	public static List<SearchConnection> getConnections(Tri tri) {
		// A copy, so callers may change the list without touching the triangle's array.
		if (tri.searchConnections != null) {
			List<SearchConnection> result = new ArrayList<>(tri.searchConnections.length);
			Collections.addAll(result, tri.searchConnections);
			return result;
		}
		List<SearchConnection> result = new ArrayList<>(3);
		for (int m = 0; m < 3; m++) {
			// t[m] may be null, e.g. beyond an exit door; getPath treats a null destination as
			// leaving the model or skips it.
			if (tri.eu[m] != null)
				result.add(physicalConnection(tri.eu[m].wedge, tri.t[m]));
		}
		return result;
	}

	private static PathResult buildResult(SearchNode end, WingedEdge exitEdge, Point3d endPoint, double radius,
			double cost) {
		List<SearchNode> chain = new ArrayList<>();
		for (SearchNode n = end; n != null; n = n.parent)
			chain.add(n);
		Collections.reverse(chain);

		List<Tri> tris = new ArrayList<>(chain.size());
		List<WingedEdge> edges = new ArrayList<>(chain.size());
		List<Boolean> virtual = new ArrayList<>(chain.size());
		for (SearchNode n : chain) {
			tris.add(n.tri);
			// The start node has no via edge, so there is always one edge fewer than triangles.
			if (n.via != null) {
				edges.add(n.via);
				virtual.add(n.virtual);
			}
		}

		// Pull the path tight through the crossed edges, piece by piece between virtual links.
		List<Point3d> points = new ArrayList<>();
		List<Point3d[]> portals = new ArrayList<>();
		Point3d segStart = chain.get(0).p;
		for (int i = 1; i < chain.size(); i++) {
			SearchNode n = chain.get(i);
			Tri from = chain.get(i - 1).tri;
			// A virtual link ends the current funnel at the centroid of the triangle it leaves;
			// the next one starts at the destination centroid (n.p). length(false) relies on these
			// exact points.
			if (n.virtual) {
				funnel(segStart, from.getCentroid(), portals, points);
				portals.clear();
				segStart = n.p;
			} else {
				portals.add(portal(n.via, from, radius));
			}
		}
		// The exit edge is the last portal, so the pulled path passes through the exit door.
		if (exitEdge != null)
			portals.add(portal(exitEdge, end.tri, radius));
		funnel(segStart, endPoint, portals, points);

		// The length from the pulled path; virtual links keep their search cost.
		double length = 0;
		boolean anyVirtual = virtual.contains(Boolean.TRUE);
		for (int i = 1; i < points.size(); i++)
			length += points.get(i - 1).distance(points.get(i));
		// The pulled points cover an elevator link by its unscaled centroid distance, e.g. 10 m
		// with factor 2, so the larger search cost (at least 20) is kept.
		if (anyVirtual)
			length = Math.max(length, cost);
		return new PathResult(true, points, tris, edges, virtual, exitEdge, length);
	}

	/**
	 * @return the crossing of the edge out of the given triangle as {left, right} seen by someone
	 *         walking across, each end moved in along the edge by the radius (at most to its
	 *         middle).
	 */
	public static Point3d[] portal(WingedEdge edge, Tri from, double radius) {
		// Going out of a triangle whose vertices run counter-clockwise, the end the triangle's
		// order reaches last is on the walker's left.
		Point3d p1, p2;
		// The walker's left and right depend on which triangle it leaves from, so the ends swap
		// when leaving t2.
		if (from == edge.t1) {
			p1 = edge.p1();
			p2 = edge.p2();
		} else {
			p1 = edge.p2();
			p2 = edge.p1();
		}
		double len = dist2D(p1, p2);
		// The fraction of the edge moved in from each end, e.g. radius 0.3 on a 2 m edge gives
		// 0.15 (0.3 m); on a 0.4 m edge both ends meet at the middle; a zero-length edge uses the
		// middle.
		double s = len > 0 ? Math.min(radius / len, 0.5) : 0.5;
		Point3d left = new Point3d();
		// Left is p2 moved toward p1 by s, and right is p1 moved toward p2.
		left.interpolate(p2, p1, s);
		Point3d right = new Point3d();
		right.interpolate(p1, p2, s);
		return new Point3d[] { left, right };
	}

	private static Point3d closestOnPortal(WingedEdge e, Point3d p, double radius) {
		Point3d a = e.p1(), b = e.p2();
		double len = dist2D(a, b);
		double s = len > 0 ? Math.min(radius / len, 0.5) : 0.5;
		double dx = b.x - a.x, dy = b.y - a.y;
		// The projection of p onto the edge, clamped to keep the radius off both ends; a
		// zero-length edge gives the middle.
		double t = len > 0 ? ((p.x - a.x) * dx + (p.y - a.y) * dy) / (len * len) : 0.5;
		t = Math.max(s, Math.min(1 - s, t));
		Point3d r = new Point3d();
		// z is interpolated along the edge too, so the point lies on the edge in 3D.
		r.interpolate(a, b, t);
		return r;
	}

	/**
	 * Funnel ("string pulling") through the portals from start to end; appends the corner points
	 * (start included, end included) to out.
	 */
	private static void funnel(Point3d start, Point3d end, List<Point3d[]> portals, List<Point3d> out) {
		List<Point3d> lefts = new ArrayList<>(portals.size() + 2);
		List<Point3d> rights = new ArrayList<>(portals.size() + 2);
		// The start and the end act as portals whose two sides are the same point.
		lefts.add(start);
		rights.add(start);
		for (Point3d[] pr : portals) {
			lefts.add(pr[0]);
			rights.add(pr[1]);
		}
		lefts.add(end);
		rights.add(end);

		// The start is not repeated when the previous piece already ends on it.
		if (out.isEmpty() || !out.get(out.size() - 1).epsilonEquals(start, 1e-9))
			out.add(new Point3d(start));

		Point3d apex = start, left = lefts.get(1), right = rights.get(1);
		int apexIx = 0, leftIx = 1, rightIx = 1;
		int n = lefts.size();
		for (int i = 2; i < n; i++) {
			Point3d l = lefts.get(i), r = rights.get(i);

			// tighten the right side
			if (triArea2(apex, right, r) >= 0) {
				// A fresh funnel (apex on right) or r still right of the left side narrows;
				// otherwise the sides cross.
				if (apex.epsilonEquals(right, 1e-12) || triArea2(apex, left, r) < 0) {
					right = r;
					rightIx = i;
				} else {
					// the right side crossed the left one: the left end is a corner
					addPoint(out, left);
					apex = left;
					apexIx = leftIx;
					left = apex;
					right = apex;
					leftIx = apexIx;
					rightIx = apexIx;
					// Restart from the new apex: the loop's i++ resumes at the portal after it, so
					// the portals since then are scanned again.
					i = apexIx;
					continue;
				}
			}

			// tighten the left side
			if (triArea2(apex, left, l) <= 0) {
				if (apex.epsilonEquals(left, 1e-12) || triArea2(apex, right, l) > 0) {
					left = l;
					leftIx = i;
				} else {
					// The left side crossed the right one: the right end is a corner.
					addPoint(out, right);
					apex = right;
					apexIx = rightIx;
					left = apex;
					right = apex;
					leftIx = apexIx;
					rightIx = apexIx;
					i = apexIx;
					continue;
				}
			}
		}
		// The end is always appended unless it equals the last corner.
		addPoint(out, end);
	}

	private static void addPoint(List<Point3d> out, Point3d p) {
		// Points within 1e-9 of the last one are dropped, so no corner repeats.
		if (out.isEmpty() || !out.get(out.size() - 1).epsilonEquals(p, 1e-9))
			out.add(new Point3d(p));
	}

	/**
	 * Twice the signed area of the triangle a, b, c seen from above: positive if c lies left of
	 * a→b.
	 */
	private static double triArea2(Point3d a, Point3d b, Point3d c) {
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	/**
	 * z is ignored; climbs are costed separately in getPath.
	 */
	public static double dist2D(Point3d a, Point3d b) {
		double dx = a.x - b.x, dy = a.y - b.y;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
