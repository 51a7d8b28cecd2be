/*
 * Edits the model's movement group templates in a dialog built on ManagerDlg, with the template
 * list on one side and an OccGroupsPanel editor on the other. The constructor builds the editor
 * and four actions: new, rename, delete and overrides. init then binds the model data and manager
 * to the list, and updateActions keeps the editor and actions in step with the selection. Call
 * init before the dialog is shown, because the manager and list contents are only set there.
 */
package merlin.gui;

import java.util.Observer;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditObjects;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;

/**
 * A dialog for managing model-wide Movement Group Templates.
 *
 */
public class OccGroupTypesDlg extends ManagerDlg<OccGroupTypeObj, ManagerDlg.IManager<OccGroupTypeObj>>
{
    private static final long serialVersionUID = 657604511895633604L;

    /**
     * These indices are positions in d_actions, so they must follow the order of the array built
     * in the constructor.
     */
    private static final int s_newActionIx = 0;
    private static final int s_renameActionIx = 1;
    private static final int s_deleteActionIx = 2;
    private static final int s_overridesActionIx = 3;

    /**
     * Stays null until init supplies the manager.
     */
    private EditObjects.CompositeManager d_mgr;
    private WrapperEditor d_editor;

    public OccGroupTypesDlg(JFrame owner, UnitSystem uSys) {
        super(owner, Intl.intl("Edit Movement Group Templates"), OccGroupTypeObj.class);

        d_editor = new WrapperEditor(new OccGroupsPanel(owner, true, getMgrOverrideCallback()));

        String newMsg = Intl.intl("New Movement Group Template");
        d_actions = new Action[]{
            newAction(new NewActionListener<>(
                new NewObject<>(
                    OccGroupTypeObj.class,
                    md -> md.occGroupTypes,
                    md -> md.occGroupTypeNameGen,
                    NewDlg::new,
                    (mgr,obj) -> {
                        // After a template is created, a fresh dialog is opened on it: init fills
                        // the list and selects the new object, and only then does doModal block.
                        OccGroupTypesDlg dlg = new OccGroupTypesDlg(
                                MerlinApp.getApp().getMainFrame(),
                                MerlinApp.getApp().getUnitSystem());
                        dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                        dlg.doModal();
                    },
                    newMsg,
                    OccGroupTypeObj.PROP_NAME,
                    OccGroupTypeObj.OccGroupTypeComp.class,
                    md -> new OccGroupTypeObj(),
                    (md,base) -> (OccGroupTypeObj) base.clone(),
                    true))),
            new RenameAction(OccGroupTypeObj.PROP_NAME, newMsg, md -> md.occGroupTypes),
            new DeleteAction(),
            d_overrideAction,
        };

        // Runs after d_actions is assigned, because updateActions reads actions by their indices.
        updateActions();
    }

    /**
     * Adapts OccGroupsPanel to IEditor by passing each call straight to the panel; commit casts
     * the panel's result back to OccGroupTypeObj.
     */
    private static class WrapperEditor implements IEditor<OccGroupTypeObj>
    {
        private final OccGroupsPanel occGroupsPanel;

        public WrapperEditor(OccGroupsPanel occGroupsPanel) {
            this.occGroupsPanel = occGroupsPanel;
        }

        @Override
        public void init(OccGroupTypeObj dataObj)   {occGroupsPanel.init(dataObj);}

        @Override
        public boolean isModified()                 {return occGroupsPanel.isModified();}

        @Override
        public OccGroupTypeObj commit(OccGroupTypeObj dataObj) {return (OccGroupTypeObj)occGroupsPanel.commit(dataObj);}

        @Override
        public guiPanel getEditorPanel()            {return occGroupsPanel.getEditorPanel();}

        @Override
        public void addObserver(Observer o)         {occGroupsPanel.addObserver(o);}

        @Override
        public void removeObserver(Observer o)      {occGroupsPanel.removeObserver(o);}

        /**
         * Not part of IEditor; updateActions uses it to disable editing when no template is
         * selected.
         */
        public void setEnabled(boolean b)          {occGroupsPanel.setEnabled(b);}

    }

    /**
     * Selecting init happens last, after super.init has filled the list; a null init leaves the
     * selection unchanged.
     */
    public void init(MerlinData md, EditObjects.CompositeManager<?> mgr, OccGroupTypeObj init) {
        d_mgr = mgr;
        super.init(md, d_mgr, d_editor, d_actions);
        updateActions();
        if (init != null)
            getList().select(init);
    }

    @Override
    public void updateActions() {
        // A selected index of -1 means nothing is selected, so the editor is disabled.
        d_editor.setEnabled(getList().getSelectedIx() > -1);
        updateActionEnabled(s_newActionIx,      shouldEnableNew());
        updateActionEnabled(s_renameActionIx,   shouldEnableRename());
        updateActionEnabled(s_deleteActionIx,   shouldEnableDelete());
        updateActionEnabled(s_overridesActionIx,shouldEnableOverride());
    }
}
