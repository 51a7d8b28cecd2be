package inferno.elevator;

import inferno.sim.KB;

import java.util.Collection;
import java.util.Optional;

import thunderheadeng.util.theUtil;

/***
 * An implementation of this abstract class defines the two necessary methods
 * for elevator scheduling (getTopPriorityHallCall, shouldReRouteTo),
 * and this class uses them in processHallCalls and processDischargeCalls.
 * The shouldReRouteTo method is of particular interest, and defines the
 * strategy for determining whether elevators ought to be re-routed while in motion.
 * 
 * By convention, this superclass is extended by private classes inside ElevatorModel
 *
 */
public abstract class AElevatorScheduler<ElevatorType extends Elevator>{
	
	/***
	 * Assigns a hall call to given elevator if the elevator is ready to depart,
	 * or re-routes it if the elevator is moving to a floor.
	 * @param kb database used to start the pickup and to read the current simulation time
	 * @param elevator elevator to evaluate
	 */
	public void processHallCalls(KB kb, Elevator elevator) {
		// Both branches schedule from the in-service levels only, so a subclass never sees a level
		// the elevator cannot stop at.
		Collection<ElevatorLevel> elevatorLevels = elevator.getInServiceLevels();
		
		Elevator.ElevatorState state = elevator.getState();
		// Other states fall through untouched: a new pickup starts only from READY, and only a
		// moving elevator can be re-routed.
		if (state == Elevator.ElevatorState.READY) {
			ElevatorLevel callLvl = getTopPriorityHallCall(elevator, elevatorLevels);
			if (callLvl != null) {
				elevator.beginPickup(kb, callLvl.levelId);
			}
		} else if (state == Elevator.ElevatorState.MOVING_TO_FLOOR) {
			ElevatorLevel newPickup = shouldReRouteTo(elevator, elevatorLevels);
			if (newPickup != null) {
				// The re-route is stamped with the current sim time so travel already done can be
				// measured from it.
				elevator.changePickupTo(kb.getCurrentSimTime(), newPickup.levelId);
			}
		}
	}

	/***
	 * Begins discharge at the highest priority level with a discharge request,
	 * if the elevator is ready.
	 * 
	 */
	public void processDischargeCalls(KB kb, Elevator elevator) {
		// Only levels both flagged for discharge and in service qualify; with none, priorityLevel
		// is empty and nothing starts.
		Collection<ElevatorLevel> dischargeLevels
		= theUtil.filter(elevator.getInServiceLevels(),
				level -> level.isDischargeRequested()
				&& elevator.isLevelInService(level.levelId));
		// The minimum under the floor sorter is the top-priority level, the same ordering the
		// schedulers use.
		Optional<ElevatorLevel> priorityLevel = dischargeLevels.stream().min(elevator.getFloorSorter());

		Elevator.ElevatorState state = elevator.getState();
		// Discharge begins only from READY, after processHallCalls has had its turn in update, so
		// a pickup started there wins.
		if (state == Elevator.ElevatorState.READY && priorityLevel.isPresent()) {
			elevator.beginDischarge(kb, priorityLevel.get().levelId);
		}
	}

	/***
	 * Gets the top priority hall call for a given elevator.
	 * 
	 * @return the level to serve next, or null if there is none
	 */
	abstract ElevatorLevel getTopPriorityHallCall(Elevator elevator, Collection<ElevatorLevel> elevatorLevels);
	
	/***
	 * Determines if an elevator that is in motion should be re-routed to a new hall call.
	 * 
	 * @return the level to re-route to, or null to keep the current route
	 */
	abstract ElevatorLevel shouldReRouteTo(Elevator elevator, Collection<ElevatorLevel> elevatorLevels);

	
}
