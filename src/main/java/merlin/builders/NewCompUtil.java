package merlin.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import merlin.actions.FloorSortActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Adds new egress components (rooms, doors, stairs, ...) to a model: each goes into the working
 * group of the floor its height belongs to (see {@link FloorSortActions#chooseGroup}), recorded
 * for undo. Must be called with the model locked for writing, inside an undo step.
 */
public class NewCompUtil {

    private NewCompUtil() {
    }

    /**
     * Adds the components and selects them.
     */
    public static void addEgressComp(MerlinData md, IEgressComp[] comps) {
        addEgressComp(md, true, comps);
    }

    /**
     * Adds the components; when select is true they become the selection (the previous selection
     * is recorded for undo).
     */
    public static void addEgressComp(MerlinData md, boolean select, IEgressComp[] comps) {
        addEgressComps(md, select, Arrays.asList(comps));
    }

    /**
     * Adds the components; when select is true they become the selection (the previous selection
     * is recorded for undo). Components of the same floor group are inserted together, after the
     * group's members, in the order given.
     */
    @SuppressWarnings("unchecked")
    public static void addEgressComps(MerlinData md, boolean select, Collection<? extends IEgressComp> comps) {
        // An empty collection adds no undo entry and leaves the selection untouched.
        if (comps.isEmpty()) {
            return;
        }

        // Groups are keyed by identity, in the order first seen, so groups are inserted in that
        // order and each keeps the given order of its components.
        Map<Composite<ICompElement>, List<IEgressComp>> byGroup = new LinkedIdentityHashMap<>();
        for (IEgressComp comp : comps) {
            Composite<ICompElement> group = (Composite<ICompElement>) FloorSortActions.chooseGroup(md, comp);
            byGroup.computeIfAbsent(group, g -> new ArrayList<>()).add(comp);
        }

        for (Map.Entry<Composite<ICompElement>, List<IEgressComp>> entry : byGroup.entrySet()) {
            Composite<ICompElement> group = entry.getKey();
            // Inserting at the current member count appends to the group. For example, 2
            // components added to a group of 5 members go to indexes 5 and 6.
            Undo.InsertOp<ICompElement> op = new Undo.InsertOp<>(group, entry.getValue(), group.getMembers().size());
            Undo.insertEntry(md, op.perform());
        }

        if (select) {
            // Recorded before the selection changes, so undo restores the old selection.
            Undo.insertUndoEntry_restoreSelection(md);
            // The selection holds all components in the given order, across groups.
            md.selection.set(new ArrayList<>(comps));
        }
    }
}
