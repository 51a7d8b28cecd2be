package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.ITest;

/**
 * The navigation mesh: the triangles occupants walk on, their edges and vertices, with a
 * horizontal grid over the triangles to find them by location.
 */
public class Mesh implements Serializable {
    static final long serialVersionUID = 1L;

    /** Highest a point may be above (or below) a triangle and still count as on it, m. */
    public static final double VERTICAL_TOL = 0.25;
    private static final double HORIZ_TOL = 1e-6;

    private final List<MeshVertex> d_verts;
    private final Tri[] d_tris;
    private final WingedEdge[] d_edges;

    // grid over the triangles' horizontal bounds
    private final double d_minX, d_minY, d_cell;
    private final int d_nx, d_ny;
    private final int[][] d_cells;

    public Mesh(List<MeshVertex> verts, Tri[] tris, WingedEdge[] edges) {
        d_verts = Collections.unmodifiableList(new ArrayList<>(verts));
        // The arrays are kept as given. The grid stores t.id and reads d_tris[id], so every
        // triangle's id must equal its index here.
        d_tris = tris;
        d_edges = edges;

        AABox box = new AABox();
        double sumSize = 0;
        for (Tri t : tris) {
            box.add(t.getBounds());
            // Averages each triangle's larger horizontal extent to size the grid cells.
            sumSize += Math.max(t.getBounds().getWidth(), t.getBounds().getDepth());
        }
        // An empty mesh gets a single empty cell, so lookups return null instead of failing.
        if (tris.length == 0) {
            d_minX = d_minY = 0;
            d_cell = 1;
            d_nx = d_ny = 1;
        } else {
            double avg = sumSize / tris.length;
            // Cells start at 1.5 times the average triangle size, at least 1 mm.
            double cell = Math.max(avg * 1.5, 1e-3);
            // keep the grid to a reasonable number of cells
            double w = Math.max(box.getWidth(), cell), d = Math.max(box.getDepth(), cell);
            // Grows cells by 1.5 until there are at most 4n + 64 cells. Example: 100 triangles
            // over 100 × 100 with average size 1 go through cells of 1.5, 2.25 and 3.375 and stop
            // at 5.06 (about 390 cells ≤ 464).
            while ((w / cell) * (d / cell) > 4.0 * tris.length + 64)
                cell *= 1.5;
            d_minX = box.getMinX();
            d_minY = box.getMinY();
            d_cell = cell;
            // One spare column (and row below) so the maximum bound still falls inside the grid.
            d_nx = Math.max(1, (int) Math.ceil(w / cell) + 1);
            d_ny = Math.max(1, (int) Math.ceil(d / cell) + 1);
        }
        // Cells are filled lazily. Cells with no triangles stay null in d_cells, and every reader
        // must check for that.
        List<List<Integer>> cells = new ArrayList<>(d_nx * d_ny);
        for (int m = 0; m < d_nx * d_ny; m++)
            cells.add(null);
        for (Tri t : tris) {
            AABox b = t.getBounds();
            // A triangle is listed in every cell its bounds overlap, so it can appear in many
            // cells.
            int x0 = cellX(b.getMinX()), x1 = cellX(b.getMaxX());
            int y0 = cellY(b.getMinY()), y1 = cellY(b.getMaxY());
            for (int ix = x0; ix <= x1; ix++)
                for (int iy = y0; iy <= y1; iy++) {
                    int c = iy * d_nx + ix;
                    if (cells.get(c) == null)
                        cells.set(c, new ArrayList<>(4));
                    cells.get(c).add(t.id);
                }
        }
        d_cells = new int[d_nx * d_ny][];
        for (int m = 0; m < d_cells.length; m++) {
            List<Integer> c = cells.get(m);
            if (c == null)
                continue;
            d_cells[m] = new int[c.size()];
            for (int k = 0; k < c.size(); k++)
                d_cells[m][k] = c.get(k);
        }
    }

    private int cellX(double x) {
        // Clamped so points outside the grid map to an edge cell instead of an invalid index.
        return Math.max(0, Math.min(d_nx - 1, (int) Math.floor((x - d_minX) / d_cell)));
    }

