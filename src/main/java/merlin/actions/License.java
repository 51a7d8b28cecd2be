package merlin.actions;

import common.PathfinderLM;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;

/**
 * Shows the license state and lets the user activate (or change) the license.
 */
public class License extends AMerlinOp {
    /**
     * The dialog is modal, so the authorization check below runs only once the user has closed it.
     */
    public static final UIHook UI_HOOK = new UIHook(new License(), Intl.intl("&License...,-,Manage License"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        PathfinderLM lm = PathfinderLM.getInstance();
        ActivationDlg dlg = new ActivationDlg(app.getMainFrame(), lm);
        dlg.doModal();
        // keep what the user entered even if the program ends abnormally
        if (lm.isAuthorized())
            app.savePreferences();
    }
}
