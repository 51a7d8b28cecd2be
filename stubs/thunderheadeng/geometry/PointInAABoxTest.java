// Replacement for the maker's library class thunderheadeng.geometry.PointInAABoxTest (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search test for bounds holding a point (within a tolerance). */
public class PointInAABoxTest implements ITest<AABox>
{
    public final Point3d point;
    public final double tol;

    public PointInAABoxTest(Point3d point, double tol)
    {
        this.point = new Point3d(point);
        this.tol = tol;
    }

    @Override
    public Containment test(AABox bounds)
    {
        return bounds.isValid() && bounds.contains(point, tol) ? Containment.INTERSECTS : Containment.OUTSIDE;
    }
}
