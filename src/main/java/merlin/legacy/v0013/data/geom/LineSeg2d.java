package merlin.legacy.v0013.data.geom;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;

/**
 * Old line segment in a plane.
 */
public class LineSeg2d extends PlanarGeom {
	static final long serialVersionUID = 1L;

	private Point2d d_p1;
	private Point2d d_p2;

	@Override
	protected IGeom toGeom() {
		// Both ends go through the same plane transform, so the segment lies in that plane in
		// world coordinates.
		return new LineSeg(toWorld(d_p1), toWorld(d_p2));
	}
}
