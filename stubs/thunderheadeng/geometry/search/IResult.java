// Replacement for the maker's library class thunderheadeng.geometry.search.IResult (not served by any registry), written from its callers.
package thunderheadeng.geometry.search;

/** Receives the objects a spatial search finds, with how their bounds relate to the search region. */
public interface IResult<T>
{
    void mark(T obj, Containment ctmt);
}
