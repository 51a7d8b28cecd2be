package merlin.actions;

import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Replaces the selection by all the objects inside it that are not groups (the leaves of the
 * selected groups, however deep).
 */
public class SelectNonGroupDescendants extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SelectNonGroupDescendants(),
        Intl.intl("Select Non-Group Descendants,-,Selects all the objects inside the selected groups that are not groups themselves."));

    public SelectNonGroupDescendants() {
        SelectionObserver.add(this, Composite.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !md.selection.isEmpty(Composite.class) && !getDescendants(md).isEmpty());
    }

    /** @return the objects that are not groups among the selected objects and all they hold */
    public static Set<Object> getDescendants(MerlinData md) {
        Set<Object> result = new LinkedHashSet<>();
        for (Object obj : md.selection.flatten(Object.class)) {
            if (!(obj instanceof Composite))
                result.add(obj);
        }
        return result;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Set<Object> objs = getDescendants(md);
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Select Non-Group Descendants"));
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(objs);
            Undo.end(md);
        }
    }
}
