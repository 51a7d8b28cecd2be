// Replacement for the maker's library class thunderheadeng.util.ListMap (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * A compact map for few entries: keys and values are kept in two parallel lists and looked up by
 * linear search ({@code equals}). Iterates in insertion order.
 */
public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<K> d_keys;
    private final ArrayList<V> d_values;
    private transient int d_modCount;

    public ListMap() {
        d_keys = new ArrayList<>(4);
        d_values = new ArrayList<>(4);
    }

    public ListMap(Map<? extends K, ? extends V> map) {
        d_keys = new ArrayList<>(map.size());
        d_values = new ArrayList<>(map.size());
        putAll(map);
    }

    private int indexOf(Object key) {
        for (int i = 0, n = d_keys.size(); i < n; i++) {
            if (Objects.equals(key, d_keys.get(i))) return i;
        }
        return -1;
    }

    @Override
    public int size() {
        return d_keys.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @Override
    public V get(Object key) {
        int ix = indexOf(key);
        return ix < 0 ? null : d_values.get(ix);
    }

    @Override
    public V put(K key, V value) {
        int ix = indexOf(key);
        if (ix >= 0) return d_values.set(ix, value);
        d_keys.add(key);
        d_values.add(value);
        d_modCount++;
        return null;
    }

    @Override
    public V remove(Object key) {
        int ix = indexOf(key);
        if (ix < 0) return null;
        d_keys.remove(ix);
        d_modCount++;
        return d_values.remove(ix);
    }

    @Override
    public void clear() {
        d_keys.clear();
        d_values.clear();
        d_modCount++;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public int size() {
                return d_keys.size();
            }

            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new Iterator<>() {
                    private int d_next = 0;
                    private int d_last = -1;
                    private int d_expectedMods = d_modCount;

                    @Override
                    public boolean hasNext() {
                        return d_next < d_keys.size();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        if (d_expectedMods != d_modCount) throw new ConcurrentModificationException();
                        if (d_next >= d_keys.size()) throw new NoSuchElementException();
                        d_last = d_next++;
                        return new Entry(d_keys.get(d_last));
                    }

                    @Override
                    public void remove() {
                        if (d_last < 0) throw new IllegalStateException();
                        if (d_expectedMods != d_modCount) throw new ConcurrentModificationException();
                        d_keys.remove(d_last);
                        d_values.remove(d_last);
                        d_next = d_last;
                        d_last = -1;
                        d_expectedMods = ++d_modCount;
                    }
                };
            }
        };
    }

    /** Entry view: reads and writes go to the entry's current position in the lists. */
    private final class Entry implements Map.Entry<K, V> {
        private final K d_key;

        Entry(K key) {
            d_key = key;
        }

        @Override
        public K getKey() {
            return d_key;
        }

        @Override
        public V getValue() {
            return ListMap.this.get(d_key);
        }

        @Override
        public V setValue(V value) {
            int ix = indexOf(d_key);
            if (ix < 0) throw new IllegalStateException("entry was removed");
            return d_values.set(ix, value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Map.Entry<?, ?> e && Objects.equals(d_key, e.getKey()) && Objects.equals(getValue(), e.getValue());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(d_key) ^ Objects.hashCode(getValue());
        }

        @Override
        public String toString() {
            return d_key + "=" + getValue();
        }
    }
}
