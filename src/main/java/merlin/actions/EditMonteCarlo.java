package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.montecarlo.MonteCarlo;
import merlin.gui.EditMonteCarloDlg;

/**
 * Edit the Monte Carlo parameters.
 * <p>
 * This implements the action to edit and manage the Monte Carlo parameters.
 */
public class EditMonteCarlo
        extends AMerlinOp
{
    public static final UIHook UI_HOOK;
    static
    {
        UI_HOOK = new UIHook(new EditMonteCarlo(), Intl.intl("&Monte Carlo Parameters...,-,Edit Monte Carlo Parameters"));
    }
    
    
    /**
     * Edit the Monte Carlo parameters.
     */
    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        EditMonteCarloDlg dlg = new EditMonteCarloDlg(app.getMainFrame(), md);
        MonteCarlo mc = md.monteCarlo;
        dlg.load(mc, md.scenarios.getActive(), false);
        int response = dlg.doModal();
        // 1 is the dialog's OK response
        if (response == 1 && dlg.isModified())
        {
            try (MerlinData.WriteLock lock = md.lockWrite())
            {
                Undo.begin(Intl.intl("Edit Monte Carlo Parameters"));
                dlg.store(md, mc, false);
                Undo.end(md);
            }
            // The change event is sent after the write lock is released, with updates paused
            // around it.
            md.pauseUpdates();
            md.getEvents().changed(md, MerlinData.MONTE_CARLO_CHANGED);
            md.resumeUpdates();
        }
    }
}
