// Replacement for the maker's library class thunderheadeng.geometry.Inter3D (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Intersection, proximity and containment tests in 3D. */
public final class Inter3D
{
    private Inter3D()
    {
    }

    /** Parameter in [0, 1] of the point of segment a-b nearest p. */
    public static double nearestTOnLineSeg(Point3d a, Point3d b, Point3d p)
    {
        double t = Util3D.tOnLineSeg(a, b, p);
        return t < 0 ? 0 : (t > 1 ? 1 : t);
    }

    /** The point of segment a-b nearest p. */
    public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p)
    {
        return Util3D.linesegPoint(a, b, nearestTOnLineSeg(a, b, p));
    }

    /** Squared distance from p to the nearest point of segment a-b. */
    public static double distSqToNearestPtOnLineSeg(Point3d a, Point3d b, Point3d p)
    {
        return nearestPointOnLineSeg(a, b, p).distanceSquared(p);
    }

    /** The point of the line origin + t * dir nearest p. */
    public static Point3d nearestPointOnLine(Point3d origin, Vector3d dir, Point3d p)
    {
        double t = Util3D.tOnLine(origin, dir, p);
        return new Point3d(origin.x + t * dir.x, origin.y + t * dir.y, origin.z + t * dir.z);
    }

    /** Where the line p + t * dir meets the plane, or null if the line is parallel to it (within tol). */
    public static Point3d linePlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol)
    {
        double t = linePlaneT(p, dir, plane, tol);
        if (Double.isNaN(t)) return null;
        return new Point3d(p.x + t * dir.x, p.y + t * dir.y, p.z + t * dir.z);
    }

    /** Where the ray p + t * dir (t >= 0) meets the plane, or null. */
    public static Point3d rayPlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol)
    {
        double t = linePlaneT(p, dir, plane, tol);
        if (Double.isNaN(t)) return null;
        if (t < 0) {
            // a start point within tol of the plane still counts
            if (Math.abs(plane.distance(p)) <= tol) return new Point3d(p);
            return null;
        }
        return new Point3d(p.x + t * dir.x, p.y + t * dir.y, p.z + t * dir.z);
    }

    /** Where the segment a-b crosses the plane (end points within tol included), or null. */
    public static Point3d lineSegPlaneIntersection(Point3d a, Point3d b, Plane3d plane, double tol)
    {
        double da = plane.distance(a), db = plane.distance(b);
        if (Math.abs(da) <= tol && Math.abs(db) <= tol) return null; // lies in the plane
        if (Math.abs(da) <= tol) return new Point3d(a);
        if (Math.abs(db) <= tol) return new Point3d(b);
        if ((da > 0) == (db > 0)) return null;
        double t = da / (da - db);
        return Util3D.linesegPoint(a, b, t);
    }

    private static double linePlaneT(Point3d p, Vector3d dir, Plane3d plane, double tol)
    {
        double len = dir.length();
        if (len == 0) return Double.NaN;
        double denom = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
        if (Math.abs(denom) / len <= 1e-12) return Double.NaN; // parallel
        return -plane.distance(p) / denom;
    }

    /** True if the spheres overlap by more than tol. */
    public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2, double tol)
    {
        double rr = r1 + r2 - tol;
        if (rr <= 0) return c1.distance(c2) < tol;
        return c1.distanceSquared(c2) < rr * rr;
    }

    /**
     * True if p lies inside the planar polygon (or within tol of its outline). The point is
     * projected on the polygon's plane; its distance from the plane is not tested.
     */
    public static boolean pointInPoly(double tol, Point3d p, Point3d... poly)
    {
        if (poly.length < 3) return false;
        Vector3d n = Util3D.newellNormal(java.util.Arrays.asList(poly));
        if (n.length() == 0) return false;
        int ax = dominantAxis(n);
        // on the outline?
        for (int m = 0; m < poly.length; ++m) {
            Point3d a = poly[m], b = poly[(m + 1) % poly.length];
            if (distToSeg2(ax, a, b, p) <= tol) return true;
        }
        boolean inside = false;
        double px = c0(ax, p), py = c1(ax, p);
        for (int m = 0, k = poly.length - 1; m < poly.length; k = m++) {
            double xi = c0(ax, poly[m]), yi = c1(ax, poly[m]);
            double xj = c0(ax, poly[k]), yj = c1(ax, poly[k]);
            if ((yi > py) != (yj > py)) {
                double xc = xi + (py - yi) * (xj - xi) / (yj - yi);
                if (px < xc) inside = !inside;
            }
        }
        return inside;
    }

    /** Axis (0 x, 1 y, 2 z) along which the normal is largest; polygons are projected along it. */
    static int dominantAxis(Vector3d n)
    {
        double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
        if (az >= ax && az >= ay) return 2;
        return ax >= ay ? 0 : 1;
    }

    static double c0(int dropAxis, Point3d p)
    {
        return dropAxis == 0 ? p.y : p.x;
    }

    static double c1(int dropAxis, Point3d p)
    {
        return dropAxis == 2 ? p.y : p.z;
    }

    private static double distToSeg2(int ax, Point3d a, Point3d b, Point3d p)
    {
        double ax0 = c0(ax, a), ay0 = c1(ax, a), bx = c0(ax, b), by = c1(ax, b), px = c0(ax, p), py = c1(ax, p);
        double dx = bx - ax0, dy = by - ay0;
        double lsq = dx * dx + dy * dy;
        double t = lsq == 0 ? 0 : ((px - ax0) * dx + (py - ay0) * dy) / lsq;
        t = Math.max(0, Math.min(1, t));
        double qx = ax0 + t * dx - px, qy = ay0 + t * dy - py;
        return Math.sqrt(qx * qx + qy * qy);
    }

    /**
     * True if two coplanar convex polygons overlap by more than tol (separating axis test on the
     * polygons' plane). Polygons that only touch do not count.
     */
    public static boolean testCoplanarCPolyCPoly(Point3d[] poly1, Point3d[] poly2, double tol)
    {
        if (poly1.length == 0 || poly2.length == 0) return false;
        Vector3d n = Util3D.newellNormal(java.util.Arrays.asList(poly1));
        if (n.length() == 0) n = Util3D.newellNormal(java.util.Arrays.asList(poly2));
        if (n.length() == 0) n = new Vector3d(0, 0, 1);
        n.normalize();
        return !hasSeparatingAxis(poly1, poly2, n, tol) && !hasSeparatingAxis(poly2, poly1, n, tol);
    }

    private static boolean hasSeparatingAxis(Point3d[] a, Point3d[] b, Vector3d n, double tol)
    {
        for (int m = 0; m < a.length; ++m) {
            Vector3d edge = Util3D.vector(a[m], a[(m + 1) % a.length]);
            Vector3d axis = Util3D.cross(edge, n);
            if (Util3D.safeNormalize(axis, 0) == 0) continue;
            double[] ra = range(a, axis), rb = range(b, axis);
            if (ra[1] <= rb[0] + tol || rb[1] <= ra[0] + tol) return true;
        }
        return false;
    }

    private static double[] range(Point3d[] pts, Vector3d axis)
    {
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (Point3d p : pts) {
            double d = p.x * axis.x + p.y * axis.y + p.z * axis.z;
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        return new double[] { min, max };
    }

    /**
     * The intersection point of segments a1-a2 and b1-b2, or null. The segments must come within
     * distTol of each other; parallel segments (sine of the angle within angleTol) give null
     * unless they touch at an end point.
     */
    public static Point3d getLineSegLineSegIntersection(Point3d a1, Point3d a2, Point3d b1, Point3d b2,
            double distTol, double angleTol)
    {
        Vector3d da = Util3D.vector(a1, a2), db = Util3D.vector(b1, b2);
        double la = da.length(), lb = db.length();
        if (la == 0 || lb == 0) {
            Point3d p = la == 0 ? a1 : b1;
            Point3d s1 = la == 0 ? b1 : a1, s2 = la == 0 ? b2 : a2;
            return distSqToNearestPtOnLineSeg(s1, s2, p) <= distTol * distTol ? new Point3d(p) : null;
        }
        Vector3d c = Util3D.cross(da, db);
        if (c.length() / (la * lb) <= angleTol) {
            // parallel: report a shared or overlapping point if they overlap
            double[] ov = lineSeglineSegOverlap(a1, a2, b1, b2, distTol, angleTol);
            if (ov == null) return null;
            return Util3D.linesegPoint(a1, a2, ov[0]);
        }
        double[] st = closestParams(a1, da, b1, db);
        double s = st[0], t = st[1];
        double tolA = distTol / la, tolB = distTol / lb;
        if (s < -tolA || s > 1 + tolA || t < -tolB || t > 1 + tolB) return null;
        s = Math.max(0, Math.min(1, s));
        t = Math.max(0, Math.min(1, t));
        Point3d pa = Util3D.linesegPoint(a1, a2, s), pb = Util3D.linesegPoint(b1, b2, t);
        if (pa.distance(pb) > distTol) return null;
        return pa;
    }

    /** Parameters (s, t) of the closest points of lines p + s*u and q + t*v (not parallel). */
    static double[] closestParams(Point3d p, Vector3d u, Point3d q, Vector3d v)
    {
        Vector3d w = Util3D.vector(q, p);
        double a = u.dot(u), b = u.dot(v), c = v.dot(v), d = u.dot(w), e = v.dot(w);
        double den = a * c - b * b;
        if (den == 0) return new double[] { 0, c == 0 ? 0 : e / c };
        return new double[] { (b * e - c * d) / den, (a * e - b * d) / den };
    }

    /**
     * Overlap of two collinear segments as parameters [t0, t1] (t0 <= t1) along a1-a2, or null if
     * they are not collinear (distTol from each other's line, sine of the angle within angleTol)
     * or do not overlap. Segments touching at a point give t0 == t1.
     */
    public static double[] lineSeglineSegOverlap(Point3d a1, Point3d a2, Point3d b1, Point3d b2,
            double distTol, double angleTol)
    {
        Vector3d da = Util3D.vector(a1, a2), db = Util3D.vector(b1, b2);
        double la = da.length(), lb = db.length();
        if (la == 0) return null;
        if (lb > 0 && Util3D.cross(da, db).length() / (la * lb) > Math.max(angleTol, distTol / Math.max(la, lb))) {
            return null;
        }
        // both end points of b within distTol of a's line
        Vector3d u = new Vector3d(da);
        u.scale(1 / la);
        for (Point3d p : new Point3d[] { b1, b2 }) {
            Vector3d w = Util3D.vector(a1, p);
            Vector3d x = Util3D.cross(w, u);
            if (x.length() > distTol) return null;
        }
        double t1 = Util3D.tOnLineSeg(a1, a2, b1), t2 = Util3D.tOnLineSeg(a1, a2, b2);
        double lo = Math.max(0, Math.min(t1, t2)), hi = Math.min(1, Math.max(t1, t2));
        double tol = distTol / la;
        if (lo > hi + tol) return null;
        if (lo > hi) lo = hi = (lo + hi) * 0.5;
        return new double[] { lo, hi };
    }

    /**
     * Closest points of the line linep + t * linedir and the segment s1-s2. Fills onLine and
     * onSeg and returns true, or returns false if the segment is parallel to the line or has no
     * length.
     */
    public static boolean lineLineSegProximity(Point3d onLine, Point3d onSeg, Point3d linep, Vector3d linedir,
            Point3d s1, Point3d s2)
    {
        Vector3d sd = Util3D.vector(s1, s2);
        if (sd.lengthSquared() == 0 || linedir.lengthSquared() == 0) return false;
        if (Util3D.cross(linedir, sd).length() <= 1e-12 * linedir.length() * sd.length()) return false;
        double[] st = closestParams(linep, linedir, s1, sd);
        double t = Math.max(0, Math.min(1, st[1]));
        Point3d ps = Util3D.linesegPoint(s1, s2, t);
        onSeg.set(ps);
        onLine.set(nearestPointOnLine(linep, linedir, ps));
        return true;
    }
}
