// Replacement for the maker's library class thunderheadeng.util.IObservable (not served by any registry), written from its callers.
package thunderheadeng.util;

/** Something that notifies registered {@link IObserver}s of its changes. */
public interface IObservable {
}
