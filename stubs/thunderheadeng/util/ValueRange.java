// Replacement for the maker's library interface thunderheadeng.util.ValueRange (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;

/**
 * The values an input field accepts. Fields check entered values with {@link #contains} and show
 * {@link #describe()} when a value is out of range.
 */
public interface ValueRange<T> extends Serializable {
    /** @return whether the value lies in the range (null never does). */
    boolean contains(T value);

    /** @return a short description of the range, e.g. "> 0" or "[0, 1]". */
    String describe();
}
