package inferno.elevator;

import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Serves the floors closest to where the car is now first (normal elevators, which stop at floors
 * in the order they pass them).
 */
class ClosestSorter implements IElevatorSorter {
    private static final long serialVersionUID = 1L;

    private final Elevator d_elevator;

    ClosestSorter(Elevator elevator) {
        d_elevator = elevator;
    }

    private double carZ() {
        // The car's height is its bounds' lowest z plus its animation offset, which gives where
        // the moving car is now.
        Point3d p = d_elevator.getTravelingNode().getGeometryBounds().getMin();
        return p.z + d_elevator.getTravelingNode().getAnimOffset().z;
    }

    private double dist(ElevatorLevel level, double z) {
        return Math.abs(level.pickupNode.getGeometryBounds().getMinZ() - z);
    }

    @Override
    public int compare(ElevatorLevel l1, ElevatorLevel l2) {
        // Ties on distance fall back to levelId, so the order is total. Example: with the car at z
        // 3, levels at z 0 and 6 are both 3 away, and the lower levelId comes first.
        double z = carZ();
        int c = Double.compare(dist(l1, z), dist(l2, z));
        return c != 0 ? c : Integer.compare(l1.levelId, l2.levelId);
    }

    @Override
    public List<Integer> getPriorityFloors() {
        // This order has no floors to serve ahead of the rest.
        return Collections.emptyList();
    }
}
