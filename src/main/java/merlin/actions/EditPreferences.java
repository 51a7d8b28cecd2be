/*
 * Shows a preferences dialog that is created on the first run and reused afterwards. When the user
 * confirms, its values are committed to the application while the data write lock is held.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.PreferencesDlg;

public class EditPreferences extends AMerlinOp {

	private PreferencesDlg d_dlg;

	public static final UIHook UI_HOOK = new UIHook(new EditPreferences(), Intl.intl("&Preferences...,-,Edit Preferences"));
	/**
	 * Tab to open on the next run only. run resets it to null after the dialog closes, whatever
	 * the result, so a requested tab never carries over to a later run.
	 */
	private PreferencesDlg.Tabs d_nextTab;

	@Override
	public void run(MerlinApp app, MerlinData md) {
		if(d_dlg == null)
			d_dlg = new PreferencesDlg(app.getMainFrame(),
					() -> app.getModelView().getRenderComp().getOpenGLInfo(),
					() -> app.getModelView().getDefaultPrefs(),
					() -> app.getModelView().getPreferredPrefs(),
					() -> app.getModelView().getCompatibilityPrefs());

		if(d_nextTab != null)
			d_dlg.setTab(d_nextTab);
		d_dlg.init(app);
		// 1 = dialog confirmed
		if(d_dlg.doModal() == 1) {
			try(MerlinData.WriteLock lock = md.lockWrite()) {
				d_dlg.commit(app);
			}
		}
		d_nextTab = null;
	}
}
