package merlin.data.egress.scripting;

/**
 * A behavior action that sends the occupant to a destination.
 */
public interface IDestinationAction extends IBehaviorAction
{
	/**
	 * The place this action sends the occupant; it is checked before a simulation.
	 */
	public IDestination getDestination();
}
