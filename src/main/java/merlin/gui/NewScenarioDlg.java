package merlin.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;

@SuppressWarnings("serial")
public class NewScenarioDlg<T extends IMerlinObj> extends guiDialog implements INewDlg<T>{

	private static final long serialVersionUID = -5931834330362930648L;
	private final JTextField d_nameFld;
	private final guiCheckBox d_baseObjCheckBox;
	private final MerlinComboBox<T> d_baseCB;
	private final guiCheckBox d_setActiveCB;

	/**
	 * Constructor
	 * @param owner parent window for this modal dialog
	 * @param md data model with scenarios and contined subgroups
	 * @param title dialog title
	 * @param suggestedName suggested name for the new scenario
	 * @param clazz type of the objects offered as a base
	 */
	public NewScenarioDlg(final Window owner, final MerlinData md, final String title, final String suggestedName, Class<T> clazz ) {
		super(owner, title, 9);

		// create our components
		d_nameFld = new JTextField(suggestedName);
		d_baseObjCheckBox = new guiCheckBox(Intl.intl("Based On:"));
		d_baseCB = new MerlinComboBox<T>(md, clazz);
		d_setActiveCB = new guiCheckBox(Intl.intl("Set as active scenario."));

		// set up the linkages (enabled=on, disabled=off)
		LinkStatus.link(d_baseObjCheckBox,d_baseCB);

		// layout
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0);
		gb.addRow(d_baseObjCheckBox, d_baseCB, 1.0);
		gb.addRow(d_setActiveCB, 2);
		gb.finalizeRows();
		
		// initialise
		d_baseObjCheckBox.setSelected(false);
		d_baseObjCheckBox.requestFocusInWindow();
		// The suggested name is pre-selected so typing replaces it.
		d_nameFld.selectAll();
	}

	/**
	 * @return the name entered on the dialog
	 */
	@Override
	public String getName() {
		return d_nameFld.getText();
	}

	/**
	 * @return the base scenario or null if it is not used
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T getBaseObject() {
		// A selection left in the combo is ignored when the box is unticked. The unchecked cast
		// relies on the combo having been built for clazz.
		return (d_baseObjCheckBox.isSelected() ? (T) d_baseCB.getSelectedItem() : null);
	}

	/**
	 * @return true if the new scenario should be set as active
	 */
	public boolean setActive() {
		return d_setActiveCB.isSelected();
	}

}
