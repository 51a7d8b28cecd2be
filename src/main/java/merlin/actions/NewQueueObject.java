package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;

/**
 * Adds a new queue (its services and paths are then drawn in the 3D view).
 */
public class NewQueueObject extends ANewModelObject<QueueObject> {
    /**
     * The menu hook adds the queue to the model's queues; the context hook adds it in the selected
     * group.
     */
    public static final UIHook MENU_HOOK = new UIHook(new NewQueueObject(false),
        Intl.intl("New Queue,-,Creates a new queue."));
    public static final UIHook CONTEXT_HOOK = new UIHook(new NewQueueObject(true),
        Intl.intl("New Queue,-,Creates a new queue in the selected group."));

    private NewQueueObject(boolean inSelectedGroup) {
        super(Intl.intl("New Queue"), QueueObjectComp.class, md -> md.queues, md -> md.queueObjectNameGen, inSelectedGroup);
    }

    @Override
    protected QueueObject create(MerlinApp app, MerlinData md, String name) {
        return new QueueObject(name);
    }
}
