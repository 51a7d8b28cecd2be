package merlin.unitsystem;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

/**
 * The display unit of one unit type (see {@link UnitSystem}), looked up in the current unit system
 * each time, so it follows a change between SI and English units.
 */
@SuppressWarnings("rawtypes")
public class MerlinUnitType implements IUnitSrc, Serializable {
	private static final long serialVersionUID = 1L;

	private final int d_type;

	public MerlinUnitType(int type) {
		// A bad type fails here, once, instead of on every later getUnit.
		if (type < 0 || type >= UnitSystem.NUM_TYPES)
			throw new IllegalArgumentException("Unknown unit type: " + type);
		d_type = type;
	}

	@Override
	public Unit getUnit() {
		// The unit is looked up on every call and not kept, so it follows a change of the display
		// system.
		return UnitSystem.getDisplaySystem().getUnit(d_type);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality goes by type alone, even though the unit returned varies with the display
		// system.
		return obj instanceof MerlinUnitType other && other.d_type == d_type;
	}

	@Override
	public int hashCode() {
		return d_type;
	}

	@Override
	public String toString() {
		return "MerlinUnitType(" + d_type + ")";
	}
}
