// Replacement for the maker's library interface thunderheadeng.gui.IListenerStripper (not served by any registry), written from its callers.
package thunderheadeng.gui;

/** Result of guiUtil.stripListeners: listeners taken off a component, put back by {@link #restore()}. */
public interface IListenerStripper
{
    /** Adds the removed listeners back, in their original order. */
    void restore();
}
