package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.sim.OccAgent;

/**
 * Helpers for goals that look at other occupants' goals.
 */
public final class AiUtil {

	private AiUtil() {
	}

	/**
	 * @return the instance of the goal the occupant works on now, or null.
	 */
	public static IGoalInstance getCurrentGoalInstance(OccAgent agent) {
		// Null is passed as the argument; what that selects is decided in OccAgent.
		return agent.getCurrentGoalInstance(null);
	}
}
