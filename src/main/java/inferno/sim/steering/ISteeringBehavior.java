package inferno.sim.steering;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * Moves an occupant: each time step it gives the velocity the occupant wants to have. A goal
 * instance makes the behavior (IGoalInstance.generateSteeringBehavior) and the occupant keeps it
 * until the goal asks for a new one.
 */
public interface ISteeringBehavior extends Serializable {

	/**
	 * @return the velocity the occupant wants for the time step of length dt (horizontal; its
	 *         length is the wanted speed, zero to stand still).
	 * @throws LostException when the behavior finds no way to its target from where the occupant
	 *             is.
	 */
	public Vector3d getDesiredVel(KB kb, OccAgent agent, double dt) throws LostException;

	/**
	 * Called when the occupant crosses a door while using this behavior.
	 */
	public default void doorCrossed(double t, OccAgent agent, DoorQueue queue) {
	}

	/**
	 * Called once when the occupant stops using this behavior.
	 *
	 * @param arrived whether the behavior's target was reached
	 */
	public default void done(KB kb, OccAgent agent, boolean arrived) {
	}

	/**
	 * @return the path the behavior follows, or null if it follows none.
	 */
	public default PathFollow getPathFollow(OccAgent agent) {
		// Behaviors that steer without a planned path keep this default, so callers get null and
		// have no path to query.
		return null;
	}

	/**
	 * @return the sim time after which the behavior gives up, Double.MAX_VALUE for none.
	 */
	public default double getTimeLimit(KB kb, OccAgent agent) {
		// The default never gives up.
		return Double.MAX_VALUE;
	}
}
