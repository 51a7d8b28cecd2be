package merlin.actions;

import common.PathfinderLM;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.CheckForUpdatesDlg;

import thunderheadeng.util.VersionUtil;

/**
 * Looks up whether a newer version of the program is available and tells the user.
 */
public class CheckForUpdatesAction extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new CheckForUpdatesAction(), Intl.intl("Check for &Updates...,-,Check for Updates"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The current version is fetched on every run. This action registers no observer, so its
        // enabled state does not follow the selection.
        CheckForUpdatesDlg dlg = new CheckForUpdatesDlg(app, false,
            VersionUtil.getVersionSupplier(PathfinderLM.getInstance()).get());
        dlg.setVisible(true);
    }
}
