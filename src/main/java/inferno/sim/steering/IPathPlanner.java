package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;

import java.io.Serializable;

/**
 * Chooses an occupant's path to a goal.
 */
public interface IPathPlanner extends Serializable {

	/**
	 * @return a path from the occupant's location to the goal (unsuccessful if there is none).
	 */
	public PathGen.IPathResult planPath(KB kb, OccAgent agent);

	/**
	 * Called when the occupant crosses a door.
	 */
	public default void doorCrossed(double t, OccAgent agent, DoorQueue queue) {
	}

	/**
	 * Called when the occupant was moved into a room other than by walking (e.g. an elevator
	 * discharged it there).
	 */
	public default void setRoom(ANode room, OccAgent agent) {
	}
}
