package merlin.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

/** Finding the room at a point (placing targets, waypoints, queue nodes) and under a ray
 * (snapping, moving objects onto floors). */
class FindRoomTest {
    private final EgressRoom[] r = new EgressRoom[4];
    private final MerlinData md = Models.build(m -> {
        r[0] = m.room("A", 0, 0, 10, 5);
        r[1] = m.room("B", 10, 0, 20, 5);
        r[2] = m.room("Upper", 3.0, 0, 0, 10, 5);
        // A 10 m x 10 m ring with a 2 m x 2 m hole at its centre, from 34 to 36 in X and 4 to 6 in
        // Y.
        r[3] = m.polyWithHoles("Ring", 0.0, new double[] { 30, 0, 40, 0, 40, 10, 30, 10 },
                new double[] { 34, 4, 36, 4, 36, 6, 34, 6 });
    });

    private static Point3d p(double x, double y, double z) {
        return new Point3d(x, y, z);
    }

    @Test
    void pointOnAFloor() {
        GeomUtil.FindResult found = GeomUtil.findRoom(md, p(2, 2, 0), 1);
        assertSame(r[0], found.room);
        assertEquals(new Vector3d(0, 0, 1), found.faceNormal);
        assertEquals(p(2, 2, 0), found.p);
        assertSame(r[1], GeomUtil.findRoom(md, p(15, 4, 0), 1).room);
        assertSame(r[2], GeomUtil.findRoom(md, p(2, 2, 3), 1).room);
        // (31, 9) lies on the ring, outside its hole.
        assertSame(r[3], GeomUtil.findRoom(md, p(31, 9, 0), 1).room);
        // above a floor, beside every room, and in the hole of a room: no room
        assertNull(GeomUtil.findRoom(md, p(2, 2, 1.5), 1));
        // (25, 2) lies between B, which ends at x 20, and the ring, which starts at x 30.
        assertNull(GeomUtil.findRoom(md, p(25, 2, 0), 1));
        assertNull(GeomUtil.findRoom(md, p(35, 5, 0), 1));
    }

    @Test
    void rayFindsTheNearestFloorBelow() {
        // The ray from z 10 down to -1 crosses Upper at 3 and A at 0, and the floor nearest its
        // start is returned.
        GeomUtil.FindResult found = GeomUtil.findRoom(md, p(2, 2, 10), p(2, 2, -1), 1);
        assertSame(r[2], found.room);
        assertEquals(3.0, found.p.z, 1e-9);
        assertEquals(1.0, found.faceNormal.z, 1e-9);
        // Starting just under Upper, the ray misses it and reaches A.
        assertSame(r[0], GeomUtil.findRoom(md, p(2, 2, 2.9), p(2, 2, -1), 1).room);
        // the short step through a floor that targets and queue nodes take
        assertSame(r[1], GeomUtil.findRoom(md, p(12, 3, 1e-6), p(12, 3, -1e-6), 1).room);
        // a ray that stops short of the floor, or passes through the hole
        assertNull(GeomUtil.findRoom(md, p(2, 2, 2.9), p(2, 2, 0.5), 1));
        // A ray through the hole's centre, (35, 5), meets no floor of the ring.
        assertNull(GeomUtil.findRoom(md, p(35, 5, 2), p(35, 5, -2), 1));
    }
}
