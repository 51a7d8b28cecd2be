// Replacement for the maker's library class thunderheadeng.geometry.manip.IManipulatable (not served by any registry), written from its callers.
package thunderheadeng.geometry.manip;

import java.util.function.Consumer;

/** A geometry that offers editing handles. */
public interface IManipulatable
{
    void generateManipHandles(Consumer<? super IHandle> handles);
}
