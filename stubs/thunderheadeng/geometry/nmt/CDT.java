// Part of the replacement for the maker's library package thunderheadeng.geometry.nmt (not served by any registry): face triangulation.
package thunderheadeng.geometry.nmt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point2d;

/**
 * Constrained Delaunay triangulation in 2D: points are inserted one by one (Bowyer-Watson), then
 * the constraint segments are forced in (the crossed triangles are removed and the two holes
 * re-triangulated), then triangles outside the region are dropped. Optional refinement inserts
 * circumcenters of bad triangles and splits encroached segments (Ruppert's scheme, with limits).
 */
final class CDT
{
    private final List<Point2d> pts = new ArrayList<>();
    private final List<int[]> tris = new ArrayList<>();
    private final Map<Long, int[]> edgeTris = new HashMap<>();
    /** Constrained edges, with whether refinement may split them. */
    private final Map<Long, Boolean> constrained = new LinkedHashMap<>();
    private final List<Integer> vertTri = new ArrayList<>();
    private int[] alias;
    private final int numInput;
    private final double ox, oy;
    private final double eps;
    private int lastTri = 0;

    CDT(List<Point2d> points, List<int[]> segs, List<Boolean> splittable)
    {
        numInput = points.size();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point2d p : points) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        ox = (minX + maxX) * 0.5;
        oy = (minY + maxY) * 0.5;
        double size = Math.max(maxX - minX, maxY - minY);
        eps = Math.max(size * 1e-12, 1e-12);
        for (Point2d p : points) addPoint(new Point2d(p.x - ox, p.y - oy));
        double d = size * 50 + 1;
        int s0 = addPoint(new Point2d(-d, -d));
        int s1 = addPoint(new Point2d(d, -d));
        int s2 = addPoint(new Point2d(0, d));
        addTri(s0, s1, s2);
        alias = new int[numInput];
        for (int i = 0; i < numInput; ++i) {
            alias[i] = insertPoint(i, -1L);
            if (alias[i] < 0) throw new IllegalStateException("point could not be inserted");
        }
        for (int m = 0; m < segs.size(); ++m) {
            int a = alias[segs.get(m)[0]], b = alias[segs.get(m)[1]];
            insertSegment(a, b, splittable.get(m));
        }
    }

    private int addPoint(Point2d p)
    {
        pts.add(p);
        vertTri.add(-1);
        return pts.size() - 1;
    }

    private static long key(int a, int b)
    {
        int lo = Math.min(a, b), hi = Math.max(a, b);
        return ((long) lo << 32) | (hi & 0xffffffffL);
    }

    private double orient(int a, int b, int c)
    {
        return Geom2D.orient(pts.get(a), pts.get(b), pts.get(c));
    }

    private double orient(int a, int b, Point2d c)
    {
        return Geom2D.orient(pts.get(a), pts.get(b), c);
    }

    /** True if p lies inside the circumcircle of the counter-clockwise triangle a, b, c. */
    private boolean inCircle(int a, int b, int c, Point2d p)
    {
        Point2d pa = pts.get(a), pb = pts.get(b), pc = pts.get(c);
        double ax = pa.x - p.x, ay = pa.y - p.y, bx = pb.x - p.x, by = pb.y - p.y, cx = pc.x - p.x, cy = pc.y - p.y;
        double det = (ax * ax + ay * ay) * (bx * cy - cx * by) - (bx * bx + by * by) * (ax * cy - cx * ay)
                + (cx * cx + cy * cy) * (ax * by - bx * ay);
        return det > 0;
    }

    private int addTri(int a, int b, int c)
    {
        if (orient(a, b, c) < 0) {
            int t = b;
            b = c;
            c = t;
        }
        int id = tris.size();
        tris.add(new int[] { a, b, c });
        for (int k = 0; k < 3; ++k) {
            int u = tris.get(id)[k], v = tris.get(id)[(k + 1) % 3];
            int[] slot = edgeTris.computeIfAbsent(key(u, v), x -> new int[] { -1, -1 });
            if (slot[0] < 0) slot[0] = id;
            else slot[1] = id;
            vertTri.set(u, id);
        }
        lastTri = id;
        return id;
    }

    private void removeTri(int id)
    {
        int[] t = tris.get(id);
        if (t == null) return;
        for (int k = 0; k < 3; ++k) {
            long kk = key(t[k], t[(k + 1) % 3]);
            int[] slot = edgeTris.get(kk);
            if (slot == null) continue;
            if (slot[0] == id) {
                slot[0] = slot[1];
                slot[1] = -1;
            } else if (slot[1] == id) {
                slot[1] = -1;
            }
            if (slot[0] < 0) edgeTris.remove(kk);
        }
        tris.set(id, null);
    }

    /** The triangle on the other side of edge a-b from triangle t, or -1. */
    private int neighbor(int t, int a, int b)
    {
        int[] slot = edgeTris.get(key(a, b));
        if (slot == null) return -1;
        return slot[0] == t ? slot[1] : slot[0];
    }

    private boolean containsPoint(int t, Point2d p)
    {
        int[] v = tris.get(t);
        return orient(v[0], v[1], p) >= -eps && orient(v[1], v[2], p) >= -eps && orient(v[2], v[0], p) >= -eps;
    }

    /** A triangle holding p (edges included), or -1. */
    private int locate(Point2d p)
    {
        int t = lastTri < tris.size() && tris.get(lastTri) != null ? lastTri : -1;
        if (t < 0) {
            for (int m = tris.size() - 1; m >= 0; --m) {
                if (tris.get(m) != null) {
                    t = m;
                    break;
                }
            }
        }
        int steps = 0;
        walk: while (t >= 0 && steps++ < tris.size() + 10) {
            int[] v = tris.get(t);
            for (int k = 0; k < 3; ++k) {
                int a = v[k], b = v[(k + 1) % 3];
                if (orient(a, b, p) < -eps) {
                    int nb = neighbor(t, a, b);
                    if (nb < 0) break walk;
                    t = nb;
                    continue walk;
                }
            }
            return t;
        }
        for (int m = 0; m < tris.size(); ++m) {
            if (tris.get(m) != null && containsPoint(m, p)) return m;
        }
        return -1;
    }

    /** Inserts point index i; returns its vertex (an existing one if it coincides), -1 if outside, -2 if it failed. */
    private int insertPoint(int i, long passKey)
    {
        Point2d p = pts.get(i);
        int t0 = locate(p);
        if (t0 < 0) return -1;
        for (int v : tris.get(t0)) {
            if (pts.get(v).distance(p) <= eps * 10) return v;
        }
        // cavity: triangles whose circumcircle holds p, reached without crossing constraints
        Set<Integer> cavity = new HashSet<>();
        Deque<Integer> open = new ArrayDeque<>();
        cavity.add(t0);
        open.add(t0);
        while (!open.isEmpty()) {
            int t = open.poll();
            int[] v = tris.get(t);
            for (int k = 0; k < 3; ++k) {
                int a = v[k], b = v[(k + 1) % 3];
                long kk = key(a, b);
                if (constrained.containsKey(kk) && kk != passKey) continue;
                int nb = neighbor(t, a, b);
                if (nb < 0 || cavity.contains(nb)) continue;
                int[] w = tris.get(nb);
                if (inCircle(w[0], w[1], w[2], p)) {
                    cavity.add(nb);
                    open.add(nb);
                }
            }
        }
        List<int[]> boundary = new ArrayList<>();
        for (int t : cavity) {
            int[] v = tris.get(t);
            for (int k = 0; k < 3; ++k) {
                int a = v[k], b = v[(k + 1) % 3];
                int nb = neighbor(t, a, b);
                if (nb < 0 || !cavity.contains(nb)) {
                    if (key(a, b) == passKey) continue; // the segment being split: p lies on it
                    if (orient(a, b, p) <= eps * eps) return -2; // p on the cavity's rim
                    boundary.add(new int[] { a, b });
                }
            }
        }
        for (int t : cavity) removeTri(t);
        for (int[] e : boundary) addTri(e[0], e[1], i);
        return i;
    }

    private void insertSegment(int a0, int b0, boolean splittable)
    {
        Deque<int[]> todo = new ArrayDeque<>();
        todo.add(new int[] { a0, b0 });
        int guard = 0;
        while (!todo.isEmpty() && guard++ < 10000) {
            int[] s = todo.poll();
            int a = s[0], b = s[1];
            if (a == b) continue;
            if (edgeTris.containsKey(key(a, b))) {
                constrained.put(key(a, b), splittable);
                continue;
            }
            // find the triangle at a through which the segment leaves
            int start = -1, left = -1, right = -1;
            for (int t = 0; t < tris.size() && start < 0; ++t) {
                int[] v = tris.get(t);
                if (v == null) continue;
                for (int k = 0; k < 3; ++k) {
                    if (v[k] != a) continue;
                    int u = v[(k + 1) % 3], w = v[(k + 2) % 3];
                    double ou = orient(a, b, u), ow = orient(a, b, w);
                    Point2d pa = pts.get(a), pb = pts.get(b);
                    if (Math.abs(ou) <= eps * eps && onSegment(pa, pb, pts.get(u))) {
                        constrained.put(key(a, u), splittable);
                        todo.addFirst(new int[] { u, b });
                        start = -2;
                        break;
                    }
                    if (Math.abs(ow) <= eps * eps && onSegment(pa, pb, pts.get(w))) {
                        constrained.put(key(a, w), splittable);
                        todo.addFirst(new int[] { w, b });
                        start = -2;
                        break;
                    }
                    if (ou < 0 && ow > 0) {
                        start = t;
                        right = u;
                        left = w;
                        break;
                    }
                }
            }
            if (start == -2) continue;
            if (start < 0) continue; // not found: leave the segment out
            List<Integer> crossed = new ArrayList<>();
            List<Integer> leftChain = new ArrayList<>(), rightChain = new ArrayList<>();
            crossed.add(start);
            leftChain.add(left);
            rightChain.add(right);
            int t = start;
            int end = b;
            boolean ok = true;
            while (true) {
                int nb = neighbor(t, left, right);
                if (nb < 0) {
                    ok = false;
                    break;
                }
                crossed.add(nb);
                int[] v = tris.get(nb);
                int w = v[0] + v[1] + v[2] - left - right;
                if (w == b) break;
                double o = orient(a, b, w);
                if (Math.abs(o) <= eps * eps && onSegment(pts.get(a), pts.get(b), pts.get(w))) {
                    end = w;
                    todo.addFirst(new int[] { w, b });
                    break;
                }
                if (o > 0) {
                    leftChain.add(w);
                    left = w;
                } else {
                    rightChain.add(w);
                    right = w;
                }
                t = nb;
            }
            if (!ok) continue;
            for (int c : crossed) removeTri(c);
            triangulatePseudo(leftChain, a, end);
            triangulatePseudo(rightChain, a, end);
            constrained.put(key(a, end), splittable);
        }
    }

    private boolean onSegment(Point2d a, Point2d b, Point2d p)
    {
        double dx = b.x - a.x, dy = b.y - a.y;
        double t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy);
        return t > 0 && t < 1;
    }

    /** Fills the polygon a, chain..., b (chain on one side of a-b) with Delaunay triangles. */
    private void triangulatePseudo(List<Integer> chain, int a, int b)
    {
        if (chain.isEmpty()) return;
        int ci = 0;
        for (int m = 1; m < chain.size(); ++m) {
            int c = chain.get(ci);
            int[] tri = orient(a, b, c) > 0 ? new int[] { a, b, c } : new int[] { a, c, b };
            if (inCircle(tri[0], tri[1], tri[2], pts.get(chain.get(m)))) ci = m;
        }
        int c = chain.get(ci);
        triangulatePseudo(new ArrayList<>(chain.subList(0, ci)), a, c);
        triangulatePseudo(new ArrayList<>(chain.subList(ci + 1, chain.size())), c, b);
        addTri(a, b, c);
    }

    /** Drops the triangles touching the outer helper points or whose center fails the inside test. */
    void removeOutside(Predicate<Point2d> inside)
    {
        for (int t = 0; t < tris.size(); ++t) {
            int[] v = tris.get(t);
            if (v == null) continue;
            boolean helper = false;
            for (int x : v) {
                if (x >= numInput && x < numInput + 3) helper = true;
            }
            if (helper || !inside.test(center(v))) removeTri(t);
        }
    }

    private Point2d center(int[] v)
    {
        Point2d a = pts.get(v[0]), b = pts.get(v[1]), c = pts.get(v[2]);
        return new Point2d((a.x + b.x + c.x) / 3 + ox, (a.y + b.y + c.y) / 3 + oy);
    }

    /**
     * Inserts points until no triangle has an angle below minAngle (degrees) or an area above
     * maxArea (0 turns a limit off), within a bound on the number of added points.
     */
    void refine(double minAngle, double maxArea, Predicate<Point2d> inside)
    {
        double minSin = Math.sin(Math.toRadians(Math.min(minAngle, 30)));
        int maxAdded = 20 * numInput + 2000;
        int added = 0;
        Set<Long> skipped = new HashSet<>();
        boolean changed = true;
        while (changed && added < maxAdded) {
            changed = false;
            for (int t = 0; t < tris.size() && added < maxAdded; ++t) {
                int[] v = tris.get(t);
                if (v == null) continue;
                if (!isBad(v, minSin, maxArea)) continue;
                long tk = triKey(v);
                if (skipped.contains(tk)) continue;
                Point2d cc = circumcenter(v);
                if (cc == null) {
                    skipped.add(tk);
                    continue;
                }
                long enc = encroached(cc);
                if (enc != Long.MIN_VALUE) {
                    if (constrained.get(enc) && splitSegment(enc)) {
                        added++;
                        changed = true;
                    } else {
                        skipped.add(tk);
                    }
                    continue;
                }
                if (!inside.test(new Point2d(cc.x + ox, cc.y + oy))) {
                    skipped.add(tk);
                    continue;
                }
                int i = addPoint(cc);
                int r = insertPoint(i, -1L);
                if (r == i) {
                    added++;
                    changed = true;
                } else {
                    // coincident or failed: keep the point list free of unused points
                    pts.remove(pts.size() - 1);
                    vertTri.remove(vertTri.size() - 1);
                    skipped.add(tk);
                }
            }
        }
    }

    private static long triKey(int[] v)
    {
        int a = Math.min(v[0], Math.min(v[1], v[2])), c = Math.max(v[0], Math.max(v[1], v[2]));
        int b = v[0] + v[1] + v[2] - a - c;
        return ((long) a * 73856093L) ^ ((long) b * 19349663L) ^ ((long) c * 83492791L);
    }

    private boolean isBad(int[] v, double minSin, double maxArea)
    {
        Point2d a = pts.get(v[0]), b = pts.get(v[1]), c = pts.get(v[2]);
        double area = Math.abs(Geom2D.orient(a, b, c)) * 0.5;
        if (maxArea > 0 && area > maxArea) return true;
        if (minSin <= 0) return false;
        double la = b.distance(c), lb = a.distance(c), lc = a.distance(b);
        double lmax = Math.max(la, Math.max(lb, lc));
        // smallest angle is opposite the shortest side: sin = 2 * area / (product of the other two)
        double lmin = Math.min(la, Math.min(lb, lc));
        double other = la * lb * lc / lmin;
        if (other == 0) return false;
        double sinMin = 2 * area / other;
        return sinMin < minSin && lmax > eps * 1e3;
    }

    private Point2d circumcenter(int[] v)
    {
        Point2d a = pts.get(v[0]), b = pts.get(v[1]), c = pts.get(v[2]);
        double d = 2 * (a.x * (b.y - c.y) + b.x * (c.y - a.y) + c.x * (a.y - b.y));
        if (Math.abs(d) <= eps * eps) return null;
        double a2 = a.x * a.x + a.y * a.y, b2 = b.x * b.x + b.y * b.y, c2 = c.x * c.x + c.y * c.y;
        return new Point2d((a2 * (b.y - c.y) + b2 * (c.y - a.y) + c2 * (a.y - b.y)) / d,
                (a2 * (c.x - b.x) + b2 * (a.x - c.x) + c2 * (b.x - a.x)) / d);
    }

    /** A constrained segment whose diametral circle holds p, or Long.MIN_VALUE. */
    private long encroached(Point2d p)
    {
        for (long k : constrained.keySet()) {
            int a = (int) (k >>> 32), b = (int) k;
            Point2d pa = pts.get(a), pb = pts.get(b);
            double mx = (pa.x + pb.x) * 0.5, my = (pa.y + pb.y) * 0.5;
            double r2 = pa.distanceSquared(pb) * 0.25;
            double dx = p.x - mx, dy = p.y - my;
            if (dx * dx + dy * dy < r2 * (1 - 1e-9)) return k;
        }
        return Long.MIN_VALUE;
    }

    private boolean splitSegment(long k)
    {
        int a = (int) (k >>> 32), b = (int) k;
        Point2d pa = pts.get(a), pb = pts.get(b);
        if (pa.distance(pb) <= eps * 1e4) return false;
        boolean splittable = constrained.get(k);
        int i = addPoint(new Point2d((pa.x + pb.x) * 0.5, (pa.y + pb.y) * 0.5));
        int r = insertPoint(i, k);
        if (r != i) {
            pts.remove(pts.size() - 1);
            vertTri.remove(vertTri.size() - 1);
            return false;
        }
        constrained.remove(k);
        constrained.put(key(a, i), splittable);
        constrained.put(key(i, b), splittable);
        return true;
    }

    /** The points (input points first, by input index), in the input's coordinates. */
    List<Point2d> getPoints()
    {
        List<Point2d> r = new ArrayList<>(pts.size());
        for (Point2d p : pts) r.add(new Point2d(p.x + ox, p.y + oy));
        return r;
    }

    /** The triangles (counter-clockwise point index triples). */
    List<int[]> getTriangles()
    {
        List<int[]> r = new ArrayList<>();
        for (int[] t : tris) {
            if (t != null) r.add(t.clone());
        }
        return r;
    }
}
