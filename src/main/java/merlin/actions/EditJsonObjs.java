package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.gui.JsonDlg;

/**
 * Opens the editor of the model's JSON objects (extra data handed to the simulator as it is).
 */
public class EditJsonObjs extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new EditJsonObjs(), Intl.intl("Edit JSON Objects...,-,Edit the model's JSON objects"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The editor starts at a JSON object only when it is the sole selection; otherwise it
        // opens with no object chosen.
        JsonObj init = md.selection.isSingleExclusive(JsonObj.class)
            ? md.selection.getSelected(JsonObj.class).iterator().next() : null;
        // The dialog is modal, so this returns only after the user closes it.
        EditObjects.editObject(app, md, init, NamedMerlinObj.NAME, md.json, (mgr, obj) -> {
            JsonDlg dlg = new JsonDlg(app.getMainFrame(), app.getUnitSystem());
            dlg.init(md, mgr, obj);
            dlg.doModal();
        }, JsonObj.class);
    }
}
