// Replacement for the maker's library class thunderheadeng.util.CachedSupplier (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.function.Supplier;

/** A supplier that computes its value at most once, on first use, and then returns that value. */
public class CachedSupplier<T> implements Supplier<T> {
    private Supplier<? extends T> d_source;
    private T d_value;
    private boolean d_computed;

    public CachedSupplier(Supplier<? extends T> source) {
        d_source = source;
    }

    @Override
    public synchronized T get() {
        if (!d_computed) {
            d_value = d_source.get();
            d_computed = true;
            d_source = null; // no longer needed
        }
        return d_value;
    }
}
