// Replacement for the maker's library class thunderheadeng.geometry.objs.NGon (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A planar polygon of any number of corners: an outer loop and optional hole loops. */
public class NGon extends APrimitive implements IPolygon
{
    private static final long serialVersionUID = 1L;

    private final Point3d[][] d_loops;
    private transient Mesh d_triangles;

    /** A polygon with the single loop points. */
    public NGon(Point3d... points)
    {
        this(new Point3d[][] { points });
    }

    /** A polygon with an outer loop (loops[0]) and holes. */
    public NGon(Point3d[][] loops)
    {
        d_loops = new Point3d[loops.length][];
        for (int m = 0; m < loops.length; ++m) d_loops[m] = loops[m].clone();
    }

    @Override
    public byte getPrimType()
    {
        return PRIM_FACE;
    }

    @Override
    public Point3d[] getPoints()
    {
        return Arrays.stream(d_loops).flatMap(Arrays::stream).toArray(Point3d[]::new);
    }

    @Override
    public int getNumLoops()
    {
        return d_loops.length;
    }

    @Override
    public int getNumPoints(int loop)
    {
        return d_loops[loop].length;
    }

    @Override
    public Point3d getPoint(int loop, int ix)
    {
        return d_loops[loop][ix];
    }

    @Override
    public Mesh triangulate(double error)
    {
        Mesh tris = d_triangles;
        if (tris == null) {
            tris = PolyUtil.triangulate(d_loops);
            d_triangles = tris;
        }
        return tris;
    }

    @Override
    public NGon transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) return this;
        Point3d[][] loops = new Point3d[d_loops.length][];
        for (int m = 0; m < loops.length; ++m) {
            loops[m] = new Point3d[d_loops[m].length];
            for (int k = 0; k < loops[m].length; ++k) loops[m][k] = ti.transform(d_loops[m][k]);
        }
        return new NGon(loops);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == getClass() && Arrays.deepEquals(((NGon) obj).d_loops, d_loops);
    }

    @Override
    public int hashCode()
    {
        return Arrays.deepHashCode(d_loops);
    }

    @Override
    public String toString()
    {
        return "NGon" + Arrays.deepToString(d_loops);
    }
}
