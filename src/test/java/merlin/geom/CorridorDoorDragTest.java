package merlin.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.builders.CorridorUtil;
import merlin.data.egress.geom.EgressCorridor.CorridorGeom;

import thunderheadeng.geometry.objs.LineSeg;

/** A stair's or ramp's door dragged along its wall (the corridor's door handle): both doors keep their widths. */
class CorridorDoorDragTest {
    @Test
    void farDoorPastItsWallEndIsShiftedNotNarrowed() {
        LineSeg near = new LineSeg(new Point3d(0, 0, 0), new Point3d(10, 0, 0));
        LineSeg far = new LineSeg(new Point3d(0, 5, 0), new Point3d(6, 5, 0));
        // the near door 5-6.5 m; across from it the far wall ends at 6 m
        CorridorGeom g = CorridorUtil.findBoundaryCorr(null, near, 0.5, 0.65, null, far, null, null, 1.5, 1.5, Math.PI, true);
        // Both doors keep 1.5 m, the near one from 5 m to 6.5 m.
        assertEquals(1.5, g.boundary[0].distance(g.boundary[1]), 1e-9);
        assertEquals(1.5, g.boundary[2].distance(g.boundary[3]), 1e-9);
        // The far wall ends at 6 m, so one far corner sits at 6 m and the far door runs from 4.5 m
        // to 6 m, instead of being cut down to 1 m.
        assertEquals(6.0, g.boundary[2].x, 1e-9);
    }
}
