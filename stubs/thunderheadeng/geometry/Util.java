// Replacement for the maker's library class thunderheadeng.geometry.Util (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** Matrix builders, plane frames and unit conversions. */
public final class Util
{
    public static final double METERS_PER_INCH = 0.0254;
    public static final double METERS_PER_FOOT = 0.3048;

    private Util()
    {
    }

    public static double inchesToMeters(double inches)
    {
        return inches * METERS_PER_INCH;
    }

    public static double feetToMeters(double feet)
    {
        return feet * METERS_PER_FOOT;
    }

    /** A matrix translating by (x, y, z). */
    public static Matrix4d translateMat(double x, double y, double z)
    {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.m03 = x;
        m.m13 = y;
        m.m23 = z;
        return m;
    }

    /** A matrix rotating by angle (radians, right hand rule) about the axis (x, y, z). */
    public static Matrix4d rotMat(double x, double y, double z, double angle)
    {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        Vector3d axis = new Vector3d(x, y, z);
        double len = axis.length();
        if (len == 0) return m;
        m.set(new AxisAngle4d(x / len, y / len, z / len, angle));
        return m;
    }

    /** A matrix scaling each axis by the given factor. */
    public static Matrix4d scaleMat(double sx, double sy, double sz)
    {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.m00 = sx;
        m.m11 = sy;
        m.m22 = sz;
        return m;
    }

    /**
     * The local frame of a plane: local z is the plane normal, local x and y lie in the plane, and
     * the local origin is the point of the plane nearest the world origin. The matrix maps local
     * coordinates to world coordinates.
     */
    public static Matrix4d getLocalToWorldXform(Plane3d plane)
    {
        Vector3d z = plane.getNormal();
        if (z.lengthSquared() == 0) z = new Vector3d(0, 0, 1);
        z.normalize();
        Vector3d x = Util3D.anyPerpendicular(z);
        Vector3d y = new Vector3d();
        y.cross(z, x);
        Vector3d o = new Vector3d(z);
        o.scale(-plane.w);
        return new Matrix4d(x.x, y.x, z.x, o.x,
                x.y, y.y, z.y, o.y,
                x.z, y.z, z.z, o.z,
                0, 0, 0, 1);
    }

    /** The inverse of {@link #getLocalToWorldXform(Plane3d)}: world points to plane coordinates. */
    public static Matrix4d getWorldToLocalXform(Plane3d plane)
    {
        Matrix4d m = getLocalToWorldXform(plane);
        m.invert();
        return m;
    }
}
