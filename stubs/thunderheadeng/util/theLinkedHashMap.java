// Replacement for the maker's library class thunderheadeng.util.theLinkedHashMap (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A {@link theHashMap} that iterates in insertion order. */
public class theLinkedHashMap<K, V> extends theHashMap<K, V> {

    public theLinkedHashMap(int capacity, float loadFactor, IHasher<K> hasher) {
        super(capacity, loadFactor, hasher);
    }

    @Override
    protected <KK, VV> Map<KK, VV> newMap(int capacity, float loadFactor) {
        return new LinkedHashMap<>(capacity, loadFactor);
    }

    @Override
    protected <KK, VV> Map<KK, VV> copyMap(Map<KK, VV> map) {
        return new LinkedHashMap<>(map);
    }
}
