package merlin.unitsystem;

import org.jscience.physics.units.Unit;

/**
 * A component that shows values in a unit and is told when the unit system changes, so it can
 * show them again.
 */
@SuppressWarnings("rawtypes")
public interface UnitUpdatableComponent {
	/**
	 * Shows the values again, in the given unit.
	 */
	void update(Unit newUnit);

	/**
	 * The unit the component shows its values in.
	 */
	Unit getDisplayUnit();
}
