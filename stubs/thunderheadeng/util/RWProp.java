// Replacement for the maker's library class thunderheadeng.util.RWProp (not served by any registry), written from its callers.
package thunderheadeng.util;

/** A typed property that callers may both read and write. */
public class RWProp<T> extends RProp<T> {
    private static final long serialVersionUID = 1L;

    public RWProp(Object key, Class<? super T> type, T defVal) {
        super(key, type, defVal);
    }

    public RWProp(Object key, Class<? super T> type) {
        super(key, type);
    }
}
