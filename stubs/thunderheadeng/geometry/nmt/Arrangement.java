// Part of the replacement for the maker's library package thunderheadeng.geometry.nmt (not served by any registry): planar arrangements.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * The arrangement of segments in a plane: segments are split where they cross, touch or overlap,
 * equal pieces are merged (their groups joined), and the faces (bounded regions, with holes) of
 * the resulting planar graph are traced.
 */
final class Arrangement
{
    /** A node of the graph: a plane-local point, its world point if known, groups for a new vertex. */
    static final class Node
    {
        final Point2d p;
        Point3d p3;
        int[] groups;
        boolean strong;

        Node(Point2d p, Point3d p3, int[] groups, boolean strong)
        {
            this.p = p;
            this.p3 = p3;
            this.groups = groups;
            this.strong = strong;
        }
    }

    /** A face of the arrangement: loops of node indices (outer counter-clockwise first, then holes). */
    static final class ArrFace
    {
        final List<int[]> loops = new ArrayList<>();
        Point2d sample;
        double area;
    }

    private final double tol;
    private final double cell;
    final List<Node> nodes = new ArrayList<>();
    private final Map<Long, List<Integer>> grid = new HashMap<>();
    private List<int[]> segs = new ArrayList<>();
    private List<int[]> segGroups = new ArrayList<>();
    /** Final edges (node pairs) and their groups, after {@link #build()}. */
    final List<int[]> edges = new ArrayList<>();
    final List<int[]> edgeGroups = new ArrayList<>();
    final List<ArrFace> faces = new ArrayList<>();

    Arrangement(double tol)
    {
        this.tol = tol;
        this.cell = tol * 64;
    }

    private long cellKey(long ix, long iy)
    {
        return ix * 73856093L ^ iy * 19349663L;
    }

    /** The node at p (an existing one within tol, else a new one). */
    int node(Point2d p, Point3d p3, int[] groups, boolean strong)
    {
        long x0 = (long) Math.floor((p.x - tol) / cell), x1 = (long) Math.floor((p.x + tol) / cell);
        long y0 = (long) Math.floor((p.y - tol) / cell), y1 = (long) Math.floor((p.y + tol) / cell);
        int best = -1;
        double bestD = tol;
        for (long ix = x0; ix <= x1; ++ix) {
            for (long iy = y0; iy <= y1; ++iy) {
                List<Integer> l = grid.get(cellKey(ix, iy));
                if (l == null) continue;
                for (int n : l) {
                    double d = nodes.get(n).p.distance(p);
                    if (d <= bestD) {
                        bestD = d;
                        best = n;
                    }
                }
            }
        }
        if (best >= 0) {
            Node n = nodes.get(best);
            if (strong) {
                n.groups = NmtUtil.union(n.groups, groups);
                if (!n.strong && p3 != null) n.p3 = p3;
                n.strong = true;
            } else if (n.p3 == null) {
                n.p3 = p3;
            }
            return best;
        }
        int id = nodes.size();
        nodes.add(new Node(new Point2d(p), p3, groups, strong));
        long ix = (long) Math.floor(p.x / cell), iy = (long) Math.floor(p.y / cell);
        grid.computeIfAbsent(cellKey(ix, iy), k -> new ArrayList<>()).add(id);
        return id;
    }

    void addSegment(int a, int b, int[] groups)
    {
        if (a == b) return;
        segs.add(new int[] { a, b });
        segGroups.add(groups);
    }

    private double orient(int a, int b, int c)
    {
        return Geom2D.orient(nodes.get(a).p, nodes.get(b).p, nodes.get(c).p);
    }

