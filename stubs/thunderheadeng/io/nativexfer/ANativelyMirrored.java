// Replacement for the maker's library class thunderheadeng.io.nativexfer.ANativelyMirrored (not served by any registry), written from its callers.
// PLAIN STAND-IN: the native 3D renderer is not rebuilt; objects only keep their key and a dirty flag.
package thunderheadeng.io.nativexfer;

import java.util.concurrent.atomic.AtomicInteger;

/** Base of objects whose state is mirrored to a peer in the native renderer. */
public abstract class ANativelyMirrored
{
    private static final AtomicInteger s_nextKey = new AtomicInteger(1);

    /** Identifies the object's native peer. */
    private final int d_key = s_nextKey.getAndIncrement();
    private Class<?> d_nativeClass;
    private boolean d_nativeDirty;

    protected ANativelyMirrored()
    {
    }

    /** Key identifying this object's native peer; unique among the mirrored objects. */
    public int getKey()
    {
        return d_key;
    }

    /**
     * Called by a subclass once constructed: the object is mirrored as native class
     * {@code nativeClass}. Without a native renderer the peer is not created.
     */
    protected void nativeConstructed(Class<?> nativeClass)
    {
        d_nativeClass = nativeClass;
        d_nativeDirty = true;
    }

    /** Marks the mirrored state as changed, to be written to the native peer again. */
    protected void markNativeDirty()
    {
        d_nativeDirty = true;
    }
}
