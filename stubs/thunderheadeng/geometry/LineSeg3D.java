// Replacement for the maker's library class thunderheadeng.geometry.LineSeg3D (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A straight segment in 3D from p1 (t = 0) to p2 (t = 1). Two segments are equal when they join
 * the same two points, in either direction.
 */
public class LineSeg3D implements IParametric3D
{
    private static final long serialVersionUID = 1L;

    public final Point3d p1;
    public final Point3d p2;

    public LineSeg3D(Point3d p1, Point3d p2)
    {
        this.p1 = new Point3d(p1);
        this.p2 = new Point3d(p2);
    }

    @Override
    public Point3d get(double t)
    {
        return Util3D.linesegPoint(p1, p2, t);
    }

    @Override
    public Vector3d getTangent(double t)
    {
        return Util3D.vector(p1, p2);
    }

    /** @return a new point halfway between the ends */
    public Point3d getMidpoint()
    {
        return new Point3d((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
    }

    @Override
    public boolean isLinear()
    {
        return true;
    }

    @Override
    public double length()
    {
        return p1.distance(p2);
    }

    @Override
    public double getClosestT(Point3d p)
    {
        return Inter3D.nearestTOnLineSeg(p1, p2, p);
    }

    @Override
    public LineSeg3D reverse()
    {
        return new LineSeg3D(p2, p1);
    }

    @Override
    public LineSeg2D projectToPlane(Plane3d plane, Matrix4d wlXform)
    {
        Point3d a = Util3D.xform(wlXform, p1), b = Util3D.xform(wlXform, p2);
        return new LineSeg2D(new Point2d(a.x, a.y), new Point2d(b.x, b.y));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof LineSeg3D)) return false;
        LineSeg3D o = (LineSeg3D) obj;
        return (p1.equals(o.p1) && p2.equals(o.p2)) || (p1.equals(o.p2) && p2.equals(o.p1));
    }

    @Override
    public int hashCode()
    {
        return p1.hashCode() + p2.hashCode();
    }

    @Override
    public String toString()
    {
        return "LineSeg3D[" + p1 + " - " + p2 + "]";
    }
}
