// Replacement for the maker's library class thunderheadeng.geometry.objs.PolyLine (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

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

    /** True if the last vertex equals the first. */
    public boolean isClosed()
    {
        return verts.length > 2 && verts[0].equals(verts[verts.length - 1]);
    }

    @Override
    public double getLength()
    {
        double len = 0;
        for (int m = 1; m < verts.length; ++m) len += verts[m - 1].distance(verts[m]);
        return len;
    }

    /** Segment index and the parameter within it for the chain parameter t. */
    private double[] locate(double t)
    {
        if (verts.length < 2) return new double[] { 0, 0 };
        double total = getLength();
        if (total == 0) return new double[] { 0, 0 };
        double target = Math.max(0, Math.min(1, t)) * total;
        double run = 0;
        for (int m = 1; m < verts.length; ++m) {
            double len = verts[m - 1].distance(verts[m]);
            if (run + len >= target || m == verts.length - 1) {
                return new double[] { m - 1, len == 0 ? 0 : Math.min(1, (target - run) / len) };
            }
            run += len;
        }
        return new double[] { verts.length - 2, 1 };
    }

    @Override
    public Point3d getPoint(double t)
    {
        if (verts.length == 0) return null;
        if (verts.length == 1) return new Point3d(verts[0]);
        double[] loc = locate(t);
        Point3d a = verts[(int) loc[0]], b = verts[(int) loc[0] + 1];
        double s = loc[1];
        return new Point3d(a.x + s * (b.x - a.x), a.y + s * (b.y - a.y), a.z + s * (b.z - a.z));
    }

    @Override
    public Vector3d getTangent(double t, Orient orient, boolean normalize)
    {
        Vector3d v = new Vector3d();
        if (verts.length >= 2) {
            int seg = (int) locate(t)[0];
            // skip zero length segments
            int m = seg;
            while (m < verts.length - 1 && verts[m].equals(verts[m + 1])) m++;
            if (m >= verts.length - 1) m = seg;
            v.sub(verts[Math.min(m + 1, verts.length - 1)], verts[m]);
        }
        if (orient == Orient.NEGATIVE) v.negate();
        if (normalize && v.lengthSquared() > 0) v.normalize();
        return v;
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
    public PolyLine optimize(IPointOptimizer pointOptimizer)
    {
        Point3d[] pts = GeomUtil.optimize(pointOptimizer, verts);
        return pts == verts ? this : new PolyLine(pts);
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
