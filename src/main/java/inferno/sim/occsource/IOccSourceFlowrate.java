package inferno.sim.occsource;

import inferno.sim.KB;

import java.io.Serializable;

/**
 * How many occupants an occupant source releases, and when.
 */
public interface IOccSourceFlowrate extends Serializable {

	/**
	 * @return the number of occupants the source may release up to the given time (used to size
	 *         the generated names).
	 */
	public int getMaxCount(double maxTime);

	/**
	 * @return the number of occupants due in the time step of length dt that ends at the KB's
	 *         current time; they count as released from then on.
	 */
	public int releaseOccs(KB kb, double dt);

	/**
	 * @return whether occupants may still be released.
	 */
	public boolean isFlowing(KB kb);

	/**
	 * @return the time after which no occupants are released (infinite if the flow never stops).
	 */
	public double getEndTime(KB kb);
}
