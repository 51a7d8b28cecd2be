package merlin.geom;

import javax.measure.quantity.Acceleration;
import javax.measure.quantity.Angle;
import javax.measure.quantity.Area;
import javax.measure.quantity.Length;
import javax.measure.quantity.Velocity;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.LineSeg;

/**
 * The units model geometry is stored in, and helpers for placing things on model geometry.
 * Coordinates are in {@link #LENGTH_UNIT} and angles in {@link #ANGLE_UNIT}.
 */
public final class Geometry
{
	private Geometry()
	{
	}

	public static final Unit<Length> LENGTH_UNIT = SI.METER;
	public static final Unit<Angle> ANGLE_UNIT = SI.RADIAN;
	@SuppressWarnings("unchecked")
	public static final Unit<Area> AREA_UNIT = (Unit<Area>) LENGTH_UNIT.pow(2);
	@SuppressWarnings("unchecked")
	public static final Unit<Velocity> VEL_UNIT = (Unit<Velocity>) LENGTH_UNIT.divide(SI.SECOND);
	@SuppressWarnings("unchecked")
	public static final Unit<Acceleration> ACCEL_UNIT = (Unit<Acceleration>) VEL_UNIT.divide(SI.SECOND);

	/**
	 * A frame lying in the plane: its z axis is the plane normal, its origin the point of the plane
	 * nearest the world origin, and its x axis the world x axis projected on the plane (the world y
	 * axis for planes facing x).
	 * 
	 * @return the matrix taking frame coordinates to world coordinates
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d plane)
	{
		Vector3d z = Util3D.normalize(plane.getNormal());
		// When the normal is within about 25 degrees of world x, projecting world x on the plane
		// would give a short, unstable axis, so world y is used instead. For normal (1,0,0) the
		// frame x axis is (0,1,0) and y = z x x is (0,0,1).
		Vector3d ref = Math.abs(z.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		// remove the normal's part from the reference axis
		Vector3d x = new Vector3d(ref);
		// x = ref - (ref . z) z, the part of ref lying in the plane.
		x.scaleAdd(-ref.dot(z), z, x);
		x.normalize();
		Vector3d y = Util3D.cross(z, x);
		Point3d origin = plane.project(new Point3d());
		// The columns are the frame axes and origin, so frame point (u, v, 0) maps to origin + u x
		// + v y.
		return new Matrix4d(
			x.x, y.x, z.x, origin.x,
			x.y, y.y, z.y, origin.y,
			x.z, y.z, z.z, origin.z,
			0, 0, 0, 1);
	}

	/**
	 * Fits the span [t1, t2] of the edge (edge parameters, t2 may be below t1) into the range
	 * [tmin, tmax]. With shift, a span sticking out of the range is moved back into it, keeping its
	 * length; otherwise it is cut at the range ends.
	 * 
	 * @param minLength the least length (model units) the fitted span may have
	 * @return the fitted parameters in the order given, or null if the span cannot be fitted
	 */
	public static double[] getEdgeSegment(LineSeg edge, double t1, double t2, double tmin, double tmax,
		double minLength, boolean shift)
	{
		final double tol = 1e-9;
		double lo = Math.min(t1, t2), hi = Math.max(t1, t2);
		if (shift)
		{
			// With shift, a span longer than the range cannot be fitted.
			if (hi - lo > tmax - tmin + tol)
				return null;
			// For range [0, 1] and span [0.8, 1.3], shifting gives [0.5, 1.0].
			if (lo < tmin)
			{
				hi += tmin - lo;
				lo = tmin;
			}
			if (hi > tmax)
			{
				lo -= hi - tmax;
				hi = tmax;
			}
		}
		else
		{
			// A span wholly outside the range ends up with hi below lo and is rejected below.
			lo = Math.max(lo, tmin);
			hi = Math.min(hi, tmax);
		}
		// The parameter span times the edge length is compared with minLength. On a 4 m edge a
		// span of 0.25 is 1 m.
		if (hi - lo < -tol || (hi - lo) * edge.length() < minLength - tol)
			return null;
		// The result keeps the direction in which t1 and t2 were given.
		return t1 <= t2 ? new double[] {lo, hi} : new double[] {hi, lo};
	}
}
