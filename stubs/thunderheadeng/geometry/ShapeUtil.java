// Replacement for the maker's library class thunderheadeng.geometry.ShapeUtil (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * Builders of java.awt shapes in model coordinates (y up): angles are in radians and
 * counter-clockwise for positive values.
 */
public final class ShapeUtil
{
    private ShapeUtil()
    {
    }

    /** A circle of the given radius about the origin. */
    public static Ellipse2D.Double newCircle(double radius)
    {
        return new Ellipse2D.Double(-radius, -radius, 2 * radius, 2 * radius);
    }

    /**
     * An open circular arc about (cx, cy) starting at angle start and sweeping by extent (both in
     * radians), counter-clockwise when ccw is true, clockwise otherwise.
     */
    public static Arc2D.Double newCircularArc(double cx, double cy, double radius, double start, double extent, boolean ccw)
    {
        // Arc2D measures angles in degrees with y pointing down, which turns them clockwise in
        // model coordinates, so both angles change sign.
        double s = -Math.toDegrees(start);
        double e = Math.toDegrees(extent);
        return new Arc2D.Double(cx - radius, cy - radius, 2 * radius, 2 * radius, s, ccw ? -e : e, Arc2D.OPEN);
    }

    /**
     * Appends the curves to the path as one closed sub-path: it starts at the first curve's start
     * point and runs through each curve in order.
     */
    public static void appendAsSubPath(Path2D path, List<? extends IParametric2D> curves)
    {
        if (curves.isEmpty()) return;
        Point2d start = curves.get(0).get(0);
        path.moveTo(start.x, start.y);
        for (IParametric2D curve : curves) {
            curve.appendToPath(path);
        }
        path.closePath();
    }
}
