package inferno.sim.steering;

import inferno.data2.TriPoint;

import java.io.Serializable;

/**
 * A source of a target point on the navigation mesh, which may move (e.g. another occupant).
 */
public interface ITpSource extends Serializable {

	/**
	 * @return the current target point.
	 */
	public TriPoint getTriPoint();
}
