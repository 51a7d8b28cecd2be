package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.MaterialDlg;

/**
 * Opens the material manager on the model's materials (starting at the selected material, if one
 * is selected).
 */
public class ManageMaterials extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new ManageMaterials(), Intl.intl("Edit &Materials...,-,Manage the model's materials"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // A start material is given only when the selection is a single material; otherwise the
        // dialog starts with none.
        Material init = md.selection.isSingleExclusive(Material.class)
            ? md.selection.getSelected(Material.class).iterator().next() : null;
        MaterialDlg dlg = new MaterialDlg(app.getMainFrame(), md.materials, init, false);
        // Modal, so run returns only after the dialog closes.
        dlg.setModal(true);
        dlg.setLocationRelativeTo(app.getMainFrame());
        dlg.setVisible(true);
    }
}
