package merlin.mv;

import java.util.function.DoubleSupplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * The snap guides of the model view that are not model objects.
 */
public class Snappers
{
	private Snappers()
	{
	}

	/**
	 * The sketch grid: the points of a square grid in the horizontal working plane (the working
	 * height of the active floor). Picked points go to the grid point nearest where the pick ray
	 * crosses the plane.
	 */
	public static class GridSnapper implements ISnapConstraint, IPickable
	{
		/** Hits on a grid point are accepted within this angle (radians) of the ray. */
		private static final double PICK_ANGLE = 0.01;

		private final DoubleSupplier d_spacing;
		private final DoubleSupplier d_z;

		/**
		 * @param spacing gives the grid spacing in meters (0 or less: no grid, points stay where
		 *        the ray crosses the plane)
		 * @param z gives the height of the grid plane in meters
		 */
		public GridSnapper(DoubleSupplier spacing, DoubleSupplier z)
		{
			d_spacing = spacing;
			d_z = z;
		}

		public double getSpacing()
		{
			return d_spacing.getAsDouble();
		}

		public double getZ()
		{
			return d_z.getAsDouble();
		}

		/** @return the grid point nearest p (in the grid plane) */
		public Point3d snap(Point3d p)
		{
			double s = getSpacing();
			// The negated test also catches a NaN spacing, so the point stays where the ray
			// crosses the plane instead of becoming NaN.
			if (!(s > 0))
				return new Point3d(p.x, p.y, getZ());
			// Each coordinate goes to the nearest multiple of the spacing. With spacing 0.5, x =
			// 1.3 gives round(2.6) = 3, so 1.5. Math.round rounds halves up, so x = -0.25 gives
			// round(-0.5) = 0.
			return new Point3d(Math.round(p.x / s) * s, Math.round(p.y / s) * s, getZ());
		}

		/** @return the ray parameter where the ray crosses the grid plane, or NaN */
		private double crossPlane(Point3d rayBegin, Vector3d rayDirN)
		{
			// A ray (almost) parallel to the grid plane never crosses it.
			if (Math.abs(rayDirN.z) < 1e-12)
				return Double.NaN;
			double t = (getZ() - rayBegin.z) / rayDirN.z;
			// A crossing behind the ray start is not a hit.
			return t >= 0 ? t : Double.NaN;
		}

		@Override
		public IsectInfo intersect(Point3d rayBegin, Vector3d rayDirN)
		{
			double t = crossPlane(rayBegin, rayDirN);
			if (Double.isNaN(t))
				return null;
			Point3d onPlane = new Point3d(rayDirN);
			onPlane.scaleAdd(t, rayBegin);
			Point3d p = snap(onPlane);
			// The distance is measured to the snapped grid point, not to where the ray crosses the
			// plane.
			return new IsectInfo(this, p, GeomType.VERTEX, -1, new Vector3d(0, 0, 1), p.distance(rayBegin));
		}

		/** Hits on model objects are kept; hits on the grid plane go to the nearest grid point. */
		@Override
		public IsectInfo constrain(IsectInfo snap)
		{
			// Only hits this grid made are moved. Hits on other objects keep their point.
			if (snap.obj == this)
				return snap.moveTo(snap(snap.isectPoint), this);
			return snap;
		}

		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
			double maxDist, ITest<AABox> tester, IDisplayProps dprops)
		{
			if (filter != null && !filter.accept(this, GeomType.VERTEX))
				return;
			IsectInfo hit = intersect(rayBegin, rayDirN);
			if (hit == null || hit.dist > maxDist)
				return;
			// the grid point counts only when the ray passes close to it
			Vector3d v = new Vector3d();
			v.sub(hit.isectPoint, rayBegin);
			// This is the ray parameter of the ray point nearest the grid point. It is clamped at
			// 0, so a grid point behind the ray start is measured from the start.
			double t = Math.max(0, v.dot(rayDirN));
			Point3d nearest = new Point3d(rayDirN);
			nearest.scaleAdd(t, rayBegin);
			// The tolerance grows with distance, as an angle would. At t = 10 m, a grid point
			// within 0.1 m of the ray counts. The 1e-9 floor keeps a point at the ray start
			// pickable.
			if (nearest.distance(hit.isectPoint) <= Math.max(1e-9, PICK_ANGLE * t))
				isects.addInfinite(this, hit.isectPoint, GeomType.VERTEX, null);
		}

		/** The grid has no extent, so a region pick never selects it. */
		@Override
		public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dprops)
		{
		}
	}
}
