package merlin.legacy.v0013.data.geom;

import java.util.Arrays;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyLine;

/**
 * Old connected 3d line segments; a closed one returns to its first point.
 */
public class PolyLine3d extends Geom3D {
	static final long serialVersionUID = 1L;

	private Point3d[] d_pts;
	private boolean d_closed;

	@Override
	protected IGeom toGeom() {
		return new PolyLine(close(toWorld(d_pts), d_closed));
	}

	/**
	 * @return pts, with its first point repeated at the end when closed (and not repeated yet)
	 */
	static Point3d[] close(Point3d[] pts, boolean closed) {
		// Fewer than two points, or a loop already ending at its start, stay unchanged. For
		// example, closed A, B, C becomes A, B, C, A.
		if (!closed || pts.length < 2 || pts[0].equals(pts[pts.length - 1]))
			return pts;
		Point3d[] closedPts = Arrays.copyOf(pts, pts.length + 1);
		// Holds a copy of the first point, not the same object.
		closedPts[pts.length] = new Point3d(pts[0]);
		return closedPts;
	}
}
