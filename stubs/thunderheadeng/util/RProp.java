// Replacement for the maker's library class thunderheadeng.util.RProp (not served by any registry), written from its callers.
package thunderheadeng.util;

/** A typed property that callers may only read (its value is computed or set internally). */
public class RProp<T> extends TypedProp<T> {
    private static final long serialVersionUID = 1L;

    public RProp(Object key, Class<? super T> type, T defVal) {
        super(key, type, defVal);
    }

    public RProp(Object key, Class<? super T> type) {
        super(key, type);
    }
}
