// Replacement for the maker's library class thunderheadeng.util.theHashMap (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** A hash map whose key hashing and equality are given by an {@link IHasher}. */
public class theHashMap<K, V> extends AbstractMap<K, V> implements Cloneable {
    private final IHasher<K> d_hasher;
    private Map<Key, V> d_map;

    /** Wraps a key so that the backing map uses the hasher's hash and equality. */
    private final class Key {
        final K obj;

        Key(K obj) {
            this.obj = obj;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof theHashMap<?, ?>.Key other)) return false;
            K a = obj, b = (K) other.obj;
            if (a == null || b == null) return a == b;
            return d_hasher.equals(a, b);
        }

        @Override
        public int hashCode() {
            return obj == null ? 0 : d_hasher.hash(obj);
        }
    }

    public theHashMap(int capacity, float loadFactor, IHasher<K> hasher) {
        d_hasher = hasher;
        d_map = newMap(capacity, loadFactor);
    }

    /** Creates the backing map; a subclass may choose an ordered one. */
    protected <KK, VV> Map<KK, VV> newMap(int capacity, float loadFactor) {
        return new HashMap<>(capacity, loadFactor);
    }

    /** Creates a backing map holding the given entries, of the same kind as {@link #newMap}. */
    protected <KK, VV> Map<KK, VV> copyMap(Map<KK, VV> map) {
        return new HashMap<>(map);
    }

    public IHasher<K> getHasher() {
        return d_hasher;
    }

    @SuppressWarnings("unchecked")
    private Key key(Object k) {
        return new Key((K) k);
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
    public boolean containsKey(Object k) {
        return d_map.containsKey(key(k));
    }

    @Override
    public V get(Object k) {
        return d_map.get(key(k));
    }

    @Override
    public V put(K k, V value) {
        return d_map.put(new Key(k), value);
    }

    @Override
    public V remove(Object k) {
        return d_map.remove(key(k));
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public int size() {
                return d_map.size();
            }

            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                Iterator<Map.Entry<Key, V>> it = d_map.entrySet().iterator();
                return new Iterator<>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        Map.Entry<Key, V> e = it.next();
                        return new Map.Entry<>() {
                            @Override
                            public K getKey() {
                                return e.getKey().obj;
                            }

                            @Override
                            public V getValue() {
                                return e.getValue();
                            }

                            @Override
                            public V setValue(V value) {
                                return e.setValue(value);
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        it.remove();
                    }
                };
            }
        };
    }

    /** A shallow copy: same hasher, same keys and values. */
    @SuppressWarnings("unchecked")
    @Override
    public theHashMap<K, V> clone() {
        try {
            theHashMap<K, V> copy = (theHashMap<K, V>) super.clone();
            copy.d_map = copyMap(d_map);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
