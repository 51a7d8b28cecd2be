// Replacement for the maker's library class thunderheadeng.geometry.Util3D (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/** Vector, point and polygon helpers in 3D. Results are new objects; arguments are not changed. */
public final class Util3D
{
    private Util3D()
    {
    }

    /** The vector from p1 to p2. */
    public static Vector3d vector(Tuple3d p1, Tuple3d p2)
    {
        return new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
    }

    /** The unit vector from p1 to p2 (zero if the points coincide). */
    public static Vector3d vectorN(Tuple3d p1, Tuple3d p2)
    {
        Vector3d v = vector(p1, p2);
        safeNormalize(v, 0);
        return v;
    }

    public static Point3d add(Point3d p, Tuple3d v)
    {
        return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
    }

    public static Point3d sub(Point3d p, Tuple3d v)
    {
        return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
    }

    public static Vector3d scale(Tuple3d v, double s)
    {
        return new Vector3d(v.x * s, v.y * s, v.z * s);
    }

    public static Vector3d cross(Vector3d a, Vector3d b)
    {
        Vector3d c = new Vector3d();
        c.cross(a, b);
        return c;
    }

    /** A unit copy of v (zero if v is zero). */
    public static Vector3d normalize(Vector3d v)
    {
        Vector3d n = new Vector3d(v);
        safeNormalize(n, 0);
        return n;
    }

    /**
     * Normalizes v in place if its length is greater than tol and returns that length; otherwise
     * leaves v as it is and returns 0.
     */
    public static double safeNormalize(Vector3d v, double tol)
    {
        double len = v.length();
        if (len <= tol || len == 0) return 0;
        v.scale(1.0 / len);
        return len;
    }

