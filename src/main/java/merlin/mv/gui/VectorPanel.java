package merlin.mv.gui;

import java.awt.GridBagLayout;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiPanel;

/**
 * Edits a direction (X, Y and Z components without unit) of a tool's properties. A subclass reads
 * it from the properties in {@link #updateFromProps} and writes it in {@link #updateToProps}; every
 * edit of a field writes it.
 */
public abstract class VectorPanel<T extends MerlinProps> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	private final guiDoubleField d_xFld = initValueField(new guiDoubleField(0.0));
	private final guiDoubleField d_yFld = initValueField(new guiDoubleField(0.0));
	/**
	 * Z starts at 1, so the default is +Z, the same as setValue(null).
	 */
	private final guiDoubleField d_zFld = initValueField(new guiDoubleField(1.0));

	/**
	 * @param xName the name of the X component (its tooltip, e.g. "Rotate Axis X")
	 * @param changes the change keys of the properties on which the direction is shown again
	 */
	protected VectorPanel(String xName, String yName, String zName, Object[] changes)
	{
		super(changes);
		d_xFld.setToolTipText(xName);
		d_yFld.setToolTipText(yName);
		d_zFld.setToolTipText(zName);

		guiPanel fields = new guiPanel(new GridBagLayout());
		GridBagHelper gb = new GridBagHelper(fields, false);
		gb.addRow(Intl.intl("Axis X:"), d_xFld, 1.0);
		gb.addRow(Intl.intl("Axis Y:"), d_yFld, 1.0);
		gb.addRow(Intl.intl("Axis Z:"), d_zFld, 1.0);
		gb.finalizeRows();
		addSection(fields);
	}

	/** @return the direction entered */
	public Vector3d getValue()
	{
		// The direction is returned as typed, without normalizing. All three components 0 give a
		// zero vector.
		return new Vector3d(d_xFld.getDouble(), d_yFld.getDouble(), d_zFld.getDouble());
	}

	/** Shows the direction (null shows +Z). */
	public void setValue(Vector3d v)
	{
		Vector3d dir = v != null ? v : new Vector3d(0, 0, 1);
		d_xFld.setValue(dir.x);
		d_yFld.setValue(dir.y);
		d_zFld.setValue(dir.z);
	}
}
