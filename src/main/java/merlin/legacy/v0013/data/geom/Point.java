package merlin.legacy.v0013.data.geom;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IGeom;

/**
 * Old single point.
 */
public class Point extends Geom3D {
	static final long serialVersionUID = 1L;

	private Point3d d_loc;

	@Override
	protected IGeom toGeom() {
		// Fully qualified because this class is itself named Point.
		return new thunderheadeng.geometry.objs.Point(toWorld(d_loc));
	}
}
