package merlin.data.egress.agents;

import java.util.Objects;

import merlin.Intl;

import thunderheadeng.units.UnitDouble;

/**
 * A named occupant load factor defined by the user: floor area per occupant.
 */
public class OccArea implements IOccArea {
	static final long serialVersionUID = 1L;

	private final String d_name;
	private final UnitDouble d_area;

	public OccArea(String name, UnitDouble area) {
		d_name = name;
		d_area = area;
	}

	@Override
	public String getName() {
		return d_name;
	}

	@Override
	public UnitDouble getArea() {
		return d_area;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// Requires the exact same class, so a subclass is never equal to an OccArea with the same
		// name and area.
		if (obj == null || !obj.getClass().equals(getClass()))
			return false;
		OccArea oa = (OccArea) obj;
		return Objects.equals(d_name, oa.d_name) && Objects.equals(d_area, oa.d_area);
	}

	@Override
	public int hashCode() {
		return 0x3A0C1 ^ Objects.hash(d_name, d_area);
	}

	@Override
	public String toString() {
		// Positional arguments let the format string place the name and the area in either order.
		return String.format(Intl.intl("%1$s (%2$s/pers)"), d_name, d_area);
	}
}
