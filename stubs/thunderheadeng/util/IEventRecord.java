// Replacement for the maker's library interface thunderheadeng.util.IEventRecord (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * What happened to objects of some type in one batch of changes: which objects were added to
 * the model, which were removed, and which changed and how. A change is any object naming what
 * changed (a property, a constant such as {@link EventChannel#EVT_GENERAL}); changes are
 * compared with equals.
 */
public interface IEventRecord<T> {

    /** @return the objects added to the model (identity set, in order). */
    Set<T> getAddedObjs();

    /** @return the objects removed from the model (identity set, in order). */
    Set<T> getRemovedObjs();

    /** @return each changed object with the changes reported for it. */
    Map<T, Set<Object>> getChanges();

    default boolean hasAddedObjs() {
        return !getAddedObjs().isEmpty();
    }

    default boolean hasRemovedObjs() {
        return !getRemovedObjs().isEmpty();
    }

    /**
     * @return with no arguments, whether any object changed; otherwise whether any object had
     *         one of the given changes
     */
    default boolean hasChangedObjs(Object... changes) {
        if (changes.length == 0)
            return !getChanges().isEmpty();
        for (Set<Object> objChanges : getChanges().values()) {
            for (Object change : changes) {
                if (objChanges.contains(change))
                    return true;
            }
        }
        return false;
    }

    /** @return whether any object had the change. */
    default boolean containsChange(Object change) {
        return hasChangedObjs(change);
    }

    /** @return the objects that had the given change (identity set, in order). */
    default Set<T> getChangedObjs(Object change) {
        return filterChanges(c -> Objects.equals(c, change));
    }

    /** @return the objects with at least one change accepted by the filter (identity set, in order). */
    default Set<T> filterChanges(Predicate<Object> filter) {
        Set<T> result = new LinkedIdentityHashSet<>();
        for (Map.Entry<T, Set<Object>> entry : getChanges().entrySet()) {
            for (Object change : entry.getValue()) {
                if (filter.test(change)) {
                    result.add(entry.getKey());
                    break;
                }
            }
        }
        return result;
    }

    /** @return whether anything was added, removed or changed. */
    default boolean isModified() {
        return hasAddedObjs() || hasRemovedObjs() || !getChanges().isEmpty();
    }

    /** @return whether objects were only changed: none added or removed. */
    default boolean areChangesOnly() {
        return !hasAddedObjs() && !hasRemovedObjs();
    }

    /** @return whether every change reported is one of the given ones (true if there are none). */
    default boolean areChangesExclusiveTo(Object... changes) {
        Collection<Object> allowed = Arrays.asList(changes);
        for (Set<Object> objChanges : getChanges().values()) {
            if (!allowed.containsAll(objChanges))
                return false;
        }
        return true;
    }
}
