package inferno.elevator;

import inferno.data2.ANode;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Helpers shared by the elevator classes.
 */
class ElevatorUtil {

    private ElevatorUtil() {
    }

    /**
     * @return the translation that moves the car from the room of one level onto the room of
     *         another (the rooms of an elevator have the same shape).
     */
    static Vector3d getTeleportVector(ANode from, ANode to) {
        // Uses the min corners of the rooms' bounds, so the vector is the car's move only while
        // the rooms have the same shape and orientation.
        Point3d p1 = from.getGeometryBounds().getMin();
        Point3d p2 = to.getGeometryBounds().getMin();
        Vector3d v = new Vector3d();
        v.sub(p2, p1);
        return v;
    }

    /** @return the distance the car travels between the rooms of two levels. */
    static double getAbsTeleportDist(ANode from, ANode to) {
        // Straight-line length, e.g. rooms 3.5 m apart vertically give 3.5.
        return getTeleportVector(from, to).length();
    }

    /**
     * The car stands open at the level: its doors stay open while it has room for another
     * occupant and are closed (until the car could come back) once it is full.
     */
    static void processLevelForPickup(ElevatorLevel level, int nominalLoad) {
        ANode node = level.pickupNode;
        int count = node.getNumOccupants();
        // With room left, a null estimate leaves the doors open; once full, the doors wait for the
        // car's longest trip back.
        if (count < nominalLoad)
            node.setTransporting(null);
        else
            node.setDoorsTransporting(getDefaultTimeEstimate(level));
    }

    /** @return whether nobody is in the car's room at the level or on their way in. */
    static boolean isLevelClosed(ElevatorLevel level) {
        // Both checks are needed: an agent on its way in is not yet counted as an occupant.
        return level.pickupNode.getNumOccupants() == 0 && level.pickupNode.getEnteringAgents().isEmpty();
    }

    /**
     * @return the estimate for the doors of a level the car is not at: the longest trip the car can
     *         make to it.
     */
    static ITimeEstimate getDefaultTimeEstimate(ElevatorLevel level) {
        Elevator elevator = level.getElevator();
        // A level that belongs to no elevator is never reached.
        if (elevator == null)
            return ITimeEstimate.FOREVER;
        ElevatorLevel farthest = elevator.getMaxTravelTimeTarget(level);
        // No other level to come from: only the reopening time is left.
        if (farthest == null)
            return new ITimeEstimate.Duration(level.openTime);
        // E.g. from the farthest level: close 3 + travel 20 + open 2 = 25 s after now.
        return new ITimeEstimate.Duration(farthest.getTravelTimeTot(level));
    }
}
