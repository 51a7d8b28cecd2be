package inferno.data2;

import inferno.sim.Param;

import merlin.Intl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * Builds a {@link Mesh} from triangles given by indices into a shared point list, together with the
 * edges marked as doors, exits and walls. {@link #finish} joins the triangles along shared edges,
 * orients door edges so that their first side is the door's first room, and reports what could not
 * be joined.
 */
public class MeshBuilder {

    /**
     * Triangles whose area projected on the xy plane is at or below this (m², as the points are in
     * metres) are dropped by addTri, so vertical faces are dropped too.
     */
    private static final double DEGENERATE_AREA = 1e-9;
    /**
     * How far, in metres, a triangle vertex may lie from a marked edge, or beyond either end of
     * it, and still count as on it.
     */
    private static final double COLLINEAR_TOL = 1e-6;

    public enum ErrorLevel {
        /** Only worth a note in the log. */
        LIGHT,
        /** The simulation can run but may not do what the user expects. */
        MODERATE,
        /** The simulation should not run. */
        CRITICAL;
    }

    /** A problem found while building, with the triangles and edges involved. */
    public static class Error {
        public final ErrorLevel level;
        public final String msg;
        public final String fix;
        public final List<MObj> offendingObjs;

        public Error(ErrorLevel level, String msg, String fix, List<MObj> offendingObjs) {
            this.level = level;
            this.msg = msg;
            this.fix = fix;
            this.offendingObjs = offendingObjs;
        }
    }

    /** A triangle or edge added to the builder. */
    public interface MObj {
    }

    /** A triangle as added. */
    public static class MTri implements MObj {
        public final ANode node;
        public final Tri.Terrain terrain;
        public final int i1, i2, i3;
        public final Point2f[] uv;
        private int d_index = -1;

        MTri(ANode node, Tri.Terrain terrain, int i1, int i2, int i3, Point2f[] uv) {
            this.node = node;
            this.terrain = terrain;
            this.i1 = i1;
            this.i2 = i2;
            this.i3 = i3;
            this.uv = uv;
        }

        /**
         * m is 0, 1 or 2; any other value gives i3.
         */
        int vert(int m) {
            return m == 0 ? i1 : m == 1 ? i2 : i3;
        }
    }

    /** A marked edge as added. */
    public static class MEdge implements MObj {
        public final WingedEdge.Type type;
        /** The door of a door edge, or null. */
        public final ANode node;
        public final int i1, i2;

        MEdge(WingedEdge.Type type, ANode node, int i1, int i2) {
            this.type = type;
            this.node = node;
            this.i1 = i1;
            this.i2 = i2;
        }
    }

    /** Undirected vertex pair. */
    private static final class Key {
        final int a, b;

        /**
         * Ordering the pair makes (i, j) and (j, i) the same key, so both triangles on an edge
         * land in one list.
         */
        Key(int i, int j) {
            a = Math.min(i, j);
            b = Math.max(i, j);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Key && ((Key) obj).a == a && ((Key) obj).b == b;
        }

        @Override
        public int hashCode() {
            return a * 31 + b;
        }
    }

    /** One triangle's use of an edge. */
    private static final class Use {
        final MTri tri;
        final int m;

        Use(MTri tri, int m) {
            this.tri = tri;
            this.m = m;
        }

        /**
         * Use m is the directed edge from vertex m to vertex (m + 1) % 3. Since addTri makes every
         * triangle counter-clockwise, two neighbours use a shared edge in opposite directions.
         */
        int from() {
            return tri.vert(m);
        }

        int to() {
            return tri.vert((m + 1) % 3);
        }
    }

    private final List<Point3d> d_points;
    private final List<MTri> d_tris = new ArrayList<>();
    private final List<MEdge> d_edges = new ArrayList<>();
    /**
     * Insertion order fixes the order, and so the ids, of the edges finish builds: by first use.
     */
    private final Map<Key, List<Use>> d_uses = new LinkedHashMap<>();
    /**
     * Filled only by finish.
     */
    private final Map<MTri, Integer> d_triIndex = new IdentityHashMap<>();

    public MeshBuilder(List<Point3d> points) {
        d_points = points;
    }

    /**
     * Adds a triangle. Its vertices are put in counter-clockwise order seen from above.
     * @return the triangle, or null if it is degenerate or vertical (it is left out)
     */
    public MTri addTri(ANode node, Tri.Terrain terrain, int i1, int i2, int i3, Point2f[] uv) {
        // A repeated index is dropped before any point is read.
        if (i1 == i2 || i2 == i3 || i1 == i3)
            return null;
        Point3d a = d_points.get(i1), b = d_points.get(i2), c = d_points.get(i3);
        // The z of (b - a) × (c - a) is twice the signed projected area and is positive when
        // counter-clockwise from above. For a = (0,0), b = (1,0), c = (0,1): nz = 1, area 0.5.
        double nz = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
        if (Math.abs(nz) * 0.5 <= DEGENERATE_AREA)
            return null;
        MTri tri;
        // Swapping the second and third vertices reverses a clockwise triangle; the uv entries are
        // swapped alike so each stays with its vertex.
        if (nz < 0)
            tri = new MTri(node, terrain, i1, i3, i2, uv != null ? new Point2f[] { uv[0], uv[2], uv[1] } : null);
        else
            tri = new MTri(node, terrain, i1, i2, i3, uv);
        d_tris.add(tri);
        // Each directed edge is filed under its undirected key; a third or later use makes the
        // edge non-manifold, which finish reports.
        for (int m = 0; m < 3; m++)
            d_uses.computeIfAbsent(new Key(tri.vert(m), tri.vert((m + 1) % 3)), k -> new ArrayList<>(2)).add(new Use(tri, m));
        return tri;
    }

    /** Marks the edge between points i1 and i2 as part of the given door. */
    public MEdge addDoorEdge(ANode door, int i1, int i2) {
        return addEdge(WingedEdge.Type.DOOR, door, i1, i2);
    }

    /** Marks the edge between points i1 and i2 as part of the given exit door. */
    public MEdge addExitDoorEdge(ANode door, int i1, int i2) {
        return addEdge(WingedEdge.Type.EXIT_DOOR, door, i1, i2);
    }

    /** Marks the edge between points i1 and i2 as a wall. */
    public MEdge addBoundaryEdge(int i1, int i2) {
        return addEdge(WingedEdge.Type.BOUNDARY, null, i1, i2);
    }

    private MEdge addEdge(WingedEdge.Type type, ANode door, int i1, int i2) {
        // A marked edge from a point to itself is ignored and yields null.
        if (i1 == i2)
            return null;
        MEdge edge = new MEdge(type, door, i1, i2);
        d_edges.add(edge);
        return edge;
    }

    /** @return the triangles that use the points of the given edge as one of their edges. */
    public List<MTri> getAdjTris(MEdge edge) {
        List<MTri> result = new ArrayList<>();
        for (Key key : coveredKeys(edge)) {
            // A triangle using several covered keys is listed once.
            for (Use u : d_uses.getOrDefault(key, Collections.emptyList()))
                if (!result.contains(u.tri))
                    result.add(u.tri);
        }
        return result;
    }

    /** After {@link #finish}: maps a triangle as added to the id of its mesh triangle (-1 if none). */
    public ToIntFunction<MTri> getTriIndexes() {
        return t -> {
            Integer ix = d_triIndex.get(t);
            return ix != null ? ix : -1;
        };
    }

    /**
     * The triangle edges a marked edge covers: the edge itself if a triangle has it, otherwise the
     * triangle edges lying along it (a marked edge may span several triangle edges).
     */
    private List<Key> coveredKeys(MEdge edge) {
        Key key = new Key(edge.i1, edge.i2);
        // An exact vertex pair is taken as is; otherwise every triangle edge is tested, which is
        // linear in the number of edges.
        if (d_uses.containsKey(key))
            return Collections.singletonList(key);
        Point3d a = d_points.get(edge.i1), b = d_points.get(edge.i2);
        double len = a.distance(b);
        List<Key> result = new ArrayList<>();
        // Two indices at the same place cover nothing; this also keeps onSegment from dividing by
        // zero.
        if (len == 0)
            return result;
        for (Key k : d_uses.keySet()) {
            if (onSegment(d_points.get(k.a), a, b, len) && onSegment(d_points.get(k.b), a, b, len))
                result.add(k);
        }
        return result;
    }

    private static boolean onSegment(Point3d p, Point3d a, Point3d b, double len) {
        double ex = b.x - a.x, ey = b.y - a.y, ez = b.z - a.z;
        // s is where p projects on the line, 0 at a and 1 at b. Dividing the tolerance by len
        // keeps the end allowance a distance. For a = (0,0,0), b = (2,0,0), p = (1,0,0): s = 0.5.
        double s = ((p.x - a.x) * ex + (p.y - a.y) * ey + (p.z - a.z) * ez) / (len * len);
        if (s < -COLLINEAR_TOL / len || s > 1 + COLLINEAR_TOL / len)
            return false;
        double dx = a.x + s * ex - p.x, dy = a.y + s * ey - p.y, dz = a.z + s * ez - p.z;
        // Squared distance from p to its foot on the line, compared without a square root.
        return dx * dx + dy * dy + dz * dz <= COLLINEAR_TOL * COLLINEAR_TOL;
    }

    /**
     * Builds the mesh, adds its triangles to their nodes and its door edges to their doors.
     *
     * @param errors receives the problems found
     * @param lengthUnit unit for lengths in the messages
     */
    public Mesh finish(Param params, List<Error> errors, IUnitSrc lengthUnit) {
        // vertices in use
        Map<Integer, MeshVertex> verts = new LinkedHashMap<>();
        // Only points used by kept triangles become vertices, each identified by its index in the
        // builder's point list, so vertex ids need not be contiguous.
        for (MTri t : d_tris)
            for (int m = 0; m < 3; m++)
                verts.computeIfAbsent(t.vert(m), ix -> new MeshVertex(ix, d_points.get(ix)));

        Tri[] tris = new Tri[d_tris.size()];
        Map<MTri, Tri> triMap = new IdentityHashMap<>();
        // Each mesh triangle's id is its position in d_tris, recorded for getTriIndexes.
        for (int m = 0; m < d_tris.size(); m++) {
            MTri mt = d_tris.get(m);
            Tri t = new Tri(m, mt.node, mt.terrain, verts.get(mt.i1), verts.get(mt.i2), verts.get(mt.i3), mt.uv);
            tris[m] = t;
            triMap.put(mt, t);
            d_triIndex.put(mt, m);
            // A triangle with no node is built but belongs to no node.
            if (mt.node != null)
                mt.node.addTri(t);
        }

        // marks on triangle edges
        Map<Key, MEdge> marks = new HashMap<>();
        for (MEdge e : d_edges) {
            List<Key> keys = coveredKeys(e);
            // A wall off the mesh is dropped without a report; only door and exit door edges are
            // reported.
            if (keys.isEmpty()) {
                if (e.type != WingedEdge.Type.BOUNDARY)
                    errors.add(new Error(ErrorLevel.MODERATE,
                            String.format(Intl.intl("A door edge from %s to %s is not on the navigation mesh."),
                                    format(d_points.get(e.i1), lengthUnit), format(d_points.get(e.i2), lengthUnit)),
                            Intl.intl("Make sure the door lies on the edge of a room."), Collections.singletonList(e)));
                continue;
            }
            for (Key k : keys) {
                MEdge prev = marks.get(k);
                // doors win over walls
                if (prev == null || prev.type == WingedEdge.Type.BOUNDARY)
                    marks.put(k, e);
            }
        }

        List<WingedEdge> edges = new ArrayList<>();
        // One winged edge per undirected triangle edge, in order of first use, plus an extra wall
        // for each use beyond the two joined.
        for (Map.Entry<Key, List<Use>> entry : d_uses.entrySet()) {
            List<Use> uses = entry.getValue();
            MEdge mark = marks.get(entry.getKey());
            // Reported but still built: two uses are joined and the rest get walls of their own
            // below.
            if (uses.size() > 2) {
                List<MObj> objs = new ArrayList<>();
                for (Use u : uses)
                    objs.add(u.tri);
                errors.add(new Error(ErrorLevel.MODERATE,
                        String.format(Intl.intl("More than two triangles share the edge from %s to %s."),
                                format(d_points.get(entry.getKey().a), lengthUnit),
                                format(d_points.get(entry.getKey().b), lengthUnit)),
                        Intl.intl("Check for overlapping components."), objs));
            }
            // the first use and, if there is one, a use running the other way
            Use left = uses.get(0);
            Use right = null;
            // Only a use running opposite to the first can be its neighbour; a use running the
            // same way is not joined.
            for (int k = 1; k < uses.size(); k++) {
                if (uses.get(k).from() == left.to()) {
                    right = uses.get(k);
                    break;
                }
            }
            if (right == null && uses.size() > 1) {
                errors.add(new Error(ErrorLevel.LIGHT, Intl.intl("Two triangles with opposite orientation share an edge."),
                        Intl.intl("Check the geometry near the edge."), List.of(uses.get(0).tri, uses.get(1).tri)));
            }

            WingedEdge.Type type;
            ANode door = null;
            // A door or exit door mark sets the type; a wall mark or a single side gives a wall.
            if (mark != null && mark.type != WingedEdge.Type.BOUNDARY) {
                type = mark.type;
                door = mark.node;
            } else if (mark != null || right == null) {
                type = WingedEdge.Type.BOUNDARY;
            } else if (left.tri.node != right.tri.node) {
                // spaces that touch without a door are not connected
                type = WingedEdge.Type.BOUNDARY;
            } else {
                type = WingedEdge.Type.OPEN;
            }

            // a door's first side is its first room
            boolean flip = false;
            if (door != null) {
                ANode n1 = door.getNode1(), n2 = door.getNode2();
                ANode leftNode = left.tri.node, rightNode = right != null ? right.tri.node : null;
                // Flip when the first use is not in the door's first room and either the other
                // side is, or the first use is in the second room. With one side in the second
                // room, t1 ends up null and t2 holds that triangle.
                flip = leftNode != n1 && (rightNode == n1 || leftNode == n2);
            }
            Use u1 = flip ? right : left;
            Use u2 = flip ? left : right;
            // The vertices follow the direction of u1's use, so n1v to n2v runs along t1 when
            // there is one.
            MeshVertex n1v = flip ? verts.get(left.to()) : verts.get(left.from());
            MeshVertex n2v = flip ? verts.get(left.from()) : verts.get(left.to());
            WingedEdge we = new WingedEdge(edges.size(), n1v, n2v, type, door);
            edges.add(we);
            we.t1 = u1 != null ? triMap.get(u1.tri) : null;
            we.t2 = u2 != null ? triMap.get(u2.tri) : null;
            for (Use u : uses) {
                Tri t = triMap.get(u.tri);
                // True when this triangle runs the edge from n2v to n1v.
                boolean reversed = u.from() != n1v.id;
                if (u != u1 && u != u2) {
                    // extra triangles on a non-manifold edge see a wall of their own
                    WingedEdge wall = new WingedEdge(edges.size(), verts.get(u.from()), verts.get(u.to()),
                            WingedEdge.Type.BOUNDARY, null);
                    edges.add(wall);
                    wall.t1 = t;
                    // The wall follows this use's own direction, so it is not reversed.
                    t.eu[u.m] = new EdgeUse(wall, false);
                    continue;
                }
                t.eu[u.m] = new EdgeUse(we, reversed);
            }
            // Neighbours are linked across open and door edges that have two sides, never across
            // walls.
            if (u1 != null && u2 != null && type != WingedEdge.Type.BOUNDARY) {
                triMap.get(u1.tri).t[u1.m] = triMap.get(u2.tri);
                triMap.get(u2.tri).t[u2.m] = triMap.get(u1.tri);
            }
            // Door and exit door edges are given to their door even with one side; only a plain
            // door with one side is reported.
            if (door != null)
                door.addDoorEdge(we);
            if (door != null && type == WingedEdge.Type.DOOR && right == null) {
                errors.add(new Error(ErrorLevel.LIGHT,
                        String.format(Intl.intl("Door \"%s\" has an edge with a room on one side only."), door.name),
                        Intl.intl("Check that the door lies between two rooms."), Collections.singletonList(mark)));
            }
        }

        // Vertices are in order of first use by the triangles.
        return new Mesh(new ArrayList<>(verts.values()), tris, edges.toArray(new WingedEdge[0]));
    }

    private static String format(Point3d p, IUnitSrc unitSrc) {
        // Points are in metres. Without a unit they are printed bare; otherwise they are converted
        // and followed by the unit.
        if (unitSrc == null || unitSrc.getUnit() == null)
            return String.format("(%.2f, %.2f, %.2f)", p.x, p.y, p.z);
        return String.format("(%.2f, %.2f, %.2f) %s", UnitDouble.convert(p.x, SI.METER, unitSrc.getUnit()),
                UnitDouble.convert(p.y, SI.METER, unitSrc.getUnit()), UnitDouble.convert(p.z, SI.METER, unitSrc.getUnit()),
                unitSrc.getUnit());
    }
}
