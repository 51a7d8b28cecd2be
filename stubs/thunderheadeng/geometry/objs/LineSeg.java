// Replacement for the maker's library class thunderheadeng.geometry.objs.LineSeg (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A straight line segment from p1 (t = 0) to p2 (t = 1). */
public class LineSeg extends APrimitive implements ICurve
{
    private static final long serialVersionUID = 1L;

    public final Point3d p1;
    public final Point3d p2;

    public LineSeg(Point3d p1, Point3d p2)
    {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public byte getPrimType()
    {
        return PRIM_CURVE;
    }

    @Override
    public Point3d[] getPoints()
    {
        return new Point3d[] { p1, p2 };
    }

    public Point3d getPoint(double t)
    {
        return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
    }

    /** The point at parameter t (0 at p1, 1 at p2). */
    public Point3d evaluate(double t)
    {
        return getPoint(t);
    }

    /** Length of the segment. */
    public double length()
    {
        return p1.distance(p2);
    }

    public Vector3d getTangent(double t, Orient orient, boolean normalize)
    {
        Vector3d v = new Vector3d();
        v.sub(p2, p1);
        if (orient == Orient.NEGATIVE) v.negate();
        if (normalize && v.lengthSquared() > 0) v.normalize();
        return v;
    }

    @Override
    public Mesh getSegments(double error)
    {
        return new Mesh(new Point3d[] { p1, p2 }, new int[] { 0, 1 }, Mesh.LINES);
    }

    @Override
    public Point3d project(Point3d p, double tol)
    {
        double dx = p2.x - p1.x, dy = p2.y - p1.y, dz = p2.z - p1.z;
        double lenSq = dx * dx + dy * dy + dz * dz;
        if (lenSq == 0) return new Point3d(p1);
        double t = ((p.x - p1.x) * dx + (p.y - p1.y) * dy + (p.z - p1.z) * dz) / lenSq;
        return getPoint(Math.max(0, Math.min(1, t)));
    }

    @Override
    public LineSeg transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) return this;
        return new LineSeg(ti.transform(p1), ti.transform(p2));
    }

    @Override
    public LineSeg optimize(IPointOptimizer pointOptimizer)
    {
        Point3d a = (Point3d) pointOptimizer.getExisting(p1), b = (Point3d) pointOptimizer.getExisting(p2);
        return a == p1 && b == p2 ? this : new LineSeg(a, b);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || obj.getClass() != getClass()) return false;
        LineSeg ls = (LineSeg) obj;
        return ls.p1.equals(p1) && ls.p2.equals(p2);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString()
    {
        return "LineSeg[" + p1 + ", " + p2 + "]";
    }
}
