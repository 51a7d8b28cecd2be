package inferno.elevator;

import inferno.data2.ANode;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * One stop of an elevator: the car's room at that floor (its pickup node) and the timing of its
 * doors, with the hall calls and discharge requests made there.
 */
public class ElevatorLevel implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Id of the level's floor; the levels of an elevator are ordered by it. */
    public final int levelId;
    /** The car's room at this level. */
    public final ANode pickupNode;
    /** Time to open the doors on arrival, s. */
    public final double openTime;
    /** Time to close the doors before leaving, s. */
    public final double closeTime;
    /** When the level comes into service, s; infinity for a level that never does. */
    public final double tFirstAvailable;
    /** Set while the car stops here to let riders out. */
    public boolean isDischargeLevel;

    /**
     * Not serialized: a level read back has no elevator until setElevator is called, and
     * getTravelTime needs one.
     */
    private transient Elevator d_elevator;
    /**
     * Maps each called direction to the time of its first call.
     */
    private final Map<Elevator.Direction, Double> d_callDirs = new EnumMap<>(Elevator.Direction.class);
    private boolean d_dischargeRequested;

    /**
     * @param delay time from the start until the level is in service, s
     * @param enabled false for a level on a floor that is not in the simulation; it is never served
     */
    public ElevatorLevel(int levelId, ANode pickupNode, double openTime, double closeTime, double delay, boolean enabled) {
        this.levelId = levelId;
        this.pickupNode = pickupNode;
        this.openTime = openTime;
        this.closeTime = closeTime;
        // Infinity makes every "is the level in service yet" comparison false for a disabled
        // level, so it is never served.
        this.tFirstAvailable = enabled ? delay : Double.POSITIVE_INFINITY;
        // The node learns its level here. A null node is allowed: toString copes with it.
        if (pickupNode != null)
            pickupNode.setElevatorLevel(this);
    }

    public Elevator getElevator() {
        return d_elevator;
    }

    void setElevator(Elevator elevator) {
        d_elevator = elevator;
    }

    // ---------------------------------------------------------------- hall calls

    /** Records a hall call made at time t by someone wanting to go in direction dir. */
    public void call(double t, Elevator.Direction dir) {
        // Later calls in the same direction keep the first time until clearCall.
        d_callDirs.putIfAbsent(dir, t);
    }

    /** @return the directions called for, with the time of the first call of each. */
    public Map<Elevator.Direction, Double> getCallDirs() {
        // A read-only view, not a copy: it shows calls made after it is returned.
        return Collections.unmodifiableMap(d_callDirs);
    }

    public boolean isHallCallActive() {
        return !d_callDirs.isEmpty();
    }

    public void clearCall() {
        d_callDirs.clear();
    }

    // ---------------------------------------------------------------- discharge

    /** A rider wants to get out at this level. */
    public void requestDischarge() {
        d_dischargeRequested = true;
    }

    public boolean isDischargeRequested() {
        return d_dischargeRequested;
    }

    public void clearRequestedDischarge() {
        d_dischargeRequested = false;
    }

    // ---------------------------------------------------------------- timing

    /** @return the pure travel time of the car from this level to the given one, s. */
    public double getTravelTime(ElevatorLevel dest) {
        // Same level: no distance to cover, so the timing model is not asked.
        if (dest == this)
            return 0.0;
        double dist = ElevatorUtil.getAbsTeleportDist(pickupNode, dest.pickupNode);
        // Needs the elevator set: d_elevator is null for a level not yet attached.
        return d_elevator.getTimingModel().getTime(dist);
    }

    /**
     * @return the time from starting to close the doors here until the doors are open at the given
     *         level, s.
     */
    public double getTravelTimeTot(ElevatorLevel dest) {
        // Staying at the level only reopens the doors; nothing closes and nothing travels.
        if (dest == this)
            return openTime;
        // E.g. close 3 s, travel 10 s and open 2 s at the destination give 15 s.
        return closeTime + getTravelTime(dest) + dest.openTime;
    }

    @Override
    public String toString() {
        return "ElevatorLevel[" + levelId + " " + (pickupNode != null ? pickupNode.name : "-") + "]";
    }
}
