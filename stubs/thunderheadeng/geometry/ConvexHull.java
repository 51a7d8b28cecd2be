// Replacement for the maker's library class thunderheadeng.geometry.ConvexHull (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * A convex region: the points on the back side (signed distance <= 0) of all its planes. With
 * no planes it is all of space.
 */
public class ConvexHull implements ITest<AABox>, Serializable
{
    private static final long serialVersionUID = 1L;

    private final Plane3d[] d_planes;

    public ConvexHull(Plane3d... planes)
    {
        d_planes = new Plane3d[planes.length];
        for (int m = 0; m < planes.length; ++m) d_planes[m] = new Plane3d(planes[m]);
    }

    public Plane3d[] getPlanes()
    {
        Plane3d[] r = new Plane3d[d_planes.length];
        for (int m = 0; m < r.length; ++m) r[m] = new Plane3d(d_planes[m]);
        return r;
    }

    /** True if the region is all of space (it has no planes), so it rejects nothing. */
    public boolean acceptsAll()
    {
        return d_planes.length == 0;
    }

    public boolean contains(Point3d p)
    {
        for (Plane3d plane : d_planes) {
            if (plane.distance(p) > 0) return false;
        }
        return true;
    }

    /** True if at least part of the box may lie in the region (no plane has the whole box in front). */
    public boolean containsAtLeastPart(AABox box)
    {
        return test(box) != Containment.OUTSIDE;
    }

    @Override
    public Containment test(AABox box)
    {
        if (!box.isValid()) return Containment.OUTSIDE;
        boolean inside = true;
        Point3d[] corners = box.getCorners();
        for (Plane3d plane : d_planes) {
            int front = 0;
            for (Point3d c : corners) {
                if (plane.distance(c) > 0) front++;
            }
            if (front == corners.length) return Containment.OUTSIDE;
            if (front > 0) inside = false;
        }
        return inside ? Containment.INSIDE : Containment.INTERSECTS;
    }
}
