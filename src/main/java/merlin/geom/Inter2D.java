package merlin.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import thunderheadeng.geometry.IParametric2D;

/**
 * Intersection and angle helpers in the xy plane.
 */
public final class Inter2D
{
	/** Number of pieces a curved boundary is divided into. */
	private static final int CURVE_PIECES = 32;

	private Inter2D()
	{
	}

	/**
	 * @return the angle (radians, -PI to PI, counterclockwise positive) at center from the
	 *         direction to ref to the direction to p, measured in the xy plane
	 */
	public static double getAngle(Point3d center, Point3d ref, Point3d p)
	{
		double ax = ref.x - center.x, ay = ref.y - center.y;
		double bx = p.x - center.x, by = p.y - center.y;
		double cross = ax * by - ay * bx;
		double dot = ax * bx + ay * by;
		// This is the signed angle from cross and dot. With ref at (1,0) and p at (0,1) relative
		// to center, it is PI/2.
		return Math.atan2(cross, dot);
	}

	/**
	 * Cuts the line start + t * dir at the polygon boundary and keeps the pieces inside the
	 * polygon (even-odd rule, so holes are outside).
	 * 
	 * @param poly the boundary curves; together they form closed loops
	 * @return the parameter intervals {t0, t1} (t0 <= t1) of the line inside the polygon, in
	 *         increasing order
	 */
	public static List<double[]> trimLineToPoly(List<? extends IParametric2D> poly, Point2d start, Vector2d dir, double tol)
	{
		List<Point2d[]> segs = toSegments(poly);
		double dirLen = dir.length();
		// No boundary or a zero direction gives no intervals.
		if (segs.isEmpty() || dirLen == 0)
			return Collections.emptyList();

		// parameters where the line crosses or touches the boundary
		List<Double> ts = new ArrayList<>();
		for (Point2d[] seg : segs)
		{
			double ex = seg[1].x - seg[0].x, ey = seg[1].y - seg[0].y;
			double denom = dir.x * ey - dir.y * ex;
			double wx = seg[0].x - start.x, wy = seg[0].y - start.y;
			// A near-zero denominator means the segment is parallel to the line. Dividing by it
			// would blow up t and s.
			if (Math.abs(denom) < 1e-15)
			{
				// parallel: only a collinear segment touches the line, at both its ends
				if (Math.abs(wx * dir.y - wy * dir.x) / dirLen <= tol)
				{
					// The ends are projected on the line; dividing by |dir|^2 gives t in units of
					// dir.
					ts.add((wx * dir.x + wy * dir.y) / (dirLen * dirLen));
					ts.add(((seg[1].x - start.x) * dir.x + (seg[1].y - start.y) * dir.y) / (dirLen * dirLen));
				}
				continue;
			}
			double t = (wx * ey - wy * ex) / denom;
			double s = (wx * dir.y - wy * dir.x) / denom;
			double segLen = Math.hypot(ex, ey);
			// tol is a length, so it is turned into a segment parameter. This lets hits just past
			// a segment end still count. A zero-length segment gets no slack.
			double stol = segLen > 0 ? tol / segLen : 0;
			if (s >= -stol && s <= 1 + stol)
				ts.add(t);
		}
		Collections.sort(ts);

		List<double[]> result = new ArrayList<>();
		// Neighbouring crossings bound each candidate interval, and the midpoint test decides
		// whether it is inside. A vertex hit by two segments gives equal t values, skipped just
		// below.
		for (int m = 0; m + 1 < ts.size(); m++)
		{
			double t0 = ts.get(m), t1 = ts.get(m + 1);
			if (t1 - t0 <= 0)
				continue;
			double mid = (t0 + t1) * 0.5;
			Point2d p = new Point2d(start.x + dir.x * mid, start.y + dir.y * mid);
			if (!isInside(segs, p))
				continue;
			// join with the previous interval when they meet
			if (!result.isEmpty() && Math.abs(result.get(result.size() - 1)[1] - t0) * dirLen <= tol)
				result.get(result.size() - 1)[1] = t1;
			else
				result.add(new double[] {t0, t1});
		}
		return result;
	}

	/** The boundary as straight pieces; curved parts are divided evenly. */
	private static List<Point2d[]> toSegments(List<? extends IParametric2D> poly)
	{
		List<Point2d[]> segs = new ArrayList<>();
		for (IParametric2D curve : poly)
		{
			// Curves are replaced by chords, so crossings and inside tests follow the chords, not
			// the true curve.
			int pieces = curve.isLinear() ? 1 : CURVE_PIECES;
			Point2d prev = curve.get(0);
			for (int m = 1; m <= pieces; m++)
			{
				Point2d next = curve.get((double) m / pieces);
				segs.add(new Point2d[] {prev, next});
				prev = next;
			}
		}
		return segs;
	}

	/** Even-odd test of p against the closed boundary pieces. */
	private static boolean isInside(List<Point2d[]> segs, Point2d p)
	{
		boolean inside = false;
		for (Point2d[] seg : segs)
		{
			Point2d a = seg[0], b = seg[1];
			// The half-open comparison counts a vertex on the ray once. It also skips horizontal
			// segments, so the division below never divides by zero.
			if ((a.y > p.y) != (b.y > p.y))
			{
				double x = a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y);
				// The ray runs from p toward +x.
				if (x > p.x)
					inside = !inside;
			}
		}
		return inside;
	}
}
