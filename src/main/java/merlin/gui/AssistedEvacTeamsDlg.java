/*
 * Provides the manager dialog for assisted evacuation teams, with new, rename, delete and override
 * actions. The selected team is edited in an AssistedEvacTeamsPanel that receives the base's
 * override callback. New teams come from md.assistedEvacTeams with names from
 * md.assistedEvacTeamNameGen, either blank or cloned from a base. init takes a composite manager,
 * hands it to the base through a raw IManager cast and selects the given team.
 */
package merlin.gui;

import static merlin.Intl.intl;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.MerlinApp;
import merlin.actions.EditObjects;
import merlin.actions.NewObject;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

public class AssistedEvacTeamsDlg extends ManagerDlg<AssistedEvacTeam, ManagerDlg.IManager<AssistedEvacTeam>> {
    private static final long serialVersionUID = 8841621045549583942L;

    // Action indices
    private static final int s_newActionIx = 0;
    /**
     * These must match the order of d_actions, with the inherited override action last at index 3.
     */
    private static final int s_renameActionIx = 1;
    private static final int s_deleteActionIx = 2;
    private static final int s_overridesActionIx = 3;

    /**
     * Kept as the composite manager type, while the base receives it only as a raw IManager.
     */
    private EditObjects.CompositeManager<?> d_mgr;
    private AssistedEvacTeamsPanel d_editor;

    public AssistedEvacTeamsDlg(JFrame owner, UnitSystem uSys) {
        super(owner, intl("Edit Assisted Evacuation Teams"), AssistedEvacTeam.class);

        // Editor panel
        d_editor = new AssistedEvacTeamsPanel(owner, getMgrOverrideCallback());

        // Buttons
        final String newMsg = intl("New Assisted Evacuation Team");
        d_actions = new Action[] {
            newAction(new NewActionListener<>(new NewObject<AssistedEvacTeam, NewDlg<AssistedEvacTeam>>(AssistedEvacTeam.class,
                    md -> md.assistedEvacTeams, md -> md.assistedEvacTeamNameGen, NewDlg::new,
                    (mgr, obj) -> {
                        // Callback that opens a separate modal team dialog on the application's
                        // data with obj selected.
                        AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                        dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                        dlg.doModal();
                    },
                    newMsg, AssistedEvacTeam.PROP_NAME, AssistedEvacTeamComp.class, md -> new AssistedEvacTeam(), (md, base) -> base.clone(),
                    true))),
            new RenameAction(AssistedEvacTeam.PROP_NAME, newMsg, md -> md.assistedEvacTeams),
            new DeleteAction(),
            d_overrideAction
        };

        updateActions();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void init(MerlinData md, EditObjects.CompositeManager<?> mgr, AssistedEvacTeam init) {
        d_mgr = mgr;
        // A raw cast lets the wildcard composite manager satisfy the base's IManager parameter.
        super.init(md, (IManager) d_mgr, d_editor, d_actions);
        updateActions();
        if (init != null) {
            getList().select(init);
        }
    }

    @Override
    public void updateActions() {
        updateActionEnabled(s_newActionIx, shouldEnableNew());
        updateActionEnabled(s_renameActionIx, shouldEnableRename());
        updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
        updateActionEnabled(s_overridesActionIx, shouldEnableOverride());
    }
}
