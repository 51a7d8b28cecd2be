// Replacement for the maker's library class thunderheadeng.geometry.RayAABoxTest (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search test for bounds crossed by the ray begin + t * dir, 0 <= t <= maxT (bounds grown by tol). */
public class RayAABoxTest implements ITest<AABox>
{
    public final Point3d begin;
    public final Vector3d dir;
    public final double maxT;
    public final double tol;

    public RayAABoxTest(Point3d begin, Vector3d dir, double maxT, double tol)
    {
        this.begin = new Point3d(begin);
        this.dir = new Vector3d(dir);
        this.maxT = maxT;
        this.tol = tol;
    }

    @Override
    public Containment test(AABox bounds)
    {
        return hits(bounds) ? Containment.INTERSECTS : Containment.OUTSIDE;
    }

    /** Slab test of the ray segment against the grown bounds. */
    public boolean hits(AABox bounds)
    {
        if (!bounds.isValid()) return false;
        double t0 = 0, t1 = maxT;
        double[] o = { begin.x, begin.y, begin.z };
        double[] d = { dir.x, dir.y, dir.z };
        double[] lo = { bounds.getMinX() - tol, bounds.getMinY() - tol, bounds.getMinZ() - tol };
        double[] hi = { bounds.getMaxX() + tol, bounds.getMaxY() + tol, bounds.getMaxZ() + tol };
        for (int a = 0; a < 3; ++a) {
            if (d[a] == 0) {
                if (o[a] < lo[a] || o[a] > hi[a]) return false;
                continue;
            }
            double ta = (lo[a] - o[a]) / d[a], tb = (hi[a] - o[a]) / d[a];
            if (ta > tb) {
                double t = ta;
                ta = tb;
                tb = t;
            }
            t0 = Math.max(t0, ta);
            t1 = Math.min(t1, tb);
            if (t0 > t1) return false;
        }
        return true;
    }
}
