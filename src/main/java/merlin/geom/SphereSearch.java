package merlin.geom;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * A spherical search region for spatial searches: boxes are classified against the sphere.
 */
public class SphereSearch implements ITest<AABox>
{
	private final Point3d d_center;
	private final double d_radius;

	public SphereSearch(Point3d center, double radius)
	{
		// The center is copied, so the caller's point may change afterwards.
		d_center = new Point3d(center);
		d_radius = radius;
	}

	/** @return the box around the sphere */
	public AABox getBounds()
	{
		return new AABox(new Point3d(d_center.x - d_radius, d_center.y - d_radius, d_center.z - d_radius),
			new Point3d(d_center.x + d_radius, d_center.y + d_radius, d_center.z + d_radius));
	}

	/**
	 * OUTSIDE when the box's nearest point is farther than the radius from the center, INSIDE when
	 * its farthest corner is within the radius, otherwise INTERSECTS.
	 */
	@Override
	public Containment test(AABox bounds)
	{
		// Boxes that are not valid are never found.
		if (bounds == null || !bounds.isValid())
			return Containment.OUTSIDE;
		double r2 = d_radius * d_radius;
		// Squared distance to the box's nearest point. Comparing squares avoids a square root.
		double near = sq(axisDist(d_center.x, bounds.getMinX(), bounds.getMaxX()))
			+ sq(axisDist(d_center.y, bounds.getMinY(), bounds.getMaxY()))
			+ sq(axisDist(d_center.z, bounds.getMinZ(), bounds.getMaxZ()));
		if (near > r2)
			return Containment.OUTSIDE;
		// For each axis the farther face is taken, which gives the farthest corner. With center at
		// the origin, radius 2 and box x in [1, 3], y and z 0, near is 1 and far is 9, so the
		// result is INTERSECTS.
		double far = sq(Math.max(Math.abs(d_center.x - bounds.getMinX()), Math.abs(d_center.x - bounds.getMaxX())))
			+ sq(Math.max(Math.abs(d_center.y - bounds.getMinY()), Math.abs(d_center.y - bounds.getMaxY())))
			+ sq(Math.max(Math.abs(d_center.z - bounds.getMinZ()), Math.abs(d_center.z - bounds.getMaxZ())));
		return far <= r2 ? Containment.INSIDE : Containment.INTERSECTS;
	}

	/** @return the distance from v to the range [min, max] (0 inside it) */
	private static double axisDist(double v, double min, double max)
	{
		if (v < min)
			return min - v;
		if (v > max)
			return v - max;
		return 0;
	}

	private static double sq(double v)
	{
		return v * v;
	}
}
