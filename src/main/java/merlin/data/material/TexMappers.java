package merlin.data.material;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IElemSource;

/**
 * Makers of texture coordinates for geometry that has none of its own.
 */
public final class TexMappers
{
	private TexMappers()
	{
	}

	/**
	 * Planar texture coordinates: each vertex of a primitive is projected on the coordinate plane
	 * the primitive faces most (xy, yz or xz), measured from the origin in model units. The
	 * renderer divides them by the material's texture size, so the texture repeats every size.
	 */
	public static IElemSource<Point2d> newPlanarCoordMapper(Point3d origin)
	{
		return new PlanarCoordMapper(origin);
	}

	private static class PlanarCoordMapper implements IElemSource<Point2d>
	{
		private static final long serialVersionUID = 1L;

		private final Point3d d_origin;

		PlanarCoordMapper(Point3d origin)
		{
			// The origin is copied, so later changes to the caller's point do not move the
			// mapping.
			d_origin = new Point3d(origin);
		}

		@Override
		public Point2d get(int primIx, IPrimitive prim, int elemIx)
		{
			// A missing primitive or an index out of range gives (0, 0).
			if (prim == null)
				return new Point2d();
			Point3d[] pts = prim.getPoints();
			if (pts == null || elemIx < 0 || elemIx >= pts.length)
				return new Point2d();

			// Newell normal of the primitive chooses the projection plane
			Vector3d normal = new Vector3d();
			// E.g. triangle (0,0,0), (1,0,0), (0,1,0) gives normal (0, 0, 1), so it is projected
			// on xy.
			for (int i = 0; i < pts.length; i++)
			{
				Point3d a = pts[i], b = pts[(i + 1) % pts.length];
				normal.x += (a.y - b.y) * (a.z + b.z);
				normal.y += (a.z - b.z) * (a.x + b.x);
				normal.z += (a.x - b.x) * (a.y + b.y);
			}
			double ax = Math.abs(normal.x), ay = Math.abs(normal.y), az = Math.abs(normal.z);

			Point3d p = pts[elemIx];
			double dx = p.x - d_origin.x, dy = p.y - d_origin.y, dz = p.z - d_origin.z;
			// Ties go to xy first, then yz; a degenerate primitive with a zero normal maps to xy.
			if (az >= ax && az >= ay)
				return new Point2d(dx, dy);
			if (ax >= ay)
				return new Point2d(dy, dz);
			return new Point2d(dx, dz);
		}

		@Override
		public boolean equals(Object obj)
		{
			// Mappers are equal when their origins are equal.
			return obj instanceof PlanarCoordMapper && ((PlanarCoordMapper) obj).d_origin.equals(d_origin);
		}

		@Override
		public int hashCode()
		{
			return d_origin.hashCode();
		}
	}
}
