package merlin.data.egress.agents;

import java.io.Serializable;

import merlin.Intl;

/**
 * The 3D model that shows an occupant or a vehicle in the results. A null avatar hides the
 * occupant.
 */
public interface IAvatar extends Serializable {
	/** The name shown for the null (hidden) avatar. */
	public static final String HIDDEN_NAME = Intl.intl("<hidden>");

	/**
	 * The null avatar has no object to ask, so HIDDEN_NAME is shown for it instead.
	 */
	public String getName();
}
