// Replacement for the maker's library class thunderheadeng.geometry.Util2D (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;

/** Point and vector helpers in 2D. */
public final class Util2D
{
    private Util2D()
    {
    }

    /** Rounds each coordinate to the given number of decimal places. */
    public static Point2d round(Point2d p, int decimals)
    {
        return new Point2d(Util3D.round(p.x, decimals), Util3D.round(p.y, decimals));
    }

    /** The point p + t * dir. */
    public static Point2d linePoint(Tuple2d p, Vector2d dir, double t)
    {
        return new Point2d(p.x + t * dir.x, p.y + t * dir.y);
    }

    /** The point p1 + t * (p2 - p1). */
    public static Point2d linesegPoint(Tuple2d p1, Tuple2d p2, double t)
    {
        return new Point2d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y));
    }

    /** z of the cross product of (b - a) and (c - a): positive for a left turn. */
    public static double cross(Tuple2d a, Tuple2d b, Tuple2d c)
    {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }
}
