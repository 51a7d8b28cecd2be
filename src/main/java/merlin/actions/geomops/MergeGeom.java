package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.Dependency;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Merges the selected rooms that touch into one room: the first room of each touching set takes
 * the floor of the others, which are deleted after what referred to them is turned to it.
 */
public class MergeGeom extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new MergeGeom(),
            Intl.intl("Merge Rooms,-,Merges the selected rooms that touch into one room."));

    public MergeGeom() {
        SelectionObserver.add(this, EgressRoom.class);
        update(null);
    }

    private static Collection<EgressRoom> getRooms(MerlinData md) {
        return md.selection.flatten(EgressRoom.class, EgressRoom::getModificationsAllowed);
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        // Needs at least two modifiable rooms, since a single room has nothing to merge with.
        setEnabled(app != null && app.getData() != null && getRooms(app.getData()).size() > 1);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        boolean merged;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            List<EgressRoom> rooms = new ArrayList<>(getRooms(md));
            if (rooms.size() < 2) {
                return;
            }
            Undo.begin(Intl.intl("Merge Rooms"));
            List<EgressRoom> result = merge(md, rooms);
            // Each merge takes one room out of the result, so fewer rooms than were selected means
            // at least one merge happened.
            merged = result.size() < rooms.size();
            if (merged) {
                // The selection is recorded before it changes, so undo selects the original rooms
                // again once they are restored.
                Undo.insertUndoEntry_restoreSelection(md);
                md.selection.set(result);
            }
            Undo.end(md);
        }

        // The dialog is shown after the write lock is released, so the modal wait does not hold
        // the model locked.
        if (!merged) {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                    Intl.intl("None of the selected rooms touch, so none were merged."),
                    Intl.intl("Merge Rooms"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Merges the rooms that touch (along an edge, directly or through other rooms of the set) into
     * the first of them. Must be called with the model locked for writing, inside an undo step.
     *
     * @return the rooms left
     */
    public static List<EgressRoom> merge(MerlinData md, Collection<? extends EgressRoom> rooms) {
        List<EgressRoom> remaining = new ArrayList<>(rooms);
        List<EgressRoom> result = new ArrayList<>();
        // merged room -> the room that took it
        Map<EgressRoom, EgressRoom> mergedInto = new LinkedIdentityHashMap<>();

        while (!remaining.isEmpty()) {
            // Selection order decides which room survives: the first remaining room takes every
            // room that touches it.
            EgressRoom target = remaining.remove(0);
            result.add(target);
            boolean restored = false;
            boolean progress = true;
            // Passes repeat until one merges nothing, because a room may touch the target only
            // after another room has joined it. With A, C, B where only B touches A and only C
            // touches B, pass 1 takes B, pass 2 takes C, and pass 3 ends the loop.
            while (progress) {
                progress = false;
                for (Iterator<EgressRoom> it = remaining.iterator(); it.hasNext();) {
                    EgressRoom room = it.next();
                    // The target is recorded once, before the first add can change its floor.
                    if (!restored) {
                        Undo.insertUndoEntry_restore(md, target);
                        restored = true;
                    }
                    if (target.add(room)) {
                        mergedInto.put(room, target);
                        it.remove();
                        progress = true;
                    }
                }
            }
            // A target with nothing left to compare is still recorded, because the cleanup at the
            // end changes every room in the result.
            if (!restored) {
                Undo.insertUndoEntry_restore(md, target);
            }
        }
        // With no merges there is nothing to redirect, delete or clean up.
        if (mergedInto.isEmpty()) {
            return result;
        }

        // what referred to a merged room now refers to the room that took it
        MerlinDepSnapshot deps = md.takeDependencySnapshot(MerlinDepSnapshot.ALL_SCENARIOS, mergedInto.keySet());
        for (Map.Entry<EgressRoom, EgressRoom> entry : mergedInto.entrySet()) {
            EgressRoom merged = entry.getKey();
            for (Dependency<MerlinData, ?, ?, ?> dep : deps.getDependents(merged)) {
                // Dependents that cannot be replaced are left alone, and so are merged rooms
                // themselves, which are about to be deleted.
                if (dep.callback == null || !dep.supportsReplacement() || mergedInto.containsKey(dep.source)) {
                    continue;
                }
                replace(md, dep, merged, entry.getValue());
            }
        }
        // The merged rooms are deleted only after their dependents have been turned to the rooms
        // that took them.
        Delete.headlessDelete(md, new ArrayList<IMerlinObj>(mergedInto.keySet()), false);
        EgressRoom.cleanup(md, result);
        return result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void replace(MerlinData md, Dependency dep, EgressRoom old, EgressRoom repl) {
        // The old reference is recorded before it is replaced, so undo restores it.
        dep.callback.replDep().insertUndoEntry(md, dep.source, old);
        dep.replaceDependency(md, old, repl);
    }
}
