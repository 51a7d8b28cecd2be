package inferno.sim.steering;

/**
 * Thrown by steering when no way to the target can be found from where the occupant is.
 */
public class LostException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * PathFollow puts the occupant's name in the message.
	 */
	public LostException(String msg) {
		super(msg);
	}
}
