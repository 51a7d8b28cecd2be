// Replacement for the maker's library class thunderheadeng.geometry.objs.PolyUtil (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Polygon utilities: building polygons, reading their loops, classifying points, triangulating. */
public final class PolyUtil
{
    private PolyUtil()
    {
    }

    /** A polygon with a single loop. */
    public static IPolygon newPoly(Point3d... points)
    {
        return new NGon(points);
    }

    /** A polygon with an outer loop (loops[0]) and holes (the other loops). */
    public static IPolygon newPoly(Point3d[][] loops)
    {
        return new NGon(loops);
    }

    /** The points of a loop; with closed the first point is repeated at the end. */
    public static Point3d[] getLoop(IPolygon poly, int loop, boolean closed)
    {
        int n = poly.getNumPoints(loop);
        Point3d[] result = new Point3d[closed && n > 0 ? n + 1 : n];
        for (int m = 0; m < n; ++m) result[m] = poly.getPoint(loop, m);
        if (closed && n > 0) result[n] = result[0];
        return result;
    }

    /** The points of all loops; see {@link #getLoop}. */
    public static Point3d[][] getLoops(IPolygon poly, boolean closed)
    {
        Point3d[][] result = new Point3d[poly.getNumLoops()][];
        for (int m = 0; m < result.length; ++m) result[m] = getLoop(poly, m, closed);
        return result;
    }

