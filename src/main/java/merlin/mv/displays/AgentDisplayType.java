package merlin.mv.displays;

/**
 * The part of an occupant an agent display shows: the person, or the vehicle (e.g. a wheelchair
 * or bed) of an occupant who has one.
 */
public enum AgentDisplayType
{
	/**
	 * Every agent has a HUMAN display. It has a VEHICLE display as well only when its profile
	 * gives a vehicle.
	 */
	HUMAN,
	VEHICLE
}
