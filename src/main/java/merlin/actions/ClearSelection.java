package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Deselects everything.
 */
public class ClearSelection extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new ClearSelection(), Intl.intl("Clear Selection,-,Deselect all objects"));

    public ClearSelection() {
        SelectionObserver.add(this);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !md.selection.isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // With nothing selected, no empty undo step is made.
        if (md.selection.isEmpty())
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Clear Selection"));
            // Saved before clearing, so undo re-selects the same objects.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.clear();
            Undo.end(md);
        }
    }
}
