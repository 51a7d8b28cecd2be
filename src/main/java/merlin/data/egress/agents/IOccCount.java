package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.function.Supplier;

import thunderheadeng.units.UnitDouble;

/**
 * A number of occupants: either a fixed count or one that follows from a floor area.
 */
public interface IOccCount extends Serializable {
	/**
	 * @param distributeArea gives the area the occupants are spread over; only counts that depend
	 *            on an area ask for it
	 * @return the number of occupants
	 */
	public long getNumOccs(Supplier<UnitDouble> distributeArea);
}
