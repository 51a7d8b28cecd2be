// Replacement for the maker's library class thunderheadeng.util.TypedProp (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A {@link IPropertySet.Prop} that also knows the class of its values (used to read values back
 * from text, e.g. preference files) and carries a set of markers that tag it for other code.
 */
public class TypedProp<T> extends IPropertySet.Prop<T> {
    private static final long serialVersionUID = 1L;

    /** The class of the values; may be a raw class for generic value types. */
    public final Class<T> type;
    /** Tags attached to the property. */
    public final Set<Object> markers;

    @SuppressWarnings("unchecked")
    public TypedProp(Object key, Class<? super T> type, T defVal, Set<Object> markers) {
        super(key, defVal);
        this.type = (Class<T>) type;
        this.markers = markers != null ? markers : Collections.emptySet();
    }

    public TypedProp(Object key, Class<? super T> type, Set<Object> markers) {
        this(key, type, null, markers);
    }

    public TypedProp(Object key, Class<? super T> type, T defVal) {
        this(key, type, defVal, null);
    }

    public TypedProp(Object key, Class<? super T> type) {
        this(key, type, null, null);
    }

    /** @return whether the property carries the marker. */
    public boolean testMarker(Object marker) {
        return markers.contains(marker);
    }

    /** @return the markers the property carries. */
    public Stream<?> streamMarkers() {
        return markers.stream();
    }
}
