// Replacement for the maker's library class thunderheadeng.geometry.BoundingSphere (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** A sphere; as a search test it accepts the bounds it overlaps. */
public class BoundingSphere implements ITest<AABox>, Serializable
{
    private static final long serialVersionUID = 1L;

    public final Point3d center;
    public final double radius;

    public BoundingSphere(Point3d center, double radius)
    {
        this.center = new Point3d(center);
        this.radius = radius;
    }

    /** True if p lies in the sphere. */
    public boolean contains(Point3d p)
    {
        return center.distanceSquared(p) <= radius * radius;
    }

    @Override
    public Containment test(AABox bounds)
    {
        if (!bounds.isValid()) return Containment.OUTSIDE;
        // squared distance from the center to the nearest point of the box
        double d = sq(dist(center.x, bounds.getMinX(), bounds.getMaxX()))
                + sq(dist(center.y, bounds.getMinY(), bounds.getMaxY()))
                + sq(dist(center.z, bounds.getMinZ(), bounds.getMaxZ()));
        if (d > radius * radius) return Containment.OUTSIDE;
        for (Point3d c : bounds.getCorners()) {
            if (!contains(c)) return Containment.INTERSECTS;
        }
        return Containment.INSIDE;
    }

    private static double dist(double v, double lo, double hi)
    {
        return v < lo ? lo - v : (v > hi ? v - hi : 0);
    }

    private static double sq(double v)
    {
        return v * v;
    }
}
