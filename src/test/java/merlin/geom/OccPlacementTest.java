package merlin.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.SpeedModifier;
import thunderheadeng.util.Predicates;

/** Where an occupant may be placed (dropping, generating, moving occupants): on a room's floor,
 * clear of its walls except at a doorway, and not inside an obstacle that prevents placement. */
class OccPlacementTest {
    private final EgressRoom[] r = new EgressRoom[2];
    private OccProfile chair;
    private final MerlinData md = Models.build(m -> {
        r[0] = m.room("A", 0, 0, 10, 5);
        r[1] = m.room("B", 10, 0, 20, 5);
        m.door("AB", 10, 1, 10, 2);
        // Both obstacles slow occupants by half. Only the Rug is set not to prevent placement, and
        // the Desk is the one that prevents it.
        SpeedModifier slow = new SpeedModifier(SpeedModifier.Type.FACTOR,
                new merlin.data.value.ConstVariant<>(new thunderheadeng.units.UnitDouble(0.5, org.jscience.physics.units.Unit.ONE)));
        // The Desk covers x 4 to 6 and y 2 to 4 at z 0; the Rug covers x 7 to 8 over the same y.
        m.blockage("Desk", 0.0, 4, 2, 6, 4, slow);
        m.blockage("Rug", 0.0, 7, 2, 8, 4, slow).setProperty(EgressBlockage.PREVENT_OCC_PLACEMENT, false);
        VehicleShape shape = new VehicleShape();
        shape.setName("Wheelchair");
        m.md.vehicleShapes.add(shape);
        chair = m.profile("Wheelchair User");
        chair.setProperty(OccProfile.PROP_VEHICLE_SHAPE, shape);
    });

    private OccLocation place(OccProfile prof, double x, double y, double angle) {
        return md.findValidOccLocation(prof, 0, new Point3d(x, y, 0), angle, 0, Predicates.alwaysFalse());
    }

    @Test
    void onAFloorClearOfWallsButInDoorways() {
        OccProfile walker = md.profiles.DEFAULT;
        OccLocation mid = place(walker, 2, 2.5, 0);
        assertSame(r[0], mid.room);
        assertFalse(mid.overlapsWalls);
        assertEquals(new Point3d(2, 2.5, 0), mid.point);
        assertSame(r[1], place(walker, 15, 2.5, 0).room);
        // 0.1 m from a wall, with half of 0.4558 m shoulders
        assertTrue(place(walker, 0.1, 2.5, 0).overlapsWalls);
        // At (9.9, 3.5) the wall at x 10 is 0.1 m away, inside the 0.2279 m half-width; at y 1.5
        // the door AB, from y 1 to 2, opens the wall.
        assertTrue(place(walker, 9.9, 3.5, 0).overlapsWalls);
        assertFalse(place(walker, 9.9, 1.5, 0).overlapsWalls);
        // x 25 is beyond both rooms, and a location still comes back, but with no room.
        assertNull(place(walker, 25, 2.5, 0).room);
        // the wheelchair (1.32 m long, 0.76 m wide): against the wall head on, clear of it turned
        assertFalse(place(chair, 9.2, 3.5, 0).overlapsWalls);
        assertTrue(place(chair, 9.5, 3.5, 0).overlapsWalls);
        // Turned a quarter turn, it reaches only 0.38 m along X, to 9.88, and spans 2.84 to 4.16
        // in Y, inside the room.
        assertFalse(place(chair, 9.5, 3.5, Math.PI / 2).overlapsWalls);
    }

    @Test
    void insideAnObstacleThatPreventsPlacement() {
        // (5, 3) is inside the Desk and (3, 3) is beside it; at z 4 the same point is off the
        // floor.
        assertTrue(GeomUtil.isPoint3dInPreventingBlockage(md, new Point3d(5, 3, 0), 1));
        assertFalse(GeomUtil.isPoint3dInPreventingBlockage(md, new Point3d(3, 3, 0), 1));
        assertFalse(GeomUtil.isPoint3dInPreventingBlockage(md, new Point3d(5, 3, 4), 1));
        // an obstacle that only slows occupants down
        assertFalse(GeomUtil.isPoint3dInPreventingBlockage(md, new Point3d(7.5, 3, 0), 1));
    }
}
