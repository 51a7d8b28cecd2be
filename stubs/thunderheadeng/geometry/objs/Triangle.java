// Replacement for the maker's library class thunderheadeng.geometry.objs.Triangle (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.Objects;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A triangle face p1, p2, p3. */
public class Triangle extends APrimitive implements IPolygon
{
    private static final long serialVersionUID = 1L;

    public final Point3d p1;
    public final Point3d p2;
    public final Point3d p3;

    public Triangle(Point3d p1, Point3d p2, Point3d p3)
    {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    @Override
    public byte getPrimType()
    {
        return PRIM_FACE;
    }

    /** Corner m (0, 1 or 2). */
    public Point3d getPoint(int m)
    {
        switch (m) {
            case 0: return p1;
            case 1: return p2;
            case 2: return p3;
            default: throw new IndexOutOfBoundsException("triangle corner " + m);
        }
    }

    @Override
    public Point3d[] getPoints()
    {
        return new Point3d[] { p1, p2, p3 };
    }

    @Override
    public int getNumLoops()
    {
        return 1;
    }

    @Override
    public int getNumPoints(int loop)
    {
        return loop == 0 ? 3 : 0;
    }

    @Override
    public Point3d getPoint(int loop, int ix)
    {
        if (loop != 0) throw new IndexOutOfBoundsException("triangle loop " + loop);
        return getPoint(ix);
    }

    @Override
    public Mesh triangulate(double error)
    {
        return new Mesh(getPoints(), new int[] { 0, 1, 2 }, Mesh.TRIANGLES);
    }

    @Override
    public Triangle transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) return this;
        return new Triangle(ti.transform(p1), ti.transform(p2), ti.transform(p3));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || obj.getClass() != getClass()) return false;
        Triangle t = (Triangle) obj;
        return t.p1.equals(p1) && t.p2.equals(p2) && t.p3.equals(p3);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(p1, p2, p3);
    }

    @Override
    public String toString()
    {
        return "Triangle[" + p1 + ", " + p2 + ", " + p3 + "]";
    }
}
