package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.egress.agents.IOccArea;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.Global;

/**
 * Shows occupant load factors (area per occupant) in lists and combo boxes by their name and area,
 * in the units of a unit system, e.g. "Business (14 m²/pers)".
 */
public class OccAreaListCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	/** Unit type of area per person (see {@link UnitSystem}). */
	private static final int AREA_PER_PERS = 2;

	private final UnitSystem d_units;

	/**
	 * @param units the unit system the areas are shown in; null for the one of the open model
	 */
	public OccAreaListCellRenderer(UnitSystem units) {
		d_units = units;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// The superclass sets the colors, border and default text, so other values still show by
		// their toString.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof IOccArea area) {
			// A null system is looked up at every paint, so a change of the display system shows
			// without a new renderer.
			String text = getOccAreaString(area, d_units != null ? d_units : UnitSystem.getDisplaySystem());
			setText(text);
			setToolTipText(text);
		} else {
			// The same component draws every cell, so a tooltip left from an earlier area cell has
			// to be cleared.
			setToolTipText(null);
		}
		return this;
	}

	/**
	 * @return the name of the load factor and its area per occupant in the system's unit
	 */
	@SuppressWarnings("rawtypes")
	public static String getOccAreaString(IOccArea area, UnitSystem units) {
		if (units == null)
			units = UnitSystem.getDisplaySystem();
		Unit unit = units.getUnit(AREA_PER_PERS);
		// The pattern goes through Intl, so a translation can reorder the name and the area.
		return String.format(Intl.intl("%1$s (%2$s)"), area.getName(), Global.format(area.getArea(), unit));
	}
}
