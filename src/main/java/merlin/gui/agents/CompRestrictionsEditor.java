/*
 * Edits a CompRestrictions value through a hyperlink-style label that opens a modal dialog hosting
 * a CompRestrictionsPanel. Each click reloads the dialog's panel from the editor's current value.
 * The panel's commit result becomes the new value only when the dialog returns 1. loadValue only
 * swaps the link text, and saveValue returns the held value unchanged, so the value lives in the
 * parent editor state rather than in any widget.
 */
package merlin.gui.agents;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.gui.labels.ILabelGenerator;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.SoftCachedValue;

public class CompRestrictionsEditor extends AValEditor<CompRestrictions> {
	private static final long serialVersionUID = -271678286277304540L;

	private final JEditorPane d_editor;
	private final SoftCachedValue<CompRestrictionsDlg> d_dlg = new SoftCachedValue<>();

	public CompRestrictionsEditor(MerlinData md, ILabelGenerator overrideCallback) {
		super(CompRestrictions.class);

		d_editor = guiUtil.getHtmlLabel("", e -> {
			// The dialog is built lazily and may be reused while the soft cache keeps it. Its
			// owner window is only the one seen on the first click after creation or eviction,
			// and it is reloaded with the current value on every click.
			CompRestrictionsDlg dlg = d_dlg.get(() -> new CompRestrictionsDlg(SwingUtilities.getWindowAncestor((Component)e.getSource()), md, getValue(), overrideCallback));
			// This reload is needed because a cached dialog still holds the panel state from its
			// last use, or from the value passed to its constructor.
			dlg.d_compRestrictionsPnl.init(getValue());
			// Only a result of 1 is taken as acceptance; any other result leaves the current value
			// untouched.
			if (dlg.doModal() == 1) {
				CompRestrictions newVal = dlg.commit();
				setValue(newVal);
			}
		});

		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(new Object[] {d_editor, new double[] {1,1}});
		// Sets the initial link text from whatever value the parent holds at construction time.
		loadValue(getValue());
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return "";
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(new Object[] {d_editor, 1.0});
	}


	@Override
	protected CompRestrictions saveValue(Mediator mediator) {
		// The value is already set in the click handler, so saving reads no widgets and ignores
		// the mediator.
		return getValue();
	}

	@Override
	protected void loadValue(CompRestrictions value) {
		// A null value shows the mixed marker instead of the edit prompt; both forms stay
		// clickable links that open the dialog.
		if (value != null) {
			d_editor.setText("<html><a href=\"blank\">"+Intl.intl("Edit...")+"</a></html>");
		} else {
			d_editor.setText("<html><a href=\"blank\">"+Intl.intl("&lt;mixed&gt;")+"</a></html>");
		}
	}


	public static class CompRestrictionsDlg extends guiDialog {
		private static final long serialVersionUID = -4559761985821006640L;

		private final CompRestrictionsPanel d_compRestrictionsPnl;

		public CompRestrictionsDlg(Window owner, MerlinData md, CompRestrictions compRestrictions, ILabelGenerator overrideCallback) {
			super(owner, Intl.intl("Restricted Components"), 9);

			d_compRestrictionsPnl = new CompRestrictionsPanel(md, overrideCallback);
			d_compRestrictionsPnl.addToLayout(getDialogPane());
			d_compRestrictionsPnl.init(compRestrictions);
		}

		public CompRestrictions commit() {
			return d_compRestrictionsPnl.commit();
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// Checks stop at the first failure: the dialog's own validation runs first, then the
			// panel's, with this dialog as the parent for any warning.
			if (!super.validateData(showWarn, allowModify)) return false;
			if (!d_compRestrictionsPnl.validateData(this, showWarn, allowModify)) return false;
			return true;
		}
	}

}