    /** Splits the segments at all crossings and touching points, merges equal pieces and traces faces. */
    void build()
    {
        for (int round = 0; round < 6; ++round) {
            if (!splitRound()) break;
        }
        // merge equal pieces
        Map<Long, Integer> index = new LinkedHashMap<>();
        for (int m = 0; m < segs.size(); ++m) {
            int a = segs.get(m)[0], b = segs.get(m)[1];
            if (a == b) continue;
            long k = ((long) Math.min(a, b) << 32) | Math.max(a, b);
            Integer e = index.get(k);
            if (e == null) {
                index.put(k, edges.size());
                edges.add(new int[] { a, b });
                edgeGroups.add(segGroups.get(m));
            } else {
                edgeGroups.set(e, NmtUtil.union(edgeGroups.get(e), segGroups.get(m)));
            }
        }
        traceFaces();
    }

    /** One pass of splitting; returns true if any segment was split. */
    private boolean splitRound()
    {
        int n = segs.size();
        List<List<double[]>> splits = new ArrayList<>(n);
        for (int m = 0; m < n; ++m) splits.add(null);
        // order segments by min x for a sweep
        Integer[] order = new Integer[n];
        double[] minX = new double[n], maxX = new double[n], minY = new double[n], maxY = new double[n];
        for (int m = 0; m < n; ++m) {
            Point2d a = nodes.get(segs.get(m)[0]).p, b = nodes.get(segs.get(m)[1]).p;
            minX[m] = Math.min(a.x, b.x) - tol;
            maxX[m] = Math.max(a.x, b.x) + tol;
            minY[m] = Math.min(a.y, b.y) - tol;
            maxY[m] = Math.max(a.y, b.y) + tol;
            order[m] = m;
        }
        Arrays.sort(order, (i, j) -> Double.compare(minX[i], minX[j]));
        for (int oi = 0; oi < n; ++oi) {
            int i = order[oi];
            for (int oj = oi + 1; oj < n; ++oj) {
                int j = order[oj];
                if (minX[j] > maxX[i]) break;
                if (minY[j] > maxY[i] || minY[i] > maxY[j]) continue;
                intersect(i, j, splits);
            }
        }
        // nodes lying on segments
        Integer[] norder = new Integer[nodes.size()];
        for (int m = 0; m < norder.length; ++m) norder[m] = m;
        Arrays.sort(norder, (i, j) -> Double.compare(nodes.get(i).p.x, nodes.get(j).p.x));
        double[] nx = new double[norder.length];
        for (int m = 0; m < norder.length; ++m) nx[m] = nodes.get(norder[m]).p.x;
        for (int m = 0; m < n; ++m) {
            int a = segs.get(m)[0], b = segs.get(m)[1];
            int lo = lowerBound(nx, minX[m]);
            for (int k = lo; k < nx.length && nx[k] <= maxX[m]; ++k) {
                int c = norder[k];
                if (c == a || c == b) continue;
                Point2d pc = nodes.get(c).p;
                if (pc.y < minY[m] || pc.y > maxY[m]) continue;
                double t = onSegment(a, b, pc);
                if (t > 0) addSplit(splits, m, t, c);
            }
        }
        boolean any = false;
        List<int[]> newSegs = new ArrayList<>();
        List<int[]> newGroups = new ArrayList<>();
        for (int m = 0; m < n; ++m) {
            List<double[]> sp = splits.get(m);
            if (sp == null) {
                newSegs.add(segs.get(m));
                newGroups.add(segGroups.get(m));
                continue;
            }
            sp.sort((x, y) -> Double.compare(x[0], y[0]));
            int prev = segs.get(m)[0];
            for (double[] s : sp) {
                int c = (int) s[1];
                if (c == prev) continue;
                newSegs.add(new int[] { prev, c });
                newGroups.add(segGroups.get(m));
                prev = c;
                any = true;
            }
            if (prev != segs.get(m)[1]) {
                newSegs.add(new int[] { prev, segs.get(m)[1] });
                newGroups.add(segGroups.get(m));
            }
        }
        segs = newSegs;
        segGroups = newGroups;
        return any;
    }

