package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Splits rooms whose floor is made of pieces that do not touch into one room for each piece.
 */
public class SeparateGeom extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SeparateGeom(),
            Intl.intl("Separate Rooms,-,Splits each selected room into one room for each separate piece of its floor."));

    public SeparateGeom() {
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
        boolean split;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            // The undo step is opened before the rooms are read; the action is enabled only while
            // there is at least one room.
            Undo.begin(Intl.intl("Separate Rooms"));
            List<EgressRoom> rooms = new ArrayList<>(getRooms(md));
            List<EgressRoom> toClean = new ArrayList<>();
            // Rooms whose geometry changed are collected and cleaned up together once every room
            // is split.
            Map<EgressRoom, List<EgressRoom>> pieces = separate(md, rooms, toClean::add);
            EgressRoom.cleanup(md, toClean);

            List<EgressRoom> select = new ArrayList<>();
            pieces.values().forEach(select::addAll);
            // Every room maps to at least itself, so more rooms than were selected means some room
            // was split.
            split = select.size() > rooms.size();
            if (split) {
                Undo.insertUndoEntry_restoreSelection(md);
                md.selection.set(select);
            }
            Undo.end(md);
        }

        if (!split) {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                    Intl.intl("Each selected room is already in one piece."),
                    Intl.intl("Separate Rooms"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * @see #separate(MerlinData, Collection, Consumer, BiConsumer)
     */
    public static Map<EgressRoom, List<EgressRoom>> separate(MerlinData md, Collection<? extends EgressRoom> rooms,
            Consumer<? super EgressRoom> toClean) {
        // Callers that do not need each new room get a callback that does nothing.
        return separate(md, rooms, toClean, (room, piece) -> {
        });
    }

    /**
     * Splits each room made of pieces that do not touch: the room keeps its biggest piece and each
     * other piece becomes a new room like it, placed right after it. Must be called with the model
     * locked for writing, inside an undo step.
     *
     * @param toClean receives the rooms whose geometry changed, to be cleaned up afterwards
     * @param newRoom receives each room split and a new room made from it
     * @return for each room, the rooms it now is (itself first)
     */
    @SuppressWarnings("unchecked")
    public static Map<EgressRoom, List<EgressRoom>> separate(MerlinData md, Collection<? extends EgressRoom> rooms,
            Consumer<? super EgressRoom> toClean, BiConsumer<? super EgressRoom, ? super EgressRoom> newRoom) {
        Map<EgressRoom, List<EgressRoom>> result = new LinkedIdentityHashMap<>();
        for (EgressRoom room : rooms) {
            List<EgressRoom> pieces = room.separate();
            // A room in one piece is left unchanged, with no undo entry, and maps to itself alone.
            if (pieces.size() <= 1) {
                result.put(room, List.of(room));
                continue;
            }

            // The room is recorded before its floor is replaced, so undo brings the whole floor
            // back.
            Undo.insertUndoEntry_restore(md, room);
            // The room keeps the first piece's geometry and so stays the same object, with its
            // references still pointing to it.
            room.setModel(pieces.get(0).getModel());

            // A copy is taken, so the new rooms do not stay a view of the pieces list.
            List<EgressRoom> newRooms = new ArrayList<>(pieces.subList(1, pieces.size()));
            for (EgressRoom piece : newRooms) {
                // Each new room takes the current generated name, and the generator then advances,
                // so no two pieces share a name.
                piece.setName(md.roomNameGen.getCurrentName());
                md.roomNameGen.nextName();
            }
            Object parent = md.hierarchy.getParent(room);
            if (parent instanceof Composite) {
                Composite<ICompElement> group = (Composite<ICompElement>) parent;
                // The new rooms go right after the room in its group, in piece order.
                Undo.InsertOp<ICompElement> op = new Undo.InsertOp<>(group, newRooms, group.indexOf(room) + 1);
                // The insert is performed and its undo entry recorded in one step.
                Undo.insertEntry(md, op.perform());
            }

            // The room comes first, then its new rooms, as the return value promises.
            List<EgressRoom> all = new ArrayList<>(pieces.size());
            all.add(room);
            all.addAll(newRooms);
            result.put(room, all);

            toClean.accept(room);
            for (EgressRoom piece : newRooms) {
                toClean.accept(piece);
                newRoom.accept(room, piece);
            }
        }
        return result;
    }
}
