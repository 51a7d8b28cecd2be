/*
 * Action that grows the selection of egress components along their connections. The user chooses
 * between direct neighbours and the whole connected graph, and the last choice becomes the next
 * default. The two static helpers compute each answer from the components' connection lists and
 * ignore connected objects that are not components.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public class SelectConnectedComps extends AMerlinOp implements IEventObserver {
    private static final String ADJACENT = Intl.intl("Immediately adjacent");
    private static final String ALL = Intl.intl("Entire graph");

    public static final UIHook UI_HOOK = new UIHook(new SelectConnectedComps(), Intl.intl("Select Connected Components"));

    /**
     * Remembers the last option across runs; it starts as the adjacent option.
     */
    private String d_defOption = ADJACENT;

    public SelectConnectedComps() {
        SelectionObserver.add(this, IEgressComp.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        MerlinSelectionModel sel = data.selection;

        setEnabled(!sel.isDeepEmpty(IEgressComp.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        String[] optionsList = { ADJACENT, ALL };
        Object selectedOption = JOptionPane.showInputDialog(app.getActiveFrame(),
                Intl.intl("Which connected components should be selected?"),
                Intl.intl("Select Connected Components"), JOptionPane.QUESTION_MESSAGE,
                null, optionsList, d_defOption);
        if (selectedOption == null)
            return; // Cancelled

        Undo.begin(Intl.intl("Select Connected Components"));
        Undo.insertUndoEntry_restoreSelection(md);

        Set<IEgressComp> comps = md.selection.getDeepSelected(IEgressComp.class);
        Set<IEgressComp> connected;
        // Comparing with == works because the dialog returns one of the same String constants that
        // were passed in as options.
        if (selectedOption == ADJACENT)
            connected = getAdjacentComps(md, comps);
        else if (selectedOption == ALL)
            connected = getConnectedComps(md, comps);
        else
            return;

        d_defOption = (String) selectedOption; // Store for next time
        md.selection.selectAll(connected);

        Undo.end(md);
    }

    /**
     * Get the components directly connected to a group of components
     * @param nodes the components whose neighbours are collected
     * @return All components directly connected to {@code nodes}
     */
    public static Set<IEgressComp> getAdjacentComps(MerlinData md, Collection<? extends IEgressComp> nodes) {
        // Only one step is taken: neighbours of neighbours are not followed, and a start node
        // appears in the result only if another start node connects to it.
        Set<IEgressComp> connected = new LinkedIdentityHashSet<>();
        for (IEgressComp comp : nodes) {
            Collection<? extends IEgressObj> x = comp.getConnections();
            for (IEgressObj y : x) {
                // Connected egress objects that are not components are left out.
                if (y instanceof IEgressComp)
                    connected.add((IEgressComp) y);
            }
        }
        return connected;
    }

    /**
     * Get all components connected to a set of components
     * @param nodes the components to start the search from
     * @return All the components connected to {@code nodes}, including indirectly, and
     * including those nodes.
     */
    public static Set<IEgressComp> getConnectedComps(MerlinData md, Collection<? extends IEgressComp> nodes) {
        // Depth-first search
        Set<IEgressComp> closed = new LinkedIdentityHashSet<>(nodes);  // Collects all connected comps
        // The deque is used as a stack through push and pop, so the search is depth-first.
        Deque<IEgressComp> open = new ArrayDeque<>(nodes);
        while (!open.isEmpty()) {
            IEgressComp elem = open.pop();
            for (Object conn : elem.getConnections()) {
                // Seeding closed with the start nodes and pushing only when add returns true
                // visits each component once and ends on cycles; for A-B, B-C, C-A from A, A adds
                // B and C, and when C is popped both are already known.
                if (conn instanceof IEgressComp && closed.add((IEgressComp) conn))
                    open.push((IEgressComp) conn);
            }
        }
        return closed;
    }
}