    private static int lowerBound(double[] a, double v)
    {
        int lo = 0, hi = a.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid] < v) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    private static void addSplit(List<List<double[]>> splits, int seg, double t, int node)
    {
        List<double[]> l = splits.get(seg);
        if (l == null) {
            l = new ArrayList<>();
            splits.set(seg, l);
        }
        for (double[] s : l) {
            if ((int) s[1] == node) return;
        }
        l.add(new double[] { t, node });
    }

    /** Parameter of p strictly inside segment a-b and within tol of it, or -1. */
    private double onSegment(int a, int b, Point2d p)
    {
        Point2d pa = nodes.get(a).p, pb = nodes.get(b).p;
        double dx = pb.x - pa.x, dy = pb.y - pa.y;
        double len2 = dx * dx + dy * dy;
        if (len2 == 0) return -1;
        double t = ((p.x - pa.x) * dx + (p.y - pa.y) * dy) / len2;
        double len = Math.sqrt(len2);
        if (t * len <= tol || (1 - t) * len <= tol) return -1;
        double dist = Math.abs(dx * (p.y - pa.y) - dy * (p.x - pa.x)) / len;
        return dist <= tol ? t : -1;
    }

    private void intersect(int i, int j, List<List<double[]>> splits)
    {
        int a = segs.get(i)[0], b = segs.get(i)[1], c = segs.get(j)[0], d = segs.get(j)[1];
        if (a == c || a == d || b == c || b == d) return; // touching at a node: handled by node tests
        Point2d pa = nodes.get(a).p, pb = nodes.get(b).p, pc = nodes.get(c).p, pd = nodes.get(d).p;
        double li = pa.distance(pb), lj = pc.distance(pd);
        if (li == 0 || lj == 0) return;
        double d1 = orient(a, b, c) / li, d2 = orient(a, b, d) / li;
        double d3 = orient(c, d, a) / lj, d4 = orient(c, d, b) / lj;
        // a proper crossing: each segment's ends strictly on both sides of the other
        if (((d1 > tol && d2 < -tol) || (d1 < -tol && d2 > tol)) && ((d3 > tol && d4 < -tol) || (d3 < -tol && d4 > tol))) {
            double t = d3 / (d3 - d4);
            Point2d p = new Point2d(pa.x + t * (pb.x - pa.x), pa.y + t * (pb.y - pa.y));
            int[] g = NmtUtil.union(segGroups.get(i), segGroups.get(j));
            int nn = node(p, null, g, false);
            double ti = onSegment(a, b, nodes.get(nn).p), tj = onSegment(c, d, nodes.get(nn).p);
            if (nn != a && nn != b && ti > 0) addSplit(splits, i, ti, nn);
            if (nn != c && nn != d && tj > 0) addSplit(splits, j, tj, nn);
        }
    }

    /** Traces the faces of the graph: bounded cycles counter-clockwise, holes assigned to the innermost enclosing face. */
    private void traceFaces()
    {
        int ne = edges.size();
        int nn = nodes.size();
        // outgoing half-edges per node, sorted by angle; half-edge 2e runs a->b, 2e+1 runs b->a
        List<List<Integer>> out = new ArrayList<>(nn);
        for (int m = 0; m < nn; ++m) out.add(new ArrayList<>());
        for (int e = 0; e < ne; ++e) {
            out.get(edges.get(e)[0]).add(2 * e);
            out.get(edges.get(e)[1]).add(2 * e + 1);
        }
        double[] ang = new double[2 * ne];
        for (int h = 0; h < 2 * ne; ++h) {
            Point2d s = nodes.get(from(h)).p, t = nodes.get(to(h)).p;
            ang[h] = Math.atan2(t.y - s.y, t.x - s.x);
        }
        int[] posInNode = new int[2 * ne];
        for (int m = 0; m < nn; ++m) {
            List<Integer> l = out.get(m);
            l.sort((x, y) -> Double.compare(ang[x], ang[y]));
            for (int k = 0; k < l.size(); ++k) posInNode[l.get(k)] = k;
        }
        boolean[] used = new boolean[2 * ne];
        List<int[]> cycles = new ArrayList<>();
        List<Double> areas = new ArrayList<>();
        for (int h0 = 0; h0 < 2 * ne; ++h0) {
            if (used[h0]) continue;
            List<Integer> cyc = new ArrayList<>();
            int h = h0;
            int guard = 0;
            while (!used[h] && guard++ <= 2 * ne) {
                used[h] = true;
                cyc.add(h);
                int v = to(h);
                int twin = h ^ 1;
                List<Integer> l = out.get(v);
                int k = posInNode[twin];
                h = l.get((k - 1 + l.size()) % l.size());
            }
            int[] loop = new int[cyc.size()];
            double area = 0;
            for (int m = 0; m < loop.length; ++m) {
                loop[m] = from(cyc.get(m));
                Point2d p = nodes.get(from(cyc.get(m))).p, q = nodes.get(to(cyc.get(m))).p;
                area += p.x * q.y - q.x * p.y;
            }
            cycles.add(loop);
            areas.add(area * 0.5);
        }
        // components
        int[] comp = new int[nn];
        for (int m = 0; m < nn; ++m) comp[m] = m;
        for (int[] e : edges) union(comp, e[0], e[1]);
        List<Integer> outer = new ArrayList<>();
        Map<Integer, ArrFace> faceOf = new HashMap<>();
        for (int c = 0; c < cycles.size(); ++c) {
            if (areas.get(c) > tol * tol) {
                ArrFace f = new ArrFace();
                f.loops.add(cycles.get(c));
                f.area = areas.get(c);
                faceOf.put(c, f);
                faces.add(f);
            } else {
                outer.add(c);
            }
        }
        for (int c : outer) {
            int[] loop = cycles.get(c);
            if (loop.length == 0) continue;
            int root = find(comp, loop[0]);
            Point2d p = nodes.get(loop[0]).p;
            ArrFace best = null;
            for (Map.Entry<Integer, ArrFace> e : faceOf.entrySet()) {
                int[] cand = cycles.get(e.getKey());
                if (find(comp, cand[0]) == root) continue;
                if (best != null && e.getValue().area >= best.area) continue;
                if (inside(cand, p)) best = e.getValue();
            }
            if (best != null) best.loops.add(loop);
        }
        for (ArrFace f : faces) {
            List<double[]> s = new ArrayList<>();
            for (int[] loop : f.loops) {
                for (int m = 0; m < loop.length; ++m) {
                    Point2d a = nodes.get(loop[m]).p, b = nodes.get(loop[(m + 1) % loop.length]).p;
                    s.add(new double[] { a.x, a.y, b.x, b.y });
                }
            }
            f.sample = Geom2D.interiorPointSegs(s);
        }
    }

    private boolean inside(int[] loop, Point2d p)
    {
        boolean in = false;
        for (int m = 0, k = loop.length - 1; m < loop.length; k = m++) {
            Point2d a = nodes.get(loop[k]).p, b = nodes.get(loop[m]).p;
            if ((a.y > p.y) != (b.y > p.y)) {
                double x = a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y);
                if (p.x < x) in = !in;
            }
        }
        return in;
    }

    private int from(int h)
    {
        int[] e = edges.get(h >> 1);
        return (h & 1) == 0 ? e[0] : e[1];
    }

    private int to(int h)
    {
        int[] e = edges.get(h >> 1);
        return (h & 1) == 0 ? e[1] : e[0];
    }

    private static int find(int[] p, int x)
    {
        while (p[x] != x) {
            p[x] = p[p[x]];
            x = p[x];
        }
        return x;
    }

    private static void union(int[] p, int a, int b)
    {
        p[find(p, a)] = find(p, b);
    }
}
