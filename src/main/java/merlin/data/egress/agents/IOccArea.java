package merlin.data.egress.agents;

import java.util.function.Supplier;

import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * An occupant count given as floor area per occupant, as building codes state occupant loads.
 */
public interface IOccArea extends IOccCount {
	/**
	 * @return the floor area taken by one occupant (area per person)
	 */
	public UnitDouble getArea();

	/**
	 * @return the name shown for this load factor
	 */
	public String getName();

	/**
	 * The whole number of occupants that fit the area, e.g. 100 m2 at 9.3 m2 per person gives 10.
	 */
	@Override
	public default long getNumOccs(Supplier<UnitDouble> distributeArea) {
		double perOcc = getArea().getValue(SIUS.unit(2));
		double area = distributeArea.get().getValue(SIUS.unit(4));
		// The negated test also catches NaN, so a zero, negative or undefined area per person
		// gives no occupants rather than a division by zero.
		if (!(perOcc > 0.0))
			return 0;
		// a small tolerance keeps 10 m2 at 1 m2 per person from giving 9
		return (long) Math.floor(area / perOcc + 1e-9);
	}
}
