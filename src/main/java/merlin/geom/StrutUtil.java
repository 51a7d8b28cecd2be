package merlin.geom;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.LineSeg;

/**
 * Outlines of struts: the stretch of a door along a wall edge, and the strip of a corridor or
 * stair between two edges. Edge parameters run from 0 at p1 to 1 at p2.
 */
public final class StrutUtil
{
	/**
	 * Parameters within this distance outside [0, 1] are still accepted, and stretches or edges no
	 * longer than it count as having no length.
	 */
	private static final double TOL = 1e-6;

	private StrutUtil()
	{
	}

	/** Where a strut sits on an edge: the parameter of its middle and its width (model units). */
	public static class StrutParam
	{
		public final double t;
		public final double width;

		public StrutParam(double t, double width)
		{
			this.t = t;
			this.width = width;
		}
	}

	/**
	 * The stretch of the edge taken by a strut, moved along the edge as needed to stay on it and
	 * cut to the edge length if wider.
	 * 
	 * @return the strut's two end points along the edge, or null for a zero-length edge
	 */
	public static Point3d[] calcStrutBoundary(LineSeg edge, StrutParam param)
	{
		double len = edge.length();
		if (len <= TOL)
			return null;
		// Half the strut width as a fraction of the edge, with the width capped at the edge
		// length. For an edge of 4 and a width of 1, half is 0.125. For a width of 6, half is 0.5
		// and the strut covers the whole edge.
		double half = Math.min(param.width, len) / len * 0.5;
		// The middle is held within [half, 1 - half] so both ends stay on the edge. For example, t
		// = 0.05 with half 0.125 moves the strut to cover 0 to 0.25.
		double mid = Math.max(half, Math.min(1 - half, param.t));
		return new Point3d[] {Util3D.linesegPoint(edge.p1, edge.p2, mid - half),
			Util3D.linesegPoint(edge.p1, edge.p2, mid + half)};
	}

	/**
	 * A strip between given stretches of two edges: [t1a, t1b] of edge1 and [t2a, t2b] of edge2.
	 * 
	 * @return the four corners: edge1 at t1a and t1b, then the edge2 end nearer the second corner
	 *         and the other, so the outline does not cross itself; null if a parameter is off its
	 *         edge or a stretch has no length
	 */
	public static Point3d[] calcStrutBoundaryFull(LineSeg edge1, LineSeg edge2, double t1a, double t1b, double t2a, double t2b)
	{
		for (double t : new double[] {t1a, t1b, t2a, t2b})
		{
			if (t < -TOL || t > 1 + TOL)
				return null;
		}
		// Parameters that passed the check but lie just outside [0, 1] are clamped onto the edge.
		Point3d p0 = Util3D.linesegPoint(edge1.p1, edge1.p2, clamp(t1a));
		Point3d p1 = Util3D.linesegPoint(edge1.p1, edge1.p2, clamp(t1b));
		Point3d q0 = Util3D.linesegPoint(edge2.p1, edge2.p2, clamp(t2a));
		Point3d q1 = Util3D.linesegPoint(edge2.p1, edge2.p2, clamp(t2b));
		if (p0.distance(p1) <= TOL || q0.distance(q1) <= TOL)
			return null;
		// The code keeps whichever pairing of edge1 ends with edge2 ends gives the shorter total
		// length of the two joining sides. That is the pairing whose sides do not cross.
		if (p1.distance(q0) + p0.distance(q1) < p1.distance(q1) + p0.distance(q0))
			return new Point3d[] {p0, p1, q0, q1};
		return new Point3d[] {p0, p1, q1, q0};
	}

	private static double clamp(double t)
	{
		return Math.max(0, Math.min(1, t));
	}
}
