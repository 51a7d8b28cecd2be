// Replacement for the maker's library class thunderheadeng.util.IdentityHashSet (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/** A set that compares elements by identity ({@code ==}); iteration order is unspecified. */
public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private IdentityHashMap<E, Boolean> d_map;

    public IdentityHashSet() {
        d_map = new IdentityHashMap<>();
    }

    public IdentityHashSet(int expectedSize) {
        d_map = new IdentityHashMap<>(expectedSize);
    }

    public IdentityHashSet(Collection<? extends E> elements) {
        d_map = new IdentityHashMap<>(Math.max(elements.size(), 4));
        addAll(elements);
    }

    @Override
    public Iterator<E> iterator() {
        return d_map.keySet().iterator();
    }

    @Override
    public int size() {
        return d_map.size();
    }

    @Override
    public boolean isEmpty() {
        return d_map.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return d_map.containsKey(o);
    }

    @Override
    public boolean add(E e) {
        return d_map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        return d_map.remove(o) != null;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        // membership is decided by this set (identity), whatever kind of collection c is
        boolean modified = false;
        for (Object o : c) {
            modified |= remove(o);
        }
        return modified;
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (E e : this) {
            hash += System.identityHashCode(e);
        }
        return hash;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IdentityHashSet<E> clone() {
        try {
            IdentityHashSet<E> copy = (IdentityHashSet<E>) super.clone();
            copy.d_map = new IdentityHashMap<>(d_map);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
