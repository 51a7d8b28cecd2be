package merlin.unitsystem;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;

/**
 * The units values are shown and entered in. Every kind of quantity has a unit type index, the
 * same in each system:
 * <pre>
 *  0 length              m          ft
 *  1 time                s          s
 *  2 area per person     m²/pers    ft²/pers
 *  3 density             pers/m²    pers/ft²
 *  4 area                m²         ft²
 *  5 speed               m/s        ft/s
 *  6 short length        cm         in
 *  7 angle               °          °
 *  8 acceleration        m/s²       ft/s²
 *  9 persons             pers       pers
 * 10 percentage          %          %
 * 11 factor (no unit)
 * 12 specific flow       pers/(s·m) pers/(s·ft)
 * 13 flow rate           pers/s     pers/s
 * 14 angular speed       °/s        °/s
 * 15 rate (per second)   1/s        1/s
 * </pre>
 * Values are stored in whatever unit they were made with; a system only decides how they are
 * shown.
 */
@SuppressWarnings("rawtypes")
public abstract class UnitSystem {
	/** The count of occupants, a plain number told apart by its symbol "pers". */
	static final Unit PERS = Unit.ONE.alternate("pers");

	/**
	 * Must equal the length of every system's unit array (the constructor asserts it). It also
	 * bounds the types MerlinUnitType accepts.
	 */
	static final int NUM_TYPES = 16;

	private final String d_name;
	private final Unit[] d_units;

	protected UnitSystem(String name, Unit[] units) {
		assert units.length == NUM_TYPES;
		d_name = name;
		// The array is copied, so a later change to the caller's array cannot alter the system.
		d_units = units.clone();
	}

	/**
	 * The name the preferences store the system under, e.g. "SI".
	 */
	public String getSystemName() {
		return d_name;
	}

	/**
	 * This system's unit of the given unit type.
	 */
	public Unit getUnit(int type) {
		if (type < 0 || type >= d_units.length)
			throw new IllegalArgumentException("Unknown unit type: " + type);
		return d_units[type];
	}

	public Unit getLength() {
		// Index 0 is length and index 4 is area, as in the table above.
		return getUnit(0);
	}

	public Unit getArea() {
		return getUnit(4);
	}

	@Override
	public String toString() {
		return d_name;
	}

	/**
	 * The unit type of a unit: the type whose SI or English unit it is, otherwise the first type
	 * whose units it can be converted to (e.g. mm gives length), or -1 when there is none.
	 */
	public static int getType(Unit unit) {
		if (unit == null)
			return -1;
		UnitSystem si = SIUS.getInstance();
		UnitSystem en = EnglishUS.getInstance();
		// Exact matches are checked first. NonSI.INCH gives 6 here, whereas the compatibility pass
		// alone would give 0, since inches convert to metres.
		for (int type = 0; type < NUM_TYPES; ++type) {
			if (unit.equals(si.getUnit(type)) || unit.equals(en.getUnit(type)))
				return type;
		}
		// The lowest compatible index wins, so mm gives 0 and not 6.
		for (int type = 0; type < NUM_TYPES; ++type) {
			if (unit.isCompatible(si.getUnit(type)))
				return type;
		}
		return -1;
	}

	/**
	 * A source of the display unit of the given unit type. A live source follows later changes of
	 * the model's unit system (for panels that stay open); otherwise the source keeps the unit of
	 * the current system.
	 */
	public static IUnitSrc getType(int type, boolean live) {
		MerlinUnitType src = new MerlinUnitType(type);
		// A constant source fixes the unit of the system current at the time of the call.
		return live ? src : new ConstantUnitSrc(src.getUnit());
	}

	/**
	 * The unit system of the model open in the editor, or SI when there is none.
	 */
	public static UnitSystem getDisplaySystem() {
		MerlinData md = MerlinApp.getAppData();
		UnitSystem us = md != null ? md.getUnitSystem() : null;
		// SI is also used when a model exists but has no unit system.
		return us != null ? us : SIUS.getInstance();
	}
}
