// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.IntermediateGraphicsXfer (not
// served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds graphics resources (such as images loaded for a preview) by key while a dialog runs, so
 * they can be handed on or reused; {@link #release()} drops them.
 */
public class IntermediateGraphicsXfer<K> {
    private final Map<K, Object> d_resources = new LinkedHashMap<>();

    public synchronized void put(K key, Object resource) {
        d_resources.put(key, resource);
    }

    /** Drops every resource held. */
    public synchronized void release() {
        d_resources.clear();
    }
}
