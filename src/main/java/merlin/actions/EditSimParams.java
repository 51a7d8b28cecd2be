/*
 * Shows a dialog for the simulation parameters against the active scenario. If it is confirmed
 * with changes, the parameters are stored as one undoable edit. Then a sim-params change event is
 * raised, plus a mesh change event when the mesh builder settings differ from before.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.gui.EditSimParamsDlg;

public class EditSimParams extends AMerlinOp {
	
	public static final UIHook UI_HOOK = new UIHook(new EditSimParams(), Intl.intl("Simulation &Parameters...,-,Edit Simulation Parameters"));

	@Override
	public void run(MerlinApp app, MerlinData md) {
		EditSimParamsDlg d_dlg = null;
		if(d_dlg == null) d_dlg = new EditSimParamsDlg(app.getMainFrame(), md);
		SimParams p = md.simParams;
		d_dlg.load(p, md.scenarios.getActive(), false);
		// 1 = dialog confirmed
		if(d_dlg.doModal() == 1 && d_dlg.isModified()) {
			// Captured before store so the comparison after the lock can tell whether the mesh
			// builder settings changed.
			InfernoGeomBuilder.Param oldRefOpt = p.getMeshBuilderParams();
			try(MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(Intl.intl("Edit Simulation Parameters"));
				d_dlg.store(md, p, false);
				Undo.end(md);
			}
			// Events are raised after the write lock is released, bracketed by pauseUpdates and
			// resumeUpdates so both changes are announced together.
			md.pauseUpdates();
			md.getEvents().changed(md, MerlinData.SIM_PARAMS_CHANGED);
			if(!oldRefOpt.equals(p.getMeshBuilderParams()))
				md.getEvents().changed(md, MerlinData.MESH_CHANGED);
			md.resumeUpdates();
		}
		
	}
}