    public static Point3d getMidPoint(Tuple3d p1, Tuple3d p2)
    {
        return new Point3d((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5, (p1.z + p2.z) * 0.5);
    }

    /** The midpoint of the segment with its length, e.g. for a dimension label. */
    public static Pair<Point3d, Double> getMidpointAndDist(Point3d p1, Point3d p2)
    {
        return new Pair<>(getMidPoint(p1, p2), p1.distance(p2));
    }

    /** The point p1 + t * (p2 - p1). */
    public static Point3d linesegPoint(Tuple3d p1, Tuple3d p2, double t)
    {
        return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
    }

    /** Parameter of the projection of p on the line through p1 and p2 (0 at p1, 1 at p2; not clamped). */
    public static double tOnLineSeg(Tuple3d p1, Tuple3d p2, Tuple3d p)
    {
        Vector3d d = vector(p1, p2);
        return tOnLine(p1, d, p);
    }

    /** Parameter of the projection of p on the line origin + t * dir. */
    public static double tOnLine(Tuple3d origin, Vector3d dir, Tuple3d p)
    {
        double lsq = dir.lengthSquared();
        if (lsq == 0) return 0;
        return ((p.x - origin.x) * dir.x + (p.y - origin.y) * dir.y + (p.z - origin.z) * dir.z) / lsq;
    }

    /** Transforms a point (with translation). */
    public static Point3d xform(Matrix4d m, Point3d p)
    {
        Point3d r = new Point3d(p);
        m.transform(r);
        return r;
    }

    /** Transforms a direction (without translation). */
    public static Vector3d xform(Matrix4d m, Vector3d v)
    {
        Vector3d r = new Vector3d(v);
        m.transform(r);
        return r;
    }

    /** Rounds each coordinate to the given number of decimal places. */
    public static Point3d round(Point3d p, int decimals)
    {
        return new Point3d(round(p.x, decimals), round(p.y, decimals), round(p.z, decimals));
    }

    static double round(double v, int decimals)
    {
        if (Double.isNaN(v) || Double.isInfinite(v)) return v;
        double scale = Math.pow(10, decimals);
        double r = Math.rint(v * scale) / scale;
        return r == 0 ? 0 : r; // no negative zero
    }

    /** Rotates v about the axis (right hand rule) by angle radians. */
    public static Vector3d rotate(Vector3d v, Vector3d axis, double angle)
    {
        Matrix4d m = Util.rotMat(axis.x, axis.y, axis.z, angle);
        return xform(m, v);
    }

    /** Signed angle (-PI, PI] from v1 to v2 about the axis, measured in the plane normal to the axis. */
    public static double angle(Vector3d v1, Vector3d v2, Vector3d axis)
    {
        Vector3d n = normalize(axis);
        Vector3d a = projectOnPlane(v1, n);
        Vector3d b = projectOnPlane(v2, n);
        Vector3d c = cross(a, b);
        return Math.atan2(c.dot(n), a.dot(b));
    }

    /** Like {@link #angle(Vector3d, Vector3d, Vector3d)} but in [0, 2 PI). */
    public static double angle0To2PI(Vector3d v1, Vector3d v2, Vector3d axis)
    {
        double a = angle(v1, v2, axis);
        if (a < 0) a += 2 * Math.PI;
        if (a >= 2 * Math.PI) a -= 2 * Math.PI;
        return a;
    }

    private static Vector3d projectOnPlane(Vector3d v, Vector3d unitNormal)
    {
        Vector3d r = new Vector3d(v);
        r.scaleAdd(-v.dot(unitNormal), unitNormal, r);
        return r;
    }

    /** The rotation by angle radians about the axis (x, y, z). */
    public static Quat4d toQuat(double x, double y, double z, double angle)
    {
        double len = Math.sqrt(x * x + y * y + z * z);
        Quat4d q = new Quat4d(0, 0, 0, 1);
        if (len == 0) return q;
        q.set(new AxisAngle4d(x / len, y / len, z / len, angle));
        return q;
    }

    /**
     * The smallest rotation taking direction from to direction to. When they are opposite the
     * rotation is half a turn about fallbackAxis; within tol of the same direction it is none.
     */
    public static Quat4d shortestArc(Vector3d from, Vector3d to, Vector3d fallbackAxis, double tol)
    {
        Vector3d a = normalize(from);
        Vector3d b = normalize(to);
        Vector3d c = cross(a, b);
        double d = a.dot(b);
        if (c.length() <= tol) {
            if (d > 0) return new Quat4d(0, 0, 0, 1);
            return toQuat(fallbackAxis.x, fallbackAxis.y, fallbackAxis.z, Math.PI);
        }
        return toQuat(c.x, c.y, c.z, Math.atan2(c.length(), d));
    }

    /** The rotation doing first, then second. */
    public static Quat4d concatenate(Quat4d first, Quat4d second)
    {
        Quat4d r = new Quat4d();
        r.mul(second, first);
        return r;
    }

    /** True if the plane is parallel to the vector (the vector is normal to the plane's normal). */
    public static boolean areParallel(Plane3d plane, Vector3d v, double tol)
    {
        double len = v.length();
        if (len == 0) return true;
        return Math.abs(plane.getNormal().dot(v)) / len <= tol;
    }

    /** The (unnormalized) Newell normal of a polygon; its length is twice the polygon's area. */
    public static Vector3d newellNormal(List<? extends Tuple3d> pts)
    {
        Vector3d n = new Vector3d();
        int size = pts.size();
        for (int m = 0; m < size; ++m) {
            Tuple3d a = pts.get(m);
            Tuple3d b = pts.get((m + 1) % size);
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        return n;
    }

    /** The average of the points. */
    public static Point3d average(List<? extends Tuple3d> pts)
    {
        Point3d c = new Point3d();
        if (pts.isEmpty()) return c;
        for (Tuple3d p : pts) c.add(p);
        c.scale(1.0 / pts.size());
        return c;
    }

    /** The plane of a simple polygon, or null if the polygon has no area. */
    public static Plane3d simplePolygonPlane(List<? extends Point3d> pts, boolean ccw)
    {
        if (pts.size() < 3) return null;
        Vector3d n = newellNormal(pts);
        if (n.length() <= 1e-12) return null;
        return new Plane3d(ccw, pts.toArray(new Point3d[0]));
    }

    /** Area of a simple planar polygon in 3D. */
    public static double simplePolygonArea(List<? extends Tuple3d> pts)
    {
        return newellNormal(pts).length() * 0.5;
    }

    /** Area centroid of a simple planar polygon, or null if it has no area. */
    public static Point3d simplePolygonCentroid(List<? extends Tuple3d> pts)
    {
        int size = pts.size();
        if (size < 3) return null;
        Vector3d n = newellNormal(pts);
        double len = n.length();
        if (len <= 1e-12) return null;
        n.scale(1.0 / len);
        // fan from the first point: signed triangle areas along the normal
        Tuple3d o = pts.get(0);
        Point3d c = new Point3d();
        double total = 0;
        Vector3d e1 = new Vector3d(), e2 = new Vector3d(), x = new Vector3d();
        for (int m = 1; m < size - 1; ++m) {
            Tuple3d a = pts.get(m), b = pts.get(m + 1);
            e1.set(a.x - o.x, a.y - o.y, a.z - o.z);
            e2.set(b.x - o.x, b.y - o.y, b.z - o.z);
            x.cross(e1, e2);
            double area = x.dot(n) * 0.5;
            c.x += area * (o.x + a.x + b.x) / 3;
            c.y += area * (o.y + a.y + b.y) / 3;
            c.z += area * (o.z + a.z + b.z) / 3;
            total += area;
        }
        if (total == 0) return null;
        c.scale(1.0 / total);
        return c;
    }

    public static Point3d simplePolygonCentroid(Point3d... pts)
    {
        return simplePolygonCentroid(Arrays.asList(pts));
    }

    /** True if all points lie within tol of one plane. */
    public static boolean areCoplanar(double tol, Point3d... pts)
    {
        return getNonCoplanar(tol, pts).length == 0;
    }

    /**
     * Indices of the points farther than tol from the polygon's best-fit plane. Fewer than four
     * points, or points without a plane (all on a line), give none.
     */
    public static int[] getNonCoplanar(double tol, Point3d... pts)
    {
        if (pts.length < 4) return new int[0];
        Plane3d plane = simplePolygonPlane(Arrays.asList(pts), true);
        if (plane == null) {
            // the outline has no area: use the widest triangle of the points instead
            plane = widestTrianglePlane(pts);
            if (plane == null) return new int[0];
        }
        List<Integer> result = new ArrayList<>();
        for (int m = 0; m < pts.length; ++m) {
            if (Math.abs(plane.distance(pts[m])) > tol) result.add(m);
        }
        int[] r = new int[result.size()];
        for (int m = 0; m < r.length; ++m) r[m] = result.get(m);
        return r;
    }

    private static Plane3d widestTrianglePlane(Point3d[] pts)
    {
        Point3d a = pts[0];
        int bi = 0;
        double best = 0;
        for (int m = 1; m < pts.length; ++m) {
            double d = a.distanceSquared(pts[m]);
            if (d > best) {
                best = d;
                bi = m;
            }
        }
        if (best == 0) return null;
        Point3d b = pts[bi];
        double bestArea = 0;
        Point3d c = null;
        for (Point3d p : pts) {
            double area = cross(vector(a, b), vector(a, p)).length();
            if (area > bestArea) {
                bestArea = area;
                c = p;
            }
        }
        if (c == null || bestArea <= 1e-12) return null;
        return new Plane3d(true, a, b, c);
    }

    /**
     * True if the polygon is convex: every turn goes the same way about the polygon's normal.
     * Turns whose cross product is within tol of zero (nearly collinear points) are ignored.
     */
    public static boolean isConvex(double tol, Point3d... pts)
    {
        int size = pts.length;
        if (size < 3) return false;
        Vector3d n = newellNormal(Arrays.asList(pts));
        if (n.length() == 0) return false;
        n.normalize();
        int sign = 0;
        for (int m = 0; m < size; ++m) {
            Point3d a = pts[m], b = pts[(m + 1) % size], c = pts[(m + 2) % size];
            double turn = cross(vector(a, b), vector(b, c)).dot(n);
            if (Math.abs(turn) <= tol) continue;
            int s = turn > 0 ? 1 : -1;
            if (sign == 0) sign = s;
            else if (s != sign) return false;
        }
        return true;
    }

    /** A unit vector normal to n; for a vertical n it is +x, otherwise horizontal. */
    public static Vector3d anyPerpendicular(Vector3d n)
    {
        Vector3d un = normalize(n);
        if (Math.abs(un.x) < 1e-9 && Math.abs(un.y) < 1e-9) return new Vector3d(1, 0, 0);
        Vector3d x = cross(new Vector3d(0, 0, 1), un);
        x.normalize();
        return x;
    }
}
