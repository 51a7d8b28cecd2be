package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Reverses the direction of the selected queue paths (the order of their nodes).
 */
public class ReversePathAction extends AMerlinOp implements IEventObserver {
    public static final UIHook CONTEXT_HOOK = new UIHook(new ReversePathAction(),
        Intl.intl("Reverse Path,-,Reverses the direction of the selected queue paths."));

    public ReversePathAction() {
        SelectionObserver.add(this, QueuePath.class);
        update(null);
    }

    private static Collection<QueuePath> getPaths(MerlinData md) {
        // Paths with fewer than two members are left out, since reversing them changes nothing.
        return md.selection.flatten(QueuePath.class, p -> p.getMembers().size() > 1);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !getPaths(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Reverse Path"));
            for (QueuePath path : getPaths(md))
                reverse(md, path);
            Undo.end(md);
        }
    }

    /** Reverses the order of the path's nodes, recording it for undo. */
    public static void reverse(MerlinData md, QueuePath path) {
        // The old order is copied before reordering so that undo can restore it.
        List<QueuePathNode> oldOrder = new ArrayList<>(path.getMembers(QueuePathNode.class));
        // reorder is given only the nodes, so a path with any other kind of member is left
        // unchanged.
        if (oldOrder.size() != path.getMembers().size())
            return;
        List<QueuePathNode> newOrder = new ArrayList<>(oldOrder);
        Collections.reverse(newOrder);
        // The entry holds both orders: undo puts back the old one and redo the new one.
        Undo.insertEntry(md, new Undo.CustomOp(() -> path.reorder(oldOrder), () -> path.reorder(newOrder)));
        path.reorder(newOrder);
    }
}
