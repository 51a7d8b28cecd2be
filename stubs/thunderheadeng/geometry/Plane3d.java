// Replacement for the maker's library class thunderheadeng.geometry.Plane3d (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * A plane x*X + y*Y + z*Z + w = 0 with a unit normal (x, y, z). Points with a positive signed
 * distance lie on the side the normal points to.
 */
public class Plane3d extends Vector4d
{
    private static final long serialVersionUID = 1L;

    /** The plane a*X + b*Y + c*Z + d = 0; the coefficients are scaled to a unit normal. */
    public Plane3d(double a, double b, double c, double d)
    {
        super(a, b, c, d);
        normalizePlane();
    }

    public Plane3d(Plane3d other)
    {
        super(other);
    }

    /** The plane through p with the given normal (normalized here). */
    public Plane3d(Vector3d normal, Point3d p)
    {
        super(normal.x, normal.y, normal.z, 0);
        normalizePlane();
        w = -(x * p.x + y * p.y + z * p.z);
    }

    /**
     * The best-fit plane of a polygon (Newell's method), through the polygon's average point. With
     * ccw true the normal points to the side from which the points run counter-clockwise, with
     * false to the other side. A degenerate polygon gives a zero normal; see {@link #isValid()}.
     */
    public Plane3d(boolean ccw, Point3d... points)
    {
        Vector3d n = Util3D.newellNormal(java.util.Arrays.asList(points));
        if (!ccw) n.negate();
        Point3d c = Util3D.average(java.util.Arrays.asList(points));
        set(n.x, n.y, n.z, 0);
        normalizePlane();
        w = -(x * c.x + y * c.y + z * c.z);
    }

    private void normalizePlane()
    {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len > 0) {
            x /= len;
            y /= len;
            z /= len;
            w /= len;
        }
    }

    /** True if the normal is not zero. */
    public boolean isValid()
    {
        return x != 0 || y != 0 || z != 0;
    }

    /** A copy of the unit normal. */
    public Vector3d getNormal()
    {
        return new Vector3d(x, y, z);
    }

    /** Signed distance from the plane; positive on the side of the normal. */
    public double distance(Tuple3d p)
    {
        return x * p.x + y * p.y + z * p.z + w;
    }

    /** The point of the plane nearest p. */
    public Point3d project(Tuple3d p)
    {
        double d = distance(p);
        return new Point3d(p.x - d * x, p.y - d * y, p.z - d * z);
    }

    /** A point of the plane (the one nearest the origin). */
    public Point3d getPoint()
    {
        return new Point3d(-w * x, -w * y, -w * z);
    }

    /** The same plane with the normal reversed. */
    public Plane3d flip()
    {
        Plane3d p = new Plane3d(this);
        p.negate();
        return p;
    }

    @Override
    public Plane3d clone()
    {
        return (Plane3d) super.clone();
    }
}
