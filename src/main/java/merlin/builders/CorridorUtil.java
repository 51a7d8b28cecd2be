package merlin.builders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor.CorridorGeom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;

/**
 * Finds the geometry of corridors (and the stairs and ramps built on them) between the walls of
 * rooms.
 * <p>
 * A wall is a straight boundary edge of a room with the room on one side only; walls are handled
 * as segments oriented with their room on the left (seen from above), so the outside of the room
 * lies to the right. A corridor leaves its first room through a segment of a wall (its first door)
 * and reaches a wall of its second room (its second door). Its boundary has four points: (0, 1)
 * lie on the first wall, (2, 3) on the second, and the sides are (1, 2) and (0, 3). Unless given
 * explicitly, the sides run square to the first wall. A corridor whose ends coincide has a
 * two-point boundary (a degenerate corridor).
 * <p>
 * The search options are those of the model's geometry locator (hidden and filtered objects).
 */
public class CorridorUtil {

    /** How far two walls may be from parallel for a corridor between them. */
    public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(15, NonSI.DEGREE_ANGLE);

    /** How far a picked point may be from a wall and still lie on it. */
    private static final double PICK_TOL = 1e-4;

    /** How far beside a wall the room is probed for. */
    private static final double PROBE_DIST = 1e-3;

    /**
     * Decides where a corridor that grows from its first door ends.
     */
    public interface ITermCriteria {
        /**
         * @param e1p1 the first point of the first door
         * @param e1p2 the second point of the first door
         * @param dir the direction the corridor runs in, away from its first room
         * @return the plane the corridor ends on, or null if it has no end
         */
        Plane3d getTermPlane(Point3d e1p1, Point3d e1p2, Vector3d dir);
    }

    /**
     * Makes the boundary of a corridor that grows from its first door.
     */
    public interface IBoundaryGen {
        /**
         * @param edge1 the wall the corridor leaves, oriented with its room on the left
         * @param e1p1 the first point of the door on edge1 (nearer edge1.p1)
         * @param e1p2 the second point of the door on edge1
         * @param termCriteria where the corridor ends
         * @return the four boundary points, the first two on edge1, or null if no corridor fits
         */
        Point3d[] getBoundary(LineSeg edge1, Point3d e1p1, Point3d e1p2, ITermCriteria termCriteria);
    }

    /**
     * Grows a corridor square to its wall, away from the room, rising by the slope (rise over run)
     * until it meets the end plane, which must be parallel to the wall.
     */
    public static class SlopedBoundaryGen implements IBoundaryGen {
        private final double d_slope;

        /**
         * Slope is rise over plan run, e.g. 0.5 rises 0.5 m for every metre away from the wall.
         */
        public SlopedBoundaryGen(double slope) {
            d_slope = slope;
        }

        @Override
        public Point3d[] getBoundary(LineSeg edge1, Point3d e1p1, Point3d e1p2, ITermCriteria termCriteria) {
            Vector3d edgeDir = Util3D.vector(edge1.p1, edge1.p2);
            // square to the wall and away from the room, which lies on the wall's left
            Vector3d dir = new Vector3d(edgeDir.y, -edgeDir.x, 0);
            // A vertical wall has no plan direction, so no square direction exists.
            if (dir.length() <= 1e-12) {
                return null;
            }
            dir.normalize();
            // z is set after normalizing, so the plan run stays 1 and z is the rise per unit of
            // run.
            dir.z = d_slope;

            Plane3d termPlane = termCriteria.getTermPlane(e1p1, e1p2, dir);
            // A plane parallel to the wall is met by both rays after equal runs, which keeps the
            // corridor rectangular in plan.
            if (termPlane == null || !Util3D.areParallel(termPlane, edgeDir, 1e-6)) {
                return null;
            }

            // A ray parallel to the end plane never meets it; then there is no corridor.
            Point3d p1a = Inter3D.rayPlaneIntersection(e1p1, dir, termPlane, 1e-6);
            Point3d p2a = Inter3D.rayPlaneIntersection(e1p2, dir, termPlane, 1e-6);
            if (p1a == null || p2a == null) {
                return null;
            }
            // the same corner order as the stair boundaries: the door reversed, then the far ends
            return new Point3d[] { e1p2, e1p1, p1a, p2a };
        }
    }

    /**
     * A corridor found, with the rooms at its two ends (either may be null when no room is there).
     */
    public static class SearchResult {
        public final CorridorGeom geom;
        public final IEgressOccupiable room1;
        public final IEgressOccupiable room2;

