package merlin.actions;

import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Selects the components whose geometry conflicts with the selected ones (e.g. rooms overlapping
 * a stair's edge, or more rooms than allowed meeting at a door).
 */
public class SelectConflictingComps extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SelectConflictingComps(),
        Intl.intl("Select Conflicting Components,-,Selects the components whose geometry conflicts with the selected ones."));

    public SelectConflictingComps() {
        SelectionObserver.add(this, AEgressComp.class);
        update(null);
    }

    private static Set<IEgressComp> getConflicting(MerlinData md) {
        Set<IEgressComp> result = new LinkedIdentityHashSet<>();
        for (AEgressComp comp : md.selection.flatten(AEgressComp.class)) {
            // Null means the component has no conflicts.
            Collection<Pair<IEgressComp, IEgressComp.ConflictType>> conflicts = comp.getConflicts();
            if (conflicts == null)
                continue;
            for (Pair<IEgressComp, IEgressComp.ConflictType> conflict : conflicts)
                result.add(conflict.v1);
        }
        return result;
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // Conflicts are worked out again on every selection change to decide whether the action is
        // enabled.
        setEnabled(md != null && !getConflicting(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Set<IEgressComp> conflicting = getConflicting(md);
        if (conflicting.isEmpty())
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Select Conflicting Components"));
            // The selection before replacement is recorded so that undo brings it back.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(conflicting);
            Undo.end(md);
        }
    }
}
