// Replacement for the maker's library class thunderheadeng.util.IObservable (not served by any registry), written from its callers.
package thunderheadeng.util;

/** Something that notifies registered {@link IObserver}s of its changes. */
public interface IObservable {
    /**
     * Registers an observer.
     * @param weak whether the observable holds the observer only weakly
     */
    void addObserver(IObserver observer, boolean weak);
}