        public SearchResult(CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2) {
            this.geom = geom;
            this.room1 = room1;
            this.room2 = room2;
        }
    }

    /**
     * A place on a wall: the wall (room on its left) and the parameter of the place along it.
     */
    public static class EdgeLoc {
        public final IEgressOccupiable room;
        public final LineSeg edge;
        public final double t;

        public EdgeLoc(IEgressOccupiable room, LineSeg edge, double t) {
            this.room = room;
            this.edge = edge;
            this.t = t;
        }
    }

    /**
     * A stretch of a wall: the wall (room on its left) and the parameters of the stretch's ends, in
     * the order the points were given.
     */
    public static class EdgeSeg {
        public final IEgressOccupiable room;
        public final LineSeg edge;
        public final double t1;
        public final double t2;

        public EdgeSeg(IEgressOccupiable room, LineSeg edge, double t1, double t2) {
            this.room = room;
            this.edge = edge;
            this.t1 = t1;
            this.t2 = t2;
        }
    }

    private CorridorUtil() {
    }

    // ---------------------------------------------------------------------------- walls

    /**
     * The walls of the rooms (not corridors) whose edges touch the box.
     */
    private static List<EdgeLoc> findWalls(MerlinData md, AABox box, double tol, int searchOpts) {
        List<EdgeLoc> walls = new ArrayList<>();
        // The box is grown by tol on every side so walls just touching it are still found.
        AABox search = new AABox(box.getMinX() - tol, box.getMinY() - tol, box.getMinZ() - tol,
                box.getMaxX() + tol, box.getMaxY() + tol, box.getMaxZ() + tol);
        Collection<IEgressOccupiable> rooms = md.geomLocation.getLocator().find(new AABoxTest(search, tol),
                IEgressOccupiable.class, r -> !(r instanceof EgressCorridor), searchOpts);
        for (IEgressOccupiable room : rooms) {
            Model model = room.getModel();
            if (model == null) {
                continue;
            }
            Predicate<Edge> boundary = room.getBoundaryEdgeFilter();
            for (Edge edge : model.findEdges(search)) {
                // Only straight room-boundary edges can be walls.
                if (!boundary.test(edge) || edge.curve == null || !edge.curve.isLinear()) {
                    continue;
                }
                Point3d a = new Point3d(edge.v1.loc), b = new Point3d(edge.v2.loc);
                // Edges no longer than tol give no usable direction.
                if (a.distance(b) <= tol) {
                    continue;
                }
                int side = roomSide(model, edge, a, b);
                if (side == 0) {
                    // a wall inside the room (room on both sides) or one that cannot be told
                    continue;
                }
                // Reversed when needed so every wall has its room on the left.
                walls.add(new EdgeLoc(room, side > 0 ? new LineSeg(a, b) : new LineSeg(b, a), 0.0));
            }
        }
        return walls;
    }

    /**
     * +1 when the room lies on the left of a-b only, -1 on its right only, 0 otherwise.
     */
    private static int roomSide(Model model, Edge edge, Point3d a, Point3d b) {
        // b-a turned a quarter turn counter-clockwise in plan, e.g. a (0,0), b (1,0) gives left
        // (0,1).
        Vector3d left = new Vector3d(a.y - b.y, b.x - a.x, 0);
        if (left.length() <= 1e-12) {
            return 0;
        }
        left.normalize();
        Point3d mid = Util3D.getMidPoint(a, b);
        boolean onLeft = false, onRight = false;
        // Each face of the edge is probed on both sides; a hit on any face counts for that side.
        for (Face face : edge.faces) {
            onLeft |= probe(model, face, mid, left, PROBE_DIST);
            onRight |= probe(model, face, mid, left, -PROBE_DIST);
        }
        // Room on both sides (an inner edge) or on neither side gives 0.
        if (onLeft == onRight) {
            return 0;
        }
        return onLeft ? 1 : -1;
    }

    /**
     * Whether the point beside at (dist along side) lies on the face; the probe is put on the
     * face's plane, so sloped floors are probed too.
     */
    private static boolean probe(Model model, Face face, Point3d at, Vector3d side, double dist) {
        Plane3d plane = face.plane;
        double x = at.x + side.x * dist, y = at.y + side.y * dist;
        // z solves the face plane x*px + y*py + z*pz + w = 0; a vertical face keeps the point's
        // own z.
        double z = Math.abs(plane.z) > 1e-9 ? -(plane.x * x + plane.y * y + plane.w) / plane.z : at.z;
        return model.testPointOnFace(face, new Point3d(x, y, z)).inside;
    }

