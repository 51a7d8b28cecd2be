// Replacement for the maker's library class thunderheadeng.geometry.objs.Point (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A point primitive. */
public class Point extends APrimitive
{
    private static final long serialVersionUID = 1L;

    public final Point3d loc;

    public Point(Point3d loc)
    {
        this.loc = loc;
    }

    @Override
    public byte getPrimType()
    {
        return PRIM_POINT;
    }

    @Override
    public Point3d[] getPoints()
    {
        return new Point3d[] { loc };
    }

    @Override
    public Point transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) return this;
        return new Point(ti.transform(loc));
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == getClass() && ((Point) obj).loc.equals(loc);
    }

    @Override
    public int hashCode()
    {
        return loc.hashCode();
    }

    @Override
    public String toString()
    {
        return "Point" + loc;
    }
}
