// Replacement for the maker's library class thunderheadeng.util.SortCache (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A fixed, ordered snapshot of a collection with fast positional access and fast
 * {@link #indexOf(Object)} (by identity, falling back to {@code equals}).
 */
public class SortCache<T> {
    private final List<T> d_items;
    private final Map<Object, Integer> d_index = new IdentityHashMap<>();

    public SortCache(Collection<? extends T> items) {
        d_items = new ArrayList<>(items);
        for (int i = 0; i < d_items.size(); i++) {
            d_index.putIfAbsent(d_items.get(i), i);
        }
    }

    public T get(int index) {
        return d_items.get(index);
    }

    public int size() {
        return d_items.size();
    }

    /** Position of {@code obj} in the snapshot, or -1 if it is not there. */
    public int indexOf(Object obj) {
        Integer ix = d_index.get(obj);
        return ix != null ? ix : d_items.indexOf(obj);
    }
}
