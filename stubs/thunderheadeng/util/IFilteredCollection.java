// Replacement for the maker's library class thunderheadeng.util.IFilteredCollection (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.Set;

/**
 * The elements of a source collection that passed a filter, in source order (see
 * {@link theUtil#filter}). It also tells whether the filter kept every source element.
 */
public interface IFilteredCollection<T> extends Set<T> {
    /** Whether every element of the source passed the filter, i.e. nothing was filtered out. */
    boolean isExclusive();
}