    /** Newell normal (unit, or zero when degenerate) of a loop: the side from which it runs counter-clockwise. */
    public static Vector3d getNormal(Point3d[] loop)
    {
        Vector3d n = new Vector3d();
        for (int m = 0; m < loop.length; ++m) {
            Point3d a = loop[m], b = loop[(m + 1) % loop.length];
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        double len = n.length();
        if (len > 0) n.scale(1 / len);
        return n;
    }

    /** Area of a polygon: its outer loop less its holes. */
    public static double getArea(IPolygon poly)
    {
        Point3d[][] loops = getLoops(poly, false);
        if (loops.length == 0) return 0;
        Vector3d n = getNormal(loops[0]);
        double area = 0;
        for (int m = 0; m < loops.length; ++m) {
            double a = Math.abs(signedArea(loops[m], n));
            area += m == 0 ? a : -a;
        }
        return Math.max(area, 0);
    }

    /** Signed area of a loop about the normal n (positive when counter-clockwise about n). */
    static double signedArea(Point3d[] loop, Vector3d n)
    {
        Vector3d sum = new Vector3d();
        for (int m = 0; m < loop.length; ++m) {
            Point3d a = loop[m], b = loop[(m + 1) % loop.length];
            sum.x += a.y * b.z - a.z * b.y;
            sum.y += a.z * b.x - a.x * b.z;
            sum.z += a.x * b.y - a.y * b.x;
        }
        return 0.5 * sum.dot(n);
    }

    /**
     * Classifies p, projected onto the polygon's plane: on the boundary (within tol) or inside
     * gives positive.
     */
    public static IPolygon.Classification classify(IPolygon poly, Point3d p, double tol)
    {
        Point3d[][] loops = getLoops(poly, false);
        if (loops.length == 0 || loops[0].length == 0) return new IPolygon.Classification(false, false);
        Frame frame = new Frame(loops[0]);
        Point3d q = frame.projectToPlane(p);
        double tolSq = tol * tol;
        for (Point3d[] loop : loops) {
            for (int m = 0; m < loop.length; ++m) {
                if (distSqToSeg(q, loop[m], loop[(m + 1) % loop.length]) <= tolSq) {
                    return new IPolygon.Classification(true, true);
                }
            }
        }
        Point2d q2 = frame.to2d(q);
        boolean inside = false;
        for (Point3d[] loop : loops) {
            Point2d[] l2 = frame.to2d(loop);
            for (int m = 0, k = l2.length - 1; m < l2.length; k = m++) {
                Point2d a = l2[m], b = l2[k];
                if ((a.y > q2.y) != (b.y > q2.y)) {
                    double x = a.x + (q2.y - a.y) * (b.x - a.x) / (b.y - a.y);
                    if (q2.x < x) inside = !inside;
                }
            }
        }
        return new IPolygon.Classification(inside, false);
    }

    static double distSqToSeg(Point3d p, Point3d a, Point3d b)
    {
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double lenSq = dx * dx + dy * dy + dz * dz;
        double t = lenSq == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / lenSq;
        t = Math.max(0, Math.min(1, t));
        double ex = a.x + t * dx - p.x, ey = a.y + t * dy - p.y, ez = a.z + t * dz - p.z;
        return ex * ex + ey * ey + ez * ez;
    }

    /**
     * Triangulates a planar polygon given by its loops (outer first, then holes): returns a mesh
     * of triangles over the loop points, wound like the outer loop.
     */
    public static Mesh triangulate(Point3d[][] loops)
    {
        List<Point3d> verts = new ArrayList<>();
        List<int[]> loopIx = new ArrayList<>();
        for (Point3d[] loop : loops) {
            int[] ix = new int[loop.length];
            for (int m = 0; m < loop.length; ++m) {
                ix[m] = verts.size();
                verts.add(loop[m]);
            }
            if (ix.length >= 3) loopIx.add(ix);
        }
        Point3d[] vertices = verts.toArray(new Point3d[0]);
        if (loopIx.isEmpty() || loops[0].length < 3) return new Mesh(vertices, new int[0], Mesh.TRIANGLES);

        Frame frame = new Frame(loops[0]);
        Point2d[] p2 = frame.to2d(vertices);

        // outer loop counter-clockwise in the frame (it is, by the frame's normal), holes clockwise
        List<Integer> outer = toList(loopIx.get(0));
        if (area2(p2, outer) < 0) java.util.Collections.reverse(outer);
        List<List<Integer>> holes = new ArrayList<>();
        for (int m = 1; m < loopIx.size(); ++m) {
            List<Integer> hole = toList(loopIx.get(m));
            if (area2(p2, hole) > 0) java.util.Collections.reverse(hole);
            holes.add(hole);
        }
        List<Integer> poly = bridgeHoles(p2, outer, holes);
        List<Integer> tris = earClip(p2, poly);

        // keep the winding of the outer loop as given
        boolean flip = area2(p2, toList(loopIx.get(0))) < 0;
        int[] indices = new int[tris.size()];
        for (int m = 0; m < tris.size(); m += 3) {
            indices[m] = tris.get(m);
            indices[m + 1] = flip ? tris.get(m + 2) : tris.get(m + 1);
            indices[m + 2] = flip ? tris.get(m + 1) : tris.get(m + 2);
        }
        return new Mesh(vertices, indices, Mesh.TRIANGLES);
    }

    private static List<Integer> toList(int[] ix)
    {
        List<Integer> list = new ArrayList<>(ix.length);
        for (int i : ix) list.add(i);
        return list;
    }

    private static double area2(Point2d[] p, List<Integer> loop)
    {
        double a = 0;
        for (int m = 0; m < loop.size(); ++m) {
            Point2d u = p[loop.get(m)], v = p[loop.get((m + 1) % loop.size())];
            a += u.x * v.y - v.x * u.y;
        }
        return a;
    }

    private static double cross(Point2d o, Point2d a, Point2d b)
    {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    /** Joins the holes to the outer loop by bridge edges, giving one weakly simple loop. */
    private static List<Integer> bridgeHoles(Point2d[] p, List<Integer> outer, List<List<Integer>> holes)
    {
        List<Integer> poly = new ArrayList<>(outer);
        holes.sort(Comparator.comparingDouble((List<Integer> h) -> h.stream().mapToDouble(i -> p[i].x).max().orElse(0)).reversed());
        for (List<Integer> hole : holes) {
            // the hole's right-most vertex
            int hm = 0;
            for (int m = 1; m < hole.size(); ++m) {
                if (p[hole.get(m)].x > p[hole.get(hm)].x) hm = m;
            }
            Point2d mp = p[hole.get(hm)];
            // nearest edge crossed by the ray to +x
            int best = -1;
            double bestX = Double.MAX_VALUE;
            for (int m = 0; m < poly.size(); ++m) {
                Point2d a = p[poly.get(m)], b = p[poly.get((m + 1) % poly.size())];
                if (a.y == b.y || (a.y - mp.y) * (b.y - mp.y) > 0) continue;
                double x = a.x + (mp.y - a.y) * (b.x - a.x) / (b.y - a.y);
                if (x >= mp.x && x < bestX) {
                    bestX = x;
                    best = p[poly.get(m)].x > p[poly.get((m + 1) % poly.size())].x ? m : (m + 1) % poly.size();
                }
            }
            if (best < 0) {
                // no edge found (degenerate): bridge to the nearest outer vertex
                double bestD = Double.MAX_VALUE;
                for (int m = 0; m < poly.size(); ++m) {
                    double d = p[poly.get(m)].distanceSquared(mp);
                    if (d < bestD) {
                        bestD = d;
                        best = m;
                    }
                }
            } else {
                // prefer a reflex vertex inside the triangle (mp, hit, candidate) that is closest in angle
                Point2d hit = new Point2d(bestX, mp.y);
                Point2d cand = p[poly.get(best)];
                double bestAngle = Double.MAX_VALUE;
                int chosen = best;
                for (int m = 0; m < poly.size(); ++m) {
                    Point2d v = p[poly.get(m)];
                    if (v == cand || v.x < mp.x) continue;
                    if (pointInTri(v, mp, hit, cand)) {
                        double angle = Math.abs(Math.atan2(v.y - mp.y, v.x - mp.x));
                        if (angle < bestAngle) {
                            bestAngle = angle;
                            chosen = m;
                        }
                    }
                }
                best = chosen;
            }
            List<Integer> splice = new ArrayList<>(hole.size() + 2);
            for (int m = 0; m <= hole.size(); ++m) splice.add(hole.get((hm + m) % hole.size()));
            splice.add(poly.get(best));
            poly.addAll(best + 1, splice);
        }
        return poly;
    }

    private static boolean pointInTri(Point2d p, Point2d a, Point2d b, Point2d c)
    {
        double d1 = cross(a, b, p), d2 = cross(b, c, p), d3 = cross(c, a, p);
        boolean neg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean pos = d1 > 0 || d2 > 0 || d3 > 0;
        return !(neg && pos);
    }

    /** Ear clipping of a counter-clockwise (weakly simple) loop; returns index triples. */
    private static List<Integer> earClip(Point2d[] p, List<Integer> loop)
    {
        List<Integer> tris = new ArrayList<>();
        List<Integer> v = new ArrayList<>(loop);
        // drop consecutive duplicates
        for (int m = v.size() - 1; m >= 0 && v.size() > 3; --m) {
            if (m < v.size() && v.get(m).equals(v.get((m + 1) % v.size()))) v.remove(m);
        }
        int guard = 0;
        while (v.size() > 3 && guard < 10 * loop.size() + 10) {
            boolean clipped = false;
            for (int m = 0; m < v.size(); ++m) {
                int i0 = v.get((m + v.size() - 1) % v.size()), i1 = v.get(m), i2 = v.get((m + 1) % v.size());
                Point2d a = p[i0], b = p[i1], c = p[i2];
                if (cross(a, b, c) <= 0) continue; // reflex or flat
                boolean ear = true;
                for (int k = 0; k < v.size() && ear; ++k) {
                    int ik = v.get(k);
                    if (ik == i0 || ik == i1 || ik == i2) continue;
                    Point2d q = p[ik];
                    if (q.equals(a) || q.equals(b) || q.equals(c)) continue;
                    if (pointInTri(q, a, b, c)) ear = false;
                }
                if (!ear) continue;
                tris.add(i0);
                tris.add(i1);
                tris.add(i2);
                v.remove(m);
                clipped = true;
                break;
            }
            if (!clipped) {
                // numerically stuck: remove the flattest vertex, keeping a triangle if it has area
                int worst = 0;
                double worstArea = Double.MAX_VALUE;
                for (int m = 0; m < v.size(); ++m) {
                    double a = Math.abs(cross(p[v.get((m + v.size() - 1) % v.size())], p[v.get(m)], p[v.get((m + 1) % v.size())]));
                    if (a < worstArea) {
                        worstArea = a;
                        worst = m;
                    }
                }
                int i0 = v.get((worst + v.size() - 1) % v.size()), i1 = v.get(worst), i2 = v.get((worst + 1) % v.size());
                if (cross(p[i0], p[i1], p[i2]) > 0) {
                    tris.add(i0);
                    tris.add(i1);
                    tris.add(i2);
                }
                v.remove(worst);
            }
            guard++;
        }
        if (v.size() == 3 && cross(p[v.get(0)], p[v.get(1)], p[v.get(2)]) > 0) {
            tris.addAll(v);
        }
        return tris;
    }

    /** An orthonormal frame in the plane of a loop, its normal the loop's Newell normal. */
    static final class Frame
    {
        final Point3d origin;
        final Vector3d e1, e2, n;

        Frame(Point3d[] loop)
        {
            origin = new Point3d(loop[0]);
            Vector3d normal = getNormal(loop);
            if (normal.lengthSquared() == 0) normal = new Vector3d(0, 0, 1);
            n = normal;
            Vector3d axis = Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
            e1 = new Vector3d();
            e1.cross(axis, n);
            e1.normalize();
            e2 = new Vector3d();
            e2.cross(n, e1);
            // e1 x e2 = n
        }

        Point2d to2d(Point3d p)
        {
            double dx = p.x - origin.x, dy = p.y - origin.y, dz = p.z - origin.z;
            return new Point2d(dx * e1.x + dy * e1.y + dz * e1.z, dx * e2.x + dy * e2.y + dz * e2.z);
        }

        Point2d[] to2d(Point3d[] pts)
        {
            Point2d[] r = new Point2d[pts.length];
            for (int m = 0; m < pts.length; ++m) r[m] = to2d(pts[m]);
            return r;
        }

        Point3d projectToPlane(Point3d p)
        {
            double d = (p.x - origin.x) * n.x + (p.y - origin.y) * n.y + (p.z - origin.z) * n.z;
            return new Point3d(p.x - d * n.x, p.y - d * n.y, p.z - d * n.z);
        }
    }
}
