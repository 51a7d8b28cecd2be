package merlin.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import thunderheadeng.geometry.objs.LineSeg;

/** Cutting a room with a thin wall (the editor's thin wall tool) and merging rooms back: a wall
 * right across a room splits it, the biggest piece first; a wall part way across only divides it;
 * rooms that share a wall merge into one floor without it. */
class RoomCutTest {
    private static double area(EgressRoom room) {
        return room.getModel().getFaces().stream().mapToDouble(f -> f.getArea()).sum();
    }

    @Test
    void wallAcrossSplitsAndMergingJoins() {
        EgressRoom[] r = new EgressRoom[1];
        MerlinData md = Models.build(m -> r[0] = m.room("A", 0, 0, 10, 5));
        // The cut lists are kept in an array because the lambda cannot assign locals; generic
        // arrays can only be made unchecked.
        List<EgressRoom>[] cut = new List[2];
        Models.edit(md, () -> {
            // The wall from y 1 to 4 stops short of both sides of the 0 to 5 m room, so the room
            // is only divided and comes back alone.
            cut[0] = r[0].addBoundary(List.of(new LineSeg(new Point3d(3, 1, 0), new Point3d(3, 4, 0))), 0);
            // From y -1 to 6 the wall crosses the room: the 7 m x 5 m piece (35 m²) comes first,
            // then the 3 m x 5 m one (15 m²).
            cut[1] = r[0].addBoundary(List.of(new LineSeg(new Point3d(3, -1, 0), new Point3d(3, 6, 0))), 0);
        });
        assertEquals(List.of(r[0]), cut[0]);
        assertEquals(2, cut[1].size());
        assertEquals(35.0, area(cut[1].get(0)), 1e-9);
        assertEquals(15.0, area(cut[1].get(1)), 1e-9);
        assertTrue(cut[1].get(0).isWalkable(new Point3d(5, 2, 0)));
        assertTrue(cut[1].get(1).isWalkable(new Point3d(1, 2, 0)));

        EgressRoom big = cut[1].get(0);
        // The merged floor is 35 + 15 = 50 m² and a single connected piece.
        assertTrue(big.add(cut[1].get(1)));
        assertEquals(50.0, area(big), 1e-9);
        assertEquals(1, RoomUtil.separate(big.getModel()).size());
        // the wall they shared (x = 3) is no longer a wall
        assertTrue(big.getModel().getEdges().stream().noneMatch(e -> e.partOfGroup(RoomUtil.BOUNDARY_GROUP)
                && e.v1.loc.x == 3 && e.v2.loc.x == 3));
        // With no wall left to split it, separate gives back the room itself first.
        assertSame(big, big.separate().get(0));
    }
}
