// Replacement for the maker's library interface thunderheadeng.util.IEventObserver (not served by any registry), written from its callers.
package thunderheadeng.util;

/** Receives the model's change notifications (see {@link Events}). */
@FunctionalInterface
public interface IEventObserver {
    /**
     * Called after a batch of changes; the events object describes the batch while this runs
     * (e.g. {@link Events#getEvents(Class, Class...)}).
     */
    void update(Events events);
}
