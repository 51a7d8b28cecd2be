package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * How occupants are to be placed in a room: how many, and the spacing mode used to spread them.
 */
public class OccupancySpec implements Serializable {
	static final long serialVersionUID = 1L;

	private int d_spacing;
	/**
	 * Starts as a constant count of zero, so a new spec places no occupants.
	 */
	private IOccCount d_count = new ConstOccCount(0);

	public void setSpacing(int spacing) {
		d_spacing = spacing;
	}

	public void setOccCount(IOccCount count) {
		d_count = count;
	}
}
