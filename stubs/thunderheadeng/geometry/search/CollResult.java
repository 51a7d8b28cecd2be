// Replacement for the maker's library class thunderheadeng.geometry.search.CollResult (not served by any registry), written from its callers.
package thunderheadeng.geometry.search;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.function.Predicate;

/**
 * A search result that collects the found objects of one type that pass a filter, each once, in
 * the order found.
 */
public class CollResult<T, U> implements IResult<T>
{
    public final Collection<U> coll = new LinkedHashSet<>();
    private final Class<U> d_type;
    private final Predicate<? super U> d_filter;

    public CollResult(Class<U> type, Predicate<? super U> filter)
    {
        d_type = type;
        d_filter = filter;
    }

    @Override
    public void mark(T obj, Containment ctmt)
    {
        if (ctmt == Containment.OUTSIDE || !d_type.isInstance(obj)) return;
        U u = d_type.cast(obj);
        if (d_filter.test(u)) coll.add(u);
    }
}
