package merlin.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

/** An occupant's orientation towards a target: counter-clockwise from +X, in [0, 2 pi). */
class OccOrientTest {
    /**
     * The occupant always stands at z 0; only the target gets a height, so that tilt can be ruled
     * out.
     */
    private static double orient(double x, double y, double tx, double ty, double tz) {
        return GeomUtil.getOccOrient(new Point3d(x, y, 0), new Point3d(tx, ty, tz)).getValue(Geometry.ANGLE_UNIT);
    }

    @Test
    void angleFromPlusXCounterClockwise() {
        assertEquals(0, orient(1, 1, 5, 1, 0), 1e-12);
        assertEquals(Math.PI / 2, orient(1, 1, 1, 4, 0), 1e-12);
        assertEquals(Math.PI, orient(1, 1, -3, 1, 0), 1e-12);
        // south is three quarters of a turn, never a negative angle
        assertEquals(1.5 * Math.PI, orient(1, 1, 1, -2, 0), 1e-12);
        // From (0, 0) to (2, -2) is 45° below +X: 2π - π/4 = 1.75π.
        assertEquals(1.75 * Math.PI, orient(0, 0, 2, -2, 0), 1e-12);
        // the target's height does not tilt the occupant
        assertEquals(Math.PI / 4, orient(0, 0, 2, 2, 7), 1e-12);
    }

    @Test
    void occupantTurnsTowardsTarget() {
        // A one-element array lets the builder lambda hand the occupant out.
        EgressAgent[] occ = new EgressAgent[1];
        MerlinData md = Models.build(m -> {
            m.room("Room", 0, 0, 10, 10);
            occ[0] = m.occ("P1", 3, 1);
        });
        // From (3, 1) to (3, 5) is straight along +Y: π/2.
        Models.edit(md, () -> occ[0].setOrientTarget(new Point3d(3, 5, 0)));
        assertEquals(Math.PI / 2, occ[0].getAngle().getValue(Geometry.ANGLE_UNIT), 1e-9);
        // From (3, 1) to (0, -2), dx = -3 and dy = -3: 225°, or 1.25π.
        Models.edit(md, () -> occ[0].setOrientTarget(new Point3d(0, -2, 0)));
        assertEquals(1.25 * Math.PI, occ[0].getAngle().getValue(Geometry.ANGLE_UNIT), 1e-9);
    }
}
