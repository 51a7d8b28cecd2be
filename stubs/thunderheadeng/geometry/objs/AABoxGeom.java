// Replacement for the maker's library class thunderheadeng.geometry.objs.AABoxGeom (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;

/**
 * An axis-aligned box as six outward-facing quads (bottom, top, -y, +x, +y, -x). Transforms that
 * keep it axis aligned give a box again; others give a group of the transformed quads.
 */
public class AABoxGeom extends ACompositeGeom
{
    private static final long serialVersionUID = 1L;

    public final Point3d min;
    public final Point3d max;

    public AABoxGeom(Point3d min, Point3d max)
    {
        this.min = new Point3d(Math.min(min.x, max.x), Math.min(min.y, max.y), Math.min(min.z, max.z));
        this.max = new Point3d(Math.max(min.x, max.x), Math.max(min.y, max.y), Math.max(min.z, max.z));
    }

    public AABoxGeom(AABox box)
    {
        this(box.getMin(), box.getMax());
    }

    @Override
    protected List<Quad> getParts()
    {
        Point3d p1 = min, p7 = max;
        Point3d p2 = new Point3d(max.x, min.y, min.z), p3 = new Point3d(max.x, max.y, min.z), p4 = new Point3d(min.x, max.y, min.z);
        Point3d p5 = new Point3d(min.x, min.y, max.z), p6 = new Point3d(max.x, min.y, max.z), p8 = new Point3d(min.x, max.y, max.z);
        return new ArrayList<>(Arrays.asList(
            new Quad(p1, p4, p3, p2),   // bottom, facing -z
            new Quad(p5, p6, p7, p8),   // top, facing +z
            new Quad(p1, p2, p6, p5),   // facing -y
            new Quad(p2, p3, p7, p6),   // facing +x
            new Quad(p3, p4, p8, p7),   // facing +y
            new Quad(p4, p1, p5, p8))); // facing -x
    }

    @Override
    public AABox getBoundingBox(AABox aabb)
    {
        aabb.add(min);
        aabb.add(max);
        return aabb;
    }

    @Override
    public int getNumPrims(int types)
    {
        return (types & PRIM_FACE) != 0 ? 6 : 0;
    }

    @Override
    public IDOF getDOF()
    {
        return IDOF.AXIS_ALIGNED;
    }

    @Override
    public IDOF getRetainingDOF()
    {
        return IDOF.AXIS_ALIGNED;
    }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo parentXform)
    {
        return parentXform == null || TransformUtil.isAxisAligned(parentXform.getMatrix(), 1e-9);
    }

    @Override
    public boolean isShell()
    {
        return true;
    }

    @Override
    public IGeom transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) return this;
        if (TransformUtil.isAxisAligned(ti.getMatrix(), 1e-9)) {
            Point3d a = ti.transform(min), b = ti.transform(max);
            return new AABoxGeom(a, b);
        }
        List<IGeom> quads = new ArrayList<>();
        for (Quad q : getParts()) quads.add(q.transform(ti, options));
        return new GeomGroup(quads);
    }

    @Override
    public AABoxGeom optimize(IPointOptimizer pointOptimizer)
    {
        return this;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof AABoxGeom && ((AABoxGeom) obj).min.equals(min) && ((AABoxGeom) obj).max.equals(max);
    }

    @Override
    public int hashCode()
    {
        return 31 * min.hashCode() + max.hashCode();
    }

    @Override
    public String toString()
    {
        return "AABoxGeom[" + min + ", " + max + "]";
    }
}
