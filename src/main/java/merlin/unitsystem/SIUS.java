package merlin.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * The metric (SI) unit system; see {@link UnitSystem} for the units of each unit type.
 */
@SuppressWarnings("rawtypes")
public class SIUS extends UnitSystem {
	private static final SIUS s_instance = new SIUS();

	private SIUS() {
		// The order must match the unit type indices in UnitSystem and EnglishUS.
		super("SI", new Unit[] {
				SI.METER,
				SI.SECOND,
				SI.METER.pow(2).divide(PERS),
				PERS.divide(SI.METER.pow(2)),
				SI.METER.pow(2),
				SI.METER.divide(SI.SECOND),
				SI.CENTI(SI.METER),
				NonSI.DEGREE_ANGLE,
				SI.METER.divide(SI.SECOND.pow(2)),
				PERS,
				NonSI.PERCENT,
				Unit.ONE,
				PERS.divide(SI.SECOND).divide(SI.METER),
				PERS.divide(SI.SECOND),
				NonSI.DEGREE_ANGLE.divide(SI.SECOND),
				Unit.ONE.divide(SI.SECOND) });
	}

	public static SIUS getInstance() {
		return s_instance;
	}

	/**
	 * The SI unit of the given unit type.
	 */
	public static Unit unit(int type) {
		return s_instance.getUnit(type);
	}

	/**
	 * A value in the SI unit of the given unit type.
	 */
	@SuppressWarnings("unchecked")
	public static UnitDouble newud(double value, int type) {
		// The value is always in the SI unit, whatever the display system. For example, newud(1.5,
		// 0) is 1.5 m even while English units are shown.
		return new UnitDouble(value, unit(type));
	}
}
