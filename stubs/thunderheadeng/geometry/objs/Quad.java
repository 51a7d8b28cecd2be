// Replacement for the maker's library class thunderheadeng.geometry.objs.Quad (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.Objects;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A four-cornered face p1, p2, p3, p4 (split along p1-p3 when triangulated). */
public class Quad extends APrimitive implements IPolygon
{
    private static final long serialVersionUID = 1L;

    public final Point3d p1;
    public final Point3d p2;
    public final Point3d p3;
    public final Point3d p4;

    public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
    {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }

    @Override
    public byte getPrimType()
    {
        return PRIM_FACE;
    }

    /** Corner m (0 to 3). */
    public Point3d getPoint(int m)
    {
        switch (m) {
            case 0: return p1;
            case 1: return p2;
            case 2: return p3;
            case 3: return p4;
            default: throw new IndexOutOfBoundsException("quad corner " + m);
        }
    }

    @Override
    public Point3d[] getPoints()
    {
        return new Point3d[] { p1, p2, p3, p4 };
    }

    @Override
    public int getNumLoops()
    {
        return 1;
    }

    @Override
    public int getNumPoints(int loop)
    {
        return loop == 0 ? 4 : 0;
    }

    @Override
    public Point3d getPoint(int loop, int ix)
    {
        if (loop != 0) throw new IndexOutOfBoundsException("quad loop " + loop);
        return getPoint(ix);
    }

    @Override
    public Mesh triangulate(double error)
    {
        // split along the diagonal that keeps both triangles turning the same way (concave quads)
        Point3d[] pts = getPoints();
        javax.vecmath.Vector3d n = PolyUtil.getNormal(pts);
        javax.vecmath.Vector3d t1 = Picking.triNormal(p1, p2, p3), t2 = Picking.triNormal(p1, p3, p4);
        if (t1.dot(n) < 0 || t2.dot(n) < 0) {
            return new Mesh(pts, new int[] { 0, 1, 3, 1, 2, 3 }, Mesh.TRIANGLES);
        }
        return new Mesh(pts, new int[] { 0, 1, 2, 0, 2, 3 }, Mesh.TRIANGLES);
    }

    @Override
    public Quad transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) return this;
        return new Quad(ti.transform(p1), ti.transform(p2), ti.transform(p3), ti.transform(p4));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || obj.getClass() != getClass()) return false;
        Quad q = (Quad) obj;
        return q.p1.equals(p1) && q.p2.equals(p2) && q.p3.equals(p3) && q.p4.equals(p4);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(p1, p2, p3, p4);
    }

    @Override
    public String toString()
    {
        return "Quad[" + p1 + ", " + p2 + ", " + p3 + ", " + p4 + "]";
    }
}
