package merlin.data.egress;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.test.ProbModel;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressStair;
import merlin.unitsystem.SIUS;

import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;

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
                // Low lies at z 0 over x 0 to 5 and High at z 3 over x 10 to 15. The stair spans
                // the 5 m between them and climbs the 3 m.
                m.room("Low", 0.0, 0, 0, 5, 5);
                m.room("High", 3.0, 10, 0, 15, 5);
                stair[0] = m.stair("Stair", new Point3d(5, 1, 0), new Point3d(5, 3, 0), new Point3d(10, 1, 3), new Point3d(10, 3, 3));
            }
        });
        // Default restrictions must not exclude stairs.
        assertTrue(new OccProfile.CompRestrictions().getAllAccepted(md).contains(stair[0]));
    }

    /** An imported-geometry obstacle whose shape is linked to its geometry again takes that shape. */
    @Test
    void relinkedObstacleTakesShapeOfItsGeometry() {
        EgressBlockage blkg = new EgressBlockage("Box");
        blkg.setProperty(EgressBlockage.DISPLAY_TYPE, EgressBlockage.DisplayType.CAD_GEOM);
        // The link is off while the shape is set, so the search shape is not taken from it then.
        blkg.setProperty(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH, false);
        // A unit square at z 1 pushed down 1 m: a 1 m cube.
        blkg.setProperty(EgressBlockage.CAD_GEOM, new DisplayGeom(GeomNodeUtil.newNode(new ExtrudedPoly(PolyUtil.newPoly(
                new Point3d(0, 0, 1), new Point3d(1, 0, 1), new Point3d(1, 1, 1), new Point3d(0, 1, 1)), new Vector3d(0, 0, -1))), null));
        blkg.setProperty(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH, true);
        // Once relinked, the search shape has to come from the CAD geometry rather than stay
        // empty.
        assertNotEquals(GeomNodeUtil.EMPTY_NODE, blkg.getSearchGeom());
    }
}
