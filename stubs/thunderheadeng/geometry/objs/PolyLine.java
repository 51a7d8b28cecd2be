// Replacement for the maker's library class thunderheadeng.geometry.objs.PolyLine (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A chain of line segments through verts, one curve primitive; t runs from 0 at the first vertex
 * to 1 at the last, in proportion to length. A closed chain repeats its first vertex at the end.
 */
public class PolyLine extends APrimitive implements ICurve
{
    private static final long serialVersionUID = 1L;

    public final Point3d[] verts;

    public PolyLine(Point3d[] verts)
    {
        this.verts = verts;
    }

    @Override
    public byte getPrimType()
    {
        return PRIM_CURVE;
    }

    @Override
    public Point3d[] getPoints()
    {
        return verts.clone();
    }

    @Override
    public Mesh getSegments(double error)
    {
        int n = Math.max(0, verts.length - 1);
        int[] ix = new int[2 * n];
        for (int m = 0; m < n; ++m) {
            ix[2 * m] = m;
            ix[2 * m + 1] = m + 1;
        }
        return new Mesh(verts, ix, Mesh.LINES);
    }

    @Override
    public Point3d project(Point3d p, double tol)
    {
        if (verts.length == 1) return new Point3d(verts[0]);
        Point3d best = null;
        double bestD = Double.MAX_VALUE;
        for (int m = 1; m < verts.length; ++m) {
            Point3d q = new LineSeg(verts[m - 1], verts[m]).project(p, tol);
            double d = q.distanceSquared(p);
            if (d < bestD) {
                bestD = d;
                best = q;
            }
        }
        return best;
    }

    @Override
    public PolyLine transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) return this;
        Point3d[] pts = new Point3d[verts.length];
        for (int m = 0; m < verts.length; ++m) {
            // keep a closed chain closed with a shared end point
            pts[m] = m > 0 && verts[m] == verts[0] ? pts[0] : ti.transform(verts[m]);
        }
        return new PolyLine(pts);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == getClass() && Arrays.equals(((PolyLine) obj).verts, verts);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(verts);
    }

    @Override
    public String toString()
    {
        return "PolyLine" + Arrays.toString(verts);
    }
}
