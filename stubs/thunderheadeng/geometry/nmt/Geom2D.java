// Part of the replacement for the maker's library package thunderheadeng.geometry.nmt (not served by any registry): 2D helpers of the model.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

/** 2D helpers for faces given as loops of points in plane-local coordinates. */
final class Geom2D
{
    private Geom2D()
    {
    }

    static double orient(Point2d a, Point2d b, Point2d c)
    {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    /** Plane-local point back to world coordinates (on the plane). */
    static Point3d toWorld(Matrix4d worldToLocal, Plane3d plane, Point2d p)
    {
        Matrix4d lw = new Matrix4d(worldToLocal);
        lw.invert();
        Point3d r = new Point3d(p.x, p.y, 0);
        lw.transform(r);
        return plane.project(r);
    }

    static double segDist(Point2d a, Point2d b, Point2d p)
    {
        double dx = b.x - a.x, dy = b.y - a.y;
        double lsq = dx * dx + dy * dy;
        double t = lsq == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / lsq;
        t = Math.max(0, Math.min(1, t));
        double qx = a.x + t * dx - p.x, qy = a.y + t * dy - p.y;
        return Math.sqrt(qx * qx + qy * qy);
    }

    /**
     * Even-odd classification of p against closed loops (edges run from each point to the next):
     * 0 if within tol of an edge, 1 inside, -1 outside.
     */
    static int classify(List<List<Point2d>> loops, Point2d p, double tol)
    {
        boolean inside = false;
        for (List<Point2d> loop : loops) {
            int n = loop.size();
            for (int m = 0, k = n - 1; m < n; k = m++) {
                Point2d a = loop.get(k), b = loop.get(m);
                if (segDist(a, b, p) <= tol) return 0;
                if ((a.y > p.y) != (b.y > p.y)) {
                    double x = a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y);
                    if (p.x < x) inside = !inside;
                }
            }
        }
        return inside ? 1 : -1;
    }

    /** Like {@link #classify(List, Point2d, double)} for a set of segments (x1, y1, x2, y2). */
    static int classifySegs(List<double[]> segs, Point2d p, double tol)
    {
        boolean inside = false;
        Point2d a = new Point2d(), b = new Point2d();
        for (double[] s : segs) {
            a.set(s[0], s[1]);
            b.set(s[2], s[3]);
            if (segDist(a, b, p) <= tol) return 0;
            if ((a.y > p.y) != (b.y > p.y)) {
                double x = a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y);
                if (p.x < x) inside = !inside;
            }
        }
        return inside ? 1 : -1;
    }

    static List<double[]> toSegs(List<List<Point2d>> loops)
    {
        List<double[]> segs = new ArrayList<>();
        for (List<Point2d> loop : loops) {
            int n = loop.size();
            for (int m = 0; m < n; ++m) {
                Point2d a = loop.get(m), b = loop.get((m + 1) % n);
                segs.add(new double[] { a.x, a.y, b.x, b.y });
            }
        }
        return segs;
    }

    static Point2d interiorPoint(List<List<Point2d>> loops)
    {
        return interiorPointSegs(toSegs(loops));
    }

    /**
     * A point well inside the even-odd region of the segments: on the horizontal line through the
     * middle of a wide band between vertex heights, at the middle of the widest inside span. Null
     * if the region has no area.
     */
    static Point2d interiorPointSegs(List<double[]> segs)
    {
        List<Double> ys = new ArrayList<>();
        for (double[] s : segs) {
            ys.add(s[1]);
            ys.add(s[3]);
        }
        ys.sort(null);
        List<double[]> bands = new ArrayList<>();
        for (int m = 0; m + 1 < ys.size(); ++m) {
            double y0 = ys.get(m), y1 = ys.get(m + 1);
            if (y1 > y0) bands.add(new double[] { y0, y1 });
        }
        bands.sort((a, b) -> Double.compare(b[1] - b[0], a[1] - a[0]));
        Point2d best = null;
        double bestScore = 0;
        int tries = 0;
        List<Double> xs = new ArrayList<>();
        for (double[] band : bands) {
            if (++tries > 24 && best != null) break;
            double gap = band[1] - band[0];
            if (gap * 0.5 <= bestScore) break;
            double y = (band[0] + band[1]) * 0.5;
            xs.clear();
            for (double[] s : segs) {
                if ((s[1] > y) != (s[3] > y)) {
                    xs.add(s[0] + (y - s[1]) * (s[2] - s[0]) / (s[3] - s[1]));
                }
            }
            xs.sort(null);
            for (int m = 0; m + 1 < xs.size(); m += 2) {
                double x0 = xs.get(m), x1 = xs.get(m + 1);
                double score = Math.min((x1 - x0) * 0.5, gap * 0.5);
                if (x1 > x0 && score > bestScore) {
                    bestScore = score;
                    best = new Point2d((x0 + x1) * 0.5, y);
                }
            }
        }
        return best;
    }
}
