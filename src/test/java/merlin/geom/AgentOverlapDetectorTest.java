package merlin.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import thunderheadeng.util.Filters;

/** The model's detector of occupants overlapping one another, as the editor and the occupant
 * generator ask it: cylinders (shoulder width 0.4558 m) and a wheelchair (1.32 m x 0.76 m, an
 * attendant 1.2 m behind its centre). */
class AgentOverlapDetectorTest {
    private EgressAgent p1, p2, p3, chair;
    private OccProfile.OccShape cylinder, wheelchair;
    /**
     * Built anew for each test instance, so moves and removals in one test never reach another.
     */
    private final MerlinData md = Models.build(m -> {
        m.room("Room", 0, 0, 20, 10);
        m.room("Upper", 3.0, 0, 0, 20, 10);
        p1 = m.occ("P1", 5, 5);
        // P2 is 0.3 m from P1, inside the 0.4558 m shoulder width; P3 is 3 m away from both.
        p2 = m.occ("P2", 5.3, 5);
        p3 = m.occ("P3", 8, 5);
        // P4 has P1's x and y but stands on Upper at z 3.0, so it must never show among P1's
        // overlaps.
        m.occ("P4", m.defProfile(), m.gotoExits(), 5, 5, 3.0);
        VehicleShape shape = new VehicleShape();
        shape.setName("Wheelchair");
        // The attendant's position is relative to the chair's centre and heading: 1.2 m behind it.
        shape.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, new Point3d[] { new Point3d(-1.2, 0, 0) });
        m.md.vehicleShapes.add(shape);
        OccProfile prof = m.profile("Wheelchair User");
        prof.setProperty(OccProfile.PROP_VEHICLE_SHAPE, shape);
        chair = m.occ("W", prof, m.gotoExits(), 12, 5);
        // At orientation 0 the chair lies along X, spanning 12 ± 0.66 m and 5 ± 0.38 m.
        chair.setOrient(0);
        cylinder = m.defProfile().getProperty(OccProfile.PROP_SHAPE);
        wheelchair = prof.getProperty(OccProfile.PROP_SHAPE);
    });
    private final AgentOverlapDetector det = md.getOverlapDetector();

    private Set<EgressAgent> near(OccProfile.OccShape shape, double x, double y, boolean attached) {
        // Radius 0.4558 / 2 = 0.2279 m, half the shoulder width, at z 0 on the ground floor.
        return Set.copyOf(det.detectOverlap(shape, new Point3d(x, y, 0), 0.4558 / 2, 0, attached));
    }

    @Test
    void cylindersOverlapWithinShoulderWidthOnTheSameLevel() {
        // P4 stands right above P1, on the next floor
        assertEquals(Set.of(p2), Set.copyOf(det.detectOverlap(p1)));
        // P3 is 3 m from both P1 and P2, so nothing overlaps it.
        assertEquals(Set.of(), Set.copyOf(det.detectOverlap(p3)));
        // At (5, 5.4) P3 is 0.4 m from P1 but sqrt(0.3² + 0.4²) = 0.5 m from P2, past 0.4558 m.
        Models.edit(md, () -> p3.setLocation(new OccLocation(new Point3d(5, 5.4, 0))));
        assertEquals(Set.of(p1), Set.copyOf(det.detectOverlap(p3)));
        assertEquals(Set.of(p2, p3), Set.copyOf(det.detectOverlap(p1)));
        Models.edit(md, () -> md.agents.remove(p2));
        assertEquals(Set.of(p3), Set.copyOf(det.detectOverlap(p1)));
        // At (5, 5.2) the cylinder is 0.2 m from P1 and from P3.
        assertEquals(Set.of(p1, p3), near(cylinder, 5, 5.2, true));
        // less the ones the caller ignores, as the generator ignores occupants it is about to move
        assertEquals(Set.of(p3), Set.copyOf(det.detectOverlap(cylinder, new Point3d(5, 5.2, 0), 0.2279, 0, true,
                Filters.accept(List.of(p1)))));
    }

    @Test
    void cylinderAgainstTheWheelchairOutline() {
        // The chair's front edge is at 12.66: 12.8 is 0.14 m from it, 13 is 0.34 m, past the
        // 0.2279 m radius.
        assertEquals(Set.of(chair), near(cylinder, 12.8, 5, true));
        assertEquals(Set.of(), near(cylinder, 13, 5, true));
        // behind the chair, where its attendant stands: part of the outline only with attendants
        assertEquals(Set.of(chair), near(cylinder, 10.75, 5, true));
        assertEquals(Set.of(), near(cylinder, 10.75, 5, false));
        // turned a quarter turn, the chair is long across Y
        Models.edit(md, () -> chair.setOrient(Math.PI / 2));
        // Turned, the chair spans only 12 ± 0.38 in X, leaving 12.8 0.42 m clear; in Y it reaches
        // 5.66, 0.14 m from 5.8.
        assertEquals(Set.of(), near(cylinder, 12.8, 5, true));
        assertEquals(Set.of(chair), near(cylinder, 12, 5.8, true));
    }

    /**
     * Laid along X at 5.5, the chair spans 4.84 to 6.16 m, covering P1 and P2 and ending 1.84 m
     * short of P3.
     */
    @Test
    void wheelchairAgainstOthers() {
        // over the standing occupants P1 and P2 but short of P3
        assertEquals(Set.of(p1, p2), near(wheelchair, 5.5, 5, false));
        // Both chairs lie along X and are 0.76 m wide: centres 0.6 m apart in Y overlap, 1.5 m
        // apart do not.
        assertEquals(Set.of(chair), near(wheelchair, 12, 5.6, false));
        assertEquals(Set.of(), near(wheelchair, 12, 6.5, false));
    }
}
