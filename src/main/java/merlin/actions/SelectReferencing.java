/*
 * Action that replaces the selection with the objects that ShowReferencingObjects.getReferencing
 * returns for the model. It is enabled whenever the selection contains any model object at any
 * depth, and the change is made under a write lock as one undoable step.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SelectReferencing extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SelectReferencing(), Intl.intl("Select Referencing Objects"));
    
    public SelectReferencing() {
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled(!md.selection.isDeepEmpty(IMerlinObj.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (var lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Select Referencing Objects"));
            Undo.insertUndoEntry_restoreSelection(md);

            // Computed after the restore-selection entry, so undo returns to the selection that
            // existed before this action.
            Set<IMerlinObj> referencing = ShowReferencingObjects.getReferencing(md);
            md.selection.set(referencing);
            
            Undo.end(md);
        }
    }
}
