package merlin.legacy.v0013.data.geom;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.NGon;

/**
 * Old convex polygon face in a plane, vertices in counterclockwise order.
 */
public class ConvexPoly extends PlanarGeom {
	static final long serialVersionUID = 1L;

	private Point2d[] d_verts;

	@Override
	protected IGeom toGeom() {
		// Vertices go to NGon in saved order, each mapped through the plane's transform.
		return new NGon(toWorld(d_verts));
	}
}
