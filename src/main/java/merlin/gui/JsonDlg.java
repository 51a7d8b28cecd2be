/*
 * Manager dialog for listing, creating and editing JSON objects in the data. A single JsonPnl
 * serves as the editor, and init must be called with the data and manager before the list and
 * actions work with them. The new action adds an object through addJson inside an undoable
 * write-locked operation, then refreshes the list and selects the result.
 */
package merlin.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;

public class JsonDlg extends ManagerDlg<JsonObj,ManagerDlg.IManager<JsonObj>> {
    private static final long serialVersionUID=8919101630244346602L;
    
    /**
     * These indices must match the order of the action array built in the constructor.
     */
    private static final int s_newActionIx=0;
    private static final int s_deleteActionIx=1;
    private static final int s_overrideActionIx=2;

    private final IEditor<JsonObj> d_editor;
    private ManagerDlg.IManager<JsonObj> d_mgr;
    
    public JsonDlg(JFrame owner, UnitSystem uSys) {
        super(owner,Intl.intl("Edit JSON Objects"),JsonObj.class);

        // The one editor instance is reused for every selected object.
        d_editor=new JsonPnl(getMgrOverrideCallback());

        d_actions=new Action[] {new NewAction(),new DeleteAction(),d_overrideAction};

        updateActions();
    }
    
    @Override
    protected boolean validateEditor(IEditor<JsonObj> editor,boolean showWarn,boolean allowModify) {
        // Read before the base validation so the JSON check applies to edits that were pending
        // when validation began.
        boolean modified=d_editor.isModified();

        if(!super.validateEditor(editor,showWarn,allowModify)) return(false);

        if(modified) {
            int ix=getList().getSelectedIx();
            JsonObj prof=getList().getItem(ix);

            // Only a modified editor with a selected object triggers the JSON check.
            if(prof!=null && !validateJson(prof,showWarn,allowModify)) return(false);
        }
        
        return(true);
    }

    protected boolean validateJson(JsonObj prof,boolean showWarn,boolean allowModify) {
        // Accepts every object here; being protected, a subclass can override it.
        return(true);
    }
    
    @Override
    public void updateActions() {
        updateActionEnabled(s_newActionIx,shouldEnableNew());
        updateActionEnabled(s_deleteActionIx,shouldEnableDelete());
        updateActionEnabled(s_overrideActionIx,shouldEnableOverride());
    }
    
    public void init(MerlinData md,ManagerDlg.IManager<JsonObj> mgr,JsonObj init) {
        d_mgr=mgr;

        // The manager is stored first, since the new action later refreshes the list from it.
        super.init(md,d_mgr,d_editor,d_actions);

        updateActions();
        
        if(init!=null)
            getList().select(init);
    }
    
    private class NewAction extends AbstractAction {
        private static final long serialVersionUID=-1115265798423911446L;
        
        public NewAction() {
            super(Intl.intl("New..."));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // When preSave returns false, no object is created.
            if(!preSave()) return;
            
            // A one-element array lets the anonymous operation hand back the created object.
            JsonObj[] newProf=new JsonObj[1];

            AMerlinOp op=new AMerlinOp() {
                @Override
                public void run(MerlinApp app,MerlinData md) {
                    try(MerlinData.WriteLock lock=md.lockWrite()) {
                        newProf[0]=addJson(md,null);
                    }
                }
            };

            UIHook.run(UIHook.getComponent(e),"JsonDlg.NewAction",op,0);

            // The object must exist by now, so UIHook.run is expected to have run the operation
            // before returning.
            assert(newProf[0]!=null);
            
            getList().updateModelView(d_mgr);

            getList().select(newProf[0]);

            // The newly selected object starts with no pending edits.
            d_editor.getEditorPanel().setModified(false);

            updateActions();
        }
    }
    
    /**
     * Add a new JsonObj to the data and return it.
     * If baseProf is non-null, then it is used as the basis for the new JSON object.
     * @param md {@link MerlinData}
     * @param baseProf profile to base new profile upon
     * @return the new JSON object
     */
    public static JsonObj addJson(MerlinData md, JsonObj baseProf) {
        // Undo.begin and Undo.end bracket the addition as one undo step, and the finally block
        // closes the step even if cloning or adding throws.
        Undo.begin(Intl.intl("New JSON Object"));
        
        JsonObj profNew;
        
        try {
            profNew=(baseProf!=null) ? baseProf.clone() : new JsonObj();

            // The new object is appended after all current members.
            AddObject.add(md,md.json,md.json.getMembers().size(),new JsonObj[] {profNew});
        }
        finally { Undo.end(md); }

        return(profNew);
    }
}
