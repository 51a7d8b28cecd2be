package merlin.data.egress;

import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.test.ProbModel;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressStair;
import merlin.unitsystem.SIUS;

import org.junit.jupiter.api.Test;

/** Egress model data as the editor hands it to the simulator. */
class EgressDataTest {
    @Test
    void defaultRestrictionsAcceptStairs() throws Exception {
        MerlinData md = new MerlinData(false);
        md.setInitialUnitSystem(SIUS.getInstance());
        EgressStair[] stair = new EgressStair[1];
        md.ui(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                ProbModel m = new ProbModel(md);
                m.room("Low", 0.0, 0, 0, 5, 5);
                m.room("High", 3.0, 10, 0, 15, 5);
                stair[0] = m.stair("Stair", new Point3d(5, 1, 0), new Point3d(5, 3, 0), new Point3d(10, 1, 3), new Point3d(10, 3, 3));
            }
        });
        assertTrue(new OccProfile.CompRestrictions().getAllAccepted(md).contains(stair[0]));
    }
}
