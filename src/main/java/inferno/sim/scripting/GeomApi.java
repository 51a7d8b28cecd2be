package inferno.sim.scripting;

import inferno.sim.KB;

/**
 * The geometry part of the scripts' api ({@code api.geometry}); it offers no calls yet.
 */
public class GeomApi {
	/**
	 * The object holds no state; kb is not stored.
	 */
	public GeomApi(KB kb) {
	}
}