    private int cellY(double y) {
        return Math.max(0, Math.min(d_ny - 1, (int) Math.floor((y - d_minY) / d_cell)));
    }

    /** All triangles; a triangle's id is its index. */
    public Tri[] getTris() {
        return d_tris;
    }

    /** All edges; an edge's id is its index. */
    public WingedEdge[] getEdges() {
        return d_edges;
    }

    public List<MeshVertex> getVertices() {
        return d_verts;
    }

    /**
     * @return the triangle under (or over) the point, within {@link #VERTICAL_TOL}; where several
     *         floors overlap, the one nearest in height. Null if there is none.
     */
    public Tri getTri(Point3d p) {
        if (d_tris.length == 0)
            return null;
        // A point outside the grid reads the nearest edge cell; the exact tests below reject
        // triangles that do not hold it.
        int c = cellY(p.y) * d_nx + cellX(p.x);
        int[] ids = d_cells[c];
        if (ids == null)
            return null;
        Tri best = null;
        double bestDz = Double.POSITIVE_INFINITY;
        for (int id : ids) {
            Tri t = d_tris[id];
            // The cheap box test comes first. z is set to the box's own minZ so only x and y
            // decide.
            if (!t.getBounds().contains(new Point3d(p.x, p.y, t.getBounds().getMinZ()), HORIZ_TOL))
                continue;
            if (!t.contains2D(p, HORIZ_TOL))
                continue;
            double dz = t.getVerticalDist(p);
            // Among triangles within tolerance the nearest in height wins; on a tie the first one
            // listed is kept.
            if (dz <= VERTICAL_TOL && dz < bestDz) {
                bestDz = dz;
                best = t;
            }
        }
        return best;
    }

    /**
     * Finds the triangle holding the point by walking across the mesh from a triangle near it
     * (quick for small moves). Walls do not stop the walk. Falls back to {@link #getTri(Point3d)}.
     */
    public Tri locate(Tri hint, Point3d p) {
        Tri t = hint;
        // The walk is capped at 64 steps, which also ends cycles on degenerate triangles. A null
        // hint or walking off the mesh falls back to the grid.
        for (int steps = 0; t != null && steps < 64; steps++) {
            if (t.contains2D(p, HORIZ_TOL))
                return t.getVerticalDist(p) <= VERTICAL_TOL ? t : getTri(p);
            Tri next = null;
            for (int m = 0; m < 3; m++) {
                Point3d a = t.v[m].p, b = t.v[(m + 1) % 3].p;
                double cross = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
                // A negative cross product puts p right of edge m, outside this counter-clockwise
                // triangle, so the walk crosses that edge.
                if (cross < 0) {
                    next = t.eu[m] != null ? t.eu[m].getAdjTri() : null;
                    break;
                }
            }
            t = next;
        }
        return getTri(p);
    }

