package merlin.mv.gui;

import java.awt.GridBagLayout;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Edits a location (X, Y and Z lengths, in the display length unit) of a tool's properties. A
 * subclass reads the location from the properties in {@link #updateFromProps} and writes it in
 * {@link #updateToProps}; every edit of a field writes it.
 */
public abstract class LocationPanel<T extends MerlinProps> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	/** Unit type index of lengths. */
	private static final int LENGTH = 0;

	private final MerlinUDF d_xFld = initValueField(new MerlinUDF(LENGTH));
	private final MerlinUDF d_yFld = initValueField(new MerlinUDF(LENGTH));
	private final MerlinUDF d_zFld = initValueField(new MerlinUDF(LENGTH));

	/**
	 * Fields one below the other, labelled X, Y and Z.
	 *
	 * @param xName the name of the X value (its tooltip, e.g. "Move X")
	 * @param changes the change keys of the properties on which the location is shown again
	 */
	protected LocationPanel(String xName, String yName, String zName, Object[] changes)
	{
		super(changes);
		d_xFld.setToolTipText(xName);
		d_yFld.setToolTipText(yName);
		d_zFld.setToolTipText(zName);
		// This constructor always puts the fields one below the other.
		layoutFields(1);
	}

	/**
	 * @param columns how many of the X, Y and Z fields are put side by side in a row (1 puts them
	 *        one below the other, 3 all in one row)
	 * @param changes the change keys of the properties on which the location is shown again
	 */
	protected LocationPanel(int columns, Object... changes)
	{
		super(changes);
		d_xFld.setToolTipText(Intl.intl("X"));
		d_yFld.setToolTipText(Intl.intl("Y"));
		d_zFld.setToolTipText(Intl.intl("Z"));
		layoutFields(columns);
	}

	private void layoutFields(int columns)
	{
		guiPanel fields = new guiPanel(new GridBagLayout());
		GridBagHelper gb = new GridBagHelper(fields, false);
		String[] labels = { Intl.intl("X:"), Intl.intl("Y:"), Intl.intl("Z:") };
		MerlinUDF[] flds = { d_xFld, d_yFld, d_zFld };
		// Columns are held to 1..3. For example, 0 gives 1 and 5 gives 3.
		int cols = Math.max(1, Math.min(3, columns));
		for (int ix = 0; ix < flds.length; ix++)
		{
			gb.add(labels[ix], flds[ix], 1.0);
			// A row ends after every cols fields. With 2 columns, X and Y share the first row and
			// Z is alone on the second. With 3 columns, the only break follows Z.
			if ((ix + 1) % cols == 0)
				gb.nextRow();
		}
		gb.finalizeRows();
		addSection(fields);
	}

	/** @return the location entered, in the length unit of the fields */
	public UnitPoint3D getValue()
	{
		return new UnitPoint3D(value(d_xFld), value(d_yFld), value(d_zFld));
	}

	private static UnitDouble value(MerlinUDF fld)
	{
		Object val = fld.getValue();
		// A field without a value reads as 0 in the model length unit, so getValue() never holds a
		// null component.
		return val instanceof UnitDouble ? (UnitDouble) val : new UnitDouble(0.0, Geometry.LENGTH_UNIT);
	}

	/** Shows the location (null shows the origin). */
	public void setValue(UnitPoint3D p)
	{
		UnitPoint3D loc = p != null ? p : new UnitPoint3D(0, 0, 0, Geometry.LENGTH_UNIT);
		d_xFld.setValue(loc.xu());
		d_yFld.setValue(loc.yu());
		d_zFld.setValue(loc.zu());
	}
}
