package inferno.sim;

/**
 * Formulas used in several places.
 */
public final class KnownFuncs {

	private KnownFuncs() {
	}

	/**
	 * @param area floor area, m²
	 * @param density occupants per m²
	 * @return the number of occupants the area holds at the density (rounded down).
	 */
	public static int maxPersons(double area, double density) {
		// Written as !(x > 0) so NaN gives 0 as well as zero or negative input.
		if (!(area > 0) || !(density > 0))
			return 0;
		// The 1e-9 keeps a product that should be whole, but falls just below it, from losing one
		// occupant.
		double n = Math.floor(area * density + 1e-9);
		// Very large products are capped instead of overflowing the int cast.
		return n >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) n;
	}
}