    /**
     * @return the nearest point of the mesh to p, taken from the triangles at or below the point
     *         when there are any near it, otherwise from any triangle. Null for an empty mesh.
     */
    public TriPoint projectToMesh(Point3d p) {
        if (d_tris.length == 0)
            return null;
        int cx = cellX(p.x), cy = cellY(p.y);
        Tri bestBelow = null, bestAny = null;
        Point3d bestBelowP = null, bestAnyP = null;
        double dBelow = Double.POSITIVE_INFINITY, dAny = Double.POSITIVE_INFINITY;
        // Enough rings to reach every cell from any starting cell.
        int maxRing = Math.max(d_nx, d_ny);
        // A triangle sits in several cells, so each one is measured only once.
        boolean[] seen = new boolean[d_tris.length];
        for (int ring = 0; ring <= maxRing; ring++) {
            for (int ix = cx - ring; ix <= cx + ring; ix++) {
                for (int iy = cy - ring; iy <= cy + ring; iy++) {
                    // Only the border of the ring is visited; the inner cells were done in earlier
                    // rings.
                    if (Math.max(Math.abs(ix - cx), Math.abs(iy - cy)) != ring)
                        continue;
                    if (ix < 0 || iy < 0 || ix >= d_nx || iy >= d_ny)
                        continue;
                    int[] ids = d_cells[iy * d_nx + ix];
                    if (ids == null)
                        continue;
                    for (int id : ids) {
                        if (seen[id])
                            continue;
                        seen[id] = true;
                        Tri t = d_tris[id];
                        Point3d q = t.closestPoint(p);
                        double d = q.distance(p);
                        // "Below" allows 1e-6 of slack above the point.
                        if (q.z <= p.z + 1e-6 && d < dBelow) {
                            dBelow = d;
                            bestBelow = t;
                            bestBelowP = q;
                        }
                        if (d < dAny) {
                            dAny = d;
                            bestAny = t;
                            bestAnyP = q;
                        }
                    }
                }
            }
            // Triangles in farther rings are at least this far away horizontally.
            double ringDist = ring * d_cell;
            // No farther triangle can be nearer than the best one below.
            if (bestBelow != null && dBelow <= ringDist)
                break;
            // Keeps searching for a triangle below until one would have to be over 2 ×
            // VERTICAL_TOL farther than bestAny, when it could no longer win below.
            if (bestBelow == null && bestAny != null && dAny <= ringDist && ringDist > 2 * VERTICAL_TOL + dAny)
                break;
        }
        // A triangle below wins unless it is more than 0.5 m farther than the nearest. Example:
        // below at 0.6 and any at 0.2 gives 0.6 ≤ 0.7, so the one below.
        if (bestBelow != null && dBelow <= dAny + 2 * VERTICAL_TOL)
            return new TriPoint(bestBelow, bestBelowP);
        return bestAny != null ? new TriPoint(bestAny, bestAnyP) : null;
    }

    /** @return the triangles whose bounds the test touches and that pass the filter. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public List<Tri> findTris(ITest test, Predicate<Tri> filter) {
        List<Tri> result = new ArrayList<>();
        for (Tri t : d_tris) {
            // Scans every triangle rather than the grid. The filter runs only for triangles whose
            // bounds touch.
            if (test.test(t.getBounds()).touches() && filter.test(t))
                result.add(t);
        }
        return result;
    }

    /**
     * Tests the straight way from p1 (in t1) to p2 (in t2) across the mesh. It is obstructed where
     * it meets a wall or the mesh's end, an edge the filter rejects, or passes closer than radius to
     * a wall.
     */
    public boolean isPathObstructed(Tri t1, Point3d p1, Tri t2, Point3d p2, double radius,
            Predicate<? super WingedEdge> filter) {
        if (t1 == null || t2 == null)
            return true;
        Tri t = t1;
        WingedEdge from = null;
        Map<Tri, Boolean> visited = new IdentityHashMap<>();
        while (t != null) {
            // Entering a triangle twice means the walk is looping; this counts as obstructed.
            if (visited.put(t, Boolean.TRUE) != null)
                return true;
            // Wall clearance is checked before the arrival test, so walls of t2 also count.
            if (radius > 0 && nearWall(t, p1, p2, radius))
                return true;
            if (t == t2)
                return false;
            // the edge where the segment leaves t: the crossing farthest along p1->p2
            WingedEdge exit = null;
            int exitIx = -1;
            double exitS = -1;
            for (int m = 0; m < 3; m++) {
                EdgeUse eu = t.eu[m];
                // Skipping the entry edge keeps the walk from turning back.
                if (eu == null || eu.wedge == from)
                    continue;
                double s = crossingParam(p1, p2, t.v[m].p, t.v[(m + 1) % 3].p);
                // The entry crossing has the smaller parameter, so the largest one is the exit.
                // Edges with no crossing give -1 and are never picked.
                if (s > exitS) {
                    exitS = s;
                    exit = eu.wedge;
                    exitIx = m;
                }
            }
            if (exit == null)
                return t.contains2D(p2, HORIZ_TOL) ? false : true;
            // Walls and edges the filter rejects both block the path.
            if (exit.isBoundary() || !filter.test(exit))
                return true;
            Tri next = t.eu[exitIx].getAdjTri();
            if (next == null)
                return true;
            from = exit;
            t = next;
        }
        return true;
    }

