package merlin.mv.gui;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.manip.ATransformManip;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IntVR;

/**
 * The tool properties panel of a transform (move, rotate): how many objects are transformed, the
 * copy options, the sections of the transform's own values (added by the subclass), and the buttons
 * that apply or cancel the transform.
 */
public abstract class ATransformPanel<T extends ATransformManip> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	private final MerlinData d_data;
	private final guiLabel d_selLbl = new guiLabel("");
	private final guiCheckBox d_copyBox = initButton(new guiCheckBox(Intl.intl("Copy Mode")));
	private final guiIntField d_copiesFld;
	private final guiCheckBox d_randomizeBox = initButton(new guiCheckBox(Intl.intl("Randomize copies")));
	private JButton d_applyBtn;

	/**
	 * @param data the model
	 * @param maxCopies the most copies that can be made at once
	 */
	protected ATransformPanel(MerlinData data, int maxCopies)
	{
		super(ATransformManip.SEL_CHANGED, ATransformManip.COPY_MODE_CHANGED, ATransformManip.RANDOMIZE_COPIES,
			ATransformManip.TRANSFORM_CHANGED, ATransformManip.CANCELLED, ATransformManip.OBJS_TRANSFORMED,
			ATransformManip.INPUT_CHANGED);
		d_data = data;
		// The field starts at 1. The range's upper end is held to at least 1, so a maxCopies of 0
		// or less still gives the valid range 1..1 instead of an empty one.
		d_copiesFld = initValueField(new guiIntField(1, new IntVR(1, Math.max(1, maxCopies))));
		d_copyBox.setToolTipText(Intl.intl("Transform copies of the objects instead of the objects themselves."));
		d_copiesFld.setToolTipText(Intl.intl("The number of copies to make; each copy is transformed once more than the one before."));
		d_randomizeBox.setToolTipText(Intl.intl("Give the copies new random seeds (e.g. new occupant characteristics)."));

		guiPanel copyPnl = new guiPanel(new GridBagLayout());
		GridBagHelper gb = new GridBagHelper(copyPnl, false);
		gb.addRow(d_selLbl, 2);
		gb.addRow(d_copyBox, 2);
		gb.addRow(Intl.intl("Copies:"), d_copiesFld, 1.0);
		gb.addRow(d_randomizeBox, 2);
		gb.finalizeRows();
		addSection(copyPnl);
	}

	/** @return the name of the transform, shown on the apply button (e.g. "Move") */
	protected abstract String getXformName();

	/** Adds the buttons that apply and cancel the transform, below the sections. */
	protected void addCompletionPanel()
	{
		guiPanel btns = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		d_applyBtn = new JButton(getXformName());
		d_applyBtn.setToolTipText(Intl.intl("Apply the transform to the selected objects."));
		d_applyBtn.addActionListener(e -> {
			T manip = props();
			if (manip == null)
				return;
			// The panel's values are written to the manipulator before the transform runs, so
			// values still in the fields are the ones used.
			commit();
			manip.transform(SwingUtilities.getWindowAncestor(this), () -> {});
		});
		JButton cancelBtn = new JButton(Intl.intl("Cancel"));
		cancelBtn.addActionListener(e -> {
			T manip = props();
			if (manip != null)
				manip.cancel();
		});
		btns.add(d_applyBtn);
		btns.add(cancelBtn);
		addSeparator();
		addSection(btns);
		// The apply button did not exist at the last update, so its state is set here for the
		// current manipulator.
		updateEnabled(props());
	}

	@Override
	protected void updateFromProps(T props)
	{
		int count = props.getSelection().size();
		// One object gets its own wording; every other count, 0 included, uses the plural form,
		// e.g. "0 objects selected".
		d_selLbl.setText(count == 1 ? Intl.intl("1 object selected") : String.format(Intl.intl("%d objects selected"), count));
		d_copyBox.setSelected(props.getCopyMode());
		d_copiesFld.setValue(props.getNumCopies());
		d_randomizeBox.setSelected(props.getRandomizeCopies());
		updateEnabled(props);
	}

	@Override
	protected void updateToProps(T props)
	{
		props.setCopyMode(d_copyBox.isSelected());
		// An empty field leaves the number of copies as it was. A typed value is held to at least
		// 1.
		if (d_copiesFld.getValue() != null)
			props.setNumCopies(Math.max(1, d_copiesFld.getInt()));
		props.setRandomizeCopies(d_randomizeBox.isSelected());
	}

	private void updateEnabled(T props)
	{
		// The number of copies and the randomize option only matter in copy mode. Without a
		// manipulator, both are disabled.
		boolean copy = props != null && props.getCopyMode();
		d_copiesFld.setEnabled(copy);
		d_randomizeBox.setEnabled(copy);
		// The apply button exists only after addCompletionPanel(). It is enabled only with a
		// selection and a valid transform.
		if (d_applyBtn != null)
			d_applyBtn.setEnabled(props != null && !props.getSelection().isEmpty() && props.isTransformValid());
	}
}
