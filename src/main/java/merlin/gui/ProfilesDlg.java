package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.unitsystem.UnitSystem;

/** The dialog managing the occupant profiles of the model: list, editor, and the profile libraries. */
public class ProfilesDlg extends ManagerDlg<OccProfile, ManagerDlg.IManager<OccProfile>>
{
    private static final long serialVersionUID = 1L;

    /** Positions of the actions in d_actions, in the order the constructor builds it. */
    private static final int s_newActionIx = 0;
    private static final int s_renameActionIx = 1;
    private static final int s_deleteActionIx = 2;
    private static final int s_overridesActionIx = 3;
    private static final int s_libraryActionIx = 4;

    private final ProfilesPanel d_editor;
    private IManager<OccProfile> d_mgr;

    public ProfilesDlg(JFrame owner, UnitSystem uSys)
    {
        super(owner, Intl.intl("Edit Profiles"), OccProfile.class);
        d_editor = new ProfilesPanel(owner, getMgrOverrideCallback());
        // The order of this array must match the s_*ActionIx constants. updateActions enables the
        // actions by those positions.
        d_actions = new Action[] {
            newAction(new NewActionListener<>(NewObject.NEW_PROFILE_OP)),
            new RenameAction(OccProfile.PROP_NAME, Intl.intl("New Profile"), md -> md.profiles),
            new DeleteAction(),
            d_overrideAction,
            new LibraryAction()
        };
        updateActions();
    }

    /** Shows the profiles of the manager, with the given one (may be null) chosen. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void init(MerlinData md, IManager<?> mgr, OccProfile init)
    {
        // The raw cast lets a manager of any type be accepted. The caller must pass a manager of
        // occupant profiles.
        d_mgr = (IManager) mgr;
        super.init(md, d_mgr, d_editor, d_actions);
        // Run again after init, because the list now holds the manager's profiles.
        updateActions();
        if (init != null)
            getList().select(init);
    }

    @Override
    public void updateActions()
    {
        // The editor is disabled while no profile is selected (index -1).
        d_editor.setEnabled(getList().getSelectedIx() > -1);
        updateActionEnabled(s_newActionIx, shouldEnableNew());
        updateActionEnabled(s_renameActionIx, shouldEnableRename());
        updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
        updateActionEnabled(s_overridesActionIx, shouldEnableOverride());
        updateActionEnabled(s_libraryActionIx, shouldEnableImport());
    }
}
