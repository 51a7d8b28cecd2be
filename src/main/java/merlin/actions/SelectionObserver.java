package merlin.actions;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * Tells an observer (usually an action keeping its enabled state) about the changes that may alter
 * what it can do with the selection: a change of the selection, a new or loaded model, and any
 * change to objects of the types it works on.
 */
public final class SelectionObserver implements IEventObserver {
    private final IEventObserver d_observer;
    private final Class<?>[] d_types;

    private SelectionObserver(IEventObserver observer, Class<?>[] types) {
        d_observer = observer;
        d_types = types.clone();
    }

    /**
     * Registers the observer with the running application's model. Without a running application
     * nothing is registered.
     *
     * @param types the types of selected objects the observer depends on
     */
    public static void add(IEventObserver observer, Class<?>... types) {
        MerlinData md = MerlinApp.getAppData();
        if (md != null)
            md.getEvents().addObserver(new SelectionObserver(observer, types));
    }

    @Override
    public void update(Events events) {
        if (concerns(events))
            d_observer.update(events);
    }

    private boolean concerns(Events events) {
        if (events.isAffected(MerlinSelectionModel.class))
            return true;
        IEventRecord<MerlinData> mdEvts = events.getEvents(MerlinData.class);
        if (mdEvts.hasChangedObjs(MerlinData.MODEL_RESET, MerlinData.MODEL_LOADED, MerlinData.MODEL_BACKUP_RESTORED,
                                  MerlinData.SELECTION_CHANGED))
            return true;
        for (Class<?> type : d_types) {
            if (events.isAffected(type))
                return true;
        }
        return false;
    }
}