    /**
     * The parameter of p along the wall, or NaN when p is not on it (within tol).
     */
    private static double paramOnWall(LineSeg wall, Point3d p, double tol) {
        double len = wall.length();
        Vector3d dirN = Util3D.vectorN(wall.p1, wall.p2);
        Point3d near = Inter3D.nearestPointOnLine(wall.p1, dirN, p);
        if (near.distance(p) > tol) {
            return Double.NaN;
        }
        // t is 0 at p1 and 1 at p2. The distance tol is scaled to a parameter, e.g. tol 1e-4 on a
        // wall 10 long gives ttol 1e-5.
        double t = Util3D.tOnLine(wall.p1, dirN, p) / len;
        double ttol = tol / len;
        if (t < -ttol || t > 1 + ttol) {
            return Double.NaN;
        }
        // Points just past an end within tol are snapped to that end.
        return Math.max(0.0, Math.min(1.0, t));
    }

    /**
     * Angle (0 to 90 degrees, in radians) between the plan directions of two walls; a wall with no
     * extent in plan gives 90 degrees.
     */
    private static double planAngle(LineSeg e1, LineSeg e2) {
        double x1 = e1.p2.x - e1.p1.x, y1 = e1.p2.y - e1.p1.y;
        double x2 = e2.p2.x - e2.p1.x, y2 = e2.p2.y - e2.p1.y;
        double l1 = Math.hypot(x1, y1), l2 = Math.hypot(x2, y2);
        if (l1 <= 1e-12 || l2 <= 1e-12) {
            // 90 degrees fails any maxAngle below a right angle, so such a wall is never paired.
            return Math.PI / 2;
        }
        // The absolute value makes walls running opposite ways count as parallel, as facing walls
        // with their rooms on the left do; min keeps rounding above 1 out of acos.
        double cos = Math.abs(x1 * x2 + y1 * y2) / (l1 * l2);
        return Math.acos(Math.min(1.0, cos));
    }

    /**
     * Signed plan distance of p from the wall's line: positive on the wall's left (its room's
     * side), negative on its right (outside).
     */
    private static double planSide(LineSeg wall, Point3d p) {
        double dx = wall.p2.x - wall.p1.x, dy = wall.p2.y - wall.p1.y;
        double len = Math.hypot(dx, dy);
        if (len <= 1e-12) {
            return 0.0;
        }
        // Plan cross product over the length, e.g. wall (0,0)-(1,0) and p (0,2) give 2.
        return (dx * (p.y - wall.p1.y) - dy * (p.x - wall.p1.x)) / len;
    }

    /**
     * Places on walls at p, nearest first: walls within tol of p that rise at most maxAngle from
     * the horizontal.
     */
    public static Collection<EdgeLoc> getPotentialEdgeLocs(MerlinData md, Point3d p, double tol, double maxAngle,
            int searchOpts) {
        // A floor of 1e-9 lets a zero tol still find points lying exactly on a wall.
        double ptol = Math.max(tol, 1e-9);
        List<EdgeLoc> locs = new ArrayList<>();
        for (EdgeLoc wall : findWalls(md, new AABox(p), ptol, searchOpts)) {
            LineSeg seg = wall.edge;
            double run = Math.hypot(seg.p2.x - seg.p1.x, seg.p2.y - seg.p1.y);
            // The wall's rise angle; an edge with no plan run gives 90 degrees.
            if (Math.atan2(Math.abs(seg.p2.z - seg.p1.z), run) > maxAngle) {
                continue;
            }
            double t = paramOnWall(seg, p, ptol);
            if (!Double.isNaN(t)) {
                locs.add(new EdgeLoc(wall.room, seg, t));
            }
        }
        // Nearest first; equal distances keep the order found, as List.sort is stable.
        locs.sort((l1, l2) -> Double.compare(l1.edge.getPoint(l1.t).distance(p), l2.edge.getPoint(l2.t).distance(p)));
        return locs;
    }