    private static boolean nearWall(Tri t, Point3d p1, Point3d p2, double radius) {
        for (int m = 0; m < 3; m++) {
            EdgeUse eu = t.eu[m];
            // Wall edges are boundary edges, or edges with no neighbour unless they are an exit
            // door.
            if (eu == null || !(eu.wedge.isBoundary() || eu.getAdjTri() == null && !eu.wedge.isExitDoor()))
                continue;
            if (segSegDist2D(p1, p2, t.v[m].p, t.v[(m + 1) % 3].p) < radius)
                return true;
        }
        return false;
    }

    private static boolean segmentsCross(Point3d a, Point3d b, Point3d c, Point3d d) {
        double d1 = cross(c, d, a), d2 = cross(c, d, b), d3 = cross(a, b, c), d4 = cross(a, b, d);
        if ((d1 > 0 && d2 > 0) || (d1 < 0 && d2 < 0))
            return false;
        if ((d3 > 0 && d4 > 0) || (d3 < 0 && d4 < 0))
            return false;
        // Both points of a-b lie on the line of c-d; they cross only if their x and y extents
        // overlap.
        if (d1 == 0 && d2 == 0)
            // collinear: do the extents overlap?
            return Math.max(Math.min(a.x, b.x), Math.min(c.x, d.x)) <= Math.min(Math.max(a.x, b.x), Math.max(c.x, d.x))
                    && Math.max(Math.min(a.y, b.y), Math.min(c.y, d.y)) <= Math.min(Math.max(a.y, b.y), Math.max(c.y, d.y));
        return true;
    }

    /**
     * @return the parameter (0..1) along a-b where it crosses the segment c-d, or -1 if it does
     *         not (collinear segments do not count as crossing).
     */
    private static double crossingParam(Point3d a, Point3d b, Point3d c, Point3d d) {
        double rx = b.x - a.x, ry = b.y - a.y, sx = d.x - c.x, sy = d.y - c.y;
        double denom = rx * sy - ry * sx;
        // Parallel segments, collinear ones included, never count as crossing.
        if (denom == 0)
            return -1;
        double qpx = c.x - a.x, qpy = c.y - a.y;
        // t is the parameter along a-b, u along c-d. Example: (0,0)-(2,0) against (1,-1)-(1,1)
        // gives t = u = 0.5.
        double t = (qpx * sy - qpy * sx) / denom;
        double u = (qpx * ry - qpy * rx) / denom;
        final double eps = 1e-9;
        // The eps lets crossings right at an endpoint or vertex count; the result is then clamped
        // into 0..1.
        if (t < -eps || t > 1 + eps || u < -eps || u > 1 + eps)
            return -1;
        return Math.max(0, Math.min(1, t));
    }

    private static double cross(Point3d a, Point3d b, Point3d p) {
        return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
    }

    private static double pointSegDist2D(Point3d p, Point3d a, Point3d b) {
        double ex = b.x - a.x, ey = b.y - a.y;
        double len2 = ex * ex + ey * ey;
        // A zero-length segment gives the distance to a.
        double s = len2 > 0 ? ((p.x - a.x) * ex + (p.y - a.y) * ey) / len2 : 0;
        s = Math.max(0, Math.min(1, s));
        double dx = a.x + s * ex - p.x, dy = a.y + s * ey - p.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    static double segSegDist2D(Point3d a, Point3d b, Point3d c, Point3d d) {
        // Crossing segments are 0 apart. Otherwise the nearest pair always involves an endpoint,
        // so four point-segment distances cover it.
        if (segmentsCross(a, b, c, d))
            return 0;
        return Math.min(Math.min(pointSegDist2D(a, c, d), pointSegDist2D(b, c, d)),
                Math.min(pointSegDist2D(c, a, b), pointSegDist2D(d, a, b)));
    }
}
