package merlin.builders;

import java.awt.Component;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.util.MerlinProps;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Collects the settings for a new element of a queue (a path or a service point) and adds it to
 * the current queue: the selected queue, or the queue of the selected queue element.
 */
public abstract class AQueueElementBuilder extends MerlinProps implements IEventObserver {
    public static final Object QUEUE_CHANGED = "AQueueElementBuilder.QUEUE_CHANGED";
    public static final Object COMMITTED = "AQueueElementBuilder.COMMITTED";
    public static final Object CANCELLED = "AQueueElementBuilder.CANCELLED";

    protected final MerlinData d_data;

    private QueueObject d_currentQueue;

    public AQueueElementBuilder(MerlinData md) {
        d_data = md;
        // Follows selection changes of queues and queue elements; the update right after takes the
        // current queue from the selection already present.
        SelectionObserver.add(this, QueueObject.class, IQueueElement.class);
        update(null);
    }

    /**
     * Whether the settings make an element; a queue to add it to is checked separately.
     */
    public abstract boolean isValid();

    /**
     * Makes the new element. Called with the model locked for writing, so it may take names from
     * the model's name generators.
     */
    protected abstract IQueueElement create();

    /**
     * Clears the settings that belong to one element only.
     */
    public abstract void reset();

    /**
     * Only an exclusive selection of a queue, or of elements of queues, picks the current queue;
     * any other selection leaves no current queue.
     */
    @Override
    public void update(Events events) {
        QueueObject queue = null;
        if (d_data.selection.isExclusive(QueueObject.class)) {
            // With several queues selected, the first in the selection's iteration order becomes
            // the current queue.
            queue = d_data.selection.getSelected(QueueObject.class).iterator().next();
        } else if (d_data.selection.isExclusive(IQueueElement.class)) {
            IQueueElement elem = d_data.selection.getSelected(IQueueElement.class).iterator().next();
            Object parent = d_data.hierarchy.getParent(elem);
            // An element whose parent is not a queue leaves no current queue.
            if (parent instanceof QueueObject) {
                queue = (QueueObject) parent;
            }
        }
        setCurrentQueue(queue);
    }

    public void setCurrentQueue(QueueObject queue) {
        // An unchanged queue fires no event. When lock() fails the change is dropped, not
        // deferred.
        if (queue == d_currentQueue || !lock()) {
            return;
        }
        try {
            d_currentQueue = queue;
            firePropChanged(QUEUE_CHANGED);
        } finally {
            // Released in finally so a listener that throws does not leave the builder locked.
            release();
        }
    }

    public QueueObject getCurrentQueue() {
        return d_currentQueue;
    }

    public boolean canCommit() {
        // Both a queue to add to and complete settings are needed.
        return d_currentQueue != null && isValid();
    }

    public void cancel() {
        reset();
        firePropChanged(CANCELLED);
    }

    /**
     * Adds a new element at the end of the current queue as one undo step and selects it, then
     * clears the per-element settings.
     */
    public void commit(Component c) {
        // The queue is captured now, so the element goes to this queue even if the selection
        // changes before the op runs.
        QueueObject queue = d_currentQueue;
        if (queue == null || !isValid()) {
            return;
        }

        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    Undo.begin(Intl.intl("Add Queue Element"));
                    IQueueElement elem = create();
                    // Inserting at the member count appends, e.g. a queue of 3 members gets the
                    // new element at index 3.
                    AddObject.add(md, queue, queue.getMembers().size(), elem);
                    Undo.end(md);
                }
                // The per-element settings are cleared only after the write lock is released.
                AQueueElementBuilder.this.reset();
            }
        };
        UIHook.run(c, "AQueueElementBuilder.commit", op, 4);
        firePropChanged(COMMITTED);
    }
}
