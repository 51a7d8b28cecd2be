// Replacement for the maker's library class thunderheadeng.io.nativexfer.Native (not served by any registry), written from its callers.
// PLAIN STAND-IN: the native 3D renderer is not rebuilt, so there is nothing to call into.
package thunderheadeng.io.nativexfer;

/** Access point to the native renderer's side of mirrored objects. */
public final class Native
{
    /** The single manager of native calls. */
    public static final Native manager = new Native();

    private Native()
    {
    }

    /**
     * Would call method {@code methodId} of the native peer of {@code obj} (of native class
     * {@code nativeClass}) with {@code args}. No native renderer is present, so nothing is called.
     */
    public void execMethod(Class<?> nativeClass, Object obj, int methodId, Object[] args)
    {
    }
}
