package merlin.legacy.v0015.data;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.LineSeg;

/**
 * Boundary of the old stairs: a strut of a given width joining two attached edges at the same
 * relative location on both.
 */
public class StrutUtil {

	/** Edges shorter than this can not carry a strut. */
	private static final double MIN_LENGTH = 1e-9;

	/**
	 * Builds the four corners of the strut centered at parameter edgeT of both edges (0 at p1 and 1
	 * at p2 of edge1, and at the matching ends of edge2). Corners 0-1 lie on edge1 and corners 2-3
	 * on edge2, going around the strut, so the segments (0, 1) and (2, 3) are the strut's ends.
	 * The width is clamped to each edge's length and the strut is moved along an edge as needed to
	 * stay on it.
	 * 
	 * @return the corners, or null if an edge has no length
	 */
	public static Point3d[] calcStrutBoundary(LineSeg edge1, LineSeg edge2, double edgeT, double width) {
		Vector3d dir1 = new Vector3d();
		dir1.sub(edge1.p2, edge1.p1);
		Vector3d dir2 = new Vector3d();
		dir2.sub(edge2.p2, edge2.p1);
		// Both edges need a length, since strutEnd divides by it.
		if (dir1.length() < MIN_LENGTH || dir2.length() < MIN_LENGTH)
			return null;

		// the parameter is measured from the same side on both edges, so it is mirrored on an
		// edge pointing the other way
		boolean sameWay = dir1.dot(dir2) >= 0;
		Point3d[] end1 = strutEnd(edge1, edgeT, width);
		Point3d[] end2 = strutEnd(edge2, sameWay ? edgeT : 1.0 - edgeT, width);

		// go around: along edge1, across to edge2, back along edge2
		return sameWay
				? new Point3d[] { end1[0], end1[1], end2[1], end2[0] }
				: new Point3d[] { end1[0], end1[1], end2[0], end2[1] };
	}

	/**
	 * @return the two points of edge, in the edge's direction, where a strut of the given width
	 *         centered at parameter t meets it
	 */
	private static Point3d[] strutEnd(LineSeg edge, double t, double width) {
		double length = edge.p1.distance(edge.p2);
		// Width is kept in 0..length, so a strut wider than the edge covers all of it.
		double half = 0.5 * Math.min(Math.max(width, 0.0), length);
		// The center is clamped to [half, length - half] so both points stay on the edge. For
		// example, length 10, width 4 and t 0.95 give center 8 and points at 6 and 10.
		double center = Math.max(half, Math.min(length - half, t * length));
		return new Point3d[] { edge.getPoint((center - half) / length), edge.getPoint((center + half) / length) };
	}
}
