package merlin.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * The English (US customary) unit system; see {@link UnitSystem} for the units of each unit type.
 */
@SuppressWarnings("rawtypes")
public class EnglishUS extends UnitSystem {
	private static final EnglishUS s_instance = new EnglishUS();

	private EnglishUS() {
		// The order must match the unit type indices in UnitSystem and SIUS. getType compares
		// units index by index, so swapping entries changes which type a unit maps to.
		super("English", new Unit[] {
				NonSI.FOOT,
				SI.SECOND,
				NonSI.FOOT.pow(2).divide(PERS),
				PERS.divide(NonSI.FOOT.pow(2)),
				NonSI.FOOT.pow(2),
				NonSI.FOOT.divide(SI.SECOND),
				NonSI.INCH,
				NonSI.DEGREE_ANGLE,
				NonSI.FOOT.divide(SI.SECOND.pow(2)),
				PERS,
				NonSI.PERCENT,
				Unit.ONE,
				PERS.divide(SI.SECOND).divide(NonSI.FOOT),
				PERS.divide(SI.SECOND),
				NonSI.DEGREE_ANGLE.divide(SI.SECOND),
				Unit.ONE.divide(SI.SECOND) });
	}

	public static EnglishUS getInstance() {
		return s_instance;
	}

	/**
	 * The English unit of the given unit type.
	 */
	public static Unit unit(int type) {
		return s_instance.getUnit(type);
	}
}
