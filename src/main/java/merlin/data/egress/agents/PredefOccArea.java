package merlin.data.egress.agents;

import merlin.Intl;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * One of the occupant load factors that building codes publish (area per occupant for a use of a
 * space). The factor is stored by its token, so a file keeps naming the same factor.
 */
public class PredefOccArea implements IOccArea {
	/**
	 * Version of the serialized form.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * The published load factors, in floor area per occupant.
	 */
	public static enum Token {
		/**
		 * Values are square metres per occupant: e.g. BUSINESS at 14.0 lets a 140 m² floor hold 10
		 * occupants.
		 */
		ASSEMBLY_CONCENTRATED(Intl.intl("Assembly, concentrated use without fixed seating"), 0.65),
		ASSEMBLY_LESS_CONCENTRATED(Intl.intl("Assembly, less concentrated use without fixed seating"), 1.4),
		WAITING_SPACES(Intl.intl("Waiting spaces"), 0.28),
		AIRPORT_CONCOURSE(Intl.intl("Airport concourse"), 9.3),
		AIRPORT_WAITING(Intl.intl("Airport waiting areas"), 1.4),
		BUSINESS(Intl.intl("Business"), 14.0),
		DAY_CARE(Intl.intl("Day care"), 3.3),
		EDUCATIONAL_CLASSROOM(Intl.intl("Educational, classrooms"), 1.9),
		EDUCATIONAL_SHOPS(Intl.intl("Educational, shops and laboratories"), 4.6),
		HEALTH_CARE_INPATIENT(Intl.intl("Health care, inpatient treatment"), 22.3),
		HEALTH_CARE_SLEEPING(Intl.intl("Health care, sleeping areas"), 11.1),
		INDUSTRIAL(Intl.intl("Industrial"), 9.3),
		KITCHEN(Intl.intl("Kitchens"), 9.3),
		LIBRARY_READING(Intl.intl("Library reading rooms"), 4.6),
		LIBRARY_STACKS(Intl.intl("Library stack areas"), 9.3),
		MERCANTILE_STREET_FLOOR(Intl.intl("Mercantile, sales area on street floor"), 2.8),
		MERCANTILE_UPPER_FLOORS(Intl.intl("Mercantile, sales area on upper floors"), 5.6),
		RESIDENTIAL(Intl.intl("Residential"), 18.6),
		STORAGE(Intl.intl("Storage, receiving and shipping"), 27.9);

		/**
		 * Translated label; Enum.name() still gives the constant's identifier, which the stored
		 * token keeps.
		 */
		public final String name;
		/** Floor area per occupant. */
		public final UnitDouble area;

		private Token(String name, double areaM2) {
			this.name = name;
			this.area = SIUS.newud(areaM2, 2);
		}
	}

	/**
	 * The only state; name and area always come from the token.
	 */
	private final Token d_token;

	public PredefOccArea(Token token) {
		d_token = token;
	}

	@Override
	public String getName() {
		return d_token.name;
	}

	@Override
	public UnitDouble getArea() {
		return d_token.area;
	}

	@Override
	public boolean equals(Object obj) {
		// Enum constants are unique, so comparing tokens by identity is enough.
		return obj == this || (obj instanceof PredefOccArea && ((PredefOccArea) obj).d_token == d_token);
	}

	@Override
	public int hashCode() {
		// Depends only on the token, so equal instances hash alike within a run.
		return 0x7D2E5 ^ d_token.hashCode();
	}

	@Override
	public String toString() {
		return d_token.name;
	}
}
