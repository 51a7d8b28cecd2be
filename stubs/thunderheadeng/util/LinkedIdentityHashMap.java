// Replacement for the maker's library class thunderheadeng.util.LinkedIdentityHashMap (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that compares keys (and values) by identity ({@code ==}) like {@link java.util.IdentityHashMap},
 * but iterates in insertion order. Re-putting an existing key keeps its position.
 */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Wraps a key so that the backing map hashes and compares it by identity. */
    static final class IdKey {
        final Object obj;

        IdKey(Object obj) {
            this.obj = obj;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IdKey k && k.obj == obj;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(obj);
        }
    }

    private transient LinkedHashMap<IdKey, V> d_map;
    private transient Set<Map.Entry<K, V>> d_entrySet;
    private transient Set<K> d_keySet;

    public LinkedIdentityHashMap() {
        d_map = new LinkedHashMap<>();
    }

    public LinkedIdentityHashMap(int expectedSize) {
        d_map = new LinkedHashMap<>(Math.max(4, (int) (expectedSize / 0.75f) + 1));
    }

    public LinkedIdentityHashMap(Map<? extends K, ? extends V> map) {
        this(map.size());
        putAll(map);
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
    public boolean containsKey(Object key) {
        return d_map.containsKey(new IdKey(key));
    }

    @Override
    public boolean containsValue(Object value) {
        for (V v : d_map.values()) {
            if (v == value) return true;
        }
        return false;
    }

    @Override
    public V get(Object key) {
        return d_map.get(new IdKey(key));
    }

    @Override
    public V getOrDefault(Object key, V defaultValue) {
        return d_map.getOrDefault(new IdKey(key), defaultValue);
    }

    @Override
    public V put(K key, V value) {
        return d_map.put(new IdKey(key), value);
    }

    @Override
    public V remove(Object key) {
        return d_map.remove(new IdKey(key));
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        if (d_entrySet == null) {
            d_entrySet = new AbstractSet<>() {
                @Override
                public Iterator<Map.Entry<K, V>> iterator() {
                    Iterator<Map.Entry<IdKey, V>> it = d_map.entrySet().iterator();
                    return new Iterator<>() {
                        @Override
                        public boolean hasNext() {
                            return it.hasNext();
                        }

                        @Override
                        public Map.Entry<K, V> next() {
                            return new Entry(it.next());
                        }

                        @Override
                        public void remove() {
                            it.remove();
                        }
                    };
                }

                @Override
                public int size() {
                    return d_map.size();
                }

                @Override
                public boolean contains(Object o) {
                    if (!(o instanceof Map.Entry<?, ?> e)) return false;
                    IdKey k = new IdKey(e.getKey());
                    return d_map.containsKey(k) && d_map.get(k) == e.getValue();
                }

                @Override
                public boolean remove(Object o) {
                    if (!contains(o)) return false;
                    d_map.remove(new IdKey(((Map.Entry<?, ?>) o).getKey()));
                    return true;
                }

                @Override
                public void clear() {
                    d_map.clear();
                }
            };
        }
        return d_entrySet;
    }

    @Override
    public Set<K> keySet() {
        if (d_keySet == null) {
            d_keySet = new AbstractSet<>() {
                @Override
                public Iterator<K> iterator() {
                    Iterator<IdKey> it = d_map.keySet().iterator();
                    return new Iterator<>() {
                        @Override
                        public boolean hasNext() {
                            return it.hasNext();
                        }

                        @SuppressWarnings("unchecked")
                        @Override
                        public K next() {
                            return (K) it.next().obj;
                        }

                        @Override
                        public void remove() {
                            it.remove();
                        }
                    };
                }

                @Override
                public int size() {
                    return d_map.size();
                }

                @Override
                public boolean contains(Object o) {
                    return containsKey(o);
                }

                @Override
                public boolean remove(Object o) {
                    IdKey k = new IdKey(o);
                    if (!d_map.containsKey(k)) return false;
                    d_map.remove(k);
                    return true;
                }

                @Override
                public void clear() {
                    d_map.clear();
                }
            };
        }
        return d_keySet;
    }

    /** Entry view onto the backing map; identity-based equality like IdentityHashMap's entries. */
    private final class Entry implements Map.Entry<K, V> {
        private final Map.Entry<IdKey, V> d_entry;

        Entry(Map.Entry<IdKey, V> entry) {
            d_entry = entry;
        }

        @SuppressWarnings("unchecked")
        @Override
        public K getKey() {
            return (K) d_entry.getKey().obj;
        }

        @Override
        public V getValue() {
            return d_entry.getValue();
        }

        @Override
        public V setValue(V value) {
            return d_entry.setValue(value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Map.Entry<?, ?> e && e.getKey() == getKey() && e.getValue() == getValue();
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(getKey()) ^ System.identityHashCode(getValue());
        }

        @Override
        public String toString() {
            return getKey() + "=" + getValue();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public LinkedIdentityHashMap<K, V> clone() {
        try {
            LinkedIdentityHashMap<K, V> copy = (LinkedIdentityHashMap<K, V>) super.clone();
            copy.d_map = new LinkedHashMap<>(d_map);
            copy.d_entrySet = null;
            copy.d_keySet = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(d_map.size());
        for (Map.Entry<IdKey, V> e : d_map.entrySet()) {
            out.writeObject(e.getKey().obj);
            out.writeObject(e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int size = in.readInt();
        d_map = new LinkedHashMap<>(Math.max(4, (int) (size / 0.75f) + 1));
        for (int i = 0; i < size; i++) {
            K key = (K) in.readObject();
            V value = (V) in.readObject();
            d_map.put(new IdKey(key), value);
        }
    }
}
