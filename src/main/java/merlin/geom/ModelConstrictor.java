package merlin.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.util.ITaskProgress;

/**
 * Finds the narrow places of a model's boundary: where a boundary vertex comes closer than a gap
 * size to another part of the boundary that is far from it along the boundary itself, such as the
 * two ends of a wall with a doorway between them. Each such place is reported as a short line
 * that closes the gap.
 */
public final class ModelConstrictor
{
	private static final double TOL = 1e-6;
	/** Number of pieces a curved edge is divided into. */
	private static final int CURVE_PIECES = 16;
	/**
	 * A gap is only closed when the way round along the boundary is more than this many times the
	 * gap, so corners and the ends of thin walls are left alone.
	 */
	private static final double DETOUR_FACTOR = 2.0;

	private ModelConstrictor()
	{
	}

	/** Tells which edges of the model take part. */
	public interface IEdgeClassifier
	{
		/** Whether the edge is part of the boundary whose gaps are closed. */
		boolean isBoundary(Edge edge);

		/** Whether the edge lies inside the region, so a closing line may cross it. */
		boolean isInternal(Edge edge);

		/** Whether a closing line may end part way along the edge (and not only at its ends). */
		boolean canSplit(Edge edge);

		/** Whether a closing line may end on the edge. */
		boolean isSplitTarget(Edge edge);
	}

	/**
	 * @return the closing lines, each as its list of points (two here); empty if the boundary has
	 *         no gap narrower than gapSize
	 */
	public static List<List<Point3d>> findConstrictionEdges(ITaskProgress progress, Model model, IEdgeClassifier ecfr, double gapSize)
	{
		List<List<Point3d>> result = new ArrayList<>();
		// A gap size at or below TOL produces no lines.
		if (gapSize <= TOL)
			return result;

		List<Edge> boundary = new ArrayList<>();
		for (Edge edge : model.getEdges())
		{
			if (ecfr.isBoundary(edge))
				boundary.add(edge);
		}
		if (boundary.isEmpty())
			return result;

		// straight pieces of each boundary edge, and which edges meet at each vertex
		Map<Edge, List<Point3d>> pieces = new IdentityHashMap<>();
		Map<Vertex, List<Edge>> vertEdges = new IdentityHashMap<>();
		for (Edge edge : boundary)
		{
			pieces.put(edge, toPolyline(edge.curve));
			// Only boundary edges are linked, so the walk follows the boundary alone.
			vertEdges.computeIfAbsent(edge.v1, v -> new ArrayList<>()).add(edge);
			vertEdges.computeIfAbsent(edge.v2, v -> new ArrayList<>()).add(edge);
		}
		boolean hasFaces = !model.getFaces().isEmpty();
		// The walk stops at reach. Since dist is below gapSize, the detour test needs more than 2
		// * dist, which is below reach. Targets beyond reach count as infinitely far round and
		// pass.
		double reach = DETOUR_FACTOR * gapSize;

		for (Vertex v : vertEdges.keySet())
		{
			if (progress != null)
				progress.check();

			Map<Vertex, Double> walk = walkDistances(v, vertEdges, reach);

			Point3d bestPt = null;
			// Starting at gapSize keeps only targets strictly nearer than the gap. Each later hit
			// must be nearer still.
			double bestDist = gapSize;
			for (Edge edge : boundary)
			{
				// Edges at v are skipped, since their nearest point would be v itself.
				if (!ecfr.isSplitTarget(edge) || edge.v1 == v || edge.v2 == v)
					continue;
				Point3d q = nearestPoint(edge, pieces.get(edge), v.loc, ecfr.canSplit(edge));
				double dist = q.distance(v.loc);
				if (dist <= TOL || dist >= bestDist)
					continue;
				// the way round along the boundary must be much longer than the gap
				double around = walkTo(edge, q, walk);
				// With a gap of 1 and dist 0.8, the way round must exceed 1.6.
				if (around <= DETOUR_FACTOR * dist + TOL)
					continue;
				if (crossesBoundary(v.loc, q, boundary, pieces, ecfr))
					continue;
				// The midpoint must lie in the model, so lines across the outside are dropped.
				// Without faces this check is skipped.
				if (hasFaces && !model.contains(midpoint(v.loc, q)))
					continue;
				bestPt = q;
				bestDist = dist;
			}

			// Each vertex adds at most one line, to its nearest target. A gap closed from both
			// ends is kept once.
			if (bestPt != null && !isDuplicate(result, v.loc, bestPt))
				result.add(Arrays.asList(new Point3d(v.loc), bestPt));
		}
		return result;
	}

