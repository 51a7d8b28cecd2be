// Replacement for the maker's library class thunderheadeng.delaunay.Mesh (not served by any registry), written from its callers.
package thunderheadeng.delaunay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point2d;

/** A 2D point set whose convex hull is computed on demand; the hull is kept counter-clockwise. */
public class Mesh
{
    private final List<Point2d> d_points = new ArrayList<>();
    private final List<Point2d> d_hull = new ArrayList<>();

    public void addPoint(double x, double y)
    {
        d_points.add(new Point2d(x, y));
    }

    /**
     * Computes the convex hull of the points. Returns false if there are no points. Collinear
     * points give a hull of two points, a single point a hull of one.
     *
     * @param options unused, 0
     */
    public boolean triangulateConvexHull(int options)
    {
        d_hull.clear();
        if (d_points.isEmpty()) return false;
        d_hull.addAll(convexHull(d_points));
        return true;
    }

    /** The convex hull, counter-clockwise, without collinear points. */
    public List<Point2d> getConvexHull()
    {
        return new ArrayList<>(d_hull);
    }

    /** Andrew's monotone chain. */
    static List<Point2d> convexHull(List<Point2d> pts)
    {
        List<Point2d> p = new ArrayList<>(pts);
        p.sort(Comparator.<Point2d>comparingDouble(a -> a.x).thenComparingDouble(a -> a.y));
        List<Point2d> uniq = new ArrayList<>();
        for (Point2d q : p) {
            if (uniq.isEmpty() || !uniq.get(uniq.size() - 1).equals(q)) uniq.add(new Point2d(q));
        }
        if (uniq.size() < 3) return uniq;
        Point2d[] h = new Point2d[2 * uniq.size()];
        int k = 0;
        for (Point2d q : uniq) {
            while (k >= 2 && cross(h[k - 2], h[k - 1], q) <= 0) k--;
            h[k++] = q;
        }
        for (int m = uniq.size() - 2, t = k + 1; m >= 0; m--) {
            Point2d q = uniq.get(m);
            while (k >= t && cross(h[k - 2], h[k - 1], q) <= 0) k--;
            h[k++] = q;
        }
        List<Point2d> hull = new ArrayList<>();
        for (int m = 0; m < k - 1; ++m) hull.add(h[m]);
        return hull;
    }

    private static double cross(Point2d o, Point2d a, Point2d b)
    {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }
}
