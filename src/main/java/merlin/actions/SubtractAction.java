package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Keeps rooms from overlapping: rooms that are new or were moved or reshaped (the subtractors)
 * carve their area out of the other rooms they overlap. A room left in several parts is split
 * into one room per part; a room left with nothing is deleted. All is recorded for undo (within
 * an undo step).
 */
public class SubtractAction {
    /** option: also rooms that do not allow modifications are overlapped rooms */
    public static final int OPT_INCLUDE_UNMODIFIABLE = 4;

    /**
     * @return for each subtractor, the other rooms of the model that it overlaps (that share faces
     *         with it), in model order
     */
    public static Map<EgressRoom, List<EgressRoom>> getReplaceMap(MerlinApp app, MerlinData md, int options,
                                                                  Collection<? extends EgressRoom> subtractors) {
        // Identity set of the subtractors: a subtractor is never listed as overlapped, so
        // subtractors never carve each other.
        Set<EgressRoom> subSet = new LinkedIdentityHashSet<>(subtractors);
        Collection<EgressRoom> rooms = md.floors.getDeepMembers(EgressRoom.class);
        Map<EgressRoom, List<EgressRoom>> result = new LinkedIdentityHashMap<>();
        for (EgressRoom sub : subtractors) {
            AABox subBox = sub.getBounds();
            List<EgressRoom> overlapped = new ArrayList<>();
            // A subtractor with invalid bounds overlaps nothing but still gets an entry, an empty
            // list.
            if (subBox.isValid()) {
                for (EgressRoom room : rooms) {
                    if (subSet.contains(room))
                        continue;
                    // Without OPT_INCLUDE_UNMODIFIABLE, rooms that do not allow modifications are
                    // passed over.
                    if ((options & OPT_INCLUDE_UNMODIFIABLE) == 0 && !room.getModificationsAllowed())
                        continue;
                    // The bounding box test is a cheap check done before the face comparison
                    // below.
                    if (!overlaps(subBox, room.getBounds()))
                        continue;
                    if (!room.haveCommonFaces(sub.getModel(), false).isEmpty())
                        overlapped.add(room);
                }
            }
            result.put(sub, overlapped);
        }
        return result;
    }

    private static boolean overlaps(AABox a, AABox b) {
        // Boxes that touch, or miss each other by at most 1e-6 on every axis, count as
        // overlapping.
        double tol = 1e-6;
        return b.isValid() && a.getMinX() <= b.getMaxX() + tol && b.getMinX() <= a.getMaxX() + tol
            && a.getMinY() <= b.getMaxY() + tol && b.getMinY() <= a.getMaxY() + tol
            && a.getMinZ() <= b.getMaxZ() + tol && b.getMinZ() <= a.getMaxZ() + tol;
    }

    public static void subtract(MerlinApp app, MerlinData md, int options, Consumer<? super EgressRoom> toClean,
                                EgressRoom... subtractors) {
        subtract(app, md, options, toClean, (parent, child) -> {}, subtractors);
    }

    public static void subtract(MerlinApp app, MerlinData md, int options, Consumer<? super EgressRoom> toClean,
                                Collection<? extends EgressRoom> subtractors) {
        subtract(app, md, options, toClean, (parent, child) -> {}, subtractors.toArray(new EgressRoom[0]));
    }

    /**
     * Carves the subtractors out of the rooms they overlap.
     *
     * @param toClean told each changed room (and each room split off one), to be cleaned up after
     * @param splitFunc told each changed room with each room it became (itself included)
     */
    public static void subtract(MerlinApp app, MerlinData md, int options, Consumer<? super EgressRoom> toClean,
                                BiConsumer<EgressRoom, EgressRoom> splitFunc, EgressRoom[] subtractors) {
        // The option is masked off, so rooms that do not allow modifications are never carved
        // here, whatever the caller passes.
        Map<EgressRoom, List<EgressRoom>> replace = getReplaceMap(app, md, options & ~OPT_INCLUDE_UNMODIFIABLE,
                                                                  Arrays.asList(subtractors));
        Set<EgressRoom> changed = new LinkedIdentityHashSet<>();
        for (Map.Entry<EgressRoom, List<EgressRoom>> entry : replace.entrySet()) {
            for (EgressRoom room : entry.getValue()) {
                // Only rooms of this model are carved.
                if (room.getDomain() != md)
                    continue;
                // One snapshot per room, taken before its first carve, so undo puts back the room
                // as it was before all the subtractors.
                if (!changed.contains(room))
                    Undo.insertUndoEntry_restore(md, room);
                if (room.sub(entry.getKey()))
                    changed.add(room);
            }
        }
        List<EgressRoom> emptied = new ArrayList<>();
        for (EgressRoom room : changed) {
            Model model = room.getModel();
            // Rooms left with no faces are deleted together at the end; they are not given to
            // toClean or splitFunc.
            if (model.getFaces().isEmpty()) {
                emptied.add(room);
                continue;
            }
            toClean.accept(room);
            List<Model> parts = RoomUtil.separate(model);
            List<EgressRoom> pieces = new ArrayList<>();
            pieces.add(room);
            // A room whose parent is not a Composite keeps its whole model, even when that model
            // has several parts.
            if (parts.size() > 1 && md.hierarchy.getParent(room) instanceof Composite<?> parent) {
                // The room keeps the first part and its place; the other parts become clones
                // inserted right after it, in part order.
                room.setModel(parts.get(0));
                List<EgressRoom> added = new ArrayList<>();
                for (Model part : parts.subList(1, parts.size())) {
                    EgressRoom piece = room.clone();
                    piece.setModel(part);
                    added.add(piece);
                }
                pieces.addAll(added);
                RoomUtil.assignSeparatedProps(pieces, md.roomNameGen);
                // Recorded before the insert, so undo removes the split-off rooms.
                Undo.insertUndoEntry_delete(md, parent, added);
                parent.insert(added, parent.indexOf(room) + 1);
                added.forEach(toClean);
            }
            for (EgressRoom piece : pieces)
                splitFunc.accept(room, piece);
        }
        if (!emptied.isEmpty())
            Delete.headlessDelete(md, emptied, true);
    }
}
