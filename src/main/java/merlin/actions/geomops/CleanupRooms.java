package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Tidies the geometry of the selected rooms: merges needless edges and points, keeping the edges
 * that doors and corridors use.
 */
public class CleanupRooms extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new CleanupRooms(),
            Intl.intl("Clean Up Rooms,-,Removes needless edges and points from the selected rooms."));

    public CleanupRooms() {
        // Registers for selection changes of rooms so the action is enabled only while it has
        // rooms to act on; update(null) sets the starting state.
        SelectionObserver.add(this, EgressRoom.class);
        update(null);
    }

    private static Collection<EgressRoom> getRooms(MerlinData md) {
        return md.selection.flatten(EgressRoom.class, EgressRoom::getModificationsAllowed);
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        setEnabled(app != null && app.getData() != null && !getRooms(app.getData()).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            List<EgressRoom> rooms = new ArrayList<>(getRooms(md));
            // Returning before Undo.begin means no empty undo step is opened when nothing selected
            // may be modified.
            if (rooms.isEmpty()) {
                return;
            }
            Undo.begin(Intl.intl("Clean Up Rooms"));
            // The rooms are recorded before cleanup changes them, so undo brings their geometry
            // back.
            Undo.insertUndoEntry_restore(md, rooms);
            EgressRoom.cleanup(md, rooms);
            Undo.end(md);
        }
    }
}