    /**
     * The walls that hold the segment p1-p2 (both points within tol of the wall), where a
     * corridor can leave a room.
     */
    public static Collection<EdgeSeg> getValidStartingSegs(MerlinData md, Point3d p1, Point3d p2, double tol,
            int searchOpts) {
        double ptol = Math.max(tol, 1e-9);
        List<EdgeSeg> segs = new ArrayList<>();
        // Coincident points mark no stretch, so no wall is searched.
        if (p1.distance(p2) <= ptol) {
            return segs;
        }
        for (EdgeLoc wall : findWalls(md, new AABox(p1, p2), ptol, searchOpts)) {
            double t1 = paramOnWall(wall.edge, p1, ptol);
            double t2 = paramOnWall(wall.edge, p2, ptol);
            // Both points must be on the same wall and more than tol apart along it.
            if (!Double.isNaN(t1) && !Double.isNaN(t2) && Math.abs(t2 - t1) * wall.edge.length() > ptol) {
                segs.add(new EdgeSeg(wall.room, wall.edge, t1, t2));
            }
        }
        return segs;
    }

    /**
     * The first door of a corridor drawn from its side: it starts at p, on the nearest wall there,
     * and runs width along the wall (against the wall's direction for a negative width). When the
     * door would run past the end of the wall it is cut there (clamp) or there is none.
     *
     * @return the door's two points in the wall's direction, or null if p is on no wall
     */
    public static Point3d[] getBeginningPointsFromSide(MerlinData md, Point3d p, double width, boolean clamp,
            int searchOpts) {
        // A picked point must lie within PICK_TOL of a wall that rises at most the default angle.
        Collection<EdgeLoc> locs = getPotentialEdgeLocs(md, p, PICK_TOL, DEF_MAX_EDGE_ANGLE.getValue(Geometry.ANGLE_UNIT),
                searchOpts);
        if (locs.isEmpty()) {
            return null;
        }
        // Only the nearest wall is used.
        EdgeLoc loc = locs.iterator().next();
        double len = loc.edge.length();
        // Width in model length over wall length, e.g. wall 4 long, t 0.25, width 2 gives t2 0.75;
        // width -2 gives -0.25, cut to 0 or rejected.
        double t2 = loc.t + width / len;
        if (t2 < 0 || t2 > 1) {
            if (!clamp) {
                return null;
            }
            t2 = Math.max(0.0, Math.min(1.0, t2));
        }
        // Cutting can leave no door, e.g. p at the wall's end with the width running past it.
        if (Math.abs(t2 - loc.t) * len <= PICK_TOL) {
            return null;
        }
        // Returned in the wall's direction whatever the sign of width.
        double lo = Math.min(loc.t, t2), hi = Math.max(loc.t, t2);
        return new Point3d[] { loc.edge.getPoint(lo), loc.edge.getPoint(hi) };
    }

    // ---------------------------------------------------------------------------- corridors

    /**
     * Grows a corridor from the wall at p: its first door starts at p and runs width along the wall
     * (see {@link #getBeginningPointsFromSide}), the boundary comes from gen and ends where
     * termCriteria says.
     */
    public static SearchResult findCorr(MerlinData md, Point3d p, UnitDouble width, double tol,
            ITermCriteria termCriteria, IBoundaryGen gen, int searchOpts) {
        // This form always cuts the door to the wall.
        Point3d[] start = getBeginningPointsFromSide(md, p, width.getValue(Geometry.LENGTH_UNIT), true, searchOpts);
        if (start == null) {
            return null;
        }
        return findCorr(md, start[0], start[1], tol, termCriteria, gen, searchOpts);
    }

    /**
     * Grows a corridor whose first door runs from p1 to p2 on a wall; the boundary comes from gen
     * and ends where termCriteria says. The room whose wall holds the far end is the second room;
     * with none there, the corridor leads nowhere (no second room).
     */
    public static SearchResult findCorr(MerlinData md, Point3d p1, Point3d p2, double tol, ITermCriteria termCriteria,
            IBoundaryGen gen, int searchOpts) {
        // Without end criteria no corridor can be grown.
        if (termCriteria == null) {
            return null;
        }
        for (EdgeSeg seg : getValidStartingSegs(md, p1, p2, tol, searchOpts)) {
            // The door is passed in the wall's direction, as gen expects e1p1 nearer edge1.p1.
            double lo = Math.min(seg.t1, seg.t2), hi = Math.max(seg.t1, seg.t2);
            Point3d[] boundary = gen.getBoundary(seg.edge, seg.edge.getPoint(lo), seg.edge.getPoint(hi), termCriteria);
            // Only four-point boundaries are taken; otherwise the next wall holding the door is
            // tried.
            if (boundary == null || boundary.length != 4) {
                continue;
            }
            IEgressOccupiable room2 = null;
            // the far end seen as a wall with the corridor outside, i.e. on its right
            LineSeg edge2 = new LineSeg(boundary[3], boundary[2]);
            for (EdgeSeg far : getValidStartingSegs(md, boundary[2], boundary[3], tol, searchOpts)) {
                // The starting wall itself is not a far wall.
                if (far.room == seg.room && far.edge.equals(seg.edge)) {
                    continue;
                }
                room2 = far.room;
                edge2 = far.edge;
                break;
            }
            // The first starting wall that yields a boundary decides; later walls are not tried.
            return new SearchResult(new CorridorGeom(seg.edge, edge2, null, null, null, boundary), seg.room, room2);
        }
        return null;
    }

