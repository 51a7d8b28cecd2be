package merlin.actions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Replaces the selected groups by their members (objects that are not groups stay selected).
 */
public class SelectSubitems extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SelectSubitems(),
        Intl.intl("Select Subitems,-,Selects the items directly inside the selected groups."));

    public SelectSubitems() {
        SelectionObserver.add(this, Composite.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        boolean enabled = false;
        if (md != null) {
            for (Composite<?> comp : md.selection.getSelected(Composite.class)) {
                if (!comp.isEmpty()) {
                    enabled = true;
                    break;
                }
            }
        }
        setEnabled(enabled);
    }

    /** @return the selection with each group replaced by its members */
    public static Set<Object> getSubitems(MerlinData md) {
        Set<Object> result = new LinkedHashSet<>();
        for (Object obj : md.selection.getSelected(Object.class)) {
            if (obj instanceof Composite<?> comp) {
                Collection<ICompElement> members = comp.getMembers();
                result.addAll(members);
            } else {
                result.add(obj);
            }
        }
        return result;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Select Subitems"));
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(getSubitems(md));
            Undo.end(md);
        }
    }
}
