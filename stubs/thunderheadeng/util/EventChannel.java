// Replacement for the maker's library class thunderheadeng.util.EventChannel (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The record of one batch of changes for the objects of one class (see {@link Events}). Also
 * used to merge the channels of several classes into one record.
 */
public class EventChannel<T> implements IEventRecord<T> {
    /** The change reported when an object changed without saying what changed. */
    public static final Object EVT_GENERAL = "EVT_GENERAL";

    private final Class<T> d_type;
    private final Set<T> d_added = new LinkedIdentityHashSet<>();
    private final Set<T> d_removed = new LinkedIdentityHashSet<>();
    private final Map<T, Set<Object>> d_changes = new LinkedIdentityHashMap<>();

    public EventChannel(Class<T> type) {
        d_type = type;
    }

    /** @return the class of the objects this channel records. */
    public Class<T> getType() {
        return d_type;
    }

    /** Records that the object joined the model (it counts as present, not removed). */
    void added(T obj) {
        d_removed.remove(obj);
        d_added.add(obj);
    }

    /** Records that the object left the model; its changes are no longer of interest. */
    void removed(T obj) {
        d_added.remove(obj);
        d_changes.remove(obj);
        d_removed.add(obj);
    }

    /** Records the changes of the object. */
    void changed(T obj, Object... changes) {
        Set<Object> objChanges = d_changes.computeIfAbsent(obj, o -> new LinkedHashSet<>());
        if (changes.length == 0)
            objChanges.add(EVT_GENERAL);
        else
            Collections.addAll(objChanges, changes);
    }

    /** Adds everything recorded by another channel (of this type or a subtype). */
    void merge(EventChannel<? extends T> other) {
        d_added.addAll(other.d_added);
        d_removed.addAll(other.d_removed);
        for (Map.Entry<? extends T, Set<Object>> entry : other.d_changes.entrySet())
            d_changes.computeIfAbsent(entry.getKey(), o -> new LinkedHashSet<>()).addAll(entry.getValue());
    }

    /** @return whether nothing is recorded. */
    public boolean isEmpty() {
        return d_added.isEmpty() && d_removed.isEmpty() && d_changes.isEmpty();
    }

    /**
     * @return with no changes given, whether the object changed; otherwise whether it had one of
     *         the given changes
     */
    public boolean isChanged(Object obj, Object... changes) {
        Set<Object> objChanges = d_changes.get(obj);
        if (objChanges == null)
            return false;
        if (changes.length == 0)
            return true;
        for (Object change : changes) {
            if (objChanges.contains(change))
                return true;
        }
        return false;
    }

    @Override
    public Set<T> getAddedObjs() {
        return Collections.unmodifiableSet(d_added);
    }

    @Override
    public Set<T> getRemovedObjs() {
        return Collections.unmodifiableSet(d_removed);
    }

    @Override
    public Map<T, Set<Object>> getChanges() {
        return Collections.unmodifiableMap(d_changes);
    }

    @Override
    public String toString() {
        return String.format("EventChannel[%s: added=%d, removed=%d, changed=%d]", d_type.getSimpleName(),
                d_added.size(), d_removed.size(), d_changes.size());
    }
}
