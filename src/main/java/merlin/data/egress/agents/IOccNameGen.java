package merlin.data.egress.agents;

import merlin.data.INameGenerator;

/**
 * Hands out names for new occupants; a generator may pick names by the occupant's gender.
 */
public interface IOccNameGen extends INameGenerator {
	/**
	 * Uses up and returns the next name for an occupant.
	 * 
	 * @param female whether the occupant is female
	 */
	public String nextName(boolean female);
}
