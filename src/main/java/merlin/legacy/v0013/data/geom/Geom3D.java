package merlin.legacy.v0013.data.geom;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * Old geometry given by 3d points, optionally placed by a local to world transform.
 */
public abstract class Geom3D extends AGeom {
	static final long serialVersionUID = 1L;

	/** Local to world transform; null for points already in world coordinates. */
	private Matrix4d d_lwXform;

	/**
	 * @return the world location of the local point p (a new point)
	 */
	protected Point3d toWorld(Point3d p) {
		// p is copied first, so the transform never changes the saved point.
		Point3d w = new Point3d(p);
		if (d_lwXform != null)
			d_lwXform.transform(w);
		return w;
	}

	/**
	 * The result has the same length and order as pts.
	 */
	protected Point3d[] toWorld(Point3d[] pts) {
		Point3d[] w = new Point3d[pts.length];
		for (int i = 0; i < pts.length; i++)
			w[i] = toWorld(pts[i]);
		return w;
	}
}
