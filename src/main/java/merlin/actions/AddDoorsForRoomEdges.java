package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.elevators.ElevatorRoom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Adds a thin door along each stretch of wall where a selected room touches another room and no
 * door is yet, so that occupants can pass between rooms that were drawn side by side.
 */
public class AddDoorsForRoomEdges extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new AddDoorsForRoomEdges(),
        Intl.intl("Add Doors on Shared Edges,-,Adds doors along the walls where the selected rooms touch other rooms."));

    /** how close edges must be to count as shared, and shortest door made */
    private static final double TOL = 1e-4;

    public AddDoorsForRoomEdges() {
        SelectionObserver.add(this, EgressRoom.class);
        update(null);
    }

    private static Collection<EgressRoom> getRooms(MerlinData md) {
        // Elevator rooms are left out, both here as selected rooms and below as partners.
        return md.selection.flatten(EgressRoom.class, r -> !(r instanceof ElevatorRoom));
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !getRooms(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        List<EgressDoor> doors;
        // The search only reads the model, so it runs under a read lock. The write lock and the
        // undo step are taken only when there are doors to add.
        try (MerlinData.ReadLock lock = md.lockRead()) {
            doors = findDoors(md, getRooms(md));
        }
        if (doors.isEmpty())
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Add Doors on Shared Edges"));
            NewCompUtil.addEgressComps(md, true, doors);
            Undo.end(md);
        }
    }

    /** @return new doors for the walls the rooms share with other rooms (each pair once) */
    private static List<EgressDoor> findDoors(MerlinData md, Collection<EgressRoom> rooms) {
        List<EgressDoor> doors = new ArrayList<>();
        Collection<EgressRoom> all = md.floors.getDeepMembers(EgressRoom.class);
        // Rooms already handled are skipped as partners, so two selected rooms that touch get
        // their doors once, not twice. Rooms are compared by identity.
        Set<EgressRoom> done = new LinkedIdentityHashSet<>();
        for (EgressRoom room : rooms) {
            done.add(room);
            AABox box = room.getBounds();
            Predicate<Edge> inUse = room.getInUseEdgeFilter();
            for (EgressRoom other : all) {
                // The bounding-box test is a cheap rejection that runs before the edge-by-edge
                // comparison.
                if (other == room || done.contains(other) || other instanceof ElevatorRoom || !touches(box, other.getBounds()))
                    continue;
                Predicate<Edge> otherInUse = other.getInUseEdgeFilter();
                for (Edge e1 : room.getModel().getEdges(RoomUtil.BOUNDARY_GROUP)) {
                    // Only straight boundary edges count. Edges that the room's in-use filter
                    // accepts are skipped, and the same holds for the other room below.
                    if (!e1.curve.isLinear() || inUse.test(e1))
                        continue;
                    for (Edge e2 : other.getModel().getEdges(RoomUtil.BOUNDARY_GROUP)) {
                        if (!e2.curve.isLinear() || otherInUse.test(e2))
                            continue;
                        Point3d[] shared = overlap(e1.v1.loc, e1.v2.loc, e2.v1.loc, e2.v2.loc);
                        if (shared == null)
                            continue;
                        LineSeg3D edge1 = new LineSeg3D(e1.v1.loc, e1.v2.loc);
                        LineSeg3D edge2 = new LineSeg3D(e2.v1.loc, e2.v2.loc);
                        // Each door takes the current name and advances the generator. The
                        // generator advances here, during the search, not when the doors are
                        // added.
                        String name = md.doorNameGen.getCurrentName();
                        md.doorNameGen.nextName();
                        // There is one door for each pair of overlapping edges, so a wall split
                        // into several edges on either side gets several doors. Each door keeps
                        // both full edges and their shared stretch.
                        doors.add(new EgressDoor(name, false, room, other, edge1, edge2, shared));
                    }
                }
            }
        }
        return doors;
    }

    private static boolean touches(AABox a, AABox b) {
        // Boxes count as touching when they overlap or lie within TOL of each other on all three
        // axes.
        return a.isValid() && b.isValid() && a.getMinX() <= b.getMaxX() + TOL && b.getMinX() <= a.getMaxX() + TOL
            && a.getMinY() <= b.getMaxY() + TOL && b.getMinY() <= a.getMaxY() + TOL
            && a.getMinZ() <= b.getMaxZ() + TOL && b.getMinZ() <= a.getMaxZ() + TOL;
    }

    /**
     * @return the part the two segments share when they lie on one line, as two points along
     *         a1-a2; null if they are not collinear or share less than a point
     */
    static Point3d[] overlap(Point3d a1, Point3d a2, Point3d b1, Point3d b2) {
        Vector3d dir = new Vector3d();
        dir.sub(a2, a1);
        double len = dir.length();
        // An edge shorter than TOL has no direction and shares nothing.
        if (len < TOL)
            return null;
        dir.scale(1.0 / len);
        // Both ends of b must lie within TOL of a's line.
        if (distToLine(b1, a1, dir) > TOL || distToLine(b2, a1, dir) > TOL)
            return null;
        // The ends of b are projected to distances from a1 along a, and the result is clipped to
        // a's length. For example, a from (0,0,0) to (10,0,0) and b from (12,0,0) to (4,0,0) give
        // tb1 = 12 and tb2 = 4, so lo = 4 and hi = 10.
        double tb1 = along(b1, a1, dir), tb2 = along(b2, a1, dir);
        double lo = Math.max(0, Math.min(tb1, tb2)), hi = Math.min(len, Math.max(tb1, tb2));
        // An overlap shorter than 10·TOL = 1e-3 gives no door, so edges that meet only at a corner
        // are not joined.
        if (hi - lo < TOL * 10)
            return null;
        // The two points run from lo to hi along a1-a2, whatever b's direction.
        Point3d p1 = new Point3d(dir);
        p1.scaleAdd(lo, a1);
        Point3d p2 = new Point3d(dir);
        p2.scaleAdd(hi, a1);
        return new Point3d[] { p1, p2 };
    }

    private static double along(Point3d p, Point3d origin, Vector3d dir) {
        return (p.x - origin.x) * dir.x + (p.y - origin.y) * dir.y + (p.z - origin.z) * dir.z;
    }

    private static double distToLine(Point3d p, Point3d origin, Vector3d dir) {
        // dir must be of unit length for t to be a distance.
        double t = along(p, origin, dir);
        double dx = p.x - (origin.x + dir.x * t), dy = p.y - (origin.y + dir.y * t), dz = p.z - (origin.z + dir.z * t);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
