// Replacement for the maker's library class thunderheadeng.util.ColorPool (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shares {@link Color} instances: {@link #get(Color)} returns one canonical instance per color value,
 * so the many objects holding the same color do not each keep their own copy. Unused colors are
 * released by the garbage collector.
 */
public final class ColorPool {
    private static final Map<Color, WeakReference<Color>> s_pool = new WeakHashMap<>();

    private ColorPool() {}

    /**
     * The shared instance equal to {@code color} (same RGBA value); null gives null. Instances of
     * Color subclasses are returned unchanged, as they may carry more than the RGBA value.
     */
    public static synchronized Color get(Color color) {
        if (color == null || color.getClass() != Color.class) return color;
        WeakReference<Color> ref = s_pool.get(color);
        Color pooled = ref == null ? null : ref.get();
        if (pooled == null) {
            s_pool.put(color, new WeakReference<>(color));
            pooled = color;
        }
        return pooled;
    }
}