	/** Distances along the boundary from start to the vertices within reach. */
	private static Map<Vertex, Double> walkDistances(Vertex start, Map<Vertex, List<Edge>> vertEdges, double reach)
	{
		Map<Vertex, Double> dist = new IdentityHashMap<>();
		// Shortest walk first: entries are {vertex, distance}. A vertex may be queued more than
		// once; later, longer entries are skipped when polled.
		PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
		queue.add(new Object[] {start, 0.0});
		while (!queue.isEmpty())
		{
			Object[] entry = queue.poll();
			Vertex vert = (Vertex) entry[0];
			double d = (Double) entry[1];
			if (dist.containsKey(vert))
				continue;
			dist.put(vert, d);
			for (Edge edge : vertEdges.getOrDefault(vert, List.of()))
			{
				Vertex other = edge.v1 == vert ? edge.v2 : edge.v1;
				// The whole curve length is used, not the chord length.
				double nd = d + edge.curve.length();
				if (!dist.containsKey(other) && nd <= reach)
					queue.add(new Object[] {other, nd});
			}
		}
		return dist;
	}

	/** The walking distance to q on edge, through either end of the edge; infinite if out of reach. */
	private static double walkTo(Edge edge, Point3d q, Map<Vertex, Double> walk)
	{
		double best = Double.POSITIVE_INFINITY;
		Double d1 = walk.get(edge.v1), d2 = walk.get(edge.v2);
		if (d1 != null)
			best = Math.min(best, d1 + edge.v1.loc.distance(q));
		if (d2 != null)
			best = Math.min(best, d2 + edge.v2.loc.distance(q));
		return best;
	}

	private static List<Point3d> toPolyline(IParametric3D curve)
	{
		List<Point3d> pts = new ArrayList<>();
		int n = curve.isLinear() ? 1 : CURVE_PIECES;
		for (int m = 0; m <= n; m++)
			pts.add(curve.get((double) m / n));
		return pts;
	}

	/** The point of the edge nearest p; only the edge's ends if it may not be split. */
	private static Point3d nearestPoint(Edge edge, List<Point3d> pts, Point3d p, boolean canSplit)
	{
		if (!canSplit)
			return new Point3d(edge.v1.loc.distance(p) <= edge.v2.loc.distance(p) ? edge.v1.loc : edge.v2.loc);
		Point3d best = null;
		double bestDist = Double.POSITIVE_INFINITY;
		for (int m = 0; m + 1 < pts.size(); m++)
		{
			Point3d q = nearestOnSegment(pts.get(m), pts.get(m + 1), p);
			double d = q.distance(p);
			if (d < bestDist)
			{
				bestDist = d;
				best = q;
			}
		}
		return best;
	}

	private static Point3d nearestOnSegment(Point3d a, Point3d b, Point3d p)
	{
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		double lenSq = dx * dx + dy * dy + dz * dz;
		// A zero-length segment returns a.
		double t = lenSq <= 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / lenSq;
		t = Math.max(0, Math.min(1, t));
		return new Point3d(a.x + dx * t, a.y + dy * t, a.z + dz * t);
	}

	/**
	 * Whether the line p-q crosses a boundary edge away from its own ends (in plan, xy). Edges the
	 * classifier calls internal may be crossed.
	 */
	private static boolean crossesBoundary(Point3d p, Point3d q, List<Edge> boundary, Map<Edge, List<Point3d>> pieces,
		IEdgeClassifier ecfr)
	{
		for (Edge edge : boundary)
		{
			if (ecfr.isInternal(edge))
				continue;
			List<Point3d> pts = pieces.get(edge);
			for (int m = 0; m + 1 < pts.size(); m++)
			{
				if (segmentsCross(p, q, pts.get(m), pts.get(m + 1)))
					return true;
			}
		}
		return false;
	}

	/** Proper crossing of two segments in the xy plane (touching at an end does not count). */
	private static boolean segmentsCross(Point3d a, Point3d b, Point3d c, Point3d d)
	{
		double rx = b.x - a.x, ry = b.y - a.y;
		double sx = d.x - c.x, sy = d.y - c.y;
		double denom = rx * sy - ry * sx;
		// Parallel and collinear segments never count as crossing.
		if (Math.abs(denom) < 1e-12)
			return false;
		double qx = c.x - a.x, qy = c.y - a.y;
		double t = (qx * sy - qy * sx) / denom;
		double u = (qx * ry - qy * rx) / denom;
		double lenR = Math.hypot(rx, ry), lenS = Math.hypot(sx, sy);
		// TOL is turned into each segment's parameter, so meeting within TOL of an end is not a
		// crossing. This lets a closing line end on a boundary edge.
		double tt = lenR > 0 ? TOL / lenR : 0, tu = lenS > 0 ? TOL / lenS : 0;
		return t > tt && t < 1 - tt && u > tu && u < 1 - tu;
	}

	private static Point3d midpoint(Point3d a, Point3d b)
	{
		return new Point3d((a.x + b.x) * 0.5, (a.y + b.y) * 0.5, (a.z + b.z) * 0.5);
	}

	/** Whether the same gap was already closed from its other side. */
	private static boolean isDuplicate(List<List<Point3d>> lines, Point3d p, Point3d q)
	{
		for (List<Point3d> line : lines)
		{
			Point3d a = line.get(0), b = line.get(line.size() - 1);
			// Either orientation matches, since the other side reports the line reversed.
			if ((a.distance(q) <= TOL && b.distance(p) <= TOL) || (a.distance(p) <= TOL && b.distance(q) <= TOL))
				return true;
		}
		return false;
	}
}
