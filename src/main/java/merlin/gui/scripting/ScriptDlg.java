/*
 * Manager dialog for custom scripts that shows a list of ScriptObj entries beside a
 * ScriptEditorPanel, with new, rename, delete and override actions. The constructor builds the
 * actions, and init must then be called with the data and manager; it hands the editor and actions
 * to the base dialog and can preselect an item. Before an edit is accepted, validateEditor also
 * runs validateScript on the selected script whenever the editor reported changes.
 */
package merlin.gui.scripting;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptGroup;
import merlin.data.scripting.ScriptObj;
import merlin.gui.ManagerDlg;
import merlin.gui.NewActionListener;
import merlin.gui.NewDlg;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;

public class ScriptDlg extends ManagerDlg<ScriptObj, ManagerDlg.IManager<ScriptObj>> {

    private static final long serialVersionUID = 7239630731851277402L;

    /**
     * Positions in d_actions; updateActions enables actions by these indexes, so they must match
     * the array order built in the constructor.
     */
    private static final int s_newActionIx = 0;
    private static final int s_renameActionIx = 1;
    private static final int s_deleteActionIx = 2;
    private static final int s_overridesActionIx = 3;

    /**
     * The base dialog's override callback serves as the label generator for the editor's script
     * label.
     */
    private final IEditor<ScriptObj> d_editor = new ScriptEditorPanel(getMgrOverrideCallback());

    private IManager<ScriptObj> d_mgr;

    public ScriptDlg(JFrame owner, final UnitSystem uSys) {
        super(owner, Intl.intl("Edit Custom Scripts"), ScriptObj.class);

        final String NEW_TITLE = Intl.intl("New Custom Script");
        d_actions = new Action[] {
                newAction(new NewActionListener<>(new NewObject<>(ScriptObj.class,
                        (md) -> md.customScripts,
                        (md) -> md.customScriptNameGen, NewDlg::new,
                        (mgr, other) -> {
                            // Opens another modal script dialog on the app's main frame,
                            // initialized with the given manager and object.
                            ScriptDlg dlg = new ScriptDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                            dlg.init(MerlinApp.getApp().getData(), mgr, other);
                            dlg.doModal();
                        },
                        NEW_TITLE, ScriptObj.PROP_NAME, ScriptGroup.class, (md) -> new ScriptObj(),
                        (md, base) -> {
                            // A copied script starts as a clone of its source.
                            base = base.clone();
                            return base;
                        },
                        true))),
                new RenameAction(ScriptObj.PROP_NAME, NEW_TITLE, (md) -> md.customScripts),
                new DeleteAction(),
                d_overrideAction,
        };
        updateActions();
    }

    @Override
    protected boolean validateEditor(IEditor<ScriptObj> editor, boolean showWarn, boolean allowModify) {
        // The modified flag is read before the base validation runs, so the script check below
        // depends on the state from when validation started.
        boolean modified = d_editor.isModified();
        if (!super.validateEditor(editor, showWarn, allowModify)) {
            return false;
        }
        if (modified) {
            int ix = getList().getSelectedIx();
            ScriptObj prof = getList().getItem(ix);
            // The script is checked only when the editor was modified; a null item at the selected
            // index passes.
            if (prof != null && !validateScript(prof, showWarn, allowModify)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts every script; subclasses can override it to reject one.
     */
    protected boolean validateScript(ScriptObj prof, boolean showWarn, boolean allowModify) {
        return true;
    }

    @Override
    public void updateActions() {
        updateActionEnabled(s_newActionIx, shouldEnableNew());
        updateActionEnabled(s_renameActionIx, shouldEnableRename());
        updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
        updateActionEnabled(s_overridesActionIx, shouldEnableOverride());
    }

    public void init(MerlinData md, IManager<ScriptObj> mgr, ScriptObj init) {
        d_mgr = mgr;
        super.init(md, d_mgr, d_editor, d_actions);
        updateActions();
        // Selects the requested script after the list has been filled by the base init.
        if (init != null) {
            getList().select(init);
        }
    }

}
