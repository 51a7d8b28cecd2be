// Replacement for the maker's library class thunderheadeng.util.IObserver (not served by any registry), written from its callers.
package thunderheadeng.util;

/** Receives change notifications from an {@link IObservable}. */
@FunctionalInterface
public interface IObserver {
    void update(IObservable source, Object arg);
}
