package merlin.legacy.v0013.data.geom;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Old geometry drawn in a plane: 2d coordinates in the plane's local x-y, placed by a local to
 * world transform (the x-y plane at z = 0 when none was saved).
 */
public abstract class PlanarGeom extends AGeom {
	static final long serialVersionUID = 1L;

	private Matrix4d d_lwXform;

	/**
	 * @return the local to world transform of the plane (a copy)
	 */
	protected Matrix4d getLWXform() {
		// A fresh identity is returned when none was saved, and a copy otherwise, so callers may
		// change the result.
		if (d_lwXform == null) {
			Matrix4d identity = new Matrix4d();
			identity.setIdentity();
			return identity;
		}
		return new Matrix4d(d_lwXform);
	}

	/**
	 * @return the world location of the point p of the plane
	 */
	protected Point3d toWorld(Point2d p) {
		// Points of the plane lie at local z = 0.
		Point3d w = new Point3d(p.x, p.y, 0.0);
		if (d_lwXform != null)
			d_lwXform.transform(w);
		return w;
	}

	protected Point3d[] toWorld(Point2d[] pts) {
		Point3d[] w = new Point3d[pts.length];
		for (int i = 0; i < pts.length; i++)
			w[i] = toWorld(pts[i]);
		return w;
	}
}
