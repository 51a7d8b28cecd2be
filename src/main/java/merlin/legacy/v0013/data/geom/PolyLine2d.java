package merlin.legacy.v0013.data.geom;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyLine;

/**
 * Old connected line segments in a plane; a closed one returns to its first point.
 */
public class PolyLine2d extends PlanarGeom {
	static final long serialVersionUID = 1L;

	private Point2d[] d_pts;
	private boolean d_closed;

	@Override
	protected IGeom toGeom() {
		// Closing happens after the points are mapped to world, using PolyLine3d's rule for
		// repeating the first point.
		return new PolyLine(PolyLine3d.close(toWorld(d_pts), d_closed));
	}
}