    /**
     * A corridor of the given width drawn from its side at p1 (see
     * {@link #getBeginningPointsFromSide}) to the wall at p2.
     */
    public static SearchResult findCorr(MerlinData md, Point3d p1, Point3d p2, UnitDouble width, double maxAngle,
            double tol, boolean clamp, int searchOpts, Predicate<SearchResult> test) {
        Point3d[] start = getBeginningPointsFromSide(md, p1, width.getValue(Geometry.LENGTH_UNIT), clamp, searchOpts);
        if (start == null) {
            return null;
        }
        return findCorr(md, start[0], start[1], p2, maxAngle, tol, clamp, searchOpts, test);
    }

    /**
     * A corridor whose first door runs from p1 to p2 on a wall and whose sides run square to that
     * wall, away from its room, to the wall at p3, which must face it (within maxAngle of parallel,
     * the corridor outside both rooms). The first corridor that passes test is returned.
     *
     * @param clamp whether a corridor running past the end of the far wall is narrowed to fit
     */
    public static SearchResult findCorr(MerlinData md, Point3d p1, Point3d p2, Point3d p3, double maxAngle, double tol,
            boolean clamp, int searchOpts, Predicate<SearchResult> test) {
        for (EdgeSeg seg : getValidStartingSegs(md, p1, p2, tol, searchOpts)) {
            for (EdgeLoc loc : getPotentialEdgeLocs(md, p3, tol, maxAngle, searchOpts)) {
                // A far point on the starting wall itself gives no corridor.
                if (loc.room == seg.room && loc.edge.equals(seg.edge)) {
                    continue;
                }
                // Starting walls in the order found, far walls nearest first; the first result
                // passing test wins.
                SearchResult result = findSquareCorr(seg, loc.room, loc.edge, maxAngle, clamp);
                if (result != null && test.test(result)) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * The corridor whose first door runs from p1 to p2 and whose second door runs from p3 to p4,
     * each on a wall (p3 faces p2 and p4 faces p1). The first corridor that passes test is
     * returned.
     */
    public static SearchResult findCorr(MerlinData md, Point3d p1, Point3d p2, Point3d p3, Point3d p4, double maxAngle,
            double tol, int searchOpts, Predicate<SearchResult> test) {
        for (EdgeSeg seg1 : getValidStartingSegs(md, p1, p2, tol, searchOpts)) {
            for (EdgeSeg seg2 : getValidStartingSegs(md, p3, p4, tol, searchOpts)) {
                if (seg1.room == seg2.room && seg1.edge.equals(seg2.edge)) {
                    continue;
                }
                CorridorGeom geom = findBoundaryCorr(seg1.room, seg1.edge, seg1.t1, seg1.t2, seg2.room, seg2.edge,
                        seg2.t1, seg2.t2, (Double) null, (Double) null, maxAngle, false);
                if (geom == null) {
                    continue;
                }
                SearchResult result = new SearchResult(geom, seg1.room, seg2.room);
                if (test.test(result)) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * The square corridor from the stretch seg to edge2, laid out counter-clockwise (seen from
     * above) like grown corridors; null unless edge2 lies outside seg's room and the corridor
     * outside edge2's room.
     */
    private static SearchResult findSquareCorr(EdgeSeg seg, IEgressOccupiable room2, LineSeg edge2, double maxAngle,
            boolean clamp) {
        double lo = Math.min(seg.t1, seg.t2), hi = Math.max(seg.t1, seg.t2);
        // in the wall's direction the corridor (on the wall's right) turns clockwise, so the door
        // is taken against the wall's direction to lay the boundary out counter-clockwise
        CorridorGeom geom = findBoundaryCorr(seg.room, seg.edge, hi, lo, room2, edge2, (Double) null, (Double) null,
                Double.MAX_VALUE, maxAngle, clamp);
        // maxWidth is Double.MAX_VALUE above, so the far door is never narrowed, only cut to edge2
        // when clamp is set.
        if (geom == null) {
            return null;
        }
        Point3d[] b = geom.boundary;
        // A two-point corridor has no sides to test.
        if (b.length == 4) {
            // planSide is negative on a wall's right, outside its room; requiring below -PICK_TOL
            // also rejects doors on, or within PICK_TOL of, the other wall's line.
            Point3d nearMid = Util3D.getMidPoint(b[0], b[1]);
            Point3d farMid = Util3D.getMidPoint(b[2], b[3]);
            // the far wall lies outside the first room and the corridor outside the second room
            if (planSide(seg.edge, farMid) > -PICK_TOL || planSide(edge2, nearMid) > -PICK_TOL) {
                return null;
            }
        }
        return new SearchResult(geom, seg.room, room2);
    }

    // ---------------------------------------------------------------------------- boundaries

    /**
     * The corridor between two given stretches: boundary points 0 and 1 at t1e1 and t2e1 on edge1,
     * points 2 and 3 at t1e2 and t2e2 on edge2. The stretches must lie on their edges (cut to them
     * when clamp is set) and the edges within maxAngle of parallel.
     *
     * @param room1 the room of edge1 or null; when given the corridor must lie outside it
     * @param room2 the room of edge2 or null; when given the corridor must lie outside it
     * @return the corridor, a two-point one when both stretches coincide, or null
     */
    public static CorridorGeom findBoundaryCorr(IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1,
            IEgressOccupiable room2, LineSeg edge2, double t1e2, double t2e2, Double door1Width, Double door2Width,
            double maxAngle, boolean clamp) {
        // Walls too far from parallel are rejected before any stretch is fitted.
        if (planAngle(edge1, edge2) > maxAngle) {
            return null;
        }
        double[] ts1 = fitParams(edge1, t1e1, t2e1, clamp);
        double[] ts2 = fitParams(edge2, t1e2, t2e2, clamp);
        if (ts1 == null || ts2 == null) {
            return null;
        }
        // Points 0 and 1 keep the order of t1e1 and t2e1, points 2 and 3 that of t1e2 and t2e2.
        return build(room1, edge1, room2, edge2, door1Width, door2Width, edge1.getPoint(ts1[0]), edge1.getPoint(ts1[1]),
                edge2.getPoint(ts2[0]), edge2.getPoint(ts2[1]));
    }

    /**
     * The corridor from the stretch t1e1-t2e1 of edge1 to edge2, its sides square to edge1. The
     * stretch is made width1 long about its middle (shifted along edge1 to fit when clamp is set);
     * the far door is width2 long about the point across from the stretch's middle (shifted along
     * edge2 to fit when clamp is set).
     */
    public static CorridorGeom findBoundaryCorr(IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1,
            IEgressOccupiable room2, LineSeg edge2, Double door1Width, Double door2Width, double width1, double width2,
            double maxAngle, boolean clamp) {
        if (planAngle(edge1, edge2) > maxAngle) {
            return null;
        }
        double len1 = edge1.length(), len2 = edge2.length();
        // A zero-length edge has no parameters to fit.
        if (len1 <= 0 || len2 <= 0) {
            return null;
        }
        // The widened stretch keeps the sense of t1e1 to t2e1.
        double dir1 = t2e1 >= t1e1 ? 1.0 : -1.0;
        double mid1 = (t1e1 + t2e1) * 0.5;
        // Width as a parameter half, e.g. width1 2 on an edge 10 long gives 0.1.
        double half1 = Math.abs(width1) * 0.5 / len1;
        // E.g. mid 0.05 with half 0.1 and clamp moves to 0.1, giving the stretch 0 to 0.2.
        mid1 = shiftInto(mid1, half1, clamp);
        double[] ts1 = fitParams(edge1, mid1 - dir1 * half1, mid1 + dir1 * half1, clamp);
        if (ts1 == null) {
            return null;
        }
        Point3d s0 = edge1.getPoint(ts1[0]), s1 = edge1.getPoint(ts1[1]);

        Point3d c = across(edge1, edge2, Util3D.getMidPoint(s0, s1));
        Point3d a0 = across(edge1, edge2, s0), a1 = across(edge1, edge2, s1);
        // A point has nothing across from it when edge2's line runs square to edge1.
        if (c == null || a0 == null || a1 == null) {
            return null;
        }
        double uc = Util3D.tOnLineSeg(edge2.p1, edge2.p2, c);
        // the far door keeps the sense of the near one: its point 2 lies toward the point across
        // from boundary point 1
        double dir2 = Util3D.tOnLineSeg(edge2.p1, edge2.p2, a1) >= Util3D.tOnLineSeg(edge2.p1, edge2.p2, a0) ? 1.0 : -1.0;
        double half2 = Math.abs(width2) * 0.5 / len2;
        uc = shiftInto(uc, half2, clamp);
        double[] ts2 = fitParams(edge2, uc + dir2 * half2, uc - dir2 * half2, clamp);
        if (ts2 == null) {
            return null;
        }
        return build(room1, edge1, room2, edge2, door1Width, door2Width, s0, s1, edge2.getPoint(ts2[0]),
                edge2.getPoint(ts2[1]));
    }

    /**
     * The corridor from the stretch t1e1-t2e1 of edge1 to edge2, its sides square to edge1. When
     * the far door would be wider than maxWidth it is narrowed about its middle; when it would run
     * past the end of edge2 the corridor is narrowed to fit (clamp) or there is none.
     */
    public static CorridorGeom findBoundaryCorr(IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1,
            IEgressOccupiable room2, LineSeg edge2, Double door1Width, Double door2Width, double maxWidth,
            double maxAngle, boolean clamp) {
        if (planAngle(edge1, edge2) > maxAngle) {
            return null;
        }
        double[] ts1 = fitParams(edge1, t1e1, t2e1, clamp);
        if (ts1 == null) {
            return null;
        }
        double t1 = ts1[0], t2 = ts1[1];
        Point3d a1 = across(edge1, edge2, edge1.getPoint(t1));
        Point3d a2 = across(edge1, edge2, edge1.getPoint(t2));
        if (a1 == null || a2 == null) {
            return null;
        }
        // Across points lie on edge2's whole line, so u may fall outside 0 to 1.
        double u1 = Util3D.tOnLineSeg(edge2.p1, edge2.p2, a1);
        double u2 = Util3D.tOnLineSeg(edge2.p1, edge2.p2, a2);

        // the far door runs past edge2: narrow the corridor to the part that lies across from it
        double ulo = Math.min(u1, u2), uhi = Math.max(u1, u2);
        if (ulo < 0 || uhi > 1) {
            // Equal u values would leave no linear map back to edge1.
            if (!clamp || Math.abs(u2 - u1) <= 1e-12) {
                return null;
            }
            // t and u are related linearly, so the cut carries over to edge1
            double newLo = Math.max(0.0, ulo), newHi = Math.min(1.0, uhi);
            if (newHi <= newLo) {
                return null;
            }
            // E.g. t 0 to 1 with u -0.5 to 1.5: u is cut to 0 to 1 and t becomes 0.25 to 0.75.
            double nt1 = t1 + (clampTo(u1, newLo, newHi) - u1) / (u2 - u1) * (t2 - t1);
            double nt2 = t1 + (clampTo(u2, newLo, newHi) - u1) / (u2 - u1) * (t2 - t1);
            t1 = nt1;
            t2 = nt2;
            u1 = clampTo(u1, newLo, newHi);
            u2 = clampTo(u2, newLo, newHi);
        }

        double farWidth = Math.abs(u2 - u1) * edge2.length();
        // E.g. a far door 4 wide with maxWidth 3 scales by 0.75 about its middle; the near door
        // keeps its width.
        if (farWidth > maxWidth && farWidth > 0) {
            double um = (u1 + u2) * 0.5;
            double scale = maxWidth / farWidth;
            u1 = um + (u1 - um) * scale;
            u2 = um + (u2 - um) * scale;
        }
        // u2 before u1 puts point 2 across from point 1 and point 3 across from point 0.
        return build(room1, edge1, room2, edge2, door1Width, door2Width, edge1.getPoint(t1), edge1.getPoint(t2),
                edge2.getPoint(u2), edge2.getPoint(u1));
    }

    private static double clampTo(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * The middle of a stretch half long on each side, moved along the edge so the stretch fits on
     * it (clamp); a stretch longer than the edge is centred on it.
     */
    private static double shiftInto(double mid, double half, boolean clamp) {
        if (!clamp) {
            return mid;
        }
        // A stretch at least as long as the edge is centred on it.
        if (half >= 0.5) {
            return 0.5;
        }
        // E.g. half 0.1 keeps mid within 0.1 to 0.9, so the stretch stays on the edge.
        return clampTo(mid, half, 1.0 - half);
    }

    /**
     * The parameters on the edge, cut to it (clamp) or null when they run past it.
     */
    private static double[] fitParams(LineSeg edge, double t1, double t2, boolean clamp) {
        double len = edge.length();
        if (len <= 0) {
            return null;
        }
        // 1e-6 of length as a parameter, e.g. an edge 2 long gives 5e-7.
        double ttol = 1e-6 / len;
        if (clamp) {
            t1 = clampTo(t1, 0.0, 1.0);
            t2 = clampTo(t2, 0.0, 1.0);
        } else if (Math.min(t1, t2) < -ttol || Math.max(t1, t2) > 1 + ttol) {
            return null;
        } else {
            // Values within tolerance of an end are snapped onto it.
            t1 = clampTo(t1, 0.0, 1.0);
            t2 = clampTo(t2, 0.0, 1.0);
        }
        // A stretch shorter than 1e-6 is rejected; with clamp, a stretch wholly past one end
        // collapses onto it and ends here.
        if (Math.abs(t2 - t1) * len <= 1e-6) {
            return null;
        }
        return new double[] { t1, t2 };
    }

    /**
     * The point of edge2's line across from p: on the plane through p square to edge1.
     */
    private static Point3d across(LineSeg edge1, LineSeg edge2, Point3d p) {
        // The plane's normal runs along edge1, so points across from each other keep the
        // corridor's sides square to edge1.
        Plane3d plane = new Plane3d(Util3D.vectorN(edge1.p1, edge1.p2), p);
        return Inter3D.linePlaneIntersection(edge2.p1, edge2.getTangent(0, ICurve.Orient.POSITIVE, false), plane, 1e-9);
    }

    /**
     * The corridor with boundary points s0, s1 (first door) and f2, f3 (second door), or a
     * two-point one when the doors coincide; null when it is too thin or lies inside one of the
     * given rooms.
     */
    private static CorridorGeom build(IEgressOccupiable room1, LineSeg edge1, IEgressOccupiable room2, LineSeg edge2,
            Double door1Width, Double door2Width, Point3d s0, Point3d s1, Point3d f2, Point3d f3) {
        final double tol = 1e-6;
        if (s0.distance(s1) <= tol || f2.distance(f3) <= tol) {
            return null;
        }
        // s0 meeting f3 and s1 meeting f2 means the doors coincide; the room test is skipped for
        // such a corridor.
        if (s0.distance(f3) <= tol && s1.distance(f2) <= tol) {
            return new CorridorGeom(edge1, edge2, door1Width, door2Width, null, new Point3d[] { s0, s1 });
        }
        Point3d[] boundary = { s0, s1, f2, f3 };
        // Each door is probed toward the other, so the corridor must leave room1 and also lie
        // outside room2.
        if (insideRoom(room1, s0, s1, f2, f3) || insideRoom(room2, f2, f3, s0, s1)) {
            return null;
        }
        return new CorridorGeom(edge1, edge2, door1Width, door2Width, null, boundary);
    }

    /**
     * Whether the corridor runs into the room at its door a-b: the point just beyond the door's
     * middle, toward the other door c-d, is walkable in the room.
     */
    private static boolean insideRoom(IEgressOccupiable room, Point3d a, Point3d b, Point3d c, Point3d d) {
        if (room == null) {
            return false;
        }
        Point3d near = Util3D.getMidPoint(a, b);
        Vector3d toFar = Util3D.vector(near, Util3D.getMidPoint(c, d));
        double len = toFar.length();
        // Doors with one middle give no direction, and the corridor counts as outside.
        if (len <= 1e-9) {
            return false;
        }
        // The step is PROBE_DIST but at most half the way to the far door, e.g. doors 1e-3 apart
        // probe 5e-4 beyond the near one.
        toFar.scale(Math.min(PROBE_DIST, len * 0.5) / len);
        return room.isWalkable(Util3D.add(near, toFar));
    }
}
